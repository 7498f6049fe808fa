/*
 * Shows one group class to staff. A header is built from the intent extras, and one request loads
 * the class's pre-reservations, reservations, online reservations and wait list.
 * getDetailsOfGroupClass parses the response into reservasDaAula and four counters, then
 * configTabsSuccess or configTabsError rebuilds the horizontal tabs. A single list adapter holds
 * every row and is filtered by the selected tab. selectedTab links the tab row, options menu,
 * search box, presence/entry filter and bulk actions; rows ticked through sendNotification feed
 * bulk removal, presence marking and SMS, email or in-app notices. When a response body carries a
 * non-2xx "status", a token refresh starts and onTokenChange replays the request recorded in
 * requestToReload.
 */
package com.syrevan.Academia20;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.Academia20.library.CircleTransform;
import com.syrevan.Academia20.library.Constants;
import com.syrevan.Academia20.library.CustomAppCompatActivity;
import com.syrevan.Academia20.library.CustomHorizontalTabsAdapter;
import com.syrevan.Academia20.library.CustomListViewUserReserveAdapter;
import com.syrevan.Academia20.library.DinamicFilterDialog;
import com.syrevan.Academia20.library.Filtro;
import com.syrevan.Academia20.library.LayoutUtilities;
import com.syrevan.Academia20.library.ListaPlanoTreino;
import com.syrevan.Academia20.library.ProgressBuilder;
import com.syrevan.Academia20.library.RestClient;
import com.syrevan.Academia20.library.TipoFiltros;
import com.syrevan.Academia20.library.dialog.ConfirmationDialog;
import com.syrevan.Academia20.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.Academia20.library.tokenObserver.Subject;
import com.syrevan.Academia20.library.tokenObserver.TokenObserver;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own token observer, tab-click listener and confirmation-dialog listener.
 * Token refresh results, tab taps and add-reservation confirmations therefore all return to
 * onTokenChange, action and confirm here.
 */
