/*
 * Builds the views of a chapter-editing screen. These are section headings, help text,
 * busy-guarded buttons, a paged grid of chapter-number tiles with a jump-to-number box, a
 * story-start panel, an editor heading, labelled text fields and a collapsible help drawer. Every
 * builder takes its context, palette and busy flag from the shared screen object. Buttons made
 * through control ignore taps while that screen is busy. The picker does not change any state
 * itself; it reports chosen chapters and page moves to caller callbacks, and scrollTo defers work
 * with post and drops it if the screen has been rebuilt since.
 */
package cn.ka587.xingling;

import android.animation.ValueAnimator;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.text.style.TypefaceSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.Consumer;
import java.util.function.IntConsumer;

final class HomeChapterUi {
    /**
     * Font families cycled by chapter number in numberFace, so neighbouring tiles alternate faces.
     */
    private static final String[] NUMBERS = {"sans-serif-medium", "serif", "monospace"};
    final NativeStoryWorld.Screen screen;

    HomeChapterUi(NativeStoryWorld.Screen screen) {
        this.screen = screen;
    }

    /**
     * Returns 0 when no scroll view exists yet, so a position can be read before the screen is
     * built.
     */
    int offset() {
        return screen.scroll == null ? 0 : screen.scroll.getScrollY();
    }

    /**
     * Runs after the next layout pass. Without a focus view it scrolls straight to y. With one, it
     * places the view's top 8dp below the viewport top (never below 0), gives it input focus
     * outside touch mode, and gives it accessibility focus when touch exploration is on.
     */
    void scrollTo(int y, View focus) {
        final ScrollView scroll = screen.scroll;
        // The stamp is captured now; if the screen re-renders before the posted runnable runs,
        // current(stamp) fails and the stale scroll is skipped.
        final int stamp = screen.stamp;
        scroll.post(() -> {
            if (!screen.current(stamp)) return;
            if (focus == null) {
                scroll.scrollTo(0, y);
                return;
            }
            Rect r = new Rect(0, 0, focus.getWidth(), focus.getHeight());
            // Converts the focus view's bounds into the scroll view's coordinates, so r.top is its
            // offset inside the scrolled content however deeply it is nested.
            scroll.offsetDescendantRectToMyCoords(focus, r);
            // For a row or column container, focus goes to its first child, which is null when the
            // container is empty; then only the scroll happens.
            View focusable = focus instanceof LinearLayout ? ((LinearLayout) focus).getChildAt(0) : focus;
            if (focusable != null && !scroll.isInTouchMode()) {
                focusable.requestFocus();
            }
            scroll.scrollTo(0, Math.max(0, r.top - NativeStoryWorld.dp(screen.a, 8)));
            AccessibilityManager accessibility = screen.a.getSystemService(AccessibilityManager.class);
            if (focusable != null && accessibility != null && accessibility.isTouchExplorationEnabled()) {
                focusable.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
            }
        });
    }

    LinearLayout section(String title, String help) {
        LinearLayout content = screen.section();
        // An empty title adds no heading; help likewise adds nothing for empty text.
        if (!title.isEmpty()) heading(content, title, 18);
        help(content, help);
        return content;
    }

    TextView heading(LinearLayout content, String title, int sizeSp) {
        TextView view = NativeStoryWorld.text(screen.a, title, sizeSp, screen.p.text, false);
        view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        view.setAccessibilityHeading(true);
        NativeStoryWorld.padding(view, screen.a, 0, 1, 0, 6);
        content.addView(view);
        return view;
    }

    void help(LinearLayout content, String value) {
        if (value.isEmpty()) return;
        TextView view = NativeStoryWorld.text(screen.a, value, 14, screen.p.text, false);
        view.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        view.setLineSpacing(NativeStoryWorld.dp(screen.a, 2), 1.12f);
        NativeStoryWorld.padding(view, screen.a, 0, 2, 0, 8);
        content.addView(view);
    }

