package www.xukj.com.kotlin

import android.Manifest
import android.location.Location
import android.location.LocationManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import playservices.ShadowFusedLocationProviderClient
import playservices.ShadowGoogleApiAvailability

class LocationTest : AppTest() {
    private fun locate() = call("post", "{\"url\":\"https://localhost/getlocation\",\"data\":\"{}\"}", 5)

    private fun grant() = shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)

    @Test
    @Config(shadows = [ShadowGoogleApiAvailability::class, ShadowFusedLocationProviderClient::class])
    fun grantedPermissionAnswersTheLastFix() {
        launch()
        grant()
        shadowOf(host.app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 25.03
            longitude = 121.56
        })
        assertEquals("{\"status\":200,\"data\":\"{\\\"latitude\\\":25.03,\\\"longitude\\\":121.56}\"}", locate())
    }

    @Test
    @Config(shadows = [ShadowGoogleApiAvailability::class, ShadowFusedLocationProviderClient::class])
    fun refusedPermissionAnswers401AndOffersSettings() {
        launch()
        assertEquals("{\"status\":401}", locate())
        assertEquals("警告", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }

    @Test
    @Config(shadows = [ShadowGoogleApiAvailability::class, ShadowFusedLocationProviderClient::class])
    fun noFixAnswers404() {
        launch()
        grant()
        assertEquals("{\"status\":404}", locate())
    }

    @Test
    fun missingPlayServicesAnswers404() {
        launch()
        grant()
        assertEquals("{\"status\":404}", locate())
    }
}
