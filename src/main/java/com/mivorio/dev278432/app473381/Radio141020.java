package com.mivorio.dev278432.app473381;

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
import android.graphics.PorterDuff;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import android.text.format.DateUtils;

/**
 * A list of audio files.
 * Displays a list of audio files and allows selecting a file as the sound for phone
 * ringtone, app notifications and alarm.
 */
public class Radio141020 extends MivorioActivity implements
    View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener {

    /**
     * Save a reference to the localBroadcastManager for later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio141020_activity_title);

        // Inflate the stub for the controls
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // Passing -1 leaves the inflated controls with the id they have in the radio_controls
            // layout instead of replacing it with a new one.
            controlsStub.setInflatedId(View.NO_ID);
            // The controls must be inflated before the play, pause and stop buttons are looked up
            // below, because those views only exist once the stub is replaced.
            View controlsView = controlsStub.inflate();

            // If the layout could not be inflated
            if (controlsView == null) {
                // Hide the empty control bar
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already held, so a button set earlier is kept. A
        // missing button is skipped rather than causing a crash.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on its contents, which lets RecyclerView skip
        // re-measuring itself when items change.
        recyclerView.setHasFixedSize(true);
        // Setup a LinearLayoutManager which gives us a simple vertical list
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the app color if it was not set yet
        if (appNameId == -1) {
            // -1 marks the color as not yet loaded, so AppInfo is asked only once per instance.
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean wasTrackInfoShowing = false;
        boolean gettingDialog = false;

        // If we got saved instance state
        if (savedInstanceState != null) {
            // If the activity was destroyed while showing the track info dialog
            wasTrackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Restored before the menu and dialogs are rebuilt, so onPrepareDialog refills the
            // track info dialog after a rotation instead of leaving it empty.
            showingTrackInfo = wasTrackInfoShowing;

            // The last stream page that failed is carried across recreation, so isNewHtml keeps
            // refusing to fetch that same page again.
            lastBad7Html = savedInstanceState.getString("LastBad7Html");

            // If track info AsyncTask was pending
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved item means a track info request was still running. Its progress dialog will
            // be restored, and the playlist is then loaded regardless of age.
            if (trackInfoItem != null) {
                gettingDialog = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Only a saved, non-null status replaces the title. Otherwise the layout's default
            // text stays.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // If the activity was showing a progress spinner in the toolbar
            startProgressWhenReady = savedInstanceState
                .getBoolean("StartProgressWhenActionReady");

            // If the activity should have an ActionRefresh
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // If the activity can expand or load a playlist
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check if the activity was created b/c of an intent
        Intent intent = getIntent();

        // Set to true if the activity was started due to playback from the notification
        boolean startedFromNotification = false;

        // If our activity was launched by an intent
        if (intent != null) {
            // If the intent extras tell us the activity should auto-play a track
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

            // If our activity started due to playback from the notification
            startedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // If activity was not being re-loaded, and not started from the notification
        if (savedInstanceState == null && !startedFromNotification) {
            // Start the first audio track as soon as we load the service
            autoPlayFirst = true;
        }

        // If this Radio activity is not waiting for PlaylistManager to deliver a playlist
        if (!Radio141020_PlaylistManager.isLoadingOrExpanding(this)) {
            // Look for automatic playlist in the track_types array resource
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio141020_track_types,
                R.array.Radio141020_track_files);
            // If we found at least one automatic playlist item
            if (playlistExpandable) {
                // Show the Refresh button
                needRefreshAction = true;
                // If the activity was showing or re-loading the TrackInfo dialog, load regardless of age
                long maxAge = (!wasTrackInfoShowing && !gettingDialog) ? DateUtils.DAY_IN_MILLIS : 0L; //per day
                // Load the playlist with the given max age in milliseconds
                loadPlaylist(maxAge);
            }
            // All playlist items are specified in the track_files resource,
            //  titles are in track_titles, and descriptions are in track_descriptions.
            else {
                // With no automatic items, the whole playlist comes from the resource arrays and
                // is built synchronously here, with no PlaylistManager round trip and no Refresh
                // action.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio141020/radio_playlist_42";
                Playlist.PlaylistExpander trackBuilder = builder.fromResources(this, R.array.Radio141020_track_files,
                    R.array.Radio141020_track_titles, R.array.Radio141020_track_descriptions,
                    R.array.Radio141020_track_types);

                // Set the options that this activity uses
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC; //default
                // The shuffle mode is read from getShuffleMode so that the built playlist and the
                // service agree.
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF; //default
                trackBuilder.ownerClassName = getClass().getName(); //Class name of this activity

                // Create this activity's playlist and initialize its adapter
                currentPlaylist = trackBuilder.build();
                // refreshAdapter also restores the list scroll and may start auto-play, so it has
                // to run after currentPlaylist is assigned.
                refreshAdapter();
            }
        }
        // A PlaylistManager was created for this Radio, possibly from a previous instance
        else {
            // If this is the initial setup, not a return from rotation or return to Activity
            if (savedInstanceState == null) {
                // If the playlist contains automatic, expandable items, show the Refresh button
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio141020_track_types, R.array.Radio141020_track_files);
            }

            // If we need to get the expanded playlist from the Playlist Manager
            if (Radio141020_PlaylistManager.isExpanding(this)) {
                // Show an indefinite progress spinner in the toolbar
                startRefreshAnimation();
            }
        }

        // Make the system volume controls affect audio
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad banner into the LinearLayout created for it in the XML
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        // Remember the initial display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay can return null on some devices, so the rotation is only read when a
        // display exists.
        if (display != null) displayRotation = display.getRotation();

        // Apply the default toolbar theme colors
        applyToolbarColor(-1);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * If the playlist is expandable, reload or re-expand it based on the PlaylistManager's status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // If this activity can expand or load Radio141020_PlaylistManager's playlist
        if (playlistExpandable) {

            // Ads are told about the restart only for expandable radios.
            AdManager.reset();

            // Take the given action based on the PlaylistManager's status
            PlaylistStatus status = Radio141020_PlaylistManager.getStatus(this);
            // If the Radio141020 automatic playlist has been expanded
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            // If the playlist data has been saved
            if (status == PlaylistStatus.SAVED) {
                // Reload the playlist from storage
                loadPlaylist(DateUtils.DAY_IN_MILLIS); //24 hours
            }
        }
    }

    /**
     * Bind to the AudioService if not already bound and register the BroadcastReceivers.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Load type of player to use
        playerType = PodcastPreferences.getPlayerType(this);

        // If we DO NOT already have a bound service or a pending service bind operation
        if (!serviceBound && !bindPending) {
            // bindPending is set before bindService, so a second onStart before onServiceConnected
            // cannot issue a second bind.
            bindPending = true;
            Intent serviceIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.START", null, this,
                AudioService.class);
            // Player type 3 is the value this activity sends everywhere it talks to the service,
            // both in intents and in audioService.playerType.
            serviceIntent.putExtra(EXTRA_PLAYER_TYPE, 3);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Create the BroadcastReceiver if it's not already created
        if (audioServiceReceiver == null) {
            // Create an IntentFilter so the BroadcastReceiver only gets audio-related intents
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            // A freshly constructed object is never null, so registration always happens here.
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // If the SetRingtoneReceiver does not already exist, create it
        if (ringtoneReceiver == null) {
            // Create filter so the Receiver gets ringtone and error events
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the BroadcastReceiver and register it
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // If the PlaylistManagerReceiver does not already exist, create it
        if (playlistReceiver == null) {
            // Create filter so the Receiver gets PlaylistManager events
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app473381.Radio141020.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.Radio141020.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.Radio141020.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.Radio141020.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.Radio141020.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the BroadcastReceiver and register it
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Update the status, elapsed time and controls.
        // Does nothing if the service is unavailable.
        updateNowPlaying();
    }

    /**
     * Save the playlist if needed, unbind if bound and unregister the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        // No save is requested while the manager is already saving or expanding, so its in-flight
        // playlist is not overwritten by this activity's older copy.
        if (playlistExpandable && !Radio141020_PlaylistManager.isSavingOrExpanding(this)) {
            // Save whatever the current state of the playlist is
            savePlaylistState();
        }

        // Cancel the cache sync task if it is still running
        if (cacheSyncTask != null) {
            // cancel(true) interrupts the sync's background loop, which checks isCancelled on
            // every item.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The bind flags are reset only if a bind completed. A bind still pending here is left
        // pending.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // The cached views are dropped, so the next lookup uses findViewById again.
        // updateNowPlaying also uses a null trackTitleView as the cue to rewrite the title from
        // the service.
        trackTitleView = null;

        seekBar = null;

        // A spinner left running would not be seen by the PLAYLIST_EXPANDED receiver, which is
        // unregistered above. The spinner is restored from the manager status in onCreate or
        // onRestart.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancel the trackInfoTask and clean up references
        if (trackInfoTask != null) {
            // The running lookup is cancelled and trackInfoItem is cleared. The task's result
            // listeners check trackInfoItem, so a late result is ignored after destruction.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        blinkTimer.stop();

        super.onDestroy();
    }

    /**
     * Save the app's data and output status.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // If data exists for a pending TrackInfo task
        if (trackInfoItem != null) {
            // The item is saved only while a lookup is pending. Its presence in onCreate is what
            // reopens the progress dialog.
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBad7Html);

        // If the activity was showing the track info dialog
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // If the activity was showing the track info dialog
        if (showingTrackInfo && trackInfoView != null) {
            // Get the scroll position
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll offset is read from the live dialog view, so after recreation the
                // description reopens at the same place.
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Save the track info data
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // If still showing a progress spinner in the toolbar, return this to onCreate
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        // If there's still a refresh item in the toolbar, return this to onCreate
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        // If the activity can expand or load a playlist
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Remember that the instance is being retained for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // retained is true only between this call and the next onPause.
        retained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Save the list position when the activity is paused.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Save the location in the playlist list view, so it can be restored if the Activity is
        //  resumed
        saveScroll();

        // The flag is cleared on every pause, so it only describes the configuration change in
        // progress.
        retained = false;
    }

    //========== Menu and Options Methods

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share action is shown as an icon in the toolbar. When sharing is disabled it is
        // removed from the menu entirely.
        if (showShareAction) {
            // Set the share action to appear in the toolbar
            MenuItem shareActionItem = menu.findItem(R.id.share);
            if (shareActionItem != null) {
                shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareActionItem != null) {
                    shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        // Remove the unused share menu item
        else {
            menu.removeItem(R.id.share);
        }

        // If we need to show a refresh item in the toolbar
        if (needRefreshAction) {
            // Get a reference to the refresh item
            refreshItem = menu.findItem(R.id.refresh);
            // If expanding is currently happening
            if (startProgressWhenReady) {
                // Start the animation
                startRefreshAnimation();
            }
        } else {
            // Nullify the refreshItem just in case
            refreshItem = null;
            // Remove the refresh item
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Initialize the boolean to indicate success or failure
        boolean success = false;

        // Take the action specified in the tapped menu item
        switch (item.getItemId()) {

            //========== Playlist Menu

            // Tell the Playlist it should shuffle itself
            case R.id.shuffle_mode_on:
                // The shuffle cases leave success false, so the item is also offered to the
                // superclass.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Tell the Playlist it should play in a sequential list order
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Tell the Playlist it should repeat only the currently-playing track,
            //   and update the AudioService
            case R.id.repeat_mode_single:
                // Repeat is changed only when a playlist exists. Otherwise the item falls through
                // to the superclass.
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    success = true;
                }
                break;

            // Tell the Playlist it should repeat all tracks and update the AudioService
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    success = true;
                }
                break;

            // Tell the Playlist it should not repeat and update the AudioService
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    success = true;
                }
                break;

            //========== Radio Menu

            // If refresh playlist was chosen
            case R.id.refresh:
                // Remember the first item in the visible list
                saveScroll();

                // Expand the playlist again, showing a progress spinner
                expandPlaylist();

                // Log the event
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio141020");
                success = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                // Stop is reported as handled even when the service is not bound, so the
                // superclass never sees it.
                success = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                success = true;
                break;

            case R.id.share:
                // Order of preference: the service's now-playing text plus its web URI, then the
                // description of the playlist's current item, then "listening to <app name>".
                String urlText = "";
                // If audioService is available and has a current track
                if (audioService != null && audioService.hasTrack()) {
                    // Get the nowPlaying text
                    String nowPlayingTitle = audioService.getNowPlayingText();
                    // The placeholder no_track text is not shared as if it were a title.
                    if (nowPlayingTitle != null && nowPlayingTitle.length() > 0 && !nowPlayingTitle.equals(getString(R.string.no_track))) {
                        urlText = getString(R.string.listening_to, nowPlayingTitle);
                    }
                    // Get the currently-playing item
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (urlText.length() > 0) {
                            urlText += " ";
                        }
                        urlText += audioItem.uri;
                    }
                }
                else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    // getItemDescription prefixes argument with "Currently listening to"
                    urlText = getItemDescription(currentPlaylist.getCurrentItem());
                }
                if (urlText.length() == 0) {
                    urlText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, urlText);
                startActivity(shareIntent);
                success = true;
                break;
        }

        // If no one has yet handled the menu item, pass it to the superclass to see if it can
        if (!success) {
            success = super.onOptionsItemSelected(item);
        }

        // Return true if this method or the superclass handled the menu item
        return success;
    }

    /**
     * Fill in the track info dialog, or start the task that gets the track info.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // If this is a request to show the dialog that displays the Track Info
        if (id == DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null) {
            // Update the Title field
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty or null title falls back to the track_has_no_title string. The other
                // fields hide their whole heading, line and text instead.
                titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            // Get a reference to the Artist Heading, Line and Text controls we'll modify
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // If Artist info was found
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                // Show the section
                if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                // Set the content and show it
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            // No Artist info at all
            else {
                // Hide the entire section
                if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                if (artistLine != null) artistLine.setVisibility(View.GONE);
                if (artistText != null) artistText.setVisibility(View.GONE);
            }

            // Get a reference to the Album Heading, Line and Text controls we'll modify
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            // If Album info was found
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                // Show the section
                if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                // Set the content and show it
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            // No album info at all
            else {
                // Hide the entire section
                if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                if (albumLine != null) albumLine.setVisibility(View.GONE);
                if (albumText != null) albumText.setVisibility(View.GONE);
            }

            // Get a reference to the Year Heading, Line and Text controls we'll modify
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            // If Year info was found
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                // Show the section
                if (yearHeading != null)  yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                // Set the content and show it
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            // No Year info at all
            else {
                // Hide the entire section
                if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                if (yearLine != null) yearLine.setVisibility(View.GONE);
                if (yearText != null) yearText.setVisibility(View.GONE);
            }

            // Get a reference to the Shoutcast Heading, Line and Text controls we'll modify
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            // If Shoutcast info was found
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                // Show the section
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                // Set the content and show it
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            // No Shoutcast info at all
            else {
                // Hide the entire section
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
            }

            // Get a reference to the Description Heading, Line and Text elements we'll modify
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            // If data is available for this Description element,
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                // Show the section
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                // Set the content and show it
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // Once the layout is ready, scroll back to the last position
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the newly set description has been
                        // laid out. Scrolling before layout would be clamped to the old content
                        // height.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                // The field is read when the runnable runs, not when it is posted.
                                final int scrollY = trackInfoScrollY;
                                scrollView.scrollTo(0, scrollY);
                            }
                        });
                    }
                }
            }
            // No Description data
            else {
                // Hide the entire section
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                if (descriptionText != null) descriptionText.setVisibility(View.GONE);
            }
        }
        // If a progress dialog is shown while getting info on the selected track
        else if (id == DIALOG_TRACK_PROGRESS) {
            // If this Activity knows which track is being queried
            final AudioItem lastGettingItem = trackInfoItem;
            // If trackInfoItem has not been nulled out since the async task was canceled
            if (lastGettingItem != null) {
                // If the selected track is a live stream,
                if (lastGettingItem.type.isLiveStream()) {
                    // If this is not the page that last failed
                    if (isNewHtml(lastGettingItem.uri)) {
                        // Remember the item we're getting Track Info for
                        trackInfoItem = lastGettingItem;
                        // Create an instance of our callback event handler to show the results
                        StreamInfoTask.Listener streamResultListener = new StreamInfoTask.Listener() {
                            @Override
                            public void onResult(TrackInfo2 trackInfo2) {
                                // If trackInfoItem has been nulled out since the task was scheduled
                                if (trackInfoItem == null) {
                                    // We're canceled
                                    trackInfo2 = null;
                                }

                                // Display the Track Info collected for the item
                                showTrackInfo(lastGettingItem, trackInfo2);
                            }
                        };
                        // Create an AsyncTask to download the page and parse the stream data
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamResultListener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{lastGettingItem.uri});
                        // Each branch returns after starting its task, so at most one task is
                        // assigned to trackInfoTask.
                        return;
                    }
                    // The page is the same one we last tried and failed
                    showTrackInfo(lastGettingItem, TrackInfo2.empty());
                    return;
                }
                // The selected track is not a live stream
                trackInfoItem = lastGettingItem;
                // Create a new callback listener to be used after the info task finishes
                TrackInfoTask.Listener trackInfoResultListener = new TrackInfoTask.Listener() {
                    // Unlike the stream listener, this one drops the result entirely when the
                    // request was cancelled.
                    @Override
                    public void onResult(TrackInfo2 trackInfo2) {
                        // If trackInfoItem has not been nulled out since the async task was canceled
                        if (trackInfoItem != null) {
                            showTrackInfo(lastGettingItem, trackInfo2);
                        }
                    }
                };
                // If the selected audio item came from an asset,
                if (lastGettingItem.isAsset()) {
                    // Create an AsyncTask to read the info from the asset file
                    AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoResultListener);
                    trackInfoTask = assetInfoTask;
                    try {
                        String filename = lastGettingItem.uri;
                        String audioFolder = currentPlaylist != null ? currentPlaylist.folder : null;

                        // If there's an audio folder in the assets
                        String path = (audioFolder != null && !"".equals(audioFolder))
                            ? audioFolder + "/" + filename
                            : filename;

                        // Execute the AsyncTask to get the info for the asset file
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }

                    // Catch any I/O Exception
                    catch (IOException e) {
                        // Only openFd throws here. The task has not been started, so its fields
                        // are cleared and the spinner is removed.
                        e.printStackTrace();

                        trackInfoTask = null;
                        trackInfoItem = null;

                        // If the handler is available
                        if (handler != null) {
                            // removeDialog is posted so it runs after onPrepareDialog returns,
                            // rather than from inside the dialog's own preparation.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Remove the progress dialog
                                    removeDialog(DIALOG_TRACK_PROGRESS);
                                }
                            });
                        }
                        return;
                    }
                }
                // Read the info from the remote audio file
                RemoteInfoTask audioInfoTask = new RemoteInfoTask(trackInfoResultListener);
                trackInfoTask = audioInfoTask;
                audioInfoTask.execute(new String[]{lastGettingItem.uri});
                return;
            }
            // If the handler is available
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Remove the progress dialog
                        removeDialog(DIALOG_TRACK_PROGRESS);
                    }
                });
            }
        }
    }

    /**
     * Create the track info dialog or the progress dialog shown while getting track info.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Inflate the track info layout, and pass a null parent ViewGroup
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // Build the dialog with the track info view; closing it clears the showing flag
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The dialog is no longer showing
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // The dialog is no longer showing
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            // The progress dialog shown while getting track info
            case DIALOG_TRACK_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                // Ensure this notification is displayed indefinitely
                progressDialog.setIndeterminate(true);
                // Make sure the trackInfo task is canceled and the progressDialog disappears
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // If we're currently querying track data
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(DIALOG_TRACK_PROGRESS);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handle the results of a request for permissions.
     *
     * @param requestCode the request code passed when we requested permissions, now returned
     * @param permissions the requested permissions
     * @param grantResults the results of our request (Granted or Denied)
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        switch (requestCode) {

            // If a storage request for the ringtone
            case 1:
                // grantResults is empty when the request was interrupted, so it counts as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Request codes 1, 2 and 3 are the sound types passed as request codes by
                    // setSoundWithPermission.
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            // If a storage request for Notification Sound
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            // If a storage request for Alarm Sound
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared whatever the outcome, so a later permission result cannot
        // replay it.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * If this is a return from the permission to write settings.
     *
     * @param requestCode the request code passed to startActivityForResult
     * @param resultCode A code signifying if the Intent succeeded or was cancelled
     * @param data the Intent that was just completed - may also be null
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            // If we requested WRITE_SETTINGS for the phone ringtone or notification sound
            case REQUEST_WRITE_SETTINGS:
                // If permission was granted
                if (canWriteSettings()) {
                    // If we still have a pending request
                    if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingSoundType, pendingTrackIndex);
                    }
                }
                // If the user still does not allow WRITE_SETTINGS
                else {
                    // Clear the pending request
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //========== Implemented Methods - for Interfaces

    /**
     * Determine which button was clicked and take the appropriate action.
     */
    @Override
    public void onClick(View v) {
        // If the View reference is valid
        if (v != null) {
            // Take the appropriate action based on which View was tapped
            switch (v.getId()) {
                // If the play button was clicked
                case R.id.play:
                    // If we have a valid reference to the service
                    if (audioService != null) {
                        // Set this playlist as the current AudioService playlist
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;

                        // Start playback
                        Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                        // Pass the index of the track that should be played first
                        int startIndex = (currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0;
                        intent.putExtra(EXTRA_TRACK_INDEX, startIndex);
                        intent.putExtra(EXTRA_PLAYER_TYPE, 3);
                        startService(intent);

                        // Log the event
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio141020");
                    }
                    break;

                // If the pause button was clicked
                case R.id.pause:
                    // If we have a valid reference to the service
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // If the stop button was clicked
                case R.id.stop:
                    // If we have a valid reference to the service
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // If the previous button was clicked
                case R.id.prev:
                    // If the service is playing this playlist
                    if (isCurrentPlaylistPlaying()) {
                        // Tell the AudioService to move to the previous item
                        Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                        startService(intent);
                    }
                    // If there is a valid playlist
                    else if (currentPlaylist != null) {
                        // Move back one item
                        currentPlaylist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                // If the next button was clicked
                case R.id.next:
                    // If the service is playing this playlist
                    if (isCurrentPlaylistPlaying()) {
                        // Tell the AudioService to move to the next item
                        Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                        startService(intent);
                    }
                    // If there is a valid playlist
                    else if (currentPlaylist != null) {
                        // Move forward one item
                        currentPlaylist.advance(Playlist.AdvanceMode.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                // If the shuffle indicator was clicked
                case R.id.indicator_shuffle:
                    // If shuffling was OFF
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                    }
                    // If shuffling was ON
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                // If the repeat indicator was clicked
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = currentPlaylist != null ? currentPlaylist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        // If the repeat state was off, repeat the current track
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                            break;

                        // If the state was a single track, repeat all tracks
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                            break;

                        // If all tracks were repeating, turn it off
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                            break;

                        default:
                            break;
                    }

                    break;
            }
        }
    }

    /**
     * Play the clicked track.
     */
    @Override
    public void onItemClick(final int trackIndex) {
        // If we got an invalid index
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        // Log the event
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio141020");
    }

    //========== Other Methods - Public

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // If we got a valid index
        if (currentPlaylist != null && currentPlaylist.isValidIndex(index)) {
            // Get the AudioItem for the track being long-clicked
            AudioItem selectedItem = currentPlaylist.getItem(index);
            // If we found the selected item
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                // The group id selects the action in onContextItemSelected and the item id carries
                // the track index. Groups 1 to 4 and 6 are added here.
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            // If we couldn't find the track selected
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Add the enabled options to the menu
            if (ringtoneEnabled && isPhoneDevice()) {
                menu.add(1, index, Menu.NONE,
                    R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
            // The offline cache's items for a file that can be downloaded
            if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                if (cacheService != null && cacheService.isCached(selectedItem.uri)) {
                    menu.add(19, index, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
                }
                else {
                    menu.add(12, index, Menu.NONE, R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * Based on the group, take the appropriate action for the selected track.
     *
     * @param item The MenuItem that was tapped
     *
     * @return true if the selection was handled
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Initialize a flag that tells us whether or not the item was handled
        boolean isHandled = true;

        // The item id holds the index of the track
        int trackIndex = item.getItemId();

        // If no item id was set
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {

            // If show track info was tapped for the long-clicked file
            case 6:
                if (currentPlaylist != null) {
                    // Get the AudioItem that was long-clicked
                    AudioItem selectedItem = currentPlaylist.getItem(trackIndex);
                    if (selectedItem != null) {
                        trackInfoItem = selectedItem;
                        // The progress dialog's onPrepareDialog picks up trackInfoItem and starts
                        // the lookup.
                        showDialog(DIALOG_TRACK_PROGRESS);
                    }
                }
                break;

            // If set ringtone was tapped for the long-clicked file
            case 1:
                // If the feature is enabled
                if (ringtoneEnabled) {
                    // If we have WRITE_SETTINGS permission
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, trackIndex);
                    }
                    // Request WRITE_SETTINGS permission, then try again
                    else {
                        requestWriteSettings(1, trackIndex);
                    }
                }
                break;

            // If set notification sound was tapped for the long-clicked file
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, trackIndex);
                    }
                    else {
                        requestWriteSettings(2, trackIndex);
                    }
                }
                break;

            // If set alarm sound was tapped for the long-clicked file
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, trackIndex);
                    }
                    else {
                        requestWriteSettings(3, trackIndex);
                    }
                }
                break;

            // If share was tapped for the long-clicked file
            case 4:
                // If the feature is enabled
                if (shareEnabled) {
                    Intent intent = null;
                    String shareText;

                    // If we got a Playlist, get the selected item
                    if (currentPlaylist != null) {
                        AudioItem selectedItem = currentPlaylist.getItem(trackIndex);
                        // If we found the selected item
                        if (selectedItem != null) {
                            // Return a string with the item's descriptive name and URL
                            String text = getItemDescription(selectedItem);
                            // getItemDescription wraps its text in listening_to, so this length
                            // check only falls back for an empty result.
                            if (text.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }
                            else {
                                shareText = text;
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        // If we couldn't find the track selected
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }

                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Download to the cache, then play
            case 11:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(trackIndex);
                    // Only downloadable, non-live items can be cached. Live streams have no file
                    // to store.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code. Reusing a code with an
                        // equal intent would make getService return the same PendingIntent and
                        // lose the extras.
                        int requestCode = RequestCodes.next();
                        final Playlist playlist = currentPlaylist;
                        final String title = audioItem.title;
                        // The Intent that plays the item once it is downloaded
                        Intent autoPlayIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                        autoPlayIntent.putExtra(EXTRA_PLAYER_TYPE, 3);
                        if (playlist != null) {
                            autoPlayIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID", playlist.playlistId);
                        }
                        autoPlayIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX", Radio141020_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoPlayIntent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE", title);
                        }
                        // The load intent travels with the autoplay intent, so the playlist can be
                        // reloaded from DEFAULT_PLAYLIST_FILE_NAME when playback starts after the
                        // download.
                        Intent loadIntent = Radio141020_PlaylistManager.createLoadIntent(this, DEFAULT_PLAYLIST_FILE_NAME);
                        autoPlayIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly. Otherwise the request is
                            // sent as a DOWNLOAD intent that starts the service with autoplay on.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            // Log the event
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio141020");
                        }
                        else {
                            // getService can return null, and then nothing is downloaded.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download to the cache
            case 12:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Same direct-or-intent split as above, but with autoplay off.
                        if (cacheService == null) {
                            // Start the cache service with a download request
                            Intent intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else {
                            cacheService.download(audioItem.uri);
                        }
                    }
                }
                break;

            // Cancel the download
            case 13:
                // Cancelling needs a bound cache service. There is no intent fallback.
                if (currentPlaylist != null && cacheService != null) {
                    AudioItem audioItem = currentPlaylist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Play the selected track
            case 14:
            case 15:
                playTrack(trackIndex);

                // Log the event
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio141020");
                break;

            // Pause the selected track
            case 16:
                // Pause and stop apply only when the service is on this playlist and on the chosen
                // track. Otherwise they would act on a different track.
                if (audioService != null && currentPlaylist != null
                    && currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Stop the selected track
            case 17:
                if (audioService != null && currentPlaylist != null
                    && currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Reset the selected track
            case 18:
                if (audioService != null && currentPlaylist != null) {
                    boolean itemReset = false;
                    // If the service is on this track of this playlist
                    if (currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setItemProgress(currentPlaylist.getUri(trackIndex), 0);
                        }
                        itemReset = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemProgress(currentPlaylist.getUri(trackIndex), 0);
                        itemReset = true;
                    }
                    // The list is redrawn only when something was reset, so the progress display
                    // updates.
                    if (itemReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // If we're removing the item from the cache,
            case 19:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Same direct-or-intent split as a download, using the DELETE action.
                        if (cacheService == null) {
                            // Start the cache service with a delete request
                            Intent intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        else {
                            cacheService.deleteFromCache(audioItem.uri);
                        }
                    }
                }
                break;

            // If no option to handle this selection was found
            default:
                isHandled = false;
                break;
        }

        // Inform the OS whether or not we handled the context menu selection
        return isHandled ? isHandled : super.onContextItemSelected(item);

    }

    /**
     * Color the control bar with the swatch color and apply the alternate color to the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int alternateColor) {
        // -1 means no swatch color. The control bar keeps its background, but the foreground
        // colors are still applied below.
        if (color != -1) {
            swatchColor = color;

            // Get a reference to the control bar at the bottom of the screen, and set its background
            LinearLayout musicControlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsView != null) {
                musicControlsView.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColor(alternateColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio141020_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    //========== Other Methods - Protected

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called when ads were deferred. It loads the banner into the same container used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    //========== Other Methods - Private

    /**
     * Update the controls for the AudioService's state changes.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * @param context Context for the registered BroadcastReceiver
         * @param intent Intent delivered to the registered Receiver
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore the broadcast if the service is not playing this activity's playlist
            if (!isCurrentPlaylistPlaying()) {
                // Broadcasts about any other playlist are ignored, so this screen's controls only
                // follow its own playlist.
                return;
            }

            // If the player transitioned to a new state
            if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateName = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // Process the new state
                switch (AudioService.PlaybackState.valueOf(playbackStateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updateControls(true);
                        // Any state except Paused stops the blinking, which also leaves the
                        // elapsed time visible.
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();

                        // Set the play and pause buttons to their not playing state
                        updateControls(false);
                        stopBlinking();

                        // On stop the title is cleared, unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateNowPlaying();

                        updateControls(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updateControls(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Request an update of the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            // If the service broadcast a position change
            else if ("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0, which shows as "0:00".
                    int position = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                // If SeekBar was not found, just update the time view
                else {
                    int position = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }

            // If the now playing text changed
            else if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string. A non-empty text is
                // blanked while stopped, matching what the Stopped case does.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // If we're stopped, clear the text
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            }

            // If the player reported an error
            else if ("com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action)) {
                String audioErrorMessageExtra = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");
                // A null error message leaves the title unchanged.
                if (audioErrorMessageExtra != null) {
                    setTrackTitle(audioErrorMessageExtra);
                }
            }
        }
    }

    /**
     * Handle any broadcasts from the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Set up the playlist template, pass it to PlaylistManager, then start expanding it.
     * Show the refresh progress until the expanded playlist is broadcast.
     */
    private void expandPlaylist() {
        // The application context is used, so the service request does not hold on to this
        // activity.
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio141020.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio141020_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio141020/radio_playlist_42";
        // Set the options that this activity uses
        builder.source = Playlist.PlaylistSource.AUTOMATIC; //default
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF; //default
        builder.ownerClassName = getClass().getName(); //Class name of this activity

        // The template goes through a static field of the manager rather than the intent. The
        // intent carries only the resource ids and the file name.
        Radio141020_PlaylistManager.setCurrentPlaylist(builder.build());

        // Pass the array resource IDs that identify this app's playlist
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID", R.array.Radio141020_track_files);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio141020_track_titles);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio141020_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio141020_track_types);

        // Pass the PlaylistManager the filename this playlist is saved to
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILE_NAME);
        // Save this playlist in addition to expanding it
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner starts at once, or is remembered until the menu exists.
        startRefreshAnimation();
    }

    /**
     * Ask the PlaylistManager to load the saved playlist file.
     * @param maxAgeMs The maximum age in milliseconds to load, or 0 to load regardless of age
     */
    private void loadPlaylist(long maxAgeMs) {
        final Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio141020.PlaylistManager.action.LOAD", null,
            this, Radio141020_PlaylistManager.class);

        // Load the file with the specified name and the maximum age in milliseconds
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);

        // The result comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an
        // expansion.
        startService(intent);
    }

    /**
     * Show the track info dialog for an item, with the stream data if available.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        // Cleared immediately, so a cancel arriving after this point finds no task to cancel.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            // The dialog work is posted to the main-thread handler because this can be called from
            // a task callback.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Remove the dialog with a spinner, since it's been canceled or finished loading
                    removeDialog(DIALOG_TRACK_PROGRESS);

                    final String shoutcastStatusText;
                    // If the query succeeded in returning Shoutcast metadata
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        // Get the newline string that should be used for this platform
                        String newline = System.getProperty("line.separator");

                        // Add the stream's song title to the track title
                        if (trackInfo.getSongTitle().length() > 0) {
                            // The stream's song is shown under the item title after a blank line,
                            // for example "Station", an empty line, then "Song".
                            trackInfoTitle = audioItem.title + newline + newline + trackInfo.getSongTitle();
                        }
                        else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Show whether the stream is online
                        int onlineMessageResource = trackInfo.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline;
                        shoutcastStatusText = getString(onlineMessageResource)
                            + newline
                            + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
                            + newline
                            + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                            + newline
                            + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                            + newline
                            + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    // No stream metadata
                    else {
                        trackInfoTitle = audioItem.title;
                        shoutcastStatusText = "";
                    }

                    trackInfoShoutcast = shoutcastStatusText;

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A new result always opens at the top. The saved offset is only used when
                    // recreating an open dialog.
                    trackInfoScrollY = 0;

                    // Set the flag that indicates the dialog contains up-to-date data
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Return a string describing the item by its name, album, artist, year and URL.
     *
     * @param item The AudioItem to describe in a string
     * @return a "listening to" string describing the item
     */
    private String getItemDescription(AudioItem item) {
        // For title "Song", album "A", artist "B" and year "1999" with a web URI, the text inside
        // listening_to is "Song (A, B, 1999) <uri>". With only the year it is "Song (1999)". With
        // no title it is just the URI, and with neither it is empty.
        String itemDescription = "";

        // If we found an AudioItem
        if (item != null) {
            String itemName = item.title;

            // If the item has a displayable name
            if (itemName != null && itemName.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                // Remember whether or not we got valid album, artist and/or year data
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // If we got any data in addition to the name
                if (hasAlbum || hasArtist || hasYear) {
                    // Append the details in parentheses after the name
                    String details = itemName + " (";

                    // If the album was found
                    if (hasAlbum) {
                        details += album;

                        if (hasArtist) {
                            details += ", " + artist;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    }
                    // Only the year was found
                    else if (!hasArtist) {
                        if (hasYear) {
                            details += year;
                        }
                    }
                    // The artist was found
                    else {
                        details += artist;

                        if (hasYear) {
                            details += ", " + year;
                        }
                    }

                    itemName = details + ")";
                }

                // If the item has a URL, append it
                if (item.isRemote()) {
                    itemDescription = (itemName.length() > 0 ? itemName + " " : itemName) + item.uri;
                }
                else {
                    itemDescription = itemName;
                }
            }
            // We got no name, so use the Uri if there is one
            else {
                String itemUri = item.uri;
                if (itemUri != null && itemUri.length() > 0) {
                    itemDescription = item.uri;
                }
            }
        }

        // The result is always wrapped in listening_to, even when the description is empty.
        return getString(R.string.listening_to, itemDescription);
    }

    /**
     * Get the shuffle mode to use.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null) {
            // If we still have an active playlist
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            }
            // The activity has no Playlist, but the audioService is still running
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Scroll the list back to the saved position.
     */
    private void restoreScroll() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null) {
            // Get the last saved list index
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Save the current first visible item and current playlist's state.
     */
    private void saveScroll() {
        if (layoutManager != null) {
            // Get the first completely-visible item in the list, or if there are none, use the first item
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);

                    // If the playlist is available
                    if (currentPlaylist != null) {
                        // The player state and current track are stored next to the list index in
                        // the same commit.
                        String playerState = currentPlaylist.playbackState.name();
                        edit.putString("playerState", playerState);
                        edit.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the activity
                    // can be killed after onPause.
                    edit.commit();
                }
            }
        }
    }

    /**
     * Return true if the service is bound and has this activity's playlist.
     */
    private boolean isCurrentPlaylistPlaying() {
        // Playlists are matched by id, not by instance, so a reloaded copy of the same playlist
        // still counts.
        return audioService != null && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Return true if we have permission to change the ringtone or notification.
     */
    private boolean canWriteSettings() {
        // On Android 6.0 (API Level 23) or later, ask the system whether we may write settings
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Return true if the device is a phone (used for checks before setting ringtone).
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // A Phone Type of PHONE_TYPE_NONE means the device can't perform phone functions
        return (telephonyManager == null ||
            telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Return true if the external storage volume's state is Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Start the refresh item's progress animation, or remember to start it once the menu is ready.
     */
    private void startRefreshAnimation() {
        // When the menu is not built yet, the request is remembered and onCreateOptionsMenu starts
        // the animation.
        boolean saveFlag = true;
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.refresh_action_view);
            saveFlag = false;
        }

        startProgressWhenReady = saveFlag;
    }

    /**
     * Stop the progress spinner animation
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        // Cleared in every case, so a menu rebuilt later does not restart the spinner.
        startProgressWhenReady = false;
    }

    /**
     * Ask the PlaylistManager to save the current playlist.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio141020.PlaylistManager.action.SAVE",
            null, this,
            Radio141020_PlaylistManager.class);

        // Pass the filename this playlist is saved to
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILE_NAME);

        // Set the currentPlaylist to this instance so it can be saved to the filename
        Radio141020_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        startService(intent);
    }

    /**
     * Update the track title, elapsed time and controls from the service.
     */
    private void updateNowPlaying() {
        // If we're connected to AudioService and it has this activity's playlist
        if (audioService != null && isCurrentPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                // The title is only rewritten when the view reference was dropped, for example
                // after onStop or playTrack. Otherwise a newer status text is kept.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();

                String currentPositionText;
                // -1 means the position is unavailable, which shows as "0:00".
                if (currentPosition != -1) {
                    currentPositionText = TimeFormatter.format(currentPosition);
                }
                // Position was unavailable
                else {
                    currentPositionText = "0:00";
                }
                setTimeText(currentPositionText);

                // If playing, keep updating the elapsed time
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // This starts the once-per-second progressUpdater loop, which re-posts itself
                    // only while playing.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                setTimeText("0:00");
            }

            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Show either the play or the pause button based on playing state.
     * @param isPlaying true to show the pause button, false to show the play button
     */
    private void updateControls(boolean isPlaying) {
        // The pause button is shown only when the service is playing this playlist. Playback of
        // another playlist shows Play.
        isPlaying = isPlaying && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Return true if the Uri differs from the last one that failed.
     *
     * @param newHtmlUri the Uri to check
     */
    private boolean isNewHtml(String newHtmlUri) {
        // A null URI is never treated as new, so no lookup is started for it.
        return newHtmlUri != null && !newHtmlUri.equals(lastBad7Html);
    }

    /**
     * Ask the user to allow changing system settings for the ringtone, notification or alarm.
     */
    private void requestWriteSettings(final int type, int index) {
        // The request is stored before the dialog so it can be resumed after the settings screen
        // returns.
        pendingSoundType = type;
        pendingTrackIndex = index;

        String message = getString(R.string.write_settings_permission_request);

        showPermissionDialog(message,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    switch (which) {

                        // If the user wants to open settings to allow WRITE_SETTINGS
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the WRITE_SETTINGS page for this app only.
                            writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev278432.app473381"));
                            startActivityForResult(writeSettingsIntent, REQUEST_WRITE_SETTINGS);
                            break;

                        // If the user doesn't want to allow WRITE_SETTINGS
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Clear the pending request
                            pendingSoundType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            // If the dialog is canceled without clicking a button,
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // Clear the pending request
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Check if WRITE_EXTERNAL_STORAGE permission is granted before setting the sound.
     *
     * @param type 1 for ringtone, 2 for notification sound, 3 for alarm sound
     */
    private void setSoundWithPermission(final int type, int index) {
        // Stored first, because the permission result only carries the request code and reads the
        // track from pendingTrackIndex.
        pendingSoundType = type;
        pendingTrackIndex = index;

        // If we don't have permission to write to external storage
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            // If we should explain why we need the permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                showPermissionDialog(message,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            switch (which) {

                                // If the user wants to allow writing to external storage
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio141020.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingSoundType);
                                    break;

                                // If the user doesn't want to allow external storage permission
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Clear the pending request
                                    pendingSoundType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    // If the dialog is canceled without clicking a button,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            // Clear the pending request
                            pendingSoundType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            // Ask the user for permission to save to external storage
            else {
                ActivityCompat.requestPermissions(Radio141020.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        // If we already had permission to write to external storage
        else {
            switch (type) {
                case 1:
                    // Already permitted: the sound is set at once and the pending request is
                    // cleared.
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Clear the pending request
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Ask the SetRingtoneService to set the selected track as the sound of the given type.
     */
    private void setSound(int trackIndex, int type) {
        // If we can write to external storage
        if (isExternalStorageMounted()) {
            if (currentPlaylist != null) {
                // An invalid index gives a null item, which shows the could-not-get-item error.
                final AudioItem selectedAudioItem = currentPlaylist.isValidIndex(trackIndex)
                    ? currentPlaylist.getItem(trackIndex)
                    : null;

                if (selectedAudioItem != null) {
                    // Live streams have no file that can be copied into a system sound.
                    if (selectedAudioItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if (isPhoneDevice() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", selectedAudioItem);
                        intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                }
                // We couldn't get the AudioItem based on the selected index
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }

            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        // External storage is not mounted
        else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Show a dialog with the message and "OK" and "Cancel" buttons.
     * @param statusText The text that explains why the permission is needed
     * @param onClickListener The listener for either of the buttons in the dialog
     * @param onCancelListener The listener for canceling the dialog
     */
    private void showPermissionDialog(String statusText, DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(statusText).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Return a readable name for the given sound type.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types are valid. Anything else throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Receives the results from the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!"com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                "com.mivorio.dev278432.app473381.SetRingtoneService.ERROR".equals(intentAction);
            }
        }
    }

    /**
     * Handle the PlaylistManager's load, expand and error broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * @param context The Context this receiver is running in
         * @param intent The Intent that contained the data needed to act on the event
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean playerConnected;

            // The playlist was loaded successfully.
            if ("com.mivorio.dev278432.app473381.Radio141020.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The player is connected if it's bound and has no playlist or this playlist
                playerConnected = audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist));

                // Reset the shuffle and repeat modes in the new playlist
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded playlist is read from the manager's static field. The broadcast
                // itself carries no playlist.
                Playlist loadedPlaylist = Radio141020_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;

                    currentPlaylist.repeatMode = repeatMode;
                    // The loaded playlist takes repeat OFF and the current shuffle mode, not the
                    // values stored in the file.
                    currentPlaylist.shuffleMode = shuffleMode;

                    // Must run before the adapter refresh, so the carried-over current index is
                    // already set when the list is drawn.
                    syncServicePlaylist(currentPlaylist);

                    // Clear the old adapter and put on a new one
                    refreshAdapter();

                    // The adjusted playlist is written back through the manager.
                    savePlaylistState();

                    if (playerConnected) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            // If PlaylistManager could not load the playlist
            else if ("com.mivorio.dev278432.app473381.Radio141020.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too-old save falls back to a full expansion.
                expandPlaylist();
            }

            // If the playlist was expanded
            else if ("com.mivorio.dev278432.app473381.Radio141020.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The player is connected if it's bound and has no playlist or this playlist
                playerConnected = audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist));

                // Reset the shuffle and repeat modes in the new playlist
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist latestPlaylist = Radio141020_PlaylistManager.getCurrentPlaylist();
                if (latestPlaylist != null) {
                    currentPlaylist = latestPlaylist;

                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncServicePlaylist(currentPlaylist);

                    // Clear the old adapter and put on a new one
                    refreshAdapter();

                    if (playerConnected) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when no playlist was delivered.
                stopRefreshAnimation();
            }

            // If there was an error
            else if ("com.mivorio.dev278432.app473381.Radio141020.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // valueOf throws on an unknown status name. Only ERROR_EXPANDING has an effect
                    // here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }

            }
        }
    }

    private static String getEventName() {
        // Always yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Syncs the cache status of the playlist items with the AudioCacheService and the player state.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio141020 radio;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean uiNeedsNotification = false;

            if (radio.currentPlaylist != null && radio.cacheService != null) {
                boolean isWifiAvailable = NetworkState.isWifi();

                // If the audioService is available
                if (radio.audioService != null) {
                    // Determine which item is currently playing
                    boolean isCurrentItem = radio.currentPlaylist.isSameAs(radio.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentItem ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    final int trackCount = radio.currentPlaylist.size();

                    // isCancelled is checked per item, so cancel(true) from onStop ends the loop
                    // promptly.
                    for (int itemIndex = 0; itemIndex < trackCount && !isCancelled(); itemIndex++) {
                        AudioItem audioItem = radio.currentPlaylist.getItem(itemIndex);
                        if (audioItem != null) {
                            String audioItemUrl = audioItem.uri;
                            boolean isListedItem = audioItem.isSameAs(currentItem);

                            // If the cache knows this item
                            if (radio.cacheService.isDownloaded(audioItemUrl)) {
                                CacheItem cacheItem = radio.cacheService.getCacheItem(audioItemUrl);
                                // If the item is marked available, check its file still exists
                                if (cacheItem.cached) {
                                    // A cached file counts as playable only while the file still
                                    // exists. Otherwise the item is marked unavailable.
                                    boolean isPlayable = radio.isCachedFilePresent(cacheItem.fileName);
                                    if (!isPlayable) {
                                        radio.cacheService.setItemFlag(audioItemUrl, false);
                                        uiNeedsNotification = true;
                                    }
                                }
                                // If the item was just downloaded
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download becomes available if its file is
                                    // present. Otherwise its status is reset to NONE.
                                    boolean isPlayable = radio.isCachedFilePresent(cacheItem.fileName);
                                    if (isPlayable) {
                                        radio.cacheService.setItemFlag(audioItemUrl, true);
                                    }
                                    else {
                                        radio.cacheService.setItemStatus(audioItemUrl, CacheItem.CacheState.NONE);
                                    }
                                    uiNeedsNotification = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // If a download is queued and we're on Wi-Fi, start it
                                if (isWifiAvailable && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        radio.cacheService.download(audioItem.uri);
                                    }
                                }
                                // If the item is marked as playing but isn't the current item
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!isCurrentItem || !isListedItem)) {
                                    radio.cacheService.setItemStatus(audioItemUrl, CacheItem.CacheState.STOPPED);
                                    uiNeedsNotification = true;
                                }
                            }

                            // If this track is the one the service is on
                            if (isCurrentItem && isListedItem) {
                                CacheItem.CacheState cacheState;
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else if (radio.audioService.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                else {
                                    // A stopped player leaves the item's cache status unchanged.
                                    continue;
                                }

                                radio.cacheService.setItemStatus(audioItemUrl, cacheState);
                                uiNeedsNotification = true;
                            }
                        }
                    }
                }
                // If the audioService is not available
                else {
                    final int trackCount = radio.currentPlaylist.size();

                    for (int itemIndex = 0; itemIndex < trackCount && !isCancelled(); itemIndex++) {
                        AudioItem audioItem = radio.currentPlaylist.getItem(itemIndex);
                        if (audioItem != null) {
                            String audioItemUrl = audioItem.uri;

                            if (radio.cacheService.isDownloaded(audioItemUrl)) {
                                CacheItem cacheItem = radio.cacheService.getCacheItem(audioItemUrl);
                                // If the item is marked available, check its file still exists
                                if (cacheItem.cached) {
                                    boolean isPlayable = radio.isCachedFilePresent(cacheItem.fileName);
                                    if (isPlayable) {
                                        continue;
                                    }
                                    radio.cacheService.setItemFlag(audioItemUrl, false);
                                }
                                // If the download finished, make it playable
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean isPlayable = radio.isCachedFilePresent(cacheItem.fileName);
                                    if (isPlayable) {
                                        radio.cacheService.setItemFlag(audioItemUrl, true);
                                    }
                                    else {
                                        radio.cacheService.setItemStatus(audioItemUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                uiNeedsNotification = true;
                            }
                        }
                    }
                }
            }
            else if (radio.currentPlaylist != null) {
                AudioCacheService cacheService = radio.cacheService;
            }

            return uiNeedsNotification;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean returned by doInBackground, never null.
            Boolean uiNeedsUpdate = (Boolean) result;

            // Cancelled runs and runs with no changes skip the redraw.
            if (!isCancelled() && uiNeedsUpdate && radio.recyclerView != null) {
                // Tell the adapter to redraw itself
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    /**
     * Set the shuffle mode to the requested state and save it.
     * @param mode SHUFFLE or SEQUENTIAL
     * @param message the message to show, null or empty if a toast is not wanted
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
        }

        // The service's playlist may be a different instance, so both are updated to keep them
        // consistent.
        Playlist servicePlaylist = (audioService != null)
            ? audioService.getPlaylist()
            : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                // Stored under PLAYLIST_MODE in the shared AudioActivity preferences file.
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // Pass the new mode to AudioService
        if (audioService != null) {
            // The service is told directly, since it may hold its own playlist instance.
            audioService.setRepeatMode(mode);
        }

        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev278432.app473381.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Give the service the loaded playlist, carrying over the current track if it's the same playlist.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The service's own instance is handed back as is. Another instance with different
                // contents leaves the service's playlist untouched; one with the same contents
                // takes over the service's current track.
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // Carry over the selected index the user was listening to
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only if it still points at the item being
                    // played. Otherwise the item is searched for by equality and then by URI. -1
                    // means not found, and the new playlist's index is then left alone.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = playlist.indexOf(audioItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The player state is copied, so the new list shows whether the track is playing
                // or paused.
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Set or update the adapter and auto-play a track if requested.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist,
                R.layout.audio_list_row_radio141020));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        // Scroll is restored after the adapter is in place, so the saved position refers to the
        // new rows.
        restoreScroll();
        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                // Play unless the service is busy with this playlist
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when nothing played, so the requested track is tried only once.
                autoPlayTrack = -1;
            }
            else {
                // Without a service, neither flag is cleared, and onServiceConnected handles
                // auto-play instead.
                if (!autoPlayFirst) {
                    return;
                }
                boolean samePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Start playing the track at the given index, binding to the service if needed.
     */
    private void playTrack(int trackIndex) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so nothing is played for an index the list does not
        // show.
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
            startService(intent);
            // Clearing the view reference makes updateNowPlaying rewrite the title for the new
            // track.
            trackTitleView = null;
            if (!serviceBound) {
                bindPending = true;
                // If the service is not bound yet, a bind is started with the same intent, and
                // onServiceConnected refreshes the controls.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // Kept even when the view is missing, so onSaveInstanceState and the Stopped checks see
        // the latest text.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // Stop blinking the elapsed time and make sure it's visible
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            // The elapsed time is forced visible, since blinking may have stopped it while hidden.
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    // Blink the elapsed time to show that playback is paused
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    // Return true if the cached file with the given name exists
    private boolean isCachedFilePresent(String fileName) {
        // A null or empty name, or an unbound cache service, counts as not present.
        return cacheService != null && fileName != null && fileName.length() > 0
            && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Updates the seek bar and elapsed time every second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // If there is a bound service
            if (audioService != null) {
                // If there is a SeekBar
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }

                    // If still playing, update again in a second
                    if (audioService.isPlaying()) {
                        // The updater re-posts itself only while playing, so pausing or stopping
                        // ends the loop.
                        seekBar.postDelayed(Radio141020.this.progressUpdater, 1000L);
                    }
                }
                // If there is no SeekBar, just update the time view
                else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        setTimeText("0:00");
                    }

                    // If still playing, update again in a second
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(Radio141020.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Connection to the AudioService.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The binder holds the service through serviceRef. audioService is null-checked below
            // before use.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            serviceBound = true;

            updateNowPlaying();

            // If the service is paused on this playlist, blink the elapsed time
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist is treated as no playlist and replaced with this one.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // If the service playlist is the same playlist, use the service's instance
                    if (currentPlaylist.isSameAs(servicePlaylist)) {
                        // The service's instance is adopted, so index and state changes made by
                        // playback show up in this list.
                        currentPlaylist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // Give the playlist to the service, which has none
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // As in refreshAdapter, play unless the service is busy with this playlist
                boolean mayAutoPlay = audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylistPlaying();

                // If a track was requested to auto-play
                if (autoPlayTrack >= 0) {
                    // A track requested by the launching intent wins over auto-playing the first
                    // track.
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                    return;
                }
                // We're supposed to autoPlay the first audio track
                if (autoPlayFirst) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }

                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private void applyToolbarColor(int altColor) {
        // -1 asks for the toolbar theme's foreground color. If the theme attribute is missing,
        // themeColor keeps its previous value.
        if (altColor == -1) {
            int toolbarThemeHolder = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeHolder != 0) {
                Context toolbarThemeDefaultAttr = ThemeUtils.getThemedContext(this, toolbarThemeHolder);
                altColor = ThemeUtils.getPrimaryColor(toolbarThemeDefaultAttr);
                themeColor = altColor;
            }
        }
        else {
            themeColor = altColor;
        }
        // The alternate color falls back to themeColor when the theme is not resolvable.
        themeAltColor = themeColor;
        int toolbarThemeHolder = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeHolder != 0) {
            themeAltColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeHolder), themeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(themeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(themeColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Show the message, reusing a single Toast.
     *
     * @param message the message, ignored if null or empty
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // One Toast is reused, so quick successive messages replace each other instead of
                // queueing.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    //========== Member Data - Constants
    // Dialog IDs
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_PROGRESS = 3;
    // Request code for the WRITE_SETTINGS screen
    private static final int REQUEST_WRITE_SETTINGS = 50;
    private static final String DEFAULT_PLAYLIST_FILE_NAME = "Radio141020_playlist.json";
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev278432.app473381.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev278432.app473381.extra.PLAYER_TYPE";

    //========== Member Data - AudioService Connection objects
    AudioItem trackInfoItem;
    private AudioService audioService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheBound = true;

            cacheService.switchToFile("audio_cache.dat");
            cacheService.requestLoadAndDelete("Radio141020_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            audioHolder = null;
        }
    };

    //========== Member Data - AsyncTasks and Adapters
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;
    private AudioHolder audioHolder;

    //========== Member Data - Dialogs, Controls and Variables
    volatile String lastBad7Html;
    boolean showingTrackInfo;
    private SeekBar seekBar;    //UI
    private TextView trackTitleView;    //UI
    private TextView timeCurrentView;    //UI
    private ImageButton playButton;    //UI
    private ImageButton pauseButton;    //UI
    private ImageButton stopButton;    //UI

    private static boolean flagEnabled = true;

    int appNameId = -1;

    // Background color of the control bar
    private int swatchColor;    //UI

    // The inflated track info dialog view
    View trackInfoView;    //UI

    private Playlist currentPlaylist;

    // Pending set-sound request, restored after permission requests
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;
    private int themeColor = -536870913;
    private int themeAltColor = -536870913;

    // Last status text shown in the track title
    private String statusText;

    //AudioService binding
    private boolean serviceBound;
    private boolean bindPending;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    // Used for blinking the elapsed time
    private boolean blinkVisible = false;

    private final Handler handler = new Handler();
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private LocalBroadcastManager localBroadcastManager;

    private boolean retained;
    String trackInfoTitle;
    int trackInfoScrollY;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    TrackInfoTask trackInfoTask;
    // RecyclerView showing the track list
    protected RecyclerView recyclerView;
    // LayoutManager that provides a simple vertical list
    protected LinearLayoutManager layoutManager;
    // Refresh item in the toolbar
    private MenuItem refreshItem;
    // Start the progress animation after onCreateOptionsMenu finishes loading the menu
    private boolean startProgressWhenReady;
    // Whether onCreateOptionsMenu should keep the refresh item
    private boolean needRefreshAction;
    // Play the first track as soon as the service is bound
    private boolean autoPlayFirst;
    // Track index requested by the launching Intent
    private int autoPlayTrack = -1;
    // Whether the playlist has automatic items that can be expanded
    private boolean playlistExpandable;
    private PlaylistManagerReceiver playlistReceiver;
    // Display rotation at creation
    private int displayRotation = -1;

    // Blinks the elapsed time while playback is paused
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                // Visibility alternates on each timer tick, so the time shows every other tick
                // while paused.
                blinkVisible = !blinkVisible;
            }
        }
    });
}
