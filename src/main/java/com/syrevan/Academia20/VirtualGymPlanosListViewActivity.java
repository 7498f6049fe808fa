/*
 * Shows four fixed plan rows, each with an exercise count taken from the launching intent's
 * extras, and returns the position of the tapped row as the activity result. A row whose count is
 * 0 is disabled through the adapter's isEnabled, so it cannot be picked. When the extras contain
 * noAction, rows are not clickable and back simply closes the screen. Otherwise back only shows a
 * toast, and tapping an enabled row is the path shown here for closing the screen. getView sizes
 * each row to about a quarter of the screen height with density-dependent offsets.
 */
package com.syrevan.Academia20;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/*****************************************************************
 *
 * "CONTROLLER" DA TELA DE SELEÇÃO DE PLANO DE TREINO
 *
 ******************************************************************/
public class VirtualGymPlanosListViewActivity extends Activity {

    private MyCustomAdapter mAdapter;
    private ListView listViewPlans;

    /**
     * Becomes true when the extras contain the noAction key at all, whatever its value.
     */
    private boolean noAction = false;

    /***************************************************************
     *
     * Controlador de Layout
     *
     **************************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Large and xlarge screens get landscape and smaller ones portrait; onResume applies the
        // same rule again.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.list_plans_listview);

        // Binds listViewPlans, which must be set before setAdapter below.
        importarAssets();

        // Declaração de variável onde irá ser recolhida a bundle que foi enviada pela activity que em que foi feito o intent
        Bundle b = getIntent().getExtras();

        // Recolha da bundle
        int numberExeTreinoFuncional = b.getInt("numberExeTreinoFuncional", 0);
        // A missing key gives 0, which disables that row. The stretching count is read from the
        // key numberExeAlongamentos.
        int numberExeCardioFitness = b.getInt("numberExeCardioFitness", 0);
        int numberExeMusculacao = b.getInt("numberExeMusculacao", 0);
        int numberExeAlongamento = b.getInt("numberExeAlongamentos", 0);

        if(b.containsKey("noAction"))
            noAction = true;

        // The insertion order fixes each row's position, 0 to 3, which both selects the background
        // image in getView and is the value returned as the result.
        List<ListViewItem> items = new ArrayList<ListViewItem>();

        ListViewItem item1 = new ListViewItem(getString(R.string.VirtualGymPlanosListViewActivity_1),
                getString( R.string.VirtualGymPlanosListViewActivity_2),
                String.valueOf(numberExeTreinoFuncional));
        ListViewItem item2 = new ListViewItem(getString( R.string.VirtualGymPlanosListViewActivity_3),
                getString( R.string.VirtualGymPlanosListViewActivity_4),
                String.valueOf(numberExeCardioFitness));
        ListViewItem item3 = new ListViewItem(getString( R.string.VirtualGymPlanosListViewActivity_5),
                getString( R.string.VirtualGymPlanosListViewActivity_6),
                String.valueOf(numberExeMusculacao));
        ListViewItem item4 = new ListViewItem(getString( R.string.VirtualGymPlanosListViewActivity_7),
                getString( R.string.VirtualGymPlanosListViewActivity_8),
                String.valueOf(numberExeAlongamento));

        items.add(item1);
        items.add(item2);
        items.add(item3);
        items.add(item4);

        mAdapter = new MyCustomAdapter(items);

        listViewPlans.setAdapter(mAdapter);

        // Without a listener, taps on rows do nothing in noAction mode.
        if(!noAction){
            listViewPlans.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent returnIntent = new Intent();
                    // The result carries the row position 0–3. Disabled rows produce no click, so
                    // a plan with 0 exercises is never returned.
                    returnIntent.putExtra("resultFromPlans",position);
                    setResult(Activity.RESULT_OK,returnIntent);
                    finish();
                }
            });
        }
    }

    /***************************************************************
     *
     * Ajusta a orientação ao retomar a activity
     *
     **************************************************************/
    @Override
    public void onResume() {
        super.onResume();
        if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /***************************************************************
     *
     * Metodo para importar os layouts
     *
     **************************************************************/
    public void importarAssets(){
        listViewPlans = (ListView) findViewById(R.id.listExercisesListView);

        // No divider line; rows are spaced by the margins set in getView.
        listViewPlans.setDividerHeight(0);
    }

    public class ListViewItem {

        public String plan;
        public String specification;
        public String numberExercises;

        public ListViewItem(String p, String s, String n) {
            this.plan = p;
            this.specification = s;
            this.numberExercises = n;
        }
    }

    /***************************************************************
     *
     * controlo botão back;
     *
     **************************************************************/
    @Override
    public void onBackPressed(){
        // In selection mode back is blocked and only shows a toast.
        if(!noAction)
            Toast.makeText(this, R.string.VirtualGymPlanosListViewActivity_9, Toast.LENGTH_SHORT).show();
        else
            finish();
    }

    /***************************************************************
     *
     * Controlo do Custom Adaptador
     *
     **************************************************************/
    private class MyCustomAdapter extends BaseAdapter {

        List<ListViewItem> items1;
        LayoutInflater inflater;

        public MyCustomAdapter(List<ListViewItem> items) {
            this.items1 = items;
            inflater = (LayoutInflater) VirtualGymPlanosListViewActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return items1.size();
        }

        @Override
        public boolean areAllItemsEnabled() {
            // false makes the ListView ask isEnabled row by row.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            ListViewItem item = items1.get(position);
            // The count came from String.valueOf of an int, so it always parses; "0" disables the
            // row.
            return Integer.parseInt(item.numberExercises) != 0;
        }

        @Override
        public String getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Row height is a quarter of the screen height in pixels minus an offset that depends
            // on density. For a 1920 px tall screen at 240 dpi, h = 480 − 35 = 445.
            int h;

            DisplayMetrics metrics2 = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics( metrics2);
            // Only 120, 160 and 240 dpi are matched exactly; any other density, such as 320 or
            // 480, takes the last branch.
            int density = metrics2.densityDpi;

            ListViewItem item = items1.get(position);
            View vi = convertView;

            // Inflates only when there is no recycled view; sizes, images and texts below are
            // reset each time, so reuse shows no stale data.
            if ( vi == null )
                vi = inflater.inflate(R.layout.item_list_training_plan, parent, false);

            ImageView layout = (ImageView) vi.findViewById(R.id.itemImageViewBackPlans);

            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

            if(density == 240){
                h = (displaymetrics.heightPixels / 4) - 35;
            }
            else if (density == 160){
                h = (displaymetrics.heightPixels / 4) - 25;
            }
            else if (density == 120){
                h = (displaymetrics.heightPixels / 4) - 11;
            }else{
                h = (displaymetrics.heightPixels / 4) - 45;
            }

            // Width fills the parent and the height is h, in raw pixels.
            RelativeLayout.LayoutParams RelativeParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, h);

            // Top and bottom margins in raw pixels, chosen with the same density branches as the
            // height.
            if(density == 240){
                RelativeParams.setMargins(0, 10, 0, 10);
            }
            else if (density == 160){
                RelativeParams.setMargins(0, 3, 0, 3);
            }
            else if (density == 120){
                RelativeParams.setMargins(0, 5, 0, 5);
            }
            else{
                RelativeParams.setMargins(0, 7, 0, 7);
            }

            layout.setLayoutParams(RelativeParams);

            TextView txtTitle = (TextView) vi.findViewById(R.id.itemTextViewPlan);
            TextView txtSubTitle = (TextView) vi.findViewById(R.id.itemTextViewSpecification);
            TextView txtSequence = (TextView) vi.findViewById(R.id.itemTextViewNumberExercises);

            // Positions 0–2 each have their own background image; default covers position 3.
            switch(position){
                case 0:
                    layout.setImageResource(R.drawable.list_plans_functional_training);
                    break;
                case 1:
                    layout.setImageResource(R.drawable.list_plans_cardio);
                    break;
                case 2:
                    layout.setImageResource(R.drawable.list_plans_body_building);
                    break;
                default:
                    layout.setImageResource(R.drawable.list_plans_stretching);
                    break;
            }

            txtTitle.setText(item.plan);
            txtSubTitle.setText(item.specification);
            txtSequence.setText(item.numberExercises);

            return vi;
        }
    }
}
