/*
 * Bundles a JSON parameter string with the container receiving the response.
 */
package www.xukj.com.kotlin.component.server

import www.xukj.com.kotlin.component.container.ContainerInterface

data class ServerRequest(
        var pars: String,
        var callback: ContainerInterface
)
