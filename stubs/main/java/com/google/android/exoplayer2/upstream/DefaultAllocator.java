// Stand-in for ExoPlayer (r2.0 API), which no registry here serves: only what MPMP calls.
package com.google.android.exoplayer2.upstream;

/**
 * Only stores its arguments; ExoPlayer's hands out buffers.
 */
public final class DefaultAllocator {
	public final boolean trimOnReset;
	public final int individualAllocationSize;
	public final int initialAllocationCount;

	public DefaultAllocator(boolean trimOnReset, int individualAllocationSize, int initialAllocationCount) {
		this.trimOnReset = trimOnReset;
		this.individualAllocationSize = individualAllocationSize;
		this.initialAllocationCount = initialAllocationCount;
	}
}
