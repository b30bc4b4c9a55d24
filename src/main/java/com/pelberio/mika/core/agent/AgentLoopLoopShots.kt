package com.pelberio.mika.core.agent

import com.pelberio.mika.core.tool.ToolDispatcher
import com.pelberio.mika.core.userscreen.UserScreen

// Passes user screens on to the dispatcher.
private fun shotsSink(dispatcher: ToolDispatcher): (UserScreen) -> Unit = dispatcher::noteUserScreen
