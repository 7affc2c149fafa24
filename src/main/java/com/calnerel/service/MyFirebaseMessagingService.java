/*
 * Handles Firebase Cloud Messaging callbacks. A refreshed token is logged and handed to
 * sendTokenToServer. A message with data schedules a MessageJobService job through
 * FirebaseJobDispatcher, and a message with a notification part becomes a local notification. That
 * notification opens PlayerActivity with up to four data values as extras and may carry a large
 * icon loaded by Glide before it is posted.
 */
package com.calnerel.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.calnerel.main.PlayerActivity;
import com.minyue.pianosong.R;

import java.util.Map;
import java.util.concurrent.ExecutionException;

import jobs.MessageJobService;
import com.bumptech.glide.request.FutureTarget;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);
        sendTokenToServer(token);
    }

    private void sendTokenToServer(String token){
    }

    private void scheduleSyncJob() {
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));
        // Every schedule uses the same tag and sets no trigger or constraints, so the dispatcher's
        // defaults decide when the job runs.
        dispatcher.schedule(dispatcher.newJobBuilder()
                .setService(MessageJobService.class)
                .setTag("my-job-tag")
                .build());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());


        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            scheduleSyncJob();
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            String message =  remoteMessage.getNotification().getBody();
            Log.d(TAG, "Message Notification Body: " + message);

            Uri iconUrl = remoteMessage.getNotification().getImageUrl();

            // The image URL is passed on as a string, or as null when the notification part has
            // none, which skips the icon download.
            String uri = iconUrl != null ? iconUrl.toString() : null;

            // The whole data map goes along so that selected keys can be copied into the launch
            // intent.
            showNotification(remoteMessage.getNotification().getTitle(), message, uri, remoteMessage.getData());

        }
    }

    private void showNotification(String title, String messageBody, String messageIcon, Map<String, String> data) {
        Intent intent = new Intent(this, PlayerActivity.class);
        // Only keys present in the data map become extras; absent keys leave the intent without
        // them.
        String newMarketUrl = data.get("NewMarketUrl");
        if(newMarketUrl != null) {
            intent.putExtra("NewMarketUrl", newMarketUrl);
        }
        String app = data.get("App");
        if(app != null) {
            intent.putExtra("App", app);
        }
        String fileName = data.get("FileName");
        if(fileName != null) {
            intent.putExtra("FileName", fileName);
        }
        String titleS = data.get("Title");
        if(titleS != null) {
            intent.putExtra("Title", titleS);
        }
        // With CLEAR_TOP and SINGLE_TOP, an existing PlayerActivity at the top of the task
        // receives the intent instead of a new instance being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT means each new notification's extras replace
        // those of any earlier pending intent made here.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap icon = null;
        if(messageIcon != null) {
            FutureTarget<Bitmap> submitIcon = com.bumptech.glide.Glide.with(this)
                    .asBitmap()
                    .load(messageIcon)
                    .submit();

            try
            {
                // get() blocks this thread until Glide has loaded the bitmap or failed; any
                // failure is printed and leaves icon null, so the notification is shown without a
                // large icon.
                icon = submitIcon.get();
            }
            catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The Glide request is cleared once its result has been taken or has failed.
            com.bumptech.glide.Glide.with(this).clear(submitIcon);
        }

        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.mipmap.ic_stat_ic_notification)
                        .setContentTitle(title)
                        .setTicker(getString(R.string.app_name))
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setDefaults(6)
                        .setLargeIcon(icon)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Oreo and later the channel is created on every notification, using the channel id
            // from resources.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setLightColor(Color.RED);
            channel.canShowBadge();
            channel.enableVibration(true);
            channel.getAudioAttributes();
            channel.getGroup();
            channel.setBypassDnd(true);
            channel.setVibrationPattern(new long[]{100, 100, 200});
            channel.shouldShowLights();
            notificationManager.createNotificationChannel(channel);
        }

        // Every notification uses id 0, so a new message replaces the previous one instead of
        // stacking.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
