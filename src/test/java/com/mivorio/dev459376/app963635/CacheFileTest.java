/*
 * Covers AudioCacheService's cache files: saving through AudioCacheSaver, loading and merging
 * through AudioCacheLoader, and recording a download that finished for another cache file through
 * AudioCacheUpdater, along with AudioCacheMap's merge and status rules. The service does not do
 * the file work itself; it starts a helper service, which the test picks up from the started
 * services with run and then runs. Broadcasts are matched by action through a Recorder, and
 * CacheTestServer's statics are reset before and after each test.
 */
package com.mivorio.dev459376.app963635;

import static com.mivorio.dev459376.app963635.CacheTestServer.X;
import static com.mivorio.dev459376.app963635.CacheTestServer.context;
import static com.mivorio.dev459376.app963635.CacheTestServer.nextStarted;
import static com.mivorio.dev459376.app963635.CacheTestServer.start;
import static com.mivorio.dev459376.app963635.CacheTestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The cache files: save, load, merge, and the updater for a file not in use. */
@RunWith(RobolectricTestRunner.class)
public class CacheFileTest {
    /**
     * Used only as keys in the cache maps; nothing is fetched from them.
     */
    private static final String U1 = "http://127.0.0.1/one.mp3";
    private static final String U2 = "http://127.0.0.1/two.mp3";
    private CacheTestServer server;
    private CacheTestServer.Recorder recorder;

    @Before
    public void setUp() throws Exception {
        CacheTestServer.resetStatics();
        server = new CacheTestServer();
        recorder = new CacheTestServer.Recorder("AudioCache.broadcast.LOADED", "AudioCache.broadcast.SAVED",
                "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ERROR");
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        CacheTestServer.resetStatics();
    }

    private static AudioCacheService newService() {
        return Robolectric.buildService(AudioCacheService.class).create().get();
    }

    /** Runs the loader (or saver, updater) the service asked for. */
    private static void run(Class<? extends Service> service) throws InterruptedException {
        // awaitStarted waits until a service has been started with the named class and returns
        // that intent, which start then runs; every switchToFile or loadAndMerge needs such a run
        // before its result can be checked.
        start(service, CacheTestServer.awaitStarted(service.getSimpleName()));
    }

    @Test
    public void savedCacheIsLoadedBackByANewService() throws Exception {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = controller.get();
        service.switchToFile("audio_cache.dat");
        run(AudioCacheLoader.class);
        service.setItemFlag(U1, true);
        service.setProgressAndStatus(U1, 5000, CacheItem.Status.DOWNLOADED);
        service.setStatus(U2, CacheItem.Status.DOWNLOADING);

        // Not running as far as the caller knows: it starts the service with SAVE_CACHE
        AudioCacheService.saveCacheIfRunning(context(), null);
        // The SAVE_CACHE intent that was just started is handed to the same running service, which
        // then asks for the saver.
        controller.withIntent(nextStarted("AudioCacheService")).startCommand(0, 1);
        run(AudioCacheSaver.class);
        assertEquals("audio_cache.dat", recorder.await("AudioCache.broadcast.SAVED").getStringExtra(X + "FILENAME"));
        controller.destroy();
        // Resetting statics drops what the first service left there, so the restarted service must
        // take everything from the file.
        CacheTestServer.resetStatics();
        recorder = new CacheTestServer.Recorder("AudioCache.broadcast.LOADED");

        AudioCacheService restarted = newService();
        restarted.switchToFile("audio_cache.dat");
        run(AudioCacheLoader.class);
        recorder.await("AudioCache.broadcast.LOADED");
        assertTrue(restarted.isDownloaded(U1));
        assertEquals(CacheItem.Status.DOWNLOADED, restarted.getStatus(U1));
        assertEquals(5000, restarted.getProgress(U1));
        // No download survives a restart: it is queued again
        assertEquals(CacheItem.Status.QUEUED, restarted.getStatus(U2));
        // A queued entry has no progress, shown as -1.
        assertEquals(-1, restarted.getProgress(U2));
    }

