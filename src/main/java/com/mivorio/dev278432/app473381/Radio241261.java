/*
 * Shows a list of radio stations and audio tracks, plays them through a bound playback service,
 * and manages an offline cache through a second bound service. The playlist is either built from
 * resource arrays here or loaded and expanded by a playlist manager service, whose local
 * broadcasts come back to PlaylistManagerReceiver. Playback-state broadcasts update the buttons,
 * title and time text through AudioServiceReceiver. A track-info request shows a progress dialog,
 * starts a fetch task when that dialog is prepared, and replaces it with a filled info dialog when
 * the task's callback calls showTrackInfo. onCreate must run before onStart, because it creates
 * the broadcast manager that onStart registers receivers with; onStart binds and registers, and
 * onStop undoes both so the next onStart repeats them.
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

/** Allows playback and downloading of a list of audio files */
public class Radio241261 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener {
	/**
	 * 24*60*60*1000 = 86,400,000 ms, which fits in an int. It is the maximum age passed to the
	 * playlist manager's LOAD request; onCreate passes 0 instead when a track-info dialog is being
	 * restored.
	 */
	private static final int MAX_CACHE_AGE = 24*60*60*1000; // 1 day
	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog;
	 * TRACK_INFO_DIALOG shows the results and GET_TRACK_INFO_DIALOG is the progress dialog shown
	 * while they are fetched.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	protected static final int GET_TRACK_INFO_DIALOG = 3;
	/* package */ Playlist playlist;
	/**
	 * pendingType and pendingTrack carry a ringtone request across a permission prompt or the
	 * write-settings screen. -1 means nothing is pending, and every outcome path resets both to
	 * -1.
	 */
	private int pendingType = -1;
	private int pendingTrack = -1;
	/* package */ final static String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	/* package */ final static String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	/* package */ final static String LAST_BAD_HTML_KEY = "LastBad7Html";
	/* package */ final static String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	/* package */ final static String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	/* package */ final static String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	/* package */ final static String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	/* package */ final static String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	/* package */ final static String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	/**
	 * Bundle keys used only by onSaveInstanceState and read back in onCreate.
	 */
	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	private static final String PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
	/**
	 * These three codes name the kind of sound to set and also serve as the permission request
	 * code, so onRequestPermissionsResult can map the grant back to a RingtoneManager type.
	 */
	private static final int RINGTONE_PERMISSION = 1;
	private static final int NOTIFICATION_PERMISSION = 2;
	private static final int ALARM_PERMISSION = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it to retry
	 * the pending ringtone request.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;
	private static final String STATUS_TEXT_KEY = "StatusText";

	private static boolean firstLaunch = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();

	/**
	 * -1 means the app name resource has not been looked up yet; onCreate resolves it and the
	 * share actions use it for their fallback text.
	 */
	int appNameId = -1;

