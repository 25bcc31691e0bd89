/*
 * Sends SIM state broadcasts through Robolectric and checks what reaches the listeners and what
 * PriradorSimStateReceiverApi reads back from shared preferences. Each send idles the main looper
 * so the receiver has run before the assertions. Listeners are held on the shared API object, so
 * they are reset after every test to keep one test's lambdas from seeing another test's
 * broadcasts.
 */
package com.prirador.tesseract.sim

import android.content.Context
import android.content.Intent
import com.prirador.tesseract.SimStateEntry
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PriradorSimStateReceiverTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * A null state sends the action with no "ss" extra, which the receiver must ignore.
     */
    private fun simStateChanged(state: String?) {
        val intent = Intent("android.intent.action.SIM_STATE_CHANGED")
        state?.let { intent.putExtra("ss", it) }
        context.sendBroadcast(intent)
        ShadowLooper.idleMainLooper()
    }

    private fun states(entries: List<SimStateEntry>?) = entries?.map { it.state }

    @After
    fun resetListeners() {
        PriradorSimStateReceiverApi.setSimStateChangeListener(null)
        PriradorSimStateReceiverApi.setWeakSimStateChangeListener {}
    }

    @Test
    fun broadcastIsStoredAndHandedToBothListenersNewestFirst() {
        var strong: List<SimStateEntry>? = null
        var weak: List<SimStateEntry>? = null
        // Kept in a local so the test holds its own reference to the weak listener while the
        // broadcasts arrive.
        val weakListener: (List<SimStateEntry>) -> Unit = { weak = it }
        PriradorSimStateReceiverApi.setSimStateChangeListener { strong = it }
        PriradorSimStateReceiverApi.setWeakSimStateChangeListener(weakListener)

        simStateChanged("ABSENT")
        // Gives the second entry a later transaction time so the strict ordering check below can
        // pass.
        Thread.sleep(5)
        simStateChanged("READY")

        assertEquals(listOf("READY", "ABSENT"), states(strong))
        assertEquals(listOf("READY", "ABSENT"), states(weak))
        val saved = PriradorSimStateReceiverApi.savedEjectedSimEntries(context)
        assertEquals(listOf("READY", "ABSENT"), states(saved))
        assertTrue(saved[0].transactionTime > saved[1].transactionTime)
    }

    @Test
    fun otherActionsMissingExtrasAndRemovedListenersAreIgnored() {
        var received: List<SimStateEntry>? = null
        PriradorSimStateReceiverApi.setSimStateChangeListener { received = it }

        // An unrelated action is rejected even when it carries a valid-looking extra.
        PriradorSimStateReceiver().onReceive(context, Intent("other.action").putExtra("ss", "ABSENT"))
        simStateChanged(null)
        assertNull(received)
        assertTrue(PriradorSimStateReceiverApi.savedEjectedSimEntries(context).isEmpty())

        PriradorSimStateReceiverApi.setSimStateChangeListener(null)
        simStateChanged("ABSENT")
        assertNull(received)
    }

    @Test
    fun storedStringsThatDoNotParseAreSkippedAndDroppedOnSave() {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // commit writes synchronously, so the set is in place before it is read; of the three
        // strings only "ABSENT-5" parses, into SimStateEntry("ABSENT", 5).
        prefs.edit().putStringSet(SIM_EJECTION_ENTRY_KEY, setOf("A-B-1", "READY-x", "ABSENT-5")).commit()

        assertEquals(listOf(SimStateEntry("ABSENT", 5)), PriradorSimStateReceiverApi.savedEjectedSimEntries(context))

        // Saving after this broadcast rewrites the set from the parsed entries, keeping "ABSENT-5"
        // plus the new READY entry and dropping the two bad strings.
        simStateChanged("READY")
        val stored = prefs.getStringSet(SIM_EJECTION_ENTRY_KEY, emptySet())!!
        assertEquals(2, stored.size)
        assertTrue("ABSENT-5" in stored && stored.any { it.startsWith("READY-") })
    }
}
