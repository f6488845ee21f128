/*
 * Shows one podcast episode, picked by index from the playlist that
 * Podcast_1580908184_2be5638071_PlaylistManager holds. It keeps the controls, seek bar, status
 * text and menus in step with two bound services. AudioService plays the audio. AudioCacheService
 * tracks downloads, saved positions and per-URL status. onStart loads the playlist and calls
 * showTrack to fill the views. It then binds both services and registers three local receivers,
 * and onStop undoes all of these. User actions either call a bound service directly or send it an
 * intent; the services answer through broadcasts, and the receivers feed those back into the same
 * UI helpers. The shared state is trackIndex, the shown episode. Nearly every decision compares
 * trackIndex and the playlist with the service's playlist and currentTrackIndex, and player type 2
 * marks playback that this screen started.
 */
package com.mivorio.dev459376.app963635;

import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Activity for one episode page. The playlist and both service references are null until onStart
 * and the connection callbacks fill them, so every helper checks for null before using them.
 */
public class Podcast_1580908184_2be5638071_Episode extends MivorioActivity {
    /**
     * Static switch read by onPrepareOptionsMenu and onCreateContextMenu. While it is false, no
     * download entry is offered; delete and cancel in the options menu are hidden too.
     */
    private static boolean downloadEnabled = true;
    /**
     * Shared by every instance and used only by isParentReachable, with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private int toolbarColor;
    private Playlist playlist;
    private FileDownloaderReceiver downloadReceiver;
    private AudioServiceReceiver audioReceiver;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    private boolean audioServiceBound;
    private boolean audioBindRequested;
    private AudioService audioService;
    /**
     * Index of the episode on screen, with -1 meaning none. Only showTrack changes it, and only
     * when the playlist has an item at the new index, so an invalid index leaves the old episode
     * shown. It survives recreation through the "Track" key in onSaveInstanceState.
     */
    private int trackIndex = -1;
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with its icon; when false
     * it removes the item.
     */
    private boolean shareEnabled = true;
    /**
     * Starts as STREAM and is replaced from PodcastPreferences on every onStart. The play button
     * and context item 15 pass it to playEpisode; context item 14 always streams, whatever this
     * holds.
     */
    private PlaybackMode playMode = PlaybackMode.STREAM;
    private final Handler handler = new Handler();
    /**
     * Tint for the icons and texts of the control bar; applyColors replaces it from the theme or
     * from the toolbar swatch.
     */
    private int accentColor = 0xdfffffff;
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Connection to AudioService. Once connected, it settles which playlist object this screen and
     * the service share, then brings the seek bar and blink state up to date.
     */
    private android.content.ServiceConnection audioConnection = new android.content.ServiceConnection() {
        @Override
        public final void onServiceConnected(android.content.ComponentName className,
                                             android.os.IBinder service) {
            // The binder holds the service through serviceReference. If that reference is already empty,
            // nothing is marked bound and the screen stays as it was.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService == null) {
                return;
            }
            // The flag is raised only after the service reference proved non-null, so helpers that
            // test audioService also imply a bound service.
            audioServiceBound = true;
            updateSeekBar();
            // Three cases. If the service has no playlist or an empty one, ours is handed over and
            // tagged player type 2. If it holds the same playlist, we adopt its instance so that
            // the current index and playback state are read from one object. If it holds a
            // different playlist, ours replaces it only when that playlist is not preparing,
            // playing or paused, so opening this page does not cut off other audio.
            if (playlist != null) {
                Playlist current = audioService.getPlaylist();
                if ((current == null) || (current.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    if (playlist.isSamePlaylist(current)) {
                        playlist = current;
                    } else {
                        if ((current.playbackState != AudioService.PlaybackState.Preparing)
                                && (current.playbackState != AudioService.PlaybackState.Playing)
                                && (current.playbackState != AudioService.PlaybackState.Paused)) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }
                // The goto-current-track item depends on the service's playlist, which is known
                // only now, so the menu is prepared again.
                supportInvalidateOptionsMenu();
                if (audioService != null) {
                    // Resumes the paused-time blink after rebinding, but only when the shown
                    // episode is the playlist's current item and the service is paused on that
                    // same item.
                    if (playlist.getCurrentIndex() == trackIndex) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            AudioItem track = playlist.getCurrentItem();
                            if ((track != null) && (track.isSameAs(audioService.getCurrentItem()))) {
                                startBlink();
                            }
                        }
                    }
                }
            } else {
                // No playlist of our own: the service's playlist is adopted only if it is
                // non-empty, was started with player type 2, and names this class as its owner
                // (its id is this class name).
                Playlist current = audioService.getPlaylist();
                if ((current != null) && (current.size() > 0)) {
                    if (audioService.playerType == 2) {
                        String name = Podcast_1580908184_2be5638071_Episode.this.getClass().getName();
                        if (name.equals(current.id)) {
                            playlist = current;
                            // Shows the episode the service is on, since there was no index of our
                            // own to show.
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(android.content.ComponentName className) {
            // Only the bound state is cleared here, not audioBindRequested. onStart therefore does
            // not bind again until onStop has unbound and reset the request flag.
            audioServiceBound = false;
            audioService = null;
        }
    };
    /**
     * Connection to AudioCacheService. Once connected, it reloads the cache files and redraws the
     * status, the saved position and the download menu items for the shown episode.
     */
    private android.content.ServiceConnection cacheConnection = new android.content.ServiceConnection() {
        @Override
        public final void onServiceConnected(android.content.ComponentName className, android.os.IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            if (cacheService != null) {
                // The same two calls, in the same order, run in onStart when the service is still
                // bound. A new connection and a restart therefore load the same pair of files.
                cacheService.switchToFile("audio_cache.dat");
                cacheService.loadAndMerge("Podcast_1580908184_2be5638071_cache.dat");
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        refreshStatus(track.uri);
                        // When the service is already playing this very track, the stored position
                        // is skipped, because updateSeekBar and progressUpdater show the live
                        // position instead.
                        boolean isCurrent = (audioService != null)
                                && (playlist.isSamePlaylist(audioService.getPlaylist()))
                                && (audioService.currentTrackIndex == trackIndex);
                        if (!isCurrent) {
                            refreshProgress(track.uri);
                        }
                    }
                    // Download, cancel and delete visibility all depend on the cache service, so
                    // they are re-evaluated now that it is reachable.
                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(android.content.ComponentName className) {
            cacheServiceBound = false;
            cacheService = null;
        }
    };
    /**
     * Index of the parent class inside R.array.activity_000_classes, found once in onCreate. It
     * stays -1 when no entry matches. showTrack passes it to AppIndexProvider.getActivityTitle.
     */
    int parentClassIndex = -1;
    private boolean cacheServiceBound;
    /**
     * Set when a bind to the cache service is issued and cleared in onStop. Together with
     * cacheServiceBound it stops onStart from issuing a second bind while the first is still
     * pending.
     */
    private boolean cacheBindRequested;
    // Blinks the current time while playback is paused
    private RepeatingTimer blinkTimer = new RepeatingTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeText != null) {
                // Each tick shows the text if the flag is set and hides it if not, then flips the
                // flag. The time therefore alternates between visible and invisible on every timer
                // period.
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible;
    /**
     * Moves the seek bar and the current-time text once a second from the live service position.
     * It writes the position only when the service is on the shown track of our playlist. It posts
     * itself again only while the service is playing, so pausing, stopping, a null seek bar or a
     * lost service ends the loop. updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if ((seekBar != null) && (audioService != null)) {
                if ((audioService.isPlaying()) || (audioService.isPaused())) {
                    boolean foundTrack = (playlist != null)
                            && (playlist.isSamePlaylist(audioService.getPlaylist()))
                            && (audioService.currentTrackIndex == trackIndex);
                    if (foundTrack) {
                        int position = audioService.getCurrentPosition();
                        // A position of 0 or less is shown as "0:00", with the seek bar at its
                        // start.
                        if (position > 0) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.formatTime(position));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent page is delegated to the shared checker with the key
        // "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same array resource that onCreate searches to compute parentClassIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1580908184_2be5638071_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected void setContentView() {
        // This layout must provide the views that the helpers look up: the music_controls stub,
        // the seekbar, the time and status texts, the download progress bar and the description
        // views.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every receiver registered in onStart and removed in onStop goes through this local
        // broadcast manager. Broadcasts from the services therefore arrive only through this app's
        // local channel.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1580908184_2be5638071_activity_title);
        // Fills the music_controls stub with the episode_controls layout. Passing NO_ID as the
        // inflated id lets the inflated root keep its own id from the layout rather than taking
        // the stub's. The stub is hidden if inflation gives no view.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            // The play and pause buttons also register for the context menu, so a long press on
            // either opens the download and playback choices built in onCreateContextMenu.
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }
        // Finds the parent's position by prefixing each array entry with the package name and a
        // dot, and comparing the result with the parent class's full name. For example, if the
        // matching entry sits at position 2, parentClassIndex becomes 2. The break leaves only the
        // inner loop.
        if (parentClassIndex == -1) {
            int[] parentClassArrays = new int[] {R.array.activity_000_classes};
            for (int arrayId : parentClassArrays) {
                String[] parentClasses = getResources().getStringArray(arrayId);
                String packagePrefix = getPackageName() + ".";
                for (int i = 0; i < parentClasses.length; i++) {
                    String className = packagePrefix + parentClasses[i];
                    if ("com.mivorio.dev459376.app963635.Podcast_1580908184_2be5638071".equals(className)) {
                        parentClassIndex = i;
                        break;
                    }
                }
            }
        }
        if (savedInstanceState != null) {
            // Restores the index saved under "Track"; onStart then shows that episode, because
            // trackIndex is no longer -1.
            trackIndex = savedInstanceState.getInt("Track");
            if ((playlist != null) && (trackIndex != -1)) {
                showTrack(trackIndex);
            }
        }
        if ((playlist != null) && (trackIndex == -1)) {
            android.content.Intent startingIntent = getIntent();
            if (startingIntent != null) {
                int index = startingIntent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1580908184_2be5638071_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }
        // onDelayedAdLoad repeats this same call into the contentAdLayout container.
        AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
        // While this screen is in front, the hardware volume keys change the music stream, which
        // is the stream the episode plays on.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
        // Passing -1 makes applyColors take the title color from the toolbar theme; the toolbar
        // swatch can change it later.
        applyColors(-1);
    }

    /**
     * A titleColor of -1 means the color comes from the toolbar_theme attribute. If that attribute
     * resolves to 0, the previous accentColor is kept. Any other value is used as given. The play
     * and pause icons are tinted with SRC_IN, which keeps their shape and swaps their color, and
     * five text views take the same color.
     */
    private void applyColors(int titleColor) {
        if (titleColor == -1) {
            int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (theme != 0) {
                int titleTheme = ThemeUtils.getThemeColor(this, theme);
                accentColor = ThemeUtils.getTitleColor(titleTheme);
            }
        } else {
            accentColor = titleColor;
        }
        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }
        TextView statusText = findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(accentColor);
        }
        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
        TextView trackText = findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(accentColor);
        }
        TextView dateText = findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(accentColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A color of -1 means no swatch, so the backgrounds keep their current color. textColor is
        // still passed on, and a -1 there falls back to the theme color in applyColors.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
            LinearLayout episodeHeader = findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(textColor);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The playlist field outlives stop and start, so it is read from the manager only while it
        // is still null.
        if (playlist == null) {
            playlist = Podcast_1580908184_2be5638071_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // A saved or already shown index wins over the intent's TRACK_INDEX extra. An intent
            // index of -1 shows nothing.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                android.content.Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }
        playMode = PodcastPreferences.getPlaybackMode(this);
        // The request flag stays set from bindService until onStop. A second onStart in the
        // meantime therefore cannot bind again before the first connection arrives.
        if ((!audioServiceBound) && (!audioBindRequested)) {
            audioBindRequested = true;
            android.content.Intent startIntent = new android.content.Intent("com.mivorio.dev459376.app963635.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            // Player type 2 tags this screen's playback. The connection callback, playEpisode and
            // the STATE_CHANGED receiver all test for this same value.
            startIntent.putExtra("com.mivorio.dev459376.app963635.extra.PLAYER_TYPE", 2);
            // BIND_AUTO_CREATE creates the audio service if it is not running.
            bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
        }
        if ((!cacheServiceBound) && (!cacheBindRequested)) {
            cacheBindRequested = true;
            android.content.Intent startIntent = new android.content.Intent("com.mivorio.dev459376.app963635.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound so it keeps running after onStop
            // unbinds it.
            startService(startIntent);
            bindService(startIntent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if ((cacheServiceBound) && (cacheService != null)) {
            cacheService.switchToFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast_1580908184_2be5638071_cache.dat");
        }
        // Each receiver is created only while its field is null. onStop unregisters it and nulls
        // the field, so each start registers it exactly once.
        if (audioReceiver == null) {
            android.content.IntentFilter broadcastFilter = new android.content.IntentFilter("com.mivorio.dev459376.app963635.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev459376.app963635.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev459376.app963635.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev459376.app963635.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev459376.app963635.broadcast.ERROR");
            broadcastFilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            // A newly created object is never null, so the receiver is always registered here.
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, broadcastFilter);
            }
        }
        if (downloadReceiver == null) {
            android.content.IntentFilter downloadFilter = new android.content.IntentFilter("com.mivorio.dev459376.app963635.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.mivorio.dev459376.app963635.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.mivorio.dev459376.app963635.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.mivorio.dev459376.app963635.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory("android.intent.category.DEFAULT");
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                broadcastManager.registerReceiver(downloadReceiver, downloadFilter);
            }
        }
        if (cacheReceiver == null) {
            android.content.IntentFilter cacheFilter = new android.content.IntentFilter("com.mivorio.dev459376.app963635.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev459376.app963635.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev459376.app963635.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev459376.app963635.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev459376.app963635.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev459376.app963635.AudioCache.broadcast.ERROR");
            cacheFilter.addAction("com.mivorio.dev459376.app963635.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev459376.app963635.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }
        // Without a bound audio service this only looks up the seek bar. The audio connection
        // calls it again after binding.
        updateSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onNewIntent(android.content.Intent intent) {
        // setIntent makes later getIntent calls see this intent. The playlist is replaced only
        // when the manager has one. A missing TRACK_INDEX, read as -1, keeps the current episode
        // on screen.
        if (intent != null) {
            setIntent(intent);
            Playlist current = Podcast_1580908184_2be5638071_PlaylistManager.getCurrentPlaylist();
            if (current != null) {
                playlist = current;
            }
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                showTrack(index);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The cache is saved while cacheService is still set, because the unbind below clears the
        // reference.
        AudioCacheService.saveCacheIfRunning(this, cacheService);
        // Unbinding happens if a bind was requested, connected or not. The request flags are reset
        // so the next onStart binds again.
        if (audioServiceBound || audioBindRequested) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloadReceiver != null) {
            broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Clearing these view references makes setStatus, getSeekBar and updateSeekBar look the
        // views up again. This also stops progressUpdater, which checks for a null seek bar.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        // Stops the blink timer before the activity goes away; stopBlink also leaves the time text
        // visible.
        stopBlink();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The activity is finished before the default back handling runs.
        finish();
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onSaveInstanceState(android.os.Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the index is saved. The playlist itself is read again from the manager in onStart.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(android.os.Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        // The four menu items are kept in fields, so that updateGotoItem and updateMenuItems can
        // change their visibility between calls to onPrepareOptionsMenu.
        android.view.MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(mi, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu) {
        // === GOTO CURRENT TRACK ITEM ===
        if (gotoTrackItem != null) {
            // Goto-current-track appears only when the service holds our playlist and that
            // playlist's current index is a real one that differs from the shown one. For example,
            // current 3 and shown 1 shows the item; current 3 and shown 3 hides it.
            if (playlist != null && audioService != null) {
                boolean fromThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                boolean shouldShow = fromThisPlaylist && currentTrack != -1 && currentTrack != trackIndex;
                gotoTrackItem.setVisible(shouldShow);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }
        
        // === DOWNLOAD ITEMS ===
        boolean downloadable = false;
        // Download and cancel appear only for a remote track that is not downloaded, delete only for
        // a downloaded one, and all only while the cache service is bound. Otherwise all three are
        // hidden.
        if (downloadEnabled && cacheService != null && playlist != null) {
            // currentUrl is "" when no item exists at trackIndex.
            String currentUrl = getCurrentUrl();
            AudioItem track = playlist.getItem(trackIndex);
            if ((track != null) && (track.isRemote()) && (!cacheService.isDownloaded(currentUrl))) {
                downloadable = true;
            }
            
            if (downloadItem != null) {
                // Download needs a remote, not yet downloaded track whose status allows a new
                // download. Cancel needs the same track to be queued or downloading.
                boolean show = downloadable && (canStartDownload(currentUrl));
                downloadItem.setVisible(show);
            }
            if (cancelDownloadItem != null) {
                boolean show = downloadable && (isQueuedOrDownloading(currentUrl));
                cancelDownloadItem.setVisible(show);
            }
            if (deleteItem != null) {
                // Delete depends only on whether the URL is downloaded. This also covers tracks
                // that were never remote.
                boolean show = cacheService.isDownloaded(getCurrentUrl());
                deleteItem.setVisible(show);
            }
        } else {
            if (downloadItem != null) downloadItem.setVisible(false);
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if (deleteItem != null) deleteItem.setVisible(false);
        }
        
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true; unknown ids go to the superclass.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null) {
                    // A current index of -1 means the playlist has no current track, and a toast
                    // says so instead.
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        showTrack(currentTrack);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.download:
                // With a bound cache service the download is asked for directly. Otherwise a
                // DOWNLOAD intent starts the service, with AUTOPLAY false, so the request still
                // goes through.
                if (cacheService != null) {
                    cacheService.download(getCurrentUrl(), false);
                } else {
                    android.content.Intent downloadIntent = new android.content.Intent("com.mivorio.dev459376.app963635.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev459376.app963635.extra.FROM_URI", getCurrentUrl());
                    downloadIntent.putExtra("com.mivorio.dev459376.app963635.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                break;
            case R.id.cancel_download:
                // Cancel works only while bound; there is no intent path for it.
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUrl());
                }
                break;
            case R.id.delete:
                if (cacheService != null) {
                    // Same split as download: a direct call when bound, otherwise a DELETE intent
                    // carrying the URL.
                    cacheService.deleteFile(getCurrentUrl());
                } else {
                    android.content.Intent deleteIntent = new android.content.Intent("com.mivorio.dev459376.app963635.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev459376.app963635.extra.FROM_URI", getCurrentUrl());
                    startService(deleteIntent);
                }
                break;
            case R.id.rewind:
                // Rewind acts only when the service holds our playlist. It seeks the service to 0
                // and zeroes the stored position of the playlist's current item. It resets the
                // seek bar only when the shown episode is the one playing, so the bar of another
                // shown episode keeps its value.
                if (isPlayingPlaylist()) {
                    audioService.seekTo(0);
                    if ((cacheService != null) && (playlist != null)) {
                        AudioItem current = playlist.getCurrentItem();
                        if (current != null) {
                            cacheService.setProgress(current.uri, 0);
                        }
                    }
                    if ((getSeekBar() != null) && (isCurrentPlaying())) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            case R.id.stop:
                // Stop goes to the service as a STOP intent, and only when the service holds our
                // playlist.
                if (isPlayingPlaylist()) {
                    android.content.Intent i = new android.content.Intent("com.mivorio.dev459376.app963635.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(i);
                }
                break;
            case R.id.share:
                // Without a playlist the shared text is the activity title. With a playlist but no
                // item at trackIndex it becomes an empty string.
                String msg = getTitle().toString();
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    String title = "";
                    if (track != null) {
                        title = track.title;
                        String artist = track.artist;
                        String album = track.album;
                        String date = track.pubDate;
                        boolean hasArtist = (artist != null) && (artist.length() > 0);
                        boolean hasAlbum = (album != null) && (album.length() > 0);
                        boolean hasDate = (date != null) && (date.length() > 0);
                        // Builds "title (artist, album, date) uri", leaving out missing parts. For
                        // example, title "Ep 5" with artist "A", no album and a date that parses
                        // gives "Ep 5 (A, <short date>) <uri>". With no artist, the album leads. A
                        // date on its own follows the parenthesis with no comma. A date that does
                        // not parse is dropped.
                        if (hasArtist || hasAlbum || hasDate) {
                            title += " (";
                            if (hasArtist) {
                                title += artist;
                                if (hasAlbum) {
                                    title += ", " + album;
                                }
                                if (hasDate) {
                                    java.util.Date dt = DateParser.parse(date);
                                    if (dt != null) {
                                        title += ", " + android.text.format.DateUtils.formatDateTime(this, dt.getTime(), android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else {
                                if (hasAlbum) {
                                    title += album;
                                    if (hasDate) {
                                        java.util.Date dt = DateParser.parse(date);
                                        if (dt != null) {
                                            title += ", " + android.text.format.DateUtils.formatDateTime(this, dt.getTime(), android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_ABBREV_ALL);
                                        }
                                    }
                                } else if (hasDate) {
                                    java.util.Date dt = DateParser.parse(date);
                                    if (dt != null) {
                                        title += android.text.format.DateUtils.formatDateTime(this, dt.getTime(), android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            }
                            title += ")";
                        }
                        title += " " + track.uri;
                    }
                    msg = title;
                }
                android.content.Intent i = new android.content.Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                // The message is wrapped in the listening_to string before it goes to an
                // ACTION_SEND chooser as plain text.
                String txt = getString(R.string.listening_to, msg);
                i.putExtra(android.content.Intent.EXTRA_TEXT, txt);
                startActivity(i);
                break;
            case R.id.preferences:
                android.content.Intent prefsIntent = new android.content.Intent(this, PodcastPreferences.class);
                startActivity(prefsIntent);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Adds the entry only when the menu has no item with that id yet, so repeated calls cannot add
     * duplicates. Each entry uses group 0 and order 0.
     */
    private static void addMenuItem(android.view.ContextMenu menu, int id, int textId) {
        MenuItem item = menu.findItem(id);
        if (item == null) {
            menu.add(0, id, 0, textId);
        }
    }

    @Override
    public void onCreateContextMenu(android.view.ContextMenu menu, View v, android.view.ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if ((cacheService != null) && (playlist != null)) {
            AudioItem item = playlist.getItem(trackIndex);
            if ((item != null) && (item.isRemote()) && (!cacheService.isDownloaded(getCurrentUrl()))) {
                // Download-and-play (11) and plain download (12) are offered together, and only
                // while the status allows a new download.
                if (downloadEnabled && (canStartDownload(getCurrentUrl()))) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUrl())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                CacheItem.Status itemState = getCacheState(getCurrentUrl());
                // Streaming (14) is offered unless the track is already streaming, downloading,
                // downloaded, playing or paused.
                if ((cacheService != null) && (itemState != CacheItem.Status.STREAMING) && (itemState != CacheItem.Status.DOWNLOADING)
                        && (itemState != CacheItem.Status.DOWNLOADED) && (itemState != CacheItem.Status.PLAYING) && (itemState != CacheItem.Status.PAUSED)) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                boolean isCurrentPlaying = isCurrentPlaying();
                // Pause and stop need the service to be on this very track. Stop is also offered
                // while paused.
                if ((isCurrentPlaying) && (audioService.isPlaying())) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if ((isCurrentPlaying) && ((audioService.isPlaying()) || (audioService.isPaused()))) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else if (audioService != null) {
                boolean isCurrentPlaying = isCurrentPlaying();
                if ((!isCurrentPlaying) || (!audioService.isPlaying())) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if ((isCurrentPlaying) && (audioService.isPlaying())) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if ((isCurrentPlaying) && ((audioService.isPlaying()) || (audioService.isPaused()))) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                // Reached when the audio service is null. isCurrentPlaying is then false, so the
                // condition holds on its first test, and only play (15) is added.
                boolean isCurrentPlaying = isCurrentPlaying();
                if ((!isCurrentPlaying) || (!audioService.isPlaying())) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            }
            // Rewind (18) depends on the seek bar field, which stays null after onStop until a
            // helper looks the bar up again.
            if ((seekBar != null) && (seekBar.getProgress() > 0)) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            // Delete appears whenever the current URL is downloaded, whichever branch ran above.
            if (cacheService.isDownloaded(getCurrentUrl())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 11:
                // Download-and-play builds a play PendingIntent through the parent class, for this
                // playlist, index and title. Its request code comes from RequestCodes.next(), so
                // it does not match an earlier pending intent that differs only in extras. The
                // cache service gets it to play the episode once the download ends. When unbound,
                // it travels as the AUTOPLAY_INTENT extra with AUTOPLAY true.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        int requestCode = RequestCodes.next();
                        android.app.PendingIntent playIntent = Podcast_1580908184_2be5638071.createPlayPendingIntent(this, playlist, trackIndex, track.title, requestCode);
                        if (cacheService != null) {
                            cacheService.startDownload(getCurrentUrl(), false, true, playIntent);
                        } else {
                            android.content.Intent intent = new android.content.Intent("com.mivorio.dev459376.app963635.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev459376.app963635.extra.FROM_URI", getCurrentUrl());
                            intent.putExtra("com.mivorio.dev459376.app963635.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev459376.app963635.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                if (cacheService != null) {
                    cacheService.download(getCurrentUrl(), false);
                } else {
                    android.content.Intent intent = new android.content.Intent("com.mivorio.dev459376.app963635.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev459376.app963635.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("com.mivorio.dev459376.app963635.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            case 13:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUrl());
                }
                break;
            case 14:
                // Context item 14 forces streaming, whatever the saved playback mode.
                playEpisode(PlaybackMode.STREAM);
                getActivityTitleForAnalytics();
                break;
            case 15:
                playEpisode(playMode);
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pausing is guarded here and again inside pausePlayback; both require the service
                // to be on the shown track.
                if (isCurrentPlaying()) {
                    pausePlayback();
                }
                break;
            case 17:
                if (isPlayingPlaylist()) {
                    android.content.Intent i = new android.content.Intent("com.mivorio.dev459376.app963635.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(i);
                }
                break;
            case 18:
                if (isPlayingPlaylist()) {
                    audioService.seekTo(0);
                    if ((cacheService != null) && (playlist != null)) {
                        AudioItem current = playlist.getCurrentItem();
                        if (current != null) {
                            cacheService.setProgress(current.uri, 0);
                        }
                    }
                    if ((getSeekBar() != null) && (isCurrentPlaying())) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            case 19:
                if (cacheService != null) {
                    cacheService.deleteFile(getCurrentUrl());
                } else {
                    android.content.Intent intent = new android.content.Intent("com.mivorio.dev459376.app963635.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev459376.app963635.extra.FROM_URI", getCurrentUrl());
                    startService(intent);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Finds the seek bar lazily and caches it; it returns null if the layout has no seekbar view.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    private boolean isPlayingPlaylist() {
        // True when the service holds our playlist, whichever track it is on.
        return (audioService != null) && (playlist != null)
                && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean isCurrentTrack() {
        // Compares the playlist's own current index with the shown one, without asking the
        // service.
        return (playlist != null) && (playlist.getCurrentIndex() == trackIndex);
    }

    private boolean isCurrentPlaying() {
        // Stricter than isPlayingPlaylist: the service must also be on the shown index. It is true
        // while paused as well, since only the index is compared.
        return (audioService != null) && (playlist != null)
                && (playlist.isSamePlaylist(audioService.getPlaylist()))
                && (audioService.currentTrackIndex == trackIndex);
    }

    private boolean canStartDownload(String url) {
        // An unbound cache service never allows a download. Any status other than the four
        // excluded ones allows one, for example NONE, PAUSED or STREAMING.
        if (cacheService == null) {
            return false;
        }
        CacheItem.Status status = cacheService.getStatus(url);
        return (status != CacheItem.Status.QUEUED)
                && (status != CacheItem.Status.DOWNLOADING)
                && (status != CacheItem.Status.DOWNLOADED)
                && (status != CacheItem.Status.PLAYING);
    }

    private boolean isDownloading(String url) {
        if (cacheService == null) {
            return false;
        }
        // Unlike isQueuedOrDownloading, a queued download does not count here.
        return (cacheService.getStatus(url) == CacheItem.Status.DOWNLOADING);
    }

    private boolean isQueuedOrDownloading(String url) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.Status status = cacheService.getStatus(url);
        return (status == CacheItem.Status.QUEUED)
                || (status == CacheItem.Status.DOWNLOADING);
    }

    private void pausePlayback() {
        // The cache status becomes PAUSED before the PAUSE intent is sent, so the stored status is
        // already set for the next cache broadcast or redraw.
        boolean isCurrentPlaying = (audioService != null)
                && (playlist != null)
                && (playlist.isSamePlaylist(audioService.getPlaylist()))
                && (audioService.currentTrackIndex == trackIndex);
        if (isCurrentPlaying) {
            if (cacheService != null) {
                cacheService.setStatus(getCurrentUrl(), CacheItem.Status.PAUSED);
            }
            android.content.Intent i = new android.content.Intent("com.mivorio.dev459376.app963635.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);
            startService(i);
        }
    }

    /**
     * Returns the seek bar value, which playEpisode passes as SEEK_TO and stores as progress. It
     * returns 0 when no seek bar is found, so playback starts from the beginning.
     */
    private int getProgress() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * The parameter shadows the playMode field. The cases are tried in order, and each returns
     * once it starts playback. Local files and assets play at once. Live streams do nothing. A
     * remote track with a cache entry plays. Otherwise STREAM mode streams it. Any other mode
     * downloads it, if the status allows. An invalid trackIndex or a null playlist does nothing.
     */
    private void playEpisode(PlaybackMode playMode) {
        if ((playlist != null) && (playlist.isValidIndex(trackIndex))) {
            // The service is given our playlist and flagged as changed before the PLAY intent is
            // sent, so the intent's TRACK_INDEX refers to this playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setPlaylistChanged(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // Local and asset tracks skip the cache logic. The current seek position is both
                // sent and stored, and the status becomes PLAYING.
                if ((item.isLocalFile()) || (item.isAsset())) {
                    android.content.Intent intent = new android.content.Intent("com.mivorio.dev459376.app963635.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev459376.app963635.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev459376.app963635.extra.PLAYER_TYPE", 2);
                    int position = getProgress();
                    intent.putExtra("com.mivorio.dev459376.app963635.extra.SEEK_TO", position);
                    if (cacheService != null) {
                        cacheService.setProgress(item.uri, position);
                    }
                    setStatus(CacheItem.Status.PLAYING);
                    startServiceAndBind(intent);
                    return;
                }
                if (item.type.isLiveStream()) {
                    return;
                }
                if (item.isRemote()) {
                    if (cacheService != null) {
                        if (cacheService.hasEntry(item.uri)) {
                            android.content.Intent intent = new android.content.Intent("com.mivorio.dev459376.app963635.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev459376.app963635.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev459376.app963635.extra.PLAYER_TYPE", 2);
                            int position = getProgress();
                            intent.putExtra("com.mivorio.dev459376.app963635.extra.SEEK_TO", position);
                            cacheService.setProgress(item.uri, position);
                            boolean isCurrent = (audioService != null) && (isCurrentUrl(audioService.getCurrentItem().uri));
                            // If the service is already on this URL and streaming it, the label
                            // stays STREAMING; otherwise it shows PLAYING.
                            if ((isCurrent) && (audioService.isStreaming())) {
                                setStatus(CacheItem.Status.STREAMING);
                            } else {
                                setStatus(CacheItem.Status.PLAYING);
                            }
                            startServiceAndBind(intent);
                            return;
                        }
                        if (playMode == PlaybackMode.STREAM) {
                            android.content.Intent intent = new android.content.Intent("com.mivorio.dev459376.app963635.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            intent.putExtra("com.mivorio.dev459376.app963635.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev459376.app963635.extra.PLAYER_TYPE", 2);
                            int position = getProgress();
                            intent.putExtra("com.mivorio.dev459376.app963635.extra.SEEK_TO", position);
                            cacheService.setProgress(item.uri, position);
                            boolean isCurrent = (audioService != null) && (isCurrentUrl(audioService.getCurrentItem().uri));
                            // The reverse check: if the service already plays this URL from the
                            // cache, the label shows PLAYING; otherwise STREAMING.
                            if ((isCurrent) && (audioService.isPlayingFromCache())) {
                                setStatus(CacheItem.Status.PLAYING);
                            } else {
                                setStatus(CacheItem.Status.STREAMING);
                            }
                            startServiceAndBind(intent);
                            return;
                        }
                        // From here the track is remote, has no cache entry, and the mode is not
                        // STREAM. A download starts only if none is queued, running or done.
                        if (!canStartDownload(item.uri)) {
                            return;
                        }
                        String fromUri = item.uri;
                        if ((fromUri != null) && (fromUri.length() > 0)) {
                            // A download needs external storage, so a toast explains the refusal
                            // when it is missing.
                            if (!StorageUtil.isExternalStorageAvailable()) {
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                return;
                            }
                            int position = getProgress();
                            cacheService.setProgress(item.uri, position);
                            // Passes true, where the menu's plain download passes false. A refused
                            // start is reported with a toast.
                            boolean started = cacheService.download(fromUri, true);
                            if (!started) {
                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex. isCurrentUrl rejects empty
     * strings, so "" never counts as a match.
     */
    private String getCurrentUrl() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    private boolean isCurrentUrl(String url) {
        return (url != null) && (url.length() > 0) && (url.equals(getCurrentUrl()));
    }

    private void setStatus(CacheItem.Status status) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // STOPPED and READY clear the status line. Every other status shows its own label.
            if ((status == CacheItem.Status.STOPPED) || (status == CacheItem.Status.READY)) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    private CacheItem.Status getCacheState(String url) {
        // NONE is the answer whenever the cache service is not bound.
        CacheItem.Status state = CacheItem.Status.NONE;
        if (cacheService != null) {
            state = cacheService.getStatus(url);
        }
        return state;
    }

    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing unless the playlist has an item at the given index; only then does trackIndex
     * change. It fills the title, position label, date, description and status, shows the saved
     * position and duration, and updates the menus. It ends by syncing with the service's playback
     * state.
     */
    private void showTrack(int trackIndex) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                this.trackIndex = trackIndex;

                String title = item.title;
                String description = item.description;
                String dateLabel = "";
                // A date that parses is shown relative to now, abbreviated, with minute precision.
                // One that does not parse is shown as raw text. An empty or missing date hides the
                // date view.
                if ((item.pubDate != null) && (item.pubDate.length() > 0)) {
                    java.util.Date dt = DateParser.parse(item.pubDate);
                    java.util.Date now = new java.util.Date();
                    if (dt != null) {
                        dateLabel = android.text.format.DateUtils.getRelativeTimeSpanString(dt.getTime(), now.getTime(), android.text.format.DateUtils.MINUTE_IN_MILLIS, android.text.format.DateUtils.FORMAT_ABBREV_RELATIVE | android.text.format.DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateLabel = item.pubDate;
                    }
                }

                TextView titleText = findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }

                TextView idText = findViewById(R.id.track_text);
                if ((this.trackIndex != -1) && (playlist != null)) {
                    // The position label is 1-based. For example, index 0 in a playlist of 12
                    // passes 1 and 12 to x_of_y.
                    String trackLabel = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    if (idText != null) {
                        idText.setText(trackLabel);
                        idText.setVisibility(View.VISIBLE);
                    }
                } else if (idText != null) {
                    idText.setVisibility(View.GONE);
                }

                TextView dateText = findViewById(R.id.date_text);
                if ((dateLabel != null) && (dateLabel.length() > 0)) {
                    if (dateText != null) {
                        dateText.setText(dateLabel);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else if (dateText != null) {
                    dateText.setVisibility(View.GONE);
                }

                TextView descText = findViewById(R.id.description_text);
                if (descText != null) {
                    // A null description shows the no_description text; an empty one is shown as
                    // is.
                    if (description != null) {
                        descText.setText(description);
                    } else {
                        descText.setText(getString(R.string.no_description));
                    }
                }

                TextView artistHeading = findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = findViewById(R.id.artist_text);
                String artistLabel = "";
                if ((artistLabel != null) && (artistLabel.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artistLabel);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                refreshStatus(item.uri);

                // The download bar is hidden unless this URL is downloading right now; the
                // download receiver shows it again on progress.
                boolean inProgress = (getCacheState(item.uri) == CacheItem.Status.DOWNLOADING);
                if (!inProgress) {
                    hideDownloadProgress();
                }
                refreshProgress(item.uri);

                // With no positive duration, the total time and the seek bar's maximum keep the
                // values of the previously shown episode. Otherwise the maximum is the duration
                // times 1000; for example 90 gives 90000.
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                updateGotoItem();
                updateMenuItems();
                syncPlaybackState();

                getActivityTitleForAnalytics();
                String labels = "Podcast (" + AppIndexProvider.getActivityTitle(this, parentClassIndex) + ")";
            }
        }
    }

    private void updateGotoItem() {
        if (gotoTrackItem != null) {
            boolean wasVisible = gotoTrackItem.isVisible();
            // Visible only while the service holds our playlist, an episode is shown, and the
            // playlist's current index is not the shown one.
            boolean isVisible = (audioService != null) && (trackIndex != -1) && (isPlayingPlaylist()) && (!isCurrentTrack());
            // The menu is invalidated only when the visibility actually changes, which avoids
            // needless redraws on every call.
            if (wasVisible != isVisible) {
                gotoTrackItem.setVisible(isVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void updateMenuItems() {
        // Applies the same visibility rules as onPrepareOptionsMenu to the stored items. It
        // invalidates the menu once at the end, only if some item changed.
        boolean changed = false;
        if ((cacheService == null) || (playlist == null)) {
            if ((downloadItem != null) && (downloadItem.isVisible())) {
                downloadItem.setVisible(false);
                changed = true;
            }
            if ((cancelDownloadItem != null) && (cancelDownloadItem.isVisible())) {
                cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if ((deleteItem != null) && (deleteItem.isVisible())) {
                deleteItem.setVisible(false);
                changed = true;
            }
        } else {
            String currentUrl = getCurrentUrl();
            AudioItem track = playlist.getItem(trackIndex);
            boolean downloadable = (track != null) && (track.isRemote()) && (!cacheService.isDownloaded(currentUrl));
            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                boolean show = downloadable && (canStartDownload(currentUrl));
                if (isVisible != show) {
                    downloadItem.setVisible(show);
                    changed = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                // Here cancel follows isDownloading only, so a queued download does not show it
                // through this path.
                boolean show = downloadable && (isDownloading(currentUrl));
                if (isVisible != show) {
                    cancelDownloadItem.setVisible(show);
                    changed = true;
                }
            }
            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                boolean show = cacheService.isDownloaded(getCurrentUrl());
                if (isVisible != show) {
                    deleteItem.setVisible(show);
                    changed = true;
                }
            }
        }
        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    private CacheItem.Status resolveState(String url, CacheItem.Status fallback) {
        // Turns a NONE from the cache, or an unbound cache, into the given fallback. For example,
        // a track the cache does not know while the service plays shows PLAYING.
        CacheItem.Status state = CacheItem.Status.NONE;
        if (cacheService != null) {
            state = cacheService.getStatus(url);
        }
        if (state == CacheItem.Status.NONE) {
            state = fallback;
        }
        return state;
    }

    private void syncPlaybackState() {
        // Sets the screen from the service's current state. updatePlaybackState does the same from
        // a broadcast state. Here the buttons follow isPlaying(), while that method follows the
        // passed state.
        if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());
            AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                stopBlink();
                setStatus(resolveState(getCurrentUrl(), CacheItem.Status.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                startBlink();
                setStatus(CacheItem.Status.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetProgress();
                stopBlink();
                setStatus(resolveState(getCurrentUrl(), CacheItem.Status.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
                stopBlink();
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    // "Buffering" is shown only for remote tracks with no cache entry; local and
                    // cached tracks keep the previous status text.
                    if ((track != null) && (track.isRemote()) && ((cacheService == null) || (!cacheService.hasEntry(track.uri)))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    private void refreshStatus(String url) {
        // Does nothing while the cache service is unbound; showTrack runs early in onStart, so the
        // cache connection calls this again.
        if (cacheService != null) {
            setStatus(cacheService.getStatus(url));
        }
    }

    private void refreshProgress(String url) {
        if (cacheService != null) {
            int progress = cacheService.getProgress(url);
            // Only a positive stored position moves the seek bar; 0 leaves the current value.
            if ((progress > 0) && (getSeekBar() != null)) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatTime(progress));
            }
        }
    }

    private void resetProgress() {
        // Unlike updateSeekBar, this keeps an already found seek bar. It shows "0:00" even when no
        // seek bar exists.
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void updateSeekBar() {
        // Looks the seek bar up on every call, which replaces any reference cleared in onStop.
        seekBar = findViewById(R.id.seekbar);
        if ((seekBar != null) && (audioService != null)) {
            boolean foundTrack = (playlist != null)
                    && (playlist.isSamePlaylist(audioService.getPlaylist()))
                    && (audioService.currentTrackIndex == trackIndex);
            // The live branch needs a prepared player on the shown track of our playlist. It sets
            // the maximum to the service duration, shows the live position and starts
            // progressUpdater while playing. Otherwise the bar shows the position the cache
            // service stored for this URL, or 0.
            if ((audioService.isPrepared()) && (foundTrack)) {
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getCurrentPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatTime(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int total = audioService.getDuration();
                if (total > 0) {
                    setTotalTime(TimeFormatter.formatTime(total));
                } else {
                    setTotalTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }
                if ((cacheService != null) && (item != null)) {
                    int position = cacheService.getProgress(item.uri);
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // A new listener replaces the old one on each call. It seeks the service only for
            // changes made by the user, and only when the service is on the shown track. It always
            // stores the position in the cache. A drag on an episode that is not playing therefore
            // sets where the next play starts, because getProgress feeds SEEK_TO.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar sb, int progress, boolean byUser) {
                    if ((byUser) && (audioService != null)) {
                        boolean foundTrack = (playlist != null)
                                && (playlist.isSamePlaylist(audioService.getPlaylist()))
                                && (audioService.currentTrackIndex == trackIndex);
                        if (foundTrack) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatTime(progress));
                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentUrl(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar sb) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar sb) {
                }
            });
            // foundTrack is the check made at the top of this method. Pause shows only when the
            // service is playing this very track.
            boolean playing = (audioService.isPlaying()) && (foundTrack);
            updatePlayPauseButtons(playing);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The views are looked up lazily, since this can run from a receiver before onCreate's
        // lookups found them.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        // A tap on the button area triggers the opposite of the current state: pause while
        // playing, play otherwise.
        if (buttonsView != null) {
            if (playing) {
                buttonsView.setOnClickListener(pauseClickListener);
            } else {
                buttonsView.setOnClickListener(playClickListener);
            }
        }
        if (playButton != null) {
            // Exactly one of the two buttons is visible at a time.
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeText == null) {
            totalTimeText = findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeText == null) {
            currentTimeText = findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(time);
        }
    }

    private void startServiceAndBind(android.content.Intent intent) {
        // The service is started before it is bound, so unbinding in onStop does not end playback.
        // Binding is skipped when already bound, and only the seek bar is refreshed then.
        startService(intent);
        if (!audioServiceBound) {
            audioBindRequested = true;
            // Raising the request flag here makes onStop unbind this connection even if it never
            // completes.
            bindService(intent, audioConnection, 1);
        } else {
            updateSeekBar();
        }
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlink() {
        if (blinkTimer != null) {
            // The time text is forced visible after the timer stops, so the blink can never leave
            // it hidden.
            blinkTimer.stop();
            if (currentTimeText != null) {
                currentTimeText.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updateDownloadProgress(int progress, int max) {
        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setMax(max);
            downloadProgress.setProgress(progress);
            // The bar stays visible only while progress is below the maximum. For example, 50 of
            // 100 shows it and 100 of 100 hides it.
            downloadProgress.setVisibility((progress < max) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * With no audio service, or one on another track, the position stays -1, and only the status
     * is written, leaving the stored position alone.
     */
    private void updateCacheProgress(String url, CacheItem.Status status) {
        if ((url != null) && (cacheService != null) && (playlist != null)) {
            // -1 marks "no live position".
            int seekPosition = -1;
            if ((audioService != null) && (url.equals(audioService.getCurrentItem().uri))) {
                seekPosition = audioService.getCurrentPosition();
            }
            if (seekPosition != -1) {
                cacheService.setProgressAndStatus(url, seekPosition, status);
            } else {
                cacheService.setStatus(url, status);
            }
        }
    }

    private void updatePlaybackState(AudioService.PlaybackState state) {
        // The buttons follow the broadcast state, so Preparing shows the play button.
        updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
        if (state == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            stopBlink();
            setStatus(resolveState(getCurrentUrl(), CacheItem.Status.PLAYING));
        } else if (state == AudioService.PlaybackState.Paused) {
            startBlink();
            setStatus(CacheItem.Status.PAUSED);
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetProgress();
            stopBlink();
            setStatus(resolveState(getCurrentUrl(), CacheItem.Status.STOPPED));
        } else if (state == AudioService.PlaybackState.Preparing) {
            stopBlink();
            if (playlist != null) {
                AudioItem track = playlist.getItem(trackIndex);
                if ((track != null) && (track.isRemote()) && ((cacheService == null) || (!cacheService.hasEntry(track.uri)))) {
                    setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            // Plays with the saved playback mode.
            playEpisode(playMode);
            getActivityTitleForAnalytics();
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Handles the audio service's broadcasts. STATE_CHANGED drives the buttons, blink and status.
     * POSITION_CHANGED moves the seek bar and stores the position. TRACK_CHANGED switches the
     * shown episode. ERROR sets the error status.
     */
    public class AudioServiceReceiver extends android.content.BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev459376.app963635.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev459376.app963635.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev459376.app963635.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev459376.app963635.extra.CURRENT_ITEM");
                // The broadcast counts only when it comes from player type 2, the shown index is
                // the playlist's current one, and the broadcast item matches that current item.
                // Any other broadcast resets the screen to a stopped look, with the position at
                // zero, play visible and no blink.
                boolean foundTrack = (playerType == 2)
                        && (playlist != null)
                        && (item != null)
                        && (playlist.getCurrentIndex() == trackIndex)
                        && (item.isSameAs(playlist.getCurrentItem()));
                if (foundTrack) {
                    updatePlaybackState(AudioService.PlaybackState.valueOf(state));
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        // A new Playing state can make goto-current-track appear or disappear, so
                        // its visibility is checked again.
                        updateGotoItem();
                    }
                } else {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlink();
                }
            } else if ("com.mivorio.dev459376.app963635.broadcast.POSITION_CHANGED".equals(action)) {
                String audioPath = intent.getStringExtra("com.mivorio.dev459376.app963635.extra.FILE");
                // Positions for other URLs are ignored. A missing SEEK_POSITION counts as 0 and
                // moves the bar to its start.
                if (isCurrentUrl(audioPath)) {
                    int position = intent.getIntExtra("com.mivorio.dev459376.app963635.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatTime(position));
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(audioPath, position);
                    }
                }
            } else if ("com.mivorio.dev459376.app963635.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev459376.app963635.broadcast.TRACK_CHANGED".equals(action)) {
                int trackIdx = intent.getIntExtra("com.mivorio.dev459376.app963635.extra.TRACK_INDEX", -1);
                // Only a different index triggers showTrack. A missing index arrives as -1, and
                // showTrack ignores any index that has no playlist item.
                if (trackIdx != trackIndex) {
                    showTrack(trackIdx);
                }
            } else if ("com.mivorio.dev459376.app963635.broadcast.ERROR".equals(action)) {
                // The error status is shown only while an audio service is bound.
                if (audioService != null) {
                    setStatus(CacheItem.Status.ERROR);
                }
            }
        }
    }

    /**
     * Follows the file downloader for the shown episode only; each branch first checks that the
     * broadcast's FROM_URI equals getCurrentUrl().
     */
    public class FileDownloaderReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev459376.app963635.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev459376.app963635.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)
                        && (fromUri.equals(getCurrentUrl()))) {
                    long current = intent.getLongExtra("com.mivorio.dev459376.app963635.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.mivorio.dev459376.app963635.extra.TOTAL_BYTES", 0L);
                    // With a known total the status reads "x of y" and the bar shows progress.
                    // With no total, only the byte count is shown, and the bar keeps its last
                    // state.
                    if (total > 0L) {
                        setStatusMessage(TimeFormatter.formatByteProgress(context, current, total, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // Both byte counts are converted by TimeFormatter.toProgressValue before
                        // they reach the int-based progress bar.
                        updateDownloadProgress(TimeFormatter.toProgressValue(current), TimeFormatter.toProgressValue(total));
                    } else {
                        setStatusMessage(TimeFormatter.formatByteCount(context, current, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev459376.app963635.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev459376.app963635.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)
                        && (fromUri.equals(getCurrentUrl()))) {
                    setStatus(CacheItem.Status.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev459376.app963635.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev459376.app963635.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)
                        && (fromUri.equals(getCurrentUrl()))) {
                    // An error message from the downloader is shown inside error_message; without
                    // one, the generic ERROR label appears.
                    String errorMsg = intent.getStringExtra("com.mivorio.dev459376.app963635.extra.ERROR_MESSAGE");
                    if ((errorMsg != null) && (errorMsg.length() > 0)) {
                        setStatusMessage(context.getString(R.string.error_message, errorMsg));
                    } else {
                        setStatus(CacheItem.Status.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Follows the cache service. LOADED refreshes the menus when it concerns either of the two
     * cache files loaded by this screen. DOWNLOADING refreshes them for the current URL.
     * DOWNLOADED and ALREADY_IN_CACHE fall through to the last branch. The nested branches handle
     * DELETED, CANCELLED, ERROR and STATUS_CHANGE.
     */
    public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev459376.app963635.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheName = intent.getStringExtra("com.mivorio.dev459376.app963635.extra.FILENAME");
                if (cacheName != null) {
                    if ((cacheName.equals("audio_cache.dat")) || (cacheName.equals("Podcast_1580908184_2be5638071_cache.dat"))) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev459376.app963635.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev459376.app963635.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)
                        && (fromUri.equals(getCurrentUrl()))) {
                    updateMenuItems();
                }
            } else if ((!"com.mivorio.dev459376.app963635.AudioCache.broadcast.DOWNLOADED".equals(action))
                    && (!"com.mivorio.dev459376.app963635.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))) {
                if ("com.mivorio.dev459376.app963635.AudioCache.broadcast.DELETED".equals(action)) {
                    String fromUri = intent.getStringExtra("com.mivorio.dev459376.app963635.extra.FROM_URI");
                    if ((fromUri != null) && (fromUri.length() > 0)
                            && (fromUri.equals(getCurrentUrl()))) {
                        // After a delete, the "deleted" message stays for 4.5 seconds. Then the
                        // status is rebuilt: playing or paused from the audio service, otherwise
                        // the cache's own status. The menus are updated at the same time.
                        setStatusMessage(context.getString(R.string.status_deleted));
                        // handler is a final field created with the activity, so the delayed task
                        // is always posted.
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatus(CacheItem.Status.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatus(CacheItem.Status.PAUSED);
                                        } else if (cacheService != null) {
                                            setStatus(cacheService.getStatus(getCurrentUrl()));
                                        }
                                    } else if (cacheService != null) {
                                        setStatus(cacheService.getStatus(getCurrentUrl()));
                                    }
                                    updateMenuItems();
                                }
                            }, 4500L);
                        }
                        Toast.makeText(Podcast_1580908184_2be5638071_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                } else if ("com.mivorio.dev459376.app963635.AudioCache.broadcast.CANCELLED".equals(action)) {
                    String fromUri = intent.getStringExtra("com.mivorio.dev459376.app963635.extra.FROM_URI");
                    if ((fromUri != null) && (fromUri.length() > 0)
                            && (fromUri.equals(getCurrentUrl()))) {
                        setStatus(CacheItem.Status.CANCELLED);
                        updateMenuItems();
                    }
                } else if ("com.mivorio.dev459376.app963635.AudioCache.broadcast.ERROR".equals(action)) {
                    String fromUri = intent.getStringExtra("com.mivorio.dev459376.app963635.extra.FROM_URI");
                    if ((fromUri != null) && (fromUri.length() > 0)
                            && (fromUri.equals(getCurrentUrl()))) {
                        String errorMsg = intent.getStringExtra("com.mivorio.dev459376.app963635.extra.ERROR_MESSAGE");
                        if ((errorMsg != null) && (errorMsg.length() > 0)) {
                            setStatusMessage(context.getString(R.string.error_message, errorMsg));
                        } else {
                            setStatus(CacheItem.Status.ERROR);
                        }
                        updateMenuItems();
                    }
                } else if ("com.mivorio.dev459376.app963635.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                    String audioName = intent.getStringExtra("com.mivorio.dev459376.app963635.extra.FILE");
                    if ((audioName != null) && (audioName.length() > 0)
                            && (audioName.equals(getCurrentUrl()))) {
                        String statusName = intent.getStringExtra("com.mivorio.dev459376.app963635.extra.STATUS");
                        if (statusName != null) {
                            // The status name from the broadcast is turned back into a
                            // CacheItem.Status constant by name before it is shown.
                            setStatus(CacheItem.Status.valueOf(statusName));
                            updateMenuItems();
                        }
                    }
                }
            } else {
                // Reached only for DOWNLOADED and ALREADY_IN_CACHE. Both hide the download bar,
                // update the menus and show DOWNLOADED.
                String fromUri = intent.getStringExtra("com.mivorio.dev459376.app963635.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)
                        && (fromUri.equals(getCurrentUrl()))) {
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatus(CacheItem.Status.DOWNLOADED);
                    // If the service is on this URL, its live position is stored with the
                    // DOWNLOADED status; otherwise only the status is written.
                    updateCacheProgress(fromUri, CacheItem.Status.DOWNLOADED);
                }
            }
        }
    }

}
