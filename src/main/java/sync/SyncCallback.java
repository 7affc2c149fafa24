/*
 * One-method callback that signals that shared app values and the playlist are loaded and playback
 * may begin.
 */
package sync;

/**
 * Told when the app-wide values and the playlist are in place, so playback can start.
 */
public interface SyncCallback {
    void onReady();
}