    @Test
    public void loadAndMergeFoldsInTheOtherFileAndDeletesIt() throws Exception {
        // The older file: U1 downloaded, U2 at progress 100 and STOPPED, saved as
        // Podcast_cache.dat.
        AudioCacheMap old = new AudioCacheMap(1024, null);
        old.setItemFlag(U1, true);
        old.setStatus(U1, CacheItem.Status.DOWNLOADED);
        old.setProgressAndStatus(U2, 100, CacheItem.Status.STOPPED);
        old.save(context(), "Podcast_cache.dat");
        AudioCacheService service = newService();
        service.switchToFile("audio_cache.dat");
        run(AudioCacheLoader.class);
        // The running service holds newer state for U2: 700 and PLAYING.
        service.setProgressAndStatus(U2, 700, CacheItem.Status.PLAYING);

        service.loadAndMerge("Podcast_cache.dat");
        run(AudioCacheLoader.class);
        // LOADED names the file that was merged in.
        assertEquals("Podcast_cache.dat", recorder.await("AudioCache.broadcast.LOADED").getStringExtra(X + "FILENAME"));
        assertTrue(service.isDownloaded(U1));
        // The service's own newer state for U2 beats the file's older state.
        assertEquals(CacheItem.Status.PLAYING, service.getStatus(U2));
        assertEquals(700, service.getProgress(U2));
        // After the merge the file is deleted and a notfound flag for its name is stored, so a
        // second loadAndMerge starts no loader.
        waitFor(() -> !context().getFileStreamPath("Podcast_cache.dat").exists());
        assertTrue(context().getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_Podcast_cache.dat", false));
        service.loadAndMerge("Podcast_cache.dat");
        assertNull(nextStarted("AudioCacheLoader"));
    }

    @Test
    public void missingFileIsReportedAndNotAskedForAgain() throws Exception {
        AudioCacheService service = newService();
        service.switchToFile("audio_cache.dat");
        run(AudioCacheLoader.class);
        // No audio_cache.dat exists yet, so loading reports ERROR and never LOADED.
        recorder.await("AudioCache.broadcast.ERROR");
        assertFalse(recorder.actions().contains("LOADED"));

        service.loadAndMerge("absent.dat");
        run(AudioCacheLoader.class);
        // A missing file sets the same notfound flag, so it is not asked for again.
        waitFor(() -> context().getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_absent.dat", false));
        service.loadAndMerge("absent.dat");
        assertNull(nextStarted("AudioCacheLoader"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedByTheUpdater() throws Exception {
        AudioCacheService service = newService();
        service.switchToFile("first.dat");
        run(AudioCacheLoader.class);
        String url = server.url("/audio/1000.mp3");
        service.startDownload(url, false, false, null);
        // The downloader intent is taken but only run after the switch to second.dat, so the
        // download finishes for a file that is no longer current.
        Intent download = nextStarted("FileDownloader");
        service.switchToFile("second.dat");
        run(AudioCacheLoader.class);

        start(FileDownloader.class, download);
        run(AudioCacheUpdater.class);
        assertEquals(url, recorder.await("AudioCache.broadcast.DOWNLOADED").getStringExtra(X + "FROM_URI"));
        // The updater wrote the result into first.dat; the current map has no entry for the URL,
        // yet gives the same file path as first.dat.
        AudioCacheMap saved = AudioCacheMap.load(context(), "first.dat", 1024);
        assertTrue(saved.isDownloaded(url));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus(url));
        assertEquals(saved.getFilePath(url), service.getFilePath(url));
        assertFalse(service.hasEntry(url));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /** The newer map's status and progress win; downloaded and a file name are never lost. */
    @Test
    public void mergeKeepsDownloadsAndTakesNewerState() {
        AudioCacheMap map = new AudioCacheMap(1024, null);
        map.setItemFlag(U1, true);
        // Only the last path segment, one.mp3, is kept as the file name.
        map.setTempPath(U1, "/x/one.mp3");
        map.setProgressAndStatus(U1, 10, CacheItem.Status.DOWNLOADED);
        AudioCacheMap newer = new AudioCacheMap(1024, null);
        newer.setProgressAndStatus(U1, 20, CacheItem.Status.PLAYING);
        newer.setItemFlag(U2, true);
        final List<String> told = new ArrayList<>();
        // The listener records every status change it is told of; the merge tells it nothing, so
        // told stays empty.
        map.statusListener = (file, status) -> told.add(file);

        map.mergeFrom(newer);
        CacheItem one = map.getCacheItem(U1);
        assertTrue(one.downloaded);
        assertEquals("one.mp3", one.fileName);
        assertEquals(CacheItem.Status.PLAYING, one.status);
        assertEquals(20, one.progress);
        assertTrue(map.isDownloaded(U2));
        assertTrue(told.isEmpty());
    }

    /** Only a real change of status is told, whichever setter makes it. */
    @Test
    public void statusListenerHearsOnlyChanges() {
        AudioCacheMap map = new AudioCacheMap(1024, null);
        final List<String> told = new ArrayList<>();
        map.statusListener = (file, status) -> told.add(status.name());
        // Only the first QUEUED and the later DOWNLOADED change the status; the repeated QUEUED,
        // the flag and the progress alone are not told.
        map.setStatus(U1, CacheItem.Status.QUEUED);
        map.setStatus(U1, CacheItem.Status.QUEUED);
        map.setProgressAndStatus(U1, 5, CacheItem.Status.QUEUED);
        map.setItemFlag(U1, true);
        map.setProgress(U1, 9);
        map.setProgressAndStatus(U1, 7, CacheItem.Status.DOWNLOADED);
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADED"), told);
        assertEquals(7, map.getProgress(U1));
        // An unknown key reads as NONE with progress -1, and reading it does not create an entry.
        assertEquals(CacheItem.Status.NONE, map.getStatus(U2));
        assertEquals(-1, map.getProgress(U2));
        assertFalse(map.hasEntry(U2));
    }
}
