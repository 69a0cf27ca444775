/*
 * Lets AdMob mediation show MobileCore interstitials through its custom event interface. The
 * static init must run before AdMob loads an ad. It starts MobileCore, then finds
 * setMediationParams by reflection and calls it to mark the mediation as admob.
 * requestInterstitialAd stores the activity and listener and reports a ready ad at once, or later
 * through onAdUnitEvent. showInterstitial reports presenting, then reports dismissal when
 * MobileCore confirms.
 */
package com.google.ads.mediation;

import android.app.Activity;
import android.content.Context;

import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;
import com.ironsource.mobilcore.AdUnitEventListener;
import com.ironsource.mobilcore.CallbackResponse;
import com.ironsource.mobilcore.MobileCore;

import java.lang.reflect.Method;

public class MCAdMobPlugin implements CustomEventInterstitial, AdUnitEventListener {

	// Static init from the app's onCreate (before admob mediation load ad!!)
	public static void init(Context context, String devHash, MobileCore.LOG_TYPE logLevel, MobileCore.AD_UNITS... adUnits) {
		// Any exception is only printed, so the caller gets no signal that setup failed.
		try {
			MobileCore.init(context, devHash, logLevel, adUnits);
			Method setMediationParams = MobileCore.class.getDeclaredMethod("setMediationParams",
					new Class[] { String.class });
			setMediationParams.setAccessible(true);
			setMediationParams.invoke(null, "{\"mediation\": \"admob\" }");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private Activity mActivity;
	private CustomEventInterstitialListener mAdMobListener;

	@Override
	public void requestInterstitialAd(CustomEventInterstitialListener adMobListener, Activity activity, String label,
			String serverParameter, MediationAdRequest mediationAdRequest, Object customEventExtra) {

		mActivity = activity;
		mAdMobListener = adMobListener;

		// Registering before the readiness check means a ready event that comes later still
		// reaches onAdUnitEvent.
		MobileCore.setAdUnitEventListener(this);

		if (MobileCore.isInterstitialReady()) {
			mAdMobListener.onReceivedAd();
		}
	}

	@Override
	public void showInterstitial() {
		// Needs a prior requestInterstitialAd, which sets mActivity and mAdMobListener.
		try {
			mAdMobListener.onPresentScreen();
			MobileCore.showInterstitial(mActivity, new CallbackResponse() {
				@Override
				public void onConfirmation(TYPE type) {
					mAdMobListener.onDismissScreen();
				}
			});
		} catch (Exception e) {
			mAdMobListener.onFailedToReceiveAd();
		}
	}

	@Override
	public void destroy() {

	}

	@Override
	public void onAdUnitEvent(MobileCore.AD_UNITS adUnit, EVENT_TYPE eventType) {
		// The null check drops ready events that arrive before any ad request.
		if (adUnit == MobileCore.AD_UNITS.INTERSTITIAL && eventType == EVENT_TYPE.AD_UNIT_READY && mAdMobListener != null) {
			mAdMobListener.onReceivedAd();
		}
	}

}
