/*
 * A vendor id provider that also carries two font state fields, both null until other code sets
 * them.
 */
package support

import android.content.Context

import device.VendorIdProvider
import holders.RequestHolder
import typeface.ConfigHolder

/** Xiaomi's id service; also the font state that TaskCallback kind 3 reads. */
class ContextState(context: Context) : VendorIdProvider(context, "com.miui.idprovider") {
    var config: ConfigHolder? = null
    var requestHolder: RequestHolder? = null
}
