/*
 * Process-wide singleton holding mutable public fields shared by the player, loaders and screens.
 * Any code reads and writes them directly, with no locking or change notice. getInstance creates
 * it lazily under a lock. Lists and strings start empty rather than null, so readers need no null
 * checks for them, unlike serverEntity and pendingIntent.
 */
package com.calnerel.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;

import com.calnerel.core.Song;
import com.calnerel.entity.AppConfig;
import com.calnerel.entity.AppMenuItem;
import com.calnerel.entity.ServerEntity;
import com.calnerel.entity.User;
import com.calnerel.entity.Version;

import java.util.ArrayList;
import java.util.List;

/**
 * 全局共享状态
 */
public class AppState {
    private static AppState instance;
    private static Typeface typeface;

    /** 当前播放列表 */
    public List<Song> playlist = new ArrayList<>();
    public List<Song> favoriteList = new ArrayList<>();
    public List<Song> historyList = new ArrayList<>();
    /** 在线播放列表 */
    public List<Song> playlists = new ArrayList<>();
    /**
     * AppInitializer's fallback points this, playlists and playlist at one list object, so a
     * change through one field shows in all three.
     */
    public List<Song> visiblePlaylists = new ArrayList<>();
    /** 内置的全部歌曲 */
    public List<Song> allSongs = new ArrayList<>();
    public List<Song> todaySongs = new ArrayList<>();
    public List<Song> localSongs = new ArrayList<>();
    public List<Song> recentNewsSongs = new ArrayList<>();
    public List<AppMenuItem> appMenuItems = new ArrayList<>();
    /** 今日应用 */
    public List<AppMenuItem> appList = new ArrayList<>();
    public List<String> favoriteApps = new ArrayList<>();
    public List<String> songAppNames = new ArrayList<>();
    public List<String> playlistApps = new ArrayList<>();

    /**
     * A default config exists from the start, so AppInitializer can read it even when the config
     * file fails to load.
     */
    public AppConfig appConfig = new AppConfig();
    /**
     * Null until set; CancellableFetchTask builds its request URLs from it.
     */
    public ServerEntity serverEntity;
    /** 服务器上的版本信息 */
    public Version recommendConfig = new Version();
    /**
     * A blank user has ID 0, which SyncManager reports as not signed in.
     */
    public User user = new User();
    public Intent pendingIntent;

    public String packageId = "";
    public String appName = "";
    /**
     * Empty means the default files; otherwise it holds a language that the config lists.
     */
    public String language = "";
    public String channel = "";
    public String timeZoneId = "";
    public String firstRunDate = "";
    /**
     * Comma-separated ids of lyrics already shown, kept in step with the displayedLRCs file by
     * CancellableFetchTask.
     */
    public String displayedLrcs = "";
    /**
     * Plain text of the last fetched lyric, used when it has no timed rows.
     */
    public String lyricFallback = "";
    public String playlistJson = "";
    public String userUrl = "";

    public int counter;
    public int currentSongIndex;
    public int daysSinceFirstRun;
    public int listSize;
    public int listSource;
    public int minsSinceStart;
    public int playlistState;
    public int playlistType;
    public int randomStartIndex;
    public int themeIndex;
    public int syncStatus;

    public boolean adsDisabled;
    public boolean debugMode;
    public boolean downloadsDisabled;
    public boolean favoritesFiltered;
    public boolean fullScreenDisplayed;
    public boolean isLocalList;
    public boolean localMode;
    public boolean menuShown;
    public boolean noAds;
    public boolean playing;
    public boolean playlistLoaded;
    public boolean ratedApp;
    public boolean reviewPending;
    public boolean settingsShown;
    public boolean showRatePrompt;
    public boolean skipLoad;

    public static synchronized AppState getInstance() {
        if (instance == null) instance = new AppState();
        return instance;
    }

    /** Logo 字体 */
    public static Typeface loadTypeface(Context context) {
        // Created once and cached for the process.
        if (typeface == null) typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD_ITALIC);
        return typeface;
    }
}
