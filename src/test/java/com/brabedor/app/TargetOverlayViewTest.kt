/*
 * Checks that the overlay fits an image of aspect 0.75 inside the view, centred, and that a touch
 * outside it is clamped to the image's edge.
 */
package com.brabedor.app

import android.graphics.RectF
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TargetOverlayViewTest {

    @Test
    fun theImageIsLetterboxedAndTouchesOutsideItClampToItsEdge() {
        val view = TargetOverlayView(RuntimeEnvironment.getApplication())
        view.imageAspect = 0.75f
        view.layout(0, 0, 1920, 1080)
        // At 1080 high the image is 810 wide, leaving 555 on each side.
        assertEquals(RectF(555f, 0f, 1365f, 1080f), view.contentRect())
        view.layout(0, 0, 1080, 1920)
        // At 1080 wide the image is 1440 high, leaving 240 above and below.
        assertEquals(RectF(0f, 240f, 1080f, 1680f), view.contentRect())

        var moved: List<Float>? = null
        view.onTargetMoved = { cx, cy, px, py -> moved = listOf(cx, cy, px, py) }
        view.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_UP, 270f, 100f, 0))
        // x 270 of 1080 gives 0.25; y 100 lies above the image and clamps to 0. The raw touch
        // point comes back unchanged.
        assertEquals(listOf(0.25f, 0f, 270f, 100f), moved)
    }
}
