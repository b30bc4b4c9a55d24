/*
 * Themes a chat screen from the active custom chat config. applyBackground, applyHeader,
 * applyMessage and applyComposer each read NativeDiyChatTheme.active first. When it is null they
 * leave the views alone; applyBackground is the exception and clears the wallpaper. Otherwise they
 * restyle the given views with drawables built by shared helpers. Config percentages become
 * fractions, surfaces are blended with mix, and ink is picked as black or white by contrast ratio.
 * The header gets a HeaderSurface drawable that can paint a blurred, center-cropped copy of the
 * wallpaper under a gradient. ComposerDraft, kept as a tag on the input, shows or hides the send
 * button as text or a photo comes and goes.
 */
package cn.ka587.xingling;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

final class NativeDiyChatStyle {
	private NativeDiyChatStyle() {}

	/**
	 * Returns whether a theme was applied; with no active config the wallpaper view is cleared and
	 * false tells the caller to keep its default look.
	 */
	static boolean applyBackground(Context context, ImageView wallpaper) {
		NativeDiyChatTheme.Config config = NativeDiyChatTheme.active(context);
		if (config == null) {
			NativeDiyWallpaper.clear(wallpaper);
			return false;
		}

		if (wallpaper.getParent() instanceof ViewGroup) {
			ViewGroup chatRoot = (ViewGroup) wallpaper.getParent();
			// Only for a parent with exactly four children and the wallpaper first is the third
			// child hidden; any other layout is left untouched.
			if (chatRoot.getChildCount() == 4 && chatRoot.getChildAt(0) == wallpaper)
				chatRoot.getChildAt(2).setVisibility(View.GONE);
		}

		wallpaper(wallpaper, config, NativeTheme.current(context), NativeDiyChatTheme.photo(context, config));
		return true;
	}

	static void applyHeader(Context context, LinearLayout header, ImageView backdrop) {
		NativeDiyChatTheme.Config config = NativeDiyChatTheme.active(context);
		// The first three header children are cast to TextView below, so fewer than three means
		// the layout is not the expected one and nothing is changed.
		if (config == null || header.getChildCount() < 3)
			return;

		NativeTheme.Palette palette = NativeTheme.current(context);
		TextView back = (TextView) header.getChildAt(0);
		TextView title = (TextView) header.getChildAt(1);
		TextView menu = (TextView) header.getChildAt(2);
		header(header, title, back, menu, backdrop, config, palette, NativeDiyChatTheme.photo(context, config));

		// The 48dp sizes for the actions and the title's minimum height are applied after header()
		// so they override whatever padding the icon backgrounds imply.
		header.setPadding(dp(context, 6), dp(context, 4), dp(context, 6), dp(context, 4));
		for (View action : new View[] {back, menu}) {
			ViewGroup.LayoutParams lp = action.getLayoutParams();
			lp.width = lp.height = dp(context, 48);
			action.setLayoutParams(lp);
		}

		ViewGroup.LayoutParams title_lp = title.getLayoutParams();
		title_lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		title.setLayoutParams(title_lp);
		title.setMinHeight(dp(context, 48));
		title.setSingleLine();
		title.setEllipsize(TextUtils.TruncateAt.END);
	}

	static void applyMessage(Context context, TextView bubble, boolean own) {
		NativeDiyChatTheme.Config config = NativeDiyChatTheme.active(context);
		if (config != null)
			bubble(bubble, config, own, false);
	}

