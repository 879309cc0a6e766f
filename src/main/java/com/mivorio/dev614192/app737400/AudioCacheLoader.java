/*
 * Loads a saved cache map on the IntentService worker thread and broadcasts the outcome inside the
 * app: LOADED with the map, or ERROR when reading or parsing fails. Either way the filename
 * travels back, so the receiver can match the reply to its request.
 */
package com.mivorio.dev614192.app737400;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import static com.mivorio.dev614192.app737400.AudioCacheService.EXTRA_AUDIO_CACHE;
import static com.mivorio.dev614192.app737400.AudioCacheService.EXTRA_FILENAME;

/**
 * Reads EXTRA_FILENAME from the app's files folder and answers LOADED with the AudioCacheMap.
 * A file not written yet loads as an empty map, so the service takes the name and saves to it
 * later.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        Intent broadcast = new Intent("com.mivorio.dev614192.app737400.AudioCacheLoader.broadcast.LOADED");

        // AtomicFile.openRead reads the last completed write, so a save that was cut short is
        // never read half-written.
        try (DataInputStream in = new DataInputStream(new AtomicFile(new File(getFilesDir(), filename)).openRead())) {
            broadcast.putExtra(EXTRA_AUDIO_CACHE, AudioCacheMap.read(in));
        }
        catch (FileNotFoundException e) {
            broadcast.putExtra(EXTRA_AUDIO_CACHE, new AudioCacheMap());
        }
        catch (IOException | RuntimeException e) {
            // Corrupt data, such as an unknown status name, arrives here as a RuntimeException;
            // the ERROR broadcast carries no cache.
            broadcast.setAction("com.mivorio.dev614192.app737400.AudioCacheLoader.broadcast.ERROR");
        }

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.setPackage(getPackageName());
        broadcast.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcast);
    }
}
