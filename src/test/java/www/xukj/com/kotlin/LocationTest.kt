/*
 * Exercises the getlocation servlet under each permission state. Most tests shadow
 * GoogleApiAvailability and FusedLocationProviderClient and set the fix through the
 * LocationManager shadow. The last test runs without those shadows. When an answer comes only
 * after a permission result, it is found among the page scripts, because call has already stopped
 * waiting.
 */
package www.xukj.com.kotlin

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import host.PageWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import playservices.ShadowFusedLocationProviderClient
import playservices.ShadowGoogleApiAvailability

class LocationTest : AppTest() {
    /**
     * Tests that expect no answer yet pass a short wait of 1 second.
     */
    private fun locate(seconds: Long = 5) = call("post", "{\"url\":\"https://localhost/getlocation\",\"data\":\"{}\"}", seconds)

    private fun grant() = shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)

    @Test
    @Config(shadows = [ShadowGoogleApiAvailability::class, ShadowFusedLocationProviderClient::class])
    fun grantedPermissionAnswersTheLastFix() {
        launch()
        grant()
        // The reply's data carries latitude and longitude as JSON numbers.
        shadowOf(host.app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 25.03
            longitude = 121.56
        })
        assertEquals("{\"status\":200,\"data\":\"{\\\"latitude\\\":25.03,\\\"longitude\\\":121.56}\"}", locate())
    }

    @Test
    @Config(shadows = [ShadowGoogleApiAvailability::class, ShadowFusedLocationProviderClient::class])
    fun permissionRequestedWithRationaleAnswersTheFixOnceGranted() {
        launch()
        for (permission in listOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)) {
            shadowOf(host.app.packageManager).setShouldShowRequestPermissionRationale(permission, true)
        }
        shadowOf(host.app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 25.03
            longitude = 121.56
        })
        // Without permission the request stays pending, so no answer comes within 1 second. The
        // permission request must use code 0xFF.
        assertNull(locate(1))
        val request = shadowOf(host.activity).lastRequestedPermission
        assertEquals(0xFF, request.requestCode)
        grant()
        // The test delivers the granted result by hand. The pending request is then answered with
        // the fix as a late onResponse script.
        host.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        assertTrue(host.until(5) {
            PageWebView.scripts.any { it.contains("{\"status\":200,\"data\":\"{\\\"latitude\\\":25.03,\\\"longitude\\\":121.56}\"}") }
        })
    }

    @Test
    @Config(shadows = [ShadowGoogleApiAvailability::class, ShadowFusedLocationProviderClient::class])
    fun refusedPermissionAnswers401AndOffersSettings() {
        launch()
        // The first request asks the user.
        assertNull(locate(1))
        val request = shadowOf(host.activity).lastRequestedPermission
        // Denying the request answers the pending call with 401.
        host.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        assertTrue(host.until(5) { PageWebView.scripts.any { it.endsWith(",{\"status\":401});") } })
        // A later request is answered with 401 at once and shows a warning dialog.
        assertEquals("{\"status\":401}", locate())
        assertEquals("警告", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }

    @Test
    @Config(shadows = [ShadowGoogleApiAvailability::class, ShadowFusedLocationProviderClient::class])
    fun noFixAnswers404() {
        launch()
        grant()
        // Permission is granted but no fix was simulated, so the answer is 404.
        assertEquals("{\"status\":404}", locate())
    }

    @Test
    fun missingPlayServicesAnswers404() {
        // Without the Play services shadows, the request also ends with 404.
        launch()
        grant()
        assertEquals("{\"status\":404}", locate())
    }
}
