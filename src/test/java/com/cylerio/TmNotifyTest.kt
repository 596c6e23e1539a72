/*
 * Checks the TmNotify module and service under Robolectric. The checks cover preferences written
 * by configure, setEnabled and stop, promise results, foreground and push notifications, and the
 * HTTP requests the service sends. The module's calls only record a service request with Android,
 * so start builds the service from the recorded intent itself, and the After hook destroys it and
 * stops any server. serve runs a local HttpServer that logs each request's URI, Authorization
 * header and arrival time, which tests then match or time. waitFor polls for up to eight seconds
 * because notifications and requests arrive asynchronously.
 */
package com.cylerio

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ContextWrapper
import android.content.Intent
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.PromiseImpl
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class TmNotifyTest {
  private val app = RuntimeEnvironment.getApplication()
  private val module = TmNotifyPackage().createNativeModules(BridgeReactContext(app)).single() as TmNotifyModule
  private val prefs = app.getSharedPreferences(TmNotifyService.PREFS, 0)
  /**
   * Reads raw stored values, so a missing key gives null, as the removed token does after stop.
   */
  private fun pref(vararg keys: String) = keys.map { prefs.all[it] }
  private val got = mutableListOf<Any?>()
  /**
   * Gives a new promise on each read; its resolve appends the first argument to got, and only
   * resolved values are recorded.
   */
  private val p get() = PromiseImpl(Callback { got += it[0] }, null)
  /**
   * Filled on the server's handler thread and read on the test thread.
   */
  private val requests = CopyOnWriteArrayList<String>()
  private var server: HttpServer? = null
  private var service: ServiceController<TmNotifyService>? = null

  /** Notification server on 127.0.0.1: answers each stream and poll with the given body, then closes. */
  private fun serve(stream: String, poll: String = ""): String {
    // Port 0 lets the system pick a free port, which is read back for the returned base URL.
    server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
      createContext("/") { x ->
        requests += "${x.requestURI} ${x.requestHeaders.getFirst("Authorization")} ${System.currentTimeMillis()}"
        // Any path ending in poll gets the poll body; every other path, the stream included, gets
        // the stream body.
        val b = (if (x.requestURI.path.endsWith("poll")) poll else stream).toByteArray()
        x.sendResponseHeaders(200, b.size.toLong()); x.responseBody.use { it.write(b) }
      }
      start()
    }
    return "http://127.0.0.1:" + server!!.address.port
  }

  /** configure and start, then Android's part: the service runs with the started intent. */
  private fun start(server: String): TmNotifyService {
    module.configure(server, "tk", p)
    module.start(p)
    // start only records an intent, and the test fails with this message if none was recorded.
    val i = checkNotNull(shadowOf(app).nextStartedService) { "start asked Android for no service" }
    service = Robolectric.buildService(TmNotifyService::class.java, i).create().startCommand(0, 1)
    return service!!.get()
  }

  private fun pushed() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    .filter { it.channelId == TmNotifyService.CH_PUSH }
  private fun Notification.text(key: String) = extras.getString(key)

  private fun waitFor(ok: () -> Boolean) {
    val end = System.currentTimeMillis() + 8000
    while (!ok() && System.currentTimeMillis() < end) Thread.sleep(20)
    assertTrue(ok())
  }

  /**
   * Consumes the next recorded stop request, so each call checks one stop. It is true only when
   * that request names TmNotifyService.
   */
  private fun stopped() = shadowOf(app).nextStoppedService?.component?.className == TmNotifyService::class.java.name

  @After fun end() { service?.destroy(); server?.stop(0) }

  @Test fun configureStartIsRunningStop() {
    assertEquals("TmNotify", module.name)
    val svc = start("http://127.0.0.1:9")
    assertEquals(listOf("http://127.0.0.1:9", "tk", true), pref("server", "token", "enabled"))
    assertEquals(TmNotifyService.CH_KEEP, shadowOf(svc).lastForegroundNotification.channelId)
    module.isRunning(p)
    module.stop(p)
    assertEquals(listOf(false, null), pref("enabled", "token"))
    assertTrue(stopped())
    service!!.destroy(); service = null
    module.isRunning(p)
    // The five results come from configure, start, isRunning, stop, and then isRunning after the
    // service is destroyed, which gives false.
    assertEquals(listOf<Any?>(true, true, true, true, false), got)
  }

  @Test fun startRejectsWhenAndroidRefuses() {
    val refusing = object : ContextWrapper(app) {
      override fun getApplicationContext() = this
      override fun startForegroundService(service: Intent) = throw IllegalStateException("refused")
    }
    // PromiseImpl's own reject needs React's native library: record what reaches it
    TmNotifyModule(BridgeReactContext(refusing)).start(object : PromiseImpl(null, null) {
      override fun reject(code: String, message: String?) { got += code; got += message }
    })
    // The rejection carries the code start and the thrown exception's message.
    assertEquals(listOf<Any?>("start", "refused"), got)
  }

  @Test fun setEnabledKeepsTokenAndStopsOnlyWhenOff() {
    module.configure("http://127.0.0.1:9", "tk", p)
    module.setEnabled(false, p)
    assertEquals(listOf(false, "tk"), pref("enabled", "token"))
    assertTrue(stopped())
    module.setEnabled(true, p)
    // setEnabled(true) stores true and records no stop request.
    assertEquals(listOf(true, false), pref("enabled") + stopped())
  }

  @Test fun refusesToRunWhenOffOrWithoutToken() {
    // Covers two refusals: disabled with a token kept, and enabled with a token of a single space.
    for ((token, on) in listOf("tk" to false, " " to true)) {
      module.configure("http://127.0.0.1:9", token, p)
      module.setEnabled(on, p)
      val svc = Robolectric.buildService(TmNotifyService::class.java).create().get()
      // Calls onStartCommand directly with an empty intent. The service must stop itself, never go
      // foreground, and leave running false.
      assertEquals(Service.START_NOT_STICKY, svc.onStartCommand(Intent(), 0, 1))
      assertTrue(shadowOf(svc).isStoppedBySelf)
      assertNull(shadowOf(svc).lastForegroundNotification)
      assertFalse(TmNotifyService.running)
    }
  }

  @Test fun streamedNoticeShowsAndTapOpensMainActivity() {
    // The other event comes first and must be skipped; only the notif event becomes a
    // notification.
    start(serve("event: other\ndata: {}\n\nevent: notif\ndata: {\"title\":\"Done\",\"body\":\"Job 1\",\"url\":\"https://h/j?a=b\"}\n\n"))
    waitFor { pushed().isNotEmpty() }
    // Expects exactly one request, the stream, which carries the token both in the query and as a
    // Bearer header.
    assertTrue(requests.single().startsWith("/messaging/stream?token=tk Bearer tk "))
    val n = pushed().single()
    assertEquals(listOf("Done", "Job 1"), listOf(n.text(Notification.EXTRA_TITLE), n.text(Notification.EXTRA_TEXT)))
    val opened = Robolectric.buildActivity(MainActivity::class.java, shadowOf(n.contentIntent).savedIntent).create().get()
    assertEquals("torquemind://open?u=https%3A%2F%2Fh%2Fj%3Fa%3Db", opened.intent.dataString)
    assertEquals("https://h/j?a=b", opened.intent.getStringExtra("tm_notif_url"))
  }

  @Test fun pollShowsTenMissedAndMovesLastSeen() {
    // Twelve notices, all after lastSeen 09:00. Only the first ten in response order (minutes 0 to
    // 9, shuffled) are expected, so 58 and 59 are dropped and lastSeen moves to 10:09, the latest
    // of those ten.
    val minutes = listOf(3, 5, 9, 1, 2, 4, 6, 7, 8, 0, 58, 59)
    val notices = minutes.joinToString(",", "{\"notifications\":[", "]}") { "{\"title\":\"m$it\",\"createdAt\":\"2026-12-01T10:%02d:00Z\"}".format(it) }
    prefs.edit().putString("lastSeen", "2026-12-01T09:00:00Z").commit()
    start(serve("", notices))
    waitFor { pref("lastSeen") == listOf("2026-12-01T10:09:00Z") && pushed().isNotEmpty() }
    // The poll is the first request, with lastSeen URL-encoded: 09:00:00 becomes 09%3A00%3A00.
    assertTrue(requests[0].startsWith("/messaging/poll?since=2026-12-01T09%3A00%3A00Z Bearer tk "))
    val titles = pushed().map { it.text(Notification.EXTRA_TITLE) }
    // Accepts any subset of those ten titles, as long as m0, the earliest, is among them.
    assertTrue("m0" in titles && titles.all { it in minutes.take(10).map { m -> "m$m" } })
  }

  @Test fun closedStreamIsRetriedAfterFiveSeconds() {
    start(serve(""))
    waitFor { requests.size >= 2 }
    // Takes arrival times in milliseconds from the request log. The empty stream closes at once,
    // so the gap between the two requests is the retry delay.
    val (first, second) = requests.map { it.substringAfterLast(' ').toLong() }
    // The range allows 100 ms early and up to two seconds late around the five-second retry.
    assertTrue(second - first in 4900..7000)
  }
}
