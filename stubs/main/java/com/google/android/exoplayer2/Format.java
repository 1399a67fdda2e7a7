// Stand-in for ExoPlayer (r2.0 API), which no registry here serves: only what MPMP calls.
package com.google.android.exoplayer2;

public final class Format {
	public final int width;
	public final int height;

	Format(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
