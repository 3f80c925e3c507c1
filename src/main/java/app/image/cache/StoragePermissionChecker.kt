/*
 * Reports whether the app declares WRITE_EXTERNAL_STORAGE among its requested permissions, not
 * whether that permission is granted. If the package lookup throws NameNotFoundException, it logs
 * the error and returns false.
 */
package app.image.cache

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import com.hyprmx.android.sdk.utility.HyprMXLog

internal object StoragePermissionChecker {
    fun hasWriteStoragePermission(context: Context): Boolean {
        return try {
            val requestedPermissions = PermissionUtils.getRequestedPermissions(context)
            requestedPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } catch (e: PackageManager.NameNotFoundException) {
            HyprMXLog.e(e)
            false
        }
    }
}
