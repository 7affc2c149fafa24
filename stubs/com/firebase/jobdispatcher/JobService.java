// Stand-in for Firebase JobDispatcher JobService: the service a scheduled job runs in.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {

    /** Starts the job; true while work goes on after the return. */
    public abstract boolean onStartJob(JobParameters job);

    /** Stops the job early; true to have it run again. */
    public abstract boolean onStopJob(JobParameters job);

    void attach(Context context) {
        attachBaseContext(context);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
