/* Stand-in: the mail server that sends the PIN-recovery mail cannot be had here; every send answers "not sent". */
package util;

import android.os.Handler;
import android.os.Looper;

import java.util.Locale;

/**
 * Stand-in for the PIN-recovery mail service. The server that mails a forgotten safe-folder PIN to
 * the saved address is not part of this project, so every request answers "not sent"; the lock
 * screen then offers to write the mail with the user's own mail app.
 */
public final class EmailSender {

    public interface Callback {
        /** Whether the service mailed the PIN. */
        void onSent(boolean successful);

        /** The service refused the address; mailExists tells whether it knows the address at all. */
        void onMismatch(boolean mailExists);
    }

    private EmailSender() {
    }

    public static void sendPin(String email, String pin, Locale locale, Callback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onSent(false));
    }
}
