package com.pelberio.mika.core.bridge

/**
 * The paired bridge answered with an error status or with something that is not a JSON object.
 * [code] is the bridge's own error code, `bridge_non_json_response` for a page that is not JSON.
 */
class BridgeHttpError(val status: Int, val code: String?, message: String? = null) :
    Exception(message ?: "bridge HTTP $status${code?.let { " ($it)" }.orEmpty()}")
