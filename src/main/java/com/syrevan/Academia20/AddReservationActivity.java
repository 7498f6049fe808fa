/*
 * Lets staff book a member or guest into a group class, a generic reservation slot or its wait
 * list, or add a task suggestion, all on one screen. onCreate reads the intent extras and picks
 * one of three setup paths from the "type" extra. Each path wires buttonAddReservation to a method
 * that builds JSON and posts it through RestClient. The member is picked through
 * AutoCompleteSetup, which calls back itemChoosed and fills numSocioPrincipal. A reply whose
 * status is outside 2xx saves the call's arguments in the *ToReload fields and requests a new
 * token, and onTokenChange then repeats the call.
 */
package com.syrevan.Academia20;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syrevan.Academia20.library.AutoCompleteSetup;
import com.syrevan.Academia20.library.Constants;
import com.syrevan.Academia20.library.CustomAppCompatActivity;
import com.syrevan.Academia20.library.CustomAutoCompleteAdapter;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the AutoCompleteSetup callback through itemChoosed, textChanged and filterClosed, and as
 * a token observer through onTokenChange, which replays a failed post or sends the user to login.
 */
public class AddReservationActivity extends CustomAppCompatActivity implements CustomAutoCompleteAdapter.AutoCompleteInterface, TokenObserver{
	
	ImageView imageViewChangeSearchType, imageViewRemoveNumSocio, imageViewEditGoToNumSocio, imageViewFilter;
	EditText editTextCount, editTextObs, editTextSocio, editTextNumSocio;
    TextView textViewInicio, buttonAddReservation, textViewFim, textViewData, textViewResponsavel, textViewSocio, editTextNumSocio2, textViewNoClientFound;
    LinearLayout linearLayoutDuration2, linearLayoutCount2, linearLayoutResponsavel, linearLayoutMain, linearLayoutObs, linearLayoutNumSocio, linearLayoutSocio, linearLayoutCount, linearLayoutSave, linearLayoutAutoCorrect;
    RelativeLayout relativeLayoutSearch, relativeLayoutMain;
    Button buttonEditTextObs;
    View viewSeparator;
    ListView listViewAutoCorrect;
    ProgressBar progressBarAddMoreItems;
    
    /**
     * Full timestamp format, used to parse the dataInicio extra and to build and print end times
     * for reservations.
     */
    private SimpleDateFormat dateFormatDataBase;
	private SimpleDateFormat dateFormatDateDataBase;
   	/**
   	 * The two display formats are declared, but only dateFormatDateDisplayHour ("HH:mm") is read,
   	 * in updateSugestionsLayout.
   	 */
   	private SimpleDateFormat dateFormatDateDisplay;
   	private SimpleDateFormat dateFormatDateDisplayHour;
 	private SharedPreferences prefs;
	/**
	 * Member picked from the search results. Null means none is picked, and the group and generic
	 * submit handlers then do nothing unless guest is set.
	 */
	private CustomAutoCompleteAdapter.AutoCompleteItem numSocioPrincipal;
	
	/**
	 * Split date ("yyyy-MM-dd") and time ("HH:mm:ss") formats, used only by addSugestion for
	 * data_tarefa and hora_tarefa.
	 */
	private SimpleDateFormat simpleDateFormatDataBaseDate;
	private SimpleDateFormat simpleDateFormatDataBaseHour;

