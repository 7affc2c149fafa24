/*
 * Runnable that downloads one lyric over HttpURLConnection, splits the answer into id and LRC
 * body, parses the body into time-sorted rows and posts them as a CachedList. The constructor
 * chosen fixes the query. The handler receives the result on its own thread. A lock on the task
 * ties the cancelled check, the AppState updates and the post to cancel(), so a result is either
 * never sent or taken back.
 */
package com.calnerel.main;

import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.calnerel.entity.CachedList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cache.CacheItem;
import lyric.LrcRow;

/**
 * Fetches the lyric of the playing song on a background thread and hands it to the handler as a
 * CachedList of LrcRow (msg.obj, msg.what 0). After cancel() nothing is posted.
 * <p>
 * Requests (Base = serverEntity.getServerURL(), app path-encoded, values URL-encoded):
 * <ul>
 * <li>by LRC id: {@code <Base>Product/app/<app>/lrc?id=<id>}</li>
 * <li>by duration: {@code <Base>Product/app/<app>/lrc?duration=<seconds>&exclude=<ids>}, ids being the
 * comma-separated ids already shown; the server answers a lyric of that duration not among them.</li>
 * </ul>
 * Answer: 200 with the lyric's id on the first line and the LRC text after it; 404 when there is
 * none. A shown lyric's id is added to the "displayedLRCs" file. A lyric without timed rows is
 * still given as text in appState.lyricFallback; no lyric at all posts an empty list.
 */
public class CancellableFetchTask implements Runnable {

    private static final String DISPLAYED_FILE = "displayedLRCs";
    // One tag [mm:ss], [mm:ss.x], [mm:ss.xx] or [mm:ss.xxx] at the start of the text.
    private static final Pattern TIME_TAG = Pattern.compile("^\\[(\\d+):(\\d{1,2})(?:[.:](\\d{1,3}))?\\]");
    // Tags such as [ti:Title] or [length:03:45] that name the lyric rather than time a row.
    private static final Pattern ID_TAG = Pattern.compile("^\\[[A-Za-z]+:.*\\]$");

    private final Handler handler;
    private final String query;
    private final String app;
    private volatile boolean cancelled;
    /**
     * The last result handed to the handler; cancel uses it to find that message.
     */
    private CachedList posted;

    public CancellableFetchTask(Handler handler, String lrcId, String app) {
        this.handler = handler;
        this.query = "id=" + encode(lrcId);
        this.app = app;
    }

    public CancellableFetchTask(Handler handler, String durationSeconds, String displayedIds, String app) {
        this.handler = handler;
        // Values are URL-encoded, so commas between the excluded ids travel as %2C.
        this.query = "duration=" + encode(durationSeconds) + "&exclude=" + encode(displayedIds);
        this.app = app;
    }

    /** Stops the task. A result already posted but not yet handled is taken back. */
    public synchronized void cancel() {
        cancelled = true;
        if (posted != null) {
            // The handler matches the object by identity, so only the message carrying this exact
            // CachedList is removed.
            handler.removeMessages(0, posted);
        }
    }

    @Override
    public void run() {
        String answer = fetch();
        String id = "";
        String lrc = "";
        if (answer != null) {
            int lineEnd = answer.indexOf('\n');
            // An answer "123\n[00:01.00]Hi" gives id "123" and the LRC line; an answer without a
            // newline is all id and no lyric.
            id = (lineEnd < 0 ? answer : answer.substring(0, lineEnd)).trim();
            lrc = lineEnd < 0 ? "" : answer.substring(lineEnd + 1);
        }
        StringBuilder plainText = new StringBuilder();
        CachedList result = new CachedList();
        result.setKey(id);
        result.setItems(parse(lrc, plainText));
        // Loaded records that the server answered, even with an empty lyric. A failed fetch gives
        // an empty list with key "" and loaded false.
        result.setLoaded(answer != null);
        result.setUpdateTime(System.currentTimeMillis());
        synchronized (this) {
            // Checked inside the lock that cancel takes, so a cancel before this point stops both
            // the state changes and the post.
            if (cancelled) {
                return;
            }
            AppState appState = AppState.getInstance();
            appState.lyricFallback = plainText.toString().trim();
            // An empty displayedLrcs splits into one empty entry, which never equals a non-empty
            // id. A new id "56" turns "12,34" into "12,34,56", and the whole list is rewritten to
            // the file.
            if (!id.isEmpty() && !Arrays.asList(appState.displayedLrcs.split(",")).contains(id)) {
                appState.displayedLrcs = appState.displayedLrcs.isEmpty() ? id : appState.displayedLrcs + "," + id;
                Helper.writeStringAsFile(appState.displayedLrcs, DISPLAYED_FILE);
            }
            posted = result;
            handler.obtainMessage(0, result).sendToTarget();
        }
    }

