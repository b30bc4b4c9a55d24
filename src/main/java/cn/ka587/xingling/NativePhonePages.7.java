package cn.ka587.xingling;

import android.content.Context;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.lang.reflect.Method;
import java.util.EnumMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import org.json.JSONException;
import org.json.JSONObject;

public final class NativePhonePages {

    static final class OperationSkillsPage {
        /**
         * One background thread runs every library read and write in the order submitted, so a
         * save never overlaps a load or a count update. The daemon flag keeps this thread from
         * holding the process open.
         */
        static final Executor DISK = Executors.newSingleThreadExecutor(
                runnable -> {
                    Thread thread = new Thread(
                            runnable,
                            "personal-operation-library"
                    );
                    thread.setDaemon(true);
                    return thread;
                }
        );

        /**
         * Current shared templates by action. A personal skill may run only while it still matches
         * its entry here.
         */
        final EnumMap<Action, Template> templates =
                new EnumMap<>(Action.class);
        /**
         * Per-action saved value from the local library: absent means unreadable, an empty string
         * means nothing is saved, and anything else is a saved skill. An absent entry also blocks
         * saving that action.
         */
        final EnumMap<Action, String> saved =
                new EnumMap<>(Action.class);
        final NativeApiClient api;
        final Glass.Surface page;
        final TextView status;
        final LinearLayout personal;

        String login = "";
        Binding binding;
        boolean libraryReady;
        boolean shareUpdating;
        boolean recommendationPaused;
        boolean autoRecommend;
        boolean suggestionsReadable;
        boolean communitySupported;
        long learnUntil;
        JSONObject suggestionCounts;
        Template draft;
        Template renaming;
        Template deleting;
        /**
         * Held in a field so the same Runnable instance is posted each time and can be matched
         * later when it is removed.
         */
        final Runnable expireLearning = this::expireLearning;

