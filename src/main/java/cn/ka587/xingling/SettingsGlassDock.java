/*
 * Draws a bottom navigation bar's background as a Drawable: a rounded tray with a drop shadow,
 * plus a gradient capsule behind the selected tab that slides between tabs. dock() installs this
 * drawable on a five-child LinearLayout, or reuses the one already there, and then calls update().
 * update() rebuilds the palette-derived shell and shaders when the palette changes, finds the
 * selected child, and either snaps or animates `position` (a fractional child index) and `stretch`
 * (a capsule width multiplier), which draw() reads on every frame. navItem() styles one tab's icon
 * and label. draw() paints nothing until layout() has produced a non-empty tray.
 */
package cn.ka587.xingling;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowInsetsController;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Also listens to the host's attach state, so a running capsule animation can be snapped to its
 * end when the host leaves the window.
 */
final class SettingsGlassDock extends Drawable implements View.OnAttachStateChangeListener {
    private final LinearLayout host;
    private final RectF tray = new RectF();
    private final RectF capsule = new RectF();
    private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
    private SettingsGlassMaterial.Tone tone;
    private GradientDrawable shell;
    private Shader fill;
    private Shader rim;
    private int tonePanel;
    private int toneStrong;
    /**
     * -1 means no child is selected; position stays -1 until the first snap places the capsule,
     * and that -1 forces the first placement to snap instead of animate.
     */
    private int selected = -1;
    private float position = -1f;
    private float stretch = 1f;
    private ValueAnimator travel;

    private SettingsGlassDock(LinearLayout host) {
        this.host = host;
    }

    /**
     * Only a host with exactly five children is handled. Reusing an existing panel keeps the
     * attach listener from being added twice. Legacy backgrounds are cleared only on first
     * install, but update() clears them again on every call anyway.
     */
    static void dock(LinearLayout host) {
        if (host == null || host.getChildCount() != 5) return;
        SettingsGlassMaterial.protect(host);
        if (host.isShown()) syncStatusAppearance(host);
        SettingsGlassDock panel = host.getBackground() instanceof SettingsGlassDock ? (SettingsGlassDock) host.getBackground() : null;
        if (panel == null) {
            for (int i = 0; i < host.getChildCount(); i++) clearLegacy(host.getChildAt(i));
            panel = new SettingsGlassDock(host);
            host.setBackgroundTintList(null);
            host.setBackground(panel);
            host.addOnAttachStateChangeListener(panel);
        }
        panel.update();
    }

