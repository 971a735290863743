/*
 * Drives the KioskPrinter module through the test host over each transport, each against a
 * Robolectric fake. Bluetooth uses the shadow adapter with an RFCOMM output sink, and network uses
 * a loopback TCP listener. USB uses the shadow UsbManager, with the RecordingUsbConnection shadow
 * catching bulk OUT bytes. Network and USB printing go through the PosprinterService stub's
 * binder, which bindPosService hands to bindService. The Sunmi path uses a BuiltinPrinter binder
 * registered for the stub's service intent. Rejections come back as CodedException messages,
 * because await and settle rethrow the cause of a failed future.
 */
package tech.alvero.kiosk.printer

import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Binder
import com.sunmi.peripheral.printer.InnerPrinterManager
import com.sunmi.peripheral.printer.SunmiPrinterService
import expo.modules.kotlin.exception.CodedException
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.UUID
import java.util.concurrent.CompletableFuture
import net.posprinter.service.PosprinterService
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection
import tech.alvero.kiosk.await
import tech.alvero.kiosk.loadModules
import tech.alvero.kiosk.settle

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [KioskPrinterTest.RecordingUsbConnection::class])
class KioskPrinterTest {
    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val printer = loadModules(activity).getValue("KioskPrinter")
    private val lines = listOf("아메리카노 4,500", "Total 4,500")
    /**
     * The expected bytes for the two lines without the cut; printing with cut set must give these
     * followed by the bytes in cut.
     */
    private val receipt = hex("1b40 1c26 bec6b8deb8aec4abb3eb20342c353030 0a 546f74616c20342c353030 0a 1b6404")
    private val cut = hex("1d5601")
    private val mac = "00:11:22:33:44:55"
    private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    private val usb = app.getSystemService(UsbManager::class.java)

    /**
     * Drops the spaces and parses each pair of hex digits as one byte, e.g. "1d5601" gives three
     * bytes: 0x1d, 0x56 and 0x01.
     */
    private fun hex(text: String) = text.replace(" ", "").chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    /**
     * Fails the test unless the call rejects with a CodedException, and returns that exception's
     * message.
     */
    private fun rejection(function: String, vararg args: Any?) =
        assertThrows(CodedException::class.java) { printer.await(function, *args) }.message

    /**
     * Switches the adapter on, names the device and marks it as bonded, so discovery and printing
     * find it under the upper-case address.
     */
    private fun pairedPrinter() = adapter.getRemoteDevice(mac).also {
        shadowOf(adapter).setEnabled(true)
        shadowOf(it).setName("RP-80")
        shadowOf(adapter).setBondedDevices(setOf(it))
    }

    /**
     * Robolectric does not start a service on bind, so the stub service is set up here and its
     * binder is handed out for its component name.
     */
    private fun bindPosService() = shadowOf(app).setComponentNameAndServiceForBindService(
        ComponentName(app, PosprinterService::class.java),
        Robolectric.setupService(PosprinterService::class.java).onBind(null)
    )

    /** A USB receipt printer with a bulk IN endpoint ahead of its bulk OUT one. */
    private fun usbPrinter(permission: Boolean): UsbDevice {
        val face = UsbInterface(0, 0, "printer", 7, 1, 2)
        // Type 2 is bulk; 0x81 is an IN endpoint and 0x01 an OUT one. Putting the IN endpoint
        // first checks that the OUT endpoint is picked by its direction, not by its position.
        face.setEndpoints(arrayOf(UsbEndpoint(0x81, 2, 64, 0), UsbEndpoint(0x01, 2, 64, 0)))
        val config = UsbConfiguration(1, "receipt", 0, 0).apply { setInterfaces(arrayOf(face)) }
        val device = UsbDevice.Builder(
            "/dev/bus/usb/001/002", 0x0416, 0x5011, 7, 1, 2, "Kiosk", "Receipt printer", "1.0",
            arrayOf(config), null, false, false, false, false, false
        ).build(IUsbSerialReader.Default())
        // The flag decides whether the app already holds USB permission for the device.
        shadowOf(usb).addOrUpdateUsbDevice(device, permission)
        return device
    }