        /**
         * Rebuilds the personal section from scratch. Draft, rename and delete are mutually
         * exclusive editors, checked in that priority order, and each returns before the skill
         * list is drawn.
         */
        void renderPersonal() {
            updateRefresh();
            personal.removeAllViews();
            if (!libraryReady || binding == null) {
                return;
            }
            LinearLayout group = Glass.group(personal);
            if (draft != null) {
                editTitle(
                        group,
                        "新技能草稿",
                        "我的" + (draft.action == Action.WLAN ? " " : "")
                                + draft.action.label,
                        "保存为个人技能",
                        draft,
                        true
                );
                if (savedItem(draft.action) != null) {
                    Glass.note(
                            group,
                            "保存后只替换原先的「" + draft.action.label
                                    + "」技能，其他技能不变。"
                    );
                }
                new Glass.Row(
                        group,
                        "放弃草稿",
                        "不保存这次示范",
                        "",
                        -0x3b95,
                        () -> {
                            // Rows can be clicked after state has moved on, so each handler
                            // re-checks ready() before acting.
                            if (!ready()) {
                                return;
                            }
                            draft = null;
                            status.setText("已放弃草稿。");
                            renderPersonal();
                        }
                );
                return;
            }
            if (renaming != null) {
                editTitle(
                        group,
                        "修改个人技能名称",
                        renaming.title,
                        "保存名称",
                        renaming,
                        false
                );
                new Glass.Row(
                        group,
                        "取消",
                        "保持原名称",
                        "",
                        -0x3b95,
                        () -> {
                            if (ready()) {
                                renaming = null;
                                renderPersonal();
                            }
                        }
                );
                return;
            }
            if (deleting != null) {
                Action action = deleting.action;
                new Glass.Row(
                        group,
                        "确认删除",
                        "仅删除「" + action.label + "」本机快捷技能",
                        "",
                        -0x8576,
                        () -> {
                            if (ready()) {
                                // An empty title is the delete request. The library receives it as
                                // the replacement value.
                                savePersonal(action, "");
                            }
                        }
                );
                new Glass.Row(
                        group,
                        "取消",
                        "保留技能",
                        "",
                        -0x3b95,
                        () -> {
                            if (ready()) {
                                deleting = null;
                                renderPersonal();
                            }
                        }
                );
                return;
            }
            boolean hasSkill = false;
            for (Action action : Action.values()) {
                Template item = savedItem(action);
                if (item == null) {
                    continue;
                }
                hasSkill = true;
                LinearLayout hero = Glass.hero(group);
                Glass.heroTitle(
                        hero,
                        item.title,
                        "本机"
                );
                // A saved skill runs only while it equals the current template. Otherwise it is
                // shown but cannot run until it is demonstrated again.
                if (item.matches(templates.get(action))) {
                    new Glass.Row(
                            hero,
                            "运行 · " + action.label,
                            "仅打开对应的系统设置页",
                            "",
                            Glass.CYAN,
                            () -> run(item, false)
                    );
                } else {
                    Glass.note(
                            hero,
                            "原模板已更新或停用，重新示范后才能运行。"
                    );
                }
                new Glass.Row(
                        hero,
                        "编辑名称 · " + action.label,
                        "只修改显示名称",
                        "",
                        Glass.VIOLET,
                        () -> {
                            if (ready()) {
                                cancelLearning();
                                renaming = item;
                                renderPersonal();
                                scrollToPersonal();
                            }
                        }
                );
                new Glass.Row(
                        hero,
                        "删除技能 · " + action.label,
                        "仅清除这个快捷技能",
                        "",
                        -0x8576,
                        () -> {
                            if (ready()) {
                                cancelLearning();
                                deleting = item;
                                renderPersonal();
                                scrollToPersonal();
                            }
                        }
                );
            }
            if (!hasSkill) {
                TextView empty = Glass.text(
                        page.c,
                        "还没有保存的个人技能",
                        13,
                        Glass.ink()
                );
                empty.setPadding(
                        dp(page.c, 14),
                        dp(page.c, 14),
                        dp(page.c, 14),
                        dp(page.c, 10)
                );
                group.addView(empty);
            }
            renderSuggestions(group);

            // The learning controls appear only when at least one current template's action also
            // has a readable saved entry.
            boolean sharedActionsExist = false;
            for (Action action : templates.keySet()) {
                if (saved.containsKey(action)) {
                    sharedActionsExist = true;
                    break;
                }
            }
            if (!sharedActionsExist) {
                return;
            }
            if (learnUntil != 0) {
                new Glass.Row(
                        group,
                        "取消学习",
                        "点击下方一项共享操作，示范一次",
                        "学习中",
                        -0x3b95,
                        () -> {
                            if (ready()) {
                                cancelLearning();
                                status.setText("已取消学习。");
                                renderPersonal();
                            }
                        }
                );
            } else {
                new Glass.Row(
                        group,
                        "开始学习",
                        "下一次共享操作将生成草稿",
                        "",
                        Glass.CYAN,
                        () -> {
                            if (!ready()) {
                                return;
                            }
                            // Learning lasts 120_000 ms, which is two minutes. elapsedRealtime is
                            // monotonic, so wall-clock changes do not stretch or cut the window.
                            learnUntil =
                                    SystemClock.elapsedRealtime()
                                            + 120_000L;
                            page.root.postDelayed(
                                    expireLearning,
                                    120_000L
                            );
                            status.setText(
                                    "学习已开启。请在下方点一次要学习的共享操作。"
                            );
                            renderPersonal();
                        }
                );
            }
        }
        /**
         * Identifies one library scope by device, persona and generation. Every disk result and
         * server request is checked against the instance captured when it started.
         */
        static final class Binding {
            final String device;
            final String persona;
            final long generation;

            Binding(JSONObject response) {
                device = string(response, "device_id");
                persona = string(response, "persona_id");
                generation = number(response, "generation");
            }

            /**
             * A null response never matches. The generation must be equal, not just newer.
             */
            boolean matches(JSONObject response) {
                return response != null
                        && device.equals(string(response, "device_id"))
                        && persona.equals(string(response, "persona_id"))
                        && generation == number(response, "generation");
            }

