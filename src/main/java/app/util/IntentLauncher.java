/*
 * Builds and starts Android intents that open, share or hand off files to other apps, and shows a
 * custom app-chooser dialog. Opening goes from openItem or openLocalFile through createViewIntent
 * to launchIntentRef. That queries matching activities on a background thread in queryResolvers,
 * then moves to the main thread, where prepareChooserList reorders the list before
 * showChooserDialog shows it. A button tap in the dialog runs launchChosenApp. Sharing builds file
 * URIs on a background thread after expanding folders, then opens the system chooser on the main
 * thread. From API 24 on, local files go out as FileProvider content URIs, and static resolver
 * caches are shared across all calls.
 */
package app.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.AppChooserAdapter;

import app.archive.ArchiveEntry;

import app.dialog.SizedDialog;

import app.model.CloudFile;
import app.model.FileItem;
import app.model.LocalFile;
import app.model.NetworkFile;
import app.model.UriDocumentFile;

import app.unlock.AdPrefs;

import analytics2.Analytics;
import analytics2.NewUserFlow;

import format2.NameCodec;
import format2.ToastUtils2;

import org.greenrobot.eventbus.EventBus;

import event.ChooserCanceledEvent;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.Utils;

import filemanger.manager.iostudio.manager.FileExploreActivity;
import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.SortedActivity;
import filemanger.manager.iostudio.manager.adapter.layoutmanager.MaxHeightManager;
import filemanger.manager.iostudio.manager.utils.ShareFileProvider;

