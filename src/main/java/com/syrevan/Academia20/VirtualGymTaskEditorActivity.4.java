/*
 * Binds the task editor screen's views and wires up their handlers. importarAssets hides the
 * keyboard, looks up every view by id, puts arrow and save icons on the choose buttons, and
 * attaches click listeners. Those listeners read and change shared fields: edit and
 * canChooseNumSocio decide whether the main member field can take focus, while changed,
 * jsonRepetition and numSocioSecundarios record the user's edits. The observation dialog copies
 * text from the screen's observation view and writes it back only on confirm. Because findViewById
 * only searches the current content view, the layout holding these ids must be set before
 * importarAssets runs.
 */
package com.syrevan.Academia20;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.syrevan.Academia20.library.CustomAppCompatActivity;
import com.syrevan.Academia20.library.CustomAutoCompleteAdapter;
import com.syrevan.Academia20.library.CustomHorizontalTabsAdapter;
import com.syrevan.Academia20.library.LayoutUtilities;
import com.syrevan.Academia20.library.tokenObserver.TokenObserver;
import java.util.ArrayList;
import org.json.JSONObject;

/**
 * Implements TokenObserver and the two adapter callback interfaces, so this activity can be passed
 * wherever those interfaces are expected.
 */
public class VirtualGymTaskEditorActivity extends CustomAppCompatActivity implements TokenObserver,
        CustomAutoCompleteAdapter.AutoCompleteInterface,
        CustomHorizontalTabsAdapter.TabsInterface{

    /**
     * Boxed Boolean, unboxed in the main member click handler, so it must be set before that row
     * is tapped or the unboxing throws a NullPointerException; when true, tapping the row does
     * nothing.
     */
    private Boolean edit;

    /**
     * Package-private view references, filled in by importarAssets; they stay null until it has
     * run.
     */
    LinearLayout linearLayoutDisp, linearLayoutFirstParamenters,
                 linearLayoutLastParamenters, linearLayoutAddMembers,
                 linearLayoutGabinetes, linearLayoutLembrete;
    RelativeLayout linearLayoutTabSelector, relativeLayoutTabGeneralData,
            relativeLayoutTabObsData, relativeLayoutTabNotficationData,
            relativeLayoutAddNot;
    private RelativeLayout linearLayoutHora, relativeLayoutSearch;
    private LinearLayout relativeLayoutMain, linearLayoutSave, linearLayoutSocioPrincipal;
    private LinearLayout linearLayoutDuration, linearLayoutRepeatable, linearLayoutObs, linearLayoutAutoCorrect;
    private TextView buttonChooseTiposTarefas, buttonChooseResponsavel,
                     buttonChooseDuration, buttonSave, buttonChooseGinasio;
    TextView textViewGabinetes, textViewNot, textViewNotMsg,
            textViewNotTotal, textViewObsTotal, textViewObsMsg, textViewObsLabel;
    private TextView textViewData,
                     textViewHora, textViewRepeatableLabel, editTextNumSocio2,
            textViewMoreMembersLabel, editTextObs;
    EditText editTextAddNot, editTextAddObs;
    private EditText editTextNumSocio;
    RecyclerView recyclerViewNot, recyclerViewObs;
    private RecyclerView listViewFilterCategories;
    private ImageView imageViewAddDate, imageViewAddHour,
            imageViewCancelSearch, imageViewChangeSearchType, imageViewFilter,
            imageViewRemoveNumSocio, imageViewEditGoToNumSocio, imageViewRemoveRepetition,
            imageViewRemoveSecNumSocio, imageViewEditMoreMembersLabel, imageViewEditRepetition;
    ImageView imageViewAddNot, imageViewObsMsg, imageViewNotMsg, imageViewLembrete, imageViewEditarLembrete,
            imageViewApagarLembrete, imageViewAddOvs, imageViewEditGabinetes,
            imageViewGabinetes;
    TextView textViewLembrete, textViewConfirmation;
    LinearLayout linearLayoutConfirmation;

    private ListView listViewAutoCorrect;
    /**
     * Holds the repetition settings; the remove-repetition handler sets it to null, and the label
     * then shows the "does not repeat" string.
     */
    JSONObject jsonRepetition;

    /**
     * Secondary members picked for the task. It starts as an empty list, so it is never null, and
     * the confirm handler of the removal dialog clears it in place rather than replacing it.
     */
    private ArrayList<CustomAutoCompleteAdapter.AutoCompleteItem> numSocioSecundarios = new ArrayList<>();

    private TextView textViewNoClientFound;
    private ProgressBar progressBarAddMoreItems;
    /**
     * Second gate, besides edit, for the main member row: the keyboard is raised only when edit is
     * false and this is true.
     */
    boolean canChooseNumSocio = true;
    private View viewSeparator, viewSeparatorDataHora;
    View viewSeparatorNot;

    /**
     * Marks unsaved edits. The handlers here only ever set it to true: on any observation text
     * change in the dialog, on removing the repetition, and on clearing the secondary members.
     * Nothing here resets it.
     */
    boolean changed = false;

    /**
     * Hides the keyboard before binding. Each call looks up the views again and attaches fresh
     * listeners, which replace any set earlier on the same views.
     */
    private void importarAssets(){
        hideKeyboard();
        linearLayoutTabSelector = (RelativeLayout) findViewById(R.id.linearLayoutTabSelector);
        relativeLayoutTabGeneralData = (RelativeLayout) findViewById(R.id.relativeLayoutTabGeneralData);
        relativeLayoutTabObsData = (RelativeLayout) findViewById(R.id.relativeLayoutTabObsData);
        relativeLayoutTabNotficationData = (RelativeLayout) findViewById(R.id.relativeLayoutTabNotficationData);
        imageViewObsMsg = (ImageView) findViewById(R.id.imageViewObsMsg);
        textViewObsMsg = (TextView) findViewById(R.id.textViewObsMsg);
        recyclerViewObs = (RecyclerView) findViewById(R.id.recyclerViewObs);
        textViewObsTotal = (TextView) findViewById(R.id.textViewObsTotal);
        textViewObsLabel = (TextView) findViewById(R.id.textViewObsLabel);
        editTextAddObs = (EditText) findViewById(R.id.editTextAddObs);
        imageViewAddOvs = (ImageView) findViewById(R.id.imageViewAddOvs);
        linearLayoutLembrete = (LinearLayout) findViewById(R.id.linearLayoutLembrete);
        imageViewLembrete = (ImageView) findViewById(R.id.imageViewLembrete);
        imageViewEditarLembrete = (ImageView) findViewById(R.id.imageViewEditarLembrete);
        textViewLembrete = (TextView) findViewById(R.id.textViewLembrete);
        imageViewApagarLembrete = (ImageView) findViewById(R.id.imageViewApagarLembrete);
        textViewNotMsg = (TextView) findViewById(R.id.textViewNotMsg);
        imageViewNotMsg = (ImageView) findViewById(R.id.imageViewNotMsg);
        textViewNot = (TextView) findViewById(R.id.textViewNot);
        viewSeparatorNot = findViewById(R.id.viewSeparatorNot);
        relativeLayoutAddNot = (RelativeLayout) findViewById(R.id.relativeLayoutAddNot);
        imageViewAddNot = (ImageView) findViewById(R.id.imageViewAddNot);
        editTextAddNot = (EditText) findViewById(R.id.editTextAddNot);
        recyclerViewNot = (RecyclerView) findViewById(R.id.recyclerViewNot);
        textViewNotTotal = (TextView) findViewById(R.id.textViewNotTotal);
        linearLayoutConfirmation = (LinearLayout) findViewById(R.id.linearLayoutConfirmation);
        textViewConfirmation = (TextView) findViewById(R.id.textViewConfirmation);
        linearLayoutHora = (RelativeLayout) findViewById(R.id.linearLayoutHora);
        viewSeparatorDataHora = findViewById(R.id.viewSeparatorDataHora);
        linearLayoutObs = (LinearLayout) findViewById(R.id.linearLayoutObs);
        linearLayoutSave = (LinearLayout) findViewById(R.id.linearLayoutSave);
        viewSeparator = findViewById(R.id.viewSeparator);
        linearLayoutDuration = (LinearLayout) findViewById(R.id.linearLayoutDuration);
        linearLayoutRepeatable = (LinearLayout) findViewById(R.id.linearLayoutRepeatable);
        textViewRepeatableLabel = (TextView) findViewById(R.id.textViewRepeatableLabel);
        buttonChooseTiposTarefas = (TextView) findViewById(R.id.buttonChooseTiposTarefas);
        buttonChooseGinasio = (TextView) findViewById(R.id.buttonChooseGinasio);
        // dp2px turns 15 dp into pixels for the current screen density, so the down arrow keeps
        // the same physical size on every device; the next two choose buttons repeat this.
        LayoutUtilities.setRightDrawable(
                this,
                buttonChooseGinasio,
                R.drawable.down_branco,
                LayoutUtilities.dp2px(this, 15));
        buttonChooseResponsavel = (TextView) findViewById(R.id.buttonChooseResponsavel);
        LayoutUtilities.setRightDrawable(
                this,
                buttonChooseResponsavel,
                R.drawable.down_branco,
                LayoutUtilities.dp2px(this, 15));
        buttonChooseDuration = (TextView) findViewById(R.id.buttonChooseDuration);
        LayoutUtilities.setRightDrawable(
                this,
                buttonChooseDuration,
                R.drawable.down_branco,
                LayoutUtilities.dp2px(this, 15));
        buttonSave = (TextView) findViewById(R.id.buttonSave);
        // The save icon goes on the left at 12 dp, unlike the 15 dp right-hand arrows on the
        // choose buttons.
        LayoutUtilities.setLeftDrawable(
                this,
                buttonSave,
                R.drawable.guardar_18,
                LayoutUtilities.dp2px(this, 12));
        textViewData = (TextView) findViewById(R.id.textViewData);
        textViewHora = (TextView) findViewById(R.id.textViewHora);
        editTextNumSocio = (EditText) findViewById(R.id.editTextNumSocio);
        editTextNumSocio2 = (TextView) findViewById(R.id.editTextNumSocio2);
        imageViewEditGoToNumSocio = (ImageView) findViewById(R.id.imageViewEditGoToNumSocio);
        imageViewFilter = (ImageView) findViewById(R.id.imageViewFilter);
        editTextObs = (TextView) findViewById(R.id.editTextObs);
        imageViewAddDate = (ImageView) findViewById(R.id.imageViewAddDate);
        imageViewAddHour = (ImageView) findViewById(R.id.imageViewAddHour);
        linearLayoutAutoCorrect = (LinearLayout) findViewById(R.id.linearLayoutAutoCorrect);
        listViewAutoCorrect = (ListView) findViewById(R.id.listViewAutoCorrect);
        textViewNoClientFound = (TextView) findViewById(R.id.textViewNoClientFound);
        progressBarAddMoreItems = (ProgressBar) findViewById(R.id.progressBarAddMoreItems);
        relativeLayoutMain = (LinearLayout) findViewById(R.id.relativeLayoutMain);
        imageViewChangeSearchType = (ImageView) findViewById(R.id.imageViewChangeSearchType);
        linearLayoutAddMembers = (LinearLayout) findViewById(R.id.linearLayoutAddMembers);
        imageViewRemoveNumSocio = (ImageView) findViewById(R.id.imageViewRemoveNumSocio);
        imageViewRemoveRepetition = (ImageView) findViewById(R.id.imageViewRemoveRepetition);
        imageViewEditRepetition = (ImageView) findViewById(R.id.imageViewEditRepetition);
        imageViewRemoveSecNumSocio = (ImageView) findViewById(R.id.imageViewRemoveSecNumSocio);
        imageViewEditMoreMembersLabel = (ImageView) findViewById(R.id.imageViewEditMoreMembersLabel);
        textViewMoreMembersLabel = (TextView) findViewById(R.id.textViewMoreMembersLabel);
        linearLayoutDisp = (LinearLayout) findViewById(R.id.linearLayoutDisp);
        linearLayoutGabinetes = (LinearLayout) findViewById(R.id.linearLayoutGabinetes);
        imageViewGabinetes = (ImageView) findViewById(R.id.imageViewGabinetes);
        imageViewEditGabinetes = (ImageView) findViewById(R.id.imageViewEditGabinetes);
        textViewGabinetes = (TextView) findViewById(R.id.textViewGabinetes);
        linearLayoutFirstParamenters = (LinearLayout) findViewById(R.id.linearLayoutFirstParamenters);
        linearLayoutLastParamenters = (LinearLayout) findViewById(R.id.linearLayoutLastParamenters);
        relativeLayoutSearch = (RelativeLayout) findViewById(R.id.relativeLayoutSearch);
        linearLayoutSocioPrincipal = (LinearLayout) findViewById(R.id.linearLayoutSocioPrincipal);
        imageViewCancelSearch = (ImageView) findViewById(R.id.imageViewCancelSearch);
        listViewFilterCategories = (RecyclerView) findViewById(R.id.listViewFilterCategories);

        // Only empties the member search text; it does not change whether the search panel is
        // visible.
        imageViewCancelSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editTextNumSocio.setText("");
            }
        });

        // The search panel starts hidden whatever the layout declares.
        relativeLayoutSearch.setVisibility(View.GONE);

        // Tapping the main member row focuses the number field and asks for the soft keyboard, but
        // only when not editing and choosing is allowed. SHOW_IMPLICIT lets the system decline
        // when the request is not explicit.
        linearLayoutSocioPrincipal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!edit && canChooseNumSocio) {
                    editTextNumSocio.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editTextNumSocio, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });

        // A tap on empty space in the main layout drops focus from the text fields.
        relativeLayoutMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearEditTextFocus();
            }
        });

        // Each tap builds a new full-screen dialog. Inside it, the local editTextObs shadows the
        // activity field of the same name, so the activity's view is reached through
        // VirtualGymTaskEditorActivity.this.
        final Button buttonEditTextObs = (Button) findViewById(R.id.buttonEditTextObs);
        buttonEditTextObs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(VirtualGymTaskEditorActivity.this,
                        R.style.full_screen_dialog_2);
                dialog.setCancelable(true);
                dialog.setContentView(R.layout.edit_observation);
                // ADJUST_RESIZE shrinks the dialog window when the keyboard opens, which changes
                // the visible frame that the layout listener below measures.
                dialog.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                final TextView textViewConfirm = (TextView) dialog.findViewById(R.id.textViewConfirm);
                final TextView textViewClear = (TextView) dialog.findViewById(R.id.textViewClear);
                final EditText editTextObs = (EditText) dialog.findViewById(R.id.editTextObs);
                final TextView textViewClose = (TextView) dialog.findViewById(R.id.textViewClose);
                // Runs on every layout pass, but acts only while the dialog's text field has
                // focus. It shows the close button when the keyboard seems open.
                editTextObs.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        if(editTextObs.hasFocus()){
                            Rect r = new Rect();

                            relativeLayoutMain.getWindowVisibleDisplayFrame(r);
                            int screenHeight = relativeLayoutMain.getRootView().getHeight();

                            // r.bottom is the position above soft keypad or device button.
                            // if keypad is shown, the r.bottom is smaller than that before.
                            int keypadHeight = screenHeight - r.bottom;

                            // A gap of more than 15% of the root height counts as an open
                            // keyboard. For example, with a root height of 2000 px, r.bottom at
                            // 1200 gives 800 > 300, so close is shown; r.bottom at 1950 gives 50,
                            // so close is hidden, as that small gap can be just the navigation
                            // bar.
                            if (keypadHeight > screenHeight * 0.15) {
                                // keyboard is opened
                                textViewClose.setVisibility(View.VISIBLE);
                            }
                            else {
                                // keyboard is closed
                                textViewClose.setVisibility(View.GONE);
                            }
                        }
                    }
                });
                // The text is seeded before the watcher is added on the next line, so loading the
                // current observation neither sets changed nor enables confirm.
                editTextObs.setText(VirtualGymTaskEditorActivity.this.editTextObs.getText().toString());
                editTextObs.addTextChangedListener(new TextWatcher() {
                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {
                    }

                    // Runs after every edit. It sets changed, greys the clear button when the text
                    // is empty and turns confirm white. Confirm gets its click listener only here,
                    // so until the first edit it has none and a tap on it does nothing.
                    public void afterTextChanged(Editable texts) {
                        changed = true;
                        if(editTextObs.getText().toString().length() == 0){
                            textViewClear.setTextColor(Color.parseColor("#b4b4b4"));
                        } else {
                            textViewClear.setTextColor(Color.parseColor("#ffffff"));
                        }
                        textViewConfirm.setTextColor(Color.parseColor("#ffffff"));
                        textViewConfirm.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Writes the dialog text back to the screen's observation view.
                                // Only this path copies text back; closing the dialog keeps the
                                // old observation.
                                VirtualGymTaskEditorActivity.this.editTextObs.setText(editTextObs.getText().toString());
                                dialog.hide();
                            }
                        });
                    }
                });
                // Sets the clear button's starting colour to match the seeded text, since the
                // watcher does not fire for that text.
                if(editTextObs.getText().toString().length() == 0){
                    textViewClear.setTextColor(Color.parseColor("#b4b4b4"));
                } else {
                    textViewClear.setTextColor(Color.parseColor("#ffffff"));
                }
                textViewClear.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Emptying the text fires the watcher, so clearing also sets changed and
                        // turns on confirm; the screen is updated only if confirm is then tapped.
                        editTextObs.setText("");
                    }
                });
                textViewClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Hides the keyboard and the dialog without copying the text back.
                        hideKeyboard();
                        dialog.hide();
                    }
                });
                dialog.show();
            }
        });

        imageViewRemoveNumSocio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the main member is handed to clearSocioPrincipal.
                clearSocioPrincipal();
            }
        });

        // Removing the repetition resets the label and hides this remove icon. It also swaps the
        // edit icon to the right arrow with 9 dp of left padding, which is the look of the "add"
        // state.
        imageViewRemoveRepetition.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        changed = true;
                        jsonRepetition = null;
                        textViewRepeatableLabel.setText(R.string.n_o_se_repete);
                        imageViewRemoveRepetition.setVisibility(View.GONE);
                        imageViewEditRepetition.setImageResource(R.drawable.right_branco);
                        imageViewEditRepetition.setPadding(
                                LayoutUtilities.dp2px(
                                        VirtualGymTaskEditorActivity.this, 9), 0, 0, 0);
                    }
                }
        );

        // Asks for confirmation before dropping all secondary members. Any exception while
        // building or showing the dialog is printed and swallowed, and in that case no dialog
        // appears.
        imageViewRemoveSecNumSocio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    final Dialog customDialog = LayoutUtilities.
                            getCustomDialog(getActivity());
                    // Four parallel lists hold one entry per button at the same index: index 0 is
                    // "yes" and index 1 is "no". Text, background, text colour and listener must
                    // be added in the same order so each index describes one button.
                    ArrayList<String> buttonsString = new ArrayList<>();
                    ArrayList<Integer> buttonsBackGround = new ArrayList<>();
                    ArrayList<String> buttonsTextColor = new ArrayList<>();
                    ArrayList<View.OnClickListener> buttonsListner = new ArrayList<>();
                    buttonsString.add(getActivity().getString(R.string.yes));
                    buttonsBackGround.add(
                            R.drawable.dialog_button_white_background);
                    buttonsTextColor.add("#121212");
                    // On yes, it clears the member list in place, restores the "add members"
                    // label, hides the remove icon and restores the right arrow with 9 dp padding,
                    // the same pattern used for repetition, then dismisses.
                    buttonsListner.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            changed = true;
                            numSocioSecundarios.clear();
                            textViewMoreMembersLabel.setText(R.string.adicionar_s_cios);
                            imageViewRemoveSecNumSocio.setVisibility(View.GONE);
                            imageViewEditMoreMembersLabel.setImageResource(R.drawable.right_branco);
                            imageViewEditMoreMembersLabel.setPadding(
                                    LayoutUtilities.dp2px(
                                            VirtualGymTaskEditorActivity.this, 9), 0, 0, 0);

                            customDialog.dismiss();
                        }
                    });
                    buttonsString.add(getActivity().getString(R.string.no));
                    buttonsBackGround.add(R.drawable.dialog_button_red_background);
                    buttonsTextColor.add("#ffffff");
                    // No only closes the dialog and leaves the secondary members and changed
                    // untouched.
                    buttonsListner.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            customDialog.dismiss();
                        }
                    });
                    LayoutInflater inflater = LayoutInflater.from(getActivity());
                    LayoutUtilities.showMessageDialog(inflater, getString(
                            R.string.eliminar_socios_sec),
                            getString(R.string.eliminar_socios_sec_message),
                            "#b4b4b4", buttonsString, buttonsBackGround, buttonsTextColor,
                            buttonsListner);
                } catch(Exception e){
                    e.printStackTrace();
                }
            }
        });
    }
}
