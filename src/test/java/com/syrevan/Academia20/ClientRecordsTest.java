/*
 * Drives a client's record screens end to end under Robolectric against the stub server held in
 * the inherited server field. Each test logs in through clientMenu, picks an option from the
 * tapped client's menu, opens the started activity with open, acts through its views, and checks
 * both the screen and the rows the server stored. The small helpers find text views, the latest
 * alert and its buttons, and a history list once its adapter holds an expected count, so each wait
 * can be written as a condition for waitFor. Questionnaire tests do not run the form page's
 * script: submit makes the same post and console message, so GenericWebView reacts as it would to
 * a real submit. Robolectric's shared records of the latest dialog and the next started activity
 * are read right after the action that produces them, so the order of calls matters.
 */
package com.syrevan.Academia20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.imageio.ImageIO;

/** A client's records (area F): physical evaluations, body photos, questionnaires and the anamnesis form. */
public class ClientRecordsTest extends AppTestBase {

    /** Logs in, taps the client's row in the hub's clients section and the option of its menu with this text. */
    private void clientMenu(String user, String password, String numSocio, String option) {
        MainActivity hub = loginToHub(user, password);
        // The cast assumes the hub opens on the clients section; any other current fragment raises
        // a ClassCastException here.
        VirtualGymListUsersActivity clients = (VirtualGymListUsersActivity) hub.getCurrentFragment();
        // Rows are read only once the adapter exists and no further page is loading, so the scan
        // below sees a settled list.
        waitFor(() -> clients.adapter != null && !clients.isLoadingMoreItems);
        ListView rows = hub.findViewById(R.id.listUsersListView);
        int i = 0;
        View v;
        while (!text(v = rows.getAdapter().getView(i, null, rows), R.id.itemTextViewNum).equals(numSocio)) i++;
        // Clicks position i with id i, which opens the client's option dialog read on the next
        // line.
        rows.performItemClick(v, i, i);
        // The options come from the dialog Robolectric recorded last, which is the one the row
        // click just opened.
        ViewGroup options = ShadowDialog.getLatestDialog().findViewById(R.id.linearLayoutOptions);
        // Every option with matching text is clicked, with no break. A label that is missing
        // clicks nothing, and the following open() then fails its class check.
        for (int k = 0; k < options.getChildCount(); k++)
            if (text(options.getChildAt(k), R.id.textView).equals(option)) options.getChildAt(k).performClick();
    }

