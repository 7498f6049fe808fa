/*
 * Shows a paged, filterable list of gym clients in a support-library fragment and opens per-client
 * actions from it. Creating the view first loads the employee's saved filters, filter types and
 * option lists from the server. It then builds the pinned filter strip and requests the first page
 * of clients. Later list requests come from pinned chips, the filter dialogs, the search box, the
 * menu and scrolling, and all of them go through getCustomersByPage, which joins a cached filter
 * body with paging and sort fields. Usage counts and pinned ids persist in SharedPreferences, and
 * a reply with a failing status triggers a token refresh whose observer callback repeats the
 * request.
 */
package com.syrevan.Academia20;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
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
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.Academia20.library.Constants;
import com.syrevan.Academia20.library.CustomListViewUsersAdapter;
import com.syrevan.Academia20.library.DinamicFilterDialog;
import com.syrevan.Academia20.library.Filtro;
import com.syrevan.Academia20.library.LayoutUtilities;
import com.syrevan.Academia20.library.LoginUtilities;
import com.syrevan.Academia20.library.ManagerUtilities;
import com.syrevan.Academia20.library.ProgressBuilder;
import com.syrevan.Academia20.library.RestClient;
import com.syrevan.Academia20.library.StringUtils;
import com.syrevan.Academia20.library.TipoFiltros;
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
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TokenObserver so a token refresh can replay the request that failed, and
 * ManagerUtilities.Observer so the start-plan option can lead on to the exercise list through
 * genericOperation.
 */