	private int toolbarColor;

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
	 * the instance state and compared against the no_track string by AudioServiceReceiver.
	 */
	private String statusText;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	/**
	 * autoPlayTrack is the index from the launching intent's AutoPlayTrack extra, or -1;
	 * autoPlayPending requests playing track 0 on a fresh launch that did not come from the
	 * notification. Whichever of onServiceConnected or refreshPlaylistView first sees both a
	 * playlist and a service consumes them.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;
	private AudioService audioService;
	/**
	 * Overwritten from the stored preference in each onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * A single Toast reused by showToast, so a new mode message replaces the one on screen instead
	 * of queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Both colors start at this fixed value and are replaced by applyThemeColor, which onCreate
	 * calls with -1.
	 */
	private int textColor = -536870913;
	private int tintColor = -536870913;
	/**
	 * serviceBound is set by the connection callback; bindRequested is set before bindService so a
	 * second onStart does not bind again while the first connection is still pending. onStop
	 * clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/* package */ boolean showingTrackInfo;
	/**
	 * progressWhenReady records a refresh-spinner request made before the options menu existed;
	 * onCreateOptionsMenu shows the spinner and showRefreshProgress clears the flag.
	 * needRefreshAction keeps the refresh item in the menu and is set only for expandable
	 * playlists.
	 */
	private boolean progressWhenReady;
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	/**
	 * Inflated once in onCreateDialog and kept so onPrepareDialog and onSaveInstanceState can
	 * reach its child views.
	 */
	private View trackInfoView;
	/* package */ TrackInfoTask trackInfoTask;
	/* package */ AudioItem pendingTrackInfoItem;
	/**
	 * These flags decide which entries the track context menu and options menu offer;
	 * onContextItemSelected checks them again before acting.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareInMenu = true;
	/**
	 * Flipped by each blink tick so the time text alternates between visible and invisible.
	 */
	private boolean titleVisible = false;
	private AudioCacheService audioCacheService;
	/* package */ String trackInfoTitle;
	/* package */ String trackInfoAlbum;
	/* package */ String trackInfoArtist;
	/* package */ String trackInfoYear;
	/* package */ String trackInfoShoutcast;
	/* package */ String trackInfoDescription;
	/* package */ int trackInfoScrollY;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/* package */ volatile String lastBadHtml;
	/**
	 * Cancelled and released in onStop so its loop stops early.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Created when the activity is constructed on the main thread; dialog changes from the
	 * track-info path are posted to it.
	 */
	private final Handler handler = new Handler();
	private boolean cacheBound;
	private boolean playlistExpandable;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainedInstance;
	/**
	 * Rotation of the default display, recorded in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * On connect the service is taken from the binder's serviceRef and the UI refreshed. If the
	 * service has no playlist it is given this one; if it holds the same playlist, its copy
	 * replaces this one and the adapter's, because the service's copy carries the current track
	 * and state. Then a pending auto-play is consumed.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			audioService = (AudioService) serviceBinder.serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else {
					// The service's copy carries the current track and state, so adopt it
					if (playlist.isSameAs(audioPlaylist)) {
						playlist = audioPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioPlaylist);
						}
					}
				}
				// Starting is allowed only when the service is stopped, or paused on a different
				// playlist, so a track that is playing or paused here, or playing elsewhere, is
				// never interrupted by auto-play.
				boolean canStart = audioService.isStopped() ||
						(audioService.isPaused() && !isPlayingThisPlaylist());
				// A specific track from the intent wins over the plain track-0 request; both are
				// cleared whether or not playback started, so auto-play is tried at most once.
				if (autoPlayTrack >= 0) {
					if (canStart) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (canStart) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	/**
	 * On connect the cache service switches to the audio_cache.dat file and asks for
	 * Radio241261_cache.dat to be loaded and deleted; on disconnect the bound flag and pendingTask
	 * are cleared.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
			cacheBound = true;
			// switch to a different cache file than the default
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.requestLoadAndDelete("Radio241261_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingTask = null;
		}
	};

	private AudioHolder pendingTask;
	/**
	 * Each tick toggles the time text's visibility; startBlinking runs it while paused, and
	 * stopBlinking makes the text visible again.
	 */
	private BlinkController titleBlinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio241261_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Builds "title (artist, album, year)" using only the parts that are non-empty, then appends
	 * the URI for remote items; without a title the URI alone is used. For example, title "Song",
	 * artist "A", no album, year "1999" gives "Song (A, 1999)". The result always goes through the
	 * listening_to format string, including a null track.
	 */
	private String buildNowPlayingText(AudioItem track) {
		String nowPlaying = "";
		if (track != null) {
			String title = track.title;
			boolean hasTitle = (title != null && title.length() > 0);
			String artist = track.artist;
			String album = track.album;
			String year = track.year;
			boolean hasArtist = (artist != null && artist.length() > 0);
			boolean hasAlbum = (album != null && album.length() > 0);
			boolean hasYear = (year != null && year.length() > 0);
			if (hasTitle)  {
				nowPlaying = title;
				if (hasArtist || hasAlbum || hasYear) {
					nowPlaying += " (";
					if (hasArtist) {
						nowPlaying += artist;
						if (hasAlbum) {
							nowPlaying += ", " + album;
						}
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else if (hasAlbum) {
						nowPlaying += album;
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else if (hasYear) {
						nowPlaying += year;
					}
					nowPlaying += ")";
				}
				// Remote items get their URI appended after a space, so the shared text carries a
				// link to the stream.
				if (track.isRemote()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += track.uri;
				}
			} else {
				// Without a title the URI is the only text; a null or empty URI leaves the text
				// empty inside the format string.
				String pageTitle = track.uri;
				if (pageTitle != null && pageTitle.length() > 0) {
					nowPlaying = track.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlaying);
	}

	@Override
	protected boolean isParentReachable() {
		// The static checker decides whether the parent screen can be reached, using the
		// "material" key.
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public final void onItemClick(int trackIndex) {
		if (trackIndex < 0) {
			return;
		}
		playTrack(trackIndex);
		buildEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio241261");
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem track = playlist.getItem(trackIndex);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && isTelephonyAvailable()) {
				menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
			}
			// The offline cache's items, for a file that can be downloaded
			if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
				if (audioCacheService != null && audioCacheService.isCached(track.uri)) {
					menu.add(19, trackIndex, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
				} else {
					menu.add(12, trackIndex, Menu.NONE, R.string.audio_context_menu_download);
				}
			}
		}
	}

	/**
	 * Creates the adapter on first use, otherwise hands it the current playlist; then restores the
	 * saved scroll position. A pending auto-play is consumed here with the same
	 * stopped-or-paused-elsewhere rule as onServiceConnected, since the playlist may arrive after
	 * the service connects.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio241261));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListScroll();
		// start a pending auto-play if the service is stopped, or paused on another playlist
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				// samePlaylist lets a paused service on another playlist be taken over, while a
				// pause on this playlist is left for the user to resume.
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	private SharedPreferences getPrefs() {
		// A named preferences file holding PLAYLIST_MODE and REPEAT_MODE; list position uses the
		// activity-private getPreferences store instead.
		return getSharedPreferences("com.mivorio.dev278432.app473381.AudioActivity", MODE_PRIVATE);
	}

	private boolean isPlayingThisPlaylist() {
		// True only when the service is bound, this activity has a playlist, and Playlist.isSameAs
		// treats the service's playlist as this one.
		return (audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()));
	}

	private void restoreListScroll() {
		// Reads the first visible row saved by saveListState, defaulting to row 0.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int scrollPos = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(scrollPos);
			}
		}
	}

	// save data tied to the current track order
	private void saveListState() {
		// Stores the first fully visible row, with NO_POSITION (for example an empty list) stored
		// as 0, plus the playback state name and current track index. commit writes synchronously,
		// so the values are on disk before onPause returns.
		if (layoutManager != null) {
			int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (currentIndex == RecyclerView.NO_POSITION) {
				currentIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", currentIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void applyThemeColor(int color) {
		// -1 means no swatch color: the toolbar theme's primary color is used instead. If the
		// theme attribute is missing, textColor keeps its previous value and color is left unused.
		if (color == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				textColor = color;
			}
		} else {
			textColor = color;
		}

		// tintColor starts as textColor and becomes the toolbar theme's secondary color when that
		// theme exists.
		tintColor = textColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
		}
		// tinting cross-platform didn't work, so just do it manually
		ImageView imageView = (ImageView) findViewById(R.id.play);
		// SRC_IN keeps each icon's shape but fills it with textColor, the same color as the title
		// and time text.
		if (imageView != null) {
			imageView.setColorFilter(textColor,
					PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(textColor,
					PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(textColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(textColor);
		}

		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(textColor,
					PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int mutedColor, int vibrantColor) {
		// A muted color of -1 leaves the control bar's background unchanged; the vibrant color
		// goes to applyThemeColor, where -1 falls back to the theme.
		if (mutedColor != -1) {
			toolbarColor = mutedColor;
			LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlLayout != null) {
				controlLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(vibrantColor);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareInMenu) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handled decides whether the base class also sees the item. The shuffle cases leave it
		// false, and the repeat cases set it only when a playlist exists.
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;

			case R.id.share:
				String nowPlaying = "";
				// When the service is active its now-playing text is used, unless it is empty or
				// equals no_track, with the remote URI appended; otherwise the text is built from
				// this playlist's current track. An empty result falls back to "listening to" plus
				// the app name.
				if (audioService != null && audioService.isActive()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem track = playlist.getCurrentItem();
					nowPlaying = buildNowPlayingText(track);
				}
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(
						android.content.Intent.EXTRA_TEXT,
						nowPlaying);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.refresh:
				// The list position is saved before expansion replaces the playlist; the spinner
				// stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
				saveListState();
				startPlaylistExpand();
				buildEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio241261");
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					// Stop is sent as a service intent using the service's own action string and
					// class.
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case TRACK_INFO_DIALOG:
				trackInfoView =
						LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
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
						})
						.create();
				break;
			case GET_TRACK_INFO_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(GET_TRACK_INFO_DIALOG);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	private boolean isNewBadHtml(String html) {
		// lastBadHtml holds the URI of the last live-stream status page that produced no info. A
		// null URI returns false, so such an item goes straight to the empty-info dialog.
		return (html != null) && ! html.equals(lastBadHtml);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(
							(trackInfoTitle != null && trackInfoTitle.length() > 0) ?
									trackInfoTitle :
									getString(R.string.track_has_no_title));
				}

				View titleView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (titleView != null) {
						titleView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (titleView != null) {
						titleView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				titleView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (titleView != null) {
						titleView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (titleView != null) {
						titleView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				titleView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (titleView != null) {
						titleView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (titleView != null) {
						titleView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				titleView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (titleView != null) {
						titleView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (titleView != null) {
						titleView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				titleView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (titleView != null) {
						titleView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView =
								(ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog's pending layout
							// pass; trackInfoScrollY is the value saved across recreation, or 0
							// after a fresh showTrackInfo.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (titleView != null) {
						titleView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == GET_TRACK_INFO_DIALOG) {
			AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				// A live stream's page is fetched only if it differs from the last failed one;
				// DownloadCallback records a new failure. A page that already failed goes straight
				// to the dialog with empty info.
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.uri)) { // A new status page, so start another task
						pendingTrackInfoItem = item;
						TrackInfoTask.Listener callback =
								new DownloadCallback(this, item);
						StreamInfoTask streamTask = new StreamInfoTask(callback);
						trackInfoTask = streamTask;
						streamTask.execute(new String[] {item.uri});
					} else { // We've already tried to get and parse this page, and it didn't work
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else { // a file or asset file
					pendingTrackInfoItem = item;
					TrackInfoTask.Listener callback =
							new TrackInfoCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						trackInfoTask = assetTask;
						try {
							String fileName = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Assets are opened under the playlist folder when it is non-empty:
							// folder "radio" and uri "a.mp3" give "radio/a.mp3", while a null or
							// empty folder uses the uri alone.
							String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
							assetTask.execute(new AssetFileDescriptor[] {
									getAssets().openFd(path)});
						} catch (IOException ioe) {
							// When the asset cannot be opened, the fetch state is cleared and the
							// info dialog is posted without metadata, so the progress dialog is
							// still replaced.
							ioe.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new ShowTrackDialogTask(this, item));
							}
						}
					} else {
						RemoteInfoTask urlTask = new RemoteInfoTask(callback);
						trackInfoTask = urlTask;
						urlTask.execute(new String[] {item.uri});
					}
				}
			} else {
				// With no item there is nothing to fetch, so only the progress dialog is removed;
				// the removal is posted to run after onPrepareDialog returns.
				if (handler != null) {
					handler.post(new TrackInfoErrorTask(this));
				}
			}
		}
	}

	/* package */ void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
		// The task fields are cleared at once so a cancel or onDestroy after this point does not
		// touch a finished task. The dialog work is posted to the handler: remove the progress
		// dialog, fill the fields, then show the info dialog.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GET_TRACK_INFO_DIALOG);
					// TrackInfo2.empty() is compared by identity as the no-metadata result. With
					// metadata, a non-empty song title is added under the item title after two
					// line separators.
					if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
						String newline = System.getProperty("line.separator");
						trackInfoTitle = trackInfo.getSongTitle().length() > 0 ?
								item.title + newline + newline + trackInfo.getSongTitle() :
								item.title;
						// Five lines: online or offline by a non-zero status, then current and
						// unique listeners, peak listeners, maximum listeners and bitrate.
						trackInfoShoutcast = getString(
								trackInfo.status != 0 ? R.string.metadata_status_online :
										R.string.metadata_status_offline) + newline +
								getString(
										R.string.metadata_current_listeners,
										trackInfo.currentListeners, trackInfo.uniqueListeners)  + newline +
								getString(
										R.string.metadata_peak_listeners,
										trackInfo.peakListeners) + newline +
								getString(
										R.string.metadata_max_listeners,
										trackInfo.maxListeners) + newline +
								getString(
										R.string.metadata_bitrate,
										trackInfo.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// The artist, album and year sections are emptied so onPrepareDialog hides
					// them; only title, stream status and description are shown from this path.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The list position and playback state are saved each time the activity leaves the
		// foreground.
		saveListState();
		retainedInstance = false;
	}

	private void savePlaylist() {
		// The playlist travels through the manager's static setCurrentPlaylist, not the intent,
		// which carries only the target file name; it is set before the service is started.
		Intent addIntent = new Intent("com.mivorio.dev278432.app473381.Radio241261.PlaylistManager.action.SAVE", null,
				this, Radio241261_PlaylistManager.class);
		addIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio241261_playlist.json");
		Radio241261_PlaylistManager.setCurrentPlaylist(playlist);
		startService(addIntent);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration-change restart; onPause clears the flag again.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDestroy() {
		// A running track-info fetch is cancelled and the pending item dropped. The service
		// reference is released, and the blinker stopped so it no longer toggles the time view.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		titleBlinker.stop();
		super.onDestroy();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	private void startPlaylistExpand() {
		// The manager receives an unfilled playlist description through setCurrentPlaylist: the
		// fixed name, automatic source, the current shuffle mode, repeat off and this class as
		// owner. The intent carries the resource ids of the four track arrays, the file to save
		// to, and a save-after-expanding flag.
		Intent addIntent = new Intent("com.mivorio.dev278432.app473381.Radio241261.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio241261_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio241261/radio_playlist_87";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = resolvePlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio241261_PlaylistManager.setCurrentPlaylist(expander.build());
		addIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID", R.array.Radio241261_track_files);
		addIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio241261_track_titles);
		addIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio241261_track_descriptions);
		addIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio241261_track_types);
		addIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio241261_playlist.json");
		addIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(addIntent);
		// The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
		// PlaylistManagerReceiver.
		showRefreshProgress();
	}

	private void showRefreshProgress() {
		// Before the options menu exists there is no item to attach to, so the request is
		// remembered and onCreateOptionsMenu shows the spinner.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.refresh_action_view);
			progressWhenReady = false;
		} else {
			// show it once the menu item exists
			progressWhenReady = true;
		}
	}

	private void hideRefreshProgress() {
		// progressWhenReady is cleared even without a menu item, so a later menu creation does not
		// bring the spinner back.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressWhenReady = false;
	}

	private static String buildEventName() {
		// Gives "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	public void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

		if (! serviceBound && ! bindRequested) {
			bindRequested = true;
			Intent playIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.START",
					null,
					this,
					AudioService.class);
			// The same player type value is written to audioService.playerType elsewhere in this
			// activity.
			playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
			bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev278432.app473381.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.Radio241261.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev278432.app473381.Radio241261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev278432.app473381.Radio241261.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev278432.app473381.Radio241261.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev278432.app473381.Radio241261.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		updatePlaybackUi();
	}

	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackInfoItem);
		}
		outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
		outState.putBoolean(PROGRESS_WHEN_ACTION_READY_KEY,
				progressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION_KEY,
				needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY,
				playlistExpandable);
		outState.putString(STATUS_TEXT_KEY, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Radio241261_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Both services are unbound and their flags reset, so the next onStart binds them again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Each receiver is unregistered and its field nulled, which makes onStart register a fresh
		// one.
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// progressUpdater may be queued on either view, so it is removed from both to stop the
		// once-a-second updates.
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}

