/*
 * Pairs a stream's url with its parsed statistics for LoadCallback.onTrackLoaded.
 */
package com.mivorio.dev614192.app737400;

/**
 * A stream URL with the statistics its server gave.
 */
final class TrackResult {

	final String url;
	final TaskResult stats;

	TrackResult(String url, TaskResult stats) {
		this.url = url;
		this.stats = stats;
	}
}
