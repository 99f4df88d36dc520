// Stand-in for the internal config of the SDK's core library (ru.rustore.sdk:core), which no
// registry serves: the SDK type is the map's "type" entry, "kotlin" when absent.
package ru.rustore.sdk.core.config

class RuStoreInternalConfig private constructor(val sdkType: SdkType) {

    class SdkType(val value: String)

    companion object {
        fun create(internalConfig: Map<String, Any>?): RuStoreInternalConfig =
            RuStoreInternalConfig(SdkType(internalConfig?.get("type") as? String ?: "kotlin"))
    }
}
