/*
 * Shows one client's training plans, split into unarchived and archived, and lets the user switch
 * client, filter by archive state, add a plan or start the currently open one. onCreate binds the
 * views and seeds an archive filter that lists only unarchived plans. onResume makes sure the
 * training-plan config singleton exists, then getAllTrainingPlanInfo fetches the client's data in
 * one request. A successful response fills the user header, the plan to open and both plan lists,
 * and setAdapter filters, sorts and shows them, which also decides which toolbar actions are
 * visible. A status outside 2xx in the body starts a token refresh whose observer callback repeats
 * the load, and choosing a client from the autocomplete reloads the screen for that client.
 */
package com.syrevan.Academia20;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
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
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.Academia20.library.AutoCompleteSetup;
import com.syrevan.Academia20.library.CustomAppCompatActivity;
import com.syrevan.Academia20.library.CustomAutoCompleteAdapter;
import com.syrevan.Academia20.library.CustomListViewTrainingPlanAdapter;
import com.syrevan.Academia20.library.DinamicFilterDialog;
import com.syrevan.Academia20.library.Filtro;
import com.syrevan.Academia20.library.LayoutUtilities;
import com.syrevan.Academia20.library.ListaPlanoTreino;
import com.syrevan.Academia20.library.ProgressBuilder;
import com.syrevan.Academia20.library.RestClient;
import com.syrevan.Academia20.library.TipoFiltros;
import com.syrevan.Academia20.library.TrainingPlanConfigSingleton;
import com.syrevan.Academia20.library.TrainingPlanInfo;
import com.syrevan.Academia20.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.Academia20.library.tokenObserver.Subject;
import com.syrevan.Academia20.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the token observer that retries after a refresh, the config singleton's
 * callback, and the autocomplete listener for picking another client; most of these paths end in
 * getAllTrainingPlanInfo or a change of the shown layout.
 */
public class VirtualGymTrainingPlanHistoryActivity extends CustomAppCompatActivity implements TokenObserver, TrainingPlanConfigSingleton.CallBack, CustomAutoCompleteAdapter.AutoCompleteInterface {
    /**
     * Static, so it is shared by every instance; while true, the menu hides both plan actions and
     * the up button clears the search instead of closing the screen.
     */
    public static boolean keyboardOpen = false;
    /**
     * Filter types offered by the filter dialog; it holds only the archive type.
     */
    private ArrayList<TipoFiltros> allFilters;
    TipoFiltros arquivamento;
    List<Filtro> arquivamentos;
    AutoCompleteSetup autoCompleteSetup;
    TextView buttonSendNotification;
    private int countHttpResponses;
    /**
     * Option lists per filter key, handed to the filter dialog; the key "arquivamentos" holds id 1
     * for unarchived and id 2 for archived.
     */
    private HashMap<String, List<Filtro>> dynamicFilterKeys;
    EditText editTextNumSocio;
    ImageView imageViewChangeSearchType;
    ImageView imageViewClientStatus;
    ImageView imageViewCopyRegCode;
    ImageView imageViewFilter;
    ImageView imageViewFilterClient;
    private ImageView imageViewFilterList;
    ImageView imageViewUser;
    LinearLayout linearLayoutAutoCorrect;
    RelativeLayout linearLayoutSearchClient;
    ListView listViewAutoCorrect;
    ProgressBar progressBarAddMoreItems;
    private ProgressBuilder progressDialog;
    RelativeLayout relativeLayoutNoData;
    RelativeLayout relativeLayoutUserInfo;
    StringBuilder planos;
    TextView textViewNSocio;
    TextView textViewNoClientFound;
    TextView textViewNoGoals;
    TextView textViewState;
    TextView textViewTypeHistory;
    TextView textViewTypeHistory2;
    private ListView listViewTrainPlan;

