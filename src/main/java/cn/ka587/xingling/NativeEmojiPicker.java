package cn.ka587.xingling;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The emoji panel of the chat composers: a bottom sheet of emoji that are inserted into the input
 * at the cursor. One panel per activity; a call screen closes it.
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
        button.setOnClickListener(view -> show(context, input));
    }

    static void show(Context context, EditText input) {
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
        scroll.addView(grid);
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
