package com.pelberio.mika.core.replay

/** A route picked for a task, with the task's words for the route's slots. */
data class RouteChoice(val route: Route, val slots: List<String>)
