// Stand-in for ExoPlayer (r2.0 API), which no registry here serves: only what MPMP calls.
package com.google.android.exoplayer2;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Handler;
import android.view.Surface;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Hands the playing on to an android.media.MediaPlayer and tells its listeners what ExoPlayer
 * would, on the thread whose looper made it: MediaPlayer calls back there, and what prepare starts
 * is posted there.
 */
public class SimpleExoPlayer implements ExoPlayer,
		MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener,
		MediaPlayer.OnVideoSizeChangedListener,
		MediaPlayer.OnBufferingUpdateListener {

	public interface VideoListener {
		void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

		void onRenderedFirstFrame();

		void onVideoTracksDisabled();
	}

	/**
	 * On a thread without a looper this Handler throws in the stub, while ExoPlayer falls back to
	 * the main looper.
	 */
	private final Handler handler = new Handler();
	private final MediaPlayer mediaPlayer = new MediaPlayer();
	private final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<>();
	private VideoListener videoListener;
	private Format videoFormat;
	private boolean playWhenReady;
	private int playbackState = STATE_IDLE;
	private int bufferedPercentage;

	/**
	 * The context is ignored here, while ExoPlayer builds its renderers with it.
	 */
	protected SimpleExoPlayer(Context context) {
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		mediaPlayer.setOnVideoSizeChangedListener(this);
		mediaPlayer.setOnBufferingUpdateListener(this);
	}

	/** Video and audio, both rendered by the one MediaPlayer. */
	public int getRendererCount() {
		return 2;
	}

	public void addListener(EventListener listener) {
		listeners.add(listener);
	}

	public void removeListener(EventListener listener) {
		listeners.remove(listener);
	}

	public void setVideoListener(VideoListener listener) {
		videoListener = listener;
	}

	public void setVideoSurface(Surface surface) {
		mediaPlayer.setSurface(surface);
	}

	public Format getVideoFormat() {
		return videoFormat;
	}

	/**
	 * The source is opened with the context of its data-source factory: "asset:///name" is read out
	 * of the APK's assets; any other Uri goes to MediaPlayer as it is.
	 */
	public void prepare(MediaSource mediaSource) {
		mediaPlayer.reset();
		playbackState = STATE_BUFFERING;
		final boolean playWhenReadyNow = playWhenReady;
		handler.post(() -> {
			for (EventListener listener : listeners) {
				listener.onLoadingChanged(true);
				listener.onPlayerStateChanged(playWhenReadyNow, STATE_BUFFERING);
			}
		});
		Uri uri = mediaSource.getUri();
		try {
			Context context = ((DefaultDataSourceFactory) mediaSource.dataSourceFactory).context;
			if ("asset".equals(uri.getScheme())) {
				AssetFileDescriptor afd = context.getAssets().openFd(uri.getPath().substring(1));
				mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else {
				mediaPlayer.setDataSource(context, uri);
			}
			mediaPlayer.prepareAsync();
		} catch (IOException | RuntimeException e) {
			playbackState = STATE_IDLE;
			final ExoPlaybackException error = new ExoPlaybackException("Source error: " + uri, e);
			handler.post(() -> tellError(error));
		}
	}

	public void setPlayWhenReady(boolean playWhenReady) {
		if (this.playWhenReady == playWhenReady)
			return;
		this.playWhenReady = playWhenReady;
		if (playbackState == STATE_READY) {
			if (playWhenReady)
				mediaPlayer.start();
			else
				mediaPlayer.pause();
		}
		tellState();
	}

	/** Seeking after the end makes the player ready again, and it plays on if it is to play. */
	public void seekTo(long positionMs) {
		// A seek made before the player is ready is dropped in this stub, while ExoPlayer keeps it
		// and applies it once the source is prepared.
		if (!isPrepared())
			return;
		mediaPlayer.seekTo((int) positionMs);
		if (playbackState == STATE_ENDED) {
			playbackState = STATE_READY;
			if (playWhenReady)
				mediaPlayer.start();
			tellState();
		}
	}

	public long getCurrentPosition() {
		return isPrepared() ? mediaPlayer.getCurrentPosition() : 0;
	}

	/** Milliseconds; negative while not known. */
	public long getDuration() {
		return isPrepared() ? mediaPlayer.getDuration() : -1;
	}

	public int getBufferedPercentage() {
		return bufferedPercentage;
	}

	public void setVolume(float volume) {
		mediaPlayer.setVolume(volume, volume);
	}

	public void setPlaybackParams(PlaybackParams params) {
		mediaPlayer.setPlaybackParams(params);
	}

	public void release() {
		mediaPlayer.release();
		playbackState = STATE_IDLE;
	}

	private boolean isPrepared() {
		return playbackState == STATE_READY || playbackState == STATE_ENDED;
	}

	private void tellState() {
		for (EventListener listener : listeners)
			listener.onPlayerStateChanged(playWhenReady, playbackState);
	}

	private void tellError(ExoPlaybackException error) {
		for (EventListener listener : listeners)
			listener.onPlayerError(error);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		playbackState = STATE_READY;
		if (playWhenReady)
			mediaPlayer.start();
		tellState();
		for (EventListener listener : listeners)
			listener.onLoadingChanged(false);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		playbackState = STATE_ENDED;
		tellState();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		playbackState = STATE_IDLE;
		tellError(new ExoPlaybackException("MediaPlayer error " + what + ", extra " + extra, null));
		return true;
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		videoFormat = new Format(width, height);
		if (videoListener != null)
			videoListener.onVideoSizeChanged(width, height, 0, 1.0f);
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		bufferedPercentage = percent;
	}
}
