// Stand-in for ExoPlayer (r2.0 API), which no registry here serves: only what MPMP calls.
package com.google.android.exoplayer2.source.dash;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

/**
 * Ignores the chunk source factory, handler and listener, which ExoPlayer uses.
 */
public final class DashMediaSource extends MediaSource {
	public DashMediaSource(Uri uri, DataSource.Factory manifestDataSourceFactory,
			DefaultDashChunkSource.Factory chunkSourceFactory, Handler eventHandler, Object eventListener) {
		super(uri, manifestDataSourceFactory);
	}
}
