/*
 * Works on the IntentService worker thread, one intent at a time. onHandleIntent reads the item,
 * folder and type extras and opens the source stream. save picks the shared folder, builds the
 * MediaStore row and writes the bytes through copy. The URI that save returns becomes the system
 * default for that type. The reported action starts as ERROR and changes to RINGTONE_SET only
 * after that call returns, so a failure at any step still sends the error broadcast.
 */
package com.mivorio.dev278432.app473381;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: copies the asset or remote file
 * into the shared Ringtones / Notifications / Alarms folder, adds it to the MediaStore, makes it the
 * default of its type and reports RINGTONE_SET or ERROR through a local broadcast.
 */
public class SetRingtoneService extends IntentService {

	/**
	 * Every extra and broadcast name carries this prefix, so receivers must register for the full
	 * prefixed action strings.
	 */
	private static final String PREFIX = "com.mivorio.dev278432.app473381.SetRingtoneService.";
	static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	static final String BROADCAST_ERROR = PREFIX + "ERROR";

	private static final String TAG = "SetRingtoneService";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// Without the extra the type is TYPE_RINGTONE; the same value later chooses both the
		// folder and the IS_* flags in save.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

		String result = BROADCAST_ERROR;
		try {
			// With folder "sounds" and uri "a.mp3" the asset opened is "sounds/a.mp3"; a null or
			// empty folder opens "a.mp3". Remote items never use assetName.
			String assetName = (folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri;
			InputStream in = item.isAsset() ? getAssets().open(assetName) : new URL(item.uri).openStream();
			try {
				Uri sound = save(in, item, type);
				RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
				result = BROADCAST_RINGTONE_SET;
			} finally {
				// The finally block closes the source even when save or
				// setActualDefaultRingtoneUri throws.
				in.close();
			}
		} catch (IOException | RuntimeException e) {
			Log.w(TAG, "Unable to set " + item.uri + " as sound type " + type, e);
		}

		Intent broadcast = new Intent(result);
		// LocalBroadcastManager matches categories like IntentFilter does, so a receiver's filter
		// must list CATEGORY_DEFAULT to get this intent.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/** Copies the track into the shared folder of its sound type and adds it to the MediaStore. */
	private Uri save(final InputStream in, final AudioItem item, final int type) throws IOException {
		// Only NOTIFICATION and ALARM get their own folders; every other type value, TYPE_RINGTONE
		// included, goes to Ringtones.
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		String fileName = Uri.parse(item.uri).getLastPathSegment();

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		// The MIME type is guessed from the extension and is null when the extension is unknown.
		values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(fileName)));
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		// From Q on, the row is inserted first with DISPLAY_NAME and RELATIVE_PATH, and the bytes
		// are then written through the stream the resolver opens for it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// Scoped storage: the MediaStore makes the file in the shared folder
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			Uri sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			copy(in, getContentResolver().openOutputStream(sound));
			return sound;
		}

		// Before Q, the file is written straight into the public directory and the row then points
		// at it through DATA.
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		dir.mkdirs();
		File file = new File(dir, fileName);
		copy(in, new FileOutputStream(file));
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		return getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
	}

	/**
	 * Copies in 8 KB chunks until read returns -1. It always closes out but never in; the caller
	 * closes the input.
	 */
	private static void copy(final InputStream in, final OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
		} finally {
			out.close();
		}
	}
}
