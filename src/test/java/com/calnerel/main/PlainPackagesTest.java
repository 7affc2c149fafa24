/*
 * Calls the heartbeat, Glide transcoder, sequence and Volley packages directly, the way their own
 * callers would. For heartbeat, build acts as the host framework's dependency container: it checks
 * every lookup against the dependencies HeartBeatController's component declares, and heartbeats
 * decodes the header the controller returns. The sequence test checks laziness and single use. The
 * Volley test starts an AppHost so requests reach its server, and Answers advances the clock until
 * a callback arrives.
 */
package com.calnerel.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import com.android.volley.VolleyError;
import com.bumptech.glide.gifdecoder.GifHeaderParser;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.bumptech.glide.load.resource.SimpleResource;
import com.bumptech.glide.load.resource.UnitTransformation;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.load.resource.gif.GifBitmapProvider;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.load.resource.transcode.BitmapBytesTranscoder;
import com.bumptech.glide.load.resource.transcode.GifDrawableBytesTranscoder;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.annotations.concurrent.Background;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;
import com.google.firebase.components.Qualified;
import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;
import com.google.firebase.platforminfo.UserAgentPublisher;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.sequences.SequenceBuildersKt;
import app.sequences.SequenceOpsKt;
import glide.transcode.BitmapDrawableTranscoder;
import glide.transcode.DrawableBytesTranscoder;
import heartbeat.HeartBeatChecker;
import heartbeat.HeartBeatController;
import heartbeat.HeartBeatHeaderProvider;
import heartbeat.HeartBeatInfo;
import kotlin.sequences.Sequence;
import network.NetworkCallbacks;
import network.VolleyRequests;

/**
 * The public calls of the plain packages as a caller makes them: heartbeat (with the test as the
 * host framework), the Glide transcoders, the sequences and the Volley requests.
 */
@RunWith(RobolectricTestRunner.class)
public class PlainPackagesTest {
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Polls every 5 ms until the task completes, with no time limit, then returns getResult, which
     * throws if the task failed.
     */
    static <T> T await(Task<T> task) throws InterruptedException {
        while (!task.isComplete()) Thread.sleep(5);
        return task.getResult();
    }

    /** The host framework's part: a container that hands the factory only what the component declares. */
    static HeartBeatController build(Map<Qualified<?>, Object> registered, Set<HeartBeatInfo> infos) {
        Component<HeartBeatController> component = HeartBeatController.getComponent();
        assertEquals(Set.of(Qualified.unqualified(HeartBeatController.class), Qualified.unqualified(HeartBeatHeaderProvider.class),
                Qualified.unqualified(HeartBeatChecker.class)), component.getProvidedInterfaces());
        // Keyed by interface, and toMap throws on a duplicate key. The registered keys must equal
        // these, so an extra or missing dependency fails at once.
        Map<Qualified<?>, Dependency> declared = component.getDependencies().stream().collect(Collectors.toMap(Dependency::getInterface, d -> d));
        assertEquals(registered.keySet(), declared.keySet());
        return component.getFactory().create(new ComponentContainer() {
            // Each lookup must match its declaration in kind, set or single, and direct or through
            // a provider. An undeclared name finds no dependency and fails on the null.
            Object resolve(Qualified<?> name, boolean set, boolean direct) {
                Dependency dependency = declared.get(name);
                assertEquals(name.toString(), set, dependency.isSet());
                assertEquals(name.toString(), direct, dependency.isDirectInjection());
                return registered.get(name);
            }

            @SuppressWarnings("unchecked")
            public <T> T get(Qualified<T> name) {
                return (T) resolve(name, false, true);
            }

            @SuppressWarnings("unchecked")
            public <T> Provider<T> getProvider(Qualified<T> name) {
                Object instance = resolve(name, false, false);
                // The instance is resolved at once, so the provider hands back that same object
                // every time.
                return () -> (T) instance;
            }

            @SuppressWarnings("unchecked")
            public <T> Set<T> setOf(Qualified<T> name) {
                resolve(name, true, true);
                // After checking that the name is a declared set dependency, infos is returned
                // whatever the name.
                return (Set<T>) infos;
            }

            public <T> Deferred<T> getDeferred(Qualified<T> name) {
                // Deferred and set-provider lookups throw, so a passing test shows the factory
                // never uses them.
                throw new UnsupportedOperationException(name.toString());
            }

            public <T> Provider<Set<T>> setOfProvider(Qualified<T> name) {
                throw new UnsupportedOperationException(name.toString());
            }
        });
    }

