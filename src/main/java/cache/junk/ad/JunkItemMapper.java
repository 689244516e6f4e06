package cache.junk.ad;

import app.core.StringDecryptor;
import app.crypto.CryptoUtils;

import java.util.Map;

import util2.m_2;

public final class JunkItemMapper implements rq.d_2<JunkItem> {
    JunkItemMapper() {
    }

    @Override
    public JunkItem a(Map<String, ? extends Object> values) {
        m_2.f(values, StringDecryptor.decrypt(""));
        String sizeText = String.valueOf(values.get(StringDecryptor.decrypt("")));
        String path = CryptoUtils.decryptBase64(String.valueOf(values.get(StringDecryptor.decrypt(""))), StringDecryptor.decrypt(""));
        m_2.c(path);
        long size = Long.parseLong(sizeText);
        return new JunkItem(path, size);
    }
}
