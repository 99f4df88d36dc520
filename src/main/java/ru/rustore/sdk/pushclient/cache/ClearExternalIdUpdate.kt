/*
 * Returns a copy of the stored context with externalId removed and exp kept; clearExternalId is
 * one shared instance.
 */
package ru.rustore.sdk.pushclient.cache

internal class ClearExternalIdUpdate : Function1<ClientAnalyticsContextData, ClientAnalyticsContextData> {
    override operator fun invoke(update: ClientAnalyticsContextData): ClientAnalyticsContextData {
        return update.copy(externalId = null)
    }

    companion object {
        val clearExternalId = ClearExternalIdUpdate()
    }
}
