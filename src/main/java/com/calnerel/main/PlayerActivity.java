package com.calnerel.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.calnerel.core.AppInitializer;
import com.calnerel.core.Song;
import com.calnerel.core.SyncManager;
import com.calnerel.entity.AppConfig;
import com.calnerel.entity.AppMenuItem;
import com.calnerel.entity.CachedList;
import com.calnerel.entity.MenuData;
import com.calnerel.entity.PrefKeys;
import com.calnerel.entity.REMusicInfo;
import com.calnerel.entity.RequestType;
import com.calnerel.entity.ServerEntity;
import com.calnerel.entity.ThemeEntity;
import com.calnerel.entity.User;
import com.calnerel.lyric.RELyricView;
import com.minyue.pianosong.R;

import network.ResponseCallback;

import sync.SyncCallback;

import anim.FlyAnimator;

import app.ads.BannerAdManager;
import app.ads.ConsentManager;
import app.ads.InterstitialAdManager;
import app.ads.NativeAdManager;
import app.ads.RewardedAdManager;

import lyric.LrcRow;

import playback.MusicPlayer;
import playback.PlayState;
import playback.PlayerManager;

import preference.PreferenceHelper;

import app.request.FavoritesRequest;
import app.request.PlaylistRequest;
import app.request.VersionRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 播放器主界面
 */
