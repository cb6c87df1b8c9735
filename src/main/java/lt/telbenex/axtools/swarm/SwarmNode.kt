/*
 * Runs this device's side of a local-network swarm on Android. It watches Wi-Fi networks, and
 * while a config is set, the app is in the foreground and a Wi-Fi network has an IPv4 address, it
 * starts a TCP server, registers and discovers a DNS-SD service, resolves the peers it finds, and
 * syncs or pushes records to them in sessions. Most state changes run on the single control thread
 * through onControl. Blocking exchanges run on the io pool and relay work on its own thread. A
 * generation counter, raised on every start and stop, is captured by scheduled work and listeners
 * so that work left over from an earlier run returns without effect.
 */
package lt.telbenex.axtools.swarm

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import lt.telbenex.axtools.update.RelayChunk
import lt.telbenex.axtools.update.RelayFile
import org.json.JSONArray

/**
 * Used by start as both the initial delay and the period of syncAll, so the first periodic sync
 * comes five minutes after a start.
 */
private const val SYNC_EVERY_MINUTES = 5L
private const val CONNECT_TIMEOUT_MS = 3000
/**
 * Read timeout for outbound exchanges and for the inbound SwarmServer.
 */
private const val READ_TIMEOUT_MS = 8000
/**
 * Time limit passed to the bridge's digest and missing-records requests.
 */
private const val JS_TIMEOUT_MS = 3000L
/**
 * Anchor changes that arrive within this window are saved together in one persist.
 */
private const val ANCHOR_SAVE_DELAY_MS = 5000L
private const val TICKET_EVERY_MS = 30000L
/**
 * Push retry delays, indexed by the failed attempt. Attempt 0 waits 2 s, attempt 1 waits 10 s and
 * attempt 2 waits 30 s. A failure on attempt 3 is not retried, so a push is tried at most four
 * times.
 */
internal val RETRY_DELAYS_MS = longArrayOf(2_000, 10_000, 30_000)

/**
 * This device's boot counter, or null when it can't be read.
 */
internal fun bootCount(context: Context): String? =
    runCatching { Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT) }
        .getOrNull()?.toString()

/**
 * When relayTarget is null, relaying is off: there is no relay executor, no relay feed and no
 * relay offer, and relayBegin refuses. onNewerStable is called directly from the session thread
 * that saw the newer build.
 */
