package com.syrevan.Academia20;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.Academia20.library.CustomAppCompatActivity;
import com.syrevan.Academia20.library.LayoutUtilities;
import com.syrevan.Academia20.library.RestClient;
import com.syrevan.Academia20.library.TrainingPlanConfigSingleton;
import com.syrevan.Academia20.library.TrainingPlanInfo;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymManageTrainPlanAtivity extends CustomAppCompatActivity {

    /**
     * These are static, so their values stay shared across instances of this activity.
     */
    public static int lastAddedId = -1;
    public static int PositionOfDraggedItem = -1;

    private void importarAssets(){
        buttonChoosePlanType = (Button) findViewById(R.id.buttonChoosePlanType);
        LayoutUtilities.setRightDrawable(this.getApplicationContext(),buttonChoosePlanType,R.drawable.substituir_menu, LayoutUtilities.dp2px(this.getApplicationContext(),15));
        imageViewEditType = (ImageView) findViewById(R.id.imageViewEditType);
        imageViewAddType = (ImageView) findViewById(R.id.imageViewAddType);
        textViewNumber = (TextView) findViewById(R.id.textViewNumber);
        textViewName = (TextView) findViewById(R.id.textViewName);
        inicioPlanoTextView = (TextView) findViewById(R.id.inicioPlanoTextView);
        fimPlanoTextView = (TextView) findViewById(R.id.fimPlanoTextView);
        imageButtonEditGeneralInfo = (ImageButton) findViewById(R.id.imageButtonEditGeneralInfo);
        listExercisesListView = (ListView) findViewById(R.id.listExercisesListView);
        buttonGuardar = (Button) findViewById(R.id.buttonGuardar);
        imageButtonSingleSelection = (ImageButton) findViewById(R.id.imageButtonSingleSelection);
        imageButtonMultipleSelection = (ImageButton) findViewById(R.id.imageButtonMultipleSelection);
        textViewEditParameters = (TextView) findViewById(R.id.textViewEditParameters);
        viewAux = (View) findViewById(R.id.viewAux);
    }

    /**
     * With a single plan type the selector button is inert; otherwise it opens a dialog listing
     * every plan type with its number of exercises or group classes.
     */
    private void setTypePlansLayout(){
        // With zero or one plan type, the click does nothing and the drawable is transparent, so
        // the selector looks like a plain label.
        if (tiposPlanos.size() <= 1) {
            LayoutUtilities.setRightDrawable(this.getApplicationContext(),buttonChoosePlanType,R.drawable.transparent, LayoutUtilities.dp2px(this.getApplicationContext(),15));
            buttonChoosePlanType.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }
        else {
            LayoutUtilities.setRightDrawable(this.getApplicationContext(),buttonChoosePlanType,R.drawable.substituir_menu, LayoutUtilities.dp2px(this.getApplicationContext(),15));
            buttonChoosePlanType.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ArrayList<String> tiposPlanosAux = new ArrayList<>();
                    int i = 0;
                    for (TrainingPlanConfigSingleton.Item item : tiposPlanos) {
                        String desc = item.desc;
                        // A description of one character, such as "A", is put into a formatted
                        // label. Longer descriptions are used as they are.
                        if (desc.length() == 1)
                            desc = String.format(getString(R.string.VirtualGymMainActivity_1), desc);
                        // i counts the position in tiposPlanos, so the count matches the plan type
                        // at the same index, the one that becomes indexTiposPlanos when chosen.
                        desc = desc + " (" + getNumberOfExercisesOrGroupClasses(i) + ")";
                        tiposPlanosAux.add(desc);
                        i++;
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymManageTrainPlanAtivity.this);
                    builder.setTitle(R.string.select_plan_type_label)
                            .setItems(tiposPlanosAux.toArray(new CharSequence[tiposPlanosAux.size()]),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            indexTiposPlanos = which;
                                            changePlanType();
                                        }
                                    });
                    builder.create().show();
                }
            });
        }
    }

    HashMap<Integer, ArrayList<TrainingPlanConfigSingleton.Item>> exercises = new HashMap<>();
    HashMap<Integer, ArrayList<TrainingPlanConfigSingleton.Item>> exercisesTemp = new HashMap<>();

    TrainingPlanConfigSingleton trainingPlanConfigSingleton = TrainingPlanConfigSingleton.getSingletonInstance();
    boolean accessPermission = false;

    ArrayList<TrainingPlanConfigSingleton.Item> standardTraininingPlan = new ArrayList<>();
    TrainingPlanConfigSingleton.Item itemToChange;
    SharedPreferences prefs;

    public Boolean exitDialogFlag=false;



    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.manage_train_plan);

        prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

        // set screen orientation
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= 3) {
            // on a large screen device ...
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }


        importarAssets();

        b = getIntent().getExtras();
        if (b != null) {
            // Keys that are missing default to 0 or false. edit stays null when there are no
            // extras, and "if (!edit)" below would then throw on unboxing.
            numEsquema = b.getInt("numEsquema");
            numSocio = b.getInt("numSocio");
            edit = b.getBoolean("edit");
            if(b.containsKey("trainingPlanInfo"))
                trainingPlanInfo = (TrainingPlanInfo)b.getSerializable("trainingPlanInfo");
        }
        if(trainingPlanInfo!=null) {
            name = trainingPlanInfo.nomePlano;
            inicio = trainingPlanInfo.inicio;
            fim = trainingPlanInfo.fim;
            notasCliente = trainingPlanInfo.observacoes;
            notasProf = trainingPlanInfo.observacoesProfessor;
            globalParameters = trainingPlanInfo.parametros;
            globalObjetives = trainingPlanInfo.objectivos;
        }
        else {
            // A new plan runs from today until today plus prolongamentoPlanoTreino days. For
            // example, 30 days from 2000-01-01 gives 2000-01-31.
            SimpleDateFormat DATE_FORMAT_AUX = new SimpleDateFormat("yyyy-MM-dd");
            Calendar cal = Calendar.getInstance();
            inicio=DATE_FORMAT_AUX.format(cal.getTime());
            cal.add(Calendar.DATE, trainingPlanConfigSingleton.prolongamentoPlanoTreino);
            fim=DATE_FORMAT_AUX.format(cal.getTime());
        }
        // When creating, the plan starts with the first default alternative, or with type "A" if
        // there are none, so tiposPlanos always has at least one entry. When editing, the types
        // come from getTrainingPlan.
        if (!edit) {
            // only the first default alternative is added
            for (TrainingPlanConfigSingleton.Item alt:trainingPlanConfigSingleton.defaultPlanAlternatives){
                addType(alt.desc, new ArrayList<Integer>(), new ArrayList<Integer>());
                break;
            }
            if (tiposPlanos.size() == 0)
                addType("A", new ArrayList<Integer>(), new ArrayList<Integer>());
            setInitalLayout();
        } else {
            getTrainingPlan();
        }
        getSupportActionBar().setTitle(edit ? getString(R.string.edit_plan_label) :
                getString(R.string.create_plan_label));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onBackPressed() {
        // Back and the up arrow both go through exitDialog instead of closing straight away.
        exitDialog();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.training_plan_edit_menu, menu);

        menu.findItem(R.id.itemAddExercise).setVisible(false);


        // Both submenus and their nested submenus use id 999999 so that onOptionsItemSelected does
        // not treat them as plan indexes while the list is shorter than that.
        final SubMenu subMenuPreDef = menu.addSubMenu(Menu.NONE,999999,Menu.NONE, R.string.predef_plans);

        final SubMenu subMenuPreDefClub = menu.addSubMenu(Menu.NONE,999999,Menu.NONE, R.string.predef_planclub);


        HashMap<Integer, ArrayList<TrainingPlanConfigSingleton.Item>> subMenuPreDefHierchy = new HashMap<>();

        HashMap<Integer, HashMap<Integer, ArrayList<TrainingPlanConfigSingleton.Item>>> subMenuPreDefGymHierchy = new HashMap<>();

        SharedPreferences prefs = this.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

        RequestParams params = new RequestParams();
        params.put("fk_numFuncionario", prefs.getString("numFuncionario",""));

        // The token is set before the request. If no token is stored, the literal "accessToken" is
        // sent.
        RestClient.currentToken =  this.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken","accessToken");

        RestClient
                .get("apiTrainingPlan.php?method=getStandardTrainingPlans", params, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        String stringResponse = "";

                        try {
                            // If decoding fails, stringResponse stays empty and the JSONObject
                            // constructor then throws JSONException, which is caught below.
                            stringResponse = new String(response, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        try {
                            JSONObject jsonResponse = new JSONObject(stringResponse);


                            // The request succeeded only when this flag is exactly 1; any other
                            // value leaves the menus without predefined plans and accessPermission
                            // unchanged.
                            if (Integer.valueOf(jsonResponse.getInt("successGetStandardTrainingPlans")).intValue() == 1) {


                                JSONArray getStandardTrainingPlans = jsonResponse.getJSONArray("getStandardTrainingPlans");

                                for (int i = 0; i < getStandardTrainingPlans.length(); i++) {
                                    JSONObject row = getStandardTrainingPlans.getJSONObject(i);

                                    final TrainingPlanConfigSingleton.Item standardPlan = new TrainingPlanConfigSingleton.Item(0,
                                            row.getInt("idPlanoTreino"),row.getString("nomePlano"));

                                    // personal plans of this employee, grouped by objective
                                    if(row.getString("ginasios").equals("null") && row.getString("fk_numFuncionario").equals(prefs.getString("numFuncionario","")))
                                    {
                                        standardTraininingPlan.add(standardPlan);
                                        JSONArray objetives = row.getJSONObject("planGlobalParameters").getJSONArray("objetives");
                                        for(int j=0;j<objetives.length();j++)
                                        {
                                            Integer o = objetives.getInt(j);

                                            if (!subMenuPreDefHierchy.containsKey(o))
                                                subMenuPreDefHierchy.put(o,new ArrayList<TrainingPlanConfigSingleton.Item>());

                                            subMenuPreDefHierchy.get(o).add(standardPlan);
                                        }

                                    }
                                    // club plans, grouped by gym and then by objective
                                    else if(!row.getString("ginasios").equals("null") && row.getString("fk_numFuncionario").equals("null"))
                                    {
                                        standardTraininingPlan.add(standardPlan);

                                        JSONArray ginasios = row.getJSONArray("ginasios");

                                        for(int j=0;j<ginasios.length();j++)
                                        {
                                            Integer gym = ginasios.getInt(j);
                                            if (!subMenuPreDefGymHierchy.containsKey(gym))
                                                subMenuPreDefGymHierchy.put(gym,new HashMap<Integer, ArrayList<TrainingPlanConfigSingleton.Item>>());

                                            JSONArray objetives = row.getJSONObject("planGlobalParameters").getJSONArray("objetives");
                                            for(int k=0;k<objetives.length();k++)
                                            {
                                                Integer o = objetives.getInt(k);

                                                if (!subMenuPreDefGymHierchy.get(gym).containsKey(o))
                                                    subMenuPreDefGymHierchy.get(gym).put(o,new ArrayList<TrainingPlanConfigSingleton.Item>());

                                                subMenuPreDefGymHierchy.get(gym).get(o).add(standardPlan);
                                            }
                                        }
                                    }

                                }

                                TrainingPlanConfigSingleton trainingPlanConfigSingleton = TrainingPlanConfigSingleton.getSingletonInstance();

                                // Submenus follow the order of the configured objectives, not the
                                // order of the server rows. Objectives with no plans get no
                                // submenu.
                                for (TrainingPlanConfigSingleton.Item obj:trainingPlanConfigSingleton.objectives) {
                                    if(subMenuPreDefHierchy.containsKey(obj.id)) {
                                        SubMenu subMenu =subMenuPreDef.addSubMenu(Menu.NONE,999999,Menu.NONE, obj.desc);

                                        for (TrainingPlanConfigSingleton.Item standPlan : subMenuPreDefHierchy.get(obj.id))
                                        {
                                            // The item id is the plan's index in
                                            // standardTraininingPlan, which onOptionsItemSelected
                                            // uses to find the plan again. A plan listed under
                                            // several objectives or gyms gets the same id in each
                                            // submenu.
                                            subMenu.add(Menu.NONE, standardTraininingPlan.indexOf(standPlan), Menu.NONE,
                                                    standPlan.desc);
                                        }


                                    }
                                }

                                // listOfGyms is split on ";" and each name is looked up again in
                                // prefs to get its gym id, with "0" when the name is missing. A
                                // value that is not numeric makes Integer.valueOf throw
                                // NumberFormatException, which the JSONException catch does not
                                // handle.
                                String gyms = prefs.getString("listOfGyms", "");
                                for (String s : gyms.split(";")){
                                    Integer g = Integer.valueOf(prefs.getString(s, "0"));
                                    if(subMenuPreDefGymHierchy.containsKey(g)) {
                                        SubMenu subMenu =subMenuPreDefClub.addSubMenu(Menu.NONE,999999,Menu.NONE, s);

                                        for (TrainingPlanConfigSingleton.Item obj:trainingPlanConfigSingleton.objectives) {
                                            if(subMenuPreDefGymHierchy.get(g).containsKey(obj.id)) {
                                                SubMenu subMenu2 =subMenu.addSubMenu(Menu.NONE,999999,Menu.NONE,obj.desc);

                                                for (TrainingPlanConfigSingleton.Item standPlan : subMenuPreDefGymHierchy.get(g).get(obj.id)) {
                                                    subMenu2
                                                            .add(Menu.NONE, standardTraininingPlan.indexOf(standPlan), Menu.NONE,
                                                            standPlan.desc);
                                                }
                                            }
                                        }


                                    }
                                }

                                // If the field is missing, access is false. A failed request
                                // leaves the earlier value.
                                accessPermission = jsonResponse.has("accessPermission") && jsonResponse.getBoolean("accessPermission");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] errorResponse, Throwable e) {

                    }
                });



        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Integer id = item.getItemId();

        if (id == android.R.id.home) {
            exitDialog();
            return true;
        }
        else if (id == R.id.itemSaveAsPreDefined)
        {
            savePlanAsPreDefinedDialog();
        }
        else
        {
            // predefined plan items use their index in standardTraininingPlan as id
            if(standardTraininingPlan.size() > item.getItemId())
            {

                // The first predefined plan chosen while creating a plan is loaded with false and
                // sets exitDialogFlag. Every later choice, and every choice while editing, is
                // loaded with true.
                if(!exitDialogFlag && !edit) {
                    exitDialogFlag=true;
                    getPreDefTrainingPlan(false,standardTraininingPlan.get(item.getItemId()));
                }
                else
                    getPreDefTrainingPlan(true, standardTraininingPlan.get(item.getItemId()));

            }
        }

        return super.onOptionsItemSelected(item);
    }




    Boolean edit;
    Bundle b;
    TrainingPlanInfo trainingPlanInfo;



    int numEsquema = 0;

    Integer numSocio;
    String name = "";
    String inicio = "";
    String fim = "";
    String notasCliente = "";
    String notasProf = "";
    ArrayList<Integer> globalParameters = new ArrayList<>();
    ArrayList<Integer> globalObjetives = new ArrayList<>();


    ProgressDialog progressDialog;

    int indexTiposPlanos = 0;
    ArrayList<TrainingPlanConfigSingleton.Item> tiposPlanos = new ArrayList<>();
    ArrayList<TrainingPlanConfigSingleton.Item> tiposPlanosTemp = new ArrayList<>();

    CustomAdapter adapter;
    ArrayList<TrainingPlanConfigSingleton.Item> aux;


    Button buttonChoosePlanType;

    ImageView imageViewEditType,imageViewAddType;
    ImageButton imageButtonEditGeneralInfo,imageButtonSingleSelection,imageButtonMultipleSelection;
    TextView textViewNumber,textViewName,inicioPlanoTextView,fimPlanoTextView;


    TextView textViewEditParameters;
    View viewAux;

    ListView listExercisesListView;
    JSONObject jsonResponseTemp;
    Button buttonGuardar;

    public int initialPositon;
    TrainingPlanConfigSingleton.Item itemToAddAlternatives;
    TrainingPlanConfigSingleton.Item itemToEdit;

    ArrayList<String> preDefSelectedGyms;
    Boolean preDefToReload;
    Boolean saveInTemporyArrayToReload = false;
    Integer id_planoTreinoToReload;
    private boolean isBeingSaved=false;

    String preDefPlanName = "";
    Boolean clubPlan = false;
    String nomePlanoToLoad = "";
    boolean multipleSelection = false;
    ArrayList<TrainingPlanConfigSingleton.Item> itemsToChange = null;
    boolean firstTime = true;
    public int PositionOfItemDraggedOver = -1;
    public int pos = 0;


}
