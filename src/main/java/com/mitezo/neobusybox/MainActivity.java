/*
 * Runs a single screen that installs a BusyBox binary into /system/xbin on a rooted device.
 * onCreate looks for su and busybox files in fixed directories and confirms root by writing a
 * marker file into /system. It then shows the install status and the disclaimer, and starts
 * polling to show an interstitial ad once the disclaimer is accepted. Confirming the apply dialog
 * starts InstallBusyboxTask, which picks an asset by CPU architecture, stages it in the app's
 * files directory and feeds a script to a root shell, then refreshes the status and offers a
 * reboot. The paused flag, set by onPause/onResume and before finishing, decides both whether the
 * ad poll acts and which toast layout is used.
 */
package com.mitezo.neobusybox;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    //region Instance fields

    // Activity lifecycle & UI state
    Boolean paused = false;
    /**
     * Only showProgress writes this, resetting it to false each time an install starts.
     */
    public boolean busy = false;
    /**
     * Created in onPreExecute by showProgress and dismissed in finishInstall; it stays null until
     * the first install starts.
     */
    public ProgressDialog progressDialog = null;
    public boolean wasRestarted = false;

    // Root & privilege state
    public boolean rootGranted = false;
    /**
     * Recomputed by updateBusyboxStatus from file existence alone, so it can be true while the
     * binary cannot run.
     */
    public boolean busyboxInstalled = false;
    /**
     * Holds the parsed version text after updateBusyboxStatus, such as "v1.22.1", or an empty
     * string when the binary printed nothing.
     */
    public String busyboxVersion = "";
    /**
     * Filled from os.arch on the worker thread just before copyBusyboxBinary reads it to choose
     * the asset.
     */
    public String cpuArch = "";

    // Filesystem state
    public String packageName = "";
    /**
     * Stored under the "backupfolder" preference in onCreate while it is still the empty initial
     * value.
     */
    public String backupFolder = "";
    /**
     * Set once in onCreate from whether /system/etc/init.d is a directory.
     */
    public boolean initDirPresent = false;

    int retryCount = 0;
    int maxRetries = 4;

    // Ads
    private AdView bannerAdView;
    /**
     * Loaded in onCreate and shown only through showInterstitialIfReady.
     */
    public InterstitialAd interstitialAd;

    // Strings / messages / naming
    public String message = "";
    public String installStatus = "";
    public String sdcardMarker = "pgscfksdcard";
    /**
     * appTitle and shareMessagePrefix are used only by shareApp, as the share subject, chooser
     * title and text prefix.
     */
    public String appTitle = "Neo Busybox";
    public String shareMessagePrefix = "Install Busybox with Neo Busybox: ";
    /**
     * Parsed by Color.parseColor in setStatusBarColor, so it must stay in a "#RRGGBB" or
     * "#AARRGGBB" form.
     */
    public String accentColor = "#00BB00";
    /**
     * The banner unit id is applied in onCreate before the first ad request; the interstitial id
     * on the next line is handled the same way.
     */
    public String bannerAdUnitId = "ca-app-pub-0000000000000000/1111111111";
    public String interstitialAdUnitId = "ca-app-pub-0000000000000000/2222222222";

    public int orientationMode = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

    public List<String> resultLines = new ArrayList<String>();
    public List<String> outputLines = new ArrayList<String>();
    public List<String> errorLines = new ArrayList<String>();
    public List<String> warnings = new ArrayList<String>();
    public List<String> pendingCommands = new ArrayList<String>();

    public List<String> favorites = new ArrayList<String>();
    public List<String> searchResults = new ArrayList<String>();
    public List<String> recentCommands = new ArrayList<String>();
    public List<String> history = new ArrayList<String>();
    public List<String> selectedItems = new ArrayList<String>();

    public List<String> installedApplets = new ArrayList<String>();
    public List<String> applets = new ArrayList<String>();
    public List<String> envVars = new ArrayList<String>();
    public List<String> symlinks = new ArrayList<String>();
    public List<String> mountPoints = new ArrayList<String>();
    public List<String> backupList = new ArrayList<String>();
    public List<String> restoreList = new ArrayList<String>();
    public List<String> scriptLines = new ArrayList<String>();
    public List<String> applyLog = new ArrayList<String>();
    public List<String> commandQueue = new ArrayList<String>();
    public List<String> tempFiles = new ArrayList<String>();

    public boolean initialized = false;
    /**
     * Set by showDisclaimer and read by showInterstitialIfReady, so no interstitial is shown until
     * the disclaimer has been agreed to.
     */
    public boolean disclaimerAccepted = false;
    public boolean backupDone = false;
    public boolean restoreDone = false;
    public boolean settingsChanged = false;
    public String filterMode = "all";
    public String lastCommand = "";
    public String lastOutput = "";
    public String cachedState = "";

    /**
     * Bound in onCreate and cleared by borrartextobusqueda.
     */
    EditText searchField;

    // Fonts
    public Typeface regularTypeface, lightTypeface, condensedLightTypeface, mediumTypeface;

    //endregion

    public static void shareText(Context context, String subject, String body, String chooserTitle) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        // NEW_TASK lets callers pass a non-activity context, which Android requires for
        // startActivity from such a context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(Intent.createChooser(intent, chooserTitle));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The lower-cased package name is used both as the SharedPreferences file name and as the
        // id in the store links.
        packageName = getApplication().getPackageName().toLowerCase();
        setContentView(R.layout.neo_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The typefaces are loaded before any view or dialog is built, because every dialog below
        // applies them to its text views.
        lightTypeface = Typeface.createFromAsset(getAssets(), "fonts/robotolight.ttf");
        condensedLightTypeface = Typeface.createFromAsset(getAssets(), "fonts/robotocondensedlight.ttf");
        mediumTypeface = Typeface.createFromAsset(getAssets(), "fonts/robotomedium.ttf");
        regularTypeface = Typeface.createFromAsset(getAssets(), "fonts/robotoregular.ttf");
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#222222")));
        // Looks up the platform action bar title view by resource name; 0 means no such id exists,
        // and findViewById can still return null, so both are checked.
        int actionBarTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        if (actionBarTitleId > 0) {
            TextView actionBarTitle = (TextView) findViewById(actionBarTitleId);
            if (actionBarTitle != null) {
                actionBarTitle.setTextColor(Color.WHITE);
            }
        }
        actionBar.hide();
        // The banner is created in code and added to the publicidad container from the layout,
        // then a request is made at once.
        bannerAdView = new AdView(this);
        bannerAdView.setAdSize(AdSize.BANNER);
        bannerAdView.setAdUnitId(bannerAdUnitId);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.publicidad);
        adLayout.addView(bannerAdView);
        AdRequest adRequest = new AdRequest.Builder().build();
        bannerAdView.loadAd(adRequest);
        // The interstitial starts loading here; scheduleAdCheck decides later when it appears.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(interstitialAdUnitId);
        AdRequest interstitialRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(interstitialRequest);
        // Commits backupFolder to the same preference file that showDisclaimer reads.
        SharedPreferences prefs = getSharedPreferences(packageName, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("backupfolder", backupFolder);
        editor.commit();
        prefs.edit().putString("backupfolder", backupFolder);
        prefs.edit().commit();
        initDirPresent = hasInitDirectory();
        // This is only a file check over the fixed directories of isBinaryInstalled;
        // checkRootAccess below replaces the result with an actual su test.
        rootGranted = isBinaryInstalled("su");
        busyboxInstalled = isBinaryInstalled("busybox");
        if (!rootGranted) {
            // paused is set before the toast so that showToast picks the background toast layout
            // while the activity is leaving.
            paused = true;
            showToast("Device has not rooted!");
            finish();
        }
        rootGranted = false;
        // Runs su and writes a marker into /system. A denial shows its own toast and finishes the
        // activity.
        rootGranted = checkRootAccess();
        TextView titleText = (TextView) findViewById(R.id.titulobusybox);
        TextView messageText = (TextView) findViewById(R.id.txtmensajebusy);
        TextView statusText = (TextView) findViewById(R.id.txtestadobusybox);
        TextView applyText = (TextView) findViewById(R.id.txtapplybusybox);
        searchField = (EditText) findViewById(R.id.txtbusqueda);
        titleText.setTypeface(mediumTypeface);
        messageText.setTypeface(regularTypeface);
        statusText.setTypeface(regularTypeface);
        applyText.setTypeface(mediumTypeface);
        // The apply label is the only entry to the install flow: it opens the confirmation, which
        // starts InstallBusyboxTask.
        applyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmApply("busybox");
            }
        });
        setStatusBarColor(accentColor);
        // With root confirmed, the ad poll starts at a 3000 ms interval, and the status and
        // disclaimer are shown right away.
        if (rootGranted) {
            scheduleAdCheck(3000);
            refreshBusyboxStatus();
        } else {
            paused = true;
            finish();
            showToast("App requires rooted device and superuser permission.");
        }
    }

    /**
     * Polls every delayMs until an interstitial is shown. It keeps rescheduling while paused or
     * while the ad is not ready, and stops after a successful show or once the activity finishes.
     */
    public void scheduleAdCheck(final int delayMs) {
        // The Handler is created on the calling thread, the main thread when called from onCreate,
        // so the check runs on the UI thread. Each run posts at most one follow-up, so one chain
        // is pending at a time. With delayMs 3000, checks fall at 3 s, 6 s, 9 s and so on until
        // one shows the ad.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!paused) {
                    if (!showInterstitialIfReady()) {
                        scheduleAdCheck(delayMs);
                    }
                } else if (!isFinishing()) {
                    scheduleAdCheck(delayMs);
                }
            }
        }, delayMs);
    }

    public boolean showInterstitialIfReady() {
        boolean shown = false;
        // Both the loaded state and disclaimerAccepted must be true. Until the disclaimer is
        // agreed to, the result is false and the poll keeps going.
        if (interstitialAd.isLoaded() & disclaimerAccepted) {
            shown = true;
            interstitialAd.show();
        }
        return shown;
    }

    public void refreshBusyboxStatus() {
        // The status is drawn first. showDisclaimer(false) then returns at once if the disclaimer
        // was already agreed to, or shows the dialog otherwise.
        updateBusyboxStatus();
        showDisclaimer(false);
    }

    public String getBusyboxVersion() {
        String version;
        try {
            // Runtime.exec(String) splits the command on whitespace, so the trailing newline is
            // dropped and busybox runs with no arguments through the process PATH.
            Process process = Runtime.getRuntime().exec("busybox\n");
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Only the first output line is kept; updateBusyboxStatus parses the version out of
            // it. Any exception, such as busybox not being on the PATH, yields an empty string.
            String firstLine = reader.readLine();
            if (firstLine == null) {
                firstLine = "";
            }
            version = firstLine;
            reader.close();
            process.waitFor();
        } catch (Exception e) {
            version = "";
        }
        return version;
    }

    public boolean hasInitDirectory() {
        boolean exists = false;
        try {
            File initDir = new File("/system/etc/init.d");
            // isDirectory is false both when the path is missing and when it is a plain file, so
            // only a real directory counts.
            if (initDir.isDirectory()) {
                exists = true;
            }
        } catch (Exception e) {
            exists = false;
        }
        return exists;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from a started activity re-reads the install state, but only when root was
        // confirmed, since status and disclaimer are shown only in that case.
        if (rootGranted) {
            refreshBusyboxStatus();
        }
    }

    public static boolean isBinaryInstalled(String name) {
        boolean found;
        try {
            // Each entry ends with "/" so plain concatenation forms the full path. The first
            // existing file returns true; nothing is executed and permissions are not checked. For
            // example, "su" matches when /system/xbin/su exists.
            String[] paths = {"/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/", "/data/local/bin/", "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/"};
            for (String path : paths) {
                if (new File(path + name).exists()) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            found = false;
        }
        return found;
    }

    public void setStatusBarColor(String colorHex) {
        // From KitKat (API 19) the status bar is made translucent so the tint view drawn by
        // SystemBarTintManager shows through.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else {
            // Below KitKat there is no translucent bar, so the dumytrans view is hidden instead.
            LinearLayout dumyTrans = (LinearLayout) findViewById(R.id.dumytrans);
            dumyTrans.setVisibility(View.GONE);
        }
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setTintColor(Color.parseColor(colorHex));
    }

    public void confirmApply(final String action) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.neo_confirmapply);
        dialog.setCancelable(true);
        // The later call wins, so a touch outside does dismiss this dialog, and back cancels it as
        // well.
        dialog.setCanceledOnTouchOutside(true);
        RelativeLayout background = (RelativeLayout) dialog.findViewById(R.id.fondomundial);
        Drawable colorDrawable = new ColorDrawable(Color.parseColor("#000000"));
        // An alpha of 50 out of 255 gives roughly a 20% black overlay behind the dialog content.
        colorDrawable.setAlpha(50);
        background.setBackgroundDrawable(colorDrawable);
        TextView yesText = (TextView) dialog.findViewById(R.id.txt2);
        TextView noText = (TextView) dialog.findViewById(R.id.txt1);
        TextView messageText = (TextView) dialog.findViewById(R.id.subtitulo);
        messageText.setTypeface(regularTypeface);
        String message = "";
        String yesLabel = "";
        String noLabel = "";
        // As in the other dialogs, only the case of the language in use fills the message and
        // labels.
        switch ("eng") {
            case "eng":
                message = "Changes will be made \u200b\u200bin the system.\nAre you sure?";
                yesLabel = "YES";
                noLabel = "CANCEL";
                break;
            case "esp":
                message = "\u00bfSalir de la aplicaci\u00f3n?";
                yesLabel = "SALIR";
                noLabel = "CANCELAR";
                break;
            case "fra":
                message = "Quittez l' application?";
                yesLabel = "QUITTEZ";
                noLabel = "ANNULER";
                break;
        }
        yesText.setTypeface(mediumTypeface);
        noText.setTypeface(mediumTypeface);
        messageText.setText(message);
        yesText.setText(yesLabel);
        noText.setText(noLabel);
        yesText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Only the "busybox" action starts work; any other action string just closes the
                // dialog.
                switch (action) {
                    case "busybox":
                        // The single empty string is passed through to runInstall, which does not
                        // read it.
                        new InstallBusyboxTask().execute(new String[]{""});
                        break;
                }
            }
        });
        noText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public boolean installBusybox() {
        try {
            // One su shell receives the whole script on its stdin, so every line runs with root in
            // order and stops at "exit".
            Process process = Runtime.getRuntime().exec("su");
            DataOutputStream dos = new DataOutputStream(process.getOutputStream());
            // /system must be writable for the copy and the symlinks; the script remounts it
            // read-only again at the end.
            dos.writeBytes("mount -o rw,remount /system\n");
            String stagedPath = getStagedBinary().getAbsolutePath();
            // The staged file lives in the app's private files directory, so the root shell copies
            // it to /data/local. The single quotes keep the path intact if it contains spaces.
            dos.writeBytes("cat '" + stagedPath + "' > /data/local/busybox\n");
            dos.writeBytes("cd /data/local\n");
            dos.writeBytes("chmod 755 busybox\n");
            // The staged binary copies itself into /system/xbin, so the step needs only the
            // freshly marked-executable busybox and not a cp on the device.
            dos.writeBytes("/data/local/busybox cp /data/local/busybox /system/xbin/busybox\n");
            dos.writeBytes("cd /system/xbin\n");
            dos.writeBytes("chmod 755 busybox\n");
            // "--install -s" creates a symlink in /system/xbin for each applet the binary
            // provides.
            dos.writeBytes("./busybox --install -s /system/xbin\n");
            dos.writeBytes("rm /data/local/busybox\n");
            // Both temporary copies are removed before the read-only remount, one in /data/local
            // and one in the app's files directory.
            dos.writeBytes("rm '" + stagedPath + "'\n");
            dos.writeBytes("mount -o ro,remount /system\n");
            dos.writeBytes("exit\n");
            // Blocks until the root shell exits after "exit"; false tells the caller that the root
            // shell could not be started or given the script.
            dos.flush();
            process.waitFor();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public String getCpuArch() {
        // Returns the JVM architecture string, for example "armv7l" or "i686"; copyBusyboxBinary
        // compares it against "i686".
        return System.getProperty("os.arch");
    }

    private File getStagedBinary() {
        // copyBusyboxBinary writes to this path and installBusybox reads and deletes it, so both
        // must resolve to the same file.
        return new File(getFilesDir(), "busybox");
    }

    public void copyBusyboxBinary() {
        // The busybox binaries are shipped as assets with a .png extension
        // Only an arch string of exactly "i686" (case-insensitive) picks the x86 asset; every
        // other value, including an empty cpuArch, falls back to the ARM asset.
        String sourceFile = cpuArch.toLowerCase().equals("i686") ? "b86.png" : "barm.png";
        // Both streams start null so the finally block can tell which of them were opened.
        InputStream in = null;
        OutputStream out = null;
        try {
            File destFile = getStagedBinary();
            in = getAssets().open(sourceFile);
            out = new FileOutputStream(destFile);
            // Copies in 1024-byte chunks. read returns -1 at end of stream, which ends the loop; a
            // 0 would also end it.
            byte[] buffer = new byte[1024];
            while (true) {
                int length = in.read(buffer);
                if (length <= 0) {
                    break;
                }
                out.write(buffer, 0, length);
            }
            in.close();
            out.close();
            System.out.println("File copied.");
        } catch (FileNotFoundException e) {
            // A failed copy is only reported. runInstall still goes on to installBusybox, whose
            // script then has no staged file to cat.
            showToastOnUiThread(e.getMessage());
        } catch (IOException e) {
            showToastOnUiThread(e.getMessage());
        } finally {
            // Closes what the loop left open when a read or write threw.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * copyBusyboxBinary runs in the background task, and a toast needs the UI thread.
     */
    private void showToastOnUiThread(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showToast(text);
            }
        });
    }

    public void updateBusyboxStatus() {
        // Both flags are re-read from file existence, so rootGranted here replaces the result that
        // checkRootAccess gave in onCreate.
        busyboxInstalled = isBinaryInstalled("busybox");
        rootGranted = isBinaryInstalled("su");
        TextView statusText = (TextView) findViewById(R.id.txtestadobusybox);
        String statusMessage = "Busybox not installed";
        String statusColor = "#FF0000";
        if (busyboxInstalled) {
            busyboxVersion = getBusyboxVersion();
            if (!busyboxVersion.equals("")) {
                // For a first line such as "BusyBox v1.22.1 bionic (...)", lower-casing and
                // removing "busybox" leaves " v1.22.1 bionic (...)". The search below starts at
                // index 3 to skip that leading space, finds the space at index 8, and the
                // substring trimmed is "v1.22.1". With no later space, the whole remainder is
                // kept.
                busyboxVersion = busyboxVersion.toLowerCase().replace("busybox", "");
                int index = busyboxVersion.indexOf(" ", 3);
                if (index > 0) {
                    busyboxVersion = busyboxVersion.substring(0, index).trim();
                }
            }
            statusMessage = "Installed!\n(Busybox " + busyboxVersion + ")";
            statusColor = "#00AA00";
        }
        statusText.setText(statusMessage);
        // Red for missing and green for installed; a busybox file counts as installed even when
        // its version line was empty.
        statusText.setTextColor(Color.parseColor(statusColor));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing paused resumes the ad poll and switches showToast back to the foreground
        // layout.
        paused = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // While paused the ad poll keeps rescheduling without showing anything, and toasts use the
        // background layout.
        paused = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    public boolean checkRootAccess() {
        // Root is confirmed by writing a marker file into /system
        boolean hasRoot = true;
        try {
            Process process = Runtime.getRuntime().exec("su");
            DataOutputStream out = new DataOutputStream(process.getOutputStream());
            // The marker can be written only with a root shell and a writable /system, so its
            // presence afterwards proves both.
            out.writeBytes("mount -o rw,remount /system\n");
            out.writeBytes("rm /system/test.root\n");
            out.writeBytes("echo \"Do I have root?\" >/system/test.root\n");
            out.writeBytes("exit\n");
            out.flush();
            try {
                // waitFor makes sure the first shell has finished before the file check below. An
                // interrupt or IOException is swallowed, so the result rests only on whether the
                // marker exists.
                process.waitFor();
                process.exitValue();
            } catch (InterruptedException e) {
            }
        } catch (IOException e) {
        }
        // A java.io.File check from the app process reads the marker back; if su was denied or the
        // remount failed, no file exists.
        if (new File("/system/test.root").exists()) {
            try {
                // A second root shell deletes the marker. It is not waited on, and only a failure
                // to start it or write to it turns the result false.
                Process process2 = Runtime.getRuntime().exec("su");
                DataOutputStream out2 = new DataOutputStream(process2.getOutputStream());
                out2.writeBytes("mount -o rw,remount /system\n");
                out2.writeBytes("rm /system/test.root\n");
                out2.writeBytes("exit\n");
                out2.flush();
            } catch (Exception e) {
                hasRoot = false;
            }
        } else {
            // paused is set so that the toast uses the background layout while the activity
            // finishes.
            paused = true;
            showToast("You don't have superuser privilegies.");
            finish();
            hasRoot = false;
        }
        return hasRoot;
    }

    public void shareApp() {
        // The store link is built from the lower-cased package name and appended to the share
        // prefix.
        shareText(this, appTitle, shareMessagePrefix + " https://play.google.com/store/apps/details?id=" + packageName, appTitle);
    }

    public void rateApp() {
        String rateUrl = "https://play.google.com/store/apps/details?id=" + packageName;
        try {
            // ACTION_VIEW on the https store URL opens whichever app handles it. If no app does,
            // the exception is ignored and nothing happens.
            Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(rateUrl));
            rateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(rateIntent);
        } catch (Exception e) {
        }
    }

    public void showDisclaimer(final Boolean force) {
        SharedPreferences prefs = getSharedPreferences(packageName, MODE_PRIVATE);
        // The preference defaults to "SI", so a first launch always shows the dialog.
        String showDisclaimerPref = prefs.getString("mostrardisclaimer", "SI");
        // With "SI" the dialog is shown and ads stay blocked. Otherwise, without force, the
        // disclaimer counts as accepted and no dialog appears. With force and an earlier
        // acceptance, the dialog is shown again but disclaimerAccepted keeps its true value.
        if (showDisclaimerPref.equals("SI")) {
            disclaimerAccepted = false;
        } else if (!force) {
            disclaimerAccepted = true;
            return;
        }
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.neo_disclaimer);
        // Back cannot dismiss this dialog; only agree or decline close it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        RelativeLayout background = (RelativeLayout) dialog.findViewById(R.id.fondomundial);
        Drawable colorDrawable = new ColorDrawable(Color.parseColor("#000000"));
        colorDrawable.setAlpha(50);
        background.setBackgroundDrawable(colorDrawable);
        TextView agreeText = (TextView) dialog.findViewById(R.id.txt2);
        TextView declineText = (TextView) dialog.findViewById(R.id.txt1);
        TextView titleText = (TextView) dialog.findViewById(R.id.txttitulo);
        TextView bodyText = (TextView) dialog.findViewById(R.id.subtitulo);
        titleText.setTypeface(mediumTypeface);
        bodyText.setTypeface(regularTypeface);
        String title = "";
        String body = "";
        String agreeLabel = "";
        String declineLabel = "";
        // Only the case of the language in use sets the texts; any other leaves them empty.
        switch ("eng") {
            case "eng":
                title = "Disclaimer";
                body = "It is made available for use at your own risk with no warranty of any kind. The default of this application is not active and by activate this application, means that you have agreed with the contents of the disclaimer.";
                agreeLabel = "AGREE";
                declineLabel = "DISAGREE";
                break;
            case "esp":
                title = "Renuncia";
                body = "Con esta aplicaci\u00f3n puedes buscar musica mp3 libre de derechos de autor. Desafortunadamente no disponemos de servidores propios, por ello podr\u00edan mostrarse algunas canciones con derechos de autor. Si as\u00ed fuera, por favor use el bot\u00f3n de reclamo DMCA. Procesaremos su reclamo en 3 a 5  d\u00edas. Muchas Gracias.";
                agreeLabel = "ACEPTO";
                declineLabel = "NO ACEPTO";
                break;
            case "fra":
                title = "D\u00e9mission";
                body = "Avec notre application, vous pouvez rechercher GRATUIT COPYLEFT MP3 . Malheureusement, nous ne maintenons pas nos propres bases de donn\u00e9es , et donc l'application pourrions montrer involontairement chansons non copyleft mp3 . Si vous trouvez des chansons prot\u00e9g\u00e9es , se il vous pla\u00eet utiliser le bouton de remise en \u00e9tat DMCA . Nous avions besoin de trois \u00e0 cinq jours pour r\u00e9pondre \u00e0 la demande . Merci";
                agreeLabel = "ACCEPTER";
                declineLabel = "pr\u00e8s".toUpperCase();
                break;
        }
        agreeText.setTypeface(mediumTypeface);
        declineText.setTypeface(mediumTypeface);
        titleText.setText(title);
        bodyText.setText(body);
        agreeText.setText(agreeLabel);
        declineText.setText(declineLabel);
        agreeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Agreeing commits "NO" and then calls showDisclaimer(false). That call takes the
                // early-return path, which is what sets disclaimerAccepted to true and lets the ad
                // poll show the interstitial.
                SharedPreferences prefs = getSharedPreferences(packageName, MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("mostrardisclaimer", "NO");
                editor.commit();
                dialog.dismiss();
                showDisclaimer(false);
            }
        });
        declineText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Declining finishes the activity without saving anything, so the next launch
                // shows the dialog again.
                finish();
            }
        });
        dialog.show();
    }

    public void showNavigationMenu() {
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Panel);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(R.layout.neo_menunavigator);
        RelativeLayout background = (RelativeLayout) dialog.findViewById(R.id.fondo);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // The panel is anchored at the top-left corner.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();
        // Leaves 56 dp at the right and 75 dp at the bottom. For example, on a 1080x1920 screen at
        // density 2.0, 56 dp is 112 px and 75 dp is 150 px, giving a 968x1770 panel.
        params.width = screenWidth - dpToPx(56);
        params.height = screenHeight - dpToPx(75);
        // dimAmount takes effect only together with FLAG_DIM_BEHIND, which is added on the next
        // line.
        params.dimAmount = 0.55f;
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.setCanceledOnTouchOutside(true);
        LinearLayout navRestore = (LinearLayout) dialog.findViewById(R.id.navrestore);
        LinearLayout navShare = (LinearLayout) dialog.findViewById(R.id.navcompartir);
        LinearLayout navAbout = (LinearLayout) dialog.findViewById(R.id.navinfo);
        LinearLayout navRate = (LinearLayout) dialog.findViewById(R.id.navpuntuar);
        LinearLayout navSettings = (LinearLayout) dialog.findViewById(R.id.navajustes);
        LinearLayout navRecommended = (LinearLayout) dialog.findViewById(R.id.navrecomendados);
        // Each item closes the panel before running its action, so the share chooser, browser or
        // disclaimer does not open underneath it.
        navRestore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        navShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                shareApp();
            }
        });
        navAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // force=true reopens the disclaimer even after it was accepted.
                showDisclaimer(true);
            }
        });
        navRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                rateApp();
            }
        });
        TextView navText1 = (TextView) dialog.findViewById(R.id.navtxt1);
        TextView navText2 = (TextView) dialog.findViewById(R.id.navtxt2);
        TextView navText3 = (TextView) dialog.findViewById(R.id.navtxt3);
        TextView navText4 = (TextView) dialog.findViewById(R.id.navtxt4);
        TextView navText5 = (TextView) dialog.findViewById(R.id.navtxt5);
        TextView navText6 = (TextView) dialog.findViewById(R.id.navtxt6);
        TextView navText7 = (TextView) dialog.findViewById(R.id.navtxt7);
        TextView navText8 = (TextView) dialog.findViewById(R.id.navtxt8);
        navText1.setTypeface(mediumTypeface);
        navText2.setTypeface(mediumTypeface);
        navText3.setTypeface(mediumTypeface);
        navText4.setTypeface(mediumTypeface);
        navText5.setTypeface(mediumTypeface);
        navText6.setTypeface(mediumTypeface);
        navText7.setTypeface(mediumTypeface);
        navText8.setTypeface(mediumTypeface);
        // Only texts 3 to 7 are set here; texts 1, 2 and 8 keep what the layout defines.
        switch ("eng") {
            case "eng":
                navText3.setText("Share");
                navText4.setText("Rate");
                navText5.setText("Disclaimer");
                navText6.setText("Settings");
                navText7.setText("Recommended apps");
                break;
            case "esp":
                navText7.setText("Recomendaciones");
                break;
            case "fra":
                navText3.setText("Part");
                navText4.setText("Note");
                navText5.setText("D\u00e9mission");
                navText6.setText("Param\u00e8tres");
                navText7.setText("Recommand\u00e9");
                break;
        }
        // A tap on the panel background closes the menu as well.
        background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
            }
        });
        dialog.show();
    }

    /**
     * Converts dp to pixels for the current display density, truncating toward zero.
     */
    public int dpToPx(int dp) {
        // The float result is cast, so the fraction is dropped. For example, 56 dp at density
        // 2.625 is 147.0 px and 75 dp at density 1.5 is 112.5, which becomes 112.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    public void showToast(String text) {
        LayoutInflater inflater = getLayoutInflater();
        View toastView;
        // The layout choice follows paused, so a toast raised while the activity is leaving uses
        // the background variant.
        if (!paused) {
            toastView = inflater.inflate(R.layout.neo_toast, (ViewGroup) findViewById(R.id.toastroot));
        } else {
            toastView = inflater.inflate(R.layout.neo_toastinbackground, (ViewGroup) findViewById(R.id.toastroot));
        }
        TextView toastText = (TextView) toastView.findViewById(R.id.txtmje);
        toastText.setTypeface(regularTypeface);
        toastText.setText(text);
        // The toast is built on the application context with a custom view stretched to the full
        // width and a long duration.
        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.FILL_HORIZONTAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(toastView);
        toast.show();
    }

    @Override
    public void onBackPressed() {
        // Back does not finish the activity directly; it asks for confirmation first.
        confirmExit();
    }

    public void confirmExit() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.neo_confirmexit);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        RelativeLayout background = (RelativeLayout) dialog.findViewById(R.id.fondomundial);
        Drawable colorDrawable = new ColorDrawable(Color.parseColor("#000000"));
        colorDrawable.setAlpha(50);
        background.setBackgroundDrawable(colorDrawable);
        TextView yesText = (TextView) dialog.findViewById(R.id.txt2);
        TextView noText = (TextView) dialog.findViewById(R.id.txt1);
        TextView messageText = (TextView) dialog.findViewById(R.id.subtitulo);
        messageText.setTypeface(regularTypeface);
        String message = "";
        String yesLabel = "";
        String noLabel = "";
        switch ("eng") {
            case "eng":
                message = "Exit the app?";
                yesLabel = "EXIT";
                noLabel = "CANCEL";
                break;
            case "esp":
                message = "\u00bfSalir de la aplicaci\u00f3n?";
                yesLabel = "SALIR";
                noLabel = "CANCELAR";
                break;
            case "fra":
                message = "Quittez l' application?";
                yesLabel = "QUITTEZ";
                noLabel = "ANNULER";
                break;
        }
        yesText.setTypeface(mediumTypeface);
        noText.setTypeface(mediumTypeface);
        messageText.setText(message);
        yesText.setText(yesLabel);
        noText.setText(noLabel);
        yesText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                paused = true;
                // Killing the process ends the activity, the pending ad-poll callbacks and any
                // running install task together.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        noText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * The public View-argument signature is the form Android needs for a handler bound by
     * android:onClick in a layout.
     */
    public void tooglebarranavegacion(View view) {
        showNavigationMenu();
    }

    public void borrartextobusqueda(View view) {
        // Empties the search field and gives it focus again.
        searchField.setText("");
        searchField.requestFocus();
    }

    public void confirmReboot() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        // Reuses the apply layout and only swaps the message and labels.
        dialog.setContentView(R.layout.neo_confirmapply);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        RelativeLayout background = (RelativeLayout) dialog.findViewById(R.id.fondomundial);
        Drawable colorDrawable = new ColorDrawable(Color.parseColor("#000000"));
        colorDrawable.setAlpha(50);
        background.setBackgroundDrawable(colorDrawable);
        TextView yesText = (TextView) dialog.findViewById(R.id.txt2);
        TextView laterText = (TextView) dialog.findViewById(R.id.txt1);
        TextView messageText = (TextView) dialog.findViewById(R.id.subtitulo);
        messageText.setTypeface(regularTypeface);
        String message = "";
        String yesLabel = "";
        String laterLabel = "";
        switch ("eng") {
            case "eng":
                message = "It requires reboot. To reboot now?";
                yesLabel = "YES";
                laterLabel = "LATER";
                break;
            case "esp":
                message = "\u00bfSalir de la aplicaci\u00f3n?";
                yesLabel = "SALIR";
                laterLabel = "CANCELAR";
                break;
            case "fra":
                message = "Quittez l' application?";
                yesLabel = "QUITTEZ";
                laterLabel = "ANNULER";
                break;
        }
        yesText.setTypeface(mediumTypeface);
        laterText.setTypeface(mediumTypeface);
        messageText.setText(message);
        yesText.setText(yesLabel);
        laterText.setText(laterLabel);
        yesText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                try {
                    Process process = Runtime.getRuntime().exec("su");
                    DataOutputStream dos = new DataOutputStream(process.getOutputStream());
                    // The reboot command runs in a root shell. waitFor blocks the UI thread until
                    // the shell exits or the device goes down. Only a failure to start or write to
                    // the shell reaches the catch; a denied su does not.
                    dos.writeBytes("reboot\n");
                    dos.writeBytes("exit\n");
                    dos.flush();
                    process.waitFor();
                } catch (Exception e) {
                    showToast("Cannot reboot. Restart manually");
                }
            }
        });
        laterText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public void showProgress(String taskName) {
        busy = false;
        progressDialog = new ProgressDialog(this);
        // The content is set after show() because a ProgressDialog installs its own layout when it
        // is first shown, which would replace a view set earlier.
        progressDialog.show();
        progressDialog.setContentView(R.layout.neo_progressbar);
        progressDialog.setCancelable(false);
    }

    /**
     * Raw AsyncTask: onPreExecute and onPostExecute run on the UI thread, and doInBackground on a
     * worker. Order: progress shown, then architecture read, asset staged and script run, then the
     * dialog dismissed and the status refreshed.
     */
    class InstallBusyboxTask extends AsyncTask {
        InstallBusyboxTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress("");
        }

        @Override
        protected Object doInBackground(Object... params) {
            // The cast holds because execute was given a String[], which the Object varargs
            // receive as the array itself.
            return runInstall((String[]) params);
        }

        protected String runInstall(String... arg0) {
            // Architecture is read here, on the worker, just before copyBusyboxBinary uses it.
            cpuArch = getCpuArch();
            copyBusyboxBinary();
            // Null after the root script ran; otherwise the failure that finishInstall shows.
            return installBusybox() ? null : "Cannot install busybox";
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            // runInstall never calls publishProgress, so this callback does not fire during an
            // install.
            reportProgress((String[]) values);
        }

        protected void reportProgress(String... progress) {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is either null, meaning the script ran, or the failure text from
            // runInstall.
            finishInstall((String) result);
        }

        /**
         * Runs on the UI thread after the install. The success toast and the reboot prompt appear
         * only when the root script ran; otherwise the failure is shown.
         */
        protected void finishInstall(String result) {
            // progressDialog was set by showProgress in onPreExecute, so it is non-null here.
            progressDialog.dismiss();
            // The status is refreshed before the toast so that a failure also shows the current
            // on-disk state.
            updateBusyboxStatus();
            if (result != null) {
                showToast(result);
                return;
            }
            showToast("Your configuration was successfully changed");
            // Symlinks in /system/xbin are already in place; the prompt offers a reboot through a
            // root shell.
            confirmReboot();
        }
    }
}
