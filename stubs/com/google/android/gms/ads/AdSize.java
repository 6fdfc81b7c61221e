// Stand-in for the Google Mobile Ads sizes, which are not served here: the smart banner is 50 dp tall.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {

	public static final AdSize SMART_BANNER = new AdSize();

	/**
	 * Fixed at 50 dp, unlike the library's smart banner, which is 32, 50 or 90 dp depending on
	 * screen height.
	 */
	public int getHeightInPixels(Context context) {
		return Math.round(50 * context.getResources().getDisplayMetrics().density);
	}
}
