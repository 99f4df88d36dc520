package com.vk.push.core.filedatastore

import org.json.JSONObject

/**
 * Builds a value from the JSON that [JsonSerializer.toJson] wrote; may throw JSONException.
 */
interface JsonDeserializer<T> {
    /**
     * Called inside readFile's try, so any exception here counts as a corrupt file.
     */
    fun JSONObject.fromJson(): T
}
