/*
 * Picks one id-service package by mode and leaves the probing and querying to the base class.
 * Unlisted modes, such as 0 or 6, fall to the last package.
 */
package emoji

import android.content.Context

import device.VendorIdProvider

/** Mode 3 ASUS, 4 FreemeOS, 5 Lenovo and Motorola, 7 Samsung, other modes the MSA id service. */
class EmojiLoader(context: Context, val mode: Int) : VendorIdProvider(
    context,
    when (mode) {
        3 -> "com.asus.msa.SupplementaryDID"
        4 -> "com.android.creator"
        5 -> "com.zui.deviceidservice"
        7 -> "com.samsung.android.deviceidservice"
        else -> "com.mdid.msa"
    }
)
