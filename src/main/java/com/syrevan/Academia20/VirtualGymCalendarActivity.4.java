package com.syrevan.Academia20;

import android.support.v4.app.Fragment;
import android.widget.ImageView;
import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;
import com.syrevan.Academia20.library.Filtro;
import com.syrevan.Academia20.library.ManagerUtilities;
import com.syrevan.Academia20.library.ProgressBuilder;
import com.syrevan.Academia20.library.StringUtils;
import com.syrevan.Academia20.library.TipoFiltros;
import com.syrevan.Academia20.library.tokenObserver.TokenObserver;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymCalendarActivity extends Fragment implements WeekView.EventClickListener, WeekView.EventLongPressListener, WeekView.EmptyViewLongPressListener, TokenObserver, ManagerUtilities.Observer {

    ImageView imageViewFilterList;
    private HashMap<String, List<WeekViewEvent>> events = new HashMap<>();
    private HashMap<String, List<WeekViewEvent>> eventsFiltered = new HashMap<>();
    public WeekView mWeekView;
    private ArrayList<TipoFiltros> allFilters;
    private HashMap<String, TipoFiltros> allFiltersByTableName;
    private HashMap<String, HashMap<Integer, Boolean>> dynamicFilter;
    private HashMap<String, List<Filtro>> dynamicFilterKeys;
    private String searchTerm = "";
    public HashMap<String, Integer> cargosId;
    Integer maxNumSocioGuest, minNumSocioGuest, maxNumSocioEmployee, minNumSocioEmployee;
    private ProgressBuilder progressDialog;
    String fk_idGinasio = "";

    public void displayChoosenFitler(JSONObject filterDetails) {
        try {
            for (TipoFiltros tp : allFilters) {
                // Only the office filter stays switched on by default. Every other filter type is
                // reset to inactive and turned on only when the saved details name it, so nothing
                // from a previous selection carries over.
                tp.active = tp.tableName.equals("relacaoFiltrosGabinetes");
                if (filterDetails.has(tp.tableName)) {
                    tp.active = true;
                    // If the filter has more than one value, filterDetails.get(tp.tableName) won't be an int

                    ArrayList<Integer> filterList = new ArrayList<>();
                    // A filter with several values arrives as a JSON array. If reading it as an
                    // array fails, it is read again as a single int, and an id of 0 is taken to
                    // mean no value.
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

                    List<Filtro> aux = dynamicFilterKeys.get(tp.tableName);
                    if (aux != null) {
                        for (Filtro f : aux) {
                            if (filterList != null) {
                                // Ids missing from the saved list are switched off, not left as
                                // they were. dynamicFilter is updated in the same step, because
                                // the event filtering reads that map, not the Filtro objects.
                                f.active = filterList.contains(f.id);
                            } else {
                                f.active = false;
                            }

                            dynamicFilter.get(tp.tableName).put(f.id, f.active);
                        }
                    }

                } else if (tp.tableName.equals("relacaoFiltrosGabinetes")) {
                    List<Filtro> aux = dynamicFilterKeys.get(tp.tableName);

                    if (aux != null) {
                        for (Filtro f : aux) {
                            f.active = false;

                            dynamicFilter.get(tp.tableName).put(f.id, f.active);
                        }
                    }
                } else {
                    // Filters without a relation table are matched against the "otherFilter" rows
                    // by idTiposFiltro. The row's "valor" becomes filterResult, which filterEvents
                    // later parses.
                    if (filterDetails.has("otherFilter")) {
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
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String[] getStringArrays = getStringArrays();
        fk_idGinasio = getStringArrays[0];
        fk_idGinasio = getStringArrays[1];
    }

    private void filterEvents() {
        eventsFiltered.clear();
        // A non-empty search term marks the filter icon as in use, even when no filter is ticked.
        if (!searchTerm.equals("")) {
            imageViewFilterList.setBackgroundResource(R.drawable.circle_white);
            imageViewFilterList.setImageResource(R.drawable.filtros_selec_18);
        }

        setPinnedFilters();

        // -1 means the term is not a member number. Accents are stripped only from text terms, so
        // name matching ignores accents on both sides.
        Integer searchTermId;
        if (isInteger(searchTerm)) {
            searchTermId = Integer.parseInt(searchTerm);
        } else {
            searchTermId = -1;
            searchTerm = StringUtils.stripAccents(searchTerm);
        }

        // The loop runs over a copy of the keys, so the map's key set is never iterated directly.
        for (String s : new ArrayList<>(events.keySet())) {
            List<WeekViewEvent> l = events.get(s);
            List<WeekViewEvent> newl = new ArrayList<>();
            for (WeekViewEvent w : l) {
                // Office (gabinete) bookings
                if (w.getTaskDetails().get("type").equals("S")) {
                    Integer id = Integer.parseInt(w.getTaskDetails().get("idGabinetes"));
                    if (searchTerm.equals("")) {
                        try {
                            if (dynamicFilter.get("relacaoFiltrosGabinetes").get(id) || (allFiltersByTableName.get("relacaoFiltrosGabinetes") != null && allFiltersByTableName.get("relacaoFiltrosGabinetes").active == false)) {
                                newl.add(w);
                            }
                        } catch (Exception e) {

                        }
                    }
                } else if (w.getTaskDetails().get("type").equals("B")) {
                    Integer id = Integer.parseInt(w.getTaskDetails().get("idtipoHorario"));

                    // These fields hold ";"-separated id lists. One ticked id is enough to pass
                    // each check, and entries that are not numbers are skipped.
                    String[] employees = w.getTaskDetails().get("employees").split(";");
                    String[] taskTypes = w.getTaskDetails().get("taskTypes").split(";");
                    String[] scheduleTypes = w.getTaskDetails().get("scheduleTypes").split(";");
                    Boolean add = false;


                    // The employee, task type and schedule type checks run in sequence, and each
                    // one only runs if the one before passed. An inactive filter lets everything
                    // through.
                    if (allFiltersByTableName.get("relacaoFiltrosFuncionarios").active) {
                        for (int i = 0; i < employees.length; i++) {
                            try {
                                int idd = Integer.parseInt(employees[i]);
                                HashMap<Integer, Boolean> aux = dynamicFilter.get("relacaoFiltrosFuncionarios");
                                if (aux.containsKey(idd) && aux.get(idd)) {
                                    add = true;
                                }
                            } catch (NumberFormatException nfe) {
                            }

                            if (add) {
                                break;
                            }
                        }
                    } else {
                        add = true;
                    }

                    if (add) {
                        if (allFiltersByTableName.get("relacaoFiltrosTipoTarefa").active) {
                            add = false;
                            for (int i = 0; i < taskTypes.length; i++) {
                                try {
                                    int idd = Integer.parseInt(taskTypes[i]);
                                    HashMap<Integer, Boolean> aux = dynamicFilter.get("relacaoFiltrosTipoTarefa");
                                    if (aux.containsKey(idd) && aux.get(idd)) {
                                        add = true;
                                    }
                                } catch (NumberFormatException nfe) {
                                }

                                if (add) {
                                    break;
                                }
                            }
                        } else {
                            add = true;
                        }
                    }

                    if (add) {
                        if (allFiltersByTableName.get("relacaoFiltrosTipoHorario").active) {
                            add = false;
                            for (int i = 0; i < scheduleTypes.length; i++) {
                                try {
                                    int idd = Integer.parseInt(scheduleTypes[i]);
                                    HashMap<Integer, Boolean> aux = dynamicFilter.get("relacaoFiltrosTipoHorario");
                                    if (aux.containsKey(idd) && aux.get(idd)) {
                                        add = true;
                                    }
                                } catch (NumberFormatException nfe) {
                                }

                                if (add) {
                                    break;
                                }
                            }
                        } else {
                            add = true;
                        }
                    }

                    if (searchTerm.equals("")) {
                        // Besides the list checks, the event's own idtipoHorario must be ticked,
                        // unless the schedule type filter is inactive. Like office bookings, these
                        // events show only with an empty search.
                        if ((dynamicFilter.get("relacaoFiltrosTipoHorario").get(id) || !allFiltersByTableName.get("relacaoFiltrosTipoHorario").active) && add) {
                            newl.add(w);
                        }
                    }
                } else {
                    try {
                        // If the responsible employee has no entry, unboxing null throws. The
                        // catch at the end of this branch then drops the event.
                        Boolean func = dynamicFilter.get("relacaoFiltrosFuncionarios").get(Integer.parseInt(w.getTaskDetails().get("numFuncionarioResponsavel")));

                        if (!func) {
                            if (w.getTaskDetails().containsKey("numFuncionarioSecundario")) {
                                // Secondary employees are separated by "," here, not by ";". If
                                // any one of them is ticked, the employee check counts as passed.
                                String[] numFuncionarioSecundarioArray = w.getTaskDetails().get("numFuncionarioSecundario").split(",");
                                for (String numFuncionarioSecundario : numFuncionarioSecundarioArray) {
                                    try {
                                        if (dynamicFilter.get("relacaoFiltrosFuncionarios").get(Integer.parseInt(numFuncionarioSecundario))) {
                                            func = true;
                                            break;
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }

                        // The empty branches reject the event: either no listed employee is
                        // ticked, or the responsible role is unticked, and in each case that
                        // filter is active.
                        if (!func && allFiltersByTableName.get("relacaoFiltrosFuncionarios").active) {
                        } else if (w.getTaskDetails().containsKey("cargoResponsavel") && !dynamicFilter.get("relacaoFiltrosCodCargo").get(cargosId.get(w.getTaskDetails().get("cargoResponsavel"))) && allFiltersByTableName.get("relacaoFiltrosCodCargo").active) {
                        } else {

                            if (w.getTaskDetails().get("type").equals("T") || w.getTaskDetails().get("type").equals("TT") || w.getTaskDetails().get("type").equals("TP")) {
                                // Profiles are ","-separated. The first ticked profile passes, and
                                // ids that are unknown or not numbers are ignored.
                                String[] profiles = w.getTaskDetails().get("profiles").split(",");
                                boolean profilesFilter = false;

                                if (!allFiltersByTableName.get("relacaoFiltrosPerfis").active) {
                                    profilesFilter = true;
                                } else {
                                    for (String profile : profiles) {
                                        try {
                                            if (dynamicFilter.get("relacaoFiltrosPerfis").get(Integer.parseInt(profile))) {
                                                profilesFilter = true;
                                                break;
                                            }
                                        } catch (Exception e) {

                                        }
                                    }
                                }

                                boolean clientStatusFilter = true;
                                // This lookup throws if the status id has no entry, which removes
                                // the event through the outer catch.
                                if (allFiltersByTableName.get("relacaoFiltrosStatusClientes").active && !dynamicFilter.get("relacaoFiltrosStatusClientes").get(Integer.parseInt(w.getTaskDetails().get("idStatusClientes")))) {
                                    clientStatusFilter = false;
                                }

                                int numSocio = Integer.parseInt(w.getTaskDetails().get("numSocio"));

                                boolean clientTypeFilter = false;
                                if (allFiltersByTableName.get("relacaoFiltrosTipoSocio").active) {
                                    for (Filtro filtro : dynamicFilterKeys.get("relacaoFiltrosTipoSocio")) {
                                        // Type 1 matches numbers outside both open ranges, type 2
                                        // numbers strictly inside the employee range, and type 3
                                        // numbers strictly inside the guest range. For example,
                                        // with an employee range of 1000 to 2000, number 1500 is
                                        // type 2, while 1000 and 2000 themselves count as type 1
                                        // unless they fall in the guest range. Any ticked type
                                        // that matches is enough.
                                        if (filtro.id == 1 && filtro.active && (numSocio <= minNumSocioEmployee || numSocio >= maxNumSocioEmployee) && (numSocio <= minNumSocioGuest || numSocio >= maxNumSocioGuest)) {
                                            clientTypeFilter = true;

                                        } else if (filtro.id == 2 && filtro.active && numSocio > minNumSocioEmployee && numSocio < maxNumSocioEmployee) {
                                            clientTypeFilter = true;

                                        } else if (filtro.id == 3 && filtro.active && numSocio > minNumSocioGuest && numSocio < maxNumSocioGuest) {
                                            clientTypeFilter = true;

                                        }
                                    }
                                } else {
                                    clientTypeFilter = true;
                                }

                                boolean otherFilter = true;
                                for (TipoFiltros tp : allFilters) {
                                    // Only filters without a relation table and with a stored
                                    // value take part here. Each one can only set otherFilter to
                                    // false.
                                    if (tp.tableName.equals("null") && tp.active && !tp.filterResult.equals("")) {
                                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

                                        if (tp.idTiposFiltro == 11 || tp.idTiposFiltro == 12 || tp.idTiposFiltro == 18) {
                                            // The value is "$"-separated and holds start and end
                                            // dates as yyyy-MM-dd at positions 1 and 2. Both ends
                                            // are inclusive. If parsing fails, the event is kept.
                                            String[] filterResult = tp.filterResult.split("\\$");
                                            try {
                                                Date initialDate = dateFormat.parse(filterResult[1]);
                                                Date finalDate = dateFormat.parse(filterResult[2]);
                                                Date date;
                                                if (tp.idTiposFiltro == 11) {
                                                    date = dateFormat.parse(w.getTaskDetails().get("dataInscricao"));
                                                } else if (tp.idTiposFiltro == 18) {
                                                    date = dateFormat.parse(w.getTaskDetails().get("dataUltimaAlteracao"));
                                                } else {
                                                    // The last entry is stored with a time part. Only
                                                    // the text before the first space is parsed.
                                                    date = dateFormat.parse(w.getTaskDetails().get("dataUltimaEntrada").split(" ")[0]);
                                                }

                                                if (date.before(initialDate) || date.after(finalDate)) {
                                                    otherFilter = false;
                                                }
                                            } catch (Exception e) {
                                            }
                                        } else if (tp.idTiposFiltro == 15) {
                                            // This parse sits outside the inner try. A missing or
                                            // malformed birth date reaches the outer catch and
                                            // removes the event.
                                            Date date = dateFormat.parse(w.getTaskDetails().get("dataDeNascimento"));
                                            try {
                                                Calendar today = Calendar.getInstance();
                                                Calendar birthDate = Calendar.getInstance();
                                                birthDate.setTime(date);
                                                int age = today.get(Calendar.YEAR) - birthDate.get(Calendar.YEAR);
                                                if (birthDate.get(Calendar.DAY_OF_YEAR) - today.get(Calendar.DAY_OF_YEAR) > 3 || birthDate.get(Calendar.MONTH) > today.get(Calendar.MONTH)) {
                                                    age--;
                                                } else if (birthDate.get(Calendar.MONTH) == today.get(Calendar.MONTH) && birthDate.get(Calendar.DAY_OF_MONTH) > today.get(Calendar.DAY_OF_MONTH)) {
                                                    age--;
                                                }

                                                // The value has the form "CB?ID=op#TF_NUM?VALUE=n".
                                                // Operation 1 keeps ages equal to n, 2 keeps ages of
                                                // at least n, and 3 keeps ages of at most n.
                                                int operation = Integer.parseInt(tp.filterResult.split("#")[0].replace("CB?ID=", ""));
                                                int ageToCompare = Integer.parseInt(tp.filterResult.split("#")[1].replace("TF_NUM?VALUE=", ""));

                                                if ((operation == 1 && age != ageToCompare) || (operation == 2 && age < ageToCompare) || (operation == 3 && age > ageToCompare)) {
                                                    otherFilter = false;
                                                }
                                            } catch (Exception e) {
                                            }
                                        } else if (tp.idTiposFiltro == 13) {
                                            // The stored value is compared as text with
                                            // "CHB?INDEX=" followed by the event's flag, so the
                                            // two must match exactly.
                                            if (!tp.filterResult.equals("CHB?INDEX=" + w.getTaskDetails().get("isPT"))) {
                                                otherFilter = false;
                                            }
                                        } else if (tp.idTiposFiltro == 14) {
                                            if (!tp.filterResult.equals("CHB?INDEX=" + w.getTaskDetails().get("archived"))) {
                                                otherFilter = false;
                                            }
                                        }
                                    }
                                }

                                Integer id = Integer.parseInt(w.getTaskDetails().get("idTipoTarefa"));
                                Integer idConfirm = Integer.parseInt(w.getTaskDetails().get("idConfirmacao"));
                                Boolean flag = false;
                                String nome = w.getTaskDetails().get("nome").toUpperCase();

                                // Each space-separated word becomes a lookahead, so every word
                                // must appear somewhere in the name, in any order. For example,
                                // "ana silva" builds ^(?=.*\QANA\E)(?=.*\QSILVA\E).*$, which
                                // matches "SILVA ANA".
                                String[] terms = searchTerm.toUpperCase().split(" ");

                                // Every search word must appear somewhere in the name, in any order
                                StringBuilder regex = new StringBuilder("^");
                                for (String str : terms) {
                                    regex.append("(?=.*" + Pattern.quote(str) + ")");
                                }
                                regex.append(".*$");

                                // Name matching applies only to text terms. A numeric term instead
                                // matches the exact member number at the next check.
                                if (StringUtils.stripAccents(nome).matches(regex.toString()) && searchTermId == -1) {
                                    flag = true;
                                }

                                // With an empty term every event reaches the filter checks. The
                                // task type and confirmation status lookups throw on unknown ids,
                                // which removes the event.
                                if (flag || (Integer.parseInt(w.getTaskDetails().get("numSocio")) == searchTermId) || searchTerm.equals("")) {
                                    if ((dynamicFilter.get("relacaoFiltrosTipoTarefa").get(id) || !allFiltersByTableName.get("relacaoFiltrosTipoTarefa").active) && (dynamicFilter.get("relacaoFiltrosStatusConfirmacao").get(idConfirm) || !allFiltersByTableName.get("relacaoFiltrosStatusConfirmacao").active) && profilesFilter && clientStatusFilter && otherFilter && clientTypeFilter) {
                                        newl.add(w);
                                    }
                                }
                            }

                            // This check is separate from the one above, so an "AG" event is
                            // judged only on its schedule type, and only when there is no search
                            // term.
                            if (w.getTaskDetails().get("type").equals("AG")) {
                                Integer id = Integer.parseInt(w.getTaskDetails().get("idtipoHorario"));
                                if (searchTerm.equals("")) {
                                    if (dynamicFilter.get("relacaoFiltrosTipoHorario").get(id) || !allFiltersByTableName.get("relacaoFiltrosTipoHorario").active) {
                                        newl.add(w);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Every day key gets an entry, even when nothing passed, so the filtered map keeps the
            // same keys as events.
            eventsFiltered.put(s, newl);
        }
        mWeekView.notifyDatasetChanged();

        // The dialog is dismissed only while the activity is attached and not finishing.
        if (progressDialog != null) {
            if (getActivity() != null) {
                if (!getActivity().isFinishing())
                    progressDialog.dismissProgressDialog();
            }
        }
    }

    /**
     * Returns false for null as well as for text that is not a number, instead of throwing.
     */
    public static boolean isInteger(String s) {
        try {
            Integer.parseInt(s);
        } catch (NumberFormatException | NullPointerException e) {
            return false;
        }
        return true;
    }
}
