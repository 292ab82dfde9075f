/*
 * Heartbeat reply that CommonHandler builds from packets typed "heartbeat".
 */
package www.xukj.com.kotlin.component.message.server

data class HearbeatFromServer(
    var type: String?
)
