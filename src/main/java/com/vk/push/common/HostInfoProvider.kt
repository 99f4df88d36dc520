package com.vk.push.common

/**
 * Where the push host is reached; a null port means the scheme's default.
 */
data class HostInfoProvider(val scheme: String, val host: String, val port: Int?)
