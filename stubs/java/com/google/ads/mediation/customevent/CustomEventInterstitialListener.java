// Stand-in for the legacy ads mediation listener that a custom interstitial reports to. Part of stubs/.
package com.google.ads.mediation.customevent;

public interface CustomEventInterstitialListener {
	void onReceivedAd();

	void onFailedToReceiveAd();

	void onPresentScreen();

	void onDismissScreen();
}
