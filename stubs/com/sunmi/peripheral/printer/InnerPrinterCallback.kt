// Stand-in for Sunmi's printer library (com.sunmi.peripheral.printer): hears when the service binds.
package com.sunmi.peripheral.printer

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder

abstract class InnerPrinterCallback {
    abstract fun onConnected(service: SunmiPrinterService)

    abstract fun onDisconnected()

    internal val connection = object : ServiceConnection {
        // Other binders are dropped here; Sunmi's library wraps any binder.
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            (service as? SunmiPrinterService)?.let(::onConnected)
        }

        override fun onServiceDisconnected(name: ComponentName?) = onDisconnected()
    }
}
