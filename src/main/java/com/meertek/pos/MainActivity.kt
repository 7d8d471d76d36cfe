/*
 * Hooks three method-channel handlers onto the Flutter engine's Dart executor once the engine is
 * configured. Bluetooth printer calls go to PrinterConnector, built-in printer calls to
 * PrinterManager and keyboard calls to KeyEventHandler, each built with this activity as its
 * context.
 */
package com.meertek.pos

import app.printer.status.KeyEventHandler
import app.printer.status.PrinterConnector
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import plugin.PrinterManager

/** The app's one screen: a Flutter activity whose engine gets the three channels that the screens call. */
class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // The superclass call keeps FlutterActivity's own engine setup, and the channels are added
        // after it.
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor
        MethodChannel(messenger, BLUETOOTH_PRINTER_CHANNEL).setMethodCallHandler(PrinterConnector(this))
        MethodChannel(messenger, BUILT_IN_PRINTER_CHANNEL).setMethodCallHandler(PrinterManager(this))
        MethodChannel(messenger, KEYBOARD_CHANNEL).setMethodCallHandler(KeyEventHandler(this))
    }

    /**
     * These names must match the channel names the Dart side uses; the tests send to these same
     * constants.
     */
    companion object {
        const val BLUETOOTH_PRINTER_CHANNEL = "printer/bluetooth"
        const val BUILT_IN_PRINTER_CHANNEL = "printer/builtin"
        const val KEYBOARD_CHANNEL = "keyboard"
    }
}
