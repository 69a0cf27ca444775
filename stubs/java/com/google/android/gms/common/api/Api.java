// Stand-in for the com.google.android.gms API token handed to GoogleApiClient.Builder.addApi. Part of stubs/.
package com.google.android.gms.common.api;

public final class Api {
}
