package com.pelberio.mika.core.model

enum class Role { System, User, Assistant, Tool }
