/*
 * Builds the settings screen as a list of titled rows, where each row's position decides what a
 * tap does: open the store listing, compose feedback, open the privacy link, toggle automatic
 * login, open one of three social pages with an app-then-browser fallback, or open language
 * settings. onCreateView loads the saved auto-login flag, fills the rows, and attaches the adapter
 * and the click listener. The adapter and the click listener share the position-3 checkbox through
 * a fragment field. The adapter stores it when drawing that row, and a tap flips it, which fires
 * the listener that saves the choice.
 */
package com.syrevan.Academia20;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syrevan.Academia20.library.LayoutUtilities;

import java.util.ArrayList;

public class SettingsFragment extends Fragment {

    private ListView listView;
    /**
     * Mirror of the saved autoLogin preference; it is read in onCreateView and updated by the
     * checkbox listener, so redrawn rows show the current choice.
     */
    boolean boolAutomaticLogin;

    /**
     * Plain holder for one list row; a null description makes getView draw the row as a section
     * separator.
     */
    public class ListRecord {
        public ListRecord(String t, String d) {
            title = t;
            description = d;
        }

        public String title;
        public String description;

    };

    public class PreferencesItemAdapter extends ArrayAdapter<ListRecord> {

        /**
         * The same list the base adapter was given, read by getView to fill each row.
         */
        private ArrayList<ListRecord> rows;

        public PreferencesItemAdapter(Context context, int textViewResourceId, ArrayList<ListRecord> r) {
            super(context, textViewResourceId, r);
            rows = r;

        }

        /**
         * One listener shared by every bind of the auto-login row; it saves 1 or 0 under
         * autoLogin, and apply writes asynchronously.
         */
        CompoundButton.OnCheckedChangeListener myCheckChangList = new CompoundButton.OnCheckedChangeListener(){
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
                boolAutomaticLogin = isChecked;
                SharedPreferences prefs = getContext().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
                prefs.edit().putInt("autoLogin", (boolAutomaticLogin ? 1 : 0)).apply();
            }
        };

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ListRecord row = rows.get(position);

            LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if(row.description!=null) {
                if (v == null) {
                    v = vi.inflate(R.layout.list_item_preferences, null);
                }

                if (row != null) {
                    TextView titlePrefs = (TextView) v.findViewById(R.id.titlePrefs);
                    TextView descriptionPrefs = (TextView) v.findViewById(R.id.descriptionPrefs);

                    if (titlePrefs != null) {
                        titlePrefs.setText(row.title);
                    }
                    if (descriptionPrefs != null) {
                        descriptionPrefs.setText(row.description);
                    }
                    // Position 3 is the auto-login row, and its checkbox is kept in the fragment
                    // field so the click handler can toggle it; the state is set before the
                    // listener is attached, so binding a fresh view does not write the preference.
                    if (position == 3) {
                        checkBox = (CheckBox) v.findViewById(R.id.checkBoxPrefs);
                        checkBox.setVisibility(View.VISIBLE);
                        checkBox.setChecked(boolAutomaticLogin);
                        checkBox.setOnCheckedChangeListener(myCheckChangList);
                    } else {
                        // A recycled view may come from the auto-login row, so clearing its
                        // listener keeps a reused checkbox from saving the preference.
                        CheckBox otherCheckBox = (CheckBox) v.findViewById(R.id.checkBoxPrefs);
                        if (otherCheckBox != null) {
                            otherCheckBox.setOnCheckedChangeListener(null);
                            otherCheckBox.setVisibility(View.GONE);
                        }
                    }
                }
            }else{
                if (v == null) {
                    v = vi.inflate(R.layout.listseparator, null);
                }
                if (row != null) {
                    TextView titlePrefs = (TextView) v.findViewById(R.id.textSeparator);
                    if (titlePrefs != null) {
                        titlePrefs.setText(row.title);
                    }
                }
            }

