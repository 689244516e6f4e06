/*
 * Finds leftover data of apps that are no longer installed and streams it as ResidualJunkItem
 * values through a cold Kotlin flow. Each collection runs GetJunksLambda, which prepares the
 * residual database under a class-wide lock and asks ResidualJunkMatcher for candidates. It drops
 * any candidate whose segment hashes match a still installed package and emits at most one item
 * per package name, with its label and size filled in. The lambda is a suspend state machine:
 * label 0 does the setup, label 1 resumes after a suspended emit, and the saved fields carry
 * locals across that suspension.
 */
package app.cache.residual;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import analytics2.Analytics;
import analytics.AnalyticsEventSink;
import app.core.StringDecryptor;

import app.dbfiles.DatabaseCopier;
import app.dbfiles.FileSizeCalculator;
import app.dbfiles.LocaleMapper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.Boxing;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;

import kotlinx.coroutines.JobKt;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;
import kotlinx.coroutines.flow.FlowKt;

import settings.GuideSettings;

import app.util.DimenUtils;

public final class ResidualScanner {
  public static final ResidualScanner INSTANCE = new ResidualScanner();

  private ResidualScanner() {
  }

  /**
   * Coroutine body of the flow. create builds a new instance for each collection, so the saved
   * fields belong to a single collector.
   */
  @DebugMetadata(c = "phone.cleaner.cache.junk.residual.ResidualScanner$getJunks$2", f = "ResidualScanner.kt", l = {88}, m = "invokeSuspend")
  static final class GetJunksLambda extends SuspendLambda implements Function2<FlowCollector<? super ResidualJunkItem>, Continuation<? super Unit>, Object> {
    // Locals are parked in these fields before each emit and restored in case 1 when the coroutine
    // resumes.
    Object savedLabels;
    Object savedEntries;
    Object savedEmitted;
    Object savedIterator;
    // 0 before the first run, 1 after an emit has been started; any other value throws
    // IllegalStateException.
    int label;
    // The FlowCollector handed to create; every emit goes to it.
    private Object collector;
    final Context context;

    GetJunksLambda(Context $appContext, Continuation $completion) {
      super(2, $completion);
      context = $appContext;
    }

    @Override
    public final Continuation<Unit> create(Object value, Continuation<?> completion) {
      // The flow passes its collector as value, and this new instance keeps its own copy of it.
      GetJunksLambda lambda = new GetJunksLambda(context, completion);
      lambda.collector = value;
      return (Continuation<Unit>) (Continuation) lambda;
    }

