// Stand-in for the com.google.android.gms maps marker: known by the id its map gave it. Part of stubs/.
package com.google.android.gms.maps.model;

public final class Marker {
	private final String id;

	public Marker(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
