/*
 * Shows a crop editor for a launcher icon photo on a CardSettingsSurface page and reports the
 * chosen region when the page closes. open builds the page and registers a dismiss callback. The
 * constructor lays out the instruction text, the CropView preview, a size readout, eight mode
 * buttons and a cancel/confirm bar, then calls updateMode. Mode buttons, drags, keys,
 * accessibility actions and the custom-size dialog all change LauncherIconCropGeometry and then
 * call changed, which refreshes the size text and redraws. Once finish stores result, choose,
 * touch, nudge and zoom stop accepting input.
 */
package cn.ka587.xingling;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Owns one crop session: the geometry model holds the mode and the frame, and the views only read
 * them back through model.selection and model.frame.
 */
final class LauncherIconCropScreen {
    /**
     * Button captions, indexed by mode number; index 6 keeps the whole image and index 7 opens the
     * custom-size dialog, which is why choose and updateMode test those two values.
     */
    private static final String[] LABELS = {
        "1:1", "4:3", "3:4", "自由", "16:9", "9:16", "原图", "自定尺寸"
    };
    /**
     * Spoken descriptions for the same buttons, kept in the same order as LABELS so that SPOKEN[i]
     * describes options[i].
     */
    private static final String[] SPOKEN = {
        "正方形，1 比 1", "横向，4 比 3", "纵向，3 比 4", "自由裁剪",
        "宽屏，16 比 9", "竖屏，9 比 16", "完整原图，不裁剪",
        "自定尺寸，输入宽度和高度"
    };

    private final CardSettingsSurface page;
    private final LauncherIconCropPhoto photo;
    private final LauncherIconCropGeometry model;
    private final TextView instruction;
    private final CropView canvas;
    private final TextView size;
    /**
     * Mode buttons indexed like LABELS, so updateMode can mark the selected one by comparing each
     * index with model.mode.
     */
    private final Button[] options = new Button[LABELS.length];
    private final Button confirm;
    /**
     * Null until finish copies the model's selection. A non-null value locks further edits and is
     * what open's dismiss callback passes to apply; when cancel closes the page it stays null.
     */
    private LauncherIconCropGeometry.Selection result;

