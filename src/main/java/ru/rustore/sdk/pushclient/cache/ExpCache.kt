/*
 * Builds exp request parameters by merging caller-supplied omicron exp with the stored context,
 * and caches the result keyed by the omicron map. resolveExp reads storage only when that map
 * differs from the last one. updateContext edits storage through an update function and rebuilds
 * any cached result from the new data.
 */
package ru.rustore.sdk.pushclient.cache

import com.vk.push.core.filedatastore.FileDataStore
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class ExpCache(private val storage: FileDataStore<ClientAnalyticsContextData>) {
    @Volatile
    private var cached: CachedParams? = null

    // resolveExp and updateContext each read storage and then write the cache; the lock keeps a
    // resolve from writing params built from data that an update has since replaced.
    private val lock = Mutex()

    suspend fun resolveExp(omicronExp: Map<String, String>): Map<String, String> = lock.withLock {
        val cached = this.cached
        // Maps compare by content, so a new but equal map still hits the cache.
        if (cached?.omicronExp == omicronExp) {
            return cached.params
        }
        val stored = storage.read()
        val newResult = if (stored == null) {
            ExpJsonBounder.boundExp(omicronExp)
        } else {
            // In omicronExp + stored.exp the stored value wins on a shared key; {a=1} + {a=2}
            // gives {a=2} before bounding.
            buildMap {
                stored.externalId?.let {
                    put("external_id", it)
                }
                (omicronExp + stored.exp).let {
                    ExpJsonBounder.boundExp(it)["exp"]
                }?.let {
                    put("exp", it)
                }
            }
        }
        // A copy of the omicron map is kept, so later changes to the caller's map leave the key
        // alone.
        this.cached = CachedParams(
            omicronExp = omicronExp.toMap(),
            params = newResult,
        )

        return newResult
    }

    suspend fun updateContext(function: Function1<ClientAnalyticsContextData, ClientAnalyticsContextData>): Boolean = lock.withLock {
        var updated: ClientAnalyticsContextData? = null
        // The lambda records the new value for the cache rebuild; it is applied to EMPTY when
        // nothing is stored.
        val edited = storage.edit { current ->
            function(current ?: ClientAnalyticsContextData.EMPTY).also {
                updated = it
            }
        }
        if (edited) {
            // With no cached result nothing is built here, and the next resolveExp reads storage.
            updated?.let { updated ->
                cached?.also { cached ->
                    this.cached = CachedParams(
                        omicronExp = cached.omicronExp,
                        params = buildMap {
                            updated.externalId?.let {
                                put("external_id", it)
                            }
                            (cached.omicronExp + updated.exp).let {
                                ExpJsonBounder.boundExp(it)["exp"]
                            }?.let {
                                put("exp", it)
                            }
                        },
                    )
                }
            }
        }
        return edited
    }

    private data class CachedParams(
        val omicronExp: Map<String, String>,
        val params: Map<String, String>,
    )
}
