// Stand-in for Sunmi's printer library (com.sunmi.peripheral.printer): binds the built-in printer's
// service through Android; the intent is this stand-in's own.
package com.sunmi.peripheral.printer

import android.content.Context
import android.content.Intent

object InnerPrinterManager {
    fun getInstance() = this

    fun serviceIntent() = Intent("stubs.sunmi.BIND_PRINTER").setPackage("stubs.sunmi.printer")

    /** Answers what Android answers: false when the tablet has no such service. */
    fun bindService(context: Context, callback: InnerPrinterCallback): Boolean =
        context.bindService(serviceIntent(), callback.connection, Context.BIND_AUTO_CREATE)

    fun unBindService(context: Context, callback: InnerPrinterCallback) =
        context.unbindService(callback.connection)
}