    @Override
    public final Object invoke(FlowCollector<? super ResidualJunkItem> p1, Continuation<? super Unit> p2) {
      return ((GetJunksLambda) (Object) create(p1, p2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object $result) {
      Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
      FlowCollector flowCollector;
      HashMap labels;
      List entries;
      Set emittedPkgs;
      Iterator junkIterator;

      switch (label) {
        case 0: {
          ResultKt.throwOnFailure($result);
          flowCollector = (FlowCollector) collector;
          // Map from package name to display label. Its keys feed the matcher, and its values
          // become item labels.
          labels = CacheLabelRegistry.INSTANCE.labels(context);

          // Cancellation is checked between the costly steps so a cancelled collection stops
          // early.
          JobKt.ensureActive(getContext());
          // Locking the class object serialises database preparation across concurrent
          // collections; the early return below also releases the lock.
          synchronized (ResidualScanner.INSTANCE.getClass()) {
            DatabaseCopier copier = DatabaseCopier.INSTANCE;
            String path = StringDecryptor.decrypt("");
            GuideSettings guideSettings = GuideSettings.INSTANCE;
            // The stored database version, or "" when none is stored, is passed to
            // prepareDatabase.
            String currentLocale = guideSettings.getDatabaseVersion();
            if (currentLocale == null) {
              currentLocale = "";
            }

            // If preparation fails, an event is logged and the flow completes without emitting
            // anything.
            if (!copier.prepareDatabase(context, path, currentLocale, StringDecryptor.decrypt(""))) {
              AnalyticsEventSink sink = Analytics.INSTANCE.getSink();

              if (sink != null) {
                sink.log(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));
              }
              return Unit.INSTANCE;
            }
            // The stored version is updated and the copier's cache cleared only after a successful
            // preparation.
            guideSettings.setDatabaseVersion(StringDecryptor.decrypt(""));
            DatabaseCopier.INSTANCE.clearCache(context, StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));
          }
          AnalyticsEventSink sink2 = Analytics.INSTANCE.getSink();

          if (sink2 != null) {
            sink2.log(StringDecryptor.decrypt(""), StringDecryptor.decrypt(""));
          }
          ResidualJunkMatcher matcher = new ResidualJunkMatcher(context);
          // Candidates are matched for the app's current language, mapped to a locale tag.
          List junks = matcher.match(labels.keySet(), LocaleMapper.INSTANCE.toLocaleTag(DimenUtils.currentLanguage(context)));

          JobKt.ensureActive(getContext());
          List pkgHashes = new ArrayList();

          try {
            PackageManager pm = context.getPackageManager();
            List pkgs = pm.getInstalledPackages(0);
            Intrinsics.checkNotNullExpressionValue(pkgs, StringDecryptor.decrypt(""));
            int count = pkgs.size();

            for (int index = 0; index < count; ++index) {
              PackageInfo pkgInfo = (PackageInfo) pkgs.get(index);
              String packageName = pkgInfo.packageName;
              Intrinsics.checkNotNullExpressionValue(packageName, StringDecryptor.decrypt(""));
              // Package names are hashed with ResidualKeys.encodeKey before being handed to
              // filterInstalled.
              pkgHashes.add(ResidualKeys.encodeKey(packageName));
            }
          } catch (Exception e) {
            e.printStackTrace();
            // Without the installed list, every app's data would read as residual.
            return Unit.INSTANCE;
          }
          // With no packages, filterInstalled is skipped and nothing counts as installed. The
          // result is probed below with boxed Long values.
          entries = pkgHashes.isEmpty() ? CollectionsKt.emptyList() : (List) matcher.filterInstalled(pkgHashes);
          // Package names already emitted, so each package yields one item even when several
          // candidates share it.
          emittedPkgs = new HashSet();
          junkIterator = ((Iterable) junks).iterator();
          break;
        }
        case 1:
          junkIterator = (Iterator) savedIterator;
          emittedPkgs = (Set) savedEmitted;
          entries = (List) savedEntries;
          labels = (HashMap) savedLabels;
          flowCollector = (FlowCollector) collector;
          // A failure of the collector's emit goes on to the collector.
          ResultKt.throwOnFailure($result);
          break;
        default:
          throw new IllegalStateException(StringDecryptor.decrypt(""));
      }

      while (junkIterator.hasNext()) {
        ResidualJunkItem entry = (ResidualJunkItem) junkIterator.next();

        JobKt.ensureActive(getContext());
        String segments = entry.getSegments();
        Intrinsics.checkNotNullExpressionValue(segments, StringDecryptor.decrypt(""));
        // Each candidate's segments string is split by a regex, and empty pieces are dropped.
        Regex regex = new Regex(StringDecryptor.decrypt(""));

        String[] segmentArr = (String[]) regex.split((CharSequence) segments, 0).toArray(new String[0]);

        List nonEmptySegments = new ArrayList();

        for (int index = 0; index < segmentArr.length; ++index) {
          String segment = segmentArr[index];

          if (!TextUtils.isEmpty(segment)) {
            nonEmptySegments.add(segment);
          }
        }

        // An entry is skipped when any of its segments belongs to a still installed package.
        boolean hasCached = false;

        if (!nonEmptySegments.isEmpty()) {
          Iterator matchedHash = nonEmptySegments.iterator();

          while (matchedHash.hasNext()) {
            // Every segment is parsed with Long.parseLong. A non-numeric one throws
            // NumberFormatException outside any try, which ends the flow with that exception.
            if (entries.contains(Boxing.boxLong(Long.parseLong((String) matchedHash.next())))) {
              hasCached = true;
              break;
            }
          }
        }

        if (!hasCached && !emittedPkgs.contains(entry.getPackageName())) {
          try {
            // The package is marked as emitted before label and size are filled. If that step
            // throws, this candidate and any later candidate of the same package are skipped.
            emittedPkgs.add(entry.getPackageName());
            // The label is null when the registry has no entry for the package.
            entry.setLabel((String) labels.get(entry.getPackageName()));
            File file = new File(entry.getPath());

            // Size is left unchanged when the path does not exist.
            if (file.exists()) {
              entry.setSize(FileSizeCalculator.INSTANCE.fileSize(file));
            }
          } catch (Exception e) {
            e.printStackTrace();
            continue;
          }
          // Outside the try, so a failure of the collector's emit goes on to the collector.
          this.collector = flowCollector;
          this.savedLabels = labels;
          this.savedEntries = entries;
          this.savedEmitted = emittedPkgs;
          this.savedIterator = junkIterator;
          this.label = 1;
          if (flowCollector.emit(entry, (Continuation) this) == suspended) {
            return suspended;
          }
        }
      }
      // Reached once every candidate has been processed; the flow then completes normally.
      return Unit.INSTANCE;
    }
  }

  /**
   * Returns the flow at once without suspending. The database and package work runs only when the
   * flow is collected, once per collection.
   */
  public static final Object getJunks(Context context, Continuation<? super Flow<? extends ResidualJunkItem>> continuation) {
    return FlowKt.flow(new GetJunksLambda(context, null));
  }
}
