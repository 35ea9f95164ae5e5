/*
 * Drives the app as a clerk would under Robolectric: each test stores preferences, starts
 * activities from the intents that the launcher or a menu item produces, presses buttons or types
 * into fields, then checks screen text, stored preferences or toasts. One vendor server process
 * answers every download and upload; it is started once before all tests and stopped after them,
 * and it keeps rows in memory, so a row changed by one test stays changed for later tests. Work
 * done in the background is awaited by polling the toast count while idling the main looper, and
 * prompts are answered through the latest dialog shown.
 */
package com.telnolia.salescolorcalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's jobs as a clerk does them: started from its launcher under Robolectric, with the
 * vendor server stand-in (stubs/VendorServer.java) running as its own process.
 */
@RunWith(RobolectricTestRunner.class)
public class SalesColorCalcTest {

    /**
     * The one server process for the class; the server-down test stops it and assigns a new one
     * here when it restarts it.
     */
    private static Process vendorServer;

    @BeforeClass
    public static void startVendorServer() throws Exception {
        // stub.dir and stub.password are system properties the build must set; stub.dir holds the
        // PKCS12 keystore the server loads and the certificate the last test copies.
        String stub = System.getProperty("stub.dir");
        // Runs the server source file with the same Java installation as the tests, on port 443,
        // with its error stream merged into its output so a startup failure is the line read next.
        vendorServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/VendorServer.java",
                "443", stub + "/server.p12", System.getProperty("stub.password"), "stubs/vendors.properties")
                .redirectErrorStream(true).start();
        // Blocks until the server prints its first line; only a line containing "listening"
        // passes, and any other line or end of stream (null) fails setup with that text in the
        // message.
        String started = new BufferedReader(new InputStreamReader(vendorServer.getInputStream())).readLine();
        assertTrue("vendor server: " + started, started != null && started.contains("listening"));
    }

    @AfterClass
    public static void stopVendorServer() throws Exception {
        // waitFor after destroy holds until the process has ended, so a restart on the same port
        // does not race the old process.
        vendorServer.destroy();
        vendorServer.waitFor();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void store(int key, String value) {
        // commit writes synchronously, so an activity launched right after already reads the
        // value; the key argument is a string resource id resolved to the preference name.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString(app().getString(key), value).commit();
    }

    private static String stored(int key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        // Gives null for a key never written, so comparing with a text also proves the write
        // happened.
        return prefs.getString(app().getString(key), null);
    }

    /** Starts the activity that an intent names, as the manifest joins them. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> ActivityController<T> start(Intent intent) throws Exception {
        // The component's class name is loaded by reflection; an intent without a component would
        // throw here, so only explicit intents such as the launcher's work.
        Class<T> activity = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup runs create, start, postCreate, resume and visible, so layout and any first-run
        // dialog exist when this returns.
        return Robolectric.buildActivity(activity, intent).setup();
    }

    private static ActivityController<MainActivity> launch() throws Exception {
        return start(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    /** Picks an options menu item and starts the activity that it asks for. */
    private static <T extends Activity> T open(Activity from, int item) throws Exception {
        // Robolectric records the intent the menu handler starts but does not launch it, so it is
        // taken from the queue and started by hand.
        shadowOf(from).clickMenuItem(item);
        return SalesColorCalcTest.<T>start(shadowOf(from).getNextStartedActivity()).get();
    }

    /** A calculator with a vendor ID stored, so no prompt opens, and two known prices. */
    private static ActivityController<MainActivity> calculator() throws Exception {
        // Vendor ID V1 keeps the ID prompt closed; prices not stored here are expected to read
        // 0.00, as the settings test checks for C.
        store(R.string.pref_vendor_id_key, "V1");
        store(R.string.pref_Yellow_price_key, "2.50");
        store(R.string.pref_Pink_price_key, "3.00");
        return launch();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static void press(Activity activity, int... ids) {
        // Each click runs its handler at once, in the order given.
        for (int id : ids) activity.findViewById(id).performClick();
    }

    /** Waits for the background tasks until the app has shown that many toasts. */
    private static String awaitToasts(int count) throws InterruptedException {
        // Polls up to 1000 times at 20 ms, about 20 seconds, idling the main looper each time so
        // results posted back to it run and can show their toast.
        for (int i = 0; i < 1000 && ShadowToast.shownToastCount() < count; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The count is cumulative for the test, so callers pass running totals, e.g. 2 then 4 in
        // the send test, where each send ends in two toasts.
        assertTrue("toasts shown: " + ShadowToast.shownToastCount(), ShadowToast.shownToastCount() >= count);
        // Returns the latest toast, which may come after the awaited one if more were shown.
        return ShadowToast.getTextOfLatestToast();
    }

    private static AlertDialog prompt() {
        // The latest dialog of any kind; the cast fails if it is not an appcompat AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void answer(int field, String text) {
        AlertDialog prompt = prompt();
        ((TextView) prompt.findViewById(field)).setText(text);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void startShowsCalculatorWithStoredFaces() throws Exception {
        // With nothing stored, the A and B buttons show their default faces.
        MainActivity main = launch().get();
        assertEquals("Extra 1", text(main, R.id.btnA));
        assertEquals("Extra 2", text(main, R.id.btnB));
        assertEquals(app().getString(R.string.app_Yellow), text(main, R.id.btnYellow));

        // Faces are read at startup, so a fresh launch is needed to see them.
        store(R.string.pref_A_face, "Cake");
        store(R.string.pref_B_face, "Pie");
        main = launch().get();
        assertEquals("Cake", text(main, R.id.btnA));
        assertEquals("Pie", text(main, R.id.btnB));
    }

    @Test
    public void vendorIdPromptOpensOnlyWhileVendorIdIsDefault() throws Exception {
        // No vendor ID is stored, so launching opens the ID prompt.
        launch();
        AlertDialog prompt = prompt();
        assertTrue(prompt.isShowing());
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling lets the dismissal run before isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prompt.isShowing());

        store(R.string.pref_vendor_id_key, "V100");
        launch();
        // With V100 stored no new dialog opens, so the latest dialog is still the dismissed one.
        assertSame(prompt, prompt());
    }

    @Test
    public void firstRunSubmitDownloadsAndStoresVendorPrices() throws Exception {
        MainActivity main = launch().get();
        // Answering the prompt starts a download; its single toast marks the end.
        answer(R.id.etVendorId, "V100");
        awaitToasts(1);

        assertEquals("V100", stored(R.string.pref_vendor_id_key));
        assertEquals("1.75", stored(R.string.pref_Yellow_price_key));
        assertEquals("0.00", stored(R.string.pref_M_price_key));
        assertEquals("Cake", text(main, R.id.btnA));
        assertEquals("Pie", text(main, R.id.btnB));
        press(main, R.id.btnYellow, R.id.btnA, R.id.btnEqual);
        // Worked: Yellow 1.75 plus face A priced 5.50 gives 7.25; terms show name and price in
        // brackets joined by +, then = and the total on a new line.
        assertEquals("Yellow[1.75]+Cake[5.50]=\n7.25", text(main, R.id.txtScreen));
    }

    @Test
    public void colourButtonsChainPricesAndEqualsShowsTotal() throws Exception {
        MainActivity main = calculator().get();
        // Equals with no terms leaves the screen empty.
        press(main, R.id.btnEqual);
        assertEquals("", text(main, R.id.txtScreen));

        press(main, R.id.btnYellow, R.id.btnPink, R.id.btnEqual);
        // 2.50 + 3.00 = 5.50.
        assertEquals("Yellow[2.50]+Pink[3.00]=\n5.50", text(main, R.id.txtScreen));
        // after a total the next button starts a new sum
        press(main, R.id.btnPink);
        // A button after a total replaces the whole screen.
        assertEquals("Pink[3.00]", text(main, R.id.txtScreen));
    }

    @Test
    public void sumThatCannotBeComputedShowsErrorUntilNextButton() throws Exception {
        // A price that cannot be evaluated ends the sum in Error; a second equals leaves one
        // "=Error".
        store(R.string.pref_Grey_price_key, "1/0");
        MainActivity main = calculator().get();
        press(main, R.id.btnGrey, R.id.btnEqual, R.id.btnEqual);
        assertEquals("Grey[1/0]=Error", text(main, R.id.txtScreen));

        // The next button clears Error and starts a new sum; only the start and end of the screen
        // are checked.
        press(main, R.id.btnPink, R.id.btnEqual);
        assertTrue(text(main, R.id.txtScreen).startsWith("Pink"));
        assertTrue(text(main, R.id.txtScreen).endsWith("=\n3.00"));
    }

    @Test
    public void backRemovesLastTermOrResultAndClearEmpties() throws Exception {
        MainActivity main = calculator().get();
        // Back drops the last term: Pink goes, Yellow stays.
        press(main, R.id.btnYellow, R.id.btnPink, R.id.btnBack);
        assertEquals("Yellow[2.50]", text(main, R.id.txtScreen));
        // Back after a total removes the total and its "=", leaving the terms to extend.
        press(main, R.id.btnEqual, R.id.btnBack);
        assertEquals("Yellow[2.50]", text(main, R.id.txtScreen));
        press(main, R.id.btnPink);
        assertEquals("Yellow[2.50]+Pink[3.00]", text(main, R.id.txtScreen));
        // Two backs remove both terms; equals on the empty screen then shows nothing.
        press(main, R.id.btnBack, R.id.btnBack);
        assertEquals("", text(main, R.id.txtScreen));
        press(main, R.id.btnEqual);
        assertEquals("", text(main, R.id.txtScreen));

        // Clear empties at once; the next button starts fresh.
        press(main, R.id.btnYellow, R.id.btnClear);
        assertEquals("", text(main, R.id.txtScreen));
        press(main, R.id.btnPink);
        assertEquals("Pink[3.00]", text(main, R.id.txtScreen));
    }

    @Test
    public void displaySurvivesRecreation() throws Exception {
        ActivityController<MainActivity> controller = calculator();
        press(controller.get(), R.id.btnYellow);
        // recreate stands for a configuration change; the screen text and the running sum both
        // carry over.
        MainActivity main = controller.recreate().get();
        assertEquals("Yellow[2.50]", text(main, R.id.txtScreen));
        press(main, R.id.btnPink);
        assertEquals("Yellow[2.50]+Pink[3.00]", text(main, R.id.txtScreen));
    }

    @Test
    public void menuInfoShowsInstructions() throws Exception {
        InfoActivity info = open(calculator().get(), R.id.action_info);
        assertTrue(text(info, R.id.textViewInfo).contains("Instructions"));
    }

    @Test
    public void menuSettingsShowsStoredPricesAndFaces() throws Exception {
        store(R.string.pref_A_face, "Cake");
        SetPricesActivity prices = open(calculator().get(), R.id.action_setttings);
        assertEquals("V1", text(prices, R.id.txtVendorId));
        assertEquals("2.50", text(prices, R.id.txtPriceYellow));
        assertEquals("3.00", text(prices, R.id.txtPricePink));
        assertEquals("0.00", text(prices, R.id.txtPriceC));
        assertEquals("Cake", text(prices, R.id.txtPriceFaceA));
        // Face B was not stored, so its default shows.
        assertEquals("Extra 2", text(prices, R.id.txtPriceFaceB));
    }

    @Test
    public void halfHalfButtonGetsSplitBackground() throws Exception {
        MainActivity main = calculator().get();
        // Layer 1 of the split background must carry the splitTop id and be half as tall as the A
        // button.
        LayerDrawable split = (LayerDrawable) main.findViewById(R.id.btnHalfHalf).getBackground();
        assertEquals(R.id.splitTop, split.getId(1));
        assertTrue(split.getDrawable(1) instanceof GradientDrawable);
        assertEquals(main.findViewById(R.id.btnA).getHeight() / 2, split.getDrawable(1).getIntrinsicHeight());
    }

    @Test
    public void retrieveFillsAndStoresVendorPricesAndUnknownVendorChangesNothing() throws Exception {
        SetPricesActivity prices = open(calculator().get(), R.id.action_setttings);
        // Retrieve uses the ID typed in the field, not the stored one, and stores it on success.
        type(prices, R.id.txtVendorId, "V100");
        press(prices, R.id.btnPriceRetrieve);
        awaitToasts(1);
        assertEquals("1.75", text(prices, R.id.txtPriceYellow));
        assertEquals("Cake", text(prices, R.id.txtPriceFaceA));
        assertEquals("V100", stored(R.string.pref_vendor_id_key));
        assertEquals("1.75", stored(R.string.pref_Yellow_price_key));

        // V999 is expected to be unknown; the server answers [], and fields and stored ID stay
        // unchanged.
        type(prices, R.id.txtVendorId, "V999");
        press(prices, R.id.btnPriceRetrieve);
        awaitToasts(2);
        assertEquals("1.75", text(prices, R.id.txtPriceYellow));
        assertEquals("V100", stored(R.string.pref_vendor_id_key));
    }

    /** Edits one price, empties another, and sends them with a PIN; the send ends in a download. */
    private static void sendEditedPrices(SetPricesActivity prices, String pin, int toasts) throws Exception {
        // Yellow is edited and Grey emptied so the send shows both a changed value and an empty
        // one.
        type(prices, R.id.txtPriceYellow, "9.99");
        type(prices, R.id.txtPriceGrey, "");
        press(prices, R.id.btnPriceSend);
        // Send opens a PIN prompt; the send begins only once it is answered.
        answer(R.id.etPin, pin);
        awaitToasts(toasts);
    }

    @Test
    public void sendStoresPricesOnServerOnlyWithItsPin() throws Exception {
        SetPricesActivity prices = open(calculator().get(), R.id.action_setttings);
        type(prices, R.id.txtVendorId, "V200");
        // Wrong PIN: two toasts, the send result then the download, and the fields revert to the
        // server row, 2.75 and 4.00.
        sendEditedPrices(prices, "0000", 2);
        assertTrue(ShadowToast.showedToast("Send Completed: Refused: wrong PIN for vendor V200, nothing saved\n"));
        assertEquals("2.75", text(prices, R.id.txtPriceYellow));
        assertEquals("4.00", text(prices, R.id.txtPriceGrey));

        // Right PIN: toasts three and four; the emptied Grey price is kept empty and returned as
        // null, which the app shows as 0.00.
        sendEditedPrices(prices, "1357", 4);
        assertTrue(ShadowToast.showedToast("Send Completed: Saved the prices of vendor V200\n"));
        assertEquals("9.99", text(prices, R.id.txtPriceYellow));
        assertEquals("0.00", text(prices, R.id.txtPriceGrey));
        assertEquals("9.99", stored(R.string.pref_Yellow_price_key));
    }

    @Test
    public void retrieveWithServerDownEndsInErrorToast() throws Exception {
        // The finally block restarts the server so later tests still have it.
        stopVendorServer();
        try {
            SetPricesActivity prices = open(calculator().get(), R.id.action_setttings);
            press(prices, R.id.btnPriceRetrieve);
            // A failed retrieve shows two toasts, the last an error; fields keep the stored price
            // and the activity stays open.
            assertTrue(awaitToasts(2).startsWith("onPostExecute() Error"));
            assertEquals("2.50", text(prices, R.id.txtPriceYellow));
            assertFalse(prices.isFinishing());
        } finally {
            startVendorServer();
        }
    }

    @Test
    public void intermediateCertificateFromDocumentsIsTrusted() throws Exception {
        // This preference makes the app load an extra certificate from Documents.
        store(R.string.pref_intermediate_cert, "on");
        SetPricesActivity prices = open(calculator().get(), R.id.action_setttings);
        File cert = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                "repFolder/gd_bundle-g2.crt");
        cert.getParentFile().mkdirs();
        // Files.copy throws if the target already exists, so the file must be absent when the test
        // starts.
        Files.copy(Paths.get(System.getProperty("stub.dir"), "vendor.crt"), cert.toPath());
        type(prices, R.id.txtVendorId, "V100");
        press(prices, R.id.btnPriceRetrieve);
        awaitToasts(1);
        assertEquals("1.75", text(prices, R.id.txtPriceYellow));

        // With the certificate gone the next retrieve fails; toasts two and three belong to it,
        // and the field keeps 1.75.
        cert.delete();
        type(prices, R.id.txtVendorId, "V200");
        press(prices, R.id.btnPriceRetrieve);
        assertTrue(awaitToasts(3).startsWith("onPostExecute() Error"));
        assertEquals("1.75", text(prices, R.id.txtPriceYellow));
    }
}
