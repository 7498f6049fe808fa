/*
 * Lists the stored records of one parameter, each showing value and unit, a short date, and edit
 * and delete icons. Row backgrounds are the theme colour with an alpha that steps between 90% and
 * 50%. The alpha is computed the first time a position is drawn and then cached by position. The
 * edit and delete dialogs pass the record id to methods of the hosting activity, but only when the
 * context is a VirtualGymInsertDataActivity.
 */
package com.syrevan.Academia20.library;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syrevan.Academia20.R;
import com.syrevan.Academia20.VirtualGymInsertDataActivity;
import com.syrevan.Academia20.VirtualGymInsertDataActivity.ListViewItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class CustomListViewHistoricByParameter extends BaseAdapter {

	Context context;
	List<ListViewItem> items, arraylist;
	LayoutInflater inflater;

	/**
	 * These fields hold only the views of the row bound last; the listeners use the captured item,
	 * not these fields.
	 */
	private ImageView imageViewDeleteRegist, imageViewEditRegist;
	private TextView textViewDateOfRegist, textViewValueOfRegist;

	// array responsible to store Color's to each item
	private HashMap<Integer, String> arrayOfColor;
	private boolean isUp = true;

	/**
	 * Alpha percentages: the shade moves from 90 down to 50 and back in steps of 20, and
	 * valueColor keeps the last value used across all rows.
	 */
	int startValueColor = 90;
	int endValueColor = 50;
	int valueColor = startValueColor;
	int sumValueColor = 20;

	public CustomListViewHistoricByParameter(Activity context, List<ListViewItem> items) {
		this.items = items;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;

		this.arraylist = new ArrayList<ListViewItem>();
		this.arraylist.addAll(items);
		arrayOfColor = new HashMap<Integer, String>();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View vi, ViewGroup parent) {
		final ListViewItem item = items.get(position);
		int positionValue = position + 1;

		// Recycled rows are reused here, and each bind replaces the listeners on the icons.
		if (vi == null) {
			vi = inflater.inflate(R.layout.item_list_historic_by_parameter, null);
		}

		/*
		 * Get all references to variables
		 */
		textViewDateOfRegist = (TextView) vi.findViewById(R.id.textViewDateOfRegist);
		textViewValueOfRegist = (TextView) vi.findViewById(R.id.textViewValueOfRegist);

		imageViewEditRegist = (ImageView) vi.findViewById(R.id.imageViewEditRegist);
		imageViewDeleteRegist = (ImageView) vi.findViewById(R.id.imageViewDeleteRegist);

		/*
		 * Set all values
		 */
		textViewValueOfRegist.setText(item.valorRegisto + " " + item.unidadeRegisto);

		// Shades depend on the order in which positions are first drawn. When drawn in order, the
		// shades run 90, 70, 50, 70, 90, 70 and so on, because the direction flips at either end
		// and position 1 keeps the start value.
		if (!arrayOfColor.containsKey(positionValue)) {
			if (valueColor == startValueColor) {
				isUp = false;
			} else if (valueColor == endValueColor) {
				isUp = true;
			}

			if (isUp && positionValue != 1) {
				valueColor += sumValueColor;
			} else if (!isUp && positionValue != 1) {
				valueColor -= sumValueColor;
			}

			// Converts the percentage to a 0 to 255 alpha: 90 gives 229.5, which rounds to 230
			// ("e6"), and 50 gives 127.5, which rounds to 128 ("80"). Every value in this range
			// has two hex digits.
			float floatColor = (float) ((valueColor / 100.0) * 255.0);
			int decimalColor = Math.round(floatColor);
			String hexaColor = Integer.toHexString(decimalColor);

			// Get Application Theme Color
			String colorStr = context.getResources().getString(R.string.gymColor);
			// The alpha is put in front of the theme colour string to build the #AARRGGBB form
			// that Color.parseColor reads.
			String hexaColorParse = "#" + hexaColor + colorStr;
			hexaColorParse = hexaColorParse.toUpperCase();

			vi.setBackgroundColor(Color.parseColor(hexaColorParse));
			arrayOfColor.put(positionValue, hexaColorParse);
		} else {
			vi.setBackgroundColor(Color.parseColor(arrayOfColor.get(positionValue)));
		}

		// From "yyyy-MM-dd" to "dd MMM"
		SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMM");

		String inputDateStr = item.dataRegisto;
		Date date = null;
		try {
			date = inputFormat.parse(inputDateStr);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// If the date cannot be parsed, the raw stored string is shown instead.
		String outputDateStr = date != null ? outputFormat.format(date) : inputDateStr;
		textViewDateOfRegist.setText(outputDateStr);

		/*
		 * Create listeners for action icons
		 */
		imageViewEditRegist.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

				alertDialog.setTitle(R.string.historic_by_parameter_adapter_1);
				alertDialog.setMessage(R.string.historic_by_parameter_adapter_2);

				final EditText input = new EditText(context);
				input.setText(item.valorRegisto);
				// Allows signed decimal values; the field starts with the current value.
				input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
						| InputType.TYPE_NUMBER_FLAG_DECIMAL);

				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT);
				input.setLayoutParams(lp);
				alertDialog.setView(input);

				alertDialog.setPositiveButton(R.string.update_label, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String password = input.getText().toString();
						// An empty entry shows a message and changes nothing; otherwise the
						// entered text is shown and sent as the new value for item.idRegisto.
						if (password.equals("")) {
							Toast.makeText(context, R.string.historic_by_parameter_adapter_3, Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(context, input.getText().toString(), Toast.LENGTH_LONG).show();

							if (context instanceof VirtualGymInsertDataActivity) {
								((VirtualGymInsertDataActivity) context).updatRegisteredData(item.idRegisto, password);
							}
						}
					}
				});

				alertDialog.setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

				alertDialog.show();
			}
		});

		imageViewDeleteRegist.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
				alertDialog.setTitle(R.string.historic_by_parameter_4);
				alertDialog.setMessage(R.string.historic_by_parameter_5);

				alertDialog.setPositiveButton(R.string.historic_by_parameter_6, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						// Deletes only when the host is a VirtualGymInsertDataActivity; with any
						// other context, confirming does nothing.
						if (context instanceof VirtualGymInsertDataActivity) {
							((VirtualGymInsertDataActivity) context).deleteRegisteredData(item.idRegisto);
						}
					}
				});
				alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				alertDialog.show();
			}
		});

		return vi;
	}
}
