/*
 * Restyles the marketplace home screen's existing views and adds chat-transcript behaviour to its
 * message scroll view. bind finds the header, the info panel and the composer row by walking up
 * the parents of the avatar and the send button. It then resizes those views, colours the send
 * button, draws the phone and mic icons, and hands off to NativeHomeComposerGlass and
 * HomeProfileRestore. Transcript is the ScrollView those steps expect; it tracks whether the view
 * follows the newest message and whether a finger is down, and it trims old rows. The static entry
 * points bind, bubble, scrollTail, trim and reset return without doing anything unless the
 * ScrollView they get is a Transcript.
 */
package cn.ka587.xingling;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

final class NativeMarketplaceHome {
	private static final int PHONE = 0, MIC = 1, LATEST = 2;

	/**
	 * Relies on the shape of the screen's layout: the avatar's parent is the header row, whose
	 * parent is the info panel, and the send button's parent is the composer row, whose first
	 * child is the phone icon. If the tree differs, the casts throw ClassCastException. The later
	 * FrameLayout.LayoutParams casts also require the info panel and the composer to sit in a
	 * FrameLayout.
	 */
	static void bind(NativeMarketplaceView.Screen s, ImageView mic, TextView send) {
		if (!(s.messageScroll instanceof Transcript)) return;
		// The screen, info panel, composer and palette are kept on the transcript so later calls
		// can reach them; bubble reads t.palette.
		Transcript t = (Transcript) s.messageScroll;
		t.screen = s;
		Context c = s.context;
		NativeFeaturePalette p = new NativeFeaturePalette();
		LinearLayout head = (LinearLayout) s.avatar.getParent();
		LinearLayout info = (LinearLayout) head.getParent();
		LinearLayout input = (LinearLayout) send.getParent();
		ImageView phone = (ImageView) input.getChildAt(0);
		t.info = info;
		t.composer = input;
		t.palette = p;
		t.setPadding(dp(c, 4), dp(c, 4), dp(c, 4), dp(c, 6));
		t.setClipToPadding(true);

		// With zero width and weight 1, the header's second child takes only the width the 48dp
		// avatar leaves over, so the single-line name and price below are cut with an ellipsis
		// instead of widening the row.
		LinearLayout.LayoutParams infoText = (LinearLayout.LayoutParams) head.getChildAt(1).getLayoutParams();
		infoText.width = 0;
		infoText.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		infoText.weight = 1;
		head.getChildAt(1).setLayoutParams(infoText);

		setWrapHeight(s.name);
		setWrapHeight(s.price);
		s.name.setSingleLine(true);
		s.name.setEllipsize(TextUtils.TruncateAt.END);
		s.price.setSingleLine(true);
		s.price.setEllipsize(TextUtils.TruncateAt.END);
		s.intro.setEllipsize(TextUtils.TruncateAt.END);
		s.intro.setMaxLines(2);
		s.avatar.setContentDescription("查看角色卡");
		s.avatar.setTooltipText("查看角色卡");
		size(s.avatar, 48, 48);

		// The minimum height is cleared and the height set to wrap content, so the header is
		// exactly as tall as the avatar or the text, whichever is taller.
		head.setGravity(Gravity.CENTER_VERTICAL);
		ViewGroup.LayoutParams headParams = head.getLayoutParams();
		head.setMinimumHeight(0);
		headParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		head.setLayoutParams(headParams);

		// Icon colours all derive from the palette surface: the accent is made opaque over that
		// surface, and the glass tile colour is built from both.
		int iconStage = p.surface;
		int iconAccent = NativeFeaturePalette.opaque(NativeUi.ACCENT, iconStage);
		int iconSurface = NativeFeaturePalette.glassTile(iconStage, iconAccent);
		styleIcon(phone, PHONE, iconSurface, iconAccent, "拨打语音电话");
		styleIcon(mic, MIC, iconSurface, iconAccent, "按住说话");
		NativeLiquidGlass.touch(phone);

		// The send label starts as black or white, chosen by whether the button colour prefers
		// dark ink, and is passed through visible with a target of 7.0 against that colour. The
		// disabled label is the label mixed 32% toward the button colour.
		int action = NativeFeaturePalette.strongButton(iconAccent, iconStage);
		int textColor = NativeFeaturePalette.visible(
				NativeFeaturePalette.prefersDarkInk(action) ? 0xff000000 : 0xffffffff, action, 7.0);
		int disabled = NativeFeaturePalette.mix(textColor, action, .32);
		// A ColorStateList takes the first state set that matches. The first entry matches views
		// that are not enabled; the empty second set matches every other state.
		send.setTextColor(new ColorStateList(
				new int[][] {new int[] {-android.R.attr.state_enabled}, new int[0]},
				new int[] {disabled, textColor}));
		send.setBackground(NativeFeaturePalette.ripple(c, action, 16,
				NativeFeaturePalette.mix(action, textColor, .26), textColor));
		send.setContentDescription("发送消息");
		send.setGravity(Gravity.CENTER);
		send.setIncludeFontPadding(false);
		send.setPadding(0, 0, 0, 0);
		send.setSingleLine(true);
		// The label shrinks from 16sp to 12sp in 1sp steps so it fits the 58dp by 48dp button set
		// below.
		send.setAutoSizeTextTypeUniformWithConfiguration(12, 16, 1, android.util.TypedValue.COMPLEX_UNIT_SP);
		// The composer is fixed at 58dp. The info panel's bottom margin is then the composer
		// height plus the composer's bottom margin plus 8dp, so the panel stays above the
		// composer. For example, a 10dp composer margin gives 58 + 10 + 8 = 76dp.
		FrameLayout.LayoutParams wrapParams = (FrameLayout.LayoutParams) input.getLayoutParams();
		wrapParams.height = dp(c, 58);
		input.setLayoutParams(wrapParams);
		FrameLayout.LayoutParams infoParams = (FrameLayout.LayoutParams) info.getLayoutParams();
		infoParams.bottomMargin = wrapParams.height + wrapParams.bottomMargin + dp(c, 8);
		info.setLayoutParams(infoParams);

		input.setPadding(dp(c, 5), dp(c, 4), dp(c, 5), dp(c, 4));
		input.setClipChildren(false);
		size(phone, 48, 48);
		size(mic, 48, 48);
		size(send, 58, 48);
		// The text field is 48dp tall, the same height as the phone, mic and send controls beside
		// it.
		s.input.setMinHeight(dp(c, 48));
		s.input.setEllipsize(TextUtils.TruncateAt.END);
		s.input.setPadding(dp(c, 8), 0, dp(c, 6), 0);
		NativeHomeComposerGlass.attach(s, input, p);

		ViewGroup.LayoutParams inputParams = s.input.getLayoutParams();
		inputParams.height = dp(c, 48);
		s.input.setLayoutParams(inputParams);

		TextView welcome = s.intro;
		// The intro view is passed as the welcome text, and the speaker view is used to reserve
		// header space in the transcript.
		HomeProfileRestore.attach(t, info, welcome);
		HomeProfileRestore.reserveHeader(t, s.speaker);
	}

