/*
 * Handles one start intent at a time on IntentService's worker thread. It reads the item, an
 * optional asset folder and a ringtone type from extras, then opens the track's bytes. It stores
 * those bytes as a media-store audio entry and sets that entry as the default sound for the type.
 * open picks the source, store chooses the shared folder and role flags from the type and writes
 * the bytes through copy. Success, or any IOException or RuntimeException, ends in one local
 * broadcast whose action is PREFIX plus RINGTONE_SET or ERROR.
 */
package com.ralreria.Jannine;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Build;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (a bundled asset, a downloaded file or a remote file) to the shared ringtone,
 * notification or alarm folder, registers it with the media store and makes it the default sound
 * of that type; broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix of every extra key this service reads and every broadcast action it sends.
     */
    private static final String PREFIX = "com.ralreria.Jannine.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra defaults to a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "RINGTONE_SET";
        // The source stream is closed after store has read it through, and also when opening or
        // storing fails.
        try (InputStream in = open(item, folder)) {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, store(in, item, type));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent(PREFIX + result);
        // Every category on an intent must be listed in a receiver's filter, so receivers have to
        // include CATEGORY_DEFAULT.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        AudioCacheMap cache = AudioCacheMap.active();
        String cached = cache != null ? cache.getDownloadedPath(item.uri) : null;
        // An asset comes before a downloaded copy. A non-empty folder is prefixed, so folder
        // "tones" with uri "a.mp3" opens "tones/a.mp3".
        if (item.isAsset()) {
            return getAssets().open((folder != null && !"".equals(folder))
                    ? folder + "/" + item.uri : item.uri);
        } else if (cached != null) {
            return new FileInputStream(cached);
        }
        // When the track is neither an asset nor cached, it is read straight from its URL on this
        // worker thread.
        return new URL(item.uri).openStream();
    }

    /**
     * Writes the sound into the shared folder of its type through the media store, which gives
     * its entry; before Android 10 the file is written directly and then entered.
     */
    private Uri store(InputStream in, AudioItem item, int type) throws IOException {
        // Alarm and notification types get their own folders; any other type goes to Ringtones.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // The name is the uri's last path segment with every character other than a letter, digit,
        // dot, underscore or hyphen turned into an underscore. For example, ".../my song?.mp3"
        // becomes "my_song_.mp3".
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1)
                .replaceAll("[^A-Za-z0-9._-]", "_");
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime != null ? mime : "audio/*");
        // Exactly one role flag is true for the three standard types. Any other type sets none,
        // even though its file goes to Ringtones.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION,
                type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri uri;
        // From Android 10 on, the entry is inserted first with a relative path, and the bytes are
        // then written through the media store's output stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = resolver.insert(collection, values);
            if (uri == null) {
                throw new IOException("The media store took no entry for " + name);
            }
            try (OutputStream out = resolver.openOutputStream(uri)) {
                copy(in, out);
            }
        } else {
            // Before Android 10, the file is written directly into the public folder, creating the
            // folder if needed.
            File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                copy(in, out);
            }
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            // Any older entry for the same path is deleted first, so storing the same track again
            // leaves one entry.
            resolver.delete(collection, MediaStore.MediaColumns.DATA + "=?",
                    new String[]{file.getAbsolutePath()});
            uri = resolver.insert(collection, values);
            if (uri == null) {
                throw new IOException("The media store took no entry for " + file);
            }
        }
        return uri;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 16 KiB chunks until end of stream. Neither stream is closed here, because the
        // callers close them.
        byte[] buffer = new byte[16384];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
    }
}
