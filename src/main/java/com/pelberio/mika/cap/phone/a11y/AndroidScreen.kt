package com.pelberio.mika.cap.phone.a11y

import android.content.Intent
import android.content.pm.PackageManager

/**
 * 可直接 launch 的 app 清单(包名 to label), 排除自己, 按包名去重, label 升序.
 */
fun launchableApps(pm: PackageManager, ownPackage: String): List<Pair<String, String>> {
    val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    // A package can have several launcher activities; distinctBy keeps the label of the first one
    // returned.
    return pm.queryIntentActivities(launcher, 0)
        .map { it.activityInfo.packageName to it.loadLabel(pm).toString() }
        .filter { it.first != ownPackage }
        .distinctBy { it.first }
        .sortedBy { it.second }
}