    static JSONArray heartbeats(String header) throws Exception {
        // The header is URL-safe base64, without padding or line wraps, over gzip-compressed UTF-8
        // JSON that holds version "2" and a heartbeats array.
        byte[] gzip = Base64.decode(header, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(gzip))) {
            JSONObject payload = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            assertEquals("2", payload.getString("version"));
            return payload.getJSONArray("heartbeats");
        }
    }

    @Test
    public void heartbeatsAreStoredDailyAndSentOnceInTheHeader() throws Exception {
        ExecutorService background = Executors.newSingleThreadExecutor();
        Map<Qualified<?>, Object> registered = new HashMap<>();
        registered.put(Qualified.unqualified(Context.class), app);
        registered.put(Qualified.unqualified(FirebaseApp.class), FirebaseApp.initializeApp(app));
        // HeartBeatInfo is declared but mapped to null, because its set lookup answers with infos
        // instead.
        registered.put(Qualified.unqualified(HeartBeatInfo.class), null);
        // Each stored heartbeat carries this string as its agent.
        registered.put(Qualified.unqualified(UserAgentPublisher.class), (UserAgentPublisher) () -> "pianosong/1.0");
        // Background work runs on the single-thread executor, which is shut down at the end.
        registered.put(Qualified.qualified(Background.class, Executor.class), background);
        HeartBeatController controller = build(registered, Set.of(new HeartBeatInfo() {}));

        // The first code for a key is GLOBAL, and a second request the same day gets NONE.
        assertEquals(HeartBeatChecker.HeartBeatResult.GLOBAL, controller.getHeartBeatCode("fire-app"));
        assertEquals(HeartBeatChecker.HeartBeatResult.NONE, controller.getHeartBeatCode("fire-app"));

        // Flushing twice on one day still stores a single heartbeat.
        await(controller.flushHeartBeatsAsync());
        await(controller.flushHeartBeatsAsync());
        JSONArray sent = heartbeats(await(controller.getHeartBeatsHeader()));
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        // One entry, dated today in UTC.
        assertEquals(1, sent.length());
        assertEquals("pianosong/1.0", sent.getJSONObject(0).getString("agent"));
        assertEquals(new JSONArray(List.of(day.format(new Date()))).toString(), sent.getJSONObject(0).getJSONArray("dates").toString());
        // Reading the header clears what was stored, so a second read is empty.
        assertEquals(0, heartbeats(await(controller.getHeartBeatsHeader())).length());

        // Without a registered HeartBeatInfo nothing is stored.
        HeartBeatController unregistered = build(registered, Set.of());
        await(unregistered.flushHeartBeatsAsync());
        assertEquals(0, heartbeats(await(unregistered.getHeartBeatsHeader())).length());
        background.shutdown();
    }

    @Test
    public void transcodersWrapAndEncodeGlidesResources() throws Exception {
        BitmapPool pool = new BitmapPoolAdapter();
        Bitmap bitmap = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        BitmapDrawable drawable = new BitmapDrawableTranscoder(app.getResources()).transcode(BitmapResource.obtain(bitmap, pool), new Options()).get();
        // The drawable wraps the same bitmap object, not a copy.
        assertSame(bitmap, drawable.getBitmap());

        // ImageIO writes a real 6×4 GIF, so the decoder and the GifDrawable parse actual data.
        BufferedImage image = new BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream gif = new ByteArrayOutputStream();
        ImageIO.write(image, "gif", gif);
        StandardGifDecoder decoder = new StandardGifDecoder(new GifBitmapProvider(pool),
                new GifHeaderParser().setData(gif.toByteArray()).parseHeader(), ByteBuffer.wrap(gif.toByteArray()));
        GifDrawable gifDrawable = new GifDrawable(app, decoder, UnitTransformation.get(), 6, 4, Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888));

        // Bitmap drawables are encoded through BitmapBytesTranscoder and decode back to 30×20. GIF
        // drawables yield the decoder's original bytes, and any other drawable, such as
        // ColorDrawable, gives null.
        DrawableBytesTranscoder bytes = new DrawableBytesTranscoder(pool, new BitmapBytesTranscoder(), new GifDrawableBytesTranscoder());
        byte[] jpeg = bytes.transcode(new SimpleResource<Drawable>(drawable), new Options()).get();
        Bitmap decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(30, decoded.getWidth());
        assertEquals(20, decoded.getHeight());
        assertArrayEquals(gif.toByteArray(), bytes.transcode(new SimpleResource<Drawable>(gifDrawable), new Options()).get());
        assertNull(bytes.transcode(new SimpleResource<Drawable>(new ColorDrawable(0)), new Options()));
    }

    @Test
    public void sequencesWalkOnceMapLazilyAndCopy() {
        List<Integer> source = new ArrayList<>(List.of(1, 2, 3));
        // A sequence over an iterator can be walked once. A second walk throws
        // IllegalStateException.
        Sequence<Integer> once = SequenceBuildersKt.asSequence(source.iterator());
        assertEquals(List.of(1, 2, 3), SequenceOpsKt.toList(once));
        assertThrows(IllegalStateException.class, () -> SequenceOpsKt.toList(once));

        int[] calls = {0};
        // The map is lazy: nothing runs until toList, and then once per element.
        Sequence<Integer> doubled = SequenceOpsKt.map(source::iterator, x -> {
            calls[0]++;
            return x * 2;
        });
        assertEquals(0, calls[0]);
        List<Integer> list = SequenceOpsKt.toList(doubled);
        assertEquals(List.of(2, 4, 6), list);
        assertEquals(3, calls[0]);

        // The list from toList is independent, so adding to the source and to the mutable copy
        // leaves it unchanged. doubled rereads the source, so toCollection adds 2, 4, 6 and 8
        // after the existing 0.
        List<Integer> mutable = SequenceOpsKt.toMutableList(doubled);
        source.add(4);
        mutable.add(10);
        assertEquals(List.of(2, 4, 6), list);
        assertEquals(List.of(2, 4, 6, 10), mutable);
        Set<Integer> destination = new LinkedHashSet<>(List.of(0));
        assertSame(destination, SequenceOpsKt.toCollection(doubled, destination));
        assertEquals(List.of(0, 2, 4, 6, 8), new ArrayList<>(destination));
    }

    /** Collects what Volley hands the callbacks. */
    static class Answers extends NetworkCallbacks {
        /**
         * Each callback's value lands here in arrival order.
         */
        final List<Object> got = new ArrayList<>();

        Answers() {
            super(RuntimeEnvironment.getApplication());
        }

        public void handleError(VolleyError error) {
            got.add(error);
        }

        public void handleResponse(Object response) {
            got.add(response);
        }

        Object answer() {
            // Runs the clock in 100 ms steps, at most 100 times (10 s), until something arrives.
            // Exactly one answer must come.
            for (int i = 0; i < 100 && got.isEmpty(); i++) AppHost.run(100);
            assertEquals(1, got.size());
            return got.get(0);
        }
    }

    @Test
    public void volleyRequestsReachTheServer() throws Exception {
        AppHost host = new AppHost();
        try {
            String base = "http://www.musicserver.example/";
            host.write("news/today.json", "今日推荐：月光奏鸣曲 — Moonlight");
            host.write("news/old.json", "old");
            Answers older = new Answers();
            Answers newer = new Answers();
            // Both requests use the tag "news". Only the later one answers, and the earlier gets
            // nothing within 500 ms.
            VolleyRequests.requestGet(app, base + "news/old.json", "news", older);
            VolleyRequests.requestGet(app, base + "news/today.json", "news", newer);
            assertEquals("今日推荐：月光奏鸣曲 — Moonlight", newer.answer());
            AppHost.run(500);
            assertTrue(older.got.isEmpty());

            Map<String, String> form = Map.of("Email", "li@example.com", "Password", "钢琴123");
            Answers register = new Answers();
            // PUT registers a user from the form, and the Result echoes the password.
            VolleyRequests.requestPut(app, base + "music_api/api/Users", "users", form, register);
            JSONObject user = new JSONObject((String) register.answer()).getJSONObject("Result");
            assertEquals("钢琴123", user.getString("Password"));
            Answers login = new Answers();
            // POST with the same form logs that user in and returns the same ID.
            VolleyRequests.requestPost(app, base + "music_api/api/Users", "users", form, login);
            assertEquals(user.getInt("ID"), new JSONObject((String) login.answer()).getJSONObject("Result").getInt("ID"));

            JSONArray songs = new JSONArray().put(new JSONObject().put("FileName", "moonlight.mp3").put("FavType", 2).put("UserID", user.getInt("ID")));
            Answers upload = new Answers();
            // The JSON array is sent as the body, and the answer arrives as a JSONObject rather
            // than a String.
            VolleyRequests.requestJsonPost(app, base + "music_api/api/Favorites?ID=" + user.getInt("ID"), songs, upload);
            JSONArray stored = ((JSONObject) upload.answer()).getJSONArray("Result");
            assertEquals("moonlight.mp3", stored.getJSONObject(0).getString("FileName"));
        } finally {
            // The host is stopped in finally, so its server shuts down even when an assertion
            // fails.
            host.stop();
        }
    }
}
