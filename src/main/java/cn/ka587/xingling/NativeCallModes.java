/*
 * Shows a bottom dialog where the user picks video, voice or cancel before a chat call, then hands
 * the choice to the hosting activity by reflection. It also holds shared window helpers for call
 * screens. The video flag travels through weak maps: open() stores it under the activity, invokes
 * the activity's showNativeVoiceCallSelected, and clears it afterwards. So attach() must run
 * inside that call to move the flag onto the screen object that isVideo() reads later. The
 * remaining methods handle insets, background bleeding, an extra choice in the picker's column,
 * and button styling.
 */
package cn.ka587.xingling;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;

final class NativeCallModes {
    /**
     * Video flags per activity, present only while open() is invoking the activity; weak keys let
     * finished activities be collected.
     */
    private static final java.util.Map<Object, Boolean> requested =
            java.util.Collections.synchronizedMap(new java.util.WeakHashMap<Object, Boolean>());
    /**
     * Video flags per call screen, copied out of requested by attach().
     */
    private static final java.util.Map<Object, Boolean> screens =
            java.util.Collections.synchronizedMap(new java.util.WeakHashMap<Object, Boolean>());
    /**
     * The value is a weak reference because a Dialog holds its activity, and a strong value would
     * keep the weak key from ever being cleared.
     */
    private static final java.util.Map<Activity, java.lang.ref.WeakReference<Dialog>> dialogs =
            new java.util.WeakHashMap<Activity, java.lang.ref.WeakReference<Dialog>>();
    static boolean isVideo(Object screen) { return Boolean.TRUE.equals(screens.get(screen)); }
    static void attach(Object screen, Object owner) {
        // remove() consumes the flag, so one request configures one screen; a missing entry means
        // voice.
        screens.put(screen, Boolean.TRUE.equals(requested.remove(owner)));
    }
    static boolean allowBackground(View voiceScreen) {
        // Reads without consuming, so this is true only while a video request keyed by this view's
        // context is still stored.
        return Boolean.TRUE.equals(requested.get(voiceScreen.getContext()));
    }

