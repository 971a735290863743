// Stand-in for the POS printer SDK (net.posprinter): what the printer service's binder offers.
package net.posprinter.posprinterface

import android.content.Context
import net.posprinter.utils.PosPrinterDev

interface IMyBinder {
    fun ConnectNetPort(host: String, port: Int, callback: TaskCallback)

    fun ConnectUsbPort(context: Context, deviceName: String, callback: TaskCallback)

    fun ConnectBtPort(address: String, callback: TaskCallback)

    fun Write(data: ByteArray, callback: TaskCallback)

    fun DisconnectCurrentPort(callback: TaskCallback)

    fun OnDiscovery(type: PosPrinterDev.PortType, context: Context): List<String>?
}
