/*
 * Runs a JDK HttpServer on the loopback address, on a port the system picks, and serves generated
 * bodies by path. It also holds the static helpers the cache and playlist tests share. Each test
 * builds one server, gets addresses from url() and calls stop() at teardown; requests counts every
 * request, and held keeps /held/ responses paused until release(). The statics act on
 * Robolectric's application. waitFor idles the main looper in a polling loop so
 * LocalBroadcastManager deliveries and posted work run, nextStarted drains the shadow's queue of
 * started services, and Recorder registers with LocalBroadcastManager to collect broadcasts.
 * resetStatics has to run before a test builds its service and receivers.
 */
package com.mivorio.dev459376.app963635;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Serves test files on 127.0.0.1, and the little the cache tests share: broadcast recording,
 * waiting on the main looper, picking the services the app started, and a fresh static state.
 * Paths: /audio/N.mp3 (N bytes, audio/mpeg), /held/N.mp3 (the same, but it stops after 3 MiB
 * until release()), /page.html (text/html), anything else 404.
 */
final class CacheTestServer {
    /**
     * P is prepended to recorded action names and to service class names in nextStarted; X is the
     * prefix of every extra key.
     */
    static final String P = "com.mivorio.dev459376.app963635.";
    static final String X = P + "extra.";

    final HttpServer server;
    final AtomicInteger requests = new AtomicInteger();
    /**
     * One-shot: once counted down, every later /held/ response, including ones already waiting,
     * goes straight through.
     */
    final CountDownLatch held = new CountDownLatch(1);
    /**
     * Written on handler threads and read on the test thread, hence volatile; holds the Accept
     * header of the most recent request.
     */
    volatile String lastAccept;

    CacheTestServer() throws IOException {
        // Port 0 lets the system choose a free port, which url() reads back from the bound
        // address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool, so a handler blocked on a held response does not stop other requests from
        // being served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void release() {
        held.countDown();
    }

    void stop() {
        // Releasing first lets blocked handlers finish instead of sitting out their 20-second
        // wait.
        release();
        server.stop(0);
    }

    static byte[] body(int size) {
        // Bytes cycle through 0 to 250, so a shifted or truncated copy fails a byte comparison.
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) {
            b[i] = (byte) (i % 251);
        }
        return b;
    }

    private void handle(HttpExchange ex) throws IOException {
        // Counted before the path is looked at, so 404 answers count too.
        requests.incrementAndGet();
        lastAccept = ex.getRequestHeaders().getFirst("Accept");
        String path = ex.getRequestURI().getPath();
        try (OutputStream out = ex.getResponseBody()) {
            if (path.equals("/page.html")) {
                ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                ex.sendResponseHeaders(200, 6);
                out.write("<html>".getBytes("UTF-8"));
            } else if (path.startsWith("/audio/") || path.startsWith("/held/")) {
                // The size is the number between the last slash and the last dot; /audio/10.mp3
                // gives 10 bytes.
                byte[] b = body(Integer.parseInt(path.substring(path.lastIndexOf('/') + 1, path.lastIndexOf('.'))));
                ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
                ex.sendResponseHeaders(200, b.length);
                // Held paths send only the first 3 << 20 = 3145728 bytes and flush them, so the
                // client sees a partial body while the handler waits.
                int first = path.startsWith("/held/") ? 3 << 20 : b.length;
                out.write(b, 0, first);
                out.flush();
                if (first < b.length) {
                    // Waits at most 20 seconds for release(); after that the rest of the body is
                    // sent anyway.
                    held.await(20, TimeUnit.SECONDS);
                    out.write(b, first, b.length - first);
                }
            } else {
                // A length of -1 means the 404 has no body.
                ex.sendResponseHeaders(404, -1);
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        }
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** A new process: no registered cache maps and no receivers left from other tests (or for them). */
    static void resetStatics() throws Exception {
        // Clears the static cacheMaps, and nulls LocalBroadcastManager's singleton so the next
        // getInstance builds a new one with no receivers registered.
        Field maps = AudioCacheService.class.getDeclaredField("cacheMaps");
        maps.setAccessible(true);
        maps.set(null, null);
        Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
        lbm.setAccessible(true);
        lbm.set(null, null);
    }

    /** Idles the main looper until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A 20-second deadline; fail throws AssertionError, which ends the loop.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Each pass runs pending main-looper work first, which is where local broadcasts are
            // delivered, then checks; the 5 ms sleep gives worker threads time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(5);
        }
    }

    /** The next service start the app made for that class (or with that action); others are dropped. */
    static Intent nextStarted(String classOrAction) {
        Intent intent;
        // getNextStartedService removes each intent as it reads it, so unmatched starts are lost
        // for good and a later call returns the following match.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (classOrAction.equals(intent.getAction())
                    || (intent.getComponent() != null && intent.getComponent().getClassName().equals(P + classOrAction))) {
                return intent;
            }
        }
        return null;
    }

    /** Waits for the app to start that service. */
    static Intent awaitStarted(String classOrAction) throws InterruptedException {
        Intent[] found = new Intent[1];
        // The one-element array lets the lambda pass the matched intent back out.
        waitFor(() -> (found[0] = nextStarted(classOrAction)) != null);
        return found[0];
    }

    /** Starts a service with the intent, as the system does. */
    static <T extends Service> ServiceController<T> start(Class<T> cls, Intent intent) {
        // The first command carries startId 1; later commands go through the returned controller's
        // withIntent with higher ids.
        return Robolectric.buildService(cls, intent).create().startCommand(0, 1);
    }

    /** Waits for the worker thread of a destroyed IntentService to end. */
    static void joinWorker(IntentService service) throws Exception {
        // The worker looper is a private field of IntentService, read by reflection; the join
        // waits up to 20 seconds for its thread to end.
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        ((Looper) looper.get(service)).getThread().join(20000);
    }

    /**
     * Registers itself when constructed, so creating one is enough to start recording; subclasses
     * override onReceive to react instead of storing.
     */
    static class Recorder extends BroadcastReceiver {
        final List<Intent> intents = new ArrayList<>();

        Recorder(String... actions) {
            IntentFilter filter = new IntentFilter();
            for (String a : actions) {
                filter.addAction(P + a);
            }
            // An intent carrying categories matches only a filter that lists them all, so this
            // lets broadcasts sent with CATEGORY_DEFAULT through.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(context()).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            intents.add(intent);
        }

        List<String> actions() {
            List<String> list = new ArrayList<>();
            for (Intent i : intents) {
                // Keeps the text after the last dot, so an intent whose action ends in
                // broadcast.DELETED is listed as DELETED.
                list.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
            }
            return list;
        }

        /**
         * Returns the first recorded intent with that action, or null.
         */
        Intent find(String action) {
            for (Intent i : intents) {
                if (i.getAction().equals(P + action)) {
                    return i;
                }
            }
            return null;
        }

        Intent await(String action) throws InterruptedException {
            waitFor(() -> find(action) != null);
            // waitFor returns nothing, so the match is looked up again.
            return find(action);
        }

        List<String> statuses() {
            List<String> list = new ArrayList<>();
            for (Intent i : intents) {
                if (i.getAction().equals(P + "AudioCache.broadcast.STATUS_CHANGE")) {
                    list.add(i.getStringExtra(X + "STATUS"));
                }
            }
            return list;
        }
    }
}
