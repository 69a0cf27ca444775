// Stand-in for the com.google.android.gms fused location API: the device's last known location from
// LocationManager. Part of stubs/.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class LocationServices {
	public static final Api API = new Api();
	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

	private LocationServices() {
	}

	public static final class FusedLocationProviderApi {
		private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER,
				LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER };

		private FusedLocationProviderApi() {
		}

		/** The last fix of the first provider that has one (gps, network, passive); null when none has. */
		public Location getLastLocation(GoogleApiClient client) {
			LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
			if (manager == null) {
				return null;
			}
			for (String provider : PROVIDERS) {
				try {
					Location location = manager.getLastKnownLocation(provider);
					if (location != null) {
						return location;
					}
				} catch (SecurityException | IllegalArgumentException e) {
					// No permission for this provider, or no such provider: try the next one.
				}
			}
			return null;
		}
	}
}
