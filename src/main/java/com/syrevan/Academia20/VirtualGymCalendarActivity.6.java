package com.syrevan.Academia20;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syrevan.Academia20.library.Constants;
import com.syrevan.Academia20.library.ManagerUtilities;
import com.syrevan.Academia20.library.ProgressBuilder;
import com.syrevan.Academia20.library.RestClient;
import com.syrevan.Academia20.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.Academia20.library.tokenObserver.Subject;
import com.syrevan.Academia20.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymCalendarActivity extends Fragment implements WeekView.EventClickListener, WeekView.EventLongPressListener, WeekView.EmptyViewLongPressListener, TokenObserver, ManagerUtilities.Observer {

    private SharedPreferences prefs;

    private Integer requestToReload = null;

    private ProgressBuilder progressDialog;

    private Subject mAccessTokenUtilities;

    private HashMap<String, String> itemToReload = null;

    private WeekViewEvent eventToReload = null;

    public WeekView mWeekView;

    private HashMap<String, List<WeekViewEvent>> eventsFiltered = new HashMap<>();

    public void toggleArchive (HashMap<String, String> taskDetails) throws JSONException{

        JSONObject jsonInput = new JSONObject();

        JSONArray tarefas = new JSONArray();
        tarefas.put(taskDetails.get("idTarefa"));

        jsonInput.put("tarefas", tarefas);

        // A value other than "0" counts as archived, so any unexpected string is flipped to "0".
        // The map is changed before the request is sent, so the local state already shows the new
        // value even if the server later refuses it.
        if(taskDetails.get("archived").equals("0")){
            Integer newState=1;
            jsonInput.put("archived",newState);
            taskDetails.put("archived","1");
        } else {
            Integer newState=0;
            jsonInput.put("archived",newState);
            taskDetails.put("archived","0");
        }

        StringEntity entity = new StringEntity(jsonInput.toString(), "UTF-8");

        // The filtered events are rebuilt from the map as already changed above, before the server
        // has confirmed the new state.
        filterEvents();

        // The token is read again on each call because a refresh may have stored a new one since
        // the last request. "accessToken" is used as the value when none is saved.
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");

        RestClient.postJson(getActivity(), Constants.BASE_URL,
                "apiTasks.php?method=updateTasksArchivedStatus", entity, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                        // A success response closes the dialog here, though this method never
                        // shows one itself.
                        progressDialog.dismissProgressDialog();

                        // successfully got the response
                        String responseString = "";
                        try {
                            responseString = new String(response, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        try {
                            JSONObject jsonObject = new JSONObject(responseString);

                            // The server reports the result as a string field; any value other
                            // than 1 counts as failure, and a missing field or a value that is not
                            // a number ends in the catch below with the same generic error.
                            if (Integer.parseInt(jsonObject.getString("successUpdateTasksArchivedStatus")) ==  1){


                            } else {

                                if(jsonObject.has("message")){
                                    showAlertDialogMessage("", jsonObject.getString("message"));
                                } else {
                                    showAlertDialogMessage("", getString(R.string.error_arquive));
                                }
                            }


                        } catch (Exception e) {
                            showAlertDialogMessage("", getString(R.string.error_arquive));

                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {

                        showAlertDialogMessage("", getString(R.string.error_arquive));

                    }
                });
    }

    public void deleteEvent(WeekViewEvent event){

        progressDialog.showProgressDialog();

        // The event id carries a 10000000 offset for schedule entries; subtracting it recovers the
        // server id, e.g. 10000042 becomes "42". Events of other kinds must not reach this method
        // or the id sent will be wrong.
        String id = String.valueOf(event.getId() - 10000000L);

        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm");

        String start = dateFormat.format(event.getStartTime().getTime());
        String end = dateFormat.format(event.getEndTime().getTime());

        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();

        // The saved gym name is itself used as the preference key that holds that gym's id, so
        // both reads are needed to get the id.
        String nomeGinasio = prefs.getString("ginasioActual", "");
        String idGinasio = prefs.getString(nomeGinasio, "");

        try {
            jsonObject.put("fk_idGinasio", idGinasio);
            jsonObject.put("status", "removed");
            jsonObject.put("fk_idTipoHorario", event.getTaskDetails().get("idtipoHorario"));
            jsonObject.put("TipoHorario",event.getTaskDetails().get("tipoHorario"));
            jsonObject.put("start", start);
            jsonObject.put("end", end);
            jsonObject.put("titulo", event.getTaskDetails().get("titulo"));
            jsonObject.put("observacoes", event.getTaskDetails().get("observacoes"));
            jsonObject.put("numFuncionario", event.getTaskDetails().get("numFuncionarioResponsavel"));
            jsonObject.put("id", id);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        jsonArray.put(jsonObject);

        StringEntity entity = new StringEntity(jsonArray.toString(),
                "UTF-8");

        String cargo;
        // The role code is preferred, and the plain role is used only when the code is empty or
        // missing.
        if(prefs.getString("cod_cargo", "").equals("")){
            cargo = prefs.getString("cargo", "");
        } else {
            cargo = prefs.getString("cod_cargo", "");
        }

        String fk_numFuncionarioAtribuidor = prefs.getString("numFuncionario", "");
        StringBuilder url =  new StringBuilder("apiCalendarAndSchedule.php?method=saveHorarioFuncionario");
        url.append("&fk_numFuncionarioAtribuidor=");
        url.append(fk_numFuncionarioAtribuidor);
        url.append("&role=");
        // The role goes into the query string, so it is URL-encoded; the employee number above is
        // appended as it is.
        url.append(URLEncoder.encode(cargo));

        RestClient.currentToken = getActivity().getSharedPreferences("com.ovg_manager", 0).getString("accessToken", "accessToken");

        RestClient.postJson(getContext(), Constants.BASE_URL,
                url.toString(), entity,
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                        // successfully got the response
                        String responseString = "";
                        try {
                            responseString = new String(response, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        try {
                            JSONObject json = new JSONObject(responseString);

                            // A body with a "status" outside 200..299 is treated as an expired or
                            // rejected token. The fragment registers itself as a token observer
                            // and records request code 8 plus the event so the delete can be
                            // replayed once a new token arrives; returning here skips the success
                            // parsing.
                            if (json.has("status") && (json.getInt("status") < 200 || json.getInt("status") > 299)) {
                                mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                                mAccessTokenUtilities.registerObserver(VirtualGymCalendarActivity.this);
                                requestToReload = 8;
                                eventToReload = event;
                                ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(), getContext(), progressDialog);
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            JSONObject jsonObject = new JSONObject(responseString);
                            String success = jsonObject.getString("successSaveHorarioFuncionario");
                            if (Integer.parseInt(success) == 1) {

                                // The cache key for filtered events is the year followed by the
                                // week number with no separator, e.g. year 2020 week 5 gives
                                // "20205". Removing it forces the visible week to be rebuilt on
                                // the next redraw.
                                Calendar cal = mWeekView.getFirstVisibleDay();
                                Integer m = cal.get(Calendar.WEEK_OF_YEAR);

                                String mounth =  cal.get(Calendar.YEAR)+""+m;
                                eventsFiltered.remove(mounth);

                                // notifyDatasetChanged makes WeekView ask for events again, which
                                // refills the entry removed just above.
                                mWeekView.notifyDatasetChanged();

                            } else {
                                showAlertDialogMessage(getString(R.string.VirtualGymCalendarActivity_29), getString(R.string.VirtualGymCalendarActivity_30));
                            }

                        } catch (Exception e) {

                            e.printStackTrace();

                            showAlertDialogMessage(getString(R.string.VirtualGymCalendarActivity_29), getString(R.string.VirtualGymCalendarActivity_30));

                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {

                        showAlertDialogMessage(getString(R.string.VirtualGymCalendarActivity_29), getString(R.string.VirtualGymCalendarActivity_30));
                    }
                });
        // This runs right after the request is queued, not after the response, so the dialog shown
        // at the start is closed before the server answers.
        dismissDialog();
    }

    public void deleteBlock(WeekViewEvent event) throws JSONException {

        progressDialog.showProgressDialog();

        JSONObject jsonObject = new JSONObject();

        String nomeGinasio = prefs.getString("ginasioActual", "");
        String idGinasio = prefs.getString(nomeGinasio, "");
        // When no employee number is saved, "1" is sent as the assigning employee.
        String responsavel = prefs.getString("numFuncionario", "1");

        String cargo;
        if(prefs.getString("cod_cargo", "").equals("")){
            cargo = prefs.getString("cargo", "");
        } else {
            cargo = prefs.getString("cod_cargo", "");
        }

        jsonObject.put("fk_idGinasio", idGinasio);
        jsonObject.put("fk_numFuncionarioAtribuidor", responsavel);
        // The request asks for one restriction to be set to status "3", with "override" fixed at
        // 0.
        jsonObject.put("override", 0);
        jsonObject.put("role", cargo);

        JSONArray restrictions = new JSONArray();
        JSONObject restrictionsObj = new JSONObject();
        // Block events carry a 20000000 offset, so 20000007 is sent as "7". This differs from the
        // offset used by deleteEvent, and the two must stay distinct for the ids to be told apart.
        restrictionsObj.put("id",String.valueOf(event.getId() - 20000000L));
        restrictionsObj.put("status","3");

        restrictions.put(restrictionsObj);

        jsonObject.put("restrictions",restrictions);

        StringEntity entity = new StringEntity(jsonObject.toString(),"UTF-8");

        RestClient.currentToken = getActivity().getSharedPreferences("com.ovg_manager", 0).getString("accessToken", "accessToken");

        RestClient.postJson(getContext(), Constants.BASE_URL,
                "apiCalendarAndSchedule.php?method=updateScheduleRestrictions", entity ,
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                        // successfully got the response
                        String responseString = "";
                        try {
                            responseString = new String(response, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        try {
                            JSONObject json = new JSONObject(responseString);

                            // Same token-refresh path as in deleteEvent, but with request code 9
                            // so the replay calls deleteBlock rather than deleteEvent.
                            if (json.has("status") && (json.getInt("status") < 200 || json.getInt("status") > 299)) {
                                mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                                mAccessTokenUtilities.registerObserver(VirtualGymCalendarActivity.this);
                                requestToReload = 9;
                                eventToReload = event;
                                ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(), getContext(), progressDialog);
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            JSONObject jsonObject = new JSONObject(responseString);
                            String success = jsonObject.getString("successUpdateScheduleRestrictions");
                            if (Integer.parseInt(success) == 1) {

                                Calendar cal = mWeekView.getFirstVisibleDay();
                                Integer m = cal.get(Calendar.WEEK_OF_YEAR);

                                String mounth =  cal.get(Calendar.YEAR)+""+m;
                                eventsFiltered.remove(mounth);

                                mWeekView.notifyDatasetChanged();

                            } else {
                                showAlertDialogMessage(getString(R.string.VirtualGymCalendarActivity_29), getString(R.string.VirtualGymCalendarActivity_30));
                            }

                        } catch (Exception e) {

                            e.printStackTrace();

                            showAlertDialogMessage(getString(R.string.VirtualGymCalendarActivity_29), getString(R.string.VirtualGymCalendarActivity_30));

                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {

                        showAlertDialogMessage(getString(R.string.VirtualGymCalendarActivity_29), getString(R.string.VirtualGymCalendarActivity_30));
                    }
                });
        // As in deleteEvent, the dialog is closed as soon as the request is queued, without
        // waiting for the reply.
        dismissDialog();
    }

    private void cancelTask(final HashMap<String, String> item) throws JSONException {
        if(item.get("type").equals("TT")){
            progressDialog.showProgressDialog();

            JSONObject jsonParams = new JSONObject();

            // The id is parsed before the offset is removed, so it must be a whole number; a value
            // that does not parse throws NumberFormatException to the caller.
            int idTarefa = Integer.parseInt(item.get("idTarefa"));

            jsonParams.put("fk_idStatusTask", getStatusTask(item));

            if(item.get("type").equals("TT")){
                jsonParams.put("isTempTask",1);
                // Temporary tasks carry a 30000000 offset in their id, removed here before it goes
                // into the query string, e.g. 30000015 is sent as 15. The enclosing branch already
                // requires type "TT", so this check always passes.
                idTarefa =  idTarefa - 30000000;
            }

            jsonParams.put("numFuncionarioAtribuidor", prefs.getString("numFuncionario", " - "));

            StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");

            RestClient.currentToken = getActivity().getSharedPreferences("com.ovg_manager", 0).getString("accessToken", "accessToken");

            RestClient.postJson(getActivity(), Constants.BASE_URL,
                    "apiTasks.php?method=forceToCloseTask&idTarefa=" + idTarefa, entity, new AsyncHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {



                            // successfully got the response
                            String responseString = "";
                            try {
                                responseString = new String(response, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                            try {
                                JSONObject json = new JSONObject(responseString);

                                // Token-refresh path for cancelling a temporary task; request code
                                // 7 and the item map are kept so the cancel can be repeated with
                                // the new token.
                                if (json.has("status") && (json.getInt("status") < 200 || json.getInt("status") > 299)) {
                                    mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                                    mAccessTokenUtilities.registerObserver(VirtualGymCalendarActivity.this);
                                    requestToReload = 7;
                                    itemToReload = item;
                                    ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(), getContext(), progressDialog);
                                    return;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            try {
                                String jsonSuccess = new JSONObject(responseString).getString("successForceToCloseTask");
                                // Only 1 and 0 are handled. Any other number leaves the progress
                                // dialog open, because neither branch dismisses it.
                                Integer enviada = Integer.parseInt(jsonSuccess);
                                if (enviada == 1) {

                                    // On success a message from the server is shown in preference
                                    // to the default text, with its title when one is given.
                                    if (new JSONObject(responseString).has("message")) {
                                        showAlertDialogMessage(new JSONObject(responseString).has("title") ? new JSONObject(responseString).getString("title") : "", new JSONObject(responseString).getString("message"));
                                    } else {
                                        showAlertDialogMessage("", getString(R.string.VirtualGymCalendarActivity_32));
                                    }

                                    Calendar cal = mWeekView.getFirstVisibleDay();
                                    Integer m = cal.get(Calendar.WEEK_OF_YEAR);

                                    String mounth =  cal.get(Calendar.YEAR)+""+m;
                                    eventsFiltered.remove(mounth);

                                    mWeekView.notifyDatasetChanged();
                                } else if(Integer.parseInt(jsonSuccess) == 0){
                                    if (new JSONObject(responseString).has("message")) {
                                        showAlertDialogMessage(new JSONObject(responseString).has("title") ? new JSONObject(responseString).getString("title") : "", new JSONObject(responseString).getString("message"));
                                    } else {
                                        showAlertDialogMessage(getString(R.string.no_comunication),getString(R.string.no_comunication_message));
                                    }

                                    if(progressDialog!=null) {
                                        progressDialog.dismissProgressDialog();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if(progressDialog!=null) {
                                    progressDialog.dismissProgressDialog();
                                }

                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                            // The dialog is dismissed both before and after the alert. The second
                            // call repeats the first and relies on the null check only.
                            if(progressDialog!=null) {
                                progressDialog.dismissProgressDialog();
                            }
                            showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                            if(progressDialog!=null) {
                                progressDialog.dismissProgressDialog();
                            }
                        }
                    });
        } else {

            progressDialog.showProgressDialog();

            JSONObject jsonParams = new JSONObject();

            // Only tasks of type "TP" send the task date and repeat options with "operationMode"
            // "1", so for them the change applies to a single date of a repeating task. Other
            // types send only the ids.
            if(item.get("type").equals("TP")){
                jsonParams.put("dataTarefa", item.get("data_tarefa"));
                jsonParams.put("idOpcoesTarefaRepetitiva", item.get("idOpcoesTarefaRepetitiva"));
                jsonParams.put("operationMode", "1");
            }

            jsonParams.put("numFuncionarioAtribuidor", prefs.getString("numFuncionario", " - "));

            JSONObject operation = new JSONObject();
            // Operation type "4" is set both on the outer request and on the entry in
            // updateTasksList; both values must stay equal.
            operation.put("operationType", "4");

            jsonParams.put("operation", operation);

            JSONObject updateTasksList = new JSONObject();
            updateTasksList.put("idTarefas", item.get("idTarefa"));
            updateTasksList.put("operationType", "4");
            // "temporaryTask" is always "0" here because temporary ("TT") tasks go through
            // forceToCloseTask in the other branch.
            updateTasksList.put("temporaryTask", "0");
            updateTasksList.put("validateTaskOperation", "0");

            JSONArray aux = new JSONArray();

            aux.put(updateTasksList);

            jsonParams.put("updateTasksList", aux);

            StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");

            RestClient.currentToken = getActivity().getSharedPreferences("com.ovg_manager", 0).getString("accessToken", "accessToken");

            RestClient.postJson(getActivity(), Constants.BASE_URL,
                    "apiTasks.php?method=tasksOperation", entity, new AsyncHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                            // successfully got the response
                            String responseString = "";
                            try {
                                responseString = new String(response, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                            try {
                                JSONObject jsonObject = new JSONObject(
                                        responseString);
                                String jsonSuccess = jsonObject.getString("successTasksOperation");
                                // On success the dialog is not dismissed here; the refresh
                                // triggered below is left to take care of it.
                                if (Integer.parseInt(jsonSuccess) == 1) {

                                    Calendar cal = mWeekView.getFirstVisibleDay();
                                    Integer m = cal.get(Calendar.WEEK_OF_YEAR);

                                    String mounth =  cal.get(Calendar.YEAR)+""+m;
                                    eventsFiltered.remove(mounth);

                                    mWeekView.notifyDatasetChanged();

                                } else if(Integer.parseInt(jsonSuccess) == 0){
                                    if (new JSONObject(responseString).has("message")) {
                                        showAlertDialogMessage(new JSONObject(responseString).has("title") ? new JSONObject(responseString).getString("title") : "", new JSONObject(responseString).getString("message"));
                                    } else {
                                        showAlertDialogMessage(getString(R.string.no_comunication),getString(R.string.no_comunication_message));
                                    }

                                    if(progressDialog!=null) {
                                        progressDialog.dismissProgressDialog();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if(progressDialog!=null) {
                                    progressDialog.dismissProgressDialog();
                                }

                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                            if(progressDialog!=null) {
                                progressDialog.dismissProgressDialog();
                            }
                            showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                            if(progressDialog!=null) {
                                progressDialog.dismissProgressDialog();
                            }
                        }
                    });
        }
    }
}
