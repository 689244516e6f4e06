package app.util;

import ck.Cache;
import ck.FormBody;
import ck.HttpUrl;
import ck.OkHttpClient;
import ck.Request;
import ck.RequestBody;
import ck.Response;
import ck.ResponseBody;

import filemanger.manager.iostudio.manager.MyApplication;

import hi.Lazy;
import hi.LazyKt;
import si.CloseableKt;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * All requests share one client and one response cache.
 */
public final class HttpClient {

    public static final HttpClient INSTANCE = new HttpClient();

    private static final OkHttpClient client;

    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        TimeUnit unit = TimeUnit.SECONDS;
        OkHttpClient.Builder cacheable = builder.c(30L, unit)
                .H(40L, unit)
                .M(40L, unit);
        
        // The static initializer needs the application instance, so this class must not be loaded
        // before MyApplication.helper.getInstance() can supply it.
        MyApplication myApp = MyApplication.helper.getInstance();
        File cacheDir = myApp.getCacheDir();
        
        // 10 MB response cache
        client = cacheable.b(new Cache(cacheDir, 10485760L)).a();
    }

    private HttpClient() {}

    public final String getText(String url, Map<String, String> params, Map<String, String> headers) throws IOException {
        Request request = buildRequest(url, params, headers, null, false, false, false, false);
        return executeForString(request);
    }

    /**
     * The HTTP status is not checked here. The response is left open and belongs to whoever reads
     * the returned stream. Gives null when the response has no body.
     */
    public final InputStream getStream(String url, Map<String, String> params, Map<String, String> headers) {
        Request request = buildRequest(url, params, headers, null, false, false, false, false);
        ResponseBody responseBody = executeRaw(request).a();
        if (responseBody != null) {
            return responseBody.a();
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

    public final String deleteText(String url, Map<String, String> params, Map<String, String> headers) throws IOException {
        Request request = buildRequest(url, params, headers, null, false, false, true, false);
        return executeForString(request);
    }

    /**
     * No body is passed, so any params are sent both in the query string and as a form body.
     */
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
                builder.a(entry.getKey(), entry.getValue());
            }
        }

        HttpUrl httpUrl = HttpUrl.k.f(url);
        // An unparsable URL fails before any request is made.
        if (httpUrl == null) {
            throw new IllegalArgumentException("Invalid URL");
        }
        
        HttpUrl.Builder urlBuilder = httpUrl.j();
        if (urlBuilder == null) {
            throw new IllegalArgumentException("Invalid URL");
        }

        if (params != null) {
            for (Map.Entry<String, String> entry2 : params.entrySet()) {
                // Params always go into the query string. For deleteText with {a=1}, "?a=1" is
                // appended and a form body "a=1" is also sent.
                urlBuilder.a(entry2.getKey(), entry2.getValue());
            }
        }

        HttpUrl finalUrl = urlBuilder.b();
        builder.q(finalUrl);

        // The body is built lazily, so a request with no method flag never builds a form body.
        Lazy<RequestBody> lazyBody = LazyKt.b(() -> defaultBody(body, params));

        if (putMethod) {
            builder.j(unwrapBody(lazyBody));
        } else if (patchMethod) {
            builder.k(unwrapBody(lazyBody));
        } else if (deleteMethod) {
            builder.d(unwrapBody(lazyBody));
        } else if (postMethod) {
            builder.i(unwrapBody(lazyBody));
        }

        return builder.b();
    }

    private static final RequestBody defaultBody(RequestBody body, Map params) {
        // A null body with null params gives an empty form body.
        return body == null ? INSTANCE.formBody(params) : body;
    }

    private static final RequestBody unwrapBody(Lazy<? extends RequestBody> lazy) {
        return lazy.getValue();
    }

    private final RequestBody formBody(Map<String, String> params) {
        FormBody.Builder formBuilder = new FormBody.Builder(null, 1, null);
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                formBuilder.a(entry.getKey(), entry.getValue());
            }
        }
        return formBuilder.b();
    }

    /**
     * Throws IOException when the status check fails. A missing body gives "".
     */
    private final String executeForString(Request request) throws IOException {
        Response response = client.a(request).i();
        String text;
        try {
            if (!response.z0()) {
                throw new IOException("Unexpected code " + response);
            }

            ResponseBody body = response.a();
            text = "";
            if (body != null) {
                String bodyText = body.i();
                if (bodyText == null) {
                    bodyText = text;
                }
                text = bodyText;
            }
        } catch (Throwable th) {
            try {
                throw th;
            } finally {
                CloseableKt.a(response, th);
            }
        }
        CloseableKt.a(response, null);
        return text;
    }

    /**
     * The response is returned open; the caller owns it.
     */
    private final Response executeRaw(Request request) {
        return client.a(request).i();
    }
}
