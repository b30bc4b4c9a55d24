package com.pelberio.mika.cap.phone.shell

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log
import dadb.AdbKeyPair
import dadb.Dadb
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

/**
 * [AdbWire] over the phone's own adb daemon, through the dadb client: the services Wireless
 * debugging announces are found with mDNS (NsdManager), the connection is made on loopback with
 * this app's adb key (made on first use under `filesDir/adb`), and the helper is started with a
 * shell command. dadb has no wireless-debugging pairing (the TLS pairing protocol), so [pair]
 * always fails and the shell manager reports the pairing as failed.
 */
class PhoneAdbWire(context: Context) : AdbWire {
    private val app = context.applicationContext
    private val keyDir = File(app.filesDir, "adb")
    private val privateKey = File(keyDir, "adbkey")
    private val publicKey = File(keyDir, "adbkey.pub")
    private val nsd by lazy { app.getSystemService(NsdManager::class.java)!! }
    @Volatile private var discovery: NsdManager.DiscoveryListener? = null

    override fun discoverPairing(found: (Int) -> Unit) {
        stopDiscovery()
        val listener = listener(PAIRING_SERVICE) { port -> found(port) }
        discovery = listener
        runCatching { nsd.discoverServices(PAIRING_SERVICE, NsdManager.PROTOCOL_DNS_SD, listener) }
            .onFailure { Log.w(TAG, "pairing discovery could not start", it) }
    }

    override fun stopDiscovery() {
        val listener = discovery ?: return
        discovery = null
        runCatching { nsd.stopServiceDiscovery(listener) }
    }

    override suspend fun pair(port: Int, code: String): Boolean {
        Log.w(TAG, "pairing on port $port failed: this build's adb client has no wireless-debugging pairing")
        return false
    }

    override suspend fun startHelper(port: Int?, nonce: String): Boolean = withContext(Dispatchers.IO) {
        val at = port ?: connectPort() ?: run {
            Log.w(TAG, "no wireless-debugging connect port found")
            return@withContext false
        }
        runCatching {
            Dadb.create(LOCALHOST, at, keyPair()).use { adb ->
                val response = adb.shell(helperCommand(nonce))
                if (response.exitCode != 0) Log.w(TAG, "helper start exited ${response.exitCode}: ${response.errorOutput}")
                response.exitCode == 0
            }
        }.onFailure { Log.w(TAG, "cannot reach adbd on port $at", it) }.getOrDefault(false)
    }

    override fun forget() {
        privateKey.delete()
        publicKey.delete()
    }

    /** The helper runs from this app's own package file as the shell user and offers its binder with [nonce]. */
    private fun helperCommand(nonce: String): String =
        "CLASSPATH='${app.applicationInfo.sourceDir}' nohup app_process /system/bin $HELPER_MAIN " +
            "--package ${app.packageName} --nonce $nonce >/dev/null 2>&1 &"

    private fun keyPair(): AdbKeyPair {
        if (!privateKey.isFile || !publicKey.isFile) {
            keyDir.mkdirs()
            AdbKeyPair.generate(privateKey, publicKey)
        }
        return AdbKeyPair.read(privateKey, publicKey)
    }

    /** The connect port Wireless debugging announces, or null when none answers in time. */
    private suspend fun connectPort(): Int? = withTimeoutOrNull(MDNS_TIMEOUT_MS) {
        suspendCancellableCoroutine { cont ->
            lateinit var registered: NsdManager.DiscoveryListener
            val listener = listener(CONNECT_SERVICE) { port ->
                if (cont.isActive) {
                    runCatching { nsd.stopServiceDiscovery(registered) }
                    cont.resume(port)
                }
            }
            registered = listener
            runCatching { nsd.discoverServices(CONNECT_SERVICE, NsdManager.PROTOCOL_DNS_SD, listener) }
                .onFailure { if (cont.isActive) cont.resume(null) }
            cont.invokeOnCancellation { runCatching { nsd.stopServiceDiscovery(listener) } }
        }
    }

    @Suppress("DEPRECATION")
    private fun listener(type: String, found: (Int) -> Unit) = object : NsdManager.DiscoveryListener {
        override fun onServiceFound(info: NsdServiceInfo) {
            runCatching {
                nsd.resolveService(info, object : NsdManager.ResolveListener {
                    override fun onServiceResolved(resolved: NsdServiceInfo) = found(resolved.port)
                    override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) {
                        Log.i(TAG, "$type resolve failed: $errorCode")
                    }
                })
            }
        }
        override fun onServiceLost(info: NsdServiceInfo) {}
        override fun onDiscoveryStarted(serviceType: String) {}
        override fun onDiscoveryStopped(serviceType: String) {}
        override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
            Log.w(TAG, "$serviceType discovery failed: $errorCode")
        }
        override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
    }

    private companion object {
        const val TAG = "MikaAdbWire"
        const val LOCALHOST = "127.0.0.1"
        const val PAIRING_SERVICE = "_adb-tls-pairing._tcp"
        const val CONNECT_SERVICE = "_adb-tls-connect._tcp"
        const val MDNS_TIMEOUT_MS = 3_000L
        /** The helper's entry class in this app's package file. */
        const val HELPER_MAIN = "com.pelberio.mika.shell.ShellHelper"
    }
}
