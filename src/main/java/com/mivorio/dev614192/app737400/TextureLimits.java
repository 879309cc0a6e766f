/*
 * Process-wide static fields; both read 0 until something writes a value.
 */
package com.mivorio.dev614192.app737400;

/** The largest bitmap a hardware canvas takes, written by MaxTextureSizeLinearLayout. */
final class TextureLimits {
	static int maxWidth;
	static int maxHeight;

	private TextureLimits() {
	}
}
