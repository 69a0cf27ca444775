// Stand-in for the com.revmob ads listener: every event is optional. Part of stubs/.
package com.revmob;

public abstract class RevMobAdsListener {
	public void onRevMobSessionIsStarted() {
	}

	public void onRevMobSessionNotStarted(String message) {
	}

	public void onRevMobAdDisplayed() {
	}

	public void onRevMobAdReceived() {
	}

	public void onRevMobAdNotReceived(String message) {
	}

	public void onRevMobAdDismissed() {
	}

	public void onRevMobAdClicked() {
	}
}
