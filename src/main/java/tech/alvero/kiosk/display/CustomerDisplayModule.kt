package tech.alvero.kiosk.display

import android.app.Presentation
import android.content.Context
import android.graphics.Color
import android.hardware.display.DisplayManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Display
import android.webkit.WebView
import android.webkit.WebViewClient
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import org.json.JSONObject
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * 손님 화면(보조 디스플레이) 매니저.
 *
 * Android Presentation을 사용해 보조 디스플레이에 전체 화면으로 표시한다.
 * 디스플레이는 런타임에 추가/제거되므로 DisplayListener로 감지하고,
 * 포그라운드 전환 시 다시 여는 라이프사이클 복구 경로를 둔다.
 *
 * WebView/Presentation/표시 관리는 모두 이 Kotlin 파일 안에서 처리한다.
 */
class CustomerDisplayModule : Module() {

    private val main = Handler(Looper.getMainLooper())
    private var html: String? = null
    private var listening = false
    private var screen: Screen? = null
    private var lastState: String? = null

    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(id: Int) {
            if (html != null && screen == null) main.post { open() }
        }
        override fun onDisplayRemoved(id: Int) {
            // Ignore removals of displays other than the one in use.
            if (screen?.display?.displayId == id) main.post { close() }
        }
        override fun onDisplayChanged(id: Int) {}
    }

    private fun displayManager(): DisplayManager? =
        appContext.reactContext?.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager

    /** 보조 디스플레이(손님 화면)를 반환. 없으면 null. */
    private fun guestDisplay(): Display? {
      val dm = displayManager() ?: return null
      return dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)?.firstOrNull()
    }

    /**
     * 보조 디스플레이를 열어 손님 화면을 띄운다.
     * 메인 스레드에서 호출되어야 한다.
     */
    private fun open(): Boolean {
      val activity = appContext.currentActivity ?: return false
      val d = guestDisplay()
      if (d == null) {
        return false
      }
      // The same display is already showing the same page, so the WebView and its loaded page are
      // kept instead of being rebuilt; a different page from a later show rebuilds it below.
      if (screen?.isShowing == true && screen?.display?.displayId == d.displayId && screen?.page == html) {
        return true
      }
      // Drop any earlier screen first so at most one Presentation exists.
      close()
      return try {
        val s = Screen(activity, d)
        // Clear the field only if it still holds this instance, so a late dismiss of a replaced
        // screen cannot wipe the newer one.
        s.setOnDismissListener { if (screen === s) screen = null }
        s.show()
        screen = s
        true
      } catch (e: Exception) {
        screen = null
        false
      }
    }

    private fun close() {
      try {
        screen?.dismiss()
      } catch (_: Exception) {
      }
      screen = null
    }

    /** 보조 디스플레이에 올라가는 Presentation 창 — 전체 화면 WebView 하나를 담는다. */
    inner class Screen(ctx: Context, display: Display) : Presentation(ctx, display) {
      lateinit var web: WebView
      var ready = false
      /** The HTML this screen was built with. */
      val page = html

      override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 손님 화면 동안 꺼지지 않도록
        window?.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        web = WebView(context)
        web.setBackgroundColor(Color.BLACK)
        web.settings.javaScriptEnabled = true
        web.webViewClient =
            object : WebViewClient() {
              override fun onPageFinished(view: WebView?, url: String?) {
                ready = true
                // Updates sent before the page finished loading were dropped by push, so the
                // latest state is replayed once here.
                lastState?.let { push(it) }
              }
            }
        // 전달받은 HTML 문자열을 로드
        web.loadDataWithBaseURL(
            "https://display.local/", page ?: "", "text/html", "utf-8", null)
        setContentView(web)
      }

      fun push(json: String) {
        // Calls before onPageFinished are dropped; lastState covers them.
        if (!ready) return
        // JSON 문자열을 JS 객체 리터럴로 삽입
        val js = "window.hkRender && window.hkRender($json);"
        web.evaluateJavascript(js, null)
      }
    }

    override fun definition() = ModuleDefinition {
        Name("CustomerDisplay")

        /** 보조 디스플레이 연결 여부 */
        Function("isAvailable") {
          guestDisplay() != null
        }

        /**
         * HTML을 저장하고 손님 화면을 연다. JS 브릿지 호출은 백그라운드 스레드일 수
         * 있으므로 open()은 post로 메인에 예약한다.
         */
        AsyncFunction("show") { html: String ->
          this@CustomerDisplayModule.html = html
          if (!listening) {
            // Registered once; callbacks run on the main handler, where open and close must run.
            displayManager()?.registerDisplayListener(displayListener, main)
            listening = true
          }
          // main 스레드에서 실행한 결과를 받기 위해 latch 사용 (최대 3초 대기)
          val latch = CountDownLatch(1)
          var ok = false
          main.post {
            ok = open()
            latch.countDown()
          }
          // Waits at most 3 seconds. On timeout this returns false, though open() may still run
          // and show the screen later.
          latch.await(3, TimeUnit.SECONDS)
          ok
        }

        /** 상태 전송 */
        Function("update") { json: String ->
          try {
            // Only a well-formed JSON object passes; arrays, plain values or bad text throw and
            // return false. The re-serialized text is what gets spliced into the script.
            val normalized = JSONObject(json).toString()
            lastState = normalized
            main.post { screen?.push(normalized) }
            true
          } catch (_: Exception) {
            false
          }
        }

        /** 손님 화면을 닫는다 */
        AsyncFunction("hide") {
          main.post { close() }
          true
        }

        // 라이프사이클 복구 — 포그라운드 전환 시 재오픈
        OnActivityEntersForeground {
          if (html != null) main.post { open() }
        }
        OnDestroy {
          if (listening) displayManager()?.unregisterDisplayListener(displayListener)
          main.post { close() }
        }
    }
}
