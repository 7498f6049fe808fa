/*
 * Builds a create-or-update request for a gym task and posts it to the `tasksOperation` endpoint.
 * Screen state lives in the fields: chosen task type and employee indexes, main and secondary
 * members, notes, reminder, room and a repetition description. `save()` reads all of it into one
 * JSON body. Three child screens are started for a result: extra members (502), repetition (501)
 * and availability calendar (503). They are fed from these same fields, so what they return
 * decides what `save()` later sends. A successful save sets a positive result and closes the
 * screen, sometimes only after the user confirms a notice.
 */
package com.syrevan.Academia20;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syrevan.Academia20.library.Constants;
import com.syrevan.Academia20.library.CustomAppCompatActivity;
import com.syrevan.Academia20.library.CustomAutoCompleteAdapter;
import com.syrevan.Academia20.library.CustomHorizontalTabsAdapter;
import com.syrevan.Academia20.library.ProgressBuilder;
import com.syrevan.Academia20.library.RestClient;
import com.syrevan.Academia20.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymTaskEditorActivity extends CustomAppCompatActivity implements TokenObserver, CustomAutoCompleteAdapter.AutoCompleteInterface, CustomHorizontalTabsAdapter.TabsInterface {

    /**
     * Index into `tiposTarefas`; -1 means no task type is picked, and then `save()` skips the
     * duration check and leaves out `fk_idTipoTarefa`.
     */
    private int currentTaskIndex = -1;
    /**
     * Index into `funcIDs`; -1 leaves `numFuncionarioResponsavel` out of the payload.
     */
    private int currentFuncIndex = -1;

    private Integer idTipoTarefa;

    private TextView buttonChooseTiposTarefas;
    private TextView buttonChooseGinasio;
    private TextView textViewHora;
    private TextView editTextObs;

    LinearLayout linearLayoutAddMembers;

    private SharedPreferences prefs;

    private ProgressBuilder progressDialog;
    /**
     * "TT" sends `temporaryTask` "1" on update; "TP" sends `isRepetitionMainTask` 0 plus
     * `dataTarefa` when editing.
     */
    private String type;
    private Integer idTarefa;
    private Integer numSocio;
    private String currentGym;
    /**
     * True builds an `updateTasksList` entry with operationType "2"; false builds an
     * `addTasksList` entry with "1".
     */
    private Boolean edit;
    private String tipoTarefa;
    private String classFrom;
    private List<TipoTarefa> tiposTarefas;
    private List<Integer> funcIDs;
    LinearLayout linearLayoutDisp;
    private LinearLayout linearLayoutRepeatable;
    private String data_tarefa;
    /**
     * Zero means no duration chosen; `save()` refuses it when the task type offers durations, and
     * the availability screen refuses it always.
     */
    private int duracao = 0;
    private ArrayList<CustomAutoCompleteAdapter.AutoCompleteItem> numSocioSecundarios = new ArrayList<>();
    private CustomAutoCompleteAdapter.AutoCompleteItem numSocioPrincipal;
    /**
     * Only read when editing: any value other than 1 opens the members screen in view-only mode.
     */
    int fk_idStatusGlobalTarefas = 0;
    String dataLembrete = "";
    /**
     * Sent only for edits.
     */
    int operationMode = 0;
    int idGabinete = 0;

    /**
     * Null means there is no stored repetition record, so repeat options go out as a create ("1")
     * rather than an update ("2"). Because `JSONObject.put` drops a key whose value is null, the
     * field is then also absent from the body.
     */
    String idOpcoesTarefaRepetitiva = null;
    /**
     * Its `indexOfRepetition` 0–5 picks daily, weekly, monthly, yearly, periodically or custom;
     * null or any other index sends no `taskRepeatOptions` at all.
     */
    JSONObject jsonRepetition;

    /**
     * Checks the duration first, then builds the whole body synchronously and posts it. Every
     * later outcome is handled in the async callbacks.
     */
    private void save() throws JSONException{

        if(tiposTarefas!=null&&currentTaskIndex>=0) {
            TipoTarefa tipoTarefa = tiposTarefas.get(currentTaskIndex);

            if (duracao == 0 && tipoTarefa.duracoes.size() > 0) {
                showAlertMessage("",getString(R.string.not_duration_warning));
                return;
            }
        }
        // Shown before any JSON work; failure paths dismiss it, while the success path leaves it
        // up until the activity finishes.
        progressDialog.showProgressDialog(false);

        JSONObject jsonInput = new JSONObject();

        if(edit){
            JSONObject updateTasks = new JSONObject();

            updateTasks.put("dataLembrete", dataLembrete);
            updateTasks.put("fk_idGabinetes", idGabinete);
            // `currentGym` is used as a preferences key whose value is the gym id; a missing key
            // sends "0".
            updateTasks.put("fk_idGinasio", prefs.getString(currentGym, "0"));

            if(currentTaskIndex>-1) {
                updateTasks.put("fk_idTipoTarefa",tiposTarefas.get(currentTaskIndex).idTipoTarefa);
            }
            if(numSocioPrincipal!=null) {
                updateTasks.put("fk_numSocio", numSocioPrincipal.numSocio);
            }

            updateTasks.put("idTarefas", idTarefa);

            if(currentFuncIndex>-1) {
                updateTasks.put("numFuncionarioResponsavel",funcIDs.get(currentFuncIndex));
            }
            updateTasks.put("observacoes",editTextObs.getText().toString());
            updateTasks.put("operationType","2");
            updateTasks.put("secondaryClients",getSecondaryClientsJSONArray());
            // Only the update entry carries `temporaryTask`; new tasks never send it.
            updateTasks.put("temporaryTask", type.equals("TT")?"1":"0");
            updateTasks.put("toUpdate", getToUpdateJSONObject());
            updateTasks.put("validateTaskOperation",1);

            JSONArray updateTasksList = new JSONArray();
            updateTasksList.put(updateTasks);
            jsonInput.put("updateTasksList",updateTasksList);
            }

        else {
            JSONObject addTasks = new JSONObject();
            addTasks.put("dataLembrete", dataLembrete);
            addTasks.put("fk_idGabinetes", idGabinete);
            addTasks.put("fk_idGinasio", prefs.getString(currentGym, "0"));

            if (currentTaskIndex > -1) {
                addTasks.put("fk_idTipoTarefa", tiposTarefas.get(currentTaskIndex).idTipoTarefa);
            }

            if (numSocioPrincipal != null) {
                addTasks.put("fk_numSocio", numSocioPrincipal.numSocio);
            }

            if (currentFuncIndex > -1) {
                addTasks.put("numFuncionarioResponsavel", funcIDs.get(currentFuncIndex));
            }
            addTasks.put("observacoes",editTextObs.getText().toString());
            addTasks.put("operationType","1");
            addTasks.put("secondaryClients",getSecondaryClientsJSONArray());
            addTasks.put("toUpdate",getToUpdateJSONObject());
            addTasks.put("validateTaskOperation",1);

            JSONArray addTasksList = new JSONArray();
            addTasksList.put(addTasks);
            jsonInput.put("addTasksList",addTasksList);

        }

        // Both keys hold the same stored employee number, an empty string when none is saved.
        jsonInput.put("fk_numFuncionarioAtribuidor", prefs.getString("numFuncionario",""));
        jsonInput.put("numFuncionarioAtribuidor", prefs.getString("numFuncionario",""));
        jsonInput.put("idOpcoesTarefaRepetitiva", idOpcoesTarefaRepetitiva);
        if(edit) {
            jsonInput.put("operationMode", operationMode);
        }
        jsonInput.put("idTarefas",idTarefa);
        // Sent only when editing a repeated task or a "TP" occurrence. "TP" gets 0 and the
        // occurrence date; any other type gets 1.
        if(edit&&(idOpcoesTarefaRepetitiva!=null||type.equals("TP"))){
            jsonInput.put("isRepetitionMainTask", type.equals("TP")?0:1);
            if(type.equals("TP")){
                jsonInput.put("dataTarefa",data_tarefa);
            }
        }

        JSONObject operation = new JSONObject();
        operation.put("operationType", edit?"2":"1");
        jsonInput.put("operation",operation);

        JSONObject taskRepeatOptions = new JSONObject();

        taskRepeatOptions.put("fk_idTarefas", idTarefa);
        taskRepeatOptions.put("idOpcoesTarefaRepetitiva", idOpcoesTarefaRepetitiva);

        // -1 when no repetition was configured, so none of the branches below match.
        int indexOfRepetition = jsonRepetition!=null?jsonRepetition.getInt("indexOfRepetition"):-1;

        if(indexOfRepetition== 0)
        {

             // Updates the repeat options only when editing a task that already has a repetition
             // record; in every other case it creates them.
             taskRepeatOptions.put("operationType",edit&&idOpcoesTarefaRepetitiva!=null?"2":"1");
             taskRepeatOptions.put("optionId","1");
             taskRepeatOptions.put("tag","daily");

            jsonInput.put("taskRepeatOptions",taskRepeatOptions);

        }
        else
        if(indexOfRepetition== 1)
        {

            // The weekday selection from the repetition screen is forwarded unchanged.
            taskRepeatOptions.put("daysOfWeek", jsonRepetition.getJSONArray("allSelecteDayWeeks"));

            taskRepeatOptions.put("operationType",edit&&idOpcoesTarefaRepetitiva!=null?"2":"1");
            taskRepeatOptions.put("optionId","1");
            taskRepeatOptions.put("tag","weekly");
            jsonInput.put("taskRepeatOptions",taskRepeatOptions);
        }
        else
        if(indexOfRepetition== 2)
        {
            // 0 repeats on a weekday position within the month; any other value repeats on a fixed
            // day number. `optionId` below becomes index + 1.
            int index_montly = jsonRepetition.getInt("index_montly");

            if(index_montly==0) {

                taskRepeatOptions.put("daysOfMonth", 1);
                taskRepeatOptions.put("daysOfWeek", jsonRepetition.getInt("index_montly_on_the_day_of_week"));
                // the last list entry is sent as -1, the others as 1-based numbers
                int numberOfWeeks = jsonRepetition.getInt("index_montly_on_the_number");
                // Example: list index 0 sends 1, index 3 sends 4, index 4 sends -1.
                if(numberOfWeeks==4)
                    numberOfWeeks = -1;
                else
                    numberOfWeeks++;
                taskRepeatOptions.put("numberOfWeeks", numberOfWeeks);

            }
            else {
                int index_montly_on_day_number = jsonRepetition.getInt("index_montly_on_day_number");
                // The day picker has 29 entries: index 0 sends day 1, index 27 sends day 28, and
                // index 28 sends -1. `daysOfWeek` and `numberOfWeeks` are then fixed at 0 and 1.
                if (index_montly_on_day_number == 28)
                    index_montly_on_day_number = -1;
                else
                    index_montly_on_day_number++;
                taskRepeatOptions.put("daysOfMonth", index_montly_on_day_number);
                taskRepeatOptions.put("daysOfWeek", 0);
                taskRepeatOptions.put("numberOfWeeks", 1);
            }

            taskRepeatOptions.put("operationType",edit&&idOpcoesTarefaRepetitiva!=null?"2":"1");
            taskRepeatOptions.put("optionId",String.valueOf(index_montly+1));
            taskRepeatOptions.put("tag","monthly");
            jsonInput.put("taskRepeatOptions",taskRepeatOptions);
        }
        else
        if(indexOfRepetition== 3)
        {

            taskRepeatOptions.put("operationType",edit&&idOpcoesTarefaRepetitiva!=null?"2":"1");
            taskRepeatOptions.put("optionId","1");
            taskRepeatOptions.put("tag","yearly");
            jsonInput.put("taskRepeatOptions",taskRepeatOptions);

        }
        else
        if(indexOfRepetition== 4)
        {

            // The picker index is 0-based, so index 0 sends `daysAfter` 1.
            taskRepeatOptions.put("daysAfter",jsonRepetition.getInt("index_days_after_conclusiuon")+1);

            taskRepeatOptions.put("operationType",edit&&idOpcoesTarefaRepetitiva!=null?"2":"1");
            taskRepeatOptions.put("optionId","1");
            taskRepeatOptions.put("tag","periodically");
            jsonInput.put("taskRepeatOptions",taskRepeatOptions);

        }
        else
        if(indexOfRepetition== 5)
        {

            // Custom type 0 sends a week interval plus weekdays, and type 1 sends a month interval
            // plus a day number using the same 28 → -1 mapping as monthly. Any other type sends
            // only the common keys; `optionId` is an integer here, unlike the string elsewhere.
            if(jsonRepetition.getInt("index_custom_type")==0)
            {
                taskRepeatOptions.put("numberOfWeeks", jsonRepetition.getInt("index_custom_number")+1);
                taskRepeatOptions.put("daysOfWeek", jsonRepetition.getJSONArray("allCustomSelecteDayWeeks"));
            }
            else
            if(jsonRepetition.getInt("index_custom_type")==1)
            {
                taskRepeatOptions.put("numberOfMonths", jsonRepetition.getInt("index_custom_number")+1);
                int index_montly_on_day_number = jsonRepetition.getInt("index_montly_on_day_number");
                if (index_montly_on_day_number == 28)
                    index_montly_on_day_number = -1;
                else
                    index_montly_on_day_number++;
                taskRepeatOptions.put("daysOfMonth", index_montly_on_day_number);
            }

            taskRepeatOptions.put("operationType",edit&&idOpcoesTarefaRepetitiva!=null?"2":"1");
            taskRepeatOptions.put("optionId",jsonRepetition.getInt("index_custom_type")+1);
            taskRepeatOptions.put("tag","custom");
            jsonInput.put("taskRepeatOptions",taskRepeatOptions);

        }

        StringEntity entity = new StringEntity(jsonInput.toString(), "UTF-8");
        // The token is re-read from preferences on every save and stored in a static field, so
        // later `RestClient` calls use it too. A missing entry yields the literal fallback string.
        RestClient.currentToken = getSharedPreferences("com.ovg_manager",0).getString("accessToken","accessToken");

        RestClient.postJson(getApplicationContext(), Constants.BASE_URL,"apiTasks.php?method=tasksOperation", entity, new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String stringResponse = "";
                try {
                    // If decoding fails the string stays empty, the JSON parse below throws, and
                    // the catch shows the communication error.
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try{
                    JSONObject jsonResponse = new JSONObject(stringResponse);

                    // The flag arrives as a string; a non-numeric value throws into the catch and
                    // is reported as a communication error.
                    if (Integer.parseInt(jsonResponse.getString("successTasksOperation")) == 1)
                    {
                        TipoTarefa tipoTarefa = tiposTarefas.get(currentTaskIndex);

                        // Closes at once unless the editor was opened from the calendar activity
                        // and the task type has `showDateTime` 0. That case falls through to the
                        // notice dialog below.
                        if (!classFrom.contains("VirtualGymCalendarActivity") || tipoTarefa.showDateTime != 0) {
                            setPositiveResult();
                            finish();
                            return;
                        }
                    }
                    else
                    {
                        showAlertDialogMessage(jsonResponse.getString("title"), jsonResponse.getString("message"));
                        progressDialog.dismissProgressDialog();
                        return;
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication),getString(R.string.no_comunication_message));
                    progressDialog.dismissProgressDialog();
                    return;
                }

                // The dialog cannot be cancelled, so the screen only closes through Ok. Exceptions
                // while building or showing it are swallowed, leaving the progress dialog up.
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymTaskEditorActivity.this);

                    builder.setTitle("");
                    builder.setMessage(R.string.message_task_without_hour);

                    builder.setCancelable(false);
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            setPositiveResult();
                            finish();
                        }
                    });

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
                catch (Exception ignored)
                {

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // Network or HTTP failure only reports the error and hides progress; the screen
                // stays open with its data so the user can retry.
                showAlertDialogMessage(getString(R.string.no_comunication),getString(R.string.no_comunication_message));
                progressDialog.dismissProgressDialog();
            }
        });

    }

    /**
     * Request code 502. The members screen receives the current main and secondary members, and
     * `justView` makes it read-only when editing a task whose status is not 1. New tasks are
     * always editable.
     */
    private void configAddMoreMembers() {
        linearLayoutAddMembers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent VirtualGymTaskEditorAddMoreMembersActivity = new Intent(VirtualGymTaskEditorActivity.this, VirtualGymTaskEditorAddMoreMembersActivity.class);

                VirtualGymTaskEditorAddMoreMembersActivity.putExtra("numSocioPrincipal", numSocioPrincipal);
                VirtualGymTaskEditorAddMoreMembersActivity.putParcelableArrayListExtra("numSocioSecundarios", numSocioSecundarios);
                VirtualGymTaskEditorAddMoreMembersActivity.putExtra("edit",edit);
                VirtualGymTaskEditorAddMoreMembersActivity.putExtra("justView",(fk_idStatusGlobalTarefas != 1 && edit));

                startActivityForResult(VirtualGymTaskEditorAddMoreMembersActivity, 502);
            }
        });
    }
    /**
     * Request code 501. The existing repetition is passed as a JSON string so the screen can
     * pre-fill it; on first use no extra is sent.
     */
    private void configReapeatTask() {

        linearLayoutRepeatable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                    Intent VirtualGymTaskEditorRepeatTaskActivity = new Intent(VirtualGymTaskEditorActivity.this, VirtualGymTaskEditorRepeatTaskActivity.class);

                    if(jsonRepetition!=null)
                        VirtualGymTaskEditorRepeatTaskActivity.putExtra("jsonRepetition",jsonRepetition.toString());

                    startActivityForResult(VirtualGymTaskEditorRepeatTaskActivity, 501);
            }
        });
    }

    /**
     * Request code 503. The checks run in order, and the first failing one shows its warning and
     * stops. Type and gym count as unchosen while their buttons still show the placeholder text,
     * and duration must be nonzero.
     */
    private void configDispTask() {
        linearLayoutDisp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(buttonChooseTiposTarefas.getText().toString().equals(getString(R.string.VirtualGymTaskEditorActivity_17)))
                {
                    showAlertDialogMessage("",getString(R.string.warning_disp_3));
                }
                else
                if(buttonChooseGinasio.getText().toString().equals(getString(R.string.VirtualGymTaskEditorActivity_19)))
                {
                    showAlertDialogMessage("",getString(R.string.warning_disp_4));
                }
                else
                if(duracao==0)
                {
                    showAlertDialogMessage("",getString(R.string.warning_disp_5));
                }
                else
                {
                    Intent VirtualGymTaskEditorCalendarActivity = new Intent(VirtualGymTaskEditorActivity.this, VirtualGymTaskEditorCalendarActivity.class);

                    VirtualGymTaskEditorCalendarActivity.putExtra("type", 0);
                    VirtualGymTaskEditorCalendarActivity.putExtra("duracao",duracao);

                    // The gym button's label is used as the preferences key for the gym id,
                    // defaulting to "2". `parseInt` throws if the stored value is not numeric.
                    VirtualGymTaskEditorCalendarActivity.putExtra("fk_idGinasio", Integer.parseInt(prefs.getString(buttonChooseGinasio.getText().toString(), "2")));
                    VirtualGymTaskEditorCalendarActivity.putExtra("fk_idTipoTarefa", tiposTarefas.get(currentTaskIndex).idTipoTarefa);
                    VirtualGymTaskEditorCalendarActivity.putExtra("data_tarefa", data_tarefa);
                    // The displayed time text is passed as-is, so the calendar gets whatever the
                    // label currently shows.
                    VirtualGymTaskEditorCalendarActivity.putExtra("hora_tarefa", textViewHora.getText().toString());
                    VirtualGymTaskEditorCalendarActivity.putExtra("numFuncionario", funcIDs.get(currentFuncIndex));

                    startActivityForResult(VirtualGymTaskEditorCalendarActivity, 503);
                }
            }
        });

    }
}