import files.fileexplorer.filemanager.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class IntentLauncher {

    /**
     * Extra key, prefixed with the package name, under which view intents carry the item's
     * absolute path alongside its URI; it is computed once when the class initialises.
     */
    public static final String EXTRA_PATH_KEY = MyApplication.requireApp().getPackageName() + ".extra_path";
    /**
     * Marker extra that hasInAppFlag tests for; the value equals the key, so only its presence
     * matters.
     */
    private static final String FLAG_IN_APP_KEY = MyApplication.requireApp().getPackageName() + ".flag_in_app";

    /**
     * Click handler for both dialog buttons: it opens the item in the adapter's selected activity,
     * then dismisses the dialog. With no selection it returns and leaves the dialog open.
     */
    private static void launchChosenApp(AppChooserAdapter adapter, String mime,
                                        FileItem item, Activity activity, String refPage,
                                        SizedDialog dialog, View v) {
        ResolveInfo info1 = adapter.getSelectedInfo();
        if (info1 == null) {
            return;
        }

        String pkgName = info1.activityInfo.applicationInfo.packageName;
        if (mime != null && mime.startsWith("video/")) {
            Analytics.trackEvent("VideoOpenApp", pkgName);
        }

        if (v.getId() == R.id.cs) {
            AppSettings.setUseAlways(true);
            if (mime == null || mime.endsWith("/*")) {
                String filename = item.getAbsolutePath2();
                AppSettings.transferFiles(FileUtils.getFileExtension(filename),
                        pkgName,
                        info1.activityInfo.name);
            } else {
                AppSettings.transferFiles(mime, pkgName, info1.activityInfo.name);
            }
        }

        Intent intent = createItemIntentForApp(item, mime, pkgName, info1.activityInfo.name);
        // A failed start is only logged; the dialog is still dismissed afterwards.
        try {
            intent.putExtra("fromPage", activity.getLocalClassName());
            if (refPage != null) {
                intent.putExtra("pageId", refPage);
            }
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        dialog.dismiss();
    }

    /**
     * Main-thread step after the query: receives a mutable copy of the resolver list, reorders it,
     * may insert one promoted row, and then shows the dialog.
     */
    private static void prepareChooserList(Activity activity, List<ResolveInfo> list1,
                                           FileItem item, boolean allOnly, String mime, String refPage) {
        // The background query can finish after the activity has begun closing, so no dialog is
        // attempted then.
        if (activity.isDestroyed() || activity.isFinishing()) {
            return;
        }

        // When no app matches and neither promoted row could stand in, a toast replaces the
        // dialog.
        if (list1.size() == 0 && !shouldShowPdfAd(item.getAbsolutePath2()) && !shouldShowReadAd(item.getAbsolutePath2())) {
            ToastUtils2.show(R.string.d2);
            return;
        }

        // Moves this app's own activities and those of two fixed external packages into
        // pinnedApps. The first of those packages goes to the front and the rest keep query order.
        // Entries without activityInfo are skipped and stay where they are.
        List<ResolveInfo> pinnedApps = new ArrayList<>();
        // These flags record that a real activity from a promoted package is installed, which
        // suppresses that package's synthetic row below.
        boolean hasPdfEntry = false;
        boolean hasReadEntry = false;
        Iterator<ResolveInfo> iterator = list1.iterator();
        while (iterator.hasNext()) {
            ResolveInfo info2 = iterator.next();
            if (info2.activityInfo == null) {
                continue;
            }
            String pkg = info2.activityInfo.packageName;
            if (activity.getPackageName().equals(pkg)) {
                pinnedApps.add(info2);
                iterator.remove();
            } else if ("pdf.reader.pdfviewer.pdfeditor".equals(pkg)) {
                pinnedApps.add(0, info2);
                iterator.remove();
                hasPdfEntry = true;
            } else if ("alldocumentreader.office.viewer.filereader".equals(pkg)) {
                pinnedApps.add(info2);
                iterator.remove();
                hasReadEntry = true;
            }
        }

        // For archives, the in-app activity that does not match the zip-viewer setting moves to
        // the front of pinnedApps: SortedActivity when the setting is off, FileExploreActivity
        // when it is on.
        if (FileUtil.isCompressedFile(item.getAbsolutePath2())) {
            boolean swapped = false;
            ResolveInfo toMove = null;
            for (ResolveInfo info3 : pinnedApps) {
                if ((info3.activityInfo.name.equals(SortedActivity.class.getName()) && !AppSettings.isOpenWithZipViewer())
                        || (info3.activityInfo.name.equals(FileExploreActivity.class.getName()) && AppSettings.isOpenWithZipViewer())) {
                    swapped = true;
                    toMove = info3;
                    break;
                }
            }

            if (swapped) {
                pinnedApps.remove(toMove);
                pinnedApps.add(0, toMove);
            }
        }

        // With allOnly the pinned entries are not re-added, so this app and the two fixed packages
        // are left out of the dialog.
        if (!allOnly) {
            list1.addAll(0, pinnedApps);
        }

        // At most one synthetic row is added, and the PDF case wins over the reader case. The row
        // has resource ids but no activityInfo. Its preferredOrder of 1 or 2 is what
        // showChooserDialog checks for. The "_None" analytics variant marks the case where it is
        // the only row.
        if (!hasPdfEntry && shouldShowPdfAd(item.getAbsolutePath2())) {
            if (list1.isEmpty()) {
                Analytics.trackEvent("AD", "AD_PDF_None");
            } else {
                Analytics.trackEvent("AD", "AD_PDF");
            }
            ResolveInfo pdfEntry = new ResolveInfo();
            pdfEntry.labelRes = R.string.bm;
            pdfEntry.specificIndex = R.string.bn;
            pdfEntry.icon = R.drawable.cl;
            pdfEntry.resolvePackageName = "pdf.reader.pdfviewer.pdfeditor";
            pdfEntry.preferredOrder = 1;
            list1.add(0, pdfEntry);
        } else if (!hasReadEntry && shouldShowReadAd(item.getAbsolutePath2())) {
            if (list1.isEmpty()) {
                Analytics.trackEvent("AD", "AD_OneRead_None");
            } else {
                Analytics.trackEvent("AD", "AD_OneRead");
            }
            ResolveInfo readEntry = new ResolveInfo();
            readEntry.labelRes = R.string.bk;
            readEntry.specificIndex = R.string.bl;
            readEntry.icon = R.drawable.ck;
            readEntry.resolvePackageName = "alldocumentreader.office.viewer.filereader";
            readEntry.preferredOrder = 2;
            list1.add(0, readEntry);
        }

        showChooserDialog(item, mime, list1, activity, refPage);
    }

    /**
     * Runs on a background thread. Only wildcard or null MIME queries are cached, because their
     * result depends only on the action and the URI scheme. The caches last for the process, and
     * nothing in this class refreshes them.
     */
    private static void queryResolvers(String mime, Intent intent, Activity activity,
                                       FileItem item, boolean allOnly, String refPage) {
        try {
            List<ResolveInfo> activities = null;
            boolean cacheable = mime == null || "*/*".equals(mime);
            String scheme = intent.getData() == null ? null : intent.getData().getScheme();
            if (cacheable) {
                if ("android.intent.action.VIEW".equals(intent.getAction()) && TextUtils.equals(scheme, viewCacheScheme)) {
                    activities = viewIntentCache;
                } else if ("android.intent.action.SEND".equals(intent.getAction()) && TextUtils.equals(scheme, sendCacheScheme)) {
                    activities = sendIntentCache;
                }
            }

            if (activities == null) {
                PackageManager packageManager = MyApplication.requireApp().getPackageManager();
                activities = packageManager.queryIntentActivities(intent, 0);

                // drop entries whose label and package were already seen
                Set<Pair<String, String>> labels = new HashSet<>();
                // A package exposing several activities with the same label keeps only the first
                // one in query order.
                for (Iterator<ResolveInfo> iterator = activities.iterator(); iterator.hasNext(); ) {
                    ResolveInfo info4 = iterator.next();
                    String name = info4.loadLabel(MyApplication.requireApp().getPackageManager()).toString();
                    boolean duplicate = false;
                    for (Pair<String, String> pair : labels) {
                        if (pair.first.equals(name) && info4.activityInfo.packageName.equals(pair.second)) {
                            duplicate = true;
                            break;
                        }
                    }

                    if (duplicate) {
                        iterator.remove();
                        continue;
                    }
                    labels.add(Pair.create(name, info4.activityInfo.packageName));
                }
                // The cache holds its own copy of the filtered list, and a query with a new scheme
                // overwrites the cache for that action.
                if (cacheable) {
                    if ("android.intent.action.VIEW".equals(intent.getAction())) {
                        viewIntentCache = new ArrayList<>(activities);
                        viewCacheScheme = scheme;
                    } else if ("android.intent.action.SEND".equals(intent.getAction())) {
                        sendIntentCache = new ArrayList<>(activities);
                        sendCacheScheme = scheme;
                    }
                }
            }

            // prepareChooserList removes and inserts entries, so it gets a fresh copy and never
            // the cached list itself.
            List<ResolveInfo> mutable = new ArrayList<>(activities);
            MyApplication.requireApp().runOnMainThread(() -> prepareChooserList(activity, mutable, item, allOnly, mime, refPage));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the view intent directly, without the custom chooser. "content:" paths become
     * UriDocumentFile, all others become LocalFile, and getMimeType supplies the type. Only
     * ActivityNotFoundException is caught.
     */
    public static void openPathInApp(Activity activity, String path) {
        try {
            FileItem fileItem = path.startsWith("content:")
                    ? new UriDocumentFile(path)
                    : new LocalFile(path);
            Intent intent = createViewIntent(fileItem, getMimeType(path));
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Explicit intent to one of this app's components, tagged with the in-app marker.
     */
    public static Intent createInAppIntent(Context packageContext, Class<?> cls) {
        Intent intent = new Intent(packageContext, cls);
        return intent.putExtra(FLAG_IN_APP_KEY, FLAG_IN_APP_KEY);
    }

    /**
     * Opens a java.io.File directly in the named package and activity, recording the extension for
     * analytics; a failed start is only logged.
     */
    public static void openFileWithApp(File file, String mime, String pkgName,
                                       String clsName, Context packageContext) {
        Analytics.trackEvent("OpenFileFormat", FileUtils.getFileExtension(file));

        Intent intent = createFileIntentForApp(file, mime, pkgName, clsName);
        try {
            packageContext.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openItemWithApp(FileItem fileItem, String mime, String pkgName,
                                       String clsName, Context packageContext) {
        openItemWithAppPage(fileItem, mime, pkgName, clsName, packageContext, null);
    }

    /**
     * Also passes the caller's local class name as "fromPage" when the context is an Activity, and
     * refPage as "pageId" when it is non-null.
     */
    public static void openItemWithAppPage(FileItem fileItem, String mime, String pkgName,
                                           String clsName, Context packageContext,
                                           String refPage) {
        Intent intent = createItemIntentForApp(fileItem, mime, pkgName, clsName);
        try {
            if (packageContext instanceof Activity) {
                intent.putExtra("fromPage", ((Activity) packageContext).getLocalClassName());
            }
            if (refPage != null) {
                intent.putExtra("pageId", refPage);
            }
            packageContext.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shares a text message containing a store link through the system chooser. Title, subject and
     * body are formatted from string resources. Start failures are not caught here.
     */
    public static void shareAppLink(Context activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(FLAG_IN_APP_KEY, FLAG_IN_APP_KEY);
        intent.setType("text/plain");
        String contentTitle = activity.getString(R.string.sr, activity.getString(R.string.ch));
        String text = activity.getString(R.string.sq, activity.getString(R.string.ch),
                "https://play.google.com/store/apps/details?id=files.fileexplorer.filemanager");
        intent.putExtra(Intent.EXTRA_TITLE, contentTitle);
        intent.putExtra("android.intent.extra.SUBJECT", contentTitle);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(intent, contentTitle));
    }

    /**
     * Returns at once. The intent and URI list created here are filled later, by a background step
     * that expands folders and a main-thread step that starts the chooser.
     */
    public static void shareItems(List<FileItem> items, Context packageContext) {
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.putExtra(FLAG_IN_APP_KEY, FLAG_IN_APP_KEY);
        ArrayList<Uri> uris = new ArrayList<>();
        MyApplication.requireApp().runOnBackground(() -> prepareSendMultiple(items, intent, uris, packageContext));
    }

    public static void shareFiles(List<File> files, Context packageContext) {
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.putExtra(FLAG_IN_APP_KEY, FLAG_IN_APP_KEY);
        ArrayList<Uri> list = new ArrayList<>();
        MyApplication.requireApp().runOnBackground(() -> prepareSendFiles(files, list, packageContext, intent));
    }

    /**
     * A single item still goes through the multi-share path, which switches to ACTION_SEND when
     * exactly one file results.
     */
    public static void shareItem(FileItem item, Context context) {
        List<FileItem> items = new ArrayList<>();
        items.add(item);
        shareItems(items, context);
    }

    /**
     * Sends text directly, without a chooser; FLAG_ACTIVITY_NEW_TASK lets a non-Activity context
     * start it.
     */
    public static void shareText(String s, Context packageContext) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(FLAG_IN_APP_KEY, FLAG_IN_APP_KEY);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, s);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            packageContext.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * MaxHeightManager caps the list at 60% of the screen height, so long lists scroll inside the
     * dialog.
     */
    private static void showChooserDialog(FileItem item, String mime, List<ResolveInfo> list1,
                                          Activity activity, String refPage) {
        SizedDialog sizedDialog = new SizedDialog(activity);
        View inflate = LayoutInflater.from(activity).inflate(R.layout.gr, null);
        sizedDialog.setContentView(inflate);
        // Fires only on cancel, such as back or an outside tap, and not when launchChosenApp calls
        // dismiss().
        sizedDialog.setOnCancelListener(IntentLauncher::onChooserCancel);

        RecyclerView recyclerView = sizedDialog.findViewById(R.id.xf);
        recyclerView.setLayoutManager(new MaxHeightManager(activity, (int) (DimenUtils.getScreenHeight(activity) * 0.6), 1, false));
        AppChooserAdapter appChooserAdapter = new AppChooserAdapter(activity);
        appChooserAdapter.setApps(list1);
        recyclerView.setAdapter(appChooserAdapter);
        // Both buttons share one listener; launchChosenApp tells them apart by view id.
        View.OnClickListener onOpenClickListener = v -> launchChosenApp(appChooserAdapter, mime, item, activity, refPage, sizedDialog, v);
        sizedDialog.findViewById(R.id.cs).setOnClickListener(onOpenClickListener);
        sizedDialog.findViewById(R.id.ud).setOnClickListener(onOpenClickListener);

        // When the first row is a synthetic promoted one, preselection moves to index 1, the first
        // real app. If that row is the only one, R.id.ug is made invisible instead, which keeps
        // its layout space.
        if (list1.size() >= 1 && list1.get(0).preferredOrder > 0) { // promoted entry on top
            if (list1.size() == 1) {
                sizedDialog.findViewById(R.id.ug).setVisibility(View.INVISIBLE);
            } else {
                appChooserAdapter.setSelectedIndex(1);
            }
        }

        sizedDialog.show();
    }

    /**
     * Overloads that default allOnly to false and refPage to null.
     */
    private static void launchIntent(Intent intent, FileItem item, String mime, Activity activity) {
        launchIntent(intent, item, mime, activity, false);
    }

    private static void launchIntent(Intent intent, FileItem item, String mime,
                                     Activity activity, boolean allOnly) {
        launchIntentRef(intent, item, mime, activity, allOnly, null);
    }

    /**
     * Returns immediately. The query and the dialog happen later on other threads, so callers get
     * no result or error.
     */
    private static void launchIntentRef(Intent intent, FileItem item, String mime,
                                        Activity activity, boolean allOnly,
                                        String refPage) {
        MyApplication.requireApp().runOnBackground(() -> queryResolvers(mime, intent, activity, item, allOnly, refPage));
    }

    /**
     * Resolver caches for VIEW and SEND intents with a wildcard type, written in queryResolvers,
     * each with the URI scheme it was queried for.
     */
    private static List<ResolveInfo> viewIntentCache;
    private static List<ResolveInfo> sendIntentCache;
    private static String viewCacheScheme;
    private static String sendCacheScheme;

    /**
     * Wraps the File as a LocalFile and uses the chooser flow. The analytics event is sent right
     * away, before any dialog appears.
     */
    public static void openLocalFile(File file, String mime, Activity activity) {
        LocalFile localFile = new LocalFile(file);
        Intent intent = createViewIntent(localFile, mime);
        launchIntent(intent, localFile, mime, activity);

        Analytics.trackEvent("OpenFileFormat", FileUtils.getFileExtension(file.getAbsolutePath()));
    }

    public static void openItem(FileItem item, String mime, Activity activity) {
        openItemWithFlag(item, mime, activity, false);
    }

    public static void openItemWithFlag(FileItem item, String mime, Activity activity,
                                        boolean allOnly) {
        openItemWithPage(item, mime, activity, allOnly, null);
    }

    /**
     * allOnly and refPage pass unchanged through the background query to prepareChooserList and
     * launchChosenApp.
     */
    public static void openItemWithPage(FileItem item, String mime, Activity activity,
                                        boolean allOnly, String refPage) {
        Intent intent = createViewIntent(item, mime);
        launchIntentRef(intent, item, mime, activity, allOnly, refPage);

        Analytics.trackEvent("OpenFileFormat", FileUtils.getFileExtension(item.getAbsolutePath2()));
    }

    /**
     * Delegates to NameCodec.openStorePage with fixed URL-encoded referrer parameters.
     */
    public static void openStoreLink(Context context, String pageRef) {
        String utmParams = "&referrer=utm_source%3DXFolder%26utm_medium%3Dsetting_bottom";
        NameCodec.openStorePage(context, pageRef, utmParams);
    }

    /**
     * Authority passed to FileProvider.getUriForFile; it has to match a declared provider
     * authority for URI creation to succeed.
     */
    public static String getProviderAuthority() {
        return MyApplication.requireApp().getPackageName() + ".provider";
    }

    /**
     * Inverse of getFileUri. Below API 24 the URI is a file: URI whose path is the file path; from
     * 24 on, ShareFileProvider.resolveFile maps the content URI back.
     */
    public static File uriToFile(Uri uriForFile) {
        if (!isAtLeastNougat()) {
            return new File(uriForFile.getPath());
        }
        return ShareFileProvider.resolveFile(uriForFile);
    }

    public static String getMimeType(String s) {
        String mime = FileUtil.getMimeType(s);
        if (mime == null) {
            if (MediaStoreHelper.isDocumentFile(s)) {
                mime = "text/*";
            } else {
                if (FileUtil.isArchive(s)) {
                    mime = "application/zip";
                } else {
                    if ("7z".equals(FileUtils.getFileExtension(s))) {
                        mime = "application/x-7z-compressed";
                    } else {
                        if ("mhtml".equals(FileUtils.getFileExtension(s)) || "mhtm".equals(FileUtils.getFileExtension(s))) {
                            mime = "message/rfc822";
                        } else {
                            mime = "*/*";
                        }
                    }
                }
            }
        }
        return mime;
    }

    public static Intent createViewIntentForFile(File fileForUri, String s) {
        if (fileForUri == null) {
            return null;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.putExtra(FLAG_IN_APP_KEY, FLAG_IN_APP_KEY);
        if (s == null) {
            s = "*/*";
        }
        Uri fromFile;
        if (!isAtLeastNougat()) {
            fromFile = Uri.fromFile(fileForUri);
        } else {
            intent.addFlags(1);

            fromFile = FileProvider.getUriForFile(Utils.getApp(), getProviderAuthority(), fileForUri);
        }

        // The URI goes into both the data and EXTRA_STREAM, and the raw path into EXTRA_PATH_KEY,
        // so receivers reading any of these find the file.
        intent.putExtra(EXTRA_PATH_KEY, fileForUri.getAbsolutePath());
        intent.setDataAndType(fromFile, s);
        intent.putExtra("android.intent.extra.STREAM", fromFile);
        // NEW_TASK lets the intent start from a non-Activity context.
        return intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    public static Intent createViewIntent(FileItem item, String s) {
        if (item == null) {
            return null;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.putExtra(FLAG_IN_APP_KEY, FLAG_IN_APP_KEY);
        if (s == null) {
            s = "*/*";
        }
        Uri uri;

        if (item instanceof LocalFile) {
            if (!isAtLeastNougat()) {
                uri = Uri.fromFile(item.toJavaFile());
            } else {
                intent.addFlags(1);

                uri = FileProvider.getUriForFile(Utils.getApp(), getProviderAuthority(), item.toJavaFile());
            }
        } else {
            if ((item instanceof CloudFile) && ((CloudFile) item).getPathOverride() != null) {
                uri = Uri.parse(((CloudFile) item).getPathOverride());
            } else {
                if ((item instanceof NetworkFile) && ((NetworkFile) item).getPathOverride() != null) {
                    uri = Uri.parse(((NetworkFile) item).getPathOverride());
                } else {
                    if ((item instanceof ArchiveEntry) && ((ArchiveEntry) item).getAlias() != null) {
                        uri = Uri.parse(((ArchiveEntry) item).getAlias());
                    } else {
                        intent.addFlags(1);
                        uri = Uri.parse(item.getAbsolutePath2());
                    }
                }
            }
        }
        intent.addFlags(1);
        // EXTRA_PATH_KEY holds getAbsolutePath2 even when the URI came from an override or alias.
        intent.putExtra(EXTRA_PATH_KEY, item.getAbsolutePath2());
        intent.setDataAndType(uri, s);
        intent.putExtra("android.intent.extra.STREAM", uri);
        return intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Pins the view intent to one package and activity; the file must be non-null, because the
     * result of createViewIntentForFile is used without a check.
     */
    public static Intent createFileIntentForApp(File fileForUri, String s,
                                                String pkgName, String clsName) {
        Intent intentForFile = createViewIntentForFile(fileForUri, s);
        intentForFile.setClassName(pkgName, clsName);
        intentForFile.setPackage(pkgName);
        return intentForFile;
    }

    /**
     * Same as createFileIntentForApp but for a FileItem; the item must be non-null for the same
     * reason.
     */
    public static Intent createItemIntentForApp(FileItem fileItem, String s,
                                                String pkgName, String clsName) {
        Intent itemIntent = createViewIntent(fileItem, s);
        itemIntent.setClassName(pkgName, clsName);
        itemIntent.setPackage(pkgName);
        return itemIntent;
    }

    /**
     * Same URI choice as createViewIntentForFile, without building an intent.
     */
    public static Uri getFileUri(File fileForUri) {
        if (!isAtLeastNougat()) {
            return Uri.fromFile(fileForUri);
        }

        return FileProvider.getUriForFile(Utils.getApp(), getProviderAuthority(), fileForUri);
    }

    /**
     * True only for a non-null intent that carries the marker extra.
     */
    public static boolean hasInAppFlag(Intent intent1) {
        return intent1 != null && intent1.hasExtra(FLAG_IN_APP_KEY);
    }

    private static boolean isAtLeastNougat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * The reader row applies to office and plain-text files, unless the AdPrefs check returns
     * true. It is gated by the "app_ad_one_read_enable" config flag, which defaults to true.
     */
    private static boolean shouldShowReadAd(String path) {
        if (AdPrefs.markAdRemoved()) {
            return false;
        }

        boolean e = FileUtil.isOfficeDoc(path) || FileUtil.isPlainText(path);
        return e && AppConfig.getInstance().getBoolean("app_ad_one_read_enable", true);
    }

    /**
     * The PDF row applies to PDF files, under the same AdPrefs check and the "app_ad_pdf_enable"
     * flag, which defaults to true.
     */
    private static boolean shouldShowPdfAd(String path) {
        if (AdPrefs.markAdRemoved()) {
            return false;
        }

        boolean e = FileUtil.isPdf(path);
        return e && AppConfig.getInstance().getBoolean("app_ad_pdf_enable", true);
    }

    /**
     * Main-thread step of shareItems: builds one URI per non-directory item, with FileProvider
     * URIs for local files from API 24 on and parsed paths for everything else.
     */
    private static void sendMultipleChooser(List<FileItem> items, Intent intent, ArrayList<Uri> list, Context packageContext) {
        for (FileItem item : items) {
            if (item.isDirectory()) {
                continue;
            }

            // setFlags replaces any earlier flags with just the read grant, and only once at least
            // one file is present; extras are unaffected.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (item instanceof LocalFile) {
                if (!isAtLeastNougat()) {
                    list.add(Uri.fromFile(item.toJavaFile()));
                } else {
                    list.add(FileProvider.getUriForFile(packageContext, getProviderAuthority(), item.toJavaFile()));
                }
            } else {
                list.add(Uri.parse(item.getAbsolutePath2()));
            }

            // At 100 URIs the loop stops with a toast, so a selection of 150 files shares only the
            // first 100.
            if (list.size() >= 100) {
                ToastUtils2.show(R.string.ss);
                break;
            }
        }
        intent.putParcelableArrayListExtra("android.intent.extra.STREAM", list);

        if (items.size() == 1 && list.size() == 1) { // single share
            String mime = getMimeType(items.get(0).getAbsolutePath2());
            intent.setAction(Intent.ACTION_SEND);
            intent.setClipData(new ClipData(null, new String[]{mime}, new ClipData.Item(list.get(0))));
            intent.putExtra(Intent.EXTRA_STREAM, list.get(0));
            intent.setType(mime);
        } else {
            intent.setType("*/*");
        }
        // A successful start is recorded in NewUserFlow, while a failure ends that flow and is
        // logged.
        try {
            packageContext.startActivity(Intent.createChooser(intent, null));
            NewUserFlow.trackNewUserFlow("Operate/Share/success");
        } catch (Exception e) {
            NewUserFlow.markNewFlowEnd();
            e.printStackTrace();
        }
    }

    /**
     * Background step: FileOpener.flattenFileTree expands the selection, and the chooser is then
     * built on the main thread. The final local exists so the lambda can capture the reassigned
     * list.
     */
    private static void prepareSendMultiple(List<FileItem> items, Intent intent, ArrayList<Uri> list, Context packageContext) {
        items = FileOpener.flattenFileTree(items);
        List<FileItem> flatten = items;
        MyApplication.requireApp().runOnMainThread(() -> sendMultipleChooser(flatten, intent, list, packageContext));
    }

    /**
     * Counterpart of sendMultipleChooser for java.io.File lists; it shows nothing when the
     * expanded list is null, and titles the chooser with R.string.so.
     */
    private static void sendFilesChooser(List<File> files, ArrayList<Uri> list, Context packageContext, Intent intent) {
        if (files == null) {
            return;
        }

        for (File file : files) {
            if (file.isDirectory()) {
                continue;
            }

            if (!isAtLeastNougat()) {
                list.add(Uri.fromFile(file));
            } else {
                list.add(FileProvider.getUriForFile(packageContext, getProviderAuthority(), file));
            }

            if (list.size() >= 100) {
                ToastUtils2.show(R.string.ss);
                break;
            }
        }

        intent.putParcelableArrayListExtra("android.intent.extra.STREAM", list);
        // Unlike the FileItem path, the read grant is set after the loop, so it is present even
        // when every entry was a directory and the list is empty.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (files.size() == 1 && list.size() == 1) { // single share
            String mime = getMimeType(files.get(0).getAbsolutePath());
            intent.setAction(Intent.ACTION_SEND);
            intent.setClipData(new ClipData(null, new String[]{mime}, new ClipData.Item(list.get(0))));
            intent.putExtra(Intent.EXTRA_STREAM, list.get(0));
            intent.setType(mime);
        } else {
            intent.setType("*/*");
        }
        try {
            packageContext.startActivity(Intent.createChooser(intent, packageContext.getString(R.string.so)));
            NewUserFlow.trackNewUserFlow("Operate/Share/success");
        } catch (Exception e) {
            NewUserFlow.markNewFlowEnd();
            e.printStackTrace();
        }
    }

    /**
     * FileUtil.listFilesRecursive runs off the main thread before the chooser step.
     */
    private static void prepareSendFiles(List<File> files, ArrayList<Uri> list, Context packageContext, Intent intent) {
        files = FileUtil.listFilesRecursive(files);
        List<File> flatten = files;
        MyApplication.requireApp().runOnMainThread(() -> sendFilesChooser(flatten, list, packageContext, intent));
    }

    private static void onChooserCancel(DialogInterface dialogInterface) {
        EventBus.getDefault().post(new ChooserCanceledEvent());
    }
}
