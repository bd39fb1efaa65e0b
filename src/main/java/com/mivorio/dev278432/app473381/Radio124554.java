/*
 * An Android screen that shows a fixed radio playlist, plays it through a bound AudioService and
 * keeps an offline cache through a bound AudioCacheService. Radio124554_PlaylistManager loads the
 * list from a saved JSON file or rebuilds it from resource arrays, and its results come back as
 * local broadcasts to PlaylistManagerReceiver. That receiver installs the list, merges it with
 * whatever the service is playing and refreshes the RecyclerView. Buttons and menu items send
 * action intents to the services, while AudioServiceReceiver turns state, position and title
 * broadcasts back into the controls, seek bar and blinking time label. Services are bound and
 * receivers registered in onStart and released in onStop, so most methods first check that
 * audioService or audioCacheService is non-null.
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

/**
 * The activity is its own click listener for the play, pause and stop buttons, and its own
 * row-click and context-menu listener for the PlaylistAdapter. So all three callbacks work on the
 * same playlist, service and permission fields, and a change to one of those fields is seen by
 * every handler.
 */
public class Radio124554
    extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextListener
{
    /**
     * These overrides are hooks of MivorioActivity: each returns a constant or a resource the base
     * class reads to set analytics labels, toolbar handling and parent navigation for this screen.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString( R.string.Radio124554_activity_title );
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Created once in the static initializer and shared by every instance, so all Radio124554
     * screens ask the same checker whether the parent is reachable.
     */
    private static MivorioActivity.ParentChecker parentChecker;
    private static boolean initialized;
    static {
        parentChecker = new MivorioActivity.ParentChecker();
        initialized = true;
    }
    /**
     * Passes this activity and the fixed "material" key to the shared checker; the answer is
     * computed there, not here.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable( this, "material" );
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
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The parent activity class names come from a string array resource, so changing where
     * up-navigation can go means editing R.array.activity_000_classes, not this code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    /**
     * Pending ringtone request: the context menu group (1 ringtone, 2 notification, 3 alarm) and
     * the row index, kept while a permission prompt or the system settings screen is open. -1 in
     * either means nothing is pending, and each path that ends or refuses the request puts both
     * back to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    /**
     * Set in onCreate and used to register and unregister the three receivers, so they only hear
     * broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single reusable Toast, created on first use in showToast, so quick successive messages
     * replace the text in one toast instead of queueing many.
     */
    private Toast toast = null;
    /**
     * Starting icon color. applyToolbarColor replaces it with the swatch color or the toolbar
     * theme's primary color; if the toolbar theme attribute resolves to 0 and no swatch color is
     * given, this value stays.
     */
    private int iconColor = -536870913;
    private int controlsColor;
    /**
     * Starts equal to iconColor in applyToolbarColor and becomes the theme's secondary color when
     * a toolbar theme is found.
     */
    private int tintColor = -536870913;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist currentPlaylist;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * audioServiceBound is true from onServiceConnected until unbind or disconnect.
     * audioServiceBinding marks a bindService call already made, so onStart and playTrack do not
     * bind a second time while one is in flight.
     */
    private boolean audioServiceBound = false;
    private boolean cacheServiceBound;
    private boolean audioServiceBinding = false;
    private AudioCacheService audioCacheService;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * Pending auto-play: a track index taken from the launching intent, or -1. autoPlayOnStart
     * asks for track 0 on a fresh launch that did not come from a notification. Whichever of
     * refreshList or onAudioServiceConnected first has both a playlist and the service consumes
     * and clears them.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayOnStart;

    /**
     * True when the resource track list can be expanded by the playlist manager; it decides
     * whether onStop saves the list and onRestart reloads or re-expands it, and it is saved across
     * recreation.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;

    /**
     * Refresh action state: needRefreshAction keeps the refresh item in the menu, refreshItem is
     * its live handle (null before the menu is built or when removed), and startProgressWhenReady
     * remembers a spinner request made before the menu existed.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;

    /**
     * Feature switches for the long-press menu; onContextItemSelected checks the same flags again,
     * so turning one off also disables its handler.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Resolved lazily in onCreate; used only for the share text fallback that names the app when
     * no track text is available.
     */
    int appNameId = -1;

    /**
     * Track info dialog state. The strings are what dialog 2 displays and are saved in
     * onSaveInstanceState so the dialog can be shown again after recreation. trackInfoItem is the
     * item being fetched while progress dialog 3 is up, and trackInfoTask is the running fetch
     * that cancel and onDestroy stop.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    int trackInfoScrollY;
    /**
     * A live stream whose uri equals this value is not queried for stream info; its dialog shows
     * item data only. Being volatile, each read sees the latest write from any thread.
     */
    volatile String lastBadHtml;
    private AudioHolder audioHolder;
    private View trackInfoView;

    /**
     * Last text passed to setTrackTitle. It is kept even when no title view is found, saved across
     * recreation, and compared with R.string.no_track to decide whether a stop or a title
     * broadcast should blank the title.
     */
    private String statusText;

    private boolean blinkVisible = false;
    /**
     * Each tick flips the time label between visible and invisible, so a paused track's time
     * blinks; blinkVisible holds the visibility to apply on the next tick. It does nothing while
     * the time view has not been looked up.
     */
    private BlinkController blinkController = new BlinkController( new Runnable() {
        @Override
        public void run() {
            if( timeCurrentView != null ) {
                timeCurrentView.setVisibility( blinkVisible ?
                    View.VISIBLE : View.INVISIBLE );
                blinkVisible = !blinkVisible;   // alternate
            }
        }
    } );

    /**
     * Created while the activity is built, so runnables posted to it run on the UI thread;
     * background info tasks use it to touch dialogs safely from their callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Gives "radio_event": "Radio" lowercased to "radio" plus the "_event" suffix.
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Hands the in-memory list to the manager through its static setter and then starts the SAVE
     * action. The setter must run first because the intent carries only the JSON file name, not
     * the playlist.
     */
    private void savePlaylist()
    {
        final Intent intent = new Intent( "com.mivorio.dev278432.app473381.Radio124554.PlaylistManager.action.SAVE", null,
            this, Radio124554_PlaylistManager.class );
        intent.putExtra( "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio124554_playlist.json" );
        Radio124554_PlaylistManager.setCurrentPlaylist( currentPlaylist );
        startService( intent );
    }

    /**
     * Starts a rebuild of the list from the four resource arrays (files, titles, descriptions,
     * types). The manager is first given a playlist built from the expander's settings: fixed
     * name, automatic source, current shuffle mode, repeat off and the activity class name as id.
     * The refresh spinner starts here and is stopped when PLAYLIST_EXPANDED, or an ERROR with
     * status ERROR_EXPANDING, reaches PlaylistManagerReceiver.
     */
    private void expandPlaylist()
    {
        final Intent intent = new Intent( "com.mivorio.dev278432.app473381.Radio124554.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio124554_PlaylistManager.class );
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
        expander.name = "Radio124554/radio_playlist_69";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Radio124554_PlaylistManager.setCurrentPlaylist( expander.build() );
        intent.putExtra( "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILES_RES_ID", R.array.Radio124554_track_files );
        intent.putExtra( "com.mivorio.dev278432.app473381.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio124554_track_titles );
        intent.putExtra( "com.mivorio.dev278432.app473381.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio124554_track_descriptions );
        intent.putExtra( "com.mivorio.dev278432.app473381.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio124554_track_types );
        intent.putExtra( "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio124554_playlist.json" );
        // Asks for the expanded list to be written to the same JSON file that loadPlaylist later
        // reads.
        intent.putExtra( "com.mivorio.dev278432.app473381.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService( intent );
        // Starts the spinner now if the menu item exists, or defers it until onCreateOptionsMenu
        // creates the refresh item.
        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved JSON list, with a maximum age in milliseconds that the
     * caller picks. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver, and the second case starts an expansion.
     */
    private void loadPlaylist( long maxAgeMilliseconds )
    {
        final Intent intent = new Intent( "com.mivorio.dev278432.app473381.Radio124554.PlaylistManager.action.LOAD", null,
            this, Radio124554_PlaylistManager.class );
        intent.putExtra( "com.mivorio.dev278432.app473381.PlaylistManager.extra.FILENAME", "Radio124554_playlist.json" );
        intent.putExtra( "com.mivorio.dev278432.app473381.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds );
        startService( intent );
    }

    /**
     * The first call attaches a PlaylistAdapter; later calls swap the current playlist into the
     * existing adapter, and then the saved scroll position is restored. With both a playlist and
     * the service available it also consumes pending auto-play, starting the track only when the
     * service is stopped, or paused on a different list.
     */
    private void refreshList()
    {
        if( recyclerView == null )
        {
            return;
        }
        if( recyclerView.getAdapter() == null )
        {
            // The activity is passed three times: as context, as the row click listener and as the
            // context menu listener.
            recyclerView.setAdapter( new PlaylistAdapter( this, this, this, currentPlaylist, R.layout.audio_list_row_radio124554 ) );
        }
        else
        {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if( adapter != null )
            {
                adapter.setPlaylist( currentPlaylist );
            }
        }
        restoreListPosition();
        if( currentPlaylist != null && audioService != null )
        {
            if( autoPlayTrack >= 0 )
            {
                boolean playingThis = currentPlaylist.isSameAs( audioService.getPlaylist() );
                // Because && binds tighter than ||, this reads "stopped, or (paused and not on
                // this list)". A pause on this same list is left for the user to resume.
                if( audioService.isStopped() ||
                    audioService.isPaused() && !playingThis )
                {
                    playTrack( autoPlayTrack );
                }
                // Both flags are cleared whether or not playback started, so a later service
                // connection cannot auto-start a second time.
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            }
            else if( autoPlayOnStart )
            {
                boolean playingThis = currentPlaylist.isSameAs( audioService.getPlaylist() );
                if( audioService.isStopped() || audioService.isPaused() && !playingThis )
                {
                    playTrack( 0 );
                }
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * A fixed preferences file name rather than getPreferences, so any code opening the same name
     * reads the same PLAYLIST_MODE and REPEAT_MODE values.
     */
    private SharedPreferences getAudioPreferences()
    {
        return this.getSharedPreferences( "com.mivorio.dev278432.app473381.AudioActivity", Context.MODE_PRIVATE );
    }

    /**
     * Takes the mode from the local playlist first, then from the service, and falls back to
     * SEQUENTIAL when neither exists. It does not read the PLAYLIST_MODE preference that
     * setShuffleMode writes.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        if( shuffleMode == null )
        {
            if( currentPlaylist != null )
            {
                shuffleMode = currentPlaylist.shuffleMode;
            }
            else if( audioService != null )
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, stores it under
     * PLAYLIST_MODE, and toasts the message when it is non-empty; the menu handlers pass null,
     * which means no toast.
     */
    private void setShuffleMode( Playlist.ShuffleMode shuffleMode, String message )
    {
        if( currentPlaylist != null )
        {
            currentPlaylist.shuffleMode = shuffleMode;
        }
        // The service's playlist may be a different object from currentPlaylist (for example while
        // another list is playing), so both are updated.
        Playlist playlist = null;
        if( audioService != null )
        {
            playlist = audioService.getPlaylist();
        }
        if( playlist != null )
        {
            playlist.shuffleMode = shuffleMode;
        }
        final SharedPreferences preferences = getAudioPreferences();
        if( preferences != null )
        {
            final SharedPreferences.Editor editor = preferences.edit();
            if( editor != null )
            {
                // name() needs a non-null mode; callers always pass one of the enum constants.
                editor.putString( "PLAYLIST_MODE", shuffleMode.name() );
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Unlike shuffle, the service is updated through its setRepeatMode method rather than by
     * writing its playlist field. A later PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast resets
     * the local playlist's repeat mode to OFF.
     */
    private void setRepeatMode( Playlist.RepeatMode repeatMode, String message )
    {
        if( audioService != null )
        {
            audioService.setRepeatMode( repeatMode );
        }
        if( currentPlaylist != null )
        {
            currentPlaylist.repeatMode = repeatMode;
        }
        final SharedPreferences preferences = getAudioPreferences();
        if( preferences != null )
        {
            final SharedPreferences.Editor editor = preferences.edit();
            if( editor != null )
            {
                editor.putString( "REPEAT_MODE", repeatMode.name() );
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
    }

    /**
     * Starts from true, so older platforms need no runtime grant; only from API 23 is the answer
     * taken from Settings.System.canWrite for this context.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // need to check permissions once we hit SDK version 23
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * A missing TelephonyManager counts as having a radio, so only a device that reports
     * PHONE_TYPE_NONE returns false and loses the ringtone option.
     */
    private boolean hasPhoneRadio() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String getRingtoneTypeName( int ringtoneType )
    {
        int ringtoneName;
        switch( ringtoneType )
        {
        case RingtoneManager.TYPE_RINGTONE:
            ringtoneName = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            ringtoneName = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            ringtoneName = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
        }
        return getString( ringtoneName );
    }

    /**
     * Checks in this order: external storage mounted, playlist present, index valid with an item,
     * item not a live stream, and for TYPE_RINGTONE a phone radio. Each failure shows a long toast
     * and stops. On success SetRingtoneService is started with the item, the playlist folder and
     * the type.
     */
    private void setRingtone( int index, int ringtoneType )
    {
        if( isExternalStorageMounted() )
        {
            if( currentPlaylist != null )
            {
                AudioItem audioItem = null;
                // An invalid index leaves audioItem null, so it ends in the could-not-get-item
                // toast instead of an exception from getItem.
                if( currentPlaylist.isValidIndex( index ) ) {
                    audioItem = currentPlaylist.getItem( index );
                }
                if( audioItem != null )
                {
                    // Live streams are refused with a message that names the sound type, through
                    // getRingtoneTypeName.
                    if( audioItem.type.isLiveStream() )
                    {
                        Toast.makeText( Radio124554.this,
                            getString( R.string.unable_to_set_live_stream, getRingtoneTypeName( ringtoneType ) ),
                            Toast.LENGTH_LONG ).show();
                        return;
                    }
                    if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText( Radio124554.this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG ).show();
                        return;
                    }
                    final Intent intent = new Intent( Radio124554.this, SetRingtoneService.class );
                    intent.putExtra( "com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_ITEM", audioItem );
                    intent.putExtra( "com.mivorio.dev278432.app473381.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder );
                    intent.putExtra( "com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
                    startService( intent );
                } else
                {
                    Toast.makeText( this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG ).show();
                }
            } else
            {
                Toast.makeText( this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG ).show();
            }
        } else
        {
            Toast.makeText( Radio124554.this,
                getString( R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName( ringtoneType ) ),
                Toast.LENGTH_LONG ).show();
        }
    }

    /**
     * Stores the group and index first, so the asynchronous permission callback can finish the
     * job. Without WRITE_EXTERNAL_STORAGE it shows a rationale dialog whose OK requests the
     * permission, or requests it directly; onRequestPermissionsResult then sets the sound. With
     * the permission already held, it sets the sound at once and clears the pending pair.
     */
    private void setRingtoneWithPermission( int requestCode, int index ) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = index;
        if( ContextCompat.checkSelfPermission( this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE )
                != PackageManager.PERMISSION_GRANTED )
        {
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE ))
            {
                // showConfirmDialog gives this one listener to both buttons, so the switch on the
                // button id tells OK from Cancel; anything other than BUTTON_POSITIVE drops the
                // pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio124554.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionRequestCode);
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            } else
            {
                ActivityCompat.requestPermissions( this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode );
            }
            // Returns without clearing the pending fields: they have to survive until
            // onRequestPermissionsResult reads permissionTrackIndex.
            return;
        }
        // request codes 1-3 are the context menu groups for ringtone, notification and alarm
        switch( requestCode ) {
            case 1:
                setRingtone( index, RingtoneManager.TYPE_RINGTONE );
                break;
            case 2:
                setRingtone( index, RingtoneManager.TYPE_NOTIFICATION );
                break;
            case 3:
                setRingtone( index, RingtoneManager.TYPE_ALARM );
                break;
            default:
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Saves the group and index, then asks the user to confirm. OK opens the system write-settings
     * screen for this package with request code 50, and onActivityResult resumes from there.
     * Cancel, or any other button, clears the pending pair.
     */
    private void requestWriteSettingsPermission( final int requestCode, final int index ) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                                // The literal package string chooses which app's settings page
                                // opens, so it has to match this application's package name.
                                intent.setData( Uri.parse( "package:com.mivorio.dev278432.app473381" ) );
                                startActivityForResult( intent, 50 );
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Reuses the single Toast by replacing its text; null or empty messages show nothing.
     */
    private void showToast( String message ) {
        if( message != null && message.length() > 0 ) {
            if( toast == null ) {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }
            if( toast != null ) {
                toast.setText( message );
                toast.show();
            }
        }
    }

    /**
     * Makes the index current, then acts only when the adapter has an item at that index and the
     * service is connected. It gives the service this playlist, turns its auto-play off and sends
     * the play action with the index. If the service is not bound yet it binds, and
     * onAudioServiceConnected later runs updatePlayback.
     */
    private void playTrack( int index ) {
        if( currentPlaylist != null ) {
            currentPlaylist.setCurrentIndex( index );
        }
        // Uses recyclerView without a null check, so it relies on onCreate having found it.
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = adapter != null ? (AudioItem) adapter.getItem( index ) : null;
        if( trackItem != null && audioService != null ) {
            audioService.setPlaylist( currentPlaylist );
            audioService.playerType = 3;
            audioService.setAutoPlay( false );

            final Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
            intent.putExtra( "com.mivorio.dev278432.app473381.extra.TRACK_INDEX", index );
            startService( intent );
            // Clearing the view reference makes the next updatePlayback look the view up again and
            // rewrite the title for the new track.
            trackTitleView = null;
            if( !audioServiceBound ) {
                audioServiceBinding = true;
                // Binds with the same play intent; once connected, onAudioServiceConnected
                // refreshes the controls.
                bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
                return;
            }
            updatePlayback();
        }
    }

    /**
     * Only request 50, from the write-settings screen, is handled here. The result code is not
     * used; the grant is read again through canWriteSettings. On a grant the pending ringtone goes
     * on to the storage permission step; otherwise the pending pair is cleared.
     */
    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {
        if( requestCode == 50 ) {
            if( canWriteSettings() ) {
                if( permissionRequestCode != -1 && permissionTrackIndex != -1 ) {
                    setRingtoneWithPermission( permissionRequestCode, permissionTrackIndex );
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult( requestCode, resultCode, data );
    }

    /**
     * A grant sets the chosen sound type for permissionTrackIndex. A denial, or an empty result as
     * a cancelled prompt delivers, does nothing. Every path, including codes passed on to the
     * superclass, clears the pending pair at the end.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
        switch( requestCode ) {
            case 1:
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setRingtone( permissionTrackIndex, RingtoneManager.TYPE_RINGTONE );
                }
                break;
            case 2:
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setRingtone( permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
                }
                break;
            case 3:
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setRingtone( permissionTrackIndex, RingtoneManager.TYPE_ALARM );
                }
                break;
            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Dispatches on the view id. Play, pause and stop go straight to the service as action
     * intents. Previous and next go to the service only when it is on this playlist; otherwise
     * they just move the local current index and redraw the rows. Shuffle toggles two modes, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick( View view ) {
        if( view == null )
            return;

        final int id = view.getId();
        if( id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.playerType = 3;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays from the playlist's current index, or from 0 when there is no playlist.
                intent.putExtra("com.mivorio.dev278432.app473381.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3);
                startService( intent );
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio124554");
            }
        } else if( id == R.id.pause ) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService( intent );
            }
        } else if( id == R.id.stop ) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if( id == R.id.prev ) {
            if( isPlaylistActive() ) {
                // isPlaylistActive already confirmed audioService is non-null, so it can be used
                // here without a check.
                final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                // Without the service on this list, the step only changes the local current index
                // and redraws the rows; nothing starts playing.
                if( currentPlaylist != null ) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            }
        } else if( id == R.id.next ) {
            if( isPlaylistActive() ) {
                final Intent intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
                startService( intent );
            } else {
                if( currentPlaylist != null ) {
                    currentPlaylist.advance( Playlist.AdvanceMode.MANUAL );
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            }
        } else if( id == R.id.indicator_shuffle) {
            if( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on) );
            } else {
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off) );
            }
        } else if( id == R.id.indicator_repeat )
        {
            // A missing playlist counts as OFF, so the first tap always asks for ONE_TRACK.
            Playlist.RepeatMode repeatMode = currentPlaylist != null ? currentPlaylist.repeatMode : Playlist.RepeatMode.OFF;
            switch( repeatMode ) {
            case OFF:
                setRepeatMode( Playlist.RepeatMode.ONE_TRACK,
                    getString(R.string.repeating_current_song) );
                break;
            case ONE_TRACK:
                setRepeatMode( Playlist.RepeatMode.ALL_TRACKS,
                    getString(R.string.repeating_all_songs) );
                break;
            case ALL_TRACKS:
                setRepeatMode( Playlist.RepeatMode.OFF,
                    getString(R.string.repeat_is_off) );
                break;
            default:
                break;
            }
        }
    }

    /**
     * A negative index means no valid row and is ignored; otherwise the tapped row plays and a
     * Play event is logged.
     */
    @Override
    public void onItemClick( final int index ) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio124554");
    }

    /**
     * Builds the long-press menu for a row. Each entry's group id selects the action in
     * onContextItemSelected and its item id carries the row index. Track info (6) appears only
     * when the item exists; groups 1 to 4 follow the feature switches, and ringtone also needs a
     * phone radio.
     */
    @Override
    public void onCreateItemContextMenu( ContextMenu menu, int index ) {
        if( currentPlaylist == null ) {
            return;
        }
        if (currentPlaylist.isValidIndex( index ) ) {
            final AudioItem audioItem = currentPlaylist.getItem( index );
            if( audioItem != null ) {
                menu.setHeaderTitle( audioItem.title );
                // The item id is the row index, and onContextItemSelected reads it back with
                // getItemId.
                menu.add( 6, index, Menu.NONE, R.string.audio_context_menu_track_info );
            } else {
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }
            // The ringtone entry needs both the feature switch and a phone radio; notification and
            // alarm need only their switch.
            if( ringtoneEnabled && hasPhoneRadio() ) {
                menu.add( 1, index, Menu.NONE, R.string.audio_context_menu_ringtone );
            }
            if( notificationSoundEnabled ) {
                menu.add( 2, index, Menu.NONE, R.string.audio_context_menu_notification_sound );
            }
            if( alarmSoundEnabled ) {
                menu.add( 3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound );
            }
            if( shareEnabled ) {
                menu.add( 4, index, Menu.NONE, R.string.audio_context_menu_share );
            }
            // The offline cache's items for a file that can be downloaded
            if( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() ) {
                if( audioCacheService != null && audioCacheService.isCached( audioItem.uri ) ) {
                    menu.add( 19, index, Menu.NONE, R.string.audio_context_menu_delete_from_cache );
                } else {
                    menu.add( 12, index, Menu.NONE, R.string.audio_context_menu_download );
                }
            }
        }
    }

    /**
     * The item id is the playlist index and the group id is the action. An id of -1 and unknown
     * groups go to the superclass; every handled group returns true, even when its checks stopped
     * it from doing anything.
     */
    @Override
    public boolean onContextItemSelected( MenuItem item ) {
        Intent intent;
        int index = item.getItemId();
        if( index == -1 ) {
            return super.onContextItemSelected( item );
        }
        switch( item.getGroupId() ) {
        // Ringtone, notification and alarm first need write-settings access. When it is missing
        // the settings request runs first, and the storage permission step follows after the user
        // returns.
        case 1:
            if( ringtoneEnabled ) {
                if( canWriteSettings() ) {
                    setRingtoneWithPermission( 1, index );
                } else
                {
                    requestWriteSettingsPermission( 1, index );
                }
            }
            break;
        case 2:
            if( notificationSoundEnabled ) {
                if( canWriteSettings() ) {
                    setRingtoneWithPermission( 2, index );
                } else
                {
                    requestWriteSettingsPermission( 2, index );
                }
            }
            break;
        case 3:
            if( alarmSoundEnabled ) {
                if( canWriteSettings() ) {
                    setRingtoneWithPermission( 3, index );
                } else
                {
                    requestWriteSettingsPermission( 3, index );
                }
            }
            break;
        // Shares the row's text as plain text through a chooser-less ACTION_SEND; when that text
        // is empty, a listening-to message with the app name is used instead.
        case 4:
            if( shareEnabled ) {
                String text;
                intent = null;
                AudioItem trackItem;
                if( currentPlaylist != null ) {
                    trackItem = currentPlaylist.getItem( index );
                    if( trackItem != null ) {
                        text = getNowPlayingText( trackItem );
                        if( text.length() == 0 ) {
                            text = getString( R.string.listening_to,
                                AppInfo.getAppName( this, appNameId ) );
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    } else
                    {
                        Toast.makeText( this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG ).show();
                    }
                } else
                {
                    Toast.makeText( this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG ).show();
                }
                if( intent != null ) {
                    startActivity(intent);
                }
            }
            break;
        // Stores the item and shows progress dialog 3; onPrepareDialog then starts the matching
        // info task for trackInfoItem.
        case 6:
            if( currentPlaylist != null ) {
                final AudioItem audioItem = currentPlaylist.getItem( index );
                if( audioItem != null ) {
                    trackInfoItem = audioItem;
                    showDialog( 3 );
                }
            }
            break;
        // Download, then play: builds an AudioService play intent with the index, player type,
        // playlist id, the manager's action prefix, the title and a PendingIntent that reloads the
        // saved list. That intent is wrapped in a PendingIntent and given to the cache service as
        // the autoplay intent, directly when bound or inside a DOWNLOAD intent otherwise.
        case 11:
            if( currentPlaylist != null ) {
                final AudioItem audioItem = currentPlaylist.getItem( index );
                if( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() ) {
                    // Each PendingIntent gets its own RequestCodes.next() code, because
                    // PendingIntents that differ only in extras would otherwise be matched as the
                    // same one.
                    int requestCode = RequestCodes.next();
                    final Playlist autoplayList = currentPlaylist;
                    final String autoplayTrackTitle = audioItem.title;
                    intent = new Intent( "com.mivorio.dev278432.app473381.audio.action.PLAY", null,
                        Radio124554.this, AudioService.class );
                    intent.putExtra( "com.mivorio.dev278432.app473381.extra.TRACK_INDEX", index );
                    intent.putExtra( "com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3 );
                    if( autoplayList != null ) {
                        intent.putExtra( "com.mivorio.dev278432.app473381.extra.PLAYLIST_ID", autoplayList.id );
                    }
                    intent.putExtra( "com.mivorio.dev278432.app473381.extra.PLAYLIST_MANAGER_PREFIX", Radio124554_PlaylistManager.getActionPrefix() );
                    if( autoplayTrackTitle != null && !autoplayTrackTitle.isEmpty() ) {
                        intent.putExtra( "com.mivorio.dev278432.app473381.extra.TITLE", autoplayTrackTitle );
                    }
                    final Intent loadServiceIntent = Radio124554_PlaylistManager.createLoadIntent(
                        Radio124554.this, "Radio124554_playlist.json" );
                    intent.putExtra( "com.mivorio.dev278432.app473381.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService( Radio124554.this, RequestCodes.next(), loadServiceIntent, 0 ) );
                    final PendingIntent autoplayIntent = PendingIntent.getService(
                        Radio124554.this, requestCode, intent, 0 );
                    if( autoplayIntent != null ) {
                        if( audioCacheService != null )
                        {
                            audioCacheService.startDownload( audioItem.uri, false, true, autoplayIntent );
                        } else
                        {
                            intent = new Intent( "com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class );
                            intent.putExtra( "com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri );
                            intent.putExtra( "com.mivorio.dev278432.app473381.extra.AUTOPLAY", true );
                            intent.putExtra( "com.mivorio.dev278432.app473381.extra.AUTOPLAY_INTENT", autoplayIntent );
                            startService( intent );
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent( "Radio", "Play", "Radio124554" );
                    } else {
                        Toast.makeText( this,
                            R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        // Plain download with no autoplay, through the bound cache service or a DOWNLOAD intent
        // when it is not bound.
        case 12:
            if( currentPlaylist != null ) {
                final AudioItem audioItem = currentPlaylist.getItem( index );
                if( audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream() ) {
                    if( audioCacheService != null )
                    {
                        audioCacheService.download( audioItem.uri );
                    } else {
                        intent = new Intent( "com.mivorio.dev278432.app473381.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class );
                        intent.putExtra( "com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri );
                        intent.putExtra( "com.mivorio.dev278432.app473381.extra.AUTOPLAY", false );
                        startService( intent );
                    }
                }
            }
            break;
        // Cancelling needs the bound cache service; with it unbound, this does nothing.
        case 13:
            if( currentPlaylist != null && audioCacheService != null ) {
                AudioItem audioItem = currentPlaylist.getItem( index );
                if (audioItem != null) {
                    audioCacheService.cancelDownload( audioItem.uri );
                }
            }
            break;
        // Both groups simply play the row and log a Play event.
        case 14:
        case 15:
            playTrack( index );
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent( "Radio", "Play", "Radio124554" );
            break;
        // Pause acts only when the row is the service's current track on this same playlist; for
        // any other row nothing happens.
        case 16:
            if( audioService != null &&
                currentPlaylist != null &&
                currentPlaylist.isSameAs( audioService.getPlaylist() ) &&
                currentPlaylist.isCurrentIndex( index ) )
            {
                audioService.playerType = 3;
                audioService.setAutoPlay( false );

                intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                startService( intent );
            }
            break;
        case 17:
            if( audioService != null &&
                currentPlaylist != null &&
                currentPlaylist.isSameAs( audioService.getPlaylist() ) &&
                currentPlaylist.isCurrentIndex( index ) )
            {
                audioService.playerType = 3;
                audioService.setAutoPlay( false );

                intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                startService( intent );
            }
            break;
        // Resets the row's stored progress to 0. For the track now playing on this list it stops
        // playback first, and that stop does not depend on the cache service. For any other row
        // only the progress is cleared, which needs the cache service. The rows are redrawn only
        // if something changed.
        case 18:
            if( audioService != null &&
                currentPlaylist != null )
            {
                boolean needUpdate = false;
                boolean playingThis = currentPlaylist.isSameAs( audioService.getPlaylist() );
                if( playingThis && currentPlaylist.isCurrentIndex( index ) )
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay( false );
                    audioService.stopPlayback();
                    if( audioCacheService != null )
                    {
                        audioCacheService.setItemProgress( currentPlaylist.getUri( index ), 0 );
                    }
                    needUpdate = true;
                } else if( audioCacheService != null )
                {
                    audioCacheService.setItemProgress( currentPlaylist.getUri( index ), 0 );
                    needUpdate = true;
                }
                if( needUpdate )
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        // Deletes the cached file through the bound service, or through a DELETE intent when it is
        // not bound.
        case 19:
            if( currentPlaylist != null ) {
                AudioItem audioItem = currentPlaylist.getItem( index );
                if (audioItem != null) {
                    if( audioCacheService != null )
                    {
                        audioCacheService.deleteFromCache( audioItem.uri );
                    } else {
                        intent = new Intent( "com.mivorio.dev278432.app473381.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class );
                        intent.putExtra( "com.mivorio.dev278432.app473381.extra.FROM_URI", audioItem.uri );
                        startService( intent );
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected( item );
        }
        return true;
    }

    /**
     * Runs each time the audio service binds. It refreshes the controls and resumes blinking if
     * paused on this list, then reconciles playlists. An empty service list receives ours; a
     * service list that isSameAs ours replaces ours in the activity and the adapter; any other
     * list is left playing. Last, pending auto-play is consumed under the same rule as
     * refreshList.
     */
    private void onAudioServiceConnected()
    {
        updatePlayback();
        if( audioService != null && isPlaylistActive() &&
            audioService.getState() == AudioService.PlaybackState.Paused )
        {
            startBlinking();
        }
        // make sure the list status reflects the actual playlist
        if( currentPlaylist != null && audioService != null )
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if( servicePlaylist == null || servicePlaylist.size() == 0 )
            {
                // The service gets our list, but with auto-play off it stays idle until something
                // asks it to play.
                audioService.setPlaylist( currentPlaylist );
                audioService.playerType = 3;
                audioService.setAutoPlay( false );
            } else if( currentPlaylist.isSameAs( servicePlaylist ) )
            {
                // Taking the service's own Playlist object means later changes the service makes
                // to it are seen through currentPlaylist and the adapter.
                currentPlaylist = servicePlaylist;
                audioService.playerType = 3;
                audioService.setAutoPlay( false );
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if( adapter != null )
                {
                    adapter.setPlaylist( servicePlaylist );
                }
            }
            // As in refreshList, autoplay fires only when the service is stopped, or paused on
            // another list. Both paths clear the autoplay flags so the start happens only once.
            boolean mayPlay = audioService.isStopped() || audioService.isPaused() && !isPlaylistActive();
            if( autoPlayTrack >= 0 )
            {
                if( mayPlay )
                {
                    playTrack( autoPlayTrack );
                }
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            } else if( autoPlayOnStart )
            {
                if( mayPlay )
                {
                    playTrack( 0 );
                }
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * Reads the service from the binder's serviceRef, then runs onAudioServiceConnected. The cast
     * assumes AudioService hands back a ServiceBinder.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioService = (AudioService)serviceBinder.serviceRef.get();
            audioServiceBound = true;
            onAudioServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared on disconnect; the audioService reference is dropped in
            // onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * After binding, the cache service is switched to the shared audio_cache.dat file and asked to
     * load and delete this screen's Radio124554_cache.dat.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.switchToFile( "audio_cache.dat" );
            audioCacheService.requestLoadAndDelete( "Radio124554_cache.dat" );
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // A disconnect also drops audioHolder, because it depends on the cache service.
            audioHolder = null;
        }
    };

    /**
     * Ignores every broadcast unless the service is playing this playlist, so playback started by
     * another screen does not change these controls. STATE_CHANGED drives buttons, blinking and
     * progress; POSITION_CHANGED moves the seek bar and time; NOW_PLAYING_TEXT_CHANGED sets the
     * title; ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( final Context context, final Intent intent ) {

            final String action = intent.getAction();
            if( !isPlaylistActive() )
            {
                return;
            }
            if( "com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED".equals( action ) )
            {
                final String stateText = intent.getStringExtra( "com.mivorio.dev278432.app473381.extra.STATE" );
                intent.getIntExtra( "com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 0 );

                // valueOf throws if the STATE extra is missing or is not a PlaybackState name, so
                // the service must always send a valid state.
                switch( AudioService.PlaybackState.valueOf( stateText ) )
                {
                case Preparing:
                    if( audioService != null )
                    {
                        setTrackTitle( audioService.getNowPlayingText() );
                    }
                    updatePlayControls( true );
                    stopBlinking();
                    if( seekBar != null )
                    {
                        seekBar.setProgress( 0 );
                    }
                    setTimeText( "0:00" );
                    break;
                case Stopped:
                    resetProgress();
                    updatePlayControls( false );
                    stopBlinking();
                    // A stop clears the title unless it already shows the no-track text.
                    if( statusText != null && !statusText.equals( getString( R.string.no_track ) ) ) {
                        setTrackTitle( "" );
                    }
                    break;
                case Playing:
                    updatePlayback();
                    updatePlayControls( true );
                    stopBlinking();
                    break;
                case Paused:
                    updatePlayControls( false );
                    startBlinking();
                    break;
                default:
                    break;
                }
                // Every state change redraws all rows, whatever the state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if( "com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED".equals( action ) )
            {
                if( seekBar != null )
                {
                    final int newPosition = intent.getIntExtra( "com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress( newPosition );
                    setTimeText( TimeFormatter.format( newPosition ) );
                } else {
                    final int newPosition = intent.getIntExtra( "com.mivorio.dev278432.app473381.extra.SEEK_POSITION", 0 );
                    setTimeText( TimeFormatter.format( newPosition ) );
                }
            }
            else if( "com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
            {
                String trackTitle = intent.getStringExtra( "com.mivorio.dev278432.app473381.extra.NOW_PLAYING_TEXT" );
                if( trackTitle != null && trackTitle.length() != 0 )
                {
                    // While the service is stopped with a real title showing, an incoming title is
                    // blanked instead of shown. A missing or empty title becomes the no-track
                    // text.
                    if( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
                    {
                        trackTitle = "";
                    }
                } else
                {
                    trackTitle = getString( R.string.no_track );
                }
                setTrackTitle( trackTitle );
            }
            else if( !"com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED".equals( action ) &&
                "com.mivorio.dev278432.app473381.broadcast.ERROR".equals( action ) ) {
                final String errorMessage = intent.getStringExtra( "com.mivorio.dev278432.app473381.extra.ERROR_MESSAGE" );
                if( errorMessage != null )
                {
                    setTrackTitle( errorMessage );
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive( final Context context, final Intent intent ) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( final Context context, final Intent intent ) {
            final String action = intent.getAction();
            if( "com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET".equals( action ) )
            {
            }
            else if( "com.mivorio.dev278432.app473381.SetRingtoneService.ERROR".equals( action ) )
            {
            }
        }
    }

    /**
     * Completes the load and expand cycle. LOADED and EXPANDED both install the manager's current
     * list with repeat OFF and the present shuffle mode, merge it into the service and refresh the
     * rows. LOADED also saves the list and syncs playback, while EXPANDED stops the spinner.
     * NOT_LOADED starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( final Context context, final Intent intent )
        {
            final String action = intent.getAction();
            if( "com.mivorio.dev278432.app473381.Radio124554.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
            {
                // Decided before currentPlaylist is replaced: the service is handed the new list
                // only if it had none or was playing the earlier version of this list.
                boolean playThisList = audioService != null && ( audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs( currentPlaylist ) );
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // getShuffleMode still reads the old currentPlaylist here, so the user's shuffle
                // choice carries over into the new list.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Radio124554_PlaylistManager.getCurrentPlaylist();
                if( playlist != null )
                {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    mergePlaylists( currentPlaylist );
                    refreshList();
                    // The merged list is saved right after it is shown, so the JSON on disk
                    // matches what the screen displays.
                    savePlaylist();
                    if( playThisList )
                    {
                        audioService.setPlaylist( currentPlaylist );
                        audioService.playerType = 3;
                    }
                    updatePlayback();
                    if( audioService != null && isPlaylistActive() &&
                        audioService.getState() == AudioService.PlaybackState.Paused )
                    {
                        startBlinking();
                    }
                }
            }
            else if( "com.mivorio.dev278432.app473381.Radio124554.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
            {
                // A missing or too-old saved list falls back to expanding from resources.
                expandPlaylist();
            } else if( "com.mivorio.dev278432.app473381.Radio124554.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
            {
                boolean playThisList = audioService != null && ( audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs( currentPlaylist ) );
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Radio124554_PlaylistManager.getCurrentPlaylist();
                if( playlist != null )
                {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    mergePlaylists( currentPlaylist );
                    refreshList();
                    if( playThisList )
                    {
                        audioService.setPlaylist( currentPlaylist );
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            }
            else if( !"com.mivorio.dev278432.app473381.Radio124554.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) &&
                "com.mivorio.dev278432.app473381.Radio124554.PlaylistManager.broadcast.ERROR".equals( action ) ) {
                // Only an ERROR broadcast reaches this point; its status name must be a
                // PlaylistStatus constant, because valueOf throws on anything else.
                final String statusText = intent.getStringExtra( "com.mivorio.dev278432.app473381.PlaylistManager.extra.STATUS" );
                if( statusText != null )
                {
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf( statusText );
                    switch( playlistStatus )
                    {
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

    /**
     * Supplies the layout that the base class inflates.
     */
    @Override
    protected void setContentView()
    {
        super.setContentView( R.layout.audio_main );
    }

    /**
     * Makes the service play the given list while keeping its position. Callers set
     * currentPlaylist to this list first, so both checks compare against it. If the service list
     * differs in content but isSameAs this one, the service's current track is looked up in the
     * new list. If the service is on an unrelated list, the method returns without changing
     * anything.
     */
    private void mergePlaylists( Playlist playlist ) {
        if( audioService == null || playlist == null ) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if( servicePlaylist != null ) {
            Playlist.prepare();
            if( !servicePlaylist.matches( currentPlaylist ) ) {
                if( !servicePlaylist.isSameAs( playlist ) ) {
                    return;
                }
                // the playlist is new, so try to transfer the current track
                int servicePlaylistTrackIndex = servicePlaylist.getCurrentIndex();
                // When the service's stored index does not point at the item it is really playing,
                // the index is recomputed: first by item, then by uri. Example: the service list
                // says 4, but the playing item sits at 2 in the new list, so 2 becomes current; if
                // it is not found, -1 leaves the new list's index as it was.
                if( servicePlaylistTrackIndex == -1 ||
                    !AudioItem.areSame( servicePlaylist.getItem( servicePlaylistTrackIndex ), audioService.getCurrentItem() ) )
                {
                    AudioItem currentTrackItem = audioService.getCurrentItem();
                    if( currentTrackItem != null )
                    {
                        servicePlaylistTrackIndex = playlist.indexOf( currentTrackItem );
                        if( servicePlaylistTrackIndex == -1 )
                        {
                            servicePlaylistTrackIndex = playlist.indexOfUri( currentTrackItem.uri );
                        }
                    }
                    else
                    {
                        servicePlaylistTrackIndex = -1;
                    }
                }
                if( playlist.isValidIndex( servicePlaylistTrackIndex ) )
                {
                    playlist.setCurrentIndex( servicePlaylistTrackIndex );
                }
            }
            // Copies the service's current playback state onto the list object.
            playlist.playbackState = audioService.getState();
        }
        audioService.setPlaylist( playlist );
        audioService.playerType = 3;
    }

    /**
     * Records the text in statusText even when no view is found, so it survives recreation. The
     * view is looked up lazily because onStop and playTrack clear the reference.
     */
    private void setTrackTitle( String title )
    {
        statusText = title;
        if( trackTitleView == null )
        {
            trackTitleView = (TextView) findViewById( R.id.track_title );
        }
        if( trackTitleView != null )
        {
            trackTitleView.setText( title );
        }
    }

    /**
     * Looks the time view up lazily and silently skips the update when the layout has none.
     */
    private void setTimeText( String text )
    {
        if( timeCurrentView == null )
        {
            timeCurrentView = (TextView) findViewById( R.id.time_current );
        }
        if( timeCurrentView != null )
        {
            timeCurrentView.setText( text );
        }
    }

    /**
     * Returns false for a null uri or for the uri last recorded as bad, so callers skip the stream
     * fetch in both cases.
     */
    private boolean isNotLastBadHtml( String url )
    {
        return url != null && !url.equals( lastBadHtml );
    }

    /**
     * True only when the service exists and its playlist isSameAs ours; most service-driven UI
     * updates depend on it.
     */
    private boolean isPlaylistActive()
    {
        return audioService != null && currentPlaylist != null &&
            currentPlaylist.isSameAs( audioService.getPlaylist() );
    }

    /**
     * Needs the cache service to turn a file name into a path; no service, or a null or empty
     * name, gives false without touching the disk.
     */
    private boolean cachedFileExists( String fileName )
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
            new File( audioCacheService.getFilePath( fileName ) ).exists();
    }

    private void startBlinking()
    {
        if( blinkController != null )
        {
            blinkController.start();
        }
    }

    /**
     * Does nothing while the time view has not been looked up; otherwise it forces the label
     * visible, so a stop never leaves it hidden in the middle of a blink.
     */
    private void stopBlinking()
    {
        if( blinkController != null && timeCurrentView != null )
        {
            blinkController.stop();
            timeCurrentView.setVisibility( View.VISIBLE );
        }
    }

    /**
     * Looks the seek bar up lazily, then puts both the bar and the time text back to zero.
     */
    private void resetProgress()
    {
        if( seekBar == null )
        {
            seekBar = (SeekBar) findViewById( R.id.seekbar );
        }
        if( seekBar != null )
        {
            seekBar.setProgress( 0 );
        }
        setTimeText( "0:00" );
    }

    /**
     * Builds "title (artist, album, year)", adding the uri when the item is
     * shareable. Missing parts are skipped without leaving stray commas. With an empty title the
     * uri alone is used. The result is always wrapped in R.string.listening_to.
     */
    private String getNowPlayingText( AudioItem audioItem )
    {
        String text = "";
        if( audioItem != null && audioItem.title != null && audioItem.title.length() > 0 )
        {
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            String detailsText = "";
            // Example: artist "A", no album, year "1999" gives " (A, 1999)"; year alone gives "
            // (1999)"; no details leaves the title bare.
            if( hasArtist || hasAlbum || hasYear )
            {
                detailsText = " (";
                if( hasArtist )
                {
                    detailsText += artist;
                    if( hasAlbum )
                    {
                        detailsText += ", " + album;
                        if( hasYear )
                        {
                            detailsText += ", " + year;
                        }
                    } else if( hasYear )
                    {
                        detailsText += ", " + year;
                    }
                } else if( hasAlbum )
                {
                    detailsText += album;
                    if( hasYear )
                    {
                        detailsText += ", " + year;
                    }
                } else if( hasYear )
                {
                    detailsText += year;
                }
                detailsText += ")";
            }
            text = audioItem.title + detailsText;
            // A remote item gets its uri added after a space, so the shared text includes where
            // the stream lives.
            if( audioItem.isRemote() )
            {
                if( text.length() > 0 )
                {
                    text += " ";
                }
                text += audioItem.uri;
            }
        } else if( audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0 )
        {
            text = audioItem.uri;
        }
        return getString( R.string.listening_to, text );
    }

    /**
     * Turns fetched metadata into the dialog strings. With real metadata, the title gets the
     * stream's song title after a blank line, and the stream block lists online or offline status,
     * current and unique listeners, peak, maximum and bitrate, one per line. Artist, album and
     * year are always reset to empty, so those dialog sections stay hidden.
     */
    private void fillTrackInfo( AudioItem audioItem, TrackInfo2 metadata )
    {
        String shoutcastText;
        // TrackInfo2.empty() is compared by reference, as a sentinel for "no metadata".
        if( metadata != null && metadata != TrackInfo2.empty() )
        {
            String lineSeparator = System.getProperty( "line.separator" );
            // An empty song title keeps the item's own title alone; the title is never left null
            // when the item has one.
            trackInfoTitle = metadata.getSongTitle().length() > 0 ?
                audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle() : audioItem.title;
            // A non-zero status counts as online; each following line formats one counter through
            // its string resource.
            shoutcastText = new StringBuilder()
                .append( getString( metadata.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline ) ).append( lineSeparator )
                .append( getString( R.string.metadata_current_listeners,
                    Integer.valueOf( metadata.currentListeners ), Integer.valueOf( metadata.uniqueListeners ) ) ).append( lineSeparator )
                .append( getString( R.string.metadata_peak_listeners,
                    Integer.valueOf( metadata.peakListeners ) ) ).append( lineSeparator )
                .append( getString( R.string.metadata_max_listeners,
                    Integer.valueOf( metadata.maxListeners ) ) ).append( lineSeparator )
                .append( getString( R.string.metadata_bitrate,
                    Integer.valueOf( metadata.bitrate ) ) ).toString();
        }
        else
        {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Called from a task callback: it clears the task fields at once, then on the UI thread
     * removes progress dialog 3, fills the strings, resets the scroll offset and shows dialog 2.
     * Removing dialog 3 discards its managed instance, so the next request builds a fresh one.
     */
    private void showTrackInfo( final AudioItem audioItem, final TrackInfo2 metadata )
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if( handler != null )
        {
            handler.post( new Runnable() {
                @Override
                public void run() {
                    removeDialog( 3 );
                    fillTrackInfo( audioItem, metadata );
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog( 2 );
                    isNotLastBadHtml( audioItem.uri );
                }
            } );
        }
    }

    /**
     * -1 means no swatch color: the toolbar theme's primary color is used when that theme
     * attribute resolves. The chosen color tints the play, pause and stop icons with SRC_IN and
     * colors the title and time text.
     */
    private void applyToolbarColor( int dominantColor )
    {
        if( dominantColor == -1 )
        {
            int toolbarTheme = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
            if( toolbarTheme != 0 )
            {
                iconColor = ThemeUtils.getPrimaryColor( ThemeUtils.getThemedContext( this, toolbarTheme ) );
            }
        }
        else
        {
            iconColor = dominantColor;
        }
        // tintColor starts from the icon color and becomes the theme's secondary color, computed
        // against iconColor, when a toolbar theme exists.
        tintColor = iconColor;
        int toolbarTheme = ThemeUtils.getThemeResId( this, R.attr.toolbar_theme );
        if( toolbarTheme != 0 )
        {
            tintColor = ThemeUtils.getSecondaryColor( ThemeUtils.getThemedContext( this, toolbarTheme ), iconColor );
        }


        final ImageView playIcon = (ImageView) findViewById( R.id.play );
        if( playIcon != null )
        {
            playIcon.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );
        }
        final ImageView pauseIcon = (ImageView) findViewById( R.id.pause );
        if( pauseIcon != null )
        {
            pauseIcon.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );
        }
        final TextView trackTitle = (TextView) findViewById( R.id.track_title );
        if( trackTitle != null )
        {
            trackTitle.setTextColor( iconColor );
        }
        final TextView playerTime = (TextView) findViewById( R.id.time_current );
        if( playerTime != null )
        {
            playerTime.setTextColor( iconColor );
        }
        final ImageView stopIcon = (ImageView) findViewById( R.id.stop );
        if( stopIcon != null )
        {
            stopIcon.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );
        }
    }

    /**
     * A primaryColor of -1 leaves the controls background unchanged. bodyTextColor always goes on
     * to applyToolbarColor, where -1 again means use the theme colors.
     */
    @Override
    protected void onToolbarSwatchReady( int primaryColor, int bodyTextColor )
    {
        if( primaryColor != -1 )
        {
            // set the color of the music controls area
            controlsColor = primaryColor;
            final LinearLayout musicControls = (LinearLayout) findViewById( R.id.music_controls );
            if( musicControls != null )
            {
                musicControls.setBackgroundColor( controlsColor );
            }
        }
        applyToolbarColor( bodyTextColor );
    }

    @Override
    protected void onUserLeaveHint ()
    {
    }

    /**
     * Reads the first fully visible row saved by saveListPosition from this activity's private
     * preferences and scrolls there; with nothing saved it scrolls to 0.
     */
    private void restoreListPosition() {
        int listIndex = 0;
        SharedPreferences preferences = getPreferences( Context.MODE_PRIVATE );
        if( preferences != null ) {
            listIndex = preferences.getInt( "listIndex", 0 );
            if( layoutManager != null ) {
                layoutManager.scrollToPosition( listIndex );
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's playback state and current index
     * when a playlist exists. commit() writes synchronously, so the values are on disk before
     * onPause returns.
     */
    private void saveListPosition() {
        if( layoutManager == null ) {
            return;
        }
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION, for example with an empty list or no row fully visible, is stored as 0.
        if( listIndex == RecyclerView.NO_POSITION ) {
            listIndex = 0;
        }
        SharedPreferences preferences = getPreferences( Context.MODE_PRIVATE );
        if( preferences != null ) {
            final SharedPreferences.Editor editor = preferences.edit();
            if( editor != null ) {
                editor.putInt( "listIndex", listIndex );
                if( currentPlaylist != null ) {
                    // name() needs playbackState to be non-null on any playlist present here.
                    editor.putString( "playerState", currentPlaylist.playbackState.name() );
                    editor.putInt( "currentTrack", currentPlaylist.getCurrentIndex() );
                }
                editor.commit();
            }
        }
    }

    /**
     * Both buttons get clickListener, which must check the button id to tell OK from Cancel; back
     * or a tap outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder( this );
        dialogBuilder.setMessage( message )
            .setPositiveButton( android.R.string.ok, clickListener )
            .setNegativeButton( android.R.string.cancel, clickListener )
            .setOnCancelListener( cancelListener )
            .create()
            .show();
    }

    // Show the progress on the refresh action, or remember to once the menu is ready
    private void startRefreshAnimation() {
        if( refreshItem != null ) {
            refreshItem.setActionView( R.layout.refresh_action_view );
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any deferred start, so a menu built later does not begin a spinner that is no
     * longer wanted.
     */
    private void stopRefreshAnimation() {
        if( refreshItem != null ) {
            refreshItem.setActionView( null );
        }
        startProgressWhenReady = false;
    }

    /**
     * Syncs the title, time and buttons from the service, but only when it is playing this list.
     * The title is rewritten only when trackTitleView is null, that is, after onStop or playTrack.
     * While playing, the progress loop is reposted one second ahead, and any earlier post is
     * removed first so only one loop runs.
     */
    private void updatePlayback() {
        if( audioService == null || !isPlaylistActive() ) {
            return;
        }
        if( audioService.hasTrack() ) {
            if( trackTitleView == null ) {
                setTrackTitle( audioService.getNowPlayingText() );
            }
            final int newPosition = audioService.getPosition();
            // A position of -1 means unknown and shows "0:00".
            setTimeText( newPosition != -1 ? TimeFormatter.format( newPosition ) : "0:00" );
            if( audioService.isPlaying() ) {
                if( timeCurrentView != null ) {
                    timeCurrentView.removeCallbacks( progressUpdater );
                    timeCurrentView.postDelayed( progressUpdater, 1000 );
                }
            }
        } else {
            setTimeText( "0:00" );
        }
        updatePlayControls( audioService.isPlaying() );
    }

    /**
     * Background pass that matches cache records to files and playback. For each downloaded item,
     * a DOWNLOADED record gets its flag set if the file exists, or its state reset to NONE if not.
     * With the service present it also restarts QUEUED downloads when online, marks PLAYING or
     * STREAMING items that are no longer current as STOPPED, and stamps the current item
     * STREAMING, PLAYING or PAUSED.
     */
    final class CacheSyncTask
            extends AsyncTask
    {
        /**
         * Must be set before execute; every step reads the activity's playlist and services
         * through this reference.
         */
        Radio124554 radio;

        @Override
        protected Object doInBackground( final Object[] params ) {
            boolean anyNeedSave = false;
            if( radio.currentPlaylist != null && radio.audioCacheService != null ) {
                // Queued downloads are restarted only when the network reports online.
                boolean checkPause = NetworkState.isOnline();
                if( radio.audioService != null ) {
                    boolean isCurrent = radio.currentPlaylist.isSameAs( radio.audioService.getPlaylist() );
                    // When the service is on another list, AudioItem.empty() is used as the
                    // playing item, so no row counts as current.
                    AudioItem trackItem = isCurrent ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = radio.currentPlaylist.size();
                    // isCancelled is checked before each item, so onStop's cancel ends the loop
                    // early.
                    for( int i = 0; i < itemCount && !isCancelled(); i++ ) {
                        AudioItem item = radio.currentPlaylist.getItem( i );
                        if( item != null ) {
                            String itemUrl = item.uri;
                            boolean itemIsCurrent = item.isSameAs( trackItem );
                            if( radio.audioCacheService.isDownloaded( itemUrl ) )
                            {
                                final CacheItem cacheItem = radio.audioCacheService.getCacheItem( itemUrl );
                                if( cacheItem.cached )
                                {
                                    // A downloaded flag is cleared when the file is gone.
                                    if( !radio.cachedFileExists( cacheItem.fileName ) )
                                    {
                                        radio.audioCacheService.setItemFlag( itemUrl, false );
                                        anyNeedSave = true;
                                    }
                                } else if( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                                {
                                    if( radio.cachedFileExists( cacheItem.fileName ) )
                                    {
                                        radio.audioCacheService.setItemFlag( itemUrl, true );
                                    } else
                                    {
                                        radio.audioCacheService.setItemStatus( itemUrl, CacheItem.CacheState.NONE );
                                    }
                                    anyNeedSave = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if( checkPause && cacheState == CacheItem.CacheState.QUEUED )
                                {
                                    if( item.isDownloadable() && !item.type.isLiveStream() )
                                    {
                                        radio.audioCacheService.download( item.uri );
                                    }
                                } else if( ( cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING ) && ( !isCurrent || !itemIsCurrent ) )
                                {
                                    // this one has been playing but is no longer the one
                                    // the player is playing
                                    radio.audioCacheService.setItemStatus( itemUrl, CacheItem.CacheState.STOPPED );
                                    anyNeedSave = true;
                                }
                            }
                            // The current item's cache state follows the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and no change when
                            // stopped.
                            if (isCurrent && itemIsCurrent ) {
                                if( radio.audioService.isPlaying() )
                                {
                                    if( radio.audioService.isStreaming() )
                                    {
                                        radio.audioCacheService.setItemStatus( itemUrl, CacheItem.CacheState.STREAMING );
                                    } else
                                    {
                                        radio.audioCacheService.setItemStatus( itemUrl, CacheItem.CacheState.PLAYING );
                                    }
                                    anyNeedSave = true;
                                } else if( radio.audioService.isPaused() )
                                {
                                    radio.audioCacheService.setItemStatus( itemUrl, CacheItem.CacheState.PAUSED );
                                    anyNeedSave = true;
                                }
                            }
                        }
                    }
                } else  {
                    // Without the service, only the file and record checks run; no playback states
                    // are changed.
                    int itemCount = radio.currentPlaylist.size();
                    for( int i = 0; i < itemCount && !isCancelled(); i++ ) {
                        AudioItem item = radio.currentPlaylist.getItem( i );
                        if( item != null ) {
                            String itemUrl = item.uri;
                            if( radio.audioCacheService.isDownloaded( itemUrl ) )
                            {
                                final CacheItem cacheItem = radio.audioCacheService.getCacheItem( itemUrl );
                                if( cacheItem.cached )
                                {
                                    if( !radio.cachedFileExists( cacheItem.fileName ) )
                                    {
                                        radio.audioCacheService.setItemFlag( itemUrl, false );
                                        anyNeedSave = true;
                                    }
                                } else if( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                                {
                                    if( radio.cachedFileExists( cacheItem.fileName ) )
                                    {
                                        radio.audioCacheService.setItemFlag( itemUrl, true );
                                    } else
                                    {
                                        radio.audioCacheService.setItemStatus( itemUrl, CacheItem.CacheState.NONE );
                                    }
                                    anyNeedSave = true;
                                }
                            }
                        }
                    }
                }
            }
            return anyNeedSave;
        }

        @Override
        protected void onPostExecute( final Object result ) {
            // doInBackground always returns a Boolean, so this cast holds; a cancelled task or a
            // pass with no changes does not redraw.
            boolean anyNeedSave = ((Boolean)result).booleanValue();
            if( !isCancelled() && anyNeedSave ) {
                if( radio.recyclerView != null ) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * The order matters: the controls stub is inflated before the buttons are looked up, and the
     * RecyclerView and layout manager exist before any refreshList. Saved state restores dialog
     * text and menu flags, and auto-play comes from the intent only on a fresh start. The playlist
     * is then taken one of three ways: the manager is already busy, the list is expandable and
     * loaded from JSON, or it is built directly from resources.
     */
    @Override
    public void onCreate( final Bundle bundle )
    {
        super.onCreate( bundle );

        localBroadcastManager = LocalBroadcastManager.getInstance( this );
        setToolbarTitle( R.string.Radio124554_activity_title );
        final ViewStub pnlControls = (ViewStub) findViewById( R.id.music_controls);
        if( pnlControls != null )
        {
            pnlControls.setLayoutResource( R.layout.radio_controls );
            // With NO_ID the inflated root keeps the id from radio_controls instead of being given
            // a new one.
            pnlControls.setInflatedId( View.NO_ID );
            if( pnlControls.inflate() == null )
            {
                pnlControls.setVisibility( View.GONE );
            }
        }
        if( playButton == null )
        {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if( playButton != null )
        {
            playButton.setOnClickListener( this );
        }
        if( pauseButton == null )
        {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if( pauseButton != null )
        {
            pauseButton.setOnClickListener( this );
        }
        if( stopButton == null )
        {
            stopButton = (ImageButton) findViewById( R.id.stop );
        }
        if( stopButton != null )
        {
            stopButton.setOnClickListener( this );
        }

        recyclerView = (RecyclerView) findViewById( R.id.recycler );
        // recyclerView is used here without a null check, so audio_main must contain
        // R.id.recycler.
        recyclerView.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        if( appNameId == -1 )
        {
            appNameId = AppInfo.getAppNameId( this );
        }
        boolean fromNotification = false;
        boolean trackInfoPending = false;
        if( bundle != null )
        {
            // These bundle keys must match the ones written in onSaveInstanceState exactly,
            // including "LastBad7Html".
            trackInfoPending = bundle.getBoolean( "ShowingTrackInfo" );
            showingTrackInfo = trackInfoPending;
            lastBadHtml = bundle.getString( "LastBad7Html" );
            trackInfoItem = (AudioItem) bundle.getParcelable( "GettingTrackInfo" );
            if( trackInfoItem != null )
            {
                // A saved item means a fetch was in flight, so it counts as pending even if the
                // dialog was not yet showing.
                trackInfoPending = true;
            }
            trackInfoTitle = bundle.getString( "TrackInfoTitle" );
            trackInfoAlbum = bundle.getString( "TrackInfoAlbum" );
            trackInfoArtist = bundle.getString( "TrackInfoArtist" );
            trackInfoYear = bundle.getString( "TrackInfoYear" );
            trackInfoShoutcast = bundle.getString( "TrackInfoShoutcast" );
            trackInfoDescription = bundle.getString( "TrackInfoDescription" );
            trackInfoScrollY = bundle.getInt( "TrackInfoScrollY", 0 );
            statusText = bundle.getString( "StatusText" );
            if( statusText != null )
            {
                setTrackTitle( statusText );
            }
            startProgressWhenReady = bundle.getBoolean( "StartProgressWhenActionReady" );
            needRefreshAction = bundle.getBoolean( "NeedRefreshAction" );
            playlistExpandable = bundle.getBoolean( "PlaylistIsExpandable" );
        }

        final Intent intent = getIntent();
        if( intent != null )
        {
            // On recreation the bundle is present and auto-play is turned off, so a rotation does
            // not restart a track.
            autoPlayTrack = bundle == null ? intent.getIntExtra( "AutoPlayTrack", -1 ) : -1;
            fromNotification = intent.getBooleanExtra( "fromNotification", false );
        }
        // Opening from a notification does not auto-start track 0; a fresh normal launch does.
        autoPlayOnStart = bundle == null && !fromNotification;
        if( Radio124554_PlaylistManager.isLoadingOrExpanding( this ) )
        {
            if( bundle == null )
            {
                // Only a fresh start recomputes expandability here; after recreation the saved
                // flags are kept. Both flags get the same value.
                needRefreshAction = playlistExpandable =
                    Playlist.isExpandable( this, R.array.Radio124554_track_types, R.array.Radio124554_track_files );
            }
            // A running expansion shows the spinner; a running load does not.
            if( Radio124554_PlaylistManager.isExpanding( this ) )
            {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable( this,
                    R.array.Radio124554_track_types, R.array.Radio124554_track_files );
            if( playlistExpandable )
            {
                needRefreshAction = true;
                // Normally a saved list up to one day old is accepted: 1000 × 60 × 60 × 24 =
                // 86,400,000 ms. With track info showing or pending, 0 is passed instead.
                long maxAge = !showingTrackInfo && !trackInfoPending ? (1000L * 60 * 60 * 24) : 0L;
                loadPlaylist( maxAge );
            }
            else   // unable to expand this playlist, so just load it as-is
            {
                // Uses the same name, modes and id as expandPlaylist, but fills the list
                // synchronously from the resource arrays, so refreshList can run at once without
                // the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
                expander.name = "Radio124554/radio_playlist_69";
                Playlist.PlaylistExpander trackExpander = expander.fromResources( this,
                    R.array.Radio124554_track_files,
                    R.array.Radio124554_track_titles,
                    R.array.Radio124554_track_descriptions,
                    R.array.Radio124554_track_types );
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.id = this.getClass().getName();
                currentPlaylist = trackExpander.build();
                refreshList();
            }
        }
        setVolumeControlStream( AudioManager.STREAM_MUSIC );
        final LinearLayout layout = (LinearLayout) this.findViewById( R.id.contentAdLayout );
        AdManager.loadContentAd( this, layout );
        final Display display = ((WindowManager) getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay();
        if( display != null )
        {
            lastRotation = display.getRotation();
        }
        // -1 asks for theme colors until onToolbarSwatchReady supplies swatch colors.
        applyToolbarColor( -1 );
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * For expandable lists, returning to the screen re-reads the manager's last status. EXPANDED
     * triggers a new expansion, SAVED reloads the JSON with a one-day maximum age, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if( playlistExpandable )
        {
            AdManager.reset();

            PlaylistStatus playlistStatus = Radio124554_PlaylistManager.readStatus( this );
            if( playlistStatus == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
            } else if( playlistStatus == PlaylistStatus.SAVED )
            {
                loadPlaylist(1000L * 60 * 60 * 24);
            }
        }
    }

    /**
     * Binds both services and registers the three receivers only when not already done, so a
     * second onStart without an onStop does not register twice. Receivers registered before the
     * service connects do little, because each handler checks audioService or isPlaylistActive
     * first.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType( this );
        // Both flags are checked, so a bind already started by playTrack is not repeated.
        if( !audioServiceBound && !audioServiceBinding )
        {
            audioServiceBinding = true;
            final Intent intent = new Intent( "com.mivorio.dev278432.app473381.audio.action.START", null, this, AudioService.class );
            intent.putExtra( "com.mivorio.dev278432.app473381.extra.PLAYER_TYPE", 3 );
            bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
        }
        if( !cacheServiceBound )
        {
            // The cache binding has no in-flight flag; only cacheServiceBound, set on connection,
            // guards it.
            bindService( new Intent( "com.mivorio.dev278432.app473381.AudioCache.action.START", null, this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );
        }
        if( audioServiceReceiver == null )
        {
            final IntentFilter statusIntentFilter = new IntentFilter( "com.mivorio.dev278432.app473381.broadcast.STATE_CHANGED" );
            statusIntentFilter.addAction( "com.mivorio.dev278432.app473381.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            statusIntentFilter.addAction( "com.mivorio.dev278432.app473381.broadcast.POSITION_CHANGED" );
            statusIntentFilter.addAction( "com.mivorio.dev278432.app473381.broadcast.TRACK_CHANGED" );
            statusIntentFilter.addAction( "com.mivorio.dev278432.app473381.broadcast.ERROR" );
            statusIntentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            audioServiceReceiver = new AudioServiceReceiver();
            if( audioServiceReceiver != null )
            {
                localBroadcastManager.registerReceiver( audioServiceReceiver, statusIntentFilter );
            }
        }
        if( setRingtoneReceiver == null )
        {
            final IntentFilter setRingtoneIntentFilter = new IntentFilter( "com.mivorio.dev278432.app473381.SetRingtoneService.RINGTONE_SET" );
            setRingtoneIntentFilter.addAction( "com.mivorio.dev278432.app473381.SetRingtoneService.ERROR" );
            setRingtoneIntentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            setRingtoneReceiver = new SetRingtoneReceiver();
            if( setRingtoneReceiver != null )
            {
                localBroadcastManager.registerReceiver( setRingtoneReceiver, setRingtoneIntentFilter );
            }
        }
        if( playlistManagerReceiver == null )
        {
            final IntentFilter playlistManagerIntentFilter = new IntentFilter( "com.mivorio.dev278432.app473381.Radio124554.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            playlistManagerIntentFilter.addAction( "com.mivorio.dev278432.app473381.Radio124554.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            playlistManagerIntentFilter.addAction( "com.mivorio.dev278432.app473381.Radio124554.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            playlistManagerIntentFilter.addAction( "com.mivorio.dev278432.app473381.Radio124554.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            playlistManagerIntentFilter.addAction( "com.mivorio.dev278432.app473381.Radio124554.PlaylistManager.broadcast.ERROR" );
            playlistManagerIntentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if( playlistManagerReceiver != null )
            {
                localBroadcastManager.registerReceiver( playlistManagerReceiver, playlistManagerIntentFilter );
            }
        }
        // Returns at once while audioService is still null; the real sync happens in
        // onAudioServiceConnected.
        updatePlayback();
    }

    /**
     * Undoes onStart. It saves an expandable list unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds both services, unregisters the receivers, stops
     * the progress loop and the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        if( playlistExpandable && !Radio124554_PlaylistManager.isSavingOrExpanding( this ) )
        {
            savePlaylist();
        }
        if( cacheSyncTask != null )
        {
            cacheSyncTask.cancel( true );
            cacheSyncTask = null;
        }
        if( audioServiceBound )
        {
            unbindService( audioConnection );
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        if( cacheServiceBound )
        {
            unbindService( cacheConnection );
            cacheServiceBound = false;
        }
        if( audioServiceReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }
        if( setRingtoneReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( setRingtoneReceiver );
            setRingtoneReceiver = null;
        }
        if( playlistManagerReceiver != null )
        {
            localBroadcastManager.unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }
        if( timeCurrentView != null )
        {
            // progressUpdater may be posted on either view, depending on whether the seek bar was
            // found, so callbacks are removed from both.
            timeCurrentView.removeCallbacks( progressUpdater );
        }
        if( seekBar != null )
        {
            seekBar.removeCallbacks( progressUpdater );
        }
        // Nulling these forces fresh lookups after restart, and updatePlayback then rewrites the
        // title because trackTitleView is null.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout layout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    /**
     * Two managed dialogs. 3 is an indeterminate progress dialog shown while track info loads;
     * cancelling it cancels the task and discards the dialog. 2 holds the inflated track info
     * layout, kept in trackInfoView so onPrepareDialog can fill it.
     */
    @Override
    protected Dialog onCreateDialog( int id )
    {
        switch( id )
        {
        case 3:
        {
            ProgressDialog progressDialog = new ProgressDialog( this );
            progressDialog.setMessage( getString( R.string.getting_track_info ) );
            progressDialog.setIndeterminate( true );
            progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel( DialogInterface dialogInterface ) {
                    if( trackInfoTask != null ) {
                        trackInfoTask.cancel( true );
                        trackInfoTask = null;
                        trackInfoItem = null;
                        // removeDialog discards the managed instance, so the next showDialog(3)
                        // creates a fresh progress dialog.
                        Radio124554.this.removeDialog( 3 );
                    }
                }
            } );
            return progressDialog;
        }
        case 2:
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            // Kept in a field because onPrepareDialog and onSaveInstanceState read views inside
            // it.
            trackInfoView = layoutInflater.inflate( R.layout.audio_track_info, null );
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder( this );
            dialogBuilder.setTitle( R.string.track_info_dialog_title )
                .setView( trackInfoView )
                .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialog, int whichButton )
                    {
                        // Both OK and cancel clear showingTrackInfo, so a closed dialog is not
                        // saved and reopened after recreation.
                        showingTrackInfo = false;
                    }
                } ).setOnCancelListener( new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel( DialogInterface dialog ) {
                    showingTrackInfo = false;
                }
            } );
            return dialogBuilder.create();
        }
        return super.onCreateDialog( id );
    }

    /**
     * Runs before every show. For 2 it fills each section and hides heading, divider and text
     * together when the value is empty. For 3 it starts the right task: stream info for live
     * streams unless the uri was last marked bad, AssetInfoTask for assets, RemoteInfoTask
     * otherwise. Results come back through showTrackInfo.
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog )
    {
        super.onPrepareDialog( id, dialog );
        View view = null;
        TextView textView = null;
        switch( id )
        {
        case 2:
            if( showingTrackInfo && trackInfoView != null )
            {
                textView = (TextView) trackInfoView.findViewById( R.id.title_text );
                if( textView != null )
                {
                    // An empty or missing title shows a placeholder string instead of a blank
                    // line.
                    String infoTitle = getString( R.string.track_has_no_title );
                    if( trackInfoTitle != null && trackInfoTitle.length() > 0 )
                    {
                        infoTitle = trackInfoTitle;
                    }
                    textView.setText( infoTitle );
                }
                view = trackInfoView.findViewById( R.id.artist_heading );
                View lineView = trackInfoView.findViewById( R.id.artist_line );
                textView = (TextView) trackInfoView.findViewById( R.id.artist_text );
                // Artist, album, year, stream and description follow the same pattern: a value
                // shows all three views, and an empty value hides all three.
                if( trackInfoArtist != null && trackInfoArtist.length() > 0 )
                {
                    if( view != null ) view.setVisibility( View.VISIBLE );
                    if( lineView != null ) lineView.setVisibility( View.VISIBLE );
                    if( textView != null )
                    {
                        textView.setText( trackInfoArtist );
                        textView.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if( view != null ) view.setVisibility( View.GONE );
                    if( lineView != null ) lineView.setVisibility( View.GONE );
                    if( textView != null ) textView.setVisibility( View.GONE );
                }
                view = trackInfoView.findViewById( R.id.album_heading );
                lineView = trackInfoView.findViewById( R.id.album_line );
                textView = (TextView) trackInfoView.findViewById( R.id.album_text );
                if( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
                {
                    if( view != null ) view.setVisibility( View.VISIBLE );
                    if( lineView != null ) lineView.setVisibility( View.VISIBLE );
                    if( textView != null )
                    {
                        textView.setText( trackInfoAlbum );
                        textView.setVisibility( View.VISIBLE );
                    }
                } else
                {
                    if( view != null ) view.setVisibility( View.GONE );
                    if( lineView != null ) lineView.setVisibility( View.GONE );
                    if( textView != null ) textView.setVisibility( View.GONE );
                }
                view = trackInfoView.findViewById( R.id.year_heading );
                lineView = trackInfoView.findViewById( R.id.year_line );
                textView = (TextView) trackInfoView.findViewById( R.id.year_text );
                if( trackInfoYear != null && trackInfoYear.length() > 0 )
                {
                    if( view != null ) view.setVisibility( View.VISIBLE );
                    if( lineView != null ) lineView.setVisibility( View.VISIBLE );
                    if( textView != null )
                    {
                        textView.setText( trackInfoYear );
                        textView.setVisibility( View.VISIBLE );
                    }
                }
                else
                {
                    if( view != null ) view.setVisibility( View.GONE );
                    if( lineView != null ) lineView.setVisibility( View.GONE );
                    if( textView != null ) textView.setVisibility( View.GONE );
                }
                view = trackInfoView.findViewById( R.id.shoutcast_heading );
                lineView = trackInfoView.findViewById( R.id.shoutcast_line );
                textView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
                if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
                {
                    if( view != null ) view.setVisibility( View.VISIBLE );
                    if( lineView != null ) lineView.setVisibility( View.VISIBLE );
                    if( textView != null )
                    {
                        textView.setText( trackInfoShoutcast );
                        textView.setVisibility( View.VISIBLE );

                    }
                }
                else
                {
                    if( view != null ) view.setVisibility( View.GONE );
                    if( lineView != null ) lineView.setVisibility( View.GONE );
                    if( textView != null ) textView.setVisibility( View.GONE );
                }
                view = trackInfoView.findViewById( R.id.description_heading );
                lineView = trackInfoView.findViewById( R.id.description_line );
                textView = (TextView) trackInfoView.findViewById( R.id.description_text );
                if( trackInfoDescription != null && trackInfoDescription.length() > 0 )
                {
                    if( view != null ) view.setVisibility( View.VISIBLE );
                    if( lineView != null ) lineView.setVisibility( View.VISIBLE );
                    if( textView != null )
                    {
                        textView.setText( trackInfoDescription );
                        textView.setVisibility( View.VISIBLE );
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
                        if( scrollView != null )
                        {
                            // Posted so the scroll runs after layout, when the text height is
                            // known and the saved offset can be reached.
                            scrollView.post( new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo( 0, trackInfoScrollY );
                                }
                            } );
                        }
                    }
                }
                else
                {
                    if( view != null ) view.setVisibility( View.GONE );
                    if( lineView != null ) lineView.setVisibility( View.GONE );
                    if( textView != null ) textView.setVisibility( View.GONE );
                }
            }
            break;
        case 3:
        {
            // Reads the item saved by the context menu, or restored from the bundle after
            // recreation.
            final AudioItem audioItem = trackInfoItem;
            if( audioItem != null )
            {
                if( audioItem.type.isLiveStream() )
                {
                    // A uri equal to lastBadHtml skips the network fetch and shows item data only.
                    if( isNotLastBadHtml( audioItem.uri ) )
                    {
                        trackInfoItem = audioItem;
                        final TrackInfoTask.Listener streamInfoCallback = new TrackInfoTask.Listener() {
                            @Override
                            public void onResult( TrackInfo2 metadata ) {
                                showTrackInfo( audioItem, metadata );
                            }
                        };
                        final StreamInfoTask streamInfoTask = new StreamInfoTask( streamInfoCallback );
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute( new String[]{ audioItem.uri } );
                        return;
                    }
                    showTrackInfo( audioItem, TrackInfo2.empty() );
                    return;
                }
                trackInfoItem = audioItem;
                final TrackInfoTask.Listener trackInfoCallback = new TrackInfoTask.Listener() {
                    @Override
                    public void onResult( TrackInfo2 metadata ) {
                        showTrackInfo( audioItem, metadata );
                    }
                };
                if( audioItem.isAsset() )
                {
                    final AssetInfoTask assetInfoTask = new AssetInfoTask( trackInfoCallback );
                    trackInfoTask = assetInfoTask;
                    try
                    {
                        String fileName = audioItem.uri;
                        String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                        // The asset path is folder/uri when the playlist has a non-empty folder:
                        // folder "radio" and uri "a.mp3" give "radio/a.mp3"; otherwise just the
                        // uri.
                        String assetPath = folder != null && !"".equals( folder ) ? folder + "/" + fileName : fileName;
                        assetInfoTask.execute( new AssetFileDescriptor[]{ getAssets().openFd( assetPath ) } );
                        return;
                    } catch( IOException e )
                    {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if( handler != null )
                        {
                            handler.post( new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog( 3 );
                                    fillTrackInfo( audioItem, null );
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog( 2 );
                                }
                            } );
                        }
                        return;
                    }
                }
                // Any item that is neither a live stream nor an asset is fetched by uri through
                // RemoteInfoTask.
                final RemoteInfoTask uriInfoTask = new RemoteInfoTask( trackInfoCallback );
                trackInfoTask = uriInfoTask;
                uriInfoTask.execute( new String[]{ audioItem.uri } );
                return;
            }
            // With no item, for example after a cancel or onDestroy, only the progress dialog is
            // removed.
            if( handler != null )
            {
                handler.post( new Runnable() {
                    @Override
                    public void run() {
                        removeDialog( 3 );
                    }
                } );
            }
        }
        break;
        default:
            break;
        }
    }

    /**
     * Shows pause and hides play only when the service is playing this list; in every other case
     * play shows and pause hides. The stop button is never changed here.
     */
    private void updatePlayControls( final boolean isPlaying )
    {
        boolean controlShouldBeVisible = isPlaying && isPlaylistActive();
        if( playButton == null )
        {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if( playButton != null )
        {
            if( controlShouldBeVisible )
            {
                playButton.setVisibility( View.GONE );
            } else
            {
                playButton.setVisibility( View.VISIBLE );
            }
        }
        if( pauseButton == null )
        {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if( pauseButton != null )
        {
            if( controlShouldBeVisible )
            {
                pauseButton.setVisibility( View.VISIBLE );
            } else
            {
                pauseButton.setVisibility( View.GONE );
            }
        }
    }

    /**
     * Polls the service position once a second and reposts itself only while playing, so the loop
     * ends by itself on pause or stop. It posts on the seek bar when that was found, otherwise on
     * the time view.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if( audioService != null )
            {
                if( seekBar != null )
                {
                    final int newPosition = audioService.getPosition();
                    if( newPosition != -1 )
                    {
                        seekBar.setProgress( newPosition );
                        setTimeText( TimeFormatter.format( newPosition ) );
                    } else
                    {
                        seekBar.setProgress( newPosition );
                        setTimeText( "0:00" );
                    }
                    // Reposting only while playing is what ends the loop; updatePlayback starts it
                    // again on the next play.
                    if( audioService.isPlaying() )
                    {
                        seekBar.postDelayed( this, 1000 );
                    }
                }
                else
                {
                    final int newPosition = audioService.getPosition();
                    if( newPosition != -1 )
                    {
                        setTimeText( TimeFormatter.format( newPosition ) );
                    } else
                    {
                        setTimeText( "0:00" );
                    }
                    if( audioService.isPlaying() )
                    {
                        timeCurrentView.postDelayed( this, 1000 );
                    }
                }
            }
        }
    };

    /**
     * Keeps or removes the share and refresh items. refreshItem is captured here, so a spinner
     * asked for before the menu existed can start now; when refresh is not needed, the handle is
     * nulled so later spinner calls only set the deferred flag.
     */
    @Override
    public boolean onCreateOptionsMenu( final Menu menu )
    {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate( R.menu.radio_list_options_menu, menu );
        if (showShareAction) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    shareMenuItem.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        } else {
            menu.removeItem( R.id.share );
        }
        if( needRefreshAction )
        {
            // From here on startRefreshAnimation can attach the spinner view directly.
            refreshItem = menu.findItem( R.id.refresh );
            if( startProgressWhenReady )
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem( R.id.refresh );
        }
        return super.onCreateOptionsMenu( menuInflater, menu, true );
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {
        return super.onPrepareOptionsMenu( menu );
    }

    /**
     * Share text comes from the playing track when the service has one (title, then the remote
     * uri), otherwise from the playlist's current item, otherwise an app-name message. The shuffle
     * items return false after applying, so the superclass also receives them.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean handled;
        switch( item.getItemId() )
        {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
            handled = true;
            break;
        case R.id.refresh:
            // The scroll position is saved first, so refreshList can restore it once the expanded
            // list arrives.
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent( "Radio", "Refresh", "Radio124554" );
            handled = true;
            break;
        case R.id.repeat_mode_all:
            if( currentPlaylist != null )
            {
                setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.repeat_mode_off:
            if( currentPlaylist != null )
            {
                setRepeatMode( Playlist.RepeatMode.OFF, null );
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.repeat_mode_single:
            if( currentPlaylist != null )
            {
                setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                handled = true;
                break;
            }
            handled = false;
            break;
        case R.id.share:
            String text = "";
            if( audioService != null && audioService.hasTrack() ) {
                String title = audioService.getNowPlayingText();
                // The no-track placeholder is never shared as a title.
                if( title != null && title.length() > 0 && !title.equals( getString( R.string.no_track ) ) ) {
                    text = getString(R.string.listening_to, title );
                }
                AudioItem audioItem = audioService.getCurrentItem();
                // A remote current item also adds its uri, after a space when text already exists.
                if( audioItem != null && audioItem.isRemote() ) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else if( currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1 )
            {
                text = getNowPlayingText( currentPlaylist.getCurrentItem() );
            }
            if( text.length() == 0 )
            {
                text = getString( R.string.listening_to,
                    AppInfo.getAppName( this, appNameId ) );
            }
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            handled = true;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
            // Returning false here passes the item on to the superclass even though the mode is
            // already set.
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
            handled = false;
            break;
        case R.id.stop:
            if (audioService != null) {
                final Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService( serviceIntent );
            }
            handled = true;
            break;
        default:
            handled = false;
            break;
        }
        return handled || super.onOptionsItemSelected( item );
    }

    /**
     * Saves the fields onCreate reads back. The scroll offset is taken live from the dialog only
     * while it is showing; otherwise the key is absent and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if( trackInfoItem != null )
        {
            outState.putParcelable( "GettingTrackInfo", trackInfoItem );
        }
        outState.putString( "LastBad7Html", lastBadHtml );
        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
        // The offset is read from the scroll view itself, because the field is only updated here
        // and in showTrackInfo.
        if( showingTrackInfo && trackInfoView != null ) {
            View scrollView = trackInfoView.findViewById( R.id.scrollview );
            if( scrollView != null ) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }
        outState.putString( "TrackInfoTitle", trackInfoTitle );
        outState.putString( "TrackInfoAlbum", trackInfoAlbum );
        outState.putString( "TrackInfoArtist", trackInfoArtist );
        outState.putString( "TrackInfoYear", trackInfoYear );
        outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        outState.putString( "TrackInfoDescription", trackInfoDescription );
        outState.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady );
        outState.putBoolean( "NeedRefreshAction", needRefreshAction );
        outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
        outState.putString( "StatusText", statusText );
    }

    /**
     * Cancels any running info fetch, drops the item and the service reference, and stops the
     * blink controller before the activity is torn down.
     */
    @Override
    public void onDestroy() {
        if( trackInfoTask != null ) {
            trackInfoTask.cancel( true );
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        blinkController.stop();
        super.onDestroy();
    }

    /**
     * Marks that state is being retained across a configuration change; onPause resets the flag to
     * false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
