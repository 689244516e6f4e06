package app.junk.scan;

import android.content.Context;

import hi.n_2;
import hi.x_2;

import ij.g_2;
import ij.j_2;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import jj.c_2;
import jj.e_2;

import ni.f_2;
import ni.l_2;

import app.strings.StringDecryptor;

import vi.p_2;

public final class IsolateFileScanner {

    public static final IsolateFileScanner INSTANCE = new IsolateFileScanner();

    private IsolateFileScanner() {
    }

    /**
     * Walks the roots from {@link app.dbfiles.ExternalDirs} a few levels deep and emits the matching files
     * as a flow of junk items.
     */
    public static final Object getJunks(final Context context, li.d_2<? super c_2<? extends JunkItem>> continuation) {
        final g_2 queue = j_2.b(Integer.MAX_VALUE, null, null, 6, null);
        final AtomicInteger pending = new AtomicInteger();
        @f_2(c = "phone.cleaner.cache.junk.common.IsolateFileScanner$getJunks$2", f = "IsolateFileScanner.kt", l = {}, m = "invokeSuspend")
        final class JunkScanFlow extends l_2 implements p_2<n_2<Integer, ? extends File>, li.d_2<? super c_2<? extends JunkItem>>, Object> {
            final AtomicInteger $pending;
            final g_2<n_2<Integer, File>> $queue;
            int label;
            Object entry;

            JunkScanFlow(AtomicInteger pending, g_2<n_2<Integer, File>> queue, li.d_2<? super JunkScanFlow> continuation) {
                super(2, (li.d_2) continuation);
                $pending = pending;
                $queue = queue;
            }

            @Override
            public final li.d_2<x_2> e(Object obj, li.d_2<?> continuation) {
                JunkScanFlow junkScanFlow = new JunkScanFlow($pending, $queue, (li.d_2) continuation);
                junkScanFlow.entry = obj;
                return (li.d_2<x_2>) (li.d_2) junkScanFlow;
            }

            @Override
            public final Object h(Object obj) {
                mi.b_2.c();
                if (this.label != 0) {
                    throw new IllegalStateException(StringDecryptor.decrypt(""));
                }
                hi.p_2.b(obj);
                return e_2.j(new DirectoryWalker((n_2) this.entry, $pending, $queue, null));
            }

            @Override
            public final Object invoke(n_2<Integer, ? extends File> pair, li.d_2<? super c_2<? extends JunkItem>> continuation) {
                return ((JunkScanFlow) (Object) e(pair, continuation)).h(x_2.a);
            }
        }
        @f_2(c = "phone.cleaner.cache.junk.common.IsolateFileScanner$getJunks$3", f = "IsolateFileScanner.kt", l = 179, m = "invokeSuspend")
        final class ScanRunner extends l_2 implements p_2<jj.d_2<? super JunkItem>, li.d_2<? super x_2>, Object> {
            final Context $context;
            final AtomicInteger $pending;
            final g_2<n_2<Integer, File>> $queue;
            int label;

            ScanRunner(Context context, AtomicInteger pending, g_2<n_2<Integer, File>> queue, li.d_2<? super ScanRunner> continuation) {
                super(2, (li.d_2) continuation);
                $context = context;
                $pending = pending;
                $queue = queue;
            }

            @Override
            public final li.d_2<x_2> e(Object obj, li.d_2<?> continuation) {
                return (li.d_2<x_2>) (li.d_2) new ScanRunner($context, $pending, $queue, (li.d_2) continuation);
            }

            @Override
            public final Object h(Object obj) {
                Object coroutineSuspended = mi.b_2.c();
                int currentLabel = this.label;
                if (currentLabel != 0) {
                    if (currentLabel == 1) {
                        hi.p_2.b(obj);
                    } else {
                        throw new IllegalStateException(StringDecryptor.decrypt(""));
                    }
                } else {
                    hi.p_2.b(obj);
                    c_2 rootFlow = e_2.j(new RootPathProducer($context, $pending, $queue, null));
                    IgnoringCollector ignoringCollector = IgnoringCollector.INSTANCE;
                    this.label = 1;
                    if (rootFlow.a(ignoringCollector, this) == coroutineSuspended) {
                        return coroutineSuspended;
                    }
                }
                return x_2.a;
            }

            @Override
            public final Object invoke(jj.d_2<? super JunkItem> flowCollector, li.d_2<? super x_2> continuation) {
                return ((ScanRunner) (Object) e(flowCollector, continuation)).h(x_2.a);
            }
        }
        return e_2.o(e_2.g(e_2.p(queue), 8, new JunkScanFlow(pending, queue, null)), new ScanRunner(context, pending, queue, null));
    }
}
