package cn.ka587.xingling;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

final class NativeCardAppearance {
  static void attach(LinearLayout body) {
    Context context = body.getContext();
    CreatorTheme theme = new CreatorTheme();
    LinearLayout row = CardSettingsSurface.link(context, theme, "角色卡特效设置",
        "旋转速度 · 聚光 · 流光边框", new CreatorGlass.Icon(context, "square", theme.muted, 22),
        () -> {});
    CreatorGlass.touch(row, false, () -> open(row));
    // Inserts the row before the body's last child, or at position 0 when the body is empty.
    int index = Math.max(0, body.getChildCount() - 1);
    LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.topMargin = CreatorGlass.dp(context, 10);
    body.addView(row, index, params);
    NativeFloatingDockPanel.attach(body);
  }

  private static void open(View source) {
    CardSettingsSurface page =
        CardSettingsSurface.make(source, "角色卡特效设置");
    if (page == null) return;
    Activity activity = page.activity;
    CreatorTheme theme = page.theme;
    title(page, "角色卡特效", 0);
    toggle(page, "顶部自动旋转",
        "顶部最多 8 张卡片连续旋转，也可以手动滑动。", RoleCardEffects.rotation(activity),
        enabled -> RoleCardEffects.rotation(activity, enabled));
    LinearLayout speed = controls(page, "顶部旋转时间");
    TextView speedValue =
        CardSettingsSurface.text(activity, theme, "", 14, true);
    CardSettingsSurface.add(speed, speedValue, 2);
    // The bar runs 0 to 26 and is offset by 4, so the stored time spans 4 to 30 seconds per turn.
    // A stored 10 starts the bar at 6.
    SeekBar speedBar = slider(activity, theme, "顶部旋转时间", 26,
        RoleCardEffects.rotationSeconds(activity) - 4);
    IntConsumer showSpeed = progress -> {
      String text = (progress + 4) + " 秒一圈";
      speedValue.setText(text);
      speedBar.setStateDescription(text);
    };
    // Fills the label once from the initial position, because the listener below reacts only to
    // user drags.
    showSpeed.accept(speedBar.getProgress());
    // Progress 0 saves 4 seconds and 26 saves 30, the same +4 offset used for display.
    listen(speedBar, progress -> {
      RoleCardEffects.rotationSeconds(activity, progress + 4);
      showSpeed.accept(progress);
    });
    addSlider(speed, speedBar, 2);
    toggle(page, "触碰聚光",
        "触碰角色卡时，光斑随指尖移动，卡片轻微倾斜。",
        RoleCardEffects.spot(activity),
        enabled -> RoleCardEffects.spot(activity, enabled));
    title(page, "流光边框", 20);
    TextView preview =
        CardSettingsSurface.text(activity, theme, "角色卡边框预览", 14, true);
    preview.setGravity(Gravity.CENTER);
    preview.setMinimumHeight(CreatorGlass.dp(activity, 64));
    preview.setBackground(theme.panel(activity, 16));
    preview.setClipToOutline(true);
    CardSettingsSurface.add(page.body, preview, 8);
    RoleCardEffects.install(preview, 15, false);
    IntConsumer showPreview = style -> preview.setText(
        style == 0 ? "预览 · 边框已关闭" : "角色卡边框预览");
    // Style 0 means the border is off, so the preview says so instead of showing the normal
    // caption.
    showPreview.accept(RoleCardEffects.style(activity));
    String[] toneNames = {"随主题", "暖光", "柔紫", "自定义"};
    RadioButton[] tones = new RadioButton[4];
    LinearLayout tintBox = controls(page, "边框色调");
    TextView colorText = CardSettingsSurface.text(activity, theme, "", 14, true);
    CardSettingsSurface.add(tintBox, colorText, 2);
    // Progress is the hue in degrees, 0 to 359.
    SeekBar tintBar = slider(activity, theme, "自定义边框颜色", 359,
        RoleCardEffects.hue(activity));
    // Forced left-to-right so the spectrum's left edge stays at hue 0 and matches the progress
    // value in RTL locales.
    tintBar.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
    // Hue spectrum drawn as the slider track
    int[] colors = new int[13];
    // Stops fall every 30 degrees: 0, 30, … 330. The last one would be 360, so it is clamped to
    // 359.
    for (int index = 0; index < colors.length; index++)
      colors[index] = RoleCardEffects.customColor(Math.min(359, index * 30));
    GradientDrawable palette = new GradientDrawable(
        GradientDrawable.Orientation.LEFT_RIGHT, colors);
    palette.setCornerRadius(CreatorGlass.dp(activity, 5));
    palette.setSize(CreatorGlass.dp(activity, 64), CreatorGlass.dp(activity, 10));
    LayerDrawable paletteTrack = new LayerDrawable(new Drawable[] {palette});
    // The gradient becomes a 10dp strip centred vertically and stretched across the full bar
    // width.
    paletteTrack.setLayerHeight(0, CreatorGlass.dp(activity, 10));
    paletteTrack.setLayerGravity(0, Gravity.CENTER_VERTICAL | Gravity.FILL_HORIZONTAL);
    // Tints are cleared so the spectrum keeps its own colours. The tints set in slider() would
    // otherwise recolour it.
    tintBar.setProgressTintList(null);
    tintBar.setProgressBackgroundTintList(null);
    tintBar.setProgressDrawable(paletteTrack);
    tintBar.setThumbTintList(ColorStateList.valueOf(theme.ink));
    addSlider(tintBox, tintBar, 0);
    // A 2×2 grid; tone = row * 2 + col gives 0 to 3, matching the toneNames indexes.
    for (int row = 0; row < 2; row++) {
      LinearLayout line = new LinearLayout(activity);
      for (int col = 0; col < 2; col++) {
        int tone = row * 2 + col;
        RadioButton button = radio(activity, theme, toneNames[tone]);
        tones[tone] = button;
        button.setChecked(tone == RoleCardEffects.tone(activity));
        button.setOnClickListener(view -> {
          RoleCardEffects.tone(activity, tone);
          select(tones, activity, theme, tone);
          showTone(colorText, tintBar, activity, toneNames);
        });
        LinearLayout.LayoutParams params =
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        if (col == 1) params.setMarginStart(CreatorGlass.dp(activity, 6));
        line.addView(button, params);
      }
      CardSettingsSurface.add(tintBox, line, 6);
    }
    // Runs after the whole grid exists so every button gets its selected or unselected background,
    // not just its checked state.
    select(tones, activity, theme, RoleCardEffects.tone(activity));
    showTone(colorText, tintBar, activity, toneNames);
    listen(tintBar, progress -> {
      // Read before the new hue is stored. The custom radio is reselected only when the stored
      // tone was not already 3.
      boolean wasCustom = RoleCardEffects.tone(activity) == 3;
      RoleCardEffects.hue(activity, progress);
      if (!wasCustom) select(tones, activity, theme, 3);
      showTone(colorText, tintBar, activity, toneNames);
    });
    CardSettingsSurface.add(tintBox,
        CardSettingsSurface.text(activity, theme, "拖动色谱可立即预览自定义颜色。", 12, false),
        6);
    title(page, "边框风格", 20);
    RadioButton[] styles =
        new RadioButton[RoleCardEffects.STYLE.length];
    for (int style = 0; style < styles.length; style++) {
      RadioButton button = radio(activity, theme, RoleCardEffects.STYLE[style]);
      styles[style] = button;
      button.setChecked(style == RoleCardEffects.style(activity));
      // Copied because the loop variable changes and cannot be captured by the click lambda.
      int chosen = style;
      button.setOnClickListener(view -> {
        RoleCardEffects.style(activity, chosen);
        select(styles, activity, theme, chosen);
        showPreview.accept(chosen);
      });
      CardSettingsSurface.add(page.body, button, 8);
    }
    // Applies backgrounds once every style button exists. setChecked inside the loop only set the
    // checked state.
    select(styles, activity, theme, RoleCardEffects.style(activity));
    CardSettingsSurface.add(page.body,
        CardSettingsSurface.text(activity, theme,
            "设置只保存在本机。系统关闭动画时，顶部停止自动旋转，边框保持静态。",
            12, false),
        12);
    page.open(source);
  }

