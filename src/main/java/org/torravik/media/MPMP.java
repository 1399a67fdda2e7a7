/*
 * Plays one video through either the platform MediaPlayer or an ExoPlayer SimpleExoPlayer, chosen
 * once in the constructor, and decodes its frames into a SurfaceTexture bound to a GL texture that
 * the native library creates. Calls are meant to follow this order: the constructor registers the
 * instance with native code under a numeric id, Initialize builds the texture, Surface and
 * listeners, Load picks and prepares a source, and the backend callbacks then move _state to
 * PREPARED and may start playback. Every change of note is reported to native code through
 * NativeManagedCallback with the id and an Events value. Draw, which runs on the GL thread,
 * latches frames that onFrameAvailable has flagged. Most control methods are gated by isNotReady
 * on the shared _state, while callbacks and Draw synchronize on the instance.
 */
package org.torravik.media;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveVideoTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements the listener interfaces of both backends, so one instance can be the listener for
 * whichever player MP selects; Initialize registers it with only that backend.
 */
public class MPMP implements TextureView.SurfaceTextureListener,
							 MediaPlayer.OnPreparedListener,
							 MediaPlayer.OnCompletionListener,
							 MediaPlayer.OnErrorListener,
							 MediaPlayer.OnInfoListener,
							 MediaPlayer.OnVideoSizeChangedListener,
							 MediaPlayer.OnBufferingUpdateListener,
							 SurfaceTexture.OnFrameAvailableListener,
							 ExoPlayer.EventListener,
							 SimpleExoPlayer.VideoListener{
	
	/**
	 * Supplies the Context for building ExoPlayer pieces, opening APK assets, checking permissions
	 * and hosting the permission fragment.
	 */
	private Activity _unityActivity;
	/**
	 * Set by onFrameAvailable and by Stop, and cleared by Draw once it has latched a frame; every
	 * access is under synchronized(this).
	 */
	private boolean _frameAvailable = false;
	/**
	 * Holds the 4x4 texture transform from getTransformMatrix; it persists between frames, so a
	 * Draw with no new frame passes the previous matrix to NativeDraw.
	 */
	private float[] _mSTMatrix = new float[16];
	/**
	 * Balance b turns into channel gains in SetVolume as left = min(1, 1 - b) and right = min(1, 1
	 * + b); b = 0.5 gives left 0.5 and right 1.0.
	 */
	private float _audioBalance = 0.0f;
	private float _audioVolume = 1.0f;
	/**
	 * Derived gains that SetVolume overwrites each time it runs; nothing else reads them.
	 */
	private float _balance_left = 0.0f;
	private float _balance_right = 0.0f;
	//TODO: duration q se refiere unity, tipo double???
	private double _currentPosition = 0.0;
	/**
	 * Duration in milliseconds, as the backend's getDuration returns it; Reset sets it to 0 and
	 * ExoPlayer can report a negative value, which onLoadingChanged logs.
	 */
	private double _duration = 0.0;
	/**
	 * With MediaPlayer the loop runs natively through setLooping; with ExoPlayer the flag is read
	 * in onPlayerStateChanged, which seeks to 0 when STATE_ENDED arrives.
	 */
	private boolean _isLooping = false;
	/**
	 * The last path passed to Load; onError reloads from it when the media server dies during
	 * playback.
	 */
	private String _filePath = "TEST";
	private int _videoWidth = 0;
	private int _videoHeight = 0;
	/**
	 * Buffer fill from 0 to 1: Load sets it to 0, preparation sets it to 1, and onBufferingUpdate
	 * sets it to percent / 100.
	 */
	private float _bufferLevel = 0.0f;
	/**
	 * Zip opened by the MediaPlayer branch of Load for OBB and APK paths, so SetOBBPath must be
	 * called before such a Load.
	 */
	private String _obbPath;
	/**
	 * Guards Initialize against running twice; Destroy clears it so a new player can be wired
	 * again.
	 */
	private boolean m_bInitialized = false;
	/**
	 * True selects the MediaPlayer backend. It is fixed by the constructor and decides the branch
	 * in almost every method.
	 */
	private boolean MP = false;
	private static Object lock = new Object();
	private MediaPlayer _mediaPlayer = null;
	private ExoPlayer _exoPlayer = null;
	private SimpleExoPlayer _simpleExoPlayer = null;
	private Handler _exo_Handler = null;
	private MediaSource _exo_MediaSource = null;
	private Format _exo_VideoFormat = null;
	private DefaultBandwidthMeter _exo_DefaultBandwidthMeter = new DefaultBandwidthMeter();
    private TrackSelector _exo_TrackSelector = null;
    private ExtractorsFactory _exo_ExtractorsFactory = new DefaultExtractorsFactory();
    private DataSource.Factory _exo_DataSourceFactory = null;
    private DefaultDataSource _exo_DefaultDataSource = null;
    private DefaultAllocator _exo_DefaultAllocator = null;
    /**
     * Load control used when the constructor builds the player; Set_EXO_LoadControl replaces it
     * and rebuilds the player around the new one.
     */
    private LoadControl _exo_LoadControl = new DefaultLoadControl();
    /**
     * These four thresholds start at the library defaults and change only through
     * Set_EXO_LoadControl.
     */
    private int _exo_MinBufferMs = DefaultLoadControl.DEFAULT_MIN_BUFFER_MS;
    private int _exo_MaxBufferMs = DefaultLoadControl.DEFAULT_MAX_BUFFER_MS;
    private long _exo_bufferForPlaybackMs = DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_MS;
    private long _exo_bufferForPlaybackAfterRebufferMs = DefaultLoadControl.DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS;
	private SurfaceTexture _surfaceTexture = null;
	private Surface _surface = null;
	private boolean _askForWritePermission = false;
	private boolean _askForReadPermission = false;
	/**
	 * GL texture name that native code returns; the SurfaceTexture is created on it.
	 */
	private int _surfaceTextureID = 0;
	/**
	 * Key for this instance in every native call, taken from GenerateId in the constructor.
	 */
	private int _id;
	/**
	 * Lifecycle mirror read by isNotReady and the Is* queries; callbacks and control methods both
	 * write it.
	 */
	private State _state = State.IDLE;
	private boolean _autoPlay = true;
	private int _audioTrackCount = 0;
	/**
	 * Maps position among audio tracks to index in MediaPlayer's track list; tracks [video, audio,
	 * audio] give {0→1, 1→2}.
	 */
	private Map<Integer, Integer> _audioTrackMap = new HashMap<Integer, Integer>();
	/**
	 * Requested audio track as a position among audio tracks; it is applied only when onPrepared
	 * runs, so a change takes effect on the next load.
	 */
	private int _activeAudioTrack;
	private int _videoTrackCount = 0;
	private Map<Integer, Integer> _videoTrackMap = new HashMap<Integer, Integer>();
	private int _activeVideoTrack;
	
	/**
	 * Leaves MP false, creates no player, keeps _id at 0 and registers nothing with native code.
	 */
	public MPMP() { Log.i("MPMP", "NEW.mpMediaPlayer"); }
	
	/**
	 * Builds the selected backend and then registers with native code; Initialize has to follow
	 * before Load.
	 */
	public MPMP(Activity unityActivity, boolean useExoPlayer) {
		Log.i("MPMP", "NEW.mpMediaPlayer with Activity");
		//USE MediaPlayer ?
		MP = !useExoPlayer;
		_unityActivity = unityActivity;
        _id = GenerateId();
        if (MP){
        	_mediaPlayer = new MediaPlayer();
        } else {
        	//TODO: make Handler param for these params
            _exo_Handler = new Handler();
            // Shares one bandwidth meter with the data source factory below, so download
            // throughput measured while loading feeds adaptive video track selection.
            TrackSelection.Factory videoTrackSelectionFactory = new AdaptiveVideoTrackSelection.Factory(_exo_DefaultBandwidthMeter);
            _exo_TrackSelector = new DefaultTrackSelector(_exo_Handler, videoTrackSelectionFactory);
            // No DRM session manager is supplied, so only unprotected content can be played by
            // this player.
            _simpleExoPlayer = ExoPlayerFactory.newSimpleInstance(_unityActivity,
                                                        	  	  _exo_TrackSelector,
                                                        	  	  _exo_LoadControl, null, false);
            // Every media source built in _GetVideoSourceFromLoadType reads through this factory;
            // the user agent combines app details with "MPMP".
            _exo_DataSourceFactory = new DefaultDataSourceFactory(unityActivity,
            	    												Util.getUserAgent(unityActivity, "MPMP"),
            	    												_exo_DefaultBandwidthMeter);
            Log.i("MPMP", String.format("_simpleExoPlayer.RendererCount: %d", _simpleExoPlayer.getRendererCount()));

        }
        // Gives native code this object under _id; the native calls in Initialize look the player
        // up by the same id.
        NativeNewMediaPlayer(_id, this);
	}
	
	public State getState() {
    	return _state;
	}
	public boolean IsInitialized() { return m_bInitialized; }
	private static int _s_id = 0;
	public int GetId() { return _id; }
	public String GetFilePath() { return _filePath; }

	/**
	 * Pre-increments a static counter, so ids start at 1 and each constructed instance gets the
	 * next one.
	 */
	public static int GenerateId() {
		++_s_id;
		return _s_id;
	}
	
	public void SetOBBPath(String path) {
		Log.i("MPMP", "SetOBBPath: " + path);
		_obbPath = path;
	}
	
	public SimpleExoPlayer GetSimpleExoPlayer() { return _simpleExoPlayer; }
	/**
	 * Destroy stops and releases the current player and both surfaces and clears m_bInitialized,
	 * so Initialize can rebuild the texture and Surface and attach them to the new player through
	 * its ExoPlayer branch.
	 */
	public void SetSimpleExoPlayer(SimpleExoPlayer simpleExoPlayer) {
		Destroy();
		_simpleExoPlayer = simpleExoPlayer;
		Initialize();
	}

	public void SetAskForWritePermission(boolean askForPermission) {
		_askForWritePermission = askForPermission;
	}
public void SetAskForReadPermission(boolean askForPermission) {
		_askForReadPermission = askForPermission;
}

	public void Initialize() {
		// Repeated calls do nothing until Destroy clears the flag.
		if (m_bInitialized)
			return;
		Log.i("MPMP","Initialize");
		NativeInitGLComponents(_id);
		_surfaceTextureID = NativeGetSurfaceTexture(_id);
		Log.i("MPMP", String.format("m_iSurfaceTextureID: %d", _surfaceTextureID));
		// The SurfaceTexture receives decoded frames into the native GL texture; they become
		// visible to GL only when Draw calls updateTexImage.
		_surfaceTexture = new SurfaceTexture(_surfaceTextureID);
		_surfaceTexture.setOnFrameAvailableListener(this);
		synchronized(this) {
			_frameAvailable = false;
		}
		// Returns the MediaPlayer to its idle state and _state to IDLE before any surface or
		// source is attached.
		Reset();
		_surface = new Surface(_surfaceTexture);
        if (MP){
    		_mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    		_mediaPlayer.setSurface(_surface);
    		_surface.release();
    		_mediaPlayer.setOnPreparedListener(this);
    		_mediaPlayer.setOnCompletionListener(this);
    		_mediaPlayer.setOnErrorListener(this);
    		_mediaPlayer.setOnInfoListener(this);
    		_mediaPlayer.setOnVideoSizeChangedListener(this);
    		_mediaPlayer.setOnBufferingUpdateListener(this);
        } else {
        	_simpleExoPlayer.setVideoSurface(_surface);
        	// Player events such as onPlayerStateChanged and onPlayerError reach this object
        	// through this listener, and size changes through the video listener.
        	_simpleExoPlayer.addListener(this);
        	_simpleExoPlayer.setVideoListener(this);
        }
		m_bInitialized = true;
	}
	
	/**
	 * Sends the decoded frame size to native code; on ExoPlayer nothing is sent until a video
	 * format is known.
	 */
	public void UpdateTextureSize() {
		if (isNotReady())
			return;
		if (MP){
        	NativeSetVideoSize(_id, _mediaPlayer.getVideoWidth(), _mediaPlayer.getVideoHeight());
        } else {
        	Format exo_VideoFormat = _simpleExoPlayer.getVideoFormat();
        	if (exo_VideoFormat != null)
        		NativeSetVideoSize(_id, exo_VideoFormat.width, exo_VideoFormat.height);
        }
	}
	
	/************ UNITY API ************/
	/*
	 * Replaces the activity used to create players and open assets
	 */
	public void SetUnityActivity(Activity unityActivity) {
		Log.i("MPMP", "SetUnityActivity");
		_unityActivity = unityActivity;
	}
	/**
	 * Picks a stream type from the file extension and a source from the path's form, hands it to
	 * the backend, then fires LOAD and enters PREPARING; any failure fires ERROR and returns
	 * before LOAD.
	 */
	public void Load(String filePath) {
		Log.i("MPMP", "Load: " + filePath);
        // A Load arriving while PREPARING is dropped, not queued.
        if (IsLoading()) {
            Log.i("MPMP", "Load.IsBusy!");
            return;
        }
        _filePath = filePath;
        Uri uri = Uri.parse(filePath);
        String scheme = uri.getScheme();
        String fileName = filePath.substring(filePath.lastIndexOf('/') + 1, filePath.length());
        LoadType loadType = null;
        // substring never returns null, so loadType is always set. The suffix match is
        // case-sensitive, so ".M3U8" falls through to DEFAULT.
        if (fileName != null){
        	if (fileName.endsWith(".mpd")){
        		Log.i("MPMP", "Load.DASH");
        		loadType = LoadType.DASH;
        	} else if (fileName.endsWith(".m3u8")){
        		Log.i("MPMP", "Load.HLS");
        		loadType = LoadType.HLS;
        	} else if (fileName.endsWith(".ism") || fileName.endsWith(".isml")){
        		Log.i("MPMP", "Load.SS");
        		loadType = LoadType.SS;
        	} else {
        		Log.i("MPMP", "Load.DEFAULT");
				loadType = LoadType.DEFAULT;
        	}
        }
        Log.i("MPMP", "scheme: " + scheme);
		Log.i("MPMP", "isOBB:" + filePath.contains("/storage/emulated/0/Android/obb"));
		Log.i("MPMP", "fileName: " + fileName);
		// Clears bookkeeping and resets MediaPlayer, which needs the idle state before
		// setDataSource.
		Reset();
    	try {
	    	// Branches are tried in this order: the file scheme, then OBB or APK paths whatever
	    	// their scheme, then any other scheme as a URI, and last a path with no scheme, read
	    	// as an app asset.
	    	if ("file".equals(scheme)) {
	    		Log.i("MPMP", "file");
				// getPath drops the scheme, and the replace calls strip the leftover jar and file
				// prefixes from nested paths.
				filePath = uri.getPath();
				filePath = filePath.replace("/jar:file:", "");
				filePath = filePath.replace("file://", "");
				File file = new File(filePath);
				// A missing file ends the load here with state ERROR, so no LOAD event and no
				// PrepareAsync follow.
				if (!file.exists()) {
					Log.e("MPMP", "Error: file don't exists! : " + filePath);
					_state = State.ERROR;
					NativeManagedCallback(_id, Events.ERROR.getValue());
					return;
				}
				if (MP){
					FileInputStream inputStream = new FileInputStream(file);
					FileDescriptor fd = inputStream.getFD();
					//TODO: replace with _simpleExoPlayer.ClippingMediaSource
					try {
						_mediaPlayer.setDataSource(fd);
					} finally {
						// MediaPlayer keeps its own copy of the descriptor, so the stream is closed
						// once setDataSource returns or throws.
						inputStream.close();
					}
				} else {
					_exo_MediaSource = _GetVideoSourceFromLoadType(loadType, Uri.fromFile(file));
					// ExoPlayer starts preparing at once, so state is set to PREPARING first so
					// that its callbacks see it.
					_state = State.PREPARING;
					_simpleExoPlayer.prepare(_exo_MediaSource);
				}
	    	}
			else if (filePath.contains("/Android/obb") || filePath.contains("/base.apk")) {
				Log.i("MPMP", "OBB");
				// Runtime permissions exist only from API 23. The read check only logs, and the
				// write request is asynchronous, so Load carries on without waiting for the user.
				if (android.os.Build.VERSION.SDK_INT >= 23) {
		                try {
		                    if (_askForReadPermission) {
		                        int permission = _unityActivity.checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
		                        if (permission == PackageManager.PERMISSION_GRANTED) {
		                            Log.i("MPMP", "Manifest.permission.READ_EXTERNAL_STORAGE == PackageManager.PERMISSION_GRANTED");
		                        } else {
		                            Log.i("MPMP", "Manifest.permission.READ_EXTERNAL_STORAGE != PackageManager.PERMISSION_GRANTED");
		                        }
		                    }
		                    
		            		if (_askForWritePermission) {
			                    int permission = _unityActivity.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			                    if (permission == PackageManager.PERMISSION_GRANTED) {
			                        Log.i("MPMP", "Manifest.permission.WRITE_EXTERNAL_STORAGE == PackageManager.PERMISSION_GRANTED");
			                    } else {
			                        Log.i("MPMP", "Manifest.permission.WRITE_EXTERNAL_STORAGE != PackageManager.PERMISSION_GRANTED");
			                        // Adds a fragment with no view whose only job is to call
			                        // requestPermissions from onStart and take the result.
			                        final FragmentManager fragmentManager = _unityActivity.getFragmentManager();
			                        Fragment requestPermissionsFragment = new Fragment() {
			                            public void onStart() {
			                                super.onStart();
			                                final String TAG = "NoodlePermissionGranter";
			                                Log.i(TAG, "fragment start");
			                                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
			                                Log.i(TAG, "fragment start "+permissions[0]);
			                                requestPermissions(permissions,0);
			                            }

			                            @Override
			                            public void onRequestPermissionsResult(int requestCode,
			                                                                   String permissions[], int[] grantResults) {
			                                final String TAG = "NoodlePermissionGranter";
			                                Log.i(TAG, "onRequestPermissionsResult");
			                                switch (requestCode) {
			                                    case 0: {
			                                        // An empty grantResults array, which is possible
			                                        // when the request is interrupted, counts as denied.
			                                        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			                                            Log.i(TAG, "PERMISSION_GRANTED");
			                                        } else {
			                                            Log.i(TAG, "PERMISSION_DENIED");
			                                        }
			                                        // The fragment removes itself whatever the outcome,
			                                        // so each request leaves nothing behind in the
			                                        // activity.
			                                        FragmentTransaction transaction = fragmentManager.beginTransaction();
			                                        transaction.remove(this);
			                                        transaction.commit();
			                                    }
			                                }
			                            }
			                        };
			                        FragmentTransaction transaction = fragmentManager.beginTransaction();
			                        // Container id 0 adds the fragment without putting it in any
			                        // view.
			                        transaction.add(0,requestPermissionsFragment);
			                        transaction.commit();
			                    }
		                    }
		                } catch (Exception error) {
		                    // A failure while checking or requesting permission ends the load as
		                    // ERROR before any source is opened.
		                    Log.w("[NoodlePermissionGranter]", String.format("Unable to request permission: %s", error.getMessage()));
			    			_state = State.ERROR;
			    			NativeManagedCallback(_id, Events.ERROR.getValue());
		    				return;
		                }
		            }
				try {
		            // Undoes percent escapes, so "my%20clip.mp4" becomes "my clip.mp4" and matches
		            // the entry name.
		            fileName = Uri.decode(fileName);
		            Log.i("MPMP","fileName: " + fileName);
					if (MP){
						ZipResourceFile zrf = new ZipResourceFile(_obbPath);
						Log.i("MPMP", _obbPath + " " + fileName);
						// Entries are looked up under the "assets/" folder inside the OBB zip.
						AssetFileDescriptor afd = zrf.getAssetFileDescriptor("assets/" + fileName);
						zrf.getAllEntries();
						//TODO: replace with _simpleExoPlayer.ClippingMediaSource
						try {
							// MediaPlayer reads the byte range of the entry inside the zip through
							// the descriptor, offset and length.
							_mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
						} finally {
							afd.close();
						}
		        	} else {
		        		String exo_filePath = "asset:///" + fileName;
		        		Log.i("MPMP", "Load.EXO: " + exo_filePath);
		        		Uri uri_asset = Uri.parse(exo_filePath);
			        	MediaSource videoSource = _GetVideoSourceFromLoadType(loadType, uri_asset);
			        	if (videoSource != null) {
			        		_state = State.PREPARING;
			        		_simpleExoPlayer.prepare(videoSource);
			        		_exo_MediaSource = videoSource;
			        	}
		        	}
				} catch (IOException e) {
					Log.e("MPMP","ERROR: " + e.getMessage());
					_state = State.ERROR;
			        NativeManagedCallback(_id, Events.ERROR.getValue());
				    return;
				}
	    	} else if (scheme != null) {
	    		Log.i("MPMP","setDataSource with scheme!=null:" + scheme);
	    		if (MP){
	    			//TODO: replace with _simpleExoPlayer.ClippingMediaSource
	    			_mediaPlayer.setDataSource(_unityActivity, uri);
	        	} else {
	        		Log.i("MPMP","Load.EXO: " + uri.getPath());
	        		Log.i("MPMP","Load.EXO: " + uri.getLastPathSegment());
	        		MediaSource videoSource = _GetVideoSourceFromLoadType(loadType, uri);
			        if (videoSource != null) {
			        	_state = State.PREPARING;
			        	_simpleExoPlayer.prepare(videoSource);
			        }
	        	}
	    	} else {
		    	Log.i("MPMP","setDataSource with NO scheme: " + filePath);
		    	if (MP){
		    		// openFd resolves filePath inside the APK assets and throws IOException for
		    		// compressed assets, which the outer catch reports as ERROR.
		    		AssetFileDescriptor afd = _unityActivity.getAssets().openFd(filePath);
		    		//TODO: replace with _simpleExoPlayer.ClippingMediaSource
		            try {
		            	_mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		            } finally {
		            	afd.close();
		            }
	        	} else {
	        		String exo_filePath = "asset:///" + fileName;
	        		Log.i("MPMP", "Load.EXO: " + exo_filePath);
	        		Uri uri_asset = Uri.parse(exo_filePath);
	        		_exo_MediaSource = _GetVideoSourceFromLoadType(loadType, uri_asset);
			        if (_exo_MediaSource != null) {
			        	_state = State.PREPARING;
			        	_simpleExoPlayer.prepare(_exo_MediaSource);
			        }
	        		
	        	}
	    	}
        } catch (IOException e) {
        	Log.e("MPMP", "Error m_MediaPlayer.setDataSource() : " + filePath);
			e.printStackTrace();
			_state = State.ERROR;
	        NativeManagedCallback(_id, Events.ERROR.getValue());
		    return;
        }
    	catch (Exception e) {
    		Log.e("MPMP", "Error m_MediaPlayer.setDataSource() : " + filePath);
    		e.printStackTrace();
    		_state = State.ERROR;
	        NativeManagedCallback(_id, Events.ERROR.getValue());
    		return;
    	}
        _bufferLevel = 0.0f;
        NativeManagedCallback(_id, Events.LOAD.getValue());
        // For ExoPlayer, prepare was already called above, so this step only sets PREPARING.
        PrepareAsync();
	}
	/**
	 * MediaPlayer prepares in the background and ends in onPrepared. ExoPlayer reaches PREPARED
	 * through onLoadingChanged or STATE_READY in onPlayerStateChanged.
	 */
	public void PrepareAsync() {
		Log.i("MPMP", "PrepareAsync");
		_state = State.PREPARING;
		if (MP){
		 	_mediaPlayer.prepareAsync();
		}
	}
	/**
	 * Picks the start path from the current state: STOPPED re-prepares or rewinds,
	 * PLAYBACKCOMPLETED rewinds, and any other state just resumes.
	 */
	public void Play() {
		Log.i("MPMP", "Play");
		if (isNotReady())
			return;
		try {
			//Si fue STOPPED tengo que reprepararlo
			if( _state == State.STOPPED )
			{
				Log.i("MPMP", "Play.Prepare");
				// MediaPlayer.prepare is synchronous and blocks the calling thread until the
				// source is ready again.
				if(MP){
					_mediaPlayer.stop();
					_mediaPlayer.prepare();
					_state = State.PREPARED;
					SeekTo(0, false);
					_mediaPlayer.start();
				}else{
					_state = State.PREPARED;
					// ExoPlayer stays prepared, so playback is held while seeking to 0 and then
					// let run again.
					_simpleExoPlayer.setPlayWhenReady(false);
					SeekTo(0, false);
					_simpleExoPlayer.setPlayWhenReady(true);
				}
			}else if( _state == State.PLAYBACKCOMPLETED ){
				// SeekTo also turns PLAYBACKCOMPLETED into PAUSED before the state becomes STARTED
				// below.
				SeekTo(0, false);
				if (MP){
					_mediaPlayer.start();
				}
				else{
					_simpleExoPlayer.setPlayWhenReady(true);
				}
			}else{
				if (MP)
					_mediaPlayer.start();
				else
					_simpleExoPlayer.setPlayWhenReady(true);
			}
			// Reached only when no exception was thrown; on IllegalStateException or IOException
			// the state stays as it was and no PLAY event goes out.
			_state = State.STARTED;
			NativeManagedCallback(_id, Events.PLAY.getValue());
		} catch (IllegalStateException e) {
			Log.i("MPMP", "Play.ERROR." +e.getMessage());
		} catch (IOException e) {
			Log.i("MPMP", "Play.ERROR." +e.getMessage());
		}
		Log.i("MPMP", "Play.END");
	}
	/**
	 * Refused by isNotReady when no source is loaded; otherwise it always ends in PAUSED with a
	 * PAUSE event.
	 */
	public void Pause() {
		Log.i("MPMP", "Pause");
		if (isNotReady())
			return;
		if (MP){
			_mediaPlayer.pause();
		} else {
			_simpleExoPlayer.setPlayWhenReady(false);
		}
		_state = State.PAUSED;
		NativeManagedCallback(_id, Events.PAUSE.getValue());
		Log.i("MPMP", "Pause.END");
	}
	public void SetAutoPlay(boolean autoPlay) {
		Log.i("MPMP", "SetAutoPlay: " + autoPlay);
		_autoPlay = autoPlay;
	}
	/**
	 * Touches ExoPlayer only through bookkeeping, since that player is not reset here.
	 */
	public void Reset() {
		Log.i("MPMP", "Reset");
		if (MP){
			_mediaPlayer.reset();
		}
		_state = State.IDLE;
		_duration = 0.0;
		_currentPosition = 0.0;
	}
	/**
	 * Pauses and rewinds rather than calling MediaPlayer.stop, so the player stays prepared;
	 * Play's STOPPED branch covers re-preparing it.
	 */
	public void Stop() {
		Log.i("MPMP", "Stop");
		if (isNotReady())
			return;
		Log.i("MPMP", "Stop2");
		synchronized(this) {
			// Forces the next Draw to latch the texture and refresh the matrix even if no new
			// frame arrives.
			_frameAvailable = true;    	    					
		}
		try {
			if (MP){
				_mediaPlayer.pause();
			}else{
				_simpleExoPlayer.setPlayWhenReady(false);
			}
			// A normalized 0 maps to position 0 ms whatever the duration.
			SeekTo(0, true);
			_state = State.STOPPED;
			NativeManagedCallback(_id, Events.STOP.getValue());
		} catch (IllegalStateException e) {
			Log.i("MPMP", "Stop.ERROR." +e.getMessage());
		}
	}
	/**
	 * The volume is stored even in ERROR, so a later call applies it. Volume 0.8 with balance
	 * -0.25 gives left 0.8 × 1 = 0.8 and right 0.8 × 0.75 = 0.6; ExoPlayer receives only
	 * _audioVolume.
	 */
	public void SetVolume(float fVolume) {
		_audioVolume = fVolume;
		if (_state == State.ERROR)
			return;
		_balance_left  = Math.min(1.0f, 1.0f - _audioBalance);
		_balance_right = Math.min(1.0f, 1.0f + _audioBalance);
		if (MP){
			_mediaPlayer.setVolume(_audioVolume * _balance_left, _audioVolume * _balance_right);
		}else{
			_simpleExoPlayer.setVolume(_audioVolume);
		}
	}
	/**
	 * Applies the new balance at once by rerunning SetVolume with the stored volume.
	 */
	public void SetBalance(float fBalance) {
		_audioBalance = fBalance;
		SetVolume(_audioVolume);
	}
	/**
	 * Sizes come from the video size callbacks and read as 0 until a source is ready.
	 */
	public int GetVideoWidth() { return isNotReady() ? 0 : _videoWidth; }
	public int GetVideoHeight() { return isNotReady() ? 0 : _videoHeight; }
	/**
	 * Returns seconds, such as 12500 ms → 12.5. It returns 0 while duration is unknown or not
	 * positive, which covers a negative ExoPlayer duration.
	 */
	public double GetCurrentPosition()
	{
		if (isNotReady())
			return 0.0;
		if (_duration <= 0.0){
			_currentPosition = 0.0;
		} else if (MP){
			_currentPosition = (_mediaPlayer.getCurrentPosition() / 1000.0);
		}else{
			_currentPosition = (_simpleExoPlayer.getCurrentPosition() / 1000.0);
		}
		return _currentPosition;
	}
	/**
	 * Converts stored milliseconds to seconds without a readiness check, so it returns 0 after
	 * Reset.
	 */
	public double GetDuration() { return (_duration / 1000.0); }
	public float GetCurrentVolume() { return isNotReady() ? 0.0f : _audioVolume;}
	/**
	 * Normalized seeks are a fraction of duration, others are seconds. With duration 60000 ms,
	 * SeekTo(0.25, true) goes to 15000 and SeekTo(90, false) is clamped to 60000; negatives clamp
	 * to 0.
	 */
	public void SeekTo(float seek, boolean normalized) {
		Log.i("MPMP", "SeekTo: " + seek);
		if (isNotReady())
			return;
		if (normalized) {
			float fClampTime = Math.max(0.0f, Math.min(1.0f, seek));
			if (MP){
				_mediaPlayer.seekTo((int)Math.floor((float) _duration * fClampTime));
			}else{
				_simpleExoPlayer.seekTo((int)Math.floor((float) _duration * fClampTime));
			}
	    }else {
	    	float fClampTime = Math.max(0.0f, Math.min((float) _duration, seek * 1000));
	    	if (MP){
	    		_mediaPlayer.seekTo((int)Math.floor(fClampTime));
			}else{
				_simpleExoPlayer.seekTo((int)Math.floor(fClampTime));
			}
		}
		// After completion a seek leaves the player PAUSED, so a later Play takes the plain resume
		// branch.
		if( _state == State.PLAYBACKCOMPLETED ){
			_state = State.PAUSED;
		}
	}
	/**
	 * On ExoPlayer only the flag changes; onPlayerStateChanged does the restart.
	 */
	public void SetLooping(boolean looping) { 
		_isLooping = looping;
		if (MP)
			_mediaPlayer.setLooping(looping);
	}
	/**
	 * Below API 23 the call does nothing; PlaybackParams carries only the speed.
	 */
	public void SetPlaybackRate(float fRate)
	{
		Log.i("MPMP", "SetPlaybackRate");
		if (android.os.Build.VERSION.SDK_INT >= 23){
			PlaybackParams myPlayBackParams = new PlaybackParams();
			myPlayBackParams.setSpeed(fRate);
			if (MP)
				_mediaPlayer.setPlaybackParams(myPlayBackParams);
			else
				_simpleExoPlayer.setPlaybackParams(myPlayBackParams);
			}	
	}
	/**
	 * Stored only; onPrepared selects it on the next MediaPlayer preparation.
	 */
	public void SetAudioTrack(int trackIndex)
	{
		Log.i("MPMP", String.format("SetAudioTrack:%d", trackIndex));
		_activeAudioTrack = trackIndex;
	}
	/**
	 * The index is a position among audio tracks, a key of _audioTrackMap, not a raw track index.
	 */
	public boolean HasAudioTrack(int trackIndex)
	{
		Log.i("MPMP", String.format("HasAudioTrack:%d", trackIndex));
		synchronized (this) {
			return _audioTrackMap.containsKey(trackIndex);
		}
	}
	
	public boolean IsPlaying()
	{
		return _state == State.STARTED;
	}
	public boolean IsPaused()
	{ 
		return _state == State.PAUSED;
	}
	public boolean IsLoading()
	{
		return _state == State.PREPARING;
	}
	public boolean IsStopped()
	{
		// True for every state except STARTED and PAUSED, so IDLE, PREPARED and PLAYBACKCOMPLETED
		// also count as stopped.
		return (_state == State.STOPPED || (_state != State.STARTED && _state != State.PAUSED));
	}
	public float GetBufferLevel()
	{
		Log.i("MPMP", "GetBufferLevel");
		synchronized (this) {
			return _bufferLevel;
		}
	}
	
	/**
	 * Sets END, so isNotReady rejects later calls; Destroy is what clears the references.
	 */
	public void Release()
	{
		Log.i("MPMP", "Release");
		if (MP){
			if (_mediaPlayer != null)
				_mediaPlayer.release();
		}
		else{
			if (_simpleExoPlayer != null)
				_simpleExoPlayer.release();
		}
		_state = State.END;
	}
	
	/**
	 * Latches a new frame only when one is flagged and calls NativeDraw either way; it returns
	 * true only when a new frame was latched.
	 */
	public boolean Draw() {
		if (isNotReady())
			return false;
		boolean bOut = false;
		synchronized(this) {
	    	if (_frameAvailable) {
	    		// Reads and discards any pending GL error flag before the texture update.
	    		GLES20.glGetError();
	    		// updateTexImage needs the GL context that owns the texture to be current on this
	    		// thread.
	    		_surfaceTexture.updateTexImage();
	    		_surfaceTexture.getTransformMatrix(_mSTMatrix);
	    		_frameAvailable = false;
	    		NativeDraw(_id, _mSTMatrix);
	    		bOut = true;
	    	} else {
	    	    NativeDraw(_id, _mSTMatrix);
	    	}
	    }
		return bOut;
	 }
	
	/**
	 * Order matters: Stop runs while the player can still act, listeners come off, the player is
	 * released, and only then are the Surface and SurfaceTexture it rendered into released.
	 */
	public void Destroy() {
		Log.i("MPMP", "Destroy");
		Log.i("MPMP", "Destroy.BEGIN");
		Stop();
		if (MP){
			if (_mediaPlayer != null) {
	    		_mediaPlayer.setOnPreparedListener(null);
	    		_mediaPlayer.setOnCompletionListener(null);
	    		_mediaPlayer.setOnErrorListener(null);
	    		_mediaPlayer.setOnInfoListener(null);
	    		_mediaPlayer.setOnVideoSizeChangedListener(null);
	    		_mediaPlayer.setOnBufferingUpdateListener(null);
			}
    	} else {
    		if (_simpleExoPlayer != null) {
    			// Detaches the surface first, so ExoPlayer no longer renders into a Surface that
    			// is about to be released.
    			_simpleExoPlayer.setVideoSurface(null);
    			_simpleExoPlayer.removeListener(this);
    			_simpleExoPlayer.setVideoListener(null);
    			// The handler, track selector and factories stay: a player that SetSimpleExoPlayer
    			// hands in after this loads and is tuned with them.
    			if (_exo_MediaSource != null)
    				_exo_MediaSource.releaseSource();
    			_exo_MediaSource = null;
    			_exo_VideoFormat = null;
    			_exo_DefaultBandwidthMeter = null;
    			_exo_DefaultDataSource = null;
    			_exo_DefaultAllocator = null;
    			_exo_LoadControl = null;
    		}
    	}
		Release();
		// Initialize has to run again for a new player, as SetSimpleExoPlayer does.
		m_bInitialized = false;
		if (MP){
			_mediaPlayer = null;
		}else{
			_simpleExoPlayer = null;
		}
		
		// Released only after the player, so nothing renders into them while they are freed.
		if (_surface != null) {
			_surface.release();
			_surface = null;
		}
		if (_surfaceTexture != null) {
			_surfaceTexture.release();
			_surfaceTexture = null;
		}
		Log.i("MPMP", "Destroy.END");
	}

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
    	Log.i("MPMP","onSurfaceTextureAvailable");
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    /**
     * Returning false leaves releasing the SurfaceTexture to the caller instead of TextureView.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    	Log.i("MPMP","onSurfaceTextureUpdated");
    }
    
    /*************** MediaPlayer Callbacks Events*********************/

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
    	Log.e("MPMP","onError:"+what);
    	Log.e("MPMP","extra:"+extra);
    	Log.e("MPMP","ID:"+_id);
    	synchronized(this){
	        switch(what) {
                case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                    Log.d("Streaming Media", "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK");
                    break;
                case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                    Log.d("Streaming Media", "MEDIA_ERROR_SERVER_DIED");
                    if (_state == State.STARTED)
                    {
                    	_state = State.ERROR;
                    	// Because state is now ERROR, IsLoading is false and Load accepts the
                    	// reload; Load then resets MediaPlayer.
                    	Load(GetFilePath());
                    	// The reload handles the error: true keeps MediaPlayer from calling
                    	// onCompletion on the new load.
                    	return true;
                    }
                    break;
                case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                    Log.d("Streaming Media", "MEDIA_ERROR_TIMED_OUT");
                    break;
                case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                    Log.d("Streaming Media", "MEDIA_ERROR_UNKNOWN");
                    break;
                case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                	Log.d("Streaming Media", "MEDIA_INFO_VIDEO_RENDERING_START");
                	break;
                default:
                	_state = State.ERROR;
            }
            // Logs only: no case here changes state.
            switch(extra) {
                case MediaPlayer.MEDIA_ERROR_IO:
                    //failed to connect to the media
                    Log.d("Streaming Media", "MEDIA_ERROR_IO");
                    break;
                case MediaPlayer.MEDIA_ERROR_MALFORMED:
                    //bad file on server
                    Log.d("Streaming Media", "MEDIA_ERROR_MALFORMED");
                    break;
                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                    Log.d("Streaming Media", "MEDIA_INFO_METADATA_UPDATE");
                    break;
                case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                    Log.d("Streaming Media", "MEDIA_ERROR_TIMED_OUT");
                    break;
                case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                    Log.d("Streaming Media", "MEDIA_INFO_UNKNOWN");
                    break;
                case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                    Log.d("Streaming Media", "MEDIA_ERROR_UNSUPPORTED");
                    break;
                case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                    Log.d("Streaming Media", "MEDIA_INFO_BAD_INTERLEAVING");
                    break;
                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                    Log.d("Streaming Media", "MEDIA_INFO_BUFFERING_END");
                    break;
                case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                    Log.d("Streaming Media", "MEDIA_INFO_METADATA_UPDATE");
                    break;
                case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                    Log.d("Streaming Media", "MEDIA_INFO_NOT_SEEKABLE");
                    break;
                case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                    Log.d("Streaming Media", "MEDIA_INFO_VIDEO_TRACK_LAGGING");
                    break;
            }
			_state = State.ERROR;
		}
    	NativeManagedCallback(_id, Events.ERROR.getValue());
        return false;
    }
    
    /**
     * Records duration, rebuilds the track maps, selects the stored audio track, then fires LOADED
     * outside the lock and autostarts if set.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
    	Log.i("MPMP","onPrepared:");
    	synchronized(this){
    		_bufferLevel = 1.0f;
    		// getDuration returns milliseconds, or -1 when the duration is unknown, as for live
    		// streams.
    		_duration = _mediaPlayer.getDuration();
    		SetLooping(_isLooping);
			Log.i("MPMP",String.format("onPrepared.GetDuration:%f",_duration));
			_audioTrackCount = 0;
			_audioTrackMap.clear();
			_videoTrackCount = 0;
			_videoTrackMap.clear();
		    MediaPlayer.TrackInfo[] ti = _mediaPlayer.getTrackInfo();
		    for (int i = 0; i < ti.length; i++) {
		    	if (ti[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO){
		    		_audioTrackMap.put(_audioTrackCount, i);
		    		_audioTrackCount++;
		    	}
		    	if (ti[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO){
		    		_videoTrackMap.put(_videoTrackCount, i);
		    		_videoTrackCount++;
		    	}
		  	}
			Log.i("MPMP", String.format("onPrepared.AudioTrackCount:%d",_audioTrackCount));
			// The stored position is used only if it exists; the default of 0 picks the first
			// audio track when there is one.
			if (_audioTrackMap.containsKey(_activeAudioTrack))
				_mediaPlayer.selectTrack(_audioTrackMap.get(_activeAudioTrack));
    		_state = State.PREPARED;
    	}
		NativeManagedCallback(_id, Events.LOADED.getValue());
		// Play runs after the lock is released and sees PREPARED, so it takes its plain start
		// branch.
		if(_autoPlay)
			Play();
    }
    /**
     * Also called by onPlayerStateChanged with a null player on STATE_ENDED. While looping it
     * changes nothing and fires no event.
     */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        Log.i("MPMP","onCompletion:");
        synchronized(this) {
        	if (_state == State.PLAYBACKCOMPLETED)
        		return;
            if (_state == State.ERROR)
				return;
        	if(_isLooping)
        		return;
    		_state = State.PLAYBACKCOMPLETED;
        }
		NativeManagedCallback(_id, Events.PLAYBACKCOMPLETED.getValue());
		Log.i("MPMP","onCompletion.END");
    }
    
    /**
     * PREPARING and PREPARED are not in the list, so Play, Pause and SeekTo are accepted while a
     * source is still preparing.
     */
    public boolean isNotReady() {
    	if (MP){
        	return ( _mediaPlayer == null ||
        			_state == State.IDLE ||
        			_state == State.INITIALIZED ||
        			_state == State.ERROR ||
        			_state == State.END );
        } else {
        	return ( _simpleExoPlayer == null ||
        			 _state == State.IDLE ||
        			 _state == State.INITIALIZED ||
        			 _state == State.ERROR ||
        			 _state == State.END );
        }
    }
    
	/**
	 * Can arrive on any thread, so it only sets the flag, and Draw does the GL work on its own
	 * thread.
	 */
	@Override
	public void onFrameAvailable(SurfaceTexture surfaceTexture) {
		synchronized (this) {
            _frameAvailable = true;
        }
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Marks every info event as handled without recording anything.
        return true;
    }

	/**
	 * Fires TEXTURE_CHANGED only when the size actually differs, so repeated reports of one size
	 * send no event.
	 */
	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		Log.i("MPMP", "onVideoSizeChanged:" + width + ":" + height);
		synchronized(this){
			if (_videoWidth == width && _videoHeight == height){
				_videoWidth = width;
				_videoHeight = height;
			} else {
				_videoWidth = width;
				_videoHeight = height;
				NativeManagedCallback(_id, Events.TEXTURE_CHANGED.getValue());
			}
		}
	}

	/**
	 * Ignored while PREPARING; 45 percent gives 0.45. ExoPlayer reaches this through
	 * onPlayerStateChanged with a null player.
	 */
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		synchronized (this) {
			if (_state != State.PREPARING){
				_bufferLevel = percent / 100.0f;
				NativeManagedCallback(_id, Events.BUFFERING.getValue());
			}
		}
	}

	/*ExoPlayer API*/
	public void Set_EXO_LoadControl(boolean trimOnReset, int individualAllocationSize,
		int initialAllocationCount, int minBufferMs, int maxBufferMs, int bufferForPlaybackMs, int bufferForPlaybackAfterRebufferMs) {
		Log.i("MPMP","Set_EXO_LoadControl:");
		_exo_DefaultAllocator = new DefaultAllocator(trimOnReset, individualAllocationSize, initialAllocationCount);
		_exo_MinBufferMs = minBufferMs;
		_exo_MaxBufferMs = maxBufferMs;
		_exo_bufferForPlaybackMs = bufferForPlaybackMs;
		_exo_bufferForPlaybackAfterRebufferMs = bufferForPlaybackAfterRebufferMs;
		// The buffer durations are in milliseconds and become the load control's thresholds for
		// how much media to buffer before and during playback.
		_exo_LoadControl = new DefaultLoadControl(_exo_DefaultAllocator, _exo_MinBufferMs, _exo_MaxBufferMs,
		_exo_bufferForPlaybackMs, _exo_bufferForPlaybackAfterRebufferMs);
		if (_simpleExoPlayer != null){
				Stop();
				Release();
			_simpleExoPlayer.setVideoSurface(null);
			_simpleExoPlayer.removeListener(this);
			_simpleExoPlayer.setVideoListener(null);
			_simpleExoPlayer = null;
		}
		_simpleExoPlayer = ExoPlayerFactory.newSimpleInstance(_unityActivity,
	    											_exo_TrackSelector, _exo_LoadControl,
	    											null, false);
		_simpleExoPlayer.setVideoSurface(_surface);
        _simpleExoPlayer.addListener(this);
        _simpleExoPlayer.setVideoListener(this);
		Log.i("MPMP","Set_EXO_LoadControl._exo_bufferForPlaybackMs:"+_exo_bufferForPlaybackMs);
	}
	
	/**
	 * Maps the stream type to an ExoPlayer source, with everything not DASH, HLS or SS read by
	 * extractor; all use the shared data source factory and handler.
	 */
	private MediaSource _GetVideoSourceFromLoadType(LoadType loadType, Uri uri)
	{	
		MediaSource videoSource = null;
		switch(loadType) {
        case HLS:
          videoSource = new HlsMediaSource(uri, _exo_DataSourceFactory, _exo_Handler, null);
          break;
        case DASH:
          videoSource = new DashMediaSource(uri, _exo_DataSourceFactory,
          new DefaultDashChunkSource.Factory(_exo_DataSourceFactory), _exo_Handler, null);
          break;
        case SS:
          videoSource = new SsMediaSource(uri, _exo_DataSourceFactory, 
          new DefaultSsChunkSource.Factory(_exo_DataSourceFactory), _exo_Handler, null);
          break;
        default:
        	videoSource = new ExtractorMediaSource(uri, _exo_DataSourceFactory, _exo_ExtractorsFactory, _exo_Handler, null);
		}
		return videoSource;
	}
	/**
	 * Treats the first end of loading while PREPARING as prepared. The state becomes PREPARED
	 * inside, so a second call, for example from STATE_READY, does nothing.
	 */
	public void onLoadingChanged (boolean isLoading){
		Log.i("MPMP", "EXO.onLoadingChanged:" + isLoading);
		if (isLoading == false && _state == State.PREPARING)
		{
			Log.i("MPMP", "EXO.onLoadingChanged.WAS.PREPARING");
			synchronized(this){
    			_bufferLevel = 1.0f;
    			_duration = _simpleExoPlayer.getDuration();
        		SetLooping(_isLooping);
    			//TODO: MultiAudioTrack
    			Log.i("MPMP",String.format("EXO.GetDuration:%f",_duration));
    			if(_duration < 0.0)
    				Log.i("MPMP","Error or LiveStream");
    			// The track maps are cleared but not filled on this backend, so HasAudioTrack
    			// returns false for every index.
    			_audioTrackCount = 0;
    			_audioTrackMap.clear();
    			_videoTrackCount = 0;
    			_videoTrackMap.clear();
        		_state = State.PREPARED;
        	}
    		NativeManagedCallback(_id, Events.LOADED.getValue());
    		if(_autoPlay)
    			Play();
		}
	}
	/**
	 * Any ExoPlayer failure moves straight to ERROR and reports it; nothing here retries.
	 */
	public void onPlayerError (ExoPlaybackException error){
		Log.e("MPMP", "EXO.onPlayerError:" + error.getMessage());
		synchronized(this){
            _state = State.ERROR;
		}
		NativeManagedCallback(_id, Events.ERROR.getValue());
	}
	/**
	 * Turns ExoPlayer states into the same handlers MediaPlayer uses, with a null player argument.
	 */
	public void onPlayerStateChanged (boolean playWhenReady, int playbackState) {
		Log.i("MPMP", String.format("EXO.onPlayerStateChanged: %b :  %d",playWhenReady,playbackState));
		synchronized(this){
			switch(playbackState) {
	            case ExoPlayer.STATE_BUFFERING:
	            	// getBufferedPercentage is 0–100, which matches what onBufferingUpdate
	            	// expects.
	            	onBufferingUpdate(null, _simpleExoPlayer.getBufferedPercentage());
	                break;
	            case ExoPlayer.STATE_ENDED:
					// onCompletion returns early when looping, so a loop fires no
					// PLAYBACKCOMPLETED event before the seek to 0 restarts it.
					onCompletion(null);
					if (_isLooping) {
						_simpleExoPlayer.seekTo(0L);
						_simpleExoPlayer.setPlayWhenReady(true);
					}
	                break;
	            case ExoPlayer.STATE_IDLE:
	                break;
	            case ExoPlayer.STATE_READY:
	            	// Completes preparation if the loading callback has not, and reads duration
	            	// again while it is still unknown or not positive.
	            	if (_state == State.PREPARING)
	        			onLoadingChanged(false);
            		if (_duration <= 0.0){
            			_duration = _simpleExoPlayer.getDuration();
            			Log.i("MPMP",String.format("EXO.GetDuration:%f",_duration));
            		}
	            	break;
			}
		}
	}
	public void onPositionDiscontinuity (){
	}
	public void onTimelineChanged (Timeline timeline, Object manifest){
	}
	
	/*VideoListener ExoPlayer*/		
	public void onRenderedFirstFrame () {
		Log.i("MPMP", "EXO.onRenderedFirstFrame:");
	}
	/**
	 * Same change test as the MediaPlayer size callback: the event goes out only on an actual
	 * change.
	 */
	public void onVideoSizeChanged (int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
		Log.i("MPMP", "EXO.onVideoSizeChanged:" + width + ":" + height);
		synchronized(this){
			if (_videoWidth == width && _videoHeight == height){
				_videoWidth = width;
				_videoHeight = height;
			} else {
				_videoWidth = width;
				_videoHeight = height;
				NativeManagedCallback(_id, Events.TEXTURE_CHANGED.getValue());
			}
		}
	}
	public void onVideoTracksDisabled () {
	}
	
	/**
	 * Chosen in Load from the file extension alone.
	 */
	public enum LoadType {
		  DEFAULT,
		  HLS,
		  DASH,
		  SS,
	}
	
	public enum State
    {
		IDLE,
		INITIALIZED,
		PREPARING,
		PREPARED,
		STARTED,
		PAUSED,
		PLAYBACKCOMPLETED,
		STOPPED,
		END,
		ERROR,
    }
    
	/**
	 * Explicit codes passed to NativeManagedCallback; native code must use the same numbers, which
	 * do not depend on the order of the constants.
	 */
	public enum Events
	{
		LOAD (0),
		LOADED(1),
		PLAY(2),
		PAUSE(3),
		STOP(4),
		DESTROY(5),
		ERROR(6),
		PLAYBACKCOMPLETED(7),
		AVF_PIXELBUFFER_ERROR(8),
		TEXTURE_CHANGED(9),
		BUFFERING(10);
		
		private final int value;
		Events(int value)
		{
			this.value = value;
		}
		public int getValue()
		{
			return this.value;
		}
	}

	static {
        // Loads the native library when the class loads; if it fails, the class cannot be used,
        // because every native method below depends on it.
        System.loadLibrary("MPMP");
	}
	/**
	 * Each native entry point is keyed by the player's id.
	 */
	public native void NativeNewMediaPlayer(int id, MPMP player);
	public native int NativeGetSurfaceTexture(int id);
	public native void NativeInitGLComponents(int id);
	public native void NativeSetVideoSize(int id, int width, int height);
	public native void NativeDraw(int id, float [] mSTMatrix);
	public native void NativeManagedCallback(int id, int event);
	public native void NativeDestroyMediaPlayer(int id);

}
