/*
 * Runs one shelf's follow-up work inside the merged flow that getJunks builds. It first sets the
 * shelf's author from its title. A shelf with no entries is then scanned in external cache
 * directories, and a shelf with entries has its owner names relabelled; either way the results go
 * to the collector this job was created with. The label only records which of the two calls is in
 * progress, so a resume just checks the result and ends.
 */
package app.cache;

import android.content.Context;

import app.core.StringDecryptor;

import app.util.DimenUtils;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.JobKt;
import kotlinx.coroutines.flow.FlowCollector;

/**
 * Suspendable block handed to FlowKt.flow; each collection gets its own copy through create, bound
 * to the same shelf and scanner.
 */
final class ScanSingleAppJob extends SuspendLambda implements Function2<FlowCollector<? super Bookshelf>, Continuation<? super Unit>, Object> {
    int label;
    private Object collector;
    final Bookshelf bookshelf;
    final AppCacheScanner scanner;

    ScanSingleAppJob(Bookshelf bookshelf, AppCacheScanner scanner, Continuation<? super ScanSingleAppJob> completion) {
        super(2, (Continuation) completion);
        this.bookshelf = bookshelf;
        this.scanner = scanner;
    }

    @Override
    public final Continuation<Unit> create(Object value, Continuation<?> completion) {
        // The copy shares the shelf object, so the scan steps change the shelf that the producer
        // emitted.
        ScanSingleAppJob job = new ScanSingleAppJob(bookshelf, scanner, (Continuation<? super ScanSingleAppJob>) completion);
        job.collector = value;
        return (Continuation<Unit>) (Continuation) job;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        FlowCollector collector;
        Object coroutineSuspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();

        collector = (FlowCollector) this.collector;

        switch (this.label) {
            case 0 -> {
                ResultKt.throwOnFailure(result);

                JobKt.ensureActive(this.getContext());
                // Runs before the branch, so the author is set whichever path is taken.
                bookshelf.setAuthor(DimenUtils.getAuthorName(scanner.getContext2(), bookshelf.getTitle()));

                // An empty chapter list means the database gave no entries for this app, so its
                // files are looked up on disk instead.
                if (bookshelf.getChapters().isEmpty()) {
                    Context context = scanner.getContext2();
                    Bookshelf shelf = bookshelf;
                    BookRepository resolver = scanner.pathResolver;
                    // The label is set before the call, so a suspension inside the scan resumes
                    // into the case that only checks the result.
                    this.label = 1;
                    if (scanner.scanGeneralAppCache(context, shelf, resolver, collector, this) == coroutineSuspended) {
                        return coroutineSuspended;
                    }
                } else {
                    Context context = scanner.getContext2();
                    Bookshelf shelf = bookshelf;
                    BookRepository resolver = scanner.pathResolver;
                    this.label = 2;
                    if (scanner.applyPathPrefixes(context, shelf, resolver, collector, this) == coroutineSuspended) {
                        return coroutineSuspended;
                    }
                }
            }

            // Both labels mean the single delegated call has finished; a failure is rethrown here.
            case 1, 2 -> ResultKt.throwOnFailure(result);

            default -> throw new IllegalStateException(StringDecryptor.decrypt(""));
        }

        return Unit.INSTANCE;
    }

    @Override
    public final Object invoke(FlowCollector<? super Bookshelf> flowCollector, Continuation<? super Unit> continuation) {
        // Each collection of the flow creates a new job bound to its collector and starts it at
        // label 0.
        return ((ScanSingleAppJob) (Object) this.create(flowCollector, continuation)).invokeSuspend(Unit.INSTANCE);
    }
}
