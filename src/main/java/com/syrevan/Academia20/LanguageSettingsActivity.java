/*
 * Lists three languages, checks the one currently chosen, and restarts the app when the user taps
 * a different one. setAdapter reads the stored "choosenLang" preference, falling back to the
 * device locale, and marks a row active by substring match. The adapter's click handler either
 * warns that this language is already selected or calls setLocale. setLocale sets RestClient.lang,
 * relaunches the launch activity with a "lang" extra and then exits the process. The screen reuses
 * the notification-settings layouts and a small Notification row class.
 */
package com.syrevan.Academia20;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.syrevan.Academia20.library.CustomAppCompatActivity;
import com.syrevan.Academia20.library.RestClient;

import java.util.ArrayList;
import java.util.Locale;

public class LanguageSettingsActivity extends CustomAppCompatActivity {

    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_settings);


        getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.change_lang);
        this.listView = (ListView) findViewById(R.id.listViewNotificatioSettings);

        setAdapter();

    }

    private void setAdapter(){
        SharedPreferences prefs = getSharedPreferences(
                "com.ovg_manager", Context.MODE_PRIVATE);
        // Locale.toString gives forms like "pt_PT" or "en_GB".
        String deviveLang = Locale.getDefault().toString();
        String currentLang = prefs.getString("choosenLang",deviveLang);
        Log.d("RESTCLIENT","deviveLang: " + deviveLang);
        boolean pt = false;
        boolean en = false;
        boolean es = false;

        // Checked in the order pt, en, es, and the first match wins; "en_GB" checks the English
        // row. A value holding none of the three leaves every row unchecked, so any tap goes to
        // setLocale.
        if (currentLang.contains("pt")){
            pt = true;
        }
        else if (currentLang.contains("en")){
            en = true;
        }
        else if (currentLang.contains("es")){
            es = true;
        }



        // Row ids "1" to "3" are the same ids setLocale maps to a RestClient.lang value.
        ArrayList<Notification> rows = new ArrayList<>();

        rows.add(new Notification("1", pt, getString(R.string.pt_label)));
        rows.add(new Notification("2", en, getString(R.string.en_label)));
        rows.add(new Notification("3", es, getString(R.string.es_label)));

        listView.setAdapter(new NotificationItemAdapter(getApplicationContext(), android.R.layout.simple_list_item_1,rows));

    }

    /*
	BARRA DA ACTIVIDADE
	 */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Integer id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    private void showAlertDialogMessage(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder( this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int id) {
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        AlertDialog alertDialog = builder.create();
        // display dialog
        alertDialog.show();
    }

    public void setLocale(String lang,Locale myLocale,int id) {

        // Ids 1 to 3 map to pt_PT, en_GB and es_ES; any other id leaves RestClient.lang unchanged.
        if (id==1){
            RestClient.lang = "pt_PT";
        }
        else if (id==2){
            RestClient.lang = "en_GB";
        }
        else if (id==3){
            RestClient.lang = "es_ES";
        }

        // reiniciar a aplicação com a nova língua
        PackageManager packageManager = getApplicationContext().getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(getApplicationContext().getPackageName());
        ComponentName componentName = intent.getComponent();
        // makeRestartActivityTask clears the task and starts the launch activity again with the
        // chosen lang extra.
        Intent mainIntent = Intent.makeRestartActivityTask(componentName);
        mainIntent.putExtra("lang",lang);
        getApplicationContext().startActivity(mainIntent);
        // Ends the process, so nothing after this line runs and the app starts again fresh.
        Runtime.getRuntime().exit(0);


    }




    /**
     * Builds language rows from the shared rows list; position indexes straight into it.
     */
    public class NotificationItemAdapter extends ArrayAdapter<Notification>{
        private ArrayList<Notification> rows;

        public NotificationItemAdapter(Context context, int textViewResourceId, ArrayList<Notification> rows) {
            super(context, textViewResourceId, rows);
            this.rows = rows;
        }

        @Override
        public View getView(int position, View vv, ViewGroup parent) {
            View v = vv;

            final Notification row = rows.get(position);
            LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A row with a null title skips inflation and binding, and a non-null convertView is
            // reused instead of inflated again.
            if (row.title != null) {
                if (v == null) {
                    v = vi.inflate(R.layout.item_list_notification_settings, null);

                }

                if (row != null) {
                    TextView titlePrefs = (TextView) v.findViewById(R.id.titleNotification);
                    TextView descriptionPrefs = (TextView) v.findViewById(R.id.descriptionNotification);
                    CheckBox checkBoxNotification = (CheckBox) v.findViewById(R.id.checkBoxNotification);

                    if (titlePrefs != null) {
                        titlePrefs.setText(row.title);
                    }
                    // Language rows have no description, so that view is hidden.
                    descriptionPrefs.setVisibility(View.GONE);

                    checkBoxNotification.setChecked(row.active);
                }


            }
            // The listener covers the whole row and captures that position's row object.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the language already in use only shows a dialog and changes nothing.
                    if (row.active){
                        showAlertDialogMessage("",getString(R.string.select_other_lang));
                    }
                    else{
                        // The row id picks the language code string, and its parsed number is
                        // passed to setLocale as id.
                        if (row.idNotification.equals("1")){
                            Locale locale = new Locale("pt", "PT");
                            setLocale("pt_PT",locale,Integer.parseInt(row.idNotification));

                        }
                        else if (row.idNotification.equals("2")){

                            Locale locale = new Locale("en", "GB");
                            setLocale("en_GB",locale,Integer.parseInt(row.idNotification));

                        }
                        else if (row.idNotification.equals("3")){

                            Locale locale = new Locale("es", "ES");
                            setLocale("es_ES",locale,Integer.parseInt(row.idNotification));

                        }
                    }
                }
            });
            return v;

        }


    }

    /**
     * Row model for the language list: active marks the current language, and idNotification is
     * "1" to "3".
     */
    public class Notification {
        public Boolean active;
        public String title;
        public String idNotification;

        public Notification(String idNotification,Boolean active, String t) {
            this.idNotification = idNotification;
            this.active = active;
            this.title = t;


        }
    }





}