    /** Keeps what reaches a bulk OUT endpoint; the printer's side of the cable. */
    @Implements(UsbDeviceConnection::class)
    class RecordingUsbConnection : ShadowUsbDeviceConnection() {
        @Implementation
        public override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
            // Only bytes sent toward the printer are kept; Robolectric's shadow still supplies the
            // return value that the stub compares with the length.
            if (endpoint.direction == UsbConstants.USB_DIR_OUT) printed.write(buffer, offset, length)
            return super.bulkTransfer(endpoint, buffer, offset, length, timeout)
        }

        companion object {
            /**
             * Lives in the companion, so it is shared by every connection and kept across tests; a
             * test must reset it before reading it.
             */
            val printed = ByteArrayOutputStream()
        }
    }

    /** The built-in printer: a binder that keeps what it is sent. */
    private class BuiltinPrinter : Binder(), SunmiPrinterService {
        val printed = ByteArrayOutputStream()

        /**
         * The callback is ignored; the bytes are kept in the order they arrive.
         */
        override fun sendRAWData(data: ByteArray, callback: Any?) = printed.write(data)
    }

    @Test
    fun escPosFramesEachLineInEucKr() {
        // escPos is called on the module object directly, without going through the host.
        val module = printer.module as KioskPrinterModule
        // With cut set, the cut bytes follow the receipt; without it, the receipt ends with no
        // cut.
        assertArrayEquals(receipt + cut, module.escPos(lines, true))
        assertArrayEquals(receipt, module.escPos(lines, false))
    }

    @Test
    fun isAvailable() {
        // Answers true without any printer or service set up.
        assertEquals(true, printer.await("isAvailable"))
    }

    @Test
    fun setOrientationLocksTheActivity() {
        // Each orientation string must set the matching requested orientation on the activity;
        // "auto" maps to the full sensor.
        mapOf(
            "landscape" to ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
            "portrait" to ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
            "auto" to ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        ).forEach { (orientation, requested) ->
            printer.await("setOrientation", orientation)
            assertEquals(requested, activity.requestedOrientation)
        }
    }

    @Test
    fun discoverBluetoothListsPairedDevices() {
        pairedPrinter()
        // Each paired device is listed as its name, two spaces, then its address.
        assertEquals(listOf("RP-80  $mac"), printer.await("discover", "bluetooth"))
    }

    @Test
    fun printLinesOverBluetoothSendsTheReceiptOverRfcomm() {
        val device = pairedPrinter()
        // A lower-case address is accepted. The sent bytes are then read from the shadow of the
        // socket made for the standard SPP UUID.
        assertEquals(true, printer.await("printLines", "bluetooth", mac.lowercase(), lines, true))
        val spp = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        val sink = shadowOf(device.createRfcommSocketToServiceRecord(spp)).outputStreamSink
        assertArrayEquals(receipt + cut, ByteArray(sink.available()).also { sink.read(it) })
    }

    @Test
    fun bluetoothAndActivityErrorsReject() {
        // A malformed address, a switched-off adapter and a host without an activity each reject
        // with their own message.
        assertEquals("not-a-mac is not a Bluetooth address", rejection("printLines", "bluetooth", "not-a-mac", lines, true))
        shadowOf(adapter).setEnabled(false)
        assertEquals("Bluetooth is switched off on this tablet", rejection("discover", "bluetooth"))
        assertEquals("Bluetooth is switched off on this tablet", rejection("printLines", "bluetooth", mac, lines, true))
        val headless = loadModules(null).getValue("KioskPrinter")
        assertEquals("no activity", assertThrows(CodedException::class.java) {
            headless.await("setOrientation", "landscape")
        }.message)
    }

    @Test
    fun printLinesOverNetworkSendsTheReceipt() {
        // The listener accepts one connection and reads until the stream closes, so received
        // completes only once the module has closed its port.
        bindPosService()
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            val received = CompletableFuture.supplyAsync { server.accept().use { it.getInputStream().readBytes() } }
            assertEquals(true, printer.await("printLines", "network", "127.0.0.1:${server.localPort}", lines, true))
            assertArrayEquals(receipt + cut, received.get())
        }
    }

    @Test
    fun networkAndTransportErrors() {
        bindPosService()
        // Closing the listener leaves a port that nothing listens on, so the connection fails.
        val closed = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        val address = "127.0.0.1:$closed"
        assertEquals("could not reach the printer at $address", rejection("printLines", "network", address, lines, true))
        // A transport other than network, usb or bluetooth rejects.
        assertEquals("a printer connects by network, usb or bluetooth", rejection("printLines", "serial", "COM1", lines, true))
        // A network discovery answers an empty list rather than rejecting.
        assertEquals(emptyList<String>(), printer.await("discover", "network"))
    }

    @Test
    fun usbDiscoveryAndPermission() {
        bindPosService()
        val device = usbPrinter(permission = true)
        // USB discovery lists device names such as "/dev/bus/usb/001/002".
        assertEquals(listOf(device.deviceName), printer.await("discover", "usb"))
        // When permission is already held, the call answers true at once.
        assertEquals(true, printer.await("requestUsbPermission", device.deviceName))
        shadowOf(usb).revokePermission(device, app.packageName)
        for (granted in listOf(true, false)) {
            // The call is started without settling, and the test waits until the module has
            // registered its receiver for the reply intent. A broadcast sent before that would
            // reach no receiver. The answer must then equal the granted extra, first true and then
            // false.
            val answer = printer.call("requestUsbPermission", device.deviceName)
            val reply = Intent("tech.alvero.kiosk.USB_PERMISSION").setPackage(app.packageName)
            while (!shadowOf(app).hasReceiverForIntent(reply)) Thread.sleep(5)
            app.sendBroadcast(reply.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted))
            assertEquals(granted, settle(answer))
        }
        // A device name that is not plugged in rejects before any request is made.
        assertEquals("no USB device called /dev/nope is plugged in", rejection("requestUsbPermission", "/dev/nope"))
    }

    @Test
    fun printLinesOverUsbWritesToTheBulkOutEndpoint() {
        bindPosService()
        val device = usbPrinter(permission = true)
        // Clears bytes that an earlier test left in the shared buffer.
        RecordingUsbConnection.printed.reset()
        // cut is false, so only the receipt bytes must arrive at the OUT endpoint.
        assertEquals(true, printer.await("printLines", "usb", device.deviceName, lines, false))
        assertArrayEquals(receipt, RecordingUsbConnection.printed.toByteArray())
    }

    @Test
    fun onDestroyUnbindsThePrinterService() {
        bindPosService()
        printer.await("discover", "usb")
        printer.onDestroy()
        // After a USB discovery, onDestroy must unbind exactly one service connection.
        assertEquals(1, shadowOf(app).unboundServiceConnections.size)
    }

    @Test
    fun sunmiDiscoverAndPrint() {
        val builtin = BuiltinPrinter()
        // Hands the BuiltinPrinter binder to bindService for the stub's intent; the component name
        // is the stub's package and class.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            InnerPrinterManager.serviceIntent(), ComponentName("stubs.sunmi.printer", "Printer"), builtin
        )
        // The built-in printer is listed under the address "builtin".
        assertEquals(listOf("Sunmi built-in printer  builtin"), printer.await("discover", "sunmi"))
        assertEquals(true, printer.await("printLines", "sunmi", "builtin", lines, true))
        assertEquals(true, printer.await("printLines", "sunmi", "builtin", lines, false))
        // The two prints arrive in order, the first with the cut and the second without one.
        assertArrayEquals(receipt + cut + receipt, builtin.printed.toByteArray())
        // Discovery and both prints together leave a single bound connection, so the service is
        // bound once and then reused.
        assertEquals(1, shadowOf(app).boundServiceConnections.size)
    }

    @Test
    fun sunmiErrorsReject() {
        // No binder is registered for the Sunmi intent here, so the service never connects.
        // Settling with a one-second tick moves the looper clock on each turn until the module's
        // wait gives up.
        val silent = printer.call("printLines", "sunmi", "builtin", lines, true)
        assertEquals("the Sunmi printer service did not answer (builtin)", assertThrows(CodedException::class.java) {
            settle(silent, Duration.ofSeconds(1))
        }.message)
        // Once the action is declared unbindable, bindService returns false and discovery rejects.
        shadowOf(app).declareActionUnbindable(InnerPrinterManager.serviceIntent().action)
        assertEquals("this tablet has no Sunmi printer service", rejection("discover", "sunmi"))
    }
}
