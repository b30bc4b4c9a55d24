/*
 * Builds a settings screen for sticker groups: a header with a "新增" button above a scrolling list,
 * wrapped in a Screen that owns that list. Screen.load fetches the groups through NativeApiClient
 * and refills the list with one card per group, a retryable error row, or an empty-state message.
 * Tapping a card opens a dialog listing its emotion categories, from which a new category can be
 * posted; the header button posts a new group. Each successful create calls load again. create
 * itself never calls load, so nothing is fetched until the caller runs it.
 */
package cn.ka587.xingling;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeEmojiSettingsView {
    /**
     * Lets the header's back control leave the screen; create wires it through actions::close.
     */
    interface Actions { void close(); }

    /**
     * Holds the list container that load rebuilds; root is the whole layout built by create, which
     * the caller attaches.
     */
    static final class Screen {
        final View root;
        private final Context context;
        private final NativeApiClient api;
        private final LinearLayout list;

        Screen(Context context, View root, NativeApiClient api, LinearLayout list) {
            this.context = context;
            this.root = root;
            this.api = api;
            this.list = list;
        }

        /**
         * Clears the list and shows a loading row, then clears again in the callback, so the list
         * ends with exactly one outcome: an error row, an empty message or the group cards.
         */
        void load() {
            list.removeAllViews();
            list.addView(NativeUi.loading(context, "正在读取表情包…"));
            api.get(NativePayloadProtection.decryptString(""), response -> {
                list.removeAllViews();
                if (!response.isSuccessful()) {
                    final TextView error = NativeUi.text(context,
                        response.message("表情包读取失败") + "\n点此重试", 14, Color.rgb(255, 132, 158), false);
                    error.setGravity(Gravity.CENTER);
                    error.setPadding(20, 50, 20, 50);
                    // Tapping the error text calls load again, which clears the row and refetches.
                    NativeUi.clickable(error, this::load);
                    list.addView(error);
                    return;
                }
                // optJSONArray yields null when "groups" is absent or not an array; the next check
                // treats that like an empty array.
                final JSONArray groups = response.data.optJSONArray("groups");
                if (groups == null || groups.length() == 0) {
                    list.addView(NativeUi.loading(context, "暂无表情包，点击右上角新增分组"));
                    return;
                }
                for (int index = 0; index < groups.length(); index++) {
                    final JSONObject group = groups.optJSONObject(index);
                    // Entries that are not JSON objects are skipped instead of aborting the whole
                    // list.
                    if (group != null) {
                        list.addView(groupRow(group));
                    }
                }
            });
        }

        /**
         * Shows a dialog with one single-line field; blank or whitespace-only names close it
         * without sending anything.
         */
        void addGroup() {
            final EditText input = input("分组名称");
            new AlertDialog.Builder(context)
                .setTitle("新增表情包分组")
                .setView(input)
                .setNegativeButton("取消", null)
                .setPositiveButton("创建", (dialog, which) -> {
                    final String name = input.getText().toString().trim();
                    if (name.isEmpty()) {
                        return;
                    }
                    final JSONObject body = new JSONObject();
                    // JSONObject.put declares JSONException, so the try is needed to compile; here
                    // the key is a constant and the value a non-null trimmed string.
                    try {
                        body.put("name", name);
                    } catch (Exception ignored) {}
                    api.post(NativePayloadProtection.decryptString(""), body, response -> {
                        Toast.makeText(context,
                            response.isSuccessful() ? "已创建" : response.message("创建失败"),
                            Toast.LENGTH_SHORT).show();
                        // Only success triggers load, which rebuilds every row so the new group
                        // shows with the counts the server returns.
                        if (response.isSuccessful()) {
                            load();
                        }
                    });
                })
                .show();
        }

        /**
         * Builds one card from a group object. For
         * {"name":"猫","emotions":[{},{}],"total_images":7} the subtitle reads "2 个情绪分类 · 7 张图片"; a
         * missing name shows "未命名分组" and missing emotions count as 0.
         */
        private View groupRow(JSONObject group) {
            final String name = group.optString("name", "未命名分组");
            final JSONArray emotions = group.optJSONArray("emotions");
            final int emotionCount = emotions == null ? 0 : emotions.length();
            final LinearLayout row = NativeUi.card(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(NativeUi.dp(context, 16), NativeUi.dp(context, 14), NativeUi.dp(context, 14),
                NativeUi.dp(context, 14));
            final TextView icon = NativeUi.text(context, "表", 16, Color.WHITE, true);
            icon.setGravity(Gravity.CENTER);
            // Icon text and background colours switch on NativeUi.LIGHT so the badge stays
            // readable in both themes.
            icon.setTextColor(NativeUi.LIGHT ? NativeUi.TEXT : Color.WHITE);
            icon.setBackground(NativeUi.round(
                NativeUi.LIGHT ? NativeUi.PANEL_STRONG : Color.rgb(119, 55, 113), NativeUi.dp(context, 8), 0, 0));
            row.addView(icon, new LinearLayout.LayoutParams(NativeUi.dp(context, 42), NativeUi.dp(context, 42)));
            final LinearLayout copy = new LinearLayout(context);
            copy.setOrientation(LinearLayout.VERTICAL);
            copy.setPadding(NativeUi.dp(context, 12), 0, 0, 0);
            copy.addView(NativeUi.text(context, name, 16, NativeUi.TEXT, true));
            copy.addView(NativeUi.text(context,
                emotionCount + " 个情绪分类 · " + group.optInt("total_images", 0) + " 张图片",
                12, NativeUi.MUTED, false));
            // Zero width with weight 1 lets the text column take the leftover space, keeping the
            // chevron at the right edge.
            row.addView(copy, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            row.addView(NativeUi.text(context, "›", 24, NativeUi.MUTED, false));
            // The click captures this response's name and emotions array, so the dialog shows that
            // snapshot until load rebuilds the row.
            NativeUi.clickable(row, () -> showGroup(name, emotions));
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = NativeUi.dp(context, 8);
            row.setLayoutParams(params);
            return row;
        }

        /**
         * Turns each emotion object into a line "name · count 张", e.g.
         * {"name":"开心","image_count":3} gives "开心 · 3 张"; trim drops the last newline. A null or
         * empty array shows "暂无情绪分类".
         */
        private void showGroup(String groupName, JSONArray emotions) {
            final StringBuilder detail = new StringBuilder();
            if (emotions != null) {
                for (int index = 0; index < emotions.length(); index++) {
                    final JSONObject emotion = emotions.optJSONObject(index);
                    if (emotion != null) {
                        detail.append(emotion.optString("name", "分类"))
                            .append(" · ")
                            .append(emotion.optInt("image_count", 0))
                            .append(" 张\n");
                    }
                }
            }
            new AlertDialog.Builder(context)
                .setTitle(groupName)
                .setMessage(detail.length() == 0 ? "暂无情绪分类" : detail.toString().trim())
                .setNegativeButton("关闭", null)
                .setPositiveButton("新增分类", (dialog, which) -> addEmotion(groupName))
                .show();
        }

        private void addEmotion(String groupName) {
            final EditText input = input("情绪分类名称");
            new AlertDialog.Builder(context)
                .setTitle("新增情绪分类")
                .setView(input)
                .setNegativeButton("取消", null)
                .setPositiveButton("创建", (dialog, which) -> {
                    final String name = input.getText().toString().trim();
                    if (name.isEmpty()) {
                        return;
                    }
                    final JSONObject body = new JSONObject();
                    try {
                        body.put("name", name);
                    } catch (Exception ignored) {}
                    // Uri.encode percent-encodes the group name, including spaces, slashes and
                    // non-ASCII text, so it stays one path segment before "/emotions"; "a b"
                    // becomes "a%20b".
                    api.post(new StringBuilder(NativePayloadProtection
                            .decryptString(""))
                            .append(Uri.encode(groupName)).append("/emotions").toString(), body, response -> {
                        Toast.makeText(context,
                            response.isSuccessful() ? "已创建" : response.message("创建失败"),
                            Toast.LENGTH_SHORT).show();
                        if (response.isSuccessful()) {
                            load();
                        }
                    });
                })
                .show();
        }

        /**
         * Single-line input keeps Enter from inserting newlines into the name that is sent.
         */
        private EditText input(String hint) {
            final EditText view = new EditText(context);
            view.setHint(hint);
            view.setSingleLine(true);
            view.setPadding(NativeUi.dp(context, 18), NativeUi.dp(context, 8), NativeUi.dp(context, 18),
                NativeUi.dp(context, 8));
            return view;
        }
    }

    private NativeEmojiSettingsView() {}

    /**
     * Assembles the layout and returns a Screen over the list.
     */
    static Screen create(Context context, NativeApiClient api, Actions actions) {
        final LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackground(NativeUi.screenBackground(context));
        final LinearLayout header = NativeUi.detailHeader(context, "表情包", actions::close);
        final TextView add = NativeUi.button(context, "新增", 62);
        header.addView(add, new LinearLayout.LayoutParams(NativeUi.dp(context, 68), NativeUi.dp(context, 40)));
        root.addView(header);
        final ScrollView scroll = new ScrollView(context);
        final LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(NativeUi.dp(context, 16), NativeUi.dp(context, 8), NativeUi.dp(context, 16),
            NativeUi.dp(context, 24));
        scroll.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 makes the scroll view fill all space below the header.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        final Screen screen = new Screen(context, root, api, list);
        // The add button is wired only after the Screen exists, because its handler calls that
        // Screen's addGroup.
        NativeUi.clickable(add, screen::addGroup);
        return screen;
    }
}
