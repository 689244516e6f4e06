package androidx.lifecycle

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

/**
 * Runs the given [block] when the [Lifecycle] is at least in [Lifecycle.State.CREATED] state.
 *
 * @param block The block to run when lifecycle is at least in [Lifecycle.State.CREATED] state.
 */
suspend fun <T> Lifecycle.whenCreated(block: suspend CoroutineScope.() -> T) : T =
    whenStateAtLeast(Lifecycle.State.CREATED, block)

/**
 * Runs the given [block] when the [Lifecycle] is at least in [Lifecycle.State.STARTED] state.
 *
 * @param block The block to run when lifecycle is at least in [Lifecycle.State.STARTED] state.
 */
suspend fun <T> Lifecycle.whenStarted(block: suspend CoroutineScope.() -> T) : T =
    whenStateAtLeast(Lifecycle.State.STARTED, block)

/**
 * Runs the given [block] when the [Lifecycle] is at least in [Lifecycle.State.RESUMED] state.
 *
 * @param block The block to run when lifecycle is at least in [Lifecycle.State.RESUMED] state.
 */
suspend fun <T> Lifecycle.whenResumed(block: suspend CoroutineScope.() -> T) : T =
    whenStateAtLeast(Lifecycle.State.RESUMED, block)

/**
 * Runs the given [block] on the main thread through a [PausingDispatcher] that a
 * [LifecycleController] ties to this [Lifecycle] and the target [minState].
 *
 * The calling coroutine must have a parent [Job].
 * @param minState The minimum [Lifecycle.State] state to launch the given [block]
 * @param block The block to run when lifecycle is at least in the target [minState] state.
 * @see whenCreated
 * @see whenStarted
 * @see whenResumed
 */
suspend fun <T> Lifecycle.whenStateAtLeast(
    minState: Lifecycle.State,
    block: suspend CoroutineScope.() -> T
) = withContext(Dispatchers.Main.immediate) {
    // Inside withContext this is the call's own Job; the controller receives it.
    val job = coroutineContext[Job]
        ?: error("when[State] methods should have a parent job")
    // Each call gets its own dispatcher, whose queue the controller gates by minState.
    val dispatcher = PausingDispatcher()
    val controller = LifecycleController(this@whenStateAtLeast, minState, dispatcher.dispatchQueue, job)
    try {
        withContext(dispatcher, block)
    } finally {
        // Runs in finally so the controller is finished even when the block throws or is
        // cancelled.
        controller.finish()
    }
}
