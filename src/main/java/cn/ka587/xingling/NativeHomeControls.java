/*
 * Static helpers for home-screen controls: integer icon kinds, a factory for 48 dp image buttons
 * with state-aware ripple backgrounds, a stroke-drawn icon drawable, a code-point whitespace
 * trimmer and an accessibility-heading setter. tool combines touch for the background with icon
 * for the image. Glyph draws each kind on a 24-unit grid scaled to its bounds.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

final class NativeHomeControls {
	/**
	 * Icon kinds understood by Glyph; COVER and any unknown value fall to the default branch and
	 * draw the picture glyph.
	 */
	static final int SEARCH = 0;
	static final int BACK = 1;
	static final int PLUS = 2;
	static final int MIC = 3;
	static final int CLEAR = 4;
	static final int REFRESH = 5;
	static final int BOOK = 6;
	static final int PERSON = 7;
	static final int COVER = 8;

	private NativeHomeControls() {
	}

	static int dp(Context context, int value) {
		return NativeFeaturePalette.dp(context, value);
	}

	/**
	 * Replaces the alpha byte of color; value is expected in 0..255.
	 */
	static int alpha(int color, int value) {
		return (value << 24) | (color & 0xffffff);
	}

	/**
	 * Focused and hovered share the ink outline and every other state uses idle; the catch-all is
	 * added last because the first matching state wins. The white mask keeps the alpha-42 ripple
	 * inside the rounded shape.
	 */
	static RippleDrawable touch(
			Context context, int kind, int ink, int idle, int radius) {
		StateListDrawable content = new StateListDrawable();
		content.addState(new int[]{android.R.attr.state_focused},
				NativeFeaturePalette.shape(context, kind, radius, ink));
		content.addState(new int[]{android.R.attr.state_hovered},
				NativeFeaturePalette.shape(context, kind, radius, ink));
		content.addState(new int[0],
				NativeFeaturePalette.shape(context, kind, radius, idle));
		return new RippleDrawable(
				ColorStateList.valueOf(alpha(ink, 42)),
				content,
				NativeFeaturePalette.shape(context, android.graphics.Color.WHITE,
						radius,
						android.graphics.Color.TRANSPARENT));
	}

	/**
	 * 48 dp minimums give a full touch target. The darker halo sublayer is requested only for
	 * SEARCH on a transparent shape.
	 */
	static ImageButton tool(
			Context context,
			String description,
			int kind,
			int ink,
			int shape,
			int idle) {
		ImageButton button = new ImageButton(context);
		button.setMinimumHeight(dp(context, 48));
		button.setMinimumWidth(dp(context, 48));
		button.setContentDescription(description);
		button.setFocusable(true);
		button.setImageDrawable(icon(context, kind, ink,
				kind == SEARCH && shape == android.graphics.Color.TRANSPARENT));
		button.setScaleType(ImageView.ScaleType.CENTER);
		button.setBackground(touch(context, shape, ink, idle, 16));
		button.setPadding(0, 0, 0, 0);
		return button;
	}

	static Drawable icon(
			Context context, int kind, int ink, boolean sublayer) {
		return new Glyph(context, kind, ink, sublayer);
	}

	static String clean(CharSequence value) {
		if (value == null) {
			return "";
		}
		int start = 0;
		int end = value.length();
		while (start < end) {
			int codepoint = Character.codePointAt(value, start);
			if (!space(codepoint)) {
				break;
			}
			start += Character.charCount(codepoint);
		}
		while (end > start) {
			int codepoint = Character.codePointBefore(value, end);
			if (!space(codepoint)) {
				break;
			}
			end -= Character.charCount(codepoint);
		}
		return value.subSequence(start, end).toString();
	}

	private static boolean space(int codepoint) {
		return Character.isWhitespace(codepoint)
				|| Character.isSpaceChar(codepoint)
				|| Character.getType(codepoint) == Character.FORMAT;
	}

	static void heading(View view) {
		view.setAccessibilityHeading(true);
	}

	/**
	 * Stroke-only icon drawn from lines, arcs and shapes in a 24x24 unit space.
	 */
	private static final class Glyph extends Drawable {
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		final int kind;
		final int color;
		final boolean photo;
		final int size;

		Glyph(Context context, int symbol, int ink, boolean sublayer) {
			kind = symbol;
			color = ink;
			photo = sublayer;
			// Reported as both intrinsic width and height, so the icon is square by default.
			size = dp(context, 23);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStyle(Paint.Style.STROKE);
		}

		@Override
		public void draw(Canvas canvas) {
			Rect area = getBounds();
			if (area.isEmpty()) {
				return;
			}
			int state = canvas.save();
			canvas.translate(area.left, area.top);
			// Maps the 24-unit grid onto the bounds; a 69 px square gives 2.875 px per unit.
			canvas.scale(area.width() / 24f, area.height() / 24f);
			// A wider, dark, semi-transparent stroke is drawn first as a halo, then the coloured
			// stroke over it.
			if (photo) {
				paint.setColor(android.graphics.Color.argb(192, 33, 27, 29));
				paint.setStrokeWidth(3.9f);
				drawShape(canvas);
			}
			paint.setColor(color);
			paint.setStrokeWidth(1.9f);
			drawShape(canvas);
			canvas.restoreToCount(state);
		}

		private void drawShape(Canvas canvas) {
			// Case order does not matter: SEARCH after default still matches only its own value.
			switch (kind) {
				case PLUS:
					canvas.drawLine(5, 12, 19, 12, paint);
					canvas.drawLine(12, 5, 12, 19, paint);
					break;
				case MIC:
					canvas.drawRoundRect(9, 3, 15, 14, 3, 3, paint);
					canvas.drawArc(5.5f, 5.5f, 18.5f, 18f, 0, 180, false, paint);
					canvas.drawLine(12, 18, 12, 21, paint);
					canvas.drawLine(9, 21, 15, 21, paint);
					break;
				case CLEAR:
					canvas.drawLine(6, 6, 18, 18, paint);
					canvas.drawLine(18, 6, 6, 18, paint);
					break;
				case REFRESH:
					canvas.drawArc(5, 5, 19, 19, 45, 295, false, paint);
					canvas.drawLine(19, 5.5f, 19, 10, paint);
					canvas.drawLine(19, 10, 14.5f, 10, paint);
					break;
				case BOOK:
					canvas.drawRoundRect(5, 3.5f, 19, 20.5f, 2, 2, paint);
					canvas.drawLine(9, 8, 15, 8, paint);
					canvas.drawLine(9, 12, 15, 12, paint);
					break;
				case PERSON:
					canvas.drawCircle(12, 7.7f, 3.6f, paint);
					canvas.drawArc(5.2f, 14.1f, 18.8f, 24, 180, 180,
							false, paint);
					break;
				case BACK:
					canvas.drawLine(15, 5.5f, 8.5f, 12f, paint);
					canvas.drawLine(8.5f, 12f, 15, 18.5f, paint);
					break;
				default:
					canvas.drawRoundRect(3.5f, 4.5f, 20.5f, 19.5f, 2, 2, paint);
					canvas.drawCircle(9, 9, 1, paint);
					canvas.drawLine(5.5f, 17, 11, 12, paint);
					canvas.drawLine(11, 12, 14, 15, paint);
					canvas.drawLine(14, 15, 17, 12.5f, paint);
					canvas.drawLine(17, 12.5f, 19, 14.5f, paint);
					break;
				case SEARCH:
					canvas.drawCircle(10.3f, 10.3f, 6.25f, paint);
					canvas.drawLine(15, 15, 20.2f, 20.2f, paint);
					break;
			}
		}

		@Override
		public void setAlpha(int value) {
		}

		@Override
		public void setColorFilter(ColorFilter filter) {
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}

		@Override
		public int getIntrinsicWidth() {
			return size;
		}

		@Override
		public int getIntrinsicHeight() {
			return size;
		}
	}
}
