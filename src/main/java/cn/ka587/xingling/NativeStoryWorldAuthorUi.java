/*
 * Builds the widgets of the world-book authoring screen on top of one shared
 * NativeStoryWorld.Screen, whose context, palette, body, bar, scroll view, busy flag and stamp
 * every method reads. The screen method restyles the bar and adds a two-button mode switch with a
 * sliding pill. The other builders return or append sections, headings, help text, buttons, a
 * paged chapter picker, a start-chapter card, an editor header, text fields and collapsible notes.
 * Buttons made through control ignore taps while the screen is busy. Scroll requests are posted
 * and then dropped if the screen was rebuilt before they run.
 */
package cn.ka587.xingling;

import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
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
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * Font families for chapter numbers; numberFace cycles through them so neighbouring chapters look
 * different.
 */
final class NativeStoryWorldAuthorUi {
    private static final String[] NUMBERS = new String[]{"sans-serif-medium", "serif", "monospace"};
    final NativeStoryWorld.Screen s;

    NativeStoryWorldAuthorUi(NativeStoryWorld.Screen screen) {
        this.s = screen;
    }

    /**
     * Reports 0 when the screen has no scroll view yet, so callers can save a position at any
     * time.
     */
    int offset() {
        return this.s.scroll == null ? 0 : this.s.scroll.getScrollY();
    }

    /**
     * The stamp is read now and checked again when the posted task runs, so a request made for an
     * older build of the screen does nothing.
     */
    void scrollTo(final int top, final View focus) {
        final ScrollView scroll = this.s.scroll;
        final int stamp = this.s.stamp;
        scroll.post(() -> {
            if (!this.s.current(stamp)) {
                return;
            }
            if (focus == null) {
                scroll.scrollTo(0, top);
                return;
            }
            // Turns the focus view's bounds into scroll coordinates, then scrolls so its top sits
            // 8dp below the top edge, clamped at 0.
            Rect area = new Rect(0, 0, focus.getWidth(), focus.getHeight());
            scroll.offsetDescendantRectToMyCoords(focus, area);
            // For a LinearLayout wrapper, focus and the accessibility action go to its first
            // child. Focus is requested only outside touch mode, so touch users do not get a
            // keyboard or highlight.
            View target = focus instanceof LinearLayout ? ((LinearLayout) focus).getChildAt(0) : focus;
            if (target != null && !scroll.isInTouchMode()) {
                target.requestFocus();
            }
            scroll.scrollTo(0, Math.max(0, area.top - NativeStoryWorld.dp(this.s.a, 8)));
            AccessibilityManager manager = this.s.a.getSystemService(AccessibilityManager.class);
            if (target != null && manager != null && manager.isTouchExplorationEnabled()) {
                target.performAccessibilityAction(64, null);
            }
        });
    }