            return v;
        }
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public SettingsFragment() { }

    /**
     * Set only when getView binds position 3, so it stays null until that row has been drawn.
     */
    public CheckBox checkBox;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.settings_fragment, container, false);

        SharedPreferences prefs = getActivity().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        // The default of 1 means auto login counts as enabled until the user turns it off.
        boolAutomaticLogin = prefs.getInt("autoLogin", 1) == 1 ? true : false;

        listView = (ListView) rootView.findViewById(R.id.listViewPreferences);
        listView.setDivider(null);
        listView.setDividerHeight(0);

        // Row order fixes the click positions below: 0 store, 1 feedback, 2 privacy, 3 auto login,
        // 4 to 6 social links, then the optional language row and the version row.
        ArrayList<ListRecord> rows = new ArrayList<ListRecord>();
        rows.add(new ListRecord(getString(R.string.settings_options_2_title),
                getString(R.string.settings_options_2_message)));
        rows.add(new ListRecord(getString(R.string.settings_options_3_title),
                getString(R.string.settings_options_3_message)));
        rows.add(new ListRecord(getString(R.string.settings_options_4_title),
                getString(R.string.settings_options_4_message)));
        rows.add(new ListRecord(getString(R.string.settings_options_5_title),
                getString(R.string.settings_options_5_message)));

        rows.add(new ListRecord(getString(R.string.settings_options_6_title),
                getString(R.string.settings_options_9_message)));
        rows.add(new ListRecord(getString(R.string.settings_options_6_title),
                getString(R.string.settings_options_12_message)));
        rows.add(new ListRecord(getString(R.string.settings_options_6_title),
                getString(R.string.settings_options_10_message)));

        // The language row is added only when languageProduction is nonzero; without it the
        // version row takes position 7, and the click handler repeats this check, so tapping that
        // row does nothing.
        if(LayoutUtilities.languageProduction!=0) {
            rows.add(new ListRecord(getString(R.string.settings_options_11_title),
                    getString(R.string.settings_options_11_message)));
        }
        PackageInfo pInfo = null;
        try {
            // The version row shows the installed versionName; if the package lookup fails, it
            // shows "1" instead.
            pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            rows.add(new ListRecord(getString(R.string.settings_options_8_title),
                    getString(R.string.settings_options_8_message) + pInfo.versionName));
        } catch (PackageManager.NameNotFoundException e1) {
            rows.add(new ListRecord(getString(R.string.settings_options_8_title),
                    getString(R.string.settings_options_8_message) + "1"));
            e1.printStackTrace();
        }

        listView.setAdapter(new PreferencesItemAdapter(getActivity(), android.R.layout.simple_list_item_1, rows));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,  int position, long id) {

                if(position == 0) {
                    //Show the app in the app store
                    Uri uri = Uri.parse("market://details?id=" + getActivity().getBaseContext().getPackageName());
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(goToMarket);
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getBaseContext().getPackageName())));
                    }
                }else if(position == 1) {
                    //Send feedback
                    Intent i = null;
                    try {
                        // If no app handles a plain-text send, a short toast appears instead of a
                        // crash.
                        i = new Intent(Intent.ACTION_SEND);
                        i.setType("text/plain");
                        i.putExtra(Intent.EXTRA_EMAIL,
                                new String[] { "support@company.example" });
                        i.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.settings_1), "Gym App"));
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        Toast toast = Toast.makeText(
                                getActivity().getBaseContext(),
                                R.string.settings_2, Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }else if (position == 2) {
                    //Go to privacy policy
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_policy))));
                }else if (position == 3) {
                    //auto login
                    checkBox.setChecked(!checkBox.isChecked());
                }else if (position == 4) {
                    Uri uri = Uri.parse(getString(R.string.instagram));
                    Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);
                    // Restricting the intent to the named package makes startActivity throw when
                    // that app is missing, and the fallback opens the same link without a package.
                    likeIng.setPackage("com.instagram.android");
                    try {
                        startActivity(likeIng);
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(getString(R.string.instagram))));
                    }
                }else if (position == 5) {
                    try {
                        // getPackageInfo throws when the named package is not installed, so the
                        // catch opens the web page from resources instead of the app link.
                        getActivity().getPackageManager().getPackageInfo("com.facebook.android", 0);
                        Intent intentFb = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/000000000000000"));
                        intentFb.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intentFb);
                    } catch (Exception e) {
                        Intent intentFb= new Intent(Intent.ACTION_VIEW,Uri.parse(getString(R.string.facebook)));
                        startActivity(intentFb);
                    }
                }else if (position == 6) {
                    Uri uri = Uri.parse("linkedin://example-company");
                    Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);
                    // If the device cannot resolve this app link, startActivity throws and the
                    // catch opens the web address from resources.
                    try {
                        startActivity(likeIng);
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(getString(R.string.linkedin))));
                    }
                } else if (position == 7 && LayoutUtilities.languageProduction != 0) {
                    Intent i = new Intent(getActivity().getApplicationContext(), LanguageSettingsActivity.class);
                    // Opened for a result with request code 1.
                    startActivityForResult(i, 1);
                }
            }
        });

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
