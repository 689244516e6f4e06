/*
 * Bottom sheet dialog that, once created, applies an optional fixed window height and peek height
 * and dismisses itself when the sheet is swiped hidden. The sheet's BottomSheetBehavior is looked
 * up from the window and cached for these steps.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import files.fileexplorer.filemanager.R;

public class ExpandableSheetDialog extends BottomSheetDialog {
    private int peekHeight;
    private int height;
    private Window window;
    private BottomSheetBehavior behavior;
    private boolean created;

    public ExpandableSheetDialog(Context context) {
        super(context);
        this.window = getWindow();
    }

    public ExpandableSheetDialog(Context context, int peekHeight, int height) {
        this(context);
        this.peekHeight = peekHeight;
        this.height = height;
    }

    /**
     * Returns null until the dialog's content holds the sheet view, so callers must check before
     * using behavior.
     */
    private BottomSheetBehavior findBehavior() {
        if (behavior != null)
            return behavior;
        View view = window.findViewById(com.google.android.material.R.id.design_bottom_sheet);
        if (view == null)
            return null;
        return this.behavior = BottomSheetBehavior.from(view);
    }

    private final BottomSheetBehavior.BottomSheetCallback sheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
        }

        @Override
        public void onStateChanged(View view, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss();
                // Resetting to collapsed after dismiss means the next show does not start in the
                // hidden state.
                BottomSheetBehavior.from(view).setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        }
    };

    private void attachCallback() {
        if (findBehavior() != null) {
            behavior.setBottomSheetCallback(sheetCallback);
        }
    }

    private void applySize() {
        if (height <= 0)
            return;
        // -1 is MATCH_PARENT, so the sheet spans the full width with the given height, pinned to
        // the bottom.
        window.setLayout(-1, height);
        window.setGravity(Gravity.BOTTOM);
    }

    private void applyPeekHeight() {
        if (peekHeight <= 0)
            return;
        if (findBehavior() != null) {
            behavior.setPeekHeight(peekHeight);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        created = true;

        // Runs after super.onCreate so the sheet view exists for findBehavior; the zero sizes left
        // by the one-argument constructor keep the defaults.
        applyPeekHeight();
        applySize();
        attachCallback();
    }
}
