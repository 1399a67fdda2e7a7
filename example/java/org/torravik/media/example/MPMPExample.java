/*
 * Drives one MPMP player through the calls the Unity side makes, in a fixed order: initialize,
 * load, one frame's texture update and draw, seek, pause, play, stop and destroy. Simulated time
 * moves only when the main looper is idled, so every step idles it before anything is read.
 * Robolectric's create listener keeps the last MediaPlayer the device made, which lets the run
 * play the decoder's part on it by setting its video size and calling the size listener installed
 * on it. After each step, show prints only the events recorded for this player's id since the
 * previous print, together with state, duration and position.
 */
package org.torravik.media.example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.torravik.media.MPMP;
import org.torravik.media.unity.ShadowMPMP;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The start: does what the Unity scripts do with one clip, under Robolectric, and prints what
 * reaches the Unity side after each step. Run it with
 * {@code mvn -q test -Dtest=MPMPExample [-Dclip=<path or URL>] [-Dexo=true] [-Dobb=<zip>]}.
 */
@RunWith(RobolectricTestRunner.class)
public class MPMPExample {
	/** The device's last MediaPlayer: MPMP's own, or the one that plays for ExoPlayer. */
	private MediaPlayer devicePlayer;
	/**
	 * Count of this player's recorded events already printed; show prints the list from here on
	 * and then moves the count to the list's end.
	 */
	private int eventsShown = 0;

	@Test
	public void run() throws IOException {
		String clip = System.getProperty("clip");
		// Without -Dclip, a temporary 1024-byte file of zeros is loaded; its length and preparing
		// time come from the media info provider below, not from the file.
		if (clip == null) {
			File file = File.createTempFile("clip", ".mp4");
			Files.write(file.toPath(), new byte[1024]);
			clip = Uri.fromFile(file).toString();
		}
		// Boolean.getBoolean is true only when the property reads "true", in any case; absent or
		// any other text keeps MPMP on MediaPlayer.
		boolean useExoPlayer = Boolean.getBoolean("exo");
		String obb = System.getProperty("obb");
		// The media on the device: each clip lasts 10 s and is ready 0.1 s after it is asked for.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 100));
		// Runs on every MediaPlayer construction, so the field ends up holding the latest one,
		// whether MPMP made it or SimpleExoPlayer did.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> devicePlayer = player);

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MPMP mpmp = new MPMP(activity, useExoPlayer);
		if (obb != null)
			mpmp.SetOBBPath(obb);
		mpmp.Initialize();
		mpmp.Load(clip);
		// At most 100 rounds of 10 ms, one simulated second in all; with preparing set at 100 ms,
		// loading ends after about ten rounds.
		for (int i = 0; i < 100 && mpmp.IsLoading(); i++)
			idle(10);
		show(mpmp, "Load " + clip + (useExoPlayer ? " on ExoPlayer" : " on MediaPlayer"));
		// A failed load ends the run here, before the steps below reach into the device player.
		if (mpmp.getState() == MPMP.State.ERROR)
			return;

		// The platform's part, which Robolectric doesn't play: the decoder finds the video's size
		// and tells the player's listener, and a frame reaches the texture.
		ReflectionHelpers.setField(shadowOf(devicePlayer), "videoWidth", 640);
		ReflectionHelpers.setField(shadowOf(devicePlayer), "videoHeight", 360);
		// The listener is read from MediaPlayer's private field, so this call reaches whatever
		// registered through setOnVideoSizeChangedListener: MPMP, or SimpleExoPlayer on the
		// ExoPlayer path.
		MediaPlayer.OnVideoSizeChangedListener sizeListener =
				ReflectionHelpers.getField(devicePlayer, "mOnVideoSizeChangedListener");
		sizeListener.onVideoSizeChanged(devicePlayer, 640, 360);
		// A frame arriving with no SurfaceTexture is enough to mark it new, so the Draw below is
		// expected to return true.
		mpmp.onFrameAvailable(null);
		// What a frame in Unity does.
		mpmp.UpdateTextureSize();
		boolean newFrame = mpmp.Draw();
		// Holds per id what MPMP passed to the Unity side, here the texture size and the number of
		// draws.
		ShadowMPMP.Player unity = ShadowMPMP.get(mpmp.GetId());
		show(mpmp, String.format("Frame: video %dx%d, texture %dx%d, new frame %b, draws %d", mpmp.GetVideoWidth(),
				mpmp.GetVideoHeight(), unity.videoWidth, unity.videoHeight, newFrame, unity.draws));

		// False takes 2.5 as seconds; true would take it as a fraction of the 10 s duration.
		mpmp.SeekTo(2.5f, false);
		show(mpmp, "SeekTo 2.5 s");
		// With autoplay on, one more second of playing leaves the position near 3.5 s.
		idle(1000);
		mpmp.Pause();
		show(mpmp, "Pause after 1 s");
		mpmp.Play();
		show(mpmp, "Play");
		mpmp.Stop();
		show(mpmp, "Stop");
		mpmp.Destroy();
		show(mpmp, "Destroy");
	}

	private static void idle(long ms) {
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private void show(MPMP mpmp, String step) {
		// Lets the looper run first, so callbacks a step posted have arrived before events and
		// position are read.
		idle(10);
		java.util.List<MPMP.Events> events = ShadowMPMP.get(mpmp.GetId()).events;
		System.out.printf("%s%n  events %s; state %s, duration %.1f s, position %.1f s%n", step,
				events.subList(eventsShown, events.size()), mpmp.getState(), mpmp.GetDuration(),
				mpmp.GetCurrentPosition());
		eventsShown = events.size();
	}
}
