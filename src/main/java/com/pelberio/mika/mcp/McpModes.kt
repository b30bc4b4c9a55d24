package com.pelberio.mika.mcp

/** How the computer-access listener is exposed, from the two switches. */
object McpModes {
    enum class Listen {
        /** Nothing listens. */
        Off,

        /** Loopback only: a computer reaches it through USB port forwarding. */
        Loopback,

        /** Loopback plus this phone's private-network addresses. */
        PrivateNetworks,
    }

    /** This device's network switch opens private networks; the USB switch alone needs loopback only. */
    fun listen(networkEnabled: Boolean, usbEnabled: Boolean): Listen = when {
        networkEnabled -> Listen.PrivateNetworks
        usbEnabled -> Listen.Loopback
        else -> Listen.Off
    }
}
