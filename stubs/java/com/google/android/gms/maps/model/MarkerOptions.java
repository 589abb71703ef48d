package com.google.android.gms.maps.model;

/** Stand-in for Google Maps' MarkerOptions: position and title of a marker to add. */
public class MarkerOptions {
	LatLng position;
	String title;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		return this;
	}
}
