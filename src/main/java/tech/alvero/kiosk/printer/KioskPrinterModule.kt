/*
 * Sends receipt lines to a printer over one of three routes and adds a few device helpers (screen
 * orientation, printer discovery, USB permission) for the JavaScript side. Every print first
 * becomes one ESC/POS byte array in escPos. That array goes to the bound Sunmi service, to the POS
 * SDK binder for USB or network ports, or is written straight to an RFCOMM socket for Bluetooth.
 * Both services are bound lazily on first use, cached in fields, cleared when the service
 * disconnects, and unbound in OnDestroy. Each asynchronous path guards its promise with an
 * AtomicBoolean and a main-looper timeout, so it settles exactly once.
 */
package tech.alvero.kiosk.printer

import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import com.sunmi.peripheral.printer.InnerPrinterCallback
import com.sunmi.peripheral.printer.InnerPrinterManager
import com.sunmi.peripheral.printer.SunmiPrinterService

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

import net.posprinter.posprinterface.IMyBinder
import net.posprinter.posprinterface.TaskCallback
import net.posprinter.service.PosprinterService
import net.posprinter.utils.PosPrinterDev

/**
 * Prints receipt lines as ESC/POS on a Sunmi built-in printer, through the
 * POS printer SDK (network, USB, Bluetooth) or over a plain RFCOMM socket.
 */
class KioskPrinterModule : Module() {

    /**
     * The POS SDK binder cached after the first successful bind; withBinder reuses it until
     * onServiceDisconnected or OnDestroy sets it back to null.
     */
    private var binder: IMyBinder? = null

    /**
     * The most recent ServiceConnection. onServiceConnected compares itself to it by identity to
     * tell whether a newer bind has replaced it.
     */
    private var connection: ServiceConnection? = null

    /** The bound Sunmi printer service, if any. */
    private var sunmi: SunmiPrinterService? = null

    /** The callback of the latest Sunmi bind, released when the module goes away. */
    private var sunmiCallback: InnerPrinterCallback? = null

    /**
     * Runs block with the Sunmi service, binding it first if none is cached. The promise is
     * settled by block, a bind refusal, an exception or the timeout, whichever comes first. The
     * address is used only in the timeout message.
     */
    private fun withSunmi(promise: Promise, address: String, block: (SunmiPrinterService) -> Unit) {
        val context = appContext.reactContext ?: run {
            promise.reject(CodedException("no application context"))
            return
        }
        // A cached service runs block at once, on the caller's thread, and posts no timeout.
        sunmi?.let {
            block(it)
            return
        }

        // Settled exactly once: whichever of answer, refusal, no-such-device,
        // or the eight-second guard lands first is the one the JS sees.
        val decided = AtomicBoolean(false)
        // Every rejection and the call to block go through here, so later outcomes become no-ops
        // once one has won.
        fun settle(action: () -> Unit) {
            if (decided.compareAndSet(false, true)) action()
        }

        try {
            val bound = InnerPrinterManager.getInstance().bindService(
                context,
                object : InnerPrinterCallback() {
                    // Even a superseded callback still stores the service and answers its own
                    // caller, so that caller's promise does not wait for the timeout.
                    override fun onConnected(service: SunmiPrinterService) {
                        // A later call bound again before this answer came; its binding is the one kept.
                        if (sunmiCallback !== this) InnerPrinterManager.getInstance().unBindService(context, this)
                        sunmi = service
                        settle { block(service) }
                    }
                    // Clearing the cache makes the next call bind again instead of using a dead
                    // service.
                    override fun onDisconnected() {
                        sunmi = null
                    }
                }.also { sunmiCallback = it }
            )
            // A false return means nothing was bound, so no callback will come and the promise is
            // rejected at once.
            if (!bound) settle {
                promise.reject(CodedException("this tablet has no Sunmi printer service"))
            }
        } catch (t: Throwable) {
            settle { promise.reject(CodedException("could not reach the Sunmi printer: ${t.message}")) }
        }

        // Rejects if the service never calls back.
        Handler(Looper.getMainLooper()).postDelayed({
            // Posted on every binding path; if the promise was already settled, the guard makes
            // this a no-op.
            settle {
                promise.reject(
                    CodedException(
                        "the Sunmi printer service did not answer ($address)"
                    )
                )
            }
        }, 8_000)
    }

    /**
     * The service record UUID that printOverBluetooth tries first, before it falls back to channel
     * 1.
     */
    private val spp: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    /** Callback for port disconnects whose outcome is ignored. */
    private val noop = object : TaskCallback {
        override fun OnSucceed() {}
        override fun OnFailed() {}
    }