            JSONObject request()
                    throws JSONException {
                return new JSONObject()
                        .put("schema", 1)
                        .put("device_id", device)
                        .put("persona_id", persona)
                        .put("generation", generation);
            }
        }
        /**
         * Three states: an unreadable store offers only a reset, null counts mean suggestions are
         * off, and a non-null object means they are on.
         */
        void renderSuggestions(LinearLayout group) {
            if (!suggestionsReadable) {
                new Glass.Row(
                        group,
                        "清除异常建议统计",
                        "本机统计暂不可读；不影响已保存的技能",
                        "",
                        -0x3b95,
                        () -> changeSuggestions(false)
                );
                return;
            }
            if (suggestionCounts == null) {
                new Glass.Row(
                        group,
                        "开启操作建议",
                        "只统计本页手动成功打开的内置操作，满 3 次才建议保存；不上传。",
                        "默认关闭",
                        Glass.VIOLET,
                        () -> changeSuggestions(true)
                );
                return;
            }
            new Glass.Row(
                    group,
                    "关闭操作建议",
                    "清除本机次数，不影响已保存的技能。",
                    "已开启",
                    Glass.VIOLET,
                    () -> changeSuggestions(false)
            );
            for (Template template : templates.values()) {
                Action action = template.action;
                // A suggestion appears only for an action whose saved value is present and empty,
                // and only after at least 3 counted opens.
                if (!unsaved(action)
                        || suggestionCount(action) < 3) {
                    continue;
                }
                new Glass.Row(
                        group,
                        "建议保存 · " + action.label,
                        "只打开草稿，确认后才保存，不会执行操作。",
                        "",
                        Glass.CYAN,
                        () -> {
                            // All conditions are checked again at click time. The template, the
                            // saved state or the counts may have changed since the row was drawn.
                            if (!ready()
                                    || editing()
                                    || !template.matches(
                                            templates.get(action)
                                    )
                                    || !unsaved(action)
                                    || suggestionCount(action) < 3) {
                                return;
                            }
                            cancelLearning();
                            draft = template;
                            status.setText("本机建议 · 确认后才保存。");
                            renderPersonal();
                            scrollToPersonal();
                        }
                );
            }
        }

        int suggestionCount(Action action) {
            return suggestionCounts == null
                    ? 0
                    : suggestionCounts.optInt(action.wireId, 0);
        }

        /**
         * A missing entry is not "unsaved". An unreadable item is never offered as a suggestion.
         */
        boolean unsaved(Action action) {
            String value = saved.get(action);
            return value != null && value.isEmpty();
        }

        void changeSuggestions(boolean enabled) {
            if (!ready() || editing()) {
                return;
            }
            cancelLearning();
            // A null action means "toggle suggestions" rather than "count an open".
            updateSuggestions(binding, null, enabled);
        }

        void updateSuggestions(
                Binding expected,
                Action action,
                boolean enabled
        ) {
            // The application context is used so the background task does not keep the page's
            // context alive.
            Context context = page.c.getApplicationContext();
            // The login is captured on the UI thread, because the field can change before the task
            // runs.
            String expectedLogin = login;
            busy(true);
            DISK.execute(() -> {
                JSONObject counts = null;
                boolean readable = false;
                try {
                    Class<?> store = Class.forName(
                            "com.pelberio.mika.bridge.PhoneOperationLibrary"
                    );
                    // If the login has changed, no call is made and the result is reported as
                    // unreadable.
                    if (sameLogin(expectedLogin)) {
                        counts = (JSONObject) (action == null
                                ? store.getMethod(
                                        "setSuggestionsEnabled",
                                        Context.class,
                                        String.class,
                                        String.class,
                                        long.class,
                                        boolean.class
                                ).invoke(
                                        null,
                                        context,
                                        expected.device,
                                        expected.persona,
                                        expected.generation,
                                        enabled
                                )
                                : store.getMethod(
                                        "countSharedOpen",
                                        Context.class,
                                        String.class,
                                        String.class,
                                        long.class,
                                        String.class
                                ).invoke(
                                        null,
                                        context,
                                        expected.device,
                                        expected.persona,
                                        expected.generation,
                                        action.wireId
                                ));
                        readable = true;
                    }
                } catch (
                        Exception
                                | LinkageError ignored
                ) {
                    readable = false;
                }
                JSONObject result = counts;
                boolean ok = readable;
                page.root.post(() -> {
                    if (!finishDisk(expected)) {
                        return;
                    }
                    // The returned object replaces the counts wholesale. A null result after
                    // disabling puts the section back into its "off" state.
                    suggestionCounts = result;
                    suggestionsReadable = ok;
                    if (!ok) {
                        status.setText("本机操作建议暂不可用，已保存的技能不受影响。");
                    } else if (action == null) {
                        status.setText(
                                enabled
                                        ? "操作建议已开启 · 只统计本页操作。"
                                        : "操作建议已关闭，统计已清除。"
                        );
                    }
                    renderPersonal();
                });
            });
        }
        /**
         * The editor changes only the display name. The template's action stays fixed, and
         * currentDraft marks a new skill rather than a rename.
         */
        void editTitle(
                LinearLayout parent,
                String title,
                String value,
                String buttonTitle,
                Template template,
                boolean currentDraft
        ) {
            LinearLayout editor = Glass.hero(parent);
            Glass.heroTitle(editor, title, "仅本机");
            Glass.note(
                    editor,
                    "固定操作：打开 " + template.action.label
                            + "。可以修改名称，不会保存任何系统设置内容。"
            );
            EditText field = new EditText(page.c);
            field.setTextColor(Glass.ink());
            field.setHintTextColor(Glass.muted());
            field.setSingleLine();
            field.setInputType(
                    InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            );
            field.setImeOptions(
                    EditorInfo.IME_ACTION_DONE
                            | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
            );
            // Autofill, keyboard learning and saved view state are all off, so a typed name does
            // not persist outside the library.
            field.setImportantForAutofill(
                    View.IMPORTANT_FOR_AUTOFILL_NO
            );
            field.setSaveEnabled(false);
            // The cap is 40 chars, counted in UTF-16 units.
            field.setFilters(new InputFilter[] {
                    new InputFilter.LengthFilter(40)
            });
            field.setText(value);
            field.setHint("技能名称");
            editor.addView(field);
            Glass.button(editor, buttonTitle, false, () -> {
                if (!ready()) {
                    return;
                }
                // A draft may be saved only if it is still the current draft and still equals the
                // live template. Otherwise a stale demonstration would be stored.
                if (currentDraft
                        && (
                                draft != template
                                        || !template.matches(
                                                templates.get(template.action)
                                        )
                        )) {
                    status.setText("模板已变化，请放弃草稿后刷新。");
                    return;
                }
                String nextTitle = field.getText()
                        .toString()
                        .trim();
                // A blank name is rejected here, because an empty title is treated as a delete in
                // savePersonal.
                if (nextTitle.isEmpty()) {
                    field.setError("请输入技能名称");
                    return;
                }
                try {
                    savePersonal(
                            template.action,
                            template.privateCopy(nextTitle)
                    );
                } catch (JSONException ignored) {
                    status.setText("无法保存，请检查名称。");
                }
            });
        }

