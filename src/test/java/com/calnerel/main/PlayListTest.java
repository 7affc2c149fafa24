/*
 * Drives the playlist screen as a user would, from the app's start. The player's playlist button
 * starts PlayListActivity for a result, and the test builds that activity from the captured
 * intent. Picking a row finishes the screen with result 101, which pick forwards to the player so
 * the choice plays. The menu helper opens the screen's pop-up menu and returns the submenu, whose
 * entries narrow the song list to one app's category. Where the outcome varies, as with the song
 * playing at start or the today apps, expectations are read from AppState.
 */
package com.calnerel.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.calnerel.core.Song;
import com.minyue.pianosong.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The playlist screen from the app's start: list, pick, menus with their app submenus, search. */
@RunWith(RobolectricTestRunner.class)
public class PlayListTest {
    AppHost host;
    PlayerActivity player;
    /**
     * Kept by open so pick can answer the player's request with the list's result.
     */
    ShadowActivity.IntentForResult request;

    @After
    public void stop() throws Exception {
        host.stop();
    }

    void launch() {
        player = host.launch();
        // Five seconds of run time let start-up finish before the playlist screen is opened.
        AppHost.run(5000);
    }

    /** The player's playlist button, and the screen it starts. */
    PlayListActivity open() {
        player.findViewById(R.id.btnPlaylist).performClick();
        // The player starts the list screen for a result; the request is captured here to answer
        // it later.
        request = shadowOf(player).getNextStartedActivityForResult();
        return Robolectric.buildActivity(PlayListActivity.class, request.intent).setup().get();
    }

    /** Taps row i of the song list, hands the answer back to the player and lets it play. */
    void pick(PlayListActivity list, int i) {
        click(list.getListView(), i);
        // 101 is the code the screen finishes with after a pick; receiveResult then delivers the
        // screen's result intent to the player as the framework would.
        assertTrue(list.isFinishing());
        assertEquals(101, shadowOf(list).getResultCode());
        shadowOf(player).receiveResult(request.intent, 101, shadowOf(list).getResultIntent());
        // Three seconds let the picked song load and start.
        AppHost.run(3000);
    }

    static void click(ListView view, int i) {
        // performItemClick needs a row view, so one is bound from the adapter; position and id are
        // both i.
        view.performItemClick(view.getAdapter().getView(i, null, view), i, i);
    }

    static TextView title(ListView view, int i) {
        // Each call binds a fresh row, so colour and typeface reflect the adapter's state at that
        // moment.
        return view.getAdapter().getView(i, null, view).findViewById(R.id.songTitle);
    }

