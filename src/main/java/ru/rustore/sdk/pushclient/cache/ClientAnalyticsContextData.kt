/*
 * Holds the persisted external id and exp map and converts them to and from JSON for the file data
 * store. A null id is written as no key, and fromJson reads a missing or empty key back as null.
 * EMPTY is the starting value when nothing is stored yet.
 */
package ru.rustore.sdk.pushclient.cache

import com.vk.push.core.filedatastore.JsonDeserializer
import com.vk.push.core.filedatastore.JsonSerializer
import org.json.JSONObject

internal data class ClientAnalyticsContextData(
    val externalId: String?,
    val exp: Map<String, String>,
) : JsonSerializer {
    override fun toJson(): JSONObject {
        return JSONObject().also { json ->
            if (externalId != null) {
                json.put("external_id", externalId)
            }
            json.put("exp", JSONObject(exp))
        }
    }

    companion object DESERIALIZER : JsonDeserializer<ClientAnalyticsContextData> {
        // Rejects exp maps whose JSON form would exceed 320 characters.
        fun checkSize(exp: Map<String, String>) {
            var jsonSize = 0L

            // The running total counts each key and value plus four quote characters and skips
            // colons, commas and braces, so it stays below the real length and can fail early; for
            // example, "a" to "b" adds 6.
            exp.forEach { (k, v) ->
                jsonSize += k.length.toLong() + v.length + 4
                require(jsonSize <= 320) { "external exp JSON is too large" }
            }
            // This exact check on the serialized text also counts braces, colons, commas and
            // escaping.
            val jsonStr = JSONObject(exp).toString()
            require(jsonStr.length <= 320) { "external exp JSON is too large" }
        }

        // Rejects the empty id, which fromJson would read back as no id.
        fun checkExternalId(externalId: String) {
            require(externalId.isNotEmpty()) { "externalId can't be empty" }
        }

        override fun JSONObject.fromJson(): ClientAnalyticsContextData {
            // optString yields an empty string for a missing key, which takeIf turns into null; a
            // missing exp object becomes an empty map.
            return ClientAnalyticsContextData(
                externalId = optString("external_id")
                    .takeIf(String::isNotEmpty),
                exp = optJSONObject("exp")
                    ?.mapValuesNotNull()
                    .orEmpty(),
            )
        }

        private fun JSONObject.mapValuesNotNull(): Map<String, String> = buildMap {
            // Keys holding JSON null are skipped.
            keys().forEach { key ->
                if (!isNull(key)) {
                    put(key, getString(key))
                }
            }
        }

        val EMPTY = ClientAnalyticsContextData(
            externalId = null,
            exp = emptyMap(),
        )
    }
}
