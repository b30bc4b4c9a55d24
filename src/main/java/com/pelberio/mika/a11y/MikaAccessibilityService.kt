package com.pelberio.mika.a11y

import com.pelberio.mika.cap.phone.a11y.ScreenAccessibility

/**
 * 真实的 `AccessibilityService`——全部行为都在 [ScreenAccessibility] 里。
 */
class MikaAccessibilityService : ScreenAccessibility()
