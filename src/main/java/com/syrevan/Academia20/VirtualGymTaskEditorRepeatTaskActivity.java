/*
 * Lets the user edit a task's repetition rule and returns it to the calling activity as a JSON
 * string. onCreate loads the optional "jsonRepetition" extra into plain int fields and two day
 * lists. importarAssets binds the views, and setLayout wires the pickers and checkboxes that write
 * those fields. Every change goes through setDynamicLayout, which shows or hides panels for the
 * chosen repetition type, relabels the pickers, rebuilds jsonRepetition with createJson and
 * previews it through VirtualGymTaskEditorActivity.createRepetitionMessage. save builds the JSON
 * once more and finishes with result code 1.
 */
package com.syrevan.Academia20;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrevan.Academia20.library.ConstantsNew;
import com.syrevan.Academia20.library.CustomAppCompatActivity;
import com.syrevan.Academia20.library.LayoutUtilities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All editable state lives in the int indices and the two day lists below; the views only project
 * them, and setDynamicLayout redraws the whole form from them after every change.
 */
public class VirtualGymTaskEditorRepeatTaskActivity extends CustomAppCompatActivity {


    /**
     * Preview of the current rule; it is blanked on every redraw and stays empty when no message
     * is produced.
     */
    TextView textViewResult;

    LinearLayout linearLayoutSave;
    TextView buttonChooseRepetitionType;
    TextView buttonSave;

    LinearLayout linearLayoutWeekly1;
    LinearLayout linearLayoutWeekly2;
    CheckBox mon;
    CheckBox tue;
    CheckBox wed;
    CheckBox thu;
    CheckBox fri;
    CheckBox sat;
    CheckBox sun;


    RelativeLayout relativeLayoutMonthly;
    CheckBox on_the;
    TextView on_the_number;
    TextView on_the_day_of_week;
    CheckBox on_day;
    TextView textView_on_day;
    TextView on_day_number;

    RelativeLayout relativeLayoutPeriodicly;
    TextView buttonDaysAfterConclusion;

    RelativeLayout relativeLayoutCustom;
    TextView custom_number;
    TextView custom_type;

    /**
     * Holds the incoming rule after onCreate, then is replaced by a fresh object on each
     * createJson call, so after the first redraw it mirrors the fields rather than the extra.
     */
    JSONObject jsonRepetition;

    /**
     * Position in ConstantsNew.allReps. setDynamicLayout shows the weekday rows for 1, the monthly
     * panel for 2, the days-after-conclusion panel for 4 and the custom panel for 5; any other
     * value shows none of these panels.
     */
    int indexOfRepetition = 0;

    /**
     * 0 means on_the is the chosen monthly option and 1 means on_day; the two checkboxes keep
     * exactly one of them checked.
     */
    int index_montly = 0;

    /**
     * Positions in allWeekDaysMonthlyRep and allWeekDays. index_montly_on_day_number runs 0..28,
     * where 0..27 display as "1".."28" and 28 displays the "last" string.
     */
    int index_montly_on_the_number = 0;
    int index_montly_on_the_day_of_week = 0;
    int index_montly_on_day_number = 0;

    /**
     * Zero-based position in the 1..60 list, so the default 6 first displays as "7".
     */
    int index_days_after_conclusiuon = 6;

    /**
     * index_custom_number 0..11 displays as 1..12; index_custom_type 0 shows the weekday rows in
     * custom mode and 1 shows the monthly panel.
     */
    int index_custom_number = 0;
    int index_custom_type = 0;

