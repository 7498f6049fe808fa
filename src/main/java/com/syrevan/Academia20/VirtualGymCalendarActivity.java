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

public class VirtualGymCalendarActivity extends Fragment implements WeekView.EventClickListener, WeekView.EventLongPressListener, WeekView.EmptyViewLongPressListener, TokenObserver, ManagerUtilities.Observer {
    LayoutInflater inflater;

    private static final int TYPE_DAY_VIEW = 1;
    private static final int TYPE_THREE_DAY_VIEW = 2;
    private static final int TYPE_WEEK_VIEW = 3;
    private static final int DISP_ID_CORRETION = 10000000;
    private static final int BLOCK_ID_CORRETION = 20000000;
    private static final int TEMP_TASK_ID_CORRETION = 30000000;
    private static final int SPACES_TASK_ID_CORRETION = 40000000;

    private HashMap<String, TipoFiltros> allFiltersByTableName;// todos os filtros (usados para a dinamized)
    private HashMap<String, List<Filtro>> dynamicFilterKeys;    // variavel que contem a lista associada á chave que identifica a label do filtro
    private HashMap<String, HashMap<Integer, Boolean>> dynamicFilter; // hahmap que associa ao nome da coluna a lista de ids que estão ativos, para depois poder associar o estado dos filtros aos eventos
    private HashMap<String, Boolean> dynamicSelectAll;// variavel que contem a informação do estado do check de cada label

    public HashMap<String, Integer> cargosId;
    public HashMap<Integer, Boolean> filtroDisp, filtroFunc, filtroTarefas, filtroConfirm, filtroCargos;
    public static List<Filtro> filtrosDispKeys, filtrosFuncKeys, filtrosTarefasKeys;
    private List<Filtro> filtrosConfirmKeys, filtrosCargosKeys;
    private Subject mAccessTokenUtilities;
    private boolean selectAllFunc;
    private Boolean selectAllDisp, selectAllTarefas, selectAllConfirm, selectAllCargos;
    private Integer requestToReload = null, yearToReload = null, monthToReload = null;
    private HashMap<String, String> itemToReload = null;
    private WeekViewEvent eventToReload = null;
    private ArrayList<TipoFiltros> allFilters;
    private boolean filterDone = false;
    private int n = 3;
    private String searchTerm = "";
    private Dialog dialog;
    ArrayList<String> customFilterDescs;
    ArrayList<Integer> customFilterID;

    HorizontalScrollView horizontalScrollView;
    private ImageView imageViewCancelSearch;
    ImageView imageViewFilterList;
    private EditText inputSearch;
    LinearLayout linearLayoutPinned;
    public WeekView mWeekView;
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
    private int mWeekViewType = TYPE_THREE_DAY_VIEW;
    private HashMap<String, Boolean> eventsAreLoading = new HashMap<>();
    private HashMap<String, List<WeekViewEvent>> events = new HashMap<>();
    private HashMap<String, List<WeekViewEvent>> eventsFiltered = new HashMap<>();
    private Integer nTasksToCreate = 0;
    String actionBarMenu = "";

    DinamicFilterDialog.ConfirmInterface confirmInterface = new DinamicFilterDialog.ConfirmInterface() {
        @Override
        public void confirm() {
            imageViewFilterList.setBackgroundResource(R.drawable.circle_white);
            imageViewFilterList.setImageResource(R.drawable.filtros_selec_18);
            setPinnedFilters();
            currentFilter = null;
            actionBarMenu = getString(R.string.VirtualGymCalendarActivity_1);
            String[] stringArrays = getStringArrays();
            // same gym and task status: filter the events already loaded, otherwise reload the week
            if (fk_idGinasio.equals(stringArrays[1]) && statusTarefas.equals(stringArrays[0])) {
                ((MainActivity) getActivity()).setActionBarTitle(actionBarMenu);
                filterEvents();
            } else {
                Calendar cal = mWeekView.getFirstVisibleDay();
                Integer m = cal.get(Calendar.WEEK_OF_YEAR);
                // The key must match the "" + year + week format used in mWeekViewLoader, or the
                // removal has no effect.
                String mounth = "" + cal.get(Calendar.YEAR) + m;
                eventsFiltered.remove(mounth);
                mWeekView.notifyDatasetChanged();
            }
        }

        @Override
        public void goBack() {
            showAllFilters();
        }
    };

