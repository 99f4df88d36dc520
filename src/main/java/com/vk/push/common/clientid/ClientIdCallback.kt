package com.vk.push.common.clientid

/**
 * Handed in by the app through RuStorePushClient.init.
 */
interface ClientIdCallback
