/*
 * Gives the playlist screens one setup path. onCreate calls the subclass's layout hook, then
 * adopts the toolbar and turns on Up when the subclass asks. onPostCreate then hands the toolbar's
 * primary and text colours to the subclass. Up is resolved at run time by trying the subclass's
 * candidate parent class names against the manifest, and ParentReachability caches that answer per
 * key. Subclasses call onCreateOptionsMenu(MenuInflater, Menu, boolean) to tint their menu icons.
 */
package com.mivorio.dev614192.app737400;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the playlist screens: the subclass's setContentView() hook supplies the layout, and the
 * layout's R.id.toolbar becomes the action bar.
 */
public abstract class MivorioActivity extends AppCompatActivity {
	/**
	 * Null when the toolbar is disabled or the layout has no R.id.toolbar. The swatch and tint
	 * steps then do nothing.
	 */
	private Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before findViewById, which searches the layout that this hook sets.
		setContentView();
		if (isToolbarEnabled()) {
			toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				if (isParentReachable()) {
					// getSupportActionBar is not null here, because setSupportActionBar has just
					// been called.
					getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				}
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// After the subclass's onCreate, so the views its swatch hook colours exist.
		if (toolbar != null) {
			onToolbarSwatchReady(ThemeUtils.getColor(this, R.attr.colorPrimary), ThemeUtils.getTextColor(toolbar.getContext()));
		}
	}

	protected void setToolbarTitle(int stringRes) {
		setTitle(stringRes);
	}

	/**
	 * Called at the end of the subclass's onCreateOptionsMenu(Menu) once it has filled the menu;
	 * tintIcons colours the items' icons with the toolbar's text colour.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
		if (tintIcons && toolbar != null) {
			int color = ThemeUtils.getTextColor(toolbar.getContext());
			for (int i = 0; i < menu.size(); i++) {
				Drawable icon = menu.getItem(i).getIcon();
				if (icon != null) {
					// mutate() keeps the tint off other users of the same drawable.
					icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
				}
			}
		}
		// Always true, so the menu is shown.
		return true;
	}

	/** Up goes to the first class of getParentClassNamesArray() that the manifest declares. */
	@Override
	public Intent getSupportParentActivityIntent() {
		for (String name : getParentClassNamesArray()) {
			try {
				// Throws NameNotFoundException when the name is not a declared activity of this
				// package, and the loop then moves on to the next name.
				getPackageManager().getActivityInfo(new ComponentName(this, name), 0);
				return new Intent().setClassName(this, name);
			} catch (PackageManager.NameNotFoundException e) {
				// not part of this app
			}
		}
		// Null means no name matched, so there is no Up target.
		return null;
	}

	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isParentReachable();

	public abstract String[] getParentClassNamesArray();

	/** -1 means no colour. */
	protected abstract void onToolbarSwatchReady(int backgroundColor, int foregroundColor);

	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	// Analytics: there is no analytics service; the screens only name themselves.
	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	public static class ParentReachability {
		private final Map<String, Boolean> answers = new HashMap<String, Boolean>();

		/** Whether the activity has a declared parent to go up to; the answer is kept per key. */
		public boolean isReachable(Activity activity, String key) {
			// A false answer is cached too, so the manifest is checked at most once per key.
			Boolean reachable = answers.get(key);
			if (reachable == null) {
				// Activities that are not MivorioActivity subclasses are never reachable.
				reachable = activity instanceof MivorioActivity
						&& ((MivorioActivity) activity).getSupportParentActivityIntent() != null;
				answers.put(key, reachable);
			}
			return reachable;
		}
	}
}
