/*
 * Base for a seat in a live room: it keeps a copy of the given Config, names the event types and
 * the callback that subclasses report through, and leaves connect() to each subclass.
 */
package com.draroria.sdk

import com.draroria.sdk.util.Logger

abstract class CLiveSeat constructor(config: Config, val chId:String)
    : RemonClient(RemonClientData.RemonType.RemonRoom) {
    companion object {
        const val CONFERENCE_EVENT_TYPE_JOIN = "join"
        const val CONFERENCE_EVENT_TYPE_LEAVE = "leave"
        const val CONFERENCE_EVENT_TYPE_SPEAKER = "speaker"
    }

    interface OnRoomEventCallback {
        fun onJoined(participantId: String)
        fun onLeaved(participantId: String)
        fun onSeatOccupied(seatId: String, participantId: String)
        fun onMasterEntered(master: CLiveSeat)
        fun onException(exception: RemonException)
        fun onClose()
    }

    /**
     * If clone throws, the stack trace is printed and this.config is not assigned here.
     */
    init {
        try {
            this.config = config.clone() as Config
        } catch (e: CloneNotSupportedException) {
            e.printStackTrace()
        }
    }

    abstract fun connect()

    /**
     * Runs block at once if init is complete, otherwise from the state-init callback; a
     * RemonException is only logged, and other exceptions are not caught.
     */
    protected fun invokeAfterInit(block: () -> Unit) {
        val function: () -> Unit = {
            try {
                block.invoke()
            } catch (e: RemonException) {
                Logger.e("CLiveConference", e.description)
            }
        }
        if (isInitComplete) function()
        else {
            onRemonStateInitCallback(object : RemonClientData.OnRemonStateInitCallback {
                override fun onStateInit() {
                    function()
                }
            })
        }
    }
}
