package com.pelberio.mika.ui

/** What the account sign-in sheet can do: start or cancel a sign-in, fall back to an API key, close. */
class SignInSheetActions(
    val start: (SignInKind) -> Unit,
    val cancel: (SignInKind) -> Unit,
    val useApiKey: (SignInKind) -> Unit,
    val dismiss: () -> Unit,
)
