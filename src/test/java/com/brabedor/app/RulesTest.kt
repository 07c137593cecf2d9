/*
 * Checks the rules behind saved runs: RunResult rounds its duration half up to whole milliseconds,
 * Fmt.duration adds minutes only from one minute, and ResultsStore numbers runs from 1 upward,
 * starting again after clear.
 */
package com.brabedor.app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Test
    fun durationRoundsHalfUpToTheMillisecond() {
        // 1_499_999 ns is just under 1.5 ms and gives 1; 1_500_000 gives 2.
        assertEquals(1L, RunResult(1, 0L, 1_499_999L, 33.3).durationMs)
        assertEquals(2L, RunResult(1, 0L, 1_500_000L, 33.3).durationMs)
    }

    @Test
    fun durationsShowMinutesOnlyFromOneMinute() {
        assertEquals("1:23.456", Fmt.duration(83_456L))
        assertEquals("5.042", Fmt.duration(5_042L))
        assertEquals("1:00.000", Fmt.duration(60_000L))
    }

    @Test
    fun runNumbersRiseAndStartAgainAfterClear() {
        val store = ResultsStore(RuntimeEnvironment.getApplication())
        store.add(1L, 2L, 3.0)
        assertEquals(2, store.add(4L, 5L, 6.0).number)
        assertEquals(listOf(1, 2), store.all().map { it.number })
        store.clear()
        assertEquals(1, store.add(7L, 8L, 9.0).number)
        // add takes duration, start and frame time, but RunResult lists number, start, duration,
        // frame time, so add(7, 8, 9) gives RunResult(1, 8, 7, 9.0).
        assertEquals(RunResult(1, 8L, 7L, 9.0), store.all().single())
    }
}
