/*
 * Lets the user place a fixed-length task on a one-day calendar and pick a free staff member or
 * room for it, then returns the choice to the calling screen. The launching intent sets the mode
 * (type 0 for staff availability, 1 for rooms), the task's date, hour and duration, and any
 * earlier selection. The WeekView loader requests each visible week once. It posts that week's
 * Monday-to-Sunday range to the server and caches the returned slots as events in eventsFiltered,
 * while the task itself is drawn as the white currentTask block. Tapping an empty slot moves that
 * block and tapping a slot selects its person or room. Save intersects the block with the cached
 * slots to settle the choice, and setDisp or setGabinetes then finishes with result code 1.
 */
package com.syrevan.Academia20;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;
import com.alamkanak.weekview.WeekViewLoader;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syrevan.Academia20.library.Constants;
import com.syrevan.Academia20.library.CustomAppCompatActivity;
import com.syrevan.Academia20.library.RestClient;
import com.syrevan.Academia20.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for WeekView clicks and long presses; setLayout registers it,
 * and the long-press handlers do nothing.
 */
public class VirtualGymTaskEditorCalendarActivity extends CustomAppCompatActivity implements WeekView.EventClickListener, WeekView.EventLongPressListener, WeekView.EmptyViewLongPressListener, WeekView.EmptyViewClickListener, TokenObserver {


    WeekView mWeekView;
    LinearLayout linearLayoutGabinete;
    TextView textViewGabineteSeleccionado;
    private ProgressDialog progressDialog;

    /**
     * Mode from the intent: 0 lists staff availability and 1 lists rooms; any other value makes
     * onCreate finish.
     */
    int type = 0;
    /**
     * Task length in minutes, added to the start time whenever the task block is built or moved.
     */
    int duracao = 0;
    int fk_idGinasio = 0;
    int fk_idTipoTarefa = 0;
    /**
     * Selected room; 0 together with an empty descGabinete means no room is chosen, which is the
     * condition Save tests before offering the room dialog.
     */
    int idGabinete = 0;
    String descGabinete = "";
    /**
     * Selected staff number for mode 0; 0 means none, and setDisp then leaves it out of the
     * result.
     */
    int numFuncionario = 0;

    /**
     * Stays true until importAssets parses the task date and hour; while it is true the loader
     * returns empty lists and sends no requests.
     */
    boolean waitToStart = true;


    /**
     * Events per week, keyed by year and week number joined as text like the loader's period
     * string, e.g. "202412"; an empty list also marks a week that was already requested.
     */
    private HashMap<String, List<WeekViewEvent>> eventsFiltered = new HashMap<>();

