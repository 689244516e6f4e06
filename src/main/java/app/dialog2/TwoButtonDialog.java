/*
 * Shows a centred confirmation dialog with a message, an optional hint, and positive and negative
 * buttons. Button clicks go through onClick to the dialog's own ActionListener, or dismiss the
 * dialog when none is set. The setters null-check their views and return the dialog for chaining.
 */
package app.dialog2;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import app.dialog.SizedDialog;

import app.util.DimenUtils;
import app.util.DlgUtils;

import files.fileexplorer.filemanager.R;

public final class TwoButtonDialog extends SizedDialog implements View.OnClickListener {

    private TextView messageView;
    private TextView positiveButton;
    private TextView negativeButton;
    private TextView hintView;
    /**
     * This is the nested TwoButtonDialog.ActionListener, which has no neutral callback, unlike
     * MultiOptionDialog's.
     */
    private ActionListener listener;

    public TwoButtonDialog(Context context) {
        super(context, -2, R.style.u8);
        setGravity(Gravity.CENTER);
        setHorizontalMargin(DimenUtils.dpToPx(24.0F));

        // Message, buttons and hint are looked up by id; any that are absent stay null, and the
        // setters then skip them.
        View view = LayoutInflater.from(context).inflate(R.layout.c2, null);
        this.setContentView(view);

        this.messageView = (TextView) view.findViewById(files.fileexplorer.filemanager.R.id.message);
        this.positiveButton = (TextView) view.findViewById(R.id.w6);
        TextView button = this.positiveButton;
        if (button != null) {
            button.setOnClickListener(this);
        }
        this.negativeButton = (TextView) view.findViewById(R.id.tp);
        button = this.negativeButton;
        if (button != null) {
            button.setOnClickListener(this);
        }
        this.hintView = (TextView) view.findViewById(R.id.ri);
    }

    /**
     * Sets both labels and also shows the negative button; the positive button keeps whatever
     * visibility the layout gives it.
     */
    public final TwoButtonDialog setButtonTexts(String positiveStr, String negativeStr) {
        TextView button = this.positiveButton;
        if (button != null) {
            button.setText((CharSequence) positiveStr);
        }

        button = this.negativeButton;
        if (button != null) {
            button.setVisibility(View.VISIBLE);
        }

        button = this.negativeButton;
        if (button != null) {
            button.setText((CharSequence) negativeStr);
        }

        return this;
    }

    @Override
    public void onClick(View v) {
        Integer id = v != null ? v.getId() : null;
        // w6 goes to onPositiveClick and tp to onNegativeClick; other ids and a null view are
        // ignored.
        if (id == null || id != R.id.w6) {
            if (id != null && id == R.id.tp) {
                TwoButtonDialog.ActionListener listener = this.listener;
                if (listener != null) {
                    listener.onNegativeClick(this);
                } else {
                    DlgUtils.instance.dismiss(this);
                }
            }
        } else {
            TwoButtonDialog.ActionListener listener = this.listener;
            if (listener != null) {
                listener.onPositiveClick((SizedDialog) this);
            } else {
                DlgUtils.instance.dismiss(this);
            }
        }
    }

    /**
     * Fills in the hint and makes it visible; no method here hides it again.
     */
    public final TwoButtonDialog setHint(String hint) {
        TextView hintText = this.hintView;
        if (hintText != null) {
            hintText.setText((CharSequence) hint);
        }

        View hintContainer = this.hintView;
        if (hintContainer != null) {
            hintContainer.setVisibility(View.VISIBLE);
        }

        return this;
    }

    /**
     * Makes the message visible even when msgStr is null or empty.
     */
    public final TwoButtonDialog setMessage(CharSequence msgStr) {
        View message = this.messageView;
        if (message != null) {
            message.setVisibility(View.VISIBLE);
        }

        TextView messageText = this.messageView;
        if (messageText != null) {
            messageText.setText(msgStr);
        }

        return this;
    }

    public final TwoButtonDialog setListener(TwoButtonDialog.ActionListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Both defaults dismiss, so a subclass that overrides one button still gets dismissal on the
     * other.
     */
    public abstract static class ActionListener {

        public void onNegativeClick(SizedDialog dialog) {
            DlgUtils.instance.dismiss(dialog);
        }

        public void onPositiveClick(SizedDialog dialog) {
            DlgUtils.instance.dismiss(dialog);
        }
    }
}
