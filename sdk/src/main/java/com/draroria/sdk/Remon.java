/*
 * Remon is the SDK's entry point: it checks the config, builds a RemonContext around it, and hands
 * call, broadcast and media requests on to the WebSocket client, REST handler or media manager
 * that the context holds. Construction runs createObjects and then init. The two-argument
 * constructor skips init, so the caller must call init() before the media and peer-connection
 * managers exist in the context. One EglBase is kept in a static field and shared by every
 * instance's video views, and the volume step in gRemonVolume is also static. close marks the
 * context as closing, disconnects the socket, and then posts view release and context shutdown, in
 * that order, to the main thread.
 */
package com.draroria.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.draroria.sdk.core.PeerConnectionManager;
import com.draroria.sdk.core.PeerConnectionMediaManager;
import com.draroria.sdk.data.AudioType;
import com.draroria.sdk.data.ChannelType;
import com.draroria.sdk.network.RestServiceHandler;
import com.draroria.sdk.util.Logger;

import org.webrtc.EglBase;
import org.webrtc.PeerConnectionFactory;

import static android.media.AudioManager.STREAM_MUSIC;
import static android.media.AudioManager.STREAM_VOICE_CALL;

@SuppressWarnings({"unused", "WeakerAccess"})
public class Remon {
    // Tag used in every log line here and as the seed of hashCode, so it is the same for all
    // instances.
    private final String TAG = "_Remon_";

    private Handler mMainHandler;
    // Created by the first instance to run createObjects and reused by all later instances, so all
    // local and remote views render against one EGL context.
    private static EglBase sRootEglBase = null;
    // Placeholder maximum until init reads the real maximum of the chosen audio stream.
    private int mMaxVolume = 15;
    // Current volume step from 0 to mMaxVolume, shared by all instances; init overwrites it with
    // the stream's current volume, and the up/down methods step it by one.
    public static int gRemonVolume = 5;

    private RemonContext mRemonContext = null;
    private PeerConnectionFactory.Options mOptions = null;

    private RestServiceHandler mRestfulService;

    PeerConnectionMediaManager getMediaManager() {
        return mRemonContext.getMediaManager();
    }

    // Keeps callers from building an instance with no context or config.
    private Remon() {
    }

    public Remon(Context context, Config config, RemonObserver observer) throws RemonException {
        this.validateInitParameter(context, config, observer);
        // Without a context or config there is nothing to build; the observer has the error.
        if (context == null || config == null) return;
        // createObjects must run first, because init uses the context and REST handler it builds.
        this.createObjects(context, config);
        this.init(observer);
    }

    // Has no observer, so any validation error is thrown; init is not called here.
    public Remon(Context context, Config config) throws RemonException {
        this.validateInitParameter(context, config, null);
        this.createObjects(context, config);
    }

    @Override
    protected void finalize() throws Throwable {
        if (mMainHandler != null) {
            mMainHandler = null;
        }

        super.finalize();
    }

    private void createObjects(Context context, Config config)  {
        Logger.d(TAG, "createObjects");

        // Logger takes its settings from config before the handler and EGL setup log anything
        // else.
        Logger.initialize(config);
        // Bound to the main looper so the view teardown in close and softClose runs on the UI
        // thread.
        mMainHandler = new Handler(Looper.getMainLooper());

        if (sRootEglBase == null) {
            sRootEglBase = EglBase.create();
        }

        mRemonContext = new RemonContext(context, config);
        // Gives the context a back-reference to this instance, alongside the shared EglBase.
        mRemonContext.setRemon(this);
        mRemonContext.setEglBase(sRootEglBase);
        mRestfulService = new RestServiceHandler(mRemonContext);

        Logger.v(TAG, "createObjects: createAudioManager is completed");

    }

    // Reuses the observer the context already holds, such as after the two-argument constructor.
    public void init() {
        init(mRemonContext.getObserver());
    }

