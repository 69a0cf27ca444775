// Stand-in for the ad server's banner view (see SASAdView). Part of stubs/.
package com.smartadserver.android.library;

import android.content.Context;

import com.smartadserver.android.library.ui.SASAdView;

public class SASBannerView extends SASAdView {
	public SASBannerView(Context context) {
		super(context);
	}
}
