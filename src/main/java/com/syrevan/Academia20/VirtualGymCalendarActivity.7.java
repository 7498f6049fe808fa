package com.syrevan.Academia20;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;
import com.syrevan.Academia20.library.DinamicFilterDialog;
import com.syrevan.Academia20.library.Filtro;
import com.syrevan.Academia20.library.ManagerUtilities;
import com.syrevan.Academia20.library.TipoFiltros;
import com.syrevan.Academia20.library.tokenObserver.TokenObserver;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class VirtualGymCalendarActivity extends Fragment implements WeekView.EventClickListener, WeekView.EventLongPressListener, WeekView.EmptyViewLongPressListener, TokenObserver, ManagerUtilities.Observer {

    private EditText inputSearch;
    private TextView textViewSearch;
    private RelativeLayout relativeLayoutSearch;
    private RelativeLayout relativeLayoutMoreFilters;

    private ImageView imageViewCancelSearch;
    public WeekView mWeekView;
    HorizontalScrollView horizontalScrollView;
    LinearLayout linearLayoutPinned;
    ImageView imageViewFilterList;
    TextView textViewClose;
    private HashMap<String, List<Filtro>> dynamicFilterKeys;
    private HashMap<String, HashMap<Integer, Boolean>> dynamicFilter;
    private ArrayList<TipoFiltros> allFilters;
    private Dialog dialog;
    private Boolean selectAllDisp;
    private Boolean selectAllTarefas;
    private Boolean selectAllCargos;
    private Boolean selectAllConfirm;
    private boolean selectAllFunc;
    ArrayList<Integer> customFilterID;
    ArrayList<String> customFilterDescs;
    String actionBarMenu = "";

    Integer currentFilter = null;
    Integer predefined = null;
    Integer lastCalledFilter = 0;

    ArrayList<View> allPinnedView = new ArrayList<>();
    ArrayList<TextView> allPinned = new ArrayList<>();

    View firstView = null;

    LayoutInflater inflater;
    private SharedPreferences prefs;


    private String searchTerm = "";
    private HashMap<String, List<WeekViewEvent>> eventsFiltered = new HashMap<>();

    /**
     * Classifies a task by its "data_tarefa" date, expected as yyyy-MM-dd, against today's date.
     * Returns "6" when the task date is strictly before today and "7" when it is today or later.
     */
    public String getStatusTask(HashMap<String, String> item) {
        Calendar c = Calendar.getInstance();
        Date currentDate = c.getTime();
        // Formatting today and parsing it back with the same pattern drops the time of day, so a
        // task dated today compares equal to today rather than earlier than now.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String formattedDate = df.format(currentDate);
        Date currentDateFormated = null ;

        Date dataFinaltarefa = null;

        try {
            currentDateFormated = df.parse(formattedDate);
            dataFinaltarefa = df.parse(item.get("data_tarefa"));
        } catch (ParseException e) {
            e.printStackTrace();

        }

        // If "data_tarefa" is missing or not in yyyy-MM-dd form, the parse above fails or gets
        // null, dataFinaltarefa stays null, and this comparison throws instead of returning a
        // status.
        if(currentDateFormated.after(dataFinaltarefa)) {
            return "6";//atrasadas
        }else {
            return "7";//agendadas
        }

    }
    @Override
    public void onSelectedProf(ManagerUtilities.Funcionario funcionario) {

    }

    @Override
    public void onSelectedArea(ManagerUtilities.SpinnerItem spinnerItem) {

    }

    @Override
    public void onSelectedAreaAndProf(ManagerUtilities.SpinnerItem spinnerItem, ManagerUtilities.Funcionario funcionario) {

    }

    @Override
    public void genericOperation(ManagerUtilities.SpinnerItem spinnerItem, int action) {

    }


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
     * Binds the calendar's views and resets the select-all flags and the dialog each time the
     * fragment's view is built. Restores the search text kept in searchTerm, so a rebuilt view
     * shows the previous query.
     */
    private void importarAssets(View rootView) {
        mWeekView =  (WeekView) rootView.findViewById(R.id.weekView);

        horizontalScrollView = (HorizontalScrollView)rootView.findViewById(R.id.horizontalScrollView);
        linearLayoutPinned = (LinearLayout)rootView.findViewById(R.id.linearLayoutPinned);
        imageViewFilterList = (ImageView)rootView.findViewById(R.id.imageViewFilterList);

        textViewClose = (TextView)rootView.findViewById(R.id.textViewClose);


        dialog = null;
        selectAllDisp = false;
        selectAllTarefas = true;
        selectAllCargos = true;
        selectAllConfirm = true;
        selectAllFunc = true;


        textViewSearch = (TextView)rootView.findViewById(R.id.textViewSearch);
        relativeLayoutSearch = (RelativeLayout)rootView.findViewById(R.id.relativeLayoutSearch);
        relativeLayoutMoreFilters = (RelativeLayout)rootView.findViewById(R.id.relativeLayoutMoreFilters);

        inputSearch = (EditText) rootView.findViewById(R.id.inputSearch);
        // Setting the text here fires the TextWatcher only if it is already attached; it is
        // registered below, so this restore does not trigger filterEvents().
        inputSearch.setText(searchTerm);
        inputSearch.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter commits the search at once and hides the keyboard. Returning true consumes
                // the key so the EditText does not insert a newline.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    hideKeyboard();
                    searchTerm = inputSearch.getText().toString();
                    filterEvents();
                    return true;
                }
                return false;
            }
        });

        inputSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged( CharSequence s, int i, int i1, int i2) { }
            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) { }
            @Override
            public void afterTextChanged(Editable editable) {
                // imageViewCancelSearch is looked up after this watcher is registered. That only
                // works because the callback runs later, once the field below has been assigned.
                imageViewCancelSearch.setVisibility(editable.length() > 0 ? View.VISIBLE : View.GONE);
                searchTerm = editable.toString();
                filterEvents();
            }
        });

        imageViewCancelSearch = (ImageView) rootView.findViewById(R.id.imageViewCancelSearch);
        imageViewCancelSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text goes through afterTextChanged, which hides this button and
                // re-runs filterEvents() with an empty term.
                inputSearch.setText("");
            }
        });
    }

    /**
     * Rebuilds the row of pinned filter chips from customFilterID and customFilterDescs, which
     * must be the same length and in the same order. The predefined filter always comes first. The
     * others follow in list order, shown only if pinned.
     */
    private void setPinnedFilters() {

        allPinnedView = new ArrayList<>();
        allPinned = new ArrayList<>();

        if (getActivity() != null) {
            final LayoutInflater inflater = LayoutInflater.from(getActivity());
            HashSet<String> aux;
            // The pinned ids are stored as strings. When nothing has been saved yet, the first two
            // custom filters (indices 0 and 1) are pinned and saved, so the default is applied
            // only once.
            if (prefs.contains("pinnedFiltersCalendar")) {
                aux = (HashSet<String>) prefs.getStringSet("pinnedFiltersCalendar", new HashSet<String>());
            } else {
                // By default pin the first two custom filters
                aux = new HashSet<>();
                if (customFilterID != null) {
                    for (int i = 0; i < customFilterID.size(); i++) {
                        Integer id = (Integer) customFilterID.get(i);
                        aux.add(String.valueOf(id));
                        if (i >= 1) break;
                    }
                }
                prefs.edit().putStringSet("pinnedFiltersCalendar", aux).apply();
            }

            // Clears the old chips before adding new ones, so calling this again does not
            // duplicate them. The two lists were reset above for the same reason.
            linearLayoutPinned.removeAllViews();

            if (customFilterID != null) {

                for (int i = 0; i < customFilterID.size(); i++) {
                    final Integer id = customFilterID.get(i);
                    final String desc = customFilterDescs.get(i);
                    // The predefined filter is always shown, whether or not it is pinned. The
                    // second loop skips it so it is never added twice.
                    if(id.equals(predefined)) {
                        View view = inflater.inflate(R.layout.pinned_filter_col, null);
                        TextView textViewSecondPinned = (TextView) view.findViewById(R.id.textViewSecondPinned);
                        textViewSecondPinned.setText(desc);
                        textViewSecondPinned.setTag(id);

                        // A chip is highlighted only when it is the last filter applied and no
                        // text search is active. Any search term turns every chip to not-selected.
                        textViewSecondPinned.setBackgroundResource(id.equals(lastCalledFilter) && searchTerm.equals("") ?
                                R.drawable.rounded_edittext_filter_gymcolor_selected :
                                R.drawable.rounded_edittext_filter_gymcolor_not_selected);
                        // firstView is never reset here, so it keeps pointing at the first chip
                        // ever added. Scroll offsets are measured from it.
                        if (firstView == null) firstView = view;


                        textViewSecondPinned.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                // Clearing the search first means the chosen filter replaces any
                                // text search. This also runs filterEvents() through the watcher.
                                inputSearch.setText("");

                                // Keeps a per-filter click count in preferences under
                                // "filterIdUsage_<id>".
                                String tag = "filterIdUsage_" + String.valueOf(id);
                                int usage = prefs.getInt(tag, 0);
                                usage++;

                                prefs.edit().putInt(tag, usage).apply();

                                Calendar cal = mWeekView.getFirstVisibleDay();
                                Integer m = cal.get(Calendar.WEEK_OF_YEAR);
                                // Example of the cache key: first visible day in week 5 of 2024
                                // gives "20245". Because there is no separator, year 2024 week 15
                                // and year 20241 week 5 would both give "202415".
                                String s = "" + cal.get(Calendar.YEAR) + m;

                                currentFilter = id;

                                // Change action bar title
                                actionBarMenu = desc;
                                ((MainActivity) getActivity()).setActionBarTitle(actionBarMenu);

                                // Refresh events

                                cal = mWeekView.getFirstVisibleDay();
                                m = cal.get(Calendar.WEEK_OF_YEAR);
                                String mounth = "" + cal.get(Calendar.YEAR) + m;
                                // Dropping the cached entry for the visible week makes the next
                                // notifyDatasetChanged() rebuild that week's events with
                                // currentFilter, instead of reusing the old result.
                                eventsFiltered.remove(mounth);
                                mWeekView.notifyDatasetChanged();

                            }
                        });


                        allPinnedView.add(view);
                        allPinned.add(textViewSecondPinned);
                        linearLayoutPinned.addView(view);
                    }

                }
                for (int i = 0; i < customFilterID.size(); i++) {
                    final Integer id = customFilterID.get(i);
                    final String desc = customFilterDescs.get(i);

                    // Pinned filters other than the predefined one. Their click handling matches
                    // the predefined chip above.
                    if (aux.contains(String.valueOf(id)) && !id.equals(predefined)) {
                        View view = inflater.inflate(R.layout.pinned_filter_col, null);
                        TextView textViewSecondPinned = (TextView) view.findViewById(R.id.textViewSecondPinned);
                        textViewSecondPinned.setText(desc);
                        textViewSecondPinned.setTag(id);

                        textViewSecondPinned.setBackgroundResource(id.equals(lastCalledFilter) && searchTerm.equals("") ?
                                R.drawable.rounded_edittext_filter_gymcolor_selected :
                                R.drawable.rounded_edittext_filter_gymcolor_not_selected);
                        if (firstView == null) firstView = view;

                        textViewSecondPinned.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                inputSearch.setText("");

                                String tag = "filterIdUsage_" + String.valueOf(id);
                                int usage = prefs.getInt(tag, 0);
                                usage++;

                                prefs.edit().putInt(tag, usage).apply();

                                Calendar cal = mWeekView.getFirstVisibleDay();
                                Integer m = cal.get(Calendar.WEEK_OF_YEAR);
                                String s = "" + cal.get(Calendar.YEAR) + m;

                                currentFilter = id;

                                // Change action bar title
                                actionBarMenu = desc;
                                ((MainActivity) getActivity()).setActionBarTitle(actionBarMenu);

                                // Refresh events
                                cal = mWeekView.getFirstVisibleDay();
                                m = cal.get(Calendar.WEEK_OF_YEAR);
                                String mounth = "" + cal.get(Calendar.YEAR) + m;
                                eventsFiltered.remove(mounth);
                                mWeekView.notifyDatasetChanged();
                            }
                        });


                        allPinnedView.add(view);
                        allPinned.add(textViewSecondPinned);
                        linearLayoutPinned.addView(view);
                    }

                }

                // Scrolling is posted, because the chips just added have not been laid out yet.
                scrollToAPinnedFilter();
            }

            imageViewFilterList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Once a filter has been applied (lastCalledFilter is not null and not 0), the
                    // list button opens the full-screen filter list. Otherwise it opens the
                    // dynamic filter dialog.
                    if(lastCalledFilter!=null && !lastCalledFilter.equals(0)) {
                        showAllFilters();
                    }else {
                        new DinamicFilterDialog(confirmInterface, getActivity(), dynamicFilterKeys, dynamicFilter, allFilters).showFilterDialog();
                    }
                }
            });

            // Closing the search bar swaps it back for the more-filters bar.
            textViewClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    relativeLayoutSearch.setVisibility(View.GONE);
                    relativeLayoutMoreFilters.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Scrolls to the chip whose tag equals lastCalledFilter. allPinned and allPinnedView are
     * filled in step, so the same index refers to one chip and its container.
     */
    private void scrollToAPinnedFilter() {

        try {
            for (int i = 0; i < allPinned.size(); i++) {
                View view = allPinnedView.get(i);
                TextView textView = allPinned.get(i);
                if (((Integer)textView.getTag()).equals(lastCalledFilter)) {
                    scrollToAPinnedFilter(view);
                }
            }
        }catch(Exception e) {
            e.printStackTrace();
        }

    }

    private void scrollToAPinnedFilter(final View viewSelected)
    {
        // Does nothing if no chip has been created yet or no view was given.
        if (viewSelected == null || firstView == null) return;

        horizontalScrollView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    int x0 = firstView.getLeft();
                    int y0 = firstView.getTop();
                    int x = viewSelected.getLeft();
                    int y = viewSelected.getTop();
                    // Offsets are taken relative to the first chip, so the selected chip ends up
                    // at the scroll view's left edge. Example: first chip at left 16 and target at
                    // 316 gives a scroll to x = 300.
                    horizontalScrollView.smoothScrollTo(x - x0, y - y0);
                }catch(Exception e) {

                }
            }
        });

    }

    /**
     * Show all filters in a full screen dialog.
     */
    private void showAllFilters() {
        // This local dialog shadows the field of the same name, so the field stays null. The close
        // button below hides only this local dialog instead of dismissing it.
        Dialog dialog = new Dialog(getActivity(), R.style.full_screen_dialog_2);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.filter_intermitiated_layout);

        setFilterDialogLayout(dialog);

        TextView textViewClose = (TextView) dialog.findViewById(R.id.textViewClose);
        textViewClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.hide();
            }
        });

        dialog.show();
    }




}
