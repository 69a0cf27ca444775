// Stand-in for the com.google.android.gms maps camera move: a new target and/or zoom. Part of stubs/.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
	/** Null keeps the current target. */
	private final LatLng target;
	/** NaN keeps the current zoom. */
	private final float zoom;

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	CameraPosition applyTo(CameraPosition position) {
		return new CameraPosition(target != null ? target : position.target, Float.isNaN(zoom) ? position.zoom : zoom);
	}
}
