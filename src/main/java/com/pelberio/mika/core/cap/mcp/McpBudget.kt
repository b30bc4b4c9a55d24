package com.pelberio.mika.core.cap.mcp

/** The cost units a server's tools may spend in one run; null: no limit. */
class McpBudget(private val maxCostUnits: Long?) {
    private var spent = 0L

    /** Charges [units]; false (nothing charged) when that would pass the limit. */
    @Synchronized fun charge(units: Long): Boolean {
        val max = maxCostUnits
        if (max != null && spent + units > max) return false
        spent += units
        return true
    }
}
