// Stand-in for the ad server's interstitial view (see SASAdView). Part of stubs/.
package com.smartadserver.android.library;

import android.content.Context;

import com.smartadserver.android.library.ui.SASAdView;

public class SASInterstitialView extends SASAdView {
	public SASInterstitialView(Context context) {
		super(context);
	}
}
