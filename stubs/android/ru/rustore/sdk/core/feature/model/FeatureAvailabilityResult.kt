// Stand-in for the availability result of the SDK's core library (ru.rustore.sdk:core), which no
// registry serves.
package ru.rustore.sdk.core.feature.model

import ru.rustore.sdk.core.exception.RuStoreException

sealed class FeatureAvailabilityResult {
    data object Available : FeatureAvailabilityResult()

    data class Unavailable(val cause: RuStoreException) : FeatureAvailabilityResult()
}
