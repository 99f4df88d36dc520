package com.vk.push.core.ipc

import com.vk.push.common.AppInfo

/**
 * The host app that serves pushes to this SDK.
 */
object RuStore {
    /**
     * The host app's package name, given out as an AppInfo.
     */
    private const val PACKAGE_NAME = "ru.rustore.host"

    fun getAppInfo(): AppInfo = AppInfo(PACKAGE_NAME)
}
