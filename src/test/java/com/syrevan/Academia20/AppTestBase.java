package com.syrevan.Academia20;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.squareup.picasso.PicassoProvider;

import com.syrevan.Academia20.library.RestClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Runs the app under Robolectric against the stub web service, started once in-process on a free
 * port that Constants.BASE_URL is pointed at.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static StubServer server;

    @Before
    public void startServer() {
        // Robolectric does not create the manifest's content providers; Picasso's gives Picasso.get() its context.
        Robolectric.setupContentProvider(PicassoProvider.class);
        if (server == null) {
            server = StubServer.start(0);
        } else {
            server.reset();
        }
        // Each Robolectric sandbox has its own server; the pages' host is read at each use.
        System.setProperty("academia20.baseUrl", server.baseUrl());
        System.setProperty("academia20.inquiryUrl", server.baseUrl());
        System.setProperty("academia20.historyUrl", server.baseUrl());
        // The app's client keeps one HttpContext for all its requests, so two requests running at once can read each
        // other's connection from it and fail with "Connection has been shut down": the tests send them one at a time.
        RestClient.getInstance().setThreadPool(java.util.concurrent.Executors.newSingleThreadExecutor());
    }

    @After
    public void dropPendingRequests() throws Exception {
        // An answer still on its way would land in the next test, after the server has forgotten the tokens;
        // the requests cut off keep their retry counts in RestClient, which would fail the same call later.
        // A request still running (GETs are sent without a context, so nothing cancels them) would post its answer
        // into the next test, and one cut off after its answer came keeps its pooled connection: the request
        // threads end within this test, then the pool is closed and the next test starts with a fresh client.
        RestClient.getInstance().cancelAllRequests(false);
        RestClient.getInstance().getThreadPool().shutdown();
        RestClient.getInstance().getThreadPool().awaitTermination(20, java.util.concurrent.TimeUnit.SECONDS);
        RestClient.getInstance().getHttpClient().getConnectionManager().shutdown();
        RestClient.client = null;
        java.lang.reflect.Field calledMethods = RestClient.class.getDeclaredField("calledMethods");
        calledMethods.setAccessible(true);
        ((java.util.Map<?, ?>) calledMethods.get(null)).clear();
    }

    /** Runs what is due on the main looper. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (HTTP answers arrive on other threads). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        idle();
    }

    /** Runs the clock a frame (16 ms) at a time, with the HTTP answers that come meanwhile, until the condition holds; at least once. */
    protected static void frames(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (!condition.getAsBoolean());
    }

    /** The next activity that the given one started, built and shown. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + ", got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Launcher, Login, credentials typed and sent: the hub that opens. */
    protected static MainActivity loginToHub(String username, String password) {
        VirtualGymMainLoginActivity launcher = Robolectric.buildActivity(VirtualGymMainLoginActivity.class).setup().get();
        click(launcher, R.id.buttonLogin);
        VirtualGymLoginActivity login = next(launcher, VirtualGymLoginActivity.class);
        ((EditText) login.findViewById(R.id.editTextUsername)).setText(username);
        ((EditText) login.findViewById(R.id.editTextPassword)).setText(password);
        click(login, R.id.buttonLogin);
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return next(login, MainActivity.class);
    }

    protected static MainActivity loginToHub() {
        return loginToHub("ana", "ana123");
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        idle();
    }
}
