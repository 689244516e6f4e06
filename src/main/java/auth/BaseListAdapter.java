package auth;

import java.util.ArrayList;

/** The listeners of a token request, told of its answer together. */
public class BaseListAdapter extends ArrayList<AuthListener> {

    public void notifySuccess(AuthResult result) {
        for (AuthListener listener : this) {
            listener.onSuccess(result);
        }
    }

    public void notifyError(AuthException error) {
        for (AuthListener listener : this) {
            listener.onError(error);
        }
    }
}
