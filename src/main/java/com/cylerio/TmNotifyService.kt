package com.cylerio

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.IBinder

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/**
 * Servizio di notifiche con APP CHIUSA.
 *
 * Ascolta gli avvisi dal server anche quando l'app è chiusa/in
 * standby, tenendo aperta una connessione al server (stream messaging).
 *
 * STABILITÀ:
 *  - Parte SOLO se l'utente lo ha attivato (flag "enabled").
 *  - Tutta l'attività di rete gira in un thread separato (non blocca mai la UI).
 *  - Ogni chiamata è protetta da try/catch: un errore NON può mai crashare
 *    l'app principale.
 *  - Su ogni errore/chiusura ritenta con backoff; se non ha ciò che gli
 *    serve (disattivato o token assente) si spegne in sicurezza.
 */
class TmNotifyService : Service() {

  companion object {
    var running = false
    const val CH_KEEP = "tm_notify_keep"
    const val CH_PUSH = "tm_notify_push"
    const val KEEP_ID = 47201
    const val PREFS = "tm_notify"
  }

  @Volatile private var alive = false
  @Volatile private var worker: Thread? = null
  private var lastPoll = 0L
  private var backoff = 5000L

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
    // Non attivato dall'utente o senza token → non avviare nulla, spegnimento sicuro.
    if (!prefs.getBoolean("enabled", false) ||
        prefs.getString("token", null).isNullOrBlank()) {
      try { stopSelf() } catch (_: Throwable) {}
      return START_NOT_STICKY
    }
    try {
      val nm = getSystemService(NotificationManager::class.java)
      if (nm.getNotificationChannel(CH_KEEP) == null) {
        nm.createNotificationChannel(NotificationChannel(
          CH_KEEP, "TorqueMind — connessione", NotificationManager.IMPORTANCE_MIN))
      }
      if (nm.getNotificationChannel(CH_PUSH) == null) {
        nm.createNotificationChannel(NotificationChannel(
          CH_PUSH, "TorqueMind — avvisi", NotificationManager.IMPORTANCE_HIGH))
      }
      val open = PendingIntent.getActivity(this, 0,
        Intent(this, MainActivity::class.java).apply {
          this.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        }, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
      val keep = Notification.Builder(this, CH_KEEP)
        .setContentTitle("TorqueMind")
        .setContentText("In ascolto per avvisi e lavori completati.")
        .setSmallIcon(android.R.drawable.stat_notify_chat)
        .setOngoing(true).setContentIntent(open).build()
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        startForeground(KEEP_ID, keep, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
      } else {
        startForeground(KEEP_ID, keep)
      }
      running = true
      startWorker()   // tutto il lavoro fuori dal thread principale
      return START_STICKY
    } catch (_: Throwable) {
      // se non riesce ad avviarsi come servizio, NON tocca l'app: si ferma
      running = false
      try { stopSelf() } catch (_: Throwable) {}
      return START_NOT_STICKY
    }
  }

  private fun startWorker() {
    if (alive) return
    alive = true
    val t = Thread {
      backoff = 5000L
      while (alive) {
        try {
          pollMissed()
          streamLoop()          // blocca finché la connessione cade
          backoff = 5000L       // uscita pulita → backoff azzerato
        } catch (_: Throwable) {
          // rete caduta / errore: attesa (backoff) e riprova, MAI esce
        }
        if (!alive) break
        try { Thread.sleep(backoff) } catch (_: Throwable) {}
        backoff = (backoff * 2).coerceAtMost(120000L)  // max 2 min
      }
    }
    t.isDaemon = true
    t.start()
    worker = t
  }

  private fun base(): String =
    (getSharedPreferences(PREFS, MODE_PRIVATE)
       .getString("server", null) ?: "https://notify.example").trimEnd(*charArrayOf())
  private fun tok(): String =
    getSharedPreferences(PREFS, MODE_PRIVATE).getString("token", "") ?: ""

