/*
 * Converts the key-to-index map to and from a JSON object that nests it under "indices", the form
 * the file store saves and loads.
 */
package com.vk.push.core.network.http.networkpolicy

import com.vk.push.core.filedatastore.JsonDeserializer
import com.vk.push.core.filedatastore.JsonSerializer
import org.json.JSONObject

internal data class NetworkPolicyRouteData(
    val indices: Map<String, Int>,
) : JsonSerializer {

    override fun toJson(): JSONObject =
        JSONObject().put("indices", JSONObject(indices))

    companion object : JsonDeserializer<NetworkPolicyRouteData> {
        override fun JSONObject.fromJson(): NetworkPolicyRouteData {
            val obj = getJSONObject("indices")
            // Each key of the nested object becomes a map entry, so {"a":2} gives a→2, and getInt
            // throws if a value can't be read as an int.
            val indices = obj.keys().asSequence().associateWith { key ->
                obj.getInt(key)
            }
            return NetworkPolicyRouteData(indices)
        }
    }

}
