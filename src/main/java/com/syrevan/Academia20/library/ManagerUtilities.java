/*
 * Builds the manager-side pickers and the client action menu for the gym app. It fetches
 * employees, training plans and task types from the REST API through async callbacks and fills
 * in-memory lists. It then shows spinner dialogs or a full-screen menu, whose choices go back
 * through the Observer interface or become activity launches. Each request sets
 * RestClient.currentToken from the shared preferences just before it is sent. The selection
 * dialogs read funcDescs, func and the static spinnerItems, so getAllEmployees has to succeed, and
 * spinnerItems has to be assigned, before those dialogs mean anything. When the employees endpoint
 * reports a non-2xx status, the instance registers itself as a TokenObserver, saves the request
 * arguments and asks for a new token; onTokenChange then replays the request or sends the user to
 * login.
 */
package com.syrevan.Academia20.library;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.Academia20.R;
import com.syrevan.Academia20.VirtualGymInquiryHistoryActivity;
import com.syrevan.Academia20.VirtualGymListExercisesActivity;
import com.syrevan.Academia20.VirtualGymListUsersActivity;
import com.syrevan.Academia20.VirtualGymMainLoginActivity;
import com.syrevan.Academia20.VirtualGymPhysicalEvaluationActivity;
import com.syrevan.Academia20.VirtualGymTaskEditorActivity;
import com.syrevan.Academia20.VirtualGymTrainingPlanHistoryActivity;
import com.syrevan.Academia20.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.Academia20.library.tokenObserver.Subject;
import com.syrevan.Academia20.library.tokenObserver.TokenObserver;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TokenObserver so onTokenChange can react to the token refresh started from
 * getAllEmployees. The context is cast to Activity in that refresh path and on logout, so it must
 * be an Activity whenever those paths run.
 */
public class ManagerUtilities implements TokenObserver {

    /**
     * Used for strings, preferences, toasts, dialog builders and startActivity throughout, so it
     * has to outlive any pending request callback.
     */
    private Context context;
    private LayoutInflater inflater;
    /**
     * Receives every selection made in the dialogs. createAreaDialog's cancel button passes null
     * to onSelectedArea, so implementations must accept null there.
     */
    private Observer observer;

    /**
     * requestToReload, numFuncionarioToReload and typeToReload describe the employees request to
     * replay after a token refresh. They are set together in getAllEmployees and cleared in
     * onTokenChange; a requestToReload of 1 marks the employees request.
     */
    private Integer requestToReload = null;
    private Integer numFuncionarioToReload = null;
    private Integer typeToReload = null;

    /**
     * Holds the AccessTokenUtilities singleton only after a refresh has been triggered; it stays
     * null until then.
     */
    private Subject mAccessTokenUtilities;

    /**
     * funcDescs always starts with a placeholder entry, so each label sits one place after its
     * Funcionario in func. Both lists are emptied and refilled on each successful load.
     */
    private ArrayList<String> funcDescs;
    private ArrayList<Funcionario> func;
    /**
     * Title for the employee and area dialogs. The constructor replaces this empty value with a
     * default string.
     */
    private String spinnerTitleMessage = "";

    /**
     * Static, so it is shared by every instance. Each successful plans response replaces it with a
     * new list, and the plans dialog reads whichever list is current when its confirm button is
     * pressed.
     */
    public static ArrayList<SpinnerItem> spinnerItemsPlans;

    /**
     * Labels for the area spinner: a placeholder at position 0, then one desc per spinnerItems
     * entry in the same order. Spinner position p therefore maps to spinnerItems index p-1.
     */
    public ArrayList<String> managerTypesDescs;

    /**
     * Static list of areas that both area dialogs iterate over. Nothing in this class fills it, so
     * it must be assigned before createAreaDialog or createAreaAndEmployeesDialog runs.
     */
    public static ArrayList<SpinnerItem> spinnerItems;

    /**
     * Indices that the spinner listeners write into func, spinnerItems and spinnerItemsPlans. The
     * first two store position minus one to skip the placeholder, so they are -1 while the
     * placeholder is shown. The confirm handlers test the selected text before using these
     * indices.
     */
    int choosenIndex = 0;
    int choosenManagerTypeIndex = 0;
    int choosenPlanIndex = 0;

    /**
     * Only affects dialogs built after the call, because the title is copied into the builder when
     * a dialog is created.
     */
    public void setSpinnerTitleMessage(String spinnerTitleMessage) {
        this.spinnerTitleMessage = spinnerTitleMessage;
    }

    /**
     * Employee number and display name parsed from the employees response. The number is compared
     * with the numFuncionario passed to a dialog, to refuse choosing that same employee.
     */
    public static class Funcionario {
        private int _id;
        private String _name;

        public Funcionario(int id, String name) {
            this._id = id;
            this._name = name;
        }

