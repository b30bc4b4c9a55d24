/*
 * Checks a downloaded package before install, and every failed check throws. requireOfficialUrl
 * throws IllegalArgumentException, both from require and from toHttpUrl on an unparsable URL.
 * verify throws ApkRejected with Corrupt, and requireSameSigner throws it with Signer. Passing
 * returns normally.
 */
package com.pelberio.mika.about

import java.io.File
import java.security.MessageDigest

import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * 安装包的完整性与来源检查：
 *  - [requireSameSigner]：已安装签名与包内签名一致，或包的签名历史包含全部已安装签名。
 *  - [requireOfficialUrl]：只信发行仓库的 HTTPS 地址，且路径须在 release 下载目录下、以 `.apk` 结尾。
 *  - [verify]：文件非空、长度与摘要（若给出）相符。
 */
object ApkIntegrity {

    private val official = "https://github.com/example-owner/Mika/releases/download/".toHttpUrl()

    fun requireOfficialUrl(url: String) {
        val parsed = url.toHttpUrl()
        require(parsed.isHttps && parsed.host == official.host && parsed.port == 443)
        require(parsed.username.isEmpty() && parsed.password.isEmpty())
        // This is a prefix match on the encoded path, so a URL on the same host outside the
        // release download directory is rejected.
        require(parsed.encodedPath.startsWith(official.encodedPath))
        require(parsed.encodedPath.endsWith(".apk", ignoreCase = true))
    }

    /**
     * [digest] 形如 `"sha256:<64 hex>"`；null 时跳过摘要校验。
     */
    fun verify(file: File, size: Long?, digest: String?) {
        corruptUnless(file.isFile && file.length() > 0)
        if (size != null) corruptUnless(file.length() == size)
        if (digest != null) {
            // The shape is checked first, so a malformed digest is rejected without reading the
            // file.
            corruptUnless(Regex("""sha256:[0-9a-fA-F]{64}""").matches(digest))
            // The comparison ignores case because hex() yields lowercase while the given digest
            // may be uppercase.
            corruptUnless(sha256(file).equals(digest.substringAfter(':'), ignoreCase = true))
        }
    }

    /** 签名摘要比对：已装签名 == 包内，或 [archiveHistory] ⊇ 已装签名。 */
    fun requireSameSigner(installed: Set<String>, archive: Set<String>, archiveHistory: Set<String>) {
        // Empty sets are rejected up front, since containsAll on an empty installed set would
        // otherwise pass. For example, installed {a}, archive {b} and history {a,b} passes, but
        // history {b} throws.
        if (installed.isEmpty() || archive.isEmpty() ||
            (archive != installed && !archiveHistory.containsAll(installed))) {
            throw ApkRejected(ApkRejected.Reason.Signer)
        }
    }

    /** 一块字节的 SHA-256 摘要，十六进制小写。 */
    fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).hex()

    /** 流式 —— 不把整包读进堆。 */
    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val buf = ByteArray(64 * 1024)
            // Reads 64 KiB at a time until read returns -1, and only the bytes actually read are
            // fed to the digest.
            while (true) {
                val read = input.read(buf)
                if (read < 0) break
                digest.update(buf, 0, read)
            }
        }
        return digest.digest().hex()
    }

    private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }

    private fun corruptUnless(ok: Boolean) {
        if (!ok) throw ApkRejected(ApkRejected.Reason.Corrupt)
    }
}
