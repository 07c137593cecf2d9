/*
 * Times a gate run by watching a small square region of camera frames for occlusion. On each
 * frame, analyze drains commands queued from other threads and samples the region into an 8x8 grid
 * of mean Y/U/V values. It then either averages those values into a baseline during calibration or
 * compares them with the baseline. Detection debounces the blocked state and drives the mode
 * machine: a stable block starts timing, and an unblock followed by a later block stops it. Mode
 * and sample state change only inside analyze, and every listener callback is posted to the main
 * looper.
 */
package com.brabedor.app

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.math.sqrt

/**
 * 閘門事件偵測器（CameraX Analyzer，以分析執行緒呼叫）。
 *
 * 直接讀取 YUV_420_888 的 Y/U/V 平面做廉價的網格取樣（不做 YUV→RGB 轉換）。
 *
 * 狀態機：
 *   IDLE --校正--> CALIBRATING --完成--> ARMED --遮蔽--> RUNNING --移開後再次遮蔽--> WAIT_CLEAR --復位--> ARMED
 *   （未開啟自動復位時，RUNNING 結束後進入 STOPPED）
 *
 * 時間戳一律用相機 image.timestamp (ns)。
 */
class GateDetector(private val listener: Listener) : ImageAnalysis.Analyzer {

    /**
     * Every callback is posted through the main Handler, so it runs on the main thread after the
     * analyzer state has already changed.
     */
    interface Listener {
        /** 計時開始 (遮蔽發生)。startElapsedMs = SystemClock.elapsedRealtime 基準，startEpochMs = wall clock。 */
        fun onStarted(startElapsedMs: Long, startEpochMs: Long)
        /** 計時結束 (移開後再次遮蔽)。durationNs = 相機時鐘差，frameMs = 平均幀間隔 (ms)。 */
        fun onStopped(durationNs: Long, startEpochMs: Long, frameMs: Double)
        /** 校正完成或復位後、已武裝。 */
        fun onArmed()
        /** 狀態/遮蔽程度更新 (約每 80ms)。 */
        fun onStatus(status: Status)
    }

    /**
     * A snapshot built by postStatus; fps is 1e9 / avgFrameNs, so 33,333,333 ns gives about 30.
     */
    data class Status(
        val mode: Mode,
        val blocked: Boolean,
        val level: Float,        // 0..1，被判定為遮蔽的格點比例
        val trigger: Float,
        val fps: Double,
        val hasBaseline: Boolean,
        val uprightAspect: Float // 扶正後影像的 寬/高
    )

    enum class Mode { IDLE, CALIBRATING, ARMED, RUNNING, WAIT_CLEAR, STOPPED }

    // ---------- 由 UI 設定 ----------
    @Volatile var roiCx = 0.5f          // ROI 中心 x，正規化 0..1（相對 upright 影像）
    @Volatile var roiCy = 0.5f          // ROI 中心 y，正規化 0..1
    /**
     * For a 640x480 upright image, 0.15 gives a 72-pixel square.
     */
    @Volatile var roiSize = 0.15f       // ROI 邊長，相對影像較小邊
    /**
     * Compared with cellDistance; cells under half of this value also feed the slow baseline
     * update.
     */
    @Volatile var cellThreshold = 33f   // 單格 YUV 距離判定閾值
    /**
     * A share of the 64 cells, so 0.25 needs at least 16 changed cells.
     */
    @Volatile var triggerFraction = 0.25f
    /**
     * A block sooner than this after the start is ignored, and the run keeps going.
     */
    @Volatile var minRunNs = 1_000_000_000L
    /**
     * In WAIT_CLEAR, the region must stay unblocked this long after the unblock edge before
     * re-arming.
     */
    @Volatile var rearmClearNs = 1_000_000_000L
    @Volatile var autoRearm = true

    // ---------- 命令佇列 ----------
    private sealed class Cmd {
        data class Calibrate(val skipFrames: Int) : Cmd()
        object Disarm : Cmd()
    }
    /**
     * UI threads only enqueue here; analyze drains the queue at the start of each frame, so the
     * commands never touch detector state directly.
     */
    private val commands = ConcurrentLinkedQueue<Cmd>()
    private val main = Handler(Looper.getMainLooper())

