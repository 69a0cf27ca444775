// Stand-in for the com.ironsource.mobilcore ad unit event listener. Part of stubs/.
package com.ironsource.mobilcore;

public interface AdUnitEventListener {
	enum EVENT_TYPE {
		AD_UNIT_READY
	}

	void onAdUnitEvent(MobileCore.AD_UNITS adUnit, EVENT_TYPE eventType);
}
