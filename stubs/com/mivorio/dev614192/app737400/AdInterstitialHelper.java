// Stand-in for the ad service's interstitial: there is never an ad, so it stays IDLE and
// InterstitialHelperBase.show() runs the action at once.
package com.mivorio.dev614192.app737400;

import android.app.Activity;

public class AdInterstitialHelper extends InterstitialHelperBase {
	@Override
	protected boolean isReady(Activity activity) {
		return false;
	}

	@Override
	protected boolean isLoaded() {
		return false;
	}

	@Override
	protected int getState() {
		return InterstitialState.IDLE;
	}

	@Override
	protected boolean canShowFor(Activity activity) {
		return false;
	}

	@Override
	protected void load() {
	}
}
