/*
 * Carries one player state to listeners: a state code numbered as in the class comment, a list
 * index, two flags and the song. All values are set once in the constructor and only getters are
 * shown. The shared constants have index -1, both flags false and no song, so a listener must not
 * read a list position or song data from them.
 */
package playback;

import com.calnerel.core.Song;

/**
 * One state of the player: 0 bad file, 1 preparing, 2 playing, 3 paused, 4 stopped.
 */
public class PlayState {
    public static final PlayState PREPARING = new PlayState(1, -1, false, false, null);
    public static final PlayState PLAYING = new PlayState(2, -1, false, false, null);
    public static final PlayState PAUSED = new PlayState(3, -1, false, false, null);

    private int state;
    private int index;
    // 播放/暂停切换, 界面只需同步按钮
    private boolean statusChanged;
    // 播放的歌曲不在播放列表里
    private boolean otherSong;
    private Song musicData;

    public PlayState(int state, int index, boolean statusChanged, boolean otherSong, Song musicData) {
        this.state = state;
        this.index = index;
        this.statusChanged = statusChanged;
        this.otherSong = otherSong;
        this.musicData = musicData;
    }

    public int getState() {
        return state;
    }

    public int getIndex() {
        return index;
    }

    public boolean isStatusChanged() {
        return statusChanged;
    }

    public boolean isOtherSong() {
        return otherSong;
    }

    public Song getMusicData() {
        return musicData;
    }
}
