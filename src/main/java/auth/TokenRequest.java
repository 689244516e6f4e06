/*
 * Builds and sends one token request. The execute method puts client_id first, lets the subclass
 * add its grant's fields through addParameters, posts them as a form to the token endpoint and
 * parses the answer. It blocks the calling thread and reports failures as AuthException.
 */
package auth;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.util.HttpClient;
import message.BasicNameValue;
import okhttp3.FormBody;
import params.NameValue;

/** A form POST to the token endpoint; subclasses add their grant's parameters. */
public abstract class TokenRequest {
    protected final String clientId;
    protected final RemoteConfig config;

    public TokenRequest(final String clientId, final RemoteConfig config) {
        this.clientId = clientId;
        this.config = config;
    }

    public abstract void addParameters(List<NameValue> parameters);

    public AuthResult execute() {
        List<NameValue> parameters = new ArrayList<>();
        parameters.add(new BasicNameValue("client_id", clientId));
        addParameters(parameters);
        FormBody.Builder form = new FormBody.Builder();
        for (NameValue parameter : parameters) {
            form.add(parameter.getName(), parameter.getValue());
        }
        try {
            // AuthResult.parse throws for error answers, so only I/O failures are wrapped here.
            return AuthResult.parse(HttpClient.INSTANCE.postText(config.getTokenUri(), form.build(), null));
        } catch (IOException e) {
            throw new AuthException("An error occured while communicating with the server during the operation.", e);
        }
    }
}
