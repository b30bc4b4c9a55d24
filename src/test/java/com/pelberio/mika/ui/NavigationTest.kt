package com.pelberio.mika.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The back stack's and first-run steps' rules. */
class NavigationTest {
    @Test
    fun backFromADrawerPageReopensTheDrawerOnlyThere() {
        val nav = NavStack::class.java.getDeclaredConstructor(List::class.java, Boolean::class.javaPrimitiveType).newInstance(listOf(Route.Chat), false)
        nav.pushFromDrawer(Route.Settings)
        nav.push(Route.Settings) // the route on top again adds nothing
        nav.back()
        assertEquals(Route.Chat, nav.current)
        assertTrue(nav.reopenDrawer)
        nav.consumeReopenDrawer()
        nav.push(Route.Run)
        nav.back()
        assertFalse(nav.reopenDrawer)
        nav.back() // nothing under the chat
        assertEquals(Route.Chat, nav.current)
    }

    @Test
    fun firstRunSteps() {
        val fresh = Onboarding.Inputs(hasModel = false, modelSetupDone = false, phoneAvailable = true, guideSeen = false)
        assertEquals(OnboardingStep.Welcome, Onboarding.start(fresh))
        assertEquals(OnboardingStep.Phone, Onboarding.next(OnboardingStep.Model, fresh))
        assertNull(Onboarding.start(fresh.copy(modelSetupDone = true, guideSeen = true)))
        assertNull(Onboarding.next(OnboardingStep.Model, fresh.copy(phoneAvailable = false)))
    }
}
