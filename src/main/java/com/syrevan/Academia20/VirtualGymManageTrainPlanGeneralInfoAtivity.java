/*
 * Edits the general information of a training-plan entry and returns the edited values to the
 * calling screen. The extras from the starting intent seed the fields. The integer type picks
 * which rows and tabs are shown. The four tab buttons switch between plan info, client notes,
 * professional notes and an ordered exercise list. Dialogs and list callbacks change the shared
 * exercises, objectives and parameters lists in place, and any user change raises exitDialogFlag
 * so that leaving asks for confirmation. save checks that the name is unique, packs the values
 * into a result intent with code 10001 and finishes; child screens report back through
 * onActivityResult under request codes 30000 and 40000.
 */
package com.syrevan.Academia20;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.TimePicker;

import com.syrevan.Academia20.library.ConstantsNew;
import com.syrevan.Academia20.library.CustomAppCompatActivity;
import com.syrevan.Academia20.library.TrainingPlanConfigSingleton;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * A single screen with four panels, of which deselectAll keeps exactly one visible. View
 * references are bound once in importarAssets. The data fields below start at their defaults and
 * are overwritten in onCreate only by the keys the intent actually carries.
 */
public class VirtualGymManageTrainPlanGeneralInfoAtivity extends CustomAppCompatActivity {

    LinearLayout linearLayoutChoosenOption;
    LinearLayout linearLayoutOptions;
    ImageButton imageButtonPlanInfo;
    ImageButton imageButtonNotasCliente;
    ImageButton imageButtonNotasProf;
    ImageButton imageButtonExercises;
    TextView textViewChoosenOption;
    TextView textViewChoosenOption2;
    LinearLayout linearLayoutInfo;
    EditText editTextName;
    EditText editTextNRounds;
    EditText editTextDurRounds;
    EditText editTextIntRounds;
    TextView textViewInicio;
    ImageButton imageButtonInicio;
    TextView textViewFim;
    ImageButton imageButtonFim;
    Button buttonObj;
    Button buttonMetodo;
    Button buttonTrabalho;
    Button buttonAplicacao;
    Button buttonSetType;
    LinearLayout linearLayoutClientNotes;
    EditText editTextClientNotes;
    LinearLayout linearLayoutProfNotes;
    EditText editTextProfNotes;
    LinearLayout linearLayoutExercises;
    ListView listExercisesListView;
    LinearLayout linearLayoutSave;
    Button buttonGuardar;

    //dados
    Bundle b;
    /**
     * Read from the extras; 0 if none are given. Values 7 and 8 use setLayoutForSet plus
     * add/create labels, 4 and 5 use setLayoutForFase, 2, 3 and 6 use setLayoutForPlanType, and 1
     * uses setLayoutForGlobalType. Any other value gets none of these layout adjustments, so every
     * row and tab stays as inflated.
     */
    int type;
    String name;
    /**
     * Dates kept as yyyy-MM-dd strings, with the empty string meaning not set. showDateTimePicker
     * both parses and writes these values, and save returns them unchanged if the user never picks
     * a date.
     */
    String inicio = "";
    String fim = "";
    String notasCliente;
    String notasProf;
    int nRondas = 0;
    int durRondas = 0;
    int intRondas = 0;
    /**
     * Existing names that the edited name must not collide with. save compares them
     * case-insensitively, except against the entry's own starting name.
     */
    ArrayList<String> namestoValidate = new ArrayList<>();
    /**
     * The working exercise list. The adapter shows a copy of it with one placeholder row appended.
     * Additions, edits, reordering and deletions all change this list, and save returns it under
     * "exercises".
     */
    ArrayList<TrainingPlanConfigSingleton.Item> exercises = new ArrayList<>();
    /**
     * Set by every user edit (text watchers, dialogs, date picks, list changes) and never cleared.
     * While false, back and up finish at once; once true, exitDialog asks first.
     */
    public Boolean exitDialogFlag = false;

    /**
     * Holds only objective ids, so the objectives dialog can clear it and rebuild it from scratch
     * on save.
     */
    ArrayList<Integer> objectives = new ArrayList<>();
    /**
     * Holds ids from several categories at once: training methods, muscle work, application
     * methods and set types. Each category's dialog adds or removes only its own ids, so the other
     * selections survive.
     */
    ArrayList<Integer> parameters = new ArrayList<>();

    TrainingPlanConfigSingleton trainingPlanConfigSingleton;
    /**
     * Static, so it is shared by every instance of this screen. A row's long click sets it to the
     * row being dragged. The list-level drag listener falls back to pos when it is still -1.
     */
    public static int PositionOfDraggedItem = -1;
    /**
     * Row currently under the drag, taken from pos on each drag-location event. The list-level
     * listener uses it to decide whether to auto-scroll.
     */
    public int PositionOfItemDraggedOver = -1;
    CustomAdapter adapter;
    /**
     * Adapter position of the row the drag last entered. It is written by the row drag listener
     * and read by the list-level listener.
     */
    public int pos = 0;

    /**
     * The exercise whose values screen is open. When request 40000 returns, the result is written
     * straight into this object. It is cleared after either kind of child result.
     */
    TrainingPlanConfigSingleton.Item itemToEdit;
    /**
     * While true, setSetTypes picks a set type from the exercise count on each list rebuild. It
     * becomes false for good when parameters already held values on the first call, or after the
     * user saves a set type by hand.
     */
    Boolean canAutoUpdate = true;
    Boolean firstTime = true;
    /**
     * Adapter position where the current drag started. The drop handler reads the moved item at
     * this position.
     */
    public int initialPositon;

    /**
     * Must run after setContentView and before anything reads a view field, because every listener
     * and layout method in this screen uses these references.
     */
    private void importarAssets() {

        linearLayoutSave = findViewById(R.id.linearLayoutSave);
        buttonGuardar = findViewById(R.id.buttonGuardar);

        linearLayoutChoosenOption = findViewById(R.id.linearLayoutChoosenOption);
        linearLayoutOptions = findViewById(R.id.linearLayoutOptions);
        imageButtonPlanInfo = findViewById(R.id.imageButtonPlanInfo);
        imageButtonNotasCliente = findViewById(R.id.imageButtonNotasCliente);
        imageButtonNotasProf = findViewById(R.id.imageButtonNotasProf);
        imageButtonExercises = findViewById(R.id.imageButtonExercises);
        textViewChoosenOption = findViewById(R.id.textViewChoosenOption);
        textViewChoosenOption2 = findViewById(R.id.textViewChoosenOption2);
        linearLayoutInfo = findViewById(R.id.linearLayoutInfo);
        editTextName = findViewById(R.id.editTextName);
        editTextNRounds = findViewById(R.id.editTextNRounds);
        editTextDurRounds = findViewById(R.id.editTextDurRounds);
        editTextIntRounds = findViewById(R.id.editTextIntRounds);
        textViewInicio = findViewById(R.id.textViewInicio);
        imageButtonInicio = findViewById(R.id.imageButtonInicio);
        textViewFim = findViewById(R.id.textViewFim);
        imageButtonFim = findViewById(R.id.imageButtonFim);
        buttonObj = findViewById(R.id.buttonObj);
        buttonMetodo = findViewById(R.id.buttonMetodo);
        buttonTrabalho = findViewById(R.id.buttonTrabalho);
        buttonAplicacao = findViewById(R.id.buttonAplicacao);
        buttonSetType = findViewById(R.id.buttonSetType);
        linearLayoutClientNotes = findViewById(R.id.linearLayoutClientNotes);
        editTextClientNotes = findViewById(R.id.editTextClientNotes);
        linearLayoutProfNotes = findViewById(R.id.linearLayoutProfNotes);
        editTextProfNotes = findViewById(R.id.editTextProfNotes);
        linearLayoutExercises = findViewById(R.id.linearLayoutExercises);
        listExercisesListView = findViewById(R.id.listExercisesListView);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.manage_train_plan_general_info);

        importarAssets();
        initKeyBoardListener();

