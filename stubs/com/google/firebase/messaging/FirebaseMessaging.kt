// Stand-in for Firebase Messaging: the registration token is made on this device; it reaches no
// server.
package com.google.firebase.messaging

import android.os.Bundle

import app.tasks.DispatchHandler
import app.tasks.TaskRunner
import tasks.PendingTask
import tasks.TaskCompletion

import java.util.UUID
import java.util.concurrent.Executors

class FirebaseMessaging private constructor() {
    private val registrationId = UUID.randomUUID().toString()
    private val executor = Executors.newSingleThreadExecutor()

    /** The token, fetched on a background thread. */
    val token: PendingTask
        get() {
            val completion = TaskCompletion()
            executor.execute(TaskRunner(8, this, completion))
            return completion.task
        }

    /** The blocking token fetch: the registration answer, read as the service's reply is. */
    fun a(): String {
        val reply = PendingTask()
        reply.setResult(Bundle().apply { putString("registration_id", registrationId) })
        return DispatchHandler(0, p_2()).parseRegistrationToken(reply) as String
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
