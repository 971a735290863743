package tech.alvero.kiosk

import android.app.Activity
import android.os.Looper
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModuleHost
import java.io.File
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The modules as the app gets them: created from expo-module.config.json with this app and activity. */
fun loadModules(activity: Activity?): Map<String, ModuleHost> =
    ModuleHost.load(File("expo-module.config.json"), AppContext(RuntimeEnvironment.getApplication(), activity))

/** Runs the main looper, moving its clock by [tick] a turn, until the call settles; a rejection is thrown. */
fun settle(answer: CompletableFuture<Any?>, tick: Duration = Duration.ZERO): Any? {
    do {
        shadowOf(Looper.getMainLooper()).idleFor(tick)
        Thread.sleep(5)
    } while (!answer.isDone)
    shadowOf(Looper.getMainLooper()).idle()
    return try {
        answer.get()
    } catch (e: ExecutionException) {
        throw e.cause!!
    }
}

fun ModuleHost.await(function: String, vararg args: Any?): Any? = settle(call(function, *args))
