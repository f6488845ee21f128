/*
 * Drives AudioCacheService under Robolectric against a local CacheTestServer, and checks the
 * statuses, broadcasts, notification and files left behind by a download, a failed download, a
 * cancel, a delete and cache eviction. Each test clears the service's static cache maps and the
 * LocalBroadcastManager, then builds a fresh service and a Recorder, so no entry or receiver
 * carries over. Downloads never run by themselves. The test pulls each FileDownloader start the
 * service asked for with nextStarted and runs it through a Robolectric controller. Recorder.await
 * or waitFor then idles the main looper until the expected broadcast has been delivered.
 */
package com.mivorio.dev459376.app963635;

import static com.mivorio.dev459376.app963635.CacheTestServer.X;
import static com.mivorio.dev459376.app963635.CacheTestServer.context;
import static com.mivorio.dev459376.app963635.CacheTestServer.nextStarted;
import static com.mivorio.dev459376.app963635.CacheTestServer.start;
import static com.mivorio.dev459376.app963635.CacheTestServer.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AudioCacheService's downloads, as the screens call the bound service. */
@RunWith(RobolectricTestRunner.class)
public class CacheServiceTest {
    private CacheTestServer server;
    /**
     * Registered in setUp for the six AudioCache actions; its intents stay in delivery order,
     * which statuses() and actions() rely on.
     */
    private CacheTestServer.Recorder recorder;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // The reset runs before anything is built, so the service and the recorder below start
        // with no cache maps and share the same new LocalBroadcastManager instance.
        CacheTestServer.resetStatics();
        server = new CacheTestServer();
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        // Action names are given without the package prefix because Recorder prepends P to each
        // one.
        recorder = new CacheTestServer.Recorder("AudioCache.broadcast.STATUS_CHANGE", "AudioCache.broadcast.DOWNLOADING",
                "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.DELETED",
                "AudioCache.broadcast.ERROR");
    }

    @After
    public void tearDown() throws Exception {
        // stop() releases any held /held/ response before shutting down; statics are cleared again
        // so receivers from this test are not left registered.
        server.stop();
        CacheTestServer.resetStatics();
    }

    /**
     * Looks up the notification posted under R.id.audio_download_notification in the shadow
     * NotificationManager; it is null once that notification has been cancelled.
     */
    private Notification downloadNotification() {
        NotificationManager nm = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(R.id.audio_download_notification);
    }

    @Test
    public void downloadGoesThroughQueuedDownloadingDownloadedAndAutoplays() throws Exception {
        // Served whole from /audio/, so the body is 4500000 bytes of CacheTestServer.body.
        String url = server.url("/audio/4500000.mp3");
        // The notification is read as each progress report arrives
        final List<Integer> shownProgress = new ArrayList<>();
        // An anonymous Recorder on FileDownloader's PROGRESS action; its onReceive override stores
        // no intents and only samples the notification's progress value at the moment each report
        // is delivered.
        new CacheTestServer.Recorder("FileDownloader.broadcast.PROGRESS") {
            @Override
            public void onReceive(Context c, Intent intent) {
                shownProgress.add(downloadNotification().extras.getInt(Notification.EXTRA_PROGRESS));
            }
        };
        // An immutable PendingIntent for AudioService with action test.PLAY; finding a service
        // start with that action after the download shows the play intent was fired.
        PendingIntent play = PendingIntent.getService(context(), 0, new Intent("test.PLAY").setClassName(context(), CacheTestServer.P + "AudioService"), PendingIntent.FLAG_IMMUTABLE);

        // startDownload returns true and leaves the item QUEUED with the notification already up,
        // before any FileDownloader has run.
        assertTrue(service.startDownload(url, false, true, play));
        assertEquals(CacheItem.Status.QUEUED, service.getStatus(url));
        assertNotNull(downloadNotification());
        // The service only asked for FileDownloader to be started; the captured intent is run
        // here, as the system would run it.
        start(FileDownloader.class, nextStarted("FileDownloader"));
        Intent done = recorder.await("AudioCache.broadcast.DOWNLOADED");

        // statuses() keeps only STATUS_CHANGE broadcasts in arrival order, so this checks the
        // exact sequence and that no other status came in between.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), recorder.statuses());
        assertEquals(url, done.getStringExtra(X + "FROM_URI"));
        assertTrue(service.isDownloaded(url));
        assertEquals(service.getFilePath(url), done.getStringExtra(X + "TO_PATH"));
        // The file at the service's path must match the server's generated body byte for byte.
        assertArrayEquals(CacheTestServer.body(4500000), Files.readAllBytes(new File(service.getFilePath(url)).toPath()));
        assertNotNull(nextStarted("test.PLAY"));
        // Exactly two progress reports are expected for 4500000 bytes, and the first already shows
        // at least 2097152 bytes (2 MiB).
        assertEquals(2, shownProgress.size());
        assertTrue(shownProgress.get(0) >= 2097152);
        // The last download ended: the notification is gone
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(downloadNotification());
    }

    @Test
    public void downloadedItemWithItsFileIsAlreadyInCache() throws Exception {
        String url = server.url("/audio/10.mp3");
        // The flag is set and a one-byte file is written at the service's path, so download()
        // answers with ALREADY_IN_CACHE. It starts no FileDownloader, posts no notification and
        // leaves the status READY.
        service.setItemFlag(url, true);
        File file = new File(service.getFilePath(url));
        // No download has created the cache directory yet, so the parent directory is made by
        // hand.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1});

        assertTrue(service.download(url, false));
        Intent answer = recorder.await("AudioCache.broadcast.ALREADY_IN_CACHE");
        assertEquals(file.getPath(), answer.getStringExtra(X + "TO_PATH"));
        assertEquals(CacheItem.Status.READY, service.getStatus(url));
        // Null here because the service queued no FileDownloader start at all.
        assertNull(nextStarted("FileDownloader"));
        assertNull(downloadNotification());
    }

    @Test
    public void downloadErrorEndsInErrorWithMessage() throws Exception {
        // /missing.mp3 matches neither served prefix, so the server answers 404 with no body.
        String url = server.url("/missing.mp3");
        service.startDownload(url, false, false, null);
        start(FileDownloader.class, nextStarted("FileDownloader"));
        Intent error = recorder.await("AudioCache.broadcast.ERROR");

        // The HTTP status code reaches the ERROR broadcast's message; the item ends in ERROR, not
        // downloaded, and the service has left the foreground.
        assertTrue(error.getStringExtra(X + "ERROR_MESSAGE").contains("404"));
        assertEquals(url, error.getStringExtra(X + "FROM_URI"));
        assertEquals(CacheItem.Status.ERROR, service.getStatus(url));
        assertFalse(service.isDownloaded(url));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /** A cancel ends only its own download, running or queued; the ones behind it still download. */
    @Test
    public void cancelEndsOnlyItsOwnDownload() throws Exception {
        // 6291456 bytes (6 MiB): the server sends the first 3 MiB and then blocks until release(),
        // which keeps this download running while the others wait or are cancelled.
        String running = server.url("/held/6291456.mp3");
        String cancelled = server.url("/audio/10.mp3");
        String next = server.url("/audio/20.mp3");
        service.startDownload(running, false, false, null);
        service.startDownload(cancelled, false, false, null);
        service.startDownload(next, false, false, null);
        // The three startDownload calls queued three FileDownloader starts. The first creates the
        // downloader with startId 1, and the next two go to the same controller as startIds 2 and
        // 3, as the system does for a running service.
        ServiceController<FileDownloader> downloader = start(FileDownloader.class, nextStarted("FileDownloader"));
        downloader.withIntent(nextStarted("FileDownloader")).startCommand(0, 2);
        downloader.withIntent(nextStarted("FileDownloader")).startCommand(0, 3);
        // Returns once the held download has reported DOWNLOADING, so the cancels below hit one
        // running and one queued item.
        recorder.await("AudioCache.broadcast.DOWNLOADING");
        // The notification is read as the last download starts, before its end is handled
        final List<Notification> shown = new ArrayList<>();
        // Registered only after the held download started, so it sees only the last download's
        // DOWNLOADING and captures the notification at that moment.
        new CacheTestServer.Recorder("FileDownloader.broadcast.DOWNLOADING") {
            @Override
            public void onReceive(Context c, Intent intent) {
                shown.add(downloadNotification());
            }
        };

        // Each cancel is followed by delivering the next FileDownloader start the service made, as
        // startIds 4 and 5.
        service.cancelDownload(cancelled);
        downloader.withIntent(nextStarted("FileDownloader")).startCommand(0, 4);
        service.cancelDownload(running);
        downloader.withIntent(nextStarted("FileDownloader")).startCommand(0, 5);
        // The running download is cancelled while blocked mid-body. The server is released only
        // after its status is CANCELLED, so the remaining bytes cannot complete it.
        waitFor(() -> service.getStatus(running) == CacheItem.Status.CANCELLED);
        server.release();
        // The last queued download then runs, and its DOWNLOADED ends the wait.
        recorder.await("AudioCache.broadcast.DOWNLOADED");

        assertEquals(CacheItem.Status.CANCELLED, service.getStatus(running));
        assertEquals(CacheItem.Status.CANCELLED, service.getStatus(cancelled));
        assertTrue(service.isDownloaded(next));
        // Exactly one DOWNLOADING came after registration, from the last download, and the
        // notification was still shown then.
        assertEquals(1, shown.size());
        assertNotNull(shown.get(0));
        assertFalse(recorder.actions().contains("ERROR"));
        // The cancelled running download's partial file has been removed, and the cancels produced
        // no ERROR broadcast.
        assertFalse(new File(service.getFilePath(running)).exists());
        // The cancelled queued one was never fetched
        assertEquals(2, server.requests.get());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteFileRemovesTheFile() throws Exception {
        String url = server.url("/audio/10.mp3");
        // Same setup as the already-in-cache test: a flagged entry with a one-byte file.
        service.setItemFlag(url, true);
        File file = new File(service.getFilePath(url));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1});
        // Deleting needs no network
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the device looks offline, yet deleteFile still succeeds.
        shadowOf(cm).setActiveNetworkInfo(null);

        assertTrue(service.deleteFile(url));
        Intent deleted = recorder.await("AudioCache.broadcast.DELETED");
        assertEquals(url, deleted.getStringExtra(X + "FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.isDownloaded(url));
        // Deleting removes the file but keeps the entry, which reads READY and not downloaded.
        assertEquals(CacheItem.Status.READY, service.getStatus(url));
    }

    /** Beyond 1024 entries the least recently used go; a downloaded one takes its file with it. */
    @Test
    public void evictionBeyond1024DeletesFiles() throws Exception {
        // These addresses are never fetched; only cache entries and files are made for them.
        String gone = "http://127.0.0.1/gone.mp3";
        String stuck = "http://127.0.0.1/stuck.mp3";
        String used = "http://127.0.0.1/used.mp3";
        service.setItemFlag(gone, true);
        service.setItemFlag(stuck, true);
        service.setItemFlag(used, true);
        // gone has a real file, so evicting it is expected to delete the file and broadcast
        // DELETED with FROM_URI and TO_PATH.
        File goneFile = new File(service.getFilePath(gone));
        goneFile.getParentFile().mkdirs();
        Files.write(goneFile.toPath(), new byte[] {1});
        // A non-empty directory cannot be deleted
        File stuckDir = new File(service.getFilePath(stuck));
        new File(stuckDir, "x").mkdirs();
        // Adds entries 3 to 1023, which together with gone, stuck and used makes exactly 1024.
        for (int i = 3; i < 1024; i++) {
            service.setItemFlag("http://127.0.0.1/" + i + ".mp3", false);
        }
        // Reading used's status counts as a use, moving it behind everything else in
        // least-recently-used order.
        service.getStatus(used);
        // At exactly 1024 entries nothing has been evicted yet.
        assertTrue(service.hasEntry(gone));

        // Three more entries make 1027, so the three least recently used go. In insertion order,
        // with used moved to the back, those are gone, stuck and 3.mp3, while 4.mp3 and used stay.
        service.setItemFlag("http://127.0.0.1/a.mp3", false);
        service.setItemFlag("http://127.0.0.1/b.mp3", false);
        service.setItemFlag("http://127.0.0.1/c.mp3", false);
        // Eviction broadcasts arrive asynchronously; ERROR comes last, after DELETED.
        waitFor(() -> recorder.find("AudioCache.broadcast.ERROR") != null);

        assertEquals(Arrays.asList("DELETED", "ERROR"), recorder.actions());
        assertEquals(gone, recorder.intents.get(0).getStringExtra(X + "FROM_URI"));
        assertEquals(goneFile.getPath(), recorder.intents.get(0).getStringExtra(X + "TO_PATH"));
        assertFalse(goneFile.exists());
        // The ERROR broadcast names the entry in its FILE extra, and its message contains the
        // directory path that could not be deleted.
        assertEquals(stuck, recorder.intents.get(1).getStringExtra(X + "FILE"));
        assertTrue(recorder.intents.get(1).getStringExtra(X + "ERROR_MESSAGE").contains(stuckDir.getPath()));
        assertFalse(service.hasEntry(gone));
        assertFalse(service.hasEntry(stuck));
        assertFalse(service.hasEntry("http://127.0.0.1/3.mp3"));
        assertTrue(service.hasEntry(used));
        assertTrue(service.hasEntry("http://127.0.0.1/4.mp3"));
    }
}