    // Order matters: the observer is stored first, then the REST handler starts, then the media
    // manager and the peer-connection factory are created and stored, then the volume is read, and
    // the views are set up last.
    public void init(RemonObserver observer) {
        mRemonContext.setObserver(observer);
        Logger.v(TAG, "init: observer setting is completed");

        mRestfulService.init();
        Logger.v(TAG, "init: init service init is completed");

        PeerConnectionMediaManager mediaManager = new PeerConnectionMediaManager(mRemonContext);
        mediaManager.createAudioManager();
        mRemonContext.setMediaManager(mediaManager);

        PeerConnectionManager peerConnectionManager = new PeerConnectionManager(mRemonContext);
        peerConnectionManager.createPeerConnectionFactory();
        mRemonContext.setPeerConnectionManager(peerConnectionManager);

        if ( mediaManager.getAudioManager() != null ) {
            // Picks the stream that matches the configured audio type: AudioType.MUSIC reads
            // STREAM_MUSIC, and any other type reads STREAM_VOICE_CALL.
            int streamType = mRemonContext.getConfig().audioType == AudioType.MUSIC ? STREAM_MUSIC : STREAM_VOICE_CALL;
            mMaxVolume = mediaManager.getAudioManager().getStreamMaxVolume(streamType);
            // Replaces the shared volume step for every instance with the device's current level
            // on that stream.
            gRemonVolume = mediaManager.getAudioManager().getStreamVolume(streamType);
        }

        Config config = mRemonContext.getConfig();
        // Views are set up only for video calls, and only when not yet activated; an exception is
        // logged and swallowed so init still finishes.
        if ( config.isVideoCall() ) {
            if (config.getRemoteView() != null) {
                try {
                    if ( !config.getRemoteView().isActivated() ) {
                        // Uses the shared EGL context so this view and the local view draw from
                        // the same EglBase.
                        config.getRemoteView().init(sRootEglBase.getEglBaseContext(), null);
                        Logger.v(TAG, "createObjects: remote view init is completed");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Logger.e(TAG, "createObjects: Remote view is already initialized");
                }
            }

            if (config.getLocalView() != null) {
                try {
                    if (!config.getLocalView().isActivated()) {
                        config.getLocalView().init(sRootEglBase.getEglBaseContext(), null);
                        Logger.v(TAG, "createObjects: local view init is completed");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Logger.e(TAG, "createObjects: Local view is already initialized");
                }
            }
        }
    }

    // Rules: context and config must be non-null (4100), key 3 to 100 chars, service id 2 to 100
    // chars (4101 if too short or null, 4100 if over 100). With no observer the error is thrown.
    // With an observer it goes to onError and this returns normally, so construction carries on,
    // unless the context or config is missing.
    private void validateInitParameter(Context context, Config config, RemonObserver observer) throws RemonException {
        Logger.d(TAG, "validateInitParameter");

        RemonException errCode = null;
        if ( context == null || config == null) {
            errCode = new RemonException(RemonError.initError, 4100, "android context or config is null. check builder().context( YourContext )");
        } else if ( config.getKey() == null || config.getKey().length() < 3 ||
                config.getServiceId() == null || config.getServiceId().length() < 2 ) {
            errCode = new RemonException(RemonError.initError, 4101, "serviceID or key is not available");
        } else if ( config.getKey().length() > 100 || config.getServiceId().length() > 100 ) {
            errCode = new RemonException(RemonError.initError, 4100, "key length is too long" );
        }

        if ( errCode != null ) {
            if ( observer == null ) {
                throw errCode;
            } else {
                observer.onError(errCode);
            }
        }
  }

    // Goes straight to the WebSocket client, with none of the closing or null checks used by
    // createCast.
    public void searchChannels(String targetId) {
        mRemonContext.getWebSocketClient().searchChannels(targetId);
    }

    // Results come back through the REST handler, not as a return value.
    void fetchCasts() {
        mRestfulService.getRooms();
    }

    void fetchCalls() {
        mRestfulService.getCalls();
    }

    // Success and failure go to the two callbacks passed in.
    void fetchChannels(String roomId, RemonClientData.OnFetchCallback callback, RemonClientData.OnFetchFailedCallback failedCallback) {
        mRestfulService.getChannelListInRoom(roomId, callback, failedCallback);
    }

    public void sendMessage(String message) {
        mRemonContext.getWebSocketClient().sendMessage(message);
    }

    public void sendMessage(String channelId, String message) {
        mRemonContext.getWebSocketClient().sendMessage(channelId, message);
    }

    // Fails fast: a null context (after close) throws 4102, and a closing context throws 4111,
    // before any state is changed.
    void createCast(String channelName, String targetId) throws RemonException {
        if ( mRemonContext == null) {
            throw new RemonException(RemonError.wsError, 4102, "RemonContext is null. this connection was closed before.");
        }

        if ( mRemonContext.isClosing ) {
            throw new RemonException(RemonError.wsError, 4111, "This connection is closing now.");
        }

        // Marks this side as the channel creator in the shared context.
        mRemonContext.isMaster = true;

        // A null name is sent as "noname" so the channel request always carries a name.
        if (channelName == null)
            channelName = "noname";

        // A missing socket client is reported to the observer instead of thrown, so the caller
        // gets no exception in that case.
        if ( mRemonContext.getWebSocketClient() == null ) {
            mRemonContext.getObserver().onError(new RemonException(RemonError.wsError, 4241, "WebSocketClient is null"));
        } else {
            mRemonContext.getWebSocketClient().createBroadcastChannel(channelName,
                    targetId, ChannelType.BROADCAST);
        }
    }

    void joinCast(String targetId) throws RemonException {
        if ( mRemonContext == null) {
            throw new RemonException(RemonError.wsError, 4102, "RemonContext is null. this connection was closed before.");
        }

        if ( mRemonContext.isClosing ) {
            throw new RemonException(RemonError.wsError, 4111, "This connection is closing now.");
        }

        // Ids up to 100 characters are accepted, and a null id passes this check and is sent as
        // is.
        if ( targetId != null && targetId.length() > 100) {
            throw new RemonException(RemonError.wsError, 4111, "channelId is invalid :\" + name");
        }

        Logger.d(TAG, "joinChannel: id=" + targetId);

        mRemonContext.isMaster = true;

        if ( mRemonContext.getWebSocketClient() == null ) {
            mRemonContext.getObserver().onError(new RemonException(RemonError.wsError, 4241, "WebSocketClient is null"));
        } else {
            // Joins as ChannelType.VIEWER, while createCast creates with ChannelType.BROADCAST.
            mRemonContext.getWebSocketClient().joinBroadcastChannel(targetId, ChannelType.VIEWER);
        }
    }

    /**
     * The older name of joinCast.
     */
    public void joinRoom(String targetId) throws RemonException {
        joinCast(targetId);
    }

    // Same guards as createCast, but it asks the socket client for a broadcast room and sends no
    // target id.
    public void createRoom(String channelName) throws RemonException {
        if ( mRemonContext == null) {
            throw new RemonException(RemonError.wsError, 4102, "RemonContext is null. this connection was closed before.");
        }

        if ( mRemonContext.isClosing ) {
            throw new RemonException(RemonError.wsError, 4111, "This connection is closing now.");
        }

        mRemonContext.isMaster = true;

        if (channelName == null)
            channelName = "noname";

        if (mRemonContext.getWebSocketClient() == null) {
            mRemonContext.getObserver().onError(new RemonException(RemonError.wsError, 4241, "WebSocketClient is null"));
        } else {
            mRemonContext.getWebSocketClient().createBroadcastRoom(channelName);
        }
    }

    // Ids over 100 characters are dropped without an error, and nothing is sent if the socket
    // client is absent.
    void simulcastRoom(String role, String targetId) {
        if (targetId != null && targetId.length() > 100) return ;

        if ( mRemonContext.getWebSocketClient() != null ) {
            mRemonContext.getWebSocketClient().simulcastChannelView(role, targetId, ChannelType.VIEWER);
        }
    }

    // Same guard order as joinCast; isMaster is set to false here to mark the connecting side, not
    // the creator.
    public void connectChannel(String targetId) throws RemonException {
        if ( mRemonContext == null ) {
            throw new RemonException(RemonError.wsError, 4102, "RemonContext is null. this connection was closed before.");
        }


        if ( mRemonContext.isClosing ) {
            throw new RemonException(RemonError.wsError, 4111, "This connection is closing now.");
        }

        if ( targetId != null && targetId.length() > 100) {
            throw new RemonException(RemonError.wsError, 4111, "channelId is invalid :\" + name");
        }

        mRemonContext.isMaster = false;
        if ( mRemonContext.getWebSocketClient() == null ) {
            mRemonContext.getObserver().onError(new RemonException(RemonError.wsError, 4241, "WebSocketClient is null"));
        } else {
            mRemonContext.getWebSocketClient().connectChannel(targetId);
        }
    }

    void setAudioEnabled(boolean enableAudio) {
        mRemonContext.getMediaManager().setAudioEnabled(enableAudio);
    }

    public void setLocalAudioEnabled(boolean enableAudio) {
        mRemonContext.getMediaManager().setLocalAudioEnabled(enableAudio);
    }

    public void setRemoteAudioEnabled(boolean enableAudio) {
        mRemonContext.getMediaManager().setRemoteAudioEnabled(enableAudio);
    }

    /**
     * Set the audio volume through the media manager.
     */
    void setAudioVolume(int level) {
                // Passes the level straight to the media manager, with no null check on it.
                mRemonContext.getMediaManager().setVolume(level);
    }

    // Like the other media setters below, this does nothing when init has not yet stored a media
    // manager.
    void setVideoEnabled(boolean enabled) {
        if ( mRemonContext.getMediaManager() != null ) {
            mRemonContext.getMediaManager().setVideoEnabled(enabled);
        }
    }

    public void setLocalVideoEnabled(boolean enabled) {
        if ( mRemonContext.getMediaManager() != null ) {
            mRemonContext.getMediaManager().setLocalVideoEnabled(enabled);
        }
    }

    public void setRemoteVideoEnabled(boolean enabled) {
        if ( mRemonContext.getMediaManager() != null ) {
            mRemonContext.getMediaManager().setRemoteVideoEnabled(enabled);
        }
    }

    void pauseLocalVideo() {
        if ( mRemonContext.getMediaManager() != null ) {
            mRemonContext.getMediaManager().stopVideoSource();
        }
    }

    public void setMicMute(boolean isMute){
        if(mRemonContext.getMediaManager() != null) {
            mRemonContext.getMediaManager().setMicMute(isMute);
        }
    }

    void setSpeakerphoneOn(boolean isSpeakerOn){
        if(mRemonContext.getMediaManager() != null) {
            mRemonContext.getMediaManager().setSpeakerphoneOn(isSpeakerOn);
        }
    }

    void startLocalVideo() {
        if ( mRemonContext.getMediaManager() != null ) {
            mRemonContext.getMediaManager().startVideoSource();
        }
    }

    // Works only while the context is in the INIT state, and returns false otherwise.
    public boolean showLocalvideo() {
        Logger.d(TAG, "showLocalvideo: ");
        if ( mRemonContext.getState() != RemonState.INIT ) {
            return false;
        }

        if ( mRemonContext.getMediaManager() != null ) {
            try {
                // A capturer failure is handed to the observer and reported as false, so no stream
                // is built on a failed capturer.
                mRemonContext.getMediaManager().createVideoCapturer();
            } catch (RemonException rex) {
                mRemonContext.getObserver().onError(rex);
                return false;
            }

            Logger.d(TAG, "showLocalvideo: capturer is created");
            // Uses the static factory that PeerConnectionManager builds in init, so init must run
            // before this call.
            mRemonContext.getMediaManager().createLocalMediaStream(PeerConnectionManager.sPeerConnectionFactory);

            return true;
        }

        return false;
    }



    // Unlike the setters above, this has no null check on the media manager.
    public void switchCamera() {
        mRemonContext.getMediaManager().switchCamera();
    }

    public RemonContext getRemonContext() {
        return mRemonContext;
    }

    void stopVideoSource() {
        if ( mRemonContext.getMediaManager() != null ) {
            mRemonContext.getMediaManager().stopVideoSource();
        }
    }

    void startVideoSource() {
        if ( mRemonContext.getMediaManager() != null ) {
            mRemonContext.getMediaManager().startVideoSource();
        }
    }

    // Called when a camera switch finishes and passes the result to the observer; it is skipped
    // once close has cleared the context.
    public void onCameraSwitchDone(boolean isFrontCamera) {
        if ( mRemonContext != null ) {
            mRemonContext.getObserver().onCameraSwitchDone(isFrontCamera);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Remon remon = (Remon) o;

        // Two instances are equal when their contexts are equal.
        return mRemonContext.equals(remon.mRemonContext);
    }

    @Override
    public int hashCode() {
        // TAG is the same for all instances, so the hash changes only with the context.
        int result = TAG.hashCode();
        result = 31 * result + mRemonContext.hashCode();
        return result;
    }

    // Same as close except that the socket client is only disconnected from its channel, not
    // closed.
    @Deprecated
    public void softClose() {
        Logger.d(TAG, "close: remon soft close is called");
        if ( mRemonContext == null) {
            Logger.d(TAG, "close: remon context is null");
            return;
        }

        if ( mRemonContext.isClosing ) {
            Logger.d(TAG, "close: remon is closing.");
            return;
        }
        // Setting the flag before teardown makes repeated close calls return early and makes
        // create/join/connect throw 4111 until the context is cleared.
        mRemonContext.isClosing = true;

        if ( mRemonContext.getWebSocketClient() != null ) {
            mRemonContext.getWebSocketClient().disconnectionChannel();
        }

        // Handler tasks run in the order they are posted, so the views are released before the
        // context is closed by the next task.
        mMainHandler.post(() -> {
            if ( mRemonContext == null)
                return;

            Config config = mRemonContext.getConfig();
            if ( config.getLocalView() != null ) {
                config.getLocalView().clearImage();
                config.getLocalView().release();
                config.setLocalView(null);
            }

            if ( config.getRemoteView() != null) {
                config.getRemoteView().clearImage();
                config.getRemoteView().release();
                config.setRemoteView(null);
            }
        });

        // After this runs, mRemonContext is null, so later close calls return at the first check
        // and create/join calls throw 4102.
        mMainHandler.post(() -> {
            if ( mRemonContext != null ) {
                mRemonContext.close();
                mRemonContext = null;
                Logger.d(TAG, "remon close is done");
            }
        });
        mOptions = null;
    }


    public void close() {
        Logger.d(TAG, "close: remon close is called");
        if ( mRemonContext == null) {
            Logger.d(TAG, "close: remon context is null");
            return;
        }

        if ( mRemonContext.isClosing ) {
            Logger.d(TAG, "close: remon is closing.");
            return;
        }
        mRemonContext.isClosing = true;

        // Disconnects from the channel first and then closes the socket client itself.
        if ( mRemonContext.getWebSocketClient() != null ) {
            mRemonContext.getWebSocketClient().disconnectionChannel();
            mRemonContext.getWebSocketClient().close();
        }


        // Clears and releases each view on the main thread, then removes it from the config so
        // init will not reuse it.
        mMainHandler.post(() -> {
            if ( mRemonContext == null)
                return;

            Config config = mRemonContext.getConfig();
            if ( config.getLocalView() != null ) {
                config.getLocalView().clearImage();
                config.getLocalView().release();
                config.setLocalView(null);
            }

            if ( config.getRemoteView() != null) {
                config.getRemoteView().clearImage();
                config.getRemoteView().release();
                config.setRemoteView(null);
            }
        });

        // Closes the context only after the view-release task posted above has run.
        mMainHandler.post(() -> {
            if ( mRemonContext != null ) {
                mRemonContext.close();
                mRemonContext = null;
                Logger.d(TAG, "remon close is done");
            }
        });
        mOptions = null;
    }

    // Example: with mMaxVolume 15 and gRemonVolume 5, the step becomes 6, f is 6/15 = 0.4, 15 *
    // 0.4 = 6.0, and setAudioVolume(6) is called. The step is capped at mMaxVolume and still
    // changes when no peer-connection manager exists; the volume is only applied when one does.
    void setAudioVolumeUp() {
        if ( gRemonVolume < mMaxVolume) {
            gRemonVolume++;
        }

        if ( mRemonContext.getPeerConnectionManager() != null ) {
            float f = gRemonVolume / (float)mMaxVolume;
            float tempVolume = mMaxVolume * f;
            setAudioVolume(Math.round(tempVolume));
        }
    }

    // Stops at 0; the same scaling as setAudioVolumeUp turns the new step back into a level, so a
    // step of 0 gives setAudioVolume(0).
    void setAudioVolumeDown() {
        if ( gRemonVolume > 0)
            gRemonVolume--;

        if ( mRemonContext.getPeerConnectionManager() != null ) {
            float f = gRemonVolume / (float)mMaxVolume;
            float tempVolume = mMaxVolume * f;
            setAudioVolume(Math.round(tempVolume));
        }
    }

}
