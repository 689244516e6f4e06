/*
 * Builds a cold flow that, when collected, first makes sure the bundled junk database is prepared
 * and current, then reads every junk record, maps each record's path onto the device's external
 * storage roots, and emits one result per matching directory that exists and has entries. Database
 * preparation runs under a class-wide lock, and a failed preparation logs an event and ends the
 * flow with nothing emitted. Display names come from two size-keyed maps: the current locale's map
 * is tried first, then a map queried with a fixed key. The suspend state machine keeps its loop
 * variables in fields so collection can resume after each emit suspends.
 */
package cache.junk.ad;

import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.FlowCollector;
import kotlin.coroutines.jvm.internal.Boxing;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.Continuation;
import kotlin.ResultKt;
import android.content.Context;
import android.text.TextUtils;

import kotlinx.coroutines.JobKt;

import analytics2.Analytics;
import analytics.AnalyticsEventSink;
import app.core.StringDecryptor;

import app.dbfiles.DatabaseCopier;
import app.dbfiles.ExternalDirs;
import app.dbfiles.FileSizeCalculator;
import app.dbfiles.LocaleMapper;

import settings.GuideSettings;

import app.util.DimenUtils;

import kotlin.Unit;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlinx.coroutines.flow.Flow;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;

/**
 * 广告垃圾扫描器
 */
public final class AdJunkScanner {
    /**
     * Shared instance; the static findExistingDir bridge needs a receiver to call the private
     * lookup.
     */
    public static final AdJunkScanner INSTANCE = new AdJunkScanner();

    private AdJunkScanner() {
    }

    /**
     * 获取广告垃圾
     */
    public static final Object getJunks(final Context context, Continuation<? super Flow<OtherScanResult>> cont) {
        // Body of the flow. Label 0 is the first run, label 1 is the resumption after an emit
        // suspends, and the L$ fields carry the locals across that suspension.
        final class JunksFlowLambda extends SuspendLambda implements Function2<FlowCollector<? super OtherScanResult>, Continuation<? super Unit>, Object> {

            /**
             * Holds the collector, set in create before invokeSuspend runs.
             */
            private Object L$0;
            Object L$1;
            Object L$2;
            Object L$3;
            Object L$4;
            int label;

            JunksFlowLambda(Continuation<? super JunksFlowLambda> completion) {
                super(2, (Continuation) completion);
            }

            @Override
            public final Continuation<Unit> create(Object value, Continuation<?> completion) {
                // Each collection gets a fresh instance, so two collectors never share labels or
                // saved iterators.
                JunksFlowLambda lambda = new JunksFlowLambda((Continuation) completion);
                lambda.L$0 = value;
                return (Continuation<Unit>) (Continuation) lambda;
            }

            @Override
            public final Object invoke(FlowCollector<? super OtherScanResult> collector, Continuation<? super Unit> completion) {
                return ((JunksFlowLambda) (Object) this.create(collector, completion)).invokeSuspend(Unit.INSTANCE);
            }

            @Override
            public final Object invokeSuspend(Object value) {
                Object suspendResult;
                FlowCollector collector;
                Map lastStringBuffer;
                Map languageStringBuffer;
                List pathList;
                Iterator junkIterator;
                String targetPath, ignoredPath, existingPath;
                long size;
                File targetDir;
                boolean blank;
                // Sentinel that emit returns when the collector suspends; it is passed straight
                // back to the caller.
                suspendResult = IntrinsicsKt.getCOROUTINE_SUSPENDED();
                switch (this.label) {
                    case 0:
                        ResultKt.throwOnFailure(value);
                        collector = (FlowCollector) this.L$0;
                        // Locks on the class so concurrent scans do not prepare or clear the
                        // database at the same time.
                        synchronized (AdJunkScanner.class) {
                            DatabaseCopier copier = DatabaseCopier.INSTANCE;
                            String sourceName = StringDecryptor.decrypt("");
                            GuideSettings settings = GuideSettings.INSTANCE;
                            String savedValue = settings.getDatabaseVersion();
                            // A missing saved version is treated as an empty string, so
                            // prepareDatabase always receives a non-null value.
                            if (savedValue == null) {
                                savedValue = "";
                            }

                            // If preparation fails, the flow completes without emitting and the
                            // settings are left unchanged.
                            if (!copier.prepareDatabase(context, sourceName, savedValue, StringDecryptor.decrypt(""))) {
                                AnalyticsEventSink failSink = Analytics.INSTANCE.getEventSink();
                                if (failSink != null) {
                                    failSink.logEvent(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));
                                }

                                return Unit.INSTANCE;
                            }

                            // The new version is stored only after a successful preparation, and
                            // the cache is cleared after that.
                            settings.setDatabaseVersion(StringDecryptor.decrypt(""));
                            copier.clearCache(context, StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));
                        }

                        // Logged outside the lock, once for each collection that gets past
                        // preparation.
                        AnalyticsEventSink sink = Analytics.INSTANCE.getEventSink();
                        if (sink != null) {
                            sink.logEvent(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));
                        }

                        JunkStore store = new JunkStore(context);
                        List<JunkItem> junkItems = store.queryJunkItems();
                        // A null or empty junk list ends the flow before any name maps or storage
                        // roots are loaded.
                        if (junkItems != null && !junkItems.isEmpty()) {
                            lastStringBuffer = store.namesBySize(StringDecryptor.decrypt(""));
                            // Locale-specific names, keyed by the same size values that the junk
                            // records carry.
                            languageStringBuffer = store.namesBySize(LocaleMapper.INSTANCE.toLocaleTag(DimenUtils.getLocale(context)));
                            pathList = ExternalDirs.getPaths(context);
                            junkIterator = junkItems.iterator();
                            // Leaves the switch and falls into the item loop with fresh locals.
                            break;
                        } else {
                            return Unit.INSTANCE;
                        }
                    case 1:
                        // Restores the locals saved before the suspended emit, then rethrows any
                        // failure passed in on resume.
                        junkIterator = (Iterator) this.L$4;
                        pathList = (List) this.L$3;
                        languageStringBuffer = (Map) this.L$2;
                        lastStringBuffer = (Map) this.L$1;
                        collector = (FlowCollector) this.L$0;
                        ResultKt.throwOnFailure(value);
                        break;
                    // Any other label means the continuation was resumed in an invalid state.
                    default:
                        throw new IllegalStateException(StringDecryptor.decrypt(""));
                }

