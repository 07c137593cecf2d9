package com.brabedor.app

/** One recorded run. */
data class RunResult(
    val number: Int,
    val startEpochMs: Long,   // wall-clock time when timing started
    val durationNs: Long,     // run duration in ns
    val frameMs: Double       // camera frame period at the time (precision)
) {
    /**
     * Rounds to the nearest millisecond, half up: 1_499_999 ns gives 1 ms and 1_500_000 ns gives 2
     * ms.
     */
    val durationMs: Long get() = (durationNs + 500_000) / 1_000_000
}
