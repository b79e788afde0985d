// Stand-in for Flutter's plugin interface.
package io.flutter.embedding.engine.plugins

import android.content.Context
import io.flutter.embedding.engine.FlutterEngine

interface FlutterPlugin {
    fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding)
    /**
     * Flutter leaves this abstract; here it defaults to nothing.
     */
    fun onDetachedFromEngine(binding: FlutterPluginBinding) {}

    class FlutterPluginBinding(val applicationContext: Context, val flutterEngine: FlutterEngine) {
        val binaryMessenger get() = flutterEngine.dartExecutor
    }
}
