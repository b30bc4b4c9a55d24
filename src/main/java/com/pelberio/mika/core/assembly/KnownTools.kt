package com.pelberio.mika.core.assembly

import com.pelberio.mika.core.cap.phone.AddCalendarEvent
import com.pelberio.mika.core.cap.phone.ListApps
import com.pelberio.mika.core.cap.web.Interact
import com.pelberio.mika.core.general.GeneralGroup
import com.pelberio.mika.core.tool.AgentTool

/** Every tool the core itself defines, for labelling tool names in the UI. */
fun knownTools(): List<AgentTool> = GeneralGroup.tools + listOf(ListApps, AddCalendarEvent, Interact)
