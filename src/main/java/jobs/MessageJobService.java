/*
 * The job run for a task a push message schedules; it only logs the job's tag.
 */
package jobs;

import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

/**
 * The job a push message's data part schedules (MyFirebaseMessagingService.scheduleSyncJob).
 */
public class MessageJobService extends JobService {

    private static final String TAG = "MessageJobService";

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Log.d(TAG, "Performing scheduled job: " + jobParameters.getTag());
        // The work is done here, so nothing is left running.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // False asks the dispatcher not to retry the job after it is stopped.
        return false;
    }
}
