package cn.ka587.xingling;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.UUID;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeStoryWorld {
    private static final Handler UI = new Handler(Looper.getMainLooper());

    static final class Screen {
        final Activity a;
        final NativeApiClient api;
        final Palette p = new Palette();
        boolean busy;
        boolean closed;
        int stamp;
        int draftVersion;
        LinearLayout receiptActions;
        TextView typing;
        String storySession;
        String talkKey;
        String talkId;
        TurnRecovery activeTurn;
        String settingsPerson;
        HintRequest pendingHint;
        String offeredHint;
        final LinkedHashMap<String, DialogueAvatar> storyAvatars;

        // Circular avatar that scales its artwork to cover the bounds.
        private static final class CastThumbnail extends Drawable {

            final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
            final Path circle = new Path();
            Drawable art;
            boolean centered;
            CastThumbnail(Drawable image, int color) {
                art = image;
                fill.setColor(color);
            }

            CastThumbnail(Drawable image, int color, boolean centered) {
                art = image;
                this.centered = centered;
                fill.setColor(color);
            }

            void assign(Drawable image) {
                art = image;
                invalidateSelf();
            }

            @Override protected void onBoundsChange(Rect bounds) {
                circle.reset();
                // The radius is half the shorter side, so non-square bounds still get a circle.
                circle.addCircle(bounds.exactCenterX(), bounds.exactCenterY(),
                    Math.min(bounds.width(), bounds.height()) / 2f, Path.Direction.CW);
            }

            @Override public void draw(Canvas canvas) {
                Rect bounds = getBounds();
                int saved = canvas.save();
                canvas.clipPath(circle);
                canvas.drawRect(bounds, fill);
                if (art != null) {
                    // Intrinsic sizes are -1 for drawables without one; clamping to 1 avoids
                    // dividing by zero or a negative value.
                    int imageWidth = Math.max(1, art.getIntrinsicWidth());
                    int imageHeight = Math.max(1, art.getIntrinsicHeight());
                    // Cover scaling: the larger ratio fills both sides and crops the rest. A
                    // 100x100 circle with a 50x100 image gives scale max(2, 1) = 2, so the image
                    // is drawn at 100x200. Uncentered, its top aligns with the bounds and the
                    // bottom is clipped; centered, top is -50 relative to the bounds.
                    float scale = Math.max(bounds.width() / (float) imageWidth,
                        bounds.height() / (float) imageHeight);
                    float scaledWidth = imageWidth * scale;
                    int width = Math.round(scaledWidth);
                    int height = Math.round(imageHeight * scale);
                    int left = Math.round(bounds.exactCenterX() - scaledWidth / 2f);
                    int top = centered
                        ? Math.round(bounds.exactCenterY() - height / 2f)
                        : bounds.top;
                    art.setBounds(left, top, left + width, top + height);
                    art.draw(canvas);
                }
                canvas.restoreToCount(saved);
            }

            @Override public void setAlpha(int alpha) {
                fill.setAlpha(alpha);
                if (art != null) {
                    art.setAlpha(alpha);
                }
                invalidateSelf();
            }

            @Override public void setColorFilter(ColorFilter colorFilter) {
                if (art != null) {
                    art.setColorFilter(colorFilter);
                }
                invalidateSelf();
            }

            @Override public int getOpacity() {
                return PixelFormat.TRANSLUCENT;
            }
        }

        private static final class VoiceLine {
            final String persona;
            final String run;
            final int revision;
            final String command;
            final String speaker;

            VoiceLine(String persona, JSONObject run, JSONObject event, String speaker) {
                this.persona = persona;
                this.run = run.optString("id");
                // The event's revision wins; the run's revision is used only when the event has
                // none.
                revision = event.optInt("revision", run.optInt("revision"));
                command = event.optString("command_id");
                this.speaker = speaker;
            }
        }

        // Loads one avatar once and paints every view waiting for it; falls back to the next path when missing.
        private final class DialogueAvatar {
            final String path;
            final WeakHashMap<View, String[]> waiting = new WeakHashMap<>();
            Drawable.ConstantState picture;
            boolean ready;
            boolean requested;
            DialogueAvatar(String path) { this.path = path; }

            void bind(View view, String... fallbacks) {
                if (path.isEmpty()) return;
                if (ready) {
                    paint(view, fallbacks);
                    return;
                }
                // The map holds views weakly, so views discarded before the load finishes are not
                // kept alive.
                waiting.put(view, fallbacks);
                if (requested) return;
                requested = true;
                api.loadDrawable(path, drawable -> {
                    // ready is set even when the load fails. Later binds then go straight to
                    // paint(), and with no picture they move to the fallbacks.
                    ready = true;
                    // After the screen closes, nothing is painted, but the waiting views are still
                    // released.
                    if (!closed) {
                        // Only the constant state is kept, so each view gets its own drawable from
                        // newDrawable.
                        picture = drawable == null ? null : drawable.getConstantState();
                        waiting.forEach(this::paint);
                    }
                    waiting.clear();
                });
            }

            void paint(View view, String[] fallbacks) {
                if (view == null) return;
                if (picture != null) {
                    Drawable drawable = picture.newDrawable(a.getResources());
                    if (view instanceof ImageView) {
                        ImageView image = (ImageView) view;
                        image.setImageDrawable(drawable);
                        image.setVisibility(View.VISIBLE);
                        // The placeholder is hidden only when the image is untagged and its parent
                        // is a "story-avatar-" frame with exactly two children.
                        if (image.getParent() instanceof FrameLayout && image.getTag() == null) {
                            FrameLayout parent = (FrameLayout) image.getParent();
                            Object tag = parent.getTag();
                            if (tag instanceof String && ((String) tag).startsWith("story-avatar-")
                                && parent.getChildCount() == 2) {
                                // Hide the placeholder behind the loaded portrait.
                                parent.getChildAt(0).setVisibility(View.GONE);
                            }
                        }
                    } else if (view instanceof Button) {
                        Drawable[] marks = ((Button) view).getCompoundDrawables();
                        // Only the artwork inside the existing circle changes.
                        if (marks[1] instanceof CastThumbnail) {
                            ((CastThumbnail) marks[1]).assign(drawable);
                        }
                    }
                } else for (int i = 0; i < fallbacks.length; i++) {
                    String candidate = fallbacks[i];
                    if (!candidate.isEmpty() && !path.equals(candidate)) {
                        storyAvatars.computeIfAbsent(candidate, DialogueAvatar::new)
                            .bind(view, Arrays.copyOfRange(fallbacks, i + 1, fallbacks.length));
                        return;
                    }
                }
            }
        }

        // Follows one submitted story turn by polling until its reply is done, failed or unconfirmed.
        private final class TurnRecovery {
            final String session = api.worldbookSessionKey();
            final int id = stamp;
            final JSONObject state;
            final JSONObject run;
            final String persona, path, command;
            final Runnable ret;
            final ArrayList<TextView> partial = new ArrayList<>();
            final ArrayList<String> speakers = new ArrayList<>();
            String originalError = "";
            String lastVisibleSpeaker = "";
            TextView player;
            String line;
            boolean accepted;
            boolean scheduled;
            boolean querying;
            boolean submitting;
            boolean complete;
            long deadline;
            long missingUntil;

            TurnRecovery(String persona, Runnable ret, JSONObject state, JSONObject run,
                         String command, String line, boolean accepted) {
                this.persona = persona;
                this.ret = ret;
                this.state = state;
                this.run = run;
                this.line = line;
                this.accepted = accepted;
                this.command = command;
                path = chatPath(persona, "/turns/" + Uri.encode(run.optString("id"))
                    + "/" + Uri.encode(command)) + "&revision=" + run.optInt("revision");
            }

            /**
             * Every callback checks this first. Once the turn settles, is replaced as activeTurn,
             * or the screen stamp or session changes, late responses do nothing.
             */
            boolean live() {
                return !complete && activeTurn == this
                    && WorldbookWorkspaceUi.alive(Screen.this, id, session);
            }

            void begin() {
                if (!live()) return;
                receiptActions.removeAllViews();
                lockReply(true);
                error("");
                showPlayer(line);
                typing.setVisibility(View.VISIBLE);
                long started = SystemClock.elapsedRealtime();
                // Polling gives up as unconfirmed 150 s after begin(). Pressing the check button
                // calls begin() again, which restarts both windows.
                deadline = started + 150_000L;
                missingUntil = started + 6_500L;
                poll(275L);
            }

            void showPlayer(String text) {
                if (text.isEmpty()) return;
                line = text;
                if (player == null) player = appendPlayer(run, line);
            }

            void submitted(NativeApiClient.Response response) {
                if (!live()) return;
                submitting = false;
                if (response.isSuccessful()) {
                    if (updatePresence(response.data)) done(response.data);
                    return;
                }
                String code = response.data.optString("code");
                if ("story_presence_ended".equals(code)) {
                    close();
                } else if ("story_auto_progress".equals(code)) {
                    failed(response.message("请在故事里行动，满足条件后会自动推进。"), true);
                } else if (response.status == 0 || response.status == 408
                    || response.status == 409 || response.status >= 500) {
                    originalError = response.status == 0 ? "" : response.message("");
                    poll(300L);
                } else {
                    failed(response.message("消息未发送成功，可以重试。"), true);
                }
            }

            void poll(long delay) {
                // The scheduled and querying flags allow at most one pending timer or request per
                // turn. A poll asked for while one is outstanding is dropped, not queued.
                if (!live() || scheduled || querying) return;
                scheduled = true;
                UI.postDelayed(() -> {
                    scheduled = false;
                    if (!live()) return;
                    if (SystemClock.elapsedRealtime() >= deadline) {
                        unconfirmed();
                        return;
                    }
                    querying = true;
                    NativeNetworkLanes.getReply(api, path, response -> {
                        querying = false;
                        if (!live()) return;
                        if (!response.isSuccessful()) {
                            if (response.status == 401 || response.status == 403) {
                                unconfirmed();
                            } else poll(submitting ? 850L : 1_800L);
                            return;
                        }
                        switch (response.data.optString("state")) {
                            case "done": done(response.data); break;
                            case "pending":
                                accepted = true;
                                showPlayer(response.data.optString("user_text", line));
                                JSONArray preview = response.data.optJSONArray("preview");
                                if (preview != null) paint(preview, false);
                                poll(preview != null && preview.length() > 0 ? 425L : 600L);
                                break;
                            case "failed":
                                // A "failed" receipt seen while the submit call is still in
                                // flight, inside the 6.5 s grace window, may predate the submit
                                // landing, so polling continues.
                                if (submitting && SystemClock.elapsedRealtime() < missingUntil) {
                                    poll(600L);
                                } else failed(originalError.isEmpty()
                                    ? "本次回复未保存，未扣平台星灵币。可以重新发送。"
                                    : originalError, true);
                                break;
                            case "missing":
                                // "missing" is expected until the submit lands. Once a "pending"
                                // receipt has been seen (accepted), a later "missing" reports
                                // unconfirmed rather than failed, so the line is not offered for
                                // resending.
                                if (submitting || SystemClock.elapsedRealtime() < missingUntil) {
                                    poll(700L);
                                } else if (accepted) {
                                    unconfirmed();
                                } else {
                                    // Passing false keeps talkKey and talkId, unlike the other
                                    // failure paths.
                                    failed(originalError.isEmpty() ? "未确认送达。可重新发送同一条消息。" : originalError, false);
                                }
                                break;
                            default: unconfirmed();
                        }
                    });
                }, delay);
            }

            void paint(JSONArray source, boolean settled) {
                // Read before any bubble changes, so the view scrolls only if the user was already
                // at the end.
                boolean follow = atStoryTail();
                String activeSpeaker = "";
                int visible = 0;
                for (int index = 0; index < source.length(); index++) {
                    JSONObject part = source.optJSONObject(index);
                    if (part == null) continue;
                    activeSpeaker = storySpeaker(run, part);
                    String partSpeaker = part.optString("speaker", "narrator");
                    // partial and speakers are parallel lists indexed by visible part. If the
                    // speaker at a position differs, that bubble and everything after it are
                    // rebuilt.
                    if (visible < partial.size() && !partSpeaker.equals(speakers.get(visible))) {
                        dropAfter(visible);
                    }
                    if (visible >= partial.size()) {
                        TextView bubble = displayPart(run, part, activeSpeaker, true);
                        partial.add(bubble);
                        speakers.add(partSpeaker);
                        View container = lane(bubble);
                        if (!settled && container != null && canAnimate()) {
                            container.setAlpha(0.65f);
                            container.animate().alpha(1f).setDuration(140L).start();
                        }
                    }
                    String part_text = part.optString("text");
                    String thought = NativeChatBubbleAppearance.storyThought(part, activeSpeaker);
                    TextView bubble = partial.get(visible++);
                    String expected = part_text
                        + (thought.isEmpty() ? "" : (part_text.isEmpty() ? "" : "\n") + "内心 · " + thought);
                    // Text is rewritten only when it differs, so repeated previews of the same
                    // part do not reset the bubble.
                    if (!TextUtils.equals(bubble.getText(), expected)) {
                        setStoryText(bubble, part_text, thought);
                    }
                }
                // Only the final reply may shrink the list. Previews can be shorter than what is
                // already shown and leave extra bubbles in place.
                if (settled) dropAfter(visible);
                if (!activeSpeaker.isEmpty() && !activeSpeaker.equals(lastVisibleSpeaker)) {
                    lastVisibleSpeaker = activeSpeaker;
                    showSpeaker(persona, run, activeSpeaker);
                }
                if (follow) scrollToStoryTail();
            }

            void dropAfter(int keep) {
                // Removes from both lists together so they stay the same length.
                while (partial.size() > keep) {
                    int last = partial.size() - 1;
                    removeMessage(partial.remove(last));
                    speakers.remove(last);
                }
            }

            void settled() {
                // Clearing activeTurn makes live() false, so any poll already queued ends there.
                complete = true;
                activeTurn = null;
                typing.setVisibility(View.GONE);
                receiptActions.removeAllViews();
                put(run, "pending", false);
                run.remove("pending_command_id");
            }

            void done(JSONObject result) {
                showPlayer(result.optString("user_text", line));
                JSONArray parts = spokenParts(result);
                // Painted before settled() so the final parts replace the preview bubbles in
                // place.
                paint(parts, true);
                settled();
                talkKey = "";
                talkId = "";
                JSONObject envelope = json("command_id", command, "revision", run.optInt("revision"));
                for (int i = 0; i < parts.length(); i++) {
                    JSONObject part = parts.optJSONObject(i);
                    if (part != null) enqueueVoice(persona, run, envelope, part);
                }
                applyReplyState(persona, ret, run, result, id);
            }

            void failed(String message, boolean returned) {
                if (returned) {
                    talkKey = "";
                    talkId = "";
                }
                dropAfter(0);
                removeMessage(player);
                settled();
                lockReply(false);
                error(message);
                EditText input = editor();
                if (input != null && !line.isEmpty()) {
                    // An empty editor gets the unsent line back. A non-empty one is left alone and
                    // the line is shown as selectable text instead.
                    if (input.length() == 0) {
                        input.setText(line);
                        input.setSelection(input.length());
                    } else {
                        TextView recovery = text(a, "未送达：" + line, 14,
                            readable(p.text, p.bg), false);
                        recovery.setTextIsSelectable(true);
                        recovery.setBackgroundColor(p.bg);
                        padding(recovery, a, 12, 6, 12, 6);
                        receiptActions.addView(recovery, new LinearLayout.LayoutParams(-1, -2));
                    }
                }
            }

            void unconfirmed() {
                // complete stays false here, so live() holds and the check button can restart
                // polling.
                typing.setVisibility(View.GONE);
                error("回复状态暂未确认。可查询回复，不会重新提交消息。");
                // The tag prevents a second check button when unconfirmed() runs again.
                if (receiptActions.findViewWithTag("story-check-turn") == null) {
                    Button check = button(a, p, "查询回复", false, this::begin);
                    check.setTag("story-check-turn");
                    receiptActions.addView(check);
                }
            }
        }

        // Requests a reply hint and polls its receipt until a draft arrives or the deadline passes.
        private final class HintRequest {
            /**
             * The screen stamp and draft version at creation decide later whether the result may
             * still replace the editor text.
             */
            final int screen = stamp;
            final int edit = draftVersion;
            final String session = api.worldbookSessionKey();
            final EditText input;
            final String command = UUID.randomUUID().toString();
            final String receipt;
            final long deadline = SystemClock.elapsedRealtime() + 150_000L;

            HintRequest(JSONObject state, EditText target) {
                input = target;
                receipt = settingsPath(Screen.this, settingsPerson, "/hints/" + Uri.encode(state.optString("id"))
                    + "/" + command) + "&revision=" + state.optInt("revision");
            }

            boolean live() {
                return pendingHint == this
                    && WorldbookWorkspaceUi.alive(Screen.this, screen, session);
            }

            void start(JSONObject state) {
                JSONObject body = hintRequestBody(Screen.this, state);
                put(body, "command_id", command);
                put(body, "story_session_id", storySession);
                api.post(settingsPath(Screen.this, settingsPerson, "/hints"), body, response -> {
                    if (!live()) return;
                    if (response.isSuccessful()) received(response.data);
                    else if (response.status <= 0 || response.status == 408) poll();
                    else finish(response.message("未能生成提示，仍可手动输入。"));
                });
            }

            void received(JSONObject status) {
                String state = status.optString("state");
                String text = status.optString("draft").trim();
                if ("done".equals(state) && !text.isEmpty()) {
                    pendingHint = null;
                    // The draft is filled only if the user has not edited since the request, the
                    // field is empty, and input is allowed. Otherwise the hint is kept in
                    // offeredHint and the draft stays.
                    if (edit == draftVersion && input.length() == 0 && !busy && input.isEnabled()) {
                        applyHint(Screen.this, input, text);
                    } else {
                        offeredHint = text;
                        showSettingsNotice(Screen.this, "建议已生成，保留了你的草稿。");
                        refreshHint(Screen.this);
                    }
                } else if ("pending".equals(state) || "missing".equals(state)) poll();
                else finish("未能生成提示，可以重试或手动输入。");
            }

            void poll() {
                // The 150 s deadline is fixed when the request is created. Polls retry every 1.2 s
                // on no status or 5xx.
                if (SystemClock.elapsedRealtime() >= deadline) {
                    finish("未能确认提示结果，仍可手动输入。");
                    return;
                }
                uiHandler().postDelayed(() -> {
                    if (!live()) return;
                    api.get(receipt, response -> {
                        if (!live()) return;
                        if (response.isSuccessful()) received(response.data);
                        else if (response.status <= 0 || response.status >= 500) poll();
                        else finish(response.message("未能读取提示，请重试。"));
                    });
                }, 1_200L);
            }

            void finish(String message) {
                // A request that is no longer pendingHint must not clear a newer one.
                if (!live()) return;
                pendingHint = null;
                showSettingsNotice(Screen.this, message);
                refreshHint(Screen.this);
            }
        }
    }
}
