/*
 * Opens the episode screen with the very intent the list screen starts when a row is tapped. It
 * then checks the buttons, menus, seek bar, track following, sharing and download controls against
 * the player and cache reached through the test rig. Each test gets a new rig in setUp and closes
 * it in tearDown. Episodes are numbered from 1 in uri() but addressed by 0-based TRACK_INDEX
 * extras, so index 2 is episode 3, the large file.
 */
package com.mivorio.dev459376.app963635;

import static com.mivorio.dev459376.app963635.PodcastListTest.text;
import static com.mivorio.dev459376.app963635.PodcastTestRig.item;
import static com.mivorio.dev459376.app963635.PodcastTestRig.titles;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

/** The episode screen, opened from the list as the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class PodcastEpisodeTest
{
	private PodcastTestRig rig;
	private Podcast_1580908184_2be5638071_Episode screen;

	@Before
	public void setUp() throws Exception
	{
		rig = new PodcastTestRig();
	}

	@After
	public void tearDown()
	{
		rig.close();
	}

	/** Taps the episode in the list and opens the screen the list asks for */
	private void open(int index) throws Exception
	{
		// The list screen builds the intent on a row click, so the episode screen starts with the
		// same extras the app would pass it.
		ActivityController<Podcast_1580908184_2be5638071> list = rig.openList();
		rig.row((RecyclerView) list.get().findViewById(R.id.recycler), index).performClick();
		// Robolectric records a started activity rather than launching it, so the test builds the
		// screen itself from that intent.
		Intent intent = shadowOf(list.get()).getNextStartedActivity();
		screen = Robolectric.buildActivity(Podcast_1580908184_2be5638071_Episode.class, intent).setup().get();
		rig.pump();
	}

	private String uri(int track)
	{
		// Track 3 is the large file; the other tracks follow the epN naming.
		return rig.url(track == 3 ? "/audio/big.mp3" : "/audio/ep" + track + ".mp3");
	}

	private ContextMenu controlsMenu()
	{
		return PodcastTestRig.contextMenu(screen.findViewById(R.id.buttons));
	}

	private String status()
	{
		return text(screen, R.id.status_text);
	}

	@Test
	public void playbackFollowsTheService() throws Exception
	{
		open(0);
		View play = screen.findViewById(R.id.play);
		View pause = screen.findViewById(R.id.pause);
		// Before playing, only Play shows, and the controls menu offers the three ways to start an
		// episode that is not downloaded.
		assertEquals(View.GONE, pause.getVisibility());
		assertEquals(asList("Share", "Download", "Rewind", "Stop", "Preferences"), titles(PodcastTestRig.optionsMenu(screen)));
		assertEquals(asList("Download and play", "Download", "Stream"), titles(controlsMenu()));

		play.performClick();
		// Once the player is playing, Play and Pause swap visibility, and the controls menu gains
		// Pause and Stop after the two download entries.
		rig.until(() -> rig.audio.isPlaying() && pause.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, play.getVisibility());
		assertEquals(asList("Download and play", "Download", "Pause", "Stop"), titles(controlsMenu()).subList(0, 4));

		// Dragging the seek bar moves playback and shows the time; the bar stays where it was dropped
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		bar.setProgress(30000);
		// Calls the listener with fromUser true, as a drag would, after placing the bar. 30000 on
		// the bar later shows as 0:30, so the bar counts milliseconds.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(30000, bar.getProgress());
		rig.until(() -> rig.audio.getCurrentPosition() >= 30000);
		// The next position report from the player (once a second)
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Either 0:30 or 0:31, depending on how far playback has moved past the seek point by the
		// time of the report.
		assertTrue(text(screen, R.id.time_current).matches("0:3[01]"));
		assertTrue(bar.getProgress() >= 30000);

		pause.performClick();
		rig.until(() -> rig.audio.isPaused() && play.getVisibility() == View.VISIBLE);
		assertEquals("Paused", status());
		Menu menu = PodcastTestRig.optionsMenu(screen);
		// Rewind while paused: the screen shows and keeps 0, and the next Play starts there
		screen.onOptionsItemSelected(menu.findItem(R.id.rewind));
		rig.until(() -> rig.audio.getCurrentPosition() == 0);
		assertEquals("0:00", text(screen, R.id.time_current));
		assertEquals(0, rig.cache.getProgress(uri(1)));
		play.performClick();
		rig.until(() -> rig.audio.isPlaying());
		assertTrue(rig.audio.getCurrentPosition() < 30000);
		screen.onOptionsItemSelected(menu.findItem(R.id.stop));
		rig.until(() -> rig.audio.isStopped());

		// Follows the player to the next track
		play.performClick();
		rig.until(() -> rig.audio.isPlaying());
		// Sends the player's own next action to the audio service; the screen must then follow on
		// its own to episode 2.
		rig.app.startService(new Intent(rig.audio.getNextAction(), null, rig.app, AudioService.class));
		rig.until(() -> "Episode 2".equals(text(screen, R.id.title_text)));
		assertEquals("2 of 3", text(screen, R.id.track_text));

		// Back on episode 1 (tapped in the list again), "go to current track" leads to episode 2
		screen.onNewIntent(new Intent().putExtra("TRACK_INDEX", 0));
		assertEquals("Episode 1", text(screen, R.id.title_text));
		menu = PodcastTestRig.optionsMenu(screen);
		assertTrue(titles(menu).contains("Go to current track"));
		screen.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
		assertEquals("Episode 2", text(screen, R.id.title_text));

		screen.onOptionsItemSelected(menu.findItem(R.id.share));
		// The share text is "Listening to", the title, the publication date in brackets, and then
		// the episode URL.
		assertEquals("Listening to Episode 2 (Mar 2, 2020) " + uri(2), shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		screen.onOptionsItemSelected(menu.findItem(R.id.preferences));
		assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void downloadsWithProgressCancelAndDelete() throws Exception
	{
		// Episode 3 is held after 3 MiB; its data comes once the screen shows it downloading
		rig.sending = new CountDownLatch(1);
		open(2);
		screen.onOptionsItemSelected(PodcastTestRig.optionsMenu(screen).findItem(R.id.download));
		rig.until(() -> CacheItem.Status.DOWNLOADING.getLabel(screen).equals(status()));
		// The latch is opened only after the plain DOWNLOADING label shows, so the test sees that
		// label before byte counts replace it.
		rig.sending.countDown();
		rig.until(() -> status().startsWith("Downloading "));
		// While held, the status shows a partial count against the full size, the progress bar is
		// visible, and cancelling is the only control left.
		assertTrue(status(), status().matches("Downloading 2\\.[0-9]+ MB of 5\\.24 MB"));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.download_progress).getVisibility());
		assertEquals(asList("Cancel download"), titles(controlsMenu()));
		assertEquals(asList("Share", "Cancel download", "Rewind", "Stop", "Preferences"), titles(PodcastTestRig.optionsMenu(screen)));

		// Episode 2, queued behind it, is cancelled
		screen.onNewIntent(new Intent().putExtra("TRACK_INDEX", 1));
		// A second download started while one runs is queued, and it can be cancelled while still
		// queued.
		assertTrue(screen.onContextItemSelected(item(controlsMenu(), "Download")));
		rig.until(() -> "Queued".equals(status()));
		assertTrue(screen.onContextItemSelected(item(controlsMenu(), "Cancel download")));
		// Back on episode 3, cancelling stops the running download and hides the progress bar.
		screen.onNewIntent(new Intent().putExtra("TRACK_INDEX", 2));

		assertTrue(screen.onContextItemSelected(item(controlsMenu(), "Cancel download")));
		rig.until(() -> "Cancelled".equals(status()));
		assertEquals(View.GONE, screen.findViewById(R.id.download_progress).getVisibility());

		// Lets the rig send the held rest of episode 3's data.
		rig.held.countDown();
		// Episode 1 plays on at 30 s while episode 3 downloads; episode 3 keeps its own position
		screen.onNewIntent(new Intent().putExtra("TRACK_INDEX", 0));
		screen.findViewById(R.id.play).performClick();
		rig.until(() -> rig.audio.isPlaying());
		rig.audio.seekTo(30000);
		screen.onNewIntent(new Intent().putExtra("TRACK_INDEX", 2));
		// Episode 3's saved position is read before its download, so the test can check that the
		// download does not overwrite it with episode 1's 30 s.
		int saved = rig.cache.getProgress(uri(3));
		assertTrue(screen.onContextItemSelected(item(controlsMenu(), "Download")));
		rig.until(() -> "Downloaded".equals(status()));
		assertTrue(rig.cache.isDownloaded(uri(3)));
		assertEquals(saved, rig.cache.getProgress(uri(3)));
		assertTrue(titles(PodcastTestRig.optionsMenu(screen)).contains("Delete downloaded file"));
		// Episode 2 stays CANCELLED with no file on disk, so its cancelled queue entry was not
		// downloaded when the queue moved on.
		assertEquals(CacheItem.Status.CANCELLED, rig.cache.getStatus(uri(2)));
		assertTrue(!new java.io.File(rig.cache.getFilePath(uri(2))).exists());
		// Once an episode is downloaded, the controls offer only Play and deleting the file.
		assertEquals(asList("Play", "Delete downloaded file"), titles(controlsMenu()));

		assertTrue(screen.onContextItemSelected(item(controlsMenu(), "Delete downloaded file")));
		rig.until(() -> "Deleted".equals(status()));
		assertEquals("The downloaded file has been deleted", ShadowToast.getTextOfLatestToast());
		assertTrue(!rig.cache.isDownloaded(uri(3)));
	}

	/** A track on the device plays even before the cache service is bound */
	@Test
	public void localTrackPlaysBeforeTheCacheIsBound() throws Exception
	{
		// Any bind to the cache service is refused, so playback must not wait on it.
		shadowOf(rig.app).declareComponentUnbindable(new ComponentName(rig.app, AudioCacheService.class));
		Playlist.Builder builder = new Playlist.Builder(rig.app);
		builder.id = Podcast_1580908184_2be5638071_Episode.class.getName();
		builder.items = new ArrayList<>();
		AudioItem.Builder item = new AudioItem.Builder();
		item.uri = "/sdcard/Music/a.mp3";
		item.title = "A";
		builder.items.add(item.build());
		// Installs a one-item playlist, whose id is the episode screen's class name and whose item
		// is a plain file path rather than a URL, before the screen starts.
		Podcast_1580908184_2be5638071_PlaylistManager.setCurrentPlaylist(builder.build());
		screen = Robolectric.buildActivity(Podcast_1580908184_2be5638071_Episode.class, new Intent().putExtra("TRACK_INDEX", 0)).setup().get();

		screen.findViewById(R.id.play).performClick();
		// The test passes once the player holds the local path as its current item.
		rig.until(() -> rig.audio.isPlaying() && "/sdcard/Music/a.mp3".equals(rig.audio.getCurrentItem().uri));
	}

	/** The share text: the title, then artist, album and date in brackets as far as known, then the address */
	@Test
	public void shareTextWithAndWithoutDetails() throws Exception
	{
		String date = "Mon, 02 Mar 2020 10:00:00 GMT";
		// Each row gives the title, artist, album and date, then the text expected between
		// "Listening to" and the URL. Missing fields drop out along with their commas, and the
		// date shows as month, day and year.
		String[][] cases = {
			// title, artist, album, date, shared
			{"A", null, null, null, "A"},
			{"B", "Ann", null, null, "B (Ann)"},
			{"C", null, "Al", date, "C (Al, Mar 2, 2020)"},
			{"D", "Ann", "Al", date, "D (Ann, Al, Mar 2, 2020)"},
			{"E", null, null, date, "E (Mar 2, 2020)"},
		};
		Playlist.Builder builder = new Playlist.Builder(rig.app);
		builder.id = Podcast_1580908184_2be5638071_Episode.class.getName();
		builder.path = "Podcast_1580908184_2be5638071/podcast_playlist_0";
		builder.items = new ArrayList<>();
		for (String[] c : cases)
		{
			AudioItem.Builder item = new AudioItem.Builder();
			item.uri = rig.url("/audio/" + c[0] + ".mp3");
			item.title = c[0];
			item.artist = c[1];
			item.album = c[2];
			item.pubDate = c[3];
			builder.items.add(item.build());
		}
		Playlist playlist = builder.build();

		// The list screen, handed this playlist by the playlist manager
		Podcast_1580908184_2be5638071 list = rig.openList().get();
		// The playlist is installed after the list opens and announced with the PLAYLIST_LOADED
		// broadcast. The list then shows these five items in place of the feed's episodes.
		Podcast_1580908184_2be5638071_PlaylistManager.setCurrentPlaylist(playlist);
		android.support.v4.content.LocalBroadcastManager.getInstance(rig.app).sendBroadcast(new Intent(
			"com.mivorio.dev459376.app963635.Podcast_1580908184_2be5638071.PlaylistManager.broadcast.PLAYLIST_LOADED"));
		RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
		// Rows are read only once the adapter holds all five cases.
		rig.until(() -> recycler.getAdapter().getItemCount() == cases.length);
		for (int i = 0; i < cases.length; i++)
		{
			String expected = "Listening to " + cases[i][4] + " " + rig.url("/audio/" + cases[i][0] + ".mp3");
			ContextMenu menu = PodcastTestRig.contextMenu(rig.row(recycler, i));
			// The row's context menu Share and the episode screen's Share must give identical text
			// for every case.
			list.onContextItemSelected(item(menu, "Share"));
			assertEquals(expected, shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

			// The episode screen shares the same text
			Podcast_1580908184_2be5638071_PlaylistManager.setCurrentPlaylist(playlist);
			screen = Robolectric.buildActivity(Podcast_1580908184_2be5638071_Episode.class, new Intent().putExtra("TRACK_INDEX", i)).setup().get();
			screen.onOptionsItemSelected(PodcastTestRig.optionsMenu(screen).findItem(R.id.share));
			assertEquals(expected, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		}
	}
}