  /**
   * Builds a panel with a heading label, adds it to the page, and returns it so callers can append
   * controls.
   */
  private static LinearLayout controls(CardSettingsSurface page,
                                       String labelText) {
    Activity activity = page.activity;
    CreatorTheme theme = page.theme;
    LinearLayout box = CardSettingsSurface.column(activity);
    CardSettingsSurface.pad(box, 12, 9);
    box.setBackground(theme.panel(activity, 14));
    TextView label =
        CardSettingsSurface.text(activity, theme, labelText, 14, true);
    label.setAccessibilityHeading(true);
    CardSettingsSurface.add(box, label, 0);
    CardSettingsSurface.add(page.body, box, 8);
    return box;
  }

  /**
   * The 48dp minimum height gives the bar a usable touch target. Accent tints apply unless the
   * caller replaces the track.
   */
  private static SeekBar slider(Context context, CreatorTheme theme,
                                String description, int max, int progress) {
    SeekBar bar = new SeekBar(context);
    bar.setContentDescription(description);
    bar.setMax(max);
    bar.setProgress(progress);
    bar.setMinimumHeight(CreatorGlass.dp(context, 48));
    bar.setThumbTintList(ColorStateList.valueOf(theme.accent));
    bar.setProgressTintList(ColorStateList.valueOf(theme.accent));
    bar.setProgressBackgroundTintList(ColorStateList.valueOf(theme.line));
    return bar;
  }