public class VirtualGymDetailsGroupClasses_ClassesSector extends CustomAppCompatActivity implements TokenObserver, CustomHorizontalTabsAdapter.TabsInterface,
        ConfirmationDialog.ConfirmationDialogInterface {

    /**
     * Variables
     */

    TextView textViewClose;
    /**
     * Label of the list shown by the current tab. configTabsSuccess sets it on the first load and
     * action sets it on each tab switch.
     */
    TextView textViewTypeHistory;
    /**
     * Counter paired with textViewTypeHistory. It shows preReserves, reserves, waitList or
     * onlineReserves, depending on the tab.
     */
    TextView textViewTypeHistory2;
    /**
     * Horizontal RecyclerView of tabs. configTabs gives it an adapter once; later calls swap the
     * tab list in place.
     */
    RecyclerView listViewFilterCategories;
    private ListView listReserves;
    /**
     * One adapter holds the rows of all four lists, and adapter.filter(type, ...) picks which rows
     * show. It stays null until the first successful load, which is why most UI methods test it
     * before use.
     */
    CustomListViewUserReserveAdapter adapter;
    private EditText inputSearch;
    private ImageView imageViewCheckAllAsPresent;
    private ImageView imageViewSendNotification;
    private ImageView imageViewRemoveAll;
    private ImageView imageViewCancelSearch;
    private CheckBox checkBoxSelectAll;
    /**
     * Filter types built in configFilters: presence (id 1, active) and entries (id 2, inactive).
     * filter() reads the checked options only of types whose active flag is set.
     */
    private ArrayList<TipoFiltros> allFilters;
    ImageView imageViewFilterList;

    /**
     * Maps a filter key ("presencas" or "entrada") to the option list handed to
     * DinamicFilterDialog.
     */
    private HashMap<String, List<Filtro>> dynamicFilterKeys;
    /**
     * Maps the same keys to option id → checked. filter() reads ids 1 and 2 of each key, so both
     * ids must stay present.
     */
    private HashMap<String, HashMap<Integer, Boolean>> dynamicFilter;
    private HashMap<String, Boolean> dynamicSelectAll;

    private ProgressBuilder progressDialog;
    /**
     * Sent as id_funcionariosAtividadesGrupo when loading. It is also copied into every
     * ClassReserveItem and into the add-reservation intent.
     */
    private String fk_idFuncionariosAtividadesGrupo;//id da aula grupo
    /**
     * Class date from the "data" extra. setUpHeader parses it as yyyy-MM-dd, and it is sent as the
     * class date in the load, removal and add requests.
     */
    private String dia;
    private RelativeLayout relativeLayoutSearch;
    /**
     * Variables to reload on tokenChange
     */
    private Integer requestToReload = null;
    /**
     * With obsToReload, holds the arguments of an add-reservation call whose response asked for a
     * new token. onTokenChange resends them when requestToReload is 4.
     */
    private String numSocioToReload = null;
    private String obsToReload = null;
    private String nomeToReload = null;
    private Boolean guestToReload = null;

    /**
     * Reservas da Aula
     */
    private ArrayList<ClassReserveItem> reservasDaAula;
    /**
     * preReserves, waitList, reserves and onlineReserves are reset and recounted on each
     * successful load and decremented by optimistic removals. They label the tabs and
     * textViewTypeHistory2.
     */
    private int preReserves;
    private int waitList;
    private int reserves;
    private int onlineReserves;
    /**
     * From "modoPreReserva" in the response. When it is 0, the pre-reservation tab is shown even
     * if it has no rows.
     */
    private int modoPreReserva;
    /**
     * From "showOnlineReservationsButton". Only the value 1 adds the online tab "tag4".
     */
    private int modoOnlineReserva;
    /**
     * lotacao and totalReservas are parsed from extras once in onCreate and not refreshed by
     * reloads. Their difference caps a multiple reservation.
     */
    private int lotacao;
    private int totalReservas;
    private String data;
    private String dia2;
    private String nomeAtividade;
    private String inicio;
    private String fim;
    private String professor;
    private String numFuncionario;
    /**
     * These two flags are set only by the presence of their extra keys; the values are never read.
     * They matter only on the first successful load, when configTabsSuccess picks the initial tab.
     */
    private Boolean openReservationsTab = false;
    private Boolean openWaitListTab = false;
    /**
     * Current Selected Tab
     */
    private String selectedTab = "";

    private Subject mAccessTokenUtilities;


    /**
     * DinamicFilterDialog calls confirm after the user applies the filter choices, which re-runs
     * filter() over the current tab and search text. Going back changes nothing.
     */
    DinamicFilterDialog.ConfirmInterface confirmInterface = new DinamicFilterDialog.ConfirmInterface() {

        @Override
        public void confirm() {
            filter();
        }

        @Override
        public void goBack() {
        }
    };

    ImageView imageViewFotoFunc;
    TextView textViewNomeAtividade;
    TextView textViewData;
    TextView textViewHora;
    TextView textViewHoraFinal;
    TextView textViewEstudio;
    TextView textViewLotation;

    /**
     * Variable to reload on change of status of confirmed reservation
     */
    private ArrayList<ClassReserveItem> itemsToReload = new ArrayList<>();
    /**
     * tabs and tabsTags are parallel lists: tabsTags.get(i) is the tag of tabs.get(i).
     * action(position) relies on this to turn a clicked position back into a tag.
     */
    ArrayList<CustomHorizontalTabsAdapter.TabItem> tabs = new ArrayList<>();
    ArrayList<String> tabsTags = new ArrayList<>();
    CustomHorizontalTabsAdapter adapterTabs;
    /**
     * Set by the cancel button just before it clears the text, so that single text change filters
     * at once instead of waiting for the debounce.
     */
    boolean statusSearchCanceled = false;
    /**
     * Debounce for typing in the search box. resetDisconnectTimer reposts searchCallback so
     * filter() runs once, 1000 ms after the last keystroke.
     */
    private Handler searchHandler = new Handler();
    private Runnable searchCallback = new Runnable() {
        public void run() {
            filter();
        }
    };

    /**
     * True when every row returned by adapter.getItems() has confirmadPorProf 1.
     * changePresentStatus with a null argument marks the opposite of this value, so the same icon
     * toggles between "all present" and "none present".
     */
    private Boolean buttonCheckAllAsPresentChecked = false;
    private Boolean buttonSelectAllChecked = false;

    /**
     * Creates both filter types with every option checked, so filter() starts with all four flags
     * true and the filter icon in its neutral look. onCreate runs this before the load, because
     * filter() and the filter dialog dereference these maps.
     */
    public void configFilters() {
        allFilters = new ArrayList();

        dynamicFilterKeys = new HashMap();
        dynamicFilter = new HashMap();
        dynamicSelectAll = new HashMap<>();

        // Id 1 is the value filter() matches to read the presence options. The key "presencas"
        // must equal the keys used in dynamicFilterKeys and dynamicFilter.
        TipoFiltros tipoFiltros = new TipoFiltros(1, getString(R.string.presencas), "presencas", "null");
        tipoFiltros.active = true;
        allFilters.add(tipoFiltros);

        List<Filtro> auxFilters = new ArrayList<>();
        // Option ids 1 (present) and 2 (absent) must match the keys of the checked map below.
        // filter() reads get(1) and get(2).
        auxFilters.add(new Filtro(1, getString(R.string.presentes), true));
        auxFilters.add(new Filtro(2, getString(R.string.ausentes), true));
        dynamicFilterKeys.put("presencas", auxFilters);

        HashMap<Integer, Boolean> auxFilters2 = new HashMap<>();
        auxFilters2.put(1, true);
        auxFilters2.put(2, true);
        dynamicFilter.put("presencas", auxFilters2);

        dynamicSelectAll.put("presencas", true);

        // The entries type starts inactive, so filter() keeps withEntries and wOutEntries true
        // until its active flag becomes true.
        TipoFiltros tipoFiltros2 = new TipoFiltros(2, getString(R.string.entradas), "entrada", "null");
        tipoFiltros2.active = false;
        allFilters.add(tipoFiltros2);

        List<Filtro> auxFilters3 = new ArrayList<>();
        auxFilters3.add(new Filtro(1, getString(R.string.com_entradas), true));
        auxFilters3.add(new Filtro(2, getString(R.string.sem_entradas), true));
        dynamicFilterKeys.put("entrada", auxFilters3);

        HashMap<Integer, Boolean> auxFilters4 = new HashMap<>();
        auxFilters4.put(1, true);
        auxFilters4.put(2, true);
        dynamicFilter.put("entrada", auxFilters4);

        dynamicSelectAll.put("entrada", true);
    }

    /**
     * Order matters here. setContentView must come before importarAssets, which finds the views;
     * importarAssets must come before setUpHeader, which writes into them; and configFilters must
     * come before any filtering. The extras must include "horario" with a " - " separator and
     * integer strings for "lotacao" and "totalReservas", or onCreate throws.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.details_group_class);
        progressDialog = new ProgressBuilder(getActivity(), getString(R.string.VirtualGymTaskEditorActivity_21));

        // The masked size value grows with screen size, so large and extra-large screens get
        // landscape and smaller ones portrait.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        importarAssets();
        configFilters();

        Bundle b = getIntent().getExtras();
        fk_idFuncionariosAtividadesGrupo = b.getString("fk_idFuncionariosAtividadesGrupo");
        dia = b.getString("data");
        numFuncionario = b.getString("numFuncionario");
        nomeAtividade = b.getString("nomeAtividade");
        professor = b.getString("professor");
        data = b.getString("dataLabel");
        dia2 = b.getString("dia");
        // For "horario" "09:00 - 10:00", inicio becomes "09:00" and fim "10:00". Without the
        // separator, index 1 is out of bounds and onCreate fails.
        inicio = b.getString("horario").split(" - ")[0];
        fim = b.getString("horario").split(" - ")[1];
        // Integer.parseInt throws NumberFormatException for an empty or non-numeric extra.
        lotacao = Integer.parseInt(b.getString("lotacao"));
        totalReservas = Integer.parseInt(b.getString("totalReservas"));
        // The value of the key is not read. confirmPreReservation and showAlertDialogMessageReload
        // restart this activity with the key set, so the reloaded screen opens on reservations.
        if (b.containsKey("openReservationsTab")) {
            openReservationsTab = true;
        }

        if (b.containsKey("openWaitListTab")) {
            openWaitListTab = true;
        }

        setUpHeader();

        // The load is asynchronous. adapter stays null until its success callback runs
        // configTabsSuccess.
        getDetailsOfGroupClass();

        // The up arrow arrives as android.R.id.home in onOptionsItemSelected, which finishes the
        // activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.VirtualGymDetailsGroupClasses_ClassesSector_2);

    }


    /**
     * Shows the image full size in an untitled dialog. Picasso shows an animated placeholder while
     * loading and a fallback drawable if loading fails.
     */
    private void zoomPic(final String url) {

        final Dialog dialog = new Dialog(VirtualGymDetailsGroupClasses_ClassesSector.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.zoom_pic_dialog);

        ImageView imageViewZoom = dialog.findViewById(R.id.imageViewZoom);
        TextView textViewZoom = dialog.findViewById(R.id.textViewZoom);
        imageViewZoom.setVisibility(View.GONE);
        textViewZoom.setVisibility(View.GONE);
        imageViewZoom.setVisibility(View.VISIBLE);
        Picasso.get().load(url).error(R.drawable.body_evaluation).placeholder(R.drawable.progress_animation).into(imageViewZoom);
        dialog.show();
    }

    /**
     * Fills the header from fields set in onCreate and from the extras. The employee photo is
     * loaded as a 60×60 circle and opens zoomPic when tapped.
     */
    private void setUpHeader() {
        Bundle b = getIntent().getExtras();
        final String imageUrl = "https://cdn.example/images/users/employees/" + numFuncionario + ".jpg";
        if (getApplicationContext() != null) {
            Picasso.get().load(imageUrl).resize(60, 60).placeholder(R.drawable.userphoto).transform(new CircleTransform()).into(imageViewFotoFunc);
        }
        imageViewFotoFunc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomPic(imageUrl);
            }
        });
        textViewNomeAtividade.setText(LayoutUtilities.capitalize(nomeAtividade));
        SimpleDateFormat database = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat display = new SimpleDateFormat("dd/MM");
        try {
            // The class date is reformatted from yyyy-MM-dd to day/month. If it cannot be parsed,
            // the raw text is shown instead.
            textViewData.setText(display.format(database.parse(dia)).toLowerCase());
        } catch (ParseException e) {
            textViewData.setText(dia);
        }
        try {
            // Exceptions are ignored here, leaving the hour fields as they are. onCreate already
            // split the same extra without failing.
            String[] horario = b.getString("horario").split(" - ");
            textViewHora.setText(horario[0]);
            textViewHoraFinal.setText(horario[1]);
        } catch (Exception e) {
        }
        // The capacity string is built from the raw "lotacao" extra text, not from the parsed
        // lotacao field.
        textViewLotation.setText(LayoutUtilities.capitalize(String.format(getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_1), b.getString("lotacao"))));
        textViewEstudio.setText(LayoutUtilities.capitalize(b.getString("local")));
    }

    /**
     * checkIfCanCheck calls invalidateOptionsMenu, so this runs again on every tab change and
     * follows selectedTab. Only "tag2" shows the guest items. Any tab other than tag1, tag2 and
     * tag3, including the empty tag before the first load, also hides showAddReservation.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.group_classes_manage_menu, menu);

        if (selectedTab.equals("tag1") || selectedTab.equals("tag3")) {
            menu.findItem(R.id.itemAddGuest).setVisible(false);
            menu.findItem(R.id.itemAddMultipleGuest).setVisible(false);
            menu.findItem(R.id.checkAsPresent).setVisible(false);
            menu.findItem(R.id.checkAsNotPresent).setVisible(false);
        } else {
            if (selectedTab.equals("tag2")) {
                menu.findItem(R.id.itemAddGuest).setVisible(true);
                menu.findItem(R.id.itemAddMultipleGuest).setVisible(true);

                menu.findItem(R.id.checkAsPresent).setVisible(true);
                menu.findItem(R.id.checkAsNotPresent).setVisible(true);
            } else {
                menu.findItem(R.id.showAddReservation).setVisible(false);

                menu.findItem(R.id.itemAddGuest).setVisible(false);
                menu.findItem(R.id.itemAddMultipleGuest).setVisible(false);

                menu.findItem(R.id.checkAsPresent).setVisible(false);
                menu.findItem(R.id.checkAsNotPresent).setVisible(false);
            }
        }
        // Whatever the branch above chose, the presence items and the three messaging items end up
        // hidden. Those actions are reached through the image buttons wired in importarAssets.
        menu.findItem(R.id.checkAsPresent).setVisible(false);
        menu.findItem(R.id.checkAsNotPresent).setVisible(false);

        menu.findItem(R.id.sendSms).setVisible(false);
        menu.findItem(R.id.sendEmail).setVisible(false);
        menu.findItem(R.id.sendNotification).setVisible(false);

        return true;
    }

    /**
     * Add actions open AddReservationActivity for result. Search toggles the search bar, and
     * filter opens the same dialog as the filter icon. The search, messaging, presence and filter
     * branches fall through to the superclass and return its result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Integer id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.itemAddGuest) {
            showAddReservationsDialog(true);
            return true;
        } else if (id == R.id.itemAdd) {
            showAddReservationsDialog(false);
            return true;
        } else if (id == R.id.itemAddMultipleGuest) {
            showAddReservationsDialog(true, true);
            return true;
        } else if (id == R.id.action_search) {
            if (relativeLayoutSearch.getVisibility() == View.VISIBLE) {
                relativeLayoutSearch.setVisibility(View.GONE);
            } else {
                relativeLayoutSearch.setVisibility(View.VISIBLE);
            }
        } else if (id == R.id.sendSms) {
            sendNotificationByType(1);
        } else if (id == R.id.sendEmail) {
            sendNotificationByType(2);
        } else if (id == R.id.sendNotification) {
            sendNotificationByType(3);
        } else if (id == R.id.checkAsPresent) {
            changePresentStatus(true, false);
        } else if (id == R.id.checkAsNotPresent) {
            changePresentStatus(false, false);
        } else if (id == R.id.action_filter) {
            new DinamicFilterDialog(confirmInterface, VirtualGymDetailsGroupClasses_ClassesSector.this, dynamicFilterKeys, dynamicFilter, allFilters).showFilterDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Counts the ticked rows in adapter.items. The send and remove icons are shown only when the
     * adapter has rows and at least one is ticked. The mark-present icon can appear only on
     * "tag2". The all-present flag is also recomputed here; with 0 rows, 0 == 0 sets it true.
     */
    public void checkIfCanCheck() {
        int total = 0;
        if (adapter != null) {
            for (ClassReserveItem classReserveItem : adapter.items) {
                if (classReserveItem.sendNotification) {
                    total++;
                }
            }
        }

        if (selectedTab.equals("tag2") && adapter != null) {
            // For example, 4 rows with 0 ticked hide all three icons, and 4 rows with 1 ticked
            // show them.
            imageViewCheckAllAsPresent.setVisibility(adapter.getCount() != 0 && total != 0 ? View.VISIBLE : View.GONE);
            imageViewSendNotification.setVisibility(adapter.getCount() != 0 && total != 0 ? View.VISIBLE : View.GONE);
            imageViewRemoveAll.setVisibility(adapter.getCount() != 0 && total != 0 ? View.VISIBLE : View.GONE);
            int countPresents = 0;
            for (ClassReserveItem cri : adapter.getItems()) {
                if (cri.confirmadPorProf == 1) {
                    countPresents++;
                }
            }
            // For example, 5 rows with 5 confirmed sets the flag, and the icon turns into the
            // rotated "attach" image. With 4 of 5 confirmed, it shows the save image unrotated.
            if (adapter.getItems().size() == countPresents) {
                buttonCheckAllAsPresentChecked = true;
            } else {
                buttonCheckAllAsPresentChecked = false;
            }
            if (buttonCheckAllAsPresentChecked) {
                imageViewCheckAllAsPresent.setImageResource(R.drawable.attach_white);
                imageViewCheckAllAsPresent.setRotation(45);
            } else {
                imageViewCheckAllAsPresent.setImageResource(R.drawable.guardar_237);
                imageViewCheckAllAsPresent.setRotation(0);
            }
        } else {
            if (adapter != null) {
                imageViewCheckAllAsPresent.setVisibility(View.GONE);
                imageViewSendNotification.setVisibility(adapter.getCount() != 0 && total != 0 ? View.VISIBLE : View.GONE);
                imageViewRemoveAll.setVisibility(adapter.getCount() != 0 && total != 0 ? View.VISIBLE : View.GONE);
            } else {
                imageViewCheckAllAsPresent.setVisibility(View.GONE);
                imageViewSendNotification.setVisibility(View.GONE);
                imageViewRemoveAll.setVisibility(View.GONE);
            }
        }

        // Rebuilds the options menu so it matches the tab that may have just changed.
        invalidateOptionsMenu();
    }

    /**
     * Tab set used when the load fails or the response cannot be parsed. The tabs have no
     * counters, and the adapter is left untouched. modoPreReserva keeps its value from the last
     * successful load, or 0 before any, in which case the pre-reservation tab appears.
     */
    private void configTabsError() {
        tabs = new ArrayList<>();
        tabsTags = new ArrayList<>();

        if (modoPreReserva == 0) {
            tabs.add(new CustomHorizontalTabsAdapter.TabItem(getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_5)));
            tabsTags.add("tag1");
        }

        tabs.add(new CustomHorizontalTabsAdapter.TabItem(getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_6)));
        tabsTags.add("tag2");
        configTabs();
        checkIfCanCheck();
    }

    /**
     * Builds the tabs in the order tag1, tag2, tag4, tag3. The first and third are conditional.
     * For example, preReserves 0, modoPreReserva 1 and modoOnlineReserva 1 give [tag2, tag4,
     * tag3]. The first call creates the adapter and picks the opening tab; later calls give the
     * new rows to the existing adapter and re-apply the active tab.
     */
    private void configTabsSuccess() {
        tabs = new ArrayList<>();
        tabsTags = new ArrayList<>();

        if (preReserves != 0 || modoPreReserva == 0) {
            tabs.add(new CustomHorizontalTabsAdapter.TabItem(String.format(getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_7), preReserves), R.drawable.lotacao_mobile_branco, R.drawable.lotacao_mobile_b4b4b4));
            tabsTags.add("tag1");
        }

        tabs.add(new CustomHorizontalTabsAdapter.TabItem(String.format(getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_8), reserves), R.drawable.lotacao_total_branco, R.drawable.lotacao_total_b4b4b4));
        tabsTags.add("tag2");

        if (modoOnlineReserva == 1) {
            tabs.add(new CustomHorizontalTabsAdapter.TabItem(String.format(getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_10), onlineReserves), R.drawable.icon_live_video_white, R.drawable.icon_live_video_b4b4b4));
            tabsTags.add("tag4");
        }

        tabs.add(new CustomHorizontalTabsAdapter.TabItem(String.format(getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_9), waitList), R.drawable.lista_espera_branco, R.drawable.lista_espera_b4b4b4));
        tabsTags.add("tag3");

        // On the first load the opening filter is applied directly below, so action is not called
        // at the end.
        boolean firstTime = false;
        if (adapter == null) {
            firstTime = true;
            // The opening tab is chosen by precedence: the wait-list extra first, then
            // reservations when the pre-reservation tab is absent, then the reservations extra,
            // and otherwise pre-reservations.
            Integer initialFilter = 0;
            if (openWaitListTab) {
                initialFilter = 3;
                textViewTypeHistory.setText(R.string.lista_de_espera_desc);
                textViewTypeHistory2.setText(String.valueOf(waitList));
                selectedTab = "tag3";
            } else if (preReserves == 0 && modoPreReserva != 0) {
                initialFilter = 2;
                textViewTypeHistory.setText(R.string.reservas_desc);
                textViewTypeHistory2.setText(String.valueOf(reserves));
                selectedTab = "tag2";
            } else if (openReservationsTab) {
                initialFilter = 2;
                textViewTypeHistory.setText(R.string.reservas_desc);
                textViewTypeHistory2.setText(String.valueOf(reserves));
                selectedTab = "tag2";
            } else {
                initialFilter = 1;
                textViewTypeHistory.setText(R.string.pre_reservas_desc);
                textViewTypeHistory2.setText(String.valueOf(preReserves));
                selectedTab = "tag1";
            }
            adapter = new CustomListViewUserReserveAdapter(this, reservasDaAula);
            // The opening filter uses an empty search text and all four presence/entry flags true,
            // matching the defaults from configFilters.
            adapter.filter(initialFilter, "", true, true, true, true, false);
            listReserves.setAdapter(adapter);
        } else {
            // A reload gives the existing adapter the new reservasDaAula instead of creating
            // another. The tab filter is re-applied by action at the end.
            adapter._constructor(this, reservasDaAula);
        }

        // Runs on every successful load, so each reload adds another TextWatcher to inputSearch.
        setSearch();

        if (adapter != null) {
            checkBoxSelectAll.setVisibility(adapter.getCount() == 0 ? View.GONE : View.VISIBLE);
        }

        configTabs();
        checkIfCanCheck();

        // After a reload or an optimistic removal, configTabs has moved activePos to selectedTab's
        // position when that tag still exists. action then re-filters the adapter and refreshes
        // the label and count for that tab.
        if (adapterTabs != null && firstTime == false) {
            action(adapterTabs.activePos);
        }
    }


    /**
     * Finds the index of selectedTab in tabsTags. If the tag is absent the loop ends at
     * tabsTags.size(), one past the last tab. activePos is set when the adapter is first
     * created and, when the tag is found, on later calls that swap the tab list.
     */
    private void configTabs() {
        int tagToSelect = 0;

        // An empty selectedTab leaves position 0, the first tab.
        if (!selectedTab.equals("")) {

            for (String tag : tabsTags) {
                if (tag.equals(selectedTab)) {
                    break;
                }
                tagToSelect++;
            }

        }

        if (adapterTabs == null) {

            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
            adapterTabs = new CustomHorizontalTabsAdapter(tabs, this);
            adapterTabs.activePos = tagToSelect;
            listViewFilterCategories.setAdapter(adapterTabs);
            listViewFilterCategories.setLayoutManager(linearLayoutManager);
        } else {
            // Keeps the previous activePos when selectedTab is not among the new tags.
            if (tagToSelect < tabsTags.size()) {
                adapterTabs.activePos = tagToSelect;
            }
            adapterTabs.tabs = tabs;
            adapterTabs.notifyDataSetChanged();
        }
    }

    /**
     * Same flag as checkIfCanCheck: true when every row is present.
     */
    public void setConfirmationButton() {
        int size = adapter.getCount();
        int presentes = 0;
        for (ClassReserveItem classReserveItem : adapter.items) {
            if (classReserveItem.confirmadPorProf == 1) {
                presentes++;
            }
        }
        buttonCheckAllAsPresentChecked = size == presentes;
    }

    /**
     * The default load shows the progress dialog. onActivityResult calls the overload with false
     * for a silent refresh.
     */
    private void getDetailsOfGroupClass() {
        getDetailsOfGroupClass(true);

    }

    /**
     * Loads every list of the class in one GET. The first response check handles token expiry, and
     * the second parses the lists. Parse errors fall back to configTabsError; network failure
     * offers a retry or closes the screen.
     */
    private void getDetailsOfGroupClass(boolean showLoading) {

        if (showLoading) {
            progressDialog.showProgressDialog();
        }
        RequestParams params = new RequestParams();
        // Cleared before the request, so rows from an earlier load never mix with the new ones.
        reservasDaAula = new ArrayList<>();
        params.put("id_funcionariosAtividadesGrupo", fk_idFuncionariosAtividadesGrupo);
        params.put("dataAula", dia);
        params.put("numFuncionario", getSharedPreferences("com.ovg_manager", 0).getString("numFuncionario", ""));
        // The stored access token is copied into RestClient before each request in this class.
        // When none is stored, the fallback text is sent.
        RestClient.currentToken = getSharedPreferences("com.ovg_manager", 0).getString("accessToken", "accessToken");
        RestClient.get("apiGroupClassesCalendar.php?method=getWeeklyGroupClassReservations", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String stringResponse = "";
                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    final JSONObject jsonResponse = new JSONObject(stringResponse);
                    // A body "status" outside 200–299, for example 401, registers this activity as
                    // token observer, records request 1 and starts a refresh. The return leaves
                    // the progress dialog to the token utilities, which receive it.
                    if (jsonResponse.has("status") && (jsonResponse.getInt("status") < 200 || jsonResponse.getInt("status") > 299)) {
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver((TokenObserver) VirtualGymDetailsGroupClasses_ClassesSector.this);
                        requestToReload = 1;
                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymDetailsGroupClasses_ClassesSector.this, getApplicationContext(), progressDialog);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                int success = 0;
                try {
                    JSONObject json = new JSONObject(stringResponse);
                    // The flag arrives as a string. "0" shows a toast and the error tabs; any
                    // other integer takes the success path. A missing key throws and is caught at
                    // the bottom.
                    success = Integer.parseInt(json.getString("successGetWeeklyGroupClassReservations"));
                    if (success == 0) {
                        progressDialog.dismissProgressDialog();
                        Toast.makeText(VirtualGymDetailsGroupClasses_ClassesSector.this, R.string.VirtualGymDetailsGroupClasses_ClassesSector_4, Toast.LENGTH_LONG).show();
                        configTabsError();
                    } else {
                        final JSONArray getGroupClassWaitingList;
                        String dataregistoatividade;
                        String accountid;
                        String nome;
                        String modoReserva;
                        // Counters are reset together with the list, so a reload recounts from
                        // zero rather than adding to old totals.
                        preReserves = 0;
                        reserves = 0;
                        onlineReserves = 0;
                        waitList = 0;
                        reservasDaAula = new ArrayList<>();
                        String id;


                        modoPreReserva = new JSONObject(stringResponse).getInt("modoPreReserva");

                        getGroupClassWaitingList = new JSONObject(stringResponse).getJSONArray("getGroupClassWaitingList");

                        // Wait-list rows are tagged "lista-espera". Each one increments waitList.
                        for (int index = 0; index < getGroupClassWaitingList.length(); index++) {

                            JSONObject row = getGroupClassWaitingList.getJSONObject(index);

                            dataregistoatividade = row.getString("data_registo");
                            accountid = row.getString("fk_numSocio");
                            nome = row.getString("nome");
                            id = row.getString("id");
                            modoReserva = "lista-espera";
                            // The row "id" fills both the reservation-id and pre-reservation-id
                            // slots. The removal methods read different slots, but both get this
                            // row's id.
                            ClassReserveItem cri = new ClassReserveItem(dataregistoatividade, accountid, nome, id, modoReserva, row.getString("dataBloqueioPreReservasMobile"), row.getString("id"), fk_idFuncionariosAtividadesGrupo, dia);
                            if (row.has("numFuncionarioAtribuidor")) {
                                cri.numFuncionarioAtribuidor = row.getString("numFuncionarioAtribuidor");
                            }

                            cri.descStatusCliente = row.getString("descStatusCliente");
                            cri.corStatusCliente = row.getString("corStatusCliente");
                            cri.fk_idStatusClientes = row.getInt("fk_idStatusClientes");
                            cri.tipoSocio = row.getString("tipoSocio");
                            // confirmadPorProf stays 0 from the constructor when the row lacks the
                            // key.
                            if (row.has("confirmadPorProf")) {
                                cri.confirmadPorProf = row.getInt("confirmadPorProf");
                            }
                            // hasEntry becomes true only for the integer 1. A missing key or any
                            // other value leaves it false.
                            if (row.has("hasEntry") && row.getInt("hasEntry") == 1) {
                                cri.hasEntry = true;

                            }
                            // The text "null" is skipped, so entryDate keeps its empty default.
                            if (row.has("entryDate") && !row.getString("entryDate").equals("null")) {
                                cri.entryDate = row.getString("entryDate");
                            }
                            cri.hasApp = row.getString("hasApp");
                            cri.email = row.getString("email");
                            cri.numeroTelemovel = row.getString("numeroTelemovel");
                            if (row.has("origem")) {
                                cri.origin = row.getString("origem");
                            }
                            // An empty assigner name leaves funcionarioAtribuidor null.
                            if (row.has("funcionarioAtribuidor") && !row.getString("funcionarioAtribuidor").equals("")) {
                                cri.funcionarioAtribuidor = row.getString("funcionarioAtribuidor");
                            }
                            if (row.has("observacoes")) {
                                cri.obs = row.getString("observacoes");
                            }
                            if (row.has("classSubscription")) {
                                cri.classSubscription = row.getString("classSubscription");
                            }
                            waitList++;
                            reservasDaAula.add(cri);
                        }

                        modoOnlineReserva = new JSONObject(stringResponse).getInt("showOnlineReservationsButton");
                        final JSONArray getGroupClassReservations = new JSONObject(stringResponse).getJSONArray("getGroupClassReservations");
                        for (int index = 0; index < getGroupClassReservations.length(); index++) {

                            JSONObject row = getGroupClassReservations.getJSONObject(index);

                            dataregistoatividade = row.getString("data_registo");
                            accountid = row.getString("fk_numSocio");
                            nome = row.getString("nome");
                            id = row.getString("id");

                            modoReserva = "";
                            // modoReserva "2" counts as an online reservation and "1" as an
                            // in-person one. Any other value still adds the row with typereturn ""
                            // but counts it in neither counter.
                            if (row.getString("modoReserva").equals("2")) {
                                onlineReserves++;
                                modoReserva = "reservas-live";
                            } else if (row.getString("modoReserva").equals("1")) {
                                modoReserva = "reservas";
                                reserves++;
                            }

                            ClassReserveItem cri = new ClassReserveItem(dataregistoatividade, accountid, nome, id, modoReserva, row.getString("dataBloqueioPreReservasMobile"), row.getString("id"), fk_idFuncionariosAtividadesGrupo, dia);
                            if (row.has("numFuncionarioAtribuidor")) {
                                cri.numFuncionarioAtribuidor = row.getString("numFuncionarioAtribuidor");
                            }
                            cri.descStatusCliente = row.getString("descStatusCliente");
                            cri.corStatusCliente = row.getString("corStatusCliente");
                            cri.fk_idStatusClientes = row.getInt("fk_idStatusClientes");
                            cri.tipoSocio = row.getString("tipoSocio");
                            if (row.has("confirmadPorProf")) {
                                cri.confirmadPorProf = row.getInt("confirmadPorProf");
                            }
                            if (row.has("hasEntry") && row.getInt("hasEntry") == 1) {
                                cri.hasEntry = true;

                            }
                            if (row.has("entryDate") && !row.getString("entryDate").equals("null")) {
                                cri.entryDate = row.getString("entryDate");
                            }
                            cri.hasApp = row.getString("hasApp");
                            cri.email = row.getString("email");
                            cri.numeroTelemovel = row.getString("numeroTelemovel");
                            if (row.has("origem")) {
                                cri.origin = row.getString("origem");
                            }
                            if (row.has("funcionarioAtribuidor") && !row.getString("funcionarioAtribuidor").equals("")) {
                                cri.funcionarioAtribuidor = row.getString("funcionarioAtribuidor");
                            }
                            if (row.has("observacoes")) {
                                cri.obs = row.getString("observacoes");
                            }
                            if (row.has("classSubscription")) {
                                cri.classSubscription = row.getString("classSubscription");
                            }
                            reservasDaAula.add(cri);
                        }

                        // Pre-reservation rows are tagged "pre-reservas". Each one increments
                        // preReserves.
                        final JSONArray getGroupClassPreReservations = new JSONObject(stringResponse).getJSONArray("getGroupClassPreReservations");
                        for (int index = 0; index < getGroupClassPreReservations.length(); index++) {

                            JSONObject row = getGroupClassPreReservations.getJSONObject(index);

                            dataregistoatividade = row.getString("data_registo");
                            accountid = row.getString("fk_numSocio");
                            nome = row.getString("nome");
                            id = row.getString("id");
                            modoReserva = "pre-reservas";
                            ClassReserveItem cri = new ClassReserveItem(dataregistoatividade, accountid, nome, id, modoReserva, row.getString("dataBloqueioPreReservasMobile"), row.getString("id"), fk_idFuncionariosAtividadesGrupo, dia);
                            if (row.has("numFuncionarioAtribuidor")) {
                                cri.numFuncionarioAtribuidor = row.getString("numFuncionarioAtribuidor");
                            }
                            cri.descStatusCliente = row.getString("descStatusCliente");
                            cri.corStatusCliente = row.getString("corStatusCliente");
                            cri.fk_idStatusClientes = row.getInt("fk_idStatusClientes");
                            cri.tipoSocio = row.getString("tipoSocio");
                            if (row.has("confirmadPorProf")) {
                                cri.confirmadPorProf = row.getInt("confirmadPorProf");
                            }
                            if (row.has("hasEntry") && row.getInt("hasEntry") == 1) {
                                cri.hasEntry = true;

                            }
                            if (row.has("entryDate") && !row.getString("entryDate").equals("null")) {
                                cri.entryDate = row.getString("entryDate");
                            }
                            cri.hasApp = row.getString("hasApp");
                            cri.email = row.getString("email");
                            cri.numeroTelemovel = row.getString("numeroTelemovel");
                            if (row.has("origem")) {
                                cri.origin = row.getString("origem");
                            }
                            if (row.has("funcionarioAtribuidor") && !row.getString("funcionarioAtribuidor").equals("")) {
                                cri.funcionarioAtribuidor = row.getString("funcionarioAtribuidor");
                            }
                            if (row.has("observacoes")) {
                                cri.obs = row.getString("observacoes");
                            }
                            if (row.has("classSubscription")) {
                                cri.classSubscription = row.getString("classSubscription");
                            }
                            preReserves++;
                            reservasDaAula.add(cri);
                        }

                        progressDialog.dismissProgressDialog();
                        // Runs only after all three lists parse, so the tab counters match
                        // reservasDaAula.
                        configTabsSuccess();
                    }
                } catch (Exception e) {
                    // Reached on any parse error, such as a missing required key like "nome". Rows
                    // parsed so far stay in reservasDaAula, but the adapter is not given them.
                    configTabsError();
                    progressDialog.dismissProgressDialog();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                // The dialog cannot be dismissed by tapping outside it. "Yes" repeats the load
                // with the progress dialog, and "No" closes the screen.
                progressDialog.dismissProgressDialog();
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(VirtualGymDetailsGroupClasses_ClassesSector.this);
                alertDialogBuilder.setTitle(R.string.warning);
                alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                alertDialogBuilder.setMessage(R.string.no_comunication_message_try_again)
                        .setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        getDetailsOfGroupClass();
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });

                AlertDialog alertDialog = alertDialogBuilder.create();

                // Not shown once the activity is finishing, because a dialog needs a live activity
                // window to attach to.
                if (!VirtualGymDetailsGroupClasses_ClassesSector.this.isFinishing()) {
                    alertDialog.show();
                }
            }
        });
    }

    /**
     * Wires the search box: typing filters after a short delay, clearing filters at once
     */

    private void setSearch() {

        // The flag is set before clearing the text, so the afterTextChanged that follows filters
        // at once instead of waiting 1000 ms.
        imageViewCancelSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                /**
                 * Stop Search from launching other filter
                 */

                statusSearchCanceled = true;

                inputSearch.setText("");
                hideKeyboard();

            }
        });

        inputSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // do nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The cancel icon is shown only while the search box has text.
                if (s.length() > 0) {
                    imageViewCancelSearch.setVisibility(View.VISIBLE);
                } else {
                    imageViewCancelSearch.setVisibility(View.GONE);
                }

                // The cancel path filters immediately and drops any pending debounce. Typing
                // restarts the 1000 ms wait. The flag is reset after each change, so only the
                // change caused by the cancel button is immediate.
                if (statusSearchCanceled) {
                    filter();
                    stopDisconnectTimer();
                } else {
                    resetDisconnectTimer();
                }

                statusSearchCanceled = false;
            }
        });
    }

    /**
     * For example, typing three letters 300 ms apart removes and reposts the callback each time.
     * filter() then runs once, 1000 ms after the third letter.
     */
    public void resetDisconnectTimer() {
        searchHandler.removeCallbacks(searchCallback);
        searchHandler.postDelayed(searchCallback, 1000);
    }

    public void stopDisconnectTimer() {
        searchHandler.removeCallbacks(searchCallback);
    }

    /**
     * getCurrentFocus returns null when no view has focus. The resulting exception is caught and
     * only logged.
     */
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            if (inputManager.isAcceptingText()) {
                inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds four flags from the active filter types; inactive types keep true, which means no
     * restriction on that axis. The list is then re-filtered for the current tab with the search
     * text. For example, presence active with "absent" unchecked gives presente true and ausente
     * false, and the filter icon switches to its highlighted look.
     */
    private void filter() {

        boolean presente = true;
        boolean ausente = true;
        boolean withEntries = true;
        boolean wOutEntries = true;
        for (TipoFiltros tp : allFilters) {
            if (tp.active && tp.idTiposFiltro == 1) {
                 // The Boolean values are unboxed from the map. ids 1 and 2 exist for both keys
                 // from configFilters.
                 presente = dynamicFilter.get("presencas").get(1);
                 ausente = dynamicFilter.get("presencas").get(2);
            }
            if (tp.active && tp.idTiposFiltro == 2) {
                withEntries = dynamicFilter.get("entrada").get(1);
                wOutEntries = dynamicFilter.get("entrada").get(2);
            }
        }

        // The dark neutral icon appears only when all four flags are true, meaning no filter
        // narrows the list.
        imageViewFilterList.setBackgroundResource(presente && ausente && withEntries && wOutEntries ? R.drawable.circle_dark_grey : R.drawable.circle_white);
        imageViewFilterList.setImageResource(presente && ausente && withEntries && wOutEntries ? R.drawable.filtros_branco : R.drawable.filtros_selec_18);

        // The tab tag maps to list type 1–4. With an empty selectedTab, no branch runs.
        if (selectedTab.equals("tag1")) {
            adapter.filter(1, inputSearch.getText().toString(), presente, ausente, withEntries, wOutEntries);
        } else if (selectedTab.equals("tag2")) {
            adapter.filter(2, inputSearch.getText().toString(), presente, ausente, withEntries, wOutEntries);
        } else if (selectedTab.equals("tag3")) {
            adapter.filter(3, inputSearch.getText().toString(), presente, ausente, withEntries, wOutEntries);
        } else if (selectedTab.equals("tag4")) {
            adapter.filter(4, inputSearch.getText().toString(), presente, ausente, withEntries, wOutEntries);
        }

        if (adapter != null) {
            checkBoxSelectAll.setVisibility(adapter.getCount() == 0 ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Binds the layout views and wires the header, search, select-all and bulk-action buttons. It
     * must run after setContentView and before setUpHeader or any method that uses these fields.
     */
    public void importarAssets() {
        textViewClose = findViewById(R.id.textViewClose);
        textViewTypeHistory2 = findViewById(R.id.textViewTypeHistory2);
        textViewTypeHistory = findViewById(R.id.textViewTypeHistory);
        imageViewFilterList = findViewById(R.id.imageViewFilterList);
        // Opens the same filter dialog as the options menu. It passes the maps that filter() reads
        // back when the dialog confirms.
        imageViewFilterList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DinamicFilterDialog(confirmInterface, VirtualGymDetailsGroupClasses_ClassesSector.this, dynamicFilterKeys, dynamicFilter, allFilters).showFilterDialog();
            }
        });

        imageViewFotoFunc = findViewById(R.id.imageViewFotoFunc);
        textViewNomeAtividade = findViewById(R.id.textViewNomeAtividade);
        textViewData = findViewById(R.id.textViewData);
        textViewHora = findViewById(R.id.textViewHora);
        textViewHoraFinal = findViewById(R.id.textViewHoraFinal);
        textViewLotation = findViewById(R.id.textViewLotation);
        textViewEstudio = findViewById(R.id.textViewEstudio);
        listViewFilterCategories = findViewById(R.id.listViewFilterCategories);

        listReserves = findViewById(R.id.listReserves);
        listReserves = findViewById(R.id.listReserves);
        relativeLayoutSearch = findViewById(R.id.relativeLayoutSearch);
        inputSearch = findViewById(R.id.inputSearch);
        imageViewCancelSearch = findViewById(R.id.imageViewCancelSearch);
        checkBoxSelectAll = findViewById(R.id.checkBoxSelectAll);
        // Ticking or unticking select-all sets sendNotification on every row the adapter returns,
        // redraws the list and refreshes the bulk icons.
        checkBoxSelectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                changebuttonSelectAll(isChecked, true);
            }
        });

        imageViewCheckAllAsPresent = findViewById(R.id.imageViewCheckAllAsPresent);
        imageViewSendNotification = findViewById(R.id.imageViewSendNotification);
        imageViewRemoveAll = findViewById(R.id.imageViewRemoveAll);
        // Passes null, so changePresentStatus marks the opposite of the current all-present state.
        imageViewCheckAllAsPresent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changebuttonCheckAllAsPresent(null);
            }
        });

        // Hides the search bar but leaves its text, so the current search still filters the list.
        textViewClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                relativeLayoutSearch.setVisibility(View.GONE);
            }
        });


        // Offers SMS, email or in-app notice for the ticked rows, plus a red cancel button. The
        // text, background, color and listener lists are index-aligned, one entry per button. The
        // three channel buttons map to sendNotificationByType types 1, 2 and 3.
        imageViewSendNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    final Dialog customDialog = LayoutUtilities.getCustomDialog(VirtualGymDetailsGroupClasses_ClassesSector.this);
                    ArrayList<String> buttonsString = new ArrayList<String>();
                    ArrayList<Integer> buttonsBackGround = new ArrayList<Integer>();
                    ArrayList<String> buttonsTextColor = new ArrayList<String>();
                    ArrayList<View.OnClickListener> buttonsListner = new ArrayList<View.OnClickListener>();
                    ArrayList<Integer> buttonsLeftDrawable = new ArrayList<Integer>();

                    buttonsString.add(getString(R.string.send_sms));
                    buttonsBackGround.add(R.drawable.dialog_button_white_background);
                    buttonsTextColor.add("#121212");
                    buttonsListner.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            sendNotificationByType(1);
                        }
                    });
                    buttonsLeftDrawable.add(R.drawable.lotacao_mobile_18);


                    buttonsString.add(getString(R.string.send_email));
                    buttonsBackGround.add(R.drawable.dialog_button_white_background);
                    buttonsTextColor.add("#121212");
                    buttonsListner.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            sendNotificationByType(2);
                        }
                    });
                    buttonsLeftDrawable.add(R.drawable.mail_18);

                    buttonsString.add(getString(R.string.send_app));
                    buttonsBackGround.add(R.drawable.dialog_button_white_background);
                    buttonsTextColor.add("#121212");
                    buttonsListner.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            sendNotificationByType(3);
                        }
                    });
                    buttonsLeftDrawable.add(R.drawable.notification_18);


                    buttonsString.add(getString(R.string.cancel));
                    buttonsBackGround.add(R.drawable.dialog_button_red_background);
                    buttonsTextColor.add("#ffffff");
                    buttonsListner.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            customDialog.dismiss();
                        }
                    });


                    LayoutInflater inflater = LayoutInflater.from(VirtualGymDetailsGroupClasses_ClassesSector.this);
                    LayoutUtilities.showMessageDialog(inflater, getString(R.string.notificar_clientes), getString(R.string.notificar_clientes_message), "#b4b4b4", buttonsString, buttonsBackGround, buttonsTextColor, buttonsListner, buttonsLeftDrawable, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // After confirmation, removes every ticked row through the endpoint of the current tab.
        // "tag2" and "tag4" remove reservations, "tag1" pre-reservations and "tag3" wait-list
        // entries.
        imageViewRemoveAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    final Dialog customDialog = LayoutUtilities.getCustomDialog(VirtualGymDetailsGroupClasses_ClassesSector.this);
                    ArrayList<String> buttonsString = new ArrayList<String>();
                    ArrayList<Integer> buttonsBackGround = new ArrayList<Integer>();
                    ArrayList<String> buttonsTextColor = new ArrayList<String>();
                    ArrayList<View.OnClickListener> buttonsListner = new ArrayList<View.OnClickListener>();

                    buttonsString.add(getString(R.string.yes));
                    buttonsBackGround.add(R.drawable.dialog_button_white_background);
                    buttonsTextColor.add("#121212");
                    buttonsListner.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The ticked rows are copied first, because each remover deletes from
                            // adapter.items. Removing while iterating that same list would throw
                            // ConcurrentModificationException.
                            ArrayList<ClassReserveItem> itemsToRemove = new ArrayList<>();
                            for (ClassReserveItem classReserveItem : adapter.items) {
                                if (classReserveItem.sendNotification) {
                                    itemsToRemove.add(classReserveItem);
                                }
                            }

                            for (ClassReserveItem classReserveItem : itemsToRemove) {
                                if (selectedTab.equals("tag2") || selectedTab.equals("tag4")) {
                                    removerReserva(classReserveItem);

                                } else if (selectedTab.equals("tag1")) {
                                    removerPreReserva(classReserveItem);

                                } else if (selectedTab.equals("tag3")) {
                                    removerWaitList(classReserveItem);
                                }

                            }
                            customDialog.dismiss();
                        }
                    });
                    buttonsString.add(getString(R.string.cancel));
                    buttonsBackGround.add(R.drawable.dialog_button_red_background);
                    buttonsTextColor.add("#ffffff");
                    buttonsListner.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            customDialog.dismiss();
                        }
                    });


                    LayoutInflater inflater = LayoutInflater.from(VirtualGymDetailsGroupClasses_ClassesSector.this);
                    LayoutUtilities.showMessageDialog(inflater, getString(R.string.remover_reservas), getString(R.string.remover_reservas_message), "#b4b4b4", buttonsString, buttonsBackGround, buttonsTextColor, buttonsListner);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


    }

    /**
     * Optimistic removal. The row leaves both adapter lists and preReserves drops before the POST
     * is sent. If the server does not answer with flag 1, fails to parse or the network fails, an
     * alert is shown and the class reloads, restoring the real state.
     */
    private void removerPreReserva(ClassReserveItem item) {

        SharedPreferences prefs = getSharedPreferences("com.ovg_manager", 0);
        JSONObject params = new JSONObject();
        StringEntity entity = null;
        try {
            params.put("idPreReservasAtividadesGrupo", item.fk_idPreReservasAtividadeGrupo);
            entity = new StringEntity(params.toString(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The row is removed from both lists the adapter holds.
        adapter.items.remove(item);
        adapter.arraylist.remove(item);
        // Decrements preReserves, selects "tag1" and rebuilds the tabs with the new count.
        updateReservationsNumber(false, false);
        RestClient.currentToken = getSharedPreferences("com.ovg_manager", 0).getString("accessToken", "accessToken");
        RestClient.postJson(this, Constants.BASE_URL, "apiGroupClasses.php?method=removePreReservationOfClientToActivityGroupClasses", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                int success = 0;
                String stringResponse = "";
                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject json = new JSONObject(stringResponse);
                    success = Integer.parseInt(json.getString("successRemovePreReservationOfClientToActivityGroupClasses"));
                    if (success != 1) {
                        showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                        getDetailsOfGroupClass();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                    getDetailsOfGroupClass();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                getDetailsOfGroupClass();
            }
        });

    }

    /**
     * Sends reservation id, member, class id and class date. typereturn picks the counter:
     * "reservas" decrements reserves, "reservas-live" decrements onlineReserves, and any other
     * value changes no counter. Failures alert and reload, as in removerPreReserva.
     */
    private void removerReserva(ClassReserveItem item) {

        SharedPreferences prefs = getSharedPreferences("com.ovg_manager", 0);
        JSONObject params = new JSONObject();
        StringEntity entity = null;
        try {
            params.put("idReservasAtividadesGrupo", item.fk_idReservasAtividadeGrupo);
            params.put("fk_numSocio", item.numSocio);
            params.put("fk_idFuncionariosAtividadesGrupo", item.fk_idFuncionariosAtividadesGrupo);
            params.put("dataAtividade", item.dia);
            entity = new StringEntity(params.toString(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        adapter.items.remove(item);
        adapter.arraylist.remove(item);
        if (item.typereturn.equals("reservas")) {
            updateReservationsNumber(true, false);
        } else if (item.typereturn.equals("reservas-live")) {
            updateReservationsNumber(true, true);
        }
        RestClient.currentToken = getSharedPreferences("com.ovg_manager", 0).getString("accessToken", "accessToken");
        RestClient.postJson(this, Constants.BASE_URL, "apiGroupClasses.php?method=removeReservationOfClientToActivityGroupClasses", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                int success = 0;
                String stringResponse = "";
                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject json = new JSONObject(stringResponse);
                    success = Integer.parseInt(json.getString("successRemoveReservationOfClientToActivityGroupClasses"));
                    if (success != 1) {
                        showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                        getDetailsOfGroupClass();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                    getDetailsOfGroupClass();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                // Only this failure path also dismisses the progress dialog.
                progressDialog.dismissProgressDialog();
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                getDetailsOfGroupClass();
            }
        });

    }

    /**
     * Optimistic removal of a wait-list entry. Unlike the other removers, a failure only shows an
     * alert, preferring the server's "message" when present, and does not reload. The row stays
     * off the list.
     */
    private void removerWaitList(ClassReserveItem item) {


        SharedPreferences prefs = getSharedPreferences("com.ovg_manager", 0);
        JSONObject params = new JSONObject();
        StringEntity entity = null;
        try {

            // fk_idReservasAtividadeGrupo holds the wait-list row's "id" set while parsing, and it
            // is sent under the wait-list key.
            params.put("idPreReservasListaEspera", item.fk_idReservasAtividadeGrupo);
            entity = new StringEntity(params.toString(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        adapter.items.remove(item);
        adapter.arraylist.remove(item);
        // Decrements waitList, selects "tag3" and rebuilds the tabs before the request is sent.
        updateWaitList();
        RestClient.currentToken = getSharedPreferences("com.ovg_manager", 0).getString("accessToken", "accessToken");
        RestClient.postJson(this, Constants.BASE_URL, "apiGroupClasses.php?method=removeClientFromWaitingListOfGroupClass", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                int success = 0;
                String stringResponse = "";
                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject json_Data = new JSONObject(stringResponse);
                    success = Integer.parseInt(json_Data.getString("successRemoveClientFromWaitingListOfGroupClass"));

                    if (success != 1) {
                        if (json_Data.has("message")) {
                            showAlertDialogMessage(getString(R.string.no_comunication), json_Data.getString("message"));
                        } else {
                            showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                        }

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
            }
        });
    }

    /**
     * The parameter is not read. Passing null makes changePresentStatus toggle relative to
     * buttonCheckAllAsPresentChecked.
     */
    private void changebuttonCheckAllAsPresent(Boolean buttonCheckAllAsPresentChecked) {
        if (adapter != null) {
            changePresentStatus(null, false);
        }
    }

    /**
     * Sets every row from adapter.getItems() ticked or unticked. load false skips the redraw, as
     * action does when it clears ticks before re-filtering. The bulk icons are refreshed in either
     * case.
     */
    private void changebuttonSelectAll(Boolean buttonSelectAllChecked, Boolean load) {
        this.buttonSelectAllChecked = buttonSelectAllChecked;
        if (adapter != null) {
            List<ClassReserveItem> items = adapter.getItems();
            for (ClassReserveItem cri : items) {
                cri.sendNotification = this.buttonSelectAllChecked;
            }
            if (load) {
                adapter.notifyDataSetChanged();
            }
        }
        checkIfCanCheck();
    }

    /**
     * 2000 is the request code of AddReservationActivity. Any result code except 0
     * (RESULT_CANCELED) triggers a silent reload. Other request codes, such as 1000 from the
     * notification screen, are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2000) {
            if (resultCode != 0) {
                getDetailsOfGroupClass(false);
            }
        }
    }

    /**
     * Called back by ConfirmationDialog. A JSONException while building the request is only
     * logged.
     */
    @Override
    public void confirm(String numSocio, String obs, Boolean confirm) {
        try {
            confirmPreReservation(numSocio, obs, confirm);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void showAddReservationsDialog(Boolean guest) {
        showAddReservationsDialog(guest, false);
    }


    /**
     * The title extra depends on the tab. "tag4" or an empty tab sends no title. waitList is true
     * only on "tag3". For a multiple reservation, the cap is free capacity: lotacao 20 and
     * totalReservas 14 give 6. A single reservation sends 0.
     */
    public void showAddReservationsDialog(Boolean guest, Boolean multipleReservation) {
        Intent editTrainPlanActivity = new Intent(getApplicationContext(),
                AddReservationActivity.class);
        if (selectedTab.equals("tag1")) {
            editTrainPlanActivity.putExtra("getSupportActionBarName", String.format(getString(R.string.pre_reservar_format), nomeAtividade));
        } else if (selectedTab.equals("tag2")) {
            editTrainPlanActivity.putExtra("getSupportActionBarName", String.format(getString(R.string.reservar_format), nomeAtividade));
        } else if (selectedTab.equals("tag3")) {
            editTrainPlanActivity.putExtra("getSupportActionBarName", String.format(getString(R.string.add_wait_llist_label), nomeAtividade));
        }

        editTrainPlanActivity.putExtra("type", "GROUPCLASSES");
        editTrainPlanActivity.putExtra("tabhost", selectedTab);
        editTrainPlanActivity.putExtra("dia", dia);
        editTrainPlanActivity.putExtra("fk_idFuncionariosAtividadesGrupo", fk_idFuncionariosAtividadesGrupo);
        editTrainPlanActivity.putExtra("guest", guest);
        editTrainPlanActivity.putExtra("professor", professor);
        editTrainPlanActivity.putExtra("data", data);
        editTrainPlanActivity.putExtra("inicio", inicio);
        editTrainPlanActivity.putExtra("fim", fim);
        editTrainPlanActivity.putExtra("waitList", selectedTab.equals("tag3") ? true : false);
        editTrainPlanActivity.putExtra("multipleReservation", multipleReservation);
        if (multipleReservation) {
            editTrainPlanActivity.putExtra("multipleReservationMax", lotacao - totalReservas);
        } else {
            editTrainPlanActivity.putExtra("multipleReservationMax", 0);
        }
        // Request code 2000 is what onActivityResult matches to reload the lists.
        startActivityForResult(editTrainPlanActivity, 2000);

    }

    /**
     * Reloads by finishing and restarting the same intent. openReservationsTab is added only when
     * reload is true on "tag2", so the restarted screen opens on reservations. Otherwise the key
     * is removed, and the default tab choice applies.
     */
    private void showAlertDialogMessageReload(String title, String message, final Boolean reload) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = getIntent();
                finish();
                if (reload && selectedTab.equals("tag2")) {
                    intent.putExtra("openReservationsTab", 1);
                } else {
                    intent.removeExtra("openReservationsTab");
                }
                startActivity(intent);
            }
        });

        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }


    /**
     * Informational dialog whose OK button only closes it. show is wrapped because network
     * callbacks can arrive after the activity window is gone.
     */
    private void showAlertDialogMessage(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alertDialog = builder.create();
        try {
            alertDialog.show();
        } catch (Exception e) {

        }

    }


    /**
     * Decrements one counter and selects its tab, then rebuilds the tabs. For example, removing
     * the last pre-reservation with modoPreReserva 1 gives tags [tag2, tag3]. tag1 is not found,
     * activePos stays 0, and action(0) switches to reservations.
     */
    public void updateReservationsNumber(Boolean reserve, Boolean online) {
        if (reserve) {
            if (online == false) {
                reserves--;
                selectedTab = "tag2";
            } else {
                onlineReserves--;
                selectedTab = "tag4";
            }
        } else {
            preReserves--;
            selectedTab = "tag1";
        }
        configTabsSuccess();
    }

    /**
     * Adjusts the wait-list counter after an optimistic removal and rebuilds the tabs.
     */
    public void updateWaitList() {
        waitList--;
        selectedTab = "tag3";
        configTabsSuccess();
    }


    /**
     * Callback from AccessTokenUtilities after a token refresh. res == 1 means success; the
     * request recorded in requestToReload is then replayed. 1 reloads the class details, 3
     * resends the items kept for reload and 4 resends the reservation. Any other res clears the ListaPlanoTreino
     * singleton and returns to the login screen, with CLEAR_TOP removing this activity from the
     * stack.
     */
    @Override
    public void onTokenChange(Integer res) {
        if (res == 1) {
            if (requestToReload != null) {
                if (requestToReload == 1) {
                    getDetailsOfGroupClass();
                }
                if (requestToReload == 3) {
                    // The pending rows are copied and the shared list cleared before resending. A
                    // resend that again needs a token then adds to a fresh list instead of the one
                    // being iterated.
                    ArrayList<ClassReserveItem> pendingItems = new ArrayList<>(itemsToReload);
                    itemsToReload.clear();
                    for (ClassReserveItem pendingItem : pendingItems) {
                        updateConfirmationStatusOfReserv(pendingItem);
                    }
                }
                if (requestToReload == 4) {
                    confirm(numSocioToReload, obsToReload, true);
                }
            }
            // Cleared after any successful refresh, so a later token change does not replay the
            // same request.
            requestToReload = null;
        } else {
            ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();
            // Clears the shared training-plan singleton before returning to login.
            planoTreino.removeSingletonInstance();
            SharedPreferences prefs = getSharedPreferences("com.ovg_manager", 0);
            Intent loginScreen = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            loginScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(loginScreen);
            finish();
        }
    }


    @Override
    public Activity getActivity() {
        // Used by ProgressBuilder in onCreate as the owner of the progress dialog.
        return this;
    }

    /**
     * One row of any of the four lists. typereturn names its list: "lista-espera", "reservas",
     * "reservas-live", "pre-reservas", or "" for an unknown reservation mode. sendNotification is
     * the row's tick state, used by every bulk action, and confirmadPorProf is the presence mark.
     */
    public class ClassReserveItem {
        public String funcionarioAtribuidor;
        public String data_registo;
        /**
         * Stays "0" when the row has no assigner number.
         */
        public String numFuncionarioAtribuidor = "0";
        public String fk_idFuncionariosAtividadesGrupo;
        /**
         * Tick state set per row by the adapter or all at once by select-all. It is read by
         * checkIfCanCheck, removal, presence marking and notifications.
         */
        public boolean sendNotification = false;
        public String dia;
        public String numSocio;
        public String nome;
        public String fk_idReservasAtividadeGrupo;
        public String typereturn;
        public String dataBloqueioPreReservasMobile;
        public String fk_idPreReservasAtividadeGrupo;
        /**
         * 1 means marked present and 0 means not. updateConfirmationStatusOfReserv flips it back
         * when the server rejects a change.
         */
        public int confirmadPorProf;
        public boolean hasEntry = false;
        public String entryDate = "";
        public String origin;
        public String classSubscription = "";
        public String tipoSocio = "";
        public String hasApp;
        public String email;
        /**
         * Default client status id when the row does not override it. The parser always reads
         * fk_idStatusClientes, so loaded rows replace it.
         */
        public Integer fk_idStatusClientes = 1;
        public String descStatusCliente = "";
        public String corStatusCliente = "";
        public String obs;
        public String numeroTelemovel;

        public ClassReserveItem(String data_registo, String numSocio, String nome, String fk_idReservasAtividadeGrupo, String typereturn, String dataBloqueioPreReservasMobile, String fk_idPreReservasAtividadeGrupo, String fk_idFuncionariosAtividadesGrupo, String dia) {
            this.data_registo = data_registo;
            this.numSocio = numSocio;
            this.nome = nome;
            this.fk_idReservasAtividadeGrupo = fk_idReservasAtividadeGrupo;
            this.typereturn = typereturn;
            this.dataBloqueioPreReservasMobile = dataBloqueioPreReservasMobile;
            this.fk_idPreReservasAtividadeGrupo = fk_idPreReservasAtividadeGrupo;
            this.fk_idFuncionariosAtividadesGrupo = fk_idFuncionariosAtividadesGrupo;
            this.dia = dia;
            confirmadPorProf = 0;

        }

        public void setDataBloqueioPreReservasMobile(String dataBloqueioPreReservasMobile) {
            this.dataBloqueioPreReservasMobile = dataBloqueioPreReservasMobile;
        }
    }

    /**
     * Shows the confirmation dialog for adding a reservation. The dialog calls back
     * confirm(numSocio, obs, confirm), which leads to the three-argument overload.
     */
    public void confirmPreReservation(String numSocio, String obs) throws JSONException {
        SharedPreferences prefs = getSharedPreferences("com.ovg_manager", 0);
        LayoutInflater inflater = LayoutInflater.from(VirtualGymDetailsGroupClasses_ClassesSector.this);

        ConfirmationDialog confirmationDialog = new ConfirmationDialog(numSocio, obs, VirtualGymDetailsGroupClasses_ClassesSector.this, inflater, getString(R.string.confirmar_reserva), getString(R.string.confirmar_reserva_message), getString(R.string.confirmar_reserva_check), this, prefs);
        confirmationDialog.showDialog();
    }

    /**
     * Does nothing unless confirm is true. It posts the reservation with the member, class, date
     * and the assigning employee from preferences. On success flag 1, the activity restarts on the
     * reservations tab. Otherwise the server's message is shown.
     */
    public void confirmPreReservation(String numSocio, String obs, boolean confirm) throws JSONException {

        if (confirm) {
            progressDialog.showProgressDialog();
            String success = "successAddReservationOfClientToActivityGroupClasses";
            String message = "messageAddReservationOfClientToActivityGroupClasses";
            String desc = getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_19);
            String title = getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_20);
            String url = "apiGroupClasses.php?method=addReservationOfClientToActivityGroupClasses";

            SharedPreferences prefs = getSharedPreferences("com.ovg_manager", 0);
            final JSONObject jsonInput = new JSONObject();
            // The client time is sent with hour resolution, as date plus hour only.
            SimpleDateFormat DATE_FORMAT_AUX2 = new SimpleDateFormat("yyyy-MM-dd HH");
            jsonInput.put("numSocio", numSocio);
            jsonInput.put("fk_numSocio", numSocio);
            jsonInput.put("data_atividade", dia);
            jsonInput.put("clientDateTime", DATE_FORMAT_AUX2.format(Calendar.getInstance().getTime()));
            jsonInput.put("idFuncionariosAtividadesGrupo", fk_idFuncionariosAtividadesGrupo);
            jsonInput.put("gymName", prefs.getString("ginasioActual", ""));
            jsonInput.put("desktop", 1);
            jsonInput.put("ignoreIndicativeOfClub", 1);
            jsonInput.put("fk_numFuncionarioAtribuidor", prefs.getString("numFuncionario", ""));
            if (obs != null) {
                jsonInput.put("observacoes", obs);
            }

            final JSONObject params = new JSONObject();
            StringEntity entity = new StringEntity(jsonInput.toString(), "UTF-8");

            RestClient.currentToken = getSharedPreferences("com.ovg_manager", 0).getString("accessToken", "accessToken");
            RestClient.postJson(getApplicationContext(), Constants.BASE_URL, url, entity, new AsyncHttpResponseHandler() {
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
                        final JSONObject jsonResponse = new JSONObject(stringResponse);
                        // Same token check as the details load. requestToReload 4,
                        // numSocioToReload and obsToReload are set here so onTokenChange can
                        // resend the reservation.
                        if (jsonResponse.has("status") && (jsonResponse.getInt("status") < 200 || jsonResponse.getInt("status") > 299)) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver((TokenObserver) VirtualGymDetailsGroupClasses_ClassesSector.this);
                            requestToReload = 4;
                            numSocioToReload = numSocio;
                            obsToReload = obs;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymDetailsGroupClasses_ClassesSector.this, getApplicationContext(), progressDialog);
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        JSONObject jsonResponse = new JSONObject(stringResponse);
                        // The flag arrives as a string under the key held in success. A missing
                        // key or a missing message falls to the generic communication alert.
                        int res = Integer.parseInt(jsonResponse.getString(success));
                        if (res == 1) {
                            Intent intent = getIntent();
                            finish();
                            // The extra is added after finish but before startActivity, so the new
                            // instance opens on reservations.
                            intent.putExtra("openReservationsTab", 1);
                            startActivity(intent);
                        } else {
                            showAlertDialogMessage(title, jsonResponse.getString(message));
                        }
                    } catch (Exception e) {
                        showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                    progressDialog.dismissProgressDialog();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                }

            });
        }
    }

    /**
     * present null means the opposite of the current all-present state. Each call in this class
     * passes markAll false, so the ticked rows are collected and the message depends on whether
     * any are ticked. After "yes", the change applies to the ticked rows, or to every row when
     * none are ticked.
     */
    private void changePresentStatus(Boolean present, boolean markAll) {

        if (adapter != null) {
            if (present == null) {
                present = !buttonCheckAllAsPresentChecked;
            }
            final Boolean finalPresent = present;
            final ArrayList<ClassReserveItem> checked = new ArrayList<>();
            if (!markAll) {
                for (ClassReserveItem cri : adapter.getItems()) {
                    if (cri.sendNotification) {
                        checked.add(cri);
                    }
                }
            }


            String message;
            if (markAll) {
                if (present) {
                    message = getString(R.string.checkReserves_5);
                } else {
                    message = getString(R.string.checkReserves_6);
                }
            } else {
                if (checked.size() == 0) {
                    if (present) {
                        message = getString(R.string.checkReserves_1);
                    } else {
                        message = getString(R.string.checkReserves_2);
                    }

                } else {
                    if (present) {
                        message = getString(R.string.checkReserves_3);
                    } else {
                        message = getString(R.string.checkReserves_4);
                    }
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymDetailsGroupClasses_ClassesSector.this);
            builder.setTitle("");
            builder.setMessage(message);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The icon changes as soon as the user confirms, before any server reply.
                    // Rejected rows are flipped back individually by
                    // updateConfirmationStatusOfReserv.
                    buttonCheckAllAsPresentChecked = finalPresent;
                    if (buttonCheckAllAsPresentChecked) {
                        imageViewCheckAllAsPresent.setImageResource(R.drawable.attach_dark);
                        imageViewCheckAllAsPresent.setRotation(45);
                    } else {
                        imageViewCheckAllAsPresent.setImageResource(R.drawable.guardar_18);
                        imageViewCheckAllAsPresent.setRotation(0);
                    }
                    // For example, 3 rows, none ticked, and the flag false: present becomes true,
                    // all 3 rows get 1, and 3 requests are sent, one per row.
                    if (checked.size() == 0) {
                        for (ClassReserveItem cri : adapter.getItems()) {
                            if (finalPresent) {
                                cri.confirmadPorProf = 1;
                            } else {
                                cri.confirmadPorProf = 0;
                            }
                            updateConfirmationStatusOfReserv(cri);
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        for (ClassReserveItem cri : checked) {
                            if (finalPresent) {
                                cri.confirmadPorProf = 1;
                            } else {
                                cri.confirmadPorProf = 0;
                            }
                            updateConfirmationStatusOfReserv(cri);
                            adapter.notifyDataSetChanged();
                        }
                    }

                }
            });
            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }

    }

    /**
     * Gathers the ticked rows per channel: phone numbers and emails are joined with ";", and app
     * members with ",". Members lacking a channel are listed with ";". If no ticked row has the
     * chosen channel, its builder is still null; toString then throws, and the catch shows a
     * message instead.
     */
    private void sendNotificationByType(int type) {
        if (adapter != null) {
            StringBuilder apps = null;
            StringBuilder emails = null;
            StringBuilder numbers = null;
            StringBuilder numSociosWithoutApp = null;
            StringBuilder numSociosWithoutEmail = null;
            StringBuilder numSociosWithoutNumber = null;

            for (ClassReserveItem cri : adapter.getItems()) {
                if (cri.sendNotification) {
                    if (cri.hasApp.equals("1")) {
                        if (apps == null) {
                            apps = new StringBuilder();
                            apps.append(cri.numSocio);
                        } else {
                            apps.append(",").append(cri.numSocio);
                        }
                    } else {
                        if (numSociosWithoutApp == null) {
                            numSociosWithoutApp = new StringBuilder();
                            numSociosWithoutApp.append(cri.numSocio);
                        } else {
                            numSociosWithoutApp.append(";").append(cri.numSocio);
                        }
                    }

                    if (!cri.numeroTelemovel.equals("")) {
                        if (numbers == null) {
                            numbers = new StringBuilder();
                            numbers.append(cri.numeroTelemovel);
                        } else {
                            numbers.append(";").append(cri.numeroTelemovel);
                        }
                    } else {
                        if (numSociosWithoutNumber == null) {
                            numSociosWithoutNumber = new StringBuilder();
                            numSociosWithoutNumber.append(cri.numSocio);
                        } else {
                            numSociosWithoutNumber.append(";").append(cri.numSocio);
                        }
                    }

                    if (!cri.email.equals("")) {
                        if (emails == null) {
                            emails = new StringBuilder();
                            emails.append(cri.email);
                        } else {
                            emails.append(";").append(cri.email);
                        }
                    } else {
                        if (numSociosWithoutEmail == null) {
                            numSociosWithoutEmail = new StringBuilder();
                            numSociosWithoutEmail.append(cri.numSocio);
                        } else {
                            numSociosWithoutEmail.append(";").append(cri.numSocio);
                        }
                    }
                }
            }
            final String param;
            try {
                if (type == 1) {
                    param = numbers.toString();
                } else if (type == 2) {
                    param = emails.toString();
                } else if (type == 3) {
                    // The app channel sends a bracketed member list. For example, ticked members
                    // 101 and 105 with the app give "[101,105]".
                    param = "[" + apps.toString() + "]";
                } else {
                    param = "";
                }
            } catch (Exception e) {
                showAlertDialogMessage("", getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_24));
                return;
            }

            // A warning appears only when some ticked member lacks the chosen channel, and it
            // lists them. Continuing sends to the rest. For example, with type 3, ticked 101 (app)
            // and 102 (no app) list 102 and then send "[101]".
            if ((numSociosWithoutNumber != null && type == 1) || (numSociosWithoutEmail != null && type == 2) || (numSociosWithoutApp != null && type == 3)) {


                AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymDetailsGroupClasses_ClassesSector.this);
                if (type == 1) {
                    builder.setTitle(R.string.VirtualGymDetailsGroupClasses_ClassesSector_28);
                    builder.setMessage(getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_25) + numSociosWithoutNumber);
                } else if (type == 2) {
                    builder.setTitle(R.string.VirtualGymDetailsGroupClasses_ClassesSector_29);
                    builder.setMessage(getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_26) + numSociosWithoutEmail);
                } else if (type == 3) {
                    builder.setTitle(R.string.VirtualGymDetailsGroupClasses_ClassesSector_30);
                    builder.setMessage(getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_27) + numSociosWithoutApp);
                }
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.VirtualGymDetailsGroupClasses_ClassesSector_31, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        sendNotificationByType(type, param);
                    }
                });
                builder.setNegativeButton(R.string.VirtualGymDetailsGroupClasses_ClassesSector_32, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            } else {
                sendNotificationByType(type, param);
            }


        }

    }


    /**
     * Type 1 opens the SMS app with the ";"-joined numbers. Type 2 opens a mail chooser. Type 3
     * passes the bracketed member list through
     * SharedPreferences to VirtualGymNotificationSendNew, which reads "TypeOfRequest" and
     * "arrayOfClientOrEmployee".
     */
    private void sendNotificationByType(int type, String param) {
        if (type == 1) {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.putExtra("sms_body", "");
                // Opens the SMS app with the ";"-joined numbers. A missing handler is caught and
                // shown as a toast.
                i.setData(Uri.parse("sms: " + param));
                startActivity(i);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.VirtualGymDetailsGroupClasses_ClassesSector_33, Toast.LENGTH_LONG).show();
            }
        } else if (type == 2) {
            try {
                // Builds a mailto URI from the ";"-joined addresses and opens a chooser. A failure
                // is shown as a toast.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", param, null));
                startActivity(Intent.createChooser(emailIntent, "Send email..."));
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.VirtualGymDetailsGroupClasses_ClassesSector_34, Toast.LENGTH_LONG).show();
            }
        } else if (type == 3) {
            SharedPreferences prefs = getSharedPreferences("com.ovg_manager", 0);
            // commit writes synchronously, so both values are stored before the notification
            // screen starts and reads them.
            prefs.edit().putString("TypeOfRequest", "CLIENT").commit();
            prefs.edit().putString("arrayOfClientOrEmployee", param).commit();
            Intent secondActivity = new Intent(getApplicationContext(),
                    VirtualGymNotificationSendNew.class);
            // The result for request 1000 is ignored, because onActivityResult only handles 2000.
            startActivityForResult(secondActivity, 1000);
        }

    }

    /**
     * Sends the confirmadPorProf value already stored on the item. On a non-1 success flag, a
     * parse error or a network failure, the value is toggled back (1 to 0, otherwise to 1) and the
     * list is redrawn. A non-2xx "status" in the body instead starts a token refresh. The item is
     * kept in itemsToReload so onTokenChange can resend it.
     */
    public void updateConfirmationStatusOfReserv(final ClassReserveItem item) {

        JSONObject jsonInput = new JSONObject();
        try {
            jsonInput.put("idReservasAtividadesGrupo", item.fk_idReservasAtividadeGrupo);
            jsonInput.put("confirmadPorProf", item.confirmadPorProf);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The JSON body is sent as UTF-8 text.
        StringEntity entity = new StringEntity(jsonInput.toString(), "UTF-8");

        RestClient.currentToken = getSharedPreferences("com.ovg_manager", 0).getString("accessToken", "accessToken");
        RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiGroupClasses.php?method=updateConfirmationStatusOfReserv", entity, new AsyncHttpResponseHandler() {
            @Override

            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                String stringResponse = "";
                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    final JSONObject jsonResponse = new JSONObject(stringResponse);
                    if (jsonResponse.has("status") && (jsonResponse.getInt("status") < 200 || jsonResponse.getInt("status") > 299)) {
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver((TokenObserver) VirtualGymDetailsGroupClasses_ClassesSector.this);
                        requestToReload = 3;
                        // The row is kept for replay while the token refresh runs. Its
                        // confirmadPorProf is left as set, so the resend repeats the same change.
                        itemsToReload.add(item);
                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymDetailsGroupClasses_ClassesSector.this, getApplicationContext(), progressDialog);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    int res = Integer.parseInt(jsonResponse.getString("successUpdateConfirmationStatusOfReserv"));
                    // Any flag other than 1 flips the local mark back. For example, a row set to 1
                    // and answered with 0 returns to 0 and shows the server's message.
                    if (res != 1) {
                        if (item.confirmadPorProf == 1) {
                            item.confirmadPorProf = 0;
                        } else {
                            item.confirmadPorProf = 1;
                        }
                        Toast.makeText(VirtualGymDetailsGroupClasses_ClassesSector.this, jsonResponse.getString("message"), Toast.LENGTH_SHORT).show();
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    // A parse failure or missing flag also flips the mark back and shows a generic
                    // message.
                    if (item.confirmadPorProf == 1) {
                        item.confirmadPorProf = 0;
                    } else {
                        item.confirmadPorProf = 1;
                    }
                    Toast.makeText(VirtualGymDetailsGroupClasses_ClassesSector.this, R.string.VirtualGymDetailsGroupClasses_ClassesSector_23, Toast.LENGTH_SHORT).show();
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                // A network failure flips the mark back in the same way, then redraws the list.
                if (item.confirmadPorProf == 1) {
                    item.confirmadPorProf = 0;
                } else {
                    item.confirmadPorProf = 1;
                }
                Toast.makeText(VirtualGymDetailsGroupClasses_ClassesSector.this, R.string.VirtualGymDetailsGroupClasses_ClassesSector_23, Toast.LENGTH_SHORT).show();
                adapter.notifyDataSetChanged();
            }
        });
    }


    /**
     * Tab-click callback with the clicked position, which tabsTags maps back to a tag. It clears
     * all ticks so bulk actions never carry over between tabs. It then filters the adapter to that
     * list, updates the label and count, and clears the search.
     */
    @Override
    public void action(int position) {
        selectedTab = tabsTags.get(position);

        changebuttonSelectAll(false, false);
        if (selectedTab.equals("tag1")) {
            if (adapter != null) adapter.filter(1);
            textViewTypeHistory.setText(R.string.pre_reservas_desc);
            textViewTypeHistory2.setText(String.valueOf(preReserves));
        } else if (selectedTab.equals("tag2")) {
            if (adapter != null) adapter.filter(2);
            textViewTypeHistory.setText(R.string.reservas_desc);
            textViewTypeHistory2.setText(String.valueOf(reserves));
        } else if (selectedTab.equals("tag3")) {
            if (adapter != null) adapter.filter(3);
            textViewTypeHistory.setText(R.string.lista_de_espera_desc);
            textViewTypeHistory2.setText(String.valueOf(waitList));
        } else if (selectedTab.equals("tag4")) {
            if (adapter != null) adapter.filter(4);
            textViewTypeHistory.setText(R.string.reservas_live);
            textViewTypeHistory2.setText(String.valueOf(onlineReserves));
        }
        if (adapter != null) {
            checkBoxSelectAll.setVisibility(adapter.getCount() == 0 ? View.GONE : View.VISIBLE);
        }
        // Clearing the text fires the TextWatcher, which schedules a debounced filter() unless a
        // cancel is in progress.
        inputSearch.setText("");
        // Drops the debounced filter scheduled by the line above, since the tab filter has already
        // been applied.
        stopDisconnectTimer();
        hideKeyboard();
        // Refreshes the bulk icons and options menu for the new tab and its now-unticked rows.
        checkIfCanCheck();

    }

}
