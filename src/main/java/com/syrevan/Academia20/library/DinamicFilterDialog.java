/*
 * Shows a full-screen dialog where the user edits a list of TipoFiltros filters, one tab per
 * filter, and writes each edit back into the filter objects and the shared selection maps. The
 * constructor keeps the filters to show, inflates the layout and calls configTabLayout, which
 * builds the horizontal tab strip with active filters first. Picking a tab calls action, then
 * setFilter, which maps idTiposFiltro to one of six editor kinds; each editor reuses the same view
 * fields and writes a coded string into filterResult, except multiple choice, which writes
 * Filtro.active and the dynamicFilter map. The static hasChanges flag records real edits, and the
 * back button reads it to decide whether to ask before leaving. Callers must call showFilterDialog
 * after construction to display the dialog, and results reach them through ConfirmInterface.
 */
package com.syrevan.Academia20.library;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.syrevan.Academia20.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

/**
 * Implements TabsInterface so the tab adapter can report taps through action and read the Activity
 * through getActivity.
 */
public class DinamicFilterDialog implements CustomHorizontalTabsAdapter.TabsInterface {
    /**
     * Format for the default date range written by onDateCheckedChanged; the date picker builds
     * its own formatter with the same pattern.
     */
    final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    DinamicFilterDialog.ConfirmInterface confirmInterface;
    Activity activity;
    /**
     * For each table name, the Filtro options shown by a multiple-choice filter; the constructor
     * also uses its size to drop single-option filters of id 16.
     */
    HashMap<String, List<Filtro>> dynamicFilterKeys;
    /**
     * For each table name, a map from Filtro id to its selected flag; select-all writes every
     * entry of the current table.
     */
    HashMap<String, HashMap<Integer, Boolean>> dynamicFilter;
    /**
     * The filters this dialog shows, a filtered copy of the list passed in, so removing entries
     * here never changes the caller's list.
     */
    ArrayList<TipoFiltros> allFilters;
    /**
     * Screen size in pixels read once in the constructor; height becomes the main layout's minimum
     * height.
     */
    int height, width;
    android.support.v7.app.AlertDialog.Builder mBuilder;
    View mView;
    ImageView imageViewGoBack;
    TextView textViewConfirm;
    ImageView imageViewConfirm;
    CheckBox checkBoxSelectAll;
    LinearLayout linearLayoutMain;
    RecyclerView listViewFilterTypes;
    ListView listViewFilters;
    LinearLayout linearLayoutFiltrar;
    RelativeLayout relativeLayoutNFiltrado;
    RelativeLayout relativeLayoutFiltrado;
    LinearLayout linearLayoutInicio;
    TextView textViewInicio;
    ImageButton imageButtonInicio;
    LinearLayout linearLayoutFim;
    TextView textViewFim;
    ImageButton imageButtonFim;
    CheckBox checkBoxPositive;
    CheckBox checkBoxNegative;

    /**
     * Static, so it is shared by every instance; the constructor resets it to false, and only user
     * edits set it true. Default values written while an editor loads are wrapped in
     * save-and-restore so they do not count.
     */
    public static boolean hasChanges = false;
    LinearLayout linearLayoutAge;
    RelativeLayout relativeLayoutAge;
    Spinner spinnerAge;
    RelativeLayout relativeLayoutAge2;
    Spinner spinnerAge2;
    EditText editTextAge;
    /**
     * The watcher currently bound to editTextAge, kept so the next age or birthday editor can
     * remove it; otherwise an old watcher would keep writing into the previous tab's filter.
     */
    TextWatcher editTextAgeWatcher;
    LinearLayout linearLayoutSelectAll;

    /**
     * Rebuilt on every configTabLayout call; positions in it are the positions the tab adapter
     * passes to action.
     */
    ArrayList<CustomHorizontalTabsAdapter.TabItem> tabs;
    CustomHorizontalTabsAdapter adapter;

