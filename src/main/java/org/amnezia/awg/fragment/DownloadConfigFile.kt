/*
 * Downloads a service's config with the session's Bearer token and writes it under the app's files
 * folder by filename. It then reports either the saved path or the error in a long toast.
 */
package org.amnezia.awg.fragment

import android.content.Context
import android.widget.Toast
import androidx.fragment.app.Fragment
import java.io.File
import okhttp3.ResponseBody
import org.amnezia.awg.R
import org.amnezia.awg.backend.api.XTeleportClient

/** Saves a downloaded config in the app's own files folder (external when there is one). */
internal fun saveConfigFile(context: Context, filename: String, body: ResponseBody): File =
    File(context.getExternalFilesDir(null) ?: context.filesDir, filename).apply { body.use { writeBytes(it.bytes()) } }

internal suspend fun downloadConfigFile(serviceId: String, token: String, context: Context, filename: String, fragment: Fragment) {
    try {
        // Any failure, whether in the request or in the write, is caught and shown with its
        // message. A file with the same name is overwritten.
        val file = saveConfigFile(context, filename, XTeleportClient.api.downloadServiceConfig("Bearer $token", serviceId))
        Toast.makeText(context, fragment.getString(R.string.config_saved, file.path), Toast.LENGTH_LONG).show()
    } catch (e: Exception) {
        Toast.makeText(context, fragment.getString(R.string.esim_toast_profile_failed, e.message), Toast.LENGTH_LONG).show()
    }
}
