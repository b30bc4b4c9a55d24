/*
 * Builds the views of a chapter-editing screen on the shared NativeStoryWorld.Screen: sections
 * with headings and help text, a paged grid of chapter-number buttons, a story-start panel, an
 * editor title, labelled text fields and fold-out notes. picker() lays out one group of `size`
 * chapters in as many columns as chapterColumns() allows. When total exceeds size it adds
 * previous-group, next-group and jump-to-number controls, and reports choices through the select
 * and page callbacks as internal chapter numbers. The user sees each number plus offset. Buttons
 * made by control() ignore taps while screen.busy is set, and scrollTo() defers its work with post
 * and drops it if the screen stamp has changed.
 */
package cn.ka587.xingling;

import android.animation.ValueAnimator;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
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
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.Consumer;
import java.util.function.IntConsumer;

final class ShelfChapterUi {
  /**
   * Families are cycled by chapter number so neighbouring buttons look different: 1 uses
   * sans-serif-medium, 2 serif, 3 monospace, and 4 starts over.
   */
  private static final String[] NUMBERS = {"sans-serif-medium", "serif", "monospace"};

  final NativeStoryWorld.Screen screen;

  ShelfChapterUi(NativeStoryWorld.Screen screen) { this.screen = screen; }

  /**
   * Returns 0 while the screen has no scroll view.
   */
  int offset() { return screen.scroll == null ? 0 : screen.scroll.getScrollY(); }

  /**
   * The stamp is read now and checked inside the posted task, so a request made before a rebuild
   * does not move the new layout.
   */
  void scrollTo(int top, View anchor) {
    ScrollView scroll = screen.scroll;
    int epoch = screen.stamp;
    scroll.post(
        () -> {
          // Skip if the screen was rebuilt since the scroll was requested.
          if (!screen.current(epoch)) return;
          if (anchor == null) {
            scroll.scrollTo(0, top);
            return;
          }
          // Maps the anchor's bounds into the scroll view's coordinates, then scrolls so the
          // anchor sits 8dp below the top, clamped at 0. At density 2, an anchor top of 300
          // scrolls to 284.
          Rect area = new Rect(0, 0, anchor.getWidth(), anchor.getHeight());
          scroll.offsetDescendantRectToMyCoords(anchor, area);
          // For a row, focus and accessibility focus go to its first child rather than the
          // container.
          View target =
              anchor instanceof LinearLayout
                  ? ((LinearLayout) anchor).getChildAt(0)
                  : anchor;
          // Input focus moves only outside touch mode, where a key-driven user would otherwise
          // lose their place.
          if (target != null && !scroll.isInTouchMode()) target.requestFocus();
          scroll.scrollTo(0, Math.max(0, area.top - NativeStoryWorld.dp(screen.a, 8)));
          AccessibilityManager accessibility =
              screen.a.getSystemService(AccessibilityManager.class);
          // With touch exploration on, accessibility focus is moved too, so spoken navigation
          // continues from the target.
          if (target != null
              && accessibility != null
              && accessibility.isTouchExplorationEnabled()) {
            target.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
          }
        });
  }

  LinearLayout section(String title, String note) {
    LinearLayout layout = screen.section();
    // An empty title adds no heading, and help() likewise adds nothing for an empty note.
    if (!title.isEmpty()) heading(layout, title, 18);
    help(layout, note);
    return layout;
  }

  TextView heading(LinearLayout layout, String value, int sp) {
    TextView view = NativeStoryWorld.text(screen.a, value, sp, screen.p.text, false);
    view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    view.setAccessibilityHeading(true);
    NativeStoryWorld.padding(view, screen.a, 0, 1, 0, 6);
    layout.addView(view);
    return view;
  }

  void help(LinearLayout layout, String value) {
    if (value.isEmpty()) return;
    TextView view = NativeStoryWorld.text(screen.a, value, 14, screen.p.text, false);
    view.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
    view.setLineSpacing(NativeStoryWorld.dp(screen.a, 2), 1.12f);
    NativeStoryWorld.padding(view, screen.a, 0, 2, 0, 8);
    layout.addView(view);
  }

