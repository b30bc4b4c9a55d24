package cn.ka587.xingling;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The emoji panel of the chat composers: a bottom sheet of emoji that are inserted into the input
 * at the cursor and, under a chat screen, the account's sticker groups (as the sticker settings
 * page manages them); a tapped sticker is sent as an image through the chat screen. One panel per
 * activity; a call screen closes it.
 */
final class NativeEmojiPicker {
    private static final String[] EMOJI = {
            "😀", "😁", "😂", "🤣", "😊", "😍", "😘", "😜", "🤔", "😎", "😭", "😡",
            "😳", "😴", "🥺", "😅", "😉", "🙃", "🤗", "🤭", "😏", "😒", "😤", "😱",
            "👍", "👎", "👏", "🙏", "💪", "👌", "✌️", "🤝", "❤️", "💔", "💕", "✨",
            "🌹", "🎉", "🎁", "☕", "🍰", "🌙", "⭐", "🔥", "💤", "💯", "❓", "❗"};
    private static final Map<Activity, WeakReference<Dialog>> OPEN = new WeakHashMap<>();

    private NativeEmojiPicker() {
    }

    static void bind(View button, Context context, EditText input, NativeApiClient api,
                     String personaId) {
        bind(button, context, input, api, personaId, null);
    }

    static void bind(View button, Context context, EditText input, NativeApiClient api,
                     String personaId, NativeChatView.Screen screen) {
        if (button == null || input == null) return;
        button.setOnClickListener(view -> show(context, input, api, screen));
    }

    static void show(Context context, EditText input, NativeApiClient api, NativeChatView.Screen screen) {
        Activity found = activity(context);
        // The composers may pass the application context; the input then names the activity.
        final Activity activity = found != null ? found : activity(input.getContext());
        if (activity == null || activity.isFinishing()) return;
        dismissForCall(activity);
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        GridLayout grid = new GridLayout(activity);
        grid.setColumnCount(8);
        int padding = NativeUi.dp(activity, 10);
        grid.setPadding(padding, padding, padding, padding);
        int cell = (activity.getResources().getDisplayMetrics().widthPixels - 2 * padding) / 8;
        for (String emoji : EMOJI) {
            TextView item = new TextView(activity);
            item.setText(emoji);
            item.setTextSize(24f);
            item.setGravity(Gravity.CENTER);
            item.setContentDescription(emoji);
            item.setOnClickListener(view -> insert(input, emoji));
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = cell;
            params.height = NativeUi.dp(activity, 46);
            grid.addView(item, params);
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.setBackground(NativeUi.round(NativeUi.LIGHT ? Color.WHITE : Color.rgb(34, 30, 40),
                NativeUi.dp(activity, 16), 0, Color.TRANSPARENT));
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.addView(grid);
        if (api != null && screen != null) stickers(activity, dialog, panel, api, screen, cell);
        scroll.addView(panel);
        dialog.setContentView(scroll);
        dialog.setOnDismissListener(ignored -> {
            WeakReference<Dialog> current = OPEN.get(activity);
            if (current != null && current.get() == dialog) OPEN.remove(activity);
        });
        OPEN.put(activity, new WeakReference<>(dialog));
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    Math.min(NativeUi.dp(activity, 280),
                            activity.getResources().getDisplayMetrics().heightPixels / 2));
        }
    }

    /** The groups as the sticker settings page reads them: each emotion's images under its group name. */
    private static void stickers(Activity activity, Dialog dialog, LinearLayout panel, NativeApiClient api,
                                 NativeChatView.Screen screen, int cell) {
        TextView status = NativeUi.text(activity, "正在读取表情包…", 13, NativeUi.MUTED, false);
        status.setPadding(NativeUi.dp(activity, 14), 0, NativeUi.dp(activity, 14), NativeUi.dp(activity, 10));
        panel.addView(status);
        api.get(NativePayloadProtection.decryptString(""), response -> {
            JSONArray groups = response.data.optJSONArray("groups");
            status.setText(!response.isSuccessful() ? response.message("表情包读取失败")
                    : groups == null || groups.length() == 0 ? "暂无表情包" : "");
            for (int g = 0; groups != null && g < groups.length(); g++) {
                JSONObject group = groups.optJSONObject(g);
                JSONArray emotions = group == null ? null : group.optJSONArray("emotions");
                if (emotions == null) continue;
                panel.addView(NativeUi.text(activity, group.optString("name", "未命名分组"), 13, NativeUi.MUTED, true));
                GridLayout row = new GridLayout(activity);
                row.setColumnCount(4);
                for (int e = 0; e < emotions.length(); e++) {
                    JSONObject emotion = emotions.optJSONObject(e);
                    JSONArray images = emotion == null ? null : emotion.optJSONArray("images");
                    for (int i = 0; images != null && i < images.length(); i++) {
                        ImageView sticker = new ImageView(activity);
                        sticker.setContentDescription(emotion.optString("name", "表情包"));
                        api.loadBitmap(images.optString(i), bitmap -> {
                            if (bitmap == null) return;
                            sticker.setImageBitmap(bitmap);
                            sticker.setOnClickListener(view -> send(activity, dialog, screen, bitmap));
                        });
                        row.addView(sticker, new GridLayout.LayoutParams(new ViewGroup.LayoutParams(cell * 2, cell * 2)));
                    }
                }
                panel.addView(row);
            }
        });
    }

    /** Stages the sticker in the chat screen's draft, as an approved image, and sends it. */
    private static void send(Activity activity, Dialog dialog, NativeChatView.Screen screen, Bitmap bitmap) {
        File file = new File(activity.getCacheDir(), "sticker-" + System.nanoTime() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception ignored) {
            return;
        }
        if (NativeChatAttachments.stageApprovedImage(screen, file, bitmap)) NativeChatAttachments.send(screen);
        dialog.dismiss();
    }

    private static void insert(EditText input, String emoji) {
        int start = Math.max(0, input.getSelectionStart());
        int end = Math.max(0, input.getSelectionEnd());
        input.getText().replace(Math.min(start, end), Math.max(start, end), emoji);
    }

    /** Closes the activity's panel before a call screen or chooser opens. */
    static void dismissForCall(Activity activity) {
        if (activity == null) return;
        WeakReference<Dialog> open = OPEN.remove(activity);
        Dialog dialog = open == null ? null : open.get();
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    private static Activity activity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
