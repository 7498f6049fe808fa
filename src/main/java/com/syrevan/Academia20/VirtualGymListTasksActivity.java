/*
 * Loads a user's tasks from the server in pages and shows them in a list, with a search box, saved
 * filters pinned in a horizontal bar and a dialog of dynamic filters. onCreateView calls
 * getAllMobileFilters, which fills the filter catalogue, the task types shared with
 * VirtualGymTaskEditorActivity and VirtualGymCalendarActivity, and the saved filters, then asks
 * getAllTasks for page one using the predefined filter. getAllTasks posts a JSON body built by
 * buildJsonFilter and cached in usedJsonFilter, so later pages reuse the same query; its callback
 * turns rows into ListViewItem objects and hands them to addAdapterToListView, whose scroll
 * listener requests the next page. Searching, the filter dialogs, pinned chips and NameObserver
 * reset the paging state and call getAllTasks again, while cancelTask, reopenTask and
 * toggleArchive send single-task operations and reload. The isLoadingMoreItems flag lets only one
 * getAllTasks request run at a time.
 */
package com.syrevan.Academia20;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.Academia20.library.Constants;
import com.syrevan.Academia20.library.CustomListViewTasksAdapter;
import com.syrevan.Academia20.library.DinamicFilterDialog;
import com.syrevan.Academia20.library.Filtro;
import com.syrevan.Academia20.library.LayoutUtilities;
import com.syrevan.Academia20.library.ProgressBuilder;
import com.syrevan.Academia20.library.RestClient;
import com.syrevan.Academia20.library.StringUtils;
import com.syrevan.Academia20.library.TipoFiltros;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Fragment despite its name, hosted by MainActivity, which onCreateView, onResume and onPause
 * cast getActivity() to. Most state lives in instance fields, so the network callbacks, the
 * dialogs and the list listeners can all read and reset the same paging and filter state.
 */
public class VirtualGymListTasksActivity extends Fragment {

    private HorizontalScrollView horizontalScrollViewPinned;
    private EditText inputSearch;
    private TextView textViewTypeHistory;
    private TextView textViewTypeHistory2;
    private RelativeLayout relativeLayoutScrollViewPinned;
    private RelativeLayout relativeLayoutSearch;
    private ProgressBar progressBarAddMoreItems;
    private TextView textViewClose;
    private ImageView imageViewFilterList;
    private LinearLayout linearLayoutPinned;
    private String nickname;
    private String dateFilter = "";
    private Integer dateFilterType = 3;
    /**
     * Number of task types whose podeCriar value is 1 or 2, counted in getTaskFilter.
     * onCreateOptionsMenu shows the add-task item only while this is above zero.
     */
    private Integer nTasksToCreate = 0;
    /**
     * Search mode picked in the search-type dialog: 0 for number or name, 1 for email, 2 for
     * phone. buildJsonFilter reads it to choose the clientFilters key.
     */
    int typeFilter = 0;

    /**
     * Filter type catalogue from the last getAllMobileFilters. Entries whose tableName is the
     * string "null" carry a free value in filterResult, the others point at an option list in
     * dynamicFilterKeys; their active flags decide what buildJsonFilter sends.
     */
    private ArrayList<TipoFiltros> allFilters;

    private int dataBeenSelected;
    ImageView imageViewCancelSearch;

    View rootView;

    public SharedPreferences prefs;

    private Boolean filtroArquivadas, filtroNaoArquivadas;

    public HashMap<String, Integer> cargosId;
    public HashMap<Integer, Boolean> filtroFunc;
    public HashMap<Integer, Boolean> filtroCargos;
    public HashMap<Integer, Boolean> filtroConfirm;
    public HashMap<Integer, Boolean> filtroTarefas;
    public HashMap<Integer, Integer> funcIdToNum;


    CustomListViewTasksAdapter adapter;

    private ProgressBuilder progressDialog;
    /* DE CARGO - FILTRO DE INCLUIR E EXCLUIR CERTAS TAREFAS */
    private List<Filtro> filtrosCargosKeys;
    private List<Filtro> filtrosFuncKeys;
    private List<Filtro> filtrosTarefasKeys;
    private List<Filtro> filtrosConfirmKeys;

    private boolean selectAllFunc;
    private boolean selectData;
    private Boolean selectAllDisp, selectAllTarefas, selectAllCargos, selectAllConfirm;

    /**
     * Per table name, a map of option id to selected flag. It is kept next to the Filtro lists in
     * dynamicFilterKeys, both are passed to DinamicFilterDialog, and displayChoosenFitler writes
     * both so they agree.
     */
    private HashMap<String, HashMap<Integer, Boolean>> dynamicFilter;
    /**
     * Per table name, the Filtro options in server order. saveFilterList clears and refills each
     * list on every catalogue load, so the list objects handed to a dialog stay the same.
     */
    private HashMap<String, List<Filtro>> dynamicFilterKeys;
    /**
     * Per table name, set to true the first time saveFilterList sees that table and not changed by
     * any other code in this class.
     */
    private HashMap<String, Boolean> dynamicSelectAll;

    /**
     * Callbacks handed to every DinamicFilterDialog: confirming runs filter(), which drops the
     * cached request body and loads page one from the dialog's selections; going back reopens the
     * saved-filter list.
     */
    DinamicFilterDialog.ConfirmInterface confirmInterface = new DinamicFilterDialog.ConfirmInterface() {
        @Override
        public void confirm() {
            filter();
        }

        @Override
        public void goBack() {
            showAllFilters();
        }
    };
    /**
     * Static, so code outside the fragment can read it. getAllTasks replaces it with an empty map
     * on every call, including next-page calls, and fills it from the response's managerAreas rows
     * keyed by idAreaResponsavel.
     */
    public static HashMap<Integer, Filtro> managerAreas;

    private ListView listViewTasks;
    /**
     * Id of the user's default saved filter, read from the catalogue response and changed from the
     * saved-filter dialog. Its chip is placed first in the pinned bar and its pin cannot be
     * removed.
     */
    Integer predefined = null;
    /**
     * Overwritten in getCargoFilter from the role row whose cod_cargo matches the stored role, and
     * only when that row carries defaultFilter.
     */
    Integer defaultFilter = 1;

    /**
     * Number of pages loaded so far; null means nothing is loaded, and the next getAllTasks call
     * starts again at page 1.
     */
    Integer page;
    /**
     * Rows per request. totalPages is computed from totalTasks in the response handler and caps
     * the scroll-triggered loads; totalTasks also feeds the count in the header.
     */
    int pageSize = 25;
    int totalPages = 1;
    int totalTasks = 1;
    /**
     * Request body of the current query. getAllTasks builds it once and reuses it for later pages
     * and reloads, overwriting only pageFilters and the session keys on it, so any change of query
     * must set it to null first.
     */
    public JSONObject usedJsonFilter = null;
    Integer pageOffset;
    /**
     * Id of the saved filter that produced the current list, 0 when the list comes from the
     * dynamic filters or from a reload without an id. updatePinnedFilters and setPinnedFilters
     * style the filter icon and the chips from it.
     */
    @SuppressLint("UseSparseArrays")
    Integer lastCalledFilter = 0;

    /**
     * Parallel lists rebuilt by setPinnedFilters: allPinnedView holds each inflated chip row and
     * allPinned the TextView inside it at the same index, tagged with the saved filter id as an
     * Integer.
     */
    ArrayList<View> allPinnedView = new ArrayList<>();
    ArrayList<TextView> allPinned = new ArrayList<>();
    /**
     * First chip row inflated, assigned only while null; scrollToAPinnedFilter measures scroll
     * offsets from its left edge.
     */
    View firstView = null;
    /**
     * Set when getAllTasks starts a request and cleared in both response callbacks. While it is
     * set, any further getAllTasks call returns without doing anything, so requests are never
     * queued.
     */
    boolean isLoadingMoreItems = false;

    /**
     * Distinct responsible names and task type names seen in the current response, each starting
     * with an "all" label. LinkedHashSet keeps insertion order, so that label stays first and
     * duplicates are stored once.
     */
    LinkedHashSet<String> setResponsaveis;
    LinkedHashSet<String> setTiposDeTarefa;