    WeekViewLoader mWeekViewLoader = new WeekViewLoader() {
        @Override
        public double toWeekViewPeriodIndex(Calendar instance) {
            int num_week = instance.get(Calendar.WEEK_OF_YEAR);
            int year = instance.get(Calendar.YEAR);
            // period index is the year followed by the week number
            String period = "" + year + num_week;
            // Period index is the year followed by the week number with no padding: year 2024,
            // week 5 gives 20245 and week 12 gives 202412. The same "" + year + week string is
            // used as the key into eventsFiltered and eventsAreLoading.
            return Integer.parseInt(period);
        }

        @Override
        public List<? extends WeekViewEvent> onLoad(int periodIndex, Boolean load) {
            String period = String.valueOf(periodIndex);
            // Reverses toWeekViewPeriodIndex: the first four digits are the year and what remains
            // after removing the year text is the week, so 202412 gives year 2024 and week 12.
            int year = Integer.parseInt(period.substring(0, 4));
            int week = Integer.parseInt(period.replace(String.valueOf(year), ""));
            try {
                // RestClient.lang is expected as language_COUNTRY; if it has no "_" part, or
                // anything else throws, pt_PT becomes the default locale.
                Locale.setDefault(new Locale(RestClient.lang.split("_")[0], RestClient.lang.split("_")[1]));
            } catch (Exception e) {
                Locale.setDefault(new Locale("pt", "PT"));
            }
            String key = "" + year + week;
            // Cached filtered events are returned directly and the week is marked as no longer
            // loading.
            Boolean hasData = eventsFiltered.containsKey(key);
            Boolean isLoading = eventsAreLoading.containsKey(key) && eventsAreLoading.get(key);
            List<WeekViewEvent> eventsNew;
            if (hasData) {
                eventsNew = eventsFiltered.get(key);
                eventsAreLoading.put(key, false);
            } else if (!isLoading) {
                eventsNew = new ArrayList<>();
                getCalendarAndSchedule(year, week);
            } else {
                // While the week is still loading, an empty list is returned without starting
                // another request.
                eventsNew = new ArrayList<>();
            }
            return eventsNew;
        }
    };

