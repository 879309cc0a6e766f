/*
 * Loads the activity named by the system property "screen" (Audio256629 if unset) from this
 * package, opens it through ScreenHost, writes a PNG of it into target and prints the text it
 * shows. Native graphics mode makes the screenshot hold real rendered pixels at the configured
 * size and density.
 */
package com.mivorio.dev614192.app737400;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start: mvn -q test -Dtest=StartScreen -Dscreen=Audio256629 (or Audio256633, Audio256636)
 * opens the screen, writes target/<screen>.png and prints the text it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartScreen {
	@Test
	public void start() throws Exception {
		String screen = System.getProperty("screen", "Audio256629");
		// asSubclass fails with ClassCastException if the named class is not an Activity.
		Class<? extends Activity> c = Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class);
		ScreenHost host = new ScreenHost();
		try {
			Activity activity = host.open(c, 3000);
			File png = new File("target", screen + ".png");
			ScreenHost.screenshot(activity, png);
			System.out.println("Screenshot: " + png.getAbsolutePath());
			for (String text : ScreenHost.visibleText(activity)) {
				System.out.println(text);
			}
		} finally {
			// Closed even when open or screenshot throws.
			host.close();
		}
	}
}
