package com.syrevan.Academia20;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.syrevan.Academia20.library.CustomAppCompatActivity;
import com.syrevan.Academia20.library.ListaPlanoTreino;
import com.syrevan.Academia20.library.ovgSurveysUtilities.OVGSurveyDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Observable;

/**
 * The hub: a drawer with the gym in use and the app's sections, and one frame that shows the
 * chosen section's fragment.
 */
public class MainActivity extends CustomAppCompatActivity {

    public static MainActivity instance;

    /** Title of the section shown, read by the usage report. */
    public CharSequence mTitle = "";

    /** Holds the gym in use and tells the sections when it changes. */
    public GymObservable ms = new GymObservable();

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private String[] sectionTitles;
    private ArrayList<String> gyms;
    private Spinner spinnerGyms;

    public static class GymObservable extends Observable {
        public String s = "";

        public void setName(String name) {
            s = name;
            setChanged();
            notifyObservers(name);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_main);

        final SharedPreferences prefs = getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        ms.s = prefs.getString("ginasioActual", "");

        sectionTitles = new String[]{getString(R.string.title_section1), getString(R.string.title_section2),
                getString(R.string.title_section3), getString(R.string.title_section4),
                getString(R.string.title_pt_availability), getString(R.string.title_Notifications),
                getString(R.string.title_settings)};

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.app_name, R.string.app_name);
        drawerLayout.addDrawerListener(drawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ListView listViewSections = (ListView) findViewById(R.id.listViewSections);
        listViewSections.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, sectionTitles));
        listViewSections.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showSection(position);
                drawerLayout.closeDrawer(GravityCompat.START);
            }
        });

        gyms = new ArrayList<String>(Arrays.asList(prefs.getString("listOfGyms", "").split(";")));
        gyms.remove("");
        spinnerGyms = (Spinner) findViewById(R.id.spinnerGyms);
        spinnerGyms.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, gyms));
        spinnerGyms.setSelection(Math.max(0, gyms.indexOf(ms.s)));
        spinnerGyms.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String gym = gyms.get(position);
                if (!gym.equals(ms.s)) {
                    prefs.edit().putString("ginasioActual", gym).apply();
                    ms.setName(gym);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        if (savedInstanceState == null) {
            showSection(0);
        }
        handleMessageExtras(getIntent());
        getSupportFragmentManager().executePendingTransactions();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleMessageExtras(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        OVGSurveyDialog.removeSingletonInstance();
        if (instance == this) {
            instance = null;
        }
    }

    /** Shows the section at the given position of the drawer's list. */
    public void showSection(int position) {
        Fragment fragment;
        switch (position) {
            case 0:
                fragment = new VirtualGymListUsersActivity();
                break;
            case 1:
                fragment = new VirtualGymListTasksActivity();
                break;
            case 2:
                fragment = new VirtualGymOnlineReservActivity();
                break;
            case 3:
                fragment = new VirtualGymCalendarActivity();
                break;
            case 4:
                fragment = new VirtualGymCheckPtAvailability();
                break;
            case 5:
                fragment = new VirtualGymNotificationsFragment();
                break;
            default:
                fragment = new SettingsFragment();
                break;
        }
        mTitle = sectionTitles[position];
        setActionBarTitle(mTitle.toString());
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    public Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.container);
    }

    public void setActionBarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    /**
     * Recreates the reservations section, which reads the gym and reservation type from prefs; the
     * gym picker follows a gym chosen there.
     */
    public void reloadOnlineReservs() {
        ms.s = getSharedPreferences("com.ovg_manager", MODE_PRIVATE).getString("ginasioActual", "");
        spinnerGyms.setSelection(Math.max(0, gyms.indexOf(ms.s)));
        getSupportFragmentManager().beginTransaction().replace(R.id.container, new VirtualGymOnlineReservActivity()).commit();
    }

    public void logout() {
        ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();
        Intent loginScreen = new Intent(this, VirtualGymMainLoginActivity.class);
        loginScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(loginScreen);
        finish();
    }

    /**
     * A notification tap: "messageToRead" opens that conversation ("-1", from the badge, the
     * notifications section); "openPreReserve" opens the PT availability with the pre-reservation;
     * "messageToReadType0" 1 shows the message.
     */
    private void handleMessageExtras(Intent intent) {
        Bundle b = intent.getExtras();
        if (b == null) {
            return;
        }
        String messageToRead = b.getString("messageToRead");
        if (messageToRead != null) {
            intent.removeExtra("messageToRead");
            if (messageToRead.equals("-1")) {
                showSection(5);
            } else {
                Intent details = new Intent(this, VirtualGymNotificationDetails.class);
                details.putExtra("messageToRead", messageToRead);
                startActivity(details);
            }
        }
        if (b.containsKey("openPreReserve")) {
            intent.removeExtra("openPreReserve");
            VirtualGymCheckPtAvailability.inicioNotificacao = b.getString("inicio");
            VirtualGymCheckPtAvailability.duracaoNotificacao = b.getString("duracao");
            VirtualGymCheckPtAvailability.idTipoTarefa = b.getString("idTipoTarefa");
            VirtualGymCheckPtAvailability.messageDialog = b.getString("messageDialog");
            showSection(4);
        }
        String type0 = b.getString("messageToReadType0");
        if (type0 != null) {
            intent.removeExtra("messageToReadType0");
            if (type0.equals("1")) {
                new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(b.getString("titleNot"))
                        .setMessage(b.getString("messageNot"))
                        .setPositiveButton("Ok", null)
                        .show();
            }
        }
    }
}
