/*
 * This edition's export action. It builds the whole KML document in memory from Main's getMarkers,
 * writes it in one go, and reports the path in a toast.
 */
package com.fensalin.tracert.free;

import android.widget.Toast;

import com.fensalin.tracert.Main;
import com.fensalin.tracert.R;
import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class MainFree extends Main {

	/**
	 * Writes the map's markers as KML placemarks to a file in the app's external files folder.
	 */
	@Override
	public void clickExport() {
		StringBuilder kml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>\n");
		for (Marker marker : getMarkers()) {
			// KML gives longitude before latitude, so a hop at latitude 40.4168, longitude -3.7038
			// is written as -3.7038,40.4168. A null snippet becomes an empty description.
			kml.append("<Placemark><name>").append(marker.getTitle())
					.append("</name><description>").append(marker.getSnippet() == null ? "" : marker.getSnippet())
					.append("</description><Point><coordinates>").append(marker.getPosition().longitude)
					.append(",").append(marker.getPosition().latitude)
					.append("</coordinates></Point></Placemark>\n");
		}
		kml.append("</Document></kml>\n");
		// The file name is fixed, so each export overwrites the previous tracert.kml.
		File file = new File(getExternalFilesDir(null), "tracert.kml");
		try {
			FileWriter out = new FileWriter(file);
			out.write(kml.toString());
			out.close();
			Toast.makeText(this, getString(R.string.exported, file.getPath()), Toast.LENGTH_LONG).show();
		} catch (IOException e) {
			// A failed write only prints the stack trace, and no toast is shown.
			e.printStackTrace();
		}
	}
}
