/*
 * Saves three runs in ResultsStore and checks ReportActivity's text report, the share intent with
 * its CSV file, the confirmation before clearing, and the up button. The report is read from the
 * reportText view, and the CSV from the reports folder in the cache directory.
 */
package com.brabedor.app

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ReportActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val store = ResultsStore(app)

    private fun start(): ReportActivity = Robolectric.buildActivity(
        ReportActivity::class.java, Intent(app, ReportActivity::class.java)).setup().get()

    private fun ReportActivity.report() = findViewById<TextView>(R.id.reportText).text.toString()

    private fun saveRuns() {
        store.add(2_345_600_000L, 1_700_000_000_000L, 33.3)
        store.add(1_100_000_000L, 1_700_000_060_000L, 33.4)
        // 61_000_400_000 ns rounds to 61000 ms, shown as "1:01.000". The mean of 2345.6, 1100 and
        // 61000.4 ms is 21482 ms, and the mean frame time of 27.8 ms rounds to ±28.
        store.add(61_000_400_000L, 1_700_000_120_000L, 16.7)
    }

    @Test
    fun showsTheReportWithTheBestRunStarred() {
        // An empty store still gives a report, ending in the no-runs line.
        assertTrue(start().report().endsWith("\nNo runs recorded yet.\n"))

        saveRuns()
        val lines = start().report().lines()
        assertEquals("TIMING RESULT REPORT", lines[0])
        assertTrue(lines.containsAll(listOf(
            "Runs:      3",
            "Best:      1.100 s  (run #2)",
            "Slowest:   1:01.000 s  (run #3)",
            "Average:   21.482 s",
            "Precision: ±28 ms (1 camera frame)",
            String.format("%4d   %-10s %11s", 1, Fmt.clock(1_700_000_000_000L), "2.346"),
            String.format("%4d   %-10s %11s  *", 2, Fmt.clock(1_700_000_060_000L), "1.100"),
            "* = best time")))
    }

    @Test
    fun shareSendsTheCsvAndTheReport() {
        saveRuns()
        val report = start()
        report.findViewById<Button>(R.id.shareButton).performClick()

        val chooser = shadowOf(report).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/csv", send.type)
        // share() builds the report anew, so its "Generated:" second may differ.
        assertEquals(report.report().lines().drop(2), send.getStringExtra(Intent.EXTRA_TEXT)!!.lines().drop(2))
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("TIMING RESULT REPORT\nGenerated: "))
        // The receiving app gets read access to the file behind the content URI.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.brabedor.app.fileprovider", uri.authority)

        // Sharing writes exactly one file, timing_report_<stamp>.csv, and the same stamp goes into
        // the subject.
        val csv = File(app.cacheDir, "reports").listFiles()!!.single()
        val stamp = csv.name.removePrefix("timing_report_").removeSuffix(".csv")
        assertEquals("Timing result report $stamp", send.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(uri.path!!.endsWith(csv.name))
        val lines = csv.readLines()
        assertEquals("run,start_date,start_time,duration_ms,duration_s,precision_ms", lines[0])
        // A header plus one line per run.
        assertEquals(4, lines.size)
        // Run 2's line holds its 1100 ms, 1.100 s and its own frame time, 33.4, as precision.
        assertTrue(lines[2], lines[2].matches(Regex("2,\\d{4}-\\d\\d-\\d\\d,\\d\\d:\\d\\d:\\d\\d\\.000,1100,1\\.100,33\\.4")))
    }

    @Test
    fun clearAsksFirstAndEmptiesTheStore() {
        saveRuns()
        val report = start()
        val clear = report.findViewById<Button>(R.id.clearButton)

        clear.performClick()
        var dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Cancelling keeps all three runs.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(3, store.all().size)

        clear.performClick()
        dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.clear_confirm),
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(store.all().isEmpty())
        assertTrue(report.report().endsWith("\nNo runs recorded yet.\n"))
    }

    @Test
    fun upClosesTheScreen() {
        val report = start()
        assertTrue(shadowOf(report).clickMenuItem(android.R.id.home))
        // The home item finishes the screen.
        assertTrue(report.isFinishing)
    }
}
