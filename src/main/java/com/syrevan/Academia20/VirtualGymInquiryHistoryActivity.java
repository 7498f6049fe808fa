/*
 * Shows one member's history of inquiries for one inquiry type, and lets staff add or delete
 * entries. Each onResume calls getHistoric, which GETs the list from the inquiries API, fills the
 * member header, turns each returned row into an Inquiry and hands the list to a
 * CustomListViewPhysicalEvaluationAdapter, or shows a no-data panel with a button that opens
 * GenericWebView. The adapter calls back into delete(title, message, id), which asks for
 * confirmation, posts the delete and reloads on success. When a response body carries a status
 * outside 200–299, the activity registers as a token observer and stores in requestToReload which
 * request to repeat; onTokenChange then replays it or sends the user to login. Picking a member in
 * the autocomplete search swaps numSocio and reloads.
 */
package com.syrevan.Academia20;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.Academia20.library.AutoCompleteSetup;
import com.syrevan.Academia20.library.Constants;
import com.syrevan.Academia20.library.CustomAppCompatActivity;
import com.syrevan.Academia20.library.CustomAutoCompleteAdapter;
import com.syrevan.Academia20.library.CustomListViewPhysicalEvaluationAdapter;
import com.syrevan.Academia20.library.Inquiry;
import com.syrevan.Academia20.library.LayoutUtilities;
import com.syrevan.Academia20.library.ListaPlanoTreino;
import com.syrevan.Academia20.library.ProgressBuilder;
import com.syrevan.Academia20.library.RestClient;
import com.syrevan.Academia20.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.Academia20.library.tokenObserver.Subject;
import com.syrevan.Academia20.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements three callback interfaces: token refresh results arrive in onTokenChange, delete
 * requests from the list adapter arrive in delete(String, String, Integer), and autocomplete
 * events arrive in itemChoosed, textChanged and filterClosed.
 */
public class VirtualGymInquiryHistoryActivity extends CustomAppCompatActivity implements TokenObserver, CustomListViewPhysicalEvaluationAdapter.EvaluationInterface , CustomAutoCompleteAdapter.AutoCompleteInterface{

    AutoCompleteSetup autoCompleteSetup;
    /**
     * 1 for "M", 2 for "F", 0 for any other value, and null when neither the intent extra nor the
     * response gives a sex; the value is copied into every Inquiry built in getHistoric.
     */
    private Integer sex;
    /**
     * Which request to repeat after a token refresh: null means none, 1 means getHistoric, 2 means
     * delete with idAvaliacaoToReload; onTokenChange resets it to null.
     */
    private Integer requestToReload = null;
    /**
     * Created with the activity and used only to clear blockOpenening one second after the add
     * item opens GenericWebView.
     */
    Handler handler = new Handler();
    /**
     * Set while GenericWebView is being opened from the menu so that a second tap within 1000 ms
     * does not start it twice.
     */
    public Boolean blockOpenening = false;

    ImageView imageViewUser;
    TextView buttonSendNotification;
    /**
     * Id of the inquiry whose delete is waiting for a new access token; onTokenChange passes it to
     * delete and then sets it to null.
     */
    Integer idAvaliacaoToReload;

    RelativeLayout relativeLayoutNoData;
    ProgressBar progressBarAddMoreItems;
    ImageView imageViewFilter;
    /**
     * Points at the list that the latest getHistoric call fills, so it is empty until that call's
     * response has been parsed.
     */
    public List<Inquiry> inquiryList;
    private ListView listViewTrainPlan;
    TextView textViewNoGoals;
    /**
     * Set to 0 in importAssets and raised by one per parsed row on every load since then; the
     * count shown in the header comes from loadList.size(), not from this field.
     */
    private Integer numberOfEval;

    TextView textViewNomeUtilizador;
    TextView textViewNSocio;
    TextView textViewState;
    TextView textViewRegCode;
    ImageView imageViewCopyRegCode;
    LinearLayout linearLayoutMain;
    LinearLayout linearLayoutContent;
    RelativeLayout linearLayoutSearchClient;
    ImageView imageViewFilterClient;
    EditText editTextNumSocio;
    LinearLayout linearLayoutAutoCorrect;
    ImageView imageViewClientStatus;
    ListView listViewAutoCorrect;
    TextView textViewNoClientFound;
    /**
     * Member whose inquiries are listed; starts from the "numSocio" extra and is replaced when a
     * member is picked in the search.
     */
    private Integer numSocio;
    private TextView textViewTypeHistory;
    private TextView textViewTypeHistory2;
    private ProgressBuilder progressDialog;
    RelativeLayout relativeLayoutUserInfo;
    private SharedPreferences prefs;
    /**
     * Inquiry type sent with every request and passed to GenericWebView; Bundle.getInt gives 0
     * when the "idTipoQuestionario" extra is absent.
     */
    private Integer fk_idTipoQuestionario;
    private ImageView imageViewFilterList;

