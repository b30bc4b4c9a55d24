/*
 * Shows the current reference image in a full-screen dialog, light or dark to match the controls.
 * A top bar holds a title and a close button. Below it, an area holds a hidden image button and a
 * status text. display swaps the status text for the bitmap; message changes the text while
 * loading or after an error. Tapping the image or the close button dismisses the dialog. On API 30
 * and later the window draws edge to edge and pads the page by the navigation bar and display
 * cutout insets.
 */
package cn.ka587.xingling;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Full-screen view of the current reference image. */
final class ViduPortraitPreview extends Dialog {
    /**
     * An ImageButton, so the picture itself can be focused and tapped to close, with a ripple
     * foreground when the theme offers one.
     */
    private final ImageButton photo;
    private final TextView status;

    ViduPortraitPreview(ViduControls controls) {
        super(controls.owner, controls.light
                ? android.R.style.Theme_Material_Light_NoActionBar
                : android.R.style.Theme_Material_NoActionBar);
        setCancelable(true);
        LinearLayout page = controls.column();
        page.setBackgroundColor(controls.bg);
        LinearLayout bar = new LinearLayout(controls.owner);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(controls.dp(16), controls.dp(8), controls.dp(12), controls.dp(8));
        bar.addView(controls.heading("当前参考图", 18), new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        Button close = controls.button("返回配置", false, this::dismiss);
        close.setMaxWidth(controls.dp(128));
        bar.addView(close, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        controls.add(page, bar, 0);

        FrameLayout frame = new FrameLayout(controls.owner);
        // Height 0 with weight 1 lets the image area take all the space below the bar.
        page.addView(frame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        photo = new ImageButton(controls.owner);
        photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        photo.setPadding(controls.dp(8), 0, controls.dp(8), controls.dp(8));
        photo.setBackground(null);
        TypedValue selectable = new TypedValue();
        // The ripple is used only when the attribute resolves to a drawable resource, not to a raw
        // value.
        if (controls.owner.getTheme().resolveAttribute(android.R.attr.selectableItemBackground,
                selectable, true) && selectable.resourceId != 0) {
            photo.setForeground(controls.owner.getDrawable(selectable.resourceId));
        }
        photo.setContentDescription("当前参考图，点按返回配置");
        photo.setOnClickListener(view -> dismiss());
        // Stays hidden until display supplies a bitmap, so only the status text shows at first.
        photo.setVisibility(View.GONE);
        frame.addView(photo, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        status = controls.text("正在读取当前参考图…", 16, false);
        status.setGravity(Gravity.CENTER);
        status.setPadding(controls.dp(24), controls.dp(12), controls.dp(24), controls.dp(12));
        // A polite live region lets screen readers announce text set later by message.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        frame.addView(status, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        setContentView(page);
        Window window = getWindow();
        // -1 is MATCH_PARENT for both sides, so the dialog fills the screen.
        window.setLayout(-1, -1);
        window.setBackgroundDrawable(new ColorDrawable(controls.bg));
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setNavigationBarColor(controls.bg);
        // This call replaces all earlier UI flags; it sets only dark navigation icons on a light
        // background.
        window.getDecorView().setSystemUiVisibility(controls.light
                ? View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0);
        if (Build.VERSION.SDK_INT >= 30) {
            window.setDecorFitsSystemWindows(false);
            page.setOnApplyWindowInsetsListener((view, insets) -> {
                // Status bar insets are not added, since the window requests FLAG_FULLSCREEN.
                Insets system = insets.getInsets(WindowInsets.Type.navigationBars()
                        | WindowInsets.Type.displayCutout());
                view.setPadding(system.left, system.top, system.right, system.bottom);
                return insets;
            });
        }
    }

    /**
     * After this the status text is hidden, so later message calls are not seen.
     */
    void display(Bitmap bitmap) {
        photo.setImageBitmap(bitmap);
        status.setVisibility(View.GONE);
        photo.setVisibility(View.VISIBLE);
    }

    void message(String text) { status.setText(text); }
}
