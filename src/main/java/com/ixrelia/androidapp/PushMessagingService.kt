/*
 * The service lives apart from the activity, so when no activity is alive the listener is null and
 * the message is dropped.
 */
package com.ixrelia.androidapp

import com.google.firebase.messaging.g_2

import org.json.JSONObject

/** Hands a push message's data, as JSON, to the listener MainActivity set. */
class PushMessagingService : g_2() {
    override fun onMessageReceived(data: Map<String, String>) {
        (application as GlobalApplication).messageListener?.invoke(JSONObject(data).toString())
    }
}
