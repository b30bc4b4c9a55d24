package com.pelberio.mika.bridge

import android.content.Context
import com.pelberio.mika.settings.KeyCipher
import com.pelberio.mika.settings.KeystoreKeyCipher
import java.io.File
import org.json.JSONObject

/**
 * The phone bridge's state: the paired server url, device id and token, the enabled flag, the persona
 * connection, task roles and catalogue consent. One JSON object, sealed with a Keystore key and kept in
 * `noBackupFilesDir`, so it never leaves the phone in a backup. Reads and updates of all instances go
 * through one lock; a missing file reads as an empty object.
 */
class PhoneBridgeVault(
    context: Context,
    private val cipher: KeyCipher = KeystoreKeyCipher("xingling-phone-bridge"),
) {
    private val file = File(context.applicationContext.noBackupFilesDir, "phone-bridge.bin")

    fun read(): JSONObject = synchronized(LOCK) {
        if (!file.exists()) JSONObject()
        else JSONObject(cipher.decrypt(file.readBytes()).toString(Charsets.UTF_8))
    }

    /** Changes the saved object in place under the lock and writes it back atomically. */
    fun update(change: (JSONObject) -> Unit): Unit = synchronized(LOCK) {
        val saved = read()
        change(saved)
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.writeBytes(cipher.encrypt(saved.toString().toByteArray(Charsets.UTF_8)))
        if (!tmp.renameTo(file)) {
            tmp.delete()
            error("cannot write the phone bridge vault")
        }
    }

    private companion object {
        val LOCK = Any()
    }
}