        public void setId(int id) {
            this._id = id;
        }

        public int getId() {
            return this._id;
        }

        public void setName(String name) {
            this._name = name;
        }

        public String getName() {
            return this._name;
        }
    }

    /**
     * Callbacks fired from dialog confirm buttons and from plan selection. genericOperation is
     * always called with operation 1 here, whether the plan was picked in the dialog or taken
     * directly because only one plan exists.
     */
    public interface Observer {
        void onSelectedProf(Funcionario funcionario);
        void onSelectedArea(SpinnerItem spinnerItem);
        void onSelectedAreaAndProf(SpinnerItem spinnerItem, Funcionario funcionario);
        void genericOperation(SpinnerItem spinnerItem, int operation);
    }

    /**
     * Id and label pair for spinner entries. aditionalConfig stays 0 when the two-argument
     * constructor is used.
     */
    public static class SpinnerItem {
        public int id;
        public int aditionalConfig;
        public String desc;

        public SpinnerItem(int id, String desc) {
            this.id = id;
            this.desc = desc;
        }

        public SpinnerItem(int id, int aditionalConfig, String desc) {
            this.id = id;
            this.aditionalConfig = aditionalConfig;
            this.desc = desc;
        }
    }

    /**
     * Both employee lists start empty, so the employee dialogs only show the "none" toast until a
     * load succeeds.
     */
    public ManagerUtilities(Context context, LayoutInflater inflater, Observer observer) {
        this.context = context;
        this.inflater = inflater;
        this.observer = observer;
        this.funcDescs = new ArrayList<>();
        this.func = new ArrayList<>();
        this.spinnerTitleMessage = context.getString(R.string.ManagerUtilities_1);
    }

    /**
     * The shorter overloads fill in defaults. Type 1 opens the plain employee dialog, a null gym
     * id makes the request send the current gym name from preferences, and the filter is null.
     */
    public void getAllEmployees(final Integer numFuncionario) {
        getAllEmployees(numFuncionario, 1, null, null);
    }

    public void getAllEmployees(final Integer numFuncionario, final Integer type) {
        getAllEmployees(numFuncionario, type, null, null);
    }

    public void getAllEmployees(final Integer numFuncionario, final Integer type, final String filter) {
        getAllEmployees(numFuncionario, type, null, filter);
    }

    /**
     * Loads the gym's employees asynchronously and returns before the response arrives. On success
     * it opens the dialog selected by type: 1 for employees only, 2 for area plus employees, and
     * any other value only refreshes the lists. A transport failure does nothing.
     */
    public void getAllEmployees(final Integer numFuncionario, final Integer type, final Integer fk_idGinasio, final String filter) {
        final SharedPreferences prefs = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        RequestParams params = new RequestParams();
        params.put("method", "getAllEmployeesOfGym");
        // An explicit gym id takes precedence. Otherwise the server gets the gym name stored under
        // ginasioActual, or an empty string when none is stored.
        if (fk_idGinasio != null)
            params.put("fk_idGinasio", fk_idGinasio);
        else
            params.put("gymName", prefs.getString("ginasioActual", ""));
        // Sets the static token that RestClient sends with this request. The literal fallback is
        // used when no token has been saved.
        RestClient.currentToken = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken","accessToken");
        RestClient.get("apiUsers.php", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] res) {
                // If decoding fails, content stays empty and the JSONObject constructor throws.
                // Both catch blocks below only log, so no dialog appears.
                String content = "";
                try {
                    content = new String(res, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // The first pass only looks for an error status. A body with no status key, or
                // with a status from 200 to 299, falls through to the normal parse below.
                try {
                    JSONObject json = new JSONObject(content);
                    if (json.has("status") && (json.getInt("status") < 200 || json.getInt("status") > 299)) {
                        // Saves the arguments so onTokenChange can repeat the call after the
                        // refresh. fk_idGinasio and filter are not kept, so the replay goes
                        // through the two-argument overload.
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(ManagerUtilities.this);
                        requestToReload = 1;
                        numFuncionarioToReload = numFuncionario;
                        typeToReload = type;
                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken((Activity) context, context, null);
                        // Returning here skips parsing this response; the dialog comes from the
                        // replayed request instead.
                        return;
                    }
                } catch(JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject json = new JSONObject(content);
                    // The success flag arrives as a string and is parsed to an int. A value of 0
                    // leaves the lists and the screen unchanged.
                    if (Integer.parseInt(json.getString("successGetAllEmployeesOfGym")) == 0) {

                    } else if (Integer.parseInt(json.getString("successGetAllEmployeesOfGym")) == 1) {
                        json = new JSONObject(content);
                        JSONArray json_planData = json.getJSONArray("getAllEmployeesOfGym");

                        // Both lists are cleared before refilling so repeated loads don't pile up
                        // entries, and the placeholder goes back in first to keep the one-place
                        // offset. Example: two employees give funcDescs [placeholder, "A - 7", "B
                        // - 12"] and func [A, B].
                        funcDescs.clear();
                        func.clear();
                        funcDescs.add(context.getString(R.string.ManagerUtilities_2));

                        for (int i = 0; i < json_planData.length(); i++) {
                            JSONObject json_plano = json_planData.getJSONObject(i);

                            Funcionario funcionario = new Funcionario(Integer.parseInt(json_plano.getString("numFuncionario")), json_plano.getString("nickname"));
                            // The label format "name - id" is relied on by the confirm handlers,
                            // which split on " - " and read the id back from the last part.
                            funcDescs.add(funcionario.getName()+" - "+funcionario.getId());
                            func.add(funcionario);
                        }

                        // numFuncionario is passed on so the dialog can refuse selecting that same
                        // employee.
                        if (type == 1)
                            createEmployeesDialog(numFuncionario);
                        else if (type == 2)
                            createAreaAndEmployeesDialog(numFuncionario, filter);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] res, Throwable error) {

            }
        });
    }

