/*
 * Holds one LRC row's time in milliseconds and its text; it is immutable, serializable and usable
 * as a cache item.
 */
package lyric;

import java.io.Serializable;

import cache.CacheItem;

/**
 * One timed row of an LRC lyric: the time its [mm:ss.xx] tag gives, in milliseconds, and its text.
 */
public class LrcRow implements CacheItem, Serializable {

    private final long time;
    private final String text;

    public LrcRow(long time, String text) {
        this.time = time;
        this.text = text;
    }

    public long getTime() {
        return time;
    }

    public String getText() {
        return text;
    }
}
