/*
 * Public form of a test notification: title, body, an optional image and data.
 */
package ru.rustore.sdk.pushclient.messaging.model

data class TestNotificationPayload(
    val title: String,
    val body: String,
    val imgUrl: String?,
    val data: Map<String, String>,
)
