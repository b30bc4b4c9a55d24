/*
 * A pass-through: the hub opens the socket at path, and a null result is returned unchanged.
 */
package com.pelberio.mika

import android.os.ParcelFileDescriptor

import com.pelberio.mika.cap.phone.shell.HelperHub

/** 经 [HelperHub] 打开 devtools socket。 */
fun openWebDevtoolsSocket(hub: HelperHub, path: String): ParcelFileDescriptor? {
    return hub.openDevtoolsSocket(path)
}
