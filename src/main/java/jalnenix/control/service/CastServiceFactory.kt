/*
 * Each call builds a new cast service for its id, and unknown ids get null, so callers must check
 * the result before using it.
 */
package jalnenix.control.service

import android.app.Application
import app.cast.api.CastService
import com.cyvarel.bytecast.ByteCastManager

object CastServiceFactory {
    /** Service id 1 is ByteCast; no other id has a service. */
    fun createCastService(serviceId: Int, application: Application): CastService? {
        return when (serviceId) {
            1 -> ByteCastManager(application)
            else -> null
        }
    }
}
