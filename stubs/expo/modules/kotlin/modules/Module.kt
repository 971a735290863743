// Stand-in for Expo's module runtime (expo.modules.kotlin): a module and the DSL that defines it.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise

abstract class Module {
    lateinit var appContext: AppContext

    abstract fun definition(): ModuleDefinitionData

    // Functions with parameters are extensions here, a level below the builder's own members, so that
    // a lambda without parameters resolves to the parameterless form.
    inline fun <reified P0, R> ModuleDefinitionData.Function(name: String, noinline body: (P0) -> R) =
        registerFunction(name, false, false) { body(it[0] as P0) }

    inline fun <reified P0, R> ModuleDefinitionData.AsyncFunction(name: String, noinline body: (P0) -> R) =
        registerFunction(name, true, P0::class == Promise::class) { body(it[0] as P0) }

    inline fun <reified P0, reified P1, R> ModuleDefinitionData.AsyncFunction(
        name: String,
        noinline body: (P0, P1) -> R
    ) = registerFunction(name, true, P1::class == Promise::class) { body(it[0] as P0, it[1] as P1) }

    inline fun <reified P0, reified P1, reified P2, reified P3, reified P4, R> ModuleDefinitionData.AsyncFunction(
        name: String,
        noinline body: (P0, P1, P2, P3, P4) -> R
    ) = registerFunction(name, true, P4::class == Promise::class) {
        body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4)
    }
}

fun ModuleDefinition(block: ModuleDefinitionData.() -> Unit) = ModuleDefinitionData().apply(block)

/** A function as JS calls it: AsyncFunction bodies run off the main thread; a Promise is appended when asked. */
class ModuleFunction(val async: Boolean, val takesPromise: Boolean, val body: (Array<out Any?>) -> Any?)

/** What a module defines. Its own members carry long names so they shadow nothing of the modules. */
class ModuleDefinitionData {
    var moduleName = ""
    val moduleFunctions = HashMap<String, ModuleFunction>()
    var foregroundHandler: (() -> Unit)? = null
    var destroyHandler: (() -> Unit)? = null

    @PublishedApi
    internal fun registerFunction(name: String, async: Boolean, takesPromise: Boolean, body: (Array<out Any?>) -> Any?) {
        moduleFunctions[name] = ModuleFunction(async, takesPromise, body)
    }

    fun Name(name: String) {
        moduleName = name
    }

    fun <R> Function(name: String, body: () -> R) = registerFunction(name, false, false) { body() }

    fun <R> AsyncFunction(name: String, body: () -> R) = registerFunction(name, true, false) { body() }

    fun OnActivityEntersForeground(body: () -> Unit) {
        foregroundHandler = body
    }

    fun OnDestroy(body: () -> Unit) {
        destroyHandler = body
    }
}
