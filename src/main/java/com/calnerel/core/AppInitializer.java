/*
 * Bootstraps app-wide state at start. init fills AppState from the bundled config and the device:
 * package, language, time zone, first-run date and debug flag. It then posts the playlist fetch to
 * the main thread with this object as the callback. The request answers through onSuccess or
 * onError; both leave appState.playlist set and end in ready(). A config that fails to parse is
 * only logged, and the default AppConfig that AppState starts with stays in place.
 */
package com.calnerel.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.calnerel.entity.AppConfig;
import com.calnerel.main.AppState;
import com.calnerel.main.Helper;

import app.request.PlaylistRequest;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import network.ResponseCallback;

import org.json.JSONObject;

import sync.SyncCallback;

/**
 * Loads the shipped config (assets/config.json) and the app-wide values into AppState (the
 * caller takes the app name from the config), then fetches the online playlist, falling back to
 * the saved or bundled one, and tells the SyncCallback (the player) that the list is ready.
 */
public class AppInitializer implements ResponseCallback {
    public static final String configFileName = "config.json";

    private Context context;
    private boolean debug;
    private AppState appState = AppState.getInstance();

    public AppInitializer(Context context, boolean debug) {
        this.context = context;
        this.debug = debug;
    }

    public void init(String packageName) {
        try {
            appState.appConfig = new AppConfig(new JSONObject(Helper.readFileFromAssetAsString(context, configFileName)));
        } catch (Exception e) {
            Log.e("AppInitializer", "config: " + e.getMessage());
        }
        appState.packageId = packageName;
        // The store channel is part of the package id (".chinastore" builds).
        appState.channel = packageName;
        // The device language when the config lists it; otherwise the default files ("").
        String language = Locale.getDefault().getLanguage();
        // If the config failed to load, this reads that default AppConfig.
        String langs = appState.appConfig.getLangs();
        // contains is a substring test on the list as one string: with langs "en,de,fr" and device
        // language "de" the result is "de"; an unlisted language gives "".
        appState.language = langs != null && !language.isEmpty() && langs.contains(language) ? language : "";
        appState.timeZoneId = TimeZone.getDefault().getID();
        // readFirstRunDate stores today on the first run.
        appState.firstRunDate = new SimpleDateFormat("dd-MM-yyyy")
                .format(new Helper(null, context).readFirstRunDate());
        appState.debugMode = debug;
        // Fetched after the caller has set the server and file names it still sets after init.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                new PlaylistRequest(context, AppInitializer.this).fetchPlaylist();
            }
        });
    }

    @Override
    public void onSuccess(Object object) {
        // The current list becomes the very same object as the online list, so a change through
        // one field shows in the other.
        appState.playlist = appState.playlists;
        ready();
    }

    /**
     * The fetch failed or gave an empty list: the saved playlist, else the bundled one.
     */
    @Override
    public void onError(Object object) {
        // After this, playlists, visiblePlaylists and playlist all refer to one list object.
        appState.playlists = new PlaylistRequest().loadSavedPlaylists(context);
        appState.visiblePlaylists = appState.playlists;
        appState.playlist = appState.playlists;
        ready();
    }

    private void ready() {
        // With any other kind of context nobody is told that the list is ready.
        if (context instanceof SyncCallback) {
            ((SyncCallback) context).onReady();
        }
    }
}
