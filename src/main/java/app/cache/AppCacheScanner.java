/*
 * Builds a cold Flow of Bookshelf records, one per installed package other than this app,
 * describing cache files that could be cleared. getJunks lists the packages, prepares a bundled
 * database under a class-wide lock, loads junk entries through the BookRepository and fills
 * pathMap with three locale-dependent labels before anything is emitted. When the database is
 * ready, fillPathMap splits each entry's raw path into names, fillValues maps those names to keys,
 * and analyzePathBeans resolves, sizes and emits each shelf. Every emitted shelf is then fanned
 * out, up to 8 at a time, into a ScanSingleAppJob flow that scans external cache directories or
 * relabels entries and emits the shelf again.
 */
package app.cache;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;

import analytics2.Analytics;
import analytics.AnalyticsEventSink;
import app.core.StringDecryptor;

import app.dbfiles.DatabaseCopier;
import app.dbfiles.ExternalDirs;
import app.dbfiles.FileSizeCalculator;
import app.dbfiles.LocaleMapper;

import app.cache.CacheFileEntry;

import settings.GuideSettings;

import app.util.DimenUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import kotlinx.coroutines.JobKt;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;
import kotlinx.coroutines.flow.FlowKt;

import app.crypto.CryptoUtils;

/**
 *  缓存清理
 **/
public final class AppCacheScanner {
    /**
     * Package-visible so ScanSingleAppJob can hand it to the scan steps; one instance per scanner
     * serves junk-entry loading, key filling and locale value queries.
     */
    final BookRepository pathResolver;
    /**
     * Holds the three labels getJunks stores under fixed keys before any shelf is emitted;
     * scanGeneralAppCache reads them as owner names and falls back to "" for a missing key.
     */
    private final HashMap<String, String> pathMap;
    private final Context appContext;

    public AppCacheScanner(Context context) {
        this.appContext = context;
        this.pathResolver = new BookRepository(context);
        this.pathMap = new HashMap<>();
    }

