/*
 * Builds an analytics map from three feature values read through FeatureManager, keeping only
 * values that are non-empty or differ from their defaults, and memoizes the first successfully
 * built map in a volatile field.
 */
package com.vk.push.core.analytics

import com.vk.push.core.feature.FeatureManager
import com.vk.push.core.feature.getBindToHostSec
import com.vk.push.core.feature.getHttpPollIntervalSec
import com.vk.push.core.feature.getMasterElectionMode

/**
 * Адаптер экспериментальных фич для передачи в аналитику.
 * Кеширует выборки при первом успешном получении — последующие вызовы НЕ обновляют map.
 * При ошибке получения возвращается пустой map, кеш не заполняется.
 */
internal object OmicronExpAdapter {
    /**
     * Map keys under which the overridden values are reported.
     */
    private const val ELECTION_MODE_KEY = "election_mode"
    private const val BIND_HOST_SEC_KEY = "bind_host_sec"
    private const val HTTP_POLL_INTERVAL_SEC_KEY = "http_poll_sec"

    @Volatile
    private var cacheExp: Map<String, String>? = null

    suspend fun getExp(featureManager: FeatureManager): Map<String, String> {
        cacheExp?.let { return it }
        return try {
            val exp = buildMap {
                // Election mode is added only when its value is a non-empty string.
                featureManager.getFeatureValue(getMasterElectionMode())
                    .takeIf { it.isNotEmpty() }
                    ?.let {
                        put(ELECTION_MODE_KEY, it)
                    }
                val bindHostSec = featureManager.getFeatureValue(getBindToHostSec())
                // Values equal to the default are omitted, so a fetched 60 against a default of 30
                // yields bind_host_sec to "60".
                if (bindHostSec != getBindToHostSec().defaultValue) {
                    put(BIND_HOST_SEC_KEY, bindHostSec.toString())
                }
                val httpPollSec = featureManager.getFeatureValue(getHttpPollIntervalSec())
                if (httpPollSec != getHttpPollIntervalSec().defaultValue) {
                    put(HTTP_POLL_INTERVAL_SEC_KEY, httpPollSec.toString())
                }
            }
            // A map left empty because everything is default is still cached, so later calls skip
            // FeatureManager entirely.
            cacheExp = exp
            exp
        } catch (t: Throwable) {
            emptyMap()
        }
    }
}
