/*
 * Drives the app end to end under Robolectric against the backend whose data `server.data()`
 * exposes. Each test starts activities, types into fields, and clicks buttons, list rows and
 * dialog buttons. It then waits for the asynchronous replies and checks started intents, dialogs,
 * toasts, shared preferences and the rows the server stored. Some state outlives a single
 * activity, such as `VirtualGymMainLoginActivity.automaticLoginDone`, `RestClient.lang`, the
 * security manager and the default uncaught exception handler, so tests that rely on or change
 * them reset or restore them. Private helpers at the end cover the language switch that exits the
 * process, simulated crashes, opening a survey, waiting, and clicking list rows.
 */
package com.syrevan.Academia20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.syrevan.Academia20.library.ConstantsNew;
import com.syrevan.Academia20.library.RestClient;
import com.syrevan.Academia20.library.ovgSurveysUtilities.OVGSurveyDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StartTest extends AppTestBase {

    @Test
    public void loginOpensTheHubOnTheClients() {
        // After login the hub opens on the first drawer section, so its title is `title_section1`
        // and the current fragment is the client list.
        MainActivity hub = loginToHub();
        assertEquals(hub.getString(R.string.title_section1), hub.mTitle.toString());
        assertTrue(hub.getCurrentFragment() instanceof VirtualGymListUsersActivity);
    }

    @Test
    public void wrongPasswordIsRefused() {
        VirtualGymLoginActivity login = Robolectric.buildActivity(VirtualGymLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.editTextUsername)).setText("ana");
        ((EditText) login.findViewById(R.id.editTextPassword)).setText("wrong");
        click(login, R.id.buttonLogin);
        // The login button becoming enabled again marks the refused reply as handled; checking for
        // a started activity before that could pass only because the reply had not yet arrived.
        waitFor(() -> login.findViewById(R.id.buttonLogin).isEnabled());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void emptyUsernameOrPasswordIsRefusedBeforeSending() {
        VirtualGymMainLoginActivity launcher = Robolectric.buildActivity(VirtualGymMainLoginActivity.class).setup().get();
        click(launcher, R.id.buttonLogin);
        VirtualGymLoginActivity login = next(launcher, VirtualGymLoginActivity.class);
        // Two cases, each with one field empty: "ana" with no password, then no username with
        // "ana123". Both must raise the `LoginUtilities_1` toast.
        for (String[] typed : new String[][]{{"ana", ""}, {"", "ana123"}}) {
            ((EditText) login.findViewById(R.id.editTextUsername)).setText(typed[0]);
            ((EditText) login.findViewById(R.id.editTextPassword)).setText(typed[1]);
            click(login, R.id.buttonLogin);
            assertEquals(login.getString(R.string.LoginUtilities_1), ShadowToast.getTextOfLatestToast());
        }
        // Gives any request that might have been sent time to arrive; an empty token map then
        // shows that no login reached the server.
        settle();
        assertTrue(server.data().tokens.isEmpty());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void registrationCreatesTheAccountAndLogsIn() {
        VirtualGymMainLoginActivity launcher = Robolectric.buildActivity(VirtualGymMainLoginActivity.class).setup().get();
        click(launcher, R.id.buttonRegist);
        VirtualGymRegistActivity regist = next(launcher, VirtualGymRegistActivity.class);
        ((EditText) regist.findViewById(R.id.editTextCustomerRegistCode)).setText("DIOGO24");
        ((EditText) regist.findViewById(R.id.editTextUsername)).setText("diogo");
        ((EditText) regist.findViewById(R.id.editTextPassword)).setText("diogo123");
        ((EditText) regist.findViewById(R.id.editTextRepeatPassword)).setText("diogo123");
        click(regist, R.id.bt_registUser);
        // A successful registration shows an `AlertDialog`, and only its positive button goes on
        // to the hub.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(regist).peekNextStartedActivity() != null);
        next(regist, MainActivity.class);
        // The registration is expected to create employee number 14 with the username and password
        // stored exactly as typed.
        JsonObject diogo = server.data().find("employees", "numFuncionario", 14);
        assertEquals("diogo", diogo.get("username").getAsString());
        assertEquals("diogo123", diogo.get("password").getAsString());
    }

    @Test
    public void anOutdatedVersionShowsTheUpdateDialogInsteadOfTheHub() {
        // Raising `versaoMinima` to 2 on the server makes this build count as outdated, so login
        // stops at the update dialog.
        server.data().settings().addProperty("versaoMinima", 2);
        VirtualGymLoginActivity login = Robolectric.buildActivity(VirtualGymLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.editTextUsername)).setText("ana");
        ((EditText) login.findViewById(R.id.editTextPassword)).setText("ana123");
        click(login, R.id.buttonLogin);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertNull(shadowOf(login).getNextStartedActivity());
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button opens the store page for this package and finishes the login screen,
        // which is why `isFinishing` holds.
        idle();
        assertEquals("market://details?id=com.syrevan.Academia20", shadowOf(login).getNextStartedActivity().getDataString());
        assertTrue(login.isFinishing());
    }

    @Test
    public void anExpiredTokenIsRenewedAndTheCallRepeated() {
        MainActivity hub = loginToHub();
        settle();
        // Clearing the server's tokens invalidates the token the app holds, so its next request is
        // refused and must be renewed.
        server.data().tokens.clear();
        // Drawer row 5 is the notifications fragment; its conversation list filling up shows the
        // refused call was repeated after renewal.
        clickRow(hub, R.id.listViewSections, 5);
        ListView conversations = (ListView) hub.findViewById(R.id.listViewNotifications);
        waitFor(() -> conversations.getAdapter().getCount() > 0);
        // The renewed token is stored in the "com.ovg_manager" preferences, and the server maps it
        // to employee "11".
        String token = hub.getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE).getString("accessToken", "");
        assertEquals("11", server.data().tokens.get(token));
    }

    @Test
    public void aRefusedRenewalReturnsToTheLauncher() {
        MainActivity hub = loginToHub();
        settle();
        // Changing employee 11's password on the server makes renewal with the saved credentials
        // fail once the token is gone.
        server.data().find("employees", "numFuncionario", 11).addProperty("password", "changed");
        server.data().tokens.clear();
        clickRow(hub, R.id.listViewSections, 1);
        waitFor(hub::isFinishing);
        // The launcher is started from the application context, so it is read from the
        // application's shadow rather than the hub's.
        Intent launcher = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VirtualGymMainLoginActivity.class.getName(), launcher.getComponent().getClassName());
    }

    @Test
    public void eachSectionOfTheDrawerShowsItsFragment() {
        MainActivity hub = loginToHub();
        // The order matches drawer rows 0 to 6.
        Class<?>[] fragments = {VirtualGymListUsersActivity.class, VirtualGymListTasksActivity.class,
                VirtualGymOnlineReservActivity.class, VirtualGymCalendarActivity.class, VirtualGymCheckPtAvailability.class,
                VirtualGymNotificationsFragment.class, SettingsFragment.class};
        for (int i = 0; i < fragments.length; i++) {
            clickRow(hub, R.id.listViewSections, i);
            // Lets each fragment's requests finish before checking that it is current and that its
            // view is shown.
            settle();
            assertTrue(fragments[i].isInstance(hub.getCurrentFragment()));
            assertTrue(hub.getCurrentFragment().getView().isShown());
        }
    }

    @Test
    public void settingsRowsOpenTheirLinks() {
        MainActivity hub = loginToHub();
        clickRow(hub, R.id.listViewSections, 6);
        // One entry per settings row. Row 1 sends an email and is checked separately, while row 3
        // is the auto-login switch, opens nothing, and is skipped.
        String[] links = {"market://details?id=com.syrevan.Academia20", null, hub.getString(R.string.privacy_policy), null,
                hub.getString(R.string.instagram), hub.getString(R.string.facebook), "linkedin://example-company"};
        for (int i = 0; i < links.length; i++) {
            if (i == 3) continue;
            clickRow(hub, R.id.listViewPreferences, i);
            Intent opened = shadowOf(hub).getNextStartedActivity();
            if (i == 1) {
                assertEquals(Intent.ACTION_SEND, opened.getAction());
                assertEquals("support@company.example", opened.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
            } else {
                assertEquals(links[i], opened.getDataString());
            }
        }
    }

    @Test
    public void storedCredentialsLogInAtTheNextStart() {
        loginToHub();
        // `automaticLoginDone` outlives the activity instance, so it is reset to let the new
        // launcher try the credentials stored by the login above.
        VirtualGymMainLoginActivity.automaticLoginDone = false;
        VirtualGymMainLoginActivity launcher = Robolectric.buildActivity(VirtualGymMainLoginActivity.class).setup().get();
        waitFor(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        next(launcher, MainActivity.class);
    }

    @Test
    public void theAutoLoginSwitchStopsTheNextAutomaticLogin() {
        MainActivity hub = loginToHub();
        clickRow(hub, R.id.listViewSections, 6);
        // Row 3 turns the auto-login checkbox off, after which a fresh launcher stays on its
        // enabled login button and starts nothing.
        clickRow(hub, R.id.listViewPreferences, 3);
        assertFalse(((SettingsFragment) hub.getCurrentFragment()).checkBox.isChecked());
        VirtualGymMainLoginActivity.automaticLoginDone = false;
        VirtualGymMainLoginActivity launcher = Robolectric.buildActivity(VirtualGymMainLoginActivity.class).setup().get();
        assertTrue(launcher.findViewById(R.id.buttonLogin).isEnabled());
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void englishChosenShowsTheScreensInEnglishAndPortugueseBringsThemBack() {
        // Language row 1 is English ("en_GB"); row 0 later is Portuguese ("pt_PT").
        VirtualGymMainLoginActivity launcher = chooseLanguage(loginToHub(), 1, "en_GB");
        assertEquals("Sign in", ((Button) launcher.findViewById(R.id.buttonLogin)).getText().toString());
        assertEquals("Register", ((Button) launcher.findViewById(R.id.buttonRegist)).getText().toString());
        // A new login after the English restart shows the hub title in English as well.
        MainActivity hub = loginToHub();
        assertEquals("Clients", hub.mTitle.toString());
        launcher = chooseLanguage(hub, 0, "pt_PT");
        assertEquals("Entrar", ((Button) launcher.findViewById(R.id.buttonLogin)).getText().toString());
    }

    /** Settings, language, the given row: the app exits and restarts the launcher, built here, in that language. */
    private static VirtualGymMainLoginActivity chooseLanguage(MainActivity hub, int row, String lang) {
        clickRow(hub, R.id.listViewSections, 6);
        // Row 7 is the language entry, which exists only while `languageProduction` is not 0 (see
        // `withoutLanguageProductionTheLastSettingsRowIsOnlyTheVersion`).
        clickRow(hub, R.id.listViewPreferences, 7);
        LanguageSettingsActivity languages = next(hub, LanguageSettingsActivity.class);
        ListView list = (ListView) languages.findViewById(R.id.listViewNotificatioSettings);
        // The language change calls `System.exit`. This manager allows every other permission but
        // turns the exit into a `SecurityException`, so the JVM survives and the status can be
        // checked.
        SecurityManager exitRefused = new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        };
        System.setSecurityManager(exitRefused);
        try {
            list.getAdapter().getView(row, null, list).performClick();
            // Reached only if the click returned without trying to exit.
            throw new AssertionError("the app did not exit");
        } catch (SecurityException exited) {
            assertEquals("exit 0", exited.getMessage());
        } finally {
            // Removed in `finally` so the override covers just this one click, even when an
            // assertion fails.
            System.setSecurityManager(null);
        }
        // The restart intent carries the chosen language as the "lang" extra, and building the
        // launcher from that intent is what sets `RestClient.lang`.
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VirtualGymMainLoginActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(lang, restart.getStringExtra("lang"));
        VirtualGymMainLoginActivity launcher = Robolectric.buildActivity(VirtualGymMainLoginActivity.class, restart).setup().get();
        assertEquals(lang, RestClient.lang);
        return launcher;
    }

    @Test
    public void withoutLanguageProductionTheLastSettingsRowIsOnlyTheVersion() {
        // With `languageProduction` at 0 the language row is dropped, leaving 8 rows whose last,
        // row 7, shows the version and opens nothing.
        server.data().settings().addProperty("languageProduction", 0);
        MainActivity hub = loginToHub();
        clickRow(hub, R.id.listViewSections, 6);
        ListView rows = (ListView) hub.findViewById(R.id.listViewPreferences);
        assertEquals(8, rows.getAdapter().getCount());
        clickRow(hub, R.id.listViewPreferences, 7);
        assertNull(shadowOf(hub).getNextStartedActivity());
    }

    @Test
    public void usageIsReportedOnResumeAndTheOpenSurveyAnswered() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("com.ovg_manager", Context.MODE_PRIVATE);
        // A counter under a key for another employee, dated today in the "yyyy-MM-dd" format; the
        // usage report for employee 11 must leave its value "2" untouched.
        String otherEmployeesDay = "logAreas_110_" + new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        prefs.edit().putString(otherEmployeesDay, "2").commit();
        Dialog survey = openSurvey();
        // The first stored operation records employee 11 opening client management, the section
        // the hub shows on resume.
        JsonObject operation = server.data().rows("userOperations").get(0);
        assertEquals("11", operation.get("numFuncionario").getAsString());
        assertEquals(ConstantsNew.CLIENTS_MANAGMENT_ACCESS, operation.get("fk_idOperacoesUtilizador").getAsInt());
        assertEquals("2", prefs.getString(otherEmployeesDay, ""));
        // The fourth star is sent as answer 4 and the text "Boa" as the second answer.
        survey.findViewById(R.id.imageView4Star).performClick();
        ((EditText) survey.findViewById(R.id.editTextObs)).setText("Boa");
        survey.findViewById(R.id.buttonApply).performClick();
        // The dialog closes once the answers have been accepted, after which they can be read back
        // from the server.
        waitFor(() -> !survey.isShowing());
        JsonArray answers = server.data().find("ovgSurveyAnswers", "idQuestionariosOVG", 1).getAsJsonArray("respostas");
        assertEquals(4, answers.get(0).getAsJsonObject().get("resposta").getAsInt());
        assertEquals("Boa", answers.get(1).getAsJsonObject().get("resposta").getAsString());
    }

    @Test
    public void aSurveyThatCannotBeSentDoesNotLeaveTheSpinner() {
        // Removing the survey's second question on the server makes the answer impossible to send,
        // yet the progress dialog must not stay up.
        server.data().find("ovgSurveys", "idQuestionariosOVG", 1).getAsJsonArray("perguntas").remove(1);
        Dialog survey = openSurvey();
        survey.findViewById(R.id.imageView4Star).performClick();
        survey.findViewById(R.id.buttonApply).performClick();
        // The latest dialog is the one shown on apply; it must have been dismissed, and no answer
        // row may exist.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(server.data().rows("ovgSurveyAnswers").isEmpty());
    }

    @Test
    public void aCrashIsReportedAfterLoginAndAlwaysPassedOn() {
        List<Throwable> platform = new ArrayList<>();
        List<Integer> reportsAtHandOver = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Records each crash passed on to the platform and how many crash reports the server held
        // at that moment.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            platform.add(e);
            reportsAtHandOver.add(server.data().rows("crashReports").size());
        });
        ((OnVirtualGym) RuntimeEnvironment.getApplication()).onCreate();
        try {
            // A crash before login sends no report but still reaches the platform handler.
            RuntimeException early = crash("before login");
            settle();
            assertTrue(server.data().rows("crashReports").isEmpty());
            loginToHub();
            RuntimeException late = crash("in the hub");
            // The report has reached the server before the crash goes on, as the process then dies.
            assertEquals(List.of(0, 1), reportsAtHandOver);
            assertTrue(server.data().rows("crashReports").get(0).get("message").getAsString().contains("in the hub"));
            // Both exact exception objects reach the platform, in order.
            assertEquals(List.of(early, late), platform);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    /** An exception that nothing on the main thread caught, handed to the process's handler as the runtime does. */
    private static RuntimeException crash(String message) {
        RuntimeException e = new IllegalStateException(message);
        // Calls the current default handler on the test thread, as the runtime would. The
        // exception is returned so its identity can be compared.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        return e;
    }

    /** Survey 1 opened on the server, login, and the survey dialog shown by the usage report. */
    private static Dialog openSurvey() {
        // Setting `aberto` to 1 opens survey 1, and removing the singleton clears any dialog left
        // from an earlier test so a new one is shown.
        server.data().find("ovgSurveys", "idQuestionariosOVG", 1).addProperty("aberto", 1);
        OVGSurveyDialog.removeSingletonInstance();
        loginToHub();
        // Runs three seconds of delayed main-thread work. The wait then requires `buttonApply` so
        // another dialog is not taken for the survey.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.buttonApply) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Lets the answers to requests just sent arrive and be handled. */
    private static void settle() {
        // Waits at least one second of wall-clock time, polling through `waitFor` until the
        // deadline has passed.
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    private static void clickRow(Activity activity, int listId, int position) {
        ListView list = (ListView) activity.findViewById(listId);
        // Fires the list's item-click listener with the row view from its adapter, as a tap on
        // that row would, and `idle` then runs what the click posted.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        idle();
    }
}
