// Stand-in for the com.google.android.gms location listener interface. Part of stubs/.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
