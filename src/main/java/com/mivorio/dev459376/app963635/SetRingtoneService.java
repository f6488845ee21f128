/*
 * Each request carries a track, an asset folder and a sound type. It runs on the IntentService
 * worker thread, so the copy and the network read may block. The destination folder follows the
 * type, the data is copied in 8 KiB chunks, a media store row describes the file, and
 * RingtoneManager points the default for that type at the new URI. Exactly one broadcast is sent
 * per request, whether the copy succeeds or fails.
 */
package com.mivorio.dev459376.app963635;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the public ringtone, notification or alarm folder through the media store
 * and makes it the default sound of that type. Reports RINGTONE_SET or ERROR as a local broadcast.
 */
public class SetRingtoneService extends IntentService
{
	private static final String PREFIX = "com.mivorio.dev459376.app963635.SetRingtoneService.";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String audioFolder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A missing type extra is treated as a ringtone.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

		Intent result = new Intent();
		try
		{
			// Any type other than notification or alarm falls back to the ringtones folder.
			String directory = (type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS :
					(type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES));
			String fileName = Uri.parse(item.uri).getLastPathSegment();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// The MIME type is guessed from the file name's extension and may be null when the
			// extension is unknown.
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(fileName));
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

			Uri soundUri = null;
			OutputStream out;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				// Scoped storage: the media store makes the file
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				// From Q on, the row is inserted first and the file is written through the
				// returned content URI.
				soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				out = getContentResolver().openOutputStream(soundUri);
			}
			else
			{
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				dir.mkdirs();
				File file = new File(dir, fileName);
				// Before Q, the file is written directly, and the DATA column records where it
				// lies.
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				out = new FileOutputStream(file);
			}

			InputStream in;
			if (item.isAsset())
			{
				in = getAssets().open(audioFolder != null && audioFolder.length() > 0 ? audioFolder + "/" + item.uri : item.uri);
			}
			else if (item.isLocalFile())
			{
				in = new FileInputStream(Uri.parse(item.uri).getPath());
			}
			else
			{
				in = new URL(item.uri).openStream();
			}
			// Copies in 8 KiB chunks until read returns -1 at end of stream.
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, n);
			}
			out.close();
			in.close();

			if (soundUri == null)
			{
				// Before Q, the row is inserted only after the file has been written completely.
				soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);

			result.setAction(PREFIX + "RINGTONE_SET");
			result.putExtra(PREFIX + "RINGTONE_TYPE", type);
			result.putExtra(PREFIX + "RINGTONE_URI", String.valueOf(soundUri));
		}
		catch (IOException | RuntimeException e)
		{
			result.setAction(PREFIX + "ERROR");
			// Any IOException or RuntimeException, including a missing item, ends here;
			// e.toString() carries the class and message to the receiver.
			result.putExtra("com.mivorio.dev459376.app963635.extra.ERROR_MESSAGE", e.toString());
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
