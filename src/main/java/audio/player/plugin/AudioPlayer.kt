/*
 * Keeps one shared MediaPlayer and reports its state to Flutter through an event sink. loadFromUrl
 * releases any earlier player and prepares a new one asynchronously; that later sends "ready", and
 * "finished" at completion. play starts it along with a main-looper loop that sends elapsed
 * seconds, and stop pauses it and ends that loop. AudioStreamHandler sets and clears the sink, and
 * events sent while the sink is null are dropped.
 */
package audio.player.plugin

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.*
import io.flutter.plugin.common.*

class AudioPlayer private constructor() {

    var eventSink: EventChannel.EventSink? = null
    private var player: MediaPlayer? = null
    private val handler = Handler(Looper.getMainLooper())

    // Reposts itself every 500 ms and ends once no player is playing; positions are in
    // milliseconds, so 1500 gives 1.5.
    private val timeElapsed: Runnable = Runnable {
        val player = player?.takeIf { it.isPlaying } ?: return@Runnable
        eventSink?.success(mapOf("time_elapsed" to player.currentPosition / 1000.0))
        handler.postDelayed(timeElapsed, 500)
    }

    fun loadFromUrl(url: String, context: Context?) {
        player?.release()
        // If setup throws, the error goes to the sink and player becomes null, so play and stop
        // then return early.
        player = try {
            MediaPlayer().apply {
                setOnPreparedListener { sendState("ready") }
                setOnCompletionListener { sendState("finished") }
                setDataSource(context!!, Uri.parse(url))
                prepareAsync()
            }
        } catch (e: Exception) {
            eventSink?.error("load_failed", e.message, url)
            null
        }
    }

    // Duration is in milliseconds: 1200 gives 1.2, and no player gives 0.0.
    fun getLengthInSeconds(result: MethodChannel.Result) = result.success((player?.duration ?: 0) / 1000.0)

    fun play() {
        player?.start() ?: return
        sendState("playing")
        handler.post(timeElapsed)
    }

    fun stop() {
        player?.pause() ?: return
        handler.removeCallbacks(timeElapsed)
        sendState("stopped")
    }

    fun seek(position: Double, result: MethodChannel.Result) {
        val player = player ?: return result.success(0.0)
        // Answered only once the seek completes, with the position reached in seconds.
        player.setOnSeekCompleteListener { result.success(it.currentPosition / 1000.0) }
        player.seekTo((position * 1000).toInt())
    }

    fun unregisterListeners() {
        eventSink = null
    }

    private fun sendState(state: String) = eventSink?.success(mapOf("state" to state))

    companion object {
        private val shared = AudioPlayer()

        fun getInstance() = shared
    }
}

class AudioStreamHandler(private val audioPlayer: AudioPlayer) : EventChannel.StreamHandler {

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        audioPlayer.eventSink = events
    }

    override fun onCancel(arguments: Any?) = audioPlayer.unregisterListeners()
}
