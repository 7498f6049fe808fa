package com.syrevan.Academia20;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.Academia20.library.Filtro;
import com.syrevan.Academia20.library.ManagerUtilities;
import com.syrevan.Academia20.library.ProgressBuilder;
import com.syrevan.Academia20.library.RestClient;
import com.syrevan.Academia20.library.TipoFiltros;
import com.syrevan.Academia20.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.Academia20.library.tokenObserver.Subject;
import com.syrevan.Academia20.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calendar fragment that loads every filter set from one server call and uses them to decide which
 * week-view events are shown and what actions each task or schedule type allows.
 */
public class VirtualGymCalendarActivity extends Fragment implements WeekView.EventClickListener, WeekView.EventLongPressListener, WeekView.EmptyViewLongPressListener, TokenObserver, ManagerUtilities.Observer  {

    private ProgressBuilder progressDialog;
    private SharedPreferences prefs;
    public WeekView mWeekView;

    Integer maxNumSocioEmployee, minNumSocioEmployee, maxNumSocioGuest, minNumSocioGuest;

    public static List<Filtro> filtrosTarefasKeys, filtrosFuncKeys, filtrosDispKeys;

    ArrayList<String> customFilterDescs;

    ArrayList<Integer> customFilterID;

    public HashMap<Integer,Boolean> filtroCargos, filtroTarefas, filtroDisp, filtroFunc, filtroConfirm;
    private List<Filtro> filtrosCargosKeys, filtrosConfirmKeys;

    public HashMap<String,Integer> cargosId;

    private ArrayList<TipoFiltros> allFilters;
    private HashMap<String,TipoFiltros> allFiltersByTableName;
    private HashMap<String, HashMap<Integer,Boolean> > dynamicFilter;
    private HashMap<String,List<Filtro>> dynamicFilterKeys;
    private HashMap<String,Boolean> dynamicSelectAll;

    private Subject mAccessTokenUtilities;
    private Integer requestToReload = null;
    private boolean filterDone = false;
    private HashMap<String, List<WeekViewEvent>> eventsFiltered = new HashMap<>();
    private Integer nTasksToCreate = 0;

    String actionBarMenu="";
    Integer currentFilter=null;
    Integer predefined = null;

