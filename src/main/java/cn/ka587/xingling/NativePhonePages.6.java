package cn.ka587.xingling;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.EnumMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NativePhonePages {

    static final class ControlPanel implements View.OnAttachStateChangeListener {
        final Context c;
        final NativeApiClient api;
        final Handler handler = new Handler(Looper.getMainLooper());
        final LinearLayout body;
        final Switch enabled;
        final TextView connection;
        final Glass.Row permissionRow;
        final TextView permission;
        final TextView feedback;
        boolean closed = false, busy = false, serviceReady = false, settingsPending = false;
        String role = "", name = "", serviceHint = "";
        int settingsRevision = 0;

        /**
         * Polls every 4000 ms until closed. Detaching sets closed and removes the pending post.
         */
        final Runnable tick = new Runnable() { @Override public void run() {
            if (closed) return;
            refresh();
            handler.postDelayed(this, 4000L);
        }};

        @Override public void onViewAttachedToWindow(View v) {}
        @Override public void onViewDetachedFromWindow(View v) { closed = true; handler.removeCallbacks(tick); body.removeOnAttachStateChangeListener(this); }

        void refresh() {
            permission.setText(permissionSummary(c));
            permission.setMaxLines(2);
            permissionRow.state(permissionsReady(c) ? "已就绪" : "待授权", permissionsReady(c) ? -9444428 : -15253);
            // The permission row above updates on every tick, but only one status request is in
            // flight at a time.
            if (busy || settingsPending) return; busy = true;
            int revision = settingsRevision;
            api.get("/api/plugins/phone", r -> {
                busy = false;
                // Drop the response if the panel closed, settings changed since the request
                // started (revision), or a settings write is pending. Otherwise it could overwrite
                // a newer switch state.
                if (closed || revision != settingsRevision || settingsPending) return;
                serviceReady = phoneServiceReady(r);
                if (!serviceReady) {
                    role = ""; name = "";
                    boolean local = localEnabled(c); setChecked(local); enabled.setEnabled(local);
                    connection.setText("手机控制 · MCP插件 · " + NativePhoneExecutionStatus.unavailableLabel(r.status, r.data.optString("code")));
                    serviceHint = NativePhoneExecutionStatus.unavailableHint(r.status, r.data.optString("code"));
                    feedback.setText(serviceHint);
                    return;
                }
                enabled.setEnabled(true);
                // Clear the feedback only if it still shows the old service hint, so other
                // messages survive.
                if (!serviceHint.isEmpty() && serviceHint.contentEquals(feedback.getText())) feedback.setText("");
                serviceHint = "";
                // The switch is on only when both the server and this phone have it enabled.
                setChecked(r.data.optBoolean("enabled") && localEnabled(c));
                org.json.JSONArray devices = r.data.optJSONArray("devices"); StringBuilder line = new StringBuilder(); role = ""; name = "";
                // Only entries for this device are shown. If several match, their lines are joined
                // and the last persona found wins.
                if (devices != null) for (int i = 0; i < devices.length(); i++) { JSONObject d = devices.optJSONObject(i); if (d == null || !currentDeviceId(c).equals(d.optString("device_id"))) continue;
                    JSONObject link = d.optJSONObject("connection"); if (line.length() > 0) line.append("\n"); line.append(deviceTitle(c, d)).append(" · ").append(deviceLink(d));
                    if (link != null && !link.optString("persona_id").isEmpty()) { role = link.optString("persona_id"); name = link.optString("persona_name", role); }
                }
                if (line.length() == 0) line.append("尚未连接手机 · 请先按步骤授权，开启后选择人设");
                connection.setText(line.toString() + "\n" + localExecutionStatus(c));
            });
        }
    }


    static final class OperationSkillsPage {
        static final class Binding {
            final String device, persona; final long generation;
            Binding(JSONObject d) { device = string(d, "device_id"); persona = string(d, "persona_id"); generation = number(d, "generation"); }
            /**
             * All three fields must match exactly; a newer generation of the same device and
             * persona is a different binding.
             */
            boolean matches(JSONObject b) { return b != null && device.equals(string(b, "device_id")) && persona.equals(string(b, "persona_id")) && generation == number(b, "generation"); }
            JSONObject request() throws JSONException {
                return new JSONObject().put("schema", 1).put("device_id", device).put("persona_id", persona).put("generation", generation);
            }
        }

        static final String PATH = "/api/plugins/phone/operation-skills/";
        /**
         * 2 * 60 000 = 120 000 ms of learning time.
         */
        static final long LEARN_MILLIS = 2 * 60_000L;
        static final String LIBRARY = "com.pelberio.mika.bridge.PhoneOperationLibrary";
        static final int SUGGEST_AFTER = 3;
        static final java.util.concurrent.Executor DISK = java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, "personal-operation-library"); thread.setDaemon(true); return thread;
        });
        final NativeApiClient api; final Glass.Surface page; final TextView status; final LinearLayout libraryEntry, cards, personal;
        final EnumMap<Action, Template> templates = new EnumMap<>(Action.class);
        final EnumMap<Action, String> saved = new EnumMap<>(Action.class);
        Binding binding; String login = ""; boolean waiting; Template draft, renaming, deleting;
        boolean suggestionsReadable, libraryReady, recommendationPaused, autoRecommend, communitySupported, shareUpdating;
        JSONObject suggestionCounts; int focusEpoch; long learnUntil;
        final Runnable expireLearning = this::expireLearning;
        void expireLearning() { if (learnUntil != 0 && showing()) { cancelLearning(); status.setText("学习已超时，未记录操作。"); renderPersonal(); } }
        boolean showing() { return page.dialog.isShowing() && page.root.isAttachedToWindow(); }
        boolean inFront() { return showing() && page.root.hasWindowFocus(); }
        boolean editing() { return draft != null || renaming != null || deleting != null; }
        void updateRefresh() { page.right.setEnabled(!waiting && !editing() && !shareUpdating); }
        void busy(boolean value) { waiting = value; updateRefresh(); }
        /**
         * Only Integer or Long values count. A double or a numeric string reads as 0, which fails
         * the generation check and a schema of 1.
         */
        static long number(JSONObject source, String name) { Object value = source.opt(name); if (value instanceof Integer || value instanceof Long) return ((Number) value).longValue(); return 0L; }
        /**
         * Non-string values read as "", so a mistyped id fails the empty-id check in
         * bindingMatches.
         */
        static String string(JSONObject source, String name) { Object value = source.opt(name); return value instanceof String ? (String) value : ""; }

        boolean bindingMatches(Binding candidate) {
            // Reject empty ids or a generation below 1 before the reflective call. Any lookup or
            // invoke failure also counts as no match.
            if (candidate == null || candidate.device.isEmpty() || candidate.persona.isEmpty() || candidate.generation < 1L) return false;
            try {
                return Boolean.TRUE.equals(Class.forName("com.pelberio.mika.bridge.PhoneLocalControl")
                        .getMethod("matchesOperationSkillBinding", Context.class, String.class, String.class, long.class)
                        .invoke(null, page.c, candidate.device, candidate.persona, candidate.generation));
            } catch (Exception | LinkageError e) { return false; }
        }

        // Fingerprint of the current login session; empty when no single unambiguous session cookie exists.
        String liveLogin() {
            try {
                String url = (String) field(api, "sessionBaseUrl");
                String baseUrl = (String) field(api, "baseUrl");
                CookieManager cookies = CookieManager.getInstance();
                String cookie = cookies.getCookie(url);
                // If the session URL holds no cookie, fall back to the base URL. Hashing that URL
                // keeps both sources apart.
                if ((cookie == null || cookie.trim().isEmpty()) && !baseUrl.equals(url)) { cookie = cookies.getCookie(baseUrl); url = baseUrl; }
                if (cookie == null) return "";
                String own = null, legacy = null; boolean legacyRepeated = false;
                for (String part : cookie.split(";")) {
                    String item = part.trim();
                    // A second xingling_session cookie makes the session ambiguous, so the
                    // fingerprint is empty; 17 is the length of "xingling_session=".
                    if (item.startsWith("xingling_session=")) { if (own != null) return ""; own = item.substring(17); }
                    else if (item.startsWith("session=")) { if (legacy != null) legacyRepeated = true; legacy = item.substring(8); }
                }
                // The xingling_session value wins; a legacy session value is used only when it
                // appears once, since a repeated one is ambiguous.
                String token = own != null ? own : legacyRepeated ? null : legacy;
                // The marker token counts as no real session.
                if (token == null || token.isEmpty() || "native-login-present".equals(token)) return "";
                // Only a SHA-256 digest of url, newline and token leaves this method, printed as a
                // list of signed bytes such as "[12, -3, ...]". So the same token under another
                // base URL gives a different fingerprint.
                return Arrays.toString(MessageDigest.getInstance("SHA-256").digest((url + "\n" + token).getBytes(StandardCharsets.UTF_8)));
            } catch (Exception e) { return ""; }
        }
        boolean sameLogin(String expected) { return !expected.isEmpty() && expected.equals(liveLogin()); }
        boolean scopeCurrent() { return bindingMatches(binding) && sameLogin(login); }
        boolean ready() {
            // A stale account, phone or persona wipes the scope, so no action runs against an old
            // binding.
            if (waiting || !inFront()) return false;
            if (scopeCurrent()) return true;
            clearScope("账号、手机或人设已变化，请刷新技能列表。");
            return false;
        }

        OperationSkillsPage(Context context, NativeApiClient client) {
            api = client; page = new Glass.Surface(context, "操作技能", "刷新");
            LinearLayout hero = Glass.hero(page.body); Glass.heroTitle(hero, "操作技能", "本机执行");
            Glass.note(hero, "个人技能只保存在此手机。主动学习时只记本页一次内置操作，不录屏、不读取聊天，也不记录操作系统页面后的行为。");
            status = Glass.text(page.c, "", 13, Glass.ink()); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            status.setPadding(0, dp(page.c, 10), 0, 0); page.body.addView(status);
            libraryEntry = Glass.column(page.c); page.body.addView(libraryEntry);
            Glass.section(page.body, "我的技能", "仅当前人设"); personal = Glass.column(page.c); page.body.addView(personal);
            Glass.section(page.body, "共享技能", "管理员已审核"); cards = Glass.column(page.c); page.body.addView(cards);
            page.right.setContentDescription("刷新操作技能");
            page.right.setOnClickListener(view -> load());
            page.root.getViewTreeObserver().addOnWindowFocusChangeListener(focused -> {
                // Losing focus bumps focusEpoch and stops learning. The status line is left alone
                // while a load is in flight.
                if (!focused) { focusEpoch++; if (learnUntil != 0) { cancelLearning(); renderPersonal(); if (!waiting) status.setText("离开页面，已停止学习。"); } }
                else if (binding != null && !scopeCurrent()) clearScope("账号、手机或人设已变化，请刷新技能列表。");
            });
            page.root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override public void onViewAttachedToWindow(View view) {}
                @Override public void onViewDetachedFromWindow(View view) { forgetScope(); }
            });
            // Posted so the first load runs once the dialog is attached and showing() can be true.
            page.root.post(this::load);
        }
        void cancelLearning() { learnUntil = 0; page.root.removeCallbacks(expireLearning); }
        void forgetScope() {
            cancelLearning(); binding = null; login = ""; draft = renaming = deleting = null;
            templates.clear(); saved.clear(); libraryReady = suggestionsReadable = communitySupported = autoRecommend = shareUpdating = recommendationPaused = false;
            suggestionCounts = null; libraryEntry.removeAllViews();
        }
        void clearScope(String message) { forgetScope(); busy(false); personal.removeAllViews(); cards.removeAllViews(); status.setText(message); }

        void load() {
            // No reload while a request, edit or share update is open, since clearing scope would
            // discard it.
            if (waiting || editing() || shareUpdating || !showing()) return;
            clearScope("正在读取已发布的技能…");
            if (!localEnabled(page.c)) { status.setText("请先开启本机手机控制，并连接当前人设。"); return; }
            String expected = liveLogin();
            if (expected.isEmpty()) { status.setText("请先登录星灵 AI，再刷新技能列表。"); return; }
            busy(true); try { api.clearSessionCookieCache(); api.post(PATH + "catalog", new JSONObject().put("schema", 1), response -> {
                // Returns without busy(false) when hidden, so waiting stays set.
                if (!showing()) return; busy(false);
                // expected was captured before the request. A login change while waiting discards
                // the answer instead of binding it to another account.
                if (!sameLogin(expected)) { clearScope("登录状态已变化，请刷新技能列表。"); return; }
                if (!response.isSuccessful()) { status.setText(response.status == 404 ? "当前服务暂未开放操作技能，或本机未连接。" : "读取失败，请检查账号、手机与人设的连接后刷新。"); return; }
                JSONObject bindingBody = response.data.optJSONObject("binding"); JSONArray skills = response.data.optJSONArray("skills");
                // Schema must be the integer 1, and a catalog over 32 skills is rejected as
                // malformed.
                if (number(response.data, "schema") != 1 || bindingBody == null || skills == null || skills.length() > 32) { status.setText("技能目录格式不匹配，请检查客户端版本。"); return; }
                Binding received = new Binding(bindingBody);
                if (!bindingMatches(received)) { status.setText("本机人设连接尚未同步，请在手机控制里确认后刷新。"); return; }
                binding = received; login = expected;
                // The first valid template per action wins; invalid or repeated entries are
                // dropped.
                for (int i = 0; i < skills.length(); i++) { JSONObject node = skills.optJSONObject(i); if (node != null) { Template item = new Template(node); if (item.valid()) templates.putIfAbsent(item.action, item); } }
                // Community features need auto_share to be a boolean. Absent or another type
                // disables them, and only true turns on auto-recommend.
                Object sharePolicy = response.data.opt("auto_share"); communitySupported = sharePolicy instanceof Boolean; autoRecommend = Boolean.TRUE.equals(sharePolicy);
                if (communitySupported) {
                    Glass.gap(libraryEntry, 12); new Glass.Row(Glass.group(libraryEntry), "共享技能库", "搜索已审核技能，每页 10 条", "", Glass.VIOLET,
                            () -> { if (ready() && !editing() && !shareUpdating) new SharedSkillsPage(this); });
                }
                status.setText(templates.isEmpty() ? "暂未发布此版本支持的技能。" : "当前手机 · 已连接人设");
                renderShared(); loadPersonal(received, expected);
            }); } catch (Exception error) { clearScope("读取失败，请重试。"); }
        }

        void renderShared() {
            cards.removeAllViews();
            for (Template item : templates.values()) {
                // Gaps go only between cards, never before the first.
                if (cards.getChildCount() > 0) Glass.gap(cards, 8);
                LinearLayout card = Glass.hero(cards); Glass.heroTitle(card, item.title, "共享技能");
                if (!item.summary.isEmpty()) Glass.note(card, item.summary);
                new Glass.Row(card, "打开 " + item.action.label, "只打开系统页面，不修改设置", "", Glass.CYAN, () -> run(item, true));
            }
        }

        Template savedItem(Action action) {
            // Missing, empty or unparseable saved JSON yields null.
            String body = saved.get(action); if (body == null || body.isEmpty()) return null;
            try { return new Template(new JSONObject(body)); } catch (JSONException ignored) { return null; }
        }
        void scrollToPersonal() { page.body.post(() -> {
            if (!showing() || !(page.body.getParent() instanceof android.widget.ScrollView)) return;
            ((android.widget.ScrollView) page.body.getParent()).smoothScrollTo(0, personal.getTop());
        }); }
    }

}
