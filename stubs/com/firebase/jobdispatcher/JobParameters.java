// Stand-in for Firebase JobDispatcher JobParameters: what a started job is told about itself.
package com.firebase.jobdispatcher;

public interface JobParameters {
    String getTag();
}
