package providers

import android.content.Context

import device.VendorIdProvider

/** The id service of devices that report ro.build.uiversion (360 OS). */
class QikuIdProvider(context: Context) : VendorIdProvider(context, "com.qiku.id")
