package ru.rustore.sdk.pushclient.token

import ru.rustore.sdk.pushclient.cache.ClearExpUpdate
import ru.rustore.sdk.pushclient.cache.ExpCache

/**
 * Clears exp by running the cache's update with ClearExpUpdate.
 */
internal suspend fun ExpCache.clearExp(): Boolean = updateContext(ClearExpUpdate.clearExp)
