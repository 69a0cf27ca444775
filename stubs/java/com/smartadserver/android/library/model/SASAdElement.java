// Stand-in for the ad server's loaded ad description. Part of stubs/.
package com.smartadserver.android.library.model;

public class SASAdElement {
}
