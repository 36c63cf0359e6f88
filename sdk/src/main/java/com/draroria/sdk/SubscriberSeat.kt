/*
 * Viewer side of a room: it marks its config as viewer, and connect() initialises the client and
 * joins the cast named by chId once init is done; close, room and channel events are only logged.
 */
package com.draroria.sdk

import com.draroria.sdk.data.CloseType
import com.draroria.sdk.util.Logger

class SubscriberSeat(config:Config, chId:String) : CLiveSeat(config, chId) {
    init {
        // Set here so that initRemon in connect() sees the viewer flags.
        this.config.isCaster=false
        this.config.isViewer=true
    }

    override fun onClose(closeType: CloseType?) {
        Logger.d("CLiveConference", "onClose $closeType $this")
    }

    override fun onRoomEvent(type: String, channel: String) {
        Logger.d("CLiveConference", "onRoomEvent@$chId type=$type, channel=$channel")
    }

    override fun onChannelEvent(type: String?, sharedCh: String?, linkedCh: String?) {
        Logger.d("CLiveConference", "onChannelEvent@$chId type=$type, sharedCh=$sharedCh, linkedCh=$linkedCh")
    }

    override fun connect() {
        Logger.d("CLiveConference", "connect $chId $config")
        initRemon(config)
        invokeAfterInit { joinCast(chId) }
    }
}
