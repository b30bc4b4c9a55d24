/*
 * Reads the users that hold app copies and each such user's installed packages through the shell,
 * then leaves the per-app copy sets to AppCopies.
 */
package com.pelberio.mika.cap.phone.a11y

import android.os.RemoteException
import com.pelberio.mika.core.uistate.AppCopies
import com.pelberio.mika.core.uistate.AppCopy
import com.pelberio.mika.core.uistate.AppProfiles
import com.pelberio.mika.core.uistate.UserProfile
import com.pelberio.mika.shell.IMikaShell

/**
 * 读双开用户与各用户已装 app 集, 交给 [AppCopies] 算出各 app 的多份存在.
 */
internal object AppCopyReader {
    /**
     * Uids come in blocks of 100000 per user, so uid 1010123 gives user 10.
     */
    val myUser get() = android.os.Process.myUid() / 100_000

    /**
     * 一趟读走 [IMikaShell.appCopyUsers]/[IMikaShell.listUsers]/逐 user [IMikaShell.listPackages].
     * 用户集或某个用户的包清单读不到时返回 null; 没有双开用户时返回空列表.
     */
    @Throws(RemoteException::class)
    fun read(shell: IMikaShell, apps: List<Pair<String, String>>): List<AppCopy>? {
        val users = shell.appCopyUsers()?.getIntArray("users") ?: return null
        if (users.isEmpty()) return emptyList()   // 无双开用户时不读 listUsers / listPackages
        val names = AppProfiles.parseUsers(shell.listUsers().orEmpty()).associate { it.id to it.name }
        // The return null here leaves read, so one unreadable package list voids the whole result.
        val installed = users.associateWith { u ->
            AppProfiles.parsePackages(shell.listPackages(u) ?: return null)
        }
        return AppCopies.copies(apps, users.map { UserProfile(it, names[it].orEmpty(), true) }, installed)
    }
}
