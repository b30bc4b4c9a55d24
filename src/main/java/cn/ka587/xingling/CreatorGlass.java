/*
 * Supplies the shared look of the creator screens: static helpers convert dp to pixels, build
 * rounded or gradient drawables and styled labels, add ripple click handling, and report whether
 * motion is allowed. Three custom views build on these helpers. Icon draws stroked glyphs on a
 * 24-unit grid. Pills slides a highlight view under the chosen label. Spotlight tilts and glows
 * under a finger and can spin a border sweep. motion() gates the pill slide, the card tilt and the
 * border spin, so with it off those changes apply instantly. Redaction draws placeholder bars.
 */
package cn.ka587.xingling;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.Layout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.IntConsumer;

final class CreatorGlass {
  private CreatorGlass() {}

  /**
   * Multiplies by screen density and rounds to the nearest pixel; for example 16 at density 2.75
   * gives 44.
   */
  static int dp(Context context, float value) {
    return Math.round(value * context.getResources().getDisplayMetrics().density);
  }

  static GradientDrawable round(Context context, int color, float radius, int stroke) {
    final GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(dp(context, radius));
    // A stroke colour of zero means no border. Any other colour gets a 1dp outline, whatever its
    // radius argument.
    if (stroke != 0) drawable.setStroke(dp(context, 1), stroke);
    return drawable;
  }

