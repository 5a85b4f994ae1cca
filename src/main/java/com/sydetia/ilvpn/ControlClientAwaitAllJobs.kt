/*
 * Checks client.isAllJobCompleted() every millisecond and returns true once it holds. The scope
 * argument is unused, so only cancellation, through delay throwing, ends the wait sooner.
 */
package com.sydetia.ilvpn

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// Polls until every client job has completed
internal class ControlClientAwaitAllJobs(private val client: ControlClient) : suspend (CoroutineScope) -> Boolean {
	override suspend fun invoke(scope: CoroutineScope): Boolean {
		lifecycle@ while (true) {
			when {
				(client.isAllJobCompleted()) -> {
					break@lifecycle
				}
				else -> delay(1)
			}
		}
		return true
	}
}
