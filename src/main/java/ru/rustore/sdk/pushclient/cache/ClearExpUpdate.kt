/*
 * Returns a copy of the stored context with exp emptied and externalId kept; clearExp is one
 * shared instance.
 */
package ru.rustore.sdk.pushclient.cache

internal class ClearExpUpdate : Function1<ClientAnalyticsContextData, ClientAnalyticsContextData> {
    override operator fun invoke(update: ClientAnalyticsContextData): ClientAnalyticsContextData {
        return update.copy(exp = emptyMap())
    }

    companion object {
        val clearExp = ClearExpUpdate()
    }
}
