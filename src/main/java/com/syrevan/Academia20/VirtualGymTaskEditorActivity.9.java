/*
 * Provides the task editor screen: a responsible employee picked from one gym's staff, a main
 * member chosen through autocomplete plus a list of secondary members, and a list of observations
 * that can be deleted. Three panels are switched by the tab callback. The staff list is fetched
 * per gym name and cached in maps keyed by that name. An error status from the server starts an
 * access-token refresh with this activity as observer, and the request arguments are parked in
 * fields that onTokenChange replays. Deleting an observation changes the local list first and asks
 * the server afterwards, reloading the task when the server refuses.
 */
package com.syrevan.Academia20;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.Academia20.library.AutoCompleteSetup;
import com.syrevan.Academia20.library.Constants;
import com.syrevan.Academia20.library.CustomAppCompatActivity;
import com.syrevan.Academia20.library.CustomAutoCompleteAdapter;
import com.syrevan.Academia20.library.CustomHorizontalTabsAdapter;
import com.syrevan.Academia20.library.LayoutUtilities;
import com.syrevan.Academia20.library.ListaPlanoTreino;
import com.syrevan.Academia20.library.ProgressBuilder;
import com.syrevan.Academia20.library.RestClient;
import com.syrevan.Academia20.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.Academia20.library.tokenObserver.Subject;
import com.syrevan.Academia20.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the token-observer, autocomplete and tab callback interfaces so that a single
 * instance receives token refresh results, member selections and tab switches.
 */