    /**
     * Throws CodedException when React has no context; withBinder catches this and turns it into a
     * rejection.
     */
    private val context: Context
        get() = appContext.reactContext ?: throw CodedException("no android context")

    override fun definition() = ModuleDefinition {
        Name("KioskPrinter")

        // Returns true unconditionally; it does not check that any printer is present.
        Function("isAvailable") { true }

        // Locks the screen to landscape or portrait; anything else follows the sensor.
        AsyncFunction("setOrientation") { orientation: String, promise: Promise ->
            val activity = appContext.currentActivity
            // Without a current activity there is no window whose orientation could be set.
            if (activity == null) {
                promise.reject(CodedException("no activity"))
                return@AsyncFunction
            }
            // requestedOrientation is set on the UI thread, and the promise resolves only after
            // the change has been requested.
            activity.runOnUiThread {
                activity.requestedOrientation = when (orientation) {
                    "landscape" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    "portrait" -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    else -> ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
                }
                promise.resolve(null)
            }
        }

        // Bluetooth lists paired devices, sunmi reports the built-in printer, and every other
        // transport goes through the POS SDK binder.
        AsyncFunction("discover") { transport: String, promise: Promise ->
            if (transport == "bluetooth") {
                try {
                    val adapter = btAdapter() ?: throw CodedException(
                        "this tablet has no Bluetooth adapter"
                    )
                    if (!adapter.isEnabled) {
                        throw CodedException("Bluetooth is switched off on this tablet")
                    }
                    // bondedDevices may be null, hence orEmpty. Each entry is the name, two
                    // spaces, then the address, so an unnamed device at 00:11:22:33:44:55 becomes
                    // "printer  00:11:22:33:44:55".
                    val paired = adapter.bondedDevices.orEmpty().map { device ->
                        "${device.name ?: "printer"}  ${device.address}"
                    }
                    promise.resolve(paired)
                } catch (e: SecurityException) {
                    promise.reject(
                        CodedException("Android refused the paired-device list: allow Nearby devices")
                    )
                } catch (e: CodedException) {
                    promise.reject(e)
                } catch (t: Throwable) {
                    promise.reject(CodedException("could not read paired devices: ${t.message}"))
                }
                return@AsyncFunction
            }
            if (transport == "sunmi") {
                // Binding succeeding is the whole check; the single entry keeps the
                // name-and-address format, with builtin as its address.
                withSunmi(promise, "builtin") { _ ->
                    try {
                        promise.resolve(listOf("Sunmi built-in printer  builtin"))
                    } catch (t: Throwable) {
                        promise.reject(CodedException("the Sunmi printer service answered but failed: ${t.message}"))
                    }
                }
                return@AsyncFunction
            }
            // Only usb reaches OnDiscovery, so network and any unknown transport resolve with an
            // empty list.
            withBinder(promise) { binder ->
                try {
                    val found = when (transport) {
                        "usb" -> binder.OnDiscovery(PosPrinterDev.PortType.USB, context) ?: emptyList()
                        // Only USB printers are listed; other transports give nothing.
                        else -> emptyList<String>()
                    }
                    promise.resolve(found)
                } catch (t: Throwable) {
                    promise.reject(CodedException("could not look for printers: ${t.message}"))
                }
            }
        }

        // Asks Android for access to a USB device and resolves with the answer.
        AsyncFunction("requestUsbPermission") { deviceName: String, promise: Promise ->
            val usb = context.getSystemService(Context.USB_SERVICE) as UsbManager
            // The name must match exactly; a device that is not attached rejects at once.
            val device = usb.deviceList.values.firstOrNull { it.deviceName == deviceName }
                ?: run {
                    promise.reject(CodedException("no USB device called $deviceName is plugged in"))
                    return@AsyncFunction
                }
            // Permission that is already held resolves true without showing a dialog.
            if (usb.hasPermission(device)) {
                promise.resolve(true)
                return@AsyncFunction
            }
            // The app-defined action ties the PendingIntent to the receiver below. setPackage
            // keeps the broadcast inside this app.
            val action = "tech.alvero.kiosk.USB_PERMISSION"
            // The broadcast may arrive more than once; only the first answer settles the promise.
            val settled = AtomicBoolean(false)
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(ctx: Context, intent: Intent?) {
                    if (intent?.action != action) return
                    // The receiver unregisters on the first matching broadcast only, so a repeat
                    // can neither resolve twice nor unregister twice.
                    if (!settled.compareAndSet(false, true)) return
                    try { context.unregisterReceiver(this) } catch (e: Throwable) {}
                    promise.resolve(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
                }
            }
            // From API 33, a dynamically registered receiver must declare whether it is exported;
            // this one is not.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, IntentFilter(action), Context.RECEIVER_NOT_EXPORTED)
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                context.registerReceiver(receiver, IntentFilter(action))
            }
            // On API 31 and later the PendingIntent must state its mutability. It is mutable so
            // the system can add the permission-granted extra read in onReceive.
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            usb.requestPermission(
                device,
                PendingIntent.getBroadcast(
                    context,
                    0,
                    Intent(action).setPackage(context.packageName),
                    flags
                )
            )
        }

