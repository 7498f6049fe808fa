/*
 * Drives a search-as-you-type client lookup: text typed into an EditText becomes a paged JSON POST
 * to the getAutoCompleteUserData API method, and the result rows fill a ListView through
 * CustomAutoCompleteAdapter. Typing is debounced through a Handler, the Enter key searches at
 * once, and scrolling to the end of the list asks for the next page. Status, gym and client-type
 * filters are kept in SharedPreferences as "##"-joined string sets. A full-screen dialog edits
 * them, and every request reloads them and sends them. A request-generation counter drops every
 * response except the newest, so fields such as page, lastpage, adapter and isLoadingMoreItems
 * reflect only the latest request.
 */
package com.syrevan.Academia20.library;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syrevan.Academia20.R;
import com.syrevan.Academia20.VirtualGymCalendarActivity;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the widgets, paging state and filter state for one search box, and wires its listeners in
 * the constructor; setUpFilter must be called separately to attach the filter dialog to its icons.
 */
public class AutoCompleteSetup{
    Context context;
    CustomAutoCompleteAdapter adapter;
    public EditText editTextNumSocio;
    ListView listViewAutoCorrect;
    LinearLayout linearLayoutAutoCorrect;
    ProgressBar progressBarAddMoreItems;
    TextView textViewNoClientFound;

    /**
     * The text last taken from the box for a search; the request builder reads it for name, phone
     * or email filtering and for the not-found message.
     */
    String searchTerm = "";
    /**
     * Null means no page has been fetched for the current search; otherwise it is the 1-based
     * number of the last page requested.
     */
    Integer page;
    int pageSize = 25;
    int pageOffset;
    /**
     * Set once a response returns fewer than pageSize rows; the scroll listener stops paging while
     * it is true.
     */
    boolean lastpage = false;
    /**
     * When true, the next text change skips searching once, then it is reset to false; it lets a
     * selected item's text be put in the box without starting a new search.
     */
    public Boolean fromAutoCompleteSelected = false;
    boolean isLoadingMoreItems = false;
    /**
     * Increased by each request; a response whose captured generation differs from this value is
     * ignored.
     */
    private int requestGeneration = 0;
    CustomAutoCompleteAdapter.AutoCompleteInterface classInterface;
    /**
     * Selects the search key sent with text searches: 0 sends numSocio or name, 1 sends
     * phoneFilter, 2 sends emailFilter.
     */
    public int mode = 0;
    /**
     * When false, a direct member-number lookup reports a placeholder item to classInterface
     * before the request is sent, and not only after the response.
     */
    public Boolean waitForResponse = true;
    /**
     * When set, a number-lookup response reports the no-client placeholder instead of the found
     * row; it is cleared after the next response whose success flag is 1.
     */
    boolean searchCanceled = false;
    public void cancelSearch(){
        searchCanceled = true;
    }
    SharedPreferences prefs;
    CustomAutoCompleteAdapter.AutoCompleteItem autoCompleteItemChoosen;
    ArrayList<ImageView> allImageViewFilter;
    Boolean statusSocioActive;
    ArrayList<FilterItem> statusSocio;
    Boolean tiposSocioActive;
    ArrayList<FilterItem> tiposSocio;
    Boolean allGymFiltersActive;
    ArrayList<FilterItem> allGymFilters;
    /**
     * One filter option. Every item whose active is 1 goes into the request, and
     * checkIfFilterIsChanged compares active with activeOriginal. Items sort by ascending id, and
     * that order sets both the dialog rows and the indexes their click handlers use.
     */
    class FilterItem implements Comparable<FilterItem>{
        int id;
        String descricao;
        int activeOriginal;
        int active;

        public FilterItem(int  id, String descricao, int  activeOriginal, int  active){
            this.id = id;
            this.descricao = descricao;
            this.activeOriginal = activeOriginal;
            this.active = active;
        }

