package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Maps' GoogleMap: keeps markers, camera and listeners, draws nothing.
 * getMarkers, clickMarker and clickInfoWindow are stand-in hooks that play a user's taps.
 */
public class GoogleMap {
	private final List<Marker> markers = new ArrayList<Marker>();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
	private Marker infoWindowMarker;
	private InfoWindowAdapter infoWindowAdapter;
	private OnInfoWindowClickListener onInfoWindowClickListener;
	private OnMapClickListener onMapClickListener;
	private OnMarkerClickListener onMarkerClickListener;

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		markers.add(marker);
		return marker;
	}

	public void clear() {
		markers.clear();
		infoWindowMarker = null;
	}

	public void animateCamera(CameraUpdate update) {
		camera = new CameraPosition(update.target, Float.isNaN(update.zoom) ? camera.zoom : update.zoom);
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		onMapClickListener = listener;
	}

	// The map "finishes rendering" on the next pass of the main looper.
	public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.onMapLoaded();
			}
		});
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	/** Called by Marker: shows its info window (null hides it), built by the adapter as the real map does. */
	public void showInfoWindow(Marker marker) {
		infoWindowMarker = marker;
		if (marker != null && infoWindowAdapter != null && infoWindowAdapter.getInfoWindow(marker) == null)
			infoWindowAdapter.getInfoContents(marker);
	}

	public Marker getInfoWindowMarker() {
		return infoWindowMarker;
	}

	/** Stand-in hook: the markers on the map, in the order added. */
	public List<Marker> getMarkers() {
		return markers;
	}

	/** Stand-in hook: a tap on a marker; unless the listener consumes it, the camera centres on it and its info window opens. */
	public void clickMarker(Marker marker) {
		if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker)) {
			camera = new CameraPosition(marker.getPosition(), camera.zoom);
			marker.showInfoWindow();
		}
	}

	/** Stand-in hook: a tap on the open info window of a marker. */
	public void clickInfoWindow(Marker marker) {
		if (marker.isInfoWindowShown() && onInfoWindowClickListener != null)
			onInfoWindowClickListener.onInfoWindowClick(marker);
	}
}
