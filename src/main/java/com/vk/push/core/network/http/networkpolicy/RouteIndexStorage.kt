/*
 * Declares per-key storage of a route index, and a file store named "network_policy_route_data"
 * attached to Context with a getter that returns it.
 */
package com.vk.push.core.network.http.networkpolicy

import android.content.Context
import com.vk.push.core.filedatastore.FileDataStore
import com.vk.push.core.filedatastore.fileDataStore

/**
 * Remembers, per route key, the index of the address that last worked.
 */
internal interface RouteIndexStorage {
    suspend fun read(key: String): Int?
    suspend fun write(key: String, index: Int): Boolean
}

private val Context.routeDataStore: FileDataStore<NetworkPolicyRouteData>
    by fileDataStore(name = "network_policy_route_data", deserializer = NetworkPolicyRouteData)

internal fun Context.getNetworkPolicyRouteDataStore(): FileDataStore<NetworkPolicyRouteData> =
    routeDataStore
