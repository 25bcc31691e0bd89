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
            if (extras != null && context != null) {
                // "ss" carries the SIM state in the broadcast extras
                val simState = extras.getString("ss").toString()
                val currentTime = System.currentTimeMillis()
                val simStateEntry = SimStateEntry(simState, currentTime)
                // Saving first means listeners receive the list with this new entry at index 0,
                // followed by the stored entries.
                val entries = saveSimEjectionStateEntry(context, simStateEntry)
                // Both the strong and the still-alive weak listener are invoked, so the same list
                // may be delivered twice.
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
