/*
 * Prepares the phone side for the app's start and its tests. It writes a temporary catalogue
 * (playlist JSON, zero-filled song files sized to their length, lyrics, version and theme JSON,
 * and solid-colour JPEGs), serves it through MusicServer and routes the app's server addresses
 * there. Robolectric's MediaPlayer learns each song's length from its file size. launch registers
 * the play service's binder, opens the launcher activity and waits until the playlist has loaded.
 * run and until then advance the main looper while real network threads work, and stop clears the
 * app's singletons so the next test starts like a new process.
 */
package com.calnerel.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.calnerel.service.MLPlayService;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import playback.IPlayerService;
import playback.PlayerManager;
import server.MusicServer;

/**
 * The phone's part for the start and the tests: the stand-in music server with a small catalogue,
 * the code's server host names sent to it, MediaPlayer's media info from the real files, the play
 * service's binder for bindService, and the launch of the app from its launcher intent.
 */
public class AppHost {
    /** Audio files are taken as 128 kbit/s: 16 bytes a millisecond. */
    static final int BYTES_PER_MS = 16;
    /**
     * Four entries in the order moonlight, spring, river, canon. FavoritesSyncTest.FILES depends
     * on this order. The second song has an empty LRC.
     */
    static final String SONGS = "[{\"App\":\"PianoSong\",\"Title\":\"Moonlight|Beethoven\",\"FileName\":\"moonlight.mp3\",\"LRC\":\"lrc1\"},"
            + "{\"App\":\"PianoSong\",\"Title\":\"Spring Waltz|Chopin\",\"FileName\":\"spring.mp3\",\"LRC\":\"\"},"
            + "{\"App\":\"PianoSong\",\"Title\":\"River Flows|Yiruma\",\"FileName\":\"river.mp3\",\"LRC\":\"lrc3\"},"
            + "{\"App\":\"PianoSong\",\"Title\":\"Canon|Pachelbel\",\"FileName\":\"canon.mp3\",\"LRC\":\"lrc4\"}]";

    /**
     * Root of every file the server serves, and of the paths mediaInfo resolves.
     */
    public final File catalogue;
    public final MusicServer server;
    /**
     * Set by launch; null before that.
     */
    public IPlayerService player;
    public MLPlayService service;
    public ActivityController<PlayerActivity> controller;

    public AppHost() throws IOException {
        catalogue = Files.createTempDirectory("catalogue").toFile();
        write("Product/app/PianoSong/PianoSong_Playlist_en.json", SONGS);
        // The size encodes the length: 40 s gives 40 × 1000 × 16 = 640,000 bytes, and mediaInfo
        // divides this back to 40,000 ms.
        song("moonlight.mp3", 40);
        song("spring.mp3", 30);
        song("river.mp3", 50);
        song("canon.mp3", 45);
        write("Product/app/PianoSong/lrc/lrc1.lrc", "lrc1\n[00:01.00]Moonlight first row\n[00:20.00]Moonlight second row\n[00:35.00]Moonlight last row");
        write("Product/app/PianoSong/lrc/lrc7.lrc", "lrc7\n[00:02.00]Waltz by length\n[00:29.00]Waltz end");
        write("android/versions2020.json", "[{\"App\":\"PianoSong\",\"AppID\":\"com.minyue.pianosong\",\"Version\":\"1\",\"NewURL\":\"http://www.musicserver.example/app.apk\"}]");
        write("playerbgimages/Theme.json", "[{\"Name\":\"Forest\",\"Theme\":\"forest\",\"Images\":\"forest1.jpg|forest2.jpg\"},"
                + "{\"Name\":\"Sea\",\"Theme\":\"sea\",\"Images\":\"sea1.jpg|sea2.jpg\"},"
                + "{\"Name\":\"Snow\",\"Theme\":\"snow\",\"Images\":\"snow1.jpg\"}]");
        // Each name gets both a full-size image and a thumbnail.
        String[] images = {"L_FGXZ_01", "L_FGXZ_02", "L_FGXZ_03", "L_FGXZ_04", "L_FGXZ_05", "forest1", "forest2", "sea1", "sea2", "snow1"};
        for (int i = 0; i < images.length; i++) {
            // The hue steps by a tenth per image, so every image has its own colour; for example i
            // = 5 gives hue 0.5.
            Color color = Color.getHSBColor(i / 10f, 0.6f, 0.7f);
            // The full image is 90×160. The thumbnail is 30×40, placed in the _t folder with a _t
            // suffix.
            write("playerbgimages/" + images[i] + ".jpg", jpeg(color, 90, 160));
            write("playerbgimages_t/" + images[i] + "_t.jpg", jpeg(color, 30, 40));
        }
        server = MusicServer.start(catalogue);
        server.route("http://www.musicserver.example/", "http://backup.musicserver.example/", "https://www.musicserver.example/");
        // The provider is static, so mediaInfo finds the catalogue through the current field.
        ShadowMediaPlayer.setMediaInfoProvider(AppHost::mediaInfo);
    }

