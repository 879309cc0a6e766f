/*
 * A plain mutable holder; each field stays null until a lookup sets it.
 */
package com.mivorio.dev614192.app737400;

/**
 * Details of a track for the info dialog.
 */
final class TrackInfo {
	String artist;
	String album;
	String year;
	String summary;
}
