/*
 * Persists a route index per key in a file-backed store, reading it from the stored map and
 * writing by merging one entry into that map.
 */
package com.vk.push.core.network.http.networkpolicy

import android.content.Context
import com.vk.push.core.filedatastore.FileDataStore

internal class FileRouteIndexStorage(
    private val context: Context,
) : RouteIndexStorage {

    private val storage: FileDataStore<NetworkPolicyRouteData> by lazy {
        context.getNetworkPolicyRouteDataStore()
    }

    override suspend fun read(key: String): Int? {
        val data = storage.read()
        return data?.indices?.get(key)
    }

    override suspend fun write(key: String, index: Int): Boolean {
        return storage.edit { data ->
            val newData = (data?.indices ?: emptyMap()) + (key to index)
            NetworkPolicyRouteData(newData)
        }
    }

}
