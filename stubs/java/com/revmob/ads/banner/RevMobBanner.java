// Stand-in for the com.revmob banner: an empty view. Part of stubs/.
package com.revmob.ads.banner;

import android.content.Context;
import android.widget.FrameLayout;

public class RevMobBanner extends FrameLayout {
	public RevMobBanner(Context context) {
		super(context);
	}
}
