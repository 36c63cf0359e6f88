/*
 * Keeps one shared video capturer for the process and passes its events on to any number of
 * observers, each registered under a tag. createVideoCapturer picks the video source from the
 * Config: a custom enumerator, an external capturer, a video file, or a camera through Camera2 or
 * Camera1. startCapturer then initializes and starts that capturer with this singleton as its
 * observer, and each start, stop and frame event is passed on to every registered observer. The
 * observer map, the started flag, the capturer and its texture helper are shared state. When
 * removeObserver empties the map, capture stops and the capturer and helper are disposed, so
 * createVideoCapturer must run again before the next start.
 */
package com.draroria.sdk.core;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.draroria.sdk.Config;
import com.draroria.sdk.RemonError;
import com.draroria.sdk.RemonException;
import com.draroria.sdk.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.CapturerObserver;
import org.webrtc.EglBase;
import org.webrtc.FileVideoCapturer;
import org.webrtc.Logging;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;

public class RemonCapturerManager implements CapturerObserver {
	private static RemonCapturerManager sInstance;
	/**
	 * Observers keyed by tag; putting a tag that is already present replaces its observer instead
	 * of adding a second one.
	 */
	private HashMap<String, CapturerObserver> mObserverMap = new HashMap<>();
	/**
	 * Guards the observer map and, in startCapturer and stopCapturer, the started flag.
	 */
	private final Object mLocker = new Object();
	private final String TAG = "RemonCapturerManager";

	private SurfaceTextureHelper mSurfaceTextureHelper;
	private VideoCapturer mVideoCapturer = null;
	/**
	 * Set by startCapturer and cleared by stopCapturer, so repeated starts initialize and start
	 * the capturer only once.
	 */
	private boolean mIsStartedCapturer = false;

	private RemonCapturerManager() {

	}

	/**
	 * Synchronized so that two first calls cannot build two instances.
	 */
	static synchronized RemonCapturerManager getInstance() {
		if (sInstance == null) {
			sInstance = new RemonCapturerManager();
		}
		return sInstance;
	}

	VideoCapturer getVideoCapturer() {
		return mVideoCapturer;
	}

	void addObserver(String tag, CapturerObserver observer) {
		synchronized (mLocker) {
			mObserverMap.put(tag, observer);
			// Once more than one observer is registered, the newcomer is told at once that capture
			// started, without checking the capturer; only the first observer waits for the
			// capturer's own start event.
			if (mObserverMap.size() > 1) {
				observer.onCapturerStarted(true);
			}
		}
	}

	public int getCount(){
		return mObserverMap.size();
	}

	public boolean isStartedCapturer() {
		return mIsStartedCapturer;
	}

	void removeObserver(String tag) {
		if (mObserverMap.containsKey(tag)) {
			Log.d(TAG, "removeObserver, id=" + tag);
			synchronized (mLocker) {
				mObserverMap.remove(tag);
			}
		}
		// Checked even when the tag was not present, so removing any tag while the map is empty
		// also tears everything down; both fields are nulled so the guard in createVideoCapturer
		// lets a new capturer be built.
		if (mObserverMap.size() == 0) {
			if (mVideoCapturer != null) {
				stopCapturer();
				mVideoCapturer.dispose();
			}
			if (mSurfaceTextureHelper != null) {
				mSurfaceTextureHelper.dispose();
			}
			mSurfaceTextureHelper = null;
			mVideoCapturer = null;
		}
	}

