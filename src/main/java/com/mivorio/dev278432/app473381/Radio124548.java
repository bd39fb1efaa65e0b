/*
 * Shows a playlist of audio tracks and streams and drives playback through AudioService and
 * caching through AudioCacheService, both bound in onStart and released in onStop, mostly by
 * sending startService intents. The list is built in onCreate from string-array resources or
 * loaded and expanded by Radio124548_PlaylistManager, whose replies reach PlaylistManagerReceiver,
 * which adopts the manager's shared playlist and syncs it into the service. AudioServiceReceiver
 * updates title, time, seek bar and buttons only while the service holds this playlist. Row
 * context menus offer track info dialogs fed by background tasks, sharing, cache actions and a
 * permission chain for setting sounds.
 */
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

/**
 * Acts as click listener for the play, pause and stop buttons wired in onCreate, and as both
 * adapter callbacks, so row taps reach onItemClick and long presses reach onCreateItemContextMenu,
 * whose choices come back through onContextItemSelected.
 */
public class Radio124548 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener {

	private static boolean startupPending = true;
	/**
	 * Shared by every instance of this activity; isParentReachable passes it this activity and the
	 * key "material".
	 */
	private static MivorioActivity.ParentChecker parentLookup = new MivorioActivity.ParentChecker();

	// PRIVATE PROPERTIES
	private AudioServiceReceiver audioStateReceiver;
	/**
	 * Each receiver field is non-null only while registered with broadcastManager: onStart creates
	 * and registers it when null, and onStop unregisters it and sets it back to null, so a second
	 * onStart never registers twice.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Obtained in onCreate; every receiver here is registered through this local manager, so only
	 * broadcasts sent in-process through LocalBroadcastManager reach them.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Foreground tint for the control icons and the title and time text; applyToolbarColors
	 * overwrites it, and secondaryColor is recomputed from it on each call.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	/**
	 * -1 means not looked up yet; onCreate fills it from AppInfo, and both share paths pass it to
	 * AppInfo.getAppName for the fallback share text.
	 */
	int appNameId = -1;

	/**
	 * audioServiceBinding is raised before bindService and audioServiceBound once the connection
	 * arrives; onStart binds only when both are false, so repeated starts do not stack bindings,
	 * and onStop clears both after unbinding.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;
	/**
	 * Set only by the cache connection callback and cleared in onStop or on disconnect; onStop
	 * unbinds only while it is true.
	 */
	private boolean cacheServiceBound;
	/**
	 * Held so onStop can cancel a running cache reconciliation.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * The list this screen shows. It can be replaced by the service's own instance on connect or
	 * by the manager's shared playlist after a load or expand, so the code compares lists with
	 * isSameAs rather than by reference.
	 */
	private Playlist playlist;
	/**
	 * cacheService and audioService stay null until their connections deliver them; nearly every
	 * action checks them and then falls back to an intent or does nothing.
	 */
	private AudioCacheService cacheService;
	private AudioHolder cacheConnection;
	private AudioService audioService;

	/**
	 * Last text passed to setTrackTitle; saved in the bundle and compared with the no_track string
	 * to decide whether a stop should blank the title.
	 */
	private String statusText;
	/**
	 * One toast reused by showToast, so a quick series of mode changes replaces the shown text
	 * instead of queueing several toasts.
	 */
	private Toast statusToast = null;

	/**
	 * Records that the refresh spinner was asked for before refreshMenuItem existed;
	 * onCreateOptionsMenu starts it once the item is found, and the flag is saved across
	 * recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set true when the playlist can
	 * be expanded from its sources.
	 */
	private boolean refreshActionNeeded;
	/**
	 * Found in onCreateOptionsMenu and set to null when the refresh item is removed;
	 * showRefreshProgress and hideRefreshProgress swap its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Whether Playlist.isExpandable reports the track arrays as expandable. It switches between
	 * building the list in place and going through the playlist manager, and gates saving in
	 * onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private SeekBar seekBar;
	private TextView currentTimeView;

	/**
	 * Only these declarations assign the menu flags, so the context menu gets the share item but
	 * not the ringtone, notification or alarm items, and onContextItemSelected ignores groups 1 to
	 * 3 while their flag is false.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	/**
	 * When true the share options item is pinned to the action bar with its icon; when false
	 * onCreateOptionsMenu removes it.
	 */
	private boolean shareButtonEnabled = true;

	/**
	 * Fields for the track info dialog (id 2). Fetch results fill them, onPrepareDialog reads
	 * them, and onSaveInstanceState saves them so the dialog can be refilled after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while dialog 2 is meant to be on screen; cleared by its OK button and by cancelling it.
	 */
	boolean showingTrackInfo;
	/**
	 * Item whose info is being fetched behind progress dialog 3; onPrepareDialog starts the fetch
	 * for it, and it is saved as a parcelable so onCreate can treat the restore as a resumed
	 * fetch.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running info task, kept so cancelling dialog 3 or destroying the activity can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URI of a stream whose info lookup last returned nothing; isNewHtml skips a fresh lookup for
	 * that URI. Marked volatile, so a write from the stream info listener is visible to later
	 * reads in isNewHtml.
	 */
	volatile String lastBadHtml;

	/**
	 * Content view of dialog 2, created once in onCreateDialog and searched by onPrepareDialog and
	 * onSaveInstanceState.
	 */
	private View trackInfoView;

	/**
	 * autoPlayOnStart is true only on a fresh launch not from a notification; autoPlayTrackIndex
	 * carries an explicit track from the launch intent, -1 for none. Whichever of
	 * onServiceConnected and refreshPlaylistView first sees both a playlist and the service
	 * consumes and resets them.
	 */
	private boolean autoPlayOnStart;
	private int autoPlayTrackIndex = -1;

	/**
	 * Set up in onCreate; the adapter is attached later by refreshPlaylistView.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Bound to the looper of the thread that constructs the activity; fetch callbacks post their
	 * dialog changes through it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation recorded at the end of onCreate; -1 until then.
	 */
	private int lastRotation = -1;
	/**
	 * Set when the system asks to retain state across a configuration change and cleared again in
	 * onPause.
	 */
	private boolean retainedForConfigChange;
	private TextView trackTitleView;
	/**
	 * Permission flow state for a ringtone, notification or alarm request: the request code and
	 * track index waiting on write-settings or storage access, -1 when nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Read from PodcastPreferences in onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Toolbar background color from the palette swatch, also applied to the music controls bar.
	 */
	private int toolbarColor;

