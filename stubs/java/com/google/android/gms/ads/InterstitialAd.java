// Stand-in for the com.google.android.gms interstitial ad: shows nothing, no network; a load is reported
// as loaded, and show() as opened and then closed, on the main thread. Part of stubs/.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private String adUnitId;
	private AdListener adListener;
	private boolean loaded;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest adRequest) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				loaded = true;
				if (adListener != null) {
					adListener.onAdLoaded();
				}
			}
		});
	}

	public void show() {
		if (!loaded) {
			return;
		}
		loaded = false;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (adListener != null) {
					adListener.onAdOpened();
					adListener.onAdClosed();
				}
			}
		});
	}
}
