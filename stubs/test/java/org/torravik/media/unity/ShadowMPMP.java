// Stand-in for the Unity side's native render plug-in (libMPMP.so), which is not rebuilt here. As
// a Robolectric shadow, named in robolectric.properties, it answers MPMP's seven native methods and
// makes its System.loadLibrary("MPMP") do nothing. It keeps what the native side would: each player
// under its id, a texture name for it, its last video size, its draws and their last matrix, and
// the events that reach Unity, in order.
package org.torravik.media.unity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.torravik.media.MPMP;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(MPMP.class)
public class ShadowMPMP {
	/** What the native side keeps of one player. */
	public static final class Player {
		public final MPMP mpmp;
		public int texture;
		public int videoWidth;
		public int videoHeight;
		public int draws;
		public float[] matrix;
		public final List<MPMP.Events> events = new ArrayList<>();

		Player(MPMP mpmp) {
			this.mpmp = mpmp;
		}
	}

	private static final Map<Integer, Player> players = new HashMap<>();
	private static int lastTexture = 0;

	/** Null once the id is destroyed, or before it is registered. */
	public static Player get(int id) {
		return players.get(id);
	}

	@Implementation
	public void NativeNewMediaPlayer(int id, MPMP player) {
		players.put(id, new Player(player));
	}

	@Implementation
	public void NativeInitGLComponents(int id) {
		players.get(id).texture = ++lastTexture;
	}

	@Implementation
	public int NativeGetSurfaceTexture(int id) {
		return players.get(id).texture;
	}

	@Implementation
	public void NativeSetVideoSize(int id, int width, int height) {
		players.get(id).videoWidth = width;
		players.get(id).videoHeight = height;
	}

	@Implementation
	public void NativeDraw(int id, float[] mSTMatrix) {
		players.get(id).draws++;
		players.get(id).matrix = mSTMatrix.clone();
	}

	@Implementation
	public void NativeManagedCallback(int id, int event) {
		for (MPMP.Events value : MPMP.Events.values())
			if (value.getValue() == event)
				players.get(id).events.add(value);
	}

	@Implementation
	public void NativeDestroyMediaPlayer(int id) {
		players.remove(id);
	}
}
