// Stand-in for the com.google.android.gms analytics hit builders: the screen view hit only. Part of stubs/.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public final class HitBuilders {
	private HitBuilders() {
	}

	public static class AppViewBuilder {
		public Map<String, String> build() {
			Map<String, String> hit = new HashMap<String, String>();
			hit.put("hitType", "screenview");
			return hit;
		}
	}
}