public class PlayerActivity extends Activity implements MediaPlayer.OnBufferingUpdateListener, ResponseCallback,
        ComponentCallbacks, SyncCallback, ResponseUtil.NeutralClickListener {

    /** 缓冲进度广播 Action 名称 */
    public static final String bufferStateAction = ResponseUtil.bufferStateAction;

    /**
     * Song on screen. PlayStateReceiver replaces it whenever a state broadcast carries a MusicData
     * bundle. onPrepareState, loadLyrics and the favorite and ringtone paths all read it, so they
     * expect such a broadcast to have arrived first.
     */
    Song currentSong;
    /** 更多功能菜单列表 */
    private ListView moreFunctionsList;
    /**
     * Second-level popup holding popupListView. It opens beside moreFunctionsList for the
     * today's-music, news and "other" entries and is closed through dismissPopups, which every
     * submenu tap ends with.
     */
    private PopupWindow moreFunctionsPopup;
    /** 弹出的菜单列表 */
    private ListView popupListView;
    private ImageView playButton;
    private ImageView nextButton;
    private ImageView previousButton;
    private ImageView playlistButton;
    private ImageView repeatButton;
    private SeekBar progressBar;
    private TextView titleLabel;
    private TextView currentTimeText;
    private FrameLayout adContainer;
    private TextView totalTimeText;
    /**
     * Used only for formatDuration in progressRunnable, which turns millisecond positions into the
     * two time labels.
     */
    private LocaleUtil uiHelper;
    /** 音频播放管理器 */
    private PlayerManager playerController;
    private AdView bannerAd;
    /**
     * Registered in onCreate for musicStateAction and removed in unregisterAll. The playback side
     * uses it to tell this screen about preparing, playing, exit and invalid-file states.
     */
    private PlayStateReceiver stateReceiver;
    private TextView statusText2;
    private PrepareBufferReceiver prepareReceiver;
    private TextView lyricText;
    private TextView supportText;
    private ImageView favoriteButton;
    private ImageView backgroundImage; // 背景图片显示组件
    private ProgressDialog progressDialog;
    private ImageView moreButton;
    public TextView statusText;
    private Map<String, CachedList> lyricsCache;
    // 定时器（Timer类）
    Timer progressTimer;
    private List<CachedList> cachedLyrics;
    Helper helper;
    private CachedList currentLyrics;
    LinearLayout bannerLayout;
    SharedPreferences prefs;
    private RELyricView lyricView;
    RelativeLayout mainLayout;
    String[] themeImages;
    private String updateUrl;
    /**
     * Lyric fetch started by loadLyrics on a separate thread. loadLyrics cancels and drops the
     * previous fetch before making a new one, so this field holds at most the latest fetch.
     */
    private CancellableFetchTask lrcTask;
    private REMusicInfo musicInfo;
    /**
     * Whole days since the first run, from helper.readFirstRunDate. After day 5 it widens the
     * random start range, and from day 1 it unlocks the last menu entries. Once above 0, it also
     * triggers a random background at startup through appState.daysSinceFirstRun.
     */
    int installDays;
    AudioManager audioManager;
    Integer versionCode;
    private FirebaseAnalytics analytics;
    PlayState playState;
    private long startOffset;
    private long endOffset;
    private File tempFile;
    /**
     * True while a download thread runs, and startDownload refuses to start another while it is
     * set. downloadFile clears it on each exit, and onSuccess and onError clear it too, so
     * startDownload launches at most one download at a time.
     */
    boolean downloading;
    private NetworkChangeReceiver connectivityReceiver;
    private final String tag = "PlayerActivity";
    private final int refreshLimit = 60;
    AppState appState = AppState.getInstance();
    String downloadIdKey = "DOWNLOAD_ID";
    boolean noAds = false;
    boolean playing = false;
    String tagName = "PlayerActivity";
    int sessionCount = 0;
    Integer tickCount = 0;
    /**
     * True from onPause until onResume. tick() and the rating check in progressRunnable skip their
     * work while it is set, so time in the background does not advance appState.counter.
     */
    boolean paused = false;
    /**
     * Taken from AppState when the activity object is built. initServices copies it again after
     * AppInitializer runs, so both paths read the config present at that moment.
     */
    AppConfig appConfig = appState.appConfig;
    /**
     * Track length, read from the controller in onPlayStart. It sets the seek bar maximum, the
     * total-time label, the timing handed to the lyric list and the rating window, and loadLyrics
     * turns it into seconds.
     */
    long durationMs = 0L;
    /** 是否已弹出评分提示 */
    boolean reviewShown = false;
    String websiteUrl = "";
    int themeStyle = 0;
    String failedImageUrl = "";
    int progressCount = 0;
    /**
     * Refresh ticks between background changes in refreshRunnable. It is 90 by default, 360 after
     * the lyric button opens the text and 180 when the config shows lyrics by default. The support
     * button sets it to 15, 10 or 30, and every touch-down sets it back to 90.
     */
    int refreshInterval = 90;
    private Handler mainHandler = new Handler();
    /** 待播放音乐的下标 */
    private int currentIndex = 0;
    /** 当前播放的只是否随机顺序 */
    private boolean shuffleMode = false;
    /** 是否单曲循环模式 */
    private boolean singleLoop = false;
    private boolean playlistOpened = false;
    private boolean exiting = true;
    /** 当前播放位置（毫秒） */
    private int lastPosition = 0;
    private boolean lrcBusy = false;
    private boolean lrcReady = false;
    private boolean seekPending = false;
    private boolean waitingSync = false;
    /**
     * Ringtone taps made while the song is not yet on disk. The first two get a toast and later
     * ones a dialog. startDownload sets the count back to 0 whenever a new download begins.
     */
    private int ringtoneRequests = 0;
    private int downloadKb = 0;
    /**
     * Repeat mode shown on repeatButton: 0 is loop all, 1 single loop and 2 shuffle. Each tap
     * moves it from 0 to 1 to 2 and back to 0, and pushes the matching MusicPlayer mode to the
     * controller.
     */
    private int loopMode = 0;
    private boolean keepFullScreen = false;
    boolean versionConfigLoaded = false;
    ImageView lyricButton = null;
    private int selectedIndex = 0;
    /** 更多功能子菜单项 */
    private String[][] menuItems = {{}, {"香港", "澳门"}, {"哈尔滨", "齐齐哈尔", "牡丹江", "大庆", "伊春",
            "双鸭山", "鹤岗", "鸡西", "佳木斯", "七台河", "黑河", "绥化", "大兴安岭"}, {}, {}};
    /**
     * Number of ringtones made, read from PrefKeys.RINGTONE_COUNT. Above 2 it lets the last
     * "other" submenu entry appear. When a returned result finds it at 1, the menu is rebuilt.
     */
    int ringtoneCount = 0;
    int loopCount = 0;
    LinearLayout lyricLayout = null;
    int menuLevel = 0;
    int defaultLimit = ResponseUtil.defaultLimit;
    private boolean inLowMemory = false;
    private String versionName = "";
    private boolean newsLoaded = false;
    /**
     * Label of the last first-level menu tap. submenuClickListener compares it with localized
     * strings to tell which submenu a second-level tap belongs to.
     */
    private CharSequence selectedMenu = "";
    /** The todaySongs index of each entry of the today's-music submenu. */
    private List<Integer> todayMenuIndexes = new ArrayList<>();
    private Handler uiHandler = new Handler();
    /**
     * Text appended to the support report. Each change to no network adds "No network" without a
     * separator.
     */
    String networkLog = "";
    /** 播放状态广播 Action 名称 */
    private final String musicStateAction = ResponseUtil.musicStateAction;
    /**
     * Starts true and is set false only by the state-4 broadcast in PlayStateReceiver, right
     * before exitApp. unregisterAll does its work only when it is false.
     */
    private boolean receiversUnregistered = true;
    /**
     * Set in onPlayStart and cleared when a prepare broadcast arrives. togglePlayState does
     * nothing while it is false, so the play button is inert between a prepare broadcast and the
     * next start broadcast.
     */
    private boolean playRequested = false;
    boolean newIntentFlag = false;
    String fcmToken = "";
    /**
     * Guard for saveHistory. It is true while the saveHistory background thread runs, so a second
     * call made during that time returns at once.
     */
    Boolean favoriteSetting = Boolean.FALSE;
    /**
     * Whether music was playing when a menu action paused it. The ad callbacks and
     * onActivityResult resume playback only when it is true.
     */
    boolean resumeAfterDialog = false;

    /** 播放进度更新任务，每 10ms 执行一次 */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Returning without reposting ends the loop. It starts again only through
                // scheduleProgressUpdate, which lrcHandler, playUi and the end of a seek-bar drag
                // call.
                if (playerController == null || !isPlaying()) {
                    return;
                }
                long position = playerController.getCurrentPosition();
                lastPosition = (int) position;
                totalTimeText.setText("" + uiHelper.formatDuration(durationMs));
                currentTimeText.setText("" + uiHelper.formatDuration(position));
                progressBar.setProgress((int) position);
                // Reposting every 10 ms gives about 100 label and bar updates per second while
                // playing; removing the callbacks is the other way to stop it.
                mainHandler.postDelayed(this, 10L);
                if (!paused) {
                    // appState.counter grows with refreshRunnable's online ticks, so this check
                    // waits for more than 80 of those ticks. The rating dialog itself needs more
                    // than 1200.
                    if (appState.counter > 80) {
                        // The review prompt can only appear inside a one-second window, 12 to 11
                        // seconds before the end, and only for tracks longer than 188888 ms. For a
                        // 200000 ms track the window is 188000–188999 ms. Because the runnable
                        // fires every 10 ms, the window is hit many times, so reviewShown stops it
                        // repeating.
                        if (position >= durationMs - 12000L && position < durationMs - 11000L
                                && durationMs > 188888L && !appState.noAds) {
                            new Random().nextInt(30);
                            if (appState.counter > 1200 && !reviewShown && !appState.packageId.contains("chinastore")) {
                                showReviewDialog(LocaleUtil.getLocalizedString(R.string.title_review, PlayerActivity.this),
                                        LocaleUtil.getLocalizedString(R.string.text_gotoreview, PlayerActivity.this));
                                reviewShown = true;
                            }
                        }
                    }
                }
            } catch (IllegalStateException e) {
            }
        }
    };

    /**
     * Receives the lyric fetch result as msg.obj from the CancellableFetchTask that loadLyrics
     * starts. A message that arrives while nothing plays, or with an empty playlist, is dropped
     * together with its lyrics. Otherwise the handler first switches the UI to the playing state
     * and then fills the lyric views.
     */
    private Handler lrcHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            boolean isPlaying;
            try {
                isPlaying = isPlaying();
            } catch (IllegalStateException e) {
                FirebaseCrashlytics.getInstance().log(e.getMessage());
                return;
            }
            if (!isPlaying) {
                return;
            }
            if (appState.playlist.size() == 0) {
                return;
            }
            // Reaching this point proves the player is running. The play icon, the seek bar
            // maximum and the progress loop are therefore brought in line here, as playUi also
            // does.
            playing = true;
            playButton.setImageResource(R.drawable.ic_pause_black_36dp);
            // Keeps currentIndex inside the playlist; for example, index 12 on a 10-song list
            // becomes 0.
            if (currentIndex > appState.playlist.size() - 1) {
                currentIndex = 0;
            }
            if (playing) {
                progressBar.setMax((int) durationMs);
            }
            waitingSync = false;
            scheduleProgressUpdate();
            // 设置歌词
            if (msg.obj != null) {
                // 更新歌词
                currentLyrics = (CachedList) msg.obj;
                // Fewer than 3 rows counts as no lyrics, and the code falls through to the
                // lyricFallback text below.
                if (currentLyrics.getItems() != null && currentLyrics.getItems().size() >= 3) {
                    Log.i("searchLrcHandler", "GotLRC");
                    // Rows are joined into the scrolling text. Rows holding "*" are dropped, rows
                    // holding "●" become blank lines among the first five and are dropped after
                    // that, and "|" becomes a line break. For an app name without "English", the
                    // rows "●Intro", "Verse one|Verse two" and "*note" give "\nVerse one\nVerse
                    // two\n".
                    String combinedLrcText = "";
                    for (int i = 0; i < currentLyrics.getItems().size(); i++) {
                        LrcRow item = (LrcRow) currentLyrics.getItems().get(i);
                        String line = item.getText().replace("|", "\n");
                        if (item.getText().contains("*")) {
                            continue;
                        }
                        if (item.getText().contains("●") && i < 5) {
                            line = "";
                        } else if (item.getText().contains("●")) {
                            continue;
                        }
                        // Rows after index 5 that contain "【" or "《" get an extra blank line
                        // before them; within the first rows they are left as they are.
                        if (line.contains("【") && i > 5 || line.contains("《") && i > 5) {
                            line = "\n" + line;
                        }
                        // Songs whose app name contains "English" get a blank line between rows;
                        // all other songs get a single line break.
                        if (currentSong.getApp().contains("English")) {
                            combinedLrcText += line + "\n\n";
                        } else {
                            combinedLrcText += line + "\n";
                        }
                    }
                    lyricText.setText(combinedLrcText);
                    lyricButton.setVisibility(View.VISIBLE);
                    lyricLayout.setVisibility(View.VISIBLE);
                } else {
                    // An appState.lyricFallback shorter than 10 characters counts as no lyrics, so
                    // the text panel and lyric button are hidden. A longer one is shown as plain
                    // text. The timed lyric layout is hidden either way.
                    String lrc = appState.lyricFallback;
                    if (lrc.length() < 10) {
                        Log.i("searchLrcHandler", "Entities = null");
                        lyricText.setVisibility(TextView.GONE);
                        lyricText.setText("");
                        lyricButton.setVisibility(View.GONE);
                    } else {
                        lyricText.setText(lrc);
                        lyricButton.setVisibility(View.VISIBLE);
                    }
                    lyricLayout.setVisibility(View.GONE);
                }
                // The timed lyric view is fed only when the language is not "en" and the app name
                // lacks "English". Otherwise its layout stays hidden and only the text panel
                // carries the words.
                if (!appState.language.equals("en") && !appState.appName.contains("English")) {
                    currentLyrics.setUpdateTime(durationMs);
                    lyricView.setLrcRows(currentLyrics.getItems());
                } else {
                    lyricLayout.setVisibility(View.GONE);
                }
            }
        }
    };

    /** 更多功能弹出菜单项点击监听器 */
    private AdapterView.OnItemClickListener moreFunctionsClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> v, View item, int position, long id) {
            // Each branch below finds its action by matching the tapped label against a localized
            // string, so the order of the first-level list does not matter here. Only the submenu
            // branch uses the position.
            System.out.println(position);
            Bundle parms = new Bundle();
            selectedIndex = position;
            // 获取已点击的标签
            selectedMenu = ((TextView) item).getText();
            // The timer and theme branches remember whether music was playing and then pause. They
            // open their screen only from the interstitial callback and resume afterwards when
            // music had been playing. The theme result in onActivityResult may resume again.
            if (selectedMenu.equals(LocaleUtil.getLocalizedString(R.string.function_timerStop, PlayerActivity.this))) {
                resumeAfterDialog = isPlaying();
                pausePlayer();
                InterstitialAdManager.Companion.getInstance().showAd(() -> {
                    openTimerStop();
                    if (resumeAfterDialog) {
                        resumePlayer();
                    }
                }, PlayerActivity.this);
            } else if (selectedMenu.equals(LocaleUtil.getLocalizedString(R.string.function_choose_theme, PlayerActivity.this))) {
                analytics.logEvent("more_functions_theme", parms);
                resumeAfterDialog = isPlaying();
                pausePlayer();
                InterstitialAdManager.Companion.getInstance().showAd(() -> {
                    openThemeChooser();
                    if (resumeAfterDialog) {
                        resumePlayer();
                    }
                }, PlayerActivity.this);
            } else if (selectedMenu.equals(LocaleUtil.getLocalizedString(R.string.function_createRingtone, PlayerActivity.this))) {
                dismissPopups();
                parms.putString("function_name", LocaleUtil.getLocalizedString(R.string.function_createRingtone, PlayerActivity.this));
                Intent intent = new Intent();
                boolean isLocal = false;
                // The song counts as local when the path set by onPrepareState exists or, failing
                // that, the main-folder copy named after the song file. Any exception here, such
                // as a null song path, counts as not local.
                try {
                    File file = new File(musicInfo.getMusicPath());
                    isLocal = file.exists();
                    if (!isLocal) {
                        String localPath = Helper.getMainFolder() + currentSong.getFileName();
                        file = new File(localPath);
                        isLocal = file.exists();
                    }
                } catch (Exception e) {
                }
                if (isLocal) {
                    startRingtone(intent);
                } else {
                    // A song that is not a favorite (favType other than 2) starts downloading, and
                    // the user is told to favorite it first. For a favorite, a download starts
                    // only if none is running. Taps 1 and 2 get a toast and tap 3 onward a dialog,
                    // until a new download resets the count.
                    if (currentSong != null && currentSong.getFavType() != 2) {
                        downloadCurrentSong();
                        ResponseUtil.showHintDialog(LocaleUtil.getLocalizedString(R.string.text_hint, PlayerActivity.this),
                                LocaleUtil.getLocalizedString(R.string.text_favoritefirst, PlayerActivity.this), PlayerActivity.this);
                    } else {
                        if (!downloading) {
                            downloadCurrentSong();
                        }
                        if (ringtoneRequests < 2) {
                            Toast.makeText(PlayerActivity.this, R.string.pleasewaitforfewseconds, Toast.LENGTH_LONG).show();
                        } else {
                            ResponseUtil.showMessageDialog(null, R.string.pleasewaitforfewsecondsOr, PlayerActivity.this);
                        }
                        ringtoneRequests++;
                    }
                }
                analytics.logEvent("more_functions_ringtone", parms);
            } else if (selectedMenu.equals(LocaleUtil.getLocalizedString(R.string.function_todaymusic, PlayerActivity.this)) ||
                    selectedMenu.equals(LocaleUtil.getLocalizedString(R.string.function_other, PlayerActivity.this)) ||
                    selectedMenu.equals(LocaleUtil.getLocalizedString(R.string.function_todaynews, PlayerActivity.this))
            ) {
                // The submenu shown is menuItems[position], so the rows of menuItems must line up
                // with the first-level list order. loadMoreMenu only ever drops the last
                // first-level entry, so earlier positions keep their rows.
                popupListView.setAdapter(new ArrayAdapter(PlayerActivity.this, android.R.layout.simple_list_item_1,
                        menuItems[position]));
                // With moreFunctionsList as anchor, the y offset of minus its height lifts the
                // popup from below the list to the list's top edge. The x offset of the tapped
                // row's width moves it to the right of the rows.
                moreFunctionsPopup.showAsDropDown(moreFunctionsList, item.getMeasuredWidth(),
                        -moreFunctionsList.getMeasuredHeight()); // 第一个参数为目标view，第二个参数为x偏移，第三个参数为y偏移
                hideSystemUi();
                parms.putString("function_name", LocaleUtil.getLocalizedString(R.string.function_todaymusic, PlayerActivity.this));
                analytics.logEvent("more_functions_todaymusic", parms);
            } else if (selectedMenu.equals(LocaleUtil.getLocalizedString(R.string.function_removeAds, PlayerActivity.this))) {
            } else if (selectedMenu.equals(LocaleUtil.getLocalizedString(R.string.function_zan, PlayerActivity.this))) {
                rateApp();
            } else if (selectedMenu.equals(LocaleUtil.getLocalizedString(R.string.function_savePhoto, PlayerActivity.this))) {
                savePhoto();
                // The index restarts at 0 when it is negative or past the last slot, so the lookup
                // below stays inside themeImages.
                if (appState.themeIndex >= themeImages.length || appState.themeIndex < 0) {
                    appState.themeIndex = 0;
                }
                parms.putString("function_name", themeImages[appState.themeIndex]);
                analytics.logEvent("more_functions_savephoto", parms);
                dismissPopups();
            } else {
                analytics.logEvent("more_functions_error", null);
            }
        }
    };

    private AdapterView.OnItemClickListener submenuClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
            int index;
            Bundle parms = new Bundle();
            if (selectedMenu.equals(LocaleUtil.getLocalizedString(R.string.function_todaynews, PlayerActivity.this))) {
                CharSequence selectedItem = ((TextView) view).getText();
                // In the news submenu, only the entry labelled "more" does anything beyond
                // analytics. It opens the playlist screen on its news view with
                // FLAG_ACTIVITY_CLEAR_TOP.
                if (selectedItem.toString().equals(LocaleUtil.getLocalizedString(R.string.text_more, PlayerActivity.this))) {
                    Intent intent = new Intent(getApplicationContext(), PlayListActivity.class);
                    intent.putExtra("ShowTodayNews", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                parms.putString("function_name", "More");
                analytics.logEvent("more_functions_todaynews", parms);
            } else if (selectedMenu.equals(LocaleUtil.getLocalizedString(R.string.function_todaymusic, PlayerActivity.this))) {
                appState.localMode = false;
                // With no today songs loaded, four fixed songs are added so the submenu still has
                // entries to play. Each carries a title, a file name and an app, and
                // downloadCurrentSong builds the song URL from the app and file name.
                if (appState.todaySongs.size() == 0) {
                    Song song1 = new Song();
                    song1.setTitle("Wind Oath");
                    song1.setFileName("jfdVcmwQvpz2vGJmEafmiPAcYutObCU67zFulrDIiy0=.mp3");
                    song1.setApp("DiXiaoQu");
                    appState.todaySongs.add(song1);

                    Song song2 = new Song();
                    song2.setTitle("Romance in the Rain");
                    song2.setFileName("fabNG5exA_SQmUZWYVltDovKcVyUhLgPSIrjrZIZ2hQ=.mp3");
                    song2.setApp("DiXiaoQu");
                    appState.todaySongs.add(song2);

                    Song song3 = new Song();
                    song3.setTitle("The dawn of the hero");
                    song3.setFileName("bwBbX2rZgTlkN7MKY6D7tA==.mp3");
                    song3.setApp("DiZiQuJingHua");
                    appState.todaySongs.add(song3);

                    Song song4 = new Song();
                    song4.setTitle("More");
                    song4.setFileName("bwBbX2rZgTlkN7MKY6D7tA==.mp3");
                    song4.setApp("DiZiQuJingHua");
                    appState.todaySongs.add(song4);
                }
                // The clicked position is taken back to the todaySongs index of the shown entry,
                // past the filtered-out titles. The controller's playlist is replaced by the today
                // list before playing.
                int songIndex = position < todayMenuIndexes.size() ? todayMenuIndexes.get(position) : position;
                currentSong = appState.todaySongs.get(songIndex);
                playerController.setPlaylist(appState.todaySongs);
                playerController.playAt(songIndex);
                Toast.makeText(PlayerActivity.this, LocaleUtil.getLocalizedString(R.string.text_todaymusic_hint, PlayerActivity.this), Toast.LENGTH_LONG).show();
            } else if (selectedMenu.equals(LocaleUtil.getLocalizedString(R.string.function_other, PlayerActivity.this))) {
                CharSequence selectedItem = ((TextView) view).getText();
                index = position;
                // Positions 0 and 1 are fixed to the related-app search and the website. Sharing
                // is recognised by its label, and position 3 opens the recommendation search only
                // while showRecommand is on. Any other tap only closes the menus.
                if (index == 0) {
                    openRelatedApp();
                    parms.putString("function_name", getString(R.string.relatedApp));
                    analytics.logEvent("more_functions_related", parms);
                } else if (index == 1) {
                    openWebsite();
                    parms.putString("function_name", getString(R.string.function_website));
                    analytics.logEvent("more_functions_website", parms);
                } else if (selectedItem.toString().equals(LocaleUtil.getLocalizedString(R.string.function_share, PlayerActivity.this))) {
                    // The shared text is the app name followed by its store page address, built
                    // from the package name. It is sent as plain text through ACTION_SEND without
                    // a chooser.
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra(
                            Intent.EXTRA_TEXT, getString(R.string.app_name)
                                    + ":https://play.google.com/store/apps/details?id="
                                    + getPackageName());
                    intent.setType("text/plain");
                    startActivity(intent);
                    parms.putString("function_name", "Share_App");
                    analytics.logEvent("more_functions_recommand", parms);
                } else if (index == 3 && appState.recommendConfig.isShowRecommand()) {
                    openRecommendedApp();
                    parms.putString("function_name", "Recommanded_Apps");
                    analytics.logEvent("more_functions_recommand", parms);
                }
            } else {
                selectedMenu.equals(LocaleUtil.getLocalizedString(R.string.function_removeAds, PlayerActivity.this));
            }
            // Every submenu tap, handled or not, closes both menus.
            dismissPopups();
        }
    };

    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Offline ticks return before the counter moves, so offline time counts toward none of
            // the periodic jobs below and none of the rating thresholds.
            if (!helper.isNetworkAvailable()) {
                statusText.setText(R.string.offlinemode);
                return;
            }
            // The counter advances on every online tick. Only during ticks 1 to 14, and only with
            // noAds set, does it also hide the support text.
            if (++appState.counter < 15 && appState.noAds) {
                supportText.setVisibility(View.GONE);
            }
            // 当前日期
            Date now = new Date();
            String installDateStr = appState.firstRunDate;
            Date installDate = new Date();
            // The stored first-run date is read as day-month-year ("dd-MM-yyyy"). If parsing
            // fails, the error is printed and installDate keeps the current time.
            DateFormat df = new SimpleDateFormat("dd-MM-yyyy");
            try {
                installDate = df.parse(installDateStr);
            } catch (ParseException e1) {
                e1.printStackTrace();
            }
            // 计算起始日期与当天日期之差
            Helper.compareTo(now, installDate);
            if (appState.counter % 8 == 0) {
                boolean noAdsFlag = noAds;
            }
            // After tick 20, each multiple of cacheMinutes clears fullScreenDisplayed unless
            // keepFullScreen is set, which lets the rating dialog appear again. For example, with
            // cacheMinutes at 30 this happens at ticks 30, 60 and 90.
            if (appState.counter > 20 && appState.counter % ResponseUtil.cacheMinutes.intValue() == 0) {
                if (!keepFullScreen) {
                    appState.fullScreenDisplayed = false;
                }
                Log.i(tagName, "myGlobal.isFullScreenDisplayed = false");
            }
            // Every 90 ticks, while no banner object is held, the banner is loaded again.
            if (appState.counter != 0 && appState.counter % 90 == 0 && bannerAd == null) {
                checkAds();
                loadBanner();
            }
            // Every 1800 ticks, which is about 30 minutes at one tick per second, AppState.playing
            // is cleared.
            if (appState.counter != 0 && appState.counter % 1800 == 0) {
                Log.i(tagName, "myGlobal.flowerCount = " + appState.counter);
                AppState.getInstance().playing = false;
            }
            // The background rotates at multiples of refreshInterval while playing, for example at
            // ticks 90, 180 and 270 with the default. Changing refreshInterval mid-run changes
            // which later ticks match.
            if (appState.counter != 0 && appState.counter % refreshInterval == 0 && playing && !paused) {
                if (themeImages == null) {
                    return;
                }
                changeBackground();
            }
        }
    };

    private RELyricView.LrcClickListener lyricClickListener = new RELyricView.LrcClickListener() {
        @Override
        public void onLrcClick() {
        }
    };

    /**
     * Dragging inside the lyric view seeks the controller to that position. This is the same call
     * the seek bar makes when released.
     */
    private RELyricView.SeekToListener lyricSeekListener = new RELyricView.SeekToListener() {
        @Override
        public void onSeekTo(int progress) {
            playerController.seekTo(progress);
        }
    };

    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btnNext:
                    // Next pauses first and starts the next song only from the interstitial
                    // callback, so an ad can show between the two songs.
                    if (isPlaying()) {
                        pausePlayer();
                    }
                    InterstitialAdManager.Companion.getInstance().showAd(() -> {
                        playNext();
                    }, PlayerActivity.this);
                    break;
                case R.id.btnPlay:
                    // togglePlayState(true) pauses a playing song or resumes a paused one. Only
                    // the pausing path is followed by an interstitial, and that interstitial's
                    // callback does nothing.
                    if (isPlaying()) {
                        togglePlayState(true);
                        InterstitialAdManager.Companion.getInstance().showAd(() -> {}, PlayerActivity.this);
                        break;
                    }
                    togglePlayState(true);
                    break;
                case R.id.btnPlaylist:
                    openPlaylist();
                    break;
                case R.id.btnPrevious:
                    playPrevious();
                    break;
                default:
                    break;
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // This also fires for programmatic setProgress calls, with fromUser false, so the
            // lyric view follows the progress loop as well as the user's drag.
            lyricView.scrollTo(progress, true, fromUser);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Stopping the loop while the thumb is dragged keeps the thumb from snapping back to
            // the playback position.
            mainHandler.removeCallbacks(progressRunnable); // 移除进度更新
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The seek is issued only on release. The loop then restarts after its one-second
            // delay.
            mainHandler.removeCallbacks(progressRunnable); // 移除进度更新
            int progress = seekBar.getProgress();
            playerController.seekTo(progress);
            seekPending = true;
            scheduleProgressUpdate();
        }
    };

    private Handler lyricSyncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // onResume posts this message to move the lyric view to the bar position that was last
            // shown.
            if (playerController != null) {
                lyricView.updateLyric(progressBar.getProgress());
            }
        }
    };

    private BroadcastReceiver connectivityBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            statusHandler.sendEmptyMessage(0);
        }
    };

    private Handler statusHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 0 marks offline mode and skips to the next song. Message 1 clears the status
            // and skips. Any other value only clears the status.
            switch (msg.what) {
                case 0:
                    statusText.setText(R.string.offlinemode);
                    playNext();
                    break;
                case 1:
                    statusText.setText("");
                    playNext();
                    break;
                default:
                    statusText.setText("");
                    break;
            }
        }
    };

    /**
     * Builds row 2 of menuItems, the today's-music submenu, from the first seven songs of
     * MenuData.getTodayMusic(). It leaves out titles whose name or artist is in the not-good list
     * and records each kept song's index in todayMenuIndexes. For "Song A－Singer B|x", the
     * full-width dash becomes "-", giving name "Song A" and artist "Singer B|x"; if neither is
     * listed, the entry shows "Song A－Singer B". The method returns early when no app list is
     * loaded, when there are more than 20 today songs or when menuItems has fewer than 3 rows.
     */
    private void fillTodayMusicMenu() {
        if (appState.appList.size() == 0) {
            return;
        }
        if (appState.todaySongs.size() > 20) {
            return;
        }
        if (menuItems.length < 3) {
            return;
        }
        List<String> filteredTodaySongs = new ArrayList<>();
        todayMenuIndexes.clear();
        List<Song> allTodaySongs = MenuData.getTodayMusic();
        // Seven or fewer songs skip the loop, so the row becomes empty and the today's-music
        // submenu shows nothing.
        if (allTodaySongs.size() > 7) {
            for (int j = 0; j < 7; j++) {
                String rawTitle = allTodaySongs.get(j).getTitle().replace("－", "-");
                String name = rawTitle.split("-")[0].trim();
                String[] parts = rawTitle.split("-");
                String artist = parts.length > 1 ? parts[1].trim() : "@";
                boolean filterOut = false;
                // An empty not-good list in the shared config is filled with
                // ResponseUtil.defaultStars before the first check and stays filled for later
                // calls.
                if (appState.recommendConfig.getNotGoodStar().isEmpty()) {
                    appState.recommendConfig.setNotGoodStar(ResponseUtil.defaultStars);
                }
                if (appState.recommendConfig.getNotGoodStar().contains(name) || appState.recommendConfig.getNotGoodStar().contains(artist)) {
                    filterOut = true;
                }
                if (!filterOut) {
                    String cleanTitle = allTodaySongs.get(j).getTitle().split("\\|")[0];
                    filteredTodaySongs.add(cleanTitle);
                    todayMenuIndexes.add(j);
                }
            }
        }
        menuItems[2] = filteredTodaySongs.toArray(new String[filteredTodaySongs.size()]);
    }

    /** 隐藏系统 UI（导航栏和状态栏） */
    private void hideSystemUi() {
        // Sticky immersive mode hides both system bars; a swipe from the edge shows them only
        // briefly. The flags are set again after a submenu opens and on every resume.
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * Draws a random start song index and then applies the current intent. Within the first 5 days
     * the bound is 50, capped at the last index, so 100 songs give 0..50. Later the bound is size
     * minus 10, with anything above 100 cut to 90, so 40 songs give 0..30 and 200 songs give
     * 0..90. The StudioDiZi app and studioenglish packages always start at 0, and a negative bound
     * becomes 0, so an empty playlist still gives a range of 1.
     */
    private void pickRandomStartIndex() {
        Random rand = new Random();
        // 启动后随机播放
        int maxIndex = 50;
        int minIndex = 0;
        if (installDays > 5) {
            maxIndex = appState.playlist.size() - 10;
            if (maxIndex > 100) {
                maxIndex = 90;
            }
        }
        if (maxIndex >= appState.playlist.size()) {
            maxIndex = appState.playlist.size() - 1;
        }
        if (appState.appName.equals("StudioDiZi") || getPackageName().contains("studioenglish")) {
            maxIndex = 0;
        }
        if (maxIndex < 0) {
            maxIndex = 0;
        }
        int range = maxIndex - minIndex + 1;
        if (range < 1) {
            range = 1;
        }
        int randomIndex = rand.nextInt(range) + minIndex;
        appState.randomStartIndex = randomIndex;
        currentIndex = randomIndex;
        // With an intent that carries no extras, this sets the full playlist on the controller and
        // plays currentIndex, the index just drawn.
        handleIntent(getIntent());
    }

    private void initPopupWindow() {
        LinearLayout menuLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.popupwindow, null);
        popupListView = (ListView) menuLayout.findViewById(R.id.popu_listView);
        popupListView.setOnItemClickListener(submenuClickListener);
        // The popup width is a third of the screen width, truncated; for example, 1080 px gives
        // 356. Its height wraps the list.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // 设置宽度为屏幕的0.33
        int width = (int) (metrics.widthPixels * 0.33);
        // 创建一个PopupWindow对象
        moreFunctionsPopup = new PopupWindow(menuLayout, width, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The transparent background lets the list draw without a frame, and focusable false
        // leaves focus with the activity window.
        moreFunctionsPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        moreFunctionsPopup.setFocusable(false);
    }

    /**
     * Precondition: progressBar must already be found, as onCreate does before calling this.
     * uiHelper is created here; the repeat button gets its own listener and the other four buttons
     * share buttonClickListener.
     */
    private void bindViews() {
        uiHelper = new LocaleUtil();

        playButton = (ImageView) findViewById(R.id.btnPlay);
        playButton.setOnClickListener(buttonClickListener);
        previousButton = (ImageView) findViewById(R.id.btnPrevious);
        previousButton.setOnClickListener(buttonClickListener);
        nextButton = (ImageView) findViewById(R.id.btnNext);
        nextButton.setOnClickListener(buttonClickListener);
        repeatButton = (ImageView) findViewById(R.id.btnRepeat);
        playlistButton = (ImageView) findViewById(R.id.btnPlaylist);

        progressBar.setOnSeekBarChangeListener(seekBarListener);
        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle params = new Bundle();
                Helper h = new Helper(PlayerActivity.this, PlayerActivity.this);
                // The repeat-tap count is read and stored plus one on every tap, whatever the
                // mode. It is also shown in the support report.
                loopCount = h.loadIntData(PrefKeys.LOOP_COUNT);
                h.saveIntData(PrefKeys.LOOP_COUNT, loopCount + 1);
                if (loopMode == 0) {
                    loopMode = 1;
                    singleLoop = true;
                    Toast.makeText(getApplicationContext(),
                            LocaleUtil.getLocalizedString(R.string.text_singleloopisturnedon, PlayerActivity.this), Toast.LENGTH_SHORT).show();
                    shuffleMode = false;
                    repeatButton.setImageResource(R.drawable.ic_repeat_one_black_36dp);
                    params.putString("Mode", "Single Loop");
                    playerController.setLoopMode(MusicPlayer.MODE_REPEAT_ONE);
                } else if (loopMode == 1) {
                    loopMode = 2;
                    singleLoop = false;
                    Toast.makeText(getApplicationContext(),
                            LocaleUtil.getLocalizedString(R.string.text_shuttleturnedon, PlayerActivity.this), Toast.LENGTH_SHORT).show();
                    repeatButton.setImageResource(R.drawable.ic_shuffle_black_36dp);
                    shuffleMode = true;
                    params.putString("Mode", "Shuttle Loop");
                    playerController.setLoopMode(MusicPlayer.MODE_SHUFFLE);
                } else {
                    loopMode = 0;
                    Toast.makeText(getApplicationContext(),
                            LocaleUtil.getLocalizedString(R.string.text_loopisturnedon, PlayerActivity.this), Toast.LENGTH_SHORT).show();
                    repeatButton.setImageResource(R.drawable.ic_loop_black_36dp);
                    shuffleMode = false;
                    params.putString("Mode", "Loop All");
                    playerController.setLoopMode(MusicPlayer.MODE_LOOP_ALL);
                }
                analytics.logEvent("Loop_Mode", params);
            }
        });
        playlistButton.setOnClickListener(buttonClickListener);
    }

    /**
     * Sends musicInfo, whose path onPrepareState set, and the play flag to FileCutActivity with
     * request code 0. Its RESULT_OK lands in the last branch of onActivityResult, which resumes
     * playback and rereads the ringtone count.
     */
    private void startFileCut(Intent intent) {
        intent.putExtra("musicInfo", (Parcelable) musicInfo);
        intent.putExtra("isPlaying", playing);
        intent.setClass(PlayerActivity.this, FileCutActivity.class);
        startActivityForResult(intent, 0);
    }

    /**
     * Only the positive button acts. It opens updateUrl, stops the play service and kills the
     * process, so choosing update ends the app instead of returning to the player.
     */
    private void onForceUpdateClick(DialogInterface di, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            UrlOpener.open(this, updateUrl);
            stopService(new Intent(this, com.calnerel.service.MLPlayService.class));
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * An updateUrl longer than 5 characters counts as set and is opened; otherwise
     * UrlOpener.openStore is used.
     */
    private void onNewVersionClick(DialogInterface di, int which) {
        if (which != DialogInterface.BUTTON_POSITIVE) return;
        if (updateUrl != null && updateUrl.length() > 5) {
            UrlOpener.open(this, updateUrl);
        } else {
            UrlOpener.openStore(this);
        }
    }

    /**
     * Target of the sleep timer that onActivityResult posts for request 529.
     */
    private void pauseFromTimer() {
        pausePlayer();
    }

    /**
     * Toggles the favorite, and offline taps only show a hint. The button tag decides the
     * direction: 100 adds the current song and 101 removes it, and setFavoriteState keeps the tag
     * and colour in step. An add marks favType 2; in local mode the file name becomes the file's
     * location, otherwise a download starts. The favorite list is reloaded first and saved at the
     * end. An add that brings the list to 2 entries or any multiple of 10 (2, 10, 20) opens a
     * cloud-sync dialog instead of the toast.
     */
    private void onFavoriteClick(View v) {
        if (!helper.isNetworkAvailable()) {
            ResponseUtil.showHint(R.string.offlinecannotunfavorite, this);
            return;
        }
        appState.favoriteList = new Song().getFavoriteList();
        if (currentSong != null && favoriteButton.getTag().equals(100)) {
            setFavoriteState(true);
            if (appState.localMode) {
                currentSong.setFileName(currentSong.getFileLocation());
            } else if (!downloading) {
                downloadCurrentSong();
            }
            currentSong.setFavType(2);
            appState.favoriteList.add(Song.withAppName(currentSong));
            if (appState.favoriteList.size() == 2 || (appState.favoriteList.size() > 0 && appState.favoriteList.size() % 10 == 0)) {
                ResponseUtil.showDialogWithNeutral(LocaleUtil.getLocalizedString(R.string.suggest_usecloud, this),
                        this, LocaleUtil.getLocalizedString(R.string.sync, this), this);
            } else {
                Toast.makeText(this, R.string.text_FavoriteSaved, Toast.LENGTH_LONG).show();
            }
            Bundle parms = new Bundle();
            parms.putString("Music_Title", currentSong.getTitle());
            analytics.logEvent("Favorite_Music", parms);
        } else {
            appState.favoriteList.remove(currentSong);
            setFavoriteState(false);
            Toast.makeText(this, R.string.text_FavoriteCancelled, Toast.LENGTH_LONG).show();
        }
        Helper.SaveFavorite();
    }

    private void downloadMusic(String url, String fileName) {
        downloadFile(url, fileName);
    }

    /**
     * Wraps currentIndex to 0 first so the playlist lookup stays in range, then logs that song's
     * LRC value.
     */
    private void logCurrentLrc() {
        if (currentIndex >= appState.playlist.size()) {
            currentIndex = 0;
        }
        Log.d("internetsongs", appState.playlist.get(currentIndex).getLRC());
    }

    /**
     * playing stays false until the next start broadcast reaches onPlayStart. A new banner or
     * native ad is loaded on every skip.
     */
    private void playNext() {
        playing = false;
        playerController.playNext();
        loadBanner();
    }

    private void playPrevious() {
        playerController.playPrevious();
    }

    /**
     * Runs on the Timer's thread every second. refreshRunnable touches views, so it is handed to
     * the UI thread, and only while playing and not paused.
     */
    private void tick() {
        if (playing && !paused) {
            runOnUiThread(refreshRunnable);
        }
    }

    /**
     * Starts a lyric fetch for currentSong on a new thread, and the result comes back to
     * lrcHandler. The index is wrapped first and any running fetch is cancelled, so only the
     * newest one is kept.
     */
    private void loadLyrics() {
        if (currentIndex > appState.playlist.size() - 1) {
            currentIndex = 0;
        }
        if (lyricsCache == null && cachedLyrics == null) {
            logCurrentLrc();
        }
        currentLyrics = null;
        if (lrcTask != null) {
            lrcTask.cancel();
            lrcTask = null;
        }
        // Duration in whole seconds; for example, 183500 ms gives 183. When no duration is known
        // yet, 228 seconds is used.
        int seconds = (int) (durationMs * 0.001);
        if (seconds <= 0) {
            seconds = 228;
        }
        String app;
        if (currentSong.getApp() != null) {
            app = currentSong.getApp();
        } else {
            app = "";
        }
        // A song with its own LRC value, other than the one fixed value excluded here, is fetched
        // by that value. Otherwise the fetch goes by duration together with
        // appState.displayedLrcs, the list that onResume reads and trims.
        if (!currentSong.getLRC().isEmpty() && !currentSong.getLRC().equals("lw6i2fhFc1+IfqeNGlpFdw==")) {
            lrcTask = new CancellableFetchTask(lrcHandler, currentSong.getLRC(), app);
        } else {
            lrcTask = new CancellableFetchTask(lrcHandler, Integer.toString(seconds), appState.displayedLrcs, app);
        }
        new Thread(lrcTask).start();
    }

    /**
     * Downloads the current song from server URL + "Product/app/" + app + "/mp3/" + file name and
     * saves it under the same file name. Nothing happens before a song is set.
     */
    private void downloadCurrentSong() {
        if (currentSong == null) {
            return;
        }
        startDownload(appState.serverEntity.getServerURL() + "Product/app/" + currentSong.getApp() + "/mp3/"
                + currentSong.getFileName(), currentSong.getFileName());
    }

    /**
     * Entry point for downloads started from this screen. It does nothing when downloads are
     * disabled or one is already running. Otherwise it marks downloading, resets the ringtone tap
     * count and hands the work to a new thread through downloadAsync.
     */
    private void startDownload(String url, String fileName) {
        if (appState.downloadsDisabled) {
            return;
        }
        if (downloading) {
            return;
        }
        downloading = true;
        ringtoneRequests = 0;
        downloadAsync(url, 5208L, 216L, fileName);
    }

    /** 隐藏弹出菜单 */
    private void dismissPopups() {
        // Both views are null-checked because moreFunctionsList is assigned only in loadMoreMenu
        // and the popup only in initPopupWindow, while onPause and onStop call this regardless.
        if (moreFunctionsPopup != null)
            moreFunctionsPopup.dismiss();
        if (moreFunctionsList != null)
            moreFunctionsList.setVisibility(View.GONE);
    }

    /**
     * 启动每秒执行一次的刷新定时器（Timer）
     */
    private void startProgressTimer() {
        // tickCount is reset on every call, but an existing timer is kept, so repeated calls from
        // playUi and onPlayStart never run two timers. The first tick runs at once, then one
        // follows every 1000 ms.
        tickCount = 0;
        if (progressTimer != null) {
            return;
        }
        progressTimer = new Timer();
        progressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                tick();
            }
        }, 0L, 1000L);
    }

    /**
     * 停止刷新定时器（Timer）
     */
    private void stopProgressTimer() {
        // A cancelled Timer cannot take new tasks, so the field is cleared and the next start
        // builds a fresh one.
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    /**
     * Animates a copy of the lyric text inside adContainer, from the given window position to the
     * lyric button. When the animation ends, the text panel is hidden and the button turns green.
     * With inLowMemory set, the container is emptied first and the flag ends up set again
     * afterwards.
     */
    private void showFlyAnimation(TextView view, int[] location) {
        int[] endLocation = new int[2];
        lyricButton.getLocationInWindow(endLocation);
        Animation.AnimationListener listener = new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                lyricText.setVisibility(View.GONE);
                lyricButton.setColorFilter(LocaleUtil.getCompatColor(PlayerActivity.this, R.color.green));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        };
        if (!inLowMemory) {
            FlyAnimator.startFlyAnimation(this, adContainer, view, location, endLocation, listener);
        } else {
            try {
                adContainer.removeAllViews();
                inLowMemory = false;
                FlyAnimator.startFlyAnimation(this, adContainer, view, location, endLocation, listener);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                inLowMemory = true;
            }
        }
    }

    /**
     * Shows a progress dialog that cannot be cancelled and uploads the favorites. onSuccess with
     * an empty result hides the dialog and reports success; onError hides it on failure.
     */
    private void startSync() {
        showProgress("Sync...");
        new FavoritesRequest(this, this).uploadFavorites();
    }

    /**
     * Called for the exit broadcast. It unregisters and releases through unregisterAll, clears the
     * lyric view and finishes.
     */
    public void exitApp() {
        unregisterAll();
        lyricView.reset();
        finish();
    }

    /**
     * Exit confirmation; confirming kills the process at once. The neutral store button appears
     * only when the config asks for it and the network is up. adImage values 0 and 1 open a
     * recommendation search and 2 a related-app search, matching the message that onKeyDown chose.
     */
    void showExitDialog(String content, final int adImage) {
        AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(this);
        if (LocaleUtil.getSdkVersion() > Build.VERSION_CODES.KITKAT_WATCH) {
            mAlertDialog = new AlertDialog.Builder(this, R.style.AlertTheme);
        }
        mAlertDialog.setMessage(content);
        mAlertDialog.setTitle(LocaleUtil.getLocalizedString(R.string.text_confirmexit, PlayerActivity.this)
                + getString(R.string.text_questionmark));
        mAlertDialog.setPositiveButton(LocaleUtil.getLocalizedString(R.string.text_confirmexit, PlayerActivity.this),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        dlg.dismiss();
                        exiting = false;
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                });
        // Add neutral button to go to the store if needed.
        if (appState.recommendConfig.isExitRecommand() && helper.isNetworkAvailable()) {
            mAlertDialog.setNeutralButton(LocaleUtil.getLocalizedString(R.string.text_toseeinstore, PlayerActivity.this),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dlg, int which) {
                            dlg.dismiss();
                            if (adImage < 2) {
                                openRecommendedApp();
                            } else {
                                openRelatedApp();
                            }
                            analytics.logEvent("Exit_GoToSee", null);
                        }
                    });
        }
        mAlertDialog.setNegativeButton(LocaleUtil.getLocalizedString(R.string.text_button_cancel, PlayerActivity.this),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        dlg.dismiss();
                    }
                });
        mAlertDialog.create().show();
    }

    /**
     * Rebuilds the first-level list and the rows of menuItems. A table with fewer than 3 rows, or
     * with at most 3 today titles, is replaced by six empty rows with three default titles in row
     * 2. Online, a table still under 6 rows is replaced by six empty rows. Offline uses the
     * offline label set and ends with three empty rows.
     */
    void loadMoreMenu() {
        if (menuItems.length < 3 || menuItems[2].length <= 3) {
            menuItems = new String[][]{{}, {}, {}, {}, {}, {}};
            menuItems[2] = new String[]{"Wind Oath", "Romance in the Rain", "The dawn of the hero"};
        }
        moreFunctionsList = (ListView) findViewById(R.id.pop_ListView_1);
        // 从资源类中获取数据列表,并存储在一个字符串数组中
        String[] morefunctions = LocaleUtil.getLocalizedStringArray(R.array.morefunctions, this);
        // Package names containing "chinastore" use their own label set, and being offline
        // replaces either set with the offline one.
        if (getPackageName().contains("chinastore")) {
            morefunctions = LocaleUtil.getLocalizedStringArray(R.array.morefunctions_china, this);
        }
        if (!helper.isNetworkAvailable()) {
            newsLoaded = false;
            morefunctions = LocaleUtil.getLocalizedStringArray(R.array.morefunctions_offline, this);
        } else if (menuItems.length < 6) {
            menuItems = new String[][]{{}, {}, {}, {}, {}, {}};
        }
        List<String> items = new ArrayList<>();
        // Every label except the last is always added, since index length-2 takes one branch or
        // the other. The last label appears only for chinastore or studioenglish packages, or
        // after the first day once more than 3 favorites exist. For example, with 6 labels,
        // entries 0 to 4 always show.
        for (int i = 0; i < morefunctions.length; i++) {
            if (i == morefunctions.length - 2 && newsLoaded) {
                items.add(morefunctions[i]);
            } else if (i <= morefunctions.length - 2 || appState.packageId.contains("chinastore")
                    || appState.packageId.contains("studioenglish")
                    || (i == morefunctions.length - 1 && installDays > 0 && appState.favoriteList.size() > 3)) {
                items.add(morefunctions[i]);
            }
        }
        // 用ArrayAdapter将数据绑定到列表
        ArrayAdapter<String> adapter = new ArrayAdapter(PlayerActivity.this, android.R.layout.simple_list_item_1,
                items);
        // 实现列表的显示
        moreFunctionsList.setAdapter(adapter);
        moreFunctionsList.setOnItemClickListener(moreFunctionsClickListener);
        // 从资源类中获取数据列表,并存储在一个字符串数组中
        String[] others = null;
        if (helper.isNetworkAvailable()) {
            others = LocaleUtil.getLocalizedStringArray(R.array.others, this);
            items = new ArrayList<>();
            // The "other" row keeps every entry but the last. The last entry needs showRecommand
            // on plus either more than 2 ringtones or day 1 or later with over 3 favorites.
            for (int i = 0; i < others.length; i++) {
                if (i == others.length - 1 && (ringtoneCount > 2 || (installDays > 0 && appState.favoriteList.size() > 3))) {
                    if (appState.recommendConfig.isShowRecommand()) {
                        items.add(others[i]);
                    }
                } else if (i < others.length - 1) {
                    items.add(others[i]);
                }
            }
            // Row 3 becomes the "other" submenu, and fillTodayMusicMenu then refills row 2.
            menuItems[3] = items.toArray(new String[items.size()]);
            fillTodayMusicMenu();
        } else {
            menuItems = new String[][]{{}, {}, {}};
        }
    }

    /**
     * Applies a launch intent. With no intent or no extras, the current playlist is set and
     * currentIndex plays. Otherwise, a market URL containing "http" is opened once and then
     * blanked in the intent. A song named by App and FileName is put at the head of the playlist
     * and added to the controller; this branch does not start playback itself.
     */
    void handleIntent(Intent intent) {
        String strMarketUrl = null;
        if (intent == null || intent.getExtras() == null) {
            playerController.setPlaylist(appState.playlist);
            playIndex(currentIndex);
        } else {
            strMarketUrl = intent.getStringExtra("NewMarketUrl");
            if (strMarketUrl != null && strMarketUrl.contains("http")) {
                UrlOpener.open(this, strMarketUrl);
                intent.putExtra("NewMarketUrl", "");
            }
            String app = intent.getStringExtra("App");
            String fileName = intent.getStringExtra("FileName");
            String title = intent.getStringExtra("Title");

            // App must be over 3 characters and FileName over 5. For example, "abcd" with "ab.mp3"
            // passes, while "abc" or "a.mp3" does not.
            if (app != null && app.length() > 3 && fileName != null && fileName.length() > 5) {
                Song s = new Song(app, fileName, title);
                appState.playlist.add(0, s);
                playerController.setPlaylist(appState.playlist);
                playerController.addSong(s);
            } else {
                playerController.setPlaylist(appState.playlist);
            }
        }
    }

    /**
     * Pauses, shows an interstitial and opens the ringtone cutter from the ad's callback. A song
     * that is not yet a favorite is favorited by forcing the button tag to 100 and clicking it,
     * which runs the add path of onFavoriteClick.
     */
    public void startRingtone(Intent intent) {
        resumeAfterDialog = isPlaying();
        pausePlayer();
        InterstitialAdManager.Companion.getInstance().showAd(() -> {
            startFileCut(intent);
        }, PlayerActivity.this);
        dismissPopups();
        if (currentSong.getFavType() != 2) {
            // 自动加入喜爱
            favoriteButton.setTag(100);
            favoriteButton.callOnClick();
        }
    }

    /**
     * Request 200 comes back to onActivityResult, which starts the favorites sync on RESULT_OK.
     */
    void goToLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        this.startActivityForResult(intent, 200);
    }

    /**
     * Uses request 101. The playlist screen answers with result code 101 and a songIndex extra,
     * which onActivityResult plays whatever the request code.
     */
    public void openPlaylist() {
        playlistOpened = false;
        Intent intent = new Intent(getApplicationContext(), PlayListActivity.class);
        intent.putExtra("ShowTodayMenu", false);
        startActivityForResult(intent, 101);
    }

    /**
     * Picks one "|"-separated keyword at random from the config and opens a store search for it;
     * for example, "piano|violin" gives either word. An empty config yields one empty keyword.
     */
    void openRecommendedApp() {
        String[] recommend = appState.recommendConfig.getRecommandTo().split("\\|");
        Random r = new Random();
        int x = r.nextInt(recommend.length);
        String keyword = recommend[x];
        UrlOpener.open(this, "market://search?q=" + keyword);
    }

    void openRelatedApp() {
        String[] related = appState.recommendConfig.getRelatedApp().split("\\|");
        Random r = new Random();
        int x = r.nextInt(related.length);
        String keyword = related[x];
        UrlOpener.open(this, "market://search?q=" + keyword);
    }

    void rateApp() {
        appState.reviewPending = false;
        // Stored as 1 under "review" + package id. isReviewed reads this to set reviewShown at
        // startup.
        helper.saveIntData("review" + appState.packageId, 1);
        UrlOpener.openStore(this);
    }

    public void openThemeChooser() {
        Intent intent = new Intent();
        intent.setClass(this, ChoiceThemeActivity.class);
        startActivityForResult(intent, 528);
    }

    public void openTimerStop() {
        Intent intent = new Intent();
        intent.setClass(this, TimerStopActivity.class);
        startActivityForResult(intent, 529);
    }

    void openWebsite() {
        Uri uri = Uri.parse(websiteUrl);
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * Shows one of two update dialogs. "forceupdate" cannot be cancelled, and its update button
     * ends the app through onForceUpdateClick. "newversion" can be cancelled and offers update or
     * no through onNewVersionClick. Any other text shows nothing.
     */
    void showUpdateDialog(String strInfo) {
        DialogInterface.OnClickListener dialogListner = null;
        AlertDialog.Builder mAlertDialog;
        if (strInfo == "forceupdate") {
            dialogListner = (di, which) -> onForceUpdateClick(di, which);
            mAlertDialog = new AlertDialog.Builder(this, R.style.AlertTheme);
            if (LocaleUtil.getSdkVersion() > Build.VERSION_CODES.KITKAT_WATCH) {
                mAlertDialog = new AlertDialog.Builder(this, R.style.CustomDialog);
            }
            mAlertDialog.setCancelable(false);
            mAlertDialog.setMessage(R.string.datedversion).setPositiveButton(R.string.update, dialogListner);
            mAlertDialog.show();
        } else if (strInfo.equals("newversion")) {
            dialogListner = (di, which) -> onNewVersionClick(di, which);
            mAlertDialog = new AlertDialog.Builder(this);
            if (LocaleUtil.getSdkVersion() > Build.VERSION_CODES.KITKAT_WATCH) {
                mAlertDialog = new AlertDialog.Builder(this, R.style.CustomDialog);
            }
            mAlertDialog.setCancelable(true);
            mAlertDialog.setMessage(R.string.newversionfound).setPositiveButton(R.string.update, dialogListner)
                    .setNegativeButton("No", null).show();
        }
    }

    /**
     * Copies the lyric text into a new TextView at the panel's window position and lets
     * showFlyAnimation carry it to the lyric button, after which the panel is hidden.
     */
    void flyLyric() {
        int[] location = new int[2];
        lyricText.getLocationInWindow(location);
        TextView clone = new TextView(this);
        clone.setText(lyricText.getText());
        clone.setTextColor(LocaleUtil.getCompatColor(PlayerActivity.this, R.color.colorPrimary));
        clone.setLayoutParams(lyricText.getLayoutParams());
        showFlyAnimation(clone, location);
    }

    /**
     * Playing means the controller exists and reports state 2, the same code the state broadcast
     * uses for a started song.
     */
    public boolean isPlaying() {
        return playerController != null && playerController.getState() == 2;
    }

    /**
     * Ready callback: a random start song is drawn and the launch intent is applied.
     */
    @Override
    public void onReady() {
        pickRandomStartIndex();
    }

    /**
     * Errors are told apart by comparing the error object. A version-fetch failure falls back to
     * the installed package's version, and a news failure rebuilds the menu without news. Anything
     * else ends a download or sync by clearing downloading and hiding the progress dialog.
     */
    @Override
    public void onError(Object error) {
        if (error.equals(getString(R.string.failedtogetversion))) {
            PackageInfo pInfo = null;
            try {
                pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
            }
            if (pInfo != null) {
                if (pInfo.versionCode != 0) {
                    versionCode = pInfo.versionCode;
                    versionName = pInfo.versionName;
                }
            }
        } else if (error.equals(RequestType.News)) {
            newsLoaded = false;
            loadMoreMenu();
        } else {
            downloading = false;
            hideProgress();
        }
    }

    /**
     * Neutral button of the sync suggestion. With an empty stored password the login screen opens
     * first; otherwise sync starts at once. onCreate clears the password of a loaded user, so a
     * fresh start goes through login.
     */
    @Override
    public void onNeutralClick() {
        if (appState.user.getPassword().equals("")) {
            goToLogin();
        } else {
            startSync();
        }
    }

    /**
     * Stores the installed version code under "VersionCode" when it differs from the stored one
     * and keeps it in versionCode. It then compares that code with the config. When the config's
     * AppID is this package and its version number is larger, the update dialog opens, forced when
     * isForeUpdate is set. For example, config version "45" with installed 44 shows the dialog,
     * while "44" does not.
     */
    void checkVersion() {
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }
        Integer previousCode;
        previousCode = helper.loadIntData("VersionCode");
        versionCode = previousCode;
        if (pInfo != null && pInfo.versionCode != 0) {
            versionName = pInfo.versionName;
            if (pInfo.versionCode != previousCode.intValue()) {
                versionCode = pInfo.versionCode;
                helper.saveIntData("VersionCode", pInfo.versionCode);
            }
        } else {
            helper.saveIntData("VersionCode", pInfo.versionCode);
        }
        if (appState.recommendConfig.getAppID().equals(appState.packageId)
                && Integer.parseInt(appState.recommendConfig.getVersion()) > versionCode.intValue()) {
            updateUrl = appState.recommendConfig.getNewURL();
            if (appState.recommendConfig.isForeUpdate()) {
                showUpdateDialog("forceupdate");
            } else {
                showUpdateDialog("newversion");
            }
        }
    }

    /**
     * Pauses the controller and then switches the UI to paused; both steps are skipped when no
     * controller exists.
     */
    void pausePlayer() {
        if (playerController != null) {
            playerController.pause();
            pauseUi();
        }
    }

    /**
     * Plays the index and counts every such request under "PlayCount".
     */
    public void playIndex(int index) {
        playerController.playAt(index);
        int playCount = helper.loadIntData("PlayCount");
        helper.saveIntData("PlayCount", playCount + 1);
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Order matters here: AppInitializer runs first, and the app config, app name and playlist
     * file name are read only afterwards. Entry 1 of the server list is chosen here, while the
     * no-network path switches to entry 0. History, favorites, bundled playlists and menu items
     * are loaded last.
     */
    void initServices() {
        new AppInitializer(this, ResponseUtil.debugEnabled).init(getPackageName());
        appConfig = appState.appConfig;
        appState.appName = appConfig.getApp();
        PlaylistRequest.playlistFileName = "Playlist_" + appState.appName;
        appState.serverEntity = ServerEntity.getServerList(this).get(1);
        appState.historyList = new Song().getHistoryList();
        appState.favoriteList = new Song().getFavoriteList();
        appState.allSongs = new PlaylistRequest().loadBundledPlaylists(this);
        appState.appMenuItems = new AppMenuItem().loadList(this);
    }

    /**
     * Handles the prepare broadcast. It shows the new title and buffering status, clears the lyric
     * state and records the song's name, LRC value and path in musicInfo for the ringtone cutter.
     * An empty playlist shows an error and stops here. Online songs live at main folder + file
     * name; in local mode the file name already is the path.
     */
    public void onPrepareState() {
        playState = PlayState.PREPARING;
        if (appState.playlist.size() == 0) {
            ResponseUtil.showErrorDialog("playlist is empty", PlayerActivity.this);
            return;
        }
        if (lyricView != null) {
            lyricView.reset();
        }
        Song song = this.currentSong;
        String songName = song.getTitle();
        titleLabel.setText(songName);
        currentLyrics = null;
        musicInfo.setMusicName(songName);
        if (!appState.localMode) {
            musicInfo.setMusicPath(Helper.getMainFolder() + song.getFileName());
        } else {
            musicInfo.setMusicPath(song.getFileName());
        }
        musicInfo.setLRCName(song.getLRC());
        statusText.setText(getString(R.string.buffering) + "...");
    }

    /**
     * True only when the value that rateApp stores under "review" + package id is 1.
     */
    boolean isReviewed() {
        int date = helper.loadIntData("review" + appState.packageId);
        return date == 1;
    }

    void resumePlayer() {
        if (playerController != null) {
            playerController.resume();
            playUi();
        }
    }

    /**
     * Saves the current background bitmap. With odds of 1 in 5 it then schedules the rating dialog
     * after 8 s, provided the dialog has not yet been shown and the package is not chinastore.
     * Otherwise it shows an interstitial after 1.5 s, followed by a saved message. Errors while
     * writing are printed, and the follow-up is skipped.
     */
    void savePhoto() {
        Toast.makeText(getApplicationContext(),
                LocaleUtil.getLocalizedString(R.string.text_SavingPhoto, PlayerActivity.this), Toast.LENGTH_SHORT).show();
        // The current background bitmap is saved as "<image on screen>.jpg" in the public Downloads
        // folder. Glide's cross-fade leaves a loaded image as layer 1 of a TransitionDrawable.
        Drawable background = backgroundImage.getDrawable();
        if (background instanceof TransitionDrawable) {
            background = ((TransitionDrawable) background).getDrawable(1);
        }
        Bitmap bitmap = ((BitmapDrawable) background).getBitmap();
        if (bitmap == null) {
            return;
        }
        // The file name comes from the image on screen, which is themeIndex - 1 because
        // changeBackground advances the index after loading. For example, themeIndex 3 saves
        // themeImages[2] + ".jpg", and themeIndex 0 falls back to themeImages[0].
        File backImageFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                themeImages[appState.themeIndex > 0 ? appState.themeIndex - 1 : 0].trim() + ".jpg");
        try {
            backImageFile.createNewFile();
            FileOutputStream rFileOutputStream = new FileOutputStream(backImageFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, rFileOutputStream);
            rFileOutputStream.close();
            MediaScannerConnection.scanFile(getApplicationContext(), new String[]{backImageFile.toString()},
                    null, new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            Log.i("ExternalStorage", "Scanned " + path + ":");
                            Log.i("ExternalStorage", "-> uri=" + uri);
                        }
                    });
            Random r = new Random();
            // x is in 0..4. A value of 0 leads to the rating path and 1 to 4 to the saved-message
            // path, so the second test always holds when reached.
            int x = r.nextInt(5);
            if (x < 1 && !reviewShown && !appState.packageId.contains("chinastore")) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showReviewDialog(LocaleUtil.getLocalizedString(R.string.title_review, PlayerActivity.this),
                                LocaleUtil.getLocalizedString(R.string.text_gotoreview, PlayerActivity.this));
                    }
                }, 8000);
            } else if (x < 5) {
                new Handler().postDelayed(new Runnable() {
                    private void showSaved() {
                        ResponseUtil.showMessageDialog(null, R.string.SavedPhotoSuccessfully, PlayerActivity.this);
                    }

                    @Override
                    public void run() {
                        InterstitialAdManager.Companion.getInstance().showAd(() -> {
                            showSaved();
                        }, PlayerActivity.this);
                    }
                }, 1500);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void checkAds() {
        boolean noAdsFlag = appState.noAds;
    }

    /**
     * Only one full-screen prompt shows at a time: while fullScreenDisplayed is set this method
     * returns, and the flag is cleared by Cancel or periodically by refreshRunnable. Buttons are
     * added only for the go-to-rate text. Both rate buttons call rateApp, and the neutral one also
     * logs an event. Nothing shows once the activity is finishing.
     */
    void showReviewDialog(String title, String text) {
        if (appState.fullScreenDisplayed) {
            return;
        }
        appState.fullScreenDisplayed = true;
        appState.reviewPending = true;

        AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(this);
        if (LocaleUtil.getSdkVersion() > Build.VERSION_CODES.KITKAT_WATCH) {
            mAlertDialog = new AlertDialog.Builder(this, R.style.AlertTheme);
        }
        mAlertDialog.setTitle(title); // 提示框标题
        mAlertDialog.setMessage(text);
        mAlertDialog.setCancelable(true);
        if (text.equals(LocaleUtil.getLocalizedString(R.string.text_gotoreview, PlayerActivity.this))) {
            mAlertDialog.setNegativeButton(
                    LocaleUtil.getLocalizedString(R.string.text_button_cancel, PlayerActivity.this),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dlg, int which) {
                            appState.reviewPending = false;
                            appState.fullScreenDisplayed = false;
                        }
                    });
            mAlertDialog.setNeutralButton(
                    LocaleUtil.getLocalizedString(R.string.five_star, PlayerActivity.this),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dlg, int which) {
                            dlg.dismiss();
                            rateApp();
                            analytics.logEvent("FiveStar", null);
                        }
                    });
            mAlertDialog.setPositiveButton(LocaleUtil.getLocalizedString(R.string.text_rate, PlayerActivity.this),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dlg, int which) {
                            rateApp();
                        }
                    });
        }
        if (!PlayerActivity.this.isFinishing()) {
            mAlertDialog.create().show();
        }
    }

    /**
     * Records a play of currentSong in history and restores its favorite look, off the UI thread.
     * The button is first set to not-favorite. The thread then reloads history, bumps the play
     * count of the entry with the same file name or appends a copy, saves, and clears the guard.
     * If the song is a favorite, it turns the button red, marks favType 2 and downloads the file
     * when it does not exist locally. Nothing is recorded in local mode.
     */
    void saveHistory() {
        if (favoriteSetting) {
            Log.d(tagName, "prevent crash, set fav");
            return;
        }
        favoriteSetting = Boolean.TRUE;
        setFavoriteState(false);

        Runnable runSetFav = new Runnable() {
            @Override
            public void run() {
                appState.historyList = new Song().getHistoryList();
                if (!appState.localMode && currentSong != null && appState.historyList != null) {
                    boolean songExists = false;
                    currentSong.setPlayCount(currentSong.getPlayCount() + 1);
                    // 加入播放历史
                    for (int i = 0; i < appState.historyList.size(); i++) {
                        Song existed = appState.historyList.get(i);
                        if (existed != null && existed.getFileName() != null && currentSong.getFileName() != null
                                && existed.getFileName().equals(currentSong.getFileName())) {
                            existed.setPlayCount(existed.getPlayCount() + 1);
                            songExists = true;
                            break;
                        }
                    }
                    if (!songExists) {
                        appState.historyList.add(Song.withAppName(currentSong));
                    }
                    Helper.SavePlayHistory();
                }
                // Cleared on every run, local mode and no song included, so the next save runs.
                favoriteSetting = Boolean.FALSE;
                if (appState.localMode || currentSong == null || appState.favoriteList == null) {
                    return;
                }
                for (int i = 0; i < appState.favoriteList.size(); i++) {
                    Song favorite = appState.favoriteList.get(i);
                    if (currentSong == null || !currentSong.getFileName().equals(favorite.getFileName())) continue;
                    setFavoriteState(true);
                    currentSong.setFavType(2);
                    if (!Helper.checkFileExists(favorite.getFileName())) {
                        downloadCurrentSong();
                    }
                    return;
                }
            }
        };
        Thread threadSetFav = new Thread(runSetFav);
        threadSetFav.start();
    }

    /**
     * Colour changes are posted to the UI thread because saveHistory calls this from a background
     * thread. The tag is set on the calling thread, 101 for a favorite and 100 otherwise, and it
     * is what onFavoriteClick reads.
     */
    void setFavoriteState(boolean isFavorite) {
        if (isFavorite) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    favoriteButton.setColorFilter(LocaleUtil.getCompatColor(PlayerActivity.this, R.color.red));
                }
            });
            favoriteButton.setTag(101);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    favoriteButton.setColorFilter(LocaleUtil.getCompatColor(PlayerActivity.this, R.color.colorFavorite));
                }
            });
            favoriteButton.setTag(100);
        }
    }

    /**
     * Downloads the following song in advance through startDownload, so this is skipped while
     * another download runs. Only indices below size - 2 qualify; for example, with 10 songs,
     * indices 0 to 7 do.
     */
    void preloadNext() {
        Song song;
        if (currentIndex < appState.playlist.size() - 2) {
            song = appState.playlist.get(currentIndex + 1);
            startDownload(appState.serverEntity.getServerURL() + "Product/app/" + song.getApp() + "/mp3/" + song.getFileName(), song.getFileName());
        }
    }

    /**
     * Applies the language saved under "curLocal": "zh_TW" gives traditional Chinese, "en" the
     * device default, and "zh_CN" or any other value simplified Chinese. With nothing saved, the
     * configuration is left alone. The change updates the app resources, so later string lookups
     * use it.
     */
    public void applyLocale() {
        String curLocal = PreferenceHelper.getDefaultPreferences(this).getString("curLocal", null);
        if (curLocal == null) {
            return;
        }
        Locale locale = Locale.SIMPLIFIED_CHINESE;
        if (curLocal.equalsIgnoreCase("zh_CN")) {
            locale = Locale.SIMPLIFIED_CHINESE;
        } else if (curLocal.equalsIgnoreCase("zh_TW")) {
            locale = Locale.TRADITIONAL_CHINESE;
        } else if (curLocal.equalsIgnoreCase("en")) {
            locale = Locale.getDefault();
        }

        Resources resources = getResources();
        Configuration config = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();
        config.locale = locale;
        resources.updateConfiguration(config, dm);
    }

    /**
     * Handles every returning screen. Result code 101 plays the songIndex sent back, whatever the
     * request. Request 528 applies a chosen theme, 529 arms the sleep timer and 200 starts sync
     * after login. Any other RESULT_OK, such as the ringtone cutter's, resumes playback if it was
     * paused for that screen and rebuilds the menu after the first ringtone.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 根据上面发送过去的请求码来区别
        if (resultCode == 101) {
            currentIndex = data.getExtras().getInt("songIndex");
            playerController.playAt(currentIndex);
        }

        if (requestCode == 528 && resultCode == RESULT_OK) {
            ThemeEntity theme = (ThemeEntity) data.getSerializableExtra("data");
            String images = theme.images;
            images = images.replace(".jpg", "");
            // The theme's "|"-separated names lose their ".jpg" endings and are saved under
            // "Theme" for the next start. They are shown from index 0 at once.
            themeImages = images.split("\\|");
            helper.saveStringData("Theme", images);
            appState.themeIndex = 0;
            changeBackground();
            if (!RewardedAdManager.Companion.getInstance().isRewardAvailable()) {
                RewardedAdManager.Companion.getInstance().loadAd();
            }
            if (resumeAfterDialog) {
                resumePlayer();
            }
            return;
        }
        if (requestCode == 529 && resultCode == RESULT_OK) {
            int minute = data.getIntExtra("time", 0);
            // Minutes become milliseconds; for example, 30 gives 1800000. The pause is posted on
            // the main looper, and the config is told to hide interstitials.
            int millis = minute * 1000 * 60;
            if (millis > 0) {
                Handler handler = new Handler(getMainLooper());
                handler.postDelayed(() -> {
                    pauseFromTimer();
                }, millis);
                appConfig.setHideInterstitial(true);
                ResponseUtil.showErrorDialog(getString(R.string.tip_stop_timing, minute), this);
            }
            return;
        }

        if (requestCode == 200 && resultCode == RESULT_OK) {
            startSync();
            return;
        }
        if (resultCode == RESULT_OK) {
            Log.i("BackFromRingtome", "Continue playing");
            if (resumeAfterDialog) {
                resumePlayer();
            }
            ringtoneCount = helper.loadIntData(PrefKeys.RINGTONE_COUNT);
            if (ringtoneCount == 1) {
                loadMoreMenu();
            }
        }
    }

    /**
     * Shows the buffering percentage and clears it at 100.
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        statusText.setText(String.valueOf(percent) + "%");
        if (percent == 100) {
            statusText.setText("");
        }
    }

    /**
     * Resizes the lyric panel in steps of densityDpi / 160, using integer division. At 480 dpi the
     * step is 3, so portrait becomes 960 by 900 px with a 150 px bottom margin and landscape 480
     * by 1500 px with a 75 px margin. At 240 dpi the step truncates to 1.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int pixels = metrics.densityDpi / 160;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) lyricText.getLayoutParams();
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.d(tagName, "Changed to portrait");
            layoutParams.height = 320 * pixels;
            layoutParams.width = 300 * pixels;
            layoutParams.setMargins(0, 0, 0, 50 * pixels);
            lyricText.setLayoutParams(layoutParams);
        } else {
            Log.d(tagName, "Changed to landscape");
            if (getResources().getBoolean(R.bool.isTab)) {
                System.out.println("tablet");
            }
            layoutParams.height = 160 * pixels;
            layoutParams.width = 500 * pixels;
            layoutParams.setMargins(0, 0, 0, 25 * pixels);
            lyricText.setLayoutParams(layoutParams);
        }
    }

    /**
     * Builds the screen in a fixed order: locale and analytics, shared services and user, views,
     * receivers, and then the PlayerManager singleton attached to this activity. After that it
     * starts the one-second timer and the first banner and asks for the app version. It then
     * listens for connectivity, draws a random start index, loads menus on a background thread,
     * applies the launch intent and picks the theme images.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (LocaleUtil.getSdkVersion() > Build.VERSION_CODES.KITKAT_WATCH) {
            themeStyle = R.style.AlertTheme;
        }
        // Ad consent is requested only when the default time zone ID does not contain "Asia".
        if (!TimeZone.getDefault().getID().contains("Asia")) {
            new ConsentManager().requestConsent(this);
        }
        // Set the visible text in different languages
        applyLocale();
        // Obtain the FirebaseAnalytics instance.
        analytics = FirebaseAnalytics.getInstance(this);
        // Services are set up only when AppState has no server yet, so a recreated activity in a
        // running process reuses them.
        if (appState.serverEntity == null) {
            initServices();
        }
        // A user with ID 0 counts as not loaded. A stored user found here has its password cleared
        // and gets a user page address derived from the part of the e-mail before "@".
        if (appState.user.getID() == 0) {
            appState.user = new User().getUser();
            if (appState.user.getID() != 0) {
                appState.user.setPassword("");
                appState.userUrl = "http://www.music-site.example/?U=" + appState.user.getEmail().split("@")[0];
            }
        }
        websiteUrl = "https://www.music-home.example";
        // The bundled playlist JSON is written to the playlist file only when that file does not
        // exist and the JSON is longer than 20 characters.
        if (!Helper.checkFileExists(PlaylistRequest.playlistFileName) && appState.playlistJson.length() > 20) {
            Helper.writeStringAsFile(appState.playlistJson, PlaylistRequest.playlistFileName);
        }
        // The Runnable is run directly with run(), on this thread rather than a new one. Favorites
        // are reloaded unless skipLoad is set.
        new Runnable() {
            @Override
            public void run() {
                appState.historyList = new Song().getHistoryList();
                if (!appState.skipLoad) {
                    appState.favoriteList = new Song().getFavoriteList();
                }
                SyncManager syncManager = new SyncManager(PlayerActivity.this);
                appState.syncStatus = syncManager.getSyncStatus();
            }
        }.run();
        musicInfo = new REMusicInfo();

        helper = new Helper(this, this);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ringtoneCount = helper.loadIntData(PrefKeys.RINGTONE_COUNT);
        loopCount = helper.loadIntData(PrefKeys.LOOP_COUNT);
        adContainer = FlyAnimator.createContainer(this);
        if (appState.playing && appState.playlist.size() != 0 && appState.playlist.size() == 0) {
            Toast.makeText(getApplicationContext(), getString(R.string.NoMusic), Toast.LENGTH_LONG).show();
        }
        lyricView = (RELyricView) findViewById(R.id.play_small_lyric);
        lyricView.setOnLrcClickListener(lyricClickListener);
        lyricView.setOnSeekToListener(lyricSeekListener);
        mainLayout = (RelativeLayout) this.findViewById(R.id.MainLayout);
        backgroundImage = (ImageView) findViewById(R.id.backgroundImageView);
        statusText2 = (TextView) findViewById(R.id.statusText2);
        lyricText = (TextView) findViewById(R.id.tvReadme);
        lyricText.setMovementMethod(ScrollingMovementMethod.getInstance());
        bannerLayout = (LinearLayout) findViewById(R.id.banner);
        favoriteButton = (ImageView) findViewById(R.id.btnFavorite);
        titleLabel = (TextView) findViewById(R.id.songTitle);
        statusText = (TextView) findViewById(R.id.tv_status);
        totalTimeText = (TextView) findViewById(R.id.songTotalDurationLabel);
        progressBar = (SeekBar) findViewById(R.id.songProgressBar);
        currentTimeText = (TextView) findViewById(R.id.songCurrentDurationLabel);
        final Button btnRemoveAds = (Button) findViewById(R.id.btnRemoveAds);
        // The support button drops any banner, hides the support text and builds a diagnostic
        // report (server, version, theme image, time zone, package, counters, load failures,
        // network log). It sends the report with the messaging token through ReportSender and also
        // cycles refreshInterval.
        btnRemoveAds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                supportText.setVisibility(TextView.GONE);
                if (bannerAd != null) {
                    bannerLayout.removeAllViews();
                    bannerAd = null;
                }
                String theme = "";
                // The image on screen is themeIndex - 1 after changeBackground has run, or entry 0
                // before any change.
                if (appState.themeIndex > 0) {
                    theme = themeImages[appState.themeIndex - 1];
                } else {
                    theme = themeImages[0];
                }
                theme = appState.serverEntity.getServerURL() + "\n版本号:" + versionCode + "(" + versionName
                        + ")\n背景:" + theme
                        + "\n时区:" + appState.timeZoneId + "\n中国市场：" + appState.packageId.contains("chinastore") + "\n包名："
                        + appState.packageId + "\nLoop Count:" + loopCount + "\nRingtone Count:" + ringtoneCount
                        + "\nFavorite Count:" + appState.favoriteList.size() + "\nPlay History Count:"
                        + appState.historyList.size() + "\nInstall Days:" + installDays;
                if (failedImageUrl != ("")) {
                    theme += "\n图片加载失败:" + failedImageUrl;
                }
                if (!versionConfigLoaded) {
                    theme += "\n从服务器获取版本配置失败";
                }
                theme += "\nAds Disabled:" + appState.adsDisabled;
                theme += "\n" + networkLog;
                // In the one time zone checked, 90, 360 or 180 becomes 10. Elsewhere, 90 becomes
                // 15 and any other value becomes 90, so repeated taps alternate between 90 and 15.
                if (appState.timeZoneId.equals("America/Montevideo") && (refreshInterval == 90 || refreshInterval == 360 || refreshInterval == 180)) {
                    refreshInterval = 10;
                } else {
                    if (refreshInterval == 90) {
                        refreshInterval = 15;
                    } else {
                        refreshInterval = 90;
                    }
                }
                // In debug mode the interval becomes 30, and each tap toggles the footer and
                // header backgrounds; hiding the header also zeroes the bar.
                if (appState.debugMode) {
                    final LinearLayout bottomBgLayout = (LinearLayout) findViewById(R.id.player_footer_bg);
                    refreshInterval = 30;
                    if (bottomBgLayout.getVisibility() == LinearLayout.INVISIBLE) {
                        bottomBgLayout.setVisibility(LinearLayout.VISIBLE);
                    } else {
                        bottomBgLayout.setVisibility(LinearLayout.INVISIBLE);
                    }
                    final RelativeLayout headerBgLayout = (RelativeLayout) findViewById(R.id.player_header_bg);
                    if (headerBgLayout.getVisibility() == RelativeLayout.INVISIBLE) {
                        headerBgLayout.setVisibility(RelativeLayout.VISIBLE);
                    } else {
                        headerBgLayout.setVisibility(RelativeLayout.INVISIBLE);
                        progressBar.setProgress(0);
                    }
                }
                ReportSender.Companion.send(null, theme, fcmToken, PlayerActivity.this);
            }
        });
        supportText = (TextView) findViewById(R.id.txtViewSupport);
        prefs = PreferenceHelper.getDefaultPreferences(this);
        // Setup broadcast receiver
        stateReceiver = new PlayStateReceiver();
        // Both playback receivers are registered before the controller is attached and initialised
        // below, so broadcasts sent while the controller starts reach this screen.
        IntentFilter stateFilter = new IntentFilter(musicStateAction);
        registerReceiver(stateReceiver, stateFilter);

        prepareReceiver = new PrepareBufferReceiver();
        IntentFilter bufferFilter = new IntentFilter(bufferStateAction);
        registerReceiver(prepareReceiver, bufferFilter);

        // The controller is a process-wide singleton. This activity attaches itself and calls init
        // once per activity object.
        if (playerController == null) {
            playerController = PlayerManager.getInstance();
            playerController.attachActivity(this);
            playerController.init();
        }
        // Tag 100 is the not-favorite state, which onFavoriteClick reads as "add".
        favoriteButton.setTag(100);

        favoriteButton.setOnClickListener(view -> {
            onFavoriteClick(view);
        });

        FirebaseApp.initializeApp(this);
        // Days since the first run, shared through appState.daysSinceFirstRun for the theme choice
        // at the end of onCreate.
        installDays = Helper.getDaysDifference(helper.readFirstRunDate(), new Date());
        appState.daysSinceFirstRun = installDays;
        moreButton = (ImageView) findViewById(R.id.btnShowMoreSpinner);
        moreButton.setColorFilter(LocaleUtil.getCompatColor(this, R.color.moreFunctionColor));
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("function_name", "more button clicked");
                analytics.logEvent("more_functions_button", bundle);
                togglePopup(); // 调用togglePopup方法
            }
        });

        checkAds();
        // bindViews needs progressBar, which is found above.
        bindViews();
        lyricLayout = (LinearLayout) this.findViewById(R.id.main_LrcLayout);

        Bundle parms = new Bundle();
        parms.putString(FirebaseAnalytics.Param.ITEM_NAME, getString(R.string.player));
        analytics.logEvent(FirebaseAnalytics.Event.APP_OPEN, parms);
        startProgressTimer();
        loadBanner();
        // The messaging token arrives asynchronously and is kept only on success; until then,
        // reports carry an empty token.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    return;
                }
                fcmToken = task.getResult();
            }
        });
        supportText.setText("");
        supportText.setMovementMethod(LinkMovementMethod.getInstance());
        supportText.setLinkTextColor(Color.parseColor("#ffffff"));

        Log.d("Website Url:", appState.serverEntity.getServerURL());
        supportText.setVisibility(View.VISIBLE);
        // The answer arrives in onSuccess, which runs checkVersion for RequestType.Version, or in
        // onError.
        new VersionRequest(this, this).requestAppVersion();

        // Connectivity changes arrive through the CONNECTIVITY_CHANGE action at
        // NetworkChangeReceiver, which swaps playlists between online and offline sources.
        connectivityReceiver = new NetworkChangeReceiver();
        IntentFilter connectivityFilter = new IntentFilter();
        connectivityFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(connectivityReceiver, connectivityFilter);
        // Repeats the random draw of pickRandomStartIndex with different clamping. After day 5 the
        // bound is only clamped to 0..90; before that it is capped at the last index and set to 0
        // for the two named builds. Only appState.randomStartIndex is stored and currentIndex is
        // left alone; for example, day 10 with 50 songs gives 0..40.
        Random rand = new Random();
        // 启动后随机播放
        int maxIndex = 50;
        int minIndex = 0;
        if (installDays > 5) {
            maxIndex = appState.playlist.size() - 10;
            if (maxIndex > 100) {
                maxIndex = 90;
            } else if (maxIndex < 0) {
                maxIndex = 0;
            }
        } else {
            if (maxIndex >= appState.playlist.size()) {
                maxIndex = appState.playlist.size() - 1;
            }
            if (appState.appName.equals("StudioDiZi") || getPackageName().contains("studioenglish")) {
                maxIndex = 0;
            }
        }
        int range = maxIndex - minIndex + 1;
        if (range < 1) {
            range = 1;
        }
        int randomIndex = rand.nextInt(range) + minIndex;
        appState.randomStartIndex = randomIndex;
        // When the controller is not playing on arrival, the small play icon is shown and the
        // screen starts idle.
        if (playerController != null) {
            if (!isPlaying()) {
                playButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
                playing = false;
            }
        }
        Log.d("PlayerActivity", " playSong" + currentIndex);
        // A rating already made on this device keeps the in-play rating prompt away.
        reviewShown = isReviewed();
        // Playlists, menu items and app lists load on a new thread, ending with
        // fillTodayMusicMenu, which builds the today's-music row.
        Runnable runR = new Runnable() {
            @Override
            public void run() {
                appState.allSongs = new PlaylistRequest().loadBundledPlaylists(PlayerActivity.this);
                appState.appMenuItems = new AppMenuItem().loadList(PlayerActivity.this);
                MenuData.getApplistFromConfig(ringtoneCount, installDays);
                MenuData.getApplistFromFavorite();
                fillTodayMusicMenu();
                helper.saveStringData("UserWebShow", "");
            }
        };
        Thread thread = new Thread(runR);
        thread.start();
        // The new-feature dialog shows only once: an empty "F5" value shows it and then stores
        // "showed".
        String newFeature = helper.loadStringData("F5");
        if (newFeature.equals("")) {
            ResponseUtil.showMessageDialog(getString(R.string.NewFeature),
                    R.string.text_playernewfeature, this);
            helper.saveStringData("F5", "showed");
        }
        lyricButton = (ImageView) findViewById(R.id.btnGeCi);

        // The first tap on the lyric button shows the text panel, tints the button and slows
        // background rotation to every 360 ticks. A tap while the panel shows flies the text to
        // the button and hides the panel. The "geci" value makes its analytics event fire only
        // once.
        lyricButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lyricText.getVisibility() == TextView.GONE) {
                    lyricText.setVisibility(TextView.VISIBLE);
                    lyricButton.setColorFilter(LocaleUtil.getCompatColor(PlayerActivity.this, R.color.colorAccent));
                    String geci = helper.loadStringData("geci");
                    if (geci.equals("")) {
                        analytics.logEvent("btn_geci", null);
                        helper.saveStringData("geci", "geci");
                    }
                    refreshInterval = 360;
                } else {
                    flyLyric();
                }
            }
        });
        initPopupWindow();
        // With lyrics shown by default, the panel starts visible and the background rotates every
        // 180 ticks.
        if (appConfig.isDefaultShowLrcWin()) {
            lyricText.setVisibility(TextView.VISIBLE);
            lyricButton.setColorFilter(LocaleUtil.getCompatColor(PlayerActivity.this, R.color.colorPrimary));
            refreshInterval = 180;
        }
        handleIntent(getIntent());
        // Theme images come from the config list unless a saved "Theme" longer than 10 characters
        // overrides it. From the second day the start index is random in 0..29. changeBackground
        // wraps any index past the last image to 0; for example, index 17 with 12 images loads
        // image 0.
        String themeList = appConfig.getThemeList();
        themeImages = themeList.split("\\|");
        String theme = helper.loadStringData("Theme");
        appState.themeIndex = 0;
        if (theme.length() > 10) {
            themeImages = theme.split("\\|");
        }
        if (appState.daysSinceFirstRun > 0) {
            Random r = new Random();
            appState.themeIndex = r.nextInt(30);
            changeBackground();
        }
    }

    /**
     * Calls unregisterAll, which acts only after the exit broadcast has cleared
     * receiversUnregistered. It then destroys the banner, cancels the timer and clears the lyric
     * view.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        exiting = false;
        unregisterAll();
        if (bannerAd != null) {
            bannerAd.destroy();
        }
        if (progressTimer != null) {
            progressTimer.cancel();
        }
        lyricView.reset();
    }

    /**
     * Back never closes the screen directly; it opens the exit dialog with one of two messages,
     * the first chosen 2 times in 3. Volume keys return the superclass's onKeyUp result, and every
     * other key is consumed by returning true.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                Random r = new Random();
                int x = r.nextInt(3);
                if (x < 2) {
                    showExitDialog(LocaleUtil.getLocalizedString(R.string.exitmsg_molintube, this), x);
                } else {
                    showExitDialog(LocaleUtil.getLocalizedString(R.string.text_exitmessage, this), x);
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return super.onKeyUp(keyCode, event);
        }
        return true;
    }

    /**
     * Empties the ad container that the lyric fly animation uses; a failure there is printed and
     * ignored.
     */
    @Override
    public void onLowMemory() {
        inLowMemory = true;
        try {
            adContainer.removeAllViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
        inLowMemory = false;
        super.onLowMemory();
    }

    /**
     * The new intent replaces getIntent(), so onResume reads its songIndex, and handleIntent
     * applies it at once.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        PlayerActivity.this.setIntent(intent);
        newIntentFlag = true;
        handleIntent(intent);
    }

    /**
     * Hides the lyric text unless it shows by default and marks the screen paused, so refresh
     * ticks stop. It then lets the screen turn off, asks the controller to save its state and
     * records the minutes since first run.
     */
    @Override
    protected void onPause() {
        super.onPause();
        dismissPopups();
        if (!appConfig.isDefaultShowLrcWin()) {
            lyricText.setVisibility(TextView.GONE);
        }
        AppExtend.lifecycle.pause();
        paused = true;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        playerController.saveState();
        int mins = Helper.getMinsDifference(helper.readFirstRunDate(), new Date());
        appState.minsSinceStart = mins;
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        initServices();
    }

    /**
     * Reloads the saved playlists when the shared one is null or empty, resyncs the lyric view and
     * reloads the displayed-lyrics list. A songIndex extra is played once and then reset to -1.
     * The menu is rebuilt while the today row has fewer than 5 titles, with recommendations turned
     * off during the first 15 minutes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.i(tag, "onResume");
        if (appState == null) {
            Log.i(tag, "onResume 1");
        }
        List<Song> originalPlaylist = appState.playlist;
        if (originalPlaylist == null || originalPlaylist.size() == 0) {
            Log.i(tag, "onResume 2");
            appState.playlist = new PlaylistRequest().loadSavedPlaylists(this);
            appState.listSize = appState.playlist.size();
        }
        lyricSyncHandler.sendEmptyMessage(0);
        paused = false;

        Log.i(tag, "onResume 3");
        appState.displayedLrcs = Helper.readFileAsString("displayedLRCs");
        // More than 300 comma-separated entries empties the list; for example, 301 entries start
        // it over.
        if (appState.displayedLrcs.split(",").length > 300) {
            appState.displayedLrcs = "";
        }
        Log.i(tag, "onResume 4");
        if (bannerAd != null) {
            bannerAd.resume();
        }
        Log.i(tag, "endResume");
        AppExtend.lifecycle.resume();

        int counter = appState.counter;

        // 获取播放列表页面传递的值
        int originalSongIndex = PlayerActivity.this.getIntent().getIntExtra("songIndex", -1);
        if (originalSongIndex != -1) {
            playIndex(originalSongIndex);
            PlayerActivity.this.getIntent().putExtra("songIndex", -1);
            appState.pendingIntent = null;
        }

        if (menuItems.length > 2) {
            if (menuItems[2].length < 5) {
                int mins = Helper.getMinsDifference(helper.readFirstRunDate(), new Date());
                appState.minsSinceStart = mins;
                if (mins < 15) {
                    appState.recommendConfig.setShowRecommand(false);
                }
                loadMoreMenu();
            }
        }

        hideSystemUi();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        dismissPopups();
    }

    /**
     * Success results are told apart by value: the version answer runs checkVersion, an empty
     * result is the finished favorites sync, and anything else ends a download.
     */
    @Override
    public void onSuccess(Object result) {
        if (result.equals(RequestType.Version)) {
            checkVersion();
            versionConfigLoaded = true;
        } else if (result.toString().isEmpty()) {
            // Sync
            hideProgress();
            ResponseUtil.showHint(R.string.syncsuccess, PlayerActivity.this);
        } else {
            downloading = false;
        }
    }

    /**
     * Any touch-down flies visible lyrics to the button, sets background rotation back to 90 ticks
     * and closes an open first-level menu. All touches are consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int x = (int) event.getX();
        int y = (int) event.getY();
        if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
            if (lyricText.getVisibility() == TextView.VISIBLE) {
                flyLyric();
            }
            refreshInterval = 90;
            if (moreFunctionsList != null) {
                if (moreFunctionsList.getVisibility() == View.VISIBLE) {
                    togglePopup();
                }
            }
        }
        return true;
    }

    void changeBackground() {
        if (!isThemeLocked() && !AppExtend.lifecycle.isInBackground()) {
            // Indices past the last slot, or below 0, restart at 0 before loading.
            if (appState.themeIndex >= themeImages.length || appState.themeIndex < 0) {
                appState.themeIndex = 0;
            }
            String imageUrl = appState.serverEntity.getServerURL() + "playerbgimages/" + themeImages[appState.themeIndex].trim() + ".jpg";
            Log.i("playerbgimage", imageUrl);
            // The image fades in over 3000 ms; a failed load shows the bundled player background
            // instead.
            Glide.with(this).load(imageUrl).error(R.drawable.player_bg_ver)
                    .transition(DrawableTransitionOptions.withCrossFade(3000)).into(backgroundImage);
            // The index is advanced after the request, so the next call loads the following image
            // and index - 1 is the image on screen.
            appState.themeIndex++;
        }
    }

    /**
     * Shows the first-level list, or hides both menus when the list is already visible. Nothing
     * happens before loadMoreMenu has built the list.
     */
    public void togglePopup() {
        if (moreFunctionsList == null) {
            return;
        }
        if (moreFunctionsList.getVisibility() == View.VISIBLE) {
            dismissPopups();
        } else {
            moreFunctionsList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With isPingPause true, the player itself is toggled. With false, only the UI is brought in
     * line with the player's current state, which is what the MUSIC_STATUS_CHANGE broadcast needs.
     * Nothing happens until a start broadcast has set playRequested.
     */
    public void togglePlayState(boolean isPingPause) {
        if (!playRequested) {
            return;
        }
        if (playerController == null) {
            return;
        }
        if (isPingPause) {
            if (isPlaying()) {
                pausePlayer();
            } else {
                resumePlayer();
            }
        } else {
            if (isPlaying()) {
                playUi();
            } else {
                pauseUi();
            }
        }
    }

    /**
     * One dialog object is reused until hideProgress drops it. The user cannot cancel it, so only
     * hideProgress closes it.
     */
    public void showProgress(String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this, R.style.ProgressDialogTheme);
        }
        progressDialog.setCancelable(false);
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    /**
     * Stores the two offsets in fields and runs downloadMusic on a new thread; the call returns at
     * once.
     */
    public void downloadAsync(String url, long start, long end, String savingFileName) {
        startOffset = start;
        endOffset = end;
        Runnable runDownload = () -> {
            downloadMusic(url, savingFileName);
        };
        Thread threadDownload = new Thread(runDownload);
        threadDownload.start();
    }

    /**
     * The reference is dropped even when the dialog is not showing, so the next showProgress
     * builds a fresh dialog.
     */
    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    /**
     * Shows a random loaded native ad in the banner area, replacing whatever is there. With no
     * native ad loaded, the area is left alone.
     */
    void showNativeAd() {
        NativeAdManager.Companion adManager = NativeAdManager.Companion;
        if (adManager.getNativeAds().size() > 0) {
            NativeAdView nativeAdView = (NativeAdView) LayoutInflater.from(getApplicationContext()).inflate(R.layout.ad_native_hor, bannerLayout, false);
            adManager.bindNativeAd(adManager.getRandomAd(), nativeAdView);
            bannerLayout.removeAllViews();
            bannerLayout.addView(nativeAdView);
        }
    }

    /**
     * Switches the UI to paused: it stops the one-second timer, pauses lyric scrolling and lets
     * the screen turn off. The progress loop ends by itself on its next run, since nothing is
     * playing.
     */
    public void pauseUi() {
        playState = PlayState.PAUSED;
        playButton.setImageResource(R.drawable.ic_play_arrow_black_36dp);
        stopProgressTimer();
        playing = false;
        lyricView.pause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        playButton.setImageResource(R.drawable.ic_play_arrow_black_36dp);
    }

    /**
     * Native ads and banners alternate by song index. An even currentIndex, such as 4, shows a
     * native ad when any is loaded; otherwise a banner is requested.
     */
    void loadBanner() {
        if (NativeAdManager.Companion.getNativeAds().size() > 0 && currentIndex % 2 == 0) {
            showNativeAd();
            bannerAd = null;
        } else {
            new BannerAdManager(this, bannerLayout).loadBanner(lyricLayout, false, 5.0F);
        }
    }

    /**
     * The counterpart of pauseUi. It restarts the progress loop after its one-second delay,
     * resumes the lyric view at the bar position, starts the timer and keeps the screen on.
     */
    public void playUi() {
        playState = PlayState.PLAYING;
        scheduleProgressUpdate();
        lyricView.resume();
        lyricView.scrollTo(progressBar.getProgress(), false, true);
        startProgressTimer();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        playing = true;
        playButton.setImageResource(R.drawable.ic_pause_black_36dp);
    }

    /**
     * Handles the start broadcast. It enables the play button, reads the duration, starts the
     * timer if needed, fetches lyrics, keeps the screen on and records history. An empty playlist
     * stops right after the button is enabled.
     */
    public void onPlayStart() {
        playRequested = true;
        if (appState.playlist.size() == 0) {
            return;
        }
        statusText.setText("");
        if (currentIndex >= appState.playlist.size()) {
            currentIndex = 0;
        }
        playState = PlayState.PLAYING;
        durationMs = playerController.getDuration();
        playing = true;
        if (progressTimer == null) {
            startProgressTimer();
        }
        loadLyrics();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        saveHistory();
    }

    void unregisterAll() {
        // receiversUnregistered is cleared only by the exit broadcast, so this method unregisters
        // and releases the controller only on that path.
        if (!receiversUnregistered) {
            // Unregistering a receiver that is not registered throws, and that is swallowed.
            try {
                if (connectivityReceiver != null) {
                    unregisterReceiver(connectivityReceiver);
                }
                unregisterReceiver(stateReceiver);
                unregisterReceiver(prepareReceiver);
                playerController.release();
            } catch (Exception e) {
            }
        }
    }

    public void scheduleProgressUpdate() {
        // The loop starts one second after this call.
        mainHandler.postDelayed(progressRunnable, 1000L);
    }

    /**
     * Downloads url into the main folder under fileName. It writes to a .dat file first and
     * renames it on completion, so the song file appears only once fully written. downloadKb
     * tracks progress in thousands of bytes; for example, 2500000 bytes read gives 2500.
     */
    public void downloadFile(String url, String fileName) {
        try {
            String filePath = Helper.getMainFolder() + fileName;
            final File mp3File = new File(filePath);
            // The temporary name is the URL-safe Base64 form of the whole download URL with line
            // breaks removed, so it holds no "/". Each URL therefore gets its own .dat file, and a
            // partial download of one song never collides with another.
            String tempFileName = Base64.encodeToString(url.getBytes(), Base64.URL_SAFE).replaceAll("\n", "");
            tempFile = new File(Helper.getMainFolder(), tempFileName + ".dat");
            // 临时文件或目标文件已存在时不再下载
            if (!tempFile.exists() && !mp3File.exists()) {
                URLConnection conn = new URL(url).openConnection();
                conn.connect();
                InputStream is = conn.getInputStream();
                if (is == null) {
                    Log.e(getClass().getName(), "Unable to create InputStream for mediaUrl:" + url);
                }
                // Both streams are closed however the copy ends.
                try (is; FileOutputStream fos = new FileOutputStream(tempFile)) {
                    // Data is copied in 16384-byte chunks until read returns 0 or -1.
                    byte buf[] = new byte[16384];
                    int count = 0;
                    while (true) {
                        int numread = is.read(buf);
                        if (numread <= 0) {
                            break;
                        }
                        fos.write(buf, 0, numread);
                        count += numread;
                        downloadKb = count / 1000;
                    }
                }
                tempFile.renameTo(mp3File);
                downloading = false;
                return;
            }
            // The downloading flag is cleared on every exit path, including the catch block.
            // startDownload refuses new work while it is set, so a path that left it true would
            // block every later download. A failed download leaves no .dat file, which would
            // otherwise stop every later download of the song.
            downloading = false;
        } catch (Exception e) {
            downloading = false;
            if (tempFile != null) {
                tempFile.delete();
            }
        }
    }

    private boolean isThemeLocked() {
        return false;
    }

    /**
     * Turns musicStateAction broadcasts into screen updates. A MusicData bundle sets the current
     * song, falling back to the playlist entry at randomStartIndex, and sets currentIndex to
     * randomStartIndex. MUSIC_STATUS_CHANGE 1 only syncs the UI. Otherwise, PLAY_STATE_NAME 2
     * starts, 1 prepares, 4 exits and 0 reports an invalid file.
     */
    class PlayStateReceiver extends BroadcastReceiver {
        public void handlePlayState(Intent intent) {
            int stateCode = intent.getIntExtra("PLAY_STATE_NAME", -1);
            Bundle bundle = intent.getBundleExtra("MusicData");
            if (bundle != null) {
                Song song = (Song) bundle.getParcelable("MusicData");
                if (song == null) {
                    song = appState.playlist.get(appState.randomStartIndex);
                }
                currentSong = song;
                currentIndex = appState.randomStartIndex;
                playing = isPlaying();
            }
            final int playStateCode = intent.getIntExtra("MUSIC_STATUS_CHANGE", -1);
            if (playStateCode == 1) {
                togglePlayState(false);
                return;
            }
            switch (stateCode) {
                case 2:
                    onPlayStart();
                    break;
                case 1:
                    playRequested = false;
                    onPrepareState();
                    break;
                case 4:
                    receiversUnregistered = false;
                    exitApp();
                    break;
                case 0:
                    Toast.makeText(PlayerActivity.this, "当前音乐文件无效", Toast.LENGTH_SHORT).show();
                    break;
                default:
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(musicStateAction)) {
                handlePlayState(intent);
            }
        }
    }

    /**
     * Shows prepare-buffer percentages. Reaching 100 clears the status and preloads the next song.
     */
    class PrepareBufferReceiver extends BroadcastReceiver {
        public void handleBuffer(Intent intent) {
            int bufferPercent = intent.getIntExtra("MUSIC_PREPARE_BUFF", 0);
            statusText.setText(String.valueOf(bufferPercent) + "%");
            if (bufferPercent >= 100) {
                preloadNext();
                statusText.setText("");
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(bufferStateAction)) {
                handleBuffer(intent);
            }
        }
    }

    /**
     * Swaps the playlist on connectivity changes. Without a network, the favorites filtered by
     * Helper.filterPlaylist (unless skipLoad is set) become the list when there are more than 4,
     * otherwise the history does when it is not empty. Lyrics and ads are then hidden, server
     * entry 0 is chosen and an empty list shows an error. With a network, the saved playlists are
     * reloaded when fewer than 60 and become the list. The controller and banner are updated only
     * after 118 counter ticks, and the menu is rebuilt either way.
     */
    public class NetworkChangeReceiver extends BroadcastReceiver {
        private ConnectivityManager connectivityManager;
        private NetworkInfo networkInfo;
        AppState appState = AppState.getInstance();

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                Log.i("mark", "网络状态已经改变");
                connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager == null) {
                    return;
                }
                networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo == null || !networkInfo.isAvailable()) {
                    Log.i("mark", "没有可用网络");
                    if (!appState.skipLoad) {
                        List<Song> playlist = Helper.filterPlaylist(appState.favoriteList);
                        appState.playlist = playlist;
                        appState.favoriteList = playlist;
                    }
                    // listSource 1 marks favorites and 2 marks history; the online branch sets 0.
                    if (appState.favoriteList.size() > 4) {
                        appState.playlist = appState.favoriteList;
                        appState.listSource = 1;
                    } else if (appState.historyList.size() > 0) {
                        appState.playlist = appState.historyList;
                        appState.listSource = 2;
                    }
                    lyricText.setVisibility(TextView.GONE);

                    playerController.setPlaylist(appState.playlist);
                    bannerLayout.removeAllViews();
                    bannerAd = null;
                    appState.serverEntity = ServerEntity.getServerList(PlayerActivity.this).get(0);
                    statusText.setText(R.string.offlinemode);
                    if (appState.playlist.size() == 0) {
                        ResponseUtil.showErrorDialog(
                                LocaleUtil.getLocalizedString(R.string.msg_cannotplayoffline, PlayerActivity.this),
                                PlayerActivity.this);
                    }
                    networkLog += "No network";
                } else {
                    Log.i("mark", "当前网络名称：" + networkInfo.getTypeName());
                    if (appState.playlists.size() < 60) {
                        appState.playlists = new PlaylistRequest().loadSavedPlaylists(context);
                    }
                    appState.playlist = appState.playlists;
                    appState.listSource = 0;
                    appState.localMode = false;
                    Log.i("Network Available ", "Flag No 1");
                    appState.listSize = appState.playlist.size();
                    if (appState.counter > 118) {
                        playerController.setPlaylist(appState.playlist);
                    }
                    statusText.setText("");
                    if (appState.counter > 118) {
                        loadBanner();
                    }
                    appState.skipLoad = false;
                }
                loadMoreMenu();
            }
        }
    }
}
