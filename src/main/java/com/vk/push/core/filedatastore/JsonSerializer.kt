/*
 * Contract for types that convert themselves to a JSONObject, which may throw JSONException.
 */
package com.vk.push.core.filedatastore

import org.json.JSONException
import org.json.JSONObject

interface JsonSerializer {

    @Throws(JSONException::class)
    fun toJson(): JSONObject

}
