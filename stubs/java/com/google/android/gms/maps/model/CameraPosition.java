// Stand-in for the com.google.android.gms maps camera position: target and zoom. Part of stubs/.
package com.google.android.gms.maps.model;

public final class CameraPosition {
	public final LatLng target;
	public final float zoom;

	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	/** Builds a position; the zoom stays 0 unless set. */
	public static final class Builder {
		private LatLng target;
		private float zoom;

		public Builder target(LatLng target) {
			this.target = target;
			return this;
		}

		public CameraPosition build() {
			return new CameraPosition(target, zoom);
		}
	}
}
