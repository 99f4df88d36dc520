package com.vk.push.common.utils

/**
 * Runs block only when both values are non-null; otherwise returns null without calling it.
 */
internal inline fun <T1, T2, R> multiLet(p1: T1?, p2: T2?, block: (T1, T2) -> R): R? {
    return if (p1 != null && p2 != null) block(p1, p2) else null
}

/**
 * Just a syntax sugar to avoid non-complex if-checks.
 */
internal inline fun Boolean.ifTrue(block: () -> Unit): Boolean = this.also {
    if (this) {
        block()
    }
}
