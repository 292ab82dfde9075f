/*
 * Reply to a notification registration; its arrival starts NmHandler's heartbeats.
 */
package www.xukj.com.kotlin.component.message.server

data class NmRegisterFromServer(var type: String?, var opstatus: String?)
