/*
 * Shows a dialog for choosing a custom chat background color and stores it as #RRGGBB under
 * custom_background in xingling_native_ui, the key NativeTheme.backgroundOverride reads. A hex
 * field, four preset swatches, an HSV color disk and a brightness slider all edit the single hsv
 * state held by HsvColorView. The refresh runnable copies that state back into the preview, hint,
 * slider and field. A one-element syncing flag keeps programmatic text changes from being read
 * back as user input. Save checks the text first and keeps the dialog open on bad input,
 * restore-default removes the key, and both then run afterSave.
 */
package cn.ka587.xingling;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

/**
 * 自定义聊天背景颜色对话框：支持输入颜色编码、常用色与色盘选择，结果保存在本机偏好中。
 */
public final class NativeThemeColorDialog {
    /**
     * These must match the preferences name and key used by NativeTheme, or it would not pick up
     * colors saved here.
     */
    private static final String PREFS = "xingling_native_ui";
    private static final String BACKGROUND_KEY = "custom_background";

    private NativeThemeColorDialog() {
    }

    public static void show(final Context context, final Runnable afterSave) {
        final int pad = dp(context, 16);
        final ScrollView scrollView = new ScrollView(context);
        scrollView.setFillViewport(true);
        final LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad / 2, pad, 0);
        scrollView.addView(root, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The black text is only a starting value; refresh sets the contrasting color before the
        // dialog appears.
        final TextView preview = new TextView(context);
        preview.setText("聊天背景实时预览");
        preview.setTextColor(0xFF000000);
        preview.setGravity(Gravity.CENTER);
        preview.setTextSize(15);
        final GradientDrawable previewBg = new GradientDrawable();
        previewBg.setCornerRadius(dp(context, 8));
        preview.setBackground(previewBg);
        root.addView(preview, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 72)));

        final EditText input = new EditText(context);
        input.setSingleLine(true);
        input.setTextSize(16);
        input.setHint("输入颜色编码，例如 #F0FFF8");
        input.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        // Seven characters is the length of "#RRGGBB", so longer forms such as #AARRGGBB cannot be
        // typed.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(7)});
        input.setPadding(dp(context, 12), dp(context, 8), dp(context, 12), dp(context, 8));
        root.addView(input, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 48)));

        final TextView presetTitle = new TextView(context);
        presetTitle.setText("常用颜色");
        presetTitle.setTextColor(0xFF333333);
        presetTitle.setTextSize(14);
        presetTitle.setPadding(0, dp(context, 10), 0, dp(context, 6));
        root.addView(presetTitle, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final LinearLayout presets = new LinearLayout(context);
        presets.setOrientation(LinearLayout.HORIZONTAL);
        root.addView(presets, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 44)));

        final TextView hint = new TextView(context);
        hint.setTextColor(0xFF666666);
        hint.setTextSize(14);
        hint.setPadding(0, dp(context, 10), 0, dp(context, 6));
        root.addView(hint, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Starts the disk at the saved color, or 0xFFF5F5F5 when nothing usable is stored.
        final int initialColor = readSavedColor(context);
        final HsvColorView wheel = new HsvColorView(context, initialColor);
        root.addView(wheel, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 220)));

        final TextView brightnessLabel = new TextView(context);
        brightnessLabel.setText("亮度");
        brightnessLabel.setTextColor(0xFF333333);
        brightnessLabel.setTextSize(14);
        brightnessLabel.setPadding(0, dp(context, 10), 0, 0);
        root.addView(brightnessLabel, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final SeekBar brightness = new SeekBar(context);
        brightness.setMax(100);
        // The minimum of 5 matches the 0.05 brightness floor in HsvColorView, so black (V=0) still
        // shows progress 5.
        brightness.setProgress(Math.max(5, Math.round(wheel.getBrightness() * 100)));
        root.addView(brightness, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // A one-element array lets the anonymous classes below set and clear the flag, which a
        // plain captured local would not allow.
        final boolean[] syncing = new boolean[]{false};
        // Pushes the disk color into every other control. The alpha byte is masked off for
        // display, e.g. 0xFF95EC69 becomes "#95EC69". The setProgress call reaches
        // onProgressChanged with fromUser false, so it does not loop back.
        final Runnable refresh = new Runnable() {
            @Override
            public void run() {
                int color = wheel.getColor();
                previewBg.setColor(color);
                preview.setTextColor(contrastText(color));
                final String hex = String.format(Locale.US,
                        "#%06X", color & 0xFFFFFF);
                hint.setTextColor(0xFF666666);
                hint.setText("当前颜色  " + hex);
                brightness.setProgress(Math.max(5, Math.round(wheel.getBrightness() * 100)));
                // Rewrites the field only when the text differs ignoring case. syncing is set so
                // the watcher ignores the change, and the cursor moves to the end.
                if (!hex.equalsIgnoreCase(input.getText().toString().trim())) {
                    syncing[0] = true;
                    input.setText(hex);
                    input.setSelection(hex.length());
                    syncing[0] = false;
                }
            }
        };
        wheel.setOnColorChangedListener(new Runnable() {
            @Override
            public void run() {
                refresh.run();
            }
        });
        final TextWatcher inputWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Skips changes made by refresh or by this watcher itself.
                if (syncing[0]) return;
                String value = s.toString().trim();
                // Partial input such as "#F0F" only turns the hint red and leaves the disk as it
                // was, so typing does not jump colors mid-entry.
                if (!isExactHexColor(value)) {
                    hint.setTextColor(0xFFD93025);
                    hint.setText("请输入完整颜色编码：#RRGGBB");
                    return;
                }
                syncing[0] = true;
                wheel.setColor(Color.parseColor(value));
                brightness.setProgress(Math.max(5, Math.round(wheel.getBrightness() * 100)));
                syncing[0] = false;
                // Updates preview and hint directly instead of calling refresh, so the typed text
                // is not overwritten with the disk's value.
                int color = wheel.getColor();
                previewBg.setColor(color);
                preview.setTextColor(contrastText(color));
                hint.setTextColor(0xFF666666);
                hint.setText(String.format(Locale.US,
                        "当前颜色  #%06X", color & 0xFFFFFF));
            }
        };
        input.addTextChangedListener(inputWatcher);
        final HsvColorView wheelRef = wheel;
        final Runnable refreshRef = refresh;
        // Each swatch sets the disk color and runs refresh, which also writes its hex code into
        // the field.
        addPreset(context, presets, "白色", Color.WHITE, wheelRef, refreshRef);
        addPreset(context, presets, "黑色", Color.BLACK, wheelRef, refreshRef);
        addPreset(context, presets, "微信绿", 0xFF95EC69, wheelRef, refreshRef);
        addPreset(context, presets, "浅灰", 0xFFF5F5F5, wheelRef, refreshRef);
        brightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags change brightness; setProgress calls from refresh and the
                // watcher are ignored here.
                if (!fromUser) return;
                // Progress 40 gives brightness 0.4, while progress 0 is raised to 0.05; either way
                // the disk is rebuilt at the new value.
                wheelRef.setBrightness(Math.max(0.05f, progress / 100f));
                refreshRef.run();
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Fills preview, hint, slider and field from the initial color before the dialog is built.
        refreshRef.run();

        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("自定义聊天背景颜色")
                .setMessage("可输入颜色编码、选择常用色或拖动色盘。颜色会实时预览，且仅保存在本机。")
                .setView(scrollView)
                .setPositiveButton("保存", null)
                .setNeutralButton("恢复默认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Builder button listeners dismiss the dialog after running, so no
                        // explicit dismiss is needed here.
                        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                                .edit()
                                .remove(BACKGROUND_KEY)
                                .apply();
                        if (afterSave != null) afterSave.run();
                        Toast.makeText(context, "已恢复主题默认背景", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("取消", null)
                .create();

        // 替换保存按钮的点击处理，校验失败时不关闭对话框
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // getButton returns the button only once the dialog is shown. A listener set
                // directly on it replaces the dialog's own click handling, so the dialog stays
                // open on return and must be dismissed explicitly below.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Uppercasing keeps the stored form uniform, e.g. "#f0fff8" is saved as
                        // "#F0FFF8".
                        String value = input.getText().toString().trim().toUpperCase(Locale.US);
                        if (!isExactHexColor(value)) {
                            input.setError("颜色格式应为 #RRGGBB，例如 #F0FFF8");
                            input.requestFocus();
                            return;
                        }
                        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                                .edit()
                                .putString(BACKGROUND_KEY, value)
                                .apply();
                        if (afterSave != null) afterSave.run();
                        Toast.makeText(context, "聊天背景颜色已保存，仅保存在本机",
                                Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Accepts exactly '#' followed by six hex digits; "#FFF", "#80FFFFFF" and color names are
     * rejected even though Color.parseColor accepts some of them.
     */
    private static boolean isExactHexColor(String value) {
        return value != null && value.matches("#[0-9A-Fa-f]{6}");
    }

    /**
     * Adds an equal-weight swatch filled with the color, with its label in the contrasting text
     * color and a 3dp gap on each side.
     */
    private static void addPreset(Context context, LinearLayout presets,
            String label, final int color, final HsvColorView wheel, final Runnable refresh) {
        TextView preset = new TextView(context);
        preset.setText(label);
        preset.setTextColor(contrastText(color));
        preset.setTextSize(13);
        preset.setGravity(Gravity.CENTER);
        preset.setContentDescription("选择" + label + "背景");
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(color);
        bg.setCornerRadius(dp(context, 8));
        bg.setStroke(dp(context, 1), 0xFFBDBDBD);
        preset.setBackground(bg);
        preset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                wheel.setColor(color);
                refresh.run();
            }
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        params.setMargins(dp(context, 3), 0, dp(context, 3), 0);
        presets.addView(preset, params);
    }

    private static int readSavedColor(Context context) {
        String raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(BACKGROUND_KEY, "");
        if (raw == null || raw.trim().isEmpty()) return 0xFFF5F5F5;
        try {
            return Color.parseColor(raw.trim());
        } catch (IllegalArgumentException e) {
            return 0xFFF5F5F5;
        }
    }

    /**
     * Uses 0.299/0.587/0.114 luma weights with a threshold of 150: 0xFF95EC69 gives 44.55 + 138.53
     * + 11.97 ≈ 195 and gets black text, while pure blue gives about 29 and gets white text.
     */
    private static int contrastText(int color) {
        double luminance = (0.299 * Color.red(color)
                + 0.587 * Color.green(color)
                + 0.114 * Color.blue(color));
        return luminance >= 150 ? 0xFF000000 : 0xFFFFFFFF;
    }

    /**
     * Converts density-independent pixels to pixels, e.g. 16 at density 2.75 becomes 44.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Color disk whose hsv array holds the chosen color. The angle around the center is hue, the
     * distance over the radius is saturation, and one value channel is shared by the whole disk.
     * The bitmap is rebuilt when the size, brightness or color changes, while touches only move
     * the marker.
     */
    static final class HsvColorView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint marker = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float[] hsv = new float[]{0f, 0f, 1f};
        private Runnable listener;
        private Bitmap colorDisk;
        private float centerX;
        private float centerY;
        private float radius;

        HsvColorView(Context context, int color) {
            super(context);
            Color.colorToHSV(color, hsv);
            // Software rendering lets the marker's shadow layer draw around a circle, which
            // hardware-accelerated canvases on older Android versions do not render.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            marker.setStyle(Paint.Style.STROKE);
            marker.setStrokeWidth(dp(context, 3));
            marker.setColor(Color.WHITE);
        }

        float getBrightness() {
            return hsv[2];
        }

        int getColor() {
            return Color.HSVToColor(hsv);
        }

        void setBrightness(float value) {
            // Clamps brightness into 0.05–1 so the disk never renders fully black.
            hsv[2] = Math.max(0.05f, Math.min(1f, value));
            rebuildDisk();
            invalidate();
        }

        /**
         * colorToHSV can give a value below 0.05, e.g. black gives V=0. The disk still renders at
         * 0.05, and the next touch raises hsv[2] to that floor.
         */
        void setColor(int color) {
            Color.colorToHSV(color, hsv);
            rebuildDisk();
            invalidate();
        }

        void setOnColorChangedListener(Runnable listener) {
            this.listener = listener;
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            centerX = w / 2f;
            centerY = h / 2f;
            // Leaves a 10dp margin so the marker fits, and stays at least 1 so the bitmap size is
            // positive.
            radius = Math.max(1f, Math.min(w, h) / 2f - dp(getContext(), 10));
            rebuildDisk();
        }

        /**
         * Fills a size×size bitmap: each pixel inside the circle gets hue from its angle and
         * saturation from its distance, and pixels outside stay 0, which is transparent. Before
         * onSizeChanged the radius is 0, so the bitmap is 2×2.
         */
        private void rebuildDisk() {
            int size = Math.max(2, Math.round(radius * 2));
            if (colorDisk != null) colorDisk.recycle();
            colorDisk = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            int[] pixels = new int[size * size];
            float center = size / 2f;
            float[] local = new float[3];
            local[2] = Math.max(0.05f, hsv[2]);
            for (int y = 0; y < size; y++) {
                float dy = y + 0.5f - center;
                for (int x = 0; x < size; x++) {
                    float dx = x + 0.5f - center;
                    float distance = (float) Math.sqrt(dx * dx + dy * dy);
                    if (distance > center) continue;
                    // atan2 gives −180 to 180 degrees; adding 360 and taking the remainder maps
                    // this into [0, 360), e.g. −90 becomes 270. Screen y grows downward, so hue 90
                    // lies straight below the center.
                    local[0] = ((float) Math.toDegrees(Math.atan2(dy, dx)) + 360f) % 360f;
                    local[1] = Math.min(1f, distance / center);
                    pixels[y * size + x] = Color.HSVToColor(local);
                }
            }
            colorDisk.setPixels(pixels, 0, size, 0, 0, size, size);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (colorDisk == null) return;
            // The bitmap is scaled into a square of the same radius, so the pixel layout and the
            // marker position agree.
            RectF bounds = new RectF(centerX - radius,
                    centerY - radius, centerX + radius, centerY + radius);
            canvas.drawBitmap(colorDisk, null, bounds, paint);
            double angle = Math.toRadians(hsv[0]);
            // Reverses the disk mapping: hue gives the direction and saturation the fraction of
            // the radius, so saturation 0 puts the marker at the center.
            float cx = centerX + (float) Math.cos(angle) * radius * hsv[1];
            float cy = centerY + (float) Math.sin(angle) * radius * hsv[1];
            marker.setShadowLayer(dp(getContext(), 2), 0, 0, 0xFF000000);
            canvas.drawCircle(cx, cy, dp(getContext(), 9), marker);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Stops the enclosing ScrollView from taking over the gesture, so vertical drags pick
            // colors instead of scrolling.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            // Up and cancel events are consumed without changing the color.
            if (event.getActionMasked() != MotionEvent.ACTION_DOWN
                    && event.getActionMasked() != MotionEvent.ACTION_MOVE) {
                return true;
            }
            float dx = event.getX() - centerX;
            float dy = event.getY() - centerY;
            float distance = (float) Math.sqrt(dx * dx + dy * dy);
            hsv[0] = ((float) Math.toDegrees(Math.atan2(dy, dx)) + 360f) % 360f;
            // Touches outside the circle clamp saturation to 1, which puts the color on the rim in
            // the touched direction.
            hsv[1] = Math.min(1f, distance / radius);
            hsv[2] = Math.max(0.05f, hsv[2]);
            // Brightness is unchanged here, so the disk is only redrawn, not rebuilt.
            invalidate();
            if (listener != null) listener.run();
            return true;
        }
    }
}
