/*
 * Manages a multi-party conference: one publishing participant for the local user, plus receiving
 * participants for remote members and for a configured set of shared audio and video channels.
 * create() resets any earlier state, builds and connects the publisher, and returns a callback
 * holder for the caller to fill in. Room events from the publisher then drive onParticipant, which
 * adds or removes members keyed by channel id. Once the publisher reports itself created,
 * onCreatMasterParticipant opens the shared channels and treats the room's already completed
 * channels as joins. leave() closes everything and clears the publisher, after which room events
 * are ignored.
 */
package com.draroria.sdk

import android.os.Handler
import android.os.Looper
import com.google.gson.annotations.SerializedName
import com.draroria.sdk.data.Room
import com.draroria.sdk.util.Logger
import java.util.LinkedList

class CLiveConference() {

    /**
     * The local publishing participant; it is null before create() and after leave(), and in that
     * case room events and joins return early.
     */
    var me: CLiveParticipant? = null
    private lateinit var mRemonRoomName: String
    /**
     * Receivers keyed by channel id, covering both members and shared-channel subscribers; the
     * publisher itself is kept only in me.
     */
    private val participants = HashMap<String, CLiveParticipant>()
    private lateinit var mDefaultConfig : Config
    /**
     * Main-looper handler; fetched channels are posted through it so that onParticipant runs on
     * the main thread.
     */
    internal val mEventHandler = Handler(Looper.getMainLooper())

    /**
     * Returned by create(); its fields are lateinit, so an event that reaches a callback which was
     * never registered throws UninitializedPropertyAccessException.
     */
    private val conferenceCallbacks = CLiveConferenceCallbacks()

    fun create(roomName: String, config: Config, initCallback: ((CLiveParticipant) -> Unit)): CLiveConferenceCallbacks {
        mRemonRoomName = roomName
        mDefaultConfig = config
        Logger.initialize(config)

        // initRoom has to run before createSender, because it closes the current me, and
        // createSender then replaces it.
        initRoom()

        participants.clear()
        temporalJoinList.clear()

        val master = createSender(mRemonRoomName, mDefaultConfig)
        initCallback.invoke(master)
        master.onRoomEvent(object : CLiveParticipant.OnRoomEventCallback{
            override fun onRoomEvent(type: String, channel: String) {
                // A null state also covers me being null after leave().
                if (me?.remonState == null) return
                if (me?.remonState == RemonState.CLOSE) return  // ignore room-event callbacks received after closing room

                // joins that arrive before the master is connected are held back
                if (me?.remonState != RemonState.COMPLETE && type.equals(CONFERENCE_EVENT_TYPE_JOIN, true)) {
                    // Joins are only added here; onCreatMasterParticipant clears this list and
                    // fetches the room's channel list instead.
                    temporalJoinList.add(channel)
                } else {
                    Logger.d(TAG, "onRoomEvent: type=$type,channel=$channel")
                    // Leave events pass straight through whatever the state; onParticipant ignores
                    // any type other than join and leave.
                    onParticipant(type, channel)
                }
            }

            override fun onChannelEvent(type: String, sharedCh: String, linkedCh: String) {
                Logger.d(TAG, "type=$type, id=$sharedCh, linkedCh=$linkedCh")
                channelEvent(type, sharedCh, linkedCh)
            }
        })
        master.connect()

        return conferenceCallbacks
    }

    fun leave() {
        initRoom()
        me = null
    }

    private fun getParticipant(id: String): CLiveParticipant? {
        return participants[id]
    }

    private val getParticipants: Map<String, CLiveParticipant>
        get() = participants

    /**
     * Closes every receiver, then the current publisher, which is not held in the participants
     * map.
     */
    private fun initRoom() {
        participants.forEach {
            it.value.close()
        }
        participants.clear()
        // The master of an earlier create() is closed too; createSender replaces it.
        me?.close()
    }

