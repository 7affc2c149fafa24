/*
 * Exercises PlayerActivity's more menu, its submenus, and the screens and dialogs they open. start
 * launches the app through AppHost, runs 5000 ms of clock and clears the recorded alert dialogs.
 * The helpers open the menu by clicking the more button and then a label in pop_ListView_1. They
 * read a submenu from the newest popup window and compare entries against the app's string arrays.
 * Tests then follow the intents, activity results and dialogs that Robolectric records, and read
 * the player's state back from host.player.
 */
package com.calnerel.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.calnerel.core.Song;
import com.calnerel.entity.PrefKeys;
import com.calnerel.service.MLPlayService;
import com.minyue.pianosong.R;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

/** The player's more menu, its submenus and screens, and the back key and support button. */
@RunWith(RobolectricTestRunner.class)
public class MoreMenuTest {
    AppHost host;
    PlayerActivity activity;

    @Before
    public void start() throws Exception {
        host = new AppHost();
        activity = host.launch();
        AppHost.run(5000);
        // The reset leaves getLatestAlertDialog to report only dialogs raised by the test itself.
        ShadowAlertDialog.reset();
    }

    @After
    public void stop() throws Exception {
        host.stop();
    }

    /**
     * Entries are read through the adapter's toString, in adapter order.
     */
    static List<String> items(ListView list) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) items.add(list.getAdapter().getItem(i).toString());
        return items;
    }

    static void click(ListView list, String label) {
        // A missing label fails with the whole entry list. Otherwise the row is clicked with a
        // view built by the adapter, and both position and id are the index.
        int i = items(list).indexOf(label);
        if (i < 0) fail(label + " not in " + items(list));
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    ListView moreList() {
        return activity.findViewById(R.id.pop_ListView_1);
    }

    void menu(int label) {
        activity.findViewById(R.id.btnShowMoreSpinner).performClick();
        click(moreList(), activity.getString(label));
    }

    ListView submenu(int label) {
        menu(label);
        // The submenu is the newest popup window recorded for the application, and its list is
        // popu_listView.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.popu_listView);
    }

    List<String> strings(int array) {
        return new ArrayList<>(Arrays.asList(activity.getResources().getStringArray(array)));
    }

    String title() {
        return ((TextView) activity.findViewById(R.id.songTitle)).getText().toString();
    }

    @Test
    public void menuEntriesFollowUsageAndNetwork() {
        AppState state = AppState.getInstance();
        // Day 0, no favourites: all but the last entry; "other" without the store entry.
        List<String> all = strings(R.array.morefunctions);
        assertEquals(all.subList(0, all.size() - 1), items(moreList()));
        List<String> others = strings(R.array.others);
        assertEquals(others.subList(0, others.size() - 1), items(submenu(R.string.function_other)));
        // After a day with more than 3 favourites: rate and the store entry too, each opening the store.
        activity.installDays = 1;
        for (int i = 0; i < 4; i++) state.favoriteList.add(new Song("PianoSong", "f" + i + ".mp3", "F" + i));
        activity.loadMoreMenu();
        assertEquals(all, items(moreList()));
        ListView other = submenu(R.string.function_other);
        assertEquals(others, items(other));
        click(other, others.get(3));
        // The fourth "other" entry opens a store search for recommendConfig's target.
        assertEquals("market://search?q=" + state.recommendConfig.getRecommandTo(), shadowOf(activity).getNextStartedActivity().getDataString());
        menu(R.string.function_zan);
        assertEquals("market://details?id=com.minyue.pianosong", shadowOf(activity).getNextStartedActivity().getDataString());
        // The rate entry opens the app's store page and also records the app as reviewed.
        assertTrue(activity.isReviewed());
        // Offline: the offline menu.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // The connectivity broadcast, with no active network, makes the activity switch to the
        // offline array within 200 ms.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.run(200);
        List<String> offline = strings(R.array.morefunctions_offline);
        // The favourites not stored on the phone are dropped offline.
        assertEquals(offline.subList(0, offline.size() - 1), items(moreList()));
    }

    @Test
    public void sleepTimerPausesAfterTheChosenMinutes() {
        // The timer screen is started for a result. The test builds it from that intent, picks row
        // 0 and hands the result back by hand. The tip message confirms the choice was 1 minute.
        menu(R.string.function_timerStop);
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        TimerStopActivity timer = Robolectric.buildActivity(TimerStopActivity.class, started.intent).setup().get();
        ListView list = timer.findViewById(R.id.timerList);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertTrue(timer.isFinishing());
        shadowOf(activity).receiveResult(started.intent, shadowOf(timer).getResultCode(), shadowOf(timer).getResultIntent());
        assertEquals(activity.getString(R.string.tip_stop_timing, 1), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // At 58 s the player still reports state 2, and by about 60.5 s it reports 3.
        AppHost.run(58000);
        assertEquals(2, host.player.getPlayState());
        AppHost.run(2500);
        assertEquals(3, host.player.getPlayState());
    }

    @Test
    public void ringtoneIsCutFromTheDownloadedSong() throws Exception {
        // The title names the playlist song whose file is cut later.
        String name = title();
        menu(R.string.function_createRingtone);
        // Not local yet: downloaded first, with the hint.
        assertEquals(activity.getString(R.string.text_favoritefirst), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Without a local file no cut screen starts. The download runs first.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        Song song = null;
        for (Song s : AppState.getInstance().playlist) if (s.getTitle().equals(name)) song = s;
        File local = new File(Helper.getMainFolder() + song.getFileName());
        // Waits up to 10 s of clock for the file in the main folder, then 500 ms more.
        AppHost.until(local::exists, 10000);
        AppHost.run(500);
        menu(R.string.function_createRingtone);
        // The player reports state 3 while the cut screen is requested, and state 2 again after
        // the OK result.
        assertEquals(3, host.player.getPlayState());
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FileCutActivity.class.getName(), started.intent.getComponent().getClassName());
        FileCutActivity cut = Robolectric.buildActivity(FileCutActivity.class, started.intent).setup().get();
        cut.findViewById(R.id.btnCutSave).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(cut).getResultCode());
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE);
        assertNotNull(ringtone);
        byte[] whole = Files.readAllBytes(local.toPath());
        // The expected bytes assume 16000 bytes per second. length / 16000 gives the seconds, and
        // length * 30 / seconds gives 30 s of bytes: a 960000-byte file is 60 s, so 480000 bytes.
        try (InputStream in = activity.getContentResolver().openInputStream(ringtone)) {
            // The first 30 seconds of the song's file.
            assertArrayEquals(Arrays.copyOf(whole, whole.length * 30 / (whole.length / 16000)), in.readAllBytes());
        }
        // The ringtone count kept in preferences rises to 1.
        assertEquals(1, new Helper(activity).loadIntData(PrefKeys.RINGTONE_COUNT));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        AppHost.run(500);
        assertEquals(2, host.player.getPlayState());
    }

    @Test
    public void todaysMusicPlaysThePickedSong() throws Exception {
        // Every song gets a local file of 30 × 16000 bytes, so a picked song plays without a
        // download.
        for (Song s : AppState.getInstance().allSongs) host.write("Product/app/" + s.getApp() + "/mp3/" + s.getFileName(), new byte[30 * 16000]);
        // The first song's artist is blocked: its entry leaves the menu, each other one plays its own song.
        AppState state = AppState.getInstance();
        // The part of the title before "-" is blocked as the artist.
        state.recommendConfig.setNotGoodStar(state.todaySongs.get(0).getTitle().split("-")[0].trim());
        activity.loadMoreMenu();
        ListView today = submenu(R.string.function_todaymusic);
        // Entries show the title only up to "|".
        assertFalse(items(today).contains(state.todaySongs.get(0).getTitle().split("\\|")[0]));
        String picked = items(today).get(2);
        click(today, picked);
        AppHost.run(1000);
        assertEquals(picked, title().split("\\|")[0]);
        assertEquals(2, host.player.getPlayState());
    }

    @Test
    public void otherEntriesStartTheirIntents() {
        AppState state = AppState.getInstance();
        // The first two entries view URLs. The third shares the app through ACTION_SEND, which
        // null marks here.
        String[] expected = {"market://search?q=" + state.recommendConfig.getRelatedApp(), "https://www.music-home.example", null};
        for (int i = 0; i < 3; i++) {
            // The submenu is reopened every round, so each click goes to a freshly built popup
            // list.
            ListView other = submenu(R.string.function_other);
            click(other, items(other).get(i));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (expected[i] != null) {
                assertEquals(Intent.ACTION_VIEW, intent.getAction());
                assertEquals(expected[i], intent.getDataString());
            } else {
                assertEquals(Intent.ACTION_SEND, intent.getAction());
                assertTrue(intent.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=com.minyue.pianosong"));
            }
        }
    }

    List<String> shownMessages() {
        List<String> messages = new ArrayList<>();
        // Collects the message of every AlertDialog shown since the last reset, in show order,
        // with String.valueOf turning a missing message into "null".
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog) messages.add(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
        }
        return messages;
    }

    AlertDialog versionDialog(String version, boolean forced) throws Exception {
        // Another app's entry comes first, with version 9, so only the entry with this app's id
        // decides the outcome. ForeUpdate and NewURL shape the dialog.
        host.write("android/versions2020.json", "[{\"App\":\"Other\",\"AppID\":\"com.other\",\"Version\":\"9\"},{\"App\":\"PianoSong\",\"AppID\":\"com.minyue.pianosong\","
                + "\"Version\":\"" + version + "\",\"ForeUpdate\":" + forced + ",\"NewURL\":\"http://www.musicserver.example/app.apk\"}]");
        // After the reset the returned dialog is the one this check raised, or null if it raised
        // none.
        ShadowDialog.reset();
        new app.request.VersionRequest(activity, activity).requestAppVersion();
        AppHost.run(1000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void versionCheckOffersTheUpdate() throws Exception {
        // The server's version equals the app's (1): no update dialog at the start.
        assertFalse(shownMessages().contains(activity.getString(R.string.newversionfound)));
        // Equal versions raise no dialog.
        assertNull(versionDialog("1", false));
        AlertDialog dialog = versionDialog("2", false);
        assertEquals(activity.getString(R.string.newversionfound), shadowOf(dialog).getMessage());
        // An optional update can be cancelled. The forced one below uses the datedversion text and
        // cannot.
        assertTrue(shadowOf(dialog).isCancelable());
        dialog = versionDialog("2", true);
        assertEquals(activity.getString(R.string.datedversion), shadowOf(dialog).getMessage());
        assertFalse(shadowOf(dialog).isCancelable());
        // Accepting opens NewURL, stops MLPlayService and kills the process.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(100);
        assertEquals("http://www.musicserver.example/app.apk", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(MLPlayService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void backKeyAsksBeforeExiting() {
        // Back raises an exit dialog. Its neutral button opens a store search and keeps the
        // process alive, and its positive button kills it.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppHost.run(100);
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("market://search?q="));
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(100);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void supportButtonSendsTheDiagnostics() throws Exception {
        // On the install day, and on a start days later, when the player picks a random background.
        for (int day : new int[]{0, 3}) {
            if (day > 0) {
                // The old activity is torn down and the host stopped. FirstRunDate moves back 3 ×
                // 86400000 ms, and a new host launches as a start three days later.
                host.controller.pause().stop().destroy();
                host.stop();
                new Helper(activity).saveLongData("FirstRunDate", System.currentTimeMillis() - day * 86_400_000L);
                host = new AppHost();
                activity = host.launch();
                AppHost.run(5000);
            }
            // btnRemoveAds sends the diagnostics through a chooser that wraps an ACTION_SEND
            // intent.
            activity.findViewById(R.id.btnRemoveAds).performClick();
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            String text = send.getStringExtra(Intent.EXTRA_TEXT);
            // The text starts with the server URL and carries the package, a ringtone count of 0
            // and the favourite count on a line of its own.
            assertTrue(text, text.startsWith(AppState.getInstance().serverEntity.getServerURL()));
            assertTrue(text, text.contains("com.minyue.pianosong") && text.contains("Ringtone Count:0"));
            assertTrue(text, text.contains("\nFavorite Count:" + AppState.getInstance().favoriteList.size() + "\n"));
        }
    }
}