	ProgressBuilder progressDialog;
	/**
	 * idTiposReserva, fk_idGinasio, fk_idTipoTarefa and the string fields below come straight from
	 * intent extras and are sent unchanged in request bodies.
	 */
	int idTiposReserva;
	String fk_idFuncionariosAtividadesGrupo, professor, data, inicio, fim, tiposHorario;
	String dataInicio;
	/**
	 * Start-time spinner entries for generic reservations. Each is joined to a "yyyy-MM-dd" date
	 * and ":00" before parsing, so entries need the form "HH:mm".
	 */
	ArrayList<String> listStartDates;
	int fk_idGinasio, fk_idTipoTarefa;
	/**
	 * A guest booking sends member number 1000000, together with the typed guest name.
	 */
	boolean guest = false;
	private Subject mAccessTokenUtilities;
	/**
	 * Tells onTokenChange which call to repeat: 2 is addReservation, 3 is addGenericReservation, 4
	 * is addGenericReservationWaitList, and null means nothing is pending.
	 */
	private Integer requestToReload = null;
	AutoCompleteSetup autoCompleteSetup;
	String tabhost, dia;
	boolean multipleReservation, waitList, clientCleared = false;
	/**
	 * Read from the extras and shown only as the hint of the repetitions field.
	 */
	int multipleReservationMax;
	/**
	 * Starts true, so the save menu item stays hidden until the layout listener measures the
	 * keyboard and invalidates the menu.
	 */
	boolean keyboardOpen = true;
	/**
	 * Set by almost every user action. Back and Home then ask for confirmation instead of closing
	 * straight away.
	 */
	boolean changed = false;
	/**
	 * Arguments saved from a request rejected with a non-2xx status, so onTokenChange can send the
	 * same request again after the token is renewed.
	 */
	private String numSocioToReload, obsToReload, nomeToReload, dateToReload, hourToReload;
	private Boolean guestToReload;
	private Integer fk_numSocioToReload, durationToReload, fk_idOpcoesReservaToReload;
	/**
	 * Current spinner choices for generic reservations. They start at index 0 and are updated by
	 * each spinner's listener.
	 */
	String choosenDataInicio;
	/**
	 * choosenSugestionsDuration is in minutes. It is added to calendarI to get calendarF and is
	 * sent as both duracao and fk_idRelacaoTipoTarefaDuracao.
	 */
	int choosenDuration, choosenidOpcoesReserva, choosenSugestionsDuration;
	/**
	 * Start and end of the suggested task. calendarI is set lazily by updateSugestionsLayout, and
	 * only its time is changed by the picker.
	 */
	Calendar calendarI, calendarF;
	/**
	 * Kept in a field so onResume can remove the previous listener before adding a new one.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener mainLayoutListener;

	// instanciar as assets
	public void importarAssets() {
		// Binds views and builds the date formats. onCreate calls this right after setContentView,
		// before any setup path uses these fields.
		linearLayoutSave = (LinearLayout) findViewById(R.id.linearLayoutSave);
		viewSeparator = findViewById(R.id.viewSeparator);
		linearLayoutMain = findViewById(R.id.linearLayoutMain);
		linearLayoutNumSocio = findViewById(R.id.linearLayoutNumSocio);
		relativeLayoutSearch = findViewById(R.id.relativeLayoutSearch);
		linearLayoutResponsavel = findViewById(R.id.linearLayoutResponsavel);
		linearLayoutDuration2 = findViewById(R.id.linearLayoutDuration2);
		imageViewFilter = findViewById(R.id.imageViewFilter);
		imageViewEditGoToNumSocio = findViewById(R.id.imageViewEditGoToNumSocio);
        relativeLayoutMain = findViewById(R.id.relativeLayoutMain);
        imageViewChangeSearchType = findViewById(R.id.imageViewChangeSearchType);
		editTextNumSocio2 = findViewById(R.id.editTextNumSocio2);
		imageViewRemoveNumSocio = findViewById(R.id.imageViewRemoveNumSocio);
		textViewResponsavel = findViewById(R.id.textViewResponsavel);
		textViewData = findViewById(R.id.textViewData);
		textViewInicio = findViewById(R.id.textViewInicio);
		textViewFim = findViewById(R.id.textViewFim);
		textViewSocio = findViewById(R.id.textViewSocio);
		linearLayoutSocio = findViewById(R.id.linearLayoutSocio);
		linearLayoutObs = findViewById(R.id.linearLayoutObs);
		editTextNumSocio = findViewById(R.id.editTextNumSocio);
		editTextObs = findViewById(R.id.editTextObs);
		buttonEditTextObs = findViewById(R.id.buttonEditTextObs);
		editTextSocio = findViewById(R.id.editTextSocio);
		buttonAddReservation = findViewById(R.id.buttonAddReservation);
		LayoutUtilities.setLeftDrawable(this, buttonAddReservation, R.drawable.guardar_18, LayoutUtilities.dp2px(this, 12));
		listViewAutoCorrect = findViewById(R.id.listViewAutoCorrect);
		linearLayoutAutoCorrect = findViewById(R.id.linearLayoutAutoCorrect);
		progressBarAddMoreItems = findViewById(R.id.progressBarAddMoreItems);
		textViewNoClientFound = findViewById(R.id.textViewNoClientFound);
		dateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", LayoutUtilities.getLocale());
		dateFormatDateDataBase = new SimpleDateFormat("yyyy-MM-dd", LayoutUtilities.getLocale());
       	dateFormatDateDisplay = new SimpleDateFormat("dd-MM-yyyy", LayoutUtilities.getLocale());
		dateFormatDateDisplayHour = new SimpleDateFormat("HH:mm", LayoutUtilities.getLocale());
		simpleDateFormatDataBaseDate = new SimpleDateFormat("yyyy-MM-dd", LayoutUtilities.getLocale());
		simpleDateFormatDataBaseHour = new SimpleDateFormat("HH:mm:ss", LayoutUtilities.getLocale());
		editTextCount = findViewById(R.id.editTextCount);
		linearLayoutCount = findViewById(R.id.linearLayoutCount);
		linearLayoutCount2 = findViewById(R.id.linearLayoutCount2);

		// Removing the member resets the row to its empty search state through
		// clearSocioPrincipal.
		imageViewRemoveNumSocio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				changed = true;
				clearSocioPrincipal();
			}
		});

		// Opens the notes in a new full-screen dialog each time. Only Confirm copies the dialog
		// text back to the screen's editTextObs, while Close and cancel drop the edit.
		buttonEditTextObs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				changed = true;
				final Dialog dialog = new Dialog(AddReservationActivity.this, R.style.full_screen_dialog_2);
				dialog.setCancelable(true);
				dialog.setContentView(R.layout.edit_observation);
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

				TextView textViewConfirm = (TextView) dialog.findViewById(R.id.textViewConfirm);
				final TextView textViewClear = (TextView) dialog.findViewById(R.id.textViewClear);
				final EditText editTextObs = dialog.findViewById(R.id.editTextObs);
				final TextView textViewClose = (TextView) dialog.findViewById(R.id.textViewClose);

				// Shows the Close button only while the soft keyboard covers more than 15% of the
				// root view height, and only while the dialog's text field has focus.
				editTextObs.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener()
					{
						@Override
						public void onGlobalLayout()
						{
							if (editTextObs.hasFocus()) {
								Rect r = new Rect();
								relativeLayoutMain.getWindowVisibleDisplayFrame(r);
								int screenHeight = relativeLayoutMain.getRootView().getHeight();
								// r.bottom is the position above soft keypad or device button.
								// if keypad is shown, the r.bottom is smaller than that before.
								int keypadHeight = screenHeight - r.bottom;
								if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
									textViewClose.setVisibility(View.VISIBLE);
								}
								else {
									textViewClose.setVisibility(View.GONE);
								}
							}

						}
					});

				// The text is copied in before the watcher is added, so this setText does not
				// enable Confirm.
				editTextObs.setText(AddReservationActivity.this.editTextObs.getText().toString());

				// Confirm gets its click listener only inside afterTextChanged. Until the user
				// edits the text, tapping Confirm does nothing. Each edit replaces the listener
				// with an identical one.
				editTextObs.addTextChangedListener(new TextWatcher() {
						@Override
						public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
						}

						@Override
						public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
						}

						@Override
						public void afterTextChanged(Editable editable) {
							// An empty field greys out Clear (#b4b4b4), and any text makes it
							// white. The same rule runs once below for the prefilled text.
							if (editTextObs.getText().toString().length() == 0) {
								textViewClear.setTextColor(Color.parseColor("#b4b4b4"));
							} else {
								textViewClear.setTextColor(Color.parseColor("#ffffff"));
							}
							textViewConfirm.setTextColor(Color.parseColor("#ffffff"));
							textViewConfirm.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									changed = true;
									AddReservationActivity.this.editTextObs.setText(editTextObs.getText().toString());
									// dismiss() releases the dialog. A new dialog is
									// created on each open, filled from the current notes.
									dialog.dismiss();
								}
							});
						}
					}
				);

				if (editTextObs.getText().toString().length() == 0) {
					textViewClear.setTextColor(Color.parseColor("#b4b4b4"));
				} else {
					textViewClear.setTextColor(Color.parseColor("#ffffff"));
				}

				textViewClear.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						changed = true;
						editTextObs.setText("");
					}
				});

				// Close dismisses without copying the dialog text back, so edits made since the
				// last Confirm are dropped.
				textViewClose.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						changed = true;
						dialog.dismiss();
					}
				});

				dialog.show();
			}
		});


        // Tapping the member row focuses the search field and asks for the keyboard, but only
        // while no member is picked.
        linearLayoutNumSocio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				changed = true;
				if (numSocioPrincipal == null) {
					editTextNumSocio.requestFocus();
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(editTextNumSocio, InputMethodManager.SHOW_IMPLICIT);
				}
			}
		});
	}


	
	/**
	 * Tries both hide flags in turn on the search field's window token. Any exception is printed
	 * and ignored.
	 */
	private void hideKeyboard(){
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		try {
			imm.hideSoftInputFromWindow(editTextNumSocio.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
			imm.hideSoftInputFromWindow(editTextNumSocio.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Undoes setNumSocio: clears the selection and search text, resets the label to the "add
	 * member" string, and shows the search, filter and mode icons again.
	 */
	private void clearSocioPrincipal(){
		numSocioPrincipal = null;
		editTextNumSocio.setText("");
		editTextNumSocio2.setText(R.string.adicionar_s_cio);
		editTextNumSocio.setVisibility(View.VISIBLE);
		imageViewChangeSearchType.setVisibility(View.VISIBLE);
		imageViewFilter.setVisibility(View.VISIBLE);
		imageViewRemoveNumSocio.setVisibility(View.GONE);
		imageViewEditGoToNumSocio.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Orientation, prefs and views are set first. The extras are then read and the "type" extra
	 * picks the setup path.
	 */
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_reservation);
		progressDialog = new ProgressBuilder(this, getString(R.string.VirtualGymTaskEditorActivity_21));

		// Large and xlarge screens are locked to landscape, all others to portrait.
		int screenLayout = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		switch (screenLayout) {
		    case Configuration.SCREENLAYOUT_SIZE_LARGE:
		    case Configuration.SCREENLAYOUT_SIZE_XLARGE:
		        // Code for large & xlarge devices
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		        break;
		    default:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// The same preference file is later read for numFuncionario, ginasioActual and the access
		// token.
		prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
		importarAssets();

		String type = "";
		String actionBarTitle = "";

		// pegar os valores dos extras
		Bundle extras = getIntent().getExtras();
		// Absent keys keep their defaults: empty strings for the ternaries, 0 for ints, false for
		// flags and null for listStartDates.
		if (extras != null) {
			if (extras.containsKey("getSupportActionBarName")) actionBarTitle = extras.getString("getSupportActionBarName");
			if (extras.containsKey("type")) type = extras.getString("type");
			tabhost = extras.containsKey("tabhost") ? extras.getString("tabhost") : "";
			dia = extras.containsKey("dia") ? extras.getString("dia") : "";
			fk_idFuncionariosAtividadesGrupo = extras.containsKey("fk_idFuncionariosAtividadesGrupo") ? extras.getString("fk_idFuncionariosAtividadesGrupo") : "";
			if (extras.containsKey("guest") && extras.getBoolean("guest")) guest = true;
			if (extras.containsKey("waitList") && extras.getBoolean("waitList")) waitList = true;
			professor = extras.containsKey("professor") ? extras.getString("professor") : "";
			data = extras.containsKey("data") ? extras.getString("data") : "";
			inicio = extras.containsKey("inicio") ? extras.getString("inicio") : "";
			fim = extras.containsKey("fim") ? extras.getString("fim") : "";
			dataInicio = extras.containsKey("dataInicio") ? extras.getString("dataInicio") : "";
			if (extras.containsKey("fk_idGinasio")) fk_idGinasio = extras.getInt("fk_idGinasio");
			if (extras.containsKey("idTiposReserva")) idTiposReserva = extras.getInt("idTiposReserva");
			// Unchecked cast. A value that is not an ArrayList would throw a ClassCastException
			// here.
			if (extras.containsKey("listStartDates")) listStartDates = (ArrayList<String>) extras.get("listStartDates");
			if (extras.containsKey("multipleReservation") && extras.getBoolean("multipleReservation")) multipleReservation = true;
			if (extras.containsKey("multipleReservationMax")) multipleReservationMax = extras.getInt("multipleReservationMax");
			if (extras.containsKey("fk_idTipoTarefa")) fk_idTipoTarefa = extras.getInt("fk_idTipoTarefa");
			tiposHorario = extras.containsKey("tiposHorario") ? extras.getString("tiposHorario") : "";
		}

		assert type != null;
		// Without a type the activity finishes and skips all setup. An unknown non-empty type sets
		// up no path but still gets the action bar title and up button.
		if (type.equals("")) finish();
		else {
			if (type.equals("GROUPCLASSES")) setUpToAddGroupClass();
			else if (type.equals("GENERICRESERVES")){
				// Any exception thrown during generic setup is swallowed. For example, an empty
				// static duration list makes get(0) throw, and the screen is left only partly set
				// up.
				try {
					setUpToGenericReserves();
				} catch (Exception e){

				}
			}
			else if (type.equals("SUGESTIONS")) setUpSugestions();

			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setTitle(actionBarTitle);
		}
	}
	
	/**
	 * Re-adds the keyboard layout listener on every resume, after removing the old one, so only
	 * one listener is active.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		// alternar o layout de pesquisa quando o teclado abre ou fecha
		if (mainLayoutListener != null) relativeLayoutMain.getViewTreeObserver().removeOnGlobalLayoutListener(mainLayoutListener);
		// While the search field has focus and the keyboard is open, the form and save bar are
		// hidden and the search layout is shown. When the keyboard closes, the form comes back and
		// the search text is cleared.
		mainLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
		{
		    @Override
		    public void onGlobalLayout()
		    {
		    	Rect r = new Rect();
		    	relativeLayoutMain.getWindowVisibleDisplayFrame(r);
		    	int screenHeight = relativeLayoutMain.getRootView().getHeight();

		    	// r.bottom is the position above soft keypad or device button.
		    	// if keypad is shown, the r.bottom is smaller than that before.
		    	int keypadHeight = screenHeight - r.bottom;
		    	
		    	// Get root layout top value
		        int[] location1 = new int[2];
		        relativeLayoutMain.getLocationOnScreen(location1);
		        int y1 = location1[1];
		        
		        int[] location2 = new int[2];
		        editTextNumSocio.getLocationInWindow(location2);
		        final int y2 = location2[1];
		    	
		    	if (editTextNumSocio.hasFocus()) {
			    	if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
			    	    // keyboard is opened
			    		keyboardOpen = true;
			    		linearLayoutMain.setVisibility(View.GONE);
			    		linearLayoutSave.setVisibility(View.GONE);
				    	viewSeparator.setVisibility(View.GONE);
				    	relativeLayoutSearch.setVisibility(View.VISIBLE);
				    	linearLayoutSave.setVisibility(View.GONE);
	    			}
		    		else {
		    		    // keyboard is closed
		    			keyboardOpen = false;
			    		linearLayoutMain.setVisibility(View.VISIBLE);
			    		linearLayoutSave.setVisibility(View.VISIBLE);
				    	viewSeparator.setVisibility(View.VISIBLE);
				    	relativeLayoutSearch.setVisibility(View.GONE);
		    			// Closing the keyboard while searching throws away the typed query and
		    			// hides the suggestion list.
		    			editTextNumSocio.setText("");
		    			linearLayoutAutoCorrect.setVisibility(View.GONE);
		    	    	linearLayoutSave.setVisibility(View.VISIBLE);
		    		}
		    	
		    		// Pads the suggestion list down to 40dp below the search field. For example,
		    		// if the field is 300px below the root's top and 40dp is 120px, the padding is
		    		// 420px.
		    		linearLayoutAutoCorrect.setPadding(0, y2 - y1 + LayoutUtilities.dp2px(AddReservationActivity.this, 40), 0, 0);
		    	} else {
		    		// Another field has focus, so only the save bar follows the keyboard, and the
		    		// form stays visible with the search closed.
		    		if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
		    			//opened the keyboard and from item
		    			linearLayoutSave.setVisibility(View.GONE);
		    			keyboardOpen = true;
		    		}
		    		else {
		    			//closed the keyboard and from item
		    			linearLayoutSave.setVisibility(View.VISIBLE);
		    			keyboardOpen = false;
		    		}
		    		linearLayoutMain.setVisibility(View.VISIBLE);
	    			viewSeparator.setVisibility(View.VISIBLE);
	    			relativeLayoutSearch.setVisibility(View.GONE);
	    			editTextNumSocio.setText("");
	    			linearLayoutAutoCorrect.setVisibility(View.GONE);
		    	}	
		    	// Recreates the menu so onCreateOptionsMenu can show or hide save from the updated
		    	// keyboardOpen.
		    	invalidateOptionsMenu();
		    }
		};
		relativeLayoutMain.getViewTreeObserver().addOnGlobalLayoutListener(mainLayoutListener);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {	
		getMenuInflater().inflate(R.menu.edit_task_menu, menu);
		// The save item is hidden while the keyboard is considered open.
		menu.findItem(R.id.save).setVisible(!keyboardOpen);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Asks before leaving with unsaved changes. The negative button finishes, the neutral one only
	 * closes the dialog, and there is no positive button.
	 */
	public void exitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.leave_without_save);
		builder.setMessage(R.string.leave_without_save_message);
		
		builder.setNegativeButton(R.string.exitdialog_1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				finish();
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
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	
		boolean success;
		Integer id = item.getItemId();
	
		// Home with the keyboard open only hides the keyboard. Otherwise it asks for confirmation
		// when something changed, or it finishes.
		if (id == android.R.id.home) {
			if (!keyboardOpen){
				if (changed) exitDialog();
				else finish();        
		    }
			else hideKeyboard();
			success = true;
		}
		else if (id == R.id.save) {
			// Save reuses whichever click listener the active setup path put on
			// buttonAddReservation.
			buttonAddReservation.performClick();
			success = super.onOptionsItemSelected(item);
		}
		else success = super.onOptionsItemSelected(item);
	
		return success;
	}

	/**
	 * super.onBackPressed is never called. The activity either finishes directly or goes through
	 * exitDialog.
	 */
	@Override
	public void onBackPressed(){
		if (changed) exitDialog();
		else finish();
	}
	
	/**
	 * Multiple mode shows the repetitions field and hides the guest name row. The typed count is
	 * sent as raw text in inputRepetitions.
	 */
	private void checkIfMultipleReservation(){
		if (multipleReservation){
			linearLayoutCount.setVisibility(View.VISIBLE);
			linearLayoutCount2.setVisibility(View.VISIBLE);
			linearLayoutSocio.setVisibility(View.GONE);
			editTextCount.setHint("Max: " + multipleReservationMax);
		}
	}
	
	//set up to add a group class
	public void setUpToAddGroupClass() {		
		// Shows only the text before the first " - " in the professor extra. For example, "X - Y"
		// shows "X", and a value with no separator is shown whole.
		textViewResponsavel.setText(professor.split(" - ")[0]);
		textViewData.setText(data);
		textViewInicio.setText(inicio);
		textViewFim.setText(String.format(getString(R.string.as_label), fim));
		textViewSocio.setText(R.string.VirtualGymDetailsGroupClasses_ClassesSector_16);
        
		// Guests get a free-text name field, and members get the autocomplete search with its
		// filter and search-mode picker.
		if (guest){
			linearLayoutNumSocio.setVisibility(View.GONE);
			linearLayoutSocio.setVisibility(View.VISIBLE);
		} else {
			linearLayoutNumSocio.setVisibility(View.VISIBLE);
			linearLayoutSocio.setVisibility(View.GONE);

			// Passes this activity as the callback, so a picked result arrives in itemChoosed.
			autoCompleteSetup = new AutoCompleteSetup(this, editTextNumSocio, listViewAutoCorrect, linearLayoutAutoCorrect, progressBarAddMoreItems, textViewNoClientFound, this);
			autoCompleteSetup.waitForResponse = false;
			ArrayList<ImageView> allImageViewFilter = new ArrayList<>();
			allImageViewFilter.add(imageViewFilter);
			autoCompleteSetup.setUpFilter(allImageViewFilter, this);
			setChangeMode();
		}
		
		// INVISIBLE hides the notes row but keeps its space. This branch and its else run after
		// the guest block and set the member row the same way for each case.
		if (waitList) linearLayoutObs.setVisibility(View.INVISIBLE);
        else linearLayoutNumSocio.setVisibility(guest ? View.GONE : View.VISIBLE);
        
        // Sends a guest as "1000000" with the typed name. It sends a picked member with no name,
        // and does nothing when neither applies. The notes go only when non-empty.
        buttonAddReservation.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View arg0) {
				changed = true;
				String obs = null;
				try {
	    			if (editTextObs.getText().length() != 0) obs = editTextObs.getText().toString();
					String nome = null;
					if (editTextSocio.getText().length() != 0) nome = editTextSocio.getText().toString();
	    			if (numSocioPrincipal != null || guest){
						if (guest) addReservation("1000000", true, obs, nome);
	    				else addReservation(String.valueOf(numSocioPrincipal.numSocio), false, obs, null);
	    			}
				} catch (JSONException e) {
			        e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
    		}
    	});
        checkIfMultipleReservation();
	}

	/**
	 * The dialog's item index (0 number or name, 1 phone, 2 email) becomes the search mode through
	 * setTextSearchMode.
	 */
	private void setChangeMode() {
		final String[] options = {getString(R.string.search_label_n_or_name), getString(R.string.search_label_phone), getString(R.string.search_label_email)};
		final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
		builder.setItems(options, new DialogInterface.OnClickListener() {
			@SuppressLint("SetTextI18n")
			public void onClick(DialogInterface dialog, int which) {
				setTextSearchMode(which);
			}
		});

		imageViewChangeSearchType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				changed = true;
				builder.create().show();
			}
		});
	}

	/**
	 * Stores the mode on autoCompleteSetup and clears the query so old text is not searched in the
	 * new mode. Any mode other than 1 or 2 gets the number-or-name hint.
	 */
	private void setTextSearchMode(int textSearchMode) {
		if (autoCompleteSetup != null) {
			autoCompleteSetup.mode = textSearchMode;
			editTextNumSocio.setText("");
			if (textSearchMode == 1) editTextNumSocio.setHint(R.string.search_label_phone);
			else if (textSearchMode == 2) editTextNumSocio.setHint(R.string.search_label_email);
			else editTextNumSocio.setHint(R.string.search_label_n_or_name);
		}
	}

	/**
	 * Runs only when listStartDates has at least one entry. With a null or empty list, nothing
	 * here runs and the submit button gets no listener.
	 */
	public void setUpToGenericReserves(){
		if (listStartDates != null && listStartDates.size() != 0){

			linearLayoutResponsavel.setVisibility(View.GONE);
			textViewFim.setVisibility(View.GONE);
			textViewData.setText(data);
			textViewInicio.setVisibility(View.GONE);

			if (guest){
				linearLayoutNumSocio.setVisibility(View.GONE);
				linearLayoutSocio.setVisibility(View.VISIBLE);
			} else {
				linearLayoutNumSocio.setVisibility(View.VISIBLE);
				linearLayoutSocio.setVisibility(View.GONE);

				autoCompleteSetup = new AutoCompleteSetup(this, editTextNumSocio, listViewAutoCorrect, linearLayoutAutoCorrect, progressBarAddMoreItems, textViewNoClientFound, this);
				autoCompleteSetup.waitForResponse = false;
				ArrayList<ImageView> allImageViewFilter = new ArrayList<>();
				allImageViewFilter.add(imageViewFilter);
				autoCompleteSetup.setUpFilter(allImageViewFilter, this);
				setChangeMode();
			}

			// Start-time spinner. The first entry is stored up front, so a value is set even if no
			// selection event arrives.
			Spinner mSpinner = (Spinner) findViewById(R.id.spinner);
			mSpinner.setVisibility(View.VISIBLE);

			ArrayAdapter<String> myAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.simple_spinner_item, listStartDates);
			myAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mSpinner.setAdapter(myAdapter);
			choosenDataInicio = listStartDates.get(0);

			mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					choosenDataInicio = listStartDates.get(pos);
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {
				}
			});

			Spinner mSpinner2 = (Spinner) findViewById(R.id.spinner2);
			mSpinner2.setVisibility(View.VISIBLE);

			// Duration spinner over static lists in VirtualGymGymReservationsFragment. The label,
			// minutes and option-id lists are read by the same index, so they must have the same
			// order and length.
			ArrayAdapter<String> myAdapter2 = new ArrayAdapter<String>(getApplicationContext(), R.layout.simple_spinner_item, VirtualGymGymReservationsFragment.opcoesDuracaoListStatic);
			myAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mSpinner2.setAdapter(myAdapter2);
			choosenDuration = VirtualGymGymReservationsFragment.durationsListStatic.get(0);
			choosenidOpcoesReserva = VirtualGymGymReservationsFragment.idOpcoesReservaListStatic.get(0);

			mSpinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					choosenDuration = VirtualGymGymReservationsFragment.durationsListStatic.get(pos);
					choosenidOpcoesReserva = VirtualGymGymReservationsFragment.idOpcoesReservaListStatic.get(pos);
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {
				}
			});

			if (waitList) linearLayoutObs.setVisibility(View.INVISIBLE);

			if (guest) linearLayoutNumSocio.setVisibility(View.GONE);
			else linearLayoutNumSocio.setVisibility(View.VISIBLE);

			// The date part comes from the dataInicio extra, reformatted from "yyyy-MM-dd
			// HH:mm:ss" to "yyyy-MM-dd". The time comes from the start spinner.
			buttonAddReservation.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					changed = true;
					String obs = null;
					try {
						if (editTextObs.getText().length() != 0) obs = editTextObs.getText().toString();
						String nome = null;
						if (editTextSocio.getText().length() != 0) nome = editTextSocio.getText().toString();
						if (numSocioPrincipal != null || guest){
							// The wait-list branch is checked before guest and always sends the
							// picked member's number, with no notes or name. A parse failure of
							// dataInicio lands in the ParseException catch.
							if (waitList) addGenericReservationWaitList(numSocioPrincipal.numSocio, dateFormatDateDataBase.format(dateFormatDataBase.parse(dataInicio)), choosenDataInicio, choosenidOpcoesReserva, choosenDuration);
							else if (guest) addGenericReservation(1000000, dateFormatDateDataBase.format(dateFormatDataBase.parse(dataInicio)), choosenDataInicio, choosenidOpcoesReserva, choosenDuration, obs , nome);
							else addGenericReservation(numSocioPrincipal.numSocio, dateFormatDateDataBase.format(dateFormatDataBase.parse(dataInicio)), choosenDataInicio, choosenidOpcoesReserva, choosenDuration, obs, null);
						}
					} catch (ParseException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			checkIfMultipleReservation();
		}
	}

	/**
	 * Sets up the task-suggestion form: a duration picker, a start-time picker and the member
	 * search. There is no guest option, and Save goes to addSugestion.
	 */
	public void setUpSugestions() {
		linearLayoutResponsavel.setVisibility(View.GONE);
		linearLayoutDuration2.setVisibility(View.GONE);
		findViewById(R.id.spinner2).setVisibility(View.GONE);
		linearLayoutSocio.setVisibility(View.GONE);

		final ArrayList<Integer> durationsInt = new ArrayList<>();
		final ArrayList<String> durationString = new ArrayList<>();

		// Builds parallel lists from VirtualGymCheckPtAvailability.durations, so dialog index i
		// maps to durationsInt.get(i) minutes.
		for(VirtualGymCheckPtAvailability.Filter f : VirtualGymCheckPtAvailability.durations){
			durationsInt.add(f.descInt);
			durationString.add(f.descString);
		}

		RelativeLayout relativeLayoutDuration = (RelativeLayout) findViewById(R.id.relativeLayoutDuration);
		relativeLayoutDuration.setVisibility(View.VISIBLE);

		relativeLayoutDuration.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				changed = true;
				final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(AddReservationActivity.this);
				builder.setTitle(R.string.escolha_a_duracao)
					.setItems(durationString.toArray(new CharSequence[durationString.size()]), new DialogInterface.OnClickListener() {
                		@SuppressLint("SetTextI18n")
						public void onClick(DialogInterface dialog, int which) {
							choosenSugestionsDuration = durationsInt.get(which);
							updateSugestionsLayout();
						}
					});
				builder.create().show();
			}
		});

		// Only the time of day is picked, and the date stays the one in calendarI.
		RelativeLayout relativeLayoutTime = (RelativeLayout) findViewById(R.id.relativeLayoutTime);
		relativeLayoutTime.setVisibility(View.VISIBLE);

		relativeLayoutTime.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				changed = true;
				showDateTimePicker();
			}
		});

		buttonAddReservation.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				changed = true;
				addSugestion();
			}
		});

		// This path always uses member search, whatever the guest extra says.
		autoCompleteSetup = new AutoCompleteSetup(this, editTextNumSocio, listViewAutoCorrect, linearLayoutAutoCorrect, progressBarAddMoreItems, textViewNoClientFound, this);
		autoCompleteSetup.waitForResponse = false;
		ArrayList<ImageView> allImageViewFilter = new ArrayList<>();
		allImageViewFilter.add(imageViewFilter);
		autoCompleteSetup.setUpFilter(allImageViewFilter, this);
		setChangeMode();

		// The first call fills in the defaults: the first duration and a start taken from
		// dataInicio.
		updateSugestionsLayout();
	}

	/**
	 * Opens a 24-hour time picker that starts at calendarI's time. On confirm, calendarI is
	 * replaced with the same date and the chosen time.
	 */
	public void showDateTimePicker() {
		final View dialogView = View.inflate(this, R.layout.time_picker, null);
		final android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(this).create();

		String calendarIString = dateFormatDataBase.format(calendarI.getTime());
		// Year, month and day are read from calendarI's "yyyy-MM-dd HH:mm:ss" text, and month
		// stays 1-based, as in "05" for May.
		final int year = Integer.parseInt(calendarIString.split(" ")[0].split("-")[0]);
		final int month = Integer.parseInt(calendarIString.split(" ")[0].split("-")[1]);
		final int day = Integer.parseInt(calendarIString.split(" ")[0].split("-")[2]);

		final TimePicker time_picker = (TimePicker) dialogView.findViewById(R.id.time_picker);

		// setHour and setMinute need API 23. On older devices the picker opens at its own default
		// time.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			time_picker.setHour(Integer.parseInt(calendarIString.split(" ")[1].split(":")[0]));
			time_picker.setMinute(Integer.parseInt(calendarIString.split(" ")[1].split(":")[1]));
		}

		time_picker.setIs24HourView(true);

		dialogView.findViewById(R.id.date_time_set).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				changed = true;

				TimePicker timePicker = (TimePicker) dialogView.findViewById(R.id.time_picker);

				// GregorianCalendar months are 0-based, hence month - 1. Seconds become 0.
				GregorianCalendar calendar = new GregorianCalendar(year, month - 1, day,
						timePicker.getCurrentHour(), timePicker.getCurrentMinute());

				calendarI = calendar;
				updateSugestionsLayout();

				alertDialog.dismiss();
			}
		});
		alertDialog.setView(dialogView);
		alertDialog.show();
	}

	/**
	 * Fills in defaults on the first call and then recomputes the end time and the date and time
	 * labels from calendarI and the duration.
	 */
	private void updateSugestionsLayout(){
		SimpleDateFormat simpleDateFormatDisplayDay2 = new SimpleDateFormat("EEEE, dd 'de' MMMM 'de' yyyy", LayoutUtilities.getLocale());

		// On the first call only, the duration becomes the first entry and the start comes from
		// dataInicio. If parsing fails, calendarI stays at the current time from getInstance.
		if(calendarI == null){
			choosenSugestionsDuration = VirtualGymCheckPtAvailability.durations.get(0).descInt;

			try {
				calendarI = Calendar.getInstance();
				calendarI.setTime(dateFormatDataBase.parse(dataInicio));
			} catch (ParseException e) {
			}
		}

		// End is start plus the duration. For example, 09:30 plus 45 minutes shows "09:30 -
		// 10:15".
		calendarF = Calendar.getInstance();
		calendarF.setTime(calendarI.getTime());
		calendarF.add(Calendar.MINUTE, choosenSugestionsDuration);

		((TextView) findViewById(R.id.textViewDuration)).setText(String.valueOf(choosenSugestionsDuration) + " " + "min");
		textViewData.setText(simpleDateFormatDisplayDay2.format(calendarI.getTime()));
		TextView textViewTime = ((TextView) findViewById(R.id.textViewTime));
		textViewTime.setText(
				dateFormatDateDisplayHour.format(calendarI.getTime()) + " - " +
				dateFormatDateDisplayHour.format(calendarF.getTime())
		);
	}

	//add generic reservation waitlist
	public void addGenericReservationWaitList(final int fk_numSocio, final String date, final String hour, final int fk_idOpcoesReserva, final int duration){
		// Puts a member on the wait list of a generic slot. The start is date plus hour, and the
		// end is the start plus the duration in minutes.
		final String success = "successAddToGenericReservationWaitingList";
		String url = "apiCalendarAndSchedule.php?method=addToGenericReservationWaitingList";

		progressDialog.showProgressDialog();

		// For example, "yyyy-MM-dd" plus " 09:30" plus ":00" parses as a full timestamp. A wrong
		// format returns here before any request is sent.
		String data_reserva = date + " " + hour;
		String dataFimReserva;

		Calendar calendarAux = Calendar.getInstance();

		try {
			calendarAux.setTime(dateFormatDataBase.parse(data_reserva + ":00"));
		} catch (ParseException e1) {
			return;
		}

		// Calendar.add carries over midnight. For example, 23:30 plus 60 minutes gives 00:30:00 on
		// the next day.
		calendarAux.add(Calendar.MINUTE, duration);

		dataFimReserva = dateFormatDataBase.format(calendarAux.getTime());

		JSONObject jsonInput = new JSONObject();
  		JSONObject jsonInputMultipleReservation = new JSONObject();
  		
		try {
			jsonInput.put("fk_numFuncionarioAtribuidor", prefs.getString("numFuncionario", ""));
			jsonInput.put("fk_numSocio", fk_numSocio);
			jsonInput.put("fk_idGinasio", fk_idGinasio);
			jsonInput.put("data_reserva", data_reserva);
			jsonInput.put("dataFimReserva", dataFimReserva);
			jsonInput.put("fk_idTiposReserva", idTiposReserva);
		} 
		catch (JSONException e1) {
			e1.printStackTrace();
		}

		StringEntity entity = new StringEntity(jsonInput.toString(), "UTF-8");
		
		if (multipleReservation) entity = new StringEntity(jsonInputMultipleReservation.toString(), "UTF-8");
		// Each post reads the token from preferences again, so a token renewed by
		// AccessTokenUtilities is used by the next call.
		RestClient.currentToken = getSharedPreferences("com.ovg_manager", MODE_PRIVATE).getString("accessToken", "accessToken");
		RestClient.postJson(getApplicationContext(), Constants.BASE_URL, url, entity, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				String stringResponse = "";
				try {
					stringResponse = new String(response, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				// verificar se o status está fora de 2xx e renovar o token
				try {
					JSONObject jsonResponse = new JSONObject(stringResponse);
					if (jsonResponse.has("status")) {
						if (jsonResponse.getInt("status") < 200 || jsonResponse.getInt("status") > 299) {
							mAccessTokenUtilities = AccessTokenUtilities.getInstance();
							mAccessTokenUtilities.registerObserver(AddReservationActivity.this);
							requestToReload = 4;
							fk_numSocioToReload = fk_numSocio;
							dateToReload = date;
							hourToReload = hour;
							fk_idOpcoesReservaToReload = fk_idOpcoesReserva;
							durationToReload = duration;
							((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(AddReservationActivity.this, getApplicationContext(), progressDialog);
							return;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				try {
					JSONObject jsonResponse = new JSONObject(stringResponse);
					// A missing or non-numeric success key sends the flow to the "no
					// communication" dialog. A value other than 1 shows the server's title and
					// message without reload, and 1 shows them and then reloads.
					int added = Integer.parseInt(jsonResponse.getString(success));
					String title = jsonResponse.getString("title");
					String message = jsonResponse.getString("message");
					if (added != 1) {
						showAlertDialogMessage(title, message, false);
						progressDialog.dismissProgressDialog();
						return;
					}
					
					showAlertDialogMessage(title, message, true);
					progressDialog.dismissProgressDialog();
				}
				catch (Exception e) {
					showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message), false);
					progressDialog.dismissProgressDialog();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
				showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message), false);
				progressDialog.dismissProgressDialog();
			}
		});
	}
	
	//add generic reservation
	public void addGenericReservation(final int fk_numSocio, final String date, final String hour, final int fk_idOpcoesReserva, final int duration, final String obs, final String nome) {
		// In multiple mode, both the endpoint and the success key switch to the
		// multiple-reservation API.
		String success = "successAddGenericReservation";
		String url = "apiCalendarAndSchedule.php?method=addGenericReservation";
		
		if (multipleReservation) {
			success = "successAddMultipleReservations";
			url = "apiImportInfo.php?method=addMultipleReservations";
		}
		progressDialog.showProgressDialog();
		
		// Same start and end arithmetic as the wait-list call. For example, 09:30 with duration 90
		// gives an end of 11:00:00.
		String data_reserva = date + " " + hour;
		String dataFimReserva;
		
		Calendar calendarAux = Calendar.getInstance();
		
		try {
			calendarAux.setTime(dateFormatDataBase.parse(data_reserva + ":00"));
		} catch (ParseException e1) {
			return;
		}
		
		calendarAux.add(Calendar.MINUTE, duration);
		
		dataFimReserva = dateFormatDataBase.format(calendarAux.getTime());
		
		JSONObject jsonInput = new JSONObject();
  		JSONObject jsonInputMultipleReservation = new JSONObject();
  		
		try {
			jsonInput.put("fk_numFuncionarioAtribuidor", prefs.getString("numFuncionario", ""));
			jsonInput.put("fk_numSocio", fk_numSocio);
			jsonInput.put("fk_idGinasio", fk_idGinasio);
			// The flag is always sent as 1 by this call.
			jsonInput.put("ignoreTimingValidation", 1);
			// The tab maps to modoReserva: tag1 is 1 and tag2 is 2. Any other tab leaves the key
			// out.
			if (tabhost.equals("tag1")) jsonInput.put("modoReserva", 1);
			else if (tabhost.equals("tag2")) jsonInput.put("modoReserva", 2);
			jsonInput.put("data_reserva", data_reserva);
			jsonInput.put("dataFimReserva", dataFimReserva);
			jsonInput.put("fk_idTiposReserva", idTiposReserva);
			jsonInput.put("fk_idOpcoesReserva", fk_idOpcoesReserva);
			if (obs != null) jsonInput.put("observacoes", obs);
			if (nome != null) jsonInput.put("nomeSocioConvidado", nome);
			
			// Multiple mode wraps the whole single-reservation body as inputValues, with inputType
			// "2" and the typed repetition count.
			if (multipleReservation) {
				jsonInputMultipleReservation.put("inputRepetitions", editTextCount.getText().toString());
				jsonInputMultipleReservation.put("inputType", "2");
				jsonInputMultipleReservation.put("inputValues", jsonInput);
			}
		} 
		catch (JSONException e1) {
			e1.printStackTrace();
		}

		StringEntity entity = new StringEntity(jsonInput.toString(), "UTF-8");
		
		if (multipleReservation) entity = new StringEntity(jsonInputMultipleReservation.toString(), "UTF-8");
		RestClient.currentToken = getSharedPreferences("com.ovg_manager", MODE_PRIVATE).getString("accessToken", "accessToken");
		// The anonymous handler can only read final locals, so the chosen success key is copied
		// here.
		final String finalSuccess = success;
		RestClient.postJson(getApplicationContext(), Constants.BASE_URL, url, entity, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				String stringResponse = "";
				try {
					stringResponse = new String(response, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				// verificar se o status está fora de 2xx e renovar o token
				try {
					JSONObject jsonResponse = new JSONObject(stringResponse);
					if (jsonResponse.has("status")) {
						// Same expired-token handling as the wait-list call, but with
						// requestToReload 3 and the notes and name saved as well.
						if (jsonResponse.getInt("status") < 200 || jsonResponse.getInt("status") > 299) {
							mAccessTokenUtilities = AccessTokenUtilities.getInstance();
							mAccessTokenUtilities.registerObserver(AddReservationActivity.this);
							requestToReload = 3;
							fk_numSocioToReload = fk_numSocio;
							dateToReload = date;
							hourToReload = hour;
							fk_idOpcoesReservaToReload = fk_idOpcoesReserva;
							durationToReload = duration;
							obsToReload = obs;
							nomeToReload = nome;
							((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(AddReservationActivity.this, getApplicationContext(), progressDialog);
							return;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				try {
					JSONObject jsonResponse = new JSONObject(stringResponse);
					// Same check as the wait-list call. Only a success value of 1 shows the
					// server's message with reload, ending the activity with result 2001 once
					// the user taps Ok.
					int added = Integer.parseInt(jsonResponse.getString(finalSuccess));
					String title = jsonResponse.getString("title");
					String message = jsonResponse.getString("message");
					if (added != 1) {
						showAlertDialogMessage(title, message, false);
						progressDialog.dismissProgressDialog();
						return;
					}
					
					showAlertDialogMessage(title, message, true);
					progressDialog.dismissProgressDialog();
				}
				catch (Exception e) {
					showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message), false);
					progressDialog.dismissProgressDialog();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
				showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message), false);
				progressDialog.dismissProgressDialog();
			}
		});
	}
	
	
	/**
	 * Dismisses any open progress dialog before the activity goes away. Errors while dismissing
	 * are ignored.
	 */
	@Override
	protected void onDestroy(){
		try {
			if (progressDialog != null) progressDialog.dismissProgressDialog();
		} catch (Exception e){

		}
		super.onDestroy();
	}

	//add a reservation to a specific group class
	public void addReservation(final String numSocio, final Boolean guest, final String obs, final String nome) throws JSONException {
		// Books a member or guest into the group class from the extras. The endpoint and the reply
		// keys depend on waitList, guest, the tab and multiple mode.
		progressDialog.showProgressDialog();

		String url = "";
		String success = "successAddReservationOfClientToActivityGroupClasses";
		String message = "messageAddReservationOfClientToActivityGroupClasses";
		String messageSuccess = getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_19);
		String title = getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_20);

		// Priority is wait list, then guest, then tag1 (pre-reservation), then tag2. If none
		// matches, the URL stays empty unless multiple mode replaces it below.
		if (waitList){
			url = "apiGroupClasses.php?method=addClientToWaitingListOfGroupClass";
			success = "successAddClientToWaitingListOfGroupClass";
			message = "message";
			messageSuccess = getString(R.string.no_comunication_message);
			title = getString(R.string.lista_espera_label);
		}
		else if (guest) url = "apiGroupClasses.php?method=addReservationOfClientToActivityGroupClassesGuestMember";
		else if (tabhost.equals("tag1")){
			url = "apiGroupClasses.php?method=addPreReservationOfClientToActivityGroupClasses";
			success = "successAddPreReservationOfClientToActivityGroupClasses";
			message = "message";
			messageSuccess = getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_21);
			title = getString(R.string.VirtualGymDetailsGroupClasses_ClassesSector_22);
		}
		else if (tabhost.equals("tag2")) url = "apiGroupClasses.php?method=addReservationOfClientToActivityGroupClasses"; 

		// Multiple mode reads "successAddMultipleReservations" and "message" from the reply. The
		// URL is switched once the body is built.
		if (multipleReservation){
			success = "successAddMultipleReservations";
			message = "message";
		}

		final SharedPreferences prefs = getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
		JSONObject jsonInput = new JSONObject();
  		JSONObject jsonInputMultipleReservation = new JSONObject();
  		// clientDateTime has hour precision only. For example, 14:37 is sent as "... 14".
  		SimpleDateFormat DATE_FORMAT_AUX2 = new SimpleDateFormat("yyyy-MM-dd HH", LayoutUtilities.getLocale());

  		// The same member number is sent under both numSocio and fk_numSocio.
  		jsonInput.put("numSocio", numSocio);
  		jsonInput.put("fk_numSocio", numSocio);
		jsonInput.put("data_atividade", dia);
		jsonInput.put("clientDateTime", DATE_FORMAT_AUX2.format(Calendar.getInstance().getTime()));
		jsonInput.put("idFuncionariosAtividadesGrupo", fk_idFuncionariosAtividadesGrupo);
		jsonInput.put("gymName", prefs.getString("ginasioActual", ""));
		jsonInput.put("desktop", 1);
		jsonInput.put("fk_numFuncionarioAtribuidor", prefs.getString("numFuncionario", ""));
		if (obs != null) jsonInput.put("observacoes", obs);
		if (nome != null) jsonInput.put("nomeSocioConvidado", nome);
		
		// inputType "1" marks group-class repetitions, while generic reservations use "2".
		if (multipleReservation){
			jsonInputMultipleReservation.put("inputRepetitions", editTextCount.getText().toString());
			jsonInputMultipleReservation.put("inputType", "1");

			jsonInputMultipleReservation.put("inputValues", jsonInput);
		}

		StringEntity entity = new StringEntity(jsonInput.toString(), "UTF-8");
		if (multipleReservation) {
			entity = new StringEntity(jsonInputMultipleReservation.toString(), "UTF-8");
			url = "apiImportInfo.php?method=addMultipleReservations";
		}
		RestClient.currentToken = getSharedPreferences("com.ovg_manager", MODE_PRIVATE).getString("accessToken", "accessToken");
		final String finalSuccess = success;
		final String finalTitle = title;
		final String finalMessage = message;
		RestClient.postJson(getApplicationContext(), Constants.BASE_URL, url, entity, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				String stringResponse = "";
				try {
					stringResponse = new String(response, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// verificar se o status está fora de 2xx e renovar o token
				try {
					JSONObject jsonResponse = new JSONObject(stringResponse);
					if (jsonResponse.has("status")) {
						// An expired token saves the number, guest flag, notes and name with
						// requestToReload 2 for the replay.
						if (jsonResponse.getInt("status") < 200 || jsonResponse.getInt("status") > 299) {
							mAccessTokenUtilities = AccessTokenUtilities.getInstance();
							mAccessTokenUtilities.registerObserver(AddReservationActivity.this);
							requestToReload = 2;
							numSocioToReload = numSocio;
							guestToReload = guest;
							obsToReload = obs;
							nomeToReload = nome;
							((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(AddReservationActivity.this, getApplicationContext(), progressDialog);
							return;
						}
					}
				} catch (JSONException jsException) {
					jsException.printStackTrace();
				}

				try {
					JSONObject jsonResponse = new JSONObject(stringResponse);	
					// Success closes the screen at once, with no message. The result is 2002 for
					// the wait list, 2001 for tab tag2 and 2002 otherwise.
					if (Integer.parseInt(jsonResponse.getString(finalSuccess)) == 1){	
						if (!isFinishing() && progressDialog != null) {
							progressDialog.dismissProgressDialog();
						}
						Intent resultIntent = new Intent();
						if (waitList) setResult(2002, resultIntent);
						else if (tabhost.equals("tag2") && tabhost.equals("tag2")) setResult(2001, resultIntent);
						else setResult(2002, resultIntent);
						finish();
					}
					else {
						// On refusal, the server's message is read from the key chosen above.
						// reload is false, so Ok only closes the dialog and the screen stays open.
						showAlertDialogMessageReload(finalTitle, jsonResponse.getString(finalMessage), tabhost.equals("tag2"), false);
						if (!isFinishing() && progressDialog != null) {
							progressDialog.dismissProgressDialog();
						}
					}
				}
				catch (Exception e) {
					// A reply without the expected keys or numbers, or one that is not JSON, ends
					// up here.
					showAlertDialogMessageReload(getString(R.string.no_comunication), getString(R.string.no_comunication_message), tabhost.equals("tag2"), false);
					if (!isFinishing() && progressDialog != null) {
						progressDialog.dismissProgressDialog();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
				if (!isFinishing() && progressDialog != null) {
					progressDialog.dismissProgressDialog();
				}
				showAlertDialogMessageReload(getString(R.string.no_comunication), getString(R.string.no_comunication_message), tabhost.equals("tag2"), false);
			}
		});
	}

	//add a sugestion
	public void addSugestion(){
		// Does nothing without a picked member. It sends calendarI split into date and time, the
		// duration and the ids from the extras.
		if (numSocioPrincipal != null) {
			progressDialog.showProgressDialog();
			JSONObject jsonInput = new JSONObject();
			try {
				jsonInput.put("data_tarefa", simpleDateFormatDataBaseDate.format(calendarI.getTime()));
	  			jsonInput.put("hora_tarefa", simpleDateFormatDataBaseHour.format(calendarI.getTime()));
				jsonInput.put("duracao", choosenSugestionsDuration);
	  			jsonInput.put("fk_idRelacaoTipoTarefaDuracao", choosenSugestionsDuration);
	  			jsonInput.put("fk_numFuncionario", prefs.getString("numFuncionario", ""));
	  			jsonInput.put("fk_numSocio", numSocioPrincipal.numSocio);
	  			jsonInput.put("fk_idTipoTarefa", fk_idTipoTarefa);
	  			jsonInput.put("fk_idGinasio", fk_idGinasio);
	  			jsonInput.put("tiposHorario", tiposHorario);
	  			String obs = null;
	  			if (editTextObs.getText().length() != 0) obs = editTextObs.getText().toString();
				// Android's JSONObject.put drops the key when the value is null, so empty notes
				// leave out "obs".
				jsonInput.put("obs", obs);
			} catch (JSONException e) {
				e.printStackTrace();
				progressDialog.dismissProgressDialog();
				return;
			}
			StringEntity entity = new StringEntity(jsonInput.toString(), "UTF-8");
			RestClient.currentToken = getSharedPreferences("com.ovg_manager", MODE_PRIVATE).getString("accessToken", "accessToken");
			RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiTaskSugestions.php?method=addClientTaskSugestion", entity, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] response) {
					String stringResponse = "";
					try {
						stringResponse = new String(response, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					
					try {
						JSONObject jsonResponse = new JSONObject(stringResponse);
						int res = Integer.parseInt(jsonResponse.getString("successAddClientTaskSugestion"));
						// A success with an empty message closes the screen with result 2001 at
						// once. A success with a message shows it first and closes on Ok. Any
						// other value shows the message and stays open.
						if (res == 1) {
							if (jsonResponse.getString("message").equals("")) {
								Intent resultIntent = new Intent();
								setResult(2001, resultIntent);
								finish();
							} else {
								showAlertDialogMessage(jsonResponse.getString("title"), jsonResponse.getString("message"), true);
							}
						} else {
							showAlertDialogMessage(jsonResponse.getString("title"), jsonResponse.getString("message"), false);
						}
					}
					catch (Exception e){
						e.printStackTrace();
						showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message), false);
					}
					// Runs after every parsed, refused or failed reply, including after finish has
					// been called.
					progressDialog.dismissProgressDialog();
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
					showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message), false);
					progressDialog.dismissProgressDialog();
				}
			});
		}
	}

	//show alert dialog message with simple reload
	private void showAlertDialogMessage(String title, String message, final Boolean reload){
		// Non-cancellable message. Ok finishes with result 2001 only when reload is true, and
		// otherwise only closes the dialog.
		final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	        	Intent resultIntent = new Intent();
				if (reload){
		        	setResult(2001, resultIntent);
		        	finish();
				}
	        }
		});
	    builder.setIcon(android.R.drawable.ic_dialog_alert);
	    final android.app.AlertDialog alertDialog = builder.create();     
	    alertDialog.show();
	}
	
	//show alert dialog message
	private void showAlertDialogMessageReload(String title, String message, final Boolean tag2, final Boolean reload){
		// Every caller here passes reload false, so Ok only closes the dialog. With reload true,
		// the result would be 2002 for the wait list, 2001 for tag2 and 2002 otherwise.
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	        	Intent resultIntent = new Intent();
				if (reload){
					if (waitList) setResult(2002, resultIntent);
					else if (tag2 && tabhost.equals("tag2")) setResult(2001, resultIntent);
					else setResult(2002, resultIntent);
		        	finish();
				}
	        }
		});
	    builder.setIcon(android.R.drawable.ic_dialog_alert);
	    final android.app.AlertDialog alertDialog = builder.create();     
	    try {
	    	// The dialog is not shown once the activity is finishing. Errors from show are
	    	// ignored.
	    	if (!isFinishing()) alertDialog.show();
	    }
	    catch (Exception e){

	    }
	}
	
	//show the chosen member instead of the search field
	private void setNumSocio(){
		// Replaces the search field with a read-only label for the picked member and hides the
		// search, mode and filter icons.
		editTextNumSocio.setText("");
    	editTextNumSocio.setVisibility(View.GONE);
    	editTextNumSocio2.setVisibility(View.VISIBLE);
    	editTextNumSocio2.setEnabled(false);
    	editTextNumSocio2.setInputType(InputType.TYPE_CLASS_TEXT);

        String socio = getString(R.string.VirtualGymTaskEditorActivity_1) + String.valueOf(numSocioPrincipal.numSocio);
        // A name with spaces is cut to its first and last words. For example, "A B C" becomes "A
        // C". A name without a space, or the "no client data" text, is shown whole.
        if (numSocioPrincipal.nome.contains(" ") && !numSocioPrincipal.nome.equals(getString(R.string.no_client_data))){
            socio += ": " + (numSocioPrincipal.nome).split(" ")[0] + " " + (numSocioPrincipal.nome).split(" ")[(numSocioPrincipal.nome).split(" ").length - 1];
        }
        else {
            socio += ": " + numSocioPrincipal.nome;
        }
        editTextNumSocio2.setText(socio);

	    // getColor(int) needs API 23. Older devices keep the label's default background and text
	    // colour.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			editTextNumSocio2.setBackgroundColor(getColor(android.R.color.transparent));
			editTextNumSocio2.setTextColor(getColor(R.color.whiteColorLetters));
		}
    	
    	imageViewRemoveNumSocio.setVisibility(View.VISIBLE);
    	imageViewEditGoToNumSocio.setVisibility(View.GONE);
        imageViewChangeSearchType.setVisibility(View.GONE);
    	imageViewFilter.setVisibility(View.GONE);
	}

	@Override
	public void itemChoosed(CustomAutoCompleteAdapter.AutoCompleteItem item) {
		// Clearing focus makes the layout listener take its non-search branch and bring the form
		// back. The flag is set before setNumSocio clears the search text.
		editTextNumSocio.clearFocus();
		autoCompleteSetup.fromAutoCompleteSelected = true;
		numSocioPrincipal = item;
        setNumSocio();
		linearLayoutAutoCorrect.setVisibility(View.GONE);
		hideKeyboard();
	}

	@Override
	public void textChanged(String s) {

	}

	@Override
	public void filterClosed() {

	}

	@Override
	public void onTokenChange(Integer res) {
		// 1 means the token was renewed, so the saved request is sent again. Any other value
		// clears the training-plan singleton and goes to the login screen.
		if(res == 1) {
			if(requestToReload != null){
				// código para repetir o pedido
				if(requestToReload == 2) {
					if (numSocioToReload != null && guestToReload != null) {
						try {
							addReservation(numSocioToReload, guestToReload, obsToReload, nomeToReload);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					numSocioToReload = null;
					guestToReload = null;
				}
				else if(requestToReload == 3) {
					// Replays only when all five required values are present. The saved fields are
					// cleared right after the asynchronous post starts, before its reply arrives.
					if (fk_numSocioToReload != null && dateToReload != null && hourToReload != null && fk_idOpcoesReservaToReload != null && durationToReload != null) {
						addGenericReservation(fk_numSocioToReload, dateToReload, hourToReload, fk_idOpcoesReservaToReload, durationToReload, obsToReload, nomeToReload);
						fk_numSocioToReload = null;
						dateToReload = null;
						hourToReload = null;
						fk_idOpcoesReservaToReload = null;
						durationToReload = null;
						obsToReload = null;
						nomeToReload = null;
					}
				}
				else if(requestToReload == 4) {
					if (fk_numSocioToReload != null && dateToReload != null && hourToReload != null && fk_idOpcoesReservaToReload != null && durationToReload != null) {
						addGenericReservationWaitList(fk_numSocioToReload, dateToReload, hourToReload, fk_idOpcoesReservaToReload, durationToReload);
						fk_numSocioToReload = null;
						dateToReload = null;
						hourToReload = null;
						fk_idOpcoesReservaToReload = null;
						durationToReload = null;
						obsToReload = null;
						nomeToReload = null;
					}
				}
			}
			// Cleared after the replay starts but before its reply, so a second expired-token
			// reply can set it again.
			requestToReload = null;
		}
		else {
			ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();
			planoTreino.removeSingletonInstance();

			getSharedPreferences("com.ovg_manager", MODE_PRIVATE);
			// CLEAR_TOP with the login activity drops any activities above an existing login
			// instance, and this screen finishes as well.
			Intent loginScreen = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
			loginScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(loginScreen);
			this.finish();
		}
	}
}
