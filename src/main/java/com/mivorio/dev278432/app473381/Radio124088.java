/*
 * Runs an Android screen that lists a fixed set of audio tracks taken from resource arrays and
 * controls their playback through a bound AudioService. Download and cache marks come from a bound
 * AudioCacheService. Loading, expanding and saving of the list go out as intents to
 * Radio124088_PlaylistManager, and its results come back as local broadcasts to
 * PlaylistManagerReceiver. Playback state, position and title come back to AudioServiceReceiver,
 * which ignores them unless isCurrentPlaylistPlaying says the service holds this screen's list.
 * onStart binds both services and registers the three receivers; onStop releases them and saves an
 * expandable list. Context-menu rows lead to ringtone setting behind permission checks, sharing,
 * downloads, cache deletion and a two-dialog track-info flow whose fetched fields survive
 * recreation through the saved instance state.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
import android.support.v7.app.AlertDialog;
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
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.text.format.DateUtils;
import android.content.pm.PackageManager;

/**
 * The activity is its own click listener for the play, pause and stop buttons, and is passed three
 * times to PlaylistAdapter in updateTrackList as the row click and row context-menu listener.
 */
public class Radio124088
    extends MivorioActivity
    implements View.OnClickListener,
    PlaylistAdapter.TrackClickListener,
    PlaylistAdapter.ItemContextListener
{
    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the answers to the LOAD, EXPAND and SAVE requests sent to
     * Radio124088_PlaylistManager. Each action branch ends in a return, so one intent runs at most
     * one branch.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A load result replaces playlist with the manager's current copy. It keeps the
            // shuffle mode in force but resets repeat to OFF, and then writes the list back
            // through savePlaylist.
            if ("com.mivorio.dev278432.app473381.Radio124088.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// playlistsSame is computed before playlist is replaced, so it compares the
				// service's list with the list shown up to now. A service with no list counts as
				// the same and is handed the new list below.
				boolean playlistsSame = (audioService != null &&
                                      (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode rm = Playlist.RepeatMode.OFF;
				// getPlaylistMode still reads the old playlist here, because the assignment of the
				// loaded list comes after it.
				Playlist.ShuffleMode sm = getPlaylistMode();

				Playlist loaded = Radio124088_PlaylistManager.getCurrentPlaylist();

					if (loaded != null) {
						playlist = loaded;
						playlist.repeatMode = rm;
						playlist.shuffleMode = sm;

						// syncServicePlaylist runs before the adapter gets the list, so a matching
						// service list has already had the chance to move the loaded list's
						// current index and copy its playback state.
						syncServicePlaylist(playlist);

						updateTrackList();

						// savePlaylist sets the manager's current playlist to this same object
						// before starting the SAVE request.
						savePlaylist();

						if (playlistsSame) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 3;
						}

						refreshPlaybackState();

						// A service paused on this list restarts the blinking time text, the same
						// step onServiceConnected takes after a bind.
						if (audioService != null &&
							isCurrentPlaylistPlaying() &&
							audioService.getState() == AudioService.PlaybackState.Paused)
						{
								if (blinkRunnable != null) {
									blinkRunnable.start();
									}
							}
                    }
                    return;
                }
            // With no saved list to load, the list is rebuilt from the resource arrays by an
            // EXPAND request, and the refresh spinner is shown meanwhile.
            if ("com.mivorio.dev278432.app473381.Radio124088.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
                    return;
                }
            // Adopts the expanded list the same way as the LOADED branch, but does not save here,
            // since expandPlaylist already asked the manager to save after expanding. The spinner
            // is hidden even when the manager has no list.
            if ("com.mivorio.dev278432.app473381.Radio124088.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistsSame = (audioService != null &&
                                      (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode rm = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode sm = getPlaylistMode();

				Playlist loaded = Radio124088_PlaylistManager.getCurrentPlaylist();

					if (loaded != null) {
						playlist = loaded;
						playlist.repeatMode = rm;
						playlist.shuffleMode = sm;

						syncServicePlaylist(playlist);

						updateTrackList();

						if (playlistsSame) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 3;
						}
					}

				hideRefreshSpinner();
                    return;
                }
            if ("com.mivorio.dev278432.app473381.Radio124088.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    return;
                }
            // Only ERROR_EXPANDING changes anything: it hides the spinner that expandPlaylist
            // turned on. The STATUS extra must be a PlaylistStatus name, since valueOf accepts
            // nothing else.
            if ("com.mivorio.dev278432.app473381.Radio124088.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistmanagerstatus = PlaylistStatus.valueOf(status);
                    switch (playlistmanagerstatus)
                    {
                    case ERROR_EXPANDING:
						hideRefreshSpinner();
                        break;
                    default:
                        break;
                    }
                }
            }
        }

        public PlaylistManagerReceiver()
        {
            super();
        }
    }

    /**
     * Receives the ringtone service's result broadcasts; onStart registers it for RINGTONE_SET and
     * ERROR, and neither action changes this screen.
     */
    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET".equals(action))
                return;
            if ("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR".equals(action))
                return;
        }

        public SetRingtoneReceiver()
        {
            super();
        }
    }

    /**
     * Mirrors the audio service's broadcasts into the controls. Every event is dropped unless the
     * service holds this screen's list, so playback started elsewhere does not touch these views.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

        if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action)) {

                // The STATE extra must be a PlaybackState name, since valueOf accepts nothing
                // else.
                String status = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");

					intent.getIntExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);

                        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(status);

				switch (state)
				{
				// Stopped resets the seek bar and time to zero, shows the play button and halts
				// the blink with the time left visible. The title is cleared unless it already
				// shows the no-track text.
				case Stopped:

					// onStop drops the cached seek bar, so it is looked up again on the first
					// Stopped event after a restart.
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
						}

				if (seekBar != null) {
					seekBar.setProgress(0);
						}
				setTimeText("0:00");

					updatePlayPauseButtons(false);

					if (blinkRunnable != null && currentTimeView != null) {
						blinkRunnable.stop();
						currentTimeView.setVisibility(View.VISIBLE);
						}

					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
						}

					break;

                // refreshPlaybackState restarts the one-second progress loop; the blink stops and
                // the time stays visible.
                case Playing:

					refreshPlaybackState();

					updatePlayPauseButtons(true);

						if (blinkRunnable != null && currentTimeView != null) {
							blinkRunnable.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

					break;

				// Paused shows the play button and lets the time text blink until playback resumes
				// or stops.
				case Paused:

					updatePlayPauseButtons(false);

						if (blinkRunnable != null) {
							blinkRunnable.start();
						}

					break;

				// Preparing takes the title from the service, shows the pause button and resets
				// the position, so a new track starts from 0:00.
				case Preparing:

					if (audioService != null) {
					setTrackTitle(audioService.getNowPlayingText());
					}

				updatePlayPauseButtons(true);

					if (blinkRunnable != null && currentTimeView != null) {
						blinkRunnable.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}

					if (seekBar != null) {
						seekBar.setProgress(0);
						}
				setTimeText("0:00");

					break;

				default:
					break;
				}

				// Every row is redrawn after any state change, so the row marks follow the new
				// playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				return;
            }

				// SEEK_POSITION goes to the seek bar as is and to TimeFormatter for the text; a
				// missing extra reads as 0. The seek bar is not looked up here, so without it only
				// the text changes.
				if ("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(action)) {

					if (seekBar != null) {
						int time = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);

						seekBar.setProgress(time);
						setTimeText(TimeFormatter.format(time));
                    	}
					else {
						int time = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);

						setTimeText(TimeFormatter.format(time));
						}

                    return;
                }
				// An empty or missing text shows the no-track string. A non-empty text is blanked
				// while the service is stopped, unless the title already shows the no-track
				// string.
				if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

					String nowPlaying = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");

					if (nowPlaying != null && nowPlaying.length() != 0) {
						if (audioService != null) {
							AudioService.PlaybackState st = audioService.getState();

							if (st == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
								nowPlaying = "";
							}
						}
					}
					else {
						nowPlaying = getString(R.string.no_track);
					}

					setTrackTitle(nowPlaying);
					return;
				}

				if ("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED".equals(action)) {
					return;
				}

				// An error message replaces the title line; an ERROR broadcast without a message
				// leaves the title as it was.
				if ("com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");

					if (message != null) {
						setTrackTitle(message);
						}
					return;
				}
        }

        public AudioServiceReceiver()
        {
                super();
        }
    }

    /**
     * Background pass that reconciles each playlist row's cache entry with the files on storage
     * and with the service's playback, and returns whether any row changed. owner must be set
     * before execute, since every read goes through it without a null check.
     */
    final class CacheSyncTask extends AsyncTask
    {
        @Override
        protected final Object doInBackground(Object object[])
        {
            // With no list or no cache service there is nothing to check, and false tells
            // onPostExecute not to redraw.
            if (owner.playlist == null || owner.audioCacheService == null)
            {
                if(owner.playlist != null)
                {
                    AudioCacheService audiocacheservice = owner.audioCacheService;
                }
                return Boolean.valueOf(false);
            }

            // Storage and network state are read once per pass, so every row is judged against the
            // same snapshot.
            boolean storageMounted = isExternalStorageMounted();
            boolean connected = NetworkState.isConnected();
            boolean changed;
            // With a bound audio service, rows also take playing, paused and stopped marks; the
            // branch without one only checks files.
            if(owner.audioService != null)
            {
                // sameList is true when the service plays this same list. Only then is its current
                // item compared with each row. Otherwise AudioItem.empty() stands in, so no row
                // counts as current.
                boolean sameList = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                AudioItem currentItem = null;
                if(sameList)
                    currentItem = owner.audioService.getCurrentItem();
                else
                    currentItem = AudioItem.empty();
                changed = false;
                int count = owner.playlist.size();
                int index = 0;
                label0:
                do
                {
                    // Cancellation is checked once per row, so the cancel issued in onStop ends
                    // the pass at the next row.
                    if(index >= count || isCancelled())
                        break label0;
                    AudioItem item = owner.playlist.getItem(index);
                    if(item != null)
                    {
                        boolean isCurrent = false;
                        String uri = item.uri;
                        isCurrent = item.isSameAs(currentItem);
                        // Only rows the cache service reports as downloaded are checked against
                        // storage; the rest skip straight to the playback marks below.
                        if(owner.audioCacheService.isDownloaded(uri))
                        {
                            CacheItem cacheitem = owner.audioCacheService.getCacheItem(uri);
                            // A cached entry whose file no longer exists, or cannot be checked,
                            // loses its cached mark. changed records that some row changed and the
                            // list needs a redraw.
                            if(cacheitem.cached)
                            {
                                // With storage unmounted fileUsable stays false, so the entry
                                // loses its mark just as if its file were gone.
                                boolean fileUsable = false;
                                if(storageMounted)
                                {
                                    boolean fileExists = false;
                                    if(owner.audioCacheService != null && cacheitem.fileName != null && cacheitem.fileName.length() > 0)
                                    {
                                        if((new File(owner.audioCacheService.getFilePath(cacheitem.fileName))).exists())
                                            fileExists = true;
                                    }
                                    fileUsable = fileExists;
                                }
                                if(!fileUsable)
                                {
                                    owner.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else
                            if(cacheitem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // An entry in DOWNLOADED state that is not yet flagged gets the
                                // flag when its file exists, or falls back to NONE when it does
                                // not; either way the row counts as changed.
                                boolean fileUsable = false;
                                if(storageMounted)
                                {
                                    boolean fileExists = false;
                                    if(owner.audioCacheService != null && cacheitem.fileName != null && cacheitem.fileName.length() > 0)
                                    {
                                        if((new File(owner.audioCacheService.getFilePath(cacheitem.fileName))).exists())
                                            fileExists = true;
                                    }
                                    fileUsable = fileExists;
                                }
                                if(fileUsable)
                                    owner.audioCacheService.setItemFlag(uri, true);
                                else
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                changed = true;
                            }
                            CacheItem.CacheState cachestate = cacheitem.state;
                            // A QUEUED entry starts downloading once the network is up, unless the
                            // item is not downloadable or is a live stream.
                            if(connected && cachestate == CacheItem.CacheState.QUEUED)
                            {
                                if(item.isDownloadable() && !item.type.isLiveStream())
                                    owner.audioCacheService.download(item.uri);
                            } else
                            if((cachestate == CacheItem.CacheState.PLAYING || cachestate == CacheItem.CacheState.STREAMING) && (!sameList || !isCurrent))
                            {
                                // A PLAYING or STREAMING mark left on a row that is not the
                                // current item of the service's list becomes STOPPED.
                                owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // This runs for every non-null row, downloaded or not. The current row
                        // takes STREAMING or PLAYING while the service plays and PAUSED while it
                        // is paused; a stopped service leaves the mark as it is.
                        if(sameList && isCurrent)
                        {
                            if(owner.audioService.isPlaying())
                            {
                                if(owner.audioService.isStreaming())
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                else
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                changed = true;
                            } else
                            if(owner.audioService.isPaused())
                            {
                                owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                    index++;
                } while(true);
            } else
            {
                // Without an audio service only the two file checks apply. rowChanged starts from
                // changed, so once one row changes the result stays true for the rest of the pass.
                changed = false;
                int count = owner.playlist.size();
                int index = 0;
                do
                {
                    if(index >= count || isCancelled())
                        break;
                    AudioItem item = owner.playlist.getItem(index);
                    boolean rowChanged;
                    if(item != null)
                    {
                        String uri = item.uri;
                        if(owner.audioCacheService.isDownloaded(uri))
                        {
                            CacheItem cacheitem = owner.audioCacheService.getCacheItem(uri);
                            if(cacheitem.cached)
                            {
                                boolean fileUsable = false;
                                if(storageMounted)
                                {
                                    boolean fileExists = false;
                                    if(owner.audioCacheService != null && cacheitem.fileName != null && cacheitem.fileName.length() > 0)
                                    {
                                        if((new File(owner.audioCacheService.getFilePath(cacheitem.fileName))).exists())
                                            fileExists = true;
                                    }
                                    fileUsable = fileExists;
                                }
                                if(fileUsable)
                                {
                                    rowChanged = changed;
                                } else
                                {
                                    owner.audioCacheService.setItemFlag(uri, false);
                                    rowChanged = true;
                                }
                            } else
                            if(cacheitem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean fileUsable = false;
                                if(storageMounted)
                                {
                                    boolean fileExists = false;
                                    if(owner.audioCacheService != null && cacheitem.fileName != null && cacheitem.fileName.length() > 0)
                                    {
                                        if((new File(owner.audioCacheService.getFilePath(cacheitem.fileName))).exists())
                                            fileExists = true;
                                    }
                                    fileUsable = fileExists;
                                }
                                if(fileUsable)
                                    owner.audioCacheService.setItemFlag(uri, true);
                                else
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                rowChanged = true;
                            } else
                            {
                                rowChanged = changed;
                            }
                        } else
                        {
                            rowChanged = changed;
                        }
                    } else
                    {
                        rowChanged = changed;
                    }
                    index++;
                    changed = rowChanged;
                } while(true);
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // Nothing is redrawn when the task was cancelled or nothing changed. result is always a
            // Boolean, because doInBackground returns nothing else.
            if(isCancelled() || !changed.booleanValue() || owner.recyclerView == null)
                return;
            // A redraw of every row is enough, because the adapter reads the marks from the cache
            // service when it binds each row.
            RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
            if(adapter != null)
                adapter.notifyDataSetChanged();
        }

        /**
         * Activity whose playlist, services and list view this task reads and updates.
         */
        Radio124088 owner;

            CacheSyncTask()
            {
                super();
            }
    }

    /**
     * Answers the dialog opened by requestWriteSettingsPermission. Only the positive button keeps
     * the pending request alive.
     */
    class WriteSettingsClickListener
        implements DialogInterface.OnClickListener
    {

        @Override
        public void onClick(DialogInterface dialoginterface, int which)
        {
            // Any answer other than positive clears the pending request, so a later result cannot
            // act on it.
            switch(which)
            {
            case DialogInterface.BUTTON_NEGATIVE:
            default:
                pendingRequestType = -1;
                pendingTrackPosition = -1;
                return;

            case DialogInterface.BUTTON_POSITIVE:
                // The system write-settings screen for this package is opened with request code
                // 50. onActivityResult matches that code and uses the still-set pending type and
                // row to resume the ringtone request.
                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                intent.setData(Uri.parse("package:com.mivorio.dev278432.app473381"));
                startActivityForResult(intent, 50);
                return;
            }
        }

        WriteSettingsClickListener()
        {
            super();
        }
    }


    /**
     * Back or a tap outside the write-settings dialog drops the pending request, as a negative
     * answer does.
     */
    class WriteSettingsCancelListener
        implements DialogInterface.OnCancelListener
    {

        @Override
        public void onCancel(DialogInterface dialoginterface)
        {
            pendingRequestType = -1;
            pendingTrackPosition = -1;
        }

        WriteSettingsCancelListener()
        {
            super();
        }
    }

    /**
     * Answers the rationale dialog that requestRingtonePermission shows. The positive button asks
     * for storage write permission with pendingRequestType (1, 2 or 3) as the request code, which
     * onRequestPermissionsResult maps back to a ringtone type.
     */
    class StoragePermissionClickListener
        implements DialogInterface.OnClickListener
    {

        @Override
        public void onClick(DialogInterface dialoginterface, int which)
        {
            switch(which)
            {
            default:
                pendingRequestType = -1;
                pendingTrackPosition = -1;
                return;

            case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Radio124088.this, new String[] {
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                }, pendingRequestType);
                return;

            case DialogInterface.BUTTON_NEGATIVE:
                pendingRequestType = -1;
                pendingTrackPosition = -1;
                return;
            }
        }

        StoragePermissionClickListener()
        {
            super();
        }
    }


    /**
     * Back or a tap outside the storage dialog drops the pending request, as a negative answer
     * does.
     */
    class StoragePermissionCancelListener
        implements DialogInterface.OnCancelListener
    {

        @Override
        public void onCancel(DialogInterface dialoginterface)
        {
            pendingRequestType = -1;
            pendingTrackPosition = -1;
        }

        StoragePermissionCancelListener()
        {
            super();
        }
    }

    // Blinks the current time text while playback is paused.
    class BlinkToggle
        implements Runnable
    {

        @Override
        public void run()
        {
            if(currentTimeView != null)
            {
                TextView textview;
                int visibility;
                // Each run flips textBlinkVisible, so runs alternate between VISIBLE and
                // INVISIBLE; the first run hides the text, since the flag starts false.
                if(textBlinkVisible)
                {
                    textview = currentTimeView;
                    visibility = View.VISIBLE;
                }
                else
                {
                    textview = currentTimeView;
                    visibility = View.INVISIBLE;
                }
                textview.setVisibility(visibility);
                textBlinkVisible = !textBlinkVisible;
            }
        }

        BlinkToggle()
        {
            super();
        }
    }


	/**
	 * Refreshes the seek bar and time from the service's position and reposts itself one second
	 * later while the service plays, so the chain ends by itself once playback stops. It posts on
	 * the seek bar when that view is known, else on the time view, and onStop removes it from
	 * both.
	 */
	class ProgressUpdater
        implements Runnable
    {
		@Override
		public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                    	int position = audioService.getPosition();

							// A position of -1 shows 0:00; the seek bar still receives the raw
							// value.
							if (position != -1) {
								seekBar.setProgress(position);
                            	setTimeText(TimeFormatter.format(position));
                            }
						else {
                            seekBar.setProgress(position);
                            setTimeText("0:00");
                            }

						if (audioService.isPlaying()) {
                			seekBar.postDelayed(progressRunnable, 1000L);
							}
					}
				else {
						// setTimeText below looks up currentTimeView, which then carries the next
						// run of the chain.
						int position = audioService.getPosition();

						if (position != -1) {
							setTimeText(TimeFormatter.format(position));
						}
					else {
							setTimeText("0:00");
						}

						if (audioService.isPlaying()) {
							currentTimeView.postDelayed(progressRunnable, 1000L);
						}
					}
				}
        }

        ProgressUpdater()
        {
            super();
        }
    }


    private static boolean startupFlag = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it about the "material"
     * parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Toolbar color from onToolbarSwatchReady, used as the background of the music controls.
     */
    private int toolbarSwatch;
	/**
	 * Last text passed to setTrackTitle, kept even when the view is missing. It is saved as
	 * StatusText, restored in onCreate, and compared with the no-track string before the title is
	 * blanked.
	 */
	private String statusText;

	/**
	 * Set in onServiceConnected and nulled only in onDestroy, so the reference outlives the unbind
	 * in onStop.
	 */
	private AudioService audioService;

	/**
	 * Each receiver field is non-null only while it is registered: onStart creates and registers
	 * it, onStop unregisters it and sets it back to null.
	 */
	private AudioServiceReceiver audioStateReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Set in onCreate; used only for local broadcasts inside this process.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Set by cacheConnection. While it is null, the download and delete actions send intents to
	 * AudioCacheService instead of calling it.
	 */
	private AudioCacheService audioCacheService;

	private boolean cacheBound;

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Inflated once by onCreateDialog(2) and kept, because the managed dialog is reused;
	 * onPrepareDialog fills it and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;

	/**
	 * Contents of the track-info dialog, filled by showTrackInfo or the metadata listener and
	 * written into the views by onPrepareDialog. All are saved and restored across recreation, the
	 * scroll offset included.
	 */
	int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

	/**
	 * Row whose info is being fetched while the progress dialog 3 shows; saved as GettingTrackInfo
	 * and restored in onCreate.
	 */
	AudioItem pendingInfoItem;

    /**
     * The running info fetch. Cancelling the progress dialog or onDestroy cancels it, and each
     * result path clears it.
     */
    TrackInfoTask infoTask;
    /**
     * differsFromLastBad compares a stream URI against this, and a match skips the live-stream
     * fetch; it is saved as LastBad7Html.
     */
    volatile String lastBadHtml;

	/**
	 * True when Playlist.isExpandable accepts the resource arrays. The list is then loaded and
	 * saved through the manager, onRestart re-requests it and onStop saves it.
	 */
	private boolean playlistExpandable;
	/**
	 * True for a fresh launch that did not come from a notification. onServiceConnected or
	 * updateTrackList uses it once and then clears it.
	 */
	private boolean autoPlayOnStart;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean configChanging;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * refreshSpinnerOn records a spinner asked for before the menu existed, so onCreateOptionsMenu
	 * can show it later. needRefreshAction decides whether the refresh item stays in the menu at
	 * all.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshSpinnerOn;
	private boolean needRefreshAction;

	/**
	 * True while the track-info dialog 2 is up; cleared by its OK button or by cancelling it.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;

	private AudioHolder playbackHelper;
	/**
	 * Views found lazily by id. onStop drops seekBar and trackTitleView, and playTrack drops
	 * trackTitleView, so each is looked up again on next use.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * -1 until onCreate asks AppInfo for the id; the share fallbacks pass it to
	 * AppInfo.getAppName.
	 */
	int appNameId = -1;

	/**
	 * Ringtone request awaiting a permission answer: type 1, 2 or 3 as in
	 * requestRingtonePermission, and the row index. -1 in both means nothing is pending.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackPosition = -1;

	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType;

	/**
	 * One Toast reused by showToast, so a new message replaces the text of the last instead of
	 * queuing another toast.
	 */
	private Toast toast;

	/**
	 * primaryColor is set by applyThemeColors and tints the controls; secondaryColor is derived
	 * from it and the toolbar theme.
	 */
	private int primaryColor;
	private int secondaryColor;

	/**
	 * serviceBound follows the audio service connection. bindPending is set whenever a bind is
	 * requested and is cleared only in onStop, together with serviceBound.
	 */
	private boolean serviceBound;
	private boolean bindPending;

	/**
	 * Fixed in the constructor: ringtone, notification and alarm rows off, share on. Both
	 * onCreateItemContextMenu and onContextItemSelected check them.
	 */
	private boolean ringtoneAllowed;
	private boolean notificationAllowed;
	private boolean alarmAllowed;
	private boolean shareAllowed;
	private boolean showShareOption;

	private boolean textBlinkVisible;

	/**
	 * Created in the constructor, so it posts to the thread that constructed the activity;
	 * info-fetch results use it to reach the dialogs.
	 */
	private final Handler handler;

    private int displayRotation;

	/**
	 * Row index from the launch intent's AutoPlayTrack extra, or -1; it is consumed once by
	 * onServiceConnected or updateTrackList.
	 */
	private int autoPlayTrack;

    private ServiceConnection serviceConnection;
    private ServiceConnection cacheConnection;

    private BlinkController blinkRunnable;
    private Runnable progressRunnable;

    /**
     * Besides the defaults, the constructor builds the two service connections and the blink and
     * progress runnables, all of which reach back into this activity's fields.
     */
    public Radio124088()
    {
        appNameId = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        primaryColor = -536870913;
        secondaryColor = -536870913;
        serviceBound = false;
        bindPending = false;
        ringtoneAllowed = false;
        notificationAllowed = false;
        alarmAllowed = false;
        shareAllowed = true;
        showShareOption = true;
        textBlinkVisible = false;
        handler = new Handler();
        displayRotation = -1;
        autoPlayTrack = -1;
        // On connect, this either seeds the service with this list or adopts the service's own
        // copy of it, and then uses up any pending auto-play.
        serviceConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                // The binder is cast to ServiceBinder and its serviceRef yields the service; the
                // null checks below allow for an empty reference.
                audioService = (AudioService)((ServiceBinder)ibinder).serviceRef.get();
                serviceBound = true;
                refreshPlaybackState();
                if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
                    if (blinkRunnable != null)
                        blinkRunnable.start();
                if (playlist != null && audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with no list, or an empty one, is handed this list with auto-play
                    // off.
                    if (servicePlaylist == null || servicePlaylist.size() == 0)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // When the service already holds the same list, its object replaces this
                        // screen's copy, so both share one current index and state, and the
                        // adapter is pointed at it.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (playlistadapter != null)
                            playlistadapter.setPlaylist(servicePlaylist);
                    }
                    // A track index from the launch intent wins over the start-at-first-track
                    // default. Both are consumed once here, so a rebind does not replay. As in
                    // updateTrackList, only a stopped service or one paused on a different list
                    // is started.
                    boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylistPlaying();
                    // Example: launched with AutoPlayTrack 3 while the service is stopped plays
                    // row 3; autoPlayOnStart is cleared too, so row 0 is not started afterwards.
                    if (autoPlayTrack >= 0)
                    {
                        if (canAutoPlay)
                            playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayOnStart = false;
                        return;
                    }
                    if (autoPlayOnStart)
                    {
                        if (canAutoPlay)
                            playTrack(0);
                        autoPlayOnStart = false;
                        return;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname)
            {
                serviceBound = false;
            }
        };
        cacheConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).serviceRef.get();
                cacheBound = true;
                audioCacheService.switchToFile("audio_cache.dat");
                audioCacheService.requestLoadAndDelete("Radio124088_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname)
            {
                // Only the flag is cleared, so onStart binds again; the audioCacheService
                // reference is kept.
                cacheBound = false;
                playbackHelper = null;
            }
        };
        blinkRunnable = new BlinkController(new BlinkToggle());
        progressRunnable = new ProgressUpdater();
    }

    /**
     * Builds the share text for a row: the title, then album, artist and year in parentheses, then
     * the URI for remote items, all placed into the listening_to string. Example: title Song,
     * album Live, artist Band gives Song (Live, Band). With no title the URI alone is used; with
     * neither, listening_to gets an empty string.
     */
    private String buildTrackLabel(AudioItem audioitem)
    {
        String title = "";
        if(audioitem != null)
        {
            String label = audioitem.title;
            if(label != null && label.length() > 0)
            {
                String album = audioitem.album;
                String artist = audioitem.artist;
                String year = audioitem.year;
                boolean hasAlbum = false;
                if(album != null && album.length() > 0)
                    hasAlbum = true;
                boolean hasArtist = false;
                if(artist != null && artist.length() > 0)
                    hasArtist = true;
                boolean hasYear = false;
                if(year != null && year.length() > 0)
                    hasYear = true;
                if(hasAlbum || hasArtist || hasYear)
                {
                    // The first detail present follows the opening parenthesis directly and each
                    // later one gets a comma, so no stray separator appears.
                    String details = (new StringBuilder(String.valueOf(label))).append(" (").toString();
                    if(hasAlbum)
                    {
                        details = (new StringBuilder(String.valueOf(details))).append(album).toString();
                        if(hasArtist)
                            details = (new StringBuilder(String.valueOf(details))).append(", ").append(artist).toString();
                        if(hasYear)
                            details = (new StringBuilder(String.valueOf(details))).append(", ").append(year).toString();
                    } else
                    if(hasArtist)
                    {
                        details = (new StringBuilder(String.valueOf(details))).append(artist).toString();
                        if(hasYear)
                            details = (new StringBuilder(String.valueOf(details))).append(", ").append(year).toString();
                    } else
                    if(hasYear)
                        details = (new StringBuilder(String.valueOf(details))).append(year).toString();
                    label = (new StringBuilder(String.valueOf(details))).append(")").toString();
                }
                // Remote items get their URI after a space; label is non-empty here because it
                // started from the title.
                if(audioitem.isRemote())
                {
                    if(label.length() > 0)
                        label = (new StringBuilder(String.valueOf(label))).append(" ").toString();
                    label = (new StringBuilder(String.valueOf(label))).append(audioitem.uri).toString();
                }
                title = label;
            } else
            {
                String uri = audioitem.uri;
                if(uri != null && uri.length() > 0)
                    title = audioitem.uri;
            }
        }
        return getString(R.string.listening_to, new Object[] {
            title
        });
    }

    /**
     * Stores the request, then either waits for permission or performs it at once. Types 1, 2 and
     * 3 map to ringtone, notification and alarm. The type is also the permission request code, so
     * onRequestPermissionsResult can tell which kind came back.
     */
    private void requestRingtonePermission(int type, int position)
    {
        pendingRequestType = type;
        pendingTrackPosition = position;
        // If the permission is missing, the request stays pending until
        // the dialog or the system answers.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new StoragePermissionClickListener(), new StoragePermissionCancelListener());
                return;
            } else
            {
                ActivityCompat.requestPermissions(this, new String[] {
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                }, type);
                return;
            }
        }
        // Permission already held: the ringtone is set now and the pending request is cleared. Any
        // other type does nothing and is cleared the same way.
        switch(type)
        {
        case 1:
            setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
            break;

        default:
            break;
        }
        pendingRequestType = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Asks the manager to load the list from Radio124088_playlist.json; PlaylistManagerReceiver
     * handles its LOADED and NOT_LOADED answers.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio124088.PlaylistManager.action.LOAD", null, this, Radio124088_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio124088_playlist.json");
        // The maximum age is in milliseconds. onCreate passes DateUtils.DAY_IN_MILLIS (24 hours)
        // or 0.
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Last step of the info flow for live streams and failed asset reads. It clears the running
     * task, then on the handler's thread closes the progress dialog 3, fills the fields and opens
     * dialog 2. A null status, or the object TrackInfo2.empty() returns, gives only the row title
     * and no station block.
     */
    private void showTrackInfo(final AudioItem newItem, final TrackInfo2 status)
    {
        infoTask = null;
        pendingInfoItem = null;
        if(handler != null)
            handler.post(new Runnable() {

                @Override
                public final void run()
                {
                	removeDialog(3);

                	if (status != null && status != TrackInfo2.empty()) {

						final String linesep = System.getProperty("line.separator");

						// A non-empty song title goes under the row title after a blank line.
						if(status.getSongTitle().length() > 0) {
                            trackInfoTitle = (new StringBuilder()).append(newItem.title).append(linesep).append(linesep).append(status.getSongTitle()).toString();
							}
                		else {
                            trackInfoTitle = newItem.title;
							}
						// The station block lists online or offline (from status not being 0),
						// current and unique listeners, peak, maximum and bitrate, one per line,
						// joined with the platform line separator.
						trackInfoShoutcast = (new StringBuilder()).append(getString(status.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(linesep).append(getString(R.string.metadata_current_listeners, new Object[] {
						Integer.valueOf(status.currentListeners), Integer.valueOf(status.uniqueListeners)
										})).append(linesep).append(getString(R.string.metadata_peak_listeners, new Object[] {
						Integer.valueOf(status.peakListeners)
										})).append(linesep).append(getString(R.string.metadata_max_listeners, new Object[] {
						Integer.valueOf(status.maxListeners)
										})).append(linesep).append(getString(R.string.metadata_bitrate, new Object[] {
						Integer.valueOf(status.bitrate)
										})).toString();

						}
                		else
                		{
							trackInfoTitle = newItem.title;
                    		trackInfoShoutcast = "";
							}

						// Artist, album and year are cleared, because this path has no tag data.
						trackInfoArtist = "";
            			trackInfoAlbum = "";
                    	trackInfoYear = "";
                    	trackInfoDescription = newItem.description;

						trackInfoScrollY = 0;
                    	showingTrackInfo = true;
                    	showDialog(2);
                    	differsFromLastBad(newItem.uri);
                }
            });
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; back or
     * a tap outside goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener)
    {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

	/**
	 * Shows pause and hides play only when playing is true and the service holds this list; every
	 * other case shows play and hides pause.
	 */
	private void updatePlayPauseButtons(boolean playing) {
    int visibility = View.GONE;

        if (playing == true && isCurrentPlaylistPlaying()) {
			visibility = View.VISIBLE;
			}


        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
			}
        if ((playButton != null)) {
		    if (visibility == View.VISIBLE) {
				playButton.setVisibility(View.GONE);
			}
		    else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
			}
        if (pauseButton != null) {
		    if (visibility == View.VISIBLE) {
				pauseButton.setVisibility(View.VISIBLE);
			}
		    else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Before API 23 (M) there is no runtime write-settings grant, so the right counts as held.
	 */
	private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    /**
     * A null url gives false; any other url gives true unless it equals lastBadHtml. With
     * lastBadHtml still null, every non-null url differs.
     */
    private boolean differsFromLastBad(String url)
    {
        boolean differs = false;
        if(url != null)
            if(!url.equals(lastBadHtml))
                differs = true;
            else
                differs = false;
        return differs;
    }

	/**
	 * Treats the device as able to ring unless TelephonyManager reports PHONE_TYPE_NONE; a missing
	 * TelephonyManager counts as available.
	 */
	private boolean isPhoneAvailable()
    {
        TelephonyManager telephonymanager = (TelephonyManager)getSystemService("phone");
        boolean available;
        if(telephonymanager == null || telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            available = true;
        else
            available = false;
        return available;
    }

    /**
     * Stores the pending request before asking, because the answer comes back later through
     * WriteSettingsClickListener and onActivityResult.
     */
    private void requestWriteSettingsPermission(int requestType, int trackPosition)
    {
        pendingRequestType = requestType;
        pendingTrackPosition = trackPosition;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new WriteSettingsClickListener(), new WriteSettingsCancelListener());
    }

    private void showToast(String message)
    {
        // Null or empty messages are ignored.
        if(message != null && message.length() > 0)
        {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private static boolean isExternalStorageMounted()
    {
        // "mounted" is the value of Environment.MEDIA_MOUNTED, so read-only storage does not
        // count.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * A color of -1 takes the primary color from the toolbar theme; any other value is used as
     * given. secondaryColor starts equal to primary and is derived from the theme when one is set.
     * Primary then tints play, pause, stop, the title and the time.
     */
    private void applyThemeColors(int color)
    {
        if(color == -1)
        {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // A theme id of 0 means the attribute is not set, so primaryColor keeps its previous
            // value.
            if(themeResId != 0)
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
        } else
        {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(themeResId != 0)
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if(playButton != null)
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if(titleView != null)
            titleView.setTextColor(primaryColor);
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if(timeView != null)
            timeView.setTextColor(primaryColor);
        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if(stopButton != null)
            stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks, in order, that storage is mounted, a list exists, the row is valid, the row is not a
     * live stream, and a phone exists for the ringtone type. The first failing check shows a long
     * toast; otherwise SetRingtoneService gets the item, the list's folder and the RingtoneManager
     * type.
     */
    private void setRingtoneFromItem(int position, int type)
    {
        if(isExternalStorageMounted()) {
            if(playlist != null) {
                AudioItem audioitem = null;
                if(playlist.isValidIndex(position)) {
					audioitem = playlist.getItem(position);
					}
                if(audioitem != null) {
					if (audioitem.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
						}
					else
					if(!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", audioitem);
						intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", type);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
            getRingtoneTypeName(type)
            }), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Makes this list the service's list and asks the service to play the given row. With no
     * service yet nothing plays, though the list's current index still moves.
     */
    private void playTrack(int position)
    {
        if(playlist != null)
            playlist.setCurrentIndex(position);
        // recyclerView is used without a null check, and the row must come back from the adapter
        // for anything to play.
        PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioitem = null;
        if(playlistadapter != null)
            audioitem = (AudioItem)playlistadapter.getItem(position);
        if(audioitem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing this field makes the next refreshPlaybackState write the service's
            // now-playing text, because that method sets the title only when the field is null.
            trackTitleView = null;
            // If the service is not bound yet, it is bound with the same play intent.
            if(!serviceBound)
            {
                bindPending = true;
                // bindPending stops onStart from binding a second time.
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else
            {
                refreshPlaybackState();
            }
        }
    }

    private void setTimeText(String text)
    {
        // The view is looked up on first use and kept after that.
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
		}
        if(currentTimeView != null) {
            currentTimeView.setText(text);
		}
    }

    private void setTrackTitle(String title)
    {

		// The text is recorded even when the view is missing, so onSaveInstanceState still saves
		// it.
		statusText = title;

        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
		}

        if(trackTitleView != null) {
            trackTitleView.setText(title);
		}
    }

    /**
     * Applies the mode to this list and to the service's list, and stores its name under
     * PLAYLIST_MODE in the shared player preferences; a non-empty message is shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shufflemode, String message)
    {
        if(playlist != null)
            playlist.shuffleMode = shufflemode;
        Playlist servicePlaylist = null;
        if(audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if(servicePlaylist != null)
            servicePlaylist.shuffleMode = shufflemode;
        SharedPreferences sharedpreferences = getPlayerPreferences();
		if (sharedpreferences != null) {
			SharedPreferences.Editor editor = sharedpreferences.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shufflemode.name());
				// commit writes synchronously and reports success, which is not checked here.
				editor.commit();
			}
		}

        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Tells the service first, then this list, then stores the name under REPEAT_MODE; a non-empty
     * message is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String message)
    {
        if(audioService != null)
            audioService.setRepeatMode(repeatmode);
        if(playlist != null)
            playlist.repeatMode = repeatmode;
        SharedPreferences sharedpreferences = getPlayerPreferences();
		if (sharedpreferences != null) {
			SharedPreferences.Editor editor = sharedpreferences.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatmode.name());
				editor.commit();
			}
		}

        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers pass only the three constants.
     */
    private String getRingtoneTypeName(int type)
    {
        String typeName;
        switch(type)
        {
        default:
            throw new IllegalArgumentException((new StringBuilder("Invalid type: ")).append(type).toString());

        case RingtoneManager.TYPE_RINGTONE:
            typeName = getString(R.string.ringtone);
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            typeName = getString(R.string.notification_sound);
            break;

        case RingtoneManager.TYPE_ALARM:
            typeName = getString(R.string.alarm_sound);
            break;
        }
        return typeName;
    }

	/**
	 * Lower-cases Radio and appends _event, giving radio_event.
	 */
	private static String analyticsEventName()
	{

		return (new StringBuilder(String.valueOf("Radio".toLowerCase()))).append("_event").toString();
	}

    /**
     * Sets the manager's current playlist to one built by a PlaylistExpander that carries only the
     * name, the current shuffle mode, repeat OFF and this class's name. It then sends EXPAND with
     * the four resource array ids and the json file name, and asks for a save after expanding.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio124088.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio124088_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.name = "Radio124088/radio_playlist_48";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();

		Radio124088_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID", R.array.Radio124088_track_files);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio124088_track_titles);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio124088_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio124088_track_types);
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio124088_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

		// The spinner stays up until the EXPANDED branch or an ERROR_EXPANDING status hides it.
		showRefreshSpinner();
    }

    // Hands a freshly loaded playlist to the audio service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist loaded)
    {
        // Nothing happens without a service or a list. When the service has no list of its own,
        // loaded is handed over as is.
        if(audioService != null && loaded != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                // Playlist.prepare() runs before the comparisons below, so the match and identity
                // checks see the state it leaves behind.
                Playlist.prepare();
                // The track index is only remapped when the service's playlist is another object
                // than the loaded one. It must still be the same list as the one just loaded, or
                // the service is left untouched.
                if(servicePlaylist != loaded)
                {
                    if(!servicePlaylist.isSameAs(loaded))
                        return;
                    // The service list's own index is kept if it still points at the service's
                    // current item. Otherwise the current item is looked up in loaded by item,
                    // then by URI. Example: the current item was row 4 of the old list and is row
                    // 2 of loaded, so trackIndex becomes 2.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if(trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if(current != null)
                        {
                            trackIndex = loaded.indexOf(current);
                            if(trackIndex == -1)
                                trackIndex = loaded.indexOfUri(current.uri);
                        } else
                        {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1, or one outside loaded, leaves loaded's current index
                    // unchanged.
                    if(loaded.isValidIndex(trackIndex))
                        loaded.setCurrentIndex(trackIndex);
                }
                // The service's playback state is copied whenever it had a list, even when the
                // service's list is loaded itself.
                loaded.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.playerType = 3;
        }
    }

    /**
     * The first call creates the adapter, with this activity as all three listeners; later calls
     * swap the list into it. The saved scroll position is restored, and then any pending auto-play
     * is used up once.
     */
    private void updateTrackList()
    {
        if(recyclerView == null)
            return;
        if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio124088));
        } else
        {
            PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(playlistadapter != null)
                playlistadapter.setPlaylist(playlist);
        }
        restoreListPosition();
        if(playlist != null && audioService != null)
            if(autoPlayTrack >= 0)
            {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this plays when the service is stopped, or when it
                // is paused on another list.
                if(audioService.isStopped() || audioService.isPaused() && !sameList)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            } else
            if(autoPlayOnStart)
            {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !sameList)
                    playTrack(0);
                autoPlayOnStart = false;
            }
    }

    /**
     * This shares the player preference file with other screens; the list position goes to
     * getPreferences instead, which is private to this activity.
     */
    private SharedPreferences getPlayerPreferences()
    {
        // This file is shared under the AudioActivity name.
        return getSharedPreferences("com.mivorio.dev278432.app473381.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Takes the mode from the shown list, else from the service, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode result = null;
        if(result == null)
            if(playlist != null)
                result = playlist.shuffleMode;
            else
            if(audioService != null)
                result = audioService.getShuffleMode();
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        return result;
    }

    /**
     * Scrolls to the listIndex saved by saveListPosition; with nothing saved it goes to row 0.
     */
    private void restoreListPosition()
    {
        SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
        if(sharedpreferences != null)
        {
            int position = sharedpreferences.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(position);
        }
    }

    /**
     * Stores the first fully visible row, and for an existing list its playback state name and
     * current index. Nothing is written before layoutManager exists.
     */
    private void saveListPosition()
    {
        if(layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // With no row fully visible, the top row is saved instead.
            if(position == RecyclerView.NO_POSITION)
                position = 0;
            SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
            if(sharedpreferences != null) {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if(editor != null) {
                    editor.putInt("listIndex", position);
                    if(playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when this list isSameAs the service's list, whatever the service's state, so paused and
     * stopped count too. False with no service or no list.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean playing = false;

			if(audioService != null && playlist != null) {
				playing = playlist.isSameAs(audioService.getPlaylist());
				}

        return playing;
    }

    /**
     * Puts the spinner view on the refresh item when the menu exists; otherwise it records the
     * request in refreshSpinnerOn for onCreateOptionsMenu. refreshSpinnerOn is saved as
     * StartProgressWhenActionReady, so only a request not yet shown carries across recreation.
     */
    private void showRefreshSpinner()
    {
        if(refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_action_view);
			refreshSpinnerOn = false;
			}
        else {
            refreshSpinnerOn = true;
			}
    }

    /**
     * Clears the spinner view and the recorded request, so a later menu build does not show it
     * again.
     */
    private void hideRefreshSpinner()
    {
        if(refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
			}
        refreshSpinnerOn = false;
    }

    /**
     * Acts only when the service holds this list. With a track, it writes the position and, if
     * trackTitleView was cleared, the now-playing title; then the buttons follow isPlaying.
     */
    private void refreshPlaybackState() {
        if(audioService == null || !isCurrentPlaylistPlaying()) {
            return;
			}

            if (audioService.hasTrack())
            {
                if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
					}

                int position = audioService.getPosition();
                if (position != -1) {
					setTimeText(TimeFormatter.format(position));
					}
                else {
					setTimeText("0:00");
					}

                // This starts the once-a-second progress loop. A pending run is removed first, so a
                // call while the loop already runs does not post a second chain.
                if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.removeCallbacks(progressRunnable);
					currentTimeView.postDelayed(progressRunnable, 1000L);
					}
            }
			else {
					setTimeText("0:00");
				}

            updatePlayPauseButtons(audioService.isPlaying());
    }

	/**
	 * The manager's current playlist is set to this list before the SAVE request goes out; the
	 * intent carries only the file name.
	 */
	private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio124088.PlaylistManager.action.SAVE", null, this, Radio124088_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio124088_playlist.json");
		Radio124088_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	@Override
	public final void onItemClick(int position) {

		// Negative positions, such as RecyclerView.NO_POSITION from a row being removed, are
		// ignored.
		if (position < 0) {
			return;
			}

			playTrack(position);

			analyticsEventName();
			getActivityTitleForAnalytics();

			Analytics.logEvent("Radio", "Play", "Radio124088");
	}

	/**
	 * Adds one item per allowed action. The group id is the action code and the item id is the row
	 * position, and onContextItemSelected switches on the group. Codes: 6 info, 1 to 3 ringtone
	 * types, 4 share, 12 download, 19 delete from cache.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if(playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioitem = playlist.getItem(position);
            if(audioitem != null)
            {
                menu.setHeaderTitle(audioitem.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone, matching the check in setRingtoneFromItem.
            if(ringtoneAllowed && isPhoneAvailable())
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            if(notificationAllowed)
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if(alarmAllowed)
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if(shareAllowed)
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            // Downloadable, non-live rows offer delete when cached, else download. Without a bound
            // cache service the row always offers download.
            if(audioitem != null && audioitem.isDownloadable() && !audioitem.type.isLiveStream())
                if(audioCacheService != null && audioCacheService.isCached(audioitem.uri))
                    menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
                else
                    menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
        }
    }

	@Override
	protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio124088_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {

        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Code 50 is the write-settings screen opened by WriteSettingsClickListener. If the right is
     * now held and a request is pending, it continues into requestRingtonePermission; otherwise
     * the request is dropped. resultCode is not read, because canWriteSettings checks the real
     * state.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if(requestCode == 50) {
            if(canWriteSettings()) {
                if(pendingRequestType != -1 && pendingTrackPosition != -1) {
					requestRingtonePermission(pendingRequestType, pendingTrackPosition);
					}
            } else {
            	pendingRequestType = -1;
            	pendingTrackPosition = -1;
				}
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

	@Override
	public void onClick(View view) {
	if (view == null) {
        return;
		}

		int id = view.getId();

		// Play hands this list to the service and plays its current index, or 0 with no list.
		// Unlike playTrack, it does not bind and does not look the row up in the adapter.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int index = 0;

				if (playlist != null) {
					index = playlist.getCurrentIndex();
				}

				intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", index);
				intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);

				startService(intent);

				analyticsEventName();
				getActivityTitleForAnalytics();

				Analytics.logEvent("Radio", "Play", "Radio124088");

			}

			return;
		}


		if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}

			return;
		}


		if (id == R.id.stop) {
			if (audioService != null) {

				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);

			}

			return;
		}

		// When the service holds this list, the service steps back. Otherwise only the shown
		// list's index moves and the rows are redrawn, and nothing starts playing.
		if (id == R.id.prev) {
			if (isCurrentPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
				return;
			}

			if (playlist != null) {
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

			return;
		}


		// Same as previous, but the local step uses AdvanceMode.MANUAL.
		if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
				return;
			}

			if (playlist != null) {
				playlist.advance(Playlist.AdvanceMode.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

			return;
		}

		// SEQUENTIAL turns into SHUFFLE; any other mode turns into SEQUENTIAL.
		if (id == R.id.indicator_shuffle) {

			Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}

			return;
        }

		// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each; with no
		// list the cycle starts from OFF.
		if (id == R.id.indicator_repeat) {

			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				switch (repeatMode)
				{
				case OFF:

					repeatMode  = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:

					repeatMode  = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
					return;


				case ALL_TRACKS:

					repeatMode  = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
					break;

				default:
					break;
				}
		}


	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
    {
        // An item id of -1 carries no row, so the superclass handles it.
        if(item.getItemId() == -1)
            return super.onContextItemSelected(item);
        boolean trackInfoPending = false;

        switch (item.getGroupId()) {
			// Groups 14 and 15 play the row and log a play event.
			case 14:
			case 15:

				playTrack(item.getItemId());

			analyticsEventName();
			getActivityTitleForAnalytics();

				Analytics.logEvent("Radio", "Play", "Radio124088");
				break;

			// Ringtone types first need the write-settings right, then storage permission. Either
			// step may leave the request pending until the system or a dialog answers.
			case 1:

				if (ringtoneAllowed) {
					if (canWriteSettings()) {
					requestRingtonePermission(1, item.getItemId());
						}
					else {
					requestWriteSettingsPermission(1, item.getItemId());
						}
				}
				break;

			case 2:

				if (notificationAllowed) {
					if (canWriteSettings()) {
					requestRingtonePermission(2, item.getItemId());
						}
					else {
					requestWriteSettingsPermission(2, item.getItemId());
						}
				}

				break;

			case 3:

				if (alarmAllowed) {
					if (canWriteSettings()) {
					requestRingtonePermission(3, item.getItemId());
						}
					else {
					requestWriteSettingsPermission(3, item.getItemId());
						}
				}
				break;

			// The row's label goes out as plain text through ACTION_SEND; an empty label is
			// replaced by listening_to with the app name.
			case 4:

				if (shareAllowed) {
					Intent intent = null;

						AudioItem audioitem;
						if (playlist != null) {
							audioitem = playlist.getItem(item.getItemId());
							if (audioitem != null) {
								String trackLabel = buildTrackLabel(audioitem);
								String shareLabel;
								if (trackLabel.length() == 0) {
									String appName = AppInfo.getAppName(this, appNameId);
									shareLabel = getString(R.string.listening_to, new Object[] {
										appName
										});
									}
								else {
									shareLabel = trackLabel;
									}

								intent = new Intent(Intent.ACTION_SEND);

								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareLabel);
								}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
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

			// Downloads without auto-play. With no bound cache service, the request goes to
			// AudioCacheService as a DOWNLOAD intent instead.
			case 12:

					if (playlist != null) {
					AudioItem audioitem = playlist.getItem(item.getItemId());
						if (audioitem != null && audioitem.isDownloadable() && !audioitem.type.isLiveStream()) {
								if (audioCacheService == null) {
									Intent intent = new Intent(
									"com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioitem.uri);
								intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", false);

								startService(intent);
										}
										else {
										audioCacheService.download(audioitem.uri);
										}
								}
						}
						break;

			// Resets the row's saved progress to 0, stopping playback first when the row is the
			// service's current track. trackInfoPending here only marks that rows need a redraw.
			case 18:

				if (audioService != null && playlist != null) {

						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(item.getItemId())) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();

							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(item.getItemId()), 0);
							}

							trackInfoPending = true;
							}
						else if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(item.getItemId()), 0);
							trackInfoPending = true;
							}

						if (trackInfoPending) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
				}
				}

				break;

			// Pauses only when the row is the current track of the service's list; other rows do
			// nothing.
			case 16:

				if (audioService != null) {
					if (playlist != null) {
						boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(item.getItemId());

						if (isCurrentTrack) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;

			// Stops only when the row is the current track of the service's list.
			case 17:

				if (audioService != null) {
					if (playlist != null) {
						boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(item.getItemId());

						if (isCurrentTrack) {

							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;

			case 13:

				if (playlist != null) {
					if (audioCacheService != null) {
						AudioItem audioitem = playlist.getItem(item.getItemId());
							if (audioitem != null) {
							audioCacheService.cancelDownload(audioitem.uri);
						}
					}
				}
				break;

			// Downloads the row, and the cache service later plays it through a PendingIntent for
			// the service's PLAY action. That intent carries the row index, player type 3, the
			// list id, the manager prefix, the title, and a second PendingIntent that reloads the
			// list from the json file.
			case 11:

				if (playlist != null) {
					AudioItem audioitem = playlist.getItem(item.getItemId());
						if (audioitem != null && audioitem.isDownloadable() && !audioitem.type.isLiveStream()) {

							int pendingRequestCode = RequestCodes.next();
							Playlist currentList = playlist;
							String trackTitle = audioitem.title;

							Intent intent = new Intent("com.mivorio.dev278432.app473381.audio.action.PLAY",
									null, this, AudioService.class);

							int trackIndex = item.getItemId();

							intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);

							if (currentList != null) {
								String id = currentList.id;

								intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID", id);
							}

							intent.putExtra(
							"com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX",
							Radio124088_PlaylistManager.getPrefix());

							if (trackTitle != null && !trackTitle.isEmpty()) {
								intent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE", trackTitle);
							}

							Intent serviceIntent = Radio124088_PlaylistManager.buildLoadIntent(this, "Radio124088_playlist.json");
							// Each PendingIntent gets its own RequestCodes.next() value, so the
							// reload intent and the play intent stay distinct and do not replace
							// each other.
							PendingIntent pendingLoadIntent = PendingIntent.getService(
							this, RequestCodes.next(), serviceIntent, 0);
							intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

						PendingIntent pendingtrackintent = PendingIntent.getService(this, pendingRequestCode, intent, 0);
							// A null PendingIntent means nothing can start the service later, so
							// the download is not requested.
							if (pendingtrackintent != null) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(audioitem.uri, false, true, pendingtrackintent);
								}
								else {
									Intent cacheIntent = new Intent(
											"com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI",
											audioitem.uri);
									cacheIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT",
											pendingtrackintent);
									startService(cacheIntent);
								}

								analyticsEventName();
								getActivityTitleForAnalytics();

								Analytics.logEvent("Radio", "Play", "Radio124088");
							}
								else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
											.show();
								}
						}
				}

				break;

			case 19:

				if (playlist != null) {
					AudioItem audioitem = playlist.getItem(item.getItemId());
						if (audioitem != null) {
									if (audioCacheService == null) {
									Intent intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioitem.uri);
									startService(intent);
									}
								else {
									audioCacheService.deleteFromCache(audioitem.uri);
									}
							}
				}
				break;

			// onPrepareDialog for dialog 3 picks up pendingInfoItem and starts the fetch.
			case 6:

				if (playlist != null) {
					AudioItem audioitem = playlist.getItem(item.getItemId());
						if (audioitem != null) {
							pendingInfoItem = audioitem;
							showDialog(3);
						}
				}

				break;

			default:
				return super.onContextItemSelected(item);
		}

		// Every handled group returns true, whether or not its action ran.
		return true;
	}

	/**
	 * Inflates the radio controls into the stub, wires the buttons and the list, restores the
	 * dialog and spinner state, then picks how to get the list. An idle manager with an expandable
	 * list loads the saved json; a list that cannot expand is built from resources at once; a busy
	 * manager only restores the spinner.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
		boolean fromNotification = false;
		// The local showingTrackInfo shadows the field. It also becomes true when an info fetch
		// was in progress.
		boolean showingTrackInfo = false;

			setToolbarTitle(R.string.Radio124088_activity_title);

			ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

			if (stub != null) {
				int resid = R.layout.radio_controls;
				stub.setLayoutResource(resid);

				// With View.NO_ID the inflated layout keeps the id from its own layout file.
				stub.setInflatedId(View.NO_ID);
				View controls = stub.inflate();

				if (controls == null) {
					stub.setVisibility(View.GONE);
					}
			}

			if (playButton == null) {
				playButton = (ImageButton)findViewById(R.id.play);
				}
			if (playButton != null) {
				playButton.setOnClickListener(this);
				}

			if (pauseButton == null) {
				pauseButton = (ImageButton)findViewById(R.id.pause);
				}
			if (pauseButton != null) {
				pauseButton.setOnClickListener(this);
				}

			if (stopButton == null) {
				stopButton = (ImageButton)findViewById(R.id.stop);
				}
			if (stopButton != null) {
				stopButton.setOnClickListener(this);
				}

            // recyclerView is used without a null check, so the layout must contain R.id.recycler.
            recyclerView = (RecyclerView)findViewById(R.id.recycler);
            recyclerView.setHasFixedSize(true);

            layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);

			if (appNameId == -1) {
				appNameId = AppInfo.getAppNameId(this);
				}

			if (savedInstanceState != null) {

					showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
					this.showingTrackInfo = showingTrackInfo;

					lastBadHtml = savedInstanceState.getString("LastBad7Html");

					pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
					if (pendingInfoItem != null) {
						showingTrackInfo = true;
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
							setTrackTitle(statusText);
							}

					refreshSpinnerOn = savedInstanceState.getBoolean("StartProgressWhenActionReady");
					needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
					playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
					}

				Intent launchIntent = getIntent();
				if (launchIntent != null) {

					// AutoPlayTrack from the launch intent counts only on a fresh start, so
					// recreation does not replay the track.
					autoPlayTrack = savedInstanceState == null ? launchIntent.getIntExtra("AutoPlayTrack", -1) : -1;
					fromNotification = launchIntent.getBooleanExtra("fromNotification", false);

				}

				autoPlayOnStart = (savedInstanceState == null && !fromNotification);

				if (!Radio124088_PlaylistManager.isLoading(this)) {

					playlistExpandable = Playlist.isExpandable(this, R.array.Radio124088_track_types, R.array.Radio124088_track_files);

					if (playlistExpandable) {
						needRefreshAction = true;
						// A max age of 0 is passed while track info was showing or being fetched,
						// a day otherwise.
						loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0);
						}
					else {

						// A list that cannot expand is built straight from the four resource
						// arrays and shown, without the manager.
						Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
							expander.name = "Radio124088/radio_playlist_48";

							Playlist.PlaylistExpander pe = expander.fromResources(this, R.array.Radio124088_track_files,
								R.array.Radio124088_track_titles,
                        		R.array.Radio124088_track_descriptions,
								R.array.Radio124088_track_types);

							expander = pe;
							expander.source = Playlist.PlaylistSource.AUTOMATIC;
							expander.shuffleMode = getPlaylistMode();
							expander.repeatMode = Playlist.RepeatMode.OFF;
							expander.ownerClassName = getClass().getName();

							playlist = expander.build();

						updateTrackList();
						}

					}
				else {
					// While the manager is busy, expandability is recomputed only on a fresh
					// start; on recreation the saved values stand.
					if (savedInstanceState == null) {
					this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio124088_track_types, R.array.Radio124088_track_files);

					needRefreshAction = playlistExpandable;
						}

					boolean expanding = Radio124088_PlaylistManager.isExpanding(this);

						if (expanding) {
							showRefreshSpinner();
							}
                	}

        // The volume keys adjust playback volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 takes the colors from the toolbar theme.
        applyThemeColors(-1);
    }

	/**
	 * Dialog 2 shows the track info and dialog 3 a progress spinner while it is fetched;
	 * cancelling dialog 3 stops the fetch only when one is running.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
        Dialog result = null;

		if (id == 2) {
			DialogInterface.OnClickListener onclicklistener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialoginterface, int which)
                {
					showingTrackInfo = false;
                }
            };

             DialogInterface.OnCancelListener oncancellistener = new DialogInterface.OnCancelListener() {

                 @Override
                 public void onCancel(DialogInterface dialoginterface)
                  {
                    showingTrackInfo = false;
                  }
	           };

			// Inflated once and kept in trackInfoView, because the managed dialog is reused and
			// filled again by onPrepareDialog.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder alertdialog$builder = new AlertDialog.Builder(this);
			Dialog dialog = alertdialog$builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, onclicklistener).setOnCancelListener(oncancellistener).create();
			result = dialog;
		}
		else
			if (id == 3) {
				ProgressDialog progressDialog = new ProgressDialog(this);
				result = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialoginterface)
					{
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingInfoItem = null;
							removeDialog(3);
						}
					}
				});
				}
		else {
			result = super.onCreateDialog(id);
		}

		return result;
	}

	/**
	 * Shows share as an action button with its icon, or removes it. The refresh item is kept only
	 * when needRefreshAction holds, and a recorded spinner request is shown then.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.radio_list_options_menu, menu);

			if (showShareOption) {
				MenuItem menuItem = menu.findItem(R.id.share);

				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					if (menuItem != null) {
						menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

						int drawableId = R.drawable.ic_share_black_24dp;
						menuItem.setIcon(drawableId);
					}
				}
			}
			else {
				menu.removeItem(R.id.share);
			}

			if (needRefreshAction) {
				// Stored so showRefreshSpinner can attach the spinner view to it later.
				refreshMenuItem = menu.findItem(R.id.refresh);

 					if (refreshSpinnerOn) {
      					showRefreshSpinner();
          			}
            }
			else {
				refreshMenuItem = null;

				int id = R.id.refresh;

      			menu.removeItem(id);

          }

			boolean defaultResult = true;
				boolean result = super.onCreateOptionsMenu(inflater, menu, defaultResult);

			return result;
	}

	@Override
	public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

	/**
	 * Cancels a running fetch, drops the service reference and stops the blink before the activity
	 * goes.
	 */
	@Override
	public void onDestroy() {
        if (infoTask != null) {
			infoTask.cancel(true);
            infoTask = null;
			}

        pendingInfoItem = null;
        audioService = null;
        blinkRunnable.stop();
        super.onDestroy();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

		switch(item.getItemId()) {
            // Only shows a toast, whatever the state of playback.
            case R.id.goto_current_track:

				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

            // The repeat entries act only when a list exists, and none of them shows a toast.
            case R.id.repeat_mode_off:

				if (this.playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
					}

					break;

            case R.id.repeat_mode_single:

				if (this.playlist != null) {

					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
					}

					break;

            case R.id.repeat_mode_all:

				if (this.playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
					}

					break;

            case R.id.shuffle_mode_on:

					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(shuffleMode, null);

					break;

            case R.id.shuffle_mode_off:

					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(shuffleMode, null);

					break;

            case R.id.stop:

				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					}
					handled = true;
					break;

            // Prefers the service's now-playing text plus a remote URI. With no service track it
            // falls back to the label of the list's current row, and with nothing at all to
            // listening_to with the app name.
            case R.id.share:

				String message = "";
					if (audioService != null && audioService.hasTrack()) {
						String title = audioService.getNowPlayingText();
							if (title != null && title.length() > 0) {
								if (!title.equals(getString(R.string.no_track))) {
										message = getString(R.string.listening_to, new Object[] { title });
									}
							}
						AudioItem audioitem = audioService.getCurrentItem();
							if (audioitem != null && audioitem.isRemote()) {
									if (message.length() > 0) {
										message = (new StringBuilder(String.valueOf(message))).append(" ").toString();
									}
								message = (new StringBuilder(String.valueOf(message)))
										.append(audioitem.uri).toString();
								}
					}
							else if (playlist != null && playlist.getCurrentIndex() != -1) {
							AudioItem audioitem = playlist.getCurrentItem();
								message = buildTrackLabel(audioitem);
					}

					if (message.length() == 0) {
						String appName = AppInfo.getAppName(this, appNameId);
							message = getString(R.string.listening_to, new Object[] {
							appName
							});
						}

					Intent shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, message);

					startActivity(shareIntent);
					handled = true;
					break;

            // The position is saved first, so updateTrackList can scroll back to it once the
            // rebuilt list arrives.
            case R.id.refresh:

					saveListPosition();
					expandPlaylist();
					analyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Refresh", "Radio124088");
					handled = true;
					break;

        }

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
			}

		return handled;
	}

	@Override
	public void onPause() {

		super.onPause();
		// Saves the scroll position on each pause.
		saveListPosition();
		configChanging = false;
	}

	/**
	 * Runs each time a managed dialog is shown. For dialog 2 it fills the info views, showing each
	 * optional block with its heading and divider line only when its text is non-empty. For dialog
	 * 3 it starts the fetch that fits the row: live stream, asset or remote.
	 */
	@Override
	protected void onPrepareDialog(final int dialogId, Dialog dialog) {
	super.onPrepareDialog(dialogId, dialog);
		String title;
		View heading;
		View line;
		TextView text;
		if (dialogId == 2) {
		// Views are filled only while showingTrackInfo is set.
		if (showingTrackInfo && trackInfoView != null) {
		TextView textview = (TextView)trackInfoView.findViewById(R.id.title_text);
		if (textview != null) {
			if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
				title = trackInfoTitle;
			}
		else {
			title = getString(R.string.track_has_no_title);
		}

			textview.setText(title);
		}

		View artistheading = trackInfoView.findViewById(R.id.artist_heading);
		View artistline = trackInfoView.findViewById(R.id.artist_line);
		TextView artisttext = (TextView)trackInfoView.findViewById(R.id.artist_text);
		if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
			if (artistheading != null) {
				artistheading.setVisibility(View.VISIBLE);
			}
			if (artistline != null) {
				artistline.setVisibility(View.VISIBLE);
			}
			if (artisttext != null) {
				artisttext.setText(trackInfoArtist);
				artisttext.setVisibility(View.VISIBLE);
			}
		}
		else {
		if (artistheading != null) {
			artistheading.setVisibility(View.GONE);
		}
		if (artistline != null) {
			artistline.setVisibility(View.GONE);
		}
		if (artisttext != null) {
			artisttext.setVisibility(View.GONE);
		}
	}

		heading = trackInfoView.findViewById(R.id.album_heading);
		line = trackInfoView.findViewById(R.id.album_line);
		text = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
			if (heading != null) {
				heading.setVisibility(View.VISIBLE);
			}
			if (line != null) {
				line.setVisibility(View.VISIBLE);
			}
			if (text != null) {
				text.setText(trackInfoAlbum);
				text.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (heading != null) {
				heading.setVisibility(View.GONE);
			}
			if (line != null) {
				line.setVisibility(View.GONE);
			}
			if (text != null) {
				text.setVisibility(View.GONE);
			}
		}

		heading = trackInfoView.findViewById(R.id.year_heading);
		line = trackInfoView.findViewById(R.id.year_line);
		text = (TextView)trackInfoView.findViewById(R.id.year_text);

		if (trackInfoYear != null && trackInfoYear.length() > 0) {
			if (heading != null) {
				heading.setVisibility(View.VISIBLE);
			}
			if (line != null) {
				line.setVisibility(View.VISIBLE);
			}
			if (text != null) {
				text.setText(trackInfoYear);
				text.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (heading != null) {
				heading.setVisibility(View.GONE);
			}
			if (line != null) {
				line.setVisibility(View.GONE);
			}
			if (text != null) {
				text.setVisibility(View.GONE);
			}
		}

		heading = trackInfoView.findViewById(R.id.shoutcast_heading);
		line = trackInfoView.findViewById(R.id.shoutcast_line);
		text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

		if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
			if (heading != null) {
				heading.setVisibility(View.VISIBLE);
			}
			if (line != null) {
				line.setVisibility(View.VISIBLE);
			}
			if (text != null) {
				text.setText(trackInfoShoutcast);
				text.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (heading != null) {
				heading.setVisibility(View.GONE);
			}
			if (line != null) {
				line.setVisibility(View.GONE);
			}
			if (text != null) {
				text.setVisibility(View.GONE);
			}
		}

		heading = trackInfoView.findViewById(R.id.description_heading);
		line = trackInfoView.findViewById(R.id.description_line);
		text = (TextView)trackInfoView.findViewById(R.id.description_text);

		if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
			if (heading != null) {
				heading.setVisibility(View.VISIBLE);
			}
			if (line != null) {
				line.setVisibility(View.VISIBLE);
			}
			if (text != null) {
				text.setText(trackInfoDescription);
				text.setVisibility(View.VISIBLE);
				// The scroll is posted so it runs after the view has been laid out with the new
				// text.
				final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					scrollView.post(new Runnable() {

							@Override
							public void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
				});
		}
	}
		}
	else {
			if (heading != null) {
				heading.setVisibility(View.GONE);
			}
			if (line != null) {
				line.setVisibility(View.GONE);
			}
			if (text != null) {
				text.setVisibility(View.GONE);
			}
     	}
    }
		} else
    if (dialogId == 3) {
		final AudioItem newItem = pendingInfoItem;

		if (newItem != null) {
			// Live streams are fetched unless their URI equals lastBadHtml; a match shows the row
			// with empty station info at once.
			if (newItem.type.isLiveStream()) {
				if (differsFromLastBad(newItem.uri)) {
					pendingInfoItem = newItem;
					TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {

						@Override
						public void onResult(TrackInfo2 result)
						{
							showTrackInfo(newItem, result);
						}
					};
					// StreamInfoTask reports through showTrackInfo, which posts the dialog work to
					// the handler.
					StreamInfoTask streamTask = new StreamInfoTask(streamListener);
					infoTask = streamTask;
					streamTask.execute(new String[] { newItem.uri });
					return;
				}
				showTrackInfo(newItem, TrackInfo2.empty());
				return;
			}

			pendingInfoItem = newItem;
			// Shared by the asset and remote fetches. A non-empty metadata title wins over the row
			// title, and null album, artist or year fields are later hidden by onPrepareDialog.
			TrackInfoTask.Listener metadataListener = new TrackInfoTask.Listener() {

				@Override
				public void onResult(final TrackInfo2 metadata)
				{
					infoTask = null;
					pendingInfoItem = null;
					if (handler != null) {
						handler.post(new Runnable() {

							@Override
							public void run()
							{
								removeDialog(3);
								trackInfoTitle = metadata != null && metadata.title != null && metadata.title.length() > 0
										? metadata.title : newItem.title;
								trackInfoAlbum = metadata != null ? metadata.album : "";
								trackInfoArtist = metadata != null ? metadata.artist : "";
								trackInfoYear = metadata != null ? metadata.year : "";
								trackInfoShoutcast = "";
								trackInfoDescription = newItem.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(2);
							}
						});
					}
				}
			};

			if (newItem.isAsset()) {
				AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
				infoTask = assetTask;
				try
					{
						String uri = newItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Example: folder radio and uri a.mp3 give radio/a.mp3; a null or empty
						// folder uses the uri alone.
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					}
				catch (IOException ioexception)
					{
						// An asset that cannot be opened still shows the info dialog with the
						// row's own title and description.
						ioexception.printStackTrace();
						infoTask = null;
						pendingInfoItem = null;

						if (handler != null) {
							handler.post(new Runnable() {

								@Override
								public void run()
								{
									showTrackInfo(newItem, null);
								}
							});
						}
						return;
					}
			}

			RemoteInfoTask remoteTask = new RemoteInfoTask(metadataListener);
			infoTask = remoteTask;
			remoteTask.execute(new String[] { newItem.uri });
			return;
		}

		// With no row to fetch, the progress dialog is only closed.
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run()
				{
					removeDialog(3);
				}
			});
		}
	}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the ringtone types from requestRingtonePermission. The pending
	 * request is cleared whatever the code or the answer.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[])
    {
        switch(requestCode)
        {
        case 1:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtoneFromItem(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtoneFromItem(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtoneFromItem(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestType = -1;
        pendingTrackPosition = -1;
    }

	/**
	 * Coming back with an expandable list re-requests it according to the manager's last status:
	 * EXPANDED expands again, SAVED reloads a copy up to a day old, and any other status does
	 * nothing.
	 */
	@Override
	protected void onRestart() {
        super.onRestart();

		if (playlistExpandable) {
      		AdManager.reset();
				PlaylistStatus playliststatus = Radio124088_PlaylistManager.getStatus(this);
			if (playliststatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else
			if (playliststatus == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
        }
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

    }

	@Override
	public void onResume()
    {
    	super.onResume();
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears the flag again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

	@Override
	public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is saved only while the info dialog shows; otherwise no entry is
		// written and onCreate's default of 0 applies.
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

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerOn);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

	/**
	 * Binds the audio service unless it is bound or a bind is pending, binds the cache service
	 * unless it is bound, and registers the three receivers. The final refreshPlaybackState does
	 * nothing until a service reference exists.
	 */
	@Override
	public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindPending) {
			bindPending = true;
			// The START intent carries player type 3, the same value this screen gives the service
			// elsewhere.
			Intent intent = new Intent("com.mivorio.dev278432.app473381.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			if (!cacheBound) {
				bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
			}

			if (audioStateReceiver == null) {
				IntentFilter intentfilter = new IntentFilter("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED");

				intentfilter.addAction("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED");
				intentfilter.addAction("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED");
				intentfilter.addAction("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED");
				intentfilter.addAction("com.mivorio.dev278432.app473381.broadcast.ERROR");

				intentfilter.addCategory("android.intent.category.DEFAULT");

				audioStateReceiver = new AudioServiceReceiver();

				if (audioStateReceiver != null) {
				broadcastManager.registerReceiver(audioStateReceiver, intentfilter);
				}
			}

			if (ringtoneReceiver == null) {
			IntentFilter intentfilter = new IntentFilter("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET");

				intentfilter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR");
				intentfilter.addCategory("android.intent.category.DEFAULT");

				ringtoneReceiver = new SetRingtoneReceiver();

				if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentfilter);
				}
			}

			if (playlistReceiver == null) {
			IntentFilter intentfilter = new IntentFilter("com.mivorio.dev278432.app473381.Radio124088.PlaylistManager.broadcast.PLAYLIST_LOADED");
				intentfilter.addAction("com.mivorio.dev278432.app473381.Radio124088.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				intentfilter.addAction("com.mivorio.dev278432.app473381.Radio124088.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intentfilter.addAction("com.mivorio.dev278432.app473381.Radio124088.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				intentfilter.addAction("com.mivorio.dev278432.app473381.Radio124088.PlaylistManager.broadcast.ERROR");

				intentfilter.addCategory("android.intent.category.DEFAULT");
				playlistReceiver = new PlaylistManagerReceiver();

					if (playlistReceiver != null) {
					broadcastManager.registerReceiver(playlistReceiver, intentfilter);
					}
        	}

        refreshPlaybackState();
    }

	/**
	 * Saves an expandable list unless the manager is busy, cancels the cache task, unbinds both
	 * services, unregisters the receivers and stops the progress chain.
	 */
	@Override
	public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio124088_PlaylistManager.isBusy(this)) {

			savePlaylist();
        }

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// bindPending is cleared only here, so a later onStart can bind again.
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioStateReceiver != null) {
			broadcastManager.unregisterReceiver(audioStateReceiver);
			audioStateReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The chain may be posted on either view, so it is removed from both.
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressRunnable);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressRunnable);
		}

		// Cached views are dropped, so the next start looks them up again and refreshPlaybackState
		// rewrites the title.
		trackTitleView = null;
		seekBar = null;

		hideRefreshSpinner();
    }

	/**
	 * A toolbar color of -1 leaves the controls background as it is. The accent is applied either
	 * way, and -1 there also means the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {

		if (toolbarColor != -1) {

			toolbarSwatch = toolbarColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

				if (layout != null) {
					layout.setBackgroundColor(toolbarSwatch);
					}
			}

		applyThemeColors(accentColor);
	}

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

}
