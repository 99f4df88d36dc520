package com.vk.push.core.network.exception

/**
 * A request the push host answered with a failing status [code].
 */
open class VkpnsRequestException(message: String, val code: Int) : Exception(message)

/**
 * A request the push host refused with an error body; [code] is the body's.
 */
class VkpnsRequestWithErrorBodyException(message: String, code: Int) : VkpnsRequestException(message, code)
