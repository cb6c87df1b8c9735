package lt.telbenex.axtools.update

/** A release whose APK is prepared and ready to install. */
data class PreparedRelease(val versionName: String, val versionCode: Long)
