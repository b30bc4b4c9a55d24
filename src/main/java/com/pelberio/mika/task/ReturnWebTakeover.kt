package com.pelberio.mika.task

import com.pelberio.mika.cap.web.WebStack

/** 网页环：结束接管，按是否已登录交回。 */
internal fun returnWebTakeover(
    stack: WebStack,
    loggedIn: Boolean,
) = stack.returnFromTakeover(loggedIn)
