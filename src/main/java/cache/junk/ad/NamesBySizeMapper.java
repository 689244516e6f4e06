/*
 * Turns one names-table row into a (size, name) pair. The size is parsed as a decimal long and the
 * name is hex-decrypted with a fixed key.
 */
package cache.junk.ad;

import app.core.StringDecryptor;
import app.crypto.CryptoUtils;

import kotlin.Pair;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

/**
 * 按照尺寸的条目名称映射器
 */
public final class NamesBySizeMapper implements org.jetbrains.anko.db.MapRowParser<Pair<? extends Long, ? extends String>> {
    NamesBySizeMapper() {
    }

    @Override
    public Pair<Long, String> parseRow(Map<String, ? extends Object> values) {
        Intrinsics.checkNotNullParameter(values, StringDecryptor.decrypt(""));
        //大小
        long size = Long.parseLong(String.valueOf(values.get(StringDecryptor.decrypt(""))));
        //名称
        String name = CryptoUtils.decryptHex(String.valueOf(values.get(StringDecryptor.decrypt(""))), StringDecryptor.decrypt(""));
        // A null decryption result throws here, so every pair carries a non-null name.
        Intrinsics.checkNotNull(name);
        return new Pair<Long, String>(size, name);
    }
}
