/*
 * Test-notification fields that SendTestNotificationAction turns into query parameters.
 */
package ru.rustore.sdk.pushclient.notification

internal data class TestNotificationContent(
    val title: String,
    val body: String,
    val imgUrl: String?,
    val messageData: Map<String, String>,
)
