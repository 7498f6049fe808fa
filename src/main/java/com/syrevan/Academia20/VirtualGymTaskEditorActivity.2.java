/*
 * Loads an existing task's extra details from the server and sets up the editor screen from them.
 * getTaskInformationOptimized posts a JSON request to reloadEventInformation and stores the reply
 * in shared fields: status, archive flag, reminder, confirmation, office, observations,
 * notifications, repetition and secondary members. It then calls setSecundaryMembers,
 * setEditLayout and setExtrachanges in that order and rebuilds the options menu. setEditLayout
 * enables or locks controls depending on whether fk_idStatusGlobalTarefas is 1 and builds the
 * observation and notification lists. setExtrachanges then locks more fields when editing, and
 * setObsTotal keeps the observation counter in step with its adapter.
 */
package com.syrevan.Academia20;

import android.content.SharedPreferences;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syrevan.Academia20.library.Constants;
import com.syrevan.Academia20.library.CustomAppCompatActivity;
import com.syrevan.Academia20.library.CustomAutoCompleteAdapter;
import com.syrevan.Academia20.library.CustomHorizontalTabsAdapter;
import com.syrevan.Academia20.library.LayoutUtilities;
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

public class VirtualGymTaskEditorActivity  extends CustomAppCompatActivity implements  TokenObserver, CustomAutoCompleteAdapter.AutoCompleteInterface, CustomHorizontalTabsAdapter.TabsInterface {

    /**
     * Starts at -1 and indexes tiposTarefas in setEditLayout, so it must hold a valid index before
     * a successful reload reaches that method, or get throws.
     */
    private int currentTaskIndex = -1;
    private Integer numSocio;
    private Integer fk_idGinasio;
    private SharedPreferences prefs;
    private List<TipoTarefa> tiposTarefas;
    private LinearLayout linearLayoutRepeatable;
    private LinearLayout linearLayoutSave;
    private View viewSeparator;
    private LinearLayout linearLayoutObs;
    /**
     * Holds only rows of secondaryClientsInformation whose principal flag is 0; its size decides
     * whether linearLayoutAddMembers stays visible in setExtrachanges.
     */
    private ArrayList<CustomAutoCompleteAdapter.AutoCompleteItem> numSocioSecundarios = new ArrayList<>();
    private TextView buttonChooseDuration;
    private TextView buttonChooseGinasio;
    private TextView buttonChooseTiposTarefas;
    private TextView buttonChooseResponsavel;
    private TextView textViewData;
    private Integer idTarefa;
    private String type;
    private String data_tarefa;
    private TextView textViewHora;
    private ProgressBuilder progressDialog;
    TextView textViewConfirmation;

    /**
     * Stays 0 until the server reply sets it; only the value 1 leaves the date, hour, duration,
     * responsible and save controls enabled.
     */
    int fk_idStatusGlobalTarefas = 0;
    int archived = 0;
    int idLembretesTarefas = 0;
    String dataLembrete = "";

    CustomAdapter adapterOBS;
    CustomAdapter adapterNOT;

    ImageView imageViewAddNot;
    EditText editTextAddNot;
    ImageView imageViewAddOvs;
    EditText editTextAddObs;
    RecyclerView recyclerViewNot;

    JSONArray observations = new JSONArray();
    JSONArray notifications = new JSONArray();
    /**
     * A non-empty value means the server sent a text message instead of a notification list, and
     * setEditLayout shows that message in place of the list.
     */
    String notificationsMsg = "";
    JSONObject jsonRepetition;

    String statusConfirmacao = "";
    Integer idStatusConfirmacao = 0;

    int idGabinete = 0;
    String descGabinete = "";
    /**
     * Only read for type "TP", where it becomes the middle part of the composite id sent to the
     * server.
     */
    String idOpcoesTarefaRepetitiva=null;

    private Boolean edit;
    LinearLayout linearLayoutConfirmation;
    LinearLayout linearLayoutAddMembers;
    LinearLayout linearLayoutGabinetes;
    LinearLayout linearLayoutLembrete;
    LinearLayout linearLayoutDisp;
    private ImageView imageViewEditMoreMembersLabel;
    TextView textViewObsLabel;
    TextView textViewObsTotal;
    private ImageView imageViewAddDate;
    private ImageView imageViewAddHour;


