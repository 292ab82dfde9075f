/*
 * Instant-message packet parsed for type "im"; ImHandler forwards channelid, msg and msgid.
 */
package www.xukj.com.kotlin.component.message.server

data class ImMessageFromServer(
    var type: String?,
    var channelid: String?,
    var msg: String?,
    var msgid: String?
)