        @Override
        public int compareTo(@NonNull FilterItem filterItem) {
            return id>filterItem.id?1:-1;
        }
    }
    /**
     * Keeps the given widgets, opens the private preferences file, installs the text and key
     * listeners, and adds a scroll listener that loads further pages.
     */
    public AutoCompleteSetup(Context context,
                             EditText editTextNumSocio,
                             ListView listViewAutoCorrect,
                             LinearLayout linearLayoutAutoCorrect,
                             ProgressBar progressBarAddMoreItems,
                             TextView textViewNoClientFound,
                             CustomAutoCompleteAdapter.AutoCompleteInterface classInterface){
        this.context = context;
        this.editTextNumSocio = editTextNumSocio;
        this.listViewAutoCorrect = listViewAutoCorrect;
        this.linearLayoutAutoCorrect = linearLayoutAutoCorrect;
        this.progressBarAddMoreItems = progressBarAddMoreItems;
        this.textViewNoClientFound = textViewNoClientFound;
        this.classInterface = classInterface;

        prefs = context.getSharedPreferences(
                "com.ovg_manager", Context.MODE_PRIVATE);

        setTextChangeListener();

        listViewAutoCorrect.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {}

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // An empty or not yet laid-out list reports zero visible items; returning keeps
                // that case from looking like the end of the list.
                if (firstVisibleItem == 0 && visibleItemCount == 0)
                    return;

                // Load the next page once the end of the list is reached
                if(firstVisibleItem + visibleItemCount == totalItemCount && !isLoadingMoreItems && !lastpage){
                    getAutoCompleteUserData(false);
                }
            }
        });
    }
    /**
     * Runs when the debounce delay expires: it shows the result panel and starts a search from
     * page 1 with the current searchTerm.
     */
    private Runnable searchCallback = new Runnable()
    {
        @Override
        public void run()
        {
            linearLayoutAutoCorrect.setVisibility(View.VISIBLE);
            getAutoCompleteUserData(true);
        }
    };
    /**
     * Created with no looper argument, so it posts to the looper of the thread that builds this
     * object; debounce timing depends on it.
     */
    private Handler searchHandler = new Handler();
    public void setTextChangeListener(){
        editTextNumSocio.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Any edit clears the chosen item, so a previously selected client no longer
                // counts once the text changes.
                autoCompleteItemChoosen = null;
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Every change is reported to classInterface, including changes made while
                // fromAutoCompleteSelected suppresses the search.
                classInterface.textChanged(s.toString());
                if(!fromAutoCompleteSelected){
                    if(adapter!=null) adapter.clear();
                    searchTerm = s.toString();
                    // Non-empty text is debounced unless mode 0 is active and isInteger accepts
                    // it. For example, "Ana" in mode 0 or "912" in mode 1 restarts the one-second
                    // timer, while "1234" in mode 0 cancels it and hides the panel, leaving number
                    // lookups to Enter.
                    if(!searchTerm.equals("") && (!VirtualGymCalendarActivity.isInteger(searchTerm) || mode!=0)){
                        resetDisconnectTimer();
                    } else {
                        stopDisconnectTimer();
                        linearLayoutAutoCorrect.setVisibility(View.GONE);
                    }
                }
                fromAutoCompleteSelected = false;
            }
        });

        editTextNumSocio.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER){
                    // Only the key release triggers search, so a single Enter press does not
                    // search twice; returning true consumes it.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        search();
                        return true;
                    }
                }
                return false;
            }
        });
    }
    /**
     * Searches at once. In mode 0, text that Integer.parseInt accepts becomes a direct
     * member-number lookup. Any other mode or text, including empty text, ends in the catch block
     * and runs a text search from page 1 with the pending debounce cancelled.
     */
    public void search(){
        try {
            linearLayoutAutoCorrect.setVisibility(View.VISIBLE);
            // In mode 0, numeric text runs a direct member-number lookup. Other modes, and any
            // other text, go to the catch block, which runs a text search.
            if(mode!=0) throw new NumberFormatException();
            getAutoCompleteUserData(true, Integer.parseInt(editTextNumSocio.getText().toString()));
        } catch(Exception e){
            //Text is not an integer
            if(adapter!=null) adapter.clear();
            searchTerm = editTextNumSocio.getText().toString();
            stopDisconnectTimer();
            linearLayoutAutoCorrect.setVisibility(View.VISIBLE);
            getAutoCompleteUserData(true);
        }
    }

    /**
     * Builds one filter row: white 12sp text with vertical padding; the check mark set later sits
     * on its right.
     */
    private TextView createTextView(){
        TextView textView = new TextView(context);
        textView.setCompoundDrawablePadding(LayoutUtilities.dp2px(context, 30));
        textView.setPadding(0, LayoutUtilities.dp2px(context, 10), 0, LayoutUtilities.dp2px(context, 10));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        textView.setTextColor(Color.WHITE);

        return textView;
    }
    /**
     * Keeps the filter icons, loads the saved filters and sets each icon's highlighted or plain
     * image. It then makes every icon open the filter dialog, which reports filterClosed to the
     * given interface when it closes.
     */
    public void setUpFilter(ArrayList<ImageView> allImageViewFilter, CustomAutoCompleteAdapter.AutoCompleteInterface autoCompleteInterface){
        this.allImageViewFilter = allImageViewFilter;
        setUpArrays();
        checkIfFilterIsChanged();

        for(ImageView imageView: allImageViewFilter) {
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reloads the lists from preferences each time the dialog opens, so toggles
                    // left by a cancelled dialog are discarded.
                    setUpArrays();

                    LayoutInflater inflater = LayoutInflater.from(context);

                    final Dialog dialog = new Dialog(context, R.style.full_screen_dialog_2);
                    dialog.setCancelable(false);
                    dialog.setContentView(R.layout.search_filters);

                    LinearLayout linearLayoutStates = (LinearLayout) dialog.findViewById(R.id.linearLayoutStates);
                    linearLayoutStates.removeAllViews();
                    int i=0;
                    for(FilterItem filterItem: statusSocio){
                        TextView textView = createTextView();
                        textView.setText(filterItem.descricao);
                        // The right drawable shows the item's state: one image when active is 1,
                        // the other when it is 0.
                        LayoutUtilities.setRightDrawable(context, textView, filterItem.active==1?R.drawable.exercise_completed_white_2_padded:R.drawable.exercise_completed_27_2_padded, LayoutUtilities.dp2px(context, 20));

                        // The row keeps its list index; because rows are added in the sorted list
                        // order, index i is the item shown in that row.
                        final int finalI = i;
                        textView.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                // Tapping a row flips active between 0 and 1 in memory only;
                                // nothing is stored until Save.
                                statusSocio.get(finalI).active = statusSocio.get(finalI).active==0?1:0;
                                LayoutUtilities.setRightDrawable(context, textView, statusSocio.get(finalI).active==1?R.drawable.exercise_completed_white_2_padded:R.drawable.exercise_completed_27_2_padded, LayoutUtilities.dp2px(context, 20));
                            }
                        });

                        linearLayoutStates.addView(textView);
                        i++;
                    }


                    CheckBox checkBoxGymsLabel = (CheckBox) dialog.findViewById(R.id.checkBoxGymsLabel);
                    LinearLayout linearLayoutGyms = (LinearLayout) dialog.findViewById(R.id.linearLayoutGyms);
                    final ScrollView scrollViewGyms = (ScrollView) dialog.findViewById(R.id.scrollViewGyms);
                    // This checkbox turns the whole gym filter on or off. An unchecked filter
                    // hides its list with INVISIBLE, which keeps the list's space in the layout.
                    checkBoxGymsLabel.setChecked(allGymFiltersActive);
                    checkBoxGymsLabel.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            allGymFiltersActive = b;
                            scrollViewGyms.setVisibility(allGymFiltersActive?View.VISIBLE:View.INVISIBLE);
                        }
                    });
                    scrollViewGyms.setVisibility(allGymFiltersActive?View.VISIBLE:View.INVISIBLE);

                    linearLayoutGyms.removeAllViews();
                    i=0;
                    for(FilterItem filterItem: allGymFilters){
                        TextView textView = createTextView();
                        textView.setText(filterItem.descricao);
                        LayoutUtilities.setRightDrawable(context, textView, filterItem.active==1?R.drawable.exercise_completed_white_2_padded:R.drawable.exercise_completed_27_2_padded, LayoutUtilities.dp2px(context, 20));

                        final int finalI = i;
                        textView.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                allGymFilters.get(finalI).active = allGymFilters.get(finalI).active==0?1:0;
                                LayoutUtilities.setRightDrawable(context, textView, allGymFilters.get(finalI).active==1?R.drawable.exercise_completed_white_2_padded:R.drawable.exercise_completed_27_2_padded, LayoutUtilities.dp2px(context, 20));
                            }
                        });

                        linearLayoutGyms.addView(textView);
                        i++;
                    }


                    CheckBox checkBoxTypesLabel = (CheckBox) dialog.findViewById(R.id.checkBoxTypesLabel);
                    LinearLayout linearLayoutTypes= (LinearLayout) dialog.findViewById(R.id.linearLayoutTypes);
                    final ScrollView scrollViewTypes = (ScrollView) dialog.findViewById(R.id.scrollViewTypes);
                    checkBoxTypesLabel.setChecked(tiposSocioActive);
                    checkBoxTypesLabel.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            tiposSocioActive = b;
                            scrollViewTypes.setVisibility(tiposSocioActive?View.VISIBLE:View.INVISIBLE);
                        }
                    });
                    scrollViewTypes.setVisibility(tiposSocioActive?View.VISIBLE:View.INVISIBLE);

                    linearLayoutTypes.removeAllViews();
                    i=0;
                    for(FilterItem filterItem: tiposSocio){
                        TextView textView = createTextView();
                        textView.setText(filterItem.descricao);
                        LayoutUtilities.setRightDrawable(context, textView, filterItem.active==1?R.drawable.exercise_completed_white_2_padded:R.drawable.exercise_completed_27_2_padded, LayoutUtilities.dp2px(context, 20));

                        final int finalI = i;
                        textView.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                tiposSocio.get(finalI).active = tiposSocio.get(finalI).active==0?1:0;
                                LayoutUtilities.setRightDrawable(context, textView, tiposSocio.get(finalI).active==1?R.drawable.exercise_completed_white_2_padded:R.drawable.exercise_completed_27_2_padded, LayoutUtilities.dp2px(context, 20));
                            }
                        });

                        linearLayoutTypes.addView(textView);
                        i++;
                    }

                    TextView textViewCancel = (TextView) dialog.findViewById(R.id.textViewCancel);
                    textViewCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Cancel writes nothing to preferences; the checkbox flags changed in
                            // memory are reloaded by the next setUpArrays.
                            autoCompleteInterface.filterClosed();

                            // The dialog is dismissed after a 50 ms delay on the main looper.
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.dismiss();
                                }
                            },50);
                        }
                    });

                    TextView textViewSave = (TextView) dialog.findViewById(R.id.textViewSave);

                    textViewSave.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Save stores the two checkbox flags and all three lists in the format
                            // setUpArrays parses, then updates the icons and closes the dialog.
                            SharedPreferences.Editor editor = prefs.edit();

                            editor.putBoolean("allGymFiltersActive", allGymFiltersActive);
                            editor.putBoolean("tiposSocioActive", tiposSocioActive);

                            HashSet<String> set = new HashSet<String>();
                            for(FilterItem filterItem: statusSocio){
                                // Each item becomes "id##descricao##activeOriginal##active"; for
                                // example, id 3, original 1 and active 0 give "3##" + descricao +
                                // "##1##0".
                                set.add(filterItem.id+"##"+filterItem.descricao+"##"+filterItem.activeOriginal+"##"+filterItem.active);
                            }
                            editor.putStringSet("statusSocio", set);

                            set = new HashSet<String>();
                            for(FilterItem filterItem: allGymFilters){
                                set.add(filterItem.id+"##"+filterItem.descricao+"##"+filterItem.activeOriginal+"##"+filterItem.active);
                            }
                            editor.putStringSet("allGymFilters", set);

                            set = new HashSet<String>();
                            for(FilterItem filterItem: tiposSocio){
                                set.add(filterItem.id+"##"+filterItem.descricao+"##"+filterItem.activeOriginal+"##"+filterItem.active);
                            }
                            editor.putStringSet("tiposSocio", set);

                            // apply writes asynchronously, but the in-memory values are already
                            // current, so checkIfFilterIsChanged right after sees the new state.
                            editor.apply();

                            checkIfFilterIsChanged();

                            autoCompleteInterface.filterClosed();

                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.dismiss();
                                }
                            },50);
                        }
                    });
                    dialog.show();
                }
            });
        }
    }
    /**
     * Rebuilds the three filter lists and their on/off flags from preferences by splitting each
     * stored string on "##" into id, description, original and current state. Each list is then
     * sorted by id, because set order is not fixed. The status flag defaults to true and the other
     * two default to false; missing sets give empty lists.
     */
    private void setUpArrays(){
        statusSocioActive = prefs.getBoolean("statusSocioActive", true);
        HashSet<String> keyStatusSocio = (HashSet<String>) prefs.getStringSet("statusSocio", new HashSet<String>());
        statusSocio = new ArrayList<FilterItem>();
        String[] parts;
        for(String current: keyStatusSocio){
            parts = current.split("##");
            statusSocio.add(new FilterItem(Integer.parseInt(parts[0]), parts[1], Integer.parseInt(parts[2]), Integer.parseInt(parts[3])));
        }
        Collections.sort(statusSocio);

        tiposSocioActive  = prefs.getBoolean("tiposSocioActive", false);
        tiposSocio = new ArrayList<FilterItem>();
        keyStatusSocio = (HashSet<String>) prefs.getStringSet("tiposSocio", new HashSet<String>());
        for(String current: keyStatusSocio){
            parts = current.split("##");
            tiposSocio.add(new FilterItem(Integer.parseInt(parts[0]), parts[1], Integer.parseInt(parts[2]), Integer.parseInt(parts[3])));
        }
        Collections.sort(tiposSocio);

        allGymFiltersActive = prefs.getBoolean("allGymFiltersActive", false);
        allGymFilters = new ArrayList<FilterItem>();
        keyStatusSocio = (HashSet<String>) prefs.getStringSet("allGymFilters", new HashSet<String>());
        for(String current: keyStatusSocio){
            parts = current.split("##");
            allGymFilters.add(new FilterItem(Integer.parseInt(parts[0]), parts[1], Integer.parseInt(parts[2]), Integer.parseInt(parts[3])));
        }
        Collections.sort(allGymFilters);
    }
    /**
     * Shows the highlighted image on every filter icon when the filters differ from the default
     * state: status filtering only, with types and gyms off and every status item at its original
     * value. For example, one status item with original 1 and active 0 highlights the icons.
     * Before setUpFilter has supplied the icons, nothing is changed.
     */
    private void checkIfFilterIsChanged(){
        Boolean filterActivated = false;

        if(statusSocioActive!=null && statusSocio!=null && tiposSocioActive!=null && tiposSocio!=null && allGymFiltersActive!=null && allGymFilters!=null && allImageViewFilter!=null){
            if(statusSocioActive && !tiposSocioActive && !allGymFiltersActive){
                filterActivated = false;
                for(FilterItem filterItem: statusSocio){
                    if(filterItem.activeOriginal != filterItem.active){
                        filterActivated=true;
                        break;
                    }
                }
            } else {
                filterActivated = true;
            }

            for(ImageView img: allImageViewFilter){
                img.setImageResource(filterActivated?R.drawable.filtros_selec_branco:R.drawable.filtros_branco);

            }
        } else {
            filterActivated=false;
        }
    }
    /**
     * Debounce: any pending search is removed before a new one is posted 1000 ms ahead, so only a
     * pause of one second after the last edit starts a search.
     */
    public void resetDisconnectTimer(){
        searchHandler.removeCallbacks(searchCallback);
        searchHandler.postDelayed(searchCallback, 1000);
    }

    public void stopDisconnectTimer(){
        searchHandler.removeCallbacks(searchCallback);
    }
    /**
     * Text search using searchTerm and mode; resetPage true starts again at page 1, and false
     * fetches the next page.
     */
    public void getAutoCompleteUserData(boolean resetPage){
        getAutoCompleteUserData(resetPage, null);
    }
    /**
     * Builds and sends one page request. With numSocio set, it looks up that member and reports a
     * single item through classInterface. Otherwise it fills or extends the list adapter.
     * Increasing requestGeneration first makes any earlier response that is still on its way
     * ignored.
     */
    public void getAutoCompleteUserData(boolean resetPage, final Integer numSocio){
        final int generation = ++requestGeneration;
        isLoadingMoreItems = true;
        progressBarAddMoreItems.setVisibility(View.VISIBLE);

        textViewNoClientFound.setVisibility(View.GONE);

        JSONObject jsonInput = new JSONObject();
        // A reset drops the adapter and page counter, so the next lines produce page 1 and a fresh
        // list.
        if(resetPage){
            adapter = null;
            page = null;
            lastpage = false;
        }

        if(page == null) page = 1;
        else page = page+1;

        // For example, page 3 with pageSize 25 gives offset 50, so the server returns rows 50 to
        // 74.
        pageOffset = (page-1)*pageSize;

        try{
            jsonInput.put("pageOffset", pageOffset);
            jsonInput.put("pageSize", pageSize);
            jsonInput.put("numFuncionario", prefs.getString("numFuncionario", ""));
            if(numSocio!=null){
                jsonInput.put("numSocio", numSocio);
            } else if(mode == 0){
                // In mode 0, a numeric term is sent as numSocio, as the string itself, and any
                // other term is sent as name.
                if(VirtualGymCalendarActivity.isInteger(searchTerm)){
                    jsonInput.put("numSocio", searchTerm);
                } else{
                    jsonInput.put("name", searchTerm);
                }
            } else if(mode == 1){
                jsonInput.put("phoneFilter", searchTerm);
            } else if(mode == 2){
                jsonInput.put("emailFilter", searchTerm);
            }

            // Filters are reloaded from preferences for each request, so only saved dialog changes
            // take effect.
            setUpArrays();
            JSONObject jsonFilter = new JSONObject();
            // Each enabled filter sends the ids of its active items; for example, status items 1,
            // 2 and 3 with only 2 active send [2]. An enabled filter with nothing active still
            // sends an empty array, and a disabled filter sends no key.
            if(statusSocioActive){
                JSONArray statusSocioJson = new JSONArray();
                for(FilterItem filterItem: statusSocio){
                    if(filterItem.active==1)statusSocioJson.put(filterItem.id);
                }
                jsonFilter.put("clientStatusFilter", statusSocioJson);
            }
            if(allGymFiltersActive){
                JSONArray gymJson = new JSONArray();
                for(FilterItem filterItem: allGymFilters){
                    if(filterItem.active==1)gymJson.put(filterItem.id);
                }
                jsonFilter.put("ginasios", gymJson);
            }
            if(tiposSocioActive){
                JSONArray tipoSocioJson = new JSONArray();
                for(FilterItem filterItem: tiposSocio){
                    if(filterItem.active==1)tipoSocioJson.put(filterItem.id);
                }
                jsonFilter.put("clientsType", tipoSocioJson);
            }
            jsonInput.put("searchAdvancedFilters", jsonFilter);
        } catch(Exception e){
            e.printStackTrace();
        }

        // Without waiting, the caller receives an item carrying only the number at once; a second
        // itemChoosed follows when the response arrives.
        if(numSocio!=null && !waitForResponse){
            classInterface.itemChoosed(new CustomAutoCompleteAdapter.AutoCompleteItem(numSocio, "", ""));
        }

        StringEntity jsonParams = new StringEntity(jsonInput.toString(), "UTF-8");

        // The token is read again for every request and copied into RestClient before posting; the
        // fallback applies when none is stored.
        RestClient.currentToken = context.getSharedPreferences(
                "com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(context, "apiUsers.php?method=getAutoCompleteUserData", jsonParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // A newer request has replaced this one.
                if(generation != requestGeneration) return;
                String response = "";
                try {
                    response = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try{
                    JSONObject jsonObject = new JSONObject(response);
                    Integer successGetAutoComplete = jsonObject.getInt("successGetAutoComplete");
                    // A success flag other than 1 adds no rows but still ends the loading state
                    // below.
                    if(successGetAutoComplete==1){
                        ArrayList<CustomAutoCompleteAdapter.AutoCompleteItem> autocompleteTerms = new ArrayList<CustomAutoCompleteAdapter.AutoCompleteItem>();
                        JSONArray jsonArray = jsonObject.getJSONArray("getAutoComplete");

                        // For example, 12 rows for a page size of 25 mark the last page; exactly
                        // 25 rows allow one more request, which may return none.
                        if(jsonArray.length()<pageSize){
                            lastpage = true;
                        }

                        JSONObject row;
                        CustomAutoCompleteAdapter.AutoCompleteItem autoCompleteItem = null;
                        for(int i=0;i<jsonArray.length();i++){
                            row = jsonArray.getJSONObject(i);
                            // The subtitle is "status | numSocio | ginasioCliente" when the row
                            // has a gym, otherwise "status | numSocio", and the gym field is then
                            // empty.
                            if(row.has("ginasioCliente")){
                                autoCompleteItem = new CustomAutoCompleteAdapter.AutoCompleteItem(row.getInt("numSocio"), row.getString("nomeOriginal"), row.getString("status")+" | "+row.getString("numSocio")+" | "+row.getString("ginasioCliente"),
                                        row.getString("status"), row.getString("tipoSocio"), row.getString("ginasioCliente"));
                            } else {
                                autoCompleteItem = new CustomAutoCompleteAdapter.AutoCompleteItem(row.getInt("numSocio"), row.getString("nomeOriginal"), row.getString("status")+" | "+row.getString("numSocio"),
                                        row.getString("status"), row.getString("tipoSocio"), "");
                            }
                            autocompleteTerms.add(autoCompleteItem);
                        }

                        // The first page always replaces the list; later pages are appended to the
                        // existing adapter.
                        if(pageOffset == 0){
                            adapter = null;
                        }

                        if(numSocio==null){
                            if(adapter == null) {
                                adapter = new CustomAutoCompleteAdapter(autocompleteTerms, context, classInterface);
                                listViewAutoCorrect.setAdapter(adapter);
                            } else {
                                adapter.update(autocompleteTerms);
                            }
                            // The empty-result text is checked only in list mode, after the rows
                            // are merged, so it shows only when the whole list is empty.
                            if(adapter.getCount()==0){
                                textViewNoClientFound.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // autoCompleteItem holds the last row parsed, so a number lookup
                            // reports that row; with no rows, or a cancelled search, the no-client
                            // placeholder is reported.
                            if(autoCompleteItem!=null && !searchCanceled){
                                classInterface.itemChoosed(autoCompleteItem);
                            } else {
                                classInterface.itemChoosed(new CustomAutoCompleteAdapter.AutoCompleteItem(numSocio, context.getString(R.string.no_client_data), context.getString(R.string.no_client_data)));
                            }
                        }

                        searchCanceled = false;
                    }

                    isLoadingMoreItems = false;
                    progressBarAddMoreItems.setVisibility(View.GONE);
                } catch (JSONException e){
                    // On malformed JSON, a number lookup still gets the placeholder, and the list
                    // shows one message row containing searchTerm inside bold markup.
                    if(numSocio!=null) classInterface.itemChoosed(new CustomAutoCompleteAdapter.AutoCompleteItem(numSocio, context.getString(R.string.no_client_data), context.getString(R.string.no_client_data)));
                    progressBarAddMoreItems.setVisibility(View.GONE);
                    ArrayList<CustomAutoCompleteAdapter.AutoCompleteItem> autocompleteTerms = new ArrayList<CustomAutoCompleteAdapter.AutoCompleteItem>();
                    String text = context.getString(R.string.nao_foi_possivel_encontrar)+" <b>\""+searchTerm+"\"</b>";
                    autocompleteTerms.add(new CustomAutoCompleteAdapter.AutoCompleteItem(text));
                    if(adapter == null) {
                        adapter = new CustomAutoCompleteAdapter(autocompleteTerms, context, classInterface);
                        listViewAutoCorrect.setAdapter(adapter);
                    } else {
                        adapter.update(autocompleteTerms);
                    }
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A failed stale request changes nothing, so the newest request's page counter
                // stays intact.
                if(generation != requestGeneration) return;
                // The page counter is stepped back, so the next scroll asks for the failed page
                // again.
                page = page - 1;
                isLoadingMoreItems = false;
                progressBarAddMoreItems.setVisibility(View.GONE);
            }
        });
    }
}