                while (junkIterator.hasNext()) {
                    JunkItem item = (JunkItem) junkIterator.next();
                    String itemPath = item.getPath();
                    size = item.getSize();
                    // Throws if the collecting coroutine was cancelled, so a cancelled scan stops
                    // between items.
                    JobKt.ensureActive(this.getContext());
                    JunkPathResolver resolver = JunkPathResolver.INSTANCE;
                    // A record with a null path throws here instead of reaching the resolver.
                    Intrinsics.checkNotNull(itemPath);

                    // A null or empty resolution skips the item.
                    ignoredPath = resolver.resolve(itemPath);
                    if (ignoredPath != null && ignoredPath.length() != 0) {
                        blank = false;
                    } else {
                        blank = true;
                    }

                    if (blank) {
                        continue;
                    }

                    // Returns an empty string when no storage root holds the directory, which the
                    // length check below treats as a skip.
                    existingPath = AdJunkScanner.findExistingDir(AdJunkScanner.INSTANCE, pathList, ignoredPath);
                    // Created before the checks and simply dropped when the item is skipped.
                    OtherScanResult target = new OtherScanResult();
                    if (existingPath != null && existingPath.length() != 0) {
                        blank = false;
                    } else {
                        blank = true;
                    }

                    if (blank) {
                        continue;
                    }

                    targetDir = new File(existingPath);
                    // list() returns null for a non-directory or unreadable path; both that case
                    // and an empty directory are skipped, so no empty folders are reported.
                    String[] curPath = targetDir.list();
                    if (curPath != null && curPath.length != 0) {
                        blank = false;
                    } else {
                        blank = true;
                    }

                    if (blank) {
                        continue;
                    }

                    // The reported size is measured on disk, while the record's own size serves
                    // only as the name-lookup key. For example, size 1024 looks up key 1024L in
                    // the locale map, falls back to the other map if that entry is empty, and
                    // leaves the name unset if both miss.
                    target.setSize(FileSizeCalculator.INSTANCE.fileSize(targetDir));
                    target.setPath(existingPath);
                    targetPath = (String) languageStringBuffer.get(Boxing.boxLong(size));
                    if (!TextUtils.isEmpty(targetPath)) {
                        Intrinsics.checkNotNull(targetPath);
                        target.setName(targetPath);
                    } else {
                        targetPath = (String) lastStringBuffer.get(Boxing.boxLong(size));
                        if (!TextUtils.isEmpty(targetPath)) {
                            Intrinsics.checkNotNull(targetPath);
                            target.setName(targetPath);
                        }
                    }

                    // Saves every live local before emitting so the loop can continue at label 1.
                    this.L$0 = collector;
                    this.L$1 = lastStringBuffer;
                    this.L$2 = languageStringBuffer;
                    this.L$3 = pathList;
                    this.L$4 = junkIterator;
                    this.label = 1;
                    // If the collector suspends, returning the sentinel hands control back; the
                    // loop resumes from the saved iterator.
                    if (collector.emit(target, this) == suspendResult) {
                        return suspendResult;
                    }
                }

                return Unit.INSTANCE;
            }
        }
        // Nothing runs until the flow is collected, and every collection repeats database
        // preparation and the whole scan.
        return FlowKt.flow(new JunksFlowLambda(null));
    }

    /**
     * 查找第一个存在的文件夹
     */
    private final String firstExistingPath(List<String> dirs, String sub) {
        // Roots and the relative path are joined with no separator added between them. For
        // example, root "/storage/emulated/0/" and sub "ads/cache" check
        // "/storage/emulated/0/ads/cache/".
        for (String dirPath : dirs) {
            String path = dirPath + sub + '/';
            try {
                if (!new File(path).exists()) {
                    continue;
                }
            } catch (Exception e) {
                // A root whose existence check throws is reported and skipped, and the search
                // moves on to the next root.
                e.printStackTrace();
                continue;
            }
            return path;
        }

        // Returns an empty string rather than null when no root matches.
        return "";
    }

    public static final String findExistingDir(AdJunkScanner adJunkScanner, List dirs, String sub) {
        return adJunkScanner.firstExistingPath(dirs, sub);
    }
}