	private static void followTail(Transcript t, View latest) {
		t.following = true;
		t.requestTail();
	}

	private static void setWrapHeight(View v) {
		ViewGroup.LayoutParams p = v.getLayoutParams();
		p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		v.setLayoutParams(p);
	}

	/**
	 * The role is stored as the row's tag. trimOldViews reads that tag to find the newest "user"
	 * row, so rows added without going through here never count as user rows.
	 */
	static void bubble(ScrollView scroll, TextView row, String role) {
		if (!(scroll instanceof Transcript)) return;
		// If bind has not run, the palette is still null and a default palette is used instead.
		NativeFeaturePalette p = ((Transcript) scroll).palette;
		if (p == null) p = new NativeFeaturePalette();
		row.getContext();
		NativeFeaturePalette resolved = p;
		HomeProfileRestore.decorate(row, resolved, "user".equals(role));
		row.setTag(role);
	}

	/**
	 * Both sizes are given in dp and converted to pixels for the current display.
	 */
	private static void size(View v, int width, int height) {
		ViewGroup.LayoutParams p = v.getLayoutParams();
		p.width = dp(v.getContext(), width);
		p.height = dp(v.getContext(), height);
		v.setLayoutParams(p);
	}

	private static void setFooterLayout(Transcript t) {
		FrameLayout root = (FrameLayout) t.getParent();
		View.OnLayoutChangeListener f = (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> t.resizeToFooter();
		root.addOnLayoutChangeListener(f);
		t.info.addOnLayoutChangeListener(f);
		t.composer.addOnLayoutChangeListener(f);
		t.post(t::resizeToFooter);
	}

	/**
	 * These three forwarders leave any ScrollView that is not a Transcript untouched.
	 */
	static void scrollTail(ScrollView scroll) {
		if (scroll instanceof Transcript) ((Transcript) scroll).requestTail();
	}

	static void trim(ScrollView scroll) {
		if (scroll instanceof Transcript) ((Transcript) scroll).trimOldViews();
	}

	static void reset(ScrollView scroll) {
		if (scroll instanceof Transcript) ((Transcript) scroll).reset();
	}

	/**
	 * Holds one child column of message rows. following means the view keeps to the newest row;
	 * finger is true from ACTION_DOWN until ACTION_UP or ACTION_CANCEL.
	 */
	static final class Transcript extends ScrollView {
		NativeMarketplaceView.Screen screen;
		View info, composer, latest;
		NativeFeaturePalette palette;
		/**
		 * A new transcript starts in following mode.
		 */
		boolean following = true;
		private boolean layingOut, finger, dragged, candidate, sawScroll;
		private boolean tailPosted;
		private int pointer = -1;
		private float x, y, density;
		private long down;
		private VelocityTracker velocity;

		private final int slop;
		/**
		 * Clears tailPosted first. It trims and jumps to the bottom only while following, with no
		 * finger down and the view shown, and it refreshes the jump-to-latest control in every
		 * case.
		 */
		private final Runnable tail = () -> {
			tailPosted = false;
			if (following && !finger && isShown()) {
				trimOldViews();
				moveToTail();
			}
			updateControls();
		};

		Transcript(Context c) {
			super(c);
			slop = ViewConfiguration.get(c).getScaledTouchSlop();
			density = c.getResources().getDisplayMetrics().density;
		}

		/**
		 * The viewport is the height minus the vertical padding, never below 0, and the scroll
		 * position is the child's height minus that viewport, also never below 0. Example: a
		 * 1200px child in an 800px view with 4px and 6px padding gives a viewport of 790 and
		 * scrollY 410. A child shorter than the viewport gives scrollY 0.
		 */
		private void moveToTail() {
			android.view.View message = getChildAt(0);
			if (message == null) return;
			int viewport = Math.max(0, getHeight() - getPaddingTop() - getPaddingBottom());
			scrollTo(0, Math.max(0, message.getHeight() - viewport));
		}

		void requestTail() {
		}

		void reset() {
		}

		/**
		 * Drops the oldest rows once more than 30 exist, removing nothing at or after the
		 * newest user row.
		 */
		void trimOldViews() {
			if (!following || finger || !(getChildAt(0) instanceof LinearLayout)) return;
			LinearLayout col = (LinearLayout) getChildAt(0);
			// stale is the number of rows above 30. Example: with 35 rows, stale is 5; if the
			// newest user row is at index 3, min(5, 3) = 3 rows at indices 0 to 2 are removed and
			// that user row becomes the first row.
			int stale = col.getChildCount() - 30;
			if (stale <= 0) return;
			// The scan runs from the end to find the newest row tagged "user". If there is no such
			// row, or it is at index 0, nothing is removed.
			for (int index = col.getChildCount() - 1; index >= 0; index--) {
				if (!"user".equals(col.getChildAt(index).getTag())) continue;
				int remove = Math.min(stale, index);
				if (remove > 0) col.removeViews(0, remove);
				return;
			}
		}

		/**
		 * The latest control is shown only when the view is not following and can still scroll
		 * downward; visibility is changed only when it differs, which avoids extra layout passes.
		 */
		private void updateControls() {
			if (latest == null) return;
			boolean show = !following && canScrollVertically(1);
			int state = show ? VISIBLE : GONE;
			if (latest.getVisibility() != state) latest.setVisibility(state);
		}

		@Override
		protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
			super.onScrollChanged(left, top, oldLeft, oldTop);
			// sawScroll records whether the content actually moved while a finger was down.
			if (top != oldTop && finger) sawScroll = true;
			if (layingOut || top == oldTop) return;
			// Once a scroll without a finger reaches the bottom, following turns back on.
			if (!finger && !following && !canScrollVertically(1)) {
				following = true;
			}
			requestTail();
		}

		@Override
		public void scrollTo(int x, int y) {
			super.scrollTo(x, y);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			super.onLayout(changed, l, t, r, b);
		}

		/**
		 * HomeProfileRestore.viewport sees the height spec before the ScrollView measures its
		 * child.
		 */
		@Override
		protected void onMeasure(int width, int height) {
			HomeProfileRestore.viewport(this, height);
			super.onMeasure(width, height);
		}

		void resizeToFooter() {
		}

		/**
		 * finger is set before super handles ACTION_DOWN, so onTouchEvent and onScrollChanged see
		 * it during that event. Gesture state is cleared only after super has handled the UP or
		 * CANCEL.
		 */
		@Override
		public boolean dispatchTouchEvent(MotionEvent event) {
			int action = event.getActionMasked();
			if (action == MotionEvent.ACTION_DOWN) finger = true;
			boolean handled = super.dispatchTouchEvent(event);
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) endGesture();
			return handled;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// A DOWN that did not pass through dispatchTouchEvent, so finger is still false, is
			// refused.
			if (event.getActionMasked() == MotionEvent.ACTION_DOWN && !finger) return false;
			return super.onTouchEvent(event);
		}

