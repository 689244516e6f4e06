/*
 * Sizes a dialog's window against the screen. onStart sets the width to the screen width minus
 * both horizontal margins, the height to contentHeight when positive or wrap content otherwise,
 * and the gravity to the set value or the bottom. setContentView wraps the content in a
 * DialogFrame that caps the height on every layout and dismisses the dialog on configuration
 * changes. The setters take effect only at the next onStart or layout.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import app.util.DimenUtils;

import files.fileexplorer.filemanager.R;

public class SizedDialog extends Dialog {

	private final int contentHeight;
	/**
	 * -1 means unset, which onStart turns into bottom gravity.
	 */
	private int gravity = -1;
	private int horizontalMargin, verticalMargin;

	public SizedDialog(Context context) {
		// MATCH_PARENT is not positive, so the window wraps its content while the content view
		// fills the frame.
		this(context, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	public SizedDialog(Context context, int contentHeight) {
		this(context, contentHeight, R.style.u_);
	}

	public SizedDialog(Context context, int contentHeight, int theme) {
		super(context, theme);

		this.contentHeight = contentHeight;

		setCanceledOnTouchOutside(true);
	}

	// Caps the window height so the dialog keeps its vertical margin on screen.
	private void limitHeight(View view,
							 int left,
							 int top,
							 int right,
							 int bottom,
							 int oldLeft,
							 int oldTop,
							 int oldRight,
							 int oldBottom) {
		final WindowManager.LayoutParams p = getWindow().getAttributes();

		final int maxHeight = DimenUtils.getScreenHeight(getContext()) - verticalMargin * 2;

		// Example: a 2000 px screen with verticalMargin 100 gives maxHeight 1800, so a 1900 px
		// layout is cut to 1800. The height is only ever lowered here.
		if (bottom - top > maxHeight) {
			p.height = maxHeight;
			getWindow().setAttributes(p);
		}
	}

	public void setGravity(int gravity) {
		this.gravity = gravity;
	}

	public void setHorizontalMargin(int horizontalMargin) {
		this.horizontalMargin = horizontalMargin;
	}

	public void setVerticalMargin(int verticalMargin) {
		this.verticalMargin = verticalMargin;
	}

	@Override
	protected void onStart() {
		super.onStart();

		WindowManager.LayoutParams p = getWindow().getAttributes();

		p.width = DimenUtils.getScreenWidth(getContext()) - horizontalMargin * 2;
		if (contentHeight > 0) {
			p.height = contentHeight;
		} else {
			p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		}

		if (gravity != -1) {
			p.gravity = gravity;
		} else {
			p.gravity = Gravity.BOTTOM;
		}

		getWindow().setAttributes(p);
	}

	@Override
	public void setContentView(View view) {
		final DialogFrame container = new DialogFrame(getContext());

		// The child gets contentHeight exactly as given, so a fixed 600 px matches the window
		// height set in onStart.
		container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, contentHeight));

		container.setDialog(this);

		container.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> limitHeight(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));

		super.setContentView(container);
	}

	private static class DialogFrame extends FrameLayout {

		private SizedDialog dialog;

		public DialogFrame(Context context) {
			super(context);
		}

		public void setDialog(SizedDialog dialog) {
			this.dialog = dialog;
		}

		// The dialog is closed whenever the configuration changes.
		@Override
		protected void onConfigurationChanged(Configuration newConfig) {
			super.onConfigurationChanged(newConfig);

			if (dialog != null) {
				dialog.dismiss();
			}
		}
	}
}
