/*
 * Pairs one user agent with its list of UTC days; getAllHeartBeats builds each record with the
 * days sorted.
 */
package heartbeat;

import java.util.List;

/**
 * The days (yyyy-MM-dd, UTC) on which a heartbeat was stored for one user agent.
 */
public class HeartBeatRecord
{
    private final String userAgent;
    private final List<String> dates;


    public HeartBeatRecord(String userAgent, List<String> dates)
    {
        this.userAgent = userAgent;
        // The list is kept as passed, not copied.
        this.dates = dates;
    }


    public String getUserAgent()
    {
        return userAgent;
    }


    public List<String> getDates()
    {
        return dates;
    }
}
