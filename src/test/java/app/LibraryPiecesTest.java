/*
 * Robolectric tests that drive each small library class through one public call and check what can
 * be seen afterwards: a logger that queues events until it has a delegate, a three-part cache key,
 * sequence helpers, lifecycle callbacks that turn activity events into binder transactions, a
 * parcel round trip, an asset loader reading from a zip built on disk, and a few one-call helpers.
 * Each test builds its own objects. The only state shared across tests is the application's
 * lifecycle registration, which the lifecycle test undoes before asserting. Tests that hand work
 * to another thread wait for it before checking: a submitted no-op, awaitTermination or waitFor.
 */
package app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static tr.com.qualavik.cutcut.live.Studio.waitFor;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.*;
import android.view.Choreographer;

import java.io.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.zip.*;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.sequences.SequencesKt;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.slf4j.event.SubstituteLoggingEvent;

import app.cachekey.CacheKey;
import app.collections.IterableWrapper;
import app.collections.ListUtils;
import app.common.QueueLogSink;
import app.holder.SlotArrays;
import app.keys.SecondaryKey;
import app.lifecycle.*;
import app.logging.DelegatingLogger;
import app.logging.NopLogger;
import app.parcel.ParcelableItem;
import app.service.*;
import app.version.VersionProvider;
import app.window.WindowUtils;

