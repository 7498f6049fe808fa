/*
 * Logs an employee in against the remote user API and prepares the stored session before opening
 * the main screen. loginEmployee posts the credentials as JSON. Its success handler saves the
 * token, member filters, enabled modules and profile fields in the "com.ovg_manager" preferences.
 * It then makes a second, bearer-authenticated request for the employee's gyms. When that request
 * succeeds, it either shows an update prompt or calls startApp. Every failure path reports to the
 * hosting Activity through the LoginClass callback, and some failures also show an alert built by
 * showAlertDialogMessage.
 */
package com.syrevan.Academia20.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.Academia20.MainActivity;
import com.syrevan.Academia20.R;
import com.syrevan.Academia20.library.tokenObserver.AccessTokenUtilities;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginUtilities {
	Activity activity;
	private String nickname;
	private String numFuncionario;
	private String cargo;
	/**
	 * Starts empty rather than null so the role choice when requesting gyms can call equals on it
	 * even when the response has no cod_cargo.
	 */
	private String cod_cargo="";
	private String email;
	private String numeroTelemovel;
	private String dataNascimento;
	private String nome;
	private String errorMsg;
	private String errorTitle;
	/**
	 * Collects the ids of active modules across the loop in the success handler; it is serialized
	 * with Gson and stored as "arrayModulos".
	 */
	private ArrayList<String> arrayModulos;
	private String messageToRead;
	LoginUtilities.LoginClass loginClass;
	/**
	 * Static, so its value outlives this instance and is visible app-wide; it changes only when a
	 * login response carries "newInquiry".
	 */
	public static boolean newInquiry=true;
	/**
	 * Both stay 0 unless the response has a numeric "versaoMinima", so by default the check
	 * version < minVersion is false and the app starts normally.
	 */
	private int version =0;
	private int minVersion=0;

	/**
	 * The Activity passed to the constructor must implement this, because the constructor casts it
	 * unchecked and would throw ClassCastException otherwise.
	 */
	public interface LoginClass {
		void loginError();
	}

	public LoginUtilities(Activity activity) {
		this.activity = activity;
		loginClass= (LoginClass)activity;
		arrayModulos = new ArrayList <String>();
	}

	/**
	 * Returns at once; all results arrive later on the HTTP callbacks, ending in startApp, an
	 * update prompt, a dialog or loginError.
	 */
	public void loginEmployee(String username, final String password, String messageToRead) throws JSONException {
		AccessTokenUtilities.maxRequest=0;

		// Cleared so the checks after parsing only react to errors raised by this response and not
		// by an earlier call on the same instance.
		errorTitle = null;
		errorMsg = null;
		this.messageToRead = messageToRead;

		JSONObject jsonParams = new JSONObject();
		jsonParams.put("username", username);
		jsonParams.put("password", password);
		jsonParams.put("typeOS", 8);
		jsonParams.put("appNameID",activity.getPackageName());
		StringEntity entity = new StringEntity(jsonParams.toString(),"UTF-8");
		RestClient.postJson(activity,Constants.BASE_URL,"apiUsers.php?method=loginUserEmployee",entity, new AsyncHttpResponseHandler() {
	            @Override
	            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
	            	String stringResponse="";
					try {
						stringResponse= new String(response, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					// Every value this class persists goes to this one private preferences file,
					// and the gym request reads its token back from it.
					SharedPreferences prefs = activity.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
					try {
						// Saved before any other check, so even a redirect or rejected login
						// overwrites the previous token; if "token" is missing, only a stack trace
						// is printed.
						prefs.edit().putString("accessToken",new JSONObject(stringResponse).getString("token")).apply();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						// A response with successLoginUserEmployee 0 plus a message and
						// newPackageName means the user should switch apps: a non-cancelable
						// dialog is shown and all later processing is skipped.
						if(new JSONObject(stringResponse).getInt("successLoginUserEmployee")==0 && new JSONObject(stringResponse).has("message") && new JSONObject(stringResponse).has("newPackageName")){
							AlertDialog.Builder builder = new AlertDialog.Builder(activity);
							builder.setTitle(R.string.warning);
							builder.setMessage(new JSONObject(stringResponse).getString("message"));
							final String finalStringResponse = stringResponse;
							builder.setPositiveButton(R.string.open_label, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									String url=null;
									try {
										// Tries the store app's market URI first; startActivity
										// throws when nothing can handle it, and the catch below
										// retries with the web store URL.
										url = "market://details?id="+new JSONObject(finalStringResponse).getString("newPackageName");
										Intent storeintent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
										storeintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
										activity.startActivity(storeintent);
									} catch (Exception e) {
										try {
											url = "https://play.google.com/store/apps/details?id="+new JSONObject(finalStringResponse).getString("newPackageName");
										} catch (JSONException jsonException) {
											jsonException.printStackTrace();
										}
										Intent storeintent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
										storeintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
										activity.startActivity(storeintent);
									}
									dialog.dismiss();
								}
							});
							builder.setCancelable(false);
							builder.show();
							// Returning here skips profile storage, the gym request and
							// loginError, so the dialog is the only outcome of this branch.
							return;
						}
						// A JSON null reads back as the string "null" and maps to true; otherwise
						// only the integer 1 gives true, e.g. "0" gives false.
						if(new JSONObject(stringResponse).has("newInquiry")) {
							if(new JSONObject(stringResponse).getString("newInquiry").equals("null")) {
								newInquiry = true;
							} else {
								newInquiry = new JSONObject(stringResponse).getInt("newInquiry")==1;
							}
						}
						// Each row is flattened to "id##descricao##activeFilter##activeFilter". A
						// missing key stores an empty set, so filters from an earlier login are
						// wiped.
						if(new JSONObject(stringResponse).has("tiposSocio")){
							HashSet<String> tiposSocio = new HashSet<String>();
							JSONArray array = new JSONObject(stringResponse).getJSONArray("tiposSocio");
							for(int i=0;i<array.length();i++){
								JSONObject row = array.getJSONObject(i);
								tiposSocio.add(row.getString("idTipoSocio")+"##"+row.getString("descricao")+"##"+row.getString("activeFilter")+"##"+row.getString("activeFilter"));
							}
							prefs.edit().putStringSet("tiposSocio",tiposSocio).apply();
						} else {
							prefs.edit().putStringSet("tiposSocio",new HashSet<String>()).apply();
						}
						if(new JSONObject(stringResponse).has("statusSocio")){
							HashSet<String> statusSocio = new HashSet<String>();
							JSONArray array = new JSONObject(stringResponse).getJSONArray("statusSocio");
							for(int i=0;i<array.length();i++){
								JSONObject row = array.getJSONObject(i);
								statusSocio.add(row.getString("idStatusClientes")+"##"+row.getString("descricao")+"##"+row.getString("activeFilter")+"##"+row.getString("activeFilter"));
							}
							prefs.edit().putStringSet("statusSocio",statusSocio).apply();
						} else {
							prefs.edit().putStringSet("statusSocio",new HashSet<String>()).apply();
						}

                    	// With versaoMinima "12" and installed versionCode 10, the gym callback
                    	// later shows the update prompt. A non-numeric value leaves both fields
                    	// untouched. A failed package lookup leaves version at 0.
                    	if(new JSONObject(stringResponse).has("versaoMinima")) {
                    		try {
								minVersion = Integer.parseInt(new JSONObject(stringResponse).getString("versaoMinima"));
								try {
									PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
									version = pInfo.versionCode;

								} catch (PackageManager.NameNotFoundException e) {
									e.printStackTrace();
								}
							} catch (NumberFormatException nfe) {
								// Leave minVersion at its default of 0
							}
                    	}
						if(new JSONObject(stringResponse).has("languageProduction")) {
							LayoutUtilities.languageProduction = new JSONObject(stringResponse).getInt("languageProduction");
						}
						if(new JSONObject(stringResponse).has("canUpdateClubPreDefinedPlans")) {
							ConstantsNew.canUpdateClubPreDefinedPlans = new JSONObject(stringResponse).getBoolean("canUpdateClubPreDefinedPlans");
						}
						// Each row overwrites the same fields, so with several rows the last one
						// wins; a missing required key throws and lands in the JSONException
						// handler.
						JSONArray json_EmployeeData = new JSONObject(stringResponse).getJSONArray("loginUserEmployee");

						for (int i = 0; i < json_EmployeeData.length(); i++) {
							JSONObject employeeData = json_EmployeeData.getJSONObject(i);
							// Retrive JSON Objects
							numFuncionario=employeeData.getString("numFuncionario");
							nickname=employeeData.getString("nickname");
							cargo=employeeData.getString("descricao");
							if(employeeData.has("cod_cargo")) {
								cod_cargo=employeeData.getString("cod_cargo");
							}
							email=employeeData.getString("email");
							dataNascimento=employeeData.getString("dataDeNascimentoCompleta");
							numeroTelemovel=employeeData.getString("numeroTelemovel");
							nome=employeeData.getString("nome");
							SharedPreferences.Editor editorPrefs = prefs.edit();
							// The stored registration id is dropped whenever it differs from the
							// server's gcm_reg_id.
							if(!prefs.getString("registration_id","").equals(employeeData.getString("gcm_reg_id"))) {
								editorPrefs.remove("registration_id").apply();
							}
						}

						JSONArray json_EmployeeData_modulos = new JSONObject(stringResponse).getJSONArray("getModulesOfGym");
						// Loop through all of the items in the json Array
						for (int i = 0; i < json_EmployeeData_modulos.length(); i++) {
							// Get json object
							JSONObject employeeDataModulo = json_EmployeeData_modulos.getJSONObject(i);
							// Only modules whose "active" is exactly the string "1" are kept.
							if(employeeDataModulo.getString("active").equals("1")){
								arrayModulos.add(employeeDataModulo.getString("idModulos"));
							}
						}
						Gson gson = new Gson();
						String jsonText = gson.toJson(arrayModulos);
						// commit writes synchronously, so the list is on disk before the main
						// screen can read it.
						prefs.edit().putString("arrayModulos", jsonText).commit();

					} catch (JSONException e1) {
						e1.printStackTrace();
						errorTitle=  "Erro no login";
						errorMsg = "A tua identificação está incorreta.\nPor favor, tenta novamente.";
						loginClass.loginError();
					}
					// Both fields are set only if at least one employee row was parsed, which is
					// the condition for treating the login as accepted.
					if(numFuncionario!=null && nickname!=null){
						SharedPreferences.Editor editorPrefs = prefs.edit();
						editorPrefs.putString("username",username);
						editorPrefs.putString("password",password);
						editorPrefs.putString("numFuncionario",numFuncionario);
						editorPrefs.putString("nickname",nickname);
						// Reset to empty here and filled with the first gym's name only if the gym
						// request succeeds.
						editorPrefs.putString("ginasioActual","");
						editorPrefs.putString("cargo",cargo);
						editorPrefs.putString("cod_cargo",cod_cargo);
						editorPrefs.putString("email",email);
						editorPrefs.putString("nome",nome);
						editorPrefs.putString("numeroTelemovel",numeroTelemovel);
						editorPrefs.putString("dataNascimentoCompleta",dataNascimento);
						editorPrefs.commit();

						RequestParams params = new RequestParams();
						params.put("method", "getAllGymsOfEmployees");
						// The role sent is the role code when the response supplied one, else the
						// role description.
						if(cod_cargo.equals("")){
							params.put("role", cargo);
						} else {
							params.put("role", cod_cargo);
						}
						params.put("numFuncionario", numFuncionario);

						AsyncHttpClient clientHttp = new AsyncHttpClient();
						// Reads the token saved above; if none was stored, the literal default
						// string is sent as the bearer value.
						clientHttp.addHeader("Authorization","Bearer "+activity.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken","accessToken"));
						clientHttp.addHeader("Content-type","application/json");
						// Removed before the request, so a failed gym fetch leaves no gym list
						// from an earlier login behind.
						editorPrefs.remove("listOfGyms").apply();
						clientHttp.get(Constants.BASE_URL+"apiUsers.php",params, new AsyncHttpResponseHandler() {
							@Override
							public void onSuccess(int statusCode, Header[] headers, byte[] response) {
								String stringResponse="";
								try {
									stringResponse= new String(response, "UTF-8");
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
								JSONArray json_planData;
								JSONObject json_numPlanosTreino;
								try {
									json_planData = new JSONObject(stringResponse).getJSONArray("getAllGymsOfEmployees");
									StringBuilder gyms = new StringBuilder();
									SharedPreferences prefs = activity.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
									SharedPreferences.Editor editorPrefs = prefs.edit();
									HashSet<String> allGymFilters = new HashSet<String>();
									// For gyms A (id 3) and B (id 7): listOfGyms becomes "A;B;",
									// ginasioActual is A, keys A and B map to "3" and "7", and the
									// filters are "3##A##0##0" and "7##B##0##0".
									for (int i = 0; i < json_planData.length(); i++) {
										json_numPlanosTreino = json_planData.getJSONObject(i);
										gyms.append(json_numPlanosTreino.getString("descricao"));
										gyms.append(";");
										if(i==0) editorPrefs.putString("ginasioActual", json_numPlanosTreino.getString("descricao"));
										allGymFilters.add(json_numPlanosTreino.getString("idGinasio")+"##"+json_numPlanosTreino.getString("descricao")+"##0##0");
										editorPrefs.putString(json_numPlanosTreino.getString("descricao"),json_numPlanosTreino.getString("idGinasio"));
									}
									// Written only on the first login that finds the key absent,
									// so later logins never replace an existing set.
									if(!prefs.contains("allGymFilters")) {
										prefs.edit().putStringSet("allGymFilters",allGymFilters).apply();
									}
									editorPrefs.putString("listOfGyms",gyms.toString());
									editorPrefs.apply();
								} catch (JSONException e) {
									e.printStackTrace();
									loginClass.loginError();
									return;
								}
								// Runs only after the gym list is stored; a parse failure above
								// has already returned after calling loginError.
								if(version < minVersion) {
									new UpdateUtilities(activity).showUpdateMessage();
								} else {
									startApp();
								}
							}

							@Override
							public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
								loginClass.loginError();
							}
						});

					} else if(errorTitle==null && nickname==null){
						errorTitle=  "Erro no login";
						errorMsg=activity.getString(R.string.LoginUtilities_1);
						loginClass.loginError();
					}
					// Shown for both the JSON parse error and the no-employee case, after
					// loginError has already been called.
					if(errorMsg!=null){
						showAlertDialogMessage(errorTitle,errorMsg);
					}
	            }
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
					// Transport or HTTP failure of the login request: the user gets a toast
					// instead of a dialog.
					Toast.makeText(activity, activity.getString(R.string.no_comunication_message), Toast.LENGTH_LONG).show();
					loginClass.loginError();
				}
			});
	}

	/**
	 * Public, so callers such as the update flow can continue into the app once the version prompt
	 * is handled.
	 */
	public void startApp() {
        Intent mainScreen = new Intent(activity.getApplicationContext(), MainActivity.class);
        // CLEAR_TOP removes any MainActivity instances above an existing one instead of stacking a
        // new copy.
        mainScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if(messageToRead !=null){
			mainScreen.putExtra("messageToRead", messageToRead);
		}
		activity.startActivity(mainScreen);
		// Finishes the calling Activity so that pressing back does not return to it.
		activity.finish();
	}


	/**
	 * Shows a simple alert whose Ok button only closes it.
	 */
	private void showAlertDialogMessage(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setTitle(title);
		builder.setMessage(message);

		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		AlertDialog alertDialog = builder.create();
		// Any exception from show is swallowed, so an error report can never crash the login
		// callback.
		try {
			alertDialog.show();
		} catch (Exception e) {

		}

	}
}
