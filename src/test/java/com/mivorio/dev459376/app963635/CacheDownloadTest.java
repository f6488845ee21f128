/*
 * Starts FileDownloader with the intent extras AudioCacheService gives it, against a local
 * CacheTestServer, then checks the recorded broadcasts in order, the bytes written, leftover files
 * and the request the server saw. CacheTestServer's statics are reset before and after each test,
 * start runs the service with an intent, and the tests wait on a given broadcast with await or on
 * a condition with waitFor before checking anything. Error cases start from a complete request and
 * change or remove one extra.
 */
package com.mivorio.dev459376.app963635;

import static com.mivorio.dev459376.app963635.CacheTestServer.X;
import static com.mivorio.dev459376.app963635.CacheTestServer.context;
import static com.mivorio.dev459376.app963635.CacheTestServer.joinWorker;
import static com.mivorio.dev459376.app963635.CacheTestServer.start;
import static com.mivorio.dev459376.app963635.CacheTestServer.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

/** FileDownloader as AudioCacheService starts it. */
@RunWith(RobolectricTestRunner.class)
public class CacheDownloadTest {
    private CacheTestServer server;
    private CacheTestServer.Recorder recorder;

    @Before
    public void setUp() throws Exception {
        CacheTestServer.resetStatics();
        server = new CacheTestServer();
        recorder = new CacheTestServer.Recorder("FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR");
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        CacheTestServer.resetStatics();
    }

    /**
     * A complete request: source URL, target path, the Accept header to send, the cache file name
     * echoed back on DOWNLOADED, timestamp 1000, no overwrite, and text/html refused as a content
     * type.
     */
    private static Intent download(String url, File to) {
        Intent intent = new Intent(context(), FileDownloader.class);
        intent.putExtra(X + "FROM_URI", url);
        intent.putExtra(X + "TO_PATH", to.getPath());
        intent.putExtra(X + "ACCEPT_HEADER", "audio/*");
        intent.putExtra(X + "AUDIO_CACHE_FILENAME", "audio_cache.dat");
        // cancelMatchesUriAndTimestamp compares the timestamps of its cancels against this 1000.
        intent.putExtra(X + "TIMESTAMP", 1000L);
        intent.putExtra(X + "OVERWRITE", false);
        intent.putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", new java.util.ArrayList<>(Arrays.asList("text/html")));
        return intent;
    }

