/*
 * Builds the screen for creating or editing one calendar entry. The entry is either an ordinary
 * availability slot with a responsible employee, or a blocking entry that restricts employees,
 * task types and availability types. onCreate reads the launching intent's extras to pick add,
 * edit or edit-block mode, fills the parallel id/description lists and the three Block lists, and
 * selects a gym; selecting a gym loads that gym's employees over REST and caches them by gym name.
 * Pickers and dialogs write shared fields (date and time parts, currentDisp, currentFunc,
 * currentGymIndex, pending Block values) and set the changed flag that back navigation checks.
 * Saving goes to saveDisp or saveBlock depending on blockSchedule; a response status outside 2xx
 * triggers a token refresh and replays the same save from onTokenChange, and a successful save
 * returns result code 101 with the server's title and message.
 */
package com.syrevan.Academia20;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.Academia20.library.Constants;
import com.syrevan.Academia20.library.CustomAppCompatActivity;
import com.syrevan.Academia20.library.Filtro;
import com.syrevan.Academia20.library.LayoutUtilities;
import com.syrevan.Academia20.library.ListaPlanoTreino;
import com.syrevan.Academia20.library.RestClient;
import com.syrevan.Academia20.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.Academia20.library.tokenObserver.Subject;
import com.syrevan.Academia20.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TokenObserver so that a save rejected for its access token can be retried after
 * AccessTokenUtilities produces a new token and calls onTokenChange.
 */
public class VirtualGymCreateEventActivity extends CustomAppCompatActivity implements TokenObserver {

    /**
     * Which save to replay after a token refresh: 1 means saveDisp, 2 means saveBlock, null means
     * nothing is pending. Set just before generateAccessToken and cleared in onTokenChange.
     */
    private Integer requestToReload = null;
    /**
     * Held only while a token refresh is in progress; assigned from
     * AccessTokenUtilities.getInstance() inside the save callbacks.
     */
    private Subject mAccessTokenUtilities; // observer

    /**
     * Server id of the entry being edited, copied from the "id" extra and sent back in the update
     * payloads; stays null in add mode.
     */
    private String id;
    /**
     * Action bar titles; both static fields are overwritten in onCreate with localized strings
     * from resources before they are used.
     */
    public static String EDIT = "Editar Evento";
    public static String ADD = "Adicionar Evento";

    /**
     * Unboxed from the "edit" extra; it selects update versus insert fields in both save methods
     * and the action bar title.
     */
    private Boolean edit;
    /**
     * Index into dispIDs/dispDescs of the chosen availability type, or -1 when none is chosen;
     * saveDisp refuses to add while it is -1.
     */
    private Integer currentDisp = -1; // index da disp
    /**
     * Index into funcIDs/funcDescs of the chosen responsible employee, or -1; reset to -1 every
     * time the gym changes.
     */
    private Integer currentFunc = -1; // index da func
    private EditText editTextObs;
    private EditText editTextTitle;
    private TextView textViewData;
    private TextView textViewHora1;
    private TextView buttonChooseDisp;
    private TextView buttonChooseFunc;
    /**
     * Entries come from the ";"-separated "listOfGyms" preference; each entry is also a preference
     * key whose value is the gym id sent as fk_idGinasio. An empty preference yields a single
     * empty entry.
     */
    ArrayList<String> gyms; // lista de gyms do funcionário que está na view
    /**
     * dispIDs and dispDescs are parallel lists indexed by currentDisp; the synthetic blocking
     * entry is appended last when the "arrayDisp" extra is present.
     */
    private List<Integer> dispIDs;

    private List<String> dispDescs;
    /**
     * funcIDs and funcDescs are parallel lists for the current gym. getFunc swaps in fresh list
     * objects that its callback fills later, so they can be empty while a request is pending.
     */
    private List<Integer> funcIDs;

    private List<String> funcDescs;
    /**
     * Per-gym cache of employee lists keyed by the raw gyms entry; changeGym reuses it, and
     * getFunc removes the entry before refetching and stores it only on a successful response.
     */
    private HashMap<String, List<Integer>> funcIDsByGym;           // chave é o nome do ginasio
    private HashMap<String, List<String>> funcDescsByGym;      // chave é o nome do ginasio

    private TextView buttonChooseGinasio;

    private TextView buttonSave;

    /**
     * True in add mode when no "arrayFunc" extra was given: the employee section stays hidden, the
     * employees tab is dropped, and saveBlock restricts only the current user.
     */
    private Boolean hideFunc = false;
    /**
     * Unboxed from the "block" extra; together with edit it picks the edit-block branch in
     * onCreate.
     */
    private Boolean block; // true se estiver a editar um evento de bloqueio disp

    private SharedPreferences prefs;
    private RelativeLayout relativeLayoutMain; // a main layout
    private ImageView imageViewAddDate;
    private ImageView imageViewAddHour1; // adicionar horas
    private ImageView imageViewAddHour2;
    private TextView textViewHora2;
    private LinearLayout linearLayoutFunc;
    /**
     * The fk_idTipoHorario, fk_idGinasio, TipoHorario and numFuncionarioResponsavel fields hold
     * the values of the entry being edited, as strings taken from the extras.
     * numFuncionarioResponsavel overrides the default responsible employee in
     * configButtonChooseResponsavel.
     */
    private String fk_idTipoHorario = null;
    private String fk_idGinasio = null;
    private String TipoHorario = null;
    private String numFuncionarioResponsavel = null;
    JSONArray jsonArrayFunc;

    /**
     * Id 1000000 of the synthetic "blocking" availability type; showDisp compares each selection
     * against it, so it stays null and never matches when no "arrayDisp" extra arrived.
     */
    private Integer blockScheduleId; // 1000000
    /**
     * Routes both save actions: true sends saveBlock, false sends saveDisp. Set by showDisp and by
     * the edit-block branch of onCreate.
     */
    private Boolean blockSchedule = false;

    /**
     * Date parts of the entry with a 1-based month, as parsed from "yyyy-MM-dd"; addDate converts
     * to and from the 0-based month that DatePickerDialog expects.
     */
    private Integer year;
    private Integer month;
    private Integer day;
    /**
     * Start (hour1, minute1) and end (hour2, minute2) times; when null, the time pickers open on
     * the current time.
     */
    private Integer hour1;
    private Integer minute1;
    private Integer hour2;
    private Integer minute2;
    /**
     * Only set in edit mode; addDate then sets the picker's minimum date to today minus this many
     * days, and when null there is no minimum.
     */
    private Integer maxDays;



    private TextView buttonConfigBlock;

    /**
     * Tabs of the block configuration dialog, each owning one of the three Block lists; exactly
     * one has selected set at a time.
     */
    private List<BlockButton> blockButtonList;
    private ConfigBlock configBlock;
    private List<Block> blockListTarefas;
    private List<Block> blockListFuncionarios;
    private List<Block> blockListDisp;

    // block
    private String currentblock = "Funcionários";
    /**
     * Set by ConfigBlock.confirm when any committed value in the matching list changes; in edit
     * mode saveBlock sends code "1", "2" or "3" only for lists whose flag is set.
     */
    private Boolean funcChanged = false;
    private Boolean taskChanged = false;
    private Boolean dispChanged = false;