    /**
     * Inflates the layout, binds views, locks orientation, wires the search controls and starts
     * the first load. The fields reset below must be cleared here because a fragment instance can
     * outlive its view, and the new view has to start from an empty list.
     */
    @Override
    @SuppressLint("NewApi")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_virtual_gym_list_tasks_new, container, false);
        progressDialog = new ProgressBuilder(getActivity(), getString(R.string.VirtualGymTaskEditorActivity_21));
        adapter = null;
        page = null;
        pageOffset = null;
        pageSize = 25;
        totalPages = 1;
        totalTasks = 1;
        items = null;
        //get the current screen size type
        int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        // SCREENLAYOUT_SIZE_LARGE is 3 and SCREENLAYOUT_SIZE_XLARGE is 4, so large and extra-large
        // screens lock to landscape and every smaller size to portrait.
        if (screenSize >= 3) { // if the device is a tablet
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }


        // importarAssets assigns the view fields; it must run before the listeners below, which
        // use imageViewCancelSearch, inputSearch and the other bound views.
        importarAssets(rootView);
        setHasOptionsMenu(true);

        ((MainActivity) getActivity()).setActionBarTitle(getString(R.string.VirtualGymListTasksActivity_1));

        // Role, employee number, gym, access token, pinned filters and filter usage counts are all
        // read from this preferences file throughout the class.
        prefs = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        nickname = prefs.getString("nickname", "");

        // Clearing the text fires the text watcher; statusSearchCanceled set just before makes it
        // run filter() at once instead of after the one-second delay.
        imageViewCancelSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                statusSearchCanceled = true;
                inputSearch.setText("");
                hideKeyboard();
            }
        });

        final ImageView imageViewChangeSearchType = (ImageView) rootView.findViewById(R.id.imageViewChangeSearchType);
        imageViewChangeSearchType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lets the user choose what the search box matches. Each option sets typeFilter
                // and the matching hint and then closes the dialog, without running a search; the
                // new mode applies to the next query built.
                final Dialog dialog = new Dialog(getActivity(), R.style.full_screen_dialog_2);
                dialog.setCancelable(true);
                dialog.setContentView(R.layout.change_filter_type);

                final TextView textViewNameOrNum, textViewEmail, textViewPhone;
                textViewNameOrNum = (TextView) dialog.findViewById(R.id.textViewNameOrNum);
                textViewEmail = (TextView) dialog.findViewById(R.id.textViewEmail);
                textViewPhone = (TextView) dialog.findViewById(R.id.textViewPhone);

                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(v.getId() == R.id.textViewNameOrNum){
                            typeFilter = 0;
                            inputSearch.setHint(R.string.search_label_n_or_name);
                        }else if(v.getId() == R.id.textViewEmail){
                            typeFilter = 1;
                            inputSearch.setHint(R.string.search_label_email);

                        }else if(v.getId() == R.id.textViewPhone){
                            typeFilter = 2;
                            inputSearch.setHint(R.string.search_label_phone);
                        }
                        dialog.dismiss();
                    }
                };

                textViewNameOrNum.setOnClickListener(onClickListener);
                textViewEmail.setOnClickListener(onClickListener);
                textViewPhone.setOnClickListener(onClickListener);


                dialog.show();
            }
        });

        inputSearch.setHint(R.string.search_label_n_or_name);
        // Starts the load chain: the filter catalogue first, then the first page of tasks from
        // inside its success callback.
        getAllMobileFilters();

        return rootView;
    }

    private NameObserver nob;

    /**
     * The observer is registered while the fragment is visible and removed in onPause, so
     * notifications arriving in the background cause no reload; a new NameObserver is created and
     * added on each resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        MainActivity ma = (MainActivity) getActivity();
        nob = new NameObserver();
        ma.ms.addObserver(nob);
    }

    /**
     * The null checks cover an activity already gone or an onPause without a matching
     * registration.
     */
    @Override
    public void onPause() {
        super.onPause();
        MainActivity ma = (MainActivity) getActivity();
        if (ma != null && nob != null) {
            ma.ms.deleteObserver(nob);
        }
        nob = null;
    }

    /**
     * Observes MainActivity's ms through addObserver; the getActivity() check in update keeps a
     * late notification from touching the views of a detached fragment.
     */
    public class NameObserver implements Observer {
        private String name = null;

        public NameObserver() {
        }

        @Override
        public void update(Observable obj, Object arg) {
            //This avoid that this code is run after user quit the fragment
            if (getActivity() != null) {
                if (arg instanceof String) {
                    this.name = (String) arg;
                    // The observer only reacts while the fragment is attached. A String argument
                    // triggers a full reload of the filters and tasks, with the adapter, the paging
                    // state, the items and the cached filter body cleared first.
                    System.out.println("NameObserver: Name changed to " + this.name);
                    listViewTasks.setAdapter(null);
                    adapter = null;
                    page = null;
                    items = null;
                    usedJsonFilter = null;
                    getAllMobileFilters();
                } else {
                    System.out.println("NameObserver: Some other change to subject!");
                }
            }
        }
    }


    /**
     * Runs again each time invalidateOptionsMenu is called, which getTaskFilter and
     * getAllFilterByEmployeeAndTypeAux do after a catalogue load, so the add-task item follows the
     * new nTasksToCreate. action_filter2 is always hidden.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        getActivity().getMenuInflater().inflate(R.menu.tasks_menu, menu);
        menu.findItem(R.id.action_filter2).setVisible(false);

        if (nTasksToCreate == 0) {

            menu.findItem(R.id.add_task).setVisible(false);
        } else {
            menu.findItem(R.id.add_task).setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The search bar and the pinned-filter bar share the same space: showing one hides the
            // other.
            case R.id.action_search:
                if (relativeLayoutSearch.getVisibility() == View.VISIBLE) {
                    relativeLayoutSearch.setVisibility(View.GONE);
                    relativeLayoutScrollViewPinned.setVisibility(View.VISIBLE);
                } else {
                    relativeLayoutSearch.setVisibility(View.VISIBLE);
                    relativeLayoutScrollViewPinned.setVisibility(View.GONE);
                }
                return true;
            // A reload keeps the cached body and the number of loaded pages, so the same query is
            // fetched again at the same length; since no id is passed, lastCalledFilter becomes 0.
            case R.id.action_reload:
                getAllTasks(true, null);
                return true;
            case R.id.add_task:

                // Counts the selected options of the relacaoFiltrosGinasios table. The editor gets
                // a preset gym only when exactly one option is active, for example one of three
                // gyms ticked; with none or several active no currentGym extra is sent.
                int countNumberGyms = 0;
                String currentGym = "";

                for (Filtro filtro : dynamicFilterKeys.get("relacaoFiltrosGinasios")) {
                    if (filtro.active) {
                        countNumberGyms++;
                        currentGym = filtro.desc;
                    }
                }

                Intent adicionarTarefa = new Intent(getContext(), VirtualGymTaskEditorActivity.class);
                adicionarTarefa.putExtra("edit", false);

                if (countNumberGyms == 1) {
                    adicionarTarefa.putExtra("currentGym", currentGym);
                }

                // The editor receives the current time at minute precision and the caller's class
                // name. Request code 100 pairs with result 101 in onActivityResult, which reloads
                // the list.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                Date date = new Date();

                adicionarTarefa.putExtra("date", simpleDateFormat.format(date));
                adicionarTarefa.putExtra("classFrom", getClass().toString());

                startActivityForResult(adicionarTarefa, 100);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Requests the filter catalogue for the current gym, employee and role. The gym id takes two
     * lookups: ginasioActual holds a gym name, and that name is itself a preferences key holding
     * the id. The progress dialog shown here stays open on success and is dismissed by the
     * getAllTasks callback that follows.
     */
    @SuppressWarnings("ConstantConditions")
    public void getAllMobileFilters() {
        progressDialog.showProgressDialog();
        RequestParams params = new RequestParams();

        String nomeGinasio = prefs.getString("ginasioActual", "");
        String idGinasio = prefs.getString(nomeGinasio, "");

        params.put("fk_idGinasio", idGinasio);
        params.put("numFuncionario", prefs.getString("numFuncionario", ""));
        params.put("cod_cargo", prefs.getString("cod_cargo", ""));
        params.put("idAreas", 1);

        if(getActivity() != null) {
            // RestClient.currentToken is static and is set from accessToken in preferences before
            // every request in this class.
            RestClient.currentToken = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        }
        RestClient.get("apiDynamicFilters.php?method=getAllMobileFilters", params, new AsyncHttpResponseHandler() {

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
                    Integer res = jsonResponse.getInt("successGetAllMobileFilters");

                    // The editor's static task type lists are emptied or created before the result
                    // check so getTaskFilter can append to them; a failed result leaves them
                    // empty.
                    if (VirtualGymTaskEditorActivity.todosTiposTarefas != null && VirtualGymTaskEditorActivity.todosTiposTarefasDescs != null) {
                        VirtualGymTaskEditorActivity.todosTiposTarefas.clear();
                        VirtualGymTaskEditorActivity.todosTiposTarefasDescs.clear();
                    } else {
                        VirtualGymTaskEditorActivity.todosTiposTarefas = new ArrayList<>();
                        VirtualGymTaskEditorActivity.todosTiposTarefasDescs = new ArrayList<>();
                    }


                    if (res == 1) {

                        // predefined keeps its earlier value when the key is missing;
                        // lastCalledFilter follows it so the default filter's chip is shown as
                        // selected.
                        if (jsonResponse.has("predefined")) {
                            predefined = jsonResponse.getInt("predefined");
                        }
                        lastCalledFilter = predefined;

                        // updatePinnedFilters here restyles chips left from a previous load, since
                        // the bar is rebuilt later by getAllFilterByEmployeeAndTypeAux, which
                        // needs predefined set to place that chip first. getTaskFilter and
                        // getCargoFilter must fill their lists before getAllTasks, whose response
                        // handler looks rows up in filtrosTarefasKeys and filtrosCargosKeys.
                        updatePinnedFilters();

                        allFilters(jsonResponse);
                        getTaskFilter(jsonResponse);
                        getCargoFilter(jsonResponse);
                        getConfirmFilter(jsonResponse);
                        getFuncFilter(jsonResponse);
                        getAllFilterByEmployeeAndTypeAux(jsonResponse);
                        // Loads page one with the predefined saved filter, or with the dynamic
                        // filters when predefined is null.
                        getAllTasks(false, predefined);
                    } else {
                        progressDialog.dismissProgressDialog();
                        if (getActivity() != null) {
                            showAlertDialogMessage(getString(R.string.VirtualGymListTasksActivity_4), jsonResponse.getString("message"));
                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    progressDialog.dismissProgressDialog();
                    if (getActivity() != null) {
                        showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                    }

                }
            }

            @Override
            public void onFailure(int i, cz.msebera.android.httpclient.Header[] headers, byte[] bytes, Throwable throwable) {

                progressDialog.dismissProgressDialog();
                if (getActivity() != null) {
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                }

            }
        });
    }

    /*  OS FILTROS DINAMICOS PODEM GUARDAR TUDO AQUI */
    ArrayList<Integer> customFilterID;
    /**
     * Parallel lists of the user's saved filters: the label at an index belongs to the id at the
     * same index in customFilterID.
     */
    ArrayList<String> customFilterDescs;

    /**
     * Rebuilds allFilters from the allFilters array, and for each type tied to a table, a
     * tableName other than the string "null", loads that table's options through saveFilterList. A
     * table named by two types is loaded twice, the second pass clearing and refilling the same
     * list.
     */
    private void allFilters(JSONObject jsonObject) throws JSONException {
        allFilters = new ArrayList<>();
        JSONArray jsonArray = jsonObject.getJSONArray("allFilters");

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject obj = jsonArray.getJSONObject(i);
            TipoFiltros tipoFiltros = new TipoFiltros(
                    obj.getInt("idTiposFiltro"),
                    obj.getString("descricao"),
                    obj.getString("tableName"),
                    obj.getString("widgetTypeTag")
            );
            allFilters.add(tipoFiltros);
            if (!tipoFiltros.tableName.equals("null")) {
                saveFilterList(jsonObject, tipoFiltros.tableName);
            }
        }

    }

    /**
     * Fills the option list for one table from the response array of the same name. The list in
     * dynamicFilterKeys is cleared every time, while the dynamicFilter map and the
     * dynamicSelectAll flag are created only once per table, so ids missing from a new response
     * keep their old entries in dynamicFilter. Every option starts active.
     */
    @SuppressLint("UseSparseArrays")
    private void saveFilterList(JSONObject jsonObject, String tableName) throws JSONException {

        if (dynamicFilterKeys == null) {
            dynamicFilterKeys = new HashMap<>();
        }
        if (!dynamicFilterKeys.containsKey(tableName)) {
            dynamicFilterKeys.put(tableName, new ArrayList<Filtro>());
        } else {
            dynamicFilterKeys.get(tableName).clear();
        }

        if (dynamicFilter == null) {
            dynamicFilter = new HashMap<>();
        }
        if (!dynamicFilter.containsKey(tableName)) {
            dynamicFilter.put(tableName, new HashMap<Integer, Boolean>());
        }

        if (dynamicSelectAll == null) {
            dynamicSelectAll = new HashMap<>();
        }
        if (!dynamicSelectAll.containsKey(tableName)) {
            dynamicSelectAll.put(tableName, true);
        }

        if (jsonObject.has(tableName)) {
            JSONArray jsonArray = jsonObject.getJSONArray(tableName);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);

                Filtro filtro;

                // The id and label keys depend on the table; any table other than these four must
                // use the generic id and desc keys. Staff labels join nickname and number, for
                // example nick - 42, matching getFuncFilter.
                if (tableName.equals("relacaoFiltrosTipoTarefa")) {
                    Integer id = obj.getInt("idTipoTarefa");
                    String desc = obj.getString("descricao");
                    filtro = new Filtro(id, desc, true);
                    filtro.addTask = obj.getInt("podeCriar");
                    filtro.editTaskHour = obj.getInt("podeEditar");
                    filtro.editTaskEmp = obj.getInt("podeEditarResponsavel");
                    filtro.cancelTask = obj.getInt("podeCancelar");
                    filtro.reopenTask = obj.getInt("podeReabrir");
                } else if (tableName.equals("relacaoFiltrosCodCargo")) {
                    Integer id = obj.getInt("cod_cargo");
                    String desc = obj.getString("descricao");
                    filtro = new Filtro(id, desc, true);
                } else if (tableName.equals("relacaoFiltrosStatusConfirmacao")) {
                    Integer id = obj.getInt("idStatusConfirmacao");
                    String desc = obj.getString("descricao");
                    filtro = new Filtro(id, desc, true);
                } else if (tableName.equals("relacaoFiltrosFuncionarios")) {
                    Integer id = obj.getInt("numFuncionario");
                    String desc = obj.getString("nickname") + " - " + id;
                    filtro = new Filtro(id, desc, true);
                } else {
                    Integer id = obj.getInt("id");
                    String desc = obj.getString("desc");
                    filtro = new Filtro(id, desc, true);
                }

                // Each option goes into both structures, keeping the list and the selection map
                // aligned by id; a repeated id adds a second list entry but only one map entry.
                dynamicFilterKeys.get(tableName).add(filtro);
                dynamicFilter.get(tableName).put(filtro.id, filtro.active);
            }
        }

    }

    /**
     * Reads the user's saved filters into customFilterDescs and customFilterID, then rebuilds the
     * pinned bar from them and refreshes the options menu.
     */
    public void getAllFilterByEmployeeAndTypeAux(JSONObject jsonObject) throws JSONException {
        customFilterDescs = new ArrayList<>();
        customFilterID = new ArrayList<>();

        JSONArray jsonArray = jsonObject.getJSONArray("getAllFilterByEmployeeAndTypeAux");
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject obj = jsonArray.getJSONObject(i);
            customFilterDescs.add(obj.getString("descricao"));
            customFilterID.add(obj.getInt("idFiltros"));
        }

        setPinnedFilters();

        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }

    }

    /* TIPOS DE TAREFA */
    public void getTaskFilter(JSONObject jsonObject) throws JSONException {
        // Parses the task types with their permission and configuration flags and shares them:
        // filtrosTarefasKeys here, VirtualGymCalendarActivity.filtrosTarefasKeys with the same
        // Filtro objects, and a TipoTarefa plus its description in the editor's static lists.
        // These Filtro objects are separate from the ones saveFilterList keeps for the same table,
        // so selecting one does not change the other.
        filtrosTarefasKeys = new ArrayList<>();
        nTasksToCreate = 0;
        VirtualGymCalendarActivity.filtrosTarefasKeys = new ArrayList<>();
        filtroTarefas = new HashMap<>();
        JSONArray jsonArray = jsonObject.getJSONArray("relacaoFiltrosTipoTarefa");
        for (int i = 0; i < jsonArray.length(); i++) {

            JSONObject obj = jsonArray.getJSONObject(i);
            Integer id = obj.getInt("idTipoTarefa");
            String desc = obj.getString("descricao");

            Filtro filtro = new Filtro(id, desc, true);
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
            int j;
            // Empty schedule strings are skipped, so a type whose allowedSchedules array is [""]
            // ends up with an empty list.
            for (j = 0; j < allowedSchedules.length(); j++) {
                String schedules = allowedSchedules.getString(j);
                if (!schedules.equals("")) {
                    filtro.allowedSchedules.add(schedules);
                }
            }

            filtrosTarefasKeys.add(filtro);
            VirtualGymCalendarActivity.filtrosTarefasKeys.add(filtro);
            filtroTarefas.put(id, true);

            // The durations array is copied as integers into the editor's TipoTarefa; color and
            // showDateTime are read only for that object.
            JSONArray duracoesAux = obj.getJSONArray("duracoes");
            ArrayList<Integer> duracoes = new ArrayList<>();

            for (j = 0; j < duracoesAux.length(); j++) {

                duracoes.add(duracoesAux.getInt(j));
            }

            VirtualGymTaskEditorActivity.todosTiposTarefas.add(new VirtualGymTaskEditorActivity.TipoTarefa(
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
            ));

            // Only podeCriar values 1 and 2 count; with 0 on every type nTasksToCreate stays 0 and
            // the add-task item is hidden.
            if (filtro.addTask == 1 || filtro.addTask == 2) {
                nTasksToCreate++;
            }

            VirtualGymTaskEditorActivity.todosTiposTarefasDescs.add(desc);

        }

        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /* CARGOS */
    private void getCargoFilter(JSONObject jsonObject) throws JSONException {
        // Builds the role options, the description to id map in cargosId and defaultFilter for the
        // user's own role. Duplicate descriptions in cargosId keep the last id.
        filtrosCargosKeys = new ArrayList<>();
        filtroCargos = new HashMap<>();
        cargosId = new HashMap<>();
        JSONArray jsonArray = jsonObject.getJSONArray("relacaoFiltrosCodCargo");
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject obj = jsonArray.getJSONObject(i);
            Integer id = obj.getInt("cod_cargo");
            String desc = obj.getString("descricao");

            // Integer.parseInt throws NumberFormatException when the stored cod_cargo is empty or
            // not numeric, and the stored value is parsed again for every row.
            Integer cod_cargo = Integer.parseInt(prefs.getString("cod_cargo", ""));
            if (id.equals(cod_cargo)) {
                if (obj.has("defaultFilter")) {
                    defaultFilter = obj.getInt("defaultFilter");
                }
            }

            filtrosCargosKeys.add(new Filtro(id, desc, true));
            filtroCargos.put(id, true);
            cargosId.put(desc, id);
        }
    }

    /* CONFIRMACAO */
    private void getConfirmFilter(JSONObject jsonObject) throws JSONException {
        // Every confirmation status starts selected in filtroConfirm.
        filtrosConfirmKeys = new ArrayList<>();
        filtroConfirm = new HashMap<>();

        JSONArray jsonArray = jsonObject.getJSONArray("relacaoFiltrosStatusConfirmacao");
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject obj = jsonArray.getJSONObject(i);
            Integer id = obj.getInt("idStatusConfirmacao");
            String desc = obj.getString("descricao");

            filtrosConfirmKeys.add(new Filtro(id, desc, true));
            filtroConfirm.put(id, true);
        }
    }

    /* FUNC */
    private void getFuncFilter(JSONObject jsonObject) throws JSONException {
        // The staff filter is keyed by numFuncionario; funcIdToNum maps each id_funcionario to
        // that number so rows carrying the other id can be matched.
        filtrosFuncKeys = new ArrayList<>();
        filtroFunc = new HashMap<>();
        funcIdToNum = new HashMap<>();

        JSONArray jsonArray = jsonObject.getJSONArray("relacaoFiltrosFuncionarios");
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject obj = jsonArray.getJSONObject(i);
            Integer id = obj.getInt("numFuncionario");
            Integer id_funcionario = obj.getInt("id_funcionario");
            String desc = obj.getString("nickname") + " - " + id;

            filtrosFuncKeys.add(new Filtro(id, desc, true));
            filtroFunc.put(id, true);
            funcIdToNum.put(id_funcionario, id);
        }
    }

    /**
     * One task row built from getTasksByPage. Fields with initial values are optional in the
     * response and keep those defaults when the key is absent; the rest are set by the long
     * constructor.
     */
    public class ListViewItem {
        public String imagem;
        public String data_tarefa;
        public int diffDate;
        public String observacoes;
        public String tipoTarefa;
        public int idTipoTarefa;
        public int idStatusTarefa;
        public String statusTarefa;
        public int fk_numSocio;
        public String responsavel;
        public String atribuidor;
        @SuppressWarnings("unused")
        public boolean calendar;
        public String hora_tarefa;
        public String nome;
        public String numTelemovel;
        public String idTarefas;
        public String codigoTarefaExiste;
        public String ptTarefaExiste;
        public String dataHoraTarefaExiste;
        public String codigo;
        public String finalizarMobile;
        public String numFuncionarioResponsavel;
        public String cargo;
        public Integer idStatusConfirmacao;
        public Integer idLembretesTarefas;
        public String dataLembrete;
        public Integer archived;
        public String dataFimTarefa;
        public Integer fk_idAreaResponsavel;
        public Integer fk_idGinasio;
        public String tipoSocio;
        public Filtro filtro;
        public String hasApp;

        public Bitmap imagemUser;
        public Boolean edit;
        public String email;

        public Integer podeNotificar = 1;
        public Integer podeConfirmarPresenca = 0;
        public String descStatusConfirmacao = "";
        public String corStatusConfirmacao = "";
        public Integer fk_idStatusClientes = 1;
        public String descStatusCliente = "";
        public String corStatusCliente = "";
        public Integer fk_idStatusGlobalTarefas = 1;
        public String statusGlobalTarefa = "";
        public String corStatusGlobalTarefa = "";
        public Integer fk_idStatusTarefa = 1;
        public String corStatusTarefa = "";
        public Integer idOpcoesTarefaRepetitiva = 0;

        /**
         * calendar is true only for items built with this constructor; the long constructor sets
         * it false.
         */
        public ListViewItem() {
            this.calendar = true;
        }

        public ListViewItem(String imagem,
                            String data_tarefa,
                            int diffDate,
                            String observacoes,
                            String tipoTarefa,
                            int idTipoTarefa,
                            int idStatusTarefa,
                            String statusTarefa,
                            int fk_numSocio,
                            String responsavel,
                            String atribuidor,
                            String hora_tarefa,
                            String nome,
                            String numTelemovel,
                            String idTarefas,
                            String codigoTarefaExiste,
                            String ptTarefaExiste,
                            String dataHoraTarefaExiste,
                            String codigo,
                            String finalizarMobile,
                            String numFuncionarioResponsavel,
                            String cargo,
                            Integer idStatusConfirmacao,
                            Integer idLembretesTarefas,
                            String dataLembrete,
                            Integer archived,
                            String dataFimTarefa,
                            Integer fk_idAreaResponsavel,
                            Integer fk_idGinasio,
                            String tipoSocio,
                            Integer fk_idStatusGlobalTarefas,
                            String statusGlobalTarefa,
                            String corStatusGlobalTarefa,
                            Integer fk_idStatusTarefa,
                            String corStatusTarefa) {

            this.fk_idStatusGlobalTarefas = fk_idStatusGlobalTarefas;
            this.statusGlobalTarefa = statusGlobalTarefa;
            this.corStatusGlobalTarefa = corStatusGlobalTarefa;
            this.fk_idStatusTarefa = fk_idStatusTarefa;
            this.corStatusTarefa = corStatusTarefa;

            this.imagem = imagem;
            this.data_tarefa = data_tarefa;
            this.diffDate = diffDate;
            this.observacoes = observacoes;
            this.tipoTarefa = tipoTarefa;
            this.idTipoTarefa = idTipoTarefa;
            this.idStatusTarefa = idStatusTarefa;
            this.statusTarefa = statusTarefa;
            this.fk_numSocio = fk_numSocio;
            this.responsavel = responsavel;
            this.atribuidor = atribuidor;
            this.calendar = false;
            this.hora_tarefa = hora_tarefa;
            this.nome = nome;
            this.numTelemovel = numTelemovel;
            this.idTarefas = idTarefas;
            this.codigoTarefaExiste = codigoTarefaExiste;
            this.ptTarefaExiste = ptTarefaExiste;
            this.dataHoraTarefaExiste = dataHoraTarefaExiste;
            this.codigo = codigo;
            this.finalizarMobile = finalizarMobile;
            this.numFuncionarioResponsavel = numFuncionarioResponsavel;
            this.cargo = cargo;
            this.idStatusConfirmacao = idStatusConfirmacao;
            this.idLembretesTarefas = idLembretesTarefas;
            this.dataLembrete = dataLembrete;
            this.archived = archived;
            this.dataFimTarefa = dataFimTarefa;
            this.fk_idAreaResponsavel = fk_idAreaResponsavel;
            this.fk_idGinasio = fk_idGinasio;
            this.tipoSocio = tipoSocio;
        }

        public void setImagem(Bitmap imagemUser) {
            this.imagemUser = imagemUser;
        }

        public void setObservacoes(String observacoes) {
            this.observacoes = observacoes;
        }

        public void setEdit(Boolean edit) {
            this.edit = edit;
        }
    }


    /**
     * Builds the getTasksByPage body. With a saved filter id the body is only the idFiltros key,
     * leaving the server to apply that filter; without one it collects every active filter type
     * into filters and the search box into clientFilters.
     */
    public JSONObject buildJsonFilter(Integer idFiltros) throws JSONException {
        JSONObject result = new JSONObject();
        JSONObject filters = new JSONObject();
        JSONObject clientFilters; // cria o objeto clientFilters

        if (idFiltros == null) {
            JSONArray otherFilter = new JSONArray();

            if (allFilters != null) {

                for (TipoFiltros tp : allFilters) {
                    if (tp.active) {
                        // Value types go into otherFilter only when filterResult is not empty.
                        // Table types send the ids of their active options, an empty array when
                        // none is ticked or the table was never loaded.
                        if (tp.tableName.equals("null")) {
                            if (!tp.filterResult.equals("")) {
                                JSONObject object = new JSONObject();
                                object.put("fk_idTiposFiltro", tp.idTiposFiltro);
                                object.put("valor", tp.filterResult);
                                object.put("descricao", tp.descricao);
                                object.put("widgetTypeTag", tp.widgetTypeTag);

                                otherFilter.put(object);
                            }
                        } else {
                            JSONArray list = new JSONArray();

                            if (dynamicFilterKeys.containsKey(tp.tableName)) {

                                for (Filtro f : dynamicFilterKeys.get(tp.tableName)) {
                                    if (f.active) {
                                        list.put(f.id);
                                    }
                                }
                            }
                            filters.put(tp.tableName, list);
                        }
                    }
                }
            }

            searchTerm = inputSearch.getText().toString(); // guarda o que colocou
            clientFilters = new JSONObject(); // cria o objeto clientFilters
            // An integer in number-or-name mode is sent as numSocio and an integer in phone mode
            // as phoneFilter, both unchanged; any other input, including an integer in email mode,
            // becomes a pattern.
            if (!searchTerm.equals("")) {
                if (CustomListViewTasksAdapter.isValidInteger(searchTerm) && typeFilter == 0) {
                    clientFilters.put("numSocio", searchTerm);
                } else if (CustomListViewTasksAdapter.isValidInteger(searchTerm) && typeFilter == 2) {
                    clientFilters.put("phoneFilter", searchTerm);
                } else {
                    searchTerm = StringUtils.stripAccents(searchTerm); // Tira os acentos
                    String[] terms = searchTerm.toUpperCase().split(" ");// Separa o que colocou em palavras
                    // Each word becomes a lookahead, so the words may appear in any order: red box
                    // becomes ^(?=.*RED)(?=.*BOX).*$ after StringUtils.stripAccents and
                    // upper-casing. Two spaces in a row yield an empty word, whose lookahead
                    // (?=.*) matches anything.
                    StringBuilder regex = new StringBuilder("^");
                    for (String str : terms) {
                        regex.append("(?=.*" + escapeRegex(str) + ")");
                    }
                    regex.append(".*$");

                    if (typeFilter == 1) {
                        clientFilters.put("emailFilter", regex.toString());
                    } else if (typeFilter == 2) {
                        clientFilters.put("phoneFilter", regex.toString());
                    } else {
                        clientFilters.put("nameFilter", regex.toString());
                    }
                }
            }

            result.put("clientFilters", clientFilters);
            filters.put("otherFilter", otherFilter); // Mete todos os filtros dinamicos
            result.put("filters", filters);

        } else {
            // This branch sends no clientFilters, so search text plays no part; the saved-filter
            // click handlers clear the box before calling getAllTasks.
            filters.put("idFiltros", idFiltros);
            result = filters;
        }

        return result;
    }

    /**
     * Prefixes a backslash to each listed regex metacharacter so the word matches literally; a.b
     * becomes a\.b, while letters and digits pass through unchanged.
     */
    static String escapeRegex(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            if ("\\^$.|?*+()[]{}".indexOf(c) >= 0) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /* BUSCAR AS TAREFAS */
    public void getAllTasks(final Boolean reload, final Integer idFiltros) {
        // Fetches one page, or with reload true the whole loaded range again. A reload or a
        // missing page or item list marks a fresh list and resets lastCalledFilter; a plain
        // next-page call keeps it. The body comes from usedJsonFilter when set, so later pages
        // repeat the query of the first.
        if (!isLoadingMoreItems) {
            isLoadingMoreItems = true;

            if (reload || page == null || items == null) {
                if (idFiltros != null) {
                    lastCalledFilter = idFiltros;
                } else {
                    lastCalledFilter = 0;
                }
            }

            updatePinnedFilters();

            // A saved filter deactivates every filter type so the dynamic dialog starts blank;
            // displayChoosenFitler turns that filter's types back on from the response's
            // filterDetails.
            if (idFiltros != null) {
                for (TipoFiltros tp : allFilters) {
                    tp.active = false;
                }
            }

            final int leftPadding = listViewTasks.getPaddingLeft();
            final int leftRight = listViewTasks.getPaddingRight();

            // A fresh or reloaded list shows the blocking progress dialog. A next page shows the
            // small bar under the list instead, disables the list and adds 40 dp of bottom padding
            // to make room for the bar.
            if (reload || items == null) {
                if (progressDialog != null) {
                    progressDialog.showProgressDialog();
                }
            } else {
                progressBarAddMoreItems.setVisibility(View.VISIBLE);
                listViewTasks.setEnabled(false);
                if (getContext() != null) {
                    listViewTasks.setPadding(leftPadding, 0, leftRight, LayoutUtilities.dp2px(getContext(), 40));

                }

            }

                // Rebuilt on every call, including next-page calls, so these collections describe
                // only the current response while items keep growing.
                managerAreas = new HashMap<>();

                setTiposDeTarefa = new LinkedHashSet<>();
                if (getActivity() != null) {
                    // getString needs an attached activity; the literal labels are used when it is
                    // detached.
                    setTiposDeTarefa.add(getString(R.string.VirtualGymListTasksActivity_5));
                } else {
                    setTiposDeTarefa.add("Todos os tipos de tarefas");
                }


                setResponsaveis = new LinkedHashSet<>();
                if (getActivity() != null) {
                    setResponsaveis.add(getString(R.string.VirtualGymListTasksActivity_6));
                } else {
                    setResponsaveis.add("Todos os Profissionais");
                }

                JSONObject jsonParams = new JSONObject();

                try {

                    // Reusing the cached object keeps the filters of the first page; only a null,
                    // set by filter() or a saved-filter click, makes the body be built again.
                    if (usedJsonFilter != null) {
                        jsonParams = usedJsonFilter;
                    } else {
                        jsonParams = buildJsonFilter(idFiltros);
                        usedJsonFilter = jsonParams;
                    }

                    // Rows are ordered by data_tarefa, then hora_tarefa, both with sortBy 1, and
                    // ties are broken by idTarefas with sortBy 2, so page boundaries fall at the
                    // same rows on every request.
                    JSONObject pageFilters = new JSONObject();

                    JSONArray order = new JSONArray();

                    JSONObject orderAux = new JSONObject();
                    orderAux.put("key", "data_tarefa");
                    orderAux.put("sortBy", "1");
                    order.put(orderAux);

                    JSONObject orderAux1 = new JSONObject();
                    orderAux1.put("key", "hora_tarefa");
                    orderAux1.put("sortBy", "1");
                    order.put(orderAux1);

                    JSONObject orderAux2 = new JSONObject();
                    orderAux2.put("key", "idTarefas");
                    orderAux2.put("sortBy", "2");
                    order.put(orderAux2);

                    pageFilters.put("order", order);

                    // A reload refetches everything loaded so far in one request from offset 0: at
                    // page 3 it asks for 75 rows and page stays 3. A next-page call increments
                    // page and asks for 25 rows at (page - 1) * 25, so page 2 starts at offset 25.
                    if (reload) {

                        if (page == null) {
                            page = 1;
                        }

                        int numberOfItems = pageSize * page;

                        pageFilters.put("pageOffset", 0);
                        pageFilters.put("pageSize", numberOfItems);

                    } else {

                        if (page == null) {
                            page = 1;
                        } else {
                            page++;
                        }

                        pageOffset = (page - 1) * pageSize;

                        pageFilters.put("pageOffset", pageOffset);
                        pageFilters.put("pageSize", pageSize);

                    }

                    // These keys are written into the cached object itself, so every call
                    // overwrites pageFilters and the session keys on usedJsonFilter.
                    jsonParams.put("pageFilters", pageFilters);
                    jsonParams.put("fk_idGinasio", 2);
                    jsonParams.put("numFuncionario", prefs.getString("numFuncionario", ""));
                    jsonParams.put("reloadActiveEmployees", 0);
                    jsonParams.put("role", prefs.getString("cod_cargo", ""));
                    jsonParams.put("isMobile", 1);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The request needs the activity for its context and token, so nothing is sent
                // while the fragment is detached.
                if (getActivity() != null) {
                    StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");

                    RestClient.currentToken = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
                    RestClient.postJson(getContext(), Constants.BASE_URL, "apiTasks.php?method=getTasksByPage", entity, new AsyncHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                            String stringResponse = "";
                            try {
                                stringResponse = new String(response, "UTF-8");
                            } catch (UnsupportedEncodingException e1) {
                                e1.printStackTrace();
                            }

                            // Items are replaced on a fresh list or reload and otherwise appended,
                            // which is how pages accumulate in one list.
                            if (reload || items == null) {
                                items = new ArrayList<>();
                            }

                            try {
                                JSONObject getTasksByPageCounts = new JSONObject(stringResponse).getJSONObject("getTasksByPageCounts");
                                totalTasks = getTasksByPageCounts.getInt("totalTasks");

                                // totalPages is totalTasks divided by 25, rounded up: 60 tasks
                                // give 2 with remainder 10, so 3 pages.
                                totalPages = totalTasks / 25;
                                if (totalTasks % 25 > 0) {
                                    totalPages++;
                                }

                                JSONArray json_userDataArray = new JSONObject(stringResponse).getJSONArray("getTasksByPage");
                                String linkFoto;
                                for (int i = 0; i < json_userDataArray.length(); i++) {
                                    JSONObject json_dataUser = json_userDataArray.getJSONObject(i);

                                    // protected clients get no photo link
                                    linkFoto = "";
                                    if (!json_dataUser.getString("nome").equals("Protegido")) {
                                        linkFoto = "https://cdn.example/images/users/" + json_dataUser.getString("fk_numSocio") + ".jpg";
                                    }

                                    // Finds the responsible's role label in filtrosCargosKeys by
                                    // fk_cod_cargo; a role not in that list leaves the label
                                    // empty.
                                    String cargoResponsavel = "";
                                    for (Filtro f : filtrosCargosKeys) {
                                        if (f.id == json_dataUser.getInt("fk_cod_cargo")) {
                                            cargoResponsavel = f.desc;
                                            break;
                                        }
                                    }

                                    // Arguments are positional and must follow the constructor's
                                    // order; codigoTarefaExiste is always "0" and codigo always
                                    // empty here.
                                    ListViewItem listViewItem = new ListViewItem(linkFoto,
                                            json_dataUser.getString("data_tarefa"),
                                            json_dataUser.getInt("daysToTask"),
                                            json_dataUser.getString("logObservacoes"),
                                            json_dataUser.getString("descricaoTipoTarefa"),
                                            json_dataUser.getInt("fk_idTipoTarefa"),
                                            json_dataUser.getInt("fk_idStatusTarefa"),
                                            json_dataUser.getString("statusTarefa"),
                                            json_dataUser.getInt("fk_numSocio"),
                                            json_dataUser.getString("Responsavel"),
                                            json_dataUser.getString("Atribuidor"),
                                            json_dataUser.getString("hora_tarefa"),
                                            json_dataUser.getString("nome"),
                                            json_dataUser.getString("numeroTelemovel"),
                                            json_dataUser.getString("idTarefas"),
                                            "0",
                                            json_dataUser.getString("temPt"),
                                            json_dataUser.getString("temDataHora"), "",
                                            json_dataUser.getString("finalizarMobile"),
                                            json_dataUser.getString("numFuncionarioResponsavel"),
                                            cargoResponsavel,
                                            json_dataUser.getInt("fk_idStatusConfirmacao"),
                                            json_dataUser.getInt("idLembretesTarefas"),
                                            json_dataUser.getString("dataLembrete"),
                                            json_dataUser.getInt("archived"),
                                            json_dataUser.getString("dataFimTarefa"),
                                            json_dataUser.getInt("fk_idAreaResponsavel"),
                                            json_dataUser.getInt("fk_idGinasio"),
                                            json_dataUser.getString("tipoSocio"),
                                            json_dataUser.getInt("fk_idStatusGlobalTarefas"),
                                            json_dataUser.getString("statusGlobalTarefa"),
                                            json_dataUser.getString("corStatusGlobalTarefa"),
                                            json_dataUser.getInt("fk_idStatusTarefa"),
                                            json_dataUser.getString("corStatusTarefa"));

                                    if (json_dataUser.has("podeNotificar")) {
                                        listViewItem.podeNotificar = json_dataUser.getInt("podeNotificar");
                                    }
                                    if (json_dataUser.has("podeConfirmarPresenca")) {
                                        listViewItem.podeConfirmarPresenca = json_dataUser.getInt("podeConfirmarPresenca");
                                    }
                                    if (json_dataUser.has("descStatusConfirmacao")) {
                                        listViewItem.descStatusConfirmacao = json_dataUser.getString("descStatusConfirmacao");
                                    }
                                    if (json_dataUser.has("corStatusConfirmacao")) {
                                        listViewItem.corStatusConfirmacao = json_dataUser.getString("corStatusConfirmacao");
                                    }
                                    if (json_dataUser.has("fk_idStatusClientes")) {
                                        listViewItem.fk_idStatusClientes = json_dataUser.getInt("fk_idStatusClientes");
                                    }
                                    if (json_dataUser.has("descStatusCliente")) {
                                        listViewItem.descStatusCliente = json_dataUser.getString("descStatusCliente");
                                    }
                                    if (json_dataUser.has("corStatusCliente")) {
                                        listViewItem.corStatusCliente = json_dataUser.getString("corStatusCliente");
                                    }
                                    // getString on a JSON null returns the string "null", so such
                                    // values keep the default 0 instead of making getInt throw.
                                    if (json_dataUser.has("idOpcoesTarefaRepetitiva") && !json_dataUser.getString("idOpcoesTarefaRepetitiva").equals("null")) {
                                        listViewItem.idOpcoesTarefaRepetitiva = json_dataUser.getInt("idOpcoesTarefaRepetitiva");
                                    }

                                    listViewItem.email = json_dataUser.getString("email");
                                    listViewItem.hasApp = json_dataUser.getString("hasApp");

                                    // Rows whose task type is not in filtrosTarefasKeys are left
                                    // out of the list, though their responsible and type name
                                    // still enter the sets below.
                                    Filtro filtroToAdd = null;
                                    for (Filtro filtro : filtrosTarefasKeys) {
                                        if (filtro.id == json_dataUser.getInt("fk_idTipoTarefa")) {
                                            filtroToAdd = filtro;
                                            break;
                                        }
                                    }
                                    if (filtroToAdd != null) {
                                        listViewItem.filtro = filtroToAdd;
                                        items.add(listViewItem);
                                    }

                                    setResponsaveis.add(json_dataUser.getString("Responsavel"));
                                    setTiposDeTarefa.add(json_dataUser.getString("descricaoTipoTarefa"));
                                }

                                // Areas are keyed by idAreaResponsavel, so a repeated id keeps the
                                // last row's description.
                                if (new JSONObject(stringResponse).has("managerAreas")) {
                                    JSONArray managerAreasJson = new JSONObject(stringResponse).getJSONArray("managerAreas");

                                    for (int i = 0; i < managerAreasJson.length(); i++) {
                                        JSONObject row = managerAreasJson.getJSONObject(i);
                                        managerAreas.put(row.getInt("idAreaResponsavel"), new Filtro(row.getInt("idAreaResponsavel"), row.getString("descricao"), true));
                                    }
                                }

                                // filterDetails describes the query the server applied;
                                // displayChoosenFitler copies it into the filter types and options
                                // so the dynamic dialog opens with those selections.
                                if (new JSONObject(stringResponse).has("filterDetails")) {
                                    displayChoosenFitler(new JSONObject(stringResponse).getJSONObject("filterDetails"));
                                }

                                setTitle(idFiltros, totalTasks);

                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                            // The adapter is updated even after a parse error, showing whatever
                            // rows were parsed before it.
                            if (getActivity() != null) {
                                addAdapterToListView(items);
                            }

                            if (getActivity() != null && !getActivity().isFinishing() && progressDialog != null) {
                                progressDialog.dismissProgressDialog();
                            }

                            // Every success path ends here: padding, list state and the guard are
                            // restored so a later scroll can request the next page.
                            progressBarAddMoreItems.setVisibility(View.GONE);
                            listViewTasks.setEnabled(true);
                            listViewTasks.setPadding(leftPadding, 0, leftRight, 0);

                            isLoadingMoreItems = false;
                        }

                        // Restores the same loading UI as success and reports the communication
                        // error; the list keeps its current items.
                        @Override
                        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                            progressDialog.dismissProgressDialog();
                            isLoadingMoreItems = false;
                            progressBarAddMoreItems.setVisibility(View.GONE);
                            listViewTasks.setEnabled(true);
                            listViewTasks.setPadding(leftPadding, 0, leftRight, 0);
                            if (getActivity() != null) {
                                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                            }
                        }

                    });
                }

        }
    }

    /**
     * Styles the filter icon and the chips from lastCalledFilter: the icon is light when no saved
     * filter is in use, null or 0, and dark otherwise, and a chip is marked selected when its
     * Integer tag equals lastCalledFilter.
     */
    private void updatePinnedFilters() {
        imageViewFilterList.setBackgroundResource((lastCalledFilter == null || lastCalledFilter.equals(0)) ? R.drawable.circle_white : R.drawable.circle_dark_grey);
        imageViewFilterList.setImageResource((lastCalledFilter == null || lastCalledFilter.equals(0)) ? R.drawable.filtros_selec_18 : R.drawable.filtros_branco);
        for (int i = 0; i < allPinned.size(); i++) {
            TextView textView = allPinned.get(i);
            textView.setBackgroundResource(((Integer) textView.getTag()).equals(lastCalledFilter) ? R.drawable.rounded_edittext_filter_gymcolor_selected : R.drawable.rounded_edittext_filter_gymcolor_not_selected);
        }
    }

    /**
     * Writes the fixed title and the server's total count, for example 60, into the two header
     * views, only while attached.
     */
    @SuppressLint("DefaultLocale")
    private void setTitle(Integer idFiltros, int totalTasks) {
        if (getActivity() != null) {
            textViewTypeHistory.setText(getString(R.string.VirtualGymListTasksActivity_1));
            textViewTypeHistory2.setText(String.valueOf(totalTasks));
        }
    }

    /**
     * Marks active each filter type named in filterDetails. A table entry may be an array of ids
     * or a single id, where 0 means none; that table's options are then active exactly when
     * listed, in both the Filtro list and dynamicFilter. Types not found by table name are matched
     * by fk_idTiposFiltro against otherFilter rows, taking valor as filterResult.
     */
    public void displayChoosenFitler(JSONObject filterDetails) {

        try {

            for (TipoFiltros tp : allFilters) {
                if (filterDetails.has(tp.tableName)) {
                    tp.active = true;
                    ArrayList<Integer> filterList = new ArrayList<>();
                    try {
                        JSONArray filter = filterDetails.getJSONArray(tp.tableName);

                        for (int i = 0; i < filter.length(); i++) {
                            filterList.add(filter.getInt(i));
                        }

                    } catch (JSONException je) {
                        je.printStackTrace();
                        // getJSONArray fails on a plain number, so the single-id form is read
                        // here; relacaoFiltrosCodCargo set to 3 leaves only role 3 active.
                        try {
                            Integer id = filterDetails.getInt(tp.tableName);
                            if (id != 0) {
                                filterList.add(id);
                            }
                        } catch (JSONException je2) {
                            je2.printStackTrace();
                        }
                    }

                    // Tables with no loaded option list are skipped; any error in this loop is
                    // caught by the outer handler, leaving later types unprocessed.
                    List<Filtro> aux = dynamicFilterKeys.get(tp.tableName);
                    if (aux != null) {
                        for (Filtro f : aux) {
                            {
                                if (filterList != null)
                                    f.active = filterList.contains(f.id);
                                else
                                    f.active = false;

                                dynamicFilter.get(tp.tableName).put(f.id, f.active);
                            }
                        }
                    }

                } else if (filterDetails.has("otherFilter")) {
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

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Fills the saved-filter dialog: the predefined filter and the most used ones in the top
     * section, all others below, each row with a pin toggle and a default toggle. It runs again
     * after the default changes so the rows are placed anew.
     */
    private void setFilterDialogLayout(final Dialog dialog) {
        RelativeLayout relativeLayoutAdvancedSearch = (RelativeLayout) dialog.findViewById(R.id.relativeLayoutAdvancedSearch);
        TextView textViewAdvancedSearch = (TextView) dialog.findViewById(R.id.textViewAdvancedSearch);

        relativeLayoutAdvancedSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DinamicFilterDialog(confirmInterface, getActivity(), dynamicFilterKeys, dynamicFilter, allFilters).showFilterDialog();
                dialog.dismiss();
            }
        });

        // Picks up to three ids whose stored usage count is above 5. Each id is tested against
        // rank1 first and takes the first slot it beats: usages 8 then 6 give rank1 = 8 and rank2
        // = 6, while 6 then 8 overwrite rank1 with 8 and leave rank2 empty.
        Integer idRank1 = 0;
        int rank1 = 5;
        Integer idRank2 = 0;
        int rank2 = 5;
        Integer idRank3 = 0;
        int rank3 = 5;

        for (int i = 0; i < customFilterID.size(); i++) {
            int id = customFilterID.get(i);
            String tag = "filterIdUsage_" + id;
            int usage = prefs.getInt(tag, 0);

            if (usage > rank1) {
                rank1 = usage;
                idRank1 = id;
            } else if (usage > rank2) {
                rank2 = usage;
                idRank2 = id;
            } else if (usage > rank3) {
                rank3 = usage;
                idRank3 = id;
            }
        }

        ArrayList<Integer> maisUsados = new ArrayList<>();

        if (idRank1 > 0) {
            maisUsados.add(idRank1);
        }
        if (idRank2 > 0) {
            maisUsados.add(idRank2);
        }
        if (idRank3 > 0) {
            maisUsados.add(idRank3);
        }

        // With fewer than two ranked ids the first two saved filters are added, with two the first
        // one; a repeated id does no harm since placement below only checks contains.
        if (maisUsados.size() <= 1) {
            if (customFilterID.size() > 0) {
                maisUsados.add(customFilterID.get(0));
            }
            if (customFilterID.size() > 1) {
                maisUsados.add(customFilterID.get(1));
            }
        } else if (maisUsados.size() == 2) {
            if (customFilterID.size() > 0) {
                maisUsados.add(customFilterID.get(0));
            }
        }

        // One-element array so the click listeners can remember which star is currently filled;
        // predefinedFilter holds the row placed first in the top section.
        final ImageView[] predefinedFilterImageView = {null};
        View predefinedFilter = null;

        LinearLayout linearLayoutMostUsedFilters = (LinearLayout) dialog.findViewById(R.id.linearLayoutMostUsedFilters);
        ArrayList<View> mostUsedFilters = new ArrayList<>();
        LinearLayout linearLayoutOtherFilters = (LinearLayout) dialog.findViewById(R.id.linearLayoutOtherFilters);
        linearLayoutMostUsedFilters.removeAllViews();
        linearLayoutOtherFilters.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int i = 0; i < customFilterDescs.size(); i++) {
            final int id = customFilterID.get(i);
            String desc = customFilterDescs.get(i);

            View filterView = inflater.inflate(R.layout.filter_intermitiated_layout_row, null);
            final TextView textView = (TextView) filterView.findViewById(R.id.textView);
            textView.setText(desc);

            // Clearing the box fires the text watcher, which schedules a delayed filter();
            // forceSearch(false) cancels it so only the saved filter runs. The usage count stored
            // under filterIdUsage_ plus the id feeds the ranking above.
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    inputSearch.setText("");
                    forceSearch(false);
                    String tag = "filterIdUsage_" + id;
                    int usage = prefs.getInt(tag, 0);
                    usage++;
                    prefs.edit().putInt(tag, usage).apply();

                    usedJsonFilter = null;
                    getAllTasks(true, id);
                    dialog.dismiss();
                    scrollToAPinnedFilter();
                }
            });

            final ImageView imageView = (ImageView) filterView.findViewById(R.id.imageView);
            HashSet<String> aux = (HashSet<String>) prefs.getStringSet("pinnedFiltersTasks", new HashSet<String>());
            imageView.setImageResource((aux.contains(String.valueOf(id)) || Integer.valueOf(id).equals(predefined)) ? R.drawable.afixado : R.drawable.afixar);
            // The pin shows as set for pinned ids and for the predefined filter, whose pin always
            // stays set.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Integer.valueOf(id).equals(predefined)) {
                        showAlertDialogMessage(getString(R.string.warning), getString(R.string.pinned_warning));
                    } else {
                        // The set returned by getStringSet must not be modified in place. A copy
                        // of it is modified and written back here, and setPinnedFilters then
                        // rebuilds the pinned bar.
                        HashSet<String> aux = new HashSet<>(prefs.getStringSet("pinnedFiltersTasks", new HashSet<String>()));
                        if (aux.contains(String.valueOf(id))) {
                            aux.remove(String.valueOf(id));
                            imageView.setImageResource(R.drawable.afixar);
                        } else {
                            aux.add(String.valueOf(id));
                            imageView.setImageResource(R.drawable.afixado);
                        }
                        prefs.edit().putStringSet("pinnedFiltersTasks", aux).apply();
                        setPinnedFilters();
                    }
                }
            });

            final ImageView imageViewPredefined = (ImageView) filterView.findViewById(R.id.imageViewPredefined);
            imageViewPredefined.setImageResource(Integer.valueOf(id).equals(predefined) ? R.drawable.aval_quest_white : R.drawable.aval_quest_empty_white);
            imageViewPredefined.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Makes this filter the default: swaps the stars, stores the choice through
                    // LayoutUtilities.setPredefinedFilter with the employee number, rebuilds the
                    // pinned bar and redraws this dialog. Choosing the current default only shows
                    // a warning.
                    if (!Integer.valueOf(id).equals(predefined)) {
                        if (predefinedFilterImageView[0] != null) {
                            predefinedFilterImageView[0].setImageResource(R.drawable.aval_quest_empty_white);
                        }
                        imageViewPredefined.setImageResource(R.drawable.aval_quest_white);
                        predefinedFilterImageView[0] = imageViewPredefined;

                        predefined = id;
                        try {
                            LayoutUtilities.setPredefinedFilter(getContext(), 1, id, prefs.getString("numFuncionario", ""));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        setPinnedFilters();
                        setFilterDialogLayout(dialog);
                    } else {
                        showAlertDialogMessage(getString(R.string.warning), getString(R.string.predefined_warning));
                    }
                }
            });

            // The predefined row is held back so it can be added before the most used rows; every
            // other row goes to the lower section.
            if (Integer.valueOf(id).equals(predefined)) {
                predefinedFilter = filterView;
            } else if (maisUsados.contains(id)) {
                mostUsedFilters.add(filterView);
            } else {
                linearLayoutOtherFilters.addView(filterView);
            }
        }

        if (predefinedFilter != null) {
            linearLayoutMostUsedFilters.addView(predefinedFilter);
        }
        for (View v : mostUsedFilters) {
            linearLayoutMostUsedFilters.addView(v);
        }

    }

    /**
     * Opens the saved-filter list in a full-screen dialog that closes from its own close label or
     * by cancelling.
     */
    private void showAllFilters() {
        final Dialog dialog = new Dialog(getActivity(), R.style.full_screen_dialog_2);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.filter_intermitiated_layout);

        setFilterDialogLayout(dialog);

        final TextView textViewClose = (TextView) dialog.findViewById(R.id.textViewClose);
        textViewClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Binds the view fields and sets the initial selection flags; onCreateView depends on it
     * running before any of these fields are used.
     */
    public void importarAssets(View rootView) {

        imageViewCancelSearch = (ImageView) rootView.findViewById(R.id.imageViewCancelSearch);
        textViewTypeHistory = (TextView) rootView.findViewById(R.id.textViewTypeHistory);
        textViewTypeHistory2 = (TextView) rootView.findViewById(R.id.textViewTypeHistory2);
        textViewClose = (TextView) rootView.findViewById(R.id.textViewClose);
        imageViewFilterList = (ImageView) rootView.findViewById(R.id.imageViewFilterList);
        linearLayoutPinned = (LinearLayout) rootView.findViewById(R.id.linearLayoutPinned);
        horizontalScrollViewPinned = (HorizontalScrollView) rootView.findViewById(R.id.horizontalScrollViewPinned);

        // With a saved filter in use the icon opens the saved-filter list; with the dynamic
        // filters in use it opens the dynamic dialog directly.
        imageViewFilterList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lastCalledFilter != null && !lastCalledFilter.equals(0)) {
                    showAllFilters();
                } else {
                    new DinamicFilterDialog(confirmInterface, getActivity(), dynamicFilterKeys, dynamicFilter, allFilters).showFilterDialog();
                }
            }
        });

        inputSearch = (EditText) rootView.findViewById(R.id.inputSearch);
        listViewTasks = (ListView) rootView.findViewById(R.id.listTasksListView);

        relativeLayoutSearch = (RelativeLayout) rootView.findViewById(R.id.relativeLayoutSearch);
        relativeLayoutScrollViewPinned = (RelativeLayout) rootView.findViewById(R.id.relativeLayoutScrollViewPinned);
        relativeLayoutSearch.setVisibility(View.GONE);

        progressBarAddMoreItems = (ProgressBar) rootView.findViewById(R.id.progressBarAddMoreItems);
        progressBarAddMoreItems.setVisibility(View.GONE);

        dataBeenSelected = -1;
        selectAllDisp = false;
        selectAllTarefas = true;
        selectAllCargos = true;
        selectAllConfirm = true;
        selectAllFunc = true;
        selectData = false;

        filtroArquivadas = false;
        filtroNaoArquivadas = true;

        textViewClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                relativeLayoutSearch.setVisibility(View.GONE);
                relativeLayoutScrollViewPinned.setVisibility(View.VISIBLE);
            }
        });


    }

    /**
     * Rebuilds the pinned bar. The predefined filter's chip is added in a first pass, then every
     * other pinned filter in list order, so the default chip is always leftmost.
     */
    private void setPinnedFilters() {
        allPinned = new ArrayList<>();
        allPinnedView = new ArrayList<>();

        if (getActivity() != null) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            HashSet<String> aux;
            // On first use, when pinnedFiltersTasks is absent, the first two saved filters are
            // pinned and stored: ids 4, 7 and 9 give the set of 4 and 7.
            if (!prefs.contains("pinnedFiltersTasks")) {
                aux = new HashSet<>();
                for (int i = 0; i < customFilterID.size(); i++) {
                    Integer id = customFilterID.get(i);
                    aux.add(String.valueOf(id));
                    // The loop stops after index 1, so at most two ids are pinned by default.
                    if (i >= 1) {
                        break;
                    }

                }
                prefs.edit().putStringSet("pinnedFiltersTasks", aux).apply();
            } else {
                aux = (HashSet<String>) prefs.getStringSet("pinnedFiltersTasks", new HashSet<String>());
            }

            linearLayoutPinned.removeAllViews();
            for (int i = 0; i < customFilterID.size(); i++) {
                final Integer id = customFilterID.get(i);
                String desc = customFilterDescs.get(i);

                if (id.equals(predefined)) {
                    View view = inflater.inflate(R.layout.pinned_filter_col, null);
                    TextView textViewSecondPinned = (TextView) view.findViewById(R.id.textViewSecondPinned);
                    textViewSecondPinned.setText(desc);
                    textViewSecondPinned.setTag(id);
                    textViewSecondPinned.setBackgroundResource(id.equals(lastCalledFilter) ? R.drawable.rounded_edittext_filter_gymcolor_selected : R.drawable.rounded_edittext_filter_gymcolor_not_selected);

                    if (firstView == null) {
                        firstView = view;
                    }

                    // A chip click clears the search, cancels the delayed search it causes, counts
                    // the use and loads the saved filter as a fresh list.
                    textViewSecondPinned.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            inputSearch.setText("");
                            forceSearch(false);
                            String tag = "filterIdUsage_" + String.valueOf(id);
                            int usage = prefs.getInt(tag, 0);
                            usage++;
                            prefs.edit().putInt(tag, usage).apply();
                            usedJsonFilter = null;
                            getAllTasks(true, id);
                        }
                    });

                    allPinnedView.add(view);
                    allPinned.add(textViewSecondPinned);
                    linearLayoutPinned.addView(view);
                }

            }

            for (int i = 0; i < customFilterID.size(); i++) {
                final Integer id = customFilterID.get(i);
                String desc = customFilterDescs.get(i);

                // The predefined id is excluded here because the first pass already added its
                // chip.
                if (aux.contains(String.valueOf(id)) && !id.equals(predefined)) {
                    View view = inflater.inflate(R.layout.pinned_filter_col, null);
                    TextView textViewSecondPinned = (TextView) view.findViewById(R.id.textViewSecondPinned);
                    textViewSecondPinned.setText(desc);
                    textViewSecondPinned.setTag(id);
                    textViewSecondPinned.setBackgroundResource(id.equals(lastCalledFilter) ? R.drawable.rounded_edittext_filter_gymcolor_selected : R.drawable.rounded_edittext_filter_gymcolor_not_selected);

                    if (firstView == null) {
                        firstView = view;
                    }

                    textViewSecondPinned.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            inputSearch.setText("");
                            forceSearch(false);
                            String tag = "filterIdUsage_" + String.valueOf(id);
                            int usage = prefs.getInt(tag, 0);
                            usage++;
                            prefs.edit().putInt(tag, usage).apply();
                            usedJsonFilter = null;
                            getAllTasks(true, id);
                        }
                    });

                    allPinnedView.add(view);
                    allPinned.add(textViewSecondPinned);
                    linearLayoutPinned.addView(view);
                }
            }
        }
    }

    /**
     * Scrolls the bar to the chip whose tag equals lastCalledFilter; exceptions from tags or lists
     * are caught and ignored.
     */
    private void scrollToAPinnedFilter() {
        try {
            for (int i = 0; i < allPinned.size(); i++) {
                View view = allPinnedView.get(i);
                TextView textView = allPinned.get(i);
                if (((Integer) textView.getTag()).equals(lastCalledFilter)) {
                    scrollToAPinnedFilter(view);
                }
            }
        } catch (Exception e) {
        }

    }

    List<ListViewItem> items;

    /**
     * Posted so it runs after layout, when getLeft returns real positions; the offset is measured
     * from firstView, so a chip at 300 px with the first at 20 px scrolls to 280.
     */
    private void scrollToAPinnedFilter(final View viewSelected) {
        if (viewSelected != null && firstView != null) {
            horizontalScrollViewPinned.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        int x0 = firstView.getLeft();
                        int y0 = firstView.getTop();
                        int x = viewSelected.getLeft();
                        int y = viewSelected.getTop();
                        horizontalScrollViewPinned.smoothScrollTo(x - x0, y - y0);
                    } catch (Exception e) {


                    }
                }
            });
        }

    }

    /**
     * getCurrentFocus can be null when nothing has focus; the exception that follows is caught and
     * printed.
     */
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getActivity().
                getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            if (inputManager.isAcceptingText()) {
                inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a simple alert whose Ok button only closes it; it needs an attached activity for the
     * builder.
     */
    private void showAlertDialogMessage(String title, String message) {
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

    /**
     * Creates the adapter on the first load, passing setResponsaveis.size() as it stands then, and
     * later swaps in the list with updateList. Listeners are set again on every call; the text
     * watcher is removed before being added so it is registered only once.
     */
    public void addAdapterToListView(List<ListViewItem> items) {
        if (adapter == null) {
            adapter = new CustomListViewTasksAdapter(getActivity(), items, setResponsaveis.size(), this);
            listViewTasks.setAdapter(adapter);

        } else {
            adapter.updateList(items);
            adapter.notifyDataSetChanged();
        }


        listViewTasks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            private View lastView = null;

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                lastView = view;
            }
        });

        addSearchListner();

        listViewTasks.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The first test skips the callback made with no visible rows. The next page is
                // requested when the last row is visible and fewer than totalPages are loaded:
                // with 60 tasks and 3 pages, scrolling to the end at page 1 and page 2 loads more,
                // and at page 3 it stops.
                if (firstVisibleItem != 0 || visibleItemCount != 0) {
                    int lastItem = firstVisibleItem + visibleItemCount;
                    if ((lastItem == totalItemCount)) {
                        if (!isLoadingMoreItems) {
                            if (page == null) {
                                page = 1;
                            }
                            if (page != null && page < totalPages) {
                                getAllTasks(false, null);
                            }
                        }
                    }
                }
            }
        });

    }

    /**
     * Used on Enter and before saved filters: hides the keyboard, copies the text into searchTerm,
     * runs filter() when asked and always cancels a pending delayed search so it cannot run a
     * second time.
     */
    private void forceSearch(boolean search) {
        hideKeyboard();
        searchTerm = inputSearch.getText().toString();
        if (search) {
            filter();
        }
        stopDisconnectTimer();
    }

    private void addSearchListner() {
        inputSearch.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter runs the search at once and the key event is consumed; other keys pass
                // through.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    forceSearch(true);
                    return true;
                }
                return false;
            }
        });

        inputSearch.removeTextChangedListener(textWatcher);
        inputSearch.addTextChangedListener(textWatcher);
    }

    @SuppressWarnings("FieldCanBeLocal")
    private String searchTerm = "";
    boolean statusSearchCanceled = false;

    /**
     * Debounces typing: each change restarts a one-second timer that runs filter(), so three quick
     * key presses give one request a second after the last. After the cancel icon,
     * statusSearchCanceled makes the emptied text filter immediately. The cancel icon is shown
     * only while there is text.
     */
    TextWatcher textWatcher = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(Editable s) {
            imageViewCancelSearch.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
            if (search) {
                searchTerm = s.toString();
                if (statusSearchCanceled) {
                    filter();
                    stopDisconnectTimer();
                } else {
                    resetDisconnectTimer();
                }
                statusSearchCanceled = false;
            }
            search = true;
        }
    };
    boolean search = true;

    /**
     * Handler bound to the looper of the thread that creates the fragment; searchCallback runs
     * filter() through it.
     */
    private Handler searchHandler = new Handler();
    private Runnable searchCallback = new Runnable() {
        @Override
        public void run() {
            filter();
        }
    };

    /**
     * Removing before posting keeps at most one pending search, timed from the latest change.
     */
    public void resetDisconnectTimer() {
        searchHandler.removeCallbacks(searchCallback);
        searchHandler.postDelayed(searchCallback, 1000);
    }

    public void stopDisconnectTimer() {
        searchHandler.removeCallbacks(searchCallback);
    }

    /**
     * Reloads the list when request 100, used by the add-task item, returns 101, or when request
     * 600 returns 601.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                data.getIntExtra("resultFromManageUser", -1);
            }
        }

        if ((requestCode == 600) && (resultCode == 601) || ((requestCode == 100 && resultCode == 101))) {
            getAllTasks(true, null);
        }
    }

    /**
     * Posts forceToCloseTask with the task id in the query and the acting employee in the body.
     * Result 1 reloads the list; 0 shows the server's title and message when present, otherwise
     * the generic error; any other value changes nothing on screen.
     */
    public void cancelTask(String idTarefa) throws JSONException, UnsupportedEncodingException {
        progressDialog.showProgressDialog();
        JSONObject jsonParams = new JSONObject();
        jsonParams.put("numFuncionarioAtribuidor", prefs.getString("numFuncionario", " - "));

        StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");

        RestClient.postJson(getActivity(), Constants.BASE_URL, "apiTasks.php?method=forceToCloseTask&idTarefa=" + idTarefa, entity, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String stringResponse = "";
                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                if (progressDialog != null) {
                    progressDialog.dismissProgressDialog();
                }

                try {
                    String jsonData = new JSONObject(stringResponse).getString("successForceToCloseTask");
                    if (Integer.parseInt(jsonData) == 1) {
                        getAllTasks(true, null);
                    } else if (Integer.parseInt(jsonData) == 0) {
                        if (new JSONObject(stringResponse).has("message")) {
                            showAlertDialogMessage(new JSONObject(stringResponse).has("title") ? new JSONObject(stringResponse).getString("title") : "", new JSONObject(stringResponse).getString("message"));
                        } else {
                            showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                if (progressDialog != null) {
                    progressDialog.dismissProgressDialog();
                }
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
            }
        });
    }

    /**
     * Sends tasksOperation with operationType 5 both at the top level and in the single
     * updateTasksList row, which carries the task's type, client, responsible and the date and
     * hour to set. Result 1 reloads; any other result shows the server's title and message, and a
     * parse error the generic one.
     */
    public void reopenTask(Integer idTipoTarefa, String idTarefa, Integer numSocio, String numFuncionarioResponsavel, String data_tarefa, String hora_tarefa) throws JSONException {
        progressDialog.showProgressDialog();

        JSONObject jsonInput = new JSONObject();
        jsonInput.put("numFuncionarioAtribuidor", prefs.getString("numFuncionario", ""));

        JSONObject operation = new JSONObject();
        operation.put("operationType", 5);
        jsonInput.put("operation", operation);

        JSONArray updateTasksList = new JSONArray();


        JSONObject updateTasksListRow1 = new JSONObject();
        updateTasksListRow1.put("fk_idTipoTarefa", idTipoTarefa);

        updateTasksListRow1.put("fk_numSocio", numSocio);
        updateTasksListRow1.put("idTarefas", idTarefa);

        updateTasksListRow1.put("numFuncionarioResponsavel", numFuncionarioResponsavel);
        updateTasksListRow1.put("operationType", 5);
        updateTasksListRow1.put("temporaryTask", 0);

        JSONObject toUpdate = new JSONObject();
        toUpdate.put("data_tarefa", data_tarefa);
        toUpdate.put("hora_tarefa", hora_tarefa);
        updateTasksListRow1.put("toUpdate", toUpdate);
        updateTasksListRow1.put("validateTaskOperation", 1);
        updateTasksList.put(updateTasksListRow1);

        jsonInput.put("updateTasksList", updateTasksList);

        StringEntity entity = new StringEntity(jsonInput.toString(), "UTF-8");
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");
        RestClient.postJson(getActivity(), Constants.BASE_URL, "apiTasks.php?method=tasksOperation", entity, new AsyncHttpResponseHandler() {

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
                    int res = Integer.parseInt(jsonResponse.getString("successTasksOperation"));
                    if (res == 1) {
                        getAllTasks(true, null);
                        progressDialog.dismissProgressDialog();
                    } else {
                        showAlertDialogMessage(jsonResponse.getString("title"), jsonResponse.getString("message"));
                        progressDialog.dismissProgressDialog();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                    progressDialog.dismissProgressDialog();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                progressDialog.dismissProgressDialog();
            }
        });
    }

    /**
     * Flips one task's archived state: 0 sends archived 1, any other value sends 0. The list
     * changes before the server answers, and a failed call or a result other than 1 reloads from
     * the server, undoing the local change.
     */
    public void toggleArchive(ListViewItem item) throws JSONException {

        JSONObject jsonInput = new JSONObject();
        JSONArray tarefas = new JSONArray();
        tarefas.put(item.idTarefas);
        jsonInput.put("tarefas", tarefas);
        if (item.archived == 0) {
            jsonInput.put("archived", 1);
        } else {
            jsonInput.put("archived", 0);
        }

        StringEntity entity = new StringEntity(jsonInput.toString(), "UTF-8");

        //update on adapter
        if (adapter != null) {
            boolean arquivados = true, desarquivados = true;
            // Filter type 14 decides the local update: when it is inactive or its value is empty
            // both flags stay true and the row flips in place. CHB?INDEX=1, CHB?INDEX=0 or any
            // other value sets at least one flag false, so the row is removed and the total drops
            // by one.
            for (TipoFiltros filtros : allFilters) {
                if (filtros.idTiposFiltro == 14 && filtros.active) {
                    if (filtros.filterResult.equals("CHB?INDEX=1") || filtros.filterResult.equals("")) {
                        arquivados = true;
                    } else {
                        arquivados = false;
                    }

                    if (filtros.filterResult.equals("CHB?INDEX=0") || filtros.filterResult.equals("")) {
                        desarquivados = true;
                    } else {
                        desarquivados = false;
                    }
                }
            }

            if (arquivados && desarquivados) {
                if (item.archived == 0) {
                    item.archived = 1;
                } else {
                    item.archived = 0;
                }
            } else {
                ListViewItem toRemove = null;
                for (ListViewItem aux : items) {
                    if (item.idTarefas.equals(aux.idTarefas)) {
                        toRemove = aux;
                        break;
                    }
                }
                if (toRemove != null) {
                    items.remove(toRemove);
                }
                totalTasks--;
                setTitle(0, totalTasks);
            }
            adapter.notifyDataSetChanged();
        }

        RestClient.currentToken = prefs.getString("accessToken", "accessToken");
        RestClient.postJson(getActivity(), Constants.BASE_URL, "apiTasks.php?method=updateTasksArchivedStatus", entity, new AsyncHttpResponseHandler() {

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
                    int res = Integer.parseInt(jsonResponse.getString("successUpdateTasksArchivedStatus"));
                    // Any result other than 1, a parse error or a failed request shows the error
                    // and reloads the full list.
                    if (res != 1) {
                        if (jsonResponse.has("message")) {
                            showAlertDialogMessage("", jsonResponse.getString("message"));
                        } else {
                            showAlertDialogMessage("", getString(R.string.error_arquive));
                        }
                        getAllTasks(true, null);
                    }
                } catch (Exception e) {
                    showAlertDialogMessage("", getString(R.string.error_arquive));
                    getAllTasks(true, null);
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                showAlertDialogMessage("", getString(R.string.error_arquive));
                getAllTasks(true, null);
            }
        });
    }

    /**
     * Starts a new query from page one: clearing usedJsonFilter makes getAllTasks rebuild the body
     * from the current filter types and search box. While another request is still running,
     * getAllTasks returns at once and only these resets take effect.
     */
    public void filter() {
        page = null;
        items = null;
        usedJsonFilter = null;
        getAllTasks(false, null);
    }

    /**
     * Refetches the current query over all pages loaded so far, reusing the cached body.
     */
    public void updateFilter() {
        getAllTasks(true, null);
    }
}
