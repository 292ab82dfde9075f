package www.xukj.com.kotlin.component.server

import android.content.pm.PackageManager
import java.net.MalformedURLException

/**
 * Implementations pick their handler from the "url" entry inside the request's JSON parameters.
 */
interface ServerInterface {
    /**
     * Method for getting information
     * @param request [ServerRequest] parameters
     */
    @Throws(PackageManager.NameNotFoundException::class, MalformedURLException::class)
    fun get(request: ServerRequest)

    /**
     * Method for issuing commands
     * @param request [ServerRequest] parameters
     */
    @Throws(PackageManager.NameNotFoundException::class, MalformedURLException::class)
    fun post(request: ServerRequest)
}
