/*
 * Joins one requested channel as a viewer-only conference member and passes its channel creation
 * and channel events back to the owning CLiveConference. The constructor clones the given config,
 * so changing the caster, viewer and conference flags stays local to this channel. It then
 * initializes the client and installs an error handler. connect() holds the join until
 * initialization completes and starts a watcher that waits for the COMPLETE state. A timeout, or
 * one of the listed connection errors, calls reconnect(), which closes, reinitializes and joins
 * again while retryCount lasts. Both paths share retryCount, which goes back to 3 once a
 * connection completes.
 */
package com.draroria.sdk

import com.draroria.sdk.data.Channel
import com.draroria.sdk.data.CloseType
import com.draroria.sdk.util.Logger

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

class CLiveSharedChannel(
    config: Config,
    private val requestedChannelId: String,
    internal val isSharedAudio: Boolean,
    private val conference:CLiveConference
) : RemonClient(RemonClientData.RemonType.RemonRoom), CoroutineScope {
    companion object {
        const val TAG = "CLiveSharedChannel"
        const val CONNECTION_TIME_OUT_MILLS = 3000L
    }

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others in the scope, and
     * the IO dispatcher runs the polling loop off the main thread.
     */
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO

    /**
     * Holds the current watcher so that the error handler can cancel it before it retries.
     */
    var connectionJob: Job? = null

    var retryCount = 0

    var participant: CLiveParticipant? = null

    init {
        retryCount = 3
        this.config = config.clone() as Config
        this.config.isCaster = false
        this.config.isViewer = true
        this.config.conference = true

        initRemon(this.config)

        onError ({ error ->
            when (error.errorCode) {
                // For these codes, a known participant is first reported as a speaker event with
                // an empty linked channel. The watcher is then dropped, and either a retry or a
                // final connectionTimeout follows.
                4203, 4241, 4205, 4341, 4245, 4343 -> {
                    if(null != participant) {
                        onChannelEvent("speaker", channelId, "")
                    }
                    connectionJob?.cancel()
                    if(retryCount > 0){
                        reconnect()
                    }else{
                        conference.onError(RemonException(RemonError.connectionTimeout, 10101, "connection error!"))
                    }
                }
                else -> {
                }
            }
        })
    }

    fun reconnect(){
        if( retryCount > 0 ) {
            // Closes the old session before it is reinitialized with the same config, so each
            // attempt starts from a fresh join.
            close()
            retryCount--
            initRemon(config)
            connect()
        }
    }

    override fun onCreateChannel(channel: Channel?) {
        Logger.d(TAG, "onCreateChannel ${channel?.id}")
        channel?.id?.let {
            conference.registerSharedChannel(it, this)
        } ?: Logger.w(TAG, "channelId is null : ${channel?.id}")
    }

    private fun connectionChecker() {
        connectionJob = launch {
            try {
                withTimeout(CONNECTION_TIME_OUT_MILLS) {
                    // Polls every 100 ms, so a 3000 ms limit allows about 30 checks before
                    // TimeoutCancellationException is thrown.
                    while (remonState != RemonState.COMPLETE) {
                        delay(100)
                    }
                    retryCount = 3
                }
            } catch (e:TimeoutCancellationException) {
                // Each timeout spends one retry, so starting from 3, at most three reconnects
                // follow the first join; after that the conference gets connectionTimeout.
                if (retryCount > 0) {
                    reconnect()
                } else {
                    conference.onError(RemonException(RemonError.connectionTimeout, 10101, "connection error!"))
                }
            }
        }
    }

    fun connect() {
        Logger.d(TAG, "connect ${this.requestedChannelId} ${this.config}")


        invokeAfterInit { joinCast(requestedChannelId) }
        connectionChecker()
    }

    override fun onClose(closeType: CloseType?) {
        cancel()
        Logger.d(TAG, "onClose $closeType $this")
    }

    override fun onChannelEvent(type: String, sharedCh: String, linkedCh: String) {
        conference.onChannelEvent(this, type, sharedCh, linkedCh)
    }
}
