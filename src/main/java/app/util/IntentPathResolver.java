/*
 * Turns an Intent from another app into a list of local file paths or URI strings for the app's
 * pages. resolvePaths dispatches on the action: send actions read the clip data, while view-like
 * actions log an analytics event keyed by the page type and read the data URI. Both routes end in
 * collectPaths, which returns file paths directly, prefers a path extra, and otherwise queries the
 * content resolver and copies content into the cache dir on a background thread. A returned cache
 * path can point at a file whose copy has not finished.
 */
package app.util;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.blankj.utilcode.util.FileUtils;

import analytics2.Analytics;

import filemanger.manager.iostudio.manager.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class IntentPathResolver {

    /**
     * Only picks the analytics event name in resolveViewPaths; left null, no page event is logged.
     */
    private PageType pageType;
    private final Intent intent;

    public IntentPathResolver(Intent intent) {
        this.intent = intent;
    }

    /**
     * Returns at once; the caller records the path before the file is written.
     */
    private void copyToCacheAsync(final Uri uri, final File out) {
        MyApplication.getInstance().runOnBackground(() -> copyStreamToFile(out, uri));
    }

    /**
     * Used for clip items, whose content is copied into the cache rather than passed on as a URI.
     */
    private ArrayList<String> resolveUris(Uri data,ContentResolver cR) {
        return collectPaths(data,cR, false);
    }

    /**
     * A file URI yields its path, an http or https URI its full string, then a non-null path extra
     * wins over the query. Each cursor row adds one entry; toUri chooses between the URI string
     * and a cache copy, except that compressed content is always copied. Returns null for a null
     * URI or when the query throws.
     */
    @SuppressLint({"SdCardPath"})
    private ArrayList<String> collectPaths(Uri uri,ContentResolver cR, boolean toUri) {

        if (uri == null) {
            return null;
        }
        ArrayList<String> data = new ArrayList<>();
        // A URI with a null path skips both scheme checks and falls through to the extra and the
        // query.
        if (uri.getPath() != null) {
            if ("file".equals(uri.getScheme())) {
                data.add(uri.getPath());
                return data;
            }
            if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
                data.add(uri.toString());
                return data;
            }
        }
        if (intent.hasExtra(IntentLauncher.EXTRA_PATH_KEY)) {
            String path = intent.getStringExtra(IntentLauncher.EXTRA_PATH_KEY);
            if (path != null) {
                data.add(path);
                return data;
            }
        }
        try {
            try (Cursor metaCursor = cR.query(uri, new String[]{MediaStore.MediaColumns.DATA, "_display_name"}, null, null, null)) {
                while (metaCursor != null && metaCursor.moveToNext()) {
                    String ss = null;
                    int idx = metaCursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    // A usable DATA value is absolute and does not start with /mnt or /sdcard:
                    // /storage/emulated/0/a.pdf is added as is, while /sdcard/a.pdf goes to the
                    // copy branch.
                    if (idx != -1 && metaCursor.getString(idx) != null && !metaCursor.getString(idx).startsWith("/mnt") && !metaCursor.getString(idx).startsWith("/sdcard") && metaCursor.getString(idx).startsWith("/")) {
                        data.add(metaCursor.getString(idx));
                    } else {
                        int nameIdx = metaCursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                        if (nameIdx != -1 && metaCursor.getString(nameIdx) != null) {
                            // keep only the last segment so a provider-supplied name stays inside the cache dir
                            ss = new File(metaCursor.getString(nameIdx)).getName();
                        } else if (idx != -1) {
                            // With no display name, the name is the DATA value's last path
                            // segment.
                            ss = FileUtils.getFileName(metaCursor.getString(idx));
                        }
                        // Compression is judged both from the URI text and from the intent's MIME
                        // type.
                        if (!FileUtil.isCompressedFile(uri.toString()) && !FileUtil.hasCompressedExtension(intent.getType())) {
                            if (toUri) {
                                data.add(uri.toString());
                            } else {
                                File outPutFile;
                                if (ss != null) {
                                    outPutFile = new File(MyApplication.getInstance().getCacheDir(), ss);
                                    copyToCacheAsync(uri, outPutFile);
                                } else {
                                    // With no name, makeCacheFile derives one from the URI and
                                    // starts the copy itself.
                                    outPutFile = makeCacheFile(uri);
                                }
                                data.add(outPutFile.getAbsolutePath());
                            }
                        } else {
                            if (ss == null) {
                                // A URI ending in "archive" gives "<millis>." here, and the next
                                // step appends the MIME-mapped extension, such as "zip" for
                                // application/zip.
                                ss = System.currentTimeMillis() + "." + FileUtils.getFileExtension(uri.toString());
                            }
                            if (ss.endsWith(".")) {
                                ss = ss + MimeTypeMap.getSingleton().getExtensionFromMimeType(intent.getType());
                            }
                            File outPutFile2 = new File(MyApplication.getInstance().getCacheDir(), ss);
                            copyToCacheAsync(uri, outPutFile2);
                            data.add(outPutFile2.getAbsolutePath());
                        }
                    }
                }
                // Covers a null or empty cursor, so the URI still yields one cache path.
                if (data.isEmpty()) {
                    data.add(makeCacheFile(uri).getAbsolutePath());
                }
            }
            return data;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * An existing target is kept as is, so a cached file with the same name is reused. A failed
     * open or copy deletes the partial file; the outer catch covers createNewFile.
     */
    private static void copyStreamToFile(File outFile,Uri uri) {
        try {
            if (outFile.exists()) {
                return;
            }
            if (!outFile.createNewFile()) {
                return;
            }
            try (InputStream is = MyApplication.getInstance().getContentResolver().openInputStream(uri);
                 FileOutputStream out = new FileOutputStream(outFile)) {
                IoUtils.copy(is, out);
            } catch (NullPointerException | IOException | IllegalStateException | SecurityException | UnsupportedOperationException e) {
                e.printStackTrace();
                //noinspection ResultOfMethodCallIgnored
                outFile.delete();
            }
        } catch (IOException e3) {
            e3.printStackTrace();
        }
    }

    /**
     * FileWriter without append replaces earlier content; the writer is closed on success, on
     * caught errors and before any other throwable is rethrown.
     */
    private static void writeTextToFile(File outputFile, String content) {
        FileWriter writer = null;
        try {
            if (!outputFile.exists()) {
                outputFile.createNewFile();
            }
            writer = new FileWriter(outputFile);
            writer.write(content);
            IoUtils.closeQuietly(writer);
        } catch (IOException | IllegalStateException e2) {
            e2.printStackTrace();
            IoUtils.closeQuietly(writer);
        } catch (Throwable th) {
            IoUtils.closeQuietly(writer);
            throw th;
        }
    }

    /**
     * Each item adds zero or more entries: a text-only item is saved as a .txt in the cache, named
     * by the SUBJECT extra or else by the text's name without extension, and a URI item goes
     * through resolveUris. Without clip data the path extra is used, else null.
     */
    private ArrayList<String> resolveClipData(ClipData clipData,ContentResolver cR) {
        if (clipData != null) {
            int count = clipData.getItemCount();
            ArrayList<String> data = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                Uri uri = clipData.getItemAt(i).getUri();
                if (uri == null) {
                    CharSequence seq = clipData.getItemAt(i).getText();
                    String s = seq != null ? seq.toString() : null;
                    if (!TextUtils.isEmpty(s)) {
                        String subject = intent.getStringExtra("android.intent.extra.SUBJECT");
                        if (subject == null) {
                            subject = FileUtils.getFileNameNoExtension(s);
                        } else {
                            // the subject comes from another app; keep it from naming a path outside the cache dir
                            subject = new File(subject).getName();
                        }
                        File outPutFile = new File(MyApplication.getInstance().getCacheDir(), subject + ".txt");
                        writeTextAsync(s, outPutFile);
                        data.add(outPutFile.getAbsolutePath());
                    }
                } else {
                    ArrayList<String> path = resolveUris(uri,cR);
                    if (path != null) {
                        data.addAll(path);
                    }
                }
            }
            return data;
        }
        if (intent.hasExtra(IntentLauncher.EXTRA_PATH_KEY)) {
            String path2 = intent.getStringExtra(IntentLauncher.EXTRA_PATH_KEY);
            if (path2 != null) {
                ArrayList<String> data2 = new ArrayList<>();
                data2.add(path2);
                return data2;
            }
        }
        return null;
    }

    private ArrayList<String> resolveSendPaths(ContentResolver cR) {
        return resolveClipData(this.intent.getClipData(),cR);
    }

    /**
     * Logs one event named after the page type, valued with the URI's host or "unknown", then
     * resolves with toUri set so non-compressed content stays a URI string.
     */
    private ArrayList<String> resolveViewPaths(ContentResolver cR) {
        Uri mUri = intent.getData();
        String evtAction = null;
        if (pageType != null) {
            switch (pageType) {
                case PAGE_VIDEO:
                    evtAction = "VideoFromOtherAPP";
                    break;
                case PAGE_IMAGE:
                    evtAction = "ImageFromOtherAPP";
                    break;
                case PAGE_PHOTO_EDITOR:
                    evtAction = "PhotoEditorFromOtherAPP";
                    break;
                case PAGE_TEXT_EDITOR:
                    evtAction = "TextEditorFromOtherAPP";
                    break;
                case PAGE_ZIP_VIEWER:
                    evtAction = "ZipViewerFromOtherAPP";
                    break;
                case PAGE_ZIP_EXTRACTOR:
                    evtAction = "ExtractorFromOtherAPP";
                    break;
                case PAGE_AUDIO:
                    evtAction = "AudioFromOtherAPP";
                    break;
                case PAGE_WALLPAPER_SETTER:
                    evtAction = "WallpaperSetterFromOtherAPP";
                    break;
                default:
                    break;
            }
        }
        if (evtAction != null) {
            if (mUri != null && mUri.getHost() != null) {
                Analytics.trackEvent(evtAction, mUri.getHost());
            } else {
                Analytics.trackEvent(evtAction, "unknown");
            }
        }
        return collectPaths(mUri,cR, true);
    }

    private File makeCacheFile(Uri uri) {
        String[] segs = Uri.decode(uri.toString()).split(":");
        String fileName = null;
        if (segs.length > 0) {
            fileName = FileUtils.getFileName(segs[segs.length - 1]);
        }
        if (fileName == null || !fileName.contains(".")) {
            fileName = System.currentTimeMillis() + "." + MimeTypeMap.getSingleton().getExtensionFromMimeType(this.intent.getType());
        }
        File outPutFile = new File(MyApplication.getInstance().getCacheDir(), fileName);
        copyToCacheAsync(uri, outPutFile);
        return outPutFile;
    }

    private void writeTextAsync(final String content, final File out) {
        MyApplication.getInstance().runOnBackground(() -> writeTextToFile(out, content));
    }

    /**
     * Returns null for a null intent or an unlisted action. SEND and SEND_MULTIPLE read clip data;
     * VIEW, EDIT, ATTACH_DATA and SET_WALLPAPER read the data URI, each after logging a
     * FromOtherAPP event with the action name.
     */
    public ArrayList<String> resolvePaths(Context cx) {
        if (this.intent == null) {
            return null;
        }
        ContentResolver cR = cx.getApplicationContext().getContentResolver();
        if ("android.intent.action.SEND".equals(this.intent.getAction())) {
            Analytics.trackEvent("FromOtherAPP", "SEND");
            return resolveSendPaths(cR);
        }
        if ("android.intent.action.SEND_MULTIPLE".equals(this.intent.getAction())) {
            Analytics.trackEvent("FromOtherAPP", "SEND_MULTIPLE");
            return resolveSendPaths(cR);
        }
        if ("android.intent.action.VIEW".equals(this.intent.getAction())) {
            Analytics.trackEvent("FromOtherAPP", "VIEW");
            return resolveViewPaths(cR);
        }
        if ("android.intent.action.EDIT".equals(this.intent.getAction())) {
            Analytics.trackEvent("FromOtherAPP", "EDIT");
            return resolveViewPaths(cR);
        }
        if ("android.intent.action.ATTACH_DATA".equals(this.intent.getAction())) {
            Analytics.trackEvent("FromOtherAPP", "ATTACH_DATA");
            return resolveViewPaths(cR);
        }
        if ("android.intent.action.SET_WALLPAPER".equals(this.intent.getAction())) {
            Analytics.trackEvent("FromOtherAPP", "SET_WALLPAPER");
            return resolveViewPaths(cR);
        }
        return null;
    }

    /**
     * Returns this so it chains between the constructor and resolvePaths.
     */
    public IntentPathResolver setPageType(PageType pageType) {
        this.pageType = pageType;
        return this;
    }

    public enum PageType {
        PAGE_VIDEO,
        PAGE_AUDIO,
        PAGE_IMAGE,
        PAGE_ZIP_EXTRACTOR,
        PAGE_ZIP_VIEWER,
        PAGE_TEXT_EDITOR,
        PAGE_PHOTO_EDITOR,
        PAGE_WALLPAPER_SETTER
    }
}
