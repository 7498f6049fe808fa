/*
 * Loads the reservation types of the user's current gym from the server, shows them as a row of
 * horizontal tabs and places one child fragment per tab in the content area. onCreateView binds
 * the views and starts the request. A good reply fills dinamicFilterItems, which configTabLayout
 * turns into tab items and then uses to choose the first tab, and changeFragment (also reached
 * through the adapter's action callback) swaps the child fragment. A reply whose status is outside
 * 200–299 registers this fragment as a token observer and asks for a new access token.
 * onTokenChange then either repeats the request or logs the user out.
 */
package com.syrevan.Academia20;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.Academia20.library.CustomAppCompatActivity;
import com.syrevan.Academia20.library.CustomHorizontalTabsAdapter;
import com.syrevan.Academia20.library.ProgressBuilder;
import com.syrevan.Academia20.library.RestClient;
import com.syrevan.Academia20.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.Academia20.library.tokenObserver.Subject;
import com.syrevan.Academia20.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymOnlineReservActivity extends Fragment implements TokenObserver, CustomHorizontalTabsAdapter.TabsInterface{

    /**
     * Preferences read here: listOfGyms, lastOpenReservesGym, accessToken and
     * idTiposReservaForReload.
     */
    SharedPreferences prefs;
    RecyclerView listViewFilterCategories;

    ImageView imageViewIcon;
    TextView textViewDescricao;

    ProgressBuilder progressDialog;

    CustomHorizontalTabsAdapter adapter;
    ArrayList<com.syrevan.Academia20.library.CustomHorizontalTabsAdapter.TabItem> tabs;

    LinearLayout linearLayoutEmpty;

    /**
     * Title of the group classes tab (id 0). It is set from a local string in onCreateView and
     * replaced by the server's groupClassesMobileLabel when the reply has one.
     */
    String groupClassesMobileLabel = "";
    /**
     * With 1 the group classes tab goes first in the list; any other value from the server's
     * showClassesMobileLabel leaves that tab out.
     */
    int showClassesMobileLabel = 1;

    /**
     * Tabs in display order. An index here equals the adapter position passed to changeFragment.
     */
    ArrayList<Filter> dinamicFilterItems;

    /**
     * Id of the tab opened last; 0 is the group classes tab.
     */
    public int id;

    private Subject mAccessTokenUtilities;

    /**
     * Set to 1 when the request was stopped for token renewal, so that onTokenChange knows to send
     * it again; null otherwise.
     */
    private Integer requestToReload = null;

    /***
     *
     * importa os elementos do Layout
     */
    public void importAssets(View v){
        // Must run before getBlocksReservationTypes, which uses prefs and progressDialog.
        prefs = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

        imageViewIcon = (ImageView) v.findViewById(R.id.imageViewIcon);
        textViewDescricao = (TextView) v.findViewById(R.id.textViewDescricao);

        listViewFilterCategories = (RecyclerView) v.findViewById(R.id.listViewFilterCategories);

        progressDialog = new ProgressBuilder(getActivity(), getString(R.string.VirtualGymTaskEditorActivity_21));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Set before the request, so the tab still has a title when the server sends no label.
        groupClassesMobileLabel = getString(R.string.VirtualGymOnlineReservActivity_2);

        // The mask takes the screen size class: large and xlarge screens get landscape and smaller
        // ones portrait.
        if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE){
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }else{
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        View rootView = inflater.inflate(R.layout.online_reservs_layout, container, false);

        setHasOptionsMenu(true);

        /***
         * importa os elemtos do Layout
         */
        importAssets(rootView);

        // The request is asynchronous, so the view is returned empty and the tabs are added later
        // from the callback.
        getBlocksReservationTypes();

        return rootView;
    }

    /***
     *
     * call API getBlocksReservationTypes
     */
    private void getBlocksReservationTypes(){
        // On first use, takes the first entry of the semicolon-separated listOfGyms as a key and
        // parses its stored string as the gym id. For example, "a;b" with "a" stored as "5" gives
        // 5, and a missing key gives 2. split on an empty string still returns one empty element,
        // so the size check passes.
        if(!prefs.contains("lastOpenReservesGym")){
            ArrayList<String> listOfGyms = new ArrayList<String>(Arrays.asList(prefs.getString("listOfGyms", "").split(";")));

            if(listOfGyms.size() > 0)
                prefs.edit().putInt("lastOpenReservesGym", Integer.parseInt(prefs.getString(listOfGyms.get(0), "2"))).apply();
        }

        // Every outcome dismisses this dialog except the token path, which passes the dialog on to
        // generateAccessToken.
        progressDialog.showProgressDialog();

        // Cleared before each request, so a repeat after token renewal does not add the tabs
        // twice.
        dinamicFilterItems = new ArrayList<Filter>();
        final String stringUTF8 = "UTF-8";

        RequestParams params = new RequestParams();
        params.put("fk_idGinasio", prefs.getInt("lastOpenReservesGym", 2));

        // Copied into the static RestClient field before every call, so a request repeated after
        // renewal sends the new token.
        RestClient.currentToken = getActivity().getSharedPreferences("com.ovg_manager", 0).getString("accessToken", "accessToken");

        RestClient.get("apiCalendarAndSchedule.php?method=getBlocksReservationTypes", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response)
            {
                // If decoding fails the string stays empty, the JSON parse below throws and the
                // no-communication alert is shown.
                String stringResponse = "";
                try {
                    stringResponse = new String(response, stringUTF8);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    // The status check runs only when the key is present; a reply without it goes
                    // straight to parsing.
                    if(jsonResponse.has("status"))
                        if(jsonResponse.getInt("status") < 200 || jsonResponse.getInt("status") > 299) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymOnlineReservActivity.this);

                            // Marca o pedido para ser repetido depois de renovar o token
                            requestToReload = 1;

                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(getActivity(), VirtualGymOnlineReservActivity.this.getContext(), progressDialog);
                            // Returning here leaves the list empty; onTokenChange restarts the
                            // whole request.
                            return;
                        }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse),
                            aux;

                    JSONArray getBlocksReservationTypes;

                    // A missing success key throws and ends in the no-communication alert.
                    Integer res = jsonResponse.getInt("successGetBlocksReservationTypes");
                    if(res == 1) {
                        getBlocksReservationTypes = new JSONArray();

                        if(jsonResponse.has("getBlocksReservationTypes"))
                            getBlocksReservationTypes = jsonResponse.getJSONArray("getBlocksReservationTypes");

                        if(jsonResponse.has("groupClassesMobileLabel"))
                            groupClassesMobileLabel = jsonResponse.getString("groupClassesMobileLabel");

                        if(jsonResponse.has("showClassesMobileLabel"))
                            showClassesMobileLabel = jsonResponse.getInt("showClassesMobileLabel");

                        Filter f;
                        // For example, with the tab shown and two types 7 and 9, the list becomes
                        // ids 0, 7, 9 in that order.
                        if(showClassesMobileLabel == 1){
                            f = new Filter(0, groupClassesMobileLabel);
                            dinamicFilterItems.add(f);
                        }

                        // Each entry needs idTiposReserva, descricao, percentagem and
                        // esconderLotacaoCinza. If one is missing the loop throws, configTabLayout
                        // is never called and the alert is shown instead.
                        for (int i = 0; i < getBlocksReservationTypes.length(); i++) {
                            aux = getBlocksReservationTypes.getJSONObject(i);

                            f = new Filter(aux.getInt("idTiposReserva"), aux.getString("descricao"));
                            f.percentagem = aux.getInt("percentagem");
                            f.esconderLotacaoCinza = aux.getInt("esconderLotacaoCinza");

                            dinamicFilterItems.add(f);
                        }

                        configTabLayout();

                    }else{
                        // The reply can arrive after the fragment has been detached, and the
                        // dialog builder needs an activity.
                        if (getActivity() != null)
                            showAlertDialogMessage(jsonResponse.getString("title"), jsonResponse.getString("message"));

                        // For a detached or finishing activity the dialog is left alone.
                        if (VirtualGymOnlineReservActivity.this.getActivity() != null && !VirtualGymOnlineReservActivity.this.getActivity().isFinishing()) {
                            if(progressDialog != null)
                                progressDialog.dismissProgressDialog();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (getActivity() != null)
                        showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));

                    if (VirtualGymOnlineReservActivity.this.getActivity() != null && !VirtualGymOnlineReservActivity.this.getActivity().isFinishing()) {
                        if(progressDialog != null)
                            progressDialog.dismissProgressDialog();
                    }
                }
            }

            // Network or HTTP failure: the same alert and dismissal as a reply that cannot be
            // parsed.
            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                if (getActivity() != null)
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));

                if (getActivity() != null && !getActivity().isFinishing())
                    if(progressDialog != null)
                        progressDialog.dismissProgressDialog();
            }

        });
    }

    /***
     *
     * Inicializar as Tabs do Layout
     */
    public void configTabLayout(){
        // The group classes tab (id 0) gets the group class drawables and every other tab the
        // location drawables, two per tab.
        tabs = new ArrayList<CustomHorizontalTabsAdapter.TabItem>();

        for(Filter f : dinamicFilterItems)
            tabs.add(new CustomHorizontalTabsAdapter.TabItem(f.id, f.descricao,
                    f.id == 0 ? R.drawable.aulas_grupo_branco : R.drawable.local_white, f.id == 0 ? R.drawable.aulas_grupo_180 : R.drawable.local_b4b4b4));


        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        adapter = new CustomHorizontalTabsAdapter(tabs, this);

        // Selects the first filter whose id equals idTiposReservaForReload (default 0, the group
        // tab when it is shown). For ids 0, 7, 9 and a stored 9, pos becomes 2. With no match pos
        // ends at 3, is reset to 0 below, and activePos keeps the adapter's default.
        int pos = 0;
        for(Filter f : dinamicFilterItems) {
            if (f.id == prefs.getInt("idTiposReservaForReload", 0)) {
                adapter.activePos = pos;
                break;
            }
            pos++;
        }

        // With an empty filter list pos stays 0 and no tab is opened below.
        if(pos > dinamicFilterItems.size() - 1)
            pos = 0;

        listViewFilterCategories.setAdapter(adapter);
        listViewFilterCategories.setLayoutManager(linearLayoutManager);

        if(dinamicFilterItems != null) {
            // With fewer than two tabs the tab bar is hidden, but the single tab's content is
            // still opened below.
            if (dinamicFilterItems.size() < 2) {
                listViewFilterCategories.setVisibility(View.GONE);
            }
        }else{
            listViewFilterCategories.setVisibility(View.GONE);
        }

        // No reservation types and the group classes hidden: the section stays empty.
        if(!dinamicFilterItems.isEmpty())
            changeFragment(pos);

        if (getActivity() != null && !getActivity().isFinishing())
            if(progressDialog != null){
                // Dismisses through the list view's message queue 300 ms later, after the child
                // fragment transaction queued just before.
                listViewFilterCategories.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismissProgressDialog();
                    }
                }, 300);


            }
    }

    /***
     *
     * Inicializar o fragment das Tabs
     * @param position posição atual do fragment
     */
    public void changeFragment(int position){
        // position must be a valid index into dinamicFilterItems.
        if(getActivity() != null){
            id = dinamicFilterItems.get(position).id;
            Filter filter = dinamicFilterItems.get(position);

            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // The tag is the tab id, so each reservation type keeps one fragment instance, which
            // later clicks reuse.
            Fragment topFragment = fragmentManager.findFragmentByTag(String.valueOf(id));
            if(topFragment == null){
                Fragment newFragment;
                // The group classes tab needs no arguments; the others get the values parsed from
                // their reply entry.
                if(id == 0){
                    newFragment = new VirtualGymListClassesActivity();

                }else{
                    newFragment = new VirtualGymGymReservationsFragment();

                    Bundle args = new Bundle();
                    args.putInt("idTiposReserva", id);
                    args.putInt("percentagem", filter.percentagem);
                    args.putInt("esconderLotacaoCinza", filter.esconderLotacaoCinza);
                    args.putString("descricao", filter.descricao);

                    newFragment.setArguments(args);
                }

                // Each switch is also pushed on the child back stack under the tab id.
                fragmentTransaction.replace(R.id.content, newFragment, String.valueOf(id)).addToBackStack(String.valueOf(id));
                // Allows the commit after the state has been saved, for example when the reply
                // arrives while the screen is stopped; the transaction may then be lost instead of
                // throwing.
                fragmentTransaction.commitAllowingStateLoss();

            }else{
                fragmentTransaction.replace(R.id.content, topFragment, String.valueOf(id)).addToBackStack(String.valueOf(id));
                fragmentTransaction.commitAllowingStateLoss();
            }

            // Any exception, including a failed cast when the host is not a
            // CustomAppCompatActivity, is ignored.
            try{
                ((CustomAppCompatActivity) getActivity()).sendUsageDateToServer();
            }catch(Exception e){

            }
        }
    }

    @Override
    public void action(int position) {
        changeFragment(position);
    }

    /**
     * One tab: its id (0 for group classes), its title and the two values passed to the
     * reservations fragment.
     */
    class Filter{
        int id;
        String descricao;

        int percentagem, esconderLotacaoCinza;

        Filter(int _id, String _descricao){
            id = _id;
            descricao = _descricao;
        }
    }

    /***
     *
     * Método usado para mostrar uma Dialog
     * @param title
     * @param message
     */
    public void showAlertDialogMessage(String title, String message){
        // Needs an attached activity; each caller checks getActivity() first.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(message);

        // The button only closes the dialog.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /***
     * Callback que avisa que o token mudou
     * @param res 1 se o token foi renovado com sucesso
     */
    @Override
    public void onTokenChange(Integer res) {
        if (res == 1)
        {
            // Repeats the request only if it was stopped for renewal, and only once, because the
            // marker is cleared right after.
            if (requestToReload != null && requestToReload == 1 && getActivity() != null)
            {
                getBlocksReservationTypes();
            }
            requestToReload = null;
        }
        else
        {
            // Any other result ends the session; the cast requires MainActivity as host.
            if (getActivity() != null)
                ((MainActivity)getActivity()).logout();
        }
    }
}
