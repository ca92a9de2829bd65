/*
 * Stand-in for Google Maps' Polyline: remove() takes it off the map that holds it.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {
	private final PolylineOptions options;
	private final List<Polyline> map;

	public Polyline(PolylineOptions options, List<Polyline> map) {
		this.options = options;
		this.map = map;
	}

	public List<LatLng> getPoints() {
		return options.points;
	}

	public int getColor() {
		return options.color;
	}

	public void setColor(int color) {
		options.color = color;
	}

	public void remove() {
		map.remove(this);
	}
}
