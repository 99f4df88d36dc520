package ru.rustore.sdk.pushclient.common

import com.vk.push.common.HostInfoProvider
import java.net.URI
import ru.rustore.sdk.pushclient.token.ClientConfig

/**
 * Points the client at the push host named by internalConfig's "qa_host" URL, such as
 * http://127.0.0.1:8091; without it the config is returned unchanged.
 */
internal fun ClientConfig.addQaInfo(internalConfig: Map<String, Any>?): ClientConfig {
    // A non-String value is ignored, like a missing one.
    val qaHost = internalConfig?.get("qa_host") as? String ?: return this
    // Throws URISyntaxException on a malformed value.
    val uri = URI(qaHost)
    return copy(hostInfoProvider = HostInfoProvider(uri.scheme, uri.host, uri.port.takeIf { it != -1 }))
}
