/*
 * Callback through which the player reports each new PlayState as it happens.
 */
package playback;

/**
 * Receives every state change of the MusicPlayer.
 */
public interface PlayerListener {
    void onStateChanged(PlayState state);
}
