// Stand-in for androidx.core: NotificationCompat.Builder, handing each call to android.app.Notification.Builder.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.RemoteViews;

public class NotificationCompat
{
    public static final int PRIORITY_HIGH = Notification.PRIORITY_HIGH;
    public static final String CATEGORY_MESSAGE = Notification.CATEGORY_MESSAGE;

    public static class Builder
    {
        private final Notification.Builder builder;

        public Builder(Context context, String channelId)
        {
            // The two-argument Notification.Builder constructor exists only from API 26, so this
            // stub needs API 26, unlike the library, which also builds notifications on older
            // releases.
            builder = new Notification.Builder(context, channelId);
        }

        public Builder setSmallIcon(int icon)
        {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder setLargeIcon(Bitmap icon)
        {
            builder.setLargeIcon(icon);
            return this;
        }

        public Builder setContentTitle(CharSequence title)
        {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text)
        {
            builder.setContentText(text);
            return this;
        }

        public Builder setTicker(CharSequence tickerText)
        {
            builder.setTicker(tickerText);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent)
        {
            builder.setContentIntent(intent);
            return this;
        }

        public Builder setContent(RemoteViews views)
        {
            builder.setCustomContentView(views);
            return this;
        }

        public Builder setCustomBigContentView(RemoteViews contentView)
        {
            builder.setCustomBigContentView(contentView);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel)
        {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        public Builder setOngoing(boolean ongoing)
        {
            builder.setOngoing(ongoing);
            return this;
        }

        public Builder setOnlyAlertOnce(boolean onlyAlertOnce)
        {
            builder.setOnlyAlertOnce(onlyAlertOnce);
            return this;
        }

        public Builder setCategory(String category)
        {
            builder.setCategory(category);
            return this;
        }

        public Builder setDefaults(int defaults)
        {
            builder.setDefaults(defaults);
            return this;
        }

        public Builder setPriority(int priority)
        {
            builder.setPriority(priority);
            return this;
        }

        public Builder setSound(Uri sound)
        {
            builder.setSound(sound);
            return this;
        }

        public Builder setVibrate(long[] pattern)
        {
            builder.setVibrate(pattern);
            return this;
        }

        public Notification build()
        {
            return builder.build();
        }
    }
}
