package com.vk.push.core.network.utils

import org.json.JSONObject

/**
 * The "error" object of a refusal from the push host.
 */
internal data class ErrorResponse(val code: Int, val message: String)

/**
 * Malformed JSON or a non-object reply gives false instead of throwing.
 */
internal fun String.hasErrorBody(): Boolean =
    runCatching { JSONObject(this).optJSONObject("error") != null }.getOrDefault(false)

/**
 * Throws when "error" is missing, so check hasErrorBody first. A missing code gives 0 and a
 * missing message "".
 */
internal fun String.parseErrorResponse(): ErrorResponse =
    JSONObject(this).getJSONObject("error").let { ErrorResponse(it.optInt("code"), it.optString("message")) }
