/*
 * Lets the user pick exercises, training sets or group classes for a training plan and returns the
 * picked items to the calling activity. Each category's list is fetched from the training-plan API
 * and parsed into TrainingPlanConfigSingleton's allExercises and hierarchy maps, keyed by category
 * id. Those entries are reused on later visits, so a category that is already present is shown
 * without a new request. goToType maps a position in the type chooser to a category id and either
 * shows that category's list or fetches it; setAdapter then applies the group filter and the
 * search text before binding rows. Ticking a row sets the item's add flag in the shared singleton.
 * The save button collects every flagged item, attaches observations and prescription parameters
 * to the items, and finishes with result code 10001.
 */
package com.syrevan.Academia20;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syrevan.Academia20.library.Constants;
import com.syrevan.Academia20.library.ConstantsNew;
import com.syrevan.Academia20.library.CustomAppCompatActivity;
import com.syrevan.Academia20.library.DinamicFilterDialog;
import com.syrevan.Academia20.library.Filtro;
import com.syrevan.Academia20.library.LayoutUtilities;
import com.syrevan.Academia20.library.RestClient;
import com.syrevan.Academia20.library.TipoFiltros;
import com.syrevan.Academia20.library.TrainingPlanConfigSingleton;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.protocol.HTTP;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launch extras control its mode: singleSelection, hideSets and hideGC, whether to open on group
 * classes or sets, a fixed main category (idMainCategory) and an exercise id (fk_idExercicios)
 * whose equivalence groups are offered as extra entries in the type chooser.
 */
public class VirtualGymManageTrainPlanAddExerciseAtivity extends CustomAppCompatActivity {
    TrainingPlanConfigSingleton trainingPlanConfigSingleton;
    /**
     * Gym names read from the "listOfGyms" preference and split on ';'. Each name is also a
     * preference key whose value is that gym's numeric id, with "2" as the fallback when the key
     * is missing.
     */
    String[] gyms;
    Button buttonSelectType;
    RecyclerView listViewContent;
    Button buttonEditar;
    Button buttonGuardar;
    RelativeLayout relativeLayoutSearch;
    ImageView imageViewCancelSearch;
    LinearLayout linearLayoutFooter;
    /**
     * Equivalence groups that contain fk_idExercicios, in the same order as they were appended to
     * trainingMainCategoriesDescs. goToType relies on that order to map chooser position which-1
     * to a group.
     */
    ArrayList<TrainingPlanConfigSingleton.Item> eqAux;

    boolean singleSelection = false;
    boolean hideSets = false;
    boolean hideGC = false;
    boolean openGC = false;
    boolean openSet = false;
    /**
     * -1 means every main category is offered. Any other value restricts the chooser to that one
     * category plus its equivalence groups.
     */
    int idMainCategory = -1;
    int fk_idExercicios = -1;

    ProgressDialog progressDialog;

    ArrayList<String> trainingMainCategoriesDescs;

    /**
     * Called when the filter dialog is confirmed. The gym filter exists only for group classes, so
     * a change of gym triggers a new request for that gym's classes. A change to any other filter
     * only rebuilds the list from the current filter maps.
     */
    DinamicFilterDialog.ConfirmInterface confirmInterface = new DinamicFilterDialog.ConfirmInterface() {
        @Override
        public void confirm() {
            if (dynamicFilterKeys.containsKey("ginasios")) {
                // i ends at the position of the first active gym. For example, with gyms [A, B, C]
                // and only B active, i becomes 1; if indexGym was 0, it is set to 1 and the
                // classes are fetched again.
                int i = 0;
                for (Filtro f : dynamicFilterKeys.get("ginasios")) {
                    if (f.active)
                        break;
                    i++;
                }

                if (i != indexGym) {
                    indexGym = i;
                    getPrescriptionGroupClasses();
                } else {
                    // setAdapter(false) keeps the filter maps the dialog has just edited; passing
                    // true would rebuild them and discard the user's choices.
                    setAdapter(false);
                }
            } else
                setAdapter(false);
        }

        @Override
        public void goBack() {

        }
    };

    /**
     * Id of the list being shown. Real categories use their own id, training sets use 1000000,
     * group classes use 2000000, and equivalence groups use the negated group id, so their entries
     * cannot collide with real category ids in the singleton maps.
     */
    int currentIdMainCategory = -1;
    /**
     * Filter state handed to DinamicFilterDialog, keyed by filter tag ("grupos", and "ginasios"
     * for group classes). dynamicFilterKeys holds the Filtro rows shown in the dialog, and
     * dynamicFilter maps each row id to whether it is on; setAdapter reads dynamicFilter.
     */
    private HashMap<String, List<Filtro>> dynamicFilterKeys;
    private HashMap<String, HashMap<Integer, Boolean>> dynamicFilter;
    private HashMap<String, Boolean> dynamicSelectAll;
    private ArrayList<TipoFiltros> allFilters;
    /**
     * Current search text. An empty string means no text filtering.
     */
    String searchTerm = "";
    /**
     * Chooser positions of the sets and group-class entries. Each stays 0 when its entry is
     * hidden.
     */
    int setIndex = 0;
    int gcIndex = 0;
    /**
     * Position in gyms of the gym whose group classes are loaded.
     */
    int indexGym = 0;
    /**
     * Observations returned by the parameters editor. While this is null, save leaves each item's
     * own observations unchanged.
     */
    String observacoes;

    private void importarAssets() {
        // ProgressDialog.show both creates and shows the dialog. It is dismissed straight away so
        // that the same instance can be reshown with progressDialog.show() around each request.
        progressDialog = ProgressDialog.show(VirtualGymManageTrainPlanAddExerciseAtivity.this, getString(R.string.VirtualGymTrainingDataActivity_1),
                getString(R.string.VirtualGymTrainingDataActivity_2));
        progressDialog.dismiss();

        buttonSelectType = (Button) findViewById(R.id.buttonSelectType);
        // Puts a down arrow on the type button, 15dp wide, so it reads as a drop-down.
        LayoutUtilities.setRightDrawable(getApplicationContext(), buttonSelectType, R.drawable.down_arrow,
                LayoutUtilities.dp2px(getApplicationContext(), 15));
        listViewContent = (RecyclerView) findViewById(R.id.listViewContent);
        buttonEditar = (Button) findViewById(R.id.buttonEditar);
        buttonGuardar = (Button) findViewById(R.id.buttonGuardar);
        relativeLayoutSearch = (RelativeLayout) findViewById(R.id.relativeLayoutSearch);
        imageViewCancelSearch = (ImageView) findViewById(R.id.imageViewCancelSearch);
        linearLayoutFooter = (LinearLayout) findViewById(R.id.linearLayoutFooter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manage_train_plan_add_exercise);
        importarAssets();

        // The singleton keeps its maps after this activity closes, so lists fetched on earlier
        // visits are reused here.
        trainingPlanConfigSingleton = TrainingPlanConfigSingleton.getSingletonInstance();

        // Clears the add flag on every cached item so ticks from an earlier visit are not returned
        // again. Any exception, such as one from a map that was never filled, is ignored.
        try {
            for (Integer id : trainingPlanConfigSingleton.allExercises.keySet()) {
                for (TrainingPlanConfigSingleton.Item item : trainingPlanConfigSingleton.allExercises.get(id)) {
                    item.add = false;
                }
            }
        }catch (Exception e){

        }

        // Large and extra-large screens are locked to landscape; all other sizes are locked to
        // portrait.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            singleSelection = extras.getBoolean("singleSelection", false);
            hideSets = extras.getBoolean("hideSets", false);
            hideGC = extras.getBoolean("hideGC", false);
            openGC = extras.getBoolean("openGC", false);
            openSet = extras.getBoolean("openSet", false);
            idMainCategory = extras.getInt("idMainCategory", -1);
            fk_idExercicios = extras.getInt("fk_idExercicios", -1);
        }

