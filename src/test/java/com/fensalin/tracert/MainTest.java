package com.fensalin.tracert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.fensalin.tracert.free.MainFree;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Before
	public void setUp() throws Exception {
		App.startGeo();
	}

	@Test
	public void launchShowsListAndMapTabsInLightTheme() {
		MainFree main = App.launch();
		assertEquals(2, main.getSupportActionBar().getTabCount());
		assertEquals("List", main.getSupportActionBar().getTabAt(0).getText());
		assertEquals("Map", main.getSupportActionBar().getTabAt(1).getText());
		assertTrue(main.getSupportFragmentManager().findFragmentByTag(Main.MyListFragment.TAG).isVisible());
		assertFalse(main.getSupportFragmentManager().findFragmentByTag(Main.MapTracertFragment.TAG).isVisible());
		assertEquals(R.style.AppTheme_Light, main.getThemeResId());
	}

	@Test
	public void traceFillsTheListHopByHop() throws Exception {
		MainFree main = App.launch();
		App.search(main, "http://127.0.0.1/index.html");
		assertEquals("Tracert - http://127.0.0.1/index.html", main.getTitle().toString());
		assertFalse(App.menu(main).findItem(R.id.menuServer).isVisible());
		assertTrue(App.spinning(main.getWindow().getDecorView()));
		App.awaitTrace(main);
		assertFalse(App.spinning(main.getWindow().getDecorView()));

		assertEquals(1, Main.items.size());
		Item hop = Main.items.get(0);
		assertEquals(40.4168, hop.getLat(), 0);
		assertEquals(-3.7038, hop.getLng(), 0);
		ListView list = (ListView) main.findViewById(android.R.id.list);
		android.view.View row = list.getAdapter().getView(0, null, list);
		assertEquals("1", ((TextView) row.findViewById(R.id.txtSalto)).getText().toString());
		assertEquals("127.0.0.1", ((TextView) row.findViewById(R.id.txtIp)).getText().toString());
		assertEquals("localhost", ((TextView) row.findViewById(R.id.txtHostname)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.txtPing)).getText().toString().endsWith(" ms"));
	}

	@Test
	public void emptyOrUnknownHostShowsInvalid() throws Exception {
		MainFree main = App.launch();
		for (String host : new String[] { " ", "nohost.invalid" }) {
			ShadowToast.reset();
			App.search(main, host);
			App.awaitTrace(main);
			assertEquals("Invalid host", ShadowToast.getTextOfLatestToast());
			assertEquals("Tracert", main.getTitle().toString());
		}
	}
}
