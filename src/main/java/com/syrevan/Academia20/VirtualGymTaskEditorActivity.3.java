/*
 * Edits one task, covering its notifications, observations, single reminder and linked member
 * number. New notifications and observations are added locally first, newest at index 0 of the
 * matching JSONArray, and the screen is refreshed before the POST is sent. Every request re-reads
 * the access token from shared preferences, and every response path ends in
 * getTaskInformationOptimized: with false after a reported success, and with no argument after a
 * failure or a bad reply. Reminder state lives in idLembretesTarefas and dataLembrete, and the
 * edit flag decides whether a reminder change goes to the server at once or stays local.
 */
package com.syrevan.Academia20;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syrevan.Academia20.library.AutoCompleteSetup;
import com.syrevan.Academia20.library.Constants;
import com.syrevan.Academia20.library.CustomAppCompatActivity;
import com.syrevan.Academia20.library.CustomAutoCompleteAdapter;
import com.syrevan.Academia20.library.CustomHorizontalTabsAdapter;
import com.syrevan.Academia20.library.LayoutUtilities;
import com.syrevan.Academia20.library.RestClient;
import com.syrevan.Academia20.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymTaskEditorActivity extends CustomAppCompatActivity implements TokenObserver, CustomAutoCompleteAdapter.AutoCompleteInterface, CustomHorizontalTabsAdapter.TabsInterface {

    private SharedPreferences prefs;
    private Boolean edit;
    private Integer idTarefa, numSocio, year;
    private CustomAutoCompleteAdapter.AutoCompleteItem numSocioPrincipal;
    SimpleDateFormat dateFormat, dateFormat2;

    private EditText editTextNumSocio;
    private TextView editTextNumSocio2;
    private ImageView imageViewEditGoToNumSocio, imageViewRemoveNumSocio;

    AutoCompleteSetup autoCompleteSetup;

    LinearLayout linearLayoutLembrete;
    TextView textViewNotTotal;

    ImageView imageViewNotMsg, imageViewEditarLembrete, imageViewApagarLembrete;
    TextView textViewNot, textViewNotMsg, textViewLembrete;
    /**
     * Together with edit, decides whether the member remove and change icons are shown in
     * setNumSocio.
     */
    boolean canChooseNumSocio = true;

    /**
     * Reminder state: 0 means no reminder and -1 means a date set locally with no server id yet.
     * Any other value is the id sent back to the server for type 2 and type 3 reminder calls.
     */
    int idLembretesTarefas = 0;
    /**
     * Reminder date as produced by dateFormat2. It is empty only when the reminder has been
     * cleared.
     */
    String dataLembrete = "";

    /**
     * Both arrays keep the newest entry at index 0, because addNotification and updateObservations
     * prepend to them.
     */
    JSONArray observations = new JSONArray(), notifications = new JSONArray();

    CustomAdapter adapterOBS, adapterNOT;

    /**
     * Set to true whenever a reminder date is confirmed, in both edit and non-edit mode.
     */
    boolean changed = false;


    //------------------------------------------------------------------------------------------------
    private void addNotification(String notification) {
        // An empty message does nothing: nothing is added to the list and no request is sent.
        if (!notification.equals("")) {
            JSONObject jsonParams = new JSONObject();
            try {
                jsonParams.put("fk_idTarefas", idTarefa);
                jsonParams.put("mensagem", notification);
                jsonParams.put("numFuncionarioRemetente", prefs.getString("numFuncionario", ""));


                jsonParams.put("numSocioDestino", numSocio);

                JSONObject notificationJSON = new JSONObject();
                notificationJSON.put("nicknameRemetente", prefs.getString("nickname", ""));
                notificationJSON.put("nomeSocioRemetente", "null");
                notificationJSON.put("mensagem", notification);
                notificationJSON.put("data_registo", dateFormat.format(new Date()));

                // Builds a fresh array with the new entry first, then copies the old rows after
                // it. This puts the newest notification at index 0 without overwriting an existing
                // row.
                JSONArray notificationsAux = new JSONArray();
                notificationsAux.put(notificationJSON);
                for (int i = 0; i < notifications.length(); i++) {
                    try {
                        JSONObject row = notifications.getJSONObject(i);
                        notificationsAux.put(row);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                notifications = notificationsAux;
                adapterNOT.notifyDataSetChanged();
                setNotTotal();

            } catch (Exception e) {
                e.printStackTrace();
            }

            StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
            // The token is reloaded on each call, so a token stored since the last request is
            // used. If none is stored, the literal default is sent.
            RestClient.currentToken = getSharedPreferences("com.ovg_manager", MODE_PRIVATE).getString("accessToken", "accessToken");
            RestClient.postJson(this, Constants.BASE_URL, "apiUsers.php?method=sendNotificationToClientOrEmployee", entity, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    String stringResponse = "";
                    try {
                        stringResponse = new String(response, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    try {
                        JSONObject json = new JSONObject(stringResponse);
                        // The flag is read as a string and then parsed. A missing key raises
                        // JSONException, which lands in the catch below.
                        if(Integer.parseInt(json.getString("successSendNotificationToClientManager")) == 1){
                            // Only the success path passes false. The error dialog paths call the
                            // no-argument variant.
                            getTaskInformationOptimized(false);
                        } else {
                            showAlertDialogMessage(getString(R.string.tasks_adapter_23), getString(R.string.tasks_adapter_25));
                            getTaskInformationOptimized();
                        }
                    }catch (JSONException e){
                        e.printStackTrace();
                        showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                        getTaskInformationOptimized();
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                    getTaskInformationOptimized();
                }
            });

        }
    }
    //------------------------------------------------------------------------------------------------
    private void setNotTotal(){
        // The counter and the empty-state views follow adapterNOT's item count, so call this after
        // the notifications array changes.
        textViewNotTotal.setText(String.valueOf(adapterNOT.getItemCount()));
        if(adapterNOT.getItemCount() > 0) {
            textViewNot.setVisibility(View.VISIBLE);
            textViewNotTotal.setVisibility(View.VISIBLE);
            imageViewNotMsg.setVisibility(View.GONE);
            textViewNotMsg.setVisibility(View.GONE);
        } else {
            textViewNot.setVisibility(View.GONE);
            textViewNotTotal.setVisibility(View.GONE);
            imageViewNotMsg.setVisibility(View.VISIBLE);
            textViewNotMsg.setVisibility(View.VISIBLE);
            textViewNotMsg.setText(R.string.esta_tarefa_nao_possui_notificacoes);
        }
    }
//------------------------------------------------------------------------------------------------
    private void setLembrete(){
        // Only 0 means no reminder. Both -1 and real ids show the date along with the delete icon.
        if(idLembretesTarefas == 0){
            textViewLembrete.setText(R.string.tasks_adapter_1);
            imageViewApagarLembrete.setVisibility(View.GONE);
            imageViewEditarLembrete.setImageResource(R.drawable.attach_white);
            imageViewEditarLembrete.setPadding(LayoutUtilities.dp2px(this, 6), 0, 0, 0);
        } else {
            // Uses the format1 pattern, with the LayoutUtilities locale when it returns one and
            // the default locale otherwise.
            SimpleDateFormat aux = new SimpleDateFormat(getString(R.string.format1));
            if(LayoutUtilities.getLocale() != null){
                aux = new SimpleDateFormat(getString(R.string.format1), LayoutUtilities.getLocale());
            }

            String dateFormated;
            try {
                Date date = dateFormat2.parse(dataLembrete);
                dateFormated = aux.format(date);
            } catch (ParseException e1) {
                // If dataLembrete does not match dateFormat2, the raw string is shown as it is.
                dateFormated = dataLembrete;
            }
            textViewLembrete.setText(dateFormated);
            imageViewApagarLembrete.setVisibility(View.VISIBLE);
            imageViewEditarLembrete.setImageResource(R.drawable.edit_file_2);
            imageViewEditarLembrete.setPadding(LayoutUtilities.dp2px(this, 0), 0, 0, 0);
        }

        // Listeners are set again on every call and replace the earlier ones, so they always see
        // the current idLembretesTarefas.
        linearLayoutLembrete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(idLembretesTarefas == 0){
                    // Type 1 opens the picker as an add and type 2 opens it as an edit of the
                    // existing reminder.
                    chooseDateDialog(1);
                } else
                    chooseDateDialog(2);
            }
        });
        imageViewApagarLembrete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In edit mode the delete goes to the server as type 3. Otherwise only the local
                // reminder state is cleared and redrawn.
                if(edit){
                    try {
                        gerirLembrete(null, 3);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    idLembretesTarefas = 0;
                    dataLembrete = "";
                    setLembrete();
                }
            }
        });
    }
    //------------------------------------------------------------------------------------------------
    String newDate;
    private void chooseDateDialog(final int type) {

        android.support.v7.app.AlertDialog.Builder mBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        View mView = LayoutInflater.from(this).inflate(R.layout.select_task_reminder_date, null);
        String labelConfirm;

        // Any type other than 1 or 2 returns before a dialog is built, so no dialog appears.
        if(type == 1)
            labelConfirm = getString(R.string.add_label);
        else if(type == 2)
            labelConfirm = getString(R.string.edit_label);
        else
            return;

        DatePicker date_picker = (DatePicker) mView.findViewById(R.id.date_picker);
        Calendar minDate = Calendar.getInstance();
        // Sets the earliest date to tomorrow. Calendar is lenient by default, so on 31 January day
        // 32 rolls over to 1 February.
        minDate.set(Calendar.DAY_OF_MONTH, minDate.get(Calendar.DAY_OF_MONTH) + 1);

        // Preset to tomorrow, so confirming without touching the picker still sends a valid date.
        newDate = dateFormat2.format(minDate.getTime());

        date_picker.setMinDate(minDate.getTimeInMillis());
        date_picker.init(minDate.get(Calendar.YEAR), minDate.get(Calendar.MONTH), minDate.get(Calendar.DAY_OF_MONTH),
                new DatePicker.OnDateChangedListener() {

                    @Override
                    public void onDateChanged(DatePicker view, int year, int monthOfYear,
                                              int dayOfMonth) {

                        Calendar c = new GregorianCalendar();
                        // Hour and minute are set to 0, and DatePicker's zero-based month matches
                        // Calendar's. Seconds and milliseconds keep the current time's values.
                        c.set(year, monthOfYear, dayOfMonth, 0, 0);

                        newDate = dateFormat2.format(c.getTime());
                    }
                });
        mBuilder.setPositiveButton(labelConfirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Marked as changed before either branch runs, so the local-only path also counts
                // as a change.
                changed = true;
                if(edit){
                    try {
                        gerirLembrete(newDate, type);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    dataLembrete = newDate;
                    // -1 records a reminder that exists only on this screen, so setLembrete shows
                    // its date and the delete icon.
                    idLembretesTarefas = -1;
                    setLembrete();
                }
            }
        });
        mBuilder.setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        mBuilder.setView(mView);
        android.support.v7.app.AlertDialog dialog = mBuilder.create();
        dialog.show();
    }
    //------------------------------------------------------------------------------------------------
    public void gerirLembrete(String data, final Integer type) throws JSONException {

        // Type 1 adds, type 2 edits and type 3 deletes, matching the callers in setLembrete and
        // chooseDateDialog. The date is sent only for 1 and 2, and the reminder id only for 2 and
        // 3.
        JSONObject jsonInput = new JSONObject();
        jsonInput.put("eventType", 0);
        jsonInput.put("fk_numFuncionario", prefs.getString("numFuncionario", "0"));
        jsonInput.put("type", type);
        JSONObject reminderData = new JSONObject();
        if(type == 1 || type == 2)
            reminderData.put("dataLembrete", data);
        reminderData.put("fk_idTarefas", idTarefa);
        if(type == 2 || type == 3)
            reminderData.put("idLembretesTarefas", idLembretesTarefas);
        jsonInput.put("reminderData", reminderData);
        // The body is serialized before the local state is reset below, so type 2 and type 3
        // requests carry the id as it was before this call.
        StringEntity entity = new StringEntity(jsonInput.toString(), "UTF-8");

        // The local state is updated ahead of the server reply. Type 2 keeps the current id, type
        // 3 sets it to 0, and type 1 sets the placeholder -1 until the refresh.
        if(type == 3)
            idLembretesTarefas = 0;
        else if(type == 1)
            idLembretesTarefas = -1;

        if(type == 1 || type == 2)
            dataLembrete = data;
        else
            dataLembrete = "";

        setLembrete();
        RestClient.currentToken = getSharedPreferences("com.ovg_manager", MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(this, Constants.BASE_URL, "apiCalendarAndSchedule.php?method=manageTaskReminder", entity, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String stringResponse = "";
                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject json = new JSONObject(stringResponse);
                    if (Integer.parseInt(json.getString("successManageTaskReminder")) == 1) {
                        getTaskInformationOptimized(false);
                    } else {
                        // On a reported failure the server's own message text is shown.
                        showAlertDialogMessage(getString(R.string.tasks_adapter_1), json.getString("message"));
                        getTaskInformationOptimized();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                    getTaskInformationOptimized();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                getTaskInformationOptimized();
            }
        });
    }

    public void updateObservations(String observacao) {
        // An empty observation is ignored: nothing is added locally and nothing is posted.
        if (!observacao.equals("")) {
            JSONObject jsonParams = new JSONObject();
            try {
                jsonParams.put("idTarefas", idTarefa);
                jsonParams.put("observacoes", observacao);
                // The request carries the employee number as an int, while the local entry below
                // keeps it as the stored string.
                jsonParams.put("fk_numFuncionario", Integer.parseInt(prefs.getString("numFuncionario", "0")));

                JSONObject obs = new JSONObject();
                // The local entry has no server id yet, so idLogTarefas stays empty until the task
                // data is reloaded.
                obs.put("idLogTarefas", "");
                obs.put("dataRegisto", dateFormat.format(new Date()));
                obs.put("observacoes", observacao);
                obs.put("fk_numFuncionario", prefs.getString("numFuncionario", "0"));
                obs.put("nickname", prefs.getString("nickname", "0"));


                // Prepends in the same way as addNotification, keeping the newest observation at
                // index 0 of observations.
                JSONArray observationsAux = new JSONArray();
                observationsAux.put(obs);
                for(int i = 0; i < observations.length(); i++){
                    try {
                        JSONObject row = observations.getJSONObject(i);
                        observationsAux.put(row);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                observations = observationsAux;
                adapterOBS.notifyDataSetChanged();
                setObsTotal();
            } catch (Exception e) {
                e.printStackTrace();
            }

            StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");

            RestClient.currentToken = getSharedPreferences("com.ovg_manager", MODE_PRIVATE).getString("accessToken", "accessToken");
            RestClient.postJson(this, Constants.BASE_URL, "apiTasks.php?method=addTaskObservation", entity, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    String stringResponse = "";
                    try {
                        stringResponse = new String(response, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    try {
                        JSONObject json = new JSONObject(stringResponse);
                        if(Integer.parseInt(json.getString("successAddTaskObservation")) == 1){
                            getTaskInformationOptimized(false);
                        } else {
                            showAlertDialogMessage(getString(R.string.tasks_adapter_23), getString(R.string.tasks_adapter_25));
                            getTaskInformationOptimized();
                        }
                    }catch (JSONException e){
                        e.printStackTrace();
                        showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                        getTaskInformationOptimized();
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                    getTaskInformationOptimized();
                }
            });

        }
    }
    //------------------------------------------------------------------------------------------------
    private void setNumSocio(){
        // Needs numSocioPrincipal to be set, because its numSocio and nome fields are read without
        // a null check.
        editTextNumSocio.setText("");
        editTextNumSocio2.setVisibility(View.VISIBLE);

        String socio;
        socio = getString(R.string.VirtualGymTaskEditorActivity_1) + String.valueOf(numSocioPrincipal.numSocio);
        // A multi-word name, other than the no-client placeholder, is shortened to its first and
        // last words. For example, "Ana Maria Silva" becomes "Ana Silva".
        if(numSocioPrincipal.nome.contains(" ") && !numSocioPrincipal.nome.equals(getString(R.string.no_client_data))){
            socio += ": " + numSocioPrincipal.nome.split(" ")[0] + " " + numSocioPrincipal.nome.split(" ")[numSocioPrincipal.nome.split(" ").length - 1];
        } else
            socio += ": " + numSocioPrincipal.nome;

        editTextNumSocio2.setText(socio);

        // The remove and change icons appear only when not in edit mode and choosing a member is
        // allowed.
        imageViewRemoveNumSocio.setVisibility(!edit && canChooseNumSocio ? View.VISIBLE : View.GONE);

        imageViewEditGoToNumSocio.setImageResource(R.drawable.edit_file_2);
        imageViewEditGoToNumSocio.setVisibility(canChooseNumSocio && !edit ? View.VISIBLE : View.GONE);
        imageViewEditGoToNumSocio.setPadding(LayoutUtilities.dp2px(this, 0), 0, 0, 0);

    }
//------------------------------------------------------------------------------------------------
    private void clearSocioPrincipal(){

        // Both the number and the selected item are cleared, so setNumSocio must not be called
        // again until a new item is chosen.
        numSocio = null;
        numSocioPrincipal = null;
        editTextNumSocio.setText("");
        editTextNumSocio2.setVisibility(View.VISIBLE);

        imageViewRemoveNumSocio.setVisibility(View.GONE);

        // Switches the icon and padding back from the edit_file_2 icon with 0dp padding that
        // setNumSocio uses.
        imageViewEditGoToNumSocio.setImageResource(R.drawable.right_branco);
        imageViewEditGoToNumSocio.setPadding(LayoutUtilities.dp2px(this, 9), 0, 0, 0);
        editTextNumSocio2.setText("");
    }
    //------------------------------------------------------------------------------------------------
    private void setTextSearchMode(int textSearchMode){
        // Does nothing until autoCompleteSetup exists. Otherwise it sets the mode, clears the
        // typed text and matches the hint to the mode.
        if(autoCompleteSetup != null){
            autoCompleteSetup.mode = textSearchMode;
            editTextNumSocio.setText("");
            // Mode 1 searches by phone and mode 2 by email. Any other value falls back to number
            // or name.
            if(textSearchMode == 1)
                editTextNumSocio.setHint(R.string.search_label_phone);
            else if(textSearchMode == 2)
                editTextNumSocio.setHint(R.string.search_label_email);
            else
                editTextNumSocio.setHint(R.string.search_label_n_or_name);
        }
    }
    //------------------------------------------------------------------------------------------------
}
