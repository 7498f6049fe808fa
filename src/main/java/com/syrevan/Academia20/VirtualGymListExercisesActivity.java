/*
 * Shows a gym member's training plan, either one plan letter as a flat list of exercises or plan
 * 'Z' as the weekly group classes, grouped by weekday in an expandable list. onCreate reads the
 * member and plan ids from the intent and asks TrainingPlanLoader to fill the ListaPlanoTreino
 * singleton; the loader calls back initPlan, which fills the header from SharedPreferences and
 * builds the list for the current letter in the plano field. The buttons switch letters or views,
 * and they start or finish the plan through REST calls. When a reply's body carries a status
 * outside 200..299, the activity registers as a token observer and records the request in
 * requestToReload, and onTokenChange replays it once a new token exists. Whether a letter counts
 * as open is read from the static TrainingPlanLoader.openPlans list, which this class also edits.
 */
package com.syrevan.Academia20;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.Academia20.library.Alongamentos;
import com.syrevan.Academia20.library.AulasGrupo;
import com.syrevan.Academia20.library.CardioFitness;
import com.syrevan.Academia20.library.Constants;
import com.syrevan.Academia20.library.ConstantsNew;
import com.syrevan.Academia20.library.CustomAppCompatActivity;
import com.syrevan.Academia20.library.CustomExpandableListViewTrainingClassesAdapter;
import com.syrevan.Academia20.library.CustomListViewExercisesAdapter;
import com.syrevan.Academia20.library.EvolucaosPlanoTreino;
import com.syrevan.Academia20.library.ListaPlanoTreino;
import com.syrevan.Academia20.library.Musculacao;
import com.syrevan.Academia20.library.RestClient;
import com.syrevan.Academia20.library.SubPlanoTreino;
import com.syrevan.Academia20.library.TrainingPlanLoader;
import com.syrevan.Academia20.library.TreinoFuncional;
import com.syrevan.Academia20.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.Academia20.library.tokenObserver.Subject;
import com.syrevan.Academia20.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymListExercisesActivity extends CustomAppCompatActivity implements TokenObserver, TrainingPlanLoader.Observer, CustomListViewExercisesAdapter.ExerciseAtivity {

    /**
     * Rows of the flat exercise list. Each loadListOfExercises replaces it with a new list, and
     * updateFinalizados counts over it, so it is empty after a plan 'Z' build.
     */
    private List<ListViewItem> items;
    private LinearLayout linearLayoutListViewExercises;
    private ListView listViewExercises;
    /**
     * spinnerPlanoTreino is a Button whose text is written as the plan label, a space and the
     * letter. Several click handlers read the current letter back from that text instead of from
     * plano.
     */
    private Button spinnerPlanoTreino, botaoPlanoTreino, botaoMapaAulas;
    private ImageButton imageButtonGoToData;
    private ImageButton imageButtonShowColorCode;
    private SharedPreferences prefs;
    private TextView  numEsquema;
    private TextView  inicioPlanoTextView;
    private TextView  fimPlanoTextView;
    private TextView  numIMC;
    private ImageView iconIMC;
    private LinearLayout belowPanel;
    private TextView novoTreinoTextView;
    private TextView finalizarTreinoTextView;
    private TextView exerciciosFinalizadosTextView;
    private LinearLayout linearLayoutTreinoAulas;
    private TextView textViewMensagemAulas;
    private ProgressDialog progressDialog;
    private String numSocio;
    /**
     * Parsed from a string extra in onCreate and sent unchanged in every loader call and request
     * body of this screen.
     */
    private Integer id_planoTreino;
    /**
     * Current plan letter. It is the char 0 until the first successful initPlan; 'Z' selects the
     * class schedule branch of loadListOfExercises.
     */
    private char plano;
    private Subject mAccessTokenUtilities;
    /**
     * Which request to replay after a token refresh: 1 replays startTrainingPlanRequest, 2 replays
     * finalizeTrainingPlanRequestAux, and null means nothing is pending.
     */
    private Integer requestToReload = null;
    /**
     * The shared plan store. initPlan fetches the instance again after each load, so reads always
     * go to the current singleton.
     */
    ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();
    private int cont = 0;
    private int numAuxiliar = 0;
    private String numEsquemaInt = "0";
    private LinearLayout linearLayoutBirthday;
    private CustomExpandableListViewTrainingClassesAdapter listAdapter;
    HashMap<String, List<ListViewItemClasses>> listDataChild;
    List<String> listDataHeader;
    private ArrayList<SubPlanoTreino> listExercises;
    private ExpandableListView expandableListExercisesListView;
    private LinearLayout linearLayoutExpandableList;
    private RelativeLayout relativeLayoutSize;
    private CustomListViewExercisesAdapter adapter;
    /**
     * Static, so it is shared by every instance of this screen. loadListOfExercises increments it,
     * and the view-switching handlers set it back to 0 just before they rebuild.
     */
    private static int listLoadCount;


    /**
     * Binds every view field, so it must run after setContentView and before any method that
     * touches those fields. It also wires the button that opens the training data screen.
     */
    public void importarAssets() {

        // The same preferences file is opened again by name in several methods; values such as the
        // token, plan dates and body data are read from it.
        prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
        belowPanel = findViewById(R.id.belowPanel);
        linearLayoutListViewExercises = findViewById(R.id.linearLayoutExercisesListView);
        expandableListExercisesListView = findViewById(R.id.expandableListExercisesListView);
        linearLayoutExpandableList = findViewById(R.id.linearLayoutExpandableList);

        linearLayoutBirthday = findViewById(R.id.linearLayoutBirthday);
        imageButtonShowColorCode = findViewById(R.id.imageButtonShowColorCode);
        listViewExercises = findViewById(R.id.listExercisesListView);
        numEsquema = findViewById(R.id.numEsquemaTextView);
        inicioPlanoTextView = findViewById(R.id.inicioPlanoTextView);
        fimPlanoTextView = findViewById(R.id.fimPlanoTextView);
        numIMC = findViewById(R.id.numIMCTextView);
        iconIMC = findViewById(R.id.iconIMCImageView);
        novoTreinoTextView = findViewById(R.id.textviewNovoTreino);
        finalizarTreinoTextView = findViewById(R.id.textviewFinalizarTreino);
        exerciciosFinalizadosTextView = findViewById(R.id.textviewFinalizados);
        linearLayoutTreinoAulas = findViewById(R.id.linearLayoutTreinoAulas);
        textViewMensagemAulas = findViewById(R.id.textViewMensagemAulas);
        spinnerPlanoTreino = findViewById(R.id.spinnerPlanoTreino);
        botaoPlanoTreino = findViewById(R.id.botaoPlanoTreino);
        botaoMapaAulas = findViewById(R.id.botaoMapaAulas);
        relativeLayoutSize = findViewById(R.id.relativeLayoutSize);

        imageButtonGoToData =  findViewById(R.id.imageButtonGoToData);

        // numSocio is sent as an int. When it is null or not a number, parseInt throws, the catch
        // returns, and the tap does nothing.
        imageButtonGoToData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent trainingDataIntent = new Intent(getApplicationContext(), VirtualGymTrainingDataActivity.class);
                // CLEAR_TOP reuses an instance of the data screen that is already in the task and
                // removes the activities above it, instead of stacking a second copy.
                trainingDataIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                try {
                    trainingDataIntent.putExtra("numSocio", Integer.parseInt(numSocio));

                }catch (Exception e){
                    return;
                }
                startActivity(trainingDataIntent);
            }
        });
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_exercises_listview);

        // Masking screenLayout gives the size class. LARGE and XLARGE compare at or above LARGE
        // and get landscape; small and normal screens get portrait.
        int screenSize = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);

        if ((screenSize) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Views must exist before loadTrainingPlan, because initPlan writes to them.
        this.importarAssets();

        // Without extras, numSocio stays null and loadTrainingPlan's parseInt throws. When
        // id_planoTreino is absent from the extras, parseInt(null) throws here. A missing
        // numEsquema leaves null, which makes initPlan show the number stored in preferences.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            this.numSocio = b.getString("numSocio");
            this.id_planoTreino = Integer.parseInt(b.getString("id_planoTreino"));
            this.numEsquemaInt = b.getString("numEsquema");
        }

        // Runs asynchronously; the list and header are filled only when initPlan is called back.
        this.loadTrainingPlan();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.Train_plan_label);
    }

    /**
     * Shows a blocking progress dialog and asks the loader to fetch the plan. The result comes
     * back through initPlan, which dismisses the dialog.
     */
    public void loadTrainingPlan() {
        progressDialog = ProgressDialog.show(this, "", getString(R.string.wait_please_label));
        TrainingPlanLoader loader = new TrainingPlanLoader(this, this);
        // numSocio must hold digits: parseInt throws before the loader is asked, which leaves the
        // dialog shown above on screen.
        loader.loadTrainingPlan(Integer.parseInt(numSocio),id_planoTreino);
    }



    /**
     * The action bar's up arrow only finishes this screen, which returns to whatever is below it
     * in the back stack; every other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean value;

        Integer id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            value = true;
        } else {
            value = super.onOptionsItemSelected(item);
        }

        return value;
    }

    /**
     * Any other request code is ignored. The result code is never checked, so even a screen closed
     * with back triggers a full reload.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The values recorded meanwhile change which exercises are done, so the plan is loaded
        // again as at the start.
        if (requestCode == 1) {
            this.loadTrainingPlan();
        }
    }

    /**
     * Loader callback. On failure it only closes the progress dialog. On
     * success it picks which plan letter to show, fills the header, wires the buttons, builds the
     * list, and shows the class-map toggle only when plan 'Z' has entries.
     */
    @Override
    public void initPlan(Boolean success, char newPlan) {
        if(success) {

            planoTreino = ListaPlanoTreino.getSingletonInstance();
            // A reload that the screen asks for (a start, a value recorded) stays on the letter
            // chosen; the first load shows the loader's.
            this.plano  = this.plano == 0 ? newPlan : this.plano;

            // The label is written with the chosen letter first; the two checks below may
            // overwrite it with "A".
            spinnerPlanoTreino.setText(getString(R.string.training_plan_list_exercicses_label) + " " + plano);

            // Plan 'Z' is the class map, not a letter plan, so the screen always opens on a
            // letter. Because plano keeps its value across reloads, a reload while the class map
            // is selected also falls back to 'A'.
            if (this.plano == 'Z') {
                this.plano = 'A';
                spinnerPlanoTreino.setText(getString(R.string.training_plan_list_exercicses_label) + " " + "A");
            }

            // Example: when the letter kept from before is 'C' and the new data has no 'C'
            // exercises, the screen switches to 'A'. 'A' itself is not checked for exercises.
            if (planoTreino.receberExerciciosPorPlano(plano) == 0) {
                this.plano = 'A';
                spinnerPlanoTreino.setText(getString(R.string.training_plan_list_exercicses_label) + " " + "A");
            }

            // The scheme number of the extra is shown when it is present; otherwise the one the
            // loader saved for the member.
            if (numEsquemaInt != null) {
                numEsquema.setText(String.format(getString(R.string.format_n_esquema), numEsquemaInt));
            } else {
                numEsquema.setText(String.format(getString(R.string.format_n_esquema), prefs.getString("numEsquema", "1")));
            }

            // The start and end of the plan are shown exactly as stored, with an empty text when
            // missing; checkDateOfTraning parses the end date separately.
            inicioPlanoTextView.setText(prefs.getString("inicioPlano", ""));
            fimPlanoTextView.setText(prefs.getString("fimPlano", ""));
            this.checkDateOfTraning();
            this.calcularMG_Actual();
            this.checkBirthdayDateOfUser();


            // setOnClickListener replaces any earlier listener, so wiring again on every reload
            // leaves one handler per view.
            this.configButtons();

            // Builds the list for the letter settled above; it must come after that choice, or the
            // wrong letter's exercises would be shown.
            this.loadListOfExercises();

            // Overwrites the field set by loadListOfExercises with the class list, only to decide
            // whether the class map toggle appears; the next build reassigns it.
            listExercises = planoTreino.receberListaExercicios('Z');

            if(listExercises.size()>0) {
                linearLayoutTreinoAulas.setVisibility(View.VISIBLE);
                botaoMapaAulas.setVisibility(View.VISIBLE);
                botaoPlanoTreino.setVisibility(View.VISIBLE);

                // The area gets height 0 and a layout weight, so its height is a share of the
                // parent's free space: weight 7.7 while the class buttons are shown and 8.4 when
                // they are hidden.
                relativeLayoutSize.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0, (float) 7.7));
            } else{
                botaoMapaAulas.setVisibility(View.GONE);
                botaoPlanoTreino.setVisibility(View.GONE);
                linearLayoutTreinoAulas.setVisibility(View.GONE);

                relativeLayoutSize.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0, (float) 8.4));

            }

            // Runs after the letter is final, because the new/finish choice depends on that letter
            // being in openPlans.
            this.updateFinalize();
            // Skipping dismiss while the activity is finishing avoids touching a dialog whose
            // window is being torn down; onDestroy dismisses it instead.
            if(progressDialog != null && progressDialog.isShowing() && !isFinishing()){
                progressDialog.dismiss();
            }
        } else if(progressDialog != null && progressDialog.isShowing() && !isFinishing()){
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing when the activity dies would leak its window, so it is closed
        // here, and any exception from that is swallowed.
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }catch (Exception e){
            e.getStackTrace();
        }

        super.onDestroy();
    }

    /**
     * Wires six click handlers: two switch between the plan list and the class map, one picks a
     * letter, two start or finish the plan, and one opens the counts-per-type screen.
     */
    private void configButtons(){

        botaoPlanoTreino.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                botaoMapaAulas.setBackgroundResource(R.color.blackColor);
                botaoPlanoTreino.setBackgroundResource(R.color.gymColor);
                imageButtonShowColorCode.setVisibility(View.VISIBLE);

                // The letter comes from the button text by stripping the label and its following
                // space and then taking the first char: for a text made of the label, a space and
                // "B", the result is 'B'. This keeps the letter that was shown before the class
                // map replaced plano with 'Z'.
                String nomePlan = spinnerPlanoTreino.getText().toString().replace(getString(R.string.training_plan_list_exercicses_label) + " ", "");
                plano = nomePlan.charAt(0) ;

                spinnerPlanoTreino.setVisibility(View.VISIBLE);
                textViewMensagemAulas.setVisibility(View.INVISIBLE);

                expandableListExercisesListView.setVisibility(View.GONE);
                linearLayoutExpandableList.setVisibility(View.GONE);

                listViewExercises.setVisibility(View.VISIBLE);
                belowPanel.setVisibility(View.VISIBLE);

                // Resetting the counter before the rebuild, as the other view switches also do,
                // makes loadListOfExercises start again from 1.
                listLoadCount = 0;
                loadListOfExercises();
            }
        });

        botaoMapaAulas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                botaoMapaAulas.setBackgroundResource(R.color.gymColor);
                botaoPlanoTreino.setBackgroundResource(R.color.blackColor);
                imageButtonShowColorCode.setVisibility(View.GONE);
                spinnerPlanoTreino.setVisibility(View.INVISIBLE);
                textViewMensagemAulas.setVisibility(View.VISIBLE);
                // Only the letter changes here; the new/finish labels are not updated, and their
                // panel is hidden two lines below.
                plano = 'Z';

                expandableListExercisesListView.setVisibility(View.VISIBLE);
                linearLayoutExpandableList.setVisibility(View.VISIBLE);

                listViewExercises.setVisibility(View.GONE);
                belowPanel.setVisibility(View.GONE);

                listLoadCount = 0;
                loadListOfExercises();
            }
        });


        spinnerPlanoTreino.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The stored list is one string of plan names separated by ';'. When nothing is
                // stored, split returns a single empty string, and picking it in the dialog does
                // nothing.
                ArrayList<String> planos = new ArrayList<>(Arrays.asList(prefs.getString("listOfPlans", "").split(";")));
              escolherTipoValor(planos);

            }
        });

        novoTreinoTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startTrainingPlanRequest();
            }
        });

        finalizarTreinoTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The finish flow starts with a preview request; the confirmation dialog opens
                // only once that preview has arrived.
                getPreview();
            }
        });

        imageButtonShowColorCode.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Does nothing while the plan store holds no entries.
                if (planoTreino.receberTamanho() != 0) {

                    Intent listPlanDataScreen = new Intent(getApplicationContext(), VirtualGymPlanosListViewActivity.class);

                    // Here the letter is the last char of the button text, e.g. 'C' for both
                    // "PLANO C" and the label followed by " C". This local plano hides the field
                    // of the same name.
                    String nomePlano = spinnerPlanoTreino.getText().toString();
                    Integer lastPos = nomePlano.length()-1;
                    char plano = nomePlano.charAt(lastPos) ;

                    // The count of exercises of each of the four types in that letter is passed to
                    // the next screen.
                    int numberExeTreinoFuncional = planoTreino.receberExerciciosPorTipo("TreinoFuncional", plano);
                    int numberExeCardioFitness =  planoTreino.receberExerciciosPorTipo("CardioFitness", plano);
                    int numberExeMusculacao = planoTreino.receberExerciciosPorTipo("Musculacao", plano);
                    int numberExeAlongamento = planoTreino.receberExerciciosPorTipo("Alongamentos", plano);

                    listPlanDataScreen.putExtra("numberExeTreinoFuncional", numberExeTreinoFuncional);
                    listPlanDataScreen.putExtra("numberExeCardioFitness", numberExeCardioFitness);
                    listPlanDataScreen.putExtra("numberExeMusculacao", numberExeMusculacao);
                    listPlanDataScreen.putExtra("numberExeAlongamentos", numberExeAlongamento);
                    listPlanDataScreen.putExtra("noAction", "1");

                    // Request code 1 is also used for the insert data screen; onActivityResult
                    // reloads the plan when either returns.
                    startActivityForResult(listPlanDataScreen, 1);
                }
            }
        });
    }

    Parcelable state;

    /**
     * Asks the server to open the plan for the current letter. Success with flag 1 reloads the
     * whole plan. A body status outside 200..299 triggers a token refresh, after which
     * onTokenChange calls this method again.
     */
    public void startTrainingPlanRequest(){

        // show throws when the window can no longer host a dialog. The error is swallowed and
        // progressDialog keeps its earlier value, which the callbacks below then dismiss.
        try {
            progressDialog = ProgressDialog.show(this, "", getString(R.string.saving_train_data_progress_message));
        }
        catch (Exception e){
            e.getStackTrace();
        }

        JSONObject jsonInput = new JSONObject();
        try {

            jsonInput.put("numSocio", this.numSocio);
            jsonInput.put("id_planoTreino", this.id_planoTreino);
            // The letter is sent as a one-character string; the plan id goes in as its Integer
            // value.
            jsonInput.put("plano", String.valueOf(this.plano));
            jsonInput.put("numFuncionario", prefs.getString("numFuncionario", ""));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity entity = new StringEntity(jsonInput.toString(), "UTF-8");
        // The token is copied into RestClient's static field before each call; the literal
        // "accessToken" is the fallback when none is stored.
        RestClient.currentToken = this.getSharedPreferences("com.ovg_manager", MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(this.getApplicationContext(), Constants.BASE_URL, "api.php?method=startTrainningPlan", entity, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                String stringResponse = "";

                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    try {
                        JSONObject jsonResponse = new JSONObject(stringResponse);
                        // The server can return HTTP success while the body reports a failing
                        // status. That case is treated as an expired token: the request is
                        // recorded as 1 and a refresh is started with the progress dialog, and
                        // return skips reading the success flag.
                        if(jsonResponse.has("status") && (jsonResponse.getInt("status") < 200 || jsonResponse.getInt("status") > 299)) {

                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymListExercisesActivity.this);
                            requestToReload = 1;
                            ((AccessTokenUtilities)mAccessTokenUtilities).generateAccessToken(VirtualGymListExercisesActivity.this, getApplicationContext(),progressDialog);


                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    JSONObject json = new JSONObject(stringResponse);
                    // The flag is read as a string and parsed. A missing key or a non-number
                    // throws, which ends in the outer catch with an error toast.
                    int res = Integer.parseInt(json.getString("successStartTrainningPlan"));

                    if(res == 1){
                        progressDialog.dismiss();
                        // The dialog is dismissed first because loadTrainingPlan shows its own,
                        // and the reload brings in the plan state after the start.
                        loadTrainingPlan();


                    }else {
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), R.string.error_starting_train_data_toast_message, Toast.LENGTH_LONG).show();
                    }

                } catch(Exception e){
                    e.printStackTrace();
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), R.string.error_starting_train_data_toast_message, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), R.string.error_starting_train_data_toast_message, Toast.LENGTH_LONG).show();
            }
        });
    }
    StringBuilder histPreviewString;
    /**
     * Preview grouped as exercise, then evolution, then registo values. Both levels are HashMaps,
     * so the order of lines in the dialog is not the order the server sent.
     */
    public HashMap<String, HashMap<String, List<Integer>>> histPreview;

    /**
     * Fetches a preview of what finishing the plan will record, groups it into exercise ->
     * evolution -> list of registo values, writes it into histPreviewString, and then asks for
     * confirmation. A network failure shows an error toast; a success flag other than 1 ends
     * silently.
     */
    public void getPreview() {
        // Reused across calls and cleared, so values from an earlier preview never mix into this
        // one.
        if (histPreview == null) {
            histPreview = new HashMap<String, HashMap<String, List<Integer>>>();
        } else {
            histPreview.clear();
        }

        RequestParams params = new RequestParams();
        params.put("id_planoTreino", this.id_planoTreino);
        params.put("plano", this.plano+"");
        params.put("numSocio", this.numSocio);
        params.put("numFuncionario", prefs.getString("numFuncionario", ""));

        RestClient.currentToken = this.getSharedPreferences("com.ovg_manager", MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("api.php?method=getPlanFinalizationPreview", params, new AsyncHttpResponseHandler() {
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

                    // A missing or non-number flag throws JSONException, which is only logged: no
                    // dialog and no toast appear.
                    Integer res = jsonResponse.getInt("successGetPlanFinalizationPreview");

                    if (res == 1) {
                        JSONArray getPlanFinalizationPreview = jsonResponse.getJSONArray("getPlanFinalizationPreview");
                        for (int i = 0; i < getPlanFinalizationPreview.length(); ++i) {
                            JSONObject row = getPlanFinalizationPreview.getJSONObject(i);
                            String descricaoExercicio = row.getString("descricaoExercicio");
                            String descricaoEvolucao = row.getString("descricaoEvolucao");
                            Integer registo = row.getInt("registo");
                            // Example: the rows (X, Carga, 40), (X, Carga, 45) and (X, Reps, 10)
                            // become X mapped to {Carga: [40, 45], Reps: [10]}. The first row of
                            // an exercise also creates its first evolution list, and a later new
                            // evolution gets its own list.
                            if (!histPreview.containsKey(descricaoExercicio)) {
                                histPreview.put(descricaoExercicio, new HashMap<String, List<Integer>>());
                                histPreview.get(descricaoExercicio).put(descricaoEvolucao, new ArrayList<Integer>());
                            } else if (!histPreview.get(descricaoExercicio).containsKey(descricaoEvolucao)) {
                                histPreview.get(descricaoExercicio).put(descricaoEvolucao, new ArrayList<Integer>());
                            }
                            histPreview.get(descricaoExercicio).get(descricaoEvolucao).add(registo);
                        }

                        // A fresh builder on each preview. For the example above the text is two
                        // newlines, then "X", then a tab with "Carga: 40; 45" and a tab with
                        // "Reps: 10", each on its own line.
                        histPreviewString = new StringBuilder();
                        histPreviewString.append("\n\n");
                        for (String descricaoExercicio : histPreview.keySet()) {
                            histPreviewString.append(descricaoExercicio).append("\n");
                            for (String descricaoEvolucao : histPreview.get(descricaoExercicio).keySet()) {
                                String listString = TextUtils.join("; ", histPreview.get(descricaoExercicio).get(descricaoEvolucao));
                                histPreviewString.append("\t").append(descricaoEvolucao).append(": ").append(listString).append("\n");
                            }
                        }

                        // Opens the confirmation only for flag 1; any other value ends without a
                        // message.
                        finalizeTrainingPlanRequest();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                Toast.makeText(getApplicationContext(), R.string.finalize_train_error_toast_message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Builds the confirmation dialog from the preview text. histPreviewString must already be set,
     * which getPreview does just before calling this. "Yes" sends the finish request, and "No"
     * just closes the dialog.
     */
    public void finalizeTrainingPlanRequest() {

        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.finalize_train_confirm_dialog_title)
                .setMessage(
                        getString(R.string.finalize_train_confirm_dialog_message) +
                        "\n" +
                        histPreviewString.toString()
                )
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {

                        finalizeTrainingPlanRequestAux();
                    }

                })
                .setNegativeButton(getString(R.string.no), null);

        View mView = LayoutInflater.from(this).inflate(R.layout.dialog_finalize_plan, null);
        Spinner mSpinner = (Spinner) mView.findViewById(R.id.spinner);
        final EditText editText = (EditText) mView.findViewById(R.id.editText);

        // When the plan has finishing evolutions, a spinner picks one and the text field edits its
        // answer. The answers are stored straight on the EvolucaosPlanoTreino objects in the
        // singleton, where finalizeTrainingPlanRequestAux reads them.
        if (planoTreino.getEvolucoesFinalizarPlanoTreino().size() > 0) {
            ArrayList<String> descs = new ArrayList<>();
            for (EvolucaosPlanoTreino evolucaosPlanoTreino : planoTreino.getEvolucoesFinalizarPlanoTreino()) {
                descs.add(evolucaosPlanoTreino.descricaoEvolucao);
            }
            ArrayAdapter<String> myAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_item, descs);
            myAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSpinner.setAdapter(myAdapter);
            mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    // The index is set before setText because setText fires afterTextChanged. Set
                    // in that order, the evolution's own answer is written back to itself instead
                    // of into the previously selected evolution.
                    choosenFinalizeIndex = pos;
                    editText.setText(planoTreino.getEvolucoesFinalizarPlanoTreino().get(choosenFinalizeIndex).resposta);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Every edit is stored at once on the selected evolution, so no save step is
                    // needed before pressing "Yes".
                    planoTreino.getEvolucoesFinalizarPlanoTreino().get(choosenFinalizeIndex).resposta = s.toString();
                }
            });
        } else {
            // With no evolutions, both inputs are hidden and the dialog shows only the preview
            // text.
            mSpinner.setVisibility(View.GONE);
            editText.setVisibility(View.GONE);
        }

        mBuilder.setView(mView);
        AlertDialog dialog = mBuilder.create();
        dialog.show();
    }


    /**
     * Index into getEvolucoesFinalizarPlanoTreino shared by the spinner listener and the text
     * watcher. It is not reset between dialogs; the spinner's selection events set it.
     */
    public int choosenFinalizeIndex = 0;


    /**
     * Sends the finish request for the current letter with the answered evolutions. On flag 1 it
     * closes the letter locally without reloading the plan, and a failing body status triggers a
     * token refresh and a replay with request code 2.
     */
    public void finalizeTrainingPlanRequestAux() {

        try {
            progressDialog = ProgressDialog.show(this, "", getString(R.string.saving_train_data_progress_message));
        }
        catch (Exception e){
            e.getStackTrace();
        }

        // Stays null when building the body throws, and is posted as it is.
        StringEntity entity = null;
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("id_planoTreino", this.id_planoTreino);
            jsonParams.put("plano", this.plano+"");
            JSONArray finalizationParams = new JSONArray();
            for (EvolucaosPlanoTreino evolucaosPlanoTreino : planoTreino.getEvolucoesFinalizarPlanoTreino()) {
                // Only evolutions with a non-empty answer are sent. Example: answers "" and "good"
                // give a finalizationParams array with one object, the second evolution's id and
                // "good".
                if (!evolucaosPlanoTreino.resposta.equals("")) {
                    JSONObject param = new JSONObject();
                    param.put("idEvolucoesTreino", evolucaosPlanoTreino.idEvolucoesTreino);
                    param.put("resposta", evolucaosPlanoTreino.resposta);
                    finalizationParams.put(param);
                }
            }
            jsonParams.put("finalizationParams", finalizationParams);
            jsonParams.put("numFuncionario", prefs.getString("numFuncionario", ""));

            entity = new StringEntity(jsonParams.toString(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        RestClient.currentToken = this.getSharedPreferences("com.ovg_manager", MODE_PRIVATE).getString("accessToken", "accessToken");
        // The member number travels in the query string, and the plan and answers in the JSON
        // body.
        RestClient.postJson(this, Constants.BASE_URL, "api.php?method=finishTrainingPlanOfClient&fk_numSocio=" + this.numSocio, entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                progressDialog.dismiss();
                String stringResponse = "";

                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    // Same expired-token handling as when starting a plan, except the request is
                    // recorded as 2 so that onTokenChange replays the finish call.
                    if(jsonResponse.has("status") && (jsonResponse.getInt("status") < 200 || jsonResponse.getInt("status") > 299)) {

                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymListExercisesActivity.this);
                        requestToReload = 2;
                        ((AccessTokenUtilities)mAccessTokenUtilities).generateAccessToken(VirtualGymListExercisesActivity.this, getApplicationContext(),progressDialog);


                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {

                    JSONObject json = new JSONObject(stringResponse);

                    // Flag 0 shows an error, and flag 1 applies the success below. Any other
                    // number shows nothing.
                    if (Integer.parseInt(json.getString("successFinishTrainingPlanOfClient")) == 0) {
                        Toast.makeText(getBaseContext(), R.string.finalize_train_error_toast_message, Toast.LENGTH_LONG).show();

                    } else if (Integer.parseInt(json.getString("successFinishTrainingPlanOfClient")) == 1) {
                        // Dropping the letter from the shared openPlans list makes isFinalize
                        // true, so updateFinalize swaps the finish label for the new-training one,
                        // and the adapter redraws its rows.
                        TrainingPlanLoader.openPlans.remove(String.valueOf(plano));
                        updateFinalize();
                        adapter.notifyDataSetChanged();

                        Toast.makeText(VirtualGymListExercisesActivity.this, getString(R.string.finalize_train_success_toast_message1) + plano + getString(R.string.finalize_train_success_toast_message2), Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    // Also reached when the body is not JSON or has no success key.
                    Toast.makeText(getBaseContext(), R.string.error_saving_train_data_toast_message, Toast.LENGTH_LONG).show();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                progressDialog.dismiss();
                Toast.makeText(getBaseContext(), R.string.error_saving_train_data_toast_message, Toast.LENGTH_LONG).show();
            }
        });
    }




    /**
     * Lists the stored plan names in a dialog. Choosing one rebuilds the exercise list for its
     * letter and switches back from the class map to the list.
     */
    public void escolherTipoValor(final ArrayList<String> planos){

        final ArrayList<String> nomeSpiner = new ArrayList<>();
        try {

            for (String s: planos){

                nomeSpiner.add(s);
            }

            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);

            builder.setTitle(R.string.select_train_plan)
                    .setItems(nomeSpiner.toArray(new CharSequence[nomeSpiner.size()]), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Example: "PLANO C" becomes "C" and the letter 'C'. An entry that is
                            // empty after removing "PLANO " is ignored. The button takes the raw
                            // entry as its text, which the last-char reader in the color code
                            // handler still reads as 'C'.
                            String nomePlano = nomeSpiner.get(which).replace("PLANO ", "");
                            if (nomePlano.isEmpty())
                                return;
                            spinnerPlanoTreino.setText(nomeSpiner.get(which));
                            plano = nomePlano.charAt(0);

                            // The same visibility switch as the plan-list button, so a letter
                            // picked while the class map is shown brings the list back.
                            expandableListExercisesListView.setVisibility(View.GONE);
                            linearLayoutExpandableList.setVisibility(View.GONE);

                            listViewExercises.setVisibility(View.VISIBLE);
                            belowPanel.setVisibility(View.VISIBLE);

                            listLoadCount = 0;
                            loadListOfExercises();
                            // The new letter may be open or closed, so the new/finish labels are
                            // recomputed.
                            updateFinalize();
                        }
                    });

            android.app.AlertDialog dialog = builder.create();
            dialog.show();
        } catch (Exception e){
            e.getStackTrace();
        }
    }

    /**
     * Colours the end date red once the current time is past the stored end date. An empty or
     * malformed value fails to parse and leaves the colour alone.
     */
    @SuppressLint("SimpleDateFormat")
    public void checkDateOfTraning(){

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        Date strDate = null;
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
        try {
            strDate = sdf.parse(sharedPreferences.getString("fimPlano", ""));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // parse yields midnight at the start of the end day, so any moment on that day already
        // counts as after it.
        if (strDate != null && new Date().after(strDate)){
            fimPlanoTextView.setTextColor(Color.RED);

            if ("DemoFitness".equals("ExampleClub") || "DemoFitness".equals("Tests")){
                try {
                    showAlertDialogMessage(getString(R.string.train_plan_expired_string_title), getString(R.string.train_plan_expired_string_message));
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Shows the stored body fat text and picks a coloured icon from sex, age and the value. Men
     * are matched when sex equals "M" in any case; any other value, including a missing one, uses
     * the second table.
     */
    public void calcularMG_Actual() {

        String massa_gorda = prefs.getString("massa_gorda", "---");

        // The value "---" (also when none is stored) or "null" means no measurement. A value that
        // is neither and not a number makes parseFloat throw out of this method.
        if (!massa_gorda.equalsIgnoreCase("---") && massa_gorda != null && !massa_gorda.equalsIgnoreCase("null")) {
            numIMC.setText("% M.G.: " + massa_gorda);
            float val_MG_atual = Float.parseFloat(massa_gorda);
            int age = 0;

            try {
                // A missing or non-number age stays 0, which falls into the first band.
                age = Integer.parseInt(prefs.getString("idade", ""));

            } catch (Exception excp) {
            }

            // Each table splits age into under 26, under 36, under 46, under 56 and older. Each
            // band has four inclusive upper limits for blue, green, yellow and orange, and red
            // above them. Example: sex "m", age 40, value 26.0 is in the under-46 band, above 25
            // and at most 29, which gives orange.
            if (prefs.getString("sexo", "").equalsIgnoreCase("M")) {
                if (age < 26) {
                    if (val_MG_atual <= 10) {
                        iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_blue));
                    } else if (val_MG_atual <= 16) {
                        iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_green));
                    } else if (val_MG_atual <= 20) {
                        iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_yellow));
                    } else if (val_MG_atual <= 24) {
                        iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_orange));
                    } else {
                        iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_red));
                    }
                } else if (age < 36) {
                    if (val_MG_atual <= 15) {
                        iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_blue));
                    } else if (val_MG_atual <= 20) {
                        iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_green));
                    } else if (val_MG_atual <= 22) {
                        iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_yellow));
                    } else if (val_MG_atual <= 24) {
                        iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_orange));
                    } else {
                        iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_red));
                    }
                } else if (age < 46) {
                    if (val_MG_atual <= 18) {
                        iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_blue));
                    } else if (val_MG_atual <= 23) {
                        iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_green));
                    } else if (val_MG_atual <= 25) {
                        iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_yellow));
                    } else if (val_MG_atual <= 29) {
                        iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_orange));
                    } else {
                        iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_red));
                    }
                } else if (age < 56) {
                    if (val_MG_atual <= 20) {
                        iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_blue));
                    } else if (val_MG_atual <= 25) {
                        iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_green));
                    } else if (val_MG_atual <= 27) {
                        iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_yellow));
                    } else if (val_MG_atual <= 30) {
                        iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_orange));
                    } else {
                        iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_red));
                    }
                } else {
                    if (val_MG_atual <= 21) {
                        iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_blue));
                    } else if (val_MG_atual <= 25) {
                        iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_green));
                    } else if (val_MG_atual <= 27) {
                        iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_yellow));
                    } else if (val_MG_atual <= 30) {
                        iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_orange));
                    } else {
                        iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_red));
                    }
                }
            } else {
                // Example for this table: age 20 and value 19 give blue, because the limit is
                // inclusive; 19.5 is green.
                if (age < 26) {
                    if (val_MG_atual <= 19) {
                        iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_blue));
                    } else if (val_MG_atual <= 25) {
                        iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_green));
                    } else if (val_MG_atual <= 28) {
                        iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_yellow));
                    } else if (val_MG_atual <= 31) {
                        iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_orange));
                    } else {
                        iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_red));
                    }
                } else if (age < 36) {
                    if (val_MG_atual <= 20) {
                        iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_blue));
                    } else if (val_MG_atual <= 25) {
                        iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_green));
                    } else if (val_MG_atual <= 29) {
                        iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_yellow));
                    } else if (val_MG_atual <= 33) {
                        iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_orange));
                    } else {
                        iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_red));
                    }
                } else if (age < 46) {
                    if (val_MG_atual <= 23) {
                        iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_blue));
                    } else if (val_MG_atual <= 29) {
                        iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_green));
                    } else if (val_MG_atual <= 32) {
                        iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_yellow));
                    } else if (val_MG_atual <= 36) {
                        iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_orange));
                    } else {
                        iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_red));
                    }
                } else if (age < 56) {
                    if (val_MG_atual <= 25) {
                        iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_blue));
                    } else if (val_MG_atual <= 31) {
                        iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_green));
                    } else if (val_MG_atual <= 34) {
                        iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_yellow));
                    } else if (val_MG_atual <= 38) {
                        iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_orange));
                    } else {
                        iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_red));
                    }
                } else {
                    if (val_MG_atual <= 26) {
                        iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_blue));
                    } else if (val_MG_atual <= 32) {
                        iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_green));
                    } else if (val_MG_atual <= 35) {
                        iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_yellow));
                    } else if (val_MG_atual <= 38) {
                        iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_orange));
                    } else {
                        iconIMC.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_imc_red));
                    }
                }
            }

        } else {
            // Without a measurement only the text is reset; the icon keeps whatever image it had.
            numIMC.setText("---");
        }
    }

    /**
     * Highlights the birthday panel and greets the member when today's day and month equal the
     * first two '-'-separated fields of the stored birth date, read as day then month. Leading
     * zeros do not matter because both sides go through parseInt.
     */
    @SuppressLint("SimpleDateFormat")
    public void checkBirthdayDateOfUser(){
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM");
            String currentDate = simpleDateFormat.format(new Date());

            String birthdayDate = prefs.getString("dataDeNascimento", "-");

            String[] arrayCurrentDate = new String[2];
            String[] arrayBirthdayDate = new String[2];


            // When either string lacks '-', the arrays keep null entries, parseInt(null) throws,
            // and the outer catch clears the background. The stored default "-" splits into an
            // empty array, so indexing it throws and ends the same way.
            if (!currentDate.contains("-") || !birthdayDate.contains("-")) {

                linearLayoutBirthday.setBackgroundResource(0);
            } else {
                arrayCurrentDate = currentDate.split("-");
                arrayBirthdayDate = birthdayDate.split("-");
            }

            // Cleared before the comparison so that a highlight from an earlier load does not stay
            // when today is not the birthday.
            linearLayoutBirthday.setBackgroundResource(0);

            // The month is compared first, then the day; both must match for the highlight.
            if (Integer.parseInt(arrayCurrentDate[1]) == Integer.parseInt(arrayBirthdayDate[1])) {
                if (Integer.parseInt(arrayCurrentDate[0]) == Integer.parseInt(arrayBirthdayDate[0])) {

                    linearLayoutBirthday.setBackgroundResource(R.drawable.background_parabens);

                    String gymName = "DemoFitness";

                    try {
                        showAlertDialogMessage(getString(R.string.congrats), getString(R.string.congrats_message1) + "\n\n" + gymName + getString(R.string.congrats_message2));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        } catch (Exception e) {
            linearLayoutBirthday.setBackgroundResource(0);
        }
    }



    /**
     * Rebuilds the list for the current letter. For 'Z' it fills the expandable weekday list; for
     * any other letter it makes one row per exercise. The flat adapter is created in both cases,
     * empty for 'Z', which makes the finished counter read 0/0.
     */
    private void loadListOfExercises() {

        listLoadCount++;
        items = new ArrayList<>();
        boolean verifica;
        int i = 0;
        int countImg = 0;

        // The list comes from the singleton for the current letter; ordering within the list is
        // kept as the store returns it.
        listExercises = planoTreino.receberListaExercicios(this.plano);

        listDataHeader = new ArrayList<>();
        listDataChild = new HashMap<>();

        List<ListViewItemClasses> segundaFeira = new ArrayList<>();
        List<ListViewItemClasses> tercaFeira = new ArrayList<>();
        List<ListViewItemClasses> quartaFeira = new ArrayList<>();
        List<ListViewItemClasses> quintaFeira = new ArrayList<>();
        List<ListViewItemClasses> sextaFeira = new ArrayList<>();
        List<ListViewItemClasses> sabado = new ArrayList<>();
        List<ListViewItemClasses> domingo = new ArrayList<>();

        if (this.plano == 'Z') {
            // Each entry of plan 'Z' is cast to AulasGrupo. Day numbers 0..6 map to WEEK_DAYS keys
            // 1..7, other numbers are skipped, and a non-number day throws.
            while (i < listExercises.size()) {

                SubPlanoTreino exercicioAula = listExercises.get(i);
                AulasGrupo aulas = (AulasGrupo) exercicioAula;

                verifica = false;

                if(Integer.parseInt(aulas.getdiaSemana()) == 0){

                    // A day's header is added the first time that day appears, so headers follow
                    // the order of first appearance. Example: classes on days 2, 0, 2 give headers
                    // WEEK_DAYS(3) then WEEK_DAYS(1), holding two classes and one class.
                    for (String s: listDataHeader) {

                        if(s.equals(ConstantsNew.WEEK_DAYS.get(1)))
                            verifica = true;
                    }

                    if(!verifica)
                        listDataHeader.add(ConstantsNew.WEEK_DAYS.get(1));

                    ListViewItemClasses listClasses = new ListViewItemClasses(aulas.getdiaSemana(), aulas.getHora(), aulas.getNome(), aulas.getDuracao(), aulas.getGastoCalorico(),
                            aulas.getLocalAtividade(), aulas.getNickname(), aulas.getNumFuncionario(), aulas.getFigura(),
                            aulas.getDescricaoBreve(), aulas.getCode(), aulas.getLotacaoTotal(), aulas.getObservacoes());

                    segundaFeira.add(listClasses);

                    // Putting the same list object again on each class just replaces the mapping
                    // with itself.
                    listDataChild.put(ConstantsNew.WEEK_DAYS.get(1), segundaFeira);
                }
                else if(Integer.parseInt(aulas.getdiaSemana()) == 1){

                    for (String s: listDataHeader) {

                        if(s.equals(ConstantsNew.WEEK_DAYS.get(2)))
                            verifica = true;
                    }

                    if(!verifica)
                        listDataHeader.add(ConstantsNew.WEEK_DAYS.get(2));

                    ListViewItemClasses listClasses = new ListViewItemClasses(aulas.getdiaSemana(), aulas.getHora(), aulas.getNome(), aulas.getDuracao(), aulas.getGastoCalorico(),
                            aulas.getLocalAtividade(), aulas.getNickname(), aulas.getNumFuncionario(), aulas.getFigura(),
                            aulas.getDescricaoBreve(), aulas.getCode(), aulas.getLotacaoTotal(), aulas.getObservacoes());

                    tercaFeira.add(listClasses);

                    listDataChild.put(ConstantsNew.WEEK_DAYS.get(2), tercaFeira);
                }
                else if(Integer.parseInt(aulas.getdiaSemana()) == 2){
                    for (String s: listDataHeader) {

                        if(s.equals(ConstantsNew.WEEK_DAYS.get(3)))
                            verifica = true;
                    }

                    if(!verifica)
                        listDataHeader.add(ConstantsNew.WEEK_DAYS.get(3));

                    ListViewItemClasses listClasses = new ListViewItemClasses(aulas.getdiaSemana(), aulas.getHora(), aulas.getNome(), aulas.getDuracao(), aulas.getGastoCalorico(),
                            aulas.getLocalAtividade(), aulas.getNickname(), aulas.getNumFuncionario(), aulas.getFigura(),
                            aulas.getDescricaoBreve(), aulas.getCode(), aulas.getLotacaoTotal(), aulas.getObservacoes());

                    quartaFeira.add(listClasses);

                    listDataChild.put(ConstantsNew.WEEK_DAYS.get(3), quartaFeira);
                }

                else if(Integer.parseInt(aulas.getdiaSemana()) == 3){
                    for (String s: listDataHeader) {

                        if(s.equals(ConstantsNew.WEEK_DAYS.get(4)))
                            verifica = true;
                    }

                    if(!verifica)
                        listDataHeader.add(ConstantsNew.WEEK_DAYS.get(4));

                    ListViewItemClasses listClasses = new ListViewItemClasses(aulas.getdiaSemana(), aulas.getHora(), aulas.getNome(), aulas.getDuracao(), aulas.getGastoCalorico(),
                            aulas.getLocalAtividade(), aulas.getNickname(), aulas.getNumFuncionario(), aulas.getFigura(),
                            aulas.getDescricaoBreve(), aulas.getCode(), aulas.getLotacaoTotal(), aulas.getObservacoes());

                    quintaFeira.add(listClasses);

                    listDataChild.put(ConstantsNew.WEEK_DAYS.get(4), quintaFeira);
                }
                else if(Integer.parseInt(aulas.getdiaSemana()) == 4){
                    for (String s: listDataHeader) {

                        if(s.equals(ConstantsNew.WEEK_DAYS.get(5)))
                            verifica = true;
                    }

                    if(!verifica)
                        listDataHeader.add(ConstantsNew.WEEK_DAYS.get(5));


                    ListViewItemClasses listClasses = new ListViewItemClasses(aulas.getdiaSemana(), aulas.getHora(), aulas.getNome(), aulas.getDuracao(), aulas.getGastoCalorico(),
                            aulas.getLocalAtividade(), aulas.getNickname(), aulas.getNumFuncionario(), aulas.getFigura(),
                            aulas.getDescricaoBreve(), aulas.getCode(), aulas.getLotacaoTotal(), aulas.getObservacoes());

                    sextaFeira.add(listClasses);

                    listDataChild.put(ConstantsNew.WEEK_DAYS.get(5), sextaFeira);
                }
                else if(Integer.parseInt(aulas.getdiaSemana()) == 5){

                    for (String s: listDataHeader) {

                        if(s.equals(ConstantsNew.WEEK_DAYS.get(6)))
                            verifica = true;
                    }

                    if(!verifica)
                        listDataHeader.add(ConstantsNew.WEEK_DAYS.get(6));


                    ListViewItemClasses listClasses = new ListViewItemClasses(aulas.getdiaSemana(), aulas.getHora(), aulas.getNome(), aulas.getDuracao(), aulas.getGastoCalorico(),
                            aulas.getLocalAtividade(), aulas.getNickname(), aulas.getNumFuncionario(), aulas.getFigura(),
                            aulas.getDescricaoBreve(), aulas.getCode(), aulas.getLotacaoTotal(), aulas.getObservacoes());

                    sabado.add(listClasses);

                    listDataChild.put(ConstantsNew.WEEK_DAYS.get(6), sabado);
                }
                else if(Integer.parseInt(aulas.getdiaSemana()) == 6){

                    for (String s: listDataHeader) {

                        if(s.equals(ConstantsNew.WEEK_DAYS.get(7)))
                            verifica = true;
                    }

                    if(!verifica)
                        listDataHeader.add(ConstantsNew.WEEK_DAYS.get(7));


                    ListViewItemClasses listClasses = new ListViewItemClasses(aulas.getdiaSemana(), aulas.getHora(), aulas.getNome(), aulas.getDuracao(), aulas.getGastoCalorico(),
                            aulas.getLocalAtividade(), aulas.getNickname(), aulas.getNumFuncionario(), aulas.getFigura(),
                            aulas.getDescricaoBreve(), aulas.getCode(), aulas.getLotacaoTotal(), aulas.getObservacoes());

                    domingo.add(listClasses);

                    listDataChild.put(ConstantsNew.WEEK_DAYS.get(7), domingo);
                }

                i++;
            }

            // A local adapter built from the headers and per-day lists; the field of the same name
            // is not assigned here.
            CustomExpandableListViewTrainingClassesAdapter listAdapter = new CustomExpandableListViewTrainingClassesAdapter(this, listDataHeader, listDataChild);

            expandableListExercisesListView.setAdapter(listAdapter);

            // Every day group is expanded after setAdapter, so all classes show without tapping a
            // header.
            for(int j=0; j < listAdapter.getGroupCount(); j++)
                expandableListExercisesListView.expandGroup(j);

        } else {

            // Localised label prefixes that are placed directly before each value, e.g. the series
            // label followed by "3".
            String serie = getString(R.string.edit_train_plan_60);
            String carga = getString(R.string.edit_train_plan_62);
            String tempo = getString(R.string.edit_train_plan_56);
            String repeticoes = getString(R.string.edit_train_plan_61);
            String intervalo = getString(R.string.edit_train_plan_63);
            String velocidade = getString(R.string.edit_train_plan_65);
            String inclnivel = getString(R.string.edit_train_plan_67);
            String fc = getString(R.string.edit_train_plan_68);

            while (i < listExercises.size()) {
                SubPlanoTreino exercicio = listExercises.get(i);
                String campos1 = "";
                String campos2 = "";
                String maquina = "";
                String observacoes = "";
                String disC = "";
                String freqC = "";
                String calC = "";
                String cargaE = "";
                String repetTF = "";
                String CargaRmM = "";
                String[][] labels = null;

                // The type is chosen by the runtime class's simple name, ignoring case. An entry
                // of any other class still gets a row, with empty fields and null labels.
                if (exercicio.getClass().getSimpleName().equalsIgnoreCase("TreinoFuncional")) {
                    TreinoFuncional exe = (TreinoFuncional) exercicio;

                    // campos1 and campos2 are the left and right text columns, separated by
                    // newlines. labels holds the same values as label/value rows in the order
                    // series, repetitions, load, interval, time.
                    campos1 += serie + exe.getSeries() + "\n" + carga + exe.getCarga() + "\n" + tempo + exe.getTempo();
                    campos2 += repeticoes + exe.getRepeticoes() + "\n" + intervalo + exe.getIntervalo();

                    labels = new String[5][2];
                    labels[0][0] = serie; labels[0][1] = exe.getSeries();
                    labels[1][0] = repeticoes; labels[1][1] = exe.getRepeticoes();
                    labels[2][0] = carga; labels[2][1] = exe.getCarga();
                    labels[3][0] = intervalo; labels[3][1] = exe.getIntervalo();
                    labels[4][0] = tempo; labels[4][1] = exe.getTempo();
                    cargaE = exe.getRegCarga();
                    repetTF = exe.getRegRepeticoes();
                }
                if (exercicio.getClass().getSimpleName().equalsIgnoreCase("CardioFitness")) {
                    CardioFitness exe = (CardioFitness) exercicio;

                    campos1 += velocidade + exe.getVelocidade() + "\n" + inclnivel + exe.getInclinacaoNivel();
                    campos2 += tempo + exe.getTempo() + "\n" + fc + exe.getFCT();

                    labels = new String[4][2];
                    labels[0][0] = velocidade; labels[0][1] = exe.getVelocidade();
                    labels[1][0] = tempo; labels[1][1] = exe.getTempo();
                    labels[2][0] = inclnivel; labels[2][1] = exe.getInclinacaoNivel();
                    labels[3][0] = fc; labels[3][1] = exe.getFCT();
                    disC = exe.getRegDistancia();
                    freqC = exe.getRegFrequenciaCardiaca();
                    calC = exe.getRegCalorias();
                }
                if (exercicio.getClass().getSimpleName().equalsIgnoreCase("Musculacao")) {
                    Musculacao exe = (Musculacao) exercicio;

                    // A machine number of "0" gives no machine line; any other number is formatted
                    // into the localised text.
                    if(!exe.getNumeroMaquina().equals("0"))
                        maquina = String.format(getString(R.string.edit_train_plan_73), exe.getNumeroMaquina());

                    campos1 += serie + exe.getSeries() + "\n" + carga + exe.getCarga();
                    campos2 += repeticoes + exe.getRepeticoes() + "\n" + intervalo + exe.getIntervalo();

                    labels = new String[4][2];
                    labels[0][0] = serie; labels[0][1] = exe.getSeries();
                    labels[1][0] = repeticoes; labels[1][1] = exe.getRepeticoes();
                    labels[2][0] = carga; labels[2][1] = exe.getCarga();
                    labels[3][0] = intervalo; labels[3][1] = exe.getIntervalo();
                    cargaE = exe.getRegCarga();
                    CargaRmM = exe.getRegCargaRM();
                }
                if (exercicio.getClass().getSimpleName().equalsIgnoreCase("Alongamentos")) {
                    Alongamentos exe = (Alongamentos) exercicio;

                    // Stretching rows carry only series and time; all their record fields stay
                    // empty.
                    campos1 += serie + exe.getSeries();
                    campos2 += tempo + exe.getTempo();

                    labels = new String[2][2];
                    labels[0][0] = serie; labels[0][1] = exe.getSeries();
                    labels[1][0] = tempo; labels[1][1] = exe.getTempo();
                }

                // Notes are shown unless empty or a single "-".
                if (!exercicio.getObservacoes().isEmpty() && !exercicio.getObservacoes().equalsIgnoreCase("-"))
                    observacoes += exercicio.getObservacoes();

                ListViewItem listViewItem = new ListViewItem(exercicio.getImageExercise(), exercicio.getNome(), maquina, campos1, campos2, observacoes, exercicio.getSequencia(), exercicio.getClass().getSimpleName(), exercicio.getPlano(), cargaE, repetTF, CargaRmM, disC,calC,freqC, exercicio.getLastRecord());
                listViewItem.labels = labels;
                listViewItem.videoLink = exercicio.getVideo();
                listViewItem.finalizado = exercicio.getFinalizado();
                listViewItem.datafinalizado = exercicio.getDatafinalizado();
                // The row keeps its source exercise so that registTrainingData can read its main
                // category.
                listViewItem.subPlanoTreino = exercicio;
                items.add(listViewItem);

                i++;


                // contador para saber quantos exercicios não tem imagem
                if (exercicio.getImageExercise() == null)
                    countImg++;
            }
        }

        // numSocio must parse as an int here as well; the adapter gets the same plan id and member
        // that this screen uses.
        adapter = new CustomListViewExercisesAdapter(this, items, id_planoTreino, Integer.parseInt(numSocio));
        listViewExercises.setAdapter(adapter);

        // Recounted each time the rows are rebuilt.
        this.updateFinalizados();

        // ClickListener ListView

        listViewExercises.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                RelativeLayout itemRelativeLayoutExercisesClosed = view.findViewById(R.id.itemRelativeLayoutExercisesClosed);
                String selectedValueSequence;
                String selectedTypePlan;

                // A tap opens the exercise screen only while the row's
                // itemRelativeLayoutExercisesClosed view is not visible; taps while it is visible
                // do nothing here.
                if (itemRelativeLayoutExercisesClosed.getVisibility() != View.VISIBLE) {

                    TextView textViewSeq = view.findViewById(R.id.itemTextViewSequence);
                    // The sequence and type come from the tapped row's text views, not from items.
                    selectedValueSequence = textViewSeq.getText().toString();

                    TextView textViewTypePlan = view.findViewById(R.id.itemTextViewTypePlan);
                    selectedTypePlan = textViewTypePlan.getText().toString();

                    Intent mainActivityIntent = new Intent(getApplicationContext(), VirtualGymMainActivity.class);

                    mainActivityIntent.putExtra("numSocio", numSocio);
                    mainActivityIntent.putExtra("resultTypePlan", selectedTypePlan);
                    mainActivityIntent.putExtra("resultFromExercises", selectedValueSequence);
                    // The letter goes as a char extra and the plan id as an Integer, while
                    // numSocio stays a string here.
                    mainActivityIntent.putExtra("resultPlan", plano);
                    mainActivityIntent.putExtra("id_planoTreino", id_planoTreino);


                    startActivity(mainActivityIntent);
                }
            }
        });
    }

    int nFinalizados = 0;
    int nTotal = 0;

    @Override
    public void updateFinalizados() {

        nFinalizados = 0;
        nTotal = 0;
        for (ListViewItem item :
                items) {
            if (item.finalizado)
                nFinalizados++;
            nTotal++;
        }

        exerciciosFinalizadosTextView.setText(getString(R.string.exercises_finalized_text_view_label) + nFinalizados + "/" + nTotal);

    }

    /**
     * Exactly one of the two labels is visible: new training when the letter is closed, finish
     * training when it is open.
     */
    public void updateFinalize() {
        if (this.isFinalize()) {
            this.novoTreinoTextView.setVisibility(View.VISIBLE);
            this.finalizarTreinoTextView.setVisibility(View.GONE);
        } else{
            this.novoTreinoTextView.setVisibility(View.GONE);
            this.finalizarTreinoTextView.setVisibility(View.VISIBLE);
        }
    }

    public boolean isFinalize() {
        // Example: with openPlans holding "A" and "C", letter 'B' counts as finished and 'A' as
        // open.
        return !TrainingPlanLoader.openPlans.contains(String.valueOf(plano));
    }

    /**
     * Data for one exercise row. The constructor sets the display and record fields, while labels,
     * videoLink, finalizado, datafinalizado and subPlanoTreino are assigned after construction by
     * loadListOfExercises.
     */
    public static class ListViewItem {
        public Bitmap image;
        public String title;
        public String camposLeft;
        public String camposRight;
        public String maquina;
        public String regCarga;
        public String regRepeticoesTF;
        public String regCargaRMM;
        public String regDistanciaC;
        public String regCaloriasC;
        public String regFrequenciaCardiacaC;
        public String sequence;
        public String observacoes;
        public String typePlan;
        public String videoLink;
        public Boolean finalizado;
        public Date datafinalizado;
        public String[][] labels;
        public char plano;
        public SubPlanoTreino subPlanoTreino;
        public ArrayList<SubPlanoTreino.Record> lastRecord;

        /**
         * The argument order differs from the field order (machine comes before the columns), so
         * callers must match it exactly.
         */
        public ListViewItem(Bitmap image, String title, String maquina, String camposLeft, String camposRight, String observacoes, String sequence, String typePlan, char plano, String regCarga, String regRepeticoesTF, String regCargaRMM, String regDistanciaC, String regCaloriasC, String regFrequenciaCardiacaC, ArrayList<SubPlanoTreino.Record> lastRecord) {
            super();
            this.image = image;
            this.title = title;
            this.maquina = maquina;
            this.camposLeft = camposLeft;
            this.camposRight = camposRight;
            this.observacoes = observacoes;
            this.sequence = sequence;
            this.typePlan = typePlan;
            this.plano = plano;
            this.regCarga = regCarga;
            this.regRepeticoesTF = regRepeticoesTF;
            this.regDistanciaC = regDistanciaC;
            this.regCaloriasC = regCaloriasC;
            this.regFrequenciaCardiacaC = regFrequenciaCardiacaC;
            this.regCargaRMM = regCargaRMM;
            this.lastRecord = lastRecord;
        }
    }

    /**
     * Data for one group class in the expandable list, built only by loadListOfExercises;
     * videoLink is never set by the constructor.
     */
    public static class ListViewItemClasses {
        String diaSemana;
        public String hora;
        public String descricaoAula;
        public String duracao;
        String gastoCalorico;
        public String localAtividade;
        public String nickname;
        public String numFuncionario;
        String descricao_breve;
        String nome_imagem;
        public String code;
        String lotacaoTotal;
        public String videoLink;
        public String observacoes;


        /**
         * nome_imagem comes before descricao_breve in the parameters, matching the call that
         * passes getFigura and then getDescricaoBreve.
         */
        ListViewItemClasses(String diaSemana, String hora, String descricaoAula, String duracao, String gastoCalorico, String localAtividade,
                            String nickname, String numFuncionario, String nome_imagem, String descricao_breve, String code, String lotacaoTotal, String observacoes) {
            super();
            this.diaSemana = diaSemana;
            this.hora = hora;
            this.descricaoAula = descricaoAula;
            this.duracao = duracao;
            this.gastoCalorico = gastoCalorico;
            this.localAtividade = localAtividade;
            this.nickname = nickname;
            this.numFuncionario = numFuncionario;
            this.descricao_breve = descricao_breve;
            this.code = code;
            this.lotacaoTotal = lotacaoTotal;
            this.nome_imagem = nome_imagem;
            this.observacoes = observacoes;
        }
    }

    @Override
    public void registTrainingData(ListViewItem item) {
        Intent insertDataScreen = new Intent(getApplicationContext(), VirtualGymInsertDataActivity.class);
        insertDataScreen.putExtra("nomeExercicio", item.title);
        insertDataScreen.putExtra("id_planoTreino", this.id_planoTreino);
        insertDataScreen.putExtra("exerciseMainCategory", item.subPlanoTreino.exerciseMainCategory);
        // The exercise id is looked up by the row title; when the lookup returns null, the extra
        // is left out.
        String idExercicio = this.planoTreino.receberIdExerciciosPorNome(item.title);
        if (idExercicio != null)
            insertDataScreen.putExtra("idExercicio", idExercicio);
        insertDataScreen.putExtra("numSocio", numSocio);
        // Each class simple name is translated to the fixed upper-case type text that the insert
        // screen receives.
        switch (item.typePlan) {
            case "TreinoFuncional":
                insertDataScreen.putExtra("tipoPlanoTreino", "TREINO FUNCIONAL");
                break;
            case "Musculacao":
                insertDataScreen.putExtra("tipoPlanoTreino", "MUSCULAÇÃO");
                break;
            case "CardioFitness":
                insertDataScreen.putExtra("tipoPlanoTreino", "CARDIO FITNESS");
                break;
            default:
                return;
        }
        char plano = item.plano;
        String sequence = item.sequence;
        // The letter comes from the row, not from the screen's current plano.
        insertDataScreen.putExtra("plano", plano);
        insertDataScreen.putExtra("sequence", sequence);
        startActivityForResult(insertDataScreen, 1);
    }

    @Override
    public void showAlertDialogMessage(String title, String message) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);

        android.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public ArrayList<String> getOpenPlans(){
        return TrainingPlanLoader.openPlans;
    }


    @Override
    public void onTokenChange(Integer res) {

        if (res == 1) {
            if (requestToReload != null) {
                if (requestToReload == 1) {
                    this.startTrainingPlanRequest();
                }

                if(requestToReload == 2){
                    this.finalizeTrainingPlanRequestAux();
                }
            }
            // Cleared after the replay has started; a replay that fails again sets it anew before
            // this line runs.
            requestToReload = null;
        } else{

            ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();
            planoTreino.removeSingletonInstance();

            getSharedPreferences("com.ovg_manager", MODE_PRIVATE);

            Intent loginScreen = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);

            loginScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(loginScreen);
            finish();
        }
    }
}
