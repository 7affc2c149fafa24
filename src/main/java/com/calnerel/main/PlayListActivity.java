/*
 * Shows the app's song playlist as a list the user can browse, narrow through a two-level popup
 * menu, search, and tap to play. onCreate copies the shared playlist from AppState into the
 * activity's own playlistSongs list, builds the views, decides whether the search box shows, and
 * may open the side menu. Menu and submenu clicks then swap AppState.playlist and playlistType and
 * hand the new list to PlayerManager. Tapping a song sends its index back in the result intent and
 * finishes the activity after an interstitial ad. Cloud sync goes through LoginActivity and a
 * FavoritesRequest, whose outcome arrives in onSuccess or onError.
 */
package com.calnerel.main;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.calnerel.core.Song;
import com.calnerel.entity.AppConfig;
import com.calnerel.entity.MenuData;
import com.calnerel.entity.PrefKeys;
import com.minyue.pianosong.R;

import network.ResponseCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import app.ads.NativeAdsLoadedListener;
import app.ads.BannerAdManager;
import app.ads.InterstitialAdManager;
import app.ads.NativeAdManager;
import playback.PlayerManager;
import preference.PreferenceHelper;
import app.request.FavoritesRequest;

/**
 * Serves as the callback for the favorites upload started in startSyncTask and as the native ad
 * listener.
 */
public class PlayListActivity extends ListActivity implements ResponseCallback, NativeAdsLoadedListener {
	/**
	 * The activity's own song list: the adapter is created on it, submenu filters and searches
	 * match against it, and an empty search shows it again.
	 */
	public List<Song> playlistSongs = new ArrayList<>();
    /**
     * Union of playlist matches and catalog matches from the last non-empty search; a new list is
     * assigned on each such search.
     */
    public List<Song> searchResults = new ArrayList<>();
	private Button playerButton;
	private Button playlistButton;
	AppState appState = AppState.getInstance();
	private PlayerManager playerManager;
	private FirebaseAnalytics analytics;
	/**
	 * Set by onNewIntent and cleared again in onResume.
	 */
	private boolean newIntentReceived;
	private Context appContext;
	int menuIndex = 0;
	int pendingIndex = 0;
	int pendingCount = 0;
	boolean networkAvailable = true;
	boolean firstRunFlag = false;
	AppConfig appConfig = appState.appConfig;
	boolean searchKeywordLogged = false;
	private TextView logoTextView = null;
	private ProgressDialog progressDialog = null;
	private ListView songListView = null;
    private ListView menuListView;
    private ListView submenuListView;
	private SongListAdapter songListAdapter = null;
  	/**
  	 * Whole days between the stored first-run date and now; it gates the search box, the one-time
  	 * search dialog and which catalog results searchSongs shows.
  	 */
  	int daysSinceFirstRun;
	Helper helper;
    SearchView searchView;
    ImageView arrowImage;
  	/**
  	 * storedVersion and storedCount are read from preferences in onCreate and compared with
  	 * ResponseUtil thresholds to unlock more search results.
  	 */
  	int storedVersion = 0;
  	int storedCount = 0;
	private PopupWindow menuPopup;
    /**
     * Each row holds the submenu entries for the main menu row at the same position, because the
     * menu click handler indexes this array by that position; refreshMenuOptions rewrites rows or
     * replaces the whole array.
     */
    private String[][] menuOptions = new String[][] {
            new String[] { },
            new String[] { "香港", "澳门" },
            new String[] { "哈尔滨", "齐齐哈尔", "牡丹江", "大庆", "伊春",
                    "双鸭山", "鹤岗", "鸡西", "佳木斯", "七台河", "黑河", "绥化", "大兴安岭" },
            new String[] {  },
            new String[] {  }
    };
    /**
     * Remembered by the main menu handler so the submenu handler, which only receives its own row
     * position, knows which row of menuOptions and which list it belongs to.
     */
    private int selectedMenuPosition = 0;
    private CharSequence selectedMenuTitle = "";

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Kept for the favorites request and for releasing SyncManager in onDestroy.
        appContext = getApplicationContext();
		setContentView(R.layout.playlist);
		// Runs before initViews and the dialogs below look up their strings, so those texts use
		// the chosen language.
		applyLocale();
		playerManager = PlayerManager.getInstance();
		analytics = FirebaseAnalytics.getInstance(this);
		Bundle bundle = new Bundle();
		bundle.putString("App", appState.packageId);
		analytics.logEvent("Playlist_Activity", bundle);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		helper = new Helper(this, this);
		boolean showTodaySongs = this.getIntent().getBooleanExtra("ShowTodayMenu", false);
		boolean showTodayNews = this.getIntent().getBooleanExtra("ShowTodayNews", false);
		Date firstRunDate = helper.readFirstRunDate();
		daysSinceFirstRun = Helper.getDaysDifference(firstRunDate, new Date());
		// When no value is configured, it falls back to the two ResponseUtil keys joined together,
		// giving searchSongs a string to test artists and song names against.
		if (appState.recommendConfig.getNotGoodStar().equals("")) appState.recommendConfig.setNotGoodStar(ResponseUtil.statusKey + ResponseUtil.tokenKey);
		networkAvailable = helper.isNetworkAvailable();
		storedVersion = helper.loadIntData(PrefKeys.STORED_VERSION);
		storedCount = helper.loadIntData(PrefKeys.STORED_COUNT);