    private Integer numSocio;
    private Subject mAccessTokenUtilities;
    /**
     * Set to 1 just before a token refresh so that onTokenChange knows to repeat the plan load;
     * reset to null after a successful refresh callback.
     */
    private Integer requestToReload = null;
    public int ultimoEsquema = 0;
    public Integer idUltimoPlanoTreino;

    /**
     * Unarchived plans from the last parsed response; null until the first successful load, which
     * the add-plan actions check before computing the next numEsquema.
     */
    public List<TrainingPlanInfo> trainingPlanInfos;
    public List<TrainingPlanInfo> trainingPlanInfosArchived;

    private Handler mHandler = new Handler();

    /**
     * Plan the server reports as currently open for the client; null hides the start-train action,
     * and the value is passed to each new list adapter.
     */
    private Integer idPlanoTreinoToOpen;
    private Integer numEsquemaToOpen;
    /**
     * Current selection per filter key, mapping filter id to checked; it starts as {1: true, 2:
     * false}, so only unarchived plans are listed.
     */
    private HashMap<String, HashMap<Integer, Boolean>> dynamicFilter;
    TrainingPlanConfigSingleton trainingPlanConfigSingleton;
    LinearLayout linearLayoutMain;
    TextView textViewRegCode;
    TextView textViewNomeUtilizador;
    LinearLayout linearLayoutContent;
    ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();
    Handler handler = new Handler();

    /**
     * Stops a double tap from opening the plan editor twice: it is set when the editor starts and
     * cleared 1000 ms later on handler.
     */
    public Boolean blockOpenening = false;
    /**
     * When the filter dialog confirms, setAdapter rereads dynamicFilter and rebuilds the list from
     * the lists already loaded, with no new request.
     */
    DinamicFilterDialog.ConfirmInterface confirmInterface = new DinamicFilterDialog.ConfirmInterface() {
        @Override
        public void confirm() {

            setAdapter();
        }

        @Override
        public void goBack() {

        }
    };

    /**
     * Stores the plan to open and invalidates the options menu, so onCreateOptionsMenu works out
     * again whether start-train is visible.
     */
    public void changePlantOpen(Integer idPlanoTreinoToOpen, Integer numEsquemaToOpen)
    {
        this.numEsquemaToOpen = numEsquemaToOpen;
        this.idPlanoTreinoToOpen = idPlanoTreinoToOpen;
        invalidateOptionsMenu();
    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.history_layout);

        // The progress dialog shown here is dismissed by the first response of
        // getAllTrainingPlanInfo, success or failure, or by onDestroy.
        this.progressDialog = new ProgressBuilder(this, getString(R.string.VirtualGymTaskEditorActivity_21));
        this.progressDialog.showProgressDialog();

        // Views must be bound before anything else reads these fields, including the response
        // handlers.
        importarAssets();

        // Screen size values are ordered, so >= LARGE covers large and xlarge screens, which get
        // landscape; normal and small screens get portrait.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Bundle extras = getIntent().getExtras();

        // If the extra is missing or not a number, the exception is swallowed and numSocio stays
        // null.
        try
        {
            numSocio = Integer.parseInt(extras.getString("numSocio"));
        }
        catch (Exception e)
        {

        }

        getSupportActionBar().setTitle(R.string.VirtualGymTrainingPlanHistoryActivity_1);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The archive filter type is active, so setAdapter applies the selection; if it were
        // inactive, both lists would be shown whatever was checked.
        arquivamento = new TipoFiltros(1,getString(R.string.arquivamentos),"arquivamentos");
        arquivamento.active = true;
        allFilters = new ArrayList<>();
        allFilters.add(arquivamento);

        arquivamentos = new ArrayList<>();
        arquivamentos.add(new Filtro(1,getString(R.string.desarquivados),true));
        arquivamentos.add(new Filtro(2,getString(R.string.arquivados),false));

        this.dynamicFilterKeys = new HashMap<>();
        this.dynamicFilterKeys.put("arquivamentos",arquivamentos);

