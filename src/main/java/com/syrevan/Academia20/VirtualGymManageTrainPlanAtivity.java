/*
 * Builds and saves a training plan for a member, or a reusable predefined plan, as a list of plan
 * types, each holding phases, sets, exercises, group classes and alternative exercises. A new plan
 * gets one default type and its layout at once. An edited plan is fetched first, and processJson
 * rebuilds tiposPlanos and the exercises map, keyed by type position, before laying out the
 * screen. Every change ends in changePlanType, which relabels the type button and has setAdapter
 * flatten the current type into one ListView with "ghost" rows for adding. Sub-screens return
 * through onActivityResult, which relies on itemToEdit, itemToChange, itemToAddAlternatives or
 * itemsToChange having been set just before the launch. save serialises types, phases, plan info
 * and elements, in list order, into one JSON post.
 */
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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import java.util.Arrays;
import android.content.Intent;
import java.util.Date;
import java.util.Iterator;
import android.graphics.Paint;
import com.syrevan.Academia20.library.Constants;
import cz.msebera.android.httpclient.entity.StringEntity;
import android.view.DragEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Toast;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import com.syrevan.Academia20.library.ConstantsNew;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import android.graphics.Color;
import android.view.MotionEvent;

/**
 * Screen for editing a training plan: plan types, each with its own tree of exercises, sets and
 * phases, kept in tiposPlanos and the exercises map keyed by type index.
 *
 * Editor screen for the phases, sets, exercises and group classes of a training plan. It flattens
 * the tree for the current plan type into one ListView and sends every add or edit through the
 * general-info and add-exercise screens.
 *
 * Screen for arranging a training plan as one list of phases, sets, exercises, group classes and
 * alternative exercises ("exerciseEq"), with drag-to-reorder, collapse/expand and per-row option
 * menus.
 */
public class VirtualGymManageTrainPlanAtivity extends CustomAppCompatActivity {

    /**
     * These are static, so their values stay shared across instances of this activity.
     *
     * Ids for items created on this screen count down from -1, so they never collide with the
     * positive ids of stored items. The counter is static and shared by every instance of this
     * activity.
     *
     * Counts downward from -1 and is handed out as the elementId of replicated items, so ids made
     * on this screen never clash with non-negative ids.
     */
    public static int lastAddedId = -1;
    /**
     * This field is static, so its value outlives a single activity instance. It is set from pos
     * on the first drag-location event and is not reset in the shown code.
     *
     * Static, so the row index where a drag started stays visible outside this adapter; -1 means
     * no drag has begun.
     */
    public static int PositionOfDraggedItem = -1;

