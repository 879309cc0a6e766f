/*
 * Handles each request on the IntentService worker thread, one intent at a time. It picks the
 * public folder from the ringtone type, opens an input stream from one of three sources and copies
 * the bytes into a file named after the track's last path segment. It then registers that file in
 * the external audio table and makes it the system default. Any IOException or SecurityException
 * from these steps becomes an ERROR broadcast instead of RINGTONE_SET.
 */
package com.mivorio.dev614192.app737400;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (a bundled asset under the playlist folder, a download or a local file) into the public
 * folder for the ringtone type, adds it to the media store and makes it the default sound of that
 * type. Broadcasts RINGTONE_SET, or ERROR with ERROR_MESSAGE when a step fails.
 */
public class SetRingtoneService extends IntentService {

	/**
	 * Prefix shared by the extras and the broadcast actions, so their names are unique to this
	 * class.
	 */
	private static final String P = "com.mivorio.dev614192.app737400.SetRingtoneService.";
	static final String AUDIO_ITEM = P + "AUDIO_ITEM";
	static final String AUDIO_FOLDER = P + "AUDIO_FOLDER";
	static final String RINGTONE_TYPE = P + "RINGTONE_TYPE";
	static final String RINGTONE_SET = P + "RINGTONE_SET";
	static final String ERROR = P + "ERROR";
	static final String ERROR_MESSAGE = P + "ERROR_MESSAGE";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		String folder = intent.getStringExtra(AUDIO_FOLDER);
		// A missing type extra means TYPE_RINGTONE.
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		Intent result;
		try {
			setDefault(item, folder, type);
			result = new Intent(RINGTONE_SET);
		} catch (IOException | SecurityException e) {
			result = new Intent(ERROR);
			// String.valueOf turns a null message into the text "null" rather than a null extra.
			result.putExtra(ERROR_MESSAGE, String.valueOf(e.getMessage()));
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// Limits delivery to receivers in this app's own package.
		result.setPackage(getPackageName());
		sendBroadcast(result);
	}

	private void setDefault(AudioItem item, String folder, int type) throws IOException {
		String directory;
		switch (type) {
		case RingtoneManager.TYPE_NOTIFICATION:
			directory = Environment.DIRECTORY_NOTIFICATIONS;
			break;
		case RingtoneManager.TYPE_ALARM:
			directory = Environment.DIRECTORY_ALARMS;
			break;
		// Any type other than notification or alarm, the default included, goes to the ringtones
		// folder.
		default:
			directory = Environment.DIRECTORY_RINGTONES;
			break;
		}
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		dir.mkdirs();
		// Only the name of item.uri is kept, so two tracks with the same file name share one copy
		// and the later one overwrites it.
		File file = new File(dir, new File(item.uri).getName());
		InputStream in;
		// Asset paths are relative to the assets root, with the playlist folder prefixed only when
		// it is non-empty.
		if (item.isLocalAsset()) {
			in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
		} else if (item.isDownloadable()) {
			// Its file in the download cache when it is there, else its address.
			CachePreferences.init(this);
			File cached = new File(new AudioCacheMap().generatePath(item.uri));
			in = cached.exists() ? new FileInputStream(cached) : new URL(item.uri).openStream();
		} else {
			in = new FileInputStream(item.uri);
		}
		// The input is closed in the outer finally and the output in the inner one, so both are
		// closed even when the copy fails.
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}

		String path = file.getAbsolutePath();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		// getMimeTypeFromExtension gives null for an unknown extension, which leaves the column
		// null.
		values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName())));
		// For notification, alarm and ringtone types exactly one of these three flags is true.
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		// A copy set earlier replaces its old media store entry.
		getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
		Uri uri = getContentResolver().insert(table, values);
		// insert returns null when the provider refuses the row; raising IOException turns that
		// into the ERROR broadcast.
		if (uri == null) {
			throw new IOException("Could not add " + path + " to the media store");
		}
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
	}
}
