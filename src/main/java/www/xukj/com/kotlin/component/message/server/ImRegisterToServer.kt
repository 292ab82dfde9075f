/*
 * IM registration request, typed "imregister" and keyed by device id.
 */
package www.xukj.com.kotlin.component.message.server

data class ImRegisterToServer(val type: String = "imregister", val deviceid: String?)
