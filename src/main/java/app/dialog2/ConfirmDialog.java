/*
 * Shows a bottom-anchored confirmation dialog whose message, image and button label depend on two
 * flags, and runs a caller-supplied action when its button is tapped. The constructor builds the
 * whole view, and the click handler first dismisses the dialog and then invokes the action.
 */
package app.dialog2;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import app.dialog.SizedDialog;
import app.util.DlgUtils;
import app.util.ThemeManager;

import kotlin.text.StringsKt;

import files.fileexplorer.filemanager.R;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

public final class ConfirmDialog extends SizedDialog {

    public ConfirmDialog(Context context, boolean altStyle, boolean plainMessage, Function0<Unit> callback) {
        super(context, -2);
        setGravity(Gravity.BOTTOM);
        // Touches outside the dialog do not close it, so the button is the normal way through to
        // the action.
        setCanceledOnTouchOutside(false);

        View inflate = LayoutInflater.from(context).inflate(R.layout.c5, null);
        setContentView(inflate);

        if (plainMessage) {
            ((TextView) inflate.findViewById(R.id.vh)).setText(context.getString(R.string.ba, context.getString(R.string.ch)));
        } else {
            String highlight = context.getString(R.string.b8);
            String string = context.getString(R.string.ut, highlight);
            // Show the inserted text in bold and in the theme's accent color
            SpannableString spannableString = new SpannableString(string);
            // start is the first position of the inserted text within the formatted message, and
            // both spans cover exactly its characters. For example, a 6-character insert found at
            // index 12 is styled from 12 to 18, with the end exclusive.
            int start = StringsKt.indexOf(string, highlight, 0, false);
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ThemeManager.getThemeColor(R.attr.ht));
            int length = highlight.length() + start;
            spannableString.setSpan(new StyleSpan(1), start, length, 17);
            spannableString.setSpan(foregroundColorSpan, start, length, 17);
            ((TextView) inflate.findViewById(R.id.vh)).setText(spannableString);
        }

        ((ImageView) inflate.findViewById(R.id.nh)).setImageResource(altStyle ? R.mipmap.at : R.mipmap.au);

        MaterialButton materialButton = (MaterialButton) inflate.findViewById(R.id.ui);
        // The alternate button label is used only when altStyle is set and the highlighted message
        // is shown. Every other combination keeps the layout's own label.
        if (altStyle && !plainMessage) {
            materialButton.setText(R.string.b_);
        }
        materialButton.setOnClickListener(view -> onConfirmClicked(this, callback, view));
    }

    /**
     * Because dismissal comes first, the action runs after the dialog has already been closed.
     */
    private static void onConfirmClicked(ConfirmDialog confirmDialog, Function0<Unit> action, View view) {
        DlgUtils.instance.dismiss(confirmDialog);
        action.invoke();
    }
}
