/*
 * Tracks the device's cellular signal strength for the SDK and reports it through
 * JXLSDKMgr.getNetworkState. onRegisterNetworkReceiver saves the activity in shared companion
 * state and subscribes one shared listener to signal-strength changes. Each change reads the level
 * and sends it together with the network type taken from the saved activity. Registration must
 * come first so that the activity is set when callbacks arrive.
 */
package com.dalrovel.sdk

import android.app.Activity
import android.content.Context
import android.telephony.PhoneStateListener
import android.telephony.SignalStrength
import android.telephony.TelephonyManager
import android.util.Log
import com.dalrovel.sdk.ibridge.JXLSDKMgr

class kotlinUtil {
    companion object {
        val TAG = "kotlinUtil";
        /**
         * Written only by onRegisterNetworkReceiver and read by the listener on each callback;
         * onUnregisterNetworkReceiver leaves it set.
         */
        var m_AC : Activity? = null;

        fun test_static(arg1:Int, arg2:String) {
            Log.i(TAG, "test_static function call. arg1: $arg1 arg2: $arg2");
        }

        fun onRegisterNetworkReceiver(_ac:Activity) {
            m_AC = _ac;
            try {
                Log.i(TAG, "onRegisterNetworkReceiver");
                // A missing or non-TelephonyManager service gives null through the safe cast, so
                // listen is skipped without an exception.
                val telephonyManager = (_ac.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager);
                telephonyManager?.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
            } catch (e:Exception) {
                Log.i(TAG, "onRegisterNetworkReceiver Exception: ${e.localizedMessage}");
            }

        }
        fun onUnregisterNetworkReceiver(_ac:Activity) {
            try {
                Log.i(TAG, "onUnregisterNetworkReceiver");
                val telephonyManager = (_ac.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager);
                // LISTEN_NONE with this same listener instance stops the updates started in
                // onRegisterNetworkReceiver.
                telephonyManager?.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            } catch (e:Exception) {
                Log.i(TAG, "onUnregisterNetworkReceiver Exception: ${e.localizedMessage}");
            }
        }

        /**
         * A single instance shared by register and unregister, so both calls refer to the same
         * subscription.
         */
        private val phoneStateListener = object : PhoneStateListener() {
            override fun onSignalStrengthsChanged(signalStrength: SignalStrength) {
                // Signal level read via reflection; stays 0 if unavailable
                var nLevel = 0;
                try {
                    val getLevelMethod = signalStrength.javaClass.getDeclaredMethod("getLevel");
                    nLevel = getLevelMethod.invoke(signalStrength) as Int;
                } catch (e:Exception) {
                    Log.i(TAG, "onSignalStrengthsChanged Exception: ${e.localizedMessage}");
                }
                // Reported on every callback, even when the lookup failed, so a 0 goes out.
                JXLSDKMgr.getNetworkState(XlUtil.GetNetworkType(m_AC), nLevel);
            }
        }
    }
    fun test(arg:String) : String {
        Log.i(TAG, "test function call. return String: $arg");
        return arg;
    }

}
