/*
 * Converts one junk-table row into a JunkItem: the size column is parsed as a decimal long and the
 * path column is Base64-decrypted with a fixed key.
 */
package cache.junk.ad;

import app.core.StringDecryptor;
import app.crypto.CryptoUtils;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class JunkItemMapper implements org.jetbrains.anko.db.MapRowParser<JunkItem> {
    JunkItemMapper() {
    }

    @Override
    public JunkItem parseRow(Map<String, ? extends Object> values) {
        Intrinsics.checkNotNullParameter(values, StringDecryptor.decrypt(""));
        // A missing size column becomes the text "null", which parseLong below rejects with
        // NumberFormatException.
        String sizeText = String.valueOf(values.get(StringDecryptor.decrypt("")));
        String path = CryptoUtils.decryptBase64(String.valueOf(values.get(StringDecryptor.decrypt(""))), StringDecryptor.decrypt(""));
        // If decryption yields null, this throws instead of building an item with no path.
        Intrinsics.checkNotNull(path);
        long size = Long.parseLong(sizeText);
        return new JunkItem(path, size);
    }
}
