// Stand-in for the driver back end that LocationService talks to at base_url. The dispatcher's side
// adds orders and sets the push flag through its methods.
package stubs.servers

import org.json.JSONArray
import org.json.JSONObject

class DriverBackEnd : LoopbackServer() {

    private val orders = JSONArray()
    private val fixes = mutableMapOf<String, MutableList<Pair<Double, Double>>>()
    private var pushEnabled = true

    @Synchronized
    fun addOrder(pickupAddress: String, destinationAddress: String) {
        orders.put(
            JSONObject().put("id", orders.length() + 1)
                .put("pickup_address", pickupAddress).put("destination_address", destinationAddress)
        )
    }

    @Synchronized
    fun setPushEnabled(enabled: Boolean) {
        pushEnabled = enabled
    }

    /** The (lat, lng) fixes received with this session cookie. */
    @Synchronized
    fun fixes(cookie: String): List<Pair<Double, Double>> = fixes[cookie].orEmpty().toList()

    override fun handle(request: Request): Reply = when ("${request.method} ${request.path}") {
        "POST /driver_api/update_location" -> request.cookie?.let { cookie ->
            val body = JSONObject(request.body)
            fixes.getOrPut(cookie) { mutableListOf() } += body.getDouble("lat") to body.getDouble("lng")
            Reply(200)
        } ?: refuse(401, "not logged in")
        "GET /driver_api/new_orders_count" ->
            Reply(200, JSONObject().put("count", orders.length()).put("push_enabled", pushEnabled))
        "GET /driver_api/get_new_orders" -> Reply(200, JSONObject().put("orders", orders))
        else -> refuse(404, "no such route")
    }
}
