/*
 * Server reply to an IM registration, giving its operation status.
 */
package www.xukj.com.kotlin.component.message.server

data class ImRegisterFromServer(var type: String, var opstatus: String?)
