package com.fensalin.tracert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fensalin.tracert.free.MainFree;
import com.fensalin.tracert.prefs.Preferences;
import com.fensalin.tracert.prefs.PreferencesHC;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		App.startGeo();
		// The tests write keys such as lineColor, satellite and theme here to set up a case, and
		// read them back to check what the preference screens stored.
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static GoogleMap map(MainFree main) {
		// The map fragment is found by Main's tag. getMap hands back the same GoogleMap each time,
		// so what a trace added is visible here.
		return ((SupportMapFragment) main.getSupportFragmentManager()
				.findFragmentByTag(Main.MapTracertFragment.TAG)).getMap();
	}

	private static MainFree traced() throws Exception {
		MainFree main = App.launch();
		App.search(main, "127.0.0.1");
		App.awaitTrace(main);
		return main;
	}

	@Test
	public void launchShowsListAndMapTabsInLightTheme() {
		MainFree main = App.launch();
		assertEquals(2, main.getSupportActionBar().getTabCount());
		assertEquals("List", main.getSupportActionBar().getTabAt(0).getText());
		assertEquals("Map", main.getSupportActionBar().getTabAt(1).getText());
		assertTrue(main.getSupportFragmentManager().findFragmentByTag(Main.MyListFragment.TAG).isVisible());
		assertFalse(main.getSupportFragmentManager().findFragmentByTag(Main.MapTracertFragment.TAG).isVisible());
		// With no theme key stored, the app starts in AppTheme_Light. A stored "1" selects
		// AppTheme, as the restart test shows.
		assertEquals(R.style.AppTheme_Light, main.getThemeResId());
	}

	@Test
	public void traceFillsTheListHopByHop() throws Exception {
		MainFree main = App.launch();
		App.search(main, "http://127.0.0.1/index.html");
		assertEquals("Tracert - http://127.0.0.1/index.html", main.getTitle().toString());
		// While a trace runs, the search item is hidden and the window's spinner turns. awaitTrace
		// relies on the item coming back.
		assertFalse(App.menu(main).findItem(R.id.menuServer).isVisible());
		assertTrue(App.spinning(main.getWindow().getDecorView()));
		App.awaitTrace(main);
		assertFalse(App.spinning(main.getWindow().getDecorView()));

		// 40.4168, -3.7038 is what GeoServer's table holds for the range covering 127.0.0.1.
		assertEquals(1, Main.items.size());
		Item hop = Main.items.get(0);
		assertEquals(40.4168, hop.getLat(), 0);
		assertEquals(-3.7038, hop.getLng(), 0);
		ListView list = (ListView) main.findViewById(android.R.id.list);
		// getView is called with no recycled view, so Adapter inflates a fresh row.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("1", ((TextView) row.findViewById(R.id.txtSalto)).getText().toString());
		assertEquals("127.0.0.1", ((TextView) row.findViewById(R.id.txtIp)).getText().toString());
		assertEquals("localhost", ((TextView) row.findViewById(R.id.txtHostname)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.txtPing)).getText().toString().endsWith(" ms"));

		// ping refuses the broadcast address: no hop answers, yet the trace ends after the last TTL.
		App.search(main, "255.255.255.255");
		App.awaitTrace(main);
		// 24 rows, one per TTL tried, show that the trace ran up to its last TTL without any
		// answer. The final row holds Main.IP_NULL instead of an address.
		assertEquals(24, Main.items.size());
		assertEquals(Main.IP_NULL, Main.items.get(23).getIp());

		// An error or unreadable reply from the location service leaves the hop unplaced.
		final String[] reply = new String[1];
		// A second server on a free port takes GeoServer's place as proxy for this part. It sends
		// reply[0] as the body of every response.
		HttpServer geo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		geo.createContext("/", exchange -> {
			// The header gets the string's length. This equals the byte count only because both
			// replies are plain ASCII.
			exchange.sendResponseHeaders(200, reply[0].length());
			exchange.getResponseBody().write(reply[0].getBytes());
			exchange.close();
		});
		geo.start();
		// The old port is kept so finally can restore it. Otherwise later tests in this JVM would
		// send lookups to a stopped server.
		String geoPort = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", String.valueOf(geo.getAddress().getPort()));
		try {
			// The first reply has an ERROR status. The second says OK but has '-' for latitude and
			// longitude. Neither may give the hop a position.
			for (String error : new String[] { "ERROR;Invalid API key.", "OK;;127.0.0.1;-;-;-;-;-;-;-;-" }) {
				reply[0] = error;
				App.search(main, "127.0.0.1");
				App.awaitTrace(main);
				assertNull(Main.items.get(0).getLat());
			}
		} finally {
			System.setProperty("http.proxyPort", geoPort);
			geo.stop(0);
		}
	}

	@Test
	public void unansweredHopShowsStarsAndNoPing() {
		// A hop given only its number, as one that got no reply would be.
		Item hop = new Item(RuntimeEnvironment.getApplication());
		hop.setSalto(3);
		// The resource argument does not matter here, because Adapter.getView inflates
		// R.layout.row itself. The null parent is accepted by inflate.
		View row = new Adapter(RuntimeEnvironment.getApplication(), R.layout.list,
				java.util.Collections.singletonList(hop)).getView(0, null, null);
		assertEquals("* * *", ((TextView) row.findViewById(R.id.txtIp)).getText().toString());
		assertEquals("", ((TextView) row.findViewById(R.id.txtPing)).getText().toString());
	}

	@Test
	public void emptyOrUnknownHostShowsInvalid() throws Exception {
		MainFree main = App.launch();
		// A blank host and a name under .invalid, which never resolves, must both end with the
		// toast and leave the title as it was.
		for (String host : new String[] { " ", "nohost.invalid" }) {
			// Reset so the assertion reads this host's toast, not one left over from the previous
			// host.
			ShadowToast.reset();
			App.search(main, host);
			App.awaitTrace(main);
			assertEquals("Invalid host", ShadowToast.getTextOfLatestToast());
			assertEquals("Tracert", main.getTitle().toString());
		}
	}

	@Test
	public void mapMarksDeviceAndHopsAndANewTraceReplacesThem() throws Exception {
		// The device sits at 41.39, 2.17. With the hop at 40.4168, -3.7038, the expected bounds
		// are southwest 40.4168, -3.7038 and northeast 41.39, 2.17.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(41.39);
		here.setLongitude(2.17);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(
				Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		// Stored as an int, as ColorListPreference writes it. The trace's polyline must take this
		// colour.
		prefs.edit().putInt("lineColor", Color.RED).commit();
		MainFree main = App.launch();
		GoogleMap map = map(main);
		// Two traces in a row. Finding exactly two markers and one polyline after the second shows
		// the first trace's ones were removed.
		for (int trace = 0; trace < 2; trace++) {
			App.search(main, "127.0.0.1");
			App.awaitTrace(main);
			assertEquals(2, map.getMarkers().size());
			// Marker 0 is the device with the home icon, and marker 1 is the single hop with the
			// finish icon.
			assertEquals(R.drawable.home, map.getMarkers().get(0).getIcon().resourceId);
			Marker hop = map.getMarkers().get(1);
			assertEquals(R.drawable.finish, hop.getIcon().resourceId);
			assertEquals(40.4168, hop.getPosition().latitude, 0);
			assertEquals(1, map.getPolylines().size());
			// The polyline has two points, from the device to the hop.
			assertEquals(2, map.getPolylines().get(0).getPoints().size());
			assertEquals(Color.RED, map.getPolylines().get(0).getColor());
			// getCamera returns the last update passed to animateCamera, so these are the bounds
			// the map was asked to fit.
			LatLngBounds bounds = map.getCamera().bounds;
			assertEquals(40.4168, bounds.southwest.latitude, 0);
			assertEquals(-3.7038, bounds.southwest.longitude, 0);
			assertEquals(41.39, bounds.northeast.latitude, 0);
			assertEquals(2.17, bounds.northeast.longitude, 0);
		}
	}

	@Test
	public void shareSendsTheHops() throws Exception {
		traced();
		Intent share = App.shareIntent();
		// The share text is the hop count, then each hop's toString on its own line. For one hop
		// that is "1 Hops\n" followed by the hop and a newline.
		assertEquals("1 Hops\n" + Main.items.get(0) + "\n", share.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Tracert", share.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void exportWritesTheMarkersAsKml() throws Exception {
		MainFree main = traced();
		// Runs the menu item as a tap would, which reaches the export that MainFree overrides.
		App.menu(main).performIdentifierAction(R.id.menuExport, 0);
		File kml = new File(main.getExternalFilesDir(null), "tracert.kml");
		// Longitude comes first: the hop at latitude 40.4168, longitude -3.7038 appears as
		// -3.7038,40.4168.
		assertTrue(new String(Files.readAllBytes(kml.toPath()), "UTF-8").contains("<Placemark><name>127.0.0.1</name>"
				+ "<description>localhost</description><Point><coordinates>-3.7038,40.4168</coordinates>"));
		assertEquals("Exported to " + kml.getPath(), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void preferencesShowTheThreeSettingsAndStoreTheColourAsInt() {
		MainFree main = App.launch();
		App.menu(main).performIdentifierAction(R.id.menuPrefs, 0);
		// Main opens the preferences for a result. The recorded intent is used here to build that
		// screen.
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		PreferencesHC hc = Robolectric.buildActivity(PreferencesHC.class, intent).setup().get();
		PreferenceFragment fragment = (PreferenceFragment) hc.getFragmentManager().getFragments().get(0);
		assertEquals(3, fragment.getPreferenceScreen().getPreferenceCount());
		// Black is already stored as an int, though no colour was chosen. getInt would throw
		// ClassCastException if the value had been stored as a string.
		assertEquals(Color.BLACK, prefs.getInt("lineColor", 0));
		((ListPreference) fragment.findPreference("lineColor")).setValue(String.valueOf(Color.RED));
		assertEquals(Color.RED, prefs.getInt("lineColor", 0));
		// The other preferences activity must list the same three settings.
		assertEquals(3, Robolectric.setupActivity(Preferences.class).getPreferenceScreen().getPreferenceCount());
	}

	@Test
	public void backFromPreferencesAppliesMapColourAndTheme() throws Exception {
		MainFree main = traced();
		App.menu(main).performIdentifierAction(R.id.menuPrefs, 0);
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		// Stored before the result arrives, as the preference screen would have done. theme is
		// kept as a string, unlike lineColor.
		prefs.edit().putBoolean("satellite", true).putInt("lineColor", Color.BLUE).putString("theme", "1").commit();
		// Delivering the result makes Main apply the map type and line colour at once and ask in a
		// dialog whether to restart.
		shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map(main).getMapType());
		assertEquals(Color.BLUE, map(main).getPolylines().get(0).getColor());
		AlertDialog restart = ShadowAlertDialog.getLatestAlertDialog();
		// The negative button closes the dialog, and the activity keeps running.
		restart.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(restart.isShowing());
		assertFalse(main.isFinishing());

		// A second result shows the dialog again. The positive button finishes the activity and
		// starts it anew with its own intent, which now builds with AppTheme.
		shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(main.isFinishing());
		Intent again = shadowOf(main).getNextStartedActivity();
		assertEquals(main.getIntent(), again);
		assertEquals(R.style.AppTheme, Robolectric.buildActivity(MainFree.class, again).setup().get().getThemeResId());
	}

	@Test
	public void infoShowsLegalOnlyWithLicenceText() {
		MainFree main = App.launch();
		// With no licence text available, the neutral button is hidden and Close is the only
		// button shown.
		App.menu(main).performIdentifierAction(R.id.menuInfo, 0);
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.textInfo), shadowOf(info).getMessage().toString());
		assertEquals("Close", info.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		assertEquals(View.GONE, info.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());

		// The info dialog reads the licence text from this resource URI. Supplying a stream for it
		// makes the neutral button show a second dialog with that text.
		shadowOf(main.getContentResolver()).registerInputStreamSupplier(
				Uri.parse("android.resource://com.google.android.gms/raw/oss_notice"),
				() -> new ByteArrayInputStream("Licence text".getBytes()));
		App.menu(main).performIdentifierAction(R.id.menuInfo, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("Licence text", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