  /**
   * The busy check runs at tap time, so buttons built before work starts still do nothing while it
   * runs.
   */
  Button control(String value, boolean primary, Runnable action) {
    Button button =
        NativeStoryWorld.button(
            screen.a,
            screen.p,
            value,
            primary,
            () -> {
              if (!screen.busy) action.run();
            });
    button.setMinHeight(NativeStoryWorld.dp(screen.a, 48));
    return button;
  }

  /**
   * group is zero-based. With size 20 and total 45, group 1 shows chapters 21–40 and group 2 shows
   * 41–45.
   */
  LinearLayout picker(
      int total,
      int selected,
      int start,
      int group,
      int size,
      int offset,
      IntConsumer select,
      IntConsumer page) {
    LinearLayout layout = section("故事章节", "点击编号，切换要编辑的章节。");
    // Child 0 is the heading, since this title is non-empty; making it focusable gives keyboard
    // and accessibility users a stop at the top of the grid.
    layout.getChildAt(0).setFocusable(true);
    int first = group * size + 1;
    int last = Math.min(total, (group + 1) * size);
    int gap = NativeStoryWorld.dp(screen.a, 8);
    int columns = chapterColumns(first, last, offset, gap);
    LinearLayout grid = null;
    for (int number = first; number <= last; number++) {
      int position = number - first;
      // A new row starts every `columns` buttons.
      if (position % columns == 0) {
        grid = NativeStoryWorld.row(screen.a);
        grid.setBaselineAligned(false);
        grid.setGravity(Gravity.CENTER_VERTICAL);
        screen.gap(layout, grid, 8);
      }
      // A per-iteration copy, because the lambda cannot capture the changing loop variable.
      int chapter = number;
      int display = chapter + offset;
      String label = String.valueOf(display);
      Button button = control(label, false, () -> select.accept(chapter));
      button.setTextSize(numberSize(display));
      button.setMinHeight(NativeStoryWorld.dp(screen.a, 54));
      NativeStoryWorld.padding(button, screen.a, 2, 2, 2, 2);
      button.setTypeface(numberFace(display));
      // The start chapter gets a second line with its mark at 16/25 of the number's size.
      if (chapter == start) {
        String mark = "起点";
        SpannableString label2 = new SpannableString(display + "\n" + mark);
        label2.setSpan(
            new RelativeSizeSpan(16f / 25f), label2.length() - mark.length(), label2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        button.setText(label2);
      }
      // The selected chapter is marked both by selected state and by a primary-coloured border
      // instead of the edge colour.
      button.setSelected(chapter == selected);
      button.setContentDescription(
          "编辑第 "
              + display
              + " 章"
              + (chapter == start ? "，故事起点" : ""));
      button.setBackground(
          WorldbookNativeUi.ripple(
              screen.a,
              screen.p.primary,
              screen.p.panel,
              chapter == selected ? screen.p.primary : screen.p.edge,
              13));
      LinearLayout.LayoutParams params =
          new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
      // Margins go only between cells, never before the first cell of a row.
      if (position % columns > 0) params.setMarginStart(gap);
      grid.addView(button, params);
    }
    // Pad the last row with empty cells so its buttons keep the column width.
    if (grid != null)
      while (grid.getChildCount() < columns) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0, 1);
        params.setMarginStart(gap);
        grid.addView(new View(screen.a), params);
      }
    // Paging controls appear only when the chapters do not fit in one group.
    if (total > size) {
      help(layout, "第 " + (first + offset) + "–" + (last + offset) + " 章 · 共 " + total + " 章");
      LinearLayout actions = NativeStoryWorld.row(screen.a);
      actions.setBaselineAligned(false);
      Button previous = control("上一组", false, () -> page.accept(group - 1));
      // Previous is disabled on group 0, and next once this group reaches the last chapter.
      previous.setEnabled(group > 0);
      Button next = control("下一组", false, () -> page.accept(group + 1));
      next.setEnabled(last < total);
      actions.addView(previous, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      LinearLayout.LayoutParams nextParams =
          new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
      nextParams.leftMargin = NativeStoryWorld.dp(screen.a, 6);
      actions.addView(next, nextParams);
      screen.gap(layout, actions, 6);
      LinearLayout jump = NativeStoryWorld.row(screen.a);
      jump.setGravity(Gravity.CENTER_VERTICAL);
      EditText field = NativeStoryWorld.edit(screen.a, screen.p, "章号", 5, false);
      field.setInputType(InputType.TYPE_CLASS_NUMBER);
      field.setImeOptions(EditorInfo.IME_ACTION_GO);
      jump.addView(field, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
      Runnable go =
          () -> {
            // Input is in displayed numbers, so offset is subtracted. A parse failure leaves -1,
            // which fails the range check. With offset 10 and total 30, entries 11–40 are
            // accepted, and 15 selects chapter 5.
            int chapter = -1;
            try {
              chapter = Integer.parseInt(field.getText().toString()) - offset;
            } catch (NumberFormatException ignored) {
            }
            if (chapter < 1 || chapter > total) {
              field.setError("请输入 " + (offset + 1) + " 至 " + (offset + total) + " 的章号");
              return;
            }
            screen.hideKeys(field);
            select.accept(chapter);
          };
      field.setOnEditorActionListener(
          (view, action, event) -> {
            // Ignored while busy, matching control(); returning false leaves the key event to
            // default handling.
            if (action != EditorInfo.IME_ACTION_GO || screen.busy) return false;
            go.run();
            return true;
          });
      jump.addView(control("跳到章号", false, go));
      layout.addView(jump);
    }
    return layout;
  }

  /**
   * Numbers of four or more digits drop from 18sp to 14sp so they still fit a cell.
   */
  private static int numberSize(int number) { return number >= 1000 ? 14 : 18; }

  private static Typeface numberFace(int number) {
    // (number - 1) modulo the three families picks the face by displayed number.
    return Typeface.create(NUMBERS[(number - 1) % NUMBERS.length], Typeface.BOLD);
  }

  // Fits as many cells per row as the widest chapter number allows, between 1 and 9.
  private int chapterColumns(int first, int last, int offset, int gap) {
    DisplayMetrics metrics = screen.a.getResources().getDisplayMetrics();
    TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    int cell = NativeStoryWorld.dp(screen.a, 52);
    // Each cell must be at least 52dp and at least the widest number's measured width plus 8dp of
    // padding.
    for (int number = first; number <= last; number++) {
      int display = number + offset;
      paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, numberSize(display), metrics));
      paint.setTypeface(numberFace(display));
      cell = Math.max(cell, (int) Math.ceil(paint.measureText(String.valueOf(display))) + NativeStoryWorld.dp(screen.a, 8));
    }
    // Uses the window's width inside its padding, or the configured screen width before the window
    // is laid out.
    int available = screen.window.getWidth() > 0
        ? screen.window.getWidth() - screen.window.getPaddingLeft() - screen.window.getPaddingRight()
        : NativeStoryWorld.dp(screen.a, screen.a.getResources().getConfiguration().screenWidthDp);
    // Sets aside 64dp. Adding one gap covers n cells having n-1 gaps between them. Example: 720px
    // available, 64dp=128px, gap 16 and cell 104 give (720-128+16)/120 = 5 columns, which then
    // stays within the 1–9 range.
    return Math.max(1, Math.min(9, (available - NativeStoryWorld.dp(screen.a, 64) + gap) / (cell + gap)));
  }

  LinearLayout start(int start, int selected, Runnable action) {
    LinearLayout layout = screen.section();
    layout.setBackground(
        WorldbookNativeUi.shape(screen.a, screen.p.panel, screen.p.edge, 19));
    heading(layout, "故事起点", 16);
    heading(layout, startLabel(start), 19);
    help(layout, "切换编辑章节不会改变起点。读者会从已设置的章节进入。");
    // The button appears only when the chapter being edited is not already the start.
    if (start != selected) layout.addView(control("设第 " + selected + " 章为故事起点", false, action));
    return layout;
  }

  static String startLabel(int chapter) {
    return "从第 " + chapter + " 章【故事段】开始这个故事";
  }

  LinearLayout editor(int selected, Runnable back) {
    LinearLayout layout = screen.section();
    TextView title = heading(layout, "正在编辑第 " + selected + " 章", 20);
    title.setFocusable(true);
    String value = title.getText().toString();
    // The chapter number sits between the first two spaces of the title.
    int digit = value.indexOf(' ') + 1;
    SpannableString label = new SpannableString(value);
    // The number gets the same face as its picker button, so the two look alike.
    label.setSpan(
        new TypefaceSpan(numberFace(selected)), digit, value.indexOf(' ', digit), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    title.setText(label);
    if (back != null) screen.gap(layout, control("返回章节列表", false, back), 8);
    return layout;
  }

  /**
   * Editable variant that reports every change.
   */
  EditText field(
      LinearLayout layout,
      String hint,
      int limit,
      boolean multiline,
      String value,
      Consumer<String> change) {
    return field(layout, hint, limit, multiline, value, false, change);
  }

  EditText field(
      LinearLayout layout,
      String hint,
      int limit,
      boolean multiline,
      String value,
      boolean readOnly,
      Consumer<String> change) {
    // A limit of 0 is passed on as 1, and all input filters are then removed below.
    EditText field = NativeStoryWorld.edit(screen.a, screen.p, hint, Math.max(1, limit), multiline);
    field.setId(View.generateViewId());
    TextView label = NativeStoryWorld.text(screen.a, hint, 14, screen.p.text, true);
    // Ties the label to the field so accessibility services read the hint as the field's label.
    label.setLabelFor(field.getId());
    NativeStoryWorld.padding(label, screen.a, 0, 4, 0, 4);
    layout.addView(label);
    // A limit of 0 means no length limit.
    if (limit == 0) field.setFilters(new InputFilter[0]);
    if (multiline) {
      field.setMinLines(4);
      field.setMaxLines(8);
      field.setHorizontallyScrolling(false);
    }
    // The text is set before any watcher is added, so the initial value is not reported as a
    // change.
    field.setText(value);
    if (readOnly) {
      // With no key listener the text cannot be edited, but it can still be selected and copied.
      field.setKeyListener(null);
      field.setTextIsSelectable(true);
      field.setCursorVisible(false);
    } else
      field.addTextChangedListener(
          new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence value, int start, int before, int count) {
              // Receives the whole text after every edit, not just the changed part.
              change.accept(value.toString());
            }

            @Override
            public void afterTextChanged(Editable value) {}
          });
    screen.gap(layout, field, 8);
    return field;
  }

  /**
   * Adds a toggle button with the note hidden below it; opening fades the note in from 0.65 and
   * slides it 5dp down into place over 180ms, only when animators are enabled.
   */
  void unfold(LinearLayout layout, String title, String note) {
    LinearLayout folded = NativeStoryWorld.column(screen.a);
    help(folded, note);
    folded.setVisibility(View.GONE);
    layout.addView(
        control(
            title,
            false,
            () -> {
              // Any state other than VISIBLE counts as closed, so a tap opens it.
              boolean open = folded.getVisibility() != View.VISIBLE;
              folded.setVisibility(open ? View.VISIBLE : View.GONE);
              if (open && ValueAnimator.areAnimatorsEnabled()) {
                folded.setAlpha(.65f);
                folded.setTranslationY(-NativeStoryWorld.dp(screen.a, 5));
                folded.animate().alpha(1f).translationY(0).setDuration(180).start();
              }
            }));
    layout.addView(folded);
  }
}