internal class SwarmNode(
    context: Context,
    private val buildType: String,
    private val versionCode: Long,
    private val relayTarget: RelayTarget?,
    private val onNewerStable: (Long) -> Unit,
) : SwarmControl {
    private val app = context.applicationContext
    private val connectivity = app.getSystemService(ConnectivityManager::class.java)
    private val wifi = app.getSystemService(WifiManager::class.java)
    // Can be null. register and discover then record "unavailable", while askResolve fails its
    // checkNotNull.
    private val nsd = app.getSystemService(NsdManager::class.java)
    // A single thread orders every onControl step. This lets most plain fields below stay without
    // locks.
    private val control = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "swarm-control").apply { isDaemon = true }
    }
    // Two threads, so at most two sync, push or relay exchanges run at once. Any others wait in
    // the queue.
    private val io = Executors.newFixedThreadPool(2) { runnable ->
        Thread(runnable, "swarm-io").apply { isDaemon = true }
    }
    // Anchors only get a persistent store when the boot count can be read. Each change schedules a
    // delayed save on the control thread.
    val anchors: SwarmAnchors = bootCount(app).let { boot ->
        SwarmAnchors(
            elapsed = { SystemClock.elapsedRealtime() },
            boot = boot,
            store = boot?.let { PreferencesAnchorStore(app) },
            onChange = { scheduleAnchorSave() },
        )
    }
    private val stats = SwarmStats()

    // Background priority is set inside each new thread before it runs its task.
    private val relayExec = relayTarget?.let {
        Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread({
                android.os.Process.setThreadPriority(
                    android.os.Process.THREAD_PRIORITY_BACKGROUND)
                runnable.run()
            }, "swarm-relay").apply { isDaemon = true }
        }
    }

    // Each relay event is recorded in stats, then a status report is queued. Reports are
    // coalesced, so a burst of events yields one report.
    private val relayEvents = object : RelayEvents {
        override fun state(state: String, versionCode: Long?, detail: String?) {
            stats.relayState(state, versionCode, detail)
            reportStatus()
        }

        override fun received(deviceId: String, bytes: Long) {
            stats.relayGot(deviceId, bytes)
            reportStatus()
        }

        override fun failed(deviceId: String, detail: String) {
            stats.relayFailed(deviceId, detail)
            reportStatus()
        }

        override fun prepared(versionCode: Long) {
            stats.relayPrepared(versionCode)
            reportStatus()
        }
    }

    // Resolved peers, looked up by device id for relay connections and reachability checks.
    private val addresses = RelayAddresses()
    // The relay client connects through relayConnect, asks addresses whether a device is
    // reachable, and schedules its steps on the relay executor through onRelay.
    private val relayFeed = relayTarget?.let {
        RelayFeed(
            SwarmRelayClient(
                target = it,
                connect = ::relayConnect,
                reachable = addresses::contains,
                schedule = ::onRelay,
                events = relayEvents,
            ),
        )
    }
    // Allows one relay serve at a time. relayBegin claims it by compare-and-set, and relayEnd
    // frees it.
    private val relaySlot = AtomicBoolean(false)

    private var server: SwarmServer? = null
    private var registration: NsdManager.RegistrationListener? = null
    private var discovery: NsdManager.DiscoveryListener? = null
    private var multicastLock: WifiManager.MulticastLock? = null
    private var ticketTask: ScheduledFuture<*>? = null

    // The config and network of the current run, or null when stopped. reconcile compares it with
    // the wanted pair to decide whether to start, stop or restart.
    @Volatile private var running: Pair<SwarmConfig, Network>? = null
    @Volatile private var local: SwarmLocal? = null
    @Volatile private var outbound: SwarmOutbound? = null
    // Raised on each start and each stop. Tasks and listeners compare their captured value with it
    // to detect a stale run.
    @Volatile private var generation = 0

    private var callbackRegistered = false
    @Volatile private var user: String? = null
    // NodeLocal copies this at start. A changed turn with an unchanged config and network reaches
    // deliver only after the next start.
    private var turn = 0
    @Volatile private var card: SwarmCard? = null
    // Cleared when configure switches to a different context, then fed by card and by accepted
    // peer rosters.
    private val rosterKeeper = RosterKeeper()
    private var foreground = false
    private var network: Network? = null
    private var config: SwarmConfig? = null
    // Resolved peers keyed by service name, in insertion order. It is emptied on stop.
    private val peers = linkedMapOf<String, SwarmPeer>()
    // Resolver retries are scheduled back onto the control thread. A scheduling failure is
    // swallowed by runCatching.
    private val resolver = SwarmResolver<NsdServiceInfo>(
        nameOf = { it.serviceName },
        ask = ::askResolve,
        later = { delayMs, task ->
            runCatching {
                control.schedule({ onControl(task) }, delayMs, TimeUnit.MILLISECONDS)
            }
        },
    )
    private var syncTask: ScheduledFuture<*>? = null
    private var ownName: String? = null
    private var anchorSaveQueued = false
    private var statusQueued = false

    // Receives tickets, status, digests, deliveries and rosters. While it is null, those calls are
    // skipped and digest and missing queries count as unanswered.
    @Volatile
    var bridge: SwarmBridge? = null

    // Each callback is moved onto the control thread before it touches network state.
    private val wifiCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = onControl { wifiChanged(network) }

        override fun onLinkPropertiesChanged(
            network: Network,
            linkProperties: LinkProperties,
        ) = onControl { wifiChanged(network) }

        // Only losing the tracked network clears it. Losing any other network changes nothing.
        override fun onLost(network: Network) = onControl {
            if (network == this@SwarmNode.network) {
                this@SwarmNode.network = null
                reconcile()
            }
        }
    }

    // A null config unregisters the Wi-Fi callback and cancels tickets, then reconcile stops a
    // running swarm with reason "no-config".
    override fun configure(config: SwarmConfig?, turn: Int) = onControl {
        // A different context starts from an empty roster.
        if (config?.context != this.config?.context) {
            rosterKeeper.clear()
        }
        this.config = config
        this.turn = turn
        watchWifi(config != null)
        issueTickets(config != null)
        reconcile()
    }

    // Not posted to the control thread. The volatile value is read each time a session builds its
    // hello.
    override fun user(user: String?) {
        this.user = user
    }

    // The roster passes through rosterFrom with both the given context and the configured one
    // before the keeper sees it.
    override fun card(
        context: String?,
        card: SwarmCard?,
        roster: SwarmRoster?,
    ) = onControl {
        this.card = card
        rosterKeeper.keep(rosterFrom(context, config?.context, roster))
    }

    // Leaving the foreground saves the anchors right away.
    fun setForeground(value: Boolean) = onControl {
        foreground = value
        // Saving comes before reconcile, which stops the swarm when the app goes to the
        // background.
        if (!value) anchors.persist()
        reconcile()
    }

    // Does nothing unless the swarm is running and anchors report something shareable. Each peer
    // gets its own push, and every push carries the generation it was queued under so it is
    // dropped after a restart.
    override fun publish(records: JSONArray) = onControl {
        if (running == null || !anchors.anyShareable(records)) return@onControl
        val current = generation
        for (peer in peers.values.toList()) {
            onIo { push(peer, records, attempt = 0, expected = current) }
        }
    }

    // Cancelling first means at most one ticket task exists. The initial delay of 0 sends a first
    // ticket at once, then one every 30 s.
    private fun issueTickets(wanted: Boolean) {
        ticketTask?.cancel(false)
        ticketTask = null
        if (!wanted) return
        ticketTask = runCatching {
            control.scheduleWithFixedDelay({
                onControl { bridge?.ticket(anchors.ticket()) }
            }, 0L, TICKET_EVERY_MS, TimeUnit.MILLISECONDS)
        }.getOrNull()
    }

    // The flag makes repeated changes within the delay share one save. It is reset on scheduling
    // failure so a later change can try again.
    private fun scheduleAnchorSave() = onControl {
        if (anchorSaveQueued) return@onControl
        anchorSaveQueued = true
        runCatching {
            control.schedule({
                onControl {
                    anchorSaveQueued = false
                    anchors.persist()
                }
            }, ANCHOR_SAVE_DELAY_MS, TimeUnit.MILLISECONDS)
        }.onFailure { anchorSaveQueued = false }
    }

    // A failing step is logged and dropped, so one bad step does not stop the steps that follow.
    // Work rejected by the executor is dropped silently.
    private fun onControl(task: () -> Unit) {
        try {
            control.execute {
                try {
                    task()
                } catch (e: Exception) {
                    Log.w(TAG, "Swarm control step failed", e)
                }
            }
        } catch (_: RejectedExecutionException) {
            // Rejected work is dropped.
        }
    }

    // Coalesces status reports into at most one per second.
    private fun reportStatus() = onControl {
        // While one report is pending, further requests are ignored. The pending report sends a
        // fresh snapshot about a second later, so it still reflects them.
        if (statusQueued) return@onControl
        statusQueued = true
        runCatching {
            control.schedule({
                onControl {
                    statusQueued = false
                    val sink = bridge ?: return@onControl
                    // The current relay offer is copied into stats just before each snapshot.
                    if (relayTarget != null) stats.relayOffer(relayTarget.relay.offer())
                    sink.status(stats.snapshot(SystemClock.elapsedRealtime()))
                }
            }, 1, TimeUnit.SECONDS)
        }.onFailure { statusQueued = false }
    }

    // Used by the relay client. With no relay executor the safe call does nothing, so the task is
    // dropped.
    fun onRelay(delayMs: Long, task: () -> Unit) {
        try {
            relayExec?.schedule({
                try {
                    task()
                } catch (e: Exception) {
                    Log.w(TAG, "Swarm relay step failed", e)
                }
            }, delayMs, TimeUnit.MILLISECONDS)
        } catch (_: RejectedExecutionException) {
            // Rejected work is dropped.
        }
    }

    // Exceptions end here, including the one sync rethrows after recording it.
    private fun onIo(task: () -> Unit) {
        try {
            io.execute {
                try {
                    task()
                } catch (_: Exception) {
                }
            }
        } catch (_: RejectedExecutionException) {
        }
    }

    // Calls that repeat the current state are ignored. This prevents registering the same callback
    // twice.
    private fun watchWifi(wanted: Boolean) {
        if (wanted == callbackRegistered) return
        if (wanted) {
            // Any Wi-Fi network, with or without internet access.
            val request = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            // Requests with NET_CAPABILITY_INTERNET removed, so Wi-Fi networks without internet
            // access are matched too.
            connectivity.registerNetworkCallback(request, wifiCallback)
        } else {
            runCatching { connectivity.unregisterNetworkCallback(wifiCallback) }
            network = null
        }
        callbackRegistered = wanted
    }

    // With A tracked: if B gains an IPv4 address, B becomes tracked; if A loses its IPv4 address,
    // nothing is tracked; if B has no IPv4 address, A stays.
    private fun wifiChanged(changed: Network) {
        val link = connectivity.getLinkProperties(changed)
        val v4 = link?.linkAddresses?.any { it.address is Inet4Address } == true
        network = if (v4) changed else if (network == changed) null else network
        reconcile()
    }

    // Example: with a config and a network set but in the background, wanted is null. A running
    // swarm then stops with reason "background". When returning to the foreground with the same
    // pair, it starts again.
    private fun reconcile() {
        // Runs only with a config, in the foreground, on a network with an
        // IPv4 address.
        val wanted =
            config?.takeIf { foreground }
                ?.let { cfg -> network?.let { net -> cfg to net } }
        // When idle and already stopped, a report is queued only if stats.reason returns true for
        // the idle reason.
        if (wanted == null && running == null && stats.reason(idleReason())) {
            reportStatus()
        }
        if (wanted == running) return
        // A change from one wanted pair to another is a stop with reason "restart" followed by a
        // start.
        if (running != null) stop(if (wanted == null) idleReason() else "restart")
        if (wanted != null) start(wanted.first, wanted.second)
    }

    private fun idleReason(): String =
        when {
            config == null -> "no-config"
            !foreground -> "background"
            else -> "no-wifi"
        }

    // running and generation are set before any resource exists, so listeners created below
    // capture the new generation. Any exception tears down whatever was built through stop.
    private fun start(cfg: SwarmConfig, net: Network) {
        running = cfg to net
        generation += 1
        val current = generation
        stats.begun(current)
        try {
            outbound = SwarmOutbound(connectTimeoutMs = CONNECT_TIMEOUT_MS, timeoutMs = READ_TIMEOUT_MS)
            val lock = wifi.createMulticastLock("ax-tools-swarm")
            // Not reference counted, so the single release in stop frees it however often acquire
            // was called.
            lock.setReferenceCounted(false)
            lock.acquire()
            multicastLock = lock

            val node = NodeLocal(cfg, current, turn)
            local = node
            val nodeServer = SwarmServer(node, READ_TIMEOUT_MS)
            server = nodeServer
            // Whatever port start returns is what stats record and what the service registration
            // advertises.
            val port = nodeServer.start(TRANSPORT_PORT)
            val address =
                runCatching {
                    val linkProperties = connectivity.getLinkProperties(net)
                    linkProperties?.linkAddresses?.map { it.address }
                        ?.firstOrNull { it is Inet4Address }
                }.getOrNull()
            stats.self(cfg.deviceId, buildType, versionCode, address?.hostAddress, port)
            register(cfg, port, net)
            discover(net)
            // The periodic sync captures this run's generation, so after a stop or restart its
            // ticks do nothing.
            syncTask =
                control.scheduleWithFixedDelay({
                    onControl { syncAll(current) }
                }, SYNC_EVERY_MINUTES, SYNC_EVERY_MINUTES, TimeUnit.MINUTES)
            stats.running = true
            stats.event("start", detail = "port $port")
            reportStatus()
            Log.i(TAG, "Swarm on, port $port")
        } catch (e: Exception) {
            Log.w(TAG, "Swarm start failed", e)
            val detail =
                listOfNotNull(e.javaClass.simpleName, e.message).joinToString(": ")
            stop("start-failed")
            stats.event("start-failed", detail = detail)
        }
    }

    // The generation is raised first so in-flight listeners and io tasks see a mismatch before
    // resources disappear. Each teardown step checks for null, so stop also works after a partial
    // start.
    private fun stop(reason: String) {
        generation += 1
        running = null
        syncTask?.cancel(false)
        syncTask = null
        discovery?.let { listener ->
            runCatching { nsd?.stopServiceDiscovery(listener) }
        }
        discovery = null
        registration?.let { listener ->
            runCatching { nsd?.unregisterService(listener) }
        }
        registration = null
        server?.stop()
        server = null
        outbound?.close()
        outbound = null
        local = null
        runCatching { multicastLock?.release() }
        multicastLock = null
        peers.clear()
        addresses.clear()
        relayFeed?.reset()
        resolver.reset()
        ownName = null
        stats.running = false
        stats.reason(reason)
        stats.stopped()
        stats.event("stop", detail = reason)
        reportStatus()
        Log.i(TAG, "Swarm off")
    }

    // Example service name: a model "Pixel 7 Pro" becomes "Pixel-7-Pro". Runs of other characters
    // become single dashes, dashes are trimmed from the ends, and at most 24 characters are kept.
    // The name is then the prefix, the model and the first ID_IN_NAME characters of the device id.
    private fun register(cfg: SwarmConfig, port: Int, net: Network) {
        val manager = nsd ?: run {
            stats.registration("unavailable")
            return
        }
        val model = (Build.MODEL ?: "")
            .replace(Regex("[^0-9A-Za-z]+"), "-")
            .trim('-')
            .take(24)
        val info = NsdServiceInfo().apply {
            serviceName = "${SERVICE_PREFIX}$model-${cfg.deviceId.take(SwarmStats.ID_IN_NAME)}"
            serviceType = SERVICE_TYPE
            this.port = port
            setAttribute("id", cfg.deviceId)
            setAttribute("p", "2")
            setAttribute("b", buildType)
            setAttribute("v", versionCode.toString())
            // The network field is only set from API 33. Earlier versions leave the network choice
            // to the system.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) network = net
        }
        val current = generation
        val listener =
            object : NsdManager.RegistrationListener {
                // Recording the granted name lets discovery skip this device's own service, even
                // if the system renamed it.
                override fun onServiceRegistered(info: NsdServiceInfo) = onControl {
                    if (current != generation) return@onControl
                    ownName = info.serviceName
                    stats.registration("ok", info.serviceName)
                    reportStatus()
                }

                override fun onRegistrationFailed(info: NsdServiceInfo, errorCode: Int) {
                    Log.w(TAG, "Swarm service registration failed: $errorCode")
                    onControl {
                        if (current != generation) return@onControl
                        stats.registration("failed:$errorCode")
                        stats.event("register-failed", detail = "code $errorCode")
                        reportStatus()
                    }
                }

                override fun onServiceUnregistered(info: NsdServiceInfo) = Unit

                override fun onUnregistrationFailed(info: NsdServiceInfo, errorCode: Int) = Unit
            }
        registration = listener
        stats.registration("pending", info.serviceName)
        // If the call throws, registration is cleared, so stop will not try to unregister a
        // listener that was never registered.
        runCatching { manager.registerService(info, NsdManager.PROTOCOL_DNS_SD, listener) }
            .onFailure {
                registration = null
                stats.registration("error")
                stats.event("register-failed", detail = it.javaClass.simpleName)
            }
    }

    // On API 33 and later, discovery is bound to the run's network, and callbacks run on the
    // calling thread through DirectExecutor.
    private fun discover(net: Network) {
        val manager = nsd ?: run {
            stats.discovery("unavailable")
            return
        }
        val current = generation
        val listener =
            object : NsdManager.DiscoveryListener {
                override fun onDiscoveryStarted(serviceType: String) = onControl {
                    if (current != generation) return@onControl
                    stats.discovery("ok")
                    reportStatus()
                }

                override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                    Log.w(TAG, "Swarm discovery failed: $errorCode")
                    onControl {
                        if (current != generation) return@onControl
                        stats.discovery("failed:$errorCode")
                        stats.event("discover-failed", detail = "code $errorCode")
                        reportStatus()
                    }
                }

                override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit

                override fun onDiscoveryStopped(serviceType: String) = Unit

                // The resolver, not this callback, decides when a found service is resolved.
                override fun onServiceFound(info: NsdServiceInfo) = onControl {
                    if (current != generation) return@onControl
                    // Our own registration is found as well; skip it by name.
                    if (info.serviceName == ownName) return@onControl
                    stats.found(info.serviceName, SystemClock.elapsedRealtime())
                    resolver.found(info)
                    reportStatus()
                }

                // Losing a service also drops its relay addresses. Any device the relay feed can
                // no longer reach is reported to it.
                override fun onServiceLost(info: NsdServiceInfo) = onControl {
                    if (current != generation) return@onControl
                    peers.remove(info.serviceName)
                    forgetName(info.serviceName)
                    stats.lost(info.serviceName, SystemClock.elapsedRealtime())
                    reportStatus()
                }
            }
        discovery = listener
        stats.discovery("pending")
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                manager.discoverServices(
                    SERVICE_TYPE,
                    NsdManager.PROTOCOL_DNS_SD,
                    net,
                    DirectExecutor,
                    listener,
                )
            } else {
                manager.discoverServices(
                    SERVICE_TYPE,
                    NsdManager.PROTOCOL_DNS_SD,
                    listener,
                )
            }
        }.onFailure {
            discovery = null
            stats.discovery("error")
            stats.event("discover-failed", detail = it.javaClass.simpleName)
        }
    }

    // Only a resolution that the resolver accepts for this question is passed on, tagged with the
    // generation current at that moment.
    private fun askResolve(question: SwarmResolver.Question<NsdServiceInfo>) {
        val manager = checkNotNull(nsd)
        manager.resolveService(
            question.service,
            object : NsdManager.ResolveListener {
                override fun onServiceResolved(info: NsdServiceInfo) = onControl {
                    if (resolver.resolved(question)) {
                        resolved(info, generation)
                    }
                }

                override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) = onControl {
                    // A busy resolver is not reported as a failure.
                    val busy = errorCode == NsdManager.FAILURE_ALREADY_ACTIVE
                    if (!busy && resolver.current(question)) {
                        stats.event("resolve-failed", info.serviceName, detail = "code $errorCode")
                        reportStatus()
                    }
                    resolver.failed(question, busy)
                }
            },
        )
    }

    // Skips this device's own service by name, by device id, or when stats already flagged the
    // name or id as its own. A service with no usable address is dropped.
    private fun resolved(info: NsdServiceInfo, current: Int) {
        val activeRun = running ?: return
        val cfg = activeRun.first
        if (info.serviceName == ownName) return
        val id = info.attributes["id"]?.let { String(it, Charsets.UTF_8) }
        if (id == cfg.deviceId || stats.isOwn(info.serviceName, id)) return
        // Prefer an IPv4 address where several are known.
        val address =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                info.hostAddresses.firstOrNull { it is Inet4Address }
                    ?: info.hostAddresses.firstOrNull()
            } else {
                @Suppress("DEPRECATION")
                info.host
            } ?: return
        val peer = SwarmPeer(info.serviceName, address, info.port, id)
        // put returns the old entry for this name. Comparing it with the new one decides whether
        // an immediate sync is needed.
        val previous = peers.put(peer.name, peer)
        // The relay feed is woken only when the address set reports a change.
        if (addresses.resolved(peer)) relayFeed?.wake()
        stats.resolved(
            name = peer.name,
            deviceId = id,
            host = address,
            port = info.port,
            buildType = info.attributes["b"]?.let { String(it, Charsets.UTF_8) },
            versionCode = info.attributes["v"]?.let { String(it, Charsets.UTF_8).toLongOrNull() },
            now = SystemClock.elapsedRealtime(),
        )
        reportStatus()
        // Sync right away only when the peer changed; the periodic sync
        // covers the rest.
        if (previous != peer) onIo { sync(peer, current) }
    }

    // Called when a session finds that the peer is this device. The peer is removed and recorded
    // so the run stops syncing with itself.
    private fun ownAlias(peer: SwarmPeer, current: Int) = onControl {
        if (current != generation) return@onControl
        peers.remove(peer.name)
        forgetName(peer.name)
        stats.ownAlias(peer.name)
        reportStatus()
    }

    // Drops a service name from the relay addresses and passes on what it lost.
    private fun forgetName(name: String) {
        for (carrier in addresses.forget(name, peers.values)) relayFeed?.lost(carrier)
    }

    // Also queues a status report on every round, so the snapshot stays fresh at least every five
    // minutes.
    private fun syncAll(current: Int) {
        if (current != generation) return
        reportStatus()
        peers.values.toList().forEach { peer ->
            onIo { sync(peer, current) }
        }
        // The relay feed also gets a turn on every sync round.
        relayFeed?.wake()
    }

    // The socket is bound to the run's Wi-Fi network, so traffic uses that network even when
    // another network is the default.
    private fun <T> exchange(
        out: SwarmOutbound,
        peer: SwarmPeer,
        net: Network,
        block: (java.net.Socket) -> T,
    ): T =
        out.exchange(InetSocketAddress(peer.host, peer.port), net::bindSocket, block)

    // Takes its own copies of the volatile fields, then checks the generation, so a run that
    // stopped or restarted meanwhile is skipped.
    private fun sync(peer: SwarmPeer, current: Int) {
        val node = local ?: return
        val net = running?.second ?: return
        val out = outbound ?: return
        if (current != generation) return
        try {
            exchange(out, peer, net) { sock -> SwarmSession.sync(sock, node) }
        } catch (_: SwarmSession.OwnScanner) {
            ownAlias(peer, current)
        } catch (e: Exception) {
            if (current != generation) return
            // The error is reported and rethrown only when stats.during accepts it for this run.
            if (stats.during(current) { failed(peer.name, "sync-failed", e, SystemClock.elapsedRealtime()) }) {
                reportStatus()
                throw e
            }
        }
    }

    // Opens a relay session to a resolved device.
    fun relayConnect(deviceId: String, block: (SwarmHello, RelayLink) -> Unit) {
        // The generation is captured before connecting, so an own-alias found later is applied
        // only if the run has not changed.
        val current = generation
        val node = local
        val net = running?.second
        val out = outbound
        // Outside a running swarm, or for a device with no resolved address, the relay client gets
        // an IOException.
        if (node == null || net == null || out == null) throw java.io.IOException("stopped")
        val peer = addresses.get(deviceId) ?: throw java.io.IOException("unresolved")
        try {
            exchange(out, peer, net) { sock -> SwarmSession.relay(sock, node, block) }
        } catch (error: SwarmSession.OwnScanner) {
            ownAlias(peer, current)
            throw error
        }
    }

    // A successful session ends the push. A failure from the current run schedules the next
    // attempt through control back onto io, using the retry delays.
    private fun push(
        peer: SwarmPeer,
        records: JSONArray,
        attempt: Int,
        expected: Int,
    ) {
        val node = local ?: return
        val net = running?.second ?: return
        val out = outbound ?: return
        if (expected != generation) return
        try {
            exchange(out, peer, net) { sock ->
                SwarmSession.push(sock, node) { anchors.stamp(records) }
            }
        } catch (_: SwarmSession.OwnScanner) {
            ownAlias(peer, expected)
        } catch (e: Exception) {
            if (expected != generation) return
            if (!stats.during(expected) { failed(peer.name, "push-failed", e, SystemClock.elapsedRealtime()) }) return
            reportStatus()
            if (attempt >= RETRY_DELAYS_MS.size) return
            runCatching {
                control.schedule(
                    { onIo { push(peer, records, attempt + 1, expected) } },
                    RETRY_DELAYS_MS[attempt],
                    TimeUnit.MILLISECONDS,
                )
            }
        }
    }

    // Created once per run. run is that run's generation, and it filters stats, deliveries and
    // roster updates coming from sessions that outlive the run.
    private inner class NodeLocal(
        private val cfg: SwarmConfig,
        private val run: Int,
        private val turn: Int,
    ) : SwarmLocal {
        /**
         * Rebuilt on every read, so sessions pick up the latest user, card, roster and relay
         * offer.
         */
        override val hello: SwarmHello
            get() = SwarmHello(
                deviceId = cfg.deviceId,
                context = cfg.context,
                buildType = buildType,
                versionCode = versionCode,
                user = user,
                relay =
                    if (buildType == SwarmHello.STABLE) {
                        // Only stable builds offer a relay, matching parse, which ignores relay
                        // offers from other build types.
                        relayTarget?.relay?.offer()
                    } else {
                        null
                    },
                card = card,
                roster = rosterKeeper.current(),
            )

        /**
         * A null digest, from no bridge or no answer, is counted as a "no-digest" event for this
         * run.
         */
        override fun digest(): SwarmDigest? {
            val served = bridge?.requestDigest(JS_TIMEOUT_MS)
            if (served == null) stats.during(run) { event("no-digest") }
            return served
        }

        override fun missingFor(remoteDigest: JSONArray, windowMs: Long?): JSONArray {
            val served = bridge?.requestMissing(remoteDigest, windowMs, JS_TIMEOUT_MS)
            // Without an answer from the bridge, nothing is offered.
            if (served != null) return served
            stats.during(run) { event("no-missing") }
            return JSONArray()
        }

        override fun deliver(records: JSONArray, from: SwarmHello, since: Long) {
            // Records arriving for a stale run are dropped. The since and turn values go to the
            // bridge unchanged.
            if (run != generation) return
            bridge?.deliver(records, since, turn)
        }

        /**
         * elapsedRealtime keeps counting through deep sleep, unlike the interface default.
         */
        override fun elapsed(): Long = SystemClock.elapsedRealtime()

        override fun met(peer: SwarmHello) {
            if (stats.during(run) { met(peer, cfg.context, SystemClock.elapsedRealtime()) }) reportStatus()
            // A roster from a peer in the same context goes to the roster
            // keeper; an accepted one is handed to the bridge.
            if (peer.context == cfg.context && peer.roster != null) {
                // Posted to the control thread because rosterKeeper is otherwise only touched
                // there. The run is checked again once the step runs.
                onControl {
                    if (run != generation) return@onControl
                    // A non-null result is the accepted roster, which is forwarded to the bridge
                    // under this run's context.
                    val accepted = rosterKeeper.offer(peer.roster)
                    if (accepted != null) bridge?.roster(cfg.context, accepted)
                }
            }
            // The relay feed hears of the peer for as long as this run lasts.
            relayFeed?.met(peer) { run == generation }
        }

        override fun finished(peer: SwarmHello, kind: String, got: Int, gave: Int) {
            if (stats.during(run) { finished(peer, kind, got, gave, SystemClock.elapsedRealtime()) }) reportStatus()
        }

        override fun inboundFailed(from: InetAddress?, error: Exception) {
            if (stats.during(run) { inboundFailed(from, error, SystemClock.elapsedRealtime()) }) reportStatus()
        }

        override fun newerStable(versionCode: Long) = onNewerStable(versionCode)

        /**
         * For example, a second peer asking while a serve is active finds the slot already taken
         * and is refused.
         */
        override fun relayBegin(): Boolean =
            relayTarget != null && relaySlot.compareAndSet(false, true)

        override fun relayRead(file: RelayFile, offset: Long): RelayChunk? =
            relayTarget?.relay?.read(file, offset)

        override fun relayEnd(peer: SwarmHello, gave: Long) {
            // The slot is freed even when the run is stale, so an old session cannot keep relaying
            // blocked.
            relaySlot.set(false)
            if (stats.during(run) { relayGave(peer.deviceId, gave) }) reportStatus()
        }
    }

    // Runs discovery callbacks on the NSD thread. Most of them immediately post their work to the
    // control thread.
    private object DirectExecutor : java.util.concurrent.Executor {
        override fun execute(command: Runnable) = command.run()
    }

    private companion object {
        const val TAG = "AXToolsSwarm"
        const val SERVICE_PREFIX = "AXTOOLS-"
        const val SERVICE_TYPE = "_axtools._tcp"
        /**
         * The port asked of SwarmServer.start.
         */
        const val TRANSPORT_PORT = 47840
    }
}
