/*
 * Tests the pieces under the screens: time formatting and track labels, parent reachability in
 * MivorioActivity, the toolbar and empty ad area, the custom views' layout attributes, and the
 * interstitial helpers. Child lets a test choose the parent class names before building a screen.
 * Its static field must be set before each build, because the screen reads it then. Each test gets
 * a freshly bound AudioService through ScreenMenusTest.bindServices, so the screens can connect to
 * a player.
 */
package com.mivorio.dev614192.app737400;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** The custom views, the ads stand-in, the base activity and the rules under them. */
@RunWith(RobolectricTestRunner.class)
public class ScreenPartsTest {
	private static final String P = "com.mivorio.dev614192.app737400.";
	private AudioService player;

	/** A screen whose parent classes the test chooses. */
	public static class Child extends Audio256633 {
		/**
		 * Static so it can be set before Robolectric creates the activity. It keeps its value
		 * across tests in the same class loader.
		 */
		static String[] parents = {};

		@Override
		public String[] getParentClassNamesArray() {
			return parents;
		}
	}

	@Before
	public void bindServices() {
		player = ScreenMenusTest.bindServices(); // the binder holds the service weakly
	}

	@Test
	public void timeFormatAndLabels() {
		// Durations are truncated, not rounded: 999 ms gives 0:00. Minutes do not roll over into
		// hours: 3725000 ms is 62 minutes and 5 seconds, so 62:05.
		assertEquals("0:00", TimeFormatter.format(999));
		assertEquals("1:01", TimeFormatter.format(61000));
		assertEquals("10:00", TimeFormatter.format(600000));
		assertEquals("62:05", TimeFormatter.format(3725000));
		Context c = RuntimeEnvironment.getApplication();
		String[] labels = c.getResources().getStringArray(R.array.track_labels);
		// getLabelIndex is called 20 times, and each index it returns must be valid for the
		// track_labels array.
		for (int n = 0; n < 20; n++) {
			int i = TrackLabelHelper.getLabelIndex(c);
			assertEquals(labels[i], TrackLabelHelper.getLabel(c, i));
		}
		// An index of -1 falls back to the first label.
		assertEquals(labels[0], TrackLabelHelper.getLabel(c, -1));
	}

	@Test
	public void parentIsReachableOnlyWhenTheManifestDeclaresIt() {
		// The first name is no class at all; the second is a real screen, so a parent can be
		// reached.
		Child.parents = new String[] { "com.example.Gone", P + "Audio256629" };
		Child child = Robolectric.buildActivity(Child.class).setup().get();
		MivorioActivity.ParentReachability reachability = new MivorioActivity.ParentReachability();
		assertTrue(reachability.isReachable(child, "material"));
		assertEquals(P + "Audio256629", child.getSupportParentActivityIntent().getComponent().getClassName());
		Child.parents = new String[] { "com.example.Gone" };
		// A new ParentReachability sees only the missing class and answers false. The first one
		// keeps its earlier answer for "material" even though the parents changed.
		assertFalse(new MivorioActivity.ParentReachability().isReachable(child, "material"));
		assertTrue(reachability.isReachable(child, "material")); // kept per key
		// getSupportParentActivityIntent reads the current parents each time, so it now finds
		// none.
		assertNull(child.getSupportParentActivityIntent());
		assertFalse(reachability.isReachable(new Activity(), "other"));
	}

	@Test
	public void screensOpenWithToolbarTitleNoUpAndAnEmptyAdArea() {
		for (Class<? extends MivorioActivity> cls : Arrays.asList(Audio256629.class, Audio256633.class)) {
			MivorioActivity a = Robolectric.buildActivity(cls).setup().get();
			assertFalse(a.isParentReachable()); // activity_000_classes names no parent
			// Only the home-as-up bit is masked out and checked.
			assertEquals(0, a.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
			assertEquals(a.getString(cls == Audio256629.class ? R.string.Audio256629_activity_title : R.string.Audio256633_activity_title),
					a.getSupportActionBar().getTitle().toString());
			assertEquals(0, ((ViewGroup) a.findViewById(R.id.contentAdLayout)).getChildCount());
		}
	}

	@Test
	public void customViewsCarryTheirLayoutAttributes() {
		Activity a = Robolectric.buildActivity(Audio256633.class).setup().get();
		ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(root instanceof MaxTextureSizeLinearLayout);
		SlidingPanel panel = (SlidingPanel) a.findViewById(R.id.music_controls);
		// 300 is the duration the layout gives the panel.
		assertEquals(300, (int) (Integer) ReflectionHelpers.getField(panel, "duration"));
		assertTrue(ReflectionHelpers.getField(panel, "fadeAnimation") != null);
		View note = ((ViewGroup) panel.getChildAt(0)).getChildAt(0);
		assertTrue(note instanceof TintableImageView);
		int accent = ContextCompat.getColor(a, R.color.accent);
		assertEquals(new PorterDuffColorFilter(accent, PorterDuff.Mode.SRC_IN), ((TintableImageView) note).getColorFilter());
		// One draw on a small bitmap is enough for the root to read its limits.
		root.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
		assertTrue(root.willNotDraw()); // the limits are read on the first draw only
	}

	@Test
	public void interstitialStandInRunsTheActionAtOnceAndTheReceiverKeepsTheFirstPausedItem() {
		final int[] runs = { 0 };
		assertFalse(new AdInterstitialHelper().show(Robolectric.buildActivity(Activity.class).setup().get(), new Runnable() {
			@Override
			public void run() {
				runs[0]++;
			}
		}));
		assertEquals(1, runs[0]);

		Context c = RuntimeEnvironment.getApplication();
		// Set before the broadcasts so the receiver keeps a paused item.
		InterstitialHelperBase.awaitingItem = true;
		InterstitialHelperBase.registerStateReceiver(c);
		// Registered twice but unregistered once, yet the end check finds no receivers left, so a
		// second registration adds none.
		InterstitialHelperBase.registerStateReceiver(c);
		for (String title : new String[] { "first", "second" }) {
			c.sendBroadcast(new Intent(P + "broadcast.STATE_CHANGED").putExtra(P + "extra.STATE", "Paused")
					.putExtra(P + "extra.CURRENT_ITEM", new AudioItem("http://127.0.0.1/" + title, "download", title, "")));
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The second Paused broadcast does not replace the item kept from the first.
		assertEquals("first", InterstitialHelperBase.currentItem.title);
		InterstitialHelperBase.unregisterStateReceiver(c);
		assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
	}
}
