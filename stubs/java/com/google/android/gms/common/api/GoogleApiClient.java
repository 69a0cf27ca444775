// Stand-in for the com.google.android.gms API client: connects at once, on this machine. Part of stubs/.
package com.google.android.gms.common.api;

import android.content.Context;

public final class GoogleApiClient {
	private final Context context;
	private boolean connected;

	private GoogleApiClient(Context context) {
		this.context = context;
	}

	public void connect() {
		connected = true;
	}

	public boolean isConnected() {
		return connected;
	}

	/** The context that the client's services read, such as the location service. */
	public Context getContext() {
		return context;
	}

	public static final class Builder {
		private final Context context;

		public Builder(Context context) {
			this.context = context.getApplicationContext();
		}

		/** Every API of this stand-in is served by the device itself, so none needs setting up. */
		public Builder addApi(Api api) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(context);
		}
	}
}
