/*
 * Runs OneDrive sign-in for one account. The constructor loads the saved session from the
 * TokenCache. Login shows the authorize page in a WebView dialog, catches the redirect and trades
 * the code for tokens through TokenRequestTask, and updateAccount renews the access token with the
 * refresh token. Each successful answer updates the same AuthResponse and saves it under the
 * account name before the listener hears CONNECTED; logout clears both. A static map keeps one
 * client per Android account for later lookups.
 */
package auth;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import message.BasicNameValue;
import params.NameValue;

/**
 * Signs one OneDrive account in to Microsoft (the authorization-code flow in a WebView dialog),
 * keeps its session in the TokenCache and renews the access token that Graph calls carry.
 */
public class GraphClient {
    /**
     * Shared by all callers; find and save synchronize on the class so any thread can use them.
     */
    private static final Map<Account, GraphClient> clients = new HashMap<>();

    private final String clientId;
    private final List<String> scopes;
    private final String accountName;
    private final TokenCache cache;
    private final RemoteConfig config = RemoteConfig.INSTANCE;
    /**
     * Starts as the cached session, which is empty if none was saved, and logout replaces it with
     * a new empty one.
     */
    private AuthResponse session;

    public GraphClient(Context context, String clientId, List<String> scopes, String accountName, TokenCache cache) {
        this.clientId = clientId;
        this.scopes = scopes;
        this.accountName = accountName;
        this.cache = cache;
        this.session = cache.load(accountName);
    }

    public static synchronized GraphClient find(Account account) {
        return clients.get(account);
    }

    public static synchronized void save(Account account, GraphClient client) {
        clients.put(account, client);
    }

    public AuthResponse getSession() {
        return session;
    }

    public AuthResponse getActiveAccount() {
        return session;
    }

    /** Renews the access token with the refresh token, on the calling thread. */
    public void updateAccount(ConnectionListener listener) {
        // Failures are thrown rather than passed to the listener, so callers must catch
        // AuthException. TokenRequest.execute throws the same type for network and server errors.
        if (session.getRefreshToken() == null) {
            throw new AuthException("No refresh token, sign in again");
        }
        // Falls back to the constructor's scopes when the saved session has no scope. For example,
        // an empty saved scope with scopes Files.Read and offline_access sends "Files.Read
        // offline_access".
        String scope = session.getScope() == null || session.getScope().isEmpty()
                ? String.join(" ", scopes) : session.getScope();
        // The update keeps the old refresh token when the answer carries none, and then the whole
        // session is saved.
        session.update(new RefreshTokenRequest(clientId, session.getRefreshToken(), scope, config).execute());
        cache.save(accountName, session);
        if (listener != null) {
            listener.onEvent(ConnectionState.CONNECTED, session, null);
        }
    }

    public void logout(ConnectionListener listener) {
        cache.clear(accountName);
        session = new AuthResponse();
        if (listener != null) {
            listener.onEvent(ConnectionState.NOT_CONNECTED, null, null);
        }
    }

    /** Shows Microsoft's sign-in page; the code it sends back is traded for tokens. */
    public void login(Activity activity, List<String> loginScopes, Object userState, String loginHint,
                      ConnectionListener listener) {
        // A session that can be renewed needs no sign-in: Graph calls renew an expired token.
        if (session.isValid()) {
            listener.onEvent(ConnectionState.CONNECTED, session, userState);
            return;
        }
        String redirectUri = config.getRedirectUri();
        Uri.Builder uri = Uri.parse(config.getAuthorizeUri()).buildUpon()
                .appendQueryParameter("client_id", clientId)
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("redirect_uri", redirectUri)
                .appendQueryParameter("scope", String.join(" ", loginScopes));
        if (loginHint != null) {
            uri.appendQueryParameter("login_hint", loginHint);
        }
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Pages of the sign-in flow load normally. Only the redirect back to the
                // configured URI is intercepted, and returning true stops the WebView from loading
                // it.
                if (!url.startsWith(redirectUri)) {
                    return false;
                }
                // The cancel listener is removed before the dialog closes, so this sign-in reports
                // only the code or error handled below.
                dialog.setOnCancelListener(null);
                dialog.dismiss();
                Uri answer = Uri.parse(url);
                String code = answer.getQueryParameter("code");
                if (code == null) {
                    String error = answer.getQueryParameter("error");
                    // A redirect that carries neither a code nor an error is treated as
                    // access_denied.
                    listener.onError(new AuthException(error == null ? "access_denied" : error,
                            answer.getQueryParameter("error_description"), null), userState);
                } else {
                    // The exchange runs as a task, and the listener hears the outcome later
                    // through the task's AuthListener.
                    requestTokens(code, redirectUri, userState, listener);
                }
                return true;
            }
        });
        // Backing out of the dialog reports NOT_CONNECTED instead of an error.
        dialog.setOnCancelListener(d -> listener.onEvent(ConnectionState.NOT_CONNECTED, null, userState));
        dialog.setContentView(webView);
        webView.loadUrl(uri.build().toString());
        dialog.show();
    }

    private void requestTokens(String code, String redirectUri, Object userState, ConnectionListener listener) {
        TokenRequestTask task = new TokenRequestTask(new TokenRequest(clientId, config) {
            @Override
            public void addParameters(List<NameValue> parameters) {
                parameters.add(new BasicNameValue("code", code));
                parameters.add(new BasicNameValue("redirect_uri", redirectUri));
                parameters.add(new BasicNameValue("grant_type", GrantType.AUTHORIZATION_CODE.toString()));
            }
        });
        task.addListener(new AuthListener() {
            @Override
            public void onSuccess(AuthResult result) {
                // Updates the same object that getSession returns, so anyone holding it sees the
                // new tokens.
                session.update(result);
                cache.save(accountName, session);
                listener.onEvent(ConnectionState.CONNECTED, session, userState);
            }

            @Override
            public void onError(AuthException error) {
                listener.onError(error, userState);
            }
        });
        task.execute();
    }
}
