package format2;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Text handed to other apps: a Play Store link with referrer parameters, a mail draft, and file
 * names made safe after URL decoding.
 */
public class NameCodec {

    private NameCodec() {
    }

    /** Opens the store page of a package; the web page when no store app is there. */
    public static void openStorePage(Context context, String packageName, String referrerParams) {
        String query = "?id=" + packageName + (referrerParams == null ? "" : referrerParams);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details" + query))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent web = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details" + query))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(web);
            } catch (ActivityNotFoundException ignored) {
            }
        }
    }

    /** Replaces the characters a file name may not hold. */
    public static String normalize(String name) {
        if (name == null) {
            return null;
        }
        return name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    /** Opens a mail app with a draft to the address (the content already tells why). */
    public static void composeMail(Context context, String content, String address, String subject,
                                   boolean sendFailed) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + (address == null ? "" : address)))
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, content);
        try {
            Intent chooser = Intent.createChooser(intent, null);
            if (!(context instanceof android.app.Activity)) {
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
