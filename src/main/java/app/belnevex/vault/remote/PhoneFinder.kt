/*
 * Keeps a live list of phones advertising _ovi._tcp on the local network by running NSD discovery
 * and resolving the found services one at a time. All state is touched on the handler's looper:
 * platform callbacks hop there through main, and delayed work is posted there and tracked in
 * timers so it can be cancelled. start takes a multicast lock, watches Wi-Fi and Ethernet changes
 * and begins discovery; stop tears all of that down and empties found. Each discovery run has a
 * generation number, and every listener and timer compares its captured token, so callbacks from
 * an ended run do nothing. Resolved IPv4 hosts land in found, and unresolved services get retries
 * and a periodic refresh.
 */
package app.belnevex.vault.remote

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.net.Inet4Address
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/** Browses for the phone's _ovi._tcp advertisements on the LAN. */
class PhoneFinder internal constructor(
    private val driver: Driver,
    private val handler: Handler,
) {
    /**
     * One resolved phone: its service name, the text form of its IPv4 address, and a port in
     * 1..65535.
     */
    data class Found(
        val name: String,
        val host: String,
        val port: Int,
    )

    /**
     * Platform operations the finder needs, so the internal constructor can take a different
     * implementation together with its own handler.
     */
    interface Driver {
        fun acquireMulticast()

        fun releaseMulticast()

        fun watchNetwork(changed: () -> Unit)

        fun unwatchNetwork()

        fun discover(listener: NsdManager.DiscoveryListener)

        fun stopDiscovery(listener: NsdManager.DiscoveryListener)

        fun resolve(
            info: NsdServiceInfo,
            listener: NsdManager.ResolveListener,
        )

        fun cancelResolve(listener: NsdManager.ResolveListener)
    }

    private class AndroidDriver(
        private val context: Context,
    ) : Driver {
        private val nsd = context.getSystemService(NsdManager::class.java)!!
        private val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        /**
         * Null until acquireMulticast succeeds; releaseMulticast clears it so the next acquire
         * builds a fresh lock.
         */
        private var multicast: WifiManager.MulticastLock? = null
        private var networkCallback: ConnectivityManager.NetworkCallback? = null

        override fun acquireMulticast() {
            if (multicast != null) return
            val wm = context.getSystemService(WifiManager::class.java) ?: return
            multicast =
                wm
                    .createMulticastLock("povi:receiver-discovery")
                    .apply {
                        // Not reference-counted, so the single release in releaseMulticast frees
                        // it however often acquire ran.
                        setReferenceCounted(false)
                        acquire()
                    }
        }

        override fun releaseMulticast() {
            val lock = multicast
            // Cleared before releasing, so a second release call finds null and does nothing.
            multicast = null
            if (lock?.isHeld == true) lock.release()
        }

        override fun watchNetwork(changed: () -> Unit) {
            // Only one callback is ever registered; a second call's lambda is ignored until
            // unwatchNetwork runs.
            if (networkCallback != null) return
            val callback =
                object : ConnectivityManager.NetworkCallback() {
                    // Both gaining and losing a network fire the same change hook; it arrives on
                    // the connectivity callback thread, which is why start's hook goes through
                    // main.
                    override fun onAvailable(network: Network) = changed()

                    override fun onLost(network: Network) = changed()
                }
            connectivity.registerNetworkCallback(
                NetworkRequest
                    .Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
                    .build(),
                callback,
            )
            networkCallback = callback
        }

        override fun unwatchNetwork() {
            val callback = networkCallback
            networkCallback = null
            if (callback != null) connectivity.unregisterNetworkCallback(callback)
        }

        override fun discover(listener: NsdManager.DiscoveryListener) =
            nsd.discoverServices("_ovi._tcp", NsdManager.PROTOCOL_DNS_SD, listener)

        override fun stopDiscovery(listener: NsdManager.DiscoveryListener) = nsd.stopServiceDiscovery(listener)

        override fun resolve(
            info: NsdServiceInfo,
            listener: NsdManager.ResolveListener,
        ) {
            nsd.resolveService(info, listener)
        }

        override fun cancelResolve(listener: NsdManager.ResolveListener) {
            // Resolution can only be cancelled from API 34 on; older versions rely on the timeout.
            if (Build.VERSION.SDK_INT >= 34) {
                nsd.stopServiceResolution(listener)
            }
        }
    }

    /**
     * Builds the real driver from the application context and runs all work on the main looper.
     */
    constructor(context: Context) : this(
        AndroidDriver(context.applicationContext),
        Handler(Looper.getMainLooper()),
    )

    /**
     * Resolved phones; emptied on stop and on every restart.
     */
    val found = MutableStateFlow<List<Found>>(emptyList())

    /**
     * attempt counts resolve retries for one service, starting at 0.
     */
    private data class Pending(
        val info: NsdServiceInfo,
        val attempt: Int = 0,
    )

    private var active = false
    /**
     * Bumped by endDiscovery; listeners and timers capture it to detect that their run has ended.
     */
    private var generation = 0L
    /**
     * Every delayed task still pending, so endDiscovery can remove them from the handler.
     */
    private val timers = mutableSetOf<Runnable>()
    private var discovery: NsdManager.DiscoveryListener? = null
    /**
     * Services seen in the current run, keyed by service name.
     */
    private val known = mutableMapOf<String, NsdServiceInfo>()
    private val queue = ArrayDeque<Pending>()
    private var resolving: NsdManager.ResolveListener? = null
    /**
     * Name of the service being resolved, so enqueue does not queue it again.
     */
    private var resolvingName: String? = null

    /**
     * Bumped by both start and stop, so a network-change hook from an earlier start is ignored.
     */
    private var session = 0L

    private fun main(action: () -> Unit) {
        // Runs inline when already on the handler's looper, otherwise posts; callers may therefore
        // see the action run before main returns.
        if (Looper.myLooper() == handler.looper) action() else handler.post(action)
    }

    private fun later(
        delay: Long,
        action: () -> Unit,
    ): Runnable {
        // lateinit lets the task remove itself from timers when it fires.
        lateinit var task: Runnable
        task =
            object : Runnable {
                override fun run() {
                    timers.remove(task)
                    action()
                }
            }
        timers += task
        handler.postDelayed(task, delay)
        return task
    }

    fun start() =
        main {
            // A second start while running does nothing.
            if (active) return@main
            active = true
            val current = ++session
            // Failures here are swallowed so discovery still begins without the lock or the
            // network watch.
            runCatching { driver.acquireMulticast() }
            runCatching {
                driver.watchNetwork {
                    main {
                        // A network change restarts discovery after 500 ms instead of restart's
                        // default 1 s.
                        if (active && session == current) restart(delay = 500)
                    }
                }
            }
            discover()
        }

    fun stop() =
        main {
            if (!active) return@main
            active = false
            // Invalidates the network hook even if unregistering it below throws.
            session++
            endDiscovery()
            runCatching { driver.unwatchNetwork() }
            runCatching { driver.releaseMulticast() }
            found.value = emptyList()
        }

    /**
     * Cancels every callback, resolver, and timer owned by a discovery generation.
     */
    private fun endDiscovery() {
        // Bumped first, so any callback from the ending run fails its token check.
        generation++
        timers.forEach(handler::removeCallbacks)
        timers.clear()
        known.clear()
        queue.clear()
        resolving?.let { runCatching { driver.cancelResolve(it) } }
        resolving = null
        resolvingName = null
        // discovery is cleared before stopDiscovery, so an onDiscoveryStopped arriving inline
        // fails the discovery === this check instead of triggering restart.
        val listener = discovery
        discovery = null
        listener?.let { runCatching { driver.stopDiscovery(it) } }
    }

    /**
     * Ends the current run, clears found and, while active, schedules a fresh discover; with the
     * default, discovery resumes about 1 s later.
     */
    private fun restart(delay: Long = 1_000) {
        endDiscovery()
        found.value = emptyList()
        if (active) {
            later(delay) {
                if (active) discover()
            }
        }
    }

    private fun discover() {
        // Skips when stopped or when a run already owns a listener.
        if (!active || discovery != null) return
        val token = generation
        val listener =
            object : NsdManager.DiscoveryListener {
                private fun whenCurrent(action: () -> Unit) =
                    main {
                        // Acts only while running, in the same generation, and while this listener
                        // is still the active one.
                        if (active && generation == token && discovery === this) action()
                    }

                override fun onStartDiscoveryFailed(
                    serviceType: String,
                    errorCode: Int,
                ) = whenCurrent { restart() }

                override fun onStopDiscoveryFailed(
                    serviceType: String,
                    errorCode: Int,
                ) = whenCurrent { restart() }

                override fun onDiscoveryStarted(serviceType: String) = Unit

                // A stop this code did not ask for is treated like a failure and restarts
                // discovery.
                override fun onDiscoveryStopped(serviceType: String) = whenCurrent { restart() }

                override fun onServiceFound(info: NsdServiceInfo) =
                    whenCurrent {
                        // Duplicate names are ignored, and once 64 names are known further
                        // services are dropped until some are lost.
                        if (known.containsKey(info.serviceName) || known.size >= 64) return@whenCurrent
                        known[info.serviceName] = info
                        queue.addLast(Pending(info))
                        resolveNext()
                    }

                override fun onServiceLost(info: NsdServiceInfo) =
                    whenCurrent {
                        known.remove(info.serviceName)
                        queue.removeAll { it.info.serviceName == info.serviceName }
                        // Removes the phone from found by name, whatever address it had.
                        found.update { hosts -> hosts.filterNot { it.name == info.serviceName } }
                    }
            }
        discovery = listener
        try {
            driver.discover(listener)
        } catch (e: Exception) {
            // A throwing discover restarts, which retries after 1 s.
            restart()
            return
        }
        // If a failure callback ran inline and restarted, the new run owns the timers, so no
        // refresh is scheduled for this one.
        if (discovery !== listener) return
        later(20_000) { refresh(token) }
    }

    /**
     * Every 20 s of a run: if nothing has resolved, discovery restarts; otherwise every known
     * service missing from found is queued again at attempt 0 and the check is rescheduled.
     */
    private fun refresh(token: Long) {
        if (!active || generation != token) return
        if (found.value.isEmpty()) {
            restart()
        } else {
            val resolvedNames = found.value.map { it.name }.toSet()
            known.values
                .filter { it.serviceName !in resolvedNames }
                .forEach { enqueue(Pending(it)) }
            resolveNext()
            later(20_000) { refresh(token) }
        }
    }

    private fun enqueue(pending: Pending) {
        // Skips the service being resolved and any already queued, so one name is never queued
        // twice.
        if (resolvingName == pending.info.serviceName) return
        if (queue.any { it.info.serviceName == pending.info.serviceName }) return
        queue.addLast(pending)
    }

    private fun resolveNext() {
        // Only one resolve runs at a time; the next starts from complete.
        if (!active || discovery == null || resolving != null) return
        val pending = queue.removeFirstOrNull() ?: return
        val token = generation
        // Declared before the listener so complete can cancel the timeout assigned further down.
        var timeout: Runnable? = null
        val listener =
            object : NsdManager.ResolveListener {
                fun complete(info: NsdServiceInfo?) =
                    main {
                        // Only the first completion counts: after it resolving is null, so a late
                        // result after the timeout, or a timeout after a result, is ignored.
                        if (!active || generation != token || resolving !== this) return@main
                        timeout?.let { handler.removeCallbacks(it); timers.remove(it) }
                        resolving = null
                        resolvingName = null
                        // Drops the result if the service was lost, or lost and found again, while
                        // resolving.
                        if (known[pending.info.serviceName] === pending.info) {
                            val address =
                                if (Build.VERSION.SDK_INT >= 34) {
                                    // From API 34 the first IPv4 among all resolved addresses is
                                    // used; earlier versions use the single host only if it is
                                    // IPv4.
                                    info?.hostAddresses?.filterIsInstance<Inet4Address>()?.firstOrNull()
                                } else {
                                    @Suppress("DEPRECATION")
                                    info?.host?.takeIf { it is Inet4Address } as Inet4Address?
                                }
                            // A null info yields a null port, which is not in the range and falls
                            // through to a retry.
                            if (address != null && info?.port in 1..65535) {
                                val found =
                                    Found(
                                        pending.info.serviceName,
                                        address.hostAddress.orEmpty(),
                                        info?.port ?: 0,
                                    )
                                this@PhoneFinder.found.update { hosts ->
                                    // A new address under the same name, or a new name at the same
                                    // address, replaces the old entry instead of listing the phone twice.
                                    hosts
                                        .filterNot {
                                            it.name == found.name ||
                                                it.host == found.host && it.port == found.port
                                        }.plus(found)
                                }
                            } else if (pending.attempt < 2) {
                                // Retries after 1 s with attempt + 1: attempts 0 and 1 get
                                // retries, a failed attempt 2 waits for the next refresh.
                                later(1_000) {
                                    if (
                                        active &&
                                        generation == token &&
                                        known[pending.info.serviceName] === pending.info
                                    ) {
                                        enqueue(pending.copy(attempt = pending.attempt + 1))
                                        resolveNext()
                                    }
                                }
                            }
                        }
                        // Moves on to the next queued service whether or not this one resolved.
                        resolveNext()
                    }

                // A failed resolve takes the same path as a timeout.
                override fun onResolveFailed(
                    info: NsdServiceInfo,
                    code: Int,
                ) = complete(null)

                override fun onServiceResolved(info: NsdServiceInfo) = complete(info)
            }
        resolving = listener
        resolvingName = pending.info.serviceName
        // Gives up on the resolve after six seconds.
        timeout =
            later(6_000) {
                // On API 34 and later the resolve is cancelled; on older versions a late callback
                // is dropped by complete's resolving check.
                runCatching { driver.cancelResolve(listener) }
                listener.complete(null)
            }
        try {
            driver.resolve(pending.info, listener)
        } catch (e: Exception) {
            // A resolve call that throws counts as a failure, so it can still be retried.
            listener.complete(null)
        }
    }
}
