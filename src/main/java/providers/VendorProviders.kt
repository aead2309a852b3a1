/*
 * Four providers that differ only in the package they probe and query, each reusing the base
 * class's lookup.
 */
package providers

import android.content.Context

import device.VendorIdProvider

class HonorIdProvider(context: Context) : VendorIdProvider(context, "com.hihonor.id")

class HuaweiIdProvider(context: Context) : VendorIdProvider(context, "com.huawei.hwid")

class OppoIdProvider(context: Context) : VendorIdProvider(context, "com.heytap.openid")

class OppoFallbackIdProvider(context: Context) : VendorIdProvider(context, "com.coloros.mcs")
