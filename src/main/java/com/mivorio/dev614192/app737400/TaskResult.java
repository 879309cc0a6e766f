/*
 * Holds the six numbers and the title parsed from a statistics page in final fields, so an
 * instance never changes after construction. The shared empty instance has all zeros and an empty
 * title.
 */
package com.mivorio.dev614192.app737400;

/**
 * A stream's SHOUTcast statistics. empty() is one shared instance that callers compare by
 * identity to mean "no statistics".
 */
final class TaskResult {

	/**
	 * A parsed page with these same values is still a different instance, so it does not count as
	 * empty.
	 */
	private static final TaskResult EMPTY = new TaskResult(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	/** Non-zero means the stream is online. */
	final int serverStatus;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	final int bitrate;
	private final String currentSong;

	/** The arguments come in the order of the statistics page. */
	TaskResult(int currentListeners, int serverStatus, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String currentSong) {
		this.currentListeners = currentListeners;
		this.serverStatus = serverStatus;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.currentSong = currentSong;
	}

	static TaskResult empty() {
		return EMPTY;
	}

	String getCurrentSong() {
		return currentSong;
	}
}
