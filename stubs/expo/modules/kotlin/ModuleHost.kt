// Stand-in for the Expo host (the app's side of Expo's module runtime): creates the modules that
// expo-module.config.json names, hands each the AppContext, calls functions by JS name, fires events.
package expo.modules.kotlin

import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import org.json.JSONObject

class ModuleHost(val module: Module, appContext: AppContext) {
    private val definition = module.also { it.appContext = appContext }.definition()

    val name: String
        get() = definition.moduleName

    /** Calls a function by its JS name; the future settles as the JS promise would. */
    fun call(function: String, vararg args: Any?): CompletableFuture<Any?> {
        val result = CompletableFuture<Any?>()
        val target = definition.moduleFunctions[function]
            ?: return result.apply { completeExceptionally(CodedException("$name has no function $function")) }
        val run = Runnable {
            try {
                if (target.takesPromise) target.body(arrayOf(*args, Promise(result)))
                else result.complete(target.body(args))
            } catch (t: Throwable) {
                result.completeExceptionally(t)
            }
        }
        if (target.async) worker.execute(run) else run.run()
        return result
    }

    fun onActivityEntersForeground() = definition.foregroundHandler?.invoke()

    fun onDestroy() = definition.destroyHandler?.invoke()

    companion object {
        private val worker = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }

        /** Creates each module that the config names for Android, as autolinking does, keyed by its Name. */
        fun load(config: File, appContext: AppContext): Map<String, ModuleHost> {
            val classes = JSONObject(config.readText()).getJSONObject("android").getJSONArray("modules")
            return (0 until classes.length())
                .map { Class.forName(classes.getString(it)).getDeclaredConstructor().newInstance() as Module }
                .map { ModuleHost(it, appContext) }
                .associateBy { it.name }
        }
    }
}
