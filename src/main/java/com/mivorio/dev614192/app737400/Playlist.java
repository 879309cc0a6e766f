/*
 * Holds a playlist and builds, stores and walks it. PlaylistExpander turns the parallel resource
 * arrays into items: it fetches remote "playlist" entries and reads them as M3U text or matches
 * them with the configured regexes. Its build() then copies its settings into a new Playlist and
 * shuffles it when asked. PlaylistLoader writes a Playlist to a JSON file in the files directory
 * and reads it back with its save time. The Playlist itself keeps the item order and the current
 * index: next(), previous() and shuffle() move that index, and the adapter reads it to mark the
 * current row.
 */
package com.mivorio.dev614192.app737400;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An ordered list of AudioItems with a current index (-1 = none). Shuffling reorders the items
 * themselves, so next() and previous() always walk the list in its present order.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum LoadMode { AUTOMATIC }

	/** MANUAL: the user pressed next. AUTOMATIC: a track ended, so the repeat mode applies. */
	public enum AdvanceMode { MANUAL, AUTOMATIC }

	/** The track type of an entry that is a remote list to expand. */
	static final String TYPE_PLAYLIST = "playlist";

	/**
	 * Static, so every playlist's shuffle() draws from this one generator.
	 */
	private static Random random = new Random();

	public String id;
	public String title;
	public String folder;
	public String creator;
	public String info;
	public String annotation;
	public String image;
	public String itemTypeRegex;
	public String titleRegex;
	public String descriptionRegex;
	public String trackTypeRegex;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	/**
	 * The list order is the play order, and shuffle() permutes this list in place.
	 */
	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * Stays -1 until a track is chosen. setCurrentIndex stores any value without checking it, so
	 * readers go through isValidIndex.
	 */
	private int currentIndex = -1;

	/** Called before a playlist is handed to the service: starts a fresh shuffle sequence. */
	public static void reset() {
		random = new Random();
	}

	/** True when the arrays hold an entry of type "playlist" that names a file to fetch. */
	public static boolean isExpandable(Context context, int typesArrId, int filesArrId) {
		Resources r = context.getResources();
		String[] types = r.getStringArray(typesArrId);
		String[] files = r.getStringArray(filesArrId);
		// Stops at the shorter array, so a type with no matching file entry is never looked at.
		for (int i = 0; i < types.length && i < files.length; i++) {
			// An empty file name does not count. E.g. types {"download","playlist"} with files
			// {"a.mp3",""} gives false.
			if (TYPE_PLAYLIST.equals(types[i]) && files[i].length() > 0) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem itemAt(int index) {
		// An out-of-range index, including -1, gives null instead of throwing.
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String uriOf(int index) {
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return itemAt(currentIndex);
	}

	public boolean isCurrentItem(int index) {
		// False for -1, because -1 is never a valid index.
		return index == currentIndex && isValidIndex(index);
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// Compares with AudioItem.isSameTrack, and the first match wins when the list holds
			// duplicates.
			if (AudioItem.isSameTrack(items.get(i), item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// Items with a null uri never match, and a null argument matches nothing.
			if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/** The same tracks in the same order. */
	public boolean hasSameTracks(Playlist other) {
		// The lengths are compared first so that the loop below can index both lists.
		if (other == null || other.items.size() != items.size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!AudioItem.isSameTrack(items.get(i), other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** The same playlist (same id), whatever its tracks, order or current index. */
	public boolean isSameAs(Playlist other) {
		// Two playlists with null ids count as the same only when they are the same object.
		return other != null && (other == this || (id != null && id.equals(other.id)));
	}

	/**
	 * Moves to the next track and returns whether there is one to play. MANUAL always moves,
	 * wrapping at the end. AUTOMATIC honours repeatMode: ONE_TRACK stays, ALL_TRACKS wraps, and OFF
	 * returns false at the last track (the index stays there).
	 */
	public boolean next(AdvanceMode mode) {
		if (items.isEmpty()) {
			return false;
		}
		boolean automatic = mode == AdvanceMode.AUTOMATIC;
		// Needs a valid current track. With index -1, ONE_TRACK falls through and starts at 0.
		if (automatic && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		// E.g. with 3 items at index 2: AUTOMATIC with OFF returns false and stays at 2, and every
		// other case wraps to 0.
		if (currentIndex + 1 < items.size()) {
			currentIndex++;
			return true;
		}
		if (automatic && repeatMode == RepeatMode.OFF) {
			return false;
		}
		currentIndex = 0;
		return true;
	}

	/** Moves to the previous track, wrapping from the first to the last. */
	public void previous() {
		// From 0 or -1 it goes to size()-1, e.g. 2 with 3 items. On an empty list the index
		// becomes -1.
		currentIndex = currentIndex > 0 ? currentIndex - 1 : items.size() - 1;
	}

	/** Puts the items in random order; the current item stays current at its new index. */
	public void shuffle() {
		// Read before shuffling, because the old index means nothing afterwards.
		AudioItem current = getCurrentItem();
		Collections.shuffle(items, random);
		if (current != null) {
			// The item is found again with List.indexOf, which compares using equals.
			currentIndex = items.indexOf(current);
		}
	}

	/**
	 * Builds a Playlist from the four parallel resource arrays, fetching each "playlist" entry over
	 * HTTP and adding the tracks found in it. expand() runs on a worker thread; cancel() may be
	 * called from any other thread.
	 */
	public static class PlaylistExpander {
		/**
		 * PENDING until expand() starts and EXPANDING while it runs. It becomes DONE afterwards,
		 * whether the expansion finished, failed or was cancelled.
		 */
		private enum State { PENDING, EXPANDING, DONE }

		/** "<folder>/<id>", e.g. "Audio256629/playlist_737400_614192_256629". */
		public String key;
		public LoadMode loadMode;
		public ShuffleMode shuffleMode;
		public RepeatMode repeatMode;
		public String ownerClass;
		public String creator;
		public String info;
		public String annotation;
		public String image;
		public String itemTypeRegex;
		public String titleRegex;
		public String descriptionRegex;
		public String trackTypeRegex;

		private String id;
		private String title;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * volatile, like cancelled, so other threads see the worker's progress and the worker sees
		 * cancel().
		 */
		private volatile State state = State.PENDING;
		private volatile boolean cancelled;
		/**
		 * Set only by a failed fetch, and it makes build() return null.
		 */
		private boolean failed;

		/** The playlist is titled after the screen. */
		public PlaylistExpander(Context context) {
			// Other contexts leave the title null, and build() copies that null.
			if (context instanceof Activity) {
				title = String.valueOf(((Activity) context).getTitle());
			}
		}

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * Expands on the calling thread, so this blocks on the network when a "playlist" entry
		 * exists.
		 */
		public PlaylistExpander loadFromResources(Context context, int filesArrId, int titlesArrId, int descriptionsArrId, int typesArrId) {
			Resources r = context.getResources();
			return expand(r.getStringArray(filesArrId), r.getStringArray(titlesArrId),
					r.getStringArray(descriptionsArrId), r.getStringArray(typesArrId));
		}

		/**
		 * titles, descriptions and types must be at least as long as files, because every index of
		 * files is also read from the other three.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			state = State.EXPANDING;
			// Checked once per entry. A cancel keeps the items gathered so far, and build() still
			// returns them.
			for (int i = 0; i < files.length && !cancelled; i++) {
				if (!TYPE_PLAYLIST.equals(types[i])) {
					items.add(new AudioItem(files[i], types[i], titles[i], descriptions[i]));
					continue;
				}
				try {
					String text = fetch(files[i]);
					// With itemTypeRegex set, the fetched text is matched with the regexes.
					// Otherwise it is read as M3U.
					if (itemTypeRegex != null) {
						addMatches(text);
					} else {
						addM3u(text, titles[i], descriptions[i]);
					}
				} catch (IOException e) {
					e.printStackTrace();
					// The first failed fetch ends the expansion, and later entries are not added.
					failed = true;
					break;
				}
			}
			state = State.DONE;
			return this;
		}

		private String fetch(String url) throws IOException {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				StringBuilder text = new StringBuilder();
				String line;
				// A cancel stops reading and returns the lines read so far.
				while (!cancelled && (line = in.readLine()) != null) {
					text.append(line).append('\n');
				}
				in.close();
				return text.toString();
			} finally {
				connection.disconnect();
			}
		}

		/** M3U: each non-comment line that is a URL is a track; "#EXTINF:-1,Name" marks a stream named Name. */
		private void addM3u(String text, String title, String description) {
			// Holds the text after "#EXTINF:" until the next URL line uses it.
			String extinf = null;
			for (String line : text.split("\n")) {
				line = line.trim();
				if (line.startsWith("#EXTINF:")) {
					extinf = line.substring(8);
				} else if (line.startsWith("http://") || line.startsWith("https://")) {
					int comma = extinf == null ? -1 : extinf.indexOf(',');
					String type = extinf != null && extinf.startsWith("-1") ? "stream" : "download";
					items.add(new AudioItem(line, type, comma >= 0 ? extinf.substring(comma + 1).trim() : title, description));
					// Reset so that each EXTINF applies only to the URL right after it.
					extinf = null;
				}
			}
		}

		// Regex lists: each itemTypeRegex match is one item, its group(1) the uri; the title, description
		// and type are group(1) of the first titleRegex/descriptionRegex/trackTypeRegex match inside it (type defaults to "download").
		private void addMatches(String text) {
			// itemTypeRegex must have a capturing group, since group(1) of each match is used as
			// the uri.
			Matcher m = Pattern.compile(itemTypeRegex).matcher(text);
			while (!cancelled && m.find()) {
				String chunk = m.group();
				String type = firstGroup(trackTypeRegex, chunk);
				// The title and description are null when their regex is null or finds nothing in
				// the chunk.
				items.add(new AudioItem(m.group(1), type != null ? type : "download",
						firstGroup(titleRegex, chunk), firstGroup(descriptionRegex, chunk)));
			}
		}

		private static String firstGroup(String regex, String text) {
			if (regex == null) {
				return null;
			}
			// Compiled on every call, which is once per field per item.
			Matcher m = Pattern.compile(regex).matcher(text);
			return m.find() ? m.group(1) : null;
		}

		/** Null when fetching a "playlist" entry failed. */
		public Playlist build() {
			// Only a failed fetch gives null here. Cancellation alone does not.
			if (failed) {
				return null;
			}
			Playlist p = new Playlist();
			if (key != null) {
				int slash = key.indexOf('/');
				// E.g. "Audio256629/playlist_737400_614192_256629" gives the folder "Audio256629".
				// A key with no slash gives slash -1, the folder "" and the whole key as the id.
				p.folder = key.substring(0, Math.max(slash, 0));
				// The key replaces any id given to the constructor.
				id = key.substring(slash + 1);
			}
			p.id = id;
			p.title = title;
			p.creator = creator;
			p.info = info;
			p.annotation = annotation;
			p.image = image;
			p.itemTypeRegex = itemTypeRegex;
			p.titleRegex = titleRegex;
			p.descriptionRegex = descriptionRegex;
			p.trackTypeRegex = trackTypeRegex;
			p.items.addAll(items);
			// Null modes keep the Playlist defaults, which are OFF and SEQUENTIAL.
			if (repeatMode != null) {
				p.repeatMode = repeatMode;
			}
			if (shuffleMode != null) {
				p.shuffleMode = shuffleMode;
			}
			// The current index is still -1 here, so the shuffle only reorders the items.
			if (p.shuffleMode == ShuffleMode.SHUFFLE) {
				p.shuffle();
			}
			return p;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isPending() {
			// An expander that was cancelled before it started is not pending.
			return state == State.PENDING && !cancelled;
		}

		public boolean isExpanding() {
			return state == State.EXPANDING;
		}
	}

	/**
	 * Reads and writes a playlist as JSON in the app's files directory. timestamp is the time the
	 * file was saved (epoch ms). Setting state to CANCELLED from another thread stops a read.
	 */
	public static class PlaylistLoader {
		public enum LoaderState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

		/**
		 * volatile so that a CANCELLED set by another thread is seen by the read loop.
		 */
		public volatile LoaderState state = LoaderState.IDLE;
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Throws FileNotFoundException when the file is absent; a file that is not a playlist leaves isFailed() true. */
		public void loadFile(Context context, String filename) throws IOException {
			// Overwrites any earlier state, so a cancel set before this call has no effect.
			state = LoaderState.LOADING;
			StringBuilder text = new StringBuilder();
			// Opening happens before the try, so a missing file throws before anything is read.
			Reader in = new InputStreamReader(new FileInputStream(new File(context.getFilesDir(), filename)), "UTF-8");
			try {
				char[] buffer = new char[8192];
				int n;
				// The loop ends at end of file, when read returns -1, or when another thread sets
				// CANCELLED.
				while (state != LoaderState.CANCELLED && (n = in.read(buffer)) > 0) {
					text.append(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			// A cancelled read keeps the previous playlist and timestamp.
			if (state == LoaderState.CANCELLED) {
				return;
			}
			try {
				JSONObject json = new JSONObject(text.toString());
				Playlist p = new Playlist();
				// optString with a null fallback gives null for a missing key, which matches
				// saveFile leaving null fields out.
				p.id = json.optString("id", null);
				p.title = json.optString("title", null);
				p.folder = json.optString("folder", null);
				p.creator = json.optString("creator", null);
				p.info = json.optString("info", null);
				p.annotation = json.optString("annotation", null);
				p.image = json.optString("image", null);
				p.itemTypeRegex = json.optString("itemTypeRegex", null);
				p.titleRegex = json.optString("titleRegex", null);
				p.descriptionRegex = json.optString("descriptionRegex", null);
				p.trackTypeRegex = json.optString("trackTypeRegex", null);
				// "items", each item's "uri" and "timestamp" are required. A missing one throws
				// JSONException, which ends in FAILED with the playlist unchanged.
				JSONArray tracks = json.getJSONArray("items");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject t = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(t.getString("uri"), t.optString("type", null),
							t.optString("title", null), t.optString("description", null));
					item.artist = t.optString("artist", null);
					item.album = t.optString("album", null);
					item.year = t.optString("year", null);
					p.items.add(item);
				}
				timestamp = json.getLong("timestamp");
				// The playlist is replaced only after the whole file has parsed.
				playlist = p;
				state = LoaderState.DONE;
			} catch (JSONException e) {
				state = LoaderState.FAILED;
			}
		}

		public void saveFile(Context context, String filename) throws IOException {
			state = LoaderState.SAVING;
			// Needs a playlist, from the constructor or an earlier load. A null playlist throws
			// NullPointerException in the loop.
			Playlist p = playlist;
			try {
				JSONArray tracks = new JSONArray();
				for (AudioItem item : p.items) {
					// org.json's put with a null value removes the key, so null fields are left
					// out of the file.
					tracks.put(new JSONObject().put("uri", item.uri).put("type", item.type).put("title", item.title)
							.put("description", item.description).put("artist", item.artist).put("album", item.album)
							.put("year", item.year));
				}
				// Taken before the write, so the timestamp is also updated when the write then
				// fails.
				timestamp = System.currentTimeMillis();
				JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", p.id).put("title", p.title)
						.put("folder", p.folder).put("creator", p.creator).put("info", p.info)
						.put("annotation", p.annotation).put("image", p.image).put("itemTypeRegex", p.itemTypeRegex)
						.put("titleRegex", p.titleRegex).put("descriptionRegex", p.descriptionRegex)
						.put("trackTypeRegex", p.trackTypeRegex).put("items", tracks);
				// Replaces any existing file of that name. IOExceptions from opening or writing
				// propagate as they are.
				OutputStream out = new FileOutputStream(new File(context.getFilesDir(), filename));
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				state = LoaderState.DONE;
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				// Rethrown as IOException so that callers catch one exception type.
				throw new IOException(e);
			}
		}

		public Playlist createPlaylist(Context context) {
			// Returns the playlist given to the constructor or replaced by the last successful
			// load. It is null for the no-argument constructor until a load completes.
			return playlist;
		}

		public boolean isFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean isLoading() {
			return state == LoaderState.LOADING;
		}

		public boolean isSaving() {
			return state == LoaderState.SAVING;
		}
	}
}
