/*
 * Shows a playlist of radio streams and tracks in a RecyclerView and drives AudioService through
 * intents for play, pause, stop, previous and next, while AudioCacheService handles downloads and
 * cached copies. onCreate builds the views and either asks the playlist manager service to load
 * the saved list or builds the list from resource arrays. The manager answers with local
 * broadcasts that replace the playlist and pass it to the audio service. onStart binds both
 * services and registers three local receivers, and onStop undoes all of this. Autoplay, ringtone
 * requests and track-info lookups all span several callbacks, so their progress is held in fields
 * such as pendingAutoPlayIndex, pendingRequestType/pendingItemIndex and pendingItem/infoTask.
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

public class Shoutcastradio_1585269272_3bb0074773 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener {

	/**
	 * Playlist file name given to the playlist manager for every load, save and expand request,
	 * and for the pending load intent attached to autoplay downloads.
	 */
	private final static String PLAYLIST_FILE = "Shoutcastradio_1585269272_3bb0074773_playlist.json";

	/**
	 * Name of the shared preferences file where setShuffleMode and setRepeatMode store the chosen
	 * mode names. Scroll and track position go to the activity's own getPreferences file instead.
	 */
	private final static String PREFS_NAME = "com.mivorio.dev278432.app473381.AudioActivity";
	/**
	 * Keys for the per-activity preferences written by saveScroll. Of these, only the list index
	 * is read back, in restoreScroll.
	 */
	private static final String LIST_INDEX_KEY = "listIndex";
	private final static String CURRENTTRACK_KEY = "currentTrack";
	private static final String PLAYERSTATE_KEY = "playerState";
	/**
	 * Bundle keys used by onSaveInstanceState and read back in onCreate, so the track-info dialog,
	 * the refresh spinner state and the status text survive recreation.
	 */
	private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String BUNDLE_LAST_BAD7_HTML = "LastBad7Html";
	private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String BUNDLE_START_PROGRESS = "StartProgressWhenActionReady";
	private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String BUNDLE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String BUNDLE_STATUS_TEXT = "StatusText";
	/**
	 * Request code for the system write-settings screen, handled in onActivityResult. It is kept
	 * apart from the request codes 1 to 3, which setAsSound passes to the runtime storage
	 * permission request.
	 */
	private static final int ACTIVITY_SET_PERMISSION = 50;
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

	int appNameId = -1;
	private int swatchColor;
	/**
	 * Sound request that is waiting for a permission: type 1 ringtone, 2 notification, 3 alarm,
	 * and the playlist position of the item. Both are -1 when nothing is pending, and every grant,
	 * denial or cancel path puts them back to -1.
	 */
	private int pendingRequestType = -1;
	private int pendingItemIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private boolean playlistExpandable;
	private static boolean initialized = true;

	/**
	 * applyThemeColor overwrites this, except when the accent is -1 and no toolbar theme resolves.
	 * In that case this starting value is used as the tint.
	 */
	private int currentColor = -536870913;
	private int currentAccentColor = -536870913;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * serviceBound becomes true only in onServiceConnected. bindPending is set as soon as
	 * bindService is issued, so a second onStart before the connection arrives does not bind
	 * twice. onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	/**
	 * Only sharing is on by default. The three sound flags start false, and while they are false
	 * onCreateItemContextMenu offers no ringtone, notification or alarm entries and
	 * onContextItemSelected ignores those groups.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean canShare = true;
	private boolean showShareAction = true;

	/**
	 * True only on a fresh launch that did not come from a notification. It is cleared once
	 * autoplay has been dealt with, in onServiceConnected or refreshList, whichever finds both the
	 * playlist and the service first.
	 */
	private boolean autoPlayFirst;

	private boolean retainingInstance;
	/**
	 * Created while the activity is constructed on the main thread, so its posts run there. The
	 * track-info listeners use it to touch dialogs and toasts.
	 */
	private final Handler handler = new Handler();

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * startProgressWhenReady records a refresh that started before the options menu existed, and
	 * onCreateOptionsMenu starts the spinner when it sees it. needRefreshAction decides whether
	 * the refresh item stays in the menu at all.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	private int displayRotation = -1;

	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, read only when there is no
	 * saved state. -1 means none. It takes priority over autoPlayFirst and is consumed exactly
	 * once.
	 */
	private int pendingAutoPlayIndex = -1;

	/**
	 * Toggled on each blink tick, so the time label alternates between visible and invisible while
	 * playback is paused.
	 */
	private boolean blinkVisible = false;
	private TextView trackTitleView;
	/**
	 * Last text passed to setTrackTitle. It is saved in the bundle, and the Stopped and
	 * now-playing handlers compare it with the no_track string.
	 */
	private String statusText;
	private TextView timeCurrentView;
	private SeekBar seekBar;
	private SetRingtoneReceiver setRingtoneReceiver;

	private CacheSyncTask cacheSyncTask;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private boolean audioCacheBound;
	private AudioHolder audioHolder;
	private AudioService audioService;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private View trackInfoView;
	/**
	 * Values for the track-info dialog. showTrackInfo fills them, onPrepareDialog copies them into
	 * the dialog, and they are saved in the bundle so the dialog can be rebuilt after rotation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * showingTrackInfo is true while dialog 2 is up. pendingItem is the item whose info is being
	 * fetched while dialog 3 shows. lastBadHtml is the uri of the last stream whose fetch failed,
	 * and is volatile because the task listener writes it.
	 */
	boolean showingTrackInfo;
	AudioItem pendingItem;
	TrackInfoTask infoTask;
	volatile String lastBadHtml;

	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	@Override
	public void onClick(final View v) {
		// Play hands the current playlist to the service and starts it at the current index, or at
		// 0 when there is no playlist. Previous and next go through the service only while it is
		// playing this list. Otherwise they just move the playlist cursor and redraw the rows,
		// without starting playback.
		if (v != null) {
			final int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					final Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					final int position = playlist != null ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", position);

					playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
					startService(playIntent);
					eventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Shoutcastradio_1585269272_3bb0074773");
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
				// isPlayingCurrent is true only when audioService is non-null, so the next line
				// can dereference it.
				if (isPlayingCurrent()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrent()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL. The
				// message string is shown through the shared toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist the
				// current mode counts as OFF, so the first tap picks ONE_TRACK.
				final Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				switch (mode) {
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
	public final void onItemClick(final int position) {
		// Negative positions, such as a row that has no adapter position, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		eventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Shoutcastradio_1585269272_3bb0074773");
	}

	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
		// The group id of each menu entry encodes the action and the item id carries the playlist
		// position, and onContextItemSelected decodes both. Here 6 is track info, 1 ringtone, 2
		// notification, 3 alarm, 4 share, 12 download and 19 delete from cache.
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone also requires isPhone, the same check startSetRingtone repeats before
			// acting.
			if (canSetRingtone && isPhone()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (canSetNotification) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (canSetAlarm) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (canShare) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
			// Cache entries are offered only for downloadable items that are not live streams. If
			// the cache service is bound and reports the uri cached, delete (19) is offered.
			// Otherwise, including when the service is unbound, download (12) is offered.
			if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
				if (audioCacheService != null && audioCacheService.isCached(audioItem.uri)) {
					menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
				} else {
					menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int itemId = item.getItemId();
		// Positions are never negative, so an item id of -1 cannot be one of this activity's
		// entries and is passed up.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		// The group id selects the action and itemId is the playlist position. Returning true at
		// the end marks every handled group as consumed.
		final int groupId = item.getGroupId();
		switch (groupId) {
		case 1:
			// Each sound type goes straight to setAsSound when WRITE_SETTINGS is already allowed.
			// Otherwise the request is parked and the user is sent to the settings screen first.
			if (canSetRingtone) {
				if (canWriteSettings()) {
					setAsSound(1, itemId);
				} else {
					requestWriteSettingsThenSet(1, itemId);
				}
			}
			break;
		case 2:
			if (canSetNotification) {
				if (canWriteSettings()) {
					setAsSound(2, itemId);
				} else {
					requestWriteSettingsThenSet(2, itemId);
				}
			}
			break;
		case 3:
			if (canSetAlarm) {
				if (canWriteSettings()) {
					setAsSound(3, itemId);
				} else {
					requestWriteSettingsThenSet(3, itemId);
				}
			}
			break;
		case 4:
			if (canShare) {
				Intent shareIntent = null;
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						String shareText = getListeningText(audioItem);
						// Falls back to naming the app when no listening text could be composed.
						if (shareText.length() == 0) {
							shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
						}
						shareIntent = new Intent(android.content.Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				// Finally fire the share intent
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;
		case 6:
			if (playlist != null) {
				final AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					// pendingItem must be set before showDialog(3), because onPrepareDialog for
					// dialog 3 reads it to choose and start the info task.
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			break;
		// Groups 14 to 18, 11 and 13 are handled here but not added by onCreateItemContextMenu.
		// Play, pause and stop use the same service intents as the control buttons.
		case 14:
		case 15:
			playTrack(itemId);
			eventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Play", "Shoutcastradio_1585269272_3bb0074773");
			break;
		case 16:
			// pause
			if (audioService != null && playlist != null) {
				// Pause and stop act only when this list is the service's list and the row is its
				// current track. Any other row is ignored.
				final boolean isCurrent = playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(itemId);
				if (isCurrent) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					final Intent intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			}
			break;
		case 17:
			// stop
			if (audioService != null && playlist != null) {
				final boolean isCurrent = playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(itemId);
				if (isCurrent) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					final Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			}
			break;
		case 18:
			if (audioService != null && playlist != null) {
				// Resets the stored playback progress of the row to 0. If the row is the track now
				// playing, playback is stopped first. The rows are redrawn only when something
				// changed.
				boolean refresh = false;

				final boolean isCurrent = playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(itemId);
				if (isCurrent) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					audioService.stopPlayback();
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
					}
					refresh = true;
				} else if (audioCacheService != null) {
					audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
					refresh = true;
				}
				if (refresh) {
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		case 11:
			// Download, then autoplay. A play intent for this row is wrapped in a PendingIntent
			// that the cache service can fire when the download finishes. The intent also carries
			// the playlist id, the manager key prefix and a pending playlist-load intent, so the
			// service can rebuild the list even if this activity is gone.
			if (playlist != null) {
				final AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// Each PendingIntent gets its own request code. Otherwise, with flags 0, a
					// PendingIntent with the same code and an equal intent would be returned with
					// its old extras.
					final int startId = RequestCodes.next();
					final Playlist currentPlaylist = playlist;
					final String title = audioItem.title;

					final Intent intent = new Intent("com.mivorio.dev278432.app473381.audio.action.PLAY", null, this,
							AudioService.class);
					intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", itemId);
					intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
					if (currentPlaylist != null) {
						intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX",
							Shoutcastradio_1585269272_3bb0074773_PlaylistManager.getKeyPrefix());
					if (title != null && !title.isEmpty()) {
						intent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE", title);
					}

					final Intent loadIntent = Shoutcastradio_1585269272_3bb0074773_PlaylistManager.createLoadIntent(this,
							PLAYLIST_FILE);

					intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

					final PendingIntent pendingIntent = PendingIntent.getService(this, startId, intent, 0);
					if (pendingIntent != null) {
						// When the cache service is bound it is called directly. Otherwise it is
						// started with a DOWNLOAD action carrying the uri, the autoplay flag and
						// the pending play intent.
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
						} else {
							// start the cache service with the download request
							final Intent cacheIntent = new Intent(
									"com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT",
									pendingIntent);
							startService(cacheIntent);
						}
						eventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Radio", "Play", "Shoutcastradio_1585269272_3bb0074773");
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case 12:
			// Plain download with autoplay off, taking the same bound or start-the-service route
			// as group 11.
			if (playlist != null) {
				final AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// request download
					if (audioCacheService != null) {
						audioCacheService.download(audioItem.uri);
					} else {
						// start the cache service with the download request
						final Intent intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
		case 13:
			// Cancelling needs a bound cache service. Without one, this group does nothing.
			if (playlist != null && audioCacheService != null) {
				final AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		case 19:
			// remove
			if (playlist != null) {
				final AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteFromCache(audioItem.uri);
					} else {
						// start the cache service with the delete request
						final Intent intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Once bound, the cache service is switched to "audio_cache.dat", and then asked to load and
	 * delete this activity's own cache file, in that order.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			audioCacheBound = true;
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.requestLoadAndDelete("Shoutcastradio_1585269272_3bb0074773_cache.dat");
		}

		// Clearing the bound flag makes the next onStart bind the cache service again.
		@Override
		public final void onServiceDisconnected(final ComponentName componentName) {
			audioCacheBound = false;
			audioHolder = null;
		}
	};
	/**
	 * On connect, the service reference is stored, the now-playing display is refreshed and
	 * blinking starts if this list is paused. Then the playlists are synced. A service with no
	 * list or an empty list receives ours. If it already holds the same list, the activity adopts
	 * the service's instance, which carries the live state, and gives it to the adapter. A
	 * different list is left alone.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			updateNowPlaying();
			if (audioService != null && isPlayingCurrent()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else {
					// get the latest list
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// Autoplay waits for the bind. A track index from the launching intent takes
				// priority over autoplaying index 0, and both flags are cleared so that a later
				// rebind does not restart playback. As in refreshList, it never interrupts a track
				// that is playing, nor a paused track from this same list.
				final boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !isPlayingCurrent();
				// && binds tighter than ||, so canAutoPlay means stopped, or paused on some other
				// list. Both autoplay flags are cleared even when canAutoPlay is false.
				if (pendingAutoPlayIndex >= 0) {
					if (canAutoPlay) {
						playTrack(pendingAutoPlayIndex);
					}
					pendingAutoPlayIndex = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(final ComponentName componentName) {
			serviceBound = false;
		}
	};
	/**
	 * Each tick flips the time label's visibility. startBlinking runs it while paused, and
	 * stopBlinking stops it and leaves the label visible.
	 */
	private BlinkController blinkTimer = new BlinkController(new Runnable() {

		@Override
		public final void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Reads the service position and updates the seek bar and time label, then reposts itself one
	 * second later while the service is still playing, so the chain ends by itself when playback
	 * stops. onStop removes it from both views.
	 */
	private Runnable progressRunnable = new Runnable() {

		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getPosition();
					// A position of -1 means none is known. The label then shows 0:00, and the bar
					// receives -1, which it clamps to its minimum.
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					final int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Returning from the write-settings screen. The outcome is decided by asking
		// canWriteSettings again, not by resultCode. If allowed, the parked request continues into
		// setAsSound, which may still ask for storage permission. If not, the parked request is
		// dropped.
		switch (requestCode) {
		case ACTIVITY_SET_PERMISSION:
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingItemIndex != -1) {
					setAsSound(pendingRequestType, pendingItemIndex);
				}
			} else {
				pendingRequestType = -1;
				pendingItemIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
		case 2:
			final AlertDialog.Builder builder;
			final LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			builder = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(final DialogInterface dialog, final int whichButton) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(final DialogInterface dialog) {
							showingTrackInfo = false;
						}
					});

			return builder.create();
		case 3:
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(final DialogInterface dialog) {
					// Cancelling the progress dialog stops the fetch and removes the managed
					// dialog, so the next showDialog(3) builds a fresh one and prepares it again.
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			return progressDialog;

		default:
			break;
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefresh();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		final LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentLayout);
	}

	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		blinkTimer.stop();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean consumed = false;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			consumed = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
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
				consumed = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				consumed = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				consumed = true;
			}
			break;
		case R.id.share:
			// While the service is active, the text comes from its now-playing text, skipping the
			// no_track placeholder, with the uri of a remote item appended after a space.
			// Otherwise the text comes from the playlist's current item, or is empty. An empty
			// result falls back to naming the app.
			String shareText = null;
			if (audioService != null) {
				if (audioService.isActive()) {
					final String currentTrack = audioService.getNowPlayingText();
					shareText = "";
					if (currentTrack != null && currentTrack.length() > 0
							&& !currentTrack.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, currentTrack);
					}
					final AudioItem currentSong = audioService.getCurrentItem();
					if (currentSong != null && currentSong.isRemote()) {
						if (shareText.length() > 0) shareText += " ";
						shareText += currentSong.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = getListeningText(playlist.getCurrentItem());
				} else {
					shareText = "";
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareText = getListeningText(playlist.getCurrentItem());
			} else {
				shareText = "";
			}
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
			}
			final Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);

			consumed = true;
			break;
		case R.id.refresh:
			// The scroll position is saved first so restoreScroll can return to it when the
			// expanded list is installed.
			saveScroll();
			expandPlaylist();
			eventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Radio", "Refresh", "Shoutcastradio_1585269272_3bb0074773");
			consumed = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			consumed = true;
			break;
		default:
			break;
		}
		return consumed || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		saveScroll();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 2:
			if (showingTrackInfo && trackInfoView != null) {
				final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					final String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title);
					titleText.setText(title);
				}

				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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

				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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

				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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

				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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

				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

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
							// The scroll is posted because scrollTo has no effect before the newly
							// set text has been laid out. trackInfoScrollY is either restored from
							// the bundle or 0.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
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
			break;
		// Dialog 3 starts the fetch for pendingItem. A live stream is fetched with StreamInfoTask
		// unless its uri equals lastBadHtml. In that case the dialog shows at once with empty info
		// instead of retrying a uri that just failed.
		case 3:
			final AudioItem item = pendingItem;
			if (item != null) {
				final boolean stream = item.type.isLiveStream();
				if (stream) {
					if (isNewHtml(item.uri)) {
						pendingItem = item;
						infoTask = new StreamInfoTask(new TrackInfoTask.Listener() {
							@Override
							public void onResult(final TrackInfo2 trackInfo) {
								// A null result is a failure. The uri is remembered as
								// lastBadHtml, and the dialog removal and toast are posted to the
								// main thread.
								if (trackInfo != null) {
									infoTask = null;
									showTrackInfo(item, trackInfo);
								} else {
									pendingItem = null;
									lastBadHtml = item.uri;
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											Toast.makeText(Shoutcastradio_1585269272_3bb0074773.this,
													R.string.getting_track_info_error, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						});
						((StreamInfoTask) infoTask).execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					pendingItem = item;
					final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
						@Override
						public void onResult(final TrackInfo2 trackInfo) {
							if (trackInfo != null) {
								infoTask = null;
								showTrackInfo(item, trackInfo);
							} else {
								pendingItem = null;
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										Toast.makeText(Shoutcastradio_1585269272_3bb0074773.this,
												R.string.getting_track_info_error, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					};

					// For an asset, the file name is prefixed with the playlist folder when there
					// is one. For example, folder "radio" and uri "a.mp3" open "radio/a.mp3".
					if (item.isAsset()) {
						final AssetInfoTask assetTask = new AssetInfoTask(listener);
						infoTask = assetTask;
						try {
							final String folder = playlist != null ? playlist.folder : null;
							final String fileName = folder != null && !"".equals(folder) ? folder + "/" + item.uri
									: item.uri;
							final AssetFileDescriptor fd = getAssets().openFd(fileName);
							assetTask.execute(new AssetFileDescriptor[] { fd });
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										Toast.makeText(Shoutcastradio_1585269272_3bb0074773.this,
												R.string.getting_track_info_error, Toast.LENGTH_LONG).show();
									}
								});
							}
							return;
						}
					} else {
						// Any other item is fetched from its uri by RemoteInfoTask, which reports
						// through the same listener.
						infoTask = new RemoteInfoTask(listener);
						((RemoteInfoTask) infoTask).execute(new String[] { item.uri });
					}
				}
			} else {
				// Without a pending item there is nothing to fetch, so only the error toast is
				// shown.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(Shoutcastradio_1585269272_3bb0074773.this, R.string.getting_track_info_error,
									Toast.LENGTH_LONG).show();
						}
					});
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String permissions[],
			final int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestType = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.reset();

			final PlaylistStatus status = Shoutcastradio_1585269272_3bb0074773_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// reload the saved playlist if it is older than a day
				requestPlaylistLoad(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingItem);
		}
		outState.putString(BUNDLE_LAST_BAD7_HTML, lastBadHtml);
		outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(BUNDLE_START_PROGRESS, startProgressWhenReady);
		outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(BUNDLE_PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(BUNDLE_STATUS_TEXT, statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindPending) {
			bindPending = true;
			final Intent audioServiceIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.START", null,
					this, AudioService.class);
			audioServiceIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
			bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!audioCacheBound) {
			bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev278432.app473381.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			final IntentFilter setRingtoneFilter = new IntentFilter(
					"com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.mivorio.dev278432.app473381.Shoutcastradio_1585269272_3bb0074773.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
					"com.mivorio.dev278432.app473381.Shoutcastradio_1585269272_3bb0074773.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
					"com.mivorio.dev278432.app473381.Shoutcastradio_1585269272_3bb0074773.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
					"com.mivorio.dev278432.app473381.Shoutcastradio_1585269272_3bb0074773.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction(
					"com.mivorio.dev278432.app473381.Shoutcastradio_1585269272_3bb0074773.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updateNowPlaying();
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Shoutcastradio_1585269272_3bb0074773_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (audioCacheBound) {
			unbindService(audioCacheConnection);
			audioCacheBound = false;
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

		// Nulling trackTitleView makes the next updateNowPlaying set the title again, because it
		// only writes the title when that reference is null.
		trackTitleView = null;
		seekBar = null;
		stopRefresh();
	}

	private MenuItem refreshItem;

	/**
	 * Builds an empty playlist (name, AUTOMATIC source, current shuffle mode, repeat OFF, owner
	 * class) and hands it to the manager to fill from the resource arrays. The manager saves the
	 * list afterwards. The result comes back as a PLAYLIST_EXPANDED or ERROR broadcast, which
	 * stops the spinner started here.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent(
				"com.mivorio.dev278432.app473381.Shoutcastradio_1585269272_3bb0074773.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Shoutcastradio_1585269272_3bb0074773_PlaylistManager.class);

		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Shoutcastradio_1585269272_3bb0074773/radio_playlist_108";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();

		// set the loaded playlist so the manager can expand into it
		Shoutcastradio_1585269272_3bb0074773_PlaylistManager.setLoadedPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID",
				R.array.Shoutcastradio_1585269272_3bb0074773_track_files);
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Shoutcastradio_1585269272_3bb0074773_track_titles);
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Shoutcastradio_1585269272_3bb0074773_track_descriptions);
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Shoutcastradio_1585269272_3bb0074773_track_types);
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefresh();
	}

	private static String eventName() {
		return "Radio".toLowerCase() + "_event";
	}

	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Builds "title (album, artist, year)", leaving out the missing parts. For example, title
	 * "Song", album "LP", year "1999" and no artist give "Song (LP, 1999)". A remote item gets its
	 * uri appended after a space. An untitled item uses its uri alone. The result is always
	 * wrapped in the listening_to string.
	 */
	private String getListeningText(final AudioItem audioItem) {
		String listeningTo = "";
		if (audioItem != null) {
			final String trackTitle = audioItem.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				final String album = audioItem.album;
				final String artist = audioItem.artist;
				final String year = audioItem.year;
				final boolean haveAlbum = album != null && album.length() > 0;
				final boolean haveArtist = artist != null && artist.length() > 0;
				final boolean haveYear = year != null && year.length() > 0;
				if (haveAlbum || haveArtist || haveYear) {
					String trackInfo = trackTitle + " (";
					if (haveAlbum) {
						trackInfo += album;
						if (haveArtist) {
							trackInfo += ", " + artist;
						}
						if (haveYear) {
							trackInfo += ", " + year;
						}
					} else if (haveArtist) {
						trackInfo += artist;
						if (haveYear) {
							trackInfo += ", " + year;
						}
					} else if (haveYear) {
						trackInfo += year;
					}
					trackInfo += ")";
					listeningTo = trackInfo;
				} else {
					listeningTo = trackTitle;
				}
				if (audioItem.isRemote()) {
					if (listeningTo.length() > 0) {
						listeningTo += " ";
					}
					listeningTo += audioItem.uri;
				}
			} else {
				final String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					listeningTo = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, listeningTo);
	}

	/**
	 * Accepts only the three RingtoneManager types that startSetRingtone receives, and throws
	 * IllegalArgumentException for any other.
	 */
	private String getSoundTypeName(final int ringtoneType) {
		int typeName;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			typeName = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			typeName = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(typeName);
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The playlist is placed in the manager's loaded-playlist slot before the SAVE intent is sent,
	 * because the manager saves from that slot.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent(
				"com.mivorio.dev278432.app473381.Shoutcastradio_1585269272_3bb0074773.PlaylistManager.action.SAVE",
				null, this, Shoutcastradio_1585269272_3bb0074773_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);

		Shoutcastradio_1585269272_3bb0074773_PlaylistManager.setLoadedPlaylist(playlist);

		startService(intent);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Shoutcastradio_1585269272_3bb0074773_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * The checker is static, so every instance of this activity shares it.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Called from the info task's listener. The fetch state is cleared at once, and the UI work is
	 * posted to the main thread. There the progress dialog is removed, the dialog fields are
	 * composed and dialog 2 is shown.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
		infoTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					final String title;
					final String shoutcast;
					if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
						final String separator = System.getProperty("line.separator");
						// With info, the title becomes the item title, two line separators and the
						// stream's song title, when it has one. The status block has five lines:
						// online or offline (a status of 0 means offline), current and unique
						// listeners, peak listeners, maximum listeners and bitrate.
						title = trackInfo.getSongTitle().length() > 0 ? item.title + separator + separator
								+ trackInfo.getSongTitle() : item.title;
						final String playing = trackInfo.status != 0 ? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline);
						final String listeners = getString(R.string.metadata_current_listeners,
								trackInfo.currentListeners, trackInfo.uniqueListeners);
						final String peakListeners = getString(R.string.metadata_peak_listeners,
								trackInfo.peakListeners);
						final String maxListeners = getString(R.string.metadata_max_listeners,
								trackInfo.maxListeners);
						final String bitrate = getString(R.string.metadata_bitrate, trackInfo.bitrate);

						shoutcast = playing + separator + listeners + separator + peakListeners
								+ separator + maxListeners + separator + bitrate;
					} else {
						title = item.title;
						shoutcast = "";
					}
					trackInfoTitle = title;
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are blanked, so onPrepareDialog hides those sections,
					// and the scroll position starts at the top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Checks in order: the activity's playlist, then the service, then SEQUENTIAL. The saved
	 * preference is not consulted here.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = null;
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * True for a non-null uri that differs from the last failed one. A null uri gives false, so
	 * stream info for it is never fetched.
	 */
	private boolean isNewHtml(final String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * A device without a TelephonyManager also counts as a phone. Only a reported PHONE_TYPE_NONE
	 * gives false.
	 */
	private boolean isPhone() {
		final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * The mode is set on both the activity's list and the service's list, which may be the same
	 * object. The name is stored with commit, which writes synchronously, and the message is shown
	 * only when non-empty.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffle, final String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffle;
		}

		final Playlist audioServicelist = audioService != null ? audioService.getPlaylist() : null;
		if (audioServicelist != null) {
			audioServicelist.shuffleMode = shuffle;
		}

		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PLAYLIST_MODE_KEY, shuffle.name());
				edit.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service receives the mode through its setter, while the activity's list has its field
	 * set directly. Both are persisted under REPEAT_MODE.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeat, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeat);
		}

		if (playlist != null) {
			playlist.repeatMode = repeat;
		}

		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(REPEAT_MODE_KEY, repeat.name());
				edit.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The view is looked up once and cached. onStop does not clear this reference, unlike the
	 * title and seek bar.
	 */
	private void setTimeText(final String timeText) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}

	/**
	 * statusText is recorded even when the title view is missing, so the bundle still saves the
	 * latest text.
	 */
	private void setTrackTitle(final String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Without a menu item the spinner cannot be shown yet, so the request is recorded for
	 * onCreateOptionsMenu.
	 */
	private void startRefresh() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.refresh_action_view);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefresh() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * The timer is stopped only when the time view exists, and the view is then left visible
	 * rather than in whatever state the last blink left it.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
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

	/**
	 * False when the cache service is unbound or the name is empty. Otherwise it checks that the
	 * service's path for the name exists on disk.
	 */
	private boolean isCachedFileOnDisk(final String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Merges a freshly loaded list into the service. If the service's list does not match the
	 * activity's list but is the same list as the update, the service's current track is found in
	 * the update, by item first and then by uri, and made current there. A service list unrelated
	 * to the update causes an early return, leaving the service untouched.
	 */
	private void applyPlaylist(final Playlist updateList) {
		if (audioService != null && updateList != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					// check to see if the service item is in the new/updated playlist
					if (servicePlaylist.isSameAs(updateList)) {
						// see if track matches
						int index = servicePlaylist.getCurrentIndex();
						// The index is searched for again when the service list has no current
						// index, or when its item at that index is not the item the service is
						// actually playing.
						if (index == -1
								|| !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
							final AudioItem serviceItem = audioService.getCurrentItem();
							if (serviceItem != null) {
								index = updateList.indexOf(serviceItem);
								if (index == -1) {
									index = updateList.indexOfUri(serviceItem.uri);
								}
							} else {
								index = -1;
							}
						}
						if (updateList.isValidIndex(index)) {
							updateList.setCurrentIndex(index);
						}
					} else {
						return;
					}
				}

				// The service's playback state is copied onto the update, so the new list does not
				// appear stopped while audio plays.
				updateList.playbackState = audioService.getState();
			}

			audioService.setPlaylist(updateList);
			audioService.playerType = 3;
		}
	}

	/**
	 * The cursor moves even without a service, but playback starts only if the adapter has an item
	 * at the index and the service is connected. The play intent carries the index. If the
	 * activity is not bound, it binds with the same intent, and otherwise it refreshes the display
	 * at once.
	 */
	private void playTrack(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem track = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (track != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", index);
				startService(intent);
				trackTitleView = null;

				if (!serviceBound) {
					bindPending = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateNowPlaying();
				}
			}
		}
	}

	/**
	 * Scrolls to the index stored by saveScroll, or to 0 when none is stored.
	 */
	private void restoreScroll() {
		// for now, use index of scroll position
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final int listViewIndex = prefs.getInt(LIST_INDEX_KEY, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listViewIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row together with the playlist's playback state and current
	 * index, all in one commit.
	 */
	private void saveScroll() {
		if (layoutManager != null) {
			int listViewIndex;
			listViewIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION means no row is fully visible, and position 0 is stored instead.
			if (listViewIndex == RecyclerView.NO_POSITION) {
				listViewIndex = 0;
			}
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt(LIST_INDEX_KEY, listViewIndex);

					if (playlist != null) {
						edit.putString(PLAYERSTATE_KEY, playlist.playbackState.name());
						edit.putInt(CURRENTTRACK_KEY, playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * maxAgeMillis is passed through to the manager unchanged. The outcome arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter triggers an expand.
	 */
	private void requestPlaylistLoad(final long maxAgeMillis) {
		final Intent intent = new Intent(
				"com.mivorio.dev278432.app473381.Shoutcastradio_1585269272_3bb0074773.PlaylistManager.action.LOAD",
				null, this, Shoutcastradio_1585269272_3bb0074773_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(intent);
	}

	/**
	 * In order, it checks for mounted external storage, a playlist, a valid index, an item that is
	 * not a live stream, and a phone when the type is ringtone. Each failed check shows a toast
	 * and stops. Otherwise SetRingtoneService receives the item, the playlist folder and the type.
	 */
	private void startSetRingtone(final int itemIndex, final int ringtoneType) {
		if (isStorageMounted()) {
			if (playlist != null) {
				final AudioItem selected = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
				if (selected != null) {
					if (selected.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}

					if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					final Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", selected);
					intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Below API 23 (M) there is no separate write-settings grant, so the answer is always true.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument. The
	 * cancel listener handles back or touches outside the dialog.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener,
			final DialogInterface.OnCancelListener cancelListener) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Parks the request, then asks for confirmation. Confirming opens the system write-settings
	 * screen for this package, and the flow continues in onActivityResult. Declining or cancelling
	 * drops the parked request.
	 */
	private void requestWriteSettingsThenSet(final int type, final int itemIndex) {
		pendingRequestType = type;
		pendingItemIndex = itemIndex;

		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev278432.app473381"));
					startActivityForResult(intent, ACTIVITY_SET_PERMISSION);
					break;
				default:
				// default sits before the BUTTON_NEGATIVE label, so any button other than positive
				// also clears the parked request.
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestType = -1;
					pendingItemIndex = -1;
					break;
				}
			}
		};

		final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialog) {
				pendingRequestType = -1;
				pendingItemIndex = -1;
			}
		};

		final String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, listener, cancelListener);
	}

	/**
	 * Second stage: storage permission. requestType doubles as the permission request code, so
	 * onRequestPermissionsResult maps 1, 2 and 3 back to ringtone, notification and alarm. A
	 * rationale dialog is shown first when the system asks for one. With permission already
	 * granted, the sound is set at once and the parked request is cleared.
	 */
	private void setAsSound(final int requestType, final int itemIndex) {
		pendingRequestType = requestType;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Shoutcastradio_1585269272_3bb0074773.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
							break;
						default:
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestType = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				};

				final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						pendingRequestType = -1;
						pendingItemIndex = -1;
					}
				};

				final String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
			}
		} else {
			switch (requestType) {
			case 1:
				startSetRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				startSetRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				startSetRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestType = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * A single Toast is reused, so quick repeated taps replace its text instead of queuing several
	 * toasts.
	 */
	private void showToast(final String message) {
		// Show popup if we have one
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * An accent of -1 means the primary color of the toolbar theme is used. The accent color is
	 * derived from the theme's secondary color, but only the main color tints the play, pause and
	 * stop buttons and the title and time text.
	 */
	private void applyThemeColor(final int accent) {
		if (accent == -1) {
			final int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				currentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			currentColor = accent;
		}
		currentAccentColor = currentColor;
		final int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			currentAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId),
					currentColor);
		}
		final ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView trackView = (TextView) findViewById(R.id.track_title);
		if (trackView != null) {
			trackView.setTextColor(currentColor);
		}
		final TextView currentView = (TextView) findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(currentColor);
		}
		final ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Acts only while the service plays this list. The title is written only when the cached title
	 * view is null, which is after onStop or playTrack reset it, and the time label shows the
	 * current position or 0:00.
	 */
	private void updateNowPlaying() {
		if (audioService != null && isPlayingCurrent()) {
			if (audioService.isActive()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				final int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}

				if (audioService.isPlaying() && timeCurrentView != null) {
					// update the timer
					timeCurrentView.removeCallbacks(progressRunnable);
					timeCurrentView.postDelayed(progressRunnable, 1000);
				}
			} else {
				setTimeText("0:00");
			}

			updateControls(audioService.isPlaying());
		}
	}

	/**
	 * The pause button shows only while playing this list, and the play button shows otherwise.
	 * The buttons are looked up once and cached.
	 */
	private void updateControls(final boolean playing) {
		final boolean current = playing && isPlayingCurrent();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (current) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (current) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * This is a list identity test through isSameAs, not a playback test, and it is false while
	 * either side is missing.
	 */
	private boolean isPlayingCurrent() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Reconciles the cache records of the owner's playlist items with the files on disk and with
	 * the service's playback, off the main thread. onPostExecute redraws the rows only if a record
	 * changed.
	 */
	final class CacheSyncTask extends AsyncTask {

		Shoutcastradio_1585269272_3bb0074773 owner;

		@Override
		protected final Object doInBackground(final Object[] params) {
			final Playlist target = owner.playlist;
			boolean changed = false;
			if (target != null && owner.audioCacheService != null) {
				// Queued downloads are started only while the device is online.
				final boolean downloadAllowed = NetworkState.isOnline();
				if (owner.audioService != null) {
					final boolean isCurrent = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					final AudioItem current = isCurrent ? owner.audioService.getCurrentItem() : AudioItem.empty();

					final int size = owner.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						final AudioItem item = owner.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						final String filename = item.uri;
						final boolean thisIsCurrent = item.isSameAs(current);
						if (owner.audioCacheService.isDownloaded(filename)) {
							final CacheItem cacheItem = owner.audioCacheService.getCacheItem(filename);
							// A record flagged as cached whose file is gone loses its flag. A
							// DOWNLOADED record without the flag gets it when the file exists, or
							// is reset to NONE otherwise.
							if (cacheItem.cached) {
								// see if file really exists
								if (!owner.isCachedFileOnDisk(cacheItem.fileName)) {
									// fixup if item claims to be downloaded but not found.
									owner.audioCacheService.setItemFlag(filename, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (owner.isCachedFileOnDisk(cacheItem.fileName)) {
									owner.audioCacheService.setItemFlag(filename, true);
								} else {
									owner.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
								}
								// either way, fixed up state
								changed = true;
							}
							final CacheItem.CacheState state = cacheItem.state;
							// PLAYING or STREAMING on any item that is not the service's current
							// one is set back to STOPPED.
							if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									owner.audioCacheService.download(item.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING
									|| state == CacheItem.CacheState.STREAMING)
									&& (!isCurrent || !thisIsCurrent)) {
								owner.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The current item's record follows the service: STREAMING or PLAYING
						// while it plays, and PAUSED while paused.
						if (isCurrent && thisIsCurrent) {
							if (owner.audioService.isPlaying()) {
								if (owner.audioService.isStreaming()) {
									owner.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STREAMING);
								} else {
									owner.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else if (owner.audioService.isPaused()) {
								owner.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without an audio service, only the disk reconciliation runs, and items not
					// marked downloaded are skipped.
					final int size = owner.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i) {
						final AudioItem item = owner.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						final String filename = item.uri;
						if (!owner.audioCacheService.isDownloaded(filename)) {
							continue;
						}
						final CacheItem cacheItem = owner.audioCacheService.getCacheItem(filename);
						if (cacheItem.cached) {
							// see if file really exists
							if (owner.isCachedFileOnDisk(cacheItem.fileName)) {
								continue;
							}
							// fixup if item claims to be downloaded but not found.
							owner.audioCacheService.setItemFlag(filename, false);
						} else {
							if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
								continue;
							}
							if (owner.isCachedFileOnDisk(cacheItem.fileName)) {
								owner.audioCacheService.setItemFlag(filename, true);
							} else {
								owner.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
							}
						}
						changed = true;
					}
				}
			} else if (owner.playlist != null) {
				final AudioCacheService service = owner.audioCacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object result) {
			final Boolean changed = (Boolean) result;
			// Redraws only if the task was not cancelled and a record changed.
			if (!isCancelled() && changed && owner.recyclerView != null) {
				final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Every broadcast is ignored unless the service is playing this activity's list. The STATE
	 * extra must be a PlaybackState name for valueOf to accept it.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!isPlayingCurrent()) {
				return;
			}
			if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action)) {
				final String value = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
				intent.getIntExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);
				switch (state) {
				// Paused shows the play button and blinks the time. Preparing takes the new title
				// and resets the progress to 0:00. Playing refreshes everything. Stopped resets
				// the seek bar and blanks the title, unless it already shows the no_track
				// placeholder.
				case Paused:
					updateControls(false);
					startBlinking();
					break;
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updateControls(true);
					stopBlinking();

					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				case Playing:
					updateNowPlaying();
					updateControls(true);
					stopBlinking();
					break;
				case Stopped:
					resetSeekBar();
					updateControls(false);
					stopBlinking();
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				default:
					break;
				}

				// The rows are redrawn after every state change, so their per-row playback
				// indicators follow the service.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					final int position = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					final String posText = TimeFormatter.format(position);
					setTimeText(posText);
				} else {
					final int position = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
					final String posText = TimeFormatter.format(position);
					setTimeText(posText);
				}
			} else if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text is replaced by the no_track placeholder. Non-empty text that arrives
				// while the service is stopped is blanked, unless the title already shows that
				// placeholder.
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				} else {
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to do
			} else if ("com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action)) {
				// Service errors are shown in the title line in place of the track name.
				final String message = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Applies the playlist manager's results. LOADED and EXPANDED both install the manager's list
	 * with repeat OFF and the current shuffle mode, merge it into the service and rebuild the
	 * rows. Only LOADED saves again, because the expand request already asked the manager to save.
	 * NOT_LOADED falls back to expanding.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev278432.app473381.Shoutcastradio_1585269272_3bb0074773.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// This flag is computed against the old playlist, before the field is replaced. It
				// allows the new list to reach the service only if the service had no list or had
				// this same list.
				final boolean audioServiceFlag = audioService != null
						&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSameAs(playlist));
				final Playlist.RepeatMode audioRepeatMode = Playlist.RepeatMode.OFF;

				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				final Playlist updateList = Shoutcastradio_1585269272_3bb0074773_PlaylistManager.getLoadedPlaylist();

				if (updateList != null) {
					playlist = updateList;
					playlist.repeatMode = audioRepeatMode;
					playlist.shuffleMode = shuffleMode;

					applyPlaylist(playlist);
					refreshList();
					savePlaylist();

					if (audioServiceFlag) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying();

					if (audioService != null && isPlayingCurrent()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev278432.app473381.Shoutcastradio_1585269272_3bb0074773.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// now it is necessary to expand the playlist
				expandPlaylist();
			} else if ("com.mivorio.dev278432.app473381.Shoutcastradio_1585269272_3bb0074773.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				final boolean audioServiceFlag = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));
				final Playlist.RepeatMode audioRepeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				final Playlist updateList = Shoutcastradio_1585269272_3bb0074773_PlaylistManager.getLoadedPlaylist();
				if (updateList != null) {
					playlist = updateList;
					playlist.repeatMode = audioRepeatMode;
					playlist.shuffleMode = shuffleMode;

					applyPlaylist(playlist);

					refreshList();
					if (audioServiceFlag) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefresh();
			} else if ("com.mivorio.dev278432.app473381.Shoutcastradio_1585269272_3bb0074773.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// nothing to do
			} else if ("com.mivorio.dev278432.app473381.Shoutcastradio_1585269272_3bb0074773.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				final String status = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");
				if (status != null) {
					// Only ERROR_EXPANDING has an effect, stopping the spinner started by
					// expandPlaylist.
					final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						stopRefresh();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * The adapter is created the first time and only has its playlist swapped later. Autoplay runs
	 * here only when both the playlist and the service exist, so whichever of binding or loading
	 * finishes last starts it. For example, if the load arrives before the bind, this method skips
	 * autoplay and onServiceConnected performs it.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			final RecyclerView.Adapter adapter = new PlaylistAdapter(this, this,
					this, playlist, R.layout.audio_list_row_shoutcastradio_1585269272_3bb0074773);
			recyclerView.setAdapter(adapter);
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScroll();

		if (playlist != null && audioService != null) {
			if (pendingAutoPlayIndex >= 0) {
				final boolean serviceItemCurrent = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !serviceItemCurrent) {
					playTrack(pendingAutoPlayIndex);
				}
				pendingAutoPlayIndex = -1;
			} else if (!autoPlayFirst) {
				// With no pending index and no first-track autoplay there is nothing to do, so the
				// method returns before clearing autoPlayFirst.
				return;
			} else {
				final boolean serviceItemCurrent = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !serviceItemCurrent) {
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(final int swatch, final int toolbarAccent) {
		if (swatch != -1) {
			swatchColor = swatch;
			final LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
			if (view != null) {
				view.setBackgroundColor(swatchColor);
			}
		}
		applyThemeColor(toolbarAccent);

	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Shoutcastradio_1585269272_3bb0074773_activity_title);

		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated layout keeps its own root id instead of taking the stub's
			// id.
			stub.setInflatedId(View.NO_ID);
			final View result = stub.inflate();
			if (result == null) {
				stub.setVisibility(View.GONE);
			}
		}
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
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = AppInfo.getAppNameId(this);
		}

		boolean showingInfo = false;
		if (savedInstanceState != null) {
			// showingInfo is also set when an info fetch was in progress, which makes the load
			// below force a fresh fetch.
			showingInfo = showingTrackInfo = savedInstanceState
					.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD7_HTML);
			pendingItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
			if (pendingItem != null) {
				showingInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS);
			needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_EXPANDABLE);
		}

		boolean fromNotification = false;
		final Intent intent = getIntent();
		if (intent != null) {
			// track requested for auto play
			pendingAutoPlayIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// suppress auto play if activity recreated or opened from a notification
		autoPlayFirst = savedInstanceState == null && !fromNotification;

		// While the manager is already loading, its broadcast will deliver the list, so no second
		// request is made.
		if (!Shoutcastradio_1585269272_3bb0074773_PlaylistManager.isLoading(this)) {
			// initialize playlist
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Shoutcastradio_1585269272_3bb0074773_track_types,
					R.array.Shoutcastradio_1585269272_3bb0074773_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// just loads, no service, see PLAYLIST_LOADED broadcast
				long maxAge = 0;
				if (showingTrackInfo || showingInfo) {
					// force online update
					maxAge = 0;
				} else {
					// only use saved item if not too old
					maxAge = 24 * 60 * 60 * 1000;
				}
				requestPlaylistLoad(maxAge);
			} else {
				// A playlist that cannot be expanded is built synchronously from the four resource
				// arrays and shown at once, without the manager.
				final Playlist.PlaylistExpander fallback = new Playlist.PlaylistExpander(this);
				fallback.name = "Shoutcastradio_1585269272_3bb0074773/radio_playlist_108";

				final Playlist.PlaylistExpander filled = fallback.fromResources(this,
						R.array.Shoutcastradio_1585269272_3bb0074773_track_files,
						R.array.Shoutcastradio_1585269272_3bb0074773_track_titles,
						R.array.Shoutcastradio_1585269272_3bb0074773_track_descriptions,
						R.array.Shoutcastradio_1585269272_3bb0074773_track_types);
				filled.source = Playlist.PlaylistSource.AUTOMATIC;
				filled.shuffleMode = getShuffleMode();
				filled.repeatMode = Playlist.RepeatMode.OFF;
				filled.ownerClassName = getClass().getName();
				playlist = filled.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Shoutcastradio_1585269272_3bb0074773_track_types,
						R.array.Shoutcastradio_1585269272_3bb0074773_track_files);
				needRefreshAction = playlistExpandable;
			}
			// A running expand gets its spinner back, and the spinner is deferred until the menu
			// exists if needed.
			if (Shoutcastradio_1585269272_3bb0074773_PlaylistManager.isExpanding(this)) {
				startRefresh();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentLayout);

		final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Initial tint from the toolbar theme, before any swatch is known.
		applyThemeColor(-1);
	}

	/**
	 * Receives the ringtone service's success and error broadcasts while started, and takes no
	 * action on either.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// nothing to do
			} else if ("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR".equals(action)) {
				// nothing to do
			}
		}
	}
}
