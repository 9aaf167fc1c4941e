/*
 * Handles each start on IntentService's worker thread, one intent at a time. onHandleIntent reads
 * the extras and always ends with exactly one local broadcast. setSound picks the public folder
 * and the media store flags from the type, then opens the track through openTrack and copies it
 * with copy. Once the media store has an entry, its URI becomes the default for that type.
 */
package com.garvalix.mp3.offline.surah.alkahf;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a playlist track as the default ringtone, notification or alarm sound. Audio453538 starts it
 * with the track, its playlist folder and the type (1 ringtone, 2 notification, 4 alarm, the
 * RingtoneManager types). The track is copied to the public folder of that type, registered with
 * the media store as that kind of sound and made the default; a local RINGTONE_SET or ERROR
 * broadcast tells the activity.
 */
public class SetRingtoneService extends IntentService {
	static final String AUDIO_ITEM = "com.garvalix.mp3.offline.surah.alkahf.SetRingtoneService.AUDIO_ITEM";
	static final String AUDIO_FOLDER = "com.garvalix.mp3.offline.surah.alkahf.SetRingtoneService.AUDIO_FOLDER";
	static final String RINGTONE_TYPE = "com.garvalix.mp3.offline.surah.alkahf.SetRingtoneService.RINGTONE_TYPE";
	static final String RINGTONE_SET = "com.garvalix.mp3.offline.surah.alkahf.SetRingtoneService.RINGTONE_SET";
	static final String ERROR = "com.garvalix.mp3.offline.surah.alkahf.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Starting as ERROR means a missing item, a false from setSound and any caught exception
		// all end in the ERROR broadcast.
		String result = ERROR;
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		if (item != null && item.url != null) {
			try {
				// A missing type extra means a ringtone.
				if (setSound(item, intent.getStringExtra(AUDIO_FOLDER),
						intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE))) {
					result = RINGTONE_SET;
				}
			} catch (IOException | RuntimeException e) {
				// The media store and the settings report their refusals as runtime exceptions.
				e.printStackTrace();
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
	}

	private boolean setSound(AudioItem item, String folder, int type) throws IOException {
		// Any type other than notification or alarm, such as a combined one, uses the ringtone
		// folder, and then none of the IS_ flags below is true unless it is exactly TYPE_RINGTONE.
		String dirName = Environment.DIRECTORY_RINGTONES;
		if (type == RingtoneManager.TYPE_NOTIFICATION) {
			dirName = Environment.DIRECTORY_NOTIFICATIONS;
		} else if (type == RingtoneManager.TYPE_ALARM) {
			dirName = Environment.DIRECTORY_ALARMS;
		}
		// The last path segment of the url names the copy: "kahf/01.mp3" gives "01.mp3", which
		// also serves as the title when the track has none.
		String name = new File(item.url).getName();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
		// The MIME type comes from the extension, so "mp3" gives "audio/mpeg"; an unknown
		// extension leaves the column unset.
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
		if (mimeType != null) {
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		}
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		// IS_MUSIC false keeps the copy out of music listings.
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		ContentResolver resolver = getContentResolver();
		Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		Uri uri;
		// The track is opened before any folder or entry is touched, so a track that cannot be
		// opened fails with an IOException and leaves the media store unchanged.
		try (InputStream in = openTrack(item, folder)) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// The media store makes the file in the public folder and opens it for the copy.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				// RELATIVE_PATH takes the bare folder name, such as "Ringtones", under shared
				// storage.
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
				uri = resolver.insert(contentUri, values);
				if (uri == null) {
					return false;
				}
				try (OutputStream out = resolver.openOutputStream(uri)) {
					copy(in, out);
				}
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(dirName);
				dir.mkdirs();
				File file = new File(dir, name);
				// The media store deletes the file of a removed entry, so an earlier entry for
				// this path goes before the copy is written.
				resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
				try (OutputStream out = new FileOutputStream(file)) {
					copy(in, out);
				}
				// On older releases the entry points at the already written file through DATA.
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				uri = resolver.insert(contentUri, values);
				if (uri == null) {
					return false;
				}
			}
		}
		// Reached only with a non-null entry URI.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		return true;
	}

	/**
	 * An asset track lies at "folder/file" (the file name alone when the folder is empty), as the
	 * activity reads it; a stream's url is read as a URL.
	 */
	private InputStream openTrack(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// Example: folder "kahf" and url "01.mp3" open asset "kahf/01.mp3"; a null or empty
			// folder opens "01.mp3".
			return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url);
		}
		return new URL(item.url).openStream();
	}

	/**
	 * Copies until the end of the stream; neither stream is closed here, since the callers'
	 * try-with-resources close both.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
	}
}
