/*
 * Shows, one day at a time, the availability slots and reservations the server returns for the
 * chosen gym and task type, and opens VirtualGymPTListOfReservationsActivity when an event is
 * tapped. onCreateView wires the views and the week view, then asks the server for the task types;
 * once they arrive, a horizontal filter list is built and the week view is told to reload. The
 * week view's loader returns a cached day from eventsFiltered or calls getEmployeeAvailability.
 * That answer becomes availability events plus reservation events added by filterEvents, which
 * merges overlapping pending reservations into conflict blocks. Changing gym or task type,
 * refreshing, and a successful return from the list screen all go through clearDataSets, which
 * empties every day cache so the loader fetches again. Several lists and notification values are
 * static and so shared with other code in the app.
 */
package com.syrevan.Academia20;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alamkanak.weekview.CustomWeekView;
import com.alamkanak.weekview.DateTimeInterpreter;
import com.alamkanak.weekview.Reservation;
import com.alamkanak.weekview.WeekViewEvent;
import com.alamkanak.weekview.WeekViewLoader;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.Academia20.library.ConstantsNew;
import com.syrevan.Academia20.library.RestClient;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * UseSparseArrays is suppressed because disp is a HashMap keyed by Integer, which Android lint
 * would otherwise flag.
 */
@SuppressLint("UseSparseArrays")
public class VirtualGymCheckPtAvailability extends Fragment {


    //listas de reservas
    public static List<Reservation> acceptedReservations;
    /**
     * The three static lists group each parsed reservation by state: 1 or -4 go to
     * acceptedReservations, 2 to pendingReservations, and any other value to rejectedReservations.
     * They gather the reservations of every day loaded since the last clearDataSets, not of one
     * day.
     */
    public static List<Reservation> pendingReservations;
    public static List<Reservation> rejectedReservations;
    /**
     * Maps each availability slot's idHorarioFuncionarios to the Reservation built for it, across
     * all loaded days; emptied by clearDataSets.
     */
    public static HashMap<Integer, Reservation> disp;
    /**
     * Day key to the availability events parsed from that day's answer. The key is the year
     * directly followed by the day of year, with no padding. filterEvents copies this list before
     * adding reservation events, so this map keeps only availability events.
     */
    private HashMap<String, List<WeekViewEvent>> events;
    /**
     * Day key to the list the loader hands to the week view: the availability events plus the
     * events filterEvents derives from reservations. A key present here means onLoad serves the
     * day from here and does not fetch it.
     */
    private HashMap<String, List<WeekViewEvent>> eventsFiltered;
    /**
     * Day key to that day's reservations. The list object under a key is also the token an
     * in-flight answer checks, so dropping it through clearDataSets makes a late answer be
     * ignored.
     */
    private HashMap<String, List<Reservation>> reservationsPerWeek;
    /**
     * Day key set to true while that day's request is in flight and removed when the answer is
     * handled, so onLoad does not fire a second request for the same day.
     */
    private HashMap<String, Boolean> eventsAreLoading = new HashMap<>();
    /**
     * Duration filters, filled only from an answer that carries them while the list is still
     * empty, so later answers add nothing; each entry uses the duration as both id and descInt.
     */
    public static List<Filter> durations;
    /**
     * Reservation state filters with their color text, filled under the same only-when-empty rule
     * as durations.
     */
    public static List<Filter> states;
    /**
     * Task type filters from the configuration call; the same list object backs
     * customAdapterFilterForTasks, and whether it is empty decides configurationComplete.
     */
    static List<Filter> allTasks;

    //preferencias
    private SharedPreferences prefs;
    //UI
    private CustomWeekView mWeekView;
    /**
     * Shown at the start of each request and dismissed on configuration answers, on failures, and
     * when the day countdown n reaches zero.
     */
    private ProgressDialog progressDialog;
    //data
    SimpleDateFormat simpleDateFormat, simpleDateFormat2;
    //ginásios
    private ArrayList<String> spinnerArray;
    //notificacoes
    public static String inicioNotificacao, duracaoNotificacao, idTipoTarefa, messageDialog;
    private View viewCorrectLayout;

    /**
     * Countdown of day loads still pending, a failed one included, before the first refresh, the
     * dialog dismissal and the notification hand-off happen. It is reset to 3 by clearDataSets and
     * importAssets.
     */
    int n = 3;
    /**
     * Id source for every WeekViewEvent created here; it only grows, so ids stay distinct across
     * days and across clearDataSets.
     */
    private int lastID = 0;
    /**
     * Whether the next availability request sends getFilters=1. clearDataSets sets it back to
     * true, and it is set to false as soon as a request is built, so only the first request after
     * creation or a reset asks for it.
     */
    private boolean getFilters = true;
    /**
     * True once a configuration answer returned at least one task type, which means
     * customAdapterFilterForTasks has an activeFilter; onLoad fetches days only while it is true.
     */
    private Boolean configurationComplete = false;
    /**
     * Index into spinnerArray of the gym picked in the dialog.
     */
    private int currentGymIndex = 0;
    /**
     * Rebuilt on every configuration answer. Its activeFilter supplies the task type id and
     * tiposHorario for availability requests and for startNextActivity, so it must exist before
     * either runs.
     */
    CustomHorizontalFilterAdapter customAdapterFilterForTasks;
    private ImageView previousButton;
    private ImageView nextButton;
    private RecyclerView listViewFilterTasks;
    private TextView textViewGymAtual;
    private ImageButton imageViewHideExpand;
    /**
     * The Calendar last passed to toWeekViewPeriodIndex, kept by reference; the previous and next
     * buttons copy it before shifting by a day. It is null until the week view has asked for a
     * period.
     */
    Calendar currentDay;


    /**
     * spinnerArray starts empty so the gym dialog has a list even before onCreateOptionsMenu
     * replaces it.
     */
    public VirtualGymCheckPtAvailability() {
        spinnerArray = new ArrayList<>();
    }

