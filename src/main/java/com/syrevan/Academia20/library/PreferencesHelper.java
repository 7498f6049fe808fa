/*
 * Caches the automatic-login flag from the default shared preferences, reading it once in the
 * constructor; a value set through the setter is only stored when savePreferences is called.
 */
package com.syrevan.Academia20.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferencesHelper
{
    public static final String PREF_AUTOMATIC_LOGIN = "automatic_login";

    SharedPreferences settings;


    Boolean boolAutomaticLogin;

    public Boolean getBoolAutomaticLogin() {
        return boolAutomaticLogin;
    }

    public void setBoolAutomaticLogin(Boolean boolAutomaticLogin)
    {
        this.boolAutomaticLogin = boolAutomaticLogin;
    }

    int currentPlan;

    public PreferencesHelper(Context context)
    {
        // Get the application preferences
        settings = PreferenceManager.getDefaultSharedPreferences(context);

        // A missing key reads as true, so automatic login stays on until it is saved as false.
        this.boolAutomaticLogin = settings.getBoolean(PREF_AUTOMATIC_LOGIN, true);

    }

    public void savePreferences()
    {
        SharedPreferences.Editor edit = settings.edit();
        edit.putBoolean(PREF_AUTOMATIC_LOGIN, boolAutomaticLogin);
        // commit writes synchronously on the calling thread.
        edit.commit();
    }

}
