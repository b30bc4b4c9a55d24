package com.pelberio.mika.bridge

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.launch
import org.json.JSONObject

fun phonePersonaChatAvatarValue(
    avatar: MutableState<Drawable?>,
): Drawable? =
    avatar.value

fun phonePersonaChatSetAvatarValue(
    avatar: MutableState<Drawable?>,
    drawable: Drawable?,
) {
    avatar.value = drawable
}

fun phonePersonaChatUserAvatarValue(
    userAvatar: MutableState<Drawable?>,
): Drawable? =
    userAvatar.value

fun phonePersonaChatSetUserAvatarValue(
    userAvatar: MutableState<Drawable?>,
    drawable: Drawable?,
) {
    userAvatar.value = drawable
}

private fun phonePersonaChatSendConfirm(
    scope: kotlinx.coroutines.CoroutineScope,
    context: Context,
    role: String,
    generation: Long,
    device: String,
    serverRows: MutableState<List<OverlayLocalRow>>,
    localRows: MutableState<List<OverlayLocalRow>>,
    draft: MutableState<String>,
    fatal: MutableState<Boolean>,
    pending: MutableState<JSONObject?>,
    status: MutableState<String>,
    refreshIssued: MutableLongState,
    request: suspend (String, String, JSONObject) -> JSONObject?,
    refreshApplied: MutableLongState,
    list: LazyListState,
    onSent: () -> Unit,
) {
    // Ignore the confirmation if the chat session has changed since it was shown.
    if (!phonePersonaChatCurrent(context, role, generation, device)) return
    // Clear the fatal flag before the new attempt starts, so an error from an earlier send does
    // not stay on screen while this one runs.
    phonePersonaChatSetFatal(fatal, false)
    // The send runs in a coroutine, so this handler returns at once and the generation check above
    // is the only one done before launching.
    scope.launch {
        sendPersonaMessage(
            onSent, context, role, generation, device, fatal,
            serverRows, localRows, draft, pending, status, refreshIssued,
            request, refreshApplied, list,
        )
    }
}

private fun phonePersonaChatDismissPending(
    localRows: MutableState<List<OverlayLocalRow>>,
    pending: MutableState<JSONObject?>,
    draft: MutableState<String>,
    sendNotice: MutableState<String>,
    onSent: () -> Unit,
) {
    // The local row added for the pending request is found by matching its id to the pending
    // object's request_id, so only that row is dropped.
    val requestId = phonePersonaChatPending(pending)?.optString("request_id")
    phonePersonaChatSetLocalRows(
        localRows,
        phonePersonaChatLocalRows(localRows).filterNot { it.id == requestId },
    )
    phonePersonaChatSetPending(pending, null)
    phonePersonaChatSetDraft(draft, "")
    phonePersonaChatSetSendNotice(sendNotice, "已结束核对，没有重发消息")
    // onSent runs even though nothing was resent, so the caller gets the same end-of-send signal
    // as after a real send.
    onSent()
}

@Composable
private fun PersonaMessageAvatar(
    photo: Drawable?,
    label: String,
    background: Color,
    ink: Color,
    tag: String,
) {
    Surface(
        modifier = Modifier
            .size(30.dp)
            .testTag(tag),
        shape = CircleShape,
        color = background,
    ) {
        if (photo != null) {
            // factory builds the ImageView once. update runs again when photo or label change and
            // replaces the image and description.
            AndroidView(
                factory = { viewContext ->
                    ImageView(viewContext).apply {
                        scaleType = ImageView.ScaleType.CENTER_CROP
                    }
                },
                update = { imageView ->
                    // Use a separate drawable instance so the view doesn't share mutable state with the source.
                    val drawable = photo.constantState?.newDrawable()?.mutate() ?: photo
                    imageView.setImageDrawable(drawable)
                    imageView.contentDescription = "${label}的头像"
                },
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .semantics {
                        contentDescription = "${label}的头像"
                    },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = label.take(1),
                    color = ink,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}
