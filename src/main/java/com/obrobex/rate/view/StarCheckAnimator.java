/*
 * Plays a left-to-right check sequence over a list of StarCheckView items, and lets a caller jump
 * straight to a fixed position instead. startSequence resets every view, then runSequenceStep
 * checks one view with animation and posts itself through the handler for the next index every 160
 * ms. Once the index passes the end, animateLastView hooks the last view's end callback. Unless
 * setProgress has interrupted, that callback clears all views and wobbles the last one by
 * rotation. setProgress drops pending steps and any wobble and sets the views without animation;
 * once it stores a non-negative position, startSequence does nothing.
 */
package com.obrobex.rate.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.os.Handler;
import android.os.Message;

import java.util.List;

public class StarCheckAnimator {

    private List<StarCheckView> checkViews;

    private ObjectAnimator bounceAnimator;

    /**
     * Built with no looper argument, so it runs on the looper of the thread that creates this
     * object. Message code 1 carries the next index in arg1, the last index in arg2 and the
     * animate flag in obj.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                runSequenceStep(msg.arg1, msg.arg2, (Boolean) msg.obj);
            }
        }
    };
    /**
     * Stays -1 until setProgress stores a position; startSequence only runs while it is negative.
     */
    private int checkedPosition = -1;
    /**
     * Raised by setProgress and cleared by startSequence; read when the last view's animation ends
     * to decide whether to wobble.
     */
    private boolean interrupted = false;

    public StarCheckAnimator(List<StarCheckView> checkViews) {
        this.checkViews = checkViews;
    }

    /**
     * 设置所有星星为未选中状态！
     */
    private void resetViews() {
        if (checkViews == null) {
            return;
        }

        for (StarCheckView view : checkViews) {
            if (view != null) {
                view.setCheck(false);
            }
        }
    }


    private void animateLastView(final boolean animate) {
        if (checkViews != null && checkViews.size() > 0) {
            final StarCheckView last = checkViews.get(checkViews.size() - 1);
            if (last == null) {
                return;
            }

            // The view reads this listener only when its ripple ends, so setting it 160 ms after
            // that view's animation started still catches the current ripple's end.
            last.setOnAnimationEnd(new StarCheckView.AnimationEndListener() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (animate && !interrupted) {
                        resetViews();
                        // Rotation swings 20, -20, 20, -20 and back to 0 degrees over 2000 ms. The
                        // end listener nulls the field, so setProgress only ends a wobble that is
                        // still running.
                        bounceAnimator = ObjectAnimator.ofFloat(
                                last,
                                "rotation",
                                20, -20, 20, -20, 0);
                        bounceAnimator.setDuration(2000);
                        bounceAnimator.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                bounceAnimator = null;
                            }
                        });
                        bounceAnimator.start();
                    }
                }
            });
        }
    }

    private void runSequenceStep(final int pos, final int endPos, final boolean animate) {
        // An index past endPos, an out-of-range index or a missing list ends the run. With 5 views
        // and endPos 4, the call for index 5 lands here.
        if (endPos < pos || checkViews == null || checkViews.size() <= pos || pos < 0) {
            animateLastView(animate);
            return;
        }
        StarCheckView view = checkViews.get(pos);
        if (view == null) {
            animateLastView(animate);
            return;
        }

        view.setPosition(pos);
        view.updateCheck(true, true);

        Message message = new Message();
        message.what = 1;
        message.arg1 = pos + 1;
        message.arg2 = endPos;
        message.obj = animate;
        // Uses the same message code that setProgress removes.
        handler.sendMessageDelayed(message, 160);
    }

    /**
     * 跳到某个位置
     */
    public boolean setProgress(final int position) {

        // Returns false and leaves the views alone when the position is unchanged.
        if (checkedPosition == position) {
            return false;
        }
        checkedPosition = position;
        // Pending steps are dropped and interrupted is raised before the views change. Cancelling
        // a ripple in updateCheck delivers its end callback, and the last view's listener must
        // already see the flag so it skips the wobble.
        handler.removeMessages(1);
        interrupted = true;
        if (bounceAnimator != null) {
            bounceAnimator.end();
        }
        // Indexes up to and including position are checked: setProgress(2) on 5 views checks 0 to
        // 2 and unchecks 3 and 4, all without animation.
        for (int i = 0; i < checkViews.size(); i++) {
            checkViews.get(i).updateCheck(i <= position, false);
        }

        return true;
    }

    /**
     * 开始序列动画
     */
    public void startSequence() {

        if (checkViews != null && checkedPosition < 0) {
            interrupted = false;
            resetViews();
            runSequenceStep(0, checkViews.size() - 1, true);
        }
    }

    public interface AnimationCallback {

    }

}
