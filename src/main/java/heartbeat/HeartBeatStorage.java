/*
 * Keeps heartbeats in a private SharedPreferences file named by the persistence key.
 * storeHeartBeat adds the UTC day to a string set for each user agent, and getAllHeartBeats and
 * clearHeartBeats work on every set-valued entry. The global-heartbeat day is a plain string,
 * which those two methods skip. All methods are synchronized on the instance and write with
 * commit, so each change is on disk before the call returns.
 */
package heartbeat;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Heartbeats of one persistence key in the app's SharedPreferences: for each user agent a string
 * set of the days it was stored on, and under GLOBAL_KEY the last day a global heartbeat was sent.
 */
public class HeartBeatStorage
{
    private static final String PREFERENCES_NAME = "FirebaseHeartBeat";
    private static final String GLOBAL_KEY = "fire-global";

    private final SharedPreferences preferences;


    public HeartBeatStorage(Context context, String persistenceKey)
    {
        // Appending the key gives each persistence key its own preferences file.
        preferences = context.getSharedPreferences(PREFERENCES_NAME + persistenceKey, Context.MODE_PRIVATE);
    }

    /**
     * Days are counted in UTC, so a heartbeat is stored at most once per user agent and UTC day.
     */
    private static String formatDate(long millis)
    {
        // A new formatter is made per call, since SimpleDateFormat is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    public synchronized void storeHeartBeat(long millis, String userAgent)
    {
        // The returned set must not be changed in place, so it is copied.
        Set<String> dates = new HashSet<>(preferences.getStringSet(userAgent, Collections.emptySet()));
        // Because this is a set, two stores on the same UTC day, say at 01:00 and 23:00, leave one
        // entry.
        dates.add(formatDate(millis));
        preferences.edit().putStringSet(userAgent, dates).commit();
    }

    public synchronized List<HeartBeatRecord> getAllHeartBeats()
    {
        List<HeartBeatRecord> records = new ArrayList<>();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            // The type test skips GLOBAL_KEY, whose value is a String.
            if (entry.getValue() instanceof Set) {
                List<String> dates = new ArrayList<>((Set<String>) entry.getValue());
                // Dates in yyyy-MM-dd form sort in date order as text.
                Collections.sort(dates);
                records.add(new HeartBeatRecord(entry.getKey(), dates));
            }
        }
        return records;
    }

    /**
     * Removes the stored heartbeats; the day of the last global heartbeat stays.
     */
    public synchronized void clearHeartBeats()
    {
        SharedPreferences.Editor editor = preferences.edit();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            if (entry.getValue() instanceof Set) {
                editor.remove(entry.getKey());
            }
        }
        editor.commit();
    }

    public synchronized boolean shouldSendGlobalHeartBeat(long millis)
    {
        // True when no global day was recorded yet, or when the recorded day differs from the
        // given one.
        return !formatDate(millis).equals(preferences.getString(GLOBAL_KEY, null));
    }

    public synchronized void recordGlobalHeartBeat()
    {
        // Takes today's UTC day from the clock, not from a time passed by the caller.
        preferences.edit().putString(GLOBAL_KEY, formatDate(System.currentTimeMillis())).commit();
    }
}
