/*
 * Process-wide singleton that reports the cloud sync state from AppState.user: a user with a
 * nonzero ID gives 1, and a null user or ID 0 gives 0. getInstance keeps the application context
 * of the first caller and ignores later contexts. After release(), the next getInstance builds a
 * fresh instance.
 */
package com.calnerel.core;

import android.content.Context;

import com.calnerel.main.AppState;

/**
 * Tells whether the favourites can be synced with the cloud: 1 when a user is signed in, 0
 * otherwise.
 */
public class SyncManager {
    private static SyncManager instance;
    private Context context;

    public SyncManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized SyncManager getInstance(Context context) {
        if (instance == null) instance = new SyncManager(context);
        return instance;
    }

    public int getSyncStatus() {
        AppState appState = AppState.getInstance();
        return appState.user != null && appState.user.getID() != 0 ? 1 : 0;
    }

    /** Drops the shared instance and its context. */
    public void release() {
        context = null;
        instance = null;
    }
}