    /**
     * Shows one spinner over funcDescs and reports the chosen employee through onSelectedProf.
     * func.size() <= 1 covers zero or one loaded employee, and in that case only a toast is shown.
     */
    public void createEmployeesDialog(final int numFuncionario) {
        if (func.size() <= 1)
            Toast.makeText(context, R.string.ManagerUtilities_3, Toast.LENGTH_LONG).show();
        else {
            AlertDialog.Builder mBuilder = new AlertDialog.Builder(context);
            View mView = inflater.inflate(R.layout.dialog_spinner, null);
            mBuilder.setTitle(spinnerTitleMessage);
            final Spinner mSpinner = mView.findViewById(R.id.spinner);
            ArrayAdapter<String> myAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, funcDescs);
            myAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSpinner.setAdapter(myAdapter);
            mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    // Position 0 is the placeholder. Example: choosing "B - 12" at position 2 sets
                    // choosenIndex to 1, which is B in func.
                    choosenIndex = pos-1;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            mBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialogInterface, int which) {
                    // Comparing the label with the placeholder string keeps the -1 index, left
                    // when the placeholder is selected, away from func.get.
                    if (!mSpinner.getSelectedItem().toString().equalsIgnoreCase(context.getString(R.string.ManagerUtilities_2))) {
                        SharedPreferences prefs = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);

                        // Takes the last piece after splitting on " - ", so a name that itself
                        // contains " - " still yields the id. For example, "X - Y - 12" gives 12.
                        String[] separated = mSpinner.getSelectedItem().toString().split(" - ");

                        int numFuncionarioAux = Integer.parseInt(separated[separated.length - 1]);
                        // Choosing the employee whose number was passed in shows a warning instead
                        // of notifying the observer; the dialog closes either way.
                        if (numFuncionario == numFuncionarioAux) {
                            Toast.makeText(context, R.string.ManagerUtilities_4, Toast.LENGTH_LONG).show();
                        } else {
                            observer.onSelectedProf(func.get(choosenIndex));
                        }
                        dialogInterface.dismiss();
                    } else {
                        Toast.makeText(context, R.string.ManagerUtilities_5, Toast.LENGTH_LONG).show();
                    }
                }
            });

            mBuilder.setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            mBuilder.setView(mView);
            AlertDialog dialog = mBuilder.create();
            dialog.show();
        }
    }

    /**
     * Rebuilds managerTypesDescs from spinnerItems on every call and reports the chosen area
     * through onSelectedArea. The cancel button reports null rather than only closing the dialog.
     */
    public void createAreaDialog() {
        this.managerTypesDescs = new ArrayList<>();
        this.managerTypesDescs.add(context.getString(R.string.choose_manager_type));

        for (SpinnerItem spinnerItem : spinnerItems) {
            this.managerTypesDescs.add(spinnerItem.desc);
        }

        AlertDialog.Builder mBuilder = new AlertDialog.Builder(context);
        View mView = inflater.inflate(R.layout.dialog_spinner, null);
        mBuilder.setTitle(spinnerTitleMessage);
        final Spinner mSpinner = mView.findViewById(R.id.spinner);
        ArrayAdapter<String> myAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, managerTypesDescs);
        myAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(myAdapter);
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Example: with areas [X, Y], choosing Y at position 2 sets the index to 1, and
                // spinnerItems.get(1) is Y.
                choosenManagerTypeIndex = pos-1;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialogInterface, int which) {
                // The placeholder text check keeps the -1 index from reaching spinnerItems.get.
                if (!mSpinner.getSelectedItem().toString().equalsIgnoreCase(context.getString(R.string.choose_manager_type))) {
                    observer.onSelectedArea(spinnerItems.get(choosenManagerTypeIndex));
                } else {
                    Toast.makeText(context, context.getString(R.string.choose_manager_type), Toast.LENGTH_LONG).show();
                }
            }
        });

        mBuilder.setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                observer.onSelectedArea(null);
            }
        });
        mBuilder.setView(mView);
        AlertDialog dialog = mBuilder.create();
        dialog.show();
    }

    /**
     * Shows the same employee spinner as createEmployeesDialog plus a second spinner of areas. The
     * area spinner can be preselected by matching filter against an area desc. Confirm requires an
     * employee other than numFuncionario and a non-placeholder area before onSelectedAreaAndProf
     * is called.
     */
    public void createAreaAndEmployeesDialog(final int numFuncionario, String filter) {
        if (func.size() <= 1)
            Toast.makeText(context, context.getString(R.string.ManagerUtilities_3), Toast.LENGTH_LONG).show();
        else {

            this.managerTypesDescs = new ArrayList<>();
            this.managerTypesDescs.add(context.getString(R.string.choose_manager_type));

            // iSelected keeps the spinnerItems index of the last area whose desc equals filter
            // exactly. With no match, or a null filter, it stays null and the area spinner stays
            // on its placeholder.
            Integer iSelected = null;
            int i = 0;
            for (SpinnerItem spinnerItem : spinnerItems) {
                managerTypesDescs.add(spinnerItem.desc);

                if (filter != null) {
                    if (spinnerItem.desc.equals(filter))
                        iSelected = i;
                }
                ++i;
            }

            AlertDialog.Builder mBuilder = new AlertDialog.Builder(context);
            View mView = (View) inflater.inflate(R.layout.dialog_spinner, null);
            mBuilder.setTitle(spinnerTitleMessage);
            final Spinner mSpinner = mView.findViewById(R.id.spinner);
            ArrayAdapter<String> myAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, funcDescs);
            myAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSpinner.setAdapter(myAdapter);
            mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    choosenIndex = pos-1;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            final Spinner mSpinner2 = mView.findViewById(R.id.spinner2);
            // spinner2 comes from the dialog_spinner layout, and only this dialog makes it
            // visible.
            mSpinner2.setVisibility(View.VISIBLE);
            ArrayAdapter<String> myAdapter2 = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, managerTypesDescs);
            myAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSpinner2.setAdapter(myAdapter2);
            mSpinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    choosenManagerTypeIndex = pos-1;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // Adds one to turn the spinnerItems index into a spinner position past the
            // placeholder. For example, a match at index 0 selects position 1.
            if (iSelected != null)
                mSpinner2.setSelection(iSelected+1);

            mBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialogInterface, int which) {
                    if (!mSpinner.getSelectedItem().toString().equalsIgnoreCase(context.getString(R.string.choose_employees))) {
                        String[] separated = mSpinner.getSelectedItem().toString().split(" - ");

                        int numFuncionarioAux = Integer.parseInt(separated[separated.length - 1]);
                        // Checks run in order: refuse the numFuncionario employee, then refuse the
                        // area placeholder, then notify the observer.
                        if (numFuncionario == numFuncionarioAux) {
                            Toast.makeText(context, context.getString(R.string.ManagerUtilities_4), Toast.LENGTH_LONG).show();
                        } else if (mSpinner2.getSelectedItem().toString().equalsIgnoreCase(context.getString(R.string.choose_manager_type))) {
                            Toast.makeText(context, context.getString(R.string.choose_manager_type), Toast.LENGTH_LONG).show();
                        } else {
                            observer.onSelectedAreaAndProf(spinnerItems.get(choosenManagerTypeIndex), func.get(choosenIndex));
                        }
                    } else {
                        Toast.makeText(context, context.getString(R.string.choose_employees), Toast.LENGTH_LONG).show();
                        dialogInterface.dismiss();
                    }
                }
            });

            mBuilder.setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });

            mBuilder.setView(mView);
            AlertDialog dialog = mBuilder.create();
            dialog.show();
        }
    }

    /**
     * Asks the server which training plans the logged-in employee can open for member numSocio.
     * Exactly one plan is used at once; any other count goes to createPlansDialog, which shows a
     * toast when the list is empty. With staticAction "openTrainPlan" the chosen plan also opens
     * the exercise list; other values only notify the observer.
     */
    public void startTrainningPlan(final int numSocio, final String staticAction) {
        RequestParams params = new RequestParams();
        params.put("numSocio", numSocio);
        // The employee number is read from preferences as a string, empty when absent.
        params.put("numFuncionario", context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("numFuncionario", ""));
        RestClient.currentToken = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken","accessToken");
        RestClient.get("api.php?method=getAllTrainingPlanThatProfCanOpen", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] res) {
                String content = "";
                try {
                    content = new String(res, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject json = new JSONObject(content);
                    // getInt throws when the key is missing, so a response without the success
                    // flag is only logged.
                    Integer res2 = json.getInt("successGetAllTrainingPlanThatProfCanOpen");
                    if (res2 == 1) {
                        spinnerItemsPlans = new ArrayList<>();
                        JSONArray getAllTrainingPlanThatProfCanOpen = json.getJSONArray("getAllTrainingPlanThatProfCanOpen");
                        for (int i = 0; i < getAllTrainingPlanThatProfCanOpen.length(); ++i) {
                            JSONObject row = getAllTrainingPlanThatProfCanOpen.getJSONObject(i);
                            spinnerItemsPlans.add(new SpinnerItem(row.getInt("id_planoTreino"), row.getString("descricao")));
                        }
                        // Example: a response with one row skips the dialog and uses that row.
                        // Zero rows reach createPlansDialog and its "no plans" toast.
                        if (getAllTrainingPlanThatProfCanOpen.length() == 1) {
                            // Only one plan available: open it directly
                            final SpinnerItem item = spinnerItemsPlans.get(0);
                            observer.genericOperation(item, 1);
                            // Both extras are put as strings, so the exercise list activity has to
                            // read them as strings.
                            if (staticAction.equals("openTrainPlan")) {
                                Intent mainScreen = new Intent(context.getApplicationContext(), VirtualGymListExercisesActivity.class);
                                mainScreen.putExtra("numSocio", String.valueOf(numSocio));
                                mainScreen.putExtra("id_planoTreino", String.valueOf(item.id));
                                context.startActivity(mainScreen);
                            }
                        } else {
                            createPlansDialog(numSocio, staticAction);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] res, Throwable error) {

            }
        });
    }

    /**
     * Lists plan descriptions with no placeholder, so the spinner position is the index into
     * spinnerItemsPlans directly.
     */
    public void createPlansDialog(final int numSocio, final String staticAction) {
        if (spinnerItemsPlans.size() < 1)
            Toast.makeText(context, R.string.ManagerUtilities_6, Toast.LENGTH_LONG).show();
        else {
            ArrayList plansDescs = new ArrayList<>();
            for (SpinnerItem item : spinnerItemsPlans) {
                plansDescs.add(item.desc);
            }
            AlertDialog.Builder mBuilder = new AlertDialog.Builder(context);
            final View mView = (View) inflater.inflate(R.layout.dialog_spinner, null);
            mBuilder.setTitle(R.string.ManagerUtilities_7);
            final Spinner mSpinner = mView.findViewById(R.id.spinner);
            ArrayAdapter<String> myAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, plansDescs);
            myAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSpinner.setAdapter(myAdapter);
            mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    // Example: choosing the third entry stores 2, and confirm reads
                    // spinnerItemsPlans.get(2). The default of 0 matches the spinner's initial
                    // first entry.
                    choosenPlanIndex = pos;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // Same outcome as the single-plan shortcut in startTrainningPlan: the observer is
            // notified first, then the exercise list opens when staticAction is "openTrainPlan".
            mBuilder.setPositiveButton(R.string.ManagerUtilities_8, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialogInterface, int which) {
                    final SpinnerItem item = spinnerItemsPlans.get(choosenPlanIndex);
                    observer.genericOperation(item, 1);
                    if (staticAction.equals("openTrainPlan")) {
                        Intent mainScreen = new Intent(context.getApplicationContext(), VirtualGymListExercisesActivity.class);
                        mainScreen.putExtra("numSocio", String.valueOf(numSocio));
                        mainScreen.putExtra("id_planoTreino", String.valueOf(item.id));
                        context.startActivity(mainScreen);
                    }
                }
            });

            mBuilder.setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });

            mBuilder.setView(mView);
            AlertDialog dialog = mBuilder.create();
            dialog.show();
        }
    }

    /**
     * Opens a full-screen member card showing a status icon, photo, name, number and colored
     * status, followed by one tappable row per option. The options depend on the enabled modules
     * and on VirtualGymListUsersActivity.extraOptions. Each row launches an activity, starts the
     * plan flow, or opens the task editor.
     */
    public void showClientMenu(final int numSocio, final String nome, final String tipoSocio, final Integer idStatusClientes, final String status, final String cor) {

        final SharedPreferences prefs = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        // arrayModulos is stored as a JSON array of strings and decoded with Gson. The presence of
        // "5" adds ManagerUtilities_13 as the first option.
        String jsonText = prefs.getString("arrayModulos", null);
        String textModulo[] = gson.fromJson(jsonText, String[].class);

        boolean hasRetention = false;
        for(String s : textModulo) {
            if (s.equals("5")) {
                hasRetention = true;
            }
        }

        // The static list is created empty when absent, so the size arithmetic below works when
        // there are no extra options.
        if (VirtualGymListUsersActivity.extraOptions == null) {
            VirtualGymListUsersActivity.extraOptions = new ArrayList<>();
        }

        CharSequence[] options;
        int i;

        // The array holds the fixed options first, then each extra option in order, then cancel
        // last. Example with two extras and hasRetention: length 7, fixed at 0-3, extras at 4-5,
        // cancel at 6. Without hasRetention: length 6, fixed at 0-2, extras at 3-4, cancel at 5.
        if (hasRetention) {
            i = 4;
            options = new CharSequence[VirtualGymListUsersActivity.extraOptions.size() + 5];
            options[0] = context.getString(R.string.ManagerUtilities_13);
            options[1] = context.getString(R.string.ManagerUtilities_14);
            options[2] = context.getString(R.string.ManagerUtilities_9);
            options[3] = context.getString(R.string.ManagerUtilities_10);
            for(String s : VirtualGymListUsersActivity.extraOptions) {
                options[i++]= s;
            }
            options[VirtualGymListUsersActivity.extraOptions.size() + 5 - 1] = context.getString(R.string.cancel_label);
        } else {
            i = 3;
            options = new CharSequence[VirtualGymListUsersActivity.extraOptions.size() + 4];
            options[0] = context.getString(R.string.ManagerUtilities_14);
            options[1] = context.getString(R.string.ManagerUtilities_9);
            options[2] = context.getString(R.string.ManagerUtilities_10);
            for(String s : VirtualGymListUsersActivity.extraOptions) {
                options[i++]= s;
            }
            options[VirtualGymListUsersActivity.extraOptions.size() + 4 - 1] = context.getString(R.string.cancel_label);
        }

        final Dialog dialog = new Dialog(context, R.style.full_screen_dialog_2);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.manage_client_dialog);

        ImageView imageViewClientStatus = dialog.findViewById(R.id.imageViewClientStatus);
        int res = R.drawable.cliente_ativo;
        // Values 2 to 5 pick a specific drawable; 1 or any other value keeps the active icon.
        // equals is called on the boxed idStatusClientes, so it must not be null.
        if (idStatusClientes.equals(2))
            res = R.drawable.cliente_pendente;
        else if (idStatusClientes.equals(3))
            res = R.drawable.cliente_suspenso;
        else if (idStatusClientes.equals(4))
            res = R.drawable.cliente_sleeper;
        else if (idStatusClientes.equals(5))
            res = R.drawable.cliente_inativo;
        imageViewClientStatus.setImageResource(res);

        CardView cardView = dialog.findViewById(R.id.cardView);
        // setElevation exists only from Lollipop on, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cardView.setElevation(0);
        }

        ImageView imageViewClient = dialog.findViewById(R.id.imageViewClient);
        // The photo URL is built from the member number. Picasso shows the placeholder drawable
        // while the image loads.
        String image = "https://media.gymcdn.example/images/Tests/users/"+numSocio+".jpg";
        Picasso.get()
                .load(image)
                .placeholder(R.drawable.icon_notification_manager_237_padded)
                .into(imageViewClient);

        TextView textViewNome = dialog.findViewById(R.id.textViewNome);
        textViewNome.setText(nome);
        // A null field hides its view with INVISIBLE, which keeps the layout space, rather than
        // GONE.
        textViewNome.setVisibility(nome == null ? View.INVISIBLE : View.VISIBLE);

        TextView textViewNumber = dialog.findViewById(R.id.textViewNumber);
        textViewNumber.setText(tipoSocio + " nº: " + numSocio);
        textViewNumber.setVisibility(tipoSocio == null ? View.INVISIBLE : View.VISIBLE);

        TextView textViewStatus = dialog.findViewById(R.id.textViewStatus);
        if (status != null) {
            // Capitalizes the first letter and lowercases the rest, so "pENDING" becomes
            // "Pending". A one-character status is shown unchanged.
            if (status.length() > 1)
                textViewStatus.setText(status.substring(0,1).toUpperCase()+status.substring(1).toLowerCase());
            else
                textViewStatus.setText(status);
        }
        textViewStatus.setVisibility(status == null ? View.INVISIBLE : View.VISIBLE);

        // Expects text like "rgb(12,34,56)", which is stripped to "12,34,56" and split into three
        // ints. Any text that fails to yield three integers is caught, and the status keeps its
        // default color.
        if (cor != null) {
            try {
                String rgb[] = cor.replace("rgb(", "").replace(")", "").split(",");
                int r = Integer.parseInt(rgb[0]);
                int g = Integer.parseInt(rgb[1]);
                int b = Integer.parseInt(rgb[2]);
                textViewStatus.setTextColor(Color.rgb(r, g, b));
            } catch (Exception e2) {
                // IGNORE
            }
        }

        LinearLayout linearLayoutOptions = dialog.findViewById(R.id.linearLayoutOptions);
        // Removes any existing rows from the layout before adding one row per option.
        linearLayoutOptions.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(context);
        for (i = 0; i < options.length; ++i) {
            if (options[i] == context.getString(R.string.cancel_label))
                continue;
            View view = inflater.inflate(R.layout.manage_client_dialog_row, null);
            TextView textView = view.findViewById(R.id.textView);
            textView.setText(options[i]);
            ImageView imageView = view.findViewById(R.id.imageView);
            // Every row starts with the history icon; the ManagerUtilities_13 and
            // ManagerUtilities_14 rows replace it.
            imageView.setImageResource(R.drawable.historico_branco);
            if (options[i].equals(context.getString(R.string.ManagerUtilities_13))) {
                imageView.setImageResource(R.drawable.attach_white);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Task types are loaded into static lists on VirtualGymTaskEditorActivity.
                        // If either list is null they are fetched first, and the editor opens from
                        // that response callback.
                        if (VirtualGymTaskEditorActivity.todosTiposTarefas != null && VirtualGymTaskEditorActivity.todosTiposTarefasDescs != null) {
                            addTask(numSocio);
                        } else {
                            getAllMobileFilters(prefs, true, numSocio);
                        }
                    }
                });
            } else if (options[i].equals(context.getString(R.string.ManagerUtilities_9))) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent trainingPlanHistoryActivity = new Intent(context.getApplicationContext(), VirtualGymTrainingPlanHistoryActivity.class);
                        trainingPlanHistoryActivity.putExtra("numSocio", String.valueOf(numSocio));
                        context.startActivity(trainingPlanHistoryActivity);
                    }
                });
            } else if (options[i].equals(context.getString(R.string.ManagerUtilities_14))) {
                imageView.setImageResource(R.drawable.play_white);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Runs the plan lookup with openTrainPlan, so the chosen plan's exercise
                        // list opens.
                        startTrainningPlan(numSocio, "openTrainPlan");
                    }
                });
            } else if (options[i].equals(context.getString(R.string.ManagerUtilities_10))) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        Intent physicalEvaluationActivity = new Intent(context.getApplicationContext(), VirtualGymPhysicalEvaluationActivity.class);
                        physicalEvaluationActivity.putExtra("numSocio", String.valueOf(numSocio));
                        context.startActivity(physicalEvaluationActivity);
                    }
                });
            } else if (options[i].equals(context.getString(R.string.cancel_label))) {
                imageView.setVisibility(View.GONE);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            } else if (VirtualGymListUsersActivity.extraOptionsMap.containsKey(options[i])) {
                // Copied to final locals because the anonymous listener can't capture the loop
                // variable i, which keeps changing.
                final CharSequence[] finalOptions = options;
                final int finalI = i;
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent fichaAnamneseActivity = new Intent(context.getApplicationContext(), VirtualGymInquiryHistoryActivity.class);
                        fichaAnamneseActivity.putExtra("numSocio", String.valueOf(numSocio));
                        fichaAnamneseActivity.putExtra("idTipoQuestionario", VirtualGymListUsersActivity.extraOptionsMap.get(finalOptions[finalI]));
                        fichaAnamneseActivity.putExtra("title", finalOptions[finalI]);
                        context.startActivity(fichaAnamneseActivity);
                    }
                });
            }
            // Every row after the first gets 30dp of top spacing, converted to pixels by dp2px.
            view.setPadding(0, i == 0 ? 0 : LayoutUtilities.dp2px(context, 30),0, 0);
            linearLayoutOptions.addView(view);
        }

        // The close text dismisses the dialog; since the dialog is cancelable, the back key closes
        // it too.
        TextView textViewClose = dialog.findViewById(R.id.textViewClose);
        textViewClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Opens the task editor in create mode (edit false) with the current time at minute precision.
     * The member number is added only when one is given. classFrom is set to this class's
     * toString, which is "class " followed by the fully qualified name.
     */
    public void addTask(Integer numSocio) {
        final Intent adicionarTarefa = new Intent(context, VirtualGymTaskEditorActivity.class);
        adicionarTarefa.putExtra("edit", false);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        adicionarTarefa.putExtra("date", simpleDateFormat.format(new Date()));
        if (numSocio != null)
            adicionarTarefa.putExtra("numSocio", numSocio);
        adicionarTarefa.putExtra("classFrom", getClass().toString());
        context.startActivity(adicionarTarefa);
    }

    /**
     * Fetches the task types this employee may use in the current gym, rebuilds
     * VirtualGymTaskEditorActivity's static type lists, and can open the editor afterwards. A
     * progress dialog covers the screen. It is dismissed on the success, unsuccessful-flag,
     * JSON-error and transport-failure paths.
     */
    public void getAllMobileFilters(final SharedPreferences prefs, final Boolean openAddTaskOnSucess, final Integer numSocio) {
        final ProgressDialog progressDialog = ProgressDialog.show(context, "", "A carregar tarefas.\n\nPor favor aguarde...");
        RequestParams params = new RequestParams();
        // The gym id is stored in preferences under the gym's name, so this is a two-step lookup;
        // a missing key at either step gives an empty id.
        String nomeGinasio = prefs.getString("ginasioActual", "");
        String idGinasio = prefs.getString(nomeGinasio, "");
        params.put("fk_idGinasio", idGinasio);
        params.put("numFuncionario", prefs.getString("numFuncionario", ""));
        RestClient.currentToken = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken","accessToken");
        RestClient.get("apiTasks.php?method=getAllTaskTypeByEmployee", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] res) {
                String content = "";
                try {
                    content = new String(res, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject json = new JSONObject(content);
                    Integer res2 = json.getInt("successGetAllTaskTypeByEmployee");
                    // The static lists are emptied or created before the success flag is checked.
                    // An unsuccessful response therefore leaves them empty but non-null, and
                    // showClientMenu then opens the editor directly on its next use.
                    if (VirtualGymTaskEditorActivity.todosTiposTarefas != null && VirtualGymTaskEditorActivity.todosTiposTarefasDescs != null) {
                        VirtualGymTaskEditorActivity.todosTiposTarefas.clear();
                        VirtualGymTaskEditorActivity.todosTiposTarefasDescs.clear();
                    } else {
                        VirtualGymTaskEditorActivity.todosTiposTarefas = new ArrayList<>();
                        VirtualGymTaskEditorActivity.todosTiposTarefasDescs = new ArrayList<>();
                    }
                    if (res2 == 1) {
                        JSONArray jsonArray = json.getJSONArray("getAllTaskTypeByEmployee");
                        for (int i = 0; i < jsonArray.length(); ++i) {
                            JSONObject obj = jsonArray.getJSONObject(i);
                            Integer id = obj.getInt("idTipoTarefa");
                            String desc = obj.getString("descricao");
                            // Filtro holds the permission flags and schedules while parsing; its
                            // fields are then copied into the TipoTarefa.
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
                            for (int j = 0; j < allowedSchedules.length(); ++j) {
                                String schedules = allowedSchedules.getString(j);
                                // Blank schedule strings are skipped, so an array holding only ""
                                // gives an empty list.
                                if (!schedules.equals(""))
                                    filtro.allowedSchedules.add(schedules);
                            }
                            JSONArray duracoesAux = obj.getJSONArray("duracoes");
                            ArrayList<Integer> duracoes = new ArrayList<>();
                            for (int j = 0; j < duracoesAux.length(); ++j) {
                                duracoes.add(duracoesAux.getInt(j));
                            }
                            VirtualGymTaskEditorActivity.todosTiposTarefas.add(new VirtualGymTaskEditorActivity.TipoTarefa(id, desc, obj.getInt("showDateTime"), filtro.addTask, filtro.editTaskHour, filtro.editTaskEmp, filtro.cancelTask, duracoes, obj.getString("color"), filtro.allowedSchedules, filtro.hasTaskSpaceConfig, filtro.podeAlternar, filtro.isWorkflowTask, filtro.hasSubTasks, filtro.isRepeatable));
                            VirtualGymTaskEditorActivity.todosTiposTarefasDescs.add(desc);
                        }
                        // The editor is started before the progress dialog is dismissed, and only
                        // when the success flag is 1.
                        if (openAddTaskOnSucess) {
                            addTask(numSocio);
                        }
                        progressDialog.dismiss();
                    } else {
                        progressDialog.dismiss();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] res, Throwable error) {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Called by the token subject after a refresh attempt. With 1 it replays the saved employees
     * request once and clears the saved state. Any other value drops the plan list singleton,
     * opens the login screen with CLEAR_TOP so activities above it are removed, and finishes the
     * current activity.
     */
    @Override
    public void onTokenChange(Integer res) {
        if (res == 1) {
            if (requestToReload != null && requestToReload == 1) {
                // Both fields are cleared after the replay so a later token change won't run it
                // again. requestToReload is cleared even when nothing was replayed.
                if (numFuncionarioToReload != null && typeToReload != null) {
                    getAllEmployees(numFuncionarioToReload, typeToReload);
                    numFuncionarioToReload = null;
                    typeToReload = null;
                }
            }
            requestToReload = null;
        } else {
            ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();
            planoTreino.removeSingletonInstance();
            SharedPreferences prefs = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
            Intent loginScreen = new Intent(context, VirtualGymMainLoginActivity.class);
            loginScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(loginScreen);
            ((Activity) context).finish();
        }
    }
}
