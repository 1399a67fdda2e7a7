// Stand-in for ExoPlayer (r2.0 API), which no registry here serves: only what MPMP calls.
package com.google.android.exoplayer2;

/**
 * Declares nothing here, unlike ExoPlayer's.
 */
public interface LoadControl {
}
