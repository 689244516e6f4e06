/*
 * Static helpers that start entrance animations. An image grows from half size to full about its
 * center while it fades in, and a plain view only fades in.
 */
package app.media2;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

import androidx.appcompat.widget.AppCompatImageView;

public final class ViewAnimations {
    public static final ViewAnimations INSTANCE = new ViewAnimations();

    private ViewAnimations() {
    }


    public final void animateImage(AppCompatImageView iv) {
        // Passing true makes both child animations share the set's interpolator. The fade ends at
        // 800 ms, while the scaling runs to 1000 ms.
        AnimationSet animationSet = new AnimationSet(true);

        ScaleAnimation scaleAnimation = new ScaleAnimation(
                0.5f, 1.0f, 0.5f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(1000);
        animationSet.addAnimation(scaleAnimation);

        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setDuration(800);
        animationSet.addAnimation(alphaAnimation);
        iv.startAnimation(animationSet);
    }


    public final void animateView(View tv) {
        AnimationSet animationSet = new AnimationSet(true);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        // This fade lasts 1200 ms, longer than the image fade.
        alphaAnimation.setDuration(1200);
        animationSet.addAnimation(alphaAnimation);
        tv.startAnimation(animationSet);
    }
}
