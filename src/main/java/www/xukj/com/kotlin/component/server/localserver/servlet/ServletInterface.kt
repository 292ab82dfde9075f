/*
 * Defines the contract each local-server servlet fragment implements: onServer receives a
 * ServerRequest, reads its pars and answers through its callback.
 */
package www.xukj.com.kotlin.component.server.localserver.servlet

import android.content.pm.PackageManager
import www.xukj.com.kotlin.component.server.ServerRequest

//-----------------------------------------------------------------------------------------------
// CLASS
//-----------------------------------------------------------------------------------------------
interface ServletInterface {
    @Throws(PackageManager.NameNotFoundException::class)
    fun onServer(request: ServerRequest)
}
