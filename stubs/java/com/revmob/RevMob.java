// Stand-in for the com.revmob ads client: no network, shows nothing; each ad is reported received and
// displayed (a full-screen one also dismissed) on the main thread. Part of stubs/.
package com.revmob;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.revmob.ads.banner.RevMobBanner;

public class RevMob {
	private static RevMob session;

	private final Handler handler = new Handler(Looper.getMainLooper());

	private RevMob() {
	}

	public static synchronized RevMob start(Activity activity) {
		if (session == null) {
			session = new RevMob();
		}
		return session;
	}

	public void showFullscreen(Activity activity, String placementId, RevMobAdsListener listener) {
		report(listener, true);
	}

	public RevMobBanner createBanner(Activity activity, String placementId, RevMobAdsListener listener) {
		RevMobBanner banner = new RevMobBanner(activity);
		report(listener, false);
		return banner;
	}

	private void report(final RevMobAdsListener listener, final boolean dismiss) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onRevMobAdReceived();
					listener.onRevMobAdDisplayed();
					if (dismiss) {
						listener.onRevMobAdDismissed();
					}
				}
			}
		});
	}
}
