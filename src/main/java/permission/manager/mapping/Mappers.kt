/*
 * Translates permissions to keys and back. toKey turns a full Android name such as
 * "android.permission.CAMERA" into its entry's ordinal, 0, and throws if no entry matches; toMap
 * turns ordinal-keyed statuses into entry names.
 */
package permission.manager.mapping

import android.util.SparseIntArray
import permission.manager.model.Permission

class PermissionKeyMapper {
    fun String.toPermission() = Permission.entries.first { it.value == this }

    fun toKey(permission: String) = permission.toPermission().ordinal

    companion object { val mapper = PermissionKeyMapper() }
}

class PermissionResultMapper {
    fun toMap(statuses: SparseIntArray) =
        (0 until statuses.size()).associate { Permission.entries[statuses.keyAt(it)].name to statuses.valueAt(it) }

    companion object { val mapper = PermissionResultMapper() }
}