    /**
     * When the app background wants dark ink, the LIGHT_STATUS_BARS flag is set, which gives dark
     * status bar icons. The mask argument limits the change to that one flag.
     */
    private static void syncStatusAppearance(View view) {
        boolean dark = NativeFeaturePalette.prefersDarkInk(NativeFeaturePalette.appBackground());
        WindowInsetsController control = view.getWindowInsetsController();
        if (control != null) {
            control.setSystemBarsAppearance(dark ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS : 0,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
        }
    }

    /**
     * Runs only for a LinearLayout card inside a LinearLayout parent, at child index 0 to 4. A
     * label placed after its icon is moved in front of it, reusing its layout params with a zero
     * top margin and a 1dp bottom margin. Inactive labels are INVISIBLE, not GONE, so they still
     * take up layout space.
     */
    static void navItem(View root, ImageView icon, TextView label, boolean active) {
        if (!(root instanceof LinearLayout) || icon == null || label == null
            || !(root.getParent() instanceof LinearLayout)) return;
        LinearLayout card = (LinearLayout) root;
        LinearLayout dock = (LinearLayout) root.getParent();
        int index = dock.indexOfChild(root);
        if (index < 0 || index >= 5) return;
        clearLegacy(root);
        if (card.indexOfChild(label) > card.indexOfChild(icon)) {
            LinearLayout.LayoutParams text = (LinearLayout.LayoutParams) label.getLayoutParams();
            text.topMargin = 0;
            text.bottomMargin = SettingsGlassMaterial.dp(root.getContext(), 1);
            card.removeView(label);
            card.addView(label, card.indexOfChild(icon), text);
        }
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        label.setVisibility(active ? View.VISIBLE : View.INVISIBLE);
        root.setAlpha(1f);
        SettingsGlassMaterial.protect(icon);
        label.setBackground(null);
        icon.setBackground(null);
        icon.setImageTintList(null);
        icon.clearColorFilter();
        SettingsGlassMaterial.Tone tone = new SettingsGlassMaterial.Tone();
        CharSequence text = label.getText();
        // A first tab whose label matches that literal uses key -20; every other tab uses -15
        // minus its index, so index 2 gives -17.
        int key = index == 0 && "返回".contentEquals(text) ? -20 : -15 - index;
        // The six backdrop colours are passed to tone.ink along with a target value. Active icons
        // use 5.3, inactive icons 4.9, and the label uses 5.5.
        int[] backdrop = {tone.card[0], tone.card[1], tone.card[2], tone.raised[0], tone.raised[1], tone.raised[2]};
        double saturation = active ? 5.3 : 4.9;
        int tint = tone.ink(SettingsGlassMaterial.mix(NativeFeatureIcons.hue(key), tone.alloy, tone.light ? .5f : .42f), backdrop, saturation);
        NativeFeatureIcons.applyNav(icon, key, tint, tone.light);
        label.setTextColor(tone.ink(tone.ink, backdrop, 5.5));
    }

    /**
     * The TabTouch check stops repeated update() calls from replacing the ripple, and any ripple
     * already in progress, on every call.
     */
    private static void clearLegacy(View view) {
        if (view.getBackground() != null) view.setBackground(null);
        if (view.getBackgroundTintList() != null) view.setBackgroundTintList(null);
        if (view.getStateListAnimator() != null) view.setStateListAnimator(null);
        if (!(view.getForeground() instanceof TabTouch)) {
            view.setDefaultFocusHighlightEnabled(false);
            view.setForeground(new TabTouch(view));
        }
    }

    /**
     * The cached tone is rebuilt only when one of the five palette inputs changes. layout() then
     * runs again, because the shaders read the new tone.
     */
    private void update() {
        if (tone == null || tone.paper != SettingsGlassMaterial.opaque(NativeUi.BACKGROUND)
            || tone.accent != SettingsGlassMaterial.opaque(NativeUi.ACCENT)
            || tone.light != NativeUi.LIGHT
            || tonePanel != NativeUi.PANEL
            || toneStrong != NativeUi.PANEL_STRONG) {
            tone = new SettingsGlassMaterial.Tone();
            tonePanel = NativeUi.PANEL;
            toneStrong = NativeUi.PANEL_STRONG;
            shell = SettingsGlassMaterial.panel(host.getContext(), 34, false);
            layout(getBounds());
        }
        // If several children are selected, the last one wins; if none is, chosen stays -1.
        int chosen = -1;
        for (int i = 0; i < host.getChildCount(); i++) {
            View child = host.getChildAt(i);
            clearLegacy(child);
            if (child.isSelected()) chosen = i;
        }
        boolean animate = host.isShown() && host.isLaidOut() && SettingsGlassMaterial.motion(host);
        if (selected != chosen) {
            float begin = position;
            float prior = stretch;
            selected = chosen;
            stopTravel();
            // Snaps when motion is off, when the capsule was never placed (begin is -1), or when
            // nothing is selected.
            if (!animate || begin < 0f || chosen < 0) {
                snap();
            } else {
                travel = ValueAnimator.ofFloat(0f, 1f);
                travel.setDuration(330);
                travel.setInterpolator(new LinearInterpolator());
                final int target = chosen;
                travel.addUpdateListener(value -> {
                    float t = (float) value.getAnimatedValue();
                    // Cubic ease-out: at t=.5, eased = 1 - .125 = .875.
                    float eased = 1f - (1f - t) * (1f - t) * (1f - t);
                    // Small overshoot past the target during the last part of the travel.
                    float spring = t <= .62f ? 0f : (float) Math.sin((t - .62f) / .38f * Math.PI) * .098f;
                    // spring is zero until t=.62, then follows a sine arch that peaks at .098 near
                    // t=.81 and returns to 0 at t=1; signum pushes it in the direction of travel.
                    // From tab 1 to tab 3 at t=.81: 1 + 2*.993 + .098 ≈ 3.08.
                    position = begin + (target - begin) * eased + Math.signum(target - begin) * spring;
                    // The previous stretch fades out linearly, a sine bulge widens the capsule
                    // mid-travel, and the overshoot narrows it. With prior=1 at t=.5: 1 + .31*.75
                    // ≈ 1.23. At t=1 the result is 1.
                    stretch = 1f + (prior - 1f) * (1f - t)
                        + (float) Math.sin(t * Math.PI) * .31f * (1f - t * .5f)
                        - spring * .51f;
                    invalidateSelf();
                });
                travel.addListener(new AnimatorListenerAdapter() {
                    @Override public void onAnimationEnd(Animator animation) {
                        // stopTravel() clears travel before cancelling, so a cancelled animator's
                        // end callback returns here and leaves position to snap() or to the
                        // animator that replaced it.
                        if (animation != travel) return;
                        travel = null;
                        position = target;
                        stretch = 1f;
                        invalidateSelf();
                    }
                });
                travel.start();
            }
        } else {
            // The selection is unchanged but motion has become unavailable mid-travel, so the
            // capsule jumps to its end state.
            if (!animate && travel != null) snap();
            invalidateSelf();
        }
        for (int i = 0; i < host.getChildCount(); i++) {
            View child = host.getChildAt(i);
            if (!(child instanceof LinearLayout)) continue;
            LinearLayout card = (LinearLayout) child;
            for (int n = 0; n < card.getChildCount(); n++) {
                View icon = card.getChildAt(n);
                if (!(icon instanceof ImageView)) continue;
                // Only the first ImageView in each card is scaled, because of the break below:
                // 1.09 for the selected tab, 1.035 for its direct neighbours, 1 otherwise.
                float scale = chosen < 0 ? 1f : i == chosen ? 1.09f : Math.abs(i - chosen) == 1 ? 1.035f : 1f;
                // Cancelling first stops a stale scale animation from finishing after the new
                // target is set.
                icon.animate().cancel();
                if (animate) icon.animate().scaleX(scale).scaleY(scale).setDuration(210).start();
                else {
                    icon.setScaleX(scale);
                    icon.setScaleY(scale);
                }
                break;
            }
        }
    }

    /**
     * The field is cleared before cancel() so the end listener sees a mismatch and ignores it.
     */
    private void stopTravel() {
        ValueAnimator current = travel;
        travel = null;
        if (current != null) current.cancel();
    }

    private void snap() {
        stopTravel();
        position = selected;
        stretch = 1f;
        invalidateSelf();
    }

    /**
     * The tray is inset 10dp at the sides and 4dp at the top, and lifted by the host's bottom
     * padding plus 4dp.
     */
    private void layout(Rect bounds) {
        if (tone == null || bounds.isEmpty()) {
            tray.setEmpty();
            return;
        }
        int sideMargin = SettingsGlassMaterial.dp(host.getContext(), 10);
        int verticalMargin = SettingsGlassMaterial.dp(host.getContext(), 4);
        int bottom = bounds.bottom - host.getPaddingBottom() - SettingsGlassMaterial.dp(host.getContext(), 4);
        // The tray stays empty when its height is under 8dp or the bounds are narrower than 30dp,
        // and draw() then paints nothing.
        if (bottom - bounds.top < verticalMargin * 2 || bounds.width() < sideMargin * 3) {
            tray.setEmpty();
            return;
        }
        shell.setBounds(bounds.left + sideMargin, bounds.top + verticalMargin,
            bounds.right - sideMargin, bottom);
        tray.set(shell.getBounds());
        int liquid = SettingsGlassMaterial.mix(tone.paper, tone.alloy, tone.light ? .66f : .54f);
        // As ARGB ints, -1 is opaque white. The fill runs from liquid lightened toward white at
        // the top to liquid darkened toward home (light) or black (dark) at the bottom, with stops
        // at 0, .46 and 1.
        fill = new LinearGradient(0, tray.top, 0, tray.bottom, new int[] {
            SettingsGlassMaterial.alpha(SettingsGlassMaterial.mix(liquid, -1, tone.light ? .80f : .33f), tone.light ? 237 : 165),
            SettingsGlassMaterial.alpha(SettingsGlassMaterial.mix(liquid, -1, tone.light ? .39f : .10f), tone.light ? 181 : 134),
            SettingsGlassMaterial.alpha(SettingsGlassMaterial.mix(liquid, tone.light ? tone.home : 0xff000000,
                tone.light ? .49f : .39f), tone.light ? 211 : 150)
        }, new float[] {0f, .46f, 1f}, Shader.TileMode.CLAMP);
        // The rim stroke fades from a strong white highlight at the top to the alloy colour at the
        // bottom.
        rim = new LinearGradient(0, tray.top, 0, tray.bottom, new int[] {
            SettingsGlassMaterial.alpha(0xffffffff, tone.light ? 244 : 197),
            SettingsGlassMaterial.alpha(0xffffffff, tone.light ? 152 : 53),
            SettingsGlassMaterial.alpha(tone.alloy, tone.light ? 115 : 155)
        }, new float[] {0f, .50f, 1f}, Shader.TileMode.CLAMP);
    }

    @Override protected void onBoundsChange(Rect bounds) {
        layout(bounds);
    }

    @Override public void draw(Canvas canvas) {
        if (tray.isEmpty() || shell == null) return;
        // Half the height as corner radius makes the tray a pill.
        float radius = tray.height() * .5f;
        pen.setShader(null);
        // A faint black copy of the tray, offset downward, is drawn under the shell as a shadow.
        pen.setColor(SettingsGlassMaterial.alpha(0xff000000, tone.light ? 16 : 75));
        pen.setStyle(Paint.Style.FILL);
        float drop = SettingsGlassMaterial.px(host.getContext(), 1.5f);
        canvas.drawRoundRect(tray.left, tray.top + drop, tray.right, tray.bottom + drop, radius, radius, pen);
        shell.draw(canvas);
        if (selected < 0 || host.getChildCount() != 5) {
            capsule.setEmpty();
            return;
        }
        // position is clamped to 0..4 for the child lookup. At 2.3, cx = centre2 + .3*(centre3 -
        // centre2). Overshoot past an end is extrapolated by child width: 4.05 gives centre4 +
        // .05*width.
        float scaled = Math.max(0f, Math.min(4f, position));
        int left = (int) scaled;
        int right = Math.min(4, left + 1);
        View current = host.getChildAt(left);
        View next = host.getChildAt(right);
        float currentCenter = current.getLeft() + current.getWidth() * .5f;
        float cx = currentCenter + (next.getLeft() + next.getWidth() * .5f - currentCenter) * (scaled - left)
            + (position - scaled) * current.getWidth();
        // A child that is not yet measured gets no capsule, though the shell is already drawn.
        if (current.getWidth() <= 0) return;
        float inset = SettingsGlassMaterial.px(host.getContext(), 3.2f);
        float height = tray.height() - inset * 2f;
        // width is a half-width. For an 80px child with a 3.2px inset: basis = 35.2 - 1.44 =
        // 33.76; at stretch 1.23 that is about 41.5, capped at 22% of the tray width.
        float basis = current.getWidth() * .44f - inset * .45f;
        float width = Math.max(inset, Math.min(tray.width() * .22f, basis * stretch));
        // The centre is clamped so the capsule never crosses the tray's inset edges.
        float center = Math.max(tray.left + inset + width, Math.min(cx, tray.right - inset - width));
        capsule.set(center - width, tray.top + inset, center + width, tray.top + inset + height);
        float capsuleRadius = Math.min(height * .5f, width);
        // Opaque white keeps the paint from scaling down the shader's own alpha.
        pen.setColor(0xffffffff);
        pen.setShader(fill);
        pen.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(capsule, capsuleRadius, capsuleRadius, pen);
        pen.setShader(rim);
        pen.setStrokeWidth(SettingsGlassMaterial.px(host.getContext(), .85f));
        pen.setStyle(Paint.Style.STROKE);
        canvas.drawRoundRect(capsule, capsuleRadius, capsuleRadius, pen);
    }

    @Override public boolean setVisible(boolean visible, boolean restart) {
        // Hiding the drawable mid-travel jumps the capsule to its target.
        if (!visible && travel != null) snap();
        return super.setVisible(visible, restart);
    }

    @Override public void onViewAttachedToWindow(View view) {
        invalidateSelf();
    }

    @Override public void onViewDetachedFromWindow(View view) {
        // The listener is kept while the host still uses this drawable, so reattaching invalidates
        // again.
        snap();
        if (view.getBackground() != this) view.removeOnAttachStateChangeListener(this);
    }

    @Override public void setAlpha(int alpha) {
    }

    @Override public void setColorFilter(ColorFilter colorFilter) {
    }

    /**
     * Reported as translucent because the tray, shadow and capsule have partly transparent pixels.
     */
    @Override public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * The ripple colour is the tone's opposite colour at alpha 24 in light mode and 40 in dark
     * mode. The mask confines the ripple to a rounded shape inset 5dp horizontally and 7dp
     * vertically inside the tab.
     */
    private static final class TabTouch extends RippleDrawable {
        TabTouch(View view) {
            super(ColorStateList.valueOf(SettingsGlassMaterial.alpha(
                new SettingsGlassMaterial.Tone().opposite, NativeUi.LIGHT ? 24 : 40)), null, mask(view));
        }

        private static Drawable mask(View view) {
            GradientDrawable mask = new GradientDrawable();
            mask.setColor(0xffffffff);
            mask.setCornerRadius(SettingsGlassMaterial.px(view.getContext(), 32));
            return new InsetDrawable(mask,
                SettingsGlassMaterial.dp(view.getContext(), 5), SettingsGlassMaterial.dp(view.getContext(), 7),
                SettingsGlassMaterial.dp(view.getContext(), 5), SettingsGlassMaterial.dp(view.getContext(), 7));
        }
    }
}
