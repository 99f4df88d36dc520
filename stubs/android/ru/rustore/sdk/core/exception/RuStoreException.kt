// Stand-in for the base exception of the SDK's core library (ru.rustore.sdk:core), which no
// registry serves.
package ru.rustore.sdk.core.exception

open class RuStoreException(cause: Throwable) : RuntimeException(cause.message, cause)