    /**
     * The reset happens on the next frame, which is also the first skipped frame: with 6, frames 1
     * to 6 are skipped, frames 7 to 16 are summed, and ARMED is reached on the 16th frame.
     */
    fun calibrate(skipFrames: Int = 6) = commands.add(Cmd.Calibrate(skipFrames))
    /**
     * Keeps the baseline, so detectStep still tracks edges, but onEdge ignores them while the mode
     * is IDLE.
     */
    fun disarm() = commands.add(Cmd.Disarm)

    // ---------- 取樣常數 ----------
    private val grid = 8
    private val samples = 6

    // ---------- 狀態 ----------
    private val cur = FloatArray(grid * grid * 3)
    private val baseline = FloatArray(grid * grid * 3)
    private var hasBaseline = false
    private val calibSum = FloatArray(grid * grid * 3)
    private var calibCount = 0
    private var calibSkip = 0

    private var mode = Mode.IDLE
    /**
     * The debounced state; candBlocked, candCount and candTs track the pending value, how many
     * frames it has lasted and the frame where it began.
     */
    private var stableBlocked = false
    private var candBlocked = false
    private var candCount = 0
    private val confirmFrames = 2
    private var stableSinceTs = 0L
    private var candTs = 0L

    private var startTs = 0L               // 相機時鐘 ns
    private var startEpochMs = 0L
    /**
     * Set by an unblock edge during RUNNING; a stop needs it, so the block that started the run
     * cannot end it.
     */
    private var clearedAfterStart = false

    private var lastTs = 0L
    /**
     * Starts at a 30 fps interval until real frame gaps arrive.
     */
    private var avgFrameNs = 33_333_333.0

    private var lastStatusPost = 0L
    private var level = 0f

    private var aspect = 0.75f             // 扶正後 寬/高

    override fun analyze(image: ImageProxy) {
        try {
            val ts = image.imageInfo.timestamp

            // EMA 幀間隔
            if (lastTs != 0L) {
                // Gaps of zero or less and gaps of 0.5 s or more are skipped so pauses do not skew
                // the average; other gaps get a weight of 0.1.
                val dt = (ts - lastTs).toDouble()
                if (dt > 0 && dt < 500_000_000.0) avgFrameNs = avgFrameNs * 0.9 + dt * 0.1
            }
            lastTs = ts

            // 影像尺寸 (依裝置旋轉修正)
            val rot = image.imageInfo.rotationDegrees
            // A 640x480 frame with rotation 90 gives 480 / 640 = 0.75.
            aspect = if (rot % 180 == 0) image.width.toFloat() / image.height.toFloat()
            else image.height.toFloat() / image.width.toFloat()

            // 處理命令
            handleCommands()

            // 取樣
            measure(image, cur)

            // 校正累加 / 偵測
            if (mode == Mode.CALIBRATING) {
                calibrateStep(ts)
            } else if (hasBaseline) {
                detectStep(ts)
            }

            postStatus(ts)
        } finally {
            // Closing in finally releases the frame even if processing throws, so CameraX can
            // deliver the next one.
            image.close()
        }
    }

    private fun handleCommands() {
        while (true) {
            // Drains every queued command in order, so with Calibrate then Disarm queued the last
            // one wins.
            val c = commands.poll() ?: break
            when (c) {
                is Cmd.Calibrate -> {
                    mode = Mode.CALIBRATING
                    calibSkip = c.skipFrames
                    calibCount = 0
                    calibSum.fill(0f)
                }
                Cmd.Disarm -> {
                    mode = Mode.IDLE
                }
            }
        }
    }