    /**
     * Views and tabs are built only when allFilters is not null; otherwise just the fields and the
     * reset of hasChanges are set.
     */
    public DinamicFilterDialog(final ConfirmInterface confirmInterface, Activity activity, HashMap<String, List<Filtro>> dynamicFilterKeys, HashMap<String, HashMap<Integer, Boolean>> dynamicFilter, ArrayList<TipoFiltros> allFilters) {
        hasChanges = false;
        this.confirmInterface = confirmInterface;
        this.activity = activity;
        this.dynamicFilterKeys = dynamicFilterKeys;
        this.dynamicFilter = dynamicFilter;
        this.allFilters = new ArrayList<>();
        if (allFilters != null) {
            for (TipoFiltros tp : allFilters) {
                // Filters with id 16 are kept only when their table has at least two options; for
                // example a table with one Filtro, or no entry in dynamicFilterKeys, drops the
                // filter. Every other id is kept as is.
                if (tp.idTiposFiltro == 16) {
                    if (!dynamicFilterKeys.containsKey(tp.tableName) || dynamicFilterKeys.get(tp.tableName).size() <= 1) {
                        continue;
                    }
                    this.allFilters.add(tp);
                } else {
                    this.allFilters.add(tp);
                }
            }
            // Reads the display size so the dialog content can be made as tall as the screen.
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            width = size.x;
            height = size.y;
            mBuilder = new android.support.v7.app.AlertDialog.Builder(activity, R.style.full_screen_dialog_4);
            mView = LayoutInflater.from(activity).inflate(R.layout.filter_list_tasks_2, null);
            imageViewGoBack = mView.findViewById(R.id.imageViewGoBack);
            textViewConfirm = mView.findViewById(R.id.textViewConfirm);
            // Puts the save drawable to the left of the confirm text, sized to 12dp converted to
            // pixels.
            LayoutUtilities.setLeftDrawable(activity, textViewConfirm, R.drawable.guardar_18, LayoutUtilities.dp2px(activity, 12));
            imageViewConfirm = mView.findViewById(R.id.imageViewConfirm);
            checkBoxSelectAll = mView.findViewById(R.id.checkBoxSelectAll);
            linearLayoutMain = mView.findViewById(R.id.linearLayoutMain);
            listViewFilterTypes = mView.findViewById(R.id.listViewFilterTypes);
            listViewFilters = mView.findViewById(R.id.listViewFilters);
            linearLayoutFiltrar = mView.findViewById(R.id.linearLayoutFiltrar);
            relativeLayoutNFiltrado = mView.findViewById(R.id.relativeLayoutNFiltrado);
            relativeLayoutFiltrado = mView.findViewById(R.id.relativeLayoutFiltrado);
            linearLayoutInicio = mView.findViewById(R.id.linearLayoutInicio);
            textViewInicio = mView.findViewById(R.id.textViewInicio);
            imageButtonInicio = mView.findViewById(R.id.imageButtonInicio);
            linearLayoutFim = mView.findViewById(R.id.linearLayoutFim);
            textViewFim = mView.findViewById(R.id.textViewFim);
            imageButtonFim = mView.findViewById(R.id.imageButtonFim);
            checkBoxPositive = mView.findViewById(R.id.checkBoxPositive);
            checkBoxNegative = mView.findViewById(R.id.checkBoxNegative);
            linearLayoutAge = mView.findViewById(R.id.linearLayoutAge);
            relativeLayoutAge = mView.findViewById(R.id.relativeLayoutAge);
            spinnerAge = mView.findViewById(R.id.spinnerAge);
            relativeLayoutAge2 = mView.findViewById(R.id.relativeLayoutAge2);
            spinnerAge2 = mView.findViewById(R.id.spinnerAge2);
            editTextAge = mView.findViewById(R.id.editTextAge);
            linearLayoutSelectAll = mView.findViewById(R.id.linearLayoutSelectAll);

            // The minimum height equal to the screen height keeps the full-screen layout from
            // shrinking when an editor shows few views.
            linearLayoutMain.setMinimumHeight(height);

            // Must run after every view field above is assigned, since the first build also shows
            // the first tab's editor through setFilter.
            configTabLayout();
        }
    }

