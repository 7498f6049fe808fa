/*
 * Loads the list of class dates for one group class, named by the intent extras, and then shows a
 * chart for a chosen date range in a WebView. getAllGroupClassesFromId fetches the dates into
 * historicoAulas. If the reply carries a status outside 2xx, the activity registers as a token
 * observer and asks for a new access token, and onTokenChange repeats the fetch. With dates
 * present, chooseDefaultDates fills both date labels and calls makeHTTPRequest. The date pickers
 * also call makeHTTPRequest, but only after checkDatasValidas passes. The date labels hold "label:
 * date" text, and the date part after ": " is what gets parsed and sent.
 */
package com.syrevan.Academia20;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.Academia20.library.Constants;
import com.syrevan.Academia20.library.LayoutUtilities;
import com.syrevan.Academia20.library.ListaPlanoTreino;
import com.syrevan.Academia20.library.ProgressBuilder;
import com.syrevan.Academia20.library.RestClient;
import com.syrevan.Academia20.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.Academia20.library.tokenObserver.Subject;
import com.syrevan.Academia20.library.tokenObserver.TokenObserver;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TokenObserver so the access token helper can report back through onTokenChange after
 * a token refresh.
 */
public class VirtualGymChartsEvolutionGroupClassesActivity extends Activity implements
TokenObserver{
	private String fk_idFuncionariosAtividadesGrupo, horas, nome, dia_semana;
	private TextView bt_dataInicio, bt_dataFim;
	private WebView chartview;
	private String urlFinal;
	private int interval;

	private Spinner spinnerChartOptions;
	private Subject mAccessTokenUtilities;
	//additional variable to know, if we have to do a request after restore the token.
	private Integer requestToReload = null;
	private ProgressBuilder progressDialog;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chart_evolutions_groupclasses_assiduity);
		progressDialog = new ProgressBuilder(this, 
				getString(R.string.VirtualGymTaskEditorActivity_21));

		
		// getExtras is used without a null check, so the activity needs all four string extras in
		// its starting intent.
		Bundle bundle=getIntent().getExtras();

		fk_idFuncionariosAtividadesGrupo = bundle.getString("fk_idFuncionariosAtividadesGrupo");
		horas = bundle.getString("horas");
		nome = bundle.getString("nome");
		dia_semana = bundle.getString("dia_semana");

		bt_dataInicio = (TextView) findViewById(R.id.bt_dataInicio);
		LayoutUtilities.setRightDrawable(this, this.bt_dataInicio, R.drawable.down_branco,
				LayoutUtilities.dp2px(this, 15));
		bt_dataFim = (TextView) findViewById(R.id.bt_dataFim);
		LayoutUtilities.setRightDrawable(this, this.bt_dataFim, R.drawable.down_branco,
				LayoutUtilities.dp2px(this, 15));
		chartview = (WebView) findViewById(R.id.chartview);

		// The first fetch starts here, and every later chart load depends on the dates it stores.
		getAllGroupClassesFromId();
	}

	/**
	 * Holds the server's data_atividade strings in reply order, in dd-MM-yyyy form as the parsers
	 * expect. It is replaced on each fetch and read by the defaults and both pickers.
	 */
	private ArrayList<String> historicoAulas;
	private void getAllGroupClassesFromId(){
		progressDialog.showProgressDialog();
		RequestParams params = new RequestParams();
		historicoAulas = new ArrayList<String>();
		params.put("fk_idFuncionariosAtividadesGrupo",this.fk_idFuncionariosAtividadesGrupo);
		// The token comes from the shared preferences store. If no token is saved, the literal
		// default string is used.
		RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).
				getString("accessToken", "accessToken");
		RestClient.get("apiGroupClasses.php?method=getHistoricOfReservationsByGroupClass",
				params, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				String stringResponse = "";

				try {
					// If decoding fails, stringResponse stays empty, both JSON parses below throw,
					// and the final catch closes the dialog.
					stringResponse = new String(response, "UTF-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}

				// TOKEN EXPIRED
				// A status outside 2xx means the token is no longer valid
				try {
					JSONObject jsonResponse = new JSONObject(stringResponse);

					// The token check runs only when the reply has a "status" key. Replies without
					// it go straight to the data handling.
					if (jsonResponse.has("status")) {
						if (jsonResponse.getInt("status") < 200 ||
								jsonResponse.getInt("status") > 299) {
							//token is not valid.
							mAccessTokenUtilities = AccessTokenUtilities.getInstance();
							mAccessTokenUtilities.registerObserver(VirtualGymChartsEvolutionGroupClassesActivity.this);
							// Marks the history fetch for a rerun once onTokenChange reports
							// success.
							requestToReload = 1;
							((AccessTokenUtilities) mAccessTokenUtilities).
							generateAccessToken(VirtualGymChartsEvolutionGroupClassesActivity.this,
									getApplicationContext(),
									progressDialog);
							// Returns without closing the progress dialog, which is handed to
							// generateAccessToken.
							return;
						}
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				try {
					if (Integer.parseInt(new JSONObject(stringResponse)
							.getString("successGetHistoricOfReservationsByGroupClass")) == 0) {

						progressDialog.dismissProgressDialog();

						Toast.makeText(VirtualGymChartsEvolutionGroupClassesActivity.this, 
								R.string.VirtualGymChartsEvolutionGroupClassesActivity_1, Toast.LENGTH_LONG).show();
						bt_dataInicio.setVisibility(View.INVISIBLE);
						bt_dataFim.setVisibility(View.INVISIBLE);
					}
					else
					{
						JSONArray json_arrayData=new JSONObject(stringResponse).
								getJSONArray("getHistoricOfReservationsByGroupClass");
						for (int i=0; i < json_arrayData.length(); i++)
						{
							JSONObject json_data = json_arrayData.getJSONObject(i);
							historicoAulas.add(json_data.getString("data_atividade"));
						}

						// With an empty array, no chart request is made and the progress dialog
						// is closed.
						if (historicoAulas.size() > 0){
							// chooseDefaultDates ends by loading the chart, so it keeps the
							// progress dialog open until the page finishes.
							chooseDefaultDates();
						} else
							progressDialog.dismissProgressDialog();
					}
				}
				catch (Exception e) {
					progressDialog.dismissProgressDialog();
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] errorResponse, Throwable e) {

				progressDialog.dismissProgressDialog();
				// The dialog cannot be cancelled, so the user must either retry or leave.
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(VirtualGymChartsEvolutionGroupClassesActivity.this);
				// set title
				alertDialogBuilder.setTitle(R.string.warning);
				alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
				// set dialog message
				alertDialogBuilder
				.setMessage(R.string.no_comunication_message_try_again)
				.setCancelable(false)
				.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						// if this button is clicked, do again this http.
						getAllGroupClassesFromId();
					}
				})
				.setNegativeButton(R.string.no,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						finish();
					}
				});
				// create alert dialog
				AlertDialog alertDialog = alertDialogBuilder.create();
				// show it
				alertDialog.show();
			}
		});
	}

	/*
	 * Escolhe as datas por defeito: a final e a primeira aula do historico,
	 * a inicial e a ultima aula seguida do mesmo mes.
	 */
	public void chooseDefaultDates() {

		// The end date is entry 0 of the list. The loop below moves the start back along the
		// entries that share entry 0's month. For example, with entries for day 20 and day 12 of
		// one month followed by day 28 of the month before, the end is day 20 and the start is day
		// 12.
		bt_dataFim.setText (String.format(getString(R.string.VirtualGymChartsEvolutionGroupClassesActivity_2), historicoAulas.get(0)));
		bt_dataInicio.setText(String.format(getString(R.string.VirtualGymChartsEvolutionGroupClassesActivity_3), historicoAulas.get(0)));

		try {
			SimpleDateFormat DATE_FORMAT_AUX = new SimpleDateFormat("dd-MM-yyyy");
			SimpleDateFormat DATE_FORMAT_MES =  new SimpleDateFormat("MM-yyyy");
			// This takes the date back out of the label text. It depends on the format string
			// putting ": " right before the date.
			Date data_fim = DATE_FORMAT_AUX.parse(bt_dataFim.getText().toString().split(": ")[1]);
			String mes = DATE_FORMAT_MES.format(data_fim);

			for (int i = 0; i < historicoAulas.size(); i++){
				Date data_aux = DATE_FORMAT_AUX.parse(historicoAulas.get(i));
				String mes_aux = DATE_FORMAT_MES.format(data_aux);
				// The loop stops at the first entry from another month. Later entries in the same
				// month are not considered.
				if (!mes_aux.equals(mes))
					break;

				bt_dataInicio.setText (String.format(getString(R.string.VirtualGymChartsEvolutionGroupClassesActivity_3), historicoAulas.get(i)));
			}
		}catch (Exception e){
		}

		makeHTTPRequest();
	}
	
	public void chooseDataInicio(View v){

		// An empty history, whether from a success flag of 0 or an empty array, means there is
		// nothing to choose.
		if (historicoAulas.size() == 0){
			Toast.makeText(this, getString(R.string.VirtualGymChartsEvolutionGroupClassesActivity_1), Toast.LENGTH_LONG).show();
		}else{

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.VirtualGymChartsEvolutionGroupClassesActivity_4)
			.setItems(historicoAulas.toArray(new CharSequence[historicoAulas.size()]), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// which is the list index chosen in the dialog, so the label gets that exact
					// history entry.
					bt_dataInicio.setText (String.format(getString(R.string.VirtualGymChartsEvolutionGroupClassesActivity_3), historicoAulas.get(which)));
					// Validamos primeiro as datas
					if (checkDatasValidas())
						makeHTTPRequest();
				}
			});
			builder.create().show();
		}
	}

	public void chooseDataFim(View v){
		if (historicoAulas.size() == 0){
			Toast.makeText(this, getString(R.string.VirtualGymChartsEvolutionGroupClassesActivity_1), Toast.LENGTH_LONG).show();
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.VirtualGymChartsEvolutionGroupClassesActivity_5)
			.setItems(historicoAulas.toArray(new CharSequence[historicoAulas.size()]), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					bt_dataFim.setText (String.format(getString(R.string.VirtualGymChartsEvolutionGroupClassesActivity_2), historicoAulas.get(which)));
					// Validamos primeiro as datas
					if (checkDatasValidas())
						makeHTTPRequest();
				}
			});
			builder.create().show();
		}
	}

	public boolean checkDatasValidas() {
		boolean valid = false;
		// Both dates come from the label text after ": ".
		String dataInicial = bt_dataInicio.getText().toString().split(": ")[1];
		String dataFinal = bt_dataFim.getText().toString().split(": ")[1];
		// A date part that contains resource string 8 counts as not yet chosen. The end date is
		// checked before the start date, and each case has its own toast.
		if (dataFinal.contains(getString(R.string.VirtualGymChartsEvolutionGroupClassesActivity_8))){
			Toast.makeText(this, R.string.VirtualGymChartsEvolutionGroupClassesActivity_6, Toast.LENGTH_SHORT).show();
		}else if (dataInicial.contains (getString(R.string.VirtualGymChartsEvolutionGroupClassesActivity_8))){
			Toast.makeText(this, R.string.VirtualGymChartsEvolutionGroupClassesActivity_7, Toast.LENGTH_SHORT).show();
		}else{
			try {
				SimpleDateFormat DATE_FORMAT_AUX = new SimpleDateFormat("dd-MM-yyyy");
				Date data_inicio = DATE_FORMAT_AUX.parse(dataInicial);
				Date data_fim = DATE_FORMAT_AUX.parse(dataFinal);
				// Equal start and end dates are valid, and only a start after the end is rejected.
				if (data_inicio.after(data_fim)){
					Toast.makeText(this, R.string.VirtualGymChartsEvolutionGroupClassesActivity_9, Toast.LENGTH_LONG).show();
				}else
					valid = true;
			}catch (Exception e){
			}
		}
		return valid;
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void makeHTTPRequest() {
		progressDialog.showProgressDialog();

		String url = Constants.URL_GROUP_CLASSES_HISTORY_CHARTS;
		// Vamos formatar as datas para enviar para o servidor.
		String datainicial = bt_dataInicio.getText().toString().split(": ")[1];
		String dataFinal = bt_dataFim.getText().toString().split(": ")[1];
		// The chart parameters go on the URL query. The dates are added as they appear in the
		// labels.
		url += "?fk_idFuncionariosAtividadesGrupo="+fk_idFuncionariosAtividadesGrupo;
		url += "&data_inicio="+datainicial;
		url += "&data_fim="+dataFinal;
		url += "&blackBackground=1";

		urlFinal = url;
		chartview.getSettings().setDomStorageEnabled(true);
		// JavaScript and DOM storage are turned on for the chart page.
		chartview.getSettings().setJavaScriptEnabled(true);
		chartview.getSettings().setBuiltInZoomControls(true);
		Log.d("RESTCLIENT", "urlFinal: " + urlFinal);

		SharedPreferences prefs = getSharedPreferences("com.ovg_manager",
				Context.MODE_PRIVATE);

		final Map<String, String> 
		headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/json");
		// The chart page gets the saved token as a Bearer header. Like RestClient.currentToken, it
		// falls back to the literal default when no token is saved.
		headers.put("Authorization", "Bearer "+prefs.getString("accessToken", "accessToken"));
		headers.put("Accept-Language", RestClient.lang);

		// The load is posted to the WebView's queue, so it runs after this method returns on the
		// UI thread. By then the client below is already set.
		chartview.post(new Runnable(){
			@Override
			public void run() {
				chartview.loadUrl( urlFinal,headers);

			}});

		chartview.setWebViewClient(new WebViewClient() {
			@Override 
			public void onPageFinished(WebView view, String url) {
				// Closes the dialog opened at the start of this method once the page finishes.
				// This also ends the wait that began in getAllGroupClassesFromId.
				chartview.setVisibility(View.VISIBLE); //Show chart when loaded
				progressDialog.dismissProgressDialog();
			}
		});

	}

	@Override
	public void onTokenChange(Integer result) {
		// A result of 1 means the token was renewed. The history fetch reruns only if this
		// activity asked for it, and the flag is cleared either way.
		if (result == 1){
			if(requestToReload !=null && requestToReload == 1){
				//reload the request...
				getAllGroupClassesFromId();
			}
			requestToReload = null;
		}else{
			//not possible to reach the token, go to login screen.
			ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();
			// Any other result drops the cached training-plan singleton and opens the login screen
			// with CLEAR_TOP. The activity then finishes.
			planoTreino.removeSingletonInstance();
			SharedPreferences prefsEditor = getSharedPreferences("com.ovg_manager",
					Context.MODE_PRIVATE);
			Intent loginScreen= new Intent(
					getApplicationContext(),
					VirtualGymMainLoginActivity.class);
			loginScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(loginScreen);
			finish();
		}
	}
}
