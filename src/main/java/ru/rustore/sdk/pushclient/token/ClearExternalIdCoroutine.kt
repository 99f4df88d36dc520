package ru.rustore.sdk.pushclient.token

import ru.rustore.sdk.pushclient.cache.ClearExternalIdUpdate
import ru.rustore.sdk.pushclient.cache.ExpCache

/**
 * Same as clearExp but applies ClearExternalIdUpdate.
 */
internal suspend fun ExpCache.clearExternalId(): Boolean = updateContext(ClearExternalIdUpdate.clearExternalId)
