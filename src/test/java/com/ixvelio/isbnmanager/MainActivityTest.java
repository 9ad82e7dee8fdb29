/*
 * Robolectric tests that drive MainActivity as a user would: they scan by feeding recognized text
 * lines straight to its listener callback, press buttons through their click handlers and pick
 * drawer items. They then read back views, preferences, dialogs, played sounds and started
 * activities. Before each test the camera, permissions and ML Kit are prepared so MainActivity
 * binds real CameraX use cases, and afterwards the shared camera provider is shut down. Background
 * work such as binding the camera or fetching messages gets time by settling the paused main
 * looper, and one test serves messages over local HTTP from a temporary file.
 */
package com.ixvelio.isbnmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.camera.core.TorchState;
import androidx.camera.lifecycle.ProcessCameraProvider;

import com.google.android.gms.ads.AdView;
import com.google.android.material.navigation.NavigationView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Digits 978-4-7741-9130 get check digit 0 by the ISBN-13 rule: weights 1,3,1,3… on the first
     * twelve sum to 100, and (10 − 100 mod 10) mod 10 = 0; the tests expect 9784774191300 to be
     * shown.
     */
    private static final String ISBN13 = "ISBN978-4-7741-9130-0";

    /**
     * The store whose keys the tests seed before a start and check afterwards; SettingActivity and
     * PreferenceUtils use it too.
     */
    private final SharedPreferences mPrefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() {
        // This must run before start so the activity finds the camera, the permissions and ML Kit.
        PhoneStandIn.install();
    }

    @After
    public void tearDown() throws Exception {
        // Shuts the process-wide CameraX provider down so the next test binds afresh.
        PhoneStandIn.shutdown();
    }

    /**
     * Launches MainActivity from the package's launcher intent; a non-null cmd becomes the cmd
     * extra, which makes the start act as a call from another app. setup() runs create, start and
     * resume, and settle then gives the camera time to bind.
     */
    private MainActivity start(String cmd) throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        if (cmd != null) {
            intent.putExtra("cmd", cmd);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        PhoneStandIn.settle();
        return activity;
    }

    /**
     * Feeds the lines directly to the callback TextRecognitionProcessor2 would call, so no camera
     * frames are needed.
     */
    private static void scan(MainActivity activity, String... lines) {
        activity.onObjectDetected(new ArrayList<>(Arrays.asList(lines)));
    }

    /**
     * Gives "" for a hidden view, so an empty expectation means hidden or blank; a visible view
     * must be a TextView.
     */
    private static String text(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Reaches the SoundPool through the private fields sound of MainActivity and mSoundPool of
     * Sound, by name, so renaming either one breaks the sound tests.
     */
    private static ShadowSoundPool sounds(MainActivity activity) {
        Sound sound = ReflectionHelpers.getField(activity, "sound");
        SoundPool pool = ReflectionHelpers.getField(sound, "mSoundPool");
        return shadowOf(pool);
    }

    /**
     * Returns the activity the item started, or null when it started none.
     */
    private static Intent selectDrawerItem(MainActivity activity, int id) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(id));
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Reads a TextView by id from the latest dialog, or "" when none was shown since the last
     * reset.
     */
    private static String dialogText(int id) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? "" : ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * A returned ISBN is digits only, with the prefix and hyphens removed.
     */
    private static void assertReturnedTheIsbn(MainActivity activity) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("9784774191300", shadowOf(activity).getResultIntent().getStringExtra("SCAN_RESULT"));
    }

    /** The message loader works on a background thread: waits for what it opens, up to the given settles. */
    private static Intent awaitStartedActivity(MainActivity activity, int settles) throws Exception {
        // The loop stops as soon as an activity was started; each settle sleeps about 300 ms of
        // real time (30 sleeps of 10 ms), so 20 settles allow about 6 seconds.
        for (int i = 0; i < settles && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            PhoneStandIn.settle();
        }
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startsScanningWithTheCameraBoundAndReturnEnds() throws Exception {
        MainActivity activity = start(null);
        // msg_prepare_analysys on tv_top marks the scanning state that the other tests return to.
        assertEquals(activity.getString(R.string.msg_prepare_analysys), text(activity, R.id.tv_top));
        assertTrue(shown(activity, R.id.btnReturn));
        // A null view is passed, and the test expects the handler to work without one.
        activity.onClickReturn(null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void scanShowsAValidIsbn() throws Exception {
        MainActivity activity = start(null);
        // The noise lines around the ISBN check that only the ISBN line is picked.
        scan(activity, "Technical Books", ISBN13, "C3055");
        // tv_isbn holds the message, a newline, then the bare ISBN.
        assertEquals(activity.getString(R.string.msg_ok_isbn) + "\n9784774191300", text(activity, R.id.tv_isbn));
        assertTrue(shown(activity, R.id.btnReload) && shown(activity, R.id.btnConfirm));
        assertFalse(shown(activity, R.id.tv_top));
    }

    @Test
    public void scanKeepsScanningOnAWrongCheckDigitOrNoIsbn() throws Exception {
        MainActivity activity = start(null);
        // By the rule worked out at ISBN13 the last digit must be 0, so 1 is rejected.
        scan(activity, "ISBN978-4-7741-9130-1");
        scan(activity, "Technical Books", "C3055");
        assertEquals("", text(activity, R.id.tv_isbn));
        assertEquals(activity.getString(R.string.msg_prepare_analysys), text(activity, R.id.tv_top));
    }

    @Test
    public void checkDigitRules() throws Exception {
        MainActivity activity = start(null);
        // Pairs of a scanned line and the expected ISBN, with "" meaning rejected. ISBN-10 uses
        // weights 10 down to 2 and (11 − sum mod 11) mod 11, with 10 shown as X: 4-7741-9130 sums
        // to 251, remainder 9, check 2, so -3 fails; 4-06-210600 sums to 132, remainder 0, check
        // 0; 4-06-210900 sums to 144, remainder 1, check X. The prefix-less 13-digit line sums to
        // 108, check 2, and is expected unchanged.
        String[][] cases = {
                {"4910123456782", "4910123456782"}, {"ISBN4-7741-9130-2", "4774191302"},
                {"ISBN4-7741-9130-3", ""}, {"ISBN4-06-210600-0", "4062106000"}, {"ISBN4-06-210900-X", "406210900X"}};
        for (String[] c : cases) {
            scan(activity, c[0]);
            String shown = text(activity, R.id.tv_isbn);
            // Keeps the part after the first newline, the bare ISBN; the scanned line serves as
            // the failure message.
            assertEquals(c[0], c[1], shown.isEmpty() ? "" : shown.substring(shown.indexOf('\n') + 1));
            // Reload returns to scanning so every case starts from the same state.
            activity.onClickReload(null);
        }
    }

    @Test
    public void scanForACallingAppReturnsTheIsbn() throws Exception {
        // With cmd "1" the test expects the activity to end with the result as soon as a valid
        // ISBN is scanned, with no confirm step.
        MainActivity activity = start("1");
        scan(activity, ISBN13);
        assertReturnedTheIsbn(activity);
    }

    @Test
    public void confirmReturnsTheShownIsbn() throws Exception {
        MainActivity activity = start(null);
        scan(activity, ISBN13);
        // Without cmd the ISBN waits for confirmation instead.
        assertFalse(activity.isFinishing());
        activity.onClickConfirm(null);
        assertReturnedTheIsbn(activity);
    }

    @Test
    public void reloadScansAgain() throws Exception {
        MainActivity activity = start(null);
        scan(activity, ISBN13);
        activity.onClickReload(null);
        assertEquals(activity.getString(R.string.msg_prepare_analysys), text(activity, R.id.tv_top));
        assertEquals("", text(activity, R.id.tv_isbn));
        assertFalse(shown(activity, R.id.btnReload) || shown(activity, R.id.btnConfirm));
        scan(activity, ISBN13);
        assertTrue(shown(activity, R.id.btnConfirm));
    }

    @Test
    public void torchTogglesAndIsKept() throws Exception {
        MainActivity activity = start(null);
        ImageButton light = activity.findViewById(R.id.btnLight);
        assertTrue(shown(activity, R.id.btnLight));
        // The first press turns the torch on.
        activity.onClickTorch(light);
        // Settling lets the torch-state LiveData update before it is read.
        PhoneStandIn.settle();
        // The saved value is "2" with the torch on and "1" with it off, and while it is lit the
        // button shows light_off.
        assertEquals("2", mPrefs.getString("ini_value_flashlight", ""));
        assertEquals(R.mipmap.light_off, shadowOf(light.getDrawable()).getCreatedFromResId());
        // This is the same provider singleton the activity bound, so its first camera is the one
        // registered in setUp.
        ProcessCameraProvider provider = ProcessCameraProvider.getInstance(activity).get();
        assertEquals(TorchState.ON, (int) provider.getAvailableCameraInfos().get(0).getTorchState().getValue());
        activity.onClickTorch(light);
        assertEquals("1", mPrefs.getString("ini_value_flashlight", ""));
        assertEquals(R.mipmap.light_on, shadowOf(light.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void soundsPlayWhenOn() throws Exception {
        MainActivity activity = start(null);
        scan(activity, ISBN13);
        activity.onClickReload(null);
        // Again a null view; with the default sound setting each of scan, reload, torch and
        // confirm is expected to play its own clip.
        activity.onClickTorch(null);
        activity.onClickConfirm(null);
        for (int id : new int[] {R.raw.success, R.raw.reload, R.raw.light, R.raw.complete}) {
            assertTrue(sounds(activity).wasResourcePlayed(id));
        }
    }

    @Test
    public void settingSoundOffSilencesTheScan() throws Exception {
        MainActivity activity = start(null);
        // Goes through the drawer to check that it opens SettingActivity, then changes the setting
        // on that screen.
        Intent setting = selectDrawerItem(activity, R.id.nav_settings);
        assertEquals(SettingActivity.class.getName(), setting.getComponent().getClassName());
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, setting).setup().get();
        ((ListPreference) settings.findPreference("ini_value_sound")).setValue("1");
        // MainActivity stays open while the setting changes, so it is expected to read the setting
        // at scan time; the scan still succeeds, only silently.
        scan(activity, ISBN13);
        assertTrue(shown(activity, R.id.btnConfirm));
        assertFalse(sounds(activity).wasResourcePlayed(R.raw.success));
    }

    @Test
    public void faqAndPrivacyPolicyShowTheirText() throws Exception {
        MainActivity activity = start(null);
        // Each drawer item paired with the text its screen must show.
        int[][] items = {{R.id.nav_faq, R.string.faq_text}, {R.id.nav_privacypolicy, R.string.privacy_text}};
        for (int[] item : items) {
            Intent intent = selectDrawerItem(activity, item[0]);
            Class<? extends Activity> screen =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // FaqActivity and PrivacyPolicyActivity set a bare TextView as content, so it is the
            // first child of android.R.id.content.
            ViewGroup content = Robolectric.buildActivity(screen, intent).setup().get().findViewById(android.R.id.content);
            assertEquals(activity.getString(item[1]), ((TextView) content.getChildAt(0)).getText().toString());
        }
    }

    @Test
    public void aboutShowsTheVersionAndEvaluateOpensTheStore() throws Exception {
        MainActivity activity = start(null);
        // About opens a dialog, not an activity.
        assertNull(selectDrawerItem(activity, R.id.nav_about_app));
        String about = dialogText(R.id.txtNewFunction);
        assertTrue(about, about.contains("1.0.0") && about.contains(activity.getString(R.string.copyright)));
        // The negative button is expected to open the store page for this package.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        PhoneStandIn.settle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.ixvelio.isbnmanager", store.getDataString());
    }

    @Test
    public void startUpNotices() throws Exception {
        // On the first start the help flag is saved and no notice dialog appears.
        start(null);
        assertTrue(mPrefs.getBoolean("HELP_VIEW", false));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Seeds an outdated new-function marker and an evaluate counter of 499 for the next two
        // starts.
        mPrefs.edit().putString("ini_value_new_function", "19900101").putInt("EVALUATE_SHOW", 499).commit();
        MainActivity activity = start(null);
        assertTrue(dialogText(R.id.txtNewFunction).contains(activity.getString(R.string.msg_new_function_vup)));
        assertEquals(activity.getString(R.string.ver_new_function), mPrefs.getString("ini_value_new_function", ""));
        assertEquals(499, mPrefs.getInt("EVALUATE_SHOW", 0)); // no evaluate dialog over the new-function one

        // Clears the latest dialog so that what follows comes from the third start alone.
        ShadowAlertDialog.reset();
        start(null);
        // With the marker now current, this start is expected to reset the counter to 0 and show
        // the evaluate dialog.
        assertEquals(0, mPrefs.getInt("EVALUATE_SHOW", -1));
        View message = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.txt_evaluate_please);
        assertEquals(activity.getString(R.string.msg_evaluate_please), ((TextView) message).getText().toString());
    }

    /**
     * Marks the help and the new-function notice as done so only the message check acts, with the
     * last check on 2000/01/01 and lastShown as the date of the last message shown.
     */
    private void afterTheLastCheck(String lastShown) {
        mPrefs.edit().putBoolean("HELP_VIEW", true).putString("ini_value_new_function",
                RuntimeEnvironment.getApplication().getString(R.string.ver_new_function))
                .putString("MSG_DATE_CHK", "2000/01/01").putString("MSG_DATE_SAVE", lastShown).commit();
    }

    @Test
    public void dailyMessageOpensOnce() throws Exception {
        // Two messages in the tab-separated date and URL lines the server reads.
        Path messages = Files.createTempFile("messages", ".tsv");
        Files.writeString(messages, "1999/12/31\thttp://localhost/old.html\n2000/06/01\thttp://localhost/new.html\n");
        HttpServer server = MessageServer.start(messages);
        try {
            afterTheLastCheck("1999/01/01"); // the server leaves out the 1999 message, dated before the last check
            // Twenty settles give the loader time to fetch over HTTP on its background thread.
            Intent message = awaitStartedActivity(start(null), 20);
            assertEquals(InterMessageActivity.class.getName(), message.getComponent().getClassName());
            // Opening a message saves its date as the last one shown.
            assertEquals("2000/06/01", mPrefs.getString("MSG_DATE_SAVE", ""));
            WebView page = (WebView) ((ViewGroup) Robolectric.buildActivity(InterMessageActivity.class, message)
                    .setup().get().findViewById(android.R.id.content)).getChildAt(0);
            assertEquals("http://localhost/new.html", shadowOf(page).getLastLoadedUrl());

            // Same check date, but this message was already shown: the server still returns the
            // 2000/06/01 message, so the app is expected to skip messages not newer than
            // MSG_DATE_SAVE.
            afterTheLastCheck("2000/06/01");
            assertNull(awaitStartedActivity(start(null), 5));
        } finally {
            // Stopping with no delay frees the fixed port for the next test.
            server.stop(0);
        }
    }

    @Test
    public void dailyMessageWithoutTheServerOpensNothing() throws Exception {
        // No server listens, so the fetch in MsgHttpAsyncLoader fails and returns null; the test
        // expects that to open nothing and leave scanning as it was.
        afterTheLastCheck("2000/01/01");
        MainActivity activity = start(null);
        assertNull(awaitStartedActivity(activity, 5));
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.msg_prepare_analysys), text(activity, R.id.tv_top));
    }

    @Test
    public void bannerAdSitsInItsPlace() throws Exception {
        // Expects the banner AdView to be the first child of a visible lay_adv.
        LinearLayout adv = start(null).findViewById(R.id.lay_adv);
        assertEquals(View.VISIBLE, adv.getVisibility());
        assertTrue(adv.getChildAt(0) instanceof AdView);
    }
}
