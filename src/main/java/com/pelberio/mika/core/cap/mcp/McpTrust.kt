package com.pelberio.mika.core.cap.mcp

/** Whether a server's read-only hints are believed. */
enum class McpTrust { Restricted, TrustAnnotations }
