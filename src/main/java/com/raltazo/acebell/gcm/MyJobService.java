package com.raltazo.acebell.gcm;

import android.util.Log;

import com.firebase.jobdispatcher.JobService;

import com.firebase.jobdispatcher.JobParameters;

/**
 * Scheduled job that only logs and does no work.
 */
public class MyJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters job) {
		Log.i("aaaa", "Performing long running task in scheduled job");
		// Returning false means the work is done, so jobFinished is not expected.
		return false;// Answers the question: "Is there still work going on?"
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        // Returning false means a stopped job is not rescheduled.
        return false; // Answers the question: "Should this job be retried?"
    }

}
