/*
 * Helpers that step the app through Robolectric. startGeo has to run before any trace so location
 * lookups reach GeoServer. launch yields the main activity, search starts a trace from the options
 * menu, and awaitTrace advances the main looper until that trace has finished. menu and
 * shareIntent read private objects of the window and of the action bar library by reflection,
 * since neither exposes them.
 */
package com.fensalin.tracert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.fensalin.tracert.free.MainFree;
import com.fensalin.tracert.free.SplashFree;
import com.sun.net.httpserver.HttpServer;

import ipinfo.GeoServer;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Drives the app as its user does, for the tests and for Start.
 */
final class App {
	/**
	 * Set after the first start, so later calls return at once instead of opening another server.
	 */
	private static boolean geoStarted;

	private App() {
	}

	/** Starts the geolocation stand-in once and points Java's HTTP proxy settings at it. */
	static void startGeo() throws IOException {
		if (geoStarted)
			return;
		// Port 0 lets the system pick a free port. The table path is relative to the directory the
		// tests run from.
		HttpServer server = GeoServer.start(0, "stubs/ipinfo/ip-city.txt");
		// HttpURLConnection honours these for plain-HTTP URLs, so every location request, whatever
		// host it names, goes to this local port.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		geoStarted = true;
	}

	/** Starts the launcher activity and lets its splash hand over to the main screen. */
	static MainFree launch() {
		Context app = RuntimeEnvironment.getApplication();
		Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Confirms the manifest's launcher is the free edition's splash before starting it.
		assertEquals(SplashFree.class.getName(), start.getComponent().getClassName());
		SplashFree splash = Robolectric.buildActivity(SplashFree.class, start).setup().get();
		// Runs the delayed hand-over that Splash.onCreate posted. Idling for any shorter time
		// would leave the splash on screen.
		ShadowLooper.idleMainLooper(Splash.DELAY, TimeUnit.MILLISECONDS);
		assertTrue(splash.isFinishing());
		// Robolectric records started activities instead of opening them, so the main screen is
		// built here from the intent the splash sent.
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainFree.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(MainFree.class, next).setup().get();
	}

	/** The options menu as the window holds it. */
	static Menu menu(Activity activity) {
		// The window offers no public access to its options menu. The menu is read from the field
		// of the panel state that getPanelState returns.
		Object panel = ReflectionHelpers.callInstanceMethod(activity.getWindow(), "getPanelState",
				ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL),
				ClassParameter.from(boolean.class, false));
		return ReflectionHelpers.getField(panel, "menu");
	}

	/** Opens the search action, types the host and presses the search button. */
	static void search(Activity activity, String host) {
		MenuItem server = menu(activity).findItem(R.id.menuServer);
		// The host field and the search button belong to the item's action view, which expanding
		// the item shows.
		server.expandActionView();
		((EditText) server.getActionView().findViewById(R.id.editServer)).setText(host);
		server.getActionView().findViewById(R.id.btnSearch).performClick();
	}

	/** Waits until search shows again and no lookup of the trace still runs. */
	static void awaitTrace(Activity activity) throws InterruptedException {
		MenuItem server = menu(activity).findItem(R.id.menuServer);
		// A 60-second limit stops a trace that never ends from hanging the run.
		long end = System.currentTimeMillis() + 60000;
		while (!server.isVisible() || workerRunning()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the trace did not end");
			Thread.sleep(20);
			// Runs whatever was posted to the main looper since the last pass. This is how results
			// from other threads reach the activity.
			shadowOf(Looper.getMainLooper()).idle();
		}
		// One more pass runs anything posted after the loop's last check.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Scans every live thread's stack for a frame whose class name starts with Main$, meaning an
	 * inner or anonymous class of Main. One such frame on any thread counts as work still running.
	 */
	private static boolean workerRunning() {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement frame : stack)
				if (frame.getClassName().startsWith(Main.class.getName() + "$"))
					return true;
		return false;
	}

	/** Whether the window shows its indeterminate progress spinner. */
	static boolean spinning(View view) {
		// Recurses through the view tree and returns true at the first visible indeterminate
		// ProgressBar. Only the bar's own visibility is checked, not its parents'.
		if (view instanceof ProgressBar && ((ProgressBar) view).isIndeterminate())
			return view.getVisibility() == View.VISIBLE;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (spinning(((ViewGroup) view).getChildAt(i)))
					return true;
		return false;
	}

	/** The intent that the share action sends. */
	static Intent shareIntent() throws ClassNotFoundException {
		// ActivityChooserModel keeps its models by history file name. This looks up the one
		// registered under the share history file and returns the intent it was given.
		Object model = ReflectionHelpers.callStaticMethod(
				Class.forName("com.actionbarsherlock.widget.ActivityChooserModel"), "get",
				ClassParameter.from(Context.class, null),
				ClassParameter.from(String.class, "share_history.xml"));
		return ReflectionHelpers.callInstanceMethod(model, "getIntent");
	}
}
