/*
 * Presents a coroutine Job as a ListenableFuture whose result is held in a SettableFuture. Every
 * Future method delegates to that SettableFuture. The constructor registers a handler on the job
 * that carries cancellation and failure into the future. A successful value must be supplied
 * through set before the job finishes normally. Cancelling this object cancels only the
 * SettableFuture, not the job.
 */
package app.work;

import androidx.work.impl.utils.futures.SettableFuture;

import kotlinx.coroutines.Job;

import kotlin.Unit;

import com.google.common.util.concurrent.ListenableFuture;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import kotlin.jvm.functions.Function1;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class JobFuture<R> implements ListenableFuture<R> {
    private final Job job;
    private final SettableFuture<R> future;

    // Default-argument constructor: bit 2 of the mask means no future was passed, so a new one is created.
    public /* synthetic */ JobFuture(Job job, SettableFuture settableFuture, int mask, DefaultConstructorMarker marker) {
        // Only the bit valued 2 is tested, so a mask of 3 also creates a fresh future and ignores
        // the one passed in.
        this(job, (mask & 2) != 0 ? SettableFuture.create() : settableFuture);
    }

    public JobFuture(Job job, SettableFuture<R> settableFuture) {
        Intrinsics.checkNotNullParameter(job, "job");
        Intrinsics.checkNotNullParameter(settableFuture, "underlying");
        this.job = job;
        this.future = settableFuture;
        // Mirrors the job's outcome into the future once the job completes.
        final class OnJobCompletion extends Lambda implements Function1 {
            OnJobCompletion() {
                super(1);
            }

            public final void handle(Throwable th) {
                if (th == null) {
                    // A job that ends normally must already have had its value set; otherwise this
                    // requirement fails inside the handler.
                    if (!(JobFuture.this.future.isDone() == true)) {
                        throw new IllegalArgumentException(("Failed requirement.").toString());
                    }
                } else if (th instanceof CancellationException) {
                    JobFuture.this.future.cancel(true);
                } else {
                    SettableFuture<R> target = JobFuture.this.future;
                    Throwable cause = th.getCause();
                    // The cause is unwrapped by one level. A failure wrapping an IOException
                    // completes the future with that IOException, while a failure with no cause is
                    // used as is.
                    target.setException(cause != null ? cause : th);
                }
            }

            @Override
            public Object invoke(Object o) {
                handle((Throwable) o);
                return Unit.INSTANCE;
            }
        }
        // If the job has already completed, kotlinx runs the handler at once, so the future may be
        // settled before the constructor returns.
        job.invokeOnCompletion(new OnJobCompletion());
    }

    public final void set(R value) {
        // Must be called before the job completes normally; once the future is done,
        // SettableFuture ignores a later value.
        this.future.set(value);
    }

    @Override
    public R get() throws InterruptedException, ExecutionException {
        return this.future.get();
    }

    @Override
    public R get(long timeout, TimeUnit timeUnit) throws InterruptedException, ExecutionException, TimeoutException {
        return this.future.get(timeout, timeUnit);
    }

    @Override
    public boolean isCancelled() {
        return this.future.isCancelled();
    }

    @Override
    public boolean isDone() {
        return this.future.isDone();
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return this.future.cancel(mayInterruptIfRunning);
    }

    @Override
    public void addListener(Runnable runnable, Executor executor) {
        this.future.addListener(runnable, executor);
    }
}
