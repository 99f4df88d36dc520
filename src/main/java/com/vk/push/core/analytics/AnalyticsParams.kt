package com.vk.push.core.analytics

import org.json.JSONObject

private const val EXP_KEY = "exp"
private const val EXTERNAL_ID_KEY = "external_id"

/**
 * Packs the map as a JSON string under the [EXP_KEY] key for analytics events.
 */
fun Map<String, String>.toAnalyticsParams(): Map<String, String> {
    // An empty map yields no exp entry at all.
    if (isEmpty()) return emptyMap()
    // Example: {a=1} becomes {exp={"a":"1"}}, one entry holding the whole map as JSON.
    return mapOf(EXP_KEY to JSONObject(this).toString())
}

/**
 * Removes the external_id entry from a map before logging.
 */
fun Map<String, String>.desensitizingLog(): Map<String, String> =
    if (containsKey(EXTERNAL_ID_KEY)) this - EXTERNAL_ID_KEY else this
