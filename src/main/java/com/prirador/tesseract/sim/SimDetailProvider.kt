/*
 * Builds a JSONObject that describes the device's SIM cards and its current network transport.
 * getAvailableSimCardDetails is the entry point. With READ_PHONE_STATE granted, it lists the
 * carrier data of each active subscription from SubscriptionManager. Otherwise it falls back to
 * getDefaultSimCardDetails, which reads only the TelephonyManager SIM. Both paths write
 * currentTransportType, isSimInserted as the string "true" or "false", an optional
 * isMobileNetworkEnabled and a carriers array, so callers read either result through the same
 * keys.
 */
package com.prirador.tesseract.sim

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.util.Log
import androidx.core.content.ContextCompat
import org.json.JSONArray
import org.json.JSONObject

class SimDetailProvider(val context: Context) {

    private fun getDefaultSimCardDetails(): JSONObject {
        val jsonObject = JSONObject()
        val networkName = getNetworkType()
        jsonObject.put("currentTransportType", networkName)
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Carrier fields are read only when the SIM reports READY; any other state, such as absent
        // or PIN-locked, is reported as isSimInserted "false".
        if (telephonyManager.simState == TelephonyManager.SIM_STATE_READY) {
            val carrierName = telephonyManager.networkOperatorName ?: ""
            val isoCountryCode = telephonyManager.simCountryIso ?: ""
            val mccmnc = telephonyManager.simOperator ?: ""
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val isMobileNetworkEnabled = telephonyManager.isDataEnabled.toString()
                jsonObject.put("isMobileNetworkEnabled", isMobileNetworkEnabled)
            }
            jsonObject.put("isSimInserted", "true")
            val jArray = JSONArray()
            try {
                val carrierJsonObject = JSONObject()
                carrierJsonObject.put("carrierName", carrierName)
                carrierJsonObject.put("isoCountryCode", isoCountryCode)
                // simOperator holds the MCC followed by the MNC, with the MCC as its first three
                // digits, so "310260" gives MCC "310" and MNC "260". A value shorter than three
                // characters throws here before anything is added, so carriers is written as an
                // empty array.
                val mnc = mccmnc.substring(3)
                carrierJsonObject.put("mobileNetworkCode", mnc)
                val mcc = mccmnc.substring(0, 3)
                carrierJsonObject.put("mobileCountryCode", mcc)
                jArray.put(carrierJsonObject)
            } catch (e: Exception) {
                Log.d("TESSERACT", "Error while getting default sim state", e)
            }
            jsonObject.put("carriers", jArray)
        } else {
            jsonObject.put("isSimInserted", "false")
        }
        return jsonObject
    }

    private fun getNetworkType(): String {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A missing active network and missing capabilities both return "No internet connection"
        // rather than throwing.
        val activeNetwork = connectivityManager.activeNetwork ?: return "No internet connection"
        val capabilities =
            connectivityManager.getNetworkCapabilities(activeNetwork) ?: return "No internet connection"

        // The checks run in order, so a network that has both Wi-Fi and cellular transports
        // reports "WiFi".
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WiFi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Mobile Data"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN) -> "LoWPAN"
            else -> "Unknown"
        }
    }

    fun getAvailableSimCardDetails(): JSONObject {
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val subscriptionManager =
            context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
        val permissionPhoneState = android.Manifest.permission.READ_PHONE_STATE
        // Without READ_PHONE_STATE, the subscription list is never queried, and only the
        // TelephonyManager SIM's details are returned.
        if (ContextCompat.checkSelfPermission(
                context,
                permissionPhoneState
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return getDefaultSimCardDetails()
        }
        val jsonObject = JSONObject()
        val networkName = getNetworkType()
        jsonObject.put("currentTransportType", networkName)
        val subscriptionInfoList = subscriptionManager.activeSubscriptionInfoList
        // A null list and an empty list are both reported as no SIM inserted, and then no carriers
        // key is written.
        if (subscriptionInfoList != null && subscriptionInfoList.isNotEmpty()) {
            jsonObject.put("isSimInserted", "true")
            val jArray = JSONArray()
            for (subscriptionInfo in subscriptionInfoList) {
                if (subscriptionInfo != null) {
                    val carrierName = subscriptionInfo.carrierName
                    val isoCountryCode = subscriptionInfo.countryIso
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // The data-enabled flag comes from the one TelephonyManager, so it is a
                        // device-wide value; each subscription's pass rewrites the same top-level
                        // key.
                        val isMobileNetworkEnabled = telephonyManager.isDataEnabled.toString()
                        jsonObject.put("isMobileNetworkEnabled", isMobileNetworkEnabled)
                    }
                    val carrierJsonObject = JSONObject()
                    carrierJsonObject.put("carrierName", carrierName)
                    carrierJsonObject.put("isoCountryCode", isoCountryCode)
                    // mncString and mccString exist only from Android 12 (API S), so on older
                    // versions each carrier entry holds just its name and country code.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        val mobileNetworkCode = subscriptionInfo.mncString
                        // Each code is added only when non-null, so a carrier entry may hold one
                        // code, both codes or neither.
                        if (mobileNetworkCode != null) {
                            carrierJsonObject.put("mobileNetworkCode", mobileNetworkCode)
                        }
                        val mobileCountryCode = subscriptionInfo.mccString
                        if (mobileCountryCode != null) {
                            carrierJsonObject.put("mobileCountryCode", mobileCountryCode)
                        }
                    }
                    jArray.put(carrierJsonObject)
                }
            }
            jsonObject.put("carriers", jArray)

        } else {
            jsonObject.put("isSimInserted", "false")
        }

        return jsonObject
    }
}
