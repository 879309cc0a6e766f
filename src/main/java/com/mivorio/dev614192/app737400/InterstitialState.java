/*
 * Plain int constants for the four interstitial states, from IDLE (0) to SHOWING (3). The class
 * cannot be instantiated.
 */
package com.mivorio.dev614192.app737400;

/** States an interstitial reports through InterstitialHelperBase.getState(). */
final class InterstitialState {
	static final int IDLE = 0;
	static final int LOADING = 1;
	static final int READY = 2;
	static final int SHOWING = 3;

	private InterstitialState() {
	}
}
