/*
 * Shows a radio playlist in a RecyclerView and drives a bound AudioService and a bound
 * AudioCacheService, mostly by sending them start intents. On create, the playlist is either built
 * at once from resource arrays or requested from Radio253626_PlaylistManager, which loads a saved
 * file or, failing that, expands the resources; its results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds both services and registers three local receivers, and
 * onStop undoes each of these steps. Playback broadcasts update the play/pause buttons, the time
 * text and a blinking time while paused. Per-track context menu actions cover track info dialogs
 * filled by background tasks, setting a ringtone-type sound behind write-settings and storage
 * permission checks, sharing, and cache download or delete.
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
import android.graphics.Color;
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

import com.mivorio.dev278432.app473381.CacheItem.CacheState;
import android.text.format.DateUtils;

/**
 * The adapter built in refreshPlaylistView receives this activity three times: as the context, as
 * the track click listener and as the item context menu listener.
 */
public class Radio253626 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener {
	
	/**
	 * These three codes serve both as runtime permission request codes and as the requestType that
	 * saveSoundWithPermission and onRequestPermissionsResult map back to a RingtoneManager type.
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_ALARM_SOUND = 3;
	
	/**
	 * Request code for the system write-settings screen; onActivityResult checks it to resume a
	 * sound request that was waiting on that grant.
	 */
	private static final int REQUEST_SETTINGS_PERMISSION = 50;
	
	/**
	 * Group ids choose the action in onContextItemSelected, and each menu entry's item id carries
	 * the track position, so a group id and a position together name one action on one row.
	 */
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_GROUP_PLAY = 14;
	private static final int CONTEXT_MENU_GROUP_PLAY_CACHED = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_INTERRUPT_STREAM = 18;
	private static final int CONTEXT_MENU_GROUP_DELETE_FROM_CACHE = 19;
	
	/**
	 * File name passed to the playlist manager for every load, save and expand request, and for
	 * the reload intent bundled with download-and-play.
	 */
	private static final String PLAYLIST_FILENAME = "Radio253626_playlist.json";
	/**
	 * Set as the builder name of every playlist this activity builds, both the direct one in
	 * onCreate and the seed given to the manager in expandPlaylist.
	 */
	private static final String PLAYLIST_ASSET_FOLDER = "Radio253626/radio_playlist_93";
	/**
	 * Milliseconds between progressTicker runs and the first delay that syncPlayerUi schedules.
	 */
	private static final int PROGRESS_TICKER_DELAY = 1000;
	
	private static boolean firstRun = true;
	
	/**
	 * Shared by all instances of this activity; isParentReachable asks it with the activity and a
	 * fixed key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Set to true when the framework asks for a retained instance during a configuration change,
	 * and set back to false in onPause.
	 */
	private boolean resumingFromRetain;
	/**
	 * True when the track resources need expanding by the playlist manager; it controls loading in
	 * onCreate, saving in onStop and reloading in onRestart, and it survives recreation through
	 * the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Records a spinner request made before the refresh menu item existed, so onCreateOptionsMenu
	 * can replay it once the item is found.
	 */
	private boolean startProgressWhenReady;
	private MenuItem refreshMenuItem;
	
	/**
	 * Starts as Color.WHITE, which onCreate takes to mean "not resolved yet" and replaces with
	 * AppInfo.getAppNameId; the share fallback text then uses the resolved id.
	 */
	int appNameId = Color.WHITE;
	private int swatchColor;
	/**
	 * Content of the track info dialog. showTrackInfo or the asset failure path fills it,
	 * onPrepareDialog reads it, and onSaveInstanceState keeps it so the dialog can be rebuilt
	 * after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being fetched while the progress dialog shows. It is saved as a
	 * parcelable, so a recreated activity restarts the fetch, and showTrackInfo clears it once a
	 * result arrives.
	 */
	AudioItem pendingInfoItem;
	/**
	 * The running info task, kept so that cancelling the progress dialog or destroying the
	 * activity can cancel it.
	 */
	TrackInfoTask infoLoadTask;
	/**
	 * A live stream whose uri equals this value skips the network fetch and gets empty info (see
	 * isHtmlChanged). It is carried across recreation under its own key.
	 */
	volatile String lastBadHtml;
	
	/**
	 * Autoplay requests from the launch intent. They are consumed once, either by
	 * refreshPlaylistView or by onServiceConnected, whichever finds both a playlist and a service;
	 * -1 means no explicit track.
	 */
	private boolean autoPlayOnStart;
	private int autoPlayTrack = -1;
	
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	
	private SeekBar seekBar;
	
	/**
	 * Last text passed to setTrackTitle. It is saved and restored, and it is compared with the
	 * no_track string to decide whether a stop blanks the title.
	 */
	private String statusText;
	
	/**
	 * Can be swapped for the service's own instance in onServiceConnected when both describe the
	 * same playlist, so the two then share one current index.
	 */
	private Playlist playlist;
	private TrackInfoLoader playerHelperHolder;
	
	/**
	 * Parameters of a sound request that is waiting on a permission step; -1 in both means none.
	 * Every exit from the permission flows resets both.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;
	
	private PlayerType playerType = PlayerType.STREAM;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	boolean showingTrackInfo;
	
	/**
	 * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
	 * it.
	 */
	private Toast toast = null;
	
	/**
	 * Overwritten by applyThemeColor, which onCreate calls with Color.WHITE before any swatch
	 * arrives.
	 */
	private int themeColor = -536870913;
	private int themeColorDark = -536870913;
	
	private AudioService audioService;
	/**
	 * bindRequested stops onStart from binding a second time while a bind is still pending; onStop
	 * clears both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	
	/**
	 * All three receivers are registered with this local manager in onStart and removed in onStop,
	 * so they only see broadcasts sent inside this app process.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * Inflated again each time onCreateDialog builds the track info dialog; onPrepareDialog fills
	 * it and onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	
	/**
	 * Which per-track context menu entries appear; the ringtone entry also needs telephony.
	 * timeBlinkVisible is the next visibility the blinker will apply to the time text.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareInOptions = true;
	private boolean timeBlinkVisible = false;
	
	/**
	 * Created while the activity is constructed on the main thread, so posted runnables run there;
	 * the dialog changes go through it.
	 */
	private final Handler mainHandler = new Handler();
	
	/**
	 * Display rotation read once in onCreate; -1 remains if no display was returned.
	 */
	private int rotation = -1;
	
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	private static final int DIALOG_TRACK_INFO = 2;
	
