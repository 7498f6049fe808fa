/*
 * Edits one weekly group class, or drafts a new one when the id extra is "0", across three panels:
 * class data, member profiles and live-stream links. onCreate reads the intent extras and binds
 * the views, then getGroupClassesWeeklyCalendar posts one request that returns the class together
 * with every lookup list (activities, employees, studios, aggregators, profiles, platforms). Its
 * success handler fills the fields and calls configTabs and the three config*Layout methods, which
 * read those lists and so must run after them. The index fields point into the lists, and three
 * dirty flags decide whether leaving asks for confirmation. Each save posts to one endpoint and
 * closes the screen on success.
 */
package com.syrevan.Academia20;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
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
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syrevan.Academia20.library.Constants;
import com.syrevan.Academia20.library.CustomAppCompatActivity;
import com.syrevan.Academia20.library.CustomHorizontalTabsAdapter;
import com.syrevan.Academia20.library.LayoutUtilities;
import com.syrevan.Academia20.library.ListaPlanoTreino;
import com.syrevan.Academia20.library.ProgressBuilder;
import com.syrevan.Academia20.library.RestClient;
import com.syrevan.Academia20.library.tokenObserver.Subject;
import com.syrevan.Academia20.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen controller for one group class. It acts as the token observer that sends the user to
 * login when the token is no longer valid, and as the tab listener whose action(int) switches
 * between the three panels.
 */
public class VirtualGymEditGroupClassConfiguration extends CustomAppCompatActivity implements TokenObserver, CustomHorizontalTabsAdapter.TabsInterface {
    private Subject mAccessTokenUtilities;
    private Integer requestToReload = null;

    /**
     * Created once in importarAssets and shared by every request. Each request sets its message
     * and shows it, and the response callbacks dismiss it.
     */
    ProgressBuilder progressDialog;
    /**
     * Private preferences store that also holds the access token. The key "ginasioActual" stores
     * the name of a second key, and that second key holds the gym id.
     */
    SharedPreferences prefs;

    /**
     * True while an existing class is being edited. It becomes false when the id extra is "0",
     * when the cloneClass extra is set, or when the clone menu action is confirmed. It decides the
     * number of tabs, which menu items are visible, whether the activity and day pickers are
     * shown, and whether saving calls saveData or createClass.
     */
    Boolean edit = true;
    /**
     * idFuncionariosAtividadesGrupo comes from the intent as a string and is sent back unchanged.
     * data_atividade must be "yyyy-MM-dd", because the load request parses it to find the week to
     * ask for.
     */
    String idFuncionariosAtividadesGrupo = "", data_atividade = "";
    Boolean cloneClass = false;
    /**
     * Dirty flags, one per panel. Any flag that is true makes back and home open exitDialog
     * instead of closing. Each successful save clears only its own flag.
     */
    boolean hasDataChanges = false, hasProfileChanges= false, hasLiveChanges = false;
    int fromGoBackButton = -1;
    /**
     * Both values come from the single class entry in the load response. When
     * idFuncionariosAtividadesGrupoSemana is greater than zero, saveData and the live-stream save
     * refer to that existing week record instead of sending full event data.
     */
    int fk_idAtividadeGrupo, idFuncionariosAtividadesGrupoSemana;

    TextView buttonSaveClassData, buttonSaveProfileData, buttonSaveLiveData;
    LinearLayout linearLayoutSave, linearLayoutSaveLiveData, linearLayoutSaveProfileData, linearLayoutActivity, linearLayoutDay;
    View viewSeparator, viewSeparatorLiveData, viewSeparatorProfileData, viewSeparatorProfileData2;
    RelativeLayout relativeLayoutMain;

    RecyclerView listViewFilterCategories;
    RelativeLayout relativeLayoutClassData, relativeLayoutProfileData, relativeLayoutLiveData;

    /* DADOS DA AULA */
    TextView buttonProf, buttonProfOther, editTextHora, buttonActivity, buttonDay, buttonStudio;
    EditText editTextDuracao, editTextLotacaoMobile, editTextLotacaoTotal, editTextLotacaoLive, editTextLotacaoObjectivo;

    /* DADOS DO PERFIL */
    TextView buttonAgregadorProfile;
    RecyclerView recyclerViewProfiles;

    /* DADOS AO VIVO */
    TextView buttonPlatform;
    EditText editTextNewPlat, editTextLink;
    ImageView imageViewAddLink;

    /**
     * platforms holds the lookup list plus an extra "other" entry. lives holds the class's stream
     * links: the link is in descricao, and group is either the platform id or 0 for a platform
     * typed in by the user.
     */
    ArrayList<Item> platforms, lives;
    ArrayList<Item> activities, employees, studios, daysOfWeek, agregadores, profiles;
    /**
     * Stores positions in employees, not employee ids. Each request turns them into ids with
     * employees.get(index).id, so this list is only valid while employees keeps the same order.
     */
    ArrayList<Integer> otherIndexFunc = new ArrayList<>();

    TextView textListaDiretosLabel, textListaDiretosTotal;
    RecyclerView recyclerViewLive;

    /**
     * Each index is a position in its matching list. indexDayOfWeek counts from Monday, so 0 is
     * Monday and 6 is Sunday.
     */
    int indexClass, indexFunc, indexDayOfWeek = 0, indexStudio = 0, indexAgregadores = 0, indexPlatform = 0;
    /**
     * Values loaded from the server. configClassDataLayout puts each one into its field as both
     * the text and the hint, and the getters later fall back to that hint.
     */
    int duracao, lotacaoMobile, lotacaoTotal, lotacaoLive, lotacaoObjectivo;
    /**
     * perfis is the comma-separated list of profile ids that the load response returns for this
     * class. dataInicio and dataFim use the database format "yyyy-MM-dd HH:mm:ss".
     */
    String perfis = "", dataInicio, dataFim;
    /**
     * d1 is the class start and d2 its end, both parsed in configClassDataLayout. Only d1 changes
     * afterwards, through the time picker, and every request builds its end time as d1 plus the
     * duration field rather than from d2.
     */
    Date d1 = null, d2 = null;
    SimpleDateFormat dateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    SimpleDateFormat dateFormatHour = new SimpleDateFormat("HH:mm");
    /**
     * Set by the load request to the Monday of the week that contains data_atividade. createClass
     * reads it again to build dataAplicacao, so the load must have run before that point.
     */
    Calendar cal;