    static void choose(final Object activity, final Object userInfo) {
        if (!(activity instanceof Activity) || userInfo == null) return;
        final Activity owner = (Activity) activity;
        if (owner.isFinishing() || owner.isDestroyed()) return;
        // When NativeIncomingCalls holds a non-empty pending id, the picker is skipped and a voice
        // call opens at once; if the field cannot be read, the picker is shown as usual.
        try {
            java.lang.reflect.Field pendingField =
                    NativeIncomingCalls.class.getDeclaredField("pendingId");
            pendingField.setAccessible(true);
            Object pending = pendingField.get(null);
            if (pending instanceof String && !((String) pending).isEmpty()) {
                open(owner, userInfo, false);
                return;
            }
        } catch (ReflectiveOperationException ignored) {}
        // One picker per activity: while one is showing, a repeated request does nothing.
        java.lang.ref.WeakReference<Dialog> previous = dialogs.get(owner);
        Dialog existing = previous == null ? null : previous.get();
        if (existing != null && existing.isShowing()) return;
        NativeEmojiPicker.dismissForCall(owner);
        final Dialog dialog = new Dialog(owner);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final NativeFeaturePalette palette = new NativeFeaturePalette();
        ScrollView rootScroll = new ScrollView(owner);
        rootScroll.setBackground(NativeFeaturePalette.shape(
                owner, palette.surface, 24, palette.line));
        rootScroll.setClipToOutline(true);
        rootScroll.setVerticalScrollBarEnabled(false);
        LinearLayout content = new LinearLayout(owner);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(owner, 16), dp(owner, 16), dp(owner, 16), dp(owner, 12));
        rootScroll.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView title = new TextView(owner);
        title.setText("选择通话方式");
        title.setTextColor(palette.text);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setGravity(Gravity.CENTER);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        title.setAccessibilityHeading(true);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.bottomMargin = dp(owner, 12);
        content.addView(title, titleParams);
		// Index 0 opens video, 1 opens voice, and 2 only dismisses; the first two get the primary
		// style.
		String[] labels = {"视频通话", "语音通话", "取消"};
		for (int index = 0; index < labels.length; index++) {
			Button choice = modeButton(owner, palette, labels[index], index < 2);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			if (index > 0) params.topMargin = dp(owner, 8);
			content.addView(choice, params);
			final int mode = index;
			choice.setOnClickListener(ignored -> {
				// Stops a second click that arrives after dismissal from opening the call twice.
				if (!dialog.isShowing()) return;
				dialog.dismiss();
				// The activity is checked again because it may have finished while the dialog was
				// up.
				if (mode < 2 && !owner.isFinishing() && !owner.isDestroyed()) {
					open(owner, userInfo, mode == 0);
				}
			});
		}
        dialog.setContentView(rootScroll);
        final java.lang.ref.WeakReference<Dialog> reference =
                new java.lang.ref.WeakReference<Dialog>(dialog);
        // The entry is removed only if it still points at this dialog, so dismissing an older
        // dialog cannot drop a newer one's tracking.
        dialog.setOnDismissListener(ignored -> {
            java.lang.ref.WeakReference<Dialog> tracked = dialogs.get(owner);
            if (tracked == reference) dialogs.remove(owner);
        });
        dialogs.put(owner, reference);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setTitle("选择通话方式");
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setGravity(Gravity.BOTTOM);
        }
        dialog.show();
        // Width is the screen width less 24 dp, held between 160 dp and 480 dp; at density 3 on a
        // 1080 px screen that is min(1440, max(480, 1008)) = 1008 px.
        if (window != null) {
			DisplayMetrics screen = owner.getResources().getDisplayMetrics();
			window.setLayout(
					Math.min(dp(owner, 480), Math.max(dp(owner, 160), screen.widthPixels - dp(owner, 24))),
					ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        NativeViduVideo.offer(owner, dialog, content, userInfo);
    }

    private static void open(Activity activity, Object userInfo, boolean video) {
        // Any tracked picker is dismissed and forgotten first, including when choose() skipped it
        // for a pending incoming call.
        java.lang.ref.WeakReference<Dialog> previous = dialogs.remove(activity);
        Dialog dialog = previous == null ? null : previous.get();
		if (dialog != null && dialog.isShowing()) dialog.dismiss();
        NativeEmojiPicker.dismissForCall(activity);
        // The flag is visible only during the reflective call below, and finally removes it even
        // if that call throws.
        requested.put(activity, video);
        try {
            // The activity's own class must declare the method with a parameter of exactly
            // userInfo's runtime class, because getDeclaredMethod looks no further; a miss, or an
            // exception thrown inside the method, ends in the log entry and the toast.
            Method method = activity.getClass()
                    .getDeclaredMethod("showNativeVoiceCallSelected", userInfo.getClass());
            method.setAccessible(true);
            method.invoke(activity, userInfo);
        } catch (ReflectiveOperationException failure) {
            Log.e("XinglingCallMode", "Cannot open call", failure);
            Toast.makeText(activity, "无法打开通话，请重新进入聊天后重试", Toast.LENGTH_SHORT).show();
        } finally {
            requested.remove(activity);
        }
    }

    private static int dp(Context context, int value) {
        // Rounds to the nearest pixel: at density 2.75, 16 dp gives 44 px.
        return Math.round(context.getResources().getDisplayMetrics().density * value);
    }

    private static int themeColor(Context context, int attribute, int fallback) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attribute, value, true)) return fallback;
        try {
            return value.resourceId != 0
                    ? context.getColor(value.resourceId)
                    : value.data;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /** Padding of a system inset that the view's offset inside the root does not already cover. */
    static int residualInset(int systemInset, int alreadyCoveredByShiftedRoot) {
        // Example: an 80 px status bar with the view already 24 px below the root's top leaves 56
        // px of padding; a negative offset counts as zero.
        return Math.max(0, systemInset - Math.max(0, alreadyCoveredByShiftedRoot));
    }

    /** Stretches match-parent children over the frame's padding so their backgrounds reach its edges. */
    static void extendBackgrounds(View root) {
        if (!(root instanceof FrameLayout)) return;
        FrameLayout frame = (FrameLayout) root;
        // Clipping to padding is turned off so children with negative margins can draw into the
        // padded area.
        frame.setClipToPadding(false);
        for (int index = 0; index < frame.getChildCount(); index++) {
            View child = frame.getChildAt(index);
            if (!(child.getLayoutParams() instanceof FrameLayout.LayoutParams)) continue;
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) child.getLayoutParams();
            // Only children that match the parent in both directions are stretched; the others
            // stay inside the padding.
            if (params.width != ViewGroup.LayoutParams.MATCH_PARENT
                    || params.height != ViewGroup.LayoutParams.MATCH_PARENT) continue;
            int leftBleed = -root.getPaddingLeft();
            int topBleed = -root.getPaddingTop();
            int rightBleed = -root.getPaddingRight();
            int bottomBleed = -root.getPaddingBottom();
            // Skipping matching margins avoids a needless setLayoutParams and relayout on every
            // inset pass.
            if (params.leftMargin == leftBleed && params.topMargin == topBleed
                    && params.rightMargin == rightBleed && params.bottomMargin == bottomBleed) continue;
            params.leftMargin = leftBleed;
            params.topMargin = topBleed;
            params.rightMargin = rightBleed;
            params.bottomMargin = bottomBleed;
            child.setLayoutParams(params);
        }
    }

    /** Adds system-bar and display-cutout safe padding to the view. */
    @SuppressWarnings("deprecation")
    static void fitSystemBars(View root) {
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            int left;
            int top;
            int right;
            int bottom;
            // API 30 and later read system bars and cutout together; earlier versions use the
            // system window insets.
            if (Build.VERSION.SDK_INT >= 30) {
                android.graphics.Insets safe = insets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                left = safe.left;
                top = safe.top;
                right = safe.right;
                bottom = safe.bottom;
            } else {
                left = insets.getSystemWindowInsetLeft();
                top = insets.getSystemWindowInsetTop();
                right = insets.getSystemWindowInsetRight();
                bottom = insets.getSystemWindowInsetBottom();
            }
            // Screen positions of the view and its root show how far each edge already sits inside
            // the root, and only the rest of each inset becomes padding.
            int[] viewLocation = new int[2];
            int[] rootLocation = new int[2];
            view.getLocationOnScreen(viewLocation);
            View rootView = view.getRootView();
            rootView.getLocationOnScreen(rootLocation);
            view.setPadding(
                    residualInset(left, viewLocation[0] - rootLocation[0]),
                    residualInset(top, viewLocation[1] - rootLocation[1]),
                    residualInset(right, rootLocation[0] + rootView.getWidth()
                            - viewLocation[0] - view.getWidth()),
                    residualInset(bottom, rootLocation[1] + rootView.getHeight()
                            - viewLocation[1] - view.getHeight()));
            // Bleed margins are derived from the padding, so they are recomputed after every
            // padding change.
            extendBackgrounds(view);
            return insets;
        });
        root.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> {
            // A view that moved or resized reapplies insets, because its offsets inside the root,
            // and so its padding, may have changed.
            if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                view.requestApplyInsets();
            }
        });
        // Requests a first pass at once instead of waiting for the next inset dispatch.
        root.requestApplyInsets();
    }

    /** Inserts the Vidu video choice, labelled as billed separately, before the last button. */
    static Button insertViduChoice(Activity activity, LinearLayout content) {
        // The last child must be a Button, which in choose()'s column is the cancel button;
        // otherwise nothing is added and null is returned.
        int index = content.getChildCount() - 1;
        if (index < 0 || !(content.getChildAt(index) instanceof Button)) return null;
        NativeFeaturePalette palette = new NativeFeaturePalette();
        Button choice = modeButton(
                activity, palette, "实时交互视频通话\n独立计费", true);
        choice.setContentDescription("实时交互视频通话，独立计费");
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(activity, 8);
        content.addView(choice, index, params);
        return choice;
    }

    private static Button modeButton(
            Context context, NativeFeaturePalette palette, String text, boolean primary) {
        Button button = new Button(context);
        button.setText(text);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        button.setAllCaps(false);
        button.setFocusable(true);
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(dp(context, 52));
        button.setMinWidth(dp(context, 48));
        button.setPadding(dp(context, 16), dp(context, 12), dp(context, 16), dp(context, 12));

        // Primary buttons are filled with a glass tile of surface and accent, and the others with
        // the plain surface.
        int fill = primary ? NativeFeaturePalette.glassTile(
                palette.surface, palette.accent) : palette.surface;
        int foreground = NativeFeaturePalette.visible(
                primary ? palette.text : palette.muted, fill, 6.4);
        ColorStateList text_color = new ColorStateList(new int[][] {
                new int[] {-android.R.attr.state_enabled},
                new int[] {}
        }, new int[] {
                NativeFeaturePalette.visible(palette.muted, palette.surface, 4.5),
                foreground
        });

        // A StateListDrawable uses the first state that matches, so disabled wins over focused,
        // and the empty set is the fallback.
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {-android.R.attr.state_enabled},
                NativeFeaturePalette.shape(context, palette.surface, 15, palette.line));
        int focus = NativeFeaturePalette.visible(palette.accent, fill, 3.2);
        GradientDrawable focused =
                NativeFeaturePalette.shape(context, fill, 15, focus);
        focused.setStroke(dp(context, 2), focus);
        states.addState(new int[] {android.R.attr.state_focused}, focused);
        states.addState(new int[] {}, NativeFeaturePalette.shape(
                context, fill, 15, primary ? palette.line : Color.TRANSPARENT));
        // Clearing the tint and the state list animator keeps the theme's button tint and
        // elevation animation from overriding this background.
        button.setBackgroundTintList(null);
        button.setStateListAnimator(null);
        // The ripple uses the enabled text colour's RGB at alpha 0x1a, about 10% opacity.
        ColorStateList ripple = ColorStateList.valueOf((foreground & 0x00ffffff) | 0x1a000000);
        button.setBackground(new RippleDrawable(ripple, states, null));
        button.setTextColor(text_color);
        return button;
    }

}
