/*
 * Lets the user edit the secondary members attached to one principal member and hands both back to
 * the calling screen through setResult. The principal and the list arrive as intent extras and
 * stay in two fields that the row adapter, the search callback and save all read and change
 * directly. Typing in editTextNumSocio3 is fed to an AutoCompleteSetup, and picked entries come
 * back through itemChoosed into addNewSecondaryMember. Pressing save while a number is still typed
 * opens a confirmation that first runs a search with searchAndSave set, so the pick then ends in
 * save.
 */
package com.syrevan.Academia20;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syrevan.Academia20.library.AutoCompleteSetup;
import com.syrevan.Academia20.library.CustomAppCompatActivity;
import com.syrevan.Academia20.library.CustomAutoCompleteAdapter;
import com.syrevan.Academia20.library.LayoutUtilities;
import com.syrevan.Academia20.library.ProgressBuilder;

import java.util.ArrayList;

/**
 * Implements the autocomplete interface so the AutoCompleteSetup built in setLayout can report
 * picks back to this activity through itemChoosed.
 */
public class VirtualGymTaskEditorAddMoreMembersActivity extends CustomAppCompatActivity implements CustomAutoCompleteAdapter.AutoCompleteInterface {

    // Variables Start //
    private CustomAutoCompleteAdapter.AutoCompleteItem numSocioPrincipal;


    /**
     * Starts as an empty list so the adapter always has a list even without extras; onCreate may
     * replace it with the incoming list, and every change to it must be followed by a notify call
     * on the adapter.
     */
    private ArrayList<CustomAutoCompleteAdapter.AutoCompleteItem> numSocioSecundarios = new ArrayList<>();

    /* layout variables */
    LinearLayout relativeLayoutMain;
    ImageView imageViewChangeSearchType2;
    EditText editTextNumSocio3;
    /**
     * The field currently handed to AutoCompleteSetup; there is only one search field, so it is
     * always editTextNumSocio3.
     */
    EditText currentEditText;
    LinearLayout linearLayoutAutoCorrect;
    ListView listViewAutoCorrect;
    ProgressBar progressBarAddMoreItems;
    TextView textViewNoClientFound;
    RecyclerView recyclerView;
    ImageView imageViewFilter2;
    LinearLayout linearLayoutMain;

    /**
     * Built in setLayout; its mode is changed by setTextSearchMode and its search is run by the
     * save confirmation.
     */
    AutoCompleteSetup autoCompleteSetup;
    /**
     * Written by the global layout listener registered in onResume.
     */
    boolean keyBoardOpen = true;
    /**
     * The global layout listener currently registered by onResume, if any.
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener;
    /**
     * Set by any text change, swap, removal or pick and never cleared, so once true the back arrow
     * always asks before leaving.
     */
    boolean leaveWithoutSaving = false;
    /**
     * Set only by the save confirmation; it makes itemChoosed save and finish once a pick with a
     * non-empty descricao arrives.
     */
    boolean searchAndSave = false;
    // Variables End //

    // Other //
    private ProgressBuilder progressDialog;