    /**
     * Holds the AccessTokenUtilities singleton, fetched only when a response asks for a token
     * refresh.
     */
    private Subject mAccessTokenUtilities;

    /**
     * Must run after setContentView, because every findViewById here needs the inflated history
     * layout; it also creates the progress dialog and opens the preferences that later methods
     * rely on.
     */
    private void importAssets(){
        imageViewUser = (ImageView) findViewById(R.id.imageViewUser);
        buttonSendNotification = (TextView) findViewById(R.id.buttonSendNotification);
        textViewNoGoals = (TextView) findViewById(R.id.textViewNoGoals);
        relativeLayoutNoData = (RelativeLayout) findViewById(R.id.relativeLayoutNoData);
        imageViewFilter = (ImageView) findViewById(R.id.imageViewFilter);
        listViewTrainPlan = (ListView) findViewById(R.id.listViewTrainPlan);
        textViewTypeHistory = (TextView) findViewById(R.id.textViewTypeHistory);
        textViewTypeHistory2 = (TextView) findViewById(R.id.textViewTypeHistory2);//número de questionários
        imageViewFilterList = (ImageView) findViewById(R.id.imageViewFilterList);
        relativeLayoutUserInfo = (RelativeLayout) findViewById(R.id.relativeLayoutUserInfo);
        textViewNomeUtilizador = (TextView) findViewById(R.id.textViewNomeUtilizador);
        textViewNSocio = (TextView) findViewById(R.id.textViewNSocio);
        textViewState = (TextView) findViewById(R.id.textViewState);
        textViewRegCode = (TextView) findViewById(R.id.textViewRegCode);
        imageViewCopyRegCode = (ImageView) findViewById(R.id.imageViewCopyRegCode);
        linearLayoutMain = (LinearLayout) findViewById(R.id.linearLayoutMain);
        linearLayoutContent = (LinearLayout) findViewById(R.id.linearLayoutContent);
        linearLayoutSearchClient = (RelativeLayout) findViewById(R.id.linearLayoutSearchClient);
        imageViewFilterClient = (ImageView) findViewById(R.id.imageViewFilterClient);
        editTextNumSocio = (EditText) findViewById(R.id.editTextNumSocio);
        linearLayoutAutoCorrect = (LinearLayout) findViewById(R.id.linearLayoutAutoCorrect);
        imageViewClientStatus = (ImageView) findViewById(R.id.imageViewClientStatus);
        listViewAutoCorrect = (ListView) findViewById(R.id.listViewAutoCorrect);
        progressBarAddMoreItems = (ProgressBar) findViewById(R.id.progressBarAddMoreItems);
        textViewNoClientFound = (TextView) findViewById(R.id.textViewNoClientFound);
        // Built here so getHistoric and delete can show and dismiss the same dialog.
        progressDialog = new ProgressBuilder(this, getString(R.string.VirtualGymTaskEditorActivity_21));
        numberOfEval = 0;


        // These preferences supply "numFuncionario" for the list request; the access token is read
        // from the same file before each call.
        prefs = getSharedPreferences("com.ovg_manager",MODE_PRIVATE);

    }
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history_layout);
        importAssets();

        // Large and extra-large screens are fixed to landscape, smaller ones to portrait; a
        // normal-size phone gives SCREENLAYOUT_SIZE_NORMAL, which is below
        // SCREENLAYOUT_SIZE_LARGE, so it takes the portrait branch.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Bundle b = getIntent().getExtras();
        // The caller must pass "numSocio" as a numeric string; Integer.parseInt throws
        // NumberFormatException for anything else.
        numSocio = Integer.parseInt(b.getString("numSocio"));

        // Maps the optional "sex" extra to the numeric code: "F" gives 2, "X" gives 0, and without
        // the key sex stays null until a response supplies "sexo".
        if ( b.containsKey("sex")){
            if ( b.getString("sex").equals("M") ){
                sex=1;
            } else if ( b.getString("sex").equals("F") ) {
                sex=2;
            } else {
                sex=0;
            }
        }
        fk_idTipoQuestionario = b.getInt("idTipoQuestionario");

        String title = "Questionário";

        if ( b.containsKey("title")){
            title = b.getString("title");
        }

        // The header uses the same title as the action bar, including the default title when
        // "title" is missing.
        textViewTypeHistory.setText(title);

        // This screen has no list filter, so its icon is hidden.
        imageViewFilterList.setVisibility(View.GONE);

        getSupportActionBar().setTitle(title);
        // The up arrow arrives in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


    }

    /**
     * Hides the soft keyboard twice with two different flags; if nothing has focus,
     * getCurrentFocus() returns null, and the resulting exception is caught and only logged.
     */
    private void hideKeyboard(){
        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        try {
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
        }catch (Exception e ){
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.physical_evaluation_menu, menu);
        // The image and graph entries of the shared menu do not apply to inquiries. The add entry
        // is hidden while the static keyboardOpen flag of VirtualGymTrainingPlanHistoryActivity is
        // true.
        menu.findItem(R.id.itemImagensCorporais).setVisible(false);
        menu.findItem(R.id.itemGraph).setVisible(false);
        if ( VirtualGymTrainingPlanHistoryActivity.keyboardOpen ){
            menu.findItem(R.id.itemAddPhyEval).setVisible(false);
        } else {
            menu.findItem(R.id.itemAddPhyEval).setVisible(true);
        }

        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the screen only when that keyboard flag is false; otherwise it clears the
        // member search field and hides the keyboard, so the screen stays open.
        Integer id = item.getItemId();
        boolean isHandled = true;
        if (id == android.R.id.home) {
            if ( !VirtualGymTrainingPlanHistoryActivity.keyboardOpen ) {
                finish();
            } else {
                editTextNumSocio.setText("");
                hideKeyboard();
            }
        } else {
            // Opens GenericWebView with the member and the inquiry type as strings;
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
            // application context.
            if (id == R.id.itemAddPhyEval) {
                Intent editPhyEvalActivity = new Intent(getApplicationContext(),GenericWebView.class);
                editPhyEvalActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                editPhyEvalActivity.putExtra("numSocio",""+numSocio);
                editPhyEvalActivity.putExtra("fk_idTipoQuestionario",""+fk_idTipoQuestionario);
                // The flag is set before starting and cleared by the handler after 1000 ms, so
                // repeated taps within that time are ignored.
                if ( !blockOpenening) {
                    blockOpenening = true;
                    getApplicationContext().startActivity(editPhyEvalActivity);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            blockOpenening = false;
                        }
                    }, 1000);
                }
            }
            // Every non-home item, including the add item after it has been handled, returns the
            // superclass result.
            isHandled = super.onOptionsItemSelected(item);
        }

        return isHandled;
    }

    /**
     * Reloads each time the screen comes back to the front, so an inquiry added in GenericWebView
     * shows without a manual refresh.
     */
    @Override
    public void onResume(){
        super.onResume();
        getHistoric();
    }


    @Override
    protected void onDestroy() {
        // Any exception from dismissing the dialog is ignored so that super.onDestroy() always
        // runs.
        try {
            progressDialog.dismissProgressDialog();
        }catch ( Exception e ){
        }

        super.onDestroy();
    }

    /**
     * Connects the member search field to its suggestion list through AutoCompleteSetup and passes
     * this activity as the callback, so selections come back to itemChoosed. It runs each time a
     * response contains "userInfo", which builds a new setup on every reload.
     */
    private void setEditTextNumSocioTextChangedAdapter(){
        autoCompleteSetup = new AutoCompleteSetup(this, editTextNumSocio, listViewAutoCorrect, linearLayoutAutoCorrect, progressBarAddMoreItems, textViewNoClientFound,this);

        ArrayList<ImageView> allImageViewFilter = new ArrayList<ImageView>();
        allImageViewFilter.add(imageViewFilter);
        autoCompleteSetup.setUpFilter(allImageViewFilter,this);
    }



    /**
     * Loads and shows the inquiry list. The order matters: the status check runs first, then the
     * success flag, then the header, the rows, the count and finally the adapter.
     */
    private void getHistoric(){
        // Final so the response callback can fill it; inquiryList points at the same list from the
        // start.
        final List<Inquiry> loadList = new ArrayList<>();
        inquiryList = loadList;
        // Not shown once the activity is finishing, because a dialog cannot attach to a window
        // that is going away.
        if ( progressDialog != null && !isFinishing() ) {
            progressDialog.showProgressDialog();
        }

        RequestParams params = new RequestParams();
        params.put("fk_numSocio", numSocio);
        params.put("fk_idTipoQuestionario", fk_idTipoQuestionario);
        params.put("fk_numFuncionario", prefs.getString("numFuncionario", ""));
        // Asks the server to include "userInfo" so the member header can be filled from the same
        // response.
        params.put("getUserInfo",1);

        // RestClient reads a static token, so it is refreshed from preferences before each call;
        // the default string is used when no token is stored.
        RestClient.currentToken = getSharedPreferences("com.ovg_manager",MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("apiInquiries.php?method=getEvaluationInquiries", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // Dismissed first so that every exit path below leaves the dialog closed.
                progressDialog.dismissProgressDialog();
                String stringResponse = "";

                try {
                    stringResponse= new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // First pass over the body checks "status" only. A value of 300 shows the server
                // message and stops. Any other value outside 200–299, such as 401, starts a token
                // refresh with requestToReload = 1 and stops. A missing or 2xx status falls
                // through to the second pass.
                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    if ( jsonResponse.has("status") ) {
                        if (jsonResponse.getInt("status") == 300) {
                            //Erro
                            showAlertDialogMessage("",jsonResponse.getString("message"));
                            return;
                        }
                        if (jsonResponse.getInt("status") < 200 || jsonResponse.getInt("status") > 299) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymInquiryHistoryActivity.this);
                            requestToReload = 1;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymInquiryHistoryActivity.this, getApplicationContext(), progressDialog);
                            return;
                        }
                        }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                // Second pass reads the payload; a body that is not JSON fails here as well and
                // ends in the communication error dialog.
                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    // getInt throws when "successGetEvaluationInquiries" is missing, which leads
                    // to the catch below, so the "message" branch is reached only when the flag is
                    // present and not 1.
                    if ( Integer.valueOf(jsonResponse.getInt("successGetEvaluationInquiries")) == 1 ){

                        if ( jsonResponse.has("userInfo")) {
                            LayoutUtilities.parseUserDataForHistoryLists(jsonResponse.getJSONObject("userInfo"),VirtualGymInquiryHistoryActivity.this, relativeLayoutUserInfo,textViewNomeUtilizador, textViewNSocio, textViewState, textViewRegCode, imageViewCopyRegCode, linearLayoutMain, linearLayoutContent,linearLayoutSearchClient,imageViewFilterClient,editTextNumSocio,linearLayoutAutoCorrect,imageViewClientStatus,imageViewUser);

                            setEditTextNumSocioTextChangedAdapter();

                        }

                        // A "sexo" in the response replaces the value taken from the intent, using
                        // the same mapping.
                        if ( jsonResponse.has("sexo")){
                            String sexo = jsonResponse.getString("sexo");
                            if ( sexo.equals("M") ){
                                sex = 1;
                            } else if ( sexo.equals("F") ){
                                sex=2;
                            } else {
                                sex=0;
                            }
                        }

                        // Starts empty so a response without "getEvaluationInquiries" gives an
                        // empty list and the no-data panel.
                        JSONArray getEvaluationInquiries = new JSONArray();

                        if ( jsonResponse.has("getEvaluationInquiries") ){
                            getEvaluationInquiries = jsonResponse.getJSONArray("getEvaluationInquiries");
                        }

                        for (int i = 0; i < getEvaluationInquiries.length(); i++) {
                            JSONObject row = getEvaluationInquiries.getJSONObject(i);

                            // Only id, date, staff number, nickname and the two type strings come
                            // from the row; the empty strings and 0 fill constructor fields this
                            // endpoint does not return. A row missing any of the read keys throws,
                            // and the whole load falls into the error dialog.
                            Inquiry inquiry = new Inquiry(row.getInt("idQuestionarios"),
                                    row.getString("dataRegisto"),
                                    row.getInt("numFuncionario"),
                                    row.getString("nickname"),
                                    sex,
                                    "",
                                    "",
                                    "",
                                    0,
                                    row.getString("type1"),
                                    row.getString("type2")
                            );

                            loadList.add(inquiry);
                            numberOfEval++;


                        }

                        // Detaches the old adapter before the panel and count are updated.
                        listViewTrainPlan.setAdapter(null);

                        if ( loadList.size() == 0 ){
                            relativeLayoutNoData.setVisibility(View.VISIBLE);

                            // Inserts the header title in lower case into the no-inquiries text,
                            // so the message names the current inquiry type.
                            textViewNoGoals.setText(String.format(getString(R.string.sem_questionarios),VirtualGymInquiryHistoryActivity.this.textViewTypeHistory.getText().toString().toLowerCase()));

                            buttonSendNotification.setText(R.string.VirtualGymEditPhyEvalActivity_6);
                            LayoutUtilities.setLeftDrawable(VirtualGymInquiryHistoryActivity.this,buttonSendNotification,R.drawable.attach_dark,LayoutUtilities.dp2px(VirtualGymInquiryHistoryActivity.this,10));
                            // With no rows, the panel button opens GenericWebView with the same
                            // member and type extras as the menu add item.
                            buttonSendNotification.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent editPhyEvalActivity = new Intent(getApplicationContext(),GenericWebView.class);
                                    editPhyEvalActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    editPhyEvalActivity.putExtra("numSocio",""+String.valueOf(numSocio));
                                    editPhyEvalActivity.putExtra("fk_idTipoQuestionario",""+String.valueOf(fk_idTipoQuestionario));
                                    getApplicationContext().startActivity(editPhyEvalActivity);
                                }
                            });


                        } else {
                            relativeLayoutNoData.setVisibility(View.GONE);
                        }

                        // Shows the count of rows from this response in the second header view.
                        textViewTypeHistory2.setText(String.valueOf(loadList.size()));

                        // Posted so it runs after layout. measure(0, 0) gives the count's natural
                        // width, and the title gets that much right padding plus 10 dp so it does
                        // not run under the count; for example, a 30 px count at a density where
                        // 10 dp is 20 px gives 50 px of padding.
                        textViewTypeHistory2.post(new Runnable() {
                            @Override
                            public void run() {
                                textViewTypeHistory2.measure(0, 0);
                                textViewTypeHistory.setPadding(0, 0, textViewTypeHistory2.getMeasuredWidth() + LayoutUtilities.dp2px(VirtualGymInquiryHistoryActivity.this,10), 0);

                                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textViewTypeHistory2.getLayoutParams();
                                params.rightMargin = 0;
                                textViewTypeHistory2.setLayoutParams(params);
                            }
                        });


                        // Passing this activity as the EvaluationInterface is what routes delete
                        // requests from list rows back to delete(String, String, Integer).
                        CustomListViewPhysicalEvaluationAdapter adapter = new CustomListViewPhysicalEvaluationAdapter(VirtualGymInquiryHistoryActivity.this, loadList, numSocio, VirtualGymInquiryHistoryActivity.this, fk_idTipoQuestionario);
                        listViewTrainPlan.setAdapter(adapter);

                    } else if ( jsonResponse.has("message")){
                        showAlertDialogMessage("Erro",jsonResponse.getString("message"));
                    } else {
                        showAlertDialogMessage(getString(R.string.no_comunication),getString(R.string.no_comunication_message));
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication),getString(R.string.no_comunication_message));

                }

            }

            // Called for network errors and HTTP error codes; it only closes the dialog and
            // reports the failure, without a token refresh.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                progressDialog.dismissProgressDialog();
                showAlertDialogMessage(getString(R.string.no_comunication),getString(R.string.no_comunication_message));

            }

        });
    }


    /**
     * Shared alert for server messages and communication errors; its Ok button adds nothing to the
     * dialog's default dismiss.
     */
    private void showAlertDialogMessage(String title,String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alertDialog=builder.create();
        alertDialog.show();
    }

    /**
     * Called by AccessTokenUtilities after a refresh. A result of 1 repeats the stored request: 1
     * reloads the list, and 2 retries the delete only if an id is stored, then clears that id. Any
     * other result drops the ListaPlanoTreino singleton, opens the login screen with
     * FLAG_ACTIVITY_CLEAR_TOP and closes this activity.
     */
    @Override
    public void onTokenChange(Integer res) {
        if (res == 1){
            if ( requestToReload != null ){
                if ( requestToReload == 1){
                    getHistoric();
                } else if ( requestToReload == 2 && idAvaliacaoToReload != null){
                    delete(idAvaliacaoToReload);
                    idAvaliacaoToReload = null;
                }
            }
            requestToReload = null;
        } else {
            ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();
            planoTreino.removeSingletonInstance();
            getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
            Intent loginScreen = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            loginScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(loginScreen);

            finish();
        }
    }
    /*
    * delete
    *
    * Brief
    *
    * Dialog que pergunta se pretende eliminar o questionário
    *
    * Params
    *
    * String Title
    * String Message
    * Integer idAvaliacao
    *
    * */
    @Override
    public void delete(String title, String message, final Integer idAvaliacao ) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        // Only the yes button acts, by calling delete(Integer); no simply closes the dialog.
        builder.setPositiveButton( getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                delete(idAvaliacao);
            }
        });
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alertDialog=builder.create();
        alertDialog.show();
    }

    /**
     * Posts a JSON body with member, inquiry type and inquiry id to the delete endpoint. The
     * progress dialog shown here stays open on success until the reload's response closes it.
     */
    public void delete(final Integer idAvaliacao){
        progressDialog.showProgressDialog();
        RestClient.currentToken = getSharedPreferences("com.ovg_manager", MODE_PRIVATE).getString("accessToken", "accessToken");
        JSONObject jsonInput = new JSONObject();
        try {
            jsonInput.put("fk_numSocio", numSocio);
            jsonInput.put("fk_idTipoQuestionario", fk_idTipoQuestionario);
            jsonInput.put("idQuestionarios", idAvaliacao);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The body is sent as UTF-8 text so accented characters survive the request.
        StringEntity entity = new StringEntity(jsonInput.toString(), "UTF-8");

        RestClient.currentToken = getSharedPreferences("com.ovg_manager", MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiInquiries.php?method=deleteClientInquiry", entity, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String stringResponse = "";

                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    // Same status rule as getHistoric, except that 300 gets no special handling.
                    // Storing requestToReload = 2 together with the id lets onTokenChange repeat
                    // this exact delete once a new token arrives.
                    if (jsonResponse.has("status")) {
                        if (jsonResponse.getInt("status") < 200 || jsonResponse.getInt("status") > 299) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymInquiryHistoryActivity.this);
                            requestToReload = 2;
                            idAvaliacaoToReload = idAvaliacao;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymInquiryHistoryActivity.this, getApplicationContext(), progressDialog);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    // A missing "successDeleteClientInquiry" throws and ends in the communication
                    // error branch below.
                    Integer res = jsonResponse.getInt("successDeleteClientInquiry");
                    // On success the dialog is not dismissed here, because getHistoric shows it
                    // again and its response dismisses it; the optional server message is shown
                    // over the reloading list.
                    if (res == 1) {
                        if ( jsonResponse.has("message")){
                            showAlertDialogMessage("",jsonResponse.getString("message"));
                        }
                        getHistoric();
                    } else {
                        progressDialog.dismissProgressDialog();

                        if ( jsonResponse.has("message")){
                            showAlertDialogMessage("Erro", jsonResponse.getString("message"));
                        } else {
                            showAlertDialogMessage(getString(R.string.no_comunication),getString(R.string.no_comunication_message));
                        }
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    progressDialog.dismissProgressDialog();
                    showAlertDialogMessage(getString(R.string.no_comunication),getString(R.string.no_comunication_message));

                }
            }


            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                progressDialog.dismissProgressDialog();
                showAlertDialogMessage(getString(R.string.no_comunication),getString(R.string.no_comunication_message));

            }

        });
    }

    /**
     * A suggestion whose name equals the no_client_data string is a placeholder row, so choosing
     * it only closes the progress dialog. A real member hides the keyboard, becomes the listed
     * member and triggers a reload; the search field is cleared after the reload is started, since
     * the request runs asynchronously.
     */
    @Override
    public void itemChoosed(CustomAutoCompleteAdapter.AutoCompleteItem item) {
        if (item.nome.equals(getString(R.string.no_client_data))) {
            progressDialog.dismissProgressDialog();
        } else {

            final InputMethodManager imm = (InputMethodManager) getSystemService(
                    INPUT_METHOD_SERVICE);

            imm.hideSoftInputFromWindow(
                    editTextNumSocio.getWindowToken(),
                    0);

            // item chosen listener was fired
            numSocio = item.numSocio;
            getHistoric();
            editTextNumSocio.setText("");
        }
    }
    /**
     * Required by AutoCompleteInterface; typing and closing the filter need no action on this
     * screen.
     */
    @Override
    public void textChanged(String text) {}

    @Override
    public void filterClosed() {

    }

}
