/*
 * Heartbeat request sent by ImHandler; type defaults to "heartbeat".
 */
package www.xukj.com.kotlin.component.message.server

data class HearbeatToServer(
    val type: String = "heartbeat"
)
