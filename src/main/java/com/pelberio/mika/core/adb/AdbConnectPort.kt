/*
 * Finds a loopback wireless-debugging port and opens it with the caller's [open], returning
 * whatever [open] returns. Candidate ports are gathered lazily from the cache, the property, mDNS
 * discovery, an optional local scan and finally the manual port. Each new endpoint is tried at
 * most twice, and a success saves its port to the cache. Per-source counts and scan results are
 * passed to [report] whether the call returns or throws.
 */
package com.pelberio.mika.core.adb

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * Picks the wireless-debugging connect port by walking several candidate sources in order
 * and trying each new loopback endpoint with the supplied [open] until one succeeds.
 */
class AdbConnectPort(
    private val property: () -> Int?,
    private val finder: AdbServiceFinder,
    private val cache: PortCache,
    private val mdnsTimeoutMs: Long = 3_000L,
    private val report: (ConnectCandidates) -> Unit = {},
    private val scan: LocalPortScan? = null,
    private val manual: () -> Int? = { null },
    private val scanning: (Boolean) -> Unit = {},
    private val localHost: String = LOCALHOST,
    /** Pause before the single retry of an UNAUTHORIZED or TLS_FAILED handshake on the same endpoint. */
    private val tlsRetryDelayMs: Long = 300L,
) {
    interface Unused

    suspend fun <T> connect(open: (host: String, port: Int) -> T): T {
        fun local(vararg ports: Int?): List<AdbEndpoint> = ports.filterNotNull().map { AdbEndpoint(localHost, it) }

        var attempted: AdbConnectionException? = null
        // Kept apart from [attempted] so it wins in the final throw and so the scan source is
        // skipped once any endpoint has answered UNAUTHORIZED.
        var unauthorized: AdbConnectionException? = null
        val seen = HashSet<AdbEndpoint>()
        // Grows as endpoints are tried, and is handed to the scan and used to filter its result,
        // so scanned ports already attempted are not retried.
        val seenPorts = HashSet<Int>()

        // User-set port, ignored when out of range.
        val m = manual()?.takeIf { it in 1..65535 }
        var scanResult: ScanResult? = null

        // Each source is called only after every endpoint of the previous one has failed, so the
        // mDNS wait and the scan cost nothing when an earlier port connects.
        val sources =
            listOf<suspend () -> List<AdbEndpoint>>(
                { cache.endpoints().map { AdbEndpoint(localHost, it) } },
                { local(property()) },
                { local(*finder.serviceEndpoints(mdnsTimeoutMs).toTypedArray()) },
                {
                    val portScan = scan
                    if (portScan == null || unauthorized != null) {
                        emptyList()
                    } else {
                        scanning(true)
                        try {
                            val result = portScan.scan(seenPorts)
                            scanResult = result
                            // Leaves out the manual port, which its own last source tries.
                            // Example: m = 5555, scan ports [5555, 40000] with 40000 already tried
                            // gives an empty list.
                            local(*result.ports.filter { it != m && it !in seenPorts }.toTypedArray())
                        } finally {
                            scanning(false)
                        }
                    }
                },
                { local(m) },
            )

        val counts = IntArray(sources.size)
        var connected = false
        try {
            for (i in sources.indices) {
                val ep =
                    try {
                        // A source that throws counts as empty, but cancellation is rethrown so
                        // the coroutine still stops.
                        sources[i]()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        listOf()
                    }
                counts[i] = ep.size
                for (a in ep) {
                    // Skips invalid ports and endpoints already tried through an earlier source.
                    if (a.port !in 1..65535 || !seen.add(a)) continue
                    seenPorts.add(a.port)
                    var tlsRetried = false
                    while (true) {
                        try {
                            // On success, persist the port right away.
                            val authed = open(a.host, a.port).also { cache.save(a.port) }
                            connected = true
                            return authed
                        } catch (e: AdbConnectionException) {
                            when {
                                // NOT_LOCAL stops the whole search at once, and no later candidate
                                // is tried.
                                e.reason == AdbConnectionException.Reason.NOT_LOCAL -> throw e

                                (e.reason == AdbConnectionException.Reason.UNAUTHORIZED ||
                                    e.reason == AdbConnectionException.Reason.TLS_FAILED) &&
                                    !tlsRetried -> {
                                    tlsRetried = true
                                    delay(tlsRetryDelayMs)
                                    continue
                                }

                                else -> {
                                    if (e.reason == AdbConnectionException.Reason.UNAUTHORIZED) {
                                        unauthorized = e
                                    }
                                    attempted = e
                                    // Moves on to the next candidate after the single retry, or at
                                    // once for other reasons.
                                    break
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            val sr = scanResult
            // Counts are passed as property, mDNS, cache, while the sources array holds cache at
            // index 0. A source that never ran reports 0.
            report(
                ConnectCandidates(
                    counts[1],
                    counts[2],
                    counts[0],
                    connected,
                    sr != null,
                    sr?.open ?: 0,
                    sr?.adb ?: 0,
                    m != null,
                ),
            )
        }
        // Precedence is unauthorized, then the last failure, then a generic CONNECT_FAILED when no
        // endpoint was tried.
        throw unauthorized ?: attempted ?: AdbConnectionException(
            AdbConnectionException.Reason.CONNECT_FAILED,
            "no wireless debugging port found",
        )
    }

    companion object {
        const val LOCALHOST = "127.0.0.1"
    }
}
