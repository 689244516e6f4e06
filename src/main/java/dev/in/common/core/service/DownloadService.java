/*
 * Fetches remote configuration JSON in the background, stores its fields in preferences, then
 * downloads the images it references into a local cache directory and rewrites the stored JSON to
 * point at the cached files. onStartCommand calls checkUpdate, which works on a new thread. When
 * the network, content, version and free-space checks pass, cacheAllImages starts another thread
 * that handles exit ads, self ads and spread backgrounds in that order, each reading its JSON back
 * from preferences. Every exit path sends message 0 to the handler, which stops the service. Image
 * file names are derived from the URL, so a file already on disk is reused instead of downloaded
 * again.
 */
package dev.in.common.core.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Iterator;

import prefs.PrefsUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import helper.FileNameEncoder;
import helper.NetworkUtil;
import helper.RemoteConfigClient;
import helper.StorageChecker;

public class DownloadService extends Service {
    /**
     * Message 0 is the only signal handled; both worker threads post it here, and stopSelf ends
     * the service. The no-argument Handler uses the looper of the thread that constructs the
     * service.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                Log.e("checkUpdate", "stop.....");
                stopSelf();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so binding returns null.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("checkUpdate", "start.....");
        // The check runs on its own thread, so this returns at once with Service's default result.
        checkUpdate(this);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 更新数据参数和缓存广告图片
     */
    public synchronized void checkUpdate(Context context) {
        // The synchronized modifier covers only creating and starting this thread, not the work
        // inside it.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (NetworkUtil.isNetworkAvailable(context)) {
                        // This call comes before the fetch, so it runs even when the fetch or
                        // parsing later fails.
                        PrefsUtil.recordUpdateCheck(context);
                        RemoteConfigClient remoteConfigClient = new RemoteConfigClient(context);
                        String jsonString = remoteConfigClient.fetchConfig();
                        // An empty string or an empty JSON array counts as no configuration. A
                        // null result would throw, reach the catch below, and stop the service
                        // there.
                        if (!jsonString.equals("") && !jsonString.equals("[]")) {
                            JSONObject obj = new JSONObject(jsonString);
                            // Only a remote version lower than the stored one is rejected; an
                            // equal version is applied again. Example: with 7 stored, a remote 6
                            // stops here, while a remote 7 or 8 overwrites every field. A missing
                            // version reads as 0.
                            if (obj.optInt("version") < PrefsUtil.getConfigVersion(context)) {
                                handler.sendEmptyMessage(0);
                                return;
                            }
                            PrefsUtil.setConfigVersion(context, obj.optInt("version"));
                            // Missing keys fall back to 5 for the interval and to empty strings
                            // for the rest, so a field absent from the remote JSON clears the
                            // stored value.
                            PrefsUtil.setUpdateInterval(context, obj.optInt("update_interval", 5));
                            PrefsUtil.setTextAd(context, obj.optString("textad", ""));
                            PrefsUtil.setUpdateInfo(context, obj.optString("update", ""));
                            PrefsUtil.setExitAd(context, obj.optString("exitad", ""));
                            PrefsUtil.setSelfAds(context, obj.optString("self_ads", ""));
                            PrefsUtil.setSelfSpread(context, obj.optString("self_spread", ""));
                            PrefsUtil.setExtendsData(context, obj.optString("extends_data", ""));
                            String dir = PrefsUtil.getImageCacheDir(context);
                            // Images are cached only when a cache directory is set and the checker
                            // reports free space above 20, in whatever unit getFreeSpace uses.
                            if (!TextUtils.isEmpty(dir) &&
                                    StorageChecker.getInstance().getFreeSpace(dir) > 20) {
                                // No stop message is sent on this path, because cacheAllImages
                                // sends it from its own thread when it finishes.
                                cacheAllImages(context);
                            } else {
                                handler.sendEmptyMessage(0);
                            }

                        } else {
                            handler.sendEmptyMessage(0);
                        }
                    } else {
                        handler.sendEmptyMessage(0);
                    }
                } catch (Exception e) {
                    handler.sendEmptyMessage(0);
                    e.printStackTrace();
                } catch (Error e) {
                    handler.sendEmptyMessage(0);
                    e.printStackTrace();
                }
            }

        });
        thread.start();
    }

    /**
     * 缓存所有图片
     */
    public void cacheAllImages(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The three steps run in sequence. Each catches its own JSONException, but any
                    // other exception skips the remaining steps; the finally stops the service
                    // either way.
                    cacheAppIcons(context);
                    cacheIconsAndCovers(context);
                    cacheBackgroundImages(context);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    handler.sendEmptyMessage(0);
                }
            }
        }).start();
    }

    /**
     * 缓存退出广告的应用图标
     */
    private void cacheAppIcons(Context context) {
        // Rebuilds the exit-ad array so it keeps only entries whose icon is now on disk. An entry
        // whose download fails, or that lacks app_icon, is dropped from the stored JSON.
        try {
            // 读取退出广告的 JSON 数据
            String json = PrefsUtil.getExitAd(context);
            // 若 JSON 为空或空字符串，则不进行后续操作
            if (json == null || json.equals("")) {
                return;
            }
            // Malformed JSON throws here, is caught at the end, and leaves the stored value
            // unchanged.
            JSONArray jsonArray = new JSONArray(json);
            // 创建有效的 JSON 数组
            JSONArray newJsonArray = new JSONArray();
            for (int i = 0; i < jsonArray.length(); i++) {
                // getJSONObject sits outside the inner try, so a single non-object element ends
                // the loop and nothing is saved.
                JSONObject obj = jsonArray.getJSONObject(i);
                try {
                    // 获取应用图标的 URL
                    String icon = obj.getString("app_icon");
                    // 图片url编码后作为文件名, 存到本地缓存目录
                    String imgName = new FileNameEncoder().encode(icon);
                    File imgFile = new File(PrefsUtil.getImageCacheDir(context) + "/" + imgName);
                    // 记录是否成功缓存(下载)了图片文件
                    boolean result = true;
                    // Because the name depends only on the URL, any existing file counts as
                    // cached, without checking its size or content.
                    if (!imgFile.exists()) {
                        // 下载图片文件到缓存目录, 下载图片失败 跳过本次循环
                        if (downloadFile(icon, imgFile) == null) {
                            result = false;
                        }
                    }
                    if (result) {
                        // 在 JSON 对象中替换图标 URL 为本地路径，并将其放入新的 JSON 数组
                        obj.put("app_icon", imgFile.getAbsolutePath());
                        // Example: with three entries where the second download fails, the saved
                        // array has two entries.
                        newJsonArray.put(obj);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The filtered array overwrites the exit-ad JSON that checkUpdate stored just before.
            PrefsUtil.setExitAd(context, newJsonArray.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 缓存自家广告的图标和对应的封面图片
     */
    private void cacheIconsAndCovers(Context context) {
        // Keeps every entry and rewrites app_icon and app_cover in place on the parsed array. Icon
        // and cover sit in separate try blocks, so a failure on one still lets the other be
        // cached. An entry with no package name is left unchanged.
        try {
            String json = PrefsUtil.getSelfAds(context);
            if (json == null || json.equals("")) {
                return;
            }
            JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); i++) {
                // optString never throws for a missing key; it yields an empty string, which the
                // checks below treat as invalid data.
                JSONObject obj = jsonArray.getJSONObject(i);
                String icon = obj.optString("app_icon", "");
                String cover = obj.optString("app_cover", "");
                String pkg = obj.optString("package", "");
                try {
                    if (pkg.equals("") || icon.equals("")) {
                        //数据格式错误
                    } else {
                        String imgName = new FileNameEncoder().encode(icon);
                        File imgFile = new File(PrefsUtil.getImageCacheDir(context) + "/" + imgName);
                        boolean result = true;
                        if (!imgFile.exists()) {
                            if (downloadFile(icon, imgFile) == null) {
                                result = false;
                            }
                        }
                        //缓存到本地成功
                        if (result) {
                            //替换为本地缓存路径
                            obj.put("app_icon", imgFile.getAbsolutePath());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (pkg.equals("") || cover.equals("")) {
                        // cover数据格式错误
                    } else {
                        String imgName = new FileNameEncoder().encode(cover);
                        File imgFile = new File(PrefsUtil.getImageCacheDir(context) + "/" + imgName);
                        boolean result = true;
                        if (!imgFile.exists()) {
                            if (downloadFile(cover, imgFile) == null) {
                                result = false;
                            }
                        }
                        // 缓存到本地成功
                        if (result) {
                            //替换为本地缓存路径
                            obj.put("app_cover", imgFile.getAbsolutePath());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Saved even when some downloads failed; those entries keep their remote URLs.
            PrefsUtil.setSelfAds(context, jsonArray.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 缓存背景图片
     */
    private void cacheBackgroundImages(Context context) {
        try {
            // The spread JSON is an object that maps each key to an array of entries carrying
            // bg_img. Each array is rebuilt and stored back under the same key.
            String json = PrefsUtil.getSelfSpread(context);
            if (json == null || json.equals("")) {
                return;
            }
            JSONObject jsonArray = new JSONObject(json);
            Iterator<String> keys = jsonArray.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // If a key's value is not an array, getJSONArray throws and the method ends
                // without saving.
                JSONArray array = jsonArray.getJSONArray(key);
                JSONArray newArray = new JSONArray();
                for (int i = 0; i < array.length(); i++) {
                    try {
                        JSONObject obj = array.getJSONObject(i);
                        String img = obj.getString("bg_img");
                        String imgName = new FileNameEncoder().encode(img);
                        File imgFile = new File(PrefsUtil.getImageCacheDir(context) + "/" + imgName);
                        boolean result = true;
                        if (!imgFile.exists()) {
                            if (downloadFile(img, imgFile) == null) {
                                result = false;
                            }
                        }
                        //缓存到本地成功
                        if (result) {
                            //替换为本地缓存路径
                            obj.put("bg_img", imgFile.getAbsolutePath());
                        }
                        // An entry whose download failed is still kept, with its remote URL. Only
                        // entries that throw, for example one with no bg_img, are dropped from the
                        // new array.
                        newArray.put(obj);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                jsonArray.put(key, newArray);
            }

            PrefsUtil.setSelfSpread(context, jsonArray.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads url into file and returns the file's absolute path. It returns null on a non-200
     * status, and also on any failure, in which case the file is deleted if it exists.
     */
    private String downloadFile(String url, File file) {
        FileOutputStream fileOutputStream = null;
        InputStream inputStream = null;

        try {
            java.net.URL url2 = new java.net.URL(url);
            HttpURLConnection urlConnection = (HttpURLConnection) url2.openConnection();
            // Connect and read timeouts are each 30000 milliseconds, which is 30 seconds.
            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(30000);
            urlConnection.setRequestMethod("GET");
            int statusCode = urlConnection.getResponseCode();
            Log.e("image url", statusCode + "/" + url);

            // Any status other than 200, including other 2xx codes, returns null without touching
            // the file.
            if (statusCode == HttpURLConnection.HTTP_OK) {
                // 如果文件不存在或文件大小为0
                if (!file.exists() || file.length() == 0) {
                    file.createNewFile();
                }
                // 获取输入流
                inputStream = urlConnection.getInputStream();

                // Opening the stream truncates any earlier content, so the file is overwritten
                // rather than appended to.
                fileOutputStream = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                int len = -1;
                while ((len = inputStream.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, len);
                }
                fileOutputStream.flush();
                // Returning here still runs the finally block, which closes both streams.
                return file.getAbsolutePath();
            }

            return null;
        } catch (Error e) {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            // 下载失败则删除不完整的文件
            if (file.exists()) {
                file.delete();
            }
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            // 下载失败则删除不完整的文件
            if (file.exists()) {
                file.delete();
            }
            e.printStackTrace();
            return null;
        } finally {
            // 关闭资源
            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
