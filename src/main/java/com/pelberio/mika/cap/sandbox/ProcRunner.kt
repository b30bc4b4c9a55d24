/*
 * Builds the argv and environment for running a command inside the proot container, and reads its
 * output up to a size cap. In argv, the libmikarun.so wrapper takes the timeout and network
 * switch. Everything after "--" is the proot call with its rootfs, device, /proc, /sys, workspace
 * and skills binds, and the caller's command comes last. env gives proot its loader and temp
 * paths, plus HOME, PATH, locale and a TZ from timezone().
 */
package com.pelberio.mika.cap.sandbox

import java.io.File
import java.io.InputStream
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.Locale
import kotlin.math.abs

/**
 * 容器内执行命令的 argv / env 拼装 + 输出收集。
 */
object ProcRunner {

    /** 本机与内网地址不走代理 */
    const val NO_PROXY = "localhost,127.0.0.1,::1,127.0.0.0/8,10.0.0.0/8,172.16.0.0/12,192.168.0.0/16,169.254.0.0/16,100.64.0.0/10,fc00::/7,fe80::/10,.localhost,.local,.lan,.home.arpa,.internal"

    /**
     * Search path inside the container, set as PATH by env instead of the host's value.
     */
    const val PATH = "/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin"

    /** 每路输出缓冲上限 */
    internal const val OUTPUT_LIMIT = 1024 * 1024

    /** 收集读块大小 */
    internal const val READ_CHUNK = 64 * 1024

    /**
     * 构造 argv：libmikarun.so 带超时与网络开关，`--` 之后是 proot：
     * -0 伪 root，-r 指 rootfs；设备按白名单 bind，宿主 /proc、/sys 与 stand-in 文件经 -b 进入；
     * 工作区与 skills 挂进容器，-w 进工作区目录。
     */
    fun argv(
        dirs: SandboxDirs,
        workspace: File,
        cwd: String,
        timeoutSec: Int,
        network: Boolean,
        standIns: List<String>,
        command: List<String>,
        devices: List<String> = ProotDevices.bindArgs(),
    ): List<String> = listOf(
        dirs.lib("libmikarun.so").path,
        "--timeout", timeoutSec.toString(),
        "--net", if (network) "on" else "off",
        "--",
        dirs.lib("libproot.so").path,
        "--kill-on-exit", "--link2symlink", "-0", "-r", dirs.rootfs.path,
    ) + devices + listOf(
        "-b", "/proc", "-b", "/sys",
    ) + standIns.flatMap { leaf ->
        // stand-in 文件覆盖 /proc 下的同名条目
        listOf("-b", java.io.File(dirs.procStandIns, leaf).path + ":/proc/" + leaf)
    } + listOf(
        "-b", "${workspace.path}:/workspace",
        "-b", "${dirs.skills.path}:/opt/mika/skills",
        "-w", if (cwd.isEmpty()) "/workspace" else "/workspace/$cwd",
    ) + command

    /**
     * Bridge and token are added only when non-null, while MIKA_CONVERSATION is always set. A
     * blank or whitespace-only proxy adds no proxy variables at all.
     */
    fun env(
        dirs: SandboxDirs,
        bridgeName: String?,
        token: String?,
        conversationId: String,
        proxy: String = "",
    ): Map<String, String> {
        val env = mutableMapOf(
            "PROOT_LOADER" to dirs.lib("libproot_loader.so").path,
            "PROOT_TMP_DIR" to dirs.tmp.path,
            "HOME" to "/root",
            "PATH" to ProcRunner.PATH,
            "LANG" to "C.UTF-8",
            "TMPDIR" to "/tmp",
            // 容器内时区读 TZ
            "TZ" to timezone(),
        )
        // 为 null 时不设置对应变量
        if (bridgeName != null) env["MIKA_BRIDGE"] = bridgeName
        if (token != null) env["MIKA_TOKEN"] = token
        env["MIKA_CONVERSATION"] = conversationId
        // 代理需显式注入，小写与大写两种变量名都设
        if (proxy.isNotBlank()) {
            // Each name is set in lowercase and in Locale.ROOT uppercase, giving six entries with
            // the same value.
            for (name in listOf("http_proxy", "https_proxy", "all_proxy")) {
                env[name] = proxy
                env[name.uppercase(Locale.ROOT)] = proxy
            }
            env["no_proxy"] = NO_PROXY
            env["NO_PROXY"] = NO_PROXY
        }
        return env
    }

    /**
     * 给容器转一个 TZ：取不到区域时为 UTC；固定偏移转成 Etc/GMT 或 POSIX 形式，其余原样用区域 id。
     */
    internal fun timezone(zone: () -> ZoneId = { ZoneId.systemDefault() }): String {
        // If the zone supplier throws, the lookup falls back to "UTC".
        val z = runCatching(zone).getOrElse { return "UTC" }
        // 纯固定偏移（ZoneOffset 或 GMT/UT 家族 normalized 出的）
        val normalized = (z as? ZoneOffset) ?: z.id.takeIf { it.startsWith("GMT") || it.startsWith("UT") }
            ?.let { z.normalized() as? ZoneOffset }
        if (normalized != null) {
            // Example: +08:00 gives s = 28800, a whole 8 hours, so "Etc/GMT-8"; -05:00 gives
            // "Etc/GMT+5". An offset of zero returns "UTC".
            val s = normalized.totalSeconds
            if (s == 0) return "UTC"
            // Etc/GMT 的符号与偏移方向相反
            if (s % 3600 == 0 && s / 3600 in -12..14) return "Etc/GMT" + (if (s > 0) "-" else "+") + abs(s / 3600)
            // 非整小时：Etc/GMT 表达不了，用 POSIX 形式，如 <+0530>-05:30
            val a = abs(s)
            // Example +05:30: a = 19800, hours 19800/3600 = 5, minutes 19800/60 % 60 = 30, so hm
            // is "0530" and posix is "05:30". Seconds are appended only when there is a remainder.
            val hm = String.format(Locale.ROOT, "%02d%02d", a / 3600, a / 60 % 60)
            val posix = String.format(Locale.ROOT, "%02d:%02d", a / 3600, a / 60 % 60) +
                if (a % 60 != 0) String.format(Locale.ROOT, ":%02d", a % 60) else ""
            // The POSIX offset has the opposite sign to the name: east is written negative and
            // west unsigned, so -03:30 becomes "<-0330>03:30".
            return (if (s > 0) "<+$hm>-$posix" else "<-$hm>$posix")
        }
        // Zones that are not fixed offsets, and fixed zones whose id starts with neither GMT nor
        // UT, pass through unchanged.
        return z.id
    }

    /**
     * 读完输入流，返回截到上限内的字节与总字节数。
     */
    internal fun collect(input: InputStream, limit: Int = OUTPUT_LIMIT): Pair<ByteArray, Long> =
        OutputCollector(limit).also { it.drain(input) }.snapshot()
}
