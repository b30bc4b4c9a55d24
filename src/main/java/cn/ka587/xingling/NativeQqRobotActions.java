/*
 * Adds action rows to a QQ robot card and then rearranges that card, working against a host screen
 * object whose private fields (api, destroyed, sessionId, qrVersion, handler) and private load
 * method it reaches only by reflection. append builds one Actions per card; render adds the
 * buttons and posts compactCard, which regroups the card's children once the current main-loop
 * work is done. Every click passes through a shared busy and alive gate. post sends a request with
 * bot_id, disables all buttons until the reply is handled on the main thread, and runs a success
 * callback only for an ok reply, which may reload the screen. Owner verification runs chooseScene,
 * then the owner-code request, then showChallenge.
 */
package cn.ka587.xingling;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** QQ 机器人卡片上的操作：连接、验证主人、日额度与退出登录。 */
public final class NativeQqRobotActions {
    private static final String PREFIX = "/api/commercial/qq-hub";

    private NativeQqRobotActions() {}

    /**
     * Returns silently when any argument is null or the bot id is missing or not positive, since
     * optLong falls back to 0. A reflection failure while building or rendering shows a long toast
     * asking to reopen the page.
     */
    public static void append(Object owner, LinearLayout card, JSONObject bot) {
        if (owner == null || card == null || bot == null || bot.optLong("id", 0L) <= 0L) return;
        try {
            new Actions(owner, card, bot).render();
        } catch (ReflectiveOperationException ignored) {
            Toast.makeText(card.getContext(), "机器人操作暂不可用，请重新打开页面",
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the field up on the runtime class only, so a field declared in a superclass is not
     * found and NoSuchFieldException is thrown; setAccessible lets private fields be read and
     * written.
     */
    private static Field field(Object target, String name) throws ReflectiveOperationException {
        Field value = target.getClass().getDeclaredField(name);
        value.setAccessible(true);
        return value;
    }

    /**
     * Holds the state for one card; busy and the buttons list are shared by every button it
     * creates so they can be enabled and disabled together.
     */
    private static final class Actions {
        final Object screen;
        final LinearLayout card;
        final JSONObject bot;
        final NativeApiClient api;
        final Context context;
        final Handler main = new Handler(Looper.getMainLooper());
        final List<TextView> buttons = new ArrayList<>();
        /**
         * Set at the end of render to the last child of the owner row and used as the popup menu's
         * anchor.
         */
        View moreAnchor;
        /**
         * True from sending a request until its reply is handled on the main thread; while set,
         * clicks, confirm, chooseScene and post all do nothing.
         */
        boolean busy;

        Actions(Object screen, LinearLayout card, JSONObject bot) throws ReflectiveOperationException {
            this.screen = screen;
            this.card = card;
            this.bot = bot;
            // The client is read once from the screen's api field; a missing field throws, and
            // append turns that into the toast.
            api = (NativeApiClient) field(screen, "api").get(screen);
            context = card.getContext();
        }

        boolean alive() {
            // The screen counts as alive while its destroyed flag is false; any reflection failure
            // counts as not alive, which stops every gated action.
            try { return !field(screen, "destroyed").getBoolean(screen); }
            catch (ReflectiveOperationException ignored) { return false; }
        }

        /**
         * Unwraps the ContextWrapper chain at most 12 levels deep. It returns null when the
         * activity is finishing or destroyed, when the chain ends in a non-wrapper, when a wrapper
         * returns itself, or when the depth runs out; callers then skip showing dialogs.
         */
        Activity activity() {
            Context current = context;
            for (int depth = 0; depth < 12; depth++) {
                if (current instanceof Activity) {
                    Activity activity = (Activity) current;
                    return activity.isFinishing() || activity.isDestroyed() ? null : activity;
                }
                if (!(current instanceof ContextWrapper)) return null;
                Context next = ((ContextWrapper) current).getBaseContext();
                if (next == current) return null;
                current = next;
            }
            return null;
        }
        /**
         * Converts dp to pixels and rounds to the nearest pixel; with density 2.75, dp(10) is
         * 27.5, which rounds to 28.
         */
        int dp(int value) { return Math.round(value * context.getResources().getDisplayMetrics().density); }

        /**
         * Each row() call adds its row to the card at once, so the order here sets the child order
         * that compactCard depends on: the owner row must be the card's last child and must hold
         * exactly two buttons.
         */
        void render() {
            NativeQqHistoryPanel.append(screen, card, bot, api);
            button(row(), "", false, () -> NativeQqGroupManagement.open(
                screen, context, bot, api));
            button(row(), "", false, () -> NativeQqChannelManagement.open(
                screen, context, bot, api));
            if (bot.optBoolean("daily_quota_authorized", false)) {
                button(row(), "聊天日额度", false, () -> NativeQqGroupManagement.openDailyQuota(
                    screen, context, bot, api));
            }
            // This row is added to the card even when no start button goes into it, leaving an
            // empty row.
            LinearLayout second = row();
            // The start button shows unless the state is exactly "connected"; success toasts and
            // reloads without wiping the session.
            if (!"connected".equals(bot.optString("connection_state"))) {
                button(second, "启动连接", false, () -> post("/official/start", null, result -> {
                    toast("已提交连接，请稍后查看在线状态"); reload(false);
                }));
            }
            LinearLayout ownerRow = row();
            button(ownerRow, "验证主人", false, this::chooseScene);
            button(ownerRow, "更多 ⋮", false, () -> {
                // Picks a dark or light Material theme for the popup from the darkness of the
                // shared background colour.
                android.content.Context popupContext = new android.view.ContextThemeWrapper(
                    context, NativeQqPalette.dark(NativeQqGroupManagement.background())
                    ? android.R.style.Theme_Material : android.R.style.Theme_Material_Light);
                PopupMenu popup = new PopupMenu(popupContext, moreAnchor); popup.setGravity(Gravity.END);
                popup.getMenu().add("撤销主人"); popup.getMenu().add("退出登录");
                popup.setOnMenuItemClickListener(item -> {
                    // Menu items are matched by title; any item other than the owner reset is
                    // handled as logout.
                    if ("撤销主人".contentEquals(item.getTitle())) confirm("撤销主人绑定",
                        "撤销此机器人的主人身份和未使用口令，不删除聊天记录。", () -> post("/official/owner/reset", null,
                            r -> toast("主人绑定已撤销，请重新验证")));
                    else confirm("退出登录", "停止连接并保留配置与人设。离线机器人也可以退出。", () -> post("/official/logout", null, r -> {
                        // Logout reloads with wipeSession true, so the screen drops its session
                        // before reloading.
                        reload(true); toast("已退出登录");
                    }));
                    return true;
                }); popup.show();
            });
            // The last child of ownerRow is the "更多" button added just above.
            moreAnchor = ownerRow.getChildAt(ownerRow.getChildCount() - 1);
            // Posting defers the relayout until render and the current call stack have finished.
            card.post(this::compactCard);
        }

        /** 把卡片已有的子视图重新排成头部、状态行和操作行的紧凑布局。 */
        void compactCard() {
            // Needs title, subtitle, status and switch button at indexes 0 to 3 plus later rows,
            // so 7 children at least. A detached card, a gone screen or fewer children leaves the
            // card unchanged.
            if (!alive() || !card.isAttachedToWindow() || card.getChildCount() < 7) return;
            View title = card.getChildAt(0), subtitle = card.getChildAt(1),
                status = card.getChildAt(2), switchButton = card.getChildAt(3),
                secondarySource = card.getChildAt(card.getChildCount() - 1);
            // Bails out unless the last child is a row with exactly two views; these become
            // operations and ownerMenu.
            if (!(secondarySource instanceof LinearLayout)) return;
            LinearLayout secondary = (LinearLayout) secondarySource;
            if (secondary.getChildCount() != 2) return;
            View operations = secondary.getChildAt(0), ownerMenu = secondary.getChildAt(1);
            List<View> groupChannel = new ArrayList<>();
            // Moves every view out of the LinearLayout children between index 4 and the last
            // child, removing each one from its source first, because a view that still has a
            // parent cannot be added elsewhere. Children of other types in that range are dropped
            // by removeAllViews below.
            for (int i = 4; i < card.getChildCount() - 1; i++) {
                View child = card.getChildAt(i);
                if (!(child instanceof LinearLayout)) continue;
                LinearLayout source = (LinearLayout) child;
                while (source.getChildCount() > 0) {
                    View item = source.getChildAt(0);
                    source.removeViewAt(0);
                    groupChannel.add(item);
                }
            }
            // Clearing both containers detaches title, subtitle, status, switch button, operations
            // and ownerMenu so they can be re-added under new parents.
            secondary.removeAllViews();
            card.removeAllViews();
            card.setPadding(dp(12), dp(8), dp(12), dp(8));
            GradientDrawable cardSurface = new GradientDrawable();
            cardSurface.setColor(NativeQqGroupManagement.background());
            cardSurface.setCornerRadius(dp(18));
            card.setBackground(cardSurface);
            LinearLayout header = new LinearLayout(context);
            header.setGravity(Gravity.CENTER_VERTICAL);
            card.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView logo = new TextView(context); logo.setText("QQ");
            logo.setTextSize(16);
            logo.setGravity(Gravity.CENTER);
            int logoBackground = NativeQqGroupManagement.foreground("accent", 0xff4ade80);
            GradientDrawable logoSurface = new GradientDrawable();
            logoSurface.setColor(logoBackground);
            logoSurface.setCornerRadius(dp(12));
            logo.setBackground(logoSurface);
            logo.setTextColor(NativeQqPalette.dark(logoBackground) ? 0xffeef2f7 : 0xff0b0e13);
            header.addView(logo, new LinearLayout.LayoutParams(dp(42), dp(42)));
            LinearLayout text = new LinearLayout(context); text.setOrientation(LinearLayout.VERTICAL);
            text.setPadding(dp(10), 0, 0, 0);
            header.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            text.addView(title); text.addView(subtitle);
            if (title instanceof TextView) ((TextView) title).setTextSize(16);
            if (subtitle instanceof TextView) ((TextView) subtitle).setTextSize(11);
            title.setPadding(0, 0, 0, 0); subtitle.setPadding(0, dp(2), 0, 0);
            // Any moved TextView (Button included) whose text starts with "更多" becomes a 48dp
            // overflow icon at the end of the header.
            for (View value : groupChannel) {
                if (!(value instanceof TextView)) continue;
                TextView action = (TextView) value;
                if (!action.getText().toString().startsWith("更多")) continue;
                action.setText("⋮");
                action.setContentDescription("更多机器人操作");
                styleAction(action, false);
                action.setTextSize(24);
                header.addView(value, new LinearLayout.LayoutParams(dp(48), dp(48)));
            }
            LinearLayout statusRow = new LinearLayout(context);
            statusRow.setGravity(Gravity.CENTER_VERTICAL); card.addView(statusRow);
            status.setPadding(0, 0, 0, 0); statusRow.addView(status, new LinearLayout.LayoutParams(0, dp(48), 1));
            if (status instanceof TextView) {
                TextView statusText = (TextView) status;
                statusText.setTextSize(12); statusText.setGravity(Gravity.CENTER_VERTICAL);
            }
            // The owner menu view is relabelled and moved into the status row, followed by the
            // switch button.
            if (ownerMenu instanceof TextView) {
                ((TextView) ownerMenu).setText("更换"); styleAction((TextView) ownerMenu, false);
            }
            statusRow.addView(ownerMenu, new LinearLayout.LayoutParams(dp(56), dp(48)));
            if (switchButton instanceof TextView) {
                TextView action = (TextView) switchButton;
                action.setTextSize(11);
                action.setGravity(Gravity.CENTER_VERTICAL);
                switchButton.setPadding(dp(4), 0, 0, 0);
            }
            statusRow.addView(switchButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(48)));
            LinearLayout actionRow = new LinearLayout(context);
            actionRow.setGravity(Gravity.CENTER_VERTICAL);
            // Views already re-parented into the header are skipped. Labels starting with "频道管理"
            // or "群聊设置" get a full-width accent row of their own; the rest share actionRow in
            // equal weights.
            for (View value : groupChannel) {
                if (!(value instanceof TextView) || value.getParent() != null) continue;
                boolean primary = ((TextView) value).getText().toString().startsWith("频道管理")
                    || ((TextView) value).getText().toString().startsWith("群聊设置");
                styleAction((TextView) value, primary);
                if (primary) NativeQqGlass.apply((TextView) value, true,
                    NativeQqChannelManagement.accent(((TextView) value).getText().toString().startsWith("频道管理")));
                if (primary) card.addView(value, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
                else actionRow.addView(value, new LinearLayout.LayoutParams(0, dp(48), 1));
            }
            if (operations instanceof TextView) styleAction((TextView) operations, false);
            actionRow.addView(operations, new LinearLayout.LayoutParams(0, dp(48), 1));
            card.addView(actionRow);
            // Hides a TextView directly before the card in its parent, if there is one.
            if (card.getParent() instanceof LinearLayout) {
                LinearLayout parent = (LinearLayout) card.getParent();
                int index = parent.indexOfChild(card);
                if (index > 0 && parent.getChildAt(index - 1) instanceof TextView)
                    parent.getChildAt(index - 1).setVisibility(View.GONE);
            }
        }

        /**
         * Gives a view the compact action look: 13sp text, a 48dp minimum height and the glass
         * surface, primary or plain.
         */
        void styleAction(TextView button, boolean primary) {
            button.setTextSize(13); button.setPadding(dp(6), 0, dp(6), 0);
            button.setMinimumHeight(dp(48)); button.setGravity(Gravity.CENTER);
            NativeQqGlass.apply(button, primary);
        }

        /**
         * Appends a full-width horizontal row with a 10dp top margin to the card and returns it
         * for buttons.
         */
        LinearLayout row() {
            LinearLayout layout = new LinearLayout(context); layout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            param.topMargin = dp(10); card.addView(layout, param); return layout;
        }

        /**
         * Buttons share a row in equal weights, and each one after the first gets an 8dp left gap.
         * Every button is registered in buttons so post can toggle it, and a click is ignored
         * while busy or after the screen is destroyed.
         */
        void button(LinearLayout row, String label, boolean primary, Runnable action) {
            Button button = new Button(context); button.setAllCaps(false); button.setText(label);
            button.setTextSize(14); button.setGravity(Gravity.CENTER); button.setMinHeight(dp(48));
            button.setPadding(dp(8), dp(10), dp(8), dp(10));
            button.setTextColor(primary ? NativeQqPalette.readable(0xffef6464, NativeQqGroupManagement.background())
                    : NativeQqGroupManagement.foreground("text", 0xffeeeeee));
            button.setBackgroundTintList(ColorStateList.valueOf(NativeQqGroupManagement.background()));
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            if (row.getChildCount() > 0) param.leftMargin = dp(8);
            row.addView(button, param); buttons.add(button);
            button.setOnClickListener(view -> { if (!busy && alive()) { view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); action.run(); } });
        }

        void toast(String message) {
            if (alive()) Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }

        /**
         * Puts bot_id into the caller's body, creating one if it is null, then disables every
         * button. The reply is handed to the main looper before any view is touched. busy is
         * cleared before the alive check, but buttons are re-enabled only when the screen is still
         * alive.
         */
        void post(String path, JSONObject body, Success success) {
            if (busy || !alive() || api == null) return;
            if (body == null) body = new JSONObject();
            try { body.put("bot_id", bot.optLong("id")); }
            catch (JSONException ignored) { toast("机器人编号无效，请刷新页面"); return; }
            busy = true; for (TextView button : buttons) button.setEnabled(false);
            final JSONObject request = body;
            api.post(NativePayloadProtection.s("") + path, request, response -> main.post(() -> {
                busy = false; if (!alive()) return;
                for (TextView button : buttons) button.setEnabled(true);
                // A null reply, an unsuccessful status, a missing body or an ok value that is not
                // true all count as failure and show the reply's message instead of calling
                // success.
                if (response == null || !response.isSuccessful() || response.data == null
                        || !response.data.optBoolean("ok", false)) {
                    toast(response == null ? "" : response.message("操作失败，请重试")); return;
                }
                success.accept(response.data);
            }));
        }
        /**
         * With wipeSession, clears sessionId, raises qrVersion by one (3 becomes 4) and removes
         * every pending callback on the screen's handler, then invokes its private load. Only
         * success callbacks call this, so a reflection failure toasts that the operation succeeded
         * and the page should be reopened.
         */
        void reload(boolean wipeSession) {
            try {
                if (wipeSession) {
                    field(screen, "sessionId").set(screen, "");
                    field(screen, "qrVersion").setInt(screen, field(screen, "qrVersion").getInt(screen) + 1);
                    ((Handler) field(screen, "handler").get(screen)).removeCallbacksAndMessages(null);
                }
                if (!alive()) return;
                Method load = screen.getClass().getDeclaredMethod("load");
                load.setAccessible(true); load.invoke(screen);
            } catch (ReflectiveOperationException ignored) {
                toast("操作已成功，请重新打开机器人页面查看状态");
            }
        }

        /**
         * Needs a live activity and no request in flight. The confirm handler checks busy and
         * alive again, because either can change while the dialog is open.
         */
        void confirm(String title, String message, Runnable action) {
            Activity activity = activity(); if (activity == null || !alive() || busy) return;
            NativeQqGroupManagement.themedDialog(activity).setTitle(title).setMessage(message)
                .setNegativeButton("取消", null)
                .setPositiveButton("确认", (d, w) -> { if (!busy && alive()) action.run(); }).show();
        }

        /**
         * List index 1 maps to the "group" scene and anything else to "private"; the same index
         * tells showChallenge which instructions to show.
         */
        void chooseScene() {
            Activity activity = activity(); if (activity == null || !alive() || busy) return;
            NativeQqGroupManagement.themedDialog(activity).setTitle("验证本人的 QQ 主人身份").setItems(
                new String[]{"私聊验证", "群聊验证（需在目标群 @机器人）"}, (d, which) -> {
                    JSONObject body = new JSONObject(); try { body.put("scene", which == 1 ? "group" : "private"); }
                    catch (JSONException ignored) { return; }
                    post("/official/owner-code", body, result -> showChallenge(result, which == 1));
                }).setNegativeButton("取消", null).show();
        }

        /**
         * Reads and trims the one-time command and toasts instead when it is empty. The secret
         * sits in a one-element array so the dismiss listener can clear it, along with the shown
         * text.
         */
        void showChallenge(JSONObject result, boolean group) {
            Activity activity = activity();
            final String[] secret = {result.optString("command", "").trim()};
            if (activity == null || !alive() || secret[0].length() == 0) {
                toast("没有可用的验证口令，请重试"); return;
            }
            LinearLayout layout = new LinearLayout(activity); layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(dp(22), dp(8), dp(22), dp(8));
            layout.setBackgroundColor(NativeQqGroupManagement.background());
            TextView instruction = new TextView(activity);
            instruction.setText(group
                ? "请用本人 QQ 在目标群 @机器人，并发送下方完整口令。只认验证成功的本人，不会自动把群主当作主人。"
                : "请用本人 QQ 私聊这个机器人，发送下方完整口令。只认网站绑定者验证的本人，不会认首个发言者或自称主人者。");
            instruction.setTextSize(15);
            instruction.setTextColor(NativeQqGroupManagement.foreground("text", 0xffeeeeee));
            layout.addView(instruction); TextView command = new TextView(activity);
            command.setText(secret[0]); command.setTextSize(16);
            command.setTextColor(NativeQqGroupManagement.foreground("accent", 0xff07c160));
            command.setPadding(0, dp(16), 0, dp(16)); layout.addView(command);
            TextView replace = new TextView(activity);
            replace.setText("10 分钟有效，仅第一个验证者可用一次。不要转交他人；生成新口令后，此机器人的旧口令全部失效。新主人验证成功后，旧主人授权全部撤销；本次授权仅适用于所选私聊或群聊。");
            replace.setTextColor(NativeQqGroupManagement.foreground("text", 0xffeeeeee));
            layout.addView(replace);
            AlertDialog dialog = NativeQqGroupManagement.themedDialog(activity).setTitle("验证机器人主人")
                .setView(layout).setPositiveButton("复制口令", null).setNegativeButton("关闭", null).create();
            Runnable expire = () -> { if (dialog.isShowing()) dialog.dismiss(); };
            // Any dismissal cancels the pending expiry and wipes the command from memory and from
            // the view.
            dialog.setOnDismissListener(value -> { main.removeCallbacks(expire); secret[0] = ""; command.setText(""); });
            // The copy button's listener is replaced after show so a tap copies without closing
            // the dialog, which default AlertDialog buttons would do. The clip is flagged with
            // EXTRA_IS_SENSITIVE so the system can treat its content as sensitive.
            dialog.setOnShowListener(value -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                if (secret[0].length() == 0 || !alive()) return;
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboard == null) { toast("剪贴板不可用，请重试"); return; }
                ClipData clip = ClipData.newPlainText("QQ 主人一次性验证", secret[0]);
                PersistableBundle extras = new PersistableBundle();
                extras.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
                clip.getDescription().setExtras(extras); clipboard.setPrimaryClip(clip);
                toast("口令已复制，请用本人 QQ 发送");
            }));
            // expires_in is clamped to 1 to 600 seconds before the dialog closes itself: 900 gives
            // 600 s, 0 gives 1 s, and a missing value gives 600 s.
            dialog.show(); main.postDelayed(expire,
                Math.min(600, Math.max(1, result.optInt("expires_in", 600))) * 1000L);
        }
        /**
         * Receives the reply's data object, and only for replies whose ok flag is true.
         */
        interface Success { void accept(JSONObject data); }
    }
}
