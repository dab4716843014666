package utils

import android.app.Activity
import androidx.appcompat.app.AlertDialog

object PermissionTips {
    /** Explains a permission before the system asks for it; OK only closes the note. */
    fun show(activity: Activity, title: String, text: String) {
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(text)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }
}
