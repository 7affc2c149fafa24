// Stand-in for androidx.core: NotificationManagerCompat, handing its calls to the system NotificationManager.
package androidx.core.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

public final class NotificationManagerCompat
{
    private final NotificationManager notificationManager;

    private NotificationManagerCompat(Context context)
    {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static NotificationManagerCompat from(Context context)
    {
        return new NotificationManagerCompat(context);
    }

    public void createNotificationChannel(NotificationChannel channel)
    {
        // This stub always calls the platform, which needs API 26; the library does nothing below
        // API 26.
        notificationManager.createNotificationChannel(channel);
    }

    public void cancel(int id)
    {
        notificationManager.cancel(id);
    }
}
