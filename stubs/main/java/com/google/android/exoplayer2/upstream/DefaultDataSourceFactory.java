// Stand-in for ExoPlayer (r2.0 API), which no registry here serves: only what MPMP calls.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

/**
 * Only stores; ExoPlayer's creates DefaultDataSource instances.
 */
public final class DefaultDataSourceFactory implements DataSource.Factory {
	public final Context context;
	public final String userAgent;
	public final DefaultBandwidthMeter bandwidthMeter;

	public DefaultDataSourceFactory(Context context, String userAgent, DefaultBandwidthMeter bandwidthMeter) {
		this.context = context;
		this.userAgent = userAgent;
		this.bandwidthMeter = bandwidthMeter;
	}
}
