/*
 * Plays Flutter's side of both plugins under Robolectric. It attaches them to a stub messenger,
 * becomes the audio event sink and calls handlers directly by channel name, passing every answer
 * and event to out. playTrack and askPermissions run fixed call sequences; they idle the fake main
 * looper so async callbacks fire, and they fake the system's replies. PluginsTest records the
 * answers and compares them with expected lists.
 */
package example

import android.Manifest.permission.*
import android.app.Activity
import android.net.Uri
import android.os.*
import audio.player.plugin.AudioPlayerPlugin
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.*
import io.flutter.plugin.common.*
import java.net.URL
import java.time.Duration
import javax.sound.sampled.AudioSystem
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import org.robolectric.shadows.util.DataSource
import permission.manager.PermissionManagerPlugin
import permission.manager.model.Permission

/** Flutter's part for both plugins; answers and events go to [out]. */
@RunWith(RobolectricTestRunner::class)
class Example : MethodChannel.Result, EventChannel.EventSink {
    var out: (Any?) -> Unit = ::println
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val activityBinding = ActivityPluginBinding(activity)
    val looper = shadowOf(Looper.getMainLooper())
    /**
     * The plugins must attach before the stream handler is looked up by name; the messenger field
     * is the map returned by apply.
     */
    private val messenger = FlutterPluginBinding(activity.application, FlutterEngine()).let {
        AudioPlayerPlugin().onAttachedToEngine(it)
        PermissionManagerPlugin().apply { onAttachedToEngine(it); onAttachedToActivity(activityBinding) }
        it.binaryMessenger.apply { (get("audio_player_streaming") as EventChannel.StreamHandler).onListen(null, this@Example) }
    }

    override fun success(result: Any?) = out(result)
    override fun notImplemented() = out("not implemented")
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = out("$errorCode: $errorDetails")

    private fun call(channel: String, method: String, arguments: Any?) =
        (messenger[channel] as MethodChannel.MethodCallHandler).onMethodCall(MethodCall(method, arguments), this)

    fun audio(method: String, arguments: Any? = null) = call("audio_player", method, arguments)

    fun permissions(method: String, arguments: Any? = null) = call("permission_manager", method, arguments)

    fun playTrack(url: String, seek: Double) {
        // Any failure here is ignored, so unreadable files still go on to load_from_url. Length in
        // ms is frames × 1000 / frame rate, e.g. 52920 frames at 44100 Hz give 1200.
        runCatching {
            val format = AudioSystem.getAudioFileFormat(URL(url))
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(url)),
                ShadowMediaPlayer.MediaInfo((format.frameLength * 1000 / format.format.frameRate).toInt(), 0))
        }
        audio("load_from_url", url)
        // Runs the prepare callback so "ready" comes before length and play.
        looper.idle()
        audio("length_in_seconds")
        audio("play")
        // The 500 ms ticker fires at 0, 500 and 1000 ms; a 1.2 s track finishes before the fourth
        // tick, which then sees no playback.
        looper.idleFor(Duration.ofMillis(1500))
        audio("seek", seek)
        looper.idle()
        audio("stop")
        audio("unregister_listeners")
        audio("pause")
    }

    fun askPermissions(names: ArrayList<String>, granted: List<String>, accepted: Boolean) {
        permissions("check_permission_status", names)
        permissions("request_permissions", names)
        // Grants only the entries named in granted, by their full Android names, so
        // checkSelfPermission then reports them granted.
        shadowOf(activity.application).grantPermissions(*Permission.entries.filter { it.name in granted }.map { it.value }.toTypedArray())
        // Replays the last request to the binding with each permission's current grant state, as
        // the system callback would.
        val asked = shadowOf(activity).lastRequestedPermission
        activityBinding.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            asked.requestedPermissions.map { activity.checkSelfPermission(it) }.toIntArray())
        permissions("check_battery_optimization")
        permissions("request_ignore_battery_optimization")
        // Stands in for the settings screen: on acceptance the package is marked exempt before the
        // result reaches the listener under the request code the manager started with.
        if (accepted) shadowOf(activity.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(activity.packageName, true)
        activityBinding.onActivityResult(shadowOf(activity).nextStartedActivityForResult.requestCode,
            if (accepted) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
        permissions("check_battery_optimization")
    }

    private fun input(name: String) = System.getProperty(name, "")

    @Test
    fun run() {
        // Properties: url, seek in seconds, permissions and grant as comma-separated Permission
        // names, and battery as true or false.
        playTrack(input("url"), input("seek").toDouble())
        askPermissions(ArrayList(input("permissions").split(",")), input("grant").split(","), input("battery").toBoolean())
    }
}

@RunWith(RobolectricTestRunner::class)
class PluginsTest {
    private val answers = mutableListOf<Any?>()
    private val example = Example().also { it.out = { answers += it } }

    @Test
    fun audioPlayer() = with(example) {
        audio("load_from_url", "file:/missing.wav")
        playTrack(javaClass.getResource("/track.wav")!!.toString(), 0.5)
        audio("play")
        // The failed load sends its error and then answers null; after unregister_listeners, the
        // last play answers null but sends no events.
        Assert.assertEquals("[load_failed: file:/missing.wav, null, null, {state=ready}, 1.2, {state=playing}, null, {time_elapsed=0.0}, {time_elapsed=0.5}, {time_elapsed=1.0}, " +
            "{state=finished}, 0.5, {state=stopped}, null, null, not implemented, null]", "$answers")
    }

    @Test
    fun permissionManager() = with(example) {
        askPermissions(arrayListOf("CAMERA", "READ_CONTACTS"), listOf("CAMERA"), true)
        permissions("request_permissions", arrayListOf("BODY_SENSORS"))
        // Empty results for the pending request are expected to answer UNKNOWN (2) for each
        // requested permission.
        activityBinding.onRequestPermissionsResult(2358, arrayOf(), intArrayOf())
        permissions("request_permissions", arrayListOf("READ_CONTACTS"))
        activityBinding.onRequestPermissionsResult(1, arrayOf(READ_CONTACTS), intArrayOf(0))
        // Only READ_CONTACTS was requested, so only it is expected back, denied (1); the earlier
        // result with code 1 drew no answer.
        activityBinding.onRequestPermissionsResult(2358, arrayOf(CAMERA, READ_CONTACTS), intArrayOf(0, -1))
        permissions("request_ignore_battery_optimization")
        activityBinding.onActivityResult(3930, Activity.RESULT_CANCELED, null)
        permissions("unknown")
        // With SDK_INT 22, the exemption request is expected to answer 0 at once.
        org.robolectric.util.ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 22)
        permissions("request_ignore_battery_optimization")
        Assert.assertEquals("[{CAMERA=1, READ_CONTACTS=1}, {CAMERA=0, READ_CONTACTS=1}, true, 0, false, " +
            "{BODY_SENSORS=2}, {READ_CONTACTS=1}, 1, not implemented, 0]", "$answers")
    }
}