    /**
     * Splits rawPath with a fixed regex and copies up to three pieces onto the entry. The first
     * two pieces are also added to resolvedPaths with null values, so fillValues can later fill in
     * a key for each name. Any exception is printed and swallowed, leaving whatever fields were
     * already set.
     */
    private final void applyPathSegments(HashMap<String, String> resolvedPaths, CacheFileEntry entry, String rawPath) {
        try {
            // Kotlin's Regex.split with limit 0 places no limit on the number of pieces.
            String[] segments = new Regex(StringDecryptor.decrypt("")).split(rawPath, 0).toArray(new String[0]);
            if (segments.length != 0) {
                entry.setPrimaryName(segments[0]);
                resolvedPaths.put(segments[0], null);
            }
            if (segments.length > 1) {
                entry.setSecondaryName(segments[1]);
                resolvedPaths.put(segments[1], null);
            }
            if (segments.length > 2) {
                entry.setTertiaryName(segments[2]);
            }
            // With four or more pieces, everything from index 2 on is joined with no separator and
            // replaces the single piece set just above; pieces [a, b, c, d] give tertiary name
            // "cd", while exactly three give "c".
            if (segments.length > 3) {
                String joined = "";
                int index = 2;
                int size = segments.length;

                while (index < size) {
                    joined = joined + segments[index];
                    ++index;
                }

                entry.setTertiaryName(joined);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Assigns package keys, metadata, and resolved paths to cached file entries.
     */
    private final Object analyzePathBeans(Map<String, String> pathKeys, List<Bookshelf> inputShelves, Map<String, String> inputDestMap,
                                          FlowCollector<? super Bookshelf> flowCollector, Continuation<? super ArrayList<Bookshelf>> continuation) {
        // Holds every local that is needed after an emit, so the shelf loop can resume at the same
        // index; label 1 means suspended while emitting a shelf that kept entries, label 2 while
        // emitting an emptied shelf.
        final class AnalyzePathBeansContinuation extends ContinuationImpl {
            Object savedPathMap;
            Object savedList;
            Object savedDestMap;
            Object savedCallback;
            Object savedResults;
            Object savedMap;
            int savedIndex;
            int savedSize;
            Object savedResult;
            int continuationLabel;

            AnalyzePathBeansContinuation(Continuation completion) {
                super(completion);
            }

            @Override
            public final Object invokeSuspend(Object result) {
                this.savedResult = result;
                // Setting the sign bit marks this call as a resume, so the entry check below
                // reuses this frame instead of wrapping it in a new one.
                this.continuationLabel |= Integer.MIN_VALUE;
                return analyzePathBeans(null, null, null, null, this);
            }
        }

        AnalyzePathBeansContinuation cont;
        // A frame is reused only when it is this method's own type and carries the resume bit,
        // which is cleared again; any other continuation belongs to the caller and gets a fresh
        // frame.
        if ((Object) continuation instanceof AnalyzePathBeansContinuation
                && (((AnalyzePathBeansContinuation) (Object) continuation).continuationLabel & Integer.MIN_VALUE) != 0) {
            cont = (AnalyzePathBeansContinuation) (Object) continuation;
            cont.continuationLabel -= Integer.MIN_VALUE;
        } else {
            cont = new AnalyzePathBeansContinuation(continuation);
        }

        Object result = cont.savedResult;
        Object coroutineSuspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        ArrayList<Bookshelf> results;
        Map<String, Map<String, String>> fileMap;
        int shelfCount;
        int index;
        // Label 0 starts a scan. Labels 1 and 2 restore the saved locals after an emit, print and
        // swallow a failed emit, and advance past the shelf that was just emitted.
        switch (cont.continuationLabel) {
            case 0:
                ResultKt.throwOnFailure(result);
                results = new ArrayList<>();
                fileMap = new LinkedHashMap<>();
                shelfCount = inputShelves.size();
                index = 0;
                break;
            case 1:
            case 2:
                shelfCount = cont.savedSize;
                index = cont.savedIndex;
                fileMap = (Map<String, Map<String, String>>) cont.savedMap;
                results = (ArrayList<Bookshelf>) cont.savedResults;
                flowCollector = (FlowCollector<? super Bookshelf>) cont.savedCallback;
                inputDestMap = (Map<String, String>) cont.savedDestMap;
                inputShelves = (List<Bookshelf>) cont.savedList;
                pathKeys = (Map<String, String>) cont.savedPathMap;

                try {
                    ResultKt.throwOnFailure(result);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                ++index;
                break;
            default:
                // Any other label means the frame was resumed in a state this method never sets.
                throw new IllegalStateException(StringDecryptor.decrypt(""));
        }

        while (index < shelfCount) {
            // Throws CancellationException once the collecting job is cancelled, so a long scan
            // stops between shelves.
            JobKt.ensureActive(cont.getContext());
            Bookshelf bookshelf = inputShelves.get(index);

            try {
                // destList collects the entries that survive resolution; totalSize sums their
                // sizes for the shelf.
                List<CacheFileEntry> chapters = bookshelf.getChapters();
                ArrayList<CacheFileEntry> destList = new ArrayList<>();
                int entryCount = chapters.size();
                long totalSize = 0L;

                for (int i = 0; i < entryCount; ++i) {
                    CacheFileEntry entry;

                    try {
                        entry = chapters.get(i);
                        String packageName = entry.getPackageName();
                        // Entries with no package name cannot be mapped to a destination and are
                        // skipped.
                        if (packageName == null || packageName.length() == 0) {
                            continue;
                        }

                        // The package name is first turned into a key through pathKeys, and only
                        // keys that have a destination in inputDestMap go on.
                        String packageKey = pathKeys.get(entry.getPackageName());
                        if (!inputDestMap.containsKey(packageKey)) {
                            continue;
                        }

                        // An entry with its own package key is resolved through a second-level map
                        // for the destination; otherwise the destination path itself is used.
                        if (!TextUtils.isEmpty(entry.getPackageKey())) {
                            String receivePath = inputDestMap.get(packageKey);
                            Intrinsics.checkNotNull(receivePath);
                            Map<String, String> cachedMap;
                            // Each destination's map is fetched from ItemViewHolder at most once
                            // per run and then served from fileMap.
                            if (fileMap.containsKey(receivePath)) {
                                Map<String, String> storedMap = fileMap.get(receivePath);
                                Intrinsics.checkNotNull(storedMap);
                                cachedMap = storedMap;
                            } else {
                                cachedMap = ItemViewHolder.INSTANCE.getMapByKey(receivePath);
                                fileMap.put(receivePath, cachedMap);
                            }

                            // The entry's own key, mapped through pathKeys, must name a location
                            // in that map or the entry is skipped.
                            if (!cachedMap.containsKey(pathKeys.get(entry.getPackageKey()))) {
                                continue;
                            }

                            // from Android 11 on, locations containing the marker are skipped
                            if (Build.VERSION.SDK_INT >= 30
                                    && StringDecryptor.contains(CryptoUtils.toLowerCase(String.valueOf(cachedMap.get(pathKeys.get(entry.getPackageKey())))), StringDecryptor.decrypt(""))) {
                                continue;
                            }

                            // With a sub-path, the target is the mapped location plus "/" plus the
                            // sub-path.
                            if (!TextUtils.isEmpty(entry.getSubPath())) {
                                try {
                                    String targetPath = cachedMap.get(pathKeys.get(entry.getPackageKey())) + "/" + entry.getSubPath();
                                    // A file entry takes the path and a size only when the file
                                    // exists. Types 1, 2, 5 and 6 are sized by FileSizeCalculator,
                                    // all other types by File.length.
                                    if (!entry.isDirectory()) {
                                        File file = new File(targetPath);
                                        if (file.exists()) {
                                            entry.setPath(targetPath);
                                            if (entry.getType() != 1 && entry.getType() != 2 && entry.getType() != 5 && entry.getType() != 6) {
                                                entry.setSize(file.length());
                                            } else {
                                                entry.setSize(FileSizeCalculator.INSTANCE.fileSize(file));
                                            }
                                        }
                                    } else {
                                        // Directory entries get their path through
                                        // RemoteConfig.setEntryPath instead of being sized here.
                                        RemoteConfig.INSTANCE.setEntryPath(entry, targetPath);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    // Without a sub-path the mapped location is the target itself.
                                    // Here the path is set even if the file is missing, and
                                    // File.length then gives 0.
                                    String pathValue = cachedMap.get(pathKeys.get(entry.getPackageKey()));
                                    Intrinsics.checkNotNull(pathValue);
                                    String resolvedPath = pathValue;
                                    if (entry.isDirectory()) {
                                        RemoteConfig.INSTANCE.setEntryPath(entry, resolvedPath);
                                    } else {
                                        File fileRef = new File(resolvedPath);
                                        entry.setPath(resolvedPath);
                                        if (entry.getType() != 1 && entry.getType() != 2 && entry.getType() != 5 && entry.getType() != 6) {
                                            entry.setSize(fileRef.length());
                                        } else {
                                            entry.setSize(FileSizeCalculator.INSTANCE.fileSize(fileRef));
                                        }
                                    }
                                } catch (Exception e) {
                                    // entry keeps its previous path and size
                                }
                            }
                        } else {
                            // Entries with no package key use the destination path directly; in
                            // this branch only types 1 and 2 are sized through FileSizeCalculator.
                            String destKey = inputDestMap.get(packageKey);
                            Intrinsics.checkNotNull(destKey);
                            String destValue = destKey;
                            if (entry.isDirectory()) {
                                RemoteConfig.INSTANCE.setEntryPath(entry, destValue);
                            } else {
                                File fileRef = new File(destValue);
                                if (entry.getType() != 1 && entry.getType() != 2) {
                                    entry.setSize(fileRef.length());
                                } else {
                                    entry.setSize(FileSizeCalculator.INSTANCE.fileSize(fileRef));
                                }
                                entry.setPath(destValue);
                            }
                        }
                    } catch (Exception e) {
                        // Any failure while resolving one entry drops only that entry and moves on
                        // to the next.
                        continue;
                    }

                    try {
                        // Only entries that ended up with a directory path are kept; one with no
                        // positive size is kept only if its directory lists at least one child.
                        if (!TextUtils.isEmpty(entry.getDirPath())) {
                            if (entry.getSize() <= 0L) {
                                String[] children = new File(entry.getDirPath()).list();
                                // an empty directory without a size is not reported
                                if (children.length == 0) {
                                    continue;
                                }
                            }
                            // The sum is stored as the shelf's timestamp; entries of 100 and 250
                            // bytes give 350.
                            totalSize += entry.getSize();
                            destList.add(entry);
                        }
                    } catch (Exception e) {
                        // unreadable entries are left out
                    }
                }

                // A shelf with surviving entries has its chapter list replaced by them and is
                // emitted, with the loop state saved first so the emit can suspend.
                if (destList.size() != 0) {
                    bookshelf.getChapters().clear();
                    bookshelf.getChapters().addAll(destList);
                    bookshelf.setTimestamp(totalSize);
                    cont.savedPathMap = pathKeys;
                    cont.savedList = inputShelves;
                    cont.savedDestMap = inputDestMap;
                    cont.savedCallback = flowCollector;
                    cont.savedResults = results;
                    cont.savedMap = fileMap;
                    cont.savedIndex = index;
                    cont.savedSize = shelfCount;
                    cont.continuationLabel = 1;

                    if (flowCollector.emit(bookshelf, cont) == coroutineSuspended) {
                        return coroutineSuspended;
                    }
                } else {
                    // A shelf with no surviving entries is cleared, and it is emitted only below
                    // Android 11 (API 30).
                    bookshelf.getChapters().clear();
                    if (Build.VERSION.SDK_INT < 30) {
                        cont.savedPathMap = pathKeys;
                        cont.savedList = inputShelves;
                        cont.savedDestMap = inputDestMap;
                        cont.savedCallback = flowCollector;
                        cont.savedResults = results;
                        cont.savedMap = fileMap;
                        cont.savedIndex = index;
                        cont.savedSize = shelfCount;
                        cont.continuationLabel = 2;

                        if (flowCollector.emit(bookshelf, cont) == coroutineSuspended) {
                            return coroutineSuspended;
                        }
                    }
                }
            } catch (Exception e) {
                // A failure on one shelf is printed and the loop moves on to the next index.
                e.printStackTrace();
            }

            ++index;
        }

        return results;
    }

    /**
     * Prepares every entry's name fields before fillValues and analyzePathBeans run. A raw path
     * that starts with a fixed marker is split once more and must give exactly two pieces: the
     * first is split into names, the entry becomes a directory and the second becomes its suffix.
     * Any other piece count leaves such an entry untouched. All other raw paths are split whole
     * and marked as files.
     */
    private final void fillPathMap(List<Bookshelf> shelves, HashMap<String, String> resolvedPaths) {
        for (Bookshelf element : shelves) {
            for (CacheFileEntry it : element.getChapters()) {
                String rawPath = it.getRawPath();
                if (StringDecryptor.startsWith(rawPath, StringDecryptor.decrypt(""))) {
                    String[] segments = new Regex(StringDecryptor.decrypt("")).split(rawPath, 0).toArray(new String[0]);
                    if (segments.length == 2) {
                        this.applyPathSegments(resolvedPaths, it, segments[0]);
                        it.setDirectory(true);
                        it.setSuffix(segments[1]);
                    }
                    continue;
                }
                this.applyPathSegments(resolvedPaths, it, rawPath);
                it.setDirectory(false);
            }
        }
    }

    /**
     * Picks candidate tags from the device locale: one fixed locale gets a single fixed tag, a
     * second gets three fixed tags, and any other locale tries its own tag and then one fixed
     * fallback. The repository then looks up the key for those tags in that order.
     */
    private final String resolvePath(Context context, String key, BookRepository pathResolver) {
        String localeTag = LocaleMapper.INSTANCE.toLocaleTag(DimenUtils.getLocale(context));
        String[] candidateTags;
        if (StringsKt.equals(localeTag, StringDecryptor.decrypt(""), true)) {
            candidateTags = new String[]{StringDecryptor.decrypt("")};
        } else if (StringsKt.equals(localeTag, StringDecryptor.decrypt(""), true)) {
            candidateTags = new String[]{StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt("")};
        } else {
            candidateTags = new String[]{localeTag, StringDecryptor.decrypt("")};
        }

        return pathResolver.queryValue(key, candidateTags);
    }

    /**
     * Uses the same tag choice as resolvePath, but reads from an in-memory list of (tag, value)
     * pairs instead of the database.
     */
    private final String resolveLocalePath(Context context, List<Pair<String, String>> mappings) {
        String localeTag = LocaleMapper.INSTANCE.toLocaleTag(DimenUtils.getLocale(context));
        int index = 0;
        String[] candidateTags;
        if (StringsKt.equals(localeTag, StringDecryptor.decrypt(""), true)) {
            candidateTags = new String[]{StringDecryptor.decrypt("")};
        } else if (StringsKt.equals(localeTag, StringDecryptor.decrypt(""), true)) {
            candidateTags = new String[]{StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt("")};
        } else {
            candidateTags = new String[]{localeTag, StringDecryptor.decrypt("")};
        }

        // Each tag is passed through CacheKeys.decryptValue so it can be compared with the pairs'
        // first elements.
        ArrayList<String> candidateKeys = new ArrayList<>(candidateTags.length);
        int tagCount = candidateTags.length;

        for (int i = 0; i < tagCount; i++) {
            candidateKeys.add(CacheKeys.decryptValue(candidateTags[i]));
        }

        // Narrows the pairs to those whose tag is a candidate at all, before picking by priority.
        ArrayList<Pair<String, String>> matchedMappings = new ArrayList<>();
        for (Pair<String, String> mapping : mappings) {
            if (candidateKeys.contains(mapping.getFirst())) {
                matchedMappings.add(mapping);
            }
        }

        // The tag order, not the order of the pairs, decides the winner. With candidates [k1, k2]
        // and pairs [(k2, x), (k1, y)], y is returned because k1 comes first. For a repeated tag,
        // the earliest pair in the list wins.
        int keyCount = candidateKeys.size();
        for (; index < keyCount; index++) {
            String candidateKey = candidateKeys.get(index);
            Pair<String, String> match = null;
            for (Pair<String, String> mapping : matchedMappings) {
                if (Intrinsics.areEqual(mapping.getFirst(), candidateKey)) {
                    match = mapping;
                    break;
                }
            }
            if (match != null) {
                // The matched value is passed back through CacheKeys.encryptValue before it is
                // returned.
                return CacheKeys.encryptValue(match.getSecond());
            }
        }

        // No candidate tag matched any pair.
        return "";
    }

    /**
     * Lists every installed package except this app as a Bookshelf, with the package name as title
     * and a CacheKeys key built from it as subtitle. If the package query throws, the apps
     * gathered so far are returned.
     */
    private final List<Bookshelf> getInstalledApps(Context context) {
        List<Bookshelf> apps = new ArrayList<>();

        try {
            Iterator packageIterator = context.getPackageManager().getInstalledPackages(0).iterator();

            while (true) {
                PackageInfo packageInfo;
                // The inner loop skips this app's own package and leaves with the next other
                // package, or returns when the iterator is exhausted.
                while (true) {
                    if (!packageIterator.hasNext()) {
                        return apps;
                    }

                    packageInfo = (PackageInfo) packageIterator.next();
                    if (!Intrinsics.areEqual(packageInfo.packageName, context.getPackageName())) {
                        break;
                    }
                }

                Bookshelf bookshelf = new Bookshelf();
                String value = packageInfo.packageName;
                bookshelf.setSubtitle(CacheKeys.buildKey(value));
                value = packageInfo.packageName;
                bookshelf.setTitle(value);
                apps.add(bookshelf);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return apps;
        }
    }

    /**
     * Scans cache directories for files matching a registered bookshelf.
     */
    final Object scanGeneralAppCache(Context context, Bookshelf bookshelf,
                                     BookRepository pathResolver,
                                     FlowCollector<? super Bookshelf> flowCollector,
                                     Continuation<? super Unit> continuation) {
        // Keeps the scanner, shelf, collector and directory iterator across an emit, so scanning
        // resumes at the next external directory.
        final class ScanGeneralContinuation extends ContinuationImpl {
            Object savedScanner;
            Object savedShelf;
            Object savedCallback;
            Object savedIterator;
            Object savedResult;
            int continuationLabel;

            ScanGeneralContinuation(Continuation completion) {
                super(completion);
            }

            @Override
            public final Object invokeSuspend(Object result) {
                this.savedResult = result;
                this.continuationLabel |= Integer.MIN_VALUE;
                return scanGeneralAppCache(null, null, null, null, this);
            }
        }

        ScanGeneralContinuation cont;
        if ((Object) continuation instanceof ScanGeneralContinuation
                && (((ScanGeneralContinuation) (Object) continuation).continuationLabel & Integer.MIN_VALUE) != 0) {
            cont = (ScanGeneralContinuation) (Object) continuation;
            cont.continuationLabel -= Integer.MIN_VALUE;
        } else {
            cont = new ScanGeneralContinuation(continuation);
        }

        Object result = cont.savedResult;
        Object coroutineSuspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        AppCacheScanner scanner;
        Bookshelf shelf;
        FlowCollector<? super Bookshelf> collector;
        Iterator dirIterator;
        // Label 0 starts from the first external path; label 1 restores the saved locals after an
        // emit has resumed.
        switch (cont.continuationLabel) {
            case 0:
                ResultKt.throwOnFailure(result);
                dirIterator = ((Iterable) ExternalDirs.getPaths(context)).iterator();
                scanner = this;
                shelf = bookshelf;
                collector = flowCollector;
                break;
            case 1:
                dirIterator = (Iterator) cont.savedIterator;
                collector = (FlowCollector<? super Bookshelf>) cont.savedCallback;
                shelf = (Bookshelf) cont.savedShelf;
                scanner = (AppCacheScanner) cont.savedScanner;
                ResultKt.throwOnFailure(result);
                break;
            default:
                throw new IllegalStateException(StringDecryptor.decrypt(""));
        }

        while (dirIterator.hasNext()) {
            String sourceDir = (String) dirIterator.next();
            // Each external path gets a fixed suffix, and paths where the result does not exist
            // are skipped before any further work.
            File fileRef = new File(sourceDir + StringDecryptor.decrypt(""));
            if (!fileRef.exists()) {
                continue;
            }

            JobKt.ensureActive(cont.getContext());
            // Inside that location, the app's own folder is named after the shelf title, which is
            // the package name.
            File appDir = new File(fileRef, shelf.getTitle() + "/");
            if (!appDir.exists()) {
                continue;
            }

            // listFiles returns null when the folder cannot be read, which is treated like an
            // empty folder.
            File[] fileArray = appDir.listFiles();
            if (fileArray == null || fileArray.length == 0) {
                continue;
            }

            for (File it : fileArray) {
                String fileName = it.getName();
                // The extension is the text after the last separator, lower-cased. If there is no
                // separator, lastIndexOf gives -1, so the whole name is used.
                String value = fileName.substring(StringsKt.lastIndexOf(fileName, StringDecryptor.decrypt(""), StringsKt.getLastIndex(fileName), false) + 1);
                String extension = value.toLowerCase();
                String firstPrefix = StringDecryptor.decrypt("");
                CacheFileEntry record = null;

                // Four prefixes are tried in order and the first match wins. Each match creates a
                // from-cache record with the file's absolute path, its size from
                // FileSizeCalculator and the owner label stored in pathMap under a fixed key.
                // Files that match no prefix are ignored.
                if (StringDecryptor.startsWith(extension, firstPrefix)) {
                    record = new CacheFileEntry();
                    record.setFromCache(true);
                    String absolutePath = it.getAbsolutePath();
                    record.setPath(absolutePath);
                    FileSizeCalculator sizeCalculator = FileSizeCalculator.INSTANCE;
                    record.setSize(sizeCalculator.fileSize(it));
                    String typeLabel = scanner.pathMap.get(StringDecryptor.decrypt(""));
                    if (typeLabel == null) {
                        typeLabel = "";
                    }
                    record.setOwnerName(typeLabel);
                } else if (StringDecryptor.startsWith(extension, StringDecryptor.decrypt(""))) {
                    record = new CacheFileEntry();
                    record.setFromCache(true);
                    String absolutePath = it.getAbsolutePath();
                    record.setPath(absolutePath);
                    FileSizeCalculator sizeCalculator = FileSizeCalculator.INSTANCE;
                    record.setSize(sizeCalculator.fileSize(it));
                    String typeLabel = scanner.pathMap.get(StringDecryptor.decrypt(""));
                    if (typeLabel == null) {
                        typeLabel = "";
                    }
                    record.setOwnerName(typeLabel);
                } else if (StringDecryptor.startsWith(extension, StringDecryptor.decrypt(""))) {
                    record = new CacheFileEntry();
                    record.setFromCache(true);
                    String absolutePath = it.getAbsolutePath();
                    record.setPath(absolutePath);
                    FileSizeCalculator sizeCalculator = FileSizeCalculator.INSTANCE;
                    record.setSize(sizeCalculator.fileSize(it));
                    String typeLabel = scanner.pathMap.get(StringDecryptor.decrypt(""));
                    if (typeLabel == null) {
                        typeLabel = "";
                    }
                    record.setOwnerName(typeLabel);
                } else if (StringDecryptor.startsWith(extension, StringDecryptor.decrypt(""))) {
                    record = new CacheFileEntry();
                    record.setFromCache(true);
                    String absolutePath = it.getAbsolutePath();
                    record.setPath(absolutePath);
                    FileSizeCalculator sizeCalculator = FileSizeCalculator.INSTANCE;
                    record.setSize(sizeCalculator.fileSize(it));
                    String typeLabel = scanner.pathMap.get(StringDecryptor.decrypt(""));
                    if (typeLabel == null) {
                        typeLabel = "";
                    }
                    record.setOwnerName(typeLabel);
                }

                if (record != null) {
                    shelf.getChapters().add(record);
                }
            }

            // The chapter list is never cleared between directories, so a shelf can be emitted
            // once per external directory that had matches, each time with all records found so
            // far.
            if (!shelf.getChapters().isEmpty()) {
                cont.savedScanner = scanner;
                cont.savedShelf = shelf;
                cont.savedCallback = collector;
                cont.savedIterator = dirIterator;
                cont.continuationLabel = 1;
                if (collector.emit(shelf, cont) == coroutineSuspended) {
                    return coroutineSuspended;
                }
            }
        }
        return Unit.INSTANCE;
    }

    /**
     * Resolves each cache record's owner name for the current locale, then emits the bookshelf.
     */
    final Object applyPathPrefixes(Context context, Bookshelf bookshelf,
                                   BookRepository pathResolver,
                                   FlowCollector<? super Bookshelf> flowCollector,
                                   Continuation<? super Unit> continuation) {
        // The locale is read once; the candidate tags chosen per entry follow the same rule as
        // resolvePath.
        String localeTag = LocaleMapper.INSTANCE.toLocaleTag(DimenUtils.getLocale(context));

        String[] candidateTags;
        for (CacheFileEntry it : bookshelf.getChapters()) {
            if (StringsKt.equals(localeTag, StringDecryptor.decrypt(""), true)) {
                candidateTags = new String[]{StringDecryptor.decrypt("")};
            } else if (StringsKt.equals(localeTag, StringDecryptor.decrypt(""), true)) {
                candidateTags = new String[]{StringDecryptor.decrypt(""), StringDecryptor.decrypt(""), StringDecryptor.decrypt("")};
            } else {
                candidateTags = new String[]{localeTag, StringDecryptor.decrypt("")};
            }

            // Each entry's owner name is replaced by the database value for its key, which may
            // differ from the label scanGeneralAppCache would have used.
            it.setOwnerName(pathResolver.queryValue(it.getKey(), candidateTags));
        }

        // The emit runs on the caller's continuation, so this method has no state of its own to
        // save and simply passes on the suspension marker.
        Object result = flowCollector.emit(bookshelf, continuation);
        return result == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? result : Unit.INSTANCE;
    }

    /**
     * Returns a Flow built in two stages: a producer that emits shelves, and a per-shelf
     * ScanSingleAppJob flow merged with a concurrency of 8.
     */
    public final Object getJunks(Continuation<? super Flow<Bookshelf>> continuation) {
        // Producer body. label 0 runs the setup; label 1 is suspended while emitting a pending
        // app, with its iterator, list and ready flag kept in fields; label 2 is suspended inside
        // analyzePathBeans and only finishes on resume.
        final class GetJunksContinuation extends SuspendLambda implements Function2<FlowCollector<? super Bookshelf>, Continuation<? super Unit>, Object> {
            Object databaseReady;
            Object junkApps;
            Object pendingApps;
            int label;
            private Object collector;

            GetJunksContinuation(Continuation<? super GetJunksContinuation> completion) {
                super(2, (Continuation) completion);
            }

            @Override
            public final Continuation<Unit> create(Object value, Continuation<?> completion) {
                GetJunksContinuation job = new GetJunksContinuation((Continuation) completion);
                job.collector = value;
                return (Continuation<Unit>) (Continuation) job;
            }

            @Override
            public final Object invokeSuspend(Object result) {
                Object coroutineSuspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
                FlowCollector<? super Bookshelf> flowCollector;
                Ref.BooleanRef ready;
                List<Bookshelf> junkList;
                // Breaking out of this block skips the pending-app emission and goes straight to
                // the database-backed analysis.
                emitPending:
                {
                    Iterator pendingIterator;
                    if (this.label != 0) {
                        if (this.label != 1) {
                            if (this.label != 2) {
                                throw new IllegalStateException(StringDecryptor.decrypt(""));
                            }
                            ResultKt.throwOnFailure(result);
                            return Unit.INSTANCE;
                        }
                        pendingIterator = (Iterator) this.pendingApps;
                        junkList = (List<Bookshelf>) this.junkApps;
                        ready = (Ref.BooleanRef) this.databaseReady;
                        flowCollector = (FlowCollector<? super Bookshelf>) this.collector;
                        ResultKt.throwOnFailure(result);
                    } else {
                        ResultKt.throwOnFailure(result);
                        flowCollector = (FlowCollector<? super Bookshelf>) this.collector;
                        List<Bookshelf> installedApps = getInstalledApps(getContext2());
                        // With no other installed packages the flow completes without emitting.
                        if (installedApps.isEmpty()) {
                            return Unit.INSTANCE;
                        }
                        JobKt.ensureActive(getContext());
                        ready = new Ref.BooleanRef();
                        ready.element = true;
                        AppCacheScanner scanner = AppCacheScanner.this;
                        // Locking on the class keeps two scanners in the same process from
                        // preparing or clearing the database at the same time. A failed
                        // preparation turns ready off; a successful one stores a new version in
                        // settings and clears a cache through the copier.
                        synchronized (AppCacheScanner.class) {
                            DatabaseCopier copier = DatabaseCopier.INSTANCE;
                            Context context = scanner.getContext2();
                            String databaseName = StringDecryptor.decrypt("");
                            GuideSettings settings = GuideSettings.INSTANCE;
                            String version = settings.getDatabaseVersion();
                            if (!copier.prepareDatabase(context, databaseName, version == null ? "" : version,
                                    StringDecryptor.decrypt(""))) {
                                ready.element = false;
                            } else {
                                settings.setDatabaseVersion(StringDecryptor.decrypt(""));
                                copier.clearCache(scanner.getContext2(), StringDecryptor.decrypt(""),
                                        StringDecryptor.decrypt(""));
                            }
                        }
                        AnalyticsEventSink eventSink = Analytics.INSTANCE.getEventSink();
                        if (eventSink != null) {
                            // Records whether preparation succeeded; nothing is logged when no
                            // event sink is registered.
                            eventSink.logEvent(StringDecryptor.decrypt(""), StringDecryptor.decrypt(ready.element ? "" : ""));
                        }
                        if (ready.element) {
                            // Junk entries are loaded only from a prepared database; otherwise the
                            // junk list stays empty and only pending apps can be emitted.
                            junkList = pathResolver.loadJunkEntries(installedApps);
                        } else {
                            junkList = CollectionsKt.emptyList();
                        }
                        JobKt.ensureActive(getContext());
                        // Apps whose chapter lists are empty at this point become the pending
                        // list.
                        ArrayList<Bookshelf> emptyApps = new ArrayList<>();
                        for (Bookshelf app : installedApps) {
                            if (app.getChapters().isEmpty()) {
                                emptyApps.add(app);
                            }
                        }
                        List<Bookshelf> pendingList = CollectionsKt.toMutableList(emptyApps);
                        // When there are neither junk entries nor pending apps, the flow ends
                        // here.
                        if (junkList.isEmpty() && pendingList.isEmpty()) {
                            return Unit.INSTANCE;
                        }
                        // pathMap is filled under the same three keys either way: from the
                        // database when it is ready, otherwise from the built-in LocaleNames
                        // pairs. It must be filled before any emit, because the merged per-shelf
                        // jobs read it.
                        if (ready.element) {
                            String first = resolvePath(getContext2(), StringDecryptor.decrypt(""), pathResolver);
                            String second = resolvePath(getContext2(), StringDecryptor.decrypt(""), pathResolver);
                            String third = resolvePath(getContext2(), StringDecryptor.decrypt(""), pathResolver);
                            pathMap.put(StringDecryptor.decrypt(""), first);
                            pathMap.put(StringDecryptor.decrypt(""), second);
                            pathMap.put(StringDecryptor.decrypt(""), third);
                        } else {
                            String first = resolveLocalePath(getContext2(), LocaleNames.primary());
                            String second = resolveLocalePath(getContext2(), LocaleNames.secondary());
                            String third = resolveLocalePath(getContext2(), LocaleNames.tertiary());
                            pathMap.put(StringDecryptor.decrypt(""), first);
                            pathMap.put(StringDecryptor.decrypt(""), second);
                            pathMap.put(StringDecryptor.decrypt(""), third);
                        }
                        // From Android 11 (API 30) on, pending apps are not emitted at all.
                        if (Build.VERSION.SDK_INT >= 30) {
                            break emitPending;
                        }
                        pendingIterator = pendingList.iterator();
                    }
                    // The state is saved before each emit, so a suspended emit resumes with the
                    // same iterator at the next app.
                    while (pendingIterator.hasNext()) {
                        Bookshelf app = (Bookshelf) pendingIterator.next();
                        this.collector = flowCollector;
                        this.databaseReady = ready;
                        this.junkApps = junkList;
                        this.pendingApps = pendingIterator;
                        this.label = 1;
                        if (flowCollector.emit(app, this) == coroutineSuspended) {
                            return coroutineSuspended;
                        }
                    }
                }
                // Without a prepared database there is nothing more to analyse once the pending
                // apps are done.
                if (!ready.element) {
                    return Unit.INSTANCE;
                }
                // The order of these steps matters. fillPathMap puts every name into keyMap with a
                // null value, fillValues fills the values from the repository, and
                // analyzePathBeans then uses keyMap as its pathKeys alongside the destinations
                // loaded from ItemViewHolder.
                HashMap<String, String> keyMap = new HashMap<>();
                fillPathMap(junkList, keyMap);
                JobKt.ensureActive(getContext());
                pathResolver.fillValues(keyMap);
                JobKt.ensureActive(getContext());
                HashMap<String, String> destMap = ItemViewHolder.INSTANCE.loadPathMap(getContext2());
                // Nothing after analyzePathBeans needs these fields, so they are released, and
                // resuming at label 2 only returns Unit.
                this.collector = null;
                this.databaseReady = null;
                this.junkApps = null;
                this.pendingApps = null;
                this.label = 2;
                if (analyzePathBeans(keyMap, junkList, destMap, flowCollector, this) == coroutineSuspended) {
                    return coroutineSuspended;
                }
                return Unit.INSTANCE;
            }

            @Override
            public final Object invoke(FlowCollector<? super Bookshelf> flowCollector, Continuation<? super Unit> continuation) {
                // Builds a fresh instance bound to the collector and runs it from label 0.
                return ((GetJunksContinuation) (Object) create(flowCollector, continuation)).invokeSuspend(Unit.INSTANCE);
            }
        }

        // Maps each shelf emitted by the producer to its own ScanSingleAppJob flow; it never
        // suspends, so any label other than 0 is rejected.
        final class GetJunksFlowContinuation extends SuspendLambda implements Function2<Object, Object, Object> {
            int label;
            Object app;

            GetJunksFlowContinuation(Continuation<? super GetJunksFlowContinuation> completion) {
                super(2, (Continuation) completion);
            }

            @Override
            public final Continuation<Unit> create(Object value, Continuation<?> completion) {
                GetJunksFlowContinuation job = new GetJunksFlowContinuation((Continuation) completion);
                job.app = value;
                return (Continuation<Unit>) (Continuation) job;
            }

            @Override
            public final Object invokeSuspend(Object result) {
                IntrinsicsKt.getCOROUTINE_SUSPENDED();
                if (label != 0) {
                    throw new IllegalStateException(StringDecryptor.decrypt(""));
                }
                ResultKt.throwOnFailure(result);
                Bookshelf bookshelf = (Bookshelf) app;
                return FlowKt.flow(new ScanSingleAppJob(bookshelf, AppCacheScanner.this, null));
            }

            @Override
            public Object invoke(Object value, Object completion) {
                return invoke((Bookshelf) value, (Continuation) completion);
            }

            public final Object invoke(Bookshelf bookshelf, Continuation<? super Flow<Bookshelf>> continuation) {
                return ((GetJunksFlowContinuation) (Object) create(bookshelf, continuation)).invokeSuspend(Unit.INSTANCE);
            }
        }

        // flatMapMerge collects at most 8 inner flows at once, so shelves from different apps can
        // reach the collector in any order.
        return FlowKt.flatMapMerge(FlowKt.flow(new GetJunksContinuation(null)), 8, new GetJunksFlowContinuation(null));
    }

    /**
     * Returns the Context passed to the constructor; the per-shelf jobs use it for locale, author
     * names and external paths.
     */
    public final Context getContext2() {
        return this.appContext;
    }
}