    /**
     * The new page's title is the bar's second child, which is then restyled in place.
     */
    void screen(String intro, boolean sourceMode, int sourcePosition, Runnable switchMode, Runnable back) {
        this.s.fresh("新建世界书", back);
        TextView title = (TextView) this.s.bar.getChildAt(1);
        title.setTypeface(Typeface.create(Typeface.DEFAULT, 800, false));
        title.setTextSize(24.0f);
        title.setTextColor(this.s.p.authorTitleOnPage);
        help(this.s.body, intro);
        FrameLayout mode = new FrameLayout(this.s.a);
        mode.setBackground(NativeStoryWorld.glassSurface(this.s.p, this.s.a, false, 26));
        NativeStoryWorld.padding(mode, this.s.a, 4, 4, 4, 4);
        View pill = new View(this.s.a);
        pill.setBackground(NativeStoryWorld.glassSurface(this.s.p, this.s.a, true, 24));
        pill.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        mode.addView(pill, new FrameLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout row = NativeStoryWorld.row(this.s.a);
        row.setBaselineAligned(false);
        mode.addView(row, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Index 0 is the handwritten mode and index 1 is the novel mode. A button counts as
        // selected when its index matches sourceMode, and tapping the selected button or tapping
        // while busy does nothing.
        for (int index = 0; index < 2; index++) {
            boolean selected = (index == 1) == sourceMode;
            Button button = NativeStoryWorld.button(this.s.a, this.s.p, index == 0 ? "手写世界书" : "小说模式", false, () -> {
                if (!this.s.busy && !selected) {
                    switchMode.run();
                }
            });
            button.setSelected(selected);
            button.setTextColor(selected ? this.s.p.onGlass : this.s.p.authorHelp);
            button.setTypeface(Typeface.create("sans-serif", selected ? 1 : 0));
            button.setBackground(NativeStoryWorld.ripple(this.s.p, 0, NativeStoryWorld.dp(this.s.a, 24)));
            row.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        }
        // The pill starts with width 0 and is sized on each layout to the first button's width and
        // the row's height. Zero-width layouts are skipped.
        row.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View ignored, int left, int top, int right, int bottom, int previousLeft, int previousTop, int previousRight, int previousBottom) {
                if (right <= left) {
                    return;
                }
                int size = row.getChildAt(0).getWidth();
                boolean notPositioned = pill.getLayoutParams().width == 0;
                if (pill.getLayoutParams().width != size || pill.getLayoutParams().height != bottom - top) {
                    pill.setLayoutParams(new FrameLayout.LayoutParams(size, bottom - top));
                }
                // When the pill is placed for the first time and sourcePosition names the other
                // mode, it starts there and slides with a slight overshoot. For example, size 180,
                // sourceMode true and sourcePosition 0 animate translationX from 0 to 180.
                // Otherwise it snaps, and later it moves only when the row width changes.
                float distance = sourceMode ? size : 0.0f;
                if (notPositioned && sourcePosition >= 0 && sourcePosition != (sourceMode ? 1 : 0) && ValueAnimator.areAnimatorsEnabled()) {
                    pill.setTranslationX(sourcePosition * size);
                    pill.setScaleX(1.07f);
                    pill.animate().translationX(distance).scaleX(1.0f).setDuration(255L).setInterpolator(new OvershootInterpolator(0.62f)).start();
                } else if (notPositioned || right - left != previousRight - previousLeft) {
                    pill.setTranslationX(distance);
                }
            }
        });
        this.s.gap(this.s.body, mode, 14);
    }

    /**
     * An empty title skips the heading, and an empty intro is skipped by help.
     */
    LinearLayout section(String title, String intro) {
        LinearLayout panel = this.s.section();
        if (!title.isEmpty()) {
            heading(panel, title, 18);
        }
        help(panel, intro);
        return panel;
    }

    TextView heading(LinearLayout parent, String text, int size) {
        TextView view = NativeStoryWorld.text(this.s.a, text, size, this.s.p.authorTitle, false);
        view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        view.setAccessibilityHeading(true);
        NativeStoryWorld.padding(view, this.s.a, 0, 1, 0, 6);
        parent.addView(view);
        return view;
    }

    /**
     * Help on the page body uses the on-page colour; inside sections it uses the normal help
     * colour.
     */
    void help(LinearLayout parent, String text) {
        if (text.isEmpty()) {
            return;
        }
        TextView view = NativeStoryWorld.text(this.s.a, text, 14, parent == this.s.body ? this.s.p.authorHelpOnPage : this.s.p.authorHelp, false);
        view.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        view.setLineSpacing(NativeStoryWorld.dp(this.s.a, 2), 1.12f);
        NativeStoryWorld.padding(view, this.s.a, 0, 2, 0, 8);
        parent.addView(view);
    }

    /**
     * The busy check runs at tap time, not at build time, so a button built while idle still
     * ignores taps made during work.
     */
    Button control(String text, boolean primary, Runnable action) {
        Button button = NativeStoryWorld.button(this.s.a, this.s.p, text, primary, () -> {
            if (!this.s.busy) {
                action.run();
            }
        });
        if (primary) {
            button.setTextSize(15.0f);
            button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            // Colour and background lists pick the first matching state set, so the empty default
            // set has to come last.
            button.setTextColor(new ColorStateList(new int[][]{new int[]{-16842910}, new int[0]}, new int[]{this.s.p.authorHelp, this.s.p.authorOnButton}));
            StateListDrawable state = new StateListDrawable();
            state.addState(new int[]{-16842910}, NativeStoryWorld.ripple(this.s.p, this.s.p.panel, NativeStoryWorld.dp(this.s.a, 15)));
            state.addState(new int[0], NativeStoryWorld.ripple(this.s.p, this.s.p.authorButton, NativeStoryWorld.dp(this.s.a, 15)));
            button.setBackground(state);
        }
        return button;
    }

    /**
     * Shows display numbers startNumber to endNumber, each labelled as chapter display number plus
     * offset. editChapter and the beginning and current checks all use the display number. For
     * example, total 23, perPage 10 and page 2 give 21 to 23.
     */
    LinearLayout picker(int total, int current, int beginning, int page, int perPage, int offset, IntConsumer editChapter, IntConsumer setPage) {
        LinearLayout panel = section("故事章节", "点击编号，切换要编辑的章节。");
        panel.getChildAt(0).setFocusable(true);
        int startNumber = page * perPage + 1;
        int endNumber = Math.min(total, (page + 1) * perPage);
        int gap = NativeStoryWorld.dp(this.s.a, 8);
        int columns = chapterColumns(startNumber, endNumber, offset, gap);
        LinearLayout row = null;
        for (int displayNumber = startNumber; displayNumber <= endNumber; displayNumber++) {
            // A new row starts whenever the column wraps to 0.
            int column = (displayNumber - startNumber) % columns;
            if (column == 0) {
                row = NativeStoryWorld.row(this.s.a);
                row.setBaselineAligned(false);
                row.setGravity(Gravity.CENTER_VERTICAL);
                this.s.gap(panel, row, 8);
            }
            int chapter = displayNumber + offset;
            int target = displayNumber;
            Button button = control(String.valueOf(chapter), false, () -> editChapter.accept(target));
            button.setTextSize(numberSize(chapter));
            button.setMinHeight(NativeStoryWorld.dp(this.s.a, 54));
            NativeStoryWorld.padding(button, this.s.a, 2, 2, 2, 2);
            button.setTypeface(numberFace(chapter));
            if (displayNumber == beginning) {
                // The span covers the two-character start marker on the second line, so it renders
                // smaller than the number.
                SpannableString label = new SpannableString(chapter + "\n起点");
                label.setSpan(new RelativeSizeSpan(0.64f), label.length() - 2, label.length(), 33);
                button.setText(label);
            }
            button.setSelected(displayNumber == current);
            button.setContentDescription("编辑第 " + chapter + " 章" + (displayNumber == beginning ? "，故事起点" : ""));
            button.setBackground(displayNumber == current ? NativeStoryWorld.glassSurface(this.s.p, this.s.a, true, 13) : NativeStoryWorld.ripple(this.s.p, this.s.p.panel, NativeStoryWorld.dp(this.s.a, 13)));
            LinearLayout.LayoutParams weighted = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            if (column > 0) {
                weighted.setMarginStart(gap);
            }
            row.addView(button, weighted);
        }
        // Pads the last row with empty weighted views so its buttons keep the same width as full
        // rows above.
        if (row != null) {
            while (row.getChildCount() < columns) {
                LinearLayout.LayoutParams spacer = new LinearLayout.LayoutParams(0, 0, 1.0f);
                spacer.setMarginStart(gap);
                row.addView(new View(this.s.a), spacer);
            }
        }
        // Paging controls appear only when the chapters do not fit on one page. Previous is
        // enabled after the first page, and next while chapters remain beyond endNumber.
        if (total > perPage) {
            help(panel, "第 " + (startNumber + offset) + "–" + (endNumber + offset) + " 章 · 共 " + total + " 章");
            LinearLayout pager = NativeStoryWorld.row(this.s.a);
            pager.setBaselineAligned(false);
            Button previous = control("上一组", false, () -> setPage.accept(page - 1));
            previous.setEnabled(page > 0);
            Button next = control("下一组", false, () -> setPage.accept(page + 1));
            next.setEnabled(endNumber < total);
            pager.addView(previous, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
            LinearLayout.LayoutParams nextParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            nextParams.leftMargin = NativeStoryWorld.dp(this.s.a, 6);
            pager.addView(next, nextParams);
            this.s.gap(panel, pager, 6);
            LinearLayout jump = NativeStoryWorld.row(this.s.a);
            jump.setGravity(Gravity.CENTER_VERTICAL);
            EditText number = NativeStoryWorld.edit(this.s.a, this.s.p, "章号", 5, false);
            number.setInputType(InputType.TYPE_CLASS_NUMBER);
            number.setImeOptions(EditorInfo.IME_ACTION_GO);
            jump.addView(number, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
            // Typed numbers are chapter labels, so offset is subtracted back to a display number.
            // Text that does not parse stays at -1 and fails the range check. With offset 100 and
            // total 23, typing 105 opens 5, and 99 shows the 101 to 123 error.
            Runnable submit = () -> {
                int requested = -1;
                try {
                    requested = Integer.parseInt(number.getText().toString()) - offset;
                } catch (NumberFormatException ignored) {
                }
                if (requested < 1 || requested > total) {
                    number.setError("请输入 " + (offset + 1) + " 至 " + (offset + total) + " 的章号");
                    return;
                }
                this.s.hideKeys(number);
                editChapter.accept(requested);
            };
            // Only editor action code 2 submits, and only when not busy. Other actions return
            // false and keep their default handling.
            number.setOnEditorActionListener((view, action, key) -> {
                if (action == 2 && !this.s.busy) {
                    submit.run();
                    return true;
                }
                return false;
            });
            jump.addView(control("跳到章号", false, submit));
            panel.addView(jump);
        }
        return panel;
    }

    /**
     * Numbers of 1000 and above use 14sp so four digits still fit the narrow buttons.
     */
    private static int numberSize(int chapter) {
        return chapter >= 1000 ? 14 : 18;
    }

    private static Typeface numberFace(int chapter) {
        // Chapter 1 uses the first family, 2 the second, 3 the third and 4 wraps back to the
        // first.
        return Typeface.create(NUMBERS[(chapter - 1) % NUMBERS.length], 1);
    }

    /**
     * Each label is measured with its own size and face, plus 8dp, with a 52dp minimum cell. If
     * the window is not laid out yet, the configured screen width is used instead. 64dp is then
     * reserved for surrounding padding.
     */
    private int chapterColumns(int first, int last, int offset, int gap) {
        DisplayMetrics metrics = this.s.a.getResources().getDisplayMetrics();
        TextPaint paint = new TextPaint(1);
        int widest = NativeStoryWorld.dp(this.s.a, 52);
        for (int displayNumber = first; displayNumber <= last; displayNumber++) {
            int chapter = displayNumber + offset;
            paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, numberSize(chapter), metrics));
            paint.setTypeface(numberFace(chapter));
            widest = Math.max(widest, (int) Math.ceil(paint.measureText(String.valueOf(chapter))) + NativeStoryWorld.dp(this.s.a, 8));
        }
        int available = this.s.window.getWidth() > 0
                ? this.s.window.getWidth() - this.s.window.getPaddingLeft() - this.s.window.getPaddingRight()
                : NativeStoryWorld.dp(this.s.a, this.s.a.getResources().getConfiguration().screenWidthDp);
        available -= NativeStoryWorld.dp(this.s.a, 64);
        // One gap is added to available because n cells need only n-1 gaps. For example, 1000px
        // available, a 24px gap and a 156px widest cell give 1024/180 = 5 columns, clamped to 1 to
        // 9.
        return Math.max(1, Math.min(9, (available + gap) / (widest + gap)));
    }

    LinearLayout start(int beginning, int current, Runnable useCurrent) {
        LinearLayout card = this.s.section();
        card.setBackground(NativeStoryWorld.glassSurface(this.s.p, this.s.a, false, 19));
        heading(card, "故事起点", 16);
        heading(card, startLabel(beginning), 19);
        help(card, "切换编辑章节不会改变起点。读者会从已设置的章节进入。");
        // The button appears only when the chapter being edited is not already the start.
        if (beginning != current) {
            card.addView(control("设第 " + current + " 章为故事起点", false, useCurrent));
        }
        return card;
    }

    static String startLabel(int beginning) {
        return "从第 " + beginning + " 章【故事段】开始这个故事";
    }

    LinearLayout editor(int chapter, Runnable backToList) {
        LinearLayout panel = this.s.section();
        TextView title = heading(panel, "正在编辑第 " + chapter + " 章", 20);
        title.setFocusable(true);
        String label = title.getText().toString();
        // The chapter number sits between the first and second spaces of the heading, so only that
        // slice gets the chapter's number face.
        int number = label.indexOf(32) + 1;
        SpannableString numberLabel = new SpannableString(label);
        numberLabel.setSpan(new TypefaceSpan(numberFace(chapter)), number, label.indexOf(32, number), 33);
        title.setText(numberLabel);
        // A null backToList omits the return button.
        if (backToList != null) {
            this.s.gap(panel, control("返回章节列表", false, backToList), 8);
        }
        return panel;
    }

    EditText field(LinearLayout parent, String label, int limit, boolean multiline, String initial, Consumer<String> changed) {
        return field(parent, label, limit, multiline, initial, false, changed);
    }

    /**
     * A limit of 0 passes 1 to edit and then clears every input filter on the field.
     */
    EditText field(LinearLayout parent, String label, int limit, boolean multiline, String initial, boolean readOnly, Consumer<String> changed) {
        EditText input = NativeStoryWorld.edit(this.s.a, this.s.p, label, Math.max(1, limit), multiline);
        input.setId(View.generateViewId());
        TextView caption = NativeStoryWorld.text(this.s.a, label, 14, this.s.p.authorTitle, true);
        // The generated id lets the caption be announced as the field's label.
        caption.setLabelFor(input.getId());
        NativeStoryWorld.padding(caption, this.s.a, 0, 4, 0, 4);
        parent.addView(caption);
        if (limit == 0) {
            input.setFilters(new InputFilter[0]);
        }
        if (multiline) {
            input.setMinLines(4);
            input.setMaxLines(8);
            input.setHorizontallyScrolling(false);
        }
        // The initial text is set before the watcher is attached, so it does not trigger changed.
        input.setText(initial);
        // Read-only fields can be selected and copied but not typed into, and they never call
        // changed.
        if (readOnly) {
            input.setKeyListener(null);
            input.setTextIsSelectable(true);
            input.setCursorVisible(false);
        } else {
            input.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence ignored, int start, int count, int after) {
                }

                // Every edit passes the whole current text to changed, not just the part that was
                // inserted.
                public void onTextChanged(CharSequence edited, int start, int removed, int inserted) {
                    changed.accept(edited.toString());
                }

                public void afterTextChanged(Editable ignored) {
                }
            });
        }
        this.s.gap(parent, input, 8);
        return input;
    }

    /**
     * The note starts hidden, and each tap of the button toggles it.
     */
    void unfold(LinearLayout parent, String label, String note) {
        LinearLayout content = NativeStoryWorld.column(this.s.a);
        help(content, note);
        content.setVisibility(View.GONE);
        parent.addView(control(label, false, () -> {
            boolean shouldExpand = content.getVisibility() != 0;
            content.setVisibility(shouldExpand ? 0 : 8);
            // It fades and slides in from 5dp above only when expanding and when system animations
            // are on. Collapsing is instant.
            if (shouldExpand && ValueAnimator.areAnimatorsEnabled()) {
                content.setAlpha(0.65f);
                content.setTranslationY(-NativeStoryWorld.dp(this.s.a, 5));
                content.animate().alpha(1.0f).translationY(0.0f).setDuration(180L).start();
            }
        }));
        parent.addView(content);
    }

}