    private fun calibrateStep(ts: Long) {
        if (calibSkip > 0) { calibSkip--; return }
        for (i in cur.indices) calibSum[i] += cur[i]
        calibCount++
        if (calibCount >= 10) {
            // The baseline is the mean of 10 summed frames.
            for (i in baseline.indices) baseline[i] = calibSum[i] / calibCount
            hasBaseline = true
            stableBlocked = false
            candBlocked = false
            // Starting at confirmFrames with both states unblocked means a block needs two fresh
            // frames before it becomes an edge.
            candCount = confirmFrames
            stableSinceTs = ts
            mode = Mode.ARMED
            main.post { listener.onArmed() }
        }
    }

    private fun detectStep(ts: Long) {
        val th = cellThreshold
        var changed = 0
        val n = grid * grid
        for (c in 0 until n) {
            if (cellDistance(c) > th) changed++
        }
        // 20 changed cells out of 64 give 0.3125, which is at least 0.25, so the frame counts as
        // blocked.
        level = changed.toFloat() / n

        val blockedNow = level >= triggerFraction

        // 背景隨慢漂移：僅在非遮蔽且穩定狀態下緩慢更新 baseline
        if (!blockedNow && !stableBlocked) {
            val a = 0.03f
            for (c in 0 until n) {
                // Only cells within half the threshold drift, each at 3 percent per frame, so
                // partly covered cells do not pull the baseline toward the obstruction.
                if (cellDistance(c) < th * 0.5f) {
                    val i = c * 3
                    baseline[i] = baseline[i] * (1f - a) + cur[i] * a
                    baseline[i + 1] = baseline[i + 1] * (1f - a) + cur[i + 1] * a
                    baseline[i + 2] = baseline[i + 2] * (1f - a) + cur[i + 2] * a
                }
            }
        }

        // 抗抖：需連續 confirmFrames 幀一致才切換狀態
        if (blockedNow == candBlocked) candCount++
        else { candBlocked = blockedNow; candCount = 1; candTs = ts }

        if (candBlocked != stableBlocked && candCount >= confirmFrames) {
            stableBlocked = candBlocked
            // Dating the edge from the first frame of the run keeps debounce delay out of the
            // measured time.
            stableSinceTs = candTs
            onEdge(stableBlocked, stableSinceTs, ts)
        }

        // 復位
        if (mode == Mode.WAIT_CLEAR && !stableBlocked && (ts - stableSinceTs) >= rearmClearNs) {
            mode = Mode.ARMED
            main.post { listener.onArmed() }
        }
    }

    private fun onEdge(blocked: Boolean, edgeTs: Long, nowTs: Long) {
        when (mode) {
            Mode.ARMED -> {
                if (blocked) {
                    startTs = edgeTs
                    clearedAfterStart = false
                    mode = Mode.RUNNING
                    // nowTs - edgeTs is the debounce lag in camera ns; converted to ms, it
                    // backdates both clocks, so a 33 ms lag subtracts 33 from each.
                    val elapsedStart = SystemClock.elapsedRealtime() - ((nowTs - edgeTs) / 1_000_000L)
                    val epochStart = System.currentTimeMillis() - ((nowTs - edgeTs) / 1_000_000L)
                    startEpochMs = epochStart
                    main.post { listener.onStarted(elapsedStart, epochStart) }
                }
            }
            Mode.RUNNING -> {
                if (!blocked) {
                    clearedAfterStart = true
                } else if (clearedAfterStart && (edgeTs - startTs) >= minRunNs) {
                    // Values are copied to locals before posting because the fields keep changing
                    // on the analyzer thread.
                    val dur = edgeTs - startTs
                    val epoch = startEpochMs
                    val fr = avgFrameNs
                    mode = if (autoRearm) Mode.WAIT_CLEAR else Mode.STOPPED
                    main.post { listener.onStopped(dur, epoch, fr / 1e6) }
                }
            }
            else -> {}
        }
    }

    /** 單格到 baseline 的 YUV 距離，U、V 分量加重 2 倍。 */
    private fun cellDistance(c: Int): Float {
        // dy = 10 and du = 5 * 2 = 10 with dv = 0 give sqrt(200), about 14.1, below the default of
        // 33.
        val i = c * 3
        val dy = cur[i] - baseline[i]
        val du = (cur[i + 1] - baseline[i + 1]) * 2f
        val dv = (cur[i + 2] - baseline[i + 2]) * 2f
        return sqrt(dy * dy + du * du + dv * dv)
    }