  /** Recupera avvisi mancati dall'ultima connessione. Mai più spesso di 1/15 min. */
  private fun pollMissed() {
    val now = System.currentTimeMillis()
    if (now - lastPoll < 15 * 60 * 1000L) return
    lastPoll = now
    val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
    var since = prefs.getString("lastSeen", null)
    if (since == null) {
      prefs.edit().putString("lastSeen", java.time.Instant.now().toString()).apply()
      return
    }
    val c = URL(base() + "/messaging/poll?since=" +
        java.net.URLEncoder.encode(since, "UTF-8")).openConnection() as HttpURLConnection
    try {
      c.setRequestProperty("Authorization", "Bearer " + tok())
      c.connectTimeout = 15000; c.readTimeout = 15000
      if (c.responseCode != 200) return
      val body = c.inputStream.bufferedReader().readText()
      val arr = JSONObject(body).optJSONArray("notifications") ?: return
      val n = minOf(arr.length(), 10)
      for (i in 0 until n) {
        val o = arr.optJSONObject(i) ?: continue
        post(o)
        val createdAt = o.optString("createdAt", "")
        if (createdAt > since) since = createdAt
      }
      prefs.edit().putString("lastSeen", if (n > 0) since else java.time.Instant.now().toString()).apply()
    } finally { c.disconnect() }
  }

  /** Apre lo stream e legge eventi finché resta connesso. */
  private fun streamLoop() {
    val c = URL(base() + "/messaging/stream?token=" +
        java.net.URLEncoder.encode(tok(), "UTF-8")).openConnection() as HttpURLConnection
    try {
      c.setRequestProperty("Authorization", "Bearer " + tok())
      c.setRequestProperty("Accept", "text/event-stream")
      c.connectTimeout = 20000; c.readTimeout = 90000
      if (c.responseCode != 200) throw java.io.IOException("stream " + c.responseCode)
      backoff = 5000L       // connesso → alla prossima caduta si riparte da 5 s
      val r = c.inputStream.bufferedReader()
      var event = ""; val data = StringBuilder()
      while (alive) {
        val line = r.readLine() ?: break   // null = il server ha chiuso
        if (line.isEmpty()) {
          if (event == "notif" && data.isNotEmpty()) {
            try { post(JSONObject(data.toString())) } catch (_: Throwable) {}
          }
          event = ""; data.setLength(0)
        } else if (line.startsWith("event:")) {
          event = line.substring(6).trim()
        } else if (line.startsWith("data:")) {
          data.append(line.substring(5).trim())
        }
      }
      if (alive) throw java.io.IOException("stream chiuso") // → backoff e rientra
    } finally { try { c.disconnect() } catch (_: Throwable) {} }
  }

  /** Mostra una notifica nella tendina. */
  private fun post(n: JSONObject) {
    try {
      val title = n.optString("title", "TorqueMind").take(120)
      val body = n.optString("body", "").take(400)
      val url = n.optString("url", "")
      val conv = n.optJSONObject("data")?.optString("", "") ?: ""
      val deep = "torquemind://open?u=" +
        java.net.URLEncoder.encode(url, "UTF-8") + "" + conv
      val pi = PendingIntent.getActivity(this, n.optString("").hashCode(),
        Intent(this, MainActivity::class.java).apply {
          flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
          data = Uri.parse(deep)
          putExtra("tm_notif_url", n.optString("url", ""))
          putExtra("", conv)
        }, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
      val notif = Notification.Builder(this, CH_PUSH)
        .setContentTitle(title)
        .setContentText(body)
        .setStyle(Notification.BigTextStyle().bigText(body))
        .setSmallIcon(android.R.drawable.stat_notify_chat)
        .setAutoCancel(true).setContentIntent(pi).build()
      val nm = getSystemService(NotificationManager::class.java)
      nm.notify(n.optString("", System.currentTimeMillis().toString()).hashCode(), notif)
    } catch (_: Throwable) {}
  }

  override fun onDestroy() {
    alive = false
    running = false
    try { worker?.interrupt() } catch (_: Throwable) {}
    super.onDestroy()
  }
}
