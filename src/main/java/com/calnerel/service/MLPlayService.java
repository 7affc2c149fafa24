/*
 * Runs the music player as a foreground service that clients drive through the IPlayerService
 * binder and the user drives through buttons on an ongoing notification. onCreate builds the
 * MusicPlayer with a listener, takes a Wi-Fi lock, registers the control and media receivers and
 * posts the notification. Each player state change is then rebroadcast to the app and redrawn on
 * the notification. Notification buttons send broadcasts carrying a "status" code that
 * ControlReceiver maps to player calls. stopPlayback undoes what onCreate took and is reached from
 * the close button, exit, task removal and onDestroy, so each of its steps is guarded against a
 * repeated call.
 */
package com.calnerel.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.calnerel.core.Song;
import com.calnerel.main.PlayerActivity;
import com.minyue.pianosong.R;

import java.util.List;

import playback.IPlayerService;
import playback.MusicPlayer;
import playback.PlayState;
import playback.PlayerListener;

public class MLPlayService extends Service {
    // 控制播放命令
    public static final String ACTION_PLAYER_CONTROL = com.calnerel.main.ResponseUtil.playerControlAction;
    // 发送播放状态的命令
    private final String musicStateAction = com.calnerel.main.ResponseUtil.musicStateAction;

    /**
     * Created in onCreate with playerListener; every binder call and notification button is
     * forwarded to it.
     */
    private MusicPlayer player;
    private WifiManager.WifiLock wifiLock;

    private boolean serviceStarted = false;

    /**
     * Non-null only between buildNotification and stopPlayback; onCreate and refreshNotification
     * read null as "no notification is showing".
     */
    private NotificationManagerCompat notificationManager;
    /**
     * Kept so refreshNotification can update its content view in place and repost it under the
     * same id 1 that startForeground uses.
     */
    private Notification notification;

    // 播放器按钮的响应器
    private ControlReceiver controlReceiver;
    private MediaMountReceiver mediaMountReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        // init player and set callback.
        player = new MusicPlayer(this, playerListener);

        mediaMountReceiver = new MediaMountReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        // With a data scheme set, only intents carrying a file: URI match, which is the form the
        // media mount broadcasts take.
        intentFilter.addDataScheme("file");
        registerReceiver(mediaMountReceiver, intentFilter);

