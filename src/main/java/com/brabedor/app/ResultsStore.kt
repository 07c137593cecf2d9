/*
 * Keeps all runs as one JSON array string under "runs" in a private preferences file, next to an
 * integer "next" that supplies run numbers. all and add each re-parse the whole array. add appends
 * one object and rewrites both keys together. clear empties the array and resets numbering to 1.
 */
package com.brabedor.app

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stores all timing results as a single JSON array in SharedPreferences.
 */
class ResultsStore(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("results", Context.MODE_PRIVATE)

    fun all(): List<RunResult> {
        val arr = JSONArray(prefs.getString("runs", "[]"))
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            RunResult(
                number = o.getInt("n"),
                startEpochMs = o.getLong("start"),
                durationNs = o.getLong("ns"),
                frameMs = o.getDouble("frameMs")
            )
        }
    }

    /**
     * The number comes from the "next" counter, not the array length, so it keeps increasing
     * across adds until clear resets it.
     */
    fun add(durationNs: Long, startEpochMs: Long, frameMs: Double): RunResult {
        val arr = JSONArray(prefs.getString("runs", "[]"))
        val number = prefs.getInt("next", 1)
        val result = RunResult(number, startEpochMs, durationNs, frameMs)
        arr.put(JSONObject().apply {
            put("n", result.number)
            put("start", result.startEpochMs)
            put("ns", result.durationNs)
            put("frameMs", result.frameMs)
        })
        // apply writes to disk asynchronously, but the in-memory preferences update at once, so an
        // immediate all() already includes this run.
        prefs.edit().putString("runs", arr.toString()).putInt("next", number + 1).apply()
        return result
    }

    fun clear() {
        prefs.edit().putString("runs", "[]").putInt("next", 1).apply()
    }
}
