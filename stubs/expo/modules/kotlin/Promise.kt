// Stand-in for Expo's module runtime (expo.modules.kotlin): the JS promise of an AsyncFunction.
package expo.modules.kotlin

import expo.modules.kotlin.exception.CodedException
import java.util.concurrent.CompletableFuture

/** Settles the host's future; as with a JS promise, only the first answer counts. */
class Promise(private val settled: CompletableFuture<Any?>) {
    fun resolve(value: Any?) {
        settled.complete(value)
    }

    fun reject(exception: CodedException) {
        settled.completeExceptionally(exception)
    }
}