  static GradientDrawable gradient(Context context, int startColor, int endColor, float radius, int stroke) {
    // The two colours blend diagonally from the top-left corner to the bottom-right.
    final GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                                                           new int[]{startColor, endColor});
    drawable.setCornerRadius(dp(context, radius));
    if (stroke != 0) drawable.setStroke(dp(context, 1), stroke);
    return drawable;
  }

  /**
   * Vertical three-stop gradient with no corner radius or stroke; its size comes from whatever
   * view it is set on.
   */
  static GradientDrawable coverScrim() {
    return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                                new int[]{0x18172a, 0x8418172a, 0xf2141424});
  }

  static TextView label(Context context, String text, int sizeSp, int color, boolean bold) {
    final TextView view = new TextView(context);
    view.setText(text);
    // The single-argument setTextSize is in sp, so the text follows the user's font scale.
    view.setTextSize(sizeSp);
    view.setTextColor(color);
    // Bold uses the medium-weight sans-serif family rather than a synthetic bold; non-bold keeps
    // the default typeface.
    if (bold) view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    view.setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY);
    return view;
  }

  static void touch(View view, boolean onDark, Runnable action) {
    final Context context = view.getContext();
    // A new theme is created on each call only to read its ink colour for the ripple tint.
    final CreatorTheme theme = new CreatorTheme();
    // The ripple has no content layer and uses a white 18dp rounded rectangle as its mask, so the
    // ripple is clipped to rounded corners. Its tint is ink at alpha 45 on dark surfaces and 34
    // otherwise.
    view.setForeground(new RippleDrawable(ColorStateList.valueOf(
        CreatorTheme.alpha(theme.ink, onDark ? 45 : 34)), null,
        round(context, 0xffffffff, 18, 0)));
    view.setFocusable(true);
    // Setting a click listener also makes the view clickable; the clicked view is ignored and the
    // action runs as given.
    view.setOnClickListener(ignored -> action.run());
  }

  static boolean motion(Context context) {
    final AccessibilityManager manager = (AccessibilityManager)
        context.getSystemService(Context.ACCESSIBILITY_SERVICE);
    // True only when the system animator scale allows animation and touch exploration is off. A
    // missing accessibility service counts as touch exploration being off.
    return ValueAnimator.areAnimatorsEnabled() &&
           (manager == null || !manager.isTouchExplorationEnabled());
  }

  static final class Icon extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final String kind;
    private final int color;
    /**
     * Size is in dp and caps the drawn square, while the view itself may be larger.
     */
    private final int size;

    Icon(Context context, String kind, int color) {
      this(context, kind, color, 24);
    }

    Icon(Context context, String kind, int color, int size) {
      super(context);
      this.kind = kind;
      this.color = color;
      this.size = size;
      // Icons are decorative, so accessibility services skip them and the surrounding control must
      // carry the label.
      setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      canvas.save();
      // The icon square is the smaller of the view's sides and size in pixels. For example, a
      // 100x60 px view with size 24 at density 2 gives 48, centred at offset (26, 6).
      final float s = Math.min(Math.min(getWidth(), getHeight()), dp(getContext(), size));
      canvas.translate((getWidth() - s) / 2f, (getHeight() - s) / 2f);
      // Scaling by s/24 lets every coordinate below use the 24-unit grid. The 1.65 stroke width
      // scales with it.
      final float unit = s / 24f;
      canvas.scale(unit, unit);
      paint.setColor(color);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(1.65f);
      paint.setStrokeCap(Paint.Cap.ROUND);
      paint.setStrokeJoin(Paint.Join.ROUND);
      final Path path = new Path();
      // An unknown kind reaches default and draws nothing. Because this is a switch on a String,
      // kind must not be null.
      switch (kind) {
        case "heart":
          path.moveTo(12, 20);
          path.cubicTo(1, 13, 1, 8, 5, 5);
          path.cubicTo(8, 3, 11, 5, 12, 7.4f);
          path.cubicTo(13, 5, 16, 3, 19, 5);
          path.cubicTo(23, 8, 23, 13, 12, 20);
          path.close();
          canvas.drawPath(path, paint);
          break;
        case "people":
          canvas.drawCircle(9, 8, 3.1f, paint);
          canvas.drawArc(12.8f, 5, 19, 11, 274, 174, false, paint);
          path.moveTo(3, 19);
          path.cubicTo(3, 12, 15, 12, 15, 19);
          path.moveTo(17, 14); path.quadTo(21, 15, 21, 19);
          canvas.drawPath(path, paint);
          break;
        case "profile":
          canvas.drawCircle(12, 7.4f, 3.5f, paint);
          path.moveTo(4, 20); path.cubicTo(4, 12, 20, 12, 20, 20);
          canvas.drawPath(path, paint);
          break;
        case "comment":
          path.moveTo(5, 17); path.cubicTo(3, 17, 3, 16, 3, 13); path.lineTo(3, 8);
          path.quadTo(3, 5, 6, 5); path.lineTo(18, 5); path.quadTo(21, 5, 21, 8);
          path.lineTo(21, 14); path.quadTo(21, 17, 18, 17); path.lineTo(10, 17);
          path.lineTo(5, 20); path.close();
          canvas.drawPath(path, paint); canvas.drawLine(8, 11, 16, 11, paint);
          break;
        case "tag":
          path.moveTo(4, 4); path.lineTo(13, 4); path.lineTo(20, 11); path.lineTo(11, 20);
          path.lineTo(4, 13); path.close(); canvas.drawPath(path, paint);
          canvas.drawCircle(8, 8, 1.0f, paint);
          break;
        case "lock":
          canvas.drawRoundRect(5, 11, 19, 21, 2, 2, paint);
          canvas.drawArc(8, 4, 16, 14, 180, 180, false, paint);
          canvas.drawLine(8, 9, 8, 11, paint); canvas.drawLine(16, 9, 16, 11, paint);
          break;
        case "back":
          path.moveTo(14, 5); path.lineTo(7, 12); path.lineTo(14, 19);
          canvas.drawPath(path, paint);
          break;
        case "more":
          // Only this case fills. The style is reset to STROKE at the top of each draw, so the
          // change never carries into the next frame.
          paint.setStyle(Paint.Style.FILL);
          // Three dots at x = 5, 12 and 19.
          for (int x = 5; x <= 19; x += 7) canvas.drawCircle(x, 12, 1.45f, paint);
          break;
        case "search":
          canvas.drawCircle(10.2f, 10.3f, 5.3f, paint);
          canvas.drawLine(14.2f, 14.4f, 19.4f, 19.6f, paint);
          break;
        case "filter":
          // Three slider lines at y 6, 12 and 18. The middle one (i == 1) has its knob at x 15 and
          // the others at 9. Each line stops 2.6 units either side of the knob so it does not run
          // through the 2.25-radius circle.
          for (int i = 0, y = 6; y <= 18; i++, y += 6) {
            final float knob = i == 1 ? 15 : 9;
            canvas.drawLine(4, y, knob - 2.6f, y, paint);
            canvas.drawLine(knob + 2.6f, y, 20, y, paint);
            canvas.drawCircle(knob, y, 2.25f, paint);
          }
          break;
        case "square":
          // Four 7-unit squares with corners at 3 and 13 on each axis, leaving a 3-unit gap
          // between them.
          for (int x = 3; x <= 13; x += 10) {
            for (int y = 3; y <= 13; y += 10) {
              canvas.drawRoundRect(x, y, x + 7, y + 7, 1.7f, 1.7f, paint);
            }
          }
          break;
        case "inbox":
          canvas.drawRoundRect(3, 5, 21, 19, 4, 4, paint);
          path.moveTo(4, 7); path.lineTo(12, 13); path.lineTo(20, 7);
          canvas.drawPath(path, paint);
          break;
        case "chevron":
          path.moveTo(6, 9); path.lineTo(12, 15); path.lineTo(18, 9);
          canvas.drawPath(path, paint);
          break;
        case "shuffle":
          path.moveTo(4, 7); path.lineTo(7, 7); path.cubicTo(11, 7, 13, 17, 17, 17);
          path.lineTo(20, 17); path.moveTo(4, 17); path.lineTo(7, 17);
          path.cubicTo(11, 17, 13, 7, 17, 7); path.lineTo(20, 7);
          path.moveTo(17, 4); path.lineTo(20, 7); path.lineTo(17, 10);
          path.moveTo(17, 14); path.lineTo(20, 17); path.lineTo(17, 20);
          canvas.drawPath(path, paint);
          break;
        case "close":
          canvas.drawLine(6, 6, 18, 18, paint); canvas.drawLine(18, 6, 6, 18, paint);
          break;
        case "right":
          path.moveTo(9, 6); path.lineTo(15, 12); path.lineTo(9, 18);
          canvas.drawPath(path, paint);
          break;
        default:
          break;
      }
      // Undoes the translate and scale so later drawing on this canvas is unaffected.
      canvas.restore();
    }
  }

  /**
   * Segmented selector: equal-width labels sit in a row above a glass view that is sized to, and
   * translated under, the selected label.
   */
  static final class Pills extends FrameLayout {
    private final View glass;
    private final LinearLayout row;
    /**
     * Must be a valid index into labels, because apply reads this row child directly.
     */
    private int selected;
    /**
     * Stays false until the first placement that finds a laid-out label, so the first placement
     * never animates.
     */
    private boolean initialized;

    Pills(Context context, String[] labels, int selected, IntConsumer listener) {
      this(context, labels, selected, listener, false);
    }

    Pills(Context context, String[] labels, int selected, IntConsumer listener,
                 boolean floating) {
      super(context);
      this.selected = selected;
      final CreatorTheme theme = new CreatorTheme();
      // Floating pills get no panel background, only the sliding glass.
      if (!floating) setBackground(theme.panel(context, 22));
      glass = new View(context);
      glass.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
      glass.setBackground(theme.selected(context, floating ? 15 : 18));
      // The floating glass height follows font scale: 1.48 times the 13sp text size plus 4dp, but
      // never below 33dp. At density 2 and font scale 2 the text is 52px, giving 77 + 8 = 85px,
      // which beats the 66px floor.
      final int glassHeight = floating
          ? Math.max(dp(context, 33), Math.round(label(context, "", 13, theme.ink, true)
              .getTextSize() * 1.48f) + dp(context, 4))
          : dp(context, 36);
      // The width starts at 0; apply sets it to the selected label's width once layout has run.
      addView(glass, new LayoutParams(0, glassHeight, Gravity.CENTER_VERTICAL));
      row = new LinearLayout(context);
      row.setPadding(dp(context, 4), 0, dp(context, 4), 0);
      // The row is added after the glass so the labels draw over the highlight.
      addView(row, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      for (int i = 0; i < labels.length; i++) {
        final TextView item = label(context, labels[i], 13, theme.muted, true);
        item.setGravity(Gravity.CENTER);
        item.setSingleLine();
        item.setEllipsize(TextUtils.TruncateAt.END);
        // Zero width with weight 1 gives each label an equal share of the row.
        row.addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        item.setSelected(i == selected);
        final int index = i;
        // Tapping the label that is already selected does nothing. Otherwise the selection is
        // stored and the glass slides first, then the listener receives the new index.
        touch(item, false, () -> {
          if (index != this.selected) {
            this.selected = index;
            apply(true);
            listener.accept(index);
          }
        });
        // Each label reports itself to accessibility as a button that carries its selected state.
        item.setAccessibilityDelegate(new View.AccessibilityDelegate() {
          @Override
          public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(host, info);
            info.setClassName(Button.class.getName());
            info.setSelected(host.isSelected());
          }
        });
      }
      // Places the glass without animation on the first layout and whenever the row's width
      // changes, because label positions move with the width.
      row.addOnLayoutChangeListener((
          v, l, t, r, b, ol, ot, oR, ob) -> {
        if (!initialized || r - l != oR - ol) apply(false);
      });
    }

    private void apply(boolean animate) {
      final View target = row.getChildAt(selected);
      // Before layout the label has zero width, so placement waits for the layout listener and
      // initialized stays false.
      if (target.getWidth() == 0) return;
      final float x = target.getLeft();
      // The glass is only relaid out when its width differs, so moving between equal-width labels
      // needs no layout pass.
      if (glass.getLayoutParams().width != target.getWidth()) {
        final LayoutParams params = (LayoutParams) glass.getLayoutParams();
        params.width = target.getWidth();
        glass.setLayoutParams(params);
      }
      // Cancelling first means a quick second tap starts from wherever the glass currently is.
      glass.animate().cancel();
      // Squash and stretch: the glass jumps to 1.18 wide and 0.93 tall, then eases back to normal
      // scale while moving over 270ms with a slight overshoot.
      if (initialized && animate && motion(getContext())) {
        glass.setScaleX(1.18f);
        glass.setScaleY(0.93f);
        glass.animate()
            .translationX(x).scaleX(1f).scaleY(1f)
            .setDuration(270).setInterpolator(new OvershootInterpolator(0.8f)).start();
      } else {
        glass.setTranslationX(x);
        glass.setScaleX(1f);
        glass.setScaleY(1f);
      }
      for (int i = 0; i < row.getChildCount(); i++) {
        final TextView item = (TextView) row.getChildAt(i);
        item.setSelected(i == selected);
        final CreatorTheme theme = new CreatorTheme();
        item.setTextColor(i == selected ? theme.ink : theme.muted);
      }
      initialized = true;
    }
  }

  /**
   * Card that, while pressed, shrinks to 0.99, tilts up to 3 degrees toward the finger and draws a
   * glow and glowing border at the touch point. With beam set, it also draws a rotating sweep
   * border when not pressed.
   */
  static final class Spotlight extends FrameLayout {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final boolean beam;
    private SweepGradient sweep;
    private ValueAnimator spin;
    private float phase;
    private float x;
    private float y;
    private boolean lit;

    Spotlight(Context context, boolean beam) {
      super(context);
      this.beam = beam;
      setBackground(new CreatorTheme().panel(context, 20));
      // Clipping to the outline keeps the glow inside the card's rounded background.
      setClipToOutline(true);
      // A large camera distance flattens the perspective of the rotationX and rotationY tilt.
      setCameraDistance(dp(context, 8000));
    }

    /**
     * Clicks are separate from the touch effects; onTouchEvent passes every event on to the
     * superclass, so the click still fires.
     */
    void activate(Runnable action) {
      setFocusable(true);
      setOnClickListener(ignored -> action.run());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
      // Tilt and glow run only when RoleCardEffects.installed reports false for this card.
      if (!RoleCardEffects.installed(this)) {
        switch (event.getActionMasked()) {
          case MotionEvent.ACTION_DOWN:
          case MotionEvent.ACTION_MOVE:
            x = event.getX();
            y = event.getY();
            lit = true;
            invalidate();
            if (motion(getContext())) {
              animate().cancel();
              setScaleX(0.99f);
              setScaleY(0.99f);
              if (getWidth() > 0 && getHeight() > 0) {
                // Maps touch y from +3 degrees at the top to -3 at the bottom; for example height
                // 300 and y 75 give 3 - 1.5 = 1.5. The clamp covers MOVE points outside the view.
                setRotationX(Math.max(-3.0f, Math.min(3.0f, 3.0f - y * 6.0f / getHeight())));
                // Maps touch x the same way, from -3 degrees at the left edge to +3 at the right.
                setRotationY(Math.max(-3.0f, Math.min(3.0f, x * 6.0f / getWidth() - 3.0f)));
              }
            }
            break;
          case MotionEvent.ACTION_UP:
          case MotionEvent.ACTION_CANCEL:
            reset();
            break;
          default:
            break;
        }
      }
      return super.onTouchEvent(event);
    }

    /**
     * The glow clears at once, while rotation and scale ease back over 190ms whatever motion
     * reports.
     */
    private void reset() {
      lit = false;
      invalidate();
      animate().rotationX(0f).rotationY(0f).scaleX(1f).scaleY(1f).setDuration(190).start();
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
      super.onSizeChanged(w, h, ow, oh);
      // Rebuilt on each size change so the sweep centres on the new middle. The stop at 0.43,
      // between stops at 0.32 and 0.54, gives one narrow band of the third colour.
      sweep = new SweepGradient(w / 2f, h / 2f,
          new int[]{0xc7afff, 0xc7afff, 0xead9caff, 0xc7afff, 0xc7afff},
          new float[]{0f, 0.32f, 0.43f, 0.54f, 1f});
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
      super.dispatchDraw(canvas);
      if (lit) {
        paint.setStyle(Paint.Style.FILL);
        // The glow fades from the touch point over 135dp; CLAMP keeps the end colour beyond that
        // radius.
        paint.setShader(new RadialGradient(x, y, dp(getContext(), 135), 0x48fff6ff,
                                           0xffffff, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
      }
      // && binds tighter than ||, so the border draws whenever the card is lit, or when beam is
      // set and sweep exists.
      if (beam && sweep != null || lit) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(getContext(), 2));
        // While pressed, the border uses a tighter 100dp glow around the finger instead of the
        // sweep.
        if (lit) {
          paint.setShader(new RadialGradient(x, y, dp(getContext(), 100), 0xfffcf0ff,
                                             0xffffff, Shader.TileMode.CLAMP));
        } else {
          final Matrix matrix = new Matrix();
          // Rotating the shader's local matrix by phase about the centre turns the band around the
          // border without rebuilding the gradient.
          matrix.setRotate(phase, getWidth() / 2f, getHeight() / 2f);
          sweep.setLocalMatrix(matrix);
          paint.setShader(sweep);
        }
        final float radius = dp(getContext(), 21);
        // The border is inset one pixel from each edge and drawn with a 21dp corner radius.
        canvas.drawRoundRect(1, 1, getWidth() - 1, getHeight() - 1, radius, radius, paint);
      }
      paint.setShader(null);
    }

    @Override
    protected void onAttachedToWindow() {
      super.onAttachedToWindow();
      // A fresh spin is built on each attach and turns once every 6.8s, repeating forever. No spin
      // is made when motion is off.
      if (beam && motion(getContext())) {
        spin = ValueAnimator.ofFloat(0, 360);
        spin.setDuration(6800);
        spin.setRepeatCount(ValueAnimator.INFINITE);
        spin.setInterpolator(new LinearInterpolator());
        spin.addUpdateListener(a -> {
          phase = (float) a.getAnimatedValue();
          invalidate();
        });
        spin.start();
      }
    }

    @Override
    protected void onDetachedFromWindow() {
      // Cancelling and clearing the spin on detach stops further invalidation, and the next attach
      // builds a new one.
      if (spin != null) { spin.cancel(); spin = null; }
      super.onDetachedFromWindow();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
      super.onWindowVisibilityChanged(visibility);
      if (spin != null) {
        // The spin pauses while the window is hidden and resumes when it is visible again.
        if (visibility == VISIBLE) spin.resume(); else spin.pause();
      }
    }
  }

  /** Three rounded placeholder bars standing in for hidden text. */
  static final class Redaction extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    Redaction(Context context, CreatorTheme theme) {
      super(context);
      setMinimumHeight(dp(context, 40));
      setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
      // The bars are drawn in ink at alpha 0x39.
      paint.setColor(CreatorTheme.alpha(theme.ink, 0x39));
    }

    @Override protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      final float bar = dp(getContext(), 7);
      final float gap = dp(getContext(), 6);
      // Bars are 7dp tall with 6dp gaps and 92, 78 and 62 percent of the width, so they read as
      // ragged lines. Together they take 33dp, within the 40dp minimum height.
      canvas.drawRoundRect(0, 0, getWidth() * 0.92f, bar, bar / 2f, bar / 2f, paint);
      canvas.drawRoundRect(0, bar + gap, getWidth() * 0.78f, bar * 2f + gap, bar / 2f, bar / 2f, paint);
      canvas.drawRoundRect(0, (bar + gap) * 2f, getWidth() * 0.62f,
                           bar * 3f + gap * 2f, bar / 2f, bar / 2f, paint);
    }
  }
}
