/*
 * Describes one playlist track and sorts it, by its type string, into a Source. The Source decides
 * where the player reads the track from and whether its uri is shown or downloaded. Identity for
 * comparisons is uri, type and title only. The item is parcelled field by field so it can travel
 * in intents.
 */
package com.mivorio.dev614192.app737400;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a Playlist. The type is one of the *_track_types values: "asset" (a file in
 * assets/<playlist folder>/<uri>), "file" (a local path), "download" (a remote file) or "stream"
 * (a live stream).
 */
public class AudioItem implements Parcelable {

	/** Where a track comes from, derived from its type. */
	public enum Source {
		ASSET, FILE, DOWNLOAD, STREAM;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/**
		 * Matches the type against the constant names, ignoring case; for example "Stream" gives
		 * STREAM, and null or unknown types fall back to FILE.
		 */
		static Source of(String type) {
			for (Source s : values()) {
				if (s.name().equalsIgnoreCase(type)) {
					return s;
				}
			}
			return FILE;
		}
	}

	/**
	 * All fields are null, so its source is FILE.
	 */
	private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public String uri;
	public String type;
	public Source source;

	public AudioItem(String uri, String type, String title, String description) {
		this.uri = uri;
		this.type = type;
		this.title = title;
		this.description = description;
		this.source = Source.of(type);
	}

	/** A shared item that is no track; compare against it instead of null. */
	public static AudioItem empty() {
		return EMPTY;
	}

	private boolean isRemote() {
		// Only http and https count as remote, and the prefix match is case-sensitive.
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	public boolean isDownloadable() {
		return source == Source.DOWNLOAD && isRemote();
	}

	public boolean isLocalAsset() {
		return source == Source.ASSET;
	}

	/** Remote downloads and streams have a public uri that may be shown and shared. */
	public boolean showsUri() {
		return (source == Source.DOWNLOAD || source == Source.STREAM) && isRemote();
	}

	public boolean isSameAs(AudioItem other) {
		return isSameTrack(this, other);
	}

	/** Same uri, type and title; two nulls are the same, a null and an item are not. */
	public static boolean isSameTrack(AudioItem a, AudioItem b) {
		if (a == b) {
			return true;
		}
		// Description, artist, album and year are ignored, so an item whose description was edited
		// is still the same track.
		return a != null && b != null && equal(a.uri, b.uri) && equal(a.type, b.type) && equal(a.title, b.title);
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// CREATOR must read in this same order; source is not written, because the constructor
		// rebuilds it from type.
		out.writeString(uri);
		out.writeString(type);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), in.readString());
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
