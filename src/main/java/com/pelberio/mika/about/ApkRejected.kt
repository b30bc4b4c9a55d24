/*
 * The exception message is the reason's name, for example "Signer".
 */
package com.pelberio.mika.about

/** 安装包在交给系统安装器之前就被拒了，[reason] 说明原因。 */
class ApkRejected(val reason: Reason) : Exception(reason.name) {
    enum class Reason { Corrupt, NotNewer, Signer }
}
