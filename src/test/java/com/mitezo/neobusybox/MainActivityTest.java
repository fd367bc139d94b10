/*
 * Robolectric tests that start MainActivity from the manifest, press its controls and dialog
 * buttons, and check what follows: toasts, dialog text, started intents, shared preferences,
 * process kills and the shell commands logged to the SU_LOG file. The helpers share state: SU_LOG
 * is deleted before each test, ShadowDialog tracks the most recent dialog, and each dialog click
 * idles the main looper so queued UI work runs before the asserts. The install test also waits on
 * a progress dialog that work on another thread closes.
 */
package com.mitezo.neobusybox;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Read once when the class loads, from the SU_LOG environment variable; the tests read this
     * file back to see which commands the app sent.
     */
    static final File SU_LOG = new File(System.getenv("SU_LOG"));

    /**
     * Starts the app as a launcher would: the manifest's MAIN/LAUNCHER entry, then the whole
     * lifecycle up to visible.
     */
    static MainActivity launch() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // Asks the package manager for the launch intent, as a launcher would, so the test depends
        // on the manifest's MAIN/LAUNCHER entry and not on a hard-coded class.
        Intent intent = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, post-create, resume and visible; the cast throws
        // ClassCastException if the launcher entry is not MainActivity.
        return (MainActivity) Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    static List<String> shownToasts() {
        List<String> texts = new ArrayList<String>();
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            // The app's toasts use a custom view, so the message is read from its txtmje TextView,
            // not from the toast itself.
            texts.add(((TextView) toast.getView().findViewById(R.id.txtmje)).getText().toString());
        }
        return texts;
    }

    static List<String> suLog() throws Exception {
        // A missing file gives an empty list, so a test in which no command was sent can compare
        // against an empty list.
        return SU_LOG.exists() ? Files.readAllLines(SU_LOG.toPath()) : new ArrayList<String>();
    }

    @Before
    public void clearSuLog() {
        // The result of delete is ignored, so it does not matter if no earlier test created the
        // file.
        SU_LOG.delete();
    }

    @Test
    public void startWithoutRootShowsWhyAndFinishes() throws Exception {
        MainActivity activity = launch();
        // Without root the app shows these three toasts in this order.
        assertEquals(Arrays.asList("Device has not rooted!", "You don't have superuser privilegies.",
                "App requires rooted device and superuser permission."), shownToasts());
        assertTrue(activity.isFinishing());
        // Launch probes for root by remounting /system and writing a test file there, and the
        // session ends with exit.
        assertEquals(Arrays.asList("mount -o rw,remount /system", "rm /system/test.root",
                "echo \"Do I have root?\" >/system/test.root", "exit"), suLog());
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // Idling runs whatever the click posted, such as a dialog being dismissed or a new one
        // shown, before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The control beside the search box at the given index of the bar that holds them. */
    static View barControl(MainActivity activity, int index) {
        // Index 0 opens the navigation menu and index 2 clears the search box.
        return ((ViewGroup) activity.searchField.getParent()).getChildAt(index);
    }

    @Test
    public void disclaimerFromMenuAgreeStoresChoiceDisagreeFinishes() throws Exception {
        MainActivity activity = launch();
        barControl(activity, 0).performClick();
        // navinfo in the menu dialog opens the disclaimer, which then becomes the latest dialog.
        click(latestDialog(), R.id.navinfo);
        Dialog disclaimer = latestDialog();
        assertEquals("Disclaimer", text(disclaimer, R.id.txttitulo));
        assertEquals("AGREE", text(disclaimer, R.id.txt2));
        click(disclaimer, R.id.txt2);
        // Accepting changes the stored mostrardisclaimer value from its default of "SI" to "NO".
        assertEquals("NO", activity.getSharedPreferences("com.mitezo.neobusybox", Context.MODE_PRIVATE).getString("mostrardisclaimer", "SI"));
        assertTrue(activity.disclaimerAccepted);
        assertFalse(disclaimer.isShowing());
        // Once the disclaimer is accepted, showDisclaimer(false) opens no new dialog, so the
        // latest dialog is still the dismissed one.
        activity.showDisclaimer(false);
        assertSame(disclaimer, latestDialog());

        activity.showDisclaimer(true);
        // The launch without root already marked the activity finishing, so the flag is cleared to
        // show that DISAGREE sets it again.
        shadowOf(activity).resetIsFinishing();
        assertEquals("DISAGREE", text(latestDialog(), R.id.txt1));
        click(latestDialog(), R.id.txt1);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAsksBeforeExitCancelStaysExitKillsProcess() throws Exception {
        MainActivity activity = launch();
        activity.onBackPressed();
        Dialog dialog = latestDialog();
        assertEquals("Exit the app?", text(dialog, R.id.subtitulo));
        click(dialog, R.id.txt1);
        assertFalse(dialog.isShowing());
        // Cancel only closes the dialog, while EXIT kills the app's own process, which
        // ShadowProcess records.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        activity.onBackPressed();
        assertEquals("EXIT", text(latestDialog(), R.id.txt2));
        click(latestDialog(), R.id.txt2);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void menuSharesRatesAndClosesOnBackground() throws Exception {
        MainActivity activity = launch();
        String link = "https://play.google.com/store/apps/details?id=com.mitezo.neobusybox";
        barControl(activity, 0).performClick();
        assertEquals("Share", text(latestDialog(), R.id.navtxt3));
        click(latestDialog(), R.id.navcompartir);
        // getNextStartedActivity removes the intent from the queue, so the later check for the
        // rate intent sees only the rate intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The shared text has words before the store link, so only its ending is checked.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));

        barControl(activity, 0).performClick();
        click(latestDialog(), R.id.navpuntuar);
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(link, rate.getDataString());

        barControl(activity, 0).performClick();
        Dialog menu = latestDialog();
        // A tap on the menu's background view closes the menu.
        click(menu, R.id.fondo);
        assertFalse(menu.isShowing());
    }

    @Test
    public void interstitialWaitsForDisclaimer() throws Exception {
        MainActivity activity = launch();
        // The stub interstitial reports itself loaded once loadAd has run, so a false result here
        // comes from the disclaimer not yet being accepted.
        assertFalse(activity.showInterstitialIfReady());
        activity.showDisclaimer(false);
        click(latestDialog(), R.id.txt2);
        assertTrue(activity.showInterstitialIfReady());
    }

    @Test
    public void clearControlEmptiesAndFocusesSearchBox() throws Exception {
        MainActivity activity = launch();
        activity.searchField.setText("mount");
        barControl(activity, 2).performClick();
        assertEquals("", activity.searchField.getText().toString());
        assertTrue(activity.searchField.isFocused());
    }

    @Test
    public void installStagesBinaryRunsScriptThenOffersReboot() throws Exception {
        MainActivity activity = launch();
        activity.findViewById(R.id.txtapplybusybox).performClick();
        Dialog confirm = latestDialog();
        assertTrue(text(confirm, R.id.subtitulo).startsWith("Changes will be made"));
        assertTrue(text(confirm, R.id.subtitulo).endsWith("Are you sure?"));
        // txt1 cancels, so the dialog closes and nothing is installed.
        click(confirm, R.id.txt1);
        assertFalse(confirm.isShowing());
        activity.findViewById(R.id.txtapplybusybox).performClick();
        // Clears the root probe that launch logged, so the log holds only the install commands.
        SU_LOG.delete();
        click(latestDialog(), R.id.txt2);
        awaitInstall(activity);

        File staged = new File(activity.getFilesDir(), "busybox");
        // The staged binary must be a byte-for-byte copy of the barm.png asset.
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/barm.png").toPath()), Files.readAllBytes(staged.toPath()));
        String path = staged.getAbsolutePath();
        // The script remounts /system read-write, copies the staged file through /data/local into
        // /system/xbin, installs the applet symlinks, removes both copies and remounts read-only.
        assertEquals(Arrays.asList("mount -o rw,remount /system", "cat '" + path + "' > /data/local/busybox",
                "cd /data/local", "chmod 755 busybox", "/data/local/busybox cp /data/local/busybox /system/xbin/busybox",
                "cd /system/xbin", "chmod 755 busybox", "./busybox --install -s /system/xbin", "rm /data/local/busybox",
                "rm '" + path + "'", "mount -o ro,remount /system", "exit"), suLog());
        TextView status = (TextView) activity.findViewById(R.id.txtestadobusybox);
        // After the script the status reads "Busybox not installed" in red in this environment.
        assertEquals("Busybox not installed", status.getText().toString());
        assertEquals(Color.RED, status.getCurrentTextColor());
        List<String> toasts = shownToasts();
        assertEquals("Your configuration was successfully changed", toasts.get(toasts.size() - 1));
        assertEquals("It requires reboot. To reboot now?", text(latestDialog(), R.id.subtitulo));
        assertTrue(latestDialog().isShowing());

        // A staging failure is told on the UI thread, and the task still ends.
        staged.delete();
        // A directory at the staging path makes the file write fail, which should produce a toast
        // that names the path.
        staged.mkdir();
        activity.findViewById(R.id.txtapplybusybox).performClick();
        click(latestDialog(), R.id.txt2);
        awaitInstall(activity);
        // toasts.size() is the index of the first toast shown after the successful run, so this
        // checks only the failure toast.
        assertTrue(shownToasts().get(toasts.size()).contains(path));
    }

    static void awaitInstall(MainActivity activity) throws Exception {
        // Polls for up to 20 seconds, sleeping 20 ms and then idling the main looper each time, so
        // that the background task's posts to the UI thread can run and close the dialog.
        for (long end = System.currentTimeMillis() + 20000; activity.progressDialog.isShowing() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(activity.progressDialog.isShowing());
    }

    @Test
    public void rebootPromptSendsRebootThroughSuOrWaits() throws Exception {
        MainActivity activity = launch();
        // Stores the toast count so the test can show that rebooting adds no toast.
        int toastCount = shownToasts().size();
        activity.confirmReboot();
        Dialog later = latestDialog();
        SU_LOG.delete();
        click(later, R.id.txt1);
        assertFalse(later.isShowing());
        // "Later" (txt1) sends no command, so the log file is never created.
        assertEquals(new ArrayList<String>(), suLog());
        activity.confirmReboot();
        assertEquals("YES", text(latestDialog(), R.id.txt2));
        click(latestDialog(), R.id.txt2);
        assertEquals(Arrays.asList("reboot", "exit"), suLog());
        assertEquals(toastCount, shownToasts().size());
    }

    @Test
    public void optionsMenuInflatesMainMenu() throws Exception {
        MainActivity activity = launch();
        // The call has to return true, or the menu would not be shown.
        assertTrue(activity.onCreateOptionsMenu(new RoboMenu(activity)));
    }
}
