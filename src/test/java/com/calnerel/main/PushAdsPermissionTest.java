/*
 * Robolectric tests that drive the app through AppHost to check push messages, ad slots, consent
 * by time zone and PermissionRequester's callbacks. push() hands a RemoteMessage to the messaging
 * service on a worker thread and returns the notification posted under id 0, while jobRan()
 * searches the captured log for the scheduled job's line. Most tests build their own AppHost, and
 * tearDown stops it and puts back the default time zone. AppState, NativeAdManager's ad list,
 * ShadowLog and ConsentInformation.updateRequests are static, so they keep their values from one
 * test to the next; the tests reset them or compare against a snapshot.
 */
package com.calnerel.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calnerel.entity.PermissionType;
import com.calnerel.service.MyFirebaseMessagingService;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.ump.ConsentInformation;
import com.google.firebase.messaging.RemoteMessage;
import com.minyue.pianosong.R;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import app.ads.NativeAdManager;

/**
 * Push messages (notification and job), the banner and native ad slots, the consent check by time
 * zone and PermissionRequester's outcomes.
 */
@RunWith(RobolectricTestRunner.class)
public class PushAdsPermissionTest {
    /**
     * The Robolectric application, whose shadows record posted notifications, started activities
     * and granted permissions.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read when the test object is built, before any test changes the default, so tearDown can
     * restore it; otherwise a later test would run in Paris or Tokyo.
     */
    final TimeZone zone = TimeZone.getDefault();
    /**
     * Stays null in tests that need no running app, which is why tearDown checks it.
     */
    AppHost host;

    @After
    public void tearDown() throws Exception {
        TimeZone.setDefault(zone);
        if (host != null) host.stop();
    }

    /** The messaging service's worker thread gets the message; the main looper runs meanwhile. */
    Notification push(RemoteMessage message) throws InterruptedException {
        // setupService builds the service and runs its creation lifecycle, so onMessageReceived
        // sees an initialised service.
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // If the message were handled on the main thread, the looper could not be advanced while
        // the handler waited on work posted to it.
        Thread worker = new Thread(() -> service.onMessageReceived(message));
        worker.start();
        while (worker.isAlive()) AppHost.run(100);
        // The assertions below need the service to post under id 0; if nothing was posted there,
        // this returns null.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
    }

    /**
     * True when any "MessageJobService" log line is exactly the job's message. The log gathers
     * lines across the whole test, so a caller that needs a fresh state clears it first.
     */
    static boolean jobRan() {
        return ShadowLog.getLogsForTag("MessageJobService").stream().anyMatch(log -> log.msg.equals("Performing scheduled job: my-job-tag"));
    }