	/**
	 * When the service connects, it takes the service instance from the binder, brings the
	 * controls up to date, reconciles the activity's playlist with the service's playlist, and
	 * then runs any pending autoplay.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			
			// The binder holds a reference to the service, and get() may give null; later steps
			// check audioService before using it.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			syncPlayerUi();
			
			// Being paused on this playlist means the time text should blink, as the Paused
			// broadcast would do.
			if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
				
				if (blinker != null) blinker.start();
			}

			// If the service already holds a non-empty playlist that isSameAs ours, the activity
			// adopts the service's instance so the index and state come from playback; otherwise,
			// including an empty service playlist, ours is handed to the service.
			if (playlist != null && audioService != null) {
				
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						// Keep the adapter on the service's playlist instance
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				}
				else {
					
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				
				// An explicit track from the launch intent wins over plain autoplay. Both flags
				// are cleared so a later refresh does not start playback a second time. As in
				// refreshPlaylistView, it plays only when the service is stopped, or paused on a
				// different playlist.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylistPlaying());
				if (autoPlayTrack >= 0) {
					
					if (canAutoPlay) playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnStart = false;
					return;
				}
				if (autoPlayOnStart) {
					
					if (canAutoPlay) playTrackAt(0);
					autoPlayOnStart = false;
				}
			}
		}
	
		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	
	/**
	 * On connection it points the cache service at its main file and then passes this activity's
	 * own cache file name to requestLoadAndDelete, in that order.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.requestLoadAndDelete("Radio253626_cache.dat");
		}
	
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// playerHelperHolder is dropped along with the cache binding.
			cacheBound = false;
			playerHelperHolder = null;
		}
	};
	
	/**
	 * Each tick flips the time text between visible and invisible. Callers that stop the blinker
	 * set the text back to VISIBLE, because a stop can leave it hidden.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
		
	});
	
	/**
	 * Refreshes the position once and reposts itself only while the service reports playing, so it
	 * ends by itself after a pause or stop. A position of -1 shows "0:00". It posts on the seek
	 * bar when one is known, otherwise on the time view, and onStop removes it from both.
	 */
	private Runnable progressTicker = new Runnable() {
		
		@Override
		public void run() {
			if (audioService == null) return;

			if (seekBar != null) {
				
				int currentPosition = audioService.getPosition();
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setTimeText(TimeFormatter.format(currentPosition));
				}
				else {
					seekBar.setProgress(currentPosition);
					setTimeText("0:00");
				}
				
				if (audioService.isPlaying()) seekBar.postDelayed(progressTicker, PROGRESS_TICKER_DELAY);
			}
			else {
				int currentPosition = audioService.getPosition();
				if (currentPosition != -1) {
					setTimeText(TimeFormatter.format(currentPosition));
				}
				else {
					setTimeText("0:00");
				}

				if (audioService.isPlaying()) timeCurrentView.postDelayed(progressTicker, PROGRESS_TICKER_DELAY);
			}
		}
	};
	
	/**
	 * Clears the task and pending item first, so a recreation after this point no longer restarts
	 * the fetch. It then posts the dialog switch to the main thread: the progress dialog is
	 * removed and the track info dialog is shown with fresh content.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		
		infoLoadTask = null;
		pendingInfoItem = null;

		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					
					String status;
					// info is compared by reference with TrackInfo2.empty(); a null or empty
					// result leaves only the item title and a blank status block.
					if (info != null && info != TrackInfo2.empty()) {
						
						String lineSeparator = System.getProperty("line.separator");
						// With item title "Jazz FM" and song title "Blue" the heading becomes
						// "Jazz FM", a blank line, then "Blue"; an empty song title keeps just
						// "Jazz FM".
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}
						
						// Five lines joined by the system line separator: online or offline status
						// from a non-zero status field, current and unique listeners, peak,
						// maximum, and bitrate.
						status = getString(
								info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ lineSeparator
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
								+ lineSeparator
								+ getString(R.string.metadata_peak_listeners, info.peakListeners)
								+ lineSeparator
								+ getString(R.string.metadata_max_listeners, info.maxListeners)
								+ lineSeparator
								+ getString(R.string.metadata_bitrate, info.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						status = "";
					}
					
					trackInfoShoutcast = status;
					// Artist, album and year are blanked here, so onPrepareDialog hides their rows
					// and only the title, status block and description show.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					
					// A new dialog starts scrolled to the top; only a restored dialog keeps a
					// saved offset.
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					
					isHtmlChanged(item.uri);
				}
			
			});
		}
	}

	/**
	 * Lower-cases the fixed prefix and appends "_event", giving "radio_event".
	 */
	private static String getAnalyticsEvent() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		
		setContentView(R.layout.audio_main);
	}

	/**
	 * The activity's playlist and the service's playlist can be separate objects, so each gets the
	 * mode. The mode name is stored under PLAYLIST_MODE with a synchronous commit. Callers pass a
	 * null toast to change the mode without showing a message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
		
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (toast != null && toast.length() > 0) showToast(toast);

	}

	/**
	 * The service gets the mode through setRepeatMode rather than a field write; the activity's
	 * playlist and the REPEAT_MODE preference are updated as well. A null or empty toast text
	 * means no message.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
		
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) showToast(toast);
		
	}
	
	/**
	 * Empty or null text shows nothing; otherwise the shared toast is created on first use and its
	 * text replaced.
	 */
	private void showToast(String text) {
		
		if (text != null && text.length() > 0) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Finds the time view on first use and caches it; onStop does not clear it, so it stays cached
	 * across restarts.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null) timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null) timeCurrentView.setText(text);
	}

	/**
	 * Moves the activity playlist's index first, then reads the item through the adapter. Playback
	 * starts only if that item exists and the service is bound; otherwise only the index moves.
	 */
	private void playTrackAt(final int index) {
		
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter == null ? null : (AudioItem)adapter.getItem(index);
		if (item != null && audioService != null) {
			
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			// The play request goes out as a start intent carrying TRACK_INDEX, so the service
			// starts playing even if no binding exists yet.
			final Intent newIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			newIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", index);
			startService(newIntent); // play
			
			// Clearing the cached title view makes the next syncPlayerUi set the title from the
			// service's now-playing text, because it only does so when this field is null.
			trackTitleView = null;
			
			// With no binding yet, it binds with the same intent, and onServiceConnected syncs the
			// UI; with a binding, the UI is synced now.
			if (!serviceBound) {
				bindRequested = true;
				bindService(newIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				
				syncPlayerUi();
			}
		}
		
	}
	
	/**
	 * Maps a RingtoneManager type to its display name. Any value other than ringtone, notification
	 * or alarm throws IllegalArgumentException, and the callers here only pass those three.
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
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
		}
		return getString(resId);
	}

	/**
	 * A named preferences file holding the shuffle and repeat modes, apart from the
	 * activity-private preferences that store the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev278432.app473381.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * The mode comes from the activity's playlist if there is one, otherwise from the service,
	 * otherwise SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return mode;
	}
	
	/**
	 * Scrolls to the row stored by saveListState, or to row 0 when none was stored.
	 */
	private void restoreScrollPosition() {
		
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			
			int listIndex = prefs.getInt("listIndex", 0);
			
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the first fully visible row, using 0 when none is fully visible, plus the playlist's
	 * playback state name and current index. The commit is synchronous, so the values are on disk
	 * before onPause returns or a refresh starts.
	 */
	private void saveListState() {
		
		if (layoutManager != null) {
			
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION) firstVisibleItem = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					
					editor.putInt("listIndex", firstVisibleItem);
					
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
	 * A swatch of -1 leaves the controls background unchanged; the theme color is applied in
	 * either case.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int onToolbarColor) {
		
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;

			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {

				musicControls.setBackgroundColor(this.swatchColor);
			}
		}
		
		applyThemeColor(onToolbarColor);
	}

	/**
	 * True when both exist and the service's playlist isSameAs ours. This means the service is on
	 * this playlist, not that it is playing, and most UI updates and the broadcast receiver check
	 * it.
	 */
	private boolean isCurrentPlaylistPlaying() {
		
		if (audioService == null || playlist == null) return false;
		
		return playlist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	 * Below Android M there is no runtime write-settings grant, so writing counts as allowed; from
	 * M on, Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}
		else {
			return Settings.System.canWrite(this);
		}
	}

	/**
	 * A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE counts as a
	 * device without it.
	 */
	private boolean hasTelephony() {
		
		TelephonyManager phone = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return phone == null || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isStorageMounted() {
		
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Checks run in this order: storage mounted, playlist present, valid index, not a live stream,
	 * and telephony when the type is ringtone. Each failure shows a long toast and returns. On
	 * success the item, the playlist folder and the type go to SetRingtoneService, whose outcome
	 * comes back as broadcasts to SetRingtoneReceiver.
	 */
	private void setSoundFromItem(int itemIndex, int type) {
		
		if (!isStorageMounted()) {
			Toast errorToast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG);
			errorToast.show();
			return;
		}

		if (playlist != null) {
			AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
			
			if (item != null) {
				
				// Don't set live stream as ringtone
				if (item.type.isLiveStream()) {
					Toast errorToast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG);
					errorToast.show();
					return;
				}

				// Ringtones are unavailable on devices without telephony
				if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast errorToast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
					errorToast.show();
					return;
				}
				
				final Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", type);
				
				startService(intent); // Set sound
			}
			else {
				
				Toast errorToast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
				errorToast.show();
			}
		}
		else {
			
			Toast errorToast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
			errorToast.show();
		}
	}

	/**
	 * Creates the adapter once and later only swaps its playlist, so scroll and view holders
	 * survive reloads. It then restores the saved scroll row and tries any pending autoplay.
	 */
	private void refreshPlaylistView() {
		
		if (recyclerView == null) return;
		
		int layoutResId = R.layout.audio_list_row_radio253626;
		if (recyclerView.getAdapter() == null) {
			
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, layoutResId);
			recyclerView.setAdapter(adapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		
		restoreScrollPosition();
		
		// Autoplay needs both a playlist and a bound service; if either is missing, the flags stay
		// set for onServiceConnected to use. An explicit track index wins over autoPlayOnStart.
		// Playback starts only when the service is stopped, or paused on a different playlist, and
		// both flags are cleared after the attempt.
		if (playlist != null && audioService != null) {
			
			if (autoPlayTrack >= 0) {
				boolean playingThisOne = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisOne)) {
					
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayOnStart) {
				boolean playingThisOne = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisOne)) {
					
					playTrackAt(0);
				}
			}
			else {
				return;
			}
			
			autoPlayOnStart = false;
		}
	}
	
	/**
	 * Hands a freshly loaded playlist to the service while keeping the service's current track. It
	 * returns without changing anything when the service holds a different playlist that is not
	 * the same as the new one.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		
		if (audioService != null && newPlaylist != null) {

			Playlist curPlaylist = audioService.getPlaylist();
			if (curPlaylist != null) {
				
				Playlist.prepare();
				if (!curPlaylist.matches(playlist)) {
					
					if (!curPlaylist.isSameAs(newPlaylist)) return;
					
					// The service playlist's own index is trusted only if it points at the item
					// the service is playing. Otherwise the playing item is looked up in the new
					// list, first by equality and then by uri. For example, a track playing at
					// index 4 that moves to index 5 after a reload gets current index 5.
					int currentIndex = curPlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(curPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							currentIndex = newPlaylist.indexOf(current);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(current.uri);
							}
						}
						else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
			
				// The new playlist takes the service's playback state, so rows draw the right
				// state once the adapter switches to it.
				newPlaylist.playbackState = audioService.getState();
			}
	
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	
	/**
	 * False for a null or empty name or an unbound cache service; otherwise it checks whether the
	 * service's path for the name exists on disk.
	 */
	private boolean cachedFileExists(String fileName) {
		
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}

	@Override
	public void onItemClick(int position) {

		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) return;
		
		playTrackAt(position);

		getAnalyticsEvent();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio253626");
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		
		// Each entry's item id is the row position, which onContextItemSelected reads back as the
		// track index.
		if (playlist == null || !playlist.isValidIndex(position)) return;
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		if (ringtoneMenuEnabled && hasTelephony()) menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		if (notificationMenuEnabled) menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		if (alarmMenuEnabled) menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		if (shareMenuEnabled) menu.add(CONTEXT_MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
		// The offline cache's items, for a file that can be downloaded
		if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
			if (audioCacheService != null && audioCacheService.isCached(item.uri)) menu.add(CONTEXT_MENU_GROUP_DELETE_FROM_CACHE, position, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
			else menu.add(CONTEXT_MENU_GROUP_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download);
		}
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		
		return "Radio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio253626_activity_title);
	}

	/**
	 * pendingTrackIndex holds the item index. It is stored by
	 * saveSoundWithPermission before the request.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		
		// Each case acts only when the first result is a grant. Both pending fields are cleared
		// afterwards in every case, including codes passed to super.
		switch (requestCode) {
			case REQUEST_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_NOTIFICATION_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_ALARM_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
			    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Returning from the write-settings screen: if writing is now allowed, the stored request
	 * continues with the storage permission step; if not, the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if (requestCode == REQUEST_SETTINGS_PERMISSION) {
				
			if (canWriteSettings()) {
				
				if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
					
					saveSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
				}
			}
			else {
				
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * The pending fields are stored before the dialog opens, so onActivityResult can resume the
	 * request. OK opens the system write-settings screen for this package; Cancel, any other
	 * button or dismissing the dialog clears them.
	 */
	private void requestWriteSettingsPermission(final int requestType, final int itemIndex) {
		
		pendingPermissionRequest = requestType;
		pendingTrackIndex = itemIndex;
		
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),

				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {

								// This can only be done on M and above
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev278432.app473381"));
								startActivityForResult(intent, REQUEST_SETTINGS_PERMISSION);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE: {
								
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
							}
							default: {
								
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
						
					}
					
				}, 
				
				new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				});
		
	}
	
	/**
	 * Second permission step, for external storage. The request is stored as pending so a later
	 * permission result can resume it. With the grant already held, the sound is set at once and
	 * the pending fields are cleared; otherwise a rationale dialog or a direct request follows,
	 * using requestType as the request code so onRequestPermissionsResult can tell the types
	 * apart.
	 */
	private void saveSoundWithPermission(final int requestType, int itemIndex) {
		
		pendingPermissionRequest = requestType;
		pendingTrackIndex = itemIndex;
		
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		int result = ContextCompat.checkSelfPermission(this, permission);
		if (result == PackageManager.PERMISSION_GRANTED) {
			switch (requestType) {
				case REQUEST_RINGTONE: {
					setSoundFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case REQUEST_NOTIFICATION_SOUND: {
					setSoundFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case REQUEST_ALARM_SOUND: {
					setSoundFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
				default: {
					break;
				}
			}
		
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
		else {
			
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE: {
									
									ActivityCompat.requestPermissions(Radio253626.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
									break;
								}
								case DialogInterface.BUTTON_NEGATIVE: {
									
									pendingPermissionRequest = -1;
									pendingTrackIndex = -1;
									return;
								}
								default: {
									
									pendingPermissionRequest = -1;
									pendingTrackIndex = -1;
									return;
								}
								}
								
							}
						}, 

						new DialogInterface.OnCancelListener() {
							
							@Override
							public void onCancel(DialogInterface dialog) {
								
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else {

				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
			}
		}
	}
	
	/**
	 * The same click listener serves both buttons and tells them apart by the which value it
	 * receives.
	 */
	private void showPermissionDialog(String explanation, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(explanation)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}
	
	/**
	 * Pause is shown only when asked for and the service is on this playlist, so another
	 * playlist's playback never shows pause here. Exactly one of the two buttons is visible after
	 * each call.
	 */
	private void updatePlayPauseButtons(boolean showPause) {
		
		showPause = showPause && isCurrentPlaylistPlaying();
		
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Without a refresh menu item yet, the request is remembered in startProgressWhenReady and
	 * onCreateOptionsMenu shows the spinner later.
	 */
	private void showRefreshIcon() {
		
		boolean startWhenReady;
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.refresh_action_view);
			startWhenReady = false;
		}
		else {
			startWhenReady = true;
		}
		startProgressWhenReady = startWhenReady;
	}
	
	private void hideRefreshIcon() {
		
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * Every broadcast is ignored unless the service is on this playlist, so another screen's
	 * playback does not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			
			if (!isCurrentPlaylistPlaying()) return;
			
			if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action)) {
				
				String state = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
				intent.getIntExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);
				
				// valueOf needs the STATE extra to name a PlaybackState constant; a null or
				// unknown name throws.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
					case Playing: {

						// Playing and Preparing stop the blinker and force the time text visible,
						// since a blink may have left it hidden.
						syncPlayerUi();

						updatePlayPauseButtons(true);
						
						if (blinker != null && timeCurrentView != null) {
							
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						break;
					}
					case Preparing: {
						
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						
						if (blinker != null && timeCurrentView != null) {
							
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						
						if (seekBar != null) seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					}
					case Stopped: {
						
						// The seek bar is looked up here on first use, so progress resets work
						// even when it was never found before.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && timeCurrentView != null) {

							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						// On stop the title is cleared unless it already shows the no_track text.
						if (statusText != null && !(statusText.equals(getString(R.string.no_track)))) setTrackTitle("");
						break;
					}
					case Paused: {
						
						updatePlayPauseButtons(false);
						if (blinker != null) blinker.start();
						break;
					}
					default: {
						break;
					}
				}
				
				// Rows are redrawn after every state change so each row's state indicator matches
				// the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(action)) {
				
				if (seekBar != null) {
					
					int seekPosition = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else {

					int seekPosition = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track string. A non-empty text is blanked while the
				// service is stopped, unless the title already shows no_track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !(statusText.equals(getString(R.string.no_track)))) {
					
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED".equals(action)) {
				
			}
			else if ("com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action)) {
				
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");
				if (nowPlayingText != null) {
					setTrackTitle(nowPlayingText);
				}
			}
		}

	}

	/**
	 * Delegates to the shared checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		
		return parentChecker.isReachable(this, "material");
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
	protected void onUserLeaveHint() {
		
		// Do nothing
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}

	/**
	 * Color.WHITE means "use the toolbar theme's primary color" and any other value is used as
	 * given. The dark variant is derived from the theme's secondary color for that color. Only the
	 * play, pause and stop icons and the title and time texts are tinted; the local views are
	 * looked up fresh and are not cached in the fields of the same name.
	 */
	private void applyThemeColor(int accentColor) {
		
		if (accentColor == Color.WHITE) {
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
			}
		}
		else {
			
			themeColor = accentColor;
		}
		
		themeColorDark = themeColor;
		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			themeColorDark = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), themeColor);
		}
		
		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(themeColor);
		}
		TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(themeColor);
		}
		ImageView stopIcon = (ImageView)findViewById(R.id.stop);
		if (stopIcon != null) {
			stopIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Builds share text from item metadata. Title "News", artist "Ann" and year "1999" give "News
	 * (Ann, 1999)", with a missing part skipped along with its comma. Remote items get a space and
	 * the uri appended; a missing title falls back to the uri alone. The result is wrapped in the
	 * listening_to string.
	 */
	private String describeNowPlaying(AudioItem item) {
		
		String text = "";

		if (item != null) {
			
			String trackName = item.title;
			if (trackName != null && trackName.length() > 0) {
				
				String artistName = item.artist;
				String albumName = item.album;
				String albumYear = item.year;
				
				boolean artistPresent = artistName != null && artistName.length() > 0;
				boolean albumPresent = albumName != null && albumName.length() > 0;
				boolean yearPresent = albumYear != null && albumYear.length() > 0;
				
				String descriptionName = trackName;
				if (artistPresent || albumPresent || yearPresent) {
					
					String details = trackName + " (";
					
					if (artistPresent) {
						details = details + artistName;
						if (albumPresent) details = details + ", " + albumName;
						if (yearPresent) details = details + ", " + albumYear;
					}
					else if (albumPresent) {
						details = details + albumName;
						if (yearPresent) details = details + ", " + albumYear;
					}
					else if (yearPresent) {
						details = details + albumYear;
					}
					
					descriptionName = details + ")";
				}
				
				if (item.isRemote()) {
					text = (descriptionName.length() > 0 ? descriptionName + " " : descriptionName) + item.uri;
				}
				else {
					text = descriptionName;
				}
			}
			else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) text = item.uri;
			}
		}
		
		return getString(R.string.listening_to, text);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		int id = item.getItemId();
		// An id of -1 is not a row position here, so it goes to the superclass.
		if (id == -1) return super.onContextItemSelected(item);
		
		switch (item.getGroupId()) {
			
			// Only records the item and opens the progress dialog; onPrepareDialog for that dialog
			// starts the actual fetch.
			case CONTEXT_MENU_GROUP_TRACK_INFO: {
				
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(id);
					if (selectedItem != null) {
						pendingInfoItem = selectedItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}
			
			// The write-settings check comes first, and the storage permission step follows; both
			// paths end in setSoundFromItem.
			case CONTEXT_MENU_GROUP_RINGTONE: {
				
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						saveSoundWithPermission(REQUEST_RINGTONE, id);
					}
					else {
						requestWriteSettingsPermission(REQUEST_RINGTONE, id);
					}
				}
				break;
			}
			case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND: {
				
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						saveSoundWithPermission(REQUEST_NOTIFICATION_SOUND, id);
					}
					else {
						requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, id);
					}
				}
				break;
			}
			case CONTEXT_MENU_GROUP_ALARM_SOUND: {
				
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						saveSoundWithPermission(REQUEST_ALARM_SOUND, id);
					}
					else {
						requestWriteSettingsPermission(REQUEST_ALARM_SOUND, id);
					}
				}
				break;
			}
			case CONTEXT_MENU_GROUP_SHARE: {
				if (shareMenuEnabled) {
					
					Intent shareIntent = null;
					if (playlist != null) {
						
						AudioItem selectedItem = playlist.getItem(id);
						if (selectedItem != null) {
							
							String description = describeNowPlaying(selectedItem);
							
							if (description.length() == 0) {
								// Need to ensure that something is included in message
								description = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
							}
							
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, description);
						}
						else {
							
							Toast errorToast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
							errorToast.show();
						}
					}
					else {
						
						Toast errorToast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						errorToast.show();
					}
					
					if (shareIntent != null) startActivity(shareIntent);
				}
				break;
			}
			
			// Builds a PendingIntent that starts AudioService playing this row of this playlist
			// and hands it to the cache service, which receives it with the uri to download. Each
			// PendingIntent gets its own code from RequestCodes.next(), so it is not matched to an
			// earlier one that would carry old extras.
			case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY: {
				
				if (playlist != null) {
					
					AudioItem selectedItem = playlist.getItem(id);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						
						int requestCode = RequestCodes.next();
						
						Playlist currentPlaylist = playlist;
						final String title = selectedItem.title;
						
						Intent selected = new Intent("com.mivorio.dev278432.app473381.audio.action.PLAY", null, this, AudioService.class);
						selected.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", id);
						selected.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) selected.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID", currentPlaylist.id);
						selected.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX", Radio253626_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {

							selected.putExtra("com.mivorio.dev278432.app473381.extra.TITLE", title);
						}
						
						// A nested PendingIntent lets the playlist be reloaded from its file when
						// no activity holds it in memory.
						Intent managerLoadIntent = Radio253626_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						selected.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), managerLoadIntent, 0));

						PendingIntent selectedPendingIntent = PendingIntent.getService(this, requestCode, selected, 0);
						
						if (selectedPendingIntent != null) {
							
							// When bound, the cache service is called directly; otherwise a
							// DOWNLOAD start intent carries the same uri, the autoplay flag and
							// the PendingIntent.
							if (audioCacheService != null) {
								
								audioCacheService.startDownload(selectedItem.uri, false, true, selectedPendingIntent);
							}
							else {
								
								Intent cacheIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", selectedItem.uri);
								cacheIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT", selectedPendingIntent);
								startService(cacheIntent);
							}
							
							getAnalyticsEvent();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Radio", "Play", "Radio253626");
						}
						else {
							
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			
			case CONTEXT_MENU_GROUP_DOWNLOAD: {
				
				if (playlist != null) {
					
					AudioItem selectedItem = playlist.getItem(id);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						
						// Without a binding, the download goes as a start intent with autoplay
						// off; with one, the service's download method is called.
						if (audioCacheService == null) {
							
							Intent cacheIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", selectedItem.uri);
							cacheIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", false);
							startService(cacheIntent); // download
						}
						else {
							
							audioCacheService.download(selectedItem.uri);
						}
					}
				}
				break;
			}
			
			case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD: {

				// Cancelling needs a bound cache service; otherwise the selection does nothing.
				if (playlist != null && audioCacheService != null) {
					AudioItem selectedItem = playlist.getItem(id);
					if (selectedItem != null) {
						
						audioCacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;
			}
			
			case CONTEXT_MENU_GROUP_PLAY:
			case CONTEXT_MENU_GROUP_PLAY_CACHED: {
				
				playTrackAt(id);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio253626");
				break;
			}
				
			// Pause and stop act only when the chosen row is the current track of the playlist the
			// service is on.
			case CONTEXT_MENU_GROUP_PAUSE: {

				if (audioService != null && playlist != null) {
					
					boolean doPause = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
					if (doPause) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent); // pause
					}
				}
				break;
			}
			case CONTEXT_MENU_GROUP_STOP: {
				
				if (audioService != null && playlist != null) {
					
					boolean doStop = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
					if (doStop) {
						
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent); // stop
					}
				}
				break;
			}
			// Stops playback only when the row is the service's current track. The cached progress
			// is reset to 0 whenever the cache service is bound, and rows are redrawn when
			// anything changed.
			case CONTEXT_MENU_GROUP_INTERRUPT_STREAM: {

				if (audioService != null && playlist != null) {

					boolean doInterrupt = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
					
					boolean redrawList = false;
					if (doInterrupt) {
						
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						
						audioService.stopPlayback();
						if (audioCacheService != null) {
							
							audioCacheService.setItemProgress(playlist.getUri(id), 0);
						}
						redrawList = true;
					}
					else {
						if (audioCacheService != null) {
							
							audioCacheService.setItemProgress(playlist.getUri(id), 0);
							redrawList = true;
						}
					}
					
					if (redrawList) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;
			}

			// Deletes through the bound service, or with a DELETE start intent when the service is
			// not bound.
			case CONTEXT_MENU_GROUP_DELETE_FROM_CACHE: {
				
				if (playlist != null) {
					
					AudioItem selectedItem = playlist.getItem(id);
					if (selectedItem != null) {
	
						if (audioCacheService == null) {
							
							Intent cacheIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", selectedItem.uri);
							startService(cacheIntent); // delete
						}
						else {
							
							audioCacheService.deleteFromCache(selectedItem.uri);
						}
					}
				}
				break;
			}
			
			default: { return super.onContextItemSelected(item); }
		}
		
		// Every group handled above reports the selection as consumed, even when its checks
		// skipped the action.
		return true;
	}

	/**
	 * Registered in onStart for the two result actions that SetRingtoneService broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			if ("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET".equals(action)) {
				
			}
			else if ("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR".equals(action)) {
				
			}
		}

	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * The framework keeps a created dialog per id until removeDialog. The progress dialog is
	 * removed after each fetch, so it is rebuilt and onPrepareDialog starts a new fetch each time
	 * it is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		
	    Dialog dialog;
	    
	    switch(id) {

	    case DIALOG_GETTING_TRACK_INFO: {
	    	
	    	ProgressDialog progressDialog = new ProgressDialog(this);
	    	dialog = progressDialog;
	    	
	    	progressDialog.setMessage(getString(R.string.getting_track_info));
	    	progressDialog.setIndeterminate(true);
    	
	    	progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					
					// Cancelling while a task runs stops that task and drops the pending item, so
					// showTrackInfo will not be called for it.
					if (infoLoadTask != null) {

						infoLoadTask.cancel(true);
						infoLoadTask = null;
						pendingInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
    	
	    	break;
	    }
	    // The inflated view is kept in trackInfoView for onPrepareDialog and for saving the scroll
	    // offset. OK or cancel clear showingTrackInfo, so a recreation will not reopen the dialog.
	    case DIALOG_TRACK_INFO: {
	    	
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
	
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						
						showingTrackInfo = false;
					}
				
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
					@Override
					public void onCancel(DialogInterface dialog) {

						showingTrackInfo = false;
					}
				})
				.create();
			break;
	    }
	    
	    default: {
	    	dialog = super.onCreateDialog(id);
	    	break;
	    }
	    }
	    
	    return dialog;
	}

	@Override
	public void onClick(View v) {

		if (v == null) return;
		
		switch (v.getId()) {
			
			// Play resends the activity's playlist and asks for its current index, or 0 without a
			// playlist, using an explicit start intent.
			case R.id.play: {
				
				if (audioService != null) {
					
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					
					Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					startIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					startIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
					startService(startIntent);
					
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio253626");
				}
		    	break;
		    }

			case R.id.pause: {

				if (audioService != null) {
					
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}

		    	break;
		    }

			case R.id.stop: {
		    	
				if (audioService != null) {
					
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
		    	break;
		    }
			
			// Previous and next go to the service when it is on this playlist. Otherwise only the
			// local selection moves and the rows are redrawn, without starting playback.
			case R.id.prev: {
		    	
				if (isCurrentPlaylistPlaying()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else if (playlist != null) {
					
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else {
					
					Toast errorToast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					errorToast.show();
				}
		    	break;
		    }

			case R.id.next: {
		    	
				if (isCurrentPlaylistPlaying()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else if (playlist != null) {
					
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else {
					
					Toast errorToast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					errorToast.show();
				}
		    	break;
		    }

			// Shuffle toggles between SEQUENTIAL and SHUFFLE based on the current effective mode.
			case R.id.indicator_shuffle: {
				
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				
				break;
			}

			case R.id.indicator_repeat: {
				
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist
				// the cycle starts from OFF.
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
				
				break;
			}

			default: {
				// Do nothing
			}
		}
	}
	
	/**
	 * Handles the playlist manager's replies: a loaded or expanded playlist replaces the current
	 * one, a failed load falls back to expansion, and an expansion error only hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			if ("com.mivorio.dev278432.app473381.Radio253626.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Worked out before the playlist is replaced: true when the service is bound and
				// holds either no playlist or one the same as the old playlist. An unbound service
				// gives false, and so does a service on some other playlist.
				boolean updateService = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
				
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// The shuffle mode is read before the swap, so the new list keeps the old list's
				// mode, while repeat is set to OFF.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				
				Playlist loadedPlaylist = Radio253626_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					
					refreshPlaylistView();
					// The loaded playlist is written back through the manager after it is shown.
					savePlaylistToFile();
					
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					
					syncPlayerUi();

					if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
						
						if (blinker != null) blinker.start();
					}
				}
			}
			else if ("com.mivorio.dev278432.app473381.Radio253626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				
				// A failed load is followed by expanding the resources, which ends in
				// PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			}
			else if ("com.mivorio.dev278432.app473381.Radio253626.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as a load, but without saving here, because the expand request asked
				// the manager to save after expanding. The spinner is hidden even when no playlist
				// came back.
				boolean updateService = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
				
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				
				Playlist loadedPlaylist = Radio253626_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					
					refreshPlaylistView();
					
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
		    	hideRefreshIcon();
			}
			else if ("com.mivorio.dev278432.app473381.Radio253626.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
			}
			else if ("com.mivorio.dev278432.app473381.Radio253626.PlaylistManager.broadcast.ERROR".equals(action)) {
				
				String statusName = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					
					// valueOf needs the STATUS extra to name a PlaylistStatus constant; only
					// ERROR_EXPANDING has an effect.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					
					switch (status) {
						
						case ERROR_EXPANDING: {
							
					    	hideRefreshIcon();
					    	break;
						}
	
						default: break;
					}
				}
			}
		}

	}
	
	/**
	 * Does nothing unless the service is on this playlist. The title is set only when the title
	 * view is not cached yet. The old ticker is removed before a new one is posted, so repeated
	 * calls do not stack tickers.
	 */
	private void syncPlayerUi() {
		
		if (audioService != null && isCurrentPlaylistPlaying()) {

			if (audioService.hasTrack()) {
				
				if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
				int currentPosition = audioService.getPosition();
				setTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.removeCallbacks(progressTicker);
					timeCurrentView.postDelayed(progressTicker, PROGRESS_TICKER_DELAY);
				}
			}
			else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	/**
	 * Stores the text and shows it, looking up the title view on first use.
	 */
	private void setTrackTitle(String statusText) {
		this.statusText = statusText;
		
		if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(statusText);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio253626_activity_title);
		
		// Inflates the radio controls into their stub. NO_ID keeps the id the inflated layout
		// defines; a failed inflation hides the stub.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) stub.setVisibility(View.GONE);
		}

		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (appNameId == Color.WHITE) {
			
			appNameId = AppInfo.getAppNameId(this);
		}
		
		// A non-null saved state is treated as a recreation: dialog content, status text and menu
		// flags are restored, and launch autoplay is skipped.
		boolean isOrientationChange = savedInstanceState != null;
		boolean showTrackOnStartup = false;
		boolean startFromNotification = false;
		if (isOrientationChange) {

			showTrackOnStartup = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showTrackOnStartup;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A restored pending item means a fetch was in progress, so startup is treated as
			// showing track info and the load below uses a maximum age of 0.
			pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingInfoItem != null) {
				
				showTrackOnStartup = true;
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
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			
			// The explicit autoplay track is read only on a fresh start, so a rotation does not
			// replay it.
			autoPlayTrack = isOrientationChange ? -1 : intent.getIntExtra("AutoPlayTrack", -1);
			startFromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		
		// No autoplay when restored or opened from a notification
		autoPlayOnStart = !isOrientationChange && !startFromNotification;
		
		// When the manager is idle, an expandable playlist is requested from the saved file, and a
		// plain one is built from the resource arrays and shown at once. When the manager is busy,
		// only the flags are set and the spinner shows during expansion; the list comes from its
		// later broadcast.
		if (!Radio253626_PlaylistManager.isLoadingOrExpanding(this)) {
			
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio253626_track_types, R.array.Radio253626_track_files);
			if (playlistExpandable) {
				
				needRefreshAction = true;
				// A saved playlist older than a day is reloaded. With a
				// track info dialog pending the maximum age is 0.
				loadPlaylist(showingTrackInfo || showTrackOnStartup ? 0L : DateUtils.DAY_IN_MILLIS);
			}
			else {

			     	Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
			     	builder.name = PLAYLIST_ASSET_FOLDER;

			     	builder = builder
					     	.fromResources(this, R.array.Radio253626_track_files, R.array.Radio253626_track_titles, R.array.Radio253626_track_descriptions, R.array.Radio253626_track_types);
			     	
			     	builder.source = Playlist.PlaylistSource.AUTOMATIC;
			     	builder.shuffleMode = getPlaylistMode();
			     	builder.repeatMode = Playlist.RepeatMode.OFF;
			     	builder.ownerClassName = getClass().getName();
				
				playlist = builder.build();
				refreshPlaylistView();
			}
		}
		else {
			
			// Chained assignment: both flags get the expandability result, and only on a fresh
			// start, since a recreation has already restored them.
			if (!isOrientationChange) needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio253626_track_types, R.array.Radio253626_track_files);
			
			if (Radio253626_PlaylistManager.isExpanding(this)) showRefreshIcon();
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// Color.WHITE selects the toolbar theme's colors until onToolbarSwatchReady supplies a
		// swatch.
		applyThemeColor(Color.WHITE);
	}

	/**
	 * The maximum age is passed to the manager, which replies with PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		
		Intent loadService = new Intent("com.mivorio.dev278432.app473381.Radio253626.PlaylistManager.action.LOAD", null, this, Radio253626_PlaylistManager.class);
		loadService.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadService.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadService);
	}

	/**
	 * The playlist is handed to the manager through its static setter before the save request
	 * starts, because the intent carries only the file name.
	 */
	private void savePlaylistToFile() {
		
		Intent saveService = new Intent("com.mivorio.dev278432.app473381.Radio253626.PlaylistManager.action.SAVE", null, this, Radio253626_PlaylistManager.class);
		saveService.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio253626_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveService);
	}

	/**
	 * Seeds the manager with a playlist built from the builder fields set here, passes the four
	 * resource array ids, and asks it to save after expanding. The spinner stays until
	 * PLAYLIST_EXPANDED or an ERROR status arrives.
	 */
	private void expandPlaylist() {

		Intent expandService = new Intent("com.mivorio.dev278432.app473381.Radio253626.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio253626_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		
		builder.name = PLAYLIST_ASSET_FOLDER;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();

		Radio253626_PlaylistManager.setCurrentPlaylist(builder.build());
		expandService.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID", R.array.Radio253626_track_files);
		expandService.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio253626_track_titles);
		expandService.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio253626_track_descriptions);
		expandService.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio253626_track_types);
		expandService.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandService.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandService);
		
		showRefreshIcon();
	}

	@Override
	public void onResume() {
		
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		
		resumingFromRetain = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onPause() {

		// The list position is saved on every pause, so restoreScrollPosition can return to it
		// after a reload or a restart.
		super.onPause();

		saveListState();
		
		resumingFromRetain = false;
	}

	/**
	 * When coming back from stopped, an expandable playlist is refreshed according to the
	 * manager's stored status: EXPANDED triggers a new expansion, and SAVED reloads the file if it
	 * is more than a day old.
	 */
	@Override
	protected void onRestart() {
		
		super.onRestart();
		
		if (playlistExpandable) {
			
			AdManager.reset();
			
			PlaylistStatus status = Radio253626_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
	    // Share is forced onto the action bar with its own icon, or removed when sharing is not
	    // offered in the options.
	    if (shareInOptions) {

			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		    	if (shareItem != null) {
			    	shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    			shareItem.setIcon(R.drawable.ic_share_black_24dp);
		    	}
			}
	    }
	    else {
	    	
	    	menu.removeItem(R.id.share);
	    }
	    
	    // The refresh item is kept only for expandable playlists, and a spinner requested earlier
	    // is shown now that the item exists.
	    if (needRefreshAction) {

		    refreshMenuItem = menu.findItem(R.id.refresh);
		    if (startProgressWhenReady) {
		    	
		    	showRefreshIcon();
		    }
	    }
	    else {
	    	
		    refreshMenuItem = null;
	    	menu.removeItem(R.id.refresh);
	    }
	    
	    return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			// Refresh saves the list position first, so the rebuilt list scrolls back to the same
			// row.
			case R.id.refresh: {
				
				saveListState();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio253626");
				handled = true;
				break;
			}
			case R.id.repeat_mode_all: {
				
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;
			}
			// Share text prefers the service's now-playing text (unless it is no_track) plus the
			// uri for a remote item. Without a track in the service it describes the playlist's
			// current item, and it falls back to the app name when the text is still empty.
			case R.id.share: {
				
				String description = "";
				if (audioService != null && audioService.hasTrack()) {
					
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						description = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.isRemote()) {
						if (description.length() > 0) {
							description = description + " ";
						}
						description = description + current.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					description = describeNowPlaying(playlist.getCurrentItem());
				}
				
				String shareText = description.length() == 0
						? getString(R.string.listening_to, AppInfo.getAppName(this, appNameId)) : description;
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.stop: {
				
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			}
			default: {
				handled = false;
				break;
			}
		}
		
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onDelayedAdLoad() {
		
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It then
	 * cancels the sync task, unbinds both services and removes the three receivers, which is what
	 * lets onStart set them up again. Cached title and seek bar views are dropped so they are
	 * looked up again later.
	 */
	@Override
	public void onStop() {
		
		super.onStop();
		
		if (playlistExpandable && !Radio253626_PlaylistManager.isSavingOrExpanding(this)) savePlaylistToFile();
		
		if (cacheSyncTask != null) {
			
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Clearing bindRequested together with serviceBound lets the next onStart bind again.
		if (serviceBound) {

			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {

			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (ringtoneReceiver != null) {

			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {

			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (timeCurrentView != null) timeCurrentView.removeCallbacks(progressTicker);
		if (seekBar != null) seekBar.removeCallbacks(progressTicker);

		trackTitleView = null;
		
		seekBar = null;
		
		hideRefreshIcon();
	}

	/**
	 * Background pass that brings each playlist item's cache record in line with the files on disk
	 * and with the service's playback. It reads the activity through the activity field, which
	 * must be set before execute. It returns a Boolean telling whether any record changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		
		Radio253626 activity;
		
		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			
			boolean anyChange = false;
			
			Playlist playlist = activity.playlist;
			
			if (playlist != null && activity.audioCacheService != null) {

				boolean downloadAllowed = NetworkState.isOnline();
				
				if (activity.audioService != null) {
					
					boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					
					int count = activity.playlist.size();
					for (int index = 0; index < count && !isCancelled(); index++) {
						
						AudioItem item = activity.playlist.getItem(index);
						if (item == null) continue;
					    
						String uri = item.uri;
						boolean isCurrentItem = item.isSameAs(currentItem);
						// A cached flag whose file is gone is cleared. A DOWNLOADED record gets
						// the flag back if its file exists, otherwise its state drops to NONE.
						if (activity.audioCacheService.isDownloaded(uri)) {
					    
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							if (cacheItem.cached) {
								
								// A cached file counts as available only while the file still exists.
								if (!activity.cachedFileExists(cacheItem.fileName)) {
									activity.audioCacheService.setItemFlag(uri, false);
									anyChange = true;
								}
							}
							else if (cacheItem.state == CacheState.DOWNLOADED) {
								
								// Handle the case where the file was removed from the cache folder
								if (activity.cachedFileExists(cacheItem.fileName)) {
									
									activity.audioCacheService.setItemFlag(uri, true);
								}
								else {
									
									activity.audioCacheService.setItemStatus(uri, CacheState.NONE);
								}
								anyChange = true;
							}
							
							CacheState cacheState = cacheItem.state;
							// While online, QUEUED items that are downloadable and not streams
							// start downloading. PLAYING or STREAMING records for items that are
							// not the service's current one become STOPPED.
							if (downloadAllowed && cacheState == CacheState.QUEUED) {
								
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									
									activity.audioCacheService.download(item.uri);
								}
							}
							else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
								
								activity.audioCacheService.setItemStatus(uri, CacheState.STOPPED);
								anyChange = true;
							}
						}
					    
						// The service's current item gets STREAMING or PLAYING while playing, and
						// PAUSED while paused.
						if (isCurrentPlaylist && isCurrentItem) {
							
							if (activity.audioService.isPlaying()) {
								
								if (activity.audioService.isStreaming()) {
									
									activity.audioCacheService.setItemStatus(uri, CacheState.STREAMING);
								}
								else {
									
									activity.audioCacheService.setItemStatus(uri, CacheState.PLAYING);
								}
								anyChange = true;
							}
							else if (activity.audioService.isPaused()) {
								
								activity.audioCacheService.setItemStatus(uri, CacheState.PAUSED);
								anyChange = true;
							}
						}
					}
				}
				else {
					
					// Without a bound audio service only the file checks run: a cached flag with a
					// missing file is cleared, and a DOWNLOADED record is flagged or reset to
					// NONE.
					int count = activity.playlist.size();
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item == null) continue;
					    
						String uri = item.uri;
					    
						if (activity.audioCacheService.isDownloaded(uri)) {
							
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							if (cacheItem.cached) {
								
								if (activity.cachedFileExists(cacheItem.fileName)) continue;
								activity.audioCacheService.setItemFlag(uri, false);
							}
							else {
								
								if (cacheItem.state != CacheState.DOWNLOADED) continue;
								
								// Handle the case where the file was removed from the cache folder
								if (activity.cachedFileExists(cacheItem.fileName)) {
									
									activity.audioCacheService.setItemFlag(uri, true);
								}
								else {
									
									activity.audioCacheService.setItemStatus(uri, CacheState.NONE);
								}
							}
							anyChange = true;
						}
					}
				}
			}
			else if (activity.playlist != null) {
				
				AudioCacheService cacheService = activity.audioCacheService;
			}
				
			return anyChange;
		}
		
		/**
		 * Rows are redrawn only when the pass changed something and was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			
			Boolean anyChange = (Boolean)result;
			if (!isCancelled() && anyChange && activity.recyclerView != null) {

				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}

	}
	
	@Override
	public void onStart() {
		
		super.onStart();
		
		// The player type is read from preferences each time the activity becomes visible.
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Binds the audio service unless it is bound or a bind is pending. The cache service is
		// guarded by cacheBound alone.
		if (!serviceBound && !bindRequested) {
			
			bindRequested = true;

			Intent service = new Intent("com.mivorio.dev278432.app473381.audio.action.START", null, this, AudioService.class);
			service.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
			
			bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		
		// Each receiver is created and registered only when absent, so a repeated onStart adds no
		// duplicates.
		if (audioServiceReceiver == null) {

			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev278432.app473381.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}
		
		if (ringtoneReceiver == null) {
			
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}
		
		if (playlistManagerReceiver == null) {
			
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app473381.Radio253626.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev278432.app473381.Radio253626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev278432.app473381.Radio253626.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev278432.app473381.Radio253626.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev278432.app473381.Radio253626.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}
		
		// Brings the controls up to date for a service that was already bound; before the first
		// connection this does nothing.
		syncPlayerUi();
		
	}

	/**
	 * The dialog's scroll offset is captured only while the track info dialog shows; the dialog
	 * text fields are saved every time.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);
		
        if (pendingInfoItem != null) outState.putParcelable("GettingTrackInfo", pendingInfoItem);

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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}
	
	/**
	 * True for a non-null value that differs from lastBadHtml; with lastBadHtml null, any non-null
	 * uri counts as changed.
	 */
	private boolean isHtmlChanged(String html) {
		
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * For the track info dialog, each metadata row shows only when its text is non-empty, and a
	 * missing title shows track_has_no_title. For the progress dialog, the fetch for
	 * pendingInfoItem starts here.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_TRACK_INFO) {
			
			if (showingTrackInfo && trackInfoView != null) {

		        	TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
		        	if (title != null) {

		        		title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
		        	}
		        	
		    		View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
		    		View artistLine = trackInfoView.findViewById(R.id.artist_line);
		        	TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
		        	if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
		        		
		        		if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
		        		if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
		        		if (artist != null) {
		        			artist.setText(trackInfoArtist);
		        			artist.setVisibility(View.VISIBLE);
		        		}

		        	}
		        	else {
		        		if (artistHeading != null) artistHeading.setVisibility(View.GONE);
		        		if (artistLine != null) artistLine.setVisibility(View.GONE);
		        		if (artist != null) artist.setVisibility(View.GONE);
		        	}
		        	
		    		View albumHeading = trackInfoView.findViewById(R.id.album_heading);
		    		View albumLine = trackInfoView.findViewById(R.id.album_line);
		        	TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
		        	if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

		        		if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
		        		if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
		        		if (album != null) {
		        			album.setText(trackInfoAlbum);
		        			album.setVisibility(View.VISIBLE);
		        		}

		        	}
		        	else {
		        		if (albumHeading != null) albumHeading.setVisibility(View.GONE);
		        		if (albumLine != null) albumLine.setVisibility(View.GONE);
		        		if (album != null) album.setVisibility(View.GONE);
		        	}
		        	
		    		View yearHeading = trackInfoView.findViewById(R.id.year_heading);
		    		View yearLine = trackInfoView.findViewById(R.id.year_line);
		        	TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
		        	if (trackInfoYear != null && trackInfoYear.length() > 0) {

		        		if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
		        		if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
		        		if (year != null) {
		        			year.setText(trackInfoYear);
		        			year.setVisibility(View.VISIBLE);
		        		}

		        	}
		        	else {
		        		if (yearHeading != null) yearHeading.setVisibility(View.GONE);
		        		if (yearLine != null) yearLine.setVisibility(View.GONE);
		        		if (year != null) year.setVisibility(View.GONE);
		        	}
		        	
		    		View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
		    		View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
		        	TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
		        	if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				
		        		if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
		        		if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
		        		if (shoutcast != null) {
		        			shoutcast.setText(trackInfoShoutcast);
		        			shoutcast.setVisibility(View.VISIBLE);
		        		}

		        	}
		        	else {
		        		if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
		        		if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
		        		if (shoutcast != null) shoutcast.setVisibility(View.GONE);
		        	}
		        	
		    		View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
		    		View descriptionLine = trackInfoView.findViewById(R.id.description_line);
		        	TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
		        	if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

		        		if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
		        		if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
		        		if (description != null) {
		        			description.setText(trackInfoDescription);
		        			description.setVisibility(View.VISIBLE);
		        			
		    	        	final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
		    	        	if (scrollView != null) {
	
		    	        		// Scrolling is posted so it runs after the dialog lays out;
		    	        		// scrolling before layout would have no content height to scroll
		    	        		// within.
		    	        		scrollView.post(new Runnable() {
		    	        			@Override
		    	        			public void run() {
		    	        				scrollView.scrollTo(0, trackInfoScrollY);
		    	        			}
		    	        		});
		    	        	}
		        		}

		        	}
		        	else {
		        		if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
		        		if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
		        		if (description != null) description.setVisibility(View.GONE);
		        	}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			
			final AudioItem item = pendingInfoItem;
			if (item != null) {
				
				// Live streams use StreamInfoTask unless their uri equals lastBadHtml, in which
				// case empty info is shown at once without a fetch.
				if (item.type.isLiveStream()) {
					
					if (isHtmlChanged(item.uri)) {
						
						pendingInfoItem = item;
						
						TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
							
							@Override
							public void onResult(TrackInfo2 result) {
								showTrackInfo(item, result);
							}
						};
					
						StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
						infoLoadTask = streamInfoTask;
						streamInfoTask.execute(new String[] { item.uri });
					}
					else {
						
						showTrackInfo(item, TrackInfo2.empty());
					}
					
					return;
				}
				
				pendingInfoItem = item;
				
				final TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
					
					@Override
					public void onResult(TrackInfo2 result) {
						showTrackInfo(item, result);
					}
				};
			
				if (item.isAsset()) {
				
					AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
					infoLoadTask = assetInfoTask;

					try {
						
						// Asset paths are joined with the playlist folder: folder "radio" and uri
						// "a.mp3" open "radio/a.mp3". An empty or missing folder leaves the uri
						// alone.
						String fileName = item.uri;
						String audioFolderUrl = playlist != null ? playlist.folder : null;
						if (audioFolderUrl != null && !"".equals(audioFolderUrl)) fileName = audioFolderUrl + "/" + fileName;
							
						AssetFileDescriptor afd = getAssets().openFd(fileName);
				
						assetInfoTask.execute(new AssetFileDescriptor[] { afd });
					} catch (IOException e) {
						e.printStackTrace();
						
						infoLoadTask = null;
						pendingInfoItem = null;

						if (mainHandler != null) {
							mainHandler.post(new Runnable() {
								
								@Override
								public void run() {
									trackInfoTitle = item.title;
									trackInfoArtist = "";
									trackInfoAlbum = "";
									trackInfoYear = "";
									trackInfoDescription = getString(R.string.error_getting_audio_asset, item.uri);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					}
				}
				else {
					
					RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
					infoLoadTask = remoteInfoTask;
					remoteInfoTask.execute(new String[] { item.uri });
				}

			}
			else {
				
				// With no pending item the progress dialog is removed on a later message instead
				// of starting a fetch.
				if (mainHandler != null) {
					mainHandler.post(new Runnable() {
						
						@Override
						public void run() {
							
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	/**
	 * Cancels any info fetch and drops the pending item so no result arrives after destruction.
	 * The blinker is stopped before the superclass finishes destruction.
	 */
	@Override
	public void onDestroy() {
		
		if (infoLoadTask != null) {
			
			infoLoadTask.cancel(true);
			infoLoadTask = null;
		}
		pendingInfoItem = null;
		
		audioService = null;
		blinker.stop();
		
		super.onDestroy();
	}
}
