/*
 * Robolectric tests that drive StartActivity through its buttons, permission result, back key and
 * lifecycle, then check torch, sound, tint, dialogs, broadcasts, and logged ads and analytics. Ad
 * and analytics calls log under the tags "Ads" and "Analytics", so tests read ShadowLog for them.
 * Tests that need a server answer start a VendorServer on a loopback port and point the JVM's HTTP
 * proxy at it. Otherwise setUp aims the proxy at a closed port so the request fails. Most tests
 * start through a helper that grants the camera permissions and runs the main looper until idle
 * before checking.
 */
package com.nordelor.apps.flashligh.free;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import vendor.VendorServer;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    /**
     * The log line expected when a feature is turned off and no server answer has supplied ads.
     */
    private static final String DEFAULT_AD = "Google interstitial ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX shown";
    /**
     * A JSON fragment with two ads of plat 1; the tests expect them shown as Google interstitials
     * in list order, and two is the fewest they see shown.
     */
    private static final String TWO_ADS = "\"ads\": [{\"rate\": 1, \"plat\": 1, \"id\": \"g1\"}, {\"rate\": 1, \"plat\": 1, \"id\": \"g2\"}]";
    /**
     * One application per test, so preferences saved during one start() are seen by the next
     * start() in the same test.
     */
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Kept so a test can drive the lifecycle on to pause, stop and destroy.
     */
    private ActivityController<StartActivity> controller;
    private StartActivity activity;
    private VendorServer server;

    @Before
    public void setUp() throws Exception {
        // The server request goes through the JVM's HTTP proxy setting; by default nothing listens there.
        System.setProperty("http.proxyHost", "127.0.0.1");
        // Binding port 0 takes a free port, and closing it at once leaves nothing listening, so
        // requests are refused quickly.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        // Every media source reports a 1000 ms duration and no preparation delay, so the alarm
        // player can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() {
        // Only the tests that start a server set this field.
        if (server != null) {
            server.stop();
        }
    }

    private void start() {
        // Granting CAMERA and FLASHLIGHT first lets the camera open during setup without the
        // permission result the first test delivers by hand.
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.FLASHLIGHT);
        controller = Robolectric.buildActivity(StartActivity.class).setup();
        activity = controller.get();
        // Runs what setup posted, such as the ad listeners' onAdLoaded callbacks.
        shadowOf(getMainLooper()).idle();
    }

    // Starts the app against the vendor server stand-in serving the data file, and handles its answer.
    private void startWithServer(File data) throws Exception {
        server = new VendorServer(data);
        // The port is set before start() so the activity's request goes to this server.
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        start();
        // Waits up to 300 × 10 ms = 3 s for the first message from the answer to reach the main
        // looper, which makes it no longer idle.
        for (int i = 0; i < 300 && shadowOf(getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        Thread.sleep(200); // the answer's further messages follow at once
        shadowOf(getMainLooper()).idle();
    }

    // "{}" knows no package.
    private void startWithData(String data) throws Exception {
        // A fresh temp file per call, so each test serves only its own answer.
        File file = File.createTempFile("slock", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.getBytes("UTF-8"));
        startWithServer(file);
    }

    private void startWithAnswer(String answer) throws Exception {
        // The answer sits under the package key the server looks up; a key that does not match is
        // answered with 404.
        startWithData("{\"com.nordelor.apps.falshlight.free\": {" + answer + "}}");
    }

    private void click(int id) {
        // Idling after the click runs the work the click posted, such as dialogs, ads and handler
        // steps.
        activity.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private int icon(int id) {
        // Compares by the resource id the drawable was created from, so tests can name R.mipmap
        // icons.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private Camera camera() {
        // Reads the private field by reflection; tests fetch it before a click that releases it so
        // they can still check that instance.
        return ReflectionHelpers.getField(activity, "mCamera");
    }

    private static boolean torchOn(Camera camera) {
        // Both checks are needed: a torch flash mode counts as lit only while the preview runs.
        return shadowOf(camera).isPreviewing()
                && Camera.Parameters.FLASH_MODE_TORCH.equals(camera.getParameters().getFlashMode());
    }

    private static List<String> adsShown() {
        // Messages come back in the order they were logged, so tests can compare exact lists.
        List<String> shown = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Ads")) {
            shown.add(item.msg);
        }
        return shown;
    }

    private void assertTinted(int color) {
        // All four views must carry the same SRC_ATOP filter of the colour; equality compares
        // colour and mode.
        for (int id : new int[]{R.id.ivy_cool_top_folding, R.id.ivy_cool_bottom_folding,
                R.id.ivy_cool_light_back, R.id.ivy_cool_btn_color_change}) {
            assertEquals(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP),
                    ((ImageView) activity.findViewById(id)).getColorFilter());
        }
    }

    private static String updateText() {
        // Reads the update dialog's message view from whichever dialog was shown last.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.ivy_cool_update_publicity)).getText().toString();
    }

    @Test
    public void startAsksForCameraThenBuildsScreenWithSavedColourAndTorchOn() {
        // Saved before the build, so the colour tinted after the permission result is the stored
        // one.
        SharePreferenceUtil.saveInt(application, "color", Color.BLUE);
        // No permissions are granted here, so the activity must ask for CAMERA itself.
        activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        // The tracker logs "event " + category + "/" + action, so this is the first hit the
        // activity sends.
        assertEquals("event FlashLight/open", ShadowLog.getLogsForTag("Analytics").get(0).msg);
        assertTrue(asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.CAMERA));

        // Request code 1 with grant result 0, which is PackageManager.PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        shadowOf(getMainLooper()).idle();
        assertTinted(Color.BLUE);
        assertTrue(torchOn(camera()));
        assertEquals(R.mipmap.ivy_cool_switch_on, icon(R.id.ivy_cool_btn_switch));
    }

    /**
     * Turning the torch off releases the camera, swaps the icon and shows exactly one ad.
     */
    @Test
    public void switchTurnsTorchOffWithAd() {
        start();
        Camera camera = camera();
        click(R.id.ivy_cool_btn_switch);
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(R.mipmap.ivy_cool_switch_off, icon(R.id.ivy_cool_btn_switch));
        assertEquals(asList(DEFAULT_AD), adsShown());
    }

    @Test
    public void sosBlinksTorchWithItsDelaysAndStopsWithAd() {
        start();
        click(R.id.ivy_cool_btn_sos);
        Camera camera = camera();
        assertTrue(torchOn(camera));
        assertEquals(R.mipmap.ivy_cool_sos_on, icon(R.id.ivy_cool_btn_sos));
        assertEquals(R.mipmap.ivy_cool_switch_off, icon(R.id.ivy_cool_btn_switch));
        // Advancing the clock 300 ms finds the flash off, and another 300 ms finds the torch lit
        // again.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(torchOn(camera));

        // Stopping SOS releases the camera and logs one ad, the same as the switch.
        click(R.id.ivy_cool_btn_sos);
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(R.mipmap.ivy_cool_sos_off, icon(R.id.ivy_cool_btn_sos));
        assertEquals(asList(DEFAULT_AD), adsShown());
    }

    @Test
    public void alarmLoopsUntilStoppedWithAd() {
        start();
        click(R.id.ivy_cool_btn_flash);
        MediaPlayer player = ReflectionHelpers.getField(activity, "mediaPlayer");
        // The alarm plays on a loop until its button is pressed again.
        assertTrue(player.isPlaying() && player.isLooping());
        assertEquals(R.mipmap.ivy_cool_flash_on, icon(R.id.ivy_cool_btn_flash));

        click(R.id.ivy_cool_btn_flash);
        // END is the state after release, so stopping frees the player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertEquals(R.mipmap.ivy_cool_flash_off, icon(R.id.ivy_cool_btn_flash));
        assertEquals(asList(DEFAULT_AD), adsShown());
    }

    @Test
    public void screenLightShowsCoverAtFullBrightnessUntilTapped() throws Exception {
        start();
        click(R.id.ivy_cool_btn_screen);
        // 255 is written while the cover is shown; tapping the cover writes 127.
        assertEquals(255, Settings.System.getInt(application.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivy_cool_cover).getVisibility());
        assertEquals(R.mipmap.ivy_cool_screen_on, icon(R.id.ivy_cool_btn_screen));

        click(R.id.ivy_cool_cover);
        assertEquals(127, Settings.System.getInt(application.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(View.GONE, activity.findViewById(R.id.ivy_cool_cover).getVisibility());
        assertEquals(R.mipmap.ivy_cool_screen_off, icon(R.id.ivy_cool_btn_screen));
        assertEquals(asList(DEFAULT_AD), adsShown());
    }

    @Test
    public void pickedColourIsSavedAndTintsNowAndOnNextStartBackingOutChangesNothing() {
        start();
        click(R.id.ivy_cool_btn_color_change);
        // Cancelling saves nothing, so the key still reads its default 0, and no ad is shown.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        assertEquals(0, SharePreferenceUtil.getInt(activity, "color"));
        assertEquals(emptyList(), adsShown());

        click(R.id.ivy_cool_btn_color_change);
        AlertDialog colours = ShadowAlertDialog.getLatestAlertDialog();
        // The item at index 1 is expected to parse to Color.RED.
        shadowOf(colours).clickOnItem(1);
        shadowOf(getMainLooper()).idle();
        assertFalse(colours.isShowing());
        assertEquals(Color.RED, SharePreferenceUtil.getInt(activity, "color"));
        assertTinted(Color.RED);
        assertEquals(asList(DEFAULT_AD), adsShown());
        // A second start in the same test reads the saved colour back.
        start();
        assertTinted(Color.RED);
    }

    /**
     * The first start opens no rating dialog; every later start does until the five-star view is
     * clicked.
     */
    @Test
    public void ratingIsAskedFromSecondStartUntilGiven() {
        start();
        assertNull(ShadowDialog.getLatestDialog());
        start();
        Dialog rating = ShadowDialog.getLatestDialog();
        rating.findViewById(R.id.ivy_cool_five_star_rating).performClick();
        assertFalse(rating.isShowing());
        assertTrue(SharePreferenceUtil.getState(application, "evaluation"));
        start();
        // After the rating is saved, the third start adds no dialog, so the count stays at 1.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void newerVersionFromServerOpensUpdateThatLeadsToMarket() throws Exception {
        // The data file's answer for this package holds version 3 with its own message.
        startWithServer(new File("stubs/vendor/slock.json"));
        assertEquals("Version 3 is out: a brighter torch and new colours.", updateText());
        Dialog update = ShadowDialog.getLatestDialog();
        update.findViewById(R.id.ivy_cool_update).performClick();
        assertFalse(update.isShowing());
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The store link uses the app's own package name.
        assertEquals("market://details?id=com.nordelor.apps.flashligh.free", market.getDataString());
    }

    @Test
    public void serverChosenAdsAreShownEachOnItsPlatformWithItsId() throws Exception {
        startWithServer(new File("stubs/vendor/slock.json"));
        // Each ad is shown on the platform its plat picks, with its id, in list order.
        assertEquals(asList("Google interstitial ca-app-pub-0000000000000000/1000000001 shown",
                "Facebook interstitial 100000000000001_200000000000002 shown"), adsShown());
    }

    @Test
    public void answerWithoutAdsStillOffersUpdate() throws Exception {
        startWithAnswer("\"upgrade\": {\"version\": 3}");
        // With no message in the upgrade, this fixed text appears.
        assertEquals("go and take the newest version!", updateText());
        assertEquals(emptyList(), adsShown());
    }

    @Test
    public void answerWithoutUpgradeStillShowsAds() throws Exception {
        startWithAnswer(TWO_ADS);
        // With no upgrade in the answer, no dialog opens, yet both ads are shown.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(asList("Google interstitial g1 shown", "Google interstitial g2 shown"), adsShown());
    }

    @Test
    public void sameVersionOpensNoDialog() throws Exception {
        // Version 2 opens no dialog where version 3 does, while the ads still show.
        startWithAnswer("\"upgrade\": {\"version\": 2}, " + TWO_ADS);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(2, adsShown().size());
    }

    @Test
    public void fewerThanTwoAdsShowNone() throws Exception {
        // A single ad is not shown, but the update dialog still opens.
        startWithAnswer("\"upgrade\": {\"version\": 3}, \"ads\": [{\"rate\": 1, \"plat\": 2, \"id\": \"f1\"}]");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(emptyList(), adsShown());
    }

    @Test
    public void unknownPackageAnswered404ChangesNothing() throws Exception {
        // An empty object knows no package, so the server answers 404 and the activity shows
        // neither dialog nor ad.
        startWithData("{}");
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(emptyList(), adsShown());
    }

    @Test
    public void backExitsOnlyOnSecondPress() {
        start();
        // The first back press only shows the exit toast; the second finishes the activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(activity.getString(R.string.ivy_cool_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startAsksLauncherForShortcutToStartActivity() {
        start();
        // The shortcut request is the first broadcast sent during start.
        Intent shortcut = shadowOf(application).getBroadcastIntents().get(0);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        assertEquals(application.getString(R.string.app_name), shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent open = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(StartActivity.class.getName(), open.getComponent().getClassName());
        Intent.ShortcutIconResource icon = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        // The shortcut icon is the application icon, which the test expects to be the switch-on
        // mipmap.
        assertEquals(application.getResources().getResourceName(R.mipmap.ivy_cool_switch_on), icon.resourceName);
    }

    @Test
    public void destroyStopsSosAndReleasesCameraAndPlayer() {
        start();
        // SOS and alarm run together so that destroy must stop both.
        click(R.id.ivy_cool_btn_sos);
        click(R.id.ivy_cool_btn_flash);
        Camera camera = camera();
        MediaPlayer player = ReflectionHelpers.getField(activity, "mediaPlayer");
        Handler handler = ReflectionHelpers.getField(activity, "mHandler");
        // The SOS step is a Runnable posted on mHandler; it is pending while SOS runs.
        Runnable sos = ReflectionHelpers.getField(activity, "run_light_sos");
        assertTrue(handler.hasCallbacks(sos));

        // Destroy removes the pending SOS step and releases both camera and player.
        controller.pause().stop().destroy();
        assertFalse(handler.hasCallbacks(sos));
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void bootReceiverIsRegisteredForBootCompleted() {
        // Checks the manifest only: the first receiver matching BOOT_COMPLETED must be
        // BootBroadcastReceiver.
        assertEquals(BootBroadcastReceiver.class.getName(), application.getPackageManager()
                .queryBroadcastReceivers(new Intent(Intent.ACTION_BOOT_COMPLETED), 0).get(0).activityInfo.name);
    }
}
