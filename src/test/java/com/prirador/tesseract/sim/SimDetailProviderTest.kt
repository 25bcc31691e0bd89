/*
 * Checks the JSON that SimDetailProvider builds from Robolectric's telephony, subscription and
 * connectivity shadows. Each test changes shadow state and then builds a fresh provider through
 * details(), so every result reflects the state set just before it. Carrier entries are compared
 * as four strings in a fixed order. One path grants READ_PHONE_STATE and lists subscriptions,
 * while the other has no permission and reports the default SIM.
 */
package com.prirador.tesseract.sim

import android.Manifest
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

@RunWith(RobolectricTestRunner::class)
class SimDetailProviderTest {

    private val context: Application = RuntimeEnvironment.getApplication()
    private val telephony = shadowOf(context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
    private val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private fun details() = SimDetailProvider(context).getAvailableSimCardDetails()

    /**
     * Attaches capabilities carrying only the given transports to whatever network is currently
     * active.
     */
    private fun onNetwork(vararg transports: Int) {
        val capabilities = ShadowNetworkCapabilities.newInstance()
        transports.forEach { shadowOf(capabilities).addTransportType(it) }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /**
     * Reads the carrier at index as name, country ISO, MCC and MNC, the order the assertions list
     * them in.
     */
    private fun carrier(json: JSONObject, index: Int) = json.getJSONArray("carriers").getJSONObject(index).let {
        listOf("carrierName", "isoCountryCode", "mobileCountryCode", "mobileNetworkCode").map { key -> it.getString(key) }
    }

    @Test
    fun withPermissionListsActiveSubscriptions() {
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        val subscriptions = shadowOf(context.getSystemService(SubscriptionManager::class.java))
        // With the permission but no active subscriptions yet, no SIM counts as inserted;
        // getString accepts the flag whether it is stored as a boolean or as text.
        assertEquals("false", details().getString("isSimInserted"))

        subscriptions.setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(1).setCarrierName("Airtel").setCountryIso("in")
                .setMcc("404").setMnc("10").buildSubscriptionInfo(),
            SubscriptionInfoBuilder.newBuilder().setId(2).setCarrierName("Vodafone").setCountryIso("gb")
                .setMcc("234").setMnc("15").buildSubscriptionInfo()
        )
        // Mobile data switched on and a Wi-Fi transport drive isMobileNetworkEnabled and
        // currentTransportType below.
        telephony.setDataEnabled(true)
        onNetwork(NetworkCapabilities.TRANSPORT_WIFI)

        val json = details()
        assertEquals("true", json.getString("isSimInserted"))
        assertEquals("true", json.getString("isMobileNetworkEnabled"))
        assertEquals("WiFi", json.getString("currentTransportType"))
        assertEquals(2, json.getJSONArray("carriers").length())
        assertEquals(listOf("Airtel", "in", "404", "10"), carrier(json, 0))
        assertEquals(listOf("Vodafone", "gb", "234", "15"), carrier(json, 1))
    }

    @Test
    fun withoutPermissionReportsTheDefaultSim() {
        // No permission is granted here, so the report comes from the default SIM: sim operator
        // "40410" yields MCC "404" and MNC "10", and the name comes from the network operator
        // name.
        telephony.setSimState(TelephonyManager.SIM_STATE_READY)
        telephony.setSimOperator("40410")
        telephony.setNetworkOperatorName("Airtel")
        telephony.setSimCountryIso("in")

        val json = details()
        assertEquals("true", json.getString("isSimInserted"))
        assertEquals(1, json.getJSONArray("carriers").length())
        assertEquals(listOf("Airtel", "in", "404", "10"), carrier(json, 0))

        // Once the SIM is absent the carriers key is left out entirely rather than written as an
        // empty array.
        telephony.setSimState(TelephonyManager.SIM_STATE_ABSENT)
        val absent = details()
        assertEquals("false", absent.getString("isSimInserted"))
        assertFalse(absent.has("carriers"))
    }

    @Test
    fun transportTypeFollowsTheActiveNetwork() {
        onNetwork(NetworkCapabilities.TRANSPORT_CELLULAR)
        assertEquals("Mobile Data", details().getString("currentTransportType"))

        // With both cellular and Wi-Fi present, "WiFi" is reported, so Wi-Fi takes precedence over
        // cellular.
        onNetwork(NetworkCapabilities.TRANSPORT_CELLULAR, NetworkCapabilities.TRANSPORT_WIFI)
        assertEquals("WiFi", details().getString("currentTransportType"))

        // Clearing the active network info makes the provider report no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertEquals("No internet connection", details().getString("currentTransportType"))
    }
}
