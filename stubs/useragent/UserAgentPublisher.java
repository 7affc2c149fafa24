// Stand-in for the heartbeat host framework: gives the user-agent string heartbeats are stored under.
package useragent;

public interface UserAgentPublisher
{
    String getUserAgent();
}