    /**
     * Task date as yyyy-MM-dd and hour as HH:mm; they are joined to position the view and to build
     * the initial task block.
     */
    String data_tarefa;
    String hora_tarefa;
    /**
     * The movable task block, built on the first successful load or the first empty-slot tap; Save
     * compares its interval against the cached slots.
     */
    WeekViewEvent currentTask;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.task_editor_calendar);

        // Missing extras leave every int at 0, so the screen opens in staff mode with no date, and
        // waitToStart then stays true.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            type = b.getInt("type");
            duracao = b.getInt("duracao");
            fk_idGinasio = b.getInt("fk_idGinasio");
            fk_idTipoTarefa = b.getInt("fk_idTipoTarefa");
            data_tarefa = b.getString("data_tarefa");
            hora_tarefa = b.getString("hora_tarefa");

            idGabinete = b.getInt("idGabinete", 0);
            descGabinete = b.getString("descGabinete", "");
            numFuncionario = b.getInt("numFuncionario", 0);
        }


        // importAssets must run first because it binds mWeekView and the label views that
        // setLayout then wires up.
        importAssets();

        setLayout();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (type == 0) {
            getSupportActionBar().setTitle(R.string.ver_disp_label);
        } else if (type == 1) {
            getSupportActionBar().setTitle(R.string.gabinetes_label);
        } else {
            // An unknown mode closes the screen without setting a result.
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.calendar_menu, menu);

        // Only Save stays visible; none of the shared calendar menu's other actions are used here.
        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.action_filter2).setVisible(false);
        menu.findItem(R.id.add_task).setVisible(false);
        menu.findItem(R.id.action_filter).setVisible(false);
        menu.findItem(R.id.action_today).setVisible(false);
        menu.findItem(R.id.action_GoTo).setVisible(false);
        menu.findItem(R.id.action_reload).setVisible(false);
        menu.findItem(R.id.see_all_events).setVisible(false);
        menu.findItem(R.id.see_own_events).setVisible(false);
        menu.findItem(R.id.action_day_view).setVisible(false);
        menu.findItem(R.id.action_three_day_view).setVisible(false);
        menu.findItem(R.id.action_week_view).setVisible(false);
        menu.findItem(R.id.save).setVisible(true);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Integer id = item.getItemId();

        boolean continuar = false;
        // Up navigation closes without a result, so the caller keeps its previous values.
        if (id == android.R.id.home) {
            finish();
            continuar = true;
        } else if (id == R.id.save) {
            if (type == 0) {
                // Index 0 of both lists is a placeholder (a label and id 0), so a spinner position
                // maps straight to an id; choosing the placeholder leaves numFuncionario at 0.
                final ArrayList<String> descsFuncs = new ArrayList<>();
                descsFuncs.add(getString(R.string.não_alterar_label));
                final ArrayList<Integer> idsFuncs = new ArrayList<>();
                idsFuncs.add(0);
                for (Map.Entry<String, List<WeekViewEvent>> set : eventsFiltered.entrySet()) {
                    for (WeekViewEvent e : set.getValue()) {
                        // A slot matches if it overlaps the task interval, or if both ends
                        // coincide exactly. For a task from 10:00 to 11:00, slots from 09:30 to
                        // 10:30, from 10:00 to 12:00 and from 10:15 to 10:45 all match.
                        if ((currentTask.getStartTime().before(e.getEndTime()) && currentTask.getEndTime().after(e.getStartTime())) || (currentTask.getStartTime().equals((e.getStartTime())) && currentTask.getEndTime().equals(e.getEndTime()))) {
                            try {
                                // The id is parsed before either add, so a slot with a bad id is
                                // skipped entirely and the two lists stay the same length.
                                idsFuncs.add(Integer.parseInt(e.getTaskDetails().get("id")));
                                descsFuncs.add(e.getTaskDetails().get("desc"));
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }

                // More than two entries means at least two matching slots; the dialog appears only
                // when no staff member was already picked by tapping.
                if (descsFuncs.size() > 2 && idsFuncs.size() > 2 && numFuncionario == 0) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
                    View mView = inflater.inflate(R.layout.dialog_spinner, null);
                    mBuilder.setMessage(R.string.select_disp_message);
                    final Spinner mSpinner = (Spinner) mView.findViewById(R.id.spinner);

                    ArrayAdapter<String> myAdapter = new ArrayAdapter<>(this,
                            android.R.layout.simple_spinner_item, descsFuncs);

                    myAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    mSpinner.setAdapter(myAdapter);

                    mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int which, long id) {
                            // Each spinner change overwrites numFuncionario, so the value current
                            // when Save is pressed is the one returned.
                            numFuncionario = idsFuncs.get(which);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });

                    mBuilder.setPositiveButton(R.string.save_label, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The dialog's Save button is the point where the result is actually
                            // sent in this branch.
                            setDisp();
                            dialogInterface.dismiss();

                        }
                    });
                    mBuilder.setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
                        // Cancel keeps the screen open; whatever the spinner last stored in
                        // numFuncionario is kept.
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();

                        }
                    });
                    mBuilder.setView(mView);
                    final AlertDialog dialog = mBuilder.create();
                    dialog.show();
                } else if (descsFuncs.size() == 2 && idsFuncs.size() == 2) {
                    numFuncionario = idsFuncs.get(1);
                    setDisp();
                } else {
                    // No matching slot, or several with a choice already made: the current value
                    // is returned as is.
                    setDisp();
                }

            } else if (type == 1) {
                // Same matching as mode 0, but over rooms, and the label is kept as well because
                // the caller receives both the id and the label.
                final ArrayList<String> descsGabinetes = new ArrayList<>();
                descsGabinetes.add(getString(R.string.select_gabinetes));
                final ArrayList<Integer> idsGabinetes = new ArrayList<>();
                idsGabinetes.add(0);
                for (Map.Entry<String, List<WeekViewEvent>> set : eventsFiltered.entrySet()) {
                    for (WeekViewEvent e : set.getValue()) {
                        if ((currentTask.getStartTime().before(e.getEndTime()) && currentTask.getEndTime().after(e.getStartTime())) || (currentTask.getStartTime().equals((e.getStartTime())) && currentTask.getEndTime().equals(e.getEndTime()))) {
                            try {
                                idsGabinetes.add(Integer.parseInt(e.getTaskDetails().get("id")));
                                descsGabinetes.add(e.getTaskDetails().get("desc"));
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }

                // The room dialog is skipped once a room has been tapped, i.e. once idGabinete or
                // descGabinete is set.
                if (descsGabinetes.size() > 2 && idsGabinetes.size() > 2 && idGabinete == 0 && descGabinete.equals("")) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
                    View mView = inflater.inflate(R.layout.dialog_spinner, null);
                    mBuilder.setMessage(R.string.select_gabinte_message);
                    final Spinner mSpinner = (Spinner) mView.findViewById(R.id.spinner);

                    ArrayAdapter<String> myAdapter = new ArrayAdapter<>(this,
                            android.R.layout.simple_spinner_item, descsGabinetes);

                    myAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    mSpinner.setAdapter(myAdapter);

                    mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int which, long id) {
                            // Position 0 stores id 0 and an empty label, and setGabinetes
                            // still sends these values.
                            idGabinete = idsGabinetes.get(which);
                            descGabinete = which == 0 ? "" : descsGabinetes.get(which);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });

                    mBuilder.setPositiveButton(R.string.save_label, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            setGabinetes();
                            dialogInterface.dismiss();

                        }
                    });
                    mBuilder.setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    mBuilder.setView(mView);
                    final AlertDialog dialog = mBuilder.create();
                    dialog.show();
                } else if (descsGabinetes.size() == 2 && idsGabinetes.size() == 2) {
                    // A single matching room is chosen automatically, overriding a room picked by
                    // tapping.
                    idGabinete = idsGabinetes.get(1);
                    descGabinete = descsGabinetes.get(1);
                    setGabinetes();
                } else {
                    setGabinetes();
                }
            }
            // Save counts as handled even while the dialog is still open and no result has been
            // set yet.
            continuar = true;
        } else {
            continuar = super.onOptionsItemSelected(item);
        }
        return continuar;
    }

    /**
     * Returns result code 1 with the chosen staff number, if any, and the task start, then closes.
     */
    private void setDisp() {
        Intent data = null;
        if (data == null) {
            data = new Intent();
        }

        // Zero means no choice, so the caller gets no numFuncionario extra at all in that case.
        if (numFuncionario != 0) {
            data.putExtra("numFuncionario", numFuncionario);
        }
        if (currentTask != null) {
            if (data == null) {
                data = new Intent();
            }
            // Calendar is Serializable, so the start time travels as a serializable extra.
            data.putExtra("startTime", currentTask.getStartTime());
        }

        if (data != null) {
            setResult(1, data);
        }
        finish();
    }

    /**
     * Unlike setDisp, this always sends the room id and label, even when they are still 0 and
     * empty.
     */
    private void setGabinetes() {
        Intent data = null;
        if (data == null) {
            data = new Intent();
        }

        data.putExtra("idGabinete", idGabinete);
        data.putExtra("descGabinete", descGabinete);

        if (currentTask != null) {
            if (data == null) {
                data = new Intent();
            }
            data.putExtra("startTime", currentTask.getStartTime());
        }

        if (data != null) {
            setResult(1, data);
        }
        finish();
    }

    /**
     * Maps each week to a number and back, so the view calls onLoad once per week and the cache
     * can be keyed by it.
     */
    WeekViewLoader mWeekViewLoader = new WeekViewLoader() {
        @Override
        public double toWeekViewPeriodIndex(Calendar instance) {
            // Week numbers follow the calendar's locale rules and have one or two digits; for
            // example, year 2024 with week 5 gives "20245" and with week 12 gives "202412".
            int num_week = instance.get(Calendar.WEEK_OF_YEAR);
            // the year the week belongs to, for a day at the turn of the year
            int year = VirtualGymCalendarActivity.weekYear(instance);
            //keep the year at four digits so onLoad can split the period index back
            if (year <= 999) {// if year between 0 and 999
                year = year + 1000;// add 1000
            }
            String period = "" + year + num_week; //joins year and num_week values
            return Integer.parseInt(period);
        }

        @Override
        public List<? extends WeekViewEvent> onLoad(int periodIndex, Boolean load) {
            String period = String.valueOf(periodIndex); //convert periodIndex in string
            // The first four digits are always the year because of the padding above. The week is
            // whatever text remains after the year text is removed, so 202412 gives 2024 and 12.
            int year = Integer.parseInt(period.substring(0, 4));
            int week = Integer.parseInt(period.replace(String.valueOf(year), ""));

            try {
                // The lang value is split at the underscore into language and country; if it has
                // no underscore the index access throws, and Portuguese (Portugal) is used
                // instead.
                Locale.setDefault(new Locale(RestClient.lang.split("_")[0], RestClient.lang.split("_")[1]));
            } catch (Exception ignored) {
                Locale.setDefault(new Locale("pt", "PT"));
            }

            List<WeekViewEvent> events;
            Boolean hasData = eventsFiltered.containsKey("" + year + week);
            // While waitToStart is true an empty list is returned and no cache entry is made.
            if (waitToStart) {
                events = new ArrayList<>();
            } else if (hasData) {
                events = eventsFiltered.get("" + year + week);
            } else {
                // The empty list is stored before the request goes out, so further onLoad calls
                // for this week hit the cache instead of sending again. The response later
                // replaces the list and calls notifyDatasetChanged, so the view asks again and
                // finds the data. If the request fails or reports failure, the empty entry stays
                // and that week is not requested again.
                if (!eventsFiltered.containsKey("" + year + week))
                    eventsFiltered.put("" + year + week, new ArrayList<WeekViewEvent>());
                events = eventsFiltered.get("" + year + week);
                if (type == 0) {
                    try {
                        getDisp(year, week);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (type == 1) {
                    try {
                        getGabinetes(year, week);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // The task block is kept only in the list of the week it currently falls in. The
            // cached list itself is returned, so changes to objects in it, such as moving
            // currentTask, show once notifyDatasetChanged runs.
            if (currentTask != null) {
                events.remove(currentTask);
                if ((int) toWeekViewPeriodIndex(currentTask.getStartTime()) == periodIndex) {
                    events.add(currentTask);
                }
            }
            return events;
        }
    };


    /**
     * Counter for event ids, shared by both loaders and never reset; the task block uses the fixed
     * id 1000000 instead.
     */
    int id = 0;

    void importAssets() {
        mWeekView = (WeekView) findViewById(R.id.weekView);
        linearLayoutGabinete = (LinearLayout) findViewById(R.id.linearLayoutGabinete);
        textViewGabineteSeleccionado = (TextView) findViewById(R.id.textViewGabineteSeleccionado);

        // Shows one day at a time; the dp and sp sizes are converted to pixels using the screen's
        // display metrics.
        mWeekView.setNumberOfVisibleDays(1);
        mWeekView.setColumnGap((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
        mWeekView.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        mWeekView.setEventTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));

        simpleDateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat simpleDateFormatDataBase2 = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        SimpleDateFormat simpleDateFormatDataBase3 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        simpleDateFormatDay = new SimpleDateFormat("dd-MM-yyyy");
        simpleDateFormatHour = new SimpleDateFormat("HH:mm");

        Calendar date = Calendar.getInstance();
        try {
            // Date and hour must parse together as yyyy-MM-dd HH:mm; when the extras are missing,
            // the joined text does not parse.
            date.setTime(simpleDateFormatDataBase3.parse(data_tarefa + " " + hora_tarefa));
            // Scrolls to the hour, then to the day; if parsing fails neither happens and
            // waitToStart stays true.
            mWeekView.goToHour(date.get(Calendar.HOUR_OF_DAY));
            mWeekView.goToDate(date);

            // Only from this point may the loader start fetching weeks.
            waitToStart = false;
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the Monday-to-Sunday range of the given week with the gym and task type, and on
     * success caches the returned staff slots for that week and redraws.
     */
    void getDisp(Integer year, Integer week) throws JSONException {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Calendar c = GregorianCalendar.getInstance();
        // Monday is made the first day before the week is fixed, so the computed day is that
        // week's Monday; adding 6 days then gives its Sunday.
        c.setFirstDayOfWeek(Calendar.MONDAY);
        c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        c.set(Calendar.YEAR, year);
        c.set(Calendar.WEEK_OF_YEAR, week);
        String firstDayOfWeek = dateFormat.format(c.getTime());
        c.add(Calendar.DAY_OF_YEAR, 6);
        String lastDayOfWeek = dateFormat.format(c.getTime());

        JSONObject jsonInput = new JSONObject();
        jsonInput.put("dataInicio", firstDayOfWeek);
        jsonInput.put("dataFim", lastDayOfWeek);
        jsonInput.put("fk_idGinasio", fk_idGinasio);
        jsonInput.put("fk_idTipoTarefa", fk_idTipoTarefa);

        StringEntity entity = new StringEntity(jsonInput.toString(), "UTF-8");
        SharedPreferences sharedPref = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        // The stored access token is copied into RestClient before every request; if none is
        // stored, the literal default text is used.
        RestClient.currentToken = sharedPref.getString("accessToken", "accessToken");
        RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiCalendarAndSchedule.php?method=getTaskTypeRelatedSchedulesAvailability", entity,
                new AsyncHttpResponseHandler() {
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

                            // Only a success flag of 1 updates the cache; any other value, or a
                            // parse error caught below, leaves the week's empty entry in place.
                            int res = Integer.parseInt(jsonResponse.getString("successGetTaskTypeRelatedSchedulesAvailability"));

                            if (res == 1) {
                                ArrayList<WeekViewEvent> event = new ArrayList<>();
                                JSONArray getTaskTypeRelatedSchedulesAvailability = jsonResponse.getJSONArray("getTaskTypeRelatedSchedulesAvailability");
                                for (int i = 0; i < getTaskTypeRelatedSchedulesAvailability.length(); ++i) {
                                    JSONObject row = getTaskTypeRelatedSchedulesAvailability.getJSONObject(i);
                                    // The colour arrives as text such as "rgb(12, 34, 56)".
                                    // Stripping the wrapper and splitting on commas gives "12", "
                                    // 34" and " 56", and removing the spaces leaves the three
                                    // integers.
                                    String r = row.getString("color").replace("rgb(", "").replace(")", "").split(",")[0].replace(" ", "");
                                    String g = row.getString("color").replace("rgb(", "").replace(")", "").split(",")[1].replace(" ", "");
                                    String b = row.getString("color").replace("rgb(", "").replace(")", "").split(",")[2].replace(" ", "");
                                    int color = Color.rgb(Integer.parseInt(r),
                                            Integer.parseInt(g),
                                            Integer.parseInt(b));
                                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    Calendar start = Calendar.getInstance();
                                    // Each slot's date is joined with its start and end times,
                                    // which must include seconds to match yyyy-MM-dd HH:mm:ss.
                                    start.setTime(dateFormat.parse(row.getString("dataHorario") + " " + row.getString("horaInicio")));
                                    Calendar end = Calendar.getInstance();
                                    end.setTime(dateFormat.parse(row.getString("dataHorario") + " " + row.getString("horaFim")));
                                    WeekViewEvent e = new WeekViewEvent(id++, row.getString("descricao"), start, end);
                                    e.setColor(color);
                                    // The staff number and label stored in the task details are
                                    // what onEventClick and Save read back.
                                    e.getTaskDetails().put("id", row.getString("fk_numFuncionario"));
                                    e.getTaskDetails().put("desc", row.getString("descricao"));
                                    event.add(e);
                                }

                                // The task block is built only once, from the first week whose
                                // load succeeds, and it is added to that week's list. Here ":00"
                                // is appended to the hour to fit the seconds pattern, and the end
                                // is the start plus duracao minutes, so 09:30 with 45 gives 10:15.
                                if (currentTask == null) {
                                    try {
                                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        Calendar start = Calendar.getInstance();
                                        start.setTime(dateFormat.parse(data_tarefa + " " + hora_tarefa + ":00"));
                                        Calendar end = Calendar.getInstance();
                                        end.setTime(dateFormat.parse(data_tarefa + " " + hora_tarefa + ":00"));
                                        end.add(Calendar.MINUTE, duracao);
                                        currentTask = new WeekViewEvent(1000000, getString(R.string.tarefa_label), start, end);
                                        currentTask.overap = true;
                                        currentTask.setColor(Color.WHITE);
                                        event.add(currentTask);
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // Replaces the placeholder list; notifyDatasetChanged makes the
                                // view call onLoad again, which now finds the data.
                                eventsFiltered.put(String.valueOf(year) + String.valueOf(week), event);
                                mWeekView.notifyDatasetChanged();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The progress dialog is dismissed after success and failure alike, and
                        // left alone once the activity is finishing.
                        if (progressDialog != null && !isFinishing()) {
                            progressDialog.dismiss();
                        }

                    }

                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                        if (progressDialog != null && !isFinishing()) {
                            progressDialog.dismiss();
                        }
                    }
                });
    }

    /**
     * Same request range and parsing as getDisp, but against the room availability method, storing
     * each room's idGabinetes as the event's id detail.
     */
    void getGabinetes(Integer year, Integer week) throws JSONException {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Calendar c = GregorianCalendar.getInstance();
        c.setFirstDayOfWeek(Calendar.MONDAY);
        c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        c.set(Calendar.YEAR, year);
        c.set(Calendar.WEEK_OF_YEAR, week);
        String firstDayOfWeek = dateFormat.format(c.getTime());
        c.add(Calendar.DAY_OF_YEAR, 6);
        String lastDayOfWeek = dateFormat.format(c.getTime());

        JSONObject jsonInput = new JSONObject();
        jsonInput.put("dataInicio", firstDayOfWeek);
        jsonInput.put("dataFim", lastDayOfWeek);
        jsonInput.put("fk_idGinasio", fk_idGinasio);
        jsonInput.put("fk_idTipoTarefa", fk_idTipoTarefa);

        StringEntity entity = new StringEntity(jsonInput.toString(), "UTF-8");
        SharedPreferences sharedPref = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        RestClient.currentToken = sharedPref.getString("accessToken", "accessToken");
        RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiCalendarAndSchedule.php?method=getTaskSpacesAvailability", entity,
                new AsyncHttpResponseHandler() {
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

                            int res = Integer.parseInt(jsonResponse.getString("successGetTaskSpacesAvailability"));

                            if (res == 1) {
                                ArrayList<WeekViewEvent> event = new ArrayList<>();
                                JSONArray getTaskSpacesAvailability = jsonResponse.getJSONArray("getTaskSpacesAvailability");
                                for (int i = 0; i < getTaskSpacesAvailability.length(); ++i) {
                                    JSONObject row = getTaskSpacesAvailability.getJSONObject(i);
                                    String r = row.getString("color").replace("rgb(", "").replace(")", "").split(",")[0].replace(" ", "");
                                    String g = row.getString("color").replace("rgb(", "").replace(")", "").split(",")[1].replace(" ", "");
                                    String b = row.getString("color").replace("rgb(", "").replace(")", "").split(",")[2].replace(" ", "");
                                    int color = Color.rgb(Integer.parseInt(r),
                                            Integer.parseInt(g),
                                            Integer.parseInt(b));
                                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    Calendar start = Calendar.getInstance();
                                    start.setTime(dateFormat.parse(row.getString("dataHorario") + " " + row.getString("horaInicio")));
                                    Calendar end = Calendar.getInstance();
                                    end.setTime(dateFormat.parse(row.getString("dataHorario") + " " + row.getString("horaFim")));
                                    WeekViewEvent e = new WeekViewEvent(id++, row.getString("descricao"), start, end);
                                    e.setColor(color);
                                    // These room ids feed onEventClick and the room dialog in
                                    // Save.
                                    e.getTaskDetails().put("id", row.getString("idGabinetes"));
                                    e.getTaskDetails().put("desc", row.getString("descricao"));
                                    event.add(e);
                                }

                                // As in getDisp, whichever load succeeds first builds the task
                                // block.
                                if (currentTask == null) {
                                    try {
                                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        Calendar start = Calendar.getInstance();
                                        start.setTime(dateFormat.parse(data_tarefa + " " + hora_tarefa + ":00"));
                                        Calendar end = Calendar.getInstance();
                                        end.setTime(dateFormat.parse(data_tarefa + " " + hora_tarefa + ":00"));
                                        end.add(Calendar.MINUTE, duracao);
                                        currentTask = new WeekViewEvent(1000000, getString(R.string.tarefa_label), start, end);
                                        currentTask.overap = true;
                                        currentTask.setColor(Color.WHITE);
                                        event.add(currentTask);
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                }

                                eventsFiltered.put(String.valueOf(year) + String.valueOf(week), event);
                                mWeekView.notifyDatasetChanged();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (progressDialog != null && !isFinishing()) {
                            progressDialog.dismiss();
                        }

                    }

                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                        if (progressDialog != null && !isFinishing()) {
                            progressDialog.dismiss();
                        }
                    }
                });
    }

    SimpleDateFormat simpleDateFormatDataBase;
    SimpleDateFormat simpleDateFormatDay;
    SimpleDateFormat simpleDateFormatHour;

    /**
     * Registers this activity and the loader on the view; the room label row is shown only in mode
     * 1.
     */
    void setLayout() {
        mWeekView.setOnEventClickListener(this);
        mWeekView.setEmptyViewClickListener(this);
        mWeekView.setWeekViewLoader(mWeekViewLoader);
        mWeekView.setEventLongPressListener(this);
        mWeekView.setEmptyViewLongPressListener(this);

        if (type == 1) {
            linearLayoutGabinete.setVisibility(View.VISIBLE);
            setGabineteLabel();
        } else {
            linearLayoutGabinete.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the chosen room's label, or a prompt when descGabinete is empty.
     */
    void setGabineteLabel() {
        if (descGabinete.equals("")) {
            textViewGabineteSeleccionado.setText(R.string.select_gabinetes_2);
        } else {
            textViewGabineteSeleccionado.setText(descGabinete);
        }
    }

    /**
     * Colour of the last tapped room slot, used by the label flash.
     */
    int changedColor = 0;

    @Override
    public void onEventClick(WeekViewEvent event, RectF eventRect) {
        // Events with empty details are ignored. In mode 1, tapping a different room selects it
        // and flashes the label in that room's colour, while tapping the same room only refreshes
        // the label.
        if (type == 1 && event.getTaskDetails().size() > 0) {
            if (Integer.parseInt(event.getTaskDetails().get("id")) != idGabinete) {
                idGabinete = Integer.parseInt(event.getTaskDetails().get("id"));
                descGabinete = event.getTaskDetails().get("desc");
                changedColor = event.getColor();
                changeColorGabineteColor(0);
            }
            setGabineteLabel();
        } else if (type == 0 && event.getTaskDetails().size() > 0) {
            // In mode 0 a tap picks that staff number, which Save keeps unless exactly one slot
            // overlaps the task.
            numFuncionario = Integer.parseInt(event.getTaskDetails().get("id"));
        }
    }

    /**
     * Flashes the label: steps 0 and 2 use the room colour, 1 and 3 use white, and step 4 ends on
     * white. The steps run 200 ms apart, so the blink lasts about 800 ms.
     */
    private void changeColorGabineteColor(final int i) {
        if (i % 2 == 0) {
            textViewGabineteSeleccionado.setTextColor(changedColor);
        } else {
            textViewGabineteSeleccionado.setTextColor(Color.WHITE);
        }

        if (i == 4) {
            textViewGabineteSeleccionado.setTextColor(Color.WHITE);
        } else {
            textViewGabineteSeleccionado.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Stops the chain once the activity is finishing.
                    if (!isFinishing()) {
                        changeColorGabineteColor(i + 1);
                    }
                }
            }, 200);
        }
    }

    @Override
    public void onEventLongPress(WeekViewEvent event, RectF eventRect) {
    }

    @Override
    public void onEmptyViewClicked(Calendar time) {
        // Tapping empty space clears the current staff or room choice.
        if (type == 1) {
            idGabinete = 0;
            descGabinete = "";
        } else if (type == 0) {
            numFuncionario = 0;
        }

        Calendar starTime = Calendar.getInstance();
        starTime.setTime(time.getTime());
        // Rounds the minute down to a quarter hour: 10:37 gives 37/15 = 2, so the start becomes
        // 10:30, and with duracao 45 the end is 11:15. Seconds are kept from the tap.
        int quarter = starTime.get(Calendar.MINUTE) / 15;
        int minute = quarter * 15;
        starTime.set(Calendar.MINUTE, minute);
        Calendar endTime = Calendar.getInstance();
        endTime.setTime(starTime.getTime());
        endTime.add(Calendar.MINUTE, duracao);

        // The block is created here only if no load has built it yet; otherwise the existing
        // object is moved, and onLoad files it under the week it now falls in.
        if (currentTask == null) {
            currentTask = new WeekViewEvent(1000000, getString(R.string.tarefa_label), starTime, endTime);
            currentTask.overap = true;
            currentTask.setColor(Color.WHITE);
        }
        currentTask.setStartTime(starTime);
        currentTask.setEndTime(endTime);

        // Redraws so the moved block appears at its new time.
        mWeekView.notifyDatasetChanged();

        // Resets the room label to the prompt now that the choice is cleared.
        if (type == 1) {
            idGabinete = 0;
            descGabinete = "";
            setGabineteLabel();
        }
    }

    @Override
    public void onEmptyViewLongPress(Calendar time) {
    }

    /**
     * Does nothing; each request here reads the token from preferences just before posting.
     */
    @Override
    public void onTokenChange(Integer res) {

    }
}
