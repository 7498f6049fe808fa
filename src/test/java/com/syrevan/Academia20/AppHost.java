package com.syrevan.Academia20;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * The app's host: starts the launcher activity under Robolectric, as Android would (with the
 * manifest's Picasso provider, which Robolectric doesn't create), against the
 * stub web service on 127.0.0.1 (-Dport, default 8080; -Dacademia20.baseUrl to use one already
 * running), and, given -Dusername and -Dpassword, logs in as a user would and prints the hub.
 * Run it with: mvn test -Dtest=AppHost -Dusername=ana -Dpassword=ana123
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void run() {
        if (System.getProperty("academia20.baseUrl") == null) {
            StubServer server = StubServer.start(Integer.getInteger("port", 8080));
            System.setProperty("academia20.baseUrl", server.baseUrl());
            System.setProperty("academia20.inquiryUrl", server.baseUrl());
            System.setProperty("academia20.historyUrl", server.baseUrl());
        }
        System.out.println("Web service: " + System.getProperty("academia20.baseUrl"));
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        VirtualGymMainLoginActivity launcher = Robolectric.buildActivity(VirtualGymMainLoginActivity.class).setup().get();
        print(launcher);
        String username = System.getProperty("username");
        if (username == null) {
            return;
        }
        launcher.findViewById(R.id.buttonLogin).performClick();
        VirtualGymLoginActivity login = AppTestBase.next(launcher, VirtualGymLoginActivity.class);
        ((EditText) login.findViewById(R.id.editTextUsername)).setText(username);
        ((EditText) login.findViewById(R.id.editTextPassword)).setText(System.getProperty("password", ""));
        login.findViewById(R.id.buttonLogin).performClick();
        AppTestBase.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null || login.findViewById(R.id.buttonLogin).isEnabled());
        if (shadowOf(login).peekNextStartedActivity() == null) {
            System.out.println("Login refused");
            return;
        }
        MainActivity hub = AppTestBase.next(login, MainActivity.class);
        AppTestBase.waitFor(() -> true);
        System.out.println("Hub: " + hub.getSupportActionBar().getTitle());
        print(hub);
    }

    /** Prints the texts that the activity's screen shows. */
    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
