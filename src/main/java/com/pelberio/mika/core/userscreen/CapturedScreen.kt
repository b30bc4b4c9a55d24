package com.pelberio.mika.core.userscreen

/** A freshly captured user screen: the picture, what it showed, and the apps it came from. */
class CapturedScreen(val jpeg: ByteArray, val screen: UserScreen, val sourcePackages: List<String>)