/** Each library piece through its own public call. */
@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {

    /**
     * A fresh directory for each test; the asset test writes its apk here and also hands the root
     * to the loader.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void loggerQueuesUntilDelegateIsSetThenDelegatesOrDiscards() {
        LinkedBlockingQueue queue = new LinkedBlockingQueue();
        // With false as the second argument the logger keeps events; the same queue is reused
        // below to show that later loggers add nothing to it.
        DelegatingLogger logger = new DelegatingLogger(queue, false);
        // With no delegate set, each call becomes a SubstituteLoggingEvent in the queue, carrying
        // the message and DelegatingLogger's class name as the logger name.
        logger.log("a");
        logger.log("b");
        assertEquals(2, queue.size());
        SubstituteLoggingEvent first = (SubstituteLoggingEvent) queue.peek();
        assertEquals("a", first.getMessage());
        assertEquals(DelegatingLogger.class.getName(), first.getLoggerName());

        List<String> got = new ArrayList<>();
        // Once a delegate is set, messages go straight to it, so "c" reaches the list and the
        // queue stays at the two earlier events.
        logger.delegate = got::add;
        logger.log("c");
        assertEquals(Arrays.asList("c"), got);
        assertEquals(2, queue.size());
        assertFalse(logger.hasLogMethod());

        // With true as the second argument the logger drops messages, and NopLogger does too, so
        // the queue still holds 2.
        DelegatingLogger nop = new DelegatingLogger(queue, true);
        nop.log("d");
        NopLogger.INSTANCE.log("e");
        assertEquals(2, queue.size());
    }

    @Test
    public void cacheKeyEqualsAndHashesByItsThreeParts() {
        QueueLogSink sink = new QueueLogSink(23);
        SecondaryKey secondary = new SecondaryKey();
        // The third part is built with new String below, so key equality compares that part by
        // value, not by identity.
        CacheKey key = new CacheKey(sink, secondary, "scene");
        CacheKey same = new CacheKey(sink, secondary, new String("scene"));
        assertEquals(key, same);
        assertEquals(key.hashCode(), same.hashCode());
        // Keys whose three parts are all null are equal, so equality copes with null parts.
        assertEquals(new CacheKey(null, null, null), new CacheKey(null, null, null));
        assertNotEquals(key, new CacheKey(sink, secondary, "other"));
        // A second sink built with the same 23 does not make an equal key, so that part does not
        // match on its constructor argument; the same holds for a new SecondaryKey.
        assertNotEquals(key, new CacheKey(new QueueLogSink(23), secondary, "scene"));
        assertNotEquals(key, new CacheKey(sink, new SecondaryKey(), "scene"));
    }

    @Test
    public void listUtilsAndIterableWrapperWalkASequence() {
        // Covers zero, one and several elements; order is kept.
        assertTrue(ListUtils.toList(SequencesKt.emptySequence()).isEmpty());
        assertEquals(Arrays.asList("a"), ListUtils.toList(SequencesKt.sequenceOf("a")));
        assertEquals(Arrays.asList("a", "b", "c"), ListUtils.toList(SequencesKt.sequenceOf("a", "b", "c")));

        IterableWrapper wrapper = new IterableWrapper(SequencesKt.sequenceOf(1, 2));
        // Two passes over one wrapper both yield 1, 2, so each iteration starts again from the
        // sequence's beginning.
        for (int pass = 0; pass < 2; pass++) {
            List<Object> seen = new ArrayList<>();
            for (Object o : wrapper) seen.add(o);
            assertEquals(Arrays.asList(1, 2), seen);
        }
    }

    @Test
    public void activityEventsReachTheMeasurementServiceAsTransactions() throws Exception {
        EventHost host = new EventHost();
        LifecycleCallbacks callbacks = new LifecycleCallbacks(host);
        // Registered on the application, so the activity built below reports every lifecycle step
        // to the host.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(callbacks);
        // Lower bound for the transaction timestamps; each must lie between this and the moment it
        // is checked, and must not fall below the previous one.
        long before = System.currentTimeMillis();
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        controller.pause().stop().destroy();
        // Unregistered before asserting, so later tests' activities add no transactions to this
        // host.
        RuntimeEnvironment.getApplication().unregisterActivityLifecycleCallbacks(callbacks);
        // Waits up to 5 s for a no-op on the host's worker; the test relies on the worker running
        // the earlier event tasks before it.
        host.worker.submit(() -> { }).get(5, TimeUnit.SECONDS);

        // The host's default service is a ServiceProxy whose remote end is a LocalService that
        // records each transaction with its code, activity and time.
        ServiceProxy.LocalService service = (ServiceProxy.LocalService) ((ServiceProxy) host.service).remote;
        List<Integer> codes = new ArrayList<>();
        long last = before;
        for (ServiceProxy.Transaction t : service.transactions) {
            codes.add(t.code);
            assertSame(controller.get(), t.activity);
            assertTrue(t.timestamp >= last && t.timestamp <= System.currentTimeMillis());
            last = t.timestamp;
        }
        // created, started, resumed, paused, stopped, destroyed
        assertEquals(Arrays.asList(27, 25, 30, 29, 26, 28), codes);
    }

    @Test
    public void saveStateTakesTheServiceAnswerAndWaitsAtMost50Ms() throws Exception {
        EventHost host = new EventHost();
        LifecycleCallbacks callbacks = new LifecycleCallbacks(host);
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // a measurement service that answers the save-state call with a bundle
        host.service = new ServiceProxy(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                data.enforceInterface(ServiceProxy.DESCRIPTOR);
                data.readStrongBinder();
                Bundle saved = new Bundle();
                saved.putString("measured", "yes");
                ((BundleHolder) data.readStrongBinder()).send(saved);
                reply.writeNoException();
                return true;
            }
        });
        Bundle out = new Bundle();
        // The callback copies what the service sent into the activity's bundle, so "measured"
        // shows up here.
        callbacks.onActivitySaveInstanceState(activity, out);
        assertEquals("yes", out.getString("measured"));

        // the service's thread is busy: the callback gives up after 50 ms and leaves the bundle as is
        CountDownLatch release = new CountDownLatch(1);
        // Occupies the host's task queue for up to 3 s, so the save-state request cannot be
        // answered in time.
        host.enqueue(new TaskBase(host, false) {
            @Override
            public void execute() {
                try {
                    release.await(3, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
        });
        Bundle late = new Bundle();
        long start = System.nanoTime();
        callbacks.onActivitySaveInstanceState(activity, late);
        long tookMs = (System.nanoTime() - start) / 1_000_000;
        // Released before the assertions so the blocked task ends even if they fail.
        release.countDown();
        // At least 45 ms allows for timer rounding under the 50 ms wait; under 1000 ms shows the
        // call did not wait for the 3 s task.
        assertTrue("took " + tookMs + " ms", tookMs >= 45 && tookMs < 1000);
        assertTrue(late.isEmpty());
    }

    @Test
    public void parcelableItemIsWrittenAndReadBackThroughItsCreator() {
        Parcel parcel = Parcel.obtain();
        // Each item is written with its class, then read back in the same order after rewinding to
        // position 0; a null name and a negative count survive the round trip.
        parcel.writeParcelable(new ParcelableItem("Sahne 1", 7), 0);
        parcel.writeParcelable(new ParcelableItem(null, -3), 0);
        parcel.setDataPosition(0);
        ParcelableItem first = parcel.readParcelable(getClass().getClassLoader(), ParcelableItem.class);
        ParcelableItem second = parcel.readParcelable(getClass().getClassLoader(), ParcelableItem.class);
        parcel.recycle();
        assertEquals("Sahne 1", first.name);
        assertEquals(7, first.count);
        assertNull(second.name);
        assertEquals(-3, second.count);
    }

    @Test
    public void assetStreamLoaderOpensStoredAssetsAndReportsOnItsExecutor() throws Exception {
        byte[] profile = {'p', 'r', 'o', 0, 1, 2};
        File apk = tmp.newFile("app.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            ZipEntry stored = new ZipEntry("assets/dexopt/baseline.prof");
            // A STORED entry must have its size and CRC set before it is written, since
            // ZipOutputStream does not compute them for uncompressed entries.
            stored.setMethod(ZipEntry.STORED);
            stored.setSize(profile.length);
            CRC32 crc = new CRC32();
            crc.update(profile);
            stored.setCrc(crc.getValue());
            zip.putNextEntry(stored);
            zip.write(profile);
            // Left at the default, deflated method, so this entry is compressed inside the apk.
            zip.putNextEntry(new ZipEntry("assets/dexopt/baseline.profm"));
            zip.write(new byte[256]);
        }
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        int[] compressed = {0};
        List<String> results = new ArrayList<>();
        AudioCapture listener = new AudioCapture() {
            @Override
            public void onAssetCompressed() {
                compressed[0]++;
            }

            @Override
            public void onResult(int code, Object data) {
                results.add(code + " " + data + " " + Thread.currentThread().getName());
            }
        };
        // The thread is named "profile" so the result line shows which thread delivered onResult.
        ExecutorService executor = Executors.newSingleThreadExecutor(r -> new Thread(r, "profile"));
        AssetStreamLoader loader = new AssetStreamLoader(assets, executor, listener, "dexopt/baseline.prof", tmp.getRoot());

        // (not closed: closing a descriptor needs java.io opened to the test's module)
        FileInputStream in = loader.openAssetStream(assets, "dexopt/baseline.prof");
        assertArrayEquals(profile, in.readAllBytes());
        // A missing asset gives null without counting as compressed; the compressed .profm entry
        // also gives null but calls onAssetCompressed once.
        assertNull(loader.openAssetStream(assets, "dexopt/missing.prof"));
        assertEquals(0, compressed[0]);
        assertNull(loader.openAssetStream(assets, "dexopt/baseline.profm"));
        assertEquals(1, compressed[0]);

        // The result is delivered on the executor; shutdown plus awaitTermination makes sure it
        // has run before the list is checked.
        loader.submit(7, "written");
        executor.shutdown();
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("7 written profile"), results);
    }

    @Test
    public void telemetryUploaderModes0And1StartTheProfileWriter() throws Exception {
        ShadowLog.clear();
        // Mode 1 logs once under the ProfileInstaller tag before run returns; mode 0 starts the
        // writer elsewhere, hence the waitFor before the count reaches 2.
        new TelemetryUploader(RuntimeEnvironment.getApplication(), 1).run();
        assertEquals(1, ShadowLog.getLogsForTag("ProfileInstaller").size());
        new TelemetryUploader(RuntimeEnvironment.getApplication(), 0).run();
        waitFor("profile writer", () -> ShadowLog.getLogsForTag("ProfileInstaller").size() >= 2);
        assertEquals(2, ShadowLog.getLogsForTag("ProfileInstaller").size());
    }

    @Test
    public void frameForwarderRunsItsActionOnTheFrame() {
        int[] runs = {0};
        Choreographer.getInstance().postFrameCallback(new FrameForwarder(() -> runs[0]++));
        // Idling the main looper runs the pending frame, and the forwarder runs its action exactly
        // once.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, runs[0]);
    }

    @Test
    public void versionWindowAndSlotArrays() {
        assertEquals(35, VersionProvider.INSTANCE.getVersion());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Passing false turns off decorFitsSystemWindows on the window.
        WindowUtils.fitSystemWindows(activity.getWindow(), false);
        assertFalse(activity.getWindow().decorFitsSystemWindows());

        // Both arrays take their length from the first argument; the values start out all null.
        SlotArrays slots = new SlotArrays(3, EmptyCoroutineContext.INSTANCE);
        assertArrayEquals(new Object[3], slots.values);
        assertEquals(3, slots.handlers.length);
    }
}
