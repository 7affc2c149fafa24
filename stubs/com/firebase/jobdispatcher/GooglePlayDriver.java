// Stand-in for Firebase JobDispatcher GooglePlayDriver: runs a job at once instead of handing it to Play services.
package com.firebase.jobdispatcher;

import android.content.Context;

public class GooglePlayDriver {
    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context;
    }

    /** Makes the job's service on this driver's context and starts the job on it. */
    int schedule(Job job) {
        try {
            JobService service = job.getService().getDeclaredConstructor().newInstance();
            service.attach(context.getApplicationContext());
            service.onCreate();
            // The job runs on the caller's thread before schedule returns, and this driver never
            // calls onStopJob or onDestroy.
            service.onStartJob(job);
            return FirebaseJobDispatcher.SCHEDULE_RESULT_SUCCESS;
        } catch (ReflectiveOperationException e) {
            return FirebaseJobDispatcher.SCHEDULE_RESULT_BAD_SERVICE;
        }
    }
}