		private boolean fastUp(MotionEvent event) {
			if (!candidate || velocity == null || screen == null || screen.gridMode
					|| !screen.visible) return false;
			WindowInsets insets = getRootWindowInsets();
			if (insets != null && insets.isVisible(WindowInsets.Type.ime())) return false;
			int index = event.findPointerIndex(pointer);
			if (index < 0) return false;
			long elapsed = event.getEventTime() - down;
			if (elapsed < 24 || elapsed > 330) return false;
			float swipe = y - event.getY(index);
			float swipeX = Math.abs(event.getX(index) - x);
			if (swipe < Math.min(64 * density, Math.max(32 * density, getHeight() * .25f))
					|| swipe < swipeX * 1.35f
					|| swipe * 1000f / elapsed < 740 * density) return false;
			velocity.computeCurrentVelocity(1000);
			return velocity.getYVelocity(pointer) < -610 * density;
		}

		/**
		 * The VelocityTracker is recycled and set to null, because a recycled tracker must not be
		 * used again.
		 */
		private void endGesture() {
			sawScroll = dragged = candidate = finger = false;
			pointer = -1;
			if (velocity != null) {
				velocity.recycle();
				velocity = null;
			}
		}

		@Override
		public boolean performAccessibilityAction(int action, Bundle arguments) {
			return super.performAccessibilityAction(action, arguments);
		}

