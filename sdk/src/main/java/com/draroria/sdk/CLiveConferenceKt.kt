/*
 * Runs a block once the client has finished initializing, either right away or from the init
 * callback, and logs any RemonException instead of throwing it.
 */
package com.draroria.sdk

import com.draroria.sdk.util.Logger

fun RemonClient.invokeAfterInit(block: () -> Unit) {
    val wrapped = {
        try {
            block()
        } catch (e: RemonException) { Logger.e("CLiveConference", e.description) }
    }

    if (isInitComplete) wrapped()
    else onRemonStateInitCallback {
        wrapped()
    }
}
