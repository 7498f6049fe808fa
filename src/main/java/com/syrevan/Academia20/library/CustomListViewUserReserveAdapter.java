/*
 * Shows a host screen's class-reservation entries as card rows in a list and runs the row actions
 * against the group-classes API. Each entry's typereturn ("reservas", "pre-reservas",
 * "lista-espera" or "reservas-live") decides which buttons a row shows and which one becomes its
 * main action. filter rebuilds the displayed list items from the full copy arraylist. The block,
 * unblock and remove methods post JSON through RestClient with the stored access token. When a
 * response carries a status outside 200–299, they save the pending request in the *ToReload fields
 * and ask AccessTokenUtilities for a new token, and onTokenChange later resumes or ends the
 * session. The adapter casts context to VirtualGymDetailsGroupClasses_ClassesSector to report
 * changes, so it only works inside that activity.
 */
package com.syrevan.Academia20.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.syrevan.Academia20.R;
import com.syrevan.Academia20.VirtualGymCalendarActivity;
import com.syrevan.Academia20.VirtualGymDetailsGroupClasses_ClassesSector;
import com.syrevan.Academia20.VirtualGymMainLoginActivity;
import com.syrevan.Academia20.lazyImages.ImageLoader;
import com.syrevan.Academia20.library.tokenObserver.AccessTokenUtilities;
import com.syrevan.Academia20.library.tokenObserver.Subject;
import com.syrevan.Academia20.library.tokenObserver.TokenObserver;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as a TokenObserver only when a request needs a token refresh. The
 * ManagerUtilities.Observer callbacks exist so the adapter can be passed to ManagerUtilities for
 * the client menu.
 */
public class CustomListViewUserReserveAdapter extends BaseAdapter implements TokenObserver, ManagerUtilities.Observer{

	Context context;
	LayoutInflater inflater;
	/**
	 * The list the ListView shows. It is the same list object the constructor receives, not a
	 * copy, so filter's clear and add calls also change the caller's list.
	 */
	public List<VirtualGymDetailsGroupClasses_ClassesSector.ClassReserveItem> items;
	/**
	 * Full set of entries, copied once at construction. filter reads from it, and successful
	 * removals delete from it as well as from items so a later filter does not bring a removed
	 * entry back.
	 */
	public ArrayList<VirtualGymDetailsGroupClasses_ClassesSector.ClassReserveItem> arraylist;
	public ImageLoader imageLoader;
	/**
	 * A single loading dialog shared by every server action. The action methods reuse it while it
	 * is showing and create a new one otherwise.
	 */
	public ProgressDialog progressDialog;
	private HashMap<Integer, Integer> arrayOfPresence;
	/**
	 * Set only when a response asks for a token refresh. It holds the AccessTokenUtilities
	 * singleton this adapter registered with.
	 */
	private Subject mAccessTokenUtilities;
	/**
	 * Code of the request to resend after a token refresh: 1 block, 2 remove pre-reservation, 3
	 * remove reservation, 4 remove waiting-list entry, 5 unblock. It stays null while nothing is
	 * pending, and onTokenChange resets it to null.
	 */
	private Integer requestToReload = null;
	/**
	 * Block and unblock arguments and target views saved with requestToReload, so the interrupted
	 * request can be rebuilt after a token refresh.
	 */
	private String numSocioToReload;
	private Integer numDiasToReload;
	private TextView tToReload;
	private ImageView bToReload;
	private ImageView b2ToReload;
	/**
	 * Entry whose removal, block or unblock request was interrupted by a token refresh.
	 * onTokenChange passes it to the matching remove method.
	 */
	private VirtualGymDetailsGroupClasses_ClassesSector.ClassReserveItem itemToReload;
	public int size;
	private int lastPosition = -1;

	View lastView;
	View lastViewObs;
	public String textViewPreenchida;

	/**
	 * Dialog created lazily the first time any row needs the overflow menu, and then shared by all
	 * rows.
	 */
	Dialog customDialog;
	/*
	* 1 - bloquear
	* 2 - remover pre-reserva
	* 3 - remover reserva
	* 4 - remover lista de espera
	* 5 - desbloquear
	* */

	public CustomListViewUserReserveAdapter(Activity context, ArrayList<VirtualGymDetailsGroupClasses_ClassesSector.ClassReserveItem> items){
		// All setup happens in _constructor, which can also be called again to rebind the adapter
		// to another activity and list.
		_constructor(context,items);
	}

	/**
	 * Must run before getView, because it sets the inflater, the image loader and the arraylist
	 * snapshot that filter depends on.
	 */
	public void _constructor(Activity context, ArrayList<VirtualGymDetailsGroupClasses_ClassesSector.ClassReserveItem> items){
		this.context = context;
		this.items = items;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new ImageLoader(context.getApplicationContext());
		size = size;
		arrayOfPresence = new HashMap<Integer, Integer>();
		arraylist = new ArrayList<VirtualGymDetailsGroupClasses_ClassesSector.ClassReserveItem>();
		// Copies the entries as they are now. Entries added later to the caller's list do not
		// reach filter unless _constructor runs again.
		arraylist.addAll(items);

		lastView = null;
		lastViewObs = null;
	}