    static List<String> titles(ListView view) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) titles.add(title(view, i).getText().toString());
        return titles;
    }

    /** Opens the menu of the playlist screen if shown closed, taps entry i; answers the submenu. */
    static ListView menu(PlayListActivity list, int i) {
        ListView menu = list.findViewById(R.id.pop_ListView_1);
        // The menu opens through the screen's btnPlaylist, pressed only when the menu is not
        // shown, so an open menu is used as it is.
        if (menu.getVisibility() != View.VISIBLE) list.findViewById(R.id.btnPlaylist).performClick();
        click(menu, i);
        // The submenu is the latest popup window; in these tests entries 1, 2 and 3 are
        // favourites, history and today.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.popu_listView);
    }

    static List<String> items(ListView view) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) items.add(view.getAdapter().getItem(i).toString());
        return items;
    }

    @Test
    public void listsThePlayersSongsWithThePlayingOneMarkedAndPlaysThePick() throws Exception {
        host = new AppHost();
        launch();
        // The song playing after start is not fixed, so the pick is chosen against it.
        int playing = AppState.getInstance().currentSongIndex;
        int pick = playing == 2 ? 0 : 2; // a song other than the playing one
        PlayListActivity list = open();
        ListView songs = list.getListView();
        assertFalse(list.isFinishing());
        // Rows list the titles in order without the part after the bar.
        assertEquals(Arrays.asList("Moonlight", "Spring Waltz", "River Flows", "Canon"), titles(songs));
        View row = songs.getAdapter().getView(1, null, songs);
        // Row numbers count from 1, so row 1 shows 2.
        assertEquals("2", ((TextView) row.findViewById(R.id.songNumTextView)).getText().toString());
        assertEquals("Chopin", ((TextView) row.findViewById(R.id.songSubTitle)).getText().toString());
        for (int i = 0; i < 4; i++) {
            TextView title = title(songs, i);
            // Only the playing row is red, and only it is italic.
            assertEquals(i == playing, title.getCurrentTextColor() == Color.RED);
            assertEquals(i == playing, title.getTypeface() != null && title.getTypeface().getStyle() == Typeface.ITALIC);
        }

        pick(list, pick);
        // The pick's index comes back in the songIndex extra of the request intent.
        assertEquals(pick, request.intent.getIntExtra("songIndex", -1));
        assertEquals(pick == 2 ? "River Flows|Yiruma" : "Moonlight|Beethoven", ((TextView) player.findViewById(R.id.songTitle)).getText().toString());
        assertEquals(pick, AppState.getInstance().currentSongIndex);
        // 2 is the playing state, as in the playback tests.
        assertEquals(2, host.player.getPlayState());
    }

    @Test
    public void historyAndFavouriteSubmenusListTheAppsAndNarrowTheList() throws Exception {
        host = new AppHost();
        // River Flows becomes a DiZi song, Bamboo Wind, so the list holds songs of two apps.
        host.write("Product/app/PianoSong/PianoSong_Playlist_en.json", AppHost.SONGS.replace(
                "\"App\":\"PianoSong\",\"Title\":\"River Flows|Yiruma\",\"FileName\":\"river.mp3\"",
                "\"App\":\"DiZi\",\"Title\":\"Bamboo Wind|Flute\",\"FileName\":\"bamboo.mp3\""));
        // Its file goes under the DiZi folder, 30 s long at AppHost.BYTES_PER_MS bytes per
        // millisecond.
        host.write("Product/app/DiZi/mp3/bamboo.mp3", new byte[30000 * AppHost.BYTES_PER_MS]);
        launch();
        int start = AppState.getInstance().currentSongIndex;
        PlayListActivity list = open();
        click(list.findViewById(R.id.pop_ListView_1), 1);
        // With no favourites yet, entry 1 shows the empty-favourites alert and the four songs stay
        // listed.
        assertEquals(list.getString(R.string.text_favoriteisempty), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(4, list.getListView().getAdapter().getCount());
        // Plays Bamboo Wind (app DiZi) and Spring Waltz (PianoSong) and makes both favourites.
        pick(list, 2);
        player.findViewById(R.id.btnFavorite).performClick();
        // Previous from index 2 goes to Spring Waltz at index 1.
        player.findViewById(R.id.btnPrevious).performClick();
        AppHost.run(3000);
        player.findViewById(R.id.btnFavorite).performClick();
        AppHost.run(1000);

        list = open();
        ListView favourites = menu(list, 1);
        // DiZi's songs fall under Flute and PianoSong's under Piano, after All.
        assertEquals(Arrays.asList("All", "Flute", "Piano"), items(favourites));
        click(favourites, 2);
        // Narrowed lists add the category in brackets after two spaces.
        assertEquals(Arrays.asList("Spring Waltz  (Piano)"), titles(list.getListView()));
        click(menu(list, 1), 0);
        // Choosing All shows both favourites again.
        assertEquals(2, list.getListView().getAdapter().getCount());

        ListView history = menu(list, 2);
        assertEquals(Arrays.asList("All", "Flute", "Piano"), items(history));
        // the start song, Bamboo Wind and Spring Waltz
        assertEquals(new TreeSet<>(Arrays.asList(start, 1, 2)).size(), list.getListView().getAdapter().getCount());
        click(history, 1);
        assertEquals(Arrays.asList("Bamboo Wind  (Flute)"), titles(list.getListView()));
        // Spring Waltz plays; the pick from the narrowed list is played.
        pick(list, 0);
        // The player plays the song at row 0 of the narrowed list, not row 0 of the full list.
        assertEquals("Bamboo Wind|Flute", ((TextView) player.findViewById(R.id.songTitle)).getText().toString());
    }

    @Test
    public void todayListShowsTodaysSongsByApp() throws Exception {
        host = new AppHost();
        // A song of the playing list whose title names every app (the menu shows five of them, picked
        // at random): no match of the today list's filter.
        host.write("Product/app/PianoSong/PianoSong_Playlist_en.json", AppHost.SONGS.replace("Canon|Pachelbel", "Canon|Piano Flute Guzheng Erhu Pipa Violin"));
        launch();
        PlayListActivity list = open();
        AppState state = AppState.getInstance();
        // Entry 3 is today's music; its submenu holds All and then the categories of appList
        // entries 1 to 5 in order.
        ListView today = menu(list, 3);
        List<String> categories = items(today);
        assertEquals(6, categories.size());
        assertEquals("All", categories.get(0));
        for (int i = 1; i < 6; i++) assertEquals(state.appList.get(i).getCategory(), categories.get(i));
        click(today, 0);
        // Five of the six bundled apps, 12 songs in all.
        int count = state.todaySongs.size();
        // Only a lower bound is fixed, since which five apps are picked varies.
        assertTrue(count >= 9);
        assertEquals(count, list.getListView().getAdapter().getCount());
        for (int i = 0; i < count; i++) {
            // Each row begins with the title's part before the bar.
            assertTrue(title(list.getListView(), i).getText().toString().startsWith(state.todaySongs.get(i).getTitle().split("\\|")[0]));
        }

        int choice = 1;
        String app = state.appList.get(choice).getApp();
        // Entry 1 narrows the list to every today song of appList's first app and no other.
        click(menu(list, 3), choice);
        List<Song> shown = ((SongListAdapter) list.getListView().getAdapter()).getSongs();
        int ofApp = 0;
        for (Song song : state.todaySongs) if (song.getApp().equals(app)) ofApp++;
        assertEquals(ofApp, shown.size());
        for (Song song : shown) assertEquals(app, song.getApp());
    }

    @Test
    public void todayMenuIntentListsTodaysSongsOnce() throws Exception {
        host = new AppHost();
        launch();
        // The ShowTodayMenu extra makes the screen open on today's songs.
        Intent intent = new Intent(player, PlayListActivity.class).putExtra("ShowTodayMenu", true);
        PlayListActivity list = Robolectric.buildActivity(PlayListActivity.class, intent).setup().get();
        AppState state = AppState.getInstance();
        assertEquals(state.todaySongs, state.playlist);
        // The playlist is the today list itself, and the rows count each song once.
        assertEquals(state.todaySongs.size(), list.getListView().getAdapter().getCount());
    }

    @Test
    public void searchNarrowsToTheMatchesAndAnEmptyQueryRestoresTheList() throws Exception {
        host = new AppHost();
        launch();
        PlayListActivity list = open();
        SearchView search = list.findViewById(R.id.searchBox);
        assertEquals(View.VISIBLE, search.getVisibility());
        // The query is applied without submitting; upper case still matches.
        search.setQuery("SPRING", false);
        // Spring Waltz from the list, two from the bundled songs of all apps.
        assertEquals(new TreeSet<>(Arrays.asList("Spring Waltz  (Piano)", "Spring Morning  (Piano)", "White Snow in Spring  (Pipa)")),
                new TreeSet<>(titles(list.getListView())));
        search.setQuery("   ", false);
        // A query of spaces alone keeps the three matches rather than restoring the list.
        assertEquals(3, list.getListView().getAdapter().getCount());
        search.setQuery("", false);
        // Only an empty query brings back the four songs in their order.
        assertEquals(Arrays.asList("Moonlight", "Spring Waltz", "River Flows", "Canon"), titles(list.getListView()));
    }
}
