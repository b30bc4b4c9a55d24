/*
 * Pairs each account provider with its SignInTarget. The companion's of maps a target back to its
 * provider.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.settings.SignInTarget

enum class AccountProvider(val target: SignInTarget) {
    Xai(SignInTarget.Xai),
    OpenRouter(SignInTarget.OpenRouter);

    companion object {
        /**
         * Scans entries in declaration order and returns the first match, or null when no provider
         * uses that target.
         */
        fun of(target: SignInTarget): AccountProvider? {
            for (it in entries) {
                if (it.target == target) {
                    return it
                }
            }
            return null
        }
    }
}
