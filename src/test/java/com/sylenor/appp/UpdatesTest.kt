/*
 * Checks the updates channel of a launched MainActivity. It covers the download directory it
 * reports, the version code, whether installing is allowed and the settings screen it opens. It
 * also checks how install hands an APK to the installer through a FileProvider content URI.
 */
package com.sylenor.appp

import android.content.Intent
import android.provider.Settings
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdatesTest {

    @Test
    fun updatesDirVersionCodeAndInstallSettings() {
        val activity = launch().get()
        val dir = activity.call("updates", "updatesDir").value as String
        // Repeated calls report the same path, which is the updates folder under the cache
        // directory.
        assertEquals(dir, activity.call("updates", "updatesDir").value)
        assertEquals(File(activity.cacheDir, "updates").absolutePath, dir)
        assertEquals(1L, activity.call("updates", "versionCode").value)
        // canInstall reports false here. openInstallSettings then starts the unknown-sources
        // screen with a package URI for this app.
        assertEquals(false, activity.call("updates", "canInstall").value)
        activity.call("updates", "openInstallSettings")
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.sylenor.appp", settings.dataString)
    }

    @Test
    fun installOffersTheApkThroughTheFileProvider() {
        val activity = launch().get()
        val apk = File(activity.call("updates", "updatesDir").value as String, "app.apk").apply { writeText("apk") }
        activity.call("updates", "install", mapOf("path" to apk.absolutePath))
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The file goes out as a content URI under the updates authority, with the read grant flag
        // set so the receiving installer can open it.
        assertEquals("content", view.data!!.scheme)
        assertEquals("com.sylenor.appp.updates", view.data!!.authority)
        assertEquals("application/vnd.android.package-archive", view.type)
        assertNotEquals(0, view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Both a path to a file that does not exist and a call with no path fail with error code
        // missing.
        assertEquals("missing", activity.call("updates", "install", mapOf("path" to "/nope.apk")).error)
        assertEquals("missing", activity.call("updates", "install").error)
    }
}
