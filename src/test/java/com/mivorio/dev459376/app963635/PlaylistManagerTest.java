/*
 * Starts the podcast playlist manager service under Robolectric with the intents the podcast
 * screens send, serves its feed from a PlaylistTestServer, and checks its broadcasts and the
 * playlist it leaves in the static current-playlist slot. The Manager subclass swaps the feed
 * address resource for the test server's URL. Every started controller is kept so that teardown
 * destroys it. next() takes recorded broadcasts strictly in order, so an unexpected broadcast
 * fails the next action assertion, and an empty list at the end shows nothing more was sent. SAVE
 * and LOAD share one file in the app's file storage.
 */
package com.mivorio.dev459376.app963635;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The playlist manager's LOAD, EXPAND, SAVE and CANCEL, sent as the podcast screens send them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * Action and broadcast prefix of the manager; its extras use the different prefix in X.
	 */
	private static final String PM = "com.mivorio.dev459376.app963635.Podcast_1580908184_2be5638071.PlaylistManager.";
	private static final String X = "com.mivorio.dev459376.app963635.PlaylistManager.extra.";
	private static final String FILE = "Podcast_1580908184_2be5638071_playlist.json";
	private static final String EPISODE_SCREEN = "com.mivorio.dev459376.app963635.Podcast_1580908184_2be5638071_Episode";
	private static final long DAY = 86400000L;

	/** The manager with the feed address setting pointed at the test's own server */
	public static class Manager extends Podcast_1580908184_2be5638071_PlaylistManager
	{
		/**
		 * Static because Robolectric creates Manager itself; setUp sets it before any service
		 * starts.
		 */
		static String feedUrl;

		@Override
		public Resources getResources()
		{
			// Wraps the real resources and answers only the track-files array, with the test feed
			// URL, passing every other id through.
			final Resources res = super.getResources();
			return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration())
			{
				@Override
				public String[] getStringArray(int id)
				{
					return id == R.array.Podcast_1580908184_2be5638071_track_files ? new String[] {feedUrl} : res.getStringArray(id);
				}
			};
		}
	}

	private final Context app = RuntimeEnvironment.getApplication();
	private List<Intent> received;
	/**
	 * Every controller started through start(), so tearDown can destroy each one.
	 */
	private final List<ServiceController<Manager>> managers = new ArrayList<>();
	private PlaylistTestServer server;

	@Before
	public void setUp() throws Exception
	{
		server = new PlaylistTestServer();
		Manager.feedUrl = server.url("/feed.xml");
		// Recorder prepends CacheTestServer.P itself, so that prefix is cut off the manager's
		// broadcast prefix.
		String broadcast = PM.substring(CacheTestServer.P.length()) + "broadcast.";
		// Only the intents list is kept; the receiver stays registered with LocalBroadcastManager
		// for the whole test.
		received = new CacheTestServer.Recorder(broadcast + "PLAYLIST_LOADED", broadcast + "PLAYLIST_NOT_LOADED", broadcast + "PLAYLIST_EXPANDED",
				broadcast + "PLAYLIST_SAVED", broadcast + "ERROR").intents;
	}

	@After
	public void tearDown()
	{
		for (ServiceController<Manager> manager : managers)
			manager.destroy();
		server.close();
	}

	private ServiceController<Manager> start(Intent intent)
	{
		// Created with startId 1; a later command to the same manager goes through withIntent, as
		// in cancelStopsAnExpand.
		ServiceController<Manager> manager = Robolectric.buildService(Manager.class, intent).create().startCommand(0, 1);
		managers.add(manager);
		return manager;
	}

	/** The next manager broadcast, waiting for the worker thread */
	private Intent next(String action) throws InterruptedException
	{
		// Works like waitFor but consumes: it removes the oldest broadcast and asserts its action,
		// so a broadcast out of order fails with the mismatched action.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (!received.isEmpty())
			{
				Intent intent = received.remove(0);
				assertEquals(PM + "broadcast." + action, intent.getAction());
				return intent;
			}
			Thread.sleep(10);
		}
		// fail throws, so the return below is never reached.
		fail("No " + action);
		return null;
	}

	/** As the list screen's startPlaylistExpand */
	private void expand()
	{
		// The current playlist is set before EXPAND, with the path and id the list screen uses;
		// the EXPANDED broadcast is expected to carry that id as PLAYLIST_ID.
		Playlist.Builder builder = new Playlist.Builder(app);
		builder.path = "Podcast_1580908184_2be5638071/podcast_playlist_0";
		builder.id = EPISODE_SCREEN;
		Podcast_1580908184_2be5638071_PlaylistManager.setCurrentPlaylist(builder.build());
		Intent intent = new Intent(PM + "action.EXPAND", null, app, Manager.class);
		// Manager's resource override replaces the files array given here with the feed URL; the
		// other arrays come from the app's resources.
		intent.putExtra(X + "FILES_RES_ID", R.array.Podcast_1580908184_2be5638071_track_files);
		intent.putExtra(X + "TITLES_RES_ID", R.array.Podcast_1580908184_2be5638071_track_titles);
		intent.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Podcast_1580908184_2be5638071_track_descriptions);
		intent.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Podcast_1580908184_2be5638071_track_types);
		intent.putExtra(X + "FILENAME", FILE);
		// With this set, the test expects PLAYLIST_SAVED to follow PLAYLIST_EXPANDED.
		intent.putExtra(X + "SAVE_AFTER_EXPANDING", true);
		start(intent);
	}

	private void load(long maxAge)
	{
		Intent intent = new Intent(PM + "action.LOAD", null, app, Manager.class);
		intent.putExtra(X + "FILENAME", FILE);
		// Maximum age in milliseconds, compared against the saved playlist's timestamp.
		intent.putExtra(X + "MAX_AGE_MILLISECS", maxAge);
		start(intent);
	}

	private void save(Playlist playlist)
	{
		Podcast_1580908184_2be5638071_PlaylistManager.setCurrentPlaylist(playlist);
		Intent intent = new Intent(PM + "action.SAVE", null, app, Manager.class);
		intent.putExtra(X + "FILENAME", FILE);
		start(intent);
	}

	private static Playlist playlist(long timestamp)
	{
		// A one-item playlist whose timestamp is chosen by the caller, so LOAD's age check can be
		// driven either way.
		Playlist.Builder builder = new Playlist.Builder(null);
		builder.id = EPISODE_SCREEN;
		builder.timestamp = timestamp;
		builder.items = new ArrayList<>();
		AudioItem.Builder item = new AudioItem.Builder();
		item.uri = "https://example.com/ep1.mp3";
		item.title = "Episode 1";
		item.pubDate = "Mon, 02 Mar 2020 10:00:00 GMT";
		item.duration = 61;
		builder.items.add(item.build());
		return builder.build();
	}

	@Test
	public void expandTurnsTheFeedIntoEpisodesAndSavesThem() throws Exception
	{
		expand();
		assertEquals(EPISODE_SCREEN, next("PLAYLIST_EXPANDED").getStringExtra(X + "PLAYLIST_ID"));
		next("PLAYLIST_SAVED");

		// EXPAND replaces the current playlist with one built from the feed's two episodes.
		Playlist playlist = Podcast_1580908184_2be5638071_PlaylistManager.getCurrentPlaylist();
		assertEquals(2, playlist.size());
		AudioItem first = playlist.getItem(0);
		assertEquals(server.url("/audio/ep1.wav"), first.uri);
		assertEquals("Episode 1", first.title);
		assertEquals("<p>First</p>", first.description);
		assertEquals("Mon, 02 Mar 2020 10:00:00 GMT", first.pubDate);
		assertEquals(3723, first.duration);
		assertEquals("Ann", first.artist);
		assertEquals(125, playlist.getItem(1).duration);
		// The saved file is written to the app's file storage under FILE.
		assertTrue(app.getFileStreamPath(FILE).isFile());
	}

	@Test
	public void aFeedThatCannotBeFetchedOrParsedEndsInErrorExpanding() throws Exception
	{
		// A 404 for the feed gives ERROR_EXPANDING, and so does an HTML page served in place of a
		// feed.
		Manager.feedUrl = server.url("/missing.xml");
		expand();
		assertEquals("ERROR_EXPANDING", next("ERROR").getStringExtra(X + "STATUS"));

		Manager.feedUrl = server.url("/feed.xml");
		server.feed = "<html><body>Moved</body></html>";
		expand();
		assertEquals("ERROR_EXPANDING", next("ERROR").getStringExtra(X + "STATUS"));
		// Each failure sent exactly one broadcast and nothing else.
		assertTrue(received.isEmpty());
	}

	@Test
	public void cancelStopsAnExpand() throws Exception
	{
		// The gate holds the feed response; feedRequested shows the manager is waiting on it.
		// CANCEL then goes to the same manager as startId 2 before the gate opens.
		server.feedGate = new CountDownLatch(1);
		expand();
		assertTrue(server.feedRequested.await(10, TimeUnit.SECONDS));
		managers.get(0).withIntent(new Intent(PM + "action.CANCEL", null, app, Manager.class)).startCommand(0, 2);
		server.feedGate.countDown();

		assertEquals("CANCELLED_EXPANDING", next("ERROR").getStringExtra(X + "STATUS"));
		// The cancel ends the expand with CANCELLED_EXPANDING and no further broadcast.
		assertTrue(received.isEmpty());
	}

	@Test
	public void saveThenLoadGivesBackTheSamePlaylist() throws Exception
	{
		Playlist saved = playlist(System.currentTimeMillis());
		save(saved);
		assertEquals(FILE, next("PLAYLIST_SAVED").getStringExtra(X + "FILENAME"));

		// Cleared so that only LOAD can fill the current playlist again, from the file.
		Podcast_1580908184_2be5638071_PlaylistManager.setCurrentPlaylist(null);
		load(DAY);
		assertEquals(EPISODE_SCREEN, next("PLAYLIST_LOADED").getStringExtra(X + "PLAYLIST_ID"));
		Playlist loaded = Podcast_1580908184_2be5638071_PlaylistManager.getCurrentPlaylist();
		// A different object with the same id and equal items.
		assertNotSame(saved, loaded);
		assertTrue(loaded.isSamePlaylist(saved));
		assertEquals(saved.items, loaded.items);
	}

	@Test
	public void saveWithoutAPlaylistEndsInErrorSaving() throws Exception
	{
		save(null);
		assertEquals("ERROR_SAVING", next("ERROR").getStringExtra(X + "STATUS"));
	}

	@Test
	public void loadReportsAMissingFileAndTheMaxAge() throws Exception
	{
		// No file has been saved yet, so LOAD answers NOT_FOUND.
		load(DAY);
		assertEquals("NOT_FOUND", next("PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));

		// Saved 25 hours ago: stale for a day's max age, fine for the service's load (max age 0)
		save(playlist(System.currentTimeMillis() - 25 * 3600000L));
		next("PLAYLIST_SAVED");
		load(DAY);
		assertEquals("STALE", next("PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
		// createLoadIntent builds the app's own load intent; setClass gives it Manager as its
		// component and keeps its action and extras.
		start(Podcast_1580908184_2be5638071_PlaylistManager.createLoadIntent(app, FILE).setClass(app, Manager.class));
		next("PLAYLIST_LOADED");

		// Saved 23 hours ago: fresh; a time in the future: stale
		save(playlist(System.currentTimeMillis() - 23 * 3600000L));
		next("PLAYLIST_SAVED");
		load(DAY);
		next("PLAYLIST_LOADED");
		save(playlist(System.currentTimeMillis() + 3600000L));
		next("PLAYLIST_SAVED");
		load(DAY);
		assertEquals("STALE", next("PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
	}
}
