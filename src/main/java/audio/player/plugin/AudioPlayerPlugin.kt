/*
 * Forwards Dart calls on the "audio_player" method channel to an AudioPlayer, and serves the
 * "audio_player_streaming" event channel through an AudioStreamHandler wrapping
 * AudioPlayer.getInstance(). On attach, a newly built plugin that holds the application context
 * becomes the method handler. onMethodCall then dispatches on the method name.
 */
package audio.player.plugin

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class AudioPlayerPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {

    private val audioPlayer = AudioPlayer.getInstance()
    private var context: Context? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        val channel = MethodChannel(flutterPluginBinding.flutterEngine.dartExecutor, "audio_player")
        EventChannel(flutterPluginBinding.binaryMessenger, "audio_player_streaming").setStreamHandler(AudioStreamHandler(AudioPlayer.getInstance()))

        // The handler is this separate instance, whose context is set here; the attached instance
        // keeps a null context.
        channel.setMethodCallHandler(AudioPlayerPlugin().also {
            it.context = flutterPluginBinding.applicationContext
        })
    }

    /**
     * length_in_seconds and seek hand the result to the player, which must answer it; the other
     * known calls reply null once the player call returns, and unknown names get notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "length_in_seconds" -> audioPlayer.getLengthInSeconds(result)
            "load_from_url" -> { audioPlayer.loadFromUrl(call.arguments as String, context); result.success(null) }
            "play" -> { audioPlayer.play(); result.success(null) }
            "seek" -> {
                // Seek expects a Double argument; any other type makes the cast throw before the
                // player is called.
                val position = call.arguments as Double
                audioPlayer.seek(position, result)
            }
            "stop" -> { audioPlayer.stop(); result.success(null) }
            "unregister_listeners" -> { audioPlayer.unregisterListeners(); result.success(null) }
            else -> result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    }
}
