/*
 * Shows the group classes of one day for the signed-in employee's current gym, with day-by-day
 * navigation, refresh, gym switching, filtering and launchers for class screens. onCreateView
 * binds the widgets and reads the employee number and role from shared preferences, and onResume
 * triggers the first getAllClasses. That call's response handler caches the day's items in
 * aulasDaSemana by date, builds the filter model once through setFilter and installs a new
 * CustomListViewClassesAdapter. Previous and next shift choosenDate by one day, then show the
 * cached day or fetch it. The filter dialog reports through confirmInterface, which either
 * switches gym and refetches or filters the adapter.
 */
package com.syrevan.Academia20;

import android.annotation.SuppressLint;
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
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.Academia20.lazyImages.ImageLoaderImageGroupClass;
import com.syrevan.Academia20.library.CustomListViewClassesAdapter;
import com.syrevan.Academia20.library.DinamicFilterDialog;
import com.syrevan.Academia20.library.Filtro;
import com.syrevan.Academia20.library.LayoutUtilities;
import com.syrevan.Academia20.library.ProgressBuilder;
import com.syrevan.Academia20.library.RestClient;
import com.syrevan.Academia20.library.TipoFiltros;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Support Fragment whose state lives in fields: cached days, filter model and adapter. That state
 * outlives view recreation because onCreateView hands back the stored root view once an adapter
 * exists.
 */
@SuppressWarnings("ALL")
public class VirtualGymListClassesActivity extends Fragment {

    //Helper
    SimpleDateFormat mainDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    SimpleDateFormat DATE_FORMAT_MES = new SimpleDateFormat("EEEE','");
    SimpleDateFormat DATE_FORMAT_ANO= new SimpleDateFormat("dd 'de' MMMM 'de' yyyy");
    /**
     * These formatters use the default locale in force when the fragment is built. setDate
     * replaces the three DISPLAY ones with formatters in LayoutUtilities' locale whenever one is
     * set.
     */
    SimpleDateFormat DATE_FORMAT_DISPLAY = new SimpleDateFormat("EEEE',' dd 'de' MMMM 'de' yyyy");
    SimpleDateFormat	DATE_FORMAT_DISPLAY1 = new SimpleDateFormat("EEEE");
    SimpleDateFormat	DATE_FORMAT_DISPLAY2 = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy");
    //Linear Layout
    private LinearLayout BarraPrincipal;
    /**
     * Set from each successful response that carries "modoPreReserva". It is static, so every
     * instance and any other class reading it sees the last value received.
     */
    public static int modoPreReserva = 0;
    /**
     * Dates in yyyy-MM-dd form whose classes have been fetched. Together with aulasDaSemana it
     * decides whether moving to a day needs a fetch with the progress dialog. It is cleared
     * together with aulasDaSemana on reload or gym change.
     */
    ArrayList<String> loadedPosition = new ArrayList<>();
    /**
     * Root view kept after the first inflation, so a later onCreateView returns the same bound
     * widgets and list.
     */
    View rootView = null;

    //ListView
    private ListView listViewHistory;

    //ArrayList
    private ArrayList<String> arrayImagens;
    /**
     * Holds the distinct nomeAtividade values already turned into class filter options, so each
     * activity name adds only one Filtro, even across several days.
     */
    private ArrayList<String> idAtividadesGrupoList;
    /**
     * Gym names from the "listOfGyms" preference, filled in onCreateOptionsMenu. A name's position
     * here is its index in the gym chooser and the id of its gym filter option.
     */
    private ArrayList<String> spinnerArray = new ArrayList<>();
    private ArrayList<TipoFiltros> allFilters;


    //Adapter
    public CustomListViewClassesAdapter adapter;

    //Date
    Date choosenDate;

    //LinkedHashMap
    private LinkedHashMap<String,ArrayList<ClassesItem>> aulasDaSemana;
    /**
     * Keyed by filter type key ("ginasios", "formato", "classes"); holds the options shown in the
     * filter dialog.
     */
    private HashMap<String, List<Filtro>> dynamicFilterKeys;
    /**
     * Same keys as dynamicFilterKeys, each mapping an option id to a flag; handed to the filter
     * dialog together with dynamicFilterKeys.
     */
    private HashMap<String, HashMap<Integer, Boolean>> dynamicFilter;

    /**
     * Created in onCreateView with the application context. getAllClasses asks it to load each
     * distinct class image name.
     */
    public ImageLoaderImageGroupClass imageLoaderGroupClasses;

    //Int
    private int currentGymIndex = 0;

    //TipoFiltro
    TipoFiltros classesType;
    TipoFiltros formatoType;
    TipoFiltros ginasiosType;

    //ImageView
    private ImageView previousButton;
    private ImageView nextButton;
    private ImageView imageViewFilterList;

    //TextView
    private TextView textViewData;

    //ProgressBuilder
    private ProgressBuilder progressDialog;

    //Strings
    private String numFunc ;
    private String role;
    /**
     * The gym sent with the first request ever made. confirm compares the active gym option
     * against it to decide whether the filter icon shows as filtered.
     */
    String defaultGym =  null;

    /**
     * Set from the server response. onCreateOptionsMenu uses it to show the add-class item, and
     * the response handler invalidates the menu so a new value takes effect.
     */
    public static Boolean canUpdateGroupClassesMap=false;

