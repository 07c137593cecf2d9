/*
 * Drives a GateDetector directly with 160×120 scene frames 33_333_333 ns apart, recording listener
 * events as strings and keeping the last reported mode. After each frame the main looper is idled,
 * so anything queued on it runs before the assertions. arm calibrates and checks that 16 clear
 * frames give exactly one armed event. The tests cover a one-frame flicker, a re-cover before the
 * minimum time, stopping without auto-rearm, waiting for the gate to clear before rearming, and
 * turning the ROI with a rotated image.
 */
package com.brabedor.app

import android.graphics.Rect
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GateDetectorTest {

    private val events = mutableListOf<String>()
    private var mode = GateDetector.Mode.IDLE
    private val detector = GateDetector(object : GateDetector.Listener {
        override fun onStarted(startElapsedMs: Long, startEpochMs: Long) { events += "started" }
        override fun onStopped(durationNs: Long, startEpochMs: Long, frameMs: Double) { events += "stopped $durationNs" }
        override fun onArmed() { events += "armed" }
        override fun onStatus(status: GateDetector.Status) { mode = status.mode }
    })
    private val whole = Rect(0, 0, 160, 120)
    /**
     * Camera timestamp in ns, advanced before each frame, so the first frame is at 33_333_333.
     */
    private var ts = 0L

    /** [n] frames 33 ms apart, with [covered] in another colour. */
    private fun frames(n: Int, covered: Rect? = null, rotation: Int = 0) = repeat(n) {
        ts += 33_333_333
        detector.analyze(SceneFrame(160, 120, rotation, ts, intArrayOf(120, 128, 128), covered))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun arm(rotation: Int = 0) {
        detector.calibrate()
        frames(16, rotation = rotation)
        assertEquals(listOf("armed"), events)
        events.clear()
    }

    /** Covers, clears for [clear] frames, covers again: 2 + [clear] frame intervals. */
    private fun run(clear: Int) {
        frames(2, whole)
        frames(clear)
        frames(2, whole)
    }

    @Test
    fun aOneFrameFlickerDoesNotStartARun() {
        arm()
        // A single covered frame is ignored, while two covered frames in a row start the run.
        frames(1, whole)
        frames(3)
        assertEquals(emptyList<String>(), events)
        frames(2, whole)
        assertEquals(listOf("started"), events)
    }

    @Test
    fun aReCoverBeforeTheMinimumTimeDoesNotStopTheRun() {
        arm()
        // Covers at frames 1 and 8 are only 7 intervals apart, too short to stop. With 30 more
        // clear frames the next cover is at frame 40, 39 intervals after the first.
        run(clear = 5)
        assertEquals(listOf("started"), events)
        frames(30)
        frames(2, whole)
        assertEquals(listOf("started", "stopped ${39 * 33_333_333L}"), events)
    }

    @Test
    fun withoutAutoRearmTheGateStops() {
        detector.autoRearm = false
        arm()
        run(clear = 35)
        // Once stopped without auto-rearm, the second run below produces no events.
        frames(60)
        run(clear = 35)
        assertEquals(listOf("started", "stopped ${37 * 33_333_333L}"), events)
        assertEquals(GateDetector.Mode.STOPPED, mode)
    }

    @Test
    fun autoRearmWaitsForTheGateToStayClear() {
        arm()
        run(clear = 35)
        // Three covered frames after the stop and then 25 clear ones are not enough to rearm; 10
        // more clear frames are.
        frames(3, whole)
        frames(25)
        assertEquals(GateDetector.Mode.WAIT_CLEAR, mode)
        assertEquals(2, events.size)
        frames(10)
        assertEquals("armed", events.last())
        run(clear = 35)
        assertEquals("stopped ${37 * 33_333_333L}", events.last())
    }

    @Test
    fun theRoiIsTurnedWithTheImage() {
        detector.roiCx = 0.25f
        detector.roiCy = 0.25f
        arm(rotation = 90)
        // Unturned, the ROI would lie here.
        frames(3, Rect(28, 18, 52, 42), rotation = 90)
        // Covering where the unturned ROI would lie starts nothing.
        assertEquals(emptyList<String>(), events)
        // Upright (0.25, 0.25) of a 90° image is sensor (0.25, 0.75).
        frames(3, Rect(28, 78, 52, 102), rotation = 90)
        assertEquals(listOf("started"), events)
    }
}
