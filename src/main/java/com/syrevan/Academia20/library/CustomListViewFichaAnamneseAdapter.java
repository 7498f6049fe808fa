/*
 * Renders each question of an anamnesis form as an editable row and writes every edit straight
 * back into the answer objects of the list it was given. For each row, getView hides all input
 * widgets and then shows the ones that match each answer's fk_idTipoPergunta. Type 3 is an
 * observation text, 4 is a yes/no stored as "S"/"N", 5 is a number, and any other type is free
 * text. Types 9999 and 9998 are then switched to a yes/no stored as "1"/"0". Every answer handler
 * except the 9999/9998 yes/no sets the static VirtualGymFichaAnamneseActivity.changed flag, and a
 * 9999 toggle calls fichaActivity.calcRiskFator(). The rows share lastFocussedPosition and one
 * Handler so that a focused observation field can take its focus back.
 */
package com.syrevan.Academia20.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.syrevan.Academia20.R;
import com.syrevan.Academia20.VirtualGymFichaAnamneseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * List adapter over FichaAnamnese questions that keeps a reference to the caller's list, so
 * changes to resposta are visible to the activity without any copy step.
 */
public class CustomListViewFichaAnamneseAdapter extends BaseAdapter {
	Context context;
	private List<FichaAnamnese> items;
	LayoutInflater inflater;
	VirtualGymFichaAnamneseActivity fichaActivity;
	HashMap<String, String> risco;
	/**
	 * Position of the row whose observation field last claimed focus; -1 means no row holds the
	 * claim, and that row is the only one allowed to re-request focus.
	 */
	private int lastFocussedPosition = -1;
	/**
	 * Handler bound to the thread that builds the adapter, which is normally the UI thread; the
	 * delayed focus requests run on it.
	 */
	private Handler handler = new Handler();

