/*
 * Builds a plain-text summary of the saved runs from ResultsStore and shows it on screen. The same
 * summary becomes the message body when the runs are shared as a CSV attachment. onCreate creates
 * the store, wires the share and clear buttons, and renders once. render re-reads the store on
 * each call, so the view shows the stored runs after start-up and after a confirmed clear. share
 * takes its own snapshot of the runs, writes it to a timestamped CSV under the cache directory,
 * and passes it to other apps through a FileProvider content URI.
 */
package com.brabedor.app

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Shows all saved runs and lets the user share a CSV report. */
class ReportActivity : AppCompatActivity() {

    /**
     * Created in onCreate and used by render, the clear dialog and share, so none of them may run
     * before onCreate has assigned it.
     */
    private lateinit var store: ResultsStore
    private lateinit var reportText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        store = ResultsStore(this)
        reportText = findViewById(R.id.reportText)

        findViewById<Button>(R.id.shareButton).setOnClickListener { share() }
        // Clearing happens only after confirmation. The positive button then re-renders so the
        // text falls back to the empty-state message.
        findViewById<Button>(R.id.clearButton).setOnClickListener {
            AlertDialog.Builder(this)
                .setMessage(R.string.clear_confirm)
                .setPositiveButton(R.string.clear) { _, _ -> store.clear(); render() }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
        // Runs after the findViewById calls because render writes into reportText.
        render()
    }

    /**
     * The up arrow just finishes this activity and returns to whatever screen started it.
     */
    override fun onSupportNavigateUp(): Boolean { finish(); return true }

    private fun render() {
        reportText.text = buildReport(store.all())
    }

    /**
     * The header and generation time are always written. With no runs the text ends right after
     * the "No runs recorded yet." line, with no statistics or table.
     */
    private fun buildReport(runs: List<RunResult>): String {
        val b = StringBuilder()
        b.append("TIMING RESULT REPORT\n")
        b.append("Generated: ").append(Fmt.dateTime(System.currentTimeMillis())).append("\n")
        b.append("====================================\n")

        if (runs.isEmpty()) {
            b.append("\nNo runs recorded yet.\n")
            return b.toString()
        }

        // The non-null assertions cannot fail because the empty case returned above. When
        // durations tie, minByOrNull and maxByOrNull pick the first such run in stored order.
        val best = runs.minByOrNull { it.durationMs }!!
        val slowest = runs.maxByOrNull { it.durationMs }!!
        val avgMs = runs.map { it.durationMs }.average()
        val avgFrame = runs.map { it.frameMs }.average()

        b.append("Runs:      ").append(runs.size).append("\n")
        b.append("Best:      ").append(Fmt.duration(best.durationMs)).append(" s")
            .append("  (run #").append(best.number).append(")\n")
        b.append("Slowest:   ").append(Fmt.duration(slowest.durationMs)).append(" s")
            .append("  (run #").append(slowest.number).append(")\n")
        b.append("Average:   ").append(Fmt.duration(avgMs.toLong())).append(" s\n")
        // Shows the average frame period rounded to whole milliseconds, so an average of 33.3
        // prints as "±33 ms".
        b.append(String.format(Locale.US, "Precision: ±%.0f ms (1 camera frame)\n", avgFrame))
        b.append("====================================\n")
        b.append(" Run   Started      Time (s)\n")
        b.append("------------------------------------\n")
        for (r in runs) {
            // The identity check stars only the one run chosen as best, even if another run has
            // the same duration. A single run gets no star.
            val marker = if (r === best && runs.size > 1) "  *" else ""
            // Run number is right-aligned in 4 columns, start clock left-aligned in 10, duration
            // right-aligned in 11, then the optional marker.
            b.append(String.format(Locale.US, "%4d   %-10s %11s%s\n",
                r.number, Fmt.clock(r.startEpochMs), Fmt.duration(r.durationMs), marker))
        }
        // The legend appears only when a star can have been printed.
        if (runs.size > 1) b.append("\n* = best time\n")
        return b.toString()
    }

    private fun share() {
        val runs = store.all()
        // The stamp has one-second resolution, so two shares within the same second reuse the file
        // name and writeText replaces the earlier contents.
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())

        // Write a CSV file into cache and share it via FileProvider.
        val dir = File(cacheDir, "reports").apply { mkdirs() }
        val csv = File(dir, "timing_report_$stamp.csv")
        // Each row is number, date, time, rounded milliseconds, seconds to three decimals (1234
        // becomes 1.234) and the frame period to one decimal. No field is quoted.
        csv.writeText(buildString {
            append("run,start_date,start_time,duration_ms,duration_s,precision_ms\n")
            for (r in runs) {
                val d = Date(r.startEpochMs)
                append(r.number).append(',')
                // SimpleDateFormat uses the default time zone, so the date and time columns are
                // local wall-clock values of startEpochMs.
                append(SimpleDateFormat("yyyy-MM-dd", Locale.US).format(d)).append(',')
                append(SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(d)).append(',')
                append(r.durationMs).append(',')
                append(String.format(Locale.US, "%.3f", r.durationMs / 1000.0)).append(',')
                append(String.format(Locale.US, "%.1f", r.frameMs)).append('\n')
            }
        })

        // The authority must match a FileProvider declared for this package whose paths cover
        // cache/reports. Otherwise getUriForFile throws.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", csv)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/csv"
            putExtra(Intent.EXTRA_SUBJECT, "Timing result report $stamp")
            // Built from the same runs list as the CSV, so the body text and the attachment always
            // agree.
            putExtra(Intent.EXTRA_TEXT, buildReport(runs))
            putExtra(Intent.EXTRA_STREAM, uri)
            // Lets the receiving app read the content URI without having file access of its own.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(Intent.createChooser(send, getString(R.string.share)))
    }
}