        // setLayout must run after the extras are read, because it builds the chooser from
        // idMainCategory, fk_idExercicios, hideGC, hideSets, openGC and openSet.
        setLayout();

        // Resizing the window for the keyboard is what lets initKeyBoardListener detect the
        // keyboard from changes in the visible height.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onDestroy() {
        // Dismisses a dialog left showing by a request still in flight, so it is not attached to a
        // destroyed window. Any failure while doing so is ignored.
        try {
            if(progressDialog!=null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }catch (Exception e){

        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 40000 is the request code used when opening VirtualGymManageExercisesValuesActivity and
        // 10001 is the result code it must return; both must match that activity. The returned
        // parameters replace the ones stored for the category that was current when the editor
        // opened (the fixed category for an equivalence view).
        if (requestCode == 40000 && resultCode == 10001) {
            Bundle extras = data.getExtras();
            // Kept so that the save button can copy these observations onto every item it walks.
            observacoes = extras.getString("observacoes");
            trainingPlanConfigSingleton.prescriptionParameters.put(parametersCategoryId(), (ArrayList<TrainingPlanConfigSingleton.Item>) extras.getSerializable("prescriptionParameters"));
        }
    }

    /**
     * Key under which prescription parameters are read and written. Equivalence views have
     * negative ids, so they share the parameters of their fixed category. For example,
     * currentIdMainCategory -7 with idMainCategory 3 gives 3.
     */
    private int parametersCategoryId() {
        return currentIdMainCategory < 0 ? idMainCategory : currentIdMainCategory;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.add_exercise_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean toReturn = false;

        Integer id = item.getItemId();

        // The up arrow closes the screen with no result, so nothing is returned to the caller.
        if (id.intValue() == android.R.id.home) {
            toReturn = true;
            finish();
        } else {
            if (id.intValue() == R.id.action_search) {
                // Toggles the search bar; it does not clear the current search text.
                if (relativeLayoutSearch.getVisibility() == View.VISIBLE) {
                    relativeLayoutSearch.setVisibility(View.GONE);
                } else {
                    relativeLayoutSearch.setVisibility(View.VISIBLE);
                }
            } else if (id.intValue() == R.id.action_filter2) {
                // The filter maps exist only after setAdapter(true) has run once, so the filter
                // menu does nothing until a list has been loaded.
                if (allFilters != null && dynamicFilter != null && dynamicFilterKeys != null) {
                    new DinamicFilterDialog(confirmInterface, VirtualGymManageTrainPlanAddExerciseAtivity.this, dynamicFilterKeys, dynamicFilter, allFilters).showFilterDialog();
                }
            }

            // Menu items other than the up arrow are also passed to the base class, which decides
            // the value returned.
            toReturn = super.onOptionsItemSelected(item);
        }

        return toReturn;
    }

    private void hideKeyboard() {
        // If nothing has focus, getCurrentFocus() returns null and the call inside throws. That
        // exception is caught and printed, and the keyboard is left as it is.
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        try {
            if (inputManager.isAcceptingText()) {
                inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setLayout() {
        EditText inputSearch = (EditText) findViewById(R.id.inputSearch);
        inputSearch.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean toReturn = false;

                // 66 is KeyEvent.KEYCODE_ENTER. Enter hides the keyboard and applies the search;
                // returning true consumes the key so it is not typed into the field.
                if (keyCode == 66) {
                    toReturn = true;
                    hideKeyboard();
                    searchTerm = inputSearch.getText().toString();
                    setAdapter(false);
                }

                return toReturn;
            }
        });

        inputSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit refilters at once. The clear icon is shown only while there is text
                // to clear.
                searchTerm = s.toString();
                imageViewCancelSearch.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
                setAdapter(false);
            }
        });

        TextView textViewClose = (TextView) findViewById(R.id.textViewClose);
        textViewClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires afterTextChanged, which resets searchTerm and shows the
                // full list again before the bar is hidden.
                inputSearch.setText("");
                relativeLayoutSearch.setVisibility(View.GONE);
                hideKeyboard();
            }
        });

        imageViewCancelSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputSearch.setText("");
                hideKeyboard();
            }
        });

        buttonEditar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 1000000 and 2000000 are the ids used here for training sets and group classes,
                // which have no editable prescription parameters.
                if (currentIdMainCategory != 1000000 && currentIdMainCategory != 2000000) {
                    // The editor receives the parameter list stored for parametersCategoryId().
                    // Its result comes back in onActivityResult under request code 40000.
                    Intent inte = new Intent(getApplicationContext(), VirtualGymManageExercisesValuesActivity.class);
                    inte.putExtra("observacoes", observacoes);
                    inte.putExtra("prescriptionParameters", (ArrayList<TrainingPlanConfigSingleton.Item>) trainingPlanConfigSingleton.prescriptionParameters.get(parametersCategoryId()));
                    startActivityForResult(inte, 40000);
                }
            }
        });

        buttonGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Walks the main categories in chooser order, then training sets, then group
                // classes, so the result keeps that order. Equivalence lists hold the same Item
                // objects as their fixed category, so ticks made there are picked up by the
                // category loop and not added twice.
                ArrayList<TrainingPlanConfigSingleton.Item> addedExercises = new ArrayList<TrainingPlanConfigSingleton.Item>();

                for (int j = 0; j < trainingPlanConfigSingleton.trainingMainCategories.size(); j++) {
                    int id = trainingPlanConfigSingleton.trainingMainCategories.get(j).id;

                    if (trainingPlanConfigSingleton.allExercises.get(id) != null) {
                        for (TrainingPlanConfigSingleton.Item item : trainingPlanConfigSingleton.allExercises.get(id)) {
                            // Observations and category parameters are written to every item in
                            // the list, not only the ticked ones, because the items are shared
                            // objects in the singleton.
                            if (observacoes != null)
                                item.observacoes = observacoes;

                            // Each exercise receives its category's current prescription
                            // parameters as subItems. This is skipped for sets and group classes,
                            // whose subItems come from the server.
                            item.subItems = trainingPlanConfigSingleton.prescriptionParameters.get(id);

                            if (item.add) {
                                addedExercises.add(item);
                            }
                        }
                    }
                }

                // Sets and group classes are gathered only when their entry was offered in the
                // chooser.
                if (trainingPlanConfigSingleton.allExercises.containsKey(1000000) && !hideSets) {
                    for (TrainingPlanConfigSingleton.Item item : trainingPlanConfigSingleton.allExercises.get(1000000)) {
                        if (observacoes != null)
                            item.observacoes = observacoes;

                        if (item.add) {
                            addedExercises.add(item);
                        }
                    }
                }

                if (trainingPlanConfigSingleton.allExercises.containsKey(2000000) && !hideGC) {
                    for (TrainingPlanConfigSingleton.Item item : trainingPlanConfigSingleton.allExercises.get(2000000)) {
                        if (observacoes != null)
                            item.observacoes = observacoes;

                        if (item.add) {
                            addedExercises.add(item);
                        }
                    }
                }

                Intent resultIntent = new Intent();
                resultIntent.putExtra("addedExercises", addedExercises);
                // 10001 is the result code the caller is expected to check before reading
                // "addedExercises".
                setResult(10001, resultIntent);
                finish();
            }
        });

        // Chooser order: main categories (only idMainCategory's when it is fixed), then
        // equivalence groups, then group classes, then sets. For example, a fixed category with
        // two equivalence groups gives [category, eq1, eq2, classes, sets], so gcIndex is 3 and
        // setIndex is 4.
        trainingMainCategoriesDescs = new ArrayList<>();

        for (TrainingPlanConfigSingleton.Item item : trainingPlanConfigSingleton.trainingMainCategories) {
            if (idMainCategory == -1 || item.id.equals(idMainCategory))
                trainingMainCategoriesDescs.add(item.desc);
        }

        if (fk_idExercicios != -1) {
            // Picks every equivalence group whose filhos contains the given exercise id, so each
            // one is offered as a narrower view of the fixed category.
            eqAux = new ArrayList<>();

            for (TrainingPlanConfigSingleton.Item item : trainingPlanConfigSingleton.getExercisesEquivalentsList) {
                if (item.filhos.contains(fk_idExercicios)) {
                    eqAux.add(item);
                    trainingMainCategoriesDescs.add(item.desc);
                }
            }
        }

        // gcIndex and setIndex are read right after each append, so each one records the position
        // of its own entry.
        if (!hideGC) {
            trainingMainCategoriesDescs.add(getString(R.string.VirtualGymListClassesActivity_1));
            gcIndex = trainingMainCategoriesDescs.size() - 1;
        }

        if (!hideSets) {
            trainingMainCategoriesDescs.add(getString(R.string.conjuntos_label));
            setIndex = trainingMainCategoriesDescs.size() - 1;
        }

        // Loads the starting list: group classes or sets when asked for, otherwise position 0,
        // which is the first (or only) main category.
        if (openGC)
            goToType(gcIndex, trainingMainCategoriesDescs);
        else if (openSet)
            goToType(setIndex, trainingMainCategoriesDescs);
        else
            goToType(0, trainingMainCategoriesDescs);

        buttonSelectType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymManageTrainPlanAddExerciseAtivity.this);
                builder.setTitle(R.string.VirtualGymAddExerciseActivity_12)
                        .setItems(trainingMainCategoriesDescs.toArray(new CharSequence[trainingMainCategoriesDescs.size()]), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the tapped position in trainingMainCategoriesDescs, the
                                // same list the chooser was built from.
                                goToType(which, trainingMainCategoriesDescs);
                            }
                        });
                builder.create().show();
            }
        });

        initKeyBoardListener();
    }

    private void initKeyBoardListener() {
        // Infers whether the soft keyboard is showing from changes in the visible window height,
        // and hides the footer buttons while it is up.
        final View decorView = getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private final Rect windowVisibleDisplayFrame = new Rect();
            private int lastVisibleDecorViewHeight;

            @Override
            public void onGlobalLayout() {
                decorView.getWindowVisibleDisplayFrame(windowVisibleDisplayFrame);
                final int visibleDecorViewHeight = windowVisibleDisplayFrame.height();

                // The first layout only records a baseline height. After that, a drop of more than
                // 150 px hides the footer and a rise of more than 150 px shows it again. For
                // example, a change from 1800 to 1100 hides it, since 1800 > 1100 + 150; smaller
                // changes leave the footer as it was.
                if (lastVisibleDecorViewHeight != 0) {
                    if (lastVisibleDecorViewHeight > visibleDecorViewHeight + 150) {
                        linearLayoutFooter.setVisibility(View.GONE);
                    } else if (lastVisibleDecorViewHeight + 150 < visibleDecorViewHeight) {
                        linearLayoutFooter.setVisibility(View.VISIBLE);
                    }
                }

                lastVisibleDecorViewHeight = visibleDecorViewHeight;
            }
        });
    }

    private void goToType(int which, ArrayList<String> trainingMainCategoriesDescs) {
        SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

        // Gym names are read once per activity and reused by later calls and by setFilters.
        if(gyms==null)
            gyms = prefs.getString("listOfGyms", "").split(";");

        buttonSelectType.setText(trainingMainCategoriesDescs.get(which));

        // With every category offered, chooser positions below the category count map directly to
        // trainingMainCategories. The sets and group-class positions come after them.
        if (idMainCategory == -1) {
            if (which < trainingPlanConfigSingleton.trainingMainCategories.size()) {
                currentIdMainCategory = trainingPlanConfigSingleton.trainingMainCategories.get(which).id;

                // A category already present in allExercises is shown from the singleton;
                // otherwise it is fetched, and the fetch callback calls setAdapter itself.
                if (trainingPlanConfigSingleton.allExercises.containsKey(currentIdMainCategory)) {
                    setAdapter(true);
                } else
                    getExercises();
            } else if (which == setIndex) {
                currentIdMainCategory = 1000000;

                if (trainingPlanConfigSingleton.allExercises.containsKey(currentIdMainCategory)) {
                    setAdapter(true);
                } else
                    getTrainingSets();
            } else if (which == gcIndex) {
                currentIdMainCategory = 2000000;

                if (trainingPlanConfigSingleton.allExercises.containsKey(currentIdMainCategory)) {
                    setAdapter(true);
                } else
                    getPrescriptionGroupClasses();
            }

            // Sets have no editable parameters, so the edit button is hidden for them. It stays
            // visible for group classes, where its click handler does nothing.
            buttonEditar.setVisibility(currentIdMainCategory != 1000000 ? View.VISIBLE : View.GONE);
        } else {
            // With a fixed category, position 0 is that category. The group-class and set
            // positions are tested before the final branch, so only equivalence positions reach
            // it.
            if (which == 0) {
                currentIdMainCategory = idMainCategory;

                if (trainingPlanConfigSingleton.allExercises.containsKey(currentIdMainCategory)) {
                    setAdapter(true);
                } else
                    getExercises();
            } else if (which == gcIndex) {
                currentIdMainCategory = 2000000;

                if (trainingPlanConfigSingleton.allExercises.containsKey(currentIdMainCategory)) {
                    setAdapter(true);
                } else
                    getPrescriptionGroupClasses();
            } else if (which == setIndex) {
                currentIdMainCategory = 1000000;

                if (trainingPlanConfigSingleton.allExercises.containsKey(currentIdMainCategory)) {
                    setAdapter(true);
                } else
                    getTrainingSets();
            } else {
                // Equivalence groups start at chooser position 1, so position which maps to eqAux
                // index which-1. For example, position 2 selects eqAux[1], and its id 9 would give
                // the list key -9.
                int indexAux = which - 1;

                currentIdMainCategory = -eqAux.get(indexAux).id;

                if (trainingPlanConfigSingleton.allExercises.containsKey(currentIdMainCategory)) {
                    setAdapter(false);
                } else {
                    // The equivalence list is built from the fixed category's own Item objects:
                    // those whose id is in the group's filhos. This assumes the fixed category's
                    // list was already loaded from position 0, and sharing the objects keeps the
                    // tick states in sync.
                    trainingPlanConfigSingleton.allExercises.put(currentIdMainCategory, new ArrayList<TrainingPlanConfigSingleton.Item>());

                    for (TrainingPlanConfigSingleton.Item item : trainingPlanConfigSingleton.allExercises.get(idMainCategory)) {
                        if (eqAux.get(indexAux).filhos.contains(item.id)) {
                            trainingPlanConfigSingleton.allExercises.get(currentIdMainCategory).add(item);
                        }
                    }

                    // Filters are not rebuilt here, and equivalence ids have no hierarchy entry of
                    // their own, so the filter maps from the last setAdapter(true) call are kept.
                    setAdapter(false);
                }
            }

            buttonEditar.setVisibility(View.VISIBLE);
        }
    }

    private void getPrescriptionGroupClasses() {
        // Four or more 'E' letters give the full, locale-dependent weekday name.
        SimpleDateFormat format = new SimpleDateFormat("EEEEE");

        SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

        // Group-class hierarchy: one entry with id -1 for the activity list, then seven day
        // entries with ids 0 to 6. Class rows are filed under -1 or under their "dia_semana", and
        // setAdapter filters them on these ids.
        trainingPlanConfigSingleton.hierarchy.put(currentIdMainCategory, new ArrayList<TrainingPlanConfigSingleton.Item>());
        trainingPlanConfigSingleton.allExercises.put(currentIdMainCategory, new ArrayList<TrainingPlanConfigSingleton.Item>());

        trainingPlanConfigSingleton.hierarchy.get(currentIdMainCategory).add(new TrainingPlanConfigSingleton.Item(0, -1, getString(R.string.modalidade_label)));

        int day = 0;
        // The loop runs for i = 2 to 8. Each pass sets that DAY_OF_WEEK on a fresh Calendar to get
        // the weekday name for the label, while the item ids count up from 0.
        for (int i = 2; i < 9; i++) {
            int dayOfWeek = i;

            if (dayOfWeek > 6) {
                dayOfWeek -= 7;
            }

            Calendar aux = Calendar.getInstance();
            aux.set(Calendar.DAY_OF_WEEK, i);

            trainingPlanConfigSingleton.hierarchy.get(currentIdMainCategory).add(new TrainingPlanConfigSingleton.Item(0, day,
                    String.format(getString(R.string.classes_of_label), format.format(aux.getTime()))));
            day++;
        }

        // The gym id is sent as the string stored under the current gym's name, with "2" when that
        // key is missing.
        progressDialog.show();

        JSONObject jBodyAux = new JSONObject();

        try {
            jBodyAux.put("fk_idGinasio", prefs.getString(gyms[indexGym], "2"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity ent = new StringEntity(jBodyAux.toString(), HTTP.UTF_8);
        // Each request sends the access token stored in preferences; "accessToken" is the value
        // used when none is stored.
        RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiTrainingPlan.php?method=getPrescriptionGroupClasses", ent, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // called when response HTTP status is "200 OK"
                String responseS = "";

                try {
                    responseS = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jRootObject = new JSONObject(responseS);
                    // The success flag is a string holding an integer. Any value other than 1 is
                    // treated as a failure.
                    int res = Integer.parseInt(jRootObject.getString("successGetPrescriptionGroupClasses"));

                    if (res == 1) {
                        // Each class is added twice. The first copy is filed under -1 and is added
                        // only once per fk_idAtividadeGrupo, so a class held on several days
                        // appears once in the activity view. The second copy is added for every
                        // row, filed under its dia_semana, and carries the row's fields (such as
                        // "hora", "nickname" and "localAtividade") that the adapter shows.
                        ArrayList<Integer> addedClasses = new ArrayList<Integer>();
                        JSONArray getPrescriptionGroupClasses = jRootObject.getJSONArray("getPrescriptionGroupClasses");

                        for (int i = 0; i < getPrescriptionGroupClasses.length(); i++) {
                            JSONObject row = getPrescriptionGroupClasses.getJSONObject(i);

                            TrainingPlanConfigSingleton.Item gc = new TrainingPlanConfigSingleton.Item(0, row.getInt("fk_idAtividadeGrupo"),
                                    row.getString("descricao"), "groupclasses");
                            gc.pais = new ArrayList<>();
                            gc.pais.add(-1);

                            if (!addedClasses.contains(row.getInt("fk_idAtividadeGrupo"))) {
                                trainingPlanConfigSingleton.allExercises.get(currentIdMainCategory).add(gc);
                                addedClasses.add(row.getInt("fk_idAtividadeGrupo"));
                            }

                            TrainingPlanConfigSingleton.Item gc2 = new TrainingPlanConfigSingleton.Item(0, row.getInt("fk_idAtividadeGrupo"),
                                    row.getString("descricao"), "groupclasses");
                            Iterator<String> iter = row.keys();
                            while (iter.hasNext()) {
                                String key = iter.next();

                                String value = row.getString(key);
                                gc2.otherParams.put(key, value);
                            }

                            gc2.pais = new ArrayList<>();
                            gc2.pais.add(row.getInt("dia_semana"));

                            trainingPlanConfigSingleton.allExercises.get(currentIdMainCategory).add(gc2);
                        }

                        // setAdapter(true) rebuilds the filters so that only the -1 activity entry
                        // starts active. The first view therefore lists each class once, until
                        // days are picked in the filter dialog.
                        setAdapter(true);
                    } else // action has failed, check why an inform user
                    {
                        // Server failures show the server's title and message when a message is
                        // present; otherwise a generic no-communication alert is shown.
                        if (jRootObject.has("message")) {
                            showAlertDialogMessage(jRootObject.getString("title"), jRootObject.getString("message"));
                        } else //impossible to get status message, inform user this has happened
                        {
                            showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                }

                // The dialog is dismissed only while the activity is alive, since a finishing
                // activity's window may already be gone.
                if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
            }
        });
    }

    private void getTrainingSets() {
        // Both maps get a new empty list before the request. goToType treats the presence of the
        // key as loaded, so the sets are fetched only while the key is absent.
        trainingPlanConfigSingleton.hierarchy.put(currentIdMainCategory, new ArrayList<TrainingPlanConfigSingleton.Item>());
        trainingPlanConfigSingleton.allExercises.put(currentIdMainCategory, new ArrayList<TrainingPlanConfigSingleton.Item>());

        SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

        progressDialog.show();
        JSONObject jBodyAux = new JSONObject();

        try {
            // Sets are requested with category 0 and the employee number stored in preferences,
            // "0" when missing.
            jBodyAux.put("idCategoriasExerciciosTop", 0);
            jBodyAux.put("fk_numFuncionarioAtribuidor", prefs.getString("numFuncionario", "0"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity ent = new StringEntity(jBodyAux.toString(), HTTP.UTF_8);
        RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiTrainingPlan.php?method=getTrainingSets", ent, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // called when response HTTP status is "200 OK"
                String responseS = "";

                try {
                    responseS = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jRootObject = new JSONObject(responseS);
                    int res = Integer.parseInt(jRootObject.getString("successGetTrainingSets"));
                    if (res == 1) {
                        JSONArray getSetCategoryHierarchy = jRootObject.getJSONArray("getSetCategoryHierarchy");
                        JSONArray getTrainingSets = jRootObject.getJSONArray("getTrainingSets");

                        // setSetHierarchyLayout fills both maps and then binds the list.
                        setSetHierarchyLayout(getSetCategoryHierarchy, getTrainingSets);
                    } else // action has failed, check why an inform user
                    {
                        if (jRootObject.has("message")) {
                            showAlertDialogMessage(jRootObject.getString("title"), jRootObject.getString("message"));
                        } else //impossible to get status message, inform user this has happened
                        {
                            showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                }

                if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
            }
        });
    }

    private void getExercises() {
        // The category's lists are reset before the request, and the callback adds to the same
        // lists through currentIdMainCategory.
        trainingPlanConfigSingleton.hierarchy.put(currentIdMainCategory, new ArrayList<TrainingPlanConfigSingleton.Item>());
        trainingPlanConfigSingleton.allExercises.put(currentIdMainCategory, new ArrayList<TrainingPlanConfigSingleton.Item>());

        progressDialog.show();
        JSONObject jBodyAux = new JSONObject();

        try {
            jBodyAux.put("fk_idParametrosGlobaisTreino_Categoria", "22");
            // The server is asked for the current category's hierarchy and exercises, and also for
            // its prescription parameters.
            jBodyAux.put("idCategoriasExerciciosTop", currentIdMainCategory);
            jBodyAux.put("loadParameters", "1");
            jBodyAux.put("fk_numFuncionario", getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("numFuncionario", "0"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity ent = new StringEntity(jBodyAux.toString(), HTTP.UTF_8);
        RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiTrainingPlan.php?method=getTrainingMainCategoryHierarchy", ent, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // called when response HTTP status is "200 OK"
                String responseS = "";

                try {
                    responseS = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jRootObject = new JSONObject(responseS);
                    int res = Integer.parseInt(jRootObject.getString("successGetTrainingMainCategoryHierarchy"));

                    if (res == 1) {
                        JSONArray getCategoryHierarchy = jRootObject.getJSONArray("getCategoryHierarchy");
                        JSONArray getExercisesList = jRootObject.getJSONArray("getExercisesList");

                        // setHierarchyLayout fills the maps and binds the list before the
                        // parameters are read below.
                        setHierarchyLayout(getCategoryHierarchy, getExercisesList);

                        // Parameters are loaded only the first time a category is fetched, so
                        // values already edited through the editor are not overwritten. Only rows
                        // with active == 1 are kept, and every field of a row is copied as a
                        // string into otherParams.
                        if (!trainingPlanConfigSingleton.prescriptionParameters.containsKey(currentIdMainCategory)) {
                            trainingPlanConfigSingleton.prescriptionParameters.put(currentIdMainCategory, new ArrayList<TrainingPlanConfigSingleton.Item>());
                            JSONArray getCategoryPrescriptionParameters = jRootObject.getJSONArray("getCategoryPrescriptionParameters");

                            for (int i = 0; i < getCategoryPrescriptionParameters.length(); i++) {
                                JSONObject row = getCategoryPrescriptionParameters.getJSONObject(i);

                                if (row.getInt("active") == 1) {
                                    TrainingPlanConfigSingleton.Item item = new TrainingPlanConfigSingleton.Item(0,
                                            row.getInt("idParametrosPrescricaoTreino"), row.getString("descricao"), "");

                                    Iterator<String> iter = row.keys();
                                    while (iter.hasNext()) {
                                        String key = iter.next();

                                        String value = row.getString(key);
                                        item.otherParams.put(key, value);
                                    }

                                    trainingPlanConfigSingleton.prescriptionParameters.get(currentIdMainCategory).add(item);
                                }
                            }
                        }
                    } else // action has failed, check why an inform user
                    {
                        if (jRootObject.has("message")) {
                            showAlertDialogMessage(jRootObject.getString("title"), jRootObject.getString("message"));
                        } else //impossible to get status message, inform user this has happened
                        {
                            showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                }

                if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                if (!isFinishing() && progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
            }
        });
    }

    /**
     * Builds the path of category names leading to a category, by finding the first row whose id
     * is in paisArrayList and prefixing its own ancestors recursively. For example, with A (no
     * parents), B (pais [A]) and C (pais [B]), getParentName for [B] returns "A > B", so C's label
     * becomes "A > B > C".
     */
    private String getParentName(JSONArray getCategoryHierarchy, ArrayList<Integer> paisArrayList) throws JSONException {
        String aux = "";

        for (int i = 0; i < getCategoryHierarchy.length(); i++) {
            JSONObject row = getCategoryHierarchy.getJSONObject(i);

            if (paisArrayList.contains(row.getInt("idCategoriasExercicios"))) {
                JSONArray pais = new JSONArray();

                // org.json returns the text "null" for a JSON null, so that text marks a category
                // with no parents.
                if (!row.getString("pais").equals("null")) {
                    pais = row.getJSONArray("pais");
                }

                ArrayList<Integer> paisArrayListAux = new ArrayList<Integer>();

                for (int j = 0; j < pais.length(); j++) {
                    paisArrayListAux.add(pais.getInt(j));
                }

                if (paisArrayListAux.size() > 0) {
                    aux += getParentName(getCategoryHierarchy, paisArrayListAux) + " > ";
                }

                aux += row.getString("descricao");
                // Only the first matching row is followed, so a category with several parents
                // shows one path.
                break;
            }
        }

        return aux;
    }

    /**
     * Builds the visible rows from the current category's list in two passes, the group filter and
     * then the search text, and sets a new adapter on every call. Pass true to rebuild the filter
     * maps from the category's hierarchy first; pass false to keep the choices made in the filter
     * dialog.
     */
    private void setAdapter(Boolean setFilters) {
        if (setFilters)
            setFilters();

        ArrayList<TrainingPlanConfigSingleton.Item> aux = new ArrayList<>();

        // The group filter applies only while the first filter type is active, which setFilters
        // sets for group classes alone. An item is kept when the filter entry for its first parent
        // is on; an item with no parents, or whose parent has no entry, throws while unboxing and
        // is skipped by the catch.
        if (allFilters != null && allFilters.get(0).active) {
            for (TrainingPlanConfigSingleton.Item item : trainingPlanConfigSingleton.allExercises.get(currentIdMainCategory)) {

                try {
                    if (item.pais.size() > 0 && dynamicFilter.get("grupos").get(item.pais.get(0))) {
                        aux.add(item);
                    }
                } catch (Exception e) {
                }
            }
        } else
            aux = trainingPlanConfigSingleton.allExercises.get(currentIdMainCategory);

        ArrayList<TrainingPlanConfigSingleton.Item> finalArray = new ArrayList<>();

        if (searchTerm.equals(""))
            finalArray.addAll(aux);
        else {
            for (TrainingPlanConfigSingleton.Item item : aux) {
                // Search terms are upper-cased and split on single spaces, and each one becomes a
                // lookahead, so all of them must appear in any order. For example, "sup bar" gives
                // ^(?=.*\QSUP\E)(?=.*\QBAR\E).*$, which matches "BARRA SUPINO". Repeated spaces
                // give empty terms, and an empty term matches anything.
                String[] terms = searchTerm.toUpperCase().split(" ");
                StringBuilder regex = new StringBuilder("^");

                // every search term must appear somewhere in the description
                for (String term : terms) {
                    regex.append("(?=.*" + Pattern.quote(term) + ")");
                }
                regex.append(".*$");

                try {
                    // An item whose desc is null throws here and is skipped.
                    if (item.desc.toUpperCase().matches(regex.toString())) {
                        finalArray.add(item);
                    }
                } catch (Exception e) {
                }
            }
        }

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        final CustomAdapter customAdapterFilter = new CustomAdapter(finalArray);
        listViewContent.setAdapter(customAdapterFilter);
        listViewContent.setLayoutManager(linearLayoutManager);
    }

    /**
     * Rebuilds all filter state for currentIdMainCategory. The maps are cleared in place, not
     * replaced, so any DinamicFilterDialog given them earlier still sees the same map objects.
     */
    private void setFilters() {
        if (allFilters == null)
            allFilters = new ArrayList<>();

        allFilters.clear();

        if (dynamicFilterKeys == null)
            dynamicFilterKeys = new HashMap<>();

        dynamicFilterKeys.clear();

        if (dynamicFilter == null)
            dynamicFilter = new HashMap<>();

        dynamicFilter.clear();

        if (dynamicSelectAll == null)
            dynamicSelectAll = new HashMap<>();

        dynamicSelectAll.clear();

        TipoFiltros grupos = new TipoFiltros(1, getString(R.string.grups_label), "grupos");
        // The group filter is active and single-choice only for group classes. For other
        // categories every group starts on, but setAdapter ignores the filter while this type is
        // inactive.
        grupos.active = currentIdMainCategory == 2000000;
        grupos.onlySelection = currentIdMainCategory == 2000000;
        allFilters.add(grupos);

        dynamicFilterKeys.put("grupos", new ArrayList<Filtro>());
        dynamicFilter.put("grupos", new HashMap<Integer, Boolean>());

        int i = 0;

        for (TrainingPlanConfigSingleton.Item item : trainingPlanConfigSingleton.hierarchy.get(currentIdMainCategory)) {
            // For group classes only the first hierarchy entry, the -1 activity list, starts on.
            // Elsewhere every entry starts on.
            Boolean active = (i == 0 || (currentIdMainCategory != 2000000));

            Filtro filtro = new Filtro(item.id, item.desc, active);

            if (item.filhos != null)
                filtro.filhos = item.filhos;

            if (item.pais != null)
                filtro.pais = item.pais;

            dynamicFilterKeys.get("grupos").add(filtro);
            dynamicFilter.get("grupos").put(item.id, active);
            dynamicSelectAll.put("grupos", active);

            i++;
        }

        // The gym filter is offered only for group classes, with the current gym (indexGym)
        // preselected.
        if (currentIdMainCategory == 2000000) {
            SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

            TipoFiltros ginasios = new TipoFiltros(2, getString(R.string.gyms_label), "ginasios");
            ginasios.active = currentIdMainCategory == 2000000;
            ginasios.onlySelection = currentIdMainCategory == 2000000;
            allFilters.add(ginasios);

            dynamicFilterKeys.put("ginasios", new ArrayList<Filtro>());
            dynamicFilter.put("ginasios", new HashMap<Integer, Boolean>());

            int gymIndex = 0;
            for (String gym : gyms) {
                Boolean active = (gymIndex == indexGym || (currentIdMainCategory != 2000000));

                Filtro filtro = new Filtro(Integer.parseInt(prefs.getString(gym, "2")), gym, active);
                dynamicFilterKeys.get("ginasios").add(filtro);
                dynamicFilter.get("ginasios").put(Integer.parseInt(prefs.getString(gym, "2")), active);

                dynamicSelectAll.put("ginasios", true);
                gymIndex++;
            }
        }
    }

    /**
     * Parses training sets into Items tagged "set". Each set is filed under its first parent
     * category, or 0 when it has none, and its subItems hold its exercise elements with their
     * prescribed values. Elements whose elementTag is not "exercise" are skipped. The set
     * categories are then added to the hierarchy with full path labels, and the list is bound with
     * new filters.
     */
    private void setSetHierarchyLayout(JSONArray getSetCategoryHierarchy, JSONArray getTrainingSets) throws JSONException {
        for (int i = 0; i < getTrainingSets.length(); i++) {
            JSONObject row = getTrainingSets.getJSONObject(i);
            TrainingPlanConfigSingleton.Item exercise = new TrainingPlanConfigSingleton.Item(0, row.getInt("idConjuntosTreino"), row.getString("descricao"), "set");
            int pai = 0;

            if (row.has("pais")) {
                JSONArray pais = row.getJSONArray("pais");

                if (pais.length() >= 1)
                    pai = pais.getInt(0);
            }

            exercise.subItems = new ArrayList<>();
            JSONArray exercises = row.getJSONArray("setElementsList");

            for (int j = 0; j < exercises.length(); j++) {
                JSONObject exe = exercises.getJSONObject(j);

                if (exe.getString("elementTag").equals("exercise")) {
                    TrainingPlanConfigSingleton.Item exerciseAux = new TrainingPlanConfigSingleton.Item(0, exe.getInt("fk_idExercicios"), exe.getString("descricaoElemento"), "exercise");
                    // Each exercise in a set records the id of its set in idConjunto.
                    exerciseAux.idConjunto = exercise.id;

                    JSONArray prescriptionValues = exe.getJSONArray("prescriptionValues");
                    exerciseAux.subItems = new ArrayList<>();

                    for (int k = 0; k < prescriptionValues.length(); k++) {
                        JSONObject prescriptionValuesRow = prescriptionValues.getJSONObject(k);

                        TrainingPlanConfigSingleton.Item value = new TrainingPlanConfigSingleton.Item(0, prescriptionValuesRow.getInt("fk_idParametrosPrescricaoTreino"),
                                prescriptionValuesRow.getString("parametro"));
                        // Each prescription value carries the parameter id and name, with the
                        // prescribed value in result.
                        value.result = prescriptionValuesRow.getString("valorPrescrito");

                        exerciseAux.subItems.add(value);
                    }

                    exercise.subItems.add(exerciseAux);
                }
            }

            exercise.pais = new ArrayList<>();
            exercise.pais.add(pai);
            trainingPlanConfigSingleton.allExercises.get(currentIdMainCategory).add(exercise);
        }

        for (int i = 0; i < getSetCategoryHierarchy.length(); i++) {
            JSONObject row = getSetCategoryHierarchy.getJSONObject(i);

            String hierarchyStringAux = "";
            // Unlike setHierarchyLayout, a JSON null "pais" is accepted here and treated as no
            // parents.
            Integer hierarchyIntegerAux = row.getInt("idCategoriasExercicios");

            JSONArray pais = new JSONArray();
            if (!row.getString("pais").equals("null"))
                pais = row.getJSONArray("pais");
            ArrayList<Integer> paisArrayList = new ArrayList<>();
            for (int j = 0; j < pais.length(); j++) {
                paisArrayList.add(pais.getInt(j));
            }

            ArrayList<Integer> filhosArrayList = new ArrayList<>();
            if (!row.getString("filhos").equals("null")) {
                JSONArray filhos = row.getJSONArray("filhos");

                for (int j = 0; j < filhos.length(); j++) {
                    filhosArrayList.add(filhos.getInt(j));
                }
            }

            if (paisArrayList.size() > 0)
                hierarchyStringAux += getParentName(getSetCategoryHierarchy, paisArrayList) + " > ";

            hierarchyStringAux += row.getString("descricao");

            TrainingPlanConfigSingleton.Item grupo = new TrainingPlanConfigSingleton.Item(0, hierarchyIntegerAux, hierarchyStringAux);
            grupo.pais = paisArrayList;
            grupo.filhos = filhosArrayList;

            trainingPlanConfigSingleton.hierarchy.get(currentIdMainCategory).add(grupo);
        }

        setAdapter(true);
    }

    /**
     * Parses a category's exercises and hierarchy into the singleton lists under
     * currentIdMainCategory, then binds the list with rebuilt filters. Each exercise is filed
     * under its first parent category, or 0 when it has none. It keeps the first media entry's
     * s3Filepath for its thumbnail, and is stamped with the category id that the adapter uses to
     * choose a placeholder image.
     */
    private void setHierarchyLayout(JSONArray getCategoryHierarchy, JSONArray getExercisesList) throws JSONException {
        for (int i = 0; i < getExercisesList.length(); i++) {
            JSONObject row = getExercisesList.getJSONObject(i);
            TrainingPlanConfigSingleton.Item exercise = new TrainingPlanConfigSingleton.Item(currentIdMainCategory, row.getInt("idExercicios"), row.getString("descricao"), "exercise");

            if (row.has("media")) {
                JSONArray media = row.getJSONArray("media");

                if (media.length() > 0 && media.getJSONObject(0).has("imageDetails")) {
                    JSONObject imageDetails = media.getJSONObject(0).getJSONObject("imageDetails");

                    if (imageDetails.has("s3Filepath"))
                        exercise.otherParams.put("s3Filepath", imageDetails.getString("s3Filepath"));
                }
            }

            int pai = 0;

            if (row.has("pais")) {
                JSONArray pais = row.getJSONArray("pais");

                if (pais.length() >= 1)
                    pai = pais.getInt(0);
            }

            exercise.pais = new ArrayList<>();
            exercise.pais.add(pai);
            trainingPlanConfigSingleton.allExercises.get(currentIdMainCategory).add(exercise);
        }

        for (int i = 0; i < getCategoryHierarchy.length(); i++) {
            JSONObject row = getCategoryHierarchy.getJSONObject(i);
            String hierarchyStringAux = "";
            Integer hierarchyIntegerAux = row.getInt("idCategoriasExercicios");
            // "pais" is read directly as an array here, so a JSON null in this field throws, and
            // the callback then shows the generic no-communication alert.
            JSONArray pais = row.getJSONArray("pais");
            ArrayList<Integer> paisArrayList = new ArrayList<>();
            for (int j = 0; j < pais.length(); j++) {
                paisArrayList.add(pais.getInt(j));
            }

            ArrayList<Integer> filhosArrayList = new ArrayList<>();
            if (!row.getString("filhos").equals("null")) {
                JSONArray filhos = row.getJSONArray("filhos");

                for (int j = 0; j < filhos.length(); j++) {
                    filhosArrayList.add(filhos.getInt(j));
                }
            }

            // Labels are full paths, such as "A > B > C". The adapter shows them with '>' replaced
            // by '|'.
            if (paisArrayList.size() > 0)
                hierarchyStringAux += getParentName(getCategoryHierarchy, paisArrayList) + " > ";

            hierarchyStringAux += row.getString("descricao");

            TrainingPlanConfigSingleton.Item grupo = new TrainingPlanConfigSingleton.Item(0, hierarchyIntegerAux, hierarchyStringAux);
            grupo.pais = paisArrayList;
            grupo.filhos = filhosArrayList;

            trainingPlanConfigSingleton.hierarchy.get(currentIdMainCategory).add(grupo);
        }

        setAdapter(true);
    }

    /**
     * Binds the filtered rows to add_exercise_row views. Checking a row writes straight to the
     * shared Item's add flag, which is what the save button later reads.
     */
    class CustomAdapter extends RecyclerView.Adapter<ViewHolder> {
        private ArrayList<TrainingPlanConfigSingleton.Item> items;

        public CustomAdapter(ArrayList<TrainingPlanConfigSingleton.Item> items) {
            this.items = items;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.add_exercise_row, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            final TrainingPlanConfigSingleton.Item item = items.get(position);
            // The old listener is removed before setChecked, because a recycled view still holds
            // the previous item's listener, and setChecked would otherwise change that item's
            // flag.
            holder.checkboxAdd.setOnCheckedChangeListener(null);

            // The image URL is the base URL plus the exercise's s3Filepath. Without a path the
            // base URL alone is requested and, when that load fails, the error drawable is shown.
            // NO_CACHE skips reading the memory cache, so each bind reloads the image.
            String url = ConstantsNew.IMAGE_EXERCISES_URL;

            if (item.otherParams.containsKey("s3Filepath"))
                url += item.otherParams.get("s3Filepath");

            int noExerciseId = R.drawable.no_funcional;

            // Main category ids 2, 3 and 4 choose their own placeholder drawables; every other id
            // uses no_funcional.
            if (item.idMainCategory == 2)
                noExerciseId = R.drawable.no_cardio;
            else if (item.idMainCategory == 3)
                noExerciseId = R.drawable.no_musculacao;
            else if (item.idMainCategory == 4)
                noExerciseId = R.drawable.no_alongamento;

            Picasso.get().load(url)
                    .error(noExerciseId)
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .resize(LayoutUtilities.dp2px(getApplicationContext(), 50), LayoutUtilities.dp2px(getApplicationContext(), 50))
                    .into(holder.itemImageViewExercise);

            holder.itemImageViewExercise.setVisibility((item.tag.equals("groupclasses") || item.tag.equals("set")) ? View.GONE : View.VISIBLE);

            // Day-filed group classes show time, instructor and location. Other rows, including
            // the -1 class copies that have no such fields, show the label of their parent
            // category.
            if (item.tag.equals("groupclasses") && item.otherParams.containsKey("hora")
                    && item.otherParams.containsKey("nickname") && item.otherParams.containsKey("localAtividade")) {
                holder.textViewNome.setText(item.desc);
                holder.textViewInfo.setText(item.otherParams.get("hora") + "\n" + String.format(getString(R.string.CustomListViewEditTrainPlanAdapter_3),
                        item.otherParams.get("nickname") + "\n" + item.otherParams.get("localAtividade")));
            } else {
                String descAux = "";

                // Equivalence views have negative ids with no hierarchy of their own, so the fixed
                // category's hierarchy is used for them. If several hierarchy entries match the
                // item's parents, the last one wins.
                for (TrainingPlanConfigSingleton.Item aux : trainingPlanConfigSingleton.hierarchy.get(currentIdMainCategory >= 0 ?
                        currentIdMainCategory : idMainCategory))
                    if (item.pais.contains(aux.id)) {
                        descAux = aux.desc.replace(">", "|");
                    }

                holder.textViewInfo.setText(descAux);
                holder.textViewNome.setText(item.desc);
            }

            holder.checkboxAdd.setChecked(item.add);

            // Single selection applies only when a category is fixed. Checking a row clears the
            // add flag on every item of that category, then sets this one, and
            // notifyDataSetChanged rebinds the rows so that the others appear unchecked.
            if (singleSelection && idMainCategory != -1) {
                holder.checkboxAdd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        for (TrainingPlanConfigSingleton.Item item : trainingPlanConfigSingleton.allExercises.get(idMainCategory)) {
                            item.add = false;
                        }

                        item.add = isChecked;
                        notifyDataSetChanged();
                    }
                });
            } else {
                holder.checkboxAdd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        item.add = isChecked;
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView itemImageViewExercise;
        TextView textViewNome;
        TextView textViewInfo;
        CheckBox checkboxAdd;

        public ViewHolder(View itemView) {
            super(itemView);

            itemImageViewExercise = (ImageView) itemView.findViewById(R.id.itemImageViewExercise);
            textViewNome = (TextView) itemView.findViewById(R.id.textViewNome);
            textViewInfo = (TextView) itemView.findViewById(R.id.textViewInfo);
            // The second line of each row, the category path or class details, is shown in
            // italics.
            textViewInfo.setTypeface(null, Typeface.ITALIC);
            checkboxAdd = (CheckBox) itemView.findViewById(R.id.checkboxAdd);
        }
    }

    /**
     * Same row binding as CustomAdapter, but for list views. It inflates a new row on every call,
     * so no listener from another item is carried over. It uses idMainCategory's hierarchy
     * whenever a category is fixed.
     */
    public class CustomListViewAdapter extends BaseAdapter {
        private ArrayList<TrainingPlanConfigSingleton.Item> items;

        public CustomListViewAdapter(ArrayList<TrainingPlanConfigSingleton.Item> items) {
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
            return position;
        }

        @Override
        @SuppressLint("ViewHolder")
        public View getView(final int position, View convertView, ViewGroup parent) {
            final TrainingPlanConfigSingleton.Item item = items.get(position);
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.add_exercise_row, parent, false);
            ViewHolder vh = new ViewHolder(view);
            view.setTag(vh);

            String url = ConstantsNew.IMAGE_EXERCISES_URL;

            if (item.otherParams.containsKey("s3Filepath"))
                url += item.otherParams.get("s3Filepath");

            int noExerciseId = R.drawable.no_funcional;

            if (item.idMainCategory == 2)
                noExerciseId = R.drawable.no_cardio;
            else if (item.idMainCategory == 3)
                noExerciseId = R.drawable.no_musculacao;
            else if (item.idMainCategory == 4)
                noExerciseId = R.drawable.no_alongamento;

            Picasso.get().load(url)
                    .error(noExerciseId)
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .resize(LayoutUtilities.dp2px(getApplicationContext(), 50), LayoutUtilities.dp2px(getApplicationContext(), 50))
                    .into(vh.itemImageViewExercise);

            vh.itemImageViewExercise.setVisibility((item.tag.equals("groupclasses") || item.tag.equals("set")) ? View.GONE : View.VISIBLE);

            if (item.tag.equals("groupclasses") && item.otherParams.containsKey("hora")
                    && item.otherParams.containsKey("nickname") && item.otherParams.containsKey("localAtividade")) {
                vh.textViewNome.setText(item.desc);
                vh.textViewInfo.setText(item.otherParams.get("hora") + "\n" + String.format(getString(R.string.CustomListViewEditTrainPlanAdapter_3),
                        item.otherParams.get("nickname") + "\n" + item.otherParams.get("localAtividade")));
            } else {
                String descAux = "";

                // With a fixed category, labels always come from that category's hierarchy, even
                // for set or class rows.
                for (TrainingPlanConfigSingleton.Item aux : trainingPlanConfigSingleton.hierarchy.get(idMainCategory == -1 ?
                        currentIdMainCategory : idMainCategory))
                    if (item.pais.contains(aux.id)) {
                        descAux = aux.desc.replace(">", "|");
                    }

                vh.textViewInfo.setText(descAux);
                vh.textViewNome.setText(item.desc);
            }

            vh.checkboxAdd.setChecked(item.add);

            // Same single-selection rule as in CustomAdapter: the fixed category's flags are
            // cleared and the list is redrawn.
            if (singleSelection && idMainCategory != -1) {
                vh.checkboxAdd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        for (TrainingPlanConfigSingleton.Item item : trainingPlanConfigSingleton.allExercises.get(idMainCategory)) {
                            item.add = false;
                        }

                        item.add = isChecked;
                        notifyDataSetChanged();
                    }
                });
            } else {
                vh.checkboxAdd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        item.add = isChecked;
                    }
                });
            }

            return view;
        }
    }

    /**
     * Shows a modal alert with a warning icon. Its "Ok" button only closes the dialog. The request
     * callbacks use it for server-reported and communication failures.
     */
    public void showAlertDialogMessage(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alertDialog = builder.create();

        alertDialog.show();
    }
}
