/*
 * Shows a gym's staff calendar in a WeekView, where the user can open, create, edit, cancel,
 * reopen, archive or delete entries. getAllMobileFilters fetches every filter table in one call.
 * Its last step, getFuncFilter, sets filterDone and drops the visible week, so the loader's onLoad
 * then calls getCalendarAndSchedule for each week key. Each response becomes WeekViewEvents in
 * events, and filterEvents copies the ones that pass the filters and search into eventsFiltered,
 * which onLoad returns. Screens opened from here report back through onActivityResult, which drops
 * week keys so those weeks reload. A response whose status lies outside 200–299 triggers a token
 * refresh, and onTokenChange then replays the call.
 */
package com.syrevan.Academia20;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alamkanak.weekview.DateTimeInterpreter;
import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;
import com.alamkanak.weekview.WeekViewLoader;
import com.syrevan.Academia20.library.DinamicFilterDialog;
import com.syrevan.Academia20.library.Filtro;
import com.syrevan.Academia20.library.ManagerUtilities;
import com.syrevan.Academia20.library.ProgressBuilder;
import com.syrevan.Academia20.library.RestClient;
import com.syrevan.Academia20.library.TipoFiltros;
import com.syrevan.Academia20.library.tokenObserver.Subject;
import com.syrevan.Academia20.library.tokenObserver.TokenObserver;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.Academia20.library.tokenObserver.AccessTokenUtilities;
import cz.msebera.android.httpclient.Header;
import java.io.UnsupportedEncodingException;
import android.graphics.Color;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.GregorianCalendar;
import com.syrevan.Academia20.library.StringUtils;
import java.util.regex.Pattern;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.widget.Button;
import com.syrevan.Academia20.library.ConstantsNew;
import com.syrevan.Academia20.library.LayoutUtilities;
import com.syrevan.Academia20.library.NotificationsUtilites;
import com.squareup.picasso.Picasso;
import com.syrevan.Academia20.library.Constants;
import cz.msebera.android.httpclient.entity.StringEntity;
import java.net.URLEncoder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import java.util.HashSet;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.TimePicker;
import com.syrevan.Academia20.library.ListaPlanoTreino;
import java.util.Observable;
import java.util.TimeZone;

/**
 * Calendar fragment that loads every filter set from one server call and uses them to decide which
 * week-view events are shown and what actions each task or schedule type allows.
 *
 * Week calendar fragment. It loads tasks, task previsions, staff schedules, blocked slots and
 * space bookings for one week into WeekView events, and caches them per week key.
 *
 * Calendar fragment that reacts to week-view event taps and long presses and shows one detail
 * dialog per event. The filter lists are static, so every instance reads the same lookup tables,
 * and they must be filled before any dialog opens.
 */
public class VirtualGymCalendarActivity extends Fragment implements WeekView.EventClickListener, WeekView.EventLongPressListener, WeekView.EmptyViewLongPressListener, TokenObserver, ManagerUtilities.Observer {
    /**
     * Kept from onCreateView so that the client menu built in showDialog through ManagerUtilities
     * can inflate its views with the fragment's own inflater.
     */
    LayoutInflater inflater;

    /**
     * View modes compared in onOptionsItemSelected to skip a switch to the mode already shown, and
     * in interpretDate to shorten weekday names in the seven-day view.
     */
    private static final int TYPE_DAY_VIEW = 1;
    private static final int TYPE_THREE_DAY_VIEW = 2;
    private static final int TYPE_WEEK_VIEW = 3;
    /**
     * Added to the ids of staff schedule rows (type "AG") so they can share one event list with
     * tasks. For example, schedule id 42 becomes event id 10000042. The edit button and
     * deleteEvent subtract it again before sending the id to the server.
     */
    private static final int DISP_ID_CORRETION = 10000000;
    /**
     * Added to the ids of blocked slots (type "B"). For example, block id 42 becomes event id
     * 20000042. The edit button and deleteBlock subtract it before the id is sent back.
     */
    private static final int BLOCK_ID_CORRETION = 20000000;
    /**
     * Added to task ids whose row has type "1", which become "TT" events. The task editor,
     * toggleArchive, reopenTask and cancelTask subtract it. For example, event id 30000015 is sent
     * as task 15.
     */
    private static final int TEMP_TASK_ID_CORRETION = 30000000;
    /**
     * Added to the idGabinetes of space bookings (type "S") to form the event id. The raw
     * idGabinetes is also stored in the detail map, and filterEvents reads that value rather than
     * subtracting this offset.
     */
    private static final int SPACES_TASK_ID_CORRETION = 40000000;

    /**
     * Filled by allFilters from the server's "allFilters" array and keyed by tableName. If two
     * filter types share a tableName, only the last one stays in this map, while the allFilters
     * list keeps both.
     */
    private HashMap<String, TipoFiltros> allFiltersByTableName;// todos os filtros (usados para a dinamized)
    /**
     * Each list holds one Filtro per selectable value of a filter table. The employee list can
     * grow later, when a loaded week names an employee that is not in it yet.
     */
    private HashMap<String, List<Filtro>> dynamicFilterKeys;    // variavel que contem a lista associada á chave que identifica a label do filtro
    /**
     * The table name maps to an id-to-active map that mirrors the Filtro.active flags of the
     * matching list in dynamicFilterKeys. filterEvents reads it for every event, and
     * displayChoosenFitler rewrites it from the server's filterDetails.
     */
    private HashMap<String, HashMap<Integer, Boolean>> dynamicFilter; // hahmap que associa ao nome da coluna a lista de ids que estão ativos, para depois poder associar o estado dos filtros aos eventos
    /**
     * saveFilterList sets every table seen for the first time to true. The map is emptied together
     * with the other filter maps in onCreateView.
     */
    private HashMap<String, Boolean> dynamicSelectAll;// variavel que contem a informação do estado do check de cada label

    /**
     * Maps a role description to its cod_cargo. filterEvents uses it to turn a task's
     * cargoResponsavel text into the id that the role filter is keyed by. When two roles share a
     * description, the last one read wins.
     */
    public HashMap<String, Integer> cargosId;
    /**
     * Per-kind id-to-active maps rebuilt by getDispFilter, getFuncFilter, getTaskFilter,
     * getConfirmFilter and getCargoFilter on each filter load.
     */
    public HashMap<Integer, Boolean> filtroDisp, filtroFunc, filtroTarefas, filtroConfirm, filtroCargos;
    /**
     * These lists are static, so every instance of the fragment reads the same ones.
     * filtrosDispKeys and filtrosFuncKeys feed addDisp and the schedule edit button.
     * filtrosTarefasKeys supplies the per-task-type permissions read in showDialog.
     */
    public static List<Filtro> filtrosDispKeys, filtrosFuncKeys, filtrosTarefasKeys;
    /**
     * Rebuilt on each filter load by getConfirmFilter and getCargoFilter.
     */
    private List<Filtro> filtrosConfirmKeys, filtrosCargosKeys;
    /**
     * Set only when a response reports an expired or refused token. The fragment then registers
     * itself on it as an observer so that onTokenChange receives the refresh result.
     */
    private Subject mAccessTokenUtilities;
    private boolean selectAllFunc;
    /**
     * Reset by importarAssets and by NameObserver when the gym changes. selectAllDisp starts false
     * and the other flags start true.
     */
    private Boolean selectAllDisp, selectAllTarefas, selectAllConfirm, selectAllCargos;
    /**
     * requestToReload records which call to replay after a token refresh. 1 reloads the filters, 6
     * reloads a week, 7 cancels a task, 8 deletes a schedule, 9 deletes a block and 10 reopens a
     * task. For code 6, yearToReload and monthToReload hold the week's arguments.
     */
    private Integer requestToReload = null, yearToReload = null, monthToReload = null;
    /**
     * The task detail map to replay for codes 7 and 10.
     */
    private HashMap<String, String> itemToReload = null;
    /**
     * The schedule or block event to replay for codes 8 and 9.
     */
    private WeekViewEvent eventToReload = null;
    /**
     * Every filter type in server order. displayChoosenFitler marks types active from a saved
     * custom filter, and filterEvents scans this list for the types without a table.
     */
    private ArrayList<TipoFiltros> allFilters;
    /**
     * Set true at the end of getFuncFilter, once every filter table is loaded.
     * getCalendarAndSchedule sends nothing while it is false, and NameObserver clears it before
     * reloading the filters.
     */
    private boolean filterDone = false;
    /**
     * Counts down on each successful week load, and filterEvents runs once it reaches zero.
     * Starting from 3, the first two successful loads only store their events in events. The third
     * load filters everything stored so far, and from then on each load filters at once.
     */
    private int n = 3;
    /**
     * Text typed in inputSearch. When it parses as an integer, filterEvents matches it against the
     * member number instead of the name.
     */
    private String searchTerm = "";
    /**
     * The event detail dialog. showDialog creates it once and reuses it afterwards, and
     * importarAssets sets it back to null when the view is rebuilt.
     */
    private Dialog dialog;
    /**
     * Parallel lists from getAllFilterByEmployeeAndTypeAux: the description at index i belongs to
     * the custom filter id at the same index.
     */
    ArrayList<String> customFilterDescs;
    ArrayList<Integer> customFilterID;

    HorizontalScrollView horizontalScrollView;
    private ImageView imageViewCancelSearch;
    ImageView imageViewFilterList;
    private EditText inputSearch;
    LinearLayout linearLayoutPinned;
    public WeekView mWeekView;
    /**
     * Member-number bounds from the filter response. filterEvents compares numSocio with them,
     * using strict inequalities, to tell employee, guest and other clients apart.
     */
    Integer maxNumSocioEmployee;
    Integer maxNumSocioGuest;
    Integer minNumSocioEmployee;
    Integer minNumSocioGuest;
    private SharedPreferences prefs;
    private ProgressBuilder progressDialog;
    private RelativeLayout relativeLayoutMoreFilters;
    private RelativeLayout relativeLayoutSearch;
    TextView textViewClose;
    private TextView textViewSearch;
    /**
     * The app starts in the three-day view. The menu handlers compare against this value and
     * update it.
     */
    private int mWeekViewType = TYPE_THREE_DAY_VIEW;
    /**
     * Week key to in-flight flag. onLoad starts no second request for a week whose flag is true.
     * The flag is set true when a request starts and set false or removed when the data arrives or
     * the request fails.
     */
    private HashMap<String, Boolean> eventsAreLoading = new HashMap<>();
    /**
     * Unfiltered events per week key, in the form year followed by week number, for example
     * "202412". filterEvents rebuilds eventsFiltered from this map.
     */
    private HashMap<String, List<WeekViewEvent>> events = new HashMap<>();
    /**
     * What the loader hands to the WeekView. Removing a key and calling notifyDatasetChanged makes
     * onLoad fetch that week again from the server.
     */
    private HashMap<String, List<WeekViewEvent>> eventsFiltered = new HashMap<>();
    /**
     * Number of task types with addTask 1 or 2. When it is zero, add skips the choice between
     * schedule and task and opens schedule creation directly.
     */
    private Integer nTasksToCreate = 0;
    /**
     * Registered on MainActivity's ms in onResume and removed in onPause, so gym changes reach the
     * fragment only while it is resumed.
     */
    private NameObserver nob = new NameObserver();
    String actionBarMenu = "";

    /**
     * Callbacks from DinamicFilterDialog. confirm runs after the user applies the dynamic filters,
     * and goBack runs when the user steps back to the list of saved filters.
     */
    DinamicFilterDialog.ConfirmInterface confirmInterface = new DinamicFilterDialog.ConfirmInterface() {
        @Override
        public void confirm() {
            // Switches the filter icon to the look that means no custom filter is selected. The
            // lines that follow drop currentFilter, so the next week request carries no idFiltros.
            imageViewFilterList.setBackgroundResource(R.drawable.circle_white);
            imageViewFilterList.setImageResource(R.drawable.filtros_selec_18);
            setPinnedFilters();
            currentFilter = null;
            actionBarMenu = getString(R.string.VirtualGymCalendarActivity_1);
            // Recomputes the task status and gym strings from the filters just chosen, for the
            // comparison that follows.
            String[] stringArrays = getStringArrays();
            // same gym and task status: filter the events already loaded, otherwise reload the week
            if (fk_idGinasio.equals(stringArrays[1]) && statusTarefas.equals(stringArrays[0])) {
                ((MainActivity) getActivity()).setActionBarTitle(actionBarMenu);
                // Only the local filters changed, so the events already loaded are filtered again
                // without asking the server.
                filterEvents();
            } else {
                // The server-side parameters changed. The visible week is dropped so onLoad
                // requests it again, and getCalendarAndSchedule stores the new gym and status
                // strings when it sends the request.
                Calendar cal = mWeekView.getFirstVisibleDay();
                Integer m = cal.get(Calendar.WEEK_OF_YEAR);
                String mounth = "" + weekYear(cal) + m;
                eventsFiltered.remove(mounth);
                mWeekView.notifyDatasetChanged();
            }
        }

        @Override
        public void goBack() {
            // Reopens the full-screen list of saved filters that the dynamic dialog was started
            // from.
            showAllFilters();
        }
    };

    WeekViewLoader mWeekViewLoader = new WeekViewLoader() {
        @Override
        public double toWeekViewPeriodIndex(Calendar instance) {
            // The period index counts the weeks (Monday to Sunday) from the week of 1 January
            // 1970, so the view's period - 1 and period + 1 are the weeks before and after, also
            // across a year's end.
            Calendar day = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
            // clear resets the time fields, so the period index depends only on the calendar date
            // and not on the time of day or on a daylight-saving shift. Using UTC keeps each day
            // exactly 86400000 ms long.
            day.clear();
            day.set(instance.get(Calendar.YEAR), instance.get(Calendar.MONTH), instance.get(Calendar.DAY_OF_MONTH));
            // A worked trace: 1 January 1970, a Thursday, is day 0, and (0 + 3) / 7 floors to 0.
            // Sunday 4 January is day 3, and (3 + 3) / 7 still gives 0. Monday 5 January is day 4,
            // and (4 + 3) / 7 gives 1. The + 3 therefore makes each index start on a Monday.
            return Math.floor((day.getTimeInMillis() / 86400000L + 3) / 7.0);
        }

        @Override
        public List<? extends WeekViewEvent> onLoad(int periodIndex, Boolean load) {
            // Reverses toWeekViewPeriodIndex: the Monday of that week (5 January 1970 is in week
            // 1), whose week-based year and week number make the key of eventsFiltered and
            // eventsAreLoading, for example year 2024 and week 12 give "202412".
            Calendar monday = Calendar.getInstance();
            monday.clear();
            // For period 1 this gives day 5 of January 1970, the Monday that starts period 1. The
            // calendar is lenient, so a day number beyond 31 rolls forward: period 2 gives 12
            // January, and larger periods reach later years.
            monday.set(1970, Calendar.JANUARY, 7 * periodIndex - 2);
            // weekYear is used rather than YEAR so that a Monday in late December that belongs to
            // week 1 gets the next year's key. This matches the key that the other reload paths
            // build.
            int year = weekYear(monday);
            int week = monday.get(Calendar.WEEK_OF_YEAR);
            try {
                // RestClient.lang has the form language_country, for example "pt_PT". Any failure
                // while splitting it, such as a missing country part, falls back to pt_PT.
                // Calendars and formatters created after this call use the locale's rules.
                Locale.setDefault(new Locale(RestClient.lang.split("_")[0], RestClient.lang.split("_")[1]));
            } catch (Exception e) {
                Locale.setDefault(new Locale("pt", "PT"));
            }
            String key = "" + year + week;
            Boolean hasData = eventsFiltered.containsKey(key);
            // containsKey is checked first so that a week never requested counts as not loading
            // instead of failing on a null Boolean.
            Boolean isLoading = eventsAreLoading.containsKey(key) && eventsAreLoading.get(key);
            List<WeekViewEvent> eventsNew;
            // A cached week is returned as it is, and its loading flag is cleared.
            if (hasData) {
                eventsNew = eventsFiltered.get(key);
                eventsAreLoading.put(key, false);
            } else if (!isLoading) {
                eventsNew = new ArrayList<>();
                getCalendarAndSchedule(year, week);
            } else {
                eventsNew = new ArrayList<>();
            }
            return eventsNew;
        }
    };

