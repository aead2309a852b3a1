/*
 * Chooses an id-service package by mode; the one-argument constructor uses mode 0, and unlisted
 * modes, such as 4, take the last package.
 */
package providers

import android.content.Context

import device.VendorIdProvider

/** Mode 0 Coolpad, 1 the system id service, 2 Meizu, 3 Nubia, other modes vivo. */
class DeviceIdHelper(context: Context, val mode: Int) : VendorIdProvider(
    context,
    when (mode) {
        0 -> "com.coolpad.deviceidsupport"
        1 -> "com.android.deviceidservice"
        2 -> "com.meizu.flyme.openidsdk"
        3 -> "cn.nubia.identity"
        else -> "com.vivo.vms"
    }
) {
    constructor(context: Context) : this(context, 0)
}