		// An empty shared playlist asks the activity to close; finish does not return, so the rest
		// of onCreate still runs.
		if (appState.playlist.size() == 0) finish();

		if (showTodaySongs) {
			// A copy: the list below gets the playlist's songs once, and the shared playlist is not
			// the activity's own list.
			appState.playlist = new ArrayList<>(appState.todaySongs);
		} else {
			appState.playlistType = appState.playlistType;
		}
		// Filled after the today-songs swap, so it holds either the shared playlist or today's
		// songs.
		playlistSongs.addAll(appState.playlist);
		String shownS0 = helper.loadStringData("S0");
		// initViews creates searchView, songListAdapter and the buttons, so it must run before any
		// code below touches them.
		initViews();

		// Search box visibility: one package name hides it outright; online users past their first
		// day, or any config status other than 1, get it; otherwise it is hidden only with fewer
		// than 8 history songs in a time zone id containing shanghai or hong_kong. Example:
		// offline, day 0, 5 history songs, zone Asia/Shanghai gives GONE; the same with 8 history
		// songs gives VISIBLE.
		if (getPackageName().equalsIgnoreCase("com.minyue.kidssongs")) {
			searchView.setVisibility(View.GONE);
        } else if (networkAvailable && (daysSinceFirstRun >= 1 || appConfig.getStatus() != 1)) {
            searchView.setVisibility(View.VISIBLE);
        } else {
			if (appState.historyList.size() < 8 && (appState.timeZoneId.toLowerCase().contains("shanghai") || appState.timeZoneId.toLowerCase().contains("hong_kong"))) {
				searchView.setVisibility(View.GONE);
			} else {
				searchView.setVisibility(View.VISIBLE);
			}
		}

		// The "N3" and "S0" preference values mark one-time dialogs; an empty value means that
		// dialog has not been shown yet.
		String shownN3 = helper.loadStringData("N3");

