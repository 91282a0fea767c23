/*
 * Reports service start and errors by service id; onStop is optional.
 */
package jalnenix.control

interface ServiceCallback {
    fun onStart(serviceId: Int)

    fun onError(serviceId: Int, errType: Int, errCode: Int)

    fun onStop(serviceId: Int) {}
}
