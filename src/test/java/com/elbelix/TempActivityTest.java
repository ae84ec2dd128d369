/*
 * Robolectric tests of TempActivity's start-up work against a local UpdateServer: the host screen,
 * push registration, the offer to remove an older app, version checks that download and install a
 * newer APK, hourly re-checks, version comparison, permission requests and the auto-start settings
 * helper. The server runs on a real socket, so the network work happens on background threads, and
 * results posted to the main looper run only when a test idles it; waitFor and settle do that
 * between polls. Each test starts with one server reporting 2.6 and all permissions granted, and
 * serve() can add a newer server.
 */
package com.elbelix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.elbelix.config.Constants;
import com.elbelix.server.UpdateServer;
import com.elbelix.utils.AutoStartUpUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TempActivityTest {
    /**
     * Any bytes will do as the download; assertUpdated compares the saved file with them byte for
     * byte.
     */
    private static final byte[] APK = "not really an apk".getBytes();
    /**
     * Order matters: the permission test expects exactly this array, in this order, in the
     * request.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds every server started in a test, so stopServers also shuts down those that serve()
     * later replaced in Constants.
     */
    private final List<UpdateServer> servers = new ArrayList<>();
    private UpdateServer current;

    /** Starts the stand-in server and points Constants at it. */
    private UpdateServer serve(String version, byte[] apk) throws Exception {
        UpdateServer server = new UpdateServer(0, version, apk);
        servers.add(server);
        // Constants fields are plain statics, so the newest server wins: the activity's later
        // requests go to it while older servers keep listening.
        Constants.AppLink = server.address() + UpdateServer.VERSION_PATH;
        Constants.PushUrl = server.address() + UpdateServer.PUSH_PATH;
        return server;
    }

    /** By default the server has the app's own version, and the permissions are granted. */
    @Before
    public void setUp() throws Exception {
        // current is the server whose version checks are counted when nothing newer is served.
        current = serve("2.6", APK);
        shadowOf(app).grantPermissions(PERMISSIONS);
    }

    @After
    public void stopServers() {
        servers.forEach(UpdateServer::stop);
    }

    private static TempActivity start() {
        return Robolectric.buildActivity(TempActivity.class).setup().get();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Idles first on every round, because results posted to the main looper run only when
            // it is idled.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // After ten seconds the test fails instead of hanging; between polls the loop sleeps
            // 20 ms.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private static long versionChecks(UpdateServer server) {
        // Counts only version checks, so APK downloads and push reports to the same server are not
        // included.
        return server.requests().stream().filter(r -> r.equals(UpdateServer.VERSION_PATH)).count();
    }

    /** Waits until the server answered a check, then gives the app time to act on it. */
    private static void settle(UpdateServer server, long checks) throws InterruptedException {
        waitFor(() -> versionChecks(server) >= checks);
        // The server has answered, but the app still has to read the reply and post its result;
        // 300 ms is the grace period before the final idle.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertUpdated(Activity activity) throws Exception {
        waitFor(() -> "下载成功".equals(ShadowToast.getTextOfLatestToast()));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The content Uri FileProvider builds under the app's authority for elbelix.apk in the
        // external files folder, as this test environment lays that folder out.
        assertEquals("content://com.elbelix.fileprovider/root/sdcard/Android/data/com.elbelix/files/elbelix.apk",
                install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Confirms the whole body reached the file, not just that the install was started.
        assertArrayEquals(APK, Files.readAllBytes(new File(activity.getExternalFilesDir(null), "elbelix.apk").toPath()));
    }

    @Test
    public void showsTheHostScreenAndAsksNothingWithoutTheOldApp() throws Exception {
        TempActivity activity = start();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals("elbeLix", ((TextView) content.getChildAt(0)).getText().toString());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void registersForPushStoresTheTokenAndResetsTheBadge() throws Exception {
        // Seeds a non-zero badge so the test can see it reset to 0.
        app.getSharedPreferences("tpush", Context.MODE_PRIVATE).edit().putInt("badgeNum", 3).commit();
        start();
        String token = app.getSharedPreferences("INFO", Context.MODE_PRIVATE).getString("token", null);
        assertNotNull(token);
        assertEquals(app.getSharedPreferences("tpush", Context.MODE_PRIVATE).getString("token", null), token);
        assertEquals(0, app.getSharedPreferences("tpush", Context.MODE_PRIVATE).getInt("badgeNum", -1));
    }

    @Test
    public void offersToUninstallTheOldApp() throws Exception {
        // Registers a package under the old app's name so that the uninstall offer appears.
        PackageInfo old = new PackageInfo();
        old.packageName = "com.meefofjy";
        shadowOf(app.getPackageManager()).installPackage(old);

        TempActivity activity = start();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("是否卸载之前旧版本App？", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A second activity is started because the first one's dialog is already gone.
        activity = start();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult uninstall = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_DELETE, uninstall.intent.getAction());
        assertEquals("package:com.meefofjy", uninstall.intent.getDataString());
    }

    @Test
    public void updatesAtStartWhenTheServerHasANewerVersion() throws Exception {
        // Newer than 2.6, so start() should check, download and install; the stored phone should
        // appear in the push report.
        UpdateServer server = serve("2.7", APK);
        app.getSharedPreferences("INFO", Context.MODE_PRIVATE).edit().putString("phone", "13800000000").commit();
        TempActivity activity = start();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals("更新中", shadowOf((android.app.AlertDialog) progress).getTitle().toString());
        assertUpdated(activity);
        assertFalse(progress.isShowing());
        String token = app.getSharedPreferences("INFO", Context.MODE_PRIVATE).getString("token", null);
        // The report carries the token saved in INFO and the stored phone as query values.
        assertTrue(server.requests().contains(UpdateServer.PUSH_PATH + "?tokenId=" + token + "&phone=13800000000"));
    }

    @Test
    public void doesNothingWhenNotNewerOrUnreachable() throws Exception {
        TempActivity activity = start();
        settle(current, 1);
        assertNull(ShadowDialog.getLatestDialog());
        // Only the version check reached the server: no download and no push report.
        assertEquals(List.of(UpdateServer.VERSION_PATH), current.requests());

        // With the server down the check fails; the activity should show nothing and keep running.
        current.stop();
        start();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void newerVersionWithoutApkUrlFailsWithAMessage() throws Exception {
        // With no APK, the answer omits apkUrl, so the download cannot get a file and must end in
        // the failure toast.
        serve("2.7", null);
        TempActivity activity = start();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("下载失败"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void checksAgainEveryHourUntilDestroyed() throws Exception {
        ActivityController<TempActivity> controller = Robolectric.buildActivity(TempActivity.class).setup();
        settle(current, 1);
        // 59 minutes later, no second check has run yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(59));
        settle(current, 1);
        assertEquals(1, versionChecks(current));
        // The 60th minute brings the next check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        settle(current, 2);

        // After destroy the hourly check must stop: two more hours add no request.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2));
        settle(current, 2);
        assertEquals(2, versionChecks(current));
    }

    @Test
    public void getVersionNewReportsAndStartsTheUpdate() throws Exception {
        TempActivity activity = start();
        settle(current, 1);
        // getVersionNew answers "fail" when the server has nothing newer.
        assertEquals("fail", activity.getVersionNew());

        // Pointing Constants at a newer server makes the same call answer "success" and run the
        // full download and install.
        serve("2.7", APK);
        assertEquals("success", activity.getVersionNew());
        assertUpdated(activity);
    }

    @Test
    public void compareVersionOrdersPartsAsNumbers() {
        // Parts compare as numbers from the left, with missing parts counted as 0. For example,
        // 2.6 vs 2.6.1 is 6=6, then 0<1, so -1. 2.10 vs 2.9 is 10>9, so 1, unlike a string
        // compare. 2.6.0 vs 2.6 is equal in every part, so 0.
        assertEquals(-1, TempActivity.compareVersion("2.6", "2.6.1"));
        assertEquals(1, TempActivity.compareVersion("2.10", "2.9"));
        assertEquals(0, TempActivity.compareVersion("2.6.0", "2.6"));
        assertEquals(1, TempActivity.compareVersion("2.6", "0.0.0"));
    }

    @Test
    public void asksForMissingPermissionsAndNamesTheRefusedOnes() throws Exception {
        // With all five denied, start() should ask for every one of them under request code 1.
        shadowOf(app).denyPermissions(PERMISSIONS);
        TempActivity activity = start();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);

        int[] results = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED};
        // Denied entries two and four should be named in request order, each cut to the part after
        // the last dot.
        activity.onRequestPermissionsResult(1, PERMISSIONS, results);
        assertEquals("以下权限被拒绝：ACCESS_FINE_LOCATION、READ_EXTERNAL_STORAGE", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // A zero-filled array is all PERMISSION_GRANTED, whose value is 0, so no toast may appear.
        activity.onRequestPermissionsResult(1, PERMISSIONS, new int[PERMISSIONS.length]);
        assertEquals(0, ShadowToast.shownToastCount());

        shadowOf(app).grantPermissions(PERMISSIONS);
        // With everything granted, no request is made at all.
        assertNull(shadowOf(start()).getLastRequestedPermission());
    }

    @Test
    public void opensTheMakersAutoStartScreenAndHandsBackItsResult() throws Exception {
        ComponentName xiaomi = new ComponentName("com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity");
        // Makes the maker's screen resolvable, since AutoStartUpUtil falls back when
        // resolveActivity finds nothing.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(xiaomi);
        // Mixed case checks that the maker name is lower-cased before matching.
        ShadowBuild.setManufacturer("Xiaomi");
        TempActivity activity = start();
        List<Integer> results = new ArrayList<>();
        AutoStartUpUtil autoStartUp = new AutoStartUpUtil(activity, results::add);
        // The activity must hold this instance so that its onActivityResult can forward the
        // result.
        activity.setAutoStartUp(autoStartUp);

        autoStartUp.openAutoStartSettings();
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1002, opened.requestCode);
        assertEquals(xiaomi, opened.intent.getComponent());
        // Delivers a result through the activity, which should hand it to the helper and on to the
        // callback.
        shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_OK, null);
        assertEquals(List.of(Activity.RESULT_OK), results);
    }

    @Test
    public void fallsBackToTheAppDetailsScreen() throws Exception {
        TempActivity activity = start();
        AutoStartUpUtil autoStartUp = new AutoStartUpUtil(activity, code -> { });
        // The first maker matches no case; the second matches one whose screen is not registered,
        // so both must fall back.
        for (String maker : new String[] {"Google", "vivo"}) {  // unknown; known but not installed
            ShadowBuild.setManufacturer(maker);
            autoStartUp.openAutoStartSettings();
            Intent opened = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
            // The details screen is addressed by this app's package name.
            assertEquals("package:com.elbelix", opened.getDataString());
        }
    }
}