        // establish wifi lock
        wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "wifilock");
        // Held for the whole life of the service and released in stopPlayback.
        wifiLock.acquire();

        // new & register intent filter for play control state
        controlReceiver = new ControlReceiver();
        IntentFilter ctrlFilter = new IntentFilter(ACTION_PLAYER_CONTROL);
        registerReceiver(controlReceiver, ctrlFilter);

        // show notification
        if (null == notificationManager) {
            buildNotification();
            startForeground(1, notification);
        }
    }

    private void buildNotification() {
        notificationManager = NotificationManagerCompat.from(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The control action string also serves as channel id and channel name; low importance
            // with no sound, lights, vibration or badge keeps playback updates silent.
            NotificationChannel channel = new NotificationChannel(ACTION_PLAYER_CONTROL, ACTION_PLAYER_CONTROL, NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null, null);
            channel.enableLights(false);
            channel.setVibrationPattern(new long[]{0});
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, ACTION_PLAYER_CONTROL);
        //点击的事件处理
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.play_notify_big_view);
        // Tapping the notification outside its buttons opens PlayerActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, PlayerActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setCustomBigContentView(remoteViews).setContent(remoteViews).setSmallIcon(R.mipmap.ic_launcher)
                .setOngoing(true).setDefaults(8).setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setVibrate(new long[]{0}).setSound(null).setContentIntent(pendingIntent);
        // Above API level M the notification alerts only on its first post, so the frequent
        // reposts from refreshNotification stay quiet.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            builder.setOnlyAlertOnce(true).setPriority(NotificationCompat.PRIORITY_HIGH);
        }
        // Buttons and song text are filled into the one RemoteViews used as both the normal and
        // the big content view.
        bindControlIntents(remoteViews);
        updateSongInfo(remoteViews);
        remoteViews.setImageViewResource(R.id.play_notify_play, isPlaying()?
                R.drawable.ic_pause : R.drawable.ic_play_arrow);

        notification = builder.build();
        // Marks the notification so that clearing all notifications does not remove it.
        notification.flags = Notification.FLAG_NO_CLEAR;
    }

    //获取播放状态 (2: 正在播放)
    private boolean isPlaying(){
        // State code 2 means playing; every other code makes callers show the play icon.
        return player.getPlayState() == 2 ? true : false;
    }
    //绑定控制器，通过 broadcast 的形式传递
    private void bindControlIntents(RemoteViews rv) {
        //button_Play
        Intent intent = new Intent(ACTION_PLAYER_CONTROL);
        // Each button reuses its status code as the request code, because PendingIntents that
        // differ only in extras would otherwise match and FLAG_UPDATE_CURRENT would overwrite one
        // button's code with another's.
        intent.putExtra("status", 1);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 1,
                intent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.play_notify_play, pendingIntent);
        //button_Next
        intent = new Intent(ACTION_PLAYER_CONTROL);
        intent.putExtra("status", 3);
        pendingIntent = PendingIntent.getBroadcast(this, 3,
                intent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.play_notify_next, pendingIntent);
        //button_Last
        intent = new Intent(ACTION_PLAYER_CONTROL);
        intent.putExtra("status", 2);
        pendingIntent = PendingIntent.getBroadcast(this, 2,
                intent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.play_notify_pre, pendingIntent);
        //button_Close
        intent = new Intent(ACTION_PLAYER_CONTROL);
        // Close sends -1, which ControlReceiver turns into a stopped-state broadcast followed by
        // stopPlayback.
        intent.putExtra("status", -1);
        pendingIntent = PendingIntent.getBroadcast(this, -1,
                intent, PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.play_notify_close, pendingIntent);
    }
    //更新歌曲信息
    private void updateSongInfo(RemoteViews rv) {
        // With no current song the text views keep their layout defaults and the play icon is not
        // touched here.
        Song s = player.getCurrentSong();
        if (null == s) {
            return;
        }
        String songName = s.getTitle();
        String artist = getString(R.string.app_name);

        // The first line shows the app name; the second shows the localized now-playing label, a
        // colon and the song title.
        rv.setTextViewText(R.id.play_notify_name, artist);
        rv.setTextViewText(R.id.play_notify_arts, getString(R.string.now_playing) + ": " + songName);
        rv.setImageViewResource(R.id.play_notify_play, isPlaying()?
                R.drawable.ic_pause : R.drawable.ic_play_arrow);

    }

    // music player listener
    private PlayerListener playerListener = new PlayerListener() {

        @Override
        public void onStateChanged(PlayState state) {
            // Every player state change goes through broadcastPlayState, which also redraws the
            // notification.
            broadcastPlayState(state);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Clients get the IPlayerService stub defined below; binding alone neither starts nor
        // stops playback.
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Releases what onCreate took (player, wifi lock, receivers, notification) also when the
     * service ends without stopPlayback, for instance when its last client unbinds.
     */
    @Override
    public void onDestroy() {
        player.release();
        stopPlayback();
        super.onDestroy();
    }

    /**
     * 用户在此activity结束时调用
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        System.out.println("onTaskRemoved called");
        super.onTaskRemoved(rootIntent);
        // prepareExit is used here rather than release; stopPlayback then calls stopSelf, and
        // onDestroy, when it runs, releases the player.
        player.prepareExit();
        stopPlayback();
    }

    /**
     * Class used for the client Binder.
     */
    private IPlayerService.Stub binder = new IPlayerService.Stub() {

        @Override
        public boolean playSong(Song song) {
            return player.playSong(song);
        }


        @Override
        public boolean pause() {
            // Pause is the only binder call that redraws the notification itself, so the play icon
            // switches right away.
            boolean result = player.pause();
            refreshNotification();
            return result;
        }

        @Override
        public boolean playAt(int pos) {
            Log.i("MusicService", "play pos = " + pos);
            return player.playAt(pos);
        }

        @Override
        public boolean stop() {
            return player.stop();
        }

        @Override
        public int getDuration() {
            return player.getDuration();
        }

        @Override
        public int getCurrentPosition() {
            return player.getCurrentPosition();
        }

        @Override
        public boolean seekTo(int pos) {
            return player.seekTo(pos);
        }

        @Override
        public boolean resume() {
            return player.resume();
        }

        @Override
        public boolean playPrevious() {
            return player.playPrevious();
        }

        @Override
        public boolean playNext() {
            return player.playNext();
        }

        @Override
        public int getPlayState() {
            return player.getPlayState();
        }

        @Override
        public void exit() {
            // Same teardown as onDestroy: release the player, then drop the lock, receivers and
            // notification and stop the service.
            player.release();
            stopPlayback();
        }

        @Override
        public void setPlaylist(List<Song> playlist) {
            player.setPlaylist(playlist);
        }

        @Override
        public void setPlayMode(int mode) {
            player.setPlayMode(mode);
        }

        @Override
        public int getPlayMode() {
            return player.getPlayMode();
        }

        @Override
        public void reset() {
            player.reset(false);
        }

        @Override
        public void getPlaylist(List<Song> songList) {
            // Copies the player's playlist into the caller's list, appending to whatever it
            // already holds; an empty playlist leaves it unchanged.
            List<Song> psl = player.getPlaylist();
            for (int i = 0; i < psl.size(); i++) {
                songList.add(psl.get(i));
            }
        }

    };

    class MediaMountReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
            } else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
            } else if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
            } else if (Intent.ACTION_MEDIA_EJECT.equals(action)) { // sd卡被卸载
                // On media eject only the player is released; the service, Wi-Fi lock, receivers
                // and notification stay in place.
                player.release();
            }
        }
    }


    // 将 Player 的状态信息广播出去.
    public void broadcastPlayState(PlayState state) {
        Intent intent = new Intent(musicStateAction);

        // State code and playlist index are always sent; the two flags below are added only when
        // set, as the integer 1.
        intent.putExtra("PLAY_STATE_NAME", state.getState());
        intent.putExtra("PLAY_MUSIC_INDEX", state.getIndex());

        if (state.isStatusChanged()) {
            intent.putExtra("MUSIC_STATUS_CHANGE", 1);
        }
        if (state.isOtherSong()) {
            intent.putExtra("MUSIC_OTHER_SONG", 1);
        }
        // Song data goes in a Bundle only when the state code is not -1 and data exists; the close
        // path passes null, so no song data is sent then.
        if (state.getState() != -1
                && state.getMusicData() != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("MusicData", state.getMusicData());
            intent.putExtra("MusicData", bundle);
        }
        // 4: 已停止
        if (state.getState() != 4) {
            // For state 4 the notification is not redrawn; on the close path stopPlayback removes
            // it right after this broadcast.
            refreshNotification();
        }
        sendBroadcast(intent);
    }

    /**
     * 刷新前台Notification
     */
    public void refreshNotification() {
        // After stopPlayback the manager is null, so late state changes cannot bring the
        // notification back.
        if(null == notificationManager) return;
        // 更新歌曲名字
        updateSongInfo(notification.contentView);
        bindControlIntents(notification.contentView);
        notification.contentView.setImageViewResource(R.id.play_notify_play, isPlaying()?
                R.drawable.ic_pause : R.drawable.ic_play_arrow);
        // Reposting through startForeground with id 1 replaces the shown notification instead of
        // adding a second one.
        startForeground(1, notification);

    }

    /**
     * 停止播放
     */
    public void stopPlayback() {
        if (null != wifiLock && wifiLock.isHeld()) {
            wifiLock.release();
        }
        // This can run more than once (close button, exit, task removal, destroy), and
        // unregistering a receiver that is no longer registered throws.
        try {
            unregisterReceiver(controlReceiver);
            unregisterReceiver(mediaMountReceiver);
        } catch (Exception e) {}

        if(null != notificationManager) {
            // Id 1 matches the id passed to startForeground.
            notificationManager.cancel(1);
            notificationManager = null;
        }

        stopForeground(true);
        // stopSelf ends the started state; a still-bound client keeps the service alive until it
        // unbinds.
        stopSelf();
    }

    /**
     * 接收广播中的命令上一首、下一首，暂停和恢复，和停止播放
     */
    class ControlReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ACTION_PLAYER_CONTROL)) { //内部的事件处理
                handleControlIntent(intent);
            }
        }

        public void handleControlIntent(Intent intent) {

            // A missing status extra yields -2, which falls to the default branch and is ignored.
            int click = intent.getIntExtra("status", -2);

            switch (click) {
                case 3: // next
                    player.playNext();
                    break;
                case 2: // previous
                    player.playPrevious();
                    break;
                case 1: // play / pause
                    player.togglePlayPause();
                    break;
                case -1: // close
                    // A stopped state (4) with the current index and no song data is broadcast
                    // before teardown, so listeners learn of the close first.
                    broadcastPlayState(new PlayState(4, player.getCurrentIndex(), false, false, null));
                    stopPlayback();
                    break;
                default:
                    break;
            }
        }
    }
}
