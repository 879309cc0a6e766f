/*
 * Keeps per-uri download cache state in memory and turns it into a compact binary form. The
 * private item() creates entries on demand, so the setters add a uri on its first write, while the
 * getters never add one. write() and read() define a single format, used both for the saved file
 * and for the Parcelable form, so the loader, the saver and intents all agree on it. setStatus is
 * the only mutator that notifies the listener, and it does so only on a real change.
 */
package com.mivorio.dev614192.app737400;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * The default CacheStore: cache items by uri. Accessors answer empty defaults for unknown uris,
 * mutators add the item. The listener hears every status change.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final HashMap<String, CacheItem> items = new HashMap<>();
    /**
     * At most one listener; setListener replaces it, and null silences notifications.
     */
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Get-or-create; the only path that adds entries, used by every setter.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);

        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }

        return item;
    }

    @Override
    public CacheItem getCacheItem(String uri) {
        CacheItem item = items.get(uri);
        // Unknown uris get CacheItem.empty() and are not added, so hasItem stays false for them.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public boolean isDownloaded(String uri) {
        return getCacheItem(uri).downloaded;
    }

    @Override
    public CacheItem.CacheStatus getStatus(String uri) {
        return getCacheItem(uri).status;
    }

    @Override
    public String getFilePath(String uri) {
        return getCacheItem(uri).path;
    }

    @Override
    public String getFileName(String uri) {
        return new File(getFilePath(uri)).getName();
    }

    @Override
    public String getCacheDirectory() {
        return CachePreferences.getCacheDirectory();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    @Override
    public void updateItem(String uri, int progress, CacheItem.CacheStatus status) {
        // Progress is stored before the status, so a listener reacting to the status change
        // already sees the new progress.
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    @Override
    public void setStatus(String uri, CacheItem.CacheStatus status) {
        CacheItem item = item(uri);

        // Setting the same status twice fires nothing; on a new uri it fires unless the new item's
        // default status already matches.
        if (item.status != status) {
            item.status = status;

            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    }

    @Override
    public void setFilePath(String uri, String filepath) {
        item(uri).path = filepath;
    }

    @Override
    public void setDownloaded(String uri, boolean downloaded) {
        item(uri).downloaded = downloaded;
    }

    // A stable name inside the cache folder: the SHA-1 of the uri plus the uri's file extension.
    @Override
    public String generatePath(String uri) {
        String name;

        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(uri.getBytes(StandardCharsets.UTF_8));
            // %040x pads the 160-bit digest to 40 hex digits, because BigInteger drops leading
            // zeros; signum 1 keeps the value positive.
            name = String.format("%040x", new BigInteger(1, digest));
        }
        catch (NoSuchAlgorithmException e) {
            // Fallback name: the hex of the uri's hashCode, at most 8 digits.
            name = Integer.toHexString(uri.hashCode());
        }

        // Example: a uri ending in track.mp3 gives mp3, so the name ends in .mp3; a uri with no
        // extension gives an empty string and keeps the bare hex name.
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);

        if (extension != null && extension.length() > 0) {
            name += "." + extension;
        }

        return new File(getCacheDirectory(), name).getPath();
    }

    // The cache file format (AudioCacheSaver/AudioCacheLoader): a count, then each item.
    void write(DataOutputStream out) throws IOException {
        // Each record is uri, path, progress, playback position, downloaded flag, then status
        // name; read() must mirror exactly this order.
        out.writeInt(items.size());

        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            // writeUTF throws on null and on strings over 65535 encoded bytes, so every item needs
            // a path and a status before it can be written.
            out.writeUTF(item.path);
            out.writeInt(item.progress);
            out.writeInt(item.playbackPosition);
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.status.name());
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();

        // A zero or negative count gives an empty map.
        for (int n = in.readInt(); n > 0; n--) {
            CacheItem item = new CacheItem();
            String uri = in.readUTF();
            item.path = in.readUTF();
            item.progress = in.readInt();
            item.playbackPosition = in.readInt();
            item.downloaded = in.readBoolean();
            // valueOf throws IllegalArgumentException on an unknown name, which AudioCacheLoader
            // reports as ERROR.
            item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
            map.items.put(uri, item);
        }

        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // A parcel carries the cache file format as bytes, so both share write() and read().
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        try {
            write(new DataOutputStream(bytes));
        }
        catch (IOException e) {
            // Parcelable methods cannot throw checked exceptions, so a failed encode, such as an
            // over-long string, surfaces as IllegalStateException.
            throw new IllegalStateException(e);
        }

        dest.writeByteArray(bytes.toByteArray());
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                return read(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
            }
            catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
