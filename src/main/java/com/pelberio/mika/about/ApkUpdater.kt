package com.pelberio.mika.about

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import androidx.core.content.FileProvider
import com.pelberio.mika.core.net.NetProxy
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * Downloads a release APK, either with the system download manager or through the app's own
 * proxied client, and builds the intent that hands the verified file to the installer.
 */
class ApkUpdater(
    private val context: Context,
    private val net: NetProxy = NetProxy.shared,
) {
    private val manager = context.getSystemService(DownloadManager::class.java)!!
    private val prefs = context.getSharedPreferences("apk-update", Context.MODE_PRIVATE)

    private val directory: File
        get() {
            val base = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                ?: error("external files unavailable")
            return File(base, DIR_NAME)
        }

    /** The file being downloaded, known before it has finished writing. */
    private val file: File?
        get() = prefs.getString(KEY_FILE, null)?.let { File(directory, it) }

    /** True when this download goes through [ProxiedApkDownload] rather than the system one. */
    private val viaApp: Boolean
        get() = prefs.getBoolean(KEY_VIA_APP, false)

    /** Where the release's APK stands. A download started for a different release does not count. */
    fun state(release: ReleaseInfo): ApkDownloadState =
        if (prefs.getString(KEY_URL, null) == release.apkUrl) recorded() else ApkDownloadState()

    /** The state of the recorded download, read from the proxied client or the download manager. */
    private fun recorded(): ApkDownloadState {
        if (viaApp) {
            val where = file
            return where?.let { proxied.state(it) } ?: ApkDownloadState(DownloadPhase.Failed)
        }
        val id = prefs.getLong(KEY_ID, -1L)
        val cursor = manager.query(DownloadManager.Query().setFilterById(id))
            ?: return ApkDownloadState(DownloadPhase.Failed)
        return cursor.use {
            if (!it.moveToFirst()) return ApkDownloadState(DownloadPhase.Failed)
            val phase = when (it.longColumn(DownloadManager.COLUMN_STATUS).toInt()) {
                DownloadManager.STATUS_PENDING,
                DownloadManager.STATUS_RUNNING,
                -> DownloadPhase.Downloading
                DownloadManager.STATUS_PAUSED -> DownloadPhase.Paused
                DownloadManager.STATUS_SUCCESSFUL ->
                    if (file?.isFile == true) DownloadPhase.Ready else DownloadPhase.Failed
                else -> DownloadPhase.Failed
            }
            ApkDownloadState(
                phase = phase,
                bytes = it.longColumn(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR),
                total = it.longColumn(DownloadManager.COLUMN_TOTAL_SIZE_BYTES),
            )
        }
    }

    private fun Cursor.longColumn(column: String): Long = getLong(getColumnIndexOrThrow(column))

    fun download(release: ReleaseInfo) {
        val url = requireNotNull(release.apkUrl)
        ApkIntegrity.requireOfficialUrl(url)
        if (prefs.getString(KEY_URL, null) == url &&
            state(release).phase in listOf(DownloadPhase.Downloading, DownloadPhase.Paused, DownloadPhase.Ready)
        ) {
            return
        }
        cancel()
        val directory = directory
        check(directory.mkdirs() || directory.isDirectory)
        directory.listFiles()?.forEach { it.delete() }
        val file = File(directory, "update-${UUID.randomUUID()}.apk")
        if (net.proxyFor(Uri.parse(url).host.orEmpty()) != null) {
            // Hosts that need the proxy are fetched by the app itself.
            check(
                prefs.edit()
                    .putBoolean(KEY_VIA_APP, true)
                    .putString(KEY_URL, url)
                    .putString(KEY_FILE, file.name)
                    .commit(),
            ) { "could not save download" }
            proxied.start(url, file)
            return
        }
        val request = DownloadManager.Request(Uri.parse(url))
            .setTitle("xingling ${release.version}")
            .setMimeType(APK_MIME)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            .setDestinationUri(Uri.fromFile(file))
        val id = manager.enqueue(request)
        if (
            !prefs.edit()
                .putLong(KEY_ID, id)
                .putString(KEY_URL, url)
                .putString(KEY_FILE, file.name)
                .commit()
        ) {
            manager.remove(id)
            error("could not save download")
        }
    }

    fun cancel() {
        if (viaApp) proxied.cancel()
        val id = prefs.getLong(KEY_ID, -1L)
        if (id != -1L) manager.remove(id)
        file?.let { if (it.exists()) check(it.delete()) }
        check(prefs.edit().clear().commit())
    }

    /**
     * Discards a finished download once the installed build is at least as new as it, or when the
     * file cannot be read as an archive.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun dropInstalled() {
        val where = file ?: return
        if (recorded().phase != DownloadPhase.Ready) return
        val staged = archiveInfo(where, 0)
        if (staged != null && staged.longVersionCode > installedInfo(0).longVersionCode) return
        cancel()
    }

    fun installIntent(release: ReleaseInfo): Intent {
        check(state(release).phase == DownloadPhase.Ready)
        val url = requireNotNull(release.apkUrl)
        ApkIntegrity.requireOfficialUrl(url)
        val where = requireNotNull(file)
        try {
            ApkIntegrity.verify(where, release.apkSize, release.apkDigest)
            val staged = archiveInfo(where, SIGNING_FLAGS) ?: throw ApkRejected(ApkRejected.Reason.Corrupt)
            val installed = installedInfo(SIGNING_FLAGS)
            if (staged.packageName != context.packageName || staged.longVersionCode <= installed.longVersionCode) {
                throw ApkRejected(ApkRejected.Reason.NotNewer)
            }
            ApkIntegrity.requireSameSigner(signers(installed), signers(staged), signerHistory(staged))
        } catch (trusted: ApkRejected) {
            // A rejected file is discarded along with its record.
            cancel()
            throw trusted
        }
        val uri = if (viaApp) {
            FileProvider.getUriForFile(context, "${context.packageName}.updatefiles", where)
        } else {
            manager.getUriForDownloadedFile(prefs.getLong(KEY_ID, -1L)) ?: error("missing APK")
        }
        return Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, APK_MIME)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    private fun archiveInfo(where: File, flags: Int): PackageInfo? =
        context.packageManager.getPackageArchiveInfo(where.path, flags)

    private fun installedInfo(flags: Int): PackageInfo =
        context.packageManager.getPackageInfo(context.packageName, flags)

    private fun signers(info: PackageInfo): Set<String> {
        val signing = info.signingInfo
        val certificates = signing?.apkContentsSigners ?: info.signatures ?: emptyArray()
        return certificates.map { ApkIntegrity.sha256(it.toByteArray()) }.toSet()
    }

    /** Digests of the signing certificate history; empty when there is no signing info or several signers. */
    private fun signerHistory(info: PackageInfo): Set<String> {
        val signing = info.signingInfo ?: return emptySet()
        if (signing.hasMultipleSigners()) return emptySet()
        return signing.signingCertificateHistory.orEmpty().map { ApkIntegrity.sha256(it.toByteArray()) }.toSet()
    }

    private companion object {
        const val KEY_ID = ""
        const val KEY_URL = "url"
        const val KEY_FILE = "file"
        const val KEY_VIA_APP = "viaApp"
        const val DIR_NAME = "updates"
        const val APK_MIME = "application/vnd.android.package-archive"

        /** Flags that make package queries include the signing certificates. */
        @Deprecated("Signing flags for package queries")
        const val SIGNING_FLAGS = PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_SIGNATURES

        // A read timeout bounds only the silence between chunks.
        val proxied by lazy {
            ProxiedApkDownload(NetProxy.shared.client(OkHttpClient.Builder().readTimeout(60, TimeUnit.SECONDS)))
        }
    }
}
