package com.pelberio.mika.core.cap.phone

import com.pelberio.mika.core.capability.Capability
import com.pelberio.mika.core.capability.CapabilityStatus
import com.pelberio.mika.core.capability.PromptEnv
import com.pelberio.mika.core.tool.AgentTool
import com.pelberio.mika.core.uistate.Surface
import com.pelberio.mika.core.uistate.ScreenPort

/** The phone: its screen as the run's `phone` surface, and the tools that act on it. */
class PhoneCapability(screen: ScreenPort) : Capability {
    override val id = "phone"
    override val surface = Surface(Surface.PHONE, screen)

    override fun status(): CapabilityStatus = CapabilityStatus.Available

    override fun tools(): List<AgentTool> = TOOLS

    override fun sections(env: PromptEnv): List<String> = listOf(
        "You operate the user's phone. Read the screen with phone_list_elements before acting, act on elements by " +
            "their ref, and read the screen again after each action to see what changed.",
    )

    companion object {
        val TOOLS: List<AgentTool> = listOf(
            ListElements, Tap, TypeText, ClearText, Scroll, Swipe, Back, PressKey, LaunchApp, Wait, ListApps, AddCalendarEvent, SetAlarm, PhoneFind, PhoneGesture, Describe, WaitFor,
        )
    }
}
