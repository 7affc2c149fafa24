/*
 * Checks the rules beneath the playlist screen without a full start-up. Each test writes the
 * fields it needs into AppState, then calls MenuData, PlayListActivity.searchSongs or
 * SongListAdapter and reads the outcome back. Results land either in AppState (appList,
 * favoriteApps, todaySongs) or on the screen and adapter. A new AppHost is made before each test
 * and stopped after it. Songs and menu items are built from JSON by the song and item helpers, and
 * results are compared as sets wherever order is not under test.
 */
package com.calnerel.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.calnerel.core.Song;
import com.calnerel.entity.AppConfig;
import com.calnerel.entity.AppMenuItem;
import com.calnerel.entity.MenuData;
import com.minyue.pianosong.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ads.NativeAdManager;

/** The rules under the playlist screen: MenuData's app lists and today's music, searchSongs, ad rows. */
@RunWith(RobolectricTestRunner.class)
public class PlayListRulesTest {
    /**
     * Built anew before each test and stopped after it, so whatever AppHost sets up is torn down
     * between tests.
     */
    AppHost host;
    /**
     * Fetched after the host is made; the tests assign the fields each call relies on, such as
     * appMenuItems, historyList and channel, and read results back from it.
     */
    AppState state;

    @Before
    public void start() throws Exception {
        host = new AppHost();
        state = AppState.getInstance();
    }

    @After
    public void stop() throws Exception {
        host.stop();
    }

    /**
     * Feeds the FileName of every song built here; it is static and never reset, so names keep
     * climbing across tests (f0.mp3, f1.mp3, ...) and no two songs share one.
     */
    static int files;

    /**
     * An empty appName gives a song with no app name, which the favourite test relies on to see
     * names filled in.
     */
    static Song song(String app, String title, int type, String appName) throws Exception {
        return new Song(new JSONObject().put("App", app).put("Title", title).put("Type", type)
                .put("AppName", appName).put("FileName", "f" + files++ + ".mp3"));
    }

    /**
     * Category is the name shown for the app key App; Type decides under which conditions
     * getApplistFromConfig offers the entry.
     */
    static AppMenuItem item(String category, String app, int type) throws Exception {
        return new AppMenuItem(new JSONObject().put("Category", category).put("App", app).put("Type", type));
    }

    /**
     * Duplicate titles collapse and order is ignored.
     */
    static Set<String> titles(List<Song> songs) {
        Set<String> titles = new HashSet<>();
        for (Song song : songs) titles.add(song.getTitle());
        return titles;
    }

    /**
     * Skips index 0, the All entry getApplistFromConfig always puts first, and gathers the rest as
     * a set; an empty list would make subList throw.
     */
    static Set<String> apps(List<AppMenuItem> items) {
        Set<String> apps = new HashSet<>();
        for (AppMenuItem item : items.subList(1, items.size())) apps.add(item.getApp());
        return apps;
    }

    @Test
    public void searchSongsMergesTheListWithBundledSongsUnderTheHideRules() throws Exception {
        // Status 1 is what keeps type 2 songs out of the first search.
        state.appConfig = new AppConfig(new JSONObject("{\"Status\":1}"));
        // Entries end with a semicolon; Bad Star then hides bundled songs whose title names it,
        // before or after the dash.
        state.recommendConfig.setNotGoodStar("Bad Star;");
        state.playlist = new ArrayList<>(Arrays.asList(song("P", "Moon River|a", 0, ""), song("P", "Bad Star - Moon Dance", 0, ""), song("P", "Sun", 0, "")));
        // Of these only Moon A and Tune survive the MOON search: Moon B is type 2, both Bad Star
        // titles are hidden, and Tune matches through its AppName Moonbeam Band.
        state.allSongs = new ArrayList<>(Arrays.asList(song("A", "Moon A", 0, ""), song("A", "Moon B", 2, ""),
                song("A", "Bad Star - Moon C", 0, ""), song("A", "Moon - Bad Star", 1, ""), song("V", "Tune", 1, "Moonbeam Band")));
        // Forty Tide songs, the first five hidden; they feed the 30-match cap checked at the end.
        for (int i = 0; i < 40; i++) state.allSongs.add(song("A", (i < 5 ? "Bad Star - Tide " : "Tide ") + i, 0, ""));
        PlayListActivity list = Robolectric.buildActivity(PlayListActivity.class).setup().get();

        // Status 1: type 2 is left out; a hidden artist or song name drops bundled songs, not the list's.
        list.searchSongs("MOON", state.allSongs);
        // The match ignores case; Sun has no match, while the list's own Bad Star - Moon Dance is
        // kept.
        assertEquals(new HashSet<>(Arrays.asList("Moon River|a", "Bad Star - Moon Dance", "Moon A", "Tune")), titles(list.searchResults));
        // With the channel set to chinastore the type 2 song Moon B is offered as well.
        state.channel = "chinastore";
        list.searchSongs("moon", state.allSongs);
        assertTrue(titles(list.searchResults).contains("Moon B"));
        // 30 matches at most, the 5 hidden ones among them.
        list.searchSongs("tide", state.allSongs);
        // Tide 0 to 29 fill the 30 slots; dropping Bad Star - Tide 0 to 4 leaves 25.
        assertEquals(25, list.searchResults.size());
    }

