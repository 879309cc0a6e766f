/*
 * Stands in, under Robolectric, for what a device would supply to a screen. The constructor does
 * four things: it gives every media source a 95-second duration, starts a loopback server for
 * LISTS, and routes *.invalid hosts to that server through the JVM-wide ProxySelector. It also
 * binds AudioService and AudioCacheService. open() builds a screen, then repeatedly hands each
 * started-service intent to a ServiceController and runs the main looper until the settle time
 * ends. close() must be called afterwards to restore the previous selector and stop the server.
 * screenshot() and visibleText() read back what the opened screen shows.
 */
package com.mivorio.dev614192.app737400;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part around a screen under Robolectric, which itself runs no services and has no media:
 * media info for every data source, the services the screen starts or binds (created through
 * Robolectric's ServiceController as Android would), and a 127.0.0.1 server standing in for the
 * made-up *.invalid hosts of the playlist arrays (reached through a ProxySelector).
 */
class ScreenHost {
	/** The remote lists the screens expand, by path: Audio256629's M3U and Audio256636's item list. */
	static final Map<String, String> LISTS = new HashMap<>();
	static {
		LISTS.put("/morning.m3u", "#EXTM3U\n#EXTINF:95,Sunrise\nhttp://media.invalid/audio/sunrise.mp3\n"
				+ "#EXTINF:-1,Dawn Radio\nhttp://radio.invalid:8000/dawn\n");
		LISTS.put("/audio256636.xml", "<list><item><url>http://media.invalid/audio/dusk.mp3</url><title>Dusk</title>"
				+ "<description>Crickets at dusk</description><type>download</type></item></list>");
	}

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Keyed by class name, so open() sends start commands to the same instance that bind()
	 * created.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private HttpServer server;
	private ProxySelector oldSelector;
	/** The last screen opened, for its lifecycle steps. */
	ActivityController<? extends Activity> controller;

	ScreenHost() throws IOException {
		// Every data source reports 95000 ms, whatever its URI.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(95000, 0));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String list = LISTS.get(exchange.getRequestURI().getPath());
			byte[] body = list == null ? new byte[0] : list.getBytes("UTF-8");
			// Unknown paths get a 404 with length -1, which HttpServer sends without a body. Known
			// lists get their exact byte length.
			exchange.sendResponseHeaders(list == null ? 404 : 200, list == null ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// As an HTTP proxy, the server receives requests for *.invalid hosts with the full URI.
		// getPath() still yields the path used to look up LISTS.
		final Proxy proxy = new Proxy(Proxy.Type.HTTP, server.getAddress());
		// The default selector is JVM-wide, so it is saved here for close() to restore; otherwise
		// later tests would keep the proxy.
		oldSelector = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				String host = uri.getHost();
				// Other hosts, including this loopback server itself, connect directly.
				return Collections.singletonList(host != null && host.endsWith(".invalid") ? proxy : Proxy.NO_PROXY);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
		ShadowApplication shadowApp = shadowOf(app);
		IBinder player = bind(AudioService.class);
		// AudioService is matched by component name, while the cache service below is matched by
		// its exact intent.
		shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player);
		Intent cache = new Intent(app, AudioCacheService.class);
		shadowApp.setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(), bind(AudioCacheService.class));
	}

	void close() {
		ProxySelector.setDefault(oldSelector);
		server.stop(0);
	}

	private IBinder bind(Class<? extends Service> c) {
		Intent i = new Intent(app, c);
		// create() runs onCreate, so the binder returned below comes from a fully created service.
		ServiceController<? extends Service> controller = Robolectric.buildService(c, i).create();
		services.put(c.getName(), controller);
		return controller.get().onBind(i);
	}

	/** Opens the screen and lets its services, tasks and broadcasts run for settleMs. */
	<T extends Activity> T open(Class<T> screen, long settleMs) throws Exception {
		// setup() takes the activity through create, start and resume until it is visible.
		ActivityController<T> opened = Robolectric.buildActivity(screen).setup();
		controller = opened;
		T activity = opened.get();
		long end = System.currentTimeMillis() + settleMs;
		// Each delivered start gets the next id, as Android numbers start requests.
		int startId = 1;
		while (System.currentTimeMillis() < end) {
			Intent i;
			while ((i = shadowOf(app).getNextStartedService()) != null) {
				// Robolectric lists bindService intents with the started ones: the bind intents have
				// no action (AudioCacheService) or audio.action.START (AudioService).
				String name = i.getComponent().getClassName();
				if (i.getAction() == null ? name.equals(AudioCacheService.class.getName()) : i.getAction().endsWith(".audio.action.START")) {
					continue;
				}
				// A service started without an earlier bind is created once and then reused for
				// its later starts.
				ServiceController<? extends Service> c = services.get(name);
				if (c == null) {
					c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create();
					services.put(name, c);
				}
				c.withIntent(i).startCommand(0, startId++);
			}
			// Runs the main-thread work that was posted. The short sleep gives background threads,
			// such as list downloads from the server, time to post more.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return activity;
	}

	static void screenshot(Activity activity, File file) throws IOException {
		View decor = activity.getWindow().getDecorView();
		// The bitmap matches the decor's laid-out size, so the screen must have been laid out
		// before this is called.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** The text of every shown TextView (toolbar title, rows, controls), then the toolbar's menu titles. */
	static List<String> visibleText(Activity activity) {
		List<String> texts = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), texts);
		// Assumes every screen has a Toolbar with the id toolbar; otherwise the cast or getMenu()
		// fails.
		Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
		Menu menu = toolbar.getMenu();
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).isVisible()) {
				texts.add("menu: " + menu.getItem(i).getTitle());
			}
		}
		return texts;
	}

	private static void collect(View v, List<String> texts) {
		// A view that is not shown hides its whole subtree, so its children are never visited.
		if (!v.isShown()) {
			return;
		}
		// TextViews with empty text are left out of the result.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			texts.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), texts);
			}
		}
	}
}
