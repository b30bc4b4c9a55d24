package cn.ka587.xingling;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.EnumMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NativePhonePages {
    static final class OperationSkillsPage {
        final Glass.Surface page; final NativeApiClient api; final TextView status;
        final EnumMap<Action, Template> templates = new EnumMap<>(Action.class);
        final EnumMap<Action, String> saved = new EnumMap<>(Action.class);
        Binding binding; Template draft; JSONObject suggestionCounts; int focusEpoch; long learnUntil;

        void run(Template template, boolean edit) {
            if (!ready()) return;
            if (!template.matches(templates.get(template.action))) return;
            if (editing()) {
                status.setText("请先完成或取消当前编辑。");
                return;
            }
            // Resuming needs a saved entry for this action and a learning window that has not yet
            // expired at the moment of the tap.
            boolean resuming = edit && saved.containsKey(template.action)
                && learnUntil > SystemClock.elapsedRealtime();
            // Suggestion counting only applies to a plain run of an unsaved action, once counts
            // are loaded and fewer than 3 are recorded.
            boolean counting = edit && !resuming && unsaved(template.action)
                && suggestionCounts != null && suggestionCount(template.action) < 3;
            // The deadline is copied before cancelLearning so the reply is checked against the
            // window as it stood at the tap.
            long visibleUntil = learnUntil; cancelLearning(); renderPersonal();
            // The binding is captured so a reply arriving after the binding was replaced is
            // dropped.
            Binding scope = binding; busy(true); status.setText("正在核验本次授权…");
            // The start time and focus epoch feed the 15-second and focus checks in the reply.
            long number = SystemClock.elapsedRealtime(); int epoch = focusEpoch;
            try {
                api.clearSessionCookieCache();
                api.post("/api/plugins/phone/operation-skills/authorize", new JSONObject()
                    .put("schema", 1).put("device_id", scope.device).put("persona_id", scope.persona)
                    .put("generation", scope.generation).put("name", template.name)
                    .put("revision", template.revision).put("client_action", template.action.wireId),
                    (response) -> {
                        // A stale reply returns before busy(false), so the busy state is left to
                        // whatever replaced the binding.
                        if (!showing() || binding != scope) return;
                        busy(false);
                        if (!scopeCurrent()) {
                            clearScope("账号、手机或人设已变化，请刷新技能列表。");
                            return;
                        }
                        JSONObject data = response.data;
                        // Every echoed field must equal what was sent. A grant for another device,
                        // persona, generation, name, revision or action counts as a refusal.
                        if (!response.isSuccessful() || !Boolean.TRUE.equals(data.opt("authorized"))
                            || number(data, "schema") != 1 ||
                            !template.action.wireId.equals(string(data, "client_action")) ||
                            !scope.device.equals(string(data, "device_id")) ||
                            !scope.persona.equals(string(data, "persona_id")) ||
                            scope.generation != number(data, "generation") ||
                            !template.name.equals(string(data, "name")) ||
                            template.revision != number(data, "revision")) {
                            // Only a 409 with this code drops just the one template. Any other
                            // refusal clears all templates and forces a full refresh.
                            if (response.status == 409 && "skill_revision_unavailable"
                                .equals(string(data, "code"))) {
                                templates.remove(template.action);
                            } else {
                                templates.clear();
                            }
                            renderShared();
                            renderPersonal();
                            status.setText("本次未获授权。技能或连接可能已变化，请刷新后重试。");
                            return;
                        }
                        // The grant only counts if the page kept focus and answered within 15 seconds.
                        if (!inFront() || epoch != focusEpoch ||
                            SystemClock.elapsedRealtime() - number > 15_000) {
                            status.setText("页面、连接或授权已变化，未打开设置。请重新点击。");
                            return;
                        }
                        try {
                            template.action.open(page.c);
                            // A draft is made only when resuming and the copied deadline still
                            // holds after settings opened, so an expired window falls back to a
                            // plain open.
                            if (resuming && SystemClock.elapsedRealtime() <= visibleUntil) {
                                draft = template;
                                status.setText("已生成本机草稿。返回后可修改名称，确认才保存。");
                                renderPersonal();
                                scrollToPersonal();
                            } else {
                                status.setText("已请求打开" + template.action.label + "，未修改任何设置。");
                                if (counting) updateSuggestions(scope, template.action, false);
                            }
                        } catch (RuntimeException e) {
                            status.setText("本机无法打开" + template.action.label + "，请从系统设置进入。");
                        }
                    });
            } catch (Exception e) {
                busy(false); status.setText("授权未完成，未打开设置。");
            }
        }

        enum Action {
            WLAN("android.open_wifi_settings.v1", Settings.ACTION_WIFI_SETTINGS, "WLAN 设置"),
            SOUND("android.open_sound_settings.v1", Settings.ACTION_SOUND_SETTINGS, "声音设置");

            final String wireId; final String intent; final String label;
            Action(String wireId, String intent, String label) {
                this.wireId = wireId; this.intent = intent; this.label = label;
            }

            /**
             * Unknown wire ids give null, which Template.valid rejects and executable treats as
             * not runnable.
             */
            static Action from(String wireId) {
                for (Action action : values()) if (action.wireId.equals(wireId)) return action;
                return null;
            }

            /**
             * Only system activities that match as default and are exported are used. The intent
             * is pinned to the first one found. If none is found, ActivityNotFoundException is
             * thrown.
             */
            void open(Context context) {
                Intent intent = new Intent(this.intent);
                PackageManager manager = context.getPackageManager();
                for (ResolveInfo resolve : manager.queryIntentActivities(
                    intent, PackageManager.MATCH_DEFAULT_ONLY | PackageManager.MATCH_SYSTEM_ONLY)) {
                    ActivityInfo activity = resolve.activityInfo;
                    if (activity != null && activity.exported) {
                        context.startActivity(intent.setClassName(activity.packageName,
                            activity.name));
                        return;
                    }
                }
                throw new ActivityNotFoundException();
            }
        }
        static final class Binding {
            final String device, persona; final long generation;
            Binding(JSONObject data) {
                device = string(data, "device_id"); persona = string(data, "persona_id");
                generation = number(data, "generation");
            }
            /**
             * A null source never matches.
             */
            boolean matches(JSONObject source) {
                return source != null && device.equals(string(source, "device_id")) &&
                    persona.equals(string(source, "persona_id")) &&
                    generation == number(source, "generation");
            }
            JSONObject request() throws JSONException {
                return new JSONObject().put("schema", 1).put("device_id", device)
                    .put("persona_id", persona).put("generation", generation);
            }
        }
        static final class Template {
            final String name, title, summary; final long revision; final Action action;
            Template(JSONObject data) {
                name = string(data, "name"); title = string(data, "title");
                summary = string(data, "summary"); revision = number(data, "revision");
                action = Action.from(string(data, "client_action"));
            }
            /**
             * The name is lowercase ASCII words joined by single hyphens, for example "wifi-2",
             * with at most 100 chars. The title must be 1–80 code points and the summary 0–240, so
             * a surrogate pair counts once. Revision must be 1 to 1,000,000.
             */
            boolean validMetadata() {
                return name.length() <= 100 && name.matches("[a-z0-9]+(-[a-z0-9]+)*") &&
                    !title.isEmpty() && title.codePointCount(0, title.length()) <= 80 &&
                    summary.codePointCount(0, summary.length()) <= 240 &&
                    revision >= 1 && revision <= 1_000_000L;
            }
            boolean valid() { return action != null && validMetadata(); }
            /**
             * The title and summary are ignored, so a retitled copy of the same name and revision
             * still matches.
             */
            boolean matches(Template other) {
                return other != null && action == other.action &&
                    name.equals(other.name) && revision == other.revision;
            }
            /**
             * The title argument replaces the template's own title in the stored copy.
             */
            String privateCopy(String title) throws JSONException {
                return new JSONObject().put("name", name).put("revision", revision)
                    .put("client_action", action.wireId).put("title", title).toString();
            }
        }
    }
    static final class SharedSkillsPage {
        /**
         * Pages run 1 to 100,001. browse rejects targets outside this range, and hasNext is forced
         * false on the last page.
         */
        static final int PAGE_SIZE = 10; static final int MAX_PAGE = 100_001;
        final OperationSkillsPage owner; final OperationSkillsPage.Binding scope;
        final Glass.Surface page; final EditText search; final TextView caption;
        final LinearLayout results; final TextView previous, next, pageNumber;
        String query = ""; int currentPage = 1, requestSerial; boolean loading, hasNext;

        SharedSkillsPage(OperationSkillsPage owner) {
            this.owner = owner; scope = owner.binding;
            page = new Glass.Surface(owner.page.c, "共享技能库", "贡献");
            page.right.setContentDescription("贡献设置与投稿");
            page.right.setOnClickListener(v -> {
                if (active(page) && !owner.shareUpdating) new Contribution();
            });

            LinearLayout bar = new LinearLayout(page.c); bar.setGravity(Gravity.CENTER_VERTICAL);
            bar.setPadding(dp(page.c, 16), 0, dp(page.c, 16), dp(page.c, 8));
            search = input(page.c, "搜索名称、标题或简介", 80, false);
            search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            search.setOnEditorActionListener((v, action, event) -> {
                if (action != EditorInfo.IME_ACTION_SEARCH) return false;
                searchNow(); return true;
            });
            bar.addView(search, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            LinearLayout.LayoutParams searchButton = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            searchButton.leftMargin = dp(page.c, 8);
            bar.addView(control(page.c, "搜索", this::searchNow), searchButton);
            // Index 1 places the search bar right after the root's first child instead of at the
            // end.
            page.root.addView(bar, 1, new LinearLayout.LayoutParams(-1,
                ViewGroup.LayoutParams.WRAP_CONTENT));

            caption = paragraph(page.body, ""); caption.setAccessibilityLiveRegion(
                View.ACCESSIBILITY_LIVE_REGION_POLITE);
            Glass.gap(page.body, 8); results = Glass.column(page.c);
            page.body.addView(results);

            LinearLayout pager = new LinearLayout(page.c);
            pager.setGravity(Gravity.CENTER_VERTICAL); pager.setPadding(
                dp(page.c, 16), dp(page.c, 4), dp(page.c, 16),
                dp(page.c, 10));
            previous = control(page.c, "上一页", () -> {
                if (!loading && currentPage > 1) browse(query, currentPage - 1);
            });
            next = control(page.c, "下一页", () -> {
                if (!loading && hasNext) browse(query, currentPage + 1);
            });
            pageNumber = Glass.text(page.c, "第 1 页", 13, Glass.ink());
            pageNumber.setGravity(Gravity.CENTER);
            pager.addView(previous, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            pager.addView(pageNumber, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            pager.addView(next, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            page.root.addView(pager, new LinearLayout.LayoutParams(-1,
                ViewGroup.LayoutParams.WRAP_CONTENT));
            keepKeyboardClosed(page);
            watch(page);
            // The first load is posted, because browse returns early unless active(page) finds the
            // root attached to a window.
            page.root.post(() -> browse("", 1));
        }

        void watch(Glass.Surface current) {
            current.root.getViewTreeObserver().addOnWindowFocusChangeListener((focused) -> {
                // Regaining focus re-runs active, which closes this page if the account, phone or
                // persona changed while it was in the background.
                if (focused) active(current);
            });
        }

        /**
         * True only while this surface and the library page are both showing, and the owner still
         * holds the same current binding. Otherwise both dialogs are closed. The owner's scope is
         * cleared only if it still holds this page's binding.
         */
        boolean active(Glass.Surface current) {
            if (!current.dialog.isShowing() || !current.root.isAttachedToWindow()) return false;
            if (page.dialog.isShowing() && owner.showing() && owner.binding == scope &&
                owner.scopeCurrent()) return true;
            current.dialog.dismiss(); page.dialog.dismiss();
            if (owner.showing() && owner.binding == scope) {
                owner.clearScope("账号、手机或人设已变化，请刷新技能列表。");
            }
            return false;
        }

        void post(String endpoint, JSONObject body, NativeApiClient.JsonCallback callback) {
            owner.api.clearSessionCookieCache();
            owner.api.post("/api/plugins/phone/operation-skills/" + endpoint, body, callback);
        }

        /**
         * The reply must use schema 1 and carry a binding equal to the one this page opened with.
         */
        boolean sameScope(JSONObject source) {
            return OperationSkillsPage.number(source, "schema") == 1
                && scope.matches(source.optJSONObject("binding"));
        }

        void searchNow() {
            if (!active(page)) return;
            InputMethodManager input = (InputMethodManager)page.c.getSystemService(
                Context.INPUT_METHOD_SERVICE);
            if (input != null) input.hideSoftInputFromWindow(search.getWindowToken(), 0);
            page.root.requestFocus(); browse(search.getText().toString().trim(), 1);
        }

        void updatePager() {
            available(previous, !loading && currentPage > 1);
            available(next, !loading && hasNext);
            pageNumber.setText("第 " + currentPage + " 页");
        }

        void browse(String value, int target) {
            if (target < 1 || target > MAX_PAGE || !active(page)) return;
            // Bumping the serial makes every earlier pending reply fail the check in its callback.
            int requestId = ++requestSerial; query = value; currentPage = target;
            loading = true; hasNext = false; results.removeAllViews(); updatePager();
            caption.setText("正在读取共享技能…");
            if (page.body.getParent() instanceof ScrollView) {
                ((ScrollView)page.body.getParent()).scrollTo(0, 0);
            }
            try {
                post("library", new JSONObject().put("schema", 1)
                    .put("q", value).put("page", target), proxy -> {
                    if (requestId != requestSerial || !active(page)) return;
                    loading = false;
                    if (!proxy.isSuccessful()) {
                        // A 404 means the service has no library. Contributing is disabled until a
                        // later successful load re-enables it.
                        if (proxy.status == 404) {
                            caption.setText("当前服务未开放共享技能库，本机技能仍可使用。");
                            available(page.right, false); updatePager();
                        } else browseError(proxy.status == 400 ? "关键词无效，请修改后再搜索。" :
                            "读取共享技能失败，请重试。", value, target);
                        return;
                    }
                    JSONArray data = proxy.data.optJSONArray("skills");
                    Object flag = proxy.data.opt("has_next");
                    // The reply is rejected unless page_size is exactly 10, the page echoes the
                    // target, has_next is a real Boolean and at most 10 skills came back.
                    if (!sameScope(proxy.data)
                        || OperationSkillsPage.number(proxy.data, "page_size") != PAGE_SIZE
                        || OperationSkillsPage.number(proxy.data, "page") != target
                        || !(flag instanceof Boolean) ||
                        data == null || data.length() > PAGE_SIZE) {
                        browseError("技能目录已经变化，请返回刷新后重试。", value, target);
                        return;
                    }
                    hasNext = Boolean.TRUE.equals(flag) && target < MAX_PAGE; updatePager();
                    available(page.right, true); renderPage(data, target, value);
                });
            } catch (Exception e) {
                // loading is reset here because no callback will arrive to do it.
                loading = false; browseError("读取共享技能失败，请重试。", value, target);
            }
        }

        void browseError(String message, String value, int target) {
            caption.setText(message); results.removeAllViews(); updatePager();
            // Retry repeats the same query and page, not the current text in the search box.
            new Glass.Row(Glass.group(results), "重试本页", "", "", Glass.CYAN,
                () -> browse(value, target));
        }

        void renderPage(JSONArray array, int target, String value) {
            // An empty page past page 1 can happen when the list shrank since the previous page
            // was read.
            if (array.length() == 0) {
                caption.setText(target > 1 ? "此页已没有技能，可以返回上一页。" :
                    value.isEmpty() ? "暂未发布共享技能。" : "未找到匹配技能，换个关键词试试。");
                return;
            }
            ArrayList<OperationSkillsPage.Template> skills = new ArrayList<>(PAGE_SIZE);
            for (int i = 0; i < array.length(); i++) {
                // Entries that are not objects are skipped silently.
                JSONObject data = array.optJSONObject(i); if (data == null) continue;
                OperationSkillsPage.Template skill = new OperationSkillsPage.Template(data);
                // Only the metadata is checked, so skills with an unknown action are still listed
                // as reference.
                if (skill.validMetadata()) skills.add(skill);
            }
            caption.setText(skills.isEmpty() ? "本页没有此版本可查看的技能。" :
                "本页 " + skills.size() + " 条 · 仅显示已审核技能");
            if (skills.isEmpty()) return;
            LinearLayout group = Glass.group(results);
            for (OperationSkillsPage.Template skill : skills) {
                // A skill is runnable only when a local template has the same action, name and
                // revision.
                boolean executable = executable(skill);
                new Glass.Row(group, skill.title,
                    skill.summary.isEmpty() ? "点开查看技能详情" : skill.summary,
                    executable ? "可运行" : "参考", executable ? -9_444_428 : Glass.VIOLET,
                    () -> detail(skill), "技能");
            }
        }

        boolean executable(OperationSkillsPage.Template skill) {
            return skill.action != null && skill.matches(owner.templates.get(skill.action));
        }
    }

}
