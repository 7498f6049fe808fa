/*
 * Keeps an editable task's date, hour, gabinete, repetition rule and secondary members in fields,
 * and redraws their labels whenever a child screen returns data. A click on the gabinete row first
 * checks that a task type, a gym and a nonzero duracao are set, then opens the calendar screen
 * under request 504. onActivityResult routes on request and result codes (600/601, 503, 504, 501,
 * 502), updates the matching fields and sets changed. Repetition data arrives either in the back
 * end's tag format through convertRepetionFromBackEndFormat or in index form from the repetition
 * screen; both paths end in parseRepetitionJson, which gets its label text from
 * createRepetitionMessage.
 */
package com.syrevan.Academia20;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.syrevan.Academia20.library.ConstantsNew;
import com.syrevan.Academia20.library.CustomAppCompatActivity;
import com.syrevan.Academia20.library.CustomAutoCompleteAdapter;
import com.syrevan.Academia20.library.CustomHorizontalTabsAdapter;
import com.syrevan.Academia20.library.LayoutUtilities;
import com.syrevan.Academia20.library.tokenObserver.TokenObserver;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymTaskEditorActivity extends CustomAppCompatActivity implements TokenObserver,
        CustomAutoCompleteAdapter.AutoCompleteInterface, CustomHorizontalTabsAdapter.TabsInterface {

    private SharedPreferences prefs;

    /**
     * Index form of the repetition rule: indexOfRepetition from 0 to 5 plus the keys that case
     * needs; null when the task has no rule.
     */
    JSONObject jsonRepetition;

    private TextView buttonChooseTiposTarefas;
    private TextView buttonChooseResponsavel;
    private TextView buttonChooseGinasio;
    private TextView textViewHora;
    private ImageView imageViewEditRepetition;

    ImageView imageViewEditGabinetes;
    TextView textViewGabinetes;
    ImageView imageViewGabinetes;

    private TextView textViewRepeatableLabel;
    private ImageView imageViewRemoveRepetition;

    LinearLayout linearLayoutGabinetes;

    private TextView textViewMoreMembersLabel;

    private Integer day;
    private Integer month;
    private Integer year;
    private Integer hour;
    private Integer minute;

    private List<TipoTarefa> tiposTarefas;
    /**
     * Positions in tiposTarefas and in funcIDs/funcDescs; -1 means nothing has been chosen yet.
     */
    private int currentTaskIndex = -1;
    private int currentFuncIndex = -1;
    private CustomAutoCompleteAdapter.AutoCompleteItem numSocioPrincipal;

    private Integer idTipoTarefa;

    private List<Integer> funcIDs;
    private List<String> funcDescs;

    private String data_tarefa;

    /**
     * Zero means no duration has been set, and the gabinete click will not open the calendar while
     * it stays zero.
     */
    private int duracao = 0;

    private ArrayList<CustomAutoCompleteAdapter.AutoCompleteItem> numSocioSecundarios = new ArrayList<>();

    /**
     * Set to true each time a child screen returns data or the gabinete is cleared.
     */
    boolean changed = false;

    /**
     * idGabinete 0 together with an empty descGabinete is the "no gabinete" state that setGabinete
     * draws.
     */
    int idGabinete = 0;
    String descGabinete = "";

    /**
     * Set from the back end's repeat options by convertRepetionFromBackEndFormat, even when their
     * tag is not recognised.
     */
    String idOpcoesTarefaRepetitiva = null;


    /**
     * Wires the gabinete row to open the calendar and wires the remove icon to clear the choice;
     * the calendar's answer comes back under request 504.
     */
    private void configGabineteTask() {

        linearLayoutGabinetes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // verifica se foi selecionado um tipo de tarefa
                if (buttonChooseTiposTarefas.getText().toString().equals(getString(R.string.VirtualGymTaskEditorActivity_17))) {
                    // Unselected choices are found by comparing the button text with its
                    // placeholder string, so any change to those labels changes these checks.
                    showAlertDialogMessage("", getString(R.string.warning_disp_3));
                }
                // verifica se foi selecionado um ginasio
                else if (buttonChooseGinasio.getText().toString().equals(getString(R.string.VirtualGymTaskEditorActivity_19))) {
                    showAlertDialogMessage("", getString(R.string.warning_disp_4));
                }
                // verifica se foi selecionado uma duracao
                else if (duracao == 0) {
                    showAlertDialogMessage("", getString(R.string.warning_disp_5));
                }
                /* caso contrario abre o calendario de disponibilidades escolher um horario para a consulta */
                else {
                    Intent calendarIntent = new Intent(VirtualGymTaskEditorActivity.this, VirtualGymTaskEditorCalendarActivity.class);
                    calendarIntent.putExtra("type", 1);
                    calendarIntent.putExtra("duracao", duracao);
                    // The gym id is read from prefs under the gym button's text, with "2" as the
                    // default; parseInt throws NumberFormatException if the stored value is not
                    // numeric.
                    calendarIntent.putExtra("fk_idGinasio", Integer.parseInt(prefs.getString(buttonChooseGinasio.getText().toString(), "2")));
                    // Needs currentTaskIndex to be a valid position in tiposTarefas; the label
                    // check above is the only guard.
                    calendarIntent.putExtra("fk_idTipoTarefa", tiposTarefas.get(currentTaskIndex).idTipoTarefa);
                    calendarIntent.putExtra("data_tarefa", data_tarefa);
                    calendarIntent.putExtra("hora_tarefa", textViewHora.getText().toString());

                    // The current gabinete goes to the calendar as its starting choice; the result
                    // updates it under request 504.
                    calendarIntent.putExtra("idGabinete", idGabinete);
                    calendarIntent.putExtra("descGabinete", descGabinete);

                    startActivityForResult(calendarIntent, 504);
                }

            }
        });

        // Clears the gabinete back to its empty state and marks the task as changed.
        imageViewGabinetes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changed = true;
                idGabinete = 0;
                descGabinete = "";
                setGabinete();
            }
        });


    }

    /**
     * With idGabinete 0 the remove icon is hidden and the edit icon shows the arrow with 9dp left
     * padding; otherwise the remove icon shows and the edit icon has no padding. The label tests
     * descGabinete, not the id, and falls back to the select_gabinetes prompt when it is empty.
     */
    private void setGabinete() {

        imageViewGabinetes.setVisibility(idGabinete == 0 ? View.GONE : View.VISIBLE);
        imageViewEditGabinetes.setImageResource(idGabinete == 0 ? R.drawable.right_branco : R.drawable.edit_file_2);
        imageViewEditGabinetes.setPadding(LayoutUtilities.dp2px(this, idGabinete == 0 ? 9 : 0), 0, 0, 0);

        textViewGabinetes.setText(descGabinete.equals("") ? getString(R.string.select_gabinetes) : descGabinete);
    }


    /**
     * Builds the label for an index-form rule. It returns "" when a weekly day list is empty and
     * null when indexOfRepetition or its sub-index matches no case; a missing key throws
     * JSONException. Example: indexOfRepetition 1 with days [1,3] formats todas_as_semanas with
     * the allWeekDays names at 1 and 3, joined by ", ".
     */
    public static String createRepetitionMessage(Activity activity, JSONObject jsonRepetition) throws JSONException {
        String message = null;
        int indexOfRepetition = jsonRepetition.getInt("indexOfRepetition");
        if (indexOfRepetition == 0)
            message = activity.getString(R.string.todos_os_dias);
        else if (indexOfRepetition == 1) {
            JSONArray allSelecteDayWeeks = jsonRepetition.getJSONArray("allSelecteDayWeeks");
            if (allSelecteDayWeeks.length() == 0)
                message = "";
            else {
                StringBuilder weekDays = new StringBuilder();
                // A separator goes before every name except the first, so the list never starts or
                // ends with ", ".
                for (int i = 0; i < allSelecteDayWeeks.length(); i++) {
                    Integer day = allSelecteDayWeeks.getInt(i);
                    if (weekDays.toString().equals(""))
                        weekDays.append(activity.getString(ConstantsNew.allWeekDays.get(day)));
                    else {
                        weekDays.append(", ");
                        weekDays.append(activity.getString(ConstantsNew.allWeekDays.get(day)));
                    }
                }
                message = String.format(activity.getString(R.string.todas_as_semanas), weekDays.toString());
            }
        } else if (indexOfRepetition == 2) {
            int index_montly = jsonRepetition.getInt("index_montly");
            if (index_montly == 0) {
                int index_montly_on_the_number = jsonRepetition.getInt("index_montly_on_the_number");
                int index_montly_on_the_day_of_week = jsonRepetition.getInt("index_montly_on_the_day_of_week");
                // For index_montly 0 the text is no_label, then the ordinal from
                // allWeekDaysMonthlyRep, then the weekday name.
                String aux = activity.getString(R.string.no_label) + " " + activity.getString(ConstantsNew.allWeekDaysMonthlyRep.get(index_montly_on_the_number)) + " " + activity.getString(ConstantsNew.allWeekDays.get(index_montly_on_the_day_of_week));
                message = String.format(activity.getString(R.string.todos_os_meses_1), aux);
            } else if (index_montly == 1) {
                int index_montly_on_day_number = jsonRepetition.getInt("index_montly_on_day_number");
                // 28 marks the last day; any other stored index counts from zero, so 14 is shown
                // as day 15.
                String aux = index_montly_on_day_number == 28 ? activity.getString(R.string.ultimo_dia) : String.format(activity.getString(R.string.no_dia_label), index_montly_on_day_number + 1);
                message = String.format(activity.getString(R.string.todos_os_meses_1), aux);
            }
        } else if (indexOfRepetition == 3)
            message = activity.getString(R.string.todos_os_anos);
        else if (indexOfRepetition == 4) {
            int index_days_after_conclusiuon = jsonRepetition.getInt("index_days_after_conclusiuon");
            // The stored value counts from zero, so 0 is shown as 1.
            message = String.format(activity.getString(R.string.dias_apos_conclusao), index_days_after_conclusiuon + 1);
        } else if (indexOfRepetition == 5) {
            int index_custom_type = jsonRepetition.getInt("index_custom_type");
            int index_custom_number = jsonRepetition.getInt("index_custom_number");
            if (index_custom_type == 0) {
                StringBuilder weekDays = new StringBuilder();

                JSONArray allCustomSelecteDayWeeks = jsonRepetition.getJSONArray("allCustomSelecteDayWeeks");
                if (allCustomSelecteDayWeeks.length() == 0)
                    message = "";
                else {

                    for (int i = 0; i < allCustomSelecteDayWeeks.length(); i++) {
                        Integer day = allCustomSelecteDayWeeks.getInt(i);
                        if (weekDays.toString().equals(""))
                            weekDays.append(activity.getString(ConstantsNew.allWeekDays.get(day)));
                        else {
                            weekDays.append(", ");
                            weekDays.append(activity.getString(ConstantsNew.allWeekDays.get(day)));
                        }
                    }

                    // The format gets index_custom_number + 1, so a stored 1 passes 2, followed by
                    // the joined day names.
                    message = String.format(activity.getString(R.string.a_cada_semana), (index_custom_number + 1), weekDays.toString());
                }

            } else if (index_custom_type == 1) {
                int index_montly_on_day_number = jsonRepetition.getInt("index_montly_on_day_number");
                String aux = index_montly_on_day_number == 28 ? activity.getString(R.string.ultimo_dia) : String.format(activity.getString(R.string.no_dia_label), index_montly_on_day_number + 1);
                message = String.format(activity.getString(R.string.a_cada_mes), index_custom_number + 1, aux);

            }
        }
        return message;
    }

    /**
     * The first getInt only checks that indexOfRepetition exists, so a rule without it throws
     * before any view changes. The "has repetition" look is set up front and undone only when the
     * message is null; an empty message keeps that look with an empty label.
     */
    private void parseRepetitionJson() throws JSONException {
        jsonRepetition.getInt("indexOfRepetition");


        imageViewRemoveRepetition.setVisibility(View.VISIBLE);
        imageViewEditRepetition.setImageResource(R.drawable.edit_file_2);
        imageViewEditRepetition.setPadding(LayoutUtilities.dp2px(this, 0), 0, 0, 0);

        String message = createRepetitionMessage(this, jsonRepetition);
        // When the message is null the label is left unchanged and keeps its earlier text.
        if (message != null)
            textViewRepeatableLabel.setText(message);
        else {
            imageViewRemoveRepetition.setVisibility(View.GONE);
            imageViewEditRepetition.setImageResource(R.drawable.right_branco);
            imageViewEditRepetition.setPadding(LayoutUtilities.dp2px(this, 9), 0, 0, 0);

        }

    }

    /**
     * Turns the back end's one-based fields into the zero-based index form. Example: tag monthly
     * with optionId 2 and daysOfMonth 10 gives index_montly 1 and index_montly_on_day_number 9,
     * and daysOfMonth -1 gives 28. An unknown tag leaves jsonRepetition null and skips
     * parseRepetitionJson.
     */
    private void convertRepetionFromBackEndFormat(JSONObject taskRepeatOptions) throws JSONException {

        idOpcoesTarefaRepetitiva = taskRepeatOptions.getString("idOpcoesTarefaRepetitiva");

        jsonRepetition = new JSONObject();

        if (taskRepeatOptions.getString("tag").equals("daily")) {
            jsonRepetition.put("indexOfRepetition", 0);
        } else if (taskRepeatOptions.getString("tag").equals("weekly")) {
            jsonRepetition.put("indexOfRepetition", 1);
            jsonRepetition.put("allSelecteDayWeeks", taskRepeatOptions.getJSONArray("daysOfWeek"));
        } else if (taskRepeatOptions.getString("tag").equals("monthly")) {
            jsonRepetition.put("indexOfRepetition", 2);
            // optionId counts from one, so optionId 1 becomes index_montly 0.
            jsonRepetition.put("index_montly", taskRepeatOptions.getInt("optionId") - 1);
            int index_montly = jsonRepetition.getInt("index_montly");

            if (index_montly == 0) {
                int numberOfWeeks = taskRepeatOptions.getInt("numberOfWeeks");
                // A numberOfWeeks of -1 maps to ordinal index 4; any other value is shifted down
                // by one.
                if (numberOfWeeks == -1)
                    jsonRepetition.put("index_montly_on_the_number", 4);
                else
                    jsonRepetition.put("index_montly_on_the_number", numberOfWeeks - 1);
                // daysOfWeek is read as one int here, while the weekly and custom cases read it as
                // an array.
                jsonRepetition.put("index_montly_on_the_day_of_week", taskRepeatOptions.getInt("daysOfWeek"));
            } else if (index_montly == 1) {
                int daysOfMonth = taskRepeatOptions.getInt("daysOfMonth");
                if (daysOfMonth == -1)
                    jsonRepetition.put("index_montly_on_day_number", 28);
                else
                    jsonRepetition.put("index_montly_on_day_number", daysOfMonth - 1);
            }
        } else if (taskRepeatOptions.getString("tag").equals("yearly")) {
            jsonRepetition.put("indexOfRepetition", 3);
        } else if (taskRepeatOptions.getString("tag").equals("periodically")) {
            jsonRepetition.put("indexOfRepetition", 4);
            jsonRepetition.put("index_days_after_conclusiuon", taskRepeatOptions.getInt("daysAfter") - 1);
        } else if (taskRepeatOptions.getString("tag").equals("custom")) {
            jsonRepetition.put("indexOfRepetition", 5);

            jsonRepetition.put("index_custom_type", taskRepeatOptions.getInt("optionId") - 1);
            int index_custom_type = jsonRepetition.getInt("index_custom_type");
            if (index_custom_type == 0) {
                jsonRepetition.put("index_custom_number", taskRepeatOptions.getInt("numberOfWeeks") - 1);
                jsonRepetition.put("allCustomSelecteDayWeeks", taskRepeatOptions.getJSONArray("daysOfWeek"));
            } else if (index_custom_type == 1) {
                jsonRepetition.put("index_custom_number", taskRepeatOptions.getInt("numberOfMonths") - 1);
                int daysOfMonth = taskRepeatOptions.getInt("daysOfMonth");
                if (daysOfMonth == -1)
                    jsonRepetition.put("index_montly_on_day_number", 28);
                else
                    jsonRepetition.put("index_montly_on_day_number", daysOfMonth - 1);
            }
        } else jsonRepetition = null;


        if (jsonRepetition != null)
            parseRepetitionJson();
    }


    /**
     * 600/601 reloads the task. The other requests act only on result code 1 with extras present,
     * and each of them sets changed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 600 && resultCode == 601)
            getTaskInformationOptimized();

        else if (requestCode == 503 && resultCode == 1 && data != null && data.getExtras() != null) {
            Bundle b = data.getExtras();

            if (b != null && b.containsKey("startTime")) {

                changed = true;

                if (b.containsKey("numFuncionario")) {
                    // descobre indice corresponde ao numFuncionario
                    int i = 0;
                    // Linear search of funcIDs for the returned numFuncionario; when no entry
                    // matches, currentFuncIndex and the button label stay as they were.
                    for (Integer numfuncionario : funcIDs) {
                        if (numfuncionario.equals((int) b.getInt("numFuncionario"))) {
                            currentFuncIndex = i;
                            buttonChooseResponsavel.setText(funcDescs.get(currentFuncIndex));
                            break;
                        }
                        i++;
                    }
                }

                // Calendar.MONTH counts from zero, hence the +1: March gives 2, which is stored as
                // 3.
                Calendar startTime = (Calendar) b.get("startTime");

                year = startTime.get(Calendar.YEAR);
                month = startTime.get(Calendar.MONTH) + 1;
                day = startTime.get(Calendar.DAY_OF_MONTH);

                // The day and time fields are filled before setDate and setHour get the Date.
                setDate(startTime.getTime());

                hour = startTime.get(Calendar.HOUR_OF_DAY);
                minute = startTime.get(Calendar.MINUTE);

                setHour(startTime.getTime());
            }


        } else if (requestCode == 504 && resultCode == 1 && data != null && data.getExtras() != null) {
            Bundle b = data.getExtras();

            if (b != null) {

                changed = true;

                // Keys missing from the 504 bundle keep their earlier values, but setGabinete
                // always redraws.
                if (b.containsKey("idGabinete"))
                    idGabinete = b.getInt("idGabinete");

                if (b.containsKey("descGabinete"))
                    descGabinete = b.getString("descGabinete");

                setGabinete();


                if (b.containsKey("startTime")) {
                    Calendar startTime = (Calendar) b.get("startTime");

                    year = startTime.get(Calendar.YEAR);
                    month = startTime.get(Calendar.MONTH) + 1;
                    day = startTime.get(Calendar.DAY_OF_MONTH);

                    setDate(startTime.getTime());

                    hour = startTime.get(Calendar.HOUR_OF_DAY);
                    minute = startTime.get(Calendar.MINUTE);

                    setHour(startTime.getTime());
                }
            }
        } else if (requestCode == 501 && resultCode == 1 && data != null && data.getExtras() != null)
            try {
                changed = true;
                // changed is set before parsing, so it stays true even when the JSON fails to
                // parse and the error is only printed.
                jsonRepetition = new JSONObject(data.getExtras().getString("jsonRepetition"));
                parseRepetitionJson();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        else if (requestCode == 502 && resultCode == 1 && data != null && data.getExtras() != null) {
            Bundle b = data.getExtras();
            if (b != null) {

                changed = true;

                // Each value is replaced only if its key is present; a null principal member
                // clears that part of the screen.
                if (b.containsKey("numSocioPrincipal"))
                    numSocioPrincipal = (CustomAutoCompleteAdapter.AutoCompleteItem) b.getParcelable("numSocioPrincipal");

                if (b.containsKey("numSocioSecundarios"))
                    numSocioSecundarios = b.getParcelableArrayList("numSocioSecundarios");

                if (numSocioPrincipal == null)
                    clearSocioPrincipal();
                else setNumSocio();


                setSecundaryMembers();
            }

        }
        // The parent's handler runs for every request code, including those handled above.
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Shows the first numberToShow secondary members, each name cut to its first and last word ("A
     * B C" becomes "A C"). The rest are counted through plus_people: with 5 members and
     * numberToShow 3 it gets 2. numberToShow must not be larger than the list size.
     */
    private void setSecundaryMembersText(final int numberToShow) {
        StringBuilder socios = new StringBuilder();
        for (int i = 0; i < numberToShow; i++) {
            CustomAutoCompleteAdapter.AutoCompleteItem item = numSocioSecundarios.get(i);
            String socio = "";
            if (!item.nome.contains(" "))
                socio += item.nome;
            else
                socio += item.nome.split(" ")[0] + " " + item.nome.split(" ")[item.nome.split(" ").length - 1];

            if (socios.toString().equals(""))
                socios.append(socio);
            else {
                socios.append(", ");
                socios.append(socio);
            }

        }
        if (numSocioSecundarios.size() > numberToShow)
            socios.append(String.format(getString(R.string.plus_people), numSocioSecundarios.size() - numberToShow));

        textViewMoreMembersLabel.setText(socios);
        // reduz o numero de nomes mostrados ate o texto caber numa linha
        textViewMoreMembersLabel.post(new Runnable() {
            @Override
            public void run() {
                int numberOfLines = textViewMoreMembersLabel.getLineCount();
                if (numberOfLines > 1 && numberToShow > 1)
                    setSecundaryMembersText(numberToShow - 1);
            }
        });
    }


}
