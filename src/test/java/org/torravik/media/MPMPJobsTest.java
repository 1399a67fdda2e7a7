/*
 * Runs every test twice through the parameterized runner, once with MPMP on MediaPlayer and once
 * on ExoPlayer, where the stub SimpleExoPlayer plays through a MediaPlayer of its own. Each test
 * builds its players with the base class helpers, advances simulated time only by idling the main
 * looper, and compares the events recorded for the player's id, in order, along with state,
 * position and the values on the device player. Where the two backends are expected to differ, the
 * expected value is chosen on exo.
 */
package org.torravik.media;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.torravik.media.MPMP.Events.BUFFERING;
import static org.torravik.media.MPMP.Events.ERROR;
import static org.torravik.media.MPMP.Events.LOAD;
import static org.torravik.media.MPMP.Events.LOADED;
import static org.torravik.media.MPMP.Events.PAUSE;
import static org.torravik.media.MPMP.Events.PLAY;
import static org.torravik.media.MPMP.Events.PLAYBACKCOMPLETED;
import static org.torravik.media.MPMP.Events.STOP;
import static org.torravik.media.MPMP.Events.TEXTURE_CHANGED;

import android.media.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.torravik.media.unity.ShadowMPMP;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/** One test a job, on MediaPlayer and on ExoPlayer. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class MPMPJobsTest extends MPMPTestBase {
	/**
	 * Set from the runner's parameter; it picks the backend for every player a test builds.
	 */
	private final boolean exo;

	public MPMPJobsTest(boolean useExoPlayer) {
		exo = useExoPlayer;
	}

	@Parameters(name = "useExoPlayer={0}")
	public static List<Object[]> backends() {
		// Each array holds one constructor call's arguments: false runs the class on MediaPlayer,
		// true on ExoPlayer.
		return asList(new Object[] {false}, new Object[] {true});
	}

	private static MPMP.Events lastEvent(MPMP mpmp) {
		// Throws IndexOutOfBoundsException when the player has recorded no event yet.
		return events(mpmp).get(events(mpmp).size() - 1);
	}

	@Test
	public void createTakesANewIdAndInitializeTheNativeTexture() {
		MPMP first = new MPMP(activity, exo);
		MPMP second = new MPMP(activity, exo);
		// Ids are expected to rise by one per construction, so two constructions in a row differ
		// by one.
		assertEquals(first.GetId() + 1, second.GetId());
		assertSame(second, ShadowMPMP.get(second.GetId()).mpmp);
		// A SimpleExoPlayer is expected exactly when the ExoPlayer backend was chosen.
		assertEquals(exo, second.GetSimpleExoPlayer() != null);
		assertFalse(second.IsInitialized());
		second.Initialize();
		assertTrue(second.IsInitialized());
		// Only after Initialize is a texture expected, as a nonzero value.
		assertNotEquals(0, ShadowMPMP.get(second.GetId()).texture);
	}

	@Test
	public void loadsALocalFileAndEndsInErrorForAMissingOne() throws IOException {
		assertEquals(asList(LOAD, LOADED, PLAY), events(loaded(exo, clipFile())));
		// A path that fails to open is expected to give ERROR alone, with no LOAD before it.
		assertEquals(asList(ERROR), events(loaded(exo, "file:///no/such/clip.mp4")));
	}

	@Test
	public void loadsOutOfTheApkOrAnObbZip() throws IOException {
		MPMP mpmp = initialized(exo);
		mpmp.SetOBBPath(zipWith("clip.mp4"));
		// With an OBB path set, this APK path is expected to be read from the zip's
		// assets/clip.mp4 entry.
		mpmp.Load(APK_CLIP);
		idle(200);
		assertEquals(asList(LOAD, LOADED, PLAY), events(mpmp));
	}

	@Test
	public void loadsAUrl() {
		assertEquals(asList(LOAD, LOADED, PLAY), events(loaded(exo, "https://media.example/clip.mp4")));
		// The URL is expected to reach the device player unchanged.
		assertEquals("https://media.example/clip.mp4", shadowOf(devicePlayer).getSourceUri().toString());
	}

	@Test
	public void loadsAnApkAssetByName() {
		// A bare name is expected to be opened as an APK asset.
		assertEquals(asList(LOAD, LOADED, PLAY), events(loaded(exo, "clip.mp4")));
	}

	@Test
	public void loadingSendsLoadThenLoadedWithTheDurationAndIgnoresAnotherLoad() throws IOException {
		MPMP mpmp = initialized(exo);
		// Without autoplay, loading is expected to stop at LOADED, with no PLAY.
		mpmp.SetAutoPlay(false);
		mpmp.Load(clipFile());
		assertTrue(mpmp.IsLoading());
		// Arrives while the first load is still running; the events and GetFilePath below expect
		// it to be ignored.
		mpmp.Load("clip.mp4");
		idle(200);
		assertEquals(asList(LOAD, LOADED), events(mpmp));
		assertEquals(MPMP.State.PREPARED, mpmp.getState());
		// 10000 ms from the media info provider come out as 10.0 s.
		assertEquals(10.0, mpmp.GetDuration(), 0);
		assertTrue(mpmp.GetFilePath().startsWith("file:"));
	}

	@Test
	public void playPauseStopAndPlayFromTheStartAgain() throws IOException {
		MPMP mpmp = loaded(exo, clipFile());
		idle(1000);
		mpmp.Pause();
		assertTrue(mpmp.IsPaused());
		assertEquals(PAUSE, lastEvent(mpmp));
		mpmp.Stop();
		// STOP is checked only after the looper has run 10 ms.
		idle(10);
		assertEquals(STOP, lastEvent(mpmp));
		assertEquals(MPMP.State.STOPPED, mpmp.getState());
		// Stop is expected to return the position to 0.
		assertEquals(0.0, mpmp.GetCurrentPosition(), 0);
		mpmp.Play();
		idle(1000);
		assertTrue(mpmp.IsPlaying());
		assertEquals(PLAY, lastEvent(mpmp));
		// Play after Stop starts again from 0, so one second later the position is 1.0 within
		// 0.05.
		assertEquals(1.0, mpmp.GetCurrentPosition(), 0.05);
		// From 1 s, another 9.5 s passes the 10 s end, so completion is expected and the player
		// stops.
		idle(9500);
		assertEquals(PLAYBACKCOMPLETED, lastEvent(mpmp));
		assertTrue(mpmp.IsStopped());
		mpmp.Play();
		idle(500);
		assertEquals(PLAY, lastEvent(mpmp));
		// After completion Play starts from 0 again: 0.5 s later the position is near 0.5.
		assertEquals(0.5, mpmp.GetCurrentPosition(), 0.05);
	}

	@Test
	public void loopingPlaysOnInsteadOfCompleting() throws IOException {
		MPMP mpmp = loaded(exo, clipFile());
		mpmp.SetLooping(true);
		// 10.5 s passes the 10 s end; with looping the position wraps to about 0.5 s, which is
		// below 1.0.
		idle(10500);
		assertTrue(mpmp.IsPlaying());
		assertFalse(events(mpmp).contains(PLAYBACKCOMPLETED));
		assertTrue(mpmp.GetCurrentPosition() < 1.0);
	}

	private static double seek(MPMP mpmp, float value, boolean normalized) {
		mpmp.SeekTo(value, normalized);
		// Lets the seek take effect before the position is read.
		idle(10);
		return mpmp.GetCurrentPosition();
	}

	@Test
	public void seekTakesSecondsOrAFractionClampedToTheDuration() throws IOException {
		MPMP mpmp = initialized(exo);
		mpmp.SetAutoPlay(false);
		mpmp.Load(clipFile());
		idle(200);
		// Fractions are scaled by the 10 s duration and the results clamped: 0.25 gives 2.5 s, 4 s
		// stays 4 s, 1.5 gives 15 s clamped to 10 s, and -3 s is clamped to 0.
		assertEquals(2.5, seek(mpmp, 0.25f, true), 0);
		assertEquals(4.0, seek(mpmp, 4f, false), 0);
		assertEquals(10.0, seek(mpmp, 1.5f, true), 0);
		assertEquals(0.0, seek(mpmp, -3f, false), 0);
	}

	@Test
	public void volumeAndBalanceReachThePlayer() throws IOException {
		MPMP mpmp = loaded(exo, clipFile());
		mpmp.SetVolume(0.8f);
		mpmp.SetBalance(0.5f);
		// Only checked not to throw; nothing reads the rate back.
		mpmp.SetPlaybackRate(1.5f);
		assertEquals(0.8f, mpmp.GetCurrentVolume(), 0);
		// MediaPlayer takes the balance as left and right volumes; ExoPlayer the volume alone.
		assertEquals(exo ? 0.8f : 0.4f, shadowOf(devicePlayer).getLeftVolume(), 1e-6);
		assertEquals(0.8f, shadowOf(devicePlayer).getRightVolume(), 1e-6);
		mpmp.SetAudioTrack(0);
		// Robolectric's MediaPlayer lists no tracks, so no audio track 0 is expected.
		assertFalse(mpmp.HasAudioTrack(0));
	}

	@Test
	public void onlyANewVideoSizeChangesTheTextureAndDrawLatchesOnlyNewFrames() throws IOException {
		MPMP mpmp = loaded(exo, clipFile());
		ShadowMPMP.Player unity = ShadowMPMP.get(mpmp.GetId());
		ShadowMediaPlayer device = shadowOf(devicePlayer);
		ReflectionHelpers.setField(device, "videoWidth", 640);
		ReflectionHelpers.setField(device, "videoHeight", 360);
		MediaPlayer.OnVideoSizeChangedListener platform = platformListener("mOnVideoSizeChangedListener");
		platform.onVideoSizeChanged(devicePlayer, 640, 360);
		// The second report carries the same 640x360, so exactly one TEXTURE_CHANGED is expected.
		platform.onVideoSizeChanged(devicePlayer, 640, 360);
		mpmp.UpdateTextureSize();
		assertEquals(1, Collections.frequency(events(mpmp), TEXTURE_CHANGED));
		assertEquals(asList(640, 360), asList(mpmp.GetVideoWidth(), mpmp.GetVideoHeight()));
		assertEquals(asList(640, 360), asList(unity.videoWidth, unity.videoHeight));
		// Draw is expected to report a new frame only once per onFrameAvailable, yet unity.draws
		// counts all three calls.
		assertFalse(mpmp.Draw());
		mpmp.onFrameAvailable(null);
		assertTrue(mpmp.Draw());
		assertFalse(mpmp.Draw());
		assertEquals(3, unity.draws);
		// The transform matrix passed on is expected to hold 16 values, a 4 × 4 matrix's worth.
		assertEquals(16, unity.matrix.length);
	}

	@Test
	public void bufferingUpdatesAreIgnoredWhilePreparing() throws IOException {
		MPMP mpmp = initialized(exo);
		mpmp.Load(clipFile());
		MediaPlayer.OnBufferingUpdateListener platform = platformListener("mOnBufferingUpdateListener");
		// Sent at 50 ms, while the clip takes 100 ms to prepare, so the level is expected to stay
		// at 0.
		platform.onBufferingUpdate(devicePlayer, 30);
		idle(50);
		assertEquals(0.0f, mpmp.GetBufferLevel(), 0);
		idle(150);
		// Once prepared, the level is expected to be full.
		assertEquals(1.0f, mpmp.GetBufferLevel(), 0);
		platform.onBufferingUpdate(devicePlayer, 45);
		// MediaPlayer's updates reach MPMP; ExoPlayer's player keeps its own.
		assertEquals(exo ? 1.0f : 0.45f, mpmp.GetBufferLevel(), 1e-6);
		assertEquals(!exo, events(mpmp).contains(BUFFERING));
	}

	@Test
	public void aPlayerErrorEndsInErrorAndLaterCallsAreIgnored() throws IOException {
		MPMP mpmp = loaded(exo, clipFile());
		// A platform error after loading is expected to set ERROR; the Play, Stop and Draw after
		// it add no event and no frame.
		shadowOf(devicePlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		assertEquals(MPMP.State.ERROR, mpmp.getState());
		mpmp.Play();
		mpmp.Stop();
		assertFalse(mpmp.Draw());
		assertEquals(0, mpmp.GetVideoWidth());
		assertEquals(asList(LOAD, LOADED, PLAY, ERROR), events(mpmp));
	}

	@Test
	public void destroyStopsAndReleasesTheBackend() throws IOException {
		MPMP mpmp = loaded(exo, clipFile());
		mpmp.Destroy();
		assertEquals(STOP, lastEvent(mpmp));
		assertEquals(MPMP.State.END, mpmp.getState());
		assertFalse(mpmp.IsInitialized());
		// Destroy is expected to release the device player, which Robolectric shows as its END
		// state.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(devicePlayer).getState());
	}
}
