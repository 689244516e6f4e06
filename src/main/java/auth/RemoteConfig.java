package auth;

import app.cloud.CloudHosts;

/** Microsoft's sign-in endpoints (common tenant, v2.0), on the host CloudHosts names. */
public class RemoteConfig {
    public static final RemoteConfig INSTANCE = new RemoteConfig();

    private static String endpoint(String name) {
        return CloudHosts.microsoftLogin() + "/common/oauth2/v2.0/" + name;
    }

    public String getAuthorizeUri() {
        return endpoint("authorize");
    }

    public String getTokenUri() {
        return endpoint("token");
    }

    public String getLogoutUri() {
        return endpoint("logout");
    }

    /** Where the sign-in page sends the code back; the login dialog catches it. */
    public String getRedirectUri() {
        return CloudHosts.microsoftLogin() + "/common/oauth2/nativeclient";
    }
}
