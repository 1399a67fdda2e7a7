// Stand-in for ExoPlayer (r2.0 API), which no registry here serves: only what MPMP calls.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

/**
 * Factory only stores the meter; ExoPlayer's creates track selections.
 */
public final class AdaptiveVideoTrackSelection {
	public static final class Factory implements TrackSelection.Factory {
		public final DefaultBandwidthMeter bandwidthMeter;

		public Factory(DefaultBandwidthMeter bandwidthMeter) {
			this.bandwidthMeter = bandwidthMeter;
		}
	}
}
