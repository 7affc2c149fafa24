/*
 * Supplies the stored heartbeats as one header string, produced asynchronously as a Task.
 */
package heartbeat;

import com.google.android.gms.tasks.Task;

/**
 * Gives the stored heartbeats as one header value.
 */
public interface HeartBeatHeaderProvider
{
    Task<String> getHeartBeatsHeader();
}