    private val temporalJoinList: MutableList<String> = LinkedList<String>()
    private fun fetchChannels() {
        if (me == null) return

        Logger.d(TAG, "fetchChannels")
        me?.fetchChannelList(mRemonRoomName,
                object: RemonClientData.OnFetchCallback {
                    override fun onFetch(list: List<Room>) {
                        list.forEach {
                            // Only channels in COMPLETE state, in any letter case, count as joins;
                            // onParticipant drops channels that are already known.
                            if (it.status.equals("COMPLETE", true)) {
                                mEventHandler.post {
                                    Logger.d(TAG, "fetched channel id = ${it.id}, status = ${it.status}")
                                    onParticipant(CONFERENCE_EVENT_TYPE_JOIN, it.id)
                                }
                            }
                        }
                    }
                },
                object: RemonClientData.OnFetchFailedCallback {
                    // Failures are only logged; no error callback fires.
                    override fun onFetchFailed(msg: String?) {
                        Logger.d(TAG, "fetchChannels=$msg")
                    }
                })
    }

    internal fun onParticipant(type: String, channelName: String) {
        when (type) {
            CONFERENCE_EVENT_TYPE_JOIN -> {
                if (me == null) {
                    Logger.d(TAG, "master peer connection is not available")
                    return
                }

                // The publisher's own channel is skipped, so the user is not added as a member of
                // their own stream.
                if (channelName == me!!.id) {
                    return
                }

                // Guards against duplicates, for example a channel reported both by a room event
                // and by fetchChannels.
                if (getParticipant(channelName) != null) {
                    Logger.d(TAG, "participant is already joined")
                    return
                }

                Logger.d(TAG, "connect channel id = $channelName")
                val client = createReceiver(channelName, mDefaultConfig, CLiveParticipant.Type.MEMBER)
                conferenceCallbacks.userJoinCallback.invoke(client)
            }
            CONFERENCE_EVENT_TYPE_LEAVE -> {
                Logger.d(TAG, "close channel id = $channelName")
                // Removing an unknown id yields null and nothing happens; the leave callback sees
                // the participant before it is closed.
                val client = participants.remove(channelName)
                client?.let {
                    conferenceCallbacks.userLeavedCallback.invoke(it)
                }
                client?.close()
            }
        }
    }

    private fun channelEvent(type: String, sharedCh: String, linkedCh: String) {
        when (type) {
            // Only speaker events are forwarded, and the event type itself becomes Speaker.event.
            CONFERENCE_EVENT_TYPE_SPEAKER -> {
                conferenceCallbacks.speechCallback.invoke(Speaker(type, sharedCh, linkedCh))
            }
        }
    }

    /**
     * Runs with the created publisher; me must already be set, because the channel ids below read
     * me!!.token.
     */
    fun onCreatMasterParticipant(participant: CLiveParticipant?) {
        Logger.d(TAG, "onCreatMasterParticipant")

        participant?.let {
            conferenceCallbacks.createdCallback.invoke(it)
        }

        // Indices run on across both loops: with room r1, 2 audio channels, 1 video channel and
        // token t, audio uses r1:sharedChannel0:t and r1:sharedChannel1:t, and video uses
        // r1:sharedChannel2:t.
        for (i in 0 until mDefaultConfig.audioSharedChannelCnt) {
            val client = createReceiver("$mRemonRoomName:$CONFERENCE_SHARED_CHANNEL$i:${me!!.token}", mDefaultConfig, CLiveParticipant.Type.AUDIO_SUBSCRIBE)
            Logger.d(TAG, "connect channel id = $mRemonRoomName:$CONFERENCE_SHARED_CHANNEL$i:${me!!.token}")
            client.setVideoCall(false)
            // The callback runs before connect() is called on the receiver.
            conferenceCallbacks.connectedSharedAudioCallback.invoke(client)
            client.connect()
        }

        for (i in mDefaultConfig.audioSharedChannelCnt until (mDefaultConfig.audioSharedChannelCnt + mDefaultConfig.videoSharedChannelCnt)) {
            val client = createReceiver("$mRemonRoomName:$CONFERENCE_SHARED_CHANNEL$i:${me!!.token}", mDefaultConfig, CLiveParticipant.Type.VIDEO_SUBSCRIBE)
            Logger.d(TAG, "connect channel id = $mRemonRoomName:$CONFERENCE_SHARED_CHANNEL$i:${me!!.token}")
            // Marks this as a video-only subscriber by setting the initial audio bitrate to 0, the
            // counterpart of setVideoCall(false) on the audio receivers.
            client.setFirstAudioBitrate(0)
            conferenceCallbacks.connectedSharedVideoCallback.invoke(client)
            client.connect()
        }

        // Joins held back before completion are dropped here; fetchChannels then reads the room's
        // COMPLETE channels as joins.
        temporalJoinList.clear()

        fetchChannels()
    }