public class VirtualGymListUsersActivity extends Fragment
        implements TokenObserver,  ManagerUtilities.Observer {

    /**
     * Inquiry type descriptions that become extra rows in the client options menu when
     * LoginUtilities.newInquiry is set; static, so every instance shares them, and they are filled
     * only while the list is empty, which keeps repeated filter loads from adding duplicates.
     */
    public static ArrayList<String> extraOptions;
    /**
     * Maps each description in extraOptions to its idTipoQuestionario; the options menu looks a
     * row's label up here to tell inquiry rows apart and to pass the id on to the inquiry history
     * screen.
     */
    public static HashMap<String, Integer> extraOptionsMap;
    /**
     * Shown before each network call in this fragment and dismissed in the reply handlers, on
     * success, parse error and failure alike.
     */
    public ProgressBuilder progressDialog;
    View rootView;
    SharedPreferences prefs;

    //Layout Ids
    private ListView listViewUsers;
    private EditText inputSearch;
    RelativeLayout relativeLayoutSearch;
    private String nickname;
    /**
     * Static flag, settable from outside this fragment: the list reloads when it next resumes.
     */
    public static boolean reloadOnResume = false;
    /**
     * Which request to repeat after a token refresh succeeds: 6 repeats getAllMobileFilters and 5
     * repeats getTaskTypes. onTokenChange sets it back to null once the request is replayed.
     */
    private Integer requestToReload = null;
    /**
     * Read from every successful client page reply and handed to each new adapter, so it always
     * reflects the last reply.
     */
    private boolean canUpdateManagers = false;
    HorizontalScrollView horizontalScrollView;
    LinearLayout linearLayoutPinned;
    TextView textViewClose;
    TextView textViewTypeHistory;
    TextView textViewTypeHistory2;
    ImageView imageViewFilterList;
    ImageView imageViewChangeSearchType;
    ImageView imageViewCancelSearch;

    //Dynamic filter variables
    Integer predefined = null;
    /**
     * Description and id of the saved filters tagged own_clients_filter and func_clients_filter;
     * the ids fill empty places in the most-used section of the saved-filter chooser.
     */
    String own_clients_filter = null;
    Integer own_clients_filterId = null;
    String func_clients_filter = null;
    Integer func_clients_filterId = null;
    /**
     * Parallel lists rebuilt by setPinnedFilters: the inflated chip and its text view sit at the
     * same index, and the text view's tag holds the filter id that scrolling and highlighting
     * compare with lastCalledFilter.
     */
    ArrayList<View> allPinnedView = new ArrayList<>();
    ArrayList<TextView> allPinned = new ArrayList<>();
    /**
     * The first chip ever added to the strip; scrolling measures a chip's offset from it. It is
     * set only while null, so later strip rebuilds keep the first one.
     */
    View firstView = null;

    //Pagination
    Integer page;
    Integer pageOffset;
    /**
     * True from the moment a client request is sent until its reply or failure is handled, so the
     * scroll listener can't start a second load while one is pending.
     */
    boolean isLoadingMoreItems = false;
    /**
     * Rows per page. A reply with fewer rows than this sets lastPage, which stops the scroll
     * listener from asking for more.
     */
    int pageSize = 25;
    private boolean lastPage = false;
    /**
     * Id of the saved filter now applied; 0 means the list comes from the dynamic filter dialog or
     * the search box. The filter icon and the chip highlight both follow this value.
     */
    @SuppressLint("UseSparseArrays") Integer lastCalledFilter = 0;

    /**
     * The token utility singleton, kept while this fragment is registered on it as an observer.
     */
    private Subject mAccessTokenUtilities;

    CustomListViewUsersAdapter adapter;
    /**
     * Descriptions and ids of the employee's saved filters, kept in step by index; both are
     * rebuilt together in getAllFilterByEmployeeAndTypeAux, and every loop over them relies on
     * equal lengths.
     */
    ArrayList<String> customFilterDescs;
    ArrayList<Integer> customFilterID;
    /**
     * Filter types from the server. active marks the types in use; types whose tableName is the
     * text "null" have no option table and carry their value in filterResult instead.
     */
    private ArrayList<TipoFiltros> allFilters;
    /**
     * The next three maps are keyed by a filter type's tableName: dynamicFilterKeys holds the
     * selectable options, dynamicFilter maps each option id to its selected flag, and
     * dynamicSelectAll starts true for every table.
     */
    private HashMap<String, List<Filtro>> dynamicFilterKeys;
    private HashMap<String, HashMap<Integer, Boolean>> dynamicFilter;
    private HashMap<String, Boolean> dynamicSelectAll;
    private String ClientFilter;
    /**
     * Rows behind the list. Callers set it to null before applying a different filter, so the next
     * request starts a fresh list instead of appending.
     */
    List<ListViewItem> items;
    /**
     * Row last tapped in the list; genericOperation reads its numSocio after an action started
     * from the options menu.
     */
    ListViewItem selectedItem;

    /**
     * Handed to every DinamicFilterDialog: confirming rebuilds the filter body from the dialog's
     * selections and reloads, while going back reopens the saved-filter chooser.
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
     * Text last read from the search box by buildJsonFilter; after a text search it holds the
     * accent-stripped form.
     */
    String searchTerm = "";

    /**
     * Filter body reused by later requests. Each caller that changes the filter sets it to null
     * first, so getCustomersByPage builds a new one, while paging, refresh and resume keep the
     * cached body.
     */
    public JSONObject usedJsonFilter = null;
    /**
     * Search mode chosen in the search-type dialog: 0 for name or client number, 1 for email, 2
     * for phone.
     */
    int typeFilter = 0;
    /**
     * Set by the clear-search button so the text change it causes runs filter at once instead of
     * waiting for the search delay; the text watcher resets it after each change.
     */
    boolean statusSearchCanceled = false;

    private TextWatcher searchTextWatcher;

    /**
     * Delayed search: each edit reposts searchCallback one second ahead, so filter runs only after
     * typing has paused for that long.
     */
    private Handler searchHandler = new Handler();
    private Runnable searchCallback = new Runnable() {
        @Override
        public void run() {
            filter();
        }
    };

    /**
     * State for adding a task to a client: set from the options menu, read by addTask and
     * getTaskTypes, and cleared by addTask once the task editor is started.
     */
    boolean openAddTaskOnSucess = false;
    Integer numSocio = null;
    String nome = "";

    /**
     * Binds the layout's views to fields and wires the search-type chooser, the filter icon and
     * the search close button. Later methods use these fields, so this must run before the first
     * request; onCreateView calls it only on the size and orientation path that goes on to load
     * the list.
     */
    public void importarAssets(View rootView){

        // Fills the prefs field that setPinnedFilters, setFilterDialogLayout, getCustomersByPage
        // and the options menu read.
        prefs = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        //Assets
        inputSearch = (EditText) rootView.findViewById(R.id.inputSearch);
        imageViewChangeSearchType = rootView.findViewById(R.id.imageViewChangeSearchType);
        horizontalScrollView = rootView.findViewById(R.id.horizontalScrollView);
        linearLayoutPinned = rootView.findViewById(R.id.linearLayoutPinned);
        textViewClose = rootView.findViewById(R.id.textViewClose);
        imageViewCancelSearch = rootView.findViewById(R.id.imageViewCancelSearch);
        imageViewChangeSearchType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The search-type dialog only changes the mode and hint; the text already typed is
                // searched with the new mode the next time filter runs.
                final Dialog dialog = new Dialog(getActivity(), R.style.full_screen_dialog_2);
                dialog.setCancelable(true);
                dialog.setContentView(R.layout.change_filter_type);
                TextView textViewNameOrNum = dialog.findViewById(R.id.textViewNameOrNum);
                TextView textViewEmail = dialog.findViewById(R.id.textViewEmail);
                TextView textViewPhone = dialog.findViewById(R.id.textViewPhone);
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(view.getId() == R.id.textViewNameOrNum){
                            typeFilter = 0;
                            inputSearch.setHint(R.string.search_label_n_or_name);
                        } else if (view.getId() == R.id.textViewEmail) {
                            typeFilter = 1;
                            inputSearch.setHint(R.string.search_label_email);
                        } else if (view.getId() == R.id.textViewPhone) {
                            typeFilter = 2;
                            inputSearch.setHint(R.string.search_label_phone);
                        }
                        dialog.dismiss();
                    }
                };
                textViewNameOrNum.setOnClickListener(listener);
                textViewEmail.setOnClickListener(listener);
                textViewPhone.setOnClickListener(listener);
                dialog.show();
            }
        });
        // The default hint matches the default typeFilter of 0.
        inputSearch.setHint(R.string.search_label_n_or_name);
        TabHost tabhost = (TabHost) rootView.findViewById(R.id.tabHost2);
        listViewUsers = (ListView) rootView.findViewById(R.id.listUsersListView);
        //Search
        relativeLayoutSearch = (RelativeLayout) rootView.findViewById(R.id.relativeLayoutSearch);
        // The search bar starts hidden. The menu's search action and the close text swap it with
        // the pinned strip, so only one of the two shows at a time.
        relativeLayoutSearch.setVisibility(View.GONE);
        //Dynamic variables
        textViewTypeHistory = rootView.findViewById(R.id.textViewTypeHistory);
        textViewTypeHistory2 = rootView.findViewById(R.id.textViewTypeHistory2);

        imageViewFilterList = rootView.findViewById(R.id.imageViewFilterList);
        imageViewFilterList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no saved filter applied, lastCalledFilter null or 0, the icon opens the
                // dynamic filter dialog directly; otherwise it opens the saved-filter chooser,
                // whose advanced search row reaches the same dialog.
                if(lastCalledFilter == null || lastCalledFilter.equals(0)) {
                    new DinamicFilterDialog(confirmInterface, getActivity(), dynamicFilterKeys, dynamicFilter, allFilters).showFilterDialog();
                } else{
                    showAllFilters();
                }
            }
        });

        textViewClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing the search bar keeps the typed text and the list as they are; only the
                // visibility changes.
                relativeLayoutSearch.setVisibility(View.GONE);
                horizontalScrollView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Opens the saved-filter chooser as a full-screen dialog; setFilterDialogLayout fills its
     * sections, and the close text dismisses it without changing the list.
     */
    private void showAllFilters(){
        final Dialog dialog = new Dialog(getActivity(), R.style.full_screen_dialog_2);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.filter_intermitiated_layout);
        setFilterDialogLayout(dialog);
        TextView textViewClose = dialog.findViewById(R.id.textViewClose);
        textViewClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Fills the chooser's two sections from customFilterID and customFilterDescs, using the usage
     * counts in prefs. Marking a new predefined filter calls it again on the same dialog, which is
     * why both containers are emptied before rows are added.
     */
    private void setFilterDialogLayout(final Dialog dialog){
        RelativeLayout relativeLayoutAdvancedSearch = dialog.findViewById(R.id.relativeLayoutAdvancedSearch);
        TextView textViewAdvancedSearch = dialog.findViewById(R.id.textViewAdvancedSearch);
        relativeLayoutAdvancedSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Advanced search replaces this chooser with the dynamic filter dialog, which
                // receives the same option maps and filter types.
                new DinamicFilterDialog(confirmInterface, getActivity(), dynamicFilterKeys, dynamicFilter, allFilters).showFilterDialog();
                dialog.dismiss();
            }
        });

        // Tracks the three ids with the highest stored usage counts. Each rank starts at 5, so a
        // filter must have been chosen more than five times to rank, and an id of 0 marks a rank
        // still empty.
        Integer idRank1 = 0;
        int rank1 = 5;
        Integer idRank2 = 0;
        int rank2 = 5;
        Integer idRank3 = 0;
        int rank3 = 5;
        // With counts id7=10, id3=8 and id9=12 read in that order: 7 takes rank 1; 3 fails rank 1
        // but beats 5 and takes rank 2; 9 beats 10, pushing 7 to rank 2 and 3 to rank 3, leaving
        // 9, 7, 3. Equal counts don't displace, so an earlier id keeps its place.
        for(int i=0; i<customFilterID.size(); i++){
            int id = customFilterID.get(i);
            String tag = "filterIdUsage_" + id;
            // Counts are stored per id under "filterIdUsage_" plus the id, and every chooser or
            // chip click adds one.
            int usage = prefs.getInt(tag, 0);

            // Each id takes the first rank it beats and moves the lower ranks down one.
            if(usage > rank1) {
                rank3 = rank2;
                idRank3 = idRank2;
                rank2 = rank1;
                idRank2 = idRank1;
                rank1 = usage;
                idRank1 = id;
                continue;
            } else if(usage > rank2){
                rank3 = rank2;
                idRank3 = idRank2;
                rank2 = usage;
                idRank2 = id;
                continue;
            }else if(usage > rank3){
                rank3 = usage;
                idRank3 = id;
            }
        }

        // Ranked ids in rank order, skipping empty ranks.
        ArrayList<Integer> maisUsados = new ArrayList<>();
        if(idRank1 > 0){
            maisUsados.add(idRank1);
        }

        if(idRank2 > 0){
            maisUsados.add(idRank2);
        }

        if(idRank3 > 0){
            maisUsados.add(idRank3);
        }

        // Fewer than three ranked ids are padded: with none or one, both the own-clients and the
        // employees'-clients filter ids are added; with two, only the own-clients id.
        if(maisUsados.size() == 0 || maisUsados.size() == 1){
            maisUsados.add(own_clients_filterId);
            maisUsados.add(func_clients_filterId);
        }else if(maisUsados.size() == 2){
            maisUsados.add(own_clients_filterId);
        }

        View predefinedFilter = null;
        // A one-element array, so the click listeners created in the loop can change which row's
        // icon carries the predefined mark.
        final ImageView[] predefinedFilterImageView = {null};
        LinearLayout linearLayoutMostUsedFilters = dialog.findViewById(R.id.linearLayoutMostUsedFilters);
        ArrayList<View> mostUsedFilters = new ArrayList<>();
        LinearLayout linearLayoutOtherFilters = dialog.findViewById(R.id.linearLayoutOtherFilters);

        // Both containers are emptied because this method also runs on a dialog it has filled
        // before.
        linearLayoutMostUsedFilters.removeAllViews();
        linearLayoutOtherFilters.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Builds one row per saved filter, with a label that applies it, a pin toggle and a
        // predefined marker.
        for(int i=0; i<customFilterDescs.size(); i++){

            final int id = customFilterID.get(i);
            final String desc = customFilterDescs.get(i);
            final View filterView = inflater.inflate(R.layout.filter_intermitiated_layout_row, null);
            TextView textView = (TextView) filterView.findViewById(R.id.textView);
            textView.setText(desc);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Choosing a filter adds one use to its count, drops the rows and the cached
                    // filter body, reloads with this saved filter id and closes the chooser;
                    // scrollToAPinnedFilter then scrolls the strip to its chip when the filter is
                    // pinned.
                    String tag = "filterIdUsage_" + id;
                    int usage = prefs.getInt(tag, 0);
                    usage++;
                    prefs.edit().putInt(tag, usage).apply();
                    items = null;
                    usedJsonFilter = null;
                    getCustomersByPage(true, id);
                    dialog.dismiss();
                    scrollToAPinnedFilter();
                }
            });

            final ImageView imageView = (ImageView) filterView.findViewById(R.id.imageView);
            HashSet<String> aux = (HashSet<String>) prefs.getStringSet("pinnedFiltersUsers", new HashSet<String>());
            int imageResource = R.drawable.afixar;
            // The pin icon shows as pinned when the id is in the stored set or is the predefined
            // filter, since the strip always shows the predefined filter.
            if(aux.contains(String.valueOf(id)) || Integer.valueOf(id).equals(predefined)){
                imageResource = R.drawable.afixado;
            }
            imageView.setImageResource(imageResource);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The predefined filter can't be unpinned; tapping its pin only shows a
                    // warning.
                    if(Integer.valueOf(id).equals(predefined)){
                        showAlertDialogMessage(getString(R.string.warning), getString(R.string.pinned_warning));
                    } else {
                        // Edits a copy of the set read from prefs and then writes it back under
                        // the same key.
                        HashSet<String> aux = new HashSet<>(prefs.getStringSet("pinnedFiltersUsers", new HashSet<String>()));
                        if (aux.contains(String.valueOf(id))) {
                            aux.remove(String.valueOf(id));
                            imageView.setImageResource(R.drawable.afixar);
                        } else {
                            aux.add(String.valueOf(id));
                            imageView.setImageResource(R.drawable.afixado);
                        }
                        // Saving the changed set and then rebuilding the strip makes the chip
                        // appear or vanish at once.
                        prefs.edit().putStringSet("pinnedFiltersUsers", aux).apply();
                        setPinnedFilters();
                    }
                }
            });

            final ImageView imageViewPredefined = (ImageView) filterView.findViewById(R.id.imageViewPredefined);
            int predefinedImage = R.drawable.aval_quest_empty_white;
            if(Integer.valueOf(id).equals(predefined)){
                predefinedImage = R.drawable.aval_quest_white;
            }
            imageViewPredefined.setImageResource(predefinedImage);
            imageViewPredefined.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Marking a new predefined filter clears the mark on the previous row, passes
                    // the choice with area 3 and the employee number to
                    // LayoutUtilities.setPredefinedFilter, rebuilds the strip, and rebuilds this
                    // dialog so the row moves to the top of the first section.
                    if(!Integer.valueOf(id).equals(predefined)) {
                        if(predefinedFilterImageView[0] != null){
                            predefinedFilterImageView[0].setImageResource(R.drawable.aval_quest_empty_white);
                        }
                        imageViewPredefined.setImageResource(R.drawable.aval_quest_white);
                        predefinedFilterImageView[0] = imageViewPredefined;
                        predefined = id;
                        try {
                            LayoutUtilities.setPredefinedFilter(getContext(), 3, id, prefs.getString("numFuncionario", ""));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        setPinnedFilters();
                        setFilterDialogLayout(dialog);
                    } else{
                        // Tapping the mark of the filter that is already predefined only shows a
                        // warning.
                        showAlertDialogMessage(getString(R.string.warning), getString(R.string.predefined_warning));
                    }
                }
            });


            // Each row goes to one place: the predefined filter is held back to lead the first
            // section, most-used ids follow it there in list order rather than rank order, and
            // every other filter goes to the second section.
            if(Integer.valueOf(id).equals(predefined)){
                predefinedFilter = filterView;
                predefinedFilterImageView[0] = imageViewPredefined;
            }else if(maisUsados.contains(id)){
                mostUsedFilters.add(filterView);
            }else{
                linearLayoutOtherFilters.addView(filterView);
            }
        }

        // Added after the loop so the predefined filter sits above the most-used rows.
        if(predefinedFilter!= null) {
            linearLayoutMostUsedFilters.addView(predefinedFilter);
        }

        for (View v : mostUsedFilters){
            linearLayoutMostUsedFilters.addView(v);
        }

    }

    /**
     * Builds the fragment's view, shows the progress dialog, resets paging and filter state, and
     * starts the chain of requests that ends with the first client page.
     */
    @SuppressLint("NewApi")
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.list_users_listview_new, container, false);

        //Show progress dialog
        progressDialog = new ProgressBuilder(getActivity(), getString(R.string.VirtualGymTaskEditorActivity_21));
        progressDialog.showProgressDialog();

        //Reset Variables
        allFilters = null;
        dynamicFilterKeys = null;
        dynamicFilter = null;
        dynamicSelectAll = null;
        adapter = null;
        page = null;
        pageOffset = null;
        pageSize = 25;
        items = null;
        lastPage = false;
        reloadOnResume = false;

        //Check screen layout
        if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE){
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                return rootView;
            }
        }
        else{
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                return rootView;
            }
        }

        setHasOptionsMenu(true);

        //Set all assets
        importarAssets(rootView);

        //Set nickname to default Filter
        SharedPreferences prefs = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        nickname = prefs.getString("nickname","");


        //Set nomeLabel on Actionbar
        ((MainActivity) getActivity()).setActionBarTitle(getString(R.string.VirtualGymListUsersActivity_2_1));

        //Get Filters
        getAllMobileFilters();

        //Set listener onCancelSearch
        imageViewCancelSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before clearing the text, so the watcher sees it and filters at
                // once with an empty search.
                statusSearchCanceled = true;
                inputSearch.setText("");
                hideKeyboard();
            }
        });

        hideKeyboard();

        return rootView;
    }

    /**
     * Requests the employee's filter types, option lists, saved filters, predefined filter and
     * inquiry types; a successful reply goes on to request the first client page.
     */
    public void getAllMobileFilters() {
        RequestParams params = new RequestParams();

        SharedPreferences prefs = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        String nomeGinasio = prefs.getString("ginasioActual", "");
        // The gym id is stored in prefs under a key equal to the current gym's name.
        String idGinasio = prefs.getString(nomeGinasio, "");

        params.put("fk_idGinasio", idGinasio);
        params.put("numFuncionario", prefs.getString("numFuncionario", ""));
        params.put("cod_cargo", prefs.getString("cod_cargo", ""));
        params.put("idAreas", 3);
        // The saved access token is copied into RestClient.currentToken before each request in
        // this fragment.
        RestClient.currentToken = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("apiDynamicFilters.php?method=getAllMobileFilters", params, new AsyncHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String stringResponse = "";
                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    if (jsonResponse.has("status")) {
                        // A reply whose status field lies outside 200 to 299 starts a token
                        // refresh with this fragment as observer and code 6, and returns;
                        // onTokenChange repeats this request once a new token exists.
                        if (jsonResponse.getInt("status") < 200 || jsonResponse.getInt("status") > 299) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymListUsersActivity.this);
                            requestToReload = 6;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(), getContext(), null);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    // A reply with no parseable status object falls through to the normal parse
                    // below.
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    // A missing success key throws JSONException, which leads to the communication
                    // error dialog in the catch below.
                    Integer res = jsonResponse.getInt("successGetAllMobileFilters");

                    if(extraOptions == null) {
                        extraOptions = new ArrayList<>();
                    }
                    if(extraOptionsMap == null){
                        extraOptionsMap = new HashMap<>();
                    }
                    // Inquiry types are read only while extraOptions is empty, and a reply without
                    // the inquiry types key adds none.
                    if(extraOptions.size() == 0) {
                        JSONArray getAllInquiryTypesByTypeOfEvaluation = new JSONArray();
                        if(new JSONObject(stringResponse).has("getAllInquiryTypesByTypeOfEvaluation")) {
                            getAllInquiryTypesByTypeOfEvaluation = new JSONObject(stringResponse).getJSONArray("getAllInquiryTypesByTypeOfEvaluation");
                        }
                        for (int i = 0; i < getAllInquiryTypesByTypeOfEvaluation.length(); i++) {
                            Integer idTipoQuestionario = getAllInquiryTypesByTypeOfEvaluation.getJSONObject(i).getInt("idTipoQuestionario");
                            String descricao = getAllInquiryTypesByTypeOfEvaluation.getJSONObject(i).getString("descricao");
                            extraOptions.add(descricao);
                            extraOptionsMap.put(descricao, idTipoQuestionario);
                        }
                    }


                    // Empties the task editor's static task-type lists, so the next add-task from
                    // the options menu finds them empty and fetches them with getTaskTypes first.
                    if(VirtualGymTaskEditorActivity.todosTiposTarefas != null && VirtualGymTaskEditorActivity.todosTiposTarefasDescs != null){
                        VirtualGymTaskEditorActivity.todosTiposTarefas.clear();
                        VirtualGymTaskEditorActivity.todosTiposTarefasDescs.clear();
                    } else {
                        VirtualGymTaskEditorActivity.todosTiposTarefas = new ArrayList<VirtualGymTaskEditorActivity.TipoTarefa>();
                        VirtualGymTaskEditorActivity.todosTiposTarefasDescs = new ArrayList<String>();
                    }

                    // Order matters: allFilters builds the filter types and option maps, the saved
                    // filters build the strip, lastCalledFilter takes the predefined id before the
                    // icon update, and the first page is then requested with the predefined
                    // filter. reload is false here, so page goes from null to 1 and
                    // lastCalledFilter isn't overwritten inside getCustomersByPage.
                    if (res == 1) {
                        // predefined is left unchanged if the key is missing.
                        if(jsonResponse.has("predefined")) {
                            predefined = jsonResponse.getInt("predefined");
                        }
                        allFilters(jsonResponse);
                        getAllFilterByEmployeeAndTypeAux(jsonResponse);
                        lastCalledFilter = predefined;
                        updatePinnedFilters();
                        getCustomersByPage(false, predefined);
                    } else {
                        if (getActivity() != null) {
                            // On a failure flag the progress dialog stays shown; only the server's
                            // message is displayed.
                            showAlertDialogMessage(getString(R.string.VirtualGymListTasksActivity_4), jsonResponse.getString("message"));
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // Any parse error in the main reply dismisses the progress dialog and shows
                    // the communication error.
                    progressDialog.dismissProgressDialog();
                    if (getActivity() != null) {
                        showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                    }
                }
            }

            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                progressDialog.dismissProgressDialog();
                if (getActivity() != null) {
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                }
            }
        });
    }

    /**
     * Writes the fixed section title and the client total taken from the reply.
     */
    private void setFitlerButtons(Integer id, Integer total){
        if(getActivity() != null) {
            textViewTypeHistory.setText(getString(R.string.title_section1));
            textViewTypeHistory2.setText(String.valueOf(total));
        }
    }

    /**
     * Rebuilds the saved-filter lists from the reply, index for index, and records the ids tagged
     * as the own-clients and employees'-clients filters; if a tag appears more than once, the last
     * one wins.
     */
    public void getAllFilterByEmployeeAndTypeAux(JSONObject jsonObject)throws JSONException{
        customFilterDescs = new ArrayList<>();
        customFilterID = new ArrayList<>();
        JSONArray jsonArray = jsonObject.getJSONArray("getAllFilterByEmployeeAndTypeAux");

        for(int i=0; i<jsonArray.length(); i++){
            JSONObject obj = jsonArray.getJSONObject(i);

            customFilterDescs.add(obj.getString("descricao"));
            customFilterID.add(obj.getInt("idFiltros"));

            if(obj.getString("tag").equals("own_clients_filter")){
                own_clients_filter = obj.getString("descricao");
                own_clients_filterId = obj.getInt("idFiltros");
            }

            if(obj.getString("tag").equals("func_clients_filter")){
                func_clients_filter = obj.getString("descricao");
                func_clients_filterId = obj.getInt("idFiltros");
            }
        }

        // The strip is rebuilt only after both lists are complete, because it walks them by index.
        setPinnedFilters();

        if(getActivity() != null) {
            // Asks the activity to rebuild the options menu now that the saved filters are known.
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Rebuilds the pinned strip: the predefined filter first, then every pinned filter in list
     * order, each as a chip that applies its filter when tapped.
     */
    private void setPinnedFilters(){
        allPinnedView = new ArrayList<>();
        allPinned = new ArrayList<>();

        if(getActivity() != null) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());

            HashSet<String> aux;
            // With no stored set yet, the first two saved filters, indices 0 and 1, are pinned and
            // stored; with a single filter only that one, and with none an empty set.
            if (!prefs.contains("pinnedFiltersUsers")) {
                aux = new HashSet<>();

                for (int i = 0; i < customFilterID.size(); i++) {
                    Integer id = customFilterID.get(i);
                    aux.add(String.valueOf(id));
                    if (i == 1) {
                        break;
                    }
                }

                prefs.edit().putStringSet("pinnedFiltersUsers", aux).apply();
            } else {
                aux = (HashSet<String>) prefs.getStringSet("pinnedFiltersUsers", new HashSet<String>());
            }


            linearLayoutPinned.removeAllViews();

            //Get Predefined filter
            for (int index = 0; index < customFilterID.size(); index++) {
                final Integer id = customFilterID.get(index);
                final String desc = customFilterDescs.get(index);

                if (id.equals(predefined)) {
                    View view = inflater.inflate(R.layout.pinned_filter_col, null);
                    TextView textViewSecondPinned = (TextView) view.findViewById(R.id.textViewSecondPinned);
                    textViewSecondPinned.setText(desc);
                    textViewSecondPinned.setTag(id);
                    int resId = R.drawable.rounded_edittext_filter_gymcolor_not_selected;
                    // The chip matching the applied filter gets the selected background; the rest
                    // get the plain one.
                    if(id.equals(lastCalledFilter)){
                        resId = R.drawable.rounded_edittext_filter_gymcolor_selected;
                    }
                    textViewSecondPinned.setBackgroundResource(resId);

                    if (firstView == null) {
                        firstView = view;
                    }

                    textViewSecondPinned.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A chip click counts a use, drops the rows and cached filter body,
                            // and reloads with the chip's filter id, the same as choosing it in
                            // the chooser but without scrolling the strip.
                            String tag = "filterIdUsage_" + String.valueOf(id);
                            int usage = prefs.getInt(tag, 0);
                            usage++;
                            prefs.edit().putInt(tag, usage).apply();
                            items = null;
                            usedJsonFilter = null;
                            getCustomersByPage(true, id);
                        }
                    });
                    allPinnedView.add(view);
                    allPinned.add(textViewSecondPinned);
                    linearLayoutPinned.addView(view);
                }
            }

            //Other pinned filters
            for (int i = 0; i < customFilterID.size(); i++) {
                final Integer id = customFilterID.get(i);
                final String desc = customFilterDescs.get(i);

                if (aux.contains(String.valueOf(id)) && !id.equals(predefined)) {
                    View view = inflater.inflate(R.layout.pinned_filter_col, null);
                    TextView textViewSecondPinned = (TextView) view.findViewById(R.id.textViewSecondPinned);
                    textViewSecondPinned.setText(desc);
                    textViewSecondPinned.setTag(id);
                    int resId = R.drawable.rounded_edittext_filter_gymcolor_not_selected;
                    if(id.equals(lastCalledFilter)){
                        resId = R.drawable.rounded_edittext_filter_gymcolor_selected;
                    }
                    textViewSecondPinned.setBackgroundResource(resId);
                    if (firstView == null) {
                        firstView = view;
                    }

                    textViewSecondPinned.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String tag = "filterIdUsage_" + String.valueOf(id);
                            int usage = prefs.getInt(tag, 0);
                            usage++;
                            prefs.edit().putInt(tag, usage).apply();
                            items = null;
                            usedJsonFilter = null;
                            getCustomersByPage(true, id);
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
     * Scrolls the strip to the chip whose tag equals lastCalledFilter; any exception is logged and
     * the strip stays where it is.
     */
    private void scrollToAPinnedFilter(){
        try {
            for(int i=0; i<allPinned.size(); i++) {
                View view = allPinnedView.get(i);
                TextView textView = allPinned.get(i);
                if (((Integer) textView.getTag()).equals(lastCalledFilter)) {
                    scrollToAPinnedFilter(view);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void scrollToAPinnedFilter(final View viewSelected){
        if(viewSelected != null && firstView != null){
            // Posted so it runs after layout, when getLeft and getTop hold current positions. The
            // strip scrolls by the chip's offset from firstView: with firstView at 16 px and the
            // chosen chip at 256 px, it scrolls to x 240.
            horizontalScrollView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        int x0 = firstView.getLeft();
                        int y0 = firstView.getTop();
                        int x = viewSelected.getLeft();
                        int y = viewSelected.getTop();

                        horizontalScrollView.smoothScrollTo(x - x0, y - y0);
                    }catch (Exception e){
                        return;
                    }
                }
            });

        }
    }

    /**
     * Shows the filter icon dark when a saved filter is applied and light otherwise, then
     * highlights only the chip whose tag equals lastCalledFilter.
     */
    private void updatePinnedFilters(){
        int resId = R.drawable.circle_white;
        imageViewFilterList.setImageResource(R.drawable.filtros_selec_18);
        if(lastCalledFilter != null && !lastCalledFilter.equals(0)) {
            resId = R.drawable.circle_dark_grey;
            imageViewFilterList.setImageResource(R.drawable.filtros_branco);
        }
        imageViewFilterList.setBackgroundResource(resId);

        for(TextView textView: allPinned){
            int textViewResId = R.drawable.rounded_edittext_filter_gymcolor_not_selected;
            if(((Integer) textView.getTag()).equals(lastCalledFilter)){
                textViewResId = R.drawable.rounded_edittext_filter_gymcolor_selected;
            }
            textView.setBackgroundResource(textViewResId);
        }
    }

    /**
     * Requests a page of clients. With reload true it asks again for every page loaded so far and
     * replaces the rows; with reload false it asks for the next page and appends. idFiltros picks
     * a saved filter, and null means the dynamic filter and search. Nothing happens while the
     * activity is absent or finishing.
     */
    public void getCustomersByPage(Boolean reload, Integer idFiltros){
        if(getActivity() != null && !getActivity().isFinishing()) {
            // Only a reload changes the applied filter: a saved filter id becomes lastCalledFilter
            // and null becomes 0; loading the next page keeps the current value.
            if(reload){
                if(idFiltros != null){
                    lastCalledFilter = idFiltros;
                } else {
                    lastCalledFilter = 0;
                }
            }
            updatePinnedFilters();

            if(getActivity() != null) {
                ((MainActivity) getActivity()).setActionBarTitle(getString(R.string.VirtualGymListUsersActivity_2));
            }

            if(extraOptions == null) {
                extraOptions = new ArrayList<>();
            }
            if(extraOptionsMap == null){
                extraOptionsMap = new HashMap<>();
            }

            // Rows are replaced on reload and when a caller has set them to null; otherwise the
            // next page is appended to the same list.
            if(items == null || reload) {
                items = new ArrayList<>();
            }
            // A saved filter clears the active flag of every filter type; displayChoosenFitler
            // sets the flags again from the filterDetails in the reply.
            if(idFiltros != null){
                for(TipoFiltros tp: allFilters){
                    tp.active = false;
                }
            }
            isLoadingMoreItems = true;

            progressDialog.showProgressDialog();

            JSONObject jsonParams = new JSONObject();
            try {
                // The cached body is the same object every time, so the paging and identity keys
                // put below overwrite those of the previous request.
                if(usedJsonFilter != null){
                    jsonParams = usedJsonFilter;
                } else {
                    jsonParams = buildJsonFilter(idFiltros);
                    usedJsonFilter = jsonParams;
                }

                JSONObject pageFilters = new JSONObject();
                JSONArray order = new JSONArray();
                JSONObject orderAux = new JSONObject();
                // Sorting defaults to numSocio with sortBy "1". An active type 43 with a value
                // overrides both: its value split at "#" gives the key and then sortBy, each with
                // any "CB?ID=" text removed, so "CB?ID=a#CB?ID=b" gives key a and sortBy b.
                String key = "numSocio";
                String sortBy = "1";
                if(allFilters != null){
                    for(TipoFiltros tp: allFilters){
                        if(tp.active && tp.tableName.equals("null") && !tp.filterResult.equals("") && tp.idTiposFiltro == 43){
                            key = tp.filterResult.split("#")[0].replace("CB?ID=", "");
                            sortBy = tp.filterResult.split("#")[1].replace("CB?ID=", "");
                        }
                    }
                }
                orderAux.put("key", key);
                orderAux.put("sortBy", sortBy);
                order.put(orderAux);
                pageFilters.put("order", order);

                // A reload asks for everything loaded so far in one request: with page 3 and
                // pageSize 25, offset 0 and size 75. A page that was null becomes 1, giving 25
                // rows.
                if(reload){ //Reload All List
                    if(page == null){
                        page = 1;
                    }
                    int numberOfItems = pageSize * page;
                    pageFilters.put("pageOffset", 0);
                    pageFilters.put("pageSize", numberOfItems);
                }else{ //Load New page
                    // Loading more moves to the next page: from page 2, page becomes 3 and the
                    // offset (3-1)*25 = 50, with size 25.
                    if(page == null){
                        page = 1;
                    } else {
                        page ++;
                    }
                    pageOffset = (page-1) * pageSize;
                    pageFilters.put("pageOffset", pageOffset);
                    pageFilters.put("pageSize", pageSize);
                }

                // Employee number, role and the mobile flag go into every request body beside the
                // filter and paging data.
                jsonParams.put("pageFilters", pageFilters);
                jsonParams.put("numFuncionario", prefs.getString("numFuncionario", ""));
                jsonParams.put("role", prefs.getString("cod_cargo", ""));
                jsonParams.put("isMobile", 1);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The JSON body is sent as a UTF-8 string entity.
            StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");

            if(getActivity() != null) {
                RestClient.currentToken = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
            }
            RestClient.postJson(getContext(), Constants.BASE_URL,"apiUsers.php?method=getCustomersByPage", entity, new AsyncHttpResponseHandler() {
                public void onSuccess(int statusCode, Header[] headers, byte[] response){
                    String stringResponse = "";
                    try {
                        stringResponse = new String(response, "UTF-8");
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    }
                    try {
                        JSONObject jsonResponse = new JSONObject(stringResponse);
                        // Runs only on a success flag of 1; a missing flag throws and falls to the
                        // communication error below.
                        if(jsonResponse.getInt("successGetCustomersByPage") == 1){
                            int total = 0;
                            if(jsonResponse.has("getCustomersByPageCounts")){
                                JSONObject getCustomersByPageCounts = jsonResponse.getJSONObject("getCustomersByPageCounts");
                                if(getCustomersByPageCounts.has("totalCustomers")){
                                    total = getCustomersByPageCounts.getInt("totalCustomers");
                                }
                            }

                            // The total comes from getCustomersByPageCounts.totalCustomers and is
                            // 0 when either key is absent.
                            if(idFiltros != null){
                                setFitlerButtons(idFiltros, total);
                            } else {
                                setFitlerButtons(0, total);
                            }
                            canUpdateManagers = jsonResponse.getInt("canUpdateManagers") == 1;
                            //Get all Objects
                            JSONArray getCustomersByPage = jsonResponse.getJSONArray("getCustomersByPage");

                            // Compared with pageSize even after a reload: a reload asking for 75
                            // rows that gets 30 still counts as not the last page, since 30 is not
                            // below 25.
                            lastPage = getCustomersByPage.length() < pageSize;
                            for(int i=0; i<getCustomersByPage.length(); i++){
                                JSONObject row = getCustomersByPage.getJSONObject(i);

                                String fotoUrl = "";
                                // A photo URL is built from the client number only when the row
                                // isn't protected; protected rows keep an empty URL, and the
                                // options menu then shows the placeholder icon.
                                if(row.getInt("protegido") == 0) {
                                    fotoUrl = "https://cdn.example/gym/images/users/" + row.getString("numSocio") + ".jpg";
                                }

                                String numEsquema = row.getString("numEsquema");
                                // The "ToOpen" values replace the plain plan and scheme numbers
                                // unless the server sent the text "null".
                                if(!row.getString("numEsquemaToOpen").equals("null")){
                                    numEsquema = row.getString("numEsquemaToOpen");
                                }

                                String id_planoTreino = row.getString("id_planoTreino");
                                if(!row.getString("id_planoTreinoToOpen").equals("null")){
                                    id_planoTreino = row.getString("id_planoTreinoToOpen");
                                }

                                // The row's nickname is that of its manager for area 3; if several
                                // managers have area 3 the last wins, and with none it stays
                                // empty.
                                String nickname = "";
                                JSONArray managers = row.getJSONArray("managers");
                                for(int j=0; j<managers.length(); j++){
                                    JSONObject manager = managers.getJSONObject(j);
                                    if(manager.getInt("fk_idAreaResponsavel") == 3){
                                        nickname = manager.getString("nickname");
                                    }
                                }

                                ListViewItem listViewItem = new ListViewItem(fotoUrl, row.getString("nome"), row.getString("numSocio"), row.getString("dataIncricao"), row.getString("email"), row.getString("dataDeNascimento"), row.getString("sexo"), id_planoTreino, numEsquema, row.getString("ratio"), row.getString("dataUltimaEntrada"), row.getString("countDays"), nickname, row.getString("codRegisto"), row.getInt("idStatusClientes"), row.getString("statusCliente"), row.getString("tipoSocio"));
                                listViewItem.hasApp = row.getString("hasApp");
                                listViewItem.telefone = row.getString("numeroTelemovel");
                                if(row.has("statusColor")) {
                                    listViewItem.cor = row.getString("statusColor");
                                }

                                // The shared managerOrder list is emptied and refilled for every
                                // row, so after the loop it holds the area names of the last row
                                // only.
                                if(CustomListViewUsersAdapter.managerOrder == null){
                                    CustomListViewUsersAdapter.managerOrder = new ArrayList<>();
                                } else {
                                    CustomListViewUsersAdapter.managerOrder.clear();
                                }

                                // The shared spinner items are built only while null, from the
                                // managers of the first row read; later rows and later pages leave
                                // them as they are.
                                if(ManagerUtilities.spinnerItems == null) {
                                    ManagerUtilities.spinnerItems = new ArrayList<>();
                                    for (int j=0; j<managers.length(); j++){
                                        JSONObject manager = managers.getJSONObject(j);
                                        ManagerUtilities.SpinnerItem spinnerItem = new ManagerUtilities.SpinnerItem(manager.getInt("fk_idAreaResponsavel"), manager.getString("areaResponsabilidade"));
                                        ManagerUtilities.spinnerItems.add(spinnerItem);
                                    }
                                }

                                for (int j=0; j<managers.length(); j++){
                                    JSONObject manager = managers.getJSONObject(j);
                                    listViewItem.addManager(manager.getString("areaResponsabilidade"),
                                            manager.getString("nickname"),
                                            manager.getInt("fk_numFuncionario"));
                                    CustomListViewUsersAdapter.managerOrder.add(manager.getString("areaResponsabilidade"));
                                }
                                items.add(listViewItem);
                            }

                            //Display chosen filters
                            if(new JSONObject(stringResponse).has("filterDetails")) {
                                displayChoosenFitler(new JSONObject(stringResponse).getJSONObject("filterDetails"));
                            }

                            // An existing adapter is only notified when rows were appended to the
                            // same list; a reload or a first load builds a new adapter and rewires
                            // the list's listeners.
                            if(adapter != null && !reload) {
                                adapter.notifyDataSetChanged();
                            } else {
                                addAdapterToListView(items);
                            }
                        }
                        // Any reply carrying a message shows it, success or not, with the title
                        // read from the "tilte" key.
                        if(jsonResponse.has("message")){
                            showAlertDialogMessage(jsonResponse.getString("tilte"), jsonResponse.getString("message"));
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();

                        if(getActivity() != null) {
                            showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                        }
                    }

                    // Reached after a success or a parse error; clearing isLoadingMoreItems lets
                    // scrolling ask for the next page again.
                    progressDialog.dismissProgressDialog();
                    isLoadingMoreItems = false;
                }
                // A network failure leaves the rows already shown and lets scrolling try again.
                public void onFailure (int i, Header[]headers,byte[] bytes, Throwable throwable){
                    progressDialog.dismissProgressDialog();
                    isLoadingMoreItems = false;

                    if(getActivity() != null) {
                        showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
                    }
                }
            });
        }
    }

    /**
     * Marks the filter types and options that a saved filter selects. A type whose tableName is a
     * key in filterDetails becomes active and its options are set from the listed ids; other types
     * take a value from otherFilter when a row there matches their idTiposFiltro.
     */
    public void displayChoosenFitler(JSONObject filterDetails){
        try {
            for (TipoFiltros tp : allFilters) {
                if (filterDetails.has(tp.tableName)) {
                    tp.active = true;
                    ArrayList<Integer> filterList = new ArrayList<>();
                    // The table's value may be an array of ids or a single id; when the array read
                    // fails, a single non-zero id is used, and 0 selects nothing.
                    try {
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

                    // Each option is marked selected only when its id is listed, and dynamicFilter
                    // is updated to match so the dialog shows the same state.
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

                    continue;
                }
                // Types without a table key in filterDetails are checked against otherFilter,
                // whose valor replaces filterResult; types matching no row keep their current flag
                // and value.
                if(filterDetails.has("otherFilter")){
                    JSONArray otherFilter = filterDetails.getJSONArray("otherFilter");

                    for (int i=0; i<otherFilter.length(); i++){
                        JSONObject row = otherFilter.getJSONObject(i);
                        if(tp.idTiposFiltro == row.getInt("fk_idTiposFiltro")){
                            tp.active = true;
                            tp.filterResult = row.getString("valor");
                        }
                    }
                }

            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Inflates the users menu, hides the calendar filter action and shows the search action.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Inflate the menu; this adds items to the action bar if it is present.
        getActivity().getMenuInflater().inflate(R.menu.users_menu, menu);
        //***Hide filters option & show search***//
        menu.findItem(R.id.calendartype_filter).setVisible(false);
        menu.findItem(R.id.action_search).setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // refreshItem keeps the current page count and the filter now applied.
        switch(item.getItemId()) {
            // Refresh reloads every loaded page with the cached filter body, passing the applied
            // saved filter id, or null when none is applied.
            case R.id.refreshItem:

                //***Reload list of users***//
                getCustomersByPage(true, (lastCalledFilter != null && !lastCalledFilter.equals(0)) ? lastCalledFilter : null);
                return true;

            case R.id.calendartype_filter:
                //***ICON Filter is pressed so open Filter Dialog***//
                new DinamicFilterDialog(confirmInterface, getActivity(), dynamicFilterKeys, dynamicFilter, allFilters).showFilterDialog();
                return true;

            case R.id.action_search:
                //***ICON Search is pressed so open/close relativeLayoutSearch***//
                if(relativeLayoutSearch.getVisibility() == View.VISIBLE){
                    relativeLayoutSearch.setVisibility(View.GONE);
                    horizontalScrollView.setVisibility(View.VISIBLE);
                }else{
                    relativeLayoutSearch.setVisibility(View.VISIBLE);
                    horizontalScrollView.setVisibility(View.GONE);
                }
                return true;


            // Any other non-zero item id is treated as a saved filter id: rows and cached body are
            // dropped and the list reloads with it.
            default:
                if(item.getItemId() != 0){
                    items = null;
                    usedJsonFilter = null;
                    getCustomersByPage(true, item.getItemId());
                }
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Applies the dynamic filter and search: dropping the rows and cached body makes
     * getCustomersByPage rebuild the body from the dialogs and the search box, and passing null
     * sets lastCalledFilter to 0.
     */
    public void filter() {
        items = null;
        usedJsonFilter = null;
        getCustomersByPage(true, null);
    }

    /**
     * Builds the filter part of the request body. A saved filter id gives only {"idFiltros": id}.
     * Without one, the body holds filters, with a list of selected option ids per active table
     * type and an otherFilter list of value-type entries, and clientFilters from the search box.
     */
    public JSONObject buildJsonFilter(Integer idFiltros) throws JSONException{
        JSONObject result = new JSONObject();
        JSONObject filters = new JSONObject();

        if(idFiltros == null) {

            //Set Others Filter to Json
            JSONArray otherFilter = new JSONArray();

            if(allFilters != null) {
                //***Insert relacaoFiltrosGinasios && relacaoFiltrosFuncionarios***//
                for (TipoFiltros tp : allFilters) {
                    // Only active types count. Value types need a non-empty filterResult and are
                    // skipped when they are type 43, which getCustomersByPage uses for sorting; a
                    // table type with no selected option still sends an empty list.
                    if (tp.active) {
                        if (tp.tableName.equals("null")) {
                            if (!tp.filterResult.equals("") && tp.idTiposFiltro != 43) {
                                JSONObject object = new JSONObject();
                                object.put("fk_idTiposFiltro", tp.idTiposFiltro);
                                object.put("valor", tp.filterResult);
                                object.put("descricao", tp.descricao);
                                object.put("widgetTypeTag", tp.widgetTypeTag);
                                otherFilter.put(object);
                            }
                            continue;
                        }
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
            //***Search Filter***//

            searchTerm = inputSearch.getText().toString();

            JSONObject clientFilters = new JSONObject();
            if(!searchTerm.equals("")){
                // Digits in mode 0 search the client number and digits in mode 2 search the phone
                // as typed; everything else, digits in email mode included, becomes a pattern, so
                // "1234" in mode 1 gives emailFilter ^(?=.*1234).*$.
                if(isValidInteger(searchTerm) && typeFilter == 0){
                    clientFilters.put("numSocio", searchTerm);
                }else if(isValidInteger(searchTerm) && typeFilter == 2){
                    clientFilters.put("phoneFilter", searchTerm);
                }else {
                    // Other text becomes an unordered all-words pattern after removing accents and
                    // upper-casing. For example, "ana silva" becomes ^(?=.*ANA)(?=.*SILVA).*$.
                    // Words are escaped, so regex characters in the input match themselves.
                    searchTerm = StringUtils.stripAccents(searchTerm);
                    // Splitting on single spaces means two spaces in a row give an empty word,
                    // whose (?=.*) lookahead matches any text.
                    String[] terms = searchTerm.toUpperCase().split(" ");
                    StringBuilder regex = new StringBuilder("^");
                    for (String str : terms) {
                        regex.append("(?=.*" + VirtualGymListTasksActivity.escapeRegex(str) + ")");
                    }
                    regex.append(".*$");
                    if(typeFilter == 1) {
                        clientFilters.put("emailFilter", regex.toString());
                    }else if(typeFilter == 2) {
                        clientFilters.put("phoneFilter", regex.toString());
                    } else {
                        clientFilters.put("nameFilter", regex.toString());
                    }
                }
            }
            result.put("clientFilters", clientFilters);
            filters.put("otherFilter", otherFilter);
            result.put("filters", filters);
        } else{
            // The saved filter's body carries no clientFilters or otherFilter keys at all.
            filters.put("idFiltros", idFiltros);
            result = filters;
        }
        return result;
    }

    /**
     * Hides the soft keyboard when it is open; any failure, such as having no focused view, is
     * logged and ignored.
     */
    private void hideKeyboard(){
        //***After Search***//
        try {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

            if (inputManager.isAcceptingText()) {
                inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void onResume(){
        super.onResume();

        MainActivity activity = (MainActivity) getActivity();

        // When another screen has set reloadOnResume, every loaded page is fetched again with the
        // cached filter body, and lastCalledFilter becomes 0 because null is passed.
        if(reloadOnResume){
            reloadOnResume = false;
            getCustomersByPage(true, null);
        }
    }

    /**
     * The click, key, text and scroll listeners are set each time an adapter is set; the previous
     * text watcher is removed first, so the search field holds only one.
     */
    public void addAdapterToListView(final List<ListViewItem> items){
        if(getActivity() != null) {
            // ClientFilter takes the nickname read when the view was created.
            ClientFilter = nickname;
            adapter = new CustomListViewUsersAdapter(getActivity(), items, VirtualGymListUsersActivity.this);
            adapter.setCanUpdateManagers(canUpdateManagers);
            listViewUsers.setAdapter(adapter);

            listViewUsers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {

                    // Tapping a row opens its options only when the stored module list holds "2";
                    // rows named "Protegido" get a menu with only the cancel choice.
                    SharedPreferences prefs = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
                    //***Verify if user has permission to Manager***//
                    Gson gson = new Gson();
                    String jsonText = prefs.getString("arrayModulos", null);
                    String[] textModulo = gson.fromJson(jsonText, String[].class);
                    boolean canShowOptionsMenu = false;
                    for(String s: textModulo){
                        if(s.equals("2")){
                            canShowOptionsMenu = true;
                        }
                    }

                    // position indexes the list handed to this method, the same list the adapter
                    // was built from.
                    selectedItem = items.get(position);
                    if(canShowOptionsMenu) {
                        if(selectedItem.name.equals("Protegido")){
                            showOptionsMenuBlocked(selectedItem);
                        }else {
                            showOptionsMenu(selectedItem);
                        }
                    }
                }
            });

            inputSearch.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Enter is handled on key release: the pending delayed search is dropped and
                    // the filter runs at once.
                    if ((keyCode == KeyEvent.KEYCODE_ENTER ) && event.getAction() == KeyEvent.ACTION_UP) {
                        stopDisconnectTimer();
                        hideKeyboard();
                        filter();
                        return true;
                    }
                    return false;
                }
            });

            if(searchTextWatcher != null){
                inputSearch.removeTextChangedListener(searchTextWatcher);
            }
            searchTextWatcher = new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The clear icon shows only while the field has text.
                    imageViewCancelSearch.setVisibility(s.length() != 0 ? View.VISIBLE :View.GONE);
                    // A change caused by the clear button filters at once; any other change
                    // restarts the one-second delay, so typing "abc" quickly runs a single search
                    // after the last letter.
                    if(statusSearchCanceled){
                        filter();
                        stopDisconnectTimer();
                    }else {
                        resetDisconnectTimer();
                    }
                    statusSearchCanceled = false;
                }
            };
            inputSearch.addTextChangedListener(searchTextWatcher);

            listViewUsers.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Calls made before any row is laid out are ignored.
                    if (firstVisibleItem == 0 && visibleItemCount == 0){
                        return;
                    }
                    int lastItem = firstVisibleItem + visibleItemCount;
                    // The next page is requested when the last row comes into view: with first
                    // visible 20, 5 visible and 25 in total, 20 + 5 equals 25, so page 2 is asked
                    // for unless a load is pending or the last page was reached.
                    if( lastItem == totalItemCount ){
                        if(isLoadingMoreItems || lastPage) {
                            return;
                        } else {
                            getCustomersByPage(false, null);
                        }
                    }
                }
            });

        }
    }

    /**
     * Schedules searchCallback, which runs filter, one second from now and cancels any earlier
     * schedule; stopDisconnectTimer only cancels it.
     */
    public void resetDisconnectTimer(){
        searchHandler.removeCallbacks(searchCallback);
        searchHandler.postDelayed(searchCallback, 1000);
    }

    public void stopDisconnectTimer(){
        searchHandler.removeCallbacks(searchCallback);
    }


//----------------------------------------------------------------------------------------------------------------------------------------------------------

    //SEARCH//

    /**Verifies Integer***/
    public static Boolean isValidInteger(String value) {
        // True only when Integer.valueOf parses the text, which returns a value or throws. "42"
        // and "-7" give true; "", "4 2" and "2147483648", which overflows int, give false.
        Boolean b;
        try {
            Integer val = Integer.valueOf(value);
            b = val != null ? true : false;
        } catch (final NumberFormatException e) {
            b = false;
        }
        return b;
    }

    /**
     * Opens the task editor for a new task at the current minute, prefilled with the client chosen
     * in the options menu. When exactly one gym option is selected in the gym filter, its
     * description goes along as currentGym; with zero or several, none is sent.
     */
    public void addTask(){
        if(getActivity() != null) {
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
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            adicionarTarefa.putExtra("date", simpleDateFormat.format(new Date()));
            if (numSocio != null) {
                adicionarTarefa.putExtra("numSocio", numSocio);
                adicionarTarefa.putExtra("nome", nome);
            }
            adicionarTarefa.putExtra("classFrom", getClass().toString());
            startActivity(adicionarTarefa);
            // Clearing both fields after starting the editor makes the next add-task begin from an
            // empty state and lets getTaskTypes open the editor only once.
            openAddTaskOnSucess = false;
            numSocio = null;
        }
    }

    /**
     * Builds the client actions dialog: header with status icon, photo, short name, number and
     * coloured status, then one row per option with its action. Option labels come from string
     * resources and decide each row's action by text.
     */
    private void showOptionsMenu(final ListViewItem listViewItem){

        //Verify if has retention
        Gson gson = new Gson();
        String jsonText = prefs.getString("arrayModulos", null);
        String[] textModulo = gson.fromJson(jsonText, String[].class);
        // The add-task option is offered only when the stored module list holds "5".
        boolean hasRetention = false;
        for(String s: textModulo){
            if(s.equals("5")){
                hasRetention = true;
            }
        }
        final CharSequence options[];
        // With new inquiries the fixed options are followed by every inquiry type and then cancel:
        // with retention and two inquiry types the size is 2 + 5 = 7, fixed rows at 0 to 3,
        // inquiries at 4 and 5, cancel at 6; without retention the size is 6, fixed rows at 0 to
        // 2. Without new inquiries the fixed list includes the anamnesis row.
        if(LoginUtilities.newInquiry) {
            int size = hasRetention ? extraOptions.size() + 5 : extraOptions.size() + 4;
            options = new CharSequence[size];
            int i;
            if(hasRetention) {
                options[0] = getString(R.string.ManagerUtilities_13);
                options[1] = getString(R.string.ManagerUtilities_14);
                options[2] = getString(R.string.ManagerUtilities_9);
                options[3] = getString(R.string.ManagerUtilities_10);
                i = 4;
            } else{
                options[0] = getString(R.string.ManagerUtilities_14);
                options[1] = getString(R.string.ManagerUtilities_9);
                options[2] = getString(R.string.ManagerUtilities_10);
                i = 3;
            }
            for (String s: extraOptions){
                options[i] = s;
                i++;
            }
            options[size-1] = getString(R.string.cancel_label);
        }else {
            if(hasRetention){
                options = new CharSequence[6];
                options[0] = getString(R.string.ManagerUtilities_13);
                options[1] = getString(R.string.ManagerUtilities_14);
                options[2] = getString(R.string.ManagerUtilities_9);
                options[3] = getString(R.string.ManagerUtilities_10);
                options[4] = getString(R.string.ManagerUtilities_11);
                options[5] = getString(R.string.cancel_label);
            } else{
                options = new CharSequence[5];
                options[0] = getString(R.string.ManagerUtilities_14);
                options[1] = getString(R.string.ManagerUtilities_9);
                options[2] = getString(R.string.ManagerUtilities_10);
                options[3] = getString(R.string.ManagerUtilities_11);
                options[4] = getString(R.string.cancel_label);
            }
        }

        final Dialog dialog = new Dialog(getActivity(), R.style.full_screen_dialog_2);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.manage_client_dialog);

        //Status icon
        ImageView imageViewClientStatus = dialog.findViewById(R.id.imageViewClientStatus);
        // Status ids 2 to 5 pick their own icon; any other id, 1 included, shows the active icon.
        int res = R.drawable.cliente_ativo;
        if(listViewItem.idStatusClientes.equals(2)){
            res = R.drawable.cliente_pendente;
        }else if(listViewItem.idStatusClientes.equals(3)){
            res = R.drawable.cliente_suspenso;
        }else if(listViewItem.idStatusClientes.equals(4)){
            res = R.drawable.cliente_sleeper;
        }else if(listViewItem.idStatusClientes.equals(5)){
            res = R.drawable.cliente_inativo;
        }
        imageViewClientStatus.setImageResource(res);

        CardView cardView = dialog.findViewById(R.id.cardView);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            cardView.setElevation(0);
        }

        ImageView imageViewClient = dialog.findViewById(R.id.imageViewClient);
        // A null or empty image URL, which protected clients have, shows the placeholder instead
        // of loading a picture.
        if(listViewItem.image == null || listViewItem.image.equals("")){
            imageViewClient.setImageResource(R.drawable.icon_notification_manager_237_padded);
        }else {
            Picasso.get().load(listViewItem.image).placeholder(R.drawable.icon_notification_manager_237_padded).into(imageViewClient);
        }

        TextView textViewNome = dialog.findViewById(R.id.textViewNome);
        String nome = listViewItem.name;
        try {
            // A name with more than one word is shortened to its first and last word, so "first
            // middle last" shows as "first last"; a one-word name stays whole, and any failure
            // keeps the full name.
            String[] nomeSplit = listViewItem.name.split(" ");
            if(nomeSplit.length > 1){
                String primeiroNome = nomeSplit[0].substring(0,1) + nomeSplit[0].substring(1);
                String segundoNome = nomeSplit[nomeSplit.length-1].substring(0,1) + nomeSplit[nomeSplit.length-1].substring(1);
                nome = primeiroNome + " " + segundoNome;
            }
        }catch (Exception e){
            //Do nothing
        }
        textViewNome.setText(nome);


        TextView textViewNumber = dialog.findViewById(R.id.textViewNumber);
        textViewNumber.setText(listViewItem.tipoSocio + " n\u00ba: " + listViewItem.numSocio);

        TextView textViewStatus = dialog.findViewById(R.id.textViewStatus);

        // Status text longer than one character gets a capital first letter and lower-case rest,
        // so "ACTIVE" becomes "Active".
        if(listViewItem.status.length() > 1) {
            textViewStatus.setText(listViewItem.status.substring(0, 1).toUpperCase() + listViewItem.status.substring(1).toLowerCase());
        } else {
            textViewStatus.setText(listViewItem.status);
        }

        if(listViewItem.cor != null) {
            try {
                // A colour of the form rgb(r,g,b) is stripped to its three numbers and applied, so
                // "rgb(12,34,56)" gives red 12, green 34, blue 56; any parse failure leaves the
                // default colour.
                String split[] = listViewItem.cor.replace("rgb(", "").replace(")", "").split(",");

                int r = Integer.parseInt(split[0]);
                int g = Integer.parseInt(split[1]);
                int b = Integer.parseInt(split[2]);
                textViewStatus.setTextColor(Color.rgb(r, g, b));
            }catch (Exception e){}
        }

        LinearLayout linearLayoutOptions = dialog.findViewById(R.id.linearLayoutOptions);

        linearLayoutOptions.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        // One row is built per option, and the label decides its action; every row starts with the
        // history icon, which some branches replace.
        for (int i = 0; i < options.length; i++){
            if (options[i] != getString(R.string.cancel_label)) {
                View view = inflater.inflate(R.layout.manage_client_dialog_row, null);
                TextView textView = (TextView) view.findViewById(R.id.textView);
                textView.setText(options[i]);

                ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
                imageView.setImageResource(R.drawable.historico_branco);
                if (options[i].equals(getString(R.string.ManagerUtilities_13))) {

                    imageView.setImageResource(R.drawable.attach_white);

                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // Each row is disabled while its click is handled and enabled again
                            // afterwards.
                            view.setEnabled(false);

                            numSocio = Integer.parseInt(listViewItem.numSocio);
                            VirtualGymListUsersActivity.this.nome = listViewItem.name;

                            // Task types must be loaded before the editor opens. If the static
                            // lists are empty, for example after getAllMobileFilters cleared them,
                            // they are fetched first and addTask runs from the reply.
                            if(VirtualGymTaskEditorActivity.todosTiposTarefas != null && VirtualGymTaskEditorActivity.todosTiposTarefasDescs != null && VirtualGymTaskEditorActivity.todosTiposTarefas.size() != 0 && VirtualGymTaskEditorActivity.todosTiposTarefasDescs.size() != 0){
                                addTask();
                            } else {
                                openAddTaskOnSucess = true;
                                getTaskTypes();
                            }

                            view.setEnabled(true);
                        }
                    });

                } else if (options[i].equals(getString(R.string.ManagerUtilities_9))) {

                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            view.setEnabled(false);

                            //***Call VirtualGymTrainingPlanHistoryActivity***//
                            Intent trainingPlanHistoryActivity = new Intent(getActivity().getApplicationContext(), VirtualGymTrainingPlanHistoryActivity.class);
                            trainingPlanHistoryActivity.putExtra("numSocio", listViewItem.numSocio);
                            trainingPlanHistoryActivity.putExtra("numEsquema", listViewItem.numEsquema);
                            trainingPlanHistoryActivity.putExtra("id_planoTreino", listViewItem.id_planoTreino);
                            startActivity(trainingPlanHistoryActivity);

                            view.setEnabled(true);
                        }
                    });

                } else if (options[i].equals(getString(R.string.ManagerUtilities_14))) {

                    imageView.setImageResource(R.drawable.play_white);

                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            view.setEnabled(false);
                            // Starts the client's training plan through ManagerUtilities with this
                            // fragment as observer; a resulting genericOperation with action 1
                            // opens the exercise list.
                            ManagerUtilities managerUtilities = new ManagerUtilities(getContext(), inflater, VirtualGymListUsersActivity.this);
                            managerUtilities.startTrainningPlan(Integer.parseInt(listViewItem.numSocio), "");
                            view.setEnabled(true);
                        }
                    });

                } else if (options[i].equals(getString(R.string.ManagerUtilities_10))) {

                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            view.setEnabled(false);

                            //***Call VirtualGymPhysicalEvaluationActivity and send numSocio***//
                            Intent physicalEvaluationActivity = new Intent(getActivity().getApplicationContext(), VirtualGymPhysicalEvaluationActivity.class);
                            physicalEvaluationActivity.putExtra("numSocio", listViewItem.numSocio);
                            physicalEvaluationActivity.putExtra("sex", listViewItem.sexo);
                            startActivity(physicalEvaluationActivity);

                            view.setEnabled(true);
                        }
                    });

                } else if (options[i].equals(getString(R.string.ManagerUtilities_11))) {
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            view.setEnabled(false);
                            Intent fichaAnamneseActivity = new Intent(getActivity().getApplicationContext(), VirtualGymFichaAnamneseActivity.class);
                            fichaAnamneseActivity.putExtra("numSocio", listViewItem.numSocio);
                            startActivity(fichaAnamneseActivity);
                            view.setEnabled(true);
                        }
                    });
                } else if (options[i].equals(getString(R.string.cancel_label))) {
                    imageView.setVisibility(View.GONE);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                } else if (extraOptionsMap.containsKey(options[i])) {
                    // The index and array are copied into final locals so the listener can read
                    // this row's label and look up its inquiry type.
                    final int finalI = i;
                    final CharSequence[] finalOptions = options;
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            view.setEnabled(false);

                            //***Call VirtualGymInquiryHistoryActivity and send numSocio***//
                            Intent fichaAnamneseActivity = new Intent(getActivity().getApplicationContext(), VirtualGymInquiryHistoryActivity.class);
                            fichaAnamneseActivity.putExtra("numSocio", listViewItem.numSocio);
                            fichaAnamneseActivity.putExtra("sex", listViewItem.sexo);

                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                            Calendar dob = Calendar.getInstance();
                            try {
                                // The age is worked out from a yyyy-MM-dd birth date; a date that
                                // doesn't parse sends "0".
                                dob.setTime(dateFormat.parse(listViewItem.dataNascimento));
                                fichaAnamneseActivity.putExtra("age", "" + getAge(dob));
                            } catch (ParseException e) {
                                fichaAnamneseActivity.putExtra("age", "0");
                            }

                            fichaAnamneseActivity.putExtra("idTipoQuestionario", extraOptionsMap.get(finalOptions[finalI]));
                            fichaAnamneseActivity.putExtra("title", (CharSequence) finalOptions[finalI]);
                            startActivity(fichaAnamneseActivity);

                            view.setEnabled(true);
                        }
                    });
                }

                // Every option row gets 15 dp of top and bottom padding.
                view.setPadding(0, LayoutUtilities.dp2px(getActivity(), 15), 0, LayoutUtilities.dp2px(getActivity(), 15));

                linearLayoutOptions.addView(view);
            }
        }

        TextView textViewClose = dialog.findViewById(R.id.textViewClose);
        textViewClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    /**
     * Whole years since the date of birth: the year difference drops by one when this year's
     * birthday hasn't come yet. Born month 6 day 15 with a year difference of 24, on month 6 day
     * 10 this gives 23 and on month 6 day 15 gives 24.
     */
    public static int getAge(Calendar dob) {
        Calendar today = Calendar.getInstance();
        int curYear = today.get(Calendar.YEAR);
        int dobYear = dob.get(Calendar.YEAR);
        int age = curYear - dobYear;
        int curMonth = today.get(Calendar.MONTH);
        int dobMonth = dob.get(Calendar.MONTH);
        if (dobMonth > curMonth) {
            age--;
        } else if (dobMonth == curMonth) {
            int curDay = today.get(Calendar.DAY_OF_MONTH);
            int dobDay = dob.get(Calendar.DAY_OF_MONTH);
            if (dobDay > curDay) {
                age--;
            }
        }
        return age;
    }

    /**
     * Menu for protected clients: the title shows the client number and the only choice, cancel,
     * closes the dialog.
     */
    private void showOptionsMenuBlocked(final ListViewItem listViewItem){
        final CharSequence finalOptions[] = {getString(R.string.cancel_label)};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
        builder.setTitle(getString(R.string.VirtualGymListUsersActivity_3) + listViewItem.numSocio);
        builder.setItems(finalOptions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (finalOptions[item].equals(getString(R.string.cancel_label))) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    //----------------------------------------------------------------------------------------------------------------------------------------------------------

    //Class
    public class ListViewItem{
        public String image;
        public String name;
        public String numSocio;
        public String dataInscricao;
        public String email;
        public String dataNascimento;
        public String sexo;
        public String id_planoTreino;
        public String numEsquema;
        public Integer idStatusClientes;
        public String status;
        public String tipoSocio;
        public String ratio;
        public String dataUltimaEntrada;
        public String countDays;
        public String nickname;
        public String codRegisto;
        public HashMap<String, String> managers;
        public HashMap<String, Integer> managerNums;
        public String statusApp;
        public String hasApp;
        public String telefone;
        public String cor;

        public ListViewItem(String image, String name, String numSocio, String dataInscricao, String email, String dataNascimento, String sexo, String id_planoTreino, String numEsquema, String ratio, String dataUltimaEntrada, String countDays, String nickname, String codRegisto, Integer idStatusClientes, String status, String tipoSocio){
            this.image = image;
            this.name = name;
            this.numSocio = numSocio;
            this.dataInscricao = dataInscricao;
            this.email = email;
            this.dataNascimento = dataNascimento;
            this.sexo = sexo;
            this.id_planoTreino = id_planoTreino;
            this.numEsquema = numEsquema;
            this.idStatusClientes = idStatusClientes;
            this.status = status;
            this.tipoSocio = tipoSocio;
            this.ratio = ratio;
            this.dataUltimaEntrada = dataUltimaEntrada;
            this.countDays = countDays;
            this.nickname = nickname;
            this.codRegisto = codRegisto;

            managers = new HashMap<>();
            managerNums = new HashMap<>();
        }

        /**
         * A second manager for the same area replaces the first in both maps.
         */
        public void addManager(String area, String name, Integer numFuncionario){
            managers.put(area, name);
            managerNums.put(area, numFuncionario);
        }
    }


    /**
     * Manager selection callbacks that this list ignores.
     */
    @Override
    public void onSelectedProf(ManagerUtilities.Funcionario funcionario) {

    }

    @Override
    public void onSelectedArea(ManagerUtilities.SpinnerItem spinnerItem) {

    }

    @Override
    public void onSelectedAreaAndProf(ManagerUtilities.SpinnerItem spinnerItem, ManagerUtilities.Funcionario funcionario) {

    }

    /**
     * Action 1 opens the exercise list for the last tapped row, with the spinner item's id as the
     * training plan id; other actions do nothing.
     */
    @Override
    public void genericOperation(ManagerUtilities.SpinnerItem spinnerItem, int action) {
        if (action == 1) {
            Intent mainScreen = new Intent(getActivity().getApplicationContext(), VirtualGymListExercisesActivity.class);
            mainScreen.putExtra("numSocio", selectedItem.numSocio);
            mainScreen.putExtra("id_planoTreino", String.valueOf(spinnerItem.id));
            startActivity(mainScreen);
        }
    }


    /**
     * Loads the task types the employee may use into the task editor's static lists, with their
     * permissions, durations, allowed schedules and colour. When openAddTaskOnSucess is set, the
     * task editor is opened once the first type is stored.
     */
    public void getTaskTypes(){
        progressDialog.showProgressDialog();
        RequestParams params = new RequestParams();

        SharedPreferences prefs = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        String nomeGinasio = prefs.getString("ginasioActual", "");
        String idGinasio = prefs.getString(nomeGinasio, "");

        params.put("fk_idGinasio", idGinasio);
        params.put("numFuncionario", prefs.getString("numFuncionario", ""));
        RestClient.currentToken = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("apiTasks.php?method=getAllTaskTypeByEmployee", params, new AsyncHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String stringResponse = "";
                try {
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    if (jsonResponse.has("status")) {
                        // A failing status starts a token refresh with code 5 and returns;
                        // onTokenChange then repeats this request.
                        if (jsonResponse.getInt("status") < 200 || jsonResponse.getInt("status") > 299) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymListUsersActivity.this);
                            requestToReload = 5;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(), getContext(), null);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    Integer res = jsonResponse.getInt("successGetAllTaskTypeByEmployee");

                    // The static lists are emptied or created before filling, so repeated calls
                    // don't leave duplicate types.
                    if(VirtualGymTaskEditorActivity.todosTiposTarefas != null && VirtualGymTaskEditorActivity.todosTiposTarefasDescs != null){
                        VirtualGymTaskEditorActivity.todosTiposTarefas.clear();
                        VirtualGymTaskEditorActivity.todosTiposTarefasDescs.clear();
                    } else {
                        VirtualGymTaskEditorActivity.todosTiposTarefas = new ArrayList<VirtualGymTaskEditorActivity.TipoTarefa>();
                        VirtualGymTaskEditorActivity.todosTiposTarefasDescs = new ArrayList<String>();
                    }

                    if (res == 1) {
                        JSONArray jsonArray = jsonResponse.getJSONArray("getAllTaskTypeByEmployee");

                        for(int i=0; i<jsonArray.length(); i++){
                            JSONObject obj = jsonArray.getJSONObject(i);

                            Integer id = obj.getInt("idTipoTarefa");
                            String desc = obj.getString("descricao");
                            Filtro filtro = new Filtro(id, desc, true);

                            //***get Permissions***//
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
                            for(int j=0; j<allowedSchedules.length(); j++) {
                                String schedules = allowedSchedules.getString(j);
                                // Empty schedule strings are skipped.
                                if (!schedules.equals("")) {
                                    filtro.allowedSchedules.add(schedules);
                                }
                            }

                            JSONArray duracoesAux = obj.getJSONArray("duracoes");
                            ArrayList<Integer> duracoes = new ArrayList<>();
                            for(int j=0; j<duracoesAux.length(); j++){
                                duracoes.add(duracoesAux.getInt(j));
                            }

                            //***Add to array static***//
                            VirtualGymTaskEditorActivity.todosTiposTarefas.add(new VirtualGymTaskEditorActivity.TipoTarefa(id, desc, obj.getInt("showDateTime"), filtro.addTask, filtro.editTaskHour, filtro.editTaskEmp, filtro.cancelTask, duracoes, obj.getString("color"), filtro.allowedSchedules, filtro.hasTaskSpaceConfig, filtro.podeAlternar, filtro.isWorkflowTask, filtro.hasSubTasks, filtro.isRepeatable));
                            VirtualGymTaskEditorActivity.todosTiposTarefasDescs.add(desc);

                            // Inside the loop, but addTask clears openAddTaskOnSucess, so the
                            // editor opens once, right after the first type is stored, with the
                            // rest added while it starts.
                            if(openAddTaskOnSucess) {
                                addTask();
                            }
                        }
                        progressDialog.dismissProgressDialog();
                    } else {
                        progressDialog.dismissProgressDialog();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    progressDialog.dismissProgressDialog();
                }
            }

            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                progressDialog.dismissProgressDialog();
            }
        });
    }
    //***Observers***//
    @Override
    public void onTokenChange(Integer res) {
        // A result of 1 replays the request recorded in requestToReload and clears it; any other
        // result logs the user out through MainActivity.
        if (res == 1) {
            if(requestToReload != null){
                if(requestToReload == 5){
                    getTaskTypes();
                }
                if(requestToReload == 6){
                    getAllMobileFilters();
                }
                requestToReload = null;
            }
        }else{
            if(getActivity() != null) {
                ((MainActivity) getActivity()).logout();
            }
        }
    }

    /**
     * Rebuilds the filter types from the reply; each type with a real tableName also gets its
     * option list read from the reply key of that name.
     */
    private void allFilters(JSONObject jsonObject)throws JSONException {
        allFilters = new ArrayList<>();
        JSONArray jsonArray = jsonObject.getJSONArray("allFilters");
        for(int i=0; i<jsonArray.length(); i++){
            JSONObject obj = jsonArray.getJSONObject(i);
            TipoFiltros tipoFiltros = new TipoFiltros(obj.getInt("idTiposFiltro"), obj.getString("descricao"), obj.getString("tableName"), obj.getString("widgetTypeTag"));
            allFilters.add(tipoFiltros);
            if(!tipoFiltros.tableName.equals("null")) {
                saveFilterList(jsonObject, tipoFiltros.tableName);
            }
        }
    }

    /**
     * Adds a table's options to the three maps, creating maps and entries on first use. Every
     * option starts selected and dynamicSelectAll starts true; a reply without the table key
     * leaves an empty option list.
     */
    @SuppressLint("UseSparseArrays")
    private void saveFilterList(JSONObject jsonObject, String tableName)throws JSONException{

        if(dynamicFilterKeys == null) {
            dynamicFilterKeys = new HashMap<>();
        }
        if(!dynamicFilterKeys.containsKey(tableName)) {
            dynamicFilterKeys.put(tableName, new ArrayList<Filtro>());
        }
        if(dynamicFilter == null) {
            dynamicFilter = new HashMap<>();
        }
        if(!dynamicFilter.containsKey(tableName)) {
            dynamicFilter.put(tableName, new HashMap<Integer, Boolean>());
        }
        if(dynamicSelectAll == null) {
            dynamicSelectAll = new HashMap<>();
        }
        if(!dynamicSelectAll.containsKey(tableName)) {
            dynamicSelectAll.put(tableName, true);
        }


        if(jsonObject.has(tableName)) {
            JSONArray jsonArray = jsonObject.getJSONArray(tableName);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);

                Filtro filtro;
                // Employee options use the employee number as id and "nickname - number" as label,
                // so nickname "ana" with number 12 reads "ana - 12"; other tables read id and
                // desc.
                if (tableName.equals("relacaoFiltrosFuncionarios")) {
                    Integer id = obj.getInt("numFuncionario");
                    String desc = obj.getString("nickname") + " - " + id;
                    filtro = new Filtro(id, desc, true);
                } else {
                    Integer id = obj.getInt("id");
                    String desc = obj.getString("desc");
                    filtro = new Filtro(id, desc, true);
                }
                dynamicFilterKeys.get(tableName).add(filtro);
                dynamicFilter.get(tableName).put(filtro.id, filtro.active);
            }
        }
    }

    /**
     * Shows a simple alert with an OK button that only closes it.
     */
    private void showAlertDialogMessage(String title, String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //Do nothing
            }
        });

        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alertDialog = builder.create();

        //Show the dialog
        alertDialog.show();
    }
}
