package cn.ka587.xingling;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONObject;

public final class NativePhonePages {

    static final class ChatProcess implements View.OnAttachStateChangeListener {
        final Context c;
        final NativeApiClient api;
        final WeakReference<Object> screen;
        final String persona;
        final String name;
        final View root;
        final LinearLayout messages;
        final NativePhoneProcessSessionArchive archive;
        final NativePhoneProcessSession session;
        /**
         * Insertion order follows session entries, so iteration matches display order.
         */
        final Map<String, Card> cards = new LinkedHashMap<>();
        final Map<String, JSONObject> receipts = new HashMap<>();
        boolean closed;
        boolean sendShots = true;
        boolean composerBusy;
        int generation;

        final Runnable tick = () -> poll();
        AlertDialog handoffPopup;
        LinearLayout taskComposer;
        final Map<String, JSONObject> handoffRequests = new LinkedHashMap<>();
        final Map<String, JSONObject> ongoingTasks = new LinkedHashMap<>();
        String composerTask = "";
        final Map<String, LinearLayout> handoffRows = new LinkedHashMap<>();
        final Set<String> handoffPrompted = new HashSet<>();

        void composerAction(boolean interject) {
            if (composerBusy) return;
            if (composerTask.isEmpty()) {
                chooseComposerTask();
                return;
            }
            String task = composerTask;
            // The generation is captured so that callbacks arriving after close(), which
            // increments it, do nothing.
            int current = generation;
            EditText input;
            try {
                // The input field is read reflectively from the screen object. If that fails, the
                // method returns before composerBusy is set, so nothing stays locked.
                input = (EditText) field(screen.get(), "input");
            } catch (Exception e) {
                return;
            }
            String draft = input.getText().toString();
            if (interject && draft.trim().isEmpty()) {
                input.requestFocus();
                Toast.makeText(c,
                        "\u8bf7\u5728\u4e0b\u65b9\u8f93\u5165\u6846\u586b\u5199\u8865\u5145\uff0c\u518d\u70b9\u53d1\u9001\u63d2\u8bdd",
                        Toast.LENGTH_LONG).show();
                return;
            }
            // The pause state is read before the request so that the tap toggles relative to what
            // the user saw. Paused resumes and running pauses.
            boolean paused = NativePhoneTaskInteraction.paused(c.getApplicationContext(), task);
            // composerBusy blocks repeated taps. Every exit path of the callback below clears it
            // again.
            composerBusy = true;
            mountTaskComposer();
            api.get("/api/plugins/phone/tasks/" + Uri.encode(task), response -> {
                if (!alive(current)) {
                    composerBusy = false;
                    return;
                }
                // Only act when the task still belongs to this persona and runs on this phone.
                if (response.isSuccessful() && task.equals(response.data.optString("task_id"))
                        && persona.equals(response.data.optString("persona_id"))
                        && isCurrentPhone(c, response.data.optString("device_id"))) {
                    if (interject) {
                        // steer may block, so it runs on a worker thread. The result is posted
                        // back to the UI thread through root.
                        new Thread(() -> {
                            String error;
                            try {
                                NativePhoneTaskInteraction.steer(c, task, draft, paused);
                                error = null;
                            } catch (IllegalStateException e) {
                                error = e.getMessage();
                            }
                            String failure = error;
                            root.post(() -> {
                                composerBusy = false;
                                if (!alive(current)) return;
                                if (failure == null) {
                                    // The draft is cleared only if the user has not edited it
                                    // while the request was in flight.
                                    if (draft.equals(input.getText().toString())) input.setText("");
                                    Toast.makeText(c,
                                            "\u63d2\u8bdd\u5df2\u9001\u5165\u540c\u4e00\u4efb\u52a1\uff0c\u4e0d\u65b0\u5efa\u4efb\u52a1\uff1b\u8bf7\u67e5\u770b\u5b9e\u9645\u8fdb\u5ea6",
                                            Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(c, failure, Toast.LENGTH_LONG).show();
                                }
                                mountTaskComposer();
                                // Removing any pending tick before posting a new one keeps a
                                // single poll scheduled.
                                root.removeCallbacks(tick);
                                root.post(tick);
                            });
                        }, "phone-task-interjection").start();
                        return;
                    }
                    composerBusy = false;
                    try {
                        if (paused) {
                            NativePhoneTaskInteraction.resume(c, task);
                            Toast.makeText(c, "\u5df2\u8bf7\u6c42\u7ee7\u7eed\u539f\u4efb\u52a1", Toast.LENGTH_SHORT).show();
                        } else {
                            NativePhoneTaskInteraction.pause(c, task);
                            Toast.makeText(c,
                                    "\u5df2\u8bf7\u6c42\u6682\u505c\u540e\u7eed\u64cd\u4f5c\uff1b\u6b63\u5728\u8fdb\u884c\u7684\u4e00\u6b65\u53ef\u80fd\u5148\u5b8c\u6210",
                                    Toast.LENGTH_LONG).show();
                        }
                    } catch (IllegalStateException e) {
                        Toast.makeText(c, e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    mountTaskComposer();
                    root.removeCallbacks(tick);
                    root.post(tick);
                    return;
                }
                composerBusy = false;
                Toast.makeText(c,
                        "\u4efb\u52a1\u6216\u6267\u884c\u624b\u673a\u5df2\u53d8\u5316\uff0c\u672a\u53d1\u9001\uff1b\u8349\u7a3f\u5df2\u4fdd\u7559",
                        Toast.LENGTH_LONG).show();
                mountTaskComposer();
            });
        }

        void mount() {
            if (closed) return;
            mountHandoffs();
            mountTaskComposer();
            List<NativePhoneProcessSession.Entry> entries = session.entries();
            Set<String> retained = new HashSet<>();
            for (NativePhoneProcessSession.Entry entry : entries) retained.add(entry.id);
            // Cards whose entries the session no longer holds lose their views and their map
            // slots.
            Iterator<Map.Entry<String, Card>> stale = cards.entrySet().iterator();
            while (stale.hasNext()) {
                Map.Entry<String, Card> item = stale.next();
                if (!retained.contains(item.getKey())) {
                    remove(item.getValue());
                    stale.remove();
                }
            }
            // When the session is hidden and screenshots are off, views are detached but the cards
            // stay in the map, so they can be reattached later.
            if (!session.visible() && !sendShots) {
                for (Card card : cards.values()) remove(card);
                return;
            }
            // While selecting() reports true, the layout is left untouched.
            if (selecting()) return;
            // Bottom position is sampled before any reordering. follow() is then asked to keep the
            // view pinned only if it was at the bottom and something actually moved.
            boolean bottom = atBottom();
            // Cards sharing an anchor are stacked after the previously placed card for it.
            Map<String, View> anchors = new HashMap<>();
            boolean mutated = false;
            for (NativePhoneProcessSession.Entry entry : entries) {
                // Recovered entries and the "__unplaced__" anchor are never placed in the list by
                // this loop.
                if (entry.recovered || entry.anchor.equals("__unplaced__")) continue;
                Card card = cards.get(entry.id);
                if (card == null) {
                    card = new Card(entry);
                    cards.put(entry.id, card);
                }
                // An empty anchor pins the card to the top. A non-empty anchor stays -1 until a
                // matching message is found. When several messages match, the last one wins
                // because the loop does not break.
                int wanted = entry.anchor.isEmpty() ? 0 : -1;
                View anchor = anchors.get(entry.anchor);
                if (anchor != null && anchor.getParent() == messages) wanted = messages.indexOfChild(anchor) + 1;
                else if (!entry.anchor.isEmpty()) {
                    for (int index = 0; index < messages.getChildCount(); index++) {
                        if (entry.anchor.equals(messageKey(messages.getChildAt(index)))) wanted = index + 1;
                    }
                }
                // No matching anchor message is present, so the card is detached. It is kept in
                // the map for later passes.
                if (wanted < 0) {
                    remove(card);
                    continue;
                }
                int current = messages.indexOfChild(card.row);
                if (current != wanted) {
                    // Removing a preceding card shifts the insertion point;
                    // compensate before reinserting.
                    if (current >= 0) {
                        messages.removeView(card.row);
                        if (current < wanted) wanted--;
                    }
                    messages.addView(card.row, Math.min(wanted, messages.getChildCount()));
                    mutated = true;
                }
                card.update();
                // Recording this card as the anchor's latest view places the next entry with the
                // same anchor right after it, keeping their session order.
                anchors.put(entry.anchor, card.row);
            }
            follow(bottom && mutated);
        }

        void close() {
            // close() is idempotent. The generation bump invalidates every in-flight callback that
            // captured the old value.
            if (closed) return;
            closed = true;
            generation++;
            root.removeCallbacks(tick);
            // The attach listener is removed first, so later detach events cannot re-enter this
            // object.
            root.removeOnAttachStateChangeListener(this);
            stopPreview();
            if (handoffPopup != null) handoffPopup.dismiss();
            for (LinearLayout row : handoffRows.values()) {
                if (row.getParent() == messages) messages.removeView(row);
            }
            handoffRows.clear();
            handoffRequests.clear();
            handoffPrompted.clear();
            ongoingTasks.clear();
            if (taskComposer != null && taskComposer.getParent() instanceof ViewGroup) {
                ((ViewGroup) taskComposer.getParent()).removeView(taskComposer);
            }
            session.close();
            for (Card card : cards.values()) remove(card);
            cards.clear();
            receipts.clear();
            // The archive is closed last, after the session and all views are released.
            archive.close();
        }

        final class Card {
            final NativePhoneProcessSession.Entry entry;
            final LinearLayout row;
            final LinearLayout bubble;
            final TextView role;
            final TextView title;
            final TextView fold, state, goal, preview, hint, open, manage;
            final LinearLayout shots;
            final LinearLayout details;
            long lastPreview;
            boolean previewBusy;
            int terminalPreviewReads = 0;
            String frameKey = "";
            String frameStatus = "";

            Card(NativePhoneProcessSession.Entry entry) {
                this.entry = entry;
                row = new LinearLayout(c);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.TOP);
                // The tag is prefixed with the entry id so the row can be recognized among the
                // message views.
                row.setTag("phone_process_card:" + entry.id);
                row.setContentDescription("\u672c\u5730\u6267\u884c\u8fc7\u7a0b\u5361\u7247");
                row.setPadding(dp(c, 2), dp(c, 7), dp(c, 8), dp(c, 7));
                ImageView avatar = new ImageView(c);
                avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The avatar is read reflectively from the screen. A missing screen or field
                // leaves the image empty without failing the card.
                try {
                    Object owner = screen.get();
                    Object value = owner == null ? null : field(owner, "personaAvatar");
                    if (value instanceof Bitmap) avatar.setImageBitmap((Bitmap) value);
                } catch (Exception ignored) {}
                LinearLayout.LayoutParams av = new LinearLayout.LayoutParams(dp(c, 36), dp(c, 36));
                av.setMargins(0, dp(c, 3), dp(c, 9), 0);
                row.addView(avatar, av);
                bubble = new LinearLayout(c);
                bubble.setOrientation(LinearLayout.VERTICAL);
                bubble.setPadding(dp(c, 4), dp(c, 4), dp(c, 4), dp(c, 6));
                row.addView(bubble, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                role = label(c, name + " \u00b7 \u6267\u884c\u8fc7\u7a0b", 12);
                bubble.addView(role);
                LinearLayout header = new LinearLayout(c);
                header.setGravity(Gravity.CENTER_VERTICAL);
                bubble.addView(header);
                title = label(c, "\u601d\u8003 / \u6267\u884c\u8fc7\u7a0b", 15);
                title.setTypeface(null, Typeface.BOLD);
                header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                fold = label(c, "\u25be", 22);
                fold.setGravity(Gravity.CENTER);
                // A 48dp minimum gives the fold arrow a usable touch target.
                fold.setMinWidth(dp(c, 48));
                fold.setMinHeight(dp(c, 48));
                header.addView(fold);
                // Header, title and arrow share one listener, so tapping anywhere on the header
                // row toggles folding.
                View.OnClickListener toggle = v -> {
                    session.toggle(entry.id);
                    update();
                };
                header.setOnClickListener(toggle);
                title.setOnClickListener(toggle);
                fold.setOnClickListener(toggle);
                state = label(c, "", 13);
                bubble.addView(state);
                details = new LinearLayout(c);
                details.setOrientation(LinearLayout.VERTICAL);
                bubble.addView(details);
                goal = label(c, "", 14);
                details.addView(goal);
                preview = label(c, "\u51c6\u5907\u8bfb\u53d6\u672c\u673a\u516c\u5f00\u6267\u884c\u6b65\u9aa4\u2026", 14);
                preview.setLineSpacing(dp(c, 3), 1.05f);
                details.addView(preview);
                hint = label(c,
                        "\u6b64\u5361\u7247\u4e0d\u5199\u5165\u666e\u901a\u804a\u5929\u8bb0\u5f55\u6216\u666e\u901a\u8bb0\u5fc6\uff1b\u4efb\u52a1\u7ed3\u675f\u540e\u53e6\u5b58\u624b\u673a\u64cd\u4f5c\u8bb0\u5fc6\u3002\u516c\u5f00\u8fc7\u7a0b\u957f\u671f\u4fdd\u5b58\u5728\u672c\u673a\uff0c\u91cd\u65b0\u8fdb\u5165\u9ed8\u8ba4\u6298\u53e0\u3002\u957f\u6309\u53ef\u5220\u9664\uff0c\u4e0d\u505c\u6b62\u4efb\u52a1\u6216\u6e05\u9664\u64cd\u4f5c\u8bb0\u5fc6\u3002",
                        12);
                details.addView(hint);
                open = label(c, "\u67e5\u770b\u5b8c\u6574\u8fc7\u7a0b  \u203a", 14);
                details.addView(open);
                open.setMinHeight(dp(c, 48));
                open.setOnClickListener(v -> {
                    // Taps are ignored while the session is hidden.
                    if (!session.visible()) return;
                    // Finished entries with saved text open a local page first. Anything else goes
                    // straight to the process view.
                    if (NativePhoneProcessSession.terminal(entry.status) && !entry.fullText.isEmpty()) {
                        Page page = new Page(c, api, persona, name,
                                "\u672c\u5730\u6267\u884c\u8fc7\u7a0b");
                        page.info("\u5df2\u4fdd\u5b58\u5728\u672c\u673a\u7684\u516c\u5f00\u6267\u884c\u6b65\u9aa4\uff0c\u4e0d\u5199\u5165\u666e\u901a\u804a\u5929\u6216\u8bb0\u5fc6\u3002");
                        TextView body = label(page.c, entry.fullText, 15);
                        body.setLineSpacing(dp(c, 3), 1.05f);
                        body.setTextIsSelectable(true);
                        page.body.addView(body);
                        page.row("\u67e5\u770b\u539f\u59cb\u8fc7\u7a0b\u4e0e\u622a\u56fe",
                                "\u539f\u59cb\u622a\u56fe\u53ef\u80fd\u6309\u8fd0\u884c\u8bb0\u5f55\u4fdd\u7559\u89c4\u5219\u6e05\u7406",
                                () -> openProcess(c, api, persona, entry.id));
                    } else {
                        openProcess(c, api, persona, entry.id);
                    }
                });
                manage = label(c, "\u4efb\u52a1\u8be6\u60c5 / \u505c\u6b62  \u203a", 14);
                details.addView(manage);
                manage.setMinHeight(dp(c, 48));
                manage.setOnClickListener(v -> new Page(c, api, persona, name,
                        "\u4efb\u52a1\u8be6\u60c5").task(entry.id));
                shots = new LinearLayout(c);
                shots.setOrientation(LinearLayout.VERTICAL);
                details.addView(shots);
                shots.setContentDescription("\u672c\u673a\u4efb\u52a1\u9996\u5f20\u4e0e\u672b\u5f20\u5df2\u8bb0\u5f55\u622a\u56fe");
                shots.setVisibility(View.GONE);
                installLongPress(row);
            }

            // Accepts only existing .jpg files inside the app's "runs" directory.
            File screenshotFile(String value) {
                try {
                    // Canonicalizing first resolves ".." segments and symbolic links, so the
                    // prefix test below sees the real location. The trailing separator keeps a
                    // sibling such as "runs2/a.jpg" from passing as inside "runs". Any failure,
                    // including a null or unreadable path, yields null.
                    File file = new File(value).getCanonicalFile();
                    File runs = new File(c.getFilesDir(), "runs").getCanonicalFile();
                    return file.isFile() && file.getName().endsWith(".jpg")
                            && file.getPath().startsWith(runs.getPath() + File.separator) ? file : null;
                } catch (Exception ignored) {
                    return null;
                }
            }

            void frame(String label, File screenshot) {
                TextView caption = label(c, label, 12);
                caption.setTextColor(color("MUTED", 0xff929aa8));
                shots.addView(caption);
                ImageView image = new ImageView(c);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                image.setAdjustViewBounds(true);
                image.setMaxHeight(dp(c, 220));
                image.setContentDescription(label + "\uff0c\u70b9\u51fb\u653e\u5927");
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, dp(c, 220));
                params.setMargins(0, dp(c, 4), 0, dp(c, 10));
                shots.addView(image, params);
                int current = generation;
                String expectedKey = frameKey;
                new Thread(() -> {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Decodes at a quarter of each dimension, one sixteenth of the pixels. A
                    // 1080x2400 screenshot becomes 270x600, which is enough for the 220dp
                    // thumbnail.
                    options.inSampleSize = 4;
                    Bitmap bitmap = BitmapFactory.decodeFile(screenshot.getPath(), options);
                    image.post(() -> {
                        // The decode runs off the main thread, so by now the chat may be closed,
                        // the card replaced, or the frame set rebuilt. In any of those cases the
                        // bitmap is recycled instead of shown.
                        if (!alive(current) || cards.get(entry.id) != this || !expectedKey.equals(frameKey)) {
                            if (bitmap != null) bitmap.recycle();
                            return;
                        }
                        image.setImageBitmap(bitmap);
                    });
                }, "phone-task-frame").start();
                image.setOnClickListener(v -> {
                    // The file is checked again on tap because it may have been cleaned up after
                    // the thumbnail was drawn. The full view decodes without sampling.
                    if (screenshotFile(screenshot.getPath()) == null) {
                        Toast.makeText(c, "\u539f\u59cb\u622a\u56fe\u5df2\u6e05\u7406", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Page page = new Page(c, api, persona, name, label);
                    page.info("\u4efb\u52a1\u4e2d\u5b9e\u9645\u8bb0\u5f55\u7684\u753b\u9762\uff0c\u672b\u5f20\u622a\u56fe\u4e0d\u7b49\u4e8e\u5df2\u6838\u9a8c\u6210\u529f\u3002\u4ec5\u4fdd\u5b58\u5728\u6267\u884c\u624b\u673a\u672c\u5730\uff0c\u4e0d\u81ea\u52a8\u4e0a\u4f20\u5c4f\u5e55\u9690\u79c1\u3002");
                    ImageView full = new ImageView(page.c);
                    full.setAdjustViewBounds(true);
                    full.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    page.body.addView(full, new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    new Thread(() -> {
                        Bitmap bitmap = BitmapFactory.decodeFile(screenshot.getPath());
                        full.post(() -> {
                            if (page.alive()) full.setImageBitmap(bitmap);
                            else if (bitmap != null) bitmap.recycle();
                        });
                    }, "phone-task-frame-view").start();
                });
                installLongPress(image);
            }

            void updateFrames(JSONObject artifacts) {
                // Frames are only built once the entry's status is terminal.
                if (!NativePhoneProcessSession.terminal(entry.status)) return;
                File first = screenshotFile(artifacts.optString("first_screenshot"));
                File last = screenshotFile(artifacts.optString("last_screenshot"));
                // The status is recorded even when the frames themselves are unchanged.
                frameStatus = entry.status;
                // The key joins both paths with a newline and uses empty strings for missing
                // files. An unchanged key skips rebuilding the thumbnails on every update.
                String key = (first == null ? "" : first.getPath()) + "\n"
                        + (last == null ? "" : last.getPath());
                if (key.equals(frameKey)) return;
                frameKey = key;
                shots.removeAllViews();
                if (first != null) frame("\u9996\u5f20\u6267\u884c\u622a\u56fe\uff08\u5df2\u8bb0\u5f55\uff09", first);
                // A last frame identical to the first is not shown twice. Only a one-image notice
                // is added in that case, and also when just the first exists. With neither file
                // present, the strip stays empty.
                if (last != null && (first == null || !last.equals(first))) {
                    frame("\u672b\u5f20\u6267\u884c\u622a\u56fe\uff08\u5df2\u8bb0\u5f55\uff09", last);
                } else if (first != null) {
                    TextView notice = label(c,
                            "\u6b64\u4efb\u52a1\u53ea\u8bb0\u5f55\u4e86\u4e00\u5f20\u753b\u9762\uff0c\u4e0d\u91cd\u590d\u53d1\u9001\u3002",
                            12);
                    notice.setTextColor(color("MUTED", 0xff929aa8));
                    shots.addView(notice);
                }
                renderVisibility();
            }
        }
    }
}
