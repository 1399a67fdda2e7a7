// Stand-in for ExoPlayer (r2.0 API), which no registry here serves: only what MPMP calls.
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.TrackSelector;

public final class ExoPlayerFactory {
	/**
	 * Track selection and load control are MediaPlayer's own here, so the player takes neither.
	 */
	public static SimpleExoPlayer newSimpleInstance(Context context, TrackSelector trackSelector,
			LoadControl loadControl, Object drmSessionManager, boolean preferExtensionDecoders) {
		// drmSessionManager and preferExtensionDecoders are ignored too, unlike ExoPlayer, which
		// uses both.
		return new SimpleExoPlayer(context);
	}
}
