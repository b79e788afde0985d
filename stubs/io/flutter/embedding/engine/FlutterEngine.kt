// Stand-in for Flutter's engine: only its messenger.
package io.flutter.embedding.engine

class FlutterEngine {
    /**
     * Unlike Flutter's, this messenger is a plain map.
     */
    val dartExecutor = io.flutter.plugin.common.BinaryMessenger()
}
