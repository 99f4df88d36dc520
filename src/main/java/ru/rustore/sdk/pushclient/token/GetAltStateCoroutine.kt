package ru.rustore.sdk.pushclient.token

import ru.rustore.sdk.pushclient.cache.ClearExternalIdUpdate
import ru.rustore.sdk.pushclient.cache.ExpCache

/**
 * Same as getState but applies ClearExternalIdUpdate.
 */
internal suspend fun ExpCache.getAltState(): Boolean = updateContext(ClearExternalIdUpdate.clearExternalId)
