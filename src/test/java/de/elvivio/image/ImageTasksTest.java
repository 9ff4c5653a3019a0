/*
 * Checks image loading by ImageUrlTask and ImageTaskCollection against a real HTTP server started
 * on a free loopback port before each test. The server counts requests. It answers 404 for paths
 * beginning with /missing, and otherwise sends a square PNG whose side is the number in the path,
 * so a picture's width tells which URL it came from. Each test executes tasks, which deliver off
 * the test thread, then waits until the RecordingTarget lists fill. The cache test also seeds
 * BitmapMemoryCache under the task's key, so each read and write policy can be told apart by
 * bitmap identity and request count.
 */
package de.elvivio.image;

import static de.drarilia.kinder.GameFlow.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import de.elvivio.widget.BitmapMemoryCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Native graphics make compress and decode do real work, so a decoded picture's width matches the
 * size png() encoded.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageTasksTest {

    private HttpServer server;
    private String base;
    /**
     * JUnit builds a new instance for each test, so the count starts at 0 each time; the cache
     * test relies on that when it asserts that no request was made.
     */
    private final AtomicInteger requests = new AtomicInteger();

    /**
     * A caller's target: keeps every bitmap it is handed (null for none).
     */
    static class RecordingTarget extends SimpleImageTarget {
        /**
         * Kept in delivery order, with a null entry for each failed load, so tests can count
         * deliveries as well as inspect them.
         */
        final List<Bitmap> received = new ArrayList<>();

        @Override
        public void handleImageBitmap(Bitmap bitmap) {
            received.add(bitmap);
        }
    }

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below; backlog 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // A prefix match, so both missing.png and missing-f.png get a 404 without a body.
            if (path.startsWith("/missing")) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                // Keeps only the digits, so /a12.png serves a 12 by 12 picture; every other path
                // must therefore carry a number.
                int size = Integer.parseInt(path.replaceAll("\\D", ""));
                byte[] png = png(size);
                // The known length makes this a fixed-length body that the client reads to its
                // end.
                exchange.sendResponseHeaders(200, png.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(png);
                }
            }
            exchange.close();
        });
        server.start();
        // Ends with a slash, so tests append file names directly.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static byte[] png(int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF2E7D32);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value has no effect and the decoded size stays exact.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void urlTaskLoadsAPictureAndANewerTaskForTheSameTargetWins() throws Exception {
        RecordingTarget target = new RecordingTarget();
        new ImageUrlTask(target, base + "a12.png").execute();
        waitUntil(() -> target.received.size() == 1);
        assertEquals(12, target.received.get(0).getWidth());

        RecordingTarget other = new RecordingTarget();
        ImageTask older = new ImageUrlTask(other, base + "b20.png");
        ImageTask newer = new ImageUrlTask(other, base + "b30.png");
        older.execute();
        newer.execute();
        // Three requests means the older task fetched b20 too, so its result exists and only
        // delivery decides which picture the target keeps.
        waitUntil(() -> requests.get() == 3 && !other.received.isEmpty());
        // The sleep and the looper idle give a late result of the older task time to reach the
        // target before the count is checked.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, other.received.size());
        // Width 30 shows that the newer task's picture was kept even though both downloads ran.
        assertEquals(30, other.received.get(0).getWidth());
    }

    @Test
    public void failedLoadHandsNoPictureAndRefusedConnectionToo() throws Exception {
        RecordingTarget target = new RecordingTarget();
        new ImageUrlTask(target, base + "missing.png").execute();
        waitUntil(() -> target.received.size() == 1);
        // A 404 is delivered as a single null rather than as no call.
        assertNull(target.received.get(0));

        RecordingTarget refused = new RecordingTarget();
        // Stopping the server first makes the next connection fail outright, a different failure
        // path from an HTTP error status.
        server.stop(0);
        new ImageUrlTask(refused, base + "c10.png").execute();
        waitUntil(() -> refused.received.size() == 1);
        assertNull(refused.received.get(0));
    }

    @Test
    public void collectionHandsAllPicturesTogetherOnceEveryTaskDelivered() throws Exception {
        RecordingTarget first = new RecordingTarget();
        RecordingTarget second = new RecordingTarget();
        ImageTaskCollection collection = new ImageTaskCollection();
        collection.add(new ImageUrlTask(first, base + "d15.png"));
        collection.add(new ImageUrlTask(second, base + "d25.png"));
        collection.execute();
        // Waits for both targets; each receives the picture from its own URL, told apart by width.
        waitUntil(() -> !first.received.isEmpty() && !second.received.isEmpty());
        assertEquals(15, first.received.get(0).getWidth());
        assertEquals(25, second.received.get(0).getWidth());

        // Two tasks for one target: the target gets both pictures.
        RecordingTarget shared = new RecordingTarget();
        ImageTaskCollection pair = new ImageTaskCollection();
        pair.add(new ImageUrlTask(shared, base + "f15.png"));
        pair.add(new ImageUrlTask(shared, base + "f25.png"));
        pair.execute();
        // Two deliveries to one target here, unlike the two plain tasks for one target in the
        // first test, where only the newer result arrived.
        waitUntil(() -> shared.received.size() == 2);
    }

    @Test
    public void cachePoliciesDecideWhereThePictureComesFrom() throws Exception {
        String url = base + "e40.png";
        Bitmap cached = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888);
        // The key is the task class name, a slash and the URL; a 3 by 3 bitmap cannot be mistaken
        // for the server's 40 by 40 one.
        BitmapMemoryCache.getInstance().put(ImageUrlTask.class.getName() + "/" + url, cached);

        // Cache only: the cached picture, no request.
        RecordingTarget cacheOnly = new RecordingTarget();
        new ImageUrlTask(cacheOnly, url).setCacheReadPolicy(ImageTask.CacheReadPolicy.CACHE_ONLY).execute();
        waitUntil(() -> !cacheOnly.received.isEmpty());
        assertSame(cached, cacheOnly.received.get(0));
        // Zero requests shows that the cache-only read never reached the server.
        assertEquals(0, requests.get());

        // Stream only, never written: the server's picture, and the cache keeps the old one.
        RecordingTarget streamOnly = new RecordingTarget();
        new ImageUrlTask(streamOnly, url).setCacheReadPolicy(ImageTask.CacheReadPolicy.STREAM_ONLY)
                .setCacheWritePolicy(ImageTask.CacheWritePolicy.NEVER).execute();
        waitUntil(() -> !streamOnly.received.isEmpty());
        assertEquals(1, streamOnly.received.size());
        assertEquals(40, streamOnly.received.get(0).getWidth());
        // The NEVER write policy leaves the seeded bitmap in the cache.
        assertSame(cached, BitmapMemoryCache.getInstance().get(ImageUrlTask.class.getName() + "/" + url));

        // Cache first, then stream: the cached picture at once, then the server's, which is
        // written to the cache.
        RecordingTarget cacheFirst = new RecordingTarget();
        // No policy is set, so the defaults apply, which here mean cache first, then stream, with
        // the downloaded result written back.
        new ImageUrlTask(cacheFirst, url).execute();
        waitUntil(() -> cacheFirst.received.size() == 2);
        assertSame(cached, cacheFirst.received.get(0));
        assertEquals(40, cacheFirst.received.get(1).getWidth());
        // The server's bitmap now replaces the seeded one under the key.
        assertSame(cacheFirst.received.get(1), BitmapMemoryCache.getInstance().get(ImageUrlTask.class.getName() + "/" + url));

        // Stream first, then cache: when the server fails, the cached picture.
        String missing = base + "missing-f.png";
        BitmapMemoryCache.getInstance().put(ImageUrlTask.class.getName() + "/" + missing, cached);
        RecordingTarget streamFirst = new RecordingTarget();
        // The 404 makes the stream read fail, so the task falls back to the cached bitmap.
        new ImageUrlTask(streamFirst, missing).setCacheReadPolicy(ImageTask.CacheReadPolicy.STREAM_FIRST_THEN_CACHE).execute();
        waitUntil(() -> !streamFirst.received.isEmpty());
        // One entry: the failed download is not handed on as a null before the cached picture.
        assertEquals(1, streamFirst.received.size());
        assertSame(cached, streamFirst.received.get(0));
        assertNotNull(cached);
    }
}
