/*
 * Animates a trailing "loading" ellipsis after a caller-supplied text by cycling one, two and
 * three visible dots once per second. An infinitely repeating integer animator rebuilds the
 * displayed text on every frame from sourceText plus three dots, colouring the dots that should be
 * hidden transparent. startDots runs the animation and stopDots cancels it and hides the view.
 */
package phone.cleaner.cache.task.views

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

class LoadPointTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : androidx.appcompat.widget.AppCompatTextView(context, attrs, defStyleAttr) {

    /**
     * Indexed by the animated value modulo 3, so value 0 or 3 gives three dots, 1 gives one and 2
     * gives two.
     */
    private val dotFrames = arrayOf("...", ".", "..")
    /**
     * Read on every frame, so a new value shows up on the next update without restarting the
     * animation.
     */
    var sourceText = ""

    private var animator: ValueAnimator? = null

    init {
        if (animator == null) {
            // Produces integers 0 through 3 over each one-second cycle.
            val animator = ValueAnimator.ofInt(0, 3).setDuration(1000)
            animator.repeatCount=ValueAnimator.INFINITE
            animator.repeatMode=ValueAnimator.RESTART
            // Always appends three dots and hides the trailing ones with a transparent span
            animator.addUpdateListener { valueAnimator ->
                val index = valueAnimator.animatedValue as Int
                val spannableString = SpannableString(sourceText + "...")
                val dotFrame = dotFrames[index % dotFrames.size]
                val length = dotFrame.length

                when (length) {
                    // Hidden dots stay in the text as transparent characters, so the width stays
                    // fixed while the dots change; for length 1 on "Wait", "W" is shown at indices
                    // 4–5 and indices 5–7 are transparent.
                    1, 2 -> {
                        spannableString.setSpan(
                            ForegroundColorSpan(currentTextColor),
                            spannableString.length - 3,
                            spannableString.length - 3 + length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        spannableString.setSpan(
                            ForegroundColorSpan(Color.TRANSPARENT),
                            spannableString.length - 3 + length,
                            spannableString.length,
                            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                        )
                    }

                    3 -> {
                        spannableString.setSpan(
                            ForegroundColorSpan(currentTextColor),
                            spannableString.length - 3,
                            spannableString.length,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                }

                text = spannableString
            }
            this.animator = animator
        }
    }

    /**
     * Skips start while running, so repeated calls don't reset the cycle; it does not undo the
     * GONE visibility set by stopDots.
     */
    fun startDots() {
        this.animator?.let {
            if (!it.isRunning) {
                it.start()
            }
        }
    }

    fun stopDots() {
        visibility = GONE
        if (animator != null) {
            animator!!.cancel()
        }
    }
}
