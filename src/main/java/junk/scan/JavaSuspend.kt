package junk.scan

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

/**
 * Calls a scanner's suspending getJunks, written in Java with the continuation as its last
 * parameter: the call returns the result or COROUTINE_SUSPENDED, as a Kotlin suspend call does.
 */
internal suspend fun <T> awaitJunks(call: (Continuation<T>) -> Any?): T =
    suspendCoroutineUninterceptedOrReturn { call(it) }
