/*
 * Drives lyric display end to end through AppHost. Each test writes LRC files into the host's file
 * tree and launches PlayerActivity with a one-song playlist through play. It then advances the
 * clock with AppHost.run and reads back the readme TextView, the lyric view's scroll offset or the
 * player's position. setUp builds a fresh host for every test and tearDown stops it, so written
 * files and the launched activity never carry over between tests. The last test calls
 * CancellableFetchTask directly and collects what it posts to a main-looper Handler.
 */
package com.calnerel.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calnerel.entity.CachedList;
import com.calnerel.entity.ServerEntity;
import com.minyue.pianosong.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import cache.CacheItem;
import lyric.LrcRow;

/**
 * Lyrics from the app's start: fetched from the stand-in server, shown as text and in the
 * scrolling lyric view, flown away. "zh": the lyric view is fed for languages other than "en".
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh")
public class LyricsTest {
    /**
     * Tests write their files through it before play, so those files already exist when the
     * activity launches.
     */
    AppHost host;
    PlayerActivity activity;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    /** Launches the app with a playlist of the one song of AppHost.SONGS with this file. */
    void play(String fileName) throws Exception {
        // SONGS is JSON array text. Dropping its brackets and splitting on commas that follow a
        // closing brace yields one object per song, and the lookbehind keeps the brace: [{a},{b}]
        // gives {a} and {b}. Each object that names the file is written alone as the zh playlist.
        // If none matches, no playlist is written.
        for (String song : AppHost.SONGS.substring(1, AppHost.SONGS.length() - 1).split("(?<=}),")) {
            if (song.contains(fileName)) host.write("Product/app/PianoSong/PianoSong_Playlist_zh.json", "[" + song + "]");
        }
        // The launch comes after the playlist write, and 3000 ms of clock pass before the caller
        // asserts.
        activity = host.launch();
        AppHost.run(3000);
    }

    String lyricText() {
        // tvReadme holds the text lyrics even while it is GONE, so the text can be read before the
        // lyric button is tapped.
        return ((TextView) activity.findViewById(R.id.tvReadme)).getText().toString();
    }

    @Test
    public void textShowsPlayingSongsRowsUnderHandlerRules() throws Exception {
        // The first line is the lyric id and tag rows such as [ti:...] yield no text. Rows are one
        // second apart, so the late "●" row is the seventh.
        host.write("Product/app/PianoSong/lrc/lrc1.lrc", "lrc1\n[ti:Moonlight]\n[00:01.00]●\n[00:02.00]First|line\n"
                + "[00:03.00]*hidden\n[00:04.00]Second\n[00:05.00]Third\n[00:06.00]Fourth\n[00:07.00]●late\n[00:08.00]【Chorus】");
        play("moonlight.mp3");
        // "●" is an empty line among the first five rows and left out after; "*" rows are left
        // out; "|" breaks a line; "【" after the sixth row gets a blank line before it.
        assertEquals("\nFirst\nline\nSecond\nThird\nFourth\n\n【Chorus】\n", lyricText());
        // Lyrics were found, so the button shows while the text stays hidden until it is tapped.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnGeCi).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tvReadme).getVisibility());
    }

    @Test
    public void lyricViewMarksRowOfPositionAsSongPlaysAndAfterSeeks() throws Exception {
        play("moonlight.mp3"); // rows at 1 s, 20 s, 35 s
        View view = activity.findViewById(R.id.play_small_lyric);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_LrcLayout).getVisibility());
        // At the start the first row is current, so the view is not scrolled.
        assertEquals(0, view.getScrollY());
        SeekBar bar = activity.findViewById(R.id.songProgressBar);
        // The seek goes to 19 s, just before the 20 s row. onStopTrackingTouch is called by hand
        // because setProgress alone does not fire it.
        bar.setProgress(19000);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        AppHost.run(500);
        // At about 19.5 s the position is still before the second row, so the scroll stays 0.
        assertEquals(0, view.getScrollY());
        // At about 22 s row 1 is current. Row 0 sits at offset 0, so this offset is exactly one
        // row height.
        AppHost.run(2500);
        int rowHeight = view.getScrollY(); // row 1 in the middle
        assertTrue(rowHeight > 0);
        // Dragging the last row up into the middle seeks to its time.
        float y = view.getHeight() / 2f + rowHeight;
        // With row 1 centred, y is one row height below the centre, which is row 2. The move lifts
        // it by one row height 50 ms later, and the up event follows at the same place.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, y - rowHeight, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, y - rowHeight, 0));
        AppHost.run(500);
        // Row 2 is now centred at two row heights. The player jumped to its 35 s time, and the 36
        // s bound leaves room for the 500 ms that played since.
        assertEquals(2 * rowHeight, view.getScrollY());
        int position = host.player.getCurrentPosition();
        assertTrue(position + "", position >= 35000 && position < 36000);
    }

    @Test
    public void lyricButtonShowsTextAndSecondTapFliesItAway() throws Exception {
        play("moonlight.mp3");
        TextView text = activity.findViewById(R.id.tvReadme);
        View button = activity.findViewById(R.id.btnGeCi);
        // The first tap shows the text. The second starts the flight.
        button.performClick();
        assertEquals(View.VISIBLE, text.getVisibility());
        button.performClick();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The flight runs in an overlay added as the decor view's last child, which holds a copy
        // of the text.
        ViewGroup overlay = (ViewGroup) decor.getChildAt(decor.getChildCount() - 1);
        assertEquals(text.getText(), ((TextView) overlay.getChildAt(0)).getText());
        // The original stays visible while its copy flies.
        assertEquals(View.VISIBLE, text.getVisibility());
        // The flight lasts 600 ms; Robolectric's frames for it follow the clock of this machine too.
        for (int i = 0; i < 200 && text.getVisibility() == View.VISIBLE; i++) AppHost.run(100);
        assertEquals(View.GONE, text.getVisibility());
        assertEquals(0, overlay.getChildCount());
    }

    @Test
    public void songWithoutLrcIdGetsLyricOfItsDurationNotShownBefore() throws Exception {
        host.write("Product/app/PianoSong/lrc/lrc8.lrc", "lrc8\n[00:01.00]Other waltz one\n[00:10.00]Other waltz two\n[00:31.00]Other waltz end");
        play("spring.mp3"); // 30 s, no LRC id: lrc7 (29 s) and lrc8 (31 s) match, lrc1 (35 s) does not
        // lrc7 has fewer than three rows: its text is shown as it is.
        assertEquals("Waltz by length\nWaltz end", lyricText());
        // A one-song playlist replays the same song. lrc7 was already shown, so the other match,
        // lrc8, comes next, and with three rows it gets row formatting.
        activity.findViewById(R.id.btnNext).performClick(); // the same song again
        AppHost.run(3000);
        assertEquals("Other waltz one\nOther waltz two\nOther waltz end\n", lyricText());
        // The ids of shown lyrics are kept in the displayedLRCs file, comma separated and in
        // display order.
        assertEquals("lrc7,lrc8", Helper.readFileAsString("displayedLRCs"));
    }

    @Test
    public void fetchTaskParsesTimeTagsKeepsUntimedTextAndPostsNothingOnceCancelled() throws Exception {
        // Server entry 1 is set before the task runs, because the fetch reads it from AppState.
        AppState.getInstance().serverEntity = ServerEntity.getServerList(RuntimeEnvironment.getApplication()).get(1);
        // A row with two time tags gives two rows. Fractions may have two or three digits or none:
        // [00:01.5] is 1500 ms, [00:03.250] is 3250 ms and [00:02] is 2000 ms. The untimed line
        // gives no row.
        host.write("Product/app/PianoSong/lrc/lrc5.lrc", "lrc5\n[ar:Someone]\n[00:05.00][00:01.5]Twice\n[00:03.250]Third\n[00:02]Second\nUntimed line");
        List<Object> posted = new ArrayList<>();
        // Posts are only delivered when the main looper is idled.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                posted.add(msg.obj);
            }
        };
        // run executes on the test thread. The fallback keeps every text line in file order, the
        // untimed one included, with tags stripped.
        new CancellableFetchTask(handler, "lrc5", "PianoSong").run();
        assertEquals("Twice\nThird\nSecond\nUntimed line", AppState.getInstance().lyricFallback);
        // A cancelled task posts nothing when it runs. The unknown id still posts an empty list,
        // so exactly two messages arrive.
        CancellableFetchTask cancelled = new CancellableFetchTask(handler, "30", "", "PianoSong");
        cancelled.cancel();
        cancelled.run();
        new CancellableFetchTask(handler, "nothing", "PianoSong").run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, posted.size());
        StringBuilder rows = new StringBuilder();
        for (CacheItem item : ((CachedList) posted.get(0)).getItems()) {
            rows.append(((LrcRow) item).getTime()).append(' ').append(((LrcRow) item).getText()).append(';');
        }
        // Rows are sorted by time, and "Twice" appears at both 1500 and 5000.
        assertEquals("1500 Twice;2000 Second;3250 Third;5000 Twice;", rows.toString());
        assertTrue(((CachedList) posted.get(1)).getItems().isEmpty());
    }
}
