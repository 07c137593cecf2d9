// Stand-in for the frames a camera delivers, since no camera device can be had here: an
// androidx.camera.core.ImageProxy in YUV_420_888 made from a described scene. The scene is a
// background colour and an optional covered rectangle (sensor pixels) in another colour, each as
// Y, U, V; the frame carries its size, rotation and camera timestamp.
package com.brabedor.app

import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.Image
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import java.nio.ByteBuffer

class SceneFrame(
    private val width: Int,
    private val height: Int,
    private val rotation: Int,
    private val timestampNs: Long,
    background: IntArray,
    covered: Rect? = null,
    cover: IntArray = intArrayOf(20, 150, 110)
) : ImageProxy {

    private class Plane(private val buffer: ByteBuffer, private val rowStride: Int) : ImageProxy.PlaneProxy {
        override fun getRowStride() = rowStride
        override fun getPixelStride() = 1
        override fun getBuffer() = buffer
    }

    // Chroma has half the resolution in both axes.
    private val planes = Array<ImageProxy.PlaneProxy>(3) { k ->
        val step = if (k == 0) 1 else 2
        val w = width / step
        val h = height / step
        val buffer = ByteBuffer.allocate(w * h)
        for (y in 0 until h) for (x in 0 until w) {
            val inCover = covered?.contains(x * step, y * step) == true
            buffer.put(y * w + x, (if (inCover) cover[k] else background[k]).toByte())
        }
        Plane(buffer, w)
    }

    private val info = object : ImageInfo {
        override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
        override fun getTimestamp() = timestampNs
        override fun getRotationDegrees() = rotation
        override fun populateExifData(exifBuilder: ExifData.Builder) {}
    }

    override fun close() {}
    override fun getCropRect() = Rect(0, 0, width, height)
    override fun setCropRect(rect: Rect?) {}
    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getHeight() = height
    override fun getWidth() = width
    override fun getPlanes() = planes
    override fun getImageInfo() = info
    override fun getImage(): Image? = null
}
