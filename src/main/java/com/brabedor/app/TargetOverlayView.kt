/*
 * Draws a square target with a crosshair over the part of the view that shows image content, and
 * dims the rest of that area. The target centre is kept as cx/cy fractions of the content
 * rectangle, which contentRect derives from the view size and imageAspect. The size, imageAspect
 * and color setters request a redraw, but cx and cy have no setter. Touch down, move and up all
 * reposition the target. Only the release reports the final position through onTargetMoved.
 */
package com.brabedor.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.min

/** Draws the draggable target box on top of the camera preview. */
class TargetOverlayView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    // Both in 0..1 coordinates of the actual (cropped/fitted) image area.
    var cx = 0.5f
    /**
     * Assigning cx or cy from outside does not invalidate, so the caller must request a redraw.
     * The drawn box may sit off these values because targetRect clamps it inside the content.
     */
    var cy = 0.5f
    /** Box size as a fraction of the smaller dimension of the image area. */
    var size = 0.15f
        set(value) { field = value; invalidate() }

    /**
     * Invalidates only when the value actually changes, so repeated identical assignments cost no
     * redraw.
     */
    var imageAspect = 3f / 4f   // width/height of the image
        set(value) { if (field != value) { field = value; invalidate() } }

    var color: Int = Color.LTGRAY
        set(value) { if (field != value) { field = value; invalidate() } }

    /**
     * Receives the normalized cx and cy first, then the raw touch x and y in view pixels.
     */
    var onTargetMoved: ((Float, Float, px: Float, py: Float) -> Unit)? = null

    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 6f
    }
    private val thin = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 2f
    }
    /**
     * Translucent black used to paint the four bands around the box.
     */
    private val dim = Paint().apply { color = Color.argb(90, 0, 0, 0) }

    /** Rect (in view pixels) of the region actually showing image content. */
    fun contentRect(): RectF {
        val vw = width.toFloat(); val vh = height.toFloat()
        // Before layout the size is zero. The empty rect makes onDraw and onTouchEvent do nothing.
        if (vw <= 0 || vh <= 0) return RectF()
        val viewAspect = vw / vh
        // Example: a 1080×1920 view has aspect 0.5625. With imageAspect 0.75 the else branch runs,
        // so h is 1440 and the rect is (0, 240, 1080, 1680).
        return if (viewAspect > imageAspect) {
            // view wider than image -> letterboxed horizontally
            val w = vh * imageAspect
            RectF((vw - w) / 2, 0f, (vw + w) / 2, vh)
        } else {
            val h = vw / imageAspect
            RectF(0f, (vh - h) / 2, vw, (vh + h) / 2)
        }
    }

    private fun targetRect(r: RectF): RectF {
        val s = size * min(r.width(), r.height())
        // The centre is clamped so the whole box stays inside the content. With content 1080×1440
        // and size 0.15, the side s is 162, so cx = 0 puts x at left + 81.
        val x = (r.left + cx * r.width()).coerceIn(r.left + s / 2, r.right - s / 2)
        val y = (r.top + cy * r.height()).coerceIn(r.top + s / 2, r.bottom - s / 2)
        return RectF(x - s / 2, y - s / 2, x + s / 2, y + s / 2)
    }

    override fun onDraw(canvas: Canvas) {
        val content = contentRect()
        if (content.isEmpty) return
        val box = targetRect(content)

        // dim everything outside the target
        canvas.drawRect(content.left, content.top, content.right, box.top, dim)
        canvas.drawRect(content.left, box.bottom, content.right, content.bottom, dim)
        canvas.drawRect(content.left, box.top, box.left, box.bottom, dim)
        canvas.drawRect(box.right, box.top, content.right, box.bottom, dim)

        stroke.color = color
        thin.color = color
        canvas.drawRect(box, stroke)
        // crosshair
        val ccx = box.centerX(); val ccy = box.centerY()
        // Each arm runs from the box edge out to 0.8 box widths from the centre, which is 0.3
        // widths beyond the edge.
        val arm = box.width() * 0.8f
        canvas.drawLine(ccx - arm, ccy, ccx - box.width() / 2, ccy, thin)
        canvas.drawLine(ccx + box.width() / 2, ccy, ccx + arm, ccy, thin)
        canvas.drawLine(ccx, ccy - arm, ccx, ccy - box.height() / 2, thin)
        canvas.drawLine(ccx, ccy + box.height() / 2, ccx, ccy + arm, thin)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        val content = contentRect()
        if (content.isEmpty) return false
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                // Converts the touch point to content fractions, clamped so a drag outside the
                // image pins the target to its edge.
                cx = ((e.x - content.left) / content.width()).coerceIn(0f, 1f)
                cy = ((e.y - content.top) / content.height()).coerceIn(0f, 1f)
                invalidate()
                // Listeners hear nothing during a drag, only the final position on release.
                if (e.actionMasked == MotionEvent.ACTION_UP)
                    onTargetMoved?.invoke(cx, cy, e.x, e.y)
                return true
            }
        }
        // Other actions, such as cancel, leave cx and cy unchanged.
        return super.onTouchEvent(e)
    }
}
