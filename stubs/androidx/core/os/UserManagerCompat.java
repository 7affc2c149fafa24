// Stand-in for androidx.core: UserManagerCompat.isUserUnlocked, asked of the platform UserManager.
package androidx.core.os;

import android.content.Context;
import android.os.UserManager;

public class UserManagerCompat
{
    private UserManagerCompat()
    {
    }

    public static boolean isUserUnlocked(Context context)
    {
        // This stub needs API 24 for UserManager.isUserUnlocked; the library answers true on older
        // releases.
        return context.getSystemService(UserManager.class).isUserUnlocked();
    }
}
