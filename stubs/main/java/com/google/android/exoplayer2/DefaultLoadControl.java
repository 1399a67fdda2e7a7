// Stand-in for ExoPlayer (r2.0 API), which no registry here serves: only what MPMP calls.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.upstream.DefaultAllocator;

/**
 * Keeps the buffer settings it is given. MediaPlayer, which plays for this stand-in, buffers by
 * itself.
 */
public final class DefaultLoadControl implements LoadControl {
	public static final int DEFAULT_MIN_BUFFER_MS = 15000;
	public static final int DEFAULT_MAX_BUFFER_MS = 30000;
	public static final long DEFAULT_BUFFER_FOR_PLAYBACK_MS = 2500;
	public static final long DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 5000;

	public final DefaultAllocator allocator;
	public final int minBufferMs;
	public final int maxBufferMs;
	public final long bufferForPlaybackMs;
	public final long bufferForPlaybackAfterRebufferMs;

	public DefaultLoadControl() {
		// The allocator is null in this stub, while ExoPlayer's default constructor makes a
		// DefaultAllocator.
		this(null, DEFAULT_MIN_BUFFER_MS, DEFAULT_MAX_BUFFER_MS, DEFAULT_BUFFER_FOR_PLAYBACK_MS,
				DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS);
	}

	public DefaultLoadControl(DefaultAllocator allocator, int minBufferMs, int maxBufferMs,
			long bufferForPlaybackMs, long bufferForPlaybackAfterRebufferMs) {
		this.allocator = allocator;
		this.minBufferMs = minBufferMs;
		this.maxBufferMs = maxBufferMs;
		this.bufferForPlaybackMs = bufferForPlaybackMs;
		this.bufferForPlaybackAfterRebufferMs = bufferForPlaybackAfterRebufferMs;
	}
}
