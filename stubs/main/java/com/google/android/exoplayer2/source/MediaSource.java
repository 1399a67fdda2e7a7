// Stand-in for ExoPlayer (r2.0 API), which no registry here serves: only what MPMP calls.
package com.google.android.exoplayer2.source;

import android.net.Uri;

/**
 * Keeps the Uri it was made with, which SimpleExoPlayer hands to MediaPlayer.
 */
public abstract class MediaSource {
	private final Uri uri;

	protected MediaSource(Uri uri) {
		this.uri = uri;
	}

	public Uri getUri() {
		return uri;
	}

	public void releaseSource() {
	}
}