        /**
         * Runs on the UI thread for every disk result. Results are dropped if the page is gone or
         * the binding was replaced. The busy state is cleared only for the binding that started
         * the task.
         */
        boolean finishDisk(Binding expected) {
            if (!showing() || binding != expected) {
                return false;
            }
            busy(false);
            // The scope can change while the disk work runs. The list is then cleared instead of
            // showing data from the old scope.
            if (!scopeCurrent()) {
                clearScope("账号、手机或人设已变化，请刷新技能列表。");
                return false;
            }
            return true;
        }

        void loadPersonal(Binding expected, String expectedLogin) {
            busy(true);
            Context context = page.c.getApplicationContext();
            DISK.execute(() -> {
                EnumMap<Action, String> result =
                        new EnumMap<>(Action.class);
                JSONObject counts = null;
                boolean readCounts = false;
                try {
                    Class<?> store = Class.forName(
                            "com.pelberio.mika.bridge.PhoneOperationLibrary"
                    );
                    Method read = store.getMethod(
                            "read",
                            Context.class,
                            String.class,
                            String.class,
                            long.class,
                            String.class
                    );
                    // Each action is read on its own, so one unreadable item leaves the rest
                    // usable. The loop stops as soon as the login differs.
                    for (Action action : Action.values()) {
                        if (!sameLogin(expectedLogin)) {
                            break;
                        }
                        try {
                            String value =
                                    (String) read.invoke(
                                            null,
                                            context,
                                            expected.device,
                                            expected.persona,
                                            expected.generation,
                                            action.wireId
                                    );
                            result.put(action, value);
                        } catch (
                                ReflectiveOperationException
                                        | LinkageError ignored
                        ) {
                            // Only the unreadable item is skipped.
                        }
                    }
                    if (sameLogin(expectedLogin)) {
                        // A null result here still counts as readable and means suggestions are
                        // off. A non-JSONObject result fails the cast and leaves the store
                        // unreadable.
                        counts = (JSONObject)
                                store.getMethod(
                                        "readSuggestionCounts",
                                        Context.class,
                                        String.class,
                                        String.class,
                                        long.class
                                ).invoke(
                                        null,
                                        context,
                                        expected.device,
                                        expected.persona,
                                        expected.generation
                                );
                        readCounts = true;
                    }
                } catch (
                        Exception
                                | LinkageError ignored
                ) {
                    // A missing or malformed bridge fails closed.
                }
                EnumMap<Action, String> ready = result;
                JSONObject readCountsResult = counts;
                boolean ok = readCounts;
                page.root.post(() -> {
                    if (!finishDisk(expected)) {
                        return;
                    }
                    // The map is replaced, not merged. Actions that failed to read become absent,
                    // which blocks saving them until the next load.
                    saved.clear();
                    saved.putAll(ready);
                    libraryReady = true;
                    suggestionCounts = readCountsResult;
                    suggestionsReadable = ok;
                    // Example: if one of five actions failed to read, the size is 4, not 5, and
                    // the partial-read notice is shown.
                    if (ready.size() != Action.values().length) {
                        status.setText(
                                "部分本机技能暂不可读，可以手动运行共享操作。"
                        );
                    }
                    renderPersonal();
                });
            });
        }

