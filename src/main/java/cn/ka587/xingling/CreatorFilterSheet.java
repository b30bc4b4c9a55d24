/*
 * Builds an in-window bottom sheet, added to the given root, for choosing one sex option and up to
 * 32 tags. Edits stay in sex and draft until the apply button hands copies to the apply callback.
 * The scrim and the close button run the close callback. While the sheet is open, the obscured
 * view is hidden from accessibility services, and dismiss restores it and returns focus to the
 * trigger. The tag list starts collapsed. Expanding it enlarges the panel and builds the tag rows,
 * and updateTags can add tags while the sheet is open.
 */
package cn.ka587.xingling;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.BiConsumer;

/** In-window character-card filter sheet; it never opens an Android Dialog. */
final class CreatorFilterSheet {
  /**
   * Enforced only when a tag is toggled on. The initial selectedTags are copied without this
   * check.
   */
  private static final int MAX_SELECTED = 32;
  /**
   * The array index is the sex value passed to apply, and 0 is what reset restores. Labels are
   * laid out two per row.
   */
  static final String[] SEX_LABELS = {"全部性别", "女角色", "男角色", "其他"};

  private final Activity context;
  private final CreatorTheme theme;
  private final View obscured;
  private final View trigger;
  private final FrameLayout overlay;
  private final LinearLayout panel;
  private final ScrollView scroll;
  private final TextView tagHeading;
  private final CreatorGlass.Icon tagArrow;
  private final LinearLayout sexOptions;
  private final LinearLayout tagOptions;
  /**
   * Only grows. Insertion order fixes the order in which the available tags are listed.
   */
  private final LinkedHashSet<String> available = new LinkedHashSet<>();
  /**
   * Saved so dismiss can restore the obscured view's accessibility setting.
   */
  private final int originalAccessibility;

  private int sex;
  /**
   * The working tag selection. Its order decides which tags appear first in the list.
   */
  private final LinkedHashSet<String> draft;
  private boolean expanded;