    private LauncherIconCropScreen(
        CardSettingsSurface page,
        LauncherIconCropPhoto photo,
        LauncherIconCropGeometry.Selection current
    ) {
        this.page = page;
        this.photo = photo;
        // The model is built first from the photo's pixel size and the previous selection, because
        // every view below reads its state.
        model = new LauncherIconCropGeometry(photo.width, photo.height, current);
        Activity activity = page.activity;
        CreatorTheme theme = page.theme;
        instruction = CardSettingsSurface.text(activity, theme, "", 13, false);
        CardSettingsSurface.add(page.body, instruction, 0);
        canvas = new CropView(activity);
        CardSettingsSurface.add(page.body, canvas, 8);
        size = CardSettingsSurface.text(activity, theme, "", 14, true);
        CardSettingsSurface.add(page.body, size, 8);
        // The source line shows the photo's pixel size and, for a saved copy, warns that trimmed
        // areas can only come back by picking the original again.
        String source = photo.savedCopy ? "已保存图片 " : "原图 ";
        source += dimensions(photo.width, photo.height);
        if (photo.savedCopy) {
            source += " · 若要找回已裁掉的部分，请重新从相册选原图。";
        }
        TextView original = CardSettingsSurface.text(
            activity, theme, source, 12, false
        );
        CardSettingsSurface.add(page.body, original, 3);
        TextView group = CardSettingsSurface.text(
            activity, theme, "裁剪比例与尺寸", 14, true
        );
        group.setAccessibilityHeading(true);
        CardSettingsSurface.add(page.body, group, 12);
        // Four buttons per row on screens at least 350dp wide, otherwise three, so the eight
        // labels become two rows of four, or rows of three, three and two.
        int perRow = activity.getResources().getConfiguration().screenWidthDp >= 350
            ? 4 : 3;
        LinearLayout row = null;
        for (int i = 0; i < LABELS.length; i++) {
            // A new row starts whenever the index is a multiple of perRow. Index 0 always starts
            // one, so row is never null when weighted is called.
            if (i % perRow == 0) {
                row = CardSettingsSurface.row(activity);
                CardSettingsSurface.add(page.body, row, 8);
            }
            // Copied into an effectively final local so that each lambda captures its own index.
            int value = i;
            Button choice = CardSettingsSurface.button(
                activity, theme, LABELS[i], false, () -> choose(value)
            );
            choice.setContentDescription(SPOKEN[i]);
            CardSettingsSurface.pad(choice, 4, 4);
            options[i] = choice;
            // Only buttons after the first in a row get a start margin, giving 8dp gaps with no
            // leading gap.
            weighted(row, choice, 1, i % perRow != 0);
        }

        LinearLayout actions = CardSettingsSurface.row(activity);
        actions.setBackground(theme.background(activity));
        actions.setPaddingRelative(
            page.d(16), page.d(6), page.d(16), page.d(10)
        );
        Button cancel = CardSettingsSurface.button(
            activity, theme, "取消", false, () -> page.close(null)
        );
        weighted(actions, cancel, 2, false);
        // Confirm gets weight 3 against cancel's 2, so it takes three fifths of the bar width.
        confirm = primary("确认裁剪", this::finish);
        weighted(actions, confirm, 3, true);
        // When the body sits in a ScrollView that itself lives in a LinearLayout, the bar goes
        // into that outer layout rather than the scrolling body; otherwise it is added to the
        // body.
        ViewParent parent = page.body.getParent();
        if (parent instanceof ScrollView && parent.getParent() instanceof LinearLayout) {
            CardSettingsSurface.add(
                (LinearLayout) parent.getParent(), actions, 0
            );
        } else {
            CardSettingsSurface.add(page.body, actions, 8);
        }
        // Runs last because it touches instruction, canvas, options and confirm, which must all
        // exist by now.
        updateMode();
    }

    static boolean open(
        View source,
        LauncherIconCropPhoto photo,
        LauncherIconCropGeometry.Selection current,
        java.util.function.Consumer<LauncherIconCropGeometry.Selection> apply
    ) {
        // A null page means no surface could be made from source. The caller learns this from the
        // false return, and apply is never registered.
        CardSettingsSurface page = CardSettingsSurface.make(source, "裁剪图标");
        if (page == null) {
            return false;
        }
        LauncherIconCropScreen screen = new LauncherIconCropScreen(
            page, photo, current
        );
        // result is read when the page is dismissed, not now, so the callback sees whatever finish
        // stored, or null.
        page.dismissed(() -> apply.accept(screen.result));
        page.open(source);
        return true;
    }

    /**
     * Confirm handler: the result check turns a second tap into a no-op, and disabling the button
     * shows this as well. The selection is taken before page.close so that the dismiss callback
     * already sees it.
     */
    private void finish() {
        if (result != null) {
            return;
        }
        result = model.selection();
        confirm.setEnabled(false);
        page.close(null);
    }

    /**
     * Builds the emphasised style used by confirm and by the dialog's apply button. It has a
     * rounded fill in theme.action with a 1dp highlight stroke, bold text in actionInk, and a
     * ripple tinted from actionInk over that fill.
     */
    private Button primary(String text, Runnable action) {
        CreatorTheme theme = page.theme;
        Button button = CardSettingsSurface.button(
            page.activity, theme, text, true, action
        );
        android.graphics.drawable.GradientDrawable fill =
            new android.graphics.drawable.GradientDrawable();
        fill.setColor(theme.action);
        fill.setCornerRadius(page.d(16));
        fill.setStroke(page.d(1), theme.highlight);
        button.setTextColor(theme.actionInk);
        button.setTypeface(button.getTypeface(), Typeface.BOLD);
        button.setBackground(new RippleDrawable(
            ColorStateList.valueOf(CreatorTheme.alpha(theme.actionInk, 38)),
            fill, null
        ));
        return button;
    }

