// Stand-in for JobService of Firebase JobDispatcher (com.firebase.jobdispatcher), which Maven Central does not
// serve. A Service that runs onStartJob with the job it is started with (extra EXTRA_TAG, the job's tag);
// onStopJob is for the dispatcher to call when it stops a job.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {

    public static final String EXTRA_TAG = "job_tag";

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!onStartJob(new JobParameters(intent == null ? null : intent.getStringExtra(EXTRA_TAG)))) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