	@Override
	public int getCount() {
		// Counts only the filtered entries, so rows hidden by filter never reach getView.
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// Rows are not looked up through getItem or getItemId: one returns null and the other 0.
		// Callers reach the entries through getItems() or the public lists.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public List<VirtualGymDetailsGroupClasses_ClassesSector.ClassReserveItem> getItems(){
		return items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi=convertView;

		final VirtualGymDetailsGroupClasses_ClassesSector.ClassReserveItem item = items.get(position);

		// A new layout is inflated on each call instead of reusing convertView. Every visibility,
		// image and listener below is therefore set on a blank row, and no state carries over from
		// another position.
		vi = inflater.inflate(R.layout.item_list_user_reserve, null);
		vi.setEnabled(true);

			LinearLayout linearLayoutDuration = (LinearLayout) vi.findViewById(R.id.linearLayoutDuration);
			// The duration section is hidden on every row of this list.
			linearLayoutDuration.setVisibility(View.GONE);

			ImageView itemImageViewClientOptions = (ImageView) vi.findViewById(R.id.itemImageViewClientOptions);
			// The options icon opens ManagerUtilities' client menu for this member. It uses the
			// shortened name and the capitalised status built in this listener.
			itemImageViewClientOptions.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Any failure while building the menu arguments is swallowed, so a bad entry
					// just opens no menu. One example is a numSocio that Integer.parseInt rejects.
					try {
						//set nome
						String nome = item.nome;
						try {
							// Keeps only the first and last words of the name. For example, "Ana
							// Maria Costa" splits into 3 words and becomes "Ana Costa". A one-word
							// name stays unchanged.
							String[] nomeSplit = item.nome.split(" ");
							if (nomeSplit.length > 1) {
								String primeiroNome = nomeSplit[0].substring(0, 1) + nomeSplit[0].substring(1);
								String segundoNome = nomeSplit[nomeSplit.length - 1].substring(0, 1) + nomeSplit[nomeSplit.length - 1].substring(1);
								nome = primeiroNome + " " + segundoNome;
							}
						} catch (Exception e2) {
							//
						}
						String descStatusCliente;
						// Rewrites the status in sentence case, for example "ATIVO" becomes
						// "Ativo". A status of 0 or 1 characters is used as it is.
						if (item.descStatusCliente.length() > 1) {
							descStatusCliente = item.descStatusCliente.substring(0, 1).toUpperCase() + item.descStatusCliente.substring(1).toLowerCase();
						} else {
							descStatusCliente = item.descStatusCliente;
						}
						ManagerUtilities managerUtilities = new ManagerUtilities(context, inflater, CustomListViewUserReserveAdapter.this);
						managerUtilities.showClientMenu(Integer.parseInt(item.numSocio),
								nome, item.tipoSocio, item.fk_idStatusClientes, descStatusCliente, item.corStatusCliente);
					} catch (Exception e){

					}
				}
			});

			TextView textViewNSocio = (TextView) vi.findViewById(R.id.textViewNSocio);
			textViewNSocio.setText(item.numSocio);
			// Rows whose numSocio equals "1000000" hide the member number here, and also the
			// status text, status icon and first separator below.
			textViewNSocio.setVisibility(item.numSocio.equals("1000000") ? View.GONE : View.VISIBLE);
			TextView itemTextViewNome = (TextView) vi.findViewById(R.id.itemTextViewNome);
			String nome = item.nome;
			// The same first-and-last-word shortening as the menu listener, skipped for the
			// "1000000" rows. A null or odd name leaves nome as given, because the exception is
			// caught.
			if(!item.numSocio.equals("1000000")){
				try {
					String[] nomeSplit = item.nome.split(" ");
					if (nomeSplit.length > 1) {
						String primeiroNome = nomeSplit[0].substring(0, 1) + nomeSplit[0].substring(1);
						String segundoNome = nomeSplit[nomeSplit.length - 1].substring(0, 1) + nomeSplit[nomeSplit.length - 1].substring(1);
						nome = primeiroNome + " " + segundoNome;
					}
				} catch (Exception e2){
					//
				}
			}
			itemTextViewNome.setText(nome);


			final TextView itemTextViewStatus = (TextView) vi.findViewById(R.id.itemTextViewStatus);
			itemTextViewStatus.setVisibility(item.numSocio.equals("1000000") ? View.GONE : View.VISIBLE);
			String status = item.descStatusCliente;
			if (item.descStatusCliente.length() > 1) {
				status = item.descStatusCliente.substring(0, 1).toUpperCase() + item.descStatusCliente.substring(1).toLowerCase();
			}
			itemTextViewStatus.setText(status);
			if (item.corStatusCliente != null) {
				try {
					// Reads a colour written as "rgb(r,g,b)". For example, "rgb(12,34,56)" loses
					// its "rgb(" and ")" and splits into 12, 34 and 56 for Color.rgb. A value that
					// fails to parse keeps the layout's default text colour.
					String[] rgb = item.corStatusCliente.replace("rgb(", "").replace(")", "").split(",");
					int r = Integer.parseInt(rgb[0]);
					int g = Integer.parseInt(rgb[1]);
					int b = Integer.parseInt(rgb[2]);
					itemTextViewStatus.setTextColor(Color.rgb(r, g, b));

				} catch (Exception e) {
					//
				}
			}

			// Runs after the row is laid out. measure(0, 0) gives the status label's natural
			// width. The name then gets that width plus 31dp of right padding, so a long name
			// wraps before it runs under the status label.
			itemTextViewStatus.post(new Runnable() {
				@Override
				public void run() {
					itemTextViewStatus.measure(0, 0);       //must call measure!
					int widht = itemTextViewStatus.getMeasuredWidth() + LayoutUtilities.dp2px(context, 31);
					Log.d("RESTCLIENT", "widht: " + widht);
					itemTextViewNome.setPadding(0, 0, widht, 0);
				}
			});

			ImageView imageViewClientStatus = (ImageView) vi.findViewById(R.id.imageViewClientStatus);
			imageViewClientStatus.setVisibility(item.numSocio.equals("1000000") ? View.GONE : View.VISIBLE);
			// Picks the status icon from fk_idStatusClientes: 2 pending, 3 suspended, 4 sleeper, 5
			// inactive. Any other value keeps the active icon.
			int res = R.drawable.cliente_ativo;
			if (item.fk_idStatusClientes.equals(2)) {
				res = R.drawable.cliente_pendente;
			} else if (item.fk_idStatusClientes.equals(3)) {
				res = R.drawable.cliente_suspenso;
			} else if (item.fk_idStatusClientes.equals(4)) {
				res = R.drawable.cliente_sleeper;
			} else if (item.fk_idStatusClientes.equals(5)) {
				res = R.drawable.cliente_inativo;
			}
			imageViewClientStatus.setImageResource(res);

			ImageView imageViewSeparator1 = (ImageView) vi.findViewById(R.id.imageViewSeparator1);
			imageViewSeparator1.setVisibility(item.numSocio.equals("1000000") ? View.GONE : View.VISIBLE);

			TextView textViewDateReg = (TextView) vi.findViewById(R.id.textViewDateReg);
			try {
				// Turns the registration timestamp into a short weekday plus a date in the
				// R.string.date1 pattern. With an English default locale, a Monday gives "M" +
				// "on" + "., ", then the lower-cased date. If the timestamp does not match the
				// database pattern, the raw text is shown.
				SimpleDateFormat simpleDateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				SimpleDateFormat simpleDateFormatDisplay1 = new SimpleDateFormat("EEEE");
				SimpleDateFormat simpleDateFormatDisplay2 = new SimpleDateFormat(context.getString(R.string.date1), LayoutUtilities.getLocale());
				Date inicio = simpleDateFormatDataBase.parse(item.data_registo);
				String s1 = simpleDateFormatDisplay1.format(inicio).substring(0, 1).toUpperCase() + simpleDateFormatDisplay1.format(inicio).substring(1, 3).toLowerCase() + "., ";
				String s2 = simpleDateFormatDisplay2.format(inicio).toLowerCase();
				textViewDateReg.setText(s1 + s2);
			} catch (ParseException e) {
				textViewDateReg.setText(item.data_registo);
			}

		final ImageView buttonBlock = (ImageView) vi.findViewById(R.id.buttonBlock);
		final ImageView buttonUnBlock = (ImageView) vi.findViewById(R.id.buttonUnBlock);
		final ImageView buttonRemove = (ImageView) vi.findViewById(R.id.buttonRemove);
		ImageView buttonConfirm = (ImageView) vi.findViewById(R.id.buttonConfirm);
		final TextView textBlock = (TextView) vi.findViewById(R.id.textBlock);
		final ImageView imageViewBlock = (ImageView) vi.findViewById(R.id.imageViewBlock);
		final ImageView checkBoxGroupClasses = (ImageView) vi.findViewById(R.id.checkBoxGroupClasses);
		final TextView checkBoxGroupClassesLabel = (TextView) vi.findViewById(R.id.checkBoxGroupClassesLabel);
		final ImageView imageViewCheckBoxGroupClasses = (ImageView) vi.findViewById(R.id.imageViewCheckBoxGroupClasses);
		View imageViewOpenSeparator = vi.findViewById(R.id.imageViewOpenSeparator);
		ImageView imageViewObs = (ImageView) vi.findViewById(R.id.imageViewObs);
		final LinearLayout linearLayoutButtons = (LinearLayout) vi.findViewById(R.id.linearLayoutButtons);


		imageViewObs.setVisibility(View.GONE);
		imageViewObs.setOnClickListener(null);
		// The notes icon is shown only for a non-empty note that is not the text "null". Tapping
		// it shows the note in a dismissable dialog.
		if(item.obs != null){
			if(!item.obs.equals("") && !item.obs.equals("null")){
				imageViewObs.setVisibility(View.VISIBLE);
				imageViewObs.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AlertDialog.Builder builderAux = new AlertDialog.Builder(context);
						builderAux.setMessage(item.obs);
						builderAux.setCancelable(true);

						builderAux.setPositiveButton(
								"OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
									}
								});

						AlertDialog alertAux = builderAux.create();
						alertAux.show();
					}
				});
			}
		}

		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Date dataActual = new Date();
		dateFormat.format(dataActual);
		// The string "null" in dataBloqueioPreReservasMobile means the member has no
		// pre-reservation block. The unblock request writes this same value back.
		if(!item.dataBloqueioPreReservasMobile.equals("null")){
			Date dataFimBloqueio = null;
			try {
				dataFimBloqueio = dateFormat.parse(item.dataBloqueioPreReservasMobile);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// A block counts as active only while now is before the stored end date, parsed as
			// midnight of that day. An active block shows the block notice and the unblock button.
			// Otherwise the row offers the block button.
			if(dataActual.before(dataFimBloqueio)){
				textBlock.setVisibility(View.VISIBLE);
				imageViewBlock.setVisibility(View.VISIBLE);
				try {
					SimpleDateFormat simpleDateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd");
					SimpleDateFormat simpleDateFormatDisplay1 = new SimpleDateFormat("EEEE");
					SimpleDateFormat simpleDateFormatDisplay2 = new SimpleDateFormat("dd 'de' MMM");
					Date inicio = simpleDateFormatDataBase.parse(item.dataBloqueioPreReservasMobile);
					// Builds the end-date text like the registration date, but with the weekday
					// fully lower-cased and a fixed "dd 'de' MMM" pattern. The result fills the
					// R.string.CustomListViewUserReserveAdapter_1 template.
					String s1 = simpleDateFormatDisplay1.format(inicio).substring(0, 1).toLowerCase() + simpleDateFormatDisplay1.format(inicio).substring(1, 3).toLowerCase() + "., ";
					String s2 = simpleDateFormatDisplay2.format(inicio).toLowerCase();
					textBlock.setText(String.format(context.getString(R.string.CustomListViewUserReserveAdapter_1),s1 + s2));
				} catch (ParseException e) {

				}
				buttonBlock.setVisibility(View.GONE);
				buttonUnBlock.setVisibility(View.VISIBLE);
			} else {
				textBlock.setVisibility(View.GONE);
				imageViewBlock.setVisibility(View.GONE);
				buttonBlock.setVisibility(View.VISIBLE);
				buttonUnBlock.setVisibility(View.GONE);
			}
		} else {
			textBlock.setVisibility(View.GONE);
			imageViewBlock.setVisibility(View.GONE);
			buttonBlock.setVisibility(View.VISIBLE);
			buttonUnBlock.setVisibility(View.GONE);
		}

		// Shows the current presence state: confirmed (confirmadPorProf == 1) or not. "reservas"
		// rows get the small icon on a coloured circle, and other types get the white icon
		// variant.
		if(item.confirmadPorProf == 1){
			checkBoxGroupClassesLabel.setText(R.string.CustomListViewUserReserveAdapter_2);
			imageViewCheckBoxGroupClasses.setImageResource(R.drawable.confirmada);
			if(item.typereturn.equals("reservas")){
				checkBoxGroupClasses.setImageResource(R.drawable.rejeitar_presenca_18);
				checkBoxGroupClasses.setBackgroundResource(R.drawable.circle_green_3);
			} else {
				checkBoxGroupClasses.setImageResource(R.drawable.rejeitar_presenca_branco);
			}
		} else {
			checkBoxGroupClassesLabel.setText(R.string.CustomListViewUserReserveAdapter_3);
			imageViewCheckBoxGroupClasses.setImageResource(R.drawable.nao_confirmada);
			if(item.typereturn.equals("reservas")){
				checkBoxGroupClasses.setImageResource(R.drawable.conf_presenca_18);
				checkBoxGroupClasses.setBackgroundResource(R.drawable.circle_white);
			} else {
				checkBoxGroupClasses.setImageResource(R.drawable.conf_presenca_branco);
			}
		}
		// Flips confirmadPorProf on the entry itself and redraws the three presence views to
		// match. No request is sent from here; the host receives the changed item through
		// updateConfirmationStatusOfReserv, and setConfirmationButton refreshes the host's confirm
		// button.
		checkBoxGroupClasses.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(item.confirmadPorProf == 1){
					item.confirmadPorProf = 0;
					checkBoxGroupClassesLabel.setText(R.string.CustomListViewUserReserveAdapter_3);
					imageViewCheckBoxGroupClasses.setImageResource(R.drawable.nao_confirmada);
					if(item.typereturn.equals("reservas")){
						checkBoxGroupClasses.setImageResource(R.drawable.conf_presenca_18);
						checkBoxGroupClasses.setBackgroundResource(R.drawable.circle_white);
					} else {
						checkBoxGroupClasses.setImageResource(R.drawable.conf_presenca_branco);
					}
				} else {
					item.confirmadPorProf = 1;
					checkBoxGroupClassesLabel.setText(R.string.CustomListViewUserReserveAdapter_2);
					imageViewCheckBoxGroupClasses.setImageResource(R.drawable.confirmada);
					if(item.typereturn.equals("reservas")){
						checkBoxGroupClasses.setImageResource(R.drawable.rejeitar_presenca_18);
						checkBoxGroupClasses.setBackgroundResource(R.drawable.circle_green_3);
					} else {
						checkBoxGroupClasses.setImageResource(R.drawable.rejeitar_presenca_branco);
					}
				}
				((VirtualGymDetailsGroupClasses_ClassesSector)context).updateConfirmationStatusOfReserv(item);
				((VirtualGymDetailsGroupClasses_ClassesSector)context).setConfirmationButton();
			}
		});

		ImageView itemImageViewExercise = (ImageView) vi.findViewById(R.id.itemImageViewExercise);
		final ImageView imageViewEntDate = (ImageView) vi.findViewById(R.id.imageViewEntDate);
		final TextView itemTextViewEntDate = (TextView) vi.findViewById(R.id.itemTextViewEntDate);
		final TextView itemTextViewFuncionarioAtribuidor = (TextView) vi.findViewById(R.id.itemTextViewFuncionarioAtribuidor);
		ImageView imageViewFunc = (ImageView) vi.findViewById(R.id.imageViewFunc);
		ImageView imageViewFuncSeparator = (ImageView) vi.findViewById(R.id.imageViewFuncSeparator);
		TextView itemTextViewClassSubscription = (TextView) vi.findViewById(R.id.itemTextViewClassSubscription);
		ImageView imageViewSendNotification = (ImageView) vi.findViewById(R.id.imageViewSendNotification);

			// Offers block lengths in a list dialog. Choices 0, 1 and 2 block for 7, 15 and 30
			// days, and choice 3 closes the dialog. The row views are passed along so the request
			// can update this row in place.
			buttonBlock.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(R.string.CustomListViewUserReserveAdapter_4);
					builder.setItems(new CharSequence[]
									{context.getString(R.string.CustomListViewUserReserveAdapter_5),
											context.getString(R.string.CustomListViewUserReserveAdapter_6),
											context.getString(R.string.CustomListViewUserReserveAdapter_7),
											context.getString(R.string.cancel_label)},
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// The 'which' argument contains the index position
									// of the selected item

									switch (which){
										case 0:
											bloquearClienteServico(item.numSocio, 7,imageViewBlock, textBlock, buttonBlock, buttonUnBlock, item);
											break;
										case 1:
											bloquearClienteServico(item.numSocio, 15,imageViewBlock, textBlock, buttonBlock, buttonUnBlock, item);
											break;
										case 2:
											bloquearClienteServico(item.numSocio, 30,imageViewBlock, textBlock, buttonBlock, buttonUnBlock, item);
											break;
										case 3:
											dialog.cancel();
											break;
									}
								}
							});
					AlertDialog dialogAux = builder.create();
					dialogAux.show();
				}
			});

			buttonUnBlock.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					desBloquearClienteServico(item.numSocio, imageViewBlock, textBlock, buttonBlock, buttonUnBlock, item);
				}
			});
			// An empty entryDate hides the entry line and its icon. Otherwise the timestamp is
			// formatted like the registration date, and the raw text is kept if parsing fails.
			if(item.entryDate.equals("")){
				itemTextViewEntDate.setVisibility(View.GONE);
				imageViewEntDate.setVisibility(View.GONE);
			} else {
				itemTextViewEntDate.setVisibility(View.VISIBLE);
				imageViewEntDate.setVisibility(View.VISIBLE);
				String data = item.entryDate;
				try {
					SimpleDateFormat simpleDateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					SimpleDateFormat simpleDateFormatDisplay1 = new SimpleDateFormat("EEEE");
					SimpleDateFormat simpleDateFormatDisplay2 = new SimpleDateFormat(context.getString(R.string.date1), LayoutUtilities.getLocale());
					Date inicio = simpleDateFormatDataBase.parse(item.entryDate);
					String s1 = simpleDateFormatDisplay1.format(inicio).substring(0, 1).toUpperCase() + simpleDateFormatDisplay1.format(inicio).substring(1, 3).toLowerCase() + "., ";
					String s2 = simpleDateFormatDisplay2.format(inicio).toLowerCase();
					data = s1 + s2;
				} catch (ParseException e) {
				}
				final String finalData = data;
				itemTextViewEntDate.setText(String.format(context.getString(R.string.client_reserve_entry), data));

				// Checked after layout: if the entry text wraps past one line, it is replaced by
				// the R.string.client_reserve_compact template with the same date.
				itemTextViewEntDate.post(new Runnable() {
					@Override
					public void run() {
						if(itemTextViewEntDate.getLineCount() > 1){
							itemTextViewEntDate.setText(String.format(context.getString(R.string.client_reserve_compact), finalData));
						}
					}
				});
			}


			buttonRemove.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each removable type asks for confirmation with its own message and then
					// calls its own remove method. "reservas" and "reservas-live" share
					// removerReserva. Any other typereturn makes the remove button do nothing.
					if(item.typereturn.equals("reservas") || item.typereturn.equals("reservas-live")){
						AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
						builder1.setMessage(String.format(context.getString(R.string.CustomListViewUserReserveAdapter_8), item.numSocio));
						builder1.setCancelable(true);
						builder1.setPositiveButton(
								context.getString(R.string.yes),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										removerReserva(item);
									}
								});
						builder1.setNegativeButton(
								context.getString(R.string.no),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});

						AlertDialog alert11 = builder1.create();
						alert11.show();
					} else if(item.typereturn.equals("pre-reservas")){
						AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
						builder1.setMessage(String.format(context.getString(R.string.CustomListViewUserReserveAdapter_9),item.numSocio));
						builder1.setCancelable(true);
						builder1.setPositiveButton(
								context.getString(R.string.yes),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										removerPreReserva(item);
									}
								});
						builder1.setNegativeButton(
								context.getString(R.string.no),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});

						AlertDialog alert11 = builder1.create();
						alert11.show();
					} else if(item.typereturn.equals("lista-espera")){
						AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
						builder1.setMessage(String.format(context.getString(R.string.CustomListViewUserReserveAdapter_10),item.numSocio));
						builder1.setCancelable(true);
						builder1.setPositiveButton(
								context.getString(R.string.yes),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										removerWaitList(item);
									}
								});
						builder1.setNegativeButton(
								context.getString(R.string.no),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});

						AlertDialog alert11 = builder1.create();
						alert11.show();
					}

				}
			});

		// The member photo URL is built from numSocio and loaded by ImageLoader into the row's
		// picture.
		String imagem = "https://cdn.gymapp.example/images/club/users/"+item.numSocio+".jpg";
		imageLoader.DisplayImage(imagem, itemImageViewExercise);


		int i;
		for(i = 0; i < Constants.VERIFY_GYM_GROUP_CLASSES_PRESENCE.length; i++){
			if(Constants.VERIFY_GYM_GROUP_CLASSES_PRESENCE[i].equals("Academia20")){
				break;
			}
		}


			// Chooses the actions per type. Only "reservas" shows the presence toggle and hides
			// the confirm button. Pre-reservations and waiting-list entries show the confirm
			// button with the toggle views INVISIBLE, which keeps their space. Live reservations
			// show neither.
			if(item.typereturn.equals("reservas")){
				checkBoxGroupClasses.setVisibility(View.VISIBLE);
				checkBoxGroupClassesLabel.setVisibility(View.VISIBLE);
				imageViewCheckBoxGroupClasses.setVisibility(View.VISIBLE);
				imageViewOpenSeparator.setVisibility(View.VISIBLE);
				buttonConfirm.setVisibility(View.GONE);

			} else if(item.typereturn.equals("pre-reservas")){
				checkBoxGroupClasses.setVisibility(View.INVISIBLE);
				checkBoxGroupClassesLabel.setVisibility(View.INVISIBLE);
				imageViewCheckBoxGroupClasses.setVisibility(View.INVISIBLE);
				imageViewOpenSeparator.setVisibility(View.INVISIBLE);
				buttonConfirm.setVisibility(View.VISIBLE);
			} else if(item.typereturn.equals("lista-espera")){
				checkBoxGroupClasses.setVisibility(View.INVISIBLE);
				checkBoxGroupClassesLabel.setVisibility(View.INVISIBLE);
				imageViewCheckBoxGroupClasses.setVisibility(View.INVISIBLE);
				imageViewOpenSeparator.setVisibility(View.INVISIBLE);
				buttonConfirm.setVisibility(View.VISIBLE);
			} else if(item.typereturn.equals("reservas-live")){
				checkBoxGroupClasses.setVisibility(View.INVISIBLE);
				checkBoxGroupClassesLabel.setVisibility(View.INVISIBLE);
				imageViewCheckBoxGroupClasses.setVisibility(View.INVISIBLE);
				imageViewOpenSeparator.setVisibility(View.INVISIBLE);
				buttonConfirm.setVisibility(View.GONE);
			}

		// Finds the main action for the entry type: the presence toggle for "reservas", the
		// confirm button for pre-reservations and waiting-list entries, and the notification
		// button for live reservations. Tapping anywhere on the row then clicks that view, and the
		// view is restyled on a white or coloured circle.
		View toMakeMain = null;
		for(i = 0; i < linearLayoutButtons.getChildCount(); i++){
			View v = linearLayoutButtons.getChildAt(i);
			if(item.typereturn.equals("reservas") && v.getId() == R.id.checkBoxGroupClasses){
				vi.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						checkBoxGroupClasses.performClick();
					}
				});
				toMakeMain = v;
				if(item.confirmadPorProf == 1){
					((ImageView) toMakeMain).setImageResource(R.drawable.rejeitar_presenca_18);
					((ImageView) toMakeMain).setBackgroundResource(R.drawable.circle_green_3);
				} else {
					((ImageView) toMakeMain).setImageResource(R.drawable.conf_presenca_18);
					((ImageView) toMakeMain).setBackgroundResource(R.drawable.circle_white);
				}
			} else if(item.typereturn.equals("pre-reservas") && v.getId() == R.id.buttonConfirm){
				vi.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						buttonConfirm.performClick();
					}
				});
				toMakeMain = v;
				((ImageView) toMakeMain).setBackgroundResource(R.drawable.circle_white);
				((ImageView) toMakeMain).setImageResource(R.drawable.kiosk_121212);

			} else if(item.typereturn.equals("lista-espera") && v.getId() == R.id.buttonConfirm){
				vi.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						buttonConfirm.performClick();
					}
				});
				toMakeMain = v;
				((ImageView) toMakeMain).setBackgroundResource(R.drawable.circle_white);
				((ImageView) toMakeMain).setImageResource(R.drawable.kiosk_121212);
			} else if(item.typereturn.equals("reservas-live") && v.getId() == R.id.imageViewSendNotification){
				vi.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						imageViewSendNotification.performClick();
					}
				});
				toMakeMain = v;
				((ImageView) toMakeMain).setBackgroundResource(R.drawable.circle_white);
				((ImageView) toMakeMain).setImageResource(R.drawable.notification_18);
			}
		}

		// Removing and re-adding the main action with zero margins makes it the last child of
		// linearLayoutButtons, so it sits at the end of the row. toMakeMain stays null when
		// typereturn matches none of the four types.
		if(toMakeMain != null){
			linearLayoutButtons.removeView(toMakeMain);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) toMakeMain.getLayoutParams();
			params.setMargins(0, 0, 0, 0);
			toMakeMain.setLayoutParams(params);
			linearLayoutButtons.addView(toMakeMain);
		}

		// The confirm listener is attached only while the button is visible. It sends numSocio and
		// obs to the host's confirmPreReservation, and a JSONException from that call is only
		// printed.
		if(buttonConfirm.getVisibility() == View.VISIBLE){
			buttonConfirm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						((VirtualGymDetailsGroupClasses_ClassesSector)context).confirmPreReservation(item.numSocio, item.obs);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		} else {
			buttonConfirm.setOnClickListener(null);
		}


		lastPosition = position;

		// This local size counts the ways to reach the member: the app flag "1", a non-empty email
		// and a non-empty phone number. For example, hasApp "1" with an empty email and a phone
		// number gives 2. A count of 0 hides the notification button but keeps its space, because
		// it uses INVISIBLE.
		int size = 0;
		if (item.hasApp.equals("1")) {
			size++;
		}
		if(!item.email.equals("")){
			size++;
		}
		if(!item.numeroTelemovel.equals("")){
			size++;
		}

		if(size == 0){
			imageViewSendNotification.setVisibility(View.INVISIBLE);
			imageViewSendNotification.setOnClickListener(null);

		} else {
			imageViewSendNotification.setVisibility(View.VISIBLE);
			imageViewSendNotification.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// numSocio must parse as an int here, otherwise the tap throws.
					NotificationsUtilites.chooseNotificationToSend(context, item.email, item.numeroTelemovel, item.hasApp, Integer.parseInt(item.numSocio));
				}
			});
		}

		TextView textViewOrigin = (TextView) vi.findViewById(R.id.textViewOrigin);
		if(item.origin != null){
			textViewOrigin.setVisibility(View.VISIBLE);
			textViewOrigin.setText(item.origin);
		} else {
			textViewOrigin.setVisibility(View.GONE);
			textViewOrigin.setText("");
		}

		// After layout, the employee line gets right padding equal to the origin label's natural
		// width plus 13dp, so the two texts do not overlap.
		textViewOrigin.post(new Runnable() {
			@Override
			public void run() {
				textViewOrigin.measure(0, 0);       //must call measure!
				int widht = textViewOrigin.getMeasuredWidth() + LayoutUtilities.dp2px(context, 13);
				itemTextViewFuncionarioAtribuidor.setPadding(0, 0, widht, 0);
			}
		});

		// With an assigning employee, the employee photo is loaded at 60x60 through
		// CircleTransform, with a placeholder, and a tap zooms the photo. This block runs after
		// the origin check above, so the origin label ends up visible only when
		// funcionarioAtribuidor is set.
		if(item.funcionarioAtribuidor != null){
			final String imageUrl = "https://cdn.gymapp.example/images/club/users/employees/"+item.numFuncionarioAtribuidor+".jpg";
			Picasso.get().load(imageUrl).resize(60 , 60).placeholder(R.drawable.client_manager_padded).transform(new CircleTransform()).into(imageViewFunc);
			imageViewFunc.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LayoutUtilities.zoomPic((Activity) context, imageUrl);
				}
			});
			imageViewFunc.setVisibility(View.VISIBLE);
			itemTextViewFuncionarioAtribuidor.setVisibility(View.VISIBLE);
			imageViewFuncSeparator.setVisibility(View.VISIBLE);
			textViewOrigin.setVisibility(View.VISIBLE);
			itemTextViewFuncionarioAtribuidor.setText(item.funcionarioAtribuidor);
		} else {
			imageViewFunc.setVisibility(View.GONE);
			itemTextViewFuncionarioAtribuidor.setVisibility(View.GONE);
			imageViewFuncSeparator.setVisibility(View.GONE);
			textViewOrigin.setVisibility(View.GONE);
			itemTextViewFuncionarioAtribuidor.setText("");
		}

		if(item.classSubscription != null && !item.classSubscription.equals("") && !item.classSubscription.equals("null")){
			itemTextViewClassSubscription.setVisibility(View.INVISIBLE);
			itemTextViewClassSubscription.setText(context.getString(R.string.sub_in_class));
		} else {
			itemTextViewClassSubscription.setVisibility(View.INVISIBLE);
			itemTextViewClassSubscription.setText("");
		}

		// Tapping the card toggles the entry's sendNotification flag and its marker image. The
		// host's checkIfCanCheck is then called so the screen can react to the new selection.
		CardView cardView = (CardView) vi.findViewById(R.id.cardView);
		final ImageView imageViewExerciseFinalized = (ImageView) vi.findViewById(R.id.imageViewExerciseFinalized);
		imageViewExerciseFinalized.setVisibility(item.sendNotification ? View.VISIBLE : View.GONE);
		cardView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				item.sendNotification = !item.sendNotification;
				imageViewExerciseFinalized.setVisibility(item.sendNotification ? View.VISIBLE : View.GONE);
				((VirtualGymDetailsGroupClasses_ClassesSector)context).checkIfCanCheck();
			}
		});

		// Collects the visible ImageView buttons other than the main action. This step relies on
		// toMakeMain having been found above.
		final ImageView imageViewMultipleOptions = (ImageView) vi.findViewById(R.id.imageViewMultipleOptions);
		imageViewMultipleOptions.setVisibility(View.GONE);
		ArrayList<ImageView> allSecundaryVies = new ArrayList<>();
		int childCount = linearLayoutButtons.getChildCount();
		for (i = 0; i < childCount; i++) {
			View view = linearLayoutButtons.getChildAt(i);
			if (view instanceof ImageView) {
				if (view.getId() != toMakeMain.getId()) {
					if (view.getVisibility() == View.VISIBLE) {
						allSecundaryVies.add((ImageView)view);
					}
				}
			}
		}
		int maxView = 3;
		// Moves buttons to the overflow menu only when more than 4 are visible. For example, with
		// 6 visible buttons the ones at indices 3, 4 and 5 are hidden and listed in the dialog,
		// and the first 3 stay on the row. With exactly 4, nothing moves.
		if(allSecundaryVies.size() > maxView + 1){
			imageViewMultipleOptions.setVisibility(View.VISIBLE);
			if(customDialog == null){
				customDialog = LayoutUtilities.getCustomDialog(context);
			}

			final ArrayList<String> buttonsString = new ArrayList<>();
			final ArrayList<Integer> buttonsBackGround = new ArrayList<>();
			final ArrayList<String> buttonsTextColor = new ArrayList<>();
			final ArrayList<View.OnClickListener> buttonsListner = new ArrayList<>();

			for (i = maxView; i < allSecundaryVies.size(); i++) {
				final ImageView imageView = allSecundaryVies.get(i);
				imageView.setVisibility(View.GONE);
				final int imageViewId = imageView.getId();
				String s = null;
				// Each hidden button gets a dialog label chosen by its view id. A hidden button
				// whose id is not listed here gets no dialog entry.
				if (imageViewId == R.id.imageViewSendNotification) {
					s = context.getString(R.string.settings_options_1_title);
				} else if (imageViewId == R.id.imageViewObs) {
					s = context.getString(R.string.label_observacoes);
				} else if (imageViewId == R.id.buttonConfirm) {
					s = context.getString(R.string.confirmar);
				} else if (imageViewId == R.id.buttonRemove) {
					s = context.getString(R.string.CustomListViewUserReserveAdapter_14);
				} else if (imageViewId == R.id.buttonBlock) {
					s = context.getString(R.string.block);
				} else if (imageViewId == R.id.buttonUnBlock) {
					s = context.getString(R.string.desbloquear);
				} else if (imageViewId == R.id.checkBoxGroupClasses) {
					s = context.getString(R.string.confirmar);
				}

				if (s != null) {
					buttonsString.add(s);
					buttonsBackGround.add(R.drawable.dialog_button_white_background);
					buttonsTextColor.add("#121212");
					// The dialog entry clicks the hidden button, so it runs the same listener the
					// row set up for that button.
					buttonsListner.add(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							imageView.performClick();
							if (imageViewId == R.id.imageViewArquiveTarefa) {
								customDialog.dismiss();
							}
						}
					});
				}
			}

			imageViewMultipleOptions.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The four parallel lists built above give the text, background, text colour
					// and listener of each dialog button, in the same order.
					LayoutInflater inflater = LayoutInflater.from(context);
					LayoutUtilities.showMessageDialog(inflater,
							context.getString(R.string.outras_operacoes), "",
							"#b4b4b4", buttonsString, buttonsBackGround,
							buttonsTextColor, buttonsListner, null, true);

				}
			});
		}

		return vi;
	}

	/**
	 * Asks the server to block the member's pre-reservations for numDias days. The token is read
	 * from the "com.ovg_manager" preferences, falling back to the literal "accessToken" when none
	 * is stored. The row's views are updated in place on success.
	 */
	private void bloquearClienteServico(String numSocio, int numDias, ImageView iv, TextView t, ImageView b, ImageView b2, VirtualGymDetailsGroupClasses_ClassesSector.ClassReserveItem item){

		// Creates the shared loading dialog if there is none, or replaces it when the old one is
		// no longer showing. A dialog that is still showing is reused.
		if(progressDialog == null){
			progressDialog = ProgressDialog.show(context, "", context.getString(R.string.CustomListViewUserReserveAdapter_15));
		}

		if(!progressDialog.isShowing()){
			progressDialog = ProgressDialog.show(context, "", context.getString(R.string.CustomListViewUserReserveAdapter_15));
		}


		JSONObject params = new JSONObject();
		StringEntity entity = null;
		try {
			params.put("periodInDays", numDias);
			params.put("fk_numSocio", numSocio);
			entity = new StringEntity(params.toString(), "UTF-8");
		} catch (Exception ignored) {
			ignored.printStackTrace();
		}

		SharedPreferences prefs = context.getSharedPreferences("com.ovg_manager", 0);
		RestClient.currentToken = prefs.getString("accessToken", "accessToken");
		RestClient.postJson(context, Constants.BASE_URL, "apiGroupClasses.php?method=blockClientMakePreReservationsToGroupClasses", entity, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int i, Header[] headers, byte[] bytes) {
				String response = "";
				try {
					response = new String(bytes, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				try {
					JSONObject json = new JSONObject(response);
					if (json.has("status")) {
						// A status outside 200–299 stops processing. The request is saved with
						// code 1, the adapter registers as observer, and a token refresh starts
						// with the loading dialog still up. The early return skips the dismiss at
						// the end of the method. A response without "status" goes straight to the
						// result check.
						if(json.getInt("status") < 200 || json.getInt("status") > 299){
							mAccessTokenUtilities = AccessTokenUtilities.getInstance();
							mAccessTokenUtilities.registerObserver(CustomListViewUserReserveAdapter.this);
							requestToReload = 1;
							numSocioToReload = numSocio;
							numDiasToReload = numDias;
							tToReload = t;
							bToReload = b;
							b2ToReload = b2;
							itemToReload = item;

							((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken((VirtualGymDetailsGroupClasses_ClassesSector) context, context, progressDialog);
							return;

						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					JSONObject json_data = new JSONObject(response);
					// The result is read from the method-specific key as a string and parsed. Only
					// 1 counts as success, and any other value, a missing key or invalid JSON
					// shows the generic communication error.
					int serverReturn = Integer.parseInt(json_data.getString("successBlockClientMakePreReservationsToGroupClasses"));

					if(serverReturn == 1) {

						// The end date is today plus numDias days, for example today plus 7 for
						// the first choice. The notice shows it as dd-MM-yyyy. The entry stores it
						// as yyyy-MM-dd, the format getView parses when rebuilding the row.
						Calendar calendar = new GregorianCalendar();
						calendar.setTime(calendar.getTime());
						calendar.add(Calendar.DATE, numDias);
						Date dataDepois = calendar.getTime();
						String formattedDate = new SimpleDateFormat("dd-MM-yyyy").format(dataDepois);
						String formattedDateAnomesDia = new SimpleDateFormat("yyyy-MM-dd").format(dataDepois);
						t.setText(String.format(context.getString(R.string.CustomListViewUserReserveAdapter_16), formattedDate));
						item.setDataBloqueioPreReservasMobile(formattedDateAnomesDia);
						b.setVisibility(View.GONE);
						t.setVisibility(View.VISIBLE);
						iv.setVisibility(View.VISIBLE);
						b2.setVisibility(View.VISIBLE);

					} else {
						showAlertDialogMessage(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
					}
				}catch(Exception e){
					e.printStackTrace();
					showAlertDialogMessage(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
				}

				if(progressDialog != null){
					progressDialog.dismiss();
				}
			}

			@Override
			public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
				if(progressDialog != null){
					progressDialog.dismiss();
				}
				showAlertDialogMessage(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
			}
		});
	}
	/**
	 * Lifts the member's pre-reservation block. The member number goes in the query string and the
	 * JSON body is empty. The status and token-refresh handling match bloquearClienteServico, with
	 * code 5.
	 */
	private void desBloquearClienteServico(String numSocio, ImageView iv, TextView t, ImageView b, ImageView b2, VirtualGymDetailsGroupClasses_ClassesSector.ClassReserveItem item) {

		if(progressDialog == null){
			progressDialog = ProgressDialog.show(context, "", context.getString(R.string.CustomListViewUserReserveAdapter_15));
		}

		if(!progressDialog.isShowing()){
			progressDialog = ProgressDialog.show(context, "", context.getString(R.string.CustomListViewUserReserveAdapter_15));
		}


		JSONObject params = new JSONObject();
		StringEntity entity = new StringEntity(params.toString(), "UTF-8");

		SharedPreferences prefs = context.getSharedPreferences("com.ovg_manager", 0);
		RestClient.currentToken = prefs.getString("accessToken", "accessToken");
		RestClient.postJson(context, Constants.BASE_URL, "apiGroupClasses.php?method=removeBlockClientMakePreReservationsToGroupClasses&fk_numSocio="+numSocio, entity, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int i, Header[] headers, byte[] bytes) {
				String response = "";
				try {
					response = new String(bytes, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				try {
					JSONObject json = new JSONObject(response);
					if (json.has("status")) {
						if(json.getInt("status") < 200 || json.getInt("status") > 299){
							mAccessTokenUtilities = AccessTokenUtilities.getInstance();
							mAccessTokenUtilities.registerObserver(CustomListViewUserReserveAdapter.this);
							requestToReload = 5;
							numSocioToReload = numSocio;
							tToReload = t;
							bToReload = b;
							b2ToReload = b2;
							itemToReload = item;

							((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken((VirtualGymDetailsGroupClasses_ClassesSector) context, context, progressDialog);
							return;

						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					JSONObject json_data = new JSONObject(response);
					int serverReturn = Integer.parseInt(json_data.getString("successRemoveBlockClientMakePreReservationsToGroupClasses"));

					// Writes "null" back into the entry so a rebuilt row shows no block. It then
					// hides the notice and the unblock button and brings back the block button.
					if(serverReturn == 1) {
						item.setDataBloqueioPreReservasMobile("null");
						b.setVisibility(View.VISIBLE);
						iv.setVisibility(View.GONE);
						t.setVisibility(View.GONE);
						b2.setVisibility(View.GONE);
					} else {
						showAlertDialogMessage(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
					}

				}catch(Exception e){
					e.printStackTrace();
					showAlertDialogMessage(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
				}

				if(progressDialog != null){
					progressDialog.dismiss();
				}
			}

			@Override
			public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
				if(progressDialog != null){
					progressDialog.dismiss();
				}
				showAlertDialogMessage(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
			}
		});
	}
	/**
	 * Removes a pre-reservation by its id. On success the entry leaves both lists and the
	 * "UpdateView" preference is set to "SIM" with a synchronous commit. The host's
	 * updateReservationsNumber(false, false) runs before the list redraws.
	 */
	private void removerPreReserva(VirtualGymDetailsGroupClasses_ClassesSector.ClassReserveItem item){

		if(progressDialog == null){
			progressDialog = ProgressDialog.show(context, "", context.getString(R.string.CustomListViewUserReserveAdapter_15));
		}

		if(!progressDialog.isShowing()){
			progressDialog = ProgressDialog.show(context, "", context.getString(R.string.CustomListViewUserReserveAdapter_15));
		}

		final SharedPreferences prefs = context.getSharedPreferences("com.ovg_manager", 0);

		JSONObject params = new JSONObject();
		StringEntity entity = null;
		try {
			params.put("idPreReservasAtividadesGrupo", item.fk_idPreReservasAtividadeGrupo);
			entity = new StringEntity(params.toString(), "UTF-8");
		} catch (Exception ignored) {
			ignored.printStackTrace();
		}

		RestClient.currentToken = prefs.getString("accessToken", "accessToken");
		RestClient.postJson(context, Constants.BASE_URL, "apiGroupClasses.php?method=removePreReservationOfClientToActivityGroupClasses", entity, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int i, Header[] headers, byte[] bytes) {
				String response = "";
				try {
					response = new String(bytes, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				try {
					JSONObject json = new JSONObject(response);
					if (json.has("status")) {
						// A status outside 200–299 saves the entry with code 2 and starts a token
						// refresh. onTokenChange then calls this method again with the same entry.
						if(json.getInt("status") < 200 || json.getInt("status") > 299){
							mAccessTokenUtilities = AccessTokenUtilities.getInstance();
							mAccessTokenUtilities.registerObserver(CustomListViewUserReserveAdapter.this);
							requestToReload = 2;
							itemToReload = item;
							((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken((VirtualGymDetailsGroupClasses_ClassesSector) context, context, progressDialog);
							return;

						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					JSONObject json_data = new JSONObject(response);
					int serverReturn = Integer.parseInt(json_data.getString("successRemovePreReservationOfClientToActivityGroupClasses"));

					if(serverReturn == 1) {
						items.remove(item);
						arraylist.remove(item);
						prefs.edit().putString("UpdateView", "SIM").commit();
						((VirtualGymDetailsGroupClasses_ClassesSector)context).updateReservationsNumber(false, false);
						notifyDataSetChanged();
						progressDialog.dismiss();
					} else {
						progressDialog.dismiss();
						showAlertDialogMessage(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
					}
				}catch(Exception e){
					e.printStackTrace();
					progressDialog.dismiss();
					showAlertDialogMessage(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
				}
			}

			@Override
			public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
				progressDialog.dismiss();
				showAlertDialogMessage(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
			}
		});
	}

	/**
	 * Removes a confirmed reservation using the reservation id, member number, staff-activity id
	 * and activity day. The token-refresh code is 3.
	 */
	private void removerReserva(VirtualGymDetailsGroupClasses_ClassesSector.ClassReserveItem item){

		if(progressDialog == null){
			progressDialog = ProgressDialog.show(context, "", context.getString(R.string.CustomListViewUserReserveAdapter_15));
		}

		if(!progressDialog.isShowing()){
			progressDialog = ProgressDialog.show(context, "", context.getString(R.string.CustomListViewUserReserveAdapter_15));
		}

		final SharedPreferences prefs = context.getSharedPreferences("com.ovg_manager", 0);

		JSONObject params = new JSONObject();
		StringEntity entity = null;
		try {
			params.put("idReservasAtividadesGrupo", item.fk_idReservasAtividadeGrupo);
			params.put("fk_numSocio", item.numSocio);
			params.put("fk_idFuncionariosAtividadesGrupo", item.fk_idFuncionariosAtividadesGrupo);
			params.put("dataAtividade", item.dia);
			entity = new StringEntity(params.toString(), "UTF-8");
		} catch (Exception ignored) {
			ignored.printStackTrace();
		}

		RestClient.currentToken = prefs.getString("accessToken", "accessToken");
		RestClient.postJson(context, Constants.BASE_URL, "apiGroupClasses.php?method=removeReservationOfClientToActivityGroupClasses", entity, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int i, Header[] headers, byte[] bytes) {
				String response = "";
				try {
					response = new String(bytes, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				try {
					JSONObject json = new JSONObject(response);
					if (json.has("status")) {
						if(json.getInt("status") < 200 || json.getInt("status") > 299){
							mAccessTokenUtilities = AccessTokenUtilities.getInstance();
							mAccessTokenUtilities.registerObserver(CustomListViewUserReserveAdapter.this);
							requestToReload = 3;
							itemToReload = item;
							((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken((VirtualGymDetailsGroupClasses_ClassesSector) context, context, progressDialog);
							return;

						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					JSONObject json_data = new JSONObject(response);
					int serverReturn = Integer.parseInt(json_data.getString("successRemoveReservationOfClientToActivityGroupClasses"));

					// After removal, the host count update depends on the entry type:
					// updateReservationsNumber(true, false) for "reservas" and (true, true) for
					// "reservas-live".
					if(serverReturn == 1) {
						items.remove(item);
						arraylist.remove(item);
						prefs.edit().putString("UpdateView", "SIM").commit();
						notifyDataSetChanged();
						if(item.typereturn.equals("reservas")){
							((VirtualGymDetailsGroupClasses_ClassesSector)context).updateReservationsNumber(true, false);
						} else if(item.typereturn.equals("reservas-live")){
							((VirtualGymDetailsGroupClasses_ClassesSector)context).updateReservationsNumber(true, true);
						}
						progressDialog.dismiss();
					} else {
						progressDialog.dismiss();
						showAlertDialogMessage(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
					}
				}catch(Exception e){
					e.printStackTrace();
					progressDialog.dismiss();
					showAlertDialogMessage(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
				}
			}

			@Override
			public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
				progressDialog.dismiss();
				showAlertDialogMessage(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
			}
		});
	}

	/**
	 * Removes a waiting-list entry. The request field idPreReservasListaEspera takes its value
	 * from the entry's fk_idReservasAtividadeGrupo. The token-refresh code is 4, and on success
	 * the host's updateWaitList runs after the redraw.
	 */
	private void removerWaitList(VirtualGymDetailsGroupClasses_ClassesSector.ClassReserveItem item){

		if(progressDialog == null){
			progressDialog = ProgressDialog.show(context, "", context.getString(R.string.CustomListViewUserReserveAdapter_15));
		}

		if(!progressDialog.isShowing()){
			progressDialog = ProgressDialog.show(context, "", context.getString(R.string.CustomListViewUserReserveAdapter_15));
		}

		final SharedPreferences prefs = context.getSharedPreferences("com.ovg_manager", 0);

		JSONObject params = new JSONObject();
		StringEntity entity = null;
		try {
			params.put("idPreReservasListaEspera", item.fk_idReservasAtividadeGrupo);
			entity = new StringEntity(params.toString(), "UTF-8");
		} catch (Exception ignored) {
			ignored.printStackTrace();
		}

		RestClient.currentToken = prefs.getString("accessToken", "accessToken");
		RestClient.postJson(context, Constants.BASE_URL, "apiGroupClasses.php?method=removeClientFromWaitingListOfGroupClass", entity, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int i, Header[] headers, byte[] bytes) {
				String response = "";
				try {
					response = new String(bytes, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				try {
					JSONObject json = new JSONObject(response);
					if (json.has("status")) {
						if(json.getInt("status") < 200 || json.getInt("status") > 299){
							mAccessTokenUtilities = AccessTokenUtilities.getInstance();
							mAccessTokenUtilities.registerObserver(CustomListViewUserReserveAdapter.this);
							requestToReload = 4;
							itemToReload = item;
							((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken((VirtualGymDetailsGroupClasses_ClassesSector) context, context, progressDialog);
							return;

						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					JSONObject json_data = new JSONObject(response);
					int serverReturn = Integer.parseInt(json_data.getString("successRemoveClientFromWaitingListOfGroupClass"));

					if(serverReturn == 1) {
						items.remove(item);
						arraylist.remove(item);
						prefs.edit().putString("UpdateView", "SIM").commit();
						notifyDataSetChanged();
						((VirtualGymDetailsGroupClasses_ClassesSector)context).updateWaitList();
						progressDialog.dismiss();
					} else {
						progressDialog.dismiss();
						// When the server reports a failure and includes a "message", that text is
						// shown instead of the generic error.
						if(json_data.has("message")){
							showAlertDialogMessage(context.getString(R.string.no_comunication), json_data.getString("message"));
						} else {
							showAlertDialogMessage(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
						}
					}
				}catch(Exception e){
					e.printStackTrace();
					progressDialog.dismiss();
					showAlertDialogMessage(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
				}
			}

			@Override
			public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
				progressDialog.dismiss();
				showAlertDialogMessage(context.getString(R.string.no_comunication), context.getString(R.string.no_comunication_message));
			}
		});
	}


	/**
	 * Shared error dialog for the action methods, with one Ok button that only closes it.
	 */
	private void showAlertDialogMessage(String title, String message){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// do nothing
			}
		});
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	public Date dataSelecionada = new Date();

	/**
	 * Shows every entry of one type: the search text is empty and all inclusion flags are true.
	 * Type 1 is pre-reservations, 2 reservations, 3 waiting list and 4 live reservations.
	 */
	public void filter(int type){
		filter(type, "", true, true, true, true, true);
	}


	public void filter(int type, String filter, Boolean presentes, Boolean ausentes, Boolean withEntries, Boolean wOutEntries){
		filter(type, filter, presentes, ausentes, withEntries, wOutEntries, true);
	}

	/**
	 * Rebuilds items from arraylist for one entry type. An entry passes when it matches the search
	 * text and the flags. With load false, the list changes but the view is not notified.
	 */
	public void filter(int type, String filter, Boolean presentes, Boolean ausentes, Boolean withEntries, Boolean wOutEntries, Boolean load){
		String [] terms = filter.toLowerCase().split(" ");
		StringBuilder regex = new StringBuilder("^");

		// Each space-separated term becomes a lookahead, so a name matches when it contains every
		// term, in any order. For example, "cos ana" builds two lookaheads and matches "ana
		// costa". Pattern.quote makes regex symbols in the search literal.
		for (String term : terms) {
			regex.append("(?=.*" + Pattern.quote(term) + ")");
		}
		regex.append(".*$");

		int numSocioSearch = 0;

		// A whole-number search also matches the member number exactly. For example, "123" matches
		// numSocio "123" or "0123" through Integer.parseInt. A search of 0 turns this number match
		// off.
		if(VirtualGymCalendarActivity.isInteger(filter)){
			numSocioSearch = Integer.parseInt(filter);
		}

		// Clears the shared display list before refilling it, so an unknown type leaves the list
		// empty.
		items.clear();

		if(type == 1){
			Boolean addAux;
			for(VirtualGymDetailsGroupClasses_ClassesSector.ClassReserveItem cri : arraylist){
				if(cri.typereturn.equals("pre-reservas")){
					addAux = false;
					// The entry flags are combined with OR. withEntries keeps entries that have an
					// entry, and wOutEntries keeps those without. With both false, nothing of this
					// type is kept.
					if(withEntries){
						if(cri.hasEntry){
							addAux = true;
						}
					}
					if(wOutEntries){
						if(!cri.hasEntry){
							addAux = true;
						}
					}
					if(filter.equals("")){
						if(addAux){
							items.add(cri);
						}
					} else {
						//procurar por nomes
						Boolean add = false;
						// Names are lower-cased and stripped of accents before matching, while the
						// search text is only lower-cased.
						String searchText = StringUtils.stripAccents(cri.nome.toLowerCase());
						if (searchText.matches(regex.toString())) {
							add = true;
						} else {
							if (numSocioSearch != 0) {
								if (Integer.parseInt(cri.numSocio) == numSocioSearch) {
									add = true;
								}
							}
						}
						if(add && addAux) {
							items.add(cri);
						}
					}
				}
			}
		} else if(type == 2){
			// Reservations must pass both the presence flags (confirmed or not) and the entry
			// flags. Each pair is combined with OR on its own, and the two results are combined
			// with AND.
			Boolean addAux;
			for(VirtualGymDetailsGroupClasses_ClassesSector.ClassReserveItem cri : arraylist){
				if(cri.typereturn.equals("reservas")){
					addAux = false;
					if(presentes){
						if(cri.confirmadPorProf == 1){
							addAux = true;
						}
					}
					if(ausentes){
						if(cri.confirmadPorProf == 0){
							addAux = true;
						}
					}
					Boolean addAux2 = false;
					if(withEntries){
						if(cri.hasEntry){
							addAux2 = true;
						}
					}
					if(wOutEntries){
						if(!cri.hasEntry){
							addAux2 = true;
						}
					}
					// With no search text, only the flags decide. With search text, the name or
					// number match is required as well.
					if(filter.equals("")){
						if(addAux && addAux2) {
							items.add(cri);
						}
					} else {
						//procurar por nomes
						Boolean add = false;
						String searchText = StringUtils.stripAccents(cri.nome.toLowerCase());
						if (searchText.matches(regex.toString())) {
							add = true;
						} else {
							if (numSocioSearch != 0) {
								if (Integer.parseInt(cri.numSocio) == numSocioSearch) {
									add = true;
								}
							}
						}
						if(add && addAux && addAux2) {
							items.add(cri);
						}
					}
				}
			}

		} else if(type == 3){
			// Waiting-list entries are filtered the same way as pre-reservations.
			Boolean addAux;
			for(VirtualGymDetailsGroupClasses_ClassesSector.ClassReserveItem cri : arraylist){
				if(cri.typereturn.equals("lista-espera")){
					addAux = false;
					if(withEntries){
						if(cri.hasEntry){
							addAux = true;
						}
					}
					if(wOutEntries){
						if(!cri.hasEntry){
							addAux = true;
						}
					}
					if(filter.equals("")){
						if(addAux){
							items.add(cri);
						}
					} else {
						//procurar por nomes
						Boolean add = false;
						String searchText = StringUtils.stripAccents(cri.nome.toLowerCase());
						if (searchText.matches(regex.toString())) {
							add = true;
						} else {
							if (numSocioSearch != 0) {
								if (Integer.parseInt(cri.numSocio) == numSocioSearch) {
									add = true;
								}
							}
						}
						if(add && addAux) {
							items.add(cri);
						}
					}
				}
			}
		} else if(type == 4){
			// Live reservations are filtered the same way as pre-reservations.
			Boolean addAux;
			for(VirtualGymDetailsGroupClasses_ClassesSector.ClassReserveItem cri : arraylist){
				if(cri.typereturn.equals("reservas-live")){
					addAux = false;
					if(withEntries){
						if(cri.hasEntry){
							addAux = true;
						}
					}
					if(wOutEntries){
						if(!cri.hasEntry){
							addAux = true;
						}
					}
					if(filter.equals("")){
						if(addAux){
							items.add(cri);
						}
					} else {
						//procurar por nomes
						Boolean add = false;
						String searchText = StringUtils.stripAccents(cri.nome.toLowerCase());
						if (searchText.matches(regex.toString())) {
							add = true;
						} else {
							if (numSocioSearch != 0) {
								if (Integer.parseInt(cri.numSocio) == numSocioSearch) {
									add = true;
								}
							}
						}
						if(add && addAux) {
							items.add(cri);
						}
					}
				}
			}
		}

		if(load){
			notifyDataSetChanged();
		}
	}

	@Override
	public void onTokenChange(Integer res) {
		//prosseguir com a requisiçao
		if(res == 1){
			if(requestToReload != null){
				if(requestToReload == 1){
				}
				if(requestToReload == 2){
					//remover pre reservas
					if(itemToReload != null){
						removerPreReserva(itemToReload);
					}
					itemToReload = null;
				}
				if(requestToReload == 3){
					//removerReserva
					if(itemToReload != null){
						removerReserva(itemToReload);
					}
					itemToReload = null;
				}
				if(requestToReload == 4){
					//removerWaitList
					if(itemToReload != null){
						removerWaitList(itemToReload);
					}
					itemToReload = null;
				}
				if(requestToReload == 5){
				}
			}
			// Resetting the code here keeps a later refresh from repeating a request that has
			// already been handled.
			requestToReload = null;
		} else {
			ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();
			planoTreino.removeSingletonInstance();
			context.getSharedPreferences("com.ovg_manager", 0);
			Intent loginScreen = new Intent(context, VirtualGymMainLoginActivity.class);
			loginScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(loginScreen);
			((VirtualGymDetailsGroupClasses_ClassesSector)context).finish();
		}
	}

	/**
	 * The ManagerUtilities.Observer callbacks are implemented but do nothing here.
	 */
	@Override
	public void onSelectedProf(ManagerUtilities.Funcionario funcionario) {

	}

	@Override
	public void onSelectedArea(ManagerUtilities.SpinnerItem spinnerItem) {

	}

	@Override
	public void onSelectedAreaAndProf(ManagerUtilities.SpinnerItem spinnerItem, ManagerUtilities.Funcionario funcionario) {

	}

	@Override
	public void genericOperation(ManagerUtilities.SpinnerItem spinnerItem, int key) {

	}
}
