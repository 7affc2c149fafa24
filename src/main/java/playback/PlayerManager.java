/*
 * Starts and binds MLPlayService from one process-wide instance and forwards playback calls to its
 * IPlayerService binder. Before the connection is up, setPlaylist, playAt and addSong store their
 * arguments. onServiceConnected then applies the play mode, the playlist, and then either the song
 * or the index, in that order, and clears what it applied. The other controls are not queued: they
 * return false, 0 or -1 while unbound. attachActivity must come before init, saveState and
 * release, because these use the stored application context.
 */
package playback;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.calnerel.core.Song;
import com.calnerel.service.MLPlayService;

import java.util.List;

import preference.PreferenceHelper;

/**
 * The screens' client of MLPlayService: starts and binds the service and hands every call to its
 * binder. Calls made before the binding is up are kept and applied once it is.
 */
public class PlayerManager {
    private static PlayerManager instance;

    private Context context;
    /**
     * Null until the connection arrives, and null again after a disconnect or release; every
     * forwarding method checks it first.
     */
    private IPlayerService service;
    /**
     * True only when bindService accepted the request, so init does not bind twice.
     */
    private boolean bound = false;
    // 绑定完成前收到的调用
    private List<Song> pendingPlaylist;
    private Song pendingSong;
    /**
     * -1 means no index is waiting to be played.
     */
    private int pendingIndex = -1;
    /**
     * Kept even while connected, so a later connection applies the same mode again; -1 means no
     * mode was chosen.
     */
    private int loopMode = -1;

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // If no interface comes back, nothing is applied and the stored calls wait for a later
            // connection.
            service = IPlayerService.Stub.asInterface(binder);
            if (service == null) {
                return;
            }
            // The mode goes first so the first song played already follows it.
            if (loopMode >= 0) {
                service.setPlayMode(loopMode);
            }
            // The list is set before anything plays, so a waiting index refers to the new list.
            if (pendingPlaylist != null) {
                service.setPlaylist(pendingPlaylist);
            }
            // Only one of song and index is played. The later of addSong and playAt wins: playAt
            // clears pendingSong, and addSong sets it, which takes priority over an index.
            if (pendingSong != null) {
                service.playSong(pendingSong);
            } else if (pendingIndex >= 0) {
                service.playAt(pendingIndex);
            }
            // Cleared so a reconnection does not play them a second time.
            pendingPlaylist = null;
            pendingSong = null;
            pendingIndex = -1;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // bound is cleared as well, so a later init binds again.
            service = null;
            bound = false;
        }
    };

    /**
     * Created lazily; synchronized so two threads calling it first still get one instance.
     */
    public static synchronized PlayerManager getInstance() {
        if (instance == null) instance = new PlayerManager();
        return instance;
    }

    public void attachActivity(Activity activity) {
        // The application context is kept rather than the activity, so the singleton does not hold
        // on to a screen.
        context = activity.getApplicationContext();
    }

    /**
     * 启动并绑定播放服务
     */
    public void init() {
        if (bound) {
            return;
        }
        // The service is started as well as bound, so Android keeps it alive when the last client
        // unbinds.
        Intent intent = new Intent(context, MLPlayService.class);
        context.startService(intent);
        // If bindService fails, bound stays false and the next init tries again.
        bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    public void setPlaylist(List<Song> playlist) {
        if (service == null) {
            pendingPlaylist = playlist;
            return;
        }
        service.setPlaylist(playlist);
    }

    /**
     * Returns false while unbound even though the index is stored for the connection.
     */
    public boolean playAt(int index) {
        if (service == null) {
            pendingIndex = index;
            pendingSong = null;
            return false;
        }
        return service.playAt(index);
    }

    /**
     * Plays the given song; it is added to the service's list when not there.
     */
    public boolean addSong(Song song) {
        if (service == null) {
            pendingSong = song;
            return false;
        }
        // The service's playSong does the actual play, as the method comment describes.
        return service.playSong(song);
    }

    public boolean playNext() {
        // Without a connection nothing is stored; the call just reports false.
        return service != null && service.playNext();
    }

    public boolean playPrevious() {
        return service != null && service.playPrevious();
    }

    public boolean pause() {
        return service != null && service.pause();
    }

    public boolean resume() {
        return service != null && service.resume();
    }

    public boolean seekTo(int position) {
        return service != null && service.seekTo(position);
    }

    /**
     * 0 单曲循环, 3 随机, 2 列表循环
     */
    public void setLoopMode(int mode) {
        loopMode = mode;
        if (service != null) {
            service.setPlayMode(mode);
        }
    }

    /** -1 while the service is not bound */
    public int getState() {
        // Otherwise the service's own state code, numbered as in PlayState.
        return service == null ? -1 : service.getPlayState();
    }

    public int getDuration() {
        return service == null ? 0 : service.getDuration();
    }

    public int getCurrentPosition() {
        return service == null ? 0 : service.getCurrentPosition();
    }

    /**
     * Keeps the playing index and position in the preferences.
     */
    public void saveState() {
        // Nothing is stored before attachActivity has supplied a context.
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = PreferenceHelper.getDefaultPreferences(context).edit();
        // The index comes from AppState, not from the service.
        editor.putInt("PlayIndex", com.calnerel.main.AppState.getInstance().currentSongIndex);
        // While unbound, getCurrentPosition gives 0, so position 0 is stored.
        editor.putInt("PlayPosition", getCurrentPosition());
        editor.apply();
    }

    /**
     * 退出: stops the service's player and the service, and drops the binding.
     */
    public void release() {
        if (service != null) {
            // exit is called before unbinding, and the field is nulled so that later calls do
            // nothing.
            service.exit();
            service = null;
        }
        if (bound) {
            try {
                // Any exception from unbinding is swallowed; bound is cleared either way.
                context.unbindService(connection);
            } catch (Exception e) {
            }
            bound = false;
        }
    }
}
