// Stand-in for the Adjust SDK's activity handler: it records the sharing settings and the config.
package com.adjust.sdk

class AdjustThirdPartySharing

class ActivityHandler {
    val sharings = ArrayList<AdjustThirdPartySharing>()
    var config: AdjustConfig? = null

    companion object {
        @JvmStatic
        fun U(sharing: AdjustThirdPartySharing, handler: ActivityHandler) {
            handler.sharings.add(sharing)
        }

        @JvmStatic
        fun g(handler: ActivityHandler, config: AdjustConfig) {
            handler.config = config
        }
    }
}
