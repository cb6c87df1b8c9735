/*
 * Opens the system share chooser for a bug report file, exposing it through the app's FileProvider
 * under the authority packageName + ".updates" with a temporary read grant.
 */
package lt.telbenex.axtools

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent

import androidx.core.content.FileProvider

import java.io.File

object BugReportSharing {

    /**
     * Any failure, such as a file outside the provider's paths or no activity to handle the
     * intent, returns false instead of throwing.
     */
    fun share(activity: Activity, file: File): Boolean =
        try {
            activity.startActivity(chooser(activity, file))
            true
        } catch (e: Exception) {
            false
        }

    fun chooser(context: Context, file: File): Intent {
        val authority = context.packageName + ".updates"
        val uri = FileProvider.getUriForFile(context, authority, file)
        val clip = ClipData.newUri(context.contentResolver, file.name, uri)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_STREAM, uri)
            clipData = clip
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // The clip and read grant are set on both the send intent and the chooser.
        return Intent.createChooser(send, "BUG REPORT").apply {
            clipData = clip
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }
}
