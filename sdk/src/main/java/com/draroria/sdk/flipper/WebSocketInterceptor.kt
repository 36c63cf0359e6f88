/*
 * Each call builds a synthetic HTTP exchange for Flipper: a request and an immediate response
 * linked by one random ID and sharing one timestamp. Sent messages put the JSON body on the
 * request and received ones on the response, and the method field carries an "S:" or "R:" prefix
 * plus the command.
 */
package com.draroria.sdk.flipper

import com.facebook.flipper.plugins.network.NetworkFlipperPlugin
import com.facebook.flipper.plugins.network.NetworkReporter.Header
import com.facebook.flipper.plugins.network.NetworkReporter.RequestInfo
import com.facebook.flipper.plugins.network.NetworkReporter.ResponseInfo
import java.util.UUID

// Shows each WebSocket message in Flipper's network plugin as a request/response pair.
class WebSocketInterceptor constructor(
    private val networkFlipperPlugin: NetworkFlipperPlugin =
        CLiveFlipper.networkFlipperPlugin
) {

    fun reportRequest(url: String, command: String, msg: String) {
        // A fresh random ID on every call keeps pairs apart, even when the same command repeats.
        val identifier = UUID.randomUUID().toString()
        val ts = System.currentTimeMillis()

        networkFlipperPlugin.reportRequest(RequestInfo().apply {
            requestId = identifier
            method = "S: $command"
            uri = url
            timeStamp = ts
            headers.add(Header("content-type", "application/json; charset=utf-8"))
            body = msg.toByteArray(Charsets.UTF_8)
        }
        )

        // The matching response goes out at once with the same ID and timestamp, so the entry
        // shows as complete with zero duration.
        networkFlipperPlugin.reportResponse(ResponseInfo().apply {
            requestId = identifier
            statusCode = 200
            timeStamp = ts
        }
        )
    }

    fun reportResponse(url: String, command: String, msg: String) {
        val identifier = UUID.randomUUID().toString()
        val ts = System.currentTimeMillis()

        // This request half has no body, because the received message goes on the response below.
        networkFlipperPlugin.reportRequest(RequestInfo().apply {
            requestId = identifier
            method = "R: $command"
            uri = url
            timeStamp = ts
        }
        )

        networkFlipperPlugin.reportResponse(ResponseInfo().apply {
            requestId = identifier
            statusCode = 200
            timeStamp = ts
            headers.add(Header("content-type", "application/json; charset=utf-8"))
            body = msg.toByteArray(Charsets.UTF_8)
        }
        )
    }
}
