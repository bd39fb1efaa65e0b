/*
 * Shows a radio playlist in a list and controls playback through a bound audio service, with a
 * second bound service that tracks offline downloads for the same rows. On creation it either
 * builds the playlist from resource arrays at once, or asks a playlist manager service to load a
 * saved copy and falls back to expanding it. The manager's broadcasts hand the result back through
 * the manager's static current-playlist slot. Playback changes arrive as local broadcasts that
 * update the title, the time, the seek bar and the play and pause buttons. Services are bound and
 * receivers registered in onStart and released in onStop, so callbacks must cope with a null
 * service. Ringtone, notification and alarm requests pass through write-settings and storage
 * permission checks, and the request waits in pending fields while the system asks the user.
 */
package com.mivorio.dev278432.app473381;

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
 * Serves as the click listener for the player buttons and as the adapter's listener for row taps
 * and row context menus, so all three input routes end in methods of this activity.
 */
public class Radio124562 extends MivorioActivity
                      implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener {

    private static boolean enabledFlag = true;

    /**
     * A value of -1 means the name resource has not been looked up yet. onCreate fills it once
     * from AppInfo, and both share paths pass it to AppInfo.getAppName as the fallback text.
     */
    int appNameId = -1;
    /**
     * Set only from a toolbar swatch other than -1, and then used as the background of the music
     * controls bar.
     */
    private int toolbarColor;

    // Registers the local broadcast receivers.
    private LocalBroadcastManager localBroadcastManager;

    // The playlist we're displaying.
    private Playlist playlist;

    // Start playback automatically once the playlist and the service are ready.
    private boolean autoPlayPending;

    // Set while the instance is retained across a configuration change.
    private boolean retainingInstance;

    // Controls the playback of tracks.
    private AudioService audioService;
    /**
     * serviceBound becomes true in onServiceConnected. serviceBinding marks a bind request that is
     * still in flight, so onStart does not bind a second time before the connection callback
     * arrives. onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    // Controls download of all cached tracks.
    private AudioCacheService audioCacheService;
    /**
     * Set on connection and cleared on disconnect or in onStop. onStart binds the cache service
     * only while this flag is false.
     */
    private boolean cacheServiceBound;
    private AudioHolder cacheHelper;
    private CacheSyncTask cacheSyncTask; // Syncs cache with current state
    /**
     * Background pass over the playlist that brings each cache entry's flag and status in line
     * with the files on disk and with what the audio service is doing, then redraws the list if
     * anything changed. It reads the activity's fields from a worker thread through its activity
     * field, which must be assigned before execute because doInBackground dereferences it without
     * a check.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio124562 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changes = false;
            if (activity.playlist != null && activity.audioCacheService != null) {

                // Read once per pass, so a network change partway through does not affect the
                // items that are still to come.
                boolean online = NetworkState.isOnline();

                boolean playing = false;
                AudioItem remoteCurrent = null;
                if (activity.audioService != null) {
                    // playing means the service holds this same playlist. remoteCurrent is the
                    // service's current item only in that case; otherwise an empty placeholder
                    // item is the target of the isSameAs comparisons below.
                    playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    remoteCurrent = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems; i++) {
                        // Checked for each item so that the cancel(true) call in onStop ends the
                        // walk early. A cancelled task delivers its result to onCancelled instead
                        // of onPostExecute, and onCancelled here does nothing with it.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isRemoteCurrent = item.isSameAs(remoteCurrent);
                            // Only entries the cache service reports as downloaded are reconciled
                            // with the file system; other rows skip straight to the play-state
                            // stamping below.
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // An entry marked as saved keeps that mark only while its file
                                // exists; otherwise the flag is cleared.
                                if (cacheItem.cached) {
                                    boolean availableOnDevice = false;
                                    if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String path = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(path);
                                        if (file.exists()) {
                                            availableOnDevice = true;
                                        }
                                    }
                                    if (!availableOnDevice) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changes = true;
                                    }
                                } else {
                                    // An entry that is not flagged but is in DOWNLOADED state gets
                                    // flagged if its file exists, and is reset to NONE if it does
                                    // not. Either way the pass counts it as a change, so the list
                                    // is redrawn.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean availableOnDevice = false;
                                        if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String path = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(path);
                                            if (file.exists()) {
                                                availableOnDevice = true;
                                            }
                                        }
                                        if (availableOnDevice) {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            // The file is gone, so show it as not cached.
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changes = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // When online, a queued item starts downloading here
                                // unless it is not downloadable or is a live stream.
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    // The item must be downloadable and must not be a live stream.
                                    // A queued live stream keeps its QUEUED state and is never
                                    // passed to download here.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else {
                                    // When offline, or when the item is not queued, a row still
                                    // marked PLAYING or STREAMING is set to STOPPED. The only
                                    // exception is the service's current item of this same
                                    // playlist, so marks left on a row after playback moved on are
                                    // cleared.
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        if (!playing || (!isRemoteCurrent)) {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                            changes = true;
                                        }
                                    }
                                }
                            }
                            // The service's current row is then stamped with the live state,
                            // whether or not it passed the isDownloaded check. Example: the
                            // service plays this playlist at item 2 and is streaming, so item 2
                            // gets STREAMING. If the service is paused, item 2 gets PAUSED. If it
                            // is stopped, no status is set.
                            if (playing && isRemoteCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        changes = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        changes = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changes = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file reconciliation runs. No play statuses
                    // are stamped and no queued download is started.
                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean availableOnDevice = false;
                                    if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String path = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        File file = new File(path);
                                        if (file.exists()) {
                                            availableOnDevice = true;
                                        }
                                    }
                                    if (!availableOnDevice) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changes = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean availableOnDevice = false;
                                        if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String path = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                            File file = new File(path);
                                            if (file.exists()) {
                                                availableOnDevice = true;
                                            }
                                        }
                                        if (availableOnDevice) {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            // The file is gone, so show it as not cached.
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changes = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return changes;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread. The unboxing is sound because doInBackground returns a
            // Boolean on every path. A full notifyDataSetChanged redraws all rows, since the pass
            // does not record which rows changed.
            boolean changes = (Boolean)result;
            if (!isCancelled() && changes) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {}
    }

    // Recycler view
    protected RecyclerView recyclerView;
    /**
     * Read by saveScrollPosition and written by restoreScrollPosition, so that the list returns to
     * the same first row.
     */
    protected LinearLayoutManager layoutManager;

    // Blinks the current time while playback is paused.
    private BlinkController progressTicker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (titleBlinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    /**
     * Inflated in onCreateDialog for the track info dialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Null until onCreateOptionsMenu finds a refresh item, and null whenever that item has been
     * removed. While it is null, showRefreshAction defers the spinner through
     * progressStartPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the resource playlist has to be expanded by the manager service. It decides
     * between loading and building in onCreate, between reloading and re-expanding in onRestart,
     * and whether onStop saves the playlist. It is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Records a spinner request made before refreshMenuItem existed; onCreateOptionsMenu replays
     * the request once the item is built.
     */
    private boolean progressStartPending;
    /**
     * Keeps the refresh item in the options menu. It is set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean refreshNeeded;

    /**
     * Registered in onStart, and unregistered and nulled in onStop. The null check in onStart
     * prevents a second registration.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Asks the playlist manager service to build the playlist from the four resource arrays and
     * save it to the JSON file. The expander's build result is stored in the manager's
     * current-playlist slot before startService, which is the same static slot
     * PlaylistManagerReceiver reads afterwards. The outcome comes back as a PLAYLIST_EXPANDED or
     * ERROR broadcast, and the spinner stays visible until one of them hides it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev278432.app473381.Radio124562.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio124562_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio124562/radio_playlist_78";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        // Shuffle carries over from the current playlist or the service, while repeat is reset to
        // OFF for every expansion.
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Playlist currentPlaylist = expander.build();
        Radio124562_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID", R.array.Radio124562_track_files);
        expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio124562_track_titles);
        expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio124562_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio124562_track_types);
        expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio124562_playlist.json");
        expandIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Writes this.playlist to the same JSON file that expandPlaylist and loadPlaylist use. The
     * playlist travels through the manager's static slot, so the slot is set before the service is
     * started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio124562.PlaylistManager.action.SAVE", null, this, Radio124562_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio124562_playlist.json");
        Radio124562_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Text for the track info dialog. showTrackInfo fills these fields, and onSaveInstanceState
     * saves them so that onPrepareDialog can redraw the dialog after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's description. It is captured in onSaveInstanceState
     * and applied once the dialog has been laid out again.
     */
    int trackInfoScrollY;
    /**
     * True while the info dialog is up, and cleared by the dialog's OK and cancel handlers. In
     * onCreate it also makes the playlist load request use a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched. It is set by the context menu before the progress
     * dialog is shown, cleared by showTrackInfo or by a failed or cancelled fetch, and parcelled
     * across recreation.
     */
    AudioItem pendingAudioItem;
    /**
     * The running info fetch, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask pendingTrackInfoTask;
    /**
     * Compared with an item URI by isNewHtml; a URI equal to it counts as not new. It is restored
     * from and written to the instance state.
     */
    volatile String lastBadHtml;

    /**
     * Builds the share text for an item. With no title it falls back to the URI, or to an empty
     * detail. Otherwise whichever of album, artist and year exist are added in parentheses, and
     * remote items also get their URI. Example: title Song, artist A, year 1999, no album and a
     * remote uri u give "Song (A, 1999) u", wrapped in the listening_to string.
     */
    private String describeItem(AudioItem audioItem) {
        String detail = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title == null || title.length() <= 0) {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    detail = audioItem.uri;
                }
            } else {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean noAlbum = album == null || album.length() <= 0;
                boolean noArtist = artist == null || artist.length() <= 0;
                boolean noYear = year == null || year.length() <= 0;
                boolean noAll = noAlbum && noArtist && noYear;
                if (!noAll) {
                    title = title + " (";
                    if (!noAlbum) {
                        title = title + album;
                        if (!noArtist) {
                            title = title + ", " + artist;
                        }
                        if (!noYear) {
                            title = title + ", " + year;
                        }
                    } else if (noArtist) {
                        if (!noYear) {
                            title = title + year;
                        }
                    } else {
                        title = title + artist;
                        if (!noYear) {
                            title = title + ", " + year;
                        }
                    }
                    title = title + ")";
                }
                // For remote items the URI is appended after a space, even when metadata was
                // already added.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + audioItem.uri;
                }
                detail = title;
            }
        }
        return getString(R.string.listening_to, detail);
    }

    /**
     * Called from a fetch listener with the result. It clears the pending fields at once and then
     * posts the UI work to the main thread. That work removes the progress dialog, fills the
     * trackInfo fields and shows the info dialog. Artist, album and year are blanked here, so only
     * the title, the stream block and the description can appear.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        pendingTrackInfoTask = null;
        pendingAudioItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG_ID);
                    String trackTitle = "";
                    String trackDetail = "";
                    // Stream statistics are shown only for real track info; TrackInfo2.empty()
                    // stands for no data and shows the title alone.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        // The platform line separator joins the title and the statistics lines.
                        String lineBreak = System.getProperty("line.separator");
                        String titleText = "";
                        // A non-empty song title from the stream is shown below the item's title,
                        // with a blank line between them.
                        if (trackInfo.getSongTitle().length() > 0) {
                            titleText = audioItem.title + lineBreak + lineBreak + trackInfo.getSongTitle();
                        } else {
                            titleText = audioItem.title;
                        }
                        trackTitle = titleText;
                        String available;
                        // Any nonzero status counts as online and zero as offline. The listener,
                        // peak, maximum and bitrate figures follow on separate lines.
                        if (trackInfo.status != 0) {
                            available = getString(R.string.metadata_status_online);
                        } else {
                            available = getString(R.string.metadata_status_offline);
                        }
                        trackDetail = available
                                + lineBreak
                                + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
                                + lineBreak
                                + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                                + lineBreak
                                + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                                + lineBreak
                                + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackTitle = audioItem.title;
                    }
                    trackInfoTitle = trackTitle;
                    trackInfoShoutcast = trackDetail;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);

                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Returns false for null and for a value equal to lastBadHtml, and true otherwise.
     * onPrepareDialog uses the result to choose between fetching stream info and showing empty
     * info.
     */
    private boolean isNewHtml(String html) {
        boolean retValue = false;
        if (html != null) {
            retValue = true;
            if (html.equals(lastBadHtml))
            retValue = false;
        }
        return retValue;
    }

    /**
     * Stores the request so permission and settings callbacks can finish it later. If the storage
     * permission is already held it sets the sound at once, mapping request codes 1, 2 and 3 to
     * the RingtoneManager ringtone, notification and alarm types, then clears the pending values.
     */
    private void ensureStoragePermission(int requestCode, int trackPosition) {
        pendingRequestCode = requestCode;
        pendingTrackPosition = trackPosition;
        // When the permission is missing and a rationale is due, a dialog explains the request
        // first. The dialog's OK button then requests the permission under pendingRequestCode, so
        // onRequestPermissionsResult can map the same code back to a sound type.
        final String WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
        int permission = ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_EXTERNAL_STORAGE);
            if (shouldShowRationale) {
                final String explanation = getString(R.string.file_save_permission_request);
                showPermissionDialog(explanation,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                            // Declining or dismissing the dialog drops the pending
                                            // request, so a later result does not act on a stale
                                            // row.
                                            pendingRequestCode = -1;
                                            pendingTrackPosition = -1;
                                        }
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE: {
                                            ActivityCompat.requestPermissions(Radio124562.this,
                                                    new String[] { WRITE_EXTERNAL_STORAGE },
                                                    pendingRequestCode);
                                        }
                                        break;
                                    default: {
                                            pendingRequestCode = -1;
                                            pendingTrackPosition = -1;
                                        }
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                            }
                        });
                return;
            } else {
                // With no rationale to show, the permission is requested at once. The answer
                // arrives in onRequestPermissionsResult, which reads the pendingTrackPosition
                // stored above.
                ActivityCompat.requestPermissions(this, new String[] { WRITE_EXTERNAL_STORAGE }, requestCode);
                return;
            }
        }
        switch (requestCode) {
            case 1:
                setAsSound(trackPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(trackPosition, RingtoneManager.TYPE_ALARM);
                break;
                default:
                    break;
        }
        // Cleared once the sound has been handed to setAsSound, so a later permission or settings
        // result does not repeat the request.
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Below API 23 (M) the write-settings permission is granted at install time, so it counts as
     * held. From M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean retValue = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retValue = Settings.System.canWrite(this);
        }
        return retValue;
    }

    /**
     * Keeps the request in the pending fields and, when the user taps OK, opens the system
     * write-settings screen for this app's package with request code 50. onActivityResult then
     * checks the grant again and continues into ensureStoragePermission with the same pending
     * values.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackPosition) {
        pendingRequestCode = requestCode;
        pendingTrackPosition = trackPosition;
        final String explanation = getString(R.string.write_settings_permission_request);
        showPermissionDialog(explanation,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                    pendingRequestCode = -1;
                                    pendingTrackPosition = -1;
                                }
                                break;
                            case DialogInterface.BUTTON_POSITIVE: {
                                    final String MANAGE_WRITE_SETTINGS = "android.settings.action.MANAGE_WRITE_SETTINGS";
                                    Intent intent = new Intent(MANAGE_WRITE_SETTINGS);
                                    intent.setData(Uri.parse("package:com.mivorio.dev278432.app473381"));
                                    startActivityForResult(intent, 50);
                                }
                                break;
                            default: {
                                    pendingRequestCode = -1;
                                    pendingTrackPosition = -1;
                                }
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                    }
                });
    }

    /**
     * Lowercases the fixed word and appends the suffix, which gives radio_event.
     */
    private static String getEventName() {
        String eventName = "Radio";
        return (eventName.toLowerCase() + "_event");
    }

    /**
     * Ids for the managed dialog calls: showDialog, removeDialog, onCreateDialog and
     * onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GET_TRACK_INFO_DIALOG_ID = 3;

    /**
     * -1 means no request is pending. The permission helpers set both fields together, and they
     * are cleared together once a request finishes or is abandoned.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackPosition = -1;
    /**
     * Refreshed from the podcast preferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Reused by showToast, so a new message replaces the text of the toast already created instead
     * of building another one.
     */
    private Toast toast = null;

    /**
     * Starting value of both colour fields until applyThemeColors replaces them.
     */
    private static final int DRAWABLE_COLOR_UNDEFINED = 0xdfffffff;
    private int primaryColor = DRAWABLE_COLOR_UNDEFINED;
    private int secondaryColor = DRAWABLE_COLOR_UNDEFINED;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Looked up only in the Stopped branch of the state receiver, and nulled in onStop. While it
     * is null, position updates go to the time text alone.
     */
    private SeekBar seekBar;

    /**
     * These flags gate both the context menu entries and their handlers. Ringtone, notification
     * and alarm start false here, so those entries are not offered unless the flags are changed.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean titleBlinkOn;
    /**
     * Created with the activity on the main thread, so work posted from fetch callbacks runs on
     * the UI thread.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * The track index from the launch intent's AutoPlayTrack extra on a fresh start, and -1
     * otherwise. It is used once, by refreshList or by the service connection, whichever first has
     * both the playlist and the service, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    // Updates the seek bar and the current time once a second while playing.
    private Runnable progressRunnable = new Runnable() {
        @Override
            public final void run() {
            // Schedules itself one second later only while the service is playing, so a pause or
            // stop ends the loop. A position of -1 shows 0:00. When seekBar is null the time view
            // carries the callback instead, which is why onStop removes it from both views.
            int seekPosition = 0;
            if (audioService != null) {
                if (seekBar != null) {
                    seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * True when the device reports a phone type other than NONE, and also when no TelephonyManager
     * is available.
     */
    private boolean isPhoneCapable() {
        TelephonyManager myTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return(myTelephonyManager == null || myTelephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * External storage counts only in the MEDIA_MOUNTED state; a read-only mount does not count.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Puts the spinner layout into the refresh item's action view. If the menu is not built yet,
     * the request stays pending and onCreateOptionsMenu applies it later.
     */
    private void showRefreshAction() {
        progressStartPending = true;
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_action_view);
            progressStartPending = false;
        }
    }

    /**
     * Clears the pending flag even when no menu item exists, so a later menu build does not show a
     * spinner for a finished task.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressStartPending = false;
    }

    @SuppressWarnings("null")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is forced into the toolbar with its icon, or removed when disabled. Refresh is
        // kept only when refreshNeeded is set, and a spinner requested earlier is shown now that
        // its item exists. The final call goes to the base activity's three-argument overload.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @SuppressWarnings("null")
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids this method does not handle fall through to the base class. The shuffle choices
        // leave handled false, so the base class also sees them. The repeat choices count as
        // handled only when a playlist exists.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;
            case R.id.refresh: {
                    // Saving the first visible row before expanding lets refreshList restore it
                    // once PLAYLIST_EXPANDED arrives.
                    saveScrollPosition();
                    expandPlaylist();
                    String eventName = getEventName();
                    String activityName = getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Refresh", "Radio124562");
                    handled = true;
                }
                break;
            case R.id.share: {
                    String message = "";
                    String listenTo = "";
                    // Builds the share text in order of preference. First comes the service's
                    // now-playing text, unless it equals the no-track string, followed by the URI
                    // of a remote current item. Without an active service, the playlist's current
                    // item is described instead. If both are empty, the app name is used.
                    if (audioService != null && audioService.isActive()) {
                        String playing = audioService.getNowPlayingText();
                        if (playing != null && playing.length() > 0 && !playing.equals(getString(R.string.no_track))) {
                            listenTo = getString(R.string.listening_to, playing);
                            message = listenTo;
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isRemote()) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += currentItem.uri;
                        }
                    } else {
                        if (playlist != null && playlist.getCurrentIndex() != -1) {
                            message = describeItem(playlist.getCurrentItem());
                        }
                    }
                    if (message.length() == 0) {
                        listenTo = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                        message = listenTo;
                    }
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(Intent.EXTRA_TEXT, message);
                    startActivity(share);
                    handled = true;
                }
                break;
            case R.id.stop: {
                    if (audioService != null) {
                        // The stop request goes through startService with the service's own stop
                        // action, so the service handles it even when it is not bound.
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Applies the mode to both this playlist and the service's playlist, which may be separate
     * objects. It then stores the mode's name under PLAYLIST_MODE in the audio preferences with a
     * synchronous commit. A message is shown only when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode. The service is told through setRepeatMode rather than
     * through its playlist, and the mode's name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio124562_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Takes this playlist's mode first, then the service's, and SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The names come from a string array resource and are returned to the base activity as
        // they are.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adCell = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adCell);
    }

    /**
     * Stores the text in statusText even when no view is found, because the receivers compare
     * against statusText and onSaveInstanceState saves it.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(text);
    }

    /**
     * Looks up the time view lazily and keeps it, so the blink ticker and progressRunnable can use
     * the same field.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null) timeCurrentView.setText(timeText);
    }

    /**
     * An argument of -1 means the primary colour is taken from the toolbar theme; any other value
     * is used as the colour itself. The secondary colour is derived from the primary through the
     * same theme. Play, pause, stop, the title and the time are tinted with the primary colour.
     */
    private void applyThemeColors(int incomingTheme) {
        int themeAccentColor;
        if (incomingTheme == -1) {
            // If the theme attribute resolves to 0, primaryColor keeps its previous value, which
            // is DRAWABLE_COLOR_UNDEFINED on the first call.
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                themeAccentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                primaryColor = themeAccentColor;
            }
        } else {
            primaryColor = incomingTheme;
        }
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) trackTitle.setTextColor(primaryColor);
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) currentTime.setTextColor(primaryColor);

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int themeSwatch) {
        if (toolbarSwatch != -1) {
            toolbarColor = toolbarSwatch;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(themeSwatch);
    }

    @Override
    protected boolean isParentReachable() {
        // The checker is static, so all instances of this activity use the same one.
        return parentReachability.isReachable(this, "material");
    }

    private static MivorioActivity.ParentChecker parentReachability = new MivorioActivity.ParentChecker();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) { // Write settings for ringtone
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackPosition != -1) {
                    ensureStoragePermission(pendingRequestCode, pendingTrackPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] arrayOfPermissionStrings, int[] arrayOfPermissionGranted) {
        switch (requestCode) {
            case 1:
                if (arrayOfPermissionGranted.length > 0 && arrayOfPermissionGranted[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (arrayOfPermissionGranted.length > 0 && arrayOfPermissionGranted[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (arrayOfPermissionGranted.length > 0 && arrayOfPermissionGranted[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, arrayOfPermissionStrings, arrayOfPermissionGranted);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    private void restoreScrollPosition() {
        // Reads listIndex from the activity's private preferences. The default of 0 scrolls to the
        // top.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int scrollIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's playback state and current index. Nothing is written when no layout manager
     * exists.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            int scrollIndex = 0;
            if (firstVisible != RecyclerView.NO_POSITION) {
                scrollIndex = firstVisible;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * A fixed preferences file that holds the shuffle and repeat modes written by setShuffleMode
     * and setRepeatMode.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev278432.app473381.AudioActivity", MODE_PRIVATE);
    }

    /**
     * On coming back, an expanded playlist is expanded again, as its broadcast may have come while
     * stopped; a saved one is reloaded if under a day old, 86,400,000 ms being 24 hours.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Radio124562_PlaylistManager.readStatus(this);
            // A status other than EXPANDED or SAVED leaves the list as it is.
            if (status != PlaylistStatus.EXPANDED) {
                if (status == PlaylistStatus.SAVED) {
                    long maxAge = DateUtils.DAY_IN_MILLIS;
                    loadPlaylist(maxAge);
                }
            } else {
                expandPlaylist();
            }
        }
    }

    /**
     * Handles the audio service's local broadcasts. Every broadcast is ignored unless the service
     * is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaybackForPlaylist()) {
                if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        // Stopped resets the bar and the time, shows play, and ends blinking with
                        // the time left visible. It blanks the title unless the title already
                        // shows the no-track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayButtons(false);
                            if (progressTicker != null) {
                                if (timeCurrentView != null) {
                                    progressTicker.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                            break;
                        // Preparing shows the service's now-playing text and the pause button
                        // straight away, and resets the progress, because playback has not started
                        // yet.
                        case Preparing:
                            if (audioService != null) {
                                setTitleText(audioService.getNowPlayingText());
                            }

                            updatePlayButtons(true);

                            if (progressTicker != null) {
                                if (timeCurrentView != null) {
                                    progressTicker.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setTimeText("0:00");
                            break;
                        case Paused:
                            // Paused starts the time blinking. The Playing, Preparing and Stopped
                            // cases stop the blinking again.
                            updatePlayButtons(false);
                            if (progressTicker != null)
                                progressTicker.start();
                            break;
                        case Playing:
                            // updateNowPlayingUi also restarts the once-a-second progress loop for
                            // the new playing state.
                            updateNowPlayingUi();
                            updatePlayButtons(true);
                            if (progressTicker != null) {
                                if (timeCurrentView != null) {
                                    progressTicker.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the list, so the row indicators follow the
                    // service.
                    RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                    if (recyclerAdapter != null) {
                        recyclerAdapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes the no-track string. Non-empty text is replaced by an
                    // empty title while the service is stopped, unless the title currently shows
                    // the no-track text.
                    String playingTitle = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");
                    if (playingTitle == null || playingTitle.length() == 0 ) {
                        playingTitle = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                playingTitle = "";
                            }
                        }
                    }
                    setTitleText(playingTitle);
                } else if ("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action)) {
                    // An error with a message replaces the title; an error without a message is
                    // ignored.
                    String message = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTitleText(message);
                    }
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its label. Any other type throws IllegalArgumentException, so
     * every caller must pass one of the three types.
     */
    private String soundTypeName(int type) {
        int retValue = 0;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                retValue = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                retValue = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                retValue = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return(getString(retValue));
    }

    /**
     * Runs its checks in order: external storage is mounted, a playlist exists, the row is valid,
     * the item is not a live stream, and the device can make calls when the type is ringtone. Each
     * failure shows a toast and stops. On success, SetRingtoneService receives the item, the
     * playlist folder and the type.
     */
    private void setAsSound(int selectedIndex, int ringtoneType) {

        if (!isStorageMounted()) {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)),
                           Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = null;
            boolean isInRange = playlist.isValidIndex(selectedIndex);
            if (isInRange == true) {
                audioItem = playlist.getItem(selectedIndex);
            }
            if (audioItem != null) {

                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this,
                                   getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)),
                                   Toast.LENGTH_LONG).show();
                    return;
                }

                // The ringtone type is refused on devices without a phone radio.
                if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                                   R.string.unable_to_set_ringtone_on_wifi,
                                   Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Registered between onStart and onStop for the ringtone service's success and error
     * broadcasts. It takes no action on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // NOP
            } else if ("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR".equals(action)) {
                // NOP
            }
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service object is taken from the binder's serviceRef. updateNowPlayingUi then
            // draws whatever state the service already holds.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService)(binder.serviceRef.get());
            serviceBound = true;
            updateNowPlayingUi();

            if (audioService != null && isPlaybackForPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                // A paused stream keeps blinking its time.
                if (progressTicker != null)
                    progressTicker.start();
            }

            // A service with no playlist, or an empty one, receives this playlist without
            // autoplay. When the service already holds an equal playlist, that instance is adopted
            // here and in the adapter, so both sides share one object and its current index. A
            // different playlist in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                    if (samePlaylist) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A track index from the launch intent wins over the default autoplay of track 0;
                // both are used once and then cleared. As in refreshList, they play only when the
                // service is stopped or paused on another playlist.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlaybackForPlaylist());
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        if (canAutoPlay) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }

        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Points the cache service at the shared cache file first, and only then passes it this
        // screen's own cache file name.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService)(binder.serviceRef.get());
            cacheServiceBound = true;

            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.requestLoadAndDelete("Radio124562_cache.dat");
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheHelper is dropped together with the bound flag.
            cacheServiceBound = false;
            cacheHelper = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Hands the playlist to the audio service, keeping the service's current track where it is in both.
    private void attachPlaylistToService(Playlist currentPlaylist) {
        // Does nothing if the service holds no playlist except hand currentPlaylist over. If the
        // service's playlist matches this.playlist, only the playback state is copied across. If
        // it is a different playlist altogether, the method returns without changing anything.
        // Otherwise the service's current track is located in currentPlaylist and made current
        // there.
        if (audioService != null && currentPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSameAs(currentPlaylist)) {
                        return;
                    }
                    int newTrack = oldPlaylist.getCurrentIndex();
                    // The old index is kept when it still holds the service's current item.
                    // Otherwise the item is looked up by object, then by URI. Example: old index
                    // -1, item not found by object, URI found at row 6, so row 6 becomes current.
                    // If the row is not found, newTrack stays -1 and the current index is left
                    // unchanged.
                    if (newTrack == -1 || !AudioItem.areSame(oldPlaylist.getItem(newTrack), audioService.getCurrentItem())) {
                        AudioItem remoteCurrent = audioService.getCurrentItem();
                        if (remoteCurrent != null) {
                            newTrack = currentPlaylist.indexOf(remoteCurrent);
                            if (newTrack == -1) {
                                newTrack = currentPlaylist.indexOfUri(remoteCurrent.uri);
                            }
                        } else {
                            newTrack = -1;
                        }
                    }
                    if (currentPlaylist.isValidIndex(newTrack)) {
                        currentPlaylist.setCurrentIndex(newTrack);
                    }
                }
                currentPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(currentPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Receives the manager's results. The new playlist is read from the manager's static slot, not
     * from the broadcast intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev278432.app473381.Radio124562.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // prepared is computed before playlist is replaced. It is true when the service is
                // bound and holds either no playlist or one equal to the old playlist, and in that
                // case the new playlist is pushed to the service again after
                // attachPlaylistToService.
                boolean prepared = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    prepared = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Radio124562_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    // Repeat is reset to OFF, while shuffle keeps the mode read before the swap.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshList();
                    // A loaded playlist is written straight back, so the file matches the adopted
                    // object, including its reset repeat mode.
                    savePlaylist();

                    if (prepared) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    if (audioService != null && isPlaybackForPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // A paused stream keeps blinking its time.
                        if (progressTicker != null)
                            progressTicker.start();
                    }

                }
            } else if ("com.mivorio.dev278432.app473381.Radio124562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Start expanding it.
                expandPlaylist();
            } else if ("com.mivorio.dev278432.app473381.Radio124562.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same as the loaded case, except that nothing is saved here, since the expand
                // request carried SAVE_AFTER_EXPANDING. The spinner is hidden whether or not a
                // playlist came back.
                boolean prepared = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    prepared = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Radio124562_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshList();

                    if (prepared) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                }
                // hide progress
                hideRefreshAction();
            } else if ("com.mivorio.dev278432.app473381.Radio124562.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev278432.app473381.Radio124562.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING leads to any action, which is hiding the spinner. valueOf
                // throws on a status name that PlaylistStatus does not contain.
                String statusString = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            {
                                hideRefreshAction();
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private void refreshList() {
        // Creates the adapter on first use, and otherwise gives the existing adapter the current
        // playlist; then it restores the saved scroll row. With both the playlist and the service
        // present, it uses any pending autoplay: the intent's track if one was given, else track
        // 0. Playback starts only if the service is stopped or is paused on another playlist, and
        // the pending values are cleared either way.
        if (recyclerView != null) {
            RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
            if (recyclerAdapter == null) {
                recyclerAdapter = new PlaylistAdapter(this,
                        this,
                        this,
                        this.playlist,
                        R.layout.audio_list_row_radio124562);
                recyclerView.setAdapter(recyclerAdapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerAdapter;
                if (adapter != null) adapter.setPlaylist(playlist);
            }
            restoreScrollPosition();
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }
        }
    }

    private void loadPlaylist(long maxAge) {
        // Asks the manager to load the JSON file, passing maxAge in milliseconds. The answer comes
        // back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expansion.
        Intent loadIntent = new Intent("com.mivorio.dev278432.app473381.Radio124562.PlaylistManager.action.LOAD", null, this, Radio124562_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio124562_playlist.json");
        loadIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio124562_activity_title);

        // The controls stub is inflated with the radio controls layout. setInflatedId(NO_ID) lets
        // the inflated root keep the id from its own layout instead of taking the stub's id.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Configure play/pause/stop.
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

        // The layout must provide R.id.recycler, because recyclerView is dereferenced here and in
        // later methods without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean showingInfo = false;
        // A fetch still pending at save time counts as showing info, so the playlist load below
        // uses a maximum age of 0.
        if (savedInstanceState != null){
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean processingLiveNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh start, and is -1 after recreation, so a
            // rotation does not restart playback. A launch from a notification does not autoplay
            // track 0 either.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            processingLiveNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = savedInstanceState == null && !processingLiveNotification;
        // If the manager is already loading or expanding, its broadcast will deliver the playlist,
        // so no new request is made. Only the flags are recomputed on a fresh start, and the
        // spinner is shown if the manager is expanding.
        boolean isManagerActive = Radio124562_PlaylistManager.isLoadingOrExpanding(this);
        if (!isManagerActive) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio124562_track_types, R.array.Radio124562_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAge;
                // When a dialog is being restored, maxAge 0 is passed; otherwise a saved playlist
                // up to a day old is accepted.
                if (!showingTrackInfo && !showingInfo) {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                } else {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                // Show the list right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Radio124562/radio_playlist_78";
                // The expander returned by fromResources is the one configured and built below, so
                // the reassignment comes before the other fields are set.
                expander = expander.fromResources(this, R.array.Radio124562_track_files, R.array.Radio124562_track_titles, R.array.Radio124562_track_descriptions, R.array.Radio124562_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                Playlist staticPlaylist = expander.build();
                playlist = staticPlaylist;
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio124562_track_types, R.array.Radio124562_track_files);
                refreshNeeded = playlistExpandable;
            }
            boolean isRefreshing = Radio124562_PlaylistManager.isExpanding(this);
            if (isRefreshing) {
                showRefreshAction();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adCell = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adCell);
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The display rotation is recorded once, at creation.
            int rotation = display.getRotation();
            displayRotation = rotation;
        }

        // -1 takes the colours from the toolbar theme until onToolbarSwatchReady supplies
        // swatches.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case GET_TRACK_INFO_DIALOG_ID: {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            if (pendingTrackInfoTask != null) {
                                pendingTrackInfoTask.cancel(true);
                                pendingTrackInfoTask = null;
                                pendingAudioItem = null;
                                removeDialog(GET_TRACK_INFO_DIALOG_ID);
                            }
                        }
                    });
                }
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
        if (id == TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title text instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the dialog is laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == GET_TRACK_INFO_DIALOG_ID) {
            // A live stream is queried with StreamInfoTask unless its URI equals lastBadHtml, in
            // which case empty info is shown at once. An asset is read through an asset file
            // descriptor under the playlist folder. Everything else goes to RemoteInfoTask. Every
            // listener ends in showTrackInfo.
            final AudioItem audioItem = pendingAudioItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        pendingAudioItem = audioItem;
                        StreamInfoTask streamTask = new StreamInfoTask(new TrackInfoTask.Listener() {
                            @Override
                            public void onResult(TrackInfo2 trackInfo) {
                                showTrackInfo(audioItem, trackInfo);
                            }
                        });
                        pendingTrackInfoTask = streamTask;
                        streamTask.execute(new String[] { audioItem.uri });
                        return;
                    }
                    showTrackInfo(audioItem, TrackInfo2.empty());
                    return;
                }
                pendingAudioItem = audioItem;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onResult(TrackInfo2 trackInfo) {
                        showTrackInfo(audioItem, trackInfo);
                    }
                };
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    pendingTrackInfoTask = assetTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder radio and uri a.mp3 give radio/a.mp3. A null or empty
                        // folder uses the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    } catch (IOException e) {
                        // If openFd fails, the request is dropped and the progress dialog is
                        // closed through the handler, so no info dialog follows.
                        e.printStackTrace();
                        pendingTrackInfoTask = null;
                        pendingAudioItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(GET_TRACK_INFO_DIALOG_ID);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask fileTask = new RemoteInfoTask(listener);
                pendingTrackInfoTask = fileTask;
                fileTask.execute(new String[] { audioItem.uri });
                return;
            }
            // With no pending item, the progress dialog is closed at once.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(GET_TRACK_INFO_DIALOG_ID);
                    }
                });
            }
        }
    }

    @Override
    public void onDestroy() {
        if (pendingTrackInfoTask != null) {
            pendingTrackInfoTask.cancel(true);
            pendingTrackInfoTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
        progressTicker.stop();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll row and play state are saved on every pause, so onCreate and refreshList can
        // restore them even if the process ends afterwards.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys match the ones onCreate reads. The scroll offset is written only while the info
        // dialog is showing and its scroll view exists; otherwise onCreate falls back to 0.
        super.onSaveInstanceState(outState);

        if (pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set here and cleared in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev278432.app473381.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if needed. The service itself arrives later, in
            // audioConnection.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app473381.Radio124562.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.Radio124562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.Radio124562.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.Radio124562.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev278432.app473381.Radio124562.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updateNowPlayingUi();

    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio124562_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    private void updateNowPlayingUi() {
        // Does nothing unless the service plays this playlist. The title is set from the service
        // only while trackTitleView is still null. The progress loop is restarted by removing any
        // queued tick before posting a new one, so repeated calls do not stack timers.
        if (audioService != null && isPlaybackForPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    // True when the audio service is playing this activity's playlist.
    private boolean isPlaybackForPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void updatePlayButtons(boolean playing) {
        // Shows pause in place of play only when playing is requested and the service plays this
        // playlist. The stop button is not changed.
        boolean realPlaying = false;
        if (playing && isPlaybackForPlaylist()) {
            realPlaying = true;
        }
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (realPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (realPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;

    private void showToast(String toastText) {
        // Null or empty text is ignored. One Toast instance is created and then reused for every
        // message.
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    String eventName = getEventName();
                    String activityName = getActivityTitleForAnalytics();
                    Analytics.logEvent("Radio", "Play", "Radio124562");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlaybackForPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                    if (recyclerAdapter != null) {
                        recyclerAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaybackForPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                    if (recyclerAdapter != null) {
                        recyclerAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        String eventName = getEventName();
        String activityName = getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio124562");
    }

    private void playTrack(final int trackIndex) {
        // Sets the current index first. The play action is sent only if the adapter returns an
        // item at that position and the service is bound. If the service is not bound, the same
        // intent binds it again and the UI updates on connection. trackTitleView is nulled so that
        // updateNowPlayingUi sets the title again.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem playlistItem = null;
        if (adapter != null) {
            playlistItem = (AudioItem) adapter.getItem(trackIndex);
        }
        if (playlistItem != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
            // The offline cache's items for a file that can be downloaded
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                if (audioCacheService != null && audioCacheService.isCached(item.uri)) {
                    menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
                } else {
                    menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean retValue = true;
        final int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                case 4: {
                        Intent shareIntent = null;
                        if (shareEnabled) {
                            if (playlist != null) {
                                // A share whose description comes out empty falls back to the app
                                // name. A missing item or playlist shows a toast instead, and no
                                // share intent is started.
                                AudioItem audioItem = playlist.getItem(trackIndex);
                                if (audioItem != null) {
                                    String shareMessage = describeItem(audioItem);
                                    if (shareMessage.length() == 0) {
                                        shareMessage = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                                    }
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                                } else {
                                    Toast.makeText(Radio124562.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(Radio124562.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // The pending item is set before showDialog, because onPrepareDialog
                            // reads it to start the fetch.
                            pendingAudioItem = audioItem;
                            showDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                    break;

                case 11: {
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Downloads the item and then plays it. A PendingIntent for the
                                // service's PLAY action at this row, carrying the playlist id and
                                // a nested PendingIntent that loads the saved playlist, is given
                                // to the cache service to fire later. Each PendingIntent gets its
                                // own RequestCodes.next() code, so neither replaces the other.
                                int pendingIntentId = RequestCodes.next();
                                Playlist pendingPlaylist = playlist;
                                String description = audioItem.title;
                                Intent playIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.PLAY", null, Radio124562.this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                                if (pendingPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID", pendingPlaylist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX", Radio124562_PlaylistManager.getActionPrefix());
                                if (description != null && !description.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE", description);
                                }
                                Intent loadIntent = Radio124562_PlaylistManager.createLoadIntent(Radio124562.this, "Radio124562_playlist.json");
                                playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Radio124562.this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent afterIntent = PendingIntent.getService(Radio124562.this, pendingIntentId, playIntent, 0);
                                // Playback starts once the download finishes.
                                if (afterIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.uri, false, true, afterIntent);
                                    } else {
                                        // Without a bound cache service, the same request goes out
                                        // as a DOWNLOAD intent with autoplay on and the play
                                        // intent attached.
                                        Intent intent;
                                        Context context = getApplicationContext();
                                        intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT", afterIntent);
                                        startService(intent);
                                    }
                                    String eventName = getEventName();
                                    String activityName = getActivityTitleForAnalytics();
                                    Analytics.logEvent("Radio", "Play", "Radio124562");
                                } else {
                                    Toast.makeText(Radio124562.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Without a bound cache service, the download goes out as an intent
                            // with autoplay off; otherwise the service is called directly.
                            if (audioCacheService == null) {
                                Intent intent;
                                Context context = getApplicationContext();
                                intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.download(audioItem.uri);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the bound cache service; there is no intent fallback for
                    // it.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14:
                case 15: {
                        playTrack(trackIndex);
                        String eventName = getEventName();
                        String activityName = getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio124562");
                    }
                    break;

                case 16:
                    // Pausing is allowed only when the row is the current item of the playlist the
                    // service is playing.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, Radio124562.this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, Radio124562.this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 18: {
                        // Resets a row's cache progress to 0. If the row is the current item of
                        // the playing playlist, playback is stopped first. The list is redrawn
                        // only when something was reset.
                        if (audioService != null && playlist != null) {
                            boolean shouldUpdate = false;
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.stopPlayback();
                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                                }
                                shouldUpdate = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                                shouldUpdate = true;
                            }
                            if (shouldUpdate) {
                                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                                if (recyclerAdapter != null) {
                                    recyclerAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Like download, deletion falls back to a DELETE intent when the cache
                            // service is not bound.
                            if (audioCacheService == null) {
                                Intent intent;
                                Context context = getApplicationContext();
                                intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DELETE", null, context, AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteFromCache(audioItem.uri);
                            }
                        }
                    }
                    break;

                default:
                    retValue = super.onContextItemSelected(item);
            }
        } else {
            retValue = super.onContextItemSelected(item);
        }
        return retValue;
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by the which argument,
        // BUTTON_POSITIVE or BUTTON_NEGATIVE. Back or a touch outside the dialog goes to the
        // cancel listener instead.
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * The last title text set, even when no view existed to show it. The receivers compare it with
     * the no-track string, and it is saved across recreation.
     */
    private String statusText;
    /**
     * Looked up lazily by setTitleText and setTimeText. onStop nulls trackTitleView so the title
     * view is looked up again.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
}
