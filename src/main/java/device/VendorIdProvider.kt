/*
 * Gives every id provider one shared way to probe for a package and to query that package's
 * content provider; subclasses only choose the package. fetchId calls the callback exactly once,
 * passing null when the query fails.
 */
package device

import android.content.Context
import android.net.Uri

import tasks.ContextRunnable

/**
 * The one mechanism behind every vendor id provider: the vendor's id service is supported when its
 * package is installed, and answers the id as the first column of content://<package>/id.
 */
open class VendorIdProvider(val context: Context, val vendorPackage: String) : IdProvider {
    override fun isSupported(): Boolean =
        try {
            // getPackageInfo throws for a package that is not installed, and the catch turns that
            // into false.
            context.packageManager.getPackageInfo(vendorPackage, 0)
            true
        } catch (e: Exception) {
            false
        }

    override fun fetchId(callback: ContextRunnable) {
        val id = try {
            context.contentResolver.query(Uri.parse("content://$vendorPackage/id"), null, null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null }
        } catch (e: Exception) {
            null
        }
        callback.onIdResult(id)
    }
}
