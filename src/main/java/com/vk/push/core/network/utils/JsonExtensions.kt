/*
 * Maps each JSONArray element, read as a JSONObject, into a list.
 */
package com.vk.push.core.network.utils

import org.json.JSONArray
import org.json.JSONObject

internal inline fun <T> JSONArray.map(transform: (JSONObject) -> T): List<T> {
    return (0 until length()).map { index -> transform(getJSONObject(index)) }
}
