// Stand-in for the ad server's ad view: an empty view, no network; every load is reported as
// completed on the main thread. It never changes state. Part of stubs/.
package com.smartadserver.android.library.ui;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.smartadserver.android.library.model.SASAdElement;

public abstract class SASAdView extends FrameLayout {
	public interface AdResponseHandler {
		void adLoadingCompleted(SASAdElement adElement);

		void adLoadingFailed(Exception e);
	}

	public interface OnStateChangeListener {
		void onStateChanged(StateChangeEvent event);
	}

	public static class StateChangeEvent {
		private final int type;

		public StateChangeEvent(int type) {
			this.type = type;
		}

		public int getType() {
			return type;
		}
	}

	private boolean destroyed;

	public SASAdView(Context context) {
		super(context);
	}

	public void loadAd(int siteId, String pageId, int formatId, boolean master, String target,
			final AdResponseHandler handler) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!destroyed && handler != null) {
					handler.adLoadingCompleted(new SASAdElement());
				}
			}
		});
	}

	/** Nothing is targeted, so the location is not kept. */
	public void setLocation(Location location) {
	}

	/** The view never changes state, so no listener is ever called. */
	public void addStateChangeListener(OnStateChangeListener listener) {
	}

	public void onDestroy() {
		destroyed = true;
	}
}