    Integer currentFilter = null;
    Integer predefined = null;
    String fk_idGinasio = "";
    String statusTarefas = "";
    boolean firstTimeLoad = true;
    Long idToOpen = null;
    String idTarefaToOpen = null;
    String data_tarefaToOpen = null;
    Integer lastCalledFilter = 0;
    ArrayList<View> allPinnedView = new ArrayList<>();
    ArrayList<TextView> allPinned = new ArrayList<>();
    View firstView = null;

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.calendar, container, false);
        this.inflater = inflater;

        // Large and larger screens are locked to landscape and everything smaller to portrait.
        int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        boolean isTablet = screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        if (isTablet) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        progressDialog = new ProgressBuilder(getActivity(),getString(R.string.VirtualGymTaskEditorActivity_21));

        actionBarMenu = this.getString(R.string.VirtualGymCalendarActivity_1);

        // The fragment's fields outlive its view, so the event and filter caches are emptied
        // before filters are loaded again for the new view.
        if (events != null) events.clear();
        if (allFilters != null) allFilters.clear();
        if (allFiltersByTableName != null) allFiltersByTableName.clear();
        if (dynamicFilterKeys != null) dynamicFilterKeys.clear();
        if (dynamicFilter != null) dynamicFilter.clear();
        if (dynamicSelectAll != null) dynamicSelectAll.clear();

        importarAssets(rootView);
        prefs = this.getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        getAllMobileFilters();

        setHasOptionsMenu(true);

        // Set an action when any event is clicked.
        mWeekView.setOnEventClickListener(this);

        // The week view has infinite scrolling horizontally.
        mWeekView.setWeekViewLoader(mWeekViewLoader);
        mWeekView.setEventLongPressListener(this);
        mWeekView.setEmptyViewLongPressListener(this);

        Date date = new Date();
        // Scrolls so the current hour appears about two hours below the top edge.
        Double hour = Double.valueOf(date.getHours());
        mWeekView.goToHour(hour - 2);

        // Set up a date time interpreter to interpret how the date and time will be formatted in
        // the week view. This is optional.
        setupDateTimeInterpreter(false);
        ((MainActivity) getActivity()).setActionBarTitle(actionBarMenu);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity ma = ((MainActivity) getActivity());

        NameObserver nob = new NameObserver();
        ma.ms.addObserver(nob);

        // Another screen can store a week key under "reloadMounth". It is removed first so the
        // reload runs only once, then that week is dropped from the cache and reloaded.
        String mounth = prefs.getString("reloadMounth", "-");

        if (!mounth.equals("-")){
            prefs.edit().remove("reloadMounth").commit();
            eventsFiltered.remove(mounth);
            mWeekView.notifyDatasetChanged();
        }

        // The default locale is reapplied on resume; any failure is ignored and the current
        // default stays.
        try {
            Locale.setDefault(new Locale(RestClient.lang.split("_")[0], RestClient.lang.split("_")[1]));
        } catch (Exception e) {}
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After a create or edit screen returns result 101, the week of the first visible day and
        // the following week are both dropped, because a multi-day view can reach into the next
        // week.
        if ((requestCode == 300 || requestCode == 200 || requestCode == 400 || requestCode == 500) && resultCode == 101) {
            Calendar cal = mWeekView.getFirstVisibleDay();

            Integer m = cal.get(Calendar.WEEK_OF_YEAR);
            String mounth = "" + cal.get(Calendar.YEAR) + m;
            eventsFiltered.remove(mounth);
            // Builds the next week's key as week + 1 in the same year.
            mounth = "" + cal.get(Calendar.YEAR) + (m + 1);
            eventsFiltered.remove(mounth);
            mWeekView.notifyDatasetChanged();
        } else {
            // Result 601 from request 600 reloads only the first visible week. It also closes the
            // open event dialog and clears the pending ids, but only when a first visible day is
            // available.
            if ((requestCode == 600 && resultCode == 601)) {
                Calendar cal = mWeekView.getFirstVisibleDay();

                if(cal!=null)
                {
                    Integer m = cal.get(Calendar.WEEK_OF_YEAR);
                    String mounth = "" + cal.get(Calendar.YEAR) + m;
                    eventsFiltered.remove(mounth);
                    mWeekView.notifyDatasetChanged();
                    dismissDialog();
                }
            }
            // The progress dialog is dismissed on every result that is not the 101 case above.
            progressDialog.dismissProgressDialog();
        }
    }

    /**
     * The pending ids are cleared only when a dialog exists; with no dialog they are left as they
     * are.
     */
    private void dismissDialog()
    {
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

        MenuItem item = menu.findItem(R.id.action_filter2);
        item.setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean r = false;
        // Get item selected and deal with it
        int id = item.getItemId();
        // The interpreter is set before the switch, so picking the week view uses one-letter day
        // names at once.
        setupDateTimeInterpreter(id == R.id.action_week_view);
        switch (id) {
            case R.id.action_search:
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
                // Each view switch runs only when the type changes. The first visible day is
                // saved, the hour is scrolled, and then goToDate brings back the saved day so the
                // date does not jump.
                if (mWeekViewType != TYPE_DAY_VIEW) {
                    item.setChecked(!item.isChecked());
                    mWeekViewType = TYPE_DAY_VIEW;
                    mWeekView.setNumberOfVisibleDays(1);
                    mWeekView.setColumnGap((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
                    mWeekView.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
                    mWeekView.setEventTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
                    // The first visible day is captured after the day count changes and is
                    // restored after the hour scroll.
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
                Calendar cal = mWeekView.getFirstVisibleDay();

                Integer m = cal.get(Calendar.WEEK_OF_YEAR);
                // Manual reload drops only the week of the first visible day.
                String mounth = "" + cal.get(Calendar.YEAR) + m;
                eventsFiltered.remove(mounth);
                mWeekView.notifyDatasetChanged();
                r = true;
                break;
            default:
                // A menu id that matches a custom filter clears the search text, sets that filter
                // and its title, and reloads the first visible week. The item is still passed to
                // super afterwards.
                if (customFilterDescs != null) {
                    for (int i = 0; i < customFilterDescs.size(); i++) {
                        if (customFilterID.get(i) == id) {
                            inputSearch.setText("");

                            currentFilter = id;
                            actionBarMenu = customFilterDescs.get(i) ;
                            ((MainActivity) getActivity()).setActionBarTitle(actionBarMenu);

                            Calendar cal1 = mWeekView.getFirstVisibleDay();
                            Integer m1 = cal1.get(Calendar.WEEK_OF_YEAR);
                            String mounth1 = "" + cal1.get(Calendar.YEAR) + m1;
                            eventsFiltered.remove(mounth1);
                            mWeekView.notifyDatasetChanged();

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

    /**
     * A null time means now. When nTasksToCreate is 0 the type chooser is skipped and the
     * availability screen opens directly.
     */
    private void add(Calendar time) {
        if (time == null) {
            time = Calendar.getInstance();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        final List<String> list = new ArrayList<>();
        list.add(getString(R.string.VirtualGymCalendarActivity_7));
        list.add(getString(R.string.VirtualGymCalendarActivity_8));

        final Calendar finalTime = time;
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
        if (nTasksToCreate == 0) {
            addDisp(time);
        } else builder.create().show();
    }


    public void addDisp(Calendar time) {
        // Does nothing until both the availability and employee filter lists are loaded.
        if (filtrosDispKeys != null && filtrosFuncKeys != null) {
            SimpleDateFormat mformat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            JSONArray arrayDisp = new JSONArray();
            for (Filtro t : filtrosDispKeys) {
                // Availability types with id 3, and those not flagged add, are not offered on the
                // create screen.
                if (t.id != 3) {
                    if (t.add) {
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
                // Only employees whose filter is active are passed on.
                if (t.active) arrayFunc.put(jsonObject);
            }

            Intent adicionarDisponibilidade = new Intent(this.getContext(), VirtualGymCreateEventActivity.class);
            adicionarDisponibilidade.putExtra("date", mformat.format(time.getTime()));
            adicionarDisponibilidade.putExtra("arrayDisp", arrayDisp.toString());
            adicionarDisponibilidade.putExtra("arrayFunc", arrayFunc.toString());
            adicionarDisponibilidade.putExtra("edit", false);

            // Request code 200 is answered in onActivityResult.
            startActivityForResult(adicionarDisponibilidade, 200);
        }
    }

    public void addTask(Calendar time) {
        SimpleDateFormat mformat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        int countNumberGyms = 0;
        String currentGym = "";
        // Expects the "relacaoFiltrosGinasios" key to be present. The gym is preselected only when
        // exactly one gym filter is active; with none or several, the editor gets no currentGym.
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
        adicionarTarefa.putExtra("classFrom",this.getClass().toString());

        // Request code 400 is answered in onActivityResult.
        startActivityForResult(adicionarTarefa, 400);
    }

    @Override
    public void onEventClick(WeekViewEvent event, RectF eventRect) {
        showDialog(this.getActivity(), event.getStartTime(), event.getEndTime(), event.getName(), event.getTaskDetails(), event);
    }

    @Override
    public void onEventLongPress(WeekViewEvent event, RectF eventRect) {

    }

    private void setupDateTimeInterpreter(final boolean shortDate) {
        mWeekView.setDateTimeInterpreter(new DateTimeInterpreter() {
            @Override
            public String interpretDate(Calendar date) {
                SimpleDateFormat weekdayNameFormat = new SimpleDateFormat("EEE", Locale.getDefault());
                String weekday = weekdayNameFormat.format(date.getTime());
                SimpleDateFormat format = new SimpleDateFormat(" d/M", Locale.getDefault());

                // Keep only the first letter of the week day name.
                if (shortDate)
                    weekday = String.valueOf(weekday.charAt(0));
                else if (mWeekViewType == TYPE_WEEK_VIEW)
                    weekday = String.valueOf(weekday.charAt(0));
                return weekday.toUpperCase() + format.format(date.getTime());
            }


            @Override
            public String interpretTime(int hour) {
                // Hours 0 to 9 get a leading zero, so 9 becomes "09:00" and 14 becomes "14:00".
                if (hour <= 9) {
                    return "0" + hour + ":00";
                } else
                    return hour + ":00";
            }
        });
    }

}
