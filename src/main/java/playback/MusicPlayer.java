/*
 * Drives one lazily created MediaPlayer through a song list, keeping an index into it and a
 * numeric play state that every public method's guard checks. play resets the player, picks a
 * local or remote source and prepares asynchronously. onPrepared then starts playback, and
 * onCompletion moves on by play mode, so a list keeps playing without outside calls. Every start,
 * pause, resume, error and exit is reported to the listener as a PlayState, and the current index
 * is mirrored into AppState.
 */
package playback;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.util.Log;

import com.calnerel.core.Song;
import com.calnerel.main.AppState;
import com.calnerel.main.Helper;
import com.calnerel.main.PlayerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Plays the songs of a playlist with one MediaPlayer: the cached file when it is there, otherwise
 * the server's copy. Each state change goes to the listener with the song.
 */
public class MusicPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener {
    // 播放模式: 0 单曲循环, 2 列表循环, 3 随机
    public static final int MODE_REPEAT_ONE = 0;
    public static final int MODE_LOOP_ALL = 2;
    public static final int MODE_SHUFFLE = 3;

    private Context context;
    private PlayerListener listener;
    private MediaPlayer mediaPlayer;
    private List<Song> playlist = new ArrayList<>();
    private int currentIndex = 0;
    private int playMode = MODE_LOOP_ALL;
    // 0 bad file, 1 preparing, 2 playing, 3 paused, 4 stopped
    private int playState = 4;