        // The initial selection mirrors the Filtro defaults above: unarchived on, archived off.
        HashMap<Integer, Boolean> aux = new HashMap<>();
        aux.put(1,true);
        aux.put(2,false);
        dynamicFilter = new HashMap<>();
        dynamicFilter.put("arquivamentos",aux);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The stored token is read again on every resume, so a token stored while another screen
        // was in front gets used.
        RestClient.currentToken = getSharedPreferences("com.ovg_manager", 0).getString("accessToken", "accessToken");

        // A non-null instance means the config is ready and loading starts now; with null, loading
        // waits for singletonCreated, which this activity receives as the CallBack.
        trainingPlanConfigSingleton = TrainingPlanConfigSingleton.getSingletonInstance(this, this, getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE)
                .getString("numFuncionario", "0"));

        if (trainingPlanConfigSingleton != null) {
            getAllTrainingPlanInfo();
        }
    }

    @Override
    public void singletonCreated(Boolean success) {
        if (success) {
            getAllTrainingPlanInfo();

            trainingPlanConfigSingleton = TrainingPlanConfigSingleton.getSingletonInstance();
        }
        else
        {
            showAlertDialogMessage(getString(R.string.VirtualGymTrainingPlanHistoryActivity_4), getString(R.string.VirtualGymTrainingPlanHistoryActivity_6));
        }
    }

    /**
     * True only while setAdapter has at least one plan to show; it gates both toolbar actions.
     */
    boolean showTopPlay = false;
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.training_plan_menu, menu);

        if (keyboardOpen)
        {
            menu.findItem(R.id.itemStartTrain).setVisible(false);
            menu.findItem(R.id.itemAddTrainPlan).setVisible(false);
        }
        else
        {
            menu.findItem(R.id.itemAddTrainPlan).setVisible(showTopPlay);
            if (this.idPlanoTreinoToOpen == null)
            {
                menu.findItem(R.id.itemStartTrain).setVisible(false);
            }
            else
            {
                menu.findItem(R.id.itemStartTrain).setVisible(showTopPlay);
            }
        }

        return true;
    }
    /**
     * Asks the input manager twice, with different flags; if no view has focus, getCurrentFocus
     * returns null and the resulting exception is caught and printed.
     */
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        try
        {
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        Integer id = item.getItemId();

        // Up navigation closes the screen only when the keyboard is closed; otherwise it clears
        // the search field and hides the keyboard.
        if (id == android.R.id.home)
        {
            if (!keyboardOpen) {
                finish();
            }
            else
            {
                editTextNumSocio.setText("");
                hideKeyboard();
            }
        }
        else
        if (id == R.id.itemAddTrainPlan)
        {
            // Both lists exist only after a successful load. The new plan's numEsquema continues
            // the numbering, so 3 unarchived and 2 archived plans give 6.
            if (this.trainingPlanInfos != null && this.trainingPlanInfosArchived != null) {
                Intent VirtualGymManageTrainPlanAtivity1 = new Intent(getApplicationContext(), VirtualGymManageTrainPlanAtivity.class);
                VirtualGymManageTrainPlanAtivity1.putExtra("numEsquema", this.trainingPlanInfos.size() + this.trainingPlanInfosArchived.size() + 1);
                VirtualGymManageTrainPlanAtivity1.putExtra("numSocio", numSocio);
                VirtualGymManageTrainPlanAtivity1.putExtra("edit", false);
                if(!blockOpenening) {
                    blockOpenening = true;
                    startActivity(VirtualGymManageTrainPlanAtivity1);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            blockOpenening = false;
                        }
                    }, 1000);
                }
            }
        }
        else
        {
            // Start-train needs at least one unarchived plan; with only archived plans it shows a
            // toast instead.
            if (id == R.id.itemStartTrain)
            {
                if (this.trainingPlanInfos == null || this.trainingPlanInfos.size() == 0) {
                    Toast.makeText(this, R.string.VirtualGymTrainingPlanHistoryActivity_2, Toast.LENGTH_LONG).show();
                } else {
                    startCurrentTrain();
                }
            }
            // Every item other than home and add-plan, start-train included, also goes through the
            // superclass handling.
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * All three values are sent as strings, so a null field arrives as the text "null".
     */
    public void startCurrentTrain() {
        Intent mainScreen = new Intent(getApplicationContext(), VirtualGymListExercisesActivity.class);
        mainScreen.putExtra("numSocio", "" + numSocio);
        mainScreen.putExtra("numEsquema", "" + this.numEsquemaToOpen);
        mainScreen.putExtra("id_planoTreino",""+this.idPlanoTreinoToOpen);

        startActivity(mainScreen);
    }

    @Override
    protected void onDestroy() {
        // The dialog may already be dismissed; any error here is ignored so that super.onDestroy
        // still runs.
        try
        {
            this.progressDialog.dismissProgressDialog();
        }
        catch (Exception e)
        {

        }
        super.onDestroy();
    }

    /**
     * Fetches client info, physical values and plans for numSocio in one GET and applies them on
     * success; each successful call replaces the header, the open plan and the filter button's
     * listener.
     */
    public void getAllTrainingPlanInfo() {
        // Skipped once the activity is finishing, so a late callback such as a token refresh
        // starts no request.
        if (!isFinishing()) {
            // Both lists are replaced only when a successful response is parsed, so during a
            // reload the add-plan action still sees the current plans.

            SharedPreferences prefs = getSharedPreferences(
                    "com.ovg_manager", Context.MODE_PRIVATE);

            RequestParams params = new RequestParams();
            params.put("fk_numFuncionario", prefs.getString("numFuncionario", ""));
            params.put("fk_numSocio", numSocio);
            // getUserInfo=1 asks for the userInfo block that fills the client header and the plan
            // to open.
            params.put("getUserInfo",1);

            // The token is read again right before sending, so the request uses the value stored
            // at that moment, which also covers the retry after a refresh.
            RestClient.currentToken = getSharedPreferences("com.ovg_manager", 0).getString("accessToken", "accessToken");

            RestClient.get("apiTrainingPlan.php?method=getClientTrainingPlans", params, new AsyncHttpResponseHandler()
            {

                @Override
                public void onSuccess(int statusCode, Header[] headers,
                                      byte[] responseBody) {
                    // Dismissed before parsing, so it closes even when the body turns out to carry
                    // an error status.
                    progressDialog.dismissProgressDialog();

                    String jsonString = "";
                    try {
                        jsonString = new String(responseBody, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(jsonString);

                        // A body status outside 200–299, for example 401, is handled as a token
                        // problem: the activity registers as observer, sets requestToReload,
                        // starts a refresh and stops here, and onTokenChange repeats the load. A
                        // body without status goes on to normal parsing.
                        if (jsonObject.has("status")) {
                            if (jsonObject.getInt("status") < 200 || jsonObject.getInt("status") > 299) {
                                mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                                mAccessTokenUtilities.registerObserver(VirtualGymTrainingPlanHistoryActivity.this);

                                requestToReload = 1;
                                ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymTrainingPlanHistoryActivity.this, getApplicationContext(), progressDialog);

                                return;
                            }
                        }
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                    }

                    try {
                        JSONObject jsonObject = new JSONObject(jsonString);

                        // A value other than 1 shows the load error; a missing key throws and
                        // shows the generic error instead.
                        if (Integer.valueOf(jsonObject.getInt("successGetClientTrainingPlans")) == 1) {
                            if(jsonObject.has("userInfo")) {
                                LayoutUtilities.parseUserDataForHistoryLists(jsonObject.getJSONObject("userInfo"),
                                        VirtualGymTrainingPlanHistoryActivity.this,
                                        relativeLayoutUserInfo,
                                        textViewNomeUtilizador,
                                        textViewNSocio,
                                        textViewState,
                                        textViewRegCode,
                                        imageViewCopyRegCode,
                                        linearLayoutMain,
                                        linearLayoutContent,
                                        linearLayoutSearchClient,
                                        imageViewFilterClient,
                                        editTextNumSocio,
                                        linearLayoutAutoCorrect,
                                        imageViewClientStatus,
                                        imageViewUser);

                                JSONObject objectInfo = jsonObject.getJSONObject("userInfo");

                                numEsquemaToOpen = null;
                                // org.json returns the text "null" for a JSON null, so both checks
                                // leave the field null unless the server sent a number.
                                if (objectInfo.has("numEsquemaToOpen") && !objectInfo.getString("numEsquemaToOpen").equals("null"))
                                {
                                    numEsquemaToOpen = objectInfo.getInt("numEsquemaToOpen");
                                }

                                idPlanoTreinoToOpen = null;
                                if (objectInfo.has("id_planoTreinoToOpen") && !objectInfo.getString("id_planoTreinoToOpen").equals("null"))
                                {
                                    idPlanoTreinoToOpen = objectInfo.getInt("id_planoTreinoToOpen");
                                }

                                // Refreshes the menu now that the plan to open may have changed.
                                changePlantOpen(idPlanoTreinoToOpen, numEsquemaToOpen);

                                // The autocomplete is set up again on each load that carries
                                // userInfo, after the header views are filled.
                                setEditTextNumSocioTextChangedAdapter();
                            }

                            // Weight and height are shared by every plan built below. If several
                            // entries carry the same tag, the last one wins, a "null" value gives
                            // 0, and an entry that fails to parse is skipped.
                            Integer peso = 0;
                            Integer altura = 0;
                            JSONArray jsonArray2 = new JSONArray();
                            if(jsonObject.has("clientPhysicalValues")) {
                                jsonArray2 = jsonObject.getJSONArray("clientPhysicalValues");
                            }
                            for (int i = 0; i < jsonArray2.length(); i++) {
                                JSONObject explrObject2 = jsonArray2.getJSONObject(i);
                                try {
                                    if (explrObject2.getString("tag").equals("peso")) {
                                        peso = (!explrObject2.getString("value").equals("null") ? explrObject2.getInt("value") : 0);
                                    } else if (explrObject2.getString("tag").equals("altura")) {
                                        altura = (!explrObject2.getString("value").equals("null") ? explrObject2.getInt("value") : 0);
                                    }
                                } catch (Exception e) {

                                }
                            }

                            trainingPlanInfos = new ArrayList<TrainingPlanInfo>();
                            trainingPlanInfosArchived = new ArrayList<TrainingPlanInfo>();
                            JSONArray jsonArray = new JSONArray();
                            if(jsonObject.has("getClientTrainingPlans")) {
                                jsonArray = jsonObject.getJSONArray("getClientTrainingPlans");
                            }
                            // Plans are numbered from the end of the array, so with 4 plans index
                            // 0 gets 4 and index 3 gets 1. Missing objetives or globalParameters
                            // leave an empty list, but a missing required field such as
                            // idPlanoTreino throws and ends in the generic error dialog.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject explrObject = jsonArray.getJSONObject(i);
                                ArrayList<Integer> objectivos = new ArrayList<>();
                                try {
                                    JSONArray objetives = explrObject.getJSONObject("planGlobalParameters").getJSONArray("objetives");
                                    for (int j = 0; j < objetives.length(); j++) {
                                        objectivos.add(objetives.getInt(j));
                                    }
                                } catch (Exception e) {
                                }
                                ArrayList<Integer> parametros = new ArrayList<>();
                                try {
                                    JSONArray globalParameters = explrObject.getJSONObject("planGlobalParameters").getJSONArray("globalParameters");
                                    for (int j = 0; j < globalParameters.length(); j++) {
                                        parametros.add(globalParameters.getInt(j));
                                    }
                                } catch (Exception e) {
                                }

                                TrainingPlanInfo trainingPlanInfo = new TrainingPlanInfo(explrObject.getInt("idPlanoTreino"),
                                        explrObject.getString("nomeProfessor"),
                                        jsonArray.length() - i,
                                        objectivos,
                                        explrObject.getString("dataInicio"),
                                        explrObject.getString("dataFim"),
                                        peso,
                                        altura,
                                        parametros,
                                        explrObject.getString("observacoes"),
                                        explrObject.getString("observacoesProfessor"),
                                        explrObject.getString("nomePlano"),
                                        explrObject.getInt("fk_numFuncionarioAtribuidor")
                                );

                                // Without an archived key, a plan keeps whatever archived value
                                // TrainingPlanInfo starts with, and that value picks its list.
                                if (explrObject.has("archived"))
                                {
                                    trainingPlanInfo.archived = explrObject.getInt("archived") == 1;
                                }

                                if (!trainingPlanInfo.archived) {
                                    trainingPlanInfos.add(trainingPlanInfo);
                                }
                                else
                                {
                                    trainingPlanInfosArchived.add(trainingPlanInfo);
                                }
                            }

                            // The filter button is wired only after a successful load, so the
                            // dialog never opens before both lists exist.
                            imageViewFilterList.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    DinamicFilterDialog dinamicFilterDialog = new DinamicFilterDialog(confirmInterface, VirtualGymTrainingPlanHistoryActivity.this, dynamicFilterKeys, dynamicFilter, allFilters);
                                    dinamicFilterDialog.showFilterDialog();
                                }
                            });
                            setAdapter();
                        } else {
                            showAlertDialogMessage(getString(R.string.VirtualGymTrainingPlanHistoryActivity_4), getString(R.string.VirtualGymTrainingPlanHistoryActivity_5));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        showAlertDialogMessage(getString(R.string.VirtualGymTrainingPlanHistoryActivity_4), getString(R.string.VirtualGymTrainingPlanHistoryActivity_6));
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    progressDialog.dismissProgressDialog();
                    showAlertDialogMessage(getString(R.string.VirtualGymTrainingPlanHistoryActivity_4), getString(R.string.VirtualGymTrainingPlanHistoryActivity_6));
                }
            });
        }
    }

    /**
     * Builds the visible list from the two loaded lists according to dynamicFilter, updates the
     * count and the filter icon, and hands the sorted result to a new adapter; both lists must
     * already be non-null.
     */
    public void setAdapter()
    {
        // The filter icon has its plain look, a dark grey circle with a white icon, only for the
        // default selection of unarchived on and archived off; any other selection shows the white
        // circle with the selected icon.
        imageViewFilterList.setBackgroundResource(this.dynamicFilter.get("arquivamentos").get(1) == true && !this.dynamicFilter.get("arquivamentos").get(2) ? R.drawable.circle_dark_grey : R.drawable.circle_white);
        imageViewFilterList.setImageResource(this.dynamicFilter.get("arquivamentos").get(1) == true && !this.dynamicFilter.get("arquivamentos").get(2)? R.drawable.filtros_branco : R.drawable.filtros_selec_18);

        List<TrainingPlanInfo> aux = new ArrayList<>();

        // Example: with the default selection naoArquivados is true and arquivados is false, so
        // only trainingPlanInfos is added; checking both adds both lists, and checking neither
        // leaves the list empty.
        Boolean naoArquivados = this.dynamicFilter.get("arquivamentos").get(1) ||
                !arquivamento.active;

        Boolean arquivados = this.dynamicFilter.get("arquivamentos").get(2) ||
                !arquivamento.active;
        if (naoArquivados)
        {
            aux.addAll(this.trainingPlanInfos);
        }

        if (arquivados)
        {
            aux.addAll(this.trainingPlanInfosArchived);
        }

        // A plan is removed only when the archive filter is active and its archived flag matches
        // neither checked state; plans that match a checked state are kept.
        ArrayList<TrainingPlanInfo> toRemove = new ArrayList<>();
        for (TrainingPlanInfo info : aux)
        {
            if (naoArquivados && !info.archived)
            {

            }
            else
            if (arquivados && info.archived)
            {

            }
            else if (arquivamento.active)
            {
                toRemove.add(info);
            }
        }

        for (TrainingPlanInfo info : toRemove)
        {
            aux.remove(info);
        }

        // The count is set at once. The title's right padding is set in a posted task, to the
        // count's measured width plus 56 dp, which leaves room for the count beside the title.
        textViewTypeHistory.setText(R.string.VirtualGymTrainingPlanHistoryActivity_1);
        textViewTypeHistory2.setText(String.valueOf(aux.size()));
        textViewTypeHistory2.post(new Runnable() {
            @Override
            public void run() {
                textViewTypeHistory2.measure(0, 0);

                textViewTypeHistory.setPadding(0,0,textViewTypeHistory2.getMeasuredWidth() + LayoutUtilities.dp2px(VirtualGymTrainingPlanHistoryActivity.this, 56),0);
            }
        });
        // The order comes from TrainingPlanInfo's own compareTo and is applied after filtering.
        Collections.sort(aux);

        // An empty result hides the plan actions and shows the empty-state panel; otherwise the
        // actions are enabled and the panel is hidden.
        if (aux.size() == 0) {
            setNoLayout();
        } else {
            showTopPlay = true;
            invalidateOptionsMenu();
            relativeLayoutNoData.setVisibility(View.GONE);
        }

        CustomListViewTrainingPlanAdapter adapter = new CustomListViewTrainingPlanAdapter(this, getApplicationContext(), aux, numSocio, this);
        // A new adapter is built on every call and given the current open plan id, so a filter
        // change never keeps stale rows.
        adapter.setIdPlanoTreinoOpen(idPlanoTreinoToOpen);
        listViewTrainPlan.setAdapter(adapter);
    }

    /**
     * Connects the search field, the suggestion list and the filter icon to AutoCompleteSetup,
     * with this activity as listener, so a chosen client comes back through itemChoosed.
     */
    private void setEditTextNumSocioTextChangedAdapter()
    {
        this.autoCompleteSetup = new AutoCompleteSetup(this, editTextNumSocio, listViewAutoCorrect,linearLayoutAutoCorrect,progressBarAddMoreItems, textViewNoClientFound, this);
        ArrayList<ImageView> allImageViewFilter = new ArrayList<>();
        allImageViewFilter.add(imageViewFilter);
        this.autoCompleteSetup.setUpFilter(allImageViewFilter, this);
    }

    /**
     * Replaces only the count text; it does not filter again or change the title padding.
     */
    public void listSize(int size) {
        textViewTypeHistory2.setText(String.valueOf(size));
    }

    /**
     * Turns off both toolbar actions and shows the empty panel, whose button opens the plan editor
     * with the same extras and the same 1000 ms double-tap guard as the add-plan menu item.
     */
    public void setNoLayout() {
        showTopPlay = false;
        invalidateOptionsMenu();
        relativeLayoutNoData.setVisibility(View.VISIBLE);
        textViewNoGoals.setText(R.string.sem_planos_de_treino);
        buttonSendNotification.setText(R.string.VirtualGymEditPhyEvalActivity_6);
        LayoutUtilities.setLeftDrawable(this, buttonSendNotification,R.drawable.attach_dark, LayoutUtilities.dp2px(this, 10));
        buttonSendNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (trainingPlanInfos != null && trainingPlanInfosArchived != null) {
                    Intent VirtualGymManageTrainPlanAtivity1 = new Intent(getApplicationContext(), VirtualGymManageTrainPlanAtivity.class);
                    VirtualGymManageTrainPlanAtivity1.putExtra("numEsquema", trainingPlanInfos.size() + trainingPlanInfosArchived.size() + 1);
                    VirtualGymManageTrainPlanAtivity1.putExtra("numSocio", numSocio);
                    VirtualGymManageTrainPlanAtivity1.putExtra("edit", false);
                    if(!blockOpenening) {
                        blockOpenening = true;
                        startActivity(VirtualGymManageTrainPlanAtivity1);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                blockOpenening = false;
                            }
                        }, 1000);
                    }
                }
            }
        });
    }

    /**
     * Binds every view used elsewhere; it has to run right after setContentView and before any
     * handler reads these fields.
     */
    private void importarAssets() {
        this.listViewTrainPlan = findViewById(R.id.listViewTrainPlan);
        relativeLayoutUserInfo = findViewById(R.id.relativeLayoutUserInfo);
        linearLayoutMain = findViewById(R.id.linearLayoutMain);
        imageViewClientStatus = findViewById(R.id.imageViewClientStatus);
        linearLayoutContent = findViewById(R.id.linearLayoutContent);
        linearLayoutSearchClient = findViewById(R.id.linearLayoutSearchClient);
        imageViewUser = findViewById(R.id.imageViewUser);
        textViewNomeUtilizador = findViewById(R.id.textViewNomeUtilizador);
        textViewNSocio = findViewById(R.id.textViewNSocio);
        textViewState = findViewById(R.id.textViewState);
        textViewRegCode = findViewById(R.id.textViewRegCode);
        imageViewFilterList = findViewById(R.id.imageViewFilterList);
        imageViewCopyRegCode = findViewById(R.id.imageViewCopyRegCode);
        imageViewFilterClient = findViewById(R.id.imageViewFilterClient);
        imageViewChangeSearchType = findViewById(R.id.imageViewChangeSearchType);
        editTextNumSocio = findViewById(R.id.editTextNumSocio);
        imageViewFilter = findViewById(R.id.imageViewFilter);
        listViewAutoCorrect = findViewById(R.id.listViewAutoCorrect);
        linearLayoutAutoCorrect = findViewById(R.id.linearLayoutAutoCorrect);
        progressBarAddMoreItems = findViewById(R.id.progressBarAddMoreItems);
        textViewNoClientFound = findViewById(R.id.textViewNoClientFound);
        textViewTypeHistory = findViewById(R.id.textViewTypeHistory);
        textViewTypeHistory2 = findViewById(R.id.textViewTypeHistory2);
        relativeLayoutNoData = findViewById(R.id.relativeLayoutNoData);
        textViewNoGoals = findViewById(R.id.textViewNoGoals);
        buttonSendNotification = findViewById(R.id.buttonSendNotification);
    }

    /**
     * The Ok button only closes the dialog; nothing is retried.
     */
    private void showAlertDialogMessage(String title, String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alertDialog = builder.create();

        alertDialog.show();
    }

    @Override
    public void onTokenChange(Integer res) {
        if (res == 1)
        {
            if (this.requestToReload != null && this.requestToReload == 1)
            {
                getAllTrainingPlanInfo();
            }
            this.requestToReload = null;
        }
        else
        {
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
    public void itemChoosed(CustomAutoCompleteAdapter.AutoCompleteItem item) {
        if(item.nome.equals(getString(R.string.no_client_data))) {
            this.progressDialog.dismissProgressDialog();
        } else {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editTextNumSocio.getWindowToken(), 0);

            this.numSocio = item.numSocio;
            getAllTrainingPlanInfo();
            editTextNumSocio.setText("");
        }
    }

    @Override
    public void textChanged(String s) {

    }

    @Override
    public void filterClosed() {
        relativeLayoutUserInfo.setVisibility(View.GONE);
        linearLayoutContent.setVisibility(View.GONE);
        linearLayoutSearchClient.setVisibility(View.VISIBLE);

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        editTextNumSocio.requestFocus();
    }
}
