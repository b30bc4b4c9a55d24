package com.pelberio.mika.core.assembly

import com.pelberio.mika.core.cap.phone.PhoneCapability
import com.pelberio.mika.core.cap.web.WebCapability
import com.pelberio.mika.core.general.GeneralGroup
import com.pelberio.mika.core.tool.AgentTool

/** Every tool the core itself defines, for labelling tool names in the UI. */
fun knownTools(): List<AgentTool> = GeneralGroup.tools + PhoneCapability.TOOLS + WebCapability.TOOLS
