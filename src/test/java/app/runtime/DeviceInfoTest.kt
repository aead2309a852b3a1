/*
 * Tests DeviceInfo.loadDeviceId, which picks a source for the device id from the manufacturer,
 * brand, installed vendor packages, SDK level, permissions and storage. It caches the chosen
 * provider in ParcelableSnapshotMutableState.idProvider and stores the id in
 * Prefs.current.deviceId. VendorIdService answers every query with "id-of-" plus the queried
 * authority, so each test can tell which vendor package was asked. The last two tests cover the id
 * hash and the DeviceInfo listener.
 */
package app.runtime

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.PackageInfo
import android.database.MatrixCursor
import android.net.Uri
import android.os.Build
import android.os.Environment

import androidx.compose.runtime.ParcelableSnapshotMutableState
import device.Prefs
import emoji.EmojiLoader
import providers.HuaweiIdProvider
import requests.FontRequest

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers

import java.util.UUID

/** Plays a vendor's id service: answers the id at content://<vendor package>/id. */
class VendorIdService : ContentProvider() {
    override fun onCreate() = true

    /**
     * One row in one column named id; the projection, selection and sort are all ignored.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        MatrixCursor(arrayOf("id")).apply { addRow(arrayOf("id-of-" + uri.authority)) }

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class DeviceInfoTest {
    private val application: Application = RuntimeEnvironment.getApplication()
    private val sdk = Build.VERSION.SDK_INT

    @Before
    fun forget() {
        // The provider cache and the stored id are both static, so without clearing them one
        // test's result would carry over into the next.
        ParcelableSnapshotMutableState.idProvider = null
        Prefs.current.deviceId = null
    }

    @After
    fun restoreSdk() {
        // SDK_INT is a static field overwritten by reflection, so its real value must be put back
        // or later tests would run at the faked level.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }

    private fun installVendor(vendorPackage: String) {
        // The package makes the vendor look installed, and the provider, registered with the
        // package name as its authority, answers that vendor's id query.
        shadowOf(application.packageManager).installPackage(PackageInfo().apply { packageName = vendorPackage })
        Robolectric.setupContentProvider(VendorIdService::class.java, vendorPackage)
    }

    @Test
    fun plainDeviceFallsBackToAStoredGuid() {
        // With no vendor present, the FontRequest provider is chosen and a canonical random UUID
        // is stored. The client id is 32 lowercase hex digits, and no GUID file is returned yet.
        DeviceInfo.loadDeviceId(application)
        assertTrue(ParcelableSnapshotMutableState.idProvider is FontRequest)
        val id = Prefs.current.deviceId!!
        assertEquals(id, UUID.fromString(id).toString())
        assertTrue(Prefs.getClientId().matches(Regex("[0-9a-f]{32}")))
        assertNull(DeviceInfo.getGuidFile(application))
    }

    @Test
    fun vendorProvidersAnswerTheIdAndAreCached() {
        // A matching manufacturer plus the installed vendor package yields an EmojiLoader in mode
        // 7, and that provider's answer becomes the id.
        ShadowBuild.setManufacturer("samsung")
        installVendor("com.samsung.android.deviceidservice")
        DeviceInfo.loadDeviceId(application)
        assertEquals(7, (ParcelableSnapshotMutableState.idProvider as EmojiLoader).mode)
        assertEquals("id-of-com.samsung.android.deviceidservice", Prefs.current.deviceId)

        // With an unrecognized manufacturer, the brand alone selects HuaweiIdProvider. Once
        // cached, that provider is kept even after the brand changes, as the equal cached instance
        // shows.
        ParcelableSnapshotMutableState.idProvider = null
        ShadowBuild.setManufacturer("unknown")
        ShadowBuild.setBrand("HONOR")
        installVendor("com.huawei.hwid")
        DeviceInfo.loadDeviceId(application)
        val cached = ParcelableSnapshotMutableState.idProvider
        assertTrue(cached is HuaweiIdProvider)
        assertEquals("id-of-com.huawei.hwid", Prefs.current.deviceId)
        ShadowBuild.setBrand("SAMSUNG")
        DeviceInfo.loadDeviceId(application)
        assertEquals(cached, ParcelableSnapshotMutableState.idProvider)
    }

    @Test
    fun olderDevicesUseTheImeiOrTheGuidFile() {
        // At SDK 28 with the phone-state permission granted, the IMEI from the shadow telephony
        // manager is stored exactly as given.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        shadowOf(application.getSystemService(android.telephony.TelephonyManager::class.java)).setImei("356938035643809")
        DeviceInfo.loadDeviceId(application)
        assertEquals("356938035643809", Prefs.current.deviceId)

        // At SDK 29 with external storage mounted, the stored id equals the GUID file's text.
        // After the stored id is cleared, the next load restores that same GUID.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 29)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        DeviceInfo.loadDeviceId(application)
        val guid = Prefs.current.deviceId
        assertEquals(guid, DeviceInfo.getGuidFile(application)!!.readText())
        Prefs.current.deviceId = null
        DeviceInfo.loadDeviceId(application)
        assertEquals(guid, Prefs.current.deviceId)
    }

    @Test
    fun hashOfTheStoredId() {
        // With no stored id the hash is empty; for "abc" it is the fixed 32-digit hex digest
        // shown.
        assertEquals("", DeviceInfo.deviceIdHash())
        Prefs.current.deviceId = "abc"
        assertEquals("900150983cd24fb0d6963f7d28e17f72", DeviceInfo.deviceIdHash())
    }

    @Test
    fun listenerAndRuleModes() {
        // The two-argument constructor makes a listener whose toString wraps the name in angle
        // brackets; the one-argument form does not, and its getQuery returns the name. Both
        // callbacks log under the vegasAppLog tag and include the name.
        val listener = DeviceInfo("deposit", 2)
        assertEquals("<deposit>", listener.toString())
        assertNotEquals("<deposit>", DeviceInfo("deposit").toString())
        assertEquals("deposit", DeviceInfo("deposit").getQuery())
        listener.onSuccess()
        listener.onError(3, "refused")
        val logs = ShadowLog.getLogsForTag("vegasAppLog").map { it.msg }
        assertTrue(logs.any { it.contains("deposit") && it.contains("successfully") })
        assertTrue(logs.any { it.contains("deposit") && it.contains("refused") })
    }
}
