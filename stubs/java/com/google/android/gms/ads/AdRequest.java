// Stand-in for the com.google.android.gms ad request: no network, so the extras it is given are not sent.
// Part of stubs/.
package com.google.android.gms.ads;

import com.google.android.gms.ads.mediation.admob.AdMobExtras;

public final class AdRequest {
	private AdRequest() {
	}

	public static final class Builder {
		public Builder addNetworkExtras(AdMobExtras networkExtras) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
