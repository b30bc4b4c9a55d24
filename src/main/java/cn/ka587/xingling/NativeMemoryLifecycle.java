/*
 * Adds a memory-fade switch to a settings page and reads it back, and builds the list of memory
 * entries with a permanent first entry placed ahead of the stored memories. attachFade adds a
 * tagged Switch and an explanatory note. saveFade finds that Switch by its tag and writes its
 * state into the settings object it is given. withFirstContact uses a recorded first memory when
 * valid, otherwise first-contact data, and gives stored items without an index their array
 * position. onStoryFirstTouch reuses that builder so a tap on the first-contact card opens
 * showProtected's dialog for the permanent entry.
 */
package cn.ka587.xingling;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeMemoryLifecycle {
    /**
     * This tag is the only link between attachFade and saveFade, because saveFade finds the Switch
     * solely by it.
     */
    private static final String TAG = "pe-memory-fade";

    static void attachFade(LinearLayout page, JSONObject settings) {
        Context context = page.getContext();
        Switch fade = new Switch(context);
        fade.setTag(TAG);
        fade.setText("记忆逐月淡化");
        fade.setTextSize(16);
        fade.setTextColor(NativeUi.TEXT);
        // A null settings object or a missing key leaves fading switched on.
        fade.setChecked(settings == null || settings.optBoolean("fade_enabled", true));
        // Converts 12dp to pixels, rounding to nearest; density 2.75 gives 33 + 0.5 = 33.5, which
        // the int cast truncates to 33.
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density + 0.5f);
        fade.setPadding(0, pad, 0, pad);
        page.addView(fade, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView note = new TextView(context);
        note.setText("每月最多3条普通记忆各降一级：3→2→1→0，0时遗忘。首条记忆作为回忆起点永久保留，聊天清理不改变起点。关闭后超出容量将清理最旧的普通记忆。");
        note.setTextSize(13);
        note.setTextColor(NativeUi.MUTED);
        note.setPadding(0, 0, 0, pad);
        page.addView(note, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * The settings object changes only when the page still holds a Switch with the tag and
     * settings is non-null; a JSONException is rethrown unchecked.
     */
    static void saveFade(View page, JSONObject settings) {
        View view = page == null ? null : page.findViewWithTag(TAG);
        if (view instanceof Switch && settings != null) {
            try { settings.put("fade_enabled", ((Switch) view).isChecked()); }
            catch (JSONException e) { throw new IllegalStateException(e); }
        }
    }

    /**
     * Formats an offset timestamp in Beijing time; if parsing throws any runtime exception, the
     * raw text is returned unchanged.
     */
    private static String time(String raw) {
        try { return OffsetDateTime.parse(raw).atZoneSameInstant(ZoneId.of("Asia/Shanghai")).format(DateTimeFormatter.ofPattern("yyyy年M月d日 HH:mm")); }
        catch (RuntimeException ignored) { return raw; }
    }

    /**
     * Returns a new array in which any permanent entry comes first, with index -1, outside the
     * positions 0 and up given to stored items.
     */
    static JSONArray withFirstContact(JSONObject memory) {
        JSONArray out = new JSONArray();
        JSONObject contact = memory == null ? null : memory.optJSONObject("first_contact");
        JSONObject firstMemory = memory == null ? null : memory.optJSONObject("first_memory");
        // first_memory is used only when its source is memory_record and its timestamp is
        // non-empty. Otherwise first_contact is used if it has a timestamp, and with neither the
        // result holds only stored memories.
        if (firstMemory != null && "memory_record".equals(firstMemory.optString("source", "")) && !firstMemory.optString("timestamp", "").isEmpty()) {
            try {
                JSONObject first = new JSONObject();
                first.put("index", -1);
                first.put("permanent", true);
                first.put("summary", "首条记忆 · 永久保留\n" + time(firstMemory.optString("timestamp")) + "（北京时间）\n回忆起点以这条保留记忆为准，聊天记录清理不会改变起点。\n首条记忆内容：\n" + firstMemory.optString("content", "") + "\n\n这是记忆记录，不是当时逐字聊天原文。");
                first.put("created_at", firstMemory.optString("timestamp"));
                first.put("importance", 3);
                out.put(first);
            } catch (JSONException e) { throw new IllegalStateException(e); }
        } else if (contact != null && !contact.optString("timestamp", "").isEmpty()) {
            try {
                String content = contact.optString("content", "");
                boolean earliestRetained = "earliest_retained".equals(contact.optString("history_scope", ""));
                // A message counts as a confirmed first message only when history_scope is not
                // earliest_retained and source is user_message; a missing source counts as
                // user_message.
                boolean confirmedFirst = !earliestRetained
                    && "user_message".equals(contact.optString("source", "user_message"));
                String body = (confirmedFirst ? "首次聊天 · 永久保留\n" : "最早可恢复消息 · 永久保留\n") + time(contact.optString("timestamp")) + "（北京时间）\n来源：" + (confirmedFirst ? "用户聊天原始记录" : "可恢复记录，首次聊天尚未确认") + (confirmedFirst ? "\n用户第一句话原文：\n" : "\n消息原文（不是已确认的第一句话）：\n") + (content.isEmpty() ? "原文暂未恢复，不会自动编造。" : content);
                // If earlier_memory_record_at is absent, time receives empty text, parsing fails,
                // and the time shows as empty.
                if (earliestRetained) body += "\n\n存在更早的普通记忆记录：" + time(contact.optString("earlier_memory_record_at")) + "（北京时间）。当前保存的原文不足以证明这是真正第一句话；不会用记忆总结冒充聊天原文。";
                JSONObject first = new JSONObject();
                first.put("index", -1); first.put("permanent", true); first.put("summary", body);
                first.put("created_at", contact.optString("timestamp")); first.put("importance", 3);
                out.put(first);
            } catch (JSONException e) { throw new IllegalStateException(e); }
        }
        JSONArray stored = memory == null ? null : memory.optJSONArray("memories");
        if (stored != null) for (int i = 0; i < stored.length(); i++) {
            JSONObject item = stored.optJSONObject(i);
            if (item != null) {
                // Items without an index are copied before the index is set, so the stored array's
                // objects are not modified; items that already have one are added as the same
                // object.
                if (!item.has("index")) {
                    try { item = new JSONObject(item.toString()); item.put("index", i); }
                    catch (JSONException e) { throw new IllegalStateException(e); }
                }
                out.put(item);
            }
        }
        return out;
    }

    static void onStoryFirstTouch(View root, MotionEvent event, JSONObject memory) {
        // Only finger-up events are handled; every other action and any null argument returns
        // without effect.
        if (root == null || event == null || memory == null || event.getAction() != MotionEvent.ACTION_UP) return;
        float density = root.getResources().getDisplayMetrics().density;
        // Only a tap inside the first-contact card area opens the protected entry.
        if (event.getY() < 305f * density || event.getY() > 359f * density
            || event.getX() < 22f * density || event.getX() > root.getWidth() - 22f * density) return;
        JSONObject contact = memory.optJSONObject("first_contact");
        try {
            // Without first_contact, a contact object is assembled from first_user_message_at and
            // first_user_message_text. If that time is empty and first_memory is missing, nothing
            // opens.
            if (contact == null) {
                String firstAt = memory.optString("first_user_message_at", "");
                if (firstAt.isEmpty() && memory.optJSONObject("first_memory") == null) return;
                contact = new JSONObject();
                contact.put("timestamp", firstAt);
                contact.put("content", memory.optString("first_user_message_text", ""));
            }
            // Only the first-contact fields are passed so that index 0 of the result can only be
            // the permanent entry, never a stored memory; an empty result opens nothing.
            JSONObject forProtection = new JSONObject();
            forProtection.put("first_contact", contact);
            if (memory.optJSONObject("first_memory") != null) forProtection.put("first_memory", memory.optJSONObject("first_memory"));
            JSONObject first = withFirstContact(forProtection).optJSONObject(0);
            if (first != null) {
                root.performClick();
                showProtected(root.getContext(), first);
            }
        } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    static boolean showProtected(Context activity, JSONObject memory) {
        // Only entries flagged permanent are shown; returning false tells the caller no dialog was
        // opened.
        if (memory == null || !memory.optBoolean("permanent", false)) return false;
        // The dialog theme, text colour and window background all follow the same NativeUi.LIGHT
        // flag.
        ContextThemeWrapper context = new ContextThemeWrapper(activity, NativeUi.LIGHT ? android.R.style.Theme_DeviceDefault_Light_Dialog_Alert : android.R.style.Theme_DeviceDefault_Dialog_Alert);
        TextView body = new TextView(context);
        body.setText(memory.optString("summary", "") + "\n\n不参与记忆淡化与容量清理，不能在普通记忆中编辑或删除。");
        body.setTextColor(NativeUi.LIGHT ? 0xFF111827 : 0xFFF3F4F6);
        body.setTextSize(16);
        body.setTextIsSelectable(true);
        int pad = (int) (24 * activity.getResources().getDisplayMetrics().density + 0.5f);
        body.setPadding(pad, pad / 2, pad, pad / 2);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(body);
        AlertDialog dialog = new AlertDialog.Builder(context).setTitle("系统保护 · 永久记忆").setView(scroll).setPositiveButton("知道了", null).show();
        // The window may be null, so the background is set only when it exists.
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(new ColorDrawable(NativeUi.LIGHT ? 0xFFFFFFFF : 0xFF202A36));
        return true;
    }
}
