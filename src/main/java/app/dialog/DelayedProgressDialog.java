/*
 * Shows a progress dialog only after a 500 ms delay and, once shown, keeps it on screen for at
 * least 500 ms so it does not flash. scheduleShow posts showTask on a main-looper Handler.
 * hideWhenReady cancels a pending show and then either dismisses at once or posts hideTask for the
 * rest of the minimum time. The pending flags, hideRequested and showTime are shared between these
 * calls and the two posted runnables. show and dismiss act only while the owning Activity is
 * neither finishing nor destroyed.
 */
package app.dialog;

import androidx.appcompat.app.AlertDialog;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import app.util.DlgUtils;

import files.fileexplorer.filemanager.R;

public class DelayedProgressDialog extends AlertDialog {
    private final Runnable hideTask;
    private final Runnable showTask;
    private TextView messageView;
    /**
     * Time of the last delayed show in epoch ms; -1 means not shown since the last scheduleShow or
     * dismissal, which makes hideWhenReady dismiss immediately.
     */
    private long showTime = -1;
    private Handler handler;
    private boolean hidePending = false;
    private boolean showPending = false;
    private boolean hideRequested = false;

    public DelayedProgressDialog(Context context) {
        super(context, R.style.u8);
        hideTask = () -> dismissDelayed();
        showTask = () -> showDelayed();
        initView();
    }

    public DelayedProgressDialog(Context context, int theme) {
        super(context, theme);
        hideTask = () -> dismissDelayed();
        showTask = () -> showDelayed();
        initView();
    }

    private void initView() {
        final View layout = LayoutInflater.from(getContext()).inflate(R.layout.c6, null);
        messageView = layout.findViewById(R.id.wh);

        setView(layout);

        handler = new Handler(Looper.getMainLooper());
    }

    private void dismissDelayed() {
        hidePending = false;
        showTime = -1;
        dismiss();
    }

    private void showDelayed() {
        showPending = false;
        // A hide requested after scheduling but before this runs suppresses the show entirely.
        if (!hideRequested) {
            showTime = System.currentTimeMillis();
            show();
        }
    }

    private void cancelPending() {
        handler.removeCallbacks(hideTask);
        handler.removeCallbacks(showTask);
    }

    @Override
    public void dismiss() {
        Activity activity = DlgUtils.findActivity(getContext());
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed() && isShowing())
            super.dismiss();
    }

    public synchronized void hideWhenReady() {
        hideRequested = true;
        handler.removeCallbacks(showTask);
        showPending = false;

        final long diff = System.currentTimeMillis() - showTime;
        // Example: shown 200 ms ago gives diff 200, so hideTask is posted for 300 ms; a diff of
        // 700 or a showTime of -1 dismisses at once. hidePending keeps repeated calls from posting
        // the task twice.
        if (diff < 500 && showTime != -1) {
            if (!hidePending) {
                handler.postDelayed(hideTask, 500 - diff);
                hidePending = true;
            }
        } else {
            dismiss();
        }
    }

    public DelayedProgressDialog setDimAmount(float amount) {
        Window window = getWindow();
        if (window != null)
            window.setDimAmount(amount);
        return this;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attaching or detaching the window drops any queued show or hide runnable.
        cancelPending();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cancelPending();
    }

    public void setMessageRes(int resId) {
        if (messageView != null) {
            messageView.setText(resId);
        }
    }

    public void setMessage(String message) {
        if (messageView != null) {
            messageView.setText(message);
        }
    }

    public synchronized void scheduleShow() {
        // Clearing showTime and hideRequested starts a fresh cycle, and any hide still queued from
        // the previous cycle is cancelled here.
        showTime = -1;
        hideRequested = false;
        handler.removeCallbacks(hideTask);
        hidePending = false;

        if (!showPending) {
            handler.postDelayed(showTask, 500);
            showPending = true;
        }
    }

    @Override
    public void show() {
        Activity activity = DlgUtils.findActivity(getContext());
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed() && !isShowing()) {
            super.show();
        }
    }
}