    @Test
    public void applistFromConfigOffersType2OnlyOnceTheLimitsAreMet() throws Exception {
        // Types 0 and 1 are offered at once, type 2 only under the conditions below, type 3 and
        // the entry with an empty category never.
        state.appMenuItems = Arrays.asList(item("A", "a", 0), item("B", "b", 1), item("C", "c", 2), item("D", "d", 3), item("", "e", 0));
        // Reaching ResponseUtil.adsDelay in the first argument is not enough while history is
        // below ResponseUtil.maxListsize, so c stays out.
        MenuData.getApplistFromConfig(ResponseUtil.adsDelay, 1);
        assertEquals("All", state.appList.get(0).getCategory());
        assertEquals("", state.appList.get(0).getApp());
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), apps(state.appList));
        // A history of maxListsize songs is the other half of the type 2 condition.
        for (int i = 0; i < ResponseUtil.maxListsize; i++) state.historyList.add(song("a", "h", 0, ""));
        // One below adsDelay keeps c out even with a full history.
        MenuData.getApplistFromConfig(ResponseUtil.adsDelay - 1, 1);
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), apps(state.appList));
        MenuData.getApplistFromConfig(ResponseUtil.adsDelay, 1);
        assertEquals(new HashSet<>(Arrays.asList("a", "b", "c")), apps(state.appList));
        state.historyList.clear();
        // Under the com.chinastore channel c is offered with an empty history and both arguments
        // zero.
        state.channel = "com.chinastore";
        MenuData.getApplistFromConfig(0, 0);
        assertEquals(new HashSet<>(Arrays.asList("a", "b", "c")), apps(state.appList));
        // Five at most after "all".
        state.appMenuItems = new ArrayList<>();
        for (int i = 0; i < 8; i++) state.appMenuItems.add(item("C" + i, "a" + i, 0));
        MenuData.getApplistFromConfig(0, 0);
        // Eight offered entries are cut to All plus five, six in all.
        assertEquals(6, state.appList.size());
    }

    @Test
    public void applistFromFavoriteNamesEachAppOnceAndFillsMissingNames() throws Exception {
        // Bee names app b and Ay names app a; app z has no menu entry.
        state.appMenuItems = Arrays.asList(item("Bee", "b", 0), item("Ay", "a", 0));
        state.favoriteList = new ArrayList<>(Arrays.asList(song("b", "1", 0, ""), song("a", "2", 0, "Ay"), song("z", "3", 0, ""), song("b", "4", 0, "")));
        state.historyList = new ArrayList<>(Arrays.asList(song("b", "5", 0, "Bee"), song("a", "6", 0, ""), song("b", "7", 0, "Bee")));
        // Apps a and b appear once each although they occur several times across favourites and
        // history; z, with no entry and no name, is left out, and Ay comes first though b is met
        // first.
        MenuData.getApplistFromFavorite();
        assertEquals(Arrays.asList("All", "Ay", "Bee"), state.favoriteApps);
        assertEquals(Arrays.asList("All", "Ay", "Bee"), state.songAppNames);
        // The names found are saved with the favourites.
        List<Song> saved = new Song().getFavoriteList();
        // Reading the favourites back from storage shows all four kept, and the one at index 1 now
        // carries the name Bee.
        assertEquals(4, saved.size());
        assertEquals("Bee", saved.get(1).getAppName());
    }

    @Test
    public void todayMusicTakesUpTo20SongsOfEachOfTheFiveApps() throws Exception {
        state.appMenuItems = Arrays.asList(item("A", "a", 0), item("B", "b", 0), item("C", "c", 0), item("D", "d", 0), item("E", "e", 0));
        state.todaySongs = new ArrayList<>(Arrays.asList(song("x", "kept", 0, "")));
        MenuData.getApplistFromConfig(0, 0);
        state.appList = state.appList.subList(0, 5);
        // With appList cut to All plus four apps, getTodayMusic returns nothing and leaves the
        // earlier todaySongs untouched, so five apps after All are needed.
        assertEquals(0, MenuData.getTodayMusic().size());
        assertEquals(1, state.todaySongs.size());

        // Rebuilding restores All plus the five apps.
        MenuData.getApplistFromConfig(0, 0);
        // App a gets 32 songs of types 0, 1 and 2 in turn, more than the 20 taken from one app.
        for (int i = 0; i < 32; i++) state.allSongs.add(song("a", "a" + i, i % 3, ""));
        state.allSongs.add(song("b", "b2", 2, ""));
        // App b gets one song of type 2 and one of type 1, and contributes one.
        state.allSongs.add(song("b", "b1", 1, ""));
        List<Song> today = MenuData.getTodayMusic();
        // 20 from a plus 1 from b; c, d and e have no songs.
        assertEquals(21, today.size());
        assertEquals(today, state.todaySongs);
        int at = 0;
        // Songs come in blocks, one app after another in appList order, so the walk advances at by
        // each app's expected count.
        for (AppMenuItem item : state.appList.subList(1, 6)) {
            int count = item.getApp().equals("a") ? 20 : item.getApp().equals("b") ? 1 : 0;
            for (int i = 0; i < count; i++) assertEquals(item.getApp(), today.get(at++).getApp());
        }
    }

    @Test
    public void adRowsSitWhereGetItemViewTypePutsThem() throws Exception {
        // Each row gives a song count, then the positions that must be ad rows (view type 1): 43
        // songs put ads at 26 and 42, 30 songs at 26 only, 10 songs at 9.
        int[][] cases = {{43, 26, 42}, {30, 26}, {10, 9}};
        for (int[] c : cases) {
            List<Song> songs = new ArrayList<>();
            for (int i = 0; i < c[0]; i++) songs.add(new Song());
            SongListAdapter adapter = new SongListAdapter(songs, RuntimeEnvironment.getApplication(), true);
            List<Integer> ads = new ArrayList<>();
            for (int i = 0; i < c[0]; i++) if (adapter.getItemViewType(i) == 1) ads.add(i);
            // Comparing the printed lists checks the positions and their order together.
            assertEquals(Arrays.toString(Arrays.copyOfRange(c, 1, c.length)), ads.toString());
            // Passing true here moves the ad to row 0 and makes row 26 a song row.
            adapter.setSongsWithAppName(songs, true);
            assertEquals(1, adapter.getItemViewType(0));
            assertEquals(0, adapter.getItemViewType(26));
            // An adapter without ads has song rows only.
            assertEquals(0, new SongListAdapter(songs, RuntimeEnvironment.getApplication(), false).getItemViewType(c[1]));
        }
    }

    @Test
    public void adRowBoundBeforeTheAdsLoadShowsTheAdOnceTheyHave() throws Exception {
        List<Song> songs = new ArrayList<>();
        // Ten songs, so row 9 is the ad row, as the previous test shows for ten.
        for (int i = 0; i < 10; i++) songs.add(song("PianoSong", "s" + i, 0, ""));
        SongListAdapter adapter = new SongListAdapter(songs, RuntimeEnvironment.getApplication(), true);
        NativeAdManager.Companion.getNativeAds().clear(); // a new process has none loaded
        ListView list = new ListView(RuntimeEnvironment.getApplication());
        // Bound while no ads are loaded, the row keeps its ad area hidden.
        View row = adapter.getView(9, null, list);
        assertEquals(View.GONE, row.findViewById(R.id.llAds).getVisibility());
        new NativeAdManager(RuntimeEnvironment.getApplication(), () -> { }).loadAds();
        // Rebinding returns the same convertView, so the row is updated in place and now shows its
        // ad area.
        assertSame(row, adapter.getView(9, row, list));
        assertEquals(View.VISIBLE, row.findViewById(R.id.llAds).getVisibility());
    }
}