    /** The server's answer, or null when it has no lyric or cannot be reached. */
    private String fetch() {
        HttpURLConnection conn = null;
        try {
            // serverEntity must be set before run, and its URL must end with a slash, since
            // "Product/" is appended directly.
            String url = AppState.getInstance().serverEntity.getServerURL() + "Product/app/" + Uri.encode(app) + "/lrc?"
                    + query;
            conn = (HttpURLConnection) new URL(url).openConnection();
            // 15 s to connect and 15 s per read; a timeout surfaces as an IOException and so as
            // null.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Stops at the end of the stream or on cancel; a body cut short by cancel is never
            // posted, since run checks cancelled first.
            while ((n = in.read(buffer)) > 0 && !cancelled) {
                out.write(buffer, 0, n);
            }
            in.close();
            String text = out.toString("UTF-8");
            // A byte order mark would hide the id on the first line.
            return text.startsWith("\uFEFF") ? text.substring(1) : text;
        } catch (IOException e) {
            Log.d("CancellableFetchTask", e.toString());
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Parses LRC text into rows sorted by time. A line may start with several time tags, one row
     * each. The text of every line without its tags (tag-only lines such as [ti:..] left out) goes
     * into plainText, for lyrics that are not timed.
     */
    private static List<CacheItem> parse(String lrc, StringBuilder plainText) {
        List<LrcRow> rows = new ArrayList<LrcRow>();
        // Splits on CRLF, LF or a bare CR, so line endings from any platform parse the same.
        for (String line : lrc.split("\r?\n|\r")) {
            line = line.trim();
            if (ID_TAG.matcher(line).matches()) {
                continue;
            }
            List<Long> times = new ArrayList<Long>();
            Matcher m = TIME_TAG.matcher(line);
            // After each tag the line is cut and matched again, because the pattern only matches
            // at the start. Tags must touch: in "[00:01] [00:02]x" the second tag stays in the
            // text.
            while (m.find()) {
                // [01:02] gives (1 × 60 + 2) × 1000 = 62000 ms.
                long time = (Long.parseLong(m.group(1)) * 60 + Long.parseLong(m.group(2))) * 1000;
                String fraction = m.group(3);
                // The fraction is padded to three digits: "5" gives 500 ms, "30" gives 300 ms and
                // "045" gives 45 ms.
                if (fraction != null) {
                    // .x tenths, .xx hundredths, .xxx milliseconds
                    time += Long.parseLong((fraction + "00").substring(0, 3));
                }
                times.add(time);
                line = line.substring(m.end());
                m = TIME_TAG.matcher(line);
            }
            String text = line.trim();
            for (Long time : times) {
                // One row per tag, all with the same text: "[00:12][01:02]Hello" yields rows at
                // 12000 and 62000 ms, and a line of tags alone yields rows with empty text.
                rows.add(new LrcRow(time, text));
            }
            // Only non-empty text, with its tags already removed, goes into the fallback.
            if (!text.isEmpty()) {
                plainText.append(text).append('\n');
            }
        }
        // The sort is stable: rows with the same time keep the order of the text.
        Collections.sort(rows, new Comparator<LrcRow>() {
            @Override
            public int compare(LrcRow a, LrcRow b) {
                return Long.compare(a.getTime(), b.getTime());
            }
        });
        return new ArrayList<CacheItem>(rows);
    }

    private static String encode(String value) {
        try {
            // A null value is sent as an empty one.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }
}
