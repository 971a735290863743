// Stand-in for the POS printer SDK (net.posprinter): the bound service whose binder is the IMyBinder.
// One port is open at a time; all port I/O runs in order on one background thread.
package net.posprinter.service

import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbManager
import android.os.Binder
import android.os.IBinder
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID
import java.util.concurrent.Executors
import net.posprinter.posprinterface.IMyBinder
import net.posprinter.posprinterface.TaskCallback
import net.posprinter.utils.PosPrinterDev

class PosprinterService : Service() {

    private val binder = PortBinder()

    override fun onBind(intent: Intent?): IBinder = binder

    private class PortBinder : Binder(), IMyBinder {
        private val io = Executors.newSingleThreadExecutor { Thread(it).apply { isDaemon = true } }
        private var port: OutputStream? = null

        private fun task(callback: TaskCallback, work: () -> Unit) = io.execute {
            val ok = try {
                work()
                true
            } catch (t: Throwable) {
                false
            }
            if (ok) callback.OnSucceed() else callback.OnFailed()
        }

        private fun open(stream: () -> OutputStream, callback: TaskCallback) = task(callback) {
            port?.close()
            port = null
            port = stream()
        }

        override fun ConnectNetPort(host: String, port: Int, callback: TaskCallback) = open({
            Socket().apply { connect(InetSocketAddress(host, port), 5_000) }.getOutputStream()
        }, callback)

        override fun ConnectUsbPort(context: Context, deviceName: String, callback: TaskCallback) = open({
            val usb = context.getSystemService(Context.USB_SERVICE) as UsbManager
            val device = usb.deviceList[deviceName] ?: throw IOException("no USB device $deviceName")
            val face = device.getInterface(0)
            val out = (0 until face.endpointCount).map(face::getEndpoint).first {
                it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == UsbConstants.USB_DIR_OUT
            }
            val connection = usb.openDevice(device) ?: throw IOException("cannot open $deviceName")
            if (!connection.claimInterface(face, true)) throw IOException("cannot claim $deviceName")
            object : OutputStream() {
                override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

                override fun write(b: ByteArray, off: Int, len: Int) {
                    if (connection.bulkTransfer(out, b, off, len, 5_000) != len) throw IOException("USB write failed")
                }

                override fun close() {
                    connection.releaseInterface(face)
                    connection.close()
                }
            }
        }, callback)

        override fun ConnectBtPort(address: String, callback: TaskCallback) = open({
            val spp = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
            BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                .createRfcommSocketToServiceRecord(spp).apply { connect() }.outputStream
        }, callback)

        override fun Write(data: ByteArray, callback: TaskCallback) = task(callback) {
            port!!.apply { write(data) }.flush()
        }

        override fun DisconnectCurrentPort(callback: TaskCallback) = task(callback) {
            port?.close()
            port = null
        }

        override fun OnDiscovery(type: PosPrinterDev.PortType, context: Context): List<String> =
            (context.getSystemService(Context.USB_SERVICE) as UsbManager).deviceList.keys.toList()
    }
}