public class VirtualGymTaskEditorActivity extends CustomAppCompatActivity implements TokenObserver,
        CustomAutoCompleteAdapter.AutoCompleteInterface, CustomHorizontalTabsAdapter.TabsInterface {
    /**
     * Adapter behind the observations list; deleteObs notifies it after replacing the observations
     * array.
     */
    CustomAdapter adapterOBS;
    private LinearLayout linearLayoutAutoCorrect;
    private TextView buttonChooseResponsavel;
    private ImageView imageViewCancelSearch;
    private ImageView imageViewEditMoreMembersLabel;
    private ImageView imageViewRemoveSecNumSocio;
    private TextView textViewMoreMembersLabel;
    RelativeLayout relativeLayoutTabGeneralData;
    RelativeLayout relativeLayoutTabObsData;
    RelativeLayout relativeLayoutTabNotficationData;
    private EditText editTextNumSocio;
    private ListView listViewAutoCorrect;
    AutoCompleteSetup autoCompleteSetup;
    private ProgressBar progressBarAddMoreItems;
    private TextView textViewNoClientFound;
    private ImageView imageViewFilter;
    private ProgressBuilder progressDialog;
    private Subject mAccessTokenUtilities;
    /**
     * Task id, sent as fk_idTarefas when deleting an observation.
     */
    private Integer idTarefa;
    /**
     * requestToReload, nomeGinasioToReload and typeToReload are set together when getFunc gets an
     * error status, and are read and cleared together in onTokenChange.
     */
    private Integer requestToReload = null;
    private String nomeGinasioToReload = null;
    private Integer typeToReload = null;
    /**
     * Read by the Ok button of showAlertDialogMessage; while true, pressing Ok closes the screen
     * with result 101.
     */
    private Boolean success = false;
    private Boolean edit;
    /**
     * Index into funcIDs/funcDescs of the current responsible employee; -1 means no match has been
     * found.
     */
    private int currentFuncIndex = -1;
    private Integer numFuncionarioResponsavel;
    private Integer numSocio;
    private CustomAutoCompleteAdapter.AutoCompleteItem numSocioPrincipal;
    /**
     * Secondary members; itemChoosed checks a newly chosen main member against this list.
     */
    private ArrayList<CustomAutoCompleteAdapter.AutoCompleteItem> numSocioSecundarios = new ArrayList<>();
    /**
     * funcIDs and funcDescs are parallel lists in which the same index pairs an employee number
     * with its nickname, so they must always be filled and read together.
     */
    private List<Integer> funcIDs;
    private List<String> funcDescs;
    /**
     * Per-gym cache of the parallel lists, keyed by the gym name passed to getFunc.
     */
    private HashMap<String, List<Integer>> funcIDsByGym;
    private HashMap<String, List<String>> funcDescsByGym;
    /**
     * Task status; the value 1 keeps the remove-secondary-members icon visible even in edit mode.
     */
    int fk_idStatusGlobalTarefas = 0;

    /**
     * Observation rows as received; the position passed to deleteObs indexes this array.
     */
    JSONArray observations = new JSONArray();
    /**
     * Set by itemChoosed when the user picks a main member.
     */
    boolean changed = false;

    /**
     * With secondaries present, shows their count, an edit icon with no left padding, and a remove
     * icon only when not editing or when status is 1 (for example edit=true and status 2 hides
     * it). With none, shows the add label and an arrow icon padded 9dp.
     */
    private void setSecundaryMembers() {
        if ((numSocioSecundarios != null) && (numSocioSecundarios.size() > 0)) {
            setSecundaryMembersText(numSocioSecundarios.size());
            imageViewRemoveSecNumSocio.setVisibility(!edit || fk_idStatusGlobalTarefas == 1 ? View.VISIBLE : View
                    .GONE);
            imageViewEditMoreMembersLabel.setImageResource(R.drawable.edit_file_2);
            imageViewEditMoreMembersLabel.setPadding(LayoutUtilities.dp2px(this, 0), 0, 0, 0);
        } else {
            imageViewRemoveSecNumSocio.setVisibility(View.GONE);
            imageViewEditMoreMembersLabel.setImageResource(R.drawable.right_branco);
            imageViewEditMoreMembersLabel.setPadding(LayoutUtilities.dp2px(this, 9), 0, 0, 0);
            textViewMoreMembersLabel.setText(R.string.adicionar_s_cios);
        }
    }

    /**
     * Position 0, 1 or 2 shows the general, observations or notification panel and hides the other
     * two; any other position hides all three.
     */
    @Override
    public void action(int position) {
        relativeLayoutTabGeneralData.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        relativeLayoutTabObsData.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
        relativeLayoutTabNotficationData.setVisibility(position == 2 ? View.VISIBLE : View.GONE);
    }

    /**
     * Hands the callback interfaces this activity as their Activity.
     */
    @Override
    public Activity getActivity() {
        return this;
    }

    /**
     * The dialog cannot be cancelled, so the user must press Ok. Any exception while building or
     * showing it is ignored, and in that case no dialog appears.
     */
    private void showAlertDialogMessage(String title, String message) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setCancelable(false);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (success)
                        setPositiveResult();
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } catch (Exception e1) {
        }
    }

    /**
     * Ends the screen with result code 101 and an empty intent so the calling activity can tell
     * that a change succeeded.
     */
    private void setPositiveResult() {
        Intent resultIntent = new Intent();
        setResult(101, resultIntent);
        finish();
    }

    /**
     * type 1 means the current responsible employee should be preselected once the list arrives.
     * Before the request, the cache entry for the gym is dropped and funcIDs/funcDescs are
     * replaced with fresh lists that the response handler then fills.
     */
    private void getFunc(String nomeGinasio, final int type) {
        buttonChooseResponsavel.setText(getString(R.string.VirtualGymTaskEditorActivity_21));
        funcDescsByGym.remove(nomeGinasio);
        funcIDsByGym.remove(nomeGinasio);
        funcIDs = new ArrayList<Integer>();
        funcDescs = new ArrayList<String>();
        final String finalNomeGinasio = nomeGinasio;
        RequestParams params = new RequestParams();
        params.put("gymName", nomeGinasio);

        // The token comes from private preferences, falling back to the literal "accessToken" when
        // none is stored.
        RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken",
                "accessToken");
        RestClient.get("apiUsers.php?method=getAllEmployeesOfGym", params, new AsyncHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String stringResponse = "";

                try {
                    // If decoding fails, stringResponse stays empty and both JSON parses below
                    // fail; the second failure shows the no-communication alert.
                    stringResponse = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonResponse = new JSONObject(stringResponse);
                    // Non-2xx status: refresh the access token and retry this request once it changes
                    if ((jsonResponse.has("status")) && ((jsonResponse.getInt("status") < 200)
                            || (jsonResponse.getInt("status") > 299))) {
                        // The observer is registered before generateAccessToken so the refresh
                        // result reaches onTokenChange. The return stops the error body from being
                        // parsed as a staff list.
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymTaskEditorActivity.this);
                        requestToReload = 1;
                        nomeGinasioToReload = finalNomeGinasio;
                        typeToReload = type;
                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(VirtualGymTaskEditorActivity
                                .this, getApplicationContext(), progressDialog);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObject = new JSONObject(stringResponse);
                    // The server flag arrives as a string and is parsed to an integer; only 1
                    // counts as success.
                    Integer res = Integer.parseInt(jsonObject.getString("successGetAllEmployeesOfGym"));
                    if (res == 1) {
                        JSONArray jsonArray = jsonObject.getJSONArray("getAllEmployeesOfGym");
                        // Fills the parallel lists in server order, so index i of each list refers
                        // to the same employee.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject obj = jsonArray.getJSONObject(i);
                            Integer id = obj.getInt("numFuncionario");
                            String desc = obj.getString("nickname");
                            funcIDs.add(id);
                            funcDescs.add(desc);
                        }
                        // Caches the filled lists under the gym name captured when the request was
                        // made.
                        funcIDsByGym.put(finalNomeGinasio, funcIDs);
                        funcDescsByGym.put(finalNomeGinasio, funcDescs);
                        configButtonChooseResponsavel();
                        // The loop keeps the last index whose id equals the responsible employee.
                        // For example, ids [4, 7, 9] with responsible 7 give index 1, and the
                        // button shows funcDescs[1].
                        if ((type == 1) && (numFuncionarioResponsavel != null)
                                && (!numFuncionarioResponsavel.equals("null"))) {
                            int j = 0;
                            for (int id : funcIDs) {
                                if (id == numFuncionarioResponsavel) {
                                    currentFuncIndex = j;
                                }
                                j++;
                            }
                            if (currentFuncIndex != -1)
                                buttonChooseResponsavel.setText(funcDescs.get(currentFuncIndex));
                        }

                    } else {
                        // Any flag other than 1 is treated as a communication failure.
                        showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string
                                .no_comunication_message));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string
                            .no_comunication_message));
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                // Transport-level or HTTP failures show the same generic alert.
                showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message));
            }

        });
    }

    @Override
    public void onTokenChange(Integer res) {
        // res 1 means a new token was issued. The parked getFunc call is replayed only when all
        // three reload fields are set, and they are cleared afterwards so a later token change
        // does not replay it again.
        if (res == 1) {
            if ((requestToReload != null) && (requestToReload == 1) && (nomeGinasioToReload != null) && (typeToReload !=
                    null)) {
                getFunc(nomeGinasioToReload, typeToReload);
            }
            requestToReload = null;
            nomeGinasioToReload = null;
            typeToReload = null;
        } else {
            // When the refresh fails, the training-plan singleton is dropped and the login screen
            // opens with CLEAR_TOP, and this activity finishes.
            ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();
            planoTreino.removeSingletonInstance();
            getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
            Intent loginScreen = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
            loginScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(loginScreen);
            finish();
        }
    }

    private void setEditTextNumSocioTextChangedAdapter() {
        // Connects the member field, suggestion list, its container, the progress bar and the
        // empty label to one AutoCompleteSetup, with this activity as both context and listener.
        // The single filter icon is passed as a one-element list.
        autoCompleteSetup = new AutoCompleteSetup(this, editTextNumSocio, listViewAutoCorrect, linearLayoutAutoCorrect,
                progressBarAddMoreItems, textViewNoClientFound, this);
        autoCompleteSetup.waitForResponse = false;
        ArrayList<ImageView> allImageViewFilter = new ArrayList<>();
        allImageViewFilter.add(imageViewFilter);
        autoCompleteSetup.setUpFilter(allImageViewFilter, this);
    }

    private void hideKeyboard() {
        // When no view has focus, getCurrentFocus returns null; the resulting exception is caught
        // and logged, so the call has no effect.
        InputMethodManager inputManager =
                (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
        // hide keyboard
        try {
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.SHOW_FORCED);

            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_IMPLICIT_ONLY);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the keyboard and collapses the suggestion container.
     */
    private void clearEditTextFocus() {
        hideKeyboard();
        linearLayoutAutoCorrect.setVisibility(View.GONE);
    }

    @Override
    public void itemChoosed(CustomAutoCompleteAdapter.AutoCompleteItem item) {
        changed = true;
        // A member already listed as secondary only triggers a warning; the loop stops at the
        // first match, and the item is still set as the main member below.
        for (CustomAutoCompleteAdapter.AutoCompleteItem aux : numSocioSecundarios) {
            if (aux.numSocio == item.numSocio) {
                showAlertMessage("", getString(R.string.warning_sec_members_1));
                break;
            }
        }
        // Flag set on the autocomplete helper before setNumSocio runs for the chosen member.
        autoCompleteSetup.fromAutoCompleteSelected = true;
        numSocio = item.numSocio;
        numSocioPrincipal = item;
        setNumSocio();
        linearLayoutAutoCorrect.setVisibility(View.GONE);
        hideKeyboard();
    }

    /**
     * Builds a single Close button with a white background and dark text; its listener dismisses
     * the dialog obtained from getCustomDialog.
     */
    private void showAlertMessage(String title, String message) {
        try {
            final Dialog customDialog = LayoutUtilities.getCustomDialog(this);
            ArrayList<String> buttonsString = new ArrayList<>();
            ArrayList<Integer> buttonsBackGround = new ArrayList<>();
            ArrayList<String> buttonsTextColor = new ArrayList<>();
            ArrayList<View.OnClickListener> buttonsListner = new ArrayList<>();

            buttonsString.add(getString(R.string.fechar));
            buttonsBackGround.add(R.drawable.dialog_button_white_background);
            buttonsTextColor.add("#121212");
            buttonsListner.add(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    customDialog.dismiss();
                }
            });

            LayoutInflater inflater = LayoutInflater.from(this);
            LayoutUtilities.showMessageDialog(inflater, "", message, "#b4b4b4", buttonsString, buttonsBackGround,
                    buttonsTextColor, buttonsListner);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void textChanged(String text) {
        // The cancel-search icon is shown only while the field contains text.
        imageViewCancelSearch.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void filterClosed() {
    }

    /**
     * Removes the row locally before contacting the server. For example, 3 rows with position 1
     * leave rows 0 and 2, and the adapter and total are refreshed at once. If the server refuses
     * or cannot be reached, getTaskInformationOptimized reloads the task so the list matches the
     * server again.
     */
    private void deleteObs(int idLogTarefas, final int position) {
        JSONObject jsonInput = new JSONObject();
        try {
            jsonInput.put("fk_idTarefas", idTarefa);
            jsonInput.put("idLogTarefas", idLogTarefas);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The array is rebuilt by copying every row except the one at position, and the field is
        // then pointed at the copy.
        JSONArray observationsAux = new JSONArray();
        for (int i = 0; i < observations.length(); i++) {
            try {
                JSONObject row = observations.getJSONObject(i);
                if (position != i)
                    observationsAux.put(row);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        observations = observationsAux;
        adapterOBS.notifyDataSetChanged();
        setObsTotal();

        // The body is the JSON {fk_idTarefas, idLogTarefas}, encoded as UTF-8.
        StringEntity entity = new StringEntity(jsonInput.toString(), "UTF-8");
        RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken",
                "accessToken");

        RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiTasks.php?method=deleteTaskObservation",
                entity, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int status, Header[] headers, byte[] bytes) {
                        JSONObject object;
                        String stringResponse = "";
                        try {
                            stringResponse = new String(bytes, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        try {
                            object = new JSONObject(stringResponse);

                            // This local variable shadows the activity's success field, so the Ok
                            // behaviour of the alert dialog still depends only on the field.
                            Integer success = Integer.parseInt(object.getString("successDeleteTaskObservation"));


                            if (success != 1) {

                                // On refusal, the server supplies the title and message shown to
                                // the user.
                                showAlertDialogMessage(object.getString("title"), object.getString("message"));
                                getTaskInformationOptimized();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            // Parse errors, including a missing success key, are treated like a
                            // network failure.
                            showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string
                                    .no_comunication));
                            getTaskInformationOptimized();
                        }
                    }

                    @Override
                    public void onFailure(int status, Header[] headers, byte[] bytes, Throwable throwable) {
                        showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication));
                        getTaskInformationOptimized();

                    }
                });

    }

    /**
     * Holds the child views of one observation row, each looked up by id once when the holder is
     * created.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        View vi;
        TextView textViewFunc;
        TextView textViewObs;
        TextView textViewData;
        TextView textViewHora;
        ImageView imageViewCopyObs;
        ImageView imageViewDeleteObs;

        public ViewHolder(View itemView) {
            super(itemView);
            vi = vi;
            textViewFunc = (TextView) itemView.findViewById(R.id.textViewFunc);
            textViewObs = (TextView) itemView.findViewById(R.id.textViewObs);
            textViewData = (TextView) itemView.findViewById(R.id.textViewData);
            textViewHora = (TextView) itemView.findViewById(R.id.textViewHora);
            imageViewCopyObs = (ImageView) itemView.findViewById(R.id.imageViewCopyObs);
            imageViewDeleteObs = (ImageView) itemView.findViewById(R.id.imageViewDeleteObs);
        }
    }
}