	static void applyComposer(Context context, EditText input, TextView smile, TextView send, ImageView voice) {
		// A composer already bound to a native cyber composer keeps its own styling, so this path
		// stays out of it.
		if (ComposerDraft.hasCyberBinding(input)) return;
		NativeDiyChatTheme.Config config = NativeDiyChatTheme.active(context);
		if (config == null || !(send.getParent() instanceof LinearLayout)) return;

		LinearLayout row = (LinearLayout) send.getParent();
		FrameLayout input_frame = input.getParent() instanceof FrameLayout ? (FrameLayout) input.getParent() : null;
		// The input must sit directly in the send button's row, or inside a FrameLayout that does;
		// any other tree is treated as unknown and left alone.
		if (input.getParent() != row && (input_frame == null || input_frame.getParent() != row))
			return;

		NativeTheme.Palette palette = NativeTheme.current(context);
		composer(row, input, send, config, palette, false);
		if (input_frame != null)
			styleWechatInputBox(input_frame, input, config, palette);
		input.setContentDescription("聊天输入框");

		ViewGroup.LayoutParams row_lp = row.getLayoutParams();
		ViewGroup.LayoutParams input_lp = input.getLayoutParams();
		input_lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		row_lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		row.setLayoutParams(row_lp);
		input.setLayoutParams(input_lp);
		send.setSingleLine(true);
		// The send button is at least 52dp wide and otherwise fits its label plus 12dp; e.g. a
		// label measuring 30px at density 2 gives max(104, 30 + 24) = 104px.
		int button_width = Math.max(dp(context, 52),
			(int) Math.ceil(send.getPaint().measureText(send.getText().toString())) + dp(context, 12));
		ViewGroup.LayoutParams send_lp = send.getLayoutParams();
		send_lp.width = button_width;
		send_lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		send.setLayoutParams(send_lp);
		send.setMinHeight(dp(context, 48));

		// Tools are recognised by identity for smile and voice, and otherwise by their content
		// description strings, so a child with no description only matches the identity checks.
		for (int index = 0; index < row.getChildCount(); index++) {
			View child = row.getChildAt(index);
			CharSequence description = child.getContentDescription();
			if (child == smile)
				tool(smile, "smile", config, palette);
			else if (child == voice
				|| (child instanceof ImageView && "语音输入".contentEquals(description == null ? "" : description)))
				tool(child, "mic", config, palette);
			else if (child instanceof TextView
				&& "更多功能".contentEquals(description == null ? "" : description))
				tool(child, "plus", config, palette);
			else if ("切换到语音".contentEquals(description == null ? "" : description))
				child.setBackground(toolSurface(child, config, readable(tray(palette))));
		}

		// Bound last so the draft's first refresh sees the final layout; a framed input is bound
		// without a text listener.
		ComposerDraft.bind(input, send, input_frame != null);
	}

