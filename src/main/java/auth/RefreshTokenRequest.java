/*
 * Token request that trades a refresh token for new tokens. The constructor passes the id token
 * and config to the parent and validates the refresh token and scope. addParameters then appends
 * these two values and the fixed grant type as name-value pairs to the caller's list.
 */
package auth;

import android.text.TextUtils;

import java.util.List;

import message.BasicNameValue;
import params.NameValue;

public class RefreshTokenRequest extends TokenRequest {

    private final GrantType grantType = GrantType.REFRESH_TOKEN;
    private final String refreshToken;
    private final String scope;

    public RefreshTokenRequest(final String idToken, final String refreshToken, final String scope, final RemoteConfig config) {

        super(idToken, config);

        // Null or empty refresh tokens and scopes fail with AssertionError, so addParameters never
        // emits a blank value.
        if (refreshToken == null)
            throw new AssertionError();

        if (TextUtils.isEmpty(refreshToken))
            throw new AssertionError();

        if (scope == null)
            throw new AssertionError();

        if (TextUtils.isEmpty(scope))
            throw new AssertionError();

        this.refreshToken = refreshToken;
        this.scope = scope;
    }

    @Override
    public void addParameters(final List<NameValue> parameters) {

        parameters.add(new BasicNameValue("refresh_token", refreshToken));
        parameters.add(new BasicNameValue("scope", this.scope));
        // The grant_type value comes from REFRESH_TOKEN's toString, the same for every instance.
        parameters.add(new BasicNameValue("grant_type", this.grantType.toString()));
    }
}
