/*
 * Fits an exp map into one JSON string of at most 512 characters, returned under the key exp, by
 * dropping entries from the end in insertion order. An empty map comes back if no entries fit.
 */
package ru.rustore.sdk.pushclient.cache

import org.json.JSONObject

internal object ExpJsonBounder {
    // Drops trailing entries until the serialized JSON fits into 512 characters.
    fun boundExp(map: Map<String, String>): Map<String, String> {
        val boundedExp = LinkedHashMap(map)

        while (boundedExp.isNotEmpty()) {
            val json = JSONObject().apply {
                boundedExp.forEach { (key, value) ->
                    put(key, value)
                }
            }.toString()
            if (json.length <= 512) {
                return mapOf("exp" to json)
            }
            val keyToRemove = boundedExp.keys.last()
            boundedExp.remove(keyToRemove)
        }

        return emptyMap()
    }
}
