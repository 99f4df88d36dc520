/*
 * Turns a HostInfoProvider's scheme, host and optional port into either a new UrlBuilder or the
 * scheme and authority of a Uri.Builder.
 */
package com.vk.push.core.network.utils

import android.net.Uri
import com.vk.push.common.HostInfoProvider

fun HostInfoProvider.getHostInfoHttpBuilder(): UrlBuilder {
    return UrlBuilder(this)
}

fun Uri.Builder.hostInfo(hostInfoProvider: HostInfoProvider): Uri.Builder {
    // Unlike UrlBuilder, this keeps a port equal to the scheme's default, so https with 443 gives
    // "host:443".
    val authority = if (hostInfoProvider.port != null) {
        "${hostInfoProvider.host}:${hostInfoProvider.port}"
    } else {
        hostInfoProvider.host
    }

    return scheme(hostInfoProvider.scheme)
        .encodedAuthority(authority)
}