        // The transport decides the path. The bytes are built the same way for every transport,
        // with cut appending the cut command.
        AsyncFunction("printLines") { transport: String, address: String, lines: List<String>, cut: Boolean, promise: Promise ->
            if (transport == "bluetooth") {
                printOverBluetooth(address, escPos(lines, cut), promise)
                return@AsyncFunction
            }
            if (transport == "sunmi") {
                val bytes = escPos(lines, cut)
                withSunmi(promise, address) { service ->
                    try {
                        // Resolves true once sendRAWData returns without throwing; no callback is
                        // passed.
                        service.sendRAWData(bytes, null)
                        promise.resolve(true)
                    } catch (t: Throwable) {
                        promise.reject(CodedException("the Sunmi printer refused the data: ${t.message}"))
                    }
                }
                return@AsyncFunction
            }
            // The USB and network path: connect, write, disconnect, each step reporting through
            // TaskCallback.
            withBinder(promise) { binder ->
                val bytes = escPos(lines, cut)
                // The JS promise settles exactly once.
                val decided = AtomicBoolean(false)
                fun fail(message: String) {
                    if (decided.compareAndSet(false, true)) {
                        promise.reject(CodedException(message))
                    }
                }
                fun done() {
                    if (decided.compareAndSet(false, true)) promise.resolve(true)
                }
                // The write is chained inside the connect callback, because the SDK reports the
                // open port only there.
                val onConnected = object : TaskCallback {
                    override fun OnSucceed() {
                        // A connect that lands after the guard rejected the print must not print it.
                        if (decided.get()) {
                            binder.DisconnectCurrentPort(noop)
                            return
                        }
                        binder.Write(bytes, object : TaskCallback {
                            override fun OnSucceed() {
                                // The port is disconnected before settling, whether the write
                                // succeeded or failed, so the next print can open it again.
                                binder.DisconnectCurrentPort(noop)
                                done()
                            }
                            override fun OnFailed() {
                                binder.DisconnectCurrentPort(noop)
                                fail("the printer took the connection but refused the data")
                            }
                        })
                    }
                    override fun OnFailed() {
                        fail("could not reach the printer at $address")
                    }
                }
                try {
                    when (transport) {
                        "usb" -> binder.ConnectUsbPort(context, address, onConnected)
                        "network" -> {
                            val host = address.substringBefore(':')
                            val port = address.substringAfter(':', "9100").toIntOrNull() ?: 9100
                            binder.ConnectNetPort(host, port, onConnected)
                        }
                        "bluetooth" -> binder.ConnectBtPort(address, onConnected)
                        else -> fail("a printer connects by network, usb or bluetooth")
                    }
                } catch (t: Throwable) {
                    fail("could not open the port: ${t.message}")
                }
                // Rejects if the SDK never calls back.
                Handler(Looper.getMainLooper()).postDelayed({
                    // The timeout is posted after every connect attempt; if fail or done already
                    // ran, it changes nothing.
                    fail("no answer from $address after 12 seconds")
                }, 12_000)
            }
        }

