/*
 * The application object sets up the stored preferences and starts the device-id load before any
 * activity runs, and it carries the current push listener.
 */
package com.ixrelia.androidapp

import android.app.Application

import app.runtime.DeviceInfo
import app.runtime.MessageHandler

import device.Prefs

class GlobalApplication : Application() {
    /** Hears push messages; MainActivity sets it while it lives. */
    var messageListener: MessageHandler? = null

    override fun onCreate() {
        super.onCreate()
        // This must come first because Prefs.current is lateinit and throws if it is read before
        // it is set.
        Prefs.current = Prefs(this)
        DeviceInfo.loadDeviceId(this)
    }
}