    /**
     * Binds every view field used elsewhere. It must run after setContentView and before
     * setInitalLayout or changePlanType, which read these fields without null checks. The arrow
     * drawable set here is later swapped by setTypePlansLayout, depending on how many types exist.
     */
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
        // One type or none leaves nothing to choose: the arrow is replaced by a transparent
        // drawable and the click does nothing. Each call installs a new listener, so whichever
        // branch ran last decides the behaviour.
        if (tiposPlanos.size() <= 1) {
            LayoutUtilities.setRightDrawable(this.getApplicationContext(),buttonChoosePlanType,R.drawable.transparent, LayoutUtilities.dp2px(this.getApplicationContext(),15));
            buttonChoosePlanType.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }
        else {
            // Two or more types restore the arrow and open the chooser. The listener builds its
            // labels on each click, so counts reflect the latest edits.
            LayoutUtilities.setRightDrawable(this.getApplicationContext(),buttonChoosePlanType,R.drawable.substituir_menu, LayoutUtilities.dp2px(this.getApplicationContext(),15));
            buttonChoosePlanType.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Labels are added in the same order as tiposPlanos, so the dialog's "which"
                    // is a valid index into tiposPlanos and the exercises map.
                    ArrayList<String> tiposPlanosAux = new ArrayList<>();
                    int i = 0;
                    for (TrainingPlanConfigSingleton.Item item : tiposPlanos) {
                        String desc = item.desc;
                        // Single-letter type names are wrapped in the VirtualGymMainActivity_1
                        // format string; longer names are shown as they are.
                        if (desc.length() == 1)
                            desc = String.format(getString(R.string.VirtualGymMainActivity_1), desc);
                        // The count comes from the exercises list at the same loop position.
                        // Example: type "A" holding one exercise plus a set of two gives the
                        // formatted "A" followed by " (3)".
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
                                            // Selecting a row switches the current type and
                                            // redraws the header button and list for it.
                                            indexTiposPlanos = which;
                                            changePlanType();
                                        }
                                    });
                    builder.create().show();
                }
            });
        }
    }

    /**
     * Keyed by position in tiposPlanos, not by type id, so a key stays valid only while
     * tiposPlanos is only appended to.
     *
     * Maps a plan type index to its top-level items. A missing key means the type has no items
     * yet, and the list then shows only the trailing ghost row.
     */
    HashMap<Integer, ArrayList<TrainingPlanConfigSingleton.Item>> exercises = new HashMap<>();
    /**
     * Same shape as exercises, but holds a predefined plan parsed for merging (processJson with
     * temp set). loadPredefTrainPlanByParams reads it by position in tiposPlanosTemp and then
     * clears it.
     */
    HashMap<Integer, ArrayList<TrainingPlanConfigSingleton.Item>> exercisesTemp = new HashMap<>();

    /**
     * Source of the shared lookup lists used here: objectives, defaultPlanAlternatives,
     * defaultPlanPhases, trainingMaterials and the default plan length prolongamentoPlanoTreino.
     */
    TrainingPlanConfigSingleton trainingPlanConfigSingleton = TrainingPlanConfigSingleton.getSingletonInstance();
    /**
     * Set only from the standard-plans response fetched while building the options menu. Until
     * that arrives, the save-as-predefined dialog hides the personal/club choice.
     */
    boolean accessPermission = false;

    /**
     * Predefined plans from the server. Each menu entry for a plan uses the plan's index here as
     * its item id, and onOptionsItemSelected turns that id back into a plan by position.
     */
    ArrayList<TrainingPlanConfigSingleton.Item> standardTraininingPlan = new ArrayList<>();
    /**
     * Exercise row being swapped for another exercise. It is set by the popup's change entry and
     * consumed by the 30000 result only when exactly one exercise comes back.
     */
    TrainingPlanConfigSingleton.Item itemToChange;
    SharedPreferences prefs;

    /**
     * True once the plan has been changed or a predefined plan applied. exitDialog then asks
     * before leaving, instead of finishing at once.
     */
    public Boolean exitDialogFlag=false;



    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout must be set before importarAssets looks up its views.
        setContentView(R.layout.manage_train_plan);

        // This preferences file supplies numFuncionario, accessToken, listOfGyms, and one entry
        // per gym name holding that gym's id.
        prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

        // set screen orientation
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= 3) {
            // on a large screen device ...
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            // The size test above masks out the screen-size bits. SCREENLAYOUT_SIZE_LARGE is 3 and
            // XLARGE is 4, so both lock to landscape, while small and normal screens lock to
            // portrait here.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }


        // Views must be bound before any branch below calls addType, which redraws through
        // changePlanType.
        importarAssets();

        // Extras decide the mode: numEsquema and numSocio for the header and payload, edit for
        // create versus update, and an optional TrainingPlanInfo with the stored plan's data.
        b = getIntent().getExtras();
        if (b != null) {
            numEsquema = b.getInt("numEsquema");
            numSocio = b.getInt("numSocio");
            edit = b.getBoolean("edit");
            if(b.containsKey("trainingPlanInfo"))
                trainingPlanInfo = (TrainingPlanInfo)b.getSerializable("trainingPlanInfo");
        }
        // When a TrainingPlanInfo is passed, the header fields start from it; save later sends
        // them back unchanged unless the general-info screen edits them.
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
            // A new plan starts today and ends prolongamentoPlanoTreino days later, both in
            // yyyy-MM-dd, the format setGlobalParameters parses for display. Example: an extension
            // of 30 puts the end 30 calendar days after today.
            SimpleDateFormat DATE_FORMAT_AUX = new SimpleDateFormat("yyyy-MM-dd");
            Calendar cal = Calendar.getInstance();
            inicio=DATE_FORMAT_AUX.format(cal.getTime());
            cal.add(Calendar.DATE, trainingPlanConfigSingleton.prolongamentoPlanoTreino);
            fim=DATE_FORMAT_AUX.format(cal.getTime());
        }
        // A new plan gets a single type right away. addType selects it and redraws, then
        // setInitalLayout wires the buttons.
        if (!edit) {
            // only the first default alternative is added
            for (TrainingPlanConfigSingleton.Item alt:trainingPlanConfigSingleton.defaultPlanAlternatives){
                // Only the first default alternative is used; the break ends the loop after one
                // addType.
                addType(alt.desc, new ArrayList<Integer>(), new ArrayList<Integer>());
                break;
            }
            // With no configured defaults, "A" is the fallback so the plan is never left without a
            // type.
            if (tiposPlanos.size() == 0)
                addType("A", new ArrayList<Integer>(), new ArrayList<Integer>());
            setInitalLayout();
        } else {
            // Editing fetches the plan asynchronously. processJson calls setInitalLayout once the
            // response arrives, so the buttons stay unwired until then.
            getTrainingPlan();
        }
        // The bar title reflects the mode, and the up arrow is routed through exitDialog in
        // onOptionsItemSelected.
        getSupportActionBar().setTitle(edit ? getString(R.string.edit_plan_label) :
                getString(R.string.create_plan_label));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same unsaved-changes check as the up arrow.
        exitDialog();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The menu resource supplies the save-as-predefined and add-exercise entries; the latter
        // is hidden on this screen.
        getMenuInflater().inflate(R.menu.training_plan_edit_menu, menu);

        menu.findItem(R.id.itemAddExercise).setVisible(false);


        // Both parent submenus use id 999999, like every intermediate submenu below. That id is
        // well above any plan index, so the index check in onOptionsItemSelected ignores taps on
        // them.
        final SubMenu subMenuPreDef = menu.addSubMenu(Menu.NONE,999999,Menu.NONE, R.string.predef_plans);

        // Club plans get their own parent submenu, nested further by gym and objective once the
        // response arrives.
        final SubMenu subMenuPreDefClub = menu.addSubMenu(Menu.NONE,999999,Menu.NONE, R.string.predef_planclub);


        // Personal plans of this employee, grouped by objective id. A plan with several objectives
        // is listed under each of them.
        HashMap<Integer, ArrayList<TrainingPlanConfigSingleton.Item>> subMenuPreDefHierchy = new HashMap<>();

        // Club plans grouped first by gym id, then by objective id.
        HashMap<Integer, HashMap<Integer, ArrayList<TrainingPlanConfigSingleton.Item>>> subMenuPreDefGymHierchy = new HashMap<>();

        SharedPreferences prefs = this.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

        RequestParams params = new RequestParams();
        // The request is scoped to the logged-in employee; an unset preference sends an empty
        // string.
        params.put("fk_numFuncionario", prefs.getString("numFuncionario",""));

        // The token is refreshed from preferences before every request made on this screen.
        RestClient.currentToken =  this.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken","accessToken");

        // The response arrives after onCreateOptionsMenu has returned, so the submenus are filled
        // into the already created Menu objects.
        RestClient
                .get("apiTrainingPlan.php?method=getStandardTrainingPlans", params, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        String stringResponse = "";

                        try {
                            // If decoding fails, stringResponse stays empty and the JSONObject
                            // constructor throws a JSONException, which the catch below absorbs,
                            // leaving the submenus empty.
                            stringResponse = new String(response, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        try {
                            JSONObject jsonResponse = new JSONObject(stringResponse);


                            // Only a success flag of 1 builds any submenu; any other value leaves
                            // both parent submenus empty.
                            if (Integer.valueOf(jsonResponse.getInt("successGetStandardTrainingPlans")).intValue() == 1) {


                                // Each row carries nomePlano, idPlanoTreino, ginasios,
                                // fk_numFuncionario and planGlobalParameters.objetives.
                                JSONArray getStandardTrainingPlans = jsonResponse.getJSONArray("getStandardTrainingPlans");

                                for (int i = 0; i < getStandardTrainingPlans.length(); i++) {
                                    JSONObject row = getStandardTrainingPlans.getJSONObject(i);

                                    // One Item object per plan is shared by every grouping it
                                    // lands in, so indexOf finds the same position wherever it
                                    // appears.
                                    final TrainingPlanConfigSingleton.Item standardPlan = new TrainingPlanConfigSingleton.Item(0,
                                            row.getInt("idPlanoTreino"),row.getString("nomePlano"));

                                    // personal plans of this employee, grouped by objective
                                    if(row.getString("ginasios").equals("null") && row.getString("fk_numFuncionario").equals(prefs.getString("numFuncionario","")))
                                    {
                                        // A plan that fits neither the personal nor the club test
                                        // is never added to standardTraininingPlan or any submenu.
                                        standardTraininingPlan.add(standardPlan);
                                        // Objectives come from the plan's global parameters and
                                        // decide which objective submenu lists the plan.
                                        JSONArray objetives = row.getJSONObject("planGlobalParameters").getJSONArray("objetives");
                                        for(int j=0;j<objetives.length();j++)
                                        {
                                            Integer o = objetives.getInt(j);

                                            // Lists are created lazily the first time an objective
                                            // id appears.
                                            if (!subMenuPreDefHierchy.containsKey(o))
                                                subMenuPreDefHierchy.put(o,new ArrayList<TrainingPlanConfigSingleton.Item>());

                                            subMenuPreDefHierchy.get(o).add(standardPlan);
                                        }

                                    }
                                    // club plans, grouped by gym and then by objective
                                    else if(!row.getString("ginasios").equals("null") && row.getString("fk_numFuncionario").equals("null"))
                                    {
                                        // Club plans are added to the flat list once, even when
                                        // they belong to several gyms.
                                        standardTraininingPlan.add(standardPlan);

                                        // For club rows "ginasios" is a JSON array of gym ids
                                        // rather than the "null" text.
                                        JSONArray ginasios = row.getJSONArray("ginasios");

                                        for(int j=0;j<ginasios.length();j++)
                                        {
                                            Integer gym = ginasios.getInt(j);
                                            // Each gym gets its own objective map on first sight.
                                            if (!subMenuPreDefGymHierchy.containsKey(gym))
                                                subMenuPreDefGymHierchy.put(gym,new HashMap<Integer, ArrayList<TrainingPlanConfigSingleton.Item>>());

                                            // Objectives are re-read for every gym, so the plan
                                            // appears under every gym-objective pair. Example: 2
                                            // gyms and 3 objectives give 6 entries for the same
                                            // plan.
                                            JSONArray objetives = row.getJSONObject("planGlobalParameters").getJSONArray("objetives");
                                            for(int k=0;k<objetives.length();k++)
                                            {
                                                Integer o = objetives.getInt(k);

                                                if (!subMenuPreDefGymHierchy.get(gym).containsKey(o))
                                                    subMenuPreDefGymHierchy.get(gym).put(o,new ArrayList<TrainingPlanConfigSingleton.Item>());

                                                // Every entry points at the same standardPlan
                                                // object, and so at the same menu item id.
                                                subMenuPreDefGymHierchy.get(gym).get(o).add(standardPlan);
                                            }
                                        }
                                    }

                                }

                                // This local shadows the field of the same name but holds the same
                                // singleton instance.
                                TrainingPlanConfigSingleton trainingPlanConfigSingleton = TrainingPlanConfigSingleton.getSingletonInstance();

                                // Walking the configured objectives fixes the submenu order to
                                // configuration order; objective ids missing from the
                                // configuration get no submenu.
                                for (TrainingPlanConfigSingleton.Item obj:trainingPlanConfigSingleton.objectives) {
                                    if(subMenuPreDefHierchy.containsKey(obj.id)) {
                                        SubMenu subMenu =subMenuPreDef.addSubMenu(Menu.NONE,999999,Menu.NONE, obj.desc);

                                        for (TrainingPlanConfigSingleton.Item standPlan : subMenuPreDefHierchy.get(obj.id))
                                        {
                                            // The menu item id is the plan's index in
                                            // standardTraininingPlan, which onOptionsItemSelected
                                            // uses to pick the plan.
                                            subMenu.add(Menu.NONE, standardTraininingPlan.indexOf(standPlan), Menu.NONE,
                                                    standPlan.desc);
                                        }


                                    }
                                }

                                // listOfGyms is a ";"-separated list of gym names, and each name
                                // is also a preference key holding that gym's id as text,
                                // defaulting to "0".
                                String gyms = prefs.getString("listOfGyms", "");
                                for (String s : gyms.split(";")){
                                    // The gym id text is turned into the Integer key used by
                                    // subMenuPreDefGymHierchy.
                                    Integer g = Integer.valueOf(prefs.getString(s, "0"));
                                    if(subMenuPreDefGymHierchy.containsKey(g)) {
                                        // Gym submenus are labelled with the gym name and follow
                                        // the order of listOfGyms.
                                        SubMenu subMenu =subMenuPreDefClub.addSubMenu(Menu.NONE,999999,Menu.NONE, s);

                                        // Within a gym, objective submenus again follow
                                        // configuration order.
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

                                // A missing key counts as no permission.
                                accessPermission = jsonResponse.has("accessPermission") && jsonResponse.getBoolean("accessPermission");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    // On failure both predefined submenus simply stay empty.
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] errorResponse, Throwable e) {

                    }
                });



        // Returning true shows the menu immediately, before the predefined plans arrive.
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The boxed id is unboxed for each comparison below.
        Integer id = item.getItemId();

        // The up arrow behaves like back, with the same unsaved-changes check.
        if (id == android.R.id.home) {
            exitDialog();
            return true;
        }
        else if (id == R.id.itemSaveAsPreDefined)
        {
            // Opens the dialog that names the current plan and chooses personal or club access
            // before save(true).
            savePlanAsPreDefinedDialog();
        }
        else
        {
            // predefined plan items use their index in standardTraininingPlan as id
            if(standardTraininingPlan.size() > item.getItemId())
            {

                // On a new plan, the first predefined plan chosen loads at once and replaces the
                // current one. Later choices, or any choice while editing, go through the
                // confirmation dialog. Example: first pick on a new plan loads directly; a second
                // pick asks first.
                if(!exitDialogFlag && !edit) {
                    exitDialogFlag=true;
                    getPreDefTrainingPlan(false,standardTraininingPlan.get(item.getItemId()));
                }
                else
                    getPreDefTrainingPlan(true, standardTraininingPlan.get(item.getItemId()));

            }
        }

        // The predefined-plan branches fall through to super, which handles none of these ids.
        return super.onOptionsItemSelected(item);
    }




    /**
     * True when an existing plan is edited. It decides between update and create and whether
     * idPlanoTreino is sent.
     */
    Boolean edit;
    Bundle b;
    /**
     * Data of the stored plan when editing. Its id_planoTreino is used both to fetch and to
     * update.
     */
    TrainingPlanInfo trainingPlanInfo;



    /**
     * Shown in the header through the edit_train_plan_4_2 format.
     */
    int numEsquema = 0;

    /**
     * Sent as fk_numSocio for client plans only; predefined plans omit it.
     */
    Integer numSocio;
    String name = "";
    /**
     * inicio and fim are kept as yyyy-MM-dd text, the form sent to the server and parsed for
     * display.
     */
    String inicio = "";
    String fim = "";
    String notasCliente = "";
    String notasProf = "";
    /**
     * Plan-level parameter and objective ids, edited through the general-info screen with type 1.
     */
    ArrayList<Integer> globalParameters = new ArrayList<>();
    ArrayList<Integer> globalObjetives = new ArrayList<>();


    /**
     * Shared by plan loading and saving; the response callbacks and onDestroy dismiss it.
     */
    ProgressDialog progressDialog;

    /**
     * Position of the shown type in tiposPlanos and key into exercises. While a predefined plan is
     * parsed with temp set, it points into tiposPlanosTemp instead, until processJson resets it.
     */
    int indexTiposPlanos = 0;
    /**
     * Plan types in display and save order; a type's position here is its key in exercises.
     */
    ArrayList<TrainingPlanConfigSingleton.Item> tiposPlanos = new ArrayList<>();
    /**
     * Types of a predefined plan parsed for the more-options merge, matched to the current types
     * by name, ignoring case.
     */
    ArrayList<TrainingPlanConfigSingleton.Item> tiposPlanosTemp = new ArrayList<>();

    /**
     * Created on the first setAdapter call and refilled in place afterwards.
     */
    CustomAdapter adapter;
    //used for multiple selection
    ArrayList<TrainingPlanConfigSingleton.Item> aux;


    Button buttonChoosePlanType;

    ImageView imageViewEditType,imageViewAddType;
    ImageButton imageButtonEditGeneralInfo,imageButtonSingleSelection,imageButtonMultipleSelection;
    TextView textViewNumber,textViewName,inicioPlanoTextView,fimPlanoTextView;


    TextView textViewEditParameters;
    View viewAux;

    ListView listExercisesListView;
    /**
     * Holds a fetched predefined plan between the response and the user's choice in
     * showAlertDialogPreDefAlert.
     */
    JSONObject jsonResponseTemp;
    Button buttonGuardar;

    /**
     * List position of the row whose drag began; the drop handler reads the dragged item from the
     * adapter at this position.
     */
    public int initialPositon;
    /**
     * Exercise that receives alternatives returned by the add-exercise screen.
     */
    TrainingPlanConfigSingleton.Item itemToAddAlternatives;
    /**
     * Context for the next sub-screen result. For phase and set rows it is replaced by a ghost
     * carrying the target idFase and idConjunto, so results land inside that container.
     */
    TrainingPlanConfigSingleton.Item itemToEdit;

    /**
     * Gym names ticked in the save dialog; save maps each name to its id through preferences.
     */
    ArrayList<String> preDefSelectedGyms;
    Boolean preDefToReload;
    Boolean saveInTemporyArrayToReload = false;
    Integer id_planoTreinoToReload;
    /**
     * Blocks a second save while one request is in flight; both response callbacks reset it.
     */
    private boolean isBeingSaved=false;

    /**
     * Kept in step with the dialog's name field by a TextWatcher and sent as the plan name for
     * predefined saves.
     */
    String preDefPlanName = "";
    /**
     * True when the club radio button is chosen. save then sends gym ids instead of the employee
     * number.
     */
    Boolean clubPlan = false;
    /**
     * Name shown in the load-confirmation message for the plan being fetched.
     */
    String nomePlanoToLoad = "";
    /**
     * In this mode exercise rows show checkboxes and every row stays retracted.
     */
    boolean multipleSelection = false;
    /**
     * Exercises included in a bulk parameter edit; consumed and cleared by the 40000 result.
     */
    ArrayList<TrainingPlanConfigSingleton.Item> itemsToChange = null;
    boolean firstTime = true;
    /**
     * Row position last entered by a drag, read by the list-level scroll logic.
     */
    public int PositionOfItemDraggedOver = -1;
    /**
     * Written by each row's DRAG_ENTERED handler and read by the list's DRAG_LOCATION handler.
     */
    public int pos = 0;

    /**
     * Each opening starts with an empty name, personal access and no gyms, so an earlier cancelled
     * attempt leaves nothing behind.
     */
    private void savePlanAsPreDefinedDialog() {
        preDefPlanName = "";
        clubPlan = false;

        // Created lazily, then cleared, because the gym checkbox listeners add to and remove from
        // this same list.
        if(preDefSelectedGyms == null)
            preDefSelectedGyms = new ArrayList<>();
        preDefSelectedGyms.clear();

        // Gym names come from listOfGyms; each one gets a checkbox below.
        final ArrayList<String> gyms = new ArrayList<>(Arrays.asList(prefs.getString("listOfGyms", "").split(";")));

        // The dialog uses a custom layout with its own buttons, so closing it is done by hand
        // through dismiss.
        android.support.v7.app.AlertDialog.Builder mBuilder = new android.support.v7.app.AlertDialog.Builder(VirtualGymManageTrainPlanAtivity.this);
        LayoutInflater inflater = LayoutInflater.from(VirtualGymManageTrainPlanAtivity.this);
        final View mView = inflater.inflate(R.layout.save_plan_as_pre_def_dialog_2, null);

        final EditText editTextName = mView.findViewById(R.id.editTextName);

        final TextView textViewCanSaveClubPlansLabels = mView.findViewById(R.id.textViewCanSaveClubPlansLabels);
        final RadioGroup textViewCanSaveClubPlans = mView.findViewById(R.id.textViewCanSaveClubPlans);
        final RadioButton radioButtonPersonal = mView.findViewById(R.id.radioButtonPersonal);
        final RadioButton radioButtonClub = mView.findViewById(R.id.radioButtonClub);
        final TextView textViewClubsLabel = mView.findViewById(R.id.textViewClubsLabel);
        Button buttonCancel = mView.findViewById(R.id.buttonCancel);
        Button buttonSave = mView.findViewById(R.id.buttonSave);

        final CheckBox checkBoxSelectAll = mView.findViewById(R.id.checkBoxSelectAll);
        final LinearLayout allClubs = mView.findViewById(R.id.allClubs);

        // Only employees with access permission may choose between personal and club plans;
        // everyone else saves personal plans.
        textViewCanSaveClubPlansLabels.setVisibility(accessPermission ? View.VISIBLE : View.GONE);
        textViewCanSaveClubPlans.setVisibility(accessPermission ? View.VISIBLE : View.GONE);

        // The choice listener is only installed when the choice is visible.
        if(accessPermission) {
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The gym list appears only for a club plan with more than one gym; with a
                    // single gym the save handler selects it automatically.
                    clubPlan = radioButtonClub.isChecked();
                    textViewClubsLabel.setVisibility((clubPlan && gyms.size() > 1) ? View.VISIBLE : View.GONE);
                    checkBoxSelectAll.setVisibility((clubPlan && gyms.size() > 1) ? View.VISIBLE : View.GONE);
                    allClubs.setVisibility((!clubPlan || gyms.size() <= 1) ? View.GONE : View.VISIBLE);
                }
            };
            radioButtonPersonal.setOnClickListener(onClickListener);
            radioButtonClub.setOnClickListener(onClickListener);
        }


        // The name is copied on each edit so the save handler can check it without reading the
        // view.
        editTextName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

            @Override
            public void afterTextChanged(Editable editable) {
                preDefPlanName = editable.toString();
            }
        });

        // Kept so "select all" can toggle every gym box.
        final ArrayList<CheckBox> checkBoxes = new ArrayList<>();

        // Any views left in the container are removed before one box per gym is added.
        allClubs.removeAllViews();
        for (final String gym : gyms) {
            CheckBox checkBox = new CheckBox(VirtualGymManageTrainPlanAtivity.this);
            checkBox.setText(gym);
            checkBox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // Each box adds or removes its gym name; checking and unchecking the same box leaves
            // the list as it was.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked)
                        preDefSelectedGyms.add(gym);
                    else
                        preDefSelectedGyms.remove(gym);
                }
            });
            checkBoxes.add(checkBox);
            allClubs.addView(checkBox);
        }


        // Setting a box to the state it already has fires no change event, so select-all adds a
        // gym name at most once.
        checkBoxSelectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                for(CheckBox checkBox : checkBoxes)
                    checkBox.setChecked(b);
            }
        });

        mBuilder.setView(mView);
        // The dialog is built before the button listeners so they can dismiss it.
        final android.support.v7.app.AlertDialog dialog = mBuilder.create();

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // Validation runs on every tap and the dialog stays open until the checks pass.
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The single gym is added only once, so a save rejected by validation and then
                // retried does not add it again.
                if(gyms.size() == 1 && !preDefSelectedGyms.contains(gyms.get(0)))
                    preDefSelectedGyms.add(gyms.get(0));

                // All problems go into one message. The first one found starts with the warning_1
                // prefix and later ones add their short variants. Example: no name and no access
                // choice give warning_1, warning_2, then warning_3.
                StringBuilder message = new StringBuilder("");

                // An empty name always blocks saving.
                if(preDefPlanName.equals("")) {
                    if(message.length() == 0)
                        message.append(getString(R.string.pre_def_no_name_warning_1));
                    message.append(" ");
                    message.append(getString(R.string.pre_def_no_name_warning_2));
                }
                // A missing personal/club choice only matters when the choice was offered.
                if(!radioButtonClub.isChecked() && !radioButtonPersonal.isChecked() && accessPermission) {
                    if(message.length() == 0) {
                        message.append(getString(R.string.pre_def_no_name_warning_1));
                        message.append(" ");
                        message.append(getString(R.string.pre_def_no_name_warning_3_1));
                    }
                    else {
                        message.append(" ");
                        message.append(getString(R.string.pre_def_no_name_warning_3));
                    }
                }

                // A club plan needs at least one gym; with one gym the line above has already
                // added it.
                if(accessPermission && clubPlan && preDefSelectedGyms.size() == 0) {
                    if(message.length() == 0) {
                        message.append(getString(R.string.pre_def_no_name_warning_1));
                        message.append(" ");
                        message.append(getString(R.string.pre_def_no_name_warning_4_1));
                    }
                    else {
                        message.append(" ");
                        message.append(getString(R.string.pre_def_no_name_warning_4));
                    }
                }

                // Any message keeps the dialog open; otherwise the plan is posted as a standard
                // plan.
                if(message.length() > 0)
                    showAlertDialogMessage("", message.toString());
                else {
                    // save(true) switches the payload to the predefined form (no dates, no member,
                    // access block) and always uses the create method.
                    save(true);
                    dialog.dismiss();
                }
            }
        });

        dialog.show();
    }

    /**
     * Confirms loading a fetched predefined plan. Yes replaces the whole plan, more options offers
     * per-type merge choices, and no discards nothing.
     */
    private void showAlertDialogPreDefAlert(final String nomePlano) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.load_predef_label);

        builder.setMessage(String.format(getString(R.string.load_predef_message), nomePlano));

        // The dialog can only be closed through one of its buttons.
        builder.setCancelable(false);

        // Yes replaces every type and item with the held predefined plan.
        builder.setPositiveButton(
                R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        // Loading a plan counts as an unsaved change.
                        exitDialogFlag = true;
                        try {
                            // processJson with temp false clears tiposPlanos and exercises before
                            // filling them.
                            processJson(jsonResponseTemp, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The held response is dropped once used.
                        jsonResponseTemp = null;
                    }
                });

        // More options parses the predefined plan into the temp structures and asks, per type
        // name, how to combine it with the current plan.
        builder.setNeutralButton(
                R.string.more_options,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        // With no held response, the temp lists keep whatever they held before.
                        try {
                            if(jsonResponseTemp != null) {
                                // The temp types are cleared first; processJson clears both temp
                                // structures itself as well.
                                tiposPlanosTemp.clear();
                                processJson(jsonResponseTemp, true);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                        // allTypes keeps each name once, in first-seen order. typesModes records
                        // where the name occurs, compared in upper case: 0 for current only, 1 for
                        // predefined only, 2 for both.
                        final ArrayList<String> allTypes = new ArrayList<>();
                        // Example: current types A, B and predefined types b, C give A→0, B→2, C→1
                        // and allTypes A, B, C.
                        final HashMap<String, Integer> typesModes = new HashMap<>();

                        // Current types are registered first, so a shared name keeps the current
                        // plan's spelling in allTypes.
                        for(TrainingPlanConfigSingleton.Item item : tiposPlanos)
                            if(!typesModes.containsKey(item.desc.toUpperCase())) {
                                allTypes.add(item.desc);
                                typesModes.put(item.desc.toUpperCase(), 0);
                        }

                        // A predefined type whose name is already known is marked as shared
                        // instead of being listed again.
                        for(TrainingPlanConfigSingleton.Item item : tiposPlanosTemp) {
                            if(!typesModes.containsKey(item.desc.toUpperCase())) {
                                allTypes.add(item.desc);
                                typesModes.put(item.desc.toUpperCase(), 1);
                            }

                            else
                                typesModes.put(item.desc.toUpperCase(), 2);
                        }

                        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                        android.support.v7.app.AlertDialog.Builder mBuilder = new android.support.v7.app.AlertDialog.Builder(VirtualGymManageTrainPlanAtivity.this);
                        View mView = inflater.inflate(R.layout.dialog_spinner_predef_more_options, null);

                        mBuilder.setTitle(R.string.load_predef_label);


                        LinearLayout linearLayout = mView.findViewById(R.id.linearLayout);
                        linearLayout.removeAllViews();

                        // Chosen action code per upper-case name. Each row writes its default
                        // first and the spinner overwrites it on selection.
                        final HashMap<String, Integer> typesResults = new HashMap<>();

                        // One row per distinct name, each showing the name, where it occurs and a
                        // spinner of actions.
                        for(String keyAux : allTypes) {
                            View view = inflater.inflate(R.layout.dialog_spinner_predef_more_options_row, null);
                            TextView textViewDesc = view.findViewById(R.id.textViewDesc);
                            TextView textViewDesc2 = view.findViewById(R.id.textViewDesc2);
                            Spinner spinner = view.findViewById(R.id.spinner);

                            // The key is upper case so lookups here and in
                            // loadPredefTrainPlanByParams ignore case.
                            final String key = keyAux.toUpperCase();
                            Integer value = typesModes.get(key);
                            final String desc = keyAux;
                            final String desc2;

                            final ArrayList<String> addResultStrings = new ArrayList<>();
                            final ArrayList<Integer> addResultInteger = new ArrayList<>();

                            // Predefined-only types offer codes 5 and 6, defaulting to 5, which
                            // appends the type.
                            if(value == 1) {
                                desc2 = getString(R.string.preds_label_1);

                                typesResults.put(key, 5);

                                addResultStrings.add(getString(R.string.preds_label_9));
                                addResultInteger.add(5);
                                addResultStrings.add(getString(R.string.preds_label_10));
                                addResultInteger.add(6);
                            }
                            else if(value == 2){
                                desc2 = getString(R.string.preds_label_2);

                                typesResults.put(key, 0);


                                addResultStrings.add(getString(R.string.preds_label_4));
                                addResultInteger.add(0);
                                addResultStrings.add(getString(R.string.preds_label_5));
                                addResultInteger.add(1);
                                addResultStrings.add(getString(R.string.preds_label_6));
                                addResultInteger.add(2);
                                addResultStrings.add(getString(R.string.preds_label_7));
                                addResultInteger.add(3);
                            }
                            else {
                                // Types only in the current plan offer codes 4, 2 and 3,
                                // defaulting to 4, which empties the type.
                                desc2 = getString(R.string.preds_label_3);

                                typesResults.put(key, 4);


                                addResultStrings.add(getString(R.string.preds_label_8));
                                addResultInteger.add(4);
                                addResultStrings.add(getString(R.string.preds_label_6));
                                addResultInteger.add(2);
                                addResultStrings.add(getString(R.string.preds_label_7));
                                addResultInteger.add(3);
                            }

                            textViewDesc.setText(desc);
                            textViewDesc2.setText(desc2);

                            ArrayAdapter<String> myAdapter = new ArrayAdapter<String>(VirtualGymManageTrainPlanAtivity.this, android.R.layout.simple_spinner_item, addResultStrings) ;
                            myAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            spinner.setAdapter(myAdapter);

                            // Spinner labels and codes share positions, so the selected position
                            // picks the code.
                            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                                    // The stored code always has the same position as the label
                                    // just selected.
                                    typesResults.put(key, addResultInteger.get(pos));
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {

                                }
                            });

                            linearLayout.addView(view);
                        }

                        // Applying reads typesResults as it stands when the button is pressed.
                        mBuilder.setPositiveButton(R.string.load_predef_label, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                                // Every current type and every predefined type has an entry in
                                // typesResults, so the lookups there find a value.
                                loadPredefTrainPlanByParams(allTypes, typesResults);
                            }
                        });

                        mBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

                        mBuilder.setView(mView);
                        mBuilder.create().show();

                    }
                });

        builder.setNegativeButton("Não", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                // Botão Não foi clicado
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Applies the per-type codes: 0 replaces a current type's items with the same-named predefined
     * type's items, 1 merges them, 3 deletes the type, 4 empties it, and 2 leaves it alone.
     * Predefined types with code 5 are then appended; code 6 skips them.
     */
    private void loadPredefTrainPlanByParams(ArrayList<String> allTypes, HashMap<String, Integer> typesResults) {

        // Deletions are collected and done last, so positions used by the other branches stay
        // valid.
        ArrayList<Integer> indexToDelete = new ArrayList<>();

        int i = 0;
        // i follows each type's position, which is also its key in exercises.
        for(TrainingPlanConfigSingleton.Item item : tiposPlanos) {
            String key = item.desc.toUpperCase();
            Integer result = typesResults.get(key);

            // Code 0 is only offered for names present in both plans, so the predefined type is
            // found below.
            if(result == 0) {
                exercises.get(i).clear();
                // The lookup ignores case, matching how typesModes paired the names.
                Integer indexNew = getIndexOfPlanByDesc(tiposPlanosTemp, item.desc);
                // The predefined Item objects move into the current lists; exercisesTemp is
                // cleared below but the items stay referenced here.
                exercises.get(i).addAll(exercisesTemp.get(indexNew));
            }
            else if(result == 1) {
                // Merge: predefined phases whose name matches a current phase, ignoring case, add
                // their children to that phase; any other predefined item is appended at top
                // level.
                Integer indexNew = getIndexOfPlanByDesc(tiposPlanosTemp, item.desc);
                for(TrainingPlanConfigSingleton.Item aux : exercisesTemp.get(indexNew)) {
                    // Example: current "Warm-up" with 2 items and predefined "WARM-UP" with 3 end
                    // as one phase with 5 items.
                    if(aux.tag.equals("fase")) {
                        boolean principalHasFase = false;
                        TrainingPlanConfigSingleton.Item aux2 = null;
                        for(TrainingPlanConfigSingleton.Item aux3 : exercises.get(i))
                            if(aux3.tag.equals("fase") && aux3.desc.toUpperCase().equals(aux.desc.toUpperCase())) {
                                aux2 = aux3;
                                principalHasFase = true;
                                break;
                            }
                        // Only the first matching current phase receives the children.
                        if(!principalHasFase)
                            exercises.get(i).add(aux);
                        else
                            aux2.subItems.addAll(aux.subItems);
                    }
                    else
                        exercises.get(i).add(aux);

                }
            }
            else if(result == 3) {
                // Deleting is deferred to the loop below.
                indexToDelete.add(i);
            }
            else if(result == 4) {
                // Code 4 keeps the type but removes all of its items.
                exercises.get(i).clear();
            }
            i++;
        }

        i = 0;
        // i here is the position in tiposPlanosTemp, which is also the key in exercisesTemp.
        for(TrainingPlanConfigSingleton.Item item : tiposPlanosTemp) {
            String key = item.desc.toUpperCase();
            Integer result = typesResults.get(key);

            // An appended type takes the next free index in the exercises map.
            if(result == 5) {
                tiposPlanos.add(item);
                // The predefined list is moved over as it stands.
                exercises.put(tiposPlanos.size() - 1, exercisesTemp.get(i));
            }
            i++;
        }

        // The temp structures are emptied so a later merge starts fresh.
        tiposPlanosTemp.clear();
        exercisesTemp.clear();

        // Each deletion shifts the following indexes down by one
        int correct = 0;
        // Example: deleting [1, 3] from four types removes index 1, then index 3 - 1 = 2.
        for(Integer index : indexToDelete) {
            // A deletion only runs while more than one type remains, so the plan always keeps at
            // least one type.
            if(tiposPlanos.size() > 1) {
                deleteTypeByIndex(index - correct);

                correct++;
            }
        }


        // The first type is shown after merging.
        indexTiposPlanos = 0;
        changePlanType();
    }

    /**
     * Finds a type by name, ignoring case. With no match it returns the list size. Example: ["A",
     * "B"] and "c" give 2.
     */
    private Integer getIndexOfPlanByDesc(ArrayList<TrainingPlanConfigSingleton.Item> arrayList, String desc) {
        int indexType = 0;
        for(TrainingPlanConfigSingleton.Item plan : arrayList) {
            if(plan.desc.toUpperCase().equals(desc.toUpperCase()))
                break;

            indexType++;
        }

        // Callers must make sure a match exists, since the size is not a valid index.
        return indexType;
    }

    /**
     * With showDialog set, the response is only fetched and held for the load-confirmation dialog.
     * Without it, the loaded plan replaces the current one entirely once the response is
     * processed.
     */
    private void getPreDefTrainingPlan(Boolean showDialog, final TrainingPlanConfigSingleton.Item item)
    {
        // Clearing the held response stops a stale plan from being applied if this fetch fails.
        if(showDialog){
            // nomePlanoToLoad is read when the confirmation dialog opens after the response.
            jsonResponseTemp = null;
            nomePlanoToLoad = item.desc;
            getTrainingPlan(item.id, true);
        }
        else {
            // Without confirmation the response goes straight to processJson, which replaces the
            // current plan.
            getTrainingPlan(item.id);
        }
    }

    /**
     * With no unsaved changes the screen closes at once; otherwise a dialog offers leave or
     * cancel.
     */
    public void exitDialog() {
        // exitDialogFlag is set by each edit path and when a predefined plan is chosen.
        if (!exitDialogFlag) {
            finish();
        } else {

            final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(VirtualGymManageTrainPlanAtivity.this);

            builder.setTitle(R.string.leave_without_save);
            builder.setMessage(R.string.leave_message_label);

            // Leaving drops every unsaved edit.
            builder.setPositiveButton(R.string.leave_label, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                }
            });
            // Cancel only closes the dialog and keeps the editor open.
            builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            builder.setIcon(android.R.drawable.ic_dialog_alert);


            final android.support.v7.app.AlertDialog alertDialog = builder.create();

            alertDialog.show();
        }
    }

    /**
     * A null id makes addType take a fresh negative id from lastAddedId.
     */
    private void addType(String name, ArrayList<Integer> objetives, ArrayList<Integer> parameters) {
        addType(null, name, objetives, parameters);
    }

    /**
     * Adds to the live plan, not the temp structures.
     */
    private void addType(Integer id, String name, ArrayList<Integer> objetives, ArrayList<Integer> parameters) {
        addType(id,name,objetives,parameters,false);
    }

    /**
     * Creates a type with the given or a fresh id and either makes it the shown type or appends it
     * to the temp structures.
     */
    private void addType(Integer id, String name, ArrayList<Integer> objetives, ArrayList<Integer> parameters, Boolean temp) {
        if(id == null){
            // Post-decrement hands out the current value: the first new type gets -1, the next -2.
            id = lastAddedId--;
        }
        TrainingPlanConfigSingleton.Item defaultPlan = new TrainingPlanConfigSingleton.Item(0,id,name);
        defaultPlan.objetives = objetives;
        defaultPlan.parameters = parameters;

        // A live type becomes current with an empty item list, and the screen redraws for it.
        if(!temp){
            tiposPlanos.add(defaultPlan);
            indexTiposPlanos = tiposPlanos.size() -1;
            // The new entry is keyed by the new type's position, so it replaces any stale list
            // under that key.
            exercises.put(indexTiposPlanos, new ArrayList<TrainingPlanConfigSingleton.Item>());
            changePlanType();
        }else{
            // A temp type points indexTiposPlanos into tiposPlanosTemp so addFase with temp can
            // use it; processJson resets the index afterwards.
            tiposPlanosTemp.add(defaultPlan);
            indexTiposPlanos = tiposPlanosTemp.size() -1;
            exercisesTemp.put(indexTiposPlanos, new ArrayList<TrainingPlanConfigSingleton.Item>());
        }

        // The chooser is rebuilt because the number of types changed.
        setTypePlansLayout();
    }

    /**
     * Results with code 10001 are applied; others are ignored. 10000 comes from the general-info
     * screen with a "type": 1 plan header, 2 edit type, 3 new type, 4 edit phase, 5 new phase, 6
     * replicate type, 7 edit set, 8 new set. 30000 comes from the add-exercise screen, and 40000
     * from the exercise values screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The general-info screen echoes back the type it was opened with, which selects the
        // branch below.
        if (requestCode == 10000) {
            if (resultCode == 10001) {
                Bundle b = data.getExtras();
                int type = b.getInt("type");
                String name = b.getString("name");
                int nRondas = b.getInt("nRondas");
                int durRondas = b.getInt("durRondas");
                int intRondas = b.getInt("intRondas");
                String inicio = b.getString("inicio");
                String fim = b.getString("fim");
                String notasCliente = b.getString("notasCliente");
                String notasProf = b.getString("notasProf");
                ArrayList<Integer> objectives = b.getIntegerArrayList("objectives");
                ArrayList<Integer> parameters = b.getIntegerArrayList("parameters");
                ArrayList<TrainingPlanConfigSingleton.Item> addedExercises = (ArrayList<TrainingPlanConfigSingleton.Item>) b.getSerializable("exercises");

                // A new set goes into the list targeted by itemToEdit, usually a ghost carrying
                // idFase and idConjunto.
                if(type == 8 && itemToEdit != null){
                    exitDialogFlag = true;
                    // The target list is picked from the placement ids: top level, a phase's
                    // children, a top-level set's children, or a set inside a phase.
                    ArrayList<TrainingPlanConfigSingleton.Item> aux = null;
                    // Example: a ghost with only idFase set puts the new set into that phase's
                    // children.
                    if(itemToEdit.idFase == null && itemToEdit.idConjunto == null){
                        aux = exercises.get(indexTiposPlanos);
                    }else if(itemToEdit.idFase != null && itemToEdit.idConjunto == null){
                        for(TrainingPlanConfigSingleton.Item hInfo : exercises.get(indexTiposPlanos)){
                            if(hInfo.tag.equals("fase") && hInfo.subItems != null && hInfo.id.equals(itemToEdit.idFase)){
                                aux = hInfo.subItems;
                                break;
                            }
                        }
                    }else if(itemToEdit.idFase == null && itemToEdit.idConjunto != null){
                        for(TrainingPlanConfigSingleton.Item hInfo : exercises.get(indexTiposPlanos)){
                            if(hInfo.tag.equals("set") && hInfo.subItems != null && hInfo.id.equals(itemToEdit.idConjunto)){
                                aux = hInfo.subItems;
                                break;
                            }
                        }
                    }else if(itemToEdit.idFase != null && itemToEdit.idConjunto != null){
                        for(TrainingPlanConfigSingleton.Item hInfo : exercises.get(indexTiposPlanos)){
                            if(hInfo.tag.equals("fase") && hInfo.subItems != null && hInfo.id.equals(itemToEdit.idFase)){
                                for(TrainingPlanConfigSingleton.Item hInfo2 : hInfo.subItems){
                                    if(hInfo2.tag.equals("set") && hInfo2.subItems != null && hInfo2.id.equals(itemToEdit.idConjunto)){
                                        aux = hInfo2.subItems;
                                        break;
                                    }
                                }
                            }
                        }
                    }else{
                        aux = exercises.get(indexTiposPlanos);
                    }

                    // The new set gets a fresh negative id and the phase of its placement.
                    TrainingPlanConfigSingleton.Item itemToAdd = new TrainingPlanConfigSingleton.Item(0,lastAddedId--,name,"set");
                    itemToAdd.idFase = itemToEdit.idFase;
                    itemToAdd.objetives = objectives;
                    itemToAdd.parameters = parameters;
                    itemToAdd.observacoes = notasCliente;
                    itemToAdd.nRondas = nRondas;
                    itemToAdd.durRondas = durRondas;
                    itemToAdd.intRondas = intRondas;
                    itemToAdd.subItems = new ArrayList<TrainingPlanConfigSingleton.Item>();
                    // Each returned exercise is tagged with the new set's id, which drives the set
                    // separator and later lookups.
                    for(TrainingPlanConfigSingleton.Item exe : addedExercises){
                        exe.idConjunto = itemToAdd.id;
                        itemToAdd.subItems.add(exe);
                    }

                    // The list is redrawn and the context cleared, so the next result is not
                    // applied to the same place.
                    aux.add(itemToAdd);
                    changePlanType();
                    itemToEdit = null;
                }else if(type == 7){
                    exitDialogFlag = true;
                    itemToEdit.objetives = objectives;
                    itemToEdit.parameters = parameters;
                    itemToEdit.observacoes = notasCliente;
                    itemToEdit.nRondas = nRondas;
                    itemToEdit.durRondas = durRondas;
                    itemToEdit.intRondas = intRondas;
                    // Children are rebuilt from the returned list, each tagged with this set's id.
                    itemToEdit.subItems = new ArrayList<TrainingPlanConfigSingleton.Item>();
                    for(TrainingPlanConfigSingleton.Item exe : addedExercises){
                        exe.idConjunto = itemToEdit.id;
                        itemToEdit.subItems.add(exe);
                    }
                    changePlanType();
                    itemToEdit = null;
                }else if(type == 5) {
                    exitDialogFlag = true;
                    addFase(name, objectives, parameters);
                }else if(type == 4 && itemToEdit != null){
                    exitDialogFlag = true;
                    itemToEdit.desc = name;
                    itemToEdit.objetives = objectives;
                    itemToEdit.parameters = parameters;
                    changePlanType();
                    itemToEdit = null;
                }else if(type == 6) {
                    exitDialogFlag = true;
                    // Items are cloned so the copy and the source do not share top-level Item
                    // objects.
                    ArrayList<TrainingPlanConfigSingleton.Item> aux = new ArrayList<>();
                    for(TrainingPlanConfigSingleton.Item exe : exercises.get(indexTiposPlanos)){
                        aux.add(exe.clone());
                    }
                    // addType makes the new type current, so the put below replaces its empty list
                    // with the copy.
                    addType(name,objectives,parameters);
                    exercises.put(indexTiposPlanos,aux);
                    changePlanType();
                }else if(type == 3) {
                    exitDialogFlag = true;
                    addType(name,objectives,parameters);
                }else if(type == 2) {
                    exitDialogFlag = true;
                    tiposPlanos.get(indexTiposPlanos).desc = name;
                    tiposPlanos.get(indexTiposPlanos).objetives = objectives;
                    tiposPlanos.get(indexTiposPlanos).parameters = parameters;
                    changePlanType();
                }else if(type == 1) {
                    exitDialogFlag = true;
                    this.name = name;
                    this.inicio = inicio;
                    this.fim = fim;
                    this.notasCliente = notasCliente;
                    this.notasProf = notasProf;
                    this.globalObjetives = objectives;
                    this.globalParameters = parameters;
                    // setGlobalParameters redraws the header from the new values.
                    setGlobalParameters();
                }
            }
        }else if(requestCode == 30000) {
            if (resultCode == 10001) {
                exitDialogFlag = true;
                Bundle b = data.getExtras();
                ArrayList<TrainingPlanConfigSingleton.Item> addedExercises = (ArrayList<TrainingPlanConfigSingleton.Item>) b.getSerializable("addedExercises");
                // Adding into a place: itemToEdit holds the ghost or row that started it, and its
                // ids locate the list as for new sets.
                if(itemToEdit != null){
                    exitDialogFlag = true;
                    ArrayList<TrainingPlanConfigSingleton.Item> aux = null;
                    if(itemToEdit.idFase == null && itemToEdit.idConjunto == null){
                        aux = exercises.get(indexTiposPlanos);
                    }else if(itemToEdit.idFase != null && itemToEdit.idConjunto == null){
                        for(TrainingPlanConfigSingleton.Item hInfo : exercises.get(indexTiposPlanos)){
                            if(hInfo.tag.equals("fase") && hInfo.subItems != null && hInfo.id.equals(itemToEdit.idFase)){
                                aux = hInfo.subItems;
                                break;
                            }
                        }
                    }else if(itemToEdit.idFase == null && itemToEdit.idConjunto != null){
                        for(TrainingPlanConfigSingleton.Item hInfo : exercises.get(indexTiposPlanos)){
                            if(hInfo.tag.equals("set") && hInfo.subItems != null && hInfo.id.equals(itemToEdit.idConjunto)){
                                aux = hInfo.subItems;
                                break;
                            }
                        }
                    }else if(itemToEdit.idFase != null && itemToEdit.idConjunto != null){
                        for(TrainingPlanConfigSingleton.Item hInfo : exercises.get(indexTiposPlanos)){
                            if(hInfo.tag.equals("fase") && hInfo.subItems != null && hInfo.id.equals(itemToEdit.idFase)){
                                for(TrainingPlanConfigSingleton.Item hInfo2 : hInfo.subItems){
                                    if(hInfo2.tag.equals("set") && hInfo2.subItems != null && hInfo2.id.equals(itemToEdit.idConjunto)){
                                        aux = hInfo2.subItems;
                                        break;
                                    }
                                }
                            }
                        }
                    }else{
                        aux = exercises.get(indexTiposPlanos);
                    }

                    // Added items take the placement ids; a returned set also passes its phase
                    // down to its own children.
                    if(aux != null){
                        for(TrainingPlanConfigSingleton.Item exe : addedExercises){
                            exe.idFase = itemToEdit.idFase;
                            exe.idConjunto = itemToEdit.idConjunto;
                            if(exe.tag.equals("set") && exe.subItems != null){
                                for(TrainingPlanConfigSingleton.Item exeSet : exe.subItems){
                                    exeSet.idFase = itemToEdit.idFase;
                                }
                            }
                            aux.add(exe);
                        }
                    }
                    itemToEdit = null;
                }else if(itemToChange != null && addedExercises.size() == 1){
                    exitDialogFlag = true;
                    itemToChange.id = addedExercises.get(0).id;
                    itemToChange.desc = addedExercises.get(0).desc;
                    itemToChange = null;
                }else if(itemToAddAlternatives != null){
                    exitDialogFlag = true;
                    for(TrainingPlanConfigSingleton.Item exe : addedExercises){
                        exe.tag = "exerciseEq";
                        itemToAddAlternatives.subItems.add(exe);
                    }
                    itemToAddAlternatives = null;
                }
                // Redraws after any of the three branches.
                changePlanType();
            }
        }else if(requestCode == 40000) {
            if (resultCode == 10001) {
                // Single edit: the item's notes, sub items and materials are replaced by the
                // returned ones.
                if(itemToEdit != null){
                    exitDialogFlag = true;
                    Bundle b = data.getExtras();
                    itemToEdit.observacoes = b.getString("observacoes");
                    itemToEdit.subItems = (ArrayList<TrainingPlanConfigSingleton.Item>) b.getSerializable("prescriptionParameters");
                    itemToEdit.materials = b.getIntegerArrayList("materials");
                }else if(itemsToChange != null) {
                    exitDialogFlag = true;
                    Bundle b = data.getExtras();
                    ArrayList<TrainingPlanConfigSingleton.Item> prescriptionParameters = (ArrayList<TrainingPlanConfigSingleton.Item>) b.getSerializable("prescriptionParameters");

                    for(TrainingPlanConfigSingleton.Item exe : itemsToChange){
                        if(exe.subItems != null){
                            for(TrainingPlanConfigSingleton.Item exePresValue : exe.subItems){
                                for(TrainingPlanConfigSingleton.Item pres : prescriptionParameters){
                                    // Parameters returned without addParameter leave the
                                    // exercises' values unchanged.
                                    if(pres.addParameter && exePresValue.id.equals(pres.id)){
                                        exePresValue.result = pres.result;
                                    }
                                }
                            }
                        }
                    }
                }
                // Both contexts are cleared whichever branch ran.
                itemsToChange = null;
                itemToEdit = null;
                changePlanType();
            }
        }
    }

    /**
     * Redraws the header from numEsquema, name, objectives and dates.
     */
    private void setGlobalParameters(){
        textViewNumber.setText(String.format(getString(R.string.edit_train_plan_4_2), numEsquema));

        String nameAux = name;
        // Names over 35 characters are cut. Example: a 40-character name shows its first 35
        // characters plus "...".
        if(name.length() > 35){
            nameAux = name.substring(0,35) + "...";
        }
        nameAux += "\n";
        // An empty name is replaced by the no-name label, dropping the newline added above, so the
        // objective text follows on the same line.
        if(name.equals("")){
            nameAux = getString(R.string.no_name_label);
        }
        // The second line shows no objectives, the single objective's name, or a count through
        // obj_number_label.
        if(globalObjetives.size() == 0){
            nameAux += getString(R.string.no_objectives);
        }else if(globalObjetives.size() == 1){
            // The first configured objective found in the list is shown; an id missing from the
            // configuration adds nothing.
            for(TrainingPlanConfigSingleton.Item obt : trainingPlanConfigSingleton.objectives){
                if(globalObjetives.contains(obt.id)){
                    nameAux += "(" + obt.desc + ")";
                    break;
                }
            }
        }else {
            nameAux += String.format(getString(R.string.obj_number_label),globalObjetives.size());
        }

        textViewName.setText(nameAux);

        // Stored dates are shown as dd-MM-yyyy; text that does not parse is shown unchanged.
        SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat targetFormat = new SimpleDateFormat("dd-MM-yyyy");

        // Example: "2020-03-15" parses and is shown as "15-03-2020".
        try {
            Date dateAux = originalFormat.parse(inicio);
            inicioPlanoTextView.setText(targetFormat.format(dateAux));
        }catch (Exception e){inicioPlanoTextView.setText(inicio);}

        try {
            Date dateAux = originalFormat.parse(fim);
            fimPlanoTextView.setText(targetFormat.format(dateAux));
        }catch (Exception e){fimPlanoTextView.setText(fim);}
    }

    /**
     * Counts exercises and group classes in one type: at top level, in top-level sets, in phases
     * and in sets within phases. Phases, sets and alternatives are not counted.
     */
    private int getNumberOfExercisesOrGroupClasses(int index){
        int res = 0;
        // A type with no entry in the map counts as 0.
        if(exercises != null && exercises.get(index) != null){
            // Example: one top-level exercise, a set of 2 and a phase holding 1 exercise and a set
            // of 3 give 7.
            for(TrainingPlanConfigSingleton.Item i : exercises.get(index)){
                if(i.tag.equals("exercise") || i.tag.equals("groupclasses")){
                    res++;
                }else if(i.tag.equals("set")){
                    for(TrainingPlanConfigSingleton.Item ii : i.subItems){
                        if(ii.tag.equals("exercise") || ii.tag.equals("groupclasses")){
                            res++;
                        }
                    }
                }else if(i.tag.equals("fase") && i.subItems != null){
                    for(TrainingPlanConfigSingleton.Item ii : i.subItems){
                        if(ii.tag.equals("exercise") || ii.tag.equals("groupclasses")){
                            res++;
                        }else if(ii.tag.equals("set")){
                            for(TrainingPlanConfigSingleton.Item iii : ii.subItems){
                                if(iii.tag.equals("exercise") || iii.tag.equals("groupclasses")){
                                    res++;
                                }
                            }
                        }
                    }
                }
            }
        }
        return res;
    }

    /**
     * Relabels the type button for indexTiposPlanos and rebuilds the list; every edit path ends
     * here.
     */
    private void changePlanType(){
        imageViewEditType.setVisibility(View.VISIBLE);

        // indexTiposPlanos must be a valid position in tiposPlanos.
        String desc = tiposPlanos.get(indexTiposPlanos).desc;
        ArrayList<String> names = new ArrayList<String>();
        // Only names that read as A to F in upper case get the formatted label. Example: "b" is
        // formatted, "Upper" is not.
        names.add("A");
        names.add("B");
        names.add("C");
        names.add("D");
        names.add("E");
        names.add("F");
        int max = 20;
        // The name is cut before the A-F test, so names over 20 characters show their first 20
        // characters plus "...".
        if(desc.length() > max){
            desc = desc.substring(0,max) + "...";
        }
        // The test uses upper case, while the format receives the name as stored.
        if(names.contains(desc.toUpperCase())){
            desc = String.format(getString(R.string.VirtualGymMainActivity_1),desc);
        }
        // The count follows the name, as in the type chooser.
        desc += " (" + getNumberOfExercisesOrGroupClasses(indexTiposPlanos) + ")";
        desc += "\n";
        // The objective line uses the same rules as the plan header.
        if(tiposPlanos.get(indexTiposPlanos).objetives.size() == 0){
            desc += getString(R.string.no_objectives);
        }else if(tiposPlanos.get(indexTiposPlanos).objetives.size() == 1){
            for(TrainingPlanConfigSingleton.Item obt : trainingPlanConfigSingleton.objectives){
                if(tiposPlanos.get(indexTiposPlanos).objetives.contains(obt.id)){
                    desc += "(" + obt.desc + ")";
                    break;
                }
            }
        }else {
            desc += String.format(getString(R.string.obj_number_label),tiposPlanos.get(indexTiposPlanos).objetives.size());
        }
        // The type button carries both lines of the label.
        buttonChoosePlanType.setText(desc);
        // setAdapter flattens the shown type into rows.
        setAdapter();
    }

	/**
	 * Wires the header, type, selection and save controls. It runs for a new plan and after each
	 * live processJson, and each call replaces the earlier listeners.
	 */
	private void setInitalLayout(){

		// Listener for Editing prescription parameters
		textViewEditParameters.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// aux holds only the rows currently shown, so exercises hidden inside collapsed
				// sets or phases are not included.
				if (aux!=null) {
					itemsToChange = new ArrayList<>();
					HashMap<Integer, Integer> numberPerId = new HashMap<>();
					ArrayList<Integer> addedpresValues = new ArrayList<>();
					ArrayList<TrainingPlanConfigSingleton.Item> presValues = new ArrayList<>();
					// numberPerId counts how many selected exercises carry each parameter id, and
					// presValues keeps one parameter per id for the values screen.
					for (TrainingPlanConfigSingleton.Item item : aux) {
						if (item.tag.equals("exercise")) {
							// Only exercises whose row checkbox is ticked take part.
							if (item.addParametersToMultipleChange) {
								if (!itemsToChange.contains(item)) {
									itemsToChange.add(item);
								}
								if (item.subItems != null) {
									for (TrainingPlanConfigSingleton.Item i : item.subItems) {
										// Only sub items with an empty tag are read as parameters,
										// which leaves out alternatives.
										if (i.tag.equals("")) {
											// The first occurrence of an id is passed on as the
											// representative, with hasDifferentValues reset.
											if (!addedpresValues.contains(i.id) && i.addParameter) {
												i.hasDifferentValues = false;
												presValues.add(i);
												addedpresValues.add(i.id);
												numberPerId.put(i.id, 1);
											} else if (i.addParameter){
												int last = numberPerId.get(i.id);
												numberPerId.put(i.id, last + 1);
												int pos = addedpresValues.indexOf(i.id);
												// The representative is the sub item of the first
												// exercise, so its flag is set on that shared
												// object.
												if (!presValues.get(pos).result.equals(i.result)){
													presValues.get(pos).hasDifferentValues = true;
												}

											}
										}
									}
								}
							}
						}
					}
					// Results return as code 40000 and are copied into every exercise in
					// itemsToChange.
					Intent i = new Intent(getApplicationContext(), VirtualGymManageExercisesValuesActivity.class);
					i.putExtra("hideFase",true);
					i.putExtra("prescriptionParameters",presValues);
					i.putExtra("numberPerId",numberPerId);
					startActivityForResult(i, 40000);
				}
			}
		});
		// The bulk-edit link only appears in multi-selection mode.
		textViewEditParameters.setVisibility(View.GONE);
		textViewEditParameters.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

		// The starting state is single selection: type icons visible and the multi-selection
		// button offered.
		viewAux.setVisibility(View.VISIBLE);
		imageViewEditType.setVisibility(View.VISIBLE);
		imageViewAddType.setVisibility(View.VISIBLE);

		imageButtonSingleSelection.setVisibility(View.GONE);
		imageButtonMultipleSelection.setVisibility(View.VISIBLE);

		// Back to single selection: type controls return and rows redraw without checkboxes.
		imageButtonSingleSelection.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				textViewEditParameters.setVisibility(View.GONE);
				viewAux.setVisibility(View.VISIBLE);
				imageViewEditType.setVisibility(View.VISIBLE);
				imageViewAddType.setVisibility(View.VISIBLE);
				multipleSelection = false;
				changePlanType();
				imageButtonSingleSelection.setVisibility(View.GONE);
				imageButtonMultipleSelection.setVisibility(View.VISIBLE);
			}
		});

		// Multi-selection hides the type controls, shows the bulk-edit link and redraws rows with
		// checkboxes on exercises.
		imageButtonMultipleSelection.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				textViewEditParameters.setVisibility(View.VISIBLE);
				viewAux.setVisibility(View.GONE);
				imageViewEditType.setVisibility(View.GONE);
				imageViewAddType.setVisibility(View.GONE);
				multipleSelection = true;
				changePlanType();
				imageButtonSingleSelection.setVisibility(View.VISIBLE);
				imageButtonMultipleSelection.setVisibility(View.GONE);
			}
		});


		// The header is drawn from the current fields, both for new plans and after loading.
		setGlobalParameters();

		// The general-info screen gets type 1 with all header fields and returns them for the
		// type-1 branch of onActivityResult.
		imageButtonEditGeneralInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(),VirtualGymManageTrainPlanGeneralInfoAtivity.class);
				i.putExtra("type",1);
				i.putExtra("name",name);
				i.putExtra("notasCliente",notasCliente);
				i.putExtra("notasProf",notasProf);
				i.putExtra("inicio",inicio);
				i.putExtra("fim",fim);
				i.putExtra("objectives", globalObjetives);
				i.putExtra("parameters", globalParameters);
				startActivityForResult(i,10000);
			}
		});

		// The chooser state depends on the number of types, which loading may have changed.
		setTypePlansLayout();

		// Listener to edit type plans
		imageViewEditType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Upper-case names of the existing types are passed so the general-info screen can
				// test new names against them.
				ArrayList <String> namestoValidate = new ArrayList<>();
				for (TrainingPlanConfigSingleton.Item item : tiposPlanos){
					namestoValidate.add(item.desc.toUpperCase());
				}


				// The delete entry is last, so dropping it for a single type leaves positions 0 to
				// 3 matching the switch.
				String options []= new String[]{getString(R.string.option_type_plan_1),
						getString(R.string.option_type_plan_2),getString(R.string.option_type_plan_3),
						getString(R.string.add_element_label),getString(R.string.option_type_plan_4)};

				// With one type the delete entry is left out, so at least one type remains.
				if (tiposPlanos.size()==1){
					options = new String []{getString(R.string.option_type_plan_1),
							getString(R.string.option_type_plan_2),getString(R.string.option_type_plan_3),getString(R.string.add_element_label)};
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymManageTrainPlanAtivity.this);
				builder.setTitle(R.string.VirtualGymCalendarActivity_9)
						.setItems(options, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Options by position: replicate, edit, clear, add element,
								// delete.
								switch (which){
									case 0:
										replicateType();
										break;
									case 1:
										// Editing the type goes through the type-2 branch of
										// onActivityResult.
										Intent i = new Intent(getApplicationContext(),VirtualGymManageTrainPlanGeneralInfoAtivity.class);
										i.putExtra("type",2);
										i.putExtra("name",tiposPlanos.get(indexTiposPlanos).desc);
										i.putExtra("objectives", tiposPlanos.get(indexTiposPlanos).objetives);
										i.putExtra("parameters", tiposPlanos.get(indexTiposPlanos).parameters);
										i.putExtra("namestoValidate", namestoValidate);
										startActivityForResult(i,10000);
										break;
									case 2:
										// Clearing asks first and then empties the shown type's
										// list.
										final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(VirtualGymManageTrainPlanAtivity.this)
												.setIcon(android.R.drawable.ic_dialog_alert)
												.setMessage(R.string.clear_plan_label)
												.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialogInterface, int i) {
														// Only the shown type is emptied; the type itself
														// stays.
														exercises.get(indexTiposPlanos).clear();
														changePlanType();
													}
												})
												.setNegativeButton(getString(R.string.no),null);

										android.support.v7.app.AlertDialog alertDialog = builder.create();
										alertDialog.show();
										break;
									case 3:
										// A ghost without idFase or idConjunto gives the same
										// choices as the trailing add row, placing new items at
										// top level.
										exercisePopup(new TrainingPlanConfigSingleton.Item(0,0,getString(R.string.add_element_label),"ghost"),0);
										break;
									case 4:
										final android.support.v7.app.AlertDialog.Builder builder2 = new android.support.v7.app.AlertDialog.Builder(VirtualGymManageTrainPlanAtivity.this)
												.setIcon(android.R.drawable.ic_dialog_alert)
												.setMessage(R.string.delete_plan_type_question)
												.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialogInterface, int i) {
														// Deletion reindexes the map keys, so the view jumps
														// to the first type afterwards.
														deleteTypeByIndex(indexTiposPlanos);
														// Index 0 exists because deleting is only offered
														// with more than one type.
														indexTiposPlanos = 0;
														changePlanType();
													}
												})
												.setNegativeButton(getString(R.string.no),null);

										android.support.v7.app.AlertDialog alertDialog2 = builder2.create();
										alertDialog2.show();
										break;
									default:
										break;
								}
							}
						});
				builder.create().show();
			}
		});

		//Add new type
		imageViewAddType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Built on each tap, so names added since are taken into account.
				ArrayList <String> namestoValidate = new ArrayList<>();
				for (TrainingPlanConfigSingleton.Item item : tiposPlanos){
					namestoValidate.add(item.desc.toUpperCase());
				}
				ArrayList <String> tiposPlanosAux = new ArrayList<>();
				// The defaults' own names, at the same positions as their labels.
				ArrayList <String> namesAux = new ArrayList<>();

				// Only defaults whose name, ignoring case, is not already used are offered.
				for (TrainingPlanConfigSingleton.Item aux : trainingPlanConfigSingleton.defaultPlanAlternatives){
					if (!namestoValidate.contains(aux.desc.toUpperCase())){
						String desc = aux.desc;
						namesAux.add(desc);
						if (desc.length()==1){
							desc = String.format(getString(R.string.VirtualGymMainActivity_1), desc);
						}
						tiposPlanosAux.add(desc);
					}
				}

				// The last entry always opens the general-info screen for a custom type.
				tiposPlanosAux.add(getString(R.string.create_plan_type_label));
				// If every default is already used, the custom entry is the only one, so the
				// chooser is skipped.
				if (tiposPlanosAux.size()==1){
					Intent i = new Intent(getApplicationContext(),VirtualGymManageTrainPlanGeneralInfoAtivity.class);
					i.putExtra("type",3);
					i.putExtra("name","");
					i.putExtra("objectives", new ArrayList<Integer>());
					i.putExtra("parameters", new ArrayList<Integer>());
					i.putExtra("namestoValidate", namestoValidate);
					startActivityForResult(i,10000);
				}
				else {
					AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymManageTrainPlanAtivity.this);
					builder.setTitle(R.string.choose_type_plan_to_add)
							.setItems(tiposPlanosAux.toArray(new CharSequence[tiposPlanosAux.size()]), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// The last position is the custom entry; any other position
									// adds that default directly, without the general-info screen.
									if (which == tiposPlanosAux.size() - 1){
										Intent i = new Intent(getApplicationContext(),VirtualGymManageTrainPlanGeneralInfoAtivity.class);
										i.putExtra("type",3);
										i.putExtra("name","");
										i.putExtra("objectives", new ArrayList<Integer>());
										i.putExtra("parameters", new ArrayList<Integer>());
										i.putExtra("namestoValidate", namestoValidate);
										startActivityForResult(i,10000);
									}
									else{
										// Adding a default type does not pass through
										// onActivityResult, so the change is marked here.
										exitDialogFlag = true;
										addType(namesAux.get(which),new ArrayList<Integer>(),new ArrayList<Integer>());
									}
								}
							});
					builder.create().show();
				}
			}
		});

		//Save Button
		buttonGuardar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A second tap during a save is ignored until a response callback resets the flag.
				if (!isBeingSaved){
					isBeingSaved = true;
					progressDialog = ProgressDialog.show(VirtualGymManageTrainPlanAtivity.this, getString(R.string.VirtualGymTrainingDataActivity_1),
							getString(R.string.VirtualGymTrainingDataActivity_2));
					// A tap from this button saves a client plan.
					save();
				}
			}
		});
	}

	/**
	 * Removes a type and its item list, shifting the keys of later types down by one. Example:
	 * types A, B, C with B deleted give key 0 → A's list and key 1 → C's list.
	 */
	private void deleteTypeByIndex(int index){
		// Removing the last type needs no shifting.
		if (index == tiposPlanos.size()-1){
			exercises.remove(index);
			tiposPlanos.remove(index);
		}
		else{
			// O tipo não é o último: reindexar os exercícios seguintes
			HashMap<Integer,ArrayList<TrainingPlanConfigSingleton.Item>> exercisesAux = new HashMap<>();
			// A copy of the old map is taken before clearing, so the lists can be re-put under
			// their new keys.
			exercisesAux.putAll(exercises);
			tiposPlanos.remove(index);
			exercises.clear();
			// Keys below the removed index stay; the rest take the list from one key higher.
			for (int i=0;i<tiposPlanos.size();i++){
				if (i<index){
					exercises.put(i, exercisesAux.get(i));
				}
				else{
					exercises.put(i, exercisesAux.get(i+1));
				}
			}

		}
		// The chooser is rebuilt for the new count.
		setTypePlansLayout();
	}

	/**
	 * Saves as a client plan, create or update depending on edit.
	 */
	private void save(){
		save(false);
	}

    /**
     * Serialises the whole plan into one JSON object with planAlternatives, planPhases, planInfo,
     * planElements and planType, then posts it. New items are sent with negative ids.
     */
    private void save(Boolean preDef) {
        // A JSONException while building is printed and the partly built object is still sent.
        JSONObject object = new JSONObject();

        try {

            // Alternativas
            JSONArray planAlternatives = new JSONArray();

            // ordem starts at 1 and is sent minus one, so types get 0-based positions. Example:
            // the third type is sent with "2".
            int ordem = 1;
            for (TrainingPlanConfigSingleton.Item item : tiposPlanos) {
                JSONObject alternative = new JSONObject();

                JSONObject alternativeGlobalParameters = new JSONObject();

                JSONArray globalParameters = new JSONArray();
                for (Integer param : item.parameters) {
                    globalParameters.put(String.valueOf(param));
                }
                alternativeGlobalParameters.put("globalParameters", globalParameters);

                JSONArray objetives = new JSONArray();
                for (Integer integer : item.objetives) {
                    objetives.put(String.valueOf(integer));
                }
                alternativeGlobalParameters.put("objetives", objetives);

                alternative.put("alternativeGlobalParameters", alternativeGlobalParameters);

                alternative.put("descricaoAlternativa", item.desc);
                // Only positive ids are sent; types created here have negative ids and go without
                // idAlternativasPlanoTreino.
                if (item.id > 0) {
                    alternative.put("idAlternativasPlanoTreino", String.valueOf(item.id));
                }
                // Numbers are sent as text in this block, unlike the phase block below.
                alternative.put("ordem", String.valueOf(ordem - 1));
                planAlternatives.put(alternative);

                ordem++;
            }

            object.put("planAlternatives", planAlternatives);

            // Fases
            JSONArray planPhases = new JSONArray();

            // Dentro de cada alternativa, obter as suas fases
            int i = 0;
            for (TrainingPlanConfigSingleton.Item type : tiposPlanos) {

                // order counts every top-level item, not only phases, so a phase's ordem is its
                // 1-based position in the whole list. Example: exercise, set, phase gives the
                // phase ordem 3.
                int order = 1;
                for (TrainingPlanConfigSingleton.Item exe : exercises.get(i)) {
                    if (exe.tag.equals("fase")) {
                        JSONObject fase = new JSONObject();
                        fase.put("descricaoAlternativa", type.desc);
                        fase.put("descricaoFase", exe.desc);
                        fase.put("fk_idAlternativasPlanoTreino", type.id);
                        // Phase ids go as they are, negative for new phases; elements refer to
                        // their phase through descricaoFase.
                        fase.put("idFasesPlanoTreino", exe.id);
                        // A phase is matched to its type both by description and by the type's id.
                        fase.put("ordem", order);

                        // fase global parameters
                        JSONObject phaseGlobalParameters = new JSONObject();

                        JSONArray globalParameters = new JSONArray();
                        for (Integer integer : exe.parameters) {
                            globalParameters.put(String.valueOf(integer));
                        }
                        phaseGlobalParameters.put("globalParameters", globalParameters);

                        JSONArray objetives = new JSONArray();
                        for (Integer integer : exe.objetives) {
                            objetives.put(String.valueOf(integer));
                        }
                        phaseGlobalParameters.put("objetives", objetives);

                        fase.put("phaseGlobalParameters", phaseGlobalParameters);

                        planPhases.put(fase);
                    }

                    // The counter moves for every top-level item, phase or not.
                    order++;
                }

                i++;
            }

            object.put("planPhases", planPhases);


            // JSON Global Info
            SharedPreferences prefs = this.getSharedPreferences("com.ovg_manager", 0);

            JSONObject planInfo = new JSONObject();


            // Dates belong to client plans only.
            if (!preDef) {
                planInfo.put("dataFim", fim);
                planInfo.put("dataInicio", inicio);
            }

            // The plan's name, replaced just below by preDefPlanName for predefined plans.
            planInfo.put("descricao", name);

            // se é predefinido para academia grupo etc, o nome do plano é o nome destes
            if (preDef)
                planInfo.put("descricao", preDefPlanName);

            planInfo.put("fk_idTipoPlanoTreino", "1");
            // The assigning employee is always sent, from preferences.
            planInfo.put("fk_numFuncionarioAtribuidor", prefs.getString("numFuncionario", ""));

            // Member and stored id belong to client plans only.
            if (!preDef) {
                planInfo.put("fk_numSocio", numSocio);

                // trainingPlanInfo must be set when editing, because its id identifies the plan to
                // update.
                if (edit)
                    planInfo.put("idPlanoTreino", trainingPlanInfo.id_planoTreino);
            }

            planInfo.put("observacoes", notasCliente);
            planInfo.put("observacoesProfessor", notasProf);

            JSONObject planGlobalParameters = new JSONObject();

            JSONArray globalParameters = new JSONArray();
            for (Integer integer : this.globalParameters) {
                globalParameters.put(String.valueOf(integer));
            }
            planGlobalParameters.put("globalParameters", globalParameters);

            JSONArray objetives = new JSONArray();
            for (Integer integer : globalObjetives) {
                objetives.put(String.valueOf(integer));
            }
            planGlobalParameters.put("objetives", objetives);

            planInfo.put("planGlobalParameters", planGlobalParameters);

            // Se é plano predefinido
            if (preDef) {
                JSONObject trainingPlanAccess = new JSONObject();

                // É só academia/grupo
                if (!clubPlan) {
                    trainingPlanAccess.put("fk_numFuncionario", prefs.getString("numFuncionario", ""));
                }
                // É para o Club
                else {

                    JSONArray ginasios = new JSONArray();

                    // Gym names are turned into ids through preferences; names without a stored id
                    // are left out.
                    for (String gym : preDefSelectedGyms) {
                        // The save dialog only lists names from listOfGyms, each expected to have
                        // its own id entry.
                        String idGinasio = prefs.getString(gym, "");
                        if (!idGinasio.equals(""))
                            ginasios.put(idGinasio);
                    }

                    trainingPlanAccess.put("ginasios", ginasios);
                }

                planInfo.put("trainingPlanAccess", trainingPlanAccess);
            }

            object.put("planInfo", planInfo);


            // Elementos do plano de treino
            JSONArray planElements = new JSONArray();

            // Dentro de cada alternativa, obter os seus elementos
            i = 0;
            for (TrainingPlanConfigSingleton.Item type : tiposPlanos) {

                // orderFase is the 1-based position among all top-level items, phases included,
                // and matches the ordemFase processJson reads back.
                int orderFase = 0;

                for (TrainingPlanConfigSingleton.Item exe : exercises.get(i)) {

                    // Counted before the tag checks, so phases and unknown tags also use up a
                    // position.
                    orderFase++;

                    if (exe.tag.equals("exercise")) {
                        // getExerciseJSONObject stores a fresh negative elementId on an exercise
                        // that has none, so the alternatives below can refer to it through pais.
                        planElements.put(getExerciseJSONObject(type, null, exe, orderFase, "elementId"));

                        int order = 0;
                        // Alternatives get 0-based positions among the alternatives only;
                        // parameter sub items are skipped.
                        for (TrainingPlanConfigSingleton.Item eq : exe.subItems) {
                            if (eq.tag.equals("exerciseEq")) {
                                order++;
                                JSONObject exerciseEq = getExerciseJSONObject(type, null, eq, order - 1, "elementId");
                                // Alternatives are sent with an empty prescription list.
                                exerciseEq.remove("prescriptionValues");
                                exerciseEq.put("prescriptionValues", new JSONArray());

                                JSONArray pais = new JSONArray();

                                // pais ties the alternative to its parent by elementId;
                                // processJson uses its first entry to reattach it.
                                pais.put(exe.elementId);

                                exerciseEq.put("pais", pais);
                                planElements.put(exerciseEq);
                            }
                        }
                    } else if (exe.tag.equals("groupclasses")) {
                        planElements.put(getGCJSONObject(type, null, exe, orderFase, "elementId"));
                    } else if (exe.tag.equals("set")) {
                        planElements.put(getSetJSONObject(type, null, exe, orderFase));
                    } else if (exe.tag.equals("fase")) {
                        // Elementos dentro da fase
                        int order = 0;
                        // Inside a phase, order is the 0-based position among its exercises, group
                        // classes and sets.
                        for (TrainingPlanConfigSingleton.Item faseItem : exe.subItems) {
                            // Phase exercises carry the phase, so their descricaoFase is the phase
                            // name.
                            if (faseItem.tag.equals("exercise")) {
                                order++;
                                planElements.put(getExerciseJSONObject(type, exe, faseItem, order - 1, "elementId"));

                                int orderEq = 0;
                                for (TrainingPlanConfigSingleton.Item eq : faseItem.subItems) {
                                    if (eq.tag.equals("exerciseEq")) {
                                        orderEq++;
                                        // Alternatives of phase exercises are sent without a
                                        // phase, so processJson's last pass reattaches them
                                        // through pais.
                                        JSONObject exerciseEq = getExerciseJSONObject(type, null, eq, orderEq - 1, "elementId");
                                        exerciseEq.remove("prescriptionValues");
                                        exerciseEq.put("prescriptionValues", new JSONArray());

                                        JSONArray pais = new JSONArray();

                                        pais.put(faseItem.elementId);

                                        exerciseEq.put("pais", pais);
                                        planElements.put(exerciseEq);
                                    }
                                }
                            } else if (faseItem.tag.equals("groupclasses")) {
                                // Group classes in a phase share the counter with exercises and
                                // sets.
                                order++;
                                planElements.put(getGCJSONObject(type, exe, faseItem, order - 1, "elementId"));
                            } else if (faseItem.tag.equals("set")) {
                                order++;
                                planElements.put(getSetJSONObject(type, exe, faseItem, order - 1));
                            }
                        }
                    }
                }

                i++;
            }

            object.put("planElements", planElements);

            // planType tells standard plans from client plans in the payload.
            if (preDef)
                object.put("planType", "standard");
            else
                object.put("planType", "client");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url;

        // Only an edited client plan updates; predefined plans are always created.
        if (edit && !preDef)
            url = "apiTrainingPlan.php?method=updateTrainingPlan";
        else
            url = "apiTrainingPlan.php?method=createTrainingPlan";

        // The body is the JSON text encoded as UTF-8.
        StringEntity entity = new StringEntity(object.toString(), "UTF-8");

        SharedPreferences prefs = this.getSharedPreferences("com.ovg_manager", 0);
        // The token is taken from preferences right before posting.
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");

		// Both callbacks reset isBeingSaved and dismiss the progress dialog while the activity is
		// not finishing.
		RestClient.postJson(getApplicationContext(), Constants.BASE_URL, url, entity, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // Reset first, so a failure while parsing still lets the user retry.
                isBeingSaved = false;
                String stringResponse = "";
                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
				try {
					JSONObject jsonResponse = new JSONObject(stringResponse);

                    int res;

                    // The success key follows the method used; a missing key or non-numeric value
                    // goes to the catch.
                    if (edit && !preDef)
                        res = Integer.parseInt(jsonResponse.getString("successUpdateTrainingPlan"));
                    else
                        res = Integer.parseInt(jsonResponse.getString("successCreateTrainingPlan"));

                    String title = jsonResponse.getString("title");
                    String message = jsonResponse.getString("message");

                    // Success on a client plan closes the screen; a predefined plan shows the
                    // server's message and stays open.
                    if (res == 1) {

                        // se é um não predefinido termina, se não mostra o aviso
                        if (!preDef)
                            finish();
                        else {
                            // The predefined save keeps the editor open so the client plan can
                            // still be saved.
                            showAlertDialogMessage(title, message);
                        }
                    } else {
                        // A refusal shows the server's title and message.
                        showAlertDialogMessage(title, message);
                    }
				} catch (Exception e) {
					// Any parsing problem shows the generic no-communication message.
					showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
				}

                // After finish() the dialog is left for onDestroy to dismiss.
                if (!isFinishing()) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                // Reset so the save button works again.
                isBeingSaved = false;
                if (!isFinishing()) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
				showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
			}
		});
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing when the activity is destroyed would leak its window, so it is
        // dismissed here; any exception is ignored.
        try {
          if (progressDialog != null && progressDialog.isShowing())
              progressDialog.dismiss();
        } catch (Exception e) {}

        super.onDestroy();
    }

    /**
     * Serialises a set with its rounds, parameters and child elements; fase is null for top-level
     * sets.
     */
    private JSONObject getSetJSONObject(TrainingPlanConfigSingleton.Item type, TrainingPlanConfigSingleton.Item fase, TrainingPlanConfigSingleton.Item exe, Integer order) {
        JSONObject elem = new JSONObject();

        try {
            elem.put("descricaoAlternativa", type.desc);
            elem.put("descricaoElemento", exe.desc);
            elem.put("descricaoFase", fase != null ? fase.desc : "");
            // A set without an elementId gets the next negative id for this payload only; the Item
            // keeps null.
            elem.put("elementId", exe.elementId == null ? lastAddedId-- : exe.elementId);
            elem.put("elementTag", "set"); // "set", "exercise", "groupClass"
            elem.put("fk_idConjuntosTreino", exe.id);
            elem.put("observacoes", exe.observacoes != null ? exe.observacoes : "");
            elem.put("numRondas", exe.nRondas);
            elem.put("tempoRonda", exe.durRondas);
            elem.put("intervaloDescanso", exe.intRondas);

            JSONObject setGlobalParameters = new JSONObject();
            JSONArray globalParameters = new JSONArray();
            for (Integer param : exe.parameters) {
                globalParameters.put(String.valueOf(param));
            }
            setGlobalParameters.put("globalParameters", globalParameters);

            JSONArray objetives = new JSONArray();
            for (Integer param : exe.objetives) {
                objetives.put(String.valueOf(param));
            }
            setGlobalParameters.put("objetives", objetives);

            elem.put("setGlobalParameters", setGlobalParameters);

            elem.put("ordem", order);

            JSONArray setElementsList = new JSONArray();

            // Children are numbered by their index in subItems, 0-based, counting entries skipped
            // below.
            int o = 0;
            for (TrainingPlanConfigSingleton.Item item : exe.subItems) {
                JSONObject elemAux = null;

                // Children use the "setElementId" key in place of "elementId".
                if (item.tag.equals("exercise"))
                    elemAux = getExerciseJSONObject(type, fase, item, o, "setElementId");
                else if (item.tag.equals("groupclasses")) {
                    elemAux = getGCJSONObject(type, fase, item, o, "setElementId");
                }

                if (elemAux != null)
                    setElementsList.put(elemAux);

                // o advances for every child, including ones that are not serialised.
                o++;
            }

            elem.put("setElementsList", setElementsList);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return elem;
    }

    /**
     * Serialises an exercise; elmeIdDesc chooses "elementId" or "setElementId" for the id key.
     */
    private JSONObject getExerciseJSONObject(TrainingPlanConfigSingleton.Item type, TrainingPlanConfigSingleton.Item fase, TrainingPlanConfigSingleton.Item exe, Integer order, String elmeIdDesc) {
        JSONObject elem = new JSONObject();

        try {
            elem.put("descricaoAlternativa", type.desc);
            elem.put("descricaoElemento", exe.desc);
            elem.put("descricaoFase", fase != null ? fase.desc : "");
            // The assignment inside the expression stores the new negative id on the item, so
            // later references see it.
            elem.put(elmeIdDesc, exe.elementId == null ? exe.elementId = lastAddedId-- : exe.elementId);
            elem.put("elementTag", "exercise");
            elem.put("fk_idExercicios", exe.id);

            JSONArray array = new JSONArray();
            for (Integer mat : exe.materials) {
                JSONObject matAux = new JSONObject();
                matAux.put("fk_idMateriaisTreino", mat);
                array.put(matAux);
            }
            // Both outcomes give an array, empty when there are no materials.
            elem.put("materials", array.length() <= 0 ? new JSONArray() : array);
            elem.put("observacoes", exe.observacoes != null ? exe.observacoes : "");
            elem.put("ordem", order);

            JSONArray prescriptionValues = new JSONArray();
            // ordem is the 1-based index in subItems, counting alternatives and non-input items.
            // Example: [parameter, alternative, parameter] gives ordem 1 and 3.
            for (int i = 0; i < exe.subItems.size(); i++) {
                TrainingPlanConfigSingleton.Item subItem = exe.subItems.get(i);

                // Alternatives are sent as their own elements, not as values of this exercise.
                if (!subItem.tag.equals("exerciseEq")) {
                    // só adicionar os prescription values de subitems que representem um input
                    if (subItem.addParameter) {
                        JSONObject val = new JSONObject();
                        val.put("fk_idParametrosPrescricaoTreino", subItem.id);
                        // Positions are kept as they are in the list, so gaps are possible.
                        val.put("ordem", i+1);
                        val.put("parametro", subItem.desc);
                        val.put("valorPrescrito", subItem.result);
                        prescriptionValues.put(val);
                    }
                }
            }
            elem.put("prescriptionValues", prescriptionValues);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return elem;
    }

    /**
     * Serialises a group class; day and hour travel in otherParams under different key names than
     * in the payload.
     */
    private JSONObject getGCJSONObject(TrainingPlanConfigSingleton.Item type, TrainingPlanConfigSingleton.Item fase, TrainingPlanConfigSingleton.Item exe, Integer order, String elmeIdDesc) {
        JSONObject elem = new JSONObject();

        try {
            elem.put("descricaoAlternativa", type.desc);
            elem.put("descricaoElemento", exe.desc);
            elem.put("descricaoFase", fase != null ? fase.desc : "");
            // "dia_semana" goes out as "diaSemana", matching what getGCFromJSON reads back.
            if (exe.otherParams.containsKey("dia_semana"))
                elem.put("diaSemana", exe.otherParams.get("dia_semana"));
            // As for sets, a missing elementId gets a negative id for this payload only.
            elem.put(elmeIdDesc, exe.elementId == null ? lastAddedId-- : exe.elementId);
            elem.put("elementTag", "groupClass"); // "set", "exercise", "groupClass"
            // The group activity id is sent as fk_idAtividadesGrupo.
            elem.put("fk_idAtividadesGrupo", exe.id);
            if (exe.otherParams.containsKey("hora"))
                elem.put("horas", exe.otherParams.get("hora"));
            elem.put("observacoes", exe.observacoes != null ? exe.observacoes : "");
            elem.put("ordem", order);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return elem;
    }

    /**
     * Offers the unused default names and a custom entry. A default copies the shown type
     * directly; the custom entry opens the general-info screen with type 6.
     */
    private void replicateType() {
        final ArrayList<String> namestoValidate = new ArrayList<>();
        for (TrainingPlanConfigSingleton.Item item : tiposPlanos) {
            namestoValidate.add(item.desc.toUpperCase());
        }
        // Defaults already used, ignoring case, are not offered.
        final ArrayList<String> tiposPlanosAux = new ArrayList<>();
        for (TrainingPlanConfigSingleton.Item alt : trainingPlanConfigSingleton.defaultPlanAlternatives) {
            if (!namestoValidate.contains(alt.desc.toUpperCase())) {
                tiposPlanosAux.add(alt.desc);
            }
        }
        tiposPlanosAux.add(getString(R.string.add_new_type_plan));
        // Copies keep the new type from sharing objective and parameter lists with its source.
        final ArrayList<Integer> objectives = new ArrayList<>();
        objectives.addAll(tiposPlanos.get(indexTiposPlanos).objetives);
        final ArrayList<Integer> parameters = new ArrayList<>();
        parameters.addAll(tiposPlanos.get(indexTiposPlanos).parameters);
        // With no unused default, the custom path opens straight away, prefilled with the current
        // name.
        if (tiposPlanosAux.size() == 1) {
            Intent VirtualGymManageTrainPlanGeneralInfoAtivity1 = new Intent(getApplicationContext(), VirtualGymManageTrainPlanGeneralInfoAtivity.class);
            VirtualGymManageTrainPlanGeneralInfoAtivity1.putExtra("type", 6);
            VirtualGymManageTrainPlanGeneralInfoAtivity1.putExtra("name", tiposPlanos.get(indexTiposPlanos).desc);
            VirtualGymManageTrainPlanGeneralInfoAtivity1.putExtra("objectives", objectives);
            VirtualGymManageTrainPlanGeneralInfoAtivity1.putExtra("parameters", parameters);
            VirtualGymManageTrainPlanGeneralInfoAtivity1.putExtra("namestoValidate", namestoValidate);
            startActivityForResult(VirtualGymManageTrainPlanGeneralInfoAtivity1, 10000);
        } else {
            // Create an alert dialog to allow the user to choose the plan type
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.choose_plan)
                    .setItems(tiposPlanosAux.toArray(new CharSequence[tiposPlanosAux.size()]), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // User can choose add a new plan type or to replicate an already existing plan type
                            if (which == tiposPlanosAux.size() - 1) {
                                // Add a new plan type
                                Intent VirtualGymManageTrainPlanGeneralInfoAtivity2 = new Intent(getApplicationContext(), VirtualGymManageTrainPlanGeneralInfoAtivity.class);
                                VirtualGymManageTrainPlanGeneralInfoAtivity2.putExtra("type", 6);
                                VirtualGymManageTrainPlanGeneralInfoAtivity2.putExtra("name", tiposPlanos.get(indexTiposPlanos).desc);
                                VirtualGymManageTrainPlanGeneralInfoAtivity2.putExtra("objectives", objectives);
                                VirtualGymManageTrainPlanGeneralInfoAtivity2.putExtra("parameters", parameters);
                                VirtualGymManageTrainPlanGeneralInfoAtivity2.putExtra("namestoValidate", namestoValidate);
                                startActivityForResult(VirtualGymManageTrainPlanGeneralInfoAtivity2, 10000);
                            } else {
                                // Replicate an existing plan type
                                ArrayList<TrainingPlanConfigSingleton.Item> aux = new ArrayList<>();
                                // Items are cloned before addType changes indexTiposPlanos.
                                for (TrainingPlanConfigSingleton.Item item : exercises.get(indexTiposPlanos)) {
                                    aux.add(item.clone());
                                }
                                // addType makes the new type current, so the put replaces its
                                // empty list with the copy.
                                addType(tiposPlanosAux.get(which), objectives, parameters);
                                exercises.put(indexTiposPlanos, aux);
                                changePlanType();
                            }

                        }
                    });
            builder.create().show();
        }
    }

    /**
     * Fetches the plan passed in the extras; trainingPlanInfo must be set.
     */
    public void getTrainingPlan() {
        getTrainingPlan(trainingPlanInfo.id_planoTreino);
    }

    /**
     * Loads a plan straight into the editor, replacing the current one.
     */
    public void getTrainingPlan(Integer id_planoTreino) {
        getTrainingPlan(id_planoTreino, false);
    }

    /**
     * Fetches a plan by id. With saveInTemporyArray the response is held for the confirmation
     * dialog; otherwise processJson applies it at once.
     */
    public void getTrainingPlan(Integer id_planoTreino, final Boolean saveInTemporyArray) {

        // The progress dialog stays up until either callback dismisses it.
        progressDialog = ProgressDialog.show(this, getString(R.string.VirtualGymTrainingDataActivity_1), getString(R.string.VirtualGymTrainingDataActivity_2));

        RequestParams params = new RequestParams();
        params.put("fk_idPlanoTreino", id_planoTreino);

        SharedPreferences userInfo = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);

        // The token is refreshed from preferences before the request.
        RestClient.currentToken = userInfo.getString("accessToken", "accessToken");

        // The request is asynchronous; everything after it runs in the callbacks.
        RestClient.get("apiTrainingPlan.php?method=getTrainingPlan", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                String stringResponse = "";
                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                JSONObject jsonResponse;

                try {

                    jsonResponse = new JSONObject(stringResponse);

                    Integer res = jsonResponse.getInt("successGetTrainingPlan");

                    // Any other value shows the server's message if one is present, otherwise a
                    // generic error.
                    if (res == 1) {

                        // The held response waits for the confirmation dialog, which names
                        // nomePlanoToLoad.
                        if (saveInTemporyArray) {
                            jsonResponseTemp = jsonResponse;

                            showAlertDialogPreDefAlert(nomePlanoToLoad);

                        } else {
                            // Exceptions from processJson other than JSONException are not caught
                            // here.
                            processJson(jsonResponse, false);

                        }

                    } else {

                        // Check if there is some message that reports an error
                        if (jsonResponse.has("title") && jsonResponse.has("message"))
                            showAlertDialogMessage(jsonResponse.getString("title"), jsonResponse.getString("message"));
                        else
                            showAlertDialogMessage(getString(R.string.VirtualGymTrainingPlanHistoryActivity_4), getString(R.string.VirtualGymTrainingPlanHistoryActivity_6));

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A JSON problem, including one inside processJson, gets the generic error
                    // dialog.
                    showAlertDialogMessage(getString(R.string.VirtualGymTrainingPlanHistoryActivity_4), getString(R.string.VirtualGymTrainingPlanHistoryActivity_6));
                }

                // Dismissal is guarded because the dialog may already be gone.
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
                showAlertDialogMessage(getString(R.string.VirtualGymTrainingPlanHistoryActivity_4), getString(R.string.VirtualGymTrainingPlanHistoryActivity_6));
            }

        });
    }

    /**
     * Builds a group-class item from one element row: fk_idAtividadesGrupo is its id, and the day
     * and hour go into otherParams.
     */
    private TrainingPlanConfigSingleton.Item getGCFromJSON(JSONObject getPlanElementsRow) throws JSONException {

        // Group classes have no main category, so placeholder images fall back to the default.
        TrainingPlanConfigSingleton.Item gc = new TrainingPlanConfigSingleton.Item(0, getPlanElementsRow.getInt("fk_idAtividadesGrupo"), getPlanElementsRow.getString("descricaoElemento"), "groupclasses");

        // Get id of the element
        if (getPlanElementsRow.has("elementId"))
            gc.elementId = getPlanElementsRow.getInt("elementId");

        // Get observations
        if (getPlanElementsRow.has("observacoes"))
            gc.observacoes = getPlanElementsRow.getString("observacoes");

        // Get elements other params
        if (getPlanElementsRow.has("diaSemana"))
            gc.otherParams.put("dia_semana", getPlanElementsRow.getString("diaSemana"));

        // Get elements other params
        if (getPlanElementsRow.has("horas"))
            gc.otherParams.put("hora", getPlanElementsRow.getString("horas"));

        return gc;

    }

    /**
     * Builds an exercise item from one element row, with image path, prescription values, notes
     * and materials.
     */
    private TrainingPlanConfigSingleton.Item getExerciseFromJSON(JSONObject getPlanElementsRow) throws JSONException {

        // exerciseMainCategory picks the placeholder image when the exercise image fails to load.
        TrainingPlanConfigSingleton.Item exercise = new TrainingPlanConfigSingleton.Item(getPlanElementsRow.getInt("exerciseMainCategory"), getPlanElementsRow.getInt("fk_idExercicios"), getPlanElementsRow.getString("descricaoElemento"), "exercise");

        // Get the element id
        if (getPlanElementsRow.has("elementId"))
            exercise.elementId = getPlanElementsRow.getInt("elementId");

        // Get the exercise media
        if (getPlanElementsRow.has("media")) {

            JSONArray media = getPlanElementsRow.getJSONArray("media");

            // Only the first media entry is used
            if (media.length() > 0) {
                if (media.getJSONObject(0).has("imageDetails")) {
                    JSONObject imageDetails = media.getJSONObject(0).getJSONObject("imageDetails");
                    if (imageDetails.has("s3Filepath"))
                        exercise.otherParams.put("s3Filepath", imageDetails.getString("s3Filepath"));
                }
            }

        }

        // A direct image path overrides the media image
        if (getPlanElementsRow.has("imagePath"))
            exercise.otherParams.put("s3Filepath", getPlanElementsRow.getString("imagePath"));

        // Get the exercise sub items (preset parameters values)
        exercise.subItems = new ArrayList<>();

        // prescriptionValues is required; a row without it throws JSONException.
        JSONArray prescriptionValues = getPlanElementsRow.getJSONArray("prescriptionValues");

        for (int i = 0; i < prescriptionValues.length(); i++) {

            JSONObject prescriptionValuesRow = prescriptionValues.getJSONObject(i);

            // Each value becomes a sub item whose id is the parameter id and whose desc is the
            // parameter name.
            TrainingPlanConfigSingleton.Item value = new TrainingPlanConfigSingleton.Item(0, prescriptionValuesRow.getInt("fk_idParametrosPrescricaoTreino"), prescriptionValuesRow.getString("parametro"));

            // The prescribed value is kept as text in result.
            value.result = prescriptionValuesRow.getString("valorPrescrito");

            exercise.subItems.add(value);

        }

        // Get exercise observations
        if (getPlanElementsRow.has("observacoes"))
            exercise.observacoes = getPlanElementsRow.getString("observacoes");

        // Get exercise associated materials
        if (getPlanElementsRow.has("materials")) {

            JSONArray materials = getPlanElementsRow.getJSONArray("materials");

            for (int i = 0; i < materials.length(); i++) {

                JSONObject materialsRow = materials.getJSONObject(i);

                // Materials are stored as their ids.
                exercise.materials.add(materialsRow.getInt("fk_idMateriaisTreino"));

            }

        }

        return exercise;

    }

    /**
     * Builds a set item from one element row, with parameters, rounds and children.
     */
    private TrainingPlanConfigSingleton.Item getSetFromJSON(JSONObject getPlanElementsRow) throws JSONException {

        // The set's id is fk_idConjuntosTreino; elementId is read separately below.
        TrainingPlanConfigSingleton.Item exercise = new TrainingPlanConfigSingleton.Item(0, getPlanElementsRow.getInt("fk_idConjuntosTreino"), getPlanElementsRow.getString("descricaoElemento"), "set");

        // Get the element id
        if (getPlanElementsRow.has("elementId"))
            exercise.elementId = getPlanElementsRow.getInt("elementId");

        // Get the set global parameters (objectives and parameters of the plan available in the set)
        JSONObject setGlobalParameters = getPlanElementsRow.getJSONObject("setGlobalParameters");
        // setGlobalParameters is required, with both arrays.
        JSONArray objetivesArray = setGlobalParameters.getJSONArray("objetives");
        ArrayList<Integer> objetives = new ArrayList<>();
        for (int i = 0; i < objetivesArray.length(); i++) {
            objetives.add(objetivesArray.getInt(i));
        }
        JSONArray globalParameters = setGlobalParameters.getJSONArray("globalParameters");
        ArrayList<Integer> parameters = new ArrayList<>();
        for (int i = 0; i < globalParameters.length(); i++) {
            parameters.add(globalParameters.getInt(i));
        }

        // Set the global parameters
        exercise.objetives = objetives;
        exercise.parameters = parameters;

        // Get the set observations
        exercise.observacoes = getPlanElementsRow.getString("observacoes");

        // Number of rounds
        exercise.nRondas = getPlanElementsRow.getString("numRondas").equals("null") ? 0 : getPlanElementsRow.getInt("numRondas");

        // Round duration
        exercise.durRondas = getPlanElementsRow.getString("tempoRonda").equals("null") ? 0 : getPlanElementsRow.getInt("tempoRonda");

        // Rounds intervals
        exercise.intRondas = getPlanElementsRow.getString("intervaloDescanso").equals("null") ? 0 : getPlanElementsRow.getInt("intervaloDescanso");

        // Get set exercises (its sub items)
        exercise.subItems = new ArrayList<>();

        // Children are exercises and group classes from setElementsList; other tags are skipped.
        JSONArray exercises = getPlanElementsRow.getJSONArray("setElementsList");

        for (int i = 0; i < exercises.length(); i++) {

            JSONObject exercisesRow = exercises.getJSONObject(i);

            // Each child is tagged with the set's id for separators and placement.
            if (exercisesRow.getString("elementTag").equals("exercise")) {

                TrainingPlanConfigSingleton.Item aux = getExerciseFromJSON(exercisesRow);

                // Child exercises may carry alternatives only through the payload, and these are
                // not read here.
                aux.idConjunto = exercise.id;

                exercise.subItems.add(aux);

            } else if (exercisesRow.getString("elementTag").equals("groupClass")) {

                TrainingPlanConfigSingleton.Item aux = getGCFromJSON(exercisesRow);

                aux.idConjunto = exercise.id;

                exercise.subItems.add(aux);

            }

        }

        return exercise;

    }

    /**
     * Shows a simple message with an OK button.
     */
    private void showAlertDialogMessage(String title, String message) {
        // Exceptions are swallowed, so a call arriving after the activity has gone does nothing.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton("Ok",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int id) {
                        }
                    });
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Flattens the shown type into rows. Each container row is followed, when expanded, by its
     * children and then a ghost row; a root ghost always ends the list.
     */
    private void setAdapter() {

        // The keyboard is hidden on every redraw, for example after editing notes.
        hideKeyboard();

        if (firstTime) {
            firstTime = false;
        }

        // A new list each time; the adapter copies from it after the first call.
        aux = new ArrayList<>();
        if (exercises.get(indexTiposPlanos) != null) {
            for (TrainingPlanConfigSingleton.Item item : exercises.get(indexTiposPlanos)) {
                // Top-level exercises and group classes come first; an expanded exercise shows its
                // alternatives.
                if (item.tag.equals("exercise") || item.tag.equals("groupclasses")) {
                    aux.add(item);
                    if (item.tag.equals("exercise")) {
                        if (!item.isColapsed()) {
                            // Only "exerciseEq" children are rows; parameter sub items are shown
                            // inside the exercise row.
                            for (TrainingPlanConfigSingleton.Item item2 : item.subItems) {
                                if (item2.tag.equals("exerciseEq")) {
                                    aux.add(item2);
                                }
                            }
                        }
                    }
                } else if (item.tag.equals("set")) {
                    // An expanded set shows its exercises and group classes followed by a ghost
                    // carrying the set's id, so adding from it targets the set.
                    aux.add(item);
                    if (!item.isColapsed()) {
                        for (TrainingPlanConfigSingleton.Item item2 : item.subItems) {
                            if (item2.tag.equals("exercise") || item2.tag.equals("groupclasses")) {
                                aux.add(item2);
                            }
                        }

                        // The ghost is built fresh on each redraw and is not stored in any list.
                        TrainingPlanConfigSingleton.Item item2 = new TrainingPlanConfigSingleton.Item(0, 0, getString(R.string.add_element_label), "ghost");
                        item2.idConjunto = item.id;
                        aux.add(item2);

                    }


                } else if (item.tag.equals("fase") && item.subItems != null) {
                    // Example: an expanded phase P holding exercise E with alternative Q and an
                    // expanded set S with exercise X gives P, E, Q, S, X, ghost(S), ghost(P).
                    aux.add(item);

                    if (!item.isColapsed()) {
                        for (TrainingPlanConfigSingleton.Item item2 : item.subItems) {
                            if (item2.tag.equals("exercise") || item2.tag.equals("groupclasses")) {
                                aux.add(item2);
                                if (item2.tag.equals("exercise")) {
                                    if (!item2.isColapsed()) {
                                        for (TrainingPlanConfigSingleton.Item item3 : item2.subItems) {
                                            if (item3.tag.equals("exerciseEq")) {
                                                // Alternatives of phase exercises get the phase id
                                                // on display, which turns on the phase separator.
                                                item3.idFase = item.id;
                                                aux.add(item3);
                                            }
                                        }
                                    }
                                }
                            } else if (item2.tag.equals("set")) {
                                // Sets inside phases get a ghost carrying both the phase and the
                                // set id.
                                aux.add(item2);
                                if (!item2.isColapsed()) {
                                    for (TrainingPlanConfigSingleton.Item item3 : item2.subItems) {
                                        if (item3.tag.equals("exercise") || item3.tag.equals("groupclasses")) {
                                            aux.add(item3);
                                        }
                                    }

                                    // That ghost routes new items into the nested set.
                                    TrainingPlanConfigSingleton.Item item3 = new TrainingPlanConfigSingleton.Item(0, 0, getString(R.string.add_element_label), "ghost");
                                    item3.idFase = item.id;
                                    item3.idConjunto = item2.id;
                                    aux.add(item3);
                                }
                            }
                        }

                        // A phase ghost routes new items into the phase.
                        TrainingPlanConfigSingleton.Item item2 = new TrainingPlanConfigSingleton.Item(0, 0, getString(R.string.add_element_label), "ghost");
                        item2.idFase = item.id;
                        aux.add(item2);
                    }
                }

            }

        }

        // The root ghost keeps the list from being empty and gives an end-of-list drop target at
        // top level.
        aux.add(new TrainingPlanConfigSingleton.Item(0, 0, getString(R.string.add_element_label), "ghost"));

        // The adapter and the list's own drag listener are created once.
        if (adapter == null) {
            adapter = new CustomAdapter(aux);
            listExercisesListView.setAdapter(adapter);
            // The list listener only scrolls; drops are handled by each row's listener.
            listExercisesListView.setOnDragListener(new View.OnDragListener() {
                @Override
                public boolean onDrag(View v, DragEvent event) {

                    int action = event.getAction();

                    switch (action) {

                        case DragEvent.ACTION_DRAG_ENTERED:
                            break;

                        case DragEvent.ACTION_DRAG_EXITED:

                            break;

                        case DragEvent.ACTION_DRAG_LOCATION:

                            // The first location event of a drag records where it started.
                            if (PositionOfDraggedItem == -1)
                                PositionOfDraggedItem = pos;

                            // pos is the row last entered, written by the row drag listener.
                            PositionOfItemDraggedOver = pos;

                            //scroll the list when the dragged item reaches the edge of the visible area.
                            int PositionOfLastVisibleView = listExercisesListView.getLastVisiblePosition();
                            int PositionOfFirstVisibleView = listExercisesListView.getFirstVisiblePosition();
                            // Within one row of the last visible row the list scrolls down by one;
                            // within one row of the first visible row it scrolls up by one.
                            if (PositionOfItemDraggedOver != -1 && PositionOfItemDraggedOver != PositionOfDraggedItem) {
                                if (PositionOfItemDraggedOver == PositionOfLastVisibleView - 1 ||
                                        PositionOfItemDraggedOver == PositionOfLastVisibleView ||
                                        PositionOfItemDraggedOver == PositionOfLastVisibleView + 1) {

                                    // Scroll down
                                    listExercisesListView.smoothScrollToPosition(PositionOfLastVisibleView + 1);

                                } else if (PositionOfItemDraggedOver == PositionOfFirstVisibleView - 1 ||
                                        PositionOfItemDraggedOver == PositionOfFirstVisibleView + 1 ||
                                        PositionOfItemDraggedOver == PositionOfFirstVisibleView) {

                                    // Scroll up
                                    listExercisesListView.smoothScrollToPosition(PositionOfFirstVisibleView - 1);
                                }


                            }

                            break;

                        case DragEvent.ACTION_DROP:

                            break;

                        case DragEvent.ACTION_DRAG_ENDED:

                            break;

                        default:
                            break;
                    }
                    // Returns true.
                    return true;
                }
            });

        } else {
            // Refilling the same list keeps the ListView's adapter and scroll position.
            adapter.items.clear();
            adapter.items.addAll(aux);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the actions available for the given list item.
     */
    private void exercisePopup(final TrainingPlanConfigSingleton.Item item, final int position) {
        // The menu depends on the row: a root ghost offers phase creation; a ghost inside a phase
        // does not; a ghost inside a set only offers exercises and group classes; phase and set
        // rows add edit and remove.
        String[] options = new String[]{getString(R.string.create_fase), getString(R.string.add_exercise), getString(R.string.add_gc_label), getString(R.string.add_set), getString(R.string.create_set)};
        // Later checks overwrite earlier ones, so a ghost with both idFase and idConjunto gets the
        // set menu.
        if (item.idFase != null)
            options = new String[]{getString(R.string.add_exercise), getString(R.string.add_gc_label), getString(R.string.add_set), getString(R.string.create_set)};

        // Inside a set only exercises and group classes can be added.
        if (item.idConjunto != null)
            options = new String[]{getString(R.string.add_exercise), getString(R.string.add_gc_label)};

        // Phase rows use "create set" and "add set" for sets inside the phase.
        if (item.tag.equals("fase"))
            options = new String[]{getString(R.string.add_exercise), getString(R.string.add_gc_label), getString(R.string.add_set), getString(R.string.create_set), getString(R.string.edit_fase_label), getString(R.string.remove_fase_label)};


        // Set rows cannot hold phases or other sets.
        if (item.tag.equals("set"))
            options = new String[]{getString(R.string.add_exercise), getString(R.string.add_gc_label), getString(R.string.edit_set_label), getString(R.string.remove_set)};

        // A final copy is needed for the click listener.
        final String[] finalOptions = options;

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.VirtualGymCalendarActivity_9)
                .setItems(options, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // The clicked row is the default context for the result.
                        itemToEdit = item;
                        // The 'which' argument contains the index position of the selected item

                        if (item.tag.equals("fase")) {
                            // For a phase row, a ghost with the phase id replaces it, so results
                            // are added inside the phase.
                            TrainingPlanConfigSingleton.Item itemToAdd = new TrainingPlanConfigSingleton.Item(0, 0, getString(R.string.add_element_label), "ghost");
                            itemToAdd.idFase = item.id;
                            itemToEdit = itemToAdd;
                        }

                        // For a set row, a ghost with both ids makes results go inside the set.
                        if (item.tag.equals("set")) {
                            TrainingPlanConfigSingleton.Item itemToAdd = new TrainingPlanConfigSingleton.Item(0, 0, getString(R.string.add_element_label), "ghost");
                            itemToAdd.idFase = item.idFase;
                            itemToAdd.idConjunto = item.id;
                            itemToEdit = itemToAdd;
                        }

                        // Choices are told apart by label, since the option arrays differ in
                        // length and order.
                        if (finalOptions[which].equals(getString(R.string.create_fase))) {
                            // New phases always go at the top level, so no context is kept.
                            itemToEdit = null;
                            dialogCreateFase();
                        } else if (finalOptions[which].equals(getString(R.string.add_exercise))) {

                            Intent addExerciseActivity = new Intent(getApplicationContext(), VirtualGymManageTrainPlanAddExerciseAtivity.class);
                            // Inside a set, sets cannot be picked on the add screen.
                            addExerciseActivity.putExtra("hideSets", (item.idConjunto != null || item.tag.equals("set")));
                            startActivityForResult(addExerciseActivity, 30000);
                        } else if (finalOptions[which].equals(getString(R.string.add_gc_label))) {

                            Intent addExerciseActivity = new Intent(getApplicationContext(), VirtualGymManageTrainPlanAddExerciseAtivity.class);
                            addExerciseActivity.putExtra("hideSets", (item.idConjunto != null || item.tag.equals("set")));
                            addExerciseActivity.putExtra("openGC", true);
                            startActivityForResult(addExerciseActivity, 30000);

                        } else if (finalOptions[which].equals(getString(R.string.add_set))) {

                            Intent addExerciseActivity = new Intent(getApplicationContext(), VirtualGymManageTrainPlanAddExerciseAtivity.class);
                            // A set picked from the add screen returns through the 30000 branch
                            // with its children.
                            addExerciseActivity.putExtra("openSet", true);
                            startActivityForResult(addExerciseActivity, 30000);

                        } else if (finalOptions[which].equals(getString(R.string.edit_fase_label))) {

                            // Editing a phase uses the phase itself as context, not the ghost.
                            itemToEdit = item;

                            // Names of the type's phases are passed as given, for the general-info
                            // screen's checks.
                            ArrayList<String> namestoValidate = new ArrayList<>();
                            if (exercises.get(indexTiposPlanos) != null) {
                                for (TrainingPlanConfigSingleton.Item item1 : exercises.get(indexTiposPlanos)) {
                                    if (item1.tag.equals("fase"))
                                        namestoValidate.add(item1.desc);
                                }
                            }

                            Intent generalInfoIntent = new Intent(getApplicationContext(), VirtualGymManageTrainPlanGeneralInfoAtivity.class);
                            generalInfoIntent.putExtra("type", 4);
                            generalInfoIntent.putExtra("name", item.desc);
                            generalInfoIntent.putExtra("objectives", item.objetives);
                            generalInfoIntent.putExtra("parameters", item.parameters);
                            generalInfoIntent.putExtra("namestoValidate", namestoValidate);

                            startActivityForResult(generalInfoIntent, 10000);

                        } else if (finalOptions[which].equals(getString(R.string.remove_fase_label)) || finalOptions[which].equals(getString(R.string.remove_set))) {
                            // Removing a phase or a set removes it with all of its children.
                            itemToEdit = null;
                            deleteRow(item);
                        } else if (finalOptions[which].equals(getString(R.string.create_set))) {
                            ArrayList<String> namestoValidate = new ArrayList<>();

                            Intent generalInfoIntent = new Intent(getApplicationContext(), VirtualGymManageTrainPlanGeneralInfoAtivity.class);
                            // Type 8 creates a set where the current context points, the ghost
                            // built above for phase and set rows.
                            generalInfoIntent.putExtra("type", 8);
                            generalInfoIntent.putExtra("name", "");
                            generalInfoIntent.putExtra("objectives", new ArrayList<Integer>());
                            generalInfoIntent.putExtra("parameters", new ArrayList<Integer>());
                            generalInfoIntent.putExtra("exercises", new ArrayList<>());
                            generalInfoIntent.putExtra("namestoValidate", namestoValidate);

                            startActivityForResult(generalInfoIntent, 10000);

                        } else if (finalOptions[which].equals(getString(R.string.edit_set_label))) {


                            // Editing a set needs the set itself as context for the type-7 branch.
                            itemToEdit = item;

                            ArrayList<String> namestoValidate = new ArrayList<>();

                            //Chamar a activity geral
                            Intent generalInfoIntent = new Intent(getApplicationContext(), VirtualGymManageTrainPlanGeneralInfoAtivity.class);

                            // The set's current values and children prefill the general-info
                            // screen.
                            generalInfoIntent.putExtra("type", 7);
                            generalInfoIntent.putExtra("name", item.desc);
                            generalInfoIntent.putExtra("objectives", item.objetives);
                            generalInfoIntent.putExtra("parameters", item.parameters);
                            generalInfoIntent.putExtra("exercises", item.subItems);

                            generalInfoIntent.putExtra("nRondas", item.nRondas);
                            generalInfoIntent.putExtra("durRondas", item.durRondas);
                            generalInfoIntent.putExtra("intRondas", item.intRondas);
                            generalInfoIntent.putExtra("notasCliente", item.observacoes);

                            generalInfoIntent.putExtra("namestoValidate", namestoValidate);
                            startActivityForResult(generalInfoIntent, 10000);
                        }
                    }
                });
        builder.create().show();
    }

    /**
     * Removes an item from whichever list holds it and redraws; an item in no list only triggers
     * the redraw.
     */
    public void deleteRow(TrainingPlanConfigSingleton.Item item) {

        // The search covers the top level, children of top-level items, and children of phase
        // children.
        if (getArrayOfItem(item) != null) {
            getArrayOfItem(item).remove(item);
        }
        // The flag is set even when nothing was removed.
        exitDialogFlag = true;

        changePlanType();
    }

    /**
     * With no focused view, getCurrentFocus returns null and the exception is caught and printed.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager inputManager = (InputMethodManager)

                    getSystemService(Context.INPUT_METHOD_SERVICE);

            assert inputManager != null;
            // HIDE_NOT_ALWAYS leaves a keyboard that was opened explicitly on screen.
            inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),

                    InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Offers default phase names not used in this type, compared in upper case, plus a custom
     * entry.
     */
    private void dialogCreateFase() {

        ArrayList<String> namestoValidate = new ArrayList<>();
        if (exercises.get(indexTiposPlanos) != null) {
            for (TrainingPlanConfigSingleton.Item item : exercises.get(indexTiposPlanos)) {
                if (item.tag.equals("fase"))
                    namestoValidate.add(item.desc.toUpperCase());
            }
        }


        // The names here are the defaults that are still free.
        final ArrayList<String> tiposPlanosAux = new ArrayList<>();
        // The phase defaults come from the shared configuration.
        for (TrainingPlanConfigSingleton.Item item : trainingPlanConfigSingleton.defaultPlanPhases) {
            if (!namestoValidate.contains(item.desc.toUpperCase()))
                tiposPlanosAux.add(item.desc);
        }

        tiposPlanosAux.add(getString(R.string.create_fase_label));

        // With every default used, the general-info screen opens straight away with type 5.
        if (tiposPlanosAux.size() == 1) {
            //Chamar a activity geral
            Intent generalInfoIntent = new Intent(getApplicationContext(), VirtualGymManageTrainPlanGeneralInfoAtivity.class);
            generalInfoIntent.putExtra("type", 5);
            generalInfoIntent.putExtra("name", "");
            generalInfoIntent.putExtra("objectives", new ArrayList<Integer>());
            generalInfoIntent.putExtra("parameters", new ArrayList<Integer>());
            generalInfoIntent.putExtra("namestoValidate", namestoValidate);
            startActivityForResult(generalInfoIntent, 10000);

        } else {

            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setTitle(R.string.add_fase_label_title)
                    .setItems(tiposPlanosAux.toArray(new CharSequence[tiposPlanosAux.size()]), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The 'which' argument contains the index position of the selected item
                            if (which == tiposPlanosAux.size() - 1) {
                                //Chamar a activity geral
                                Intent generalInfoIntent = new Intent(getApplicationContext(), VirtualGymManageTrainPlanGeneralInfoAtivity.class);
                                generalInfoIntent.putExtra("type", 5);
                                generalInfoIntent.putExtra("name", "");
                                generalInfoIntent.putExtra("objectives", new ArrayList<Integer>());
                                generalInfoIntent.putExtra("parameters", new ArrayList<Integer>());
                                generalInfoIntent.putExtra("namestoValidate", namestoValidate);
                                startActivityForResult(generalInfoIntent, 10000);

                            } else {
                                exitDialogFlag = true;

                                // A default phase is added directly, with no objectives or
                                // parameters.
                                addFase(tiposPlanosAux.get(which), new ArrayList<Integer>(), new ArrayList<Integer>());
                            }
                        }
                    });
            builder.create().show();
        }


    }

    /**
     * A null id makes addFase take a fresh negative id.
     */
    private void addFase(String name, ArrayList<Integer> objetives, ArrayList<Integer> parameters) {
        addFase(null, name, objetives, parameters);
    }

    private void addFase(Integer id, String name, ArrayList<Integer> objetives, ArrayList<Integer> parameters) {
        addFase(id, name, objetives, parameters, false);
    }

    /**
     * Creates a phase with empty children and appends it to the top level of the type at
     * indexTiposPlanos, either in exercises or in exercisesTemp.
     */
    private void addFase(Integer id, String name, ArrayList<Integer> objetives, ArrayList<Integer> parameters, Boolean temp) {

        // Loaded phases keep their stored id; new ones take the next negative id.
        if (id == null) {
            id = lastAddedId--;
        }

        TrainingPlanConfigSingleton.Item defaultPlan = new TrainingPlanConfigSingleton.Item(0, id, name, "fase");
        defaultPlan.objetives = objetives;
        defaultPlan.parameters = parameters;
        // Phases always start with a children list, which later code relies on.
        defaultPlan.subItems = new ArrayList<>();

        // A missing list for the current type is created first.
        if (!temp) {
            if (exercises.get(indexTiposPlanos) == null) {
                exercises.put(indexTiposPlanos, new ArrayList<TrainingPlanConfigSingleton.Item>());
            }
            exercises.get(indexTiposPlanos).add(defaultPlan);

            // Load exercises from new type
            changePlanType();
        } else {
            // For temp loading, indexTiposPlanos is set by processJson to the phase's type.
            if (exercisesTemp.get(indexTiposPlanos) == null) {
                exercisesTemp.put(indexTiposPlanos, new ArrayList<TrainingPlanConfigSingleton.Item>());
            }
            exercisesTemp.get(indexTiposPlanos).add(defaultPlan);
        }
    }

    /**
     * Finds the list that holds an item, searching the shown type's top level, the children of its
     * top-level items, then children of phase children. Returns null when the item is in none,
     * such as ghost rows.
     */
    private ArrayList<TrainingPlanConfigSingleton.Item> getArrayOfItem(TrainingPlanConfigSingleton.Item item) {
        ArrayList<TrainingPlanConfigSingleton.Item> array = null;

        // Verificar se esta no lista geral
        if (exercises.get(indexTiposPlanos).contains(item)) {
            // Top-level items are found directly in the type's list.
            array = exercises.get(indexTiposPlanos);
        }

        if (array == null) {
            // Verificar se esta na lista de um elemento da lista geral (set ou fase)
            loop_exercises:
            for (TrainingPlanConfigSingleton.Item aux : exercises.get(indexTiposPlanos)) {
                // This covers items in top-level sets and phases, and alternatives of top-level
                // exercises.
                if (aux.subItems != null && aux.subItems.contains(item)) {
                    array = aux.subItems;
                    break loop_exercises;
                }
            }
        }

        if (array == null) {
            // Verificar se esta na lista de um elemento dentro de uma fase
            for (TrainingPlanConfigSingleton.Item aux : exercises.get(indexTiposPlanos)) {
                if (aux.tag.equals("fase") && aux.subItems != null) {
                    for (TrainingPlanConfigSingleton.Item aux2 : aux.subItems) {
                        // This covers items in sets inside phases and alternatives of phase
                        // exercises.
                        if (aux2.subItems != null && aux2.subItems.contains(item)) {
                            array = aux2.subItems;
                            break;
                        }
                    }
                }
            }
        }
        // A null result tells callers the item is not stored anywhere they can reach.
        return array;
    }

    /**
     * Moves a dragged item before the row it was dropped on, possibly into another phase or set,
     * and refuses moves that would nest phases or sets in the wrong place.
     */
    private void changePosition(TrainingPlanConfigSingleton.Item itemToMove, TrainingPlanConfigSingleton.Item lastItem) {

        // Dropping a row onto itself does nothing.
        if (!itemToMove.equals(lastItem)) {
            // Phases cannot go inside a phase, nor inside a set.
            if (itemToMove.tag.equals("fase") && lastItem.idFase != null) {
                Toast.makeText(this, R.string.message_frag_1, Toast.LENGTH_LONG).show();
            } else if (itemToMove.tag.equals("fase") && lastItem.idConjunto != null) {
                Toast.makeText(this, R.string.message_frag_2, Toast.LENGTH_LONG).show();
            } else if (itemToMove.tag.equals("set") && lastItem.idConjunto != null) {
                // Sets cannot go inside another set.
                Toast.makeText(this, R.string.message_frag_3, Toast.LENGTH_LONG).show();
            } else {
                // Both source and target lists are found by membership.
                ArrayList<TrainingPlanConfigSingleton.Item> arrayOriginal = getArrayOfItem(itemToMove);

                ArrayList<TrainingPlanConfigSingleton.Item> arrayDestino = getArrayOfItem(lastItem);

                // Ghost rows are not stored, so the target list comes from the ghost's ids.
                if (lastItem.tag.equals("ghost") && arrayDestino == null) {
                    // Ghost is root
                    if (lastItem.idFase == null && lastItem.idConjunto == null) {
                        // The root ghost targets the type's top-level list.
                        arrayDestino = exercises.get(indexTiposPlanos);
                    } else if (lastItem.idConjunto != null) {
                        // Only shown rows are searched, which works because a set's ghost only
                        // exists while the set is expanded.
                        for (TrainingPlanConfigSingleton.Item set : adapter.items) {
                            if (set.tag.equals("set") && set.id.equals(lastItem.idConjunto)) {
                                if (set.subItems == null) {
                                    set.subItems = new ArrayList<>();
                                }
                                arrayDestino = set.subItems;
                            }
                        }
                    } else if (lastItem.idFase != null) {
                        // A phase ghost targets that phase's children.
                        for (TrainingPlanConfigSingleton.Item fase : adapter.items) {
                            if (fase.tag.equals("fase") && fase.id.equals(lastItem.idFase)) {
                                if (fase.subItems == null) {
                                    fase.subItems = new ArrayList<>();
                                }
                                arrayDestino = fase.subItems;
                            }
                        }
                    }
                }

                // If either list is missing, nothing moves.
                if (arrayOriginal != null && arrayDestino != null) {
                    // The moved item takes the placement of the target row; a moved set passes its
                    // phase to its children.
                    itemToMove.idFase = lastItem.idFase;
                    itemToMove.idConjunto = lastItem.idConjunto;
                    // Children of a moved set follow it into the new phase or out of it.
                    if (itemToMove.tag.equals("set") && itemToMove.subItems != null) {
                        for (TrainingPlanConfigSingleton.Item ex : itemToMove.subItems) {
                            ex.idFase = lastItem.idFase;
                        }
                    }

                    // A ghost is not in any list, so the index is -1; the insert below then throws
                    // and the item is appended instead. Example: dropping on a phase's ghost puts
                    // the item at the end of that phase.
                    Integer positionToInsert = arrayDestino.indexOf(lastItem);
                    int positionOriginal = arrayOriginal.indexOf(itemToMove);

                    // Same list and same position means nothing to do.
                    if (!arrayOriginal.equals(arrayDestino) ||
                            positionToInsert != positionOriginal) {

                        // Removal first; in the same list the target index is looked up again
                        // because removing an earlier item shifts it.
                        arrayOriginal.remove(itemToMove);
                        // Example: moving a onto d in [a, b, c, d] gives [b, c, a, d], so the item
                        // lands just before the target.
                        if (arrayOriginal.equals(arrayDestino)) {
                            positionToInsert = arrayDestino.indexOf(lastItem);
                        }

                        try {
                            // An invalid index falls back to appending.
                            arrayDestino.add(positionToInsert, itemToMove);
                        } catch (Exception e) {
                            arrayDestino.add(itemToMove);
                        }
                        exitDialogFlag = true;
                        changePlanType();
                    }
                }
            }

        }
    }

    /**
     * Rebuilds types, phases and elements from a getTrainingPlan response into either the live or
     * the temp structures, then redraws.
     */
    private void processJson(JSONObject jsonResponse, Boolean temp) throws JSONException {
        // JSON Decode
        // Parse data from json

        ArrayList<TrainingPlanConfigSingleton.Item> tiposPlanosAux;
        HashMap<Integer, ArrayList<TrainingPlanConfigSingleton.Item>> exercisesAux;

        // temp chooses the predefined merge buffers; otherwise the live plan is replaced.
        if (temp) {
            tiposPlanosAux = tiposPlanosTemp;
            exercisesAux = exercisesTemp;
        } else {
            tiposPlanosAux = tiposPlanos;
            exercisesAux = exercises;
        }

        // Both structures start empty, so the response replaces everything.
        tiposPlanosAux.clear();
        exercisesAux.clear();

        // Types come first, since phases and elements find their type by description.
        JSONArray getPlanAlternatives = jsonResponse.getJSONArray("getPlanAlternatives");

        for (int i = 0; i < getPlanAlternatives.length(); i++) {
            JSONObject getPlanAlternativesRow = getPlanAlternatives.getJSONObject(i);

            JSONObject alternativeGlobalParameters = getPlanAlternativesRow.getJSONObject("alternativeGlobalParameters");

            JSONArray objetivesArray = alternativeGlobalParameters.getJSONArray("objetives");
            ArrayList<Integer> objetives = new ArrayList<>();
            for (int j = 0; j < objetivesArray.length(); j++) {
                objetives.add(objetivesArray.getInt(j));
            }

            JSONArray globalParameters = alternativeGlobalParameters.getJSONArray("globalParameters");
            ArrayList<Integer> parameters = new ArrayList<>();
            for (int j = 0; j < globalParameters.length(); j++) {
                parameters.add(globalParameters.getInt(j));
            }

            // addType with temp false also selects the type and redraws for each one.
            addType(getPlanAlternativesRow.getInt("idAlternativasPlanoTreino"),
                    getPlanAlternativesRow.getString("descricaoAlternativa"),
                    objetives,
                    parameters, temp);
        }

        JSONArray getPlanPhases = jsonResponse.getJSONArray("getPlanPhases");

        for (int i = 0; i < getPlanPhases.length(); i++) {
            JSONObject getPlanPhasesRow = getPlanPhases.getJSONObject(i);

            // The type is found by exact description; no match gives the list size.
            int indexType = 0;
            for (TrainingPlanConfigSingleton.Item plan : tiposPlanosAux) {
                if (plan.desc.equals(getPlanPhasesRow.getString("descricaoAlternativa"))) {
                    break;
                }
                indexType++;
            }

            JSONObject phaseGlobalParameters = getPlanPhasesRow.getJSONObject("phaseGlobalParameters");

            JSONArray objetivesArray = phaseGlobalParameters.getJSONArray("objetives");
            ArrayList<Integer> objetives = new ArrayList<>();
            for (int j = 0; j < objetivesArray.length(); j++) {
                objetives.add(objetivesArray.getInt(j));
            }

            JSONArray globalParameters = phaseGlobalParameters.getJSONArray("globalParameters");
            ArrayList<Integer> parameters = new ArrayList<>();
            for (int j = 0; j < globalParameters.length(); j++) {
                parameters.add(globalParameters.getInt(j));
            }

            // Setting the index is what directs addFase to the right type.
            indexTiposPlanos = indexType;
            addFase(
                    getPlanPhasesRow.getInt("idFasesPlanoTreino"),
                    getPlanPhasesRow.getString("descricaoFase"),
                    objetives,
                    parameters, temp);
        }

        JSONArray getPlanElements = jsonResponse.getJSONArray("getPlanElements");

        // Lista de elementos com uma ordem maior, devem ser adicionados ao ser final.
        // Dar prioridade a exercicios sem relacao de equivalencia - adicionar primeiro
        for (int i = 0; i < getPlanElements.length(); i++) {
            // First pass: top-level exercises without parents, top-level sets and top-level group
            // classes.
            JSONObject getPlanElementsRow = getPlanElements.getJSONObject(i);
            int indexType = 0;
            for (TrainingPlanConfigSingleton.Item plan : tiposPlanosAux) {
                if (plan.desc.equals(getPlanElementsRow.getString("descricaoAlternativa"))) {
                    break;
                }
                indexType++;
            }

            // Rows without pais are treated as having no parent.
            JSONArray pais = new JSONArray();
            if (getPlanElementsRow.has("pais")) {
                pais = getPlanElementsRow.getJSONArray("pais");
            }

            // ordemFase is 1-based; it becomes 0-based, with values below 1 treated as the first
            // position.
            Integer ordem = getPlanElementsRow.getInt("ordemFase") - 1;
            if (ordem < 0) {
                ordem = 0;
            }
            // Positions past the end append; others insert. Example: with 2 items, ordemFase 5
            // appends, ordemFase 1 inserts at the front, ahead of phases already added.
            if (ordem > exercisesAux.get(indexType).size() - 1) {
                // Phase elements and alternatives are left for the later passes.
                if (getPlanElementsRow.getString("elementTag").equals("exercise") &&
                        getPlanElementsRow.getString("descricaoFase").equals("null") && pais.length() == 0) {
                    exercisesAux.get(indexType).add(getExerciseFromJSON(getPlanElementsRow));
                } else if (getPlanElementsRow.getString("elementTag").equals("set") &&
                        getPlanElementsRow.getString("descricaoFase").equals("null")) {
                    exercisesAux.get(indexType).add(getSetFromJSON(getPlanElementsRow));
                } else if (getPlanElementsRow.getString("elementTag").equals("groupClass") &&
                        getPlanElementsRow.getString("descricaoFase").equals("null")) {
                    exercisesAux.get(indexType).add(getGCFromJSON(getPlanElementsRow));
                }
            } else {
                // Inserting uses the same rules as appending.
                if (getPlanElementsRow.getString("elementTag").equals("exercise") &&
                        getPlanElementsRow.getString("descricaoFase").equals("null") && pais.length() == 0) {
                    exercisesAux.get(indexType).add(ordem, getExerciseFromJSON(getPlanElementsRow));
                } else if (getPlanElementsRow.getString("elementTag").equals("set") &&
                        getPlanElementsRow.getString("descricaoFase").equals("null")) {
                    exercisesAux.get(indexType).add(ordem, getSetFromJSON(getPlanElementsRow));
                } else if (getPlanElementsRow.getString("elementTag").equals("groupClass") &&
                        getPlanElementsRow.getString("descricaoFase").equals("null")) {
                    exercisesAux.get(indexType).add(ordem, getGCFromJSON(getPlanElementsRow));
                }
            }
        }

        // Adicionar a cada fase os seus elementos
        for (int i = 0; i < getPlanElements.length(); i++) {
            JSONObject getPlanElementsRow = getPlanElements.getJSONObject(i);
            // Second pass: elements with a phase go into that phase in response order.
            if (!getPlanElementsRow.getString("descricaoFase").equals("null")) {
                int indexType = 0;
                for (TrainingPlanConfigSingleton.Item plan : tiposPlanosAux) {
                    if (plan.desc.equals(getPlanElementsRow.getString("descricaoAlternativa"))) {
                        break;
                    }
                    indexType++;
                }

                // The phase is found by exact description within the element's type.
                TrainingPlanConfigSingleton.Item fase = null;

                // Elements whose phase is not found are dropped.
                for (TrainingPlanConfigSingleton.Item faseAux : exercisesAux.get(indexType)) {
                    if (faseAux.tag.equals("fase") && faseAux.desc.equals(getPlanElementsRow.getString("descricaoFase"))) {
                        fase = faseAux;
                        break;
                    }
                }

                if (fase != null) {

                    // Phases from addFase already have children lists; this covers others.
                    if (fase.subItems == null) {
                        fase.subItems = new ArrayList<>();
                    }

                    // Added elements take the phase's id; sets also pass it to their children.
                    if (getPlanElementsRow.getString("elementTag").equals("exercise")) {
                        TrainingPlanConfigSingleton.Item exercise = getExerciseFromJSON(getPlanElementsRow);
                        exercise.idFase = fase.id;
                        fase.subItems.add(exercise);
                    } else if (getPlanElementsRow.getString("elementTag").equals("set")) {
                        // Set children get the phase id so they show the phase separator.
                        TrainingPlanConfigSingleton.Item exercise = getSetFromJSON(getPlanElementsRow);
                        exercise.idFase = fase.id;
                        if (exercise.subItems != null) {
                            for (TrainingPlanConfigSingleton.Item e : exercise.subItems) {
                                e.idFase = fase.id;
                            }
                        }
                        fase.subItems.add(exercise);
                    } else if (getPlanElementsRow.getString("elementTag").equals("groupClass")) {
                        TrainingPlanConfigSingleton.Item exercise = getGCFromJSON(getPlanElementsRow);
                        exercise.idFase = fase.id;
                        fase.subItems.add(exercise);
                    }
                }
            }
        }

        // Adicionar ultimo elementos que possuem equivalencia
        for (int i = 0; i < getPlanElements.length(); i++) {
            JSONObject getPlanElementsRow = getPlanElements.getJSONObject(i);
            int indexType = 0;
            for (TrainingPlanConfigSingleton.Item plan : tiposPlanosAux) {
                if (plan.desc.equals(getPlanElementsRow.getString("descricaoAlternativa"))) {
                    break;
                }
                indexType++;
            }

            JSONArray pais = new JSONArray();
            if (getPlanElementsRow.has("pais")) {
                pais = getPlanElementsRow.getJSONArray("pais");
            }

            // Third pass: alternatives. Alternatives of phase exercises are saved without a phase,
            // so they also arrive here.
            if (getPlanElementsRow.getString("elementTag").equals("exercise") &&
                    getPlanElementsRow.getString("descricaoFase").equals("null") && pais.length() > 0) {
                // Re-tagging as "exerciseEq" makes them show under their parent.
                TrainingPlanConfigSingleton.Item exe = getExerciseFromJSON(getPlanElementsRow);
                exe.tag = "exerciseEq";

                // The parent is matched by the first pais entry against top-level elementIds, then
                // against phase children.
                for (TrainingPlanConfigSingleton.Item item : exercisesAux.get(indexType)) {
                    if (item.elementId != null && item.elementId.equals(pais.getInt(0))) {
                        if (item.subItems == null) {
                            item.subItems = new ArrayList<>();
                        }
                        item.subItems.add(exe);
                    } else {
                        // Phases from addFase always have children, so this loop has a list to
                        // read.
                        if (item.tag.equals("fase")) {
                            // Buscar em elementos de fase
                            for (TrainingPlanConfigSingleton.Item faseItem : item.subItems) {
                                if (faseItem.elementId != null && faseItem.elementId.equals(pais.getInt(0))) {
                                    if (faseItem.subItems == null) {
                                        faseItem.subItems = new ArrayList<>();
                                    }
                                    faseItem.subItems.add(exe);
                                }
                            }
                        }
                    }
                }
            }
        }

        // A live load lays out the screen and shows the first type that has items.
        if (!temp) {
            // Load exercises from new type
            setInitalLayout();

            // If no type has items, the first type is shown.
            indexTiposPlanos = 0;
            // Procurar objetivo com exercicios
            for (int i = 0; i < tiposPlanos.size(); i++) {
                // addType created a list for every type, so each lookup returns one.
                if (exercises.get(i).size() > 0) {
                    indexTiposPlanos = i;
                    break;
                }
            }

            changePlanType();
        } else {
            // After a temp load the index points into the temp types, so it is reset and the live
            // plan redrawn.
            indexTiposPlanos = 0;
            changePlanType();
        }
    }

    /**
     * Holds a row's views and the last touch point, which the drag shadow uses.
     */
    public static class ViewHolder {

        public TrainingPlanConfigSingleton.Item item;
        /**
         * Written by CustomAdapter.onTouch in view pixels.
         */
        public float lastTouchedX;
        public float lastTouchedY;

        /**
         * Only shown for exercise rows in multi-selection.
         */
        CheckBox checkboxExercise;
        View separator1;
        View separator2;
        TextView textViewNome;
        TextView textViewInfo;
        TextView textViewObs;
        ImageButton imageViewDeleteExercise;
        ImageButton imageViewEditExercise;
        public ImageView itemImageViewExercise;
        ImageButton imageViewNotas;
        ImageButton imageViewColapse;
        ImageButton imageViewAddElement;
        ImageButton imageViewOptions;
        LinearLayout linearLayoutRetracted;
        LinearLayout linearLayoutExpandaded;

        /**
         * Called when the row is first inflated.
         */
        public void setItem(TrainingPlanConfigSingleton.Item item) {
            this.item = item;
        }

        /**
         * Looks up every child once per inflated row.
         */
        public ViewHolder(View v) {
            checkboxExercise = ((CheckBox) v.findViewById(R.id.checkboxExercise));
            separator1 = ((View) v.findViewById(R.id.separator1));
            separator2 = ((View) v.findViewById(R.id.separator2));
            textViewNome = ((TextView) v.findViewById(R.id.textViewNome));
            textViewInfo = ((TextView) v.findViewById(R.id.textViewInfo));
            textViewObs = ((TextView) v.findViewById(R.id.textViewObs));
            imageViewDeleteExercise = ((ImageButton) v.findViewById(R.id.imageViewDeleteExercise));
            imageViewEditExercise = ((ImageButton) v.findViewById(R.id.imageViewEditExercise));
            itemImageViewExercise = ((ImageView) v.findViewById(R.id.itemImageViewExercise));
            imageViewNotas = ((ImageButton) v.findViewById(R.id.imageViewNotas));
            imageViewColapse = ((ImageButton) v.findViewById(R.id.imageViewColapse));
            imageViewAddElement = ((ImageButton) v.findViewById(R.id.imageViewAddElement));
            imageViewOptions = ((ImageButton) v.findViewById(R.id.imageViewOptions));
            linearLayoutRetracted = ((LinearLayout) v.findViewById(R.id.linearLayoutRetracted));
            linearLayoutExpandaded = ((LinearLayout) v.findViewById(R.id.linearLayoutExpandaded));
        }
    }

    // Adapter that edits an exercise or its notes from the training plan screen.
    public class CustomAdapter extends BaseAdapter implements View.OnTouchListener {

        /**
         * Pattern "EEEE" formats the full weekday name in the default locale.
         */
        SimpleDateFormat format = new SimpleDateFormat("EEEE");

        /**
         * Replaced in place by setAdapter and read by drag and collapse code.
         */
        ArrayList<TrainingPlanConfigSingleton.Item> items;

        /**
         * The first list passed in is kept by reference and later refilled.
         */
        public CustomAdapter(ArrayList<TrainingPlanConfigSingleton.Item> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public TrainingPlanConfigSingleton.Item getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids; nothing relies on stable ids.
            return position;
        }

        private int firstPosition;
        private int lastPosition;
        /**
         * Set when a drag enters a row.
         */
        private int prevPosition;

        /**
         * Binds a row according to its tag and attaches click, long click, drag and menu handlers.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final View rowView;
            final ViewHolder vh;
            final TrainingPlanConfigSingleton.Item item = items.get(position);

            // New rows get the touch listener once, so recycled rows keep recording touches.
            if (convertView == null) {
                rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.edit_training_plan_row, parent, false);
                // Touch coordinates feed the drag shadow's touch point.
                rowView.setOnTouchListener(this);
                vh = new ViewHolder(rowView);
                // The holder goes into the tag for recycling and for the long-click handler.
                vh.setItem(item);

                rowView.setTag(vh);
            } else {
                rowView = convertView;
                // Recycled rows are rebound below with this position's item.
                vh = (ViewHolder) convertView.getTag();

            }

            // The phase separator shows for rows inside a phase.
            vh.separator1.setVisibility(item.idFase == null ? View.GONE : View.VISIBLE);
            // The set separator shows for rows inside a set and for alternatives.
            vh.separator2.setVisibility(item.idConjunto == null && !item.tag.equals("exerciseEq") ? View.GONE : View.VISIBLE);

            // Alternatives are neither drop targets nor draggable.
            if(item.tag.equals("exerciseEq")){
                rowView.setOnDragListener(null);
            } else {
                rowView.setOnDragListener(new View.OnDragListener() {
                    @Override
                    public boolean onDrag(View v, DragEvent event) {
                        final int action = event.getAction();
                        // The list is looked up from the root view to turn the row view into a
                        // position.
                        ListView List = ((ListView) v.getRootView().findViewById(R.id.listExercisesListView));
                        switch (action) {

                            // The drop moves the item from the drag's starting position to this
                            // row's position.
                            case DragEvent.ACTION_DROP:
                                // initialPositon is set by the long-click handler that started the
                                // drag.
                                changePosition(items.get(initialPositon), items.get(List.getPositionForView(v)));
                                v.setBackgroundResource(android.R.color.transparent);
                                break;

                            // Entering shows a line at the top of the row and records its position
                            // for scrolling.
                            case DragEvent.ACTION_DRAG_ENTERED:
                                prevPosition = List.getPositionForView(v);
                                v.setBackgroundResource(R.drawable.line_top);

                                // pos feeds the list-level drag listener's scroll logic.
                                pos = List.getPositionForView(v);

                                break;
                            case DragEvent.ACTION_DRAG_EXITED:
                                v.setBackgroundResource(android.R.color.transparent);
                                break;
                        }


                        return true;
                    }
                });
            }

            int noExerciseId;

            // Ghost rows show in italics with an add icon, and tapping anywhere opens the add
            // menu.
            if (item.tag.equals("ghost")) {
                vh.textViewNome.setTypeface(null, Typeface.ITALIC);
                final TrainingPlanConfigSingleton.Item aux = item;
                vh.linearLayoutRetracted.setVisibility(View.VISIBLE);
                vh.linearLayoutExpandaded.setVisibility(View.GONE);
                vh.textViewInfo.setVisibility(View.GONE);
                vh.textViewObs.setVisibility(View.GONE);
                ((View) vh.itemImageViewExercise.getParent()).setVisibility(View.GONE);
                vh.imageViewColapse.setVisibility(View.GONE);
                vh.checkboxExercise.setVisibility(View.GONE);
                vh.imageViewAddElement.setVisibility(View.VISIBLE);
                vh.itemImageViewExercise.setVisibility(View.INVISIBLE);
                vh.imageViewOptions.setVisibility(View.INVISIBLE);
                vh.textViewNome.setText(aux.desc);
                // The item passed to the popup is the ghost itself, with its placement ids.
                View.OnClickListener addelement = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        exercisePopup(item, position);
                    }
                };
                vh.imageViewAddElement.setOnClickListener(addelement);
                rowView.setOnClickListener(addelement);

            } else {
                // Real rows show in bold, with image, options and either a collapse arrow or a
                // checkbox.
                vh.textViewNome.setTypeface(null, Typeface.BOLD);
                ((View) vh.itemImageViewExercise.getParent()).setVisibility(View.VISIBLE);
                // In multi-selection, exercise rows swap the collapse arrow for a checkbox.
                vh.imageViewColapse.setVisibility(multipleSelection && item.tag.equals("exercise") ? View.GONE : View.VISIBLE);
                vh.checkboxExercise.setVisibility(multipleSelection && item.tag.equals("exercise") ? View.VISIBLE : View.GONE);
                vh.imageViewAddElement.setVisibility(View.GONE);
                vh.itemImageViewExercise.setVisibility(View.VISIBLE);
                vh.imageViewOptions.setVisibility(View.VISIBLE);

                if(item.tag.equals("exercise")) {
                    // The old listener is removed before setting the state, so binding a recycled
                    // row does not write into the item last shown there.
                    vh.checkboxExercise.setOnCheckedChangeListener(null);
                    vh.checkboxExercise.setChecked(item.addParametersToMultipleChange);
                    vh.checkboxExercise.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            item.addParametersToMultipleChange = isChecked;
                        }
                    });
                }

                vh.textViewNome.setText(item.desc);
                // Leaf rows show details only when expanded and outside multi-selection.
                if (item.tag.equals("exercise") || item.tag.equals("groupclasses") || item.tag.equals("exerciseEq")) {
                    // The right arrow marks a retracted row.
                    if (item.isColapsed() || multipleSelection) {
                        vh.linearLayoutRetracted.setVisibility(View.VISIBLE);
                        vh.linearLayoutExpandaded.setVisibility(View.GONE);
                        vh.textViewInfo.setVisibility(View.GONE);
                        vh.textViewObs.setVisibility(View.GONE);
                        vh.imageViewColapse.setImageDrawable(getResources().getDrawable(R.drawable.icon_arrow_right));

                    } else {
                        vh.linearLayoutRetracted.setVisibility(View.VISIBLE);
                        vh.linearLayoutExpandaded.setVisibility(View.GONE);
                        vh.textViewInfo.setVisibility(View.VISIBLE);
                        vh.textViewObs.setVisibility(View.VISIBLE);
                        vh.imageViewColapse.setImageDrawable(getResources().getDrawable(R.drawable.icon_arrow_down));
                    }
                } else {
                    // Containers show only the arrow; their children are separate rows.
                    vh.linearLayoutRetracted.setVisibility(View.VISIBLE);
                    vh.linearLayoutExpandaded.setVisibility(View.GONE);
                    vh.textViewInfo.setVisibility(View.GONE);
                    vh.textViewObs.setVisibility(View.GONE);
                    vh.imageViewColapse.setImageDrawable(getResources().getDrawable(item.isColapsed() ? R.drawable.icon_arrow_right : R.drawable.icon_arrow_down));
                }

                // For exercises and group classes, every other shown leaf is collapsed first, so
                // at most one is expanded.
                View.OnClickListener toogleColapse = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The new state is taken before collapsing all, so tapping an expanded row
                        // collapses it.
                        boolean colapse = item.isColapsed() ? false : true;

                        // Containers toggle on their own, without touching other rows.
                        if(item.tag.equals("exercise") || item.tag.equals("groupclasses")){
                            for(TrainingPlanConfigSingleton.Item aux : items){
                                if(aux.tag.equals("exercise") || aux.tag.equals("groupclasses")){
                                    aux.setColapsed(true);
                                }
                            }
                        }

                        // The toggled state is applied last, overriding the collapse-all for this
                        // row.
                        item.setColapsed(colapse);
                        // A full redraw adds or removes the child rows.
                        changePlanType();

                    }

                };
                rowView.setOnClickListener(toogleColapse);
                vh.imageViewColapse.setOnClickListener(toogleColapse);

                //show exercise image or a standard image
                String url = ConstantsNew.IMAGE_EXERCISES_URL;

                // The image URL is the base URL plus the stored path, or just the base without
                // one.
                if (item.otherParams.containsKey("s3Filepath")) {
                    url += item.otherParams.get("s3Filepath");
                }

                // The placeholder depends on idMainCategory, defaulting to no_funcional.
                noExerciseId = R.drawable.no_funcional;

                if (item.idMainCategory == 2) {
                    noExerciseId = R.drawable.no_cardio;
                } else if (item.idMainCategory == 3) {
                    noExerciseId = R.drawable.no_musculacao;
                } else if (item.idMainCategory == 4) {
                    noExerciseId = R.drawable.no_alongamento;
                }

                // Phase, set and group-class rows use fixed icons with padding.
                if(item.tag.equals("fase")) {
                    // An empty tag makes the exercise branch reload when this view is reused for
                    // an exercise.
                    vh.itemImageViewExercise.setTag("");
                    vh.itemImageViewExercise.setPadding(0, LayoutUtilities.dp2px(getApplicationContext(), 12), 0, LayoutUtilities.dp2px(getApplicationContext(), 12));
                    vh.itemImageViewExercise.setImageResource(R.drawable.fase_presc);
                } else if(item.tag.equals("set")) {
                    vh.itemImageViewExercise.setTag("");
                    vh.itemImageViewExercise.setPadding(0, LayoutUtilities.dp2px(getApplicationContext(), 12), 0, LayoutUtilities.dp2px(getApplicationContext(), 12));
                    vh.itemImageViewExercise.setImageResource(R.drawable.conjunto);
                } else if(item.tag.equals("groupclasses")) {
                    vh.itemImageViewExercise.setTag("");
                    vh.itemImageViewExercise.setPadding(0, LayoutUtilities.dp2px(getApplicationContext(), 12), 0, LayoutUtilities.dp2px(getApplicationContext(), 12));
                    vh.itemImageViewExercise.setImageResource(R.drawable.groupclassiconfray);
                } else{
                    // Exercise images fill the view without padding.
                    vh.itemImageViewExercise.setPadding(0,0,0,0);
                    // The image loads only when the URL differs from the one recorded on the view,
                    // so rebinding the same row does not reload it.
                    if (vh.itemImageViewExercise.getTag() == null || !vh.itemImageViewExercise.getTag().equals(url)) {
                        Picasso.get()
                                .load(url)
                                .error(noExerciseId)
                                .memoryPolicy(MemoryPolicy.NO_CACHE)
                                .resize(LayoutUtilities.dp2px(getApplicationContext(), 50), LayoutUtilities.dp2px(getApplicationContext(), 50))
                                .into(vh.itemImageViewExercise);
                    }
                    // The URL is recorded to compare on the next bind.
                    vh.itemImageViewExercise.setTag(url);
                }

                final View rw = rowView;
                // A long press starts a drag of this row, with the shadow held at the touch point.
                View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        // Both fields point at this row, so the drop and scroll logic know where
                        // the drag began.
                        initialPositon = position;
                        PositionOfDraggedItem = position;

                        final ViewHolder vhAux = (ViewHolder) rw.getTag();
                        // Adding .5 and truncating rounds to the nearest pixel. Example: 12.6
                        // becomes 13.
                        final int touchedX = (int) (vhAux.lastTouchedX + .5f);
                        final int touchedY = (int) (vhAux.lastTouchedY + .5f);
                        try {
                            // Any exception from starting the drag is ignored.
                            rw.startDrag(null, new View.DragShadowBuilder(rw) {

                                @Override
                                public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
                                    super.onProvideShadowMetrics(outShadowSize, outShadowTouchPoint);
                                    // The shadow is held where the finger touched, not at its
                                    // centre.
                                    outShadowTouchPoint.x = touchedX;
                                    outShadowTouchPoint.y = touchedY;

                                }

                                @Override
                                public void onDrawShadow(Canvas canvas) {
                                    super.onDrawShadow(canvas);
                                }
                            }, rw, 0);
                        } catch (Exception e) {

                        }


                        return true;
                    }
                };

                // Alternatives cannot be dragged, matching the missing drop listener above.
                if(!item.tag.equals("exerciseEq")) {
                    rowView.setOnLongClickListener(onLongClickListener);
                    vh.itemImageViewExercise.setOnLongClickListener(onLongClickListener);
                    vh.imageViewColapse.setOnLongClickListener(onLongClickListener);
                } else {
                    rowView.setOnLongClickListener(null);
                    vh.itemImageViewExercise.setOnLongClickListener(null);
                    vh.imageViewColapse.setOnLongClickListener(null);
                }

                // The info text lists parameters marked addParameter, then materials, then the
                // group class day and time.
                StringBuilder info = new StringBuilder("");
                //exercise info

                if (item.subItems != null && item.tag.equals("exercise")) {

                    // Alternatives are left out of the parameter list.
                    for (TrainingPlanConfigSingleton.Item aux : item.subItems) {
                        if (aux.addParameter && !aux.tag.equals("exerciseEq")) {
                            info.append("•   ");
                            info.append(aux.desc);
                            info.append(": ");
                            info.append(aux.result);
                            info.append("\n");
                        }
                    }
                }

                TrainingPlanConfigSingleton trainingPlanConfigSingleton = TrainingPlanConfigSingleton.getSingletonInstance();
                // Material names come from the configuration in configuration order; ids not
                // configured are left out.
                if (item.materials.size() > 0) {
                    info.append("•   ");
                    info.append(getString(R.string.materials_label));
                    info.append(": ");
                    // Each name is followed by "; ".
                    for (TrainingPlanConfigSingleton.Item aux : trainingPlanConfigSingleton.trainingMaterials) {
                        if (item.materials.contains(aux.id)) {
                            info.append(aux.desc).append("; ");
                        }
                    }
                }

                // Day and time are only shown for group classes.
                if(item.tag.equals("groupclasses") && item.otherParams.size() > 0){
                    if(item.otherParams.containsKey("dia_semana")){
                        try{
                            Calendar aux = Calendar.getInstance();
                            // Calendar numbers Sunday as 1 and Monday as 2, so adding 2 turns a
                            // stored "0" into Monday. Parse failures are caught and the day is
                            // skipped.
                            int auxDia = Integer.parseInt(item.otherParams.get("dia_semana")) + 2;
                            aux.set(Calendar.DAY_OF_WEEK, auxDia);

                            info.append("•   ");
                            info.append(getString(R.string.day_of_week));
                            info.append(": ");
                            info.append(format.format(aux.getTime()));
                            info.append("\n");
                        } catch (Exception e) {

                        }
                    }
                    if(item.otherParams.containsKey("hora")){
                        info.append("•   ");
                        info.append(getString(R.string.times_label));
                        info.append(": ");
                        info.append(item.otherParams.get("hora"));
                        info.append("\n");
                    }
                }

                vh.textViewInfo.setText(info.toString());

                //exercise observation
                if (item.observacoes != null && !item.observacoes.equals("")) {
                    // Notes are shown with the obs_formated format; empty or missing notes show
                    // the no-notes label in italics.
                    vh.textViewObs.setText(String.format(getString(R.string.obs_formated), item.observacoes));
                    vh.textViewObs.setTypeface(null, Typeface.NORMAL);
                } else {
                    vh.textViewObs.setText(R.string.no_obs_label);
                    vh.textViewObs.setTypeface(null, Typeface.ITALIC);
                }
                // Alternatives never show notes; other rows keep the visibility chosen above.
                vh.textViewObs.setVisibility(item.tag.equals("exerciseEq") ? View.GONE : vh.textViewObs.getVisibility());


                // Notes can be edited directly from the notes icon.
                vh.imageViewNotas.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showTextDialogNotes(item);
                    }
                });
                vh.imageViewDeleteExercise.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteRow(item);
                    }
                });


                // Group classes have no parameter editor.
                vh.imageViewEditExercise.setVisibility(item.tag.equals("groupclasses") ? View.GONE : View.VISIBLE);
                vh.imageViewEditExercise.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        editExercise(item);
                    }
                });

                // Leaf rows use the popup menu; phases and sets use exercisePopup.
                if(item.tag.equals("exercise") || item.tag.equals("groupclasses") || item.tag.equals("exerciseEq")){
                    final ViewHolder holder = vh;
                    vh.imageViewOptions.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PopupMenu popup = new PopupMenu(VirtualGymManageTrainPlanAtivity.this, holder.imageViewOptions );
                            popup.getMenuInflater()
                                    .inflate(R.menu.options_plan_menu, popup.getMenu());

                            // Group classes cannot be edited; alternatives cannot be swapped or
                            // replicated.
                            popup.getMenu().findItem(R.id.itemEdit).setVisible(!item.tag.equals("groupclasses"));
                            popup.getMenu().findItem(R.id.itemChangeExe).setVisible(!item.tag.equals("groupclasses") && !item.tag.equals("exerciseEq"));
                            popup.getMenu().findItem(R.id.itemRepExe).setVisible(!item.tag.equals("groupclasses") && !item.tag.equals("exerciseEq"));
                            // Alternatives can be added only to exercises outside sets.
                            popup.getMenu().findItem(R.id.itemAddEq).setVisible(!item.tag.equals("groupclasses") && !item.tag.equals("exerciseEq") && item.idConjunto == null);
                            popup.getMenu().findItem(R.id.itemObs).setVisible(!item.tag.equals("exerciseEq"));

                            // The delete label names a group class or an exercise.
                            popup.getMenu().findItem(R.id.itemDelete).setTitle(item.tag.equals("groupclasses") ? getString(R.string.label_delete_gc) : getString(R.string.label_delete_exe));

                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem menuItem) {
                                    if(menuItem.getItemId() == R.id.itemDelete) {
                                        deleteRow(item);
                                    } else if(menuItem.getItemId() == R.id.itemEdit){
                                        itemToEdit = item;
                                        editExercise(item);
                                    } else if(menuItem.getItemId() == R.id.itemObs){
                                        showTextDialogNotes(item);
                                    } else if(menuItem.getItemId() == R.id.itemChangeExe){
                                        // Swapping picks one exercise of the same main category.
                                        itemToChange = item;
                                        Intent addExerciseActivity = new Intent(getApplicationContext(), VirtualGymManageTrainPlanAddExerciseAtivity.class);
                                        addExerciseActivity.putExtra("hideSets", true);
                                        addExerciseActivity.putExtra("hideGC", true);
                                        addExerciseActivity.putExtra("idMainCategory", item.idMainCategory);
                                        addExerciseActivity.putExtra("fk_idExercicios", item.id);
                                        addExerciseActivity.putExtra("singleSelection", true);
                                        startActivityForResult(addExerciseActivity, 30000);
                                    } else if(menuItem.getItemId() == R.id.itemAddEq){
                                        // Alternatives are chosen from the same main category, and
                                        // several may be added.
                                        itemToAddAlternatives = item;
                                        Intent addExerciseActivity = new Intent(getApplicationContext(), VirtualGymManageTrainPlanAddExerciseAtivity.class);
                                        addExerciseActivity.putExtra("hideSets", true);
                                        addExerciseActivity.putExtra("hideGC", true);
                                        addExerciseActivity.putExtra("idMainCategory", item.idMainCategory);
                                        addExerciseActivity.putExtra("fk_idExercicios", item.id);
                                        startActivityForResult(addExerciseActivity, 30000);
                                    } else if(menuItem.getItemId() == R.id.itemRepExe){
                                        // The copy gets a fresh negative elementId so the save
                                        // keeps it apart from the original.
                                        TrainingPlanConfigSingleton.Item replicate = item.clone();
                                        replicate.elementId = lastAddedId--;
                                        // The copy is appended at the end of the original's list.
                                        if(getArrayOfItem(item) != null) {
                                            getArrayOfItem(item).add(replicate);
                                        }
                                        changePlanType();
                                    }
                                    return true;
                                }
                            });
                            popup.show(); //showing popup menu
                        }
                    });
                } else {
                    vh.imageViewOptions.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            exercisePopup(item, position);
                        }
                    });
                }

            }

            return rowView;
        }

        /**
         * Opens the values screen for one item; its result is applied by the 40000 branch to
         * itemToEdit.
         */
        private void editExercise(TrainingPlanConfigSingleton.Item item) {
            itemToEdit = item;
            Intent VirtualGymManageExercisesValuesActivity1 = new Intent(getApplicationContext(),VirtualGymManageExercisesValuesActivity.class);
            VirtualGymManageExercisesValuesActivity1.putExtra("hideFase",true);
            VirtualGymManageExercisesValuesActivity1.putExtra("observacoes",item.observacoes);
            // Alternatives have no prescription values of their own, so an empty list is sent.
            if(item.tag.equals("exerciseEq")){
                VirtualGymManageExercisesValuesActivity1.putExtra("prescriptionParameters",new ArrayList());
            }else{
                VirtualGymManageExercisesValuesActivity1.putExtra("prescriptionParameters",item.subItems);
            }
            VirtualGymManageExercisesValuesActivity1.putExtra("idMainCategory",item.idMainCategory);
            VirtualGymManageExercisesValuesActivity1.putExtra("materials",item.materials);
            VirtualGymManageExercisesValuesActivity1.putExtra("id",item.id);
            startActivityForResult(VirtualGymManageExercisesValuesActivity1, 40000);
        }

        /**
         * Records the last touch point for the drag shadow.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            ViewHolder vh = (ViewHolder) v.getTag();
            vh.lastTouchedX = event.getX();
            vh.lastTouchedY = event.getY();
            // Returning false lets clicks and long clicks still fire.
            return false;
        }

        /**
         * Edits an item's notes in a dialog; the "null" text is shown as an empty field.
         */
        public void showTextDialogNotes(final TrainingPlanConfigSingleton.Item item){
            final EditText taskEditText = new EditText(getApplicationContext());
            taskEditText.setTextColor(Color.WHITE);
            if(item.observacoes!= null && item.observacoes.length() != 0 && !item.observacoes.equals("null"))
            {
                // Existing notes prefill the field.
                taskEditText.setText(item.observacoes);
            }else{
                taskEditText.setText("");
            }
            android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder (VirtualGymManageTrainPlanAtivity.this)
                    .setTitle(R.string.edit_obs)
                    .setView(taskEditText)
                    .setPositiveButton(R.string.save_string, new DialogInterface.OnClickListener () {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Saving stores the text, marks the plan changed, redraws rows and
                            // hides the keyboard.
                            item.observacoes = taskEditText.getText().toString();
                            exitDialogFlag = true;
                            notifyDataSetChanged();
                            InputMethodManager imm = (InputMethodManager) getSystemService (Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(taskEditText.getWindowToken(), 0);
                        }})
                    .setNegativeButton(R.string.cancel_string, null)
                    .create();
            dialog.show();
        }



    }


}
