package cn.ka587.xingling;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The contacts tab. It builds the plain page (header with the create button, a search row and the
 * role list in a ScrollView); NativeContactsTabs then replaces the header with the role, world-book
 * and friend tabs. Without the tabs the plain page lists the personas itself.
 */
final class NativeContactsView {
    private static final String PERSONAS = "/api/personas";

    interface Actions {
        void openChat(String chatId, String title);
        void openPersonaEditor();
    }

    static final class Screen {
        final LinearLayout root;
        private final Context context;
        private final NativeApiClient api;
        private final Actions actions;
        private final LinearLayout roles;
        private final EditText search;
        private JSONArray personas;
        /** True when NativeContactsTabs kept the plain page, which then lists the personas itself. */
        private boolean plain;
        private boolean loading;
        /** The snapshot is read once a screen: after that the role pages or the server's list hold the directory. */
        private boolean cacheShown;
        private int generation;

        Screen(Context context, LinearLayout root, NativeApiClient api, Actions actions, LinearLayout roles, EditText search) {
            this.context = context; this.root = root; this.api = api; this.actions = actions;
            this.roles = roles; this.search = search;
        }

        void load() {
            showCached();
            // With tabs, the role pages fetch and page the directory themselves.
            if (NativeContactsTabs.refreshRoles(root, this, true)) return;
            if (loading) return;
            loading = true;
            int request = ++generation;
            if (personas == null) {
                roles.removeAllViews();
                roles.addView(note("正在加载角色…"));
            }
            api.get(PERSONAS, response -> {
                if (request != generation) return;
                loading = false;
                JSONArray list = response.isSuccessful() && response.data != null
                        ? response.data.optJSONArray("personas") : null;
                if (list == null) {
                    if (personas != null) return;
                    roles.removeAllViews();
                    TextView retry = note(response.message("角色读取失败") + "，点击重试");
                    NativeUi.clickable(retry, this::load);
                    roles.addView(retry);
                    return;
                }
                personas = list;
                NativeDirectoryCache.savePersonas(context, list);
                renderPlain();
            });
        }

        /** The account's snapshot (NativeDirectoryCache) shows at once, in the tabs' role pages or the plain page; the server's list replaces it. */
        private void showCached() {
            if (personas != null || cacheShown) return;
            cacheShown = true;
            JSONArray cached = NativeDirectoryCache.personas(context);
            if (cached.length() == 0 || NativeContactsTabs.renderRoles(root, this, cached)) return;
            personas = cached;
            renderPlain();
        }

        void onShown() {
            NativeContactsTabs.onShown(root);
            if (!plain) showCached();
            if (!NativeContactsTabs.refreshRoles(root, this, false) && personas == null) load();
            NativeMainConversation.onContactsShown(root);
        }

        /** Takes over the tab, queries and page of the screen this one replaces after a theme change. */
        void restoreTheme(Screen old) {
            if (NativeContactsTabs.restoreTheme(root, old.root, this)) return;
            if (!plain) {
                load();
                return;
            }
            personas = old.personas;
            search.setText(old.search.getText());
            if (personas == null) load();
        }

        boolean isDefaultPersona(JSONObject persona) {
            return persona.optString("id").startsWith("commercial_default_")
                    || persona.optInt("commercial_default_slot", 0) > 0
                    || persona.optBoolean("is_default", false);
        }

        boolean isMarketplacePersona(JSONObject persona) {
            return "marketplace_added".equals(persona.optString("contact_origin"));
        }

        View personaRow(JSONObject persona) {
            String id = persona.optString("id");
            String name = persona.optString("name", "").trim();
            if (name.isEmpty()) name = "角色";
            String title = name;
            LinearLayout row = NativeChatListView.personaRow(context, api, title, persona.optString("avatar", "").trim(), 60, 44);
            LinearLayout text = new LinearLayout(context);
            text.setOrientation(LinearLayout.VERTICAL);
            text.setPadding(NativeUi.dp(context, 12), 0, 0, 0);
            TextView nameView = NativeUi.text(context, title, 15, NativeUi.TEXT, true);
            nameView.setSingleLine(true);
            nameView.setEllipsize(TextUtils.TruncateAt.END);
            text.addView(nameView);
            String summary = persona.optString("description", persona.optString("summary", "")).trim();
            if (!summary.isEmpty()) {
                TextView summaryView = NativeUi.text(context, summary, 12, NativeUi.MUTED, false);
                summaryView.setMaxLines(1);
                summaryView.setEllipsize(TextUtils.TruncateAt.END);
                text.addView(summaryView);
            }
            row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            row.setContentDescription("和" + title + "聊天");
            NativeUi.clickable(row, () -> actions.openChat(id, title));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = NativeUi.dp(context, 6);
            row.setLayoutParams(params);
            return row;
        }

