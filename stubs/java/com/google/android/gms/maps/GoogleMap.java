// Stand-in for the com.google.android.gms map: draws nothing, but keeps its markers, camera and listeners.
// Part of stubs/.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {
	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private int markersAdded;
	private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0);
	private OnCameraChangeListener onCameraChangeListener;
	private InfoWindowAdapter infoWindowAdapter;

	GoogleMap() {
	}

	/** Moves at once and reports the new position to the camera listener. */
	public void moveCamera(CameraUpdate update) {
		cameraPosition = update.applyTo(cameraPosition);
		if (onCameraChangeListener != null) {
			onCameraChangeListener.onCameraChange(cameraPosition);
		}
	}

	/** Nothing is drawn, so there is nothing to animate: the camera moves at once. */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		onCameraChangeListener = listener;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void clear() {
		markers.clear();
	}

	/** Ids are never reused, also after clear(). */
	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker("m" + markersAdded++);
		markers.add(marker);
		return marker;
	}

	/** The markers now on the map, oldest first; nothing draws them, so this is how they are seen. */
	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(new ArrayList<Marker>(markers));
	}
}
