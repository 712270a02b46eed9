/*
 * Stand-in for the uni-app runtime's promise (io.dcloud.uts), which no registry serves: only the
 * members that mChooseFile/Index.kt calls. Everything settles on the calling thread.
 */
package io.dcloud.uts

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

class UTSPromise<T>(executor: (resolve: (T) -> Unit, reject: (Any?) -> Unit) -> Unit) {
    private var settled = false
    private var fulfilled = false
    private var result: Any? = null
    private val waiters = ArrayList<() -> Unit>()

    init {
        try {
            executor({ settle(true, it) }, { settle(false, it) })
        } catch (e: Throwable) {
            settle(false, e)
        }
    }

    private fun settle(ok: Boolean, value: Any?) {
        if (settled) return
        settled = true
        fulfilled = ok
        result = value
        waiters.forEach { it() }
        waiters.clear()
    }

    /** Calls [onValue] or [onError] once this promise settles. */
    @Suppress("UNCHECKED_CAST")
    internal fun whenSettled(onValue: (T) -> Unit, onError: (Any?) -> Unit) {
        val run = { if (fulfilled) onValue(result as T) else onError(result) }
        if (settled) run() else waiters.add(run)
    }

    fun then(onFulfilled: (T) -> Unit): UTSPromise<Unit> =
        UTSPromise { resolve, reject -> whenSettled({ onFulfilled(it); resolve(Unit) }, reject) }

    fun catch(onRejected: () -> Unit): UTSPromise<T> =
        UTSPromise { resolve, _ -> whenSettled(resolve) { onRejected() } }

    companion object {
        /** Resolves with every value in order, or rejects with the first rejection. */
        fun <T> all(promises: List<UTSPromise<T>>): UTSPromise<UTSArray<T>> = UTSPromise { resolve, reject ->
            val values = arrayOfNulls<Any?>(promises.size)
            var left = promises.size
            if (left == 0) resolve(UTSArray())
            promises.forEachIndexed { i, promise ->
                promise.whenSettled({
                    values[i] = it
                    if (--left == 0) {
                        @Suppress("UNCHECKED_CAST")
                        resolve(_uA(*values) as UTSArray<T>)
                    }
                }, reject)
            }
        }
    }
}

/** Runs [block] and settles with its value, following a UTSPromise that it returns. */
@Suppress("UNCHECKED_CAST")
fun <T> wrapUTSPromise(block: suspend () -> Any?): UTSPromise<T> = UTSPromise { resolve, reject ->
    block.startCoroutine(Continuation(EmptyCoroutineContext) { outcome ->
        outcome.fold({ value ->
            if (value is UTSPromise<*>) (value as UTSPromise<T>).whenSettled(resolve, reject) else resolve(value as T)
        }, reject)
    })
}

fun <T> UTSPromise<T>.toDeferred(): Deferred<T> {
    val deferred = CompletableDeferred<T>()
    whenSettled({ deferred.complete(it) }) {
        deferred.completeExceptionally(it as? Throwable ?: IllegalStateException(it.toString()))
    }
    return deferred
}
