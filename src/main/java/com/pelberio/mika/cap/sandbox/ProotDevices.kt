package com.pelberio.mika.cap.sandbox

import com.pelberio.mika.core.workspace.WorkspaceFileGate
import java.io.File

/**
 * proot 设备 bind 白名单与 rootfs 下 dev/ 的符号链接。
 */
object ProotDevices {
    /**
     * bindArgs passes each of these only when it exists on the host.
     */
    val DEVICE_BINDS = listOf(
        "/dev/null", "/dev/zero", "/dev/random", "/dev/urandom",
        "/dev/tty", "/dev/ptmx", "/dev/pts",
    )

    /** rootfs 内 dev/ 下建的符号链接：名字 → 目标 */
    val DEV_SYMLINKS = linkedMapOf(
        "fd" to "/proc/self/fd", "stdin" to "/proc/self/fd/0",
        "stdout" to "/proc/self/fd/1", "stderr" to "/proc/self/fd/2",
    )

    /** 只为宿主上存在的设备生成 -b 参数。 */
    fun bindArgs(exists: (String) -> Boolean = { File(it).exists() }): List<String> =
        DEVICE_BINDS.filter(exists).flatMap { listOf("-b", it) }

    /** 在 rootfs 的 dev/ 下建出 DEV_SYMLINKS 中的符号链接。 */
    fun prepareRootfsDev(
        rootfs: File,
        gate: WorkspaceFileGate,
    ) {
        // Targets under /proc/self resolve because argv binds the host /proc into the container.
        DEV_SYMLINKS.forEach { (name, target) -> gate.symlink(rootfs, "dev/$name", target) }
    }
}
