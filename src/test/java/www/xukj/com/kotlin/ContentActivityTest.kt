/*
 * Builds ContentActivity directly with Robolectric, without Host or an update server, and checks
 * its state right after setup. The launch fragment fills content_root with its percentage text
 * hidden, the XKJEnvironment fragment is registered under its tag with its first values, and
 * WebServerService has been started.
 */
package www.xukj.com.kotlin

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import www.xukj.com.kotlin.component.LaunchFragment
import www.xukj.com.kotlin.component.environment.XKJEnvironment
import www.xukj.com.kotlin.component.webserver.WebServerService

@RunWith(RobolectricTestRunner::class)
class ContentActivityTest {
    @Test
    fun launchShowsLaunchScreenAndStartsWebServer() {
        val activity = Robolectric.buildActivity(ContentActivity::class.java).setup().get()
        val launch = activity.supportFragmentManager.findFragmentById(R.id.content_root)
        assertTrue(launch is LaunchFragment)
        assertEquals(View.INVISIBLE, launch!!.requireView().findViewById<TextView>(R.id.percentage)!!.visibility)
        val env = activity.supportFragmentManager.findFragmentByTag("XKJEnvironment") as XKJEnvironment
        // These are the values present before any page runs. The message ports match the ones
        // MessageServer is started on in the messaging tests.
        val values = env.getValue(arrayListOf("OS", "BUILDNO", "MESSAGE_HOST", "MESSAGE_IM_PORT", "MESSAGE_NM_PORT"))
        assertEquals(mapOf("OS" to "android", "BUILDNO" to "130", "MESSAGE_HOST" to "localhost",
            "MESSAGE_IM_PORT" to "32134", "MESSAGE_NM_PORT" to "32135"), values)
        assertEquals(WebServerService::class.java.name, shadowOf(activity).nextStartedService.component!!.className)
    }
}