        // Releases the printer services when the module goes away.
        OnDestroy {
            // Each unbind is wrapped in try because the service may already be gone, and teardown
            // must still reach the field resets.
            connection?.let {
                try { context.unbindService(it) } catch (e: Throwable) {}
            }
            sunmiCallback?.let {
                try { InnerPrinterManager.getInstance().unBindService(context, it) } catch (e: Throwable) {}
            }
            // With the fields cleared, the next call binds afresh.
            sunmiCallback = null
            sunmi = null
            connection = null
            binder = null
        }
    }

    /**
     * The Bluetooth adapter from the system manager, falling back to the
     * default adapter.
     */
    private fun btAdapter(): BluetoothAdapter? {
        // The safe cast returns null instead of throwing when the system manager is missing, which
        // leads to the default adapter.
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        return manager?.adapter ?: BluetoothAdapter.getDefaultAdapter()
    }

    /**
     * Sends the payload to a paired printer over an RFCOMM socket, trying the
     * SPP service record first and channel 1 after. Every failure rejects the
     * promise with a readable message.
     */
    private fun printOverBluetooth(address: String, payload: ByteArray, promise: Promise) {
        // checkBluetoothAddress accepts only uppercase hex, so "aa:bb:cc:dd:ee:ff" is trimmed and
        // uppercased before the check.
        val mac = address.trim().uppercase()
        if (!BluetoothAdapter.checkBluetoothAddress(mac)) {
            promise.reject(CodedException("$address is not a Bluetooth address"))
            return
        }
        val adapter = btAdapter()
        if (adapter == null) {
            promise.reject(CodedException("this tablet has no Bluetooth adapter"))
            return
        }
        if (!adapter.isEnabled) {
            promise.reject(CodedException("Bluetooth is switched off on this tablet"))
            return
        }
        // Declared outside the try so that the finally block can close whichever socket was opened
        // last.
        var socket: BluetoothSocket? = null
        try {
            val device = adapter.getRemoteDevice(mac)
            // Discovery competes with a connect for the radio.
            try { adapter.cancelDiscovery() } catch (e: Throwable) {}
            try {
                socket = device.createRfcommSocketToServiceRecord(spp)
                socket.connect()
            } catch (e: Throwable) {
                // The failed socket is closed before the second socket is created.
                try { socket?.close() } catch (e2: Throwable) {}
                // Fall back to channel 1 through the hidden createRfcommSocket.
                socket = device.javaClass
                    .getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
                    .invoke(device, 1) as BluetoothSocket
                socket.connect()
            }
            // The socket is known to be non-null here, because whichever connect branch ran has
            // already assigned it.
            val out = socket!!.outputStream
            out.write(payload)
            out.flush()
            // The write returns once the bytes are queued; give the printer
            // time to take them before the socket closes.
            Thread.sleep(400)
            promise.resolve(true)
        } catch (e: SecurityException) {
            promise.reject(CodedException("Android refused the Bluetooth connection: allow Nearby devices"))
        } catch (t: Throwable) {
            // Some exceptions have no message, so the class name is shown instead.
            val message = t.message ?: t.javaClass.simpleName
            promise.reject(CodedException("could not reach $mac: $message"))
        } finally {
            try { socket?.close() } catch (e: Throwable) {}
        }
    }

    /**
     * Runs block with the POS SDK binder, binding PosprinterService on first use. A cached binder
     * runs block immediately.
     */
    private fun withBinder(promise: Promise, block: (IMyBinder) -> Unit) {
        val existing = binder
        if (existing != null) {
            block(existing)
            return
        }

        // The context getter throws when no context exists; here that becomes a rejection.
        val ctx = try { context } catch (t: Throwable) {
            promise.reject(CodedException("no android context"))
            return
        }

        val conn = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                // A later call bound again before this answer came; its binding is the one kept.
                if (connection !== this) try { ctx.unbindService(this) } catch (e: Throwable) {}
                val posBinder = service as? IMyBinder
                // Stored even when the cast fails, so a non-IMyBinder service leaves the cache
                // null and the next call binds again.
                binder = posBinder
                if (posBinder == null) {
                    promise.reject(CodedException("the printer service bound but returned nothing"))
                    return
                }
                block(posBinder)
            }
            override fun onServiceDisconnected(name: ComponentName) {
                binder = null
            }
        }
        // Assigned before bindService so the identity check in onServiceConnected already sees
        // this connection.
        connection = conn

        val bound = ctx.bindService(
            Intent(ctx, PosprinterService::class.java),
            conn,
            Context.BIND_AUTO_CREATE
        )
        // A false return means the service will never connect, so the connection is dropped and
        // the promise rejected.
        if (!bound) {
            connection = null
            promise.reject(CodedException("the printer service is not declared in this build"))
        }
    }

    /**
     * The receipt as ESC/POS bytes: a header, each line followed by its
     * terminator, a trailer and, if asked, the cut command.
     */
    fun escPos(lines: List<String>, cut: Boolean): ByteArray {
        // Example: lines ["A","B"] with cut false give 2+2 header bytes, 2+2 for the lines with
        // their terminators, and 3 trailer bytes, 11 in all; cut true adds 3 for 14. An empty list
        // yields the 7 header and trailer bytes.
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x1B, 0x40))
        out.write(byteArrayOf(0x1C, 0x26))
        for (line in lines) {
            // The encoder replaces characters EUC-KR cannot represent; it does not throw on them.
            out.write(line.toByteArray(Charset.forName("EUC-KR")))
            out.write(byteArrayOf(0x0A))
        }
        out.write(byteArrayOf(0x1B, 0x64, 0x04))
        if (cut) {
            out.write(byteArrayOf(0x1D, 0x56, 0x01))
        }
        return out.toByteArray()
    }
}
