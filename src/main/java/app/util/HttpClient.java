/*
 * Performs blocking HTTP calls through one shared OkHttpClient built at class load with fixed
 * timeouts and an on-disk response cache. Each public verb method passes its arguments to
 * buildRequest, whose flags pick the HTTP method, and then runs the call synchronously on the
 * calling thread. The text methods read the whole body into a String and close the response, while
 * getStream hands the open body stream to the caller.
 */
package app.util;

import okhttp3.Cache;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import filemanger.manager.iostudio.manager.MyApplication;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.io.CloseableKt;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class HttpClient {

    public static final HttpClient INSTANCE = new HttpClient();

    /**
     * Shared by every call, so all requests use the same connection pool, timeouts and cache.
     */
    private static final OkHttpClient client;

    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        TimeUnit unit = TimeUnit.SECONDS;
        OkHttpClient.Builder cacheable = builder.connectTimeout(30L, unit)
                .readTimeout(40L, unit)
                .writeTimeout(40L, unit);
        
        // The application instance must already exist when HttpClient is first used, because class
        // initialization takes the cache directory from it.
        MyApplication myApp = MyApplication.helper.getInstance();
        File cacheDir = myApp.getCacheDir();
        
        // 10 MB response cache
        client = cacheable.cache(new Cache(cacheDir, 10485760L)).build();
    }

    private HttpClient() {}

    public final String getText(String url, Map<String, String> params, Map<String, String> headers) throws IOException {
        Request request = buildRequest(url, params, headers, null, false, false, false, false);
        return executeForString(request);
    }

    /**
     * Unlike the text methods, the status code is not checked and the response is not closed here.
     * The caller owns the returned stream, and closing it releases the connection; the result is
     * null when the response has no body.
     */
    public final InputStream getStream(String url, Map<String, String> params, Map<String, String> headers) throws IOException {
        Request request = buildRequest(url, params, headers, null, false, false, false, false);
        ResponseBody responseBody = executeRaw(request).body();
        if (responseBody != null) {
            return responseBody.byteStream();
        }
        return null;
    }

    public final String postText(String url, RequestBody body, Map<String, String> headers) throws IOException {
        Request request = buildRequest(url, null, headers, body, false, false, false, true);
        return executeForString(request);
    }

    public final String putText(String url, RequestBody body, Map<String, String> headers) throws IOException {
        Request request = buildRequest(url, null, headers, body, true, false, false, false);
        return executeForString(request);
    }

    /**
     * With params and no body, e.g. {id=5}, the request gets ?id=5 in the URL and also a
     * form-encoded DELETE body id=5.
     */
    public final String deleteText(String url, Map<String, String> params, Map<String, String> headers) throws IOException {
        Request request = buildRequest(url, params, headers, null, false, false, true, false);
        return executeForString(request);
    }

    public final String putTextNoBody(String url, Map<String, String> params, Map<String, String> headers) throws IOException {
        Request request = buildRequest(url, params, headers, null, true, false, false, false);
        return executeForString(request);
    }

    public final String patchText(String url, RequestBody body, Map<String, String> headers) throws IOException {
        Request request = buildRequest(url, null, headers, body, false, true, false, false);
        return executeForString(request);
    }

    // Params go into the query string and, when no body is given, also into a form body.
    private final Request buildRequest(String url,
                                   Map<String, String> params,
                                   Map<String, String> headers,
                                   RequestBody body,
                                   boolean putMethod,
                                   boolean patchMethod,
                                   boolean deleteMethod,
                                   boolean postMethod) {
        Request.Builder builder = new Request.Builder();

        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder.addHeader(entry.getKey(), entry.getValue());
            }
        }

        // HttpUrl.parse returns null for strings that are not well-formed http or https URLs, so
        // those fail with IllegalArgumentException before any network work.
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            throw new IllegalArgumentException("Invalid URL");
        }
        
        HttpUrl.Builder urlBuilder = httpUrl.newBuilder();
        if (urlBuilder == null) {
            throw new IllegalArgumentException("Invalid URL");
        }

        if (params != null) {
            for (Map.Entry<String, String> entry2 : params.entrySet()) {
                urlBuilder.addQueryParameter(entry2.getKey(), entry2.getValue());
            }
        }

        HttpUrl finalUrl = urlBuilder.build();
        builder.url(finalUrl);

        // Built lazily, so a GET, where no flag is set, never evaluates it; only the branch that
        // needs a body forces the Lazy.
        Lazy<RequestBody> lazyBody = LazyKt.lazy(() -> defaultBody(body, params));

        // Flags are checked in the order put, patch, delete, post, and the first true one wins;
        // with none set, the builder keeps OkHttp's default GET.
        if (putMethod) {
            builder.put(unwrapBody(lazyBody));
        } else if (patchMethod) {
            builder.patch(unwrapBody(lazyBody));
        } else if (deleteMethod) {
            builder.delete(unwrapBody(lazyBody));
        } else if (postMethod) {
            builder.post(unwrapBody(lazyBody));
        }

        return builder.build();
    }

    private static final RequestBody defaultBody(RequestBody body, Map params) {
        // Without an explicit body, falls back to a form body of the params; with null params that
        // is an empty form body.
        return body == null ? INSTANCE.formBody(params) : body;
    }

    private static final RequestBody unwrapBody(Lazy<? extends RequestBody> lazy) {
        return lazy.getValue();
    }

    private final RequestBody formBody(Map<String, String> params) {
        FormBody.Builder formBuilder = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                formBuilder.add(entry.getKey(), entry.getValue());
            }
        }
        return formBuilder.build();
    }

    /**
     * Any non-2xx status fails with an IOException whose message includes the response
     * description; a missing body gives "".
     */
    private final String executeForString(Request request) throws IOException {
        Response response = client.newCall(request).execute();
        String text;
        try {
            if (!response.isSuccessful()) {
                throw new IOException("Unexpected code " + response);
            }

            ResponseBody body = response.body();
            text = "";
            if (body != null) {
                String bodyText = body.string();
                if (bodyText == null) {
                    bodyText = text;
                }
                text = bodyText;
            }
        } catch (Throwable th) {
            try {
                throw th;
            } finally {
                // closeFinally closes the response while the pending throwable stays the one
                // thrown, so a failure in close cannot mask the status error.
                CloseableKt.closeFinally(response, th);
            }
        }
        // The success path closes the response too, which returns its connection to the shared
        // pool.
        CloseableKt.closeFinally(response, null);
        return text;
    }

    private final Response executeRaw(Request request) throws IOException {
        return client.newCall(request).execute();
    }
}
