// Stand-in for the com.google.android.gms banner ad view: an empty view of the ad's size, no network;
// every load is reported as loaded on the main thread. Part of stubs/.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
	private String adUnitId;
	private AdListener adListener;
	private boolean destroyed;

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdSize(AdSize adSize) {
		float density = getResources().getDisplayMetrics().density;
		setMinimumWidth((int) (adSize.width * density));
		setMinimumHeight((int) (adSize.height * density));
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest adRequest) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!destroyed && adListener != null) {
					adListener.onAdLoaded();
				}
			}
		});
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
		destroyed = true;
	}
}
