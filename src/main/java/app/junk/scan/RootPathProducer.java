package app.junk.scan;

import android.content.Context;

import app.dbfiles.ExternalDirs;

import hi.n_2;
import hi.x_2;

import ij.g_2;
import ij.y_2;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import ni.f_2;
import ni.l_2;

import app.strings.StringDecryptor;

import vi.p_2;

@f_2(c = "phone.cleaner.cache.junk.common.IsolateFileScanner$getJunks$3$1", f = "IsolateFileScanner.kt", l = {}, m = "invokeSuspend")
final class RootPathProducer extends l_2 implements p_2<jj.d_2<? super String>, li.d_2<? super x_2>, Object> {
    final Context $context;
    final AtomicInteger $pending;
    final g_2<n_2<Integer, File>> $queue;
    int label;

    RootPathProducer(Context context, AtomicInteger atomicInteger, g_2<n_2<Integer, File>> queue, li.d_2<? super RootPathProducer> continuation) {
        super(2, (li.d_2) continuation);
        this.$context = context;
        this.$pending = atomicInteger;
        this.$queue = queue;
    }

    @Override
    public final li.d_2<x_2> e(Object obj, li.d_2<?> continuation) {
        return (li.d_2<x_2>) (li.d_2) new RootPathProducer(this.$context, this.$pending, this.$queue, (li.d_2) continuation);
    }

    @Override
    public final Object h(Object obj) {
        mi.b_2.c();
        if (this.label != 0) {
            throw new IllegalStateException(StringDecryptor.decrypt(""));
        }
        hi.p_2.b(obj);
        List<String> roots = ExternalDirs.getPaths(this.$context);
        ArrayList arrayList = new ArrayList();
        AtomicInteger atomicInteger = this.$pending;
        for (String str : roots) {
            File file = new File(str);
            if (file.exists()) {
                atomicInteger.incrementAndGet();
                arrayList.add(new n_2(ni.b_2.c(0), file));
            }
        }
        y_2 queue = this.$queue;
        Iterator iterator = arrayList.iterator();
        while (iterator.hasNext()) {
            queue.h((n_2) iterator.next());
        }
        if (this.$pending.get() < 1) {
            y_2.a_2.a(this.$queue, null, 1, null);
            return x_2.a;
        }
        return x_2.a;
    }

    @Override
    public final Object invoke(jj.d_2<? super String> flowCollector, li.d_2<? super x_2> continuation) {
        return ((RootPathProducer) (Object) e(flowCollector, continuation)).h(x_2.a);
    }
}