	/**
	 * Styles the children that share a FrameLayout with the input. Their ink is picked against the
	 * input color blended over the tray at the configured opacity, which is the color the user
	 * actually sees behind them.
	 */
	private static void styleWechatInputBox(FrameLayout frame, EditText input,
			NativeDiyChatTheme.Config config, NativeTheme.Palette palette) {
		float opacity = fraction(config, NativeDiyChatTheme.Key.INPUT_ALPHA);
		int tray = tray(palette);
		int preview = NativeDiyChatTheme.mix(tray, config.get(NativeDiyChatTheme.Key.INPUT), opacity);
		int tool_color = readable(preview);

		for (int index = 0; index < frame.getChildCount(); index++) {
			View child = frame.getChildAt(index);
			if (child == input) continue;

			if (child instanceof ImageView) {
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) child.getLayoutParams();
				lp.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
				child.setLayoutParams(lp);

				// An image child is pinned to the end, so the input's end padding grows to clear
				// it by 3dp; e.g. a 96px child at density 3 needs 105px, and larger existing
				// padding is kept.
				int end_padding = Math.max(input.getPaddingEnd(), lp.width + dp(frame.getContext(), 3));
				input.setPaddingRelative(input.getPaddingStart(), input.getPaddingTop(),
					end_padding, input.getPaddingBottom());
				((ImageView) child).setColorFilter(tool_color);
				child.setBackground(toolSurface(child, config, tool_color));
				continue;
			}

			if (child instanceof TextView) {
				TextView text = (TextView) child;
				ViewGroup.LayoutParams lp = text.getLayoutParams();
				lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				text.setLayoutParams(lp);
				text.setMinHeight(dp(frame.getContext(), 48));
				// Text children sit on the tray rather than on the input field, so their color is
				// chosen against the tray.
				int autocomplete_color = readable(tray(palette));
				text.setTextColor(autocomplete_color);
				text.setBackground(toolSurface(text, config, autocomplete_color));
			}
		}
	}

	/**
	 * Walks by code point so surrogate pairs are tested whole. Checking isSpaceChar as well as
	 * isWhitespace makes no-break spaces count as blank too. Empty text returns false.
	 */
	static boolean hasText(CharSequence text) {
		for (int index = 0; index < text.length(); ) {
			int code = Character.codePointAt(text, index);
			if (!Character.isWhitespace(code) && !Character.isSpaceChar(code)) return true;
			index += Character.charCount(code);
		}
		return false;
	}

	static void attachmentChanged(EditText input, boolean removed, List<?> items) {
		// When the other composer handler reports true it has handled the change and the draft is
		// not touched.
		if (NativeWechatPrivateComposer.attachmentChanged(input, removed, items)) return;
		ComposerDraft draft = ComposerDraft.of(input);
		if (draft == null) return;
		// A photo counts only when the change is not a removal and the list is non-null and
		// non-empty.
		draft.hasPhoto = !removed && items != null && !items.isEmpty();
		draft.refresh(true);
	}

	static boolean hasDraft(EditText input, boolean original) {
		ComposerDraft draft = ComposerDraft.of(input);
		// With no draft bound the caller's own answer is returned unchanged.
		return draft == null ? original : draft.hasPhoto || hasText(input.getText());
	}

	/**
	 * Per-input state that toggles the send button. The instance lives in the input's tag under
	 * TAG_KEY, so of() finds it again from the view alone and a rebind replaces it.
	 */
	static final class ComposerDraft implements TextWatcher {
		private static final int TAG_KEY = 2131720921;

		final EditText input;
		final TextView send;
		boolean hasPhoto;
		/**
		 * When set, this draft only forwards refreshes to the native composer and never toggles
		 * the send button itself.
		 */
		private NativeWechatComposer nativeComposer;

		ComposerDraft(EditText input, TextView send) {
			this.input = input;
			this.send = send;
		}

		static ComposerDraft of(EditText input) {
			Object tag = input == null ? null : input.getTag(TAG_KEY);
			return tag instanceof ComposerDraft ? (ComposerDraft) tag : null;
		}

		static void bind(EditText input, TextView send, boolean cyber) {
			ComposerDraft existing = of(input);
			// A cyber binding wins over a plain rebind. Otherwise the old listener is removed
			// first so one input never drives two drafts.
			if (existing != null && existing.nativeComposer != null) return;
			if (existing != null) input.removeTextChangedListener(existing);
			ComposerDraft draft = new ComposerDraft(input, send);
			input.setTag(TAG_KEY, draft);
			// The cyber flag here only skips the text listener; the draft is still tagged and
			// refreshed once without animation.
			if (!cyber) {
				input.addTextChangedListener(draft);
			}
			draft.refresh(false);
		}

		void refresh(boolean animate) {
			if (nativeComposer != null) {
				nativeComposer.refreshCyberAttachment();
				return;
			}
			boolean active = input.getVisibility() == View.VISIBLE &&
				(hasPhoto || NativeDiyChatStyle.hasText(input.getText()));
			boolean visible = send.getVisibility() == View.VISIBLE;
			// Only a change in state touches the button, so repeated text edits that keep it shown
			// cost nothing.
			if (active == visible) return;

			// Any running animation is cancelled and alpha and scale reset, so a button hidden
			// mid-animation does not come back half faded.
			send.animate().cancel();
			send.setVisibility(active ? View.VISIBLE : View.GONE);
			send.setAlpha(1f);
			send.setScaleX(1f);
			send.setScaleY(1f);
			// Animates only when the button is being shown, the call asked for it, the view is on
			// screen and system animations are on. It then grows from 0.3 alpha and 0.9/0.95 scale
			// to full over 150ms.
			if (active && animate && send.isAttachedToWindow() && ValueAnimator.areAnimatorsEnabled()) {
				send.setAlpha(0.3f);
				send.setScaleX(0.9f);
				send.setScaleY(0.95f);
				send.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(150).start();
			}
		}

		@Override
		public void beforeTextChanged(CharSequence text, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence text, int start, int before, int count) {}

		@Override
		public void afterTextChanged(Editable text) {
			refresh(true);
		}

		/**
		 * Unlike bind, no text listener is added; refresh calls go to the composer instead.
		 */
		static void bindCyber(EditText input, TextView send, NativeWechatComposer composer) {
			ComposerDraft draft = new ComposerDraft(input, send);
			draft.nativeComposer = composer;
			input.setTag(TAG_KEY, draft);
		}

		static boolean hasCyberBinding(EditText input) {
			ComposerDraft draft = of(input);
			return draft != null && draft.nativeComposer != null;
		}
	}

	static void wallpaper(ImageView view, NativeDiyChatTheme.Config config,
			NativeTheme.Palette palette, Bitmap photo) {
		NativeDiyWallpaper.bind(view, config, palette, photo);
	}

	/**
	 * The bubble body is the own or other color at BUBBLE_ALPHA opacity with an 11dp radius and no
	 * stroke. Text in cyber mode is shrunk to 86% of the configured size.
	 */
	static void bubble(TextView view, NativeDiyChatTheme.Config config, boolean own, boolean cyber) {
		float opacity = fraction(config, NativeDiyChatTheme.Key.BUBBLE_ALPHA);
		GradientDrawable body = shape(view.getContext(),
			alpha(config.get(own ? NativeDiyChatTheme.Key.OWN : NativeDiyChatTheme.Key.OTHER), opacity),
			11, 0);
		// Padding is read before the background is set, because setting a drawable can replace the
		// view's padding with the drawable's own; it is restored right after.
		int start = view.getPaddingStart();
		int top = view.getPaddingTop();
		int end = view.getPaddingEnd();
		int bottom = view.getPaddingBottom();
		view.setBackground(body);
		view.setPaddingRelative(start, top, end, bottom);
		view.setTextColor(config.get(NativeDiyChatTheme.Key.INK));
		view.setTextSize(config.get(NativeDiyChatTheme.Key.TYPE_SIZE) * (cyber ? .86f : 1f));
	}

	static void header(LinearLayout header, TextView title, TextView back, TextView menu,
			ImageView photo, NativeDiyChatTheme.Config config, NativeTheme.Palette palette, Bitmap wallpaper) {
		// The surface decides the ink once and both action icons reuse it, so title and icons
		// always match.
		int ink = headerSurface(header, title, photo, config, palette, wallpaper);
		headerTool(back, "back", "返回", ink, config);
		headerTool(menu, "dots", "聊天设置", ink, config);
	}

	static int headerSurface(LinearLayout header, TextView title, ImageView photo,
			NativeDiyChatTheme.Config config, NativeTheme.Palette palette, Bitmap wallpaper) {
		HeaderSurface surface = new HeaderSurface(header.getContext(), photo, config, palette, wallpaper);
		header.setBackground(surface);
		title.setTextColor(surface.ink);
		return surface.ink;
	}

	private static void headerTool(TextView view, String icon, String label, int ink,
			NativeDiyChatTheme.Config config) {
		// The label text is cleared so only the drawn icon shows, and the label moves to the
		// content description for accessibility.
		view.setText("");
		view.setContentDescription(label);
		view.setBackground(iconButton(view.getContext(), icon, ink,
			alpha(ink, fraction(config, NativeDiyChatTheme.Key.BUTTON_ALPHA) * 0.11f), 12));
		view.setPadding(0, 0, 0, 0);
	}

	/**
	 * Header background painted in layers: the opaque wall base, an optional wallpaper crop, the
	 * translucent top gradient, and, when frost or glass is on, a reflection sheen with 1px edge
	 * lines. All colors and the ink are fixed at construction; only the shaders depend on bounds.
	 */
	private static final class HeaderSurface extends Drawable {
		private final ImageView target;
		private final int base;
		private final Bitmap wallpaper;
		private final int wall_alpha;
		private final float frost_amount;
		private final float glass_amount;
		private final float content_alpha;
		private final int angle;
		final int ink;
		private final int start;
		private final int end;
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		private final RectF crop = new RectF();
		private Shader body;
		private Shader reflection;

		HeaderSurface(Context context, ImageView photo,
				NativeDiyChatTheme.Config config, NativeTheme.Palette palette, Bitmap wallpaper) {
			target = photo;
			wall_alpha = Math.round(fraction(config, NativeDiyChatTheme.Key.WALL_ALPHA) * 255f);
			frost_amount = config.on(NativeDiyChatTheme.Key.FROST)
				? fraction(config, NativeDiyChatTheme.Key.FROST_LEVEL) : 0f;
			glass_amount = config.on(NativeDiyChatTheme.Key.GLASS)
				? fraction(config, NativeDiyChatTheme.Key.GLASS_LEVEL) : 0f;
			// Frost and glass thin the gradient so the wallpaper shows through; e.g. both at 50%
			// give 1 - 0.115 - 0.085 = 0.8.
			content_alpha = (1f - glass_amount * .23f - frost_amount * .17f);
			base = NativeDiyChatStyle.wallBase(config, palette);
			angle = config.get(NativeDiyChatTheme.Key.ANGLE);
			int start_color = config.get(NativeDiyChatTheme.Key.TOP);
			int end_color = config.on(NativeDiyChatTheme.Key.GRADIENT)
				? config.get(NativeDiyChatTheme.Key.TOP_END) : start_color;
			// A wallpaper copy is kept only when frost or glass is on, the wall is visible and a
			// photo exists; frost additionally blurs it.
			Bitmap prepared = (frost_amount > 0f || glass_amount > 0f) && wall_alpha > 0 && wallpaper != null
				? (frost_amount > 0f ? blurred(wallpaper, frost_amount) : wallpaper) : null;
			this.wallpaper = prepared;
			float image_alpha = prepared == null ? 0f : wall_alpha / 255f;
			// The wall base is pushed toward pure black and pure white by the wallpaper's opacity,
			// bracketing the darkest and lightest the photo can make the header. With no photo
			// both equal the base.
			int black = NativeDiyChatTheme.mix(base, 0xff000000, image_alpha);
			int white = NativeDiyChatTheme.mix(base, 0xffffffff, image_alpha);
			// Pick the ink (white or black) that keeps the better worst-case contrast over the gradient.
			double light_score = Math.min(
				NativeDiyChatStyle.contrast(NativeDiyChatTheme.mix(white, start_color, content_alpha), 0xffffffff),
				NativeDiyChatStyle.contrast(NativeDiyChatTheme.mix(white, end_color, content_alpha), 0xffffffff));
			double dark_score = Math.min(
				NativeDiyChatStyle.contrast(NativeDiyChatTheme.mix(black, start_color, content_alpha), 0xff000000),
				NativeDiyChatStyle.contrast(NativeDiyChatTheme.mix(black, end_color, content_alpha), 0xff000000));
			// A strict comparison means a tie picks black ink.
			boolean light = light_score > dark_score;
			ink = light ? 0xffffffff : 0xff000000;
			int base_ink = light ? white : black;
			// Both gradient ends are then adjusted against the backdrop matching the chosen ink,
			// so the ink reaches 5:1 on each end.
			start = ensure(start_color, base_ink);
			end = ensure(end_color, base_ink);
		}

		// Shifts the color toward the opposite of the ink until the ink reaches a 5:1 contrast.
		private int ensure(int color, int base_color) {
			int preview = NativeDiyChatTheme.mix(base_color, color, content_alpha);
			if (NativeDiyChatStyle.contrast(preview, ink) >= 5d) return color;
			float low = 0f, high = 1f;
			int contrast_color = ink == 0xffffffff ? 0xff000000 : 0xffffffff;
			// Eight bisection steps settle the blend amount to within 1/256. high always holds the
			// last amount that passed, or 1 when none did, so the return is at worst the full
			// opposite color.
			for (int index = 0; index < 8; index++) {
				float amount = (low + high) / 2f;
				int candidate = NativeDiyChatTheme.mix(base_color,
					NativeDiyChatTheme.mix(color, contrast_color, amount), content_alpha);
				if (NativeDiyChatStyle.contrast(candidate, ink) >= 5d) high = amount;
				else low = amount;
			}
			return NativeDiyChatTheme.mix(color, contrast_color, high);
		}

		@Override
		protected void onBoundsChange(Rect bounds) {
			int width = bounds.width(), height = bounds.height();
			// Zero-sized bounds keep the old shaders; draw also returns early on empty bounds.
			if (width == 0 || height == 0) return;
			double radians = Math.toRadians(angle);
			float x = (float) Math.cos(radians), y = (float) Math.sin(radians);
			// half is the gradient's half-length projected on the angle so it just spans the box;
			// e.g. angle 0 on a 200px width gives 100, running edge to edge.
			float half = (Math.abs(x) * width + Math.abs(y) * height) / 2f;
			body = new LinearGradient(bounds.centerX() - x * half, bounds.centerY() - y * half,
				bounds.centerX() + x * half, bounds.centerY() + y * half,
				alpha(start, content_alpha), alpha(end, content_alpha), Shader.TileMode.CLAMP);
			// The sheen fades diagonally from the top-left over the first 38% of the width,
			// brighter with more glass, and is clear by the end.
			reflection = new LinearGradient(0, bounds.top, width * .38f, bounds.bottom,
				new int[] {
					alpha(0xffffffff, glass_amount * .29f + frost_amount * .11f),
					alpha(0xffffffff, glass_amount * .08f), 0
				}, new float[] {0f, .43f, 1f}, Shader.TileMode.CLAMP);
		}

		@Override
		public void draw(Canvas canvas) {
			Rect bounds = getBounds();
			if (bounds.isEmpty()) return;
			paint.setShader(null);
			paint.setColor(base);
			canvas.drawRect(bounds, paint);
			if (wallpaper != null) {
				// The crop is sized against the larger of the header and the backdrop view. This
				// matches a center-crop of the full backdrop, while the clip keeps only the
				// header's part; e.g. a 76x38 bitmap in 400x800 scales by 21.05 to 1600x800 and
				// starts 600px left.
				float viewport_w = Math.max(bounds.width(), target.getWidth());
				float viewport_h = Math.max(bounds.height(), target.getHeight());
				float scale = Math.max(viewport_w / wallpaper.getWidth(),
					viewport_h / wallpaper.getHeight());
				float width = wallpaper.getWidth() * scale;
				float height = wallpaper.getHeight() * scale;
				float left = bounds.left + (viewport_w - width) / 2f;
				float top = bounds.top + (viewport_h - height) / 2f;
				crop.set(left, top, left + width, top + height);
				int save = canvas.save();
				canvas.clipRect(bounds);
				paint.setAlpha(wall_alpha);
				canvas.drawBitmap(wallpaper, null, crop, paint);
				canvas.restoreToCount(save);
			}
			// Alpha is reset after the wallpaper layer because the paint is shared across layers.
			paint.setAlpha(255);
			paint.setShader(body);
			canvas.drawRect(bounds, paint);
			if (frost_amount > 0f || glass_amount > 0f) {
				paint.setShader(reflection);
				canvas.drawRect(bounds, paint);
				paint.setShader(null);
				// A 1px bottom line in the ink color and a 1px white top line frame the header
				// when frost or glass is on.
				paint.setColor(alpha(ink, glass_amount * .16f + .07f));
				canvas.drawRect(bounds.left, bounds.bottom - 1, bounds.right, bounds.bottom, paint);
				paint.setColor(alpha(0xffffffff, glass_amount * .32f));
				canvas.drawRect(bounds.left, bounds.top, bounds.right, bounds.top + 1, paint);
			}
		}

		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public void setColorFilter(ColorFilter filter) {
		}

		@Override
		public int getOpacity() {
			return PixelFormat.OPAQUE;
		}
	}

	static void composer(LinearLayout layout, EditText input, TextView send,
			NativeDiyChatTheme.Config config, NativeTheme.Palette palette, boolean cyber) {
		Context context = layout.getContext();
		int tray = tray(palette);
		// The row gets the flat tray color; padding and sizes are tighter in cyber mode.
		layout.setBackground(shape(context, tray, 0, 0));
		int outer = dp(context, cyber ? 5 : 8);
		layout.setPadding(outer, dp(context, cyber ? 3 : 5), outer,
			dp(context, cyber ? 3 : 5));

		float opacity = fraction(config, NativeDiyChatTheme.Key.INPUT_ALPHA);
		int field = config.get(NativeDiyChatTheme.Key.INPUT);
		int preview = NativeDiyChatTheme.mix(tray, field, opacity);
		// SHAPE 1 gives square corners, 2 gives 6dp, 3 takes the custom RADIUS, and any other
		// value 18dp. Only shape 2 also drops the outline.
		int radius = config.get(NativeDiyChatTheme.Key.SHAPE) == 1 ? 0
			: config.get(NativeDiyChatTheme.Key.SHAPE) == 2 ? 6
			: config.get(NativeDiyChatTheme.Key.SHAPE) == 3 ? config.get(NativeDiyChatTheme.Key.RADIUS)
			: 18;
		input.setBackground(shape(context, alpha(field, opacity), radius,
			config.get(NativeDiyChatTheme.Key.SHAPE) == 2 ? 0
			: alpha(readable(preview), opacity * .13f)));
		input.setTextColor(config.get(NativeDiyChatTheme.Key.INK));
		input.setHintTextColor(readable(preview));
		input.setTextSize(config.get(NativeDiyChatTheme.Key.TYPE_SIZE) * (cyber ? .86f : 1f));
		input.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		input.setPaddingRelative(dp(context, cyber ? 8 : 12), dp(context, cyber ? 2 : 5),
			dp(context, cyber ? 8 : 12), dp(context, cyber ? 2 : 5));
		input.setMinHeight(dp(context, cyber ? 32 : 48));

		float button_alpha = fraction(config, NativeDiyChatTheme.Key.BUTTON_ALPHA);
		// Send ink is chosen against the accent blended over the tray at button opacity, which is
		// what shows under the label.
		int send_ink = readable(
			NativeDiyChatTheme.mix(tray, palette.accent, button_alpha));
		send.setTextColor(send_ink);
		send.setBackground(press(context,
			shape(context, alpha(palette.accent, button_alpha), 11,
				alpha(send_ink, button_alpha * .13f)),
			send_ink, 11));
		send.setPadding(dp(context, 4), 0, dp(context, 4), 0);
	}

	/**
	 * Image tools keep their own image and are tinted. Other views lose their text and get a drawn
	 * icon on a faint fill of 10% of BUTTON_ALPHA.
	 */
	static void tool(View view, String icon, NativeDiyChatTheme.Config config, NativeTheme.Palette palette) {
		int ink = readable(tray(palette));
		if (view instanceof ImageView) {
			((ImageView) view).setColorFilter(ink);
			view.setBackground(toolSurface(view, config, ink));
		} else {
			if (view instanceof TextView) ((TextView) view).setText("");
			view.setBackground(iconButton(view.getContext(), icon, ink,
				alpha(ink, fraction(config, NativeDiyChatTheme.Key.BUTTON_ALPHA) * .1f), 11));
		}
	}

	private static Drawable toolSurface(View view, NativeDiyChatTheme.Config config, int ink) {
		Context context = view.getContext();
		return press(context,
			shape(context, alpha(ink, fraction(config, NativeDiyChatTheme.Key.BUTTON_ALPHA) * .1f),
				11, 0), ink, 11);
	}

	/**
	 * True when the message ink falls under 4.5:1 on any checked surface. Both bubble colors are
	 * checked over the wall base, and over the wall end color when the wall gradient is on. The
	 * input field over the tray is checked as well.
	 */
	static boolean lowContrast(NativeDiyChatTheme.Config config, NativeTheme.Palette palette) {
		int ink = config.get(NativeDiyChatTheme.Key.INK);
		if (config.on(NativeDiyChatTheme.Key.WALL_GRADIENT)) {
			int wall = NativeDiyChatTheme.mix(palette.background,
				config.get(NativeDiyChatTheme.Key.WALL_END),
				fraction(config, NativeDiyChatTheme.Key.WALL_ALPHA));
			if (bubbleContrast(ink, wall, config,
				fraction(config, NativeDiyChatTheme.Key.BUBBLE_ALPHA)) < 4.5d) return true;
		}
		if (bubbleContrast(ink, wallBase(config, palette), config,
			fraction(config, NativeDiyChatTheme.Key.BUBBLE_ALPHA)) < 4.5d) return true;
		return contrast(ink,
			NativeDiyChatTheme.mix(tray(palette), config.get(NativeDiyChatTheme.Key.INPUT),
				fraction(config, NativeDiyChatTheme.Key.INPUT_ALPHA))) < 4.5d;
	}

	private static double bubbleContrast(int ink, int wall, NativeDiyChatTheme.Config config, float opacity) {
		return Math.min(
			contrast(ink, NativeDiyChatTheme.mix(wall, config.get(NativeDiyChatTheme.Key.OWN), opacity)),
			contrast(ink, NativeDiyChatTheme.mix(wall, config.get(NativeDiyChatTheme.Key.OTHER), opacity)));
	}

	private static int wallBase(NativeDiyChatTheme.Config config, NativeTheme.Palette palette) {
		return NativeDiyChatTheme.mix(palette.background, config.get(NativeDiyChatTheme.Key.WALL),
			fraction(config, NativeDiyChatTheme.Key.WALL_ALPHA));
	}

	private static int tray(NativeTheme.Palette palette) {
		// The tray is the background nudged toward the text color: 3.5% on a light palette, 7.5%
		// on a dark one.
		return NativeDiyChatTheme.mix(palette.background, palette.text, palette.light ? .035f : .075f);
	}

	/**
	 * Config stores percentages; e.g. 60 becomes 0.6.
	 */
	private static float fraction(NativeDiyChatTheme.Config config, NativeDiyChatTheme.Key key) {
		return config.get(key) / 100f;
	}

	// Downscales to at most 76px on the long side, then applies a horizontal and a vertical box blur.
	private static Bitmap blurred(Bitmap source, float amount) {
		// A 1000x500 source scales by 0.076 to 76x38, and sources already within 76px keep their
		// size. Sizes never drop below 1px.
		float scale = Math.min(1f, 76f / Math.max(source.getWidth(), source.getHeight()));
		int width = Math.max(1, Math.round(source.getWidth() * scale));
		int height = Math.max(1, Math.round(source.getHeight() * scale));
		Bitmap small = Bitmap.createScaledBitmap(source, width, height, true);
		int[] input = new int[width * height], output = new int[input.length];
		small.getPixels(input, 0, width, 0, 0, width, height);
		// The radius grows with amount, from 1 at zero to 8 at full; e.g. 0.5 gives round(4.5) =
		// 5, an 11-pixel window.
		int radius = Math.max(1, Math.round(1f + amount * 7f));
		blurPass(input, output, width, height, radius, false);
		// The vertical pass writes back into the first array, which is why that array becomes the
		// result.
		blurPass(output, input, width, height, radius, true);
		return Bitmap.createBitmap(input, width, height, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Box-averages each pixel over a window along one axis, clamping samples at the edges so
	 * border pixels repeat. Channel sums are divided with integer truncation.
	 */
	private static void blurPass(int[] from, int[] to, int width, int height, int radius, boolean vertical) {
		int window = radius * 2 + 1;
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++) {
				int a = 0, r = 0, g = 0, b = 0;
				for (int offset = -radius; offset <= radius; offset++) {
					int sample_x = vertical ? x : Math.max(0, Math.min(width - 1, x + offset));
					int sample_y = vertical ? Math.max(0, Math.min(height - 1, y + offset)) : y;
					int color = from[sample_y * width + sample_x];
					a += Color.alpha(color);
					r += Color.red(color);
					g += Color.green(color);
					b += Color.blue(color);
				}
				to[y * width + x] = Color.argb(a / window, r / window, g / window, b / window);
			}
	}

	static int alpha(int color, float opacity) {
		// Replaces the alpha byte and keeps the RGB; e.g. 0xff112233 at 0.5 gives round(127.5) =
		// 128, so 0x80112233.
		return color & 0xffffff | Math.round(opacity * 255f) << 24;
	}

	static int dp(Context context, float value) {
		// Converts dp to pixels, rounded; e.g. 14dp at density 2.75 is 38.5, giving 39px.
		return Math.round(context.getResources().getDisplayMetrics().density * value);
	}

	static GradientDrawable shape(Context context, int color, int radius, int stroke) {
		GradientDrawable value = new GradientDrawable();
		value.setColor(color);
		value.setCornerRadius(dp(context, radius));
		// A stroke color of 0 means no outline; otherwise the outline is 1dp.
		if (stroke != 0) value.setStroke(dp(context, 1), stroke);
		return value;
	}

	static RippleDrawable press(Context context, Drawable content, int ink, int radius) {
		// The opaque white mask only limits the ripple to the rounded shape; the ripple itself is
		// the ink at 14% alpha.
		return new RippleDrawable(ColorStateList.valueOf(alpha(ink, .14f)), content,
			shape(context, 0xffffffff, radius, 0));
	}

	static Drawable iconButton(Context context, String icon, int ink, int fill, int radius) {
		NativeDiyThemeIcon theme_icon;
		// Any name not listed, such as "dots" or "mic", draws the MENU icon.
		switch (icon) {
			case "smile": theme_icon = NativeDiyThemeIcon.SMILE; break;
			case "plus": theme_icon = NativeDiyThemeIcon.PLUS; break;
			case "back": theme_icon = NativeDiyThemeIcon.BACK; break;
			default: theme_icon = NativeDiyThemeIcon.MENU; break;
		}
		// The fill is layered under a 22-unit icon, and the pair is wrapped in a ripple with the
		// same radius.
		return press(context, new LayerDrawable(new Drawable[] {
			shape(context, fill, radius, 0),
			theme_icon.drawable(context, ink, 22)
		}), ink, radius);
	}

	static int readable(int color) {
		// Picks whichever of black or white contrasts more; a tie goes to white.
		return contrast(color, 0xff000000) > contrast(color, 0xffffffff)
			? 0xff000000 : 0xffffffff;
	}

	static double contrast(int first, int second) {
		double left = luminance(first), right = luminance(second);
		// Ratio of the lighter to the darker luminance, each offset by 0.05, so it runs from 1 for
		// equal colors to 21 for black against white.
		return (Math.max(left, right) + .05d) / (Math.min(left, right) + .05d);
	}

	private static double luminance(int color) {
		// Weights the linearised channels by their perceived brightness; alpha is ignored.
		return .2126d * linear(Color.red(color)) +
			.7152d * linear(Color.green(color)) +
			.0722d * linear(Color.blue(color));
	}

	private static double linear(int value) {
		double channel = value / 255d;
		// Undoes the sRGB transfer curve: a short linear segment near black, a 2.4 power above it.
		return channel <= .04045d ? channel / 12.92d
			: Math.pow((channel + .055d) / 1.055d, 2.4d);
	}

}
