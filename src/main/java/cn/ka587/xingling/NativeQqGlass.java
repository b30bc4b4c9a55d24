/*
 * Styles buttons and alert dialogs with a rounded surface that runs top to bottom from a light
 * tint, through the background colour, to an accent-leaning shade. surface builds that gradient
 * and its border with NativeQqPalette blends. apply wraps the surface in a ripple and picks a
 * readable text colour. It also adds a press-shrink animation. dialog reuses surface for the
 * window and apply for each button it finds. Colours are read on every call, so a theme change
 * only shows after calling these again.
 */
package cn.ka587.xingling;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public final class NativeQqGlass {
    private NativeQqGlass() {
    }

    /**
     * Converts dp to pixels with rounding; for example, 14 dp at density 2.75 is 38.5, which
     * rounds to 39.
     */
    static int dp(View view, int value) {
        return Math.round(value * view.getResources().getDisplayMetrics().density);
    }

    /**
     * The top stop is white blended 3.5% into dark backgrounds or 8% into light ones. The bottom
     * stop carries 14% accent when primary and 1.5% otherwise.
     */
    static GradientDrawable surface(int background, int accent, boolean primary, float radius) {
        int top = NativeQqPalette.blend(0xffffffff, background, NativeQqPalette.dark(background) ? 0.035f : 0.08f);
        int bottom = NativeQqPalette.blend(accent, background, primary ? 0.14f : 0.015f);
        GradientDrawable surface = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                top,
                background,
                bottom
        });
        surface.setCornerRadius(radius);
        // The one-pixel border is 32% accent for primary surfaces and 8% white for the rest.
        int stroke = NativeQqPalette.blend(primary ? accent : 0xffffffff, background, primary ? 0.32f : 0.08f);
        surface.setStroke(1, stroke);
        return surface;
    }

    public static void apply(TextView button, boolean primary) {
        apply(button, primary, NativeQqGroupManagement.foreground("accent", 0xff07c160));
    }

    public static void apply(TextView button, boolean primary, int accent) {
        int background = NativeQqGroupManagement.background();
        // The mask clips the ripple to the same 14 dp rounded shape as the surface; its colour
        // only needs to be opaque.
        GradientDrawable mask = new GradientDrawable();
        mask.setColor(0xffffffff);
        mask.setCornerRadius(dp(button, 14));
        // A light ripple is used on dark backgrounds and a dark ripple on light ones, so the press
        // flash stays visible.
        int ripple = NativeQqPalette.dark(background) ? 0x35ffffff : 0x22000000;
        // Clearing the tint keeps any theme tint from recolouring the new gradient drawable.
        button.setBackgroundTintList(null);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(ripple), surface(
                background,
                accent,
                primary,
                dp(button, 14)
        ), mask));
        int textColor = primary ? accent : NativeAudioTheme.color("text", 0xffeeeeee);
        // readable swaps in black or white when the chosen colour falls below 4.5:1 contrast on
        // the background.
        button.setTextColor(NativeQqPalette.readable(textColor, background));
        button.setMinHeight(dp(button, 48));
        button.setElevation(0);
        // The dim level matches the enabled state only at the moment of this call; a later
        // setEnabled leaves the alpha unchanged.
        button.setAlpha(button.isEnabled() ? 1.0f : 0.45f);
        StateListAnimator animator = new StateListAnimator();
        AnimatorSet pressed = new AnimatorSet();
        pressed.playTogether(
                ObjectAnimator.ofFloat(button, "scaleX", 0.975f),
                ObjectAnimator.ofFloat(button, "scaleY", 0.975f)
        );
        pressed.setDuration(85);
        AnimatorSet released = new AnimatorSet();
        released.playTogether(
                ObjectAnimator.ofFloat(button, "scaleX", 1.0f),
                ObjectAnimator.ofFloat(button, "scaleY", 1.0f)
        );
        released.setDuration(130);
        // The first matching state wins, so the pressed-and-enabled entry must come before the
        // empty catch-all. Disabled buttons therefore never shrink.
        animator.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled}, pressed);
        animator.addState(new int[]{}, released);
        button.setStateListAnimator(animator);
    }

    public static void dialog(AlertDialog dialog) {
        int background = NativeQqGroupManagement.background();
        int accent = NativeQqGroupManagement.foreground("accent", 0xff07c160);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(surface(
                    background,
                    accent,
                    false,
                    24 * dialog.getContext().getResources().getDisplayMetrics().density
            ));
        }
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            Button button = dialog.getButton(which);
            // Null checks skip buttons the dialog lacks or has not created yet, so this is best
            // called after the dialog is shown.
            if (button != null) {
                apply(button, false);
            }
        }
        if (dialog.getListView() != null) {
            dialog.getListView().setBackgroundColor(background);
        }
    }
}
