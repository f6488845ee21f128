/*
 * Runs MediaPlayer for the tracks of the current Playlist as a service that is both started and
 * bound. Start intents carry PLAY, PAUSE, STOP, NEXT or PREV. A PLAY for a playlist not yet
 * installed sends the playlist's load PendingIntent and waits for onPlaylistLoaded to deliver it
 * on the main thread. Each track gets a new MediaPlayer prepared asynchronously: onPrepared starts
 * it, onCompletion advances, and onError stops. Every state change is broadcast locally, drives
 * the once-a-second position broadcast while playing, and moves the service into or out of the
 * foreground. With caching enabled, status and position go to the bound AudioCacheService.
 */
package com.mivorio.dev459376.app963635;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with MediaPlayer: the downloaded file when the cache has one,
 * the asset for asset tracks, else the stream. Started with the actions get*Action() name, bound
 * by the screens, and telling them what happens through local broadcasts.
 */
public class AudioService extends Service
	implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum PlaybackState
	{
		Playing, Paused, Stopped, Preparing
	}

	private static final String ACTION = "com.mivorio.dev459376.app963635.audio.action.";
	private static final String EXTRA = "com.mivorio.dev459376.app963635.extra.";
	private static final String BROADCAST = "com.mivorio.dev459376.app963635.broadcast.";
	private static final String CHANNEL_ID = "audio_playback";
	private static final int NOTIFICATION_ID = 6001;

	/** The running instance, for the playlist manager's callbacks */
	private static AudioService instance;

	/** Set by the client that installs the playlist (2 = the podcast screens) */
	public int playerType;
	/** Index of the current track in the playlist, -1 when none */
	int currentTrackIndex = -1;
	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer player;
	private PlaybackState playbackState = PlaybackState.Stopped;
	/**
	 * True only between onPrepared and releasePlayer; calls that need a prepared player check it
	 * first.
	 */
	private boolean prepared;
	/**
	 * Set when a remote track plays from its downloaded file; it decides between PLAYING and
	 * STREAMING in the cache.
	 */
	private boolean playingFromCache;
	private boolean cachingEnabled;
	/**
	 * Lets the next play treat the same item as the same track even when its index moved; every
	 * play clears it.
	 */
	private boolean playlistChanged;
	/**
	 * The seek applied when preparation ends; onPrepared applies only values above 0.
	 */
	private int pendingSeek = -1;
	/** A PLAY that waits for its playlist to be loaded */
	private String awaitedPlaylistId;
	private int awaitedTrackIndex;
	private int awaitedSeek;
	/**
	 * Runs the position loop and the static callbacks on the main looper.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcastManager;
	private AudioCacheService cacheService;
	private boolean cacheBound;

	private final ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// Any other binder leaves cacheService null, and then the cache is neither read nor
			// written.
			if (binder instanceof ServiceBinder)
				cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheService = null;
		}
	};

	private final Runnable positionUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// The runnable reposts itself only while Playing, so any other state ends the loop.
			if (playbackState == PlaybackState.Playing)
			{
				broadcastPosition(getCurrentPosition());
				handler.postDelayed(this, 1000);
			}
		}
	};

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// The bind creates the cache service if needed; the result is kept so that onDestroy
		// unbinds only after a successful bind.
		cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy()
	{
		// stopForeground(true) also removes the notification.
		releasePlayer();
		stopForeground(true);
		if (cacheBound)
			unbindService(cacheConnection);
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent == null)
			return START_NOT_STICKY;
		String action = intent.getAction();
		// PLAYER_TYPE is taken from any start intent that has it; without the extra, the old value
		// stays.
		playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
		if (getPlayAction().equals(action))
		{
			int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
			int seek = intent.getIntExtra(EXTRA + "SEEK_TO", -1);
			String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
			// The load runs first only when a load intent comes with an id different from the
			// installed playlist's, or when no playlist is installed; otherwise the track plays at
			// once.
			if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id)))
			{
				// Started without the screen that owns the playlist (e.g. by a download's autoplay):
				// the playlist is loaded first, and onPlaylistLoaded plays the track
				awaitedPlaylistId = playlistId;
				awaitedTrackIndex = index;
				awaitedSeek = seek;
				try
				{
					loadIntent.send();
				}
				catch (PendingIntent.CanceledException e)
				{
					// A cancelled load intent drops the wait, and this PLAY does nothing.
					awaitedPlaylistId = null;
				}
			}
			else
			{
				play(index, seek);
			}
		}
		else if (getPauseAction().equals(action))
		{
			pause();
		}
		else if (getStopAction().equals(action))
		{
			stop();
		}
		else if (getNextAction().equals(action))
		{
			skip(true);
		}
		else if (getPrevAction().equals(action))
		{
			skip(false);
		}
		// The system does not recreate the service with a null intent after killing it.
		return START_NOT_STICKY;
	}

	/** The PLAYLIST_LOAD_INTENT's load has finished; called on the playlist manager's thread */
	static void onPlaylistLoaded(final Playlist loaded)
	{
		// Posted so it runs on the main thread, where onStartCommand wrote the awaited fields.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				AudioService service = instance;
				// A load finishing for any other id, or after a newer PLAY replaced the awaited
				// id, is ignored.
				if (service != null && loaded.id != null && loaded.id.equals(service.awaitedPlaylistId))
				{
					service.awaitedPlaylistId = null;
					service.setPlaylist(loaded);
					service.play(service.awaitedTrackIndex, service.awaitedSeek);
				}
			}
		});
	}

	/** The playlist has been expanded again; its tracks may have moved. Called on the manager's thread */
	static void onPlaylistExpanded(final Playlist expanded)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				AudioService service = instance;
				// Only sets the flag; the next play then matches the current track by item instead
				// of by index.
				if (service != null && service.playlist != null && service.playlist.isSamePlaylist(expanded))
					service.playlistChanged = true;
			}
		});
	}

	public String getPlayAction()
	{
		return ACTION + "PLAY";
	}

	public String getPauseAction()
	{
		return ACTION + "PAUSE";
	}

	public String getStopAction()
	{
		return ACTION + "STOP";
	}

	public String getPrevAction()
	{
		return ACTION + "PREV";
	}

	public String getNextAction()
	{
		return ACTION + "NEXT";
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	/** The track playing keeps playing; its index is looked up in the new playlist */
	public void setPlaylist(Playlist newPlaylist)
	{
		if (newPlaylist == playlist)
			return;
		playlist = newPlaylist;
		// Example: if the playing track was at 4 and sits at 2 in the new playlist,
		// currentTrackIndex becomes 2; if indexOf finds nothing, the result is negative and the
		// new playlist's current index stays as it was.
		currentTrackIndex = (playlist != null && currentItem != null) ? playlist.indexOf(currentItem.uri) : -1;
		if (currentTrackIndex >= 0)
		{
			playlist.setCurrentIndex(currentTrackIndex);
			// The new playlist takes on the state of the track that keeps playing.
			playlist.playbackState = playbackState;
		}
	}

	/** The next PLAY's TRACK_INDEX refers to a playlist just set: its track is matched by item */
	public void setPlaylistChanged(boolean changed)
	{
		playlistChanged = changed;
	}

	/** The track playing or last played, or an empty item */
	public AudioItem getCurrentItem()
	{
		return currentItem != null ? currentItem : AudioItem.empty();
	}

	public String getNowPlayingText()
	{
		if (currentItem == null)
			return getString(R.string.no_track);
		return (currentItem.title != null && currentItem.title.length() > 0) ? currentItem.title : currentItem.uri;
	}

	/** Lets the service record the status and position of its tracks in AudioCacheService */
	public void setCachingEnabled(boolean enabled)
	{
		cachingEnabled = enabled;
	}

	public void setRepeatMode(Playlist.RepeatMode mode)
	{
		if (playlist != null)
			playlist.repeatMode = mode;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public PlaybackState getPlaybackState()
	{
		return playbackState;
	}

	public boolean isPlaying()
	{
		return playbackState == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return playbackState == PlaybackState.Paused;
	}

	public boolean isStopped()
	{
		return playbackState == PlaybackState.Stopped;
	}

	/** Has a track, preparing, playing or paused */
	public boolean isActive()
	{
		return playbackState != PlaybackState.Stopped;
	}

	public boolean isPrepared()
	{
		return prepared;
	}

	public boolean isStreaming()
	{
		return player != null && currentItem != null && currentItem.isRemote() && !playingFromCache;
	}

	public boolean isPlayingFromCache()
	{
		return player != null && playingFromCache;
	}

	/** In ms, -1 when nothing is prepared */
	public int getCurrentPosition()
	{
		// Guarded by prepared, because MediaPlayer raises errors when queried before preparation
		// or after release.
		return prepared ? player.getCurrentPosition() : -1;
	}

	/** In ms, -1 when nothing is prepared */
	public int getDuration()
	{
		return prepared ? player.getDuration() : -1;
	}

	public void seekTo(int millis)
	{
		if (prepared)
		{
			player.seekTo(millis);
			// The player may report the old position until the seek is done
			broadcastPosition(millis);
		}
		else if (player != null)
		{
			// Before preparation ends, the seek is kept for onPrepared; with no player at all it
			// is dropped.
			pendingSeek = millis;
		}
	}

	/** Plays track index (-1: the current one) from seek ms (-1: from the start, or where it is) */
	private void play(int index, int seek)
	{
		if (playlist == null)
		{
			broadcastError(getString(R.string.play_error_nothing_to_play));
			return;
		}
		if (index < 0)
			index = currentTrackIndex >= 0 ? currentTrackIndex : Math.max(playlist.getCurrentIndex(), 0);
		AudioItem item = playlist.getItem(index);
		if (item == null)
		{
			broadcastError(getString(R.string.play_error_nothing_to_play));
			return;
		}
		// Example: PLAY with index 3 while track 3 is prepared and paused resumes it instead of
		// restarting; a playlistChanged flag makes the same item count even at another index.
		boolean sameTrack = item.isSameAs(currentItem) && (playlistChanged || index == currentTrackIndex);
		playlistChanged = false;
		if (sameTrack && player != null)
		{
			// Resume the track already prepared or preparing
			currentTrackIndex = index;
			playlist.setCurrentIndex(index);
			if (!prepared)
			{
				// Still preparing, so only a new seek is recorded; playback starts in onPrepared.
				if (seek >= 0)
					pendingSeek = seek;
				return;
			}
			if (seek >= 0)
				player.seekTo(seek);
			// Already playing, so only the seek, if any, takes effect.
			if (!player.isPlaying())
			{
				player.start();
				setState(PlaybackState.Playing);
			}
			return;
		}
		startTrack(index, seek);
	}

	private void startTrack(int index, int seek)
	{
		// The old player is released first; its late callbacks fail the mp != player checks and
		// are ignored.
		releasePlayer();
		AudioItem item = playlist.getItem(index);
		playlist.setCurrentIndex(index);
		currentTrackIndex = index;
		currentItem = item;
		pendingSeek = seek;
		playingFromCache = false;
		// The track change is broadcast before preparation begins.
		broadcast(new Intent(BROADCAST + "TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", index));
		broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED"));

		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			if (item.isAsset())
			{
				String name = item.uri;
				// Asset names are relative to the playlist's audioFolder when it has one: folder
				// "audio" and uri "a.mp3" open "audio/a.mp3".
				if (playlist.audioFolder != null && playlist.audioFolder.length() > 0)
					name = playlist.audioFolder + "/" + name;
				AssetFileDescriptor fd = getAssets().openFd(name);
				try
				{
					// Offset and length select the asset within the package file; the descriptor
					// is closed once setDataSource returns.
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				}
				finally
				{
					fd.close();
				}
			}
			else if (item.isLocalFile())
			{
				// Uri.parse(...).getPath() turns both "file:" uris and plain '/' paths into a file
				// path.
				player.setDataSource(Uri.parse(item.uri).getPath());
			}
			else
			{
				String cachedPath = getCachedPath(item);
				playingFromCache = (cachedPath != null);
				// Remote tracks play their downloaded file when the cache has one; otherwise the
				// uri is streamed.
				player.setDataSource(playingFromCache ? cachedPath : item.uri);
			}
			setState(PlaybackState.Preparing);
			player.prepareAsync();
		}
		catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e)
		{
			e.printStackTrace();
			onTrackError();
		}
	}

	/** The downloaded file of a track, or null when it is not in the cache */
	private String getCachedPath(AudioItem item)
	{
		// Live streams never use the cache, and the downloaded flag alone is not enough: the file
		// must still exist.
		if (cacheService == null || item.type.isLiveStream() || !cacheService.isDownloaded(item.uri))
			return null;
		String path = cacheService.getFilePath(item.uri);
		return (path != null && new File(path).isFile()) ? path : null;
	}

	private void pause()
	{
		// In any state other than prepared and playing, PAUSE is ignored.
		if (prepared && player.isPlaying())
		{
			player.pause();
			setState(PlaybackState.Paused);
			updateCache(player.getCurrentPosition(), CacheItem.Status.PAUSED);
			broadcastPosition(getCurrentPosition());
		}
	}

	private void stop()
	{
		// The position is read before releasePlayer, which clears prepared and makes
		// getCurrentPosition return -1.
		int position = getCurrentPosition();
		releasePlayer();
		if (position >= 0)
			updateCache(position, CacheItem.Status.STOPPED);
		setState(PlaybackState.Stopped);
	}

	/** NEXT and PREV: play the next or previous track, as the playlist's rules allow */
	private void skip(boolean forward)
	{
		if (playlist == null)
			return;
		// Syncs the playlist to the track actually playing before moving away from it.
		if (currentTrackIndex >= 0)
			playlist.setCurrentIndex(currentTrackIndex);
		// When the playlist allows no move, nothing changes and the current track goes on.
		boolean moved = forward ? playlist.next(Playlist.AdvanceMode.MANUAL) : playlist.previous();
		if (moved)
		{
			int position = getCurrentPosition();
			if (position >= 0)
				updateCache(position, CacheItem.Status.STOPPED);
			startTrack(playlist.getCurrentIndex(), -1);
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		// Callbacks from a released or replaced player are ignored.
		if (mp != player)
			return;
		prepared = true;
		// A pendingSeek of 0 or -1 both start from the beginning.
		if (pendingSeek > 0)
			mp.seekTo(pendingSeek);
		mp.start();
		setState(PlaybackState.Playing);
		// Local files and assets always count as PLAYING; only a remote track streamed without the
		// cache is STREAMING.
		updateCache(-1, (playingFromCache || !currentItem.isRemote()) ? CacheItem.Status.PLAYING : CacheItem.Status.STREAMING);
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		if (mp != player)
			return;
		// Position 0 is stored on completion, so the finished track starts over next time.
		updateCache(0, CacheItem.Status.STOPPED);
		if (currentTrackIndex >= 0)
			playlist.setCurrentIndex(currentTrackIndex);
		// With no current index, or when the playlist allows no automatic advance, playback ends.
		if (currentTrackIndex >= 0 && playlist.next(Playlist.AdvanceMode.AUTOMATIC))
		{
			startTrack(playlist.getCurrentIndex(), -1);
		}
		else
		{
			releasePlayer();
			setState(PlaybackState.Stopped);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		if (mp == player)
			onTrackError();
		// Returning true marks the error as handled, so MediaPlayer does not call onCompletion
		// afterwards.
		return true;
	}

	private void onTrackError()
	{
		releasePlayer();
		updateCache(-1, CacheItem.Status.ERROR);
		setState(PlaybackState.Stopped);
		String name = (currentItem.title != null && currentItem.title.length() > 0) ? currentItem.title : currentItem.uri;
		broadcastError(getString(R.string.play_error_unable_to_play, name));
	}

	private void releasePlayer()
	{
		handler.removeCallbacks(positionUpdater);
		if (player != null)
		{
			player.release();
			player = null;
		}
		prepared = false;
	}

	/** Records a track's status, and its position when it is 0 or more */
	private void updateCache(int position, CacheItem.Status status)
	{
		// Nothing is recorded unless caching is enabled and the cache service is bound; live
		// streams never enter the cache.
		if (!cachingEnabled || cacheService == null || currentItem == null || currentItem.type.isLiveStream())
			return;
		if (position >= 0)
			cacheService.setProgressAndStatus(currentItem.uri, position, status);
		else
			cacheService.setStatus(currentItem.uri, status);
	}

	private void setState(PlaybackState state)
	{
		playbackState = state;
		if (playlist != null)
			playlist.playbackState = state;
		Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
		intent.putExtra(EXTRA + "STATE", state.name());
		intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
		// CURRENT_ITEM is never null: before any track, getCurrentItem gives an empty item.
		intent.putExtra(EXTRA + "CURRENT_ITEM", getCurrentItem());
		broadcast(intent);

		// Removing before posting keeps exactly one position loop running.
		handler.removeCallbacks(positionUpdater);
		if (state == PlaybackState.Playing)
			handler.post(positionUpdater);
		// Preparing already keeps the service in the foreground; Paused and Stopped leave it and
		// remove the notification.
		if (state == PlaybackState.Playing || state == PlaybackState.Preparing)
			startForeground(NOTIFICATION_ID, buildNotification());
		else
			stopForeground(true);
	}

	private android.app.Notification buildNotification()
	{
		// Channels exist only from Android 8; creating a channel with an id that already exists
		// keeps the existing channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
				getString(R.string.play_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		Intent intent = new Intent(this, Podcast_1580908184_2be5638071.class);
		intent.putExtra("fromNotification", true);
		// FLAG_UPDATE_CURRENT reuses the one PendingIntent with request code 0 and refreshes its
		// extras.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		return new NotificationCompat.Builder(this, CHANNEL_ID)
			.setSmallIcon(android.R.drawable.ic_media_play)
			.setContentTitle(getNowPlayingText())
			.setContentIntent(contentIntent)
			.setOngoing(true)
			.build();
	}

	private void broadcastPosition(int position)
	{
		// Nothing is sent before the first track.
		if (currentItem == null)
			return;
		Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
		intent.putExtra(EXTRA + "SEEK_POSITION", position);
		intent.putExtra(EXTRA + "FILE", currentItem.uri);
		broadcast(intent);
	}

	private void broadcastError(String message)
	{
		broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
	}

	private void broadcast(Intent intent)
	{
		// Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter matches only if it
		// lists that category.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}
}
