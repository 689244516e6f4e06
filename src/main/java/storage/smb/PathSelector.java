package storage.smb;

import android.net.Uri;

import java.net.MalformedURLException;
import java.net.URLStreamHandler;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import jcifs.CIFSContext;
import jcifs.CIFSException;
import jcifs.config.PropertyConfiguration;
import jcifs.context.BaseContext;
import jcifs.context.CIFSContextWrapper;
import jcifs.smb.Handler;
import jcifs.smb.NtlmPasswordAuthenticator;
import smbclient.SmbRemoteFile;

/**
 * Opens SMB files with the right credentials (the user's from the URL, anonymous or guest) over
 * one jcifs-ng context per server, so that connections are reused; clearCache drops a server's
 * context after a failure.
 */
final class PathSelector {
    private static final Map<String, CIFSContext> contexts = new HashMap<>();

    private PathSelector() {
    }

    private static synchronized CIFSContext context(String url) {
        String server = Uri.parse(url).getHost();
        CIFSContext context = contexts.get(server);
        if (context == null) {
            Properties properties = new Properties();
            properties.setProperty("jcifs.smb.client.connTimeout", "5000");
            properties.setProperty("jcifs.smb.client.responseTimeout", "30000");
            try {
                context = new BaseContext(new PropertyConfiguration(properties));
            } catch (CIFSException e) {
                throw new IllegalStateException(e);
            }
            contexts.put(server, context);
        }
        return context;
    }

    private static SmbRemoteFile open(String url, CIFSContext context) {
        try {
            return new SmbRemoteFile(url, onPort(context, Uri.parse(url).getPort()));
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Gives the URLs that jcifs-ng makes without a port the server's port: it lists a server's shares
     * over the IPC$ pipe, which it names by host alone.
     */
    private static CIFSContext onPort(CIFSContext context, int port) {
        if (port <= 0) {
            return context;
        }
        return new CIFSContextWrapper(context) {
            private final Handler handler = new Handler(this) {
                @Override
                protected int getDefaultPort() {
                    return port;
                }
            };

            @Override
            public URLStreamHandler getUrlHandler() {
                return handler;
            }
        };
    }

    /** The credentials written in the URL as "domain;user:password@". */
    static SmbRemoteFile userFile(String url) {
        CIFSContext context = context(url);
        String userInfo = Uri.parse(url).getEncodedUserInfo();
        if (userInfo == null) {
            return open(url, context.withDefaultCredentials());
        }
        int colon = userInfo.indexOf(':');
        String user = colon < 0 ? userInfo : userInfo.substring(0, colon);
        String password = colon < 0 ? "" : decode(userInfo.substring(colon + 1));
        int semicolon = user.indexOf("%3B");
        String domain = semicolon < 0 ? null : decode(user.substring(0, semicolon));
        user = decode(semicolon < 0 ? user : user.substring(semicolon + 3));
        return open(url, context.withCredentials(new NtlmPasswordAuthenticator(domain, user, password)));
    }

    static SmbRemoteFile anonymousFile(String url) {
        return open(url, context(url).withAnonymousCredentials());
    }

    static SmbRemoteFile guestFile(String url) {
        return open(url, context(url).withGuestCrendentials());
    }

    /** Closes the server's connections; the next file opens new ones. */
    static synchronized void clearCache(String url) {
        CIFSContext context = contexts.remove(Uri.parse(url).getHost());
        if (context != null) {
            try {
                context.close();
            } catch (CIFSException e) {
                e.printStackTrace();
            }
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
