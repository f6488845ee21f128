/*
 * Drives AudioService with start intents shaped as the podcast screens send them, against a local
 * PlaylistTestServer that serves two episodes, while ShadowMediaPlayer fakes playback of a fixed
 * length. Each test registers media info or an exception for a source, binds the service with the
 * playlist, sends PLAY, PAUSE, STOP, NEXT or PREV, idles the main looper so the service's posted
 * work and broadcasts run, and then compares the recorded broadcasts with service and playlist
 * state. A source must be made playable before the PLAY that opens it, and bind must run before
 * any send, since send uses the controller that bind creates.
 */
package com.mivorio.dev459376.app963635;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AudioService's actions as the podcast screens send them, and the broadcasts they listen for. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	/**
	 * Prefixes of action, broadcast and extra names; events strips B from every recorded action,
	 * so each recorded broadcast must start with it.
	 */
	private static final String A = "com.mivorio.dev459376.app963635.audio.action.";
	private static final String B = "com.mivorio.dev459376.app963635.broadcast.";
	private static final String X = "com.mivorio.dev459376.app963635.extra.";
	/**
	 * Duration in milliseconds that every playable source reports; the repeat test idles LENGTH +
	 * 100 so that a track just runs out.
	 */
	private static final int LENGTH = 3000;

	private final Application app = RuntimeEnvironment.getApplication();
	private List<Intent> received;
	private PlaylistTestServer server;
	private ServiceController<AudioService> controller;
	private AudioService service;
	private Playlist playlist;
	/**
	 * Raised before every startCommand so each command gets a new start id, starting at 1.
	 */
	private int startId;

	@Before
	public void setUp() throws IOException
	{
		server = new PlaylistTestServer();
		// Records broadcasts with these action suffixes; the test keeps only the list of intents,
		// which events reads and clears.
		received = new CacheTestServer.Recorder("broadcast.STATE_CHANGED", "broadcast.POSITION_CHANGED", "broadcast.TRACK_CHANGED",
				"broadcast.NOW_PLAYING_TEXT_CHANGED", "broadcast.ERROR").intents;

		// Two items, ep1.wav titled Episode 1 at index 0 and ep2.wav titled Episode 2 at index 1,
		// both served by the local server.
		Playlist.Builder builder = new Playlist.Builder(app);
		builder.id = "com.mivorio.dev459376.app963635.Podcast_1580908184_2be5638071_Episode";
		builder.items = new ArrayList<>();
		for (int i = 1; i <= 2; i++)
		{
			AudioItem.Builder item = new AudioItem.Builder();
			item.uri = server.url("/audio/ep" + i + ".wav");
			item.title = "Episode " + i;
			builder.items.add(item.build());
		}
		playlist = builder.build();
	}

	@After
	public void tearDown()
	{
		// Destroying only a controller that exists keeps tearDown from failing when a test stopped
		// before bind.
		if (controller != null)
			controller.destroy();
		server.close();
	}

	private static void playable(String source)
	{
		// The two numbers are the duration and the preparation delay; a delay of 0 lets prepare
		// finish at once, so Preparing is followed straight by Playing.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
	}

	/** Bound as the screens bind it, with their playlist */
	private void bind()
	{
		controller = Robolectric.buildService(AudioService.class).create();
		// Runs what creation posted to the main looper before the test reaches into the service.
		shadowOf(Looper.getMainLooper()).idle();
		service = controller.get();
		service.setPlaylist(playlist);
		// Player type 2 matches the PLAYER_TYPE extra that send puts on every intent; the first
		// test checks that state broadcasts carry it back.
		service.playerType = 2;
		service.setCachingEnabled(true);
	}

	private void send(String action, int trackIndex, int seekTo)
	{
		Intent intent = new Intent(A + action, null, app, AudioService.class);
		intent.putExtra(X + "PLAYER_TYPE", 2);
		// A negative index or seek means the extra is left out of the intent altogether.
		if (trackIndex >= 0)
			intent.putExtra(X + "TRACK_INDEX", trackIndex);
		if (seekTo >= 0)
			intent.putExtra(X + "SEEK_TO", seekTo);
		controller.withIntent(intent).startCommand(0, ++startId);
		// Idling delivers the broadcasts and player callbacks the command set off before the
		// caller inspects them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The broadcasts since the last call, POSITION_CHANGED left out, as "ACTION value" */
	private List<String> events()
	{
		List<String> events = new ArrayList<>();
		for (Intent intent : received)
		{
			// For example the action ending in broadcast.STATE_CHANGED becomes just STATE_CHANGED.
			String action = intent.getAction().substring(B.length());
			// POSITION_CHANGED and NOW_PLAYING_TEXT_CHANGED match no branch here and are dropped
			// from the list.
			if (action.equals("STATE_CHANGED"))
				events.add(action + " " + intent.getStringExtra(X + "STATE"));
			else if (action.equals("TRACK_CHANGED"))
				events.add(action + " " + intent.getIntExtra(X + "TRACK_INDEX", -1));
			else if (action.equals("ERROR"))
				events.add(action + " " + intent.getStringExtra(X + "ERROR_MESSAGE"));
		}
		// Clearing makes every call return only what arrived since the previous call.
		received.clear();
		return events;
	}

	@Test
	public void playStreamsTheEpisodeAndTellsTheScreens()
	{
		playable(playlist.getUri(1));
		bind();
		// PLAY track 1 starting at 1000 ms, so the position broadcast must report at least 1000.
		send("PLAY", 1, 1000);

		Intent state = null;
		Intent position = null;
		// A later broadcast of the same kind replaces an earlier one, so the last state and the
		// last position are kept.
		for (Intent intent : received)
		{
			if (intent.getAction().equals(B + "STATE_CHANGED"))
				state = intent;
			else if (intent.getAction().equals(B + "POSITION_CHANGED"))
				position = intent;
		}
		assertEquals(2, state.getIntExtra(X + "PLAYER_TYPE", 0));
		assertTrue(playlist.getItem(1).isSameAs((AudioItem) state.getParcelableExtra(X + "CURRENT_ITEM")));
		assertEquals(playlist.getUri(1), position.getStringExtra(X + "FILE"));
		assertTrue(position.getIntExtra(X + "SEEK_POSITION", 0) >= 1000);
		// events clears received, so it must come after the loop above has read the intents.
		assertEquals(Arrays.asList("TRACK_CHANGED 1", "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), events());
		assertTrue(service.isStreaming());
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
	}

	@Test
	public void aDownloadedEpisodePlaysFromItsCachedFile() throws IOException
	{
		// A real cache service is created and registered as the binder returned for bindService on
		// its component, so AudioService reaches this instance.
		AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
		String url = playlist.getUri(0);
		// Marks episode 0 as downloaded and writes a WAV file to the path the cache gives for its
		// URL.
		cache.setItemFlag(url, true);
		File file = new File(cache.getFilePath(url));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file))
		{
			out.write(PlaylistTestServer.wav());
		}
		// Only the cached file's path is registered as playable here, not the episode URL.
		playable(file.getPath());

		bind();
		send("PLAY", 0, -1);
		assertEquals(Arrays.asList("TRACK_CHANGED 0", "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), events());
		assertTrue(service.isPlayingFromCache());
		// Playing from the cache also sets the cache entry for the URL to PLAYING.
		assertEquals(CacheItem.Status.PLAYING, cache.getStatus(url));
	}

	@Test
	public void pauseStopNextAndPrevDoWhatTheySay()
	{
		playable(playlist.getUri(0));
		playable(playlist.getUri(1));
		bind();
		send("PLAY", 0, -1);
		send("NEXT", -1, -1);
		assertEquals(1, service.currentTrackIndex);
		send("PREV", -1, -1);
		assertEquals(0, service.currentTrackIndex);
		// Drops the broadcasts from PLAY, NEXT and PREV so that only those from the steps below
		// are compared.
		events();

		// One second of looper time moves the fake player on, so the position read after PAUSE is
		// at least 1000.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		send("PAUSE", -1, -1);
		int paused = service.getCurrentPosition();
		assertTrue(paused >= 1000);
		// Another second passes while paused; the position must not move.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(paused, service.getCurrentPosition());
		// PLAY on the same track 0 resumes it: only a Playing state follows, with no TRACK_CHANGED
		// or Preparing.
		send("PLAY", 0, -1);
		send("STOP", -1, -1);
		assertEquals(Arrays.asList("STATE_CHANGED Paused", "STATE_CHANGED Playing", "STATE_CHANGED Stopped"), events());
		assertFalse(service.isActive());
	}

	@Test
	public void theRepeatModeIsKeptAtTheEndOfATrack()
	{
		playable(playlist.getUri(0));
		playable(playlist.getUri(1));
		bind();
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send("PLAY", 1, -1);
		events();
		// LENGTH + 100 ms runs track 1 to its end; with ONE_TRACK the same track starts again,
		// hence TRACK_CHANGED 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH + 100));
		assertEquals(Arrays.asList("TRACK_CHANGED 1", "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), events());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// With ALL_TRACKS the end of track 1, the last one, wraps round to track 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH + 100));
		assertEquals(Arrays.asList("TRACK_CHANGED 0", "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), events());

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		// With OFF the end of track 0 moves on to track 1, and the end of track 1 stops playback;
		// each idle covers one track.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH + 100));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH + 100));
		assertEquals(Arrays.asList("TRACK_CHANGED 1", "STATE_CHANGED Preparing", "STATE_CHANGED Playing", "STATE_CHANGED Stopped"), events());
	}

	@Test
	public void aTrackThatCannotBePlayedBroadcastsAnError()
	{
		// Setting this data source throws, so PLAY ends in Stopped and an error naming the item's
		// title, Episode 1.
		ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getUri(0)), new IOException("Unreachable"));
		bind();
		send("PLAY", 0, -1);
		assertEquals(Arrays.asList("TRACK_CHANGED 0", "STATE_CHANGED Stopped", "ERROR Unable to play Episode 1"), events());
	}
}