    //======================================================================================================================================
    //======================================================================================================================================
    //======================================================================================================================================
    private void importarAssets() {
        // Binds every view, adds the dropdown and save icons at their dp sizes, shows the
        // class-data panel, and attaches the keyboard listener and the link field's Done action.
        // It must run before the load request, because that request uses prefs and progressDialog,
        // which are created here.
        prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        progressDialog = new ProgressBuilder(getActivity(), getString(R.string.VirtualGymTaskEditorActivity_21));

        viewSeparator = (View) findViewById(R.id.viewSeparator);
        relativeLayoutMain = (RelativeLayout) findViewById(R.id.relativeLayoutMain);
        linearLayoutSave = (LinearLayout) findViewById(R.id.linearLayoutSave);


        viewSeparatorLiveData = (View) findViewById(R.id.viewSeparatorLiveData);
        linearLayoutSaveLiveData = (LinearLayout) findViewById(R.id.linearLayoutSaveLiveData);

        listViewFilterCategories = (RecyclerView) findViewById(R.id.listViewFilterCategories);

        relativeLayoutClassData = (RelativeLayout) findViewById(R.id.relativeLayoutClassData);
        buttonProf = (TextView) findViewById(R.id.buttonProf);
        LayoutUtilities.setRightDrawable(this, buttonProf, R.drawable.down_branco, LayoutUtilities.dp2px(this, 15));
        buttonProfOther = (TextView) findViewById(R.id.buttonProfOther);
        LayoutUtilities.setRightDrawable(this, buttonProfOther, R.drawable.down_branco, LayoutUtilities.dp2px(this, 15));
        editTextHora = (TextView) findViewById(R.id.editTextHora);
        LayoutUtilities.setRightDrawable(this, editTextHora, R.drawable.edit_file_2, LayoutUtilities.dp2px(this, 24));
        textListaDiretosLabel = (TextView) findViewById(R.id.textListaDiretosLabel);
        textListaDiretosTotal = (TextView) findViewById(R.id.textListaDiretosTotal);
        editTextDuracao = (EditText) findViewById(R.id.editTextDuracao);
        editTextLotacaoMobile = (EditText) findViewById(R.id.editTextLotacaoMobile);
        editTextLotacaoTotal = (EditText) findViewById(R.id.editTextLotacaoTotal);
        editTextLotacaoLive = (EditText) findViewById(R.id.editTextLotacaoLive);
        editTextLotacaoObjectivo = (EditText) findViewById(R.id.editTextLotacaoObjectivo);
        buttonStudio = (TextView) findViewById(R.id.buttonStudio);
        LayoutUtilities.setRightDrawable(this, buttonStudio, R.drawable.down_branco, LayoutUtilities.dp2px(this, 15));
        buttonSaveClassData = (TextView) findViewById(R.id.buttonSaveClassData);
        LayoutUtilities.setLeftDrawable(this, buttonSaveClassData, R.drawable.guardar_18, LayoutUtilities.dp2px(this, 12));

        relativeLayoutProfileData = (RelativeLayout) findViewById(R.id.relativeLayoutProfileData);
        buttonAgregadorProfile = (TextView) findViewById(R.id.buttonAgregadorProfile);
        recyclerViewProfiles = (RecyclerView) findViewById(R.id.recyclerViewProfiles);
        buttonSaveProfileData = (TextView) findViewById(R.id.buttonSaveProfileData);
        LayoutUtilities.setLeftDrawable(this, buttonSaveProfileData, R.drawable.guardar_18, LayoutUtilities.dp2px(this, 12));

        viewSeparatorProfileData = (View) findViewById(R.id.viewSeparatorProfileData);
        linearLayoutSaveProfileData = (LinearLayout) findViewById(R.id.linearLayoutSaveProfileData);
        viewSeparatorProfileData2 = (View) findViewById(R.id.viewSeparatorProfileData2);


        relativeLayoutLiveData = (RelativeLayout) findViewById(R.id.relativeLayoutLiveData);
        recyclerViewLive = (RecyclerView) findViewById(R.id.recyclerViewLive);
        buttonPlatform = (TextView) findViewById(R.id.buttonPlatform);
        LayoutUtilities.setRightDrawable(this, buttonPlatform, R.drawable.down_branco, LayoutUtilities.dp2px(this, 15));
        buttonSaveLiveData = (TextView) findViewById(R.id.buttonSaveLiveData);
        LayoutUtilities.setLeftDrawable(this, buttonSaveLiveData, R.drawable.guardar_18, LayoutUtilities.dp2px(this, 12));
        editTextLink = (EditText) findViewById(R.id.editTextLink);
        imageViewAddLink = (ImageView) findViewById(R.id.imageViewAddLink);
        editTextNewPlat = (EditText) findViewById(R.id.editTextNewPlat);

        // linearLayoutOtherProfs is declared further down, next to the class-data methods, and is
        // bound here together with the other views.
        linearLayoutOtherProfs = (LinearLayout) findViewById(R.id.linearLayoutOtherProfs);
        linearLayoutActivity = (LinearLayout) findViewById(R.id.linearLayoutActivity);
        buttonActivity = (TextView) findViewById(R.id.buttonActivity);
        LayoutUtilities.setRightDrawable(this, buttonActivity, R.drawable.down_branco, LayoutUtilities.dp2px(this, 15));

        linearLayoutDay = (LinearLayout) findViewById(R.id.linearLayoutDay);
        buttonDay = (TextView) findViewById(R.id.buttonDay);
        LayoutUtilities.setRightDrawable(this, buttonDay, R.drawable.down_branco, LayoutUtilities.dp2px(this, 15));


        // Shows the class-data panel at once, before the tab strip exists. The tabs themselves are
        // only built once the load response arrives.
        action(0);
        // Hides every save bar while the soft keyboard is open and shows them again when it
        // closes. The check runs on each layout pass of the main layout.
        relativeLayoutMain.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                relativeLayoutMain.getWindowVisibleDisplayFrame(r);
                int screenHeight = relativeLayoutMain.getRootView().getHeight();
                // The keyboard height is the root view's height minus the bottom of the visible
                // window frame. For example, with a root of 2000 px and a visible frame ending at
                // 1200 px, the gap is 800 px. That is more than 300 px (15% of 2000), so the bars
                // are hidden.
                int keypadHeight = screenHeight - r.bottom;
                if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
                    viewSeparator.setVisibility(View.GONE);
                    linearLayoutSave.setVisibility(View.GONE);
                    viewSeparatorLiveData.setVisibility(View.GONE);
                    linearLayoutSaveLiveData.setVisibility(View.GONE);

                    viewSeparatorProfileData.setVisibility(View.GONE);
                    linearLayoutSaveProfileData.setVisibility(View.GONE);
                } else {
                    viewSeparator.setVisibility(View.VISIBLE);
                    linearLayoutSave.setVisibility(View.VISIBLE);
                    viewSeparatorLiveData.setVisibility(View.VISIBLE);
                    linearLayoutSaveLiveData.setVisibility(View.VISIBLE);

                    viewSeparatorProfileData.setVisibility(View.VISIBLE);
                    linearLayoutSaveProfileData.setVisibility(View.VISIBLE);
                }
            }
        });

        // Pressing Done on the link field adds the link, exactly like tapping the add image. Other
        // IME actions are left to the default handling, because the listener then returns false.
        editTextLink.setOnEditorActionListener(new EditText.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    addLink();
                    handled = true;
                }
                return handled;
            }
        });
    }

    /**
     * Callback from the tab adapter. Index 2 only exists in edit mode, since configTabs adds the
     * live tab only then. Any other index leaves the visible panel unchanged.
     */
    @Override
    public void action(int index) {
        if(index == 0) {
            relativeLayoutClassData.setVisibility(View.VISIBLE);
            relativeLayoutProfileData.setVisibility(View.GONE);
            relativeLayoutLiveData.setVisibility(View.GONE);
        }else if(index == 1) {
            relativeLayoutClassData.setVisibility(View.GONE);
            relativeLayoutProfileData.setVisibility(View.VISIBLE);
            relativeLayoutLiveData.setVisibility(View.GONE);
        }else if(index == 2) {
            relativeLayoutClassData.setVisibility(View.GONE);
            relativeLayoutProfileData.setVisibility(View.GONE);
            relativeLayoutLiveData.setVisibility(View.VISIBLE);
        }
    }

    //======================================================================================================================================
    //======================================================================================================================================
    //======================================================================================================================================
    @Override
    public Activity getActivity() {
        // Returns the activity itself. ProgressBuilder and the custom dialogs need this as their
        // context.
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.edit_group_class);
        // Screens whose size class is large or larger (the size mask compared against LARGE) are
        // locked to landscape, and all others to portrait.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE  ) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Has to come before the load call below, which relies on prefs and progressDialog created
        // inside importarAssets.
        importarAssets();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The id extra must be present whenever extras exist, because equals is called on it
            // directly. The value "0" switches the screen to creating a new class.
            idFuncionariosAtividadesGrupo = extras.getString("idFuncionariosAtividadesGrupo");
            if(idFuncionariosAtividadesGrupo.equals("0")){
                edit = false;
            }
            data_atividade = extras.getString("data_atividade");
            // The clone flag is only read after the load succeeds. This lets the existing class
            // fill the form before edit is turned off.
            cloneClass = extras.getBoolean("cloneClass", false);

        }

        // The checked exception can only come from building the request JSON. Network and response
        // errors are handled inside the callbacks.
        try {
            getGroupClassesWeeklyCalendar();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.virtualGymgymreservationsblockdetails_4);
    }


    /**
     * Builds the tab strip with class data and profiles, plus the live tab only in edit mode.
     * Every call creates a new adapter, so re-running it after a clone drops the live tab.
     * invalidateOptionsMenu then re-runs onCreateOptionsMenu so the menu follows the new edit
     * value.
     */
    private void configTabs() {
        ArrayList<CustomHorizontalTabsAdapter.TabItem> tabs = new ArrayList<>();
        tabs.add(new CustomHorizontalTabsAdapter.TabItem(getString(R.string.dados_da_aula), R.drawable.info_icon, R.drawable.info_icon_b4b4b4));
        tabs.add(new CustomHorizontalTabsAdapter.TabItem(getString(R.string.perfis_da_aula), R.drawable.listas_branco, R.drawable.listas_branco_b4b4b4));
        if(edit)
            tabs.add(new CustomHorizontalTabsAdapter.TabItem(getString(R.string.diretos_da_aula), R.drawable.live_class_white, R.drawable.live_class_b4b4b4));
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);

        CustomHorizontalTabsAdapter adapter = new CustomHorizontalTabsAdapter(tabs, this);
        listViewFilterCategories.setAdapter(adapter);
        listViewFilterCategories.setLayoutManager(linearLayoutManager);

        invalidateOptionsMenu();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inactivate and clone actions only make sense for an existing class, so they are
        // hidden whenever edit is false.
        getMenuInflater().inflate(R.menu.edit_group_class_menu, menu);
        menu.findItem(R.id.inativate_group_class).setVisible(edit);
        menu.findItem(R.id.clonar_aula).setVisible(edit);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final Integer id = item.getItemId();

        // Home behaves the same as back: it asks for confirmation only when one of the three
        // panels has unsaved changes.
        if (id == android.R.id.home) {
            if(hasDataChanges || hasProfileChanges || hasLiveChanges)
                exitDialog();
            else
                finish();
            return true;
        }else if(id == R.id.inativate_group_class){
            // Confirmation dialog for inactivating. The red button calls saveData(true), which
            // sends type 4 when a week record exists and otherwise sends event data with active
            // "0".
            final Dialog customDialog = LayoutUtilities.getCustomDialog(getActivity());
            ArrayList<String> buttonsString = new ArrayList<String>();
            ArrayList<Integer> buttonsBackGround = new ArrayList<Integer>();
            ArrayList<String> buttonsTextColor = new ArrayList<String>();
            ArrayList<View.OnClickListener> buttonsListner = new ArrayList<View.OnClickListener>();

            buttonsString.add(getString(R.string.inativar));
            buttonsBackGround.add(R.drawable.dialog_button_red_background);
            buttonsTextColor.add("#ffffff");
            buttonsListner.add(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveData(true);
                    customDialog.dismiss();
                }
            });

            buttonsString.add(getString(R.string.cancel));
            buttonsBackGround.add(R.drawable.dialog_button_white_background);
            buttonsTextColor.add("#121212");
            buttonsListner.add(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    customDialog.dismiss();
                }
            });
            LayoutInflater inflater = LayoutInflater.from(this.getActivity());
            LayoutUtilities.showMessageDialog(inflater, getActivity().getString(R.string.inativar_aula), getString(R.string.inativar_aula_label),
                    "#b4b4b4", buttonsString, buttonsBackGround, buttonsTextColor, buttonsListner);
        }else if(id == R.id.clonar_aula){
            // Confirming a clone turns the loaded class into an unsaved draft. It sets edit to
            // false and rebuilds the tabs and all three panels, so the activity and day pickers
            // appear and saving goes through createClass with the current field values.
            final Dialog customDialog = LayoutUtilities.getCustomDialog(getActivity());
            ArrayList<String> buttonsString = new ArrayList<String>();
            ArrayList<Integer> buttonsBackGround = new ArrayList<Integer>();
            ArrayList<String> buttonsTextColor = new ArrayList<String>();
            ArrayList<View.OnClickListener> buttonsListner = new ArrayList<View.OnClickListener>();

            buttonsString.add(getString(R.string.clonar));
            buttonsBackGround.add(R.drawable.dialog_button_green_background);
            buttonsTextColor.add("#ffffff");
            buttonsListner.add(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    edit = false;
                    configTabs();
                    configClassDataLayout();
                    configProfileDataLayout();
                    configLiveDataLayout();
                    customDialog.dismiss();
                }
            });

            buttonsString.add(getString(R.string.cancel));
            buttonsBackGround.add(R.drawable.dialog_button_white_background);
            buttonsTextColor.add("#121212");
            buttonsListner.add(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    customDialog.dismiss();
                }
            });
            LayoutInflater inflater = LayoutInflater.from(this.getActivity());
            LayoutUtilities.showMessageDialog(inflater, getActivity().getString(R.string.clonar_aula), getString(R.string.clone_class_message),
                    "#b4b4b4", buttonsString, buttonsBackGround, buttonsTextColor, buttonsListner);
        }else if(id == R.id.save){
            // The toolbar save does the same as the class-data save button. It does not send
            // profile or live-stream changes.
            if(edit)
                saveData(false);
            else
                createClass();
        }
        // Inactivate, clone and save also reach the superclass call. Only home returns early.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Without unsaved changes, back closes the screen straight away.
        if(hasDataChanges || hasProfileChanges || hasLiveChanges)
            exitDialog();
        else
            finish();
    }

    /**
     * Three-way exit prompt. The negative button finishes without saving. The neutral button only
     * closes the dialog and resets fromGoBackButton.
     */
    public void exitDialog(){
        //Create the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.leave_without_save);
        builder.setMessage(R.string.leave_without_save_message);
        builder.setNegativeButton(R.string.exitdialog_1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Leave without saving
                finish();
            }
        });
        builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                fromGoBackButton = -1;
                dialog.dismiss(); //Dismiss the dialog after clicking in the button
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }

    //====== SERVICE ====================================================================================================
    private void getGroupClassesWeeklyCalendar() throws JSONException {
        // Loads the class and all lookup lists in one request. The day position comes from
        // data_atividade, and the request is keyed by the Monday of that week. The success handler
        // then fills every list and index and configures the UI. If data_atividade cannot be
        // parsed, the method returns before any request is sent.
        progressDialog.setMessage(getString(R.string.wait_please_label));
        progressDialog.showProgressDialog();

        SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat DATE_FORMAT_ISO = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        cal = Calendar.getInstance();
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        try {
            cal.setTime(DATE_FORMAT.parse(data_atividade));
        } catch (ParseException err) {
            return;
        }

        // Turns the Calendar weekday, where Sunday comes first, into a position that starts at
        // Monday. For example, a Wednesday gives 2, which later selects daysOfWeek.get(2).
        if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) indexDayOfWeek = 0;
        else if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) indexDayOfWeek = 1;
        else if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) indexDayOfWeek = 2;
        else if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY) indexDayOfWeek = 3;
        else if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) indexDayOfWeek = 4;
        else if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) indexDayOfWeek = 5;
        else if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) indexDayOfWeek = 6;
        // Because the first day of the week is Monday, moving to Monday stays inside the same
        // week. A Sunday therefore goes back six days instead of forward one.
        cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);

        //----
        JSONObject jsonInput = new JSONObject();
        jsonInput.put("dataInicio", DATE_FORMAT.format(cal.getTime()));
        // Reads the gym id in two steps: first the key name stored under "ginasioActual", then the
        // value stored under that name.
        jsonInput.put("fk_idGinasio", prefs.getString(prefs.getString("ginasioActual", ""), ""));
        jsonInput.put("numFuncionario", prefs.getString("numFuncionario", ""));
        jsonInput.put("role", prefs.getString("cod_cargo", ""));
        jsonInput.put("idFuncionariosAtividadesGrupo", idFuncionariosAtividadesGrupo);
        jsonInput.put("isMobile", 1);

        StringEntity entity = new StringEntity(jsonInput.toString(),"UTF-8");
        // The token is read again from preferences before every request. The literal "accessToken"
        // is only the default used when no token is stored.
        RestClient.currentToken = this.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiGroupClassesCalendar.php?method=getGroupClassesWeeklyCalendar", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String res = "";
                try {
                    res = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
                try {
                    JSONObject responseJSON = new JSONObject(res);
                    // The success flag comes back as a string and is parsed. If the key is missing
                    // or not numeric, an exception is thrown, and the catch below shows the
                    // generic communication alert.
                    if(Integer.parseInt(responseJSON.getString("successGetGroupClassesWeeklyCalendar"))==1){
                        ArrayList<Integer> secondaryEmployees = new ArrayList<>();
                        int numFuncionario = 0, idLocalAtividades = 0;
                        lives = new ArrayList<>();
                        // Class fields are filled only when exactly one entry comes back.
                        // Otherwise both dates are set to the Monday found above at midnight,
                        // because the date was parsed without a time. That gives a new draft a
                        // start and end of 00:00 and a duration of 0.
                        if (responseJSON.has("getGroupClassesWeeklyCalendar") && responseJSON.getJSONArray("getGroupClassesWeeklyCalendar").length()==1) {
                            JSONObject jObject    = responseJSON.getJSONArray("getGroupClassesWeeklyCalendar").getJSONObject(0);
                            numFuncionario  = jObject.getInt("numFuncionario");
                            dataInicio = jObject.getString("start");
                            dataFim = jObject.getString("end");
                            perfis = jObject.getString("perfis");
                            lotacaoMobile  = jObject.getInt("lotacaoPreReservas");
                            lotacaoTotal  = jObject.getInt("lotacaoTotal");
                            lotacaoLive  = jObject.getInt("lotacaoTotalOnline");
                            lotacaoObjectivo  = jObject.getInt("lotacaoObjetivo");
                            fk_idAtividadeGrupo  = jObject.getInt("fk_idAtividadeGrupo");
                            idFuncionariosAtividadesGrupoSemana  = jObject.getInt("idFuncionariosAtividadesGrupoSemana");
                            // An absent secondaryEmployees array is treated as empty. The ids
                            // collected here are later matched against the employee list to build
                            // otherIndexFunc.
                            JSONArray secondaryEmployeesAux = new JSONArray();
                            if (jObject.has("secondaryEmployees")) {
                                secondaryEmployeesAux = jObject.getJSONArray("secondaryEmployees");
                            }
                            for(int j = 0; j < secondaryEmployeesAux.length(); j++) {
                                secondaryEmployees.add(secondaryEmployeesAux.getInt(j));
                            }
                            idLocalAtividades  = jObject.getInt("fk_idLocal");

                            // lives is filled only when the entry carries liveStreams. Each
                            // stream becomes an Item holding the relation id, the link, the
                            // platform id as its group and selected set to true.
                            if (jObject.has("liveStreams")) {
                                lives = new ArrayList<>();
                                JSONArray liveStreams = new JSONArray();
                                if (jObject.has("liveStreams")) {
                                    liveStreams = jObject.getJSONArray("liveStreams");
                                }
                                for(int j = 0; j < liveStreams.length(); j++) {
                                    JSONObject jObjectAux    = liveStreams.getJSONObject(j);
                                    lives.add(new Item(jObjectAux.getInt("idRelacaoFuncionariosAtividadesGrupoPlataformaStream"), jObjectAux.getString("link"), jObjectAux.getInt("fk_idPlataformasStream"), true));
                                }
                            }
                        }else{
                            dataInicio = DATE_FORMAT_ISO.format(cal.getTime());
                            dataFim = DATE_FORMAT_ISO.format(cal.getTime());
                        }


                        // The day entries all have id 0, because only their position matters:
                        // indexDayOfWeek selects one and createClass sends that position.
                        daysOfWeek = new ArrayList<>();
                        daysOfWeek.add(new Item(0, getString(R.string.monday_ext)));
                        daysOfWeek.add(new Item(0, getString(R.string.tuesday_ext)));
                        daysOfWeek.add(new Item(0, getString(R.string.wednesday_ext)));
                        daysOfWeek.add(new Item(0, getString(R.string.thursday_ext)));
                        daysOfWeek.add(new Item(0, getString(R.string.friday_ext)));
                        daysOfWeek.add(new Item(0, getString(R.string.saturday_ext)));
                        daysOfWeek.add(new Item(0, getString(R.string.sunday_ext)));

                        //----
                        activities = new ArrayList<>();
                        JSONArray getActivitiesList = new JSONArray();
                        if (responseJSON.has("getActivitiesList")) {
                            getActivitiesList = responseJSON.getJSONArray("getActivitiesList");
                        }
                        // Marks the activity whose id matches the loaded fk_idAtividadeGrupo. If
                        // nothing matches, indexClass keeps its previous value, which starts at 0.
                        for(int j = 0; j < getActivitiesList.length(); j++) {
                            JSONObject jObject    = getActivitiesList.getJSONObject(j);
                            activities.add(new Item(jObject.getInt("id_AtividadesGrupo"), jObject.getString("nomeAtividade")));
                            if(jObject.getInt("id_AtividadesGrupo") == fk_idAtividadeGrupo)
                                indexClass = j;
                        }

                        //----
                        employees = new ArrayList<>();
                        JSONArray getWeekEmployeesList = new JSONArray();
                        if (responseJSON.has("getWeekEmployeesList")) {
                            getWeekEmployeesList = responseJSON.getJSONArray("getWeekEmployeesList");
                        }
                        for(int j = 0; j < getWeekEmployeesList.length(); j++) {
                            JSONObject jObject    = getWeekEmployeesList.getJSONObject(j);
                            employees.add(new Item(jObject.getInt("numFuncionario"), jObject.getString("nickname")));
                            if(jObject.getInt("numFuncionario") == numFuncionario)
                                indexFunc = j;
                        }

                        // Converts the loaded secondary employee ids into positions in employees,
                        // the form that the multi-choice dialog and the requests work with.
                        for(int j = 0; j < employees.size(); j++) {
                            if(secondaryEmployees.contains(employees.get(j).id)) {
                                otherIndexFunc.add(j);
                            }
                        }

                        //----
                        studios = new ArrayList<>();
                        JSONArray estudios = new JSONArray();
                        if (responseJSON.has("estudios")) {
                            estudios = responseJSON.getJSONArray("estudios");
                        }
                        for(int j = 0; j < estudios.length(); j++) {
                            JSONObject jObject    = estudios.getJSONObject(j);
                            studios.add(new Item(jObject.getInt("idLocalAtividades"), jObject.getString("descricao")));
                            if(jObject.getInt("idLocalAtividades") == idLocalAtividades)
                                indexStudio = j;
                        }


                        // Aggregators group the profiles. Each profile Item keeps its aggregator
                        // id in group, and changeProfileAdapter filters on that id.
                        agregadores = new ArrayList<>();
                        JSONArray getAggregators = new JSONArray();
                        if (responseJSON.has("getAggregators")) {
                            getAggregators = responseJSON.getJSONArray("getAggregators");
                        }
                        for(int j = 0; j < getAggregators.length(); j++) {
                            JSONObject jObject    = getAggregators.getJSONObject(j);
                            agregadores.add(new Item(jObject.getInt("idAgrupadorPerfis"), jObject.getString("descricao")));
                        }


                        platforms = new ArrayList<>();
                        JSONArray getStreamingPlatforms = new JSONArray();
                        if (responseJSON.has("getStreamingPlatforms")) {
                            getStreamingPlatforms = responseJSON.getJSONArray("getStreamingPlatforms");
                        }
                        for(int j = 0; j < getStreamingPlatforms.length(); j++) {
                            JSONObject jObject    = getStreamingPlatforms.getJSONObject(j);
                            platforms.add(new Item(jObject.getInt("idPlataformasStream"), jObject.getString("descricao")));
                        }
                        // Adds an "other" choice after the server platforms. Code elsewhere
                        // recognises it by id 1000000, and choosing it shows the field for typing
                        // a new platform name.
                        platforms.add(new Item(1000000, getString(R.string.outro_label)));

                        // Splits the loaded perfis to pre-select profiles. For example, "3,7"
                        // selects the profiles with ids 3 and 7. An empty perfis splits into one
                        // empty string whose parse fails, and the empty catch leaves that profile
                        // unselected.
                        String[] perfisAux = perfis.split(",");
                        profiles = new ArrayList<>();
                        JSONArray getAllGymProfiles = new JSONArray();
                        if (responseJSON.has("getAllGymProfiles")) {
                            getAllGymProfiles = responseJSON.getJSONArray("getAllGymProfiles");
                        }
                        for(int j = 0; j < getAllGymProfiles.length(); j++) {
                            JSONObject jObject    = getAllGymProfiles.getJSONObject(j);
                            boolean selected = false;
                            try {
                                for(String aux : perfisAux) {
                                    if(Integer.parseInt(aux) == jObject.getInt("idPerfis"))
                                        selected = true;
                                }
                            }catch (Exception ex) {
                            }
                            profiles.add(new Item(jObject.getInt("idPerfis"), jObject.getString("descricao"), jObject.getInt("fk_idAgrupadorPerfis"), selected));
                        }

                        // Applied only after the lists are filled, so a cloned class shows the
                        // source class's values in the create form.
                        if(cloneClass)
                            edit = false;

                        // The order matters. Tabs and menu come first, then each panel reads the
                        // lists and indexes that were just filled.
                        configTabs();
                        configClassDataLayout();
                        configProfileDataLayout();
                        configLiveDataLayout();
                    }else{
                        if(responseJSON.has("title") && responseJSON.has("message"))
                            showAlertDialogMessage(responseJSON.getString("title"), responseJSON.getString("message"));
                        else
                            showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                    }
                    // Dismissed on both branches of the flag check, so a server-side refusal also
                    // hides the spinner.
                    progressDialog.dismissProgressDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                    progressDialog.dismissProgressDialog();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                progressDialog.dismissProgressDialog();
            }
        });
    }


    // LIVE DATA
    private void configLiveDataLayout(){
        // Builds the platform picker, shows the current platform on its button, wires the add-link
        // control and the live save, and binds the link list. It reads platforms, so it must run
        // after the load.
        ArrayList<String> platformsString = new ArrayList<>();
        for (Item item : platforms) {
            platformsString.add(item.descricao);
        }

        buttonPlatform.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(VirtualGymEditGroupClassConfiguration.this);
                builder.setTitle("")
                        .setItems(platformsString.toArray(new CharSequence[platformsString.size()]), new DialogInterface.OnClickListener() {
                            //Retorna o elemento e a posiçao do array alinhado do dialog builder
                            public void onClick(DialogInterface dialog, int which) {
                                indexPlatform = which;
                                // The button shows only the first three characters followed by a
                                // dot. For example, "Stream" is shown as "Str.", while names
                                // shorter than three characters are shown in full.
                                if(platforms.get(indexPlatform).descricao.length() >= 3)
                                    buttonPlatform.setText(platforms.get(indexPlatform).descricao.substring(0, 3)+".");
                                else
                                    buttonPlatform.setText(platforms.get(indexPlatform).descricao);

                                if(platforms.get(indexPlatform).id == 1000000){
                                    editTextNewPlat.setVisibility(View.VISIBLE);
                                }else{
                                    editTextNewPlat.setVisibility(View.GONE);
                                }
                                // Changing the platform clears any link that was typed for the
                                // previous one.
                                editTextLink.setText("");
                            }
                        });
                builder.create().show();
            }
        });
        // Sets the initial label from indexPlatform, which points at the first platform until the
        // user picks another.
        if(platforms.get(indexPlatform).descricao.length() >= 3)
            buttonPlatform.setText(platforms.get(indexPlatform).descricao.substring(0, 3)+".");
        else
            buttonPlatform.setText(platforms.get(indexPlatform).descricao);
        if(platforms.get(indexPlatform).id == 1000000){
            editTextNewPlat.setVisibility(View.VISIBLE);
        }else{
            editTextNewPlat.setVisibility(View.GONE);
        }
        imageViewAddLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addLink();
            }
        });

        buttonSaveLiveData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONArray jsonInput = new JSONArray();
                try {
                    JSONObject jsonObjectMain = new JSONObject();

                    // When the week record already exists, the request only names it. Otherwise it
                    // sends event data so the server can create one first, with the end equal to
                    // d1 plus the duration field. For example, a start at 18:00 with a duration of
                    // 45 gives an end of 18:45.
                    if(idFuncionariosAtividadesGrupoSemana > 0) {
                        jsonObjectMain.put("fk_idFuncionariosAtividadesGrupoSemana", idFuncionariosAtividadesGrupoSemana);
                    }else{
                        JSONObject jsonObjectLive = new JSONObject();
                        jsonObjectLive.put("active", "1");
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(d1);
                        calendar.add(Calendar.MINUTE, getDuracao());
                        jsonObjectLive.put("dataFim", dateFormatDataBase.format(calendar.getTime()));
                        jsonObjectLive.put("dataInicio", dateFormatDataBase.format(d1));
                        jsonObjectLive.put("fk_idAtividadeGrupo", ""+fk_idAtividadeGrupo);
                        jsonObjectLive.put("fk_idGinasio", prefs.getString(prefs.getString("ginasioActual", ""), ""));
                        jsonObjectLive.put("fk_idLocal", ""+studios.get(indexStudio).id);
                        jsonObjectLive.put("fk_id_funcionariosAtividadesGrupo", idFuncionariosAtividadesGrupo);
                        jsonObjectLive.put("fk_numFuncionario", ""+employees.get(indexFunc).id);
                        jsonObjectLive.put("fk_numFuncionarioAtribuidor", prefs.getString("numFuncionario", ""));
                        jsonObjectLive.put("lotacaoObjetivo", getLotacaoObjectivo());
                        jsonObjectLive.put("lotacaoPreReservas", getLotacaoMobile());
                        jsonObjectLive.put("lotacaoTotal", getLotacaoTotal());
                        jsonObjectLive.put("lotacaoTotalOnline", getLotacaoLive());

                        jsonObjectMain.put("eventData", jsonObjectLive);
                    }

                    JSONArray liveStreams = new JSONArray();
                    // lives is created by every successful load, and it is empty when the
                    // response carried no liveStreams. Entries with a platform id send that id. Entries with
                    // group 0 are user-typed platforms and send their name from descricaoGroup
                    // instead.
                    for(Item item: lives){
                        JSONObject aux = new JSONObject();
                        if(item.group != 0){
                            aux.put("fk_idPlataformasStream", ""+item.group);
                            aux.put("link", item.descricao);
                        }else {
                            aux.put("link", item.descricao);
                            aux.put("nomePlataforma", item.descricaoGroup);
                        }
                        liveStreams.put(aux);
                    }
                    jsonObjectMain.put("liveStreams", liveStreams);
                    jsonObjectMain.put("operationType", "1");

                    jsonInput.put(jsonObjectMain);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                progressDialog.setMessage(getString(R.string.wait_please_label));
                progressDialog.showProgressDialog();

                StringEntity entity = new StringEntity(jsonInput.toString(),"UTF-8");
                RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
                RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiGroupClassesCalendar.php?method=updateGroupClassLiveStreams", entity, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        String res="";
                        try {
                            res = new String(response, "UTF-8");
                        } catch (UnsupportedEncodingException e1) {
                            e1.printStackTrace();
                        }
                        try {
                            JSONObject responseJSON = new JSONObject(res);
                            // On success this clears the live flag, starts a fresh load, shows any
                            // server message and then closes the screen.
                            if(Integer.parseInt(responseJSON.getString("successUpdateGroupClassLiveStreams"))==1){
                                hasLiveChanges = false;

                                getGroupClassesWeeklyCalendar();

                                if(responseJSON.has("title") && responseJSON.has("message"))
                                    showAlertDialogMessage(responseJSON.getString("title"), responseJSON.getString("message"));
                                finish();
                            }else{
                                if(responseJSON.has("title") && responseJSON.has("message"))
                                    showAlertDialogMessage(responseJSON.getString("title"), responseJSON.getString("message"));
                                else
                                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                            }
                            progressDialog.dismissProgressDialog();
                        } catch (Exception e) {
                            showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                            progressDialog.dismissProgressDialog();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                        showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                        progressDialog.dismissProgressDialog();
                    }
                });
            }
        });

        configLiveAdapter();
    }

    private void addLink() {
        // With "other" selected, a new platform name is required and must not repeat an existing
        // platform's name exactly (case-sensitive). The link itself must be non-empty. Each failed
        // check shows an alert and adds nothing.
        if(platforms.get(indexPlatform).id == 1000000 && editTextNewPlat.getText().length() == 0) {
            showAlertDialogMessage("", getString(R.string.VirtualGymTaskEditorActivity_11));
            return;
        }
        if(platforms.get(indexPlatform).id == 1000000) {
            for(Item item : platforms){
                if(item.descricao.equals(editTextNewPlat.getText().toString())){
                    showAlertDialogMessage("", getString(R.string.new_plat_error));
                    return;
                }
            }
        }
        if(editTextLink.getText().length() == 0){
            showAlertDialogMessage("", getString(R.string.VirtualGymTaskEditorActivity_11));
        }else{
            // A user-typed platform is stored as id 0 with its name in descricaoGroup. A known
            // platform is stored with its id in group and selected set to false. Both leave group
            // or descricaoGroup in the state the live save and the row binding check.
            if(platforms.get(indexPlatform).id == 1000000)
                lives.add(new Item(0, editTextLink.getText().toString(), editTextNewPlat.getText().toString()));
            else
                lives.add(new Item(0, editTextLink.getText().toString(), platforms.get(indexPlatform).id, false));

            hasLiveChanges = true;
            // Rebuilding the adapter refreshes both the list and the total count label.
            configLiveAdapter();
        }
    }

    public void configLiveAdapter(){
        // The count label is only updated when lives exists. The adapter is still created, because
        // it is given the same list reference.
        if(lives != null) {
            textListaDiretosTotal.setText(String.valueOf(lives.size()));
        }
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        // The adapter is given the lives list itself, not a copy. Deleting a row therefore removes
        // the link from lives, and that is what the live save sends.
        CustomAdapter customAdapterFilter = new CustomAdapter(lives, 2);
        recyclerViewLive.setAdapter(customAdapterFilter);
        recyclerViewLive.setLayoutManager(linearLayoutManager);
    }

    // PROFILE DATA
    private void configProfileDataLayout(){
        // Fills the aggregator picker, wires the profile save, and shows the profiles of the
        // current aggregator. changeProfileAdapter at the end reads agregadores at
        // indexAgregadores, so at least one aggregator is expected.
        ArrayList<String> agregadoresString = new ArrayList<>();
        for (Item item : agregadores) {
            agregadoresString.add(item.descricao);
        }
        if(agregadores.size() > 0) {
            // The first aggregator is shown at first, matching indexAgregadores, which starts at
            // 0.
            buttonAgregadorProfile.setText(agregadores.get(0).descricao);
            LayoutUtilities.setRightDrawable(this, buttonAgregadorProfile, R.drawable.down_branco, LayoutUtilities.dp2px(this, 15));
            buttonAgregadorProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(VirtualGymEditGroupClassConfiguration.this);
                    builder.setTitle("")
                            .setItems(agregadoresString.toArray(new CharSequence[agregadoresString.size()]), new DialogInterface.OnClickListener() {
                                //Retorna o elemento e a posiçao do array alinhado do dialog builder
                                public void onClick(DialogInterface dialog, int which) {
                                    indexAgregadores = which;
                                    buttonAgregadorProfile.setText(agregadores.get(indexAgregadores).descricao);
                                    changeProfileAdapter();
                                }
                            });
                    builder.create().show();
                }
            });
        }

        buttonSaveProfileData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In edit mode this sends every selected profile from every aggregator, not only
                // the visible ones. The class is named by idFuncionariosAtividadesGrupo. A draft
                // instead creates the whole class, profiles included.
                if(edit) {
                    //apiGroupClassesCalendar
                    JSONObject jsonInput = new JSONObject();
                    try {
                        JSONArray jsonArray1 = new JSONArray();
                        jsonArray1.put(idFuncionariosAtividadesGrupo);
                        jsonInput.put("groupClasses", jsonArray1);

                        JSONArray jsonArray2 = new JSONArray();
                        for (Item item : profiles) {
                            if (item.selected)
                                jsonArray2.put("" + item.id);
                        }
                        jsonInput.put("profilesToAdd", jsonArray2);

                        jsonInput.put("type", "1");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    progressDialog.setMessage(getString(R.string.wait_please_label));
                    progressDialog.showProgressDialog();

                    StringEntity entity = new StringEntity(jsonInput.toString(), "UTF-8");
                    RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
                    RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiGroupClassesCalendar.php?method=manageGroupClassProfiles", entity, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                            String res = "";
                            try {
                                res = new String(response, "UTF-8");
                            } catch (UnsupportedEncodingException e1) {
                                e1.printStackTrace();
                            }
                            try {
                                JSONObject responseJSON = new JSONObject(res);
                                // On success this clears the profile flag, starts a reload, shows
                                // any server message and closes the screen, just like the live
                                // save.
                                if (Integer.parseInt(responseJSON.getString("successManageGroupClassProfiles")) == 1) {
                                    hasProfileChanges = false;

                                    getGroupClassesWeeklyCalendar();

                                    if(responseJSON.has("title") && responseJSON.has("message"))
                                        showAlertDialogMessage(responseJSON.getString("title"), responseJSON.getString("message"));
                                    finish();
                                } else {
                                    if(responseJSON.has("title") && responseJSON.has("message"))
                                        showAlertDialogMessage(responseJSON.getString("title"), responseJSON.getString("message"));
                                    else
                                        showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                                }
                                progressDialog.dismissProgressDialog();
                            } catch (Exception e) {
                                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                                progressDialog.dismissProgressDialog();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                            showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                            progressDialog.dismissProgressDialog();
                        }
                    });
                }else{
                    //createWeeklyGroupClass
                    createClass();
                }
            }
        });

        changeProfileAdapter();
    }

    /**
     * Shows only the profiles whose group equals the chosen aggregator's id. For example, with
     * aggregator id 2 selected, profiles with group 2 are listed. The filtered list holds the same
     * Item objects as profiles, so ticking one updates the shared selection state.
     */
    public void changeProfileAdapter(){
        ArrayList<Item> itemsFiltered = new ArrayList<>();
        for(Item item : profiles){
            if(item.group == agregadores.get(indexAgregadores).id)
                itemsFiltered.add(item);
        }

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        CustomAdapter customAdapterFilter = new CustomAdapter(itemsFiltered, 1);
        recyclerViewProfiles.setAdapter(customAdapterFilter);
        recyclerViewProfiles.setLayoutManager(linearLayoutManager);
    }


    /**
     * Returns its argument unchanged. The activity button passes every name through it.
     */
    private String processString(String string){
        String res = string;
        return res;
    }

    // CLASS DATA
    LinearLayout linearLayoutOtherProfs;
    private void configClassDataLayout(){
        // Activity and weekday can only be chosen for a new or cloned class. When editing, those
        // rows are hidden and the loaded values stay as they are.
        if(edit){
            linearLayoutActivity.setVisibility(View.GONE);
            linearLayoutDay.setVisibility(View.GONE);
        }else{
            linearLayoutActivity.setVisibility(View.VISIBLE);
            linearLayoutDay.setVisibility(View.VISIBLE);
        }

        // If either date fails to parse, the method returns before the fields and listeners are
        // set, and the class-data panel stays unconfigured.
        try {
            d1 = dateFormatDataBase.parse(dataInicio);
            d2 = dateFormatDataBase.parse(dataFim);
        } catch (ParseException ex) {
            return;
        }

        // Duration in whole minutes. For example, 18:00 to 18:45 is 2,700,000 ms, which divided by
        // 60000 gives 45.
        duracao = (int) ((d2.getTime() - d1.getTime()) / 60000);

        // With exactly one secondary employee, that person's name is shown. Any other count,
        // including zero, uses the formatted count string.
        if(otherIndexFunc.size() == 1)
            buttonProfOther.setText(employees.get(otherIndexFunc.get(0)).descricao);
        else
            buttonProfOther.setText(String.format(getString(R.string.selected_funcs), otherIndexFunc.size()));
        buttonProf.setText(employees.get(indexFunc).descricao);
        buttonActivity.setText(processString(activities.get(indexClass).descricao));
        buttonDay.setText(daysOfWeek.get(indexDayOfWeek).descricao);
        editTextHora.setText(dateFormatHour.format(d1));
        // Each numeric field gets its value as both text and hint. The hint acts as the last
        // committed value, which the focus listener and the getters fall back to.
        editTextDuracao.setText(""+duracao);
        editTextDuracao.setHint(""+duracao);
        editTextLotacaoMobile.setText(""+lotacaoMobile);
        editTextLotacaoMobile.setHint(""+lotacaoMobile);
        editTextLotacaoTotal.setText(""+lotacaoTotal);
        editTextLotacaoTotal.setHint(""+lotacaoTotal);
        editTextLotacaoLive.setText(""+lotacaoLive);
        editTextLotacaoLive.setHint(""+lotacaoLive);
        editTextLotacaoObjectivo.setText(""+lotacaoObjectivo);
        editTextLotacaoObjectivo.setHint(""+lotacaoObjectivo);
        buttonStudio.setText(studios.get(indexStudio).descricao);

        // Clears a numeric field when it gains focus so a new number can be typed. When focus is
        // lost, an empty field gets its hint back and a non-empty one stores its text as the new
        // hint. For example, 20 becomes empty on focus, returns to 20 if left blank, or becomes 25
        // with hint 25 if 25 is typed.
        View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                final EditText et = (EditText) v;
                if (hasFocus) {
                    et.setText("");
                } else {
                    if(et.getText().length()==0){
                        et.setText(et.getHint().toString());
                    }else if(et.getText().length()>0){
                        et.setHint(et.getText().toString());
                    }
                }
            }
        };

        editTextDuracao.setOnFocusChangeListener(onFocusChangeListener);
        editTextLotacaoMobile.setOnFocusChangeListener(onFocusChangeListener);
        editTextLotacaoTotal.setOnFocusChangeListener(onFocusChangeListener);
        editTextLotacaoLive.setOnFocusChangeListener(onFocusChangeListener);
        editTextLotacaoObjectivo.setOnFocusChangeListener(onFocusChangeListener);

        // Attached only after the initial setText calls, so filling the fields does not count as a
        // change. The clearing on focus does count, which marks the data as changed even when the
        // value ends up the same.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                hasDataChanges = true;
            }
        };
        editTextDuracao.addTextChangedListener(textWatcher);
        editTextLotacaoMobile.addTextChangedListener(textWatcher);
        editTextLotacaoTotal.addTextChangedListener(textWatcher);
        editTextLotacaoLive.addTextChangedListener(textWatcher);
        editTextLotacaoObjectivo.addTextChangedListener(textWatcher);

        // The picker labels are built once, so they stay in the same order as activities for as
        // long as that list is unchanged.
        ArrayList<String> activitiesString = new ArrayList<>();
        for (Item item : activities) {
            activitiesString.add(item.descricao);
        }

        buttonActivity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(VirtualGymEditGroupClassConfiguration.this);
                builder.setTitle(R.string.selecione_a_atividade)
                        .setItems(activitiesString.toArray(new CharSequence[activitiesString.size()]), new DialogInterface.OnClickListener() {
                            //Retorna o elemento e a posiçao do array alinhado do dialog builder
                            public void onClick(DialogInterface dialog, int which) {
                                indexClass = which;
                                buttonActivity.setText(processString(activities.get(indexClass).descricao));
                                hasDataChanges = true;
                            }
                        });
                builder.create().show();
            }
        });

        ArrayList<String> daysOfWeekString = new ArrayList<>();
        for (Item item : daysOfWeek) {
            daysOfWeekString.add(item.descricao);
        }

        buttonDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(VirtualGymEditGroupClassConfiguration.this);
                builder.setTitle(R.string.selecione_o_dia)
                        .setItems(daysOfWeekString.toArray(new CharSequence[daysOfWeekString.size()]), new DialogInterface.OnClickListener() {
                            //Retorna o elemento e a posiçao do array alinhado do dialog builder
                            public void onClick(DialogInterface dialog, int which) {
                                indexDayOfWeek = which;
                                buttonDay.setText(daysOfWeek.get(indexDayOfWeek).descricao);
                                hasDataChanges = true;
                            }
                        });
                builder.create().show();
            }
        });

        ArrayList<String> employeesString = new ArrayList<>();
        for (Item item : employees) {
            employeesString.add(item.descricao);
        }

        buttonProf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(VirtualGymEditGroupClassConfiguration.this);
                builder.setTitle(R.string.selecione_o_responsavel)
                        .setItems(employeesString.toArray(new CharSequence[employeesString.size()]), new DialogInterface.OnClickListener() {
                            //Retorna o elemento e a posiçao do array alinhado do dialog builder
                            public void onClick(DialogInterface dialog, int which) {
                                // The chosen position is the main employee. Saving sends
                                // employees.get(indexFunc).id.
                                indexFunc = which;
                                buttonProf.setText(employees.get(indexFunc).descricao);
                                hasDataChanges = true;
                            }
                        });
                builder.create().show();
            }
        });


        final ArrayList<String> employeesString2 = new ArrayList<>();
        // Sized to the employee count when the panel is configured. Each time the dialog opens,
        // the ticks are rebuilt from otherIndexFunc, so the dialog always matches the current
        // selection.
        final boolean[] checkedItems = new boolean[employees.size()];
        buttonProfOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                employeesString2.clear();
                Integer i = 0;
                for (Item item : employees) {
                    employeesString2.add(item.descricao);
                    if(otherIndexFunc.contains(i)){
                        checkedItems[i] = true;
                    }else
                        checkedItems[i] = false;
                    i++;
                }

                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(VirtualGymEditGroupClassConfiguration.this);
                builder.setTitle(R.string.selecione_os_responsaveis_secundarios);
                builder.setMultiChoiceItems(employeesString2.toArray(new CharSequence[employeesString2.size()]), checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                    // indexSelected contains the index of item (of which checkbox checked)
                    @Override
                    public void onClick(DialogInterface dialog, int indexSelected, boolean isChecked) {
                        hasDataChanges = true;
                        // A tick adds the position and an untick removes it. Integer.valueOf makes
                        // remove work on the value rather than the list index. For example,
                        // unticking position 3 removes the entry equal to 3, not the fourth
                        // element.
                        if (isChecked) {
                            // If the user checked the item, add it to the selected items
                            otherIndexFunc.add(indexSelected);
                        } else if (otherIndexFunc.contains(indexSelected)) {
                            // Else, if the item is already in the array, remove it
                            otherIndexFunc.remove(Integer.valueOf(indexSelected));
                        }

                        if(otherIndexFunc.size() == 1)
                            buttonProfOther.setText(employees.get(otherIndexFunc.get(0)).descricao);
                        else
                            buttonProfOther.setText(String.format(getString(R.string.selected_funcs), otherIndexFunc.size()));
                    }
                })
                .setPositiveButton(R.string.fechar, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        });

        editTextHora.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marked as changed as soon as the picker opens, even if the dialog is closed
                // without confirming.
                hasDataChanges = true;
                //Inflate the dialog with custom view
                View dialogView = View.inflate(VirtualGymEditGroupClassConfiguration.this, R.layout.date_time_picker, null);

                //AlertDialogBuilder
                final android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(VirtualGymEditGroupClassConfiguration.this).create();


                Button buttonDate = (Button) dialogView.findViewById(R.id.buttonDate);
                Button buttonHour = (Button) dialogView.findViewById(R.id.buttonHour);
                final DatePicker date_picker = (DatePicker) dialogView.findViewById(R.id.date_picker);
                final TimePicker time_picker = (TimePicker) dialogView.findViewById(R.id.time_picker);

                date_picker.setVisibility(View.GONE);
                buttonDate.setVisibility(View.GONE);
                buttonHour.setVisibility(View.GONE);

                time_picker.setVisibility(View.VISIBLE);
                time_picker.setIs24HourView(true);

                Calendar calendar = Calendar.getInstance();

                calendar.setTime(d1);
                // setHour and setMinute exist only from API 23, so older devices open the picker
                // at its default time instead of the class start.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    time_picker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
                    time_picker.setMinute(calendar.get(Calendar.MINUTE));
                }

                //Confirm Button
                dialogView.findViewById(R.id.date_time_set).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Calendar calendar = Calendar.getInstance();

                        // Keeps the date part of d1 and replaces only the hour and minute. The end
                        // time is derived again from the duration when saving.
                        calendar.setTime(d1);

                        calendar.set(Calendar.HOUR_OF_DAY, time_picker.getCurrentHour());
                        calendar.set(Calendar.MINUTE, time_picker.getCurrentMinute());

                        d1 = calendar.getTime();
                        editTextHora.setText(dateFormatHour.format(d1));

                        alertDialog.dismiss();
                    }
                });

                alertDialog.setView(dialogView);

                //show dialog
                alertDialog.show();
            }
        });

        ArrayList<String> studiosString = new ArrayList<>();
        for (Item item : studios) {
            studiosString.add(item.descricao);
        }
        // The chosen position selects the studio whose id is sent as fk_idLocal.
        buttonStudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(VirtualGymEditGroupClassConfiguration.this);
                builder.setTitle(R.string.selecione_o_estudio)
                        .setItems(studiosString.toArray(new CharSequence[studiosString.size()]), new DialogInterface.OnClickListener() {
                            //Retorna o elemento e a posiçao do array alinhado do dialog builder
                            public void onClick(DialogInterface dialog, int which) {
                                indexStudio = which;
                                buttonStudio.setText(studios.get(indexStudio).descricao);
                                hasDataChanges = true;
                            }
                        });
                builder.create().show();
            }
        });


        // Same dispatch as the toolbar save: update an existing class, or create a draft.
        buttonSaveClassData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(edit)
                    saveData(false);
                else
                    createClass();
            }
        });
    }


    private int getDuracao(){
        // Falls back to the hint when the field is empty, so a field that is focused but blank
        // still returns its last committed value. For example, an empty field with hint 45 returns
        // 45, and text 60 returns 60. Text that is not a number makes parseInt throw. The four
        // capacity getters below follow the same rule.
        Integer aux = Integer.parseInt(editTextDuracao.getHint().toString());
        if(!editTextDuracao.getText().toString().equals(""))
            aux = Integer.parseInt(editTextDuracao.getText().toString());
        return aux;
    }

    private int getLotacaoMobile(){
        Integer aux = Integer.parseInt(editTextLotacaoMobile.getHint().toString());
        if(!editTextLotacaoMobile.getText().toString().equals(""))
            aux = Integer.parseInt(editTextLotacaoMobile.getText().toString());
        return aux;
    }

    private int getLotacaoTotal(){
        Integer aux = Integer.parseInt(editTextLotacaoTotal.getHint().toString());
        if(!editTextLotacaoTotal.getText().toString().equals(""))
            aux = Integer.parseInt(editTextLotacaoTotal.getText().toString());
        return aux;
    }

    private int getLotacaoLive(){
        Integer aux = Integer.parseInt(editTextLotacaoLive.getHint().toString());
        if(!editTextLotacaoLive.getText().toString().equals(""))
            aux = Integer.parseInt(editTextLotacaoLive.getText().toString());
        return aux;
    }

    private int getLotacaoObjectivo(){
        Integer aux = Integer.parseInt(editTextLotacaoObjectivo.getHint().toString());
        if(!editTextLotacaoObjectivo.getText().toString().equals(""))
            aux = Integer.parseInt(editTextLotacaoObjectivo.getText().toString());
        return aux;
    }

    //====== UPDATE ====================================================================================================
    private void createClass(){
        // Creates a weekly class from the draft. The request carries a default template, the
        // selected profiles, today's date and a weekly instance. Only a success flag of 1 closes
        // the screen, and all other outcomes show an alert.
        progressDialog.setMessage(getString(R.string.wait_please_label));
        progressDialog.showProgressDialog();

        SimpleDateFormat DATE_FORMAT= new SimpleDateFormat("yyyy-MM-dd");
        JSONObject jsonInput = new JSONObject();
        // Puts the new class on the chosen weekday in the week of d1, keeping d1's time. Setting
        // Monday with Monday as the first day moves back to that week's Monday, and the day index
        // is then added. For example, a Wednesday 18:00 with Friday (4) chosen gives Friday 18:00.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(d1);
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        calendar.add(Calendar.DAY_OF_WEEK, indexDayOfWeek);

        try {
            JSONObject defaultAux = new JSONObject();
            defaultAux.put("ativo", "0");
            // The application date is the Monday of the loaded week, held in cal, not the chosen
            // weekday.
            defaultAux.put("dataAplicacao", DATE_FORMAT.format(cal.getTime()));
            defaultAux.put("dia_semana", indexDayOfWeek);
            defaultAux.put("duracao", getDuracao());
            defaultAux.put("fk_idAtividadeGrupo", activities.get(indexClass).id);
            defaultAux.put("fk_idGinasio", prefs.getString(prefs.getString("ginasioActual", ""), ""));
            defaultAux.put("fk_idLocal", studios.get(indexStudio).id);
            defaultAux.put("fk_numFuncionarioAtribuidor", prefs.getString("numFuncionario", ""));
            // The time label is "HH:mm", so seconds are added to send "HH:mm:ss". For example,
            // 18:30 becomes "18:30:00".
            defaultAux.put("hora", editTextHora.getText().toString()+":00");
            defaultAux.put("lotacaoObjetivo", getLotacaoObjectivo());
            defaultAux.put("lotacaoPreReservas", getLotacaoMobile());
            defaultAux.put("lotacaoTotal", getLotacaoTotal());
            defaultAux.put("lotacaoTotalOnline", getLotacaoLive());
            defaultAux.put("numFuncionario", employees.get(indexFunc).id);

            JSONArray secondaryEmployees = new JSONArray();
            for(Integer index : otherIndexFunc){
                // Turns the stored positions back into employee ids for the request.
                secondaryEmployees.put(employees.get(index).id);
            }
            defaultAux.put("secondaryEmployees", secondaryEmployees);

            jsonInput.put("default", defaultAux);

            JSONArray perfis = new JSONArray();
            for (Item item : profiles) {
                if (item.selected)
                    perfis.put("" + item.id);
            }
            jsonInput.put("perfis", perfis);
            jsonInput.put("systemDate", DATE_FORMAT.format(new Date()));

            JSONObject weekly = new JSONObject();
            weekly.put("active", "1");
            weekly.put("dataInicio", dateFormatDataBase.format(calendar.getTime()));
            // The end is the weekday start plus the duration field, and it is computed after
            // dataInicio has been written from the same calendar.
            calendar.add(Calendar.MINUTE, getDuracao());
            weekly.put("dataFim", dateFormatDataBase.format(calendar.getTime()));
            weekly.put("fk_idAtividadeGrupo", activities.get(indexClass).id);
            weekly.put("fk_idGinasio", prefs.getString(prefs.getString("ginasioActual", ""), ""));
            weekly.put("fk_idLocal", studios.get(indexStudio).id);
            weekly.put("fk_numFuncionario", employees.get(indexFunc).id);
            weekly.put("fk_numFuncionarioAtribuidor", prefs.getString("numFuncionario", ""));
            weekly.put("lotacaoObjetivo", getLotacaoObjectivo());
            weekly.put("lotacaoPreReservas", getLotacaoMobile());
            weekly.put("lotacaoTotal", getLotacaoTotal());
            weekly.put("lotacaoTotalOnline", getLotacaoLive());
            weekly.put("secondaryEmployees", secondaryEmployees);

            jsonInput.put("weekly", weekly);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity entity = new StringEntity(jsonInput.toString(),"UTF-8");
        RestClient.currentToken = this.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiGroupClassesCalendar.php?method=createWeeklyGroupClass", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String res = "";
                try {
                    res = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
                try {
                    JSONObject responseJSON = new JSONObject(res);
                    if(Integer.parseInt(responseJSON.getString("successCreateWeeklyGroupClass"))==1){
                        finish();
                    }else{
                        if(responseJSON.has("title") && responseJSON.has("message"))
                            showAlertDialogMessage(responseJSON.getString("title"), responseJSON.getString("message"));
                        else
                            showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                    }
                    progressDialog.dismissProgressDialog();
                } catch (Exception e) {
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                    progressDialog.dismissProgressDialog();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                progressDialog.dismissProgressDialog();
            }
        });
    }

    /**
     * Sends one of three payloads to updateWeekGroupClass. Inactivating an existing week record
     * sends type 4 with active 0. Updating an existing week record sends type 3 with the new time,
     * studio, staff and capacities. Without a week record it sends type 1 with full event data,
     * and active is "0" only when inactivating.
     */
    private void saveData(Boolean  inativate){
        JSONArray jsonInput = new JSONArray();
        try {
            JSONObject jsonObjectMain = new JSONObject();

            JSONObject jsonObject1 = new JSONObject();
            // A week id greater than zero means the server already holds this week's record, so it
            // can be addressed by id.
            if(inativate && idFuncionariosAtividadesGrupoSemana > 0) {
                jsonObjectMain.put("active", 0);
                jsonObjectMain.put("fk_numFuncionarioAtribuidor", prefs.getString("numFuncionario", ""));
                jsonObjectMain.put("idFuncionariosAtividadesGrupoSemana", idFuncionariosAtividadesGrupoSemana);
                jsonObjectMain.put("type", 4);
            }else if(idFuncionariosAtividadesGrupoSemana > 0 && !inativate ) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(d1);
                calendar.add(Calendar.MINUTE, getDuracao());
                jsonObject1.put("dataFim", dateFormatDataBase.format(calendar.getTime()));
                jsonObject1.put("dataInicio", dateFormatDataBase.format(d1));
                jsonObject1.put("fk_idLocal", ""+studios.get(indexStudio).id);
                jsonObject1.put("fk_numFuncionario", ""+employees.get(indexFunc).id);
                jsonObject1.put("fk_numFuncionarioAtribuidor", prefs.getString("numFuncionario", ""));
                jsonObject1.put("idFuncionariosAtividadesGrupoSemana", ""+idFuncionariosAtividadesGrupoSemana);
                jsonObject1.put("lotacaoObjetivo", getLotacaoObjectivo());
                jsonObject1.put("lotacaoPreReservas", getLotacaoMobile());
                jsonObject1.put("lotacaoTotal", getLotacaoTotal());
                jsonObject1.put("lotacaoTotalOnline", getLotacaoLive());

                JSONArray secondaryEmployees = new JSONArray();
                for(Integer index : otherIndexFunc){
                    secondaryEmployees.put(employees.get(index).id);
                }
                jsonObject1.put("secondaryEmployees", secondaryEmployees);

                jsonObjectMain.put("data", jsonObject1);
                jsonObjectMain.put("type", "3");
            }else {
                // Without a week record, the template id, the gym and the activity are sent so the
                // server has enough to create the record.
                jsonObject1.put("active", inativate ? "0" : "1");
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(d1);
                calendar.add(Calendar.MINUTE, getDuracao());
                jsonObject1.put("dataFim", dateFormatDataBase.format(calendar.getTime()));
                jsonObject1.put("dataInicio", dateFormatDataBase.format(d1));
                jsonObject1.put("fk_idAtividadeGrupo", "" + fk_idAtividadeGrupo);
                jsonObject1.put("fk_idGinasio", prefs.getString(prefs.getString("ginasioActual", ""), ""));
                jsonObject1.put("fk_idLocal", "" + studios.get(indexStudio).id);
                jsonObject1.put("fk_id_funcionariosAtividadesGrupo", idFuncionariosAtividadesGrupo);
                jsonObject1.put("fk_numFuncionario", "" + employees.get(indexFunc).id);
                jsonObject1.put("fk_numFuncionarioAtribuidor", prefs.getString("numFuncionario", ""));
                jsonObject1.put("lotacaoObjetivo", getLotacaoObjectivo());
                jsonObject1.put("lotacaoPreReservas", getLotacaoMobile());
                jsonObject1.put("lotacaoTotal", getLotacaoTotal());
                jsonObject1.put("lotacaoTotalOnline", getLotacaoLive());

                JSONArray secondaryEmployees = new JSONArray();
                for (Integer index : otherIndexFunc) {
                    secondaryEmployees.put(employees.get(index).id);
                }
                jsonObject1.put("secondaryEmployees", secondaryEmployees);

                jsonObjectMain.put("data", jsonObject1);
                jsonObjectMain.put("type", "1");

            }

            jsonInput.put(jsonObjectMain);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        progressDialog.setMessage(getString(R.string.wait_please_label));
        progressDialog.showProgressDialog();

        StringEntity entity = new StringEntity(jsonInput.toString(),"UTF-8");
        RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiGroupClassesCalendar.php?method=updateWeekGroupClass", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String res="";
                try {
                    res = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
                try {
                    JSONObject responseJSON = new JSONObject(res);
                    // On success this clears the class flag, dismisses the spinner and closes.
                    // A refusal shows the message and dismisses the spinner.
                    if(Integer.parseInt(responseJSON.getString("successUpdateWeekGroupClass"))==1){
                        hasDataChanges = false;
                        progressDialog.dismissProgressDialog();
                        finish();
                    }else{
                        if(responseJSON.has("title") && responseJSON.has("message"))
                            showAlertDialogMessage(responseJSON.getString("title"), responseJSON.getString("message"));
                        else
                            showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                        progressDialog.dismissProgressDialog();
                    }
                } catch (Exception e) {
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                    progressDialog.dismissProgressDialog();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                progressDialog.dismissProgressDialog();
            }
        });
    }

    //====== TOKEN OBSERVER ==============================================================================================
    @Override
    public void onTokenChange(Integer newTokenState) {
        // State 1 means the token is still valid and nothing is done. Any other state clears the
        // shared training-plan singleton and opens the login screen with CLEAR_TOP.
        if(newTokenState == 1){
            if(requestToReload == null){
            }
        }else{
            //Token inválido -> necessita fazer logout
            ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();
            planoTreino.removeSingletonInstance();
            getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
            Intent loginScreen = new Intent (getApplicationContext(), VirtualGymMainLoginActivity.class);
            loginScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(loginScreen);
            finish();
        }
    }

    /**
     * Skipped while the activity is finishing, because several success paths call finish right
     * after showing a message. The dialog can only be closed with its Ok button, which has no
     * other effect.
     */
    private void showAlertDialogMessage(String title, String message){
        if(!isFinishing()){
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setCancelable(false);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) { }
            });
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            android.app.AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Holds one row of the shared layout used by both lists. Each adapter mode decides which of
     * these views are visible.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        View vi, viewToClick;
        CheckBox checkBox;
        TextView textView, textViewSub;
        ImageView imageViewDelete;
        RelativeLayout relativeLayoutMain;

        public ViewHolder(View view) {
            super(view);
            vi = view;

            viewToClick = (View) vi.findViewById(R.id.viewToClick);
            checkBox = (CheckBox) vi.findViewById(R.id.checkBox);
            textView = (TextView) vi.findViewById(R.id.textView);
            textViewSub = (TextView) vi.findViewById(R.id.textViewSub);
            imageViewDelete = (ImageView) vi.findViewById(R.id.imageViewDelete);
            relativeLayoutMain = (RelativeLayout) vi.findViewById(R.id.relativeLayoutMain);
        }
    }

    /**
     * One adapter for both lists. Type 1 shows profiles as checkboxes, and type 2 shows stream
     * links with a delete button. It keeps the list it is given rather than a copy, so edits made
     * through it change the activity's own list.
     */
    class CustomAdapter extends RecyclerView.Adapter<ViewHolder> {
        ArrayList<Item> itemsFiltered;
        int type; //1 - comboBox, 2 - label with delete

        public CustomAdapter(ArrayList<Item> itemsFiltered, int type) {
            this.itemsFiltered = itemsFiltered;
            this.type = type;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.edit_group_class_profile_line, parent, false);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // The position indexes the list given to this adapter, which for profiles is the
            // filtered subset and not the full profiles list.
            final Item item = itemsFiltered.get(position);

            if(type == 1) {
                configCombo(item, holder);
            }else if (type == 2){
                configLabelDelete(item, holder, position);
            }
        }

        /**
         * The title row is the platform name, looked up by the id in group, or the user-typed name
         * held in descricaoGroup. The subtitle is the link. Delete removes the item at the bound
         * position, refreshes every row and marks live data as changed.
         */
        private void configLabelDelete(final Item item, final ViewHolder holder, final int position){
            holder.checkBox.setVisibility(View.GONE);
            holder.textView.setVisibility(View.VISIBLE);
            holder.imageViewDelete.setVisibility(View.VISIBLE);
            holder.textViewSub.setVisibility(View.VISIBLE);

            if(item.descricaoGroup == null) {
                String aux = "";
                for(Item item1 : platforms) {
                    // If no platform has a matching id, the title stays empty.
                    if(item1.id == item.group) {
                        aux = item1.descricao;
                        break;
                    }
                }
                holder.textView.setText(aux);
                holder.textViewSub.setText(item.descricao);
            }else{
                holder.textView.setText(item.descricaoGroup);
                holder.textViewSub.setText(item.descricao);
            }

            holder.imageViewDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    itemsFiltered.remove(position);
                    textListaDiretosTotal.setText(String.valueOf(itemsFiltered.size()));
                    notifyDataSetChanged();
                    hasLiveChanges = true;
                }
            });
        }

        /**
         * The whole row and the overlay view both toggle the selection. The flag lives on the
         * shared Item, so it survives filtering and is what the profile save and createClass read.
         */
        private void configCombo(final Item item, final ViewHolder holder){
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.viewToClick.setVisibility(View.VISIBLE);
            holder.textView.setVisibility(View.GONE);
            holder.imageViewDelete.setVisibility(View.GONE);
            holder.checkBox.setChecked(item.selected);
            holder.checkBox.setText(item.descricao);

            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    item.selected = !item.selected;
                    hasProfileChanges = true;
                    holder.checkBox.setChecked(item.selected);
                }
            };

            holder.relativeLayoutMain.setOnClickListener(onClickListener);
            holder.viewToClick.setOnClickListener(onClickListener);
        }


        @Override
        public int getItemCount() {
            return itemsFiltered.size();
        }
    }


    /**
     * Shared list entry. id is the lookup id, or 0 for a new stream. descricao is the display
     * text, or the link for streams. group holds the aggregator id for profiles and the platform
     * id for streams. descricaoGroup is set only for user-typed platforms. selected marks ticked
     * profiles.
     */
    class Item{
        int group = 0;
        Boolean selected = false;
        int id;
        String descricao, descricaoGroup;

        public Item(int id, String descricao) {
            this.id = id;
            this.descricao = descricao;
        }

        public Item(int id, String descricao, int group, Boolean selected) {
            this.id = id;
            this.descricao = descricao;
            this.group = group;
            this.selected = selected;
        }

        public Item(int id, String descricao, String descricaoGroup) {
            this.id = id;
            this.descricao = descricao;
            this.descricaoGroup = descricaoGroup;
        }
    }
}