    private fun postStatus(ts: Long) {
        // Limits posts to one per 80 ms of camera time; the first frame always posts because
        // lastStatusPost starts at 0.
        if (ts - lastStatusPost < 80_000_000L) return
        lastStatusPost = ts
        val st = Status(
            mode, stableBlocked, level, triggerFraction,
            1e9 / avgFrameNs, hasBaseline, aspect
        )
        main.post { listener.onStatus(st) }
    }

    /** 將 ROI 依扶正旋轉後取樣，填入 grid*grid*3 (Y,U,V)。 */
    private fun measure(image: ImageProxy, out: FloatArray) {
        val w = image.width
        val h = image.height
        val rot = image.imageInfo.rotationDegrees
        val upW = if (rot % 180 == 0) w else h
        val upH = if (rot % 180 == 0) h else w

        // For a 480x640 upright image at 0.15: sUp = 72, sU = 0.15 and sV = 0.1125, which gives a
        // square in pixels.
        val sUp = roiSize * minOf(upW, upH)
        val sU = sUp / upW
        val sV = sUp / upH
        // Clamping shifts the square inward so it stays inside the image.
        val x0 = (roiCx - sU / 2f).coerceIn(0f, 1f - sU)
        val y0 = (roiCy - sV / 2f).coerceIn(0f, 1f - sV)

        val yP = image.planes[0]; val uP = image.planes[1]; val vP = image.planes[2]
        val yBuf = yP.buffer; val uBuf = uP.buffer; val vBuf = vP.buffer
        val yRS = yP.rowStride; val yPS = yP.pixelStride
        // The V plane is indexed with the U plane's strides.
        val cRS = uP.rowStride; val cPS = uP.pixelStride
        // Indices are capped at the buffer end, since the last row can be shorter than rowStride.
        val yMax = yBuf.limit() - 1
        val uMax = uBuf.limit() - 1
        val vMax = vBuf.limit() - 1

        var idx = 0
        for (gy in 0 until grid) {
            for (gx in 0 until grid) {
                var sumY = 0; var sumU = 0; var sumV = 0
                var cnt = 0
                for (sy in 0 until samples) {
                    for (sx in 0 until samples) {
                        // Each cell takes a 6x6 set of points centred at (s + 0.5) / 6 within the
                        // cell.
                        val ux = x0 + sU * ((gx + (sx + 0.5f) / samples) / grid)
                        val uy = y0 + sV * ((gy + (sy + 0.5f) / samples) / grid)
                        val rx: Float
                        val ry: Float
                        // Maps the upright coordinate back into the unrotated sensor frame.
                        when (rot) {
                            90 -> { rx = uy; ry = 1f - ux }
                            180 -> { rx = 1f - ux; ry = 1f - uy }
                            270 -> { rx = 1f - uy; ry = ux }
                            else -> { rx = ux; ry = uy }
                        }
                        val px = (rx * w).toInt().coerceIn(0, w - 1)
                        val py = (ry * h).toInt().coerceIn(0, h - 1)
                        val yi = py * yRS + px * yPS
                        // Masking with 0xFF reads the signed byte as 0 to 255.
                        sumY += yBuf.get(yi.coerceAtMost(yMax)).toInt() and 0xFF
                        // Chroma is at half resolution, so both pixel coordinates are halved.
                        val ci = (py shr 1) * cRS + (px shr 1) * cPS
                        sumU += uBuf.get(ci.coerceAtMost(uMax)).toInt() and 0xFF
                        sumV += vBuf.get(ci.coerceAtMost(vMax)).toInt() and 0xFF
                        cnt++
                    }
                }
                // cnt is always 36, so each value is a plain mean of the samples.
                out[idx++] = sumY.toFloat() / cnt
                out[idx++] = sumU.toFloat() / cnt
                out[idx++] = sumV.toFloat() / cnt
            }
        }
    }
}
