// Stand-in for Sunmi's printer library (com.sunmi.peripheral.printer): the built-in printer's service.
package com.sunmi.peripheral.printer

interface SunmiPrinterService {
    /** Sends raw ESC/POS bytes; the module passes no callback. */
    fun sendRAWData(data: ByteArray, callback: Any?)
}