    Button control(String label, boolean primary, Runnable action) {
        Button button = NativeStoryWorld.button(screen.a, screen.p, label, primary, () -> {
            // The busy flag is checked at tap time, not when the button is built, so a button
            // created before work started still ignores taps during it.
            if (!screen.busy) action.run();
        });
        // Both the TextView minimum and the View minimum are set so neither one lets the button
        // shrink below a 48dp touch target.
        button.setMinHeight(NativeStoryWorld.dp(screen.a, 48));
        button.setMinimumHeight(NativeStoryWorld.dp(screen.a, 48));
        button.setFocusable(true);
        return button;
    }

    /**
     * Chapters are numbered from 1 internally and pages from 0; offset is added only to the
     * numbers shown. Example: count 45, size 20, page 1 gives first 21 and last 40; page 2 gives
     * 41 to 45.
     */
    LinearLayout picker(int count, int active, int entry, int page, int size, int offset, IntConsumer select, IntConsumer move) {
        LinearLayout panel = section("故事章节", "点击编号，切换要编辑的章节。");
        panel.getChildAt(0).setFocusable(true);
        int first = page * size + 1;
        int last = Math.min(count, (page + 1) * size);
        int space = NativeStoryWorld.dp(screen.a, 8);
        int columns = chapterColumns(first, last, offset, space);
        LinearLayout band = null;
        for (int chapter = first; chapter <= last; chapter++) {
            // Starts a new row whenever column wraps to 0. With 5 columns and first 21, chapter 27
            // lands in column 1 of the second row.
            int column = (chapter - first) % columns;
            if (column == 0) {
                band = NativeStoryWorld.row(screen.a);
                band.setBaselineAligned(false);
                band.setGravity(Gravity.CENTER_VERTICAL);
                screen.gap(panel, band, 8);
            }
            int shown = chapter + offset;
            // Captured in a final local for the lambda; select receives the internal number, not
            // the shown one.
            int target = chapter;
            Button button = control(String.valueOf(shown), false, () -> select.accept(target));
            button.setTextSize(numberSize(shown));
            button.setMinHeight(NativeStoryWorld.dp(screen.a, 54));
            NativeStoryWorld.padding(button, screen.a, 2, 2, 2, 2);
            button.setTypeface(numberFace(shown));
            if (chapter == entry) {
                // The entry tile gets a second line; the span covers its last two characters and
                // draws them at 64% size.
                SpannableString label = new SpannableString(shown + "\n起点");
                label.setSpan(new RelativeSizeSpan(.64f), label.length() - 2, label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                button.setText(label);
            }
            button.setSelected(chapter == active);
            button.setContentDescription("编辑第 " + shown + " 章" + (chapter == entry ? "，故事起点" : ""));
            // The active tile's border uses the primary colour and every other tile uses the edge
            // colour.
            button.setBackground(WorldbookNativeUi.ripple(screen.a, screen.p.primary, screen.p.panel, chapter == active ? screen.p.primary : screen.p.edge, 13));
            LinearLayout.LayoutParams tile = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            if (column > 0) tile.setMarginStart(space);
            band.addView(button, tile);
        }
        // Pads the last row with zero-height weighted spacers so its tiles keep the width of tiles
        // in full rows. For example, 5 tiles in 4 columns leave one tile plus three spacers in the
        // last row.
        if (band != null) while (band.getChildCount() < columns) {
            LinearLayout.LayoutParams tile = new LinearLayout.LayoutParams(0, 0, 1);
            tile.setMarginStart(space);
            band.addView(new View(screen.a), tile);
        }
        // Paging controls and the jump box appear only when the chapters do not fit on one page.
        if (count > size) {
            help(panel, "第 " + (first + offset) + "–" + (last + offset) + " 章 · 共 " + count + " 章");
            LinearLayout controls = NativeStoryWorld.row(screen.a);
            controls.setBaselineAligned(false);
            Button back = control("上一组", false, () -> move.accept(page - 1));
            // Back is disabled on the first page and forward once the page reaches the last
            // chapter.
            back.setEnabled(page > 0);
            Button forward = control("下一组", false, () -> move.accept(page + 1));
            forward.setEnabled(last < count);
            controls.addView(back, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            LinearLayout.LayoutParams right = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            right.leftMargin = NativeStoryWorld.dp(screen.a, 6);
            controls.addView(forward, right);
            screen.gap(panel, controls, 6);
            LinearLayout jump = NativeStoryWorld.row(screen.a);
            jump.setGravity(Gravity.CENTER_VERTICAL);
            EditText number = NativeStoryWorld.edit(screen.a, screen.p, "章号", 5, false);
            number.setInputType(InputType.TYPE_CLASS_NUMBER);
            number.setImeOptions(EditorInfo.IME_ACTION_GO);
            jump.addView(number, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            Runnable go = () -> {
                int value;
                try {
                    // Turns the shown number back into an internal one; with offset 10, typing 15
                    // selects 5. Empty, non-numeric or overflowing text becomes -1 and is rejected
                    // below.
                    value = Integer.parseInt(number.getText().toString()) - offset;
                } catch (NumberFormatException invalid) {
                    value = -1;
                }
                if (value < 1 || value > count) number.setError("请输入 " + (offset + 1) + " 至 " + (offset + count) + " 的章号");
                else {
                    screen.hideKeys(number);
                    select.accept(value);
                }
            };
            number.setOnEditorActionListener((input, action, event) -> {
                // The keyboard Go action obeys the same busy guard that control puts on the
                // button.
                if (action == EditorInfo.IME_ACTION_GO && !screen.busy) {
                    go.run();
                    return true;
                }
                return false;
            });
            jump.addView(control("跳到章号", false, go));
            panel.addView(jump);
        }
        return panel;
    }

    private static int numberSize(int number) {
        // Four-digit and longer numbers use 14sp instead of 18sp so they fit a tile.
        return number >= 1_000 ? 14 : 18;
    }

    private static Typeface numberFace(int number) {
        // For positive numbers, (number - 1) % 3 cycles the faces: 1 uses the first family, 2 the
        // second, 3 the third, and 4 starts over.
        return Typeface.create(NUMBERS[(number - 1) % NUMBERS.length], Typeface.BOLD);
    }

    // Fits as many number tiles per row as the widest label allows, between 1 and 9.
    private int chapterColumns(int first, int last, int offset, int space) {
        DisplayMetrics metrics = screen.a.getResources().getDisplayMetrics();
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        // The tile width starts at a 52dp floor and grows to the widest measured label on this
        // page plus 8dp of padding.
        int width = NativeStoryWorld.dp(screen.a, 52);
        for (int chapter = first; chapter <= last; chapter++) {
            int shown = chapter + offset;
            paint.setTextSize(TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP, numberSize(shown), metrics));
            paint.setTypeface(numberFace(shown));
            width = Math.max(width,
                    (int) Math.ceil(paint.measureText(String.valueOf(shown)))
                            + NativeStoryWorld.dp(screen.a, 8));
        }
        // Uses the window's inner width once it is laid out, else the configured screen width,
        // minus 64dp. One space is added back because n tiles need only n - 1 gaps. Example at
        // density 1 with 360dp: (360 - 64 + 8) / (52 + 8) = 5 columns, clamped to 1..9.
        return Math.max(1, Math.min(9, (
                (screen.window.getWidth() > 0
                        ? screen.window.getWidth()
                        - screen.window.getPaddingLeft()
                        - screen.window.getPaddingRight()
                        : NativeStoryWorld.dp(screen.a, screen.a.getResources()
                                .getConfiguration().screenWidthDp))
                        - NativeStoryWorld.dp(screen.a, 64) + space) / (width + space)));
    }

    LinearLayout start(int entry, int active, Runnable set) {
        LinearLayout panel = screen.section();
        panel.setBackground(WorldbookNativeUi.shape(screen.a, screen.p.panel, screen.p.edge, 19));
        heading(panel, "故事起点", 16);
        heading(panel, startLabel(entry), 19);
        help(panel, "切换编辑章节不会改变起点。读者会从已设置的章节进入。");
        // The set button appears only when the edited chapter differs from the entry; it goes
        // through control, so it is ignored while busy.
        if (entry != active) panel.addView(control("设第 " + active + " 章为故事起点", false, set));
        return panel;
    }

    static String startLabel(int entry) {
        return "从第 " + entry + " 章【故事段】开始这个故事";
    }

    LinearLayout editor(int chapter, Runnable done) {
        LinearLayout editor = screen.section();
        TextView status = heading(editor, "正在编辑第 " + chapter + " 章", 20);
        status.setFocusable(true);
        String label = status.getText().toString();
        // Finds the digits between the first and second spaces of the heading text and draws them
        // in the same face as that chapter's tile. This depends on the label keeping both spaces.
        int number = label.indexOf(' ') + 1;
        SpannableString value = new SpannableString(label);
        value.setSpan(new TypefaceSpan(numberFace(chapter)), number,
                label.indexOf(' ', number), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        status.setText(value);
        // The return button is added only when a done callback is given.
        if (done != null) screen.gap(editor, control("返回章节列表", false, done), 8);
        return editor;
    }

    EditText field(LinearLayout content, String label, int max, boolean multiline, String value, Consumer<String> changed) {
        return field(content, label, max, multiline, value, false, changed);
    }

    EditText field(LinearLayout content, String label, int max, boolean multiline, String value, boolean readOnly, Consumer<String> changed) {
        EditText edit = NativeStoryWorld.edit(screen.a, screen.p, label, Math.max(1, max), multiline);
        // A generated id is needed so the caption can be linked to the field with setLabelFor for
        // accessibility.
        edit.setId(View.generateViewId());
        TextView caption = NativeStoryWorld.text(screen.a, label, 14, screen.p.text, true);
        caption.setLabelFor(edit.getId());
        NativeStoryWorld.padding(caption, screen.a, 0, 4, 0, 4);
        content.addView(caption);
        // A max of 0 is passed to edit as 1, then every input filter edit installed is removed, so
        // 0 means no cap from those filters.
        if (max == 0) {
            edit.setFilters(new InputFilter[0]);
        }
        if (multiline) {
            edit.setMinLines(4);
            edit.setMaxLines(8);
            edit.setHorizontallyScrolling(false);
        }
        // The value is set before any watcher is attached, so filling in the initial text never
        // reaches changed.
        edit.setText(value);
        if (readOnly) {
            // Read-only fields accept no typing but stay selectable for copying, and get no
            // watcher, so changed is never called.
            edit.setKeyListener(null);
            edit.setTextIsSelectable(true);
            edit.setCursorVisible(false);
        } else edit.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            // Reports the full text after each edit, not just the changed range.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { changed.accept(s.toString()); }
            @Override public void afterTextChanged(Editable s) { }
        });
        screen.gap(content, edit, 8);
        return edit;
    }

    void unfold(LinearLayout content, String label, String help) {
        LinearLayout drawer = NativeStoryWorld.column(screen.a);
        help(drawer, help);
        // The drawer starts hidden; each tap of the button below toggles it.
        drawer.setVisibility(View.GONE);
        content.addView(control(label, false, () -> {
            boolean show = drawer.getVisibility() != View.VISIBLE;
            drawer.setVisibility(show ? View.VISIBLE : View.GONE);
            // The slide-and-fade runs only when opening and only when the system animator scale is
            // not zero.
            if (show && ValueAnimator.areAnimatorsEnabled()) {
                drawer.setAlpha(.65f);
                drawer.setTranslationY(-NativeStoryWorld.dp(screen.a, 5));
                drawer.animate().alpha(1f).translationY(0f)
                        .setDuration(180L).start();
            }
        }));
        content.addView(drawer);
    }
}
