package com.vk.push.core.feature

/**
 * Holds the feature values the host last sent.
 */
class FeatureManager {
    @Volatile
    private var values: Map<String, Any> = emptyMap()

    fun update(values: Map<String, Any>) {
        // The map is replaced, not merged, so a key the host stops sending falls back to its
        // default.
        this.values = values
    }

    /**
     * The host's value for the feature's key, or the default when the host sent none of that type.
     */
    fun <T : Any> getFeatureValue(feature: Feature<T>): T {
        val value = values[feature.key]
        // isInstance is false for null and for another type. For example, 30.0 as a Double for an
        // Int feature gives the default.
        @Suppress("UNCHECKED_CAST")
        return if (feature.defaultValue.javaClass.isInstance(value)) value as T else feature.defaultValue
    }
}
