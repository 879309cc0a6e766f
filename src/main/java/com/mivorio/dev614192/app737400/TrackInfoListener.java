/*
 * A single-method callback that takes a TrackInfo, so a lambda can implement it.
 */
package com.mivorio.dev614192.app737400;

/**
 * Receives a track's details; null when none were found.
 */
interface TrackInfoListener {
	void onTrackInfo(TrackInfo trackInfo);
}
