/*
 * Caster side of a room. On construction it registers completion and error handlers and marks its
 * config as caster. connect() initialises the client and creates the room named by chId once init
 * is done. Joins, leaves, seat events and close are passed to the OnRoomEventCallback through
 * coroutines on the main dispatcher.
 */
package com.draroria.sdk

import com.draroria.sdk.data.CloseType
import com.draroria.sdk.util.Logger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class MasterSeat(config:Config, chId:String, private val onRoomEventCallback: OnRoomEventCallback)
    : CLiveSeat(config, chId) {

    init {
        onComplete(object : RemonClientData.OnCompleteCallback {
            override fun onComplete() {
                Logger.d("CLiveConference", "onCreateMasterChannel")
                onRoomEventCallback.onMasterEntered(this@MasterSeat)
                // After completion, each room whose status equals COMPLETE ignoring case, such as
                // "complete", is reported through onJoined; a fetch error is only logged.
                fetchChannelList(chId, { rooms ->
                    rooms.filter { room -> room.status.equals("COMPLETE", true) }.forEach { room ->
                        GlobalScope.launch(Dispatchers.Main) { onRoomEventCallback.onJoined(room.id) }
                    }
                }, {
                    err -> Logger.d("CLiveConference", "fetchChannels=$err")
                })
            }
        })
        onError(object : RemonClientData.OnErrorCallback {
            override fun onError(e: RemonException?) {
                // A null exception is dropped without a callback.
                if(e != null) onRoomEventCallback.onException(e)
            }
        })
        // Set here, before connect() passes config to initRemon.
        this.config.isCaster=true
        this.config.isViewer=false
    }

    override fun onClose(closeType: CloseType) {
        GlobalScope.launch(Dispatchers.Main) {
            Logger.d("CLiveConference", "onClose $closeType ${this@MasterSeat}")
            onRoomEventCallback.onClose()
        }
    }

    override fun onRoomEvent(type: String, channel: String) {
        Logger.d("CLiveConference", "onRoomEvent type=$type, channel=$channel")
        GlobalScope.launch(Dispatchers.Main) {
            // Types other than join and leave are ignored.
            when (type) {
                CLiveSeat.CONFERENCE_EVENT_TYPE_JOIN -> onRoomEventCallback.onJoined(channel)
                CLiveSeat.CONFERENCE_EVENT_TYPE_LEAVE -> onRoomEventCallback.onLeaved(channel)
            }
        }
    }

    override fun onChannelEvent(type: String, sharedCh: String, linkedCh: String) {
        Logger.d("CLiveConference", "onChannelEvent type=$type, sharedCh=$sharedCh, linkedCh=$linkedCh")
        GlobalScope.launch(Dispatchers.Main) {
            when (type) {
                // The shared channel is reported as the seat id and the linked channel as the
                // participant id.
                CLiveSeat.CONFERENCE_EVENT_TYPE_SPEAKER ->
                    onRoomEventCallback.onSeatOccupied(sharedCh, linkedCh)
            }
        }
    }

    override fun connect() {
        initRemon(config)
        invokeAfterInit { createRoom(chId) }
    }
}
