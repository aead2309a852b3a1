package support

import android.content.Context

import device.VendorIdProvider

/** Mode 8: PRIZE devices' id service. */
class ModeIdProvider(context: Context, val mode: Int) : VendorIdProvider(context, "com.prize.deviceid")
