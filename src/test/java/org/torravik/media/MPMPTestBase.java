/*
 * Base class for the MPMP tests. Before each test it sets up the device media, keeps the last
 * MediaPlayer created and starts a plain Activity. Tests then use the helpers to build and
 * initialize MPMP, load and idle, and read the events recorded for a player's id. It also makes
 * files in a temporary folder of each test's own: an empty clip.mp4 given as a file URI, and a zip
 * with one stored entry under assets/.
 */
package org.torravik.media;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.torravik.media.unity.ShadowMPMP;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Joins MPMP as the Unity side does; the device's media last 10 s and prepare in 0.1 s. */
public abstract class MPMPTestBase {
	/**
	 * Tests pair it with SetOBBPath, and the jobs test expects the clip to be read from the zip's
	 * assets/clip.mp4 entry.
	 */
	static final String APK_CLIP = "jar:file:///data/app/x/base.apk!/assets/clip.mp4";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	Activity activity;
	/** The device's last MediaPlayer: MPMP's own, or the one that plays for ExoPlayer. */
	MediaPlayer devicePlayer;

	@Before
	public void setUpDevice() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 100));
		// Reset before each test, so devicePlayer never holds a player from an earlier one.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> devicePlayer = player);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	MPMP initialized(boolean useExoPlayer) {
		MPMP mpmp = new MPMP(activity, useExoPlayer);
		mpmp.Initialize();
		return mpmp;
	}

	/** Loads and lets the main looper run until the clip is loaded and autoplaying. */
	MPMP loaded(boolean useExoPlayer, String path) {
		MPMP mpmp = initialized(useExoPlayer);
		mpmp.Load(path);
		// 200 ms covers the 100 ms of preparing, with room left.
		idle(200);
		return mpmp;
	}

	static List<MPMP.Events> events(MPMP mpmp) {
		return ShadowMPMP.get(mpmp.GetId()).events;
	}

	static void idle(long ms) {
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	String clipFile() throws IOException {
		// TemporaryFolder.newFile throws IOException when the name already exists, so this works
		// once per test.
		return Uri.fromFile(folder.newFile("clip.mp4")).toString();
	}

	/** A zip such as an OBB, holding entry assets/&lt;name&gt; stored. */
	String zipWith(String name) throws IOException {
		File zip = folder.newFile();
		// ZipOutputStream requires size and CRC set before putNextEntry for a stored entry; left
		// compressed, the entry could not be read in place.
		byte[] data = new byte[512];
		CRC32 crc = new CRC32();
		crc.update(data);
		ZipEntry entry = new ZipEntry("assets/" + name);
		entry.setMethod(ZipEntry.STORED);
		entry.setSize(data.length);
		entry.setCrc(crc.getValue());
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(entry);
			out.write(data);
		}
		// A plain file path, not a URI, as SetOBBPath is given it.
		return zip.getPath();
	}

	/** A listener that the platform calls on the device's MediaPlayer, as set on it. */
	<T> T platformListener(String field) {
		// Reads the private field by reflection; the cast to T is unchecked, so a wrong type fails
		// at the caller with ClassCastException.
		return ReflectionHelpers.getField(devicePlayer, field);
	}
}
