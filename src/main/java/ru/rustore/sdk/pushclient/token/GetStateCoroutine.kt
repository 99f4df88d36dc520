package ru.rustore.sdk.pushclient.token

import ru.rustore.sdk.pushclient.cache.ClearExpUpdate
import ru.rustore.sdk.pushclient.cache.ExpCache

/**
 * Gets the state by running the cache's update with ClearExpUpdate.
 */
internal suspend fun ExpCache.getState(): Boolean = updateContext(ClearExpUpdate.clearExp)
