// Stand-in for ExoPlayer (r2.0 API), which no registry here serves: only what MPMP calls.
package com.google.android.exoplayer2.util;

import android.content.Context;
import android.os.Build;

public final class Util {
	public static String getUserAgent(Context context, String applicationName) {
		// Formats differently from ExoPlayer: package name, no versions.
		return applicationName + " (" + context.getPackageName() + "; Android " + Build.VERSION.RELEASE + ")";
	}
}