    public void write(String path, String text) throws IOException {
        write(path, text.getBytes(StandardCharsets.UTF_8));
    }

    public void write(String path, byte[] data) throws IOException {
        File file = new File(catalogue, path);
        // Creates the nested folders the path names.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    void song(String fileName, int seconds) throws IOException {
        // The bytes are all zero; only the length matters.
        write("Product/app/PianoSong/mp3/" + fileName, new byte[seconds * 1000 * BYTES_PER_MS]);
    }

    static byte[] jpeg(Color color, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) for (int y = 0; y < height; y++) image.setRGB(x, y, color.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** The length of the file behind the data source, local or on the stand-in server. */
    static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        String path;
        try {
            // The path is read from DataSource's private field by reflection; if that field is
            // missing, this fails with IllegalStateException.
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            path = (String) field.get(source);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        File file = path.startsWith("http") ? new File(current.catalogue, path.replaceFirst("^https?://[^/]+/", "")) : new File(path);
        // The duration is bytes / 16 ms, and 200 ms is how long prepare takes. A missing file has
        // length 0, so its duration is 0.
        return new ShadowMediaPlayer.MediaInfo((int) (file.length() / BYTES_PER_MS), 200);
    }

    /**
     * Set by launch; mediaInfo needs it before any http source is prepared.
     */
    static AppHost current;

    /** Starts the app as Android would: the play service is there to bind, then the launcher activity. */
    public PlayerActivity launch() {
        current = this;
        Application app = RuntimeEnvironment.getApplication();
        // The service is created and its binder registered before the activity starts, so
        // PlayerManager's bindService connects to this very instance.
        service = Robolectric.setupService(MLPlayService.class);
        IBinder binder = service.onBind(new Intent(app, MLPlayService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MLPlayService.class), binder);
        player = IPlayerService.Stub.asInterface(binder);
        // Frames come at the looper's own pace: a view that keeps redrawing does not push its clock on.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        // The phone keeps the connectivity broadcast sticky: a receiver registered for it gets it at once.
        app.sendStickyBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup takes the activity through create, start, resume and becoming visible.
        controller = Robolectric.buildActivity(PlayerActivity.class, launcher).setup();
        // The app plays its saved list's first song until the fetched playlist comes. The looper's
        // clock creeps till then (frames lift the view's sync barrier), under the 200 ms a song
        // takes to prepare, so that song is never played (nor put in the history) however slow the
        // network threads are this time.
        for (int i = 0; i < 150 && !AppState.getInstance().playlistLoaded; i++) {
            // Each round moves the looper 1 ms and sleeps 10 ms of real time. With at most 150
            // rounds, the looper gains at most 150 ms, which stays under the 200 ms prepare delay.
            // The loop stops early once playlistLoaded is set.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return controller.get();
    }

    /** Runs the main looper for ms of its time while the network threads answer. */
    public static void run(long ms) {
        // ms is rounded up to whole 100 ms steps: run(150) advances 200 ms.
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                // The real sleep gives network threads time to post their results to the looper.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Network and file threads work in real time: the looper runs until done holds, for at most ms. */
    public static void until(BooleanSupplier done, long ms) {
        // done is checked before each 100 ms step, so until(done, 250) runs at most 300 ms and
        // stops as soon as done holds.
        for (long t = 0; t < ms && !done.getAsBoolean(); t += 100) run(100);
    }

    /** The app's singletons outlive a test in Robolectric's sandbox: a new process starts with none. */
    public void stop() throws ReflectiveOperationException {
        server.stop();
        com.bumptech.glide.Glide.tearDown(); // its memory cache would hand the next test images without loading them
        // The request queue is stopped and its static field set to null by reflection.
        AppExtend.getRequestQueue().stop();
        Field queue = AppExtend.class.getDeclaredField("requestQueue");
        queue.setAccessible(true);
        queue.set(null, null);
        // A new process starts with a new activity tracker.
        Application app = RuntimeEnvironment.getApplication();
        // The old lifecycle tracker is swapped for a new one, so activities from this test are not
        // counted in the next.
        app.unregisterActivityLifecycleCallbacks(AppExtend.lifecycle);
        AppExtend.lifecycle = new AppExtend.Lifecycle();
        app.registerActivityLifecycleCallbacks(AppExtend.lifecycle);
        // Each static field of AppState or PlayerManager whose type is the class itself, that is
        // its singleton, is set to null.
        for (Class<?> type : new Class<?>[]{AppState.class, PlayerManager.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() == type && java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }
}
