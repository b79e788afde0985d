/*
 * Answers Flutter permission and battery-optimization calls for one Activity. requestPermissions
 * and requestIgnoreBatteryOptimization keep the MethodChannel.Result in pendingResult and start a
 * system request. The activity callbacks, matched by request code, answer that result later.
 * permissionStatuses maps Permission ordinals to status ints. prepareRequestedPermissions clears
 * and seeds it for every check or request, and the result paths fill it in before turning it into
 * a map for Dart. Only one pending result is held, so a new request replaces any earlier
 * unanswered one.
 */
package permission.manager

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.SparseIntArray
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import kotlin.math.abs
import permission.manager.model.Permission
import permission.manager.model.PermissionStatus
import permission.manager.mapping.PermissionKeyMapper
import permission.manager.mapping.PermissionResultMapper

class PermissionManager(private val activity: Activity) : PluginRegistry.RequestPermissionsResultListener,
        PluginRegistry.ActivityResultListener {

    /**
     * These codes tell this class's callbacks apart from others; any other code returns false so
     * other listeners can handle it.
     */
    private val permissionRequestCode = 2358
    private val batteryRequestCode = 3930

    private var pendingResult: MethodChannel.Result? = null
    private val permissionStatuses = SparseIntArray()

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>?, grantResults: IntArray?): Boolean {
        return when (requestCode) {
            permissionRequestCode -> {
                handleRequestResult(permissions, grantResults)
                true
            }
            else -> false
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        return when (requestCode) {
            batteryRequestCode -> {
                // Accepting on the battery screen counts as granted, anything else as denied.
                pendingResult?.success(if (resultCode == Activity.RESULT_OK) PermissionStatus.GRANTED.value else PermissionStatus.DENIED.value)
                true
            }
            else -> {
                false
            }
        }
    }

    /**
     * When permissions is null or empty, the map is sent back as seeded, with no grant results
     * applied.
     */
    private fun handleRequestResult(permissions: Array<out String>?, grantResults: IntArray?) {
        if (permissions.isNullOrEmpty()) {
            pendingResult?.success(PermissionResultMapper.mapper.toMap(permissionStatuses))

            return
        }

        // Each grant result is stored as its absolute value, so PERMISSION_DENIED -1 becomes 1 and
        // PERMISSION_GRANTED 0 stays 0; for example, results [-1, 0] store 1 and 0.
        permissions.indices.forEach { index ->
            val key = permissions[index]
            PermissionKeyMapper.mapper.run {
                // A negative index means prepareRequestedPermissions did not seed this permission,
                // so it is skipped and keeps no entry.
                if (permissionStatuses.indexOfKey(key.toPermission().ordinal) < 0)
                    return@run

                this.toKey(key).let { k ->
                    permissionStatuses.put(k, abs(grantResults!![index]))
                }
            }
        }

        pendingResult?.success(PermissionResultMapper.mapper.toMap(permissionStatuses))
    }

    fun checkPermissionStatus(arguments: Any, result: MethodChannel.Result) {
        // Names must match Permission constants exactly, since valueOf throws for any other
        // string.
        val permissions = (arguments as ArrayList<*>).map { Permission.valueOf(it as String).value }
        val keys = prepareRequestedPermissions(permissions.toTypedArray())

        // Statuses come from checkSelfPermission without asking the user, and the caller's result
        // is answered directly, leaving pendingResult untouched.
        keys.forEach { key ->
            PermissionKeyMapper.mapper.run {
                if (permissionStatuses.indexOfKey(key.toPermission().ordinal) < 0)
                    return@run

                this.toKey(key).let { k ->
                    permissionStatuses.put(k, abs(ContextCompat.checkSelfPermission(activity, key)))
                }
            }
        }

        result.success(PermissionResultMapper.mapper.toMap(permissionStatuses))
    }

    fun checkBatteryOptimization(result: MethodChannel.Result) {
        val pm = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
        val packageName = activity.packageName
        // Below API 23 the app counts as ignoring optimizations, so the reply is false; true means
        // battery optimization still applies to the app.
        val ignoring = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) pm.isIgnoringBatteryOptimizations(packageName) else true
        result.success(!ignoring)
    }

    fun requestIgnoreBatteryOptimization(result: MethodChannel.Result) {
        // Set first so onActivityResult can answer it; below API 23 the reply is immediate, but
        // pendingResult stays set.
        pendingResult = result

        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> {
                val batteryIntent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                    data = Uri.parse("package:${activity.packageName}")
                }

                ActivityCompat.startActivityForResult(activity, batteryIntent, batteryRequestCode, null)
            }
            else -> {
                result.success(PermissionStatus.GRANTED.value)
            }
        }
    }

    fun requestPermissions(arguments: Any, result: MethodChannel.Result) {
        pendingResult = result

        val permissions = (arguments as ArrayList<*>).map { Permission.valueOf(it as String).value }
        val keys = prepareRequestedPermissions(permissions.toTypedArray())

        // The answer arrives through onRequestPermissionsResult with permissionRequestCode, and
        // keys omit anything seeded as denied.
        ActivityCompat.requestPermissions(activity, keys, permissionRequestCode)
    }

    /**
     * Each call starts from an empty map. For example, BODY_SENSORS and CAMERA on API 19 seed
     * BODY_SENSORS as DENIED and CAMERA as UNKNOWN. In that case only the CAMERA value is returned
     * for requesting.
     */
    private fun prepareRequestedPermissions(permissions: Array<String>): Array<String> {
        if (permissionStatuses.size() > 0) {
            permissionStatuses.clear()
        }

        val permissionsToRequest = mutableListOf<String>()
        permissions.forEach { p ->
            // Body sensors are reported as denied on API 19 and lower instead of being requested
            if (p == Permission.BODY_SENSORS.value && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                permissionStatuses.append(Permission.BODY_SENSORS.ordinal, PermissionStatus.DENIED.value)
            } else {
                // SparseIntArray.append also handles ordinals that are not larger than the last
                // key, so request order does not matter.
                permissionStatuses.append(PermissionKeyMapper.mapper.run { p.toPermission() }.ordinal, PermissionStatus.UNKNOWN.value)
                permissionsToRequest.add(p)
            }
        }

        return permissionsToRequest.toTypedArray()
    }
}