  CreatorFilterSheet(Activity context, CreatorTheme theme, FrameLayout root, View obscured, View trigger,
      int sex, Set<String> selectedTags, Collection<String> availableTags, Runnable close, BiConsumer<Integer, Set<String>> apply) {
    this.context = context;
    this.theme = theme;
    this.obscured = obscured;
    this.trigger = trigger;
    this.sex = sex;
    draft = new LinkedHashSet<>(selectedTags);
    available.addAll(availableTags);
    originalAccessibility = obscured.getImportantForAccessibility();
    obscured.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

    overlay = new FrameLayout(context);
    overlay.setBackgroundColor(0x77000000);
    // A tap on the dimmed area runs close. The panel is clickable so that taps inside it are
    // consumed and do not reach the overlay.
    overlay.setOnClickListener(ignored -> close.run());
    overlay.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

    panel = column();
    panel.setClickable(true);
    panel.setFocusableInTouchMode(true);
    panel.setAccessibilityPaneTitle("筛选角色卡");
    panel.setPadding(dp(16), dp(8), dp(16), dp(12));
    panel.setBackground(CreatorGlass.gradient(context, theme.strong, theme.base, 26, theme.line));
    panel.setClipToOutline(true);
    // A starting height only. sizePanel recomputes height and width whenever the overlay is laid
    // out.
    overlay.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(370), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

    View handle = new View(context);
    handle.setBackground(CreatorGlass.round(context, theme.highlight, 4, 0));
    LinearLayout.LayoutParams handleLayout = new LinearLayout.LayoutParams(dp(34), dp(4));
    handleLayout.gravity = Gravity.CENTER_HORIZONTAL;
    panel.addView(handle, handleLayout);

    LinearLayout heading = row();
    heading.setGravity(Gravity.CENTER_VERTICAL);
    heading.addView(CreatorGlass.label(context, "筛选", 20, theme.ink, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    FrameLayout closeButton = new FrameLayout(context);
    closeButton.setBackground(theme.panel(context, 15));
    closeButton.setContentDescription("关闭筛选");
    closeButton.addView(new CreatorGlass.Icon(context, "close", theme.ink), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    CreatorGlass.touch(closeButton, false, close);
    heading.addView(closeButton, new LinearLayout.LayoutParams(dp(48), dp(48)));
    block(panel, heading, 7);

    scroll = new ScrollView(context);
    scroll.setVerticalScrollBarEnabled(true);
    scroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
    // Zero height with weight 1 gives the scroll area whatever space is left between the heading
    // and the buttons.
    panel.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    LinearLayout sections = column();
    sections.setPadding(0, dp(6), 0, dp(14));
    scroll.addView(sections, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    block(sections, CreatorGlass.label(context, "性别 · 单选", 14, theme.ink, true), 2);
    sexOptions = column();
    block(sections, sexOptions, 0);
    drawSex();

    LinearLayout tagHeader = row();
    tagHeader.setGravity(Gravity.CENTER_VERTICAL);
    tagHeader.setMinimumHeight(dp(49));
    tagHeader.setPadding(dp(12), 0, dp(8), 0);
    tagHeader.setBackground(theme.panel(context, 16));
    tagHeading = CreatorGlass.label(context, "标签筛选", 14, theme.ink, true);
    tagHeader.addView(tagHeading, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    tagArrow = new CreatorGlass.Icon(context, "chevron", theme.ink);
    tagHeader.addView(tagArrow, new LinearLayout.LayoutParams(dp(28), dp(32)));
    block(sections, tagHeader, 10);
    tagOptions = column();
    tagOptions.setVisibility(View.GONE);
    block(sections, tagOptions, 2);
    // Tag views are rebuilt on every expansion, so they reflect the current draft and available
    // tags. Collapsing hides them and scrolls back to the top.
    CreatorGlass.touch(tagHeader, false, () -> {
      expanded = !expanded;
      updateTagHeader();
      sizePanel();
      if (expanded) drawTags();
      else {
        tagOptions.setVisibility(View.GONE);
        scroll.smoothScrollTo(0, 0);
      }
    });
    updateTagHeader();

    LinearLayout buttons = row();
    // Reset clears only the working state, and nothing reaches the caller until apply. The tag
    // rows are redrawn only if they are visible.
    TextView reset = control("重置", false, () -> {
      this.sex = 0;
      draft.clear();
      drawSex();
      updateTagHeader();
      if (expanded) drawTags();
    });
    // A copy is passed, so later edits in the sheet do not change the set the callback received.
    TextView done = control("应用筛选", true, () -> apply.accept(this.sex, new LinkedHashSet<>(draft)));
    buttons.addView(reset, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    LinearLayout.LayoutParams doneLayout = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2);
    doneLayout.setMarginStart(dp(10));
    buttons.addView(done, doneLayout);
    block(panel, buttons, 8);

    // The overlay is zero-sized until its first layout, so the real size is set here and again on
    // later layout changes such as rotation.
    overlay.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> sizePanel());
    root.addView(overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    panel.requestFocus();
  }

  void updateTags(Collection<String> tags) {
    // addAll is true only when at least one tag is new. The tags are redrawn only then, and only
    // while expanded.
    if (available.addAll(tags) && expanded) drawTags();
  }

  void dismiss() {
    // Removal is skipped if the overlay is already detached, so a second call does not fail on it.
    if (overlay.getParent() instanceof ViewGroup) ((ViewGroup) overlay.getParent()).removeView(overlay);
    obscured.setImportantForAccessibility(originalAccessibility);
    // Focus returns to the trigger only if it is still visible.
    if (trigger.isShown()) trigger.requestFocus();
  }

  private void sizePanel() {
    // The height target is 655dp when expanded and 370dp otherwise, capped at the overlay height
    // minus 10dp. For example, an overlay 600dp tall gives 590dp when expanded. Before layout the
    // sizes are non-positive, and nothing changes.
    int target = Math.min(dp(expanded ? 655 : 370), overlay.getHeight() - dp(10));
    int width = Math.min(dp(548), overlay.getWidth());
    if (target <= 0 || width <= 0) return;
    ViewGroup.LayoutParams layout = panel.getLayoutParams();
    // setLayoutParams requests another layout, which fires the listener again. Updating only on a
    // real change stops that cycle.
    if (layout.height != target || layout.width != width) {
      layout.height = target;
      layout.width = width;
      panel.setLayoutParams(layout);
    }
  }

  private void updateTagHeader() {
    // The visible heading and its row's spoken description both report the selected count, and the
    // description also names the expand or collapse action.
    tagHeading.setText("标签筛选 · " + (draft.isEmpty() ? "可多选" : "已选 " + draft.size()));
    ((View) tagHeading.getParent()).setContentDescription((expanded ? "收起标签筛选" : "展开标签筛选")
        + (draft.isEmpty() ? "" : "，已选 " + draft.size() + " 个"));
    tagArrow.setRotation(expanded ? 180 : 0);
  }

  private void drawSex() {
    sexOptions.removeAllViews();
    LinearLayout currentRow = null;
    for (int i = 0; i < SEX_LABELS.length; i++) {
      if (i % 2 == 0) {
        currentRow = row();
        block(sexOptions, currentRow, 7);
      }
      int value = i;
      // A tap restyles the existing options through updateSex instead of rebuilding them. Tapping
      // the current option does nothing.
      choice(currentRow, SEX_LABELS[i], i % 2, value == sex, true, () -> {
        if (sex != value) {
          sex = value;
          updateSex();
        }
      });
    }
  }

  private void updateSex() {
    for (int i = 0; i < SEX_LABELS.length; i++) {
      // This depends on drawSex's two-per-row layout: row i/2, column i%2. For example, i = 3 is
      // the second child of the second row.
      LinearLayout currentRow = (LinearLayout) sexOptions.getChildAt(i / 2);
      styleChoice((TextView) currentRow.getChildAt(i % 2), i == sex);
    }
  }

  private void drawTags() {
    tagOptions.removeAllViews();
    tagOptions.setVisibility(View.VISIBLE);
    block(tagOptions, CreatorGlass.label(context, "命中任一已选标签即可显示", 12, theme.muted, false), 5);
    // Selected tags come first, followed by the available ones, so a selected tag missing from
    // available can still be seen and deselected.
    LinkedHashSet<String> visible = new LinkedHashSet<>(draft);
    visible.addAll(available);
    if (visible.isEmpty()) {
      block(tagOptions, CreatorGlass.label(context, "暂无可筛选标签", 14, theme.muted, false), 12);
      return;
    }
    LinearLayout currentRow = null;
    int index = 0;
    for (String tag : visible) {
      if (index % 2 == 0) {
        currentRow = row();
        block(tagOptions, currentRow, 7);
      }
      TextView option = choice(currentRow, "# " + tag, index % 2, draft.contains(tag), false, null);
      CreatorGlass.touch(option, false, () -> {
        // remove returning true means the tag was selected and is now cleared. Otherwise it is
        // added unless 32 are already chosen, in which case a toast is shown and nothing changes.
        if (!draft.remove(tag)) {
          if (draft.size() >= MAX_SELECTED) {
            Toast.makeText(context, "最多选择 " + MAX_SELECTED + " 个标签", Toast.LENGTH_SHORT).show();
            return;
          }
          draft.add(tag);
        }
        styleChoice(option, draft.contains(tag));
        updateTagHeader();
      });
      index++;
    }
    // With an odd count, a weighted filler keeps the last option at half width. For example, 5
    // tags leave one option and a filler in the third row.
    if (index % 2 != 0) {
      View filler = new View(context);
      currentRow.addView(filler, new LinearLayout.LayoutParams(0, dp(48), 1));
    }
  }

  /**
   * single gives the option a RadioButton role and otherwise a CheckBox role. Its checked state is
   * read from isSelected, which styleChoice keeps in step with the selection.
   */
  private TextView choice(LinearLayout parent, String text, int column, boolean selected, boolean single, Runnable action) {
    TextView option = CreatorGlass.label(context, text, 14, theme.ink, true);
    option.setMinHeight(dp(48));
    option.setGravity(Gravity.CENTER);
    option.setPadding(dp(10), dp(6), dp(10), dp(6));
    option.setAccessibilityDelegate(new View.AccessibilityDelegate() {
      @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(host, info);
        info.setClassName(single ? "android.widget.RadioButton" : "android.widget.CheckBox");
        info.setCheckable(true);
        info.setChecked(host.isSelected());
      }
    });
    styleChoice(option, selected);
    if (action != null) CreatorGlass.touch(option, false, action);
    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    // The second column gets an 8dp gap from the first.
    layout.setMarginStart(column == 0 ? 0 : dp(8));
    parent.addView(option, layout);
    return option;
  }

  private void styleChoice(TextView view, boolean selected) {
    view.setSelected(selected);
    view.setTextColor(selected ? theme.ink : theme.muted);
    view.setBackground(selected
        ? theme.selected(context, 15)
        : theme.panel(context, 15));
  }

  private TextView control(String text, boolean primary, Runnable action) {
    TextView button = CreatorGlass.label(context, text, 15, primary ? theme.actionInk : theme.ink, true);
    button.setGravity(Gravity.CENTER);
    button.setMinHeight(dp(48));
    button.setPadding(dp(10), dp(6), dp(10), dp(6));
    button.setBackground(primary
        ? CreatorGlass.gradient(context, theme.action, CreatorTheme.mix(theme.action, theme.actionInk, .08f), 16, theme.highlight)
        : theme.panel(context, 16));
    CreatorGlass.touch(button, primary, action);
    return button;
  }

  private int dp(int value) { return CreatorGlass.dp(context, value); }
  /**
   * LinearLayout's default horizontal orientation makes this a row.
   */
  private LinearLayout row() { LinearLayout value = new LinearLayout(context); return value; }
  private LinearLayout column() { LinearLayout value = new LinearLayout(context); value.setOrientation(LinearLayout.VERTICAL); return value; }
  /**
   * Adds the child at full width with a top margin given in dp.
   */
  private void block(LinearLayout parent, View child, int topDp) {
    LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    layout.topMargin = dp(topDp);
    parent.addView(child, layout);
  }
}
