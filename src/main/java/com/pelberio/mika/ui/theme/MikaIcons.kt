package com.pelberio.mika.ui.theme

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.automirrored.outlined.Notes
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Alarm
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.BugReport
import androidx.compose.material.icons.outlined.Build
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Code
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.DarkMode
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.DeleteSweep
import androidx.compose.material.icons.outlined.DesktopWindows
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Flare
import androidx.compose.material.icons.outlined.FormatQuote
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.material.icons.outlined.LightMode
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.PanTool
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material.icons.outlined.PriorityHigh
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.ReportProblem
import androidx.compose.material.icons.outlined.Route
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.SelectAll
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material.icons.outlined.Terminal
import androidx.compose.material.icons.outlined.TrackChanges
import androidx.compose.material.icons.outlined.Usb
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material.icons.outlined.VolumeOff
import androidx.compose.material.icons.outlined.Wifi
import androidx.compose.ui.graphics.vector.ImageVector

/** The icons the Mika screens name, all from the outlined Material set. */
object MikaIcons {
    val alarm: ImageVector get() = Icons.Outlined.Alarm
    val back: ImageVector get() = Icons.AutoMirrored.Outlined.ArrowBack
    val bell: ImageVector get() = Icons.Outlined.Notifications
    val bug: ImageVector get() = Icons.Outlined.BugReport
    val changelog: ImageVector get() = Icons.Outlined.History
    val chats: ImageVector get() = Icons.AutoMirrored.Outlined.Chat
    val check: ImageVector get() = Icons.Outlined.Check
    val chevron: ImageVector get() = Icons.Outlined.ChevronRight
    val chevronDown: ImageVector get() = Icons.Outlined.KeyboardArrowDown
    val chevronUp: ImageVector get() = Icons.Outlined.KeyboardArrowUp
    val clock: ImageVector get() = Icons.Outlined.Schedule
    val close: ImageVector get() = Icons.Outlined.Close
    val code: ImageVector get() = Icons.Outlined.Code
    val copy: ImageVector get() = Icons.Outlined.ContentCopy
    val deleteSweep: ImageVector get() = Icons.Outlined.DeleteSweep
    val desktop: ImageVector get() = Icons.Outlined.DesktopWindows
    val edit: ImageVector get() = Icons.Outlined.Edit
    val exclaim: ImageVector get() = Icons.Outlined.PriorityHigh
    val external: ImageVector get() = Icons.AutoMirrored.Outlined.OpenInNew
    val eyeOff: ImageVector get() = Icons.Outlined.VisibilityOff
    val forward: ImageVector get() = Icons.AutoMirrored.Outlined.ArrowForward
    val globe: ImageVector get() = Icons.Outlined.Public
    val hand: ImageVector get() = Icons.Outlined.PanTool
    val heart: ImageVector get() = Icons.Outlined.FavoriteBorder
    val home: ImageVector get() = Icons.Outlined.Home
    val image: ImageVector get() = Icons.Outlined.Image
    val info: ImageVector get() = Icons.Outlined.Info
    val issue: ImageVector get() = Icons.Outlined.ReportProblem
    val key: ImageVector get() = Icons.Outlined.Key
    val link: ImageVector get() = Icons.Outlined.Link
    val lock: ImageVector get() = Icons.Outlined.Lock
    val message: ImageVector get() = Icons.Outlined.Forum
    val moon: ImageVector get() = Icons.Outlined.DarkMode
    val more: ImageVector get() = Icons.Outlined.MoreHoriz
    val mic: ImageVector get() = Icons.Outlined.Mic
    val mute: ImageVector get() = Icons.Outlined.VolumeOff
    val phone: ImageVector get() = Icons.Outlined.PhoneAndroid
    val pin: ImageVector get() = Icons.Outlined.PushPin
    val plus: ImageVector get() = Icons.Outlined.Add
    val quote: ImageVector get() = Icons.Outlined.FormatQuote
    val refresh: ImageVector get() = Icons.Outlined.Refresh
    val route: ImageVector get() = Icons.Outlined.Route
    val screens: ImageVector get() = Icons.Outlined.Layers
    val search: ImageVector get() = Icons.Outlined.Search
    val selectText: ImageVector get() = Icons.Outlined.SelectAll
    val settings: ImageVector get() = Icons.Outlined.Settings
    val share: ImageVector get() = Icons.Outlined.Share
    val shield: ImageVector get() = Icons.Outlined.Shield
    val spark: ImageVector get() = Icons.Outlined.Flare
    val sparkle: ImageVector get() = Icons.Outlined.AutoAwesome
    val star: ImageVector get() = Icons.Outlined.StarBorder
    val stop: ImageVector get() = Icons.Outlined.Stop
    val sun: ImageVector get() = Icons.Outlined.LightMode
    val target: ImageVector get() = Icons.Outlined.TrackChanges
    val terminal: ImageVector get() = Icons.Outlined.Terminal
    val trash: ImageVector get() = Icons.Outlined.Delete
    val up: ImageVector get() = Icons.Outlined.ArrowUpward
    val usb: ImageVector get() = Icons.Outlined.Usb
    val wifi: ImageVector get() = Icons.Outlined.Wifi
    val wrench: ImageVector get() = Icons.Outlined.Build

    // Capitalised names some callers use for the same icons.
    val Book: ImageVector get() = Icons.AutoMirrored.Outlined.MenuBook
    @get:JvmName("capitalisedBug") val Bug: ImageVector get() = bug
    @get:JvmName("capitalisedClose") val Close: ImageVector get() = close
    @get:JvmName("capitalisedCode") val Code: ImageVector get() = code
    @get:JvmName("capitalisedEdit") val Edit: ImageVector get() = edit
    val Lines: ImageVector get() = Icons.AutoMirrored.Outlined.Notes
    @get:JvmName("capitalisedLink") val Link: ImageVector get() = link
    @get:JvmName("capitalisedPlus") val Plus: ImageVector get() = plus
    @get:JvmName("capitalisedRefresh") val Refresh: ImageVector get() = refresh
}
