/*
 * Shows the task suggestions that overlap one time window, [dataInicio, dataInicio + duracao], in
 * a two-tab list. The first tab shows every suggestion and lets the user confirm or cancel pending
 * ones; the second shows only confirmed ones with their task details. onCreate reads the window
 * and task type from the intent extras. When no task type is given, it first fetches the task
 * types and picks one. update() then calls getEmployeeAvailability, which refills the static
 * reservation, duration and state lists on VirtualGymCheckPtAvailability and calls init() to build
 * the filters, layout, buttons and tabs. Every change to the window, filters, sort order or tab
 * goes through filterReserves, which rebuilds reservationsFiltered in place for the adapter.
 * Confirm and cancel send JSON posts and reload through update() when they succeed.
 */
package com.syrevan.Academia20;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;
import android.widget.TimePicker;

import com.alamkanak.weekview.Reservation;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.syrevan.Academia20.library.Constants;
import com.syrevan.Academia20.library.ConstantsNew;
import com.syrevan.Academia20.library.CustomAppCompatActivity;
import com.syrevan.Academia20.library.LayoutUtilities;
import com.syrevan.Academia20.library.NotificationsUtilites;
import com.syrevan.Academia20.library.RestClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymPTListOfReservationsActivity extends CustomAppCompatActivity{

	/**
	 * Preferences store "com.ovg_manager", read for the current gym, the employee number, the
	 * access token and the nickname shown in the task dialog.
	 */
	SharedPreferences prefs;

	/**
	 * Merged list rebuilt by sortByRegist or sortByStart on every filterReserves call from the
	 * three static state buckets; countNumberOfConcorrentReserves also scans it, so it holds all
	 * loaded reservations and not just the visible ones.
	 */
	List<Reservation>reservations;
	/**
	 * Backing list of CustomAdapter; it is created once and afterwards cleared and refilled in
	 * place, so the adapter's count and rows stay tied to this same object.
	 */
	List<Reservation>reservationsFiltered;
	/**
	 * Filters keyed by idFiltro; filterReserves looks them up by reservation.state and by
	 * reservation.idRelacaoTipoTarefaDuracao, and a filter whose block is true lets matching rows
	 * through.
	 */
	HashMap<Integer, VirtualGymCheckPtAvailability.Filter> stateFilters, durationFilters;

	ListView listViewPTReservations;

	private ProgressDialog progressDialog;

	Button buttonReserve, buttonCancel;

	CustomAdapter customAdapter;

	TextView textViewDataSugestoes, textViewTime;

	EditText editTextNumSocio;

	SimpleDateFormat simpleDateFormatDisplay;
	SimpleDateFormat simpleDateFormatDisplay2;

	/**
	 * Database-style formats: the full "yyyy-MM-dd HH:mm:ss" one parses and formats dataInicio and
	 * dataFim everywhere, while the date-only and hour-only ones parse the task fields in the
	 * confirmed tab.
	 */
	SimpleDateFormat simpleDateFormatDataBase;
	SimpleDateFormat simpleDateFormatDataBaseDate;
	SimpleDateFormat simpleDateFormatDataBaseHour;

	SimpleDateFormat simpleDateFormatDay;
	SimpleDateFormat simpleDateFormatDay2;
	SimpleDateFormat simpleDateFormatHour;

	/**
	 * Window start in "yyyy-MM-dd HH:mm:ss" form; showDateTimePicker and FilterBlock.changeType
	 * split it on spaces, dashes and colons, so it must keep exactly this layout.
	 */
	String dataInicio;
	/**
	 * Window end, used for the on-screen labels and the time pickers; the overlap test in
	 * filterReserves computes its own end from dataInicio plus duracao instead.
	 */
	String dataFim;

	/**
	 * Window length in minutes; the duration chooser, both time pickers and
	 * filterReservesConcorrent all rewrite it.
	 */
	int duracao;

	Reservation reservationSelectedToConfirm;
	Reservation reservationSelectedToCancel;
	/**
	 * Id sent by confirmReserve; it is set from the row whose confirm button was tapped, before
	 * any warning dialog appears.
	 */
	int idPreReservasPTToConfirm;

	boolean add = false;

	String idGinasio;
	List<String> durationsDesc;

	RelativeLayout relativeLayoutDuration;
	TextView textViewDuration;

	LinearLayout linearLayoutFilterToReserve;

	RelativeLayout relativeLayoutTime;

	/**
	 * Set to the idFiltro of the duration picked in the duration chooser.
	 */
	int fk_idSessoesPT;

	/**
	 * Task type as an Integer: null or 0 means no type has been chosen yet, which makes onCreate
	 * fetch the types first and makes configDataSet skip the duration and state filters.
	 */
	Integer fk_idTipoTarefa;
	/**
	 * Schedule-type string from the extras; it is sent with the availability request, and a
	 * fetched task type is kept only when its own tiposHorario contains this text.
	 */
	String tiposHorario;

	ImageView imageViewDur;
	ImageView imageViewShowFilter;

	/**
	 * Set when the extras carry the "fromCalendar" key; it shows the task-type chooser and hides
	 * the window preview and filter icon.
	 */
	boolean fromCalendar = false;
	/**
	 * Toggled from the menu; filterReserves picks sortByStart when it is true and sortByRegist
	 * otherwise.
	 */
	boolean orderByStart = false;
	private TabHost tabhost;

	/**
	 * Description of the filter option button last tapped in a filter dialog.
	 */
	private String currentFilter = "Durações";

	/**
	 * Option buttons for the filter dialogs, built by configDataSet; FilterBlock copies the
	 * references, so their selected flags are shared by both tabs' dialogs.
	 */
	List<FilterOptionButton> filterOptionButtonList;

	/**
	 * Caches the row's child views in the row's tag, so a recycled row skips findViewById; it
	 * holds the views for both tab layouts because config1 and config2 fill the same row layout.
	 */
	class ViewHolder
	{
		TextView textViewStateDesc;
		TextView textViewName;
		TextView textViewHour;
		TextView textViewNumber;
		TextView textViewDate;
		TextView textViewDuration;
		View videoState;
		Button imageButtonConfirm;
		Button imageButtonCancel;
		TextView textViewObs;

		Button imageButtonSendNotification;


		LinearLayout linearLayoutimageButtonConfirm;
		LinearLayout linearLayoutimageButtonSendNotification;
		LinearLayout linearLayoutimageButtonCancel;
		

		Button imageButtonViewTask;
		LinearLayout linearLayoutimageButtonViewTask;

		ImageView imageViewDur;

		ViewHolder(View view)
		{
			this.textViewStateDesc = (TextView)view.findViewById(R.id.textViewStateDesc);
			this.textViewName = (TextView)view.findViewById(R.id.textViewName);
			this.textViewHour = (TextView)view.findViewById(R.id.textViewHour);
			this.textViewNumber = (TextView)view.findViewById(R.id.textViewNumber);
			this.textViewDate = (TextView)view.findViewById(R.id.textViewDate);
			this.textViewDuration = (TextView)view.findViewById(R.id.textViewDuration);
			this.videoState = (View) view.findViewById(R.id.videoState);


			this.imageButtonConfirm = (Button) view.findViewById(R.id.imageButtonConfirm);
			this.imageButtonCancel = (Button) view.findViewById(R.id.imageButtonCancel);
			this.textViewObs = (TextView) view.findViewById(R.id.textViewObs);

			this.imageButtonSendNotification = (Button) view.findViewById(R.id.imageButtonSendNotification);


			this.linearLayoutimageButtonConfirm = (LinearLayout) view.findViewById(R.id.linearLayoutimageButtonConfirm);
			this.linearLayoutimageButtonSendNotification = (LinearLayout) view.findViewById(R.id.linearLayoutimageButtonSendNotification);
			this.linearLayoutimageButtonCancel = (LinearLayout) view.findViewById(R.id.linearLayoutimageButtonCancel);


			this.imageButtonViewTask = (Button) view.findViewById(R.id.imageButtonViewTask);
			this.linearLayoutimageButtonViewTask = (LinearLayout) view.findViewById(R.id.linearLayoutimageButtonViewTask);

			this.imageViewDur = (ImageView)view.findViewById(R.id.imageViewDur);

		}
	}

	/**
	 * Renders reservationsFiltered; getItem and getItemId are not used for lookup because getView
	 * reads the list by position directly.
	 */
	class CustomAdapter extends BaseAdapter
	{
		/**
		 * Created when the adapter is constructed, which filterReserves does after setContentView,
		 * so the inflater service is available.
		 */
		LayoutInflater layoutinflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		@Override
		public int getCount()
		{
			return reservationsFiltered.size();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@SuppressLint("SetTextI18n")
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder viewHolder;

			// A new row is inflated only when the ListView has no recycled view to offer;
			// otherwise the holder comes back from the tag.
			if (convertView == null)
			{
				convertView = layoutinflater.inflate(R.layout.list_pt_reservations_item, parent,false);
				viewHolder = new ViewHolder(convertView);
				convertView.setTag(viewHolder);
			}
			else
			{
				viewHolder = (ViewHolder) convertView.getTag();
			}

			final Reservation item = reservationsFiltered.get(position);

			// The tab decides the row layout; both config methods set the visibility and listeners
			// of every control explicitly, because a recycled row may come from the other tab or
			// from another item.
			if(selectedTab.equals("tag1"))
				config1(convertView, viewHolder, item);
			else if(selectedTab.equals("tag2"))
				config2(convertView, viewHolder, item);

			return convertView;
		}

		/**
		 * Counts the ways the client can be reached (app flag "1", a non-empty email, a non-empty
		 * phone); for example hasApp "0", email empty and phone set gives 1, so the send button is
		 * shown.
		 */
		private void commonConfig(View convertView, ViewHolder viewHolder, final Reservation item) {
			int size = 0;
			if (item.hasApp.equals("1")) size++;
			if (!item.email.equals("")) size++;
			if (!item.numeroTelemovel.equals("")) size++;

			if (size == 0) {
				viewHolder.linearLayoutimageButtonSendNotification.setVisibility(View.INVISIBLE);
				// Clears the listener as well as hiding the button, so a recycled row does not
				// keep the previous item's click action.
				viewHolder.linearLayoutimageButtonSendNotification.setOnClickListener(null);
			} else {
				viewHolder.linearLayoutimageButtonSendNotification.setVisibility(View.VISIBLE);
				OnClickListener listenerNotification = new OnClickListener() {
					@Override
					public void onClick(View v) {
						NotificationsUtilites.chooseNotificationToSend(
								VirtualGymPTListOfReservationsActivity.this
								, item.email
								, item.numeroTelemovel
								, item.hasApp
								, item.fk_numSocio);
					}
				};
				// The same listener goes on the container and on the inner button, so a tap on
				// either one opens the notification chooser.
				viewHolder.linearLayoutimageButtonSendNotification.setOnClickListener(listenerNotification);
				viewHolder.imageButtonSendNotification.setOnClickListener(listenerNotification);
				LayoutUtilities.setLeftDrawable(getApplicationContext(),
						viewHolder.imageButtonSendNotification,
						R.drawable.envelope_aberto,
						dp2px(13));
			}
		}

		/**
		 * Fills a row in the suggestions tab: state label and dot colour, a short name, client
		 * number, time range, duration and registration time, plus confirm and cancel buttons for
		 * pending rows.
		 */
		private void config1(View convertView, ViewHolder viewHolder, final Reservation item)
		{
			// Scans the global state filters for this reservation's state id to get its label and
			// its "rgb(r,g,b)" colour text.
			for (VirtualGymCheckPtAvailability.Filter state : VirtualGymCheckPtAvailability.states)
			{
				if(state.idFiltro == item.state)
				{
					viewHolder.textViewStateDesc.setText(state.descString);
					// For example "rgb(10,20,30)" becomes "10,20,30" and then ["10","20","30"];
					// any parse error or missing part falls to the catch, which paints the default
					// green rgb(141,198,63).
					String[] rgb = state.descColor.replace("rgb(","").replace(")","").split(",");
					int r;
					int g;
					int b;
					try
					{
						r = Integer.parseInt(rgb[0]);
						g = Integer.parseInt(rgb[1]);
						b = Integer.parseInt(rgb[2]);
						viewHolder.videoState.setBackground(drawCircle(Color.rgb(r,g,b), Color.rgb(r,g,b)));
					}
					catch(Exception e)
					{
						viewHolder.videoState.setBackground(drawCircle(Color.rgb(141,198,63), Color.rgb(141,198,63)));
					}
				}
			}

			// Keeps only the first and last words of the name, so "A B C" shows as "A C", and a
			// single word stays as it is.
			String[] nomeSplit = item.nome.split(" ");
			String nome = "";
			if(nomeSplit.length != 0)
			{
				nome += nomeSplit[0];
				if(nomeSplit.length != 1)
					nome += " " + nomeSplit[nomeSplit.length - 1];
			}
			viewHolder.textViewName.setText(nome);
			viewHolder.textViewNumber.setText(getString(R.string.client_number) + " " + item.fk_numSocio);
			viewHolder.textViewHour.setText(simpleDateFormatHour.format(item.start.getTime()) + " - " + simpleDateFormatHour.format(item.end.getTime()));
			viewHolder.textViewDuration.setText(String.valueOf(item.duration) + " min.");
			String registDate = simpleDateFormatDisplay2.format(item.regist.getTime());
			viewHolder.textViewDate.setText(String.format(getString(R.string.registado_em), registDate));

			viewHolder.imageViewDur.setImageResource(R.drawable.duracao);

			viewHolder.linearLayoutimageButtonViewTask.setVisibility(View.GONE);
			viewHolder.linearLayoutimageButtonViewTask.setOnClickListener(null);

			// State 2 is the pending state, the only one that can still be confirmed or cancelled;
			// other rows hide both buttons and clear their listeners.
			if(item.state == 2)
			{
				viewHolder.linearLayoutimageButtonConfirm.setVisibility(View.VISIBLE);
				LayoutUtilities.setLeftDrawable(getApplicationContext(),
						viewHolder.imageButtonConfirm,
						R.drawable.visto,
						dp2px(10));
				OnClickListener listenerConfirm = new OnClickListener() {
					@Override
					public void onClick(View v) {
						reservationSelectedToConfirm = item;
						// Counts other pending reservations that overlap this one; with none the
						// confirmation is sent at once, otherwise a type 0 dialog warns with the
						// count and offers to show the overlapping slot.
						numberOfConcorrent = countNumberOfConcorrentReserves(item);
						idPreReservasPTToConfirm = item.idReservation;
						if(numberOfConcorrent == 0)
						{
							confirmReserve();
						}
						else
						{
							showConfirmDialogMessage(getString(R.string.warning), String.format(getString(R.string.VirtualGymPTListOfReservationsActivity_11), numberOfConcorrent), 0);
						}
					}
				};
				viewHolder.linearLayoutimageButtonConfirm.setOnClickListener(listenerConfirm);
				viewHolder.imageButtonConfirm.setOnClickListener(listenerConfirm);

				viewHolder.linearLayoutimageButtonCancel.setVisibility(View.VISIBLE);
				LayoutUtilities.setLeftDrawable(getApplicationContext(),
						viewHolder.imageButtonCancel,
						R.drawable.fechar,
						dp2px(10));

				OnClickListener listenerCancel = new OnClickListener() {
					@Override
					public void onClick(View v) {
						reservationSelectedToCancel = item;
						showCancelDialogMessage(getString(R.string.warning), getString(R.string.cancel_dialog_warning), reservationSelectedToCancel);
					}
				};
				viewHolder.linearLayoutimageButtonCancel.setOnClickListener(listenerCancel);
				viewHolder.imageButtonCancel.setOnClickListener(listenerCancel);
			}
			else
			{
				viewHolder.linearLayoutimageButtonConfirm.setVisibility(View.GONE);
				viewHolder.linearLayoutimageButtonConfirm.setOnClickListener(null);
				viewHolder.linearLayoutimageButtonCancel.setVisibility(View.GONE);
				viewHolder.linearLayoutimageButtonCancel.setOnClickListener(null);
			}


			LayoutUtilities.setLeftDrawable(getApplicationContext(),
					viewHolder.textViewObs,
					R.drawable.view_white_2,
					dp2px(13));
			// obs is set only when the server sent an "observacoes" value other than the text
			// "null", so the observation link appears only for those rows.
			if(item.obs != null)
			{
				viewHolder.textViewObs.setVisibility(View.VISIBLE);
			}
			else
			{
				viewHolder.textViewObs.setVisibility(View.GONE);
			}
			// Opens a simple dialog with the full observation text.
			viewHolder.textViewObs.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					AlertDialog.Builder builderAux = new AlertDialog.Builder(VirtualGymPTListOfReservationsActivity.this);
					builderAux.setMessage(item.obs);
					builderAux.setCancelable(true);
					builderAux.setPositiveButton("OK",
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int id)
								{
									dialog.dismiss();
								}
							});
					AlertDialog alertAux = builderAux.create();
					alertAux.show();
				}
			});

			commonConfig(convertView, viewHolder, item);
		}

		/**
		 * Fills a row in the confirmed tab, reusing the same views with other meanings: the hour
		 * field shows the task date, the duration field shows the task hour, and the date field
		 * shows the suggestion's start and end.
		 */
		private void config2(View convertView, ViewHolder viewHolder, final Reservation item)
		{
			viewHolder.textViewStateDesc.setText(item.estadoTarefa);

			String[] nomeSplit = item.nome.split(" ");
			String nome = "";
			if(nomeSplit.length != 0)
			{
				nome += nomeSplit[0];
				if(nomeSplit.length != 1)
					nome += " " + nomeSplit[nomeSplit.length - 1];
			}
			viewHolder.textViewName.setText(nome);
			viewHolder.textViewNumber.setText("Sócio nº: " + item.fk_numSocio);
			try
			{
				// Turns the database date "yyyy-MM-dd" into "dd-MM-yyyy"; if parsing fails the raw
				// text is shown instead.
				viewHolder.textViewHour.setText(simpleDateFormatDay.format(simpleDateFormatDataBaseDate.parse(item.data_tarefa)));
			}catch (Exception e){viewHolder.textViewHour.setText(item.data_tarefa);}
			try
			{
				// Turns "HH:mm:ss" into "HH:mm", so "09:30:00" shows as "09:30"; if parsing fails
				// the raw text is shown instead.
				viewHolder.textViewDuration.setText(simpleDateFormatHour.format(simpleDateFormatDataBaseHour.parse(item.hora_tarefa)));
			}catch (Exception e){viewHolder.textViewDuration.setText(item.hora_tarefa);}

			viewHolder.textViewDate.setText(String.format(getString(R.string.VirtualGymPTListOfReservationsActivity_13), simpleDateFormatHour.format(item.start.getTime()), simpleDateFormatHour.format(item.end.getTime())));
			viewHolder.imageViewDur.setImageResource(R.drawable.text_field_icon_calendar_menu);

			// Same "rgb(r,g,b)" parsing as the state dot in the other tab, but it uses the task's
			// own colour and falls back to the same green.
			String[] rgb= item.corTarefa.replace("rgb(","").replace(")","").split(",");
			int r;
			int g;
			int b;
			try
			{
				r = Integer.parseInt(rgb[0]);
				g = Integer.parseInt(rgb[1]);
				b = Integer.parseInt(rgb[2]);
				viewHolder.videoState.setBackground(drawCircle(Color.rgb(r,g,b), Color.rgb(r,g,b)));
			}
			catch(Exception e)
			{
				viewHolder.videoState.setBackground(drawCircle(Color.rgb(141,198,63), Color.rgb(141,198,63)));
			}

			// Confirmed rows never offer confirm or cancel; their listeners are cleared so a
			// recycled pending row's actions do not carry over.
			viewHolder.linearLayoutimageButtonConfirm.setVisibility(View.GONE);
			viewHolder.linearLayoutimageButtonConfirm.setOnClickListener(null);
			viewHolder.linearLayoutimageButtonCancel.setVisibility(View.GONE);
			viewHolder.linearLayoutimageButtonCancel.setOnClickListener(null);

			viewHolder.linearLayoutimageButtonViewTask.setVisibility(View.VISIBLE);

			LayoutUtilities.setLeftDrawable(getApplicationContext(),
					viewHolder.imageButtonViewTask,
					R.drawable.see_tarefas,
					dp2px(13));
			// Opens the read-only task details dialog for this row's reservation.
			OnClickListener listenerViewTask = new OnClickListener() {
				@Override
				public void onClick(View v) {
					showDialog(VirtualGymPTListOfReservationsActivity.this, item);
				}
			};
			viewHolder.linearLayoutimageButtonViewTask.setOnClickListener(listenerViewTask);
			viewHolder.imageButtonViewTask.setOnClickListener(listenerViewTask);

			LayoutUtilities.setLeftDrawable(getApplicationContext(),
					viewHolder.textViewObs,
					R.drawable.view_white_2,
					dp2px(13));

			// Observations are never shown in this tab, even when the reservation has them.
			viewHolder.textViewObs.setVisibility(View.GONE);

			commonConfig(convertView, viewHolder, item);
		}
	}

	/**
	 * Task details dialog; each showDialog call builds a new one and replaces this reference.
	 */
	private Dialog dialog;

	/**
	 * Binds the layout views, builds the date formats and the shared progress dialog; it must run
	 * after setContentView. The formats take the default locale when they are built, which
	 * onCreate sets before calling this.
	 */
	@SuppressLint("SimpleDateFormat")
	private void importAssets()
	{
		spinnerChooseTask = (Button) findViewById(R.id.spinnerChooseTask);
		linearLayoutFilterToReserve = (LinearLayout) findViewById(R.id.linearLayoutFilterToReserve);
		relativeLayoutDuration = (RelativeLayout) findViewById(R.id.relativeLayoutDuration);
		textViewDuration = (TextView) findViewById(R.id.textViewDuration);
		relativeLayoutTime = (RelativeLayout) findViewById(R.id.relativeLayoutTime);
		textViewTime = (TextView) findViewById(R.id.textViewTime);
		imageViewShowFilter = (ImageView) findViewById(R.id.imageViewShowFilter);
		listViewPTReservations = (ListView) findViewById(R.id.listViewPTReservations);
		buttonReserve = (Button) findViewById(R.id.buttonReserve);
		buttonCancel = (Button) findViewById(R.id.buttonCancel);
		editTextNumSocio = (EditText) findViewById(R.id.editTextNumSocio);
		textViewDataSugestoes = (TextView) findViewById(R.id.textViewDataSugestoes);
		imageViewDur = (ImageView) findViewById(R.id.imageViewDur);
		textViewDateFilterPreview = (TextView) findViewById(R.id.textViewDateFilterPreview);
		imageViewShowFilter = (ImageView) findViewById(R.id.imageViewShowFilter);
		// The same preferences store is read again by name before each request to pick up the
		// access token.
		prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
		simpleDateFormatDisplay = new SimpleDateFormat("dd-MM-yyyy HH:mm");
		simpleDateFormatDisplay2 = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		simpleDateFormatDay = new SimpleDateFormat("dd-MM-yyyy");
		// Long form with the full weekday and month names and the literal word "de", used for the
		// day heading.
		simpleDateFormatDay2 = new SimpleDateFormat("EEEE, dd 'de' MMMM 'de' yyyy");
		simpleDateFormatHour = new SimpleDateFormat("HH:mm");
		simpleDateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		simpleDateFormatDataBaseDate = new SimpleDateFormat("yyyy-MM-dd");
		simpleDateFormatDataBaseHour = new SimpleDateFormat("HH:mm:ss");
		// A single non-cancellable progress dialog shared by every request and by toggleButton.
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getString(R.string.VirtualGymPTListOfReservationsActivity_1));



		LayoutUtilities.setLeftDrawable(VirtualGymPTListOfReservationsActivity.this,
				buttonCancel,
				R.drawable.exercise_not_completed_ss,
				dp2px(12));

		// Only looked up here; the tabs are added later by setTabhost.
		tabhost = (TabHost) findViewById(R.id.tabHost2);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Screen size classes 3 and 4 (large and xlarge) are locked to landscape and smaller
		// screens to portrait.
		if ((getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= 3)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.list_pt_reservations);

		try
		{
			// RestClient.lang is split on "_" into language and country, so "pt_PT" gives the
			// pt-PT locale; any failure, such as no underscore, falls back to pt-PT.
			Locale.setDefault(new Locale(RestClient.lang.split("_")[0], RestClient.lang.split("_")[1]));
		}
		catch (Exception e)
		{
			Locale.setDefault(new Locale("pt", "PT"));
		}

		importAssets();

		Bundle b = getIntent().getExtras();

		// With no extras, dataInicio stays null and fk_idTipoTarefa stays null, which sends
		// onCreate down the task-type fetch.
		if(b != null)
		{
			dataInicio = b.getString("dataInicio");
			duracao = b.getInt("duracao");
			// Bundle.getInt gives 0 when the key is missing, so from here the type is 0 rather
			// than null when it was not passed.
			fk_idTipoTarefa = b.getInt("fk_idTipoTarefa");
			idGinasio = b.getString("idGinasio");
			tiposHorario = b.getString("tiposHorario");
			// Only the presence of these keys matters; their values are ignored.
			if(b.containsKey("add"))
			{
				add = true;
			}
			if(b.containsKey("fromCalendar"))
			{
				fromCalendar = true;
			}
			if(b.containsKey("messageDialog"))
			{
				// Shows a message passed in by the caller before anything loads.
				showAlertDialogMessage("", b.getString("messageDialog"), false);
			}
		}

		if(fromCalendar)
		{
			spinnerChooseTask.setVisibility(View.VISIBLE);
			imageViewDur.setVisibility(View.GONE);
			textViewDateFilterPreview.setVisibility(View.GONE);
			imageViewShowFilter.setVisibility(View.GONE);
		}
		else
		{
			spinnerChooseTask.setVisibility(View.GONE);
		}

		// Derives the window end from the start plus the duration, for example "… 10:00:00" plus
		// 45 gives "… 10:45:00".
		Calendar aux = Calendar.getInstance();

		try
		{
			aux.setTime(simpleDateFormatDataBase.parse(dataInicio));
			aux.add(Calendar.MINUTE, duracao);
			dataFim = simpleDateFormatDataBase.format(aux.getTime());
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}




		// Needs dataFim computed above; if either date cannot be parsed, the preview label is
		// hidden.
		setDateFilterLabel();




		// With no task type, the types are fetched first and that callback picks one and reloads;
		// otherwise init runs at once on whatever the static lists in
		// VirtualGymCheckPtAvailability already hold.
		if(fk_idTipoTarefa == null || fk_idTipoTarefa == 0)
			getCalendarAvailabilityConfigurationsForEmployees();
		else
		{
			init();
		}
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.sugested_titles);
	}

	/**
	 * The add-suggestion item shows only in the suggestions tab and only when a task type is set;
	 * tab changes call invalidateOptionsMenu, so this runs again each time.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{

		getMenuInflater().inflate(R.menu.list_of_reservations_menu, menu);
		if(selectedTab.equals("tag1"))
		{
			if (fk_idTipoTarefa != null && fk_idTipoTarefa != 0)
				menu.findItem(R.id.showAddReservation).setVisible(true);
			else
				menu.findItem(R.id.showAddReservation).setVisible(false);

		}
		else
		{
			menu.findItem(R.id.showAddReservation).setVisible(false);
		}


		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Integer id = item.getItemId();

		if (id == R.id.itemChangeOrder)
		{
			// The menu title names the other ordering, the one the next tap will switch to.
			orderByStart = !orderByStart;
			if(orderByStart)
			{
				item.setTitle(getString(R.string.order_by_regist));
			}
			else
			{
				item.setTitle(getString(R.string.order_by_start));
			}
			filterReserves();
		}
		else if (id == R.id.itemFilters)
		{

			// One filter dialog per tab, built on first use and then kept, so what it shows is
			// fixed by the options list when it was built.
			if(selectedTab.equals("tag1"))
			{
				if(filter1 == null)
					filter1 = new FilterBlock();
				filter1.showFilter();
			}
			if(selectedTab.equals("tag2"))
			{
				if(filter2 == null)
					filter2 = new FilterBlock();
				filter2.showFilter();
			}


		}
		else if (id == android.R.id.home)
		{
			finish();
		}
		else if (id == R.id.showAddReservation)
		{

			// Opens the add screen with the current window start, gym, task type and schedule
			// type; onActivityResult reloads when it returns result code 2001.
			Intent editTrainPlanActivity = new Intent(getApplicationContext(), AddReservationActivity.class);
			editTrainPlanActivity.putExtra("getSupportActionBarName", getString(R.string.add_sugestion_label));
			editTrainPlanActivity.putExtra("type", "SUGESTIONS");
			editTrainPlanActivity.putExtra("dataInicio", dataInicio);
			editTrainPlanActivity.putExtra("fk_idGinasio", Integer.parseInt(idGinasio));
			editTrainPlanActivity.putExtra("fk_idTipoTarefa", fk_idTipoTarefa);
			editTrainPlanActivity.putExtra("tiposHorario", tiposHorario);
			startActivityForResult(editTrainPlanActivity, ConstantsNew.PRE_RESERVES_REQUEST_CODE.intValue());


		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Reloads only for the add-suggestion request when it reports 2001.
		if(requestCode == ConstantsNew.PRE_RESERVES_REQUEST_CODE.intValue() && resultCode == 2001)
		{
			update();
		}
	}

	/**
	 * A button used as a task-type chooser; it is shown only when the screen was opened from the
	 * calendar.
	 */
	Button spinnerChooseTask;
	/**
	 * Order matters: configDataSet fills the filter maps that configLayout's filterReserves reads,
	 * and setTabhost adds the tabs only on its first call.
	 */
	private void init()
	{
		configDataSet();
		configLayout();
		configButtons();
		setTabhost();
	}

	/**
	 * Count of overlapping pending reservations found when confirm is tapped; the warning text
	 * shows it.
	 */
	int numberOfConcorrent;

	/**
	 * Rebuilds the filter maps and option buttons from the static durations and states on every
	 * init. Durations is the one selected at first, so the filter dialog opens on it; type 1 is a
	 * checkbox list, 2 the start-hour picker and 3 the end-hour picker.
	 */
	private void configDataSet()
	{
		durationsDesc = new ArrayList<>();
		filterOptionButtonList = new ArrayList<>();
		stateFilters = new HashMap<>();
		durationFilters = new HashMap<>();

		// Duration and state filters are built only when a task type is chosen; filterReserves
		// lets a row through when its duration id or state has no entry.
		if(VirtualGymCheckPtAvailability.durations != null && fk_idTipoTarefa != null && fk_idTipoTarefa != 0)
		{
			for (VirtualGymCheckPtAvailability.Filter duration : VirtualGymCheckPtAvailability.durations)
			{
				durationsDesc.add(duration.descString);
				durationFilters.put(duration.idFiltro, duration);
			}
			filterOptionButtonList.add(new FilterOptionButton(getString(R.string.duracoes), true, VirtualGymCheckPtAvailability.durations, 1));
		}

		if(VirtualGymCheckPtAvailability.states != null && fk_idTipoTarefa != null && fk_idTipoTarefa != 0)
		{
			for (VirtualGymCheckPtAvailability.Filter state : VirtualGymCheckPtAvailability.states)
			{
				stateFilters.put(state.idFiltro, state);
			}
			filterOptionButtonList.add(new FilterOptionButton("Estados", false, VirtualGymCheckPtAvailability.states, 1));
		}
		// Kept in a field so showFilter(true) can jump straight to the start-hour panel.
		initialHourFilter = new FilterOptionButton("Hora Inicial", false, null, 2);
		filterOptionButtonList.add(initialHourFilter);
		filterOptionButtonList.add(new FilterOptionButton("Hora Final", false, null, 3));
	}

	/**
	 * Hides the reserve-by-client controls, removes the list's bottom padding, refreshes the time
	 * labels and runs the first filter pass.
	 */
	private void configLayout()
	{
		linearLayoutFilterToReserve.setVisibility(View.GONE);
		buttonReserve.setVisibility(View.GONE);
		editTextNumSocio.setVisibility(View.GONE);
		buttonReserve.measure(0, 0);
		int buttonReserveHeight = buttonReserve.getMeasuredHeight();
		listViewPTReservations.setPadding(0,0,0,0);


		updateTimeStrings();

		filterReserves();
	}

	/**
	 * Attaches the time, duration, cancel-all and task-chooser listeners; init can run again after
	 * each reload, and the new listeners replace the old ones.
	 */
	private void configButtons()
	{

		// Type 2 moves the window start and keeps the chosen duration.
		relativeLayoutTime.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDateTimePicker(2);
            }
        });

		// Lists durationsDesc, which configDataSet builds in the same order as the static
		// durations, so the tapped index picks the matching Filter.
		relativeLayoutDuration.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymPTListOfReservationsActivity.this);
				builder.setTitle(R.string.VirtualGymPTListOfReservationsActivity_2)
						.setItems(durationsDesc.toArray(new CharSequence[durationsDesc.size()]), new DialogInterface.OnClickListener() {
							@SuppressLint("SetTextI18n")
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// For example picking a 60-minute entry with start "… 10:00:00"
								// sets duracao 60 and dataFim "… 11:00:00", then refilters.
								duracao = VirtualGymCheckPtAvailability.durations.get(which).descInt;
								textViewDuration.setText(String.valueOf(duracao));
								fk_idSessoesPT = VirtualGymCheckPtAvailability.durations.get(which).idFiltro;

								try
								{
									Date dataInicioAux = simpleDateFormatDataBase.parse(dataInicio);
									Calendar aux = Calendar.getInstance();
									aux.setTime(dataInicioAux);
									aux.add(Calendar.MINUTE, duracao);
									dataFim = simpleDateFormatDataBase.format(aux.getTime());

									updateTimeStrings();
								}
								catch (ParseException e)
								{
									e.printStackTrace();
								}

								filterReserves();
							}
						});
				builder.create().show();
			}
		});

		// Counts the pending rows currently visible; the cancel-all dialog (type 2) opens only
		// when there is at least one.
		buttonCancel.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				int number = 0;
				for (Reservation r: reservationsFiltered)
					if(r.state == 2)
						number++;

				if(number > 0)
					showConfirmDialogMessage(getString(R.string.warning), String.format(getString(R.string.VirtualGymPTListOfReservationsActivity_8), number), 2);

			}
		});

		if(fromCalendar)
		{

			// Lists every fetched task type; picking one changes fk_idTipoTarefa and reloads
			// through update. Any exception while building the list, such as allTasks being null,
			// makes the tap do nothing.
			spinnerChooseTask.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ArrayList<String> nomeSpiner = new ArrayList<>();
					try
					{
						for(VirtualGymCheckPtAvailability.Filter f : VirtualGymCheckPtAvailability.allTasks)
						{
							nomeSpiner.add(f.descString);
						}
						AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymPTListOfReservationsActivity.this);
						builder.setTitle("Escolha um tipo de tarefa")
								.setItems(nomeSpiner.toArray(new CharSequence[nomeSpiner.size()]), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										fk_idTipoTarefa = VirtualGymCheckPtAvailability.allTasks.get(which).idFiltro;
										spinnerChooseTask.setText(VirtualGymCheckPtAvailability.allTasks.get(which).descString);
										update();
									}
								});
						builder.create().show();
					} catch (Exception e) {

					}
				}
			});
		}
	}

	/**
	 * Writes the long day heading and the "HH:mm - HH:mm" range; if a parse fails, the text built
	 * so far is kept, so a bad dataFim shows as "10:00 - ".
	 */
	private void updateTimeStrings()
	{
		String horaInicio = "";
		String horaFim = "";

		Date aux;
		try
		{
			aux = simpleDateFormatDataBase.parse(dataInicio);
			textViewDataSugestoes.setText(simpleDateFormatDay2.format(aux));

			horaInicio = simpleDateFormatHour.format(aux);
			aux = simpleDateFormatDataBase.parse(dataFim);
			horaFim = simpleDateFormatHour.format(aux);
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}

		textViewTime.setText(horaInicio + " - " + horaFim);
	}


	/**
	 * Adds two tabs that share the same content view; switching tabs only changes selectedTab,
	 * refilters and rebuilds the menu. setupTabhost keeps this from running twice.
	 */
	public void setTabhost()
	{
	 // now handle hosting tabs
	 if (setupTabhost)
	 {

		 // setup the tabhost
		 tabhost.setup();

		 // create the tabspecs
		 TabHost.TabSpec ts = tabhost.newTabSpec("tag1");

		 // add the content & label to each tab

		 ts.setContent(R.id.tab1);
		 ts.setIndicator(getString(R.string.sugested_titles));
		 tabhost.addTab(ts);


		 ts = tabhost.newTabSpec("tag2");
		 ts.setContent(R.id.tab1);
		 ts.setIndicator(getString(R.string.sugested_titles_confirmed));
		 tabhost.addTab(ts);

		 tabhost.setOnTabChangedListener(new OnTabChangeListener()
		 {
			 @Override
			 public void onTabChanged(String tabId)
			 {
				 // selectedTab must be set before filterReserves, because the filter and the
				 // adapter both branch on it.
				 selectedTab = tabId;
				 filterReserves();
				 invalidateOptionsMenu();
			 }
		 });

		 // only set up once
		 setupTabhost = false;
	 }


	}

	/**
	 * "tag1" is the suggestions tab and "tag2" the confirmed tab; it starts as "tag1" to match the
	 * first tab added.
	 */
	String selectedTab = "tag1";

	/**
	 * Cleared after the first setTabhost, so later init calls do not add the tabs again.
	 */
	private boolean setupTabhost = true;

	/**
	 * Builds a read-only task details dialog from the info_dialog layout, with every action button
	 * hidden. Start comes from data_tarefa plus hora_tarefa in database format and end from
	 * dataFimTarefa; if either fails to parse, the date and hour fields are left unset.
	 */
	private void showDialog(Activity activity, Reservation r) {
		dialog = new Dialog(activity);
		dialog.setCancelable(true);
		dialog.setContentView(R.layout.info_dialog);

		TextView textViewData = (TextView) dialog.findViewById(R.id.textViewData);
		TextView textViewHora = (TextView) dialog.findViewById(R.id.textViewHora);
		TextView textViewTitulo = (TextView) dialog.findViewById(R.id.textViewTitulo);

		LinearLayout linearLayoutTaskDetails = (LinearLayout) dialog.findViewById(R.id.linearLayoutTaskDetails);
		LinearLayout linearLayoutAGDetails = (LinearLayout) dialog.findViewById(R.id.linearLayoutAGDetails);

		LinearLayout linearLayoutCorrect = (LinearLayout) dialog.findViewById(R.id.linearLayoutCorrect);
		linearLayoutCorrect.setPadding(0, 0, 0, 0);

		TextView textViewNomeSocio = (TextView) dialog.findViewById(R.id.textViewNomeSocio);
		TextView textViewNumSocio = (TextView) dialog.findViewById(R.id.textViewNumSocio);
		TextView textViewGestor = (TextView) dialog.findViewById(R.id.textViewGestor);
		TextView textViewStatus = (TextView) dialog.findViewById(R.id.textViewStatus);
		TextView textViewDialog = (TextView) dialog.findViewById(R.id.textViewDialog);
		TextView textViewStatusConfirmacao = (TextView) dialog.findViewById(R.id.textViewStatusConfirmacao);
		Button buttonEditar = (Button) dialog.findViewById(R.id.buttonEditar);
		buttonEditar.setText(R.string.VirtualGymCalendarActivity_13);
		buttonEditar.setBackgroundColor(getResources().getColor(R.color.buttonEditarColor));
		Button buttonFinalizar = (Button) dialog.findViewById(R.id.buttonFinalizar);
		buttonFinalizar.setText(R.string.VirtualGymCalendarActivity_14);
		buttonFinalizar.setBackgroundColor(getResources().getColor(R.color.buttonFinalizarColor));
		Button buttonCancelar = (Button) dialog.findViewById(R.id.buttonCancelar);
		buttonCancelar.setText(R.string.VirtualGymCalendarActivity_15);
		buttonCancelar.setBackgroundColor(getResources().getColor(R.color.buttonCancelarColor));
		Button buttonReOpen = (Button) dialog.findViewById(R.id.buttonReOpen);
		buttonReOpen.setText(R.string.VirtualGymCalendarActivity_16);
		buttonReOpen.setBackgroundColor(getResources().getColor(R.color.buttonFinalizarColor));

		Button buttonEditarAG = (Button) dialog.findViewById(R.id.buttonEditarAG);
		buttonEditarAG.setText(R.string.VirtualGymCalendarActivity_17);
		buttonEditarAG.setBackgroundColor(getResources().getColor(R.color.buttonEditarColor));
		Button buttonDeleteAG = (Button) dialog.findViewById(R.id.buttonDeleteAG);
		buttonDeleteAG.setText(R.string.VirtualGymCalendarActivity_18);
		buttonDeleteAG.setBackgroundColor(getResources().getColor(R.color.buttonCancelarColor));

		Button buttonCheckInquiry = (Button) dialog.findViewById(R.id.buttonCheckInquiry);
		buttonCheckInquiry.setText(R.string.VirtualGymCalendarActivity_33);
		buttonCheckInquiry.setBackgroundColor(getResources().getColor(R.color.grey_button));

		ImageView imageViewSendNotification = (ImageView) dialog.findViewById(R.id.imageViewSendNotification);
		ImageView imageViewClientMenu = (ImageView) dialog.findViewById(R.id.imageViewClientMenu);

		imageViewSendNotification.setVisibility(View.GONE);
		imageViewClientMenu.setVisibility(View.GONE);

		buttonReOpen.setVisibility(View.GONE);
		buttonCheckInquiry.setVisibility(View.GONE);
		buttonEditarAG.setVisibility(View.GONE);
		buttonDeleteAG.setVisibility(View.GONE);

		SimpleDateFormat format1 = new SimpleDateFormat("EEEE ',' dd 'de' MMMM 'de' yyyy");
		SimpleDateFormat format2 = new SimpleDateFormat("HH:mm");

		try
		{
			Calendar start = Calendar.getInstance();
			start.setTime(simpleDateFormatDataBase.parse(r.data_tarefa + " " + r.hora_tarefa));
			Calendar end = Calendar.getInstance();
			end.setTime(simpleDateFormatDataBase.parse(r.dataFimTarefa));

			textViewData.setText(format1.format(start.getTime()));
			textViewHora.setText(format2.format(start.getTime()) + " - " + format2.format(end.getTime()));

		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}


		String textViewTituloStr = r.tipoTarefa;

		// Status 2, 3 and 4 each add a different suffix string to the title; any other number adds
		// nothing.
		int fk_idStatusGlobalTarefas = Integer.parseInt(r.fk_idStatusGlobalTarefas);

		if (fk_idStatusGlobalTarefas == 2)
		{
			textViewTituloStr += getString(R.string.VirtualGymCalendarActivity_19);
		} else if (fk_idStatusGlobalTarefas == 3) {
			textViewTituloStr += getString(R.string.VirtualGymCalendarActivity_21);
		} else if (fk_idStatusGlobalTarefas == 4) {
			textViewTituloStr += getString(R.string.VirtualGymCalendarActivity_20);
		}

		textViewTitulo.setText(textViewTituloStr);


		linearLayoutTaskDetails.setVisibility(View.VISIBLE);
		linearLayoutAGDetails.setVisibility(View.GONE);


		textViewNumSocio.setText(getText(R.string.ordenation_n_socio) + ": " + r.fk_numSocio);
		textViewNumSocio.setTextColor(Color.WHITE);

		// A name of " - " means the server had no name, so the field is hidden.
		if (r.nome.equals(" - ")) {
			textViewNomeSocio.setVisibility(View.GONE);
		} else {
			textViewNomeSocio.setText(r.nome);
		}
		textViewNomeSocio.setTextColor(Color.WHITE);

		textViewGestor.setVisibility(View.GONE);

		textViewStatus.setText(getString(R.string.tarefa_label) + " " + r.estadoTarefa);
		// Strips "rgb(", ")" and spaces from each part, so "rgb(10, 20, 30)" gives "10", "20",
		// "30"; there is no fallback here, so a malformed colour throws.
		String
				red = r.corTarefa.replace("rgb(", "").replace(")", "").split(",")[0].replace(" ", ""),
				g = r.corTarefa.replace("rgb(", "").replace(")", "").split(",")[1].replace(" ", ""),
				b = r.corTarefa.replace("rgb(", "").replace(")", "").split(",")[2].replace(" ", "");

		int color = Color.rgb(Integer.parseInt(red), Integer.parseInt(g), Integer.parseInt(b));

		textViewStatus.setTextColor(color);

		// Fills the dialog text with the stored nickname, or " - " when none is saved.
		textViewDialog.setText(String.format(getString(R.string.VirtualGymCalendarActivity_23), prefs.getString("nickname", " - ")));
		textViewStatusConfirmacao.setVisibility(View.GONE);
		buttonEditar.setVisibility(View.GONE);
		buttonFinalizar.setVisibility(View.GONE);
		buttonCancelar.setVisibility(View.GONE);
		buttonCheckInquiry.setVisibility(View.GONE);
		LinearLayout itemObservacoesLL = (LinearLayout) dialog.findViewById(R.id.itemObservacoesLL);
		itemObservacoesLL.setVisibility(View.GONE);

		dialog.show();
	}

	/**
	 * Fetches the task types this employee can schedule at the current gym. The gym id is found in
	 * two steps: "ginasioActual" holds a gym name, and that name is the key of its id. On success
	 * it rebuilds the static allTasks list and then calls update.
	 */
	private void getCalendarAvailabilityConfigurationsForEmployees()
	{
		progressDialog.show();

		RequestParams params = new RequestParams();

		String nomeGinasio = prefs.getString("ginasioActual", "");
		String idGinasio = prefs.getString(nomeGinasio, "");

		params.put("numFuncionario", prefs.getString("numFuncionario", "0"));
		params.put("fk_idGinasio", idGinasio);

		// The access token is read again from preferences before each request in this screen.
		RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

		RestClient.get("apiTaskSugestions.php?method=getCalendarAvailabilityConfigurationsForEmployees", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response)
			{

				progressDialog.dismiss();
				String stringResponse = "";
				try
				{
					stringResponse = new String(response, "UTF-8");
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
				try
				{
					JSONObject jsonResponse = new JSONObject(stringResponse);
					Integer res = jsonResponse.getInt("successGetCalendarAvailabilityConfigurationsForEmployees");

					if(res == 1)
					{
						VirtualGymCheckPtAvailability.allTasks = new ArrayList<>();


						// A missing "availableTasks" key leaves an empty array, so no task types
						// are added and no default is picked.
						JSONArray availableTasks = new JSONArray();

						if(jsonResponse.has("availableTasks"))
							availableTasks = jsonResponse.getJSONArray("availableTasks");

						for(int i = 0 ; i < availableTasks.length() ; i++) {
							JSONObject row = availableTasks.getJSONObject(i);

							// Substring match: a task is kept when its tiposHorario text contains
							// this screen's tiposHorario.
							if(row.getString("tiposHorario").contains(tiposHorario))
							{
								VirtualGymCheckPtAvailability.allTasks.add(new VirtualGymCheckPtAvailability.Filter(row.getInt("fk_idTipoTarefa"),
										row.getInt("fk_idTipoTarefa"),
										row.getString("descricao"),
										true,
										row.getString("tiposHorario")));


								// The first matching task becomes the chosen type when none was
								// set, and its name goes on the chooser button.
								if(fk_idTipoTarefa == null || fk_idTipoTarefa == 0)
								{
									fk_idTipoTarefa = row.getInt("fk_idTipoTarefa");
									spinnerChooseTask.setText(row.getString("descricao"));
								}
							}
						}

						// With only one task type there is nothing to choose, so the chooser's
						// drawables are removed.
						if(VirtualGymCheckPtAvailability.allTasks.size() == 1)
						{
							spinnerChooseTask.setCompoundDrawables(null, null, null,null);
						}
						update();
					}
					else
					{

						// A non-1 flag shows the server's own title and message.
						showAlertDialogMessage(jsonResponse.getString("title"), jsonResponse.getString("message"), false);
					}
				}
				catch (JSONException e)
				{

					e.printStackTrace();
					showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message), false);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable)
			{
				progressDialog.dismiss();
				showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message), false);
			}
		});

	}

	/**
	 * Reloads the data for the day of dataInicio; if dataInicio cannot be parsed, nothing is
	 * requested.
	 */
	private void update()
	{
		Calendar aux = Calendar.getInstance();

		try
		{
			aux.setTime(simpleDateFormatDataBase.parse(dataInicio));

			int day_of_year = aux.get(Calendar.DAY_OF_YEAR);
			int year = aux.get(Calendar.YEAR);
			getEmployeeAvailability(year, day_of_year);
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Requests the suggestions for a single day and rebuilds the static lists from the response.
	 * It sets the activity result to success first, so a caller sees success even if the screen
	 * closes before the response arrives.
	 */
	private void getEmployeeAvailability(int year, int day)
	{
		Intent returnIntent = getIntent();
		setResult(ConstantsNew.PRE_RESERVES_REQUEST_SUCCESS.intValue(), returnIntent);

		progressDialog.show();

		String s = "" + year + day;
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar c = GregorianCalendar.getInstance();
		// Rebuilds the date from the year and day of year on top of the current time; only the
		// "yyyy-MM-dd" part is sent, as both "inicio" and "fim", so the range is that one day.
		c.set(Calendar.DAY_OF_YEAR, day);
		c.set(Calendar.YEAR, year);
		String firstDayOfWeek = simpleDateFormatDataBaseDate.format(c.getTime());

		RequestParams params = new RequestParams();

		String nomeGinasio = prefs.getString("ginasioActual", "");
		String idGinasio = prefs.getString(nomeGinasio, "");

		// The task type is sent only when one is chosen.
		if(fk_idTipoTarefa != null && fk_idTipoTarefa != 0)
			params.put("fk_idTipoTarefa", fk_idTipoTarefa);

		params.put("fk_idGinasio", idGinasio);
		params.put("tiposHorario", tiposHorario);
		params.put("numFuncionario", prefs.getString("numFuncionario", "0"));
		params.put("inicio", firstDayOfWeek);
		params.put("fim", firstDayOfWeek);

		// Asks the server to include the durations and states lists along with the reservations.
		params.put("getFilters", 1);

		// All five static lists are emptied before the request is sent, so the empty-checks in the
		// response handler always refill durations and states on each load.
		if(VirtualGymCheckPtAvailability.acceptedReservations != null)
		{
			VirtualGymCheckPtAvailability.acceptedReservations.clear();
		}
		else
		{
			VirtualGymCheckPtAvailability.acceptedReservations = new ArrayList<>();
		}

		if(VirtualGymCheckPtAvailability.pendingReservations != null)
		{
			VirtualGymCheckPtAvailability.pendingReservations.clear();
		}
		else
		{
			VirtualGymCheckPtAvailability.pendingReservations = new ArrayList<>();
		}

		if(VirtualGymCheckPtAvailability.rejectedReservations != null)
		{
			VirtualGymCheckPtAvailability.rejectedReservations.clear();
		}
		else
		{
			VirtualGymCheckPtAvailability.rejectedReservations = new ArrayList<>();
		}

		if(VirtualGymCheckPtAvailability.durations != null)
		{
			VirtualGymCheckPtAvailability.durations.clear();
		}
		else
		{
			VirtualGymCheckPtAvailability.durations = new ArrayList<>();
		}

		if(VirtualGymCheckPtAvailability.states != null)
		{
			VirtualGymCheckPtAvailability.states.clear();
		}
		else
		{
			VirtualGymCheckPtAvailability.states = new ArrayList<>();
		}
		RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

		RestClient.get("apiTaskSugestions.php?method=getEmployeeAvailabilityForTaskForEmployee", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response)
			{
				String stringResponse = "";
				try
				{

					stringResponse = new String(response, "UTF-8");
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
				try {
					JSONObject jsonResponse = new JSONObject(stringResponse);
					Integer res = jsonResponse.getInt("successGetEmployeeAvailabilityForTaskForEmployee");

					if (res == 1) {
						List<VirtualGymCheckPtAvailability.Filter> durationsAux = new ArrayList<>();
						JSONArray durationsAuxJsonArray = new JSONArray();
						// Each duration becomes a Filter with duracao as both id and value and
						// block true, so every duration is shown until the user unticks it.
						if (jsonResponse.has("durations") && VirtualGymCheckPtAvailability.durations.isEmpty())
							durationsAuxJsonArray = jsonResponse.getJSONArray("durations");

						for (int i = 0; i < durationsAuxJsonArray.length(); i++) {
							JSONObject row = durationsAuxJsonArray.getJSONObject(i);
							VirtualGymCheckPtAvailability.durations.add(new VirtualGymCheckPtAvailability.Filter(row.getInt("duracao"),
									row.getInt("duracao"),
									row.getString("descricao"),
									true));
						}

						JSONArray allStatesJsonArray = new JSONArray();
						// States keep their id, description and colour text, with block true so
						// all states are shown by default.
						if (jsonResponse.has("allStates") && VirtualGymCheckPtAvailability.states.isEmpty())
							allStatesJsonArray = jsonResponse.getJSONArray("allStates");

						for (int i = 0; i < allStatesJsonArray.length(); i++) {
							JSONObject row = allStatesJsonArray.getJSONObject(i);
							VirtualGymCheckPtAvailability.states.add(new VirtualGymCheckPtAvailability.Filter(row.getInt("idStatusSugestaoTarefa"),
									row.getString("descricao"),
									true,
									row.getString("color")));
						}

						JSONArray reservationsJSONArray = new JSONArray();
						if (jsonResponse.has("reservations"))
							reservationsJSONArray = jsonResponse.getJSONArray("reservations");


						// Each row becomes a Reservation whose end is start plus duracao minutes;
						// for example start 10:00 with 90 gives 11:30, and regist comes from
						// dataAtivacao.
						for (int i = 0; i < reservationsJSONArray.length(); i++) {
							JSONObject row = reservationsJSONArray.getJSONObject(i);

							Date dateAux = dateFormat.parse(row.getString("dataInicio"));
							Date dateAux2 = dateFormat.parse(row.getString("dataAtivacao"));

							int duration = row.getInt("duracao");
							int state = row.getInt("state");

							int idPreReservasPT = row.getInt("id");
							int fk_numSocio = row.getInt("fk_numSocio");
							int fk_numFuncionario = row.getInt("fk_numFuncionario");
							int idRelacaoTipoTarefaDuracao = row.getInt("idDuracao");

							Calendar start = Calendar.getInstance();
							start.setTime(dateAux);

							Calendar end = Calendar.getInstance();
							end.setTime(dateAux);

							end.add(Calendar.MINUTE, duration);

							Calendar regist = Calendar.getInstance();
							regist.setTime(dateAux2);

							Reservation reservation = new Reservation(
									idPreReservasPT,
									regist,
									start,
									end,
									idRelacaoTipoTarefaDuracao,
									duration,
									state,
									fk_numSocio,
									fk_numFuncionario);

							reservation.hasApp = row.getString("hasApp");
							reservation.email = row.getString("email");
							reservation.numeroTelemovel = row.getString("numeroTelemovel");
							reservation.nome = row.getString("nomeSocio");
							// The server may send the text "null" for a missing observation; obs
							// stays null then, which hides the observation link.
							if (row.has("observacoes") && !row.getString("observacoes").equals("null"))
								reservation.obs = row.getString("observacoes");

							reservation.fk_idTarefas = row.getString("fk_idTarefas");
							reservation.fk_idTipoTarefa = row.getString("fk_idTipoTarefa");
							reservation.estadoTarefa = row.getString("estadoTarefa");
							reservation.corTarefa = row.getString("corTarefa");
							reservation.data_tarefa = row.getString("data_tarefa");
							reservation.hora_tarefa = row.getString("hora_tarefa");
							reservation.dataFimTarefa = row.getString("dataFimTarefa");
							reservation.tipoTarefa = row.getString("tipoTarefa");
							reservation.fk_idStatusGlobalTarefas = row.getString("fk_idStatusGlobalTarefas");


							// Buckets by state: 1 and -4 are accepted, 2 pending, anything else
							// rejected; the sort methods merge these buckets back into
							// reservations.
							if (state == 1 || state == -4) {
								VirtualGymCheckPtAvailability.acceptedReservations.add(reservation);
							} else if (state == 2) {
								VirtualGymCheckPtAvailability.pendingReservations.add(reservation);
							} else {
								VirtualGymCheckPtAvailability.rejectedReservations.add(reservation);
							}
						}
						init();
					}
					else
					{
						showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message), false);

					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message), false);
				}
				catch (ParseException e)
				{
					e.printStackTrace();
					showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message), false);
				}
				// The progress dialog is dismissed after every success-path outcome, including the
				// error dialogs above.
				progressDialog.dismiss();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable)
			{
				showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message), false);
				progressDialog.dismiss();
			}
		});
	}

	/**
	 * Sends a JSON post to confirm the suggestion stored in idPreReservasPTToConfirm for the
	 * current employee. toggleButton(false) shows the progress dialog, and both callbacks hide it
	 * again; on a "1" flag it shows the server message and reloads the day.
	 */
	public void confirmReserve()
	{
		toggleButton(false);
		JSONObject jsonInput = new JSONObject();
		try
		{
			jsonInput.put("idSugestaoTarefasClientes", idPreReservasPTToConfirm);
			jsonInput.put("fk_numFuncionarioAtribuidor", prefs.getString("numFuncionario", "0"));
		}
		catch(JSONException e1)
		{
			e1.printStackTrace();
		}

		StringEntity entity=new StringEntity(jsonInput.toString(), "UTF-8");

		RestClient.currentToken = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

		RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiTaskSugestions.php?method=confirmSugestion", entity, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response)
			{
				String stringResponse = "";
				try
				{
					stringResponse = new String(response, "UTF-8");
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
				try
				{
					JSONObject jsonResponse = new JSONObject(stringResponse);
					// The flag is read as a string and then parsed, so the server may send it as
					// either the number 1 or the text "1".
					int res = Integer.parseInt(jsonResponse.getString("successConfirmSugestion"));

					if (res == 1)
					{
						showAlertDialogMessage(jsonResponse.getString("title"), jsonResponse.getString("message"), false);

						update();
					}
					else
					{
						showAlertDialogMessage(jsonResponse.getString("title"), jsonResponse.getString("message"), false);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message), false);
				}
				toggleButton(true);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable)
			{
				showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message), false);
				toggleButton(true);
			}
		});
	}

	/**
	 * Cancels suggestions through one endpoint that always takes an array. With null it sends
	 * every pending id among the visible rows, for example [7,9]; with an id it sends just [id].
	 */
	public void cancelAll(Integer idSugestion)
	{
		toggleButton(false);
		JSONObject jsonInput = new JSONObject();
		JSONArray sugestionsToCancel = new JSONArray();
		for (Reservation r: reservationsFiltered)
		{
			if(r.state == 2)
			{
				sugestionsToCancel.put(r.idReservation);
			}
		}

		try
		{
			if(idSugestion == null)
				jsonInput.put("idSugestion", sugestionsToCancel);
			else
			{
				sugestionsToCancel = new JSONArray();
				sugestionsToCancel.put(idSugestion);
				jsonInput.put("idSugestion", sugestionsToCancel);
			}

		}
		catch(JSONException e1)
		{
			e1.printStackTrace();
		}

		StringEntity entity=new StringEntity(jsonInput.toString(), "UTF-8");

		// A success flag of 1 shows the server message and reloads the day; any error keeps the
		// current data and re-enables after the message.
		RestClient.postJson(getApplicationContext(), Constants.BASE_URL, "apiTaskSugestions.php?method=cancelMultipleSugestions", entity, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response)
			{
				String stringResponse = "";
				try
				{
					stringResponse = new String(response, "UTF-8");
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
				try
				{
					JSONObject jsonResponse = new JSONObject(stringResponse);
					int res = Integer.parseInt(jsonResponse.getString("successCancelMultipleSugestions"));

					if (res == 1)
					{
						showAlertDialogMessage(jsonResponse.getString("title"), jsonResponse.getString("message"), false);

						update();
					}
					else
					{
						showAlertDialogMessage(jsonResponse.getString("title"), jsonResponse.getString("message"), false);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message), false);
				}
				toggleButton(true);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable)
			{
				showAlertDialogMessage(getString(R.string.no_comunication), getString(R.string.no_comunication_message), false);
				toggleButton(true);
			}
		});
	}

	/**
	 * Converts density-independent pixels to pixels, rounding to the nearest value: 13dp at
	 * density 1.5 gives 19.5 + 0.5 = 20px.
	 */
	protected int dp2px(int dp) {
		float scale = this.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}

	/**
	 * Builds a filled oval with a 10px border, used as the coloured state dot; the corner radii
	 * only apply to rectangles, so they have no effect on the oval.
	 */
	public static GradientDrawable drawCircle(int backgroundColor, int borderColor) {
		GradientDrawable shape = new GradientDrawable();
		shape.setShape(GradientDrawable.OVAL);
		shape.setCornerRadii(new float[]{0, 0, 0, 0, 0, 0, 0, 0});
		shape.setColor(backgroundColor);
		shape.setStroke(10, borderColor);
		return shape;
	}

	/**
	 * Only shows or hides the shared progress dialog; it is called around every confirm and cancel
	 * request.
	 */
	public void toggleButton(boolean enable) {
		if (enable) {
			progressDialog.dismiss();

		} else {
			progressDialog.show();
		}
	}

	/**
	 * Shows a dialog that only its OK button can close; OK sets the success result on the original
	 * intent and closes the screen when finish is true.
	 */
	private void showAlertDialogMessage(String title, String message, final Boolean finish) {
		AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymPTListOfReservationsActivity.this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent returnIntent = getIntent();
						setResult(ConstantsNew.PRE_RESERVES_REQUEST_SUCCESS.intValue(), returnIntent);
						if (finish) finish();
					}
				});

		builder.setIcon(android.R.drawable.ic_dialog_alert);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Type 0 asks whether to confirm despite overlaps and adds a neutral button that moves the
	 * window to the selected slot; type 2 asks whether to cancel every visible pending suggestion.
	 * The negative button does nothing.
	 */
	private void showConfirmDialogMessage(String title, String message, final int type) {
		AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymPTListOfReservationsActivity.this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id)
					{
						if(type == 0)
							confirmReserve();
						else if(type == 2)
						{
							cancelAll(null);
						}
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		if(type == 0)
			builder.setNeutralButton(R.string.VirtualGymPTListOfReservationsActivity_12,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id)
						{
							filterReservesConcorrent(null);
						}
					});
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Asks before cancelling one suggestion; yes sends only that reservation's id to cancelAll.
	 */
	private void showCancelDialogMessage(String title, String message, final Reservation item) {
		AlertDialog.Builder builder = new AlertDialog.Builder(VirtualGymPTListOfReservationsActivity.this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id)
					{
						cancelAll(item.idReservation);
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}


	// type = 0 -> data Inicio; type = 1 -> data Fim; otherwise the start is moved and the duration kept
	public void showDateTimePicker(final int type) {
		// Builds a time-only picker; the chosen time is applied to the date of dataInicio, so the
		// window never changes day here.
		final View dialogView = View.inflate(this, R.layout.time_picker, null);
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();

		// Takes year, month and day from the date part of "yyyy-MM-dd HH:mm:ss".
		final int year = Integer.parseInt(dataInicio.split(" ")[0].split("-")[0]);
		final int month = Integer.parseInt(dataInicio.split(" ")[0].split("-")[1]);
		final int day = Integer.parseInt(dataInicio.split(" ")[0].split("-")[2]);

		final TimePicker time_picker = (TimePicker) dialogView.findViewById(R.id.time_picker);
		String data;
		if (type == 0 || type == 2)
			data = dataInicio;
		else
			data = dataFim;

		// setHour and setMinute exist only from API 23, so on older devices the picker opens at
		// its own default time.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			time_picker.setHour(Integer.parseInt(data.split(" ")[1].split(":")[0]));
			time_picker.setMinute(Integer.parseInt(data.split(" ")[1].split(":")[1]));
		}
		time_picker.setIs24HourView(true);

		dialogView.findViewById(R.id.date_time_set).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {

				TimePicker timePicker = (TimePicker) dialogView.findViewById(R.id.time_picker);

				// Calendar months count from zero, so the month parsed from the text is reduced by
				// one.
				Calendar calendar = new GregorianCalendar(year,
						month - 1,
						day, timePicker.getCurrentHour(),
						timePicker.getCurrentMinute());

				String dataInicioAux;
				String dataFimAux;

				simpleDateFormatDataBase.setTimeZone(calendar.getTimeZone());

				if (type == 0)
				{
					dataInicioAux = simpleDateFormatDataBase.format(calendar.getTime());
					dataFimAux = dataFim;
				}
				else if (type == 1)
				{
					dataInicioAux = dataInicio;
					dataFimAux = simpleDateFormatDataBase.format(calendar.getTime());
				}
				else
				{
					dataInicioAux = simpleDateFormatDataBase.format(calendar.getTime());

					// While the duration label still shows the choose-duration placeholder, the
					// end is kept; otherwise the end is the new start plus duracao, so 09:00 with
					// 60 gives 10:00.
					if(textViewDuration.getText().toString().equals(getString(R.string.choose_duration)))
						dataFimAux = dataFim;
					else
					{
						calendar.add(Calendar.MINUTE, duracao);
						dataFimAux = simpleDateFormatDataBase.format(calendar.getTime());
					}
				}



				try
				{
					Date dateStart = simpleDateFormatDataBase.parse(dataInicioAux);
					Date dateEnd = simpleDateFormatDataBase.parse(dataFimAux);

					// The new window is taken only when start is strictly before end; equal or
					// reversed times keep the old window and show a warning.
					if (dateStart.before(dateEnd)) // inicio < fim
					{
						dataInicio = dataInicioAux;
						dataFim = dataFimAux;

						// Setting the start or end by hand changes the duration, so the duration
						// label goes back to the placeholder.
						if(type == 0 || type == 1) // update duration
							textViewDuration.setText(getString(R.string.choose_duration));

						updateTimeStrings();

						long diff = dateEnd.getTime() - dateStart.getTime();
						// The duration is recomputed from the new window: 10:00 to 11:30 gives 90
						// minutes.
						duracao = (int) (diff / (60 * 1000));
					}
					else // inicio >= fim
					{

						alertDialog.dismiss();
						showAlertDialogMessage(getString(R.string.warning), getString(R.string.VirtualGymPTListOfReservationsActivity_9), false);
						return;
					}



				}
				catch (ParseException e)
				{
				}
				// Reached after a valid change or a parse failure; a parse failure keeps the old
				// window but still refilters.
				filterReserves();
				alertDialog.dismiss();

			}
		});
		alertDialog.setView(dialogView);
		alertDialog.show();
	}

	/**
	 * Counts other pending reservations whose time range overlaps r's. The strict before and after
	 * tests mean ranges that only touch, such as 10:00–11:00 and 11:00–12:00, do not count, while
	 * 10:00–11:00 and 10:30–11:30 do, and exact duplicates count through the equals clause.
	 */
	public Integer countNumberOfConcorrentReserves(Reservation r)
	{
		int count = 0;

		boolean add;

		Calendar startTimeAux = Calendar.getInstance();
		startTimeAux.setTime(r.start.getTime());
		Calendar endTimeAux = Calendar.getInstance();
		endTimeAux.setTime(r.end.getTime());

		for (Reservation reservation: reservations)
		{
			Calendar reservationStart = reservation.start;
			Calendar reservationEnd= reservation.end;

			add = ((reservationStart.before(startTimeAux) && reservationEnd.after(startTimeAux)) ||
					(reservationStart.before(endTimeAux) && reservationEnd.after(endTimeAux)) ||
					(startTimeAux.before(reservationStart) && endTimeAux.after(reservationStart))||
					(startTimeAux.before(reservationEnd) && endTimeAux.after(reservationEnd))||
					reservationStart.equals(startTimeAux) && reservationEnd.equals(endTimeAux));

			// Excludes r itself by id and counts only pending (state 2) reservations.
			if(add && r.idReservation != reservation.idReservation && reservation.state == 2) // check if state is pending
				add = true;
			else
				add = false;

			if(add)
			{
				count++;
			}
		}
		return count;
	}

	/**
	 * Moves the window onto the reservation's slot, with null meaning the one chosen for
	 * confirmation. dataInicio, dataFim and duracao change together and the time labels are refreshed.
	 */
	public void filterReservesConcorrent(Reservation r)
	{
		if(r == null)
			r = reservationSelectedToConfirm;

		duracao = (int) ((r.end.getTime().getTime() - r.start.getTime().getTime()) / (1000 * 60));

		dataInicio = simpleDateFormatDataBase.format(r.start.getTime());
		dataFim = simpleDateFormatDataBase.format(r.end.getTime());
		updateTimeStrings();
		setDateFilterLabel();
		filterReserves();
	}

	/**
	 * Merges the buckets as pending, then accepted, then rejected, each sorted in place by
	 * registration time with Reservation.orderByRegist.
	 */
	public void sortByRegist()
	{
		reservations = new ArrayList<>();

		if(VirtualGymCheckPtAvailability.pendingReservations != null)
		{
			Collections.sort(VirtualGymCheckPtAvailability.pendingReservations, Reservation.orderByRegist);
			reservations.addAll(VirtualGymCheckPtAvailability.pendingReservations);
		}

		if(VirtualGymCheckPtAvailability.acceptedReservations != null)
		{
			Collections.sort(VirtualGymCheckPtAvailability.acceptedReservations, Reservation.orderByRegist);
			reservations.addAll(VirtualGymCheckPtAvailability.acceptedReservations);
		}

		if(VirtualGymCheckPtAvailability.rejectedReservations != null)
		{
			Collections.sort(VirtualGymCheckPtAvailability.rejectedReservations, Reservation.orderByRegist);
			reservations.addAll(VirtualGymCheckPtAvailability.rejectedReservations);
		}
	}

	/**
	 * Merges accepted, then pending, then rejected, each sorted in place by start time.
	 */
	public void sortByStart()
	{
		reservations = new ArrayList<>();


		if(VirtualGymCheckPtAvailability.acceptedReservations != null)
		{
			Collections.sort(VirtualGymCheckPtAvailability.acceptedReservations, Reservation.orderByStart);
			reservations.addAll(VirtualGymCheckPtAvailability.acceptedReservations);
		}
		if(VirtualGymCheckPtAvailability.pendingReservations != null)
		{
			Collections.sort(VirtualGymCheckPtAvailability.pendingReservations, Reservation.orderByStart);
			reservations.addAll(VirtualGymCheckPtAvailability.pendingReservations);
		}
		if(VirtualGymCheckPtAvailability.rejectedReservations != null)
		{
			Collections.sort(VirtualGymCheckPtAvailability.rejectedReservations, Reservation.orderByStart);
			reservations.addAll(VirtualGymCheckPtAvailability.rejectedReservations);
		}
	}

	/**
	 * The one refresh path for the list. It rebuilds reservations in the chosen order and keeps
	 * those that overlap [dataInicio, dataInicio + duracao] and pass the tab's state rule and the
	 * duration filter. It also updates the cancel-all button and sets or refreshes the adapter.
	 */
	private void filterReserves()
	{
		boolean init;
		if(reservationsFiltered == null)
		{
			init = true;
			reservationsFiltered = new ArrayList<>();
		}
		else
		{
			init = false;
			reservationsFiltered.clear();
		}

		if(orderByStart)
			sortByStart();
		else
			sortByRegist();

		boolean add;

		Date dateAux = null;

		try
		{

			dateAux = simpleDateFormatDataBase.parse(dataInicio);
		}
		catch (ParseException e)
		{
		}


		Calendar startTimeAux = Calendar.getInstance();
		startTimeAux.setTime(dateAux);
		Calendar endTimeAux = Calendar.getInstance();
		endTimeAux.setTime(dateAux);
		// The window end comes from duracao rather than dataFim, so the duration setters are what
		// decide which rows match.
		endTimeAux.add(Calendar.MINUTE, duracao);

		for (Reservation reservation: reservations)
		{
			Calendar reservationStart = reservation.start;
			Calendar reservationEnd= reservation.end;



			// Same overlap rule as countNumberOfConcorrentReserves: strict overlap, plus an exact
			// match of both start and end.
			add = ((reservationStart.before(startTimeAux) && reservationEnd.after(startTimeAux)) ||
					(reservationStart.before(endTimeAux) && reservationEnd.after(endTimeAux)) ||
					(startTimeAux.before(reservationStart) && endTimeAux.after(reservationStart)) ||
					(startTimeAux.before(reservationEnd) && endTimeAux.after(reservationEnd)) ||
					reservationStart.getTime().equals(startTimeAux.getTime()) && reservationEnd.getTime().equals(endTimeAux.getTime()));


			if(selectedTab.equals("tag1"))
			{
				// In the suggestions tab, a row's state filter, when there is one, must have block
				// true, meaning it is ticked in the filter dialog.
				if(add && (stateFilters.get(reservation.state) == null || stateFilters.get(reservation.state).block))
					add = true;
				else
					add = false;
			}
			else if(selectedTab.equals("tag2"))
			{
				// The confirmed tab keeps only state 1 and ignores the state filters; state -4,
				// though accepted, is not shown here.
				if(add && reservation.state == 1)
					add = true;
				else
					add = false;
			}

			// The duration filter applies in both tabs and looks up the reservation's duration id.
			if(add && (durationFilters.get(reservation.idRelacaoTipoTarefaDuracao) == null || durationFilters.get(reservation.idRelacaoTipoTarefaDuracao).block))
				add = true;
			else
				add = false;


			if(add)
			{
				reservationsFiltered.add(reservation);
			}
		}

		int number = 0;
		for (Reservation r: reservationsFiltered)
		{
			if(r.state == 2)
			{
				number++;
			}
		}
		// Cancel-all is shown only when at least one visible row is pending; INVISIBLE keeps its
		// space in the layout.
		if(number == 0)
			buttonCancel.setVisibility(View.INVISIBLE);
		else
			buttonCancel.setVisibility(View.VISIBLE);


		// The adapter is created on the first pass, the one that created reservationsFiltered, and
		// later passes only notify it.
		if(init)
		{
			customAdapter = new CustomAdapter();
			listViewPTReservations.setAdapter(customAdapter);
		}
		else
		{
			customAdapter.notifyDataSetChanged();
		}

	}


	// filtros



	public class CustomListFilterAdapter extends BaseAdapter {
		/**
		 * Checkbox list for one group of Filter objects; ticks are written to newValue as a
		 * pending choice and reach block only when the dialog is confirmed.
		 */
		private Context context;
		private List<VirtualGymCheckPtAvailability.Filter> listItem;
		private LayoutInflater layoutinflater;

		public CustomListFilterAdapter(Context context, List<VirtualGymCheckPtAvailability.Filter> listItem) {
			this.context = context;
			this.listItem = listItem;
			layoutinflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return listItem.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Inflates a new row on every call without recycling, so each row's listeners are bound to
		 * its own item.
		 */
		@SuppressLint("ViewHolder")
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			final VirtualGymCheckPtAvailability.Filter item = listItem.get(position);

			final ViewHolder listViewHolder = new ViewHolder();
			convertView = layoutinflater.inflate(R.layout.list_item_block_list, parent, false);
			listViewHolder.checkBoxSelect = (CheckBox) convertView.findViewById(R.id.checkBoxSelect);
			listViewHolder.textViewBlockDesc = (TextView) convertView.findViewById(R.id.textViewBlockDesc);

			listViewHolder.textViewBlockDesc.setText(item.descString);
			// Shows the pending choice when there is one, otherwise the value in effect.
			if(item.newValue == null)
			{
				if(item.block)
					listViewHolder.checkBoxSelect.setChecked(true);
				else
					listViewHolder.checkBoxSelect.setChecked(false);
			}
			else
			{
				if(item.newValue)
					listViewHolder.checkBoxSelect.setChecked(true);
				else
					listViewHolder.checkBoxSelect.setChecked(false);
			}

			// Tapping anywhere on the row flips the checkbox, which fires the listener below.
			convertView.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(listViewHolder.checkBoxSelect.isChecked())
						listViewHolder.checkBoxSelect.setChecked(false);
					else
						listViewHolder.checkBoxSelect.setChecked(true);
				}
			});

			// Attached after the initial setChecked, so filling the row does not write newValue.
			listViewHolder.checkBoxSelect.setOnCheckedChangeListener(new OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					item.newValue = isChecked;
				}
			});

			return convertView;
		}

		class ViewHolder {
			CheckBox checkBoxSelect;
			TextView textViewBlockDesc;
		}
	}

	/**
	 * One button in the filter dialog's grid: type 1 shows a checkbox list of filterList, type 2
	 * the start-hour picker and type 3 the end-hour picker.
	 */
	public class FilterOptionButton
	{
		String desc;
		Boolean selected;
		int type = 1;
		int datetype = 1;
		List<VirtualGymCheckPtAvailability.Filter> filterList;

		FilterOptionButton(String desc, Boolean selected, List<VirtualGymCheckPtAvailability.Filter> filterList, int type)
		{
			this.desc = desc;
			this.selected = selected;
			this.filterList = filterList;
			this.type = type;
		}
	}

	/**
	 * Grid of filter option buttons; the selected one is bold, white and disabled, so it cannot be
	 * tapped again.
	 */
	public class CustomGridAdapter extends BaseAdapter {
		private Context context;
		private List<FilterOptionButton> listItem;
		private LayoutInflater layoutinflater;


		public CustomGridAdapter(Context context, List<FilterOptionButton> listItem) {
			this.context = context;
			this.listItem = listItem;
			layoutinflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return listItem.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder listViewHolder;
			final FilterOptionButton item = listItem.get(position);
			if (convertView == null)
			{
				listViewHolder = new ViewHolder();
				convertView = layoutinflater.inflate(R.layout.list_item_block_buttons, parent,false);
				listViewHolder.buttonGridView = (Button) convertView.findViewById(R.id.buttonGridView);
				convertView.setTag(listViewHolder);
			}
			else
			{
				listViewHolder = (ViewHolder) convertView.getTag();
			}
			listViewHolder.buttonGridView.setText(item.desc);
			if(item.selected)
			{
				listViewHolder.buttonGridView.setTextColor(getResources().getColor(R.color.whiteColorLetters));
				listViewHolder.buttonGridView.setTypeface(null, Typeface.BOLD);
				listViewHolder.buttonGridView.setEnabled(false);

			}
			else
			{
				listViewHolder.buttonGridView.setTextColor(getResources().getColor(R.color.lightGrey));
				listViewHolder.buttonGridView.setTypeface(null, Typeface.NORMAL);
				listViewHolder.buttonGridView.setEnabled(true);
			}

			listViewHolder.buttonGridView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					int type = 1;
					List<VirtualGymCheckPtAvailability.Filter> list = null;
					// Matches by description, marks only that button as selected and picks up its
					// type and list. These are the shared option objects, so the choice shows in
					// both tabs' dialogs.
					for(FilterOptionButton filterOptionButton : listItem)
					{
						if(filterOptionButton.desc.equals(item.desc))
						{
							filterOptionButton.selected = true;
							currentFilter = filterOptionButton.desc;
							type = filterOptionButton.type;
							list = filterOptionButton.filterList;
						}
						else
						{
							filterOptionButton.selected = false;
						}
					}
					// filter1 or filter2 is already assigned by the time a button can be tapped,
					// because the grid only exists inside a FilterBlock that has finished
					// construction.
					if(selectedTab.equals("tag1"))
						filter1.changeType(type, list);
					else if(selectedTab.equals("tag2"))
						filter2.changeType(type, list);
					notifyDataSetChanged();
				}
			});
			return convertView;
		}

		class ViewHolder {
			Button buttonGridView;
		}
	}

	/**
	 * Filter dialog with a grid of option buttons above either a checkbox list or a time picker.
	 * Confirm commits pending ticks and refilters; Cancel discards them. Time picker changes are
	 * written straight into dataInicio, dataFim and duracao, so Cancel does not undo them.
	 */
	private class FilterBlock
	{
		CustomListFilterAdapter customListAdapter;
		GridView gv;
		ListView listViewBlock;

		CheckBox checkBoxSelectAll;
		TextView textViewSelectAll;

		LinearLayout linearLayoutSelectAll;
		LinearLayout linearLayoutBlock;
		LinearLayout linearLayoutDateFilter;

		TimePicker timePicker;

		View view;


		android.support.v7.app.AlertDialog dialog;
		public FilterBlock()
		{

			// Screen size in pixels, used to make the dialog full screen and to size the spacer
			// view.
			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int width = size.x;
			int height = size.y;

			android.support.v7.app.AlertDialog.Builder mBuilder = new android.support.v7.app.AlertDialog.Builder(VirtualGymPTListOfReservationsActivity.this);

			final View mView = LayoutInflater.from(VirtualGymPTListOfReservationsActivity.this).inflate(R.layout.disp_filter, null);

			gv = (GridView) mView.findViewById(R.id.gridViewBlock);
			listViewBlock = (ListView) mView.findViewById(R.id.listViewBlock);

			checkBoxSelectAll = (CheckBox) mView.findViewById(R.id.checkBoxSelectAll);
			textViewSelectAll = (TextView) mView.findViewById(R.id.textViewSelectAll);

			linearLayoutSelectAll = (LinearLayout) mView.findViewById(R.id.linearLayoutSelectAll);
			linearLayoutBlock = (LinearLayout) mView.findViewById(R.id.linearLayoutBlock);
			linearLayoutDateFilter = (LinearLayout) mView.findViewById(R.id.linearLayoutDateFilter);

			timePicker = (TimePicker) mView.findViewById(R.id.timePicker);

			view = (View) mView.findViewById(R.id.view);
			List<FilterOptionButton> filterOptionButtonListAux = new ArrayList<>();

			// The confirmed tab leaves out the "Estados" option, since that tab filters by state 1
			// only.
			if(selectedTab.equals("tag1"))
				filterOptionButtonListAux.addAll(filterOptionButtonList);
			else if(selectedTab.equals("tag2"))
			{

				for (FilterOptionButton b : filterOptionButtonList)
				{
					if (!b.desc.equals("Estados"))
						filterOptionButtonListAux.add(b);
				}
			}
			gv.setAdapter(new CustomGridAdapter(VirtualGymPTListOfReservationsActivity.this, filterOptionButtonListAux));


			// Opens on the panel of whichever option is currently selected.
			for (FilterOptionButton b : filterOptionButtonListAux) {
				if (b.selected) {
					changeType(b.type, b.filterList);
					break;
				}
			}

			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
			// The spacer view takes the screen height minus 145dp.
			int newH = height - dp2px(145);
			params.height = newH;
			view.setLayoutParams(params);



			mBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Commits the pending ticks, refilters with the current window, and refreshes
					// the preview label.
					setDateFilterLabel();
					confirm();
					filterReserves();
					if (duracao <= 0)
						showAlertDialogMessage(getString(R.string.warning), getString(R.string.VirtualGymPTListOfReservationsActivity_9), false);
					dialog.dismiss();

				}
			});
			mBuilder.setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					FilterBlock.this.cancel();
					dialog.dismiss();
				}
			});
			mBuilder.setView(mView);
			dialog = mBuilder.create();
			// Sets the window size right after creation, so the dialog fills the screen when
			// shown.
			dialog.getWindow().setLayout(width, height);
		}

		public void showFilter()
		{
			showFilter(false);
		}

		public void showFilter(Boolean fromDuration)
		{
			if(fromDuration)
			{
				// Switches the panel to the start-hour picker, but the grid still highlights the
				// option that was selected before.
				changeType(initialHourFilter.type, initialHourFilter.filterList);
			}

			dialog.show();
		}

		/**
		 * Shows the checkbox list for type 1, or the time picker for types 2 and 3, preset to the
		 * current start or end.
		 */
		public void changeType(final int type, List<VirtualGymCheckPtAvailability.Filter> list)
		{
			if (type == 1) {
				linearLayoutBlock.setVisibility(View.VISIBLE);
				linearLayoutDateFilter.setVisibility(View.GONE);
				setAdapter(list);
			} else {
				linearLayoutBlock.setVisibility(View.GONE);
				linearLayoutDateFilter.setVisibility(View.VISIBLE);
				// The old listener is removed before the picker is preset, so the preset does not
				// fire a change with the previous type.
				timePicker.setOnTimeChangedListener(null);


				String data;
				if (type == 2)
					data = dataInicio;
				else
					data = dataFim;

				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
					timePicker.setHour(Integer.parseInt(data.split(" ")[1].split(":")[0]));
					timePicker.setMinute(Integer.parseInt(data.split(" ")[1].split(":")[1]));
				}

				// The picker only changes the time; the date stays the one in the string it was
				// preset from.
				final int year = Integer.parseInt(data.split(" ")[0].split("-")[0]);
				final int month = Integer.parseInt(data.split(" ")[0].split("-")[1]);
				final int day = Integer.parseInt(data.split(" ")[0].split("-")[2]);

				timePicker.setIs24HourView(true);

				timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {

					@Override
					public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
						Calendar calendar = new GregorianCalendar(year,
								month - 1,
								day, timePicker.getCurrentHour(),
								timePicker.getCurrentMinute());

						simpleDateFormatDataBase.setTimeZone(calendar.getTimeZone());

						String dataInicioAux = null;
						String dataFimAux = null;
						// Type 2 moves the start and type 3 moves the end; the other side stays as
						// it is.
						if (type == 2)
						{
							dataInicioAux = simpleDateFormatDataBase.format(calendar.getTime());
							dataFimAux = dataFim;
						}
						else if (type == 3)
						{
							dataInicioAux = dataInicio;
							dataFimAux = simpleDateFormatDataBase.format(calendar.getTime());
						}

						// Both values are stored on every change without the start-before-end
						// check that showDateTimePicker makes, and duracao is recomputed from the
						// difference.
						try {
							Date dateStart = simpleDateFormatDataBase.parse(dataInicioAux);
							Date dateEnd = simpleDateFormatDataBase.parse(dataFimAux);
							dataInicio = dataInicioAux;
							dataFim = dataFimAux;

							updateTimeStrings();
							long diff = dateEnd.getTime() - dateStart.getTime();
							duracao = (int) (diff / (60 * 1000));
						} catch (ParseException e) {
						}
					}
				});
			}
		}

		/**
		 * Binds a new list adapter and sets the select-all box from block values: when every item
		 * is ticked, size reaches 0 and the box is checked with "remove all"; for example 3 items
		 * with 1 unticked leaves size 1, so the box is unchecked.
		 */
		public void setAdapter(List<VirtualGymCheckPtAvailability.Filter> list)
		{
			customListAdapter = new CustomListFilterAdapter(VirtualGymPTListOfReservationsActivity.this,  list);
			listViewBlock.setAdapter(customListAdapter);

			Integer size = list.size();
			for(VirtualGymCheckPtAvailability.Filter f : list)
			{
				if(f.block)
					size--;
			}

			if(size == 0)
			{
				checkBoxSelectAll.setChecked(true);
				textViewSelectAll.setText(R.string.remove_all);
			}
			else
			{
				checkBoxSelectAll.setChecked(false);
				textViewSelectAll.setText(R.string.select_all);
			}
		}

		/**
		 * Commits every pending tick in the global states and durations lists, whichever panel was
		 * on screen, then clears newValue.
		 */
		public void confirm()
		{
			for(VirtualGymCheckPtAvailability.Filter block : VirtualGymCheckPtAvailability.states)
			{
				if(block.newValue != null)
				{
					if(block.block != block.newValue)
					{
						block.block = block.newValue;
					}
					block.newValue = null;
				}
			}

			for(VirtualGymCheckPtAvailability.Filter block : VirtualGymCheckPtAvailability.durations)
			{
				if(block.newValue != null)
				{
					if(block.block != block.newValue)
					{
						block.block = block.newValue;
					}
					block.newValue = null;
				}
			}
		}

		/**
		 * Drops every pending tick, so block keeps the value it had before the dialog opened.
		 */
		public void cancel()
		{
			for(VirtualGymCheckPtAvailability.Filter block : VirtualGymCheckPtAvailability.states)
			{
				if(block.newValue != null)
				{
					block.newValue = null;
				}
			}

			for(VirtualGymCheckPtAvailability.Filter block : VirtualGymCheckPtAvailability.durations)
			{
				if(block.newValue != null)
				{
					block.newValue = null;
				}
			}
		}
	}
	// fim filtros

	TextView textViewDateFilterPreview;
	/**
	 * Filter dialog for each tab, created on first use by the menu or the filter icon.
	 */
	private FilterBlock filter1;
	private FilterBlock filter2;
	FilterOptionButton initialHourFilter;
	/**
	 * Shows the window as "HH:mm - HH:mm" and hides the preview if a date cannot be parsed. It
	 * also sets the filter icon to open the current tab's dialog on the start-hour panel.
	 */
	private void setDateFilterLabel()
	{
		Date data1;
		try
		{
			data1 = simpleDateFormatDataBase.parse(dataInicio);
			Date data2 = simpleDateFormatDataBase.parse(dataFim);
			textViewDateFilterPreview.setText(simpleDateFormatHour.format(data1) + " - " + simpleDateFormatHour.format(data2));
		}
		catch (ParseException e1)
		{
			textViewDateFilterPreview.setVisibility(View.GONE);
		}

		imageViewShowFilter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(selectedTab.equals("tag1"))
				{
					if(filter1 == null)
						filter1 = new FilterBlock();
					filter1.showFilter(true);
				}
				if(selectedTab.equals("tag2"))
				{
					if(filter2 == null)
						filter2 = new FilterBlock();
					filter2.showFilter(true);
				}
			}
		});
	}
	

}