		/**
		 * Gesture state and any queued tail runnable are dropped before detaching, so the runnable
		 * does not run on a detached view.
		 */
		@Override
		protected void onDetachedFromWindow() {
			endGesture();
			removeCallbacks(tail);
			tailPosted = false;
			super.onDetachedFromWindow();
		}
	}

	/**
	 * Opens a card only while the screen is visible, not in grid mode, and the avatar is shown and
	 * its window has focus.
	 */
	static void openCard(NativeMarketplaceView.Screen screen, JSONObject card) {
		if (!screen.visible || screen.gridMode || !screen.avatar.isShown()
				|| !screen.avatar.hasWindowFocus()) return;
		// The last callback checks visibility, grid mode and the avatar again at the time it runs,
		// before opening the feed.
		NativeCreatorCommunity.openHomeCard(screen.context, screen.api, card, screen.avatar,
				screen::install, screen::homeSuspend, () -> {
					if (screen.visible && !screen.gridMode && screen.avatar.isShown()) screen.feed.open();
				});
	}

	/**
	 * Strokes one path drawn on a 24 by 24 grid. kind picks the path: PHONE is one closed outline,
	 * LATEST is a V of two strokes above a horizontal stroke, and any other kind is a curve, two
	 * strokes and a rounded rectangle.
	 */
	private static final class Icon extends Drawable {
		private final int kind;
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Path path = new Path();

		Icon(int kind, int color) {
			this.kind = kind;
			paint.setColor(color);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(1.95f);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeCap(Paint.Cap.ROUND);

			if (kind == PHONE) {
				path.moveTo(8.7f, 4.2f);
				path.lineTo(6.9f, 2.8f);
				path.quadTo(5.8f, 2f, 4.1f, 4.1f);
				path.cubicTo(.5f, 9.4f, 14.4f, 23.5f, 19.7f, 19.9f);
				path.quadTo(22f, 18.2f, 21f, 17.1f);
				path.lineTo(19.4f, 15.2f);
				path.quadTo(18.5f, 14.2f, 17.2f, 15f);
				path.lineTo(15.7f, 16.2f);
				path.quadTo(10.6f, 13.7f, 7.8f, 8.4f);
				path.lineTo(9f, 6.8f);
				path.quadTo(10f, 5.3f, 8.7f, 4.2f);
				path.close();
			} else if (kind == LATEST) {
				path.moveTo(6f, 10f);
				path.lineTo(12f, 16f);
				path.lineTo(18f, 10f);
				path.moveTo(6f, 20f);
				path.lineTo(18f, 20f);
			} else {
				path.moveTo(5.2f, 11.2f);
				path.cubicTo(5.2f, 20.1f, 18.8f, 20.1f, 18.8f, 11.2f);
				path.moveTo(12f, 18f);
				path.lineTo(12f, 21.5f);
				path.moveTo(9f, 21.5f);
				path.lineTo(15f, 21.5f);
				path.addRoundRect(8.7f, 2.5f, 15.3f, 14.6f, 3.3f, 3.3f, Path.Direction.CW);
			}
		}

		@Override
		public void draw(Canvas canvas) {
			Rect b = getBounds();
			float size = Math.min(b.width(), b.height());
			int save = canvas.save();
			// The icon is scaled to the shorter side of its bounds and centred. Example: 48 by 40
			// bounds give size 40 and unit 40/24 ≈ 1.67, shifted 4px right. The 1.95 stroke width
			// is scaled by the same unit.
			canvas.translate(b.exactCenterX() - size / 2f, b.exactCenterY() - size / 2f);
			float unit = size / 24f;
			canvas.scale(unit, unit);
			canvas.drawPath(path, paint);
			canvas.restoreToCount(save);
		}

		@Override
		public int getIntrinsicWidth() {
			return 24;
		}

		@Override
		public int getIntrinsicHeight() {
			return 24;
		}

		@Override
		public void setAlpha(int alpha) {
			paint.setAlpha(alpha);
			invalidateSelf();
		}

		@Override
		public void setColorFilter(ColorFilter colorFilter) {
			// Colour filters are ignored for MIC icons, but the drawable is redrawn for every
			// kind.
			if (kind != MIC) paint.setColorFilter(colorFilter);
			invalidateSelf();
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}
	}

	/**
	 * Builds the icon's ink colour and the glass ripple background, then sets the icon as the
	 * image with 13dp padding on each side.
	 */
	private static void styleIcon(ImageView view, int kind, int surface, int accent, String description) {
		Context c = view.getContext();
		int deep = NativeLiquidGlass.deep(surface, accent);
		int light = NativeLiquidGlass.highlight(surface);
		// base is whichever of the deep and highlight glass tones has the lower contrast with the
		// surface's preferred ink (black or white). The ink is then NativeFeaturePalette.visible
		// applied to the accent against that base with a target of 5.5.
		int base = NativeFeaturePalette.prefersDarkInk(surface)
				? (NativeFeaturePalette.contrast(0xff000000, deep) < NativeFeaturePalette.contrast(0xff000000, light) ? deep : light)
				: (NativeFeaturePalette.contrast(0xffffffff, deep) < NativeFeaturePalette.contrast(0xffffffff, light) ? deep : light);
		int ink = NativeFeaturePalette.visible(accent, base, 5.5);
		// Any existing filter and tint are cleared so the Icon's own paint colour is what gets
		// drawn.
		view.clearColorFilter();
		view.setImageTintList(null);
		view.setImageDrawable(new Icon(kind, ink));
		view.setScaleType(ImageView.ScaleType.FIT_CENTER);
		view.setBackground(NativeLiquidGlass.ripple(c, surface, accent, 15));
		view.setPadding(dp(c, 13), dp(c, 13), dp(c, 13), dp(c, 13));
		view.setContentDescription(description);
	}

	private static ImageButton button(Context c, NativeFeaturePalette p, int kind, String description, View.OnClickListener action) {
		ImageButton button = new ImageButton(c);
		button.setContentDescription(description);
		button.setTooltipText(description);
		button.setOnClickListener(action);
		button.setFocusable(true);
		int tile = NativeFeaturePalette.glassTile(p.surface, p.accent);
		int ink = NativeFeaturePalette.visible(p.accent, tile, 5.5);
		button.setBackground(new InsetDrawable(NativeFeaturePalette.ripple(c, tile, 18, p.line, ink), dp(c, 6)));
		button.setPadding(dp(c, 13), dp(c, 13), dp(c, 13), dp(c, 13));
		button.setImageDrawable(new Icon(kind, ink));
		button.setScaleType(ImageView.ScaleType.FIT_CENTER);
		return button;
	}

	private static int dp(Context c, int value) {
		return NativeFeaturePalette.dp(c, value);
	}
}
