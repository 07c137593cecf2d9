/*
 * Shows the back camera's preview and hands every analysis frame to a GateDetector on one
 * background thread, then turns the detector's listener callbacks into status text, a level bar,
 * the overlay's colour and a running timer. The arm button either disarms or starts a calibration,
 * and dragging the overlay target moves the detector's region, recalibrating once a baseline
 * exists. Three seek bars and a checkbox write detector settings straight through the setting
 * helper, which also labels each bar. Each stop the detector reports is saved to ResultsStore and
 * shown with its run number. The camera starts only once the CAMERA permission is held.
 */
package com.brabedor.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.Button
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.roundToInt

/** Camera screen: arms the gate, times runs and saves them. */
class MainActivity : AppCompatActivity(), GateDetector.Listener {

    private lateinit var detector: GateDetector
    private lateinit var store: ResultsStore
    private lateinit var analysisExecutor: ExecutorService
    private lateinit var overlay: TargetOverlayView
    private lateinit var levelBar: ProgressBar
    private lateinit var statusText: TextView
    private lateinit var timerText: TextView
    private lateinit var lastText: TextView
    private lateinit var infoText: TextView
    private lateinit var armButton: Button

    /**
     * True in every mode except IDLE and STOPPED; only showMode sets it, and the arm button reads
     * it to choose between disarming and calibrating.
     */
    private var armed = false
    /**
     * Copied from each status; moving the target recalibrates only while this is true.
     */
    private var hasBaseline = false
    /**
     * The elapsedRealtime of the run's start as given by onStarted; the ticker subtracts it from
     * the current elapsedRealtime.
     */
    private var startElapsedMs = 0L
    private val ticker = Handler(Looper.getMainLooper())
    /**
     * Redraws the running time and reposts itself until removed; disarming, onStarted, onStopped
     * and onDestroy each remove it, so at most one chain runs.
     */
    private val tick = object : Runnable {
        override fun run() {
            timerText.text = Fmt.duration(SystemClock.elapsedRealtime() - startElapsedMs)
            // A 30 ms delay gives about 33 redraws a second.
            ticker.postDelayed(this, 30)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        detector = GateDetector(this)
        store = ResultsStore(this)
        // One thread, so frames are analysed one at a time and in order; onDestroy shuts it down.
        analysisExecutor = Executors.newSingleThreadExecutor()
        overlay = findViewById(R.id.overlay)
        levelBar = findViewById(R.id.levelBar)
        statusText = findViewById(R.id.statusText)
        timerText = findViewById(R.id.timerText)
        lastText = findViewById(R.id.lastText)
        infoText = findViewById(R.id.infoText)
        armButton = findViewById(R.id.armButton)

        // Until the detector's first status arrives, the screen shows idle with the arm label.
        showMode(GateDetector.Mode.IDLE)
        armButton.setOnClickListener {
            if (armed) {
                detector.disarm()
                // Removing the ticker freezes the timer on the last value it drew.
                ticker.removeCallbacks(tick)
                showMode(GateDetector.Mode.IDLE)
            } else {
                detector.calibrate()
                // Shown at once, before the detector's own status arrives; the detector later
                // reports ARMED through onArmed.
                showMode(GateDetector.Mode.CALIBRATING)
            }
        }
        findViewById<Button>(R.id.reportButton).setOnClickListener {
            startActivity(Intent(this, ReportActivity::class.java))
        }
        // The overlay reports the new centre as fractions of the image plus two further values
        // that are ignored here.
        overlay.onTargetMoved = { cx, cy, _, _ ->
            detector.roiCx = cx
            detector.roiCy = cy
            if (hasBaseline) {
                // A baseline that exists was taken at the old position, so a move rebuilds it and
                // tells the user.
                detector.calibrate()
                Toast.makeText(this, R.string.target_moved, Toast.LENGTH_SHORT).show()
            }
        }

        // A lower cell threshold is a higher sensitivity.
        setting(R.id.sensSeek, R.id.sensLabel, 100 - detector.cellThreshold.roundToInt()) {
            // The bar shows 100 minus the threshold, so progress 80 sets a threshold of 20.
            detector.cellThreshold = 100f - it
            getString(R.string.sens_label, it)
        }
        // Tenths of a second.
        setting(R.id.minSeek, R.id.minLabel, (detector.minRunNs / 100_000_000L).toInt()) {
            // Progress counts tenths of a second, so 25 sets 2_500_000_000 ns and a label of 2.5.
            detector.minRunNs = it * 100_000_000L
            getString(R.string.min_label, it / 10f)
        }
        // Percent of the image's smaller side, from 5.
        setting(R.id.sizeSeek, R.id.sizeLabel, (detector.roiSize * 100).roundToInt() - 5) {
            // Progress 10 gives a size of 0.15 and a label of 15; the overlay gets the same size
            // so the drawn target matches the detector's region.
            detector.roiSize = (it + 5) / 100f
            overlay.size = detector.roiSize
            getString(R.string.size_label, it + 5)
        }
        // The checkbox starts from the detector's current value and writes each change back.
        findViewById<CheckBox>(R.id.autoRearm).apply {
            isChecked = detector.autoRearm
            setOnCheckedChangeListener { _, checked -> detector.autoRearm = checked }
        }

        // With the permission already held, the camera starts now; otherwise the request uses code
        // 1 and onRequestPermissionsResult decides.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED
        ) startCamera()
        else ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 1)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is read, since a single permission is asked for; an empty result
        // array gives null and falls through to the need_camera message. The request code is not
        // checked.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) startCamera()
        else statusText.setText(R.string.need_camera)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Without this, the ticker would keep posting to the main looper after the activity is
        // gone.
        ticker.removeCallbacks(tick)
        analysisExecutor.shutdown()
    }

    /**
     * Sets the bar, then calls apply with the bar's own progress and shows the returned label;
     * apply both writes the detector and builds the text. fromUser is ignored, so progress set
     * from code applies just as a drag does.
     */
    private fun setting(seekId: Int, labelId: Int, start: Int, apply: (Int) -> String) {
        val label = findViewById<TextView>(labelId)
        val seek = findViewById<SeekBar>(seekId)
        seek.progress = start
        // Reading seek.progress rather than start applies the value the bar actually holds if it
        // clamped start to its range.
        label.text = apply(seek.progress)
        seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(s: SeekBar, progress: Int, fromUser: Boolean) {
                label.text = apply(progress)
            }
            override fun onStartTrackingTouch(s: SeekBar) {}
            override fun onStopTrackingTouch(s: SeekBar) {}
        })
    }

    private fun startCamera() {
        val future = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main executor once the provider future completes, so views can
        // be touched here.
        future.addListener({
            try {
                val preview = Preview.Builder().build()
                preview.setSurfaceProvider(findViewById<PreviewView>(R.id.preview).surfaceProvider)
                val analysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                analysis.setAnalyzer(analysisExecutor, detector)
                val provider = future.get()
                // Clears any earlier binding before the preview and analysis are bound to this
                // activity's lifecycle.
                provider.unbindAll()
                provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
            } catch (e: Exception) {
                // Any failure while building or binding the use cases ends here and shows
                // camera_error.
                statusText.setText(R.string.camera_error)
            }
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * The when names every mode, so adding a mode needs a status string here.
     */
    private fun showMode(mode: GateDetector.Mode) {
        armed = mode != GateDetector.Mode.IDLE && mode != GateDetector.Mode.STOPPED
        armButton.setText(if (armed) R.string.disarm else R.string.arm)
        statusText.setText(when (mode) {
            GateDetector.Mode.IDLE -> R.string.st_idle
            GateDetector.Mode.CALIBRATING -> R.string.st_calibrating
            GateDetector.Mode.ARMED -> R.string.st_armed
            GateDetector.Mode.RUNNING -> R.string.st_running
            GateDetector.Mode.WAIT_CLEAR -> R.string.st_wait_clear
            GateDetector.Mode.STOPPED -> R.string.st_stopped
        })
    }

    override fun onStarted(startElapsedMs: Long, startEpochMs: Long) {
        this.startElapsedMs = startElapsedMs
        // Removing first keeps a second chain from starting if one is still pending; run() then
        // draws at once and schedules the next tick.
        ticker.removeCallbacks(tick)
        tick.run()
        showMode(GateDetector.Mode.RUNNING)
    }

    override fun onStopped(durationNs: Long, startEpochMs: Long, frameMs: Double) {
        // The ticker stops before the final time is written, so a late tick cannot overwrite it.
        ticker.removeCallbacks(tick)
        // The store gives the run its number, and the timer shows the stored whole-millisecond
        // duration rather than the last tick.
        val run = store.add(durationNs, startEpochMs, frameMs)
        val time = Fmt.duration(run.durationMs)
        timerText.text = time
        lastText.text = getString(R.string.last_result, run.number, time)
    }

    override fun onArmed() = showMode(GateDetector.Mode.ARMED)

    /**
     * showMode runs first because the overlay colour below reads the armed flag it just set.
     */
    override fun onStatus(status: GateDetector.Status) {
        hasBaseline = status.hasBaseline
        showMode(status.mode)
        // Level and trigger are fractions scaled to 0–100: a level of 1.0 fills the bar, and a
        // trigger of 0.25 marks the secondary progress at 25.
        levelBar.progress = (status.level * 100).roundToInt()
        levelBar.secondaryProgress = (status.trigger * 100).roundToInt()
        // Red for a blocked region wins over green for armed; any other case is light grey.
        overlay.color = when {
            status.blocked -> Color.RED
            armed -> Color.GREEN
            else -> Color.LTGRAY
        }
        overlay.imageAspect = status.uprightAspect
        // Precision is one frame interval: 30 fps shows ±33 ms. Locale.US keeps the decimal point
        // a dot.
        infoText.text = String.format(
            Locale.US, "%.1f fps, precision ±%.0f ms", status.fps, 1000.0 / status.fps
        )
    }
}
