/*
 * Converts a raw HTTP result into a typed Result. Error bodies, unsuccessful statuses and thrown
 * exceptions all become failures, and only a successful response without an error body reaches
 * parseSuccess.
 */
package com.vk.push.core.network.utils

import com.vk.push.core.network.exception.VkpnsRequestException
import com.vk.push.core.network.exception.VkpnsRequestWithErrorBodyException
import com.vk.push.core.network.http.HttpResponse

internal inline fun <T> Result<HttpResponse>.handleVkpnsResponse(
    parseSuccess: (String) -> T
): Result<T> = try {
    val response = getOrThrow()
    when {
        // This is checked before the status, so an error body yields
        // VkpnsRequestWithErrorBodyException even when the status code is successful.
        response.body.hasErrorBody() -> {
            val errorResponse = response.body.parseErrorResponse()
            val message = errorResponse.toString()
            val exception = VkpnsRequestWithErrorBodyException(message, errorResponse.code)
            Result.failure(exception)
        }

        response.isSuccessful -> Result.success(parseSuccess(response.body))
        else -> {
            val exception = VkpnsRequestException(response.message.orEmpty(), response.code)
            Result.failure(exception)
        }
    }
} catch (e: Exception) {
    // Catches the original failure rethrown by getOrThrow and any exception thrown by the parsers,
    // and returns it as a failure instead.
    Result.failure(e)
}
