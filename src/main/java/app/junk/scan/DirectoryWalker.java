package app.junk.scan;

import gj.s1_2;

import hi.n_2;
import hi.x_2;

import ij.g_2;
import ij.y_2;

import java.io.File;
import java.io.FileFilter;
import java.util.concurrent.atomic.AtomicInteger;

import ni.f_2;
import ni.l_2;

import app.strings.StringDecryptor;

import vi.p_2;

import util2.m_2;

@f_2(c = "phone.cleaner.cache.junk.common.IsolateFileScanner$getJunks$2$1", f = "IsolateFileScanner.kt", l = 135, m = "invokeSuspend")
final class DirectoryWalker extends l_2 implements p_2<jj.d_2<? super JunkItem>, li.d_2<? super x_2>, Object> {
    final n_2<Integer, File> $entry;
    final AtomicInteger $pending;
    final g_2<n_2<Integer, File>> $queue;
    int I$0;
    int I$1;
    private Object L$0;
    Object L$1;
    int label;

    DirectoryWalker(n_2<Integer, ? extends File> entry, AtomicInteger pending, g_2<n_2<Integer, File>> queue, li.d_2<? super DirectoryWalker> continuation) {
        super(2, (li.d_2) continuation);
        this.$entry = (n_2<Integer, File>) entry;
        this.$pending = pending;
        this.$queue = queue;
    }

    private static final boolean acceptFile(File f) {
        if (!f.isDirectory()) {
            String name = f.getName();
            m_2.e(name, StringDecryptor.decrypt(""));
            String suffix = StringDecryptor.decrypt("");
            boolean result = false;
            if (!ej.g_2.s(name, suffix, false, 2, null)) {
                String name2 = f.getName();
                m_2.e(name2, StringDecryptor.decrypt(""));
                if (!ej.g_2.s(name2, StringDecryptor.decrypt(""), false, 2, null)) {
                    String name3 = f.getName();
                    m_2.e(name3, StringDecryptor.decrypt(""));
                    if (!ej.g_2.s(name3, StringDecryptor.decrypt(""), false, 2, null)) {
                        String name4 = f.getName();
                        m_2.e(name4, StringDecryptor.decrypt(""));
                        if (!ej.g_2.s(name4, StringDecryptor.decrypt(""), false, 2, null)) {
                            return result;
                        }
                    }
                }
            }
        }
        return true;
    }

    @Override
    public final li.d_2<x_2> e(Object obj, li.d_2<?> continuation) {
        DirectoryWalker directoryWalker = new DirectoryWalker(this.$entry, this.$pending, this.$queue, (li.d_2) continuation);
        directoryWalker.L$0 = obj;
        return (li.d_2<x_2>) (li.d_2) directoryWalker;
    }

    @Override
    public final Object h(Object obj) {
        jj.d_2 collector;
        File[] listFiles;
        int length;
        int start;
        Object coroutineSuspended = mi.b_2.c();
        int currentLabel = this.label;
        if (currentLabel != 0) {
            if (currentLabel == 1) {
                int savedLength = this.I$1;
                int savedIndex = this.I$0;
                File[] savedFiles = (File[]) this.L$1;
                jj.d_2 savedCollector = (jj.d_2) this.L$0;
                hi.p_2.b(obj);
                listFiles = savedFiles;
                start = savedIndex;
                start++;
                length = savedLength;
                collector = savedCollector;
            } else {
                throw new IllegalStateException(StringDecryptor.decrypt(""));
            }
        } else {
            hi.p_2.b(obj);
            collector = (jj.d_2) this.L$0;
            s1_2.g(getContext());
            File directory = this.$entry.d();
            if (!directory.exists()) {
                if (this.$pending.decrementAndGet() <= 0) {
                    y_2.a_2.a(this.$queue, null, 1, null);
                }
                return x_2.a;
            }
            listFiles = directory.listFiles(new FileFilter() {
                @Override
                public final boolean accept(File file) {
                    return DirectoryWalker.acceptFile(file);
                }
            });
            if (listFiles == null || listFiles.length == 0) {
                if (this.$pending.decrementAndGet() <= 0) {
                    y_2.a_2.a(this.$queue, null, 1, null);
                }
                return x_2.a;
            }
            m_2.e(listFiles, StringDecryptor.decrypt(""));
            start = 0;
            length = listFiles.length;
        }
        int index = start;
        int count = length;
        while (index < count) {
            final File file = listFiles[index];
            s1_2.g(getContext());
            if (file.isFile()) {
                String name = file.getName();
                m_2.e(name, StringDecryptor.decrypt(""));
                JunkItem defaultJunkItem = null;
                if (ej.g_2.s(name, StringDecryptor.decrypt(""), false, 2, null) || ej.g_2.s(name, StringDecryptor.decrypt(""), false, 2, null)) {
                    defaultJunkItem = new ApkJunk();
                } else if (ej.g_2.s(name, StringDecryptor.decrypt(""), false, 2, null)) {
                    defaultJunkItem = new TempJunk();
                } else if (ej.g_2.s(name, StringDecryptor.decrypt(""), false, 2, null)) {
                    defaultJunkItem = new DefaultJunkItem();
                }
                if (defaultJunkItem != null) {
                    defaultJunkItem.setName(name);
                    String absolutePath = file.getAbsolutePath();
                    m_2.e(absolutePath, StringDecryptor.decrypt(""));
                    defaultJunkItem.setPath(absolutePath);
                    defaultJunkItem.setSize(file.length());
                    this.L$0 = collector;
                    this.L$1 = listFiles;
                    this.I$0 = index;
                    this.I$1 = count;
                    this.label = 1;
                    if (collector.c(defaultJunkItem, this) == coroutineSuspended) {
                        return coroutineSuspended;
                    }
                }
            } else if (this.$entry.c().intValue() < 4) {
                // Subdirectories are queued for up to four levels below a root.
                if (this.$entry.c().intValue() != 0) {
                    this.$pending.incrementAndGet();
                    this.$queue.h(new n_2(ni.b_2.c(this.$entry.c().intValue() + 1), file));
                } else {
                    String name2 = file.getName();
                    m_2.e(name2, StringDecryptor.decrypt(""));
                    String lowerCase = name2.toLowerCase();
                    m_2.e(lowerCase, StringDecryptor.decrypt(""));
                    if (!m_2.a(lowerCase, StringDecryptor.decrypt(""))) {
                        this.$pending.incrementAndGet();
                        this.$queue.h(new n_2(ni.b_2.c(this.$entry.c().intValue() + 1), file));
                    }
                }
            }
            index++;
        }
        // The last pending directory closes the queue.
        if (this.$pending.decrementAndGet() <= 0) {
            y_2.a_2.a(this.$queue, null, 1, null);
        }
        return x_2.a;
    }

    @Override
    public final Object invoke(jj.d_2<? super JunkItem> flowCollector, li.d_2<? super x_2> continuation) {
        return ((DirectoryWalker) (Object) e(flowCollector, continuation)).h(x_2.a);
    }
}
