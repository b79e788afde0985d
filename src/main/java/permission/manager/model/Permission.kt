/*
 * Defines the supported permissions, each tied to its Android name, and the status codes reported
 * for them.
 */
package permission.manager.model

enum class Permission {
    CAMERA, RECORD_AUDIO, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, READ_CONTACTS, READ_CALENDAR,
    READ_PHONE_STATE, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, BODY_SENSORS;

    val value get() = "android.permission.$name"
}

enum class PermissionStatus(val value: Int) { GRANTED(0), DENIED(1), UNKNOWN(2) }
