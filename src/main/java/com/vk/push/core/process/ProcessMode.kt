/*
 * Two process modes, SINGLE and MULTI.
 */
package com.vk.push.core.process

enum class ProcessMode {
    SINGLE, MULTI
}