    @Test
    public void pushedSongIsNotifiedAndPlaysWhenTapped() throws Exception {
        host = new AppHost();
        // The song is 20 long, and the duration asserted at the end is 20000, i.e. 20 × 1000.
        host.song("nocturne.mp3", 20);
        // The path matches the notification's image URL, so the service downloads this 80x40
        // picture.
        host.write("push/nocturne.jpg", AppHost.jpeg(Color.ORANGE, 80, 40));
        PlayerActivity activity = host.launch();
        AppHost.run(3000);
        // The data map carries the song to play (FileName, Title) and NewMarketUrl, which becomes
        // the data of an activity started after the tap.
        Notification notification = push(new RemoteMessage("push-server",
                Map.of("App", "PianoSong", "FileName", "nocturne.mp3", "Title", "Nocturne|Chopin", "NewMarketUrl", "http://www.musicserver.example/new.apk"),
                new RemoteMessage.Notification("New song", "Nocturne for you", Uri.parse("http://www.musicserver.example/push/nocturne.jpg"))));
        assertEquals("New song", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Nocturne for you", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The large icon is the message's image (80x40), scaled down to the notification's icon size.
        Bitmap icon = ((BitmapDrawable) notification.getLargeIcon().loadDrawable(app)).getBitmap();
        // The 80:40 source has a 2:1 ratio, so any scaling that keeps the aspect gives a width of
        // twice the height.
        assertEquals(icon.getWidth(), 2 * icon.getHeight());
        // A message that has data leads the service to schedule the job.
        assertTrue(jobRan());

        while (shadowOf(app).getNextStartedActivity() != null) ;
        notification.contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), tap.getComponent().getClassName());
        // The tap targets PlayerActivity, and it is delivered to the running instance with
        // newIntent instead of building a second activity.
        host.controller.newIntent(tap);
        assertEquals(Uri.parse("http://www.musicserver.example/new.apk"), shadowOf(app).getNextStartedActivity().getData());
        AppHost.run(3000);
        // After the intent is handled, the pushed song heads the playlist, is loaded with its
        // 20000 duration, and its Title is shown as the song title.
        assertEquals("nocturne.mp3", AppState.getInstance().playlist.get(0).getFileName());
        assertEquals(2, host.player.getPlayState());
        assertEquals(20000, host.player.getDuration());
        assertEquals("Nocturne|Chopin", ((TextView) activity.findViewById(R.id.songTitle)).getText().toString());
    }

    @Test
    public void notificationWithoutImageOrDataRunsNoJob() throws Exception {
        // Clears log lines from earlier tests, so an earlier job run cannot make jobRan() true
        // here.
        ShadowLog.clear();
        Notification notification = push(new RemoteMessage("push-server", Map.of(), new RemoteMessage.Notification("Hello", "No picture", null)));
        assertNull(notification.getLargeIcon());
        // With an empty data map, the content intent carries no "App" extra and therefore no song
        // to open.
        assertFalse(shadowOf(notification.contentIntent).getSavedIntent().hasExtra("App"));
        assertFalse(jobRan());
    }

    @Test
    public void bannersAndNativeAdsFillTheAdSlots() throws Exception {
        host = new AppHost();
        PlayerActivity player = host.launch();
        AppHost.run(3000);
        // The playlist button starts PlayListActivity for a result. Robolectric does not run that
        // start, so the activity is built from the recorded intent.
        player.findViewById(R.id.btnPlaylist).performClick();
        ShadowActivity.IntentForResult open = shadowOf(player).getNextStartedActivityForResult();
        ActivityController<PlayListActivity> playlist = Robolectric.buildActivity(PlayListActivity.class, open.intent).setup();
        ViewGroup playlistAds = playlist.get().findViewById(R.id.llAds);
        assertEquals(AppState.getInstance().appConfig.getBannerId(), ((AdView) playlistAds.getChildAt(0)).getAdUnitId());
        // Leaving the playlist screen loads the native ads the player shows on even song indices.
        playlist.pause();
        assertEquals(ResponseUtil.maxItems, NativeAdManager.Companion.getNativeAds().size());
        LinearLayout banner = player.findViewById(R.id.banner);
        // Each pass returns the playlist's result with request code 101 and a songIndex, then
        // presses Next. The slot must hold exactly one view: a banner after index 1, and after
        // index 2 a native ad taken from the manager's list.
        for (int index = 1; index <= 2; index++) {
            shadowOf(player).receiveResult(open.intent, 101, new Intent().putExtra("songIndex", index));
            player.findViewById(R.id.btnNext).performClick();
            AppHost.run(500);
            assertEquals(1, banner.getChildCount());
            if (index == 1) {
                assertEquals(AppState.getInstance().appConfig.getBannerId(), ((AdView) banner.getChildAt(0)).getAdUnitId());
            } else {
                NativeAdView ad = (NativeAdView) banner.getChildAt(0);
                assertTrue(NativeAdManager.Companion.getNativeAds().contains(ad.getNativeAd()));
                assertSame(ad.findViewById(R.id.contentad_headline), ad.getHeadlineView());
            }
        }
    }

    @Test
    public void consentIsAskedOutsideAsia() throws Exception {
        // updateRequests is a static counter that keeps earlier tests' requests, so the test
        // checks growth from this snapshot.
        int asked = ConsentInformation.updateRequests;
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
        host = new AppHost();
        host.launch();
        assertEquals(asked + 1, ConsentInformation.updateRequests);
        assertTrue(ShadowLog.getLogsForTag("MobileAds").size() > 0);
        // The Paris host is stopped before the second launch, so only the Tokyo launch could add a
        // request.
        host.stop();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        host = new AppHost();
        host.launch();
        // Still asked + 1: launching in Asia/Tokyo makes no further consent request.
        assertEquals(asked + 1, ConsentInformation.updateRequests);
    }

    @Test
    public void permissionRequesterReportsEachOutcome() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> outcomes = new ArrayList<>();
        PermissionRequester.PermissionCallback callback = new PermissionRequester.PermissionCallback() {
            public void onGranted() {
                outcomes.add("granted");
            }

            public void onDenied() {
                outcomes.add("denied");
            }
        };
        // With CAMERA already granted, create reports onGranted right away and asks for nothing.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        PermissionRequester.create(PermissionType.CAMERA, activity, callback);
        assertEquals(List.of("granted"), outcomes);

        String location = Manifest.permission.ACCESS_FINE_LOCATION;
        // LOCATION is not granted, so create asks for ACCESS_FINE_LOCATION. The recorded request
        // gives the request code that the callbacks below must match.
        PermissionRequester requester = PermissionRequester.create(PermissionType.LOCATION, activity, callback);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(location, asked.requestedPermissions[0]);
        int[] denied = {PackageManager.PERMISSION_DENIED};
        // A result with a different request code is ignored: no dialog appears and no callback
        // runs.
        requester.onRequestPermissionsResult(asked.requestCode + 1, asked.requestedPermissions, denied);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // When the rationale should be shown, a denial opens the PermssionDenied dialog. Its
        // negative button asks again (a new request object), and its positive button reports
        // onDenied.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(location, true);
        requester.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.PermssionDenied), shadowOf(rationale).getTitle().toString());
        click(rationale, AlertDialog.BUTTON_NEGATIVE);
        assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());
        assertEquals(location, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        requester.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("granted", "denied"), outcomes);

        // Without a rationale, a denial instead opens a dialog whose positive button starts the
        // app's details screen in system settings for this package.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(location, false);
        requester.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Unable to locate your position", shadowOf(settings).getTitle().toString());
        click(settings, AlertDialog.BUTTON_POSITIVE);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, open.getAction());
        assertEquals("package:" + app.getPackageName(), open.getDataString());

        // A granted result reports onGranted, making the third outcome.
        requester.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of("granted", "denied", "granted"), outcomes);

        // WRITE_SETTINGS is granted on the system's write-settings screen, then reported granted.
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        // MODE_DEFAULT leaves WRITE_SETTINGS not granted, so create opens the system's
        // write-settings screen for this package rather than a runtime request.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        // Removes the settings intent from the earlier step, so the next started activity read is
        // the write-settings one.
        shadowOf(activity).clearNextStartedActivities();
        PermissionRequester.create(PermissionType.WRITE_SETTINGS, activity, callback);
        Intent manage = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, manage.getAction());
        assertEquals("package:" + app.getPackageName(), manage.getDataString());
        // Once the op is MODE_ALLOWED, create calls onGranted directly without starting anything.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        PermissionRequester.create(PermissionType.WRITE_SETTINGS, activity, callback);
        assertEquals(List.of("granted", "denied", "granted", "granted"), outcomes);
    }

    /**
     * Idling the main looper after the click runs the messages the button's handler posts, such as
     * a new request or a started activity.
     */
    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
