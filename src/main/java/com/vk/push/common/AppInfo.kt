package com.vk.push.common

/**
 * An app that takes part in push delivery, known by its package name.
 */
data class AppInfo(val packageName: String)
