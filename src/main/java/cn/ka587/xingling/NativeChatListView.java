package cn.ka587.xingling;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The chat tab: the assistant entry, then every conversation the account can read, newest first
 * as the server lists them, with the last message and an unread badge. A row opens its chat.
 */
final class NativeChatListView {
    static final String LIST_PATH = "/api/conversations";

    interface Actions {
        void openChat(String chatId, String title);
        void openContacts();
    }

    static final class Screen {
        final LinearLayout root;
        private final Context context;
        final NativeApiClient api;
        private final Actions actions;
        private final LinearLayout rows;
        private JSONArray conversations;
        private boolean loading;
        private int generation;

        Screen(Context context, LinearLayout root, NativeApiClient api, Actions actions, LinearLayout rows) {
            this.context = context;
            this.root = root;
            this.api = api;
            this.actions = actions;
            this.rows = rows;
        }

        void onShown() {
            NativeMainConversation.onChatListShown(root);
            load();
        }

        void load() {
            if (loading) return;
            loading = true;
            int request = ++generation;
            // The account's snapshot (NativeDirectoryCache) shows at once; the server's list replaces it.
            JSONArray cached = conversations == null ? NativeDirectoryCache.conversations(context) : null;
            if (cached != null && cached.length() > 0) {
                conversations = cached;
                render();
            } else if (conversations == null) {
                rows.removeAllViews();
                rows.addView(note("正在读取聊天…"));
            }
            api.get(LIST_PATH, response -> {
                if (request != generation) return;
                loading = false;
                JSONArray list = response.isSuccessful() ? response.data.optJSONArray("conversations") : null;
                if (list == null) {
                    if (conversations != null) return;
                    rows.removeAllViews();
                    TextView retry = note(response.message("聊天列表读取失败") + "，点击重试");
                    NativeUi.clickable(retry, this::load);
                    rows.addView(retry);
                    return;
                }
                conversations = list;
                NativeDirectoryCache.saveConversations(context, list);
                render();
            });
        }

        /** Sets the unread count of one conversation, as a read receipt reports it. */
        void setUnread(String personaId, int unread) {
            if (conversations == null || personaId == null) return;
            boolean changed = false;
            for (int index = 0; index < conversations.length(); index++) {
                JSONObject item = conversations.optJSONObject(index);
                if (item != null && personaId.equals(item.optString("persona_id"))
                        && item.optInt("unread", 0) != unread) {
                    try {
                        item.put("unread", Math.max(0, unread));
                        changed = true;
                    } catch (Exception ignored) {
                    }
                }
            }
            if (changed) render();
        }

        private void render() {
            rows.removeAllViews();
            int shown = 0;
            for (int index = 0; index < conversations.length(); index++) {
                JSONObject item = conversations.optJSONObject(index);
                if (item == null || item.optString("persona_id", "").trim().isEmpty()) continue;
                rows.addView(row(item));
                shown++;
            }
            if (shown == 0) {
                TextView empty = note("还没有聊天，去通讯录找个角色聊聊吧");
                NativeUi.clickable(empty, actions::openContacts);
                rows.addView(empty);
            }
        }

        private View row(JSONObject item) {
            String id = item.optString("persona_id").trim();
            String name = item.optString("persona_name", "").trim();
            if (name.isEmpty()) name = "角色";
            String title = name;
            LinearLayout row = personaRow(context, api, title, item.optString("persona_avatar", item.optString("avatar", "")).trim(), 64, 46);
            LinearLayout text = new LinearLayout(context);
            text.setOrientation(LinearLayout.VERTICAL);
            text.setPadding(NativeUi.dp(context, 12), 0, NativeUi.dp(context, 8), 0);
            TextView nameView = NativeUi.text(context, title, 15, NativeUi.TEXT, true);
            nameView.setSingleLine(true);
            nameView.setEllipsize(TextUtils.TruncateAt.END);
            text.addView(nameView);
            JSONObject last = item.optJSONObject("last_message");
            String preview = last == null ? "" : NativeMessageUtils.messageText(last).trim();
            if (!preview.isEmpty()) {
                TextView previewView = NativeUi.text(context, preview, 12, NativeUi.MUTED, false);
                previewView.setSingleLine(true);
                previewView.setEllipsize(TextUtils.TruncateAt.END);
                text.addView(previewView);
            }
            row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            int unread = item.optInt("unread", 0);
            if (unread > 0) {
                TextView badge = NativeChatListUnread.badge(context, unread);
                row.addView(badge, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, NativeUi.dp(context, 20)));
            }
            row.setContentDescription("和" + title + "聊天" + (unread > 0 ? "，" + unread + " 条未读" : ""));
            NativeUi.clickable(row, () -> actions.openChat(id, title));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = NativeUi.dp(context, 4);
            row.setLayoutParams(params);
            return row;
        }

        private TextView note(String message) {
            TextView view = NativeUi.text(context, message, 14, NativeUi.MUTED, false);
            view.setPadding(NativeUi.dp(context, 8), NativeUi.dp(context, 12), NativeUi.dp(context, 8), NativeUi.dp(context, 12));
            return view;
        }
    }

    private NativeChatListView() {
    }

    /** A persona row of the chat and contacts tabs: padded ripple row with the round avatar (its initial until the image loads). */
    static LinearLayout personaRow(Context context, NativeApiClient api, String title, String avatarPath, int height, int avatarSize) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(NativeUi.dp(context, height));
        row.setPadding(NativeUi.dp(context, 10), NativeUi.dp(context, 8), NativeUi.dp(context, 10), NativeUi.dp(context, 8));
        row.setBackground(NativeUi.ripple(context, Color.TRANSPARENT, 8));
        ImageView avatar = new ImageView(context);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatar.setImageDrawable(NativeUi.circlePlaceholder(context, title.substring(0, 1), NativeUi.CYAN));
        avatar.setClipToOutline(true);
        row.addView(avatar, new LinearLayout.LayoutParams(NativeUi.dp(context, avatarSize), NativeUi.dp(context, avatarSize)));
        if (!avatarPath.isEmpty()) {
            api.loadBitmap(avatarPath, bitmap -> {
                if (bitmap != null) avatar.setImageBitmap(bitmap);
            });
        }
        return row;
    }

    static Screen create(Activity activity, NativeApiClient api, Actions actions) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackground(NativeUi.screenBackground(activity));
        root.setPadding(0, 0, 0, NativeUi.dp(activity, 84));

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(NativeUi.dp(activity, 16), NativeUi.dp(activity, 16), NativeUi.dp(activity, 12), NativeUi.dp(activity, 8));
        TextView title = NativeUi.text(activity, "聊天", 22, NativeUi.TEXT, true);
        title.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(title, new LinearLayout.LayoutParams(0, NativeUi.dp(activity, 48), 1f));
        TextView contacts = NativeUi.button(activity, "通讯录", 76);
        NativeUi.clickable(contacts, actions::openContacts);
        header.addView(contacts, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, NativeUi.dp(activity, 40)));
        root.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(NativeUi.dp(activity, 12), 0, NativeUi.dp(activity, 12), NativeUi.dp(activity, 12));
        scroll.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        NativeMainConversation.mount(list, api);
        LinearLayout rows = new LinearLayout(activity);
        rows.setOrientation(LinearLayout.VERTICAL);
        list.addView(rows, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Screen screen = new Screen(activity, root, api, actions, rows);
        NativeChatListUnread.register(screen);
        return screen;
    }
}
