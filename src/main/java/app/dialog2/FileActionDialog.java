/*
 * Shows a centered dialog about a named file with three buttons and an optional checkbox, and
 * reports the pressed button to an ActionListener. The checkbox state is kept in a field and
 * passed along with each callback. Each handled button press notifies the listener first, if one
 * is set, and then dismisses the dialog. setListener, setTitle and hideOptionButton adjust the
 * dialog after construction.
 */
package app.dialog2;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.dialog.CoroutineDialog;
import app.util.DimenUtils;
import app.util.DlgUtils;

import files.fileexplorer.filemanager.R;

public final class FileActionDialog extends CoroutineDialog implements View.OnClickListener {
    private final String fileName;
    private ActionListener listener;
    private TextView titleView;
    private View optionButton;
    /**
     * Holds the last checkbox state. It stays false when the checkbox is hidden, because no change
     * listener is attached in that case.
     */
    private boolean checked;

    public FileActionDialog(Context context, String fileName, boolean showCheckbox) {
        super(context, -1, R.style.u8);
        this.fileName = fileName;
        setGravity(Gravity.CENTER);
        setCanceledOnTouchOutside(false);
        // With both cancel settings off, neither the back key nor an outside touch closes the
        // dialog, so the buttons are what close it.
        setCancelable(false);
        setHorizontalMargin(DimenUtils.dpToPx(24.0f));

        View inflate = LayoutInflater.from(context).inflate(R.layout.c7, null);
        setContentView(inflate);

        titleView = (TextView) inflate.findViewById(files.fileexplorer.filemanager.R.id.title);
        ((TextView) inflate.findViewById(R.id.uu)).setText(context.getString(R.string.hq, fileName));

        inflate.findViewById(R.id.a0m).setOnClickListener(this);
        optionButton = inflate.findViewById(R.id.p7);
        // The option button may be absent from the layout, so it is wired only when found;
        // hideOptionButton repeats the same null check.
        if (optionButton != null) {
            optionButton.setOnClickListener(this);
        }
        inflate.findViewById(R.id.y6).setOnClickListener(this);

        CheckBox checkBox = (CheckBox) inflate.findViewById(files.fileexplorer.filemanager.R.id.checkbox);
        if (showCheckbox) {
            checkBox.setOnCheckedChangeListener((compoundButton, isChecked) -> onCheckChanged(this, compoundButton, isChecked));
        } else {
            checkBox.setVisibility(View.GONE);
        }
    }

    private static void onCheckChanged(FileActionDialog fileActionDialog, CompoundButton compoundButton, boolean isChecked) {
        fileActionDialog.checked = isChecked;
    }

    @Override
    public void onClick(View view) {
        Integer valueOf = view != null ? view.getId() : null;

        // Each of the three ids maps to one listener method: a0m to onConfirmed, p7 to
        // onOptionSelected and y6 to onDismissed. A null view or any other id returns without
        // notifying or dismissing.
        if (valueOf == null || valueOf.intValue() != R.id.a0m) {
            if (valueOf == null || valueOf.intValue() != R.id.p7) {
                if (valueOf != null && valueOf.intValue() == R.id.y6) {
                    ActionListener dismissed = this.listener;
                    if (dismissed != null) {
                        dismissed.onDismissed(this.checked);
                    }
                    DlgUtils.dismissSafely(this);
                    return;
                }
                return;
            }
            ActionListener option = this.listener;
            if (option != null) {
                option.onOptionSelected(this.checked);
            }
            DlgUtils.dismissSafely(this);
            return;
        }
        ActionListener confirmed = this.listener;
        if (confirmed != null) {
            confirmed.onConfirmed(this.checked);
        }
        DlgUtils.dismissSafely(this);
    }

    /**
     * The listener may be null or never set; clicks then still dismiss the dialog, just without a
     * callback.
     */
    public final void setListener(ActionListener actionListener) {
        this.listener = actionListener;
    }

    public final void hideOptionButton() {
        if (this.optionButton != null) {
            this.optionButton.setVisibility(View.GONE);
        }
    }

    public final void setTitle(String titleStr) {
        if (this.titleView != null) {
            this.titleView.setText(titleStr);
        }
    }

    /**
     * Each method receives the checkbox state as it was at the click that closed the dialog.
     */
    public interface ActionListener {
        void onOptionSelected(boolean checked);

        void onConfirmed(boolean checked);

        void onDismissed(boolean checked);
    }
}
