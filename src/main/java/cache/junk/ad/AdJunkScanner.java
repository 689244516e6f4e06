package cache.junk.ad;

import android.content.Context;
import android.text.TextUtils;

import gj.AdSdkInitializer;

import app.core.Analytics;
import app.core.AnalyticsEventSink;
import app.core.StringDecryptor;

import app.dbfiles.DatabaseCopier;
import app.dbfiles.ExternalDirs;
import app.dbfiles.FileSizeCalculator;
import app.dbfiles.LocaleMapper;

import app.settings.GuideSettings;

import app.ui.DimenUtils;

import hi.x_2;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jj.c_2;

import ni.l_2;

import vi.p_2;

import util2.m_2;

/**
 * 广告垃圾扫描器
 */
public final class AdJunkScanner {
    public static final AdJunkScanner INSTANCE = new AdJunkScanner();

    private AdJunkScanner() {
    }

    /**
     * 获取广告垃圾
     */
    public static final Object getJunks(final Context context, li.d_2<? super c_2<OtherScanResult>> cont) {
        final class JunksFlowLambda extends l_2 implements p_2<jj.d_2<? super OtherScanResult>, li.d_2<? super x_2>, Object> {

            private Object L$0;
            Object L$1;
            Object L$2;
            Object L$3;
            Object L$4;
            int label;

            JunksFlowLambda(li.d_2<? super JunksFlowLambda> completion) {
                super(2, (li.d_2) completion);
            }

            @Override
            public final li.d_2<x_2> e(Object value, li.d_2<?> completion) {
                JunksFlowLambda lambda = new JunksFlowLambda((li.d_2) completion);
                lambda.L$0 = value;
                return (li.d_2<x_2>) (li.d_2) lambda;
            }

            @Override
            public final Object invoke(jj.d_2<? super OtherScanResult> collector, li.d_2<? super x_2> completion) {
                return ((JunksFlowLambda) (Object) this.e(collector, completion)).h(x_2.a);
            }

            @Override
            public final Object h(Object value) {
                Object suspendResult;
                jj.d_2 collector;
                Map lastStringBuffer;
                Map languageStringBuffer;
                List pathList;
                Iterator junkIterator;
                String targetPath, ignoredPath, existingPath;
                long size;
                File targetDir;
                boolean blank;
                suspendResult = mi.b_2.c();
                switch (this.label) {
                    case 0:
                        hi.p_2.b(value);
                        collector = (jj.d_2) this.L$0;
                        synchronized (AdJunkScanner.class) {
                            DatabaseCopier copier = DatabaseCopier.INSTANCE;
                            String sourceName = StringDecryptor.decrypt("");
                            GuideSettings settings = GuideSettings.INSTANCE;
                            String savedValue = settings.getValue();
                            if (savedValue == null) {
                                savedValue = "";
                            }

                            if (!copier.prepareDatabase(context, sourceName, savedValue, StringDecryptor.decrypt(""))) {
                                AnalyticsEventSink failSink = Analytics.INSTANCE.getEventSink();
                                if (failSink != null) {
                                    failSink.logEvent(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));
                                }

                                return x_2.a;
                            }

                            settings.setValue(StringDecryptor.decrypt(""));
                            copier.clearCache(context, StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));
                        }

                        AnalyticsEventSink sink = Analytics.INSTANCE.getEventSink();
                        if (sink != null) {
                            sink.logEvent(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));
                        }

                        JunkStore store = new JunkStore(context);
                        List<JunkItem> junkItems = store.queryJunkItems();
                        if (junkItems != null && !junkItems.isEmpty()) {
                            lastStringBuffer = store.namesBySize(StringDecryptor.decrypt(""));
                            languageStringBuffer = store.namesBySize(LocaleMapper.INSTANCE.toLocaleTag(DimenUtils.getLocale(context)));
                            pathList = ExternalDirs.externalDirs(context);
                            junkIterator = junkItems.iterator();
                            break;
                        } else {
                            return x_2.a;
                        }
                    case 1:
                        junkIterator = (Iterator) this.L$4;
                        pathList = (List) this.L$3;
                        languageStringBuffer = (Map) this.L$2;
                        lastStringBuffer = (Map) this.L$1;
                        collector = (jj.d_2) this.L$0;
                        hi.p_2.b(value);
                        break;
                    default:
                        throw new IllegalStateException(StringDecryptor.decrypt(""));
                }

                while (junkIterator.hasNext()) {
                    JunkItem item = (JunkItem) junkIterator.next();
                    String itemPath = item.getPath();
                    size = item.getSize();
                    AdSdkInitializer.initialize(this.getContext());
                    JunkPathResolver resolver = JunkPathResolver.INSTANCE;
                    m_2.c(itemPath);

                    ignoredPath = resolver.resolve(itemPath);
                    if (ignoredPath != null && ignoredPath.length() != 0) {
                        blank = false;
                    } else {
                        blank = true;
                    }

                    if (blank) {
                        continue;
                    }

                    existingPath = AdJunkScanner.findExistingDir(AdJunkScanner.INSTANCE, pathList, ignoredPath);
                    OtherScanResult target = new OtherScanResult(null, 0L, null, 7, null);
                    if (existingPath != null && existingPath.length() != 0) {
                        blank = false;
                    } else {
                        blank = true;
                    }

                    if (blank) {
                        continue;
                    }

                    targetDir = new File(existingPath);
                    String[] curPath = targetDir.list();
                    if (curPath != null && curPath.length != 0) {
                        blank = false;
                    } else {
                        blank = true;
                    }

                    if (blank) {
                        continue;
                    }

                    target.setSize(FileSizeCalculator.INSTANCE.fileSize(targetDir));
                    target.setPath(existingPath);
                    targetPath = (String) languageStringBuffer.get(ni.b_2.d(size));
                    if (!TextUtils.isEmpty(targetPath)) {
                        m_2.c(targetPath);
                        target.setName(targetPath);
                    } else {
                        targetPath = (String) lastStringBuffer.get(ni.b_2.d(size));
                        if (!TextUtils.isEmpty(targetPath)) {
                            m_2.c(targetPath);
                            target.setName(targetPath);
                        }
                    }

                    this.L$0 = collector;
                    this.L$1 = lastStringBuffer;
                    this.L$2 = languageStringBuffer;
                    this.L$3 = pathList;
                    this.L$4 = junkIterator;
                    this.label = 1;
                    if (collector.c(target, this) == suspendResult) {
                        return suspendResult;
                    }
                }

                return x_2.a;
            }
        }
        return jj.e_2.j(new JunksFlowLambda(null));
    }

    /**
     * 查找第一个存在的文件夹
     */
    private final String firstExistingPath(List<String> dirs, String sub) {
        for (String dirPath : dirs) {
            String path = dirPath + sub + '/';
            try {
                if (!new File(path).exists()) {
                    continue;
                }
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }
            return path;
        }

        return "";
    }

    public static final String findExistingDir(AdJunkScanner adJunkScanner, List dirs, String sub) {
        return adJunkScanner.firstExistingPath(dirs, sub);
    }
}
