// Stand-in for the legacy ads mediation request handed to custom events. Part of stubs/.
package com.google.ads.mediation;

public class MediationAdRequest {
}
