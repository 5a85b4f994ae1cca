/*
 * Checks every 100 ms and returns once client.jobControl is null or completed. It also returns
 * once the given scope is no longer active. Unlike the all-jobs waiter, it tests the scope itself
 * and returns nothing.
 */
package com.sydetia.ilvpn

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Waits while the control job is still running
internal class ControlClientAwaitControlJob(private val client: ControlClient) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        lifecycle@ while (scope.isActive) {
            when {
                (client.jobControl == null || client.jobControl?.isCompleted!!) -> {
                    break@lifecycle
                }
                else -> delay(100)
            }
        }
    }
}
