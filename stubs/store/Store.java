// Stand-in for the key-value store type app.prefs.PrefsHolder is handed a provider of; it calls no members.
package store;

public interface Store
{
}
