package kotlinx.coroutines

import kotlin.coroutines.Continuation
import kotlinx.coroutines.internal.DispatchedContinuation
import kotlinx.coroutines.internal.NO_THREAD_ELEMENTS
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.scheduling.Task

/**
 * Task that resumes its delegate with the state returned by takeState. resumeMode holds one of the
 * RESUME_MODE_* constants and decides whether a cancelled Job cancels the resumption.
 */
public abstract class DispatchedTask<in T> (
        @JvmField public var resumeMode: Int
) : Task() {
    /**
     * Called when this task was cancelled.
     *
     * @param item state of this task (result of [takeState] invocation).
     * @param cause the cancellation exception of the job.
     */
    open fun cancelResult(item: Any?, cause: Throwable): Unit {}

    /**
     * The continuation that this task resumes when it runs.
     */
    abstract val delegate: Continuation<T>

    /**
     * Takes the state that the [delegate] is resumed with.
     */
    abstract public fun takeState(): Any?

    /**
     * Reads the successful value from a state returned by [takeState].
     */
    public open fun <T> getSuccessfulResult(item: Any?): T = item as T 

    /**
     * Reads the exception from a state returned by [takeState], or null if it did not complete exceptionally.
     */
    public open fun getExceptionalResult(item: Any?): Throwable? =
            (item as? CompletedExceptionally)?.cause

    final override fun run() {
        // Read before the try so the finally block calls afterTask on this same task context even
        // when running fails.
        val taskContext = this.taskContext
        var fatalException: Throwable? = null
        try {
            val delegate = delegate as DispatchedContinuation<T>
            val continuation = delegate.continuation
            val countOrElement = delegate.countOrElement
            val context = continuation.context
            // Installs the continuation's thread context elements for the duration of the resume.
            // oldValue is what must be restored afterwards.
            val oldValue = updateThreadContext(context, countOrElement)
            val undispatchedCompletion = if (oldValue !== NO_THREAD_ELEMENTS) {
                continuation.updateUndispatchedCompletion(context, oldValue)
            } else null
            try {
                // The state is taken before the cancellation check, so it is consumed even when
                // the job turns out to be cancelled.
                val state = takeState()
                val exception = getExceptionalResult(state)
                // a cancelled job cancels the resumption only in the cancellable modes
                val job = if (exception == null && resumeMode.isCancellableMode) continuation.context[Job] else null
                // Cancellation overrides a successful state. cancelResult lets the subclass handle
                // the taken item, then the continuation fails with the job's cancellation cause.
                if (job != null && !job.isActive) {
                    val cause = job.getCancellationException()
                    cancelResult(state, cause)
                    continuation.resumeWith(Result.failure(cause))
                } else if (exception != null) {
                    continuation.resumeWith(Result.failure(exception))
                } else {
                    continuation.resumeWith(Result.success(getSuccessfulResult<T>(state)))
                }
            } finally {
                // The old context is restored unless an undispatched completion is present and
                // reports that it did not clear the thread context.
                if (undispatchedCompletion == null || undispatchedCompletion.clearThreadContext()) {
                    restoreThreadContext(context, oldValue)
                }
            }
        } catch (e: Throwable) {
            // The failure is kept instead of rethrown, so afterTask still runs and both failures
            // reach handleFatalException.
            fatalException = e
        } finally {
            // runCatching keeps a failure in afterTask from replacing fatalException.
            val result = runCatching { taskContext.afterTask() }
            handleFatalException(fatalException, result.exceptionOrNull())
        }
    }

    /**
     * Reports an exception thrown while running this task or after it to the context of the [delegate].
     */
    fun handleFatalException(exception: Throwable?, finallyException: Throwable?) {
        if (exception === null && finallyException === null) return
        if (exception !== null && finallyException !== null) {
            // When both steps failed, the afterTask failure is attached as suppressed to the run
            // failure, which becomes the cause.
            exception.addSuppressed(finallyException)
        }
        val cause = exception ?: finallyException
        val reason = CoroutinesInternalError("Fatal exception in coroutines machinery for $this. " +
                "Please read KDoc to 'handleFatalException' method and report this incident to maintainers", cause!!)
        // The failure is reported through the delegate context's exception handling instead of
        // escaping run.
        handleCoroutineException(this.delegate.context, reason)
    }

}
