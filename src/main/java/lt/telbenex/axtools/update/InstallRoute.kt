package lt.telbenex.axtools.update

/** How an install can go on: straight to the installer, or first to a settings screen. */
enum class InstallRoute {
    INSTALL,
    APP_PERMISSION,
    SECURITY_SETTINGS,
}
