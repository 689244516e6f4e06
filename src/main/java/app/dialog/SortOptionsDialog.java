/*
 * Builds a sort dialog from a custom layout and shows it from inside the constructor, so every
 * instance is displayed as soon as it is created. The SortListener supplies the starting primary
 * sort, secondary sort and folder checkbox state, and receives the chosen values when the positive
 * button is pressed. A change listener on the primary radio group relabels two radio buttons and
 * re-selects the secondary sort. The static accessor methods give the anonymous button listener
 * access to private fields.
 */
package app.dialog;

import androidx.arch.core.util.Function;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import app.util.DlgUtils;
import app.util.SortHelper;

import analytics2.Analytics;

import app.dialog2.MultiOptionDialog;

import files.fileexplorer.filemanager.R;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class SortOptionsDialog {
    private final SortListener listener;
    private CheckBox checkBox;
    private Boolean initialChecked;
    private Dialog dialog;
    private Function<Integer, Boolean> validator;
    private final boolean compactMode;
    private final boolean hideCheckBox;

    public SortOptionsDialog(Context context, SortListener listener) {
        // Mask 8 forces hideCheckBox to false, so this form always shows the checkbox; compactMode
        // is false either way.
        this(context, listener, false, false, 8, null);
    }

    public SortOptionsDialog(Context context, SortListener listener, boolean compactMode, boolean hideCheckBox) {
        this.listener = listener;
        this.compactMode = compactMode;
        this.hideCheckBox = hideCheckBox;
        this.buildDialog(context);
    }

    // Default-argument constructor: mask bits 4 and 8 reset the flags to false
    public SortOptionsDialog(Context context, SortListener listener, boolean compactMode, boolean hideCheckBox, int mask, DefaultConstructorMarker marker) {
        this(context, listener, (mask & 4) != 0 ? false : compactMode, (mask & 8) != 0 ? false : hideCheckBox);
    }

    public static final CheckBox getCheckBox$p(SortOptionsDialog $this) {
        return $this.checkBox;
    }

    public static final SortListener getListener$p(SortOptionsDialog $this) {
        return $this.listener;
    }

    public static final Boolean getInitialChecked$p(SortOptionsDialog $this) {
        return $this.initialChecked;
    }

    private void buildDialog(Context mContext) {
        MultiOptionDialog mainDlg;
        View sortView = LayoutInflater.from(mContext).inflate(R.layout.c_, null, false);
        final RadioGroup sortGroup = sortView.findViewById(R.id.a0y);
        final RadioGroup subGroup = sortView.findViewById(R.id.a13);
        final RadioButton sortBtn1 = sortView.findViewById(R.id.a0z);
        final RadioButton sortBtn2 = sortView.findViewById(R.id.a11);
        // Hides the view with id a15, which the primary group's listener also handles as a checked
        // option.
        if (this.compactMode)
            sortView.findViewById(R.id.a15).setVisibility(View.GONE);
        // When the checkbox is hidden, checkBox and initialChecked stay null, so the positive
        // handler skips analytics and reports the folder option as true.
        if (!this.hideCheckBox) {
            this.checkBox = sortView.findViewById(R.id.e0);
            CompoundButton box = this.checkBox;
            if (box != null) {
                box.setVisibility(View.VISIBLE);
            }

            box = this.checkBox;
            if (box != null) {
                box.setChecked(this.listener.isFoldersChecked());
            }

            // Kept separately so the positive handler can tell whether the user changed the
            // checkbox.
            this.initialChecked = this.listener.isFoldersChecked();
        }

        mainDlg = (new MultiOptionDialog(mContext)).setTitleRes(R.string.t8)
                .setCustomView(sortView);

        this.dialog = mainDlg.setPositiveNegativeButtons(mContext.getString(R.string.o8), mContext.getString(R.string.d1))
                .setListener(new MultiOptionDialog.ActionListener() {
                    @Override
                    public void onPositiveClick(SizedDialog dialog) {
                        Boolean oldValue = SortOptionsDialog.getInitialChecked$p(SortOptionsDialog.this);
                        // Analytics fire only when the checkbox state differs from the value read
                        // at build time.
                        if (oldValue != null) {
                            boolean val = oldValue;
                            CompoundButton box = SortOptionsDialog.getCheckBox$p(SortOptionsDialog.this);
                            boolean newVal = box != null ? box.isChecked() : true;
                            if (val != newVal) {
                                Analytics.trackEvent("Sortby", newVal ? "AllFolders" : "CurrentPage");
                            }
                        }

                        SortListener sortListener = SortOptionsDialog.getListener$p(SortOptionsDialog.this);
                        // Both groups' checked ids are converted back to sort codes through
                        // SortHelper before being passed to the listener.
                        int sortType = SortHelper.fromSortMenuId(sortGroup.getCheckedRadioButtonId());
                        int sortType2 = SortHelper.fromSortMenuId(subGroup.getCheckedRadioButtonId());
                        CompoundButton box = SortOptionsDialog.getCheckBox$p(SortOptionsDialog.this);
                        boolean folderChecked = box != null ? box.isChecked() : true;
                        sortListener.onConfirmed(sortType, sortType2, folderChecked);
                        super.onPositiveClick(dialog);
                    }
                });

        final SortOptionsDialog self  = this;
        // Relabels sortBtn1 and sortBtn2 to suit the chosen primary sort; ids not listed leave the
        // labels unchanged.
        sortGroup.setOnCheckedChangeListener((group, checkedId) -> {
                    switch (checkedId) {
                        case R.id.a12, R.id.a15:
                            sortBtn1.setText(R.string.ta);
                            sortBtn2.setText(R.string.tb);
                            break;
                        case R.id.a14:
                            sortBtn1.setText(R.string.tc);
                            sortBtn2.setText(R.string.td);
                            break;
                        case R.id.a10:
                            sortBtn1.setText(R.string.t9);
                            sortBtn2.setText(R.string.t_);
                            break;
                    }
                    int subSort;
                    subSort = self .listener.getSortType();
                    // Whenever the primary choice changes, the secondary group is reset to the
                    // listener's stored type; a getSortType() of -1 falls back to 4, so
                    // SortHelper.getSortMenuId(4) is checked.
                    if (subSort == -1) {
                        subSort = 4;
                    }
                    subGroup.check(SortHelper.getSortMenuId(subSort));

                    // setValidator can only be called after the constructor returns, so the
                    // initial check below runs with no validator.
                    if (self .validator != null) {
                        Boolean cancel = self .validator.apply(checkedId);
                    }
                }
        );

        // The change listener is registered first so this initial check can also apply the
        // matching labels; the secondary group is then checked directly from getSortType() without
        // the -1 fallback.
        int startCheckedId = SortHelper.getSortMenuId(this.listener.getIndex());
        sortGroup.check(startCheckedId);
        subGroup.check(SortHelper.getSortMenuId(this.listener.getSortType()));
        DlgUtils.instance.show(this.dialog);
    }

    public final void setValidator(Function<Integer, Boolean> validator) {
        this.validator = validator;
    }

    public interface SortListener {
        int getIndex();

        boolean isFoldersChecked();

        int getSortType();

        void onConfirmed(int index, int sortType, boolean applyAllFolders);
    }
}
