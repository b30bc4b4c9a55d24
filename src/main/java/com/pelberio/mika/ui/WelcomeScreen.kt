/*
 * Builds the first onboarding page. A scrolling body shows the app logo, a title and lead text,
 * and a card of four feature rows. Below it sits a fixed footer with progress dots, a note and a
 * start button. The only state held here is the scroll position, and the screen hands control back
 * to its caller only through onStart.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.WindowInsets
import com.pelberio.mika.R
import com.pelberio.mika.ui.components.GroupCard
import com.pelberio.mika.ui.components.Hairline
import com.pelberio.mika.ui.components.IconTile
import com.pelberio.mika.ui.components.MikaButton
import com.pelberio.mika.ui.components.PageBackground
import com.pelberio.mika.ui.components.ProgressDots
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

/**
 * The shadow and the clip both use this one shape, so the shadow's outline matches the image's
 * clipped 22dp corners.
 */
private val LogoShape = RoundedCornerShape(22.dp)

@Composable
fun WelcomeScreen(onStart: () -> Unit) {
  val colors = MikaTheme.colors
  PageBackground {
    // Padding for both the status bar and the navigation bar keeps the body and the footer out
    // from under the system bars.
    Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.statusBars).windowInsetsPadding(WindowInsets.navigationBars)) {
      // weight(1f) gives the scroll area whatever height is left once the footer is measured. This
      // keeps the footer pinned to the bottom and gives verticalScroll the bounded height it
      // needs.
      Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
        Column(
          Modifier.fillMaxWidth().padding(start = 8.dp, top = 40.dp, end = 8.dp, bottom = 8.dp),
          horizontalAlignment = Alignment.CenterHorizontally,
        ) {
          // With contentDescription set to null, the logo is treated as decorative and skipped by
          // accessibility services.
          Image(
            painter = painterResource(R.drawable.mika_launcher_art),
            contentDescription = null,
            modifier = Modifier.size(76.dp).shadow(14.dp, LogoShape).clip(LogoShape),
            contentScale = ContentScale.Crop,
          )
          Text(WelcomeCopy.TITLE, color = colors.ink, fontSize = 26.sp, textAlign = TextAlign.Center, style = MikaType.largeTitle, modifier = Modifier.padding(top = 20.dp))
          Text(WelcomeCopy.LEAD, color = colors.ink2, fontSize = 15.sp, textAlign = TextAlign.Center, lineHeight = 24.sp, modifier = Modifier.padding(top = 8.dp))
        }
        GroupCard(
          modifier = Modifier.padding(top = 28.dp),
        ) {
          // Only the first row passes first = true, so dividers appear between rows but never
          // above the top one. Rows 2 and 4 use the same icon.
          Feature(Icons.Outlined.Language, WelcomeCopy.FEATURE1_TITLE, WelcomeCopy.FEATURE1_BODY, first = true)
          Feature(Icons.Outlined.AutoAwesome, WelcomeCopy.FEATURE2_TITLE, WelcomeCopy.FEATURE2_BODY, first = false)
          Feature(Icons.Outlined.Settings, WelcomeCopy.FEATURE3_TITLE, WelcomeCopy.FEATURE3_BODY, first = false)
          Feature(Icons.Outlined.AutoAwesome, WelcomeCopy.FEATURE4_TITLE, WelcomeCopy.FEATURE4_BODY, first = false)
        }
      }
      Column(Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 12.dp)) {
        // The first argument is the total dot count, 3. The highlighted dot comes from
        // Onboarding.dot for the Welcome step, so the step order is defined there and not here.
        ProgressDots(3, Onboarding.dot(OnboardingStep.Welcome), modifier = Modifier.padding(top = 4.dp))
        Text(
          WelcomeCopy.NOTE,
          color = colors.ink3,
          fontSize = 12.5.sp,
          textAlign = TextAlign.Center,
          style = MikaType.hint,
          modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 12.dp),
        )
        // UI tests can find the button by the tag "welcome-start". Changing the tag breaks any
        // test that looks it up.
        MikaButton(WelcomeCopy.START, onClick = onStart, modifier = Modifier.fillMaxWidth().testTag("welcome-start"))
      }
    }
  }
}

/** 一行卖点：图标 + 标题 / 说明。 */
@Composable
private fun Feature(icon: ImageVector, title: String, body: String, first: Boolean) {
  val c = MikaTheme.colors
  Column {
    // The divider sits inside the row's own Column, so each non-first row draws the separator
    // above itself.
    if (!first) Hairline(0.dp)
    Row(
      Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 13.dp),
      horizontalArrangement = Arrangement.spacedBy(14.dp),
      verticalAlignment = Alignment.Top,
    ) {
      IconTile(icon)
      // weight(1f) gives the text the width left after the icon tile and the 14dp gap. Long titles
      // and bodies therefore wrap instead of pushing past the card edge.
      Column(Modifier.weight(1f)) {
        Text(title, color = c.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, lineHeight = 21.sp)
        Text(body, color = c.ink2, style = MikaType.caption, modifier = Modifier.padding(top = 2.dp))
      }
    }
  }
}
