/*
 * Runs a token request on a background thread and reports its outcome to registered listeners.
 * doInBackground stores either the result or the AuthException, and onPostExecute then sends
 * exactly one success or error callback. Listeners must therefore be added before the task
 * completes.
 */
package auth;

import android.os.AsyncTask;

public class TokenRequestTask extends AsyncTask<Void, Void, Void> {

    private final BaseListAdapter listeners;
    private final TokenRequest request;
    private AuthResult result;
    private AuthException error;

    public TokenRequestTask(final TokenRequest request) {

        if (request == null)
            throw new AssertionError();

        this.listeners = new BaseListAdapter();
        this.request = request;
    }

    public void addListener(final AuthListener listener) {
        listeners.add(listener);
    }

    @Override
    public Void doInBackground(Void... params) {

        try {

            // Only AuthException is caught here; any other runtime exception escapes the
            // background thread.
            result = request.execute();

        } catch (final AuthException exception) {

            error = exception;
        }

        return null;
    }

    @Override
    public void onPostExecute(Void param) {

        super.onPostExecute(param);

        // A non-null result takes priority. If execute returned null without throwing, a generic
        // AuthException is sent instead.
        if (result != null) {

            listeners.notifySuccess(result);

        } else if (error != null) {

            listeners.notifyError(error);

        } else {

            listeners.notifyError(new AuthException("An error occured on the client during the operation."));
        }
    }
}
