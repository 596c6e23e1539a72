/*
 * Gives React Native one TmNotifyModule and no view managers, so the module is the only native
 * piece this package registers.
 */
package com.cylerio

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Registra il modulo TmNotify presso l'host React Native. */
class TmNotifyPackage : ReactPackage {
    /**
     * Builds a new module on each call, and each module holds the context it was given.
     */
    override fun createNativeModules(ctx: ReactApplicationContext): List<NativeModule> = listOf(TmNotifyModule(ctx))
    override fun createViewManagers(ctx: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
