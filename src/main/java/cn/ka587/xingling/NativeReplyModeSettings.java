/*
 * Shows a server-stored reply-mode switch on a settings screen, together with a status line and a
 * retry button that this class adds to the given layout. load() fetches the stored value; until
 * that succeeds the switch stays hidden and disabled. save() first PATCHes the general settings
 * and, only if they succeed and the switch differs from the stored value, PATCHes the mode and
 * checks the server's echo. repaintMode() derives every visible state from the fields persisted,
 * reading, saving and writeUnconfirmed, and finish() ends each save path. close() stops further UI
 * updates from late callbacks.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

final class NativeReplyModeSettings {

    private static final String MODE = "/api/commercial/reply-mode";
    private static final String PREF = "deep_thinking_enabled";

    private final Context context;
    private final Switch toggle;
    private final TextView saveButton;
    private final CharSequence idleSaveLabel;
    private final NativeApiClient api;
    private final TextView status;
    private final Button retry;
    /**
     * Null until a read succeeds, and stays null after a failed read; otherwise it is the last
     * value the server confirmed.
     */
    private Boolean persisted;
    private boolean reading;
    private boolean saving;
    /**
     * Keeps dirty() true after an unconfirmed mode write, so the next save resends the mode even
     * if the switch matches persisted.
     */
    private boolean writeUnconfirmed;
    private boolean closed;

    NativeReplyModeSettings(LinearLayout root, Switch deepThinking,
                            TextView save, NativeApiClient api) {
        this.context = root.getContext();
        toggle = deepThinking;
        saveButton = save;
        // Kept so setHeaderBusy can put the label back after showing the busy text; null when
        // there is no header button.
        idleSaveLabel = save == null ? null : save.getText();
        this.api = api;
        // Minimum touch size in pixels, for example 48 × 2.0 density = 96.
        int target = dp(48);
        deepThinking.setContentDescription("深度思考");
        deepThinking.setMinimumHeight(target);
        deepThinking.setMinimumWidth(target);
        deepThinking.getLayoutParams().height = Math.max(
                target, deepThinking.getLayoutParams().height);
        // INVISIBLE rather than GONE keeps the switch's space reserved while its value is unknown.
        deepThinking.setVisibility(View.INVISIBLE);
        deepThinking.setEnabled(false);
        deepThinking.setOnCheckedChangeListener((ignored, checked) -> {
            // Skipped before the first load, after close, and while saving, because repaintMode
            // would then show the wrong state.
            if (persisted != null && !closed && !saving) repaintMode();
        });
        status = new TextView(context);
        status.setTextColor(NativeUi.TEXT);
        status.setTextSize(14);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        root.addView(status, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        retry = new Button(context);
        retry.setAllCaps(false);
        retry.setText("重新读取");
        retry.setMinimumHeight(target);
        retry.setMinimumWidth(target);
        retry.setTextColor(NativeUi.TEXT);
        retry.setOnClickListener(v -> load());
        retry.setVisibility(View.GONE);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.gravity = Gravity.START;
        layout.topMargin = dp(8);
        root.addView(retry, layout);
    }

    void load() {
        // Does nothing once a value is loaded, so the retry button only has an effect after a
        // failed read.
        if (closed || reading || saving || persisted != null) return;
        reading = true;
        repaintMode();
        api.get(MODE, response -> {
            if (closed) return;
            Boolean mode = modeFrom(response);
            // Set while persisted is still null, so the change listener ignores it; the repaint
            // below runs once both fields agree.
            if (mode != null) toggle.setChecked(mode);
            persisted = mode;
            reading = false;
            repaintMode();
        });
    }

    void save(JSONObject settings) {
        if (closed || saving) return;
        // Without a "reply" object nothing is sent, not even the mode.
        if (settings.optJSONObject("reply") == null) {
            toast("无法保存回复设置，请重试");
            return;
        }
        boolean dirty = dirty();
        // Null means only the general settings are written; the switch is disabled while saving,
        // so this value cannot go stale.
        Boolean mode = dirty ? Boolean.valueOf(toggle.isChecked()) : null;
        saving = true;
        setHeaderBusy(true);
        repaintMode();
        api.patch("/api/settings", settings, response -> {
            if (closed) return;
            // If the general settings fail, the mode write is never attempted.
            if (!ok(response)) {
                finish("回复设置保存失败，请点保存重试。", false);
                return;
            }
            if (mode == null) {
                finish(null, true);
                return;
            }
            // Stays set until the server echoes the new mode back.
            writeUnconfirmed = true;
            api.patch(MODE, preference(mode), mutation -> {
                if (closed) return;
                Boolean confirmed = modeFrom(mutation);
                // Also fails when the echo is missing (null), leaving writeUnconfirmed set so the
                // status stays "not yet saved".
                if (!mode.equals(confirmed)) {
                    finish("深度思考保存失败，其他回复设置已保存。请点保存重试。",
                            false);
                    return;
                }
                persisted = confirmed;
                writeUnconfirmed = false;
                finish(valueText() + " · 已保存", true);
            });
        });
    }

    void close() {
        if (closed) return;
        closed = true;
        // Callbacks return early once closed, so the header button must be restored here or it
        // stays disabled.
        if (saving) setHeaderBusy(false);
        toggle.setOnCheckedChangeListener(null);
        retry.setOnClickListener(null);
    }

    private boolean dirty() {
        // Always false before a value is loaded, so nothing unknown is ever written.
        return persisted != null
                && (writeUnconfirmed
                || persisted.booleanValue() != toggle.isChecked());
    }

    private void repaintMode() {
        boolean loaded = persisted != null;
        toggle.setVisibility(loaded ? View.VISIBLE : View.INVISIBLE);
        toggle.setEnabled(loaded && !saving);
        retry.setVisibility(!loaded && !reading ? View.VISIBLE : View.GONE);
        retry.setEnabled(!saving);
        String text;
        if (!loaded) {
            text = reading
                    ? "正在读取深度思考…"
                    : "深度思考读取失败，请重新读取。";
        } else if (saving && dirty()) {
            text = "正在保存深度思考…";
        } else if (dirty()) {
            text = (toggle.isChecked() ? "待开启" : "待关闭") + " · 尚未保存";
        } else {
            text = valueText();
        }
        status.setText(text);
    }

    /**
     * Repaints first, then replaces the status; on failure the repainted text is kept as a second
     * line, for example the error followed by "待开启 · 尚未保存".
     */
    private void finish(String message, boolean success) {
        saving = false;
        setHeaderBusy(false);
        repaintMode();
        if (message != null) {
            if (persisted == null) {
                message += "\n" + status.getText();
            } else if (!success && dirty()) {
                message += "\n" + status.getText();
            }
            status.setText(message);
        }
        if (success) toast("回复设置已保存");
    }

    private void setHeaderBusy(boolean busy) {
        if (saveButton == null) return;
        saveButton.setEnabled(!busy);
        saveButton.setText(busy ? "保存中…" : idleSaveLabel);
    }

    private String valueText() {
        return Boolean.TRUE.equals(persisted) ? "已开启" : "已关闭";
    }

    private void toast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    private int dp(int value) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }

    /**
     * A missing "ok" counts as success; only an explicit false fails.
     */
    private static boolean ok(NativeApiClient.Response response) {
        return response != null && response.isSuccessful()
                && response.data != null
                && !Boolean.FALSE.equals(response.data.opt("ok"));
    }

    /**
     * Stricter than ok(): needs "ok" to be exactly true and the preference to be a JSON boolean.
     */
    private static Boolean modeFrom(NativeApiClient.Response response) {
        if (!ok(response) || !Boolean.TRUE.equals(response.data.opt("ok"))) {
            return null;
        }
        Object value = response.data.opt(PREF);
        return value instanceof Boolean ? (Boolean) value : null;
    }

    private static JSONObject preference(boolean enabled) {
        try {
            return new JSONObject().put(PREF, enabled);
        } catch (JSONException exception) {
            // Turns the checked exception into an unchecked one so callers need no try block.
            throw new IllegalStateException(exception);
        }
    }
}
