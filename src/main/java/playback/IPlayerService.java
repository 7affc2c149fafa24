/*
 * Playback commands the player service exposes to clients in its own process. Stub is the local
 * Binder base class the service extends, and asInterface casts the bound binder back to this
 * interface.
 */
package playback;

import android.os.Binder;
import android.os.IBinder;

import com.calnerel.core.Song;

import java.util.List;

/**
 * What MLPlayService's binder offers its clients. The service runs in the app's own process, so
 * the binder is a plain local Binder and asInterface hands back the same object.
 */
public interface IPlayerService {
    boolean playSong(Song song);

    boolean pause();

    boolean playAt(int pos);

    boolean stop();

    int getDuration();

    int getCurrentPosition();

    boolean seekTo(int pos);

    boolean resume();

    boolean playPrevious();

    boolean playNext();

    int getPlayState();

    void exit();

    void setPlaylist(List<Song> playlist);

    void setPlayMode(int mode);

    int getPlayMode();

    void reset();

    void getPlaylist(List<Song> songList);

    abstract class Stub extends Binder implements IPlayerService {
        public static IPlayerService asInterface(IBinder binder) {
            // A binder that does not implement this interface, such as a proxy from another
            // process, gives null.
            if (binder instanceof IPlayerService) {
                return (IPlayerService) binder;
            }
            return null;
        }
    }
}
