/*
 * Shows the physical evaluations of one gym member: the member number comes from the launching
 * intent, and the list is fetched again from the REST API each time the screen resumes. The fetch
 * fills physEval, the member header, the count badge and a list adapter; the adapter sends delete
 * requests back through delete(), which asks for confirmation, calls deleteAF and, on success,
 * restarts the screen. Both requests handle a JSON status outside 200–299 the same way: they
 * register this activity as a token observer, record in requestToReload which call to repeat, and
 * ask for a new token, and onTokenChange then repeats that call or sends the user to login. A
 * member picked in the search box replaces numSocio and fetches again.
 */
package com.syrevan.Academia20;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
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
 * Serves three callback roles: token-refresh observer, target of the evaluation list adapter's
 * delete requests, and target of the member-search auto-complete's item choice.
 */
public class VirtualGymPhysicalEvaluationActivity extends CustomAppCompatActivity implements TokenObserver,
                                                                                                CustomListViewPhysicalEvaluationAdapter.EvaluationInterface, CustomAutoCompleteAdapter.AutoCompleteInterface{
    ImageView imageViewCopyRegCode;
    TextView textViewNomeUtilizador;
    ImageView imageViewFilter;
    TextView textViewNSocio;
    TextView textViewRegCode;
    RelativeLayout relativeLayoutUserInfo;
    RelativeLayout relativeLayoutNoData;
    TextView textViewNoGoals;
    private ListView listViewTrainPlan;
    TextView textViewState;
    private TextView textViewTypeHistory;
    private TextView textViewTypeHistory2;
    private ImageView imageViewFilterList;
    /**
     * Pending retry after a token refresh: null for none, 1 to repeat getAllPhysicalEvaluations, 2
     * to repeat deleteAF with idAvaliacaoFisicaToReload; onTokenChange clears it after acting.
     */
    private Integer requestToReload = null;
    /**
     * Id of the evaluation whose delete must be repeated; read only when requestToReload is 2.
     */
    private Integer idAvaliacaoFisicaToReload;


    ImageView imageViewUser;
    AutoCompleteSetup autoCompleteSetup;
    EditText editTextNumSocio;
    LinearLayout linearLayoutAutoCorrect;
    ListView listViewAutoCorrect;
    ProgressBar progressBarAddMoreItems;
    TextView textViewNoClientFound;
    TextView buttonSendNotification;
    LinearLayout linearLayoutMain;
    LinearLayout linearLayoutContent;
    RelativeLayout linearLayoutSearchClient;
    ImageView imageViewClientStatus;
    ImageView imageViewFilterClient;

    /**
     * Number of rows parsed by the last fetch; the graph menu item opens only when it is above 0.
     */
    private Integer numberOfEval;
    private Integer numSocio;
    /**
     * Sex code: 1 for "M", 2 for "F", 0 for any other value, and null if neither the intent nor a
     * response supplied one; it is passed to each Inquiry and to the edit screen.
     */
    private Integer sex;
    private Subject mAccessTokenUtilities;
    private ProgressBuilder progressDialog;

    /**
     * Created on the thread that builds the activity, so the delayed reset of blockOpenening runs
     * on that thread.
     */
    Handler handler = new Handler();
    /**
     * True for 1000 ms after the add-evaluation item launches the edit screen, so quick repeated
     * taps start it only once.
     */
    public Boolean blockOpenening = false;

    /**
     * Replaced by a new list on every fetch and handed to the list adapter.
     */
    public List<Inquiry> physEval;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history_layout);

        // Must run first: it binds every view and creates progressDialog, which the fetch started
        // in onResume uses.
        importarAssets();

        // Large and extra-large screens are locked to landscape; all smaller sizes are locked to
        // portrait.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        }else{

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        }

        Bundle b = getIntent().getExtras();
        // The "numSocio" extra must be a string holding an integer, since Integer.parseInt throws
        // on anything else.
        numSocio = Integer.parseInt(b.getString("numSocio"));
        // For example "F" gives sex 2, and a "sex" extra of "X" gives 0.
        if (b.containsKey("sex")) {
            if (b.getString("sex").equals("M"))
                sex = 1;
            else if (b.getString("sex").equals("F"))
                sex = 2;
            else sex = 0;
        }

        getSupportActionBar().setTitle(R.string.VirtualGymPhysicalEvaluationActivity_1);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Fetching on every resume means that returning from the edit or compare screens shows
        // current data.
        getAllPhysicalEvaluations();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.physical_evaluation_menu, menu);

        // Reads a static flag of VirtualGymTrainingPlanHistoryActivity; while it is true the three
        // action items are hidden.
        if(VirtualGymTrainingPlanHistoryActivity.keyboardOpen){
            menu.findItem(R.id.itemImagensCorporais).setVisible(false);
            menu.findItem(R.id.itemGraph).setVisible(false);
            menu.findItem(R.id.itemAddPhyEval).setVisible(false);
        }else{
            menu.findItem(R.id.itemImagensCorporais).setVisible(true);
            menu.findItem(R.id.itemGraph).setVisible(true);
            menu.findItem(R.id.itemAddPhyEval).setVisible(true);
        }

        return true;
    }

    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        try {
            // getCurrentFocus can return null when no view has focus; the catch absorbs the
            // resulting exception. Both hide flags are tried in turn.
            inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Integer id = item.getItemId();

        if (id == android.R.id.home) {
            // When the shared keyboardOpen flag is set, the Up button clears the search field and
            // hides the keyboard instead of leaving the screen.
            if(!VirtualGymTrainingPlanHistoryActivity.keyboardOpen)
                finish();
            else{
                editTextNumSocio.setText("");
                hideKeyboard();
            }
            return true;
        }else if(id == R.id.itemGraph){
            // numberOfEval comes from the last fetch, so while a fetch is still running it reads 0
            // and the "no data" message is shown.
            if(numberOfEval > 0) {
                Intent physicalCondictionData = new Intent(getApplicationContext(), VirtualGymPhysicalCondictionData.class);
                physicalCondictionData.putExtra("numSocio",numSocio);
                startActivity(physicalCondictionData);
            }else{
                showAlertDialogMessage("",getString(R.string.VirtualGymPhysicalEvaluationActivity_2));
            }
        }else if(id == R.id.itemAddPhyEval){
            Intent editPhyEvalActivity = new Intent(getApplicationContext(), VirtualGymEditPhyEvalActivity.class);
            editPhyEvalActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            editPhyEvalActivity.putExtra("numSocio", numSocio);
            editPhyEvalActivity.putExtra("sex", sex);
            editPhyEvalActivity.putExtra("new", "new");
            // Only the first tap inside a 1000 ms window starts the edit screen; the posted
            // runnable reopens the guard.
            if(!blockOpenening) {
                blockOpenening = true;
                startActivity(editPhyEvalActivity);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        blockOpenening = false;
                    }
                }, 1000);
            }
        }else if(id == R.id.itemImagensCorporais){
            Intent editPhyEvalActivity = new Intent(getApplicationContext(), VirtualGymCompareImages.class);
            editPhyEvalActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            editPhyEvalActivity.putExtra("numSocio", numSocio);
            startActivity(editPhyEvalActivity);
        }

        // Every branch except Up falls through to the superclass call.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy(){
        // Any exception from dismissing the progress dialog is ignored, so onDestroy still reaches
        // super.
        try{
            progressDialog.dismissProgressDialog();
        }catch(Exception e){}
        super.onDestroy();
    }

    private void getAllPhysicalEvaluations() {
        // The list and counter are reset before the request, so a failed fetch leaves the count at
        // 0 while the old adapter still shows its rows.
        physEval = new ArrayList<>();
        numberOfEval = 0;

        // The progress dialog is skipped while the activity is finishing, since it cannot be shown
        // over a closing window.
        if (!isFinishing())
            progressDialog.showProgressDialog();

        RequestParams params = new RequestParams();
        params.put("numSocio", numSocio);
        // getUserInfo=1 is sent with every fetch; the success handler fills the member header only
        // when the response has a "userInfo" object.
        params.put("getUserInfo", 1);

        // The token is read from shared preferences, with the literal text "accessToken" as the
        // default when none is stored.
        RestClient.currentToken = getSharedPreferences("com.ovg_manager", 0).getString("accessToken", "accessToken");

        RestClient.get("apiPhysicalEvaluation.php?method=getAllPhysicalEvaluations", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                progressDialog.dismissProgressDialog();

                // If decoding fails, stringResponse stays empty, the JSON parse below throws, and
                // the second block shows the communication error.
                String stringResponse = "";
                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    // A body such as {"status":401} triggers a token refresh with requestToReload
                    // set to 1; the return skips parsing, and onTokenChange will run the fetch
                    // again.
                    if (jsonResponse.has("status") && (jsonResponse.getInt("status") < 200 || jsonResponse.getInt("status") > 299)) {
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymPhysicalEvaluationActivity.this);
                        requestToReload = 1;

                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymPhysicalEvaluationActivity.this,
                                getApplicationContext(), progressDialog);
                        return;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    // The success flag must be present and equal 1; a missing key throws
                    // JSONException and shows the communication error.
                    if (Integer.valueOf(jsonResponse.getInt("successGetAllPhysicalEvaluations")) == 1) {
                        if(jsonResponse.has("userInfo")){
                            // Fills the member header from userInfo and then builds a new search
                            // auto-complete, which happens on every fetch that returns userInfo.
                            LayoutUtilities.parseUserDataForHistoryLists(jsonResponse.getJSONObject("userInfo"),VirtualGymPhysicalEvaluationActivity.this,relativeLayoutUserInfo,
                                    textViewNomeUtilizador,textViewNSocio,textViewState,textViewRegCode,imageViewCopyRegCode,
                                    linearLayoutMain,linearLayoutContent,linearLayoutSearchClient,imageViewFilterClient,editTextNumSocio,
                                    linearLayoutAutoCorrect,imageViewClientStatus,imageViewUser);
                            setEditTextNumSocioTextChangedAdapter();
                        }

                        // A "sexo" value in the response replaces the code taken from the intent,
                        // using the same M/F mapping.
                        if(jsonResponse.has("sexo")) {
                            String sexo = jsonResponse.getString("sexo");
                            if (sexo.equals("M"))
                                sex = 1;
                            else if (sexo.equals("F"))
                                sex = 2;
                            else sex = 0;
                        }

                        // Without the array key the loop runs zero times and the empty-state
                        // layout is shown.
                        JSONArray getAllPhysicalEvaluations = new JSONArray();
                        if(jsonResponse.has("getAllPhysicalEvaluations")) {
                            getAllPhysicalEvaluations = jsonResponse.getJSONArray("getAllPhysicalEvaluations");
                        }
                        for(int i = 0; i < getAllPhysicalEvaluations.length(); i++) {
                            JSONObject row = getAllPhysicalEvaluations.getJSONObject(i);

                            // Each row must contain every key read here; one missing key throws,
                            // stops the loop and shows the communication error, and the list view
                            // keeps its previous adapter.
                            Inquiry physicalEvaluation = new Inquiry(row.getInt("idAvaliacaoFisica"), row.getString("dataRegisto"),
                                                                        row.getInt("fk_numFuncionario"), row.getString("nickname"), sex,
                                                                        row.getString("observacoes"), row.getString("recomendacoes"),
                                                                        row.getString("notas"), row.getInt("fk_idTiposAvaliacaoFisica"),
                                                                        row.getString("type1"), row.getString("type2"));
                            physicalEvaluation.setNextDate(row.getString("proximaAvaliacao"));

                            physEval.add(physicalEvaluation);
                            numberOfEval++;
                        }

                        // The old adapter is cleared only after every row parsed without error.
                        listViewTrainPlan.setAdapter(null);

                        // With no evaluations, the placeholder is shown and its button is set up
                        // to open the edit screen for a new evaluation of this member.
                        if (physEval.size() == 0) {
                            relativeLayoutNoData.setVisibility(View.VISIBLE);
                            textViewNoGoals.setText(R.string.sem_avf);
                            buttonSendNotification.setText(R.string.VirtualGymEditPhyEvalActivity_6);
                            LayoutUtilities.setLeftDrawable(VirtualGymPhysicalEvaluationActivity.this, buttonSendNotification, R.drawable.attach_dark, LayoutUtilities.dp2px(VirtualGymPhysicalEvaluationActivity.this, 10));
                            buttonSendNotification.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent editPhyEvalActivity = new Intent(VirtualGymPhysicalEvaluationActivity.this, VirtualGymEditPhyEvalActivity.class);
                                    editPhyEvalActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    editPhyEvalActivity.putExtra("numSocio", numSocio);
                                    editPhyEvalActivity.putExtra("sex", sex);
                                    editPhyEvalActivity.putExtra("new", "new");
                                    startActivity(editPhyEvalActivity);
                                }
                            });
                        } else {
                            relativeLayoutNoData.setVisibility(View.GONE);
                        }

                        // The badge shows the row count; the posted runnable runs after layout,
                        // measures the badge and pads the heading's right side by its width plus
                        // 10 dp. For example, a 30 px badge at density 2 gives 30 + 20 = 50 px of
                        // padding.
                        textViewTypeHistory2.setText(String.valueOf(physEval.size()));
                        textViewTypeHistory2.post(new Runnable() {
                            @Override
                            public void run() {
                                textViewTypeHistory2.measure(0, 0);
                                textViewTypeHistory.setPadding(0, 0, textViewTypeHistory2.getMeasuredWidth() + LayoutUtilities.dp2px(VirtualGymPhysicalEvaluationActivity.this, 10), 0);
                                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textViewTypeHistory2.getLayoutParams();
                                params.rightMargin = 0;
                                textViewTypeHistory2.setLayoutParams(params);
                            }
                        });

                        // The activity is passed as the adapter's EvaluationInterface, so row
                        // delete requests arrive in delete().
                        CustomListViewPhysicalEvaluationAdapter adapter = new CustomListViewPhysicalEvaluationAdapter(VirtualGymPhysicalEvaluationActivity.this, physEval, numSocio, VirtualGymPhysicalEvaluationActivity.this);
                        listViewTrainPlan.setAdapter(adapter);

                    } else {
                        showAlertDialogMessage(getString(R.string.no_comunication),
                                getString(R.string.no_comunication_message));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication),
                            getString(R.string.no_comunication_message));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                // A transport failure hides the spinner and shows the communication error; it does
                // not start a token refresh.
                progressDialog.dismissProgressDialog();

                showAlertDialogMessage(getString(R.string.no_comunication),
                        getString(R.string.no_comunication_message));
            }
        });

    }

    private void setEditTextNumSocioTextChangedAdapter(){
        // A new AutoCompleteSetup is built on every call, with this activity as its listener, so a
        // chosen member reaches itemChoosed.
        autoCompleteSetup = new AutoCompleteSetup(this, editTextNumSocio, listViewAutoCorrect, linearLayoutAutoCorrect, progressBarAddMoreItems, textViewNoClientFound, this);

        ArrayList<ImageView> allImageViewFilter = new ArrayList<>();
        allImageViewFilter.add(imageViewFilter);
        autoCompleteSetup.setUpFilter(allImageViewFilter, this);
    }

    private void importarAssets() {
        imageViewUser = (ImageView) findViewById(R.id.imageViewUser);
        buttonSendNotification = (TextView) findViewById(R.id.buttonSendNotification);
        textViewNoGoals = (TextView) findViewById(R.id.textViewNoGoals);
        relativeLayoutNoData = (RelativeLayout) findViewById(R.id.relativeLayoutNoData);
        imageViewFilter = (ImageView) findViewById(R.id.imageViewFilter);
        listViewTrainPlan = (ListView) findViewById(R.id.listViewTrainPlan);
        textViewTypeHistory = (TextView) findViewById(R.id.textViewTypeHistory);
        textViewTypeHistory2 = (TextView) findViewById(R.id.textViewTypeHistory2);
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

        // The single progress dialog shared by both requests, the token refresh and onDestroy.
        progressDialog = new ProgressBuilder(this, getString(R.string.VirtualGymTaskEditorActivity_21));

        // Starts at 0 so the graph item's check never unboxes null before the first fetch
        // completes.
        numberOfEval = 0;

        textViewTypeHistory.setText(R.string.avaliacoes_fisicas);
        // The list filter icon is hidden on this screen.
        imageViewFilterList.setVisibility(View.GONE);
    }

    private void showAlertDialogMessage(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alertDialog = builder.create();
        // The dialog is shown only while the activity is not finishing.
        if (!isFinishing())
            alertDialog.show();
    }

    /**
     * Posts {"idAvaliacaoFisica": id} as UTF-8 JSON to the delete endpoint; it is called from the
     * confirmation dialog and again from onTokenChange after a token refresh.
     */
    public void deleteAF(final Integer idAvaliacaoFisica) {
        JSONObject jsonInput = new JSONObject();

        progressDialog.showProgressDialog();

        try {
            jsonInput.put("idAvaliacaoFisica", idAvaliacaoFisica);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity entity = new StringEntity(jsonInput.toString(), "UTF-8");

        RestClient.currentToken = getSharedPreferences("com.ovg_manager", 0).getString("accessToken", "accessToken");

        RestClient.postJson(this, Constants.BASE_URL, "apiPhysicalEvaluation.php?method=deletePhysicalEvaluation", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                progressDialog.dismissProgressDialog();
                String stringResponse = "";

                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    // Both the retry code 2 and the id are stored, so onTokenChange can repeat
                    // this exact delete once the new token arrives.
                    if (jsonResponse.has("status") && (jsonResponse.getInt("status") < 200 || jsonResponse.getInt("status") > 299)) {
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymPhysicalEvaluationActivity.this);
                        requestToReload = 2;
                        idAvaliacaoFisicaToReload = idAvaliacaoFisica;

                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymPhysicalEvaluationActivity.this,
                                getApplicationContext(), progressDialog);
                        return;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    // Here the flag is read as a string and parsed, so "1" counts as success; a
                    // non-numeric value throws NumberFormatException, which the Exception catch
                    // below turns into the error dialog.
                    if (Integer.parseInt(jsonResponse.getString("successDeletePhysicalEvaluation")) == 1) {
                        // The success dialog's OK button restarts the screen, and the new
                        // instance's onResume fetches the shortened list.
                        showAlertDialogMessage2(getString(R.string.VirtualGymPhysicalEvaluationActivity_5),
                                ""+getString(R.string.VirtualGymPhysicalEvaluationActivity_6));
                    } else {
                        showAlertDialogMessage(getString(R.string.no_comunication),
                                getString(R.string.no_comunication_message));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication),
                            getString(R.string.no_comunication_message));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                // The error dialog is shown before the spinner is dismissed, the reverse of the
                // order in the list fetch.
                showAlertDialogMessage(getString(R.string.no_comunication),
                        getString(R.string.no_comunication_message));
                progressDialog.dismissProgressDialog();
            }
        });
    }

    /**
     * The dialog cannot be cancelled by back or outside taps, so the user must choose; Yes calls
     * deleteAF and No only closes the dialog.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void showAlertDialogMessageConfirmAction(String title, String message, final Integer idAvaliacaoFisica) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        deleteAF(idAvaliacaoFisica);
                    }
                });

        builder.setNegativeButton(R.string.no,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * OK finishes this instance and starts it again with the same intent, so the restarted screen
     * reads numSocio from the original extras and not from a member picked later in the search
     * box.
     */
    private void showAlertDialogMessage2(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                VirtualGymPhysicalEvaluationActivity.this.finish();
                startActivity(VirtualGymPhysicalEvaluationActivity.this.getIntent());
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void onTokenChange(Integer res) {
        if (res == 1) {
            if (requestToReload != null) {
                if (requestToReload == 1)
                    getAllPhysicalEvaluations();
                if (requestToReload == 2) {
                    if (idAvaliacaoFisicaToReload != null)
                        deleteAF(idAvaliacaoFisicaToReload);
                    // The id is cleared after the retry, so a later token change cannot repeat the
                    // same delete.
                    idAvaliacaoFisicaToReload = null;
                }
            }
            // The retry marker is cleared on every success path, so each refresh repeats at most
            // one request.
            requestToReload = null;
        } else {
            //Login Activity
            ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();
            planoTreino.removeSingletonInstance();

            getSharedPreferences("com.ovg_manager", 0);

            Intent loginScreen = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            loginScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(loginScreen);
            finish();
        }
    }

    @Override
    public void delete(String title, String message, final Integer idAvaliacao) {
        showAlertDialogMessageConfirmAction(title, message, idAvaliacao);
    }

    @Override
    public void textChanged(String text) {

    }

    @Override
    public void itemChoosed(CustomAutoCompleteAdapter.AutoCompleteItem item) {
        // The auto-complete's "no client" placeholder row only dismisses the progress dialog; a
        // real member hides the keyboard and reloads the screen for that member.
        if(item.nome.equals(getString(R.string.no_client_data))){
            progressDialog.dismissProgressDialog();
        }else{
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editTextNumSocio.getWindowToken(), 0);

            // Later fetches and the add and graph actions use this member number; sex is updated
            // only if the new response contains "sexo".
            numSocio = item.numSocio;

            getAllPhysicalEvaluations();

            // The search field is cleared after the fetch has started.
            editTextNumSocio.setText("");
        }
    }

    @Override
    public void filterClosed() {

    }
}
