package com.zallenix.bluetoothmeter.okgo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.zallenix.bluetoothmeter.okgo.callback.FileCallback;
import com.zallenix.bluetoothmeter.okgo.callback.StringCallback;
import com.zallenix.bluetoothmeter.okgo.cookie.store.PersistentCookieStore;
import com.zallenix.bluetoothmeter.okgo.model.HttpParams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.Call;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class OkGoTest {

    private HttpServer server;
    private String base;
    /**
     * 300 KiB filled from Random(7) in setUp, so the download holds the same bytes on every run.
     */
    private final byte[] file = new byte[300 * 1024];
    /**
     * Counted down by the /slow handler on arrival, so the cancel test knows the call is in
     * flight.
     */
    private final CountDownLatch slowArrived = new CountDownLatch(1);
    /**
     * Holds the /slow handler for up to 5 s; the test or tearDown releases it.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);

    /** Records what reached the callback, and whether it ran on the main thread. */
    private static class Result extends StringCallback {
        String success, delayed;
        Response errorResponse;
        Exception error;
        /**
         * Starts true and is ANDed on each success, so a single off-main success leaves it false.
         */
        boolean onMain = true;

        @Override
        public void onSuccess(String s, Call call, Response response) {
            success = s;
            onMain &= Looper.getMainLooper().isCurrentThread();
        }

        @Override
        public void onError(Call call, Response response, Exception e) {
            // Calls the superclass first, so StringCallback's own error handling still runs.
            super.onError(call, response, e);
            errorResponse = response;
            error = e;
        }

        @Override
        public void onDelayed(String s, Call call, Response response) {
            super.onDelayed(s, call, response);
            delayed = s;
        }

        /**
         * True after any of the three outcomes; idleUntil waits on it.
         */
        boolean done() {
            return success != null || delayed != null || error != null;
        }
    }

    @Before
    public void setUp() throws Exception {
        // OkGo must be initialised with the application before any request is built.
        OkGo.init(RuntimeEnvironment.getApplication());
        new java.util.Random(7).nextBytes(file);
        // Port 0 lets the system choose a free port, and backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each exchange its own thread, so a blocked /slow handler cannot hold
        // back /echo.
        server.setExecutor(Executors.newCachedThreadPool());
        // answers "METHOD query|body" as it arrived
        server.createContext("/echo", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String query = ex.getRequestURI().getRawQuery();
            // Both parts are URL-decoded, and a missing query becomes "". A GET to /echo?c=1 with
            // appVersion added answers "GET c=1&appVersion=1.0 测试|".
            send(ex, 200, ex.getRequestMethod() + " " + URLDecoder.decode(query == null ? "" : query, "UTF-8")
                    + "|" + URLDecoder.decode(body, "UTF-8"));
        });
        server.createContext("/cookie", ex -> {
            ex.getResponseHeaders().add("Set-Cookie", "sid=s1; Path=/");
            // The body echoes the request's Cookie header; "" + null gives "null" when none was
            // sent.
            send(ex, 200, "" + ex.getRequestHeaders().getFirst("Cookie"));
        });
        server.createContext("/fault", ex -> send(ex, 500, "fault"));
        server.createContext("/expired", ex -> {
            // Status is 200, yet the KEY_EXPIRED header must turn the answer into onDelayed.
            ex.getResponseHeaders().set(StringCallback.KEY_EXPIRED, "1");
            send(ex, 200, "{\"message\":\"key\"}");
        });
        server.createContext("/slow", ex -> {
            slowArrived.countDown();
            try {
                slowRelease.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            send(ex, 200, "late");
        });
        server.createContext("/file", ex -> {
            // The length is sent up front, so the client knows totalSize while downloading.
            ex.sendResponseHeaders(200, file.length);
            ex.getResponseBody().write(file);
            ex.close();
        });
        server.start();
        // Built from the port actually bound.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Released first, so a waiting /slow handler doesn't hold up the stop.
        slowRelease.countDown();
        server.stop(0);
    }

    private static void send(com.sun.net.httpserver.HttpExchange ex, int code, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The length is the UTF-8 byte count, which differs from the character count for non-ASCII
        // text.
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    /** Runs the main looper until the condition holds (or 10 s pass). */
    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 400 rounds of 25 ms, about 10 s; it never fails by itself, so the assertions
        // after it catch a timeout.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void upStringArrivesAsSentAndAnswerReachesOnSuccessOnMainThread() throws Exception {
        Result r = new Result();
        String sent = "A1B2C3 密文 {x}&y=1";
        OkGo.post(base + "/echo?dev").upString(sent).execute(r);
        // Still null right after execute(), so the answer comes later through the looper.
        assertNull(r.success);
        idleUntil(r::done);
        assertEquals("POST dev|" + sent, r.success);
        assertTrue(r.onMain);
    }

    @Test
    public void paramsArriveInGetQueryAndPostForm() throws Exception {
        HttpParams params = new HttpParams();
        params.put("appVersion", "1.0 测试");
        Result get = new Result();
        Result post = new Result();
        OkGo.<String>get(base + "/echo?c=1").params(params).execute(get);
        // The same params go into the query for GET, after the existing c=1, and into the form
        // body for POST.
        OkGo.<String>post(base + "/echo").params(params).execute(post);
        idleUntil(() -> get.done() && post.done());
        assertEquals("GET c=1&appVersion=1.0 测试|", get.success);
        assertEquals("POST |appVersion=1.0 测试", post.success);
    }

    @Test
    public void cookiesComeBackFromStoreMadeAfterRestart() throws Exception {
        // A fresh PersistentCookieStore before each request: the second still sends sid=s1, so the
        // cookie outlives the store instance.
        OkGo.getInstance().setCookieStore(new PersistentCookieStore());
        Result first = new Result();
        OkGo.post(base + "/cookie").execute(first);
        idleUntil(first::done);
        OkGo.getInstance().setCookieStore(new PersistentCookieStore());
        Result second = new Result();
        OkGo.post(base + "/cookie").execute(second);
        idleUntil(second::done);
        assertEquals("null", first.success);
        assertEquals("sid=s1", second.success);
    }

    @Test
    public void errorStatusAndRefusedConnectionReachOnError() throws Exception {
        int closedPort;
        // The socket closes at the end of the block, leaving a port with no listener, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Result fault = new Result();
        Result refused = new Result();
        OkGo.post(base + "/fault").upString("x").execute(fault);
        OkGo.post("http://127.0.0.1:" + closedPort + "/x").execute(refused);
        idleUntil(() -> fault.done() && refused.done());
        assertNull(fault.success);
        // A 500 reaches onError together with its response.
        assertEquals(500, fault.errorResponse.code());
        assertNull(refused.success);
        // A refused connection reaches onError with an IOException.
        assertTrue(refused.error instanceof java.io.IOException);
    }

    @Test
    public void expiredKeyAnswerReachesOnDelayed() throws Exception {
        Result r = new Result();
        OkGo.post(base + "/expired").upString("x").execute(r);
        idleUntil(r::done);
        assertEquals("{\"message\":\"key\"}", r.delayed);
        assertNull(r.success);
    }

    @Test
    public void cancelTagStopsTaggedCall() throws Exception {
        Result r = new Result();
        OkGo.post(base + "/slow").tag("getMeterInfo").upString("x").execute(r);
        // Waits until the request has reached the handler, so cancelTag meets a call in flight.
        assertTrue(slowArrived.await(5, TimeUnit.SECONDS));
        OkGo.getInstance().cancelTag("getMeterInfo");
        slowRelease.countDown();
        Result after = new Result();
        // Once released, another full request is awaited, then a 200 ms pause and one more idle
        // give any late callback of the cancelled call time to arrive.
        OkGo.post(base + "/echo").execute(after);
        idleUntil(after::done);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!r.done());
    }

    @Test
    public void fileCallbackWritesFileAndReportsProgress() throws Exception {
        final File[] got = new File[1];
        final float[] progress = {-1};
        final long[] sizes = new long[2];
        // The callback gets the file name the download is written under.
        OkGo.<File>get(base + "/file").tag(this).execute(new FileCallback("BluetoothMeter.apk") {
            @Override
            public void onSuccess(File f, Call call, Response response) {
                got[0] = f;
            }

            @Override
            public void downloadProgress(long currentSize, long totalSize, float p, long networkSpeed) {
                progress[0] = p;
                sizes[0] = currentSize;
                sizes[1] = totalSize;
            }
        });
        idleUntil(() -> got[0] != null);
        assertEquals("BluetoothMeter.apk", got[0].getName());
        assertArrayEquals(file, Files.readAllBytes(got[0].toPath()));
        // Progress ends at 1 with current and total size both equal to the 307200 bytes sent.
        assertEquals(1f, progress[0], 0f);
        assertArrayEquals(new long[]{file.length, file.length}, sizes);
    }
}
