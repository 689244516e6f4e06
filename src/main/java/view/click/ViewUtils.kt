/*
 * Debounces clicks by storing each view's delay and last click time in view tags, so no wrapper
 * object is needed. clickWithTrigger stores the delay, then installs a listener that runs block
 * only when isTriggerReady passes.
 */
package view.click

import android.view.View

/**
 * The timestamp updates even on rejected taps. Example with a 600 ms delay and taps at 0, 400 and
 * 900: the tap at 0 passes against the default −601, while 400 and 900 are rejected.
 */
private fun <T : View> T.isTriggerReady(): Boolean {
    val currentTimeMillis = System.currentTimeMillis()
    // 判断间隔是否大于 delay
    val isReady = currentTimeMillis - getLastClickTime() >= getTriggerDelay()
    // 更新上次点击时间
    setLastClickTime(currentTimeMillis)
    return isReady
}

fun <T : View> T.clickWithTrigger(time: Long = 600, block: (T) -> Unit) {
    // 设置触发延迟
    setTriggerDelay(time)
    setOnClickListener {
        // 在执行点击事件前检查是否准备好
        if (this.isTriggerReady()) {
            block(it as T)
        }
    }
}

/**
 * 获取触发延迟
 */
private fun <T : View> T.getTriggerDelay(): Long = if (getTag(1123461123) != null) getTag(1123461123) as Long else 600L//默认延迟 0.6秒

/**
 * 获取上次点击时间
 */
private fun <T : View> T.getLastClickTime(): Long = if (getTag(1123460103) != null) getTag(1123460103) as Long else -601L

/**
 * 设置触发延迟
 */
private fun <T : View> T.setTriggerDelay(time: Long) {
    setTag(1123461123, time)
}

/**
 * 设置上次点击时间
 */
private fun <T : View> T.setLastClickTime(time: Long) {
    setTag(1123460103, time)
}
