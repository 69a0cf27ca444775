// Stand-in for the com.ironsource.mobilcore callback told how an interstitial ended. Part of stubs/.
package com.ironsource.mobilcore;

public interface CallbackResponse {
	enum TYPE {
		INTERSTITIAL_BACK, INTERSTITIAL_NO_CONNECTION, INTERSTITIAL_QUIT
	}

	void onConfirmation(TYPE type);
}