    fun onErrorMasterParticipant(e: RemonException?) {
        Logger.d(TAG, "onErrorMasterParticipant")
        e?.let {
            conferenceCallbacks.errorCallback.invoke(it)
        }
    }

    fun onCloseMasterParticipant(participant: CLiveParticipant?) {
        Logger.d(TAG, "onCloseMasterParticipant")
        // Fires whatever the participant argument is, including null.
        conferenceCallbacks.closeCallback.invoke()
    }

    /**
     * Calls createPeer and registers the receiver under channelId, replacing any entry with the
     * same key; connect() is not called here.
     */
    private fun createReceiver(channelId: String, config: Config, type: CLiveParticipant.Type): CLiveParticipant {
        Logger.d(TAG, "createReceiver")
        val client = CLiveParticipant(this, type, config, channelId)
        client.createPeer()
        participants[channelId] = client
        return client
    }

    /**
     * The publisher uses the room name as its channel id and is stored only in me, not in
     * participants.
     */
    private fun createSender(roomName: String, config: Config): CLiveParticipant {
        Logger.d(TAG, "createSender")
        val client = CLiveParticipant(this, CLiveParticipant.Type.PUBLISH, config, roomName)
        client.createPeer()
        me = client
        return client
    }

    /**
     * The Gson names match the property names; channelEvent builds instances directly from the
     * event arguments.
     */
    data class Speaker (
            @SerializedName("event")
            val event: String,
            @SerializedName("sharedChannelId")
            val sharedChannelId: String,
            @SerializedName("linkedChannelId")
            val linkedChannelId: String
    )

    /**
     * Builder-style holder: each setter stores its lambda and returns this, so setters can be
     * chained.
     */
    class CLiveConferenceCallbacks {
        lateinit var createdCallback: (CLiveParticipant) -> Unit
        lateinit var connectedSharedVideoCallback: (CLiveParticipant) -> Unit
        lateinit var connectedSharedAudioCallback: (CLiveParticipant) -> Unit
        lateinit var userJoinCallback: (CLiveParticipant) -> Unit
        lateinit var userLeavedCallback: (CLiveParticipant) -> Unit
        lateinit var speechCallback: (Speaker) -> Unit
        lateinit var errorCallback: (RemonException) -> Unit
        lateinit var closeCallback: () -> Unit

        fun created(callback:(CLiveParticipant) -> Unit): CLiveConferenceCallbacks {
            createdCallback = callback
            return this
        }

        fun connectedSharedVideo(callback:(CLiveParticipant) -> Unit): CLiveConferenceCallbacks {
            connectedSharedVideoCallback = callback
            return this
        }

        fun connectedSharedAudio(callback:(CLiveParticipant) -> Unit): CLiveConferenceCallbacks {
            connectedSharedAudioCallback = callback
            return this
        }

        fun userJoined(callback:(CLiveParticipant) -> Unit): CLiveConferenceCallbacks {
            userJoinCallback = callback
            return this
        }

        fun userLeaved(callback:(CLiveParticipant) -> Unit): CLiveConferenceCallbacks {
            userLeavedCallback = callback
            return this
        }

        fun speech(callback:(Speaker) -> Unit): CLiveConferenceCallbacks {
            speechCallback = callback
            return this
        }

        fun error(callback:(RemonException) -> Unit): CLiveConferenceCallbacks {
            errorCallback = callback
            return this
        }

        fun close(callback:() -> Unit): CLiveConferenceCallbacks {
            closeCallback = callback
            return this
        }
    }

    companion object {
        const val TAG = "CLiveConference"
        /**
         * Prefix used inside shared channel ids, which are built as
         * room:sharedChannel<index>:<token>.
         */
        const val CONFERENCE_SHARED_CHANNEL = "sharedChannel"

        const val CONFERENCE_EVENT_TYPE_JOIN = "join"
        const val CONFERENCE_EVENT_TYPE_LEAVE = "leave"
        const val CONFERENCE_EVENT_TYPE_SPEAKER = "speaker"
    }
}
