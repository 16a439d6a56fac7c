/*
 * Exercises the static Tools helpers under Robolectric once StartActivity is running, with
 * Robolectric shadows setting clipboard, connectivity, package, storage, audio, dialog and
 * permission state. Each test starts the app through AppRun, changes a shadow, and then compares
 * what a Tools call returns, or the intent, dialog or toast it produces. Answers from asynchronous
 * helpers are collected in lists and read after the main looper is idled.
 */
package com.my.sjustice;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.DisplayMetrics;

import org.robolectric.RuntimeEnvironment;

import com.my.sjustice.tools.Tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import testing.AppRun;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The engine's helpers, each on the activity that StartActivity hands to Tools.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    /**
     * Returns the running StartActivity that the Tools calls act on.
     */
    private StartActivity start() {
        return AppRun.start().get();
    }

    @Test
    public void clipboardDisplayAndPaths() {
        final StartActivity activity = start();
        Tools.CopyToClipboard("pilot-42");
        assertEquals("pilot-42", Tools.GetClipboard());

        final DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // GetDPI must equal the mean of the horizontal and vertical densities; xdpi 160 and ydpi
        // 240 would give 200.
        assertEquals(0.5f * (metrics.xdpi + metrics.ydpi), Tools.GetDPI(), 0.001f);
        assertTrue(Tools.GetDisplayWidth() > 0 && Tools.GetDisplayHeight() > 0);

        // Paths come back as strings: the external files directory as an absolute path, and the
        // no-backup directory as its getPath.
        assertEquals(activity.getExternalFilesDir(null).getAbsolutePath(), Tools.GetExternalPath());
        assertEquals(activity.getNoBackupFilesDir().getPath(), Tools.GetNoBackupFilesDir());
    }

    @Test
    public void wifiAndPackageVersion() {
        final StartActivity activity = start();
        final ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The wifi check reads the active network: wifi gives true, mobile gives false, and no
        // active network gives false rather than an error.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(Tools.IsWifiConnection());
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertFalse(Tools.IsWifiConnection());
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(Tools.IsWifiConnection());

        installPackage(activity, "com.example.other", 17);
        // PackageVersion returns the installed versionCode, and -1 for a package that isn't
        // installed.
        assertEquals(17, Tools.PackageVersion("com.example.other"));
        assertEquals(-1, Tools.PackageVersion("com.example.absent"));
    }

    @Test
    public void readAssetTakesTheObbFirstThenTheApk() throws Exception {
        final StartActivity activity = start();
        // Mounted external storage and an extra external dir give getObbDir a place to live. The
        // archive's entries sit under assets/, which ReadAsset prepends to the name it is given.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir("obb-volume");
        final File obb = new File(activity.getObbDir(), "main.207341.com.my.space.justice.obb");
        obb.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            zip.putNextEntry(new ZipEntry("assets/levels/1.dat"));
            zip.write("level one".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }

        // A name found in the archive is read from it. A name found only in the APK's assets, such
        // as mrgservice.json with its appId, falls back to the APK. A name found in neither
        // returns null.
        assertArrayEquals("level one".getBytes(StandardCharsets.UTF_8), Tools.ReadAsset("levels/1.dat"));
        final byte[] settings = Tools.ReadAsset("mrgservice.json");
        assertTrue(new String(settings, StandardCharsets.UTF_8).contains("appId"));
        assertNull(Tools.ReadAsset("levels/absent.dat"));
    }

    @Test
    public void urlsAndEmail() {
        final StartActivity activity = start();
        Tools.OpenUrl("https://example.com/news");
        // OpenUrl starts an activity whose data is exactly the given URL.
        assertEquals("https://example.com/news", shadowOf(activity).getNextStartedActivity().getDataString());

        // With no com.facebook.katana package installed, OpenFacebookUrl opens the web URL
        // unchanged.
        Tools.OpenFacebookUrl("https://www.facebook.com/spacejustice");
        assertEquals("https://www.facebook.com/spacejustice", shadowOf(activity).getNextStartedActivity().getDataString());
        // With versionCode 3002850 the URL is wrapped in the facewebmodal form; with 3002849, one
        // below, a page URI is built from the page name instead.
        installPackage(activity, "com.facebook.katana", 3002850);
        Tools.OpenFacebookUrl("https://www.facebook.com/spacejustice");
        assertEquals("fb://facewebmodal/f?href=https://www.facebook.com/spacejustice",
                shadowOf(activity).getNextStartedActivity().getDataString());
        installPackage(activity, "com.facebook.katana", 3002849);
        Tools.OpenFacebookUrl("https://www.facebook.com/spacejustice");
        assertEquals("fb://page/spacejustice", shadowOf(activity).getNextStartedActivity().getDataString());

        Tools.SendEmail("support@example.com", "Bug", "It crashed");
        // SendEmail starts a chooser whose inner intent has type message/rfc822, the address as a
        // one-element EXTRA_EMAIL array, and the subject and body as extras.
        final Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        final Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[] {"support@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Bug", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("It crashed", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void dialogsAnswerTheirButtonAndToastShows() {
        start();
        final List<Integer> answers = new ArrayList<>();
        Tools.ShowAlertDialogOk("Title", "Message", "OK", answers::add);
        AlertDialog ok = ShadowAlertDialog.getLatestAlertDialog();
        // The OK dialog can't be cancelled, so its button is the only way out; the button hands
        // BUTTON_POSITIVE to the callback.
        assertFalse(shadowOf(ok).isCancelable());
        ok.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Tools.ShowAlertDialogOkCancel("Title", "Quit?", "Yes", "No", answers::add);
        // The negative button reports BUTTON_NEGATIVE. Idling the main looper lets callbacks
        // posted to the main thread run before the list is compared.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE), answers);

        Tools.Toast("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void launchExtraApkPathAndMusicFlag() {
        AppRun.newProcess();
        final AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).setIsMusicActive(true);
        // A new process and a launch intent carrying deeplink let StartActivity pick up the
        // extras; music is set active before setup.
        final Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("deeplink", "sector-7");
        final ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class, launch).setup();

        assertEquals("sector-7", Tools.getStringExtra("deeplink"));
        // A missing extra gives an empty string, not null.
        assertEquals("", Tools.getStringExtra("absent"));
        // GetApkPath returns the application's sourceDir.
        assertEquals(controller.get().getApplicationInfo().sourceDir, Tools.GetApkPath());
        assertNotNull(Tools.GetApkPath());
        assertTrue(Tools.IsExternalMusicPlaying());

        shadowOf(audio).setIsMusicActive(false);
        // The shadow change is followed by a pause and resume before the check, so the new value
        // is picked up through the activity lifecycle.
        controller.pause().resume();
        assertFalse(Tools.IsExternalMusicPlaying());
    }

    @Test
    public void permissionCalls() {
        final StartActivity activity = start();
        final List<Boolean> answers = new ArrayList<>();
        // NeedRequestPermission answers true while CAMERA isn't granted and false once it is; the
        // answers arrive through the main looper, hence the idle before comparing.
        Tools.NeedRequestPermission(Manifest.permission.CAMERA, answers::add);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Tools.NeedRequestPermission(Manifest.permission.CAMERA, answers::add);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(true, false), answers);

        // RequestPermission asks the activity for just this permission. The callback only fires
        // when onRequestPermissionsResult is called back with the request code the activity used;
        // a granted result gives true.
        Tools.RequestPermission(Manifest.permission.RECORD_AUDIO, answers::add);
        ShadowLooper.idleMainLooper();
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of(true, false, true), answers);
    }

    /**
     * Registers a package in the shadow package manager with only a name and versionCode, which is
     * enough for the version checks above.
     */
    private static void installPackage(Context context, String packageName, int versionCode) {
        final PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        shadowOf(context.getPackageManager()).installPackage(info);
    }
}
