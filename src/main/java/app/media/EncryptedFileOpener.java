/*
 * Builds an EncryptedFile for a given file, using one keyset shared by all files. The keyset is
 * read from keySet under FileUtil.safeFolderDir, or generated from a streaming template and
 * written there on first use. The result is null below Android M or when building fails, while
 * errors in registering, reading or generating the keyset become IOException.
 */
package app.media;

import android.os.Build;

import androidx.annotation.Nullable;

import app.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

import com.google.crypto.tink.streamingaead.StreamingAeadConfig;
import com.google.crypto.tink.BinaryKeysetReader;
import com.google.crypto.tink.BinaryKeysetWriter;
import com.google.crypto.tink.CleartextKeysetHandle;
import com.google.crypto.tink.KeyTemplates;
import com.google.crypto.tink.KeysetHandle;

public final class EncryptedFileOpener {
    public static final EncryptedFileOpener INSTANCE = new EncryptedFileOpener();

    private EncryptedFileOpener() {
    }

    @Nullable
    public final EncryptedFile openEncryptedFile(File file) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            KeysetHandle keysetHandle;
            File encKeyset = new File(FileUtil.safeFolderDir, "keySet");
            // Reuse the stored keyset, or generate a new one and save it
            try {
            // The streaming key types must be registered before a template or keyset of them is read.
            StreamingAeadConfig.register();
            if (encKeyset.exists())
                keysetHandle =  CleartextKeysetHandle.read(BinaryKeysetReader.withFile(encKeyset));
            else {
                // The keyset is written right after it is generated, so later calls read the same
                // keys back; if keySet is deleted, a new keyset is made whose keys cannot open
                // files written before.
                keysetHandle = KeysetHandle.generateNew(KeyTemplates.get("AES128_GCM_HKDF_1MB"));

                CleartextKeysetHandle.write(keysetHandle, BinaryKeysetWriter.withFile(encKeyset));
            }
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }

            if (keysetHandle != null)
                try {
                    return new EncryptedFile.Builder(file, keysetHandle)
                            .build();
                } catch (GeneralSecurityException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }

        return null;
    }
}
