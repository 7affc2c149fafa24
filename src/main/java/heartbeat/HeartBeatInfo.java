package heartbeat;

/**
 * A registered heartbeat source. HeartBeatController stores heartbeats only while at least one is
 * registered.
 */
public interface HeartBeatInfo
{
}
