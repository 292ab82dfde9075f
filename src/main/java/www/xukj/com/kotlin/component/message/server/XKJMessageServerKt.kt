/*
 * Holds the message codes used by the service and its clients, size and timing limits, the
 * notification channel id and name, and the broadcast actions the service registers for.
 */
@file:JvmName("XKJMessageServerKt")
package www.xukj.com.kotlin.component.message.server

const val CLIENT_REGISTER: Int = 1;
const val CLIENT_UNREGISTER: Int = 2;
const val SERVER_SEND_MSG: Int = 4097
const val CLIENT_SYN_MSG: Int = 4098

private const val MAX_RECVBUFF_LEN = 16384
const val MAX_PACKAGE_LEN = 1048576
private const val SELECT_TIMEOUT:Long = 100
private const val RECONNECT_INTERVAL:Long = 5000

const val CHANNEL_ID = "online759"
const val CHANNEL_NAME = "onine759"

const val ImMessageBroadcast = "ImMessageBroadcast"
const val NmMessageBroadcast = "NmMessageBroadcast"