    /**
     * Day codes run from 0 (mon) to 6 (sun). The first list serves indexOfRepetition 1 and the
     * second serves custom mode with type 0, so the two modes never share a selection.
     */
    ArrayList<Integer> allSelecteDayWeeks = new ArrayList<>();
    ArrayList<Integer> allCustomSelecteDayWeeks = new ArrayList<>();


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.repeat_task_editor);

        // Views must be bound before setLayout and setDynamicLayout, which use every field without
        // null checks.
        importarAssets();

        Bundle bundle=getIntent().getExtras();
        if (bundle!=null){
            try{
                // Any key may be absent, and a missing key keeps the field default. A parse
                // failure is caught, and fields read before the failure keep their loaded values,
                // so a partly valid object still opens the form.
                jsonRepetition=new JSONObject(bundle.getString("jsonRepetition"));

                if (jsonRepetition != null) {

                    // These indices are later used as list positions in setDynamicLayout without
                    // bounds checks, so a value outside the ConstantsNew lists throws
                    // IndexOutOfBoundsException on the first redraw.
                    if (jsonRepetition.has("indexOfRepetition")) indexOfRepetition = jsonRepetition.getInt("indexOfRepetition");

                    if (jsonRepetition.has("index_montly")) index_montly = jsonRepetition.getInt("index_montly");
                    if (jsonRepetition.has("index_montly_on_the_number")) index_montly_on_the_number = jsonRepetition.getInt("index_montly_on_the_number");
                    if (jsonRepetition.has("index_montly_on_the_day_of_week")) index_montly_on_the_day_of_week = jsonRepetition.getInt("index_montly_on_the_day_of_week");
                    if (jsonRepetition.has("index_montly_on_day_number")) index_montly_on_day_number = jsonRepetition.getInt("index_montly_on_day_number");

                    if (jsonRepetition.has("index_days_after_conclusiuon")) index_days_after_conclusiuon = jsonRepetition.getInt("index_days_after_conclusiuon");

                    if (jsonRepetition.has("index_custom_number")) index_custom_number = jsonRepetition.getInt("index_custom_number");
                    if (jsonRepetition.has("index_custom_type")) index_custom_type = jsonRepetition.getInt("index_custom_type");

                    // getInt throws JSONException on a non-numeric entry, which stops loading of
                    // every later key as well.
                    if (jsonRepetition.has("allSelecteDayWeeks")) {
                        JSONArray allSelecteDayWeeksJsonArray = jsonRepetition.getJSONArray("allSelecteDayWeeks");
                        for (int i = 0; i < allSelecteDayWeeksJsonArray.length(); i++) {
                            Integer day = allSelecteDayWeeksJsonArray.getInt(i);
                            allSelecteDayWeeks.add(day);
                        }
                    }

                    if (jsonRepetition.has("allCustomSelecteDayWeeks")) {
                        JSONArray allCustomSelecteDayWeeksJsonArray = jsonRepetition.getJSONArray("allCustomSelecteDayWeeks");
                        for (int i = 0; i < allCustomSelecteDayWeeksJsonArray.length(); i++) {
                            Integer day = allCustomSelecteDayWeeksJsonArray.getInt(i);
                            allCustomSelecteDayWeeks.add(day);
                        }
                    }

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Runs after loading so the first redraw shows the loaded rule.
        setLayout();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.periodicidade_label);
    }





    private void importarAssets() {
        textViewResult = (TextView) findViewById(R.id.textViewResult);

        linearLayoutSave = (LinearLayout) findViewById(R.id.linearLayoutSave);
        buttonChooseRepetitionType = (TextView) findViewById(R.id.buttonChooseRepetitionType);
        buttonSave = (TextView) findViewById(R.id.buttonSave);

        linearLayoutWeekly1 = (LinearLayout) findViewById(R.id.linearLayoutWeekly1);
        linearLayoutWeekly2 = (LinearLayout) findViewById(R.id.linearLayoutWeekly2);
        mon = (CheckBox) findViewById(R.id.mon);
        tue = (CheckBox) findViewById(R.id.tue);
        wed = (CheckBox) findViewById(R.id.wed);
        thu = (CheckBox) findViewById(R.id.thu);
        fri = (CheckBox) findViewById(R.id.fri);
        sat = (CheckBox) findViewById(R.id.sat);
        sun = (CheckBox) findViewById(R.id.sun);

        relativeLayoutMonthly = (RelativeLayout) findViewById(R.id.relativeLayoutMonthly);
        on_the = (CheckBox) findViewById(R.id.on_the);
        on_the_number = (TextView) findViewById(R.id.on_the_number);
        on_the_day_of_week = (TextView) findViewById(R.id.on_the_day_of_week);
        on_day = (CheckBox) findViewById(R.id.on_day);
        textView_on_day = (TextView) findViewById(R.id.textView_on_day);
        on_day_number = (TextView) findViewById(R.id.on_day_number);

        relativeLayoutPeriodicly = (RelativeLayout) findViewById(R.id.relativeLayoutPeriodicly);
        buttonDaysAfterConclusion = (TextView) findViewById(R.id.buttonDaysAfterConclusion);

        relativeLayoutCustom = (RelativeLayout) findViewById(R.id.relativeLayoutCustom);
        custom_number = (TextView) findViewById(R.id.custom_number);
        custom_type = (TextView) findViewById(R.id.custom_type);


        // Down arrows mark fields that open a picker dialog; setDynamicLayout later swaps the
        // monthly ones to grey 12dp arrows when their option is inactive.
        LayoutUtilities.setRightDrawable(this, buttonChooseRepetitionType, R.drawable.down_branco, LayoutUtilities.dp2px(this, 15));
        LayoutUtilities.setRightDrawable(this, buttonDaysAfterConclusion, R.drawable.down_branco, LayoutUtilities.dp2px(this, 15));

        LayoutUtilities.setRightDrawable(this, on_day_number, R.drawable.down_branco, LayoutUtilities.dp2px(this, 15));
        LayoutUtilities.setRightDrawable(this, on_the_day_of_week, R.drawable.down_branco, LayoutUtilities.dp2px(this, 15));
        LayoutUtilities.setRightDrawable(this, on_the_number, R.drawable.down_branco, LayoutUtilities.dp2px(this, 15));

        LayoutUtilities.setRightDrawable(this, custom_type, R.drawable.down_branco, LayoutUtilities.dp2px(this, 15));
        LayoutUtilities.setRightDrawable(this, custom_number, R.drawable.down_branco, LayoutUtilities.dp2px(this, 15));

        LayoutUtilities.setLeftDrawable(this, buttonSave, R.drawable.guardar_18, LayoutUtilities.dp2px(this, 12));

    }




    private void setLayout() {

        // The save row and the menu's save item both end in save().
        linearLayoutSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });



        // These are set before the listeners below are attached, so they fire no onCheckedChanged
        // and cannot overwrite index_montly.
        on_the.setChecked(index_montly == 0);
        on_day.setChecked(index_montly == 1);




        // ConstantsNew.allReps holds string resource ids. The dialog keeps list order, so the
        // clicked position is directly an allReps index.
        ArrayList<String> reps = new ArrayList<>();
        for (Integer i : ConstantsNew.allReps) reps.add(getString(i));

        final AlertDialog.Builder builderReps = new AlertDialog.Builder(this);
        builderReps.setTitle("")
                .setItems(reps.toArray(new CharSequence[reps.size()]), new DialogInterface.OnClickListener() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The day lists are cleared before the redraw, so changing the type drops
                        // any weekday selection in both modes, on screen too.
                        indexOfRepetition = which;

                        allSelecteDayWeeks.clear();
                        allCustomSelecteDayWeeks.clear();

                        setDynamicLayout();
                    }
                });

        buttonChooseRepetitionType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                builderReps.create().show();
            }
        });


        // One listener serves all seven day boxes and finds the day code by comparing the sender's
        // view id with each box's id.
        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                // Declared as Integer so that remove(day) calls remove(Object) and deletes that
                // value rather than the element at that position; unchecking sun removes the value
                // 6, not the seventh entry.
                Integer day;

                if (mon.getId() == compoundButton.getId()) day = 0;
                else if (tue.getId() == compoundButton.getId()) day = 1;
                else if (wed.getId() == compoundButton.getId()) day = 2;
                else if (thu.getId() == compoundButton.getId()) day = 3;
                else if (fri.getId() == compoundButton.getId()) day = 4;
                else if (sat.getId() == compoundButton.getId()) day = 5;
                else if (sun.getId() == compoundButton.getId()) day = 6;
                else return;

                // Only the list of the active weekday mode changes; in any other mode a box toggle
                // updates no data.
                if (indexOfRepetition == 1) {
                    if (isChecked && !allSelecteDayWeeks.contains(day))
                        allSelecteDayWeeks.add(day);
                    else if (!isChecked)
                        allSelecteDayWeeks.remove(day);
                } else
                if (indexOfRepetition == 5 && index_custom_type == 0) {
                    if (isChecked && !allCustomSelecteDayWeeks.contains(day))
                        allCustomSelecteDayWeeks.add(day);
                    else if (!isChecked)
                        allCustomSelecteDayWeeks.remove(day);
                }

                // The redraw calls setWeekDays, which sets every box from its list. setChecked
                // notifies only on a real change, and the states already match, so this does not
                // loop back here.
                setDynamicLayout();
            }
        };

        mon.setOnCheckedChangeListener(listener);
        tue.setOnCheckedChangeListener(listener);
        wed.setOnCheckedChangeListener(listener);
        thu.setOnCheckedChangeListener(listener);
        fri.setOnCheckedChangeListener(listener);
        sat.setOnCheckedChangeListener(listener);
        sun.setOnCheckedChangeListener(listener);




        // on_the and on_day act as a radio pair. Checking one unchecks the other, whose listener
        // then sets this box to the value it already has, so the chain stops after one bounce.
        // Only the side being checked writes index_montly; unchecking on_the sets index_montly to
        // 1 through on_day's listener.
        on_the.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                on_day.setChecked(!isChecked);

                if(isChecked) index_montly = 0;

                setDynamicLayout();
            }
        });


        // Labels come from the resource ids in ConstantsNew.allWeekDaysMonthlyRep, and the picked
        // position is stored as is.
        ArrayList<String> allWeeksOnMonth = new ArrayList<>();

        for (Integer i : ConstantsNew.allWeekDaysMonthlyRep)
            allWeeksOnMonth.add(getString(i));

        final AlertDialog.Builder builderWeeksOnMonth = new AlertDialog.Builder(this);
        builderWeeksOnMonth.setTitle("")
                .setItems(allWeeksOnMonth.toArray(new CharSequence[allWeeksOnMonth.size()]), new DialogInterface.OnClickListener() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        index_montly_on_the_number = which;
                        setDynamicLayout();
                    }
                });


        on_the_number.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                builderWeeksOnMonth.create().show();
            }
        });

        // Weekday names from ConstantsNew.allWeekDays; setDynamicLayout relabels
        // on_the_day_of_week from the same list by the stored position.
        ArrayList<String> allWeekDays = new ArrayList<>();

        for (Integer i : ConstantsNew.allWeekDays)
            allWeekDays.add(getString(i));

        final AlertDialog.Builder builderWeeksOnMonthWeekDays = new AlertDialog.Builder(this);
        builderWeeksOnMonthWeekDays.setTitle("")
                .setItems(allWeekDays.toArray(new CharSequence[allWeekDays.size()]), new DialogInterface.OnClickListener() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        index_montly_on_the_day_of_week = which;
                        setDynamicLayout();
                    }
                });


        on_the_day_of_week.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                builderWeeksOnMonthWeekDays.create().show();
            }
        });


        // Mirror of the on_the listener; checking this box unchecks on_the and sets index_montly
        // to 1.
        on_day.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                on_the.setChecked(!isChecked);

                if(isChecked) index_montly = 1;

                setDynamicLayout();
            }
        });



        // 29 entries: positions 0..27 read "1".."28" and position 28 reads the "last" string.
        // setDynamicLayout decodes the same way, so the two must change together.
        ArrayList<String> allDaysOnMonth = new ArrayList<>();
        for (int i=0; i<29; i++) {
            if (i == 28)
                allDaysOnMonth.add(getString(R.string.last));
            else
                allDaysOnMonth.add(String.valueOf(i+1));
        }

        final AlertDialog.Builder builderDaysOnMonth = new AlertDialog.Builder(this);
        builderDaysOnMonth.setTitle("")
                .setItems(allDaysOnMonth.toArray(new CharSequence[allDaysOnMonth.size()]), new DialogInterface.OnClickListener() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        index_montly_on_day_number = which;
                        setDynamicLayout();
                    }
                });

        on_day_number.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                builderDaysOnMonth.create().show();
            }
        });


        // 60 entries "1".."60". The stored index is zero-based: choosing "10" stores 9, and the
        // redraw shows 9+1.
        ArrayList<String> allDaysAfterConclusion = new ArrayList<>();
        for (int i=0; i<60; i++)
            allDaysAfterConclusion.add(String.valueOf(i+1));

        AlertDialog.Builder builderDaysAfterConclusion = new AlertDialog.Builder(this);
        builderDaysAfterConclusion.setTitle("")
                .setItems(allDaysAfterConclusion.toArray(new CharSequence[allDaysAfterConclusion.size()]), new DialogInterface.OnClickListener() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        index_days_after_conclusiuon = which;
                        setDynamicLayout();
                    }
                });

        buttonDaysAfterConclusion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                builderDaysAfterConclusion.create().show();
            }
        });


        // 12 entries "1".."12", stored as 0..11.
        ArrayList<String> allCustomNumbers = new ArrayList<>();
        for (int i=0; i<12; i++)
            allCustomNumbers.add(String.valueOf(i+1));

        AlertDialog.Builder builderCustomNumbers = new AlertDialog.Builder(this);
        builderCustomNumbers.setTitle("")
                .setItems(allCustomNumbers.toArray(new CharSequence[allCustomNumbers.size()]), new DialogInterface.OnClickListener() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        index_custom_number = which;
                        setDynamicLayout();
                    }
                });

        custom_number.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                builderCustomNumbers.create().show();
            }
        });




        // Position 0 of ConstantsNew.allCustomTypes switches custom mode to the weekday boxes and
        // position 1 switches it to the monthly panel. Changing it does not clear either day list.
        ArrayList<String> allCustomTypes = new ArrayList<>();
        for (Integer i : ConstantsNew.allCustomTypes) allCustomTypes.add(getString(i));

        AlertDialog.Builder builderCustomTypes = new AlertDialog.Builder(this);
        builderCustomTypes.setTitle("")
                .setItems(allCustomTypes.toArray(new CharSequence[allCustomTypes.size()]), new DialogInterface.OnClickListener() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        index_custom_type = which;
                        setDynamicLayout();
                    }
                });

        custom_type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                builderCustomTypes.create().show();
            }
        });


        // Initial draw, so panels, labels and the preview reflect the loaded fields before any
        // interaction.
        setDynamicLayout();
    }




    /**
     * Redraws the whole form from the fields and rebuilds the preview. It can run any number of
     * times in a row with the same outcome, which is why every handler simply calls it after
     * writing a field.
     */
    private void setDynamicLayout() {
        // allReps entries are resource ids, so setText(int) resolves them to strings.
        buttonChooseRepetitionType.setText(ConstantsNew.allReps.get(indexOfRepetition));

        // The weekday rows are shared by weekly mode and custom mode with type 0.
        linearLayoutWeekly1.setVisibility((indexOfRepetition == 1 || (indexOfRepetition == 5 && index_custom_type == 0)) ? View.VISIBLE : View.GONE);
        linearLayoutWeekly2.setVisibility((indexOfRepetition == 1 || (indexOfRepetition == 5 && index_custom_type == 0)) ? View.VISIBLE : View.GONE);

        relativeLayoutMonthly.setVisibility((indexOfRepetition == 2 || (indexOfRepetition == 5 && index_custom_type == 1)) ? View.VISIBLE : View.GONE);

        on_the_number.setEnabled(index_montly == 0);
        on_the_number.setText(ConstantsNew.allWeekDaysMonthlyRep.get(index_montly_on_the_number));
        on_the_day_of_week.setEnabled(index_montly == 0);
        on_the_day_of_week.setText(ConstantsNew.allWeekDays.get(index_montly_on_the_day_of_week));
        // In custom mode only the day-number picker is in use, so it is enabled there whatever
        // index_montly holds.
        on_day_number.setEnabled(index_montly == 1 || indexOfRepetition == 5);
        // Inverse of the builderDaysOnMonth labels: 28 shows the "last" string, and any other
        // index shows index+1, for example 4 shows "5".
        if (index_montly_on_day_number == 28)
            on_day_number.setText(R.string.last);
        else
            on_day_number.setText(String.valueOf(index_montly_on_day_number +1));


        relativeLayoutPeriodicly.setVisibility(indexOfRepetition == 4 ? View.VISIBLE : View.GONE);
        // The +1 undoes the zero-based storage.
        buttonDaysAfterConclusion.setText(String.valueOf(index_days_after_conclusiuon +1));


        relativeLayoutCustom.setVisibility(indexOfRepetition == 5 ? View.VISIBLE : View.GONE);
        custom_number.setText(String.valueOf(index_custom_number +1));
        custom_type.setText(ConstantsNew.allCustomTypes.get(index_custom_type));

        // In custom mode the "on the" controls and the on_day checkbox are hidden, and
        // textView_on_day labels the day-number picker instead.
        on_the.setVisibility(indexOfRepetition == 5 ? View.GONE : View.VISIBLE);
        on_the_number.setVisibility(indexOfRepetition == 5 ? View.GONE : View.VISIBLE);
        on_the_day_of_week.setVisibility(indexOfRepetition == 5 ? View.GONE : View.VISIBLE);
        on_day.setVisibility(indexOfRepetition == 5 ? View.GONE : View.VISIBLE);
        textView_on_day.setVisibility(indexOfRepetition == 5 ? View.VISIBLE : View.GONE);


        // This may fire the day listener, but only for boxes whose state differs from the list,
        // which then finds the list already holding that state.
        setWeekDays();

        // Colours follow index_montly alone. The active option is white with a 15dp white arrow,
        // and the inactive one is grey with a 12dp grey arrow.
        if(index_montly == 0) {
            on_the.setTextColor(Color.WHITE);
            on_the_number.setTextColor(Color.WHITE);
            on_the_day_of_week.setTextColor(Color.WHITE);

            LayoutUtilities.setRightDrawable(this, on_the_number, R.drawable.down_branco, LayoutUtilities.dp2px(this, 15));
            LayoutUtilities.setRightDrawable(this, on_the_day_of_week, R.drawable.down_branco, LayoutUtilities.dp2px(this, 15));
        }
        else {
            on_the.setTextColor(Color.parseColor("#b4b4b4"));
            on_the_number.setTextColor(Color.parseColor("#b4b4b4"));
            on_the_day_of_week.setTextColor(Color.parseColor("#b4b4b4"));

            LayoutUtilities.setRightDrawable(this, on_the_number, R.drawable.down_grey, LayoutUtilities.dp2px(this, 12));
            LayoutUtilities.setRightDrawable(this, on_the_day_of_week, R.drawable.down_grey, LayoutUtilities.dp2px(this, 12));
        }

        if(index_montly == 1) {
            on_day.setTextColor(Color.WHITE);
            on_day_number.setTextColor(Color.WHITE);

            LayoutUtilities.setRightDrawable(this, on_day_number, R.drawable.down_branco, LayoutUtilities.dp2px(this, 15));
        }
        else {
            on_day.setTextColor(Color.parseColor("#b4b4b4"));
            on_day_number.setTextColor(Color.parseColor("#b4b4b4"));

            LayoutUtilities.setRightDrawable(this, on_day_number, R.drawable.down_grey, LayoutUtilities.dp2px(this, 12));
        }

        // Blanked first so an old preview does not remain when the message is null or an exception
        // is thrown.
        textViewResult.setText("");
        try {
            // Rebuilds jsonRepetition from the fields, so the preview always describes the current
            // state.
            createJson();

            if (jsonRepetition != null){
                String message = VirtualGymTaskEditorActivity.createRepetitionMessage(this, jsonRepetition);
                if(message != null) textViewResult.setText(message);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Pushes the active mode's list into the seven boxes. In any other mode the boxes keep their
     * current states, since they are hidden then.
     */
    private void setWeekDays() {

        if(indexOfRepetition == 1) {
            mon.setChecked(allSelecteDayWeeks.contains(0));
            tue.setChecked(allSelecteDayWeeks.contains(1));
            wed.setChecked(allSelecteDayWeeks.contains(2));
            thu.setChecked(allSelecteDayWeeks.contains(3));
            fri.setChecked(allSelecteDayWeeks.contains(4));
            sat.setChecked(allSelecteDayWeeks.contains(5));
            sun.setChecked(allSelecteDayWeeks.contains(6));
        }

        else if(indexOfRepetition == 5 && index_custom_type == 0) {
            mon.setChecked(allCustomSelecteDayWeeks.contains(0));
            tue.setChecked(allCustomSelecteDayWeeks.contains(1));
            wed.setChecked(allCustomSelecteDayWeeks.contains(2));
            thu.setChecked(allCustomSelecteDayWeeks.contains(3));
            fri.setChecked(allCustomSelecteDayWeeks.contains(4));
            sat.setChecked(allCustomSelecteDayWeeks.contains(5));
            sun.setChecked(allCustomSelecteDayWeeks.contains(6));
        }


    }








    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater=getMenuInflater();
        menuInflater.inflate(R.menu.repeat_task_editor_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Integer is unboxed for the comparisons with int ids, so they compare values.
        Integer id = item.getItemId();

        // respond to menu item selection
        if (id==android.R.id.home){
            // Finishes without setResult, so the caller receives no repetition JSON.
            finish();
            return true;
        } else if(id==R.id.save) {

            // save() finishes the activity, and control still falls through to the superclass
            // call.
            save();
        }

        return super.onOptionsItemSelected(item);
    }




    /**
     * Writes every field on each call, so the output always has all keys, even those missing from
     * the input. The arrays keep list order, which is the order in which the boxes were checked.
     */
    private void createJson() {
        jsonRepetition=new JSONObject();

        try {

            jsonRepetition.put("indexOfRepetition", indexOfRepetition);
            jsonRepetition.put("index_montly", index_montly);

            jsonRepetition.put("index_montly_on_the_number", index_montly_on_the_number);
            jsonRepetition.put("index_montly_on_the_day_of_week", index_montly_on_the_day_of_week);
            jsonRepetition.put("index_montly_on_day_number", index_montly_on_day_number);
            jsonRepetition.put("index_days_after_conclusiuon", index_days_after_conclusiuon);
            jsonRepetition.put("index_custom_number", index_custom_number);
            jsonRepetition.put("index_custom_type", index_custom_type);


            JSONArray allSelecteDayWeeksJsonArray = new JSONArray();
            for (Integer day : allSelecteDayWeeks) allSelecteDayWeeksJsonArray.put(day);
            jsonRepetition.put("allSelecteDayWeeks", allSelecteDayWeeksJsonArray);

            JSONArray allCustomSelecteDayWeeksJsonArray = new JSONArray();
            for (Integer day : allCustomSelecteDayWeeks) allCustomSelecteDayWeeksJsonArray.put(day);
            jsonRepetition.put("allCustomSelecteDayWeeks", allCustomSelecteDayWeeksJsonArray);





        } catch (JSONException e) {
            e.printStackTrace();
        }

    }



    /**
     * Rebuilds the JSON so the returned payload matches the fields. The extra uses the same
     * "jsonRepetition" key that onCreate reads, so a returned value can be passed back in to
     * reopen the editor. The caller must test for result code 1.
     */
    private void save() {
        createJson();

        Intent intent = new Intent();
        intent.putExtra("jsonRepetition", jsonRepetition.toString());
        setResult(1, intent);
        finish();
    }


}
