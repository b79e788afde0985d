// Stand-in for androidx.core: hands on to the framework.
package androidx.core.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle

object ActivityCompat {
    /**
     * Unlike androidx, no check here rejects empty permission names.
     */
    fun requestPermissions(activity: Activity, permissions: Array<String>, requestCode: Int) = activity.requestPermissions(permissions, requestCode)
    fun startActivityForResult(activity: Activity, intent: Intent, requestCode: Int, options: Bundle?) =
        activity.startActivityForResult(intent, requestCode, options)
}
