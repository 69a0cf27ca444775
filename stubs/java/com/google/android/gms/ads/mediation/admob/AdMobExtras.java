// Stand-in for the com.google.android.gms ads targeting extras: a bundle holder. Part of stubs/.
package com.google.android.gms.ads.mediation.admob;

import android.os.Bundle;

public final class AdMobExtras {
	private final Bundle extras;

	public AdMobExtras(Bundle extras) {
		this.extras = extras;
	}
}
