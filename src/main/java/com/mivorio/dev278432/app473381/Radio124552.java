/*
 * Shows a radio playlist in a list with play, pause and stop controls, and drives playback through
 * a bound AudioService and offline downloads through a bound AudioCacheService. The playlist is
 * either built straight from resource arrays or loaded, expanded and saved by
 * Radio124552_PlaylistManager, which hands the result back through a static slot and local
 * broadcasts caught by PlaylistManagerReceiver. AudioService reports state, position and
 * now-playing text through local broadcasts to AudioServiceReceiver, and progressUpdater polls the
 * position once a second while playing. Bindings and receivers are set up in onStart and released
 * in onStop, so both callbacks must stay paired. Per-row context menus reach track info dialogs,
 * ringtone setting behind permission prompts, sharing and cache actions.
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
import android.text.format.DateUtils;

/**
 * The three interfaces route the control buttons to onClick, row taps to onItemClick and row
 * long-presses to onCreateItemContextMenu; the adapter receives this activity as each listener in
 * refreshPlaylistAdapter.
 */
public class Radio124552 extends MivorioActivity implements View.OnClickListener,
  PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener {
  /**
   * Ids for the managed dialogs: showDialog leads to onCreateDialog once per id and to
   * onPrepareDialog before every show, and removeDialog drops the cached instance so the next show
   * builds it again.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;
  /**
   * Request code for the system write-settings screen; onActivityResult matches on it to resume a
   * pending ringtone request.
   */
  private static final int REQUEST_CODE_SETTINGS = 50;

  /**
   * Each flag gates both adding its entry in onCreateItemContextMenu and acting on it in
   * onContextItemSelected, so with these values only share appears among these four.
   */
  private boolean ringtoneMenuEnabled = false;
  private boolean notificationMenuEnabled = false;
  private boolean alarmMenuEnabled = false;
  private boolean shareMenuEnabled = true;
  /**
   * When true the share options item is forced onto the toolbar with its own icon; when false it
   * is removed from the menu.
   */
  private boolean shareAsAction = true;

  /**
   * Holds one of CONTEXT_MENU_SET_RINGTONE, _NOTIFICATION or _ALARM while a permission flow is
   * open, with -1 meaning none; the same value is used as the runtime-permission request code.
   */
  private int pendingPermissionRequest = -1;
  /**
   * Playlist index that the pending ringtone request applies to; cleared to -1 together with
   * pendingPermissionRequest on every exit from the flow.
   */
  private int pendingPosition = -1;

  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private LocalBroadcastManager localBroadcastManager;
  private AudioCacheService audioCacheService;
  private boolean cacheBound;
  private AudioHolder cacheTask;
  private CacheSyncTask cacheSyncTask;

  /**
   * Context menu entries carry one of these as their group id and the playlist index as their item
   * id; onContextItemSelected dispatches on the group. Values 1 to 3 also serve as permission
   * request codes in onRequestPermissionsResult.
   */
  private static final int CONTEXT_MENU_TRACK_INFO = 6;
  private static final int CONTEXT_MENU_SET_RINGTONE = 1;
  private static final int CONTEXT_MENU_SET_NOTIFICATION = 2;
  private static final int CONTEXT_MENU_SET_ALARM = 3;
  private static final int CONTEXT_MENU_SHARE_TRACK = 4;
  private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
  private static final int CONTEXT_MENU_DOWNLOAD = 12;
  private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
  private static final int CONTEXT_MENU_PLAY_CACHED = 15;
  private static final int CONTEXT_MENU_PAUSE_CACHED = 16;
  private static final int CONTEXT_MENU_STOP_CACHED = 17;
  private static final int CONTEXT_MENU_RESET = 18;
  private static final int CONTEXT_MENU_DELETE = 19;

  /**
   * Shared across instances; isParentReachable asks it whether the parent activity can be
   * navigated to.
   */
  private static ParentChecker activityHelper = new ParentChecker();
  /**
   * Resource id of the app name, looked up once in onCreate and used for the share text fallback.
   */
  int appLabelId = -1;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Set when the refresh spinner was asked for before the options menu existed;
   * onCreateOptionsMenu then shows it. Saved across recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether the refresh item stays in the options menu; true whenever the playlist can be
   * expanded.
   */
  private boolean needRefreshAction;
  /**
   * True when the playlist comes from Radio124552_PlaylistManager rather than being built
   * directly; gates saving in onStop and reloading in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * True only on a fresh launch that did not come from a notification; the first of
   * refreshPlaylistAdapter or the service connection that can act on it starts track 0 and clears
   * it.
   */
  private boolean pendingStartPlayback;
  private boolean configurationChanging;

  private MenuItem refreshMenuItem;
  private Playlist playlist;
  private PlayerType playerMode = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Starting values only; applyToolbarColor, which onCreate calls, overwrites both before the
   * controls are tinted.
   */
  private int accentColor = -536870913;
  private int toolbarColor = -536870913;
  /**
   * serviceBound is true between onServiceConnected and onStop. bindRequested covers the gap
   * between bindService and the connection so onStart or playTrack does not bind twice.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * Contents of the track info dialog, filled before DIALOG_TRACK_INFO is shown and written to the
   * saved instance state so a recreated dialog shows the same values.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoDescription;
  private View trackInfoView;
  private String statusText;
  private static boolean defaultAutoplay = true;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, read on a fresh launch only; -1
   * means none. Consumed once by the service connection or refreshPlaylistAdapter.
   */
  private int autoPlayTrackIndex = -1;
  /**
   * True while the track info dialog is open; its OK button and cancel listener clear it, and
   * onCreate uses it to pass a zero max age when reloading the playlist.
   */
  boolean showingTrackInfo;
  /**
   * The item whose info is being fetched; non-null while the progress dialog is up, and parcelled
   * into the saved state so the fetch restarts after recreation.
   */
  AudioItem gettingTrackInfoItem;
  String trackInfoShoutcast;
  /**
   * A live stream whose uri equals this value skips the fetch and shows empty info; it is carried
   * through the saved state.
   */
  volatile String lastBadHtml;
  /**
   * The running info fetch, kept so the progress dialog's cancel listener and onDestroy can cancel
   * it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Cached title view. playTrack and onStop null it, which makes the next updateNowPlayingUi
   * rewrite the title from the service.
   */
  private TextView trackTitleView;
  private TextView currentTimeView;
  private boolean blinkVisible = false;
  /**
   * Created on the thread that builds the activity, so fetch callbacks post their dialog changes
   * to that thread through it.
   */
  private final Handler handler = new Handler();

  // Toggles the visibility of the current time view while paused
  private BlinkController titleBlinker = new BlinkController(new Runnable() {
    @Override
    public void run() {
      // Each tick shows the time if blinkVisible is set and hides it otherwise, then flips the
      // flag: starting from false, the first tick hides and the second shows. Callers that stop
      // the blinker set the view VISIBLE themselves because it may stop in the hidden phase.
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

  private SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;


  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == DIALOG_TRACK_INFO) {
      // Fields are applied only when showingTrackInfo is set, so a prepare without a completed
      // fetch leaves the view as it was.
      if (showingTrackInfo) {
        if (trackInfoView != null) {
          TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleText != null) {
            // An empty or null title falls back to the track_has_no_title string.
            titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
              trackInfoTitle : getString(R.string.track_has_no_title));
          }

          // Artist
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

          // Each section shows its heading, divider and text only when the value is non-empty and
          // uses GONE otherwise so no blank space is left; album, year, shoutcast and description
          // repeat this pattern.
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

          // Album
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

          // Year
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

          // Shoutcast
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

          // Description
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

              // Restore scroll position
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Posted so the scroll runs after the text has been laid out; trackInfoScrollY is
                // the offset saved in onSaveInstanceState, or 0 for a new fetch.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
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
        }
      }
    } else if (id == DIALOG_GETTING_TRACK_INFO) {
      // Captured as a final local so the callbacks below keep the item even after the field is
      // cleared.
      final AudioItem item = gettingTrackInfoItem;
      if (item != null) {
        // Live streams are queried with StreamInfoTask; a null result is replaced by
        // TrackInfo2.empty(), so the info dialog still opens with the title and description only.
        if (item.type.isLiveStream()) {
          if (isDifferentFromLastBadHtml(item.uri)) {
            gettingTrackInfoItem = item;
            TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
              @Override
              public void onResult(TrackInfo2 info) {
                showTrackInfo(item, info != null ? info : TrackInfo2.empty());
              }
            };
            StreamInfoTask task = new StreamInfoTask(callback);
            trackInfoTask = task;
            task.execute(new String[]{item.uri});
          } else {
            showTrackInfo(item, TrackInfo2.empty());
          }
        } else {
          gettingTrackInfoItem = item;

          // For files a null result means failure: the progress dialog is removed and no info
          // dialog is shown.
          final TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
            @Override
            public void onResult(final TrackInfo2 trackInfo) {
              if (trackInfo == null) {
                failure();
                return;
              }
              trackInfoTask = null;
              gettingTrackInfoItem = null;
              if (handler != null) {
                // The state change and dialog calls are posted rather than run inside the
                // callback, so they execute on the handler's thread in order.
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Uses the tag title when present, else the item's title. The shoutcast text
                    // is cleared so a previous stream's listener figures do not carry over, and
                    // the scroll offset restarts at the top.
                    trackInfoTitle = trackInfo.title != null && trackInfo.title.length() > 0
                      ? trackInfo.title : item.title;
                    trackInfoAlbum = trackInfo.album;
                    trackInfoArtist = trackInfo.artist;
                    trackInfoYear = trackInfo.year;
                    trackInfoShoutcast = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                  }
                });
              }
            }

            void failure() {
              trackInfoTask = null;
              gettingTrackInfoItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                  }
                });
              }
            }
          };

          // Bundled assets are opened relative to the playlist folder: folder "music" and uri
          // "a.mp3" open "music/a.mp3", while a null or empty folder opens "a.mp3" as is.
          if (item.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(callback);
            trackInfoTask = task;

            try {
              String uri = item.uri;
              String folder = playlist != null ? playlist.folder : null;
              if (folder != null && !"".equals(folder)) {
                uri = folder + "/" + uri;
              }
              // openFd throws IOException when the asset cannot be opened as a file descriptor;
              // the catch then drops the task and closes the progress dialog without showing info.
              task.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
            } catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              gettingTrackInfoItem = null;

              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                  }
                });
              }
            }
          } else {
            // Any other file is treated as remote and its uri is passed to RemoteInfoTask.
            RemoteInfoTask task = new RemoteInfoTask(callback);
            trackInfoTask = task;
            task.execute(new String[]{item.uri});
          }
        }
      } else {
        // No item to query, so the progress dialog is just removed.
        if (handler != null) {
          handler.post(new Runnable() {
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
   * Completion path for live streams: clears the fetch state, then on the handler thread replaces
   * the progress dialog with the info dialog filled by setTrackInfo.
   */
  private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
    trackInfoTask = null;
    gettingTrackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          setTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isDifferentFromLastBadHtml(item.uri);
        }
      });
    }
  }

  /**
   * Fills the dialog fields for a stream. Given real info, title "Station" and song "Song" become
   * "Station", two line separators, then "Song", and the shoutcast block gets five lines: online
   * or offline from status, current and unique listeners, peak, maximum and bitrate. Otherwise the
   * title is the item's and the block is empty. Artist, album and year are always cleared so those
   * sections hide.
   */
  private void setTrackInfo(AudioItem item, TrackInfo2 info) {
    String shoutcastText;
    if (info != null && info != TrackInfo2.empty()) {
      String separator = System.getProperty("line.separator");
      trackInfoTitle = info.getSongTitle().length() > 0
        ? item.title + separator + separator + info.getSongTitle() : item.title;
      shoutcastText = new StringBuilder()
        .append(getString(info.status != 0 ? R.string.metadata_status_online
          : R.string.metadata_status_offline)).append(separator)
        .append(getString(R.string.metadata_current_listeners,
          Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
        .append(getString(R.string.metadata_peak_listeners,
          Integer.valueOf(info.peakListeners))).append(separator)
        .append(getString(R.string.metadata_max_listeners,
          Integer.valueOf(info.maxListeners))).append(separator)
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
   * False for a null uri; with lastBadHtml null any non-null uri counts as different and is
   * fetched.
   */
  private boolean isDifferentFromLastBadHtml(String uri) {
    return uri != null && !uri.equals(lastBadHtml);
  }

  /**
   * False when the cache service is not bound or the key is null or empty; otherwise checks the
   * file at the path the service derives from the key.
   */
  private boolean isCachedFilePresent(String cacheKey) {
    return audioCacheService != null && cacheKey != null && cacheKey.length() > 0
      && new File(audioCacheService.getFilePath(cacheKey)).exists();
  }

  /**
   * Builds the share text as title plus a parenthesised list of album, artist and year in that
   * order, skipping empty parts: title "T", album "A", year "1999" gives "T (A, 1999)". Remote
   * items get a space and their uri appended. With no title the uri alone is used, and a null item
   * gives an empty argument to the listening_to format.
   */
  private String buildNowPlayingText(AudioItem item) {
    String titleAlbumArtistYear = "";

    if (item != null) {
      if (item.title != null && item.title.length() > 0) {
        titleAlbumArtistYear = item.title;

        boolean hasAlbum = item.album != null && item.album.length() > 0;
        boolean hasArtist = item.artist != null && item.artist.length() > 0;
        boolean hasYear = item.year != null && item.year.length() > 0;

        if (hasAlbum || hasArtist || hasYear) {
          titleAlbumArtistYear += " (";
          if (hasAlbum) {
            titleAlbumArtistYear += item.album;
            if (hasArtist) {
              titleAlbumArtistYear += ", " + item.artist;
            }
            if (hasYear) {
              titleAlbumArtistYear += ", " + item.year;
            }
          } else if (hasArtist) {
            titleAlbumArtistYear += item.artist;
            if (hasYear) {
              titleAlbumArtistYear += ", " + item.year;
            }
          } else if (hasYear) {
            titleAlbumArtistYear += item.year;
          }
          titleAlbumArtistYear += ")";
        }
        if (item.isRemote()) {
          if (titleAlbumArtistYear.length() > 0) {
            titleAlbumArtistYear += " ";
          }
          titleAlbumArtistYear += item.uri;
        }
      } else if (item.uri != null && item.uri.length() > 0) {
        titleAlbumArtistYear = item.uri;
      }
    }

    return getString(R.string.listening_to, titleAlbumArtistYear);
  }

  /**
   * True only in the MEDIA_MOUNTED state; read-only or removed storage count as unavailable.
   */
  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
   * for the ringtone type a phone radio; each failure shows its own toast. On success
   * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
   */
  private void setRingtoneFromItem(int position, int type) {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(position)) {
          item = playlist.getItem(position);
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(Radio124552.this, getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
          } else {
            if (!hasCellularService() && type == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(Radio124552.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
              return;
            }

            Intent msgIntent = new Intent(Radio124552.this, SetRingtoneService.class);
            msgIntent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", item);
            msgIntent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            msgIntent.putExtra("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", type);
            startService(msgIntent);
          }
        } else {
          Toast.makeText(Radio124552.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(Radio124552.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(Radio124552.this, getString(R.string.unable_to_set_no_external_storage,
        ringtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * type is a CONTEXT_MENU_SET_* constant and doubles as the permission request code. Without
   * storage permission a rationale dialog or a direct request follows, and
   * onRequestPermissionsResult finishes the job; with it, the type is mapped to a RingtoneManager
   * type and applied at once.
   */
  private void setRingtoneWithPermission(int type, int position) {
    pendingPermissionRequest = type;
    pendingPosition = position;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
      != PackageManager.PERMISSION_GRANTED) {

      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // The field is passed rather than type because the dialog answers later; a cancel
                // or negative answer clears it instead.
                ActivityCompat.requestPermissions(Radio124552.this,
                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  pendingPermissionRequest);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingPermissionRequest = -1;
                pendingPosition = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionRequest = -1;
            pendingPosition = -1;
          }
        });

      } else {
        // Using the menu constant as the request code lets onRequestPermissionsResult know which
        // sound type to set.
        ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          type);
      }
    } else {
      // Maps menu constants to RingtoneManager types; any other value does nothing, and the
      // pending state is cleared either way.
      switch (type) {
        case CONTEXT_MENU_SET_RINGTONE:
          setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
          break;

        case CONTEXT_MENU_SET_NOTIFICATION:
          setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case CONTEXT_MENU_SET_ALARM:
          setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingPermissionRequest = -1;
      pendingPosition = -1;
    }
  }

  /**
   * Only the three RingtoneManager types used in this activity are accepted; anything else throws
   * IllegalArgumentException.
   */
  private String ringtoneTypeLabel(int ringtoneType) {
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);

      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);

      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);

      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
  }

  @Override
  public void onItemClick(final int position) {
    // Negative positions, such as the -1 RecyclerView reports for a row no longer bound, are
    // ignored.
    if (position < 0) {
      return;
    }

    playTrack(position);

    getAnalyticsEventName();
    getActivityTitleForAnalytics();
    Analytics.logEvent("Radio", "Play", "Radio124552");
  }

  /**
   * Sets the index on the activity's playlist and, if the adapter has an item there and the
   * service is bound, hands the playlist to the service and sends a play intent with that index.
   * Clearing trackTitleView makes the next UI update rewrite the title. If the service is not yet
   * bound it binds instead of updating the UI; onServiceConnected performs the update.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      // The service supplies its own play action and class, so the intent reaches whichever
      // service instance is bound.
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", index);
      startService(intent);
      trackTitleView = null;
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updateNowPlayingUi();
    }
  }

  /**
   * Asks the playlist manager to load the saved JSON playlist if it is no older than maxAgeMillis;
   * the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
   * expandPlaylist. A max age of 0 never accepts the saved file as fresh.
   */
  private void loadPlaylistIfStale(final long maxAgeMillis) {
    Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio124552.PlaylistManager.action.LOAD", null, this,
      Radio124552_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio124552_playlist.json");
    intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Background pass that reconciles each playlist item's cache record with its file on disk and
   * with the service's playback state. The activity field must be set before execute. The Boolean
   * result says whether the list rows need redrawing.
   */
  final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
    Radio124552 activity;

    @Override
    protected Object doInBackground(Object... arguments) {
      boolean updateList = false;

      if (activity.playlist != null && activity.audioCacheService != null) {
        // Queued downloads are restarted only while the device is online.
        boolean resumeDownloads = NetworkState.isOnline();

        if (activity.audioService != null) {
          boolean playingThisList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When the service plays another list, currentItem is the empty item so no row is
          // treated as current.
          AudioItem currentItem = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();

          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrentItem = item.isSameAs(currentItem);
              // Only items with a cache record are reconciled; others are skipped except for the
              // current-item status below.
              if (activity.audioCacheService.isDownloaded(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                if (cacheItem.cached) {
                  // A pinned item loses its flag when its cached file has gone. A pinned file that
                  // is present stays pinned.
                  if (!activity.isCachedFilePresent(cacheItem.fileName)) {
                    activity.audioCacheService.setItemFlag(uri, false);
                    updateList = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // Check that file still exists and remove from cache if not
                  if (activity.isCachedFilePresent(cacheItem.fileName)) {
                    // A downloaded record with its file present is flagged as cached; with the
                    // file gone it is reset to NONE.
                    activity.audioCacheService.setItemFlag(uri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  updateList = true;
                }

                CacheItem.CacheState state = cacheItem.state;
                // Queued items are only restarted if they can be downloaded and are not live
                // streams.
                if (resumeDownloads && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.audioCacheService.download(item.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING
                  || state == CacheItem.CacheState.STREAMING)
                  && (!playingThisList
                  || !isCurrentItem)) {
                  // A PLAYING or STREAMING record left on an item that is not the current one of
                  // this list is stale, so it becomes STOPPED.
                  activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  updateList = true;
                }
              }
              // The current item's record mirrors the service: STREAMING or PLAYING while playing,
              // PAUSED while paused; when stopped the record is left as it is and no redraw is
              // requested for it.
              if (playingThisList && isCurrentItem) {
                CacheItem.CacheState status;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    status = CacheItem.CacheState.STREAMING;
                  } else {
                    status = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  status = CacheItem.CacheState.PAUSED;
                }
                activity.audioCacheService.setItemStatus(uri, status);
                updateList = true;
              }
            }
          }
        } else {
          // Without the audio service only the file checks run; playback states are left
          // untouched.
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (activity.audioCacheService.isDownloaded(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                if (cacheItem.cached) {
                  if (activity.isCachedFilePresent(cacheItem.fileName)) {
                    continue;
                  }
                  activity.audioCacheService.setItemFlag(uri, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  // Check that file still exists and remove from cache if not
                  if (activity.isCachedFilePresent(cacheItem.fileName)) {
                    activity.audioCacheService.setItemFlag(uri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                updateList = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }

      // true if any record changed, which onPostExecute turns into a full adapter refresh.
      return updateList;
    }

    @Override
    protected void onPostExecute(Object result) {
      // onPostExecute runs on the UI thread; a cancelled task does not touch the list.
      boolean updateAdapter = (Boolean) result;
      if (!isCancelled() && updateAdapter) {
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

    @Override
    protected void onCancelled() {
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Returning from the system write-settings screen: if the permission is now held the pending
    // ringtone request continues into the storage check, otherwise the pending state is dropped.
    if (requestCode == REQUEST_CODE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingPermissionRequest != -1 && pendingPosition != -1) {
          setRingtoneWithPermission(pendingPermissionRequest, pendingPosition);
        }
      } else {
        pendingPermissionRequest = -1;
        pendingPosition = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio124552_activity_title);

    // Inflate the music controls
    ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.radio_controls);
      // NO_ID keeps the id declared on the inflated layout's root instead of giving it the stub's
      // id.
      viewStub.setInflatedId(View.NO_ID);
      View view = viewStub.inflate();
      if (view == null) {
        viewStub.setVisibility(View.GONE);
      }
    }

    // Each button is looked up once and wired only if the layout has it.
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
    // Row changes do not alter the list's own size, so RecyclerView can skip relayout of the
    // parent on updates.
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appLabelId == -1) {
      appLabelId = AppInfo.getAppNameId(this);
    }

    boolean retrievingTrackInfo = false;
    // retrievingTrackInfo records whether the dialog was open or a fetch was in progress; in
    // either case the playlist reload below uses max age 0.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      retrievingTrackInfo = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (gettingTrackInfoItem != null) {
        retrievingTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // A restored status line is shown again at once instead of waiting for the service.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    boolean fromNotification = false;
    Intent intent = getIntent();
    if (intent != null) {
      // The autoplay index is honoured only on a fresh launch, so a rotation does not restart
      // playback.
      autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }

    // Starting track 0 on a fresh launch is skipped when the activity is opened from a
    // notification.
    pendingStartPlayback = savedInstanceState == null && !fromNotification;

    // When the manager is idle the activity chooses its source: an expandable playlist goes
    // through the manager, anything else is built here from four resource arrays.
    if (!Radio124552_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
        R.array.Radio124552_track_types, R.array.Radio124552_track_files);

      if (playlistExpandable) {
        needRefreshAction = true;

        // The max age is one day. While the track-info dialog is showing or
        // being fetched, a max age of 0 is passed instead, so the saved playlist is never held to
        // be fresh for that reload.
        long maxAge = !showingTrackInfo && !retrievingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
        loadPlaylistIfStale(maxAge);
      } else {
        // getPlaybackOrder sees no playlist yet and, on a new instance, no bound service, so the
        // built list starts SEQUENTIAL with repeat off; its id is this class's name.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Radio124552/radio_playlist_3";
        Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
          R.array.Radio124552_track_files,
          R.array.Radio124552_track_titles,
          R.array.Radio124552_track_descriptions,
          R.array.Radio124552_track_types);
        resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceExpander.shuffleMode = getPlaybackOrder();
        resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
        resourceExpander.id = this.getClass().getName();
        this.playlist = resourceExpander.build();
        refreshPlaylistAdapter();
      }
    } else {
      // While the manager is busy its broadcasts will deliver the list. A fresh launch still
      // computes the expandable flags so the refresh item appears, and an expansion in progress
      // shows the spinner, deferred if the menu is not built yet.
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio124552_track_types,
          R.array.Radio124552_track_files);
      }
      if (Radio124552_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    // Hardware volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 asks applyToolbarColor to take the accent from the toolbar theme.
    applyToolbarColor(-1);
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.reset();
      PlaylistStatus status = Radio124552_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    saveListState();
    configurationChanging = false;
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    configurationChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onStart() {
    super.onStart();

    playerMode = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent bindIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.START", null, this, AudioService.class);
      bindIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
      bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      bindService(new Intent("com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      // Actions AudioService sends through the local broadcast manager; AudioServiceReceiver
      // reacts to each.
      IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED");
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
      IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app473381.Radio124552.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev278432.app473381.Radio124552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev278432.app473381.Radio124552.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev278432.app473381.Radio124552.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev278432.app473381.Radio124552.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    updateNowPlayingUi();
  }

  @Override
  public void onStop() {
    super.onStop();

    if (playlistExpandable) {
      if (!Radio124552_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylistToFile();
      }
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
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
    // progressUpdater may be posted on either view, so it is removed from both.
    if (currentTimeView != null) {
      currentTimeView.removeCallbacks(progressUpdater);
    }
    if (seekBar != null) {
      seekBar.removeCallbacks(progressUpdater);
    }
    trackTitleView = null;
    seekBar = null;
    if (titleBlinker != null) {
      titleBlinker.stop();
    }
    // The blinker may have stopped in the hidden phase, so the time is made visible again.
    if (currentTimeView != null) {
      currentTimeView.setVisibility(View.VISIBLE);
    }
    hideRefreshAction();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET".equals(action)) {

      } else if ("com.mivorio.dev278432.app473381.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Handles the playlist manager's replies; a loaded or expanded list becomes the activity's
   * playlist with repeat off and the current shuffle mode, merged into the service and shown.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev278432.app473381.Radio124552.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before playlist is replaced: false when no service is bound or the service
        // holds a list other than the old one; true when the service holds the old list or none.
        boolean sameList = true;
        if (audioService == null || audioService.getPlaylist() != null
          && !audioService.getPlaylist().isSameAs(playlist)) {
          sameList = false;
        }
        Playlist.RepeatMode loadRepeat = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode loadShuffle = getPlaybackOrder();

        // The manager passes the list through a static slot rather than the intent.
        Playlist list = Radio124552_PlaylistManager.getCurrentPlaylist();

        if (list != null) {
          playlist = list;
          playlist.repeatMode = loadRepeat;
          playlist.shuffleMode = loadShuffle;

          // Merge first so the new list carries the service's current track before the adapter
          // shows it, then save it back to file.
          mergePlaylist(playlist);
          refreshPlaylistAdapter();
          savePlaylistToFile();

          if (sameList) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updateNowPlayingUi();

          // A list reloaded while paused on it restarts the blinking time display.
          if (audioService != null && isPlaylistPlaying()
            && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (titleBlinker != null) {
              titleBlinker.start();
            }
          }
        }
      } else if ("com.mivorio.dev278432.app473381.Radio124552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals
        (action)) {
        // No usable saved file, so the list is rebuilt by expansion.
        expandPlaylist();
      } else if ("com.mivorio.dev278432.app473381.Radio124552.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean sameList = true;
        if (audioService == null || audioService.getPlaylist() != null
          && !audioService.getPlaylist().isSameAs(playlist)) {
          sameList = false;
        }
        Playlist.RepeatMode loadRepeat = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode loadShuffle = getPlaybackOrder();

        Playlist list = Radio124552_PlaylistManager.getCurrentPlaylist();
        if (list != null) {
          playlist = list;
          playlist.repeatMode = loadRepeat;
          playlist.shuffleMode = loadShuffle;

          // Same as the loaded case except the list is not saved here, because the expand request
          // asked the manager to save afterwards, and the spinner is hidden even when no list
          // arrived.
          mergePlaylist(playlist);
          refreshPlaylistAdapter();
          if (sameList) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        hideRefreshAction();
      } else if ("com.mivorio.dev278432.app473381.Radio124552.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.mivorio.dev278432.app473381.Radio124552.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The extra must name a PlaylistStatus constant exactly; only an expansion error hides the
        // spinner.
        String statusName = intent.getStringExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshAction();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Hands newList to the service while keeping the service's current track: when the service list
   * is the same list but not already this one, the current index is carried over, searched by item
   * and then by uri if the stored index is unset or points elsewhere. Example: service playing
   * item X at index 4, X at index 2 in newList, so newList's current index becomes 2.
   */
  private void mergePlaylist(Playlist newList) {
    if (audioService != null && newList != null) {
      Playlist existingList = audioService.getPlaylist();
      if (existingList != null) {
        Playlist.prepare();
        // Only when the service list is not already this list is the current track carried across.
        // A service list unrelated to the new one (not isSameAs) is left as is, and nothing is
        // handed to the service.
        if (!existingList.matches(playlist)) {
          // Keep the current track when the service list is replaced by the new list
          if (!existingList.isSameAs(newList)) {
            return;
          }
          // An index of -1 or one whose item differs from what the service is playing cannot be
          // trusted, so the item is searched for instead.
          int currentIndex = existingList.getCurrentIndex();
          if (currentIndex == -1
            || !AudioItem.areSame(existingList.getItem(currentIndex),
            audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              currentIndex = newList.indexOf(item);
              if (currentIndex == -1) {
                currentIndex = newList.indexOfUri(item.uri);
              }
            } else {
              currentIndex = -1;
            }
          }
          if (newList.isValidIndex(currentIndex)) {
            newList.setCurrentIndex(currentIndex);
          }
        }
        // The new list inherits the service's playback state, which saveListState later persists.
        newList.playbackState = audioService.getState();
      }
      // Reached when the service has no list or the lists are related; the early return above
      // leaves an unrelated service list in place.
      audioService.setPlaylist(newList);
      audioService.playerType = 3;
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Updates the controls from service broadcasts, but only while the service holds this
     * activity's playlist.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!isPlaylistPlaying()) {
        return;
      }
      if ("com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.STATE");
        intent.getIntExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0);

        // The STATE extra must carry a PlaybackState name.
        switch (AudioService.PlaybackState.valueOf(stateName)) {
          // Preparing shows the new title and the pause button and resets the position to zero
          // before playback begins.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            if (titleBlinker != null && currentTimeView != null) {
              titleBlinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;

          // Stopped resets position and buttons, and blanks the title unless it already shows the
          // no_track text.
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            if (titleBlinker != null && currentTimeView != null) {
              titleBlinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;

          // updateNowPlayingUi also restarts the once-a-second progress loop.
          case Playing:
            updateNowPlayingUi();
            updatePlayPauseButtons(true);
            if (titleBlinker != null && currentTimeView != null) {
              titleBlinker.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;

          case Paused:
            // Paused shows play and starts blinking the time display.
            updatePlayPauseButtons(false);
            if (titleBlinker != null) {
              titleBlinker.start();
            }
            break;

          default:
            break;
        }

        // Any state change redraws every row so per-row play indicators match the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals(action)) {
        // Position updates move the seek bar when there is one and always update the time text.
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);

          seekBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormatter.format(seekPosition));
        } else {
          int seekPosition = intent.getIntExtra("com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0);
          setCurrentTimeText(TimeFormatter.format(seekPosition));
        }
      } else if ("com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlaying = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT");

        if (nowPlaying != null && nowPlaying.length() != 0) {
          // While stopped, keep showing an empty title unless no track was shown
          if (audioService != null && audioService.getState() ==
            AudioService.PlaybackState.Stopped) {
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              nowPlaying = "";
            }
          }
        } else {
          // An empty or missing text shows the no_track string.
          nowPlaying = getString(R.string.no_track);
        }
        setTrackTitle(nowPlaying);

      } else if ("com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED".equals(action)) {

      } else if ("com.mivorio.dev278432.app473381.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE");

        if (errorMessage == null) {
          return;
        }

        // Errors replace the title line; a broadcast without a message is ignored.
        setTrackTitle(errorMessage);
      }
    }
  }

  /**
   * False only when the phone type is PHONE_TYPE_NONE, as on devices without a phone radio; a
   * missing TelephonyManager counts as having service. Ringtone entries and ringtone setting
   * depend on it.
   */
  private boolean hasCellularService() {
    TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context
      .TELEPHONY_SERVICE));
    return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager
      .PHONE_TYPE_NONE);
  }

  /**
   * Scroll offset of the info dialog's text, saved and restored so a recreated dialog keeps its
   * place.
   */
  int trackInfoScrollY;

  /**
   * Handled together with CONTEXT_MENU_PLAY_CACHED by a plain playTrack.
   */
  private static final int CONTEXT_MENU_DOWNLOAD_AND_STREAM = 14;

  /**
   * Shared preference file where the shuffle and repeat choices are stored.
   */
  private SharedPreferences getAudioPreferences() {
    return getSharedPreferences("com.mivorio.dev278432.app473381.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Priority order: the activity's playlist, then the service's shuffle mode, then SEQUENTIAL when
   * neither exists.
   */
  private Playlist.ShuffleMode getPlaybackOrder() {
    Playlist.ShuffleMode loadShuffle = null;
    if (loadShuffle == null) {
      if (playlist != null) {
        loadShuffle = playlist.shuffleMode;
      } else if (audioService != null) {
        loadShuffle = audioService.getShuffleMode();
      } else {
        loadShuffle = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return loadShuffle;
  }

  /**
   * Reads the index written by saveListState from this activity's own preferences, 0 when absent,
   * and scrolls there.
   */
  private void restoreListScroll() {
    SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
    if (settings != null) {
      int index = settings.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
  }

  /**
   * Stores the first fully visible row, or 0 when none is fully visible, plus the playback state
   * name and current index when a playlist exists. commit writes synchronously.
   */
  private void saveListState() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) { // Returned when empty
        listIndex = 0;
      }

      SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
      if (settings != null) {
        SharedPreferences.Editor editor = settings.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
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
   * True when the service holds this activity's playlist, whether or not audio is actually
   * playing.
   */
  private boolean isPlaylistPlaying() {
    return audioService != null && playlist != null && playlist.isSameAs(audioService
      .getPlaylist());
  }

  private int toolbarSwatchColor;

  @Override
  protected void onToolbarSwatchReady(int mainColor, int textColor) {
    if (mainColor != -1) {
      toolbarSwatchColor = mainColor;
      LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
      if (ll != null) {
        ll.setBackgroundColor(toolbarSwatchColor);
      }
    }
    applyToolbarColor(textColor);
  }

  /**
   * The binder exposes the service through serviceRef. On connect the service is switched to the
   * shared cache file before this activity's own cache file is requested.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;

      audioCacheService.switchToFile("audio_cache.dat");
      audioCacheService.requestLoadAndDelete("Radio124552_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      cacheTask = null;
    }
  };

  /**
   * On connect: refresh the UI, blink if paused on this list, reconcile playlists with the
   * service, then consider autoplay.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
      audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
      serviceBound = true;

      updateNowPlayingUi();

      if (audioService != null && isPlaylistPlaying()
        && audioService.getState() == AudioService.PlaybackState.Paused) {
        if (titleBlinker != null) {
          titleBlinker.start();
        }
      }

      // When the service already holds the same non-empty list, the activity adopts the service's
      // instance so both edit one object; when the service has none, it receives ours. A service
      // holding a different non-empty list is left as it is.
      if (playlist != null && audioService != null) {
        // If service has no playlist yet, set it
        Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null && serviceList.size() != 0) {
          if (playlist.isSameAs(serviceList)) {
            playlist = serviceList;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
              playlistAdapter.setPlaylist(serviceList);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }

        // An explicit track index from the launching intent wins over the generic first-track
        // autostart. The early return keeps playTrack(0) from also running, and both flags are
        // cleared so a later reconnect does not replay. As in refreshPlaylistAdapter, playback starts
        // only if the service is idle, or paused on some other list.
        boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying());
        if (autoPlayTrackIndex >= 0) {
          if (mayPlay) {
            playTrack(autoPlayTrackIndex);
          }
          autoPlayTrackIndex = -1;
          pendingStartPlayback = false;
          return;
        }
        if (pendingStartPlayback) {
          if (mayPlay) {
            playTrack(0);
          }
          pendingStartPlayback = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      serviceBound = false;
    }
  };

  /**
   * Only acts while the service holds this playlist. A position of -1 shows "0:00".
   * removeCallbacks runs before postDelayed so repeated calls keep a single once-a-second loop
   * instead of stacking several.
   */
  private void updateNowPlayingUi() {
    if (audioService != null) {
      if (isPlaylistPlaying()) {
        if (audioService.hasTrack()) {
          if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          int currentPosition = audioService.getPosition();

          String timestamp = (currentPosition != -1) ? TimeFormatter.format(currentPosition) : "0:00";
          setCurrentTimeText(timestamp);

          if (audioService.isPlaying()) {
            if (currentTimeView != null) {
              currentTimeView.removeCallbacks(progressUpdater);
              currentTimeView.postDelayed(progressUpdater, 1000);
            }
          }
        } else {
          setCurrentTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
      }
    }
  }

  /**
   * Reads the service position once a second while playing, reposting itself on the seek bar when
   * there is one and on the time view otherwise; the loop ends on the first tick after playback
   * stops.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService == null) {
        return;
      }

      if (seekBar != null) {
        int seekPosition = audioService.getPosition();
        if (seekPosition != -1) {
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormatter.format(seekPosition));
        } else {
          seekBar.setProgress(seekPosition);
          setCurrentTimeText("0:00");
        }

        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      } else {
        int seekPosition = audioService.getPosition();
        if (seekPosition != -1) {
          setCurrentTimeText(TimeFormatter.format(seekPosition));
        } else {
          setCurrentTimeText("0:00");
        }

        if (audioService.isPlaying()) {
          currentTimeView.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  /**
   * The list is handed to the manager through its static slot before the SAVE request so the
   * service finds it when it runs.
   */
  private void savePlaylistToFile() {
    Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio124552.PlaylistManager.action.SAVE", null, this,
      Radio124552_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio124552_playlist.json");
    Radio124552_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Seeds the manager with an empty list carrying this activity's name, modes and id, then asks it
   * to expand from the four resource arrays and save afterwards; the spinner stays until
   * PLAYLIST_EXPANDED or an expansion error arrives.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev278432.app473381.Radio124552.PlaylistManager.action.EXPAND", null, getApplicationContext(),
      Radio124552_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name = "Radio124552/radio_playlist_3";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getPlaybackOrder();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.id = this.getClass().getName();
    Radio124552_PlaylistManager.setCurrentPlaylist(expander.build());

    intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID",
      R.array.Radio124552_track_files);
    intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID",
      R.array.Radio124552_track_titles);
    intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      R.array.Radio124552_track_descriptions);
    intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      R.array.Radio124552_track_types);

    intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio124552_playlist.json");
    intent.putExtra("com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshAction();
  }

  /**
   * Creates the adapter on first use or swaps its playlist, restores the scroll, then starts any
   * pending playback. Playback starts only if the service is stopped, or paused on another list,
   * so a paused track of this list is not restarted.
   */
  private void refreshPlaylistAdapter() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio124552));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListScroll();

    // Start a pending playback now that the playlist is available
    if (playlist != null && audioService != null) {
      // The autoplay index is consumed even when playback could not start, so it never fires
      // later.
      if (autoPlayTrackIndex >= 0) {
        boolean sameList = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
          playTrack(autoPlayTrackIndex);
        }
        autoPlayTrackIndex = -1;
      } else {
        if (!pendingStartPlayback) {
          return;
        }

        boolean sameList = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
          playTrack(0);
        }
      }
      pendingStartPlayback = false;
    }
  }

  /**
   * With -1 the accent comes from the toolbar theme's primary colour, otherwise the given text
   * colour is used. The accent tints play, pause, stop, the title and the time.
   */
  private void applyToolbarColor(int textColor) {
    int swatchColor = -1;
    if (textColor == -1) {
      int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
        swatchColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
        accentColor = swatchColor;
      }
    } else {
      accentColor = textColor;
    }
    toolbarColor = accentColor;
    int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (themeResId != 0) {
      toolbarColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), accentColor);
    }

    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackView = (TextView) findViewById(R.id.track_title);
    if (trackView != null) {
      trackView.setTextColor(accentColor);
    }
    TextView currentView = (TextView) findViewById(R.id.time_current);
    if (currentView != null) {
      currentView.setTextColor(accentColor);
    }
    ImageView stopView = (ImageView) findViewById(R.id.stop);
    if (stopView != null) {
      stopView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
  }

  @Override
  public void onClick(View sender) {
    if (sender == null) {
      return;
    }

    int id = sender.getId();
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService
          .getClass());
        intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
        startService(intent);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio124552");
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        startService(new Intent(audioService.getPauseAction(), null, this,
          audioService.getClass()));
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this,
          audioService.getClass()));
      }
    } else if (id == R.id.prev) {
      if (isPlaylistPlaying()) {
        startService(new Intent(audioService.getPreviousAction(), null, this,
          audioService.getClass()));
      } else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(Radio124552.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.next) {
      if (isPlaylistPlaying()) {
        startService(new Intent(audioService.getNextAction(), null, this,
          audioService.getClass()));
      } else if (playlist != null) {
        playlist.advance(Playlist.AdvanceMode.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(Radio124552.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.indicator_shuffle) {
      // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches to
      // SEQUENTIAL.
      if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
        setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist it starts
      // from OFF.
      Playlist.RepeatMode nextRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch (nextRepeatMode) {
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

  /**
   * Sets the mode on the activity's list and the service's list, which may be the same object,
   * stores its name under PLAYLIST_MODE and shows the toast only when a message is given.
   */
  private void setPlaybackOrder(Playlist.ShuffleMode shuffleMode, String toastMessage) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }
    Playlist list = null;
    if (audioService != null) {
      list = audioService.getPlaylist();
    }
    if (list != null) {
      list.shuffleMode = shuffleMode;
    }

    SharedPreferences sharedPrefs = getAudioPreferences();
    if (sharedPrefs != null) {
      SharedPreferences.Editor editor = sharedPrefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * The service is told through its setter, the activity's list directly, and the choice is stored
   * under REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    SharedPreferences sharedPrefs = getAudioPreferences();
    if (sharedPrefs != null) {
      SharedPreferences.Editor editor = sharedPrefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * One Toast is reused so repeated taps replace the text instead of queueing several toasts.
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

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      case DIALOG_TRACK_INFO:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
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

      case DIALOG_GETTING_TRACK_INFO:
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
              gettingTrackInfoItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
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

  private int displayRotation = -1;

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (gettingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
          trackInfoScrollY = scrollView.getScrollY();
          outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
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
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    if (shareAsAction) {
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
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
    if (playlist == null || !playlist.isValidIndex(index)) {
      return;
    }

    AudioItem item = playlist.getItem(index);
    if (item != null) {
      contextMenu.setHeaderTitle(item.title);
      contextMenu.add(CONTEXT_MENU_TRACK_INFO, index, Menu.NONE,
        R.string.audio_context_menu_track_info);
    } else {
      contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    if (ringtoneMenuEnabled && hasCellularService()) {
      contextMenu.add(CONTEXT_MENU_SET_RINGTONE, index, Menu.NONE,
        R.string.audio_context_menu_ringtone);
    }
    if (notificationMenuEnabled) {
      contextMenu.add(CONTEXT_MENU_SET_NOTIFICATION, index, Menu.NONE,
        R.string.audio_context_menu_notification_sound);
    }
    if (alarmMenuEnabled) {
      contextMenu.add(CONTEXT_MENU_SET_ALARM, index, Menu.NONE,
        R.string.audio_context_menu_alarm_sound);
    }
    if (shareMenuEnabled) {
      contextMenu.add(CONTEXT_MENU_SHARE_TRACK, index, Menu.NONE,
        R.string.audio_context_menu_share);
    }
    // The offline cache's items for a file that can be downloaded
    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
      if (audioCacheService != null && audioCacheService.isCached(item.uri)) {
        contextMenu.add(CONTEXT_MENU_DELETE, index, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
      } else {
        contextMenu.add(CONTEXT_MENU_DOWNLOAD, index, Menu.NONE, R.string.audio_context_menu_download);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == -1) {
      return super.onContextItemSelected(item);
    }
    int contextMenuType = item.getGroupId();
    switch (contextMenuType) {
      // Storing the item and showing the progress dialog starts the fetch, because onPrepareDialog
      // runs before the dialog appears.
      case CONTEXT_MENU_TRACK_INFO:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(id);
          if (audioItem != null) {
            gettingTrackInfoItem = audioItem;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        return true;

      case CONTEXT_MENU_SET_RINGTONE:
        if (ringtoneMenuEnabled) {
          // Two permissions are needed in turn: write-settings first, through the system screen
          // when missing, then storage inside setRingtoneWithPermission.
          if (canWriteSettings()) {
            setRingtoneWithPermission(CONTEXT_MENU_SET_RINGTONE, id);
          } else {
            requestWriteSettingsPermission(CONTEXT_MENU_SET_RINGTONE, id);
          }
        }
        break;

      case CONTEXT_MENU_SET_NOTIFICATION:
        if (notificationMenuEnabled) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(CONTEXT_MENU_SET_NOTIFICATION, id);
          } else {
            requestWriteSettingsPermission(CONTEXT_MENU_SET_NOTIFICATION, id);
          }
        }
        break;

      case CONTEXT_MENU_SET_ALARM:
        if (alarmMenuEnabled) {
          if (canWriteSettings()) {
            setRingtoneWithPermission(CONTEXT_MENU_SET_ALARM, id);
          } else {
            requestWriteSettingsPermission(CONTEXT_MENU_SET_ALARM, id);
          }
        }
        break;

      case CONTEXT_MENU_SHARE_TRACK:
        // Shares the row's text built by buildNowPlayingText as plain text; a missing playlist or
        // item shows a toast instead.
        if (shareMenuEnabled) {
          Intent intent = null;
          if (this.playlist != null) {
            AudioItem audioItem = this.playlist.getItem(id);
            if (audioItem != null) {
              String nowPlayingText = buildNowPlayingText(audioItem);

              if (nowPlayingText.length() == 0) {
                nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelId));
              }

              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast
                .LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast
              .LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        break;

      default:
        switch (contextMenuType) {
          // Starts a download whose completion fires a play intent for this row. Each
          // PendingIntent gets its own request code from RequestCodes, since PendingIntents with
          // equal intents and codes would otherwise be the same one. The play intent also carries
          // a pending load intent for the saved playlist file.
          case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(id);
              if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                int requestCode = RequestCodes.next();

                Playlist list = playlist;
                String title = audioItem.title;
                Intent playIntent = new Intent("com.mivorio.dev278432.app473381.audio.action.PLAY", null, this, AudioService
                  .class);
                playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", id);
                playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                if (list != null) {
                  playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_ID", list.id);
                }
                playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX",
                  Radio124552_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                  playIntent.putExtra("com.mivorio.dev278432.app473381.extra.TITLE", title);
                }
                Intent loadIntent = Radio124552_PlaylistManager.createLoadIntent(this,
                  "Radio124552_playlist.json");
                int loadRequest = RequestCodes.next();
                PendingIntent loadPendingIntent = PendingIntent.getService(this, loadRequest,
                  loadIntent, 0);
                playIntent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode,
                  playIntent, 0);
                if (autoPlayIntent != null) {
                  // With the cache service bound the download is started directly; otherwise a
                  // DOWNLOAD intent with the autoplay intent starts the service.
                  if (audioCacheService != null) {
                    audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                  } else {
                    Intent intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null,
                      getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", true);
                    intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    startService(intent);
                  }
                  getAnalyticsEventName();
                  getActivityTitleForAnalytics();
                  Analytics.logEvent("Radio", "Play", "Radio124552");
                } else {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast
                    .LENGTH_LONG).show();
                }
              }
            }
            break;

          case CONTEXT_MENU_DOWNLOAD:
            // Downloads without playing, through the bound service or, when unbound, a DOWNLOAD
            // intent with AUTOPLAY false.
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(id);
              if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                if (audioCacheService == null) {
                  Intent intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                  intent.putExtra("com.mivorio.dev278432.app473381.extra.AUTOPLAY", false);
                  startService(intent);
                } else {
                  audioCacheService.download(audioItem.uri);
                }
              }
            }
            break;

          case CONTEXT_MENU_CANCEL_DOWNLOAD:
            if (playlist != null && audioCacheService != null) {
              AudioItem audioItem = playlist.getItem(id);
              if (audioItem != null) {
                audioCacheService.cancelDownload(audioItem.uri);
              }
            }
            break;

          case CONTEXT_MENU_DOWNLOAD_AND_STREAM:
          case CONTEXT_MENU_PLAY_CACHED:
            playTrack(id);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio124552");
            break;

          case CONTEXT_MENU_PAUSE_CACHED:
            // Pause and stop act only when the row is the current track of the list the service
            // holds.
            if (audioService != null && playlist != null
              && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              startService(new Intent(audioService.getPauseAction(), null, this,
                audioService.getClass()));
            }
            break;

          case CONTEXT_MENU_STOP_CACHED:
            if (audioService != null && playlist != null
              && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              startService(new Intent(audioService.getStopAction(), null, this,
                audioService.getClass()));
            }
            break;

          case CONTEXT_MENU_RESET:
            // Resets the row's saved progress to 0; if the row is playing, playback is stopped
            // first. The rows are redrawn only when something was reset.
            if (audioService != null && playlist != null) {
              boolean rebuild = false;
              if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                audioService.stopPlayback();
                if (audioCacheService != null) {
                  audioCacheService.setItemProgress(playlist.getUri(id), 0);
                }
                rebuild = true;
              } else if (audioCacheService != null) {
                audioCacheService.setItemProgress(playlist.getUri(id), 0);
                rebuild = true;
              }

              if (rebuild) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                  adapter.notifyDataSetChanged();
                }
              }
            }
            break;

          case CONTEXT_MENU_DELETE:
            // Removes the cached file through the bound service or, when unbound, a DELETE intent.
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(id);
              if (audioItem != null) {
                if (audioCacheService == null) {
                  Intent intent = new Intent("com.mivorio.dev278432.app473381.AudioCache.action.DELETE", null,
                    getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri);
                  startService(intent);
                } else {
                  audioCacheService.deleteFromCache(audioItem.uri);
                }
              }
            }
            break;

          default:
            return super.onContextItemSelected(item);
        }
        break;
    }

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(Radio124552.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;

      case R.id.refresh:
        // Saves the scroll position before the list is rebuilt so refreshPlaylistAdapter can
        // restore it.
        saveListState();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Refresh", "Radio124552");
        handled = true;
        break;

      case R.id.shuffle_mode_on:
        setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.shuffle_mode_off:
        setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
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

      case R.id.share: {
        // Prefers the service's now-playing text, skipping the no_track placeholder, plus the uri
        // for remote items. Without a track it uses the playlist's current item, and with nothing
        // it falls back to the app name.
        String nowPlayingText = "";

        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            nowPlayingText = getString(R.string.listening_to, title);
          }

          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null) {
            if (currentItem.isRemote()) {
              if (nowPlayingText.length() > 0) {
                nowPlayingText += " ";
              }
              nowPlayingText += currentItem.uri;
            }
          }
        } else if (playlist != null) {
          if (playlist.getCurrentIndex() != -1) {
            nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
          }
        }

        if (nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelId));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
        startActivity(intent);
        handled = true;
        break;
      }

      default:
        break;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * If the refresh item is not yet in the menu the request is remembered in startProgressWhenReady
   * and onCreateOptionsMenu shows the spinner later.
   */
  private void showRefreshAction() {
    boolean startLater;
    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(R.layout.refresh_action_view);
      startLater = false;
    } else {
      startLater = true;
    }
    startProgressWhenReady = startLater;
  }

  /**
   * Clears any deferred request too, so a later menu build does not show a stale spinner.
   */
  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(null);
    }
    startProgressWhenReady = false;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackInfoItem = null;
    audioService = null;

    super.onDestroy();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
                   int[] grantResults) {
    switch (requestCode) {
      case CONTEXT_MENU_SET_RINGTONE:
        // If permission granted then proceed
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case CONTEXT_MENU_SET_NOTIFICATION:
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case CONTEXT_MENU_SET_ALARM:
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingPermissionRequest = -1;
    pendingPosition = -1;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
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
  protected boolean isParentReachable() {
    // Delegates to the shared ParentChecker with the "material" key.
    return activityHelper.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio124552_activity_title);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Returns "radio_event".
   */
  private static String getAnalyticsEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Looks the time view up on first use; a layout without it makes the call do nothing.
   */
  private void setCurrentTimeText(String timeString) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeString);
    }
  }

  /**
   * statusText is stored even when the view is missing, so it still reaches the saved state and
   * the stopped-state checks.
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
   * Below Android 6.0 writing system settings needs no runtime grant, so this is always true
   * there.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return true;
    }
    return Settings.System.canWrite(this);
  }

  /**
   * Records the pending request and, on OK, opens the system write-settings screen for this
   * package; onActivityResult continues with REQUEST_CODE_SETTINGS.
   */
  private void requestWriteSettingsPermission(int permissionRequest, int position) {
    pendingPermissionRequest = permissionRequest;
    pendingPosition = position;

    showConfirmDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:com.mivorio.dev278432.app473381"));
              Radio124552.this.startActivityForResult(intent, REQUEST_CODE_SETTINGS);
              break;

            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingPermissionRequest = -1;
              pendingPosition = -1;
              break;
          }
        }
      }, new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          pendingPermissionRequest = -1;
          pendingPosition = -1;
        }
      });
  }

  /**
   * The same click listener serves both buttons and tells them apart by the which argument.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                   DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, listener)
      .setNegativeButton(android.R.string.cancel, listener)
      .setOnCancelListener(cancelListener)
      .create()
      .show();
  }

  /**
   * Pause is shown only when playing is true and the service holds this list; in every other case
   * play is shown instead.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean canPlayPause = playing && isPlaylistPlaying();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (canPlayPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (canPlayPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }


  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }
}
