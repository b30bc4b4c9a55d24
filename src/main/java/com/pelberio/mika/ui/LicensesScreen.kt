package com.pelberio.mika.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelberio.mika.R
import com.pelberio.mika.ui.components.FooterNote
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.ListRow

/** The open-source libraries the app is built with, each with its licence. */
private val LIBRARIES = listOf(
    "AndroidX (AppCompat, Core, Activity, Lifecycle, WebKit, Work)" to "Apache License 2.0",
    "Jetpack Compose (Runtime, UI, Foundation, Material 3, Material Icons)" to "Apache License 2.0",
    "Kotlin standard library" to "Apache License 2.0",
    "kotlinx.coroutines" to "Apache License 2.0",
    "kotlinx.serialization" to "Apache License 2.0",
    "OkHttp" to "Apache License 2.0",
    "ZXing" to "Apache License 2.0",
)

/** About → open-source licences. */
@Composable
fun LicensesScreen(onBack: () -> Unit) {
    com.pelberio.mika.ui.components.PageScaffold(stringResource(R.string.about_license_link), onBack) {
        GroupCard {
            LIBRARIES.forEachIndexed { i, (name, licence) ->
                ListRow(icon = null, title = name, subtitle = licence, first = i == 0)
            }
        }
        FooterNote(stringResource(R.string.licenses_note))
    }
}
