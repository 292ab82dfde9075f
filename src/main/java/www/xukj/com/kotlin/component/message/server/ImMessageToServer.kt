/*
 * Outgoing IM frame, typed "im", carrying a channel id and a message id.
 */
package www.xukj.com.kotlin.component.message.server

data class ImMessageToServer(val type: String = "im", var channelid: String?, var msgid: String?)
