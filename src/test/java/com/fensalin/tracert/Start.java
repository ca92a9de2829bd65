/*
 * A single test that reuses App's helpers for a manual run and prints what it finds instead of
 * asserting. Without -Dserver it traces 127.0.0.1.
 */
package com.fensalin.tracert;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fensalin.tracert.free.MainFree;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the app in Robolectric as its user does: the splash hands over to the main screen, the
 * search action traces the host given as -Dserver, and the title, the list's rows and the share
 * text are printed. Run with: mvn -q test -Dtest=Start -Dserver=HOST
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() throws Exception {
		App.startGeo();
		MainFree main = App.launch();
		App.search(main, System.getProperty("server", "127.0.0.1"));
		App.awaitTrace(main);
		System.out.println(main.getTitle());
		ListView list = (ListView) main.findViewById(android.R.id.list);
		// Rows come from the adapter rather than from the ListView's children, so every hop prints
		// even when only some fit on screen.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			StringBuilder line = new StringBuilder();
			for (int id : new int[] { R.id.txtSalto, R.id.txtIp, R.id.txtHostname, R.id.txtPing })
				line.append(((TextView) row.findViewById(id)).getText()).append('\t');
			System.out.println(line.toString().trim());
		}
		// Read from the share action's model, the same way the tests read it.
		System.out.println(App.shareIntent().getStringExtra(Intent.EXTRA_TEXT));
	}
}
