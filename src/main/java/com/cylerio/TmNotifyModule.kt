/*
 * Bridges React Native to the background notification service by writing server, token and an
 * enabled flag into the preferences that service reads, then starting or stopping it. configure
 * must come before start, because the service stops itself when the flag is off or the token is
 * blank.
 */
package com.cylerio

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * Bridge verso il servizio di notifiche per app chiusa:
 * viene configurato col token e avviato.
 */
class TmNotifyModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {

    override fun getName() = "TmNotify"

    private fun prefs(): SharedPreferences =
        ctx.getSharedPreferences(TmNotifyService.PREFS, Context.MODE_PRIVATE)

    @ReactMethod
    fun configure(server: String, token: String, promise: Promise) {
        prefs().edit()
            .putString("server", server.trimEnd(*charArrayOf()))
            .putString("token", token)
            .putBoolean("enabled", true)
            .apply()
        promise.resolve(true)
    }

    @ReactMethod
    fun start(promise: Promise) {
        try {
            val i = Intent(ctx, TmNotifyService::class.java)
            // From API 26 a background start needs startForegroundService, and the service then
            // calls startForeground itself.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i)
            else ctx.startService(i)
            promise.resolve(true)
        } catch (e: Throwable) { promise.reject("start", e.message) }
    }

    @ReactMethod
    fun stop(promise: Promise) {
        // Dropping the token means a later start stops at once until configure runs again.
        prefs().edit().putBoolean("enabled", false).remove("token").apply()
        try { ctx.stopService(Intent(ctx, TmNotifyService::class.java)) } catch (_: Throwable) {}
        promise.resolve(true)
    }

    /**
     * Reports the service's static flag, set only after it reached the foreground and cleared in
     * onDestroy or on failed startup.
     */
    @ReactMethod
    fun isRunning(promise: Promise) { promise.resolve(TmNotifyService.running) }

    /** Abilita/disabilita senza togliere il token: niente più notifiche servizio. */
    @ReactMethod
    fun setEnabled(on: Boolean, promise: Promise) {
        // Passing true only sets the flag; start must still be called.
        prefs().edit().putBoolean("enabled", on).apply()
        if (!on) {
            try { ctx.stopService(Intent(ctx, TmNotifyService::class.java)) } catch (_: Throwable) {}
        }
        promise.resolve(true)
    }
}
