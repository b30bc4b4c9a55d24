/*
 * Builds the dialog panels for one connected computer: a device sheet with a status card and
 * action buttons, and an editor that limits which personas may use the computer. Palette derives
 * every colour from the NativePhonePages theme and pushes each one toward black or white until it
 * meets a contrast ratio. Panel is a full-window dialog that animates its card out of an anchor
 * view and back, and runs a queued action only after it has fully closed. The content must be
 * added with content() before display() shows the panel. PersonaAccess.load() returns early unless
 * the panel is showing, so it has to be called after display(); it fills a list drawn with
 * PersonRow, Avatar, Glyph and ModeStrip, then hands the chosen scope to a ScopeSave.
 */
package cn.ka587.xingling;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeComputerBridgePanels {
	private NativeComputerBridgePanels() {
	}

	static int dp(Context context, int value) {
		return NativePhonePages.dp(context, value);
	}

	/**
	 * True unless the system animator duration scale is zero; every animated path checks it and
	 * falls back to static drawing.
	 */
	private static boolean motion() {
		return ValueAnimator.areAnimatorsEnabled();
	}

	/**
	 * Keeps the RGB bits and replaces the alpha byte, so alpha(0xff112233, 32) gives 0x20112233;
	 * value is expected to be 0–255.
	 */
	private static int alpha(int color, int value) {
		return color & 0x00ffffff | value << 24;
	}

	private static int mix(int from, int to, float amount) {
		return NativePhonePages.Glass.mix(from, to, amount);
	}

	/**
	 * Passes the foreground's alpha as a 0–1 mix amount from the background, e.g. alpha 255 gives
	 * amount 1.0 and alpha 0 gives 0.
	 */
	private static int opaque(int foreground, int background) {
		return mix(background, foreground, Color.alpha(foreground) / 255f);
	}

	/**
	 * WCAG contrast ratio from relative luminance, ranging from 1 (same luminance) to 21; black
	 * against white gives (1 + .05) / (0 + .05) = 21.
	 */
	private static double contrast(int first, int second) {
		double firstLuminance = Color.luminance(first);
		double secondLuminance = Color.luminance(second);
		return (Math.max(firstLuminance, secondLuminance) + .05d)
				/ (Math.min(firstLuminance, secondLuminance) + .05d);
	}

	/**
	 * Worst-case ratio against all backgrounds; with no backgrounds it stays Double.MAX_VALUE.
	 */
	private static double minimumContrast(int color, int... backgrounds) {
		double value = Double.MAX_VALUE;
		for (int background : backgrounds) {
			value = Math.min(value, contrast(color, background));
		}
		return value;
	}

	/**
	 * Composites the preferred colour over the first background, picks whichever of white or black
	 * has the better worst-case contrast, and moves 22% toward it per step for at most 18 steps
	 * until the target is met. If it still falls short it returns that pure white or black. A
	 * colour that already passes is returned after compositing only. At least one background is
	 * required, because backgrounds[0] is read first.
	 */
	private static int readable(int preferred, double target, int... backgrounds) {
		int white = 0xffffffff;
		int black = 0xff000000;
		int color = opaque(preferred, backgrounds[0]);
		int opposite = minimumContrast(white, backgrounds) >= minimumContrast(black, backgrounds) ? white : black;
		for (int step = 0; step < 18 && minimumContrast(color, backgrounds) < target; step++) {
			color = mix(color, opposite, .22f);
		}
		return minimumContrast(color, backgrounds) >= target ? color : opposite;
	}

	/**
	 * Size is passed to setTextSize(float), so it is in sp.
	 */
	static TextView label(Context context, String value, int size, int color, boolean bold) {
		TextView label = new TextView(context);
		label.setText(value);
		label.setTextSize(size);
		label.setTextColor(color);
		if (bold) {
			label.setTypeface(null, Typeface.BOLD);
		}
		return label;
	}

	private static LinearLayout column(Context context) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		return layout;
	}

	/**
	 * Full width, wrapped height, top margin given in dp.
	 */
	private static LinearLayout.LayoutParams vertical(Context context, int top) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.topMargin = dp(context, top);
		return params;
	}

	static Button button(Context context, Palette colors, String value, boolean filled) {
		return button(context, colors, value, filled, colors.accent);
	}

	/**
	 * The state list is checked top-down, so a disabled button shows the plain field look even
	 * when focused, and only an enabled focused button gets the accent (or onAccent) outline.
	 * Removing the state-list animator drops the theme's press elevation, and the 48dp minimum
	 * keeps the touch target size. Disabled text comes from stateInk as muted.
	 */
	private static Button button(Context context, Palette colors, String value, boolean filled, int text) {
		Button button = new Button(context);
		button.setText(value);
		button.setTextSize(14);
		button.setAllCaps(false);
		button.setMinWidth(dp(context, 48));
		button.setMinHeight(dp(context, 48));
		button.setMinimumHeight(dp(context, 48));
		button.setStateListAnimator(null);
		button.setTypeface(null, Typeface.BOLD);
		button.setLetterSpacing(0);
		button.setPaddingRelative(dp(context, 10), dp(context, 8), dp(context, 10), dp(context, 8));
		button.setTextColor(colors.stateInk(filled ? colors.onAccent : text));
		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[] { -android.R.attr.state_enabled },
				colors.shape(context, colors.field, 14, colors.edge));
		drawable.addState(new int[] { android.R.attr.state_focused },
				colors.shape(context, filled ? colors.accentFill : colors.field, 14,
						filled ? colors.onAccent : colors.accent));
		drawable.addState(new int[0], colors.shape(context, filled ? colors.accentFill : colors.field, 14,
				filled ? 0 : colors.edge));
		button.setBackground(colors.ripple(context, drawable, 14));
		button.setDefaultFocusHighlightEnabled(true);
		return button;
	}

	/**
	 * Fills a panel with a scrollable device card and its action rows, and puts a close button in
	 * the footer. This calls panel.content(), so it must run once per panel and before display().
	 * Each action runs only after the panel has finished closing. A null task hides the task row;
	 * a null edit, pause or remove action simply closes the panel.
	 */
	static void device(Panel panel, String name, String status, String detail, boolean connected,
			Runnable task, Runnable edit, Runnable pause, Runnable remove) {
		Context context = panel.c;
		Palette colors = panel.colors;
		ScrollView scroll = new ScrollView(context);
		scroll.setFillViewport(false);
		scroll.setClipToPadding(false);
		LinearLayout list = column(context);
		list.setPadding(0, dp(context, 1), 0, dp(context, 1));
		scroll.addView(list, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Only the exact status "在线" makes the card run its border beam.
		LightCard card = new LightCard(context, colors, "在线".equals(status));
		LinearLayout content = new LinearLayout(context);
		content.setGravity(Gravity.CENTER_VERTICAL);
		content.setPadding(dp(context, 12), dp(context, 11), dp(context, 12), dp(context, 11));
		ImageView icon = new ImageView(context);
		icon.setImageDrawable(new Glyph("computer", colors.accent));
		icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		icon.setBackground(colors.shape(context, colors.selected, 12, colors.edge));
		icon.setPadding(dp(context, 8), dp(context, 8), dp(context, 8), dp(context, 8));
		icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		content.addView(icon, new LinearLayout.LayoutParams(dp(context, 42), dp(context, 42)));
		LinearLayout text = column(context);
		LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		textParams.setMarginStart(dp(context, 11));
		content.addView(text, textParams);
		// An empty or null name shows a placeholder title.
		TextView title = label(context, TextUtils.isEmpty(name) ? "未命名电脑" : name, 16, colors.ink,
				true);
		title.setMaxLines(2);
		title.setEllipsize(TextUtils.TruncateAt.END);
		text.addView(title, vertical(context, 0));
		TextView statusView = label(context, status, 13, colors.ink, true);
		GradientDrawable dot = new GradientDrawable();
		dot.setShape(GradientDrawable.OVAL);
		dot.setColor(colors.status(status));
		// Bounds are set by hand because setCompoundDrawablesRelative uses the drawable's existing
		// bounds, and a bare GradientDrawable has no intrinsic size.
		dot.setBounds(0, 0, dp(context, 8), dp(context, 8));
		statusView.setCompoundDrawablesRelative(dot, null, null, null);
		statusView.setCompoundDrawablePadding(dp(context, 6));
		text.addView(statusView, vertical(context, 2));
		if (!TextUtils.isEmpty(detail)) {
			text.addView(label(context, detail, 12, colors.muted, false), vertical(context, 1));
		}
		card.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		list.addView(card, vertical(context, 1));
		// updateBeam requires part of the card to be on screen, so scrolling re-checks whether the
		// beam should run.
		scroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> card.updateBeam());
		// The first action row gets 12dp of spacing below the card; when the task row is absent,
		// the edit row takes over that spacing.
		if (task != null)
			deviceAction(panel, list, "提出电脑任务", "task", colors.ink, task, 12);
		deviceAction(panel, list, "修改备注", "edit", colors.ink, edit, task == null ? 12 : 6);
		deviceAction(panel, list, connected ? "暂停连接" : "恢复连接", connected ? "pause" : "play",
				colors.ink, pause, 6);
		deviceAction(panel, list, "移除设备", "remove", colors.danger, remove, 6);
		panel.content(scroll);
		Button close = button(context, colors, "关闭", false);
		panel.footer.addView(close, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		close.setOnClickListener(view -> panel.dismiss());
	}

	/**
	 * A full-width button with a leading icon and a trailing chevron, both tinted. A tap while the
	 * panel is closing is ignored; otherwise the action is queued with afterDismiss, so it runs on
	 * the main looper after the closing animation and dismissal.
	 */
	private static void deviceAction(Panel panel, LinearLayout list, String text, String icon,
			int color, Runnable action, int topDp) {
		Context context = panel.c;
		Button button = button(context, panel.colors, text, false, color);
		button.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
		button.setTextSize(14);
		button.setTypeface(null, Typeface.NORMAL);
		button.setPaddingRelative(dp(context, 12), dp(context, 8), dp(context, 12), dp(context, 8));
		Drawable leading = new Glyph(icon, color);
		leading.setBounds(0, 0, dp(context, 19), dp(context, 19));
		Drawable trailing = new Glyph("next", panel.colors.muted);
		// Lets Glyph flip the chevron when the layout direction is right-to-left.
		trailing.setAutoMirrored(true);
		trailing.setBounds(0, 0, dp(context, 15), dp(context, 15));
		button.setCompoundDrawablesRelative(leading, null, trailing, null);
		button.setCompoundDrawablePadding(dp(context, 11));
		button.setOnClickListener(view -> {
			if (panel.acceptsInput())
				panel.afterDismiss(action);
		});
		list.addView(button, vertical(context, topDp));
	}

	/**
	 * Colours are computed once, when the palette is constructed, from the current
	 * NativePhonePages theme; a palette built earlier does not follow later theme changes.
	 */
	static final class Palette {
		static final int SPOT_ALPHA = 18;
		final int background;
		final int highlight;
		final int field;
		final int selected;
		final int ink;
		final int muted;
		final int accent;
		final int accentFill;
		final int onAccent;
		final int danger;
		final int edge;
		final int shine;

		/**
		 * The ink polarity is chosen by whichever of black or white contrasts more with the
		 * surface, and opposite is set to the other one. The raised, input and chosen layers each
		 * step slightly further toward the accent tint.
		 */
		Palette() {
			int base = NativePhonePages.background();
			boolean light = NativePhonePages.light();
			int opposite = 0xff000000;
			int page = opaque(base, light ? 0xffffffff : 0xff000000);
			int surface = mix(opaque(NativePhonePages.panel(), page), page, .22f);
			boolean darkInk = contrast(0xff000000, surface) >= contrast(0xffffffff, surface);
			int inkBase = darkInk ? 0xff000000 : 0xffffffff;
			if (darkInk) {
				opposite = 0xffffffff;
			}
			int tint = opaque(NativePhonePages.accent(), surface);
			float lift = darkInk ? .24f : .06f;
			int raised = mix(mix(surface, 0xffffffff, lift), tint, .04f);
			int input = mix(raised, tint, .05f);
			int chosen = mix(raised, tint, .13f);
			// The fifth layer is the field mixed 0.07058824 (18/255, the same as SPOT_ALPHA)
			// toward white, and it is checked for legibility like the others.
			int[] layers = { surface, raised, input, chosen, mix(input, 0xffffffff, .07058824f) };
			// Flatten every layer toward the far end when the base ink cannot stay legible on them.
			if (minimumContrast(inkBase, layers) < 5.2) {
				surface = mix(surface, opposite, .28f);
				raised = surface;
				input = raised;
				chosen = input;
			}
			background = surface;
			highlight = raised;
			field = input;
			selected = chosen;
			// Rebuilt after the possible flattening, so every text colour below is checked against
			// the final layers.
			int[] backgrounds = { background, highlight, field, selected, mix(field, 0xffffffff, .07058824f) };
			// Body ink must reach 7:1, the WCAG enhanced level; muted, accent and danger need 4.7.
			ink = readable(NativePhonePages.textColor(), 7.0, backgrounds);
			// Muted starts as ink pulled 36% toward the field, so it reads as a lighter version of
			// the same ink.
			muted = readable(mix(ink, field, .36f), 4.7, backgrounds);
			accent = readable(tint, 4.7, backgrounds);
			// The fill is the raw tint; only the text placed on it (onAccent) is contrast-checked,
			// and only against that fill.
			accentFill = tint;
			onAccent = readable(ink, 4.7, accentFill);
			danger = readable(darkInk ? -5820862 : -24918, 4.7, backgrounds);
			// Outlines are the ink at a low alpha (34 or 44 of 255), so they follow the ink's
			// polarity.
			edge = alpha(ink, darkInk ? 34 : 44);
			shine = alpha(mix(accent, 0xffffffff, darkInk ? .28f : .54f), darkInk ? 146 : 180);
		}

		/**
		 * Each of the three known status strings maps to its own dot colour, checked for at least
		 * 3.2:1 against the field. A paused device uses muted, and any other status, null
		 * included, gets a fourth colour.
		 */
		int status(String status) {
			if ("在线".equals(status)) {
				return readable(-14371495, 3.2, field);
			}
			if ("断线".equals(status)) {
				return readable(-1091225, 3.2, field);
			}
			if ("已暂停".equals(status)) {
				return muted;
			}
			return readable(-2778311, 3.2, field);
		}

		/**
		 * A stroke of 0 means no outline; the outline is at least one pixel wide even at low
		 * density.
		 */
		GradientDrawable shape(Context context, int fill, int radius, int stroke) {
			GradientDrawable drawable = new GradientDrawable();
			drawable.setColor(fill);
			drawable.setCornerRadius(dp(context, radius));
			if (stroke != 0) {
				drawable.setStroke(Math.max(1, dp(context, 1)), stroke);
			}
			return drawable;
		}

		/**
		 * The ripple is the accent at alpha 32, and the opaque white mask clips it to the same
		 * rounded corners as the content.
		 */
		RippleDrawable ripple(Context context, Drawable content, int radius) {
			return new RippleDrawable(ColorStateList.valueOf(alpha(accent, 32)), content,
					shape(context, 0xffffffff, radius, 0));
		}

		/**
		 * Disabled views get muted text; every other state gets the given colour. The disabled row
		 * is listed first so it wins the match.
		 */
		ColorStateList stateInk(int color) {
			return new ColorStateList(new int[][] { { -android.R.attr.state_enabled }, new int[0] },
					new int[] { muted, color });
		}
	}

	/**
	 * The dialog window covers the whole screen; frame holds a full-size scrim behind the centred
	 * root card. closing becomes true once dismissal starts and stays true, which blocks input,
	 * confirms and queued actions from then on. onExit is the action run after the panel closes.
	 * submitting blocks cancelling while a save is in flight.
	 */
	static final class Panel extends Dialog {
		private AlertDialog child;
		private boolean closing;
		private Runnable onExit;
		private boolean submitting;
		final Palette colors = new Palette();
		final Activity host;
		final View anchor;
		final Context c;
		private final boolean restoreFocus;
		final int width;
		final int height;
		final LinearLayout root;
		final LinearLayout footer;
		final FrameLayout frame;

		/**
		 * Sizes come from the usable window area: on Android R and later this is the window bounds
		 * minus system bars and the display cutout, otherwise the raw display metrics. Width is
		 * min(464dp, area − 28dp) and height min(576dp, area − 24dp), each at least 1px, so a
		 * 360dp-wide area gives a 332dp-wide card.
		 */
		Panel(Activity host, View anchor, String title, String subtitle) {
			super(NativePhonePages.themed(host));
			this.host = host;
			this.anchor = anchor;
			c = getContext();
			restoreFocus = anchor != null && anchor.hasFocus();
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setOwnerActivity(host);
			setCancelable(true);
			setCanceledOnTouchOutside(true);
			Rect area = new Rect(0, 0, c.getResources().getDisplayMetrics().widthPixels,
					c.getResources().getDisplayMetrics().heightPixels);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				WindowMetrics metrics = host.getWindowManager().getCurrentWindowMetrics();
				area = new Rect(metrics.getBounds());
				Insets insets = metrics.getWindowInsets().getInsetsIgnoringVisibility(
						WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
				area.inset(insets.left, insets.top, insets.right, insets.bottom);
			}
			width = Math.max(1, Math.min(dp(c, 464), area.width() - dp(c, 28)));
			height = Math.max(1, Math.min(dp(c, 576), area.height() - dp(c, 24)));
			// Caps the card at the panel height. An UNSPECIFIED height becomes AT_MOST height,
			// AT_MOST keeps its mode with the smaller size, and EXACTLY stays exact but capped, so
			// long content scrolls inside the weighted content area instead of growing the card.
			root = new LinearLayout(c) {
				@Override
				protected void onMeasure(int widthSpec, int heightSpec) {
					// Never grow taller than the panel's maximum height.
					super.onMeasure(widthSpec, View.MeasureSpec.makeMeasureSpec(
							Math.min(Panel.this.height,
									View.MeasureSpec.getMode(heightSpec) == View.MeasureSpec.UNSPECIFIED
											? Panel.this.height
											: View.MeasureSpec.getSize(heightSpec)),
							View.MeasureSpec.getMode(heightSpec) != View.MeasureSpec.EXACTLY
									? View.MeasureSpec.AT_MOST
									: View.MeasureSpec.EXACTLY));
				}
			};
			root.setOrientation(LinearLayout.VERTICAL);
			root.setClipChildren(false);
			root.setPadding(dp(c, 16), dp(c, 16), dp(c, 16), dp(c, 12));
			// Diagonal gradient from the raised colour at top-left to the surface at bottom-right,
			// with an edge stroke.
			GradientDrawable backdrop = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
					new int[] { colors.highlight, colors.background });
			backdrop.setCornerRadius(dp(c, 24));
			backdrop.setStroke(Math.max(1, dp(c, 1)), colors.edge);
			root.setBackground(backdrop);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				root.setAccessibilityPaneTitle(title);
			}
			TextView heading = label(c, title, 18, colors.ink, true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				heading.setAccessibilityHeading(true);
			}
			root.addView(heading, vertical(c, 0));
			if (!TextUtils.isEmpty(subtitle)) {
				TextView caption = label(c, subtitle, 13, colors.muted, false);
				caption.setMaxLines(2);
				caption.setEllipsize(TextUtils.TruncateAt.END);
				root.addView(caption, vertical(c, 4));
			}
			footer = new LinearLayout(c);
			footer.setGravity(Gravity.END);
			frame = new FrameLayout(c);
			frame.setClipChildren(false);
			// The scrim sits behind the card and receives taps outside it. It cancels the panel
			// unless a save is running or closing has begun; cancel() ends in the overridden
			// dismiss(), so the exit animation still plays.
			View scrim = new View(c);
			scrim.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
			scrim.setOnClickListener(view -> {
				if (!submitting && acceptsInput())
					cancel();
			});
			scrim.setFocusable(false);
			frame.addView(scrim, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			setContentView(frame);
		}

		/**
		 * The view gets all remaining height (weight 1), and the footer is appended below it.
		 * Because the footer can have only one parent, a second call would throw, so this is
		 * called once per panel.
		 */
		void content(View view) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
			params.topMargin = dp(c, 12);
			root.addView(view, params);
			root.addView(footer, vertical(c, 10));
		}

		/**
		 * Footer buttons share the width equally; every button after the first gets an 8dp start
		 * gap.
		 */
		Button footerButton(String text, boolean filled) {
			Button button = button(c, colors, text, filled);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
					ViewGroup.LayoutParams.WRAP_CONTENT, 1);
			if (footer.getChildCount() > 0) {
				params.setMarginStart(dp(c, 8));
			}
			footer.addView(button, params);
			return button;
		}

		/**
		 * Window animations are turned off because the card animates itself; the window background
		 * is transparent and dimmed to 42%. The card is added here, so display() can run only
		 * once. With motion on, the card starts invisible, and on the first pre-draw, once it has
		 * a size, it is placed over the anchor and animated for 250ms to its resting place. The
		 * window layout is set to match parent after show() so the frame spans the screen and
		 * centres the card.
		 */
		void display(boolean fill) {
			Window window = getWindow();
			if (window != null) {
				window.setBackgroundDrawableResource(android.R.color.transparent);
				window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				window.setDimAmount(.42f);
				window.setWindowAnimations(0);
				window.setGravity(Gravity.CENTER);
			}
			frame.addView(root, new FrameLayout.LayoutParams(width,
					fill ? height : ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
			// Consumes every touch on the card so taps inside it never reach the scrim underneath.
			root.setOnTouchListener((view, event) -> true);
			if (motion()) {
				root.setAlpha(0);
				root.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						// A one-shot listener; returning true lets the frame draw whether or not
						// the animation starts.
						root.getViewTreeObserver().removeOnPreDrawListener(this);
						if (!isShowing() || closing)
							return true;
						// Animations may have been switched off between display() and the first
						// draw, so the card is simply made visible.
						if (!motion()) {
							root.setAlpha(1);
							return true;
						}
						float[] from = source();
						root.setTranslationX(from[0]);
						root.setTranslationY(from[1]);
						root.setScaleX(from[2]);
						root.setScaleY(from[3]);
						root.animate().alpha(1).translationX(0).translationY(0).scaleX(1).scaleY(1)
								.setDuration(250).setInterpolator(new DecelerateInterpolator(1.65f)).start();
						return true;
					}
				});
			}
			show();
			if (window != null) {
				window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			}
		}

		// Translation and scale that make the panel appear to grow out of its anchor.
		private float[] source() {
			Rect shown = new Rect();
			// The anchor is used only if the card has been measured and at least half of the
			// anchor is visible in each direction. The result is {dx, dy, scaleX, scaleY}: the
			// screen offset from the card's centre to the anchor's centre, and the size ratio
			// clamped to .3–.88 horizontally and .19–.78 vertically. For example, a 100px anchor
			// under a 400px card gives .25, which is clamped to .3.
			if (anchor != null && anchor.isShown() && anchor.isAttachedToWindow() && root.getWidth() > 0
					&& root.getHeight() > 0 && anchor.getLocalVisibleRect(shown)
					&& shown.width() >= anchor.getWidth() / 2 && shown.height() >= anchor.getHeight() / 2) {
				int[] anchorLocation = new int[2];
				int[] frameLocation = new int[2];
				anchor.getLocationOnScreen(anchorLocation);
				frame.getLocationOnScreen(frameLocation);
				return new float[] {
						anchorLocation[0] + anchor.getWidth() / 2f
								- (frameLocation[0] + root.getLeft() + root.getWidth() / 2f),
						anchorLocation[1] + anchor.getHeight() / 2f
								- (frameLocation[1] + root.getTop() + root.getHeight() / 2f),
						Math.max(.3f, Math.min(.88f, (float) anchor.getWidth() / root.getWidth())),
						Math.max(.19f, Math.min(.78f, (float) anchor.getHeight() / root.getHeight())) };
			}
			// Fallback when there is no usable anchor: a small drop of 8dp with a 97.5% scale.
			return new float[] { 0, dp(c, 8), .975f, .975f };
		}

		/**
		 * While submitting, the back key and outside taps cannot cancel; the scrim checks the same
		 * flag.
		 */
		void setSubmitting(boolean submitting) {
			this.submitting = submitting;
			setCanceledOnTouchOutside(!submitting);
			setCancelable(!submitting);
		}

		/**
		 * Shows at most one confirmation at a time and none once closing has begun. child is
		 * cleared when that dialog goes away, and finish() dismisses it if the panel closes first.
		 * onConfirm runs from the positive button.
		 */
		void confirm(String title, String message, String action, Runnable onConfirm) {
			if (closing || child != null)
				return;
			child = NativePhonePages.confirm(c).setTitle(title).setMessage(message).setNegativeButton("取消", null)
					.setPositiveButton(action, (dialog, which) -> onConfirm.run()).create();
			child.setOwnerActivity(host);
			child.setOnDismissListener(dialog -> child = null);
			child.show();
		}

		/**
		 * Asynchronous callbacks check this and drop their result once the panel is hidden or
		 * closing.
		 */
		boolean acceptsInput() {
			return isShowing() && !closing;
		}

		/**
		 * The first close request wins: after closing begins, a later action is not stored.
		 */
		void afterDismiss(Runnable onExit) {
			if (!closing) {
				this.onExit = onExit;
				dismiss();
			}
		}

		/**
		 * Closes without animation and discards any queued action.
		 */
		void closeNow() {
			onExit = null;
			closing = true;
			finish();
		}

		/**
		 * Cancels the card animation and any confirmation, takes the queued action, and dismisses
		 * the dialog. Focus goes back to the anchor only if the anchor held focus when the panel
		 * was built. The action is posted to the main looper rather than run inline, so it runs
		 * after the dismissal returns, and it is skipped if the host activity is finishing or
		 * destroyed.
		 */
		private void finish() {
			root.animate().cancel();
			if (child != null) {
				child.dismiss();
				child = null;
			}
			Runnable onExit = this.onExit;
			this.onExit = null;
			super.dismiss();
			if (restoreFocus && anchor.isShown() && anchor.isAttachedToWindow()) {
				anchor.requestFocus();
			}
			if (onExit != null && !host.isFinishing() && !host.isDestroyed()) {
				new Handler(Looper.getMainLooper()).post(onExit);
			}
		}

		/**
		 * Every dismissal, including cancel(), funnels through here. The first call sets closing,
		 * so repeated calls during the 160ms exit animation are ignored. The card shrinks back
		 * toward its source only when motion is on, it is laid out, it has window focus and the
		 * host is not finishing; otherwise finish() runs at once.
		 */
		@Override
		public void dismiss() {
			if (closing)
				return;
			closing = true;
			root.animate().cancel();
			if (motion() && root.isLaidOut() && root.hasWindowFocus() && !host.isFinishing()) {
				float[] target = source();
				root.animate().alpha(0).translationX(target[0]).translationY(target[1]).scaleX(target[2])
						.scaleY(target[3]).setDuration(160).setInterpolator(new DecelerateInterpolator())
						.withEndAction(this::finish).start();
				return;
			}
			finish();
		}
	}

	/**
	 * A card frame that paints a pointer-following glow with a slight 3D tilt, and, when
	 * emphasised, a short light trail that circles its border. phase is the trail's 0–1 position
	 * along the border, and strength is the glow intensity from 0 to 1.
	 */
	private static final class LightCard extends FrameLayout {
		private static final int TRAIL = 6;
		private final Palette palette;
		private final float radius;
		private final boolean emphasize;
		private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final RectF bounds = new RectF();
		private final Rect visible = new Rect();
		private final Path border = new Path();
		private final Path streak = new Path();
		private final PathMeasure length = new PathMeasure();
		private ValueAnimator beam;
		private ValueAnimator fading;
		private RadialGradient glow;
		private RadialGradient glint;
		private float phase;
		private float strength;

		LightCard(Context context, Palette palette, boolean emphasize) {
			super(context);
			this.palette = palette;
			this.emphasize = emphasize;
			radius = dp(context, 17);
			setWillNotDraw(false);
			setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
			setBackground(palette.shape(context, palette.field, 17, palette.edge));
			// The large camera distance keeps the tilt perspective mild.
			setCameraDistance(dp(context, 900));
		}

		/**
		 * The border path is inset by 1dp with its corner radius reduced by the same amount, so it
		 * stays concentric with the background outline. It is measured as a closed path, and the
		 * beam is re-checked because a zero-length border keeps it off.
		 */
		@Override
		protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
			super.onSizeChanged(width, height, oldWidth, oldHeight);
			float inset = dp(getContext(), 1);
			bounds.set(inset, inset, width - inset, height - inset);
			border.reset();
			border.addRoundRect(bounds, radius - inset, radius - inset, Path.Direction.CW);
			length.setPath(border, true);
			updateBeam();
		}

		/**
		 * Nothing extra is painted while animations are off. The glow fill's paint alpha is
		 * strength × 255, applied on top of the gradient's own alpha, and the glint strokes the
		 * border with that same alpha.
		 */
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (bounds.isEmpty() || !motion())
				return;
			if (strength > 0 && glow != null) {
				pen.setStyle(Paint.Style.FILL);
				pen.setShader(glow);
				pen.setAlpha(Math.round(strength * 255));
				canvas.drawRoundRect(bounds, radius, radius, pen);
				pen.setStyle(Paint.Style.STROKE);
				pen.setStrokeWidth(dp(getContext(), 1));
				pen.setShader(glint);
				canvas.drawPath(border, pen);
				pen.setShader(null);
			}
			if (beam != null) {
				// The trail is TRAIL pieces of span/TRAIL each, laid end to end behind the head,
				// with alpha dropping from 104 by 15 per piece (104, 89 … 29). The span is
				// min(76dp, border/6), so adding distance before % always gives non-negative ends.
				// For example, with a 600px border and head 5, the first piece runs from 595 to 5;
				// since end < start it is drawn as 595–600 plus 0–5.
				float distance = length.getLength();
				float head = phase * distance;
				float span = Math.min(dp(getContext(), 76), distance / 6f);
				pen.setStyle(Paint.Style.STROKE);
				pen.setStrokeWidth(dp(getContext(), 1));
				pen.setStrokeCap(Paint.Cap.ROUND);
				for (int index = 0; index < TRAIL; index++) {
					float position = head - index * span / TRAIL;
					float start = (position - span / TRAIL + distance) % distance;
					float end = (position + distance) % distance;
					streak.rewind();
					if (start < end) {
						length.getSegment(start, end, streak, true);
					} else if (end < start) {
						length.getSegment(start, distance, streak, true);
						length.getSegment(0, end, streak, true);
					}
					pen.setColor(alpha(palette.shine, 104 - index * 15));
					canvas.drawPath(streak, pen);
				}
			}
		}

		/**
		 * Runs a 5.6s linear loop only while the card is emphasised, motion is on, the card is
		 * attached, shown and visible in a focused window, its border is measured, and part of it
		 * is on screen; otherwise any running loop is stopped. Calling it while the loop already
		 * runs does nothing, so scroll, size, visibility and focus changes can all call it freely.
		 */
		void updateBeam() {
			boolean run = emphasize && motion() && isAttachedToWindow() && isShown() && hasWindowFocus()
					&& getWindowVisibility() == View.VISIBLE && length.getLength() > 0
					&& getLocalVisibleRect(visible);
			if (!run) {
				stopBeam();
				return;
			}
			if (beam != null)
				return;
			beam = ValueAnimator.ofFloat(0, 1);
			beam.setDuration(5600);
			beam.setRepeatCount(ValueAnimator.INFINITE);
			beam.setInterpolator(new LinearInterpolator());
			// Stops itself if animations are switched off mid-loop.
			beam.addUpdateListener(animation -> {
				if (!motion()) {
					stopBeam();
					return;
				}
				phase = (float) animation.getAnimatedValue();
				invalidate();
			});
			beam.start();
		}

		private void stopBeam() {
			if (beam == null)
				return;
			beam.cancel();
			beam = null;
			invalidate();
		}

		/**
		 * The pointer is clamped to the card and both gradients are rebuilt centred there: the
		 * glow reaches max(0.55 × width, height) and the glint 62% of that. The tilt is at most
		 * ±2.5°, e.g. a touch at the top edge gives rotationX = (.5 − 0) × 5 = 2.5. A running fade
		 * is cancelled so the new position takes over at full strength.
		 */
		private void touch(float x, float y) {
			if (!motion() || getWidth() == 0 || getHeight() == 0)
				return;
			if (fading != null)
				fading.cancel();
			float clampedX = Math.max(0, Math.min(getWidth(), x));
			float clampedY = Math.max(0, Math.min(getHeight(), y));
			float radiusValue = Math.max(getWidth() * .55f, getHeight());
			glow = new RadialGradient(clampedX, clampedY, radiusValue, alpha(0xffffffff, 18), 0,
					Shader.TileMode.CLAMP);
			glint = new RadialGradient(clampedX, clampedY, radiusValue * .62f,
					alpha(palette.shine, 168), 0, Shader.TileMode.CLAMP);
			strength = 1;
			setRotationX((.5f - clampedY / getHeight()) * 5);
			setRotationY((clampedX / getWidth() - .5f) * 5);
			invalidate();
		}

		/**
		 * Snaps to flat when not smooth, when motion is off or when there is no glow; otherwise it
		 * fades strength and both rotations from their current values to zero over 165ms.
		 */
		private void reset(boolean smooth) {
			if (fading != null)
				fading.cancel();
			if (!smooth || !motion() || strength <= 0) {
				strength = 0;
				setRotationX(0);
				setRotationY(0);
				invalidate();
				return;
			}
			float rotationX = getRotationX();
			float rotationY = getRotationY();
			float start = strength;
			fading = ValueAnimator.ofFloat(1, 0);
			fading.setDuration(165);
			fading.setInterpolator(new DecelerateInterpolator());
			fading.addUpdateListener(animation -> {
				float value = (float) animation.getAnimatedValue();
				strength = start * value;
				setRotationX(rotationX * value);
				setRotationY(rotationY * value);
				invalidate();
			});
			fading.start();
		}

		/**
		 * With motion on, the card claims the whole gesture by returning true, so it also gets the
		 * MOVE and UP events it needs for the glow and reset.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (!motion())
				return super.onTouchEvent(event);
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
					touch(event.getX(), event.getY());
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					reset(true);
					break;
				default:
					break;
			}
			return true;
		}

		/**
		 * Only stylus or mouse hover moves the glow; other hover sources and the motion-off case
		 * go to the default handling. Hover exit fades it out.
		 */
		@Override
		public boolean onHoverEvent(MotionEvent event) {
			if (!motion() || !event.isFromSource(InputDevice.SOURCE_STYLUS)
					&& !event.isFromSource(InputDevice.SOURCE_MOUSE))
				return super.onHoverEvent(event);
			if (event.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT)
				reset(true);
			else
				touch(event.getX(), event.getY());
			return true;
		}

		/**
		 * Hiding the card stops the beam and drops the glow at once, so nothing is still animating
		 * when it reappears.
		 */
		@Override
		public void onVisibilityAggregated(boolean showing) {
			super.onVisibilityAggregated(showing);
			if (showing)
				updateBeam();
			else {
				stopBeam();
				reset(false);
			}
		}

		@Override
		public void onWindowFocusChanged(boolean focused) {
			super.onWindowFocusChanged(focused);
			if (focused)
				updateBeam();
			else {
				stopBeam();
				reset(false);
			}
		}

		@Override
		protected void onDetachedFromWindow() {
			stopBeam();
			reset(false);
			super.onDetachedFromWindow();
		}
	}

	/**
	 * Line icons drawn in a 24×24 unit box scaled to the drawable bounds, so the 1.8 stroke width
	 * scales with them. An unknown kind draws nothing. Bounds must be set by the caller because no
	 * intrinsic size is given.
	 */
	private static final class Glyph extends Drawable {
		private final String kind;
		private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Path path = new Path();
		private boolean mirror;

		Glyph(String kind, int color) {
			this.kind = kind;
			pen.setColor(color);
			pen.setStrokeWidth(1.8f);
			pen.setStrokeCap(Paint.Cap.ROUND);
			pen.setStrokeJoin(Paint.Join.ROUND);
		}

		/**
		 * Values are x, y pairs forming one polyline, so an odd count would read past the end of
		 * the array.
		 */
		private void line(Canvas canvas, float... values) {
			path.rewind();
			path.moveTo(values[0], values[1]);
			for (int index = 2; index < values.length; index += 2) {
				path.lineTo(values[index], values[index + 1]);
			}
			canvas.drawPath(path, pen);
		}

		@Override
		public void draw(Canvas canvas) {
			Rect bounds = getBounds();
			int checkpoint = canvas.save();
			canvas.translate(bounds.left, bounds.top);
			canvas.scale(bounds.width() / 24f, bounds.height() / 24f);
			// The horizontal flip happens only when auto-mirroring is on and the layout direction
			// is right-to-left.
			if (mirror && getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
				canvas.translate(24, 0);
				canvas.scale(-1, 1);
			}
			pen.setStyle(Paint.Style.STROKE);
			switch (kind) {
				case "check":
					line(canvas, 5, 12, 10, 17, 20, 7);
					break;
				case "marked":
					canvas.drawRoundRect(3, 3, 21, 21, 4, 4, pen);
					line(canvas, 7, 12, 10.5f, 15.5f, 17, 9);
					break;
				case "unmarked":
					canvas.drawRoundRect(3, 3, 21, 21, 4, 4, pen);
					break;
				case "computer":
					canvas.drawRoundRect(2.5f, 4, 21.5f, 16.5f, 2.5f, 2.5f, pen);
					line(canvas, 12, 16.5f, 12, 20);
					line(canvas, 7, 20, 17, 20);
					break;
				case "task":
					canvas.drawRoundRect(3.5f, 4, 20.5f, 20, 3, 3, pen);
					line(canvas, 8, 12, 16, 12);
					line(canvas, 12, 8, 12, 16);
					break;
				case "edit":
					line(canvas, 4, 16, 16, 4, 20, 8, 8, 20, 4, 20, 4, 16);
					line(canvas, 13.5f, 6.5f, 17.5f, 10.5f);
					break;
				case "pause":
					line(canvas, 9, 6, 9, 18);
					line(canvas, 15, 6, 15, 18);
					break;
				case "play":
					line(canvas, 8, 5, 18, 12, 8, 19, 8, 5);
					break;
				case "remove":
					line(canvas, 4, 6, 20, 6);
					line(canvas, 9, 6, 9, 3, 15, 3, 15, 6);
					line(canvas, 6, 6, 7.5f, 21, 16.5f, 21, 18, 6);
					line(canvas, 10, 10, 10.5f, 17);
					line(canvas, 14, 10, 13.5f, 17);
					break;
				case "next":
					line(canvas, 9, 6, 15, 12, 9, 18);
					break;
				default:
					break;
			}
			canvas.restoreToCount(checkpoint);
		}

		@Override
		public void setAutoMirrored(boolean mirrored) {
			mirror = mirrored;
		}

		@Override
		public boolean isAutoMirrored() {
			return mirror;
		}

		@Override
		public void setAlpha(int alpha) {
			pen.setAlpha(alpha);
			invalidateSelf();
		}

		@Override
		public void setColorFilter(ColorFilter filter) {
			pen.setColorFilter(filter);
			invalidateSelf();
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}
	}

	/**
	 * A RadioGroup that paints a rounded selection pill behind the checked option and slides it
	 * between options. current is the rectangle being drawn, start and goal are the animation's
	 * ends, and stretch briefly lengthens the pill along the strip's axis.
	 */
	private static final class ModeStrip extends RadioGroup {
		private final Palette palette;
		private final boolean vertical;
		private final RectF current = new RectF();
		private final RectF start = new RectF();
		private final RectF goal = new RectF();
		private final RectF draw = new RectF();
		private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
		private ValueAnimator transition;
		private float stretch;

		ModeStrip(Context context, Palette palette, boolean vertical) {
			super(context);
			this.palette = palette;
			this.vertical = vertical;
			setOrientation(vertical ? VERTICAL : HORIZONTAL);
			setWillNotDraw(false);
			setBackground(palette.shape(context, palette.background, 19, palette.edge));
			setPadding(dp(context, 3), dp(context, 3), dp(context, 3), dp(context, 3));
		}

		/**
		 * A generated id is needed so check() and findViewById can find the option. The radio
		 * circle is removed; checked options show a check glyph, and unchecked ones keep an empty
		 * 15dp slot so the label does not shift when toggled.
		 */
		void addOption(String label) {
			Context context = getContext();
			RadioButton button = new RadioButton(context);
			button.setId(View.generateViewId());
			button.setText(label);
			button.setTextSize(14);
			button.setTextColor(palette.stateInk(palette.ink));
			button.setMinHeight(dp(context, 48));
			button.setGravity(Gravity.CENTER);
			button.setPaddingRelative(dp(context, 4), dp(context, 5), dp(context, 4), dp(context, 5));
			button.setButtonDrawable(null);
			button.setDefaultFocusHighlightEnabled(true);
			button.setCompoundDrawablePadding(dp(context, 4));
			StateListDrawable check = new StateListDrawable();
			check.addState(new int[] { android.R.attr.state_checked }, new Glyph("check", palette.accent));
			check.addState(new int[0], palette.shape(context, Color.TRANSPARENT, 0, 0));
			check.setBounds(0, 0, dp(context, 15), dp(context, 15));
			button.setCompoundDrawablesRelative(check, null, null, null);
			StateListDrawable content = new StateListDrawable();
			content.addState(new int[] { android.R.attr.state_focused },
					palette.shape(context, Color.TRANSPARENT, 16, palette.accent));
			content.addState(new int[0], palette.shape(context, Color.TRANSPARENT, 16, 0));
			button.setBackground(palette.ripple(context, content, 16));
			addView(button, vertical ? new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) : new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}

		/**
		 * Snaps the pill, without animation, on the first layout or whenever the checked option's
		 * bounds no longer match the goal, for example after a resize.
		 */
		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			super.onLayout(changed, left, top, right, bottom);
			View checked = findViewById(getCheckedRadioButtonId());
			if (checked != null && (current.isEmpty() || goal.left != checked.getLeft()
					|| goal.top != checked.getTop() || goal.right != checked.getRight()
					|| goal.bottom != checked.getBottom())) {
				moveTo(getCheckedRadioButtonId(), false);
			}
		}

		/**
		 * Ignores an option that has not been measured yet. Otherwise it cancels any running slide
		 * and jumps straight there unless smooth motion is possible and a pill already exists. The
		 * 245ms slide interpolates every edge, and stretch = sin(2πv) × 4dp × (1 − v) is zero at
		 * both ends; at v = .25 it is 3dp.
		 */
		void moveTo(int id, boolean smooth) {
			View target = findViewById(id);
			if (target == null || target.getWidth() <= 0)
				return;
			if (transition != null)
				transition.cancel();
			goal.set(target.getLeft(), target.getTop(), target.getRight(), target.getBottom());
			if (!smooth || !motion() || current.isEmpty()) {
				current.set(goal);
				stretch = 0;
				invalidate();
				return;
			}
			start.set(current);
			transition = ValueAnimator.ofFloat(0, 1);
			transition.setDuration(245);
			transition.addUpdateListener(animation -> {
				float value = (float) animation.getAnimatedValue();
				current.set(start.left + (goal.left - start.left) * value,
						start.top + (goal.top - start.top) * value,
						start.right + (goal.right - start.right) * value,
						start.bottom + (goal.bottom - start.bottom) * value);
				stretch = (float) Math.sin(value * Math.PI * 2) * dp(getContext(), 4) * (1 - value);
				invalidate();
			});
			transition.start();
		}

		/**
		 * onDraw runs before the children are drawn, so the pill sits under the option labels. A
		 * negative inset grows the pill along the axis, a positive stretch shrinks it, and it is
		 * clipped 1px inside the strip.
		 */
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (current.isEmpty())
				return;
			draw.set(current);
			draw.inset(vertical ? 0 : -stretch, vertical ? -stretch : 0);
			draw.intersect(1, 1, getWidth() - 1, getHeight() - 1);
			float value = dp(getContext(), 16);
			pen.setStyle(Paint.Style.FILL);
			pen.setColor(palette.selected);
			canvas.drawRoundRect(draw, value, value, pen);
			pen.setStyle(Paint.Style.STROKE);
			pen.setStrokeWidth(dp(getContext(), 1));
			pen.setColor(palette.shine);
			canvas.drawRoundRect(draw, value, value, pen);
		}

		@Override
		protected void onDetachedFromWindow() {
			if (transition != null)
				transition.cancel();
			super.onDetachedFromWindow();
		}
	}

	/**
	 * A round avatar that shows a bitmap centre-cropped to a square and clipped to a circle, or,
	 * without a usable bitmap, the name's first character on a field-coloured disc. Alpha and
	 * colour filters are ignored.
	 */
	private static final class Avatar extends Drawable {
		private final Palette colors;
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		private final RectF rect = new RectF();
		private final Path clip = new Path();
		private final Rect source = new Rect();
		private String letter = "?";
		private Bitmap image;

		Avatar(Palette colors) {
			this.colors = colors;
		}

		/**
		 * Takes the first code point so a surrogate pair such as an emoji stays whole; an empty
		 * name shows "?" and a null name throws.
		 */
		void bind(String name, Bitmap value) {
			letter = name.isEmpty() ? "?" : name.substring(0, name.offsetByCodePoints(0, 1));
			image = value;
			invalidateSelf();
		}

		@Override
		public void draw(Canvas canvas) {
			Rect bounds = getBounds();
			if (bounds.isEmpty())
				return;
			float centerX = bounds.exactCenterX();
			float centerY = bounds.exactCenterY();
			float size = bounds.width() / 2f;
			if (image != null && !image.isRecycled()) {
				rect.set(bounds);
				clip.rewind();
				clip.addOval(rect, Path.Direction.CW);
				// Centre square crop: a 300×200 bitmap uses the 200×200 region starting at x = 50,
				// y = 0.
				int width = Math.min(image.getWidth(), image.getHeight());
				int x = (image.getWidth() - width) / 2;
				int y = (image.getHeight() - width) / 2;
				source.set(x, y, x + width, y + width);
				int saved = canvas.save();
				canvas.clipPath(clip);
				paint.setColor(0xffffffff);
				canvas.drawBitmap(image, source, rect, paint);
				canvas.restoreToCount(saved);
				return;
			}
			paint.setColor(colors.field);
			canvas.drawCircle(centerX, centerY, size, paint);
			paint.setColor(colors.accent);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			paint.setTextSize(size * .86f);
			// Shifting the baseline by half of ascent + descent centres the glyph box on the
			// circle.
			canvas.drawText(letter, centerX, centerY - (paint.ascent() + paint.descent()) / 2f,
					paint);
		}

		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public void setColorFilter(ColorFilter filter) {
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}
	}

	/**
	 * A checkbox row with the avatar at the start and a state glyph at the end. Its background
	 * gets an accent outline when focused, an edge outline when checked and enabled, and is
	 * transparent otherwise. A checked but disabled row, as in all-personas mode, shows a plain
	 * muted check.
	 */
	private static final class PersonRow extends CheckBox {
		final Avatar avatar;

		PersonRow(Context context, Palette colors) {
			super(context);
			setButtonDrawable(null);
			setMinHeight(dp(context, 56));
			setPaddingRelative(dp(context, 8), dp(context, 6), dp(context, 10), dp(context, 6));
			setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
			setTextSize(15);
			setTextColor(colors.ink);
			setMaxLines(2);
			setEllipsize(TextUtils.TruncateAt.END);
			setCompoundDrawablePadding(dp(context, 12));
			avatar = new Avatar(colors);
			avatar.setBounds(0, 0, dp(context, 36), dp(context, 36));
			StateListDrawable check = new StateListDrawable();
			check.addState(new int[] { -android.R.attr.state_enabled, android.R.attr.state_checked },
					new Glyph("check", colors.muted));
			check.addState(new int[] { android.R.attr.state_checked }, new Glyph("marked", colors.accent));
			check.addState(new int[0], new Glyph("unmarked", colors.muted));
			check.setBounds(0, 0, dp(context, 20), dp(context, 20));
			setCompoundDrawablesRelative(avatar, null, check, null);
			StateListDrawable content = new StateListDrawable();
			content.addState(new int[] { android.R.attr.state_focused },
					colors.shape(context, colors.field, 14, colors.accent));
			content.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_checked },
					colors.shape(context, colors.field, 14, colors.edge));
			content.addState(new int[0], colors.shape(context, Color.TRANSPARENT, 14, 0));
			setBackground(colors.ripple(context, content, 14));
			setFocusable(true);
			setDefaultFocusHighlightEnabled(true);
		}
	}

	private static final class Persona {
		final String id;
		final String name;

		Persona(String id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	/**
	 * A null personas array signals failure; the message, if any, is shown to the user.
	 */
	interface CatalogueResult {
		void complete(JSONArray personas, String message);
	}

	interface Catalogue {
		void load(CatalogueResult result);
	}

	interface AvatarLoader {
		void load(String identifier, NativeApiClient.BitmapCallback callback);
	}

	interface SaveResult {
		void complete(boolean success, boolean credentialChanged, String message);
	}

	/**
	 * A false return is treated as an immediate failure to start the save, and the editor
	 * unfreezes at once.
	 */
	interface ScopeSave {
		boolean save(boolean all, JSONArray selected, SaveResult result);
	}

	/**
	 * original is the saved selection and selected is the working copy, both in insertion order.
	 * roles is the loaded list shown by the adapter, and stale becomes true after the credential
	 * changed, which then locks editing and saving. At most LIMIT personas can be selected.
	 */
	static final class PersonaAccess {
		private static final int LIMIT = 128;
		private final Panel panel;
		private final Catalogue catalogue;
		private final AvatarLoader avatars;
		private final ScopeSave submit;
		private final ListView list;
		private final ModeStrip modes;
		private final TextView helper;
		private final TextView error;
		private final Button retry;
		private final Button cancel;
		private final Button save;
		private final PersonAdapter adapter;
		private final LinkedHashSet<String> original = new LinkedHashSet<>();
		private final LinkedHashSet<String> selected = new LinkedHashSet<>();
		private final ArrayList<Persona> roles = new ArrayList<>();
		private final boolean initiallyAll;
		private boolean all;
		private boolean loading;
		private boolean loaded;
		private boolean saving;
		private boolean stale;

		/**
		 * Any blocked value other than mode "selected", including null, starts in all-personas
		 * mode. Ids are read only in selected mode; empty ones are skipped and duplicates collapse
		 * in the set. The mode strip stacks vertically on panels narrower than 315dp or at font
		 * scale 1.35 and above. Option 0 means all personas, and check() runs before the listener
		 * is attached, so the initial state fires no callback.
		 */
		PersonaAccess(Panel panel, JSONObject blocked, Catalogue catalogue,
				AvatarLoader avatars, ScopeSave submit) {
			this.panel = panel;
			this.catalogue = catalogue;
			this.avatars = avatars;
			this.submit = submit;
			Context context = panel.c;
			Palette colors = panel.colors;
			initiallyAll = blocked == null || !"selected".equals(blocked.optString("mode"));
			all = initiallyAll;
			JSONArray identifiers = blocked == null ? null : blocked.optJSONArray("persona_ids");
			if (!initiallyAll && identifiers != null) {
				for (int index = 0; index < identifiers.length(); index++) {
					String id = identifiers.optString(index);
					if (!id.isEmpty())
						original.add(id);
				}
			}
			selected.addAll(original);
			list = new ListView(context);
			list.setDivider(null);
			list.setDividerHeight(0);
			list.setSelector(android.R.color.transparent);
			list.setItemsCanFocus(true);
			list.setVerticalScrollBarEnabled(true);
			LinearLayout banner = column(context);
			banner.setPadding(0, 0, 0, dp(context, 6));
			modes = new ModeStrip(context, colors, panel.width < dp(context, 315)
					|| context.getResources().getConfiguration().fontScale >= 1.35f);
			modes.addOption("所有人设");
			modes.addOption("仅选中的人设");
			modes.check(modes.getChildAt(all ? 0 : 1).getId());
			banner.addView(modes, vertical(context, 0));
			helper = label(context, "", 13, colors.muted, false);
			helper.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
			banner.addView(helper, vertical(context, 9));
			retry = button(context, colors, "重试读取人设", false);
			retry.setVisibility(View.GONE);
			banner.addView(retry, vertical(context, 6));
			// The mode strip, helper and retry button ride in a non-selectable header, so they
			// scroll with the rows.
			list.addHeaderView(banner, null, false);
			adapter = new PersonAdapter();
			list.setAdapter(adapter);
			LinearLayout body = column(context);
			body.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
			error = label(context, "", 13, colors.danger, false);
			error.setVisibility(View.GONE);
			error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
			body.addView(error, vertical(context, 4));
			panel.content(body);
			cancel = panel.footerButton("取消", false);
			cancel.setOnClickListener(v -> panel.dismiss());
			save = panel.footerButton("保存范围", true);
			save.setOnClickListener(v -> save());
			retry.setOnClickListener(v -> load());
			// Switching modes clears the error only when it is not a stale-credential or
			// load-failure message; it then re-applies the enabled state of the bound rows.
			modes.setOnCheckedChangeListener((group, id) -> {
				all = id == modes.getChildAt(0).getId();
				modes.moveTo(id, true);
				if (!stale && retry.getVisibility() != View.VISIBLE)
					showError("");
				updateVisibleRows();
				update();
			});
			update();
		}

		/**
		 * Runs only while the panel is showing, one request at a time, and never again after a
		 * successful load. On success, non-object entries and empty or duplicate ids are skipped,
		 * blank names get a placeholder, and both original and selected are cut down to ids that
		 * still exist. If only vanished ids differed, saving then counts as unchanged. On failure
		 * the retry button and a message appear.
		 */
		void load() {
			if (!panel.acceptsInput() || loading || loaded)
				return;
			loading = true;
			retry.setVisibility(View.GONE);
			showError("");
			update();
			catalogue.load((personas, message) -> {
				if (!panel.acceptsInput())
					return;
				loading = false;
				if (personas != null) {
					LinkedHashSet<String> identifiers = new LinkedHashSet<>();
					for (int index = 0; index < personas.length(); index++) {
						JSONObject item = personas.optJSONObject(index);
						if (item == null)
							continue;
						String id = item.optString("id");
						if (!id.isEmpty() && identifiers.add(id)) {
							String name = item.optString("name");
							roles.add(new Persona(id, name.trim().isEmpty() ? "未命名人设" : name));
						}
					}
					original.retainAll(identifiers);
					selected.retainAll(identifiers);
					loaded = true;
					adapter.notifyDataSetChanged();
				} else {
					retry.setVisibility(View.VISIBLE);
					showError(TextUtils.isEmpty(message) ? "暂时无法读取当前账号的人设。" : message);
				}
				update();
			});
		}

		/**
		 * The listener is detached before setChecked so restoring state does not fire it. Rows are
		 * enabled only in selected mode after a load, while not saving and not stale. Checking a
		 * new persona beyond LIMIT calls state() again, which re-checks the row as unselected, and
		 * shows the limit message.
		 */
		private void state(CheckBox row, String id) {
			row.setOnCheckedChangeListener(null);
			row.setChecked(all || selected.contains(id));
			row.setEnabled(!all && !saving && !stale && loaded);
			row.setOnCheckedChangeListener((view, checked) -> {
				if (checked && selected.size() >= LIMIT && !selected.contains(id)) {
					state(row, id);
					showError("最多可勾选 " + LIMIT + " 个人设。");
					return;
				}
				if (checked)
					selected.add(id);
				else
					selected.remove(id);
				showError("");
				update();
			});
		}

		private void showError(String message) {
			error.setText(message);
			error.setVisibility(message != null && !message.isEmpty() ? View.VISIBLE : View.GONE);
		}

		/**
		 * The helper is set only when its text differs, so identical refreshes do not touch the
		 * polite live region. Saving in all mode is allowed before the list loads; selected mode
		 * needs the loaded list.
		 */
		private void update() {
			String summary = all
					? "当前账号的人设均可使用，包括之后新建的人设。"
					: "已选 " + selected.size() + " 个 · 不勾选则不向人设开放";
			if (loading) {
				summary += "\n正在读取人设…";
			} else if (loaded && roles.isEmpty()) {
				summary += "\n当前账号没有可选人设。";
			}
			summary += "\n不影响主对话直连。";
			if (!TextUtils.equals(helper.getText(), summary))
				helper.setText(summary);
			save.setEnabled(!saving && !stale && (all || loaded));
			save.setText(saving ? "正在保存…" : "保存范围");
		}

		/**
		 * An unchanged scope just closes the panel. Switching to all personas first asks for
		 * confirmation in a child dialog whose button calls send(); a selected-mode change is sent
		 * directly.
		 */
		private void save() {
			if (!panel.acceptsInput() || saving || stale || !all && !loaded)
				return;
			if (!all && selected.size() > LIMIT) {
				showError("最多可勾选 " + LIMIT + " 个人设。");
				return;
			}
			if (all == initiallyAll && (all || selected.equals(original))) {
				panel.dismiss();
				return;
			}
			if (all) {
				panel.confirm("允许所有人设使用？", "仅限当前账号的人设。电脑任务与敏感操作的确认规则不变。",
						"允许并保存", this::send);
			} else {
				send();
			}
		}

		/**
		 * All mode sends an empty id array; selected mode sends ids in the order they were chosen.
		 * The editor is frozen while waiting. In the callback, stale is set before unfreezing, so
		 * a credential change leaves the mode options disabled. Success closes the panel; failure
		 * shows the server message or a default.
		 */
		private void send() {
			if (!panel.acceptsInput() || saving)
				return;
			JSONArray identifiers = new JSONArray();
			if (!all) {
				for (String id : selected)
					identifiers.put(id);
			}
			saving = true;
			freeze(true);
			showError("");
			update();
			if (!submit.save(all, identifiers, (success, credentialChanged, message) -> {
				if (!panel.acceptsInput())
					return;
				saving = false;
				stale = credentialChanged;
				freeze(false);
				if (success) {
					panel.dismiss();
					return;
				}
				if (credentialChanged) {
					message = "授权状态已变化，请关闭后重新打开再试。";
				} else if (TextUtils.isEmpty(message)) {
					message = "未能保存，请重试。";
				}
				showError(message);
				update();
			})) {
				saving = false;
				freeze(false);
				showError("暂时无法保存，请返回刷新电脑列表后重试。");
				update();
			}
		}

		/**
		 * Only rows currently on screen are visited; the header view is skipped by the type check,
		 * and rows bound later get their state from getView.
		 */
		private void updateVisibleRows() {
			for (int index = 0; index < list.getChildCount(); index++) {
				View view = list.getChildAt(index);
				if (view instanceof CheckBox && view.getTag() instanceof String) {
					state((CheckBox) view, (String) view.getTag());
				}
			}
		}

		/**
		 * Besides locking the panel, the mode options stay disabled while stale even after the
		 * save finishes.
		 */
		private void freeze(boolean active) {
			panel.setSubmitting(active);
			cancel.setEnabled(!active);
			retry.setEnabled(!active);
			for (int index = 0; index < modes.getChildCount(); index++)
				modes.getChildAt(index).setEnabled(!active && !stale);
			updateVisibleRows();
		}

		/**
		 * Item ids are list positions. Recycled rows keep their persona id as the tag.
		 */
		private final class PersonAdapter extends BaseAdapter {
			@Override
			public int getCount() {
				return roles.size();
			}

			@Override
			public Object getItem(int position) {
				return roles.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				PersonRow row = convertView instanceof PersonRow
						? (PersonRow) convertView
						: new PersonRow(panel.c, panel.colors);
				Persona persona = roles.get(position);
				// Text and avatar are rebound only when the row shows a different persona, so
				// scrolling back does not reload the image. The callback holds the row weakly and
				// checks the tag, so a row recycled for another persona never gets this bitmap,
				// and results are dropped once the panel is closing.
				if (!persona.id.equals(row.getTag())) {
					row.setTag(persona.id);
					row.setText(persona.name);
					row.setContentDescription(persona.name);
					row.avatar.bind(persona.name, null);
					WeakReference<PersonRow> reference = new WeakReference<>(row);
					avatars.load(persona.id, bitmap -> {
						PersonRow target = reference.get();
						if (bitmap == null || target == null || !persona.id.equals(target.getTag())
								|| !panel.acceptsInput())
							return;
						target.avatar.bind(persona.name, bitmap);
					});
				}
				// The checked and enabled state is re-applied on every bind, because the mode or
				// saving state may have changed.
				state(row, persona.id);
				return row;
			}
		}
	}
}
