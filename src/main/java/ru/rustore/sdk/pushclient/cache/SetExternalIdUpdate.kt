/*
 * Returns a copy of the stored context with externalId set to the given value, keeping exp.
 */
package ru.rustore.sdk.pushclient.cache

internal class SetExternalIdUpdate(private val externalId: String) :
    Function1<ClientAnalyticsContextData, ClientAnalyticsContextData> {
    override operator fun invoke(update: ClientAnalyticsContextData): ClientAnalyticsContextData {
        return update.copy(externalId = externalId)
    }
}
