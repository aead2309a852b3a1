package com.google.android.gms.internal.measurement

import android.content.Context

import device.VendorIdProvider

/** The id service of devices that report ro.build.uiversion (360 OS). */
class H1(context: Context) : VendorIdProvider(context, "com.qiku.id")