	void createVideoCapturer(Context context, Config config, EglBase eglBase) throws RemonException {
		// At most one capturer is held; a second call while one exists returns without reading the
		// config.
		if (mVideoCapturer != null)
			return;

		Logger.d(TAG, "createVideoCapturer");
		// The helper is created before the branches, so the screen-capture branch below returns
		// with a helper but no capturer.
		mSurfaceTextureHelper = SurfaceTextureHelper.create(
				"CaptureThread", eglBase.getEglBaseContext());

		// A custom enumerator takes precedence over the external capturer and over every built-in
		// source.
		if (config.customVideoCapturerCreator != null) {
			Logger.d(TAG, "createVideoCapturer: Using CustomVideoCapturerCreator");
			CameraEnumerator enumerator = config.customVideoCapturerCreator.getCustomVideoCapturer();
			mVideoCapturer = createCameraCapturer(config, enumerator);

		} else if (config.isUseExternalCapturer()) {
			Logger.d(TAG, "createVideoCapturer: Using External Sample Capturer");
			// The external capturer path turns Camera2 and texture capture off in the shared
			// config.
			config.setCamera2(false);
			config.setCaptureToTexture(false);
			mVideoCapturer = new RemonExternalCapturer();

		} else {

			// Overwrites the caller's camera settings: above API 21 (LOLLIPOP) it selects Camera2
			// with texture capture, and at 21 or below it selects Camera1 without texture capture.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
				config.setCamera2(true);
				config.setCaptureToTexture(true);
			} else {
				config.setCamera2(false);
				config.setCaptureToTexture(false);
			}

			String videoFileAsCamera = config.getVideoFileAsCamera();
			// A configured video file wins over screen capture and the camera.
			if (videoFileAsCamera != null) {
				try {
					mVideoCapturer = new FileVideoCapturer(videoFileAsCamera);
				} catch (IOException e) {
					Logger.e(TAG, "createVideoCapturer: Failed to open video file for emulated camera");
					throw new RemonException(RemonError.mediaError, 4100,
							"Failed to open video file for emulated camera");
				}

			} else if (config.isScreenCapturer()) {
				// Screen capture leaves mVideoCapturer null and throws nothing, so a later
				// startCapturer does nothing.
				return;

			} else {
				if (config.isCamera2()) {
					if (!config.isCaptureToTexture()) {
						Logger.e(TAG, "createVideoCapturer: camera2 is support only texture mode");
						throw new RemonException(RemonError.mediaError, 4165,
								"camera2 is support only texture mode");
					}
					Logger.d(TAG, "createVideoCapturer: Creating capturer using camera2 API.");
					mVideoCapturer = createCameraCapturer(config,new Camera2Enumerator(context));
				} else {
					Logger.d(TAG, "createVideoCapturer: Creating capturer using camera1 API.");
					mVideoCapturer = createCameraCapturer(config,new Camera1Enumerator(false));
				}
			}
			// Only the built-in branch turns a null capturer into an exception; the
			// custom-enumerator branch keeps whatever createCameraCapturer returned.
			if (mVideoCapturer == null) {
				Logger.e(TAG, "createVideoCapturer: Failed to open camera");
				throw new RemonException(RemonError.mediaError, 4165,
						"Failed to open camera");
			}
			Logger.d(TAG, "createVideoCapturer: " + mVideoCapturer.getClass().getCanonicalName());
		}
	}

	/**
	 * Returns null when the enumerator lists no devices; otherwise it tries the preferred facing
	 * first, then any device that is not front-facing, and returns null if every attempt yields no
	 * capturer.
	 */
	private VideoCapturer createCameraCapturer(
			Config config,CameraEnumerator enumerator) {
		final String[] deviceNames = enumerator.getDeviceNames();
		VideoCapturer capturer;
		if (deviceNames.length == 0) {
			return null;
		}

		// First, try the preferred front or back facing camera
		Logger.d(TAG, "createCameraCapturer: Looking for Front/Back cameras.");

		// Front preference: returns the first front-facing device whose capturer can be created.
		if(config.isFirstFrontFacing()) {
			for(String deviceName : deviceNames) {
				if (enumerator.isFrontFacing(deviceName)) {
					Logger.d(TAG, "createCameraCapturer: Creating front facing camera capturer.");
					capturer = enumerator.createCapturer(deviceName,null);
					if (capturer != null) {
						return capturer;
					}
				}
			}
		} else {
			// Tracks the latest front index and takes a non-front device that comes right after
			// it. For [back0, front1, back2]: i=1 sets the front index to 1, and i=2 equals 1+1,
			// so device 2 is chosen; if no device matches, index 0 is used.
			int findFrontCamNum = 0;
			int useBackCamNum = 0;
			for(int i = 0; i < deviceNames.length; i++) {
				if(enumerator.isFrontFacing(deviceNames[i]) == true){
					findFrontCamNum = i;
				} else if(findFrontCamNum + 1 == i) {
					useBackCamNum = i;
				}
			}

			// When the list starts with a back camera and ends with a front one, index 0 is
			// chosen; for [back0, front1] the loop already leaves 0, and this keeps it.
			if(enumerator.isFrontFacing(deviceNames[deviceNames.length - 1]) && enumerator.isBackFacing(deviceNames[0])){
				useBackCamNum = 0;
			}

			// A single attempt; if it yields null, the search falls through to the non-front loop
			// below.
			capturer = enumerator.createCapturer(deviceNames[useBackCamNum],null);
			if (capturer != null) {
				return capturer;
			}
		}

		Logger.d(TAG, "createCameraCapturer: Looking for other cameras.");
		// Also reached when the front preference found no usable front camera.
		for (String deviceName : deviceNames) {
			if (!enumerator.isFrontFacing(deviceName)) {
				Logging.d(TAG, "createCameraCapturer: Creating other camera capturer.");
				capturer = enumerator.createCapturer(deviceName, null);
				if (capturer != null) {
					return capturer;
				}
			}
		}
		return null;
	}

	// 카메라 시작
	void startCapturer(@NotNull Context context, Config config) {
		Log.d(TAG, "startCapturer");
		if (mVideoCapturer != null) {
			synchronized (mLocker) {
				// The check and the set happen under the lock, so only the first call starts
				// capture; the singleton is passed as the capturer's observer so its events reach
				// the forwarding methods below.
				if (!mIsStartedCapturer) {
					mIsStartedCapturer = true;
					mVideoCapturer.initialize(
							mSurfaceTextureHelper, context, getInstance());
					mVideoCapturer.startCapture(
							config.videoWidth, config.videoHeight, config.getVideoFps());
					Log.d(TAG, "startCapturer: capturer stated");

				}
			}
		}
	}

	/**
	 * Exceptions from stopCapture are logged and swallowed, and the flag is cleared even when no
	 * capturer exists.
	 */
	void stopCapturer() {
		synchronized (mLocker) {
			if (mVideoCapturer != null && mIsStartedCapturer) {
				try {
					Log.d(TAG, "stopCapturer");
					mVideoCapturer.stopCapture();
				} catch (Exception ignored) {
					Log.d(TAG, "stopCapturer: e=" + ignored.toString());
				}
				Log.d(TAG, "stopCapturer: capturer stopped");
			}
			mIsStartedCapturer = false;
		}
	}

	/**
	 * Only camera capturers are switched: the old one is stopped and disposed, and the facing
	 * preference is flipped so that createCameraCapturer picks the other side. The enumerator
	 * follows the config's Camera2 flag set at creation, and the existing texture helper and
	 * observers are reused.
	 */
	void switchCameraCapturer(Context context, Config config) {
		if (mVideoCapturer != null
				&& mVideoCapturer instanceof CameraVideoCapturer) {

			// 카메라 종료
			stopCapturer();
			mVideoCapturer.dispose();

			if(config.isFirstFrontFacing()) {
				config.isFirstFrontFacing = false;
			} else {
				config.isFirstFrontFacing = true;
			}

			if(config.isCamera2()){
				mVideoCapturer = createCameraCapturer(config,new Camera2Enumerator(context));
			} else {
				mVideoCapturer = createCameraCapturer(config,new Camera1Enumerator(false));
			}
			// 카메라 다시 시작
			startCapturer(context, config);
		}
	}

	/** A copy of the registered observers, taken under the lock that guards the map. */
	private Collection<CapturerObserver> observers() {
		synchronized (mLocker) {
			return new ArrayList<>(mObserverMap.values());
		}
	}

	/**
	 * Passed on to every observer in the map, as it stands when the event arrives.
	 */
	@Override
	public void onCapturerStarted(boolean successed) {
		for (CapturerObserver observer : observers()) {
			observer.onCapturerStarted(successed);
		}
	}

	/**
	 * Like the other forwarding methods, this iterates a copy, so an observer that adds or removes
	 * tags during the callback does not change the collection being looped over.
	 */
	@Override
	public void onCapturerStopped() {
		for (CapturerObserver observer : observers()) {
			observer.onCapturerStopped();
		}
	}

	@Override
	public void onFrameCaptured(VideoFrame videoFrame) {
		// The same frame object is handed to each observer in turn, in the map's iteration order.
		for (CapturerObserver observer : observers()) {
			observer.onFrameCaptured(videoFrame);
		}
	}
}
