/*
 * Runs MainActivity under Robolectric and feeds its own detector, read by reflection, 160×120
 * scene frames. After each frame the main looper is advanced 33 ms, so queued callbacks and the
 * timer ticker run much as they would on a device. The tests cover the camera permission, a
 * failing camera bind, arming and disarming, timing and saving a run, the status display, dragging
 * the target, the settings and opening the report.
 */
package com.brabedor.app

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.Button
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.concurrent.ExecutorService

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    /**
     * Frame timestamps in ns, starting at 5 s and rising by 33_333_333 per frame.
     */
    private var ts = 5_000_000_000L

    private fun start(grant: Boolean = true): MainActivity {
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Idling runs the camera provider's listener, which is queued on the main executor.
        return controller.setup().get().also { shadowOf(Looper.getMainLooper()).idle() }
    }

    /**
     * Reads a private field by reflection; the !! fails the test if the field is null.
     */
    private fun MainActivity.field(name: String): Any =
        MainActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this)!!

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Hands the activity's detector [n] frames 33 ms apart, the whole scene covered or clear. */
    private fun MainActivity.frames(n: Int, covered: Boolean) = repeat(n) {
        ts += 33_333_333
        val cover = if (covered) Rect(0, 0, 160, 120) else null
        (field("detector") as GateDetector).analyze(SceneFrame(160, 120, 0, ts, GREY, cover))
        // A 33 ms step lets the ticker's 30 ms repost fire about once per frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33))
    }

    private fun MainActivity.arm() {
        // The click calibrates, and 16 clear frames are enough to reach ARMED.
        findViewById<Button>(R.id.armButton).performClick()
        frames(16, covered = false)
    }

    @Test
    fun startAsksForTheCameraAndShowsWhyItCannotRun() {
        val refused = start(grant = false)
        assertEquals(Manifest.permission.CAMERA,
            shadowOf(refused).lastRequestedPermission.requestedPermissions.single())
        // The result callback is called directly with a refusal.
        refused.onRequestPermissionsResult(1, arrayOf(Manifest.permission.CAMERA),
            intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(app.getString(R.string.need_camera), refused.text(R.id.statusText))

        val granted = Robolectric.buildActivity(MainActivity::class.java)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val main = granted.setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // Robolectric has no camera, so binding fails.
        assertEquals(app.getString(R.string.camera_error), main.text(R.id.statusText))
        // Destroying the activity runs onDestroy, which shuts down the executor.
        granted.destroy()
        assertTrue((main.field("analysisExecutor") as ExecutorService).isShutdown)
    }

    @Test
    fun armButtonArmsAndDisarms() {
        val main = start()
        val button = main.findViewById<Button>(R.id.armButton)
        button.performClick()
        assertEquals(app.getString(R.string.st_calibrating), main.text(R.id.statusText))
        assertEquals(app.getString(R.string.disarm), button.text.toString())
        main.frames(16, covered = false)
        assertEquals(app.getString(R.string.st_armed), main.text(R.id.statusText))

        button.performClick()
        // After disarming, clear frames keep the screen idle, and covered frames below start no
        // run.
        main.frames(3, covered = false)
        assertEquals(app.getString(R.string.st_idle), main.text(R.id.statusText))
        assertEquals(app.getString(R.string.arm), button.text.toString())
        main.frames(3, covered = true)
        assertEquals(app.getString(R.string.st_idle), main.text(R.id.statusText))
    }

    @Test
    fun coveringTheTargetTwiceTimesAndSavesARun() {
        val main = start()
        // Unchecks auto-rearm, so the gate stops after a single run.
        main.findViewById<CheckBox>(R.id.autoRearm).performClick()
        main.arm()
        main.frames(3, covered = true)
        assertEquals(app.getString(R.string.st_running), main.text(R.id.statusText))
        main.frames(30, covered = false)
        // The timer counts up from the first covered frame, about 1.05 s ago.
        assertTrue(main.text(R.id.timerText), main.text(R.id.timerText).startsWith("1.0"))

        main.frames(3, covered = true)
        // 33 frame intervals lie between the first frames of the two covers.
        val run = ResultsStore(app).all().single()
        // Three covered plus 30 clear frames give 33 intervals, 1_099_999_989 ns, which rounds to
        // 1100 ms and shows as "1.100".
        assertEquals(33 * 33_333_333L, run.durationNs)
        assertEquals("1.100", main.text(R.id.timerText))
        assertEquals(app.getString(R.string.last_result, 1, "1.100"), main.text(R.id.lastText))
        // With auto-rearm off the gate stays stopped, and the removed ticker leaves the final time
        // showing.
        main.frames(40, covered = false)
        assertEquals(app.getString(R.string.st_stopped), main.text(R.id.statusText))
        assertEquals("1.100", main.text(R.id.timerText))
    }

    @Test
    fun statusShowsLevelColourAspectAndFrameRate() {
        val main = start()
        val overlay = main.findViewById<TargetOverlayView>(R.id.overlay)
        main.frames(3, covered = false)
        assertEquals(Color.LTGRAY, overlay.color)
        // The frames are 160×120 and unrotated, so the upright aspect is 4:3.
        assertEquals(160f / 120f, overlay.imageAspect)
        // Frames 33.333 ms apart give 30.0 fps, and 1000 / 30 rounds to ±33 ms.
        assertEquals("30.0 fps, precision ±33 ms", main.text(R.id.infoText))

        main.arm()
        assertEquals(Color.GREEN, overlay.color)
        main.frames(3, covered = true)
        val level = main.findViewById<ProgressBar>(R.id.levelBar)
        // A fully covered region gives a level of 1.0, and the trigger shows as 25.
        assertEquals(100, level.progress)
        assertEquals(25, level.secondaryProgress)
        assertEquals(Color.RED, overlay.color)
    }

    @Test
    fun movingTheTargetSetsTheRoiAndRecalibrates() {
        val main = start()
        val overlay = main.findViewById<TargetOverlayView>(R.id.overlay)
        val detector = main.field("detector") as GateDetector
        // Turns fractions of the overlay's content rect into touch coordinates and sends a down,
        // then an up.
        fun drag(fx: Float, fy: Float) {
            val r = overlay.contentRect()
            val now = SystemClock.uptimeMillis()
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) overlay.dispatchTouchEvent(
                MotionEvent.obtain(now, now, action, r.left + fx * r.width(), r.top + fy * r.height(), 0))
        }
        drag(0.25f, 0.625f)
        assertEquals(0.25f, detector.roiCx, 1e-4f)
        assertEquals(0.625f, detector.roiCy, 1e-4f)
        // No baseline exists before arming, so the move recalibrates nothing and shows no toast.
        assertEquals(null, ShadowToast.getTextOfLatestToast())

        main.arm()
        drag(0.5f, 0.5f)
        assertEquals(0.5f, detector.roiCx, 1e-4f)
        assertEquals(app.getString(R.string.target_moved), ShadowToast.getTextOfLatestToast())
        main.frames(3, covered = false)
        // The move while armed started a new calibration, and 3 frames are fewer than it needs.
        assertEquals(app.getString(R.string.st_calibrating), main.text(R.id.statusText))
    }

    @Test
    fun settingsSetTheDetector() {
        val main = start()
        val detector = main.field("detector") as GateDetector
        // The labels show the detector's defaults: a threshold of 33 as sensitivity 67, 1.0 s, and
        // a 15% target.
        assertEquals("Sensitivity: 67", main.text(R.id.sensLabel))
        assertEquals("Minimum time: 1.0 s", main.text(R.id.minLabel))
        assertEquals("Target size: 15%", main.text(R.id.sizeLabel))
        assertTrue(main.findViewById<CheckBox>(R.id.autoRearm).isChecked)

        // Progress set from code reaches the detector because the listener ignores fromUser.
        main.findViewById<SeekBar>(R.id.sensSeek).progress = 80
        main.findViewById<SeekBar>(R.id.minSeek).progress = 25
        main.findViewById<SeekBar>(R.id.sizeSeek).progress = 25
        main.findViewById<CheckBox>(R.id.autoRearm).performClick()
        // 100 − 80 = 20; 25 tenths is 2.5 s; 25 + 5 = 30% gives 0.30.
        assertEquals(20f, detector.cellThreshold)
        assertEquals("Sensitivity: 80", main.text(R.id.sensLabel))
        assertEquals(2_500_000_000L, detector.minRunNs)
        assertEquals("Minimum time: 2.5 s", main.text(R.id.minLabel))
        assertEquals(0.30f, detector.roiSize)
        assertEquals(0.30f, main.findViewById<TargetOverlayView>(R.id.overlay).size)
        assertEquals("Target size: 30%", main.text(R.id.sizeLabel))
        assertFalse(detector.autoRearm)
    }

    @Test
    fun reportButtonOpensTheReport() {
        val main = start()
        main.findViewById<Button>(R.id.reportButton).performClick()
        assertEquals(ReportActivity::class.java.name,
            shadowOf(main).nextStartedActivity.component!!.className)
    }

    companion object {
        val GREY = intArrayOf(120, 128, 128)
    }
}
