/*
 * Formats a playback position given in milliseconds; for example 65000 becomes "1:05", and a
 * negative value becomes "0:00".
 */
package com.mivorio.dev614192.app737400;

final class TimeFormatter {
	private TimeFormatter() {
	}

	/** Milliseconds as m:ss (minutes are not wrapped into hours). */
	static String format(int ms) {
		int seconds = Math.max(ms, 0) / 1000;
		int s = seconds % 60;
		return seconds / 60 + (s < 10 ? ":0" : ":") + s;
	}
}
