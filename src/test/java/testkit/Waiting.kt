/*
 * Blocking test helpers. waitUntil polls a condition every 20 ms for up to 10 s, and await blocks
 * up to 10 s for a Task to succeed or fail. On time-out, both throw IllegalStateException.
 */
package testkit

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import ru.rustore.sdk.core.tasks.Task

fun waitUntil(what: String, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
        Thread.sleep(20)
    }
}

fun <T> Task<T>.await(): Result<T> {
    val done = CountDownLatch(1)
    var result: Result<T>? = null
    addOnSuccessListener { result = Result.success(it); done.countDown() }
    addOnFailureListener { result = Result.failure(it); done.countDown() }
    check(done.await(10, TimeUnit.SECONDS)) { "the task did not complete" }
    return result!!
}
