package files.fileexplorer.filemanager;

import android.os.Environment;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import java.io.File;

/**
 * The primary storage laid out as a phone has it, from the app's start on: its root at
 * <test folder>/storage/emulated/0, the public folders (Download ...) in the root, the app's
 * external cache folder in <root>/Android/data/<package>/cache (ShadowAppFiles: its files folders).
 */
@Implements(Environment.class)
public class ShadowPhoneStorage extends ShadowEnvironment {
    /** One path for the whole run, as a phone's storage keeps (the app keeps the paths it finds first: FileUtil). */
    private static File root;

    @Implementation
    protected static File getExternalStorageDirectory() {
        if (root == null) root = new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("storage").toFile(), "emulated/0");
        root.mkdirs();
        return root;
    }

    @Implementation
    protected static File getExternalStoragePublicDirectory(String type) {
        return type == null ? getExternalStorageDirectory() : new File(getExternalStorageDirectory(), type);
    }

    @Implementation
    protected static File[] buildExternalStorageAppCacheDirs(String packageName) {
        return new File[] {new File(getExternalStorageDirectory(), "Android/data/" + packageName + "/cache")};
    }
}
