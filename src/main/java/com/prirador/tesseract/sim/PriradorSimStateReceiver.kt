/*
 * Records each SIM state change broadcast as a timestamped entry in shared preferences and passes
 * the full stored history to registered listeners. onReceive accepts only SIM_STATE_CHANGED,
 * builds a SimStateEntry from the extras and the current time, and hands it to
 * saveSimEjectionStateEntry, which merges it with the stored string set and writes the set back.
 * Entries are stored as "state-time" strings, and getSavedSimEjectionEntries parses the same
 * format and returns them newest first.
 */
package com.prirador.tesseract.sim

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.prirador.tesseract.SimStateEntry

class PriradorSimStateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action == "android.intent.action.SIM_STATE_CHANGED") {
            val extras = intent.extras
            // If either the extras bundle or the context is null, the broadcast is dropped without
            // saving, notifying or logging.
            if (extras != null && context != null) {
                // "ss" carries the SIM state in the broadcast extras
                val simState = extras.getString("ss").toString()
                val currentTime = System.currentTimeMillis()
                // When the "ss" extra is absent, toString on the null gives the text "null", and
                // that text is saved as the state.
                val simStateEntry = SimStateEntry(simState, currentTime)
                // Listeners get the merged list returned by the save, with this new entry first,
                // rather than a fresh read from storage.
                val entries = saveSimEjectionStateEntry(context, simStateEntry)
                for (listener in PriradorSimStateReceiverApi.getSimStateChangeListeners()) {
                    listener.invoke(entries)
                }
                Log.d(
                    "TESSERACT",
                    "Sim state receiver called with state: $simState at ${System.currentTimeMillis()}"
                )
            }
        }
    }


}

const val SIM_EJECTION_ENTRY_KEY = "prirador_sim_ejection_states_time_key_94"
const val PREF_NAME = "prirador_shared_pref_store"

/**
 * Returns the new entry followed by every stored entry that parses; the stored ones follow the
 * set's iteration order, so this list is not sorted by time.
 */
internal fun saveSimEjectionStateEntry(context: Context, entry: SimStateEntry): List<SimStateEntry> {
    val sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    val oldEntries = sharedPreferences.getStringSet(SIM_EJECTION_ENTRY_KEY, emptySet()) ?: emptySet()

    val allEntries = mutableListOf<SimStateEntry>()
    allEntries.add(entry)

    oldEntries.forEach {
        // Only strings that split into exactly two parts are kept, e.g. "LOADED-12345" gives state
        // "LOADED" and time 12345; a state that itself contains a hyphen splits into three parts
        // and is skipped.
        val entryData = it.split("-")
        if (entryData.size == 2) {
            val state = entryData[0]
            val transactionTime = try {
                entryData[1].toLong()
            } catch (e: Exception) {
                // A non-numeric time skips only this string, and the remaining strings are still
                // parsed.
                return@forEach
            }
            allEntries.add(SimStateEntry(state, transactionTime))
        }
    }

    // Because this is a set, two entries with the same state and time collapse into one stored
    // string.
    val newEntries = mutableSetOf<String>()

    allEntries.forEach {
        newEntries.add("${it.state}-${it.transactionTime}")
    }

    sharedPreferences.edit().apply {
        putStringSet(SIM_EJECTION_ENTRY_KEY, newEntries)
        apply()
    }
    return allEntries
}

fun getSavedSimEjectionEntries(context: Context): List<SimStateEntry> {
    val sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    val entries = sharedPreferences.getStringSet(SIM_EJECTION_ENTRY_KEY, emptySet()) ?: emptySet()
    val simStateEntries = mutableListOf<SimStateEntry>()
    entries.forEach {
        val splitData = it.split("-")
        if (splitData.size == 2) {
            val state = splitData[0]
            val transactionTime = try {
                splitData[1].toLong()
            } catch (e: Exception) {
                return@forEach
            }
            simStateEntries.add(SimStateEntry(state, transactionTime))
        }
    }
    // Sorting by time descending puts the newest entry first, unlike the list returned by
    // saveSimEjectionStateEntry.
    if (simStateEntries.size > 1) {
        simStateEntries.sortByDescending {
            it.transactionTime
        }
    }

    return simStateEntries
}
