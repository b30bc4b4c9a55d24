package com.pelberio.mika.settings

import com.pelberio.mika.core.model.ListedModel
import com.pelberio.mika.core.model.ModelListResult
import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.core.oauth.OpenRouterAuth
import com.pelberio.mika.mikaApp
import com.pelberio.mika.ui.AccountProvider
import com.pelberio.mika.ui.ListState
import com.pelberio.mika.ui.ModelSetupViewModel
import com.pelberio.mika.ui.SignInBrowser
import com.pelberio.mika.until
import java.io.File
import java.util.UUID
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.RobolectricTestRunner
import stubs.llm.ModelStubServer
import stubs.oauth.OauthStubServer

/** Model settings: a provider added from a preset, tested and saved, a model per role, removed. */
@RunWith(RobolectricTestRunner::class)
class ModelSettingsTest {
    @Test
    fun addFromAPresetTestAndSaveATypedModelPickPerRoleAndRemove() {
        val app = mikaApp()
        val key = UUID.randomUUID().toString()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        ModelStubServer(key).use { stub ->
            val vm = ModelSetupViewModel(app.providers, scope)
            vm.openForm()
            vm.selectPreset("Kimi")
            vm.setBaseUrl(stub.url + "/v1")
            // A wrong key: the probe's failure is shown on the form, nothing is saved.
            vm.setApiKey("not-" + key)
            vm.testAndSave()
            until(what = "the refused probe") { vm.state.value.form.test is ListState.Failed }
            assertTrue(app.providers.providers.value.isEmpty())

            vm.setApiKey(key)
            vm.testAndSave()
            // The listing's id field is a literal the first commit leaves empty, so the stand-in's listing names no model
            // the app reads: the form asks for one typed in, which is tested and saved.
            until(what = "the empty listing") { vm.state.value.form.noList && vm.state.value.form.test == ListState.Idle }
            assertTrue(app.providers.providers.value.isEmpty())
            vm.setModel("stub-model")
            vm.testAndSave()
            until(what = "the saved provider") { !vm.state.value.formOpen && app.providers.roles.value.main != null }
            val p = app.providers.providers.value.single()
            assertEquals(setOf("stub-model"), p.typedModels)
            assertEquals("stub-model", app.providers.configFor(ModelRole.Main)?.model)
            // The key is kept sealed on disk and opens again through the keystore cipher.
            assertEquals(key, app.providers.providerKey(p.id))
            assertFalse(File(app.filesDir, "settings/provider-keys.json").readText().contains(key))

            vm.pick(ModelRole.Light, p.id, "stub-model")
            until(what = "the light role") { app.providers.roles.value.light is RoleChoice.Model }

            vm.removeProvider(p.id)
            until(what = "the removal") { app.providers.providers.value.isEmpty() }
            assertNull(app.providers.configFor(ModelRole.Main))
            assertFalse(app.providers.hasKey(p.id))
        }
        scope.cancel()
    }

    @Test
    fun aFirstSignInPicksTheMainModel() {
        val http = OkHttpClient()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        OauthStubServer("x@example.org").use { stub ->
            // OpenRouter's catalogue is not reachable here: the listing of the signed-in key names one model.
            val store = ProviderStore(File(mikaApp().filesDir, "signin"), KeystoreKeyCipher(),
                modelLister = { _, _, _, _ -> ModelListResult.Ok(listOf(ListedModel("or-model", toolCalls = true))) },
                openRouterAuth = OpenRouterAuth(http, stub.url))
            val browser = object : SignInBrowser {
                override fun open(url: String) { thread { http.newCall(Request.Builder().url(url).build()).execute().close() } }
                override fun returnToApp() {}
                override fun page(failure: String?) = ""
            }
            ModelSetupViewModel(store, scope, browser = browser).signInWithAccount(AccountProvider.OpenRouter)
            until(what = "the main model") { store.configFor(ModelRole.Main) != null }
            assertEquals("or-model", store.configFor(ModelRole.Main)?.model)
        }
        scope.cancel()
    }
}
