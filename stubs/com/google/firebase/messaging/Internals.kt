// Stand-in for Firebase Messaging internals: each records what it is given or runs what it holds.
package com.google.firebase.messaging

import android.content.Intent

/** The registration service's reply parser. */
class p_2

/** Notes the intents of opened notifications. */
object D {
    val opened = ArrayList<Intent>()

    @JvmStatic
    fun b(intent: Intent) {
        opened.add(intent)
    }
}

/** A topic operation; [b] is completed through c. */
class F_2 {
    val b = Completion()

    class Completion {
        var done = false
        var value: Any? = null

        fun c(result: Any?) {
            done = true
            value = result
        }
    }
}

/** Takes the intents delivered to the messaging service. */
class k_2 {
    val received = ArrayList<Intent>()

    fun a(intent: Intent) {
        received.add(intent)
    }
}

/** A deferred call: a() runs it. */
class q_2(private val call: () -> Any?) {
    fun a(): Any? = call()
}
