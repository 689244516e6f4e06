package kotlinx.coroutines

import kotlin.coroutines.Continuation
import kotlinx.coroutines.internal.DispatchedContinuation
import kotlinx.coroutines.internal.NO_THREAD_ELEMENTS
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext

/**
 * Modes of [DispatchedTask] execution.
 */
public const val RESUME_MODE_CANCELLABLE: Int = 1 // cancellable resumption
public const val RESUME_MODE_CANCELLABLE_REUSABLE: Int = 2 // cancellable resumption, reusable
public const val RESUME_MODE_UNDISPATCHED: Int = 4 // resume immediate undispatched

/**
 * True for the cancellable modes.
 */
internal val Int.isCancellableMode: Boolean get() = this == RESUME_MODE_CANCELLABLE || this == RESUME_MODE_CANCELLABLE_REUSABLE

/**
 * True for the reusable cancellable mode.
 */
internal val Int.isReusableMode: Boolean get() = this == RESUME_MODE_CANCELLABLE_REUSABLE

/**
 * mode is the mode requested now. resumeMode is the mode this task was created with.
 */
internal fun <T> DispatchedTask<T>.dispatch(mode: Int) {
    val delegate = delegate
    val undispatched = mode == RESUME_MODE_UNDISPATCHED
    // The undispatched mode, or a delegate that is not a DispatchedContinuation, resumes on the
    // calling thread at the end.
    if (!undispatched && delegate is DispatchedContinuation) {
        // dispatch only when both modes agree on cancellability
        if (mode.isCancellableMode == resumeMode.isCancellableMode) {
            // dispatch directly using this instance's Runnable implementation
            val dispatcher = delegate.dispatcher
            val context = delegate.context
            // When this context needs no dispatch, the task goes through the thread's unconfined
            // event loop instead.
            if (dispatcher.isDispatchNeeded(context)) {
                dispatcher.dispatch(context, this)
            } else {
                resumeUnconfined()
            }
            // Return so the in-place resume below does not run the task a second time.
            return
        }
    }
    // Also reached when mode and resumeMode differ in cancellability. useMode is true only for the
    // undispatched mode.
    resume(delegate, undispatched)
}

/**
 * Resumes [delegate] with the state taken from this task.
 *
 * @param delegate  the continuation to resume.
 * @param useMode   when true, [delegate] is a [DispatchedContinuation] whose continuation
 *   is resumed in place under that continuation's thread context.
 */
internal fun <T> DispatchedTask<T>.resume(delegate: Continuation<T>, useMode: Boolean) {
    val state = takeState() // NOTE: Must take state in any case, even if cancelled
    val exception = getExceptionalResult(state)
    // Unlike run, there is no Job cancellation check here. The taken state alone decides between
    // failure and success.
    val result = if (exception != null) Result.failure(exception) else Result.success(getSuccessfulResult<T>(state))
    when {
        useMode -> {
            val dc = delegate as DispatchedContinuation
            val completion = dc.continuation
            val countOrElement = dc.countOrElement
            val context = completion.context
            val oldValue = updateThreadContext(context, countOrElement)
            val undispatchedCompletion = if (oldValue !== NO_THREAD_ELEMENTS) {
                // Only if some values were changed when we apply an undispatch patch.
                // If there are no modified ThreadContextElements there is no reason to patch context
                completion.updateUndispatchedCompletion(context, oldValue)
            } else null
            try {
                dc.continuation.resumeWith(result)
            } finally {
                // This is the same restore rule as in run, so the thread context is restored even
                // if resumeWith throws.
                if (undispatchedCompletion == null || undispatchedCompletion.clearThreadContext()) {
                    restoreThreadContext(context, oldValue)
                }
            }
        }
        else -> delegate.resumeWith(result)
    }
}

private fun DispatchedTask<*>.resumeUnconfined() {
    val eventLoop = ThreadLocalEventLoop.eventLoop
    // This is a nested resume on a thread already running the loop. The task is queued instead of
    // resumed recursively, and the outer loop drains it.
    if (eventLoop.isUnconfinedLoopActive) {
        // An unconfined loop is already running: queue this task on it
        eventLoop.dispatchUnconfined(this)
    } else {
        // Otherwise, run unconfined loop
        eventLoop.incrementUseCount(unconfined = true)
        // The use count is raised before the loop and always lowered in finally, even when a task
        // throws.
        try {
            resume(delegate, useMode = true)
            while (eventLoop.processUnconfinedEvent()) {} // run the tasks queued in the meantime
        } catch (e: Throwable) {
            // A throwable from this resume or from a queued task is reported as fatal instead of
            // reaching the caller of dispatch.
            handleFatalException(e, null)
        } finally {
            eventLoop.decrementUseCount(unconfined = true)
        }
    }
}