	/**
	 * paletteColor -1 asks for the toolbar theme's primary color; when the theme attribute is
	 * absent primaryColor keeps its previous value. For example, onCreate calls this with -1, so
	 * without a toolbar_theme the initial primaryColor stays until onToolbarSwatchReady sends a
	 * real color. Each view is looked up and skipped when absent.
	 */
	private void applyToolbarColors(int paletteColor) {
		if (paletteColor == -1) {
			// Use the default color of the toolbar theme, if there is one
			int primaryColorId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (primaryColorId != 0) {
				paletteColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, primaryColorId));
				primaryColor = paletteColor;
			}
		} else {
			primaryColor = paletteColor;
		}

		// Compute the secondary color
		secondaryColor = primaryColor;
		// The theme is resolved again because the first lookup only runs when paletteColor is -1;
		// the secondary color is derived from whichever primaryColor is now in force.
		int primaryColorId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (primaryColorId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, primaryColorId), primaryColor);
		}

		// Play, pause and stop icons are tinted with SRC_IN, so only their shape survives and
		// takes the primary color.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView!= null) {
			textView.setTextColor(primaryColor);
		}

		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		// Title and type reported to analytics for this screen.
		return getString(R.string.Radio124548_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	// Return true if we want to handle the window color
	// via our coloring mechanism.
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
		// Delegates to the shared parentLookup with this activity and the key "material".
		return parentLookup.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		// Return true here to have a toolbar
		return true;
	}

	/**
	 * Null or empty messages show nothing; the toast is built once and afterwards only has its
	 * text replaced.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	/**
	 * Named preference file holding REPEAT_MODE and PLAYLIST_MODE; separate from getPreferences,
	 * which holds this activity's list position and player state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				"com.mivorio.dev278432.app473381.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Precedence: the activity's playlist, then the bound service, then SEQUENTIAL. In onCreate of
	 * a new instance neither exists yet, so the first built playlist gets SEQUENTIAL.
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

	/**
	 * Always OFF, so the playlist receiver sets repeat OFF on every loaded or expanded playlist.
	 */
	private static Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// PERMISSION_REQUEST_RESULT_CODE is the return from the system write-settings screen.
		// Once settings can be written, the pending ringtone request resumes with the storage
		// permission step. Otherwise it is dropped.
		if (requestCode == PERMISSION_REQUEST_RESULT_CODE) {
			// The result code from the settings screen is not consulted; canWriteSettings is asked
			// again, and the pending request continues only if both its code and track index are
			// still set.
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
					requestStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Add custom back/up behavior here
		super.onBackPressed();
	}

	/**
	 * Dispatches on view id. Play, pause and stop need the service and do nothing until it is
	 * connected. Previous and next go to the service when it already holds this playlist;
	 * otherwise they move the local playlist's index and redraw, or toast when there is no
	 * playlist.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					// Handing over the playlist first makes the TRACK_INDEX extra refer to this
					// list; with no playlist the index sent is 0.
					audioService.setPlaylist(playlist);
					// Player type 3 is set on the service and repeated in the intent extra,
					// matching every other play path in this activity.
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX",
							trackIndex);
					intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE",
							3);
					startService(intent);
					Analytics.logEvent("Radio", "Play", "Radio124548");
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getStopAction(), null, this, audioService
							.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				if (isPlaylistInService()) {
					Intent intent = new Intent(
							audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			} else if (viewId == R.id.next) {
				if (isPlaylistInService()) {
					Intent intent = new Intent(
							audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
				// SEQUENTIAL.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF
				// when there is no playlist; each step shows its own toast.
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(
								Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					}
					default:
						break;
				}
			}
		}
	}

	@Override
	public void onItemClick(int index) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		Analytics.logEvent("Radio", "Play", "Radio124548");
	}

	/**
	 * Group ids encode the action and item ids the track index, decoded by onContextItemSelected:
	 * 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share, 12 download, 19 delete from
	 * cache. An invalid index adds nothing.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if ((playlist != null) && (playlist.isValidIndex(index))) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				// A valid index with no item still gets a header and the share entry, but no track
				// info or cache entries.
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also requires hasTelephony, matching the check setAsRingtone
			// makes before setting a ringtone.
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
			}
			// The offline cache's items for a file that can be downloaded
			if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
				// Cache entries are offered only for downloadable items that are not live streams.
				// Delete appears when the bound cache service reports the URI cached; with no
				// cache service bound, download is always offered.
				if ((cacheService != null) && cacheService.isCached(item.uri)) {
					menu.add(19, index, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
				} else {
					menu.add(12, index, Menu.NONE, R.string.audio_context_menu_download);
				}
			}
		}
	}

	/**
	 * Item id is the track index and group id the action. Handled groups return true even when a
	 * guard makes them do nothing; item id -1 and unknown groups go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean changed = false;
		int index = item.getItemId();
		if (index != -1) {
			int category = item.getGroupId();
			switch (category) {
				case 1: {
					// Ringtone, notification and alarm share one flow: without write-settings
					// access the user is first sent to the system screen, and
					// requestStoragePermission runs once that returns through onActivityResult.
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(RINGTONE_REQUEST_CODE, index);
						} else {
							requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, index);
						}
					}
					break;
				}
				case 2: {
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(NOTIFICATION_REQUEST_CODE, index);
						} else {
							requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, index);
						}
					}
					break;
				}
				case 3: {
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(ALARM_REQUEST_CODE, index);
						} else {
							requestWriteSettingsPermission(ALARM_REQUEST_CODE, index);
						}
					}
					break;
				}
				case 4: {
					if (shareMenuEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								// The share text comes from buildNowPlayingText; an empty result
								// falls back to the listening_to string with the app name.
								String shareText = buildNowPlayingText(audioItem);
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to,
											AppInfo.getAppName(this, appNameId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}
				case 6: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// Only stores the item and opens progress dialog 3; onPrepareDialog
							// starts the actual fetch for pendingTrackInfoItem.
							pendingTrackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;
				}
				case 11: {
					// Downloads a track and plays it when done. A play intent with the track
					// index, player type 3, playlist id, manager prefix and title is wrapped in a
					// PendingIntent, together with a nested PendingIntent that loads the playlist
					// file in case the list is not loaded when it fires.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
							// Get the cached version
							int requestCode = RequestCodes.next();
							Playlist localPlaylist = playlist;
							String title = audioItem.title;

							Intent autoplay = new Intent("com.mivorio.dev278432.app473381.audio.action.PLAY", null,
									this, AudioService.class);
							autoplay.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", index);
							autoplay.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
							if (localPlaylist != null) {
								autoplay.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID", localPlaylist.id);
							}
							autoplay.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX",
									Radio124548_PlaylistManager.getPrefix());
							if ((title != null) && (!title.isEmpty())) {
								autoplay.putExtra("com.mivorio.dev278432.app473381.extra.TITLE", title);
							}
							// Add the intent to load the playlist if it's not loaded yet
							Intent loader = Radio124548_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
							autoplay.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loader, 0));
							// Two request codes from RequestCodes.next keep the play and loader
							// PendingIntents apart.
							PendingIntent intentToPlay = PendingIntent.getService(this, requestCode, autoplay, 0);
							if (intentToPlay != null) {
								// A bound cache service takes the PendingIntent directly;
								// otherwise the same request goes out as a DOWNLOAD intent with
								// AUTOPLAY true and the PendingIntent as an extra.
								if (cacheService != null) {
									cacheService.startDownload(audioItem.uri, false, true, intentToPlay);
								} else {
									Intent service = new Intent(
											"com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(),
											AudioCacheService.class);
									service.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
									service.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
									service.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT", intentToPlay);
									startService(service);
								}
								Analytics.logEvent("Radio", "Play", "Radio124548");
							} else { // No pending intent could be created
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				case 12: {
					// Plain download with no autoplay, through the bound service or a DOWNLOAD
					// intent with AUTOPLAY false.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri);
							} else {
								Intent service = new Intent(
										"com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(),
										AudioCacheService.class);
								service.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
								service.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", false);
								startService(service);
							}
						}
					}
					break;
				}
				case 13: {
					// Cancelling needs the bound cache service; without it this choice does
					// nothing.
					if (playlist != null) {
						if (cacheService != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								cacheService.cancelDownload(audioItem.uri);
							}
						}
					}
					break;
				}
				case 18: {
					// isSelected means this row is the service's current track of the same list.
					// That track is stopped and its saved progress reset; other rows only get
					// progress reset, which needs the cache service. The list redraws only when
					// something changed.
					if (audioService != null && playlist != null) {
						boolean isSelected = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
						if (isSelected) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							changed = true;
							if (cacheService != null) {
								cacheService.setItemProgress(playlist.getUri(index), 0);
							}
						} else if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(index), 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 17: {
					// Stop (17) and pause (16) act only on the row that is the service's current
					// track, with autoplay turned off first.
					if (audioService != null && playlist != null) {
						boolean isSelected = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
						if (isSelected) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(
									audioService.getStopAction(), null, this,
									audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case 16: {
					if (audioService != null && playlist != null) {
						boolean isSelected = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
						if (isSelected) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(
									audioService.getPauseAction(), null, this,
									audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				// Groups 14 and 15 both play the row, the same as a tap.
				case 14:
				case 15: {
					playTrack(index);
					Analytics.logEvent("Radio", "Play", "Radio124548");
					break;
				}
				case 19: {
					// Removes the item from the cache, through the bound service or a DELETE
					// intent.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteFromCache(audioItem.uri);
							} else {
								Intent service = new Intent(
										"com.mivorio.dev278432.app473381.AudioCache.action.DELETE", null,
										getApplicationContext(),
										AudioCacheService.class);
								service.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
								startService(service);
							}
						}
					}
					break;
				}
				default: {
					return super.onContextItemSelected(item);
				}
			}
		} else {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Order matters: the controls stub is inflated before the buttons are looked up, saved state
	 * is read before the playlist branch so its flags set the reload age, and colors are applied
	 * last once the tinted views exist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio124548_activity_title);
		boolean resume = false;

		// The stub is swapped for the radio controls layout; NO_ID lets the inflated view keep the
		// id from that layout. A null result hides the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up once per instance and wired to onClick.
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
		// Fixed size and a linear layout; the adapter is attached later by refreshPlaylistView.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = AppInfo.getAppNameId(this);
		}

		// resume is true when a track info fetch was in progress, so the playlist reload below
		// uses age 0, as for a restored dialog.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			resume = (pendingTrackInfoItem != null);

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restoring the title through setTrackTitle also caches trackTitleView.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// Detect if the progress wheel was spinning when the action bar was destroyed because
			// the config was changed, so we can start it again when the action bar is created.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent launchIntent = getIntent();
		boolean fromNotification = false;
		if (launchIntent != null) {
			// The explicit track is honoured only on a fresh launch; a notification launch still
			// passes it, but cancels the default play of track 0 through autoPlayOnStart.
			autoPlayTrackIndex = savedInstanceState == null ? launchIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayOnStart = ((savedInstanceState == null) && (!fromNotification));

		// With the playlist manager idle, an expandable list is loaded through it and a fixed list
		// is built here from the resource arrays. When the manager is already loading or
		// expanding, only the flags are recomputed on a fresh start and the spinner shown if
		// expanding; the result then arrives through the playlist receiver.
		if (!Radio124548_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio124548_track_types,
				R.array.Radio124548_track_files);
			if (playlistExpandable) {
				// Indicate we'll have something to load, so the menu can be updated later
				refreshActionNeeded = true;
				// Try to load a cached playlist
				// If we just loaded things from saved state, don't force a reload of the list
				long triggerAge = ((!showingTrackInfo) && (!resume) ? ONE_DAY : 0);
				loadPlaylist(triggerAge);
			} else {
				// Built from the four resource arrays under the name also used by expandPlaylist,
				// with AUTOMATIC source, repeat OFF and this class as owner.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio124548/radio_playlist_62";
				expander = expander
						.fromResources(this, R.array.Radio124548_track_files, R.array.Radio124548_track_titles,
								R.array.Radio124548_track_descriptions,
								R.array.Radio124548_track_types);

				// Use the playlist object to hand off important settings (source, shuffle mode, repeat mode)
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				// refreshPlaylistView attaches the adapter; the service is not bound yet in
				// onCreate, so its autoplay branch waits for onServiceConnected.
				playlist = expander.build();

				refreshPlaylistView();
			}
		} else {
			// We're re-attaching to a service that is loading the playlist or expanding it
			if (savedInstanceState == null) {
				// The Refresh button is needed if the playlist can be expanded
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio124548_track_types,
						R.array.Radio124548_track_files);
				refreshActionNeeded = playlistExpandable;
			}
			if (Radio124548_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

		// Create a ContentLayout Ad
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Current rotation stored in lastRotation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 applies the theme color until the palette swatch arrives.
		applyToolbarColors(-1);
	}

	/**
	 * Share is pinned to the action bar when enabled. The refresh item is kept only when a reload
	 * is possible; once it exists, a spinner requested earlier through startProgressWhenReady is
	 * started.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean ret = false;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareButtonEnabled) {
			MenuItem shareMenu = menu.findItem(R.id.share);
			if (shareMenu != null) {
				shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenu != null) {
					shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenu.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		if (refreshActionNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		ret = super.onCreateOptionsMenu(inflater, menu, true); // insert dynamic submenus here

		return ret;
	}

	/**
	 * Dialog 2 shows track info in a view kept in trackInfoView for onPrepareDialog; OK and cancel
	 * both clear showingTrackInfo so it is not reopened after recreation. Dialog 3 is an
	 * indeterminate progress shown while info is fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();

				break;
			}
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Cancelling stops the fetch and removes dialog 3 so the next
								// request builds it afresh; with no task running it is only
								// dismissed.
								if (trackInfoTask != null) {
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									pendingTrackInfoItem = null;
									removeDialog(3);
								}
							}
						});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
			}

		}
		return dialog;
	}

	/**
	 * The content ad is requested again when the base class signals a delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any info fetch, drops the service reference and stops the blinker before the base
	 * teardown.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService =null;
		titleBlinker.stop();
		super.onDestroy();
	}

	/**
	 * Returns true for handled items; shuffle items and unmatched ids also go to the base class
	 * because ret stays false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		int id = item.getItemId();

		switch (id) {
			case R.id.refresh: {
				// The scroll position is saved first so the refreshed list can reopen at it.
				saveListState();
				expandPlaylist();
				Analytics.logEvent("Radio",
						"Refresh", "Radio124548");
				ret = true;
				break;
			}
			case R.id.repeat_mode_off: {
				// Repeat items need a playlist; shuffle items work without one and still store the
				// mode.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					ret = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					ret = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					ret = true;
				}
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getStopAction(), null, this, audioService
							.getClass());
					startService(intent);
				}
				ret = true;
				break;
			}

			// Share text comes from the service's now-playing text when it holds a track, with the
			// URI appended for remote items; otherwise from the local current item; and last from
			// the app name. Example: title T on a remote item U gives listening_to(T), a space,
			// then U.
			case R.id.share: {
				String shareText = "";
				if ((audioService != null) && (audioService.hasTrack())) {
					String title = audioService.getNowPlayingText();
					// The no_track placeholder is never shared as a title.
					if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
						shareText = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && (currentItem.isRemote())) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					shareText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				ret = true;
				break;
			}

			case R.id.goto_current_track: {
				ret = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
		}
		if (!ret) {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	/**
	 * The list position and player state are saved on every pause, and the configuration-change
	 * flag is reset.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		// Clear the config-change flag
		retainedForConfigChange = false;
	}

	/**
	 * Refills dialog 2 from the trackInfo fields each time it is shown, and starts the fetch each
	 * time dialog 3 is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Each optional field hides its heading, divider line and text together when empty, so
			// the dialog shows no blank rows.
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty or null title shows track_has_no_title.
					textView.setText((((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title)));
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// Scrolling is posted so it runs after the description is laid out,
						// restoring the saved trackInfoScrollY.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Copied into a final local so the listeners can use it after pendingTrackInfoItem is
			// cleared.
			final AudioItem item = pendingTrackInfoItem;
			// Live streams use StreamInfoTask; other items use AssetInfoTask for assets and
			// RemoteInfoTask otherwise. Each path ends by removing dialog 3 through the handler,
			// then opening dialog 2 or showing an error toast.
			if (pendingTrackInfoItem != null) {
				// Handle Live Streams
				if (item.type.isLiveStream()) {
					// A URI that failed before is not fetched again: showTrackInfo with the shared
					// empty info shows only the item's title and description.
					if (isNewHtml(item.uri)) {
						pendingTrackInfoItem = item;
						StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
							@Override
							public void onResult(TrackInfo2 info) {
								if (info != null) {
									showTrackInfo(item, info);
								} else {
									// Recording the failure makes the next request for this stream
									// skip the lookup.
									lastBadHtml = item.uri;
									trackInfoTask = null;
									pendingTrackInfoItem = null;
									if (handler != null) {
										handler.post(new Runnable() {
											@Override
											public void run() {
												removeDialog(3);
												Toast.makeText(Radio124548.this, R.string.error_getting_track_info,
														Toast.LENGTH_LONG).show();
											}
										});
									}
								}
							}
						};
						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, TrackInfo2.empty());
					}

					// Handle local files
				} else {
					pendingTrackInfoItem = item;
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
						@Override
						public void onResult(final TrackInfo2 info) {
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										if (info != null) {
											// Local results fill title, album, artist and year;
											// the shoutcast block is emptied, the description
											// comes from the item and the scroll starts at the
											// top.
											trackInfoTitle = info.title;
											trackInfoAlbum = info.album;
											trackInfoArtist = info.artist;
											trackInfoYear = info.year;
											trackInfoShoutcast = "";
											trackInfoDescription = item.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										} else {
											Toast.makeText(Radio124548.this, R.string.error_getting_track_info,
													Toast.LENGTH_LONG).show();
										}
									}
								});
							}
						}
					};
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;

						try {
							String relativePath = item.uri;
							// Asset paths are relative to the playlist folder. Example: folder
							// music and URI a.mp3 open music/a.mp3; a null or empty folder leaves
							// the URI as it is.
							if ((playlist != null) && (playlist.folder != null) && (!"".equals(playlist.folder))) {
								relativePath = playlist.folder + "/" + relativePath;
							}
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(relativePath)});
						} catch (IOException ex) {
							// If the asset cannot be opened, the fetch state is cleared and the
							// same dialog removal and error toast are posted as for a failed
							// fetch.
							ex.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										Toast.makeText(Radio124548.this, R.string.error_getting_track_info,
												Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						RemoteInfoTask task = new RemoteInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else {
				if (handler != null) {
					// The user clicked again before we had a chance to initialize the dialog
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A grant sets the pending track as the sound type that matches the request code; a denial
	 * does nothing. Pending state is cleared afterwards in every case, including codes passed to
	 * the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_REQUEST_CODE:
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case NOTIFICATION_REQUEST_CODE:
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case ALARM_REQUEST_CODE:
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Only an expandable playlist is refreshed on restart: an EXPANDED status triggers a new
	 * expand, and a SAVED one is loaded again with ONE_DAY as max age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Radio124548_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(ONE_DAY);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the activity is being recreated for a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys match the reads in onCreate, so renaming one side loses that value after recreation.
	 * The scroll offset is saved only while dialog 2 is showing; otherwise onCreate falls back to
	 * 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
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

		// Make a note now if the progress bar should be spinning
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Save the status message
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio and cache services and registers the three receivers. The closing display
	 * update does nothing while audioService is still null, as on the first start;
	 * onServiceConnected calls it again.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		if (!audioServiceBound && !audioServiceBinding) {
			// Raised before binding so a second onStart before the connection does not bind again.
			// The START intent carries player type 3.
			audioServiceBinding = true;
			Intent intent = new Intent("com.mivorio.dev278432.app473381.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE",
					3);
			bindService(intent,
					audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Start listening for state changes from the audio service
		if (audioStateReceiver == null) {
			// State, now-playing text, position, track and error broadcasts from the audio service
			// reach AudioServiceReceiver.
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev278432.app473381.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioStateReceiver = new AudioServiceReceiver();
			if (audioStateReceiver != null) {
				broadcastManager.registerReceiver(audioStateReceiver, filter);
			}
		}

		// RINGTONE_SET and ERROR broadcasts from the ringtone service reach SetRingtoneReceiver.
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Loaded, not-loaded, saved, expanded and error broadcasts from the playlist manager reach
		// PlaylistManagerReceiver.
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev278432.app473381.Radio124548.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev278432.app473381.Radio124548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev278432.app473381.Radio124548.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev278432.app473381.Radio124548.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev278432.app473381.Radio124548.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updateProgressDisplay();
	}

	/**
	 * An expandable playlist is saved here unless the manager is already saving or expanding. Then
	 * the cache task is cancelled, both services unbound, the receivers unregistered and the
	 * progress updater removed from both views it may be posted on.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Radio124548_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		// Unregister from state changes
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

		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}

		// Dropping the cached views makes the next setTrackTitle look the title view up again and
		// lets updateProgressDisplay reset the title after a restart.
		trackTitleView = null;
		seekBar = null;

		// The spinner is hidden and its pending flag cleared.
		hideRefreshProgress();
	}

	/**
	 * A background of -1 leaves the colors unchanged; the foreground always goes to
	 * applyToolbarColors, where -1 means the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarBackgroundColor, int toolbarForegroundColor) {
		if (toolbarBackgroundColor != -1) {
			toolbarColor = toolbarBackgroundColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(toolbarForegroundColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/* INNER CLASSES */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The task reconciles cache entries for the activity's playlist: file checks on disk,
         * queued downloads started on Wi-Fi, and play states matched to the service. It reads
         * everything through this activity field and returns whether any entry changed, after
         * which onPostExecute redraws the list.
         */
        Radio124548 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Boolean result read by onPostExecute.
            Boolean changed = Boolean.valueOf(false);
            Playlist currentPlaylist = activity.playlist;
            if ((currentPlaylist != null) && (activity.cacheService != null)) {
                // Storage and Wi-Fi state are read once per run rather than per item.
                boolean storageMounted = isExternalStorageMounted();
                boolean isOnWiFi = NetworkState.isWifi();
                if (activity.audioService != null) {
                    // playingItem is the service's current item only when the service holds this
                    // list; otherwise AudioItem.empty() is what each row is compared against.
                    boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingItem;
                    if (isCurrent) {
                        playingItem = activity.audioService.getCurrentItem();
                    } else {
                        playingItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Cancellation is checked before each item.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isPlaying = item.isSameAs(playingItem);
                            if (activity.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // A persistent entry loses its flag when storage is not mounted or
                                // its file is gone.
                                if (cacheItem.cached) {
                                    // The file counts as available only with storage mounted and a
                                    // non-empty file name whose path exists.
                                    boolean available = ((storageMounted && (activity.cacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.cacheService.getFilePath(cacheItem.fileName))
                                                    .exists())) ? true : false);
                                    if (!available) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = Boolean.valueOf(true);
                                    }
                                } else {
                                    // An uncached entry in DOWNLOADED state gains the flag when
                                    // its file exists, or drops to NONE when it does not; either
                                    // way the result is marked changed.
                                    CacheItem.CacheState state = cacheItem.state;
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean available = ((storageMounted && (activity.cacheService != null) &&
                                                (cacheItem.fileName != null) &&
                                                (cacheItem.fileName.length() > 0) &&
                                                (new File(activity.cacheService.getFilePath(cacheItem.fileName))
                                                        .exists())) ? true : false);
                                        if (available) {
                                            activity.cacheService.setItemFlag(url, true);
                                        } else {
                                            activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        changed = Boolean.valueOf(true);
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED downloads start only on Wi-Fi and only for downloadable
                                // non-stream items. A PLAYING or STREAMING entry that is not the
                                // service's current item becomes STOPPED.
                                if (isOnWiFi && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if (!isCurrent || !isPlaying) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = Boolean.valueOf(true);
                                    }
                                }
                            }
                            // The current item mirrors the service: playing gives STREAMING or
                            // PLAYING by source, paused gives PAUSED, and a stopped service leaves
                            // the entry as it is.
                            if (isCurrent && isPlaying) {
                                CacheItem.CacheState newState = null;
                                boolean playing = false;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                    playing = true;
                                } else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                    playing = true;
                                }
                                if (playing) {
                                    activity.cacheService.setItemStatus(url, newState);
                                    changed = Boolean.valueOf(true);
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the on-disk checks run.
                    int i = 0;
                    int count = activity.playlist.size();
                    while (i < count) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    boolean available = ((storageMounted && (activity.cacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.cacheService.getFilePath(cacheItem.fileName))
                                                    .exists())) ? true : false);
                                    if (!available) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = Boolean.valueOf(true);
                                    }
                                } else {
                                    CacheItem.CacheState state = cacheItem.state;
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean available = ((storageMounted && (activity.cacheService != null) &&
                                                (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                                (new File(activity.cacheService.getFilePath(cacheItem.fileName))
                                                        .exists())) ? true : false);
                                        if (available) {
                                            activity.cacheService.setItemFlag(url, true);
                                        } else {
                                            activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        changed = Boolean.valueOf(true);
                                    }
                                }
                            }
                        }
                        i++;
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only when not cancelled, something changed and the list view exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed.booleanValue() && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Takes the service from the binder. A service with no or an empty playlist is given this one;
     * one holding the same list has its instance adopted and pushed to the adapter; a different
     * list is left in place. Autoplay then follows.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			audioServiceBound = true;
            updateProgressDisplay();
            // A paused service on this list starts the blinking time display.
            if ((audioService != null) && isPlaylistInService() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }
			if ((playlist != null) && (audioService != null)) {
				// Got non-null access to both playlists, if necessary, force the audio service to use this list
				Playlist theirs = audioService.getPlaylist();
				if ((theirs == null) || (theirs.size() == 0)) {
					// Just give them the full playlist, and allow them to create the media player
					audioService.setPlaylist(playlist);
					// Make sure the player type is correct
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(theirs)) {
					playlist = theirs;
					// Make sure the player type is correct
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					// Make sure the adapter is using the service's version of the playlist, in case
					// something got out of sync.
					PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
					if (adapter != null) {
						adapter.setPlaylist(theirs);
					}
				}
				// An explicit track from the launch intent wins over the default auto-play of
				// track 0. Both are cleared so a reconnect does not start playback again.
				// Auto-play never interrupts active playback. It runs when the service is idle, or
				// paused on a different list.
				boolean idle = audioService.isStopped() || (audioService.isPaused() && (!isPlaylistInService()));
				if (autoPlayTrackIndex >= 0) {
					if (idle) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					if (idle) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; audioService keeps its last reference.
			audioServiceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // After binding, the cache service is switched to the file audio_cache.dat and given
            // requestLoadAndDelete for this activity's own cache file.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            cacheService.switchToFile("audio_cache.dat");
            cacheService.requestLoadAndDelete("Radio124548_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheConnection = null;
        }
    };

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the service holds this activity's playlist, so
			// playback of another list never changes these controls.
			if (!isPlaylistInService()) {
				return;
			}
			if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent
						.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
				intent.getIntExtra(
						"com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws for a null or unknown name, so the STATE extra must be a
				// PlaybackState name.
				AudioService.PlaybackState nextState = AudioService.PlaybackState.valueOf(stateName);
				switch (nextState) {
					// Playing and Preparing stop the blink and show the time, and Preparing also
					// resets seek bar and time. Paused starts the blink. Stopped resets position,
					// stops the blink and blanks the title unless it already shows no_track. Every
					// state then redraws the list.
					case Playing: {
						updateProgressDisplay();
						updatePlayPauseButtons(true);
						if ((titleBlinker != null) && (currentTimeView != null)) {
							titleBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					}
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if ((titleBlinker != null) && (currentTimeView != null)) {
							titleBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						if (titleBlinker != null) {
							titleBlinker.start();
						}
						break;
					}
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");

						updatePlayPauseButtons(false);
						if ((titleBlinker != null) && (currentTimeView != null)) {
							titleBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						break;
					}
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			} else if ("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra(
							"com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra(
							"com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(position));
				}
				return;
			} else if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra(
						"com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track; with the service stopped and a real title showing,
				// the title is blanked instead.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);
				} else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
						(statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
				return;
			} else if ("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action)) {
				// Error messages replace the title; a missing message leaves it alone.
				String message = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both ringtone results are received but change nothing on screen.
			String action = intent.getAction();
			if ("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Loaded and expanded replies take the manager's shared playlist, reapply repeat OFF and the
	 * shuffle mode read before the swap, sync it with the service and redraw. A not-loaded reply
	 * starts an expand; of the errors, only ERROR_EXPANDING hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev278432.app473381.Radio124548.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// wasNowPlaying is computed before the swap: true when the service has no playlist
				// or holds one like the old list. Example: a bound service with no list gives
				// true, so the loaded list becomes the service's.
				boolean wasNowPlaying = (audioService == null ? false :
						((audioService.getPlaylist() == null ? true :
								audioService.getPlaylist().isSameAs(playlist))));
				// Save these options so we can restore them on the loaded version of the playlist
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// getShuffleMode still reads the old playlist here, so the user's shuffle survives
				// the reload.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Use the shared public static if possible
				Playlist theirs = Radio124548_PlaylistManager.getCurrentPlaylist();
				if (theirs != null) {
					playlist = theirs;
					// Set our properties from the saved ones
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Resume or sync playing, if possible
					syncWithAudioService(playlist);

					refreshPlaylistView();
					// Sync the object for future restarts of the activity
					savePlaylist();

					// Replace the service's old playlist with the one we just loaded
					if (wasNowPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateProgressDisplay();

					// Start blinking the time if the player is paused
					if ((audioService != null) && isPlaylistInService() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev278432.app473381.Radio124548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Kick off a background download/expand
				expandPlaylist();
			} else if ("com.mivorio.dev278432.app473381.Radio124548.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as a load, but without saving here, since expandPlaylist already asked the
				// manager to save after expanding.
				boolean wasNowPlaying = (audioService == null ? false :
						((audioService.getPlaylist() == null ? true :
								audioService.getPlaylist().isSameAs(playlist))));
				// Save these options so we can restore them on the expanded version of the playlist
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Use the shared public static if possible
				Playlist newPlaylist = Radio124548_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// Set our properties from the saved ones
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Resume or sync playing, if possible
					syncWithAudioService(playlist);

					refreshPlaylistView();

					// Replace the service's old playlist with the one we just loaded
					if (wasNowPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Remove the "spinner" no matter what
				hideRefreshProgress();
			} else if ("com.mivorio.dev278432.app473381.Radio124548.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev278432.app473381.Radio124548.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws on a status string that is not a PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING: {
							hideRefreshProgress();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Supplies audio_main as this activity's content layout.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// Hands a freshly loaded playlist to the audio service, keeping the current track in sync
	private void syncWithAudioService(Playlist newPlaylist) {
		// With no service playlist, the new list is handed over directly. Example: the service's
		// list has current index 4; if its item 4 is the service's current item, index 4 is used
		// in the new list, otherwise that item is searched in the new list, first as an item then
		// by URI, and a miss or no current item leaves the new list's index as it was.
		if ((audioService != null) && (newPlaylist != null)) {
			// Set our current index from the audio service
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.prepare();
				// Both callers have already set playlist to newPlaylist. Matching lists skip the
				// index alignment; lists that neither match nor are the same leave the service
				// untouched.
				if (!audioPlaylist.matches(playlist)) {
					if (!audioPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The playlists could differ (e.g., if the user changes shuffle),
					// so make sure we switch to the same item, but look it up by item or url.
					int index = audioPlaylist.getCurrentIndex();
					if ((index == -1) || (!AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem()))) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state before it replaces the service's
				// list.
				newPlaylist.playbackState = audioService.getState();
			}
			// Reset the service to use this new copy
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Builds the argument for listening_to: title, then artist, album and year in parentheses,
	 * then the URI for remote items. Example: title Song, artist A, no album, year 1999 gives Song
	 * (A, 1999); a remote item adds a space and its URI. Without a title the URI alone is used,
	 * and a null item gives an empty argument.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String trackText = "";
		if (audioItem != null) {
			String itemTitle = audioItem.title;
			if ((itemTitle != null) && (itemTitle.length() > 0)) {
				String artistPart = audioItem.artist;
				String albumPart = audioItem.album;
				String yearPart = audioItem.year;
				boolean hasArtist = ((artistPart != null) && (artistPart.length() > 0));
				boolean hasAlbum = ((albumPart != null) && (albumPart.length() > 0));
				boolean hasYear = ((yearPart != null) && (yearPart.length() > 0));
				if (hasArtist || hasAlbum || hasYear) {
					// First, build the artist, album, year part of the title
					String tempText = itemTitle + " (";
					if (hasArtist) {
						tempText += artistPart;
						if (hasAlbum) {
							tempText += ", " + albumPart;
						}
						if (hasYear) {
							tempText += ", " + yearPart;
						}
					} else if (hasAlbum) {
						tempText += albumPart;
						if (hasYear) {
							tempText += ", " + yearPart;
						}
					} else if (hasYear) {
						tempText += yearPart;
					}
					itemTitle = tempText + ")";
				}
				if (audioItem.isRemote()) {
					trackText = (itemTitle.length() > 0 ? itemTitle + " " : itemTitle) + audioItem.uri;
				} else {
					trackText = itemTitle;
				}
			} else {
				String url = audioItem.uri;
				if ((url != null) && (url.length() > 0)) {
					trackText = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackText);
	}

	/**
	 * Callable from a task listener: task state is cleared at once and the dialog switch is posted
	 * to the handler, closing progress dialog 3 before opening dialog 2 scrolled to the top.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillStreamTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
				}
			});
		}
	}

	/**
	 * Stream dialogs have no artist, album or year, so those are emptied and onPrepareDialog hides
	 * their rows. With real info the title gets the current song after a blank line, and the
	 * shoutcast text lists online or offline status (nonzero status reads as online), listeners,
	 * peak, maximum and bitrate, one per line.
	 */
	private void fillStreamTrackInfo(AudioItem item, TrackInfo2 info) {
		String shoutcastText;
		// An identity comparison with TrackInfo2.empty() means only that shared instance counts as
		// "no info".
		if ((info != null) && (info != TrackInfo2.empty())) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Seeds the manager's shared playlist with a fresh builder result, without fromResources since
	 * the arrays travel as resource ids in the intent, then asks the manager to expand and save.
	 * The spinner shows until PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio124548.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio124548_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio124548/radio_playlist_62";

		// Use the playlist object to hand off important settings (source, shuffle mode, repeat mode)
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio124548_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra(
				"com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio124548_track_files);
		intent.putExtra(
				"com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio124548_track_titles);
		intent.putExtra(
				"com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio124548_track_descriptions);
		intent.putExtra(
				"com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio124548_track_types);
		intent.putExtra(
				"com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		intent.putExtra(
				"com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Asks the manager to load PLAYLIST_FILENAME with triggerAge as MAX_AGE_MILLISECS; the
	 * playlist receiver handles the LOADED and NOT_LOADED replies, and the latter starts an
	 * expand.
	 */
	private void loadPlaylist(long triggerAge) {
		Intent intent = new Intent(
				"com.mivorio.dev278432.app473381.Radio124548.PlaylistManager.action.LOAD", null,
				this, Radio124548_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra(
				"com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", triggerAge);
		startService(intent);
	}

	/**
	 * True only when the service is set and its playlist is the same as this activity's by
	 * isSameAs; most updates driven by the service are gated on it.
	 */
	private boolean isPlaylistInService() {
		boolean serviceBound = audioService != null;
		return serviceBound &&
				((playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
	}

	/**
	 * Before API 23 no special access is needed, so this returns true; from then on
	 * Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		boolean ret = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			ret = Settings.System.canWrite(this);
		}
		return ret;
	}

	/**
	 * Stores the pending request, then explains why access is needed. OK opens the system
	 * write-settings screen for this package, whose return is handled in onActivityResult; any
	 * other button or a cancel drops the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev278432.app473381"));
								startActivityForResult(intent, PERMISSION_REQUEST_RESULT_CODE);
								break;
							}

							default: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	private void requestStoragePermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// Once storage is granted, the ringtone is set at once. Otherwise the grant result arrives
		// in onRequestPermissionsResult under requestCode, which must be one of the three ringtone
		// codes.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										// Uses pendingRequestCode, set to requestCode above, so
										// the grant result arrives under the same code.
										ActivityCompat.requestPermissions(Radio124548.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									}

									default: {
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Already granted: the sound is set now for the matching code, any other code does
			// nothing, and the pending request is cleared.
			switch (requestCode) {
				case RINGTONE_REQUEST_CODE: {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case NOTIFICATION_REQUEST_CODE: {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case ALARM_REQUEST_CODE: {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by which; the callers' default
	 * branch handles Cancel. The separate cancel listener covers back presses and outside taps.
	 */
	private void showConfirmDialog(String prompt,
								   DialogInterface.OnClickListener okListener,
								   DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(prompt)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * True unless a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing manager counts
	 * as having telephony.
	 */
	private boolean hasTelephony() {
		boolean flag = true;
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if ((manager != null) && (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
			flag = false;
		}
		return flag;
	}

	// Determines if external storage is available (is not read-only)
	private static boolean isExternalStorageMounted() {
		String status = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(status);
	}

	/**
	 * Checks run in order: mounted storage, a playlist, a valid index, not a live stream, and
	 * telephony for ringtones, each failure with its own toast. On success SetRingtoneService is
	 * started with the item, the playlist folder and the ringtone type.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			boolean canConfigPhone = true;
			if (playlist != null) {
				AudioItem currentItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (currentItem != null) {
					if (currentItem.type.isLiveStream()) {
						canConfigPhone = false;
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG)
								.show();
					}
					if (canConfigPhone && !hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						canConfigPhone = false;
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					if (canConfigPhone) {
						// Create an intent to start the ringtone service
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", currentItem);
						intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

						// Start it
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The time view is looked up lazily, and calls are ignored while it is absent.
	 */
	private void setCurrentTime(String timeStr) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeStr);
		}
	}

	/**
	 * The index is set on the playlist before the item is read from the adapter. Nothing plays
	 * without a connected service object or when the adapter has no item at that index.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", index);
				startService(intent);
				// Clearing the cached title view lets updateProgressDisplay set the new track's
				// title.
				trackTitleView = null;
				// When the service object exists but is not bound, the play intent doubles as the
				// bind intent.
				if (!audioServiceBound) {
					// Notify the UI that we're trying to bind.
					audioServiceBinding = true;
					bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
				} else {
					updateProgressDisplay();
				}
			}
		}
	}

	/**
	 * The text is stored even when the view is missing, so it is saved and restored with the
	 * instance state.
	 */
	private void setTrackTitle(String statusText) {
		this.statusText = statusText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int typeName;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				typeName = R.string.ringtone;
				break;
			}

			case RingtoneManager.TYPE_ALARM: {
				typeName = R.string.alarm_sound;
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION: {
				typeName = R.string.notification_sound;
				break;
			}

			default: {
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
			}
		}
		return getString(typeName);
	}

	/**
	 * The first call creates the adapter with this activity as row click and context menu
	 * listener; later calls only hand it the new playlist. The saved scroll position is restored,
	 * and pending autoplay runs here if the service is already connected.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio124548));
		} else {
			PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrackIndex >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Playback starts only when the service is stopped, or paused on a different list,
				// so active playback is never interrupted.
				if (audioService.isStopped() || (audioService.isPaused() && (!samePlaylist))) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
				autoPlayOnStart = false;
			} else if (autoPlayOnStart) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && (!samePlaylist))) {
					playTrack(0);
				}
				autoPlayOnStart = false;
			}
		}
	}

	/**
	 * Reads the row saved by saveListState from this activity's own preferences, defaulting to the
	 * first row.
	 */
	private void restoreScrollPosition() {
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			int index = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListState() {
		if (layoutManager != null) {
			// NO_POSITION, when no row is fully visible, is stored as 0, which scrolls to the top.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				// The playback state name and current track index are saved with the row; commit
				// writes synchronously.
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);

					// Also save the player state and the current track
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						int currentTrackIndex = playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentTrackIndex);
					}

					// Now save the changes
					editor.commit();
				}
			}
		}
	}

	/**
	 * The mode goes to the service, the playlist and REPEAT_MODE in the shared prefs; the options
	 * menu paths pass a null message, which showToast ignores.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		showToast(message);
	}

	/**
	 * Sets the mode on this playlist and on the service's, which may be the same object, and
	 * stores it as PLAYLIST_MODE. The toast is skipped for null or empty text.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist other = (audioService != null) ? audioService.getPlaylist() : null;
		if (other != null) {
			other.shuffleMode = mode;
		}

		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((msg != null) && (msg.length() > 0)) {
			showToast(msg);
		}
	}

	/**
	 * False for a null URI or for the URI that last failed, so both skip the stream lookup.
	 */
	private boolean isNewHtml(String url) {
		return ((url != null) && (!url.equals(lastBadHtml)));
	}

	/**
	 * The shared static playlist is set before the SAVE is sent, so the manager receives the list
	 * in use at that moment.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev278432.app473381.Radio124548.PlaylistManager.action.SAVE", null,
				this, Radio124548_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILENAME);
		Radio124548_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Removing the action view stops the spinner; the pending flag is cleared so a later menu
	 * rebuild does not restart it.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * With no menu item yet, the request is remembered and honoured in onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.refresh_action_view);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * The animate argument acts as the playing flag: pause shows and play hides only when it is
	 * true, the service exists and holds this list; otherwise the reverse.
	 */
	private void updatePlayPauseButtons(boolean animate) {
		boolean playing = (audioService != null) && animate && isPlaylistInService();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Blinks the current time while paused by toggling its visibility on each BlinkController
	 * tick; the service state handlers start and stop it.
	 */
	private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

	/**
	 * Flipped on each blink tick; a tick shows the time when it is true and hides it when false.
	 */
	private boolean titleBlinkOn = false;

    /**
     * Refreshes seek bar and time from the service and reposts itself after 1000 ms while the
     * service is playing, so it ends by itself on pause or stop. It posts on the seek bar when
     * present, otherwise on the time view, and onStop removes it from both.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) { return; }
			if (seekBar != null) {
				int position = audioService.getPosition();
				// A position of -1 shows 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTime(TimeFormatter.format(position));
				} else {
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
        }
    };

	/**
	 * Works only when the service holds this list. The title is set only when no title view is
	 * cached, and the updater is removed before reposting so repeated calls leave one pending run.
	 * A service without a track shows 0:00.
	 */
	private void updateProgressDisplay() {
        if ((audioService != null) && isPlaylistInService()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				String timeStr = (position != -1 ? TimeFormatter.format(position) : "0:00");
				setCurrentTime(timeStr);
				if (audioService.isPlaying() && (currentTimeView != null)) {
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setCurrentTime("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
        }
	}

	/**
	 * Request codes 1 to 3 go to ActivityCompat.requestPermissions and are matched in
	 * onRequestPermissionsResult to pick ringtone, notification or alarm.
	 */
	private final static int RINGTONE_REQUEST_CODE = 1;
	private final static int NOTIFICATION_REQUEST_CODE = 2;
	private final static int ALARM_REQUEST_CODE = 3;
	/**
	 * File name shared by the load, save and expand requests and by the loader intent in the
	 * download-and-play path.
	 */
	private final static String PLAYLIST_FILENAME = "Radio124548_playlist.json";
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	private final static int PERMISSION_REQUEST_RESULT_CODE = 50;
	/**
	 * One day in milliseconds, the max playlist age for ordinary loads.
	 */
	private final static long ONE_DAY = 86400000L;
}