    /**
     * Position is an index into tabs, which configTabLayout keeps in step with the adapter's list.
     */
    @Override
    public void action(int position) {
        setFilter(tabs.get(position).tipoFiltros);
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    /**
     * Hides every editor section first so that only the controls of the chosen kind show, and
     * turns editTextAge back on because the ordering editor hides it.
     */
    private void setFilter(final TipoFiltros tipoFiltros) {
        linearLayoutFiltrar.setVisibility(View.GONE);
        linearLayoutInicio.setVisibility(View.GONE);
        linearLayoutFim.setVisibility(View.GONE);
        listViewFilters.setVisibility(View.GONE);
        checkBoxPositive.setVisibility(View.GONE);
        checkBoxNegative.setVisibility(View.GONE);
        linearLayoutAge.setVisibility(View.GONE);
        relativeLayoutAge2.setVisibility(View.GONE);
        editTextAge.setVisibility(View.VISIBLE);
        linearLayoutSelectAll.setVisibility(View.GONE);

        linearLayoutFiltrar.setVisibility(View.VISIBLE);


        // These lists are rebuilt on each call and checked in order, so an id found in none of
        // them falls to type 0, multiple choice; for example id 15 gives type 3 and id 16 gives
        // type 0.
        ArrayList<Integer> dateIdTiposFiltro = new ArrayList<>();
        for (int i : new int[]{9, 10, 11, 12, 1000001, 18, 25, 24}) {
            dateIdTiposFiltro.add(i);
        }

        ArrayList<Integer> doubleChoiceIdTiposFiltro = new ArrayList<>();
        for (int i : new int[]{13, 14, 20, 22, 23}) {
            doubleChoiceIdTiposFiltro.add(i);
        }

        ArrayList<Integer> ageChoiceIdTiposFiltro = new ArrayList<>();
        for (int i : new int[]{15}) {
            ageChoiceIdTiposFiltro.add(i);
        }

        ArrayList<Integer> birthdayChoiceIdTiposFiltro = new ArrayList<>();
        for (int i : new int[]{42}) {
            birthdayChoiceIdTiposFiltro.add(i);
        }

        ArrayList<Integer> ordenationChoiceIdTiposFiltro = new ArrayList<>();
        for (int i : new int[]{43}) {
            ordenationChoiceIdTiposFiltro.add(i);
        }

        int type = 0;
        if (dateIdTiposFiltro.contains(tipoFiltros.idTiposFiltro)) {
            type = 1;
        } else if (doubleChoiceIdTiposFiltro.contains(tipoFiltros.idTiposFiltro)) {
            type = 2;
        } else if (ageChoiceIdTiposFiltro.contains(tipoFiltros.idTiposFiltro)) {
            type = 3;
        } else if (birthdayChoiceIdTiposFiltro.contains(tipoFiltros.idTiposFiltro)) {
            type = 4;
        } else if (ordenationChoiceIdTiposFiltro.contains(tipoFiltros.idTiposFiltro)) {
            type = 5;
        }

        setFilter(tipoFiltros, type);

    }

    /**
     * Shows the editor for the given type only if the filter is active, then makes exactly one of
     * the two on/off toggles visible.
     */
    private void setFilter(final TipoFiltros tipoFiltros, final int type) {

        if (type == 0) {
            onMultipleChoiceCheckedChanged(tipoFiltros, tipoFiltros.active);
        } else if (type == 1) {
            onDateCheckedChanged(tipoFiltros, tipoFiltros.active);
        } else if (type == 2) {
            ondoubleChoiceCheckedChanged(tipoFiltros, tipoFiltros.active);
        } else if (type == 3) {
            onAgeChoiceCheckedChanged(tipoFiltros, tipoFiltros.active);
        } else if (type == 4) {
            onBirthdayChoiceCheckedChanged(tipoFiltros, tipoFiltros.active);
        } else if (type == 5) {
            onOrdenationChoiceCheckedChanged(tipoFiltros, tipoFiltros.active);
        }
        relativeLayoutFiltrado.setVisibility(tipoFiltros.active ? View.VISIBLE : View.GONE);
        relativeLayoutNFiltrado.setVisibility(!tipoFiltros.active ? View.VISIBLE : View.GONE);

        // Replaces the listener on every call so that it is bound to this filter and type; earlier
        // listeners held other filters.
        relativeLayoutNFiltrado.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning a filter on runs its editor with true, which loads or writes a default
                // result, then rebuilds the tabs so this filter moves into the active group while
                // the same tab stays selected.
                hasChanges = true;
                tipoFiltros.active = true;
                if (type == 0) {
                    onMultipleChoiceCheckedChanged(tipoFiltros, true);
                } else if (type == 1) {
                    onDateCheckedChanged(tipoFiltros, true);
                } else if (type == 2) {
                    ondoubleChoiceCheckedChanged(tipoFiltros, true);
                } else if (type == 3) {
                    onAgeChoiceCheckedChanged(tipoFiltros, true);
                } else if (type == 4) {
                    onBirthdayChoiceCheckedChanged(tipoFiltros, true);
                } else if (type == 5) {
                    onOrdenationChoiceCheckedChanged(tipoFiltros, true);
                }
                relativeLayoutFiltrado.setVisibility(tipoFiltros.active ? View.VISIBLE : View.GONE);
                relativeLayoutNFiltrado.setVisibility(!tipoFiltros.active ? View.VISIBLE : View.GONE);
                configTabLayout();
            }
        });

        // Turning a filter off hides its editor but leaves filterResult as it was, so switching it
        // on again shows the previous values.
        relativeLayoutFiltrado.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hasChanges = true;
                tipoFiltros.active = false;
                if (type == 0) {
                    onMultipleChoiceCheckedChanged(tipoFiltros, false);
                } else if (type == 1) {
                    onDateCheckedChanged(tipoFiltros, false);
                } else if (type == 2) {
                    ondoubleChoiceCheckedChanged(tipoFiltros, false);
                } else if (type == 3) {
                    onAgeChoiceCheckedChanged(tipoFiltros, false);
                } else if (type == 4) {
                    onBirthdayChoiceCheckedChanged(tipoFiltros, false);
                } else if (type == 5) {
                    onOrdenationChoiceCheckedChanged(tipoFiltros, false);
                }
                relativeLayoutFiltrado.setVisibility(tipoFiltros.active ? View.VISIBLE : View.GONE);
                relativeLayoutNFiltrado.setVisibility(!tipoFiltros.active ? View.VISIBLE : View.GONE);
                configTabLayout();
            }
        });
    }

    /**
     * Ordering editor with two spinners, field and direction; the result has the form
     * CB?ID=field#CB?ID=direction, where field is nome or numSocio and direction is 1 or 2.
     */
    public void onOrdenationChoiceCheckedChanged(final TipoFiltros tipoFiltros, boolean isChecked) {
        if (isChecked) {
            linearLayoutAge.setVisibility(View.VISIBLE);
            relativeLayoutAge2.setVisibility(View.VISIBLE);
            editTextAge.setVisibility(View.GONE);

            final ArrayList<String> spinnerArray = new ArrayList<>();
            spinnerArray.add(activity.getString(R.string.ordenation_name));
            spinnerArray.add(activity.getString(R.string.ordenation_n_socio));
            ArrayAdapter<String> myAdapter = new ArrayAdapter<>(activity, R.layout.spinner_item, spinnerArray);
            myAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerAge.setAdapter(myAdapter);
            // Drops the listener left by a previous tab, which is bound to another TipoFiltros,
            // before this filter's selection is set.
            spinnerAge.setOnItemSelectedListener(null);

            final ArrayList<String> spinnerArray2 = new ArrayList<>();
            spinnerArray2.add(activity.getString(R.string.ordenation_asc));
            spinnerArray2.add(activity.getString(R.string.ordenation_desc));
            ArrayAdapter<String> myAdapter2 = new ArrayAdapter<>(activity, R.layout.spinner_item, spinnerArray2);
            myAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerAge2.setAdapter(myAdapter2);
            spinnerAge2.setOnItemSelectedListener(null);

            try {
                // Reads the stored field key, turns it back into its label with convertString and
                // finds that label's index; for example CB?ID=numSocio#CB?ID=1 selects index 1 in
                // the first spinner and index 0 in the second.
                String operation1 = tipoFiltros.filterResult.split("#")[0].replace("CB?ID=", "");
                int i = 0;
                for (String s : spinnerArray) {
                    if (s.equals(convertString(operation1))) {
                        break;
                    }
                    i++;
                }
                spinnerAge.setSelection(i);

                // Throws when filterResult holds no '#', so a filter without a stored ordering
                // goes to the catch below.
                String operation2 = tipoFiltros.filterResult.split("#")[1].replace("CB?ID=", "");
                int j = 0;
                for (String s : spinnerArray2) {
                    if (s.equals(convertString(operation2))) {
                        break;
                    }
                    j++;
                }
                spinnerAge2.setSelection(j);
            } catch (Exception e) {
                // Falls back to the first entry of each spinner and writes that default,
                // CB?ID=nome#CB?ID=1, while restoring hasChanges so loading a default is not
                // counted as an edit.
                spinnerAge.setSelection(0);
                spinnerAge2.setSelection(0);
                boolean hadChanges = hasChanges;
                onOrdenationChoiceCheckedChanged(tipoFiltros, spinnerArray, spinnerArray2);
                hasChanges = hadChanges;
            }

            // Both listeners rebuild the full result from both spinners, so changing either one
            // keeps the two parts consistent.
            spinnerAge.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    onOrdenationChoiceCheckedChanged(tipoFiltros, spinnerArray, spinnerArray2);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            spinnerAge2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    onOrdenationChoiceCheckedChanged(tipoFiltros, spinnerArray, spinnerArray2);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        } else {
            linearLayoutAge.setVisibility(View.GONE);
        }
    }

    /**
     * Builds filterResult from the two spinner positions, converting labels to stored keys; any
     * failure leaves it empty, and hasChanges is set only when the string differs from what was
     * there before.
     */
    public void onOrdenationChoiceCheckedChanged(final TipoFiltros tipoFiltros, ArrayList<String> spinnerArray, ArrayList<String> spinnerArray2) {
        String previous = tipoFiltros.filterResult;
        try {
            tipoFiltros.filterResult = "CB?ID=" + convertString(spinnerArray.get(spinnerAge.getSelectedItemPosition())) + "#CB?ID=" + convertString(spinnerArray2.get(spinnerAge2.getSelectedItemPosition()));

        } catch (Exception e) {
            tipoFiltros.filterResult = "";
        }
        if (!tipoFiltros.filterResult.equals(previous)) {
            hasChanges = true;
        }
    }

    /**
     * Maps both ways between the four localized labels and their stored keys: a label gives its
     * key and a key gives its label, for example 2 gives the descending label. Labels are checked
     * first, and any other text gives an empty result.
     */
    public String convertString(String s) {
        if (s.equals(activity.getString(R.string.ordenation_name))) {
            return "nome";
        } else if (s.equals(activity.getString(R.string.ordenation_n_socio))) {
            return "numSocio";
        } else if (s.equals(activity.getString(R.string.ordenation_asc))) {
            return "1";
        } else if (s.equals(activity.getString(R.string.ordenation_desc))) {
            return "2";
        } else if (s.equals("nome")) {
            return activity.getString(R.string.ordenation_name);
        } else if (s.equals("numSocio")) {
            return activity.getString(R.string.ordenation_n_socio);
        } else if (s.equals("1")) {
            return activity.getString(R.string.ordenation_asc);
        } else if (s.equals("2")) {
            return activity.getString(R.string.ordenation_desc);
        }
        return "";
    }

    /**
     * Birthday editor: the spinner lists the months and the number field holds a value; the result
     * has the form CB?ID=month#TF_NUM?VALUE=number, with the month counted from 1.
     */
    public void onBirthdayChoiceCheckedChanged(final TipoFiltros tipoFiltros, boolean isChecked) {
        if (isChecked) {
            linearLayoutAge.setVisibility(View.VISIBLE);
            // MMMM gives the full month name in the default locale.
            DateFormat outputFormat = new SimpleDateFormat("MMMM");
            ArrayList<String> spinnerArray = new ArrayList<>();
            Calendar calendar = Calendar.getInstance();
            // Builds twelve month names in the default locale by setting MONTH from 0 to 11. The
            // day is set to the 1st first, so no month rolls into the next one.
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            for (int i = 0; i < 12; i++) {
                calendar.set(Calendar.MONTH, i);
                spinnerArray.add(outputFormat.format(calendar.getTime()));
            }
            ArrayAdapter<String> myAdapter = new ArrayAdapter<>(activity, R.layout.spinner_item, spinnerArray);
            myAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerAge.setAdapter(myAdapter);
            spinnerAge.setOnItemSelectedListener(null);
            // Removes the watcher of the last age or birthday editor before the text is set, so
            // loading this filter's value does not write into another filter.
            if (editTextAgeWatcher != null) {
                editTextAge.removeTextChangedListener(editTextAgeWatcher);
            }

            editTextAge.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            try {
                tipoFiltros.filterResult.split("\\?")[0].split("=");
                // The stored month is counted from 1 and the spinner from 0; for example
                // CB?ID=3#TF_NUM?VALUE=10 selects the third month and shows 10.
                int operation = (Integer.parseInt(tipoFiltros.filterResult.split("#")[0].replace("CB?ID=", "")) - 1);
                int age = Integer.parseInt(tipoFiltros.filterResult.split("#")[1].replace("TF_NUM?VALUE=", ""));
                spinnerAge.setSelection(operation);
                // No stored watcher is attached at this point, so this setText does not write
                // filterResult.
                editTextAge.setText(String.valueOf(age));
            } catch (Exception e) {
                // For a missing or unreadable result, shows 1 and writes the default result
                // directly, since no stored watcher is attached yet to do it; hasChanges is
                // restored so this default is not counted as an edit.
                editTextAge.setText("1");
                boolean hadChanges = hasChanges;
                onBirthdayChoiceCheckedChanged(tipoFiltros);
                hasChanges = hadChanges;
            }

            spinnerAge.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    onBirthdayChoiceCheckedChanged(tipoFiltros);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // A new watcher is added every time this tab is shown. The watcher from an earlier
            // age or birthday tab was removed above, so only this one writes the result.
            editTextAgeWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    onBirthdayChoiceCheckedChanged(tipoFiltros);
                }
            };
            editTextAge.addTextChangedListener(editTextAgeWatcher);
        } else {
            linearLayoutAge.setVisibility(View.GONE);
        }
    }

    /**
     * Writes the month position plus 1 and the typed number; for example the first month with 5
     * gives CB?ID=1#TF_NUM?VALUE=5. Text that is not a whole number empties the result, and
     * hasChanges is set only on an actual change.
     */
    public void onBirthdayChoiceCheckedChanged(final TipoFiltros tipoFiltros) {
        String previous = tipoFiltros.filterResult;
        try {
            int operation = (spinnerAge.getSelectedItemPosition() + 1);
            int age = Integer.parseInt(editTextAge.getText().toString());
            tipoFiltros.filterResult = "CB?ID=" + operation + "#TF_NUM?VALUE=" + age;

        } catch (Exception e) {
            tipoFiltros.filterResult = "";
        }
        if (!tipoFiltros.filterResult.equals(previous)) {
            hasChanges = true;
        }
    }

    /**
     * Multiple-choice editor: lists the table's Filtro options through
     * CustomListViewFiltersAdapter, which is given the option list and the selection map of
     * tipoFiltros.tableName.
     */
    public void onMultipleChoiceCheckedChanged(final TipoFiltros tipoFiltros, boolean isChecked) {
        if (isChecked) {
            listViewFilters.setVisibility(View.VISIBLE);
            linearLayoutSelectAll.setVisibility(View.VISIBLE);
            final CustomListViewFiltersAdapter adapter = new CustomListViewFiltersAdapter(activity, dynamicFilterKeys.get(tipoFiltros.tableName), dynamicFilter.get(tipoFiltros.tableName));
            adapter.onlySelection = tipoFiltros.onlySelection;
            listViewFilters.setAdapter(adapter);

            // Counts the selected options to set the select-all box's starting state.
            List<Filtro> filtroList = adapter.getListFiltro();
            int total = filtroList.size();
            int active = 0;
            for (Filtro f : filtroList) {
                if (f.active) {
                    active++;
                }
            }

            // Swaps in a listener that does nothing before setChecked below, so setting the
            // starting state does not run the previous tab's listener, which would rewrite another
            // table's selections.
            checkBoxSelectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                }
            });

            // Filters marked onlySelection hide the select-all box.
            checkBoxSelectAll.setVisibility(tipoFiltros.onlySelection ? View.GONE : View.VISIBLE);
            // Checked when at least half the options are selected, using integer division; for
            // example 2 selected of 5 gives 2 >= 2, so it shows checked with the remove label, and
            // a table with no options also shows checked.
            checkBoxSelectAll.setChecked((active >= (total / 2)));
            checkBoxSelectAll.setText((active >= (total / 2)) ? R.string.remove_selected : R.string.select_all_label);
            // Checking selects every option of the table and unchecking clears them, updating both
            // Filtro.active and the dynamicFilter entry for each id before redrawing the list.
            checkBoxSelectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        for (Filtro f : dynamicFilterKeys.get(tipoFiltros.tableName)) {
                            f.active = true;
                            dynamicFilter.get(tipoFiltros.tableName).put(f.id, true);
                        }
                        adapter.notifyDataSetChanged();
                        checkBoxSelectAll.setText(R.string.remove_selected);
                    } else {
                        for (Filtro f : dynamicFilterKeys.get(tipoFiltros.tableName)) {
                            f.active = false;
                            dynamicFilter.get(tipoFiltros.tableName).put(f.id, false);
                        }
                        adapter.notifyDataSetChanged();
                        checkBoxSelectAll.setText(R.string.select_all_label);
                    }
                    hasChanges = true;
                }
            });
        } else {
            listViewFilters.setVisibility(View.GONE);
            linearLayoutSelectAll.setVisibility(View.GONE);
        }
    }

    /**
     * Age editor: the spinner holds three comparison choices and the number field the age; the
     * result has the form CB?ID=choice#TF_NUM?VALUE=age, with the choice counted from 1.
     */
    public void onAgeChoiceCheckedChanged(final TipoFiltros tipoFiltros, boolean isChecked) {
        if (isChecked) {
            linearLayoutAge.setVisibility(View.VISIBLE);
            ArrayList<String> spinnerArray = new ArrayList<>();
            for (String s : new String[]{activity.getString(R.string.DinamicFilterDialog_3), activity.getString(R.string.DinamicFilterDialog_4), activity.getString(R.string.DinamicFilterDialog_5)}) {
                spinnerArray.add(s);
            }
            ArrayAdapter<String> myAdapter = new ArrayAdapter<>(activity, R.layout.spinner_item, spinnerArray);
            myAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerAge.setAdapter(myAdapter);
            spinnerAge.setOnItemSelectedListener(null);
            // Removes the previous editor's stored watcher so the setText calls below do not write
            // into another filter.
            if (editTextAgeWatcher != null) {
                editTextAge.removeTextChangedListener(editTextAgeWatcher);
            }

            editTextAge.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            try {
                tipoFiltros.filterResult.split("\\?")[0].split("=");
                // The stored choice is counted from 1, so 1 is subtracted for the spinner
                // position; for example CB?ID=2#TF_NUM?VALUE=30 selects the second choice and
                // shows 30.
                int operation = Integer.parseInt(tipoFiltros.filterResult.split("#")[0].replace("CB?ID=", ""));
                int age = Integer.parseInt(tipoFiltros.filterResult.split("#")[1].replace("TF_NUM?VALUE=", ""));
                spinnerAge.setSelection(operation - 1);
                editTextAge.setText(String.valueOf(age));
            } catch (Exception e) {
                // For a missing or unreadable result, shows 18 and writes the default result
                // directly, since the stored watcher is attached only later; hasChanges is
                // restored so the default is not counted as an edit.
                editTextAge.setText("18");
                boolean hadChanges = hasChanges;
                onAgeChoiceCheckedChanged(tipoFiltros);
                hasChanges = hadChanges;
            }

            spinnerAge.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    onAgeChoiceCheckedChanged(tipoFiltros);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // Stored in editTextAgeWatcher so the next age or birthday editor can remove it.
            editTextAgeWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    onAgeChoiceCheckedChanged(tipoFiltros);
                }
            };
            editTextAge.addTextChangedListener(editTextAgeWatcher);
        } else {
            linearLayoutAge.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the result from the spinner position plus 1 and the typed age; text that is not a
     * whole number empties the result, and hasChanges is set only when the string actually
     * changes.
     */
    public void onAgeChoiceCheckedChanged(final TipoFiltros tipoFiltros) {
        String previous = tipoFiltros.filterResult;
        try {
            int operation = (spinnerAge.getSelectedItemPosition() + 1);
            int age = Integer.parseInt(editTextAge.getText().toString());
            tipoFiltros.filterResult = "CB?ID=" + operation + "#TF_NUM?VALUE=" + age;

        } catch (Exception e) {
            tipoFiltros.filterResult = "";
        }
        if (!tipoFiltros.filterResult.equals(previous)) {
            hasChanges = true;
        }
    }

    /**
     * Two-checkbox editor: ids 13, 14 and 20 get their own labels and every other id gets yes and
     * no.
     */
    public void ondoubleChoiceCheckedChanged(final TipoFiltros tipoFiltros, boolean isChecked) {
        if (isChecked) {
            checkBoxPositive.setVisibility(View.VISIBLE);
            checkBoxNegative.setVisibility(View.VISIBLE);
            if (tipoFiltros.idTiposFiltro == 13) {
                checkBoxPositive.setText(R.string.DinamicFilterDialog_6);
                checkBoxNegative.setText(R.string.DinamicFilterDialog_7);
            } else if (tipoFiltros.idTiposFiltro == 14) {
                checkBoxPositive.setText(R.string.DinamicFilterDialog_8);
                checkBoxNegative.setText(R.string.DinamicFilterDialog_9);
            } else if (tipoFiltros.idTiposFiltro == 20) {
                checkBoxPositive.setText(R.string.DinamicFilterDialog_10);
                checkBoxNegative.setText(R.string.DinamicFilterDialog11);
            } else {
                checkBoxPositive.setText(R.string.yes);
                checkBoxNegative.setText(R.string.no);
            }

            // Listeners are cleared so that setting the starting state below does not write
            // filterResult or set hasChanges.
            checkBoxPositive.setOnCheckedChangeListener(null);
            checkBoxNegative.setOnCheckedChangeListener(null);

            String filterResult = tipoFiltros.filterResult;

            if (tipoFiltros.filterResult.contains("CHB?INDEX=")) {
                filterResult = tipoFiltros.filterResult.replace("CHB?INDEX=", "");
            }

            // After removing the CHB?INDEX= prefix, 1 or M checks only the positive box, 0 or F
            // only the negative box, and any other value checks both.
            if (filterResult.equals("1") || filterResult.equals("M")) {
                checkBoxPositive.setChecked(true);
                checkBoxNegative.setChecked(false);
            } else if (filterResult.equals("0") || filterResult.equals("F")) {
                checkBoxPositive.setChecked(false);
                checkBoxNegative.setChecked(true);
            } else {
                checkBoxPositive.setChecked(true);
                checkBoxNegative.setChecked(true);
            }

            // Both checked stores an empty result, meaning no restriction; one checked stores 1 or
            // 0, or M or F for id 20. When the user unchecks the only checked box, the other box
            // is checked, which runs this listener again; for example unchecking positive when it
            // alone is checked ends with CHB?INDEX=0, so at least one box always stays checked.
            CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (checkBoxPositive.isChecked() && checkBoxNegative.isChecked()) {
                        tipoFiltros.filterResult = "";
                    } else if (checkBoxPositive.isChecked()) {
                        if (tipoFiltros.idTiposFiltro == 20) {
                            tipoFiltros.filterResult = "CHB?INDEX=M";
                        } else {
                            tipoFiltros.filterResult = "CHB?INDEX=1";
                        }
                    } else if (checkBoxNegative.isChecked()) {
                        if (tipoFiltros.idTiposFiltro == 20) {
                            tipoFiltros.filterResult = "CHB?INDEX=F";
                        } else {
                            tipoFiltros.filterResult = "CHB?INDEX=0";
                        }
                    } else {
                        if (buttonView.getId() == checkBoxPositive.getId()) {
                            checkBoxNegative.setChecked(true);
                        } else if (buttonView.getId() == checkBoxNegative.getId()) {
                            checkBoxPositive.setChecked(true);
                        }
                    }
                    hasChanges = true;
                }
            };

            checkBoxPositive.setOnCheckedChangeListener(listener);
            checkBoxNegative.setOnCheckedChangeListener(listener);
        } else {
            checkBoxPositive.setVisibility(View.GONE);
            checkBoxNegative.setVisibility(View.GONE);
        }
    }

    /**
     * Date range editor; the result has the form DATE?1$start$end with both dates as yyyy-MM-dd,
     * so after removing DATE? and splitting on $ the start is at index 1 and the end at index 2.
     */
    public void onDateCheckedChanged(final TipoFiltros tipoFiltros, boolean isChecked) {
        if (isChecked) {
            linearLayoutInicio.setVisibility(View.VISIBLE);
            linearLayoutFim.setVisibility(View.VISIBLE);

            try {
                String[] filterResultExploded = tipoFiltros.filterResult.replace("DATE?", "").split("\\$");

                textViewInicio.setText(filterResultExploded[1]);
                textViewFim.setText(filterResultExploded[2]);
            } catch (Exception e) {
                // With no readable range, the default covers the current month: the start is set
                // to day 1, and the end moves one month ahead, goes to day 1 and steps back a day,
                // which gives the last day of the current month, for example day 30 in a 30-day
                // month.
                Calendar ini = Calendar.getInstance();
                ini.set(Calendar.DAY_OF_MONTH, 1);

                Calendar fim = Calendar.getInstance();
                fim.add(Calendar.MONTH, 1);
                fim.set(Calendar.DAY_OF_MONTH, 1);
                fim.add(Calendar.DAY_OF_MONTH, -1);

                String iniString = simpleDateFormat.format(ini.getTime());
                String fimString = simpleDateFormat.format(fim.getTime());
                // This default is written without setting hasChanges, so opening a date filter
                // alone does not count as an edit.
                tipoFiltros.filterResult = "DATE?1$" + iniString + "$" + fimString;

                textViewInicio.setText(iniString);
                textViewFim.setText(fimString);
            }

            imageButtonInicio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDateTimePicker(tipoFiltros, 1);
                }
            });

            imageButtonFim.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDateTimePicker(tipoFiltros, 2);
                }
            });
        } else {
            linearLayoutInicio.setVisibility(View.GONE);
            linearLayoutFim.setVisibility(View.GONE);
        }
    }

    /**
     * Opens a date-only picker; i is 1 for the start and 2 for the end, and any other value only
     * closes the picker on confirm.
     */
    public void showDateTimePicker(final TipoFiltros tipoFiltros, final int i) {
        View dialogView = View.inflate(activity, R.layout.date_time_picker, null);
        final android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(activity).create();

        final LinearLayout linearLayoutChooseMode = (LinearLayout) dialogView.findViewById(R.id.linearLayoutChooseMode);
        final Button buttonDate = (Button) dialogView.findViewById(R.id.buttonDate);
        final Button buttonHour = (Button) dialogView.findViewById(R.id.buttonHour);
        final DatePicker date_picker = (DatePicker) dialogView.findViewById(R.id.date_picker);
        final TimePicker time_picker = (TimePicker) dialogView.findViewById(R.id.time_picker);

        date_picker.setVisibility(View.VISIBLE);
        linearLayoutChooseMode.setVisibility(View.GONE);
        buttonDate.setVisibility(View.GONE);
        buttonHour.setVisibility(View.GONE);
        time_picker.setVisibility(View.GONE);
        time_picker.setIs24HourView(true);

        dialogView.findViewById(R.id.date_time_set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // DatePicker months count from 0, the same as GregorianCalendar, so the values
                // pass straight through.
                final Calendar calendar = new GregorianCalendar(date_picker.getYear(), date_picker.getMonth(), date_picker.getDayOfMonth());
                final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                String date = dateFormat.format(calendar.getTime());

                if (i == 1) {
                    textViewInicio.setText(date);
                } else if (i == 2) {
                    textViewFim.setText(date);
                }

                if (i == 1 || i == 2) {
                    // Rebuilds the whole result from both text views, so the side not being edited
                    // keeps its shown date.
                    tipoFiltros.filterResult = "DATE?1$" + textViewInicio.getText().toString() + "$" + textViewFim.getText().toString();
                }
                alertDialog.dismiss();
                // Set on every confirm, even when the same date is picked again.
                hasChanges = true;
            }
        });

        alertDialog.setView(dialogView);
        alertDialog.show();
    }

    /**
     * Rebuilds the tabs with active filters first, then inactive ones, each group in allFilters
     * order, and keeps the selected tab on the same filter by matching ids.
     */
    public void configTabLayout() {
        CustomHorizontalTabsAdapter.TabItem tabItem = null;
        if (adapter != null && tabs != null) {
            // Remembers the selected tab before the list is rebuilt, since its position can change
            // when a filter moves between groups.
            tabItem = tabs.get(adapter.activePos);
        }
        tabs = new ArrayList<>();

        for (TipoFiltros tipoFiltros : allFilters) {
            if (tipoFiltros.active) {
                // Labels longer than one character and without PT are shown with a capital first
                // letter and the rest in lower case, for example STATUS becomes Status; active
                // tabs get the green circle drawables.
                CustomHorizontalTabsAdapter.TabItem item = new CustomHorizontalTabsAdapter.TabItem(tipoFiltros.idTiposFiltro, tipoFiltros.descricao.length() > 1 && !tipoFiltros.descricao.contains("PT") ? (tipoFiltros.descricao.substring(0, 1).toUpperCase() + tipoFiltros.descricao.substring(1).toLowerCase()) : tipoFiltros.descricao, R.drawable.circle_green_filters, R.drawable.circle_green_filters);
                item.tipoFiltros = tipoFiltros;
                tabs.add(item);
            }
        }

        for (TipoFiltros tipoFiltros : allFilters) {
            if (!tipoFiltros.active) {
                // Inactive tabs get the same label rule but no drawables.
                CustomHorizontalTabsAdapter.TabItem item = new CustomHorizontalTabsAdapter.TabItem(tipoFiltros.idTiposFiltro, tipoFiltros.descricao.length() > 1 && !tipoFiltros.descricao.contains("PT") ? (tipoFiltros.descricao.substring(0, 1).toUpperCase() + tipoFiltros.descricao.substring(1).toLowerCase()) : tipoFiltros.descricao, null, null);
                item.tipoFiltros = tipoFiltros;
                tabs.add(item);
            }
        }

        // The first call creates the adapter and layout manager; later calls reuse the adapter and
        // only swap in the new list.
        if (adapter == null) {
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
            adapter = new CustomHorizontalTabsAdapter(tabs, this);
            listViewFilterTypes.setAdapter(adapter);
            listViewFilterTypes.setLayoutManager(linearLayoutManager);
            // On first build, the first tab's filter is shown. If allFilters is empty, no filter
            // is shown.
            if (!tabs.isEmpty()) {
                setFilter(tabs.get(0).tipoFiltros);
            }
        } else {
            // Finds the remembered tab's new position by id; for example if it was third and
            // becomes first after being switched on, activePos becomes 0.
            if (tabItem != null) {
                int i = 0;
                for (CustomHorizontalTabsAdapter.TabItem aux : tabs) {
                    if (tabItem.id.equals(aux.id)) {
                        adapter.activePos = i;
                        break;
                    }
                    i++;
                }
            }
            listViewFilterTypes.scrollToPosition(adapter.activePos);
            adapter.tabs = tabs;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Must be called after the constructor; it attaches the prepared view, shows the dialog and
     * wires the back and confirm buttons to that dialog instance.
     */
    public void showFilterDialog() {

        try {
            mBuilder.setView(mView);
            final AlertDialog dialog = mBuilder.create();
            dialog.show();

            imageViewGoBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With edits pending the user is asked before leaving; otherwise goBack is
                    // called and the dialog closes at once.
                    if (hasChanges) {
                        exitDialog(dialog);
                    } else {
                        confirmInterface.goBack();
                        dialog.dismiss();
                    }
                }
            });

            // The confirm text and the confirm image do the same thing: tell the caller to
            // confirm, then close.
            textViewConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    confirmInterface.confirm();
                    dialog.dismiss();
                }
            });

            imageViewConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    confirmInterface.confirm();
                    dialog.dismiss();
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Asks before discarding edits: the negative button calls goBack and closes both this prompt
     * and the filter dialog, while the neutral button closes only the prompt and keeps editing.
     */
    public void exitDialog(final Dialog dialogAux) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.leave_without_save);
        builder.setMessage(R.string.leave_without_save_message);
        builder.setNegativeButton(R.string.exitdialog_1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                confirmInterface.goBack();
                dialogAux.dismiss();
                dialog.dismiss();
            }
        });
        builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Callbacks to the owner: confirm when the user saves and goBack when the user leaves without
     * saving; the dialog is dismissed after each call.
     */
    public interface ConfirmInterface {
        public void confirm();

        public void goBack();
    }

    /**
     * Sends filter clicks from a CustomHorizontalFilterAdapter to setFilter, which picks the
     * editor kind from the filter's id.
     */
    class CustomFilterInterface implements CustomHorizontalFilterAdapter.FilterInterface {
        @Override
        public void onFilterClick(TipoFiltros tipoFiltros) {
            setFilter(tipoFiltros);
        }
    }
}
