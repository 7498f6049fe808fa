/*
 * Shows one day at a time of bookable blocks for one reservation type in the selected gym, colours
 * each block by how full it is, and shows a live occupancy bar for the gym. On creation a
 * configuration request is sent, and only after it succeeds does the week-view loader request a
 * day's blocks, caching them in events and eventsFiltered under a key built from year and day of
 * year. Each day response also refreshes the live occupancy panel and, once per fragment instance,
 * fills the duration options that are copied into static lists. Tapping a block opens a details
 * screen. A reload result from that screen, the refresh menu item or a String sent by the
 * activity's observable drops cached days so the loader fetches them again. Switching gyms writes
 * the choice to shared preferences and asks MainActivity to reload.
 */
package com.syrevan.Academia20;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alamkanak.weekview.CustomWeekViewGymReservations;
import com.alamkanak.weekview.DateTimeInterpreter;
import com.alamkanak.weekview.Reservation;
import com.alamkanak.weekview.WeekViewEvent;
import com.alamkanak.weekview.WeekViewLoader;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.Academia20.library.Constants;
import com.syrevan.Academia20.library.ConstantsNew;
import com.syrevan.Academia20.library.LayoutUtilities;
import com.syrevan.Academia20.library.ProgressBuilder;
import com.syrevan.Academia20.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instance fields outlive the fragment's view, so when onCreateView runs again for the same
 * instance it reuses the cached days, configuration response, current day and scrolled hour
 * instead of resetting them.
 */
public class VirtualGymGymReservationsFragment extends Fragment {
    private static final int TYPE_DAY_VIEW = 1;
    private static final int TYPE_THREE_DAY_VIEW = 2;
    private static final int TYPE_WEEK_VIEW = 3;
    Button buttomGymName;
    /**
     * Set from each successful day response, as a window around the moment that response arrived.
     */
    Calendar preReservationStart, preReservationEnd;
    SimpleDateFormat simpleDateFormatHour;
    private CustomWeekViewGymReservations mWeekView;
    /**
     * Raw blocks per day, keyed by the year followed by the unpadded day of year, e.g. "202445"
     * for day 45 of 2024; eventsFiltered holds the lists the loader actually returns, under the
     * same keys.
     */
    private HashMap<String, List<WeekViewEvent>> events;
    private HashMap<String, List<WeekViewEvent>> eventsFiltered;
    private ArrayList<Integer> gymIds;
    private ArrayList<String> gymDescs;
    private TextView textViewData;
    private ProgressBuilder progressDialog;
    private int mWeekViewType = TYPE_DAY_VIEW;
    private SharedPreferences prefs;
    private TextView textView1, textView2, textView3;
    private ImageView previousButton;
    private ImageView nextButton;
    private RelativeLayout relativeLayoutLiveLotation;
    private ImageView imageViewFilterList;
    private TextView textViewLotation;
    private TextView textViewLastUpdate;
    private TextView textViewMaxLotation;
    private ImageView imageViewUpdate;
    private ProgressBar progressBar;
    private View viewCorrectLayout;
    private ProgressBar progressBarAux;
    private int currentGymIndex = 0;
    String numSocio, gym_reservation_state_0, gym_reservation_state_1, gym_reservation_state_2, gym_reservation_state_3, idGinasio;
    /**
     * Defaults apply until configuration or a day response overwrites them; nDaysVisibleToClient
     * and nDaysVisibleToClientInPast bound the days onLoad will request.
     */
    int maxLotation = 0, inicioReserva = 0, fimReserva = 0, periodDuration = 0, nDaysVisibleToClient = 7, nDaysVisibleToClientInPast = 0;
    /**
     * Occupancy ratio from the configuration at which a block moves from the first colour to the
     * second; ratios of 1.0 or more get the third.
     */
    float calPercentage;
    Integer realTimeLotation = null;
    Date lastUpdateDateDate = null;
    /**
     * Last successful configuration response, kept so a recreated view can apply it again without
     * another request.
     */
    JSONObject jsonResponse;
    /**
     * First visible hour, recorded on each touch of the week view and used to restore the scroll
     * position when the view is rebuilt.
     */
    public Double currentScroledHour;
    public ArrayList<Integer> idOpcoesReservaList;
    public ArrayList<String> opcoesDuracaoList;
    public ArrayList<Integer> durationsList;
    /**
     * Static copies of the duration option lists, rebuilt in onCreateView and appended to when
     * getData first reads the options, so code outside this instance can read them.
     */
    public static ArrayList<Integer> idOpcoesReservaListStatic;
    public static ArrayList<String> opcoesDuracaoListStatic;
    public static ArrayList<Integer> durationsListStatic;
    /**
     * Day last passed to toWeekViewPeriodIndex; the previous and next arrows step from it and
     * configWeekView returns to it.
     */
    Calendar currentDay;
    /**
     * Overwritten by each successful day response before they are used.
     */
    int limiteMinutosPreReservas = -60, limiteHorasPreReservas = 72;
    private int idTiposReserva = 0, percentagem = 0, esconderLotacaoCinza = 0;
    private String descricao = "";
    private ArrayList<String> spinnerArray = new ArrayList<String>();
    private int currentGymIndexAux = 0;
    /**
     * Stays false until configuration has been applied; until then onLoad returns empty lists and
     * sends no requests.
     */
    boolean configsDone = false;
    SimpleDateFormat simpleDateFormatDate, simpleDateFormatDateDisplay;
    SimpleDateFormat simpleDateFormatDataBase;

