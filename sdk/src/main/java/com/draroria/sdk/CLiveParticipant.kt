/*
 * Wraps a RemonClient as one participant of a CLiveConference, with Type choosing the role:
 * PUBLISH creates a room, VIDEO_SUBSCRIBE and AUDIO_SUBSCRIBE join a channel, and MEMBER opens no
 * connection. createPeer installs the handlers for the role, so it should run before connect,
 * which initializes the client and creates or joins chId. If the client is not yet initialized,
 * that create or join waits for the init-state callback. Events from the base client come through
 * the overridden on* methods, are posted to mCallbackHandler, and are forwarded to the stored
 * callbacks or to the conference.
 */
package com.draroria.sdk

import com.draroria.sdk.data.Channel
import com.draroria.sdk.data.CloseType
import com.draroria.sdk.stat.RemonStatReport
import com.draroria.sdk.util.Logger

class CLiveParticipant
/**
 * chId is the channel that connect creates or joins; for a publisher it is overwritten with the
 * base client's channelId once creation is reported.
 */
constructor(mCLiveConference: CLiveConference?, var type: Type, config: Config?, var chId: String)
    : RemonClient(RemonClientData.RemonType.RemonRoom) {

    companion object {
        private const val TAG = "RemonParticipant"
    }

    interface OnParticipantEventCallback {
        fun onParticipantEvent(participant: CLiveParticipant?)
    }

    interface OnCreateCallback {
        fun onCreate(id: String)
    }

    interface OnJoinCallback {
        fun onJoin()
    }

    interface OnCloseCallback {
        fun onClose()
    }

    interface OnRoomEventCallback {
        fun onRoomEvent(type: String, channel: String)
        fun onChannelEvent(type: String, sharedCh: String, linkedCh: String)
    }

    enum class Type {
        PUBLISH,
        VIDEO_SUBSCRIBE,
        AUDIO_SUBSCRIBE,
        MEMBER,
    }

    var tag: Any? = null

    // Written by the onError handlers of both roles; errors thrown by createRoom or joinCast are
    // only logged and never land here.
    var latestError: RemonException? = null
        private set


    // Keyed by event name, so registering the same name again replaces the earlier listener; the
    // shown keys are "onSwitchCamera" (publisher) and "onError" (subscriber).
    private val mEventCallbacks = HashMap<String, OnParticipantEventCallback>()

    private var onCreate: OnCreateCallback? = null
    private var onJoin: OnJoinCallback? = null
    private var onClose: OnCloseCallback? = null
    private var onRoomEventCallback: OnRoomEventCallback? = null

    private var mCLiveConference:CLiveConference? = mCLiveConference


    // The participant works on a clone rather than the caller's Config; if cloning throws, the
    // stack trace is printed and the inherited config is kept.
    init {
        try {
            if (config != null) {
                this.config = config.clone() as Config
            }
        } catch (e: CloneNotSupportedException) {
            e.printStackTrace()
        }
    }

    // Returns this so registrations chain, e.g. on("onError", a).on("onSwitchCamera", b).
    fun on(event: String, callback: OnParticipantEventCallback) : CLiveParticipant {
        mEventCallbacks[event] = callback
        return this
    }

    fun createPeer() {
        // MEMBER falls through with no handlers installed, so every later event for it finds null
        // callbacks.
        when (type) {
            Type.PUBLISH -> {
                initCast()
            }
            Type.VIDEO_SUBSCRIBE -> {
                initCastReceiver()
            }
            Type.AUDIO_SUBSCRIBE -> {
                initCastReceiver()
            }
            else -> {

            }
        }
    }

    // connect never initializes a MEMBER, so closing one only drops the conference link; the other
    // types close the underlying client.
    override fun close() {
        when (type) {
            Type.MEMBER -> {
                mCLiveConference = null
            }
            else -> {
                super.close()
            }
        }
    }

    private fun initCast() {
        onInit {

        }
        // Invoked from onCreateChannel when config.isCaster is true.
        onCreate(object : OnCreateCallback {
            override fun onCreate(id: String) {
                this@CLiveParticipant.chId = channelId
            }
        })

        // On completion the publisher registers itself with the conference as its master
        // participant.
        onComplete {
            if (mCLiveConference!=null) {
                mCLiveConference!!.onCreatMasterParticipant(this@CLiveParticipant)
            }
        }
        // The conference is notified before the reference is cleared, so later callbacks from this
        // participant skip it.
        onClose(object : OnCloseCallback {
            override fun onClose() {
                if (mCLiveConference!=null) {
                    mCLiveConference!!.onCloseMasterParticipant( this@CLiveParticipant)
                }
                mCLiveConference=null
            }
        })

        // Publisher errors go to the conference, not to the "onError" listener used by
        // subscribers.
        onError {
            error ->
            this@CLiveParticipant.latestError = error
            if (mCLiveConference!=null) {
                mCLiveConference!!.onErrorMasterParticipant(this@CLiveParticipant.latestError)
            }
        }

        // isFront is not passed on; the listener only receives the participant.
        onSwitchCameraDone { isFront ->
            mEventCallbacks["onSwitchCamera"]?.
                    onParticipantEvent(this@CLiveParticipant)
        }
    }

    private fun initCastReceiver() {
        onInit {

        }
        onJoin(object : OnJoinCallback {
            override fun onJoin() {
            }
        })
        onComplete {
            when (type) {
                Type.VIDEO_SUBSCRIBE -> {

                }
                Type.AUDIO_SUBSCRIBE -> {

                }
                else -> {

                }
            }
        }
        // Clearing tag and the conference link on close lets a closed subscriber be told apart and
        // stops it from reaching the conference.
        onClose(object : OnCloseCallback {

            override fun onClose() {
                this@CLiveParticipant.tag = null
                mCLiveConference=null
            }
        })
        onError { error ->
            this@CLiveParticipant.latestError = error
            mEventCallbacks["onError"]?.
                    onParticipantEvent(this@CLiveParticipant)
        }
    }

    // The same Type split as createPeer: a publisher creates, both subscriber types join, and
    // MEMBER does nothing.
    fun connect() {
        when (type) {
            Type.PUBLISH -> {
                initRemon(config)
                create(chId)
            }
            Type.VIDEO_SUBSCRIBE -> {
                initRemon(config)
                join(chId)
            }
            Type.AUDIO_SUBSCRIBE -> {
                initRemon(config)
                join(chId)
            }
            else -> {

            }
        }
    }

    private fun create(roomName: String) {
        // These flags decide, in onCreateChannel, whether onCreate or onJoin fires.
        config.isCaster = true
        config.isViewer = false
        // If init is already complete the room is created at once; otherwise the call is deferred
        // to onStateInit below.
        if (isInitComplete) {
            try {
                createRoom(roomName)
            } catch (e: RemonException) {
                Logger.e(TAG, e.description)
            }

        } else {
            onRemonStateInitCallback(object : RemonClientData.OnRemonStateInitCallback {
                override fun onStateInit() {
                    try {
                        this@CLiveParticipant.createRoom(roomName)
                    } catch (e: RemonException) {
                        Logger.e(TAG, e.description)
                    }

                }
            })
        }
    }

    // Sets the flags on the given config, initializes with it, then the private create sets the
    // same flags again on this.config.
    fun create(roomName: String, config: Config) {
        config.isCaster = true
        config.isViewer = false
        initRemon(config)
        create(roomName)
    }

    // Mirror of create for viewers: the flags make onCreateChannel fire onJoin, and joining waits
    // for init when needed.
    private fun join(channelName: String) {
        config.isCaster = false
        config.isViewer = true
        if (isInitComplete) {
            try {
                joinCast(channelName)
            } catch (e: RemonException) {
                Logger.e(TAG, e.description)
            }

        } else {
            onRemonStateInitCallback(object : RemonClientData.OnRemonStateInitCallback {
                override fun onStateInit() {
                    try {
                        this@CLiveParticipant.joinCast(channelName)
                    } catch (e: RemonException) {
                        Logger.e(TAG, e.description)
                    }

                }
            })
        }
    }

    fun join(channelName: String, config: Config) {
        config.isCaster = false
        config.isViewer = true
        initRemon(config)
        join(channelName)
    }

    private fun onCreate(onCreate: OnCreateCallback) {
        this.onCreate = onCreate
    }

    private fun onJoin(onJoin: OnJoinCallback) {
        this.onJoin = onJoin
    }

    private fun onClose(onClose: OnCloseCallback) {
        this.onClose = onClose
    }

    fun onRoomEvent(onRoomEventCallback: OnRoomEventCallback?) {
        this.onRoomEventCallback = onRoomEventCallback
    }

    // One server callback serves both roles: a caster gets the new channel.id through onCreate,
    // while a viewer only gets onJoin.
    public override fun onCreateChannel(channel: Channel) {
        mCallbackHandler.post {
            if (config.isCaster) {
                if (onCreate != null) {
                    onCreate!!.onCreate(channel.id)
                }
            } else {
                if (onJoin != null) {
                    onJoin!!.onJoin()
                }
            }
        }
    }

    public override fun onMessage(code: String, msg: String) {

    }

    // onClose is cleared after it fires, so it runs once; a second close event finds null and does
    // nothing.
    public override fun onClose(closeType: CloseType) {
        if (mCallbackHandler != null) {
            mCallbackHandler.post {
                if (this@CLiveParticipant.onClose != null) {
                    this@CLiveParticipant.onClose!!.onClose()
                    onClose = null
                }
            }
        }
    }

    // Routed to this participant's own room callback, unlike channel events below.
    public override fun onRoomEvent(type: String, channel: String) {
        Logger.d(TAG, "onRoomEvent: type=" + type + ",channel=" + channel)
        if (mCallbackHandler != null) {
            mCallbackHandler.post {
                if (this@CLiveParticipant.onRoomEventCallback != null) {
                    this@CLiveParticipant.onRoomEventCallback!!.onRoomEvent(type, channel)
                }
            }
        }

    }

    // Channel events go to the room callback of the conference's me participant, not this one;
    // nothing happens once the conference link has been cleared.
    public override fun onChannelEvent(type: String, sharedCh: String, linkedCh: String) {
        Logger.d(TAG, "type=" + type + ", id=" + sharedCh + ", linkedCh=" + linkedCh)
        if (mCallbackHandler != null) {
            mCallbackHandler.post {
                var participant = mCLiveConference?.me
                if (participant != null) {
                    var cb = participant.onRoomEventCallback
                    if (cb!= null) {
                        cb.onChannelEvent(type, sharedCh, linkedCh)
                    }
                }

            }
        }
    }

    // Adds nothing to the base handling of stat reports.
    public override fun onStatReport(report: RemonStatReport) {
        super.onStatReport(report)
    }
}
