/*
 * Shows a fixed radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * while a bound AudioCacheService tracks offline downloads of the tracks. The playlist is either
 * built at once from resource arrays or requested from the Radio142438_PlaylistManager service,
 * which answers with local broadcasts that PlaylistManagerReceiver turns into the current
 * playlist. onStart binds both services and registers the receivers, and onStop unbinds them,
 * unregisters them and saves an expandable playlist. Play, pause, stop and track changes go to the
 * service as intents, and its state broadcasts update the buttons, the progress time and the
 * title. Context menu group ids route row actions to the track info dialogs, to ringtone,
 * notification or alarm setting behind permission checks, to sharing, and to the download cache.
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

/**
 * Acts as click listener for the control buttons and as the adapter's row-click and
 * row-context-menu callback, so the adapter and the buttons all lead back into this one activity.
 */
public class Radio142438 extends MivorioActivity
		implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener {

	private static boolean sAutoStartEnabled = true;
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it
	 * with the key "material".
	 */
	private static ParentChecker sParentChecker = new ParentChecker();

	/**
	 * Reconciles each playlist item's cache entry with the files on storage and, when the audio
	 * service is bound, with what the service is playing. doInBackground returns true when it
	 * changed any entry, and onPostExecute then redraws the list. The activity field must be
	 * assigned before execute(), because doInBackground dereferences it straight away.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		Radio142438 activity;

		@Override
		protected final Boolean doInBackground(Void... params) {

			Playlist playlist = activity.playlist;
			boolean status = false;

			// Both the playlist and the cache service are needed. Without them nothing is checked
			// and the result stays false, so no redraw follows.
			if (playlist != null && activity.audioCacheService != null) {

				// Storage and network are checked once per run, not per item, so one run acts on a
				// single snapshot of both.
				boolean storageAvailable = isStorageMounted();
				boolean downloadAllowed = NetworkState.isOnline();

				// With the service bound, playing states are reconciled and queued downloads are
				// started as well. The else branch only matches cache flags to the files on disk.
				if (activity.audioService != null) {
					boolean playlistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When this playlist is not the one the service holds, an empty item stands in
					// for the current track. The current-track checks below also require
					// playlistPlaying, so no row gets a playing state in that case.
					AudioItem currentTrack
							= playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// Checking isCancelled on each pass lets onStop's cancel(true) end a long scan
					// between items.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {

							String fromUri = item.uri;
							boolean isCurrentTrack = item.isSameAs(currentTrack);

							//*** Handle downloaded/cached item ***
							if (activity.audioCacheService.isDownloaded(fromUri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
								// An item flagged as cached whose file is gone, or whose storage
								// is unmounted, loses its flag.
								if (cacheItem.cached) {
									if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
										// *** File no longer exists ***
										activity.audioCacheService.setItemFlag(fromUri, false);
										status = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(fromUri, true);
									} else {
										activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									}
									status = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items start downloading only while online, and only if
								// they are downloadable and not live streams. Offline, they stay
								// QUEUED for a later run.
								if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
									// *** Initiate download ***
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
										&& (!playlistPlaying || !isCurrentTrack)) {
									// A row still marked PLAYING or STREAMING that is not the
									// service's current track of this playlist is set to STOPPED,
									// so a stale playing indicator is cleared.
									activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
									status = true;
								}
							}
							// *** Check for track currently playing (cached or not) ***
							if (playlistPlaying && isCurrentTrack) {
								// The current track gets its state from the service whether or not
								// it is cached. Playing while streaming gives STREAMING, playing
								// otherwise gives PLAYING, paused gives PAUSED, and any other
								// service state leaves the entry as it is.
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemStatus(fromUri, newState);
								status = true;
							}
						}
					}
				} else {
					// Without the service, only the file-existence part of the check above runs.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							//*** Check for downloaded/cached item ***
							if (activity.audioCacheService.isDownloaded(fromUri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
								if (cacheItem.cached) {
									// An intact cached file needs no change; otherwise the flag is
									// cleared and the row marked changed.
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(fromUri, false);
								} else {
									// Among uncached entries, only finished downloads are
									// reconciled; every other state is skipped.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(fromUri, true);
									} else {
										activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									}
								}
								status = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return status;
		}

		@Override
		protected final void onPostExecute(Boolean status) {
			// The list is redrawn only when the task was not cancelled and at least one entry
			// changed.
			if (!isCancelled() && status && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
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
	 * Overwritten in onStart from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private ImageButton playButton, pauseButton, stopButton;
	private TextView trackTitleView, timeCurrentView;
	private Toast toast = null;
	/**
	 * Tint for the control buttons and texts. applyToolbarColor replaces it with the given colour
	 * or the theme's primary colour.
	 */
	private int toolbarColor = 0xDFFFFFFF;
	private int toolbarAccentColor = 0xDFFFFFFF;
	private SeekBar seekBar;
	private View trackInfoView;
	private MenuItem refreshMenuItem;
	/**
	 * These four flags decide which entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on them.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareActionVisible = true;

	/**
	 * Row to play on launch, read from the "AutoPlayTrack" extra only when there is no saved
	 * state. -1 means none. It is consumed once, by onServiceConnected or by refreshList,
	 * whichever runs with both playlist and service present.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * Toggled on each blinkTimer tick to flip the time view between visible and invisible.
	 */
	private boolean blinkVisible = false;

	final private Handler handler = new Handler();

	/**
	 * True when the resource arrays describe a playlist that must be loaded or expanded by the
	 * playlist manager, not built directly.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh menu item. When false, onCreateOptionsMenu removes it.
	 */
	private boolean needRefreshAction;
	/**
	 * Remembers a refresh animation asked for before the menu item existed, so onCreateOptionsMenu
	 * can start it later.
	 */
	private boolean progressWhenReady;
	/**
	 * True while track info dialog 2 is on screen. It is saved across recreation so the dialog
	 * content can be refilled.
	 */
	boolean showingTrackInfo;
	private boolean autoPlayOnStart;
	/**
	 * The item whose info dialog 3 is fetching. Non-null means a lookup is pending; showTrackInfo
	 * and cancellation set it back to null.
	 */
	AudioItem pendingInfoItem;
	/**
	 * A URL that isNewHtml compares against. A live stream whose URI equals it gets empty info
	 * without a lookup.
	 */
	volatile String lastBadHtml;
	/**
	 * The trackInfo fields hold the text dialog 2 shows. They are filled by showTrackInfo, saved
	 * in onSaveInstanceState and restored in restoreDisplayState.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * The running lookup for dialog 3, kept so cancelling the dialog or destroying the activity
	 * can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The set-as type (1 ringtone, 2 notification, 3 alarm) and row waiting for a permission
	 * answer. -1 in both means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Last text passed to setTrackTitle, kept even when the view is missing so it can be saved and
	 * restored.
	 */
	private String statusText;
	private int displayRotation = -1;

	private int toolbarSwatchColor;

	/**
	 * Builds share text as "title (artist, album, year)", skipping empty parts, and appends the
	 * URI for remote items. With no title it falls back to the URI. The result is wrapped in
	 * R.string.listening_to. Example: title "Song", no artist, album "A", year "1999" gives "Song
	 * (A, 1999)"; with only a year it gives "Song (1999)". A null item, or one with no title and
	 * no URI, puts an empty description into the string.
	 */
	private String describeTrack(AudioItem item) {

		String desc = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					// Artist, album and year are joined by ", " in that fixed order. The first
					// part present opens the parentheses with no leading comma.
					String suffix = title + " (";
					if (hasArtist) {
						suffix += artist;
						if (hasAlbum) {
							suffix += ", " + album;
						}
						if (hasYear) {
							suffix += ", " + year;
						}
					} else if (hasAlbum) {
						suffix += album;
						if (hasYear) {
							suffix += ", " + year;
						}
					} else if (hasYear) {
						suffix += year;
					}
					title = suffix + ")";
				}

				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				desc = title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					desc = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, desc);
	}

	/**
	 * True only when the service is bound, a playlist is loaded, and the service holds the same
	 * playlist as judged by isSameAs. The playback state is not checked, so a stopped service on
	 * this playlist still counts.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * If the menu is not built yet, the request is deferred through progressWhenReady and picked
	 * up in onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.refresh_action_view);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * Also clears any deferred request, so a later menu build does not start a stale animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressWhenReady = false;
	}

	/**
	 * From API 23 on, writing system settings needs the user to grant it through
	 * Settings.System.canWrite. On older versions it is treated as granted.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Static so CacheSyncTask can call it from its background thread without going through the
	 * activity.
	 */
	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState());
	}

	/**
	 * A device whose TelephonyManager cannot be obtained is treated as having a phone radio. Only
	 * PHONE_TYPE_NONE counts as no cellular.
	 */
	private boolean hasCellular() {
		TelephonyManager tm
				= (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * The stored name is resolved to a full path by the cache service. The result is false when
	 * the service is unbound or the name is null or empty.
	 */
	private boolean cachedFileExists(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * Maps the three RingtoneManager types to their labels for error toasts. Any other value
	 * throws IllegalArgumentException.
	 */
	private String getTypeLabel(int type) {
		switch (type) {
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
		}
	}

	/**
	 * Stores the pending request, then asks for confirmation. OK opens the system write-settings
	 * screen for this package with request code 50, which onActivityResult handles. Cancel, or
	 * dismissing the dialog, clears the pending request.
	 */
	private void requestWriteSettingsPermission(final int type, final int trackIndex) {
		pendingRequestCode = type;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(
										"android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(
										Uri.parse("package:com.mivorio.dev278432.app473381"));
								startActivityForResult(intent, 50);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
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
				}
		);
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument. Dismissing
	 * the dialog runs only cancelListener.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Creates one Toast the first time and reuses it, so a new message replaces the text of the
	 * one already shown. Null or empty messages are ignored.
	 */
	private void showToast(String message) {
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
	 * Checks in order: storage mounted, playlist present, valid row, not a live stream, and a
	 * phone radio when a ringtone is asked for. The first check that fails shows its own toast.
	 * When all pass, the item, the playlist folder and the type go to SetRingtoneService. An
	 * invalid trackIndex yields a null item and the "could not get selected item" toast.
	 */
	private void setTrackAs(int trackIndex, int type) {

		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex)
						? playlist.getItem(trackIndex) : null;
				if (item != null) {
					if (!item.type.isLiveStream()) {
						// Ringtones (TYPE_RINGTONE) require a device with a phone radio. Notification and
						// alarm sounds do not.
						if (hasCellular() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Each entry's item id is the row position and its group id is the action (6 info, 1 ringtone,
	 * 2 notification, 3 alarm, 4 share, 12 download, 19 delete from cache). onContextItemSelected
	 * decodes both. Invalid positions get no entries at all.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Track info is offered only when the row has an item.
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasCellular()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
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

	/**
	 * A named preferences file for the repeat and shuffle modes, separate from the activity
	 * preferences that hold the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev278432.app473381.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Keeps the loaded playlist's shuffle mode if there is one, otherwise the service's, otherwise
	 * SEQUENTIAL. Callers that build or replace a playlist use it to carry the user's choice over.
	 */
	private Playlist.ShuffleMode getPlaybackMode() {
		Playlist.ShuffleMode mode = null;

		if (mode == null) {
			// *** Preserve existing playlist mode, if available ***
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
	 * Asks the playlist manager service to load the saved JSON file, passing the age limit as
	 * MAX_AGE_MILLISECS. PlaylistManagerReceiver handles the answer: PLAYLIST_LOADED installs the
	 * playlist and PLAYLIST_NOT_LOADED falls back to expandPlaylist.
	 */
	private void loadPlaylist(long ageInMilliseconds) {

		Intent intent = new Intent(
				"com.mivorio.dev278432.app473381.Radio142438.PlaylistManager.action.LOAD", null,
				this, Radio142438_PlaylistManager.class
		);
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio142438_playlist.json");
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", ageInMilliseconds);
		startService(intent);
	}

	/**
	 * The intent carries only the file name, so the playlist itself is handed over through the
	 * static setCurrentPlaylist before the service is started.
	 */
	private void savePlaylist() {

		Intent intent = new Intent(
				"com.mivorio.dev278432.app473381.Radio142438.PlaylistManager.action.SAVE", null,
				this, Radio142438_PlaylistManager.class
		);
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio142438_playlist.json");
		Radio142438_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Saves the first fully visible row, the playback state name and the current index into the
	 * activity's own preferences. Nothing is written until the layout manager exists. commit
	 * writes synchronously, so the values are on disk before onPause returns.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			// When no row is completely visible (NO_POSITION), 0 is saved so the restore scrolls to the
			// top.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						String value;
						value = playlist.playbackState.name();
						editor.putString("playerState", value);
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Scrolls back to the row saved by saveListState, or to row 0 when nothing was saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * The keys must match those written in onSaveInstanceState, including the "LastBad7Html"
	 * spelling. A missing key gives null, false or 0.
	 */
	private void restoreDisplayState(Bundle savedInstanceState) {

		showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
		lastBadHtml = savedInstanceState.getString("LastBad7Html");

		pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
		trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");

		trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
		trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
		trackInfoYear = savedInstanceState.getString("TrackInfoYear");
		trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
		trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

		trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

		//*** Restore current track info ***
		statusText = savedInstanceState.getString("StatusText");
		if (statusText != null) {
			// Only a saved title is written back, so a freshly created activity keeps the layout's
			// default text.
			setTrackTitle(statusText);
		}

		progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
		needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
		playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	}

	/**
	 * Looks up the view lazily and caches it. onStop does not clear this cache.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Each tick flips the time text between visible and invisible. The timer runs while paused.
	 * Every place that stops it also forces the view visible, so the time never stays hidden.
	 */
	private BlinkController blinkTimer = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(
						blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * statusText is updated before the view lookup, so the text is saved even if the view is
	 * missing.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Shows the service position, with -1 read as no position and shown as "0:00". While the
	 * service is playing it reposts itself every 1000 ms, on the seek bar if present and otherwise
	 * on the time view. The chain ends by itself once playback stops. updateNowPlaying and onStop
	 * remove pending posts so two chains do not run at once.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {

			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						String timeText = TimeFormatter.format(position);
						setTimeText(timeText);
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						String timeText = TimeFormatter.format(position);
						setTimeText(timeText);
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};


	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private Playlist playlist;
	/**
	 * Set when bindService is called and cleared in onStop, so onStart does not bind a second time
	 * while a connection is still on its way.
	 */
	private boolean bindingPending = false;
	private boolean audioServiceBound = false;

	/**
	 * On connect, the service is fetched through the binder's serviceRef. That may give null,
	 * hence the null checks below, although the bound flag is set regardless.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			audioServiceBound = true;

			updateNowPlaying();

			// Resumes the blinking time display when the service is paused on this playlist.
			if (audioService != null && isCurrentPlaylistPlaying()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			// If the service already holds a non-empty copy of this playlist, the activity adopts
			// the service's instance so indexes and state agree. If the service holds nothing, it
			// is given this playlist. A different playlist in the service is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						// Playlist instance may have changed, so make sure it is
						// up to date with the version created for the service.
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// An explicit track from the launch intent takes precedence over autoplay-on-start
				// and clears both requests, so playback starts once. As in refreshList, it plays only
				// when the service is stopped, or paused on a different playlist.
				boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylistPlaying();
				if (autoPlayTrackIndex >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayOnStart = false;
					return;
				}
				if (autoPlayOnStart) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			audioServiceBound = false;
		}

	};


	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private AudioHolder cacheServiceHelper;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Registered with LocalBroadcastManager in startBroadcastReceivers. It updates the controls
	 * from service broadcasts, but only while the service holds this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (!isCurrentPlaylistPlaying()) {
				// *** Only receive broadcasts for our own playlist ***
				return;
			}

			if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
				intent.getIntExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);
				// stateName must be the name of a PlaybackState constant. Enum.valueOf throws for
				// any other value, including null.
				AudioService.PlaybackState newState
						= AudioService.PlaybackState.valueOf(stateName);
				switch (newState) {
					// Preparing shows the pause button and the coming title, stops any blinking
					// and resets the progress to zero before the new track starts.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						// Stop blinking
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					// The seek bar is looked up again because onStop sets it to null. The title is
					// cleared unless it already shows the "no track" text.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						}
						break;
					// updateNowPlaying restarts the once-per-second progress updates for the
					// playing track.
					case Playing:
						updateNowPlaying();
						updatePlayPauseButtons(true);
						// Stop blinking
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						// Start blinking
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					default:
						break;
				}
				// *** Change display of currently selected row ***
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(action)) {
				int pos;

				if (seekBar != null) {
					// A missing SEEK_POSITION extra counts as position 0, shown as "0:00".
					pos = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					String timeText = TimeFormatter.format(pos);
					setTimeText(timeText);
				} else {
					pos = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
					String timeText = TimeFormatter.format(pos);
					setTimeText(timeText);
				}
			} else if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String title = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");
				// An empty title is shown as the "no track" text. While the service is stopped, a
				// non-empty title is blanked unless the status already reads "no track".
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else {
					if (audioService != null
							&& audioService.getState()
							== AudioService.PlaybackState.Stopped) {
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								title = "";
							}
						}
					}
				}
				setTrackTitle(title);
			} else if (!"com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action)) {
				// TRACK_CHANGED is left to the other branches; ERROR shows its message in place of
				// the title when one is given.
				String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * The pause button is visible only when playing is true and the service holds this playlist;
	 * the play button is visible otherwise. Exactly one of the two is visible once both views are
	 * found.
	 */
	private void updatePlayPauseButtons(boolean playing) {

		boolean showPause = playing && isCurrentPlaylistPlaying();

		// Make sure play button is visible/invisible
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}


		// Make sure pause button is visible/invisible
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Applies the mode to the service and to the playlist, stores its name under REPEAT_MODE, and
	 * toasts the message if there is one. onClick cycles OFF, then ONE_TRACK, then ALL_TRACKS,
	 * then back to OFF.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		// *** Save repeat mode to Preferences ***
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		// *** Show toast with confirmation, if any ***
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Applies the mode both to this playlist and to whatever playlist the service holds, then
	 * stores its name under PLAYLIST_MODE. getPlaybackMode reads the mode back from the playlist.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist curPlaylist = null;
		if (audioService != null) {
			curPlaylist = audioService.getPlaylist();
		}
		if (curPlaylist != null) {
			curPlaylist.shuffleMode = mode;
		}

		// *** Save shuffle mode to Preferences ***
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// *** Show toast with confirmation, if any ***
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * Registered in startBroadcastReceivers for the RINGTONE_SET and ERROR actions of
	 * SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev278432.app473381.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	private static String getEventName() {
		// Yields "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Moves the playlist cursor to the row, then starts the service's play action with
	 * TRACK_INDEX. The adapter's item and a bound service are both required, otherwise only the
	 * cursor moves. recyclerView must already exist, because its adapter is read without a check.
	 */
	private void playTrack(int trackIndex) {

		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(
					audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Nulling the cached view makes updateNowPlaying see trackTitleView == null and
			// rewrite the title for the new track.
			trackTitleView = null;

			// If the service is not bound yet, the same play intent is used to bind, and
			// onServiceConnected refreshes the display.
			if (!audioServiceBound) {
				bindingPending = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}

		}
	}

	@Override
	public final void onItemClick(int position) {

		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Radio", "Play", "Radio142438");
	}

	/**
	 * Builds an empty, named playlist with the current shuffle mode and repeat OFF, and hands it
	 * over through the static setCurrentPlaylist. The intent carries the resource array ids the
	 * manager fills it from, plus SAVE_AFTER_EXPANDING. The refresh animation runs until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
	 */
	private void expandPlaylist() {

		Intent intent = new Intent(
				"com.mivorio.dev278432.app473381.Radio142438.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio142438_PlaylistManager.class
		);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Radio142438/radio_playlist_94";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaybackMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio142438_PlaylistManager.setCurrentPlaylist(expander.build());


		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio142438_track_files
		);
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio142438_track_titles
		);
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio142438_track_descriptions
		);
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio142438_track_types
		);
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio142438_playlist.json");
		intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}


	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio142438_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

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
		// Looks the answer up through the shared static checker with the key "material".
		return sParentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}


	/**
	 * 0xFFFFFFFF is taken as "no swatch", which leaves the controls background unchanged. The text
	 * colour is applied in both cases.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {

		// Set new background color of controls
		if (swatchColor != 0xFFFFFFFF) {
			toolbarSwatchColor = swatchColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarSwatchColor);
			}
		}

		applyToolbarColor(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * 0xFFFFFFFF marks the id as not looked up yet; onCreate fills it from AppInfo.getAppNameId.
	 */
	int appNameId = 0xFFFFFFFF;


	/**
	 * A colour of 0xFFFFFFFF means none was given, so the toolbar theme's primary colour is used.
	 * If the theme attribute is absent, toolbarColor keeps its previous value. The result tints
	 * the play, pause and stop icons and colours the title and time texts.
	 */
	private void applyToolbarColor(int color) {

		//*** Use theme's toolbar color when none is given ***
		if (color == 0xFFFFFFFF) {
			int cmapTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (cmapTheme != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, cmapTheme));
				toolbarColor = color;
			}
		} else {
			toolbarColor = color;
		}

		// The accent starts as the toolbar colour and is replaced by the theme's secondary colour
		// when a toolbar theme exists.
		toolbarAccentColor = toolbarColor;
		int cmapTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (cmapTheme != 0) {
			toolbarAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, cmapTheme), toolbarColor);
		}

		ImageView playImgView = (ImageView) findViewById(R.id.play);
		if (playImgView != null) {
			playImgView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImgView = (ImageView) findViewById(R.id.pause);
		if (pauseImgView != null) {
			pauseImgView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(toolbarColor);
		}
		TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(toolbarColor);
		}
		ImageView stopImgView = (ImageView) findViewById(R.id.stop);
		if (stopImgView != null) {
			stopImgView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Each receiver is created and registered only while its field is null, so repeated onStart
	 * calls do not register twice. stopBroadcastReceivers unregisters each one and sets its field
	 * back to null.
	 */
	private void startBroadcastReceivers() {
		// *** Set up AudioService broadcasts ***
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev278432.app473381.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		// *** Set up SetRingtoneService broadcasts ***
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		// *** Set up PlaylistManager broadcasts ***
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev278432.app473381.Radio142438.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev278432.app473381.Radio142438.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev278432.app473381.Radio142438.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev278432.app473381.Radio142438.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev278432.app473381.Radio142438.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	/**
	 * Sets each field to null after unregistering, so the next onStart registers fresh receivers.
	 */
	private void stopBroadcastReceivers() {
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
	}

	/**
	 * Does nothing unless the service holds this playlist. The title is rewritten only when the
	 * cached view was cleared, by playTrack or onStop. Any pending progress post is removed before
	 * a new one is scheduled, so only one update chain runs.
	 */
	private void updateNowPlaying() {
		if (audioService != null && isCurrentPlaylistPlaying()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int pos = audioService.getPosition();
				String timeText;
				if (pos != -1) {
					timeText = TimeFormatter.format(pos);
				} else {
					timeText = "0:00";
				}
				setTimeText(timeText);
				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						timeCurrentView.removeCallbacks(progressUpdater);
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Play restarts the current playlist index, or 0 without a playlist. Previous and next go to
	 * the service while it holds this playlist; otherwise they only move the local cursor and
	 * redraw the list. Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles through
	 * its three modes.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The service is handed this playlist before the play intent, so TRACK_INDEX
					// refers to this playlist's rows.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(
							audioService.getPlayAction(),
							null, this, audioService.getClass());
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", index);
					intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Radio", "Play", "Radio142438");

				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(
							audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(
							audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = getPlaybackMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(
							Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on)
					);
				} else {
					setShuffleMode(
							Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off)
					);
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode) {
					case OFF:
						setRepeatMode(
								Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(
								Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(
								Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * On connect, the cache service is pointed at the shared "audio_cache.dat" file and asked to
	 * load and delete the per-activity file. Disconnection only clears the bound flag and the
	 * helper.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.requestLoadAndDelete("Radio142438_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			cacheServiceBound = false;
			cacheServiceHelper = null;
		}
	};

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * The item id carries the row position and the group id the action. -1 and unknown groups go
	 * to super. Groups 1 to 3 first check the write-settings permission, then call requestSetAs,
	 * whose codes 1, 2 and 3 map to ringtone, notification and alarm.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		if (groupId == 6) {
			// *** Show track info ***
			if (playlist != null) {
				// Showing dialog 3 makes onPrepareDialog start the info lookup for
				// pendingInfoItem.
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					pendingInfoItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}
		switch (groupId) {
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestSetAs(1, itemId);
					} else {
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestSetAs(2, itemId);
					} else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestSetAs(3, itemId);
					} else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;
			case 4:
				if (shareAllowed) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							// The share text describes the tapped row, not the track the service
							// is playing.
							String description = describeTrack(audioItem);
							String text = description.length() == 0
									? getString(R.string.listening_to, AppInfo.getAppName(this, appNameId)) : description;
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			case 11:
				// *** Download and play ***
				if (playlist != null) {
					// Download and play: a PendingIntent for the service's PLAY action, with row,
					// playlist id, manager prefix, title and a nested PendingIntent that reloads
					// the playlist, goes along with the download. A bound cache service starts the
					// download directly; otherwise a DOWNLOAD intent carries the same data. Each
					// PendingIntent gets its own request code from RequestCodes.next().
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						Playlist list = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
						if (list != null) {
							playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID", list.id);
						}
						playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX",
								Radio142438_PlaylistManager.getPrefixKey());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE", title);
						}
						Intent loadIntent = Radio142438_PlaylistManager.createLoadIntent(this,
								"Radio142438_playlist.json");
						playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Radio", "Play", "Radio142438");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				// *** Download only ***
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Without a bound cache service the download is requested by intent with
						// AUTOPLAY false; otherwise the service is called directly.
						if (audioCacheService == null) {
							Intent downloadIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							audioCacheService.download(audioItem.uri);
						}
					}
				}
				break;
			case 13:
				// *** Cancel download ***
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Play", "Radio142438");
				break;
			// Pause and stop act only when the service holds this playlist and the row is its
			// current index; other rows are ignored.
			case 16:
				// *** Pause current track ***
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				// *** Stop current track ***
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				// Resets the row's saved progress to 0. If the row is the current track of this
				// playlist in the service, playback is stopped first. Without a cache service,
				// only that stop happens, and the list is redrawn after either case.
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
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
			case 19:
				// *** Delete downloaded file ***
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						// Deletion works with the cache service unbound too, by sending it a
						// DELETE intent.
						if (audioCacheService == null) {
							Intent deleteIntent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						} else {
							audioCacheService.deleteFromCache(audioItem.uri);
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
	 * Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If permission
	 * now exists the pending set-as request resumes, otherwise it is dropped. Super then sees
	 * every result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50: {
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						requestSetAs(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				// FALL THROUGH
			}
			default: {
				super.onActivityResult(requestCode, resultCode, data);
				break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The order matters. The controls stub is inflated before the buttons are looked up, the list
	 * is set up before any refreshList call, and saved state is restored before the load age is
	 * chosen from showingTrackInfo and pendingInfoItem.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio142438_activity_title);

		//*** Set up music controls ***
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			// If inflation yields no view, the stub is hidden so no empty space is left.
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// *** Set up play button click listener ***
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		// *** Set up pause button click listener ***
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		// *** Set up stop button click listener ***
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

		if (appNameId == 0xFFFFFFFF) {
			appNameId = AppInfo.getAppNameId(this);
		}

		if (savedInstanceState != null) {
			// *** Restore any pending track info lookups ***
			restoreDisplayState(savedInstanceState);
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// The launch extra is honoured only on a fresh start, so recreation after rotation
			// does not replay the track.
			autoPlayTrackIndex
					= savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Autoplay of the first row happens only on a fresh start that did not come from a
		// notification.
		autoPlayOnStart = savedInstanceState == null && !fromNotification;

		// While the manager is still loading or expanding, its broadcast will deliver the
		// playlist. Only a fresh start recomputes the expandable flag, because recreation restores
		// it. A running expansion brings back the refresh animation.
		boolean playlistLoading = Radio142438_PlaylistManager.isLoadingOrExpanding(this);
		if (playlistLoading) {
			if (savedInstanceState == null) {
				playlistExpandable
						= Playlist.isExpandable(this,
						R.array.Radio142438_track_types,
						R.array.Radio142438_track_files
				);
				needRefreshAction = playlistExpandable;
			}
			if (Radio142438_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		} else {
			playlistExpandable
					= Playlist.isExpandable(this,
					R.array.Radio142438_track_types,
					R.array.Radio142438_track_files
			);
			if (playlistExpandable) {
				needRefreshAction = true;
				// When track info was being shown or fetched, an age of 0
				// forces a fresh load.
				loadPlaylist(!showingTrackInfo && pendingInfoItem == null ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// A playlist that needs no expansion is built at once from the four resource
				// arrays and shown without waiting for a broadcast.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Radio142438/radio_playlist_94";
				Playlist.PlaylistExpander tracksExpander = expander.fromResources(this,
						R.array.Radio142438_track_files,
						R.array.Radio142438_track_titles,
						R.array.Radio142438_track_descriptions,
						R.array.Radio142438_track_types
				);
				tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksExpander.shuffleMode = getPlaybackMode();
				tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
				tracksExpander.ownerClassName = getClass().getName();
				playlist = tracksExpander.build();

				refreshList();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// 0xFFFFFFFF asks applyToolbarColor for the theme's toolbar colour.
		applyToolbarColor(0xFFFFFFFF);
	}

	/**
	 * Dialog 2 shows track info; its inflated view is kept in trackInfoView so onPrepareDialog can
	 * fill it. Dialog 3 is the progress shown during a lookup. Cancelling it cancels the task and
	 * removes the dialog, so the next showDialog(3) builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		switch (id) {
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();

				return dialog;
			}
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Nothing is cleared when no task is running.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingInfoItem = null;
							removeDialog(3);
						}
					}

				});

				return progressDialog;
			}
		}
		return super.onCreateDialog(id);
	}

	/**
	 * The share item is forced onto the toolbar as an icon when visible. The refresh item is kept
	 * only when needRefreshAction is set, and an animation requested earlier is started once the
	 * item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareActionVisible) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {

		// The lookup is cancelled so its result cannot arrive after the activity is gone.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingInfoItem = null;

		// blinkTimer is created with the activity, so it is stopped without a null check.
		blinkTimer.stop();

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Refresh saves the list position before expanding. Repeat items count as handled only with a
	 * playlist loaded. Share uses the service's now-playing text, skipping the "no track" text and
	 * adding the URI for remote items. If the service has no track, it describes the playlist's
	 * current item, and when all else is empty it falls back to the app name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				saveListState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Radio", "Refresh", "Radio142438");
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share: {

				String shareText = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0) {
						if (!title.equals(getString(R.string.no_track))) {
							shareText = getString(R.string.listening_to, title);
						}
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += audioItem.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						// ...otherwise use current playlist track
						shareText = describeTrack(playlist.getCurrentItem());
					}
				}

				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
				}


				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {

		super.onPause();

		// Saving here keeps the list position and playback state even if the activity is not
		// resumed again.
		saveListState();

		configChanging = false;
	}

	/**
	 * Dialog 2 is filled from the trackInfo fields. Each of artist, album, year, stream statistics
	 * and description has a heading, a line and a text that are shown or hidden together. Dialog 3
	 * starts the lookup for pendingInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2: {
				// Nothing is filled unless the dialog is meant to be shown and its view was
				// inflated.
				if (!showingTrackInfo || trackInfoView == null) {
					return;
				}

				TextView titleView;
				titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					String title;
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						title = trackInfoTitle;
					} else {
						title = getString(R.string.track_has_no_title);
					}
					titleView.setText(title);
				}

				// ***
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				// ***
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				// ***
				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				// ***
				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				// ***
				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						// Restore scroll position
						if (scrollView != null) {
							// The scroll is posted so it runs after the new text is laid out. An
							// immediate scrollTo would use the old content height.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
				break;
			}
			case 3: {
				if (pendingInfoItem != null) {
					final AudioItem item = pendingInfoItem;
					// Live streams whose URI equals lastBadHtml get empty info at once. Other live
					// streams are queried with StreamInfoTask, and the listener passes the result
					// to showTrackInfo.
					if (item.type.isLiveStream()) {
						// *** Stream address ***
						if (!isNewHtml(item.uri)) {
							showTrackInfo(item, TrackInfo2.empty());
							break;
						}
						pendingInfoItem = item;
						TrackInfoTask.Listener loadListener = new TrackInfoTask.Listener() {
							@Override
							public void onResult(TrackInfo2 trackInfo) {
								showTrackInfo(item, trackInfo);
							}
						};

						StreamInfoTask streamTask = new StreamInfoTask(loadListener);
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
						break;
					}
					pendingInfoItem = item;
					TrackInfoTask.Listener loadListener = new TrackInfoTask.Listener() {
						@Override
						public void onResult(TrackInfo2 trackInfo) {
							showTrackInfo(item, trackInfo);
						}
					};
					// Assets are opened from the playlist folder when one is set. Example: folder
					// "music" and URI "a.mp3" open "music/a.mp3"; a null or empty folder opens
					// "a.mp3". If opening fails, the lookup state is cleared and empty info is
					// shown through the handler.
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(loadListener);
						trackInfoTask = assetTask;
						try {
							String filename = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										showTrackInfo(item, TrackInfo2.empty());
									}
								});
							}
						}
					} else {
						// ...otherwise this is just a remote file URL
						RemoteInfoTask urlTask = new RemoteInfoTask(loadListener);
						// Any other item is treated as a remote URL and read by RemoteInfoTask.
						trackInfoTask = urlTask;
						urlTask.execute(new String[]{item.uri});
					}
				} else {
					// Perhaps dialog already cancelled?
					if (handler != null) {
						// removeDialog is posted because the dialog is still being prepared at
						// this point.
						handler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
			}
		}
	}

	/**
	 * Clears the lookup state at once, then on the handler closes the progress dialog, fills the
	 * info fields and shows dialog 2. Info other than TrackInfo2.empty() appends the song title
	 * after a blank line and builds the status, listener, peak, maximum and bitrate lines. Artist,
	 * album and year are cleared each time, and the description always comes from the item.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
		trackInfoTask = null;
		pendingInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
						String separator = System.getProperty("line.separator");
						if (trackInfo.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + separator + separator + trackInfo.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						StringBuilder sb = new StringBuilder()
								.append(getString(trackInfo.status != 0
										? R.string.metadata_status_online : R.string.metadata_status_offline
								))
								.append(separator)
								.append(getString(R.string.metadata_current_listeners,
										trackInfo.currentListeners, trackInfo.uniqueListeners
								))
								.append(separator)
								.append(getString(R.string.metadata_peak_listeners,
										trackInfo.peakListeners
								))
								.append(separator)
								.append(getString(R.string.metadata_max_listeners,
										trackInfo.maxListeners
								))
								.append(separator)
								.append(getString(R.string.metadata_bitrate,
										trackInfo.bitrate
								));
						trackInfoShoutcast = sb.toString();
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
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
	 * A null URL is never new.
	 */
	private boolean isNewHtml(String url) {
		// A URL matching the last bad server response is not new
		return url != null && !url.equals(lastBadHtml);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The type codes 1, 2 and 3 also serve as permission request codes, so
	 * onRequestPermissionsResult can map them back to RingtoneManager types. Without
	 * WRITE_EXTERNAL_STORAGE the permission is requested, after a rationale dialog when the
	 * platform asks for one. With it, the track is set at once and the pending request cleared.
	 */
	private void requestSetAs(final int type, final int trackIndex) {

		pendingRequestCode = type;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Confirming uses the stored pendingRequestCode as request code; declining or
				// cancelling drops the request.
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										ActivityCompat.requestPermissions(Radio142438.this,
												new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE:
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
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
				);

			} else {

				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// setTrackAs reads the row from pendingTrackIndex, just set above.
			switch (type) {
				case 1: {
					setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[],
										   int[] grantResults) {
		switch (requestCode) {
			// An empty grantResults array, as on a cancelled request, leaves the track unset. The
			// pending request is cleared below for every code, including those passed to super.
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(
						requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Applies only to expandable playlists. An EXPANDED status expands the playlist again, a SAVED
	 * status reloads it with a one-day age limit, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {

		super.onRestart();

		// *** Restart expand playlist process ***
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Radio142438_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
	}

	private boolean configChanging;

	@Override
	public void onResume() {

		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		// Marks a configuration change; onPause resets it to false.
		configChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys mirror restoreDisplayState. The info scroll offset is read from the live view only
	 * while dialog 2 is shown; otherwise the key is absent and restores as 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingInfoItem != null) {
			// Saving the item in progress lets the recreated activity know a lookup was running,
			// which also makes onCreate reload the playlist with age 0.
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			// Save scroll position
			View scrollView
					= trackInfoView.findViewById(R.id.scrollview);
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

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);


		if (!audioServiceBound && !bindingPending) {
			// Binding with the START action creates the service if needed, and onServiceConnected
			// finishes the setup. The cache service is bound the same way when not yet bound.
			bindingPending = true;
			Intent intent = new Intent(
					"com.mivorio.dev278432.app473381.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		startBroadcastReceivers();

		updateNowPlaying();
	}

	@Override
	public void onStop() {

		super.onStop();

		if (playlistExpandable) {
			// The playlist is saved only when the manager is not already saving or expanding it.
			if (!Radio142438_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// Cancelling stops the cache scan between items and keeps onPostExecute from redrawing.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// bindingPending is reset with the bound flag so the next onStart binds again.
		if (audioServiceBound) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			bindingPending = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		stopBroadcastReceivers();

		// Pending progress updates are removed from both views that may hold them.
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}

		// Dropping these cached views makes the next lookup find them again and lets
		// updateNowPlaying rewrite the title.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist, then restores the
	 * saved scroll position. Autoplay follows the same rules as onServiceConnected. If the service
	 * is not bound yet, the flags are kept so the connection callback can act on them.
	 */
	private void refreshList() {

		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_radio142438
			));
		} else {
			PlaylistAdapter plAdapter
					= (PlaylistAdapter) recyclerView.getAdapter();
			if (plAdapter != null) {
				plAdapter.setPlaylist(playlist);
			}
		}

		//*** Restore position ***
		restoreScrollPosition();

		//*** Play track, if necessary ***
		if (playlist != null && audioService != null) {
			// An explicit launch row wins over playing row 0. Playback starts only when the
			// service is stopped, or paused on a different playlist. The row is consumed either
			// way.
			if (autoPlayTrackIndex >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else {
				if (!autoPlayOnStart) {
					return;
				}
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			autoPlayOnStart = false;
		}
	}

	/**
	 * When the service holds another instance of the same playlist, the current track is carried
	 * over into newPlaylist. The match is by item first, then by URI. The service is then switched to newPlaylist.
	 */
	private void synchWithAudioService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service's playlist matches the current one, the index is not carried
				// over, but the playback state is still copied below.
				if (!servicePlaylist.matches(playlist)) {
					// A service playing some other playlist is left alone and keeps it.
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's index is reused unless it is -1 or points at a different item
					// than the service is playing. In that case newPlaylist is searched by item,
					// then by URI. Example: the service plays "b.mp3" at index 4, which now holds
					// another item; if newPlaylist has "b.mp3" at row 2, row 2 becomes current.
					if (trackIndex == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						// *** Synchronize the two lists by track ***
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					// When no row is found (-1), newPlaylist keeps its own current index.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			// Runs whenever both are present, unless the early return above was taken, and also
			// when the service held no playlist.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Receives the playlist manager's broadcasts. LOADED and EXPANDED install the manager's
	 * current playlist, sync it with the service and redraw. NOT_LOADED falls back to expansion,
	 * SAVED is ignored, and ERROR with ERROR_EXPANDING stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.mivorio.dev278432.app473381.Radio142438.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Check if we are currently replacing the playlist while song
				// is playing.
				boolean samePlaylist = true;
				// Computed before the playlist is replaced. It is false when the service is
				// unbound or holds another playlist, and true when the service holds none.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					samePlaylist = false;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read before playlist is replaced, so the new playlist inherits the old one's
				// shuffle mode; repeat is reset to OFF.
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();

				Playlist loadedPlaylist = Radio142438_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Update current playlist setting in audio service if necessary
					synchWithAudioService(playlist);
					refreshList();

					// Save playlist to pick up any new metadata
					savePlaylist();

					// Update current setting in audio service
					if (samePlaylist) {
						// samePlaylist being true implies the service was non-null, so this call
						// cannot dereference null.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlaying();
					if (audioService != null && isCurrentPlaylistPlaying()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.mivorio.dev278432.app473381.Radio142438.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved copy was loaded, so the playlist is rebuilt from the resource
				// arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev278432.app473381.Radio142438.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Check if we are currently replacing the playlist while song
				// is playing.
				boolean samePlaylist = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					samePlaylist = false;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();

				Playlist expandedPlaylist = Radio142438_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Update current playlist setting in audio service if necessary
					synchWithAudioService(playlist);

					refreshList();

					// Update current setting in audio service
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The animation stops even when the manager delivered no playlist.
				stopRefreshAnimation();
			} else if (!"com.mivorio.dev278432.app473381.Radio142438.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev278432.app473381.Radio142438.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// statusName must name a PlaylistStatus constant; Enum.valueOf throws
					// otherwise. Only ERROR_EXPANDING has an effect.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Both are created in onCreate. Many methods read recyclerView without a null check and rely
	 * on this.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
}
