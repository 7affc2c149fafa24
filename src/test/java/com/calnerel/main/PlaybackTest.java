/*
 * Runs the whole app under AppHost and checks playback through the service's player, host.player,
 * from the player screen, the notification and the connectivity broadcast. Each test makes a new
 * AppHost, may seed files such as favourites, cached songs or a saved playlist, then launches and
 * waits for play state 2. In these tests state 2 is playing, 3 paused and 4 stopped, and the
 * repeat button steps the play mode through 0, 3 and 2. Helpers read the player's list as file
 * names and play counts from the history file. The connectivity helper swaps the shadowed active
 * network and broadcasts the change. The last test calls PlaylistRequest directly without the
 * screen.
 */
package com.calnerel.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calnerel.core.Song;
import com.calnerel.service.MLPlayService;
import com.google.gson.Gson;
import com.minyue.pianosong.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import app.request.PlaylistRequest;

/**
 * Playback from the app's start: the fetched playlist plays, the screen's and the notification's
 * controls act on the service's player, every play goes into the history, the lists follow the
 * network; then the rules these rest on: play modes at a song's end, the list's ends, the saved
 * and bundled playlists.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * File names of the playlist the test server hands out, in order.
     */
    static final List<String> FETCHED = List.of("moonlight.mp3", "spring.mp3", "river.mp3", "canon.mp3");
    AppHost host;
    PlayerActivity activity;
    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }


    void start() {
        activity = host.launch();
        // Waits up to 20 s for play state 2, then 1.5 s more so the position is past one second
        // when read.
        AppHost.until(() -> host.player.getPlayState() == 2, 20000);
        AppHost.run(1500);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    void click(View view) {
        view.performClick();
        // A second of run time after each click lets the service and the screen react.
        AppHost.run(1000);
    }

    int index() {
        return AppState.getInstance().currentSongIndex;
    }

    List<String> playerList() {
        List<Song> list = new ArrayList<>();
        // getPlaylist fills the list passed in; only file names are kept for comparison.
        host.player.getPlaylist(list);
        List<String> files = new ArrayList<>();
        for (Song song : list) files.add(song.getFileName());
        return files;
    }

    String playing() {
        // Relies on the player's list and AppState's currentSongIndex lining up.
        return playerList().get(index());
    }

    /** A song's play count in PlayHistorylist.json, 0 when it is not there. */
    static int historyCount(String fileName) {
        // Reads the saved history afresh on every call, so polling with AppHost.until sees each
        // new write.
        for (Song song : new Song().getHistoryList()) {
            if (song.getFileName().equals(fileName)) return song.getPlayCount();
        }
        return 0;
    }

    /** Puts a 20 s song file into the app's cache folder, where the player looks first. */
    void cache(String fileName) throws Exception {
        // 20000 ms times AppHost.BYTES_PER_MS bytes gives a 20 s file.
        Files.write(new File(Helper.getMainFolder() + fileName).toPath(), new byte[20000 * AppHost.BYTES_PER_MS]);
    }

    void connectivity(NetworkInfo info) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null NetworkInfo stands for no network.
        shadowOf(manager).setActiveNetworkInfo(info);
        // Broadcasting CONNECTIVITY_ACTION lets the app's receivers react, and half a second of
        // run time lets them finish.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.run(500);
    }

    @Test
    public void startPlaysFetchedSongWithTitleAndTimes() {
        start();
        assertEquals(2, host.player.getPlayState());
        assertEquals(FETCHED, playerList());
        Song song = AppState.getInstance().playlist.get(index());
        assertEquals(playing(), song.getFileName());
        assertEquals(song.getTitle(), text(R.id.songTitle));
        LocaleUtil format = new LocaleUtil();
        // The total label is the player's duration formatted by LocaleUtil.
        assertEquals(format.formatDuration(host.player.getDuration()), text(R.id.songTotalDurationLabel));
        // The time label follows the player every 10 ms.
        int position = host.player.getCurrentPosition();
        String shown = text(R.id.songCurrentDurationLabel);
        assertTrue(position > 1000);
        // The label may be one update behind, so the position 50 ms earlier is accepted too.
        assertTrue(shown, shown.equals(format.formatDuration(position)) || shown.equals(format.formatDuration(position - 50)));
    }

    @Test
    public void screenControlsActOnPlayer() {
        start();
        View play = activity.findViewById(R.id.btnPlay);
        click(play);
        assertEquals(3, host.player.getPlayState());
        int position = host.player.getCurrentPosition();
        AppHost.run(1000);
        // A further second leaves the position unchanged, so state 3 holds playback still.
        assertEquals(position, host.player.getCurrentPosition());
        click(play);
        assertEquals(2, host.player.getPlayState());
        assertTrue(host.player.getCurrentPosition() > position);

        int first = index();
        click(activity.findViewById(R.id.btnNext));
        // Next moves one along, wrapping from the fourth song to the first.
        assertEquals((first + 1) % 4, index());
        assertEquals(2, host.player.getPlayState());
        assertEquals(AppState.getInstance().playlist.get(index()).getTitle(), text(R.id.songTitle));
        click(activity.findViewById(R.id.btnPrevious));
        assertEquals(first, index());
        assertEquals(2, host.player.getPlayState());

        SeekBar bar = activity.findViewById(R.id.songProgressBar);
        bar.setProgress(20000);
        // Calling the listener's stop-tracking handler imitates the end of a drag, and seeking to
        // 20000 ms puts the player within the next second.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        AppHost.run(500);
        assertTrue(host.player.getCurrentPosition() >= 20000 && host.player.getCurrentPosition() < 21000);

        // The repeat button goes round: repeat one, shuffle, loop all.
        List<Integer> modes = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            click(activity.findViewById(R.id.btnRepeat));
            modes.add(host.player.getPlayMode());
        }
        // Three clicks come back to mode 2, the mode the player starts in.
        assertEquals(List.of(0, 3, 2), modes);
    }

    @Test
    public void notificationButtonsActOnPlayer() {
        start();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1 carries remote views; applying them gives buttons that can be clicked.
        View view = shadowOf(manager).getNotification(1).contentView.apply(app, null);
        String title = AppState.getInstance().playlist.get(index()).getTitle();
        assertTrue(((TextView) view.findViewById(R.id.play_notify_arts)).getText().toString().endsWith(title));
        int first = index();
        click(view.findViewById(R.id.play_notify_play));
        assertEquals(3, host.player.getPlayState());
        click(view.findViewById(R.id.play_notify_play));
        assertEquals(2, host.player.getPlayState());
        click(view.findViewById(R.id.play_notify_next));
        assertEquals((first + 1) % 4, index());
        assertEquals(2, host.player.getPlayState());
        click(view.findViewById(R.id.play_notify_pre));
        assertEquals(first, index());
        assertEquals(2, host.player.getPlayState());
        click(view.findViewById(R.id.play_notify_close));
        assertNull(shadowOf(manager).getNotification(1));
        // The close removes the notification and finishes the player screen.
        assertTrue(activity.isFinishing());
        // The close stops the service's player and leaves none of the player screen's receivers.
        assertEquals(4, host.player.getPlayState());
        int position = host.player.getCurrentPosition();
        AppHost.run(2000);
        assertEquals(position, host.player.getCurrentPosition());
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            // Checking the enclosing class catches inner and anonymous receivers declared inside
            // PlayerActivity.
            assertNotSame(PlayerActivity.class, receiver.getBroadcastReceiver().getClass().getEnclosingClass());
        }
    }

    @Test
    public void serviceDestroyedWithoutStopReleasesPlayerAndReceivers() {
        start();
        // onDestroy is called directly, without the stop path the notification's close takes.
        host.service.onDestroy();
        assertEquals(4, host.player.getPlayState());
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1));
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            assertNotSame(MLPlayService.class, receiver.getBroadcastReceiver().getClass().getEnclosingClass());
        }
    }

    @Test
    public void everyPlayCountsInHistory() {
        start();
        String first = playing();
        AppHost.until(() -> historyCount(first) == 1, 5000);
        click(activity.findViewById(R.id.btnNext));
        String second = playing();
        AppHost.until(() -> historyCount(second) == 1, 5000);
        click(activity.findViewById(R.id.btnPrevious));
        // Going back to the first song raises its count to 2.
        AppHost.until(() -> historyCount(first) == 2, 5000);
        assertEquals(2, historyCount(first));
        assertEquals(1, historyCount(second));
    }

    @Test
    public void networkLossPlaysHistoryAndReturnRestoresOnlineList() {
        start();
        String played = playing();
        AppHost.until(() -> historyCount(played) == 1, 5000);
        // The network present at start is kept to restore it later.
        NetworkInfo online = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        connectivity(null);
        // Offline with no favourites, the player's list is the history: the one song played so
        // far.
        assertEquals(List.of(played), playerList());
        // listSource 2 marks the history list; 1 and 0 appear below for favourites and the online
        // list.
        assertEquals(2, AppState.getInstance().listSource);
        assertEquals(app.getString(R.string.offlinemode), text(R.id.tv_status));
        // Losing the network also switches the server address to the backup.
        assertEquals("http://backup.musicserver.example/", AppState.getInstance().serverEntity.getServerURL());

        // The player takes the online list back after two minutes of online playback.
        AppState.getInstance().counter = 119;
        // With counter preset to 119, the return restores the fetched list within the half second
        // connectivity runs.
        connectivity(online);
        assertEquals(FETCHED, playerList());
        assertEquals(0, AppState.getInstance().listSource);
        assertEquals("", text(R.id.tv_status));
    }

    @Test
    public void offlineFavouritesWithCachedFilesPlayBeforeHistory() throws Exception {
        List<Song> favourites = new ArrayList<>();
        for (String name : new String[]{"a.mp3", "b.mp3", "c.mp3", "d.mp3", "e.mp3", "notcached.mp3"}) {
            Song song = new Song("PianoSong", name, name);
            song.setFavType(2);
            // Six favourites of favType 2; all but notcached.mp3 get a cached file.
            favourites.add(song);
            if (!name.startsWith("not")) cache(name);
        }
        // Written before start so the app finds it at launch.
        Helper.writeStringAsFile(new Gson().toJson(favourites), "Favorite.json");
        start();
        connectivity(null);
        List<String> list = playerList();
        assertEquals(5, list.size());
        assertTrue(list.containsAll(List.of("a.mp3", "b.mp3", "c.mp3", "d.mp3", "e.mp3")));
        // Only the five with cached files are offered, and listSource 1 marks the favourites list.
        assertEquals(1, AppState.getInstance().listSource);
    }

    @Test
    public void serverDownAtStartPlaysSavedPlaylist() throws Exception {
        cache("river.mp3");
        cache("canon.mp3");
        List<Song> saved = List.of(new Song("PianoSong", "river.mp3", "River"), new Song("PianoSong", "canon.mp3", "Canon"));
        // The saved PianoSong playlist names two songs whose files are cached.
        Helper.writeStringAsFile(new Gson().toJson(saved), "Playlist_PianoSong");
        // Stopping the test server before start leaves the saved list as the only source.
        host.server.stop();
        start();
        assertEquals(List.of("river.mp3", "canon.mp3"), playerList());
        assertEquals(2, host.player.getPlayState());
    }

    @Test
    public void songEndFollowsPlayModeAndListWrapsAtBothEnds() {
        start();
        // Loop all: the last song's end goes on to the first.
        host.player.playAt(3);
        AppHost.run(1000);
        // Seeking 200 ms before the end lets the song finish within the next second.
        host.player.seekTo(host.player.getDuration() - 200);
        AppHost.run(1000);
        assertEquals(0, index());
        assertEquals(2, host.player.getPlayState());
        // Previous from the first song wraps to the last.
        click(activity.findViewById(R.id.btnPrevious));
        assertEquals(3, index());
        click(activity.findViewById(R.id.btnNext));
        assertEquals(0, index());
        // Repeat one: the song starts again.
        click(activity.findViewById(R.id.btnRepeat));
        host.player.seekTo(host.player.getDuration() - 200);
        AppHost.run(1000);
        assertEquals(0, index());
        // A position under one second shows the same song started again.
        assertTrue(host.player.getCurrentPosition() < 1000);
        // Shuffle: next stays within the list.
        click(activity.findViewById(R.id.btnRepeat));
        // Shuffle has no fixed order, so only the range and the playing state are checked.
        for (int i = 0; i < 5; i++) {
            click(activity.findViewById(R.id.btnNext));
            assertTrue(index() >= 0 && index() < 4);
            assertEquals(2, host.player.getPlayState());
        }
    }

    @Test
    public void savedPlaylistNeedsContentElseBundledOne() {
        Helper.writeStringAsFile(new Gson().toJson(List.of(new Song("PianoSong", "river.mp3", "River"))), PlaylistRequest.playlistFileName);
        // A saved list with one song is returned as it is.
        assertEquals(1, new PlaylistRequest().loadSavedPlaylists(app).size());
        Helper.writeStringAsFile("[]", PlaylistRequest.playlistFileName);
        List<Song> bundled = new PlaylistRequest().loadSavedPlaylists(app);
        assertEquals("spring_morning.mp3", bundled.get(0).getFileName());
        // An empty saved list makes loadSavedPlaylists fall back to the bundled playlist: three
        // songs starting with spring_morning.mp3.
        assertEquals(3, bundled.size());
    }
}
