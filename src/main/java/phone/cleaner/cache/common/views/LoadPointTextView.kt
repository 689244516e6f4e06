/*
 * Shows a text followed by an animated ellipsis that cycles through three, one and two dots each
 * second. A repeating animator drives updateSpans, which rebuilds the text on every frame from
 * sourceText plus three dots. The hidden dots are painted transparent, so the text width stays the
 * same. startLoading and stopLoading start and cancel that animator.
 */
package phone.cleaner.cache.common.views

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.isVisible

class LoadPointTextView @JvmOverloads constructor(
    context: Context?, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatTextView(
    context!!, attrs, defStyleAttr
) {

    /**
     * Read on every animation frame, so a change shows on the next frame, and the view's own text
     * is overwritten while animating.
     */
    var sourceText: String = ""
    private val points = arrayOf("...", ".", "..")
    private var animator: ValueAnimator? = null

    init {
        if (animator == null) {
            animator = ValueAnimator.ofInt(0, 3).setDuration(1000L).apply {
                repeatCount = ValueAnimator.INFINITE
                repeatMode = ValueAnimator.RESTART
                addUpdateListener {
                    updateSpans(it)
                }
            }
        }
    }

    private fun updateSpans(valueAnimator: ValueAnimator) {
        // The value runs from 0 to 3, and with points.size 3, values 0 and 3 both pick "...", 1
        // picks "." and 2 picks "..".
        val title = valueAnimator.animatedValue as Int
        val span = SpannableString(sourceText + "...")
        val pointLength = points[title % points.size].length
        // The text always ends with three dots; the ones not yet shown are made transparent
        when (pointLength) {
            // Example: sourceText "Scan" gives a 7-character span, and with pointLength 1 the dot
            // at 4 to 5 keeps the text color while 5 to 7 is transparent.
            1, 2 -> {
                val colorSpan1 = ForegroundColorSpan(currentTextColor)
                span.setSpan(
                    colorSpan1, span.length - 3, span.length - 3 + pointLength,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                val colorSpan2 = ForegroundColorSpan(Color.TRANSPARENT)
                span.setSpan(
                    colorSpan2,
                    span.length - 3 + pointLength,
                    span.length,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )
            }
            3 -> {
                val colorSpan1 = ForegroundColorSpan(currentTextColor)
                span.setSpan(
                    colorSpan1, span.length - 3, span.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }
        text = span
    }

    fun startLoading() {
        // Only starts an animator that is not running, so repeated calls do not restart the cycle.
        if (animator?.isRunning == false) {
            animator?.start()
        }
    }

    fun stopLoading() {
        // Hides the view as well as cancelling, so after a later startLoading the view must be
        // made visible again to be seen.
        this.isVisible = false
        animator?.cancel()
    }

}
