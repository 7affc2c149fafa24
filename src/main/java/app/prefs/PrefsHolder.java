/*
 * Holds a Store provider and a key, plus an Integer cache field that the constructor starts at
 * null.
 */
package app.prefs;

import android.content.Context;

import com.google.firebase.inject.Provider;
import store.Store;

public class PrefsHolder
{
    private final Provider<Store> storeProvider;
    private final String key;
    private Integer cachedValue;


    public PrefsHolder(Context context, Provider<Store> storeProvider, String key)
    {
        this.storeProvider = storeProvider;
        this.key = key;
        cachedValue = null;
    }
}
