package helper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/** Turns a URL into a file name (URL-encoded, so it holds no '/'), for a local cache copy. */
public final class FileNameEncoder {
    public String encode(String url) throws UnsupportedEncodingException {
        return URLEncoder.encode(url, "UTF-8");
    }
}
