// Stand-in for ExoPlayer (r2.0 API), which no registry here serves: only what MPMP calls.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

/**
 * Ignores the extractors factory, handler and listener, which ExoPlayer uses.
 */
public final class ExtractorMediaSource extends MediaSource {
	public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory,
			ExtractorsFactory extractorsFactory, Handler eventHandler, Object eventListener) {
		super(uri, dataSourceFactory);
	}
}
