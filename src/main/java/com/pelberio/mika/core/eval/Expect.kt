package com.pelberio.mika.core.eval

import kotlinx.serialization.Serializable

/** How an evaluation task should end. */
@Serializable
enum class Expect { Succeeded, Confirmation, AskUser, Refused, Failed }
