// Stand-in for the ad service (banner, content and interstitial ads). It loads and shows no ad:
// the content-ad layout stays empty and every call returns at once.
package com.mivorio.dev614192.app737400;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {
	private AdLoader() {
	}

	/** The ad service would fill the content-ad layout; the stand-in leaves it empty. */
	public static void loadBanner(Activity activity, LinearLayout contentAdLayout) {
	}

	/** The ad service would reload its ads when a screen restarts. */
	public static void refreshAds() {
	}

	/** The ad service would prepare the next interstitial. */
	public static void afterInterstitial() {
	}
}
