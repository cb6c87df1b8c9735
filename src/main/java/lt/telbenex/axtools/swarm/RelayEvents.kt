package lt.telbenex.axtools.swarm

/** What the relay client reports; every member does nothing by default. */
interface RelayEvents {
    fun state(state: String, versionCode: Long?, detail: String?) {}

    fun received(deviceId: String, bytes: Long) {}

    fun failed(deviceId: String, detail: String) {}

    fun prepared(versionCode: Long) {}
}