  private static void addSlider(LinearLayout box, SeekBar bar, int topDp) {
    Context context = bar.getContext();
    LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CreatorGlass.dp(context, 48));
    params.topMargin = CreatorGlass.dp(context, topDp);
    box.addView(bar, params);
  }

  /**
   * Only user drags reach the callback. setProgress calls made in code are never saved back.
   */
  private static void listen(SeekBar bar, IntConsumer change) {
    bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
        if (fromUser) change.accept(progress);
      }

      @Override public void onStartTrackingTouch(SeekBar seekBar) {}

      @Override public void onStopTrackingTouch(SeekBar seekBar) {}
    });
  }

  /**
   * names must cover every stored tone from 0 to 2, because tone 3 shows the hex value instead.
   */
  private static void showTone(TextView text, SeekBar bar, Context context,
                               String[] names) {
    int tone = RoleCardEffects.tone(context);
    int degrees = RoleCardEffects.hue(context);
    // The mask drops the alpha byte, so 0xFFFF8000 prints "#FF8000". Locale.ROOT keeps the hex
    // digits ASCII.
    String hex = String.format(
        Locale.ROOT, "#%06X", RoleCardEffects.customColor(degrees) & 0xFFFFFF);
    text.setText(tone == 3 ? "自定义 · " + hex : names[tone]);
    // Outside the custom tone, the hue is still read out, labelled as the fallback colour.
    bar.setStateDescription(
        (tone == 3 ? "当前颜色 " : "备用颜色 ") + hex + "，色相 " +
            degrees + " 度");
  }

  private static RadioButton radio(Context context, CreatorTheme theme,
                                   String labelText) {
    RadioButton button = new RadioButton(context);
    button.setText(labelText);
    button.setTextColor(theme.ink);
    button.setTextSize(14);
    button.setMinimumHeight(CreatorGlass.dp(context, 48));
    CardSettingsSurface.pad(button, 8, 5);
    button.setButtonTintList(state(theme));
    return button;
  }

  /**
   * Checks only the chosen index and restyles every button. An index outside the array leaves none
   * checked.
   */
  private static void select(RadioButton[] buttons, Context context,
                             CreatorTheme theme, int chosen) {
    for (int index = 0; index < buttons.length; index++) {
      RadioButton button = buttons[index];
      button.setChecked(index == chosen);
      button.setBackground(CreatorGlass.gradient(context,
          index == chosen ? theme.selectedTop : theme.strong,
          index == chosen ? theme.selectedBottom : theme.glass, 14,
          index == chosen ? theme.highlight : theme.line));
    }
  }

  private static ColorStateList state(CreatorTheme theme) {
    // The checked entry must come first: ColorStateList picks the first matching state set, and
    // the empty set matches everything.
    return new ColorStateList(
        new int[][] {new int[] {android.R.attr.state_checked}, new int[] {}},
        new int[] {
            CreatorTheme.readable(theme.accent, theme.glass, theme.ink, 3),
            theme.muted
        });
  }

  private static void title(CardSettingsSurface page, String value,
                            int topDp) {
    TextView label = CardSettingsSurface.text(
        page.activity, page.theme, value, 16, true);
    label.setAccessibilityHeading(true);
    CardSettingsSurface.add(page.body, label, topDp);
  }

  private static void toggle(CardSettingsSurface page, String labelText,
                             String hintText, boolean checked,
                             Consumer<Boolean> change) {
    Activity activity = page.activity;
    CreatorTheme theme = page.theme;
    LinearLayout box = CardSettingsSurface.column(activity);
    CardSettingsSurface.pad(box, 12, 5);
    box.setBackground(theme.panel(activity, 14));
    Switch button = new Switch(activity);
    button.setText(labelText);
    button.setTextColor(theme.ink);
    button.setTextSize(14);
    button.setMinimumHeight(CreatorGlass.dp(activity, 48));
    button.setThumbTintList(new ColorStateList(
        new int[][] {new int[] {android.R.attr.state_checked}, new int[] {}},
        new int[] {theme.actionInk, theme.ink}));
    button.setTrackTintList(new ColorStateList(
        new int[][] {new int[] {android.R.attr.state_checked}, new int[] {}},
        new int[] {theme.action, theme.line}));
    button.setSwitchPadding(CreatorGlass.dp(activity, 12));
    // Set before the listener is attached, so the initial value is not reported back as a change.
    button.setChecked(checked);
    button.setOnCheckedChangeListener((view, enabled) -> change.accept(enabled));
    CardSettingsSurface.add(box, button, 0);
    CardSettingsSurface.add(box,
        CardSettingsSurface.text(activity, theme, hintText, 12, false), 0);
    CardSettingsSurface.add(page.body, box, 8);
  }

  private NativeCardAppearance() {
  }
}
