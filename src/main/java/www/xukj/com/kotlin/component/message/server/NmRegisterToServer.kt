/*
 * Notification registration that NmHandler sends when the channel opens.
 */
package www.xukj.com.kotlin.component.message.server

data class NmRegisterToServer(val type: String = "notifyregister", var deviceid: String?)