    /**
     * Adds child with zero width and the given weight, so the row splits its width by weight;
     * weights 2 and 3 give 40% and 60% before margins.
     */
    private void weighted(
        LinearLayout parent, View child, float weight, boolean afterFirst
    ) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, weight
        );
        if (afterFirst) {
            params.setMarginStart(page.d(8));
        }
        parent.addView(child, params);
    }

    /**
     * Mode 7 does not switch the model here; it only opens the size dialog, and the model changes
     * there only if apply succeeds. Other modes reach model.choose only when they differ, so
     * re-tapping the current mode just refreshes the views.
     */
    private void choose(int mode) {
        if (result != null) {
            return;
        }
        if (mode == 7) {
            exactDialog();
            return;
        }
        if (mode != model.mode) {
            model.choose(mode);
        }
        updateMode();
    }

    /**
     * Syncs every mode-dependent view with model.mode: the instruction text, the confirm caption,
     * whether the canvas takes touch and focus, its spoken description, and the selected styling
     * of all option buttons.
     */
    private void updateMode() {
        CreatorTheme theme = page.theme;
        int mode = model.mode;
        instruction.setText(
            mode == 6
                ? "保留整张图片，不变形。"
                : mode == 7
                    ? "拖动框内移动位置；宽高保持不变。"
                    : "拖动框内移动，拖动四角调整范围。"
        );
        confirm.setText(mode == 6 ? "使用原图" : "确认裁剪");
        // onTouchEvent, nudge and zoom all check isEnabled, so a non-movable mode blocks dragging,
        // keys and accessibility actions alike.
        canvas.setEnabled(model.movable());
        canvas.setFocusable(model.movable());
        canvas.setContentDescription(
            mode == 6
                ? "原图预览，未裁剪"
                : "裁剪框。可用方向键移动"
                    + (model.resizable() ? "，加减键调整范围" : "")
        );
        for (int i = 0; i < options.length; i++) {
            Button button = options[i];
            // Selection is shown three ways: the selected state, spoken state text, and a 2dp ink
            // outline with bold type on top of the fill colour.
            boolean selected = i == mode;
            button.setSelected(selected);
            button.setStateDescription(selected ? "已选" : null);
            android.graphics.drawable.GradientDrawable fill = selected
                ? theme.selected(page.activity, 13)
                : theme.panel(page.activity, 13);
            if (selected) {
                fill.setStroke(page.d(2), theme.ink);
            }
            button.setTypeface(button.getTypeface(), selected ? Typeface.BOLD
                : Typeface.NORMAL);
            button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(CreatorTheme.alpha(theme.ink, 28)),
                fill, null
            ));
        }
        // Ends in changed so that the size readout and the preview follow the new mode.
        changed();
    }

    /**
     * Called after every model change, including each drag move. It rebuilds the size text from
     * the current selection, calls setText only when the text differs, then invalidates the
     * canvas.
     */
    private void changed() {
        LauncherIconCropGeometry.Selection current = model.selection();
        String text = (model.mode == 6 ? "保留范围 " : "裁剪范围 ")
            + dimensions(current.width, current.height);
        if (!text.contentEquals(size.getText())) {
            size.setText(text);
        }
        canvas.invalidate();
    }

    /**
     * Formats a pixel size; 512 and 384 give "512 × 384 px".
     */
    private static String dimensions(int width, int height) {
        return width + " × " + height + " px";
    }

    /**
     * Custom-size dialog. Two numeric fields start at the current selection's size, and apply
     * passes the parsed values to model.exact. On false the error line appears and the dialog
     * stays open; on true it closes and updateMode refreshes the screen.
     */
    private void exactDialog() {
        Activity activity = page.activity;
        CreatorTheme theme = page.theme;
        Dialog dialog = new Dialog(
            activity, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar
        );
        dialog.setTitle("自定裁剪尺寸");
        ScrollView scroller = new ScrollView(activity);
        scroller.setBackground(theme.panel(activity, 20));
        LinearLayout root = CardSettingsSurface.column(activity);
        CardSettingsSurface.pad(root, 16, 16);
        // Root is focusable in touch mode and takes focus before show, so neither field is focused
        // when the dialog opens. Together with SOFT_INPUT_STATE_HIDDEN, the keyboard stays down
        // until a field is tapped.
        root.setFocusableInTouchMode(true);
        scroller.addView(root, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        TextView heading = CardSettingsSurface.text(
            activity, theme, "自定裁剪尺寸", 17, true
        );
        heading.setAccessibilityHeading(true);
        CardSettingsSurface.add(root, heading, 0);
        TextView note = CardSettingsSurface.text(
            activity, theme,
            "单位：像素。宽高不能超过当前图片；桌面格子大小不变。", 12, false
        );
        CardSettingsSurface.add(root, note, 8);
        LinearLayout fields = CardSettingsSurface.row(activity);
        fields.setGravity(Gravity.TOP);
        CardSettingsSurface.add(root, fields, 12);
        LauncherIconCropGeometry.Selection current = model.selection();
        EditText width = input(fields, "宽度", photo.width, current.width, false);
        EditText height = input(fields, "高度", photo.height, current.height, true);
        TextView error = CardSettingsSurface.text(activity, theme, "", 13, true);
        error.setVisibility(View.GONE);
        // A polite live region lets screen readers announce the error text when it appears.
        error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        CardSettingsSurface.add(root, error, 8);
        LinearLayout buttons = CardSettingsSurface.row(activity);
        CardSettingsSurface.add(root, buttons, 16);
        weighted(buttons, CardSettingsSurface.button(
            activity, theme, "取消", false, dialog::dismiss
        ), 2, false);
        weighted(buttons, primary("应用尺寸", () -> {
            int nextWidth = number(width);
            int nextHeight = number(height);
            // Empty or non-numeric input arrives here as 0 from number. The range check is left to
            // model.exact, and the message gives the limits as 1 up to the photo's width and
            // height.
            if (!model.exact(nextWidth, nextHeight)) {
                error.setText("请输入有效尺寸：宽 1–" + photo.width
                    + "，高 1–" + photo.height + "。");
                error.setVisibility(View.VISIBLE);
                return;
            }
            dialog.dismiss();
            updateMode();
        }), 3, true);
        dialog.setContentView(scroller);
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the scroller's panel drawable define the
            // dialog's look. Dimming behind at 0.48 darkens the crop screen.
            window.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(
                android.graphics.Color.TRANSPARENT
            ));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.48f);
            // ADJUST_RESIZE shrinks the window when the keyboard opens, and the ScrollView keeps
            // the fields and buttons reachable.
            window.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            );
        }
        root.requestFocus();
        dialog.show();
        // Width is set after show and is the smaller of 440dp and the screen width minus 32dp; a
        // 360dp-wide screen gives 328dp.
        if (window != null) {
            window.setLayout(Math.min(
                page.d(440),
                page.d(activity.getResources().getConfiguration().screenWidthDp - 32)
            ), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Builds one labelled numeric field in its own weighted column. secondTwo is forwarded as
     * weighted's afterFirst flag, so only the second field gets the start gap.
     */
    private EditText input(
        LinearLayout row, String label, int max, int value, boolean secondTwo
    ) {
        Activity activity = page.activity;
        CreatorTheme theme = page.theme;
        LinearLayout column = CardSettingsSurface.column(activity);
        weighted(row, column, 1, secondTwo);
        EditText field = new EditText(activity);
        field.setId(View.generateViewId());
        TextView caption = CardSettingsSurface.text(activity, theme, label, 14, true);
        // setLabelFor ties the caption to the field for accessibility, which is why the field gets
        // a generated id before the caption is made.
        caption.setLabelFor(field.getId());
        CardSettingsSurface.add(column, caption, 0);
        field.setInputType(InputType.TYPE_CLASS_NUMBER);
        field.setSingleLine(true);
        field.setSelectAllOnFocus(true);
        // Allows two more characters than max has digits, capped at 10; a max of 4000 permits 6
        // characters. Values beyond the int range still fit in 10 characters and make number
        // return 0.
        field.setFilters(new InputFilter[] {
            new InputFilter.LengthFilter(
                Math.min(10, Integer.toString(max).length() + 2)
            )
        });
        field.setMinHeight(page.d(48));
        field.setTextSize(16);
        field.setTextColor(theme.ink);
        field.setHintTextColor(theme.muted);
        field.setHint("1–" + max);
        android.graphics.drawable.StateListDrawable background =
            new android.graphics.drawable.StateListDrawable();
        android.graphics.drawable.GradientDrawable focus =
            theme.panel(activity, 12);
        focus.setStroke(page.d(2), theme.ink);
        background.addState(
            new int[] { android.R.attr.state_focused }, focus
        );
        // The empty state set matches every state, so it must come after the focused entry,
        // because StateListDrawable uses the first entry that matches.
        background.addState(new int[] {}, theme.panel(activity, 12));
        field.setBackground(background);
        CardSettingsSurface.pad(field, 10, 8);
        field.setText(Integer.toString(value));
        CardSettingsSurface.add(column, field, 6);
        return field;
    }

    /**
     * Trims the text and parses it; empty, non-numeric or out-of-int-range text yields 0 instead
     * of throwing.
     */
    private static int number(EditText field) {
        try {
            return Integer.parseInt(field.getText().toString().trim());
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Preview and editor for the crop frame. It draws the photo scaled into image and shades
     * everything outside the frame. It turns touches, d-pad keys and accessibility actions into
     * model.move, model.resize or model.zoom calls measured in photo pixels.
     */
    private final class CropView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG
            | Paint.FILTER_BITMAP_FLAG);
        private final RectF image = new RectF();
        private final RectF box = new RectF();
        /**
         * View pixels per photo pixel, set in onSizeChanged and used to convert both ways between
         * the model's frame and screen coordinates.
         */
        private float units = 1;
        /**
         * Pointer id of the finger that started the current gesture; moves of other fingers are
         * ignored.
         */
        private int finger = MotionEvent.INVALID_POINTER_ID;
        /**
         * Frame snapshot taken on touch-down, or null when no gesture is running. Each move event
         * applies the whole distance from startX and startY to this snapshot, not the step since
         * the last event.
         */
        private LauncherIconCropGeometry.Frame start;
        private float startX;
        private float startY;
        // -1 = left/top, 1 = right/bottom; 0 moves the frame.
        private int cornerX;
        private int cornerY;

        CropView(Context context) {
            super(context);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
            setBackground(page.theme.panel(context, 16));
        }

        /**
         * Height is the screen height in dp minus 388, clamped to 162–480dp; an 800dp screen gives
         * 412dp, and a 500dp screen gives the 162dp minimum. Width is whatever the parent offers.
         */
        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec);
            int screenHeight = getResources().getConfiguration().screenHeightDp;
            int height = page.d(Math.min(
                480, Math.max(162, screenHeight - 388)
            ));
            setMeasuredDimension(
                resolveSize(width, widthSpec), resolveSize(height, heightSpec)
            );
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            // Fits the photo inside a 12dp margin on every side while keeping its aspect ratio,
            // then centres it. For a 1000×500 px view, a 36 px margin and a 2000×1000 photo, fit
            // is min(928/2000, 428/1000) = 0.428, so the photo is drawn 856×428 px.
            int margin = page.d(12);
            float fit = Math.min(
                (width - margin * 2f) / photo.width,
                (height - margin * 2f) / photo.height
            );
            // The floor keeps units positive when the view is smaller than its margins, since
            // touch deltas are divided by units.
            units = Math.max(0.00001f, fit);
            float drawnWidth = photo.width * units;
            float drawnHeight = photo.height * units;
            image.set(
                (width - drawnWidth) / 2f,
                (height - drawnHeight) / 2f,
                (width + drawnWidth) / 2f,
                (height + drawnHeight) / 2f
            );
        }

        @Override
        protected void onDraw(Canvas target) {
            super.onDraw(target);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            // The whole photo is always drawn. In a non-movable mode nothing else is drawn, so the
            // preview shows the uncropped image.
            target.drawBitmap(photo.image, null, image, paint);
            if (!model.movable()) {
                return;
            }
            bounds();
            // Four translucent bands shade the area outside the frame. The bands above and below
            // span the full width, and the side bands are limited to the frame's height so the
            // corners are not shaded twice.
            paint.setColor(0x95000000);
            target.drawRect(image.left, image.top, image.right, box.top, paint);
            target.drawRect(image.left, box.bottom, image.right, image.bottom, paint);
            target.drawRect(image.left, box.top, box.left, box.bottom, paint);
            target.drawRect(box.right, box.top, image.right, box.bottom, paint);
            // The outline is a wide dark stroke under a thin white one, so it stays visible on
            // light and dark photos. The dark stroke grows from 3dp to 4dp while the view has
            // focus.
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0xc4000000);
            paint.setStrokeWidth(page.d(hasFocus() ? 4 : 3));
            target.drawRect(box, paint);
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(Math.max(1, page.d(1)));
            target.drawRect(box, paint);
            // Thirds guide lines are drawn only when both frame sides exceed 28dp.
            if (box.width() > page.d(28) && box.height() > page.d(28)) {
                paint.setColor(0x80ffffff);
                for (int i = 1; i < 3; i++) {
                    float x = box.left + box.width() * i / 3f;
                    float y = box.top + box.height() * i / 3f;
                    target.drawLine(x, box.top, x, box.bottom, paint);
                    target.drawLine(box.left, y, box.right, y, paint);
                }
            }
            // Corner marks appear only in resizable modes. They are drawn twice, first 5dp dark
            // and then 3dp white on top, for the same contrast as the outline.
            if (model.resizable()) {
                paint.setColor(0xf0111111);
                paint.setStrokeWidth(page.d(5));
                drawCorners(target);
                paint.setColor(Color.WHITE);
                paint.setStrokeWidth(page.d(3));
                drawCorners(target);
            }
            // Leaves the paint in FILL style, which the next onDraw also sets at its start.
            paint.setStyle(Paint.Style.FILL);
        }

        /**
         * Each arm is 13dp long, or a third of the frame's shorter side if that is less, so marks
         * from opposite corners of a small frame never meet.
         */
        private void drawCorners(Canvas target) {
            float length = Math.min(page.d(13), Math.min(box.width(), box.height()) / 3f);
            mark(target, box.left, box.top, length, length);
            mark(target, box.right, box.top, -length, length);
            mark(target, box.left, box.bottom, length, -length);
            mark(target, box.right, box.bottom, -length, -length);
        }

        /**
         * Draws an L from (x, y); the signs of horizontal and vertical point its arms inward from
         * that corner.
         */
        private void mark(Canvas target, float x, float y, float horizontal, float vertical) {
            target.drawLine(x, y, x + horizontal, y, paint);
            target.drawLine(x, y, x, y + vertical, paint);
        }

        /**
         * Maps the model frame from photo pixels to view pixels from image's top-left corner; a
         * frame at x 100 with units 0.5 starts 50 px right of image.left.
         */
        private void bounds() {
            LauncherIconCropGeometry.Frame frame = model.frame();
            box.set(
                image.left + (float) (frame.x * units),
                image.top + (float) (frame.y * units),
                image.left + (float) ((frame.x + frame.w) * units),
                image.top + (float) ((frame.y + frame.h) * units)
            );
        }

        /**
         * Returning false on touch-down when disabled, confirmed or outside the frame leaves the
         * gesture to parent views such as the scrolling page.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (!isEnabled() || result != null) {
                return false;
            }
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    float x = event.getX();
                    float y = event.getY();
                    bounds();
                    // The touch picks the frame corner in its quadrant around the frame centre,
                    // then checks whether it is close enough to that corner to resize.
                    cornerX = x > box.centerX() ? 1 : -1;
                    cornerY = y > box.centerY() ? 1 : -1;
                    float sourceX = cornerX < 0 ? box.left : box.right;
                    float sourceY = cornerY < 0 ? box.top : box.bottom;
                    float distanceX = Math.abs(x - sourceX);
                    float distanceY = Math.abs(y - sourceY);
                    int slop = page.d(24);
                    // Per axis, the corner tolerance is 30% of the frame side, at least 2dp and at
                    // most 24dp. A 300 px side at density 3 allows min(72, 90) = 72 px; a 100 px
                    // side allows only 30 px, leaving the middle of a small frame free for moving.
                    boolean nearCorner = model.resizable()
                        && distanceX <= Math.min(
                            slop,
                            Math.max(page.d(2), box.width() * 0.3f)
                        )
                        && distanceY <= Math.min(
                            slop,
                            Math.max(page.d(2), box.height() * 0.3f)
                        );
                    boolean inside = false;
                    if (!nearCorner) {
                        // Away from a corner, a touch inside the frame or within 5dp outside it
                        // starts a move, marked by both corner values being 0.
                        int inset = page.d(5);
                        inside = x >= box.left - inset && x <= box.right + inset
                            && y >= box.top - inset && y <= box.bottom + inset;
                        if (!inside) {
                            return false;
                        }
                        cornerX = 0;
                        cornerY = 0;
                    }
                    startX = x;
                    startY = y;
                    finger = event.getPointerId(0);
                    start = model.frame();
                    // Stops ancestors such as a ScrollView from taking over the drag once it has
                    // started.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // If no gesture started or the tracked pointer is gone, the move is not
                    // consumed.
                    int index = event.findPointerIndex(finger);
                    if (start == null || index < 0) {
                        return false;
                    }
                    // Converts the drag distance from view pixels to photo pixels; with units 0.5,
                    // a 40 px drag is 80 photo pixels.
                    double deltaX = (event.getX(index) - startX) / units;
                    double deltaY = (event.getY(index) - startY) / units;
                    if (cornerX == 0) {
                        model.move(start, deltaX, deltaY);
                    } else {
                        // The last argument is 28dp converted to photo pixels, the same size
                        // onDraw uses as its threshold for the thirds lines.
                        model.resize(
                            start, cornerX, cornerY, deltaX, deltaY,
                            page.d(28) / units
                        );
                    }
                    changed();
                    return true;
                // Ends the gesture and gives touch interception back to the ancestors.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    start = null;
                    finger = MotionEvent.INVALID_POINTER_ID;
                    getParent().requestDisallowInterceptTouchEvent(false);
                    return true;
                // Lifting a secondary finger is ignored; only lifting the tracked finger ends the
                // gesture.
                case MotionEvent.ACTION_POINTER_UP:
                    if (event.getPointerId(event.getActionIndex()) != finger) {
                        return true;
                    }
                    start = null;
                    finger = MotionEvent.INVALID_POINTER_ID;
                    getParent().requestDisallowInterceptTouchEvent(false);
                    return true;
                default:
                    return true;
            }
        }

        @Override
        protected void onFocusChanged(boolean gainFocus, int direction, android.graphics.Rect previous) {
            super.onFocusChanged(gainFocus, direction, previous);
            // Redraws so that the outline thickness follows focus.
            invalidate();
        }

        @Override
        public boolean onKeyDown(int key, KeyEvent event) {
            // D-pad keys nudge the frame, and plus or minus zoom it. When nudge or zoom reports no
            // change, the key falls through to super and default key handling.
            switch (key) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (nudge(-1, 0)) return true;
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (nudge(1, 0)) return true;
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (nudge(0, -1)) return true;
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (nudge(0, 1)) return true;
                    break;
                case KeyEvent.KEYCODE_PLUS:
                case KeyEvent.KEYCODE_EQUALS:
                case KeyEvent.KEYCODE_NUMPAD_ADD:
                    if (zoom(1.16)) return true;
                    break;
                case KeyEvent.KEYCODE_MINUS:
                case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:
                    // 0.8620689655172414 is 1/1.16, so one zoom in followed by one zoom out cancel
                    // out in scale.
                    if (zoom(0.8620689655172414)) return true;
                    break;
                default:
                    break;
            }
            return super.onKeyDown(key, event);
        }

        @Override
        public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
            // Offers the same nudges and zooms to accessibility services as scroll actions with
            // spoken labels. Zoom actions appear only in resizable modes, and no actions appear
            // while the view is disabled.
            super.onInitializeAccessibilityNodeInfo(info);
            if (!isEnabled()) {
                return;
            }
            action(info, AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_LEFT,
                "裁剪框向左");
            action(info, AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_RIGHT,
                "裁剪框向右");
            action(info, AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_UP,
                "裁剪框向上");
            action(info, AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_DOWN,
                "裁剪框向下");
            if (model.resizable()) {
                action(info, AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD,
                    "放大裁剪框");
                action(info, AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD,
                    "缩小裁剪框");
            }
        }

        private void action(
            AccessibilityNodeInfo info,
            AccessibilityNodeInfo.AccessibilityAction source,
            String label
        ) {
            // Reuses the standard action id with a custom label, so services send the standard
            // scroll ids that performAccessibilityAction matches.
            info.addAction(new AccessibilityNodeInfo.AccessibilityAction(
                source.getId(), label
            ));
        }

        @Override
        public boolean performAccessibilityAction(int action, Bundle arguments) {
            // An action counts as handled only if it actually changed the frame; otherwise super
            // decides the result.
            if (action == AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_LEFT.getId()
                && nudge(-1, 0)) return true;
            if (action == AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_RIGHT.getId()
                && nudge(1, 0)) return true;
            if (action == AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_UP.getId()
                && nudge(0, -1)) return true;
            if (action == AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_DOWN.getId()
                && nudge(0, 1)) return true;
            if (action == AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD.getId()
                && zoom(1.16)) return true;
            if (action == AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD.getId()
                && zoom(0.8620689655172414)) return true;
            return super.performAccessibilityAction(action, arguments);
        }

        /**
         * Moves the frame by a twelfth of its own size per step, at least one photo pixel; a 600
         * px-wide frame moves 50 px sideways, and a 6 px one moves 1 px. Returns true only if the
         * position changed, which lets callers fall back to default key or accessibility handling.
         */
        private boolean nudge(int directionX, int directionY) {
            if (!isEnabled() || result != null) {
                return false;
            }
            LauncherIconCropGeometry.Frame before = model.frame();
            model.move(
                before,
                directionX * Math.max(1, before.w / 12.0),
                directionY * Math.max(1, before.h / 12.0)
            );
            changed();
            return before.x != model.frame().x || before.y != model.frame().y;
        }

        /**
         * Scales the frame through model.zoom and reports whether its width or height changed. The
         * guard matches nudge's, with resizability added.
         */
        private boolean zoom(double scale) {
            if (!isEnabled() || !model.resizable() || result != null) {
                return false;
            }
            LauncherIconCropGeometry.Frame before = model.frame();
            model.zoom(scale);
            changed();
            return before.w != model.frame().w || before.h != model.frame().h;
        }
    }
}
