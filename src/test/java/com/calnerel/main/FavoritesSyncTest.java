/*
 * Drives the player screen through the favourite button, login and register, and the cloud sync
 * against AppHost's server, and also tests song downloads. Each test gets a new AppHost and a
 * launched app with 5 s of looper time, and stop runs afterwards. The app starts on a random song,
 * so expected file names are computed from the start index by songs(). Lists are compared as
 * sorted names, so the order of the server's answers does not matter.
 */
package com.calnerel.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calnerel.core.Song;
import com.calnerel.entity.User;
import com.minyue.pianosong.R;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Favourites (heart button), login/register and the cloud sync, from the player's start. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesSyncTest {
    /**
     * Same order as AppHost.SONGS; songs() uses it to turn a number of next-steps after the start
     * into a file name.
     */
    static final List<String> FILES = Arrays.asList("moonlight.mp3", "spring.mp3", "river.mp3", "canon.mp3");
    AppHost host;
    PlayerActivity player;
    int start;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        player = host.launch();
        AppHost.run(5000);
        // Read after the start, since every expected name depends on it.
        start = AppState.getInstance().currentSongIndex; // the app starts on a random song
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    void click(int id) {
        player.findViewById(id).performClick();
        // Gives the action 3 s of looper time for its network work.
        AppHost.run(3000);
    }

    /** The songs' file names in order of name (the server answers in its own order). */
    static List<String> names(List<Song> songs) {
        List<String> names = new ArrayList<>();
        for (Song song : songs) names.add(song.getFileName());
        // A null comparator sorts by natural String order.
        names.sort(null);
        return names;
    }

    /** AppHost's songs at these steps after the start song, in order of name. */
    List<String> songs(int... steps) {
        List<String> names = new ArrayList<>();
        // Wraps around the four songs: with start 3 and step 2, (3 + 2) % 4 = 1 gives spring.mp3.
        for (int step : steps) names.add(FILES.get((start + step) % 4));
        names.sort(null);
        return names;
    }

    static String message() {
        // Message of the most recently shown dialog; String.valueOf turns a null message into
        // "null".
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // A short run lets the button's handler post its work.
        AppHost.run(100);
    }

    /** Fills the login screen, presses login or register and waits for the server's answer. */
    static String submit(LoginActivity login, String email, String password, int button) {
        ((EditText) login.findViewById(R.id.loginEmail)).setText(email);
        ((EditText) login.findViewById(R.id.loginPassword)).setText(password);
        // The looper runs 3 s so the server's answer reaches the message view; an empty message
        // means success.
        login.findViewById(button).performClick();
        AppHost.run(3000);
        return ((TextView) login.findViewById(R.id.loginMessage)).getText().toString();
    }

    /** Opens the playlist screen from the player's button and picks "Cloud sync" in its menu. */
    PlayListActivity openPlaylistAndSync() {
        click(R.id.btnPlaylist);
        // Robolectric does not open started activities, so the screen is built from the intent the
        // player started.
        Intent intent = shadowOf(player).getNextStartedActivityForResult().intent;
        PlayListActivity playlist = Robolectric.buildActivity(PlayListActivity.class, intent).setup().get();
        AppHost.run(1000);
        ListView menu = playlist.findViewById(R.id.pop_ListView_1);
        List<String> items = new ArrayList<>();
        // The menu items are collected as text, so "Cloud sync" is found by its string and not by
        // position.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) items.add(String.valueOf(menu.getAdapter().getItem(i)));
        int sync = items.indexOf(player.getString(R.string.function_Sync));
        // performItemClick needs a row view, so the adapter builds one for the sync position.
        menu.performItemClick(menu.getAdapter().getView(sync, null, menu), sync, sync);
        AppHost.run(3000);
        return playlist;
    }

    static List<String> shown(PlayListActivity playlist) {
        ListAdapter adapter = ((ListView) playlist.findViewById(android.R.id.list)).getAdapter();
        List<Song> songs = new ArrayList<>();
        // The list's adapter items are cast to Song.
        for (int i = 0; i < adapter.getCount(); i++) songs.add((Song) adapter.getItem(i));
        return names(songs);
    }

    /**
     * Heart on two songs (a third only played), the cloud suggestion, register from it, the sync
     * from the player, unfavourite, then the playlist screen's sync brings the server's list back.
     */
    @Test
    public void favouriteThenSyncFromPlayerAndPlaylist() throws Exception {
        // The first tap favourites the start song. Tag 101 marks the heart as set and 100 as
        // unset.
        click(R.id.btnFavorite);
        assertEquals(player.getString(R.string.text_FavoriteSaved), ShadowToast.getTextOfLatestToast());
        assertEquals(songs(0), names(new Song().getFavoriteList()));
        assertEquals(101, player.findViewById(R.id.btnFavorite).getTag());
        // Moving to the next song shows an unset heart.
        click(R.id.btnNext);
        assertEquals(100, player.findViewById(R.id.btnFavorite).getTag());
        // Step 1 is only played, so it ends up in the history but not in the favourites; step 2 is
        // favourited.
        click(R.id.btnNext);
        click(R.id.btnFavorite);
        assertEquals(songs(0, 2), names(new Song().getFavoriteList()));
        // The second favourite brings up the suggestion to use the cloud.
        assertEquals(player.getString(R.string.suggest_usecloud), message());

        // The suggestion's button: no password yet, so the login screen, then the sync
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
        // With no password saved, the neutral button opens the login screen for a result.
        ShadowActivity.IntentForResult started = shadowOf(player).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started.intent).setup().get();
        // Registering succeeds (empty message), and the screen finishes with RESULT_OK.
        assertEquals("", submit(login, "anna@example.org", "secret", R.id.btnRegister));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(login.isFinishing());
        // The result is handed to the player by hand, and the player then runs the sync.
        shadowOf(player).receiveResult(started.intent, Activity.RESULT_OK, null);
        AppHost.run(3000);
        assertEquals(player.getString(R.string.syncsuccess), ShadowToast.getTextOfLatestToast());
        // the favourite was downloaded into the cache folder
        assertTrue(new File(Helper.getMainFolder(), songs(0).get(0)).isFile());
        // After the sync, the shared state holds the two favourites and all three played songs.
        AppState state = AppState.getInstance();
        assertEquals(songs(0, 2), names(state.favoriteList));
        assertEquals(songs(0, 1, 2), names(state.historyList));
        assertEquals(songs(0, 1, 2), names(new Song().getHistoryList()));

        // A second tap removes the playing song
        click(R.id.btnFavorite);
        // Removing the favourite is stored locally and the heart is shown unset.
        assertEquals(player.getString(R.string.text_FavoriteCancelled), ShadowToast.getTextOfLatestToast());
        assertEquals(songs(0), names(new Song().getFavoriteList()));
        assertEquals(100, player.findViewById(R.id.btnFavorite).getTag());

        // Logged in: the playlist screen syncs at once; the server's list holds the removed song again
        PlayListActivity playlist = openPlaylistAndSync();
        // Already logged in, so no login screen: the sync runs and its dialog reports success.
        assertEquals(player.getString(R.string.syncsuccess), message());
        // The removal was not sent to the server, so the server's two-song list comes back into
        // the screen, the stored favourites and the service's playlist.
        assertEquals(songs(0, 2), shown(playlist));
        assertEquals(songs(0, 2), names(new Song().getFavoriteList()));
        List<Song> playing = new ArrayList<>();
        // getPlaylist fills the list passed to it.
        host.player.getPlaylist(playing);
        assertEquals(songs(0, 2), names(playing));

        // Offline the heart refuses
        ConnectivityManager network = (ConnectivityManager) player.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see the phone as offline.
        shadowOf(network).setActiveNetworkInfo(null);
        click(R.id.btnFavorite);
        assertEquals(player.getString(R.string.offlinecannotunfavorite), ShadowToast.getTextOfLatestToast());
        // The refused tap leaves the favourites unchanged.
        assertEquals(songs(0, 2), names(new Song().getFavoriteList()));
    }

    /**
     * The playlist screen's sync without a password: its explanation, the login screen, the
     * server's refusals (unknown email, wrong password, email taken), and the sync on RESULT_OK.
     */
    @Test
    public void loginFromPlaylistScreen() throws Exception {
        // One favourite, so the later sync has a song to send.
        click(R.id.btnFavorite);
        PlayListActivity playlist = openPlaylistAndSync();
        // Not logged in, so the sync shows its explanation first.
        assertEquals(player.getString(R.string.syncinfo), message());
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult started = shadowOf(playlist).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started.intent).setup().get();
        String failed = player.getString(R.string.loginfailed);
        // Logging in with an email the server does not know fails.
        assertEquals(failed, submit(login, "ben@example.org", "pw1", R.id.btnLogin));
        // Registering that email succeeds and finishes the screen.
        assertEquals("", submit(login, "ben@example.org", "pw1", R.id.btnRegister));
        assertTrue(login.isFinishing());

        // A second login screen is built from the same intent.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class, started.intent).setup().get();
        // Emails are compared regardless of case: a different case is refused as already taken.
        assertEquals(player.getString(R.string.msg_userexists), submit(again, "Ben@Example.org", "pw2", R.id.btnRegister));
        assertEquals(failed, submit(again, "ben@example.org", "pw2", R.id.btnLogin));
        // A failed login keeps the screen open.
        assertFalse(again.isFinishing());
        assertEquals("", submit(again, "ben@example.org", "pw1", R.id.btnLogin));
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        // The logged-in user is kept in AppState and saved for the next start.
        assertEquals("ben@example.org", AppState.getInstance().user.getEmail());
        // the next start reads the user UserRequest saved
        assertEquals("ben@example.org", new User().getUser().getEmail());

        // RESULT_OK makes the playlist screen run the sync it had put off.
        shadowOf(playlist).receiveResult(started.intent, Activity.RESULT_OK, null);
        AppHost.run(3000);
        assertEquals(player.getString(R.string.syncsuccess), message());
        // The server's list holds the one favourite.
        assertEquals(songs(0), shown(playlist));
    }

    /** The song download under the heart: a URL whose Base64 holds a "/", then a transfer that breaks off. */
    @Test
    public void songDownloadsWhateverItsUrlAndAfterABrokenTransfer() throws Exception {
        // The server serves 1000 zero bytes under this name.
        host.write("Product/app/PianoSong/mp3/prelude.mp3", new byte[1000]);
        // The "?" at a third place of the URL makes a "/" in its Base64.
        player.downloadFile("http://www.musicserver.example/Product/app/PianoSong/mp3/prelude.mp3?v=2", "prelude.mp3");
        // Checked at once without running the looper, so downloadFile completes the download
        // before it returns.
        assertEquals(1000, new File(Helper.getMainFolder(), "prelude.mp3").length());

        // A line that breaks off after 100 of the song's 1000 bytes until it is made whole.
        AtomicBoolean whole = new AtomicBoolean();
        // Port 0 picks a free port, and the socket listens only on loopback.
        ServerSocket cut = new ServerSocket(0, 2, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (true) {
                // Connections are answered one at a time.
                try (Socket socket = cut.accept()) {
                    // The flag is read when a connection is accepted, so a change during a
                    // transfer applies from the next connection on.
                    boolean full = whole.get();
                    // The request is read once and ignored.
                    socket.getInputStream().read(new byte[4096]);
                    OutputStream out = socket.getOutputStream();
                    // The header always promises 1000 bytes, so 100 bytes make a transfer that
                    // ends short.
                    out.write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\nConnection: close\r\n\r\n".getBytes());
                    out.write(new byte[full ? 1000 : 100]);
                    out.flush();
                    if (!full) {
                        Thread.sleep(300);
                        // After a pause, linger 0 makes the close send a reset instead of a normal
                        // close.
                        socket.setSoLinger(true, 0);
                    }
                } catch (Exception e) {
                    // Any error ends the thread, including the one accept throws once the socket
                    // is closed.
                    return;
                }
            }
        }).start();
        String url = "http://127.0.0.1:" + cut.getLocalPort() + "/cut.mp3";
        player.downloadFile(url, "cut.mp3");
        // A broken transfer leaves no file under the song's name.
        assertFalse(new File(Helper.getMainFolder(), "cut.mp3").exists());
        whole.set(true);
        player.downloadFile(url, "cut.mp3");
        // Closing makes the pending accept throw, which ends the server thread.
        cut.close();
        assertEquals(1000, new File(Helper.getMainFolder(), "cut.mp3").length());
    }
}
