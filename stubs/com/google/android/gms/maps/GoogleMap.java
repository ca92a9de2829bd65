/*
 * Stand-in for Google Maps' GoogleMap: keeps the map type, the markers and polylines that are on
 * it and the last camera update, and takes the device's location from the LocationManager.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;

	private final Context context;
	private int mapType = MAP_TYPE_NORMAL;
	private boolean myLocationEnabled;
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private CameraUpdate camera;

	GoogleMap(Context context) {
		this.context = context;
	}

	public int getMapType() {
		return mapType;
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	/** The LocationManager's last known location while my-location is on, else null. */
	public Location getMyLocation() {
		// Null while my-location is off, where the real GoogleMap throws IllegalStateException.
		// Otherwise it returns the first provider's last known location.
		if (!myLocationEnabled)
			return null;
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : manager.getAllProviders()) {
			Location location = manager.getLastKnownLocation(provider);
			if (location != null)
				return location;
		}
		return null;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, markers);
		markers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options, polylines);
		polylines.add(polyline);
		return polyline;
	}

	public void animateCamera(CameraUpdate update) {
		// Only stores the update, whereas the real map moves its camera.
		camera = update;
	}

	public List<Marker> getMarkers() {
		return markers;
	}

	public List<Polyline> getPolylines() {
		return polylines;
	}

	public CameraUpdate getCamera() {
		return camera;
	}
}
