package com.pelberio.mika.core.observation

/** What an observation is, with its name in events ([wire]) and its reading [form]. */
enum class ObsKind(val wire: String, val form: ObsForm) {
    Read("read", ObsForm.Page),
    Output("output", ObsForm.Command),
    Reply("reply", ObsForm.Reply),
    Fact("fact", ObsForm.Fact),
    UserSaid("user_said", ObsForm.UserSaid),
}
