/*
 * Analytics hooks that queue experiment values, an external id and push shown or clicked events as
 * fire-and-forget coroutines on PushClient.scope. The setters validate their input synchronously
 * and return a Boolean, while the clear and send methods return nothing.
 */
package ru.rustore.sdk.pushclient

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.rustore.sdk.pushclient.cache.ExpCache
import ru.rustore.sdk.pushclient.cache.ClientAnalyticsContextData
import ru.rustore.sdk.pushclient.token.AnalyticsCommandRunner
import ru.rustore.sdk.pushclient.token.PushClient
import ru.rustore.sdk.pushclient.token.SendPushClickedAction
import ru.rustore.sdk.pushclient.token.SendPushShownAction
import ru.rustore.sdk.pushclient.token.SetExpAction
import ru.rustore.sdk.pushclient.token.SetExternalIdAction
import ru.rustore.sdk.pushclient.token.clearExp
import ru.rustore.sdk.pushclient.token.clearExternalId

object VkcmAnalyticsContext {

    @JvmStatic
    fun setExp(exp: Map<String, String>): Boolean {
        return runCatching {
            // A copy of the map is taken before the launch, so later changes made by the caller do
            // not reach the queued action.
            val copy = exp.toMap()
            // If checkSize throws, runCatching fails, so the method returns false and nothing is
            // launched.
            ClientAnalyticsContextData.DESERIALIZER.checkSize(copy)
            PushClient.scope.launch(Dispatchers.IO) {
                AnalyticsCommandRunner(action = SetExpAction(copy))
            }
        }.isSuccess
    }

    @JvmStatic
    fun clearExp() {
        PushClient.scope.launch(Dispatchers.IO) {
            AnalyticsCommandRunner(action = ExpCache::clearExp)
        }
    }

    @JvmStatic
    fun setExternalId(externalId: String): Boolean {
        return runCatching {
            // If checkExternalId throws, the method returns false without launching anything. A
            // true result means the action was scheduled, not that it has been applied.
            ClientAnalyticsContextData.DESERIALIZER.checkExternalId(externalId)
            PushClient.scope.launch(Dispatchers.IO) {
                AnalyticsCommandRunner(action = SetExternalIdAction(externalId))
            }
        }.isSuccess
    }

    @JvmStatic
    fun clearExternalId() {
        PushClient.scope.launch(Dispatchers.IO) {
            AnalyticsCommandRunner(action = ExpCache::clearExternalId)
        }
    }

    @JvmStatic
    @JvmOverloads
    fun sendPushClicked(messageId: String?, action: String = "") {
        PushClient.scope.launch(Dispatchers.IO) {
            SendPushClickedAction(messageId, action)
        }
    }

    @JvmStatic
    fun sendPushShown(messageId: String?) {
        PushClient.scope.launch(Dispatchers.IO) {
            SendPushShownAction(messageId)
        }
    }
}
