/*
 * Reads theme attributes through one-element TypedArrays. Each call reads index 0, passes a
 * default for an unset attribute and recycles the array only after reading, because a recycled
 * array must not be read.
 */
package com.mivorio.dev614192.app737400;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

final class ThemeUtils {
	private ThemeUtils() {
	}

	/** The resource a theme attribute points at, 0 if the theme does not set it. */
	static int getThemeResource(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		int res = a.getResourceId(0, 0);
		a.recycle();
		return res;
	}

	static Context getThemeContext(Context context, int themeRes) {
		// The wrapper uses themeRes as its theme, so attributes read through it come from that
		// style.
		return new ContextThemeWrapper(context, themeRes);
	}

	static int getTextColor(Context context) {
		return getColor(context, android.R.attr.textColorPrimary);
	}

	/** The colour at the theme's disabled alpha, for inactive indicators. */
	static int getSecondaryColor(Context context, int color) {
		TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
		float alpha = a.getFloat(0, 0.5f);
		a.recycle();
		// Only alpha changes: with disabledAlpha at 0.5, which is also the default, an opaque 255
		// becomes round(127.5) = 128.
		return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
	}

	static int getColor(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		// 0, fully transparent, when the attribute is unset.
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}
}