    /**
     * Binds the views, opens the shared preferences file and creates the date formats the other
     * methods use; onCreateView calls it before reading numSocio or configuring the week view,
     * because both depend on what it sets up.
     */
    @SuppressLint("SimpleDateFormat")
    private void importAssets(View rootView) {
        progressDialog = new ProgressBuilder(getActivity(), getString(R.string.VirtualGymTaskEditorActivity_21));
        mWeekView = (CustomWeekViewGymReservations) rootView.findViewById(R.id.weekView);
        textView1 = (TextView) rootView.findViewById(R.id.textView1);
        textView2 = (TextView) rootView.findViewById(R.id.textView2);
        textView3 = (TextView) rootView.findViewById(R.id.textView3);
        relativeLayoutLiveLotation = (RelativeLayout) rootView.findViewById(R.id.relativeLayoutLiveLotation);
        imageViewFilterList = (ImageView) rootView.findViewById(R.id.imageViewFilterList);
        textViewLotation = (TextView) rootView.findViewById(R.id.textViewLotation);
        textViewLastUpdate = (TextView) rootView.findViewById(R.id.textViewLastUpdate);
        textViewMaxLotation = (TextView) rootView.findViewById(R.id.textViewMaxLotation);
        imageViewUpdate = (ImageView) rootView.findViewById(R.id.imageViewUpdate);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        progressBarAux = (ProgressBar) rootView.findViewById(R.id.progressBarAux);
        viewCorrectLayout = rootView.findViewById(R.id.viewCorrectLayout);
        textViewData = (TextView) rootView.findViewById(R.id.textViewData);
        prefs = getContext().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        simpleDateFormatDate = new SimpleDateFormat("yyyy-MM-dd");
        simpleDateFormatDateDisplay = new SimpleDateFormat("dd-MM-yyyy");
        simpleDateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        simpleDateFormatHour = new SimpleDateFormat("HH:mm");

        previousButton = (ImageView) rootView.findViewById(R.id.previousButton);
        nextButton = (ImageView) rootView.findViewById(R.id.nextButton);

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copying currentDay into a new Calendar leaves the stored day unchanged, and
                // adding -1 to DAY_OF_MONTH rolls month and year, so 1 March becomes the last day
                // of February.
                Calendar aux = Calendar.getInstance();
                aux.setTime(currentDay.getTime());
                aux.add(Calendar.DAY_OF_MONTH, -1);
                mWeekView.goToDate(aux);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the previous arrow, one day forward.
                Calendar aux = Calendar.getInstance();
                aux.setTime(currentDay.getTime());
                aux.add(Calendar.DAY_OF_MONTH, 1);
                mWeekView.goToDate(aux);
            }
        });

        imageViewFilterList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The chooser is offered only when there is more than one gym name; with one name
                // the icon is also hidden in onCreateOptionsMenu.
                if (spinnerArray.size() > 1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.choose_gym_block_reservations))
                            .setItems(spinnerArray.toArray(new CharSequence[spinnerArray.size()]), new DialogInterface.OnClickListener() {
                                @SuppressLint("SetTextI18n")
                                public void onClick(DialogInterface dialog, int which) {
                                    currentGymIndexAux = which;

                                    SharedPreferences.Editor editorPrefs = prefs.edit();
                                    editorPrefs.putString("ginasioActual", spinnerArray.get(currentGymIndexAux)); //ginásio actual
                                    editorPrefs.apply();

                                    // Each gym's id is stored in prefs under its display name;
                                    // when the name has no entry the id falls back to 2.
                                    int fk_idGinasio = Integer.parseInt(prefs.getString(spinnerArray.get(currentGymIndexAux), "2"));
                                    // Stored before reloadOnlineReservs so the chosen gym and the
                                    // same reservation type are in prefs when the activity
                                    // reloads; this fragment does not refetch by itself here.
                                    prefs.edit().putInt("lastOpenReservesGym", fk_idGinasio).apply();
                                    prefs.edit().putInt("idTiposReservaForReload", idTiposReserva).apply();
                                    if (getActivity() != null)
                                        ((MainActivity) getActivity()).reloadOnlineReservs();
                                }
                            });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.gym_reservation_layout, container, false);

        // Arguments are read only while idTiposReserva is still 0, so a recreated view of the same
        // instance keeps the values read the first time.
        if (idTiposReserva == 0) {
            idTiposReserva = getArguments().getInt("idTiposReserva");
            percentagem = getArguments().getInt("percentagem");
            esconderLotacaoCinza = getArguments().getInt("esconderLotacaoCinza");
            descricao = getArguments().getString("descricao");
        }

        // First creation allocates empty caches and option lists. On a later view of the same
        // instance the caches are kept, and the static lists are replaced by fresh copies of the
        // instance lists so they match this fragment's options.
        if (events == null || eventsFiltered == null || idOpcoesReservaList == null) {
            events = new HashMap<>();
            eventsFiltered = new HashMap<>();
            idOpcoesReservaList = new ArrayList<>();
            durationsList = new ArrayList<>();
            opcoesDuracaoList = new ArrayList<>();
            idOpcoesReservaListStatic = new ArrayList<>();
            durationsListStatic = new ArrayList<>();
            opcoesDuracaoListStatic = new ArrayList<>();
        } else {
            idOpcoesReservaListStatic = new ArrayList<Integer>();
            durationsListStatic = new ArrayList<Integer>();
            opcoesDuracaoListStatic = new ArrayList<String>();
            idOpcoesReservaListStatic.addAll(idOpcoesReservaList);
            durationsListStatic.addAll(durationsList);
            opcoesDuracaoListStatic.addAll(opcoesDuracaoList);
        }

        // Must run before prefs is read on the next line.
        importAssets(rootView);
        numSocio = prefs.getString("numSocio", "");

        setHasOptionsMenu(true);

        // Configuration is downloaded until a response has been stored. After that the stored
        // response is applied again, and configsDone is set only if reapplying it succeeds.
        if (jsonResponse == null) {
            getCalendarConfigurations();
        } else {
            try {
                setCalendarConfigurations();
                configsDone = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Runs after the configuration branch, so when the stored response was applied again
        // configsDone is already true when the loader is installed.
        configWeekView();

        // After the block above these fields are all non-null, so the no-argument
        // setUpLiveLotations shows the last stored live occupancy, or hides the panel when none
        // has been received.
        if (events != null && eventsFiltered != null && idOpcoesReservaList != null) {
            setUpLiveLotations();
        }

        setHasOptionsMenu(true);

        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();
        //adiciona observer
        MainActivity ma = (MainActivity) getActivity();
        // One observer is kept while the fragment lives, also on the back stack, and is removed
        // on destroy; adding it again does nothing. It clears the caches when a String is sent.
        if (nob == null) nob = new NameObserver();
        ma.ms.addObserver(nob);
    }

    private NameObserver nob;

    @Override
    public void onDestroy() {
        super.onDestroy();
        MainActivity ma = (MainActivity) getActivity();
        if (ma != null && nob != null) ma.ms.deleteObserver(nob);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        getActivity().getMenuInflater().inflate(R.menu.users_menu, menu);

        // listOfGyms holds names separated by semicolons; an empty value splits into a single
        // empty name, so the list always has at least one entry and get(0) cannot fail.
        ArrayList<String> gyms = new ArrayList<String>(Arrays.asList(prefs.getString("listOfGyms", "").split(";")));
        // The toolbar gym filter is hidden; switching gyms goes through imageViewFilterList, whose
        // click handler mirrors this item's case in onOptionsItemSelected.
        menu.findItem(R.id.calendartype_filter).setVisible(false);//lista de ginásios

        SharedPreferences.Editor editorPrefs = prefs.edit();
        // The first name is made current only when no gym has been chosen yet, so an earlier
        // choice survives menu rebuilds such as the one requested after configuration loads.
        if (prefs.getString("ginasioActual", "").equals("")) {
            editorPrefs.putString("ginasioActual", gyms.get(0));
            editorPrefs.apply();
        }

        spinnerArray = gyms;
        imageViewFilterList.setVisibility(spinnerArray.size() > 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.calendartype_filter://Alteração da listagem de ginásios
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.choose_gym_block_reservations))
                        .setItems(spinnerArray.toArray(new CharSequence[spinnerArray.size()]), new DialogInterface.OnClickListener() {
                            @SuppressLint("SetTextI18n")
                            public void onClick(DialogInterface dialog, int which) {
                                currentGymIndexAux = which;

                                SharedPreferences.Editor editorPrefs = prefs.edit();
                                editorPrefs.putString("ginasioActual", spinnerArray.get(currentGymIndexAux)); //ginásio actual
                                editorPrefs.apply();

                                int fk_idGinasio = Integer.parseInt(prefs.getString(spinnerArray.get(currentGymIndexAux), "2"));
                                prefs.edit().putInt("lastOpenReservesGym", fk_idGinasio).apply();
                                prefs.edit().putInt("idTiposReservaForReload", idTiposReserva).apply();
                                if (getActivity() != null)
                                    ((MainActivity) getActivity()).reloadOnlineReservs();
                            }
                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                break;
            // Dropping both caches makes onLoad treat every day as unloaded, so each day the view
            // asks for next is fetched again.
            case R.id.refreshItem:
                events.clear();
                eventsFiltered.clear();
                mWeekView.notifyDatasetChanged();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Fetches the configuration for idTiposReserva. On success it stores the response in the
     * field, applies it through setCalendarConfigurations, sets configsDone and asks the week view
     * to refresh, which lets onLoad start requesting days. A non-success flag shows the server's
     * title and message, while a malformed body or a failed request shows the generic
     * no-communication dialog; configsDone stays false in each of these cases.
     */
    public void getCalendarConfigurations() {
        progressDialog.showProgressDialog();

        gymIds = new ArrayList<>();
        gymDescs = new ArrayList<>();
        RequestParams params = new RequestParams();

        params.put("idTiposReserva", idTiposReserva);

        // The token is read again before each request; with no stored token the literal default
        // "accessToken" is sent.
        RestClient.currentToken = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("apiCalendarAndSchedule.php?method=getAllCalendarConfigurationsForClientApp", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String stringResponse = "";
                try {
                    // If decoding fails the empty string remains, which the JSON parser rejects,
                    // ending in the generic error dialog.
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    // This local hides the field of the same name; the qualified assignment below
                    // stores it in the field.
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    Integer res = jsonResponse.getInt("successGetAllCalendarConfigurationsForClientApp");

                    if (res == 1) {
                        JSONArray allGyms = new JSONArray();
                        if (jsonResponse.has("allGyms")) allGyms = jsonResponse.getJSONArray("allGyms");
                        // gymIds and gymDescs were recreated at the start of this call, so they
                        // hold only this response's gyms, in the order received.
                        for (int i = 0; i < allGyms.length(); i++) {
                            JSONObject row = allGyms.getJSONObject(i);

                            //gyms
                            gymIds.add(row.getInt("idGinasio"));
                            gymDescs.add(row.getString("descricao"));
                        }

                        // Rebuilding the options menu runs onCreateOptionsMenu again, which
                        // rereads listOfGyms from prefs.
                        if (getActivity() != null) getActivity().invalidateOptionsMenu();
                        VirtualGymGymReservationsFragment.this.jsonResponse = jsonResponse;
                        setCalendarConfigurations();
                        configsDone = true;
                        mWeekView.notifyDatasetChanged();
                    } else {
                        String title = jsonResponse.getString("title");
                        String message = jsonResponse.getString("message");

                        showAlertDialogMessage(title, message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                }
                // Dismissed after both success and parse failure; onFailure dismisses it
                // separately.
                progressDialog.dismissProgressDialog();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                progressDialog.dismissProgressDialog();
            }
        });
    }

    /**
     * Copies the visible-day limits, legend labels and calPercentage from the stored response into
     * fields and wires the live occupancy refresh button. Any missing key throws JSONException
     * before the later fields are set; onCreateView then leaves configsDone false, and on the
     * network path the generic error dialog is shown.
     */
    public void setCalendarConfigurations() throws JSONException {
        nDaysVisibleToClient = jsonResponse.getInt("nDaysVisibleToClient");
        nDaysVisibleToClientInPast = jsonResponse.getInt("nDaysVisibleToClientInPast");
        gym_reservation_state_0 = jsonResponse.getString("myReservesLabel");
        gym_reservation_state_1 = jsonResponse.getString("lowLabel");
        gym_reservation_state_2 = jsonResponse.getString("mediumLabel");
        gym_reservation_state_3 = jsonResponse.getString("highLabel");

        // textView1 to textView3 form the legend for the three block colours, in the same order as
        // states 1 to 3 in getData.
        textView1.setText(gym_reservation_state_1);
        textView2.setText(gym_reservation_state_2);
        textView3.setText(gym_reservation_state_3);

        // Parsed from a string, e.g. "0.6" gives 0.6f, so a block with 12 of 20 places taken
        // (ratio 0.6) is already in the second band.
        calPercentage = Float.parseFloat(jsonResponse.getString("calPercentage"));

        // Each tap fetches the current occupancy for the gym stored in prefs and rebuilds the
        // panel; a non-success flag, a bad body or a failed request hides the panel instead of
        // keeping the old figures.
        imageViewUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressDialog.showProgressDialog();

                RequestParams params = new RequestParams();
                String nomeGinasio = prefs.getString("ginasioActual", "");
                // Gym ids are stored in prefs under the gym's name; an unknown name sends an empty
                // id.
                String idGinasio = prefs.getString(nomeGinasio, "");
                params.put("fk_idGinasio", idGinasio);

                RestClient.currentToken = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
                RestClient.get("apiCalendarAndSchedule.php?method=getLiveGymLotation", params, new AsyncHttpResponseHandler() {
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
                            JSONObject jsonResponse = new JSONObject(stringResponse);
                            Integer res = jsonResponse.getInt("successGetLiveGymLotation");

                            if (res == 1) {
                                setUpLiveLotations(jsonResponse.getJSONObject("lotationMap"), true);
                            } else {
                                setUpLiveLotations(new JSONObject(), false);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            try {
                                setUpLiveLotations(new JSONObject(), false);
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                        progressDialog.dismissProgressDialog();
                        try {
                            setUpLiveLotations(new JSONObject(), false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

            }
        });
    }

    /**
     * Installs the loader and click listener, fixes the view to one visible day, passes the
     * occupancy display options from the arguments, and restores the day and scroll hour kept in
     * fields.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void configWeekView() {
        int nDays = 1;
        mWeekView.setWeekViewLoader(mWeekViewLoader);
        // Set an action when any event is clicked.
        mWeekView.setOnEventClickListener(mEventClickListener);

        mWeekView.setNumberOfVisibleDays(nDays);
        mWeekView.percentagem = percentagem;
        mWeekView.esconderLotacaoCinza = esconderLotacaoCinza;

        // Lets change some dimensions to best fit the view.
        mWeekView.setColumnGap((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
        mWeekView.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        mWeekView.setEventTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));

        Date date = new Date();
        // With no saved position the view opens at the current hour, e.g. 14 at 14:35, since
        // getHours drops the minutes.
        Double hour = (double) date.getHours();
        if (currentDay != null) mWeekView.goToDate(currentDay);
        if (currentScroledHour == null) {
            mWeekView.goToHour(hour);
        } else {
            mWeekView.goToHour(currentScroledHour);
        }

        // Set up a date time interpreter to interpret how the date and time will be formatted in
        // the week view.
        setupDateTimeInterpreter(false, nDays);

        // Returning false leaves the touch for the week view to handle; the listener only records
        // the first visible hour.
        mWeekView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                currentScroledHour = mWeekView.getFirstVisibleHour();
                return false;
            }
        });

        // Sets the spacer view's height to the header text height reported by the week view.
        RelativeLayout.LayoutParams viewCorrectLayoutParams = (RelativeLayout.LayoutParams) viewCorrectLayout.getLayoutParams();
        viewCorrectLayoutParams.height = mWeekView.getHeaderTextHeight();
        viewCorrectLayout.requestLayout();
    }

    WeekViewLoader mWeekViewLoader = new WeekViewLoader() {
        // Updates the date title, records the day in currentDay and encodes it as the year, the
        // digits 000 and the day of year. For example, day 45 of 2024 becomes 2024000045, which
        // onLoad splits back into 2024 and 45.
        @Override
        public double toWeekViewPeriodIndex(Calendar instance) {
            SimpleDateFormat DATE_FORMAT_DISPLAY = new SimpleDateFormat("EEEE',' dd 'de' MMMM 'de' yyyy");
            SimpleDateFormat DATE_FORMAT_DISPLAY1 = new SimpleDateFormat("EEEE");
            SimpleDateFormat DATE_FORMAT_DISPLAY2 = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy");

            // With a locale from LayoutUtilities the names follow it; otherwise the default locale
            // applies, which onLoad and interpretDate set from RestClient.lang.
            if (LayoutUtilities.getLocale() != null) {
                DATE_FORMAT_DISPLAY = new SimpleDateFormat("EEEE',' dd 'de' MMMM 'de' yyyy", LayoutUtilities.getLocale());
                DATE_FORMAT_DISPLAY1 = new SimpleDateFormat("EEEE", LayoutUtilities.getLocale());
                DATE_FORMAT_DISPLAY2 = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy", LayoutUtilities.getLocale());
            }

            try {
                // Turns "Monday" into a title like "Mon., 05 de march de 2024": first letter upper
                // case, the next two lower case, then the lower-cased date. A weekday name shorter
                // than three characters makes substring throw, and the catch shows the full
                // pattern instead.
                textViewData.setText(DATE_FORMAT_DISPLAY1.format(instance.getTime()).substring(0, 1).toUpperCase() +
                        DATE_FORMAT_DISPLAY1.format(instance.getTime()).substring(1, 3).toLowerCase() +
                        "., " + DATE_FORMAT_DISPLAY2.format(instance.getTime()).toLowerCase());
            } catch (Exception e) {
                textViewData.setText(DATE_FORMAT_DISPLAY.format(instance.getTime()));
            }

            currentDay = instance;
            int day_of_year = instance.get(Calendar.DAY_OF_YEAR);
            int year = instance.get(Calendar.YEAR);
            String period = year + "000" + day_of_year;

            return Integer.parseInt(period);
        }

        // Returns the cached blocks for the day when present. Otherwise, if the day is inside the
        // visible window, it starts getData and returns an empty list for now; the blocks are
        // cached when the response arrives and the view is notified.
        @Override
        public List<? extends WeekViewEvent> onLoad(int periodIndex, Boolean load) {
            if (!load) {
                return new ArrayList<WeekViewEvent>();
            }
            // For "2024000045" the year is 2024; removing "2024" leaves "000045", which parses to
            // 45, giving the cache key "202445".
            String period = String.valueOf(periodIndex);
            int year = Integer.parseInt(period.substring(0, 4));
            int day = Integer.parseInt(period.replace(String.valueOf(year), ""));
            try {
                // Sets the process-wide default locale from a value such as "pt_PT"; a null value
                // or one without an underscore throws and falls back to pt_PT. Formats created
                // later without an explicit locale use it, including those in interpretDate.
                Locale.setDefault(new Locale(RestClient.lang.split("_")[0], RestClient.lang.split("_")[1]));
            } catch (Exception e) {
                Locale.setDefault(new Locale("pt", "PT"));
            }

            List<WeekViewEvent> eventsNew;

            if (configsDone) {
                // A present key means the day was loaded or is being reloaded; getData empties the
                // existing list first, so during a reload this returns the emptied list.
                Boolean hasData = eventsFiltered.containsKey("" + year + day);
                if (hasData) {
                    eventsNew = eventsFiltered.get("" + year + day); //Dados do periodo
                } else {
                    eventsNew = new ArrayList<WeekViewEvent>();

                    // Both bounds are the current moment shifted by whole days, e.g. with
                    // nDaysVisibleToClientInPast 2, minDay is two days back at the current time;
                    // dayToLoad also keeps the current time of day, so the checks compare
                    // instants.
                    Calendar minDay = Calendar.getInstance();
                    minDay.add(Calendar.DATE, -nDaysVisibleToClientInPast);
                    Calendar maxDay = Calendar.getInstance();
                    maxDay.add(Calendar.DATE, nDaysVisibleToClient - 1);

                    Calendar dayToLoad = Calendar.getInstance();
                    dayToLoad.set(Calendar.YEAR, year);
                    dayToLoad.set(Calendar.DAY_OF_YEAR, day);

                    // Days outside the window return an empty list and are not requested; nothing
                    // is cached for them, so this check runs again on each load.
                    if (dayToLoad.before(minDay) || dayToLoad.after(maxDay)) {
                        eventsNew = new ArrayList<WeekViewEvent>();
                    } else {
                        getData(year, day);
                    }
                }
            } else {
                eventsNew = new ArrayList<WeekViewEvent>();
            }

            return eventsNew;
        }
    };

    private void setupDateTimeInterpreter(final boolean shortDate, final int nDays) {
        mWeekView.setDateTimeInterpreter(new DateTimeInterpreter() {
            @Override
            public String interpretDate(Calendar date) {
                SimpleDateFormat weekdayNameFormat;
                SimpleDateFormat format2;
                try {
                    Locale.setDefault(new Locale(RestClient.lang.split("_")[0], RestClient.lang.split("_")[1]));
                } catch (Exception e) {
                    Locale.setDefault(new Locale("pt", "PT"));
                }
                // configWeekView passes 1, giving a header like "Wednesday, 14 de February de
                // 2024" in an English default locale; the other branch would give "Wed, 14/2".
                if (nDays == 1) {
                    weekdayNameFormat = new SimpleDateFormat("EEEE','");
                    format2 = new SimpleDateFormat(" dd 'de' MMMM 'de' yyyy");
                } else {
                    weekdayNameFormat = new SimpleDateFormat("EEE,");
                    format2 = new SimpleDateFormat(" d/M");
                }

                String weekday = weekdayNameFormat.format(date.getTime());
                // With shortDate only the first character of the weekday is kept, which also drops
                // the comma.
                if (shortDate)
                    weekday = String.valueOf(weekday.charAt(0));
                return weekday + format2.format(date.getTime());
            }

            @Override
            public String interpretTime(int hour) {
                // Pads single-digit hours: 9 gives "09:00" and 14 gives "14:00".
                return hour <= 9 ? "0" + hour + ":00" : hour + ":00";
            }
        });
    }

    /**
     * Requests the blocks of one day for the current gym and reservation type. It then updates the
     * block-wide settings, the live occupancy panel and, once, the duration options. Finally it
     * caches the day's events and notifies the view through filterEvents and checkIfComplete.
     */
    public void getData(int year, int day) {
        final String id = "" + year + day;


        // Existing lists are emptied in place rather than removed, so the key stays and onLoad
        // does not start another request for this day while this one is pending.
        if (events.containsKey(id)) {
            events.get(id).clear();
        }
        if (eventsFiltered.containsKey(id)) {
            eventsFiltered.get(id).clear();
        }

        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // Formato string data

        // Starts from now and moves to the requested day of year, then to the year; e.g. year
        // 2024, day 45 formats as 2024-02-14.
        Calendar c = GregorianCalendar.getInstance();
        c.set(Calendar.DAY_OF_YEAR, day);
        c.set(Calendar.YEAR, year);

        final String firstDayOfWeek = simpleDateFormatDate.format(c.getTime());

        progressDialog.showProgressDialog();

        String nomeGinasio = prefs.getString("ginasioActual", ""); //Actualização do ginásio actual que está escolhido
        // Kept in the field so a later block click can pass the gym id to the details screen.
        idGinasio = prefs.getString(nomeGinasio, "");

        JSONObject jsonInput = new JSONObject();
        try {
            // The same date is sent as start and end; modoReserva 2 and the staff number from
            // prefs are sent as they are.
            jsonInput.put("fk_idGinasio", idGinasio);
            jsonInput.put("dataInicio", firstDayOfWeek);
            jsonInput.put("dataFim", firstDayOfWeek);
            jsonInput.put("fk_idTiposReserva", idTiposReserva);
            jsonInput.put("modoReserva", 2);
            jsonInput.put("fk_numFuncionarioAtribuidor", prefs.getString("numFuncionario", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity entity = new StringEntity(jsonInput.toString(), "UTF-8");

        RestClient.currentToken = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(getContext(), Constants.BASE_URL, "apiCalendarAndSchedule.php?method=getRoomBlocks", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String stringResponse = "";
                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);

                    Integer res = jsonResponse.getInt("successGetRoomBlocks");

                    if (res == 1) {
                        JSONObject configs = jsonResponse.getJSONObject("configs");
                        // lotacaoTotalBloco is the fallback capacity for blocks without their own
                        // lotacaoMaxima, and it is sent to the details screen as maxLotation.
                        maxLotation = configs.getInt("lotacaoTotalBloco");
                        inicioReserva = configs.getInt("inicioReserva");
                        fimReserva = configs.getInt("fimReserva");
                        periodDuration = configs.getInt("showTamanhoBloco");

                        // Subtracting the minutes makes a positive limit reach back into the past:
                        // 30 gives now minus 30 minutes, while a value of -60 would give an hour
                        // ahead; 72 hours puts preReservationEnd three days ahead.
                        limiteMinutosPreReservas = configs.getInt("limiteMinutosPreReservas");
                        preReservationStart = Calendar.getInstance();
                        preReservationStart.add(Calendar.MINUTE, -limiteMinutosPreReservas);

                        limiteHorasPreReservas = configs.getInt("limiteHorasPreReservas");
                        preReservationEnd = Calendar.getInstance();
                        preReservationEnd.add(Calendar.HOUR, limiteHorasPreReservas);

                        // The occupancy panel is refreshed from the same response; any error while
                        // reading it, including a missing key inside lotationMap, hides the panel
                        // instead of failing the whole day.
                        try {
                            if (jsonResponse.has("lotationMap")) {
                                setUpLiveLotations(jsonResponse.getJSONObject("lotationMap"), true);
                            } else {
                                setUpLiveLotations(new JSONObject(), false);
                            }
                        } catch (Exception e1) {
                            setUpLiveLotations(new JSONObject(), false);
                        }

                        // Options are read only while the instance list is empty, so the first
                        // successful day fills them and later responses leave them as they are;
                        // the static lists receive the same entries.
                        if (idOpcoesReservaList.size() == 0) {
                            JSONArray opcoesReserva = new JSONArray();

                            if (configs.has("duracoes"))
                                opcoesReserva = configs.getJSONArray("duracoes");

                            for (int i = 0; i < opcoesReserva.length(); i++) {
                                JSONObject row = opcoesReserva.getJSONObject(i);

                                idOpcoesReservaList.add(row.getInt("idOpcoesReserva"));
                                durationsList.add(row.getInt("parametroValidacao"));
                                opcoesDuracaoList.add(row.getString("descricao"));
                            }

                            idOpcoesReservaListStatic.addAll(idOpcoesReservaList);
                            durationsListStatic.addAll(durationsList);
                            opcoesDuracaoListStatic.addAll(opcoesDuracaoList);
                        }

                        List<WeekViewEvent> event = new ArrayList<WeekViewEvent>();
                        JSONArray getRoomBlocks = new JSONArray();
                        if (jsonResponse.has("getRoomBlocks"))
                            getRoomBlocks = jsonResponse.getJSONArray("getRoomBlocks");

                        for (int i = 0; i < getRoomBlocks.length(); i++) {
                            JSONObject row = getRoomBlocks.getJSONObject(i);
                            // idInt grows for every row, including rows skipped below, so event
                            // ids do not repeat within this fragment instance.
                            idInt = idInt + 1;

                            Integer totalReservations = row.getInt("totalReservations");
                            Date start = null, end = null;
                            try {
                                start = dateFormat.parse(row.getString("start"));
                                end = dateFormat.parse(row.getString("end"));
                            } catch (ParseException e1) {
                                e1.printStackTrace();
                            }

                            // Rows whose start or end fails to parse are left out of the day's
                            // list.
                            if (start != null && end != null) {
                                Calendar calStart = new GregorianCalendar();
                                calStart.setTime(start);

                                Calendar calEnd = new GregorianCalendar();
                                calEnd.setTime(end);

                                int lotation;
                                try {
                                    // Per-block capacity, falling back to the block-wide
                                    // maxLotation when the row lacks it or it is not an integer.
                                    lotation = row.getInt("lotacaoMaxima");
                                } catch (Exception e) {
                                    lotation = maxLotation;
                                }
                                int rColor;
                                // With calPercentage 0.6 and lotation 20: 8 reservations give 0.4
                                // and state 1, 15 give 0.75 and state 2, and 20 give 1.0 and state
                                // 3. A lotation of 0 gives Infinity, or NaN when nothing is
                                // booked; both fail the first two tests, so such blocks get state
                                // 3.
                                float ocupationRate = (float) totalReservations / (float) lotation;

                                int state;

                                if (ocupationRate >= 0.0f && ocupationRate < calPercentage) {
                                    state = 1;
                                    rColor = R.color.gym_reservation_state_1;
                                } else if (ocupationRate >= calPercentage && ocupationRate < 1.0f) {
                                    state = 2;
                                    rColor = R.color.gym_reservation_state_2;
                                } else {
                                    state = 3;
                                    rColor = R.color.gym_reservation_state_3;
                                }

                                Reservation reservation = new Reservation(calStart, calEnd, periodDuration, totalReservations, lotation, state);

                                WeekViewEvent mWeekViewEvent = new WeekViewEvent(idInt, "", calStart, calEnd);
                                mWeekViewEvent.setReservation(reservation);

                                // The colour is resolved only while the fragment is attached;
                                // otherwise the event is stored without a colour being set.
                                if (getActivity() != null)
                                    mWeekViewEvent.setColor(ContextCompat.getColor(getContext(), rColor));
                                event.add(mWeekViewEvent);
                            }
                        }

                        // Replaces any list emptied at the start of this call; filterEvents then
                        // fills eventsFiltered, which is what onLoad returns.
                        events.put(id, event);

                        filterEvents(id);
                    }

                    // A message is passed on whether or not the success flag was 1, together with
                    // the requested date and an empty title when none is given.
                    if (jsonResponse.has("message")) {
                        LayoutUtilities.showAlertDialogMessageOneTime(getActivity(), firstDayOfWeek, jsonResponse.has("title") ? jsonResponse.getString("title") : "", jsonResponse.getString("message"));
                    }

                    // With a non-success flag nothing is put in the caches, so a day not loaded
                    // before is requested again on its next onLoad.
                    progressDialog.dismissProgressDialog();
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    if (getActivity() != null)
                        showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                    progressDialog.dismissProgressDialog();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                if (getActivity() != null)
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                progressDialog.dismissProgressDialog();
            }
        });
    }

    /**
     * Running source of event ids for getData.
     */
    Integer idInt = 0;
    Integer lotacaoTempoReal = null;
    Integer lotacaoMaximaTempoReal = null;
    /**
     * Display flags from the live occupancy data: asPercentage 1 shows a percentage instead of a
     * count, and hideTotal 1 hides the capacity line.
     */
    int asPercentage = 0, hideTotal = 0;

    /**
     * Called only after setUpLiveLotations has filled the texts and the bar.
     */
    private void showLiveLotation() {
        progressBar.setVisibility(View.VISIBLE);
        textViewLotation.setVisibility(View.VISIBLE);
        textViewLastUpdate.setVisibility(View.VISIBLE);
        if (hideTotal == 1) {
            textViewMaxLotation.setVisibility(View.GONE);
        } else {
            textViewMaxLotation.setVisibility(View.VISIBLE);
        }
        imageViewUpdate.setVisibility(View.VISIBLE);
        progressBarAux.setVisibility(View.VISIBLE);
    }

    private void hideLiveLotation() {
        progressBar.setVisibility(View.GONE);
        textViewLotation.setVisibility(View.GONE);
        textViewLastUpdate.setVisibility(View.GONE);
        textViewMaxLotation.setVisibility(View.GONE);
        imageViewUpdate.setVisibility(View.GONE);
        progressBarAux.setVisibility(View.GONE);
    }

    /**
     * Stores the live figures from a lotationMap object and redraws the panel. lotacaoTempoReal is
     * cleared first, so a false success flag or a map lacking either figure leaves it null and the
     * panel hidden. When both figures are present but asPercentage or hideTotal is missing, the
     * JSONException goes to the caller.
     */
    public void setUpLiveLotations(JSONObject jsonResponse, boolean success) throws JSONException {
        lotacaoTempoReal = null;
        if (jsonResponse.has("lotacaoTempoReal") && jsonResponse.has("lotacaoMaximaTempoReal") && success) {
            lotacaoTempoReal = jsonResponse.getInt("lotacaoTempoReal");
            lotacaoMaximaTempoReal = jsonResponse.getInt("lotacaoMaximaTempoReal");
            asPercentage = jsonResponse.getInt("asPercentage");
            hideTotal = jsonResponse.getInt("hideTotal");

            try {
                // An unparsable lastUpdateDate is kept as null, which the display shows with the
                // alternative text instead of a date and time.
                lastUpdateDateDate = simpleDateFormatDataBase.parse(jsonResponse.getString("lastUpdateDate"));
            } catch (ParseException e) {
                lastUpdateDateDate = null;
                e.printStackTrace();
            }
            setUpLiveLotations();
        } else {
            hideLiveLotation();
        }
    }

    /**
     * Draws only from stored fields, so it can run again on a recreated view without new data; the
     * panel is hidden unless both the current and the maximum figure are set.
     */
    public void setUpLiveLotations()
    {
        if (lotacaoTempoReal != null && lotacaoMaximaTempoReal != null)
        {

            if (lastUpdateDateDate != null) {
                String lastUpdateDate = simpleDateFormatDateDisplay.format(lastUpdateDateDate);
                String lastUpdateHour = simpleDateFormatHour.format(lastUpdateDateDate);
                textViewLastUpdate.setText(getString(R.string.VirtualGymGymReservationsFragment_2) + "\n" + getString(R.string.VirtualGymGymReservationsFragment_3) + lastUpdateDate + " " + lastUpdateHour);
            } else {
                textViewLastUpdate.setText(getString(R.string.VirtualGymGymReservationsFragment_2) + "\n" + getString(R.string.VirtualGymGymReservationsFragment_4));
            }

            // For example, 30 of 120 gives 0.25: the bar is set to 25, the text reads "25%" when
            // asPercentage is 1 or "30" otherwise, and with calPercentage 0.6 the first colour is
            // used. The cast truncates, so 0.999 shows 99.
            float ocupationRate = (float) lotacaoTempoReal / (float) lotacaoMaximaTempoReal;
            int ocupationRatePerc = (int) (ocupationRate * 100.0f);

            int rColor;
            if (ocupationRate >= 0.0f && ocupationRate < calPercentage) {
                rColor = R.color.gym_reservation_state_1;
            } else if (ocupationRate >= calPercentage && ocupationRate < 1.0f) {
                rColor = R.color.gym_reservation_state_2;
            } else {
                rColor = R.color.gym_reservation_state_3;
            }
            int color = ContextCompat.getColor(getContext(), rColor);

            // Multiplying tints the existing progress drawable with the band colour instead of
            // replacing it.
            Drawable drawable = progressBar.getProgressDrawable();//obtem drawable defaul
            drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);// Define a nova cor
            progressBar.setProgressDrawable(drawable);

            if (asPercentage == 1) {
                int percentage = (int) (ocupationRate * 100.0f);
                textViewLotation.setText(percentage + "%");
            } else {
                textViewLotation.setText(lotacaoTempoReal + "");
            }
            textViewMaxLotation.setText(getString(R.string.VirtualGymGymReservationsFragment_5) + lotacaoMaximaTempoReal);
            progressBar.setProgress(ocupationRatePerc);
            showLiveLotation();
        } else {
            hideLiveLotation();
        }
    }

    /**
     * Puts a new list for the day in eventsFiltered and copies the day's events into it. Both
     * all-day and timed events are added, so the list holds the same events in the same order. It
     * then calls checkIfComplete to refresh the view.
     */
    private void filterEvents(String idWeek) {
        eventsFiltered.put(idWeek, new ArrayList<WeekViewEvent>());
        List<WeekViewEvent> eventsWeek = events.get(idWeek);

        for (WeekViewEvent event : eventsWeek) {
            if (event.isAllDay()) {
                eventsFiltered.get(idWeek).add(event);
            } else {
                eventsFiltered.get(idWeek).add(event);
            }
        }
        checkIfComplete();
    }

    /**
     * Counter used by checkIfComplete; it starts at 1 and is never taken below 0.
     */
    int n = 1;

    /**
     * Posts to the Looper of the calling thread, so the refresh runs after the current callback
     * returns. The first call takes n from 1 to 0 and every later call finds it at 0, so each call
     * notifies the week view and dismisses the progress dialog.
     */
    public void checkIfComplete() //contabilidadez async requests
    {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (n != 0) {
                    n--;
                }
                if (n == 0) {
                    // Notify the WeekView when reload events.
                    mWeekView.notifyDatasetChanged();
                    progressDialog.dismissProgressDialog();
                }
            }
        });
    }

    /**
     * Opens the block details screen with the block's times in the database date format, its
     * capacities and its reservation count, and waits for a result under
     * OPEN_BLOCK_DETAILS_REQUEST_CODE.
     */
    CustomWeekViewGymReservations.EventClickListener mEventClickListener = new CustomWeekViewGymReservations.EventClickListener() {
        @Override
        public void onEventClick(WeekViewEvent event, RectF eventRect) {
            Intent secondActivity = new Intent(getActivity().getApplicationContext(), VirtualGymGymReservationsBlockDetails.class);
            secondActivity.putExtra("maxLotation", maxLotation);//LotacaoTotaldoBloco
            secondActivity.putExtra("dataInicio", simpleDateFormatDataBase.format(event.getReservation().start.getTime()));
            secondActivity.putExtra("dataFim", simpleDateFormatDataBase.format(event.getReservation().end.getTime()));
            secondActivity.putExtra("idTiposReserva", idTiposReserva);
            secondActivity.putExtra("descricao", descricao);

            secondActivity.putExtra("lotacao", event.getReservation().maxReservations);
            secondActivity.putExtra("totalReservas", event.getReservation().nReservations);

            // idGinasio is the id used by the latest getData; when it is empty or not a number the
            // extra is left out.
            try {
                secondActivity.putExtra("fk_idGinasio", Integer.parseInt(idGinasio));
            } catch (Exception e) {
            }

            startActivityForResult(secondActivity, ConstantsNew.OPEN_BLOCK_DETAILS_REQUEST_CODE);
        }
    };

    /**
     * On a reload result, the day of the returned dataInicio is turned into the same cache key
     * getData uses and removed from both caches. For example, "2024-02-14 10:00:00" removes
     * "202445", so the next onLoad for that day fetches it again. With no extras, or an unparsable
     * date, nothing is removed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {//Indica que algo foi apagado ou adicionado -> reload do bloco
        if (requestCode == ConstantsNew.OPEN_BLOCK_DETAILS_REQUEST_CODE) {
            if (resultCode == ConstantsNew.OPEN_BLOCK_DETAILS_RELOAD) {
                Bundle b = data.getExtras();
                if (b != null) {
                    Calendar date = Calendar.getInstance();

                    try {
                        String dateString = b.getString("dataInicio");
                        date.setTime(simpleDateFormatDataBase.parse(dateString));

                        int day_of_year = date.get(Calendar.DAY_OF_YEAR);
                        int year = date.get(Calendar.YEAR);
                        String period = "" + year + day_of_year;

                        events.remove(period);
                        eventsFiltered.remove(period);
                        mWeekView.notifyDatasetChanged();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Builds its dialog from the attached activity; the OK button only closes it.
     */
    public void showAlertDialogMessage(String title, String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }


    //observa mudanças no ginásio
    public class NameObserver implements Observer {
        private String name = null;

        // método chamado quando houver notificação
        // objeto observable é o elemento que gerou
        // a notificação
        // o argumento é o Objeto que veio da notificação
        public void update(Observable observable, Object arg) {
            if (arg instanceof String) {
                // Clearing instead of reloading means each day is requested again on its next
                // load, using the gym stored in prefs at that time.
                events.clear();
                eventsFiltered.clear();
                mWeekView.notifyDatasetChanged();
            }
        }
    }

}
