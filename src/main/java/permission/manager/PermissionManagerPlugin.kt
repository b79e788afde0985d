/*
 * Routes calls on the "permission_manager" channel to a PermissionManager created in
 * onAttachedToActivity, where it is also registered for the activity's permission and activity
 * results.
 */
package permission.manager

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.*
import io.flutter.plugin.common.*

class PermissionManagerPlugin : FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {

    private var permissionManager: PermissionManager? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        MethodChannel(flutterPluginBinding.binaryMessenger, "permission_manager").setMethodCallHandler(this)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        permissionManager = PermissionManager(binding.activity).also {
            binding.addRequestPermissionsResultListener(it)
            binding.addActivityResultListener(it)
        }
    }

    // Throws if a call comes before an activity is attached, or if either request method gets null
    // arguments; unknown names answer notImplemented.
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) = with(permissionManager!!) {
        when (call.method) {
            "check_permission_status" -> checkPermissionStatus(call.arguments!!, result)
            "request_permissions" -> requestPermissions(call.arguments!!, result)
            "check_battery_optimization" -> checkBatteryOptimization(result)
            "request_ignore_battery_optimization" -> requestIgnoreBatteryOptimization(result)
            else -> result.notImplemented()
        }
    }
}
