package com.wellario.util;

import android.content.Context;

/**
 * Converts dp to pixels using the display density, rounding: 10 dp at density 1.5 gives 15 px.
 */
public class DeviceUtil {

	public static int dpToPx(Context context, int dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}
}
