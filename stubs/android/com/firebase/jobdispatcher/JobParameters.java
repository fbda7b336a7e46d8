// Stand-in for JobParameters of Firebase JobDispatcher (com.firebase.jobdispatcher), which Maven Central does not
// serve: the job a JobService runs; the app reads nothing of it.
package com.firebase.jobdispatcher;

public class JobParameters {
}