	public CustomListViewFichaAnamneseAdapter(Context activity, List<FichaAnamnese> items,
			VirtualGymFichaAnamneseActivity fichaActivity) {
		context = activity;
		this.items = items;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.fichaActivity = fichaActivity;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public FichaAnamnese getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@SuppressLint({ "NewApi", "ClickableViewAccessibility" })
	@Override
	public View getView(final int position, View vi, ViewGroup viewGroup) {
		// A new row is inflated on every call and the recycled view is ignored, so listeners from
		// an earlier bind never stay on the returned row.
		View rowView = inflater.inflate(R.layout.ficha_anamnese_edit_row, viewGroup, false);
		ViewHolder viewHolder = new ViewHolder(rowView);
		final FichaAnamnese item = (FichaAnamnese) items.get(position);

		viewHolder.textViewDesc.setText(item.pergunta);

		// Every answer widget starts hidden, and the loop below shows only the ones the answers
		// need; checkboxAnswer is never shown again.
		viewHolder.checkboxAnswer.setVisibility(View.GONE);
		viewHolder.editTextAnswer.setVisibility(View.GONE);
		viewHolder.editTextObs.setVisibility(View.GONE);
		viewHolder.radioGroupSN.setVisibility(View.GONE);
		viewHolder.viewSeparator.setVisibility(View.GONE);
		viewHolder.textViewQuant.setVisibility(View.GONE);

		// Gives the question text a layout weight of 10 within its LinearLayout row.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewHolder.textViewDesc.getLayoutParams();
		params.weight = 10.0f;
		viewHolder.textViewDesc.setLayoutParams(params);

		ArrayList<FichaAnamnese.FichaAnamneseRespostas> respostas = item.respostas;

		// A question with no answers shows only its text, in bold, with no input visible.
		if (respostas.size() == 0) {
			viewHolder.textViewDesc.setTypeface(null, Typeface.BOLD);
		}

		// for all answers
		for (final FichaAnamnese.FichaAnamneseRespostas r : respostas) {
			// The answer's question type decides which widget edits it, and each listener captures
			// this answer r so that it writes only into r.resposta.
			final Integer idPergunta = r.fk_idTipoPergunta;
			if (idPergunta == 3) {
				// setText runs before the text watcher is added, so loading the stored value does
				// not mark the form as changed.
				viewHolder.editTextObs.setVisibility(View.VISIBLE);
				viewHolder.editTextObs.setText(r.resposta);
				viewHolder.editTextObs.setHint(r.placeHolder);

				// The 200 ms delay runs after the current focus change finishes; the row takes
				// back focus only if no row has claimed it yet or it already holds the claim.
				viewHolder.editTextObs.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (lastFocussedPosition == -1 || lastFocussedPosition == position) {
										lastFocussedPosition = position;
										viewHolder.editTextObs.requestFocus();
									}
								}
							}, 200);
						} else {
							// Losing focus frees the claim so that another row's observation field
							// can take it.
							lastFocussedPosition = -1;
						}
					}
				});

				viewHolder.editTextObs.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
					}

					@Override
					public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
					}

					@Override
					public void afterTextChanged(Editable editable) {
						// Every keystroke, including clearing the field, stores the full current
						// text in r.resposta.
						VirtualGymFichaAnamneseActivity.changed = true;
						r.resposta = editable.toString();
					}
				});

				// if it is a yes/no answer
			} else if (idPergunta == 4) {
				// Yes/no answer: "S" checks Yes, and any other value, including an empty one,
				// checks No; resposta must not be null, because equals is called on it.
				viewHolder.radioGroupSN.setVisibility(View.VISIBLE);
				if (r.resposta.equals("S")) {
					viewHolder.radioButtonSim.setChecked(true);
				} else {
					viewHolder.radioButtonNao.setChecked(true);
				}

				// Attached after the initial check, so showing the stored answer does not set
				// changed.
				viewHolder.radioGroupSN.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup radioGroup, int i) {
						VirtualGymFichaAnamneseActivity.changed = true;
						if (viewHolder.radioButtonSim.isChecked())
							r.resposta = "S";
						if (viewHolder.radioButtonNao.isChecked())
							r.resposta = "N";
					}
				});

			} else {
				// if it is a simple numeric field, especifiq value

				if (idPergunta == 5) {
					// Numeric answer, edited with a number keyboard; an empty field is shown as
					// "0" once it loses focus.
					viewHolder.editTextAnswer.setVisibility(View.VISIBLE);
					viewHolder.editTextAnswer.setText(r.resposta);
					viewHolder.viewSeparator.setVisibility(View.VISIBLE);
					viewHolder.textViewQuant.setVisibility(View.VISIBLE);

					viewHolder.editTextAnswer.setInputType(InputType.TYPE_CLASS_NUMBER);
					viewHolder.editTextAnswer.setFocusable(true);
					viewHolder.editTextAnswer.setClickable(true);

					// Touching a field that holds only the placeholder "0" or "-" empties it for
					// typing; returning false lets the EditText still handle the touch and open
					// the keyboard.
					viewHolder.editTextAnswer.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (viewHolder.editTextAnswer.getText().toString().equals("0")
									|| viewHolder.editTextAnswer.getText().toString().equals("-"))
								viewHolder.editTextAnswer.setText("");
							return false;
						}
					});
					viewHolder.editTextAnswer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							// Example: the user clears the field and leaves it, so setText("0")
							// fires the watcher below and r.resposta becomes "0" again; on focus
							// gain, "0" or "-" is cleared instead.
							if (!hasFocus && TextUtils.isEmpty(viewHolder.editTextAnswer.getText().toString()))
								viewHolder.editTextAnswer.setText("0");
							else if (hasFocus)
							if (viewHolder.editTextAnswer.getText().toString().equals("0")
									|| viewHolder.editTextAnswer.getText().toString().equals("-"))
								viewHolder.editTextAnswer.setText("");
						}
					});

					viewHolder.editTextAnswer.addTextChangedListener(new TextWatcher() {
						@Override
						public void beforeTextChanged(CharSequence charSequence, int start, int before, int count) {
						}

						@Override
						public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
						}

						@Override
						public void afterTextChanged(Editable editable) {
							VirtualGymFichaAnamneseActivity.changed = true;
							// Placeholder writes from the focus listener also pass through here,
							// so r.resposta can become "" while the field is focused.
							r.resposta = editable.toString();
						}
					});
				}
				// any other type is a free text field

				else {

					// Free text answer; here the empty placeholder is "-" instead of "0", though
					// both placeholders are still cleared on touch and on focus.
					viewHolder.editTextAnswer.setVisibility(View.VISIBLE);
					viewHolder.editTextAnswer.setText(r.resposta);
					viewHolder.viewSeparator.setVisibility(View.VISIBLE);
					viewHolder.textViewQuant.setVisibility(View.VISIBLE);

					viewHolder.editTextAnswer.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);

					viewHolder.editTextAnswer.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (viewHolder.editTextAnswer.getText().toString().equals("0")
									|| viewHolder.editTextAnswer.getText().toString().equals("-"))
								viewHolder.editTextAnswer.setText("");
							return false;
						}
					});
					viewHolder.editTextAnswer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							// Leaving the field empty stores "-" through the watcher below.
							if (!hasFocus && TextUtils.isEmpty(viewHolder.editTextAnswer.getText().toString()))
								viewHolder.editTextAnswer.setText("-");
							else if (hasFocus)
							if (viewHolder.editTextAnswer.getText().toString().equals("0")
									|| viewHolder.editTextAnswer.getText().toString().equals("-"))
								viewHolder.editTextAnswer.setText("");
						}
					});

					viewHolder.editTextAnswer.addTextChangedListener(new TextWatcher() {
						@Override
						public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
						}

						@Override
						public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
						}

						@Override
						public void afterTextChanged(Editable editable) {
							VirtualGymFichaAnamneseActivity.changed = true;
							r.resposta = editable.toString();
						}
					});

				}
			}

			// risk factor questions are answered with 1/0 instead of free input
			if (idPergunta == 9999 || idPergunta == 9998) {
				// Risk factor answers first pass through the free text branch above and then get
				// the yes/no group instead, so the text widgets bound there are hidden again.
				viewHolder.radioGroupSN.setVisibility(View.VISIBLE);

				viewHolder.editTextAnswer.setVisibility(View.GONE);
				viewHolder.textViewQuant.setVisibility(View.GONE);
				viewHolder.viewSeparator.setVisibility(View.GONE);
				// Risk answers use "1" for Yes, and any other value shows No.
				if (r.resposta.equals("1")) {
					viewHolder.radioButtonSim.setChecked(true);
				} else {
					viewHolder.radioButtonNao.setChecked(true);
				}

				// This replaces any radio listener set earlier in this row; it does not set
				// changed, and only type 9999 triggers a recalculation of the risk factor.
				viewHolder.radioGroupSN.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup radioGroup, int i) {
						if (viewHolder.radioButtonSim.isChecked())
							r.resposta = "1";
						if (viewHolder.radioButtonNao.isChecked())
							r.resposta = "0";
						if (idPergunta == 9999)
							fichaActivity.calcRiskFator();
					}
				});

			}

		}

		return rowView;
	}

	/**
	 * Holds the widgets of one inflated row, looked up once in the constructor so that each
	 * listener can reach them through the holder.
	 */
	private class ViewHolder {
		TextView textViewDesc;
		CheckBox checkboxAnswer;
		EditText editTextAnswer;
		EditText editTextObs;
		RadioGroup radioGroupSN;
		RadioButton radioButtonSim;
		RadioButton radioButtonNao;
		View viewSeparator;
		TextView textViewQuant;

		public ViewHolder(View view) {
			textViewDesc = (TextView) view.findViewById(R.id.textViewDesc);
			textViewQuant = (TextView) view.findViewById(R.id.textViewQuant);
			viewSeparator = (View) view.findViewById(R.id.viewSeparator);
			checkboxAnswer = (CheckBox) view.findViewById(R.id.checkboxAnswer);
			editTextAnswer = (EditText) view.findViewById(R.id.editTextAnswer);
			editTextObs = (EditText) view.findViewById(R.id.editTextObs);
			radioGroupSN = (RadioGroup) view.findViewById(R.id.radioGroupSN);
			radioButtonSim = (RadioButton) view.findViewById(R.id.radioButtonSim);
			radioButtonNao = (RadioButton) view.findViewById(R.id.radioButtonNao);
		}
	}
}
