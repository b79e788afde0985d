// Stand-in for Flutter's activity binding: hands the activity's results to its listeners.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import android.content.Intent
import io.flutter.plugin.common.PluginRegistry.*

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)
}

class ActivityPluginBinding(val activity: Activity) {
    private val permissionListeners = ArrayList<RequestPermissionsResultListener>()
    private val activityListeners = ArrayList<ActivityResultListener>()

    fun addRequestPermissionsResultListener(listener: RequestPermissionsResultListener) = permissionListeners.add(listener)
    fun addActivityResultListener(listener: ActivityResultListener) = activityListeners.add(listener)

    /**
     * Both stop at the first listener answering true; Flutter's engine calls every listener and
     * ORs the answers.
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) =
        permissionListeners.any { it.onRequestPermissionsResult(requestCode, permissions, grantResults) }
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
        activityListeners.any { it.onActivityResult(requestCode, resultCode, data) }
}
