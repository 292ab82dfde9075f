package playservices

import android.location.Location
import android.location.LocationManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for Google Play services' fused location (stubs/): the last location is the newest
 * last known location of the device's LocationManager, null when there is none.
 */
@Implements(FusedLocationProviderClient::class)
class ShadowFusedLocationProviderClient {
    @Implementation
    fun getLastLocation(): Task<Location?> {
        val locationManager = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)
        // Completes at once from LocationManager, not through the fused provider of Play services.
        return Tasks.forResult(locationManager.allProviders.mapNotNull { locationManager.getLastKnownLocation(it) }.maxByOrNull { it.time })
    }
}