    /**
     * Stays false when the intent has no extras, but defaults to true when extras exist without
     * the key; when true the row swap icon is hidden.
     */
    private boolean edit;
    /**
     * View-only mode: hides the save item, the search area and every row's remove icon.
     */
    private boolean justView;
    /**
     * Guard so at most one principal warning dialog is open at a time; cleared only by that
     * dialog's Ok button.
     */
    boolean canShowCancel = true;
    // Other //


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.extra_members_task_editor );

        progressDialog = new ProgressBuilder(this, getString( R.string.VirtualGymTaskEditorActivity_21 ) );

        // Without extras the list keeps its initial empty value and edit and justView keep their
        // false defaults.
        Bundle b = this.getIntent().getExtras();
        if(b!=null){
            if(b.containsKey("numSocioPrincipal")){
                this.numSocioPrincipal = b.getParcelable("numSocioPrincipal");
            }
            if(b.containsKey("numSocioSecundarios")){
                this.numSocioSecundarios = b.getParcelableArrayList("numSocioSecundarios");
            }

            // getParcelableArrayList can return null, so this keeps the adapter and save from ever
            // seeing a null list.
            if(this.numSocioSecundarios == null){
                this.numSocioSecundarios = new ArrayList<>();
            }

            this.edit = b.getBoolean("edit", true);

            this.justView = b.getBoolean("justView", false);
        }

        // importarAssets must run before setLayout, because setLayout uses the view fields it
        // assigns.
        importarAssets();
        setLayout();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setTitle(R.string.socios_secundarios);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (keyboardLayoutListener != null) {
            relativeLayoutMain.getViewTreeObserver().removeGlobalOnLayoutListener(keyboardLayoutListener);
        }
        keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                relativeLayoutMain.getWindowVisibleDisplayFrame(r);
                int screenHeight = relativeLayoutMain.getRootView().getHeight();

                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - r.bottom;

                if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
                    // keyboard is opened
                    keyBoardOpen = true;

                } else {
                    // keyboard is closed
                    keyBoardOpen = false;
                }
            }
        };
        relativeLayoutMain.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.repeat_task_editor_menu, menu);

        // No save action in view-only mode.
        menu.findItem(R.id.save).setVisible(justView ? false : true);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Integer id = item.getItemId();
        if(id == android.R.id.home) {
            // Only asks for confirmation once something has changed; otherwise the back arrow
            // simply closes.
            if(leaveWithoutSaving) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(VirtualGymTaskEditorAddMoreMembersActivity.this);
                alertDialogBuilder.setTitle("");
                alertDialogBuilder.setMessage(R.string.leave_witout_saving).setCancelable(false).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        VirtualGymTaskEditorAddMoreMembersActivity.this.finish();
                    }
                }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();

                // show it
                alertDialog.show();
            }else{
                finish();
            }
            // Consumes the back arrow so super does not handle it again.
            return true;
        }else if(id == R.id.save){
            Integer numSocioNaCaixa = 0;

            // Non-numeric or empty text, such as a name, throws here and leaves 0, as does any
            // phone or email search, so save runs at once without a dialog; "abc" saves directly,
            // while "123" in member mode opens the confirmation.
            try{
                if(autoCompleteSetup.mode == 0) numSocioNaCaixa = Integer.parseInt(editTextNumSocio3.getText().toString());
            }catch(Exception e){
            }

            if(numSocioNaCaixa == 0){
                save();
            }else {
                try {
                    final Dialog customDialog = LayoutUtilities.getCustomDialog(VirtualGymTaskEditorAddMoreMembersActivity.this);

                    ArrayList<String> buttonsString = new ArrayList<>();
                    ArrayList<Integer> buttonsBackGround = new ArrayList<>();
                    ArrayList<String> buttonsTextColor = new ArrayList<>();
                    ArrayList<View.OnClickListener> buttonsListner = new ArrayList<>();

                    buttonsString.add(getString(R.string.yes));
                    buttonsBackGround.add(R.drawable.dialog_button_white_background);
                    buttonsTextColor.add("#121212");

                    final Integer finalNumSocioNaCaixa = numSocioNaCaixa;
                    buttonsListner.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A typed number that is not the principal starts a search with the
                            // progress dialog and searchAndSave set, so the result saves from
                            // itemChoosed; a typed number equal to the principal saves at once.
                            if(numSocioPrincipal == null || !finalNumSocioNaCaixa.equals(numSocioPrincipal.numSocio)) {
                                progressDialog.showProgressDialog();
                                searchAndSave = true;
                                autoCompleteSetup.search();
                            }else{
                                save();
                            }
                            customDialog.dismiss();
                        }
                    });

                    buttonsString.add(getString(R.string.cancel));
                    buttonsBackGround.add(R.drawable.dialog_button_red_background);
                    buttonsTextColor.add("#ffffff");
                    buttonsListner.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            customDialog.dismiss();
                        }
                    });

                    StringBuilder allSocios = new StringBuilder();

                    // Builds the list shown in the message: the typed number, unless it is the
                    // principal, then every secondary. Typed 12, principal 5, secondaries 7 and 9
                    // gives "12, 7, 9"; typed 5 gives "7, 9".
                    if(numSocioPrincipal == null || !numSocioNaCaixa.equals(numSocioPrincipal.numSocio)) {
                        allSocios.append(numSocioNaCaixa);
                    }

                    for(CustomAutoCompleteAdapter.AutoCompleteItem socio : numSocioSecundarios){
                        // Checks the builder's content, not the loop index, so no leading comma
                        // appears when the typed number was skipped.
                        if(!allSocios.toString().equals("")) allSocios.append(", ");
                        allSocios.append(socio.numSocio);
                    }


                    LayoutInflater inflater = LayoutInflater.from(this);
                    LayoutUtilities.showMessageDialog(inflater, getString(R.string.continuar_socios_secundarios_title), String.format(getString(R.string.continuar_socios_secundarios_message), allSocios.toString()), "#b4b4b4", buttonsString, buttonsBackGround, buttonsTextColor, buttonsListner);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // The save path also falls through to here, so its return value is whatever super returns.
        return super.onOptionsItemSelected(item);
    }


    //  from the view in to java code...

    private void importarAssets() {
        // Each cast must match the view type used for that id in extra_members_task_editor, or it
        // throws ClassCastException.
        relativeLayoutMain = (LinearLayout)findViewById(R.id.relativeLayoutMain);
        imageViewChangeSearchType2 = (ImageView)findViewById(R.id.imageViewChangeSearchType2);
        editTextNumSocio3 = (EditText) findViewById(R.id.editTextNumSocio3);
        linearLayoutAutoCorrect = (LinearLayout) findViewById(R.id.linearLayoutAutoCorrect);
        listViewAutoCorrect = (ListView) findViewById(R.id.listViewAutoCorrect);
        progressBarAddMoreItems = (ProgressBar) findViewById(R.id.progressBarAddMoreItems);
        textViewNoClientFound = (TextView) findViewById(R.id.textViewNoClientFound);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        imageViewFilter2 = (ImageView) findViewById(R.id.imageViewFilter2);
        linearLayoutMain = (LinearLayout) findViewById(R.id.linearLayoutMain);
    }

    /**
     * A plain alert whose Ok button only closes it.
     */
    private void showAlertDialogMessage(String title, String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);

        builder.setMessage(message);

        // Set up the buttons
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        builder.setIcon(android.R.drawable.ic_dialog_alert);

        // create alert dialog
        AlertDialog alertDialog = builder.create();

        // show it
        alertDialog.show();
    }

    /**
     * The dialog cannot be cancelled, so Ok is the only way out and the only place the guard is
     * reset; calls made while it is showing are dropped.
     */
    private void showAlertDialogMessageSocioPrincipal(String title, String message){
        if(canShowCancel){
            canShowCancel = false;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);

            builder.setMessage(message);
            builder.setCancelable(false);

            // Set up the buttons
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    canShowCancel = true;
                }
            });

            builder.setIcon(android.R.drawable.ic_dialog_alert);

            // create alert dialog
            AlertDialog alertDialog = builder.create();

            // show it
            alertDialog.show();
        }
    }

    /**
     * Returns the principal, possibly null, and the list with result code 1, which equals
     * Activity.RESULT_FIRST_USER, then closes.
     */
    private void save(){
        Intent data = new Intent();

        data.putExtra("numSocioPrincipal", numSocioPrincipal);
        data.putParcelableArrayListExtra("numSocioSecundarios", numSocioSecundarios);
        setResult(1, data);
        finish();
    }

    private void setLayout(){
        // View-only mode hides the whole search section.
        linearLayoutMain.setVisibility(justView ? View.GONE : View.VISIBLE);

        currentEditText = editTextNumSocio3;

        autoCompleteSetup = new AutoCompleteSetup(this, currentEditText, listViewAutoCorrect, linearLayoutAutoCorrect, progressBarAddMoreItems, textViewNoClientFound, this);
        autoCompleteSetup.waitForResponse = false;

        ArrayList<ImageView> allImageViewFilter = new ArrayList<>();

        allImageViewFilter.add(imageViewFilter2);

        autoCompleteSetup.setUpFilter(allImageViewFilter, VirtualGymTaskEditorAddMoreMembersActivity.this);

        editTextNumSocio3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Also fires for the setText("") calls in itemChoosed and setTextSearchMode, so
                // those mark the screen as changed too.
                leaveWithoutSaving = true;
            }
        });

        editTextNumSocio3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // On focus the setup is pointed at this field again and its text listener is set
                // up again.
                if(hasFocus){
                    currentEditText = editTextNumSocio3;
                    autoCompleteSetup.editTextNumSocio = currentEditText;
                    autoCompleteSetup.setTextChangeListener();
                }
            }
        });

        // The order of these options gives the indices 0, 1 and 2 that setTextSearchMode maps to
        // search modes.
        final String[] options = {getString(R.string.search_label_n_or_name), getString(R.string.search_label_phone), getString(R.string.search_label_email)};

        // builder
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            @SuppressLint("SetTextI18n")
            public void onClick(DialogInterface dialog, int which) {
                setTextSearchMode(which);
            }
        });

        imageViewChangeSearchType2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                builder.create().show();
            }
        });

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        CustomAdapter customAdapter = new CustomAdapter();
        recyclerView.setAdapter(customAdapter);
        recyclerView.setLayoutManager(linearLayoutManager);
    }

    /**
     * Reads numSocioSecundarios directly rather than a copy, so the activity and the row buttons
     * refresh it through notify calls after changing the list.
     */
    class CustomAdapter extends RecyclerView.Adapter<ViewHolder> {
        public CustomAdapter(){

        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.extra_members_task_editor_row, parent, false);

            return (new ViewHolder(view));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
            final CustomAutoCompleteAdapter.AutoCompleteItem item = numSocioSecundarios.get(position);

            String socio = getString( R.string.VirtualGymTaskEditorActivity_1 ) + String.valueOf(item.numSocio);
            // Long names are cut to first and last word, so "Ana Maria Silva" shows as "Ana
            // Silva"; single words and the no-client placeholder are shown whole.
            if(item.nome.contains(" ") && !item.nome.equals(getString(R.string.no_client_data))){
                socio += ": " +item.nome.split(" ")[0] + " " + item.nome.split(" ")[item.nome.split(" ").length-1];
            }else{
                socio += ": " + item.nome;
            }

            holder.textViewSocio.setText(socio);


            // The swap icon offers to make this row's member the principal.
            holder.imageViewChange.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(final View v) {
                    try {
                        final Dialog customDialog = LayoutUtilities.getCustomDialog(VirtualGymTaskEditorAddMoreMembersActivity.this);

                        ArrayList<String> buttonsString = new ArrayList<>();
                        ArrayList<Integer> buttonsBackGround = new ArrayList<>();
                        ArrayList<String> buttonsTextColor = new ArrayList<>();
                        ArrayList<View.OnClickListener> buttonsListner = new ArrayList<>();

                        buttonsString.add(getString(R.string.change));
                        buttonsBackGround.add(R.drawable.dialog_button_white_background);
                        buttonsTextColor.add("#121212");

                        buttonsListner.add(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // With no principal the item simply moves out of the list;
                                // otherwise the two objects swap field values, so principal 5
                                // "Ana" and row 7 "Rui" become principal 7 "Rui" and row 5 "Ana"
                                // while both objects stay in place.
                                if(numSocioPrincipal == null){
                                    numSocioPrincipal = item;
                                    numSocioSecundarios.remove(item);
                                    notifyDataSetChanged();
                                }else{
                                    int numSocio1 = item.numSocio;
                                    String nome1 = item.nome;
                                    String descricao1 = item.descricao;

                                    int numSocio2 = numSocioPrincipal.numSocio;
                                    String nome2 = numSocioPrincipal.nome;
                                    String descricao2 = numSocioPrincipal.descricao;

                                    numSocioPrincipal.numSocio = numSocio1;
                                    numSocioPrincipal.nome = nome1;
                                    numSocioPrincipal.descricao = descricao1;

                                    item.numSocio = numSocio2;
                                    item.nome = nome2;
                                    item.descricao = descricao2;

                                    // position is the one captured at bind time, and only this row
                                    // changed because the list itself was not resized.
                                    notifyItemChanged(position);
                                }
                                leaveWithoutSaving = true;
                                customDialog.dismiss();
                            }
                        });

                        buttonsString.add(getString(R.string.cancel));
                        buttonsBackGround.add(R.drawable.dialog_button_red_background);
                        buttonsTextColor.add("#ffffff");
                        buttonsListner.add(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                customDialog.dismiss();
                            }
                        });

                        LayoutInflater inflater = LayoutInflater.from(VirtualGymTaskEditorAddMoreMembersActivity.this);
                        // The message is formatted with the member number of the row being
                        // promoted.
                        LayoutUtilities.showMessageDialog(inflater, getString(R.string.socio_princial_title), String.format(getString(R.string.socio_princial_message), item.numSocio), "#b4b4b4", buttonsString, buttonsBackGround, buttonsTextColor, buttonsListner);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Removes by object reference, then redraws every row, since the positions after it
            // shift.
            holder.imageViewRemoveNumSocio.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    numSocioSecundarios.remove(item);
                    notifyDataSetChanged();
                    leaveWithoutSaving = true;
                }
            });
            // The swap icon shows only when edit is false, while the remove icon depends on
            // justView alone.
            holder.imageViewChange.setVisibility(edit ? View.GONE : View.VISIBLE);
            holder.imageViewRemoveNumSocio.setVisibility(justView ? View.GONE : View.VISIBLE);
        }

        @Override
        public int getItemCount() {
            return(numSocioSecundarios.size());
        }
    }

    /**
     * Looks up the row's three views once, so binding does not search the layout again.
     */
    class ViewHolder extends RecyclerView.ViewHolder{
        View vi;
        TextView textViewSocio;
        ImageView imageViewChange;
        ImageView imageViewRemoveNumSocio;

        public ViewHolder( View itemView) {
            super(itemView);
            this.vi = itemView;

            textViewSocio = (TextView)vi.findViewById(R.id.textViewSocio);
            imageViewChange = (ImageView)vi.findViewById(R.id.imageViewChange);
            imageViewRemoveNumSocio = (ImageView)vi.findViewById(R.id.imageViewRemoveNumSocio);
        }
    }

    /**
     * Adds or refreshes a picked member. A pick with an empty name whose number is already listed
     * is ignored. A pick matching the principal's number only raises the warning. A number already
     * in the list gets its name and description overwritten, so picking 7 "Rui" over a listed 7 ""
     * updates that row; otherwise the item is appended.
     */
    private void addNewSecondaryMember(CustomAutoCompleteAdapter.AutoCompleteItem autoCompleteItem){
        boolean alreadyAdded = false;
        if(autoCompleteItem.nome.equals("")) {
            for (CustomAutoCompleteAdapter.AutoCompleteItem socio : numSocioSecundarios) {
                if (socio.numSocio == autoCompleteItem.numSocio) {
                    alreadyAdded = true;
                    break;
                }
            }
        }

        if(!alreadyAdded){
            if(numSocioPrincipal == null || !(numSocioPrincipal.numSocio == autoCompleteItem.numSocio)) {
                CustomAutoCompleteAdapter.AutoCompleteItem aux = null;

                for(CustomAutoCompleteAdapter.AutoCompleteItem auxItem : numSocioSecundarios){
                    if(auxItem.numSocio == autoCompleteItem.numSocio){
                        aux = auxItem;
                        break;
                    }
                }

                if(aux == null){
                    numSocioSecundarios.add(autoCompleteItem);
                }else{
                    aux.numSocio = autoCompleteItem.numSocio;
                    aux.nome = autoCompleteItem.nome;
                    aux.descricao = autoCompleteItem.descricao;
                }

                // Full refresh, because the change may be either an append or an in-place update.
                recyclerView.getAdapter().notifyDataSetChanged();
            }else{
                showAlertDialogMessageSocioPrincipal("", getString(R.string.warning_sec_members_1));
            }
        }
    }

    private void hideKeyboard(){
        InputMethodManager inputManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        try{
            if (inputManager.isAcceptingText()) {
                // getCurrentFocus can return null when nothing has focus; the resulting exception
                // is caught and printed.
                inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Index 1 is phone, 2 is email, and any other value falls back to number or name; clearing the
     * text also fires the watcher, which marks the screen as changed.
     */
    private void setTextSearchMode(int textSearchMode){
        if(autoCompleteSetup != null){
            autoCompleteSetup.mode = textSearchMode;
            editTextNumSocio3.setText("");
            if(textSearchMode == 1){
                editTextNumSocio3.setHint(R.string.search_label_phone);
            }else if(textSearchMode == 2){
                editTextNumSocio3.setHint(R.string.search_label_email);
            }else{
                editTextNumSocio3.setHint(R.string.search_label_n_or_name);
            }

        }
    }

    /**
     * Clears the box, stores the pick, then scrolls to the last row, where appended members land.
     */
    @Override
    public void itemChoosed(CustomAutoCompleteAdapter.AutoCompleteItem item) {
        editTextNumSocio3.setText( "" );
        addNewSecondaryMember( item );
        leaveWithoutSaving = true;

        if (numSocioSecundarios != null && numSocioSecundarios.size() > 0)
            recyclerView.smoothScrollToPosition( numSocioSecundarios.size()-1 );

        // Saves only during a save-triggered search and only for a pick with a non-empty
        // descricao; otherwise the progress dialog stays up and searchAndSave stays set.
        if (searchAndSave && !item.descricao.equals("")) {
            save();
            progressDialog.dismissProgressDialog();
        }
    }

    /**
     * Required by the interface; text changes need no handling here.
     */
    @Override
    public void textChanged(String textString) {

    }

    /**
     * Required by the interface; closing the filter needs no handling here.
     */
    @Override
    public void filterClosed() {

    }
}
