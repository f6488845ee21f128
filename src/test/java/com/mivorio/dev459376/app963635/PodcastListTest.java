/*
 * Exercises the podcast list screen end to end: loading the feed into a RecyclerView, keeping the
 * scroll place across screens, refreshing, and opening episodes. It also covers context and
 * options menu entries that follow the cache and player state, the cache sync task, the track info
 * dialog, and setting an episode as a ringtone. A fresh rig per test supplies the server, player
 * and cache. open() starts the list through the rig and keeps the controller, activity and
 * recycler in fields the helpers read. Some tests reach private fields by reflection to set up
 * states that no button leads to.
 */
package com.mivorio.dev459376.app963635;

import static com.mivorio.dev459376.app963635.PodcastTestRig.item;
import static com.mivorio.dev459376.app963635.PodcastTestRig.titles;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

/** The podcast's episode list, with its feed, player and cache. */
@RunWith(RobolectricTestRunner.class)
public class PodcastListTest
{
	private PodcastTestRig rig;
	private ActivityController<Podcast_1580908184_2be5638071> controller;
	private Podcast_1580908184_2be5638071 screen;
	private RecyclerView list;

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

	private void open() throws Exception
	{
		controller = rig.openList();
		screen = controller.get();
		list = (RecyclerView) screen.findViewById(R.id.recycler);
	}

	/**
	 * Track numbers start at 1, so uri(2) is the second row.
	 */
	private String uri(int track)
	{
		return rig.url(track == 3 ? "/audio/big.mp3" : "/audio/ep" + track + ".mp3");
	}

	private ContextMenu menu(int position) throws Exception
	{
		return PodcastTestRig.contextMenu(rig.row(list, position));
	}

	private String rowText(int position, int id) throws Exception
	{
		return ((TextView) rig.row(list, position).findViewById(id)).getText().toString();
	}

	private void select(ContextMenu menu, String title)
	{
		// The screen must report the entry as handled, or the test fails at this point.
		assertTrue(screen.onContextItemSelected(item(menu, title)));
	}

	private String sharedText()
	{
		// Consumes the next started activity, so each call takes exactly one share intent, which
		// must be ACTION_SEND.
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		return share.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void showsTheFeedsEpisodesKeepsTheScrollPositionAndRefreshes() throws Exception
	{
		// With 40 episodes the list is longer than the screen, so after scrolling to 30 the first
		// fully visible row is past 0.
		rig.episodes = 40;
		open();
		assertEquals("Episode 1", rowText(0, R.id.row_title));
		list.scrollToPosition(30);
		rig.row(list, 30);
		int top = ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
		assertTrue(top > 0);
		controller.pause().stop().destroy();

		// Opened again: the saved list comes back at the same place
		open();
		rig.row(list, top);
		// The reopened screen must show the same first fully visible index as the one torn down.
		assertEquals(top, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());

		// Refresh fetches the feed again, with the spinner until the new list is in
		rig.episodes = 41;
		Menu menu = PodcastTestRig.optionsMenu(screen);
		screen.onOptionsItemSelected(menu.findItem(R.id.refresh));
		// While refreshing, the refresh item carries an action view; it is removed once the 41st
		// episode is in the list.
		assertNotNull(menu.findItem(R.id.refresh).getActionView());
		rig.until(() -> list.getAdapter().getItemCount() == 41);
		assertNull(menu.findItem(R.id.refresh).getActionView());
	}

	@Test
	public void tappingAnEpisodeOpensItsScreen() throws Exception
	{
		open();
		rig.row(list, 1).performClick();
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Podcast_1580908184_2be5638071_Episode.class.getName(), intent.getComponent().getClassName());
		// The list saves its playlist as it stops
		controller.pause().stop();
		// Waiting until the playlist manager leaves rig.services ensures the save has finished
		// before the episode screen reads the playlist.
		rig.until(() -> !rig.services.containsKey(Podcast_1580908184_2be5638071_PlaylistManager.class.getName()));

		ActivityController<Podcast_1580908184_2be5638071_Episode> episodeController = org.robolectric.Robolectric.buildActivity(Podcast_1580908184_2be5638071_Episode.class, intent).setup();
		Podcast_1580908184_2be5638071_Episode episode = episodeController.get();
		// Row 1 is the second of three playable items, because the feed item without audio is
		// skipped. The screen shows "2 of 3" along with the date, description and total time.
		assertEquals("Episode 2", text(episode, R.id.title_text));
		assertEquals("2 of 3", text(episode, R.id.track_text));
		assertTrue(text(episode, R.id.date_text).contains("2020"));
		assertEquals("About 2", text(episode, R.id.description_text));
		assertEquals("1:02:03", text(episode, R.id.time_total));

		// Played there, then back on the list: the list, with its playlist loaded again, follows it
		rig.pump();
		episode.findViewById(R.id.play).performClick();
		rig.until(() -> rig.audio.isPlaying() && rig.audio.getCurrentItem().uri.equals(uri(2)));
		// Keeps the player's playlist object, so the list's reload can be detected as a different
		// instance.
		Playlist played = rig.audio.getPlaylist();
		episodeController.pause().stop().destroy();
		// Bringing the list back makes it load its playlist again. The player then holds a new
		// playlist object, and the list offers the current-track entry.
		controller.restart().start().resume();
		rig.until(() -> rig.audio.getPlaylist() != played);
		assertTrue(titles(PodcastTestRig.optionsMenu(screen)).contains("Go to current track"));
		// subList(1, 3) skips the first entry and checks that row 1 offers Pause and Stop while it
		// plays.
		assertEquals(asList("Pause", "Stop"), titles(menu(1)).subList(1, 3));
	}

