/*
 * Handles one request at a time on the IntentService worker thread. It picks the public folder for
 * the requested kind, streams the source into a file named after the URL's last path segment, and
 * inserts that file into the media store with the flag for that kind. It then points the system
 * default for the kind at the new row. An IOException or RuntimeException at any step replaces the
 * reply with the error broadcast, and exactly one local broadcast is sent either way.
 */
package com.MelroLio.EricThomasMotivationalApp;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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

/**
 * Copies a track (an asset of the playlist folder, a file or a web file) to the shared ringtone,
 * notification or alarm folder, adds it to the media store and makes it the default sound of
 * that kind (RINGTONE_TYPE: RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM).
 * Answers with the local broadcast RINGTONE_SET, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Extra keys and both reply actions are built from this prefix; the error message extra uses
     * its own full key.
     */
    private static final String PREFIX = "com.MelroLio.EricThomasMotivationalApp.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // With no RINGTONE_TYPE extra, the request is treated as a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        try {
            String kind = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            File directory = Environment.getExternalStoragePublicDirectory(kind);
            // mkdirs is tried only when the folder is missing, and a failure stops the request
            // before anything is copied.
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Cannot create " + directory);
            }
            // FileOutputStream overwrites any existing file of the same name.
            File file = new File(directory, Uri.parse(item.url).getLastPathSegment());
            // Assets are opened under folder/url unless folder is null or empty; for example,
            // folder "tracks" with url "a.mp3" opens "tracks/a.mp3". Local files open by path, and
            // anything else is fetched from the web.
            InputStream in = item.isAsset() ? getAssets().open(folder == null || folder.length() == 0 ? item.url : folder + "/" + item.url)
                    : item.isLocalFile() ? new FileInputStream(item.url) : new URL(item.url).openStream();
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    for (int count; (count = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    // The nested finally blocks close the output and then the input even when the
                    // copy throws.
                    out.close();
                }
            } finally {
                in.close();
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // getContentUriForPath chooses the internal or external audio table from the file's
            // path.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            if (uri == null) {
                throw new IOException("Cannot add " + file + " to the media store");
            }
            // This is reached only after a successful insert, so the default always names an
            // existing media store row.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            // String.valueOf turns a null exception message into the text "null" instead of a null
            // extra.
            result = new Intent(PREFIX + "ERROR").putExtra("com.MelroLio.EricThomasMotivationalApp.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        // Because the reply carries CATEGORY_DEFAULT, only receivers whose filter lists that
        // category get it.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
