package com.pelberio.mika.core.model

/** The jobs a configured model can be assigned to. */
enum class ModelRole { Main, Vision, Light }