		// The cached title and seek views are dropped so they are looked up again; the spinner is
		// hidden because the menu item may be gone by the next start.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	private void updatePlaybackUi() {
		// Acts only when the service plays this playlist. The title is set only while
		// trackTitleView is null, which playTrack arranges after starting a track. A position of
		// -1 shows "0:00".
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.isActive()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int currentPos = audioService.getPosition();
				setCurrentTimeText((currentPos != -1) ? TimeFormatter.format(currentPos) : "0:00");

				if (audioService.isPlaying() && currentTimeView != null) {
					// Any queued update is removed first so only one update loop runs, then the
					// next tick is scheduled one second later.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1 * DateUtils.SECOND_IN_MILLIS);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private Runnable progressUpdater = new Runnable() {
		// Shows the service position every second, reposting itself only while the service is
		// playing. It posts on the seek bar when one is held, otherwise on the time view; a
		// position of -1 shows "0:00".
		@Override
		public void run() {
			if(audioService != null) {
				if (seekBar != null) {
					int currentPos = audioService.getPosition();
					if (currentPos != -1) {
						seekBar.setProgress(currentPos);
						setCurrentTimeText(TimeFormatter.format(currentPos));
					} else {
						seekBar.setProgress(currentPos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) { // keep updating while playing
						seekBar.postDelayed(progressUpdater, 1 * DateUtils.SECOND_IN_MILLIS);
					}
				} else {
					int currentPos = audioService.getPosition();
					if (currentPos != -1) {
						setCurrentTimeText(TimeFormatter.format(currentPos));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1 * DateUtils.SECOND_IN_MILLIS);
					}
				}
			}
		}
	};

