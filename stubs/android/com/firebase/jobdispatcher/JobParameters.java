// Stand-in for JobParameters of Firebase JobDispatcher (com.firebase.jobdispatcher), which Maven Central does not
// serve: the job a JobService runs, named by its tag.
package com.firebase.jobdispatcher;

public class JobParameters {

    private final String tag;

    public JobParameters(String tag) {
        this.tag = tag;
    }
}
