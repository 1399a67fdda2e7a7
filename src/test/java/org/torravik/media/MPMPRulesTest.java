/*
 * Checks the rules the jobs rest on: which ExoPlayer source type a URL becomes, how tuning or
 * handing in a player swaps the backend, how audio tracks are numbered, recovery when the media
 * server dies, missing OBB data, the write-permission fragment, and the activity that opens
 * assets. Some tests install pieces of their own: RecordingPlayer to see what prepare receives, a
 * MediaPlayer shadow with a fixed track list, and an Activity that counts getAssets calls. These
 * go in through SetSimpleExoPlayer, through @Config shadows or through SetUnityActivity.
 */
package org.torravik.media;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.torravik.media.MPMP.Events.ERROR;
import static org.torravik.media.MPMP.Events.LOAD;
import static org.torravik.media.MPMP.Events.LOADED;
import static org.torravik.media.MPMP.Events.PLAY;
import static org.torravik.media.MPMP.Events.STOP;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.media.MediaFormat;
import android.media.MediaPlayer;

import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The rules and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class MPMPRulesTest extends MPMPTestBase {
	/** A player handed in by the Unity side that notes each source it is given. */
	static class RecordingPlayer extends SimpleExoPlayer {
		/**
		 * Every source prepare got, in call order.
		 */
		final List<MediaSource> prepared = new ArrayList<>();

		RecordingPlayer(Context context) {
			super(context);
		}

		@Override
		public void prepare(MediaSource mediaSource) {
			prepared.add(mediaSource);
			// Passing the source on keeps the stub's MediaPlayer preparing, so loading still
			// completes.
			super.prepare(mediaSource);
		}
	}

	@Test
	public void exoPlayerTakesTheSourceTypeOfTheFileName() {
		MPMP mpmp = initialized(true);
		RecordingPlayer player = new RecordingPlayer(activity);
		mpmp.SetSimpleExoPlayer(player);
		List<String> urls = asList("https://h/a.m3u8", "https://h/a.mpd", "https://h/a.ism", "https://h/a.isml",
				"https://h/a.mp4");
		List<Class<?>> types = asList(HlsMediaSource.class, DashMediaSource.class, SsMediaSource.class,
				SsMediaSource.class, ExtractorMediaSource.class);
		for (int i = 0; i < urls.size(); i++) {
			mpmp.Load(urls.get(i));
			// Without this pause the next Load would arrive while loading and be ignored, and
			// prepared would fall behind the index i.
			idle(200);
			// The extension picks the type: .m3u8 HLS, .mpd DASH, .ism and .isml Smooth Streaming,
			// and anything else the extractor source.
			assertEquals(types.get(i), player.prepared.get(i).getClass());
			assertEquals(urls.get(i), player.prepared.get(i).getUri().toString());
		}
	}

	@Test
	public void exoPlayerTuningBuildsOrTakesANewPlayerWithTheSameListeners() throws IOException {
		String clip = clipFile();
		MPMP mpmp = loaded(true, clip);
		SimpleExoPlayer first = mpmp.GetSimpleExoPlayer();
		// Expected to build a new player in place of the first.
		mpmp.Set_EXO_LoadControl(true, 65536, 0, 1000, 5000, 500, 1000);
		assertNotSame(first, mpmp.GetSimpleExoPlayer());
		mpmp.Load(clip);
		idle(200);
		// In the stub every argument but the context is ignored, so the nulls are harmless here.
		SimpleExoPlayer handedIn = ExoPlayerFactory.newSimpleInstance(activity, null, null, null, false);
		mpmp.SetSimpleExoPlayer(handedIn);
		assertSame(handedIn, mpmp.GetSimpleExoPlayer());
		mpmp.Load(clip);
		idle(200);
		// Each reload after a swap is expected to add STOP, LOAD, LOADED, PLAY; the later events
		// reaching ShadowMPMP show the new player took the same listeners.
		assertEquals(asList(LOAD, LOADED, PLAY, STOP, LOAD, LOADED, PLAY, STOP, LOAD, LOADED, PLAY), events(mpmp));
	}

	/** The device's track list, which Robolectric's MediaPlayer lacks: video, text, audio, audio. */
	@Implements(MediaPlayer.class)
	public static class ShadowMediaPlayerWithTracks extends ShadowMediaPlayer {
		/**
		 * Static, so the test can read it after MPMP's call; it stays -1 until selectTrack runs.
		 */
		static int selectedTrack = -1;

		@Implementation
		protected MediaPlayer.TrackInfo[] getTrackInfo() {
			// Device indices 0 to 3: the two audio tracks sit at 2 and 3.
			int[] types = {MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO, MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT,
					MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO, MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO};
			MediaPlayer.TrackInfo[] tracks = new MediaPlayer.TrackInfo[types.length];
			for (int i = 0; i < types.length; i++)
				tracks[i] = ReflectionHelpers.callConstructor(MediaPlayer.TrackInfo.class,
						ClassParameter.from(int.class, types[i]), ClassParameter.from(MediaFormat.class, new MediaFormat()));
			return tracks;
		}

		@Implementation
		protected void selectTrack(int index) {
			selectedTrack = index;
		}
	}

	@Test
	@Config(shadows = ShadowMediaPlayerWithTracks.class)
	public void theAudioTrackIndexCountsAudioTracksOnly() throws IOException {
		MPMP mpmp = initialized(false);
		// Counting audio tracks only, index 1 is the second audio track, device index 3; there is
		// no audio index 2.
		mpmp.SetAudioTrack(1);
		mpmp.Load(clipFile());
		idle(200);
		assertTrue(mpmp.HasAudioTrack(1));
		assertFalse(mpmp.HasAudioTrack(2));
		assertEquals(3, ShadowMediaPlayerWithTracks.selectedTrack);
	}

	@Test
	public void serverDiedWhilePlayingReloadsTheSamePath() throws IOException {
		MPMP mpmp = loaded(false, clipFile());
		shadowOf(devicePlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		idle(200);
		// Instead of ERROR, the same path is expected to load and play again.
		assertEquals(asList(LOAD, LOADED, PLAY, LOAD, LOADED, PLAY), events(mpmp));
		assertTrue(mpmp.IsPlaying());
	}

	@Test
	public void aMissingZipOrZipEntryEndsInErrorWithoutLoad() throws IOException {
		MPMP noZip = initialized(false);
		noZip.SetOBBPath(folder.getRoot() + "/missing.obb");
		noZip.Load(APK_CLIP);
		MPMP noEntry = initialized(false);
		noEntry.SetOBBPath(zipWith("other.mp4"));
		noEntry.Load(APK_CLIP);
		// No idle comes before these checks, so ERROR is expected during Load itself, and with no
		// LOAD before it.
		assertEquals(asList(ERROR), events(noZip));
		assertEquals(asList(ERROR), events(noEntry));
	}

	@Test
	public void theWritePermissionFragmentAsksAndRemovesItselfOnTheAnswer() throws IOException {
		MPMP mpmp = initialized(false);
		mpmp.SetAskForReadPermission(true);
		mpmp.SetAskForWritePermission(true);
		mpmp.SetOBBPath(zipWith("clip.mp4"));
		mpmp.Load(APK_CLIP);
		idle(200);
		assertEquals(asList(LOAD, LOADED, PLAY), events(mpmp));
		List<Fragment> fragments = activity.getFragmentManager().getFragments();
		assertEquals(1, fragments.size());
		// A fragment asks through the system's permission screen.
		Intent request = shadowOf(activity).getNextStartedActivity();
		String[] asked = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		// Though reading is asked for too, only the write permission is expected in the request.
		assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE}, asked);
		// The answer goes straight to the fragment; after the looper runs, the fragment is
		// expected to be gone.
		fragments.get(0).onRequestPermissionsResult(0, asked, new int[] {PackageManager.PERMISSION_GRANTED});
		idle(10);
		assertTrue(activity.getFragmentManager().getFragments().isEmpty());
	}

	public static class AssetCountingActivity extends Activity {
		/**
		 * Counts getAssets calls made on this activity.
		 */
		int assetRequests;

		@Override
		public AssetManager getAssets() {
			assetRequests++;
			return super.getAssets();
		}
	}

	@Test
	public void setUnityActivityReplacesTheActivityThatOpensAssets() {
		MPMP mpmp = initialized(false);
		AssetCountingActivity replacement = Robolectric.buildActivity(AssetCountingActivity.class).setup().get();
		mpmp.SetUnityActivity(replacement);
		int before = replacement.assetRequests;
		mpmp.Load("clip.mp4");
		// No idle before the check, so the asset is expected to be opened during Load, once,
		// through the replacement.
		assertEquals(before + 1, replacement.assetRequests);
	}
}