        // With no extras, every data field keeps its default and type stays 0, so no type-specific
        // layout is applied.
        b = getIntent().getExtras();
        if(b!=null)
        {
            type = b.getInt("type");

            if(b.containsKey("name")){
                name = b.getString("name");
            }

            if(b.containsKey("notasCliente")){
                notasCliente = b.getString("notasCliente");
            }

            if(b.containsKey("notasProf")){
                notasProf = b.getString("notasProf");
            }

            if(b.containsKey("inicio")){
                inicio = b.getString("inicio");
            }

            if(b.containsKey("fim")){
                fim = b.getString("fim");
            }

            if(b.containsKey("objectives")){
                objectives = b.getIntegerArrayList("objectives");
            }

            if(b.containsKey("parameters")){
                parameters = b.getIntegerArrayList("parameters");
            }

            if(b.containsKey("namestoValidate")){
                namestoValidate = b.getStringArrayList("namestoValidate");
            }

            if(b.containsKey("exercises")){
                // The unchecked cast assumes the caller put a serialized list of Item under this
                // key.
                exercises = (ArrayList<TrainingPlanConfigSingleton.Item>)b.getSerializable("exercises");
            }

            if(b.containsKey("nRondas")){
                nRondas = b.getInt("nRondas");
            }

            if(b.containsKey("durRondas")){
                durRondas = b.getInt("durRondas");
            }

            if(b.containsKey("intRondas")){
                intRondas = b.getInt("intRondas");
            }
        }

        setInitalLayout();

        // Types 7 and 8 are treated as creating a new set, so the button and title use the
        // add/create strings; every other type uses the update/edit wording.
        buttonGuardar.setText(type==7 || type==8?R.string.add_label:R.string.update_label);
        getSupportActionBar().setTitle(type==7 || type==8?R.string.create_set_label:R.string.edit_infos_label);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The toolbar up arrow goes through the same unsaved-changes check as the back key instead
        // of finishing directly.
        Integer id = item.getItemId();

        if (id == android.R.id.home) {
            exitDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        exitDialog();
    }