    //Shared Preferences
    SharedPreferences prefs;

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // A layout is inflated on every call but only used the first time; after that the stored
        // field replaces it.
        View rootView = inflater.inflate(
                R.layout.list_classes, container, false);

        // The adapter stays null until the first successful load, so this setup runs only until a
        // list is built. Later calls return the cached view with its listeners intact.
        if(adapter == null) {
            // Large and extra-large screens are locked to landscape and all others to portrait.
            if ((getResources().getConfiguration().screenLayout &
                    Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            //Define contexto para não ser nulo
            importarAssets(rootView);
            imageLoaderGroupClasses = new ImageLoaderImageGroupClass(getActivity().getApplicationContext());
            //busca dados do funcionario que fez login
            SharedPreferences prefs = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
            // commit writes synchronously, so the "UpdateView" entry is gone before anything reads
            // these preferences again.
            prefs.edit().remove("UpdateView").commit();
            numFunc = prefs.getString("numFuncionario", "");
            // The role sent to the server is "cod_cargo" when it is non-empty, otherwise "cargo".
            // Both default to an empty string.
            if(prefs.getString("cod_cargo","").equals(""))
                role = prefs.getString("cargo","");
            else
                role= prefs.getString("cod_cargo","");

            // importarAssets must have run just above, since it binds previousButton and
            // nextButton.
            previousButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    previousButton();
                }
            });
            nextButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    nextButton();
                }
            });

            // Enables the onCreateOptionsMenu callback, which reads prefs and so depends on
            // importarAssets having run.
            setHasOptionsMenu(true);
            this.rootView = rootView;
        }else{
            rootView = this.rootView;
        }
        return rootView;
    }

    /**
     * Runs each time the menu is rebuilt, including after the fetch handler calls
     * invalidateOptionsMenu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        getActivity().getMenuInflater().inflate(R.menu.users_menu, menu);
        menu.findItem(R.id.calendar_add).setVisible(canUpdateGroupClassesMap);
        // "listOfGyms" is semicolon-separated. Even an empty value splits into one empty element,
        // so gyms.get(0) below always has an element.
        ArrayList<String> gyms = new ArrayList<>(Arrays.asList(prefs.getString("listOfGyms", "").split(";")));
        menu.findItem(R.id.calendartype_filter).setVisible(gyms.size()>1);

        menu.findItem(R.id.calendartype_filter).setVisible(false);
        SharedPreferences.Editor editorPrefs = prefs.edit();

        // When no gym is selected yet, the first listed gym becomes "ginasioActual". getAllClasses
        // needs that value before it sends any request.
        if(prefs.getString("ginasioActual", "").equals("")) {
            editorPrefs.putString("ginasioActual",gyms.get(0));
            editorPrefs.apply();
        }
        // Replaces the list read by the gym chooser and by setFilter.
        spinnerArray = gyms;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            case R.id.refreshItem:
                // Clears both caches and refetches the chosen date without the progress dialog.
                reload();
                return true;
            case R.id.calendartype_filter:
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setTitle(getString(R.string.choose_gym_group_classes))
                        .setItems(spinnerArray.toArray(new CharSequence[spinnerArray.size()]), new DialogInterface.OnClickListener() {
                            // which is a position in spinnerArray. The gym name there is saved as
                            // current, and "lastOpenReservesGym" gets the integer stored under a
                            // preference keyed by that gym name, or 2 when absent.
                            @SuppressLint("SetTextI18n") public void onClick(DialogInterface dialog, int which) {
                                // The 'which' argument contains the index position
                                // of the selected item
                                currentGymIndex = which;

                                SharedPreferences.Editor editorPrefs = prefs.edit();
                                editorPrefs.putString("ginasioActual",spinnerArray.get(currentGymIndex));
                                editorPrefs.apply();
                                prefs.edit().putInt("lastOpenReservesGym",Integer.parseInt(prefs.getString(spinnerArray.get(currentGymIndex),"2"))).apply();
                                // Reloading is left to the hosting activity, which the cast
                                // requires to be MainActivity.
                                if(getActivity() !=null){
                                    ((MainActivity)getActivity()).reloadOnlineReservs();
                                }
                            }
                        });
                final AlertDialog alert = builder.create();
                alert.show();
                return true;
            case R.id.calendar_add:
                // Id "0" opens the editor for a new class on the displayed day. choosenDate is
                // already set, because getAllClasses runs from onResume.
                Intent secondActivity = new Intent(getActivity().getApplicationContext(),VirtualGymEditGroupClassConfiguration.class);
                secondActivity.putExtra("idFuncionariosAtividadesGrupo","0");
                secondActivity.putExtra("data_atividade", mainDateFormat.format(choosenDate));
                startActivity(secondActivity);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public VirtualGymListClassesActivity() {}

    @Override
    public void onResume(){
        super.onResume();
        // Only a resume with no adapter fetches; once a list exists, returning to the fragment
        // keeps the cached days.
        if(adapter == null){
            getAllClasses(true);
        }
    }

    /**
     * aulasDaSemana is created by getAllClasses, so reload relies on a fetch having run first.
     */
    private void reload(){
        loadedPosition.clear();
        aulasDaSemana.clear();
        getAllClasses(false);
    }

    /**
     * Binds prefs, the progress dialog and the widgets. It must run before the click listeners and
     * the options menu are set up, since both use these fields.
     */
    public void importarAssets(View view){

        //SharedPreferences que utilizamos
        this.prefs = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        // Shown by getAllClasses when asked, and dismissed by its response handlers.
        progressDialog = new ProgressBuilder(getActivity(),getString(R.string.VirtualGymTaskEditorActivity_21));

        //linearLayout usado para definir as definições da lista
        BarraPrincipal = (LinearLayout)view.findViewById(R.id.BarraPrincipal);

        //lista que tem listada todas as horas de treino e nomes das aulas
        listViewHistory = (ListView)view.findViewById(R.id.listHistory);

        previousButton = (ImageView)view.findViewById(R.id.previousButton);
        nextButton = (ImageView)view.findViewById(R.id.nextButton);

        //botão de filtros
        imageViewFilterList = (ImageView)view.findViewById(R.id.imageViewFilterList);
        //TextView que identifica o dia da semana atual da lista
        textViewData = (TextView)view.findViewById(R.id.textViewData);
    }


    private void previousButton() {
        // Moves one day back. Calendar carries the change across months, so the first day of a
        // month becomes the last day of the previous one.
        choosenDate = setDate(choosenDate,-1);
        try {
            // RestClient.lang is split on "_" into language and country. Any error, such as a
            // value without "_", falls back to Portuguese (Portugal). The new default applies
            // process-wide to formatters created later without an explicit locale.
            Locale.setDefault(new Locale(RestClient.lang.split("_")[0], RestClient.lang.split("_")[1]));
        }catch (Exception e){
            Locale.setDefault(new Locale("pt","PT"));
        }
        setDate(choosenDate);
        // A day is fetched with the progress dialog only when it is neither in loadedPosition nor
        // in aulasDaSemana. Otherwise filterArray shows the cached items at once, and the day is
        // then requested again silently.
        if(!loadedPosition.contains(mainDateFormat.format(choosenDate)) && aulasDaSemana.get(mainDateFormat.format(choosenDate))==null){
            getAllClasses(true);
        }else{
            filterArray(mainDateFormat.format(choosenDate));
            getAllClasses(false);
        }
    }


    /**
     * Writes the day heading. For example, a weekday name "sábado" gives "Sáb., " followed by the
     * lowercased "dd de MMMM de yyyy" text.
     */
    private void setDate(Date d) {
        try {
            // When an app locale is set, the three display formatters are rebuilt in that locale
            // on every call.
            if (LayoutUtilities.getLocale() != null) {
                DATE_FORMAT_DISPLAY = new SimpleDateFormat("EEEE',' dd 'de' MMMM 'de' yyyy", LayoutUtilities.getLocale());
                DATE_FORMAT_DISPLAY1 = new SimpleDateFormat("EEEE", LayoutUtilities.getLocale());
                DATE_FORMAT_DISPLAY2 = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy", LayoutUtilities.getLocale());
            }

            // substring(1, 3) needs a weekday name of at least three characters. A shorter name
            // throws, and the catch falls back to the full display format.
            textViewData.setText(DATE_FORMAT_DISPLAY1.format(d).substring(0, 1).toUpperCase() + DATE_FORMAT_DISPLAY1.format(d).substring(1, 3).toLowerCase() + "., " + DATE_FORMAT_DISPLAY2.format(d).toLowerCase());
        } catch (Exception e) {
            textViewData.setText(DATE_FORMAT_DISPLAY.format(d));
        }
    }

    /**
     * Same as previousButton, one day forward, but the default locale is left unchanged.
     */
    private void nextButton() {
        choosenDate = setDate(choosenDate,1);
        setDate(choosenDate);
        if(!loadedPosition.contains(mainDateFormat.format(choosenDate)) && aulasDaSemana.get(mainDateFormat.format(choosenDate))==null){
            getAllClasses(true);
        }else{
            filterArray(mainDateFormat.format(choosenDate));
            getAllClasses(false);
        }
    }

    /**
     * Copies only the entry for dia from aulasDaSemana into a one-entry map and shows it with a
     * new adapter. When that day has no entry, the list is hidden and the previous adapter stays
     * attached.
     */
    public void filterArray(String dia) {
        LinkedHashMap<String,ArrayList<ClassesItem>> diaAula = new LinkedHashMap<>();
        for (Map.Entry<String,ArrayList<ClassesItem>> entry : aulasDaSemana.entrySet()) {
            String key = entry.getKey();
            if(key.equals(dia)){
                diaAula.put(key,entry.getValue());
            }
        }
        if (diaAula.size() > 0) {
            listViewHistory.setVisibility(View.VISIBLE);
            adapter = new CustomListViewClassesAdapter(getContext(), diaAula,dia,this);
            listViewHistory.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }else{
            listViewHistory.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * Returns a new Date moved by weekSum days; d is left unchanged. Example: +1 from the last day
     * of a month yields the first day of the next month.
     */
    private Date setDate(final Date d, int weekSum){
        Date dateReturn = d;
        Calendar aux = java.util.Calendar.getInstance();
        aux.setTime(dateReturn);
        aux.add(java.util.Calendar.DAY_OF_MONTH, weekSum);
        dateReturn = aux.getTime();

        return dateReturn;
    }

    /**
     * showDialog only controls the progress dialog; the request itself is the same either way.
     */
    private void getAllClasses(Boolean showDialog) {
        // On the first call the list starts at today, and the heading is written for it.
        if(choosenDate == null){
            choosenDate = new Date();
            setDate(choosenDate);
        }
        if(aulasDaSemana == null)
            aulasDaSemana = new LinkedHashMap<>();
        // The image list is rebuilt for every call, so only the images named in this response are
        // requested.
        arrayImagens = new ArrayList<>();
        if(idAtividadesGrupoList == null)
            idAtividadesGrupoList = new ArrayList<>();
        SharedPreferences prefs = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        // Nothing is requested until a current gym is stored; onCreateOptionsMenu stores the first
        // listed gym when none is set.
        if(!prefs.getString("ginasioActual", "").equals("")){
            prefs.getString("ginasioActual", "");
            RequestParams params = new RequestParams();
            params.put("role", role);
            params.put("numFuncionario", numFunc);
            params.put("gymName", prefs.getString("ginasioActual",""));
            // Only the first request fills defaultGym; later gym switches leave it unchanged.
            if(defaultGym == null)
                defaultGym = prefs.getString("ginasioActual","");
            // Captured as a final local, so the handler files items under the date that was
            // requested even if choosenDate changes while the call is in flight.
            final String selectedDate  = mainDateFormat.format(choosenDate);

            params.put("selectedDate", selectedDate);

            if(showDialog){
                progressDialog.showProgressDialog();
            }
            // Copies the stored access token into RestClient's static field before the call.
            RestClient.currentToken = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken","accessToken");
            RestClient.get("apiGroupClasses.php?method=getAllGroupClassesMapByEmployee", params, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    // A response that arrives after the fragment has left its activity is ignored,
                    // including the progress dialog.
                    if(getActivity() != null) {
                        String stringResponse = "";
                        try {
                            stringResponse = new String(response, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        try {
                            JSONObject json = new JSONObject(stringResponse);
                            // A success flag of 0 ends the load. The list is emptied, any message
                            // is shown through showAlertDialogMessageOneTime keyed by the date,
                            // and nothing is cached, so that date is fetched again when revisited.
                            // A missing flag raises JSONException, handled below.
                            if (Integer.parseInt(json.getString("successGetAllGroupClassesMapByEmployee")) == 0) {
                                listViewHistory.setAdapter(null);
                                if (getActivity() != null && json.has("message"))
                                    LayoutUtilities.showAlertDialogMessageOneTime(getActivity(), selectedDate, json.has("title") ? json.getString("title") : "", json.getString("message"));
                                progressDialog.dismissProgressDialog();
                                return;
                            }
                            if(new JSONObject(stringResponse).has("canUpdateGroupClassesMap"))
                                canUpdateGroupClassesMap = new JSONObject(stringResponse).getBoolean("canUpdateGroupClassesMap");
                            // Rebuilds the options menu so the add item follows
                            // canUpdateGroupClassesMap.
                            if(getActivity() != null)
                                getActivity().invalidateOptionsMenu();
                            if(new JSONObject(stringResponse).has("modoPreReserva"))
                                modoPreReserva = new JSONObject(stringResponse).getInt("modoPreReserva");

                            JSONArray json_arrayData = new JSONObject(stringResponse).getJSONArray("getAllGroupClassesMapByEmployee");
                            // The selected date gets a bucket and is marked loaded only the first
                            // time. A date already present keeps its existing list, and this
                            // response's items are appended to it.
                            if (!aulasDaSemana.containsKey(selectedDate)) {
                                loadedPosition.add(selectedDate);
                                aulasDaSemana.put(selectedDate, new ArrayList<ClassesItem>());
                            }

                            for (int i = 0; i < json_arrayData.length(); i++) {
                                JSONObject json_data = json_arrayData.getJSONObject(i);
                                // Filter options are keyed by activity name. The first item with a
                                // given name adds an inactive Filtro with its id_AtividadesGrupo
                                // to classes, plus a false entry in classesAux; setFilter shares
                                // both with the filter dialog.
                                if(!idAtividadesGrupoList.contains(json_data.getString("nomeAtividade"))){
                                    idAtividadesGrupoList.add(json_data.getString("nomeAtividade"));
                                    Filtro filtro = new Filtro(json_data.getInt("id_AtividadesGrupo"), json_data.getString("nomeAtividade"), false);
                                    classes.add(filtro);
                                    classesAux.put(json_data.getInt("id_AtividadesGrupo"),false);
                                }

                                // The bitmap starts null, and lotacaoTotal fills both lotacao and
                                // lotacaoTotal.
                                ClassesItem newNotif = new ClassesItem(json_data.getString("id_funcionariosAtividadesGrupo"), json_data.getString("dia_semana"), json_data.getString("hora"), json_data.getString("localAtividade"), json_data.getString("professorResponsavel"), json_data.getString("numFuncionario"),
                                        json_data.getString("nomeAtividade"), json_data.getString("duracao"), json_data.getString("nome_imagem"), json_data.getString("gasto_calorico"), json_data.getString("intensidadeAula"), json_data.getString("code"), json_data.getString("lotacaoTotal"),
                                        json_data.getString("totalPreReservasLevantadas"), json_data.getString("totalPreReservasEfetuadas"), json_data.getString("totalReservas"), json_data.getString("dia"), null,json_data.getString("lotacaoPreReservas"),
                                        json_data.getString("lotacaoTotalOnline"), json_data.getString("totalPreReservas"), json_data.getString("totalReservasOnline"));
                                newNotif.id_AtividadesGrupo = json_data.getInt("id_AtividadesGrupo");

                                if(json_data.has("message"))
                                    newNotif.message = json_data.getString("message");

                                // Scans every key of the item. A key such as "platform##X" with a
                                // non-empty value adds that value as a link described as "X".
                                Iterator<String> it = json_data.keys();
                                while (it.hasNext()){
                                    String key = it.next();
                                    String platformLink = json_data.getString(key);
                                    if(key.contains("platform##") && !platformLink.equals("")){
                                        String platformName = key.replace("platform##","");
                                        newNotif.addLink(platformName,platformLink);
                                    }
                                }
                                // Items are filed under their own "dia" value, which must be a
                                // date already present in aulasDaSemana, as the selected date is.
                                aulasDaSemana.get(json_data.getString("dia")).add(newNotif);
                                // Collects each image name once, in first-seen order.
                                boolean verificaImagem = false;
                                if (arrayImagens.size() > 0) {
                                    for (String imagem : arrayImagens) {
                                        if (imagem.equals(json_data.getString("nome_imagem"))) {
                                            verificaImagem = true;
                                            break;
                                        }
                                    }
                                    if (!verificaImagem) {
                                        arrayImagens.add(json_data.getString("nome_imagem"));
                                    }
                                } else {
                                    arrayImagens.add(json_data.getString("nome_imagem"));
                                }
                            }
                            // Any failure while building filters is ignored, so the list still
                            // shows.
                            try {
                                setFilter();
                            }catch (Exception e){}
                            if (getActivity() != null && json.has("message"))
                                LayoutUtilities.showAlertDialogMessageOneTime(getActivity(), selectedDate, json.has("title") ? json.getString("title") : "", json.getString("message"));

                            // One load request per distinct image name; the loader receives the
                            // whole day map together with the name.
                            for (String imagemPedido : arrayImagens) {
                                String imageUrlGroupClasses = "https://media.example/images/group_classes/mobile/" + imagemPedido + ".jpg";
                                imageLoaderGroupClasses.DisplayImage(imageUrlGroupClasses, aulasDaSemana, imagemPedido);
                            }
                            // Server and device clocks must agree within five minutes. Both device
                            // bounds are formatted and reparsed at minute precision to match the
                            // server's "yyyy-MM-dd HH:mm" text. Example: a device at 10:07 gives
                            // 10:02 to 10:12, so a server time of 10:01 shows the warning and the
                            // list is not displayed. If parsing fails, the check is skipped.
                            String date = json.getString("currDateTime");
                            SimpleDateFormat DATE_FORMAT_currDate = new SimpleDateFormat("yyyy-MM-dd HH:mm");

                            try {
                                Calendar deviceTime5Less = Calendar.getInstance();
                                Calendar deviceTime5More = Calendar.getInstance();
                                deviceTime5Less.add(Calendar.MINUTE, -5);
                                deviceTime5More.add(Calendar.MINUTE, 5);
                                String deviceTime5LessString = DATE_FORMAT_currDate.format(deviceTime5Less.getTime());
                                String deviceTime5MoreString = DATE_FORMAT_currDate.format(deviceTime5More.getTime());
                                Date serverDate =DATE_FORMAT_currDate.parse(date);
                                Date deviceTimeDate5Less = DATE_FORMAT_currDate.parse(deviceTime5LessString);
                                Date deviceTimeDate5More = DATE_FORMAT_currDate.parse(deviceTime5MoreString);
                                if(serverDate.before(deviceTimeDate5Less) || serverDate.after(deviceTimeDate5More)){
                                    if(getActivity() != null)
                                        showAlertDialogMessage(getString(R.string.VirtualGymListClassesActivity_8), getString(R.string.VirtualGymListClassesActivity_9) + "\n\n" + getString(R.string.VirtualGymListClassesActivity_10));
                                    progressDialog.dismissProgressDialog();
                                    return;
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            // Only a response that passed the success flag and the clock check
                            // reaches this point. The adapter receives the full map plus the date
                            // to show.
                            BarraPrincipal.setVisibility(View.VISIBLE);
                            listViewHistory.setVisibility(View.VISIBLE);

                            adapter = new CustomListViewClassesAdapter(getContext(), aulasDaSemana,mainDateFormat.format(choosenDate),VirtualGymListClassesActivity.this);
                            listViewHistory.setAdapter(adapter);
                            setDate(choosenDate);
                        } catch (JSONException e) {
                            // Any missing or malformed field empties the list; items added before
                            // the error remain cached.
                            listViewHistory.setAdapter(null);
                            e.printStackTrace();
                        }

                        // Closes the dialog on the normal path; the early returns above close it
                        // themselves.
                        if (getActivity() != null && !getActivity().isFinishing())
                            progressDialog.dismissProgressDialog();
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    try {
                        if (getActivity() != null && !getActivity().isFinishing())
                            progressDialog.dismissProgressDialog();
                        if (getActivity() != null)
                            showAlertDialogMessage(getString(R.string.warning), getString(R.string.no_comunication_message_try_again));
                    }catch (Exception e){}
                }
            });
        }
    }

    /**
     * Plain alert whose single Ok button just closes it.
     */
    private void showAlertDialogMessage(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        // Set other dialog properties
        builder.setIcon(android.R.drawable.ic_dialog_alert);

        // Create the AlertDialog
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        //nao necessario
    }


    /**
     * Opens the class detail screen with the item's fields as extras. item.dia is parsed as
     * yyyy-MM-dd to build "dataLabel", which joins the day, month name and year with the localized
     * of_label text.
     */
    public void startInfo(ClassesItem item,String horario){
        Intent secondActivity = new Intent(getActivity().getApplicationContext(),VirtualGymDetailsGroupClasses_ClassesSector.class);
        secondActivity.putExtra("fk_idFuncionariosAtividadesGrupo", item.id_funcionariosAtividadesGrupo);
        secondActivity.putExtra("lotacao", item.lotacao);
        secondActivity.putExtra("totalReservas", item.totalReservas);
        secondActivity.putExtra("prereserves", item.totalReservas);
        secondActivity.putExtra("local", item.localAtividade);
        secondActivity.putExtra("duracao", item.duracao);
        secondActivity.putExtra("horario", horario);
        secondActivity.putExtra("nome", item.nomeAtividade);
        secondActivity.putExtra("nome_imagem",item.nome_imagem);
        secondActivity.putExtra("code", item.code);
        secondActivity.putExtra("intensidadeAula",item.intensidadeAula);
        secondActivity.putExtra("gasto_calorico", item.gasto_calorico);
        secondActivity.putExtra("professor", item.professorResponsavel);
        secondActivity.putExtra("dia", item.dia);
        secondActivity.putExtra("nomeAtividade", item.nomeAtividade);
        secondActivity.putExtra("numFuncionario", item.numFuncionario);

        // of_label is wrapped in quotes inside the pattern, so SimpleDateFormat prints it
        // literally.
        SimpleDateFormat DATE_FORMAT_AUX = new SimpleDateFormat("dd '"+getString(R.string.of_label)+"' MMMM '"+getString(R.string.of_label)+"' yyyy");
        SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

        if (LayoutUtilities.getLocale() != null) {
            DATE_FORMAT_AUX = new SimpleDateFormat("dd '"+getString(R.string.of_label)+"' MMMM '"+getString(R.string.of_label)+"' yyyy", LayoutUtilities.getLocale());
        }
        Date dataLabel = null;
        try {
            dataLabel = DATE_FORMAT.parse(item.dia);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        secondActivity.putExtra("data", item.dia);
        secondActivity.putExtra("dataLabel", DATE_FORMAT_AUX.format(dataLabel));
        startActivity(secondActivity);
    }

    /**
     * Opens the editor on this existing class for its own day.
     */
    public void startEditClass(ClassesItem item){
        Intent secondActivity = new Intent(getActivity().getApplicationContext(), VirtualGymEditGroupClassConfiguration.class);
        secondActivity.putExtra("idFuncionariosAtividadesGrupo", item.id_funcionariosAtividadesGrupo);
        secondActivity.putExtra("data_atividade", item.dia);
        startActivity(secondActivity);
    }
    /**
     * Asks for confirmation before cloning. The four lists run in parallel: index 0 is the clone
     * button and index 1 the cancel button, each with its background, text colour and listener at
     * the same index.
     */
    public void startCloneClass(final ClassesItem item){
        final Dialog customDialog = LayoutUtilities.getCustomDialog(getActivity());

        ArrayList<String> buttonsString = new ArrayList<>();
        ArrayList<Integer> buttonsBackGround = new ArrayList<>();
        ArrayList<String> buttonsTextColor = new ArrayList<>();
        ArrayList<View.OnClickListener> buttonsListner = new ArrayList<>();

        buttonsString.add(getString(R.string.clonar_aula));
        buttonsBackGround.add(R.drawable.dialog_button_white_background);
        buttonsTextColor.add("#121212");
        buttonsListner.add(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same editor as startEditClass, with "cloneClass" set to true.
                Intent secondActivity = new Intent(getActivity().getApplicationContext(), VirtualGymEditGroupClassConfiguration.class);
                secondActivity.putExtra("idFuncionariosAtividadesGrupo", item.id_funcionariosAtividadesGrupo);
                secondActivity.putExtra("data_atividade", item.dia);
                secondActivity.putExtra("cloneClass", true);
                startActivity(secondActivity);
                customDialog.dismiss();
            }
        });
        buttonsString.add(getString(R.string.cancel));
        buttonsBackGround.add(R.drawable.dialog_button_red_background);
        buttonsTextColor.add("#ffffff");
        buttonsListner.add(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                customDialog.dismiss();
            }
        });

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        LayoutUtilities.showMessageDialog(inflater, getActivity().getString(R.string.clonar_aula),getString(R.string.clone_class_message), "#b4b4b4",buttonsString,buttonsBackGround,buttonsTextColor,buttonsListner);
    }

    /**
     * Opens the history chart screen. "dia_semana" is the weekday name of item.dia followed by a
     * comma, from the pattern "EEEE','" in the default locale.
     */
    public void startHistoryChartsDetails(ClassesItem item){
        Intent secondActivity = new Intent(getActivity().getApplicationContext(),VirtualGymChartsEvolutionGroupClassesActivity.class);
        secondActivity.putExtra("fk_idFuncionariosAtividadesGrupo", item.id_funcionariosAtividadesGrupo);
        secondActivity.putExtra("horas", item.hora);
        secondActivity.putExtra("nome", item.nomeAtividade);
        SimpleDateFormat DATE_FORMAT_AUX = new SimpleDateFormat("EEEE','");
        DateFormat inputFormatter = new SimpleDateFormat("yyyy-MM-dd");
        Date da = null;
        try {
            da = inputFormatter.parse(item.dia);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        secondActivity.putExtra("dia_semana", DATE_FORMAT_AUX.format(da));
        startActivity(secondActivity);
    }

    /**
     * One class session as returned by the server. It is an inner class, so setImagem can reach
     * the fragment's current adapter.
     */
    public class ClassesItem {
        public String id_funcionariosAtividadesGrupo;
        public String dia_semana;
        public String hora;
        public String localAtividade;
        public String professorResponsavel;
        public String numFuncionario;
        public String nomeAtividade;
        public String duracao;
        public String nome_imagem;
        public String gasto_calorico;
        public String intensidadeAula;
        public String code;

        /**
         * Both lotacao and lotacaoTotal hold the constructor's lotacaoTotal value.
         */
        public String lotacao;
        public String totalPreReservasLevantadas;
        public String totalPreReservasEfetuadas;
        public String totalReservas;
        public String dia;
        public int id_AtividadesGrupo;
        public Bitmap imagem;
        public String data_atividade;
        public String dataRegistoReserva;
        public String favoritos;
        public String lotacaoTotalPreReservas;
        public String lotacaoTotal;
        public String lotacaoTotalOnline;
        public String totalPreReservas;
        public String totalReservasOnline;
        /**
         * liveLinks and liveDescs run in parallel: addLink appends a link and its description at
         * the same index.
         */
        public ArrayList<String> liveLinks =  new ArrayList<>();
        public ArrayList<String> liveDescs =  new ArrayList<>();
        /**
         * Per-item server text; it stays empty unless the item's JSON has "message".
         */
        public String message ="";

        public ClassesItem(String id_funcionariosAtividadesGrupo, String dia_semana, String hora, String localAtividade, String professorResponsavel, String numFuncionario, String nomeAtividade,
                           String duracao, String nome_imagem, String gasto_calorico, String intensidadeAula, String code, String lotacaoTotal, String totalPreReservasLevantadas,
                           String totalPreReservasEfetuadas, String totalReservas, String dia, Bitmap imagem,String lotacaoTotalPreReservas,String lotacaoTotalOnline,String totalPreReservas,String totalReservasOnline) {
            this.id_funcionariosAtividadesGrupo = id_funcionariosAtividadesGrupo;
            this.dia_semana = dia_semana;
            this.hora = hora;
            this.localAtividade = localAtividade;
            this.professorResponsavel = professorResponsavel;
            this.numFuncionario = numFuncionario;
            this.nomeAtividade = nomeAtividade;
            this.duracao = duracao;
            this.nome_imagem = nome_imagem;
            this.gasto_calorico = gasto_calorico;
            this.intensidadeAula = intensidadeAula;
            this.code=code;
            this.lotacao = lotacaoTotal;
            this.totalPreReservasLevantadas = totalPreReservasLevantadas;
            this.totalPreReservasEfetuadas = totalPreReservasEfetuadas;
            this.totalReservas = totalReservas;
            this.dia = dia;
            this.imagem = imagem;
            // These three start as the text "null" and "0", not as Java null.
            this.data_atividade = "null";
            this.dataRegistoReserva = "null";
            this.favoritos = "0";
            this.lotacaoTotalPreReservas = lotacaoTotalPreReservas;
            this.lotacaoTotal = lotacaoTotal;
            this.lotacaoTotalOnline = lotacaoTotalOnline;
            this.totalPreReservas = totalPreReservas;
            this.totalReservasOnline = totalReservasOnline;
        }
        public void addLink(String desc,String link ){
            liveDescs.add(desc);
            liveLinks.add(link);
        }
        //Setter
        public void setImagem(Bitmap imagem) {
            // Notifying the adapter redraws the list once an image arrives. Before any adapter
            // exists, the bitmap is only stored.
            this.imagem = imagem;
            if(adapter!= null) {
                adapter.notifyDataSetChanged();
            }
        }
        //getter
        public Bitmap getImagem() {
            return imagem;
        }
    }

    /**
     * Called by DinamicFilterDialog on confirm. It reads the options' active flags from
     * dynamicFilterKeys and applies them.
     */
    DinamicFilterDialog.ConfirmInterface confirmInterface = new DinamicFilterDialog.ConfirmInterface() {

        @Override
        public void confirm() {
            //Formato
            Integer filterFormatId = 0;
            // Only one format id is kept: if several options are active, the last one in the list
            // wins. With the format type inactive, the id stays 0.
            if(formatoType.active) {
                List<Filtro> formato = dynamicFilterKeys.get("formato");
                for (Filtro f : formato) {
                    if (f.active)
                    {
                        filterFormatId = f.id;
                    }
                }
            }
            //Classes
            ArrayList<Integer> filterClasseId = new ArrayList<>();
            // Class ids are collected only while the class filter type is active.
            if(classesType.active) {
                List<Filtro> classes = dynamicFilterKeys.get("classes");
                for (Filtro f : classes){
                    if(f.active)
                    {

                        filterClasseId.add((Integer)f.id);
                    }
                }
            }
            //Ginasios
            Boolean differentGym = false;
            // Only the first active gym option counts. It marks the view as filtered when it
            // differs from defaultGym, the first gym requested.
            List<Filtro> ginasio = dynamicFilterKeys.get("ginasios");
            for (Filtro f : ginasio){
                if (!f.active)
                {
                    continue;
                }else{
                    if(!defaultGym.equals(f.desc))
                        differentGym =true;
                    break;
                }
            }

            // Example: format 0, no classes and the default gym give false, so the icon shows the
            // dark grey circle with the white filter image.
            Boolean filtered = filterFormatId != 0 || filterClasseId.size()!=0 || differentGym;
            imageViewFilterList.setBackgroundResource(!filtered?R.drawable.circle_dark_grey:R.drawable.circle_white);
            imageViewFilterList.setImageResource(!filtered?R.drawable.filtros_branco:R.drawable.filtros_selec_18);

            // If the chosen gym differs from the stored current gym, it becomes current and
            // "lastOpenReservesGym" is updated from the preference keyed by its name. Both caches
            // are then cleared and the date is reloaded with the dialog; format and class filters
            // are not applied in that case.
            ginasio = dynamicFilterKeys.get("ginasios");
            for (Filtro f : ginasio){
                if (!f.active)
                {
                    continue;
                }else{
                    if(!prefs.getString("ginasioActual", "").equals(f.desc)){
                        SharedPreferences.Editor editorPrefs = prefs.edit();
                        editorPrefs.putString("ginasioActual",f.desc);
                        editorPrefs.apply();
                        prefs.edit().putInt("lastOpenReservesGym",Integer.parseInt(prefs.getString(f.desc,"2"))).apply();
                        loadedPosition.clear();
                        aulasDaSemana.clear();
                        getAllClasses(true);
                        return;
                    }
                    break;
                }
            }
            // With the gym unchanged, the current adapter filters its rows by the format id and
            // class ids.
            if(adapter != null){
                adapter.filter(filterFormatId,filterClasseId);
            }
        }

        @Override
        public void goBack() {

        }
    };

    /**
     * Builds the filter model once, from the first successful response, when spinnerArray and the
     * first class options exist. If it throws before the end, firstTimeFilter stays true and the
     * next response tries again.
     */
    private void setFilter() {
        if(firstTimeFilter)
        {

            allFilters = new ArrayList<>();
            dynamicFilterKeys = new HashMap<String, List<Filtro>>();
            dynamicFilter = new HashMap<String, HashMap<Integer, Boolean>>();

            //GINASIOS
            ginasiosType = new TipoFiltros(1, getString(R.string.ginasios), "ginasios");

            // The gym type starts active. onlySelection is set on the gym and format types but not
            // on classes.
            ginasiosType.active = true;
            ginasiosType.onlySelection = true;
            allFilters.add(ginasiosType);

            List<Filtro> ginasios = new ArrayList<>();
            HashMap<Integer, Boolean> ginasiosAux = new HashMap<>();
            // One option per gym; its id is the gym's index in spinnerArray, and only the current
            // gym starts active.
            for (int i = 0; i < spinnerArray.size(); i++) {
                String gymDesc = spinnerArray.get(i);
                Boolean active = prefs.getString("ginasioActual", "").equals(gymDesc);
                Filtro filtro = new Filtro(i, gymDesc, active);
                ginasios.add(filtro);
                ginasiosAux.put(i, active);
            }
            dynamicFilterKeys.put("ginasios", ginasios);
            dynamicFilter.put("ginasios", ginasiosAux);

            //Formato
            formatoType = new TipoFiltros(2, getString(R.string.formato), "formato");

            formatoType.onlySelection = true;
            allFilters.add(formatoType);
            List<Filtro> formato = new ArrayList<>();
            HashMap<Integer, Boolean> formatoAux = new HashMap<>();

            // Three format options with ids 0, 1 and 2; option 0 is created active.
            Filtro filtro0 = new Filtro(0, getString(R.string.VirtualGymListClassesActivity_3), true);
            formato.add(filtro0);
            formatoAux.put(0, false);

            Filtro filtro1 = new Filtro(1, getString(R.string.VirtualGymListClassesActivity_4), false);
            formato.add(filtro1);
            formatoAux.put(1, false);

            Filtro filtro2 = new Filtro(2, getString(R.string.VirtualGymListClassesActivity_5), false);
            formato.add(filtro2);
            formatoAux.put(2, false);

            dynamicFilterKeys.put("formato", formato);
            dynamicFilter.put("formato", formatoAux);

            //Classes
            classesType = new TipoFiltros(3, getString(R.string.aula), "classes");
            allFilters.add(classesType);

            // Stores the same classes list and classesAux map that getAllClasses fills. Options
            // added by later responses therefore appear in the dialog without rebuilding.
            dynamicFilterKeys.put("classes", classes);
            dynamicFilter.put("classes", classesAux);

            // A new dialog is created on each click from the shared maps, and it reports back
            // through confirmInterface.
            imageViewFilterList.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    new DinamicFilterDialog(confirmInterface,getActivity(),dynamicFilterKeys,dynamicFilter,allFilters).showFilterDialog();
                }
            });

        }
        firstTimeFilter = false;
    }
    /**
     * Field initializers run before the constructor body wherever they sit in the class, so these
     * exist before getAllClasses adds to them.
     */
    List<Filtro> classes = new ArrayList<>();
    HashMap<Integer, Boolean> classesAux = new HashMap<>();
    /**
     * Cleared at the end of setFilter, so later responses skip rebuilding the model.
     */
    private boolean firstTimeFilter = true;

    // Orders dates from newest to oldest
    public class MyDateCompator implements Comparator<Date> {
        @Override
        public int compare(Date e1, Date e2) {
            // Orders newest first: compare(later, earlier) returns -1, compare(earlier, later)
            // returns 1, and equal dates return 0.
            return e1.after(e2) ? -1 : e2.after(e1) ? 1 : 0;
        }
    }

}
