/*
 * Everything PushClient is built from: the application, sender id, callbacks, logger, app and
 * provider infos, test mode, SDK type and the push host address. addQaInfo can replace the address
 * through copy.
 */
package ru.rustore.sdk.pushclient.token

import android.app.Application
import com.vk.push.common.AppInfo
import com.vk.push.common.HostInfoProvider
import com.vk.push.common.clientid.ClientIdCallback
import ru.rustore.sdk.pushclient.common.logger.Logger

internal data class ClientConfig(
    val application: Application,
    val senderId: String,
    val clientIdCallback: ClientIdCallback?,
    val logger: Logger,
    val retrofitInterceptors: List<Any>,
    val wsInterceptors: List<Any>,
    val tokenManager: Any?,
    val lifecycleListener: Any?,
    val appInfo: AppInfo,
    val providers: List<AppInfo>,
    val testModeEnabled: Boolean,
    val sdkType: String,
    // A placeholder until addQaInfo names the push host.
    val hostInfoProvider: HostInfoProvider = HostInfoProvider("https", "push.example", null),
)
