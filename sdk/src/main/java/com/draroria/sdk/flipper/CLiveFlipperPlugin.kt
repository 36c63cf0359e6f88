/*
 * Forwards JSON payloads to a connected Flipper desktop under the "newData" method, caching the
 * latest one so that a connection made later receives it at once in onConnect.
 */
package com.draroria.sdk.flipper

import android.util.Log

import com.facebook.flipper.core.FlipperConnection
import com.facebook.flipper.core.FlipperObject
import com.facebook.flipper.core.FlipperPlugin
import com.draroria.sdk.stat.RemonStatReport

import org.json.JSONObject

internal class CLiveFlipperPlugin : FlipperPlugin {

    val map = mutableMapOf<String, RemonStatReport>()
    var connection : FlipperConnection? = null

    /**
     * Holds the latest payload from sendData, kept while disconnected so onConnect can replay it.
     */
    var lastInfo : JSONObject? = null

    companion object {
        const val TAG = "CLiveFlipper"
    }

    override fun onConnect(connection: FlipperConnection?) {
        this.connection = connection
        Log.d(TAG, "onConnect - $connection")
        connection?.send("newData", FlipperObject(lastInfo))
    }

    override fun runInBackground(): Boolean {
        Log.d(TAG, "runInBackground")
        return false
    }

    override fun getId(): String {
        return "connectlive"
    }

    override fun onDisconnect() {
        // With the connection cleared, later sendData calls only update lastInfo.
        this.connection = null
        Log.d(TAG, "onDisconnect")
    }

    fun sendData(jsonObject: JSONObject) {
        Log.d(TAG, "${this.connection} sendData ${jsonObject}")
        lastInfo = jsonObject
        this.connection?.send("newData", FlipperObject(jsonObject))
    }
}
