/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome goes out as a local broadcast named ACTION + "broadcast.*". Every status change is
 * stored in the status field and also written to SharedPreferences, so the static readStatus
 * helpers can report progress to other components. A loaded or expanded playlist is kept in the
 * static currentPlaylist, and EXPAND and SAVE work on that playlist, so a LOAD or a
 * setCurrentPlaylist call must come first. CANCEL is acted on in onStartCommand on the main
 * thread, because queued work in onHandleIntent would only see it after the current job ends.
 */
package com.mivorio.dev459376.app963635;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast_1580908184_2be5638071_PlaylistManager extends IntentService
{
	/**
	 * Intent actions are built as ACTION + "action.LOAD", "action.EXPAND", "action.SAVE" or
	 * "action.CANCEL", and broadcast actions as ACTION + "broadcast.NAME".
	 */
	private static final String ACTION = "com.mivorio.dev459376.app963635.Podcast_1580908184_2be5638071.PlaylistManager.";
	/**
	 * Extra keys are built as EXTRA + name, for example EXTRA + "FILENAME". This prefix is not the
	 * same string as ACTION, so senders must use this one for extras.
	 */
	private static final String EXTRA = "com.mivorio.dev459376.app963635.PlaylistManager.extra.";

	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 * Assign it only through setStatus so the stored preference stays in step.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile so a CANCEL handled on the main thread reaches the loader the worker is using.
	 * savePlaylist also replaces this field.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set to true only by CANCEL and never cleared, so every later LOAD or EXPAND handled by this
	 * service instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it is shared by every caller and outlives each service instance. Loads and
	 * expansions replace it before they broadcast, so receivers see the new playlist.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	public Podcast_1580908184_2be5638071_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Podcast_1580908184_2be5638071_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must be set before any onHandleIntent call, since every result is sent through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Cancel a pending or running load unless a save is in progress
		if (status != PlaylistStatus.SAVING && playlistLoader != null
			&& (playlistLoader.state == Playlist.PlaylistLoader.State.PENDING
				|| playlistLoader.state == Playlist.PlaylistLoader.State.LOADING))
			playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;

		// The expander is cancelled whatever the status is, unlike the loader above.
		if (playlistExpander != null
			&& (playlistExpander.state == Playlist.PlaylistExpander.State.PENDING
				|| playlistExpander.state == Playlist.PlaylistExpander.State.EXPANDING))
			playlistExpander.cancelExpanding();

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// CANCEL sets the flag and stops the running loader or expander right away. It still goes
		// to super, which queues it, and onHandleIntent then ignores it.
		if (intent != null && (ACTION + "action.CANCEL").equals(intent.getAction()))
		{
			cancelled = true;
			if (playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancelExpanding();

			stopSelf();
		}

		// super queues the intent for onHandleIntent on the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		final String action = intent.getAction();
		if ((ACTION + "action.LOAD").equals(action))
		{
			// LOADING is stored before the filename is checked, so a bad request still ends with
			// ERROR_LOADING stored.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA + "FILENAME");
			// Defaults to one day. A value of 0 or less turns off the age check in loadPlaylist.
			final long maxAgeMillis = intent.getLongExtra(EXTRA + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			// A null or empty filename gets an error broadcast that carries only STATUS.
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// loadPlaylist sets the final status itself and returns null unless the playlist is
			// fresh.
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);

			// If the service was cancelled, we don't care what status we were going to use, we
			// want to stop now. Also if there is a loader/expander left running, stop
			if (cancelled || (playlistLoader != null && playlistLoader.isRunning()) ||
				(playlistExpander != null && playlistExpander.isRunning()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if (playlist == null)
			{
				// Here the STATUS extra carries the reason loadPlaylist left, such as STALE,
				// NOT_FOUND or ERROR_LOADING.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION + "broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA + "STATUS", status.name());
				broadcastIntent.putExtra(EXTRA + "FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			else if (playlist != null)
			{
				if (playlist != null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION + "broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Becomes current before the broadcast is sent. Status stays FRESH as
					// loadPlaylist set it.
					setCurrentPlaylist(playlist);
					broadcastIntent.putExtra(EXTRA + "FILENAME", filename);
					broadcastIntent.putExtra(EXTRA + "PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
		}
		else if ((ACTION + "action.EXPAND").equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			// The expansion source is the current playlist, so it fails with ERROR_EXPANDING if
			// nothing has been loaded or set.
			Playlist sourcePlaylist = getCurrentPlaylist();
			if (sourcePlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Playlist playlist = null;
			// The id is kept so error broadcasts can name the source playlist.
			String id = sourcePlaylist.id;
			// String-array resource ids that supply the tracks. Each defaults to 0 when absent.
			int filesResId = intent.getIntExtra(EXTRA + "FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra(EXTRA + "TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra(EXTRA + "DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra(EXTRA + "TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra(EXTRA + "FILENAME");
			// An empty filename turns saving off. A null filename passes this check, but
			// savePlaylist then rejects it and reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename)
				&& intent.getBooleanExtra(EXTRA + "SAVE_AFTER_EXPANDING", false);

			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);
			}
			else
			{
				Resources res = getResources();
				if (res != null)
				{
					// Stored in the field before expanding so a CANCEL on the main thread can stop
					// it.
					playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.imageUrl);
					if (playlistExpander != null)
					{
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						Playlist.PlaylistExpander expander = playlistExpander;
						expander.title = sourcePlaylist.title;
						expander.artist = sourcePlaylist.artist;
						expander.album = sourcePlaylist.album;
						expander.albumArtist = sourcePlaylist.albumArtist;
						// Expansion runs synchronously on the worker thread.
						playlist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
					}
				}
			}

			// If the expander was cancelled, we don't care what status we were going to use, we
			// want to stop now.
			if (playlistExpander != null && playlistExpander.isRunning())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
			}
			else if (playlist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
			}
			else if (playlist != null)
			{
				// EXPANDED is stored before AudioService is told and before the broadcast. A save
				// after that moves status on to SAVING and then SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told of the expanded playlist that becomes current.
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION + "broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(playlist);
					broadcastIntent.putExtra(EXTRA + "PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				if (saveAfterExpanding)
				{
					savePlaylist(playlist, filename);
				}
			}
		}
		else if ((ACTION + "action.SAVE").equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA + "FILENAME");
			// A null current playlist or a missing filename ends in ERROR_SAVING.
			savePlaylist(getCurrentPlaylist(), filename);
		}
		else if ((ACTION + "action.CANCEL").equals(action))
		{
			// Cancelling is handled in onStartCommand()
		}
	}

	/**
	 * Loads synchronously and returns a Playlist only when the file is fresh. Otherwise it returns
	 * null with the status set to STALE, NOT_FOUND or ERROR_LOADING. If the loader was cancelled
	 * it sets no status, and the caller takes the cancelled branch.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null)
		{
			try
			{
				// Time is taken before loading, so the age is measured from when the request
				// started.
				long currentMillis = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isRunning() && playlistLoader.state != Playlist.PlaylistLoader.State.FAILED)
				{
					long ageMillis = currentMillis - playlistLoader.timestamp;

					// Example: maxAgeMillis is 86,400,000 (one day) and the file was saved two
					// days ago, so ageMillis is 172,800,000 and the result is STALE. A timestamp
					// in the future gives a negative age, which is also STALE. maxAgeMillis 0
					// skips the check.
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = new Playlist(playlistLoader, this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService is notified before the caller broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (playlistLoader.state == Playlist.PlaylistLoader.State.FAILED)
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// Starts true, so a failed precondition or an IOException both end in ERROR_SAVING and an
		// error broadcast.
		boolean errorSaving = true;

		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces playlistLoader with one that wraps the playlist. While the status is
			// SAVING, onDestroy leaves this loader alone.
			playlistLoader = new Playlist.PlaylistLoader(playlist);

			if (playlistLoader == null)
				return;

			try
			{
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				errorSaving = false;
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}
		if (errorSaving)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Every transition writes the field and the preference. Call it before broadcastError, which
	 * reads status.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatusPreference("STATUS", status);
	}

	private void saveStatusPreference(String key, PlaylistStatus value)
	{
		String prefsName = "com.mivorio.dev459376.app963635.Podcast_1580908184_2be5638071.PlaylistManager";
		SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored. The preferences name must match the one in
	 * saveStatusPreference.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		String prefsName = "com.mivorio.dev459376.app963635.Podcast_1580908184_2be5638071.PlaylistManager";
		SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

    /**
     * Generate an Intent to trigger the loading of an existing playlist from the
     * specified file, whatever its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, final String filename)
    {
		// An explicit intent for this service. The zero max age turns off the staleness check in
		// loadPlaylist.
		Intent intent = new Intent(ACTION + "action.LOAD", null, context, Podcast_1580908184_2be5638071_PlaylistManager.class);
        long maxAge = 0; // Ignore save date of playlist
        intent.putExtra(EXTRA + "FILENAME", filename);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		return intent;
	}

	/**
	 * Carries only FILENAME, with no STATUS extra.
	 */
	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA + "FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * STATUS is the current field value. FILENAME and PLAYLIST_ID are added only when they are
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA + "STATUS", status.name());
		if (filename != null)
			intent.putExtra(EXTRA + "FILENAME", filename);
		if (playlistId != null)
			intent.putExtra(EXTRA + "PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Lets receivers build filter actions, for example getActionPrefix() +
	 * "broadcast.PLAYLIST_LOADED".
	 */
	public static String getActionPrefix()
	{
		return ACTION;
	}
}