		// The new-feature dialog needs a visible search box, no earlier showing and more than one
		// day since first run. "N3" is stored only when the inner check passes, so a limited
		// config with a low stored version leaves it unset and retries on a later launch, while
		// still blocking the "S0" branch below for this launch.
		if (searchView.getVisibility() != View.GONE && shownN3.equals("") && daysSinceFirstRun > 1) {
			if (!appConfig.isLimited() || storedVersion >= ResponseUtil.minVersion) {
				String searchMessage = LocaleUtil.getLocalizedString(R.string.searchAlert, this)
						.replace("#", LocaleUtil.getLocalizedString(R.string.app_name, this));

				ResponseUtil.showTitledDialog(LocaleUtil.getLocalizedString(R.string.NewFeature, this),
						searchMessage, this);

				helper.saveStringData("N3", "showed");
				Bundle searchBundle = new Bundle();
				searchBundle.putString("App", appState.packageId);
				analytics.logEvent("TwoDaysShowSearch", searchBundle);
			}
		} else if(searchView.getVisibility() != View.GONE && shownS0.isEmpty() && appState.historyList.size() > ResponseUtil.pageSize) {
			String fiveSongsMessage;
			fiveSongsMessage = LocaleUtil.getLocalizedString(R.string.searchAlert0, this);
			// For packages whose name contains this string, the message gets OK and cancel
			// buttons, and OK leads to rateApp.
			if (getPackageName().contains("haige")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                // The themed builder is used only above KITKAT_WATCH.
                if (LocaleUtil.getSdkVersion() > Build.VERSION_CODES.KITKAT_WATCH)
                    builder = new AlertDialog.Builder(this, R.style.AlertTheme);

                builder.setMessage(fiveSongsMessage);
                builder.setTitle(null);
                builder.setPositiveButton(getString(R.string.alert_ok_button),
                        new OrderButtonListaner());
                builder.setNegativeButton(getString(R.string.text_button_cancel),
                        new CancelButtonListaner());
                AlertDialog rateAlert = builder.create();
                rateAlert.show();
            } else ResponseUtil.showTitledDialog(LocaleUtil.getLocalizedString(R.string.NewFeature, this), fiveSongsMessage, this);
			helper.saveStringData("S0", "showed");
        }
		// Taps can come from the ListView itself or from views inside the adapter's rows; both
		// play the same position.
		songListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				playSongAt(position);
			}
		});

		songListAdapter.setItemClickListener(new SongListAdapter.ItemClickListener() {
			@Override
			public void onItemClick(int position) {
				playSongAt(position);
			}
		});

		// The player button just finishes this activity without setting a song index.
		playerButton.setOnClickListener(this::onBackClick);

		// Scrolls to the current song only when its index lies inside the list; with 10 songs an
		// index of 10 is skipped.
		if (playlistSongs.size() > appState.currentSongIndex)
			songListView.setSelection(appState.currentSongIndex);

		playlistButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View view) {

				Bundle bundle = new Bundle();
				bundle.putString("function_name", "more playlist clicked");
				analytics.logEvent("more_playlist_button", bundle);

				// Shows or hides the main menu, then reapplies the immersive flags.
				PlayListActivity.this.toggleMenuPopup();
				hideSystemUi();
			}
		});

       	ImageView backgroundImageView = (ImageView) findViewById(R.id.backgroundImageView);

        if (getPackageName().contains("com.minyue.haoge118")) {
            backgroundImageView.setAlpha((float) 0.7);
        }

		// This fixed row is replaced by refreshMenuOptions below when online, and dropped with the
		// whole array when offline.
		menuOptions[1] = new String[] {"全部", "网络歌曲", "笛子"};

		menuListView = (ListView) findViewById(R.id.pop_ListView_1);
		// Main menu entries come from one of three string arrays; the kids variant depends on the
		// package name, and the offline variant, checked last, wins whenever the network is down.
		String[] values = getResources().getStringArray(R.array.moreList);
		if (getPackageName().contains("shaoer")) values = getResources().getStringArray(R.array.moreList_kids);
		if (!helper.isNetworkAvailable()) values = getResources().getStringArray(R.array.moreList_offline);

		List<String> menuList = new ArrayList<>();

		// The last entry (local list) is only shown when there are local songs
		for (int i = 0; i < values.length; i++) {
			// For example, a four-entry array with no local songs yields a three-row menu.
			if (i == values.length - 1) {
				if (appState.localSongs.size() != 0) {
					menuList.add(values[i]);
				}
			} else {
				menuList.add(values[i]);
			}
		}

		menuListView.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1,
                menuList));
		menuListView.setOnItemClickListener(menuItemClickListener);

		// Offline, favorites are narrowed by Helper.filterPlaylist unless favoritesFiltered is
		// already set; online, the flag is cleared so a later offline start filters again.
		if (!helper.isNetworkAvailable()) {
			if (!appState.favoritesFiltered) {
				List<Song> favoriteSongList = Helper.filterPlaylist(appState.favoriteList);
				appState.favoriteList = favoriteSongList;
				menuOptions[0] = appState.favoriteApps.toArray(new String[appState.favoriteApps.size()]);
			}
		} else appState.favoritesFiltered = false;

		// Must follow the favorites handling above, since it reads favoriteApps and may replace
		// menuOptions entirely.
		refreshMenuOptions();

		// Opening with today's songs simulates a tap on main menu row 3, so the menu needs at
		// least four rows. The row view comes from the adapter because the click handler reads the
		// row's text. Otherwise the menu opens by itself only once, tracked by AppState.menuShown.
		if (showTodaySongs) {
			toggleMenuPopup();
			menuListView.performItemClick(menuListView.getAdapter().getView(3, null, null), 3, 3);
		} else if (!appState.menuShown) {
			toggleMenuPopup();
			appState.menuShown = true;
		}

		// Any touch on the list hides the keyboard; returning false lets the list still scroll and
		// handle taps.
		songListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				InputMethodManager immImputMethodManager = (InputMethodManager) PlayListActivity.this
						.getSystemService(INPUT_METHOD_SERVICE);
				immImputMethodManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
				return false;
			}
		});

        LinearLayout llAds = (LinearLayout) findViewById(R.id.llAds);
        // The banner goes into the llAds layout.
        BannerAdManager bannerAdManager = new BannerAdManager(this, llAds);
        bannerAdManager.loadBanner(songListView, false, 0.0F);
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the shared SyncManager when this activity is destroyed.
        com.calnerel.core.SyncManager.getInstance(appContext).release();
    }

    /**
     * Tapping the search icon closes both the main menu and the submenu popup.
     */
    private View.OnClickListener tabletPopupClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismissMenuPopup();
        }
    };

    /**
     * Main menu handler: the branch is chosen by comparing the tapped row's text with localized
     * titles, but the submenu lookup further down uses the row position. Each list branch points
     * AppState.playlist at its list, sets playlistType and copies the songs into playlistSongs.
     */
    private AdapterView.OnItemClickListener menuItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view,
                                int position, long id) {
            System.out.println(position);
            // Cleared on every tap; only the local list branch sets it again.
            appState.isLocalList = false;
            songListView.dispatchSetSelected(false);
            Bundle bundle = new Bundle();

            CharSequence selectedTitle = ((TextView) view).getText();
            selectedMenuTitle = selectedTitle;

            if (selectedTitle.equals(LocaleUtil.getLocalizedString(R.string.function_OnlineList, PlayListActivity.this))) {
                appState.playlistType = 0;
                appState.playlist = appState.playlists;
                playlistSongs.clear();
                playlistSongs.addAll(appState.playlists);
                bundle.putString("function_name", getString(R.string.function_OnlineList));
                analytics.logEvent("more_list_online", bundle);
            } else if (selectedTitle.equals(LocaleUtil.getLocalizedString(R.string.function_FavoriteList, PlayListActivity.this))) {
                bundle.putString("function_name", getString(R.string.function_FavoriteList));
                analytics.logEvent("more_list_favorite", bundle);
                // Favorites are applied later by the submenu handler; an empty list shows a hint
                // and returns before the search or player state changes.
                if (appState.favoriteList.size() == 0) {
                    ResponseUtil.showHintDialog(R.string.text_favoriteisempty, PlayListActivity.this);
                    return;
                }
            } else if (selectedTitle.equals(LocaleUtil.getLocalizedString(R.string.function_HistoryList, PlayListActivity.this))) {
                bundle.putString("function_name", getString(R.string.function_HistoryList));
                analytics.logEvent("more_list_history", bundle);
                playlistSongs.clear();
                playlistSongs.addAll(appState.historyList);
                appState.playlistType = 3;
                appState.playlist = appState.historyList;
            } else if (selectedTitle.equals(getString(R.string.function_Sync))) {
                startSync();
                return;
            } else if (selectedTitle.equals(LocaleUtil.getLocalizedString(R.string.function_LocalList, PlayListActivity.this))) {
                appState.playlistType = 3;
                // The local list uses playlistType 3, the same value the history branch sets;
                // playSongAt logs type 3 songs under the local key.
                appState.playlist = appState.localSongs;
                playlistSongs.clear();
                playlistSongs.addAll(appState.localSongs);

                appState.isLocalList = true;

                bundle.putString("function_name", getString(R.string.function_LocalList));
                analytics.logEvent("more_list_local", bundle);
            } else if (selectedTitle.equals(LocaleUtil.getLocalizedString(R.string.function_RecentNews, PlayListActivity.this))) {
                appState.playlistType = 4;
                appState.playlist = appState.recentNewsSongs;
                playlistSongs.clear();
                playlistSongs.addAll(appState.recentNewsSongs);
                bundle.putString("function_name", getString(R.string.function_todaynews));
                analytics.logEvent("more_list_recentnews", bundle);
            }

            // Any list change clears the search text and results.
            searchResults.clear();
            searchView.setQuery("", false);
            searchView.clearFocus();
            // For favorites and today's list this is still the previous playlist, since those
            // change only in the submenu handler.
            playerManager.setPlaylist(appState.playlist);
            appState.playlistState = 1000;
            selectedMenuPosition = position;

            // Favorites, history and today's list have submenus taken from menuOptions[position].
            // The popup is moved right by the tapped row's width and up by the menu's height, so
            // it sits beside the menu aligned with its top.
            if (selectedTitle.equals(LocaleUtil.getLocalizedString(R.string.function_FavoriteList, PlayListActivity.this)) ||
                    selectedTitle.equals(LocaleUtil.getLocalizedString(R.string.function_HistoryList, PlayListActivity.this)) ||
                    selectedTitle.equals(LocaleUtil.getLocalizedString(R.string.function_TodayList, PlayListActivity.this))) {
                // Show the submenu next to the main menu
                submenuListView.setVisibility(View.GONE);
                submenuListView.setAdapter(new ArrayAdapter<String>(PlayListActivity.this,
                        android.R.layout.simple_list_item_1, menuOptions[position]));
                menuPopup.showAsDropDown(menuListView, view.getMeasuredWidth(),
                        -menuListView.getMeasuredHeight());

                submenuListView.setVisibility(View.VISIBLE);

                hideSystemUi();
            } else {
                dismissMenuPopup();
            }

            if (selectedTitle.equals(LocaleUtil.getLocalizedString(R.string.function_TodayList, PlayListActivity.this))) {
                bundle.putString("function_name", getString(R.string.function_TodayList));
                analytics.logEvent("more_list_todaylist", bundle);

            } else if (selectedTitle.equals(LocaleUtil.getLocalizedString(R.string.function_OnlineList, PlayListActivity.this)) ||
                    selectedTitle.equals(LocaleUtil.getLocalizedString(R.string.function_LocalList, PlayListActivity.this)) ||
                    selectedTitle.equals(LocaleUtil.getLocalizedString(R.string.function_HistoryList, PlayListActivity.this))) {
                // Favorites and today's list reach the adapter once a submenu entry is picked.
                songListAdapter.setSongs(playlistSongs);
            }
        }
    };

    /**
     * Submenu handler: reads the option from the row saved by the main menu handler, rebuilds
     * playlistSongs from the list behind that menu title, then narrows it by the option.
     */
    private AdapterView.OnItemClickListener submenuItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view,
                                int position, long id) {
            Bundle bundle = new Bundle();
            String option = menuOptions[selectedMenuPosition][position];
            dismissMenuPopup();
            menuListView.setVisibility(View.GONE);

            // The localized "all" option becomes an empty string, which means no filtering below.
            if (option.equals(LocaleUtil.getLocalizedString(R.string.text_all, PlayListActivity.this)))
                option = "";

            if (selectedMenuTitle.equals(LocaleUtil.getLocalizedString(R.string.function_FavoriteList, PlayListActivity.this))) {
                appState.playlistType = 1;
                appState.playlist = appState.favoriteList;
                playlistSongs.clear();
                playlistSongs.addAll(appState.playlist);
			} else if (selectedMenuTitle.equals(LocaleUtil.getLocalizedString(R.string.function_HistoryList, PlayListActivity.this))) {
                // History chosen through the submenu uses playlistType 2, while the main menu's
                // history branch set 3.
                appState.playlistType = 2;
                appState.playlist = appState.historyList;
                playlistSongs.clear();
                playlistSongs.addAll(appState.playlist);
            }

            if (selectedMenuTitle.equals(LocaleUtil.getLocalizedString(R.string.function_TodayList, PlayListActivity.this))) {
                // For today's list, filtering runs on todaySongs, which playlistSongs now holds too,
                // so no song of the current playlist is among the matches.
                playlistSongs.clear();
                playlistSongs.addAll(appState.todaySongs);
                if (option.isEmpty())
                    songListAdapter.setSongsWithAppName(appState.todaySongs, true);
                else
                    searchSongs(option, appState.todaySongs);
            } else {
                // A non-empty option runs the same search as the search box, with playlistSongs as
                // both the playlist and the catalog, so matches from the two passes inside
                // searchSongs merge in its set.
                if (option.isEmpty())
                    songListAdapter.setSongsWithAppName(playlistSongs, true);
                else
                    searchSongs(option, playlistSongs);

            }
            // The player receives exactly what the adapter now shows, so a later tap's index lines
            // up with the narrowed list.
            appState.playlist = songListAdapter.getSongs();
            playerManager.setPlaylist(appState.playlist);

            // Picking "all" logs an empty option.
            bundle.putString("menu_option", option);
            analytics.logEvent("Menu_Two", bundle);
        }
    };

    /**
     * Rebuilds submenu rows. Online, rows 1 to 3 get favorite app names, song app names and the
     * category of each appList entry, in order with duplicates kept, while rows 0 and 4 keep their
     * contents. Offline, the array shrinks to two rows with row 0 set to favorite apps, so
     * positions above 1 have no row.
     */
    void refreshMenuOptions() {
        MenuData.getApplistFromFavorite();

        if (helper.isNetworkAvailable()) {
            menuOptions[1] = appState.favoriteApps.toArray(new String[appState.favoriteApps.size()]);
            menuOptions[2] = appState.songAppNames.toArray(new String[appState.songAppNames.size()]);

            List<String> chinaApps = new ArrayList<>();

            for (int i = 0; i < appState.appList.size(); i++) {
                chinaApps.add(appState.appList.get(i).getCategory());
            }

            menuOptions[3] = chinaApps.toArray(new String[chinaApps.size()]);
        } else {
            menuOptions = new String[][] {
                    new String[] { },
                    new String[] {  }
            };

            menuOptions[0] = appState.favoriteApps.toArray(new String[appState.favoriteApps.size()]);
        }
    }

	/**
	 * With an empty password, the first attempt shows a dialog whose OK shows an interstitial and
	 * then opens login; later attempts go straight to the ad and login. With a password, the
	 * upload starts at once.
	 */
	private void startSync() {
		if (appState.user.getPassword().equals("")) {
			String sync1Str = helper.loadStringData("Sync1");

			if (sync1Str.equals("")) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(PlayListActivity.this);

				if (LocaleUtil.getSdkVersion() > Build.VERSION_CODES.KITKAT_WATCH)
					dialog = new AlertDialog.Builder(PlayListActivity.this, R.style.AlertTheme);

				dialog.setTitle(R.string.cloudsync)
						.setMessage(R.string.syncinfo)
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										InterstitialAdManager.Companion.getInstance().showAd(() -> startLogin(), PlayListActivity.this);
										// "Sync1" is stored only when OK is tapped; closing the
										// dialog another way shows it again on the next attempt.
										helper.saveStringData("Sync1", "showed");
									}
								}).show();
			} else InterstitialAdManager.Companion.getInstance().showAd(() -> openLoginFromSync(), PlayListActivity.this);
		} else startSyncTask();
	}

	/**
	 * In sticky immersive mode the bars come back briefly on a swipe and hide again without
	 * another call.
	 */
	private void hideSystemUi() {
		// Hide both the navigation bar and the status bar.
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
	}
	
	/**
	 * Builds the submenu popup around submenuListView, which the main menu handler fills. The
	 * width is 30% of the screen, e.g. 324 px on a 1080 px wide display. Being non-focusable, it
	 * leaves input focus with the activity window.
	 */
	private void initPopupWindow() {
		LayoutInflater lf = LayoutInflater.from(this);
		//创建一个PopupWindow
	    LinearLayout layout = (LinearLayout) lf.inflate(R.layout.popupwindow, null);
	    submenuListView = (ListView) layout.findViewById(R.id.popu_listView);
         //添加按键事件监听
	    submenuListView.setOnItemClickListener(submenuItemClickListener);

		DisplayMetrics dm = this.getResources().getDisplayMetrics();
		menuPopup = new PopupWindow(layout, (int)(dm.widthPixels*0.3), LayoutParams.WRAP_CONTENT);
		menuPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	    //设置popupwindow是否焦点
	    menuPopup.setFocusable(false);
		menuPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		menuPopup.setFocusable(false);
	}
	
	/**
	 * Ends with initPopupWindow, so submenuListView and menuPopup exist before any menu tap.
	 */
	private void initViews(){
		playerButton = (Button) findViewById(R.id.btnPlayer);
		playlistButton = (Button) findViewById(R.id.btnPlaylist);
		arrowImage = (ImageView) findViewById(R.id.arrowImage);
		
		logoTextView = (TextView)findViewById(R.id.xueFengLogoTextView);
		logoTextView.setTypeface(AppState.loadTypeface(this));
		playerButton.setText(R.string.player);
		logoTextView.setText(R.string.xuefengmusic);
		playlistButton.setText(R.string.play_list);
        if (playlistSongs.size() == 0) {
            Toast.makeText(getApplicationContext() , getString(R.string.NoMusic), Toast.LENGTH_LONG).show();
        }
		songListAdapter = new SongListAdapter(playlistSongs, this, networkAvailable);

		songListView = (ListView)findViewById(android.R.id.list);
		songListView.setAdapter(songListAdapter);
        searchView = (SearchView) findViewById(R.id.searchBox);
        // The magnifier icon is reached by child position inside SearchView's own layout, first
        // child and then its second child; a different internal layout would break these casts.
        LinearLayout searchLayout = (LinearLayout) searchView.getChildAt(0);
        ImageView searchMagImage = (ImageView) searchLayout.getChildAt(1);
        searchMagImage.setColorFilter(LocaleUtil.getCompatColor(this, R.color.searchColor));
        searchView.setOnSearchClickListener(tabletPopupClickListener);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            // Each text change searches the full catalog in appState.allSongs; playlist matches
            // are added inside searchSongs.
            public boolean onQueryTextChange(final String newText) {

                searchSongs(newText, appState.allSongs);

                return true;
            }

            // Results already follow each keystroke, so submitting only hides the keyboard.
            public boolean onQueryTextSubmit(final String query) {
                InputMethodManager imm = (InputMethodManager) PlayListActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

                return true;
            }

        });
		initPopupWindow();
	}

	/**
	 * Passed to the interstitial ad as the action to run once it is done.
	 */
	private void exitActivity() {
		this.finish();
	}
	
	private void openLoginFromSync() {
		startLogin();
	}
	
	private void onBackClick(View v) {
		finish();
	}

	/**
	 * Plays a row from the adapter's current list, which may be search or submenu results rather
	 * than playlistSongs. The player gets that same list, and the index goes back to the caller in
	 * the launching intent with result code 101. The activity finishes only when the interstitial
	 * ad runs its callback.
	 */
	private void playSongAt(int index) {
		// An empty adapter list leaves nothing to pick, so a toast is shown and nothing else
		// happens.
		if (songListAdapter.getSongs().size() == 0) {
			Toast.makeText(PlayListActivity.this, "有点不对劲，退出重新打开试试", Toast.LENGTH_LONG).show();
			return;
		}

        Song song = songListAdapter.getSongs().get(index);
		playerManager.setPlaylist(songListAdapter.getSongs());
		Intent result = getIntent();
		result.putExtra("songIndex", index);
		setResult(101, result);

		InterstitialAdManager.Companion.getInstance().showAd(() -> exitActivity(), PlayListActivity.this);

		Bundle bundle = new Bundle();
		// Type 3 songs are logged under one fixed key; all others under a key built from the
		// song's app.
		if (appState.playlistType == 3) {
			bundle.putString("Local_HotSongs", song.getTitle());
		} else {
			bundle.putString(song.getApp() + "_HotSongs", song.getTitle());
		}
		analytics.logEvent("search_song", bundle);
	}

	/**
	 * Matches the trimmed keyword case-insensitively against title plus app name, first over
	 * playlistSongs and then, when online, over songs. A catalog song is considered only if config
	 * status is not 1, the channel matches, its type is below 2, or version, favorites and days
	 * all reach their thresholds. Both match lists are merged through a HashSet, so duplicates
	 * collapse by Song's equality and order is not kept.
	 */
	void searchSongs(String keyword, List<Song> songs) {
        String word = keyword;
		// An empty keyword shows playlistSongs again, while a whitespace-only one trims to nothing
		// and returns with the list unchanged.
		if (word.length() > 0) {
			word = word.trim();
			if (word.length() == 0) return;
            searchResults.clear();
            // Caps catalog matches at 150 when storedVersion is above 1, otherwise 30; hidden
            // matches count toward the cap.
            int maxResults = storedVersion > 1 ? 150 : 30;

            List<Song> playlists = new ArrayList<>();

            for (int i = 0; i < playlistSongs.size(); i++) {
                Song song = playlistSongs.get(i);
                if ((song.getTitle() + song.getAppName()).toLowerCase().contains(word.toLowerCase())) {
                    playlists.add(song);
                }
            }

            List<Song> songList = new ArrayList<>();

            if (helper.isNetworkAvailable()) {
                int resultsCount = 0;
                for (int i = 0; i < songs.size(); i++) {
                    Song song = songs.get(i);
                    if (appConfig.getStatus() != 1 || appState.channel.contains("chinastore")
                            || song.getType() < 2 || (storedVersion >= ResponseUtil.minVersion
                            && appState.favoriteList.size() >= ResponseUtil.batchSize && daysSinceFirstRun >= 2)) {

                        // Titles are read as "artist-song" after full-width hyphens become ASCII:
                        // "A－B" gives artist "A" and song "B", while "Solo" gives artist "Solo"
                        // and song "@".
                        String songTitle = song.getTitle().replace("－", "-");
                        String artist = songTitle.split("-")[0].trim();
                        String[] titleSplit = songTitle.split("-");
                        String songName = titleSplit.length > 1 ? titleSplit[1].trim() : "@";

                        if ((song.getTitle() + song.getAppName()).toLowerCase().contains(word.toLowerCase())) {
                            boolean bHidden = (appState.recommendConfig.getNotGoodStar().contains(artist) ||
                                    appState.recommendConfig.getNotGoodStar().contains(songName))
                                    && !(getPackageName().contains("wangye")
                                    || getPackageName().contains("chinastore"))
                                    && (appState.recommendConfig.isCopyRight() || (daysSinceFirstRun < 3
                                    || appState.historyList.size() < ResponseUtil.pageSize || storedCount < ResponseUtil.minCount
                                    || storedVersion < ResponseUtil.minVersion
                                    || appState.favoriteList.size() < ResponseUtil.batchSize));
                            if (!bHidden) songList.add(song);
                            resultsCount++;
                            if (resultsCount == maxResults) break;
                        }
                    }
                }
            }

			Set<Song> searchSongs = new HashSet<>(playlists);
			searchSongs.addAll(songList);

            searchResults = new ArrayList<Song>(searchSongs);
            songListAdapter.setSongsWithAppName(searchResults, true);
            // Scrolls to the top so new results start at the first row.
            songListView.smoothScrollToPosition(0);
        } else {
            searchResults.clear();
            songListAdapter.setSongs(playlistSongs);
        }

        // Only the first search of two or more characters with no results is logged per activity
        // instance; an empty keyword never logs.
        if (word.length() >= 2 && searchResults.size() == 0 && !searchKeywordLogged) {
        	searchKeywordLogged = true;
            Bundle bundle = new Bundle();
            bundle.putString("search_keyword", word);
            analytics.logEvent("search_song", bundle);
        }
	}

	/**
	 * Reads "curLocal" from the default preferences; when nothing is stored, the current locale
	 * stays. "zh_CN" and unknown values give simplified Chinese, "zh_TW" traditional Chinese, and
	 * "en" the device default.
	 */
	public void applyLocale()
	{
		//初始化语言
		SharedPreferences settings = PreferenceHelper.getDefaultPreferences(this);
		String curLanguageCountry = settings.getString("curLocal", null);
		if (curLanguageCountry == null)
			return;

		Locale newLocale = Locale.SIMPLIFIED_CHINESE;
		if (curLanguageCountry.equalsIgnoreCase("zh_CN"))
			newLocale = Locale.SIMPLIFIED_CHINESE;
		else if (curLanguageCountry.equalsIgnoreCase("zh_TW"))
			newLocale = Locale.TRADITIONAL_CHINESE;
		else if (curLanguageCountry.equalsIgnoreCase("en"))
			newLocale = Locale.getDefault();

		//更新应用资源
		Resources res = this.getResources();
		Configuration config = res.getConfiguration();
		DisplayMetrics dm = res.getDisplayMetrics();
		config.locale = newLocale;
		res.updateConfiguration(config, dm);
	}
	
	/**
	 * The login result comes back in onActivityResult, which starts the upload on RESULT_OK.
	 */
	void startLogin() {
		Intent intent = new Intent(PlayListActivity.this, LoginActivity.class);
		startActivityForResult(intent, 0);
	}

	/**
	 * The per-channel review flag and the disabled prompt are saved before the store page opens,
	 * so they stay set even if launching fails; ratedApp is set only after a successful launch.
	 */
	void rateApp() {
		appState.showRatePrompt = false;
		helper.saveIntData("review"+appState.channel, 1);

		try {
		    Uri uri = Uri.parse("market://details?id=" + getPackageName());
		    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		    startActivity(intent);
		    appState.ratedApp = true;
		} catch (Exception e) {
			Toast.makeText(this, "不可用 not available", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Cancel button of the rate dialog: closes it without rating.
	 */
	class CancelButtonListaner implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface builder, int which) {
			builder.dismiss();
		}
	}
	
	/**
	 * OK button of the rate dialog: opens the store page through rateApp.
	 */
	class OrderButtonListaner implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface builder, int which) {
			rateApp();
		}
	}
	
	public void showSoftKeyboard(View view)  
    {  
        // Focus is requested first so the input method has a view to attach to.
        InputMethodManager inputMgr = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);  
        view.requestFocus();  
        inputMgr.showSoftInput(view, 0);  
    }  

	/**
	 * Showing makes only the main menu list visible without reopening the submenu popup, while
	 * hiding closes both; the null check covers calls before onCreate finds the list.
	 */
	public void toggleMenuPopup() {
	    if (menuListView == null) return;
		if (menuListView.getVisibility() == View.VISIBLE) {
			dismissMenuPopup();
		} else {
			menuListView.setVisibility(View.VISIBLE);
		}
	}

	private void dismissMenuPopup() {
		if (menuPopup != null) menuPopup.dismiss();
		menuListView.setVisibility(View.GONE);
	}

    /**
     * The dialog is reused while it exists and cannot be cancelled by the user; dismissProgress
     * drops it, so the next call builds a fresh one.
     */
    public void showProgress(String title) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this, R.style.ProgressDialogTheme);
        }

        progressDialog.setCancelable(false);
        progressDialog.setMessage(title);
        progressDialog.show();
    }

    public void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        progressDialog = null;
    }

	@Override
	public void onError(Object error) {
		dismissProgress();
		if (error != null)
		ResponseUtil.showErrorDialog(error.toString(), this);
		else
			ResponseUtil.showErrorDialog(getString(R.string.text_tryagainlater), this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			Log.i("Tag", "Going to sync");
			startSyncTask();
		}
	}
	
	/**
	 * The progress dialog stays up until onSuccess or onError closes it.
	 */
	private void startSyncTask() {
		showProgress("Sync...");
		FavoritesRequest favoritesRequest = new FavoritesRequest(appContext, PlayListActivity.this);
		favoritesRequest.uploadFavorites();
	}

	@Override
	public void onSuccess(Object response){
		dismissProgress();
		refreshMenuOptions();
	    ResponseUtil.showHintDialog(R.string.syncsuccess, this);
	    songListAdapter.setSongs(appState.favoriteList);
		appState.playlistType = 1;
		appState.playlist = appState.favoriteList;
		playerManager.setPlaylist(appState.playlist);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.i("test", "onNewIntent is working");
		newIntentReceived = true;
	}

	@Override
	protected void onResume() {
	    super.onResume();
		if (newIntentReceived) {
			newIntentReceived = false;
		}

		AppExtend.lifecycle.resume();
		hideSystemUi();
	}

	@Override
	protected void onPause() {
	    super.onPause();
		NativeAdManager nativeAdManager = new NativeAdManager(this, this);
		nativeAdManager.loadAds();
		AppExtend.lifecycle.pause();
	}

	@Override
	protected void onStop(){
		super.onStop();
		dismissMenuPopup();
	}

	@Override
	public void onNativeAdsLoaded() {
	}

	@Override
	public void onPointerCaptureChanged(boolean hasCapture) {
	}
}