    /**
     * The id of the selected saved filter, sent as idFiltros. null means no saved filter is
     * selected, and lastCalledFilter keeps the value used in the last request.
     */
    Integer currentFilter = null;
    /**
     * The server's default saved filter. setPinnedFilters places it first and keeps it from being
     * unpinned or replaced by itself.
     */
    Integer predefined = null;
    /**
     * The gym id list and task status list sent with the last week request. confirm compares new
     * values against them to choose between filtering locally and reloading.
     */
    String fk_idGinasio = "";
    String statusTarefas = "";
    /**
     * The progress dialog opens only for the first week request, so later scrolling loads weeks in
     * the background.
     */
    boolean firstTimeLoad = true;
    /**
     * Id of a schedule event to open once loaded, compared with the offset id from getId.
     *
     * Remembered ids of the last opened availability event or task, set on every showDialog call
     * and cleared when the detail dialog is dismissed or cancelled.
     */
    Long idToOpen = null;
    /**
     * When a week reload rebuilds a task with the same idTarefa and data_tarefa,
     * getCalendarAndSchedule calls showDialog again. An open task dialog therefore shows fresh
     * data after an edit. dismissDialog and a cancel of the dialog clear these values.
     */
    String idTarefaToOpen = null;
    String data_tarefaToOpen = null;
    /**
     * A copy of currentFilter taken when each week request starts. It decides the filter icon's
     * look, the highlight of the pinned chips and where the pinned bar scrolls to.
     */
    Integer lastCalledFilter = 0;
    /**
     * Parallel lists rebuilt by setPinnedFilters: the row view at index i holds the chip at the
     * same index. scrollToAPinnedFilter walks them together.
     */
    ArrayList<View> allPinnedView = new ArrayList<>();
    ArrayList<TextView> allPinned = new ArrayList<>();
    /**
     * Set only while null, so it keeps the first pinned row ever inflated. Scroll offsets in
     * scrollToAPinnedFilter are measured from its left edge.
     */
    View firstView = null;

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.calendar, container, false);
        this.inflater = inflater;

        // The masked screenLayout value is the screen size class. Large and extra-large screens
        // are locked to landscape, and smaller screens are locked to portrait.
        int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        boolean isTablet = screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        if (isTablet) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // A single progress dialog shared by the filter load, the week loads and the actions
        // started from the event dialog.
        progressDialog = new ProgressBuilder(getActivity(),getString(R.string.VirtualGymTaskEditorActivity_21));

        actionBarMenu = this.getString(R.string.VirtualGymCalendarActivity_1);

        // Clears data left by an earlier view of this fragment instance, so weeks and filter
        // tables from before are not mixed with the new load.
        if (events != null) events.clear();
        if (allFilters != null) allFilters.clear();
        if (allFiltersByTableName != null) allFiltersByTableName.clear();
        if (dynamicFilterKeys != null) dynamicFilterKeys.clear();
        if (dynamicFilter != null) dynamicFilter.clear();
        if (dynamicSelectAll != null) dynamicSelectAll.clear();

        // This must run before mWeekView is used below and before getAllMobileFilters, because it
        // binds mWeekView and the search and filter views.
        importarAssets(rootView);
        prefs = this.getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        // Asynchronous. Until it finishes, filterDone stays false and getCalendarAndSchedule sends
        // nothing, so the first weeks appear only once getFuncFilter drops the visible week.
        getAllMobileFilters();

        setHasOptionsMenu(true);

        // Set an action when any event is clicked.
        mWeekView.setOnEventClickListener(this);

        // The week view has infinite scrolling horizontally.
        mWeekView.setWeekViewLoader(mWeekViewLoader);
        // A long press on an empty slot goes to onEmptyViewLongPress, which offers to create an
        // entry at the pressed time.
        mWeekView.setEventLongPressListener(this);
        mWeekView.setEmptyViewLongPressListener(this);

        Date date = new Date();
        Double hour = Double.valueOf(date.getHours());
        // Scrolls so that the view opens two hours before the current hour. For example, at 14:35
        // the view starts at 12:00.
        mWeekView.goToHour(hour - 2);

        // Set up a date time interpreter to interpret how the date and time will be formatted in
        // the week view. This is optional.
        setupDateTimeInterpreter(false);
        ((MainActivity) getActivity()).setActionBarTitle(actionBarMenu);
        return rootView;
    }

    @Override
    public void onResume() {
        // Called on every return to the fragment, so the observer registration and the reload
        // check that follow run each time.
        super.onResume();
        MainActivity ma = ((MainActivity) getActivity());

        // Lets NameObserver reload filters and events when the gym selected in MainActivity
        // changes. onPause removes it again.
        ma.ms.addObserver(nob);

        // "reloadMounth" holds a week key written when a task is cancelled from the dialog. The
        // value "-" means nothing is pending.
        String mounth = prefs.getString("reloadMounth", "-");

        if (!mounth.equals("-")){
            // The key is removed before the reload, so the request happens once even if onResume
            // runs again.
            prefs.edit().remove("reloadMounth").commit();
            eventsFiltered.remove(mounth);
            mWeekView.notifyDatasetChanged();
        }

        // Applies the app language again, since another screen may have changed the default
        // locale. Failures are ignored here.
        try {
            Locale.setDefault(new Locale(RestClient.lang.split("_")[0], RestClient.lang.split("_")[1]));
        } catch (Exception e) {}
    }

    @Override
    public void onPause() {
        super.onPause();
        ((MainActivity) getActivity()).ms.deleteObserver(nob);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes 200 and 400 are schedule and task creation, 300 is schedule or block
        // editing, and 500 is task editing. Result code 101 means something was saved. Only these
        // combinations reach this branch.
        if ((requestCode == 300 || requestCode == 200 || requestCode == 400 || requestCode == 500) && resultCode == 101) {
            // The first visible day's week and the following one are both dropped, because a view
            // starting mid-week can show days of the next week.
            Calendar cal = mWeekView.getFirstVisibleDay();

            Integer m = cal.get(Calendar.WEEK_OF_YEAR);
            String mounth = "" + weekYear(cal) + m;
            eventsFiltered.remove(mounth);
            // The next week's key, which at a year's end is week 1 of the next year.
            cal.add(Calendar.DATE, 7);
            mounth = "" + weekYear(cal) + cal.get(Calendar.WEEK_OF_YEAR);
            eventsFiltered.remove(mounth);
            mWeekView.notifyDatasetChanged();
        } else {
            // The task-closing screen returns 601 after closing a task. The detail dialog is then
            // dismissed, since the task it shows has changed.
            if ((requestCode == 600 && resultCode == 601)) {
                Calendar cal = mWeekView.getFirstVisibleDay();

                if(cal!=null)
                {
                    Integer m = cal.get(Calendar.WEEK_OF_YEAR);
                    String mounth = "" + weekYear(cal) + m;
                    eventsFiltered.remove(mounth);
                    mWeekView.notifyDatasetChanged();
                    dismissDialog();
                }
            }
            // Any other result, including a task edit left without saving, closes the progress
            // dialog. The task editor opens that dialog without a timeout.
            progressDialog.dismissProgressDialog();
        }
    }

    private void dismissDialog()
    {
        // Only when a dialog exists are the remembered ids cleared, so a reload does not reopen a
        // dialog the user closed. The dialog object itself is kept for reuse.
        if(dialog!= null){
            dialog.dismiss();
            data_tarefaToOpen = null;
            idTarefaToOpen = null;
            idToOpen = null;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        getActivity().getMenuInflater().inflate(R.menu.calendar_menu_new, menu);

        // The dynamic-filter menu item is hidden here. The same dialog is reached through the
        // filter icon, and the menu case for it still exists.
        MenuItem item = menu.findItem(R.id.action_filter2);
        item.setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean r = false;
        // Get item selected and deal with it
        int id = item.getItemId();
        // The interpreter is rebuilt for every menu item. Weekday names shrink to one letter when
        // the week view item is chosen or when the week view is already active.
        setupDateTimeInterpreter(id == R.id.action_week_view);
        switch (id) {
            case R.id.action_search:
                // The search bar and the pinned-filter bar share one spot, so showing one hides
                // the other.
                if (relativeLayoutSearch.getVisibility() == View.VISIBLE) {
                    relativeLayoutSearch.setVisibility(View.GONE);
                    relativeLayoutMoreFilters.setVisibility(View.VISIBLE);
                } else {
                    relativeLayoutSearch.setVisibility(View.VISIBLE);
                    relativeLayoutMoreFilters.setVisibility(View.GONE);
                }
                r = true;
                break;
            case R.id.add_task:
                // A null time makes add use the current date and time.
                add(null);
                r = true;
                break;

            case R.id.action_today:
                mWeekView.goToToday();
                r = true;
                break;
            case R.id.action_GoTo:
                showDatePicker();
                r = true;
                break;
            case R.id.action_filter2:
                DinamicFilterDialog dinamicalFilter = new DinamicFilterDialog(confirmInterface, this.getActivity(), dynamicFilterKeys, dynamicFilter, allFilters);
                dinamicalFilter.showFilterDialog();
                r = true;
                break;
            case R.id.action_day_view:
                // The day is read before the visible-day count changes and restored after it, so
                // switching modes keeps the same first day. goToHour again moves the view to two
                // hours before now.
                if (mWeekViewType != TYPE_DAY_VIEW) {
                    item.setChecked(!item.isChecked());
                    mWeekViewType = TYPE_DAY_VIEW;
                    mWeekView.setNumberOfVisibleDays(1);
                    mWeekView.setColumnGap((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
                    mWeekView.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
                    mWeekView.setEventTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
                    Calendar aux = Calendar.getInstance();
                    aux.setTime(mWeekView.getFirstVisibleDay().getTime());

                    Date date = new Date();
                    Double hour = Double.valueOf(date.getHours());
                    mWeekView.goToHour(hour - 2);

                    mWeekView.goToDate(aux);
                }
                r = true;
                break;
            case R.id.action_three_day_view:
                // Same steps as the day view, with three visible days and the same 8 dp gap and 12
                // sp text.
                if (mWeekViewType != TYPE_THREE_DAY_VIEW) {
                    item.setChecked(!item.isChecked());
                    mWeekViewType = TYPE_THREE_DAY_VIEW;
                    mWeekView.setNumberOfVisibleDays(3);
                    mWeekView.setColumnGap((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
                    mWeekView.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
                    mWeekView.setEventTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));

                    Calendar aux = Calendar.getInstance();
                    aux.setTime(mWeekView.getFirstVisibleDay().getTime());

                    Date date = new Date();
                    Double hour = Double.valueOf(date.getHours());
                    mWeekView.goToHour(hour - 2);

                    mWeekView.goToDate(aux);
                }
                r = true;
                break;
            case R.id.action_week_view:
                // Seven visible days need a narrower 2 dp gap and 10 sp text for the columns to
                // fit.
                if (mWeekViewType != TYPE_WEEK_VIEW) {
                    item.setChecked(!item.isChecked());
                    mWeekViewType = TYPE_WEEK_VIEW;
                    mWeekView.setNumberOfVisibleDays(7);
                    mWeekView.setColumnGap((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
                    mWeekView.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
                    mWeekView.setEventTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
                    Calendar aux = Calendar.getInstance();
                    aux.setTime(mWeekView.getFirstVisibleDay().getTime());

                    Date date = new Date();
                    Double hour = Double.valueOf(date.getHours());
                    mWeekView.goToHour(hour - 2);

                    mWeekView.goToDate(aux);
                }
                r = true;
                break;
            case R.id.action_reload:
                // Drops only the first visible day's week, so onLoad fetches that week again from
                // the server.
                Calendar cal = mWeekView.getFirstVisibleDay();

                Integer m = cal.get(Calendar.WEEK_OF_YEAR);
                String mounth = "" + weekYear(cal) + m;
                eventsFiltered.remove(mounth);
                mWeekView.notifyDatasetChanged();
                r = true;
                break;
            default:
                // Any other item id is looked up among the saved custom filter ids. A match clears
                // the search, selects the filter and reloads the visible week.
                if (customFilterDescs != null) {
                    for (int i = 0; i < customFilterDescs.size(); i++) {
                        if (customFilterID.get(i) == id) {
                            // Clearing the search text fires the TextWatcher in importarAssets,
                            // which runs filterEvents with an empty term before the reload.
                            inputSearch.setText("");

                            currentFilter = id;
                            actionBarMenu = customFilterDescs.get(i) ;
                            ((MainActivity) getActivity()).setActionBarTitle(actionBarMenu);

                            Calendar cal1 = mWeekView.getFirstVisibleDay();
                            Integer m1 = cal1.get(Calendar.WEEK_OF_YEAR);
                            String mounth1 = "" + weekYear(cal1) + m1;
                            eventsFiltered.remove(mounth1);
                            mWeekView.notifyDatasetChanged();

                            // The break leaves only the loop. The call to
                            // super.onOptionsItemSelected that follows still runs, and its result
                            // is returned.
                            break;
                        }
                    }
                }
                r = super.onOptionsItemSelected(item);
                break;
        }
        return r;


    }

    @Override
    public void onEmptyViewLongPress(Calendar time) {
        add(time);
    }

    private void add(Calendar time) {
        // A null time, as passed from the menu, means now.
        if (time == null) {
            time = Calendar.getInstance();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        final List<String> list = new ArrayList<>();
        list.add(getString(R.string.VirtualGymCalendarActivity_7));
        list.add(getString(R.string.VirtualGymCalendarActivity_8));

        final Calendar finalTime = time;
        // The list index picks the kind of entry: index 0 creates a staff schedule and index 1
        // creates a task.
        builder.setTitle(R.string.VirtualGymCalendarActivity_9)
                .setItems(list.toArray(new CharSequence[list.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    @SuppressLint("SetTextI18n")
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        if (which == 0) {
                            //Disponibilidade
                            addDisp(finalTime);
                        } else if (which == 1) {
                            //Tarefa
                            addTask(finalTime);
                        }
                    }
                });
        // When the user may create no task type, the choice would hold only one useful option, so
        // schedule creation opens directly.
        if (nTasksToCreate == 0) {
            addDisp(time);
        } else builder.create().show();
    }


    public void addDisp(Calendar time) {
        // Both lists are null until the first filter load finishes. Until then this method does
        // nothing.
        if (filtrosDispKeys != null && filtrosFuncKeys != null) {
            SimpleDateFormat mformat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            JSONArray arrayDisp = new JSONArray();
            for (Filtro t : filtrosDispKeys) {
                // Schedule type 3 is left out. getDispFilter gives it no permissions, so it can
                // never be offered for creation.
                if (t.id != 3) {
                    if (t.add) {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("id", t.id);
                            jsonObject.put("desc", t.desc);
                            // "days" carries maxDiasCriar, the day limit the creation screen
                            // applies to this schedule type.
                            jsonObject.put("days", t.addTime);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        arrayDisp.put(jsonObject);
                    }
                }
            }

            JSONArray arrayFunc = new JSONArray();
            for (Filtro t : filtrosFuncKeys) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("id", t.id);
                    jsonObject.put("desc", t.desc);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Every employee from getFuncFilter starts active, and so does every employee
                // added while weeks load. Entries later switched off are not offered.
                if (t.active) arrayFunc.put(jsonObject);
            }

            Intent adicionarDisponibilidade = new Intent(this.getContext(), VirtualGymCreateEventActivity.class);
            // The start is sent as "yyyy-MM-dd HH:mm", for example "2024-03-04 09:30".
            adicionarDisponibilidade.putExtra("date", mformat.format(time.getTime()));
            adicionarDisponibilidade.putExtra("arrayDisp", arrayDisp.toString());
            adicionarDisponibilidade.putExtra("arrayFunc", arrayFunc.toString());
            adicionarDisponibilidade.putExtra("edit", false);

            // The result comes back to onActivityResult with request code 200. Result 101 there
            // reloads the visible weeks.
            startActivityForResult(adicionarDisponibilidade, 200);
        }
    }

    public void addTask(Calendar time) {
        SimpleDateFormat mformat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        int countNumberGyms = 0;
        String currentGym = "";
        // Counts the gyms selected in the gym filter. Only when exactly one is selected is its
        // description passed as currentGym, so the editor can preset it.
        for (Filtro t : dynamicFilterKeys.get("relacaoFiltrosGinasios")) {
            if (t.active) {
                countNumberGyms++;
                currentGym = t.desc;
            }
        }
        Intent adicionarTarefa = new Intent(this.getContext(), VirtualGymTaskEditorActivity.class);
        adicionarTarefa.putExtra("edit", false);
        if (countNumberGyms == 1) {
            adicionarTarefa.putExtra("currentGym", currentGym);
        }
        adicionarTarefa.putExtra("date", mformat.format(time.getTime()));
        // The calling class name goes along as "classFrom", so the editor knows it was opened from
        // this calendar.
        adicionarTarefa.putExtra("classFrom",this.getClass().toString());

        // Request code 400 routes the result through onActivityResult. Result 101 there drops the
        // visible weeks.
        startActivityForResult(adicionarTarefa, 400);
    }

    @Override
    public void onEventClick(WeekViewEvent event, RectF eventRect) {
        // The event's own detail map and times drive the dialog, and the event object itself is
        // passed on for the edit and delete buttons.
        showDialog(this.getActivity(), event.getStartTime(), event.getEndTime(), event.getName(), event.getTaskDetails(), event);
    }

    @Override
    public void onEventLongPress(WeekViewEvent event, RectF eventRect) {

    }

    private void setupDateTimeInterpreter(final boolean shortDate) {
        mWeekView.setDateTimeInterpreter(new DateTimeInterpreter() {
            @Override
            public String interpretDate(Calendar date) {
                // The weekday name follows the default locale set from RestClient.lang. For
                // example, a Monday in an English locale gives "Mon".
                SimpleDateFormat weekdayNameFormat = new SimpleDateFormat("EEE", Locale.getDefault());
                String weekday = weekdayNameFormat.format(date.getTime());
                SimpleDateFormat format = new SimpleDateFormat(" d/M", Locale.getDefault());

                // Keep only the first letter of the week day name.
                if (shortDate)
                    weekday = String.valueOf(weekday.charAt(0));
                else if (mWeekViewType == TYPE_WEEK_VIEW)
                    weekday = String.valueOf(weekday.charAt(0));
                // For example, a Monday, 3 March, gives "MON 3/3" in the three-day view and "M
                // 3/3" in the week view.
                return weekday.toUpperCase() + format.format(date.getTime());
            }


            @Override
            public String interpretTime(int hour) {
                // Pads single-digit hours: 7 becomes "07:00", and 13 stays "13:00".
                if (hour <= 9) {
                    return "0" + hour + ":00";
                } else
                    return hour + ":00";
            }
        });
    }

    public void getAllMobileFilters(){

        // The progress dialog stays open until the first week is filtered, or until an error
        // closes it.
        progressDialog.showProgressDialog();
        RequestParams params = new RequestParams();
        // The gym id is stored under a preference key equal to the current gym's name, so two
        // lookups are needed.
        String nomeGinasio = prefs.getString("ginasioActual", "");
        String idGinasio = prefs.getString(nomeGinasio, "");
        params.put("fk_idGinasio", idGinasio);
        params.put("numFuncionario",prefs.getString("numFuncionario",""));
        params.put("cod_cargo",prefs.getString("cod_cargo",""));
        params.put("idAreas",2);

        // Each request reads the stored access token again, so a token refreshed through
        // onTokenChange is used on the retry.
        com.syrevan.Academia20.library.RestClient.currentToken = this.getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        com.syrevan.Academia20.library.RestClient.get("apiDynamicFilters.php?method=getAllMobileFilters", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                //get JSON
                String stringResponse = "";
                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);

                    // The server can report an expired token inside a successful HTTP response.
                    // Such a status starts a refresh with requestToReload 1, and onTokenChange
                    // reruns this method afterwards.
                    if (jsonResponse.has("status")  &&  (jsonResponse.getInt("status") < 200 || jsonResponse.getInt("status") > 299)){
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymCalendarActivity.this);
                        requestToReload = 1;
                        ((AccessTokenUtilities) mAccessTokenUtilities ).generateAccessToken(getActivity(),getContext(),progressDialog);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                JSONObject jsonResponse;
                try {
                    jsonResponse = new JSONObject(stringResponse);
                    // A missing success flag throws, and the catch that follows shows the
                    // communication error.
                    Integer res = jsonResponse.getInt("successGetAllMobileFilters");

                    // The task editor keeps its task type lists in static fields. They are emptied
                    // here so types from a previous gym or session do not remain.
                    if(VirtualGymTaskEditorActivity.todosTiposTarefas != null && VirtualGymTaskEditorActivity.todosTiposTarefasDescs != null) {
                        VirtualGymTaskEditorActivity.todosTiposTarefas.clear();
                        VirtualGymTaskEditorActivity.todosTiposTarefasDescs.clear();
                    } else {
                        VirtualGymTaskEditorActivity.todosTiposTarefas = new ArrayList<>();
                        VirtualGymTaskEditorActivity.todosTiposTarefasDescs = new ArrayList<>();
                    }

                    // The order of the calls that follow matters. allFilters creates the per-table
                    // maps that displayChoosenFitler and filterEvents read. The custom filters
                    // must be parsed before the title lookup. getFuncFilter must come last,
                    // because it sets filterDone and triggers the first week load.
                    if (res == 1) {
                        //get calendar uteys
                        minNumSocioEmployee = jsonResponse.getInt("minNumSocioEmployee");
                        maxNumSocioEmployee = jsonResponse.getInt("maxNumSocioEmployee");
                        minNumSocioGuest = jsonResponse.getInt("minNumSocioGuest");
                        maxNumSocioGuest = jsonResponse.getInt("maxNumSocioGuest");
                        // A default saved filter becomes the one selected, so the first week
                        // request already carries it.
                        if (jsonResponse.has("predefined")) {
                            currentFilter = jsonResponse.getInt("predefined");
                            predefined = jsonResponse.getInt("predefined");
                        }
                        allFilters(jsonResponse);

                        getAllFilterByEmployeeAndTypeAux(jsonResponse);
                        // Sets the action bar title to the selected filter's description. When
                        // currentFilter is null, nothing matches and the title stays as it was.
                        for (int i = 0; i < customFilterDescs.size(); i++) {
                            if (customFilterID.get(i).equals(currentFilter)) {
                                actionBarMenu = customFilterDescs.get(i);
                                if(getActivity() != null) {
                                    ((MainActivity) getActivity()).setActionBarTitle(actionBarMenu);
                                }
                                break;
                            }
                        }


                        getTaskFilter(jsonResponse);
                        getDispFilter(jsonResponse);
                        getCargoFilter(jsonResponse);
                        getConfirmFilter(jsonResponse);
                        getFuncFilter(jsonResponse);

                        setPinnedFilters();
                    } else {
                        // The server answered but reported failure. Its message is shown, and
                        // getActivity is checked because the fragment may have been detached while
                        // the request ran.
                        progressDialog.dismissProgressDialog();
                        if(getActivity() != null) {
                            showAlertDialogMessage(getString(R.string.no_comunication), jsonResponse.getString("message"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    progressDialog.dismissProgressDialog();
                    if(getActivity() != null) {
                        showAlertDialogMessage(getString(R.string.no_comunication),getString(R.string.no_comunication_message));
                    }
                }

                // Runs after success and after failure, so the options menu is rebuilt from the
                // state just loaded.
                if(getActivity() != null) {
                    getActivity().invalidateOptionsMenu();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // A network or HTTP failure leaves filterDone false, so no week is requested until
                // the filters load successfully.
                progressDialog.dismissProgressDialog();
                if(getActivity() != null) {
                    showAlertDialogMessage(getString(R.string.no_comunication),getString(R.string.no_comunication_message));
                }
            }
        });
    }

    public void getAllFilterByEmployeeAndTypeAux(JSONObject jsonObject) throws JSONException{

        // New lists replace the old ones on each load. A missing
        // "getAllFilterByEmployeeAndTypeAux" array throws, and the caller's catch then shows the
        // error.
        customFilterDescs = new ArrayList<>();
        customFilterID = new ArrayList<>();
        JSONArray jsonArray = jsonObject.getJSONArray("getAllFilterByEmployeeAndTypeAux");

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject obj = jsonArray.getJSONObject(i);

            customFilterDescs.add(obj.getString("descricao"));
            customFilterID.add(obj.getInt("idFiltros"));

        }
        if(getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }

    }

    private void allFilters(JSONObject jsonObject) throws JSONException {

        allFilters = new ArrayList<>();
        // Both the list and the map are rebuilt on each load. The per-table lists and maps filled
        // through saveFilterList are created only when missing and are emptied in onCreateView.
        allFiltersByTableName = new HashMap<>();
        JSONArray jsonArray = jsonObject.getJSONArray("allFilters");

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject obj = jsonArray.getJSONObject(i);

            TipoFiltros tipoFiltros = new TipoFiltros(obj.getInt("idTiposFiltro"),obj.getString("descricao"), obj.getString("tableName"),obj.getString("widgetTypeTag"));

            // The space filter type starts active. filterEvents then shows a booking only when its
            // space is selected, until displayChoosenFitler sets the state from a saved filter.
            if(obj.getString("tableName").equals("relacaoFiltrosGabinetes"))
                tipoFiltros.active = true;

            allFilters.add(tipoFiltros);
            allFiltersByTableName.put(obj.getString("tableName"), tipoFiltros);

            // org.json returns a JSON null read with getString as the text "null". Types without a
            // table get no value list here, and their value arrives later as text in
            // filterDetails' otherFilter.
            if(!tipoFiltros.tableName.equals("null")) {
                saveFilterList(jsonObject,tipoFiltros.tableName);
            }

        }

    }

    @SuppressLint("UseSparseArrays")
    private void saveFilterList(JSONObject jsonObject, String tableName) throws JSONException{

        // Maps and lists are created only on first use and then kept. A later load for an existing
        // table adds its rows to the list already there.
        if(dynamicFilterKeys == null) dynamicFilterKeys = new HashMap<>();
        if(!dynamicFilterKeys.containsKey(tableName)) dynamicFilterKeys.put(tableName,new ArrayList<Filtro>());

        if(dynamicFilter == null) dynamicFilter = new HashMap<>();
        if(!dynamicFilter.containsKey(tableName)) dynamicFilter.put(tableName, new HashMap<Integer, Boolean>());

        if(dynamicSelectAll == null) dynamicSelectAll = new HashMap<>();
        if(!dynamicSelectAll.containsKey(tableName)) dynamicSelectAll.put(tableName,true);

        if(jsonObject.has(tableName)){
            JSONArray jsonArray = jsonObject.getJSONArray(tableName);

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);

                Integer id; String desc; Filtro filtro;

                // Each table names its id and description columns differently. Task types also
                // carry the permission values that showDialog checks.
                if(tableName.equals("relacaoFiltrosTipoTarefa")){
                    id = obj.getInt("idTipoTarefa");
                    desc = obj.getString("descricao");
                    filtro = new Filtro(id,desc,true);

                    filtro.addTask = obj.getInt("podeCriar");
                    filtro.editTaskHour = obj.getInt("podeEditar");
                    filtro.editTaskEmp = obj.getInt("podeEditarResponsavel");
                    filtro.cancelTask = obj.getInt("podeCancelar");
                    filtro.reopenTask = obj.getInt("podeReabrir");

                }else if (tableName.equals("relacaoFiltrosCodCargo")){
                    id = obj.getInt("cod_cargo");
                    desc = obj.getString("descricao");
                    filtro = new Filtro(id,desc,true);
                }else if (tableName.equals("relacaoFiltrosStatusConfirmacao")){
                    id = obj.getInt("idStatusConfirmacao");
                    desc = obj.getString("descricao");
                    filtro = new Filtro(id,desc,true);
                }else if (tableName.equals("relacaoFiltrosFuncionarios")){
                    id = obj.getInt("numFuncionario");
                    // Employees are labelled as nickname, dash and number, for example "<nickname>
                    // - 37", the same form used in getFuncFilter and the week load.
                    desc = obj.getString("nickname") + " - " + id;
                    filtro = new Filtro(id,desc,true);
                }else if (tableName.equals("relacaoFiltrosTipoHorario")){
                    id = obj.getInt("idREF_TipoHorario");
                    desc = obj.getString("descricao");
                    filtro = new Filtro(id,desc,true);
                }else{
                    id = obj.getInt("id");
                    desc = obj.getString("desc");
                    // This branch cannot see relacaoFiltrosTipoHorario, which is handled above, so
                    // selected is true and every generic row starts active.
                    boolean selected = !tableName.equals("relacaoFiltrosTipoHorario");
                    filtro = new Filtro(id,desc,selected);
                }

                // The list and the id map receive the same id and flag, so both views of the
                // filter start in step.
                dynamicFilterKeys.get(tableName).add(filtro);
                dynamicFilter.get(tableName).put(filtro.id , filtro.active);

            }

            // entrada extra para o horario bloqueado
            if(tableName.equals("relacaoFiltrosTipoHorario")){
                // Id 1000000 is the same value the week data uses in fk_idTipoHorario to mark a
                // blocked slot. Selecting this entry in the schedule-type filter is what shows
                // blocks. The entry is added only when the table is present in the response.
                Integer id = 1000000;
                String desc = "Horário Bloqueado";
                Filtro filtro = new Filtro(id,desc,true);
                dynamicFilterKeys.get(tableName).add(filtro);
                dynamicFilter.get(tableName).put(filtro.id , filtro.active);
            }

        }
    }

    private void getTaskFilter(JSONObject jsonObject) throws JSONException{

        filtrosTarefasKeys = new ArrayList<>();
        filtroTarefas = new HashMap<Integer, Boolean>();
        nTasksToCreate = 0;

        if(VirtualGymTaskEditorActivity.todosTiposTarefas != null && VirtualGymTaskEditorActivity.todosTiposTarefasDescs != null) {
            VirtualGymTaskEditorActivity.todosTiposTarefas.clear();
            VirtualGymTaskEditorActivity.todosTiposTarefasDescs.clear();
        } else {
            VirtualGymTaskEditorActivity.todosTiposTarefas = new ArrayList<>();
            VirtualGymTaskEditorActivity.todosTiposTarefasDescs = new ArrayList<>();
        }

        // This key is required. If it is missing, the JSONException reaches getAllMobileFilters,
        // which shows the communication error, and the later filter steps are skipped.
        JSONArray jsonArray = jsonObject.getJSONArray("relacaoFiltrosTipoTarefa");

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject obj = jsonArray.getJSONObject(i);

            Integer id = obj.getInt("idTipoTarefa");
            String desc = obj.getString("descricao");

            // Permission values are kept as numbers. For cancelTask and reopenTask, showDialog
            // reads 2 as anyone and 1 as only the responsible employee. For reopenTask, 0 means no
            // one.
            Filtro filtro = new Filtro(id,desc,true);

            filtro.addTask = obj.getInt("podeCriar");
            filtro.editTaskHour = obj.getInt("podeEditar");
            filtro.editTaskEmp = obj.getInt("podeEditarResponsavel");
            filtro.cancelTask = obj.getInt("podeCancelar");
            filtro.reopenTask = obj.getInt("podeReabrir");
            filtro.hasTaskSpaceConfig = obj.getInt("hasTaskSpaceConfig");
            filtro.podeAlternar = obj.getInt("podeAlternar");
            filtro.isWorkflowTask = obj.getInt("isWorkflowTask");
            filtro.hasSubTasks = obj.getInt("hasSubTasks");
            filtro.isRepeatable = obj.getInt("isRepeatable");

            JSONArray allowedSchedules = obj.getJSONArray("allowedSchedules");

            // Empty strings in allowedSchedules are skipped, so an empty entry does not count as
            // an allowed schedule type.
            for(int j=0;j<allowedSchedules.length();j++){
                String schedules = allowedSchedules.getString(j);

                if(!schedules.equals(""))
                    filtro.allowedSchedules.add(schedules);
            }

            // Every task type starts active in the filter map.
            filtrosTarefasKeys.add(filtro);
            filtroTarefas.put(id,true);

            // Only a type marked both as main task and as showing date and time can be blocked.
            if(obj.getInt("tarefaPrincipal") == 1 && obj.getInt("showDateTime") == 1){
                filtro.blockable = true;
            }

            // Durations are passed to the task editor's type list, together with the other
            // settings of the type.
            JSONArray duracoesAux = obj.getJSONArray("duracoes");
            ArrayList<Integer> duracoes = new ArrayList<>();

            for(int j=0;j<duracoesAux.length();j++)
                duracoes.add(duracoesAux.getInt(j));

            // The task editor reads its type list from these static fields, so this data must be
            // loaded before a task is created or edited.
            VirtualGymTaskEditorActivity.todosTiposTarefas.add(
                new VirtualGymTaskEditorActivity.TipoTarefa(
                    id,
                    desc,
                    obj.getInt("showDateTime"),
                    filtro.addTask,
                    filtro.editTaskHour,
                    filtro.editTaskEmp,
                    filtro.cancelTask,
                    duracoes,
                    obj.getString("color"),
                    filtro.allowedSchedules,
                    filtro.hasTaskSpaceConfig,
                    filtro.podeAlternar,
                    filtro.isWorkflowTask,
                    filtro.hasSubTasks,
                    filtro.isRepeatable
                )
            );
            VirtualGymTaskEditorActivity.todosTiposTarefasDescs.add(desc);

            // Counts the task types the user may create, where addTask is 1 or 2. The field is
            // reset at the start of this method, so each load counts from zero.
            if(filtro.addTask  == 1 || filtro.addTask  == 2){
                nTasksToCreate++;
            }
        }
    }

    @SuppressLint("UseSparseArrays")
    private void getDispFilter(JSONObject jsonObject) throws JSONException{

        // Every schedule type starts inactive except type 4 and the blocked-slot entry added at
        // the end. Without a saved filter, only those show when the schedule-type filter is
        // active.
        filtrosDispKeys = new ArrayList<>();
        filtroDisp = new HashMap<>();

        JSONArray jsonArray = jsonObject.getJSONArray("relacaoFiltrosTipoHorario");

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject obj = jsonArray.getJSONObject(i);

            Integer id = obj.getInt("idREF_TipoHorario");
            String desc = obj.getString("descricao");

            Filtro filtro = new Filtro(id, desc  ,false); //boolean active = false

            // Type 3 gets no permissions and zero day limits. It is therefore left out of the
            // creation lists in addDisp and in the schedule edit button.
            if(id == 3){
                filtro.add = false;
                filtro.edit = false;
                filtro.remove = false;
                filtro.editInt = 0;
                filtro.addInt = 0;
                filtro.removeInt = 0;
                filtro.addTime = 0;
                filtro.editTime = 0;
                filtro.removeTime = 0;
            }else {
                // convertIntToBool reads both 1 and 2 as allowed, and 0 as not allowed.
                filtro.add = convertIntToBool(obj.getInt("podeCriar"));
                filtro.edit = convertIntToBool(obj.getInt("podeEditar"));
                filtro.remove = convertIntToBool(obj.getInt("podeRemover"));
                filtro.editInt = obj.getInt("podeCriar");
                filtro.addInt = obj.getInt("podeEditar"); //nao trocar de ordem
                filtro.removeInt = obj.getInt("podeRemover");
                // The maxDias values are day limits. showDialog hides the edit and delete buttons
                // for schedules that start before midnight of today minus editTime or removeTime
                // days.
                filtro.addTime = obj.getInt("maxDiasCriar");
                filtro.editTime = obj.getInt("maxDiasEditar");
                filtro.removeTime = obj.getInt("maxDiasRemover");
            }

            filtrosDispKeys.add(filtro);
            filtroDisp.put(id, false);

            if(id == 4){
                filtro.active = true;
                filtroDisp.put(id, true);
            }
        }

        // entrada extra para o horario bloqueado
        Integer id = 1000000;
        // getString needs an attached fragment, so a detached one labels the entry with an empty
        // text.
        String desc = (getActivity() != null) ? getString(R.string.VirtualGymCalendarActivity_11) : "";
        // The blocked-slot entry is active and cannot be created, edited or removed through the
        // schedule-type permissions.
        Filtro filtro = new Filtro(id, desc, true);
        filtrosDispKeys.add(filtro);

        filtro.add = false;
        filtro.edit = false;
        filtro.remove = false;
        filtro.addTime = 1;
        filtro.editTime = 1;
        filtro.removeTime = 1;

        filtroDisp.put(id,true);
    }

    private void getCargoFilter(JSONObject jsonObject) throws JSONException{

        filtrosCargosKeys = new ArrayList<>();
        filtroCargos = new HashMap<Integer, Boolean>();

        // Rebuilt on each load. When two roles share a description, the later id replaces the
        // earlier one.
        cargosId = new HashMap<String,Integer>();

        JSONArray jsonArray = jsonObject.getJSONArray("relacaoFiltrosCodCargo");

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject obj = jsonArray.getJSONObject(i);

            Integer id = obj.getInt("cod_cargo");
            String desc = obj.getString("descricao");

            filtrosCargosKeys.add(new Filtro(id,desc,true));
            filtroCargos.put(id,true);

            // Keyed by description because task rows carry the role as text in cargoResponsavel.
            cargosId.put(desc,id);
        }

    }

    private void getConfirmFilter(JSONObject jsonObject) throws JSONException{
        // Every confirmation status starts active, so confirmation does not hide anything until a
        // saved filter changes it.
        filtrosConfirmKeys = new ArrayList<>();
        filtroConfirm = new HashMap<Integer, Boolean>();
        JSONArray jsonArray = jsonObject.getJSONArray("relacaoFiltrosStatusConfirmacao");

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject obj = jsonArray.getJSONObject(i);

            Integer id = obj.getInt("idStatusConfirmacao");
            String desc = obj.getString("descricao");

            filtrosConfirmKeys.add(new Filtro(id,desc,true));
            filtroConfirm.put(id,true);
        }

    }

    private void getFuncFilter(JSONObject jsonObject) throws JSONException{

        // This is the last filter step, and its ending starts the first week load.
        filtrosFuncKeys = new ArrayList<>();
        filtroFunc = new HashMap<Integer, Boolean>();
        JSONArray jsonArray = jsonObject.getJSONArray("relacaoFiltrosFuncionarios");

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject obj = jsonArray.getJSONObject(i);

            Integer id = obj.getInt("numFuncionario");
            String desc = obj.getString("nickname") + " - " + id;

            filtrosFuncKeys.add(new Filtro(id,desc,true));
            filtroFunc.put(id,true);
        }

        // From here on getCalendarAndSchedule sends its requests.
        filterDone = true;

        // Before the week view has been laid out there is no first visible day. Today is used
        // then, and the progress dialog is closed here.
        Calendar cal = mWeekView.getFirstVisibleDay();
        if (cal == null) {
            cal = Calendar.getInstance();
            progressDialog.dismissProgressDialog();
        }

        Integer m = cal.get(Calendar.WEEK_OF_YEAR);
        String mounth =  "" +  weekYear(cal) + m;

        // Dropping the visible week makes onLoad request it, now that filterDone is true.
        eventsFiltered.remove(mounth);
        mWeekView.notifyDatasetChanged();

    }

    private String[] getStringArrays() {
        String[] returnedStrings = new String[2];
        StringBuilder statusTarefas = new StringBuilder("");
        StringBuilder fk_idGinasio = new StringBuilder("");
        try {
            // Task statuses are sent only while the status filter type is active. Otherwise the
            // string stays empty and getCalendarAndSchedule omits the parameter.
            if (allFiltersByTableName.get("relacaoFiltrosStatusGlobalTarefas").active) {
                for (Filtro f : dynamicFilterKeys.get("relacaoFiltrosStatusGlobalTarefas")) {
                    if (f.active) {
                        if (statusTarefas.toString().equals("")) {
                            statusTarefas.append(f.id);
                        } else {
                            statusTarefas.append(",").append(f.id);
                        }
                    }
                }
            }
            // While the gym filter is active, only the selected gyms are sent. Otherwise every
            // listed gym is sent. For example, with gyms 1, 2 and 3 and only 1 and 3 selected, the
            // value is "1,3".
            if (allFiltersByTableName.get("relacaoFiltrosGinasios").active) {
                for (Filtro f : dynamicFilterKeys.get("relacaoFiltrosGinasios")) {
                    if (f.active) {
                        if (fk_idGinasio.toString().equals("")) {
                            fk_idGinasio.append(f.id);
                        } else {
                            fk_idGinasio.append(",").append(f.id);
                        }
                    }
                }
            } else {
                for (Filtro f : dynamicFilterKeys.get("relacaoFiltrosGinasios")) {
                    if (fk_idGinasio.toString().equals("")) {
                        fk_idGinasio.append(f.id);
                    } else {
                        fk_idGinasio.append(",").append(f.id);
                    }
                }
            }
        } catch (Exception ex) {
            // missing filters leave the collected ids as they are
        }
        // Index 0 holds the status id list and index 1 the gym id list, both comma-separated and
        // empty when nothing applies.
        returnedStrings[0] = statusTarefas.toString();
        returnedStrings[1] = fk_idGinasio.toString();
        return returnedStrings;
    }

    private void getCalendarAndSchedule(final Integer mYear, final Integer mMonth) {
        // Taken before the request is sent, so the icon and the pinned highlight reflect the
        // filter this request uses.
        lastCalledFilter = currentFilter;

        // Rebuilds the pinned bar once the saved filters are known, so the highlight follows
        // lastCalledFilter.
        if(customFilterID!=null){
            setPinnedFilters();
        }

        // A non-zero saved filter darkens the filter icon and switches it to the white glyph.
        imageViewFilterList.setBackgroundResource(lastCalledFilter != null && !lastCalledFilter.equals(0)? R.drawable.circle_dark_grey : R.drawable.circle_white);
        imageViewFilterList.setImageResource(lastCalledFilter != null && !lastCalledFilter.equals(0) ? R.drawable.filtros_branco : R.drawable.filtros_selec_18);

        // The request must wait for the filter tables, because the week response is merged into
        // them and filtered by them.
        if (filterDone) {
            // The key has the same form as in onLoad, year followed by week number, so onLoad sees
            // this week as loading.
            eventsAreLoading.put("" + mYear + mMonth, true);
            if (firstTimeLoad) {
                progressDialog.showProgressDialog();
            }
            firstTimeLoad = false;

            // Request dates are sent as "yyyy-MM-dd".
            final SimpleDateFormat eventDateParser = new SimpleDateFormat("yyyy-MM-dd");

            Calendar calendarWeekFirstDay = GregorianCalendar.getInstance();
            calendarWeekFirstDay.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);

            // YEAR is set before WEEK_OF_YEAR, so the week number resolves inside that year.
            calendarWeekFirstDay.set(Calendar.YEAR, mYear);
            // The mMonth argument is used as the week of the year, numbered as the key was (the
            // locale's weeks, which start on Sunday in pt_PT). For example, year 2024 with value 10
            // selects the Monday of week 10 of 2024.
            calendarWeekFirstDay.set(Calendar.WEEK_OF_YEAR, mMonth);
            String weekFirstDay = eventDateParser.format(calendarWeekFirstDay.getTime());

            // Monday plus six days gives Sunday, so the request covers one whole week, for example
            // 2024-03-04 to 2024-03-10.
            calendarWeekFirstDay.add(Calendar.DATE, 6);

            String weekLastDay = eventDateParser.format(calendarWeekFirstDay.getTime());

            // The same two-step gym lookup as in getAllMobileFilters. The request is sent only
            // when both the gym id and the employee number are known.
            String nomeGinasio = prefs.getString("ginasioActual", "");
            String idGinasio = prefs.getString(nomeGinasio, "");

            String numFuncionario = prefs.getString("numFuncionario", "");
            if (!idGinasio.equals("") && !numFuncionario.equals("")) {

                RequestParams params = new RequestParams();
                params.put("dataInicio", weekFirstDay);
                params.put("dataFim", weekLastDay);

                // Stored in the fields so that confirm can later tell whether the gyms or statuses
                // changed since this request.
                String[] returnedStrings = getStringArrays();
                statusTarefas = returnedStrings[0];
                fk_idGinasio = returnedStrings[1];
                // An empty status list is left out of the request entirely.
                if (!statusTarefas.equals("")) {
                    params.put("statusTarefas", statusTarefas);
                }
                params.put("fk_idGinasio", fk_idGinasio);
                params.put("numFuncionario", numFuncionario);
                params.put("isMobile", 1);
                params.put("showTaskPrevision", 1);

                // idFiltros goes out only while a saved filter is selected.
                if (currentFilter != null)
                    params.put("idFiltros", currentFilter);

                // Re-reads the token from preferences so that a refreshed token is used. This
                // local variable hides the field of the same name inside this block.
                SharedPreferences prefs = getActivity().getSharedPreferences("com.ovg_manager",
                        Context.MODE_PRIVATE);
                RestClient.currentToken = prefs.getString("accessToken", "accessToken");
                RestClient.get("apiCalendarAndSchedule.php?method=getCalendarAndSchedules", params, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                        // The response is dropped when the fragment is detached, since the code
                        // below needs the activity for dialogs and strings.
                        if (getActivity() != null) {
                            String result = "";
                            try {
                                result = new String(response, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                            DateFormat dec = new SimpleDateFormat("yyyy-mm-dd HH:mm:ss");
                            // Formats the start and end of each event as "HH:mm" for its calendar
                            // title.
                            DateFormat outro = new SimpleDateFormat("HH:mm");
                            try {
                                JSONObject jsonResult = new JSONObject(result);
                                if (jsonResult.has("status")) {
                                    // An expired token in the response body starts a refresh with
                                    // requestToReload 6. The week's year and number are kept so
                                    // that onTokenChange can request it again.
                                    if (jsonResult.getInt("status") < 200 || jsonResult.getInt("status") > 299) {
                                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                                        mAccessTokenUtilities.registerObserver(VirtualGymCalendarActivity.this);
                                        requestToReload = 6;
                                        yearToReload = mYear;
                                        monthToReload = mMonth;
                                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(), getContext(), progressDialog);
                                        return;
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            ArrayList<WeekViewEvent> event = new ArrayList<>();
                            try {
                                JSONObject jsonResult = new JSONObject(result);
                                Integer successGetCalendarAndSchedules = jsonResult.getInt("successGetCalendarAndSchedules");
                                if (successGetCalendarAndSchedules == 1) {
                                    // Employees who have tasks this week but are missing from the
                                    // employee filters are added as active. Their events then pass
                                    // the employee check, and they appear in later filter dialogs.
                                    JSONArray getEmployeesWithTasks = jsonResult.getJSONArray("getEmployeesWithTasks");
                                    for (int i = 0; i < getEmployeesWithTasks.length(); i++) {
                                        JSONObject employeeWithTaks = getEmployeesWithTasks.getJSONObject(i);
                                        Integer numFuncionario = employeeWithTaks.getInt("numFuncionario");
                                        String nomeFuncionario = employeeWithTaks.getString("nickname") + " - " + numFuncionario;
                                        if (!filtroFunc.containsKey(numFuncionario)) {
                                            filtrosFuncKeys.add(new Filtro(numFuncionario, nomeFuncionario, true));
                                            filtroFunc.put(numFuncionario, true);
                                        }
                                        if (!dynamicFilter.get("relacaoFiltrosFuncionarios").containsKey(numFuncionario)) {
                                            Filtro filtro = new Filtro(numFuncionario, nomeFuncionario, true);
                                            dynamicFilterKeys.get("relacaoFiltrosFuncionarios").add(filtro);
                                            dynamicFilter.get("relacaoFiltrosFuncionarios").put(filtro.id, filtro.active);
                                        }
                                    }

                                    // A saved filter's details returned with the week switch the
                                    // filter types and values on or off before the events are
                                    // filtered.
                                    if (new JSONObject(result).has("filterDetails"))
                                        displayChoosenFitler(new JSONObject(result).getJSONObject("filterDetails"));

                                    // A missing array is treated as empty, so a week without one
                                    // kind of entry still loads.
                                    JSONArray getCalendarTasks = new JSONArray();
                                    if (jsonResult.has("getCalendarTasks")) {
                                        getCalendarTasks = jsonResult.getJSONArray("getCalendarTasks");
                                    }
                                    JSONArray getCalendarTaskPrevision = new JSONArray();
                                    if (jsonResult.has("getCalendarTaskPrevision")) {
                                        getCalendarTaskPrevision = jsonResult.getJSONArray("getCalendarTaskPrevision");
                                    }
                                    JSONArray getHorarioFuncionarioByGinasio = new JSONArray();
                                    if (jsonResult.has("getHorarioFuncionarioByGinasio")) {
                                        getHorarioFuncionarioByGinasio = jsonResult.getJSONArray("getHorarioFuncionarioByGinasio");
                                    }
                                    JSONArray getTaskSpacesValues = new JSONArray();
                                    if (jsonResult.has("getTaskSpacesValues")) {
                                        getTaskSpacesValues = jsonResult.getJSONArray("getTaskSpacesValues");
                                    }

                                    for (int i = 0; i < getCalendarTasks.length(); i++) {
                                        JSONObject g = getCalendarTasks.getJSONObject(i);

                                        int fk_idStatusGlobalTarefas = g.getInt("fk_idStatusGlobalTarefas");

                                        String data_tarefa = g.getString("data_tarefa");
                                        String hora_tarefa = g.getString("hora_tarefa");
                                        String dataFimTarefa = g.getString("dataFimTarefa");

                                        // A task without an hour or an end date cannot be placed
                                        // on the grid, so it is skipped.
                                        if (hora_tarefa.equals("null") || dataFimTarefa.equals("null")) {

                                        } else {

                                            Integer idTarefasIncreased = g.getInt("idTarefas");
                                            String isTucaTarefa = "T";

                                            // A row with type "1" is a temporary task. Its id is
                                            // offset and it is marked "TT", while other rows are
                                            // "T".
                                            if (g.getString("type").equals("1")) {
                                                idTarefasIncreased += TEMP_TASK_ID_CORRETION;
                                                isTucaTarefa = "TT";
                                            }


                                            String idTipoTarefa = g.getString("tipoTarefa");
                                            // The title has the form start time, end time and
                                            // name, for example "09:00 - 10:00 - <nome>".
                                            StringBuilder tituloNoCalendario = new StringBuilder("");
                                            tituloNoCalendario.append(outro.format(dec.parse(data_tarefa + " " + hora_tarefa)));
                                            tituloNoCalendario.append(" - ");
                                            tituloNoCalendario.append(outro.format(dec.parse(dataFimTarefa)));
                                            tituloNoCalendario.append(" - ");
                                            tituloNoCalendario.append(g.getString("nome"));

                                            // data_tarefa has the form "yyyy-MM-dd", so index 0 is
                                            // the year, 1 the month and 2 the day.
                                            Integer day = Integer.parseInt(data_tarefa.split("-")[2]);
                                            Integer month = Integer.parseInt(data_tarefa.split("-")[1]);
                                            Integer year = Integer.parseInt(data_tarefa.split("-")[0]);


                                            // The color arrives as "rgb(r, g, b)". Removing the
                                            // wrapper, splitting on commas and dropping spaces
                                            // gives the three parts, for example "rgb(12, 200, 7)"
                                            // gives "12", "200" and "7".
                                            String aux1 = g.getString("color").replace("rgb(", "").replace(")", "");
                                            String rs = aux1.split(",")[0].replace(" ", "");
                                            String gr = aux1.split(",")[1].replace(" ", "");
                                            String bl = aux1.split(",")[2].replace(" ", "");
                                            Integer color1 = Color.rgb(Integer.parseInt(rs), Integer.parseInt(gr), Integer.parseInt(bl));

                                            int color;
                                            if (fk_idStatusGlobalTarefas == 1) { // status 1 opaque, others half transparent
                                                // The format produces "#AARRGGBB", which
                                                // Color.parseColor reads. For example, alpha 127
                                                // with 12, 200 and 7 gives "#7F0CC807".
                                                color = Color.parseColor(String.format("#%02X%02X%02X%02X", 255, Integer.parseInt(rs), Integer.parseInt(gr), Integer.parseInt(bl)));
                                            } else {
                                                color = Color.parseColor(String.format("#%02X%02X%02X%02X", 127, Integer.parseInt(rs), Integer.parseInt(gr), Integer.parseInt(bl)));
                                            }

                                            float red = Float.parseFloat(rs);
                                            red /= 255;
                                            float greenn = Float.parseFloat(gr);
                                            greenn /= 255;
                                            float blue = Float.parseFloat(bl);
                                            blue /= 255;

                                            // Cria uma nova tarefa no calendario
                                            Calendar startTime = Calendar.getInstance();
                                            // Date and time come from the separate day and hour
                                            // fields. hora_tarefa must have the form "HH:mm:ss",
                                            // because three parts are read.
                                            startTime.set(Calendar.DAY_OF_MONTH, day);
                                            startTime.set(Calendar.MONTH, month - 1);
                                            startTime.set(Calendar.YEAR, year);
                                            startTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hora_tarefa.split(":")[0]));
                                            startTime.set(Calendar.MINUTE, Integer.parseInt(hora_tarefa.split(":")[1]));
                                            startTime.set(Calendar.SECOND, Integer.parseInt(hora_tarefa.split(":")[2]));
                                            startTime.set(Calendar.MILLISECOND, 0);
                                            Calendar endTime = Calendar.getInstance();
                                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                            // The end is a full "yyyy-MM-dd HH:mm:ss" value, so it
                                            // can fall on a later day than the start.
                                            Date data = format.parse(dataFimTarefa);
                                            endTime.setTime(data);
                                            // The event id is the offset id, and showDialog
                                            // compares it with the remembered ids.
                                            WeekViewEvent e = new WeekViewEvent(idTarefasIncreased, tituloNoCalendario.toString(), startTime, endTime);

                                            // Mete a cor na tarefa
                                            e.setColor(color);
                                            // Fills the event's detail map from these columns by
                                            // position. filterEvents and showDialog later read the
                                            // map by key.
                                            e.setTaskDetails(isTucaTarefa, g.getString("idTipoTarefa"), g.getString("tipoTarefa"), g.getString("nome"), g.getString("fk_numSocio"), g.getString("gestorCliente"), g.getString("statusTarefa"), g.getString("corStatusTarefa"), g.getString("Responsavel"), g.getString("idStatusConfirmacao"), g.getString("corStatusConfirmacao"), g.getString("observacoes"), g.getString("dataFimTarefa"), String.valueOf(idTarefasIncreased), g.getString("data_tarefa"), g.getString("hora_tarefa"), g.getString("showDateTime"), g.getString("NumFuncionario"), g.getString("cargoResponsavel"), g.getString("temCodigo"), g.getString("temPt"), g.getString("temDataHora"), g.getString("finalizarMobile"), g.getString("codigo"), g.getString("fk_idStatusTarefa"), g.getString("numeroTelemovel"), g.getString("email"), g.getString("hasApp"), g.getString("profiles"), g.getString("idStatusClientes"), g.getString("dataInscricao"), g.getString("dataUltimaEntrada"), g.getString("dataDeNascimento"), g.getString("isPT"), g.getString("archived"));
                                            e.getTaskDetails().put("fk_idGinasio", g.getString("fk_idGinasio"));
                                            e.getTaskDetails().put("dataUltimaAlteracao", g.getString("dataUltimaAlteracao"));

                                            if (g.has("logObservacoes")) {
                                                e.getTaskDetails().put("logObservacoes", g.getString("logObservacoes"));
                                            }

                                            // Missing columns get fixed defaults. Notification
                                            // defaults to allowed, and presence confirmation
                                            // defaults to not allowed, which hides the
                                            // confirmation row in showDialog.
                                            if (g.has("podeNotificar"))
                                                e.getTaskDetails().put("podeNotificar", g.getString("podeNotificar"));
                                            else
                                                e.getTaskDetails().put("podeNotificar", "1");

                                            if (g.has("podeConfirmarPresenca"))
                                                e.getTaskDetails().put("podeConfirmarPresenca", g.getString("podeConfirmarPresenca"));
                                            else
                                                e.getTaskDetails().put("podeConfirmarPresenca", "0");

                                            if (g.has("descStatusConfirmacao"))
                                                e.getTaskDetails().put("descStatusConfirmacao", g.getString("descStatusConfirmacao"));
                                            else
                                                e.getTaskDetails().put("descStatusConfirmacao", "");

                                            // A missing member type falls back to the localized
                                            // word for member, which needs an attached fragment.
                                            if (g.has("tipoSocio"))
                                                e.getTaskDetails().put("tipoSocio", g.getString("tipoSocio"));
                                            else if (getActivity() != null)
                                                e.getTaskDetails().put("tipoSocio", getString(R.string.socio));

                                            e.getTaskDetails().put("nomeCompleto", g.getString("nomeCompleto"));

                                            if (g.has("statusTarefa"))
                                                e.getTaskDetails().put("statusTarefa", g.getString("statusTarefa"));
                                            else
                                                e.getTaskDetails().put("statusTarefa", "");

                                            if (g.has("corStatusTarefa"))
                                                e.getTaskDetails().put("corStatusTarefa", g.getString("corStatusTarefa"));
                                            else
                                                e.getTaskDetails().put("corStatusTarefa", "");

                                            e.getTaskDetails().put("fk_idStatusGlobalTarefas", String.valueOf(fk_idStatusGlobalTarefas));

                                            if (g.has("descStatusGlobalTarefas"))
                                                e.getTaskDetails().put("descStatusGlobalTarefas", g.getString("descStatusGlobalTarefas"));
                                            else
                                                e.getTaskDetails().put("descStatusGlobalTarefas", "");

                                            if (g.has("corStatusGlobalTarefas"))
                                                e.getTaskDetails().put("corStatusGlobalTarefas", g.getString("corStatusGlobalTarefas"));
                                            else
                                                e.getTaskDetails().put("corStatusGlobalTarefas", "");

                                            if (g.has("descStatusCliente"))
                                                e.getTaskDetails().put("descStatusCliente", g.getString("descStatusCliente"));
                                            else
                                                e.getTaskDetails().put("descStatusCliente", "");

                                            if (g.has("corStatusCliente"))
                                                e.getTaskDetails().put("corStatusCliente", g.getString("corStatusCliente"));
                                            else
                                                e.getTaskDetails().put("corStatusCliente", "");

                                            // If this task is the one whose dialog was open, the
                                            // dialog opens again with the reloaded data.
                                            if (e.getTaskDetails().get("idTarefa").equals(idTarefaToOpen)
                                                    && e.getTaskDetails().get("data_tarefa").equals(data_tarefaToOpen)) {
                                                showDialog(getActivity(), e.getStartTime(), e.getEndTime(), e.getName(), e.getTaskDetails(), e);
                                            }
                                            event.add(e);
                                        }
                                    }


                                    for (int i = 0; i < getCalendarTaskPrevision.length(); i++) {
                                        JSONObject g = getCalendarTaskPrevision.getJSONObject(i);

                                        int fk_idStatusGlobalTarefas = g.getInt("fk_idStatusGlobalTarefas");
                                        String data_tarefa = g.getString("data_tarefa");
                                        String hora_tarefa = g.getString("hora_tarefa");
                                        String dataFimTarefa = g.getString("dataFimTarefa");

                                        if (hora_tarefa.equals("null") || dataFimTarefa.equals("null")) {

                                        } else {

                                            // Task previsions are marked "TP" and keep their raw
                                            // id without an offset.
                                            Integer idTarefasIncreased = g.getInt("idTarefas");

                                            String isTucaTarefa = "TP";

                                            String idTipoTarefa = g.getString("tipoTarefa");
                                            StringBuilder tituloNoCalendario = new StringBuilder("");
                                            tituloNoCalendario.append(outro.format(dec.parse(data_tarefa + " " + hora_tarefa)));
                                            tituloNoCalendario.append(" - ");
                                            tituloNoCalendario.append(outro.format(dec.parse(dataFimTarefa)));
                                            tituloNoCalendario.append(" - ");
                                            tituloNoCalendario.append(g.getString("nome"));

                                            Integer day = Integer.parseInt(data_tarefa.split("-")[2]);
                                            Integer month = Integer.parseInt(data_tarefa.split("-")[1]);
                                            Integer year = Integer.parseInt(data_tarefa.split("-")[0]);


                                            String aux1 = g.getString("color").replace("rgb(", "").replace(")", "");
                                            String rs = aux1.split(",")[0].replace(" ", "");
                                            String gr = aux1.split(",")[1].replace(" ", "");
                                            String bl = aux1.split(",")[2].replace(" ", "");
                                            Integer color1 = Color.rgb(Integer.parseInt(rs), Integer.parseInt(gr), Integer.parseInt(bl));

                                            int color;
                                            if (fk_idStatusGlobalTarefas == 1) { // status 1 opaque, others half transparent
                                                color = Color.parseColor(String.format("#%02X%02X%02X%02X", 255, Integer.parseInt(rs), Integer.parseInt(gr), Integer.parseInt(bl)));
                                            } else {
                                                color = Color.parseColor(String.format("#%02X%02X%02X%02X", 127, Integer.parseInt(rs), Integer.parseInt(gr), Integer.parseInt(bl)));
                                            }

                                            float red = Float.parseFloat(rs);
                                            red /= 255;
                                            float greenn = Float.parseFloat(gr);
                                            greenn /= 255;
                                            float blue = Float.parseFloat(bl);
                                            blue /= 255;

                                            // Cria uma nova tarefa no calendario
                                            Calendar startTime = Calendar.getInstance();
                                            startTime.set(Calendar.DAY_OF_MONTH, day);
                                            startTime.set(Calendar.MONTH, month - 1);
                                            startTime.set(Calendar.YEAR, year);
                                            startTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hora_tarefa.split(":")[0]));
                                            startTime.set(Calendar.MINUTE, Integer.parseInt(hora_tarefa.split(":")[1]));
                                            startTime.set(Calendar.SECOND, Integer.parseInt(hora_tarefa.split(":")[2]));
                                            startTime.set(Calendar.MILLISECOND, 0);
                                            Calendar endTime = Calendar.getInstance();
                                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                            Date data = format.parse(dataFimTarefa);
                                            endTime.setTime(data);
                                            WeekViewEvent e = new WeekViewEvent(idTarefasIncreased, tituloNoCalendario.toString(), startTime, endTime);

                                            // Mete a cor na tarefa
                                            e.setColor(color);
                                            // Prevision rows have no positional detail call, so
                                            // every key that filterEvents and showDialog read is
                                            // set here one by one.
                                            e.getTaskDetails().put("type", isTucaTarefa);
                                            e.getTaskDetails().put("idTarefa", g.getString("idTarefas"));
                                            e.getTaskDetails().put("idTipoTarefa", g.getString("fk_idTipoTarefa"));
                                            e.getTaskDetails().put("tipoTarefa", g.getString("tipoTarefa"));
                                            e.getTaskDetails().put("data_tarefa", g.getString("data_tarefa"));
                                            e.getTaskDetails().put("hora_tarefa", g.getString("hora_tarefa"));
                                            e.getTaskDetails().put("dataFimTarefa", g.getString("dataFimTarefa"));
                                            e.getTaskDetails().put("dataFinalTarefa", g.getString("dataFimTarefa"));
                                            e.getTaskDetails().put("fk_idGinasio", g.getString("fk_idGinasio"));
                                            e.getTaskDetails().put("nome", g.getString("nome"));
                                            e.getTaskDetails().put("numFuncionarioResponsavel", g.getString("numFuncionario"));
                                            e.getTaskDetails().put("profiles", g.getString("profiles"));
                                            e.getTaskDetails().put("idStatusClientes", g.getString("fk_idStatusClientes"));
                                            e.getTaskDetails().put("numSocio", g.getString("fk_numSocio"));
                                            // A fixed confirmation id of 3 is set so that the
                                            // confirmation filter in filterEvents can still look
                                            // the event up.
                                            e.getTaskDetails().put("idConfirmacao", "3");
                                            // hasApp "0" and empty email and phone values make
                                            // showDialog count no contact channel, so its
                                            // notification button is hidden for previsions.
                                            e.getTaskDetails().put("hasApp", "0");
                                            e.getTaskDetails().put("email", "");
                                            e.getTaskDetails().put("numeroTelemovel", "");
                                            e.getTaskDetails().put("fk_idStatusGlobalTarefas", g.getString("fk_idStatusGlobalTarefas"));
                                            // When the row lacks the task status, getString
                                            // throws, and the global task status and its color are
                                            // used instead.
                                            try {
                                                e.getTaskDetails().put("statusTarefa", g.getString("statusTarefa"));
                                                e.getTaskDetails().put("corStatusTarefa", g.getString("corStatusTarefa"));
                                            } catch (Exception ex) {
                                                e.getTaskDetails().put("statusTarefa", g.getString("descStatusGlobalTarefas"));
                                                e.getTaskDetails().put("corStatusTarefa", g.getString("corStatusGlobalTarefas"));
                                            }
                                            e.getTaskDetails().put("descStatusGlobalTarefas", g.getString("descStatusGlobalTarefas"));
                                            e.getTaskDetails().put("corStatusGlobalTarefas", g.getString("corStatusGlobalTarefas"));
                                            e.getTaskDetails().put("descStatusCliente", g.getString("descStatusCliente"));
                                            e.getTaskDetails().put("corStatusCliente", g.getString("corStatusCliente"));
                                            // Set to "0" so that showDialog hides the confirmation
                                            // row. The check stops at this value and never reads
                                            // the confirmation color, which previsions lack.
                                            e.getTaskDetails().put("podeConfirmarPresenca", "0");

                                            e.getTaskDetails().put("tipoSocio", g.getString("tipoSocio"));
                                            e.getTaskDetails().put("nomeCompleto", g.getString("nomeCompleto"));
                                            e.getTaskDetails().put("responsavel", g.getString("responsavel"));

                                            e.getTaskDetails().put("idOpcoesTarefaRepetitiva", g.getString("idOpcoesTarefaRepetitiva"));

                                            // Defaults to "0", not archived, so the archive filter
                                            // and the archive button have a value to read.
                                            if (g.has("archived")) {
                                                e.getTaskDetails().put("archived", g.getString("archived"));
                                            } else {
                                                e.getTaskDetails().put("archived", "0");
                                            }

                                            event.add(e);
                                        }
                                    }
                                    for (int i = 0; i < getHorarioFuncionarioByGinasio.length(); i++) {
                                        JSONObject g = getHorarioFuncionarioByGinasio.getJSONObject(i);
                                        Integer id = g.getInt("id");
                                        String start = g.getString("start");
                                        String end = g.getString("end");
                                        String title = g.getString("title");
                                        String aux1 = g.getString("color").replace("rgb(", "").replace(")", "");
                                        String rs = aux1.split(",")[0].replace(" ", "");
                                        String gr = aux1.split(",")[1].replace(" ", "");
                                        String bl = aux1.split(",")[2].replace(" ", "");
                                        Integer color1 = Color.rgb(Integer.parseInt(rs), Integer.parseInt(gr), Integer.parseInt(bl));
                                        Calendar startTime = Calendar.getInstance();
                                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        // Schedules without both a start and an end are skipped
                                        // before their dates are parsed.
                                        if (start.equals("null") || end.equals("null")) continue;
                                        Date data = format.parse(start);
                                        startTime.setTime(data);
                                        Calendar endTime = Calendar.getInstance();
                                        data = format.parse(end);
                                        endTime.setTime(data);

                                        StringBuilder tituloNoCalendario = new StringBuilder("");
                                        tituloNoCalendario.append(outro.format(dec.parse(start)));
                                        tituloNoCalendario.append(" - ");
                                        tituloNoCalendario.append(outro.format(dec.parse(end)));
                                        tituloNoCalendario.append(" - ");
                                        tituloNoCalendario.append(title);

                                        if (start.equals("null") || end.equals("null")) {

                                        } else {
                                            // fk_idTipoHorario 1000000 marks a blocked slot, the
                                            // same id as the extra schedule-type filter entry.
                                            // Every other value is a staff schedule, marked "AG".
                                            if (!g.getString("fk_idTipoHorario").equals("1000000")) {
                                                WeekViewEvent e = new WeekViewEvent(id + DISP_ID_CORRETION, tituloNoCalendario.toString(), startTime, endTime);
                                                // Mete a cor na tarefa
                                                e.setColor(color1);

                                                // The positional detail call stores, among others,
                                                // the idtipoHorario, tipoHorario, nickname and
                                                // titulo keys that filterEvents and showDialog read.
                                                e.setTaskDetails("AG", g.getString("fk_idTipoHorario"), g.getString("TipoHorario"), g.getString("nickname"), g.getString("titulo"), g.getString("cargoResponsavel"), g.getString("numFuncionario"), g.getString("observacoes"));
                                                // Without a gym column the schedule is treated as
                                                // belonging to gym 1.
                                                if (g.has("fk_idGinasio"))
                                                    e.getTaskDetails().put("fk_idGinasio", g.getString("fk_idGinasio"));
                                                else
                                                    e.getTaskDetails().put("fk_idGinasio", "1");

                                                // Only a non-zero showCustomStatus adds the key, and
                                                // showDialog shows the suggestions button only when
                                                // the key is present.
                                                if (g.has("showCustomStatus"))
                                                    if (g.getInt("showCustomStatus") != 0)
                                                        e.getTaskDetails().put("addSugestionBubble", g.getString("showCustomStatus"));
                                                // The value can list several employee numbers
                                                // separated by commas, which filterEvents checks one
                                                // by one. "0" stands for none.
                                                if (g.has("numFuncionarioSecundario"))
                                                    e.getTaskDetails().put("numFuncionarioSecundario", g.getString("numFuncionarioSecundario"));
                                                else
                                                    e.getTaskDetails().put("numFuncionarioSecundario", "0");

                                                // Reopens the schedule whose dialog was open and
                                                // clears the id, so it opens only once.
                                                if (idToOpen != null) {
                                                    if (idToOpen.equals(e.getId())) {
                                                        showDialog(getActivity(), e.getStartTime(), e.getEndTime(), e.getName(), e.getTaskDetails(), e);
                                                        idToOpen = null;
                                                    }
                                                }

                                                event.add(e);

                                            } else {
                                                /*INDISPOINIBILIDADE*/
                                                StringBuilder contaFunc = new StringBuilder("");
                                                JSONArray employees = g.getJSONArray("employees");
                                                // The employee ids are joined with ";", for example
                                                // [3, 7, 9] gives "3;7;9" and an empty array gives
                                                // "". filterEvents splits them on the same
                                                // character.
                                                for (int j = 0; j < employees.length(); j++) {
                                                    contaFunc.append(employees.getString(j));
                                                    if (j == employees.length() - 1) {

                                                    } else {
                                                        contaFunc.append(";");
                                                    }
                                                }
                                                StringBuilder contaTT = new StringBuilder("");
                                                JSONArray taskTypes = g.getJSONArray("taskTypes");
                                                for (int j = 0; j < taskTypes.length(); j++) {
                                                    contaTT.append(taskTypes.getString(j));
                                                    if (j == taskTypes.length() - 1) {

                                                    } else {
                                                        contaTT.append(";");
                                                    }
                                                }
                                                StringBuilder contaAT = new StringBuilder("");
                                                JSONArray appointmentTypes = g.getJSONArray("scheduleTypes");
                                                for (int j = 0; j < appointmentTypes.length(); j++) {
                                                    contaAT.append(appointmentTypes.getString(j));
                                                    if (j == appointmentTypes.length() - 1) {

                                                    } else {
                                                        contaAT.append(";");
                                                    }
                                                }

                                                WeekViewEvent e = new WeekViewEvent(id + BLOCK_ID_CORRETION, tituloNoCalendario.toString(), startTime, endTime);
                                                // Mete a cor na tarefa
                                                e.setColor(color1);

                                                // A block stores its employees, task types and
                                                // schedule types as ";" lists. filterEvents reads
                                                // these keys to decide who sees the block.
                                                e.setTaskDetails("B", g.getString("fk_idTipoHorario"), "Horário Bloqueado", g.getString("titulo"), g.getString("observacoes"), contaFunc.toString(), contaTT.toString(), contaAT.toString(), g.getString("id"));

                                                // As with schedules, a missing gym column means gym
                                                // 1.
                                                if (g.has("fk_idGinasio"))
                                                    e.getTaskDetails().put("fk_idGinasio", g.getString("fk_idGinasio"));
                                                else
                                                    e.getTaskDetails().put("fk_idGinasio", "1");


                                                event.add(e);
                                            }

                                        }
                                    }


                                    for (int i = 0; i < getTaskSpacesValues.length(); i++) {
                                        JSONObject g = getTaskSpacesValues.getJSONObject(i);
                                        Integer id = g.getInt("idGabinetes");
                                        String start = g.getString("start");
                                        String end = g.getString("end");
                                        String title = g.getString("title");
                                        String aux1 = g.getString("color").replace("rgb(", "").replace(")", "");
                                        String rs = aux1.split(",")[0].replace(" ", "");
                                        String gr = aux1.split(",")[1].replace(" ", "");
                                        String bl = aux1.split(",")[2].replace(" ", "");
                                        Integer color1 = Color.rgb(Integer.parseInt(rs), Integer.parseInt(gr), Integer.parseInt(bl));
                                        Calendar startTime = Calendar.getInstance();
                                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        if (start.equals("null") || end.equals("null")) continue;
                                        Date data = format.parse(start);
                                        startTime.setTime(data);
                                        Calendar endTime = Calendar.getInstance();
                                        data = format.parse(end);
                                        endTime.setTime(data);


                                        StringBuilder tituloNoCalendario = new StringBuilder("");
                                        tituloNoCalendario.append(outro.format(dec.parse(start)));
                                        tituloNoCalendario.append(" - ");
                                        tituloNoCalendario.append(outro.format(dec.parse(end)));
                                        tituloNoCalendario.append(" - ");
                                        tituloNoCalendario.append(title);

                                        if (start.equals("null") || end.equals("null")) {

                                        } else {
                                            // Space bookings use idGabinetes plus the spaces
                                            // offset as the event id, and type "S".
                                            WeekViewEvent e = new WeekViewEvent(id + SPACES_TASK_ID_CORRETION, tituloNoCalendario.toString(), startTime, endTime);
                                            // Mete a cor na tarefa
                                            e.setColor(color1);

                                            e.getTaskDetails().put("type", "S");
                                            e.getTaskDetails().put("idGabinetes", g.getString("idGabinetes"));
                                            e.getTaskDetails().put("descricao", g.getString("descricao"));
                                            e.getTaskDetails().put("title", g.getString("title"));
                                            // A JSON null arrives as the text "null" and is stored
                                            // as an empty note.
                                            e.getTaskDetails().put("observacoes", g.getString("observacoes").equals("null") ? "" : g.getString("observacoes"));

                                            event.add(e);
                                        }
                                    }


                                } else {
                                    // When the success flag is not 1, the event list stays empty
                                    // but is still stored below, so the week shows as empty
                                    // instead of being asked for again.
                                    if (progressDialog != null) {
                                        progressDialog.dismissProgressDialog();
                                    }
                                }

                            } catch (JSONException e) {
                                // A JSON error returns before caching, so this week gets no entry
                                // and n is not decremented; the week is asked for again on the
                                // next load.
                                e.printStackTrace();
                                // The loading flag is removed on a parse error, so the week counts
                                // as neither loading nor cached and onLoad asks for it again.
                                eventsAreLoading.remove("" + mYear + mMonth);
                                if (progressDialog != null) {
                                    progressDialog.dismissProgressDialog();
                                }
                                if (getActivity() != null)
                                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                                return;
                            } catch (ParseException e) {
                                e.printStackTrace();
                                eventsAreLoading.remove("" + mYear + mMonth);
                                if (progressDialog != null) {
                                    progressDialog.dismissProgressDialog();
                                }
                                if (getActivity() != null)
                                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                                return;
                            }

                            // The key has the same form as onLoad's key. Unfiltered events are
                            // kept here, so filterEvents can rebuild every week when the filters
                            // change.
                            events.put(String.valueOf(mYear) + String.valueOf(mMonth), event);

                            if (n > 0) {
                                n--;
                            }
                            // Filtering waits for the countdown and for the filter tables. Once
                            // both are in place, every stored week is filtered and the view is
                            // notified.
                            if (n <= 0 && filterDone) {

                                filterEvents();
                            }

                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                        // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                        eventsAreLoading.remove("" + mYear + mMonth);
                        // The progress dialog is closed so the screen does not stay blocked after
                        // a failed week load.
                        if (progressDialog != null) {
                            progressDialog.dismissProgressDialog();
                        }
                        if (getActivity() != null)
                            showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                    }
                });
            }
        }
    }

    public void displayChoosenFitler(JSONObject filterDetails) {
        try {
            for (TipoFiltros tp : allFilters) {
                // Each type is first reset: only the space filter stays active, and the others are
                // switched on below when the saved filter names them.
                tp.active = tp.tableName.equals("relacaoFiltrosGabinetes");
                if (filterDetails.has(tp.tableName)) {
                    tp.active = true;
                    // If the filter has more than one value, filterDetails.get(tp.tableName) won't be an int

                    ArrayList<Integer> filterList = new ArrayList<>();
                    try {
                        // A list of values arrives as an array. A single value arrives as a
                        // number, and there 0 means no value. For example,
                        // {"relacaoFiltrosGinasios":[1,3]} selects gyms 1 and 3, and
                        // {"relacaoFiltrosTipoTarefa":5} selects only task type 5.
                        JSONArray filter = filterDetails.getJSONArray(tp.tableName);
                        for (int i = 0; i < filter.length(); i++) {
                            filterList.add(filter.getInt(i));
                        }
                    } catch (JSONException je) {
                        je.printStackTrace();
                        try {
                            Integer id = filterDetails.getInt(tp.tableName);
                            if (id != 0) {
                                filterList.add(id);
                            }
                        } catch (JSONException je2) {
                            je2.printStackTrace();
                        }
                    }

                    // Every value of the table is set to whether the saved filter lists it, and
                    // the id map is kept in step.
                    List<Filtro> aux = dynamicFilterKeys.get(tp.tableName);
                    if (aux != null) {
                        for (Filtro f : aux) {
                            if (filterList != null) {
                                f.active = filterList.contains(f.id);
                            } else {
                                f.active = false;
                            }

                            dynamicFilter.get(tp.tableName).put(f.id, f.active);
                        }
                    }

                } else if (tp.tableName.equals("relacaoFiltrosGabinetes")) {
                    List<Filtro> aux = dynamicFilterKeys.get(tp.tableName);

                    if (aux != null) {
                        for (Filtro f : aux) {
                            f.active = false;

                            dynamicFilter.get(tp.tableName).put(f.id, f.active);
                        }
                    }
                } else {
                    // Types without a table carry their condition as text in "valor", for example
                    // a date range or an age test that filterEvents parses.
                    if (filterDetails.has("otherFilter")) {
                        JSONArray otherFilter = filterDetails.getJSONArray("otherFilter");
                        for (int i = 0; i < otherFilter.length(); i++) {
                            JSONObject row = otherFilter.getJSONObject(i);
                            if (tp.idTiposFiltro == row.getInt("fk_idTiposFiltro")) {
                                tp.active = true;
                                tp.filterResult = row.getString("valor");
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Recomputed so that the gym and status strings match the saved filter. confirm compares
        // against them later.
        String[] getStringArrays = getStringArrays();
        statusTarefas = getStringArrays[0];
        fk_idGinasio = getStringArrays[1];
    }

    private void filterEvents() {
        // Every week is rebuilt from events, so a week dropped from the cache stays missing only
        // if it has no unfiltered events either.
        eventsFiltered.clear();
        if (!searchTerm.equals("")) {
            // A search overrides the saved filter, so the filter icon returns to its plain look.
            imageViewFilterList.setBackgroundResource(R.drawable.circle_white);
            imageViewFilterList.setImageResource(R.drawable.filtros_selec_18);
        }

        setPinnedFilters();

        Integer searchTermId;
        // A numeric term is matched against the member number, for example "1234". Any other term
        // has its accents removed, so "joão" matches "Joao".
        if (isInteger(searchTerm)) {
            searchTermId = Integer.parseInt(searchTerm);
        } else {
            searchTermId = -1;
            searchTerm = StringUtils.stripAccents(searchTerm);
        }

        // Iterates over a copy of the keys, since the week load callbacks also write to events.
        for (String s : new ArrayList<>(events.keySet())) {
            List<WeekViewEvent> l = events.get(s);
            List<WeekViewEvent> newl = new ArrayList<>();
            for (WeekViewEvent w : l) {
                // Office (gabinete) bookings
                if (w.getTaskDetails().get("type").equals("S")) {
                    Integer id = Integer.parseInt(w.getTaskDetails().get("idGabinetes"));
                    // Space bookings appear only while no search is typed. A booking shows when
                    // its space is selected or when the space filter type is inactive. An id
                    // missing from the map fails to unbox and is dropped by the catch.
                    if (searchTerm.equals("")) {
                        try {
                            if (dynamicFilter.get("relacaoFiltrosGabinetes").get(id) || (allFiltersByTableName.get("relacaoFiltrosGabinetes") != null && allFiltersByTableName.get("relacaoFiltrosGabinetes").active == false)) {
                                newl.add(w);
                            }
                        } catch (Exception e) {

                        }
                    }
                } else if (w.getTaskDetails().get("type").equals("B")) {
                    // Blocks pass three stages in turn: employees, task types and schedule types.
                    // Each stage applies only while its filter type is active, and it passes when
                    // at least one listed id is selected.
                    Integer id = Integer.parseInt(w.getTaskDetails().get("idtipoHorario"));

                    String[] employees = w.getTaskDetails().get("employees").split(";");
                    String[] taskTypes = w.getTaskDetails().get("taskTypes").split(";");
                    String[] scheduleTypes = w.getTaskDetails().get("scheduleTypes").split(";");
                    Boolean add = false;


                    if (allFiltersByTableName.get("relacaoFiltrosFuncionarios").active) {
                        // Entries that are not numbers are skipped. An empty list splits into one
                        // empty entry, so while the employee filter is active a block listing no
                        // employees does not pass.
                        for (int i = 0; i < employees.length; i++) {
                            try {
                                int idd = Integer.parseInt(employees[i]);
                                HashMap<Integer, Boolean> aux = dynamicFilter.get("relacaoFiltrosFuncionarios");
                                if (aux.containsKey(idd) && aux.get(idd)) {
                                    add = true;
                                }
                            } catch (NumberFormatException nfe) {
                            }

                            if (add) {
                                break;
                            }
                        }
                    } else {
                        add = true;
                    }

                    // The task-type stage runs only when the employee stage passed, and it resets
                    // add before looking for a selected task type.
                    if (add) {
                        if (allFiltersByTableName.get("relacaoFiltrosTipoTarefa").active) {
                            add = false;
                            for (int i = 0; i < taskTypes.length; i++) {
                                try {
                                    int idd = Integer.parseInt(taskTypes[i]);
                                    HashMap<Integer, Boolean> aux = dynamicFilter.get("relacaoFiltrosTipoTarefa");
                                    if (aux.containsKey(idd) && aux.get(idd)) {
                                        add = true;
                                    }
                                } catch (NumberFormatException nfe) {
                                }

                                if (add) {
                                    break;
                                }
                            }
                        } else {
                            add = true;
                        }
                    }

                    // The schedule-type stage works the same way, using the block's scheduleTypes
                    // list.
                    if (add) {
                        if (allFiltersByTableName.get("relacaoFiltrosTipoHorario").active) {
                            add = false;
                            for (int i = 0; i < scheduleTypes.length; i++) {
                                try {
                                    int idd = Integer.parseInt(scheduleTypes[i]);
                                    HashMap<Integer, Boolean> aux = dynamicFilter.get("relacaoFiltrosTipoHorario");
                                    if (aux.containsKey(idd) && aux.get(idd)) {
                                        add = true;
                                    }
                                } catch (NumberFormatException nfe) {
                                }

                                if (add) {
                                    break;
                                }
                            }
                        } else {
                            add = true;
                        }
                    }

                    // Blocks appear only while no search is typed. The block's own schedule type,
                    // 1000000, must also be selected or the schedule-type filter type must be
                    // inactive.
                    if (searchTerm.equals("")) {
                        if ((dynamicFilter.get("relacaoFiltrosTipoHorario").get(id) || !allFiltersByTableName.get("relacaoFiltrosTipoHorario").active) && add) {
                            newl.add(w);
                        }
                    }
                } else {
                    try {
                        // Tasks and schedules first need their responsible employee selected. An
                        // employee missing from the map fails to unbox, and the catch that follows
                        // drops the event.
                        Boolean func = dynamicFilter.get("relacaoFiltrosFuncionarios").get(Integer.parseInt(w.getTaskDetails().get("numFuncionarioResponsavel")));

                        if (!func) {
                            // When the responsible employee is not selected, a selected secondary
                            // employee from the comma-separated list still lets the event through.
                            if (w.getTaskDetails().containsKey("numFuncionarioSecundario")) {
                                String[] numFuncionarioSecundarioArray = w.getTaskDetails().get("numFuncionarioSecundario").split(",");
                                for (String numFuncionarioSecundario : numFuncionarioSecundarioArray) {
                                    try {
                                        if (dynamicFilter.get("relacaoFiltrosFuncionarios").get(Integer.parseInt(numFuncionarioSecundario))) {
                                            func = true;
                                            break;
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }

                        // An empty branch drops the event: here when the employee filter is active
                        // and no employee matched, and in the next condition when the task's role
                        // is switched off while the role filter is active.
                        if (!func && allFiltersByTableName.get("relacaoFiltrosFuncionarios").active) {
                        } else if (w.getTaskDetails().containsKey("cargoResponsavel") && !dynamicFilter.get("relacaoFiltrosCodCargo").get(cargosId.get(w.getTaskDetails().get("cargoResponsavel"))) && allFiltersByTableName.get("relacaoFiltrosCodCargo").active) {
                        } else {

                            if (w.getTaskDetails().get("type").equals("T") || w.getTaskDetails().get("type").equals("TT") || w.getTaskDetails().get("type").equals("TP")) {
                                // A task passes the profile filter when at least one of its
                                // comma-separated profiles is selected, or when the profile filter
                                // type is inactive.
                                String[] profiles = w.getTaskDetails().get("profiles").split(",");
                                boolean profilesFilter = false;

                                if (!allFiltersByTableName.get("relacaoFiltrosPerfis").active) {
                                    profilesFilter = true;
                                } else {
                                    for (String profile : profiles) {
                                        try {
                                            if (dynamicFilter.get("relacaoFiltrosPerfis").get(Integer.parseInt(profile))) {
                                                profilesFilter = true;
                                                break;
                                            }
                                        } catch (Exception e) {

                                        }
                                    }
                                }

                                boolean clientStatusFilter = true;
                                if (allFiltersByTableName.get("relacaoFiltrosStatusClientes").active && !dynamicFilter.get("relacaoFiltrosStatusClientes").get(Integer.parseInt(w.getTaskDetails().get("idStatusClientes")))) {
                                    clientStatusFilter = false;
                                }

                                int numSocio = Integer.parseInt(w.getTaskDetails().get("numSocio"));

                                boolean clientTypeFilter = false;
                                if (allFiltersByTableName.get("relacaoFiltrosTipoSocio").active) {
                                    for (Filtro filtro : dynamicFilterKeys.get("relacaoFiltrosTipoSocio")) {
                                        // Client types are derived from the member number, with
                                        // the bounds themselves excluded. Type 2 lies strictly
                                        // inside the employee range, type 3 strictly inside the
                                        // guest range, and type 1 inside neither. For example,
                                        // with employee bounds 100–200 and guest bounds 500–600,
                                        // 150 is type 2, 550 is type 3 and 50 is type 1.
                                        if (filtro.id == 1 && filtro.active && (numSocio <= minNumSocioEmployee || numSocio >= maxNumSocioEmployee) && (numSocio <= minNumSocioGuest || numSocio >= maxNumSocioGuest)) {
                                            clientTypeFilter = true;

                                        } else if (filtro.id == 2 && filtro.active && numSocio > minNumSocioEmployee && numSocio < maxNumSocioEmployee) {
                                            clientTypeFilter = true;

                                        } else if (filtro.id == 3 && filtro.active && numSocio > minNumSocioGuest && numSocio < maxNumSocioGuest) {
                                            clientTypeFilter = true;

                                        }
                                    }
                                } else {
                                    clientTypeFilter = true;
                                }

                                boolean otherFilter = true;
                                for (TipoFiltros tp : allFilters) {
                                    // Only types without a table, active from a saved filter and
                                    // holding a value, are applied here.
                                    if (tp.tableName.equals("null") && tp.active && !tp.filterResult.equals("")) {
                                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

                                        if (tp.idTiposFiltro == 11 || tp.idTiposFiltro == 12 || tp.idTiposFiltro == 18) {
                                            // Ids 11, 12 and 18 hold a date range split on "$",
                                            // with the start at index 1 and the end at index 2. A
                                            // task passes when its date lies within the range,
                                            // both ends included. A value that fails to parse lets
                                            // the task pass.
                                            String[] filterResult = tp.filterResult.split("\\$");
                                            try {
                                                Date initialDate = dateFormat.parse(filterResult[1]);
                                                Date finalDate = dateFormat.parse(filterResult[2]);
                                                Date date;
                                                if (tp.idTiposFiltro == 11) {
                                                    date = dateFormat.parse(w.getTaskDetails().get("dataInscricao"));
                                                } else if (tp.idTiposFiltro == 18) {
                                                    date = dateFormat.parse(w.getTaskDetails().get("dataUltimaAlteracao"));
                                                } else {
                                                    date = dateFormat.parse(w.getTaskDetails().get("dataUltimaEntrada").split(" ")[0]);
                                                }

                                                if (date.before(initialDate) || date.after(finalDate)) {
                                                    otherFilter = false;
                                                }
                                            } catch (Exception e) {
                                            }
                                        } else if (tp.idTiposFiltro == 15) {
                                            Date date = dateFormat.parse(w.getTaskDetails().get("dataDeNascimento"));
                                            try {
                                                Calendar today = Calendar.getInstance();
                                                Calendar birthDate = Calendar.getInstance();
                                                birthDate.setTime(date);
                                                int age = today.get(Calendar.YEAR) - birthDate.get(Calendar.YEAR);
                                                if (birthDate.get(Calendar.DAY_OF_YEAR) - today.get(Calendar.DAY_OF_YEAR) > 3 || birthDate.get(Calendar.MONTH) > today.get(Calendar.MONTH)) {
                                                    age--;
                                                } else if (birthDate.get(Calendar.MONTH) == today.get(Calendar.MONTH) && birthDate.get(Calendar.DAY_OF_MONTH) > today.get(Calendar.DAY_OF_MONTH)) {
                                                    age--;
                                                }

                                                // Id 15 holds "CB?ID=<op>#TF_NUM?VALUE=<age>". Op 1
                                                // keeps ages equal to the value, op 2 keeps ages at
                                                // least the value and op 3 keeps ages at most the
                                                // value. For example, "CB?ID=2#TF_NUM?VALUE=18"
                                                // keeps clients aged 18 and over.
                                                int operation = Integer.parseInt(tp.filterResult.split("#")[0].replace("CB?ID=", ""));
                                                int ageToCompare = Integer.parseInt(tp.filterResult.split("#")[1].replace("TF_NUM?VALUE=", ""));

                                                if ((operation == 1 && age != ageToCompare) || (operation == 2 && age < ageToCompare) || (operation == 3 && age > ageToCompare)) {
                                                    otherFilter = false;
                                                }
                                            } catch (Exception e) {
                                            }
                                        } else if (tp.idTiposFiltro == 13) {
                                            // Ids 13 and 14 compare the whole text. For example,
                                            // "CHB?INDEX=1" keeps tasks whose isPT, or archived
                                            // for id 14, is "1".
                                            if (!tp.filterResult.equals("CHB?INDEX=" + w.getTaskDetails().get("isPT"))) {
                                                otherFilter = false;
                                            }
                                        } else if (tp.idTiposFiltro == 14) {
                                            if (!tp.filterResult.equals("CHB?INDEX=" + w.getTaskDetails().get("archived"))) {
                                                otherFilter = false;
                                            }
                                        }
                                    }
                                }

                                Integer id = Integer.parseInt(w.getTaskDetails().get("idTipoTarefa"));
                                Integer idConfirm = Integer.parseInt(w.getTaskDetails().get("idConfirmacao"));
                                Boolean flag = false;
                                String nome = w.getTaskDetails().get("nome").toUpperCase();

                                String[] terms = searchTerm.toUpperCase().split(" ");

                                // Every search word must appear somewhere in the name, in any order
                                StringBuilder regex = new StringBuilder("^");
                                // For example, terms "AB" and "CD" give
                                // ^(?=.*\QAB\E)(?=.*\QCD\E).*$. Pattern.quote makes symbols in the
                                // search match as plain text.
                                for (String str : terms) {
                                    regex.append("(?=.*" + Pattern.quote(str) + ")");
                                }
                                regex.append(".*$");

                                // Name matching applies only to text searches. A numeric search is
                                // checked against numSocio in the next condition.
                                if (StringUtils.stripAccents(nome).matches(regex.toString()) && searchTermId == -1) {
                                    flag = true;
                                }

                                // An event passes the search by name, by member number or because
                                // no search is typed. It must then also pass task type,
                                // confirmation status and the checks computed above.
                                if (flag || (Integer.parseInt(w.getTaskDetails().get("numSocio")) == searchTermId) || searchTerm.equals("")) {
                                    if ((dynamicFilter.get("relacaoFiltrosTipoTarefa").get(id) || !allFiltersByTableName.get("relacaoFiltrosTipoTarefa").active) && (dynamicFilter.get("relacaoFiltrosStatusConfirmacao").get(idConfirm) || !allFiltersByTableName.get("relacaoFiltrosStatusConfirmacao").active) && profilesFilter && clientStatusFilter && otherFilter && clientTypeFilter) {
                                        newl.add(w);
                                    }
                                }
                            }

                            // Staff schedules appear only while no search is typed, and only when
                            // their schedule type is selected or the schedule-type filter type is
                            // inactive.
                            if (w.getTaskDetails().get("type").equals("AG")) {
                                Integer id = Integer.parseInt(w.getTaskDetails().get("idtipoHorario"));
                                if (searchTerm.equals("")) {
                                    if (dynamicFilter.get("relacaoFiltrosTipoHorario").get(id) || !allFiltersByTableName.get("relacaoFiltrosTipoHorario").active) {
                                        newl.add(w);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            eventsFiltered.put(s, newl);
        }
        // Tells the week view to call onLoad again, which now returns the rebuilt lists from
        // eventsFiltered.
        mWeekView.notifyDatasetChanged();

        if (progressDialog != null) {
            if (getActivity() != null) {
                // The progress dialog is not touched while the activity is finishing.
                if (!getActivity().isFinishing())
                    progressDialog.dismissProgressDialog();
            }
        }
    }

    /**
     * The year that the week of the day belongs to, first half of the week keys: 29 December 2025
     * is in week 1 of 2026, and 1 January 2027 in week 53 of 2026.
     */
    static int weekYear(Calendar day) {
        int week = day.get(Calendar.WEEK_OF_YEAR), month = day.get(Calendar.MONTH);
        // A week number over 50 in January marks the last week of the previous year, whether that
        // is week 52 or 53.
        return day.get(Calendar.YEAR) + (week == 1 && month == Calendar.DECEMBER ? 1 : week > 50 && month == Calendar.JANUARY ? -1 : 0);
    }

    public static boolean isInteger(String s) {
        // Accepts an optional sign and decimal digits within the int range. Null, empty text,
        // "12a" and values beyond the int range all return false.
        try {
            Integer.parseInt(s);
        } catch (NumberFormatException | NullPointerException e) {
            return false;
        }
        return true;
    }

    private void showDialog(final Activity act, Calendar startTime, Calendar endTime, String errorMsg, final HashMap<String, String> taskDetails, final WeekViewEvent event) {
        if (VirtualGymCalendarActivity.this.getActivity() != null) {
            // Remembers which entry is open, so a week reload in getCalendarAndSchedule can show
            // it again with fresh data.
            if (taskDetails.get("type").equals("T") || taskDetails.get("type").equals("TT") || taskDetails.get("type").equals("TP")) {
                idTarefaToOpen = taskDetails.get("idTarefa");
                data_tarefaToOpen = taskDetails.get("data_tarefa");
            } else if (taskDetails.get("type").equals("AG")) {
                idToOpen = event.getId();
            }

            // The dialog is created once and reused. Its content view is set again below, so the
            // listeners belong to the current event.
            if (dialog == null) dialog = new Dialog(act, R.style.full_screen_dialog_2);
            dialog.setCancelable(true);
            // Cancelling by back or outside tap clears the remembered ids, so a reload does not
            // reopen the dialog.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface d) {
                    data_tarefaToOpen = null;
                    idTarefaToOpen = null;
                    idToOpen = null;
                }
            });
            dialog.setContentView(R.layout.info_dialog_new);


            TextView textViewClose = (TextView) dialog.findViewById(R.id.textViewClose);
            textViewClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog();
                }
            });

            LinearLayout linearLayoutFunc = (LinearLayout) dialog.findViewById(R.id.linearLayoutFunc);
            TextView textViewData = (TextView) dialog.findViewById(R.id.textViewData);
            TextView textViewHora = (TextView) dialog.findViewById(R.id.textViewHora);
            TextView textViewHoraFim = (TextView) dialog.findViewById(R.id.textViewHoraFim);
            TextView textViewTitulo = (TextView) dialog.findViewById(R.id.textViewTitulo);

            TextView textViewFunc = (TextView) dialog.findViewById(R.id.textViewFunc);
            ImageView imageViewFunc = (ImageView) dialog.findViewById(R.id.imageViewFunc);


            LinearLayout linearLayoutTaskDetails = (LinearLayout) dialog.findViewById(R.id.linearLayoutTaskDetails);
            LinearLayout linearLayoutAGDetails = (LinearLayout) dialog.findViewById(R.id.linearLayoutAGDetails);

            TextView textViewDialog = (TextView) dialog.findViewById(R.id.textViewDialog);

            ImageView buttonEditar = (ImageView) dialog.findViewById(R.id.buttonEditar);
            TextView textViewEditar = (TextView) dialog.findViewById(R.id.textViewEditar);

            ImageView imageViewSendNotification = (ImageView) dialog.findViewById(R.id.imageViewSendNotification);

            TextView buttonFinalizar = (TextView) dialog.findViewById(R.id.buttonFinalizar);
            ImageView buttonCancelar = (ImageView) dialog.findViewById(R.id.buttonCancelar);
            TextView textViewReOpen = (TextView) dialog.findViewById(R.id.textViewReOpen);
            ImageView imageViewArchive = (ImageView) dialog.findViewById(R.id.imageViewArchive);

            TextView buttonEditarAG = (TextView) dialog.findViewById(R.id.buttonEditarAG);
            ImageView buttonDeleteAG = (ImageView) dialog.findViewById(R.id.buttonDeleteAG);

            TextView buttonCheckInquiry = (TextView) dialog.findViewById(R.id.buttonCheckInquiry);
            Button buttonViewSugestions = (Button) dialog.findViewById(R.id.buttonViewSugestions);

            ImageView imageViewSocio = (ImageView) dialog.findViewById(R.id.imageViewSocio);

            TextView textViewNumSocio = (TextView) dialog.findViewById(R.id.textViewNumSocio);
            LinearLayout linearLayoutClient = (LinearLayout) dialog.findViewById(R.id.linearLayoutClient);
            ImageView imageViewSeparatorSocio = (ImageView) dialog.findViewById(R.id.imageViewSeparatorSocio);
            TextView textViewNomeSocio = (TextView) dialog.findViewById(R.id.textViewNomeSocio);

            LinearLayout linearLayoutConfirmation = (LinearLayout) dialog.findViewById(R.id.linearLayoutConfirmation);
            TextView textViewConfirmation = (TextView) dialog.findViewById(R.id.textViewConfirmation);

            // Labels and icons are set on every open, because setContentView has just inflated
            // fresh views.
            buttonFinalizar.setText(R.string.finalizar);
            LayoutUtilities.setLeftDrawable(getActivity(), buttonFinalizar, R.drawable.guardar_18, LayoutUtilities.dp2px(getActivity(), 12));
            buttonCheckInquiry.setText(R.string.VirtualGymCalendarActivity_33);
            LayoutUtilities.setLeftDrawable(getActivity(), buttonCheckInquiry, R.drawable.eye_18, LayoutUtilities.dp2px(getActivity(), 12));
            textViewEditar.setText(R.string.edit_label);
            LayoutUtilities.setLeftDrawable(getActivity(), textViewEditar, R.drawable.edit_file_2_black, LayoutUtilities.dp2px(getActivity(), 18));
            textViewReOpen.setText(R.string.reopen);
            LayoutUtilities.setLeftDrawable(getActivity(), textViewReOpen, R.drawable.reverse_18, LayoutUtilities.dp2px(getActivity(), 14));
            buttonEditarAG.setText(R.string.edit_label);
            LayoutUtilities.setLeftDrawable(getActivity(), buttonEditarAG, R.drawable.edit_file_2_black, LayoutUtilities.dp2px(getActivity(), 18));




            // Both rows start hidden, and only the task branch shows them.
            linearLayoutClient.setVisibility(View.GONE);
            linearLayoutConfirmation.setVisibility(View.GONE);

            SimpleDateFormat formatoDataSaida = new SimpleDateFormat("dd '" + getString(R.string.of_label) + "' MMMM '" + getString(R.string.of_label) + "' yyyy");
            SimpleDateFormat formatoHoraSaida = new SimpleDateFormat("HH:mm");
            SimpleDateFormat formatoDataEntrada = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat formatoDataCurta = new SimpleDateFormat("dd MMM yyyy");
            Date dataEvento = startTime.getTime();
            Date dataAtual = new Date();
            // Compares calendar dates in "yyyy-MM-dd" with now plus or minus 86400000 ms, so an
            // event tomorrow reads as tomorrow. Dates further away use "dd MMM yyyy".
            Date dataAmanha = new Date(dataAtual.getTime() + (1 * 86400000));
            Date dataOntem = new Date(dataAtual.getTime() - (1 * 86400000));
            if (formatoDataEntrada.format(dataAtual).equals(formatoDataEntrada.format(dataEvento))) {
                textViewData.setText(R.string.tasks_adapter_10);
            } else if (formatoDataEntrada.format(dataAmanha).equals(formatoDataEntrada.format(dataEvento))) {
                textViewData.setText(R.string.tasks_adapter_11);
            } else if (formatoDataEntrada.format(dataOntem).equals(formatoDataEntrada.format(dataEvento))) {
                textViewData.setText(R.string.yesterday);
            } else {
                textViewData.setText(formatoDataCurta.format(dataEvento));
            }


            textViewHora.setText(formatoHoraSaida.format(startTime.getTime()));
            textViewHoraFim.setText(formatoHoraSaida .format(endTime.getTime()));
            textViewTitulo.setText(taskDetails.get("titulo"));

            // The title row shows only when a title exists and is not empty.
            textViewTitulo.setVisibility(taskDetails.containsKey("titulo") && !taskDetails.get("titulo").equals("") ? View.VISIBLE : View.GONE);
            ImageView imageViewStatusColor = (ImageView) dialog.findViewById(R.id.imageViewStatusColor);
            imageViewStatusColor.setVisibility(View.GONE);

            // Tasks, temporary tasks and previsions share this branch, and the checks inside it
            // hide the actions their type lacks.
            if (taskDetails.get("type").equals("T") || taskDetails.get("type").equals("TT") || taskDetails.get("type").equals("TP")) {

                ImageView imageViewClientOptions = (ImageView) dialog.findViewById(R.id.imageViewClientOptions);
                // Client options and client history need a real client task, so they are hidden
                // for "TP" and "TT".
                imageViewClientOptions.setVisibility(taskDetails.get("type").equals("TP") || taskDetails.get("type").equals("TT") ? View.GONE : View.VISIBLE);

                imageViewClientOptions.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ManagerUtilities managerUtilities = new ManagerUtilities(VirtualGymCalendarActivity.this.getContext(), inflater, VirtualGymCalendarActivity.this);

                        String nome = taskDetails.get("nome");
                        try {
                            // Names with two or more words are shortened to the first and last
                            // word, for example "A B C" becomes "A C". An empty word throws, and
                            // the full name is kept.
                            String[] nomeSplit = taskDetails.get("nome").split(" ");
                            if (nomeSplit.length > 1) {
                                String primeiroNome = nomeSplit[0].substring(0, 1) + nomeSplit[0].substring(1);
                                String segundoNome = nomeSplit[nomeSplit.length - 1].substring(0, 1) + nomeSplit[nomeSplit.length - 1].substring(1);
                                nome = primeiroNome + " " + segundoNome;
                            }
                        } catch (Exception e) {
                        }

                        String descStatusCliente = "";
                        // Capitalizes the status, for example "ACTIVE" becomes "Active". Texts of
                        // one character are left as they are.
                        if (taskDetails.get("descStatusCliente").length() > 1)
                            descStatusCliente = taskDetails.get("descStatusCliente").substring(0, 1).toUpperCase() + taskDetails.get("descStatusCliente").substring(1).toLowerCase();
                        else descStatusCliente = taskDetails.get("descStatusCliente");
                        try {
                            managerUtilities.showClientMenu(Integer.parseInt(taskDetails.get("numSocio")), nome, taskDetails.get("tipoSocio"), Integer.parseInt(taskDetails.get("idStatusClientes")), descStatusCliente, taskDetails.get("corStatusCliente"));
                        } catch (Exception e) {
                        }

                    }
                });

                // Archiving is offered only for tasks whose global status is 1.
                imageViewArchive.setVisibility(taskDetails.get("fk_idStatusGlobalTarefas").equals("1") ? View.VISIBLE : View.GONE);

                // Counts the contact channels. With no app, no email and no phone, the
                // notification button is hidden.
                int numOptions = 0;
                if (taskDetails.get("hasApp").equals("1")) {
                    numOptions++;
                }
                if (!taskDetails.get("email").equals("")) {
                    numOptions++;
                }
                if (!taskDetails.get("numeroTelemovel").equals("")) {
                    numOptions++;
                }
                if (numOptions == 0) {
                    imageViewSendNotification.setVisibility(View.GONE);
                } else {
                    imageViewSendNotification.setVisibility(View.VISIBLE);
                }

                imageViewSendNotification.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NotificationsUtilites.chooseNotificationToSend(getActivity(), taskDetails.get("email"), taskDetails.get("numeroTelemovel"), taskDetails.get("hasApp"), Integer.parseInt(taskDetails.get("numSocio")), true, R.style.full_screen_dialog_4);
                    }
                });

                imageViewStatusColor.setVisibility(View.VISIBLE);
                TextView textViewStatus = (TextView) dialog.findViewById(R.id.textViewStatus);
                String cor = "";
                // Global status 1 shows the task's own status and color, and any other global
                // status shows the global one. The color text "rgb(r, g, b)" is applied to
                // whichever drawable type the background is.
                if (taskDetails.get("fk_idStatusGlobalTarefas").equals("1")) {
                    textViewStatus.setText(String.format("%s%s", taskDetails.get("statusTarefa").substring(0, 1).toUpperCase(), taskDetails.get("statusTarefa").substring(1).toLowerCase()));
                    cor = taskDetails.get("corStatusTarefa");
                } else {
                    textViewStatus.setText(String.format("%s%s", taskDetails.get("descStatusGlobalTarefas").substring(0, 1).toUpperCase(), taskDetails.get("descStatusGlobalTarefas").substring(1).toLowerCase()));
                    cor = taskDetails.get("corStatusGlobalTarefas");
                }
                if (cor != null) {
                    try {
                        cor = cor.replace("rgb(", "").replace(")", "");
                        String[] rgb = cor.split(",");
                        int r = Integer.parseInt(rgb[0]);
                        int g = Integer.parseInt(rgb[1]);
                        int b = Integer.parseInt(rgb[2]);
                        Drawable background = imageViewStatusColor.getBackground();
                        if (background instanceof ShapeDrawable) {
                            ((ShapeDrawable) background).getPaint().setColor(Color.rgb(r, g, b));
                        } else if (background instanceof GradientDrawable) {
                            ((GradientDrawable) background).setColor(Color.rgb(r, g, b));
                        } else if (background instanceof ColorDrawable) {
                            ((ColorDrawable) background).setColor(Color.rgb(r, g, b));
                        }
                    } catch (Exception e) {
                    }
                }

                TextView textViewStatusSocio = (TextView) dialog.findViewById(R.id.textViewStatusSocio);
                String status = taskDetails.get("descStatusCliente");
                if (taskDetails.get("descStatusCliente").length() > 1)
                    status = taskDetails.get("descStatusCliente").substring(0, 1).toUpperCase() + taskDetails.get("descStatusCliente").substring(1).toLowerCase();
                textViewStatusSocio.setText(status);
                // A malformed color leaves the status text in its default color, because the parse
                // error is ignored.
                if (taskDetails.get("corStatusCliente") != null) {
                    try {
                        String corSocio = taskDetails.get("corStatusCliente");
                        corSocio = corSocio.replace("rgb(", "").replace(")", "");
                        String[] rgbSocio = corSocio.split(",");
                        int rSocio = Integer.parseInt(rgbSocio[0]);
                        int gSocio = Integer.parseInt(rgbSocio[1]);
                        int bSocio = Integer.parseInt(rgbSocio[2]);
                        textViewStatusSocio.setTextColor(Color.rgb(rSocio, gSocio, bSocio));
                    } catch (Exception e) {
                    }
                }
                ImageView imageViewClientStatus = (ImageView) dialog.findViewById(R.id.imageViewClientStatus);
                int res = R.drawable.cliente_ativo;
                // idStatusClientes 2 to 5 choose the pending, suspended, sleeper and inactive
                // icons. Any other value keeps the active icon.
                if (taskDetails.containsKey("idStatusClientes")) {
                    if (taskDetails.get("idStatusClientes").equals("2")) res = R.drawable.cliente_pendente;
                    else if (taskDetails.get("idStatusClientes").equals("3")) res = R.drawable.cliente_suspenso;
                    else if (taskDetails.get("idStatusClientes").equals("4")) res = R.drawable.cliente_sleeper;
                    else if (taskDetails.get("idStatusClientes").equals("5")) res = R.drawable.cliente_inativo;
                }
                imageViewClientStatus.setImageResource(res);

                ImageView imageViewClientHistory = (ImageView) dialog.findViewById(R.id.imageViewClientHistory);
                imageViewClientHistory.setVisibility(taskDetails.get("type").equals("TP") || taskDetails.get("type").equals("TT") ? View.GONE : View.VISIBLE);

                imageViewClientHistory.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent taskHist = new Intent(VirtualGymCalendarActivity.this.getActivity(), GenericWebView.class);
                        taskHist.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The history page's base address comes from a system property, with a
                        // built-in default, and the task id is added as a query parameter.
                        taskHist.putExtra("directUrl", System.getProperty("academia20.historyUrl", "https://portal.example/") + "logView/taskLog.php?fk_idTarefas=" + taskDetails.get("idTarefa") + "&operations=1;2;3;4;5;6;7;8;9");
                        taskHist.putExtra("customBarName", R.string.historico);
                        getActivity().startActivity(taskHist);
                    }
                });
                linearLayoutTaskDetails.setVisibility(View.VISIBLE);
                linearLayoutAGDetails.setVisibility(View.GONE);
                textViewDialog.setText(taskDetails.get("tipoTarefa"));
                LayoutUtilities.setLeftDrawable(getActivity(), textViewDialog, R.drawable.tipo_tarefa_branco, LayoutUtilities.dp2px(getActivity(), 16));
                textViewFunc.setText(taskDetails.get("responsavel"));
                // The photo is looked up by the responsible employee's number, and Picasso shows a
                // placeholder until it loads or when it fails.
                final String imageUrl = "https://media.example/images/gym/users/employees/" + taskDetails.get("numFuncionarioResponsavel") + ".jpg";
                Picasso.get().load(imageUrl).placeholder(R.drawable.client_manager_padded).into(imageViewFunc);

                imageViewFunc.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        LayoutUtilities.zoomPic(getActivity(), imageUrl);
                    }
                });
                linearLayoutClient.setVisibility(View.VISIBLE);
                // A temporary task shows only its name. Other tasks show member type and number
                // when the number has at most six characters, and the raw number otherwise.
                if (taskDetails.get("type").equals("TT")) {
                    textViewNumSocio.setText(taskDetails.get("nome"));
                    imageViewSeparatorSocio.setVisibility(View.GONE);
                    textViewNomeSocio.setVisibility(View.GONE);
                } else {
                    if (taskDetails.get("numSocio").length() <= 6) {
                        textViewNumSocio.setText(taskDetails.get("tipoSocio") + " nº: " + taskDetails.get("numSocio"));
                    } else {
                        textViewNumSocio.setText(taskDetails.get("numSocio"));
                    }
                    String nome = taskDetails.get("nomeCompleto");
                    try {
                        String[] nomeSplit = taskDetails.get("nomeCompleto").split(" ");
                        if (nomeSplit.length > 1) {
                            String primeiroNome = nomeSplit[0].substring(0, 1) + nomeSplit[0].substring(1);
                            String segundoNome = nomeSplit[nomeSplit.length - 1].substring(0, 1) + nomeSplit[nomeSplit.length - 1].substring(1);
                            nome = primeiroNome + " " + segundoNome;
                        }
                    } catch (Exception e) {
                    }
                    textViewNomeSocio.setText(nome);
                }

                // The row stays hidden unless presence can be confirmed and both a description and
                // a color exist. For "TP" the first check already decides, so the missing
                // confirmation color is never read.
                if (taskDetails.get("podeConfirmarPresenca").equals("0") || taskDetails.get("descStatusConfirmacao").equals("") || taskDetails.get("corConfirmacao").equals("") || taskDetails.get("corConfirmacao").equals("null")) {
                    linearLayoutConfirmation.setVisibility(View.GONE);
                } else {
                    linearLayoutConfirmation.setVisibility(View.VISIBLE);
                    if (taskDetails.get("descStatusConfirmacao").length() <= 1)
                        textViewConfirmation.setText(taskDetails.get("descStatusConfirmacao"));
                    else
                        textViewConfirmation.setText(taskDetails.get("descStatusConfirmacao").substring(0, 1).toUpperCase() + taskDetails.get("descStatusConfirmacao").substring(1).toLowerCase());
                    int r = 0, g = 0, b = 0;
                    try {
                        String corConfStr = taskDetails.get("corConfirmacao");
                        corConfStr = corConfStr.replace("rgb(", "").replace(")", "");
                        String[] rgbConf = corConfStr.split(",");
                        r = Integer.parseInt(rgbConf[0]);
                        g = Integer.parseInt(rgbConf[1]);
                        b = Integer.parseInt(rgbConf[2]);
                    } catch (Exception e) {
                    }
                    int colorConf = Color.rgb(r, g, b);
                }
                buttonCheckInquiry.setVisibility(View.GONE);
                // The last task type with a matching id supplies the permissions.
                Filtro t = null;
                for (Filtro tAux : filtrosTarefasKeys) {
                    if (tAux.id == Integer.parseInt(taskDetails.get("idTipoTarefa")))
                        t = tAux;
                }
                // An unknown task type hides the action buttons. The method then ends, so nothing
                // below runs, including dialog.show.
                if (t == null) {
                    buttonCancelar.setVisibility(View.GONE);
                    buttonFinalizar.setVisibility(View.GONE);
                    buttonEditar.setVisibility(View.GONE);
                    textViewEditar.setVisibility(View.GONE);
                    return;
                } else {
                    buttonEditar.setVisibility(View.VISIBLE);
                    // Cancel is allowed for anyone when cancelTask is 2, and only for the
                    // responsible employee when it is 1. The current employee's number comes from
                    // preferences.
                    if (t.cancelTask == 2 || (t.cancelTask == 1 && taskDetails.get("numFuncionarioResponsavel").equals(prefs.getString("numFuncionario", ""))))
                        buttonCancelar.setVisibility(View.VISIBLE);
                    else buttonCancelar.setVisibility(View.GONE);

                    // Only the responsible employee may finish a task, and only for "T" and "TP".
                    if (taskDetails.get("numFuncionarioResponsavel").equals(prefs.getString("numFuncionario", "")) && (taskDetails.get("type").equals("T") || taskDetails.get("type").equals("TP"))) {
                        buttonFinalizar.setVisibility(View.VISIBLE);
                    } else {
                        buttonFinalizar.setVisibility(View.GONE);
                    }

                    // Global statuses other than 1 hide editing by text, finishing and cancelling.
                    // Status 2 shows the inquiry button, and statuses other than 1 and 2 may offer
                    // reopening.
                    int fk_idStatusGlobalTarefas = Integer.parseInt(taskDetails.get("fk_idStatusGlobalTarefas"));
                    if (fk_idStatusGlobalTarefas != 1) {
                        textViewEditar.setVisibility(View.GONE);
                        buttonFinalizar.setVisibility(View.GONE);
                        buttonCancelar.setVisibility(View.GONE);
                    }
                    if (fk_idStatusGlobalTarefas == 2)
                        buttonCheckInquiry.setVisibility(View.VISIBLE);

                    if (fk_idStatusGlobalTarefas == 1 || fk_idStatusGlobalTarefas == 2) {
                        textViewReOpen.setVisibility(View.GONE);
                    } else {
                        // reopenTask 0 allows no one, 1 only the responsible employee and 2
                        // anyone.
                        if (t.reopenTask == 0) {
                            textViewReOpen.setVisibility(View.GONE);
                        } else if (t.reopenTask == 1 && taskDetails.get("numFuncionarioResponsavel").equals(prefs.getString("numFuncionario", ""))) {
                            textViewReOpen.setVisibility(View.VISIBLE);
                        } else if (t.reopenTask == 2) {
                            textViewReOpen.setVisibility(View.VISIBLE);
                        } else {
                            textViewReOpen.setVisibility(View.GONE);
                        }
                    }

                    View.OnClickListener OnClickListenerEditTask = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent editarTarefa = new Intent(getContext(), VirtualGymTaskEditorActivity.class);
                            editarTarefa.putExtra("edit", true);
                            // TT task ids are offset by 30000000
                            if (taskDetails.get("type").equals("TT")) {
                                editarTarefa.putExtra("idTarefa", Integer.parseInt(taskDetails.get("idTarefa")) - TEMP_TASK_ID_CORRETION);
                            } else {
                                editarTarefa.putExtra("idTarefa", Integer.parseInt(taskDetails.get("idTarefa")));
                            }

                            editarTarefa.putExtra("idTipoTarefa", Integer.parseInt(taskDetails.get("idTipoTarefa")));
                            editarTarefa.putExtra("numSocio", Integer.parseInt(taskDetails.get("numSocio")));
                            editarTarefa.putExtra("nome", taskDetails.get("nome"));
                            editarTarefa.putExtra("data_tarefa", taskDetails.get("data_tarefa"));
                            editarTarefa.putExtra("hora_tarefa", taskDetails.get("hora_tarefa"));
                            // The end date is read from "dataFinalTarefa", which previsions set to
                            // the same value as dataFimTarefa.
                            editarTarefa.putExtra("dataFimTarefa", taskDetails.get("dataFinalTarefa"));
                            editarTarefa.putExtra("fk_idGinasio", Integer.parseInt(taskDetails.get("fk_idGinasio")));
                            editarTarefa.putExtra("numFuncionarioResponsavel", Integer.parseInt(taskDetails.get("numFuncionarioResponsavel")));
                            editarTarefa.putExtra("type", taskDetails.get("type"));
                            if (taskDetails.containsKey("idOpcoesTarefaRepetitiva"))
                                editarTarefa.putExtra("idOpcoesTarefaRepetitiva", taskDetails.get("idOpcoesTarefaRepetitiva"));
                            else
                                editarTarefa.putExtra("idOpcoesTarefaRepetitiva", (String) null);
                            // Request code 500 returns to onActivityResult. The progress dialog
                            // shown with no timeout is closed there unless the result reloads the
                            // weeks.
                            startActivityForResult(editarTarefa, 500);
                            progressDialog.showProgressDialogNoTimeOut();
                        }
                    };

                    buttonEditar.setOnClickListener(OnClickListenerEditTask);
                    textViewEditar.setOnClickListener(OnClickListenerEditTask);

                    if (buttonEditar.getVisibility() == View.VISIBLE) {
                        // Only one edit control shows: the text label when the task is open and
                        // finishing is hidden, and the icon otherwise.
                        if (buttonFinalizar.getVisibility() != View.VISIBLE && taskDetails.get("fk_idStatusGlobalTarefas").equals("1")) {
                            buttonEditar.setVisibility(View.GONE);
                            textViewEditar.setVisibility(View.VISIBLE);
                        } else {
                            buttonEditar.setVisibility(View.VISIBLE);
                            textViewEditar.setVisibility(View.GONE);
                        }
                    }

                    buttonFinalizar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent VirtualGymWebCloseTask1 = new Intent(getActivity().getApplicationContext(), VirtualGymWebCloseTask.class);
                            VirtualGymWebCloseTask1.putExtra("idTarefa", taskDetails.get("idTarefa"));
                            // For a prevision, the closing screen also gets its repetition id and
                            // date. The result arrives with request code 600.
                            if (taskDetails.get("type").equals("TP")) {
                                VirtualGymWebCloseTask1.putExtra("repeticao", taskDetails.get("idOpcoesTarefaRepetitiva"));
                                VirtualGymWebCloseTask1.putExtra("dataTarefaRepeticao", taskDetails.get("data_tarefa"));
                            }
                            startActivityForResult(VirtualGymWebCloseTask1, 600);
                        }
                    });

                    buttonCancelar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            android.support.v7.app.AlertDialog.Builder mBuilder = new android.support.v7.app.AlertDialog.Builder(VirtualGymCalendarActivity.this.getActivity());
                            mBuilder.setCancelable(false);
                            mBuilder.setTitle(R.string.VirtualGymCalendarActivity_27);
                            mBuilder.setMessage(R.string.tasks_adapter_6);
                            mBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    try {
                                        // A JSONException from cancelTask is printed and the
                                        // reload key is still written.
                                        cancelTask(taskDetails);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // The reload key is the week key of the task's day, so
                                    // onResume drops that week. cancelTask runs first, and this
                                    // line still runs if that call throws a JSONException.
                                    Calendar dataTarefa = event.getStartTime();
                                    String mounth = "" + weekYear(dataTarefa) + dataTarefa.get(Calendar.WEEK_OF_YEAR);
                                    prefs.edit().putString("reloadMounth", mounth).commit();
                                    dismissDialog();
                                }
                            });
                            mBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });
                            android.support.v7.app.AlertDialog dialog = mBuilder.create();
                            dialog.show();
                        }
                    });

                    buttonCheckInquiry.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent checkResponses = new Intent(getContext(), GenericWebView.class);
                            checkResponses.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // The inquiry view receives the task id, with any offset still in it.
                            checkResponses.putExtra("idTarefas", taskDetails.get("idTarefa"));
                            startActivity(checkResponses);
                        }
                    });

                    textViewReOpen.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getContext());
                            builder.setTitle(R.string.CustomListViewTasksAdapter_1);
                            builder.setMessage(R.string.CustomListViewTasksAdapter_2);
                            builder.setCancelable(true);
                            builder.setPositiveButton(getString(R.string.yes),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            try {
                                                // The request and its reload happen in reopenTask,
                                                // and this dialog only asks for confirmation.
                                                reopenTask(taskDetails);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                            builder.setNegativeButton(getString(R.string.no),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    });
                            android.support.v7.app.AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                        }
                    });

                    imageViewArchive.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int res1 = R.string.archive_task;
                            int res2 = R.string.archive_task_confirm;
                            // The texts follow the current state: an archived task offers to
                            // unarchive.
                            if (taskDetails.get("archived").equals("1")) {
                                res1 = R.string.de_archive_task;
                                res2 = R.string.de_archive_task_confirm;
                            }
                            android.support.v7.app.AlertDialog.Builder mBuilder = new android.support.v7.app.AlertDialog.Builder(VirtualGymCalendarActivity.this.getActivity());
                            mBuilder.setCancelable(false);
                            mBuilder.setTitle(res1);
                            mBuilder.setMessage(res2);
                            mBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    try {
                                        // The detail dialog is closed whether the request succeeds
                                        // or not.
                                        toggleArchive(taskDetails);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    dismissDialog();
                                }
                            });
                            mBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });
                            android.support.v7.app.AlertDialog dialog = mBuilder.create();
                            dialog.show();
                        }
                    });

                }


                // with more than five visible actions, the ones past the fourth move to an overflow menu
                final LinearLayout linearLayoutTaskDetails2 = (LinearLayout) dialog.findViewById(R.id.linearLayoutTaskDetails2);
                // Collects the visible icon buttons of the second row. With six of them, the first
                // four stay and the fifth and sixth move into the "other operations" menu.
                ImageView imageViewMultipleOptions = (ImageView) dialog.findViewById(R.id.imageViewMultipleOptions);
                imageViewMultipleOptions.setVisibility(View.GONE);
                ArrayList<ImageView> allSecundaryVies = new ArrayList<>();
                int childCount = linearLayoutTaskDetails2.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View view = linearLayoutTaskDetails2.getChildAt(i);
                    if (view instanceof ImageView && view.getVisibility() == View.VISIBLE)
                        allSecundaryVies.add((ImageView) view);
                }
                int maxView = 4;
                if (allSecundaryVies.size() > maxView + 1) {
                    imageViewMultipleOptions.setVisibility(View.VISIBLE);
                    final Dialog customDialog = LayoutUtilities.getCustomDialog(getActivity());
                    final ArrayList<String> buttonsString = new ArrayList<>();
                    final ArrayList<Integer> buttonsBackGround = new ArrayList<>();
                    final ArrayList<String> buttonsTextColor = new ArrayList<>();
                    final ArrayList<View.OnClickListener> buttonsListner = new ArrayList<>();
                    for (int i = maxView; i < allSecundaryVies.size(); i++) {

                        final ImageView imageView = allSecundaryVies.get(i);
                        imageView.setVisibility(View.GONE);
                        final int imageViewId = imageView.getId();
                        String s = null;
                        // Each moved button gets its label by id. A button not listed here is
                        // hidden without a menu entry.
                        if (imageViewId == R.id.buttonEditar) {
                            s = getString(R.string.VirtualGymCalendarActivity_13);
                        }
                        if (imageViewId == R.id.imageViewSendNotification) {
                            s = getString(R.string.settings_options_1_title);
                        }
                        if (imageViewId == R.id.imageViewClientOptions) {
                            s = getString(R.string.details_label);
                        }
                        if (imageViewId == R.id.buttonCancelar) {
                            s = getString(R.string.tasks_adapter_5);
                        }
                        if (imageViewId == R.id.imageViewClientHistory) {
                            s = getString(R.string.historico);
                        }
                        if (imageViewId == R.id.imageViewArchive) {
                            if (taskDetails.get("archived").equals("1"))
                                s = getString(R.string.de_arquivar_tarefa);
                            else
                                s = getString(R.string.arquivar_tarefa);
                        }
                        if (s != null) {
                            buttonsString.add(s);
                            buttonsBackGround.add(R.drawable.dialog_button_white_background);
                            buttonsTextColor.add("#121212");
                            buttonsListner.add(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The menu entry clicks the hidden button, so it runs the same
                                    // listener. Archiving also closes the menu, because its
                                    // confirmation follows.
                                    imageView.performClick();
                                    if (imageViewId == R.id.imageViewArchive)
                                        customDialog.dismiss();

                                }
                            });
                        }
                    }
                    imageViewMultipleOptions.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            LayoutInflater inflater = LayoutInflater.from(VirtualGymCalendarActivity.this.getActivity());
                            LayoutUtilities.showMessageDialog(inflater, getString(R.string.outras_operacoes), "", "#b4b4b4", buttonsString, buttonsBackGround, buttonsTextColor, buttonsListner, null, true);
                        }
                    });

                }


            } else if (taskDetails.get("type").equals("AG")) {
                linearLayoutTaskDetails.setVisibility(View.GONE);
                linearLayoutAGDetails.setVisibility(View.VISIBLE);
                textViewDialog.setText(taskDetails.get("tipoHorario"));
                textViewFunc.setText(taskDetails.get("nickname"));
                Filtro t = null;
                // The schedule type's permissions and day limits come from the last matching entry
                // of filtrosDispKeys.
                for (Filtro tAux : filtrosDispKeys) {
                    if (tAux.id == Integer.parseInt(taskDetails.get("idtipoHorario")))
                        t = tAux;
                }

                // Editing is shown only for schedules starting at or after midnight of today minus
                // editTime days. For example, with editTime 2 on the 10th, the limit is the 8th at
                // 00:00, and a schedule on the 7th cannot be edited.
                if (t.edit) {
                    SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Calendar c = Calendar.getInstance();
                    c.add(Calendar.DATE, t.editTime * (-1));
                    Date startDate = c.getTime();
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    String currentDateandTime = dateFormat.format(startDate) + " 00:00:00";
                    Date todayDate = null, newDate = null;
                    newDate = startTime.getTime();
                    try {
                        todayDate = dateFormat2.parse(currentDateandTime);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    if (newDate.before(todayDate)) {
                        buttonEditarAG.setVisibility(View.GONE);
                    } else {
                        buttonEditarAG.setVisibility(View.VISIBLE);
                    }
                } else buttonEditarAG.setVisibility(View.GONE);
                // Deletion uses the same rule with removeTime days.
                if (t.remove) {

                    SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Calendar c = Calendar.getInstance();
                    c.add(Calendar.DATE, t.removeTime * (-1));
                    Date startDate = c.getTime();
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    String currentDateandTime = dateFormat.format(startDate) + " 00:00:00";
                    Date todayDate = null, newDate = null;
                    newDate = startTime.getTime();
                    try {
                        todayDate = dateFormat2.parse(currentDateandTime);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    if (newDate.before(todayDate)) {
                        buttonDeleteAG.setVisibility(View.GONE);
                    } else {
                        buttonDeleteAG.setVisibility(View.VISIBLE);
                    }
                } else buttonDeleteAG.setVisibility(View.GONE);
                if (taskDetails.containsKey("addSugestionBubble")) {
                    buttonViewSugestions.setVisibility(View.VISIBLE);
                    buttonViewSugestions.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getContext(), VirtualGymPTListOfReservationsActivity.class);
                            SimpleDateFormat class2SimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            String finalDate = class2SimpleDateFormat.format(startTime.getTime());
                            String nomeGinasio = prefs.getString("ginasioActual", "");
                            String idGinasio = prefs.getString(nomeGinasio, "");
                            // The duration is passed in whole minutes, for example 10:00 to 11:30
                            // gives 90.
                            long difference = endTime.getTime().getTime() - startTime.getTime().getTime();
                            long minutesDifference = difference / (60 * 1000);
                            intent.putExtra("dataInicio", finalDate);
                            intent.putExtra("duracao", (int) minutesDifference);
                            intent.putExtra("idGinasio", idGinasio);
                            intent.putExtra("tiposHorario", taskDetails.get("idtipoHorario"));
                            intent.putExtra("fromCalendar", 1);
                            startActivityForResult(intent, ConstantsNew.PRE_RESERVES_REQUEST_CODE);
                        }
                    });
                } else {
                    buttonViewSugestions.setVisibility(View.GONE);
                }


            } else if (taskDetails.get("type").equals("B")) {
                // Blocks reuse the schedule layout without the employee row, and they always show
                // both edit and delete.
                linearLayoutTaskDetails.setVisibility(View.GONE);
                linearLayoutAGDetails.setVisibility(View.VISIBLE);
                textViewDialog.setText(taskDetails.get("tipoHorario"));
                linearLayoutFunc.setVisibility(View.GONE);
                buttonDeleteAG.setVisibility(View.VISIBLE);
                buttonEditarAG.setVisibility(View.VISIBLE);

            } else if (taskDetails.get("type").equals("S")) {
                // Space bookings show only their title and hide both action rows.
                textViewDialog.setText(taskDetails.get("title"));
                linearLayoutTaskDetails.setVisibility(View.GONE);
                linearLayoutAGDetails.setVisibility(View.GONE);
            } else {
                linearLayoutTaskDetails.setVisibility(View.GONE);
                linearLayoutAGDetails.setVisibility(View.GONE);
            }



            buttonEditarAG.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JSONArray arrayDisp = new JSONArray();
                    // The edit screen is offered every schedule type the user may create, except
                    // type 3.
                    for (Filtro t : filtrosDispKeys) {
                        if (t.id != 3 && t.add) {
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("id", t.id);
                                jsonObject.put("desc", t.desc);
                                jsonObject.put("days", t.addTime);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            arrayDisp.put(jsonObject);
                        }
                    }

                    if (taskDetails.get("type").equals("AG")) {
                        JSONArray arrayFunc = new JSONArray();
                        // Unlike addDisp, every known employee is listed here, active or not.
                        for (Filtro t : filtrosFuncKeys) {
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("id", t.id);
                                jsonObject.put("desc", t.desc);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            arrayFunc.put(jsonObject);
                        }

                        Filtro t = null;
                        for (Filtro tAux : filtrosDispKeys) {
                            if (tAux.id == Integer.parseInt(taskDetails.get("idtipoHorario")))
                                t = tAux;
                        }
                        SimpleDateFormat class2SimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                        Intent VirtualGymCreateEventActivity1 = new Intent(VirtualGymCalendarActivity.this.getContext(), VirtualGymCreateEventActivity.class);
                        VirtualGymCreateEventActivity1.putExtra("dateInitial", class2SimpleDateFormat.format(event.getStartTime().getTime()));
                        VirtualGymCreateEventActivity1.putExtra("dateFinal", class2SimpleDateFormat.format(event.getEndTime().getTime()));
                        VirtualGymCreateEventActivity1.putExtra("fk_idTipoHorario", (String) event.getTaskDetails().get("idtipoHorario"));
                        VirtualGymCreateEventActivity1.putExtra("TipoHorario", (String) event.getTaskDetails().get("tipoHorario"));
                        // availability event ids are offset by 10000000
                        VirtualGymCreateEventActivity1.putExtra("id", String.valueOf(event.getId() - DISP_ID_CORRETION));
                        VirtualGymCreateEventActivity1.putExtra("numFuncionario", (String) event.getTaskDetails().get("numFuncionarioResponsavel"));
                        VirtualGymCreateEventActivity1.putExtra("titulo", (String) event.getTaskDetails().get("titulo"));
                        VirtualGymCreateEventActivity1.putExtra("observacoes", (String) event.getTaskDetails().get("observacoes"));
                        VirtualGymCreateEventActivity1.putExtra("fk_idGinasio", (String) event.getTaskDetails().get("fk_idGinasio"));
                        VirtualGymCreateEventActivity1.putExtra("arrayDisp", arrayDisp.toString());
                        // maxDays is the type's edit day limit.
                        VirtualGymCreateEventActivity1.putExtra("maxDays", t.editTime);
                        for (Filtro f : filtrosDispKeys) {
                            if (f.id == Integer.parseInt((String) event.getTaskDetails().get("idtipoHorario"))) {
                                // The employee list goes to the edit screen only when the type's
                                // editInt is 2.
                                if (f.editInt == 2) {
                                    VirtualGymCreateEventActivity1.putExtra("arrayFunc", arrayFunc.toString());
                                }
                            }
                        }
                        VirtualGymCreateEventActivity1.putExtra("edit", true);
                        // Both schedule and block edits use request code 300. Result 101 reloads
                        // the visible weeks.
                        startActivityForResult(VirtualGymCreateEventActivity1, 300);
                    } else {
                        if (taskDetails.get("type").equals("B")) {
                            SimpleDateFormat class2SimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                            Intent VirtualGymCreateEventActivity1 = new Intent(VirtualGymCalendarActivity.this.getContext(), VirtualGymCreateEventActivity.class);
                            VirtualGymCreateEventActivity1.putExtra("dateInitial", class2SimpleDateFormat.format(event.getStartTime().getTime()));
                            VirtualGymCreateEventActivity1.putExtra("dateFinal", class2SimpleDateFormat.format(event.getEndTime().getTime()));
                            VirtualGymCreateEventActivity1.putExtra("fk_idTipoHorario", (String) event.getTaskDetails().get("idtipoHorario"));
                            VirtualGymCreateEventActivity1.putExtra("TipoHorario", (String) event.getTaskDetails().get("tipoHorario"));
                            // block event ids are offset by 20000000
                            VirtualGymCreateEventActivity1.putExtra("id", String.valueOf(event.getId() - BLOCK_ID_CORRETION));
                            VirtualGymCreateEventActivity1.putExtra("titulo", (String) event.getTaskDetails().get("titulo"));
                            VirtualGymCreateEventActivity1.putExtra("observacoes", (String) event.getTaskDetails().get("observacoes"));
                            VirtualGymCreateEventActivity1.putExtra("employees", (String) event.getTaskDetails().get("employees"));
                            VirtualGymCreateEventActivity1.putExtra("taskTypes", (String) event.getTaskDetails().get("taskTypes"));
                            VirtualGymCreateEventActivity1.putExtra("scheduleTypes", (String) event.getTaskDetails().get("scheduleTypes"));
                            VirtualGymCreateEventActivity1.putExtra("fk_idGinasio", (String) event.getTaskDetails().get("fk_idGinasio"));
                            VirtualGymCreateEventActivity1.putExtra("arrayDisp", arrayDisp.toString());
                            VirtualGymCreateEventActivity1.putExtra("edit", true);
                            VirtualGymCreateEventActivity1.putExtra("block", true);
                            startActivityForResult(VirtualGymCreateEventActivity1, 300);
                        }
                    }
                }
            });

            buttonDeleteAG.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Schedules and blocks use different delete requests. Other types have no
                    // delete action here.
                    if (taskDetails.get("type").equals("AG")) {
                        deleteEvent(event);
                    } else {
                        if (taskDetails.get("type").equals("B")) {
                            try {
                                deleteBlock(event);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });



            dialog.show();
        }



    }

    public void toggleArchive (HashMap<String, String> taskDetails) throws JSONException{

        JSONObject jsonInput = new JSONObject();

        JSONArray tarefas = new JSONArray();
        // "TT" task ids carry the 30000000 offset, removed before sending.
        tarefas.put(taskDetails.get("type").equals("TT") ? String.valueOf(Integer.parseInt(taskDetails.get("idTarefa")) - TEMP_TASK_ID_CORRETION) : taskDetails.get("idTarefa"));

        jsonInput.put("tarefas", tarefas);

        // The state is flipped both in the request and in the local detail map, so the task shows
        // its new state before the server answers.
        if(taskDetails.get("archived").equals("0")){
            Integer newState=1;
            jsonInput.put("archived",newState);
            taskDetails.put("archived","1");
        } else {
            Integer newState=0;
            jsonInput.put("archived",newState);
            taskDetails.put("archived","0");
        }

        StringEntity entity = new StringEntity(jsonInput.toString(), "UTF-8");

        // Filtering runs again at once, so the archive filter already sees the new value.
        filterEvents();

        RestClient.currentToken = prefs.getString("accessToken", "accessToken");

        RestClient.postJson(getActivity(), Constants.BASE_URL,
                "apiTasks.php?method=updateTasksArchivedStatus", entity, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                        progressDialog.dismissProgressDialog();

                        // successfully got the response
                        String responseString = "";
                        try {
                            responseString = new String(response, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        try {
                            JSONObject jsonObject = new JSONObject(responseString);

                            // Nothing else happens on success, because the local map was updated
                            // before the request.
                            if (Integer.parseInt(jsonObject.getString("successUpdateTasksArchivedStatus")) ==  1){


                            } else {

                                if(jsonObject.has("message")){
                                    showAlertDialogMessage("", jsonObject.getString("message"));
                                } else {
                                    showAlertDialogMessage("", getString(R.string.error_arquive));
                                }
                            }


                        } catch (Exception e) {
                            showAlertDialogMessage("", getString(R.string.error_arquive));

                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {

                        showAlertDialogMessage("", getString(R.string.error_arquive));

                    }
                });
    }

    public void deleteEvent(WeekViewEvent event){

        progressDialog.showProgressDialog();

        // Removes the schedule offset, for example event 10000042 is sent as id 42.
        String id = String.valueOf(event.getId() - DISP_ID_CORRETION);

        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm");

        String start = dateFormat.format(event.getStartTime().getTime());
        String end = dateFormat.format(event.getEndTime().getTime());

        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();

        String nomeGinasio = prefs.getString("ginasioActual", "");
        String idGinasio = prefs.getString(nomeGinasio, "");

        try {
            jsonObject.put("fk_idGinasio", idGinasio);
            // The schedule is sent back with status "removed", inside a one-item array.
            jsonObject.put("status", "removed");
            jsonObject.put("fk_idTipoHorario", event.getTaskDetails().get("idtipoHorario"));
            jsonObject.put("TipoHorario",event.getTaskDetails().get("tipoHorario"));
            jsonObject.put("start", start);
            jsonObject.put("end", end);
            jsonObject.put("titulo", event.getTaskDetails().get("titulo"));
            jsonObject.put("observacoes", event.getTaskDetails().get("observacoes"));
            jsonObject.put("numFuncionario", event.getTaskDetails().get("numFuncionarioResponsavel"));
            jsonObject.put("id", id);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        jsonArray.put(jsonObject);

        StringEntity entity = new StringEntity(jsonArray.toString(),
                "UTF-8");

        String cargo;
        // The role is the cod_cargo preference, or the cargo preference when that is empty. It is
        // URL-encoded into the query.
        if(prefs.getString("cod_cargo", "").equals("")){
            cargo = prefs.getString("cargo", "");
        } else {
            cargo = prefs.getString("cod_cargo", "");
        }

        String fk_numFuncionarioAtribuidor = prefs.getString("numFuncionario", "");
        StringBuilder url =  new StringBuilder("apiCalendarAndSchedule.php?method=saveHorarioFuncionario");
        url.append("&fk_numFuncionarioAtribuidor=");
        url.append(fk_numFuncionarioAtribuidor);
        url.append("&role=");
        url.append(URLEncoder.encode(cargo));

        RestClient.currentToken = getActivity().getSharedPreferences("com.ovg_manager", 0).getString("accessToken", "accessToken");

        RestClient.postJson(getContext(), Constants.BASE_URL,
                url.toString(), entity,
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                        // successfully got the response
                        String responseString = "";
                        try {
                            responseString = new String(response, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        try {
                            JSONObject json = new JSONObject(responseString);

                            // An expired token stores the event with requestToReload 8, so
                            // onTokenChange deletes it again after refreshing.
                            if (json.has("status") && (json.getInt("status") < 200 || json.getInt("status") > 299)) {
                                mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                                mAccessTokenUtilities.registerObserver(VirtualGymCalendarActivity.this);
                                requestToReload = 8;
                                eventToReload = event;
                                ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(), getContext(), progressDialog);
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            JSONObject jsonObject = new JSONObject(responseString);
                            String success = jsonObject.getString("successSaveHorarioFuncionario");
                            if (Integer.parseInt(success) == 1) {

                                // On success, only the first visible day's week is dropped and
                                // reloaded.
                                Calendar cal = mWeekView.getFirstVisibleDay();
                                Integer m = cal.get(Calendar.WEEK_OF_YEAR);

                                String mounth =  weekYear(cal)+""+m;
                                eventsFiltered.remove(mounth);

                                mWeekView.notifyDatasetChanged();

                            } else {
                                showAlertDialogMessage(getString(R.string.VirtualGymCalendarActivity_29), getString(R.string.VirtualGymCalendarActivity_30));
                            }

                        } catch (Exception e) {

                            e.printStackTrace();

                            showAlertDialogMessage(getString(R.string.VirtualGymCalendarActivity_29), getString(R.string.VirtualGymCalendarActivity_30));

                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {

                        showAlertDialogMessage(getString(R.string.VirtualGymCalendarActivity_29), getString(R.string.VirtualGymCalendarActivity_30));
                    }
                });
        // The detail dialog is closed as soon as the request is sent, without waiting for the
        // answer.
        dismissDialog();
    }

    public void deleteBlock(WeekViewEvent event) throws JSONException {

        progressDialog.showProgressDialog();

        JSONObject jsonObject = new JSONObject();

        String nomeGinasio = prefs.getString("ginasioActual", "");
        String idGinasio = prefs.getString(nomeGinasio, "");
        // The acting employee is the stored employee number, or "1" when none is stored.
        String responsavel = prefs.getString("numFuncionario", "1");

        String cargo;
        if(prefs.getString("cod_cargo", "").equals("")){
            cargo = prefs.getString("cargo", "");
        } else {
            cargo = prefs.getString("cod_cargo", "");
        }

        jsonObject.put("fk_idGinasio", idGinasio);
        jsonObject.put("fk_numFuncionarioAtribuidor", responsavel);
        jsonObject.put("override", 0);
        jsonObject.put("role", cargo);

        JSONArray restrictions = new JSONArray();
        JSONObject restrictionsObj = new JSONObject();
        // The id is sent without the block offset, for example 20000042 becomes 42.
        restrictionsObj.put("id",String.valueOf(event.getId() - BLOCK_ID_CORRETION));
        restrictionsObj.put("status","3");

        restrictions.put(restrictionsObj);

        jsonObject.put("restrictions",restrictions);

        StringEntity entity = new StringEntity(jsonObject.toString(),"UTF-8");

        RestClient.currentToken = getActivity().getSharedPreferences("com.ovg_manager", 0).getString("accessToken", "accessToken");

        RestClient.postJson(getContext(), Constants.BASE_URL,
                "apiCalendarAndSchedule.php?method=updateScheduleRestrictions", entity ,
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                        // successfully got the response
                        String responseString = "";
                        try {
                            responseString = new String(response, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        try {
                            JSONObject json = new JSONObject(responseString);

                            // An expired token stores the block with requestToReload 9 for the
                            // retry.
                            if (json.has("status") && (json.getInt("status") < 200 || json.getInt("status") > 299)) {
                                mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                                mAccessTokenUtilities.registerObserver(VirtualGymCalendarActivity.this);
                                requestToReload = 9;
                                eventToReload = event;
                                ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(), getContext(), progressDialog);
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            JSONObject jsonObject = new JSONObject(responseString);
                            String success = jsonObject.getString("successUpdateScheduleRestrictions");
                            if (Integer.parseInt(success) == 1) {

                                Calendar cal = mWeekView.getFirstVisibleDay();
                                Integer m = cal.get(Calendar.WEEK_OF_YEAR);

                                String mounth =  weekYear(cal)+""+m;
                                eventsFiltered.remove(mounth);

                                mWeekView.notifyDatasetChanged();

                            } else {
                                showAlertDialogMessage(getString(R.string.VirtualGymCalendarActivity_29), getString(R.string.VirtualGymCalendarActivity_30));
                            }

                        } catch (Exception e) {

                            e.printStackTrace();

                            showAlertDialogMessage(getString(R.string.VirtualGymCalendarActivity_29), getString(R.string.VirtualGymCalendarActivity_30));

                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {

                        showAlertDialogMessage(getString(R.string.VirtualGymCalendarActivity_29), getString(R.string.VirtualGymCalendarActivity_30));
                    }
                });
        dismissDialog();
    }

    private void cancelTask(final HashMap<String, String> item) throws JSONException {
        // Temporary tasks are force-closed. The request carries the status from getStatusTask and
        // the id without its offset.
        if(item.get("type").equals("TT")){
            progressDialog.showProgressDialog();

            JSONObject jsonParams = new JSONObject();

            int idTarefa = Integer.parseInt(item.get("idTarefa"));

            jsonParams.put("fk_idStatusTask", getStatusTask(item));

            if(item.get("type").equals("TT")){
                jsonParams.put("isTempTask",1);
                idTarefa =  idTarefa - TEMP_TASK_ID_CORRETION;
            }

            jsonParams.put("numFuncionarioAtribuidor", prefs.getString("numFuncionario", " - "));

            StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");

            RestClient.currentToken = getActivity().getSharedPreferences("com.ovg_manager", 0).getString("accessToken", "accessToken");

            RestClient.postJson(getActivity(), Constants.BASE_URL,
                    "apiTasks.php?method=forceToCloseTask&idTarefa=" + idTarefa, entity, new AsyncHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {



                            // successfully got the response
                            String responseString = "";
                            try {
                                responseString = new String(response, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                            try {
                                JSONObject json = new JSONObject(responseString);

                                // An expired token stores the task map with requestToReload 7, so
                                // onTokenChange cancels it again.
                                if (json.has("status") && (json.getInt("status") < 200 || json.getInt("status") > 299)) {
                                    mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                                    mAccessTokenUtilities.registerObserver(VirtualGymCalendarActivity.this);
                                    requestToReload = 7;
                                    itemToReload = item;
                                    ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(), getContext(), progressDialog);
                                    return;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            try {
                                String jsonSuccess = new JSONObject(responseString).getString("successForceToCloseTask");
                                Integer enviada = Integer.parseInt(jsonSuccess);
                                if (enviada == 1) {

                                    // The server's message, with its title when present, is
                                    // preferred over the default text.
                                    if (new JSONObject(responseString).has("message")) {
                                        showAlertDialogMessage(new JSONObject(responseString).has("title") ? new JSONObject(responseString).getString("title") : "", new JSONObject(responseString).getString("message"));
                                    } else {
                                        showAlertDialogMessage("", getString(R.string.VirtualGymCalendarActivity_32));
                                    }

                                    Calendar cal = mWeekView.getFirstVisibleDay();
                                    Integer m = cal.get(Calendar.WEEK_OF_YEAR);

                                    String mounth =  weekYear(cal)+""+m;
                                    eventsFiltered.remove(mounth);

                                    mWeekView.notifyDatasetChanged();
                                } else if(Integer.parseInt(jsonSuccess) == 0){
                                    if (new JSONObject(responseString).has("message")) {
                                        showAlertDialogMessage(new JSONObject(responseString).has("title") ? new JSONObject(responseString).getString("title") : "", new JSONObject(responseString).getString("message"));
                                    } else {
                                        showAlertDialogMessage(getString(R.string.no_comunication),getString(R.string.no_comunication_message));
                                    }

                                    if(progressDialog!=null) {
                                        progressDialog.dismissProgressDialog();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if(progressDialog!=null) {
                                    progressDialog.dismissProgressDialog();
                                }

                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                            if(progressDialog!=null) {
                                progressDialog.dismissProgressDialog();
                            }
                            showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                            if(progressDialog!=null) {
                                progressDialog.dismissProgressDialog();
                            }
                        }
                    });
        } else {

            progressDialog.showProgressDialog();

            JSONObject jsonParams = new JSONObject();

            // Previsions also send their date, their repetition id and operation mode "1". Every
            // task sends operation type "4" for itself and in its list row.
            if(item.get("type").equals("TP")){
                jsonParams.put("dataTarefa", item.get("data_tarefa"));
                jsonParams.put("idOpcoesTarefaRepetitiva", item.get("idOpcoesTarefaRepetitiva"));
                jsonParams.put("operationMode", "1");
            }

            jsonParams.put("numFuncionarioAtribuidor", prefs.getString("numFuncionario", " - "));

            JSONObject operation = new JSONObject();
            operation.put("operationType", "4");

            jsonParams.put("operation", operation);

            JSONObject updateTasksList = new JSONObject();
            updateTasksList.put("idTarefas", item.get("idTarefa"));
            updateTasksList.put("operationType", "4");
            updateTasksList.put("temporaryTask", "0");
            updateTasksList.put("validateTaskOperation", "0");

            JSONArray aux = new JSONArray();

            aux.put(updateTasksList);

            jsonParams.put("updateTasksList", aux);

            StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");

            RestClient.currentToken = getActivity().getSharedPreferences("com.ovg_manager", 0).getString("accessToken", "accessToken");

            RestClient.postJson(getActivity(), Constants.BASE_URL,
                    "apiTasks.php?method=tasksOperation", entity, new AsyncHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                            // successfully got the response
                            String responseString = "";
                            try {
                                responseString = new String(response, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                            try {
                                JSONObject jsonObject = new JSONObject(
                                        responseString);
                                String jsonSuccess = jsonObject.getString("successTasksOperation");
                                // On success the current week reloads. A failure flag shows the
                                // server's message or a generic error and closes the progress
                                // dialog.
                                if (Integer.parseInt(jsonSuccess) == 1) {

                                    Calendar cal = mWeekView.getFirstVisibleDay();
                                    Integer m = cal.get(Calendar.WEEK_OF_YEAR);

                                    String mounth =  weekYear(cal)+""+m;
                                    eventsFiltered.remove(mounth);

                                    mWeekView.notifyDatasetChanged();

                                } else if(Integer.parseInt(jsonSuccess) == 0){
                                    if (new JSONObject(responseString).has("message")) {
                                        showAlertDialogMessage(new JSONObject(responseString).has("title") ? new JSONObject(responseString).getString("title") : "", new JSONObject(responseString).getString("message"));
                                    } else {
                                        showAlertDialogMessage(getString(R.string.no_comunication),getString(R.string.no_comunication_message));
                                    }

                                    if(progressDialog!=null) {
                                        progressDialog.dismissProgressDialog();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if(progressDialog!=null) {
                                    progressDialog.dismissProgressDialog();
                                }

                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                            if(progressDialog!=null) {
                                progressDialog.dismissProgressDialog();
                            }
                            showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                            if(progressDialog!=null) {
                                progressDialog.dismissProgressDialog();
                            }
                        }
                    });
        }
    }

    public String getStatusTask(HashMap<String, String> item) {
        Calendar c = Calendar.getInstance();
        Date currentDate = c.getTime();
        // Today and the task date are both reduced to "yyyy-MM-dd" and compared as days. For
        // example, a task dated 2024-03-01 checked on 2024-03-02 gives "6", and one checked on
        // 2024-03-01 gives "7".
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String formattedDate = df.format(currentDate);
        Date currentDateFormated = null ;

        Date dataFinaltarefa = null;

        try {
            currentDateFormated = df.parse(formattedDate);
            dataFinaltarefa = df.parse(item.get("data_tarefa"));
        } catch (ParseException e) {
            e.printStackTrace();

        }

        if(currentDateFormated.after(dataFinaltarefa)) {
            return "6";//atrasadas
        }else {
            return "7";//agendadas
        }

    }

    @Override
    public void onSelectedProf(ManagerUtilities.Funcionario funcionario) {

    }

    @Override
    public void onSelectedArea(ManagerUtilities.SpinnerItem spinnerItem) {

    }

    @Override
    public void onSelectedAreaAndProf(ManagerUtilities.SpinnerItem spinnerItem, ManagerUtilities.Funcionario funcionario) {

    }

    @Override
    public void genericOperation(ManagerUtilities.SpinnerItem spinnerItem, int action) {

    }

    private void showAlertDialogMessage(String title, String message) {
        // Needs an attached activity. Most callers check getActivity before calling.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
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

    private void importarAssets(View rootView) {
        // Binds the views that the other methods use, so it must run before anything touches
        // mWeekView or the search views.
        mWeekView =  (WeekView) rootView.findViewById(R.id.weekView);

        horizontalScrollView = (HorizontalScrollView)rootView.findViewById(R.id.horizontalScrollView);
        linearLayoutPinned = (LinearLayout)rootView.findViewById(R.id.linearLayoutPinned);
        imageViewFilterList = (ImageView)rootView.findViewById(R.id.imageViewFilterList);

        textViewClose = (TextView)rootView.findViewById(R.id.textViewClose);


        // A null dialog makes showDialog create a new one for this view.
        dialog = null;
        selectAllDisp = false;
        selectAllTarefas = true;
        selectAllCargos = true;
        selectAllConfirm = true;
        selectAllFunc = true;


        textViewSearch = (TextView)rootView.findViewById(R.id.textViewSearch);
        relativeLayoutSearch = (RelativeLayout)rootView.findViewById(R.id.relativeLayoutSearch);
        relativeLayoutMoreFilters = (RelativeLayout)rootView.findViewById(R.id.relativeLayoutMoreFilters);

        inputSearch = (EditText) rootView.findViewById(R.id.inputSearch);
        // The text is restored before the TextWatcher is added, so restoring it does not start a
        // filtering run.
        inputSearch.setText(searchTerm);
        inputSearch.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter hides the keyboard and filters with the current text, on top of the
                // filtering done by the TextWatcher on each change.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    hideKeyboard();
                    searchTerm = inputSearch.getText().toString();
                    filterEvents();
                    return true;
                }
                return false;
            }
        });

        inputSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged( CharSequence s, int i, int i1, int i2) { }
            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) { }
            @Override
            public void afterTextChanged(Editable editable) {
                // The clear icon shows only while text exists. Every change filters the loaded
                // events again.
                imageViewCancelSearch.setVisibility(editable.length() > 0 ? View.VISIBLE : View.GONE);
                searchTerm = editable.toString();
                filterEvents();
            }
        });

        imageViewCancelSearch = (ImageView) rootView.findViewById(R.id.imageViewCancelSearch);
        imageViewCancelSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text fires the TextWatcher, which hides this icon and filters with
                // an empty term.
                inputSearch.setText("");
            }
        });
    }

    private void setPinnedFilters() {

        allPinnedView = new ArrayList<>();
        allPinned = new ArrayList<>();

        if (getActivity() != null) {
            final LayoutInflater inflater = LayoutInflater.from(getActivity());
            HashSet<String> aux;
            // Without a saved set, the first two saved filters are pinned by default and the set
            // is saved. For example, ids [4, 9, 12] pin 4 and 9.
            if (prefs.contains("pinnedFiltersCalendar")) {
                aux = (HashSet<String>) prefs.getStringSet("pinnedFiltersCalendar", new HashSet<String>());
            } else {
                // By default pin the first two custom filters
                aux = new HashSet<>();
                if (customFilterID != null) {
                    for (int i = 0; i < customFilterID.size(); i++) {
                        Integer id = (Integer) customFilterID.get(i);
                        aux.add(String.valueOf(id));
                        if (i >= 1) break;
                    }
                }
                prefs.edit().putStringSet("pinnedFiltersCalendar", aux).apply();
            }

            // The bar is rebuilt from scratch on every call.
            linearLayoutPinned.removeAllViews();

            if (customFilterID != null) {

                for (int i = 0; i < customFilterID.size(); i++) {
                    final Integer id = customFilterID.get(i);
                    final String desc = customFilterDescs.get(i);
                    // The default filter is placed first, whether or not it is pinned.
                    if(id.equals(predefined)) {
                        View view = inflater.inflate(R.layout.pinned_filter_col, null);
                        TextView textViewSecondPinned = (TextView) view.findViewById(R.id.textViewSecondPinned);
                        textViewSecondPinned.setText(desc);
                        textViewSecondPinned.setTag(id);

                        // A chip is highlighted when it is the filter of the last request and no
                        // search is typed.
                        textViewSecondPinned.setBackgroundResource(id.equals(lastCalledFilter) && searchTerm.equals("") ?
                                R.drawable.rounded_edittext_filter_gymcolor_selected :
                                R.drawable.rounded_edittext_filter_gymcolor_not_selected);
                        if (firstView == null) firstView = view;


                        textViewSecondPinned.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                // Clearing the search fires the TextWatcher, so filterEvents runs
                                // first. Then the new filter is selected and the visible week
                                // reloaded.
                                inputSearch.setText("");

                                // Usage counts are stored per id under "filterIdUsage_<id>".
                                // setFilterDialogLayout reads them to pick the most used filters.
                                String tag = "filterIdUsage_" + String.valueOf(id);
                                int usage = prefs.getInt(tag, 0);
                                usage++;

                                prefs.edit().putInt(tag, usage).apply();

                                Calendar cal = mWeekView.getFirstVisibleDay();
                                Integer m = cal.get(Calendar.WEEK_OF_YEAR);
                                String s = "" + weekYear(cal) + m;

                                currentFilter = id;

                                // Change action bar title
                                actionBarMenu = desc;
                                ((MainActivity) getActivity()).setActionBarTitle(actionBarMenu);

                                // Refresh events

                                cal = mWeekView.getFirstVisibleDay();
                                m = cal.get(Calendar.WEEK_OF_YEAR);
                                String mounth = "" + weekYear(cal) + m;
                                eventsFiltered.remove(mounth);
                                mWeekView.notifyDatasetChanged();

                            }
                        });


                        allPinnedView.add(view);
                        allPinned.add(textViewSecondPinned);
                        linearLayoutPinned.addView(view);
                    }

                }
                for (int i = 0; i < customFilterID.size(); i++) {
                    final Integer id = customFilterID.get(i);
                    final String desc = customFilterDescs.get(i);

                    // Then the pinned filters follow, in saved-filter order, leaving out the
                    // default one already added.
                    if (aux.contains(String.valueOf(id)) && !id.equals(predefined)) {
                        View view = inflater.inflate(R.layout.pinned_filter_col, null);
                        TextView textViewSecondPinned = (TextView) view.findViewById(R.id.textViewSecondPinned);
                        textViewSecondPinned.setText(desc);
                        textViewSecondPinned.setTag(id);

                        textViewSecondPinned.setBackgroundResource(id.equals(lastCalledFilter) && searchTerm.equals("") ?
                                R.drawable.rounded_edittext_filter_gymcolor_selected :
                                R.drawable.rounded_edittext_filter_gymcolor_not_selected);
                        if (firstView == null) firstView = view;

                        textViewSecondPinned.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                inputSearch.setText("");

                                String tag = "filterIdUsage_" + String.valueOf(id);
                                int usage = prefs.getInt(tag, 0);
                                usage++;

                                prefs.edit().putInt(tag, usage).apply();

                                Calendar cal = mWeekView.getFirstVisibleDay();
                                Integer m = cal.get(Calendar.WEEK_OF_YEAR);
                                String s = "" + weekYear(cal) + m;

                                currentFilter = id;

                                // Change action bar title
                                actionBarMenu = desc;
                                ((MainActivity) getActivity()).setActionBarTitle(actionBarMenu);

                                // Refresh events
                                cal = mWeekView.getFirstVisibleDay();
                                m = cal.get(Calendar.WEEK_OF_YEAR);
                                String mounth = "" + weekYear(cal) + m;
                                eventsFiltered.remove(mounth);
                                mWeekView.notifyDatasetChanged();
                            }
                        });


                        allPinnedView.add(view);
                        allPinned.add(textViewSecondPinned);
                        linearLayoutPinned.addView(view);
                    }

                }

                // After the rebuild the bar scrolls to the chip of the filter in use.
                scrollToAPinnedFilter();
            }

            imageViewFilterList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With a saved filter in use, the icon opens the saved-filter list. Otherwise
                    // it opens the dynamic filter dialog.
                    if(lastCalledFilter!=null && !lastCalledFilter.equals(0)) {
                        showAllFilters();
                    }else {
                        new DinamicFilterDialog(confirmInterface, getActivity(), dynamicFilterKeys, dynamicFilter, allFilters).showFilterDialog();
                    }
                }
            });

            textViewClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    relativeLayoutSearch.setVisibility(View.GONE);
                    relativeLayoutMoreFilters.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    private void scrollToAPinnedFilter() {

        try {
            for (int i = 0; i < allPinned.size(); i++) {
                View view = allPinnedView.get(i);
                TextView textView = allPinned.get(i);
                // Scrolls for each chip whose tag equals lastCalledFilter. A null tag throws, and
                // the exception is only printed.
                if (((Integer)textView.getTag()).equals(lastCalledFilter)) {
                    scrollToAPinnedFilter(view);
                }
            }
        }catch(Exception e) {
            e.printStackTrace();
        }

    }

    private void scrollToAPinnedFilter(final View viewSelected)
    {
        if (viewSelected == null || firstView == null) return;

        // Posted so that the scroll runs after layout, when the views have their positions. For
        // example, a first view at x 16 and a selected view at x 340 scroll to 324.
        horizontalScrollView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    int x0 = firstView.getLeft();
                    int y0 = firstView.getTop();
                    int x = viewSelected.getLeft();
                    int y = viewSelected.getTop();
                    horizontalScrollView.smoothScrollTo(x - x0, y - y0);
                }catch(Exception e) {

                }
            }
        });

    }

    /**
     * Show all filters in a full screen dialog.
     */
    private void showAllFilters() {
        // This local dialog shadows the field of the same name, so the field stays null. The close
        // button below dismisses only this local dialog.
        Dialog dialog = new Dialog(getActivity(), R.style.full_screen_dialog_2);
        dialog.setCancelable(true);
        // The content comes from setFilterDialogLayout, which fills the default, most-used and
        // other filter lists.
        dialog.setContentView(R.layout.filter_intermitiated_layout);

        setFilterDialogLayout(dialog);

        TextView textViewClose = (TextView) dialog.findViewById(R.id.textViewClose);
        textViewClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void setFilterDialogLayout(final Dialog dialog){



        RelativeLayout relativeLayoutAdvancedSearch = (RelativeLayout) dialog.findViewById(R.id.relativeLayoutAdvancedSearch);
        final TextView textViewAdvancedSearch = (TextView) dialog.findViewById(R.id.textViewAdvancedSearch);
        relativeLayoutAdvancedSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opening the dynamic filter dialog closes this list.
                new DinamicFilterDialog(confirmInterface, getActivity(), dynamicFilterKeys, dynamicFilter, allFilters).showFilterDialog();
                dialog.dismiss();
            }
        });

        // Picks up to three filters by usage count, and a count must exceed 5 to qualify. Each id
        // is tried against the first slot, then the second, then the third. For example, counts 9,
        // 7 and 6 in list order fill the slots in that order.
        int MAX1 = 5;
        int MAX2 = 5;
        int MAX3 = 5;
        int filterId1 = 0;
        int filterId2 = 0;
        int filterId3 = 0;
        for(int i=0; i<customFilterID.size(); i++){
            int filterId = customFilterID.get(i);
            String key = "filterIdUsage_"+filterId;
            int sum = prefs.getInt(key, 0);
            if(sum>MAX1){
                MAX1 = sum;
                filterId1 = filterId;
            }else if(sum>MAX2){
                MAX2 = sum;
                filterId2 = filterId;
            }else if(sum>MAX3){
                MAX3 = sum;
                filterId3 = filterId;
            }

        }

        ArrayList<Integer> maisUsados = new ArrayList<>();
        if(filterId1 > 0){
            maisUsados.add(filterId1);
        }
        if(filterId2 > 0){
            maisUsados.add(filterId2);
        }
        if(filterId3 > 0){
            maisUsados.add(filterId3);
        }
        // With at most one most-used filter, the first two saved filters are added. With two, the
        // first saved filter is added.
        if(maisUsados.size()<=1){
            if(customFilterID.size()>0){
                maisUsados.add(customFilterID.get(0));
            }
            if(customFilterID.size()>1){
                maisUsados.add(customFilterID.get(1));
            }

        }else if(maisUsados.size() == 2){
           if(customFilterID.size()>0){
                maisUsados.add(customFilterID.get(0));
            }
        }


        // A one-item array, so the listeners can replace which star icon is marked as default.
        final ImageView[] predefinedFilterImageView = {null};
        View predefinedFilter = null;

        final LinearLayout linearLayoutMostUsedFilters = (LinearLayout) dialog.findViewById(R.id.linearLayoutMostUsedFilters);
        ArrayList<View> mostUsedFilters = new ArrayList<>();
        final LinearLayout linearLayoutOtherFilters = (LinearLayout) dialog.findViewById(R.id.linearLayoutOtherFilters);

        linearLayoutMostUsedFilters.removeAllViews();
        linearLayoutOtherFilters.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        for(int i=0; i<customFilterDescs.size(); i++){
            final int id = customFilterID.get(i);
            String desc = customFilterDescs.get(i);
            final View filterView = inflater.inflate(R.layout.filter_intermitiated_layout_row, null);

            TextView textView = (TextView) filterView.findViewById(R.id.textView);
            textView.setText(desc);

            final String filterDesc = desc;
            // Selecting a filter here works like a pinned chip: clear the search, count the use,
            // select the filter and reload the week.
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    inputSearch.setText("");
                    String key = "filterIdUsage_"+id;
                    int sum = prefs.getInt(key, 0);
                    sum++;
                    prefs.edit()
                            .putInt(key, sum).apply();

                    Calendar cal = mWeekView.getFirstVisibleDay();
                    Integer m = cal.get(Calendar.WEEK_OF_YEAR);
                    String mounth = ""+weekYear(cal) + m;
                    currentFilter = id;
                    actionBarMenu = filterDesc;
                    ((MainActivity)getActivity()).setActionBarTitle(actionBarMenu);
                    cal = mWeekView.getFirstVisibleDay();
                    m = cal.get(Calendar.WEEK_OF_YEAR);
                    mounth = ""+weekYear(cal) + m;
                    eventsFiltered.remove(mounth);

                    mWeekView.notifyDatasetChanged();
                }
            });


            final ImageView imageView = (ImageView) filterView.findViewById(R.id.imageView);
            HashSet<String> aux = (HashSet<String>) prefs.getStringSet("pinnedFiltersCalendar", new HashSet<String>());
            // The default filter shows as pinned even when it is not in the saved set.
            imageView.setImageResource(aux.contains(String.valueOf(id)) || Integer.valueOf(id).equals(predefined) ? R.drawable.afixado : R.drawable.afixar);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(Integer.valueOf(id).equals(predefined)){
                        showAlertDialogMessage(getString(R.string.warning), getString(R.string.pinned_warning));
                    }else {
                        // The saved set is copied before changing it, and then the pinned bar is
                        // rebuilt.
                        HashSet<String> aux = new HashSet<String>(prefs.getStringSet("pinnedFiltersCalendar", new HashSet<String>()));
                        if (aux.contains(String.valueOf(id))) {
                            aux.remove(String.valueOf(id));
                            imageView.setImageResource(R.drawable.afixar);
                        } else {
                            aux.add(String.valueOf(id));
                            imageView.setImageResource(R.drawable.afixado);
                        }
                        prefs.edit()
                                .putStringSet("pinnedFiltersCalendar", aux).apply();
                        setPinnedFilters();
                    }
                }
            });

            final ImageView imageViewPredefined = (ImageView) filterView.findViewById(R.id.imageViewPredefined);
            imageViewPredefined.setImageResource(Integer.valueOf(id).equals(predefined) ? R.drawable.aval_quest_white : R.drawable.aval_quest_empty_white);
            imageViewPredefined.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Making a filter the default saves it through
                    // LayoutUtilities.setPredefinedFilter. The pinned bar and this list are then
                    // rebuilt on the same dialog.
                    if(!Integer.valueOf(id).equals(predefined)){
                        if(predefinedFilterImageView[0] != null) predefinedFilterImageView[0].setImageResource(R.drawable.aval_quest_empty_white);
                        imageViewPredefined.setImageResource(R.drawable.aval_quest_white);
                        predefinedFilterImageView[0] = imageViewPredefined;
                        predefined = id;
                        try {
                            LayoutUtilities.setPredefinedFilter(getContext(), 2, id, prefs.getString("numFuncionario", ""));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        setPinnedFilters();
                        setFilterDialogLayout(dialog);
                    }else{
                        showAlertDialogMessage(getString(R.string.warning), getString(R.string.predefined_warning));
                    }
                }
            });



            // The default filter is placed first in the most-used list, followed by the most-used
            // filters in list order. The rest go to the other list.
            if(Integer.valueOf(id).equals(predefined)) {
                predefinedFilter = filterView;
                predefinedFilterImageView[0] = imageViewPredefined;
            }else if(maisUsados.contains(id)){
                mostUsedFilters.add(filterView);
            }else{
                linearLayoutOtherFilters.addView(filterView);
            }

        }

        if(predefinedFilter != null) {
            linearLayoutMostUsedFilters.addView(predefinedFilter);
        }

        for(View v : mostUsedFilters){
            linearLayoutMostUsedFilters.addView(v);
        }
    }

    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            // With no focused view, getCurrentFocus gives null. The exception is printed and the
            // keyboard stays open.
            if (inputManager.isAcceptingText()) {
                inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showDatePicker(){

        final View dialogView = View.inflate(getActivity(), R.layout.date_time_picker, null);
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();

        final Button buttonDate = (Button) dialogView.findViewById(R.id.buttonDate);
        final Button buttonHour = (Button) dialogView.findViewById(R.id.buttonHour);


        // Only the date picker is shown. The mode switch, the mode buttons and the time picker are
        // hidden.
        dialogView.findViewById(R.id.linearLayoutChooseMode).setVisibility(View.GONE);
        buttonDate.setVisibility(View.GONE);
        buttonHour.setVisibility(View.GONE);

        final DatePicker date_picker = (DatePicker) dialogView.findViewById(R.id.date_picker);
        final TimePicker time_picker = (TimePicker) dialogView.findViewById(R.id.time_picker);

        time_picker.setVisibility(View.GONE);

        buttonDate.setEnabled(false);
        buttonHour.setEnabled(true);
        date_picker.setVisibility(View.VISIBLE);
        time_picker.setVisibility(View.GONE);

        time_picker.setIs24HourView(true);

        Calendar cal = mWeekView.getFirstVisibleDay();
        // The picker starts at the first visible day.
        date_picker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), null);


        buttonDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //change to date layout
                buttonDate.setEnabled(false);
                buttonHour.setEnabled(true);
                date_picker.setVisibility(View.VISIBLE);
                time_picker.setVisibility(View.GONE);
            }
        });

        dialogView.findViewById(R.id.date_time_set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePicker datePicker = (DatePicker)dialogView.findViewById(R.id.date_picker);

                // The view moves to the chosen day at 00:00.
                Calendar calendar = new GregorianCalendar(datePicker.getYear(),
                        datePicker.getMonth(),
                        datePicker.getDayOfMonth(),0,0);

                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                simpleDateFormat.setTimeZone(calendar.getTimeZone());

                mWeekView.goToDate(calendar);
                alertDialog.dismiss();
            }
        });


        alertDialog.setView(dialogView);
        alertDialog.show();
    }

    @Override
    public void onTokenChange(Integer res) {
        // A successful refresh replays the stored request by its code and clears that request's
        // saved arguments. Any other result logs the user out.
        if(res == 1) {

            if(requestToReload != null) {
                if (requestToReload == 1) {
                    getAllMobileFilters();
                }
                if(requestToReload == 6){
                    // The week is requested only when both saved arguments exist, and they are
                    // cleared either way.
                    if(yearToReload != null && monthToReload != null){
                        getCalendarAndSchedule(yearToReload, monthToReload);
                    }
                    yearToReload = null;
                    monthToReload = null;
                }
                if(requestToReload == 7){
                    if(itemToReload != null) {
                        try {
                            cancelTask(itemToReload);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    itemToReload = null;
                }
                if (requestToReload == 8){
                    if(eventToReload != null) {
                       deleteEvent(eventToReload);
                    }
                    eventToReload = null;
                }
                if(requestToReload == 9){
                    if(eventToReload != null){
                        try {
                            deleteBlock(eventToReload);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    eventToReload = null;
                }
                if(requestToReload == 10){
                    if(itemToReload != null) {
                        try {
                            reopenTask(itemToReload);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    itemToReload = null;
                }
                // Cleared after the replay, so a later refresh replays nothing.
                requestToReload = null;
            }
        }else{
            if(getActivity() != null){
                //logout
                ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();
                SharedPreferences prefs = getContext().getSharedPreferences(
                        "com.ovg_manager", Context.MODE_PRIVATE);
                Intent loginScreen = new Intent(getContext(), VirtualGymMainLoginActivity.class);
                loginScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(loginScreen);
                getActivity().finish();

            }
        }
    }

    public boolean convertIntToBool(Integer i){
        // Permission values 1 and 2 both mean allowed, and 0 means not allowed.
        return i == 1 || i == 2;
    }

    /*
    {
    "operation":
        {
            "operationType":5
        },
    "updateTasksList": [{
    "fk_idTipoTarefa":"3",
    "fk_numSocio":"58017",
    "idTarefas":"2810",
    "numFuncionarioResponsavel":"37",
    "operationType":5,
    "temporaryTask":0,
    "toUpdate":{
        "data_tarefa":"2017-03-09",
        "hora_tarefa":"10:15"
    },
    "validateTaskOperation":1
    }],
    "numFuncionarioAtribuidor":"37"
    }
     */
    private void reopenTask(final HashMap<String, String> taskDetails) throws JSONException {
        progressDialog.showProgressDialog();
        JSONObject jsonInput = new JSONObject();



        jsonInput.put("numFuncionarioAtribuidor", getContext().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE)
                .getString("numFuncionario", ""));

        JSONObject operation = new JSONObject();
        operation.put("operationType", 5);
        jsonInput.put("operation", operation);

        JSONArray updateTasksList = new JSONArray();
        JSONObject updateTasksListRow1 = new JSONObject();
        // Temporary task ids lose their offset. The row asks for operation 5 with the task's own
        // date and time, and with validation switched on.
        updateTasksListRow1.put("fk_idTipoTarefa", taskDetails.get("idTipoTarefa"));
        updateTasksListRow1.put("fk_numSocio", taskDetails.get("numSocio"));
        updateTasksListRow1.put("idTarefas", taskDetails.get("type").equals("TT") ? String.valueOf(Integer.parseInt(taskDetails.get("idTarefa")) - TEMP_TASK_ID_CORRETION) : taskDetails.get("idTarefa"));
        updateTasksListRow1.put("numFuncionarioResponsavel", taskDetails.get("numFuncionarioResponsavel"));
        updateTasksListRow1.put("operationType", 5);
        updateTasksListRow1.put("temporaryTask", 0);
        JSONObject toUpdate = new JSONObject();
        toUpdate.put("data_tarefa", taskDetails.get("data_tarefa"));
        toUpdate.put("hora_tarefa", taskDetails.get("hora_tarefa"));
        updateTasksListRow1.put("toUpdate", toUpdate);
        updateTasksListRow1.put("validateTaskOperation", 1);

        updateTasksList.put(updateTasksListRow1);

        jsonInput.put("updateTasksList", updateTasksList);
        StringEntity entity = new StringEntity(jsonInput.toString(), "UTF-8");

        RestClient.currentToken = getContext().getSharedPreferences("com.ovg_manager", 0).getString("accessToken", "accessToken");
        RestClient.postJson(getContext(), Constants.BASE_URL, "apiTasks.php?method=tasksOperation", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // called when response HTTP status is "200 OK"
                String stringResponse = "";
                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    // An expired token stores the task map with requestToReload 10, so
                    // onTokenChange reopens it again.
                    if(jsonResponse.has("status") && (jsonResponse.getInt("status")<200 || jsonResponse.getInt("status")>299)) {
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymCalendarActivity.this);
                        requestToReload = 10;
                        itemToReload = taskDetails;
                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(((MainActivity)getActivity()), getContext(), progressDialog);
                        return;
                    }
                }catch(JSONException e){
                    e.printStackTrace();
                }
                try{
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    // On success the visible week reloads. Otherwise the server's title and
                    // message are shown, and missing keys fall through to the generic error.
                    if(Integer.parseInt(jsonResponse.getString("successTasksOperation")) == 1){

                        Calendar cal = mWeekView.getFirstVisibleDay();
                        Integer m = cal.get(Calendar.WEEK_OF_YEAR);
                        String mounth = ""+weekYear(cal) + m;
                        eventsFiltered.remove(mounth);
                        mWeekView.notifyDatasetChanged();

                        progressDialog.dismissProgressDialog();
                    }else{
                        showAlertDialogMessage(jsonResponse.getString("title"), jsonResponse.getString("message"));
                        progressDialog.dismissProgressDialog();
                    }
                }catch(Exception e){
                    e.printStackTrace();
                    showAlertDialogMessage(getContext().getString(R.string.no_comunication), getContext().getString(R.string.no_comunication_message));
                    progressDialog.dismissProgressDialog();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable error) {
                showAlertDialogMessage(getContext().getString(R.string.no_comunication), getContext().getString(R.string.no_comunication_message));
                progressDialog.dismissProgressDialog();
            }
        });
    }

    public class NameObserver implements Observer {

        private String name = null;

        @Override
        public void update(Observable obj, Object arg) {
            // Ignores updates while the fragment is detached.
            if(getActivity() != null) {
                System.out.println("updated para "+((MainActivity) getActivity()).ms.s);
                // A String argument is the new gym name. The filters are reloaded, filterDone is
                // cleared first so no week loads with old filters, and the cached weeks are
                // emptied.
                if(arg instanceof String){
                    filterDone = false;
                    name = (String)arg;
                    System.out.println("NameObserver: Name changed to " + name);
                    getAllMobileFilters();
                    eventsFiltered.clear();
                    mWeekView.notifyDatasetChanged();
                    selectAllDisp = false;
                    selectAllTarefas = true;
                    selectAllCargos = true;
                    selectAllConfirm = true;
                    selectAllFunc = true;
                } else {
                    System.out.println("NameObserver: Some other change to subject!");
                }
            }
        }
    }

}
