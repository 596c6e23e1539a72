/*
 * Runs the TmNotify module through a scripted session against the server and token named by system
 * properties. It prints each promise result and every push-channel notification. Each call first
 * does the JavaScript part and then replays Android's part: a recorded stop request destroys the
 * held service, and a recorded start request builds and starts a fresh one. waitAndShow watches
 * the notification manager for the time set by the wait property. The run ends by opening
 * MainActivity with the newest notification's tap intent.
 */
package com.cylerio

import android.app.Notification
import android.app.NotificationManager
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.PromiseImpl
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Plays the React Native host, whose JavaScript can't run here: not part of `mvn test`, see README. */
@RunWith(RobolectricTestRunner::class)
class TmNotifyExample {
  private val app = RuntimeEnvironment.getApplication()
  private var service: ServiceController<TmNotifyService>? = null
  /**
   * This is a set, so each notification prints once however many polling passes see it.
   */
  private val shown = mutableSetOf<Notification>()

  /** Calls the module as the app's JavaScript would, then does Android's part. */
  private fun call(name: String, js: (PromiseImpl) -> Unit) {
    js(PromiseImpl(Callback { println("$name -> ${it[0]}") }, Callback { println("$name rejected: ${it[0]}") }))
    // Consumes a pending stop request, destroys the service held from an earlier start and clears
    // the field, so a later stop or start doesn't act on a dead controller.
    shadowOf(app).nextStoppedService?.let { service?.destroy(); service = null; println("  service stopped") }
    val start = shadowOf(app).nextStartedService ?: return
    service = Robolectric.buildService(TmNotifyService::class.java, start).create().startCommand(0, 1)
    // The service can stop itself inside startCommand, for example when notices are off or the
    // token is blank. It is then destroyed and dropped rather than kept as running.
    if (shadowOf(service!!.get()).isStoppedBySelf) { service!!.destroy(); service = null; println("  service refused to start") }
  }

  private fun waitAndShow() {
    // Defaults to 20000 ms. A non-numeric wait property throws NumberFormatException here.
    val end = System.currentTimeMillis() + System.getProperty("wait", "20000").toLong()
    while (System.currentTimeMillis() < end) {
      for (n in shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications)
        if (n.channelId == TmNotifyService.CH_PUSH && shown.add(n)) println("  notification: " +
          "${n.extras.getString(Notification.EXTRA_TITLE)} | ${n.extras.getString(Notification.EXTRA_TEXT)} | ${shadowOf(n.contentIntent).savedIntent.data}")
      Thread.sleep(200)
    }
  }

  @Test fun run() {
    val module = TmNotifyPackage().createNativeModules(BridgeReactContext(app)).single() as TmNotifyModule
    call("configure") { module.configure(System.getProperty("server"), System.getProperty("token"), it) }
    call("start") { module.start(it) }
    call("isRunning") { module.isRunning(it) }
    waitAndShow()
    call("setEnabled(false)") { module.setEnabled(false, it) }
    waitAndShow()
    call("setEnabled(true)") { module.setEnabled(true, it) }
    call("start") { module.start(it) }
    call("isRunning") { module.isRunning(it) }
    waitAndShow()
    call("stop") { module.stop(it) }
    call("isRunning") { module.isRunning(it) }
    // Returns quietly when no push notification was seen during any wait.
    val tap = shadowOf(shown.lastOrNull()?.contentIntent ?: return).savedIntent
    println("tap on the newest: MainActivity got " + Robolectric.buildActivity(MainActivity::class.java, tap).create().get().intent.data)
  }
}
