// Stand-in for Flutter's channels: no codec; the messenger keeps handlers by channel name.
package io.flutter.plugin.common

import android.content.Intent

typealias BinaryMessenger = HashMap<String, Any?>

class MethodCall(val method: String, val arguments: Any?)

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    // Flutter's Result also declares error, which is missing here.
    interface Result { fun success(result: Any?); fun notImplemented() }
    interface MethodCallHandler { fun onMethodCall(call: MethodCall, result: Result) }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.set(name, handler)
}

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    /**
     * Flutter's EventSink also has endOfStream, which is missing here.
     */
    interface EventSink { fun success(event: Any?); fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) }
    interface StreamHandler { fun onListen(arguments: Any?, events: EventSink); fun onCancel(arguments: Any?) }

    fun setStreamHandler(handler: StreamHandler?) = messenger.set(name, handler)
}

interface PluginRegistry {
    interface RequestPermissionsResultListener {
        fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>?, grantResults: IntArray?): Boolean
    }
    interface ActivityResultListener { fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean }
}
