/*
 * Lifecycle events of a cast service, each tagged with the reporting service's id.
 */
package app.cast.api

import com.cyvarel.icast.entity.ServerInfo

interface ServiceListener {
    fun onStart(serviceId: Int, serverInfo: ServerInfo)

    fun onError(serviceId: Int, errType: Int, errCode: Int)

    fun onStop(serviceId: Int)
}
