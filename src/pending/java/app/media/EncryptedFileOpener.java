package app.media;

import android.os.Build;

import androidx.annotation.Nullable;

import app.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

import l9.a_2;
import l9.b_2;
import l9.c_2;
import l9.h_2;
import l9.j_2;

/**
 * Single shared instance, so all sources open files with the keyset stored in keySet.
 */
public final class EncryptedFileOpener {
    public static final EncryptedFileOpener INSTANCE = new EncryptedFileOpener();

    private EncryptedFileOpener() {
    }

    @Nullable
    public final EncryptedFile openEncryptedFile(File file) throws IOException {
        // Below API 23 no opener is produced and callers get null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            j_2 keysetHandle;
            // Existing files are opened with whatever keyset this file holds, so it has to be kept
            // alongside them.
            File encKeyset = new File(FileUtil.safeFolderDir, "keySet");
            // Reuse the stored keyset, or generate a new one and save it
            if (encKeyset.exists())
                keysetHandle =  c_2.a(a_2.a(encKeyset));
            else {
                keysetHandle = j_2.c(h_2.a("AES128_GCM_HKDF_1MB"));

                // Saved so that later calls reuse this keyset instead of making another.
                c_2.b(keysetHandle, b_2.b(encKeyset));
            }

            if (keysetHandle != null)
                try {
                    return new EncryptedFile.Builder(file, keysetHandle)
                            .build();
                } catch (GeneralSecurityException e) {
                    // Failures are only logged, and the method then returns null.
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }

        return null;
    }
}