    public void getAllMobileFilters(){

        progressDialog.showProgressDialog();
        RequestParams params = new RequestParams();
        String nomeGinasio = prefs.getString("ginasioActual", "");
        String idGinasio = prefs.getString(nomeGinasio, "");
        params.put("fk_idGinasio", idGinasio);
        params.put("numFuncionario",prefs.getString("numFuncionario",""));
        params.put("cod_cargo",prefs.getString("cod_cargo",""));
        params.put("idAreas",2);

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

                    // A status outside 200 to 299 is handled as an expired token. The fragment
                    // registers for the refresh, and requestToReload set to 1 marks this request
                    // as the one to repeat, then it returns before any filter state is touched.
                    if (jsonResponse.has("status")  &&  (jsonResponse.getInt("status") < 200 || jsonResponse.getInt("status") > 299)){
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymCalendarActivity.this);
                        // The progress dialog is passed on to the token refresh and is not
                        // dismissed here.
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
                    Integer res = jsonResponse.getInt("successGetAllMobileFilters");

                    // The task-type lists shared with the task editor are reset here and reset
                    // again in getTaskFilter, so a missing key between the two steps still leaves
                    // them empty rather than stale.
                    if(VirtualGymTaskEditorActivity.todosTiposTarefas != null && VirtualGymTaskEditorActivity.todosTiposTarefasDescs != null) {
                        VirtualGymTaskEditorActivity.todosTiposTarefas.clear();
                        VirtualGymTaskEditorActivity.todosTiposTarefasDescs.clear();
                    } else {
                        VirtualGymTaskEditorActivity.todosTiposTarefas = new ArrayList<>();
                        VirtualGymTaskEditorActivity.todosTiposTarefasDescs = new ArrayList<>();
                    }

                    if (res == 1) {
                        //get calendar uteys
                        minNumSocioEmployee = jsonResponse.getInt("minNumSocioEmployee");
                        maxNumSocioEmployee = jsonResponse.getInt("maxNumSocioEmployee");
                        minNumSocioGuest = jsonResponse.getInt("minNumSocioGuest");
                        maxNumSocioGuest = jsonResponse.getInt("maxNumSocioGuest");
                        // predefined sets both the current filter and the default. If it is
                        // absent, currentFilter keeps whatever value it had before, possibly null,
                        // and no custom filter title will match it.
                        if (jsonResponse.has("predefined")) {
                            currentFilter = jsonResponse.getInt("predefined");
                            predefined = jsonResponse.getInt("predefined");
                        }
                        allFilters(jsonResponse);

                        // This must run before the loop below, which reads customFilterDescs and
                        // customFilterID; both lists are rebuilt on every call.
                        getAllFilterByEmployeeAndTypeAux(jsonResponse);
                        for (int i = 0; i < customFilterDescs.size(); i++) {
                            // equals against a null currentFilter is simply false, so the
                            // action-bar title is left unchanged.
                            if (customFilterID.get(i).equals(currentFilter)) {
                                actionBarMenu = customFilterDescs.get(i);
                                if(getActivity() != null) {
                                    ((MainActivity) getActivity()).setActionBarTitle(actionBarMenu);
                                }
                                break;
                            }
                        }


                        // Order matters: getFuncFilter runs last because it marks filtering as
                        // done and redraws the week view, and that redraw relies on the maps
                        // filled by the calls before it.
                        getTaskFilter(jsonResponse);
                        getDispFilter(jsonResponse);
                        getCargoFilter(jsonResponse);
                        getConfirmFilter(jsonResponse);
                        getFuncFilter(jsonResponse);

                        // Pinned filters are applied only after all the fixed filter maps exist.
                        setPinnedFilters();
                    } else {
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

                // This runs on every path that reaches the end, including the JSON error path, so
                // the menu always reflects the custom filter list, even when that list was only
                // partly rebuilt.
                if(getActivity() != null) {
                    getActivity().invalidateOptionsMenu();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                progressDialog.dismissProgressDialog();
                if(getActivity() != null) {
                    showAlertDialogMessage(getString(R.string.no_comunication),getString(R.string.no_comunication_message));
                }
            }
        });
    }



    /**
     * Rebuilds the user's saved custom filters as two parallel lists, where index i of the
     * descriptions matches index i of the ids.
     */
    public void getAllFilterByEmployeeAndTypeAux(JSONObject jsonObject) throws JSONException{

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

    /**
     * Rebuilds the list of filter types from allFilters. Only relacaoFiltrosGabinetes starts
     * active, and a tableName of the literal string "null" gets no value list.
     */
    private void allFilters(JSONObject jsonObject) throws JSONException {

        allFilters = new ArrayList<>();
        allFiltersByTableName = new HashMap<>();
        JSONArray jsonArray = jsonObject.getJSONArray("allFilters");

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject obj = jsonArray.getJSONObject(i);

            TipoFiltros tipoFiltros = new TipoFiltros(obj.getInt("idTiposFiltro"),obj.getString("descricao"), obj.getString("tableName"),obj.getString("widgetTypeTag"));

            if(obj.getString("tableName").equals("relacaoFiltrosGabinetes"))
                tipoFiltros.active = true;

            allFilters.add(tipoFiltros);
            // A duplicate tableName keeps both entries in the list, but the map keeps only the
            // last one.
            allFiltersByTableName.put(obj.getString("tableName"), tipoFiltros);

            if(!tipoFiltros.tableName.equals("null")) {
                saveFilterList(jsonObject,tipoFiltros.tableName);
            }

        }

    }

    @SuppressLint("UseSparseArrays")
    private void saveFilterList(JSONObject jsonObject, String tableName) throws JSONException{

        if(dynamicFilterKeys == null) dynamicFilterKeys = new HashMap<>();
        if(!dynamicFilterKeys.containsKey(tableName)) dynamicFilterKeys.put(tableName,new ArrayList<Filtro>());

        if(dynamicFilter == null) dynamicFilter = new HashMap<>();
        if(!dynamicFilter.containsKey(tableName)) dynamicFilter.put(tableName, new HashMap<Integer, Boolean>());

        if(dynamicSelectAll == null) dynamicSelectAll = new HashMap<>();
        if(!dynamicSelectAll.containsKey(tableName)) dynamicSelectAll.put(tableName,true);

        // A table named in allFilters but missing from the response still gets empty containers
        // and select-all set to true.
        if(jsonObject.has(tableName)){
            JSONArray jsonArray = jsonObject.getJSONArray(tableName);

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);

                Integer id; String desc; Filtro filtro;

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
                    desc = obj.getString("nickname") + " - " + id;
                    filtro = new Filtro(id,desc,true);
                }else if (tableName.equals("relacaoFiltrosTipoHorario")){
                    id = obj.getInt("idREF_TipoHorario");
                    desc = obj.getString("descricao");
                    filtro = new Filtro(id,desc,true);
                }else{
                    id = obj.getInt("id");
                    desc = obj.getString("desc");
                    // Within this branch the table name can never be relacaoFiltrosTipoHorario,
                    // since that name is caught by the branch above, so selected is always true
                    // here.
                    boolean selected = !tableName.equals("relacaoFiltrosTipoHorario");
                    filtro = new Filtro(id,desc,selected);
                }

                dynamicFilterKeys.get(tableName).add(filtro);
                dynamicFilter.get(tableName).put(filtro.id , filtro.active);

            }

            // entrada extra para o horario bloqueado
            if(tableName.equals("relacaoFiltrosTipoHorario")){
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

        if(VirtualGymTaskEditorActivity.todosTiposTarefas != null && VirtualGymTaskEditorActivity.todosTiposTarefasDescs != null) {
            VirtualGymTaskEditorActivity.todosTiposTarefas.clear();
            VirtualGymTaskEditorActivity.todosTiposTarefasDescs.clear();
        } else {
            VirtualGymTaskEditorActivity.todosTiposTarefas = new ArrayList<>();
            VirtualGymTaskEditorActivity.todosTiposTarefasDescs = new ArrayList<>();
        }

        JSONArray jsonArray = jsonObject.getJSONArray("relacaoFiltrosTipoTarefa");

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject obj = jsonArray.getJSONObject(i);

            Integer id = obj.getInt("idTipoTarefa");
            String desc = obj.getString("descricao");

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

            for(int j=0;j<allowedSchedules.length();j++){
                String schedules = allowedSchedules.getString(j);

                // Empty strings in allowedSchedules are dropped and not stored as a schedule.
                if(!schedules.equals(""))
                    filtro.allowedSchedules.add(schedules);
            }

            filtrosTarefasKeys.add(filtro);
            filtroTarefas.put(id,true);

            // Only main tasks that show date and time can be blocked.
            if(obj.getInt("tarefaPrincipal") == 1 && obj.getInt("showDateTime") == 1){
                filtro.blockable = true;
            }

            JSONArray duracoesAux = obj.getJSONArray("duracoes");
            ArrayList<Integer> duracoes = new ArrayList<>();

            for(int j=0;j<duracoesAux.length();j++)
                duracoes.add(duracoesAux.getInt(j));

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
            // never reset here, so repeated loads add to the previous total.
            if(filtro.addTask  == 1 || filtro.addTask  == 2){
                nTasksToCreate++;
            }
        }
    }

    @SuppressLint("UseSparseArrays")
    private void getDispFilter(JSONObject jsonObject) throws JSONException{

        filtrosDispKeys = new ArrayList<>();
        filtroDisp = new HashMap<>();

        JSONArray jsonArray = jsonObject.getJSONArray("relacaoFiltrosTipoHorario");

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject obj = jsonArray.getJSONObject(i);

            Integer id = obj.getInt("idREF_TipoHorario");
            String desc = obj.getString("descricao");

            Filtro filtro = new Filtro(id, desc  ,false); //boolean active = false

            // Schedule type 3 is always read-only here: every permission flag and day limit is
            // forced to false or 0, and its podeCriar, podeEditar and podeRemover keys are never
            // read.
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
                filtro.add = convertIntToBool(obj.getInt("podeCriar"));
                filtro.edit = convertIntToBool(obj.getInt("podeEditar"));
                filtro.remove = convertIntToBool(obj.getInt("podeRemover"));
                filtro.editInt = obj.getInt("podeCriar");
                // The swap between editInt and addInt is deliberate and the comment asks for this
                // order to be kept; addInt carries podeEditar and editInt carries podeCriar, while
                // the boolean add and edit flags read the keys unswapped.
                filtro.addInt = obj.getInt("podeEditar"); //nao trocar de ordem
                filtro.removeInt = obj.getInt("podeRemover");
                filtro.addTime = obj.getInt("maxDiasCriar");
                filtro.editTime = obj.getInt("maxDiasEditar");
                filtro.removeTime = obj.getInt("maxDiasRemover");
            }

            filtrosDispKeys.add(filtro);
            filtroDisp.put(id, false);

            // Only schedule type 4 starts switched on; every other type from the server starts
            // hidden until the user enables it.
            if(id == 4){
                filtro.active = true;
                filtroDisp.put(id, true);
            }
        }

        // entrada extra para o horario bloqueado
        Integer id = 1000000;
        // getString needs an attached activity, so a detached fragment gets an empty label for the
        // blocked entry instead of an exception.
        String desc = (getActivity() != null) ? getString(R.string.VirtualGymCalendarActivity_11) : "";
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

        cargosId = new HashMap<String,Integer>();

        JSONArray jsonArray = jsonObject.getJSONArray("relacaoFiltrosCodCargo");

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject obj = jsonArray.getJSONObject(i);

            Integer id = obj.getInt("cod_cargo");
            String desc = obj.getString("descricao");

            filtrosCargosKeys.add(new Filtro(id,desc,true));
            filtroCargos.put(id,true);

            // A duplicate description keeps only the last cod_cargo.
            cargosId.put(desc,id);
        }

    }

    private void getConfirmFilter(JSONObject jsonObject) throws JSONException{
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

    /**
     * Loads the employee filters, then marks filtering as complete and drops the cached events for
     * the visible week so the view fetches them again.
     */
    private void getFuncFilter(JSONObject jsonObject) throws JSONException{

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

        filterDone = true;

        Calendar cal = mWeekView.getFirstVisibleDay();
        // Before the week view has laid out its days there is no first visible day, so the current
        // date is used; only in this case is the progress dialog dismissed here.
        if (cal == null) {
            cal = Calendar.getInstance();
            progressDialog.dismissProgressDialog();
        }

        Integer m = cal.get(Calendar.WEEK_OF_YEAR);
        // The cache key joins the year and the week number with no separator, for example 2024 and
        // week 5 give "20245", so it can match the key for 2020 and week 245 style values only by
        // coincidence of digits.
        String mounth =  "" +  cal.get(Calendar.YEAR) + m;

        eventsFiltered.remove(mounth);
        mWeekView.notifyDatasetChanged();

    }

}
