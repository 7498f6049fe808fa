/*
 * Lets the user edit a gym task: pick a task type from a dialog, a date and time from the platform
 * pickers, and a duration from the type's own list. Picking a type runs changeTipoTarefa, which
 * shows, hides and resizes form rows from that type's flags. Every picker callback sets changed,
 * which back and home check before leaving. A global layout listener watches the soft keyboard
 * while the member-number field has focus and swaps the form for a search panel. The save menu
 * item reads keyBoardOpen to either save or run the autocomplete search. setDataFimTarefa derives
 * the end timestamp from data_tarefa, hora_tarefa and duracao.
 */
package com.syrevan.Academia20;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import com.syrevan.Academia20.library.AutoCompleteSetup;
import com.syrevan.Academia20.library.CustomAppCompatActivity;
import com.syrevan.Academia20.library.CustomAutoCompleteAdapter;
import com.syrevan.Academia20.library.CustomHorizontalTabsAdapter;
import com.syrevan.Academia20.library.LayoutUtilities;
import com.syrevan.Academia20.library.tokenObserver.TokenObserver;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymTaskEditorActivity extends CustomAppCompatActivity implements TokenObserver,
        CustomAutoCompleteAdapter.AutoCompleteInterface, CustomHorizontalTabsAdapter.TabsInterface {

    private EditText editTextNumSocio;
    private TextView buttonChooseTiposTarefas;
    private RelativeLayout linearLayoutHora;
    private View viewSeparatorDataHora;
    private LinearLayout linearLayoutDuration;
    private TextView buttonChooseDuration;
    private LinearLayout linearLayoutRepeatable;
    private LinearLayout linearLayoutObs;
    private TextView textViewData;
    private TextView textViewHora;
    private ImageView imageViewAddDate;
    private ImageView imageViewAddHour;

    LinearLayout linearLayoutFirstParamenters;
    LinearLayout linearLayoutLastParamenters;
    private View viewSeparator;
    private LinearLayout linearLayoutSave;

    LinearLayout linearLayoutGabinetes;
    LinearLayout linearLayoutDisp;

    private LinearLayout relativeLayoutMain;
    private RelativeLayout relativeLayoutSearch;
    private LinearLayout linearLayoutAutoCorrect;


    private List<TipoTarefa> tiposTarefas;
    private List<String> tiposTarefasDescs;
    /**
     * Index into both tiposTarefas and tiposTarefasDescs, so the two lists must stay
     * index-aligned: the dialog lists the descriptions but the chosen index is also used to read
     * tiposTarefas. -1 means no type chosen, and reading with it would throw.
     */
    private int currentTaskIndex = -1;
    /**
     * The date and time parts stay null until a picker first opens or a value is assigned. month
     * is kept 1-based here and turned back to 0-based only when handed to DatePickerDialog.
     */
    private Integer year;
    private Integer month;
    private Integer day;
    private Integer hour;
    private Integer minute;
    /**
     * Duration in minutes, added to the start time in setDataFimTarefa; 0 gives an end equal to
     * the start.
     */
    private int duracao = 0;

    private String tipoTarefa;
    private String hora_tarefa;
    private String data_tarefa;
    private String dataFimTarefa;
    private String type;

    /**
     * Unboxed by the if in configButtonChooseTiposTarefas, so it must be set before that method
     * runs.
     */
    private Boolean edit;
    /**
     * Reset to null every time the task type changes, so a repetition set for one type never
     * carries over to another.
     */
    JSONObject jsonRepetition;

    /**
     * Must match the text built from data_tarefa + " " + hora_tarefa, since setDataFimTarefa
     * parses that text with it and formats the end time back with it.
     */
    SimpleDateFormat dateFormat;
    AutoCompleteSetup autoCompleteSetup;
    /**
     * Only 0 or 1 leaves the save menu item visible.
     */
    int fk_idStatusGlobalTarefas = 0;

    /**
     * Set by the layout listener; while true, the save menu item runs the autocomplete search
     * instead of saving.
     */
    Boolean keyBoardOpen = false;
    /**
     * Set by every user choice. When true, back and home ask before discarding instead of leaving
     * at once.
     */
    boolean changed = false;

    @Override
    public void onResume() {
        super.onResume();
        // Detects the soft keyboard from the visible frame height and toggles the search layout accordingly
        relativeLayoutMain.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Only the member-number field triggers the keyboard check. Any other focus
                // restores the form and closes the search panel.
                if (editTextNumSocio.hasFocus()) {
                    Rect r = new Rect();
                    relativeLayoutMain.getWindowVisibleDisplayFrame(r);
                    int screenHeight = relativeLayoutMain.getRootView().getHeight();
                    // The keyboard height is the part of the root view below the visible frame.
                    // For example, a root of 2000 px and r.bottom of 1200 give 800, which is over
                    // 300 (15%), so the keyboard counts as open.
                    int keypadHeight = screenHeight - r.bottom;

                    int[] location1 = new int[2];
                    relativeLayoutMain.getLocationOnScreen(location1);
                    int y1 = location1[1];
                    int[] location2 = new int[2];
                    editTextNumSocio.getLocationInWindow(location2);
                    int y2 = location2[1];

                    if (keypadHeight > screenHeight * 0.15) {
                        linearLayoutFirstParamenters.setVisibility(View.GONE);
                        linearLayoutLastParamenters.setVisibility(View.GONE);
                        linearLayoutSave.setVisibility(View.GONE);
                        viewSeparator.setVisibility(View.GONE);
                        relativeLayoutSearch.setVisibility(View.VISIBLE);
                        keyBoardOpen = true;
                        // Rebuilds the menu whenever the keyboard state flips.
                        invalidateOptionsMenu();
                    } else {
                        linearLayoutFirstParamenters.setVisibility(View.VISIBLE);
                        linearLayoutLastParamenters.setVisibility(View.VISIBLE);
                        linearLayoutSave.setVisibility(View.VISIBLE);
                        viewSeparator.setVisibility(View.VISIBLE);
                        relativeLayoutSearch.setVisibility(View.GONE);
                        linearLayoutAutoCorrect.setVisibility(View.GONE);
                        keyBoardOpen = false;
                        invalidateOptionsMenu();
                    }
                    // Pushes the suggestion list down to the field's offset inside the main layout
                    // plus 40dp. With the layout at y 200 and the field at y 500, the top padding
                    // is 300 px plus 40dp.
                    linearLayoutAutoCorrect.setPadding(0, y2 - y1 + LayoutUtilities.dp2px(VirtualGymTaskEditorActivity.this, 40), 0, 0);
                } else {
                    linearLayoutFirstParamenters.setVisibility(View.VISIBLE);
                    linearLayoutLastParamenters.setVisibility(View.VISIBLE);
                    relativeLayoutSearch.setVisibility(View.GONE);
                    linearLayoutAutoCorrect.setVisibility(View.GONE);
                    keyBoardOpen = false;
                    invalidateOptionsMenu();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_task_menu, menu);
        // Runs again after each invalidateOptionsMenu call, so the save item's visibility always
        // follows the current status value.
        menu.findItem(R.id.save).setVisible(fk_idStatusGlobalTarefas == 1 || fk_idStatusGlobalTarefas == 0);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Shown only when there are unsaved choices. Leaving from here finishes without calling
     * setResult, unlike the unchanged path, which sets 102.
     */
    public void exitDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.leave_without_save);
        builder.setMessage(R.string.leave_without_save_message);
        builder.setNegativeButton(R.string.exitdialog_1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });
        builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        android.support.v7.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // While the search panel is visible, home closes the keyboard instead of leaving.
            // Otherwise it behaves exactly like back.
            if (relativeLayoutSearch.getVisibility() == View.GONE) {
                if (changed) {
                    exitDialog();
                } else {
                    Intent resultIntent = new Intent();
                    setResult(102, resultIntent);
                    finish();
                }
            } else {
                hideKeyboard();
            }
            return true;
        }
        if (id == R.id.save) {
            // With the keyboard open the same item starts a member search. A JSONException from
            // save is only printed, and the activity stays open.
            if (!keyBoardOpen) {
                try {
                    save();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                autoCompleteSetup.search();
            }
        }
        // Both branches fall through to the superclass, which still receives the save item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (changed) {
            exitDialog();
        } else {
            Intent resultIntent = new Intent();
            setResult(102, resultIntent);
            finish();
        }
    }

    private void configButtonChooseTiposTarefas() {
        // In edit mode currentTaskIndex must already point at the saved type. The label and row
        // layout are applied at once, before any click.
        if (edit) {
            buttonChooseTiposTarefas.setText(tiposTarefas.get(currentTaskIndex).descricao);
            // getColor(int) needs API 23, so older devices keep the default background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                buttonChooseTiposTarefas.setBackgroundColor(getColor(android.R.color.transparent));
            }
            changeTipoTarefa();
        }

        // Built once and reused for every click, so the item list is fixed to tiposTarefasDescs as
        // it is at this moment.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.VirtualGymTaskEditorActivity_4)
                .setItems(tiposTarefasDescs.toArray(new CharSequence[tiposTarefasDescs.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    @SuppressLint("SetTextI18n")
                    public void onClick(DialogInterface dialog, int which) {
                        changed = true;
                        // Choosing the same type again only marks the form changed. The layout is
                        // not re-applied, so jsonRepetition survives.
                        if (currentTaskIndex != which) {
                            currentTaskIndex = which;
                            buttonChooseTiposTarefas.setText(tiposTarefasDescs.get(currentTaskIndex));
                            changeTipoTarefa();
                        }
                    }
                });


        // An edited task whose type has podeAlternar other than 1 is locked. A click then shows an
        // explanation with a single dismiss button and a lock icon instead of the chooser.
        if (edit && tiposTarefas.get(currentTaskIndex).podeAlternar != 1) {
            buttonChooseTiposTarefas.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        final Dialog customDialog = LayoutUtilities.getCustomDialog(VirtualGymTaskEditorActivity.this);

                        final ArrayList<String> buttonsString = new ArrayList<>();
                        final ArrayList<Integer> buttonsBackGround = new ArrayList<>();
                        final ArrayList<String> buttonsTextColor = new ArrayList<>();
                        final ArrayList<View.OnClickListener> buttonsListner = new ArrayList<>();

                        buttonsString.add(VirtualGymTaskEditorActivity.this.getString(R.string.compreendi));
                        buttonsBackGround.add(R.drawable.dialog_button_white_background);
                        buttonsTextColor.add("#121212");
                        buttonsListner.add(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                customDialog.dismiss();
                            }
                        });

                        LayoutInflater inflater = LayoutInflater.from(VirtualGymTaskEditorActivity.this);
                        // The message fills the locked_task_desc format with the current type's
                        // description.
                        LayoutUtilities.showMessageDialog(inflater, getString(R.string.trocar_tipo_de_tarefa), String.format(getString(R.string.locked_task_desc), tiposTarefas.get(currentTaskIndex).descricao), "#b4b4b4",
                                buttonsString, buttonsBackGround, buttonsTextColor, buttonsListner);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });

            LayoutUtilities.setRightDrawable(this, buttonChooseTiposTarefas, R.drawable.lock_branco, LayoutUtilities.dp2px(this, 16));

        } else {
            // Focus is cleared before the chooser opens, which also makes the layout listener
            // restore the form.
            buttonChooseTiposTarefas.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearEditTextFocus();
                    builder.create().show();
                }
            });

            LayoutUtilities.setRightDrawable(this, buttonChooseTiposTarefas, R.drawable.down_branco, LayoutUtilities.dp2px(this, 15));
        }
    }

    private void changeTipoTarefa() {
        jsonRepetition = null;
        TipoTarefa tipoTarefa = tiposTarefas.get(currentTaskIndex);

        try {
            String fat = tipoTarefa.cor.replace("rgb", "");
            fat = fat.replace("(", "");
            fat = fat.replace(")", "");
            String[] rgb = fat.split(",");
            String r = Integer.toHexString(Integer.parseInt(rgb[0]));
            if (r.length() < 2) {
                r = "0" + r;
            }
            String g = Integer.toHexString(Integer.parseInt(rgb[1]));
            if (g.length() < 2) {
                g = "0" + g;
            }
            String b = Integer.toHexString(Integer.parseInt(rgb[2]));
            if (b.length() < 2) {
                b = "0" + b;
            }

            String cor = "#" + r + g + b;
        } catch (Exception e) {

        }

        // The weight starts from 1.8 every call so adjustments never pile up across type changes.
        // The result is 2.4 with no date or time, 0.95 when the duration row shows, and 1.8
        // otherwise.
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) linearLayoutObs.getLayoutParams();
        Float newWeight = 1.8f;
        param.weight = newWeight;
        linearLayoutObs.setLayoutParams(param);

        if (tipoTarefa.showDateTime == 0) {
            // INVISIBLE rather than GONE keeps the time row's space, and the notes row also gains
            // 0.6 weight.
            linearLayoutHora.setVisibility(View.INVISIBLE);
            viewSeparatorDataHora.setVisibility(View.INVISIBLE);

            LinearLayout.LayoutParams param1 = (LinearLayout.LayoutParams) linearLayoutObs.getLayoutParams();
            param1.weight = param1.weight + 0.6f;
            linearLayoutObs.setLayoutParams(param1);
        } else {
            linearLayoutHora.setVisibility(View.VISIBLE);
            viewSeparatorDataHora.setVisibility(View.VISIBLE);
        }


        // A type with exactly one duration gets it chosen silently. With several durations and no
        // date or time, duracao keeps its previous value while the row is hidden.
        if (tipoTarefa.duracoes.size() == 1 || tipoTarefa.showDateTime == 0) {
            if (tipoTarefa.duracoes.size() == 1) {
                duracao = tipoTarefa.duracoes.get(0);
            }
            linearLayoutDuration.setVisibility(View.GONE);
        } else {
            // The duration row shows when date and time are shown and the type has zero or several
            // durations.
            linearLayoutDuration.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams param1 = (LinearLayout.LayoutParams) linearLayoutObs.getLayoutParams();
            param1.weight = param1.weight - 0.85f;
            linearLayoutObs.setLayoutParams(param1);

        }

        // A null type counts as "not TT", so repeatable types show the repeat row unless type is
        // exactly "TT".
        linearLayoutRepeatable.setVisibility(tipoTarefa.isRepeatable == 1 && (type == null || !type.equals("TT")) ? View.VISIBLE : View.GONE);
        // Both the schedules row and the rooms row need date and time shown, plus allowed
        // schedules or a room config on the type.
        linearLayoutDisp.setVisibility(tipoTarefa.showDateTime == 1 && tipoTarefa.allowedSchedules.size() > 0 ? View.VISIBLE : View.GONE);
        linearLayoutGabinetes.setVisibility(tipoTarefa.showDateTime == 1 && tipoTarefa.hasTaskSpaceConfig == 1 ? View.VISIBLE : View.GONE);
    }

    public void configImageViewAddDate() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearEditTextFocus();
                addDate();
            }
        };
        imageViewAddDate.setOnClickListener(listener);
        textViewData.setOnClickListener(listener);
    }

    private void addDate() {
        Calendar c = Calendar.getInstance();
        // Falls back to today only when all three parts are null. The month is stored 1-based to
        // match the picker callback.
        if (year == null && month == null && day == null) {
            year = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH) + 1;
            day = c.get(Calendar.DAY_OF_MONTH);
        }

        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                changed = true;
                VirtualGymTaskEditorActivity.this.year = year;
                // The picker reports months from 0, so 1 is added. For example, day 7 of picker
                // month 2 is stored as month 3 and parsed from "7-3-" plus the year.
                VirtualGymTaskEditorActivity.this.month = month + 1;
                VirtualGymTaskEditorActivity.this.day = dayOfMonth;

                SimpleDateFormat aux = new SimpleDateFormat("d-M-yyyy");
                Integer monthAux = month + 1;
                String date = dayOfMonth + "-" + monthAux + "-" + year;
                try {
                    VirtualGymTaskEditorActivity.this.setDate(aux.parse(date));
                } catch (ParseException e) {
                }
            }
        }, year, month - 1, day);

        Calendar min = Calendar.getInstance();
        try {
            // The minimum is the current instant, so past days cannot be picked. Failures here are
            // ignored and the dialog still opens.
            datePickerDialog.getDatePicker().setMinDate(min.getTimeInMillis());
        } catch (Exception e) {
        }

        datePickerDialog.show();
    }

    public void configImageViewAddHour() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearEditTextFocus();
                addHour();
            }
        };
        imageViewAddHour.setOnClickListener(listener);
        textViewHora.setOnClickListener(listener);
    }

    private void addHour() {
        Calendar c = Calendar.getInstance();
        // Falls back to the current time only when both parts are null.
        if (hour == null && minute == null) {
            hour = c.get(Calendar.HOUR_OF_DAY);
            minute = c.get(Calendar.MINUTE);
        }
        TimePickerDialog timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                changed = true;
                VirtualGymTaskEditorActivity.this.hour = hourOfDay;
                VirtualGymTaskEditorActivity.this.minute = minute;

                SimpleDateFormat aux = new SimpleDateFormat("H:m");
                // The "H:m" pattern accepts unpadded parts, so 9 and 5 give "9:5". The last
                // argument below opens the picker in 24-hour mode.
                String hour = hourOfDay + ":" + minute;
                try {
                    VirtualGymTaskEditorActivity.this.setHour(aux.parse(hour));
                } catch (ParseException e) {
                }
            }
        }, hour, minute, true);

        timePickerDialog.show();
    }

    private void setDataFimTarefa() {
        try {
            // Needs both data_tarefa and hora_tarefa in dateFormat's pattern. If parsing fails,
            // the stack trace is printed and dataFimTarefa keeps its old value.
            Date ini = dateFormat.parse(data_tarefa + " " + hora_tarefa);
            // The product uses int arithmetic, so it is exact only up to 35791 minutes. For
            // example, 45 minutes adds 2,700,000 ms.
            Date fin = new Date(ini.getTime() + duracao * 60000);
            dataFimTarefa = dateFormat.format(fin);
        } catch (ParseException e) {
            e.printStackTrace();
        }


    }

    public void configButtonChooseDuration() {
        // One builder is reused, but its items are rebuilt on each click from the current type's
        // durations, so a type change is always reflected.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        buttonChooseDuration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearEditTextFocus();
                final TipoTarefa tipoTarefa = tiposTarefas.get(currentTaskIndex);
                final List<String> list = new ArrayList<>();
                for (Integer i : tipoTarefa.duracoes) {
                    list.add(i + " minutos");
                }

                builder.setTitle(R.string.VirtualGymTaskEditorActivity_5)
                        .setItems(list.toArray(new CharSequence[list.size()]), new DialogInterface.OnClickListener() {
                            @Override
                            @SuppressLint("SetTextI18n")
                            public void onClick(DialogInterface dialog, int which) {
                                changed = true;
                                // The list labels are built from the same duracoes in the same
                                // order, so which maps straight to a minute value. The end time is
                                // then recomputed.
                                duracao = tipoTarefa.duracoes.get(which);
                                setDataFimTarefa();
                                buttonChooseDuration.setText(list.get(which));
                            }
                        });

                builder.create().show();
            }
        });
    }
}
