// Stand-in for the Task of the SDK's core library (ru.rustore.sdk:core), which no registry serves:
// a result set once through its TaskResultProvider, handed to the listeners on the thread that sets
// it, or at once to a listener added later.
package ru.rustore.sdk.core.tasks

class Task<T> private constructor() {

    private var result: Result<T>? = null
    private val listeners = mutableListOf<(Result<T>) -> Unit>()

    fun addOnSuccessListener(listener: (T) -> Unit): Task<T> = addListener { it.onSuccess(listener) }

    fun addOnFailureListener(listener: (Throwable) -> Unit): Task<T> = addListener { it.onFailure(listener) }

    private fun addListener(listener: (Result<T>) -> Unit): Task<T> {
        val done = synchronized(this) { result.also { if (it == null) listeners += listener } }
        done?.let(listener)
        return this
    }

    private fun complete(value: Result<T>) {
        synchronized(this) {
            if (result != null) return
            result = value
        }
        listeners.forEach { it(value) }
    }

    inner class TaskResultProvider {
        fun setTaskSuccessResult(result: T) = complete(Result.success(result))

        fun setTaskErrorResult(throwable: Throwable) = complete(Result.failure(throwable))
    }

    companion object {
        fun <T> create(): Pair<Task<T>, Task<T>.TaskResultProvider> =
            Task<T>().let { it to it.TaskResultProvider() }
    }
}
