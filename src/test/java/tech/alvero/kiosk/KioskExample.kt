package tech.alvero.kiosk

import android.app.Activity
import android.content.ComponentName
import android.view.Display
import android.webkit.WebView
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CompletableFuture
import net.posprinter.service.PosprinterService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager
import tech.alvero.kiosk.display.CustomerDisplayModule

/**
 * Does the Expo host's part: a started Activity and a presentation display, the modules that
 * expo-module.config.json names, then the calls the kiosk app makes. A local TCP listener stands
 * for the network printer. Run: mvn -B -q test -Dtest=KioskExample
 */
@RunWith(RobolectricTestRunner::class)
class KioskExample {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // Android binds the POS printer service the manifest declares; Robolectric needs its binder handed over.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PosprinterService::class.java),
            Robolectric.setupService(PosprinterService::class.java).onBind(null)
        )
        ShadowDisplayManager.addDisplay("w1024dp-h600dp", Display.TYPE_EXTERNAL)
        val modules = loadModules(Robolectric.buildActivity(Activity::class.java).setup().get())
        val printer = modules.getValue("KioskPrinter")
        val display = modules.getValue("CustomerDisplay")

        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            val received = CompletableFuture.supplyAsync { server.accept().use { it.getInputStream().readBytes() } }
            val lines = listOf("아메리카노 x1   4,500", "합계          4,500")
            val answer = printer.await("printLines", "network", "127.0.0.1:${server.localPort}", lines, true)
            println("KioskPrinter.printLines -> $answer")
            println("printer got: " + received.get().joinToString(" ") { "%02x".format(it) })
        }

        println("CustomerDisplay.show -> " + display.await("show", "<html><body><h1>Welcome</h1></body></html>"))
        println("CustomerDisplay.update -> " + display.await("update", """{"items":1,"total":4500}"""))
        val screen = ShadowDialog.getLatestDialog() as CustomerDisplayModule.Screen
        val web: WebView = screen.web
        shadowOf(web).webViewClient.onPageFinished(web, "https://display.local/")
        println("page got: " + shadowOf(web).lastEvaluatedJavascript)
        println("CustomerDisplay.hide -> " + display.await("hide") + ", showing: " + screen.isShowing)
    }
}
