/*
 * Shows a podcast's track list in a RecyclerView and drives playback of it through a bound
 * AudioService and downloads through a bound, also started, AudioCacheService. The playlist comes
 * either from four parallel string-array resources, built here, or from the
 * Podcast_1580908184_2be5638071_PlaylistManager service, whose load, expand and save results come
 * back as local broadcasts. onStart binds both services and registers four receivers, and onStop
 * saves state, unbinds and unregisters them, so the cache and playlist references are only live
 * between the two. CacheSyncTask brings each track's cache record in line with the files on disk
 * and the player state after every bind or cache load, and per-track context menus turn the cache
 * and playback state into download, stream, play, pause, stop, rewind, delete, share and ringtone
 * actions.
 */
package com.mivorio.dev459376.app963635;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own listener three times over: View clicks for the playback buttons, and
 * item clicks and context menus from PlaylistAdapter, which is why refreshPlaylistView passes this
 * three times when it creates the adapter.
 */
public class Podcast_1580908184_2be5638071 extends MivorioActivity
        implements View.OnClickListener , PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about this activity with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    //
    // Fields
    //
    private String statusText;
    /**
     * Volatile so a write from one thread is seen by others; it is written back to and read from
     * the instance state bundle under "LastBad7Html" and compared by isStatusChanged against a
     * track URI.
     */
    volatile String lastBad7Html;

    /**
     * A null receiver field means that receiver is not registered: onStart only creates and
     * registers a receiver whose field is null, and onStop unregisters and nulls each one, so
     * calling onStart again without onStop never registers twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Holds the most recent CacheSyncTask; every place that starts one cancels the held task
     * first, and onStop cancels and drops it, so normally only one sync runs at a time.
     */
    private CacheSyncTask syncTask;


    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * One Toast is kept and re-used by setRepeatMode, so pressing the repeat indicator several
     * times replaces the shown text instead of queueing a toast per press.
     */
    private Toast toast = null;
    /**
     * audioServiceBound turns true only in onServiceConnected, while audioServiceStarting turns
     * true as soon as bindService is called; onStart tests both so a second onStart before the
     * connection arrives does not issue a second bind.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceStarting = false;
    /**
     * cacheServiceStarted is set when startService and bindService are issued, cacheServiceBound
     * when the connection arrives; onStop clears both after unbinding so the next onStart starts
     * and binds again.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceStarted;
    private int toolbarColor;
    private int toolbarSwatchColor = -536870913;
    private int toolbarSwatchTextColor = -536870913;

    /**
     * These flags gate the ringtone, notification, alarm and share entries:
     * onCreateItemContextMenu and onContextItemSelected consult them before adding or acting on
     * the matching group.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareIconShown = true;

    /**
     * -1 means not resolved yet; onCreate fills it from AppInfo.resolveIconResId, and the share
     * code uses it to get the app name for the fallback share text.
     */
    int iconResId = -1;

    //
    // Inner classes
    //

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every action below updates views that describe this activity's playlist, so
            // broadcasts are ignored unless the service is playing the same playlist this screen
            // shows.
            if (!isCurrentPlaylistPlaying())
            {
                // Not our playlist
                return;
            }

            if ("com.mivorio.dev459376.app963635.broadcast.STATE_CHANGED".equals(action))
            {
                // Update play/pause/stop buttons

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    // The adapter redraws every row because a state change can alter the play,
                    // pause and stop state of both the previous and the new current track.
                    adapter.notifyDataSetChanged();
                }

            }
            else if ("com.mivorio.dev459376.app963635.broadcast.POSITION_CHANGED".equals(action))
            {
                // seekBar is set to null in onStop, so a position broadcast that arrives while the
                // views are released is dropped.
                if (seekBar != null)
                {
                    // The position defaults to 0 when the extra is missing, and the same value
                    // feeds both the seek bar progress and the formatted time text.
                    int pos = intent.getIntExtra("com.mivorio.dev459376.app963635.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    if (currentTimeView == null)
                    {
                        // The time view is looked up lazily and cached, so the first position
                        // update after the layout exists finds it.
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null)
                    {
                        currentTimeView.setText(TimeFormatter.formatTime(pos));
                    }
                }
            }
            else if ("com.mivorio.dev459376.app963635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev459376.app963635.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev459376.app963635.broadcast.ERROR".equals(action))
            {
                String msg = intent.getStringExtra("com.mivorio.dev459376.app963635.extra.ERROR_MESSAGE");
                if (msg != null)
                {
                    // setTrackTitle also stores the text in statusText, which onSaveInstanceState
                    // saves, so the error stays on screen after the activity is recreated.
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // A status change can concern any track, visible or not, so the whole list is redrawn
            // rather than one row.
            if ("com.mivorio.dev459376.app963635.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // Something has changed, but it may not be shown on
                // screen so let's just redraw the RecyclerView

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

            }
            else if ("com.mivorio.dev459376.app963635.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                     "com.mivorio.dev459376.app963635.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String uri = intent.getStringExtra("com.mivorio.dev459376.app963635.extra.FROM_URI");
                if (uri != null && uri.length() > 0)
                {
                    if (playlist != null)
                    {
                        playlist.indexOf(uri);
                    }
                }

            }
            else if ("com.mivorio.dev459376.app963635.AudioCache.broadcast.DELETED".equals(action))
            {
                String uri = intent.getStringExtra("com.mivorio.dev459376.app963635.extra.FROM_URI");

                // An empty or missing URI is ignored, and indexOf returning -1 means the deleted
                // file belongs to another playlist, so no toast is shown for it.
                if (uri != null && uri.length() > 0)
                {
                    // If this URI is in our playlist, tell the user that the
                    // downloaded file has been deleted

                    if (playlist != null && playlist.indexOf(uri) != -1)
                    {
                        Toast.makeText(Podcast_1580908184_2be5638071.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }

            }
            else if ("com.mivorio.dev459376.app963635.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev459376.app963635.extra.FILENAME");
                // Only loads of the two cache files this activity switches to and merges in
                // onStart and in the cache service connection trigger a resync; loads of other
                // files made by other screens are ignored.
                if (filename != null &&
                    (filename.equals("audio_cache.dat") || filename.equals("Podcast_1580908184_2be5638071_cache.dat")))
                {
                    // A new sync task is started for each load and replaces the one held in
                    // syncTask, which is cancelled first; onStop cancels the last.
                    if (syncTask != null)
                    {
                        syncTask.cancel(true);
                    }
                    syncTask = new CacheSyncTask();
                    if (syncTask != null)
                    {
                        syncTask.execute();
                    }

                    // Redrawing right away shows the freshly loaded records before the sync task
                    // finishes; the task redraws again only if it changes something.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }

            }
            else if ("com.mivorio.dev459376.app963635.AudioCache.broadcast.CANCELLED".equals(action))
            {

            }
            else if ("com.mivorio.dev459376.app963635.AudioCache.broadcast.ERROR".equals(action))
            {
                String msg = intent.getStringExtra("com.mivorio.dev459376.app963635.extra.ERROR_MESSAGE");
                // An empty message is not shown, so the user only sees toasts that carry text.
                if (msg != null && msg.length() > 0)
                {
                    Toast.makeText(Podcast_1580908184_2be5638071.this, msg, Toast.LENGTH_LONG).show();
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev459376.app963635.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev459376.app963635.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev459376.app963635.Podcast_1580908184_2be5638071.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the field is replaced, against the old playlist field (the local
                // playlist declared below does not exist yet); it is also true when the service
                // holds no playlist at all, so an idle service receives the loaded one.
                boolean isCurrentPlaylistPlaying = (audioService != null && (audioService.getPlaylist() == null ||
                                                    audioService.getPlaylist().isSamePlaylist(playlist)));

                // The repeat mode comes from the saved preference and the shuffle mode from
                // getShuffleMode, and both are pushed onto the loaded playlist so it follows the
                // activity's settings rather than whatever the manager stored.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // This local shadows the field of the same name, which is why the following
                // assignments qualify the field with the activity's this.
                Playlist playlist = Podcast_1580908184_2be5638071_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Podcast_1580908184_2be5638071.this.playlist = playlist;
                    Podcast_1580908184_2be5638071.this.playlist.repeatMode = repeatMode;
                    Podcast_1580908184_2be5638071.this.playlist.shuffleMode = shuffleMode;
                    // Synced with the service before the view refresh, so the current index and
                    // playback state taken from the service are already in the playlist when the
                    // adapter draws it.
                    syncPlaylistWithService(Podcast_1580908184_2be5638071.this.playlist);

                    refreshPlaylistView();

                    // After a plain load the playlist, now carrying the repeat and shuffle modes,
                    // is written back through the manager; the expand branch below does not save
                    // because startPlaylistExpand asks the manager to save after expanding.
                    savePlaylist();

                    if (isCurrentPlaylistPlaying)
                    {
                        // When this playlist was the one playing, the new instance replaces it in
                        // the service, with player type 2 and caching on, the same settings
                        // playTrack and the play button use.
                        audioService.setPlaylist(Podcast_1580908184_2be5638071.this.playlist);
                        audioService.playerType = 2;
                        audioService.setCachingEnabled(true);
                    }

                    // Rebuilding the menu makes onPrepareOptionsMenu recompute whether "go to
                    // current track" is shown for the new playlist.
                    supportInvalidateOptionsMenu();
                }

            }
            else if ("com.mivorio.dev459376.app963635.Podcast_1580908184_2be5638071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable stored playlist was found, so an expand is started from the track
                // resources; it shows the refresh spinner until an EXPANDED or ERROR broadcast
                // arrives.
                startPlaylistExpand();

            }
            else if ("com.mivorio.dev459376.app963635.Podcast_1580908184_2be5638071.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handover as for a loaded playlist, except that nothing is saved here and
                // the refresh spinner is stopped afterwards.
                boolean isCurrentPlaylistPlaying = (audioService != null && (audioService.getPlaylist() == null ||
                                                    audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Podcast_1580908184_2be5638071_PlaylistManager.getCurrentPlaylist();
                if (playlist != null)
                {
                    Podcast_1580908184_2be5638071.this.playlist = playlist;
                    Podcast_1580908184_2be5638071.this.playlist.repeatMode = repeatMode;
                    Podcast_1580908184_2be5638071.this.playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(Podcast_1580908184_2be5638071.this.playlist);

                    refreshPlaylistView();

                    if (isCurrentPlaylistPlaying)
                    {
                        audioService.setPlaylist(Podcast_1580908184_2be5638071.this.playlist);
                        audioService.playerType = 2;
                        audioService.setCachingEnabled(true);
                    }

                    supportInvalidateOptionsMenu();
                }

                // Called even when the manager has no current playlist, so the spinner never keeps
                // turning after an expand finishes.
                hideRefreshAction();

            }
            else if ("com.mivorio.dev459376.app963635.Podcast_1580908184_2be5638071.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev459376.app963635.Podcast_1580908184_2be5638071.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra is the name of a PlaylistStatus constant; valueOf throws
                // IllegalArgumentException for any other text, and only an expand error stops the
                // spinner, while load and save errors change nothing on screen.
                String s = intent.getStringExtra("com.mivorio.dev459376.app963635.PlaylistManager.extra.STATUS");
                if (s != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status)
                    {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    //
    // Fields
    //

    private AudioService audioService;
    /**
     * The permission request in progress: the request code (1, 2 or 3, also naming the ringtone
     * type) and the track it applies to, both -1 when nothing is pending; they survive the trip
     * through the permission dialog or the system settings screen and are cleared once that trip
     * ends.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    //
    // Methods
    //

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    /**
     * Lower-cases "Podcast" and appends a suffix, so the result is "podcast_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast_1580908184_2be5638071_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Whether the parent screen can be reached is decided by the shared checker for this
        // activity under the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The candidate parent activity class names come from a string-array resource rather than
        // from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * recyclerView is looked up once in onCreate and is used as non-null by most methods below,
     * including the receivers and onStop.
     */
    protected RecyclerView recyclerView;
    /**
     * Used both to lay out the list and to save and restore the first fully visible row through
     * saveListPosition and restoreListScroll.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Flipped on each tick of blinkTimer to alternate the time text between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Non-null only while the options menu exists and holds the refresh item; showRefreshAction
     * and hideRefreshAction change its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh spinner was asked for before the menu existed, so onCreateOptionsMenu
     * can start it once the item is available; it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * When false, onCreateOptionsMenu removes the refresh item entirely; it is true only for
     * expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause, which marks a stop
     * caused by a configuration change.
     */
    private boolean retainedConfig;
    /**
     * True while the track info dialog is meant to be on screen; saved in the instance state so
     * onCreate knows to load the playlist with a zero maximum age.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track info text, read from the live dialog in onSaveInstanceState and
     * re-applied by onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The track info strings are what onPrepareDialog shows; onMetadataLoaded fills them and they
     * are saved and restored with the instance state so a recreated dialog can show the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set from the display's rotation at the end of onCreate; -1 means no display was available.
     */
    private int lastRotation = -1;

    /**
     * Decides where the playlist comes from: when true the manager service loads or expands it,
     * when false onCreate builds it from resources.
     */
    private boolean playlistExpandable;
    /**
     * The playlist on screen; the playlist receiver, the audio service connection and onCreate
     * replace it, and the service may end up holding the same instance.
     */
    private Playlist playlist;
    /**
     * The cache service reference is null until its connection arrives and again after onStop or a
     * disconnect, so every use below is null-checked or falls back to starting the service with an
     * intent.
     */
    private AudioCacheApi audioCacheApi;
    private AudioCacheService audioCacheService;

    /**
     * Static, so this switch is shared by every instance; the context menu offers the download
     * entries only while it is true.
     */
    private static boolean downloadEnabled = true;
    /**
     * Track to start playing automatically, taken from the "AutoPlayTrack" launch extra; -1 means
     * none, and it is reset to -1 after one attempt.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for track 0 to be played once both the playlist and the service are ready; onCreate
     * resets it to false.
     */
    private boolean pendingAutoPlay;

    /**
     * Read from PodcastPreferences on every onStart, so a change made on the preferences screen is
     * picked up on return.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    /**
     * Local broadcasts stay inside this process and are delivered on the main thread, so the
     * receivers may touch views directly.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created on the main thread with the activity, so runnables posted here run on the UI thread
     * even when they are posted from a background task callback.
     */
    private final Handler handler = new Handler();
    /**
     * Each run toggles the current-time text: blinkVisible starts false, so the first tick hides
     * the text and sets the flag, and the second tick shows it again.
     */
    private RepeatingTimer blinkTimer = new RepeatingTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reconciles each playlist track's cache record with the files on external storage and with
     * the audio service's playback state. doInBackground runs on a worker thread and reads the
     * activity's playlist, audioService and audioCacheService fields once, at its start, since
     * the main thread replaces or clears them while it runs (onStop, a new playlist). It returns true
     * only when a cache record was changed, so onPostExecute redraws the list only when needed.
     */
    final class CacheSyncTask extends AsyncTask
     {
        /**
         * Nothing to set up here; the task reads its inputs from the activity's fields when it
         * starts running.
         */
        public CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            final Playlist playlist = Podcast_1580908184_2be5638071.this.playlist;
            final AudioService audioService = Podcast_1580908184_2be5638071.this.audioService;
            final AudioCacheService audioCacheService = Podcast_1580908184_2be5638071.this.audioCacheService;
            boolean res = false;

            // Bring the cache status of every playlist track in line with the
            // files on external storage and with the current playback state.

            if (playlist != null && audioCacheService != null)
            {
                String externalStorageState = Environment.getExternalStorageState();
                // A read-only mount still lets the files be checked for existence, so both mounted
                // states count as available here.
                boolean externalStorageAvailable = (Environment.MEDIA_MOUNTED.equals(externalStorageState) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState));
                // Checked once per run; queued tracks are only handed to the downloader when
                // downloads are currently allowed.
                boolean canDownload = NetworkUtil.canDownload();
                boolean isCurrentPlaylistPlaying = false;

                // With a bound audio service the loop also reconciles play states; without one
                // only the file checks below run.
                if (audioService != null)
                {
                    isCurrentPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another playlist is playing, the current item is the empty item, so no
                    // track of this playlist is treated as the current one.
                    AudioItem curItem = (isCurrentPlaylistPlaying ? audioService.getCurrentItem() : AudioItem.empty());
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount; i++)
                    {
                        // Checked before each track, so cancel(true) from onStop or from a newer
                        // task stops the loop between tracks rather than at the end.
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String fromUri = item.uri;
                            boolean isCurItem = (item.isSameAs(curItem));

                            if (audioCacheService.hasEntry(fromUri))
                            {
                                CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);
                                // Two mismatches are repaired: a record flagged downloaded whose
                                // file is missing loses its flag, and a record with status
                                // DOWNLOADED but no flag is flagged when its file exists or reset
                                // to NONE when it does not.
                                if (cacheItem.downloaded)
                                {
                                    // Someone might have deleted the file that we
                                    // have in cache, so make sure the file is actually there

                                    boolean gotCacheFile = (externalStorageAvailable &&
                                            audioCacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(audioCacheService.getFilePath(cacheItem.fileName)).exists());

                                    // If we don't have the downloaded file, mark it as not downloaded

                                    if (!gotCacheFile)
                                    {
                                        audioCacheService.setItemFlag(fromUri, false);
                                        res = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                                {
                                    boolean gotCacheFile = (externalStorageAvailable &&
                                            audioCacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(audioCacheService.getFilePath(cacheItem.fileName)).exists());

                                    if (gotCacheFile)
                                    {
                                        audioCacheService.setItemFlag(fromUri, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(fromUri, CacheItem.Status.NONE);
                                    }
                                    // The record changed either way, so the list must be redrawn.
                                    res = true;
                                }

                                CacheItem.Status status = cacheItem.status;
                                // A queued remote track is started as a download only while
                                // downloads are allowed; local tracks and live streams stay
                                // queued.
                                if (canDownload && status == CacheItem.Status.QUEUED)
                                {
                                    if (item.isRemote() && !item.type.isLiveStream())
                                    {
                                        // Live streams are not downloaded

                                        audioCacheService.download(item.uri, false);
                                    }
                                }
                                else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                {
                                    // This track is no longer the one being played

                                    if (!isCurrentPlaylistPlaying || !isCurItem)
                                    {
                                        audioCacheService.setStatus(fromUri, CacheItem.Status.STOPPED);

                                        res = true;
                                    }
                                }
                            }

                            // If the current playlist is playing and this is the current track,
                            // make sure the status is in sync

                            if (isCurrentPlaylistPlaying && isCurItem)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        audioCacheService.setStatus(fromUri, CacheItem.Status.STREAMING);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(fromUri, CacheItem.Status.PLAYING);
                                    }

                                    res = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    audioCacheService.setStatus(fromUri, CacheItem.Status.PAUSED);

                                    res = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without an audio service the loop only repeats the file checks; play states
                    // are left as they are until a service is bound and a new sync runs.
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String fromUri = item.uri;

                            if (audioCacheService.hasEntry(fromUri))
                            {
                                CacheItem cacheItem = audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.downloaded)
                                {
                                    // Someone might have deleted the file that we
                                    // have in cache, so make sure the file is actually there

                                    boolean gotCacheFile = (externalStorageAvailable &&
                                            audioCacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(audioCacheService.getFilePath(cacheItem.fileName)).exists());

                                    if (!gotCacheFile)
                                    {
                                        audioCacheService.setItemFlag(fromUri, false);
                                        res = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                                {
                                    boolean gotCacheFile = (externalStorageAvailable &&
                                            audioCacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(audioCacheService.getFilePath(cacheItem.fileName)).exists());

                                    if (gotCacheFile)
                                    {
                                        audioCacheService.setItemFlag(fromUri, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(fromUri, CacheItem.Status.NONE);
                                    }
                                    res = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                AudioCacheService cacheService = audioCacheService;
            }

            return res;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // doInBackground returns a Boolean on every path, so the cast holds.
            boolean changed = (Boolean) result;
            // A cancelled task does not redraw, so a task that was replaced or stopped in onStop
            // never touches the list, and recyclerView is checked in case the views are gone.
            if (!isCancelled() && changed && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }

    }


    /**
     * Shows the service's position on the seek bar and as formatted time, then posts itself again
     * through the seek bar 1000 ms later while the service is playing; once playback stops it is
     * not rescheduled, so the loop ends by itself.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getCurrentPosition();
                    // A position of -1 means the service has no position; the seek bar is still
                    // set and the time text is reset to "0:00" instead of formatting -1.
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.formatTime(pos));
                        }
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must exist before onStart, which registers every receiver through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1580908184_2be5638071_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's own size, which lets the layout skip a full
        // re-measure on adapter changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (iconResId == -1)
        {
            iconResId = AppInfo.resolveIconResId(this);
        }

        boolean gettingTrackInfo = false;

        // Restores the track info, the status text and the refresh flags; gettingTrackInfo becomes
        // true when a metadata fetch was still pending at save time, and that later forces a fresh
        // playlist load.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (pendingAudioItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is put back in the title view and becomes statusText again
            // through setTrackTitle.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Read the launch extras
        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is missing; a value of 0 or more is consumed once by
            // refreshPlaylistView or by the audio service connection.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            if (intent.getBooleanExtra("fromNotification", false))
            {
            }
        }

        pendingAutoPlay = false;

        // When the manager is already loading or expanding, its running job will deliver the
        // playlist by broadcast, so none is started or built here.
        if (!Podcast_1580908184_2be5638071_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                int maxAge;
                // While track info is shown or being fetched, 0 is passed as the maximum age;
                // otherwise 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
                if (showingTrackInfo || gettingTrackInfo)
                {
                    maxAge = 0;
                }
                else
                {
                    maxAge = (1000 * 60 * 60 * 24);    // 1 day
                }

                loadPlaylist(maxAge);
            }
            else
            {
                // Build the playlist from the bundled track resources

                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Podcast_1580908184_2be5638071/podcast_playlist_0";
                builder.state = Playlist.Builder.State.LOADING;
                Resources resources = getResources();
                String[] files = resources.getStringArray(R.array.Podcast_1580908184_2be5638071_track_files);
                String[] titles = resources.getStringArray(R.array.Podcast_1580908184_2be5638071_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Podcast_1580908184_2be5638071_track_descriptions);
                String[] types = resources.getStringArray(R.array.Podcast_1580908184_2be5638071_track_types);
                builder.items = null;
                builder.state = Playlist.Builder.State.LOADING;
                loadTracks:
                {
                    if (files != null && titles != null && descriptions != null && types != null
                            && files.length == titles.length && files.length == descriptions.length
                            && files.length == types.length)
                    {
                        builder.items = new ArrayList<>(files.length);
                        for (int i = 0; i < files.length; i++)
                        {
                            if (builder.state == Playlist.Builder.State.CANCELLED)
                            {
                                break loadTracks;
                            }
                            // Each entry of the types array must be the exact name of an
                            // AudioItem.Type constant; valueOf throws IllegalArgumentException for
                            // anything else.
                            AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
                            AudioItem.Builder itemBuilder = new AudioItem.Builder();
                            itemBuilder.uri = files[i];
                            itemBuilder.title = titles[i];
                            itemBuilder.description = descriptions[i];
                            itemBuilder.type = type;
                            builder.items.add(itemBuilder.build());
                        }
                    }
                    // Reached both after the loop and when the arrays do not match, so the builder
                    // is always marked LOADED with a fresh timestamp.
                    builder.timestamp = System.currentTimeMillis();
                    builder.state = Playlist.Builder.State.LOADED;
                }
                builder.orderType = Playlist.OrderType.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                // The same path, order, modes and id that startPlaylistExpand gives its playlist,
                // so both sources describe the same podcast playlist.
                builder.id = "com.mivorio.dev459376.app963635.Podcast_1580908184_2be5638071_Episode";
                playlist = builder.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // On a fresh start the flags are computed now; after recreation they came from the
            // saved bundle and are kept.
            if (savedInstanceState == null)
            {
                needRefreshAction = (playlistExpandable = Playlist.isExpandable(this));
            }
            // An expand already in progress gets its spinner back, or has it deferred until the
            // menu exists.
            if (Podcast_1580908184_2be5638071_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads
        AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        // Remember rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Only a non-null display is read; otherwise lastRotation stays -1.
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Read on every start so a setting changed on the preferences screen is used when the user
        // comes back.
        playbackMode = PodcastPreferences.getPlaybackMode(this);

        // Start audio service
        if (!audioServiceBound && !audioServiceStarting)
        {
            // Set before bindService, so another onStart before the connection arrives sees a bind
            // in progress and does not bind again.
            audioServiceStarting = true;

            // The START action and player type 2 go with the bind intent; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.mivorio.dev459376.app963635.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev459376.app963635.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Start caching service
        if (!cacheServiceBound && !cacheServiceStarted)
        {
            // The service is started and then bound with the application context, so it keeps
            // running after onStop unbinds; BIND_IMPORTANT raises its priority while bound.
            cacheServiceStarted = true;

            // First start the AudioCacheService service

            Intent intent = new Intent("com.mivorio.dev459376.app963635.AudioCache.action.START", null,
                                        getApplicationContext(), AudioCacheService.class);
            startService(intent);

            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE |
                                                        Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound && audioCacheService != null)
        {
            // Already bound: the cache is switched to the shared file and this podcast's file is
            // merged in, and the LOADED broadcast for either name makes the receiver start a new
            // sync.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast_1580908184_2be5638071_cache.dat");
        }

        // Register broadcast receivers

        if (audioCacheReceiver == null)
        {
            // The cache receiver listens for every AudioCache broadcast it handles;
            // CATEGORY_DEFAULT is added to each filter here, so only intents whose categories it
            // matches are delivered.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev459376.app963635.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev459376.app963635.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev459376.app963635.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev459376.app963635.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev459376.app963635.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev459376.app963635.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev459376.app963635.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
            }
        }

        if (audioServiceReceiver == null)
        {
            // The player receiver covers state, text, position, track and error broadcasts, though
            // it acts only on state, position and error.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev459376.app963635.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev459376.app963635.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev459376.app963635.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev459376.app963635.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev459376.app963635.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev459376.app963635.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev459376.app963635.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            // The playlist manager's actions carry this activity's class name in their prefix, so
            // broadcasts from other screens' managers do not match.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev459376.app963635.Podcast_1580908184_2be5638071.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev459376.app963635.Podcast_1580908184_2be5638071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev459376.app963635.Podcast_1580908184_2be5638071.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev459376.app963635.Podcast_1580908184_2be5638071.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev459376.app963635.Podcast_1580908184_2be5638071.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only playlists driven by the manager are refreshed on restart; built-in lists are left
        // as they are.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            // An EXPANDED status triggers a new expand, a SAVED status a load limited to a day's
            // age, and any other status leaves the playlist untouched.
            PlaylistStatus status = Podcast_1580908184_2be5638071_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                // 1 day, the same max age onCreate uses when no track info is showing.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Save the position of the top item
        saveListPosition();

        // Cleared here so only a configuration change, which sets it again, is seen as retained.
        retainedConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content banner again when the delayed ad load is signalled.
        AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Saving is skipped while the manager is loading or expanding, because savePlaylist puts
        // this activity's playlist into the manager's current-playlist slot.
        if (playlistExpandable && !Podcast_1580908184_2be5638071_PlaylistManager.isLoadingOrExpanding(this))
        {
            savePlaylist();
        }

        if (syncTask != null)
        {
            // The running sync is cancelled and dropped, so it cannot redraw after the views and
            // services are released.
            syncTask.cancel(true);
            syncTask = null;
        }

        // A bind still pending is released too, so the next onStart binds again.
        if (audioServiceBound || audioServiceStarting)
        {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceStarting = false;
        }

        // The adapter gives up its cache reference before the service reference is dropped below.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            ((PlaylistAdapter)adapter).setAudioCache(null);
        }

        // Writes the cache to disk if the service is still running, before the unbind.
        AudioCacheService.saveCacheIfRunning(this, audioCacheService);

        // Unbinding does not stop the service because it was also started; the reference is
        // dropped so nothing uses it until the next connection.
        if (cacheServiceBound || cacheServiceStarted)
        {
            // Unbind
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;

            audioCacheService = null;
        }

        // Unregister broadcast receivers
        if (audioCacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped and the refresh spinner removed; setTrackTitle and the
        // position updates look the views up again on demand.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onDestroy()
    {
        // A metadata fetch still running is cancelled so its callback cannot post work for a
        // destroyed activity.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingAudioItem = null;

        audioService = null;    // Don't stop the service, just clear the activity reference

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the coming stop as part of a configuration change; onPause clears the mark again.
        retainedConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // A fetch still pending is saved under "GettingTrackInfo"; on restore it makes onCreate
        // load the playlist with a zero maximum age.
        if (pendingAudioItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            // The scroll offset is read from the live dialog only while it is shown; otherwise the
            // key is left out and onCreate restores 0.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Builds an empty playlist with this podcast's path, order, modes and id, hands it to the
     * manager through its static current-playlist slot, then starts the EXPAND action with the
     * resource ids of the four track arrays and the JSON file name; the manager is asked to save
     * after expanding, and the spinner runs until the EXPANDED or ERROR broadcast.
     */
    private void startPlaylistExpand()
    {
        Intent intent = new Intent("com.mivorio.dev459376.app963635.Podcast_1580908184_2be5638071.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1580908184_2be5638071_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(Podcast_1580908184_2be5638071.this);
        builder.path = "Podcast_1580908184_2be5638071/podcast_playlist_0";
        builder.orderType = Playlist.OrderType.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = "com.mivorio.dev459376.app963635.Podcast_1580908184_2be5638071_Episode";
        Podcast_1580908184_2be5638071_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev459376.app963635.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1580908184_2be5638071_track_files);
        intent.putExtra("com.mivorio.dev459376.app963635.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1580908184_2be5638071_track_titles);
        intent.putExtra("com.mivorio.dev459376.app963635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1580908184_2be5638071_track_descriptions);
        intent.putExtra("com.mivorio.dev459376.app963635.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1580908184_2be5638071_track_types);
        intent.putExtra("com.mivorio.dev459376.app963635.PlaylistManager.extra.FILENAME", "Podcast_1580908184_2be5638071_playlist.json");
        intent.putExtra("com.mivorio.dev459376.app963635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter the first time, with whatever cache service is bound (possibly null);
     * later calls only swap in the playlist and, when one is bound, the cache service, so a null
     * cache never replaces a live one here.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null)
                {
                    adapter.setAudioCache(audioCacheService);
                }
            }
        }

        // The saved row is re-applied after every refresh, so reloading the list keeps the user's
        // place.
        restoreListScroll();

        // Autoplay needs both a playlist and a bound service; a requested track is played only if
        // the service is stopped or paused on another playlist. For example AutoPlayTrack 3 with a
        // stopped service plays track 3, while a playing service drops the request, since
        // autoPlayTrack is reset to -1 either way.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isCurrentPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylistPlaying))
                {
                    playTrack(autoPlayTrack);

                }
                autoPlayTrack = -1;
            }
            else if (pendingAutoPlay)
            {
                boolean isCurrentPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylistPlaying))
                {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    // PlaylistAdapter.ItemClickListener

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indexes, such as a row without a position, are ignored.
        if (trackIndex < 0) {
            return;
        }

        // Opens the episode screen for the track; CLEAR_TOP brings an existing instance of it back
        // to the top instead of stacking a new one.
        Intent intent = new Intent(this, Podcast_1580908184_2be5638071_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", trackIndex);

        // The manager's static slot carries this playlist to the episode screen.
        Podcast_1580908184_2be5638071_PlaylistManager.setCurrentPlaylist(playlist);

        // The start of the activity is wrapped in a StartActivityTask and handed to
        // AdHelper.runWithInterstitial.
        AdHelper.runWithInterstitial(this, new StartActivityTask(this, intent));
    }

    private void playTrack(int index)
    {
        if (playlist != null)
        {
            // The playlist's current index moves even when the service is not bound and nothing
            // starts playing.
            playlist.setCurrentIndex(index);
        }

        AudioItem track = null;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
            // The track is read through the adapter, which shows the same playlist as the field
            // after refreshPlaylistView.
            track = ((PlaylistAdapter)adapter).getItem(index);
        }
        if (track != null && audioService != null)
        {
            // The service gets this playlist with player type 2 and caching on before the play
            // intent is sent, so the index in the intent refers to this playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCachingEnabled(true);

            Intent intent = new Intent(audioService.getPlayAction(), null, Podcast_1580908184_2be5638071.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev459376.app963635.extra.TRACK_INDEX", index);

            // Resume from the saved position if there is one

            if (audioCacheService != null)
            {
                // A saved position of 0 or more is passed as SEEK_TO so playback resumes there; a
                // negative value starts from the beginning.
                int cachedPos = audioCacheService.getProgress(track.uri);
                if (cachedPos >= 0)
                {
                    intent.putExtra("com.mivorio.dev459376.app963635.extra.SEEK_TO", cachedPos);
                }
            }

            startService(intent);
            // The title view is dropped so the next setTrackTitle looks it up again.
            trackTitleView = null;

            // If the service is not bound yet the same play intent is used for the bind, and
            // audioServiceStarting stops onStart from binding a second time.
            if (!audioServiceBound)
            {
                audioServiceStarting = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

    }

    /**
     * Applies the mode to the service and the playlist, stores its enum name under "REPEAT_MODE"
     * in the shared preferences file, and shows the message when one is given; a null or empty
     * message shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        // Save to prefs
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev459376.app963635.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so getRepeatMode sees the new value as soon as this
                // returns.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            // Show message
            if (message != null && message.length() > 0)
            {
                if (toast == null)
                {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null)
                {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /** The mode setRepeatMode saved last, OFF before any. */
    private Playlist.RepeatMode getRepeatMode()
    {
        // Reads the same file and key that setRepeatMode writes; a stored text that is not a
        // RepeatMode constant name makes valueOf throw.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev459376.app963635.SoundBoardActivity", Context.MODE_PRIVATE);
        return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    private void restoreListScroll()
    {
        // Uses this activity's own preferences; with no saved value the list scrolls to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // The first fully visible row is kept; NO_POSITION, for example on an empty list or
            // when no row fits completely, is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            // Save index preference
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    // Save the position of our playlist if available

                    if (playlist != null)
                    {
                        // The playback state name and current track index are stored next to the
                        // row, in the same activity preferences.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Passes the loaded playlist to the audio service, keeping the service's current track selected
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // The two playlists count as the same if they are one object or if all ten
                // compared fields are equal, including the item lists and the modes.
                Playlist current = playlist;
                boolean samePlaylist = true;
                if (current != servicePlaylist)
                {
                    if (current != null)
                    {
                        if (!EqualsUtil.equal(servicePlaylist.title, current.title) || !EqualsUtil.equal(servicePlaylist.id, current.id)
                                || !EqualsUtil.equal(servicePlaylist.sourceType, current.sourceType) || !EqualsUtil.equal(servicePlaylist.audioFolder, current.audioFolder)
                                || !EqualsUtil.equal(servicePlaylist.shuffleMode, current.shuffleMode) || !EqualsUtil.equal(servicePlaylist.ordering, current.ordering)
                                || !EqualsUtil.equal(servicePlaylist.repeatMode, current.repeatMode) || !EqualsUtil.equal(servicePlaylist.version, current.version)
                                || !EqualsUtil.equal(servicePlaylist.items, current.items) || !EqualsUtil.equal(servicePlaylist.path, current.path))
                        {
                            samePlaylist = false;
                        }
                    }
                    else
                    {
                        samePlaylist = false;
                    }
                }

                // When they differ, the service's playlist must still be the same playlist as the
                // new one by isSamePlaylist; otherwise the method returns without handing the new
                // playlist to the service.
                if (!samePlaylist)
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // The service's index is trusted only if its item matches the item the service
                    // is playing; otherwise the playing item is searched in the new playlist.
                    int track = servicePlaylist.getCurrentIndex();
                    if (track == -1 || !AudioItem.isSame(servicePlaylist.getItem(track), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            // Find the item by equality first, then by URI
                            track = -1;
                            if (newPlaylist.items != null)
                            {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++)
                                {
                                    if (currentItem.equals(newPlaylist.items.get(i)))
                                    {
                                        track = i;
                                        break;
                                    }
                                }
                            }
                            if (track == -1)
                            {
                                track = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else
                        {
                            track = -1;
                        }
                    }

                    // An index not found, or out of range, leaves the new playlist's current index
                    // as it was.
                    if (newPlaylist.isValidIndex(track))
                    {
                        newPlaylist.setCurrentIndex(track);
                    }
                }

                // The service's playback state is copied whenever the service has a playlist, so
                // the context menus read a current state from the playlist.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // A service without a playlist receives the new one directly, with player type 2.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    //
    // Methods
    //

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        MenuItem item;

        // When the share icon is shown it is forced onto the toolbar with its own drawable;
        // otherwise the item is removed from the menu.
        if (shareIconShown)
        {
            item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            // The refresh item is remembered so the spinner can be shown on it; a spinner
            // requested before the menu existed is started now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;

            // Remove the menu item so the progress spinner does not appear
            // (setVisible only makes it invisible, it IS still clickable in the overflow)

            menu.removeItem(R.id.refresh);
        }

        // Finishes through the base activity's overload that also receives the inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // "Go to current track" is shown only when this playlist is the one the service is playing
        // and it has a current index.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if(item!=null) {
            boolean visible = false;
            if (playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                int trackIndex = playlist.getCurrentIndex();
                if (trackIndex != -1) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override 
    public boolean onOptionsItemSelected(MenuItem aItem)
    {
        // Starts as handled; the branches set it false when they do not handle the item, and the
        // final return then passes the item on to the base class.
        boolean res = true;

        switch (aItem.getItemId())
        {
            case R.id.goto_current_track:
                // The same test as onPrepareOptionsMenu is repeated because the state can change
                // after the menu was prepared; with no current track the user gets a toast
                // instead.
                if (playlist != null && audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                {
                    // Get current track
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1)
                    {
                        // Start the activity

                        Intent intent = new Intent(this, Podcast_1580908184_2be5638071_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);

                        Podcast_1580908184_2be5638071_PlaylistManager.setCurrentPlaylist(playlist);

                        startActivity(intent);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }

                }
                else
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;

            case R.id.repeat_mode_off:
                // Each repeat item applies its mode silently, without a toast, and needs a
                // playlist; without one the item is reported as not handled.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    res = true;
                }
                else
                {
                    res = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    res = true;
                }
                else
                {
                    res = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    res = true;
                }
                else
                {
                    res = false;
                }
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                res = false;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                res = false;
                break;

            case R.id.refresh:
                // Save scroll position
                saveListPosition();

                startPlaylistExpand();

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Podcast_1580908184_2be5638071.this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.share:
                String shareText = "";
                // While the service is active the text is the "listening to" phrase with the
                // now-playing text, unless that text is the no-track string, followed by the
                // playing track's URI; for example a now-playing text "Ep 5" and URI u give the
                // phrase for "Ep 5", a space, then u.
                if (audioService != null && audioService.isActive())
                {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null)
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        shareText += trackItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareText = buildShareText(playlist.getCurrentItem());
                }

                // If neither the service nor the playlist produced any text, the app name is
                // shared in the "listening to" phrase instead.
                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, iconResId));
                }

                // A plain text SEND intent lets the user pick the sharing app.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;

            default:
                res = false;
                break;
        }

        // Items left unhandled here go to the base class.
        return res || super.onOptionsItemSelected(aItem);
    }

    private boolean isCurrentPlaylistPlaying()
    {
        // True only when a service is bound, a playlist exists and the service's playlist is the
        // same playlist.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, final int trackIndex)
    {
        // An invalid index or a missing playlist leaves the menu without any items or header.
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            AudioItem selectedTrack = playlist.getItem(trackIndex);
            if (selectedTrack != null)
            {
                menu.setHeaderTitle(selectedTrack.title);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Every playback and download entry depends on the cache service; without it only the
            // share entry can be added.
            if (audioCacheService != null)
            {
                String fromUri;
                boolean canDownload;

                // Offer the download options for remote tracks that have not been downloaded

                if (selectedTrack != null && selectedTrack.isRemote() && !selectedTrack.isLocalFile() &&
                    !audioCacheService.isDownloaded(selectedTrack.uri))
                {
                    if (downloadEnabled)
                    {
                        fromUri = selectedTrack.uri;
                        canDownload = false;
                        if (audioCacheService != null)
                        {
                            CacheItem.Status status = audioCacheService.getStatus(fromUri);
                            // Download entries appear unless the track is queued, downloading,
                            // downloaded or playing, and "download and play" is also hidden while
                            // it streams. For example status NONE offers download and play,
                            // download, and stream, while STREAMING offers download only.
                            canDownload = (status != CacheItem.Status.QUEUED &&
                                    status != CacheItem.Status.DOWNLOADING &&
                                    status != CacheItem.Status.DOWNLOADED &&
                                    status != CacheItem.Status.PLAYING);
                        }

                        if (canDownload)
                        {
                            if (audioCacheService.getStatus(selectedTrack.uri) != CacheItem.Status.STREAMING)
                            {
                                menu.add(GROUP_SET_DOWNLOAD_AND_PLAY, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(GROUP_SET_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // Check if we're downloading the file

                    boolean isDownloading = (audioCacheService != null ? audioCacheService.getStatus(selectedTrack.uri) == CacheItem.Status.DOWNLOADING : false);
                    // "Cancel download" is added only while the track's status is DOWNLOADING.
                    if (isDownloading)
                    {
                        menu.add(GROUP_SET_CANCEL_DOWNLOAD, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                    }

                    fromUri = selectedTrack.uri;
                    canDownload = false;
                    if (audioCacheService != null)
                    {
                        CacheItem.Status status = audioCacheService.getStatus(fromUri);
                        // Streaming is offered unless the track is already streaming, downloading,
                        // downloaded or playing.
                        canDownload = (status != CacheItem.Status.STREAMING &&
                                status != CacheItem.Status.DOWNLOADING &&
                                status != CacheItem.Status.DOWNLOADED &&
                                status != CacheItem.Status.PLAYING);
                    }

                    if (canDownload)
                    {
                        menu.add(GROUP_SET_STREAM, trackIndex, 0, R.string.audio_context_menu_stream);
                    }

                    // Show pause and stop options if this is the current track of the playing playlist

                    if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        if (audioService.isPlaying())
                        {
                            menu.add(GROUP_SET_PAUSE, trackIndex, 0, R.string.audio_context_menu_pause);
                        }

                        if (audioService.isPlaying() || audioService.isPaused())
                        {
                            menu.add(GROUP_SET_STOP, trackIndex, 0, R.string.audio_context_menu_stop);

                            int pos = (audioService != null ? audioService.getCurrentPosition() : 0);
                            if (pos > 0)
                            {
                                menu.add(GROUP_SET_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
                            }
                        }
                        else
                        {
                            int cachedPos = audioCacheService.getProgress(selectedTrack.uri);
                            if (cachedPos > 0)
                            {
                                menu.add(GROUP_SET_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
                            }
                        }
                    }
                    else
                    {
                        int cachedPos = audioCacheService.getProgress(selectedTrack.uri);
                        if (cachedPos > 0)
                        {
                            menu.add(GROUP_SET_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                }
                else
                {
                    // For local or downloaded tracks the state comes from the playlist's
                    // playbackState, which syncPlaylistWithService copies from the service.
                    boolean isCurrentTrack = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));
                    AudioService.PlaybackState state = playlist.playbackState;

                    // Play is offered unless this is the current track and it is already playing.
                    if (!isCurrentTrack || state != AudioService.PlaybackState.Playing)
                    {
                        menu.add(GROUP_SET_PLAY, trackIndex, 0, R.string.audio_context_menu_play);
                    }

                    if (isCurrentTrack)
                    {
                        // Pause appears while the current track plays or prepares, and stop in any
                        // state but Stopped.
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
                        {
                            menu.add(GROUP_SET_PAUSE, trackIndex, 0, R.string.audio_context_menu_pause);
                        }

                        if (state != AudioService.PlaybackState.Stopped)
                        {
                            menu.add(GROUP_SET_STOP, trackIndex, 0, R.string.audio_context_menu_stop);
                        }

                        int pos = (audioService != null ? audioService.getCurrentPosition() : 0);
                        if (pos > 0)
                        {
                            menu.add(GROUP_SET_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else
                    {
                        int cachedPos = audioCacheService.getProgress(selectedTrack.uri);
                        if (cachedPos > 0)
                        {
                            menu.add(GROUP_SET_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }

                    // Delete is shown for files that have been downloaded

                    if (selectedTrack != null)
                    {
                        // Delete is only offered for tracks the cache reports as downloaded.
                        if (audioCacheService.isDownloaded(selectedTrack.uri))
                        {
                            menu.add(GROUP_SET_DELETE, trackIndex, 0, R.string.audio_context_menu_delete);
                        }
                    }
                }
            }

            // Share at the bottom

            if (shareMenuEnabled)
            {
                // Share is added last for any valid track, with or without a cache service.
                menu.add(GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Context menu group ids; they are distinct from the group ids 1 to 6 defined with the
     * constants below, because onContextItemSelected tells the action apart by group alone.
     */
    private static final int GROUP_SET_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_SET_DOWNLOAD = 12;
    private static final int GROUP_SET_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_SET_STREAM = 14;
    private static final int GROUP_SET_PLAY = 15;
    private static final int GROUP_SET_PAUSE = 16;
    private static final int GROUP_SET_STOP = 17;
    private static final int GROUP_SET_REWIND = 18;
    private static final int GROUP_SET_DELETE = 19;

    @Override
    public boolean onContextItemSelected(MenuItem aItem)
    {
        // Every entry was added with the track index as its item id, so the id is the track; -1
        // goes straight to the base class.
        int index = aItem.getItemId();
        if (index != -1)
        {
            int groupId = aItem.getGroupId();
            // Track info sets the pending item and shows the progress dialog; onPrepareDialog for
            // that dialog starts the metadata fetch.
            if (groupId == GROUP_TRACK_INFO)
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if (item != null)
                    {
                        pendingAudioItem = item;
                        showDialog(SHOW_TRACK_INFO_PROGRESS);
                    }
                }
                return true;
            }

            switch (groupId)
            {
                case GROUP_MANAGE_RINGTONE:
                    // When system settings are already writable the flow goes on to the storage
                    // permission; otherwise the user is first sent to the write-settings screen,
                    // and onActivityResult continues from there.
                    if (ringtoneMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_RINGTONE, index);
                        }
                        else
                        {
                            requestWriteSettings(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_RINGTONE, index);
                        }
                    }
                    break;
                case GROUP_MANAGE_NOTIFICATION:
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_NOTIFICATION, index);
                        }
                        else
                        {
                            requestWriteSettings(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_NOTIFICATION, index);
                        }
                    }
                    break;
                case GROUP_MANAGE_ALARM:
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_ALARM, index);
                        }
                        else
                        {
                            requestWriteSettings(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_ALARM, index);
                        }
                    }
                    break;

                case GROUP_SHARE:
                    if (shareMenuEnabled)
                    {
                        Intent shareIntent = null;
                        String msg;

                        if (playlist != null)
                        {
                            AudioItem track = playlist.getItem(index);
                            if (track != null)
                            {
                                // The share text is built from the track's details; the app name
                                // fallback is used when that text is empty.
                                msg = buildShareText(track);

                                if (msg.length() == 0)
                                {
                                    msg = getString(R.string.listening_to, AppInfo.getAppName(this, iconResId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case GROUP_SET_DOWNLOAD_AND_PLAY:
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(index);
                        if (item != null)
                        {
                            // Only remote tracks that are not live streams can be downloaded and
                            // played.
                            if (item.isRemote() && !item.type.isLiveStream())
                            {
                                // A new request code per PendingIntent keeps each one separate,
                                // since Android treats PendingIntents with the same request code
                                // and matching intents as the same.
                                int requestCode = RequestCodes.next();
                                PendingIntent bgIntent = createPlayPendingIntent(this,
                                        playlist, index, item.title, requestCode);
                                if (bgIntent != null)
                                {
                                    if (audioCacheService != null)
                                    {
                                        // With the cache service bound the download starts
                                        // directly; otherwise the service is started with a
                                        // DOWNLOAD intent carrying the URI, autoplay and the play
                                        // PendingIntent.
                                        audioCacheService.startDownload(item.uri, false, true, bgIntent);
                                    }
                                    else
                                    {
                                        Intent downloadIntent = new Intent("com.mivorio.dev459376.app963635.AudioCache.action.DOWNLOAD",
                                                                            null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev459376.app963635.extra.FROM_URI", item.uri);
                                        downloadIntent.putExtra("com.mivorio.dev459376.app963635.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev459376.app963635.extra.AUTOPLAY_INTENT", bgIntent);
                                        startService(downloadIntent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                case GROUP_SET_DOWNLOAD:
                    if (playlist != null)
                    {
                        // Get the track at the pressed position
                        AudioItem item = playlist.getItem(index);
                        // The same remote, non-live test as for download-and-play; the download
                        // does not start playback.
                        if (item != null && item.isRemote() && !item.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(item.uri, false);
                            }
                            else
                            {
                                // The service is not bound. Start the download but do not play.

                                Intent downloadIntent = new Intent("com.mivorio.dev459376.app963635.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev459376.app963635.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev459376.app963635.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                case GROUP_SET_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; there is no intent fallback here.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem item = playlist.getItem(index);
                        if (item != null)
                        {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                case GROUP_SET_STREAM:
                    // Streaming and playing both go through playTrack; the service chooses between
                    // the cached file and the stream.
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case GROUP_SET_PLAY:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case GROUP_SET_PAUSE:

                    if (audioService != null && playlist != null)
                    {
                        // Pause and stop only act when the chosen row is the current track of the
                        // playlist the service is playing, so a stale menu on another row does
                        // nothing.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                            audioService.playerType = 2;
                            audioService.setCachingEnabled(true);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Podcast_1580908184_2be5638071.this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case GROUP_SET_STOP:
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                            audioService.playerType = 2;
                            audioService.setCachingEnabled(true);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, Podcast_1580908184_2be5638071.this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                case GROUP_SET_REWIND:
                    if (audioService != null && playlist != null)
                    {
                        boolean rewound = false;
                        // For the current track the player seeks to 0 and the saved progress is
                        // reset; for any other track only the saved progress is reset, so its next
                        // play starts from the beginning.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                            audioService.playerType = 2;
                            audioService.setCachingEnabled(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            rewound = true;
                        }
                        else if (audioCacheService != null)
                        {
                            // Reset the saved position of a track that is not playing
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            rewound = true;
                        }

                        // The list is redrawn so the rewound row no longer shows progress.
                        if (rewound)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case GROUP_SET_DELETE:
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(index);

                        if (item != null)
                        {
                            // The file is deleted through the bound service or, when unbound, by
                            // starting the service with a DELETE intent; the DELETED broadcast
                            // then triggers the toast in the cache receiver.
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(item.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev459376.app963635.AudioCache.action.DELETE",
                                                                    null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev459376.app963635.extra.FROM_URI", item.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(aItem);
            }

            // Every known group returns true, whether or not its action could run.
            return true;
        }
        else
        {
            return super.onContextItemSelected(aItem);
        }
    }

    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist,
                                                 int trackIndex, String trackTitle, int requestCode)
    {
        // Flags 0 means an existing PendingIntent with the same request code and matching intent
        // is reused with its old extras, which is why callers pass a fresh request code.
        int flags = 0;
        return PendingIntent.getService(context, requestCode,
                createPlayIntent(context, playlist, trackIndex, trackTitle), flags);
    }

    private static Intent createPlayIntent(Context context, Playlist playlist,
                                           int trackIndex, String trackTitle)
    {
        // The play intent names the track, player type 2, the playlist id, the manager's action
        // prefix and, when non-empty, the title.
        Intent intent = new Intent("com.mivorio.dev459376.app963635.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev459376.app963635.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev459376.app963635.extra.PLAYER_TYPE", 2);
        if (playlist != null)
        {
            intent.putExtra("com.mivorio.dev459376.app963635.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev459376.app963635.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1580908184_2be5638071_PlaylistManager.getActionPrefix());

        if (trackTitle != null && !trackTitle.isEmpty())
        {
            intent.putExtra("com.mivorio.dev459376.app963635.extra.TITLE", trackTitle);
        }
        // A PendingIntent for the manager's load of this podcast's JSON file travels inside the
        // play intent, with its own new request code.
        Intent loadIntent = Podcast_1580908184_2be5638071_PlaylistManager.createLoadIntent(context, "Podcast_1580908184_2be5638071_playlist.json");
        intent.putExtra("com.mivorio.dev459376.app963635.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Request codes for the storage permission; they also serve as the pending ringtone type, and
     * 1, 2 and 3 map to ringtone, notification and alarm.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_RINGTONE = 1;
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_NOTIFICATION = 2;
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_ALARM = 3;

    private void requestStoragePermission(int requestCode, int trackIndex)
    {
        // The pending fields are set before any dialog, so the result callbacks know which type
        // and track to apply.
        pendingRingtoneType = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // When Android asks for a rationale, a dialog explains first and only its OK button
            // requests the permission, passing pendingRingtoneType as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String msg = getString(R.string.file_save_permission_request);

                showPermissionDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast_1580908184_2be5638071.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Podcast_1580908184_2be5638071.this.pendingRingtoneType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Podcast_1580908184_2be5638071.this.pendingRingtoneType = -1;
                                Podcast_1580908184_2be5638071.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Podcast_1580908184_2be5638071.this.pendingRingtoneType = -1;
                        Podcast_1580908184_2be5638071.this.pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                // Without a rationale the permission is requested at once; the answer arrives in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            }
        }
        else
        {
            // Already granted: the sound is set right away, for example code 2 sets a notification
            // sound, and the pending fields are cleared.
            switch (requestCode)
            {
                case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_NOTIFICATION:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_ALARM:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        // OK and Cancel share one listener, which tells them apart by the button id; dismissing
        // the dialog goes to the cancel listener instead.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, buttonListener)
            .setNegativeButton(android.R.string.cancel, buttonListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_RINGTONE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_NOTIFICATION:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_TO_SET_ALARM:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared after every result, including codes passed on to the base
        // class, so a later result cannot reuse it.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    private void requestWriteSettings(int requestCode, int trackIndex)
    {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = trackIndex;

        String msg = getString(R.string.write_settings_permission_request);
        showPermissionDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system screen where the user allows this package to
                                // modify system settings; its result arrives in onActivityResult
                                // under the request code 50.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev459376.app963635"));
                                startActivityForResult(intent, MY_PERMISSIONS_REQUEST_MANAGE_RINGTONE);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Podcast_1580908184_2be5638071.this.pendingRingtoneType = -1;
                                Podcast_1580908184_2be5638071.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Podcast_1580908184_2be5638071.this.pendingRingtoneType = -1;
                        Podcast_1580908184_2be5638071.this.pendingTrackIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings()
    {
        // The runtime check exists from Android 6.0 (API 23); below that the method returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * metadataTask is the fetch in progress and pendingAudioItem the item it is for; a non-null
     * pendingAudioItem means a fetch is pending, and both are cleared when the fetch ends or is
     * cancelled.
     */
    MetadataTask metadataTask;
    AudioItem pendingAudioItem;

    private void onMetadataLoaded(final AudioItem item, final StreamInfo streamInfo)
    {
        // Wrap in a Runnable to make sure everything happens on the UI thread

        metadataTask = null;
        // Both fields are cleared at once on the calling thread; only the dialog and field updates
        // are posted to the UI thread.
        pendingAudioItem = null;

        if (handler != null)
        {
            handler.post(new Runnable() {
                public void run()
                {
                    removeDialog(SHOW_TRACK_INFO_PROGRESS);
                    // The empty StreamInfo is compared by identity; real stream info adds the song
                    // title after two line breaks and a status block of five lines for state,
                    // listeners, peak, maximum and bitrate.
                    if (streamInfo != null && streamInfo != StreamInfo.empty())
                    {
                        String nl = System.getProperty("line.separator");
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                             nl + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) +
                                             nl + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) +
                                             nl + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) +
                                             nl + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are set empty, so onPrepareDialog hides their
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showingTrackInfo is set before the dialog is shown, so onPrepareDialog fills
                    // it and onSaveInstanceState keeps it.
                    showDialog(SHOW_TRACK_INFO);

                    isStatusChanged(item.uri);
                }
            });
        }
    }

    // True when the id differs from lastBad7Html
    private boolean isStatusChanged(String id)
    {
        // A null id counts as unchanged and gives false.
        if (id != null && !id.equals(lastBad7Html))
        {
            return true;
        }
        return false;
    }

    private boolean isPhoneAvailable()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager is treated as a phone; only PHONE_TYPE_NONE, a device
        // without telephony, gives false.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void setAsRingtone(int track, final int ringtoneType)
    {
        // Storage must be mounted writable; a read-only mount falls through to the no-storage
        // toast.
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(track))
                {
                    item = playlist.getItem(track);
                }

                if (item != null)
                {
                    // Live streams cannot become ringtones, and the plain ringtone type needs a
                    // phone, while notification and alarm sounds do not.
                    if (item.type.isLiveStream())
                    {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Just start the service. Let the service tell us what happens.

                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The service gets the item, the playlist's audio folder and the type; its
                        // outcome arrives as the broadcasts SetRingtoneReceiver is registered for.
                        intent.putExtra("com.mivorio.dev459376.app963635.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev459376.app963635.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        intent.putExtra("com.mivorio.dev459376.app963635.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String typeName = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(final int ringtoneType)
    {
        String ringtoneName;
        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return ringtoneName;
    }

    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; CacheSyncTask also accepts a read-only mount because it only
        // checks files.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private String buildShareText(AudioItem selectedItem)
    {
        String msg = "";
        if (selectedItem != null)
        {
            String title = selectedItem.title;
            if (title != null && title.length() > 0)
            {
                String artist = selectedItem.artist;
                String album = selectedItem.album;
                String year = selectedItem.pubDate;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // With details the title becomes "title (artist, album, date)", leaving out
                // missing parts; for example title T, artist A, no album and a date gives "T (A,
                // formatted date)".
                if (hasArtist || hasAlbum || hasYear) {
                    String artistDetail = title + " (";
                    if (hasArtist) {
                        artistDetail += artist;
                        if (hasAlbum) {
                            artistDetail += ", " + album;
                        }
                        if (hasYear) {
                            // pubDate is parsed by DateParser and formatted as an abbreviated date
                            // in the user's locale.
                            artistDetail += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        artistDetail += album;
                        if (hasYear) {
                            artistDetail += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        artistDetail += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title = artistDetail + ")";
                }
                // The URI follows the title after one space.
                msg = (title.length() > 0 ? title + " " : title) + selectedItem.uri;
            }
            else
            {
                // Without a title only the URI is used, and with neither the message stays empty.
                String uri = selectedItem.uri;
                if (uri != null && uri.length() > 0) {
                    msg = selectedItem.uri;
                }
            }
        }
        // The text is always wrapped in the "listening to" phrase.
        return getString(R.string.listening_to, msg);
    }

    // OnClickListener

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Play hands this playlist to the service and starts the current index, or 0
                    // when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, Podcast_1580908184_2be5638071.this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev459376.app963635.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev459376.app963635.extra.PLAYER_TYPE", 2);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    // Pause and stop go straight to the service with its own actions, whichever
                    // playlist it plays.
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Podcast_1580908184_2be5638071.this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Podcast_1580908184_2be5638071.this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // When this playlist is playing, previous and next go to the service; otherwise
                // only the playlist's current index moves and the list is redrawn, without
                // starting playback.
                if (isCurrentPlaylistPlaying())
                {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, Podcast_1580908184_2be5638071.this, audioService.getClass());
                    startService(prevIntent);
                }
                else
                {
                    // Just do it in the playlist
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isCurrentPlaylistPlaying())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, Podcast_1580908184_2be5638071.this, audioService.getClass());
                    startService(nextIntent);

                }
                else
                {
                    // Just do it in the playlist
                    if (playlist != null)
                    {
                        // MANUAL marks the step as a user action.
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            }
            else if (id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                String msg;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    msg = getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    msg = getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Each press cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    //
    // Constants
    //

    private static final int SHOW_TRACK_INFO = 2;
    /**
     * Managed dialog ids for showDialog, and the request code for the write-settings screen, kept
     * apart from the storage permission codes 1 to 3.
     */
    private static final int SHOW_TRACK_INFO_PROGRESS = 3;
    private static final int MY_PERMISSIONS_REQUEST_MANAGE_RINGTONE = 50;

    /**
     * Group ids for menu entries handled by onContextItemSelected, kept apart from the ids 11 to
     * 19 above.
     */
    private static final int GROUP_MANAGE_RINGTONE = 1;
    private static final int GROUP_MANAGE_NOTIFICATION = 2;
    private static final int GROUP_MANAGE_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;

    /**
     * Inflated when the track info dialog is created; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {

            // The track info dialog is created once and kept by the activity; onPrepareDialog
            // refreshes its contents each time it is shown.
            case SHOW_TRACK_INFO:

                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info,
                        null);
                AlertDialog.Builder dialogBuilder
                        = new AlertDialog.Builder(this);

                dialogBuilder.setTitle(R.string.track_info_dialog_title);
                dialogBuilder.setView(trackInfoView);

                dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Closing the dialog either way clears showingTrackInfo, so it is not
                        // brought back after recreation.
                        showingTrackInfo = false;
                    }
                });
                dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = dialogBuilder.create();
                break;

            // The indeterminate progress dialog runs while metadata is fetched; onPrepareDialog
            // starts the fetch.
            case SHOW_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(
                        this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the metadata task
                        if (metadataTask != null)
                        {
                            // Cancelling stops the task and removes the dialog, so the next
                            // showDialog creates it again and starts a new fetch.
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingAudioItem = null;
                            removeDialog(SHOW_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // onPrepareDialog runs on every show; each section's heading, separator and text are
        // hidden together when its value is empty and shown otherwise.
        if (id == SHOW_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                View heading, line;
                TextView data;

                if (titleText != null) {
                    // A missing or empty title shows the "no title" string instead.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        titleText.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleText.setText(trackInfoTitle);
                    }
                }

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                data = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (data != null) {
                        data.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (data != null) {
                        data.setText(trackInfoArtist);
                        data.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                data = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (data != null) {
                        data.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (data != null) {
                        data.setText(trackInfoAlbum);
                        data.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                data = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (data != null) {
                        data.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (data != null) {
                        data.setText(trackInfoYear);
                        data.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                data = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (data != null) {
                        data.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (data != null) {
                        data.setText(trackInfoShoutcast);
                        data.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                data = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (data != null) {
                        data.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (data != null) {
                        data.setText(trackInfoDescription);
                        data.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position once the view is laid out

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }

            }
        } else if (id == SHOW_TRACK_INFO_PROGRESS) {
            if (pendingAudioItem != null)
            {
                AudioItem item = pendingAudioItem;
                // Live streams are queried only when their URI differs from lastBad7Html;
                // otherwise the dialog gets empty stream info at once.
                if (item.type.isLiveStream())
                {
                    if (isStatusChanged(item.uri))
                    {
                        pendingAudioItem = item;
                        // Only stream info and errors are used; both lead to onMetadataLoaded with
                        // the item captured here, not the item passed to the callback.
                        OnArtworkLoadedListener listener = new OnArtworkLoadedListener() {
                            @Override
                            public void onArtworkLoaded(AudioItem item, Bitmap artwork, boolean isLean) {
                            }
                            @Override
                            public void onMetadataLoaded(AudioItem item, Bitmap artwork, String artist, String album, String year, String title, String description, boolean isLean) {
                            }
                            @Override
                            public void onStreamInfoLoaded(AudioItem loadedItem, StreamInfo info) {
                                Podcast_1580908184_2be5638071.this.onMetadataLoaded(item, info);
                            }
                            @Override
                            public void onArtworkError(AudioItem loadedItem) {
                                Podcast_1580908184_2be5638071.this.onMetadataLoaded(item, StreamInfo.empty());
                            }
                        };

                        ArtworkTask artworkTask = new ArtworkTask(listener);
                        metadataTask = artworkTask;
                        artworkTask.execute(new String[]{item.uri});
                    }
                    else
                    {
                        onMetadataLoaded(item, StreamInfo.empty());
                    }
                }
                else
                {
                    pendingAudioItem = item;

                    OnArtworkLoadedListener listener = new OnArtworkLoadedListener() {
                        @Override
                        public void onArtworkLoaded(AudioItem item, Bitmap artwork, boolean isLean) {
                        }
                        @Override
                        public void onMetadataLoaded(AudioItem item, Bitmap artwork, String artist, String album, String year, String title, String description, boolean isLean) {
                        }
                        @Override
                        public void onStreamInfoLoaded(AudioItem loadedItem, StreamInfo info) {
                            Podcast_1580908184_2be5638071.this.onMetadataLoaded(item, info);
                        }
                        @Override
                        public void onArtworkError(AudioItem loadedItem) {
                            Podcast_1580908184_2be5638071.this.onMetadataLoaded(item, StreamInfo.empty());
                        }
                    };

                    // Asset tracks are read from the APK through an AssetFileDescriptor; any other
                    // track is queried by URI with a StatusTask.
                    if (item.isAsset()) {
                        StreamMetadataTask assetTask = new StreamMetadataTask(listener);
                        metadataTask = assetTask;
                        try {
                            // Get the file from assets here

                            AssetManager am = getAssets();
                            String filename = item.uri;

                            String audioFolder = playlist.audioFolder;
                            if (audioFolder != null &&
                                    !"".equals(audioFolder)) {
                                // A non-empty audio folder is put in front of the file name, so
                                // folder "audio" and URI "ep1.mp3" open "audio/ep1.mp3".
                                filename = audioFolder + "/" + filename;
                            }

                            AssetFileDescriptor fd = am.openFd(filename);
                            assetTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException ex) {
                            // When the asset cannot be opened the pending fetch is cleared and the
                            // dialog is closed with empty info, so the user still gets the info
                            // dialog.
                            ex.printStackTrace();
                            metadataTask = null;
                            pendingAudioItem = null;
                            final AudioItem streamItem = item;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run()
                                    {
                                        removeDialog(SHOW_TRACK_INFO_PROGRESS);
                                        onMetadataLoaded(streamItem, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        StatusTask statusTask = new StatusTask(listener);
                        metadataTask = statusTask;
                        statusTask.execute(new String[]{item.uri});
                    }
                }
            }
            else if (handler != null)
            {
                // Just remove the progress dialog
                handler.post(new Runnable() {
                    public void run() {
                        removeDialog(SHOW_TRACK_INFO_PROGRESS);
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == MY_PERMISSIONS_REQUEST_MANAGE_RINGTONE)
        {
            // Back from the settings screen: if writing is now allowed the pending request moves
            // on to the storage permission, otherwise it is cleared.
            if (canWriteSettings())
            {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                {
                    requestStoragePermission(pendingRingtoneType, pendingTrackIndex);
                }

            }
            else
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }

        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            // The refresh item turns into a spinner; if the menu does not exist yet, the flag
            // makes onCreateOptionsMenu start it later.
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            // Clears the spinner and the deferred request, so a later menu build does not start it
            // again.
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.mivorio.dev459376.app963635.Podcast_1580908184_2be5638071.PlaylistManager.action.LOAD", null, this, Podcast_1580908184_2be5638071_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev459376.app963635.PlaylistManager.extra.FILENAME", "Podcast_1580908184_2be5638071_playlist.json");
        // The maximum age in milliseconds goes with the LOAD action and the JSON file name of this
        // podcast's playlist.
        intent.putExtra("com.mivorio.dev459376.app963635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        // Start the service

        startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev459376.app963635.Podcast_1580908184_2be5638071.PlaylistManager.action.SAVE", null, this, Podcast_1580908184_2be5638071_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev459376.app963635.PlaylistManager.extra.FILENAME", "Podcast_1580908184_2be5638071_playlist.json");
        // The intent carries only the file name, so the playlist to save is put into the manager's
        // static slot before the service starts.
        Podcast_1580908184_2be5638071_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setTrackTitle(String msg)
    {
        // statusText keeps the text for onSaveInstanceState, and the view is looked up lazily
        // because onStop and playTrack drop it.
        statusText = msg;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(msg);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        // A colour of -1 leaves toolbarColor unchanged.
        if (color != -1)
        {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // cast the IBinder and get service instance
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Podcast_1580908184_2be5638071.this.audioServiceBound = true;

            // Update the playlist

            if (playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();
                // If the service already has a non-empty playlist that is the same as ours, its
                // instance is adopted so index and state are shared; a different one is left
                // alone; an empty or missing one is replaced by ours.
                if (pl != null && pl.size() != 0) {
                    if (playlist.isSamePlaylist(pl)) {
                        // We're playing the same playlist. Use the service's instance.
                        playlist = pl;
                        audioService.playerType = 2;
                        audioService.setCachingEnabled(true);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            ((PlaylistAdapter)adapter).setPlaylist(pl);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCachingEnabled(true);
                }

                // A new sync starts once the player is bound, so the play states reflect the
                // service.
                if (syncTask != null) {
                    syncTask.cancel(true);
                }
                syncTask = new CacheSyncTask();
                if (syncTask != null) {
                    syncTask.execute();
                }

                // Try to start autoplay

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // The menu is rebuilt so "go to current track" reflects the service's playlist.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the service reference is kept until onDestroy.
            Podcast_1580908184_2be5638071.this.audioServiceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // cast the IBinder and get service instance
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // The cache is switched to the shared file and this podcast's file is merged in, as
            // onStart does when it is already bound.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast_1580908184_2be5638071_cache.dat");

            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
            {
                // Caching is turned on in the player only when it plays this playlist.
                audioService.setCachingEnabled(true);
            }

            // The adapter gets the cache so rows can show download and progress state.
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setAudioCache(audioCacheService);
            }

            // Bring the cache status in sync with the playlist

            if (syncTask != null)
            {
                syncTask.cancel(true);
            }
            syncTask = new CacheSyncTask();
            if (syncTask != null)
            {
                syncTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The reference is dropped here and in the adapter, so no further calls go to a
            // disconnected service.
            cacheServiceBound = false;
            audioCacheService = null;

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setAudioCache(null);
            }
        }
    };

}