    /**
     * Does nothing unless type is "TT", "T" or "TP"; showDialog only controls whether the progress
     * dialog is shown, but both callbacks always dismiss it.
     */
    private void getTaskInformationOptimized(boolean showDialog){
        if(type.equals("TT") || type.equals("T") || type.equals("TP")) {

            try{
                // Any exception while showing the dialog is swallowed so the request is still
                // sent.
                if(showDialog){
                    if(progressDialog != null) progressDialog.showProgressDialog();
                }
            }catch (Exception e){}

            JSONObject jsonParams = new JSONObject();
            try {
                jsonParams.put("codCargoOperador", prefs.getString("cod_cargo", ""));
                jsonParams.put("fk_idGinasio", fk_idGinasio);
                jsonParams.put("fk_idTipoHorario", "");
                jsonParams.put("fk_numSocio", numSocio);
                // For "TT" and "T" the id is just idTarefa, e.g. 42 becomes "42".
                String idAux = String.valueOf(idTarefa);
                // Repeating task occurrences are identified by task id, repeat options id and date
                if(type.equals("TP")){
                    // With idTarefa 42 and options id 7 this gives "42:7:" followed by
                    // data_tarefa.
                    idAux = idTarefa + ":" + idOpcoesTarefaRepetitiva + ":" + data_tarefa;
                }
                jsonParams.put("id", idAux);
                jsonParams.put("numFuncionarioOperador", prefs.getString("numFuncionario", ""));
                jsonParams.put("protegido", "0");
                jsonParams.put("tipoEvento", "1");
                // Maps the screen type to the server code: "T" stays "0", "TT" becomes "1", "TP"
                // becomes "2".
                String typeAux = "0";
                if(type.equals("TT")){ typeAux = "1"; }else if(type.equals("TP")){ typeAux = "2"; }
                jsonParams.put("type", typeAux);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Sent even if building the parameters failed partway, because that exception is only
            // printed.
            StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
            // Reads the token from the "com.ovg_manager" preferences; if none is stored, the
            // literal "accessToken" is used.
            RestClient.currentToken = getSharedPreferences("com.ovg_manager", 0).getString("accessToken", "accessToken");
            RestClient.postJson(this, Constants.BASE_URL, "apiCalendarAndSchedule.php?method=reloadEventInformation", entity, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    String stringResponse="";
                    try { stringResponse = new String(response, "UTF-8"); } catch (UnsupportedEncodingException e) { e.printStackTrace(); }
                    try {
                        JSONObject jsonResponse = new JSONObject(stringResponse);
                        // Any value other than 1 goes to the else branch, which shows the server's
                        // "message" text.
                        Integer res = jsonResponse.getInt("successReloadEventInformation");
                        if(res == 1) {

                            JSONObject taskInformation = jsonResponse.getJSONObject("eventExtraInfo");

                            // The office is only taken when fk_idGabinetes is not "", "null" or
                            // "0"; otherwise idGabinete and descGabinete keep their earlier
                            // values.
                            if(!taskInformation.getString("fk_idGabinetes").equals("") && !taskInformation.getString("fk_idGabinetes").equals("null") && !taskInformation.getString("fk_idGabinetes").equals("0")){
                                idGabinete = taskInformation.getInt("fk_idGabinetes");
                                descGabinete = taskInformation.getString("descricaoGabinete");
                                setGabinete();
                            }
                            fk_idStatusGlobalTarefas = taskInformation.getInt("fk_idStatusGlobalTarefas");
                            archived = taskInformation.getInt("archived");
                            idLembretesTarefas = taskInformation.getInt("idLembretesTarefas");
                            // A JSON null read with getString arrives as the text "null", so it is
                            // turned into an empty string here.
                            dataLembrete = taskInformation.getString("dataLembrete").equals("null") ? "" : taskInformation.getString("dataLembrete");

                            statusConfirmacao = taskInformation.getString("descStatusConfirmacao").equals("null") ? "" : taskInformation.getString("descStatusConfirmacao");
                            // Checks for the "null" text first because getInt on a null entry
                            // would throw and abort the whole reload.
                            idStatusConfirmacao = taskInformation.getString("idStatusConfirmacao").equals("null") ? 0 : taskInformation.getInt("idStatusConfirmacao");
                            observations = taskInformation.getJSONArray("observations");
                            // Runs in its own try so that a missing or malformed
                            // notificationOperations only clears notificationsMsg and does not
                            // stop the rest of the reload.
                            try {
                                JSONObject notificationOperations = taskInformation.getJSONObject("notificationOperations");
                                // When showInfo is 1, "value" is an array of notifications;
                                // otherwise it is a message string shown instead of the list.
                                if (notificationOperations.getInt("showInfo") == 1) {
                                    notifications = notificationOperations.getJSONArray("value");
                                } else {
                                    notificationsMsg = notificationOperations.getString("value");
                                }
                            }catch(JSONException e){ notificationsMsg = ""; }


                            // Without taskRepeatOptions the repetition is cleared to null so no
                            // earlier repetition stays attached.
                            if(taskInformation.has("taskRepeatOptions")){ convertRepetionFromBackEndFormat(taskInformation.getJSONObject("taskRepeatOptions")); }else{ jsonRepetition=null; }

                            JSONArray secondaryClientsInformation = taskInformation.getJSONArray("secondaryClientsInformation");

                            for(int i=0; i< secondaryClientsInformation.length(); i++){
                                JSONObject row = secondaryClientsInformation.getJSONObject(i);
                                if(row.getInt("principal") == 0){
                                    numSocioSecundarios.add(new CustomAutoCompleteAdapter.AutoCompleteItem(row.getInt("fk_numSocio"), row.getString("nome"), row.getString("nome")));
                                }
                            }
                            // The order matters: setExtrachanges runs after setEditLayout, so the
                            // fields it locks and the sections it hides override what
                            // setEditLayout has just enabled or shown.
                            setSecundaryMembers();
                            setEditLayout();
                            setExtrachanges();
                            // Makes Android rebuild the options menu so it reflects the newly
                            // loaded state.
                            invalidateOptionsMenu();
                            progressDialog.dismissProgressDialog();


                        } else {
                            progressDialog.dismissProgressDialog();
                            showAlertDialogMessage(getString(R.string.VirtualGymListTasksActivity_4),jsonResponse.getString("message"));
                        }
                    } catch (JSONException e) {
                        // A missing or mistyped key in the reply ends up here, leaves the fields
                        // only partly updated and shows the generic no-communication alert.
                        e.printStackTrace();
                        progressDialog.dismissProgressDialog();
                        showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                    }
                }
                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    progressDialog.dismissProgressDialog();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                }
            });
        }
    }



    /**
     * Runs only when editing a task whose status is not 1, or, for type "TT", only to hide the
     * add-members section.
     */
    private void setExtrachanges(){
        if(fk_idStatusGlobalTarefas != 1 && edit){
            // Swapping the right drawable for a transparent one, 15dp wide, removes the chooser
            // arrow but keeps the text aligned.
            LayoutUtilities.setRightDrawable(this, buttonChooseGinasio, R.drawable.transparent, LayoutUtilities.dp2px(this, 15));
            buttonChooseGinasio.setEnabled(false);
            LayoutUtilities.setRightDrawable(this, buttonChooseTiposTarefas, R.drawable.transparent, LayoutUtilities.dp2px(this, 15));
            buttonChooseTiposTarefas.setEnabled(false);
            LayoutUtilities.setRightDrawable(this, buttonChooseResponsavel, R.drawable.transparent, LayoutUtilities.dp2px(this, 15));
            buttonChooseResponsavel.setEnabled(false);
            LayoutUtilities.setRightDrawable(this, buttonChooseDuration, R.drawable.transparent, LayoutUtilities.dp2px(this, 15));
            buttonChooseDuration.setEnabled(false);
            linearLayoutRepeatable.setVisibility(View.GONE);
            linearLayoutConfirmation.setVisibility(View.GONE);
            // The office row stays visible only if the reload set a positive idGabinete, so it can
            // be read but not changed.
            linearLayoutGabinetes.setVisibility(idGabinete > 0 ? View.VISIBLE : View.GONE);
            linearLayoutDisp.setVisibility(View.GONE);
            linearLayoutLembrete.setVisibility(View.GONE);
            // Secondary members stay visible only when there are some, so an empty locked section
            // is not shown.
            linearLayoutAddMembers.setVisibility(numSocioSecundarios.size() > 0 ? View.VISIBLE : View.GONE);
            // The add icon becomes a right arrow, with 9dp left padding, so the list is only
            // opened for viewing.
            imageViewEditMoreMembersLabel.setImageResource(R.drawable.right_branco);
            imageViewEditMoreMembersLabel.setPadding(LayoutUtilities.dp2px(this, 9), 0, 0, 0);
        }else if(type.equals("TT")){
            linearLayoutAddMembers.setVisibility(View.GONE);
        }
    }

    RelativeLayout relativeLayoutAddNot;
    View viewSeparatorNot;
    TextView textViewObsMsg, textViewNot, textViewNotTotal, textViewNotMsg;
    ImageView imageViewObsMsg, imageViewNotMsg;
    RecyclerView recyclerViewObs;

    private void setEditLayout(){
        // Observations are first hidden and only shown again by code outside these methods.
        linearLayoutObs.setVisibility(View.GONE);

        if(fk_idStatusGlobalTarefas != 1){
            buttonChooseGinasio.setEnabled(false);
            imageViewAddDate.setVisibility(View.INVISIBLE);
            textViewData.setEnabled(false);
            imageViewAddHour.setVisibility(View.INVISIBLE);
            textViewHora.setEnabled(false);
            buttonChooseDuration.setEnabled(false);
            linearLayoutRepeatable.setEnabled(false);
            buttonChooseResponsavel.setEnabled(false);
            linearLayoutSave.setVisibility(View.GONE);
            viewSeparator.setVisibility(View.GONE);
        }else{
            buttonChooseGinasio.setEnabled(true);
            // The date and hour icons copy their text view's visibility so that a hidden date or
            // hour field never shows an icon.
            imageViewAddDate.setVisibility(textViewData.getVisibility());
            textViewData.setEnabled(true);
            imageViewAddHour.setVisibility(textViewHora.getVisibility());
            textViewHora.setEnabled(true);
            buttonChooseDuration.setEnabled(true);
            linearLayoutRepeatable.setEnabled(true);
            buttonChooseResponsavel.setEnabled(true);
            linearLayoutSave.setVisibility(View.VISIBLE);
            viewSeparator.setVisibility(View.VISIBLE);
        }

        // The task type decides, through showDateTime, whether the confirmation row can appear.
        TipoTarefa tipoTarefa = tiposTarefas.get(currentTaskIndex);

        // Shown only when there is a confirmation text, the type shows date and time, and the
        // screen type is not "TT".
        linearLayoutConfirmation.setVisibility(!statusConfirmacao.equals("") && tipoTarefa.showDateTime != 0 && !type.equals("TT") ? View.VISIBLE : View.GONE);
        // 0 shows the server's own text; 1, 2 and 3 use fixed strings; any other id leaves the
        // previous text in place.
        if(idStatusConfirmacao == 0){
            textViewConfirmation.setText(statusConfirmacao);
        }else if(idStatusConfirmacao == 1){
            textViewConfirmation.setText(R.string.presenca_confirmada);
        }else if(idStatusConfirmacao == 2){
            textViewConfirmation.setText(R.string.presenca_rejeitada);
        }else if(idStatusConfirmacao == 3){
            textViewConfirmation.setText(R.string.presenca_aguardar);
        }
        // The reminder is only shown and filled when the status is 1.
        linearLayoutLembrete.setVisibility(fk_idStatusGlobalTarefas == 1 ? View.VISIBLE : View.GONE);
        if(fk_idStatusGlobalTarefas == 1) setLembrete();

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        // The adapter is built with 0 for the observation list, while the notification list below
        // uses 1.
        adapterOBS = new CustomAdapter(0);
        recyclerViewObs.setAdapter(adapterOBS);
        // Must run after adapterOBS is created because it reads that adapter's item count.
        setObsTotal();
        recyclerViewObs.setLayoutManager(linearLayoutManager);

        imageViewAddOvs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is passed as typed, even when empty, and the field is cleared
                // afterwards.
                String task = String.valueOf(editTextAddObs.getText());
                updateObservations(task);
                editTextAddObs.setText("");
            }
        });

        LinearLayoutManager linearLayoutManager2 = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

        // An empty message means list mode, with the notification list and its add row shown and
        // the message hidden.
        if(notificationsMsg.equals("")) {
            adapterNOT = new CustomAdapter(1);
            recyclerViewNot.setAdapter(adapterNOT);
            recyclerViewNot.setLayoutManager(linearLayoutManager2);
            textViewNotMsg.setVisibility(View.GONE);imageViewNotMsg.setVisibility(View.GONE);textViewNot.setVisibility(View.VISIBLE);textViewNotTotal.setVisibility(View.VISIBLE);relativeLayoutAddNot.setVisibility(View.VISIBLE);
            viewSeparatorNot.setVisibility(View.VISIBLE);recyclerViewNot.setVisibility(View.VISIBLE);
            imageViewAddNot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String task = String.valueOf(editTextAddNot.getText());
                    addNotification(task);
                    editTextAddNot.setText("");
                }
            });
            setNotTotal();
        }else{
            textViewNotMsg.setText(notificationsMsg);
            // Message mode hides the list, its counter, its title and its add row, so no
            // notifications can be added.
            textViewNotMsg.setVisibility(View.VISIBLE);imageViewNotMsg.setVisibility(View.VISIBLE);textViewNotTotal.setVisibility(View.GONE);textViewNot.setVisibility(View.GONE);relativeLayoutAddNot.setVisibility(View.GONE);
            viewSeparatorNot.setVisibility(View.GONE);recyclerViewNot.setVisibility(View.GONE);
        }

    }

    /**
     * With 3 observations the label and "3" are shown and the empty-state message and icon are
     * hidden; with 0 the reverse happens.
     */
    private void setObsTotal(){
        textViewObsTotal.setText(String.valueOf(adapterOBS.getItemCount()));
        if(adapterOBS.getItemCount() > 0) {
            textViewObsLabel.setVisibility(View.VISIBLE);textViewObsTotal.setVisibility(View.VISIBLE); textViewObsMsg.setVisibility(View.GONE);imageViewObsMsg.setVisibility(View.GONE);
        }else{
            textViewObsLabel.setVisibility(View.GONE);textViewObsTotal.setVisibility(View.GONE); textViewObsMsg.setVisibility(View.VISIBLE);imageViewObsMsg.setVisibility(View.VISIBLE);
        }
    }

}
