package com.pelberio.mika.core.tool

/** What the run learned along the way that later observations draw on. */
class EvidenceLog {
    /** Package name to app label, from app listings. */
    val appLabels: MutableMap<String, String> = HashMap()
}
