/*
 * Coroutine context element that receives uncaught coroutine exceptions and passes them to
 * client.kill. While client.isClosing is set it drops them instead, so failures raised during
 * shutdown don't trigger a second kill.
 */
package com.sydetia.ilvpn

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

class ControlClientExceptionHandler(
    key: CoroutineExceptionHandler.Key,
    private val client: ControlClient
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

    override fun handleException(context: CoroutineContext, exception: Throwable) {
        if (!client.isClosing) {
            client.kill(exception)
        }

    }
}
