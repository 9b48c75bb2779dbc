/*
 * Watches every touch in dispatchTouchEvent, records the down point and judges the gesture when
 * the finger is released. The event is always passed on afterwards, so the layout itself never
 * consumes a touch.
 */
package org.amnezia.awg.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import kotlin.math.abs

/** Reports a mostly horizontal swipe of at least 80 dp; touches still reach the children. */
class HorizontalSwipeLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {
    enum class SwipeDirection { LEFT, RIGHT }

    private var onSwipe: ((SwipeDirection) -> Unit)? = null
    private val minDistance = 80 * resources.displayMetrics.density
    private var downX = 0f
    private var downY = 0f

    fun setOnSwipe(listener: (SwipeDirection) -> Unit) {
        onSwipe = listener
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> { downX = ev.x; downY = ev.y }
            MotionEvent.ACTION_UP -> {
                val dx = ev.x - downX
                // Horizontal travel must be more than twice the vertical travel. At density 2 the
                // minimum is 160 px: dx = -200 with dy = 90 fires LEFT, but dy = 110 fires
                // nothing.
                if (abs(dx) >= minDistance && abs(dx) > 2 * abs(ev.y - downY)) {
                    onSwipe?.invoke(if (dx < 0) SwipeDirection.LEFT else SwipeDirection.RIGHT)
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }
}
