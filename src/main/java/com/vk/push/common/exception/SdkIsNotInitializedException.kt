/*
 * Signals that the client SDK has no instance set yet.
 */
package com.vk.push.common.exception

class SdkIsNotInitializedException(message: String) : IllegalStateException(message)
