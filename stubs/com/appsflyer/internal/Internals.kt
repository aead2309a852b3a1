// Stand-in for AppsFlyer SDK internals: each call records what it is given.
package com.appsflyer.internal

import android.content.Context
import android.content.Intent
import android.util.Log

class AFe1zSDK

fun interface AFd1cSDK {
    fun onRemoteConfigUpdateFinished(sdk: AFe1zSDK?)
}

class AFa1dSDK {
    val intents = ArrayList<Intent>()
    var remoteConfig: AFe1zSDK? = null

    companion object {
        /** Takes an intent the app was opened with. */
        @JvmStatic
        fun f(sdk: AFa1dSDK, context: Context, intent: Intent) {
            sdk.intents.add(intent)
        }

        /** Takes the finished remote configuration update. */
        @JvmStatic
        fun b(sdk: AFa1dSDK, update: AFe1zSDK?) {
            sdk.remoteConfig = update
        }
    }
}

class AFc1wSDK {
    val errors = ArrayList<Pair<String, Throwable>>()

    companion object {
        /** Records and logs an error. */
        @JvmStatic
        fun a(sdk: AFc1wSDK, error: Throwable, message: String) {
            sdk.errors.add(message to error)
            Log.e("AppsFlyer", message, error)
        }
    }
}
