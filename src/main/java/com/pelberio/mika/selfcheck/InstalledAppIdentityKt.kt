/*
 * Builds an InstalledAppIdentity from readInstalled and falls back per field when the read throws,
 * the name is blank or the code is not positive.
 */
@file:JvmName("InstalledAppIdentityKt")

package com.pelberio.mika.selfcheck

fun installedAppIdentity(
    readInstalled: () -> Pair<String, Long>,
    fallbackVersion: String,
    fallbackBuild: String,
): InstalledAppIdentity {
    val installed = runCatching { readInstalled() }.getOrNull()
    val version = installed?.first?.takeIf { it.isNotBlank() } ?: fallbackVersion
    // For example, a code of 42 becomes "versionCode=42", while 0 uses fallbackBuild.
    val build = installed?.second?.takeIf { it > 0 }?.let { "versionCode=$it" } ?: fallbackBuild
    return InstalledAppIdentity(version, build)
}
