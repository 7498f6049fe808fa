/*
 * Binds each member in a list to a card row that shows number, name, type, managers, last entry,
 * status colour and icon, and actions for history, photo zoom, notifications and copying the
 * registration code. The row's manager label or change icon opens a full-screen dialog with one
 * row per manager. When updates are allowed, that row's edit icon starts ManagerUtilities with
 * this adapter as observer. Its onSelectedAreaAndProf callback asks for confirmation, and then
 * changeManager posts the reassignment and reloads the activity's list. The click handlers and the
 * async reply share the dialog fields and the selectedClient, selectedArea and selectedProf
 * fields. filter rebuilds the shown list from the snapshot taken in the constructor.
 */
package com.syrevan.Academia20.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syrevan.Academia20.GenericWebView;
import com.syrevan.Academia20.R;
import com.syrevan.Academia20.VirtualGymListUsersActivity;
import com.syrevan.Academia20.VirtualGymListUsersActivity.ListViewItem;
import com.syrevan.Academia20.lazyImages.ImageLoader;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomListViewUsersAdapter extends BaseAdapter implements ManagerUtilities.Observer {

	public static ArrayList<String> managerOrder;

	/**
	 * The open all-managers dialog, or null once its close label is tapped; fillManagersDialog
	 * draws nothing while it is null.
	 */
	Dialog managerDialog;
	/**
	 * Member whose managers the dialog lists; kept so fillManagersDialog(null) can redraw it after
	 * a server update and the success handler can patch it in place.
	 */
	ListViewItem managerDialogItem;
	/**
	 * List backing the view and passed in by the caller; filter clears and refills this same
	 * object, so the caller's list changes too.
	 */
	private List<ListViewItem> data;
	/**
	 * Copy of every item taken at construction; filter always selects from it, so items added to
	 * data later are never matched.
	 */
	private ArrayList<ListViewItem> arraylist;
	LayoutInflater inflater;

	private int lastPosition = -1;

	Context context;
	
	//Lazy loading
	public ImageLoader imageLoader; 
	private HashMap<Integer, String> arrayOfColor;
	int endValueColor = 50;
	private boolean isUp = true;
	int startValueColor = 90;


	int valueColor = startValueColor;
	int sumValueColor = 20;
	
	/**
	 * Decides whether manager rows get an edit icon; it is read each time fillManagersDialog runs,
	 * so it must be set before the dialog opens.
	 */
	boolean canUpdateManagers = false;

	/**
	 * The context is the Activity, which is later cast back to Activity for zoomPic. Each new
	 * adapter clears the lazy loader's cache, so member photos are fetched again.
	 */
	public CustomListViewUsersAdapter(Activity a, List<ListViewItem> listitems, VirtualGymListUsersActivity virtualGymListUsersActivity) {
		context = a;
		data=listitems;
		
		inflater =(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		//Lazy loading
		this.virtualGymListUsersActivity = virtualGymListUsersActivity;
		imageLoader = new ImageLoader(context.getApplicationContext());
		imageLoader.clearCache();

		arrayOfColor = new HashMap<>();

		// The snapshot is filled after data is assigned, so it holds exactly the items given here.
		arraylist = new ArrayList<>();
		arraylist.addAll(data);
	}

	public void setCanUpdateManagers(boolean canUpdateManagers) {
		this.canUpdateManagers = canUpdateManagers;
	}

	@Override
	public int getCount() {
		// Counts the filtered list, not the snapshot.
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Joins the first gestoresToShow names with two spaces, a dot and two spaces, then draws a
	 * grey circle over each dot. For ["Ana","Rui"] the text is "Ana  .  Rui" and the dot sits at
	 * index 5, the length of "Ana  ." minus one. gestoresToShow must not exceed gestores.size(),
	 * or get throws.
	 */
	private void setManagers(final TextView itemTextViewGestores, final TextView itemTextViewGestoresSeeMore, ListViewItem item, ArrayList<String> gestores, int gestoresToShow){

		ArrayList<Integer> iconPosition = new ArrayList<>();
		String gestoresFinal = "";
		for(int i = 0; i<gestoresToShow; i++){
			if(i==0){
				gestoresFinal = gestoresFinal + gestores.get(i);
			} else {
				gestoresFinal = gestoresFinal + "  ";
				gestoresFinal = gestoresFinal + ".";
				iconPosition.add(gestoresFinal.length()-1);
				gestoresFinal = gestoresFinal + "  ";
				gestoresFinal = gestoresFinal + gestores.get(i);
			}
		}

		// With zero names to show, the label falls back to the no-manager string.
		if(gestoresFinal.equals("")){
			gestoresFinal = context.getString(R.string.no_manager);
		}

		SpannableString ss2 = new SpannableString(gestoresFinal);
		Drawable d;
		// One drawable is shared by every span, with its bounds set once to its intrinsic size.
		d= ContextCompat.getDrawable(context, R.drawable.circle_grey_solid_background_2);
		d.setBounds(0,0,d.getIntrinsicWidth(),d.getIntrinsicHeight());
		if(iconPosition.size()>0){
			for(Integer pos : iconPosition){
				ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
				ss2.setSpan(span, pos, pos + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			}
		}

		// Hidden first because rows are recycled and a previous member's row may have shown it.
		itemTextViewGestoresSeeMore.setVisibility(View.GONE);
		itemTextViewGestores.setText(ss2);
		// The line count is only known after layout, so the check is posted. The text must be
		// multi-line at that point (getView resets it) so wrapping reveals overflow. Two or more
		// lines collapse to one and show "see more"; either way the label ends single-line.
		itemTextViewGestores.post(new Runnable(){
			@Override
			public void run() {
				int numberOfLines = itemTextViewGestores.getLineCount();
				if(numberOfLines>1){
					itemTextViewGestores.setSingleLine(true);
					itemTextViewGestoresSeeMore.setVisibility(View.VISIBLE);
				} else {
					itemTextViewGestores.setSingleLine(true);
				}
			}
		});
	}

	/**
	 * Passing null keeps the previously stored item, which is how the success handler redraws
	 * after a change. It does nothing unless both the dialog and the item are set.
	 */
	private void fillManagersDialog(ListViewItem item){

		//fills the manager on the dialog
		if(item!=null){
			managerDialogItem = item;
		}

		if(managerDialog!=null && managerDialogItem!=null){
			LinearLayout linearLayoutAllManagers = (LinearLayout)managerDialog.findViewById(R.id.linearLayoutAllManagers);
			// Earlier rows are removed so a redraw does not duplicate them.
			linearLayoutAllManagers.removeAllViews();
			final LayoutInflater inflater = LayoutInflater.from(context);
			View filterView;
			int i = 0;
			// Each key is shown as the row's type and compared with the chosen area description on
			// update. Its value is the manager name, and managerNums gives the employee number
			// used for the photo.
			for (final Map.Entry<String, String> entry : managerDialogItem.managers.entrySet()) {
				final String key = entry.getKey();
				String value = entry.getValue();
				final Integer numFuncionario = managerDialogItem.managerNums.get(key);

				filterView = inflater.inflate(R.layout.show_all_managers_row, null);
				TextView itemTextViewType = (TextView)filterView.findViewById(R.id.textView);
				// Recased to first capital, so "MARIA SILVA" becomes "Maria silva"; values of zero
				// or one character are shown as they are.
				if(value.length()<=1){
					itemTextViewType.setText(value);
				} else {
					String firstCapital = value.substring(0, 1).toUpperCase() + value.substring(1).toLowerCase();
					itemTextViewType.setText(firstCapital);
				}
				TextView itemTextViewType2 = (TextView)filterView.findViewById(R.id.textViewType);
				itemTextViewType2.setText(key);
				linearLayoutAllManagers.addView(filterView);

				ImageView imageViewEdit = (ImageView)filterView.findViewById(R.id.imageViewEdit);
				if(canUpdateManagers){
					imageViewEdit.setVisibility(View.VISIBLE);
					imageViewEdit.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							// Records the dialog's member, so the selection callback and
							// changeManager know whose manager is being replaced.
							selectedClient = managerDialogItem;

							// A fresh helper is built on each click; its selection comes back
							// through onSelectedAreaAndProf on this adapter.
							managerUtilities = new ManagerUtilities(context, inflater, CustomListViewUsersAdapter.this);
							managerUtilities.setSpinnerTitleMessage(context.getString(R.string.CustomListViewUsersAdapter_8));
							managerUtilities.getAllEmployees(0, 2, key);

						}
					});
				} else {
					imageViewEdit.setVisibility(View.GONE);
				}

				final ImageView imageView = (ImageView)filterView.findViewById(R.id.imageView);
				// The photo address is built from the employee number; the placeholder shows while
				// the image loads.
				final String imageUrl = "https://cdn.gym-platform.example/platform/images/club/users/employees/" + numFuncionario + ".jpg";
				Picasso.get()
						.load(imageUrl)
						.placeholder(R.drawable.client_manager_padded)
						.into(imageView);
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						LayoutUtilities.zoomPic((Activity) context, imageUrl);
					}
				});

				View viewSeparator = (View)filterView.findViewById(R.id.viewSeparator);
				// Only the last row hides its separator: with three managers, i = 0 and 1 show it
				// and i = 2 hides it.
				viewSeparator.setVisibility(i==managerDialogItem.managers.keySet().size()-1?View.GONE:View.VISIBLE);

				i++;
			}
		}
	}

	/**
	 * Rebinds every view and listener on each call because rows are recycled; the listeners
	 * capture this position's item.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		
		final ListViewItem item = data.get(position);

		if(convertView==null)
			v = inflater.inflate(R.layout.item_list_users_new, null);

		CardView cardView = (CardView)v.findViewById(R.id.cardView);
		// setElevation exists only from API 21.
		if(Build.VERSION.SDK_INT >= 21){
			cardView.setElevation(0);
		}

		ImageView imageViewClientHistory = (ImageView)v.findViewById(R.id.imageViewClientHistory);
		imageViewClientHistory.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent taskHist = new Intent(context, GenericWebView.class);
				taskHist.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The base address can be overridden by the system property academia20.historyUrl;
				// the member number is appended as a query parameter.
				taskHist.putExtra("directUrl", System.getProperty("academia20.historyUrl", "https://club.gym-platform.example/") + "userUtilities/clientTimeline/clientTimeline.php?fk_numSocio=" + item.numSocio +"&types=1&fk_numFuncionarioAtribuidor=1");
				taskHist.putExtra("customBarName", R.string.historico);

				context.startActivity(taskHist);
			}
		});

		ImageView imageUser = (ImageView) v.findViewById(R.id.itemImageViewExercise);
		// The default icon is set before the lazy load, so a recycled row never keeps the previous
		// member's photo.
		imageUser.setImageResource(R.drawable.icon_notification_manager_237_padded);
		imageLoader.DisplayImage(item.image, imageUser);
		imageUser.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LayoutUtilities.zoomPic((Activity)context, item.image);
			}
		});
		ImageView imageViewSendNotification = (ImageView) v.findViewById(R.id.imageViewSendNotification);
		ImageView imageViewChangeManager = (ImageView) v.findViewById(R.id.imageViewChangeManager);
		
		TextView itemTextViewNum = (TextView)v.findViewById(R.id.itemTextViewNum);
		TextView itemTextViewNome = (TextView)v.findViewById(R.id.itemTextViewNome);
		TextView itemTextViewType = (TextView)v.findViewById(R.id.itemTextViewType);

		itemTextViewNum.setText(item.numSocio);
		itemTextViewNome.setText(item.name);
		itemTextViewType.setText(item.tipoSocio);

		final TextView itemTextViewGestores = (TextView)v.findViewById(R.id.itemTextViewGestores);
		final TextView itemTextViewGestoresSeeMore = (TextView)v.findViewById(R.id.itemTextViewGestoresSeeMore);
		LayoutUtilities.setLeftDrawable(context, itemTextViewGestores, R.drawable.client_manager, dp2px(15));

		// Areas whose employee number is 0 are left out of the row label but are still listed in
		// the dialog.
		ArrayList<String> gestores = new ArrayList<>();
		for (String key : item.managers.keySet()) {
			if(item.managerNums.get(key)!=0){
				gestores.add(item.managers.get(key));
			}
		}

		// Reset to multi-line so the posted check in setManagers measures wrapped lines rather
		// than a state left over from recycling.
		itemTextViewGestores.setSingleLine(false);
		setManagers(itemTextViewGestores, itemTextViewGestoresSeeMore, item, gestores, gestores.size());

		// One listener is shared by "see more" and the change icon. Each click builds a new dialog
		// and replaces managerDialog.
		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View view) {

				managerDialog = new Dialog(context, R.style.full_screen_dialog_2);
				managerDialog.setCancelable(true);
				managerDialog.setContentView(R.layout.show_all_managers);
				CardView cardView = (CardView) managerDialog.findViewById(R.id.cardView);
				if(Build.VERSION.SDK_INT >= 21){
					cardView.setElevation(0);
				}

				ImageView imageViewClient = (ImageView)managerDialog.findViewById(R.id.imageViewClient);
				if(!item.image.equals("")){
					Picasso.get()
							.load(item.image)
							.placeholder(R.drawable.icon_notification_manager_237_padded)
							.into(imageViewClient);
				}
				TextView textViewNome = (TextView)managerDialog.findViewById(R.id.textViewNome);
				textViewNome.setText(item.name);
				try{
					// Shortens the name to its first and last words, so "Ana Maria Costa" shows
					// "Ana Costa". An empty first word makes substring throw, and the full name
					// stays.
					String nome[] = item.name.split(" ");
					if(nome.length>1){
						String primeiroNome = nome[0].substring(0, 1) + nome[0].substring(1);
						String ultimoNome = nome[nome.length - 1].substring(0, 1) + nome[nome.length - 1].substring(1);
						textViewNome.setText(primeiroNome + " " + ultimoNome);
					}
				} catch (Exception e){
				}
				TextView textViewNumber = (TextView)managerDialog.findViewById(R.id.textViewNumber);
				textViewNumber.setText(item.tipoSocio + " n\u00ba: " + item.numSocio);
				final TextView textViewStatus = (TextView)managerDialog.findViewById(R.id.textViewStatus);
				if(item.status.length()>1){
					textViewStatus.setText(item.status.substring(0,1).toUpperCase() + item.status.substring(1).toLowerCase());
				} else {
					textViewStatus.setText(item.status);
				}
				if(item.cor!=null){
					try{
						// Expects "rgb(r,g,b)": "rgb(200,30,40)" gives 200, 30, 40. Spaces after
						// the commas or any other parse failure leave the colour unchanged.
						String[] col = item.cor.replace("rgb(","").replace(")","").split(",");
						int red = Integer.parseInt(col[0]);
						int green = Integer.parseInt(col[1]);
						int blue = Integer.parseInt(col[2]);
						textViewStatus.setTextColor(Color.rgb(red, green, blue));
					} catch (Exception e){
					}
				}
				ImageView imageViewClientStatus = (ImageView)managerDialog.findViewById(R.id.imageViewClientStatus);
				// Values 2 to 5 select their own icon; any other value keeps the active icon.
				int icon = R.drawable.cliente_ativo;
				if(item.idStatusClientes.equals(2)){
					icon = R.drawable.cliente_pendente;
				} else if(item.idStatusClientes.equals(3)){
					icon = R.drawable.cliente_suspenso;
				} else if(item.idStatusClientes.equals(4)){
					icon = R.drawable.cliente_sleeper;
				} else if(item.idStatusClientes.equals(5)){
					icon = R.drawable.cliente_inativo;
				}
				imageViewClientStatus.setImageResource(icon);

				// Runs after setContentView so the managers container can be found in the dialog.
				fillManagersDialog(item);

				TextView textViewClose = (TextView)managerDialog.findViewById(R.id.textViewClose);
				textViewClose.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						// Clearing both fields makes a later server reply skip the patch, and
						// fillManagersDialog then draws nothing.
						managerDialog.dismiss();
						managerDialog = null;
						managerDialogItem = null;
					}
				});

				managerDialog.show();

			}
		};

		// Html.fromHtml renders the markup held in the string resource.
		itemTextViewGestoresSeeMore.setText(Html.fromHtml(context.getString(R.string.see_more_label)));
		itemTextViewGestoresSeeMore.setOnClickListener(listener);
		imageViewChangeManager.setOnClickListener(listener);

		TextView itemTextViewDataInscricao = (TextView)v.findViewById(R.id.itemTextViewDataInscricao);
		TextView itemTextViewDataInscricaoDays = (TextView)v.findViewById(R.id.itemTextViewDataInscricaoDays);
		LayoutUtilities.setLeftDrawable(context, itemTextViewDataInscricao, R.drawable.calendar_menu_grey, dp2px(13));
		// Any failure, such as a non-numeric day count or a date not matching the source pattern,
		// falls back to the fixed text with no day count. The month name comes from the default
		// locale and is lowercased.
		try{
			SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			SimpleDateFormat targetFormat = new SimpleDateFormat("dd 'de' MMMM 'de' yyyy");
			int countDays = Integer.parseInt(item.countDays);
			String data = targetFormat.format(sourceFormat.parse(item.dataUltimaEntrada)).toLowerCase();
			itemTextViewDataInscricao.setText(String.format(context.getString(R.string.last_entry_format), data) + " ");
			itemTextViewDataInscricaoDays.setText(String.format(context.getString(R.string.count_days_formated), countDays));
		} catch (Exception e) {
			itemTextViewDataInscricao.setText(R.string.CustomListViewUsersAdapter_7);
			itemTextViewDataInscricaoDays.setText("");
		}
		// The raw registration date is kept as the content description.
		itemTextViewDataInscricao.setContentDescription(item.dataInscricao);
		try{int points = Integer.parseInt(item.ratio);}catch (Exception e){}

		// Rows named "Protegido" have the date text and description blanked, overriding what was
		// set above.
		if(item.name.equals("Protegido")){
			itemTextViewDataInscricao.setText("");
			itemTextViewDataInscricao.setContentDescription("");
		}

		// Counts reachable channels (app, email, phone); the send icon shows only if at least one
		// exists.
		int count = 0;

		if(item.hasApp.equals("1")){
			count = count + 1;
		}

		if(!item.email.equals("")){
			count = count + 1;
		}

		if(!item.telefone.equals("")){
			count = count + 1;
		}

		if(count == 0){
			imageViewSendNotification.setVisibility(View.GONE);
		} else {
			imageViewSendNotification.setVisibility(View.VISIBLE);
		}

		imageViewSendNotification.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The member number is parsed to int only when tapped.
				NotificationsUtilites.chooseNotificationToSend(context, item.email, item.telefone, item.hasApp, Integer.parseInt(item.numSocio));
			}
		});
		
		TextView itemTextViewStatus = (TextView)v.findViewById(R.id.itemTextViewStatus);
		// Same recasing as in the dialog: the first letter is upper case and the rest lower case.
		String status = item.status;
		if(item.status.length()>1){
			status = item.status.substring(0,1).toUpperCase() + item.status.substring(1).toLowerCase();
		}
		itemTextViewStatus.setText(status);
		if(item.cor!=null){
			try{
				String[] col = item.cor.replace("rgb(","").replace(")","").split(",");
				int red = Integer.parseInt(col[0]);
				int green = Integer.parseInt(col[1]);
				int blue = Integer.parseInt(col[2]);
				itemTextViewStatus.setTextColor(Color.rgb(red, green, blue));
			} catch (Exception e){
			}
		}

		ImageView imageViewClientStatus = (ImageView)v.findViewById(R.id.imageViewClientStatus);
		int icon = R.drawable.cliente_ativo;
		if(item.idStatusClientes.equals(2)){
			icon = R.drawable.cliente_pendente;
		} else if(item.idStatusClientes.equals(3)){
			icon = R.drawable.cliente_suspenso;
		} else if(item.idStatusClientes.equals(4)){
			icon = R.drawable.cliente_sleeper;
		} else if(item.idStatusClientes.equals(5)){
			icon = R.drawable.cliente_inativo;
		}
		imageViewClientStatus.setImageResource(icon);

		ImageView imageViewCopyRegCode = (ImageView)v.findViewById(R.id.imageViewCopyRegCode);
		imageViewCopyRegCode.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				try {


					final Dialog customDialog = LayoutUtilities.getCustomDialog(context);


					// The four lists run in parallel, so index i holds the label, background, text
					// colour and listener of button i.
					ArrayList<String> buttonsString = new ArrayList<>();
					ArrayList<Integer> buttonsBackGround = new ArrayList<>();
					ArrayList<String> buttonsTextColor = new ArrayList<>();
					ArrayList<OnClickListener> buttonsListner = new ArrayList<>();

					buttonsString.add(context.getString(R.string.copiar_codigo));
					buttonsBackGround.add(R.drawable.dialog_button_white_background);
					buttonsTextColor.add("#121212");

					buttonsListner.add(new OnClickListener() {
						@Override
						public void onClick(View v) {
							ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
							// The clip has an empty label and carries only the registration code.
							ClipData clip = ClipData.newPlainText("", item.codRegisto);
							clipboard.setPrimaryClip(clip);

							customDialog.dismiss();
						}
					});

					LayoutInflater inflater = LayoutInflater.from(context);
					LayoutUtilities.showMessageDialog(inflater, context.getString(R.string.copy_cod_reg), item.codRegisto, "#b4b4b4", buttonsString, buttonsBackGround, buttonsTextColor, buttonsListner);

				} catch (Exception e){
					e.printStackTrace();
				}
			}
		});
		
		return v;
	}

	/**
	 * With numOrName 0, only an exact, case-insensitive match on the member number is kept.
	 * Otherwise every space-separated term must appear somewhere in the accent-stripped,
	 * lowercased name, in any order. Empty text restores all items.
	 */
	public void filter(String charText, int numOrName, String nickname) {
		charText = charText.toLowerCase(Locale.getDefault());
		if(numOrName!=0){
			// Accents are stripped only in name mode, both here and from each name at the match.
			charText = StringUtils.stripAccents(charText);
		}
		data.clear();
		if (charText.length() == 0) {
			data.addAll(arraylist);
		} 
		else 
		{
			for (ListViewItem lvi : arraylist) 
			{
				if(numOrName==0){
					if (lvi.numSocio.toLowerCase(Locale.getDefault()).equalsIgnoreCase(charText)) 
					{
						data.add(lvi);
					}
				}
				else 
				{
					// A double space yields an empty term; its lookahead (?=.*\Q\E) always
					// matches, so it adds no condition.
					String[] terms = charText.toLowerCase().split(" ");
					//create a pattern, every term must appear somewhere in the name
					StringBuilder ptn = new StringBuilder("^");
					for (String term : terms) 
				    {
				    	// For "silva ana" the pattern is ^(?=.*\Qsilva\E)(?=.*\Qana\E).*$, which
				    	// matches "ana silva".
				    	ptn.append("(?=.*" + Pattern.quote(term) +")");
				    }
					ptn.append(".*$");

					if (StringUtils.stripAccents(lvi.name.toLowerCase()).matches(ptn.toString())) {
						 
					      data.add(lvi);
					}

				}
			}
		}
		// Redraws the view from the refilled list.
		notifyDataSetChanged();
	}

	/**
	 * Rounds to the nearest pixel: 15 dp at density 2.625 gives 39.375 + 0.5 = 39.875, truncated
	 * to 39.
	 */
	protected int dp2px(int i) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (i * scale + 0.5f);
	}


	/**
	 * Supplies the progress dialog and the page reload used after a change.
	 */
	VirtualGymListUsersActivity virtualGymListUsersActivity;

	/**
	 * Set by the edit click and the selection callback, then read later by changeManager; a newer
	 * selection overwrites a pending one.
	 */
	private ListViewItem selectedClient;
	private ManagerUtilities.SpinnerItem selectedArea;
	private ManagerUtilities.Funcionario selectedProf;

	ManagerUtilities managerUtilities;

	/**
	 * Only the combined area-and-employee callback acts; the other observer callbacks do nothing
	 * here.
	 */
	@Override
	public void onSelectedProf(ManagerUtilities.Funcionario prof) {

	}

	@Override
	public void onSelectedArea(ManagerUtilities.SpinnerItem area) {

	}

	@Override
	public void onSelectedAreaAndProf(final ManagerUtilities.SpinnerItem area, final ManagerUtilities.Funcionario pro) {
		// Nothing happens, not even a confirmation, unless both an area and an employee were
		// chosen.
		if(area!=null && pro!=null){
			selectedArea = area;
			selectedProf = pro;

			// The message joins string fragments with the area description, member name and
			// employee name.
			showAlertDialogConfirm(context.getString(R.string.warning), context.getString(R.string.CustomListViewUsersAdapter_9) + selectedArea.desc + context.getString(R.string.CustomListViewUsersAdapter_10) + selectedClient.name  + context.getString(R.string.CustomListViewUsersAdapter_11) + selectedProf.getName() + context.getString(R.string.CustomListViewUsersAdapter_12));


		}

	}

	@Override
	public void genericOperation(ManagerUtilities.SpinnerItem gestor, int action) {

	}

	/**
	 * Not cancellable, so the user must answer: Yes runs changeManager, No only dismisses.
	 */
	private void showAlertDialogConfirm(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);

		builder.setCancelable(false);
		builder.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				changeManager();
			}
		});
		builder.setNegativeButton(R.string.no,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				dialog.dismiss();
			}
		});

		builder.setIcon(android.R.drawable.ic_dialog_alert);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Shows the progress dialog; both the success and the failure callbacks dismiss it. The body
	 * carries the area id, the assigning employee from preferences (empty if absent), the new
	 * responsible employee and a one-element member array.
	 */
	private void changeManager(){

		virtualGymListUsersActivity.progressDialog.showProgressDialog();

		JSONObject jsonInput = new JSONObject();
		try {
			jsonInput.put("fk_idAreaResponsavel", selectedArea.id);

			SharedPreferences prefs = context.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
			jsonInput.put("numFuncionarioAtribuidor", prefs.getString("numFuncionario",""));
			jsonInput.put("numFuncionarioResponsavel", selectedProf.getId());

			JSONArray socios = new JSONArray();
			socios.put(selectedClient.numSocio);

			jsonInput.put("socios", socios);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		StringEntity se = new StringEntity(jsonInput.toString(), "UTF-8");
		// The token comes from the same preferences, with the literal "accessToken" when absent,
		// and is stored in RestClient's static field before the post.
		RestClient.currentToken = context.getSharedPreferences("com.ovg_manager", 0).getString("accessToken", "accessToken");

		RestClient.postJson(context, Constants.BASE_URL, "apiUsers.php?method=updateClientsResponsables", se, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

				String jsonString = "";
				JSONObject jsonResponse;

				jsonString = "";
				try {
					// If decoding fails the string stays empty, and the JSONObject parse below
					// throws into the generic error dialog.
					jsonString = new String(responseBody, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				try {
					jsonResponse =  new JSONObject(jsonString);

					// The key must hold a numeric string; a missing key or non-number throws into
					// the generic error dialog.
					int res = Integer.parseInt(jsonResponse.getString("successUpdateClientsResponsables"));

					String title = context.getString(R.string.CustomListViewUsersAdapter_14);
					String message = "";

					// The server's title and message replace the defaults only when present.
					if(jsonResponse.has("title")){
						title = jsonResponse.getString("title");
					}

					if(jsonResponse.has("message")){
						message = jsonResponse.getString("message");
					}


					if (res == 1) {
						// The change is written into the shown item locally so the open dialog
						// redraws at once. The list is then reloaded from the server.
						// managerDialogItem is null if the dialog was closed before the reply, and
						// then only the list is reloaded.
						if (managerDialogItem != null) {
							for (String key : managerDialogItem.managers.keySet()) {
								// Only the entry whose key equals the chosen area description is
								// patched, with both the number and the name.
								if(key.equals(selectedArea.desc)){
									managerDialogItem.managerNums.put(key, selectedProf.getId());
									managerDialogItem.managers.put(key, selectedProf.getName());
								}
							}
						}
						// Null keeps the current dialog item; if the dialog was closed, this draws
						// nothing.
						fillManagersDialog(null);
						virtualGymListUsersActivity.getCustomersByPage(true, null);


					} else {
						showAlertDialogMessage(title, message, false);
					}

				} catch (Exception e) {
					e.printStackTrace();
					showAlertDialogMessage(context.getString(R.string.CustomListViewUsersAdapter_14), context.getString(R.string.CustomListViewUsersAdapter_16), false);
				}
				// Reached after either branch and after the catch, so the progress dialog closes
				// on every successful HTTP reply.
				virtualGymListUsersActivity.progressDialog.dismissProgressDialog();

			}


			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				showAlertDialogMessage(context.getString(R.string.CustomListViewUsersAdapter_14), context.getString(R.string.CustomListViewUsersAdapter_16), false);
				virtualGymListUsersActivity.progressDialog.dismissProgressDialog();
			}
		});

	}


	/**
	 * With update true, OK reloads the list; every call in this adapter passes false, so OK only
	 * closes the dialog.
	 */
	private void showAlertDialogMessage(String title, String message, final boolean update) {
		android.app.AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);

		builder.setCancelable(false);
		builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				if(update){
					virtualGymListUsersActivity.getCustomersByPage(true, null);
				}
			}
		});
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}


}
