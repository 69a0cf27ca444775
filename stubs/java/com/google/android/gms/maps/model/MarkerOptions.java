// Stand-in for the com.google.android.gms maps marker options. Part of stubs/.
package com.google.android.gms.maps.model;

/**
 * The stub GoogleMap.addMarker never reads these values, unlike the real map.
 */
public final class MarkerOptions {
	private String title;
	private String snippet;
	private LatLng position;
	private BitmapDescriptor icon;

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}
}