	private void setCurrentTimeText(String timeText) {
		// The view is looked up on first use, so this works before or after onCreate has cached
		// it.
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is recorded even when no title view exists yet, so saved state and receivers
		// see the latest text.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void startBlinking() {
		if (titleBlinker != null) {
			titleBlinker.start();
		}
	}

	private void stopBlinking() {
		// The blinker can stop during its hidden phase, so the time text is made visible again.
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar() {
		// The seek bar is looked up again here because onStop nulls the cached reference.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void playTrack(int trackIndex) {
		// The playlist's current index is set before the item is read from the adapter. Nothing is
		// sent unless the adapter returns an item and the service reference exists. The service is
		// handed this playlist, then a play intent with the track index is started.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem track = playlistAdapter != null ?
				(AudioItem) playlistAdapter.getItem(trackIndex) : null;
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);
			// Clearing the title view makes the next updatePlaybackUi set the title from the
			// service's new now-playing text.
			trackTitleView = null;
			// Without a bound connection the same intent is used to bind, and onServiceConnected
			// refreshes the UI; otherwise the UI is refreshed now.
			if (! serviceBound) {
				bindRequested = true;
				bindService(playIntent,
						playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible: pause while this playlist is playing, play
	 * otherwise, including when another playlist is playing.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// Only show as playing for this playlist, not a different one
		playing = playing && isPlayingThisPlaylist();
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

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent playIntent = new Intent(audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
					int track = 0;
					if (playlist != null)
						track = playlist.getCurrentIndex();
					playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", track);
					playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
					startService(playIntent);

					buildEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio241261");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(),
							null,
							this,
							audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(),
							null,
							this,
							audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {				// We only support the two simple modes
				Playlist.ShuffleMode currentShuffle = resolvePlaylistMode();
				if (currentShuffle == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; without a
				// playlist it starts from OFF.
				Playlist.RepeatMode currentRepeat =
						playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (currentRepeat) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		// The mode goes to this playlist and to the service's playlist, which may be a different
		// object, and is stored under PLAYLIST_MODE. A toast appears only for a non-empty message;
		// the options menu passes null.
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist audioPlaylist;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		} else {
			audioPlaylist = null;
		}
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE",
						mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The service changes repeat through its own setter, this playlist's field is set
		// directly, and the mode is stored under REPEAT_MODE.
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
				editor.putString("REPEAT_MODE",
						mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	// Should be called with a short string
	private void showToast(String message) {
		// The Toast is created once with empty text, then each call replaces the text and shows it
		// again.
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
	 * The mode comes from this playlist first, then the service, then SEQUENTIAL when neither
	 * exists.
	 */
	private Playlist.ShuffleMode resolvePlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	// Brings the given playlist in line with the one the service is playing
	private void syncPlaylistWithService(Playlist newPlaylist) {
		// Hands newPlaylist to the service. When the service holds a different-looking playlist
		// that isSameAs newPlaylist, the current track is carried over: the service playlist's
		// index if its item matches the service's current item, otherwise the current item found
		// in newPlaylist by identity, then by URI. For example, a mismatched index with the
		// current item at row 2 of newPlaylist selects 2.
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.prepare();
				if (!audioPlaylist.matches(playlist)) {
					if (!audioPlaylist.isSameAs(newPlaylist)) {
						// The service is playing an unrelated playlist, so it keeps it and is not
						// given newPlaylist.
						return;
					}
					int track = audioPlaylist.getCurrentIndex();
					if (track == -1 || !AudioItem.areSame(audioPlaylist.getItem(track),
							audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							track = newPlaylist.indexOf(current);
							if (track == -1) {
								track = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							track = -1;
						}
					}
					// An index that is not valid, including -1, leaves newPlaylist's own current
					// index unchanged.
					if (newPlaylist.isValidIndex(track)) {
						newPlaylist.setCurrentIndex(track);
					}
				}
				// Playback state is copied whenever the service has any playlist, so the rows show
				// the live state.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private boolean cacheFileExists(String fileName) {
		// False for a missing service or an empty name; otherwise checks the disk path the cache
		// service reports for that name.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Registered in onStart for the ringtone service's set and error broadcasts; the results are
	 * not shown.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// results of setting a ringtone are not shown
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by the which argument; the cancel
		// listener covers dismissal with back.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	private void setRingtoneWithPermission(int notifyType, int track) {
		// The request is stored first so any later callback can finish it. Without storage write
		// permission, the rationale dialog or a direct prompt is used with notifyType as the
		// request code, and onRequestPermissionsResult completes the request.
		pendingType = notifyType;
		pendingTrack = track;
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Radio241261.this,
												new String[] {
														android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingType = -1;
										pendingTrack = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingType = -1;
								pendingTrack = -1;
							}
						}
				);
				return;
			}
			ActivityCompat.requestPermissions(
					this,
					new String[] {
							android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
					notifyType);
			return;
		}
		// With permission already granted the sound is set immediately and the pending request
		// cleared.
		switch (notifyType) {
			case RINGTONE_PERMISSION:
				setRingtone(track, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_PERMISSION:
				setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_PERMISSION:
				setRingtone(track, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingType = -1;
		pendingTrack = -1;
	}

	private boolean canWriteSettings() {
		// Below Android M, writing system settings needs no runtime grant, so this always returns
		// true there.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private void requestWriteSettingsPermission(int notifyType, int track) {
		// The request is stored, then confirming opens the system write-settings screen for this
		// package; onActivityResult retries the request when the user returns.
		pendingType = notifyType;
		pendingTrack = track;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						Intent intent;
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev278432.app473381"));
								startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingType = -1;
						pendingTrack = -1;
					}
				}
		);
	}

	private boolean isTelephonyAvailable() {
		// A missing telephony manager counts as available; only PHONE_TYPE_NONE rules out
		// ringtones.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private String getRingtoneTypeName(int ringtoneType) {
		// Only the three RingtoneManager types map to names; the callers here pass only those.
		int nameId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(nameId);
	}

	/**
	 * Sets the selected track as ringtone, notification or alarm sound.
	 */
	private void setRingtone(int track, int ringtoneType) {
		// Checks run in order: external storage mounted, playlist present, valid item, not a live
		// stream, and telephony for ringtones. Each failure shows its own toast. Otherwise
		// SetRingtoneService gets the item, the playlist folder and the type.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(track) ? playlist.getItem(track) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
										getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
										Toast.LENGTH_LONG)
										.show();
					} else if (!isTelephonyAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent setIntent = new Intent(this, SetRingtoneService.class);
						setIntent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", item);
						setIntent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setIntent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(setIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After the settings screen, a still-pending request is retried through
		// setRingtoneWithPermission, which then checks the storage permission too; if writing is
		// still not allowed, the request is dropped.
		if (requestCode == WRITE_SETTINGS_REQUEST) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingTrack != -1) {
					setRingtoneWithPermission(pendingType, pendingTrack);
				}
			} else {
				pendingType = -1;
				pendingTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the ringtone kind chosen in setRingtoneWithPermission. A grant sets
		// the sound for pendingTrack; every outcome, including other request codes, clears the
		// pending request.
		switch (requestCode) {
			case RINGTONE_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingType = -1;
		pendingTrack = -1;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId != -1) {
			switch (item.getGroupId()) {
				case 1: // ringtone
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(RINGTONE_PERMISSION, itemId);
						} else {
							requestWriteSettingsPermission(RINGTONE_PERMISSION, itemId);
						}
					}
					break;
				case 2: // notification sound
					if (notificationAllowed) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(NOTIFICATION_PERMISSION, itemId);
						} else {
							requestWriteSettingsPermission(NOTIFICATION_PERMISSION, itemId);
						}
					}
					break;
				case 3: // alarm sound
					if (alarmAllowed) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(ALARM_PERMISSION, itemId);
						} else {
							requestWriteSettingsPermission(ALARM_PERMISSION, itemId);
						}
					}
					break;
				case 4: // share
					if (shareAllowed) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem track = playlist.getItem(itemId);
							if (track != null) {
								String nowPlaying =
										buildNowPlayingText(track);
								if (nowPlaying.length() == 0) {
									nowPlaying = getString(R.string.listening_to,
											AppInfo.getAppName(this, appNameId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(
										android.content.Intent.EXTRA_TEXT,
										nowPlaying);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				case 6: // track info
					if (playlist != null) {
						AudioItem track = playlist.getItem(itemId);
						if (track != null) {
							// The item is stored before the dialog is shown, because
							// onPrepareDialog reads it to start the fetch.
							pendingTrackInfoItem = track;
							showDialog(GET_TRACK_INFO_DIALOG);
						}
					}
					break;
				case 11: // download and play
					if (playlist != null) {
						AudioItem track = playlist.getItem(itemId);
						if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
							// Each PendingIntent uses a fresh code from RequestCodes.next(), so
							// the system does not reuse an earlier PendingIntent with an equal
							// intent and its old extras.
							int onCompleteRequestCode = RequestCodes.next();
							Playlist myPlaylist = playlist;
							String title = track.title;
							Intent playOnDownloadIntent = new Intent(
									"com.mivorio.dev278432.app473381.audio.action.PLAY",
									null,
									this,
									AudioService.class);
							playOnDownloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", itemId);
							playOnDownloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
							if (myPlaylist != null) {
								playOnDownloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID", myPlaylist.id);
							}
							playOnDownloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX",
									Radio241261_PlaylistManager.getPrefix());
							if (title != null && ! title.isEmpty()) {
								playOnDownloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE", title);
							}
							// A nested PendingIntent that reloads the saved playlist file goes
							// with the play request, together with the playlist id, manager prefix
							// and title.
							Intent loadIntent =
									Radio241261_PlaylistManager.createLoadIntent(this,
											"Radio241261_playlist.json");
							playOnDownloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this,
											RequestCodes.next(),
											loadIntent,
											0));

							PendingIntent onCompletePendingIntent =
									PendingIntent.getService(this,
											onCompleteRequestCode,
											playOnDownloadIntent,
											0);
							if (onCompletePendingIntent != null) {
								// The bound cache service is called directly when present;
								// otherwise the download and its auto-play PendingIntent go
								// through a DOWNLOAD service intent.
								if (audioCacheService != null) {
									audioCacheService.startDownload(
											track.uri,
											false,
											true,
											onCompletePendingIntent);
								} else {
									Intent downloadIntent = new Intent(
											"com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", track.uri);
									downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT",
											onCompletePendingIntent);
									startService(downloadIntent);
								}
								buildEventName();
								getActivityTitleForAnalytics();
								Analytics.logEvent("Radio", "Play", "Radio241261");
							} else {
								Toast.makeText(this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12: // queue download
					if (playlist != null) {
						AudioItem track = playlist.getItem(itemId);
						if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
							// Queues a download without auto-play, through the bound cache service
							// or a DOWNLOAD intent.
							if (audioCacheService == null) {
								Intent downloadIntent = new Intent(
										"com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", track.uri);
								downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", false);
								startService(downloadIntent);
							} else {
								audioCacheService.download(track.uri);
							}
						}
					}
					break;
				case 13: // cancel download
					if (playlist != null && audioCacheService != null) {
						AudioItem track = playlist.getItem(itemId);
						if (track != null) {
							audioCacheService.cancelDownload(track.uri);
						}
					}
					break;
				case 14: // stream
				case 15:
					playTrack(itemId);
					buildEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio241261");
					break;
				case 16: // pause
					if (audioService != null && playlist != null) {
						// Pause and stop act only when the menu's track is the current one in the
						// playlist the service is playing.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(),
									null,
									this,
									audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;
				case 17: // stop
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent stopIntent = new Intent(audioService.getStopAction(),
									null,
									this,
									audioService.getClass());
							startService(stopIntent);
						}
					}

					break;
				case 18: // reset progress
					if (audioService != null && playlist != null) {
						// The current track in the playing playlist is stopped first; any track's
						// stored progress is reset to 0 only through a bound cache service. The
						// list is redrawn only when a reset happened.
						boolean canReset = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
							}
							canReset = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
							canReset = true;
						}
						if (canReset) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19: // delete download
					if (playlist != null) {
						AudioItem track = playlist.getItem(itemId);
						if (track != null) {
							// Without a bound cache service the delete request goes through a
							// DELETE service intent.
							if (audioCacheService == null) {
								Intent intent = new Intent(
										"com.mivorio.dev278432.app473381.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", track.uri);
								startService(intent);
							} else {
								audioCacheService.deleteFromCache(track.uri);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio241261_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null ) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = AppInfo.getAppNameId(this);
		}

		boolean refreshProgressState = false;
		// refreshProgressState is true when an info dialog was showing or a fetch was pending; a
		// playlist load then uses a maximum age of 0.
		if (savedInstanceState != null) {
			refreshProgressState =
					savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			showingTrackInfo = refreshProgressState;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			refreshProgressState = refreshProgressState |
					pendingTrackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean(PROGRESS_WHEN_ACTION_READY_KEY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
		}
		Intent startIntent = getIntent();
		boolean fromNotification = false;
		if (startIntent != null) {
			// The auto-play track is read only on a fresh start, so recreation does not replay it;
			// the track-0 request also needs a launch that did not come from the notification.
			if (savedInstanceState == null) {
				autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			}
			fromNotification = startIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = savedInstanceState == null && ! fromNotification;
		// When the manager is idle, an expandable playlist is loaded from its saved file with the
		// refresh action enabled, and a fixed one is built here from the four resource arrays and
		// shown at once. While the manager is busy, the flags are recomputed only on a fresh
		// start, and the spinner is shown if it is expanding.
		if (! Radio241261_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio241261_track_types,
					R.array.Radio241261_track_files);
			if (playlistExpandable) { // load the saved playlist, expanding it if needed
				needRefreshAction = true;
				// For example, a restored info dialog gives 0, and a normal launch gives
				// 86,400,000 ms.
				long maxCacheAge = showingTrackInfo || refreshProgressState ?
						0 : MAX_CACHE_AGE;
				loadPlaylist(maxCacheAge);
			} else {
				Playlist.PlaylistExpander expander =
						new Playlist.PlaylistExpander(this);
				expander.name = "Radio241261/radio_playlist_87";
				Playlist.PlaylistExpander filled = expander.fromResources(this,
						R.array.Radio241261_track_files,
						R.array.Radio241261_track_titles,
						R.array.Radio241261_track_descriptions,
						R.array.Radio241261_track_types);
				filled.source = Playlist.PlaylistSource.AUTOMATIC;
				filled.shuffleMode = resolvePlaylistMode();
				filled.repeatMode = Playlist.RepeatMode.OFF;
				filled.ownerClassName = getClass().getName();
				playlist = filled.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
								R.array.Radio241261_track_types,
								R.array.Radio241261_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio241261_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		applyThemeColor(-1);
	}

	private void loadPlaylist(long maxCacheAge) {
		// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which starts an
		// expansion.
		Intent addIntent = new Intent("com.mivorio.dev278432.app473381.Radio241261.PlaylistManager.action.LOAD", null,
				this, Radio241261_PlaylistManager.class);
		addIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio241261_playlist.json");
		addIntent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAge);
		startService(addIntent);
	}

	@Override
	protected void onRestart() {
		// For expandable playlists the manager's last status decides the next step: EXPANDED runs
		// the expansion again, SAVED reloads the file with the one-day limit.
		super.onRestart();
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Radio241261_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(MAX_CACHE_AGE);
			}
		}
	}

	/**
	 * Reconciles the cache records with files on disk and with the service's current track, off
	 * the main thread. It reads the activity through its activity field, which must be set before
	 * execute. isCancelled is checked per track so a cancel from onStop ends the loop early. It
	 * returns whether any record changed, and onPostExecute redraws the list only then.
	 */
	private class CacheSyncTask extends AsyncTask<Void, Boolean, Object> {
		Radio241261 activity;

		@Override
		protected Object doInBackground(Void... voids) {
			Playlist localplaylist = activity.playlist;
			boolean somethingChanged = false;
			if (localplaylist != null && activity.audioCacheService != null) {
				boolean downloadAllowed = NetworkState.isOnline();
				if (activity.audioService != null) {
					boolean isPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays a different playlist, tracks are compared against the
					// empty item instead of the service's current track.
					AudioItem current = (isPlaylist) ?
							activity.audioService.getCurrentItem() : AudioItem.empty();
					for (int i = 0, size = activity.playlist.size();
						 (i < size) && ! isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String mediaUri = track.uri;
							boolean isCurrent = track.isSameAs(current);
							if (activity.audioCacheService.isDownloaded(mediaUri)) {
								CacheItem item = activity.audioCacheService.getCacheItem(mediaUri);
								// A cached flag whose file is gone is cleared. A DOWNLOADED record
								// without the flag gets the flag when the file exists, otherwise
								// it is reset to NONE.
								if (item.cached) {
									// A downloaded flag with no file is cleared.
									if (!activity.cacheFileExists(item.fileName)) {
										activity.audioCacheService.setItemFlag(mediaUri, false);
										somethingChanged = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									if (activity.cacheFileExists(item.fileName)) {
										activity.audioCacheService.setItemFlag(mediaUri, true);
									} else {
										activity.audioCacheService.setItemStatus(mediaUri, CacheItem.CacheState.NONE);
									}
									somethingChanged = true;
								}

								CacheItem.CacheState cacheState = item.state;
								// Queued items start downloading only while online, and only if
								// downloadable and not a live stream.
								if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable() && !track.type.isLiveStream()) {
										activity.audioCacheService.download(track.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& (!isPlaylist || !isCurrent)) {
									// A PLAYING or STREAMING record on a track that is not the
									// service's current one is set to STOPPED.
									activity.audioCacheService.setItemStatus(mediaUri, CacheItem.CacheState.STOPPED);
									somethingChanged = true;
								}
							}

							// mirror the service state on the current track
							if (isPlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(mediaUri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(mediaUri, CacheItem.CacheState.PLAYING);
									}
									somethingChanged = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(mediaUri, CacheItem.CacheState.PAUSED);
									somethingChanged = true;
								}
							}
						}
					}
				} else {
					// Without a service only file consistency is checked; continue skips items
					// that needed no change so they are not counted.
					for (int i = 0, size = activity.playlist.size();
						 (i < size) && ! isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String mediaUri = track.uri;
							if (activity.audioCacheService.isDownloaded(mediaUri)) {
								CacheItem item = activity.audioCacheService.getCacheItem(mediaUri);
								if (item.cached) {
									if (activity.cacheFileExists(item.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(mediaUri, false);
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									if (activity.cacheFileExists(item.fileName)) {
										activity.audioCacheService.setItemFlag(mediaUri, true);
									} else {
										activity.audioCacheService.setItemStatus(mediaUri, CacheItem.CacheState.NONE);
									}
								} else {
									continue;
								}
								somethingChanged = true;
							}
						}
					}
				}
			}
			return Boolean.valueOf(somethingChanged);
		}

		@Override
		protected void onPostExecute(Object changed) {
			// A cancelled task leaves the list alone even if records changed.
			Boolean changedResult = (Boolean) changed;
			if (! isCancelled() && changedResult.booleanValue()) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter= activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() { }
	}

	/**
	 * Broadcasts are ignored unless the service plays this playlist. The STATE extra is parsed
	 * into a PlaybackState; Preparing shows the new title and resets the time, Stopped resets and
	 * clears the title, Playing restarts the updates, Paused starts blinking. Every state change
	 * then redraws the list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (! isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
				switch (AudioService.PlaybackState.valueOf(state)) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
					// The title is blanked on stop, except when it already shows the no_track
					// text.
					if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				default:
					break;
				}
				RecyclerView.Adapter adapter =  recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position goes to the seek bar when one is held, and always to the time
					// text; a missing extra gives 0.
					int position = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. A real text that arrives while stopped is
				// blanked if the title is not showing no_track, so a stopped player keeps an empty
				// title.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
					// keep the title cleared while stopped
					nowPlaying = "";
				}
				setTrackTitle(nowPlaying);
			} else if (!"com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action)) {
				// Only ERROR reaches this branch; TRACK_CHANGED and unknown actions do nothing.
				// The error message replaces the title.
				String errorMessage =
					intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) { }
	}

	/**
	 * LOADED and EXPANDED take the manager's playlist with repeat off. The shuffle mode is
	 * resolved before the field is replaced, so it comes from the previous playlist. NOT_LOADED
	 * starts an expansion; an ERROR_EXPANDING status hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev278432.app473381.Radio241261.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// hand the new playlist to the service only if it has none or the same one
				boolean isThisPlaylist = true;
				// Decided before playlist is replaced: the service counts as using this playlist
				// when it has none or when its playlist isSameAs the old one.
				if (audioService == null
						|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
					isThisPlaylist = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();
				Playlist audioPlaylist = Radio241261_PlaylistManager.getCurrentPlaylist();
				if (audioPlaylist != null) {
					playlist = audioPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Sync runs before refreshPlaylistView, so a pending auto-play sees the
					// service already holding this playlist; the loaded playlist is then saved
					// again.
					syncPlaylistWithService(playlist);
					refreshPlaylistView();
					savePlaylist();
					if (isThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev278432.app473381.Radio241261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The saved file could not be used, so the playlist is rebuilt from the resources.
				startPlaylistExpand();
			} else if ("com.mivorio.dev278432.app473381.Radio241261.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as LOADED but without a save, since the expand request carried the
				// save-after-expanding flag; the spinner is hidden whether or not a playlist
				// arrived.
				boolean isThisPlaylist = true;
				if (audioService == null
						|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
					isThisPlaylist = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();
				Playlist audioPlaylist = Radio241261_PlaylistManager.getCurrentPlaylist();
				if (audioPlaylist != null) {
					playlist = audioPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshPlaylistView();
					if (isThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshProgress();
			} else if (!"com.mivorio.dev278432.app473381.Radio241261.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev278432.app473381.Radio241261.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
				// changes the UI.
				String statusCode = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");
				if (statusCode != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Posted when an asset cannot be opened, so the info dialog still appears, with no metadata.
	 */
	private class ShowTrackDialogTask implements Runnable {
		Radio241261 activity;
		AudioItem item;

		public ShowTrackDialogTask(Radio241261 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void run() {
			activity.showTrackInfo(item, TrackInfo2.empty());
		}
	}

	/**
	 * Posted when the progress dialog is prepared with no pending item; it only removes that
	 * dialog.
	 */
	private class TrackInfoErrorTask implements Runnable {
		Radio241261 activity;

		public TrackInfoErrorTask(Radio241261 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.removeDialog(GET_TRACK_INFO_DIALOG);
		}
	}

	/**
	 * A null or empty result records the page URI in lastBadHtml before the dialog is shown, so
	 * isNewBadHtml stops the next request from fetching the same page.
	 */
	private class DownloadCallback extends TrackInfoCallback {

		public DownloadCallback(Radio241261 activity, AudioItem item) {
			super(activity, item);
		}

		@Override
		public void onResult(TrackInfo2 result) {
			if (result == null || result == TrackInfo2.empty()) {
				// keep from starting another task with the same page
				activity.lastBadHtml = item.uri;
			}
			super.onResult(result);
		}
	}

	/**
	 * Passes the task's result, possibly null, to showTrackInfo, which posts the dialog change to
	 * the activity's handler.
	 */
	private class TrackInfoCallback implements TrackInfoTask.Listener {

		Radio241261 activity;
		AudioItem item;

		public TrackInfoCallback(Radio241261 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onResult(TrackInfo2 result) {
			activity.showTrackInfo(item, result);
		}
	}
}
