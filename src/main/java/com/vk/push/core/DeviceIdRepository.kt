package com.vk.push.core

import kotlinx.coroutines.flow.Flow

/**
 * Repository providing the device identifier.
 */
public interface DeviceIdRepository {

    /**
     * Returns the device ID.
     */
    public suspend fun getDeviceId(): String

    /**
     * Provides access to the [getDeviceId] method in the blocking way.
     */
    public fun getDeviceIdBlocking(): String

    /**
     * Stream of errors produced while obtaining the device ID.
     */
    public fun getErrorsFlow(): Flow<DeviceIdError>

    /**
     * Error emitted when obtaining the device ID fails.
     *
     * @property exception original throwable
     * @property message human readable message
     */
    public data class DeviceIdError(
        val exception: Throwable,
        val message: String,
    )
}
