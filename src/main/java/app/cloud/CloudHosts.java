package app.cloud;

import android.net.Uri;

import com.dropbox.core.DbxHost;

/**
 * The servers the cloud drives talk to: Microsoft Graph and its sign-in (OneDrive), Google's APIs
 * (Drive) and Dropbox. Every server URL the cloud code builds starts here. The system property
 * "cloud.server" (a base URL such as http://127.0.0.1:8080) replaces them all, so that runs and
 * tests point them at this machine.
 */
public final class CloudHosts {
    public static final String PROPERTY = "cloud.server";

    private CloudHosts() {
    }

    /** The setting's base URL without a trailing slash, or null when it is not set. */
    public static String server() {
        String server = System.getProperty(PROPERTY);
        if (server == null || server.trim().isEmpty()) {
            return null;
        }
        server = server.trim();
        return server.endsWith("/") ? server.substring(0, server.length() - 1) : server;
    }

    private static String base(String defaultBase) {
        String server = server();
        return server == null ? defaultBase : server;
    }

    /** Microsoft Graph, e.g. graph() + "/v1.0/me/drive/root/children". */
    public static String graph() {
        return base("https://graph.microsoft.com");
    }

    /** Microsoft's sign-in (authorize, token and logout endpoints). */
    public static String microsoftLogin() {
        return base("https://login.microsoftonline.com");
    }

    /** Root URL of Google's APIs, with its trailing slash as the Drive client wants it. */
    public static String googleApis() {
        return base("https://www.googleapis.com") + "/";
    }

    /** Drive's file-type icons. */
    public static String googleIcons() {
        return base("https://drive-thirdparty.googleusercontent.com");
    }

    /**
     * Dropbox's hosts; when the setting is given, the setting's host. The SDK's URLs take a host
     * and no port: it speaks https to that host on the default port.
     */
    public static DbxHost dropbox() {
        String server = server();
        if (server == null) {
            return DbxHost.DEFAULT;
        }
        String host = Uri.parse(server).getHost();
        return new DbxHost(host, host, host, host);
    }
}