    /**
     * With no recorded change it finishes immediately. Otherwise it shows a dialog whose leave
     * button finishes without a result and whose cancel button just closes the dialog. Either way
     * no result intent is set here, so leaving never returns edited values.
     */
    public void exitDialog()
    {
        if(!exitDialogFlag)
        {
            this.finish();
        }
        else
        {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.leave_without_save);
            builder.setMessage(R.string.leave_message_label);
            builder.setPositiveButton(R.string.leave_label, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {

                    finish();
                }
            });
            builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {

                    dialog.dismiss();
                }
            });
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    private void initKeyBoardListener()
    {
        final View decorView = getWindow().getDecorView();
        // Detects the soft keyboard by how much the visible window height changes between layouts,
        // and hides the save button while the keyboard is up.
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            private final Rect windowVisibleDisplayFrame = new Rect(); // cache visible display frame rectangle to prevent instantiation every time
            private int lastVisibleDecorViewHeight; // remember last visible display window height

            @Override
            public void onGlobalLayout()
            {
                decorView.getWindowVisibleDisplayFrame(windowVisibleDisplayFrame); // get visible window rectangle

                final int visibleDecorViewHeight = windowVisibleDisplayFrame.height(); // get visible window height

                if (lastVisibleDecorViewHeight != 0) // don't do anything first time when lastVisibleDecorViewHeight is not set up
                {
                    // The 150 px margin ignores small layout shifts. For example, a height of 1800
                    // dropping to 1000 satisfies 1800 > 1000 + 150, so the button is hidden. Going
                    // back from 1000 to 1800 satisfies 1000 + 150 < 1800, so it is shown again.
                    if (lastVisibleDecorViewHeight > (visibleDecorViewHeight + 150)) { // if visible window height has become smaller (keyboard shown)
                        buttonGuardar.setVisibility(View.GONE);
                    } else if ((lastVisibleDecorViewHeight + 150) < visibleDecorViewHeight) { // if visible window height has become bigger (keyboard hidden)
                        buttonGuardar.setVisibility(View.VISIBLE);
                    }
                }
                // Stored after every layout, so each comparison is against the previous layout and
                // not against the first height seen.
                lastVisibleDecorViewHeight = visibleDecorViewHeight;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data)
    {
        // Request 30000 comes from exercisePopup's add screen and 40000 from editExercise. Only
        // result code 10001 is acted on; any other result leaves the list untouched.
        if (requestCode == 30000) {
            if (resultCode == 10001) {
                // Added items are appended after the existing exercises. The unsaved flag is
                // raised only when at least one item came back.
                ArrayList<TrainingPlanConfigSingleton.Item> addedExercises = (ArrayList<TrainingPlanConfigSingleton.Item>)data.getExtras().getSerializable("addedExercises");
                if(addedExercises.size()>0) {
                    exitDialogFlag = true;
                }
                exercises.addAll(addedExercises);
                itemToEdit = null;
                setAdapter();
            }
        } else if (requestCode == 40000) {
            if (resultCode == 10001) {
                // The returned observations, prescription parameters and materials replace the
                // fields of the same object that is held in exercises, so no list lookup is
                // needed.
                if(itemToEdit!=null) {
                    Bundle b = data.getExtras();
                    itemToEdit.observacoes = b.getString("observacoes");
                    itemToEdit.subItems = (ArrayList<TrainingPlanConfigSingleton.Item>) b.getSerializable("prescriptionParameters");
                    itemToEdit.materials = b.getIntegerArrayList("materials");
                    exitDialogFlag = true;
                }
                itemToEdit = null;
                setAdapter();
            }
        }
    }

    /**
     * Builds the result from the current widgets and fields. It finishes only when the name passes
     * the uniqueness check. On a clash it shows a warning and stays open, with nothing set as the
     * result.
     */
    public void save()
    {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("type", type);
        resultIntent.putExtra("name", editTextName.getText().toString());

        //valida se o nome já existe
        ArrayList<String> aux = new ArrayList<>();
        for (String s : namestoValidate)
        {
            aux.add(s.toUpperCase());
        }

        // Both sides are upper-cased. Example: with namestoValidate ["Leg Day"] and the field "leg
        // day", a new entry (name null) is rejected. If the entry started as "Leg Day", it is
        // accepted, because it is matching its own name.
        if (aux.contains(editTextName.getText().toString().toUpperCase()) && !(name != null && name.toUpperCase().equals(editTextName.getText().toString().toUpperCase())))
        {
            showAlertDialogMessage(getString(R.string.warning), getString(R.string.name_already_in_use_label));
        }
        else
        {
            resultIntent.putExtra("inicio", inicio);
            resultIntent.putExtra("fim", fim);
            resultIntent.putExtra("notasCliente", editTextClientNotes.getText().toString());
            resultIntent.putExtra("notasProf", editTextProfNotes.getText().toString());
            resultIntent.putExtra("objectives", objectives);
            resultIntent.putExtra("parameters", parameters);
            resultIntent.putExtra("exercises", exercises);

            // An empty rounds field leaves its key out of the result entirely, instead of sending
            // 0.
            if(!editTextNRounds.getText().toString().equals("")) {
                resultIntent.putExtra("nRondas", Integer.parseInt(editTextNRounds.getText().toString()));
            }

            if(!editTextDurRounds.getText().toString().equals("")) {
                resultIntent.putExtra("durRondas", Integer.parseInt(editTextDurRounds.getText().toString()));
            }

            if(!editTextIntRounds.getText().toString().equals("")) {
                resultIntent.putExtra("intRondas", Integer.parseInt(editTextIntRounds.getText().toString()));
            }

            // Uses the same 10001 code that this screen itself expects from its children.
            setResult(10001, resultIntent);


            finish();
        }
    }

    @SuppressLint("ResourceAsColor")
    private void setInitalLayout()
    {
        // The singleton supplies the option lists (objectives, global parameters, materials) and
        // prolongamentoPlanoTreino, the day limit for dates.
        trainingPlanConfigSingleton = TrainingPlanConfigSingleton.getSingletonInstance();

        imageButtonPlanInfo.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("ResourceAsColor")
            @Override
            public void onClick(View v) {

                // The info panel uses ADJUST_NOTHING so the keyboard overlays it. The notes panels
                // below use ADJUST_RESIZE, so their text areas shrink to stay above the keyboard.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                deselectAll();
                imageButtonPlanInfo.setBackgroundResource(R.color.gymColorMenu);
                linearLayoutInfo.setVisibility(View.VISIBLE);
                textViewChoosenOption.setText(type==7 || type==8?getString(R.string.general_info_sets):getString(R.string.general_info_option_1));
            }
        });
        imageButtonNotasCliente.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("ResourceAsColor")
            @Override
            public void onClick(View v) {

                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                deselectAll();
                imageButtonNotasCliente.setBackgroundResource(R.color.gymColorMenu);
                linearLayoutClientNotes.setVisibility(View.VISIBLE);
                textViewChoosenOption.setText(R.string.general_info_option_2);
            }
        });
        imageButtonExercises.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("ResourceAsColor")
            @Override
            public void onClick(View v) {

                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

                deselectAll();
                imageButtonExercises.setBackgroundResource(R.color.gymColorMenu);
                linearLayoutExercises.setVisibility(View.VISIBLE);

                textViewChoosenOption.setText(R.string.exe_label);
                textViewChoosenOption.setVisibility(View.GONE);
                textViewChoosenOption2.setVisibility(View.GONE);

                // The exercise list is built or refreshed only when this tab is opened or when the
                // list changes, not in onCreate.
                setAdapter();
            }
        });
        imageButtonNotasProf.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("ResourceAsColor")
            @Override
            public void onClick(View v) {

                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                deselectAll();
                imageButtonNotasProf.setBackgroundResource(R.color.gymColorMenu);
                linearLayoutProfNotes.setVisibility(View.VISIBLE);

                textViewChoosenOption.setText(R.string.general_info_option_3);
                textViewChoosenOption2.setVisibility(View.VISIBLE);
                textViewChoosenOption2.setTypeface(null, Typeface.ITALIC);
                textViewChoosenOption2.setText(R.string.general_info_option_4);
            }
        });

        buttonGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                save();
            }
        });


        // Each layout method calls performClick on the info tab, so the info panel is the one
        // selected at start.
        if(type==7 || type==8)
        {
            setLayoutForSet();
        }
        else if(type==4 || type==5)
        {
            setLayoutForFase();
        }
        else if(type==2 || type==3 || type==6)
        {
            setLayoutForPlanType();
        }
        else if(type==1)
        {
            setLayoutForGlobalType();
        }

        // These run for every type, even when their buttons are hidden. They fill each button's
        // label from the stored ids and attach its dialog.
        setObjectives();
        setTrainingMethods();
        setMuscleTrain();
        setApplicationMethods();


        // Attached only after the layout methods have filled the fields with setText, so the
        // initial population does not count as a user change.
        TextWatcher textWatcher = new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void afterTextChanged(Editable s) {
                exitDialogFlag = true;
            }
        };

        editTextName.addTextChangedListener(textWatcher);
        editTextNRounds.addTextChangedListener(textWatcher);
        editTextDurRounds.addTextChangedListener(textWatcher);
        editTextIntRounds.addTextChangedListener(textWatcher);
        editTextClientNotes.addTextChangedListener(textWatcher);
        editTextProfNotes.addTextChangedListener(textWatcher);
    }

    /**
     * Rebuilds the list from a fresh copy of exercises plus a trailing placeholder, so adapter
     * positions 0 to size-1 match exercises and the last position is the placeholder. setSetTypes
     * gets the count before the placeholder is added. Example: with 3 exercises it receives 3 and
     * the adapter shows 4 rows.
     */
    private void setAdapter()
    {
        ArrayList<TrainingPlanConfigSingleton.Item> aux = new ArrayList<>();
        aux.addAll(exercises);
        setSetTypes(aux.size());

        //adiciona item fantasma
        TrainingPlanConfigSingleton.Item ghost = new TrainingPlanConfigSingleton.Item(0, 0, getString(R.string.add_element_label), "ghost");
        // The placeholder is recognised in getView by its "ghost" tag. Its idConjunto of -1 keeps
        // it apart from real items.
        ghost.idConjunto = -1;
        aux.add(ghost);

        // The adapter and the list-level drag listener are created once. Later calls swap the
        // contents of the same adapter, which keeps the list's scroll position and listeners.
        if(adapter==null)
        {
            adapter = new CustomAdapter(aux);
            listExercisesListView.setAdapter(adapter);
            listExercisesListView.setOnDragListener(new View.OnDragListener() {

                @Override
                public boolean onDrag(View v, DragEvent event) {
                    int action = event.getAction();
                    switch (action) {
                        case DragEvent.ACTION_DRAG_LOCATION:
                            if (PositionOfDraggedItem == -1) {
                                PositionOfDraggedItem = pos;
                            }
                            PositionOfItemDraggedOver = pos;
                            int PositionOfLastVisibleView = listExercisesListView.getLastVisiblePosition();
                            int PositionOfFirstVisibleView = listExercisesListView.getFirstVisiblePosition();
                            // Auto-scrolls while a row is dragged within one position of either
                            // visible edge. Example: with rows 0 to 7 visible, hovering over 6, 7
                            // or 8 scrolls toward 8, and hovering over -1, 0 or 1 scrolls toward
                            // -1. Nothing scrolls while the drag is still over its starting row.
                            if (PositionOfItemDraggedOver != -1 && PositionOfItemDraggedOver != PositionOfDraggedItem) {
                                if (PositionOfItemDraggedOver == PositionOfLastVisibleView || PositionOfItemDraggedOver == PositionOfLastVisibleView - 1 || PositionOfItemDraggedOver == PositionOfLastVisibleView + 1) {
                                    listExercisesListView.smoothScrollToPosition(PositionOfLastVisibleView + 1); //scroll down
                                } else if (PositionOfItemDraggedOver == PositionOfFirstVisibleView || PositionOfItemDraggedOver == PositionOfFirstVisibleView + 1 || PositionOfItemDraggedOver == PositionOfFirstVisibleView - 1) {
                                    listExercisesListView.smoothScrollToPosition(PositionOfFirstVisibleView - 1); //scroll up

                                }
                            }
                            break;
                        default:
                            break;
                    }
                    return true;
                }
            });
        }
        else
        {
            adapter.items.clear();
            adapter.items.addAll(aux);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Both names refer to the same exercises list. The moved item ends up just before the drop
     * target, or at the end when the target is not in exercises, as with the placeholder row.
     */
    private void changePostition(TrainingPlanConfigSingleton.Item itemToMove, TrainingPlanConfigSingleton.Item lastItem)
    {
        ArrayList<TrainingPlanConfigSingleton.Item> arrayOriginal = exercises;
        ArrayList<TrainingPlanConfigSingleton.Item> arrayDestino = exercises;

        Integer positionToInsert = arrayDestino.contains(lastItem) ? arrayDestino.indexOf(lastItem) : arrayDestino.size();
        // Removing an item that sits before the target shifts the target's index down by one.
        // Example: [A,B,C,D], A dropped on C gives index 2, reduced to 1; after removal [B,C,D],
        // so inserting at 1 gives [B,A,C,D]. D dropped on B gives index 1, unchanged, so the
        // result is [A,D,B,C].
        if (arrayOriginal.indexOf(itemToMove) < positionToInsert) positionToInsert--;
        arrayOriginal.remove(itemToMove);
        arrayDestino.add(positionToInsert, itemToMove);

        setAdapter();
    }

    /**
     * For sets, the professional-notes tab is hidden. The rounds fields are always filled, showing
     * 0 when not supplied. The date rows and the method and muscle rows are hidden; the
     * objectives, application and set-type rows stay visible.
     */
    private void setLayoutForSet()
    {


        imageButtonPlanInfo.performClick();
        imageButtonNotasProf.setVisibility(View.GONE);

        if (name != null) {
            editTextName.setText(name);
        }

        if (notasCliente != null) {
            editTextClientNotes.setText(notasCliente);
        }

        editTextNRounds.setText(String.valueOf(nRondas));
        editTextDurRounds.setText(String.valueOf(durRondas));
        editTextIntRounds.setText(String.valueOf(intRondas));

        textViewInicio.setText(inicio);
        textViewFim.setText(fim);
        ((LinearLayout)imageButtonInicio.getParent()).setVisibility(View.GONE);
        ((LinearLayout)imageButtonFim.getParent()).setVisibility(View.GONE);
        ((LinearLayout)buttonMetodo.getParent()).setVisibility(View.GONE);
        ((LinearLayout)buttonTrabalho.getParent()).setVisibility(View.GONE);
    }

    /**
     * The name is limited to 45 characters. Hiding the whole options bar leaves only the info
     * panel reachable. Dates, rounds and set type are hidden here, and the notes are not filled
     * in.
     */
    private void setLayoutForFase()
    {

        editTextName.setFilters(new InputFilter[] { new InputFilter.LengthFilter(45) });

        imageButtonPlanInfo.performClick();
        linearLayoutOptions.setVisibility(View.GONE);

        ((LinearLayout)imageButtonInicio.getParent()).setVisibility(View.GONE);
        ((LinearLayout)imageButtonFim.getParent()).setVisibility(View.GONE);

        ((LinearLayout)editTextNRounds.getParent()).setVisibility(View.GONE);
        ((LinearLayout)editTextDurRounds.getParent()).setVisibility(View.GONE);
        ((LinearLayout)editTextIntRounds.getParent()).setVisibility(View.GONE);
        ((LinearLayout)buttonSetType.getParent()).setVisibility(View.GONE);

        if (name != null)
        {
            editTextName.setText(name);
        }
    }

    /**
     * Resets the screen to no selection before a tab listener highlights its own button and panel.
     * It also shows the save button again and closes the keyboard.
     */
    @SuppressLint("ResourceAsColor")
    private void deselectAll()
    {
        textViewChoosenOption.setVisibility(View.VISIBLE);
        textViewChoosenOption2.setVisibility(View.GONE);

        buttonGuardar.setVisibility(View.VISIBLE);
        hideKeyboard();

        imageButtonPlanInfo.setBackgroundResource(R.color.blackColor);
        imageButtonNotasCliente.setBackgroundResource(R.color.blackColor);
        imageButtonNotasProf.setBackgroundResource(R.color.blackColor);
        imageButtonExercises.setBackgroundResource(R.color.blackColor);

        linearLayoutInfo.setVisibility(View.GONE);
        linearLayoutClientNotes.setVisibility(View.GONE);
        linearLayoutProfNotes.setVisibility(View.GONE);
        linearLayoutExercises.setVisibility(View.GONE);

    }

    private void hideKeyboard()
    {
        try {
            // getCurrentFocus returns null when no view has focus. The resulting exception is
            // caught and logged, so switching tabs never fails because of the keyboard.
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            assert inputManager != null;
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used for type 1. The exercises tab and the rounds and set-type rows are hidden. Both notes
     * and both dates are filled in, and only this layout wires the date buttons to
     * showDateTimePicker.
     */
    private void setLayoutForGlobalType()
    {
        imageButtonPlanInfo.performClick();

        imageButtonExercises.setVisibility(View.GONE);

        ((LinearLayout)editTextNRounds.getParent()).setVisibility(View.GONE);
        ((LinearLayout)editTextDurRounds.getParent()).setVisibility(View.GONE);
        ((LinearLayout)editTextIntRounds.getParent()).setVisibility(View.GONE);
        ((LinearLayout)buttonSetType.getParent()).setVisibility(View.GONE);


        if (name != null) {
            editTextName.setText(name);
        }

        if (notasCliente != null) {
            editTextClientNotes.setText(notasCliente);
        }

        if (notasProf != null) {
            editTextProfNotes.setText(notasProf);
        }

        textViewInicio.setText(inicio);
        textViewFim.setText(fim);

        imageButtonInicio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // showDateTimePicker declares ParseException because it parses the displayed date
                // when opening. Such a failure is only logged, and then no picker is shown.
                try {
                    showDateTimePicker("inicio");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });

        imageButtonFim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    showDateTimePicker("fim");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Like setLayoutForFase, it caps the name at 45 characters and hides the options bar, but it
     * also hides both option header texts.
     */
    private void setLayoutForPlanType()
    {
        editTextName.setFilters(new InputFilter[] { new InputFilter.LengthFilter(45) });
        imageButtonPlanInfo.performClick();


        linearLayoutOptions.setVisibility(View.GONE);

        textViewChoosenOption.setVisibility(View.GONE);
        textViewChoosenOption2.setVisibility(View.GONE);

        ((LinearLayout)imageButtonInicio.getParent()).setVisibility(View.GONE);
        ((LinearLayout)imageButtonFim.getParent()).setVisibility(View.GONE);
        ((LinearLayout)editTextNRounds.getParent()).setVisibility(View.GONE);
        ((LinearLayout)editTextDurRounds.getParent()).setVisibility(View.GONE);
        ((LinearLayout)editTextIntRounds.getParent()).setVisibility(View.GONE);
        ((LinearLayout) buttonSetType.getParent()).setVisibility(View.GONE);

        if (name != null) {
            editTextName.setText(name);
        }
    }

    /**
     * An empty selection shows the no_selection string in italics. More than two comma-separated
     * parts show a count instead. Example: "A, B" is shown as is, while "A, B, C" becomes
     * number_selected formatted with 3.
     */
    private void setTitleForButtons(Button b, String s)
    {
        if(s.equals("")) {
            s = getString(R.string.no_selection);
            b.setTypeface(null, Typeface.ITALIC);
        }
        else
        {
            b.setTypeface(null, Typeface.NORMAL);
        }

        if(s.split(",").length>2)
            b.setText(String.format(getString(R.string.number_selected), s.split(",").length));
        else
            b.setText(s);
    }

    /**
     * The checked array is shared with the dialog, which ticks and unticks its entries live. The
     * save button copies the array into objectives. The cancel button resets the array from
     * objectives, so the next opening matches the stored state.
     */
    private void setObjectives()
    {
        final ArrayList<String> objectivesString = new ArrayList<>();
        final boolean[] objectivesCheckedItems = new boolean[trainingPlanConfigSingleton.objectives.size()];

        int i = 0;
        String res = "";
        for(TrainingPlanConfigSingleton.Item item : trainingPlanConfigSingleton.objectives)
        {
            objectivesString.add(item.desc);
            // Index i in the checked array and in objectivesString lines up with index i in the
            // singleton's objectives. The save handler relies on that to map a row back to its id.
            objectivesCheckedItems[i] = objectives.contains(item.id);
            if (objectives.contains(item.id)) {
                if (!res.equals("")) {
                    res += ", ";
                }
                res += item.desc;
            }
            i++;
        }

        setTitleForButtons(buttonObj, res);

        buttonObj.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(VirtualGymManageTrainPlanGeneralInfoAtivity.this);
                builder.setTitle(getString(R.string.VirtualGymEditTrainPlanGeneralInfoActivity_4));
                builder.setMultiChoiceItems(objectivesString.toArray(new CharSequence[objectivesString.size()]), objectivesCheckedItems, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    }
                });

                builder.setPositiveButton(R.string.save_label2, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        // Clearing first is safe here only because objectives holds nothing but
                        // objective ids.
                        objectives.clear();
                        String res = "";
                        buttonObj.setText("");

                        for (int j = 0; j < objectivesCheckedItems.length; j++) {
                            if (objectivesCheckedItems[j]) {
                                if (!res.equals("")) {
                                    res += ", ";
                                }
                                res += objectivesString.get(j);
                                objectives.add(trainingPlanConfigSingleton.objectives.get(j).id);
                            }
                        }

                        setTitleForButtons(buttonObj, res);

                        exitDialogFlag = true;
                    }
                });

                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int k) {

                        int i = 0;
                        for (TrainingPlanConfigSingleton.Item item : trainingPlanConfigSingleton.objectives) {
                            objectivesCheckedItems[i] = objectives.contains(item.id);
                            i++;
                        }
                    }
                });
                android.app.AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    /**
     * The option list is found in two passes. First the entry tagged "trainingMethods" is located
     * and its filhos ids taken; if several carry the tag, the last one wins. Then every global
     * parameter whose id appears in filhos is collected. If no entry has the tag, the list is
     * empty and the button shows no_selection.
     */
    private void setTrainingMethods()
    {
        ArrayList<Integer> aux = null;
        final ArrayList<TrainingPlanConfigSingleton.Item> trainingMethods = new ArrayList<>();

        for (TrainingPlanConfigSingleton.Item item : trainingPlanConfigSingleton.trainingGlobalParameters)
        {
            if (item.tag != null && item.tag.equals("trainingMethods")) {
                aux = item.filhos;
            }
        }

        if (aux != null) {

            for (TrainingPlanConfigSingleton.Item item : trainingPlanConfigSingleton.trainingGlobalParameters) {
                if (aux.contains(item.id)) {
                    trainingMethods.add(item);
                }
            }
        }

        final ArrayList<String> trainMethodString = new ArrayList<>();
        final boolean[] trainMethodCheckedItems = new boolean[trainingMethods.size()];

        int i = 0;
        String res = "";
        for(TrainingPlanConfigSingleton.Item item : trainingMethods)
        {
            trainMethodString.add(item.desc);
            trainMethodCheckedItems[i] = parameters.contains(item.id);
            if (parameters.contains(item.id)) {
                if (!res.equals("")) {
                    res += ", ";
                }
                res += item.desc;
            }
            i++;
        }

        setTitleForButtons(buttonMetodo, res);

        buttonMetodo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(VirtualGymManageTrainPlanGeneralInfoAtivity.this);
                builder.setTitle(getString(R.string.VirtualGymEditTrainPlanGeneralInfoActivity_4));
                builder.setMultiChoiceItems(trainMethodString.toArray(new CharSequence[trainMethodString.size()]), trainMethodCheckedItems, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    }
                });

                builder.setPositiveButton(R.string.save_label2, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        String res = "";
                        buttonMetodo.setText("");

                        // Updates parameters id by id, adding ticked ones only when absent and
                        // removing unticked ones. A full clear would also drop the other
                        // categories' ids held in parameters.
                        for (int j = 0; j < trainMethodCheckedItems.length; j++) {
                            if (trainMethodCheckedItems[j]) {
                                if (!res.equals("")) {
                                    res += ", ";
                                }
                                res += trainMethodString.get(j);
                                if (!parameters.contains(trainingMethods.get(j).id)) {
                                    parameters.add(trainingMethods.get(j).id);
                                }
                            } else {
                                parameters.remove(trainingMethods.get(j).id);
                            }
                        }

                        setTitleForButtons(buttonMetodo, res);

                        exitDialogFlag = true;
                    }
                });

                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int k) {

                        int i = 0;
                        for (TrainingPlanConfigSingleton.Item item : trainingMethods) {
                            trainMethodCheckedItems[i] = parameters.contains(item.id);
                            i++;
                        }
                    }
                });
                android.app.AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    /**
     * Follows the same two-pass lookup and dialog handling as setTrainingMethods, for the entry
     * tagged "muscularTypes" and the work button.
     */
    private void setMuscleTrain()
    {
        ArrayList<Integer> aux = null;
        final ArrayList<TrainingPlanConfigSingleton.Item> muscleTrain = new ArrayList<>();

        for (TrainingPlanConfigSingleton.Item item : trainingPlanConfigSingleton.trainingGlobalParameters)
        {
            if (item.tag != null && item.tag.equals("muscularTypes")) {
                aux = item.filhos;
            }
        }

        if (aux != null)
        {

            for (TrainingPlanConfigSingleton.Item item : trainingPlanConfigSingleton.trainingGlobalParameters) {
                if (aux.contains(item.id)) {
                    muscleTrain.add(item);
                }
            }
        }

        final ArrayList<String> muscleTrainString = new ArrayList<>();
        final boolean[] muscleTrainCheckedItems = new boolean[muscleTrain.size()];

        int i = 0;
        String res = "";
        for(TrainingPlanConfigSingleton.Item item : muscleTrain)
        {
            muscleTrainString.add(item.desc);
            muscleTrainCheckedItems[i] = parameters.contains(item.id);
            if (parameters.contains(item.id)) {
                if (!res.equals("")) {
                    res += ", ";
                }
                res += item.desc;
            }
            i++;
        }

        setTitleForButtons(buttonTrabalho, res);

        buttonTrabalho.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(VirtualGymManageTrainPlanGeneralInfoAtivity.this);
                builder.setTitle(getString(R.string.VirtualGymEditTrainPlanGeneralInfoActivity_4));
                builder.setMultiChoiceItems(muscleTrainString.toArray(new CharSequence[muscleTrainString.size()]), muscleTrainCheckedItems, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    }
                });

                builder.setPositiveButton(R.string.save_label2, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        String res = "";
                        buttonTrabalho.setText("");

                        for (int j = 0; j < muscleTrainCheckedItems.length; j++) {
                            if (muscleTrainCheckedItems[j]) {
                                if (!res.equals("")) {
                                    res += ", ";
                                }
                                res += muscleTrainString.get(j);
                                if (!parameters.contains(muscleTrain.get(j).id)) {
                                    parameters.add(muscleTrain.get(j).id);
                                }
                            } else {
                                parameters.remove(muscleTrain.get(j).id);
                            }
                        }

                        setTitleForButtons(buttonTrabalho, res);

                        exitDialogFlag = true;
                    }
                });

                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int k) {

                        int i = 0;
                        for (TrainingPlanConfigSingleton.Item item : muscleTrain) {
                            muscleTrainCheckedItems[i] = parameters.contains(item.id);
                            i++;
                        }
                    }
                });
                android.app.AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    /**
     * Follows the same two-pass lookup and dialog handling as setTrainingMethods, for the entry
     * tagged "applicationMethods" and the application button.
     */
    private void setApplicationMethods()
    {
        ArrayList<Integer> aux = null;
        final ArrayList<TrainingPlanConfigSingleton.Item> applicationMethods = new ArrayList<>();

        for (TrainingPlanConfigSingleton.Item item : trainingPlanConfigSingleton.trainingGlobalParameters)
        {
            if (item.tag != null && item.tag.equals("applicationMethods")) {
                aux = item.filhos;
            }
        }

        if (aux != null)
        {

            for (TrainingPlanConfigSingleton.Item item : trainingPlanConfigSingleton.trainingGlobalParameters) {
                if (aux.contains(item.id)) {
                    applicationMethods.add(item);
                }
            }
        }

        final ArrayList<String> applicationMethodsString = new ArrayList<>();
        final boolean[] applicationMethodsCheckedItems = new boolean[applicationMethods.size()];

        int i = 0;
        String res = "";
        for(TrainingPlanConfigSingleton.Item item : applicationMethods)
        {
            applicationMethodsString.add(item.desc);
            applicationMethodsCheckedItems[i] = parameters.contains(item.id);
            if (parameters.contains(item.id)) {
                if (!res.equals("")) {
                    res += ", ";
                }
                res += item.desc;
            }
            i++;
        }

        setTitleForButtons(buttonAplicacao, res);

        buttonAplicacao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(VirtualGymManageTrainPlanGeneralInfoAtivity.this);
                builder.setTitle(getString(R.string.VirtualGymEditTrainPlanGeneralInfoActivity_4));
                builder.setMultiChoiceItems(applicationMethodsString.toArray(new CharSequence[applicationMethodsString.size()]), applicationMethodsCheckedItems, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    }
                });

                builder.setPositiveButton(R.string.save_label2, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        String res = "";
                        buttonAplicacao.setText("");

                        for (int j = 0; j < applicationMethodsCheckedItems.length; j++) {
                            if (applicationMethodsCheckedItems[j]) {
                                if (!res.equals("")) {
                                    res += ", ";
                                }
                                res += applicationMethodsString.get(j);
                                if (!parameters.contains(applicationMethods.get(j).id)) {
                                    parameters.add(applicationMethods.get(j).id);
                                }
                            } else {
                                parameters.remove(applicationMethods.get(j).id);
                            }
                        }

                        setTitleForButtons(buttonAplicacao, res);

                        exitDialogFlag = true;
                    }
                });

                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int k) {

                        int i = 0;
                        for (TrainingPlanConfigSingleton.Item item : applicationMethods) {
                            applicationMethodsCheckedItems[i] = parameters.contains(item.id);
                            i++;
                        }
                    }
                });
                android.app.AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    /**
     * Called from setAdapter with the exercise count on every list rebuild. While canAutoUpdate
     * holds, it picks a default set type from that count. It also rebuilds the set-type button's
     * label and its single-choice dialog.
     */
    private void setSetTypes(int size)
    {
        // Only the first call can disable auto-selection, so a screen opened with stored
        // parameters keeps the caller's set type.
        if(parameters!=null && parameters.size()>0 && firstTime)
            canAutoUpdate = false;

        firstTime = false;

        int indexTochoose = -1;
        // Index rule: more than 3 exercises picks the third set type; 2 or 3 exercises picks index
        // size-2, that is 0 or 1; 0 or 1 exercise picks none, leaving no set type selected after
        // the clear below. Example: 5 gives 2, 3 gives 1, 1 gives -1.
        if(size>3)
        {
            indexTochoose = 2;
        }
        else if(size>1)
        {
            indexTochoose = size-2;
        }

        ArrayList<Integer> aux = null;
        final ArrayList<TrainingPlanConfigSingleton.Item> setTypes = new ArrayList<>();

        for (TrainingPlanConfigSingleton.Item item : trainingPlanConfigSingleton.trainingGlobalParameters)
        {
            if (item.tag != null && item.tag.equals("setTypes")) {
                aux = item.filhos;
            }
        }

        if (aux != null)
        {

            for (TrainingPlanConfigSingleton.Item item : trainingPlanConfigSingleton.trainingGlobalParameters) {
                if (aux.contains(item.id)) {
                    setTypes.add(item);
                }
            }
        }

        final ArrayList<String> setTypesString = new ArrayList<>();
        final boolean[] setTypesCheckedItems = new boolean[setTypes.size()];

        int i = 0;
        String res = "";
        // While auto-update is on, this clears only the set-type ids in parameters, keeping
        // method, muscle and application ids.
        if(canAutoUpdate)
            for (TrainingPlanConfigSingleton.Item item : setTypes)
                parameters.remove(item.id);

        for(TrainingPlanConfigSingleton.Item item : setTypes)
        {
            // The id at indexTochoose is added before the checked state is read in the same pass,
            // so the label and the dialog reflect the automatic choice.
            if(i== indexTochoose && canAutoUpdate)
            {
                parameters.add(item.id);
            }


            setTypesString.add(item.desc);
            setTypesCheckedItems[i] = parameters.contains(item.id);
            if (parameters.contains(item.id)) {
                if (!res.equals("")) {
                    res += ", ";
                }
                res += item.desc;
            }
            i++;
        }

        setTitleForButtons(buttonSetType, res);

        buttonSetType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(VirtualGymManageTrainPlanGeneralInfoAtivity.this);
                builder.setTitle(R.string.select_type);

                // Finds the first set type already in parameters, to use as the initially checked
                // row of the single-choice list.
                int i = 0;
                for (TrainingPlanConfigSingleton.Item item : setTypes) {
                    if (parameters.contains(item.id)) {
                        break;
                    }
                    i++;
                }
                builder.setSingleChoiceItems(setTypesString.toArray(new CharSequence[setTypesString.size()]), i , new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Keeps the shared checked array one-hot, so the save handler, which uses
                        // the multi-select update pattern, ends up with exactly the tapped type.
                        for (int j = 0; j < setTypesCheckedItems.length; j++)
                        {
                            setTypesCheckedItems[j] = j==which;
                        }
                    }
                });


                builder.setPositiveButton(R.string.save_label2, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        String res = "";
                        buttonSetType.setText("");

                        for (int j = 0; j < setTypesCheckedItems.length; j++) {
                            if (setTypesCheckedItems[j]) {
                                if (!res.equals("")) {
                                    res += ", ";
                                }
                                res += setTypesString.get(j);
                                if (!parameters.contains(setTypes.get(j).id)) {
                                    parameters.add(setTypes.get(j).id);
                                }
                            } else {
                                parameters.remove(setTypes.get(j).id);
                            }
                        }

                        // A manual choice stops later list changes from overriding it.
                        canAutoUpdate = false;

                        setTitleForButtons(buttonSetType, res);

                        exitDialogFlag = true;
                    }
                });

                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int k) {

                        int i = 0;
                        for (TrainingPlanConfigSingleton.Item item : setTypes) {
                            setTypesCheckedItems[i] = parameters.contains(item.id);
                            i++;
                        }
                    }
                });
                android.app.AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    /**
     * Shows only the date picker; the time picker and the mode buttons are hidden. t is "inicio"
     * or "fim" and selects which field is validated and written. The dialog stays open on a
     * validation failure and is dismissed only after a valid date is stored.
     */
    public void showDateTimePicker(final String t) throws ParseException
    {
        final SimpleDateFormat simpleDateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd");
        final View dialogView = View.inflate(this, R.layout.date_time_picker, null);
        final android.app.AlertDialog alertDialog = new android.app.AlertDialog.Builder(this).create();
        Button buttonDate = dialogView.findViewById(R.id.buttonDate);
        Button buttonHour = dialogView.findViewById(R.id.buttonHour);
        final DatePicker date_picker = dialogView.findViewById(R.id.date_picker);
        final TimePicker time_picker = dialogView.findViewById(R.id.time_picker);
        date_picker.setVisibility(View.VISIBLE);
        buttonDate.setVisibility(View.GONE);
        buttonHour.setVisibility(View.GONE);
        time_picker.setVisibility(View.GONE);


        time_picker.setIs24HourView(true);

        // An end date can be no earlier than tomorrow, and both kinds of date are limited to today
        // plus prolongamentoPlanoTreino days.
        if(t.equals("fim")) {
            Calendar currentDate = new GregorianCalendar();
            currentDate.add(Calendar.DATE, 1);
            date_picker.setMinDate(currentDate.getTimeInMillis());
        }

        Calendar maxDate = new GregorianCalendar();
        maxDate.add(Calendar.DATE, trainingPlanConfigSingleton.prolongamentoPlanoTreino);
        date_picker.setMaxDate(maxDate.getTimeInMillis());
        Calendar cal = Calendar.getInstance();

        // The picker starts on the stored date only when that field is set. The text view is
        // parsed because the layout methods copied the stored value into it.
        if (t.equals("inicio") && !inicio.equals(""))
        {
            cal.setTime(simpleDateFormatDataBase.parse(textViewInicio.getText().toString()));
            date_picker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), null);
        }
        else if (t.equals("fim") && !fim.equals(""))
        {
            cal.setTime(simpleDateFormatDataBase.parse(textViewFim.getText().toString()));
            date_picker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE)+1, null);
        }


        dialogView.findViewById(R.id.date_time_set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The picked date is taken at midnight. Example: with prolongamentoPlanoTreino 30,
                // maxDate is now plus 30 days, so day 30 at midnight passes the max check and day
                // 31 fails.
                Calendar calendar = new GregorianCalendar(date_picker.getYear(), date_picker.getMonth(), date_picker.getDayOfMonth());

                final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                final SimpleDateFormat dateFormat2 = new SimpleDateFormat("dd-MM-yyyy");

                if (t.equals("inicio")) // validação condições plano
                {

                    Calendar maxDate = new GregorianCalendar();
                    maxDate.add(Calendar.DATE, trainingPlanConfigSingleton.prolongamentoPlanoTreino);

                    // When fim is empty or does not parse, the current moment is used as the end
                    // date for the comparison below.
                    Calendar finalDate;
                    try {
                        Date d = dateFormat.parse(fim);
                        finalDate = Calendar.getInstance();
                        finalDate.setTime(d);
                    } catch (ParseException e) {
                        finalDate = Calendar.getInstance();
                    }

                    // Checks run in order and only the first failure is reported: beyond the
                    // maximum, then after the end date.
                    if (calendar.after(maxDate))
                    {
                        showAlertDialogMessage(getString(R.string.VirtualGymEditTrainPlanGeneralInfoActivity_5), String.format(getString(R.string.VirtualGymEditTrainPlanGeneralInfoActivity_6), dateFormat2.format(maxDate.getTime())));
                    }
                    else if (finalDate.before(calendar))
                    {
                        showAlertDialogMessage(getString(R.string.VirtualGymEditTrainPlanGeneralInfoActivity_5), String.format(getString(R.string.VirtualGymEditTrainPlanGeneralInfoActivity_7), dateFormat2.format(finalDate.getTime())));
                    }
                    else
                    {
                        textViewInicio.setText(dateFormat.format(calendar.getTime()));
                        exitDialogFlag = true;
                        inicio = dateFormat.format(calendar.getTime());
                        alertDialog.dismiss();
                    }
                }
                else
                {

                    Calendar currentDate = new GregorianCalendar();
                    Calendar maxDate = new GregorianCalendar();
                    maxDate.add(Calendar.DATE, trainingPlanConfigSingleton.prolongamentoPlanoTreino);


                    // As with the start check, an empty or unparseable inicio falls back to the
                    // current moment.
                    Calendar iniDate;
                    try {
                        Date d = dateFormat.parse(inicio);
                        iniDate = Calendar.getInstance();
                        iniDate.setTime(d);
                    } catch (ParseException e) {
                        iniDate = Calendar.getInstance();
                    }

                    // Choosing today fails here, because today's midnight is before the current
                    // time; this matches the picker's minimum of tomorrow.
                    if (calendar.before(currentDate))
                    {
                        showAlertDialogMessage(getString(R.string.VirtualGymEditTrainPlanGeneralInfoActivity_5), getString(R.string.VirtualGymEditTrainPlanGeneralInfoActivity_8));
                    }
                    else if (calendar.after(maxDate))
                    {
                        showAlertDialogMessage(getString(R.string.VirtualGymEditTrainPlanGeneralInfoActivity_5), String.format(getString(R.string.VirtualGymEditTrainPlanGeneralInfoActivity_9), dateFormat2.format(maxDate.getTime())));
                    }
                    else if (iniDate.after(calendar))
                    {
                        showAlertDialogMessage(getString(R.string.VirtualGymEditTrainPlanGeneralInfoActivity_5), String.format(getString(R.string.VirtualGymEditTrainPlanGeneralInfoActivity_10), dateFormat2.format(iniDate.getTime())));
                    }
                    else
                    {
                        textViewFim.setText(dateFormat.format(calendar.getTime()));
                        exitDialogFlag = true;
                        fim = dateFormat.format(calendar.getTime());
                        alertDialog.dismiss();
                    }
                }
            }
        });
        alertDialog.setView(dialogView);
        alertDialog.show();
    }

    /**
     * A plain message box with one button that only closes it. The dialogs above use it to report
     * validation failures.
     */
    private void showAlertDialogMessage(String title, String message)
    {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        android.app.AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Caches the row's child views. It also holds the last touch point, recorded by the adapter's
     * onTouch, which the drag shadow uses as its anchor.
     */
    public static class ViewHolder {


        public TrainingPlanConfigSingleton.Item item;
        public float lastTouchedX;
        public float lastTouchedY;
        View separator1;
        View separator2;
        TextView textViewNome;
        TextView textViewInfo;
        TextView textViewObs;
        ImageButton imageViewDeleteExercise;
        ImageButton imageViewEditExercise;
        public ImageView itemImageViewExercise;
        ImageButton imageViewNotas;
        ImageButton imageViewColapse;
        ImageButton imageViewAddElement;
        ImageButton imageViewOptions;
        LinearLayout linearLayoutRetracted;
        LinearLayout linearLayoutExpandaded;

        public void setItem(TrainingPlanConfigSingleton.Item item) {
            this.item = item;
        }

        public ViewHolder(View v) {

            separator1 = v.findViewById(R.id.separator1);
            separator2 = v.findViewById(R.id.separator2);
            textViewNome = v.findViewById(R.id.textViewNome);
            textViewInfo = v.findViewById(R.id.textViewInfo);
            textViewObs = v.findViewById(R.id.textViewObs);
            imageViewDeleteExercise = v.findViewById(R.id.imageViewDeleteExercise);
            imageViewEditExercise = v.findViewById(R.id.imageViewEditExercise);
            itemImageViewExercise = v.findViewById(R.id.itemImageViewExercise);
            imageViewNotas = v.findViewById(R.id.imageViewNotas);
            imageViewColapse = v.findViewById(R.id.imageViewColapse);
            imageViewAddElement = v.findViewById(R.id.imageViewAddElement);
            imageViewOptions = v.findViewById(R.id.imageViewOptions);
            linearLayoutRetracted = v.findViewById(R.id.linearLayoutRetracted);
            linearLayoutExpandaded = v.findViewById(R.id.linearLayoutExpandaded);
        }
    }

    /**
     * Backs the exercise list. items is the adapter's own list, whose last element is the
     * placeholder. As a touch listener on each row, it records where the finger is so that a later
     * long-press drag can anchor its shadow there.
     */
    public class CustomAdapter extends BaseAdapter implements View.OnTouchListener {


        /**
         * Formats a full weekday name for group-class rows.
         */
        SimpleDateFormat format = new SimpleDateFormat("EEEE");
        ArrayList<TrainingPlanConfigSingleton.Item> items;
        private int firstPosition;
        private int lastPosition;
        private int prevPosition;

        public CustomAdapter(ArrayList<TrainingPlanConfigSingleton.Item> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public TrainingPlanConfigSingleton.Item getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final TrainingPlanConfigSingleton.Item item = items.get(position);

            ViewHolder vh;
            View view;
            if (convertView == null) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.edit_training_plan_row, parent, false);
                view.setOnTouchListener(this);
                vh = new ViewHolder(view);

                vh.setItem(item);
                view.setTag(vh);

            } else {
                view = convertView;
                vh = (ViewHolder) convertView.getTag();
            }

            vh.separator1.setVisibility(View.GONE);
            vh.separator2.setVisibility(View.GONE);



            // Three row kinds: the placeholder, which opens the add menu; containers with other
            // tags, which are always shown retracted; and exercise or groupclasses rows, which
            // expand or collapse by item state. Every item needs a non-null tag here.
            if(item.tag.equals("ghost"))
            {

                vh.linearLayoutRetracted.setVisibility(View.VISIBLE);
                vh.linearLayoutExpandaded.setVisibility(View.GONE);

                ((View)vh.itemImageViewExercise.getParent()).setVisibility(View.GONE);
                vh.imageViewColapse.setVisibility(View.GONE);
                vh.imageViewAddElement.setVisibility(View.VISIBLE);
                vh.itemImageViewExercise.setVisibility(View.INVISIBLE);
                vh.imageViewOptions.setVisibility(View.INVISIBLE);


                vh.textViewNome.setText(item.desc);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        exercisePopup(item, position);
                    }
                });
            }
            else
            {
                ((View)vh.itemImageViewExercise.getParent()).setVisibility(View.VISIBLE);
                vh.imageViewColapse.setVisibility(View.VISIBLE);
                vh.imageViewAddElement.setVisibility(View.GONE);
                vh.itemImageViewExercise.setVisibility(View.VISIBLE);
                vh.imageViewOptions.setVisibility(View.VISIBLE);

                vh.textViewNome.setText(item.desc);

                if(!item.tag.equals("exercise") && !item.tag.equals("groupclasses"))
                {
                    vh.linearLayoutRetracted.setVisibility(View.VISIBLE);
                    vh.linearLayoutExpandaded.setVisibility(View.GONE);

                    vh.textViewInfo.setVisibility(View.GONE);
                    vh.textViewObs.setVisibility(View.GONE);
                    vh.imageViewColapse.setImageDrawable(getResources().getDrawable(item.isColapsed()?R.drawable.icon_arrow_right:R.drawable.icon_arrow_down));
                }
                else
                {
                    if(item.isColapsed())
                    {
                        vh.linearLayoutRetracted.setVisibility(View.VISIBLE);
                        vh.linearLayoutExpandaded.setVisibility(View.GONE);

                        vh.textViewInfo.setVisibility(View.GONE);
                        vh.textViewObs.setVisibility(View.GONE);
                        vh.imageViewColapse.setImageDrawable(getResources().getDrawable(R.drawable.icon_arrow_right));
                    }
                    else
                    {
                        vh.linearLayoutRetracted.setVisibility(View.GONE);
                        vh.linearLayoutExpandaded.setVisibility(View.VISIBLE);

                        vh.textViewInfo.setVisibility(View.VISIBLE);
                        vh.textViewObs.setVisibility(View.VISIBLE);
                        vh.imageViewColapse.setImageDrawable(getResources().getDrawable(R.drawable.icon_arrow_down));
                    }
                }



                // Flips the item's own collapsed flag and rebuilds the whole list, so the next
                // bind picks the matching layout and arrow icon.
                View.OnClickListener toogleColapse = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        item.setColapsed(!item.isColapsed());
                        setAdapter();
                    }
                };

                view.setOnClickListener(toogleColapse);
                vh.imageViewColapse.setOnClickListener(toogleColapse);

                // The image address is the base constant plus s3Filepath when present. If loading
                // fails, Picasso shows a placeholder chosen by idMainCategory: 2, 3 and 4 get
                // their own images, and any other value gets no_funcional.
                String url = ConstantsNew.IMAGE_EXERCISES_URL;
                if(item.otherParams.containsKey("s3Filepath"))
                    url += item.otherParams.get("s3Filepath");

                int noExerciseId = R.drawable.no_funcional;
                if(item.idMainCategory==2)
                    noExerciseId = R.drawable.no_cardio;
                else if(item.idMainCategory==3)
                    noExerciseId = R.drawable.no_musculacao;
                else if(item.idMainCategory==4)
                    noExerciseId = R.drawable.no_alongamento;

                Picasso.get().load(url).error(noExerciseId).into(vh.itemImageViewExercise);

                final View finalView = view;

                View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(final View v) {

                        // The drag starts from the row's current adapter position. Adding .5f
                        // before the int cast rounds the touch point, so 12.6 becomes 13, which
                        // places the shadow under the finger.
                        initialPositon = position;
                        PositionOfDraggedItem = position;
                        ViewHolder vh = (ViewHolder) finalView.getTag();
                        final int touchedX = (int) (vh.lastTouchedX + .5f);
                        final int touchedY = (int) (vh.lastTouchedY + .5f);
                        finalView.startDrag(null, new View.DragShadowBuilder(finalView) {
                            @Override
                            public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint) {
                                super.onProvideShadowMetrics(shadowSize, shadowTouchPoint);
                                shadowTouchPoint.x = touchedX;
                                shadowTouchPoint.y = touchedY;
                            }

                            @Override
                            public void onDrawShadow(Canvas canvas) {
                                super.onDrawShadow(canvas);
                            }
                        }, finalView, 0);
                        return true;
                    }
                };

                view.setOnLongClickListener(onLongClickListener);
                vh.itemImageViewExercise.setOnLongClickListener(onLongClickListener);
                vh.imageViewColapse.setOnLongClickListener(onLongClickListener);

                // Entering a row highlights it and records pos for the list-level auto-scroll.
                // Leaving clears the highlight. Dropping moves the item from initialPositon to
                // just before the row under the drop. Both lookups use the adapter list, whose
                // indices match exercises.
                view.setOnDragListener(new View.OnDragListener() {
                    @Override
                    public boolean onDrag(View v, DragEvent event) {

                        int action = event.getAction();
                        ListView listView = v.getRootView().findViewById(R.id.listExercisesListView);
                        switch (action) {

                            case DragEvent.ACTION_DROP:
                                changePostition(items.get(initialPositon), items.get(listView.getPositionForView(v)));
                                v.setBackgroundResource(android.R.color.transparent);
                                break;
                            case DragEvent.ACTION_DRAG_ENTERED:
                                prevPosition = listView.getPositionForView(v);
                                v.setBackgroundResource(R.drawable.line_top);
                                pos = listView.getPositionForView(v);
                                break;
                            case DragEvent.ACTION_DRAG_EXITED:
                                v.setBackgroundResource(android.R.color.transparent);
                                break;
                            default:
                                break;
                        }
                        return true;
                    }
                });

                String info = "";
                // Only exercise rows list prescription parameters, as "desc: result" lines for
                // sub-items marked addParameter. Materials are appended by walking the singleton's
                // material list and keeping those whose id the item holds, each followed by "; ".
                if(item.subItems!=null && item.tag.equals("exercise"))
                {
                    for(TrainingPlanConfigSingleton.Item aux: item.subItems)
                    {
                        if(aux.addParameter)
                            info += aux.desc+": "+aux.result+"\n";
                    }
                }

                TrainingPlanConfigSingleton trainingPlanConfigSingleton = TrainingPlanConfigSingleton.getSingletonInstance();

                if(item.materials.size()>0)
                {
                    info+= getString(R.string.materials_label)+": ";
                    for(TrainingPlanConfigSingleton.Item mat: trainingPlanConfigSingleton.trainingMaterials)
                        if(item.materials.contains(mat.id))
                            info+= mat.desc+"; ";
                }


                //Class info
                if(item.tag.equals("groupclasses") && item.otherParams.size()>0)
                {
                    if(item.otherParams.containsKey("dia_semana"))
                    {
                        try
                        {
                            Calendar aux = Calendar.getInstance();
                            // Adding 2 maps the stored day onto Calendar's scale, where Sunday is
                            // 1 and Monday is 2, so 0 shows Monday and 4 shows Friday. A missing
                            // or non-numeric value is skipped silently, leaving the line out.
                            int auxDia = Integer.parseInt(item.otherParams.get("dia_semana"))+2;
                            aux.set(Calendar.DAY_OF_WEEK, auxDia);
                            info += getString(R.string.day_of_week)+": "+format.format(aux.getTime())+"\n";
                        }catch (Exception e){}
                    }

                    if(item.otherParams.containsKey("hora"))
                    {
                        info += getString(R.string.times_label)+": "+item.otherParams.get("hora")+"\n";
                    }
                }

                vh.textViewInfo.setText(info);

                if(item.observacoes!=null)
                    vh.textViewObs.setText(String.format(getString(R.string.obs_formated), item.observacoes));
                else
                    vh.textViewObs.setText("");

                vh.imageViewNotas.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        showTextDialogNotes(item);
                    }
                });

                vh.imageViewDeleteExercise.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteRow(item);
                    }
                });

                // Group classes have no values screen, so both the inline edit button and the
                // popup's edit entry are hidden for them.
                vh.imageViewEditExercise.setVisibility(!item.tag.equals("groupclasses")?View.VISIBLE:View.GONE);

                vh.imageViewEditExercise.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        editExercise(item);
                    }
                });

                // Exercise and group-class rows get a menu with delete, edit and observations. Any
                // other row's options button opens the same add menu as the placeholder.
                if(item.tag.equals("exercise") || item.tag.equals("groupclasses"))
                {
                    final ViewHolder holder = vh;
                    vh.imageViewOptions.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            PopupMenu popup = new PopupMenu(VirtualGymManageTrainPlanGeneralInfoAtivity.this, holder.imageViewOptions);
                            popup.getMenuInflater().inflate(R.menu.options_plan_menu, popup.getMenu());

                            popup.getMenu().findItem(R.id.itemEdit).setVisible(!item.tag.equals("groupclasses"));

                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                public boolean onMenuItemClick(MenuItem menuItem) {

                                    if (menuItem.getItemId() == R.id.itemDelete)
                                    {
                                        deleteRow(item);
                                    }
                                    else if (menuItem.getItemId() == R.id.itemEdit)
                                    {
                                        editExercise(item);
                                    }
                                    else if (menuItem.getItemId() == R.id.itemObs)
                                    {
                                        showTextDialogNotes(item);
                                    }

                                    return true;
                                }
                            });
                            popup.show();
                        }
                    });
                }
                else
                {
                    vh.imageViewOptions.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            exercisePopup(item, position);
                        }
                    });
                }
            }

            return view;
        }

        /**
         * Both choices open the add screen under request 30000, with sets hidden; the group-class
         * choice also sets openGC. The choice is matched by comparing the tapped label with the
         * localized strings.
         */
        private void exercisePopup(TrainingPlanConfigSingleton.Item item, int position)
        {
            String[] options;

            options = new String[]{getString(R.string.add_exercise), getString(R.string.add_gc_label)};

            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(VirtualGymManageTrainPlanGeneralInfoAtivity.this);
            final String[] finalOptions = options;
            builder.setTitle(R.string.VirtualGymCalendarActivity_9)
                    .setItems(options, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            String option = finalOptions[which];

                            if (option.equals(getString(R.string.add_exercise))) {
                                Intent addExerciseActivity = new Intent(getApplicationContext(), VirtualGymManageTrainPlanAddExerciseAtivity.class);
                                addExerciseActivity.putExtra("hideSets", true);

                                startActivityForResult(addExerciseActivity, 30000);
                            } else if (option.equals(getString(R.string.add_gc_label))) {
                                Intent addExerciseActivity = new Intent(getApplicationContext(), VirtualGymManageTrainPlanAddExerciseAtivity.class);
                                addExerciseActivity.putExtra("hideSets", true);
                                addExerciseActivity.putExtra("openGC", true);

                                startActivityForResult(addExerciseActivity, 30000);
                            }
                        }
                    });

            builder.create().show();
        }

        /**
         * Remembers the item before starting the values screen, so onActivityResult can write the
         * result back into this same object. The item's current observations, parameters,
         * materials, category and id go along as starting values.
         */
        private void editExercise(TrainingPlanConfigSingleton.Item item)
        {
            itemToEdit = item;
            Intent exerciseValuesIntent = new Intent(getApplicationContext(), VirtualGymManageExercisesValuesActivity.class);
            exerciseValuesIntent.putExtra("hideFase", true);
            exerciseValuesIntent.putExtra("observacoes", item.observacoes);
            exerciseValuesIntent.putExtra("prescriptionParameters", item.subItems);
            exerciseValuesIntent.putExtra("idMainCategory", item.idMainCategory);
            exerciseValuesIntent.putExtra("materials", item.materials);
            exerciseValuesIntent.putExtra("id", item.id);

            startActivityForResult(exerciseValuesIntent, 40000);
        }


        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // Returns false so the event still reaches click and long-click handling; this
            // listener only records the touch point.
            ViewHolder vh = (ViewHolder) v.getTag();
            vh.lastTouchedX = event.getX();
            vh.lastTouchedY = event.getY();
            return false;
        }


        /**
         * Removes the item from exercises by equality and rebuilds the list. The unsaved-changes
         * flag is set here.
         */
        public void deleteRow(TrainingPlanConfigSingleton.Item item) {

            exercises.remove(item);
            exitDialogFlag = true;
            setAdapter();
        }


        public void showTextDialogNotes (final TrainingPlanConfigSingleton.Item item) {

            final EditText taskEditText = new EditText(getApplicationContext());

            taskEditText.setTextColor(Color.WHITE);

            // Empty, null and the literal text "null" all count as no observation, so the field
            // starts blank.
            if (item.observacoes != null && item.observacoes.length() != 0 && !item.observacoes.equals("null")) {

                taskEditText.setText(item.observacoes);
            }
            else {
                taskEditText.setText("");
            }

            AlertDialog dialog = new AlertDialog.Builder(VirtualGymManageTrainPlanGeneralInfoAtivity.this)
                    .setTitle(R.string.edit_obs)
                    .setView(taskEditText)
                    .setPositiveButton(R.string.save_string, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {


                            // This changes the item in place and only refreshes the rows, without
                            // rebuilding the list. exitDialogFlag is set here.
                            item.observacoes = taskEditText.getText().toString();
                            exitDialogFlag = true;
                            notifyDataSetChanged();
                        }
                    })
                    .setNegativeButton(R.string.cancel_string, null)
                    .create();

            dialog.show();
        }

    }
}