        /**
         * Writes or deletes one skill. The previous value acts as an expected value for the
         * library's replace, and the title becomes the new value, where "" deletes.
         */
        void savePersonal(Action action, String title) {
            Binding expected = binding;
            String expectedPrevious = saved.get(action);
            String expectedLogin = login;
            // Absent means the item was never read, so there is no expected value to compare
            // against.
            if (expectedPrevious == null) {
                status.setText("此技能暂不可保存，请刷新后重试。");
                return;
            }
            // Only a first save of a non-empty draft for this action qualifies for a community
            // recommendation. Renames, replacements and deletes do not.
            Template savedDraft =
                    expectedPrevious.isEmpty()
                            && !title.isEmpty()
                            && draft != null
                            && draft.action == action
                            ? draft
                            : null;
            busy(true);
            status.setText("正在保存本机技能…");
            Context context = page.c.getApplicationContext();
            Template ready = savedDraft;
            DISK.execute(() -> {
                String result = null;
                try {
                    Method replace = Class.forName(
                            "com.pelberio.mika.bridge.PhoneOperationLibrary"
                    ).getMethod(
                            "replace",
                            Context.class,
                            String.class,
                            String.class,
                            long.class,
                            String.class,
                            String.class,
                            String.class
                    );
                    // If the login has changed, no write happens and the null result is reported
                    // as a failed save.
                    if (sameLogin(expectedLogin)) {
                        result = (String) replace.invoke(
                                null,
                                context,
                                expected.device,
                                expected.persona,
                                expected.generation,
                                action.wireId,
                                expectedPrevious,
                                title
                        );
                    }
                } catch (Exception | LinkageError ignored) {
                    // Handled as a fail-closed write result.
                }
                String saveResult = result;
                page.root.post(() -> {
                    if (!finishDisk(expected)) {
                        return;
                    }
                    if (saveResult == null) {
                        status.setText("未能保存本机修改，请检查名称或取消编辑后刷新重试。");
                        return;
                    }
                    // The returned value becomes the expected previous value for the next save of
                    // this action.
                    saved.put(action, saveResult);
                    draft = null;
                    renaming = null;
                    deleting = null;
                    status.setText(
                            saveResult.isEmpty()
                                    ? "已删除本机技能。"
                                    : "已保存 · 仅此手机和人设可见。"
                    );
                    renderPersonal();
                    // The recommendation is sent only after the local save is committed and the
                    // list redrawn.
                    if (!saveResult.isEmpty() && ready != null) {
                        recommend(expected, ready);
                    }
                });
            });
        }

        /**
         * A best-effort server post that is sent only when every gate passes. Local storage never
         * depends on its outcome.
         */
        void recommend(
                Binding expected,
                Template shared
        ) {
            // The binding, the scope and the template are checked again because this runs after an
            // asynchronous save.
            if (!communitySupported
                    || !autoRecommend
                    || shareUpdating
                    || recommendationPaused
                    || binding != expected
                    || !scopeCurrent()
                    || !shared.matches(
                            templates.get(shared.action)
                    )) {
                return;
            }
            try {
                // The session cookie cache is cleared before each recommendation post.
                api.clearSessionCookieCache();
                // JSONException from building the body is thrown inside the try and ends here
                // silently.
                api.post(
                        "/api/plugins/phone/operation-skills/recommend",
                        expected.request()
                                .put("name", shared.name)
                                .put(
                                        "revision",
                                        shared.revision
                                )
                                .put(
                                        "client_action",
                                        shared.action.wireId
                                ),
                        response -> {
                            // The response is ignored; the personal save
                            // has already succeeded.
                        }
                );
            } catch (Exception ignored) {
                // Shared recommendation never affects private storage.
            }
        }
    }
}
