package com.pelberio.mika.core.observation

/** The reading shape of an observation, which decides how it is shortened later. */
enum class ObsForm { Page, Command, File, Reply, Fact, Image, Interface, UserSaid }
