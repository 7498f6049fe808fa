/*
 * Drives the task editor screen: it sets up the gym chooser, the responsible-employee chooser and
 * the save button, and builds the JSON pieces for a save. Gym keys in gyms are also keys in prefs
 * whose string values parse to gym ids. Choosing a gym either reuses that gym's cached parallel
 * employee lists (funcIDs/funcDescs) or calls getFunc. configButtonChooseResponsavel relies on
 * those lists being set. In edit mode, both choosers read tiposTarefas at currentTaskIndex, so
 * that list and index must be set before either config method runs. Saving a task that has
 * repetition options first asks whether to change only this event or all of them; the answer sets
 * operationMode before save() runs.
 */
package com.syrevan.Academia20;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.syrevan.Academia20.library.CustomAppCompatActivity;
import com.syrevan.Academia20.library.CustomAutoCompleteAdapter;
import com.syrevan.Academia20.library.CustomHorizontalTabsAdapter;
import com.syrevan.Academia20.library.LayoutUtilities;
import com.syrevan.Academia20.library.tokenObserver.TokenObserver;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymTaskEditorActivity extends CustomAppCompatActivity implements TokenObserver, CustomAutoCompleteAdapter.AutoCompleteInterface, CustomHorizontalTabsAdapter.TabsInterface {

    // Prefs
    private SharedPreferences prefs                 ;

    // Edit Mode
    private Boolean edit                            ;
    /**
     * -1 means no task type is selected yet; in edit mode it indexes tiposTarefas, so a valid
     * index is required before the choosers are configured.
     */
    private int     currentTaskIndex        = -1    ;
    private String  tipoTarefa                      ;

    // Tarefa
    private Integer fk_idGinasio                    ;
    /**
     * data_tarefa, hora_tarefa and dataFimTarefa are placed unchanged into the update object built
     * by getToUpdateJSONObject.
     */
    private String data_tarefa                      ;
    private String hora_tarefa                      ;
    private String dataFimTarefa                    ;
    /**
     * Employee id compared with each entry of funcIDs to preselect the responsible employee.
     */
    private int     numFuncionarioAtribuidor        ;
    private String  currentGym                      ;
    /**
     * Position in funcIDs and funcDescs; stays -1 until an id matches or the user picks from the
     * dialog.
     */
    private int     currentFuncIndex        = -1    ;

    /**
     * Each entry is a prefs key whose stored string parses to a gym id; it is also passed to
     * parseGym for display.
     */
    private ArrayList<String> gyms                  ;
    private List<String> funcDescs                  ;
    /**
     * Kept index-aligned with funcDescs, so one position gives both the id and its label.
     */
    private List<Integer> funcIDs                   ;
    /**
     * Caches the employee lists per gym key, so choosing a gym again reuses them instead of
     * calling getFunc.
     */
    private HashMap<String, List<String>>  funcDescsByGym   ;
    private HashMap<String, List<Integer>> funcIDsByGym     ;
    /**
     * Secondary members serialized by getSecondaryClientsJSONArray; an empty list produces an
     * empty JSON array.
     */
    private ArrayList<CustomAutoCompleteAdapter.AutoCompleteItem> numSocioSecundarios = new ArrayList<>();

    // Repetition
    String     idOpcoesTarefaRepetitiva     = null      ;
    /**
     * A podeEditarResponsavel value of 2 is the only value that leaves the gym and responsible
     * choosers tappable in edit mode.
     */
    private List<TipoTarefa> tiposTarefas               ;

    // UI
    private TextView        buttonChooseGinasio         ;
    private TextView        buttonChooseResponsavel     ;
    private LinearLayout    linearLayoutSave            ;

    // Controls
    boolean changed         =   false       ;


    //Operation Mode (0 - repeated task; 1 - unique task (but belongs to a repeated task))
    int operationMode   = 0;

    /**
     * Resolves the current gym, triggers loading of its employees, and wires the chooser dialog,
     * or locks the chooser when the task type forbids changes.
     */
    public void configButtonChooseGinasio () {

        if (currentGym != null || fk_idGinasio != null) {

            // Looks up the gym key whose stored id equals fk_idGinasio; if none matches,
            // currentGym keeps its previous value.
            if (fk_idGinasio != null)
                for (String gym : gyms) {
                    // A missing prefs key reads as "0", so it only matches an fk_idGinasio of 0.
                    if (Integer.parseInt(prefs.getString(gym, "0")) == fk_idGinasio) {
                        currentGym = gym;
                        break;
                    }
                }

            buttonChooseGinasio.setText(parseGym(currentGym));

            // getFunc receives 1 in edit mode and 0 otherwise; the gym dialog always passes 0.
            if (edit)
                getFunc(currentGym, 1);
            else
                getFunc(currentGym, 0);
        }

        // Labels are added in the same order as gyms, so the dialog's which index maps straight
        // back through gyms.get(which).
        ArrayList<String> gymsAux = new ArrayList<>();

        for (String gymAux : gyms)
            gymsAux.add(parseGym(gymAux));

        // Dialog to choose gyms
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.VirtualGymTaskEditorActivity_6)
                .setItems(gymsAux.toArray(new CharSequence[gymsAux.size()]),new DialogInterface.OnClickListener() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        changed         =   true       ;
                        currentGym       =   gyms.get(which);
                        buttonChooseGinasio.setText(parseGym(currentGym));

                        // Both caches must hold the gym before the lists are swapped in; otherwise
                        // getFunc is asked for them.
                        if (funcIDsByGym.containsKey(currentGym) && funcDescsByGym.containsKey(currentGym)) {
                            funcIDs     = funcIDsByGym.get(currentGym)    ;
                            funcDescs   = funcDescsByGym.get(currentGym)  ;

                            configButtonChooseResponsavel();
                        } else
                            getFunc(currentGym, 0);
                    }
                });

        if (edit) {
            final TipoTarefa tipoTarefa = tiposTarefas.get(currentTaskIndex);

            // Any value other than 2 makes the button look like plain text: no background, no
            // drawables and small padding.
            if (tipoTarefa.podeEditarResponsavel != 2) {
                buttonChooseGinasio.setClickable(false);

                // Context.getColor(int) exists only from API 23, so older devices keep their
                // existing background.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    buttonChooseGinasio.setBackgroundColor(getColor(android.R.color.transparent));

                buttonChooseGinasio.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                buttonChooseGinasio.setPadding(5, 5, 5, 5);
                buttonChooseGinasio.setClickable(false);
            } else
                buttonChooseGinasio.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clearEditTextFocus();
                        builder.create().show();
                    }
                });
        } else
            buttonChooseGinasio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearEditTextFocus();
                    builder.create().show();
                }
            });


    }

    /**
     * Keeps the part after " - " when the split gives exactly two pieces, then capitalizes it: "12
     * - LISBOA" gives "Lisboa". With no separator the whole string is used, so "PORTO" gives
     * "Porto". With two separators, "a - b - c" gives "A - b - c". Strings of length 0 or 1 are
     * returned unchanged.
     */
    private String parseGym(String gym) {
        String[] split = gym.split(" - ");
        String res;

        if (split.length == 2) {
            if (split[1].length() <= 1)
                res = split[1];
            else
                res = split[1].substring(0, 1).toUpperCase() + split[1].substring(1).toLowerCase();
        } else {
            if (gym.length() <= 1)
                res = gym;
            else
                res = gym.substring(0, 1).toUpperCase() + gym.substring(1).toLowerCase();
        }


        return res;

    }

    /**
     * Resets the label to a placeholder, then preselects the assigned employee. For example, with
     * funcIDs [4, 9] and numFuncionarioAtribuidor 9, index 1 is chosen and funcDescs[1] is shown.
     */
    public void configButtonChooseResponsavel () {
        buttonChooseResponsavel.setText(R.string.VirtualGymTaskEditorActivity_7);

        int index = 0;
        for (Integer id : funcIDs) {
            // The int is boxed to Integer for equals, so ids are compared by value.
            if (id.equals(numFuncionarioAtribuidor)) {
                currentFuncIndex = index;
                buttonChooseResponsavel.setText(funcDescs.get(index));
                break;
            }
            index++;
        }

        // Dialog to choose the responsible employee
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.VirtualGymTaskEditorActivity_8)
                .setItems(funcDescs.toArray(new CharSequence[funcDescs.size()]),new DialogInterface.OnClickListener() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        changed         =   true       ;
                        // which indexes funcDescs, and through the parallel order also funcIDs.
                        currentFuncIndex =   which         ;
                        buttonChooseResponsavel.setText(funcDescs.get(which));
                    }
                });

        if (edit) {
            final TipoTarefa tipoTarefa = tiposTarefas.get(currentTaskIndex);

            if (tipoTarefa.podeEditarResponsavel != 2) {
                buttonChooseResponsavel.setClickable(false);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    buttonChooseResponsavel.setBackgroundColor(getColor(android.R.color.transparent));

                buttonChooseResponsavel.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                buttonChooseResponsavel.setPadding(5, 5, 5, 5);
                buttonChooseResponsavel.setClickable(false);
            } else
                buttonChooseResponsavel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clearEditTextFocus();
                        // The dialog opens only when both lists are loaded and the label is not
                        // the VirtualGymTaskEditorActivity_9 text.
                        if (funcDescs != null && funcIDs != null && !buttonChooseResponsavel.getText().toString().equals(getString(R.string.VirtualGymTaskEditorActivity_9)))
                            builder.create().show();
                    }
                });
        } else
            buttonChooseResponsavel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearEditTextFocus();
                    if (funcDescs != null && funcIDs != null && !buttonChooseResponsavel.getText().toString().equals(getString(R.string.VirtualGymTaskEditorActivity_9)))
                        builder.create().show();
                }
            });
    }

    /**
     * Saves directly for a standalone task; for a repeated task it first shows a three-button
     * dialog.
     */
    public void configButtonSave () {
        linearLayoutSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A non-null idOpcoesTarefaRepetitiva marks the task as part of a repetition,
                    // so the scope of the change must be chosen.
                    if (idOpcoesTarefaRepetitiva != null) {
                        final Dialog customDialog = LayoutUtilities.getCustomDialog(VirtualGymTaskEditorActivity.this);
                        ArrayList<String> buttonsString = new ArrayList<>();
                        ArrayList<Integer> buttonsBackGround = new ArrayList<>();
                        ArrayList<String> buttonsTextColor = new ArrayList<>();
                        ArrayList<View.OnClickListener> buttonsListner = new ArrayList<>();

                        buttonsString.add(getString(R.string.apenas_neste_evento));
                        buttonsBackGround.add(R.drawable.dialog_button_white_background);
                        buttonsTextColor.add("#121212");
                        buttonsListner.add(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // operationMode is set before save() so that save sees the scope
                                // the user chose.
                                operationMode   = 1;
                                try {
                                    save();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // The dialog is dismissed even when save throws, because the
                                // JSONException is caught just above.
                                customDialog.dismiss();
                            }
                        });

                        buttonsString.add(getString(R.string.em_todos_os_eventos));
                        buttonsBackGround.add(R.drawable.dialog_button_white_background);
                        buttonsTextColor.add("#121212");
                        buttonsListner.add(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // 0 applies the change to every event of the repetition.
                                operationMode = 0;
                                try {
                                    save();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                customDialog.dismiss();
                            }
                        });

                        buttonsString.add(getString(R.string.cancel));
                        buttonsBackGround.add(R.drawable.dialog_button_red_background);
                        buttonsTextColor.add("#ffffff");
                        buttonsListner.add(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                customDialog.dismiss();
                            }
                        });

                        LayoutInflater inflater = LayoutInflater.from(VirtualGymTaskEditorActivity.this);
                        // The four lists are read by position, so each button's label, background,
                        // text color and listener must be added in the same order.
                        LayoutUtilities.showMessageDialog(inflater, getString(R.string.confirmar_alteracoes), getString(R.string.confirmar_alteracoes_repetition_question), "#b4b4b4", buttonsString, buttonsBackGround, buttonsTextColor, buttonsListner);
                    } else
                        save();
                } catch (JSONException e) {
                    // Failures are only printed to the log; the user gets no feedback, and the
                    // screen stays open.
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Serializes each secondary member as {"fk_numSocio": numSocio, "principal": "0"}, in list
     * order.
     */
    private JSONArray getSecondaryClientsJSONArray() throws JSONException {
        JSONArray secondaryClients = new JSONArray();
        for (CustomAutoCompleteAdapter.AutoCompleteItem socio : numSocioSecundarios) {
            JSONObject secondaryClient = new JSONObject();
            secondaryClient.put("fk_numSocio", socio.numSocio);
            secondaryClient.put("principal", "0");
            secondaryClients.put(secondaryClient);
        }
        return secondaryClients;
    }

    /**
     * Holds the end date, date and time of the task; JSONObject.put with a null value removes that
     * name, so an unset field is left out.
     */
    private JSONObject getToUpdateJSONObject() throws JSONException {
        JSONObject toUpdate;
        toUpdate = new JSONObject();
        toUpdate.put("dataFimTarefa", dataFimTarefa);
        toUpdate.put("data_tarefa", data_tarefa);
        toUpdate.put("hora_tarefa", hora_tarefa);
        return toUpdate;
    }
}
