/*
 * Records heartbeats into a HeartBeatStorage and later drains them into a compressed header
 * string, as a component for the Firebase component container. flushHeartBeatsAsync stores one
 * record of the current time and user agent on the background executor. getHeartBeatsHeader reads
 * and clears all stored records, writes them as JSON, then gzips and URL-safe Base64-encodes the
 * result on the same executor. getHeartBeatCode asks storage whether a global heartbeat is due and
 * records it. Header and flush finish at once with an empty result while the device user is
 * locked, and storing, draining and the due check all synchronize on the controller.
 */
package heartbeat;

import android.content.Context;
import android.util.Base64;
import android.util.Base64OutputStream;

import androidx.core.os.UserManagerCompat;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.annotations.concurrent.Background;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;
import com.google.firebase.components.Qualified;
import com.google.firebase.inject.Provider;
import com.google.firebase.platforminfo.UserAgentPublisher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HeartBeatController implements HeartBeatHeaderProvider, HeartBeatChecker
{
    private final Context context;
    /**
     * In production each get() builds a new HeartBeatStorage for the app's persistence key, rather
     * than returning one shared instance.
     */
    private final Provider<HeartBeatStorage> storageProvider;
    /**
     * Only its size is read: with no registered infos, flushing stores nothing.
     */
    private final Set<HeartBeatInfo> heartBeatInfos;
    /**
     * Background executor on which both storing and header building run.
     */
    private final Executor executor;
    private final Provider<UserAgentPublisher> publisherProvider;


    /**
     * Production path: storage is created on demand from the context and the app's persistence
     * key.
     */
    private HeartBeatController(Context context, String persistenceKey, Set<HeartBeatInfo> heartBeatInfos, Provider<UserAgentPublisher> publisherProvider, Executor executor)
    {
        this(() -> createStorage(context, persistenceKey), heartBeatInfos, executor, publisherProvider, context);
    }

    public static Component<HeartBeatController> getComponent()
    {
        // Executor qualified by @Background, so the container supplies its background executor
        // rather than any Executor.
        Qualified backgroundExecutor = Qualified.qualified(Background.class, Executor.class);
        // Registered under the class and both interfaces, so a request for either interface
        // resolves to this controller.
        return Component
            .builder(HeartBeatController.class, new Class[] {HeartBeatHeaderProvider.class, HeartBeatChecker.class})
            .add(Dependency.required(Context.class))
            .add(Dependency.required(FirebaseApp.class))
            .add(Dependency.setOf(HeartBeatInfo.class))
            .add(Dependency.requiredProvider(UserAgentPublisher.class))
            .add(Dependency.required(backgroundExecutor))
            .factory(container -> create(backgroundExecutor, container))
            .build();
    }

    /**
     * Pulls each declared dependency from the container; the executor is looked up by the same
     * qualified key declared above.
     */
    private static HeartBeatController create(Qualified backgroundExecutor, ComponentContainer container)
    {
        return new HeartBeatController(
            container.get(Context.class),
            container.get(FirebaseApp.class).getPersistenceKey(),
            container.setOf(HeartBeatInfo.class),
            container.getProvider(UserAgentPublisher.class),
            (Executor) container.get(backgroundExecutor));
    }

    private String buildHeartBeatPayload() throws JSONException, IOException
    {
        // Read, clear and serialise run under the lock that storeHeartBeat also takes, so no
        // record can be stored between the read and the clear and then be wiped unsent.
        synchronized (this) {
            HeartBeatStorage storage = storageProvider.get();
            List<HeartBeatRecord> heartBeats = storage.getAllHeartBeats();
            // Clearing comes before encoding, so records read here leave storage even if a later
            // step throws.
            storage.clearHeartBeats();
            JSONArray heartBeatsArray = new JSONArray();
            for (int i = 0; i < heartBeats.size(); i++) {
                HeartBeatRecord heartBeat = heartBeats.get(i);
                JSONObject singleEntry = new JSONObject();
                singleEntry.put("agent", heartBeat.getUserAgent());
                // Each record becomes an object such as {"agent":"a/1","dates":["d1","d2"]}.
                singleEntry.put("dates", new JSONArray(heartBeat.getDates()));
                heartBeatsArray.put(singleEntry);
            }
            JSONObject heartBeatPayload = new JSONObject();
            heartBeatPayload.put("heartbeats", heartBeatsArray);
            // Final shape is {"heartbeats":[...],"version":"2"}.
            heartBeatPayload.put("version", "2");

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Bytes flow through gzip, then Base64 with no padding, no line breaks and URL-safe
            // characters, into the buffer; gzip is closed first, flushing its trailer through
            // Base64 before the buffer is read.
            try (Base64OutputStream base64OutputStream = new Base64OutputStream(bytes, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
                 GZIPOutputStream gzipOutputStream = new GZIPOutputStream(base64OutputStream)) {
                gzipOutputStream.write(heartBeatPayload.toString().getBytes("UTF-8"));
            }
            // Base64 output is ASCII, so reading the buffer as UTF-8 gives the same text.
            return bytes.toString("UTF-8");
        }
    }

    private static HeartBeatStorage createStorage(Context context, String persistenceKey)
    {
        return new HeartBeatStorage(context, persistenceKey);
    }

    private Void storeHeartBeat()
    {
        synchronized (this) {
            // One record per call, taking the wall-clock time and the publisher's user agent at
            // that moment.
            storageProvider.get().storeHeartBeat(System.currentTimeMillis(), publisherProvider.get().getUserAgent());
            return null;
        }
    }

    @Override
    public Task<String> getHeartBeatsHeader()
    {
        // While the user is locked, an empty header is returned without touching storage.
        if (!UserManagerCompat.isUserUnlocked(context)) {
            return Tasks.forResult("");
        }
        // If building throws JSONException or IOException, the returned Task fails with that
        // exception.
        return Tasks.call(executor, () -> buildHeartBeatPayload());
    }

    @Override
    public synchronized HeartBeatResult getHeartBeatCode(String heartBeatTag)
    {
        long now = System.currentTimeMillis();
        HeartBeatStorage storage = storageProvider.get();
        // The tag is not consulted: the result is NONE when storage says no global heartbeat is
        // due at now, otherwise GLOBAL after recording one, so SDK and COMBINED never come from
        // here.
        if (!storage.shouldSendGlobalHeartBeat(now)) {
            return HeartBeatResult.NONE;
        }
        // Check and record run under the method's lock, so concurrent calls on this controller
        // cannot interleave between them.
        storage.recordGlobalHeartBeat();
        return HeartBeatResult.GLOBAL;
    }

    public Task<Void> flushHeartBeatsAsync()
    {
        // With no registered HeartBeatInfo nothing is stored, and the task completes at once with
        // null.
        if (heartBeatInfos.size() <= 0) {
            return Tasks.forResult(null);
        }
        // Storing is also skipped while the user is locked.
        if (!UserManagerCompat.isUserUnlocked(context)) {
            return Tasks.forResult(null);
        }
        return Tasks.call(executor, () -> storeHeartBeat());
    }

    /**
     * Takes the storage provider directly; the private constructor routes here with one that
     * creates storage on each get().
     */
    HeartBeatController(Provider<HeartBeatStorage> storageProvider, Set<HeartBeatInfo> heartBeatInfos, Executor executor, Provider<UserAgentPublisher> publisherProvider, Context context)
    {
        this.storageProvider = storageProvider;
        this.heartBeatInfos = heartBeatInfos;
        this.executor = executor;
        this.publisherProvider = publisherProvider;
        this.context = context;
    }


}
