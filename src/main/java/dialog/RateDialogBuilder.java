package dialog;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/**
 * Builds the rating dialog's window (RateDialog sets its own view).
 */
public class RateDialogBuilder extends AlertDialog.Builder {
    public RateDialogBuilder(Context context) {
        super(context);
    }
}
