/*
 * Notification pushed by the server, with a sound flag that defaults to false.
 */
package www.xukj.com.kotlin.component.message.server

data class NmMessageFromServer(var type: String?, var channelid: String?, var msg: String?, var title: String?, var issound: Boolean = false)