    /**
     * Unsaved-edit flag checked by back and home navigation to decide whether to ask before
     * leaving.
     */
    boolean changed = false;
    /**
     * Stays false while onCreate fills the title from extras, so the title watcher does not count
     * that prefill as a user change.
     */
    boolean titleSeted = false;
    /**
     * Index into gyms of the selected gym; the gym dialog's item index maps to it directly because
     * its labels are built from gyms in the same order.
     */
    int currentGymIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_event);

        funcIDsByGym = new HashMap<>();
        funcDescsByGym = new HashMap<>();

        // Preferences supply the gym list, the user's own employee number, role codes and the
        // access token used throughout this screen.
        prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        gyms = new ArrayList<>(Arrays.asList(prefs.getString("listOfGyms", "").split(";")));

        EDIT = getString(R.string.VirtualGymCreateEventActivity_1);
        ADD = getString(R.string.VirtualGymCreateEventActivity_2);

        // Views must be looked up here before any branch below writes to them (text views,
        // visibility, drawables).
        importarAssets();

        // rotate
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }


        // The three Block lists are built before the extras are read so the edit-block branch can
        // mark stored restrictions on them.
        blockListFuncionarios = new ArrayList<>();
        blockListTarefas = new ArrayList<>();
        blockListDisp = new ArrayList<>();

        // Default é blockListFuncionarios
        blockButtonList = new ArrayList<>();
        // The employees tab starts selected; the add branch without "arrayFunc" moves the
        // selection to the tasks tab and removes this one.
        blockButtonList.add(new BlockButton("Funcionários", true, blockListFuncionarios));
        blockButtonList.add(new BlockButton("Tarefas", false, blockListTarefas));
        blockButtonList.add(new BlockButton("Disponibilidade", false, blockListDisp));

        // Only task filters flagged blockable become selectable task restrictions.
        for (Filtro t : VirtualGymCalendarActivity.filtrosTarefasKeys) {
            if (t.blockable) {
                blockListTarefas.add(new Block(t.id, t.desc, false));
            }
        }

        for (Filtro t : VirtualGymCalendarActivity.filtrosDispKeys) {
            if (t.id != 3 && t.id != 1000000) { // exceto disp 3 e bloqueio
                blockListDisp.add(new Block(t.id, t.desc, false));
            }
        }

        // Every employee filter becomes a selectable employee restriction, initially unblocked.
        for (Filtro t : VirtualGymCalendarActivity.filtrosFuncKeys) {
            blockListFuncionarios.add(new Block(t.id, t.desc, false));
        }

        dispIDs = new ArrayList<>();
        dispDescs = new ArrayList<>();
        funcIDs = new ArrayList<>();
        funcDescs = new ArrayList<>();

        Bundle b = getIntent().getExtras();

        if (b != null) {
            edit = b.getBoolean("edit");
            block = b.getBoolean("block");

            // Each element must carry an int "id" and a string "desc"; a string that is not a JSON
            // array yields an empty list, and a malformed element is logged and skipped so the two
            // lists stay aligned.
            if (b.containsKey("arrayDisp")) {

                JSONArray arrayDisp;
                try {
                    arrayDisp = new JSONArray(b.getString("arrayDisp"));
                } catch (JSONException e) {
                    arrayDisp = new JSONArray();
                }

                for (int i = 0; i < arrayDisp.length(); i++) {
                    try {
                        JSONObject obj = arrayDisp.getJSONObject(i);
                        dispIDs.add(obj.getInt("id"));
                        dispDescs.add(obj.getString("desc"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Appends the synthetic blocking type as the last option; choosing it in showDisp
                // switches the screen into block mode.
                blockScheduleId = 1000000;
                dispIDs.add(blockScheduleId);
                dispDescs.add(getString(R.string.VirtualGymCreateEventActivity_4));
            }

            if (!edit) {

                // Adicionar

                LayoutUtilities.setRightDrawable(this, buttonChooseDisp, R.drawable.down_branco, dp2px(15));

                // The "date" extra is expected as "yyyy-MM-dd HH:mm"; the date part is shown as
                // dd-MM-yyyy (shown raw if it does not parse) and the start time is copied as is.
                // For a time part "09:30", hour1 becomes 9 and minute1 becomes 30.
                if (b.containsKey("date")) {
                    String date = b.getString("date");
                    SimpleDateFormat sdfFrom = new SimpleDateFormat("yyyy-MM-dd");
                    SimpleDateFormat sdfTo = new SimpleDateFormat("dd-MM-yyyy");
                    try {
                        textViewData.setText(sdfTo.format(sdfFrom.parse(date.split(" ")[0])));
                    } catch (ParseException e) {
                        textViewData.setText(date.split(" ")[0]);
                    }

                    textViewHora1.setText(date.split(" ")[1]);

                    year = Integer.parseInt(date.split(" ")[0].split("-")[0]);
                    month = Integer.parseInt(date.split(" ")[0].split("-")[1]);
                    day = Integer.parseInt(date.split(" ")[0].split("-")[2]);

                    hour1 = Integer.parseInt(date.split(" ")[1].split(":")[0]);
                    minute1 = Integer.parseInt(date.split(" ")[1].split(":")[1]);
                }

                // func

                if (b.containsKey("arrayFunc")) {

                    try {
                        jsonArrayFunc = new JSONArray(b.getString("arrayFunc"));
                    } catch (JSONException e) {
                        jsonArrayFunc = new JSONArray();
                    }

                    for (int i = 0; i < jsonArrayFunc.length(); i++) {
                        try {
                            JSONObject obj = jsonArrayFunc.getJSONObject(i);
                            funcIDs.add(obj.getInt("id"));
                            funcDescs.add(obj.getString("desc"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                } else {
                    hideFunc();
                    hideFunc = true;

                    blockButtonList.get(1).selected = true;
                    blockButtonList.remove(0);
                    currentblock = "Tarefas";
                }

                // Only the add flow shows the gym chooser; changeGym then loads or reuses the
                // employees of gym index 0.
                buttonChooseGinasio.setVisibility(View.VISIBLE);
                changeGym();

            } else if (edit && !block) {

                // Editar

                maxDays = b.getInt("maxDays");

                editTextTitle.setText(b.getString("titulo"));
                editTextObs.setText(b.getString("observacoes"));

                SimpleDateFormat sdfFrom = new SimpleDateFormat("yyyy-MM-dd");
                SimpleDateFormat sdfTo = new SimpleDateFormat("dd-MM-yyyy");

                String dateIni = b.getString("dateInitial");
                String dateFinal = b.getString("dateFinal");

                try {
                    textViewData.setText(sdfTo.format(sdfFrom.parse(dateIni.split(" ")[0])));
                } catch (ParseException e) {
                    textViewData.setText(dateIni.split(" ")[0]);
                }

                textViewHora1.setText(dateIni.split(" ")[1]);

                year = Integer.parseInt(dateIni.split(" ")[0].split("-")[0]);
                month = Integer.parseInt(dateIni.split(" ")[0].split("-")[1]);
                day = Integer.parseInt(dateIni.split(" ")[0].split("-")[2]);

                hour1 = Integer.parseInt(dateIni.split(" ")[1].split(":")[0]);
                minute1 = Integer.parseInt(dateIni.split(" ")[1].split(":")[1]);

                hour2 = Integer.parseInt(dateFinal.split(" ")[1].split(":")[0]);
                minute2 = Integer.parseInt(dateFinal.split(" ")[1].split(":")[1]);


                fk_idTipoHorario = b.getString("fk_idTipoHorario");
                fk_idGinasio = b.getString("fk_idGinasio");
                TipoHorario = b.getString("TipoHorario");
                numFuncionarioResponsavel = b.getString("numFuncionario");

                // The employee chooser is shown when the entry's availability filter has editInt
                // equal to 2.
                for (Filtro f : VirtualGymCalendarActivity.filtrosDispKeys) {
                    if (f.id == Integer.parseInt(fk_idTipoHorario)) {
                        if (f.editInt == 2) {
                            buttonChooseFunc.setVisibility(View.VISIBLE);
                        }
                    }
                }

                textViewHora1.setText(dateIni.split(" ")[1]);
                textViewHora2.setText(dateFinal.split(" ")[1]);
                id = b.getString("id");

                // Matches the stored type id as a string against dispIDs; when found, showDisp
                // applies that type's layout, and when not found currentDisp stays -1 and nothing
                // is shown.
                for (int i = 0; i < dispIDs.size(); i++) {
                    if (fk_idTipoHorario.equals(String.valueOf(dispIDs.get(i)))) {
                        currentDisp = i;
                        showDisp();
                        break;
                    }
                }

                // Finds the gym whose stored preference value equals the entry's fk_idGinasio and
                // selects it, which also triggers the employee load; no match leaves gym index 0
                // without loading employees.
                int which = 0;
                for (String g : gyms) {
                    String gym = prefs.getString(g, "");
                    if (gym.equals(fk_idGinasio)) {
                        currentGymIndex = which;
                        changeGym();
                        break;
                    }
                    which++;
                }

                // The availability type of an existing entry cannot be changed here.
                buttonChooseDisp.setEnabled(false);

            } else if (edit && block) {

                // Editar block

                editTextTitle.setText(b.getString("titulo"));
                editTextObs.setText(b.getString("observacoes"));

                SimpleDateFormat sdfFrom = new SimpleDateFormat("yyyy-MM-dd");
                SimpleDateFormat sdfTo = new SimpleDateFormat("dd-MM-yyyy");

                String dateIni = b.getString("dateInitial");
                String dateFinal = b.getString("dateFinal");

                try {
                    textViewData.setText(sdfTo.format(sdfFrom.parse(dateIni.split(" ")[0])));
                } catch (ParseException e) {
                    textViewData.setText(dateIni.split(" ")[0]);
                }

                textViewHora1.setText(dateIni.split(" ")[1]);

                year = Integer.parseInt(dateIni.split(" ")[0].split("-")[0]);
                month = Integer.parseInt(dateIni.split(" ")[0].split("-")[1]);
                day = Integer.parseInt(dateIni.split(" ")[0].split("-")[2]);

                hour1 = Integer.parseInt(dateIni.split(" ")[1].split(":")[0]);
                minute1 = Integer.parseInt(dateIni.split(" ")[1].split(":")[1]);

                hour2 = Integer.parseInt(dateFinal.split(" ")[1].split(":")[0]);
                minute2 = Integer.parseInt(dateFinal.split(" ")[1].split(":")[1]);

                // Bloqueio

                fk_idTipoHorario = b.getString("fk_idTipoHorario");
                TipoHorario = b.getString("TipoHorario");
                fk_idGinasio = b.getString("fk_idGinasio");
                textViewHora1.setText(dateIni.split(" ")[1]);
                textViewHora2.setText(dateFinal.split(" ")[1]);
                id = b.getString("id");

                buttonConfigBlock.setVisibility(View.VISIBLE);
                buttonChooseFunc.setVisibility(View.GONE);
                blockSchedule = true;

                // block

                String[] employeesAux;
                String[] taskTypesAux;
                String[] scheduleTypesAux;

                // Each restriction extra is a ";"-separated id list; a Block is marked as blocked
                // when its id, as a string, appears in the list. A missing extra leaves that list
                // untouched.
                if (b.getString("employees") != null) {
                    employeesAux = b.getString("employees").split(";");
                    List<String> employees = new ArrayList<>(Arrays.asList(employeesAux));
                    for (Block i : blockListFuncionarios) {
                        if (employees.contains(i.id.toString())) {
                            i.block = true;
                        }
                    }
                }

                if (b.getString("taskTypes") != null) {
                    taskTypesAux = b.getString("taskTypes").split(";");
                    List<String> taskTypes = new ArrayList<>(Arrays.asList(taskTypesAux));
                    for (Block i : blockListTarefas) {
                        if (taskTypes.contains(i.id.toString())) {
                            i.block = true;
                        }
                    }
                }

                if (b.getString("scheduleTypes") != null) {
                    scheduleTypesAux = b.getString("scheduleTypes").split(";");
                    List<String> scheduleTypes = new ArrayList<>(Arrays.asList(scheduleTypesAux));
                    for (Block i : blockListDisp) {
                        if (scheduleTypes.contains(i.id.toString())) {
                            i.block = true;
                        }
                    }
                }

                for (int i = 0; i < dispIDs.size(); i++) {
                    if (fk_idTipoHorario.equals(String.valueOf(dispIDs.get(i)))) {
                        currentDisp = i;
                        showDisp();
                        break;
                    }
                }

                int which = 0;
                for (String g : gyms) {
                    String gym = prefs.getString(g, "");
                    if (gym.equals(fk_idGinasio)) {
                        currentGymIndex = which;
                        changeGym();
                        break;
                    }
                    which++;
                }

                buttonChooseDisp.setEnabled(false);

            } else {
                finish();
            }
        } else {
            finish();
        }

        // From here on, title edits count as user changes.
        titleSeted = true;

        if (edit) {
            getSupportActionBar().setTitle(EDIT);
        } else {
            getSupportActionBar().setTitle(ADD);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Supplies the save item handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.edit_task_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Confirmation shown when leaving with unsaved changes; the exit button finishes without
     * setting a result, and the cancel button only closes the dialog.
     */
    public void exitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.leave_without_save);
        builder.setMessage(R.string.leave_without_save_message);

        builder.setNegativeButton(R.string.exitdialog_1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });

        builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Integer id = item.getItemId();

        // Up navigation leaves immediately with RESULT_OK when nothing changed, otherwise asks
        // first; the save item runs the same routing as the save button.
        if (id == android.R.id.home) {
            if (!changed) {
                setResult(RESULT_OK);
                finish();
                return true;
            }

            exitDialog();
        } else if (id == R.id.save) {
            if (blockSchedule) {
                try {
                    saveBlock();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                saveDisp();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (changed) {
            exitDialog();
        } else {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Binds the views, hides the employee chooser and block configuration button until a mode
     * shows them, and wires every click and text listener.
     */
    private void importarAssets() {

        relativeLayoutMain = findViewById(R.id.relativeLayoutMain);

        textViewData = findViewById(R.id.textViewData);

        textViewHora1 = findViewById(R.id.textViewHora1);

        textViewHora2 = findViewById(R.id.textViewHora2);

        imageViewAddHour1 = findViewById(R.id.imageViewAddHour1);

        imageViewAddHour2 = findViewById(R.id.imageViewAddHour2);

        imageViewAddDate = findViewById(R.id.imageViewAddDate);

        buttonChooseDisp = findViewById(R.id.buttonChooseDisp);

        buttonChooseFunc = findViewById(R.id.buttonChooseFunc);
        buttonChooseFunc.setVisibility(View.GONE);

        buttonConfigBlock = findViewById(R.id.buttonConfigBlock);
        buttonConfigBlock.setVisibility(View.GONE);

        buttonSave = findViewById(R.id.buttonSave);

        editTextObs = findViewById(R.id.editTextObs);
        editTextTitle = findViewById(R.id.editTextTitle);

        buttonChooseGinasio = findViewById(R.id.buttonChooseGinasio);

        editTextTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (titleSeted) {
                    changed = true;
                }
            }
        });

        imageViewAddDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addDate();
            }
        });

        imageViewAddHour1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addTime1();
            }
        });

        imageViewAddHour2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addTime2();
            }
        });

        buttonChooseDisp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addDisp();
            }
        });

        buttonChooseFunc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addFunc();
            }
        });

        buttonConfigBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                configBlock();
            }
        });

        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (blockSchedule) {
                    try {
                        saveBlock();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    saveDisp();
                }
            }
        });

        linearLayoutFunc = findViewById(R.id.linearLayoutFunc);

        // Display labels for the gym dialog, built in the same order as the gyms field so the
        // chosen index is also a gyms index.
        ArrayList<String> gyms = new ArrayList<>();

        for (String gym : this.gyms) {
            gyms.add(parseGym(gym));
        }

        buttonChooseGinasio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picking a gym marks the form changed and reloads or reuses that gym's employee
                // list.
                final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(VirtualGymCreateEventActivity.this);
                builder.setTitle(R.string.VirtualGymTaskEditorActivity_6)
                        .setItems(gyms.toArray(new CharSequence[gyms.size()]), new DialogInterface.OnClickListener() {
                            @SuppressLint("SetTextI18n")
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                currentGymIndex = which;
                                changed = true;
                                changeGym();
                            }

                        });
                builder.create().show();
            }
        });

        LayoutUtilities.setRightDrawable(this, buttonChooseGinasio, R.drawable.down_branco, dp2px(15));

        LayoutUtilities.setRightDrawable(this, buttonChooseFunc, R.drawable.down_branco, dp2px(15));

        LayoutUtilities.setRightDrawable(this, buttonConfigBlock, R.drawable.down_branco, dp2px(15));

        LayoutUtilities.setLeftDrawable(this, buttonSave, R.drawable.guardar_18, dp2px(12));

        // Opens a full-screen editor for the notes, seeded with the current notes; they are copied
        // back only through the confirm action.
        Button buttonEditTextObs = findViewById(R.id.buttonEditTextObs);

        buttonEditTextObs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final Dialog dialog = new Dialog(VirtualGymCreateEventActivity.this, R.style.full_screen_dialog_2);
                dialog.setCancelable(true);
                dialog.setContentView(R.layout.edit_observation);

                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

                TextView textViewConfirm = dialog.findViewById(R.id.textViewConfirm);
                final TextView textViewClear = dialog.findViewById(R.id.textViewClear);
                final EditText editTextObs = dialog.findViewById(R.id.editTextObs);
                final TextView textViewClose = dialog.findViewById(R.id.textViewClose);

                // Treats the soft keyboard as open when the hidden part of the screen exceeds 15%
                // of the root height, and shows the close button only then. For a root 2000 px
                // tall with a visible frame ending at 1200 px, 800 > 300, so the button is shown.
                editTextObs.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        if (editTextObs.hasFocus()) {
                            Rect r = new Rect();
                            relativeLayoutMain.getWindowVisibleDisplayFrame(r);
                            int screenHeight = relativeLayoutMain.getRootView().getHeight();
                            int keypadHeight = screenHeight - r.bottom;

                            if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
                                textViewClose.setVisibility(View.VISIBLE);
                            } else {
                                textViewClose.setVisibility(View.GONE);
                            }
                        }
                    }
                });

                editTextObs.setText(VirtualGymCreateEventActivity.this.editTextObs.getText().toString());

                // The clear action is greyed while the text is empty. The confirm action is styled
                // and given its listener only once the text has been edited, so tapping it earlier
                // has no effect.
                editTextObs.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (editTextObs.getText().toString().length() == 0) {
                            textViewClear.setTextColor(Color.parseColor("#b4b4b4"));
                        } else {
                            textViewClear.setTextColor(Color.parseColor("#ffffff"));
                        }

                        textViewConfirm.setTextColor(Color.parseColor("#ffffff"));
                        // Confirming copies the dialog text into the screen's notes field, marks
                        // the form changed, hides the keyboard and closes the dialog.
                        textViewConfirm.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                changed = true;
                                VirtualGymCreateEventActivity.this.editTextObs.setText(editTextObs.getText().toString());

                                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                try {
                                    inputManager.hideSoftInputFromWindow(dialog.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                                    inputManager.hideSoftInputFromWindow(dialog.getCurrentFocus().getWindowToken(), InputMethodManager.SHOW_IMPLICIT);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                dialog.dismiss();
                            }
                        });
                    }
                });

                if (editTextObs.getText().toString().length() == 0) {
                    textViewClear.setTextColor(Color.parseColor("#b4b4b4"));
                } else {
                    textViewClear.setTextColor(Color.parseColor("#ffffff"));
                }

                // Clearing empties the field, which runs the watcher above and so greys the clear
                // action and enables confirm.
                textViewClear.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        editTextObs.setText("");
                    }
                });

                // Closing hides the keyboard and dismisses without copying the text back.
                textViewClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideKeyboard();
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        });
    }

    /**
     * Shows the selected gym's label and forgets the chosen employee; a cached employee list for
     * that gym is reused, otherwise getFunc fetches it.
     */
    private void changeGym() {
        buttonChooseGinasio.setText(parseGym(gyms.get(currentGymIndex)));
        currentFunc = -1;

        if (funcIDsByGym.containsKey(gyms.get(currentGymIndex)) && funcDescsByGym.containsKey(gyms.get(currentGymIndex))) {
            funcIDs = funcIDsByGym.get(gyms.get(currentGymIndex));
            funcDescs = funcDescsByGym.get(gyms.get(currentGymIndex));
            configButtonChooseResponsavel();
        } else {
            getFunc(gyms.get(currentGymIndex), 0);
        }
    }

    /**
     * Hides the keyboard for the currently focused view; any failure, such as there being no
     * focused view, is caught and logged.
     */
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.SHOW_IMPLICIT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the employees of one gym by name with the stored token. The fresh lists are
     * installed as funcIDs/funcDescs before the request, so the callback fills the same objects
     * the screen reads. Only a response with successGetAllEmployeesOfGym equal to 1 caches them;
     * any other outcome shows a communication error.
     */
    private void getFunc(String nomeGinasio, int type) {
        buttonChooseFunc.setText(getString(R.string.VirtualGymTaskEditorActivity_21));

        this.funcDescsByGym.remove(nomeGinasio);
        this.funcIDsByGym.remove(nomeGinasio);

        final List<Integer> gymFuncIDs = new ArrayList<>();
        final List<String> gymFuncDescs = new ArrayList<>();
        this.funcIDs = gymFuncIDs;
        this.funcDescs = gymFuncDescs;

        RequestParams params = new RequestParams();
        params.put("gymName", nomeGinasio);

        RestClient.currentToken = getSharedPreferences("com.ovg_manager", 0).getString("accessToken", "accessToken");
        RestClient.get("apiUsers.php?method=getAllEmployeesOfGym", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                String stringResponse = "";

                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObj = new JSONObject(stringResponse);

                    Integer res = Integer.parseInt(jsonObj.getString("successGetAllEmployeesOfGym"));

                    if (res == 1) {
                        JSONArray contacts = jsonObj.getJSONArray("getAllEmployeesOfGym");

                        for (int i = 0; i < contacts.length(); i++) {
                            JSONObject c = contacts.getJSONObject(i);
                            Integer id = c.getInt("numFuncionario");
                            // Labels combine nickname and employee number, for example nickname
                            // "ana" with number 12 becomes "ana - 12".
                            String desc = c.getString("nickname") + " - " + id;

                            gymFuncIDs.add(id);
                            gymFuncDescs.add(desc);
                        }

                        funcIDsByGym.put(nomeGinasio, gymFuncIDs);
                        funcDescsByGym.put(nomeGinasio, gymFuncDescs);

                        configButtonChooseResponsavel();
                    } else {
                        showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {

                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
            }
        });
    }

    /**
     * Preselects the responsible employee: the user's own number from preferences, or the edited
     * entry's number when present. The first matching id sets currentFunc and the chooser text; if
     * none matches, the placeholder text stays and currentFunc is unchanged.
     */
    public void configButtonChooseResponsavel() {

        buttonChooseFunc.setText(R.string.VirtualGymTaskEditorActivity_7);

        int numFuncionarioAux = Integer.parseInt(prefs.getString("numFuncionario", " - "));

        if (this.numFuncionarioResponsavel != null) {
            numFuncionarioAux = Integer.parseInt(this.numFuncionarioResponsavel);
        }

        int index = 0;
        for (Integer id : funcIDs) {
            if (id.equals(numFuncionarioAux)) {
                currentFunc = index;
                buttonChooseFunc.setText(funcDescs.get(index));
                break;
            }

            index++;
        }

        new android.app.AlertDialog.Builder(this)
                .setTitle(R.string.VirtualGymTaskEditorActivity_8)
                .setItems(funcDescs.toArray(new CharSequence[funcDescs.size()]), new DialogInterface.OnClickListener() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        currentFunc = which;
                        buttonChooseFunc.setText(funcDescs.get(which));
                    }

                });
    }

    /**
     * Validates the form and posts one ordinary schedule entry. The checks run in order: no "----"
     * placeholders, start and end times differ, both parse, start is not after end, a type is
     * chosen when adding, and an employee is chosen when the gym has employees.
     */
    public void saveDisp() {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        SimpleDateFormat sdfTimePeriod = new SimpleDateFormat("dd-MM-yyyy HH:mm");

        if (textViewData.getText().toString().equals("----") || textViewHora1.getText().toString().equals("----") || textViewHora2.getText().toString().equals("----")) {
            showAlertDialogMessage(getString(R.string.VirtualGymCreateEventActivity_6), getString(R.string.VirtualGymCreateEventActivity_7));
            return;
        }

        if (textViewHora1.getText().toString().equals(textViewHora2.getText().toString())) {
            showAlertDialogMessage(getString(R.string.VirtualGymCreateEventActivity_8), getString(R.string.VirtualGymCreateEventActivity_16));
            return;
        }

        Date now = null;
        Date tomorrow = null;

        try {
            // Start and end share the displayed date, so an entry cannot cross midnight; both are
            // reformatted to "yyyy-MM-dd HH:mm" for the server.
            now = sdfTimePeriod.parse(textViewData.getText().toString() + " " + textViewHora1.getText().toString());
            tomorrow = sdfTimePeriod.parse(textViewData.getText().toString() + " " + textViewHora2.getText().toString());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (tomorrow == null || now.after(tomorrow)) {
            showAlertDialogMessage(getString(R.string.VirtualGymCreateEventActivity_8), getString(R.string.VirtualGymCreateEventActivity_9));
            return;
        }

        String dtStart = sdf.format(now);
        String dtEnd = sdf.format(tomorrow);

        if (!edit && currentDisp == -1) {
            showAlertDialogMessage(getString(R.string.VirtualGymCreateEventActivity_6), getString(R.string.VirtualGymCreateEventActivity_10));
            return;
        }

        if (currentFunc == -1 && funcIDs.size() > 0) {
            showAlertDialogMessage(getString(R.string.VirtualGymCreateEventActivity_6), getString(R.string.VirtualGymCreateEventActivity_11));
            return;
        }

        final JSONArray paramsArray = new JSONArray();

        final JSONObject paramsObject = new JSONObject();

        String ginasioActual = prefs.getString("ginasioActual", "");
        String nomeGinasio = prefs.getString(ginasioActual, "");

        try {
            // The gym id is looked up through the selected gyms entry, which acts as a preference
            // key.
            paramsObject.put("fk_idGinasio", prefs.getString(gyms.get(currentGymIndex), ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Adding sends the chosen type id and description. Updating resends the type stored from
        // the extras plus the entry id. Both fall back to the user's own employee number when the
        // gym has no employees.
        if (!edit) {
            try {
                paramsObject.put("status", "added");
                if (funcIDs.size() > 0) {
                    paramsObject.put("numFuncionario", funcIDs.get(currentFunc));
                } else {
                    paramsObject.put("numFuncionario", prefs.getString("numFuncionario", "1"));
                }
                paramsObject.put("fk_idTipoHorario", dispIDs.get(currentDisp));
                paramsObject.put("TipoHorario", dispDescs.get(currentDisp));
                paramsObject.put("start", dtStart);
                paramsObject.put("end", dtEnd);
                paramsObject.put("titulo", editTextTitle.getText().toString());
                paramsObject.put("observacoes", editTextObs.getText().toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                paramsObject.put("status", "updated");
                paramsObject.put("fk_idTipoHorario", fk_idTipoHorario);
                paramsObject.put("TipoHorario", TipoHorario);
                paramsObject.put("start", dtStart);
                paramsObject.put("end", dtEnd);
                paramsObject.put("titulo", editTextTitle.getText().toString());
                paramsObject.put("observacoes", editTextObs.getText().toString());
                Bundle b = getIntent().getExtras();
                if (funcIDs.size() > 0) {
                    paramsObject.put("numFuncionario", funcIDs.get(currentFunc));
                } else {
                    paramsObject.put("numFuncionario", prefs.getString("numFuncionario", "1"));
                }
                paramsObject.put("id", id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The endpoint takes an array, here with a single entry.
        paramsArray.put(paramsObject);

        StringEntity se = new StringEntity(paramsArray.toString(), "UTF-8");

        String role;

        // The role sent is cod_cargo when set and cargo otherwise; it is URL-encoded because it
        // goes into the query string with the assigning employee's number.
        if (prefs.getString("cod_cargo", "").equals("")) {
            role = prefs.getString("cargo", "");
        } else {
            role = prefs.getString("cod_cargo", "");
        }

        String fk_numFuncionarioAtribuidor = prefs.getString("numFuncionario", "");

        StringBuilder urlTaskComments = new StringBuilder("apiCalendarAndSchedule.php?method=saveHorarioFuncionario");
        urlTaskComments.append("&fk_numFuncionarioAtribuidor=").append(fk_numFuncionarioAtribuidor);
        urlTaskComments.append("&role=").append(URLEncoder.encode(role));

        RestClient.currentToken = getSharedPreferences("com.ovg_manager", 0).getString("accessToken", "accessToken");
        RestClient.postJson(getApplicationContext(), Constants.BASE_URL, urlTaskComments.toString(), se, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                String stringResponse = "";

                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonChallengeObj = new JSONObject(stringResponse);
                    // A JSON "status" outside 200–299 is taken as a token problem: the activity
                    // registers as observer, records request 1 and asks for a new token, and
                    // onTokenChange replays saveDisp.
                    if (jsonChallengeObj.has("status")) {
                        if (jsonChallengeObj.getInt("status") < 200 || jsonChallengeObj.getInt("status") > 299) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymCreateEventActivity.this);
                            requestToReload = 1; // saveDisp
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymCreateEventActivity.this, getApplicationContext(), null);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonChallengeObj = new JSONObject(stringResponse);

                    int res = Integer.parseInt(jsonChallengeObj.getString("successSaveHorarioFuncionario"));

                    // On success, the server's title and message go back to the caller with result
                    // code 101. Any other result shows the server's own message, and an unreadable
                    // response shows a generic error.
                    if (res == 1) {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("title", jsonChallengeObj.getString("title"));
                        returnIntent.putExtra("message", jsonChallengeObj.getString("message"));
                        setResult(101, returnIntent);
                        finish();
                    } else {
                        showAlertDialogMessage(jsonChallengeObj.getString("title"), jsonChallengeObj.getString("message"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.VirtualGymCreateEventActivity_12), getString(R.string.VirtualGymCreateEventActivity_13));
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                showAlertDialogMessage(getString(R.string.VirtualGymCreateEventActivity_12), getString(R.string.VirtualGymCreateEventActivity_13));
            }

        });
    }

    /**
     * Validates the date and times like saveDisp and posts a schedule restriction. Equal start and
     * end times are not rejected here, since only a strictly later start fails.
     */
    public void saveBlock() throws JSONException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        SimpleDateFormat sdfTimePeriod = new SimpleDateFormat("dd-MM-yyyy HH:mm");

        if (textViewData.getText().toString().equals("----") || textViewHora1.getText().toString().equals("----") || textViewHora2.getText().toString().equals("----")) {
            showAlertDialogMessage(getString(R.string.VirtualGymCreateEventActivity_6), getString(R.string.VirtualGymCreateEventActivity_7));
            return;
        }

        Date now = null;
        Date tomorrow = null;

        try {
            now = sdfTimePeriod.parse(textViewData.getText().toString() + " " + textViewHora1.getText().toString());
            tomorrow = sdfTimePeriod.parse(textViewData.getText().toString() + " " + textViewHora2.getText().toString());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (tomorrow == null || now.after(tomorrow)) {
            showAlertDialogMessage(getString(R.string.VirtualGymCreateEventActivity_8), getString(R.string.VirtualGymCreateEventActivity_9));
            return;
        }

        String dtStart = sdf.format(now);
        String dtEnd = sdf.format(tomorrow);

        final JSONObject o = new JSONObject();

        String ginasioActual = prefs.getString("ginasioActual", "");
        String nomeGinasio = prefs.getString(ginasioActual, "");

        // The gym id is sent only when adding, at both the top level and inside the restriction.
        if (!edit) {
            o.put("fk_idGinasio", prefs.getString(gyms.get(currentGymIndex), ""));
        }

        // The top-level object carries the assigning employee, the override flag 0 and the role
        // chosen the same way as in saveDisp.
        o.put("fk_numFuncionarioAtribuidor", prefs.getString("numFuncionario", "1"));
        o.put("override", 0);
        if (prefs.getString("cod_cargo", "").equals("")) {
            o.put("role", prefs.getString("cargo", ""));
        } else {
            o.put("role", prefs.getString("cod_cargo", ""));
        }

        JSONArray restrictions = new JSONArray();
        JSONObject restrictionsObject = new JSONObject();

        JSONArray codigos = new JSONArray();
        JSONArray employees = new JSONArray();
        JSONArray scheduleTypes = new JSONArray();
        JSONArray taskTypes = new JSONArray();

        restrictionsObject.put("end", dtEnd);
        restrictionsObject.put("start", dtStart);
        restrictionsObject.put("titulo", editTextTitle.getText().toString());
        restrictionsObject.put("observacoes", editTextObs.getText().toString());

        if (!edit) {
            restrictionsObject.put("fk_idGinasio", prefs.getString(gyms.get(currentGymIndex), ""));
        }

        // The restriction is stored under the synthetic blocking type id.
        restrictionsObject.put("fk_idTipoHorario", 1000000);

        // Editing sends status 2 with the entry id and the codes "1" (employees), "2" (tasks) and
        // "3" (availability) only for lists changed in the configuration dialog. Adding sends
        // status 1 with all three codes.
        if (edit) {
            restrictionsObject.put("status", 2);
            restrictionsObject.put("id", id);

            // block
            if (funcChanged) codigos.put("1");
            if (taskChanged) codigos.put("2");
            if (dispChanged) codigos.put("3");

        } else {
            restrictionsObject.put("status", 1);
            codigos.put("1");
            codigos.put("2");
            codigos.put("3");
        }

        restrictionsObject.put("codigos", codigos);

        // With the employee section hidden, only the current user is restricted; otherwise every
        // committed blocked employee id is sent as a string.
        if (hideFunc) {
            employees.put(prefs.getString("numFuncionario", "1"));
        } else {
            for (Block i : blockListFuncionarios) {
                if (i.block) {
                    employees.put(i.id.toString());
                }
            }
        }

        restrictionsObject.put("employees", employees);

        // Task and availability restrictions are the ids of committed blocked entries; pending,
        // unconfirmed dialog values are not included.
        for (Block i : blockListDisp) {
            if (i.block) {
                scheduleTypes.put(i.id.toString());
            }
        }

        restrictionsObject.put("scheduleTypes", scheduleTypes);

        for (Block i : blockListTarefas) {
            if (i.block) {
                taskTypes.put(i.id.toString());
            }
        }

        restrictionsObject.put("taskTypes", taskTypes);
        restrictions.put(restrictionsObject);

        o.put("restrictions", restrictions);

        StringEntity se = new StringEntity(o.toString(), "UTF-8");

        RestClient.currentToken = getSharedPreferences("com.ovg_manager", 0).getString("accessToken", "accessToken");
        RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiCalendarAndSchedule.php?method=updateScheduleRestrictions", se, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                String stringResponse = "";

                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonChallengeObj = new JSONObject(stringResponse);
                    // Same token-refresh handling as saveDisp, recording request 2 so
                    // onTokenChange replays saveBlock.
                    if (jsonChallengeObj.has("status")) {
                        if (jsonChallengeObj.getInt("status") < 200 || jsonChallengeObj.getInt("status") > 299) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymCreateEventActivity.this);
                            requestToReload = 2;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymCreateEventActivity.this, getApplicationContext(), null);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonChallengeObj = new JSONObject(stringResponse);

                    int res = Integer.parseInt(jsonChallengeObj.getString("successUpdateScheduleRestrictions"));

                    if (res == 1) {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("title", jsonChallengeObj.getString("title"));
                        returnIntent.putExtra("message", jsonChallengeObj.getString("message"));
                        setResult(101, returnIntent);
                        finish();
                    } else {
                        showAlertDialogMessage(jsonChallengeObj.getString("title"), jsonChallengeObj.getString("message"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.VirtualGymCreateEventActivity_12), getString(R.string.VirtualGymCreateEventActivity_13));
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

                showAlertDialogMessage(getString(R.string.VirtualGymCreateEventActivity_12), getString(R.string.VirtualGymCreateEventActivity_13));
            }
        });
    }

    /**
     * Shows the chosen type and switches modes. The blocking type shows the configuration button
     * and routes saving to saveBlock; any other type shows the employee chooser (the employee
     * section stays hidden when hideFunc is set) and routes saving to saveDisp.
     */
    public void showDisp() {
        buttonChooseDisp.setText(dispDescs.get(currentDisp));

        if (dispIDs.get(currentDisp).equals(blockScheduleId)) {
            showFunc();
            buttonConfigBlock.setVisibility(View.VISIBLE);
            buttonChooseFunc.setVisibility(View.GONE);
            blockSchedule = true;
        } else {
            if (hideFunc) {
                hideFunc();
            } else {
                showFunc();
            }
            buttonConfigBlock.setVisibility(View.GONE);
            buttonChooseFunc.setVisibility(View.VISIBLE);
            blockSchedule = false;
        }
    }

    /**
     * Lists every availability description; choosing one marks the form changed and applies it
     * through showDisp.
     */
    public void addDisp() {

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.VirtualGymCreateEventActivity_14)
                .setItems(dispDescs.toArray(new CharSequence[dispDescs.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        changed = true;
                        currentDisp = which;
                        showDisp();
                    }

                });
        builder.create().show();
    }

    /**
     * Lists the current gym's employees; while a fetch is pending the list can be empty.
     */
    public void addFunc() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.VirtualGymTaskEditorActivity_8)
                .setItems(funcDescs.toArray(new CharSequence[funcDescs.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        changed = true;
                        currentFunc = which;
                        buttonChooseFunc.setText(funcDescs.get(which));
                    }

                });
        builder.create().show();
    }

    /**
     * A new ConfigBlock is created on each open and stays in the field, so the grid adapter's tab
     * clicks reach the dialog that is showing.
     */
    public void configBlock() {

        configBlock = new ConfigBlock();
        configBlock.showConfigBlock();
    }

    /**
     * Opens the date picker on the stored date, or on today when none is stored. The stored month
     * is 1-based, so it is passed as month - 1 and the picked month is stored as month + 1.
     */
    public void addDate() {
        Calendar c = Calendar.getInstance();

        if (year == null && month == null && day == null) {
            year = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH) + 1;
            day = c.get(Calendar.DAY_OF_MONTH);
        }

        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

                VirtualGymCreateEventActivity.this.year = year;
                VirtualGymCreateEventActivity.this.month = month + 1;
                VirtualGymCreateEventActivity.this.day = dayOfMonth;

                // Pads the picked date for display: day 5 of picker month 2 builds "5-3-" plus the
                // year, which is shown as "05-03-" plus the year.
                SimpleDateFormat sdfFrom = new SimpleDateFormat("d-M-yyyy");
                SimpleDateFormat sdfTo = new SimpleDateFormat("dd-MM-yyyy");
                String data = dayOfMonth + "-" + (month + 1) + "-" + year;

                try {
                    textViewData.setText(sdfTo.format(sdfFrom.parse(data)));
                } catch (ParseException e) {
                    textViewData.setText(data);
                }

                changed = true;
            }
        }, year, month - 1, day);

        Calendar min = Calendar.getInstance();

        // In edit mode, dates earlier than today minus maxDays are disabled.
        if (maxDays != null) {
            min.add(Calendar.DATE, (maxDays * -1));
            datePickerDialog.getDatePicker().setMinDate(min.getTimeInMillis());
        }
        datePickerDialog.show();
    }

    /**
     * Opens a 24-hour picker on the stored start time, or on the current time when none is stored.
     */
    public void addTime1() {
        Calendar currentTime = Calendar.getInstance();

        if (hour1 == null && minute1 == null) {
            hour1 = currentTime.get(Calendar.HOUR_OF_DAY);
            minute1 = currentTime.get(Calendar.MINUTE);
        }
        TimePickerDialog timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                hour1 = hourOfDay;
                minute1 = minute;

                // Pads the picked time for display: 9 hours 5 minutes builds "9:5", which becomes
                // "09:05".
                SimpleDateFormat sdfFrom = new SimpleDateFormat("H:m");
                SimpleDateFormat sdfTo = new SimpleDateFormat("HH:mm");
                String hour = hourOfDay + ":" + minute;

                try {
                    textViewHora1.setText(sdfTo.format(sdfFrom.parse(hour)));
                } catch (ParseException e) {
                    textViewHora1.setText(hour);
                }
                changed = true;
            }
        }, hour1, minute1, true);
        timePickerDialog.show();
    }

    /**
     * Same as addTime1, for the end time shown in textViewHora2.
     */
    public void addTime2() {
        Calendar currentTime = Calendar.getInstance();

        if (hour2 == null && minute2 == null) {
            hour2 = currentTime.get(Calendar.HOUR_OF_DAY);
            minute2 = currentTime.get(Calendar.MINUTE);
        }
        TimePickerDialog timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                hour2 = hourOfDay;
                minute2 = minute;

                SimpleDateFormat sdfFrom = new SimpleDateFormat("H:m");
                SimpleDateFormat sdfTo = new SimpleDateFormat("HH:mm");
                String hour = hourOfDay + ":" + minute;

                try {
                    textViewHora2.setText(sdfTo.format(sdfFrom.parse(hour)));
                } catch (ParseException e) {
                    textViewHora2.setText(hour);
                }
                changed = true;
            }
        }, hour2, minute2, true);

        timePickerDialog.show();
    }

    /**
     * Shows a dialog whose only button just closes it. It is skipped while the activity is
     * finishing, because network callbacks can arrive after finish().
     */
    private void showAlertDialogMessage(String title, String message) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        builder.setIcon(android.R.drawable.ic_dialog_alert);
        android.app.AlertDialog alertDialog = builder.create();
        if (!this.isFinishing()) {
            alertDialog.show();
        }
    }

    /**
     * res equal to 1 means the token was renewed, so the recorded save is replayed once and the
     * marker cleared. Any other value clears the training-plan singleton and returns to the login
     * screen with FLAG_ACTIVITY_CLEAR_TOP.
     */
    @Override
    public void onTokenChange(Integer res) {

        if (res == 1) {
            if (requestToReload != null) {
                if (requestToReload == 1) {
                    saveDisp();
                } else if (requestToReload == 2) {
                    try {
                        saveBlock();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            requestToReload = null;
        } else {
            ListaPlanoTreino list = ListaPlanoTreino.getSingletonInstance();
            list.removeSingletonInstance();

            SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
            Intent loginScreen = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            loginScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(loginScreen);
            finish();
        }
    }

    /**
     * Converts density-independent pixels to pixels, rounded half up: 15 dp at density 2.0 gives
     * (int) 30.5 = 30, and at density 1.5 gives (int) 23.0 = 23.
     */
    protected int dp2px(int dp) {
        float scale = getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * hideFunc and showFunc toggle the whole employee section and change visibility only when it
     * differs.
     */
    public void hideFunc() {
        if (linearLayoutFunc.getVisibility() != View.GONE) {
            linearLayoutFunc.setVisibility(View.GONE);
        }
    }

    public void showFunc() {
        if (linearLayoutFunc.getVisibility() != View.VISIBLE) {
            linearLayoutFunc.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Turns a gyms entry into a label. With exactly one " - " separator, the part after it is
     * used; otherwise the whole entry is used. The text is capitalised with the rest lowercased,
     * so "A - CENTRAL" becomes "Central" and "MAIN" becomes "Main"; text of length 0 or 1 is
     * returned unchanged.
     */
    private String parseGym(String gym) {

        String res;
        String[] split = gym.split(" - ");

        if (split.length == 2) {
            if (split[1].length() <= 1) {
                res = split[1];
            } else {
                res = split[1].substring(0, 1).toUpperCase() + split[1].substring(1).toLowerCase();
            }
        } else {
            if (gym.length() <= 1) {
                res = gym;
            } else {
                res = gym.substring(0, 1).toUpperCase() + gym.substring(1).toLowerCase();
            }
        }

        return res;
    }

    /**
     * One selectable restriction. block is the committed state sent by saveBlock; newValue is the
     * unconfirmed dialog choice, null when untouched and reset to null by confirm and cancel.
     */
    public class Block {

        public Integer id;
        public String desc;
        public Boolean block;
        public Boolean newValue;

        public Block(Integer id, String desc, Boolean block) {
            this.id = id;
            this.desc = desc;
            this.block = block;
        }
    }

    /**
     * One tab of the block configuration dialog, tying a label to the list it edits.
     */
    public class BlockButton { // Inner class definition

        public String desc;
        public Boolean selected;
        public List<Block> blockList;

        public BlockButton(String desc, Boolean selected, List<Block> blockList) {
            this.desc = desc;
            this.selected = selected;
            this.blockList = blockList;
        }
    }

    /**
     * Renders the tabs as buttons. The selected tab is bold and disabled; tapping another selects
     * it by description, updates currentblock, points the dialog's list at that tab's Block list
     * and redraws the tabs.
     */
    public class CustomGridAdapter extends BaseAdapter {
        private LayoutInflater layoutinflater;
        private List<BlockButton> listItem;
        private Context context;

        public CustomGridAdapter(Context context, List<BlockButton> listItem) {
            this.context = context;
            this.listItem = listItem;
            layoutinflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return listItem.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            final BlockButton item = listItem.get(position);

            ViewHolder listViewHolder;
            if (view == null) {
                listViewHolder = new ViewHolder();
                view = layoutinflater.inflate(R.layout.list_item_block_buttons, parent, false);
                listViewHolder.buttonGridView = view.findViewById(R.id.buttonGridView);

                view.setTag(listViewHolder);
            } else {
                listViewHolder = (ViewHolder) view.getTag();
            }

            listViewHolder.buttonGridView.setText(item.desc);

            if (item.selected) {
                listViewHolder.buttonGridView.setTextColor(getResources().getColor(R.color.whiteColorLetters));
                listViewHolder.buttonGridView.setTypeface(null, Typeface.BOLD);
                listViewHolder.buttonGridView.setEnabled(false);
            } else {
                listViewHolder.buttonGridView.setTextColor(getResources().getColor(R.color.lightGrey));
                listViewHolder.buttonGridView.setTypeface(null, Typeface.NORMAL);
                listViewHolder.buttonGridView.setEnabled(true);
            }

            listViewHolder.buttonGridView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    for (BlockButton i : blockButtonList) {

                        if (i.desc.equals(item.desc)) {
                            i.selected = true;
                            currentblock = i.desc;
                        } else {
                            i.selected = false;
                        }
                    }

                    configBlock.setAdapter(item.blockList);
                    CustomGridAdapter.this.notifyDataSetChanged();
                }
            });

            return view;
        }

        class ViewHolder {
            Button buttonGridView;
        }
    }

    /**
     * Renders one checkbox row per Block, inflating a new row on every call. The box shows
     * newValue when set, otherwise the committed block state.
     */
    public class CustomListAdapter extends BaseAdapter {
        private LayoutInflater layoutinflater;
        private List<Block> listItem;
        private Context context;

        public CustomListAdapter(Context context, List<Block> listItem) {
            this.context = context;
            this.listItem = listItem;
            layoutinflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return listItem.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("ViewHolder")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final Block item = listItem.get(position);

            ViewHolder listViewHolder = new ViewHolder();
            View view = layoutinflater.inflate(R.layout.list_item_block_list, parent, false);

            listViewHolder.checkBoxSelect = view.findViewById(R.id.checkBoxSelect);
            listViewHolder.textViewBlockDesc = view.findViewById(R.id.textViewBlockDesc);

            //Assign values
            listViewHolder.textViewBlockDesc.setText(item.desc);

            if (item.newValue == null) {
                if (item.block) {
                    listViewHolder.checkBoxSelect.setChecked(true);
                } else {
                    listViewHolder.checkBoxSelect.setChecked(false);
                }
            } else {
                if (item.newValue) {
                    listViewHolder.checkBoxSelect.setChecked(true);
                } else {
                    listViewHolder.checkBoxSelect.setChecked(false);
                }
            }

            // Tapping anywhere on the row toggles the checkbox, which reaches newValue through the
            // listener below.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listViewHolder.checkBoxSelect.isChecked()) {
                        listViewHolder.checkBoxSelect.setChecked(false);
                    } else {
                        listViewHolder.checkBoxSelect.setChecked(true);
                    }
                }
            });

            // Attached after the initial setChecked calls, so filling the row does not create a
            // pending value; only user toggles and row taps record one.
            listViewHolder.checkBoxSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    item.newValue = isChecked;
                }
            });

            return view;
        }

        class ViewHolder {
            TextView textViewBlockDesc;
            CheckBox checkBoxSelect;
        }
    }

    /**
     * Modal editor for the three Block lists. Choices are kept in newValue until the positive
     * button commits them with confirm or the negative button discards them with cancel.
     */
    private class ConfigBlock {

        CheckBox checkBoxSelectAll;
        GridView gv;
        ListView listViewBlock;
        TextView textViewSelectAll;
        LinearLayout linearLayoutSelectAll;
        LinearLayout linearLayoutBlock;
        View view;
        CustomListAdapter customListAdapter;
        boolean updatingSelectAll = false;

        public ConfigBlock() {
        }

        /**
         * Sizes the spacer view to the display height minus 145 dp, fills the tabs, shows the list
         * of the selected tab, wires the select-all row and checkbox, and opens the dialog at the
         * full display size.
         */
        public void showConfigBlock() {

            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int height = size.y;

            AlertDialog.Builder mBuilder = new AlertDialog.Builder(VirtualGymCreateEventActivity.this);
            View mView = LayoutInflater.from(VirtualGymCreateEventActivity.this).inflate(R.layout.config_block_list, null);

            // Controls
            gv = mView.findViewById(R.id.gridViewBlock);
            listViewBlock = mView.findViewById(R.id.listViewBlock);
            checkBoxSelectAll = mView.findViewById(R.id.checkBoxSelectAll);
            textViewSelectAll = mView.findViewById(R.id.textViewSelectAll);
            linearLayoutSelectAll = mView.findViewById(R.id.linearLayoutSelectAll);
            linearLayoutBlock = mView.findViewById(R.id.linearLayoutBlock);
            view = mView.findViewById(R.id.view);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
            int newH = height - dp2px(145);
            params.height = newH;
            view.setLayoutParams(params);

            // set buttons
            gv.setAdapter(new CustomGridAdapter(VirtualGymCreateEventActivity.this, blockButtonList));

            // set listview
            for (BlockButton i : blockButtonList) {
                if (i.selected) {
                    setAdapter(i.blockList);
                    break;
                }
            }

            linearLayoutSelectAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Boolean selectAll = false;
                    if (checkBoxSelectAll.isChecked()) {
                        checkBoxSelectAll.setChecked(false);
                        selectAll = false;
                        textViewSelectAll.setText(R.string.select_all);
                    } else {
                        checkBoxSelectAll.setChecked(true);
                        selectAll = true;
                        textViewSelectAll.setText(R.string.remove_all);
                    }

                    selectAll(selectAll);
                }
            });

            // Both the row click and the checkbox itself apply select-all, but not when
            // setAdapter sets the checkbox from the list.
            checkBoxSelectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!updatingSelectAll) {
                        selectAll(isChecked);
                    }
                }
            });

            // Alert Dialog
            mBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int paramInt) {
                    changed = true;
                    confirm();
                    dialog.dismiss();
                }
            });

            mBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int paramInt) {
                    cancel();
                    dialog.dismiss();
                }
            });

            mBuilder.setView(mView);
            AlertDialog dialog = mBuilder.create();

            dialog.getWindow().setLayout(width, height);
            dialog.show();
        }

        /**
         * Shows the given list and sets the select-all box from committed states: unblockedCount
         * starts at the list size and drops by one per blocked entry. With 3 of 3 blocked it
         * reaches 0 and the box is checked; an empty list also reaches 0. updatingSelectAll keeps
         * this from running selectAll.
         */
        public void setAdapter(List<Block> blockList) {

            customListAdapter = new CustomListAdapter(VirtualGymCreateEventActivity.this, blockList);
            listViewBlock.setAdapter(customListAdapter);

            Integer selectAll = blockList.size();

            for (Block i : blockList) {
                if (i.block) {
                    selectAll--;
                }
            }

            updatingSelectAll = true;
            if (selectAll == 0) {
                checkBoxSelectAll.setChecked(true);
                textViewSelectAll.setText(R.string.remove_all);
            } else {
                checkBoxSelectAll.setChecked(false);
                textViewSelectAll.setText(R.string.select_all);
            }
            updatingSelectAll = false;
        }

        /**
         * For each list, a pending value that differs from the committed one is copied over and
         * raises that list's changed flag; all pending values are then cleared.
         */
        public void confirm() {
            for (Block i : blockListFuncionarios) {
                if (i.newValue != null) {
                    if (i.block != i.newValue) {
                        i.block = i.newValue;
                        funcChanged = true;
                    }

                    i.newValue = null;
                }
            }

            for (Block i : blockListTarefas) {
                if (i.newValue != null) {
                    if (i.block != i.newValue) {
                        i.block = i.newValue;
                        taskChanged = true;
                    }

                    i.newValue = null;
                }
            }

            for (Block i : blockListDisp) {
                if (i.newValue != null) {
                    if (i.block != i.newValue) {
                        i.block = i.newValue;
                        dispChanged = true;
                    }

                    i.newValue = null;
                }
            }
        }

        /**
         * Drops all pending choices so committed states are unchanged.
         */
        public void cancel() {
            for (Block i : blockListFuncionarios) {
                if (i.newValue != null) {
                    i.newValue = null;
                }
            }

            for (Block i : blockListTarefas) {
                if (i.newValue != null) {
                    i.newValue = null;
                }
            }

            for (Block i : blockListDisp) {
                if (i.newValue != null) {
                    i.newValue = null;
                }
            }
        }

        /**
         * Sets the pending value of every entry in the list of the current tab, then redraws the
         * list, which is the current tab's list because tab clicks call setAdapter.
         */
        public void selectAll(Boolean newValue) {

            if (currentblock.equals("Funcionários")) {
                for (Block i : blockListFuncionarios) {
                    i.newValue = newValue;
                }
            } else if (currentblock.equals("Tarefas")) {
                for (Block i : blockListTarefas) {
                    i.newValue = newValue;
                }
            } else if (currentblock.equals("Disponibilidade")) {
                for (Block i : blockListDisp) {
                    i.newValue = newValue;
                }
            }

            customListAdapter.notifyDataSetChanged();
        }
    }
}
