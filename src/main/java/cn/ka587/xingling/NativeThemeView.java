/*
 * Declares the theme screen's callback interface and a Screen holder that keeps the chat
 * background preview, its status text and its enable switch in step with what NativeChatBackground
 * has stored. Building the screen is handed to NativeDiyThemeEditor.settings. The static handlers
 * apply a palette only when it differs from the selected one. After a background toggle or clear,
 * they call refreshChatBackground so the widgets reread storage.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

final class NativeThemeView {
    private NativeThemeView() {
    }

    /**
     * Callbacks the screen raises; the implementer decides how applying a theme, picking a chat
     * color or background, and closing take effect.
     */
    interface Actions {
        void apply(String themeId);
        void chooseChatColor();
        void chooseChatBackground();
        void close();
    }

    static final class Screen {
        final View root;
        private final Context context;
        private final ImageView backgroundPreview;
        private final TextView backgroundState;
        private final Switch backgroundEnabled;

        /**
         * The constructor ends with a refresh, so the widgets show stored state as soon as the
         * Screen exists.
         */
        Screen(View root, Context context, ImageView backgroundPreview,
               TextView backgroundState, Switch backgroundEnabled) {
            this.root = root; this.context = context;
            this.backgroundPreview = backgroundPreview;
            this.backgroundState = backgroundState;
            this.backgroundEnabled = backgroundEnabled;
            refreshChatBackground();
        }

        /**
         * With no stored image, the switch is unchecked and disabled. With an image, the switch
         * mirrors the stored enabled flag, and the status text is chosen from the switch after it
         * has been set.
         */
        void refreshChatBackground() {
            if (backgroundPreview == null) return;
            Bitmap bitmap = NativeChatBackground.load(context);
            if (bitmap == null) {
                backgroundPreview.setImageDrawable(null);
                backgroundPreview.setBackground(NativeUi.screenBackground(context));
                backgroundState.setText("尚未选择本机图片");
                backgroundEnabled.setChecked(false);
                backgroundEnabled.setEnabled(false);
                return;
            }
            backgroundPreview.setBackgroundColor(Color.TRANSPARENT);
            backgroundPreview.setImageBitmap(bitmap);
            backgroundEnabled.setEnabled(true);
            backgroundEnabled.setChecked(NativeChatBackground.isEnabled(context));
            backgroundState.setText(backgroundEnabled.isChecked()
                    ? "已覆盖所有私聊背景" : "图片已保存在本机，当前未启用");
        }
    }

    private static void applyPalette(LinearLayout host, NativeTheme.Palette palette,
                                     Context context, Actions actions) {
        host.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        // Tapping the already selected palette gives haptic feedback but does not reapply the
        // theme.
        if (!palette.id.equals(NativeTheme.selectedId(context))) {
            actions.apply(palette.id);
        }
    }

    private static void onBackgroundToggle(Context context, Screen screen,
                                           CompoundButton shortcut, boolean enabled) {
        // Changes made while the switch is not pressed are ignored, which filters out programmatic
        // setChecked calls such as the one in refreshChatBackground.
        if (!shortcut.isPressed()) return;
        boolean saved = NativeChatBackground.setEnabled(context, enabled);
        // If enabling could not be saved, the switch is turned back off so it does not show a
        // state that storage lacks.
        if (enabled && !saved) shortcut.setChecked(false);
        screen.refreshChatBackground();
    }

    private static void onBackgroundClear(Context context, Screen screen) {
        NativeChatBackground.clear(context); screen.refreshChatBackground();
    }

    static Screen create(Context context, Actions actions) {
        return NativeDiyThemeEditor.settings(context, actions);
    }
}
