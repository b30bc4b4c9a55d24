/*
 * Pairs a version string with a build label for the installed app.
 */
package com.pelberio.mika.selfcheck

data class InstalledAppIdentity(val version: String, val build: String)
