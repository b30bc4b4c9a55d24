/*
 * Adds a web-search setting panel to a dialog, with a switch, a status line and a retry button.
 * The panel loads the account setting from the server each time it is attached to a window, and
 * the switch posts changes back. A session key captured before each request, together with
 * attachment, decides whether a reply is still shown, reloaded or dropped. A pending flag allows
 * only one request at a time.
 */
package cn.ka587.xingling;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONObject;

final class WorldbookSearchSettings implements View.OnAttachStateChangeListener {
    final NativeApiClient api; final NativeStoryWorld.Palette p = new NativeStoryWorld.Palette();
    final LinearLayout box; final Switch toggle; final TextView status; final Button retry;
    /**
     * known means the last reply held valid enabled and available values; until then the switch
     * stays off and disabled.
     */
    String session = ""; boolean known, enabled, available, pending;

    private WorldbookSearchSettings(Activity activity, NativeApiClient client) {
        api = client; box = WorldbookNativeUi.col(activity); WorldbookNativeUi.pad(box, 12, 12);
        box.setTag(this);
        box.setBackground(WorldbookNativeUi.shape(activity, p.panel, p.edge, 16));
        WorldbookNativeUi.heading(box, p, "联网搜索", 0);
        WorldbookNativeUi.note(box, p,
                "用于世界书 AI 创作。开启只允许使用工具，实际调用才按次计费。", 4);
        toggle = new Switch(activity); toggle.setText("允许本账号联网搜索");
        toggle.setTextColor(p.text); toggle.setMinHeight(WorldbookNativeUi.dp(activity, 48));
        toggle.setEnabled(false);
        toggle.setOnClickListener(ignored -> save(toggle.isChecked())); WorldbookNativeUi.add(box, toggle, 8);
        status = WorldbookNativeUi.note(box, p, "正在读取设置…", 4);
        status.setAccessibilityLiveRegion(TextView.ACCESSIBILITY_LIVE_REGION_POLITE);
        retry = WorldbookNativeUi.button(activity, p, "重新读取", false, this::load);
        retry.setVisibility(View.GONE); WorldbookNativeUi.add(box, retry, 8);
        box.addOnAttachStateChangeListener(this);
    }
    /**
     * The panel stores itself as its box's tag, so calling this again on a dialog that already has
     * one adds nothing.
     */
    static void attach(Activity activity, NativeApiClient client, LinearLayout dialog) {
        for (int i = 0; i < dialog.getChildCount(); i++) {
            if (dialog.getChildAt(i).getTag() instanceof WorldbookSearchSettings) return;
        }
        WorldbookNativeUi.add(dialog, new WorldbookSearchSettings(activity, client).box, 12);
    }

    @Override public void onViewAttachedToWindow(View view) { load(); }
    @Override public void onViewDetachedFromWindow(View view) { }

    /**
     * A reply is used only while the panel is on screen and the login session matches the one
     * captured when the request was sent.
     */
    boolean active() {
        return box.isAttachedToWindow() && WorldbookNativeUi.sameSession(api, session);
    }
    void render(String value, boolean showRetry) {
        // The switch always shows the last confirmed value, not the user's tap, and is locked
        // while a request is pending.
        toggle.setChecked(known && enabled); toggle.setEnabled(known && !pending);
        status.setText(value); retry.setVisibility(showRetry ? View.VISIBLE : View.GONE);
        retry.setEnabled(!pending);
    }
    void load() {
        // known is cleared before each read, so the switch stays disabled until a reply is
        // validated.
        if (pending) return; session = api.worldbookSessionKey(); known = false;
        if (session.isEmpty()) { render("登录后可读取联网搜索设置。", true); return; }
        pending = true; render("正在读取设置…", false);
        api.get("/api/plugins/web-search", response -> {
            // pending is cleared first so that, if the session changed while the panel stayed
            // attached, load() can start a fresh read; a reply after detaching is dropped.
            pending = false; if (active()) accept(response, false);
            else if (box.isAttachedToWindow()) load();
        });
    }
    void save(boolean value) {
        // A save that cannot be sent puts the switch back to the last confirmed value.
        if (!active() || pending || !known) { toggle.setChecked(known && enabled); return; }
        pending = true; render("正在保存设置…", false);
        api.post("/api/plugins/web-search", NativeStoryWorld.json("enabled", value), response -> {
            pending = false; if (active()) accept(response, true);
            else if (box.isAttachedToWindow()) load();
        });
    }
    void accept(NativeApiClient.Response response, boolean saved) {
        JSONObject value = response.data.optJSONObject("web_search");
        // The reply must pass the shared check and hold real booleans for both fields; otherwise
        // the state becomes unknown and retry is offered.
        if (!WorldbookNativeUi.good(response, value)
                || !(value.opt("enabled") instanceof Boolean)
                || !(value.opt("available") instanceof Boolean)) {
            known = false; render(response.message(saved ? "未确认是否保存成功，请重新读取" : "未能读取设置，请重试"), true);
            return;
        }
        // The setting can be on while the platform has the service off; the status line then says
        // searches are paused.
        known = true; enabled = value.optBoolean("enabled"); available = value.optBoolean("available");
        render((saved ? "已保存 · " : "") + (enabled ? "账号已开启" : "账号已关闭")
                + (available ? "" : " · 平台当前停用，暂不执行联网搜索"), false);
    }
}
