package ru.rustore.sdk.pushclient.token

import ru.rustore.sdk.pushclient.cache.ClearExternalIdUpdate
import ru.rustore.sdk.pushclient.cache.ExpCache

/**
 * Same as getState but applies ClearExternalIdUpdate.
 */
suspend fun ExpCache.getAltState(): ExternalIdState = updateContext(ClearExternalIdUpdate)
