/*
 * Checks the CustomerDisplay module through the test host, with a started activity and Robolectric
 * external displays. Each test gets the module from loadModules and calls its JS functions by name
 * with await, which runs the main looper until the answer settles. It then inspects the latest
 * shown dialog as a CustomerDisplayModule.Screen, along with its WebView shadow. Display events
 * reach the module through main-looper callbacks, so tests that add or remove displays call idle
 * before asserting.
 */
package tech.alvero.kiosk.display

import android.app.Activity
import android.os.Looper
import android.view.Display
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager
import tech.alvero.kiosk.await
import tech.alvero.kiosk.loadModules

@RunWith(RobolectricTestRunner::class)
class CustomerDisplayTest {
    /**
     * JUnit makes a new instance for each test, so every test starts with its own activity and its
     * own freshly loaded modules.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val display = loadModules(activity).getValue("CustomerDisplay")
    private val html = "<html><body>order</body></html>"

    /**
     * Returns the new display's id, which showPutsTheHtmlOnThePresentationDisplay compares with
     * the display the screen is on.
     */
    private fun attach() = ShadowDisplayManager.addDisplay("w1024dp-h600dp", Display.TYPE_EXTERNAL)

    /**
     * The nullable cast lets this give null before any dialog has been shown; callers that expect
     * a screen use !!.
     */
    private fun screen() = ShadowDialog.getLatestDialog() as CustomerDisplayModule.Screen?

    private fun finishPage() = screen()!!.web.let { shadowOf(it).webViewClient.onPageFinished(it, "https://display.local/") }

    /**
     * Runs the callbacks queued on the main looper, such as the module's reaction to a display
     * being added or removed.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Null until the WebView has evaluated any script.
     */
    private fun lastScript() = shadowOf(screen()!!.web).lastEvaluatedJavascript

    @Test
    fun isAvailableWhileAPresentationDisplayIsAttached() {
        // With no external display attached, isAvailable answers false.
        assertEquals(false, display.await("isAvailable"))
        attach()
        assertEquals(true, display.await("isAvailable"))
    }

    @Test
    fun showPutsTheHtmlOnThePresentationDisplay() {
        // With no display attached, show answers false.
        assertEquals(false, display.await("show", html))
        val id = attach()
        assertEquals(true, display.await("show", html))
        val screen = screen()!!
        assertTrue(screen.isShowing)
        // The screen must sit on the display that attach just added.
        assertEquals(id, screen.display.displayId)
        val page = shadowOf(screen.web).lastLoadDataWithBaseURL
        assertEquals("https://display.local/", page.baseUrl)
        assertEquals(html, page.data)
        val next = "<html><body>paid</body></html>"
        // A second show must load the new HTML; the check reads the latest dialog's WebView again.
        assertEquals(true, display.await("show", next))
        assertEquals(next, shadowOf(screen()!!.web).lastLoadDataWithBaseURL.data)
    }

    @Test
    fun updatePushesStateOnceThePageHasFinished() {
        attach()
        display.await("show", html)
        assertEquals(true, display.await("update", """{"total":4500}"""))
        // Before the page has finished loading, update evaluates nothing, yet it still answers
        // true.
        assertNull(lastScript())
        finishPage()
        // Finishing the page sends the state that was held back from the earlier update, as a
        // guarded call to window.hkRender.
        assertEquals("""window.hkRender && window.hkRender({"total":4500});""", lastScript())
        // Once the page has finished, each update is evaluated at once.
        assertEquals(true, display.await("update", """{"total":9000}"""))
        assertEquals("""window.hkRender && window.hkRender({"total":9000});""", lastScript())
        // A JSON array and text that is not JSON both answer false.
        assertEquals(false, display.await("update", "[1]"))
        assertEquals(false, display.await("update", "nope"))
    }

    @Test
    fun hideClosesTheScreen() {
        attach()
        display.await("show", html)
        display.await("hide")
        assertFalse(screen()!!.isShowing)
    }

    @Test
    fun screenFollowsItsDisplayAndTheApp() {
        // show is called before any display exists; attaching one later must bring the screen up
        // once the looper has run.
        display.await("show", html)
        val first = attach()
        idle()
        assertTrue(screen()!!.isShowing)
        // Removing the screen's display hides it, and attaching another display shows it again.
        ShadowDisplayManager.removeDisplay(first)
        idle()
        assertFalse(screen()!!.isShowing)
        attach()
        idle()
        assertTrue(screen()!!.isShowing)
        display.await("hide")
        // Even after hide, the activity returning to the foreground shows the screen again.
        display.onActivityEntersForeground()
        idle()
        assertTrue(screen()!!.isShowing)
        // After onDestroy the screen closes, and a display attached later must not open any new
        // dialog.
        display.onDestroy()
        idle()
        assertFalse(screen()!!.isShowing)
        val shown = ShadowDialog.getShownDialogs().size
        attach()
        idle()
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
    }
}
