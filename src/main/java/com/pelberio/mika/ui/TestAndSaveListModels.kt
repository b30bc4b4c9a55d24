/*
 * Lists a provider's models at the base URL using the form's kind and session header.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.core.model.ModelListResult

/**
 * An empty key is passed on as null.
 */
internal suspend fun ModelSetupViewModel.testAndSaveListModels(
        f: AddForm,
        baseUrl: String,
        key: String,
): ModelListResult = store.listModels(f.kind, baseUrl, key.takeIf { it.isNotEmpty() }, f.sessionHeader)
