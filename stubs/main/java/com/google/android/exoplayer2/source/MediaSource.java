// Stand-in for ExoPlayer (r2.0 API), which no registry here serves: only what MPMP calls.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

/**
 * Keeps the Uri it was made with and the factory that opens it, which SimpleExoPlayer hands to
 * MediaPlayer.
 */
public abstract class MediaSource {
	private final Uri uri;
	public final DataSource.Factory dataSourceFactory;

	protected MediaSource(Uri uri, DataSource.Factory dataSourceFactory) {
		this.uri = uri;
		this.dataSourceFactory = dataSourceFactory;
	}

	public Uri getUri() {
		return uri;
	}

	/**
	 * Empty; ExoPlayer's MediaSource is an interface without a Uri getter.
	 */
	public void releaseSource() {
	}
}
