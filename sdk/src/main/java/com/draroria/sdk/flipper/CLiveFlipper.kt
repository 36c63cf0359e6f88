package com.draroria.sdk.flipper

import android.content.Context
import android.util.Log

import com.facebook.flipper.plugins.network.NetworkFlipperPlugin
import com.facebook.flipper.plugins.network.NetworkReporter

import java.util.UUID

import kotlin.jvm.JvmStatic
import kotlin.text.Charsets

import okhttp3.Interceptor
import okhttp3.OkHttpClient

import org.json.JSONObject

/**
 * Facebook Flipper plugins
 *
 * Singleton holding the debugging plugins for Flipper.
 */
internal object CLiveFlipper {
    internal lateinit var networkFlipperPlugin: NetworkFlipperPlugin
    private lateinit var flipperPlugin: CLiveFlipperPlugin
    private lateinit var networkInterceptor: Interceptor
    /**
     * Guards every use of the lateinit fields below. Reading one before it is assigned throws
     * UninitializedPropertyAccessException, so each method checks this first.
     */
    private var initialized: Boolean = false

    /**
     * Fake method just to let a developer knows this plugin has been canceled.
     */
    @JvmStatic
    fun initialize(context: Context?) {
        Log.d("CLiveFlipper", "initialize canceled")
    }

    /**
     * Reports a sent command as a request carrying the message, followed by an empty 200 response.
     */
    fun reportRequest(url: String, command: String, msg: String) {
        if (initialized) {
            // A fresh id per call pairs this request with the response reported below. Both share
            // one timestamp, so the entry shows zero duration.
            val identifier = UUID.randomUUID().toString()
            val timeStamp = System.currentTimeMillis()
            val requestInfo = NetworkReporter.RequestInfo().apply {
                requestId = identifier
                // The "S: " prefix marks sent commands in the method column. Received ones use "R:
                // ".
                method = "S: $command"
                uri = url
                this.timeStamp = timeStamp
                headers.add(NetworkReporter.Header("content-type", "application/json; charset=utf-8"))
                body = msg.toByteArray(Charsets.UTF_8)
            }
            networkFlipperPlugin.reportRequest(requestInfo)

            // The body stays empty so the sent message appears once, on the request side.
            val responseInfo = NetworkReporter.ResponseInfo().apply {
                this.requestId = identifier
                this.statusCode = 200
                this.timeStamp = timeStamp
            }
            networkFlipperPlugin.reportResponse(responseInfo)
        }
    }

    /**
     * Reports a received command as an empty request, followed by a 200 response carrying the message.
     */
    fun reportResponse(url: String, command: String, msg: String) {
        if (initialized) {
            val identifier = UUID.randomUUID().toString()
            val timeStamp = System.currentTimeMillis()
            // This mirrors reportRequest: the request has no body and the message goes on the
            // response instead.
            val requestInfo = NetworkReporter.RequestInfo().apply {
                requestId = identifier
                method = "R: $command"
                uri = url
                this.timeStamp = timeStamp
            }
            networkFlipperPlugin.reportRequest(requestInfo)

            val responseInfo = NetworkReporter.ResponseInfo().apply {
                this.requestId = identifier
                this.statusCode = 200
                this.timeStamp = timeStamp
                headers.add(NetworkReporter.Header("content-type", "application/json; charset=utf-8"))
                body = msg.toByteArray(Charsets.UTF_8)
            }
            networkFlipperPlugin.reportResponse(responseInfo)
        }
    }

    /**
     * Adds the Flipper network interceptor to the given OkHttpClient builder when initialized
     *
     * @param builder OkHttpClient builder
     */
    @JvmStatic
    fun applyInterceptor(builder: OkHttpClient.Builder) {
        if (initialized) {
            // Does nothing when not initialized. OkHttp appends interceptors, so each call adds
            // another copy.
            builder.addInterceptor(networkInterceptor)
        }
    }

    /**
     * Send JSONObject to the flipper plugin
     *
     * @param json data to send to the Flipper plugin
     */
    fun sendData(json: JSONObject) {
        if (initialized) {
            // Calls made before initialization are dropped, not queued.
            flipperPlugin.sendData(json)
        }
    }

}
