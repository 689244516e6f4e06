package app.model;

import kotlin.text.Regex;
import kotlin.collections.CollectionsKt;
import android.accounts.Account;
import android.text.TextUtils;

import cache.CloudCache;

import app.cloud.CloudStorage;

import app.util.FileUtils;

import kotlin.Triple;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;


public final class CloudFile implements FileItem {

    /**
     * The wrapped entry. It may be null, since getParentFile can wrap a null parent, and most
     * methods then return false, 0 or null.
     */
    private final app.cloud.CloudFile cloudFile;

    /**
     * Path set by callers through setPathOverride; the other methods here use getPath instead.
     */
    private String entry;

    public CloudFile(app.cloud.CloudFile cloudFile) {
        this.cloudFile = cloudFile;
    }

    public static Triple<Account, String, String> splitCloudPath(String path) {
        return companion.splitCloudPath(path);
    }

    @Override
    public boolean canWrite() {
        return cloudFile != null && cloudFile.isPinned();
    }

    @Override
    public FileItem getParentFile() {
        if (cloudFile == null)
            return null;

        if (cloudFile.getParentId() == null)
            return null;

        if (cloudFile.getStorage() == null)
            return null;

        // The parent is fetched by id from the same storage. It takes this item's account, which
        // listFiles and exists need for the cache, and its description comes from this item's
        // parent path. An IOException gives null.
        try {
            app.cloud.CloudFile parent = cloudFile.getStorage().getFile(cloudFile.getParentId());
            if (parent != null) {
                parent.setDescription(FileUtils.getDirNameWithoutSlash(getParent()));
                parent.setAccount(cloudFile.getAccount());
            }
            return new CloudFile(parent);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public app.cloud.CloudFile getEntry() {
        return cloudFile;
    }

    @Override
    public boolean delete() {
        return cloudFile != null && cloudFile.deleteFile();
    }

    public String getPathOverride() {
        return entry;
    }

    @Override
    public String getAbsolutePath2() {
        String path = getPath();

        String result;
        if (cloudFile.getAccount() == null) {
            result = "cloud://" + cloudFile.getId() + ":" + path;
        } else {
            String name = cloudFile.getAccount().name;
            String type = cloudFile.getAccount().type;
            String fileId = cloudFile.getId();
            result = "cloud://" + name + "*" + type + "*" + fileId + ":" + path;
        }
        return result;
    }

    public void setPathOverride(String path) {
        entry = path;
    }

    @Override
    public FileItem[] listFiles() {
        // A non-directory, a missing storage and a failed listing all give an empty array, never
        // null.
        if (isDirectory()) {
            try {
                if (cloudFile != null && cloudFile.getStorage() != null) {
                    List<app.cloud.CloudFile> files = cloudFile.getStorage().listFiles(cloudFile.getId());
                    FileItem[] items = new FileItem[files.size()];
                    String description = getPath();
                    Account account = cloudFile.getAccount();
                    // Child names are cached under this item's path only when both the account and
                    // the path are known; the children are wrapped either way.
                    if (account != null && description != null) {
                        //更新，保存账号目录下的文件树
                        List<String> names = new ArrayList<>(files.size());
                        for (app.cloud.CloudFile file : files) {
                            names.add(file.getName());
                        }
                        CloudCache.INSTANCE.updateChildren(account, description, CollectionsKt.toList(names));
                    }
                    for (int i = 0; i < files.size(); i++) {
                        app.cloud.CloudFile file = files.get(i);
                        // Each child inherits this item's account and takes this item's path as
                        // its description.
                        file.setAccount(cloudFile.getAccount());
                        file.setDescription(description);

                        items[i] = new CloudFile(file);
                    }
                    return items;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return new FileItem[0];
    }

    @Override
    public boolean isFile() {
        // 不是文件夹就是文件
        return cloudFile != null && !cloudFile.isStarred();
    }

    @Override
    public long lastModified() {
        return cloudFile != null ? cloudFile.getModifiedTime() : 0L;
    }

    @Override
    public OutputStream openOutputStream2() {
        return null;
    }

    @Override
    public String getName() {
        return cloudFile != null ? cloudFile.getName() : null;
    }

    @Override
    public String getParent() {
        String parent = FileUtils.getDirNameWithoutSlash(getPath());
        return parent;
    }

    @Override
    public String getPath() {
        if (cloudFile == null)
            return null;

        String path;
        // The root is handled separately so that a file there gets '/name' rather than '//name'.
        // Otherwise, relative path '/docs' and name 'a.txt' give '/docs/a.txt'.
        if ("/".equals(cloudFile.getRelativePath())) {
            path = "/" + getName();
        } else {
            path = cloudFile.getRelativePath() + "/" + getName();
        }
        return path;
    }

    @Override
    public InputStream openInputStream2() throws IOException {
        if (cloudFile != null && cloudFile.getStorage() != null) {
            return cloudFile.getStorage().openStream(cloudFile.getId());
        }
        return null;
    }

    @Override
    public boolean isDirectory() {
        return cloudFile != null && cloudFile.isStarred();
    }

    @Override
    public long length() {
        return cloudFile != null ? cloudFile.getCreatedTime() : 0L;
    }

    @Override
    public boolean exists() {
        if (cloudFile != null) {
            Account account = cloudFile.getAccount();
            // Without an account nothing is looked up, and the item counts as missing.
            if (account != null)
                return CloudCache.INSTANCE.isCached(account, // account
                        cloudFile.getRelativePath(), // 父目录
                        cloudFile.getName() // 文件名
                );
        }
        return false;
    }

    @Override
    public boolean createNewFile(String name) {
        return false;
    }

    @Override
    public File toJavaFile() {
        return null;
    }

    @Override
    public boolean mkdirs(String name) {
        return false;
    }

    @Override
    public boolean canRead() {
        return cloudFile != null && cloudFile.isHidden();
    }

    @Override
    public boolean renameTo(FileItem destination) throws JSONException {
        return cloudFile != null && cloudFile.saveContent(destination.getName());
    }


    public static final Companion companion = new Companion();

    /**
     * cloud://name*type*fileid:relativePath
     * <p>
     * name、type 为账户信息，fileid 为文件 id
     */
    public static final class Companion {

        public final Triple<Account, String, String> splitCloudPath(String uriStr) {
            String replaced = new Regex("cloud://").replaceFirst(uriStr, "");
            List<String> seg1 = new Regex("\\*").split(replaced, 0);
            // 去掉末尾的空串
            int seg1End = seg1.size();
            // Kotlin's Regex.split keeps trailing empty strings, so they are dropped here by hand,
            // as Java's String.split would drop them.
            while (seg1End > 0 && seg1.get(seg1End - 1).isEmpty()) {
                seg1End--;
            }
            String[] seg1Vals = seg1.subList(0, seg1End).toArray(new String[0]);
            // 提取账户信息
            if (seg1Vals.length == 3 && !TextUtils.isEmpty(seg1Vals[1])) {
                final Account account = new Account(seg1Vals[0], seg1Vals[1]);
                // The last part splits on ':' into id and path, such as '42' and '/docs/x.txt'.
                // The Triple holds account, id and path, whatever the local variable names say.
                List<String> seg2 = new Regex(":").split(seg1Vals[2], 0);
                // 去掉末尾的空串
                int seg2End = seg2.size();
                while (seg2End > 0 && seg2.get(seg2End - 1).isEmpty()) {
                    seg2End--;
                }
                String[] seg2Vals = seg2.subList(0, seg2End).toArray(new String[0]);
                // 提取存储路径
                if (seg2Vals.length == 2) { // fileid:path
                    final String description = seg2Vals[0];
                    final String fileName = seg2Vals[1];
                    return new Triple<>(account, description, fileName);
                } else if (seg2Vals.length == 3) { // fileid 中含有 ':'
                    final String description = seg2Vals[0] + ":" + seg2Vals[1];
                    final String fileName = seg2Vals[2];
                    return new Triple<>(account, description, fileName);
                }
            }
            return null;
        }

        public final CloudFile fromPath(String absolutePath) {
            // 账户信息 文件id 路径
            final Triple<Account, String, String> seg = splitCloudPath(absolutePath);
            if (seg == null)
                return null;

            Account account = seg.getFirst();
            // The storage is chosen from the parsed account before the cache lookup, but it is
            // only used when the cache misses.
            final CloudStorage storage = CloudStorage.factory.forAccount(account);
            app.cloud.CloudFile cloudFile;
            String name = com.blankj.utilcode.util.FileUtils.getFileName(absolutePath);
            try {
                cloudFile = CloudCache.INSTANCE.findCachedFile(absolutePath);
                if (cloudFile == null) {
                    cloudFile = storage.getFile(seg.getSecond());
                }
            } catch (Exception e) {
                e.printStackTrace();
                cloudFile = null;
            }

            if (cloudFile != null) {
                cloudFile.setAccount(seg.getFirst());
                cloudFile.setName(name);
                // The found entry gets the parsed account, the last path segment as its name and
                // the path's directory as its description.
                cloudFile.setDescription(FileUtils.getDirNameWithoutSlash(seg.getThird()));
                return new CloudFile(cloudFile);
            }
            return null;
        }

        private Companion() {
        }
    }
}
