// Stand-in for ExoPlayer (r2.0 API), which no registry here serves: only what MPMP calls.
package com.google.android.exoplayer2.source.smoothstreaming;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

/**
 * Ignores the chunk source factory, handler and listener, which ExoPlayer uses.
 */
public final class SsMediaSource extends MediaSource {
	public SsMediaSource(Uri uri, DataSource.Factory manifestDataSourceFactory,
			DefaultSsChunkSource.Factory chunkSourceFactory, Handler eventHandler, Object eventListener) {
		super(uri, manifestDataSourceFactory);
	}
}
