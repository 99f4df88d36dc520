/*
 * Builds a URL string from a scheme, a host, an optional port, accumulated path segments and query
 * pairs. The add methods change this instance and return it for chaining, and build can be called
 * at any time.
 */
package com.vk.push.core.network.utils

import com.vk.push.common.HostInfoProvider
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

class UrlBuilder(
    private val scheme: String,
    private val host: String,
    private val port: Int? = null
) {

    constructor(hostInfoProvider: HostInfoProvider) : this(
        hostInfoProvider.scheme,
        hostInfoProvider.host,
        hostInfoProvider.port
    )

    private val pathSegments = mutableListOf<String>()
    private val queryParameters = mutableListOf<Pair<String, String>>()

    fun addPathSegments(pathSegments: String): UrlBuilder {
        // Splitting and dropping empty pieces makes "/a//b/" add only "a" and "b". Segments are
        // later joined without encoding.
        val segments = pathSegments.split("/").filter { it.isNotEmpty() }
        this.pathSegments.addAll(segments)
        return this
    }

    fun addQueryParameter(name: String, value: String): UrlBuilder {
        this.queryParameters.add(name to value)
        return this
    }

    fun addQueryParams(params: Map<String, String>): UrlBuilder {
        params.forEach { (key, value) -> this.queryParameters.add(key to value) }
        return this
    }

    fun build(): String {
        val path = if (pathSegments.isNotEmpty()) {
            "/" + pathSegments.joinToString("/")
        } else {
            ""
        }

        // Names and values are form-encoded, so a space becomes "+" and "&" becomes "%26".
        // Insertion order and duplicate pairs are kept.
        val query = if (queryParameters.isNotEmpty()) {
            "?" + queryParameters.joinToString("&") { (key, value) ->
                "${URLEncoder.encode(key, StandardCharsets.UTF_8.toString())}=" +
                        URLEncoder.encode(value, StandardCharsets.UTF_8.toString())
            }
        } else {
            ""
        }

        // Default ports are dropped: https with 443 gives no port part, while http with 8080 gives
        // ":8080". Unknown schemes map to -1, so their port is kept unless it is -1.
        val portPart = if (port != null && port != getDefaultPort(scheme)) {
            ":$port"
        } else {
            ""
        }

        return "$scheme://$host$portPart$path$query"
    }

    @Suppress("MagicNumber")
    private fun getDefaultPort(scheme: String): Int {
        return when (scheme) {
            "http" -> 80
            "https" -> 443
            else -> -1 // No known default port
        }
    }
}
