// Stand-in for ExoPlayer (r2.0 API), which no registry here serves: only what MPMP calls.
package com.google.android.exoplayer2.trackselection;

import android.os.Handler;

/**
 * Only stores its arguments; ExoPlayer's selector actually chooses tracks.
 */
public final class DefaultTrackSelector extends TrackSelector {
	public final Handler eventHandler;
	public final TrackSelection.Factory adaptiveVideoTrackSelectionFactory;

	public DefaultTrackSelector(Handler eventHandler, TrackSelection.Factory adaptiveVideoTrackSelectionFactory) {
		this.eventHandler = eventHandler;
		this.adaptiveVideoTrackSelectionFactory = adaptiveVideoTrackSelectionFactory;
	}
}
