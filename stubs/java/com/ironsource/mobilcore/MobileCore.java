// Stand-in for the com.ironsource.mobilcore ads client: no network, shows nothing. The interstitial is ready
// once init names it; showing it reports it closed with back, on the main thread. Part of stubs/.
package com.ironsource.mobilcore;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;

public final class MobileCore {
	public enum LOG_TYPE {
		PRODUCTION
	}

	public enum AD_UNITS {
		INTERSTITIAL
	}

	private static boolean interstitialReady;
	private static String mediationParams;
	private static AdUnitEventListener adUnitEventListener;

	private MobileCore() {
	}

	public static void init(Context context, String devHash, LOG_TYPE logType, AD_UNITS... adUnits) {
		interstitialReady = Arrays.asList(adUnits).contains(AD_UNITS.INTERSTITIAL);
	}

	/** Not public: the mediation plug-in reaches it by reflection. */
	private static void setMediationParams(String params) {
		mediationParams = params;
	}

	/** The interstitial is ready from init on, so no ready event is ever sent. */
	public static void setAdUnitEventListener(AdUnitEventListener listener) {
		adUnitEventListener = listener;
	}

	public static boolean isInterstitialReady() {
		return interstitialReady;
	}

	public static void showInterstitial(Activity activity, final CallbackResponse callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.onConfirmation(CallbackResponse.TYPE.INTERSTITIAL_BACK);
				}
			}
		});
	}
}