	/**
	 * Shared with the episode screen tests through a static import.
	 */
	static String text(android.app.Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Each context menu entry does its work, and shows only in the cache and playback states that allow it */
	@Test
	public void contextMenuEntriesFollowTheCacheAndPlayback() throws Exception
	{
		open();
		ContextMenu menu = menu(0);
		// A new, undownloaded episode offers the three ways to start it, plus Share.
		assertEquals(asList("Download and play", "Download", "Stream", "Share"), titles(menu));

		select(menu, "Stream");
		// Streaming episode 1 sets its cache status to STREAMING, and the player reports that it
		// is streaming.
		rig.until(() -> rig.audio.isPlaying() && rig.cache.getStatus(uri(1)) == CacheItem.Status.STREAMING);
		assertTrue(rig.audio.isStreaming());
		// Three seconds of main-looper time let the position advance, which the saved "0:03" below
		// reflects.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(asList("Download", "Pause", "Stop", "Rewind", "Share"), titles(menu(0)));

		select(menu(0), "Pause");
		rig.until(() -> rig.audio.isPaused());
		// The row shows the cache's status and saved position
		rig.until(() -> "Paused".equals(rowText(0, R.id.row_status)));
		assertEquals("0:03", rowText(0, R.id.row_progress));
		// A paused episode offers starting again in any of the three ways, alongside Stop and
		// Rewind.
		assertEquals(asList("Download and play", "Download", "Stream", "Stop", "Rewind", "Share"), titles(menu(0)));
		select(menu(0), "Rewind");
		rig.until(() -> rig.audio.getCurrentPosition() == 0);
		// Rewind also zeroes the position saved in the cache.
		assertEquals(0, rig.cache.getProgress(uri(1)));
		select(menu(0), "Stop");
		rig.until(() -> rig.audio.isStopped());
		assertEquals(asList("Download and play", "Download", "Stream", "Share"), titles(menu(0)));

		select(menu(0), "Download");
		// A downloaded episode trades the three start entries for Play and deleting the file.
		rig.until(() -> rig.cache.isDownloaded(uri(1)));
		assertEquals(asList("Play", "Delete downloaded file", "Share"), titles(menu(0)));
		select(menu(0), "Play");
		rig.until(() -> rig.audio.isPlaying());
		assertTrue(rig.audio.isPlayingFromCache());
		// After a second of looper time, the menu shows the playing state.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(asList("Pause", "Stop", "Rewind", "Delete downloaded file", "Share"), titles(menu(0)));
		File file = new File(rig.cache.getFilePath(uri(1)));
		// Deleting while the file plays removes it from disk and shows a toast.
		select(menu(0), "Delete downloaded file");
		rig.until(() -> "The downloaded file has been deleted".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(file.exists());

		// Episode 3 is held after 3 MiB, so it stays downloading until cancelled; episode 2 waits behind it
		select(menu(2), "Download");
		rig.until(() -> rig.cache.getStatus(uri(3)) == CacheItem.Status.DOWNLOADING);
		assertEquals(asList("Cancel download", "Share"), titles(menu(2)));
		// Episode 2's "Download and play" is queued behind episode 3. Once episode 3 is cancelled
		// and its data released, episode 2 is downloaded and then played from the cache.
		select(menu(1), "Download and play");
		select(menu(2), "Cancel download");
		rig.until(() -> rig.cache.getStatus(uri(3)) == CacheItem.Status.CANCELLED);
		assertEquals(asList("Download and play", "Download", "Stream", "Share"), titles(menu(2)));

		// The rest of episode 3 comes; its download stops at the next step, and episode 2's follows
		rig.held.countDown();
		rig.until(() -> rig.cache.isDownloaded(uri(2)) && rig.audio.isPlaying() && rig.audio.getCurrentItem().uri.equals(uri(2)));
		assertTrue(rig.audio.isPlayingFromCache());

		select(menu(1), "Share");
		assertEquals("Listening to Episode 2 (Mar 2, 2020) " + uri(2), sharedText());
	}

	@Test
	public void playerButtonsAndOptionsMenu() throws Exception
	{
		open();
		// Nothing played yet: no current track to go to
		assertFalse(titles(PodcastTestRig.optionsMenu(screen)).contains("Go to current track"));
		screen.findViewById(R.id.play).performClick();
		rig.until(() -> rig.audio.isPlaying() && rig.audio.getCurrentItem().uri.equals(uri(1)));
		screen.findViewById(R.id.next).performClick();
		rig.until(() -> rig.audio.isPlaying() && rig.audio.getCurrentItem().uri.equals(uri(2)));
		screen.findViewById(R.id.prev).performClick();
		rig.until(() -> rig.audio.isPlaying() && rig.audio.getCurrentItem().uri.equals(uri(1)));
		screen.findViewById(R.id.pause).performClick();
		rig.until(() -> rig.audio.isPaused());
		screen.findViewById(R.id.stop).performClick();
		rig.until(() -> rig.audio.isStopped());
		// Each tap of the repeat indicator moves on to the next mode
		screen.findViewById(R.id.indicator_repeat).performClick();
		assertEquals("Repeating the current episode", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, rig.audio.getPlaylist().repeatMode);
		screen.findViewById(R.id.indicator_repeat).performClick();
		assertEquals("Repeating all episodes", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, rig.audio.getPlaylist().repeatMode);
		screen.findViewById(R.id.indicator_repeat).performClick();
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.OFF, rig.audio.getPlaylist().repeatMode);

		screen.findViewById(R.id.play).performClick();
		rig.until(() -> rig.audio.isPlaying());
		Menu menu = PodcastTestRig.optionsMenu(screen);
		assertEquals(asList("Share", "Refresh", "Go to current track", "Stop", "Repeat off", "Repeat current episode",
			"Repeat all episodes", "Preferences"), titles(menu));
		screen.onOptionsItemSelected(menu.findItem(R.id.share));
		assertEquals("Listening to Episode 1 " + uri(1), sharedText());
		screen.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
		assertEquals(0, shadowOf(screen).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));
		screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, rig.audio.getPlaylist().repeatMode);
		screen.onOptionsItemSelected(menu.findItem(R.id.preferences));
		assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		screen.onOptionsItemSelected(menu.findItem(R.id.stop));
		rig.until(() -> rig.audio.isStopped());
	}

	/** Each cache sync cancels the one before it; a sync running when the cache service goes away goes on with the service it began with */
	@Test
	public void cacheSyncIsCancelledByTheNextAndOutlivesADisconnect() throws Exception
	{
		open();
		List<Runnable> syncs = new ArrayList<>();
		// Sync tasks are captured instead of run, so the test can count them and decide when each
		// one runs.
		ShadowPausedAsyncTask.overrideExecutor(syncs::add);
		Intent loaded = new Intent(PodcastTestRig.P + "AudioCache.broadcast.LOADED").putExtra(PodcastTestRig.X + "FILENAME", "audio_cache.dat");
		LocalBroadcastManager.getInstance(rig.app).sendBroadcast(loaded);
		LocalBroadcastManager.getInstance(rig.app).sendBroadcast(loaded);
		shadowOf(Looper.getMainLooper()).idle();
		// Two LOADED broadcasts start two syncs, and starting the second cancels the first.
		assertEquals(2, syncs.size());
		// Each captured Runnable is also a Future, which the cast relies on.
		assertTrue(((Future<?>) syncs.get(0)).isCancelled());

		// The system reports the cache service gone while the sync is on its first track
		Field connection = Podcast_1580908184_2be5638071.class.getDeclaredField("cacheServiceConnection");
		connection.setAccessible(true);
		// The private service connection and playlist are taken by reflection, so the disconnect
		// can be fired from inside the sync.
		ServiceConnection cacheConnection = (ServiceConnection) connection.get(screen);
		Field field = Podcast_1580908184_2be5638071.class.getDeclaredField("playlist");
		field.setAccessible(true);
		Playlist playlist = (Playlist) field.get(screen);
		AtomicBoolean armed = new AtomicBoolean(true);
		// The replacement list fires onServiceDisconnected on its first get, so the disconnect
		// arrives after the sync has started on its first track.
		playlist.items = new ArrayList<AudioItem>(playlist.items)
		{
			@Override
			public AudioItem get(int index)
			{
				// getAndSet makes the disconnect fire only once, however many items the sync
				// reads.
				if (armed.getAndSet(false))
					cacheConnection.onServiceDisconnected(null);
				return super.get(index);
			}
		};
		// Run on the test thread, the second sync meets the disconnect partway through.
		syncs.get(1).run();
		// A cleared armed flag shows the sync read an item. A non-null result shows it completed
		// despite the disconnect.
		assertFalse(armed.get());
		assertNotNull(((Future<?>) syncs.get(1)).get());
	}

	/** The track info dialog, reached through the context menu group the screen handles */
	@Test
	public void trackInfoShowsTheStreamStatus() throws Exception
	{
		open();
		// Built by hand because track info sits in context menu group 6, which the screen handles.
		// Item id 0 leads to episode 1 and id 1 to episode 2.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		screen.onContextItemSelected(menu.add(6, 0, 0, "Track info"));
		rig.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The title joins the episode title and, after a blank line, the song reported by the
		// stream status page.
		assertEquals("Episode 1\n\nSong A", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		// Each figure from the status page appears on its own line under the online notice.
		assertEquals("The stream is online\nListeners: 12 (9 unique)\nPeak listeners: 30\nMaximum listeners: 100\nBitrate: 128 kbps",
			((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString());
		assertEquals("About 1", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		rig.until(() -> !dialog.isShowing());

		// No status page: the episode's own details (in a new screen: Robolectric prepares a
		// managed dialog only once)
		controller.pause().stop().destroy();
		open();
		// With the rig's status page cleared, the dialog falls back to the episode's own details
		// and hides the stream text.
		rig.status7 = null;
		screen.onContextItemSelected(menu.add(6, 1, 0, "Track info"));
		rig.until(() -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog() instanceof AlertDialog);
		AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Episode 2", ((TextView) second.findViewById(R.id.title_text)).getText().toString());
		assertEquals(android.view.View.GONE, second.findViewById(R.id.shoutcast_text).getVisibility());
	}

	/** Setting an episode as a sound: switched off by the screen's flags, switched on here */
	@Test
	public void setsAnEpisodeAsRingtone() throws Exception
	{
		open();
		Field enabled = Podcast_1580908184_2be5638071.class.getDeclaredField("ringtoneMenuEnabled");
		enabled.setAccessible(true);
		// The ringtone entry is off by default, so the private flag is set directly.
		enabled.setBoolean(screen, true);
		shadowOf(rig.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		AppOpsManager ops = (AppOpsManager) rig.app.getSystemService(android.content.Context.APP_OPS_SERVICE);
		// With write-settings denied, choosing the entry first asks, then sends the user to the
		// system's write-settings screen.
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), rig.app.getPackageName(), AppOpsManager.MODE_ERRORED);

		screen.onContextItemSelected(new ContextMenuBuilder(screen).add(1, 1, 0, "Ringtone"));
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), rig.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// After allowing the write, delivers the settings screen's return with request code 50 and
		// result 0; the ringtone is then set.
		screen.onActivityResult(50, 0, null);

		List<Intent> results = new ArrayList<>();
		// The receiver is registered before the wait, so it catches the ringtone-set broadcast.
		LocalBroadcastManager.getInstance(rig.app).registerReceiver(new android.content.BroadcastReceiver()
		{
			@Override
			public void onReceive(android.content.Context context, Intent intent)
			{
				results.add(intent);
			}
		}, new android.content.IntentFilter("com.mivorio.dev459376.app963635.SetRingtoneService.RINGTONE_SET"));
		rig.until(() -> !results.isEmpty());
		android.net.Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(rig.app, RingtoneManager.TYPE_RINGTONE);
		// The URI in the broadcast must equal the system's default ringtone URI.
		assertEquals(results.get(0).getStringExtra("com.mivorio.dev459376.app963635.SetRingtoneService.RINGTONE_URI"), String.valueOf(ringtone));
		try (java.io.InputStream in = rig.app.getContentResolver().openInputStream(ringtone))
		{
			// The content read back through the resolver must be 64 << 10 = 65536 bytes long.
			assertEquals(64 << 10, in.readAllBytes().length);
		}
	}
}