        /** The plain page: every persona whose name or id holds the search text, grouped as the tabs group them. */
        private void renderPlain() {
            if (!plain || personas == null) return;
            roles.removeAllViews();
            String keyword = search == null ? "" : search.getText().toString().trim().toLowerCase(Locale.ROOT);
            int shown = 0;
            for (int index = 0; index < personas.length(); index++) {
                JSONObject persona = personas.optJSONObject(index);
                if (persona == null || persona.optString("id").isEmpty()) continue;
                if (!keyword.isEmpty() && !(persona.optString("name") + " " + persona.optString("id"))
                        .toLowerCase(Locale.ROOT).contains(keyword)) continue;
                roles.addView(personaRow(persona));
                shown++;
            }
            if (shown == 0) {
                roles.addView(note(keyword.isEmpty() ? "还没有角色，点击右上角「新建人设」开始。" : "没有找到匹配的角色。"));
            }
        }

        private TextView note(String message) {
            TextView view = NativeUi.text(context, message, 14, NativeUi.MUTED, false);
            view.setPadding(NativeUi.dp(context, 8), NativeUi.dp(context, 12), NativeUi.dp(context, 8), NativeUi.dp(context, 12));
            return view;
        }
    }

    private NativeContactsView() {}

    static Screen create(Context context, NativeApiClient api, Actions actions) {
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackground(NativeUi.screenBackground(context));
        root.setPadding(0, 0, 0, NativeUi.dp(context, 84));

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(NativeUi.dp(context, 16), NativeUi.dp(context, 16), NativeUi.dp(context, 12), NativeUi.dp(context, 8));
        TextView title = NativeUi.text(context, "通讯录", 22, NativeUi.TEXT, true);
        header.addView(title, new LinearLayout.LayoutParams(0, NativeUi.dp(context, 48), 1f));
        title.setGravity(Gravity.CENTER_VERTICAL);
        TextView create = NativeUi.button(context, "新建人设", 88);
        NativeUi.clickable(create, actions::openPersonaEditor);
        header.addView(create, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, NativeUi.dp(context, 40)));
        root.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout searchRow = new LinearLayout(context);
        searchRow.setPadding(NativeUi.dp(context, 16), 0, NativeUi.dp(context, 16), NativeUi.dp(context, 8));
        EditText search = new EditText(context);
        search.setSingleLine(true);
        search.setHint("搜索角色");
        search.setHintTextColor(NativeUi.MUTED);
        search.setTextColor(NativeUi.TEXT);
        search.setTextSize(14);
        search.setPadding(NativeUi.dp(context, 12), 0, NativeUi.dp(context, 12), 0);
        search.setBackground(NativeUi.round(NativeUi.CONTROL, NativeUi.dp(context, 8), 1, NativeUi.BORDER));
        searchRow.addView(search, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NativeUi.dp(context, 44)));
        root.addView(searchRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ScrollView scroll = new ScrollView(context);
        scroll.setFillViewport(true);
        LinearLayout roles = new LinearLayout(context);
        roles.setOrientation(LinearLayout.VERTICAL);
        roles.setPadding(NativeUi.dp(context, 12), 0, NativeUi.dp(context, 12), NativeUi.dp(context, 12));
        scroll.addView(roles, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        Screen screen = new Screen(context, root, api, actions, roles, search);
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { screen.renderPlain(); }
        });
        NativeContactsTabs.install(root, roles, search, api);
        screen.plain = searchRow.getParent() == root;
        return screen;
    }
}
