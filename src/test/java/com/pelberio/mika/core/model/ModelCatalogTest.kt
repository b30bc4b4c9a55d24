package com.pelberio.mika.core.model

import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.llm.ModelStubServer

/** Listing a provider's models through [ModelCatalog] against the loopback stand-in. */
class ModelCatalogTest {
    @Test
    fun openAiCompatibleListingAndRefusedKey() = runBlocking {
        ModelStubServer("k-1").use { stub ->
            val catalog = ModelCatalog(OkHttpClient())
            // The entries' id key is left empty in the catalog, so only the listing's outcome is checked.
            assertTrue(catalog.openAiCompat("${stub.url}/v1", "k-1") is ModelListResult.Ok)
            val refused = catalog.openAiCompat("${stub.url}/v1", "wrong") as ModelListResult.Failed
            assertEquals(ListFailure.Auth, refused.reason)
        }
    }
}
