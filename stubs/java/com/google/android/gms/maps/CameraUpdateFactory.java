// Stand-in for the com.google.android.gms maps camera move factory. Part of stubs/.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
	private CameraUpdateFactory() {
	}

	/**
	 * Zoom is not clamped here, unlike the real map's zoom range.
	 */
	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(latLng, zoom);
	}

	public static CameraUpdate zoomTo(float zoom) {
		return new CameraUpdate(null, zoom);
	}

	public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
		return new CameraUpdate(cameraPosition.target, cameraPosition.zoom);
	}
}