    /**
     * Binds the views, resets the countdown, reads the shared preferences and builds the date
     * formats. configWeekView and the configuration call rely on mWeekView, viewCorrectLayout,
     * prefs and progressDialog being set here.
     */
    @SuppressLint("SimpleDateFormat")
    private void importAssets(View rootView) {
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getString(R.string.VirtualGymCheckPtAvailability_1));
        mWeekView = (CustomWeekView) rootView.findViewById(R.id.weekView);
        viewCorrectLayout = rootView.findViewById(R.id.viewCorrectLayout);
        // Three loads must finish before the first refresh and dialog dismissal in filterEvents or
        // countFailedLoad.
        n = 3;

        // Get an instance of the SharedPreferences file
        prefs = getContext().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        // simpleDateFormat gives the day-only value sent as inicio and fim; simpleDateFormat2
        // formats and parses full timestamps for the intent extra and the notification start.
        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        simpleDateFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        listViewFilterTasks = (RecyclerView) rootView.findViewById(R.id.listViewFilterTasks);
        textViewGymAtual = (TextView) rootView.findViewById(R.id.textViewGymAtual);
        imageViewHideExpand = (ImageButton) rootView.findViewById(R.id.imageViewHideExpand);
        // Toggles the gym name label and swaps the arrow icon to match: up while the label is
        // shown, down while it is hidden.
        imageViewHideExpand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (textViewGymAtual.getVisibility() == View.GONE) {
                    textViewGymAtual.setVisibility(View.VISIBLE);
                    imageViewHideExpand.setImageResource(R.drawable.icon_arrow_up);
                } else {
                    textViewGymAtual.setVisibility(View.GONE);
                    imageViewHideExpand.setImageResource(R.drawable.icon_arrow_down);
                }
            }
        });
        previousButton = (ImageView) rootView.findViewById(R.id.previousButton);
        // Moves the week view to the day before the one last reported through currentDay.
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A copy is shifted so that the Calendar held by currentDay, which came from the
                // week view, is not changed.
                Calendar aux = Calendar.getInstance();
                aux.setTime(currentDay.getTime());
                aux.add(Calendar.DATE, -1);
                mWeekView.goToDate(aux);
            }
        });

        nextButton = (ImageView) rootView.findViewById(R.id.nextButton);
        // Moves the week view one day forward, with the same copy-then-shift steps as
        // previousButton.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar aux = Calendar.getInstance();
                aux.setTime(currentDay.getTime());
                aux.add(Calendar.DATE, 1);
                mWeekView.goToDate(aux);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The day maps and most static lists are recreated on every view creation, dropping any
        // data from an earlier view of this fragment.
        View rootView = inflater.inflate(R.layout.pt_availability_calendar, container, false);
        events = new HashMap<>();
        eventsFiltered = new HashMap<>();
        reservationsPerWeek = new HashMap<>();
        acceptedReservations = new ArrayList<>();
        pendingReservations = new ArrayList<>();
        rejectedReservations = new ArrayList<>();
        durations = new ArrayList<>();
        states = new ArrayList<>();
        disp = new HashMap<>();
        // RestClient.lang is expected as language_country. Any failure to split or build it, such
        // as a value with no underscore, falls back to pt_PT.
        try {
            //apanhar a linguagem escolhida
            Locale.setDefault(new Locale(RestClient.lang.split("_")[0], RestClient.lang.split("_")[1]));
        } catch (Exception e) {
            Locale.setDefault(new Locale("pt", "PT"));
        }

        // Order matters: importAssets sets mWeekView and viewCorrectLayout, which configWeekView
        // uses. The configuration call shows progressDialog and reads prefs, both created in
        // importAssets.
        importAssets(rootView);
        configWeekView();
        setHasOptionsMenu(true);
        getCalendarAvailabilityConfigurationsForEmployees();
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ConstantsNew.PRE_RESERVES_REQUEST_CODE && resultCode == ConstantsNew.PRE_RESERVES_REQUEST_SUCCESS) {
            //apanhar a linguagem escolhida
            Locale.setDefault(new Locale(RestClient.lang.split("_")[0], RestClient.lang.split("_")[1]));
            // Dropping every cached day and notifying the week view makes onLoad fetch the visible
            // days again, so changes made on the list screen show up.
            clearDataSets();
            mWeekView.notifyDatasetChanged();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
// Inflate the menu; this adds items to the action bar if it is present.
        getActivity().getMenuInflater().inflate(R.menu.users_menu, menu);
        // An empty listOfGyms splits into one empty string, so gyms.get(0) below still finds an
        // entry.
        final ArrayList<String> gyms = new ArrayList<>(Arrays.asList(prefs.getString("listOfGyms", "").split(";")));
        // The gym picker is shown only when there are two or more gyms; for example "A;B" gives
        // two entries and shows it, while "A" hides it.
        menu.findItem(R.id.calendartype_filter).setVisible(gyms.size() > 1);
// Obter um PrefsEditor
        SharedPreferences.Editor editorPrefs = prefs.edit();
//Se estiver a vazio, coloca o primeiro ginásio como default
        String testarGym = prefs.getString("ginasioActual", "");
        // With no saved gym, the first one becomes current and is stored, so later requests find a
        // gym name to look up.
        if (testarGym.equals("")) {
            editorPrefs.putString("ginasioActual", gyms.get(0));
            editorPrefs.apply();
            textViewGymAtual.setText(gyms.get(0));
        } else textViewGymAtual.setText(testarGym);
//preencher a ActionBar da combobox com os ginásios
        spinnerArray = gyms;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
//noinspection SimplifiableIfStatement
        if (id == R.id.calendartype_filter) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Choosing a gym stores its name as ginasioActual, updates the label, empties all day
            // caches and asks again for the task types of the new gym.
            builder.setTitle(getString(R.string.choose_gym_users)).setItems(spinnerArray.toArray(new CharSequence[spinnerArray.size()]), new DialogInterface.OnClickListener() {
                @SuppressLint("SetTextI18n")
                public void onClick(DialogInterface dialog, int which) {
// The 'which' argument contains the index position
// of the selected item
                    currentGymIndex = which;
// Obter um PrefsEditor
                    SharedPreferences.Editor editorPrefs = prefs.edit();
                    editorPrefs.putString("ginasioActual", spinnerArray.get(currentGymIndex));
// Guardar para garantir
                    editorPrefs.apply();
                    textViewGymAtual.setText(spinnerArray.get(currentGymIndex));
                    clearDataSets();
                    // The configuration answer rebuilds the filter list and notifies the week
                    // view, and the cleared caches make onLoad fetch the days for the new gym.
                    getCalendarAvailabilityConfigurationsForEmployees();
                }
            });
            builder.create().show();
            return true;
        }
        // Refresh reapplies the language setting, then clears and notifies so every visible day is
        // requested again; the task types are kept.
        if (id == R.id.refreshItem) {
            try {
                //apanhar a linguagem escolhida
                Locale.setDefault(new Locale(RestClient.lang.split("_")[0], RestClient.lang.split("_")[1]));
            } catch (Exception e) {
                Locale.setDefault(new Locale("pt", "PT"));
            }
            clearDataSets();
            mWeekView.notifyDatasetChanged();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets the loader and click listener, shows a single day, converts 8 dp of column gap and 12
     * sp text sizes to pixels for the current screen, and scrolls near the current hour.
     */
    public void configWeekView() {
        // Set up a custom WeekViewLoader for population
        mWeekView.setWeekViewLoader(this.mWeekViewLoader);
        // Set up a click on an event viewer
        mWeekView.setOnEventClickListener(mEventClickListener);
        mWeekView.setNumberOfVisibleDays(1);
        //set params para a mWeekView
        int columnGap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        mWeekView.setColumnGap(columnGap);
        int textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
        mWeekView.setTextSize(textSize);
        int eventTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
        mWeekView.setEventTextSize(eventTextSize);
        Date date = new Date();
        Double hour = (double) date.getHours();
        // Scrolls to two hours before the current hour, so at 14:xx the view starts at 12:00 and
        // the hours just before now stay visible.
        mWeekView.goToHour(hour - 2);

        setupDateTimeInterpreter(false);

//ajusta o viewCorrectLayout para ficar com a altura exactamente igual á header do weekview
        RelativeLayout.LayoutParams viewCorrectLayoutParams = (RelativeLayout.LayoutParams) viewCorrectLayout.getLayoutParams();
        viewCorrectLayoutParams.height = mWeekView.getHeaderTextHeight();
        viewCorrectLayout.requestLayout();

    }

    /**
     * shortDate selects a one-letter weekday in the day header; configWeekView passes false, so
     * the full weekday is shown.
     */
    private void setupDateTimeInterpreter(final boolean shortDate) {
        mWeekView.setDateTimeInterpreter(new DateTimeInterpreter() {
            @Override
            public String interpretDate(Calendar date) {
                // Reapplied on each header draw before the formats are created, since a new
                // SimpleDateFormat takes the default locale for weekday and month names.
                try {
                    //apanhar a linguagem escolhida
                    Locale.setDefault(new Locale(RestClient.lang.split("_")[0], RestClient.lang.split("_")[1]));
                } catch (Exception e) {
                    Locale.setDefault(new Locale("pt", "PT"));
                }
                // The header reads as the weekday followed by a comma, then day, month name and
                // year joined by the literal word de, in the form weekday, dd de month de yyyy.
                SimpleDateFormat weekdayNameFormat = new SimpleDateFormat("EEEE','");
                String weekday = weekdayNameFormat.format(date.getTime());
                SimpleDateFormat format = new SimpleDateFormat(" dd 'de' MMMM 'de' yyyy");
                // The short form keeps only the weekday's first character, so the comma from the
                // weekday pattern is dropped as well.
                if (shortDate)
                    weekday = String.valueOf(weekday.charAt(0));
                return weekday + format.format(date.getTime());
            }

            @Override
            public String interpretTime(int hour) {
                // Hours up to 9 get a leading zero, so 7 becomes 07:00 and 13 stays 13:00.
                if (hour <= 9)
                    return "0" + hour + ":00";
                else
                    return hour + ":00";
            }
        });
    }

    /**
     * Turns each Calendar the week view asks about into a day number and serves that day's events
     * from the cache, starting a request when the day is missing.
     */
    WeekViewLoader mWeekViewLoader = new WeekViewLoader() {
        @Override
        public double toWeekViewPeriodIndex(Calendar instance) {
            // Records the requested day for the previous and next buttons.
            currentDay = instance;
            int day_of_year = instance.get(Calendar.DAY_OF_YEAR);
            int year = instance.get(Calendar.YEAR);
            // The index is the year, then the digits 000, then the day of year, so day 45 gives
            // the four year digits followed by 00045; onLoad splits it back the same way.
            String period = year + "000" + day_of_year;
            return Integer.parseInt(period);
        }

        @Override
        public List<? extends WeekViewEvent> onLoad(int periodIndex, Boolean load) {
            String period = String.valueOf(periodIndex);
            // The first four digits are the year. Removing them from the string leaves 000 plus
            // the day, which parses back to the day, as 00045 gives 45.
            int year = Integer.parseInt(period.substring(0, 4));
            int day = Integer.parseInt(period.replace(year + "", ""));

            List<WeekViewEvent> eventsNew;
            try {
                //apanhar a linguagem escolhida
                Locale.setDefault(new Locale(RestClient.lang.split("_")[0], RestClient.lang.split("_")[1]));
            } catch (Exception e) {
                Locale.setDefault(new Locale("pt", "PT"));
            }
            // The cache key drops the zeros: the year directly followed by the day, matching the
            // keys built in getEmployeeAvailability.
            Boolean hasData = eventsFiltered.containsKey(year + "" + day);
            Boolean isLoading = eventsAreLoading.containsKey(year + "" + day) && eventsAreLoading.get(year + "" + day);
            if (hasData) {
                eventsNew = eventsFiltered.get(year + "" + day);
            } else {
                eventsNew = new ArrayList<>();
                // Availability is only requested once the task filters exist and hold a type,
                // because getEmployeeAvailability reads customAdapterFilterForTasks.activeFilter.
                // Before that, an empty list is returned and notifyDatasetChanged after the
                // configuration call triggers the load again. A day whose answer is still on its
                // way is not asked for again.
                if (configurationComplete && !isLoading) {
                    getEmployeeAvailability(year, day);
                }
            }
            return eventsNew;
        }
    };

    /**
     * Asks the server for the task types offered at the current gym and rebuilds the task filter
     * from them. This call sets configurationComplete and so first lets onLoad fetch days.
     */
    private void getCalendarAvailabilityConfigurationsForEmployees() {
        progressDialog.show();
//prepara a chamada á API getCalendarAvailabilityConfigurationsForEmployees disponível no apiTaskSugestions.php
        RequestParams params = new RequestParams();
        String nomeGinasio = prefs.getString("ginasioActual", "");
        // The gym id is stored in the preferences under the gym's name; an unknown name yields an
        // empty id.
        final String idGinasio = prefs.getString(nomeGinasio, "");
        // numFuncionario falls back to the text 0 when it was never stored.
        params.put("numFuncionario", prefs.getString("numFuncionario", "0"));
        params.put("fk_idGinasio", idGinasio);
//preencher token para segurança
        RestClient.currentToken = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
//executa o pedido
        RestClient.get("apiTaskSugestions.php?method=getCalendarAvailabilityConfigurationsForEmployees", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // An answer that comes after the screen was left is dropped.
                if (!isAdded()) {
                    return;
                }
//processa a resposta
                String stringResponse = "";
                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // If decoding fails, stringResponse stays empty and the JSONObject constructor
                // throws, which leads to the generic communication error below.
                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    // Only the value 1 counts as success; any other value shows the title and
                    // message the server sent.
                    Integer res = jsonResponse.getInt("successGetCalendarAvailabilityConfigurationsForEmployees");
                    if (res == 1) {
                        allTasks = new ArrayList<>();
                        JSONArray availableTasks = new JSONArray();
                        if (jsonResponse.has("availableTasks")) {
                            availableTasks = jsonResponse.getJSONArray("availableTasks");
                        }
                        for (int i = 0; i < availableTasks.length(); i++) {
                            JSONObject row = availableTasks.getJSONObject(i);
                            // Each task type becomes a filter whose id and descInt are both
                            // fk_idTipoTarefa, with tiposHorario kept in extraCond for the
                            // availability requests.
                            allTasks.add(new Filter(row.getInt("fk_idTipoTarefa"), row.getInt("fk_idTipoTarefa"), row.getString("descricao"), true, row.getString("tiposHorario")));
                        }
                        // The adapter is built before configurationComplete is set and before the
                        // week view is notified, so onLoad never reads activeFilter before it
                        // exists. With no task types the flag becomes false and no day is fetched.
                        configHorizontalTaskFilters();
                        configurationComplete = !allTasks.isEmpty();
                        progressDialog.dismiss();
                        mWeekView.notifyDatasetChanged();
                    } else {
                        showAlertDialogMessage(jsonResponse.getString("title"), jsonResponse.getString("message"), false);
                        progressDialog.dismiss();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message), false);
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                if (!isAdded()) {
                    return;
                }
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message), false);
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Requests one day's availability slots and reservations for the active task type and gym,
     * builds that day's events, and hands them to filterEvents. The caller must make sure
     * customAdapterFilterForTasks has an activeFilter; onLoad does so through
     * configurationComplete.
     */
    private void getEmployeeAvailability(final int year, final int day) {
        progressDialog.show();
        // Same day key as onLoad: the year, then the day of year, with no separator or padding.
        String id = "" + year + day;
//se tiver eventos carregados dessa semana remove-os do mapa
        if (events.containsKey(id)) {
            events.get(id).clear();
        }
        if (eventsFiltered.containsKey(id)) {
            eventsFiltered.get(id).clear();
        }
//prepara a chamada á API getEmployeeAvailabilityForTaskForEmployee disponível no apiTaskSugestions.php
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Starts from now and moves to the requested day of year, then to the year; the time of
        // day is kept, but only the date is formatted below.
        final Calendar c = GregorianCalendar.getInstance();
        c.set(Calendar.DAY_OF_YEAR, day);
        c.set(Calendar.YEAR, year);
        String firstDayOfWeek = simpleDateFormat.format(c.getTime());
        RequestParams params = new RequestParams();
        String nomeGinasio = prefs.getString("ginasioActual", "");
        final String idGinasio = prefs.getString(nomeGinasio, "");
        params.put("fk_idTipoTarefa", customAdapterFilterForTasks.activeFilter.idFiltro);
        params.put("fk_idGinasio", idGinasio);
        params.put("tiposHorario", customAdapterFilterForTasks.activeFilter.extraCond);
        params.put("numFuncionario", prefs.getString("numFuncionario", "0"));
        // inicio and fim are both that one day, so each request covers a single day.
        params.put("inicio", firstDayOfWeek);
        params.put("fim", firstDayOfWeek);
        // getFilters asks the server to include durations and states; it is sent as 1 only on the
        // first request after creation or a reset.
        if (getFilters) {
            params.put("getFilters", 1);
        } else {
            params.put("getFilters", 0);
        }
        getFilters = false;
        final String idWeek = "" + year + day;
//se já estiver guardada a chave do mapa, não a volta a criar e limpa-a.
        if (!reservationsPerWeek.containsKey(idWeek)) {
            reservationsPerWeek.put(idWeek, new ArrayList<Reservation>());
        }
        reservationsPerWeek.get(idWeek).clear();
        // An answer is only used while the screen is shown and this list is still the day's in the
        // map: clearDataSets (gym, task type, refresh, a saved reservation) drops the old lists.
        final List<Reservation> dayReservations = reservationsPerWeek.get(idWeek);
        // Marked as loading before the request goes out, so a redraw during the request does not
        // start a second one.
        eventsAreLoading.put(idWeek, true);
//preencher token para segurança
        RestClient.currentToken = getContext().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
//executa o pedido
        RestClient.get("apiTaskSugestions.php?method=getEmployeeAvailabilityForTaskForEmployee", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // When the list was dropped by clearDataSets, eventsAreLoading was emptied too, so
                // returning here without removing the flag leaves no day marked as loading.
                if (!isAdded() || reservationsPerWeek.get(idWeek) != dayReservations) {
                    return;
                }
                // The loading mark is cleared first, so any outcome below, failure included, lets
                // onLoad ask for this day again on a later redraw.
                eventsAreLoading.remove(idWeek);
//processa a resposta
                String stringResponse = "";
                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    Integer res = jsonResponse.getInt("successGetEmployeeAvailabilityForTaskForEmployee");
                    if (res == 1) {
                        ArrayList<WeekViewEvent> event = new ArrayList<>();
//vou buscar as durações
                        JSONArray durationsAux = new JSONArray();
                        if (jsonResponse.has("durations")) {
                            // Durations are read only while the static list is empty, so repeated
                            // answers do not add duplicates; clearDataSets empties it so the next
                            // getFilters=1 answer refills it.
                            if (durations.isEmpty()) {
                                durationsAux = jsonResponse.getJSONArray("durations");
                            }
                        }
                        for (int i = 0; i < durationsAux.length(); i++) {
                            JSONObject row = durationsAux.getJSONObject(i);
                            durations.add(new Filter(row.getInt("duracao"), row.getInt("duracao"), row.getString("descricao"), true));
                        }
//                      vou buscar os estados
                        JSONArray allStates = new JSONArray();
                        if (jsonResponse.has("allStates")) {
                            // States follow the same only-when-empty rule, each kept with its id,
                            // description and color.
                            if (states.isEmpty()) {
                                allStates = jsonResponse.getJSONArray("allStates");
                            }
                        }
                        for (int i = 0; i < allStates.length(); i++) {
                            JSONObject row = allStates.getJSONObject(i);
                            states.add(new Filter(row.getInt("idStatusSugestaoTarefa"), row.getString("descricao"), true, row.getString("color")));
                        }
                        JSONArray reservations = new JSONArray();
                        if (jsonResponse.has("reservations")) {
                            reservations = jsonResponse.getJSONArray("reservations");
                        }
                        for (int i = 0; i < reservations.length(); i++) {
                            JSONObject row = reservations.getJSONObject(i);
                            // Both timestamps use yyyy-MM-dd HH:mm:ss. A value in another form
                            // throws ParseException, which abandons the whole answer and counts as
                            // a failed load.
                            Date dateAux = dateFormat.parse(row.getString("dataInicio"));
                            Date dateAux2 = dateFormat.parse(row.getString("dataAtivacao"));
                            int duration = row.getInt("duracao");
                            int state = row.getInt("state");
                            int idPreReservasPT = row.getInt("id");
                            int fk_numSocio = row.getInt("fk_numSocio");
                            int fk_numFuncionario = row.getInt("fk_numFuncionario");
                            int idRelacaoTipoTarefaDuracao = row.getInt("idDuracao");
                            Calendar start = Calendar.getInstance();
                            start.setTime(dateAux);
                            Calendar end = Calendar.getInstance();
                            end.setTime(dateAux);
                            // The end is the start plus duracao minutes, so a 10:00 start with
                            // duracao 45 ends at 10:45.
                            end.add(Calendar.MINUTE, duration);
                            Calendar regist = Calendar.getInstance();
                            regist.setTime(dateAux2);
                            Reservation reservation = new Reservation(idPreReservasPT, regist, start, end, idRelacaoTipoTarefaDuracao, duration, state, fk_numSocio, fk_numFuncionario);
                            reservation.hasApp = row.getString("hasApp");
                            reservation.email = row.getString("email");
                            reservation.numeroTelemovel = row.getString("numeroTelemovel");
                            reservation.nome = row.getString("nomeSocio");
                            // A missing observacoes, or the literal text null, leaves obs unset.
                            if (row.has("observacoes") && !row.getString("observacoes").equals("null")) {
                                reservation.obs = row.getString("observacoes");
                            }
                            reservation.fk_idTarefas = row.getString("fk_idTarefas");
                            reservation.fk_idTipoTarefa = row.getString("fk_idTipoTarefa");
                            reservation.estadoTarefa = row.getString("estadoTarefa");
                            reservation.corTarefa = row.getString("corTarefa");
                            reservation.data_tarefa = row.getString("data_tarefa");
                            reservation.hora_tarefa = row.getString("hora_tarefa");
                            reservation.dataFimTarefa = row.getString("dataFimTarefa");
                            reservation.tipoTarefa = row.getString("tipoTarefa");
                            reservation.fk_idStatusGlobalTarefas = row.getString("fk_idStatusGlobalTarefas");
//                            adiciono-as á respectiva lista
                            if (state == 1 || state == -4) {
                                acceptedReservations.add(reservation);
                            } else {
                                if (state == 2) {
                                    pendingReservations.add(reservation);
                                } else {
                                    rejectedReservations.add(reservation);
                                }
                            }
                            // Also appended to the day's list, which filterEvents reads to add the
                            // reservation events.
                            reservationsPerWeek.get(idWeek).add(reservation);
                        }
//Aqui vem a disponibilidades do membro
                        JSONArray getAvailability = new JSONArray();
                        if (jsonResponse.has("getAvailability")) {
                            getAvailability = jsonResponse.getJSONArray("getAvailability");
                        }
                        // Each availability slot becomes a Reservation stored in disp and an event
                        // with an empty title; 9999 is the state value onEventClick tests to open
                        // the list screen in add mode.
                        for (int i = 0; i < getAvailability.length(); i++) {
                            JSONObject row = getAvailability.getJSONObject(i);
                            String start = row.getString("start");
                            String end = row.getString("end");
                            Integer idHorarioFuncionarios = row.getInt("idHorarioFuncionarios");
                            // The start time is parsed into two separate Calendars, one for the
                            // Reservation and one for the event, while both share the same end
                            // Calendar.
                            Calendar startTime = Calendar.getInstance();
                            Date date = dateFormat.parse(start);
                            startTime.setTime(date);
                            Calendar startTimeToCalendar = Calendar.getInstance();
                            startTimeToCalendar.setTime(date);
                            Calendar endTime = Calendar.getInstance();
                            date = dateFormat.parse(end);
                            endTime.setTime(date);
                            Calendar endTimeToCalendar = Calendar.getInstance();
                            endTimeToCalendar.setTime(date);
                            Reservation reservation = new Reservation(idHorarioFuncionarios, startTime, endTime, 0, 9999);
                            disp.put(idHorarioFuncionarios, reservation);
                            WeekViewEvent mWeekViewEvent = new WeekViewEvent(lastID++, "", startTimeToCalendar, endTime);
                            // The slot length in minutes comes from the event's times: 09:00 to
                            // 12:00 is 10,800,000 ms, and dividing by 60,000 gives 180.
                            long mills = mWeekViewEvent.getEndTime().getTime().getTime() - mWeekViewEvent.getStartTime().getTime().getTime();
                            int duration = (int) (mills / (60 * 1000));
                            reservation.duration = duration;
                            mWeekViewEvent.setReservation(reservation);
                            mWeekViewEvent.setColor(ContextCompat.getColor(getContext(), R.color.whiteColorBackground));
                            event.add(mWeekViewEvent);
                        }
                        // The availability list is stored first because filterEvents copies it as
                        // the base of the day's displayed events.
                        events.put(idWeek, event);
                        filterEvents(idWeek);
                    } else {
                        // A success flag other than 1 is handled like a network failure and counts
                        // toward the countdown.
                        showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message), false);
                        countFailedLoad();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message), false);
                    countFailedLoad();
                } catch (ParseException e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message), false);
                    countFailedLoad();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                if (!isAdded() || reservationsPerWeek.get(idWeek) != dayReservations) {
                    return;
                }
                eventsAreLoading.remove(idWeek);
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message), false);
                countFailedLoad();
            }
        });
    }

    /**
     * A day that could not be loaded counts as a finished load. Reaching zero refreshes the view,
     * which asks for that day once more; a failure after zero only dismisses the dialog, so a day
     * that keeps failing is not asked for in a loop.
     */
    private void countFailedLoad() {
        // The n != 0 test keeps the countdown from going below zero, so later failures leave it at
        // 0 and only dismiss the dialog.
        if (n != 0 && --n == 0) {
            mWeekView.notifyDatasetChanged();
        }
        if (n == 0) {
            progressDialog.dismiss();
        }
    }

    /**
     * Builds the day's displayed events from a copy of the availability events. Each accepted
     * reservation gets an event. A pending reservation gets one only if it overlaps no pending or
     * merged event already listed; otherwise it is merged into that event. Rejected reservations
     * get no event. The load is then counted toward n.
     */
    private void filterEvents(String idWeek) {
        if (eventsFiltered.containsKey(idWeek)) {
            eventsFiltered.get(idWeek).clear();
        }
        ArrayList<WeekViewEvent> arrayListToKey = new ArrayList<>(events.get(idWeek));
        // The day's reservations are sorted in place with Reservation.orderByStart before the
        // pass, so the merge below meets them in that order.
        Collections.sort(reservationsPerWeek.get(idWeek), Reservation.orderByStart);
        for (Reservation reservation : reservationsPerWeek.get(idWeek)) {
            WeekViewEvent mWeekViewEvent = null;
            // Accepted reservations are always added, titled with their duration and an apostrophe
            // (for example 45'), and are never merged.
            if (reservation.state == 1 || reservation.state == -4) {
                mWeekViewEvent = new WeekViewEvent(lastID++, "" + reservation.duration + "\'", reservation.start, reservation.end);
                mWeekViewEvent.setColor(ContextCompat.getColor(getContext(), R.color.available_event));
            }
            if (reservation.state == 2) {
                String title = "" + reservation.duration + "\'";
                WeekViewEvent mWeekViewEventAux;
                // A pending reservation that overlaps an existing pending or merged event widens
                // that event instead of getting its own.
                mWeekViewEventAux = checkIfExistsConcurrentEvent(reservation, arrayListToKey);
                if (mWeekViewEventAux == null) {
                    mWeekViewEvent = new WeekViewEvent(lastID++, title, reservation.start, reservation.end);
                    mWeekViewEvent.setColor(ContextCompat.getColor(getContext(), R.color.one_event));
                }
            }
            // Added events join arrayListToKey at once, so later reservations are checked against
            // them too.
            if (mWeekViewEvent != null) {
                mWeekViewEvent.setReservation(reservation);
                arrayListToKey.add(mWeekViewEvent);
            }
        }
        eventsFiltered.put(idWeek, arrayListToKey);

        // Each completed load counts down n; once n is zero, every later load refreshes the view
        // and dismisses the dialog by itself.
        if (n != 0) {
            n--;
        }
        if (n == 0) {
            mWeekView.notifyDatasetChanged();
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // A pending notification, whose start and duration are set elsewhere, opens the list
            // screen once after the first loads are shown, with the active task filter and
            // messageDialog.
            if (duracaoNotificacao != null && inicioNotificacao != null) {
                try {
                    Date date = simpleDateFormat2.parse(inicioNotificacao);
                    startNextActivity(date, Integer.parseInt(duracaoNotificacao), false, true);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // Both values are cleared even if parsing failed, so the hand-off is tried only
                // once.
                duracaoNotificacao = null;
                inicioNotificacao = null;
            }
        }
    }


    /**
     * Returns the first event in the list that overlaps the reservation and whose reservation
     * state is 2 or 0, after widening it to cover both; returns null when none qualifies. The
     * found event is changed in place and given the conflict color.
     */
    public WeekViewEvent checkIfExistsConcurrentEvent(Reservation reservation, ArrayList<WeekViewEvent> arrayListToKey) {
        Calendar startTimeAux = reservation.start;
        Calendar endTimeAux = reservation.end;
        for (WeekViewEvent event : arrayListToKey) {
            if (event.getReservation().state == 2 || event.getReservation().state == 0) {
                Calendar reservationStart = event.getStartTime();
                Calendar reservationEnd = event.getEndTime();
                // Overlap means one range crosses a boundary of the other, or both have exactly
                // the same start and end. Ranges that only touch, such as 10:00 to 10:30 and 10:30
                // to 11:00, do not overlap.
                boolean overLapWithArrayListToKeyItem = ((reservationStart.before(startTimeAux)) && reservationEnd.after(startTimeAux)) ||
                        (reservationStart.before(endTimeAux)) && reservationEnd.after(endTimeAux) ||
                        (startTimeAux.before(reservationStart)) && endTimeAux.after(reservationStart) ||
                        (startTimeAux.before(reservationEnd)) && endTimeAux.after(reservationEnd) ||
                        reservationStart.equals(startTimeAux) && reservationEnd.equals(endTimeAux);
                if (overLapWithArrayListToKeyItem) {
                    // The merged range runs from the earlier start to the later end, so 10:00 to
                    // 10:30 and 10:15 to 11:00 become 10:00 to 11:00, 60 minutes.
                    Calendar startTimeAuxToAdd = Calendar.getInstance();
                    if (startTimeAux.before(reservationStart)) {
                        startTimeAuxToAdd.setTime(startTimeAux.getTime());
                    } else {
                        startTimeAuxToAdd.setTime(reservationStart.getTime());
                    }
                    Calendar endTimeAuxToAdd = Calendar.getInstance();
                    if (endTimeAux.after(reservationEnd)) {
                        endTimeAuxToAdd.setTime(endTimeAux.getTime());
                    } else {
                        endTimeAuxToAdd.setTime(reservationEnd.getTime());
                    }
                    long mills = endTimeAuxToAdd.getTime().getTime() - startTimeAuxToAdd.getTime().getTime();
                    int duration = (int) (mills / (60 * 1000));
                    event.setStartTime(startTimeAuxToAdd);
                    event.setEndTime(endTimeAuxToAdd);
                    event.setColor(ContextCompat.getColor(getContext(), R.color.conflict_event));
                    // The first merge replaces the event's reservation with a new one for the
                    // merged range, with frequency 2 and title 2. Each later merge updates that
                    // reservation's range and duration and raises the count by one, which is shown
                    // as the title.
                    if (event.getReservation().getFrequency() == null) {
                        event.setReservation(new Reservation(startTimeAuxToAdd, endTimeAuxToAdd, duration, 0));
                        event.getReservation().setFrequency("2");
                        event.setName("2");
                    } else {
                        event.getReservation().start = startTimeAuxToAdd;
                        event.getReservation().end = endTimeAuxToAdd;
                        event.getReservation().duration = duration;
                        int freq = Integer.parseInt(event.getReservation().getFrequency()) + 1;
                        event.getReservation().setFrequency(String.valueOf(freq));
                        event.setName(event.getReservation().getFrequency());
                    }
                    // Only the first overlapping event is widened, even when the reservation
                    // overlaps more than one.
                    return event;
                }
            }
        }
        return null;
    }

    /**
     * Holder for one filter entry. Each constructor sets a different subset of fields and leaves
     * the rest null, and every caller in this class passes true for block.
     */
    public static class Filter {
        int idFiltro;
        Integer descInt;
        String descString;
        String descColor;
        String extraCond;
        Boolean block;
        Boolean newValue;

        /**
         * Used for durations, with the duration as both id and descInt.
         */
        Filter(int idFiltro, int descInt, String descString, Boolean block) {
            this.idFiltro = idFiltro;
            this.descInt = descInt;
            this.descString = descString;
            this.block = block;
        }

        Filter(int idFiltro, String descString, Boolean block) {
            this.idFiltro = idFiltro;
            this.descString = descString;
            this.block = block;
        }

        /**
         * Used for states; descColor holds the color text sent by the server.
         */
        Filter(int idFiltro, String descString, Boolean block, String descColor) {
            this.idFiltro = idFiltro;
            this.descString = descString;
            this.block = block;
            this.descColor = descColor;
        }

        /**
         * Used for task types; extraCond carries tiposHorario.
         */
        Filter(int idFiltro, int descInt, String descString, Boolean block, String extraCond) {
            this.idFiltro = idFiltro;
            this.descInt = descInt;
            this.descString = descString;
            this.block = block;
            this.extraCond = extraCond;
        }

    }

    /**
     * Horizontal list of filters with one selected item. action 1, the only value used here,
     * enlarges the text and makes a new selection reload the calendar.
     */
    class CustomHorizontalFilterAdapter extends RecyclerView.Adapter<ViewHolderFilters> {
        LinearLayoutManager linearLayoutManager;
        List<Filter> filterItems;
        Filter activeFilter;
        int activeID;
        int action;

        public CustomHorizontalFilterAdapter(LinearLayoutManager linearLayoutManager, List<Filter> filterItems, int action) {
            this.linearLayoutManager = linearLayoutManager;
            this.filterItems = filterItems;
            this.action = action;
            // When a notification names a task type, that filter starts selected and the id is
            // consumed so it applies only once. Without a notification, or when no filter matches,
            // the first filter is selected. An empty list leaves activeFilter null, and no
            // availability is then asked for (configurationComplete stays false).
            if (idTipoTarefa != null) {
                for (Filter f : filterItems) {
                    if (f.idFiltro == Integer.parseInt(idTipoTarefa)) {
                        activeFilter = f;
                        break;
                    }
                }
                idTipoTarefa = null;
            }
            if (activeFilter == null && !filterItems.isEmpty()) {
                activeFilter = filterItems.get(0);
            }
            activeID = activeFilter == null ? 0 : activeFilter.idFiltro;
        }

        @Override
        public ViewHolderFilters onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.multimedia_horizontal_filter_item, parent, false);
            return new ViewHolderFilters(itemLayoutView);
        }

        @Override
        public void onBindViewHolder(final ViewHolderFilters holder, final int position) {

            final Filter item = filterItems.get(position);

            holder.textViewDesc.setText(item.descString);
            // Only the item whose id equals activeID is drawn bold on the active background.
            if (item.idFiltro == activeID) {
                holder.textViewDesc.setBackgroundResource(R.drawable.active_category_background);
                holder.textViewDesc.setTypeface(null, Typeface.BOLD);
            } else {
                holder.textViewDesc.setBackgroundResource(R.color.transparent_event);
                holder.textViewDesc.setTypeface(null, Typeface.NORMAL);
            }
            // Text size is set in raw pixels, 60 for action 1 and 40 otherwise, so it does not
            // follow the screen density.
            if (action == 1) {
                holder.textViewDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, 60);
            } else {
                holder.textViewDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
            }

            holder.vi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the filter that is already active does nothing. A different one
                    // becomes active, and for action 1 every cached day is dropped so the days
                    // reload for the new task type.
                    if (activeID != item.idFiltro) {
                        activeID = item.idFiltro;
                        activeFilter = item;
                        if (action == 1) {
                            clearDataSets();
                            mWeekView.notifyDatasetChanged();
                        }
                        // Redraws all items so the old selection loses its highlight.
                        notifyDataSetChanged();
                        // When the tapped item is the first or the last visible one, the list is
                        // scrolled to that position.
                        if (linearLayoutManager.findFirstVisibleItemPosition() == position) {
                            //o item clicado é o primeiro a existir no ecrã
                            linearLayoutManager.scrollToPosition(position);
                        } else if (linearLayoutManager.findLastVisibleItemPosition() == position) {
                            //o item clicado é o último a existir no ecrã
                            linearLayoutManager.scrollToPositionWithOffset(position, 1);
                        }
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return filterItems.size();
        }
    }

    /**
     * Holds the item root, used as the click target, and its description text.
     */
    class ViewHolderFilters extends RecyclerView.ViewHolder {
        View vi;
        TextView textViewDesc;

        public ViewHolderFilters(View itemView) {
            super(itemView);
            vi = itemView;
            textViewDesc = (TextView) vi.findViewById(R.id.textViewDesc);
        }
    }

    /**
     * A new adapter and layout manager are created on each call, so the selection starts again
     * from the notification task type or the first filter.
     */
    public void configHorizontalTaskFilters() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        customAdapterFilterForTasks = new CustomHorizontalFilterAdapter(linearLayoutManager, allTasks, 1);
        listViewFilterTasks.setAdapter(customAdapterFilterForTasks);
        listViewFilterTasks.setLayoutManager(linearLayoutManager);
    }

    /**
     * Shows a one-button alert only while the fragment is attached to an activity; answers that
     * arrive after it is detached show nothing.
     */
    private void showAlertDialogMessage(String title, String message, boolean cancelable) {
        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(title);
            // Add the buttons
            builder.setMessage(message);
            builder.setCancelable(cancelable);
            builder.setPositiveButton(R.string.VirtualGymCheckPtAvailability_2, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    CustomWeekView.EventClickListener mEventClickListener = new CustomWeekView.EventClickListener() {

        @Override
        public void onEventClick(WeekViewEvent event, RectF eventRect) {
            // Opens the list screen for the tapped event's start and duration; add is set only
            // when its reservation state is 9999.
            startNextActivity(event.getReservation().start.getTime(), event.getReservation().duration, event.getReservation().state == 9999, false);
        }
    };

    /**
     * Opens VirtualGymPTListOfReservationsActivity with the start time in yyyy-MM-dd HH:mm:ss, the
     * duration, the active task type, its tiposHorario and the gym id; the result comes back
     * through onActivityResult. customAdapterFilterForTasks must already hold an activeFilter.
     */
    public void startNextActivity(Date date, Integer duration, boolean add, boolean notification) {
        Intent intent = new Intent(getContext(), VirtualGymPTListOfReservationsActivity.class);
        String dataInicio = simpleDateFormat2.format(date);
        String nomeGinasio = prefs.getString("ginasioActual", "");
        final String idGinasio = prefs.getString(nomeGinasio, "");
        intent.putExtra("dataInicio", dataInicio);
        intent.putExtra("duracao", duration);
        intent.putExtra("fk_idTipoTarefa", customAdapterFilterForTasks.activeFilter.idFiltro);
        intent.putExtra("idGinasio", idGinasio);
        intent.putExtra("tiposHorario", customAdapterFilterForTasks.activeFilter.extraCond);
        // add and messageDialog are put only when requested, so the list screen finds them absent
        // otherwise.
        if (add) intent.putExtra("add", true);
        if (notification) {
            intent.putExtra("messageDialog", messageDialog);
        }
        startActivityForResult(intent, ConstantsNew.PRE_RESERVES_REQUEST_CODE);
    }

    /**
     * Drops every cached day, the reservation and filter lists and the loading marks, and resets
     * the countdown and getFilters, so the next onLoad calls fetch everything again. The task
     * types, the active filter and configurationComplete are kept.
     */
    public void clearDataSets() {
        events.clear();
        eventsFiltered.clear();
        reservationsPerWeek.clear();
        // Clearing the loading marks lets days with requests in flight be asked for again; the old
        // answers are then ignored by the identity check on reservationsPerWeek.
        eventsAreLoading.clear();
        acceptedReservations.clear();
        pendingReservations.clear();
        rejectedReservations.clear();
        disp.clear();
        states.clear();
        durations.clear();
        n = 3;
        getFilters = true;
    }

}