    @Test
    public void downloadsToPathWithProgressEveryStep() throws Exception {
        File to = new File(context().getFilesDir(), "audio_cache/ep.mp3");
        // The number in the path is the body length the server sends: 5242880 bytes, 5 MiB, as the
        // byte comparison below confirms.
        start(FileDownloader.class, download(server.url("/audio/5242880.mp3"), to));

        Intent done = recorder.await("FileDownloader.broadcast.DOWNLOADED");
        // 5 MiB in steps of 2 MiB: two progress reports
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "PROGRESS", "DOWNLOADED"), recorder.actions());
        long first = recorder.intents.get(1).getLongExtra(X + "PROGRESS_BYTES", 0);
        long second = recorder.intents.get(2).getLongExtra(X + "PROGRESS_BYTES", 0);
        // The first report comes after crossing 2097152 and before 4194304, the second at or past
        // 4194304; the next step, 6291456, lies beyond the end, so there is no third.
        assertTrue(first >= 2097152 && first < 4194304 && second >= 4194304);
        // Progress reports also carry the total length.
        assertEquals(5242880L, recorder.intents.get(2).getLongExtra(X + "TOTAL_BYTES", 0));
        assertEquals(to.getAbsolutePath(), done.getStringExtra(X + "TO_PATH"));
        assertEquals("audio_cache.dat", done.getStringExtra(X + "AUDIO_CACHE_FILENAME"));
        assertArrayEquals(CacheTestServer.body(5242880), Files.readAllBytes(to.toPath()));
        // No file with the .part suffix is left beside the finished target.
        assertFalse(new File(to.getPath() + ".part").exists());
        // The ACCEPT_HEADER extra reaches the server as the Accept header of the request.
        assertEquals("audio/*", server.lastAccept);
    }

    @Test
    public void errorsAreBroadcastWithTheirMessage() throws Exception {
        int closedPort;
        // Port 0 gets a free port, and closing the socket at once leaves a port that nothing
        // listens on, so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        File to = new File(context().getFilesDir(), "err.mp3");
        Intent noPath = download(server.url("/audio/10.mp3"), to);
        noPath.removeExtra(X + "TO_PATH");
        // Each case pairs a request with text its error message must contain; the refused
        // connection expects an empty string, which any non-empty message contains.
        Object[][] cases = {
                {download(server.url("/missing.mp3"), to), "404"},
                {download("http://127.0.0.1:" + closedPort + "/a.mp3", to), ""},
                {download(server.url("/page.html"), to), "Unacceptable content-type."},
                {noPath, "Invalid parameters"},
        };
        for (Object[] c : cases) {
            // Clearing per case keeps the DOWNLOADED check limited to this case's broadcasts.
            recorder.intents.clear();
            start(FileDownloader.class, (Intent) c[0]);
            Intent error = recorder.await("FileDownloader.broadcast.ERROR");
            String message = error.getStringExtra(X + "ERROR_MESSAGE");
            assertTrue(message, message != null && message.length() > 0 && message.contains((String) c[1]));
            // The error echoes the request's source URL, which is still present even when the path
            // is missing.
            assertEquals(((Intent) c[0]).getStringExtra(X + "FROM_URI"), error.getStringExtra(X + "FROM_URI"));
            assertFalse(recorder.actions().contains("DOWNLOADED"));
            // No case may leave a target file behind.
            assertFalse(to.exists());
        }
    }

    @Test
    public void existingFileWithoutOverwriteIsDownloadedWithoutRequest() throws Exception {
        File to = new File(context().getFilesDir(), "kept.mp3");
        Files.write(to.toPath(), new byte[] {1, 2, 3});
        // The target exists and OVERWRITE is false, so DOWNLOADED comes with no request to the
        // server and the three bytes stay as they were.
        start(FileDownloader.class, download(server.url("/audio/100.mp3"), to));

        assertEquals(to.getAbsolutePath(), recorder.await("FileDownloader.broadcast.DOWNLOADED").getStringExtra(X + "TO_PATH"));
        assertEquals(0, server.requests.get());
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(to.toPath()));
    }

    @Test
    public void directoryTargetTakesTheFileNameFromTheUri() throws Exception {
        File dir = new File(context().getFilesDir(), "audio_dir");
        dir.mkdirs();
        // The target is a directory, so the file takes its name, 100.mp3, from the last segment of
        // the URL.
        start(FileDownloader.class, download(server.url("/audio/100.mp3"), dir));

        File to = new File(dir, "100.mp3");
        assertEquals(to.getAbsolutePath(), recorder.await("FileDownloader.broadcast.DOWNLOADED").getStringExtra(X + "TO_PATH"));
        assertArrayEquals(CacheTestServer.body(100), Files.readAllBytes(to.toPath()));
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        File to = new File(context().getFilesDir(), "held.mp3");
        String url = server.url("/held/6291456.mp3");
        // 6291456 bytes span three 2 MiB steps; the cancel is sent once the first PROGRESS
        // arrives, while the download is still running.
        ServiceController<FileDownloader> controller = start(FileDownloader.class, download(url, to));
        recorder.await("FileDownloader.broadcast.PROGRESS");

        Intent cancel = new Intent("com.mivorio.dev459376.app963635.FileDownloader.action.CANCEL", null, context(), FileDownloader.class);
        cancel.putExtra(X + "FROM_URI", url);
        cancel.putExtra(X + "TIMESTAMP", 2000L);
        // Start id 2, the second command to the same service instance.
        controller.withIntent(cancel).startCommand(0, 2);
        assertEquals(url, recorder.await("FileDownloader.broadcast.CANCELLED").getStringExtra(X + "FROM_URI"));
        // The service goes on with its queue
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());
        // The service is destroyed and the server released before the worker is joined, so any
        // late DOWNLOADED or ERROR would be recorded before the checks below.
        controller.destroy();
        server.release();
        joinWorker(controller.get());
        waitFor(() -> true);

        assertFalse(recorder.actions().contains("DOWNLOADED"));
        assertFalse(recorder.actions().contains("ERROR"));
        assertFalse(to.exists());
        assertFalse(new File(to.getPath() + ".part").exists());
    }

    /** A cancel matches the running download by URI (none matches any) and by a timestamp no older than its request. */
    @Test
    public void cancelMatchesUriAndTimestamp() throws Exception {
        File to = new File(context().getFilesDir(), "done.mp3");
        Files.write(to.toPath(), new byte[] {1});
        String url = server.url("/audio/1.mp3");
        // With the request at 1000: the same URI at 1000 or with timestamp 0 cancels, a cancel
        // with no URI cancels, the same URI at 999 does not, and another URI does not even at
        // 5000.
        Object[][] cases = {
                {url, 1000L, true},
                {url, 0L, true},
                {null, 5L, true},
                {url, 999L, false},
                {server.url("/audio/2.mp3"), 5000L, false},
        };
        for (Object[] c : cases) {
            // The downloader keeps the URI and timestamp of its last request (1000)
            recorder.intents.clear();
            // Each case starts a fresh service on the same existing file; with overwrite off it
            // reports DOWNLOADED without a request.
            ServiceController<FileDownloader> controller = start(FileDownloader.class, download(url, to));
            recorder.await("FileDownloader.broadcast.DOWNLOADED");
            recorder.intents.clear();

            Intent cancel = new Intent("com.mivorio.dev459376.app963635.FileDownloader.action.CANCEL", null, context(), FileDownloader.class);
            if (c[0] != null) {
                cancel.putExtra(X + "FROM_URI", (String) c[0]);
            }
            cancel.putExtra(X + "TIMESTAMP", (Long) c[1]);
            // The cancel goes straight to onStartCommand on the service instance rather than
            // through the controller.
            controller.get().onStartCommand(cancel, 0, 2);
            waitFor(() -> true);
            assertEquals(Arrays.toString(c), c[2], recorder.actions().contains("CANCELLED"));
            controller.destroy();
        }
    }

    /** 5% of the total, at least 2 MiB. */
    @Test
    public void stepSizeIsFivePercentAtLeastTwoMiB() {
        // The listener is an inner class, so it needs an enclosing FileDownloader instance.
        FileDownloader.DownloadProgressListener listener = new FileDownloader().new DownloadProgressListener("u", new Intent());
        listener.setTotalBytes(100000000L);
        // 5% of 100000000 is 5000000, above 2 MiB; 5% of 10000000 is 500000, below 2097152, so the
        // floor wins, as it does for a total of 0.
        assertEquals(5000000, listener.getStepSize());
        listener.setTotalBytes(0);
        assertEquals(2097152, listener.getStepSize());
        listener.setTotalBytes(10000000L);
        assertEquals(2097152, listener.getStepSize());
    }
}
