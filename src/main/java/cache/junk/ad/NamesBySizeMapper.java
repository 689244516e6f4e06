package cache.junk.ad;

import app.core.StringDecryptor;
import app.crypto.CryptoUtils;

import hi.n_2;

import java.util.Map;

import util2.m_2;

/**
 * 按照尺寸的条目名称映射器
 */
public final class NamesBySizeMapper implements rq.d_2<n_2<? extends Long, ? extends String>> {
    NamesBySizeMapper() {
    }

    @Override
    public n_2<Long, String> a(Map<String, ? extends Object> values) {
        m_2.f(values, StringDecryptor.decrypt(""));
        //大小
        long size = Long.parseLong(String.valueOf(values.get(StringDecryptor.decrypt(""))));
        //名称
        String name = CryptoUtils.decryptHex(String.valueOf(values.get(StringDecryptor.decrypt(""))), StringDecryptor.decrypt(""));
        m_2.c(name);
        return new n_2<Long, String>(size, name);
    }
}
