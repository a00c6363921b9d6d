package imagepicker

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

/**
 * Picks an image for a user-defined device type. The result comes back to the activity's
 * onActivityResult with request code 10.
 */
object ImagePicker {
    const val REQUEST_CODE_PICK_IMAGE = 10

    @Suppress("DEPRECATION")
    fun openPicker(activity: Activity) {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        activity.startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE)
    }

    /**
     * Copies the picked image into the app's files directory and returns the copy's path, so the
     * image stays readable after the picker's grant ends and can be deleted with the type.
     * Returns "" when the image cannot be read or copied.
     */
    fun getPath(activity: Activity, uri: Uri): String {
        val file = File(activity.filesDir, "user_defined_" + UUID.randomUUID().toString())
        return try {
            val input = activity.contentResolver.openInputStream(uri) ?: return ""
            input.use { source ->
                FileOutputStream(file).use { target -> source.copyTo(target) }
            }
            file.absolutePath
        } catch (e: Exception) {
            e.printStackTrace()
            file.delete()
            ""
        }
    }

    /**
     * Null when the image cannot be opened or decoded.
     */
    fun decodeBitmap(activity: Activity, uri: Uri): Bitmap? {
        return try {
            activity.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
