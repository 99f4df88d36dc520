/*
 * Returns a copy of the stored context whose exp is replaced wholesale by the given map, keeping
 * externalId.
 */
package ru.rustore.sdk.pushclient.cache

internal class SetExpUpdate(private val exp: Map<String, String>) :
    Function1<ClientAnalyticsContextData, ClientAnalyticsContextData> {
    override operator fun invoke(update: ClientAnalyticsContextData): ClientAnalyticsContextData {
        return update.copy(exp = exp)
    }
}
