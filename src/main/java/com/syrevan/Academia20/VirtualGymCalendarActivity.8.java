package com.syrevan.Academia20;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syrevan.Academia20.library.Constants;
import com.syrevan.Academia20.library.DinamicFilterDialog;
import com.syrevan.Academia20.library.Filtro;
import com.syrevan.Academia20.library.LayoutUtilities;
import com.syrevan.Academia20.library.ListaPlanoTreino;
import com.syrevan.Academia20.library.ManagerUtilities;
import com.syrevan.Academia20.library.ProgressBuilder;
import com.syrevan.Academia20.library.RestClient;
import com.syrevan.Academia20.library.TipoFiltros;
import com.syrevan.Academia20.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.Academia20.library.tokenObserver.Subject;
import com.syrevan.Academia20.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymCalendarActivity extends Fragment
        implements WeekView.EventClickListener, WeekView.EventLongPressListener, WeekView.EmptyViewLongPressListener, TokenObserver, ManagerUtilities.Observer {

    private SharedPreferences prefs;
    public WeekView mWeekView;
    private Integer requestToReload = null;
    private Integer yearToReload = null;
    private Integer monthToReload = null;
    private HashMap<String, String> itemToReload = null;
    private WeekViewEvent eventToReload = null;

    private boolean filterDone = false;
    private HashMap<String, List<WeekViewEvent>> eventsFiltered = new HashMap<>();
    private Boolean selectAllCargos;
    private Boolean selectAllConfirm;
    private Boolean selectAllDisp;
    private boolean selectAllFunc;
    private Boolean selectAllTarefas;

    private HashMap<String, HashMap<Integer, Boolean>> dynamicFilter;
    private HashMap<String, List<Filtro>> dynamicFilterKeys;
    private EditText inputSearch;
    private ProgressBuilder progressDialog;

    private Subject mAccessTokenUtilities;
    private ArrayList<TipoFiltros> allFilters;

    ArrayList<String> customFilterDescs;
    ArrayList<Integer> customFilterID;

    String actionBarMenu = "";
    Integer currentFilter = null;
    Integer predefined = null;

    private void setFilterDialogLayout(final Dialog dialog){



        RelativeLayout relativeLayoutAdvancedSearch = (RelativeLayout) dialog.findViewById(R.id.relativeLayoutAdvancedSearch);
        final TextView textViewAdvancedSearch = (TextView) dialog.findViewById(R.id.textViewAdvancedSearch);
        relativeLayoutAdvancedSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new DinamicFilterDialog(confirmInterface, getActivity(), dynamicFilterKeys, dynamicFilter, allFilters).showFilterDialog();
                dialog.hide();
            }
        });

        int MAX1 = 5;
        int MAX2 = 5;
        int MAX3 = 5;
        int filterId1 = 0;
        int filterId2 = 0;
        int filterId3 = 0;
        // Ranks filters by their stored usage counts into up to three slots. Each slot starts at
        // 5, so a filter needs more than 5 recorded clicks to qualify, and a slot left at id 0
        // means it stayed empty.
        for(int i=0; i<customFilterID.size(); i++){
            int filterId = customFilterID.get(i);
            String key = "filterIdUsage_"+filterId;
            int sum = prefs.getInt(key, 0);
            // The chain is not a true top three. A count that beats MAX1 overwrites slot 1 without
            // moving the old leader down. With counts 7 then 9, slot 1 ends as the 9 filter and
            // slot 2 stays empty.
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
        // Only positive ids are kept, because 0 marks an empty slot. A filter whose real id is 0
        // could never appear here.
        if(filterId1 > 0){
            maisUsados.add(filterId1);
        }
        if(filterId2 > 0){
            maisUsados.add(filterId2);
        }
        if(filterId3 > 0){
            maisUsados.add(filterId3);
        }
        // When fewer than two filters qualify by usage, the first one or two filters in list order
        // fill the section. These may repeat an id already present, which is harmless because the
        // list is only checked with contains.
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


        // This is a one-element array so the click listeners below can swap which icon shows the
        // predefined mark. A plain local variable would have to be final and could not be
        // reassigned.
        final ImageView[] predefinedFilterImageView = {null};
        View predefinedFilter = null;

        final LinearLayout linearLayoutMostUsedFilters = (LinearLayout) dialog.findViewById(R.id.linearLayoutMostUsedFilters);
        ArrayList<View> mostUsedFilters = new ArrayList<>();
        final LinearLayout linearLayoutOtherFilters = (LinearLayout) dialog.findViewById(R.id.linearLayoutOtherFilters);

        linearLayoutMostUsedFilters.removeAllViews();
        linearLayoutOtherFilters.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        // customFilterDescs and customFilterID are read by the same index. Both lists must have
        // equal length and matching order.
        for(int i=0; i<customFilterDescs.size(); i++){
            final int id = customFilterID.get(i);
            String desc = customFilterDescs.get(i);
            final View filterView = inflater.inflate(R.layout.filter_intermitiated_layout_row, null);

            TextView textView = (TextView) filterView.findViewById(R.id.textView);
            textView.setText(desc);

            final String filterDesc = desc;
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    inputSearch.setText("");
                    // This key is the same usage counter read when ranking most-used filters. Each
                    // click raises that filter's rank the next time the dialog is built.
                    String key = "filterIdUsage_"+id;
                    int sum = prefs.getInt(key, 0);
                    sum++;
                    prefs.edit()
                            .putInt(key, sum).apply();

                    // The cache key is year followed by week-of-year, with no separator. Week 1 of
                    // 2017 gives "20171", so distinct year/week pairs can share a key, for example
                    // "2017" + "11" and "20171" + "1".
                    Calendar cal = mWeekView.getFirstVisibleDay();
                    Integer m = cal.get(Calendar.WEEK_OF_YEAR);
                    String mounth = ""+cal.get(Calendar.YEAR) + m;
                    currentFilter = id;
                    actionBarMenu = filterDesc;
                    ((MainActivity)getActivity()).setActionBarTitle(actionBarMenu);
                    cal = mWeekView.getFirstVisibleDay();
                    m = cal.get(Calendar.WEEK_OF_YEAR);
                    mounth = ""+cal.get(Calendar.YEAR) + m;
                    // Dropping this week's cached filtered events forces the loader to rebuild
                    // them under the newly selected filter once notifyDatasetChanged runs.
                    eventsFiltered.remove(mounth);

                    mWeekView.notifyDatasetChanged();
                }
            });


            final ImageView imageView = (ImageView) filterView.findViewById(R.id.imageView);
            HashSet<String> aux = (HashSet<String>) prefs.getStringSet("pinnedFiltersCalendar", new HashSet<String>());
            // The predefined filter always shows as pinned, whether or not its id is in the stored
            // pinned set. predefined must be non-null here, or equals throws.
            imageView.setImageResource(aux.contains(String.valueOf(id)) || predefined.equals(id) ? R.drawable.afixado : R.drawable.afixar);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The predefined filter cannot be unpinned. The click only shows a warning.
                    if(predefined.equals(id)){
                        showAlertDialogMessage(getString(R.string.warning), getString(R.string.pinned_warning));
                    }else {
                        // The set is rebuilt and written back through putStringSet on every
                        // toggle. Pinned ids are stored as strings.
                        HashSet<String> aux = (HashSet<String>) prefs.getStringSet("pinnedFiltersCalendar", new HashSet<String>());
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
            imageViewPredefined.setImageResource(predefined.equals(id) ? R.drawable.aval_quest_white : R.drawable.aval_quest_empty_white);
            imageViewPredefined.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Choosing a new predefined filter clears the old icon, saves the choice with
                    // LayoutUtilities (passing 2 and the employee number), and rebuilds the whole
                    // dialog so the filter moves to the top section.
                    if(!predefined.equals(id)){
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
                        // Rebuilding recursively re-inflates every row and re-attaches all
                        // listeners against the same dialog.
                        setFilterDialogLayout(dialog);
                    }else{
                        showAlertDialogMessage(getString(R.string.warning), getString(R.string.predefined_warning));
                    }
                }
            });



            // Each filter lands in exactly one section. The predefined filter comes first, then
            // the most-used filters, then the rest. The predefined row is added to the top section
            // ahead of the most-used rows.
            if(predefined.equals(id)) {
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
        // getCurrentFocus may be null when nothing has focus. The broad catch keeps that case from
        // crashing.
        try {
            if (inputManager.isAcceptingText()) {
                inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Opens the shared date/time dialog limited to date picking. The mode switch and the time
     * controls are hidden, and the picker starts on the first visible day of the week view.
     */
    public void showDatePicker(){

        final View dialogView = View.inflate(getActivity(), R.layout.date_time_picker, null);
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();

        final Button buttonDate = (Button) dialogView.findViewById(R.id.buttonDate);
        final Button buttonHour = (Button) dialogView.findViewById(R.id.buttonHour);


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

                // Time is fixed at 00:00, so goToDate scrolls to the start of the chosen day.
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

    /**
     * res == 1 means a new token was issued. In that case the request saved in requestToReload is
     * replayed once and then cleared. Codes in use are 1 (filters), 6 (schedule), 7 (cancel task),
     * 8 (delete event), 9 (delete block) and 10 (reopen task). Any other res logs the user out.
     */
    @Override
    public void onTokenChange(Integer res) {
        if(res == 1) {

            if(requestToReload != null) {
                if (requestToReload == 1) {
                    getAllMobileFilters();
                }
                if(requestToReload == 6){
                    // The saved arguments are cleared even when they were missing, so a stale
                    // request is never retried later.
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
                requestToReload = null;
            }
        }else{
            // The getActivity check skips logout when the fragment is detached, since getContext
            // and finish would then have no activity to act on.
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


    /**
     * Both 1 and 2 count as true. Any other value, including 0, counts as false. A null argument
     * throws when unboxed.
     */
    public boolean convertIntToBool(Integer i){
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
        // Sends a tasksOperation request with operationType 5 for a single task, using the date
        // and time from taskDetails. The expected payload shape is shown in the comment above.
        progressDialog.showProgressDialog();
        JSONObject jsonInput = new JSONObject();



        jsonInput.put("numFuncionarioAtribuidor", getContext().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE)
                .getString("numFuncionario", ""));

        JSONObject operation = new JSONObject();
        operation.put("operationType", 5);
        jsonInput.put("operation", operation);

        JSONArray updateTasksList = new JSONArray();
        JSONObject updateTasksListRow1 = new JSONObject();
        updateTasksListRow1.put("fk_idTipoTarefa", taskDetails.get("idTipoTarefa"));
        updateTasksListRow1.put("fk_numSocio", taskDetails.get("numSocio"));
        updateTasksListRow1.put("idTarefas", taskDetails.get("idTarefa"));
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

        // The token is read fresh from preferences before each call, so a token refreshed by the
        // observer is used when the request is replayed.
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
                    // A status field outside 200–299 is treated as an expired token. The request
                    // is stored as code 10 and replayed from onTokenChange after a new token is
                    // generated. The progress dialog is passed on rather than dismissed here.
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
                    // This runs only when no token error was found. The response is parsed again
                    // because the first parse's result is scoped to the earlier try block.
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    if(Integer.parseInt(jsonResponse.getString("successTasksOperation")) == 1){

                        Calendar cal = mWeekView.getFirstVisibleDay();
                        Integer m = cal.get(Calendar.WEEK_OF_YEAR);
                        String mounth = ""+cal.get(Calendar.YEAR) + m;
                        // The cached events for the visible week are invalidated so the reopened
                        // task is fetched again.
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
            // Notifications that arrive while the fragment is detached are ignored, because the
            // handler needs the activity and the week view.
            if(getActivity() != null) {
                System.out.println("updated para "+((MainActivity) getActivity()).ms.s);
                if(arg instanceof String){
                    // A new name resets the filter state. Filters are reloaded, all cached weeks
                    // are dropped, and the select-all flags are restored to their defaults, with
                    // availability off and everything else on.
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
