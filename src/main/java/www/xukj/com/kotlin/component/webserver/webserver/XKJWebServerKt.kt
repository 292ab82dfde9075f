/*
 * Top-level constants; MAX_BUFFER is the 1 MiB read chunk HttpRequestHandler uses.
 */
@file:JvmName("XKJWebServerKt")

package www.xukj.com.kotlin.component.webserver.webserver

const val MAX_RETRY_COUNT = 5

const val MAX_BUFFER = 1024 * 1024

const val CheckMd5URL = "/api/extern/md5_2"

const val UiDownURL = "/api/extern/downui_2"
