/*
 * Holds up to two SIM state listeners, one referenced strongly and one through a WeakReference,
 * and the receiver invokes each of them with the saved history. The weak listener is skipped once
 * it has been garbage collected, which can happen when its caller keeps no other reference to it.
 */
package com.prirador.tesseract.sim

import android.content.Context
import com.prirador.tesseract.SimStateEntry
import java.lang.ref.WeakReference

object PriradorSimStateReceiverApi {

    private var weakOnSimStateChange: WeakReference<(List<SimStateEntry>) -> Unit> =
        WeakReference(null)

    private var onSimStateChange: ((List<SimStateEntry>) -> Unit)? = null


    fun setWeakSimStateChangeListener(listener: (List<SimStateEntry>) -> Unit) {
        weakOnSimStateChange = WeakReference(listener)
    }

    fun setSimStateChangeListener(onSimStateChange: ((List<SimStateEntry>) -> Unit)?) {
        this.onSimStateChange = onSimStateChange
    }

    internal fun getSimStateChangeListeners(): List<(List<SimStateEntry>) -> Unit> {
        val listeners = mutableListOf<(List<SimStateEntry>) -> Unit>()
        // The strong listener is added before the weak one, so it is always invoked first.
        onSimStateChange?.let { listeners.add(it) }
        weakOnSimStateChange.get()?.let { listeners.add(it) }
        return listeners
    }

    fun savedEjectedSimEntries(context: Context): List<SimStateEntry> {
        return getSavedSimEjectionEntries(context)
    }
}
