/*
 * Builds full-width menu rows as plain Buttons: a leading tile with a glass surface and glyph, a
 * wrapping label, and a trailing chevron drawn in code. Label, muted and accent colours are chosen
 * by testing candidates against the darkest and lightest colours the card backdrop can show, which
 * cardRange estimates into a Range. When no label colour passes, the button falls back to an
 * opaque surface of its own. addSeparator and momentBadgeLeft reuse the same dp constants as
 * create, so separators line up with the label and a badge sits just before the chevron.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

final class DiscoverMenuButton {
  /**
   * These target ids get the worldbook glyph in tile instead of a feature glyph; WORLDBOOK_MINE
   * also takes the hue of id -5.
   */
  static final int WORLDBOOK_PUBLIC = -3;
  static final int WORLDBOOK_MINE = -21;

  /**
   * Sizes below are in dp and converted on each use through dp(); CHEVRON is both the glyph size
   * inside the tile and the width of one chevron cell.
   */
  private static final int ICON = 44;
  private static final int CHEVRON = 24;
  private static final int BADGE_GAP = 4;
  /**
   * Extra width added to the chevron drawable on badged rows; momentBadgeLeft places the badge
   * inside this space.
   */
  private static final int BADGE_SPACE = 48;
  private static final int START = 14;
  private static final int GAP = 14;
  private static final int END = 12;
  /**
   * Alpha, out of 255, applied to the ink colour for the press ripple.
   */
  private static final int RIPPLE_ALPHA = 30;

  private DiscoverMenuButton() {
  }

  /**
   * The caller still has to add the returned button to a layout. A null action leaves it neither
   * clickable nor focusable, so it shows as a static row.
   */
  static Button create(Context context, int targetId, String text, Runnable action) {
    Button button = new Button(context);
    button.setLayoutParams(new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    button.setAllCaps(false);
    button.setSingleLine(false);
    button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    button.setText(text);
    button.setTextSize(16);
    button.setLetterSpacing(0);
    button.setIncludeFontPadding(false);
    button.setTypeface(Typeface.create(
        NativeTheme.selectedId(context).startsWith("wechat-") ? "sans-serif-medium" : "sans-serif",
        Typeface.NORMAL));
    // Clearing the state animator and background tint keeps the platform Button defaults from
    // lifting or tinting the custom ripple background set below.
    button.setStateListAnimator(null);
    button.setBackgroundTintList(null);
    // TextView and View each keep their own minimum, so both are set; the larger one wins.
    button.setMinHeight(dp(context, 70));
    button.setMinimumHeight(dp(context, 70));
    button.setMinWidth(dp(context, 48));
    button.setMinimumWidth(dp(context, 48));

    Range range = cardRange(context);
    int ink = range.label(NativeUi.TEXT);
    int surface;
    // Without a readable label on the card, the button gets an opaque surface of its own.
    if (ink == Color.TRANSPARENT) {
      // readableSurface gets 0.66 when prefersDarkInk is true and 0.045 otherwise; the result is
      // used as both ends of the Range, so label() tests against one flat colour.
      int fallback = new NativeFeaturePalette().surface;
      boolean dark = NativeFeaturePalette.prefersDarkInk(fallback);
      surface = NativeFeaturePalette.readableSurface(fallback, dark, dark ? 0.66 : 0.045);
      range = new Range(surface, surface);
      ink = range.label(NativeUi.TEXT);
    } else {
      // Zero equals Color.TRANSPARENT, so the background shapes stay see-through and the card
      // shows behind the row.
      surface = 0;
    }
    // Range.contrast must reach 3 for muted and accent to be kept; otherwise the label ink is
    // reused, so disabled text and the focus outline stay visible.
    int accessibleMuted = range.contrast(NativeUi.MUTED) >= 3 ? NativeUi.MUTED : ink;
    int accent = range.contrast(NativeUi.ACCENT) >= 3 ? NativeUi.ACCENT : ink;
    button.setTextColor(states(ink, accessibleMuted));
    button.setBackground(background(context, surface, accent, ink));
    button.setPaddingRelative(dp(context, START), dp(context, 9), dp(context, END),
        dp(context, 9));
    button.setCompoundDrawablePadding(dp(context, GAP));
    // Relative placement puts the tile at the start and the chevron at the end, mirrored in RTL;
    // only target -2 gets the badge-widened chevron.
    button.setCompoundDrawablesRelative(tile(context, targetId), null,
        new Chevron(context, targetId == -2,
            states(accessibleMuted, accessibleMuted)), null);
    // A null compound tint keeps the tile's own colours and the chevron's colour list from being
    // overridden.
    button.setCompoundDrawableTintList(null);
    button.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    button.setClickable(action != null);
    button.setFocusable(action != null);
    if (action != null) {
      button.setOnClickListener(view -> action.run());
    }
    return button;
  }

  /**
   * The start margin is START + ICON + GAP, 72dp, so the line begins under the label rather than
   * under the tile. The border colour gets alpha 100 on light themes and 120 otherwise.
   */
  static void addSeparator(Context context, LinearLayout parent) {
    View separator = new View(context);
    separator.setImportantForAccessibility(
        View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    int ink = NativeUi.BORDER;
    separator.setBackgroundColor(Color.argb(
        NativeUi.LIGHT ? 100 : 120, Color.red(ink), Color.green(ink), Color.blue(ink)));
    LinearLayout.LayoutParams parameters =
        new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 1));
    parameters.setMarginStart(dp(context, START) + dp(context, ICON) +
        dp(context, GAP));
    parent.addView(separator, parameters);
  }

  /**
   * Returns the badge's left x inside the button, leaving end padding, one chevron cell and
   * BADGE_GAP between the badge and the edge. At density 1, with width 400, paddingEnd 12 and
   * badge 30: LTR gives 400 - 40 - 30 = 330, and RTL mirrors this to 40. Before layout, getWidth
   * is 0 and the LTR result is negative.
   */
  static int momentBadgeLeft(View button, int badgeWidth) {
    int right = button.getPaddingEnd() + dp(button.getContext(), CHEVRON) +
        dp(button.getContext(), BADGE_GAP);
    return button.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL
        ? right
        : button.getWidth() - right - badgeWidth;
  }

  /**
   * Builds the 44dp leading icon: a NativeLiquidGlass surface with a 24dp glyph centred on it. The
   * glyph ink comes from NativeFeaturePalette.visible, called with 5.8 and the limiting tone
   * between the surface's highlight and deep colours.
   */
  private static Drawable tile(Context context, int targetId) {
    boolean mine = targetId == WORLDBOOK_MINE;
    int base = NativeFeatureIcons.hue(mine ? -5 : targetId);
    int surface = NativeFeaturePalette.glassTile(NativeFeaturePalette.appBackground(), base);
    boolean dark = NativeFeaturePalette.prefersDarkInk(surface);
    int ink = NativeFeaturePalette.visible(base,
        NativeFeaturePalette.limitingSurface(
            NativeLiquidGlass.highlight(surface), NativeLiquidGlass.deep(surface, base),
            dark), 5.8);
    int glyphSize = dp(context, CHEVRON);
    Drawable glyph;
    if (targetId == WORLDBOOK_PUBLIC || mine) {
      glyph = WorldbookEntryIcon.drawable(ColorStateList.valueOf(ink), mine);
    } else {
      glyph = new NativeFeatureIcons.Glyph(targetId, glyphSize, ink, dark);
    }
    Drawable[] layers = {
        new NativeLiquidGlass.Surface(context, surface, base, 11),
        glyph
    };
    LayerDrawable drawable = new LayerDrawable(layers);
    // With an explicit layer size and centre gravity, the glyph stays 24dp in the middle instead
    // of stretching to the tile bounds.
    drawable.setPaddingMode(LayerDrawable.PADDING_MODE_STACK);
    drawable.setLayerSize(1, glyphSize, glyphSize);
    drawable.setLayerGravity(1, Gravity.CENTER);
    // setCompoundDrawablesRelative draws with the drawable's existing bounds rather than its
    // intrinsic size, so the bounds are set here; the Chevron constructor sets its own bounds for
    // the same reason.
    drawable.setBounds(0, 0, dp(context, ICON), dp(context, ICON));
    return drawable;
  }

  /**
   * When enabled and focused, the row draws the surface with an accent outline shape inset by 2dp;
   * every other state draws the surface alone. The empty state set must come last because
   * StateListDrawable takes the first match. The ripple is limited to the area of an opaque white
   * mask shape.
   */
  private static RippleDrawable background(
      Context context, int surface, int accent, int ink) {
    StateListDrawable states = new StateListDrawable();
    states.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_focused},
        new LayerDrawable(new Drawable[]{
            NativeFeaturePalette.shape(context, surface, 0, 0),
            new InsetDrawable(
                NativeFeaturePalette.shape(context, Color.TRANSPARENT, 7, accent),
                dp(context, 2))
        }));
    states.addState(new int[]{}, NativeFeaturePalette.shape(context, surface, 0, 0));
    int ripple = Color.argb(RIPPLE_ALPHA, Color.red(ink), Color.green(ink), Color.blue(ink));
    return new RippleDrawable(ColorStateList.valueOf(ripple), states,
        NativeFeaturePalette.shape(context, 0xffffffff, 8, Color.TRANSPARENT));
  }

  /**
   * Disabled views take the muted colour. The empty set matches everything else and must stay
   * last, because ColorStateList returns the first matching entry.
   */
  private static ColorStateList states(int normal, int muted) {
    return new ColorStateList(new int[][]{
        {-android.R.attr.state_enabled},
        {}
    }, new int[]{muted, normal});
  }

  private static int dp(Context context, int value) {
    return NativeUi.dp(context, value);
  }

  /**
   * Estimates the darkest and lightest colours a glass panel can show over the screen background.
   * It takes the per-channel minimum and maximum of the panel colours and composites them, at the
   * panel's lowest and highest alpha, over every screen colour. Translucent screen colours are
   * replaced by black for the dark bound and by white for the light bound. If either colour array
   * is null, the full black-to-white range is assumed.
   */
  private static Range cardRange(Context context) {
    int[] screenColors = NativeUi.screenBackground(context).getColors();
    int[] local = NativeUi.glassPanel(context, 8, false).getColors();
    if (screenColors == null || local == null) {
      return new Range(Color.BLACK, Color.WHITE);
    }
    int[] localMinimum = {255, 255, 255, 255};
    int[] localMaximum = {0, 0, 0, 0};
    for (int color : local) {
      for (int channel = 0; channel < 4; channel++) {
        // Bytes are read from the low end, so index 0 is blue, 1 green, 2 red and 3 alpha, which
        // is why argb below takes [2], [1], [0]. For example, 0x80FF2010 gives 0x10, 0x20, 0xFF,
        // 0x80.
        int value = (color >>> channel * 8) & 255;
        localMinimum[channel] = Math.min(localMinimum[channel], value);
        localMaximum[channel] = Math.max(localMaximum[channel], value);
      }
    }
    // The bounds start inverted, so the first min and max always take the composited values.
    int dark = Color.WHITE;
    int light = Color.BLACK;
    for (int base : screenColors) {
      int darkBase = Color.alpha(base) == 255 ? base : Color.BLACK;
      int lightBase = Color.alpha(base) == 255 ? base : Color.WHITE;
      for (int alpha : new int[]{localMinimum[3], localMaximum[3]}) {
        int layeredLocalMinimum =
            NativeFeaturePalette.opaque(Color.argb(alpha, localMinimum[2], localMinimum[1], localMinimum[0]), darkBase);
        int layeredLocalMaximum =
            NativeFeaturePalette.opaque(Color.argb(alpha, localMaximum[2], localMaximum[1], localMaximum[0]), lightBase);
        dark = Color.rgb(Math.min(Color.red(dark), Color.red(layeredLocalMinimum)),
            Math.min(Color.green(dark), Color.green(layeredLocalMinimum)),
            Math.min(Color.blue(dark), Color.blue(layeredLocalMinimum)));
        light = Color.rgb(Math.max(Color.red(light), Color.red(layeredLocalMaximum)),
            Math.max(Color.green(light), Color.green(layeredLocalMaximum)),
            Math.max(Color.blue(light), Color.blue(layeredLocalMaximum)));
      }
    }
    return new Range(dark, light);
  }

  /**
   * Holds the two extreme backdrop colours; a colour is judged by the weaker of its results
   * against the two.
   */
  private static final class Range {
    final int dark;
    final int light;

    Range(int dark, int light) {
      this.dark = dark;
      this.light = light;
    }

    /**
     * A translucent colour scores 0. A colour whose contrast to black lies between that of the two
     * bounds scores 1, since the backdrop can match it. Otherwise the lower of its contrasts to
     * dark and to light is returned.
     */
    double contrast(int color) {
      if (Color.alpha(color) != 255) {
        return 0;
      }
      double black = NativeFeaturePalette.contrast(color, Color.BLACK);
      if (black >= NativeFeaturePalette.contrast(dark, Color.BLACK)
          && black <= NativeFeaturePalette.contrast(light, Color.BLACK)) {
        return 1;
      }
      return Math.min(NativeFeaturePalette.contrast(color, dark),
          NativeFeaturePalette.contrast(color, light));
    }

    /**
     * Tries the preferred colour, then black, then white. It returns the first that reaches 4.5
     * against both bounds and also against each bound mixed with the candidate by 0.24.
     * TRANSPARENT means none passed, and create treats that as the trigger for its fallback.
     */
    int label(int preferred) {
      for (int candidate : new int[]{preferred, Color.BLACK, Color.WHITE}) {
        if (contrast(candidate) < 4.5) {
          continue;
        }
        double edge = Math.min(
            NativeFeaturePalette.contrast(candidate,
                NativeFeaturePalette.mix(dark, candidate, .24)),
            NativeFeaturePalette.contrast(candidate,
                NativeFeaturePalette.mix(light, candidate, .24)));
        if (edge >= 4.5) {
          return candidate;
        }
      }
      return Color.TRANSPARENT;
    }
  }

  /**
   * Draws a stroked arrow scaled from a 24-unit grid to the cell size. On badged rows the drawable
   * is wider by BADGE_SPACE.
   */
  private static final class Chevron extends Drawable {
    final int cell;
    final boolean withBadge;
    final ColorStateList ink;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Path path = new Path();
    int alpha = 255;

    Chevron(Context context, boolean withBadge, ColorStateList ink) {
      this.ink = ink;
      this.withBadge = withBadge;
      cell = dp(context, CHEVRON);
      setBounds(0, 0, cell + (withBadge ? dp(context, BADGE_SPACE) : 0), cell);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(1.55f);
      paint.setStrokeCap(Paint.Cap.ROUND);
      paint.setStrokeJoin(Paint.Join.ROUND);
      // The path is centred on the origin, so draw only has to translate to the cell centre and
      // scale by cell / 24.
      path.moveTo(-1.4f, -3.6f);
      path.lineTo(1.4f, 0);
      path.lineTo(-1.4f, 3.6f);
    }

    @Override
    public void draw(Canvas canvas) {
      Rect bounds = getBounds();
      boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
      // In RTL the end drawable lies at the left, so the arrow takes the left cell. On LTR badged
      // rows it takes the right cell, so it always sits at the button's outer edge with the badge
      // space toward the label.
      float x = rtl || !withBadge ? bounds.left + cell / 2f : bounds.right - cell / 2f;
      float scale = cell / 24f;
      paint.setColor(ink.getColorForState(getState(), ink.getDefaultColor()));
      // setColor also replaces the paint alpha, so the stored alpha has to be applied after it.
      paint.setAlpha(alpha);
      int count = canvas.save();
      canvas.translate(x, bounds.exactCenterY());
      // A negative x scale mirrors the arrow to point left in RTL.
      canvas.scale(rtl ? -scale : scale, scale);
      canvas.drawPath(path, paint);
      canvas.restoreToCount(count);
    }

    /**
     * State changes matter only when the colour list varies by state; the lists from states() vary
     * on enabled.
     */
    @Override public boolean isStateful() {
      return ink.isStateful();
    }

    /**
     * Always reports a change, so the view redraws in the colour for the new state.
     */
    @Override protected boolean onStateChange(int[] state) {
      invalidateSelf();
      return true;
    }

    @Override public boolean onLayoutDirectionChanged(int direction) {
      invalidateSelf();
      return true;
    }

    @Override public void setAlpha(int value) {
      alpha = value;
      invalidateSelf();
    }

    @Override public void setColorFilter(ColorFilter value) {
      paint.setColorFilter(value);
      invalidateSelf();
    }

    /**
     * The drawable counts as translucent because only the stroke is painted.
     */
    @Override public int getOpacity() {
      return PixelFormat.TRANSLUCENT;
    }
  }
}
