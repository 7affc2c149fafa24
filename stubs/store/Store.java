// Stand-in for the heartbeat host framework: the key-value store type app.prefs.PrefsHolder is handed a provider of; it calls no members.
package store;

public interface Store
{
}