    public MusicPlayer(Context context, PlayerListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setPlaylist(List<Song> list) {
        // Read before the list is replaced, so the playing song can be found again in the new one.
        Song current = getCurrentSong();
        // This is a copy, so later changes to the caller's list do not reach the player.
        playlist = new ArrayList<>(list);
        // The playing song keeps its place when it is in the new list too.
        int i = current == null ? -1 : playlist.indexOf(current);
        // When the song is not in the new list, or nothing was current, the index falls back to 0.
        currentIndex = i >= 0 ? i : 0;
        AppState.getInstance().currentSongIndex = currentIndex;
    }

    public List<Song> getPlaylist() {
        return playlist;
    }

    public Song getCurrentSong() {
        // An empty list, or an index left out of range, gives null.
        if (currentIndex < 0 || currentIndex >= playlist.size()) {
            return null;
        }
        return playlist.get(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public int getPlayState() {
        return playState;
    }

    public int getPlayMode() {
        return playMode;
    }

    public void setPlayMode(int mode) {
        playMode = mode;
    }

    /**
     * Plays the song at its place in the list; a song not in the list is added at its end.
     */
    public boolean playSong(Song song) {
        // indexOf relies on Song equality, so an equal song already in the list is played at its
        // place.
        int i = playlist.indexOf(song);
        boolean other = i < 0;
        if (other) {
            playlist.add(song);
            i = playlist.size() - 1;
        }
        return play(i, other);
    }

    public boolean playAt(int pos) {
        return play(pos, false);
    }

    private boolean play(int pos, boolean otherSong) {
        if (playlist.size() == 0) {
            return false;
        }
        // An out-of-range position plays the first song instead of failing.
        if (pos < 0 || pos >= playlist.size()) {
            pos = 0;
        }
        currentIndex = pos;
        AppState.getInstance().currentSongIndex = pos;
        Song song = playlist.get(pos);
        // Created on first play, or again after release; its listeners are set once per player.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnBufferingUpdateListener(this);
        }
        // reset returns the player to idle from any state, so setDataSource works whether a song
        // was playing or not.
        mediaPlayer.reset();
        try {
            mediaPlayer.setDataSource(getSource(song));
        } catch (Exception e) {
            Log.e("MusicPlayer", "bad file " + song.getFileName());
            // A source that cannot be set ends as state 0, the listener hears it at once, and no
            // prepare runs.
            playState = 0;
            listener.onStateChanged(new PlayState(0, pos, false, otherSong, song));
            return false;
        }
        playState = 1;
        listener.onStateChanged(new PlayState(1, pos, false, otherSong, song));
        // Preparing continues in the background, and onPrepared or onError reports the outcome.
        mediaPlayer.prepareAsync();
        return true;
    }

    /**
     * A full path (local mode) or the cached copy in the main folder, otherwise the server's file.
     */
    private String getSource(Song song) {
        String fileName = song.getFileName();
        File file = new File(fileName);
        // Only an absolute path that names an existing file counts as local.
        if (file.isAbsolute() && file.isFile()) {
            return fileName;
        }
        file = new File(Helper.getMainFolder() + fileName);
        if (file.isFile()) {
            return file.getAbsolutePath();
        }
        // Otherwise the song streams from the server, from its app's mp3 folder.
        return AppState.getInstance().serverEntity.getServerURL() + "Product/app/" + song.getApp() + "/mp3/" + fileName;
    }

    public boolean playNext() {
        if (playlist.size() == 0) {
            return false;
        }
        if (playMode == MODE_SHUFFLE) {
            // Shuffle draws any index, the current one included.
            return playAt(new Random().nextInt(playlist.size()));
        }
        // 到列表末尾后从头开始
        return playAt((currentIndex + 1) % playlist.size());
    }

    /**
     * Moves back one place with wrap-around in every mode, shuffle included, so index 0 of a
     * 5-song list goes to 4.
     */
    public boolean playPrevious() {
        if (playlist.size() == 0) {
            return false;
        }
        // 在第一首时跳到最后一首
        return playAt((currentIndex - 1 + playlist.size()) % playlist.size());
    }

    public boolean pause() {
        // Only a playing song can pause; in any other state nothing changes and false is returned.
        if (playState != 2) {
            return false;
        }
        mediaPlayer.pause();
        playState = 3;
        listener.onStateChanged(new PlayState(3, currentIndex, true, false, getCurrentSong()));
        return true;
    }

    public boolean resume() {
        if (playState != 3) {
            return false;
        }
        mediaPlayer.start();
        playState = 2;
        listener.onStateChanged(new PlayState(2, currentIndex, true, false, getCurrentSong()));
        return true;
    }

    /**
     * The notification's play button: pause, resume, or start the current song when none plays.
     */
    public boolean togglePlayPause() {
        // While preparing (state 1) the tap is ignored; from stopped or error, the current song is
        // prepared again from the start.
        if (playState == 2) {
            return pause();
        } else if (playState == 3) {
            return resume();
        } else if (playState != 1) {
            return playAt(currentIndex);
        }
        return false;
    }

    public boolean stop() {
        // Valid only in states 1 to 3; the listener is not told here, and prepareExit reports the
        // stop itself.
        if (playState < 1 || playState > 3) {
            return false;
        }
        mediaPlayer.stop();
        playState = 4;
        return true;
    }

    public boolean seekTo(int pos) {
        if (playState != 2 && playState != 3) {
            return false;
        }
        mediaPlayer.seekTo(pos);
        return true;
    }

    public int getDuration() {
        // Before prepare completes or after stop, MediaPlayer has no valid duration, so 0 is
        // returned.
        if (playState != 2 && playState != 3) {
            return 0;
        }
        return mediaPlayer.getDuration();
    }

    public int getCurrentPosition() {
        if (playState != 2 && playState != 3) {
            return 0;
        }
        return mediaPlayer.getCurrentPosition();
    }

    /**
     * Stops the song and tells the listener (state 4), so the screens close before the service
     * goes.
     */
    public void prepareExit() {
        stop();
        playState = 4;
        listener.onStateChanged(new PlayState(4, currentIndex, false, false, null));
    }

    public void reset(boolean clearPlaylist) {
        if (mediaPlayer != null) {
            // The player is kept for reuse, while release frees it.
            mediaPlayer.reset();
        }
        playState = 4;
        if (clearPlaylist) {
            // With a cleared list, getCurrentSong returns null until a new list is set.
            playlist = new ArrayList<>();
            currentIndex = 0;
        }
    }

    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            // Set to null so the next play builds a new player.
            mediaPlayer = null;
        }
        playState = 4;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // State 2 is reached only here or through resume.
        mp.start();
        playState = 2;
        listener.onStateChanged(new PlayState(2, currentIndex, false, false, getCurrentSong()));
    }

    /**
     * Moves on by play mode: the same song again, a random one, or the next with wrap-around.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playMode == MODE_REPEAT_ONE) {
            // Repeat-one prepares the same song again rather than seeking back to 0.
            playAt(currentIndex);
        } else {
            playNext();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e("MusicPlayer", "error " + what + "," + extra);
        // State 0 fails the guards of pause, resume, seek and stop until a new play.
        playState = 0;
        listener.onStateChanged(new PlayState(0, currentIndex, false, false, getCurrentSong()));
        // Handled, so onCompletion is not called as well.
        return true;
    }

    // 缓冲进度广播给播放界面
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Sent on every buffering update, with a percent from 0 to 100 in the MUSIC_PREPARE_BUFF
        // extra.
        Intent intent = new Intent(PlayerActivity.bufferStateAction);
        intent.putExtra("MUSIC_PREPARE_BUFF", percent);
        context.sendBroadcast(intent);
    }
}
