// Stand-in for Firebase's UserAgentPublisher (firebase-common, whose FirebaseApp is stood in too): gives the user-agent string heartbeats are stored under.
package com.google.firebase.platforminfo;

public interface UserAgentPublisher
{
    String getUserAgent();
}
