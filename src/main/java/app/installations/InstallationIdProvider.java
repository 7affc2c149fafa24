/*
 * Contract, kept for the SDK, that offers a string token through a Task, a string id read
 * directly, and registration of a listener type with no methods.
 */
package app.installations;

import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.android.gms.tasks.Task;

@KeepForSdk
public interface InstallationIdProvider
{
    @KeepForSdk
    Task<String> getToken();

    @KeepForSdk
    void addIdListener(IdListener idListener);

    @KeepForSdk
    String getId();

    @KeepForSdk
    interface IdListener
    {
    }
}