    /** The next started activity, built and shown; its controller lets a test leave and resume it. */
    private static <T extends Activity> ActivityController<T> open(Class<T> type) {
        // Takes the next started intent off Robolectric's queue, so each call consumes one intent
        // and calls must follow the order in which the app starts activities.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Fails with a class-name mismatch when the app started a different activity.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() runs the activity through create, start and resume and makes it visible, so the
        // returned controller's activity is already showing.
        return Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * Both text overloads cast to TextView, so the id must name a TextView or a subclass such as
     * EditText. This one searches only inside the given row or view.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static View row(ListView list, int i) {
        // Builds a new view for position i instead of reading an on-screen child, so clicks reach
        // the listeners the adapter attached to that fresh view.
        return list.getAdapter().getView(i, null, list);
    }

    /** The list of a history screen (evaluations or questionnaires) once it holds this many rows. */
    private static ListView history(Activity a, int count) {
        // Both history screens, evaluations and questionnaires, use the listViewTrainPlan id for
        // their list.
        ListView list = a.findViewById(R.id.listViewTrainPlan);
        // The count must match exactly, so a list that loads more or fewer rows than expected
        // never meets the condition.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        return list;
    }

    private static AlertDialog alert() {
        // Returns whichever AlertDialog was shown last, whether or not it is still showing.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message() {
        return shadowOf(alert()).getMessage().toString();
    }

    private static void answer(int button) {
        // Clicks the given DialogInterface button of the latest alert, then runs idle() so the
        // work the click queued is carried out before the next step.
        alert().getButton(button).performClick();
        idle();
    }

    private static void type(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    private ActivityController<VirtualGymPhysicalEvaluationActivity> evaluationsOf101() {
        // Client 101 is reached through the first staff login. The option text must match the menu
        // label exactly.
        clientMenu("ana", "ana123", "101", "Avaliações físicas");
        return open(VirtualGymPhysicalEvaluationActivity.class);
    }

    /** The editor once its evaluation types have loaded (saving waits for them). */
    private static VirtualGymEditPhyEvalActivity editor() {
        VirtualGymEditPhyEvalActivity editor = open(VirtualGymEditPhyEvalActivity.class).get();
        // The save button gets its listener only after the evaluation types arrive, so a listener
        // on it marks the editor as ready.
        waitFor(() -> editor.findViewById(R.id.buttonSave).hasOnClickListeners());
        return editor;
    }

    private static EditText measure(Activity editor, int i) {
        // Measure rows are the children of linearLayoutValores in order; i picks a row, and the
        // row's editTextAnswer field is returned.
        return ((LinearLayout) editor.findViewById(R.id.linearLayoutValores)).getChildAt(i).findViewById(R.id.editTextAnswer);
    }

    private static void save(Activity editor) {
        click(editor, R.id.buttonSave);
        // The editor finishes only after a save, so isFinishing marks a completed save.
        waitFor(editor::isFinishing);
    }

    @Test
    public void evaluationsAreListedAddedAndEditedThroughTheEditor() {
        ActivityController<VirtualGymPhysicalEvaluationActivity> pe = evaluationsOf101();
        // Client 101 starts with two evaluations, and the header counter shows the same count.
        ListView list = history(pe.get(), 2);
        assertEquals("2", text(pe.get(), R.id.textViewTypeHistory2));
        assertEquals("Composição corporal", text(row(list, 0), R.id.textViewNomeAvaliacao));

        // The add menu item opens an empty editor.
        shadowOf(pe.get()).clickMenuItem(R.id.itemAddPhyEval);
        VirtualGymEditPhyEvalActivity add = editor();
        ((Spinner) add.findViewById(R.id.spinnerType)).setSelection(1);
        type(add, R.id.editTextObs, "Ganhar força");
        measure(add, 0).setText("78.4");
        save(add);
        // Pausing and resuming the list makes it load again, so the new evaluation shows up as the
        // first of three rows.
        pe.pause().resume();
        list = history(pe.get(), 3);
        assertEquals("Avaliação completa", text(row(list, 0), R.id.textViewNomeAvaliacao));

        // A recent evaluation opens straight in the editor with no question, unlike the month-old
        // one in the next test.
        row(list, 0).performClick();
        VirtualGymEditPhyEvalActivity edit = editor();
        // Measures are filled in after the editor's readiness check, so the test also waits for
        // the saved weight to appear.
        waitFor(() -> measure(edit, 0).getText().toString().equals("78.4"));
        assertEquals("Ganhar força", ((EditText) edit.findViewById(R.id.editTextObs)).getText().toString());
        type(edit, R.id.editTextNotas, "Repetir em julho");
        // The second measure row is stored under the altura key of valores.
        measure(edit, 1).setText("179");
        save(edit);
        // The record is found by the observation typed when it was added, so the edit must have
        // changed that same record.
        JsonObject saved = server.data().find("physicalEvaluations", "observacoes", "Ganhar força");
        assertEquals("Repetir em julho", saved.get("notas").getAsString());
        assertEquals(2, saved.get("fk_idTiposAvaliacaoFisica").getAsInt());
        assertEquals("179", saved.getAsJsonObject("valores").get("altura").getAsString());
        // Still three rows for client 101, so the edit updated the record instead of adding
        // another.
        assertEquals(3, server.data().where("physicalEvaluations", "fk_numSocio", 101).size());
    }

    @Test
    public void anEvaluationOlderThanAMonthOffersANewOneFromIt() {
        ActivityController<VirtualGymPhysicalEvaluationActivity> pe = evaluationsOf101();
        ListView list = history(pe.get(), 2);
        // Row 0 here is older than a month, so a click first asks, in physical_evaluation_2,
        // whether to start a new evaluation from it.
        row(list, 0).performClick();
        assertEquals(pe.get().getString(R.string.physical_evaluation_2), message());
        answer(DialogInterface.BUTTON_POSITIVE);

        VirtualGymEditPhyEvalActivity copy = editor();
        // 79.8 is the old evaluation's weight, copied into the new editor.
        waitFor(() -> measure(copy, 0).getText().toString().equals("79.8"));
        // The date line shows today's date as yyyy-MM-dd inside the edit_phy_eval_date template.
        assertEquals(String.format(copy.getString(R.string.edit_phy_eval_date), new SimpleDateFormat("yyyy-MM-dd").format(new Date())),
                text(copy, R.id.textViewDate));
        save(copy);
        pe.pause().resume();
        list = history(pe.get(), 3);
        JsonObject old = server.data().find("physicalEvaluations", "idAvaliacaoFisica", 2);
        // The copy is saved as a new record, id 4, sharing the recommendations and weight of
        // record 2.
        JsonObject created = server.data().find("physicalEvaluations", "idAvaliacaoFisica", 4);
        assertEquals(old.get("recomendacoes"), created.get("recomendacoes"));
        assertEquals("79.8", created.getAsJsonObject("valores").get("peso").getAsString());
        // Record 2 keeps its own registration date, so saving the copy left the old record
        // unchanged.
        assertEquals("2024-04-12 09:10:00", old.get("dataRegisto").getAsString());
    }

    @Test
    public void deletingAnEvaluationReopensTheListWithoutIt() {
        ActivityController<VirtualGymPhysicalEvaluationActivity> pe = evaluationsOf101();
        ListView list = history(pe.get(), 2);
        // Each row has its own delete button; row 1 is record 1, which is checked as gone at the
        // end.
        row(list, 1).findViewById(R.id.buttonDelete).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // When the server has replied, a second alert with the
        // VirtualGymPhysicalEvaluationActivity_6 text appears, and its OK closes the screen.
        waitFor(() -> pe.get().getString(R.string.VirtualGymPhysicalEvaluationActivity_6).equals(message()));
        answer(DialogInterface.BUTTON_POSITIVE);

        // The screen finishes and starts itself again, so open() takes a new instance whose list
        // now has one row.
        assertTrue(pe.get().isFinishing());
        history(open(VirtualGymPhysicalEvaluationActivity.class).get(), 1);
        assertEquals(null, server.data().find("physicalEvaluations", "idAvaliacaoFisica", 1));
    }

    @Test
    public void memberSearchSwitchesTheEvaluationsToTheChosenClient() {
        VirtualGymPhysicalEvaluationActivity pe = evaluationsOf101().get();
        history(pe, 2);
        // A member number sent with Enter opens that member; a name search's hit list is cleared by the next layout
        // pass while no soft keyboard is shown, as under Robolectric (LayoutUtilities.parseUserDataForHistoryLists).
        type(pe, R.id.editTextNumSocio, "104");
        // Only the key-up of Enter is dispatched, and the member field acts on it.
        pe.findViewById(R.id.editTextNumSocio).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // Member 104's name appears once the screen has switched, and that member's single
        // evaluation replaces client 101's two.
        waitFor(() -> text(pe, R.id.textViewNomeUtilizador).equals("Sofia Martins"));
        assertEquals("Avaliação completa", text(row(history(pe, 1), 0), R.id.textViewNomeAvaliacao));
    }

    @Test
    public void physicalConditionShowsTheLastEvaluationsMeasures() {
        VirtualGymPhysicalEvaluationActivity pe = evaluationsOf101().get();
        history(pe, 2);
        // The graph item opens the condition screen for the same client.
        shadowOf(pe).clickMenuItem(R.id.itemGraph);
        VirtualGymPhysicalCondictionData data = open(VirtualGymPhysicalCondictionData.class).get();
        ListView lines = data.findViewById(R.id.listViewParameters);
        waitFor(() -> lines.getAdapter() != null);
        // The date and the lines come from the latest evaluation, record 2: its weight 79.8 is the
        // first line and its body fat the third.
        assertEquals("Última avaliação: 2024-04-12 09:10:00", text(data, R.id.textViewDate));
        assertEquals("Peso (kg): 79.8", lines.getAdapter().getItem(0));
        assertEquals("Massa gorda (%): 21.7", lines.getAdapter().getItem(2));
    }

    @Test
    public void anAddedBodyPhotoIsComparedWithTheFirst() throws Exception {
        VirtualGymPhysicalEvaluationActivity pe = evaluationsOf101().get();
        history(pe, 2);
        shadowOf(pe).clickMenuItem(R.id.itemImagensCorporais);
        ActivityController<VirtualGymCompareImages> compare = open(VirtualGymCompareImages.class);
        Spinner right = compare.get().findViewById(R.id.spinnerRight);
        // One body photo is seeded, so the right spinner starts with a single entry.
        waitFor(() -> right.getAdapter() != null && right.getAdapter().getCount() == 1);

        click(compare.get(), R.id.buttonAddImage);
        VirtualGymAddImages add = open(VirtualGymAddImages.class).get();
        click(add, R.id.buttonChooseImage);
        // The choose button starts a GET_CONTENT request for a result; its intent is taken from
        // the shadow so the test can answer it.
        Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri photo = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A black 30 by 40 RGB JPEG written by ImageIO gives the chosen file its bytes.
        ImageIO.write(new BufferedImage(30, 40, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        // The content resolver shadow returns these bytes when the app opens the photo URI.
        shadowOf(add.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(jpeg.toByteArray()));
        // Delivers RESULT_OK with the URI as data, as a picker returning a chosen image would.
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        click(add, R.id.buttonSend);
        waitFor(add::isFinishing);

        compare.pause().resume();
        // After the reload, the right spinner selects the new second photo and the left one still
        // shows the seeded photo's date.
        waitFor(() -> right.getAdapter().getCount() == 2);
        assertEquals(1, right.getSelectedItemPosition());
        assertEquals("2024-01-10 09:40:00", ((Spinner) compare.get().findViewById(R.id.spinnerLeft)).getSelectedItem());
        HttpURLConnection photoUrl = (HttpURLConnection) new URL(server.baseUrl() + "apiPhysicalEvaluation.php?method=evaluationImage&idImagem=2").openConnection();
        assertEquals("image/jpeg", photoUrl.getContentType());
        // The stub serves the upload back as image/jpeg. JPEG data starts with the 0xFF byte of
        // its start marker, so the stored bytes are the JPEG that was sent.
        assertEquals(0xFF, photoUrl.getInputStream().read());
    }

    // ---- questionnaires ----

    private ActivityController<VirtualGymInquiryHistoryActivity> satisfactionOf101() {
        // Satisfação is the menu option for the client's satisfaction questionnaires.
        clientMenu("ana", "ana123", "101", "Satisfação");
        return open(VirtualGymInquiryHistoryActivity.class);
    }

    /** The form page that GenericWebView loaded, with the address it loaded it from. */
    private static String[] formPage(GenericWebView web) throws Exception {
        WebView view = web.findViewById(R.id.webView);
        // Whatever the WebView was told to load is recorded by its shadow, so the test waits until
        // that address exists.
        waitFor(() -> shadowOf(view).getLastLoadedUrl() != null);
        String url = shadowOf(view).getLastLoadedUrl();
        // The page is fetched again with a plain URL stream outside the WebView and decoded as
        // UTF-8, so its HTML can be checked.
        return new String[]{url, new String(read(new URL(url).openStream()), StandardCharsets.UTF_8)};
    }

    /** Does what the form page's script does on submit: posts the answers, then logs "id##message" to the console. */
    private static void submit(GenericWebView web, String url, String... respostas) throws Exception {
        // The ids and the token are all read from the form URL's query, where the page itself
        // receives them.
        Uri u = Uri.parse(url);
        // Integer.parseInt throws if numSocio or idTipoQuestionario is missing, so the URL must
        // carry both.
        JSONObject body = new JSONObject().put("numSocio", Integer.parseInt(u.getQueryParameter("numSocio")))
                .put("idTipoQuestionario", Integer.parseInt(u.getQueryParameter("idTipoQuestionario")))
                .put("respostas", new JSONArray(Arrays.asList(respostas)));
        // An edit or copy URL carries idQuestionarios and then also needs updateInquiry. A new
        // form carries neither, and the body gets no such keys.
        if (u.getQueryParameter("idQuestionarios") != null)
            body.put("updateInquiry", Integer.parseInt(u.getQueryParameter("updateInquiry"))).put("idQuestionarios", Integer.parseInt(u.getQueryParameter("idQuestionarios")));
        HttpURLConnection post = (HttpURLConnection) new URL(server.baseUrl() + "apiInquiries.php?method=saveClientInquiry").openConnection();
        post.setDoOutput(true);
        // The bearer token from the URL authorises the post.
        post.setRequestProperty("Authorization", "Bearer " + u.getQueryParameter("token"));
        try (OutputStream out = post.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        JSONObject j = new JSONObject(new String(read(post.getInputStream()), StandardCharsets.UTF_8));
        // successSaveClientInquiry 1 maps to id 1 and anything else to 0, joined to the server's
        // message with ##.
        String log = (j.getInt("successSaveClientInquiry") == 1 ? "1" : "0") + "##" + j.getString("message");
        // Passing the line to the WebView's chrome client triggers the same handling as a console
        // log from the page.
        shadowOf((WebView) web.findViewById(R.id.webView)).getWebChromeClient()
                .onConsoleMessage(new ConsoleMessage(log, url, 1, ConsoleMessage.MessageLevel.LOG));
        idle();
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Copies only the n bytes filled by each read and stops when read returns 0 or -1 at the
        // stream's end.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    @Test
    public void questionnairesAreAddedAndEditedThroughTheFormPage() throws Exception {
        ActivityController<VirtualGymInquiryHistoryActivity> ih = satisfactionOf101();
        // Client 101 has one satisfaction questionnaire to begin with.
        ListView list = history(ih.get(), 1);
        assertEquals("Satisfação", text(row(list, 0), R.id.textViewNomeAvaliacao));

        shadowOf(ih.get()).clickMenuItem(R.id.itemAddPhyEval);
        GenericWebView add = open(GenericWebView.class).get();
        String[] page = formPage(add);
        // The new form's URL carries member 101, employee 11 and questionnaire type 2, with more
        // parameters after the trailing ampersand.
        assertTrue(page[0], page[0].startsWith(server.baseUrl() + "closeInquiryForm/?numSocio=101&numFuncionario=11&idTipoQuestionario=2&"));
        assertTrue(page[1].contains("Como avalia o atendimento?"));
        submit(add, page[0], "Bom", "Horário alargado");
        assertEquals("Questionário guardado.", message());
        answer(DialogInterface.BUTTON_POSITIVE);
        // Confirming the saved message sets result code 601 and finishes the web screen.
        assertEquals(601, shadowOf(add).getResultCode());
        assertTrue(add.isFinishing());

        ih.pause().resume();
        list = history(ih.get(), 2);
        // Row 0 is now the new record, id 4, and opening it loads the form in update mode with its
        // answers filled in.
        row(list, 0).performClick();
        GenericWebView edit = open(GenericWebView.class).get();
        page = formPage(edit);
        assertTrue(page[0], page[0].contains("&updateInquiry=1&idQuestionarios=4&"));
        assertTrue(page[1].contains("value=\"Horário alargado\""));
        submit(edit, page[0], "Muito bom", "Horário alargado");
        // The edited answers replace the whole stored array of record 4.
        assertEquals("[\"Muito bom\",\"Horário alargado\"]", server.data().find("clientInquiries", "idQuestionarios", 4).get("respostas").toString());
    }

    @Test
    public void anOldQuestionnaireIsOpenedAsANewOneFromIt() throws Exception {
        ListView list = history(satisfactionOf101().get(), 1);
        row(list, 0).performClick();
        // Record 2 is old, so a click asks first; accepting loads its form for a new
        // questionnaire.
        answer(DialogInterface.BUTTON_POSITIVE);
        GenericWebView web = open(GenericWebView.class).get();
        String[] page = formPage(web);
        // updateInquiry 0 with idQuestionarios 2 fills in record 2's answers, but saving creates a
        // new record.
        assertTrue(page[0], page[0].contains("&updateInquiry=0&idQuestionarios=2&"));
        assertTrue(page[1].contains("value=\"Mais aulas ao fim de semana\""));
        submit(web, page[0], "Muito bom", "Mais aulas ao fim de semana");
        // Two type-2 questionnaires now exist: the old one, kept, and the new one.
        assertEquals(2, server.data().where("clientInquiries", "fk_idTipoQuestionario", 2).size());
    }

    @Test
    public void aQuestionnaireIsDeletedAndOneAlreadyGoneIsRefused() {
        // A second questionnaire is inserted directly so the list holds two rows.
        server.data().insert("clientInquiries", "idQuestionarios", JsonParser.parseString("{\"fk_numSocio\": 101, \"fk_idTipoQuestionario\": 2, "
                + "\"dataRegisto\": \"2024-05-20 10:00:00\", \"numFuncionario\": 12, \"respostas\": [\"Bom\", \"\"]}").getAsJsonObject());
        VirtualGymInquiryHistoryActivity ih = satisfactionOf101().get();
        ListView list = history(ih, 2);
        // Record 2 is removed on the server after the list has loaded, so its row is still shown
        // but the delete finds nothing.
        server.data().delete("clientInquiries", "idQuestionarios", 2);
        row(list, 1).findViewById(R.id.buttonDelete).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // The server's refusal reaches the user as an alert carrying its message.
        waitFor(() -> message().equals("Questionário não encontrado."));
        answer(DialogInterface.BUTTON_POSITIVE);

        // Deleting the remaining row empties the list; history waits for a count of zero.
        row(list, 0).findViewById(R.id.buttonDelete).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        history(ih, 0);
        assertEquals("Questionário apagado.", message());
        // With no rows left, the screen shows its empty-list text.
        assertEquals("Este cliente não tem satisfação.", text(ih, R.id.textViewNoGoals));
        assertEquals(0, server.data().where("clientInquiries", "fk_idTipoQuestionario", 2).size());
    }

    @Test
    public void theAnamnesisFormCountsRiskFactorsAndSavesTheAnswers() {
        // The Questionários option of member 104 opens the anamnesis form.
        clientMenu("carla", "carla123", "104", "Questionários");
        VirtualGymFichaAnamneseActivity ficha = open(VirtualGymFichaAnamneseActivity.class).get();
        ListView rows = ficha.findViewById(R.id.listViewFicha);
        waitFor(() -> rows.getAdapter() != null);
        // The stored answers already add up to one risk factor.
        assertEquals("Fatores de risco: 1", text(ficha, R.id.textViewRiskFactor));

        // A yes on row 1 raises the count to 2, but a yes on row 3 leaves it at 2, so only some
        // questions count.
        row(rows, 1).findViewById(R.id.radioButtonSim).performClick();
        assertEquals("Fatores de risco: 2", text(ficha, R.id.textViewRiskFactor));
        row(rows, 3).findViewById(R.id.radioButtonSim).performClick();
        assertEquals("Fatores de risco: 2", text(ficha, R.id.textViewRiskFactor));
        ((EditText) row(rows, 5).findViewById(R.id.editTextAnswer)).setText("7");
        // Row 6 holds the pregnancy question for this member.
        assertEquals("Está grávida?", text(row(rows, 6), R.id.textViewDesc));

        click(ficha, R.id.buttonSave);
        waitFor(ficha::isFinishing);
        // The expected answers for idAnamneseRespostas 1 to 8, in that order.
        String[] expected = {"1", "1", "1", "S", "Anti-hipertensor", "7", "N", "Mobilidade"};
        for (int i = 0; i < expected.length; i++)
            assertEquals(expected[i], savedAnswer(104, i + 1));
    }

    private static String savedAnswer(int numSocio, int idAnamneseRespostas) {
        // Scans the member's saved answers for this answer id. It returns null when none matches,
        // which fails the equality check.
        for (JsonObject a : server.data().where("clientAnamnesis", "fk_numSocio", numSocio))
            if (a.get("idAnamneseRespostas").getAsInt() == idAnamneseRespostas) return a.get("resposta").getAsString();
        return null;
    }
}
