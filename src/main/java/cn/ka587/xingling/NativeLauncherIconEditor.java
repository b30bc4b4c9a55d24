/*
 * Builds a settings page for picking the app's launcher icon: one of the built-in icons from
 * NativeLauncherIcons, or an album photo that is cropped and shown on the home screen through
 * LauncherPhotoWidget. attach adds an entry button, and open builds the page and one editor, which
 * a static weak reference tracks so the static result callback can reach it. Each user action sets
 * a lock flag and hands slow work to a single background thread. It then returns to the UI thread,
 * where every callback first checks alive() and then calls refresh to redraw all controls from the
 * shared fields. Saving a photo may start a pin request whose outcome is polled until the launcher
 * confirms or a deadline passes.
 */
package cn.ka587.xingling;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

final class NativeLauncherIconEditor {
	/**
	 * Request code that onPhotoResult uses to recognise the picker result among other activity
	 * results.
	 */
	private static final int PICK_ALBUM = 27609;
	private static final String LEGACY_NOTE = "添加新版后，长按带角标的旧图标，选择「移除」或拖到「移除」区。不要卸载应用。";
	private static final String MANUAL_NOTE = "图片已保存。长按桌面空白处 → 小组件 → 星灵AI，添加自定义桌面图标。";
	private static final String PHOTO_NOTE = "裁剪后的画面会等比显示在桌面上，不带角标。应用列表仍显示内置图标。";
	/**
	 * A single worker thread runs reads, crops and saves one at a time, in the order they were
	 * submitted, so two disk writes never overlap.
	 */
	private static final Executor IO = Executors.newSingleThreadExecutor(work -> new Thread(work, "xingling-launcher-io"));
	/**
	 * Weak so a dismissed page is not kept alive, and compared by identity in alive() so callbacks
	 * from an older editor stop once a newer one opens.
	 */
	private static WeakReference<NativeLauncherIconEditor> showing = new WeakReference<>(null);

	/**
	 * The entry button is appended after the section's existing children, and its text colour is
	 * passed through readable so it keeps contrast on the tinted fill.
	 */
	static void attach(LinearLayout section) {
		var context = section.getContext();
		var theme = new CreatorTheme();
		var open = CardSettingsSurface.button(context, theme, "桌面图标", false, () -> {});
		open.setTextSize(15);
		open.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		open.setMinHeight(CreatorGlass.dp(context, 52));
		open.setMinimumHeight(CreatorGlass.dp(context, 52));
		open.setOnClickListener(NativeLauncherIconEditor::open);
		var fill = CreatorTheme.mix(theme.base, theme.accent, 0.08F);
		open.setTextColor(readable(theme.ink, fill));
		open.setBackground(control(context, theme, fill, false));
		var params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.topMargin = CreatorGlass.dp(context, 10);
		section.addView(open, section.getChildCount(), params);
	}

	/**
	 * make may return null, and then no editor is created. The dismiss hook cancels a pending pin
	 * poll and clears the weak reference only if it still points at this editor, so a newer page
	 * is left alone. The saved photo is loaded after the page opens, because its callback needs
	 * alive() to be true.
	 */
	private static void open(View source) {
		var page = CardSettingsSurface.make(source, "桌面图标");
		if (page == null) return;
		var editor = new NativeLauncherIconEditor(page);
		showing = new WeakReference<>(editor);
		page.dismissed(() -> {
			editor.status.removeCallbacks(editor.pinRefresh);
			if (showing.get() == editor) showing.clear();
		});
		page.open(source);
		editor.loadSavedPhoto();
	}

	private final CardSettingsSurface page;
	private final Activity host;
	private final Context local;
	private final CreatorTheme theme;
	/**
	 * Indexed by built-in icon id; slots stay null until buildGallery creates each card, which
	 * styleCard tolerates.
	 */
	private final RadioButton[] cards = new RadioButton[NativeLauncherIcons.IDS.length];
	private final LinearLayout previewPanel;
	private final TextView previewSource;
	private final ImageView preview;
	private final TextView albumSummary;
	private final TextView status;
	private final TextView legacyNote;
	private Button album;
	private Button recrop;
	private final Button restore;
	private final Button save;
	/**
	 * One stored Runnable, so removeCallbacks can cancel exactly the poll that postDelayed queued.
	 */
	private final Runnable pinRefresh = this::refreshPin;

	/**
	 * current is the icon id the app has applied; choice is the id shown as selected, with -1
	 * meaning the album photo in photo is previewed instead.
	 */
	private int current;
	private int choice;
	private Bitmap photo;
	/**
	 * Bitmap already written to storage, kept apart from photo, which may be an unsaved crop.
	 */
	private Bitmap storedPhoto;
	private Button savedPreview;
	/**
	 * While any of busy, picking, cropping or waitingForPin is set, locked() disables the controls
	 * and ignores new actions.
	 */
	private boolean busy;
	private boolean picking;
	private boolean cropping;
	private boolean widgetAdded;
	/**
	 * Set when a built-in icon was applied but the widget refresh threw; it keeps save and restore
	 * enabled so the user can retry.
	 */
	private boolean widgetRefreshFailed;
	private boolean waitingForPin;
	/**
	 * Uptime deadline in milliseconds after which refreshPin stops polling and reports the pin as
	 * not added.
	 */
	private long pinCheckUntil;
	private LauncherIconCropPhoto photoInput;
	/**
	 * Last crop input and selection, reused by recrop so the cropper reopens on the full source
	 * image at the previous frame.
	 */
	private LauncherIconCropGeometry.Selection photoCrop;

	private NativeLauncherIconEditor(CardSettingsSurface page) {
		this.page = page;
		host = page.activity;
		local = host.getApplicationContext();
		theme = page.theme;
		current = choice = NativeLauncherIcons.active(local);
		widgetAdded = LauncherPhotoWidget.added(local);

		previewPanel = CardSettingsSurface.column(host);
		CardSettingsSurface.pad(previewPanel, 14, 13);
		// The header text must read against both ends of the gradient. If theme.ink reaches 4.5:1
		// on base and on the tinted surface, ink is used; otherwise readable picks for base alone,
		// and topSurface falls back to base so the gradient becomes flat.
		var primarySurface = CreatorTheme.mix(theme.base, theme.accent, theme.light ? 0.10F : 0.17F);
		var textSurface = againstBoth(theme.ink, theme.base, primarySurface) ? theme.ink
				: readable(theme.ink, theme.base);
		var topSurface = againstBoth(textSurface, theme.base, primarySurface) ? primarySurface : theme.base;
		var previewFill = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
			new int[] { topSurface, theme.base });
		previewFill.setCornerRadius(page.d(22));
		previewFill.setStroke(page.d(1), theme.line);
		previewPanel.setBackground(previewFill);
			var previewTitle = CardSettingsSurface.text(host, theme, "桌面预览", 16, true);
			previewTitle.setAccessibilityHeading(true);
			previewTitle.setTextColor(textSurface);
			previewPanel.addView(previewTitle);
			previewSource = CardSettingsSurface.text(host, theme, "", 13, false);
			previewSource.setTextColor(textSurface);
			CardSettingsSurface.add(previewPanel, previewSource, 4);

		var previewFrame = CardSettingsSurface.column(host);
		previewFrame.setGravity(Gravity.CENTER_HORIZONTAL);
		preview = new ImageView(host);
		preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
		preview.setElevation(page.d(4));
		preview.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		preview.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
		previewFrame.addView(preview, new LinearLayout.LayoutParams(page.d(70), page.d(70)));
			var caption = CardSettingsSurface.text(host, theme, "星灵AI", 13, true);
			caption.setGravity(Gravity.CENTER);
			caption.setTextColor(textSurface);
			CardSettingsSurface.add(previewFrame, caption, 5);
		CardSettingsSurface.add(previewPanel, previewFrame, 9);
		CardSettingsSurface.add(page.body, previewPanel, 0);

			photoDescription();
			albumSummary = CardSettingsSurface.text(host, theme, "", 13, false);
			albumSummary.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
			CardSettingsSurface.add(page.body, albumSummary, 7);
			savedPreview = CardSettingsSurface.button(host, theme, "预览已保存的相册图标", false, this::previewSavedPhoto);
			CardSettingsSurface.add(page.body, savedPreview, 8);
			var note = CardSettingsSurface.text(host, theme, PHOTO_NOTE, 12, false);
			CardSettingsSurface.add(page.body, note, 5);
				legacyNote = CardSettingsSurface.text(host, theme, LEGACY_NOTE, 12, false);
				CardSettingsSurface.add(page.body, legacyNote, 5);
				buildGallery();

		var footer = CardSettingsSurface.column(host);
		footer.setBackground(theme.background(host));
		footer.setPaddingRelative(page.d(16), page.d(6), page.d(16), page.d(10));
			status = CardSettingsSurface.text(host, theme, "", 12, false);
			status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
			CardSettingsSurface.add(footer, status, 0);
		var actions = CardSettingsSurface.row(host);
		restore = CardSettingsSurface.button(host, theme, "恢复默认", false,
			() -> applyBuiltIn(0));
		save = CardSettingsSurface.button(host, theme, "保存图标", false, this::save);
		save.setTextColor(theme.actionInk);
		save.setTypeface(save.getTypeface(), android.graphics.Typeface.BOLD);
		var restoreParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.4F);
		restoreParams.setMarginEnd(page.d(8));
		actions.addView(restore, restoreParams);
		actions.addView(save, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.6F));
		CardSettingsSurface.add(footer, actions, 6);
		// When the body sits in a ScrollView inside a LinearLayout, the footer goes into that
		// outer layout so the save buttons stay fixed below the scrolling content; otherwise it is
		// appended to the body.
		var parent = page.body.getParent();
		if (parent instanceof ScrollView && parent.getParent() instanceof LinearLayout content) {
			CardSettingsSurface.add(content, footer, 0);
		} else {
			CardSettingsSurface.add(page.body, footer, 12);
		}

		// Focus returns when the system pin dialog or the picker closes. While a pin is pending,
		// this gives the poll a fresh 2000 ms window and restarts it after 200 ms; otherwise it
		// re-reads whether the widget exists, since the user may have added or removed it outside
		// the app.
		footer.getViewTreeObserver().addOnWindowFocusChangeListener(focused -> {
			if (!focused || !alive()) return;
			if (waitingForPin) {
				pinCheckUntil = SystemClock.uptimeMillis() + 2000L;
				status.removeCallbacks(pinRefresh);
				status.postDelayed(pinRefresh, 200L);
				return;
			}
			widgetAdded = LauncherPhotoWidget.added(local);
			refresh();
		});
		refresh();
	}

	private void photoDescription() {
		var header = CardSettingsSurface.text(host, theme, "自定义图片", 15, true);
		header.setAccessibilityHeading(true);
		CardSettingsSurface.add(page.body, header, 16);
		var actions = CardSettingsSurface.row(host);
		album = CardSettingsSurface.button(host, theme, "从相册选择", false, this::pick);
		recrop = CardSettingsSurface.button(host, theme, "重新裁剪", false, this::recrop);
		actions.addView(album, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		var gap = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		gap.setMarginStart(page.d(8));
		actions.addView(recrop, gap);
		CardSettingsSurface.add(page.body, actions, 8);
	}

	private void buildGallery() {
		var header = CardSettingsSurface.text(host, theme, "内置图标", 16, true);
		header.setAccessibilityHeading(true);
		CardSettingsSurface.add(page.body, header, 17);
		var note = CardSettingsSurface.text(host, theme, "选好后点「保存图标」，桌面可能需要片刻刷新。", 12, false);
		CardSettingsSurface.add(page.body, note, 4);

		var width = host.getResources().getConfiguration().screenWidthDp;
		var font = host.getResources().getConfiguration().fontScale;
		// Fewer columns on narrow screens and with large font scales
		var columns = font >= 1.6F ? (width >= 540 ? 2 : 1) : font >= 1.25F ? 2
				: width >= 540 ? 4 : width >= 360 ? 3 : 2;
		// The last row is padded with empty weighted Views, so with 3 columns and 7 icons the
		// final row holds one card and two spacers, and all cards keep the same width.
		for (var first = 0; first < NativeLauncherIcons.IDS.length; first += columns) {
			var row = CardSettingsSurface.row(host);
			row.setGravity(Gravity.TOP);
			for (var column = 0; column < columns; column++) {
				var option = first + column;
				var params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1F);
				if (column > 0) params.setMarginStart(page.d(8));
				if (option >= NativeLauncherIcons.IDS.length) row.addView(new View(host), params);
				else row.addView(card(option), params);
			}
			CardSettingsSurface.add(page.body, row, 8);
		}
	}

	private RadioButton card(int option) {
		var button = new RadioButton(host);
		// Removing the radio dot and background tint lets control() draw the whole card, with the
		// checked state shown through fill and stroke.
		button.setButtonDrawable(null);
		button.setAllCaps(false);
		button.setTextSize(13);
		button.setGravity(Gravity.CENTER);
		button.setMinWidth(0);
		button.setMinimumWidth(0);
		button.setMinHeight(page.d(106));
		button.setMinimumHeight(page.d(106));
		button.setStateListAnimator(null);
		button.setBackgroundTintList(null);
		CardSettingsSurface.pad(button, 6, 8);
		button.setCompoundDrawablePadding(page.d(5));
		// mutate gives this card its own drawable state, so setBounds does not change the icon
		// used in the preview.
		var icon = NativeLauncherIcons.icon(host, option).mutate();
		icon.setBounds(0, 0, page.d(46), page.d(46));
		button.setCompoundDrawables(null, icon, null, null);
		button.setOnClickListener(view -> {
			// A tap during a pending operation only redraws, which keeps the disabled look, and
			// choice stays unchanged.
			if (locked()) {
				refresh();
				return;
			}
			choice = option;
			display("已选「" + NativeLauncherIcons.NAMES[option] + "」，保存后生效。");
			refresh();
		});
		cards[option] = button;
		return button;
	}

	private void styleCard(int option) {
		var button = cards[option];
		if (button == null) return;
		var selected = choice == option;
		var active = current == option;
		// When the album photo is in use and the widget exists, the active built-in icon is
		// labelled as used only in the app list.
		var usage = NativeLauncherIcons.usesAlbum(local) && widgetAdded ? "应用列表使用中" : "使用中";
		var fill = CreatorTheme.mix(theme.base, theme.accent, selected ? 0.19F : 0.06F);
		button.setChecked(selected);
		button.setEnabled(!locked());
		// Cards that are neither active nor selected still get a second line (a space), so their
		// labels take two lines like the others.
		button.setText(NativeLauncherIcons.NAMES[option] + "\n" + (active ? usage : selected ? "已选" : " "));
		button.setContentDescription(active
				? NativeLauncherIcons.NAMES[option] + "，" + usage
				: NativeLauncherIcons.NAMES[option]);
		button.setTextColor(readable(theme.ink, fill));
		button.setBackground(control(host, theme, fill, selected));
	}

	private void previewSavedPhoto() {
		if (locked() || storedPhoto == null) return;
		// Crop state belongs to the photo it was made from; switching to a different stored bitmap
		// drops it, so recrop wraps storedPhoto instead.
		if (photo != storedPhoto) {
			photoInput = null;
			photoCrop = null;
		}
		photo = storedPhoto;
		choice = -1;
		display(widgetAdded ? "保存后原位更新桌面图标。" : "保存后可添加到桌面。");
		refresh();
	}

	private void refresh() {
		Drawable shown;
		String source;
		if (choice == -1 && photo != null) {
			shown = NativeLauncherIcons.photoPreview(host, photo);
			// The label shows the crop's pixel size, and selection mode 6 gets a different wording
			// from the other modes.
			source = photoCrop == null ? "相册图片 · 桌面图标"
				: (photoCrop.mode == 6 ? "相册图片 · 原图 " : "相册图片 · 裁剪 ")
					+ photoCrop.width + " × " + photoCrop.height + " px";
		} else {
			shown = NativeLauncherIcons.icon(host, choice);
			source = NativeLauncherIcons.NAMES[choice] + " · 应用图标";
		}
		preview.setImageDrawable(shown);
			previewSource.setText(source);
			var hasSavedPhoto = storedPhoto != null;
			var albumSelected = NativeLauncherIcons.usesAlbum(local);
			legacyNote.setVisibility(NativeLauncherIcons.legacyShortcutPinned(local)
					? View.VISIBLE : View.GONE);
			albumSummary.setText(hasSavedPhoto
					? (widgetAdded && albumSelected ? "相册图标：桌面使用中" : "相册图标：已保存在本机")
					: "图片仅保存在本机。");
			savedPreview.setVisibility(hasSavedPhoto ? View.VISIBLE : View.GONE);
			savedPreview.setEnabled(hasSavedPhoto && !locked());
			for (var option = 0; option < cards.length; option++) styleCard(option);
			var idle = !locked();
			var hasPhoto = choice == -1 && photo != null;
			recrop.setVisibility(hasPhoto ? View.VISIBLE : View.GONE);
			recrop.setEnabled(idle && hasPhoto);
			album.setEnabled(idle);
			// For a built-in choice, save stays enabled even when it equals current if the album
			// is in use (to switch back) or the last widget refresh failed (to retry). Restore
			// follows the same idea with id 0.
			save.setEnabled(idle && (choice == -1 ? photo != null
					: choice != current || albumSelected || widgetRefreshFailed));
			restore.setEnabled(idle && (current != 0
					|| choice != 0 || albumSelected || widgetRefreshFailed));
			save.setText(busy ? "正在处理…" : waitingForPin ? "等待桌面确认…" : "保存图标");
		paintButton(save, true);
		paintButton(restore, false);
		paintButton(album, false);
		paintButton(recrop, false);
			paintButton(savedPreview, false);
		// The status line falls back to naming the current icon only when nothing else has been
		// shown.
		if (status.length() == 0) display("当前应用图标：" + NativeLauncherIcons.NAMES[current]);
	}

	private void paintButton(Button button, boolean primary) {
		// Only an enabled primary button gets the action colour. Disabled buttons sit on the plain
		// base with muted text, and readable still swaps in black or white if that text drops
		// below 4.5:1.
		var active = button.isEnabled() && primary;
		var fill = active ? theme.action
				: button.isEnabled() ? CreatorTheme.mix(theme.base, theme.accent, 0.08F) : theme.base;
		button.setTextColor(readable(active ? theme.actionInk : button.isEnabled() ? theme.ink : theme.muted, fill));
		button.setBackground(control(host, theme, fill, false));
	}

	private static RippleDrawable control(Context context, CreatorTheme theme, int fill, boolean selected) {
		var ink = readable(theme.ink, fill);
		var states = new StateListDrawable();
		// Keyboard focus gets a 2dp ink stroke. The default state uses a 1dp line stroke, or a 2dp
		// ink stroke when selected, so focus and selection look alike but only focus can be on an
		// unselected card.
		states.addState(new int[] { android.R.attr.state_focused }, panel(context, fill, ink, 2));
		states.addState(new int[] {}, panel(context, fill, selected ? ink : theme.line, selected ? 2 : 1));
		return new RippleDrawable(ColorStateList.valueOf(CreatorTheme.alpha(ink, 36)), states, null);
	}

	private static GradientDrawable panel(Context context, int fill, int stroke, int strokeDp) {
		var drawable = new GradientDrawable();
		drawable.setColor(fill);
		drawable.setCornerRadius(CreatorGlass.dp(context, 16));
		drawable.setStroke(CreatorGlass.dp(context, strokeDp), stroke);
		return drawable;
	}

	/**
	 * Requires the colour a to reach the 4.5:1 WCAG AA text ratio against both b and c.
	 */
	private static boolean againstBoth(int a, int b, int c) {
		return contrast(a, b) >= 4.5 && contrast(a, c) >= 4.5;
	}

	private static int readable(int preferred, int background) {
		return contrast(preferred, background) >= 4.5 ? preferred
				: contrast(Color.BLACK, background) > contrast(Color.WHITE, background)
						? Color.BLACK : Color.WHITE;
	}

	// Contrast ratio of two colors from their relative luminance
	private static double contrast(int first, int second) {
		var firstLuminance = Color.luminance(first);
		var secondLuminance = Color.luminance(second);
		// Uses the WCAG formula: black on white is (1 + 0.05) / (0 + 0.05) = 21, the highest
		// ratio, and equal colours give 1.
		return (Math.max(firstLuminance, secondLuminance) + 0.05)
				/ (Math.min(firstLuminance, secondLuminance) + 0.05);
	}

	private boolean alive() {
		// Every UI-thread callback from background work checks this first, so results arriving
		// after dismissal, after a newer editor opens, or after the activity ends are dropped.
		return showing.get() == this && !host.isFinishing() && !host.isDestroyed();
	}

	private boolean locked() {
		return busy || picking || cropping || waitingForPin;
	}

	private void display(String text) {
		status.setText(text);
	}

	private void toast(String text) {
		Toast.makeText(host, text, Toast.LENGTH_SHORT).show();
	}

	private void loadSavedPhoto() {
		IO.execute(() -> {
			var saved = NativeLauncherIcons.savedPhoto(local);
			host.runOnUiThread(() -> {
				// storedPhoto may already be set by a save that finished first, and that newer
				// bitmap wins. The preview switches to the photo only if the user has not picked
				// another card and the album icon is the one in use on the home screen.
				if (!alive() || storedPhoto != null || saved == null) return;
				storedPhoto = saved;
					if (choice == current && NativeLauncherIcons.usesAlbum(local)
							&& widgetAdded) {
					photo = saved;
						choice = -1;
						display("当前桌面图标：相册图片");
					}
				refresh();
			});
		});
	}

	private void pick() {
		if (locked()) return;
		// Set before launching, because onPhotoResult accepts a result only while picking is true.
		// On Android 13+ the system photo picker is tried first; if it is missing or refused, the
		// document picker is used, and only if that fails too is the flag cleared.
		picking = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			try {
				host.startActivityForResult(new Intent(MediaStore.ACTION_PICK_IMAGES)
					.setType("image/*"), PICK_ALBUM);
				return;
			} catch (ActivityNotFoundException | SecurityException ignored) {
			}
		}
		try {
			host.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
				.setType("image/*").addCategory(Intent.CATEGORY_OPENABLE), PICK_ALBUM);
		} catch (ActivityNotFoundException | SecurityException ignored) {
			picking = false;
			refresh();
			toast("这台设备无法打开图片选择器");
		}
	}

	static void onPhotoResult(Activity activity, int request, int result, Intent data) {
		if (request != PICK_ALBUM) return;
		var editor = showing.get();
		// The result is dropped unless the shown editor belongs to the activity that received it,
		// is still alive, and is waiting for a pick. This filters out stale results after the page
		// closes.
		if (editor == null || editor.host != activity || !editor.alive() || !editor.picking) return;
		editor.picking = false;
		if (result != Activity.RESULT_OK || data == null || data.getData() == null) {
			editor.display("未选择图片，原来的图标未改变。");
			editor.refresh();
			return;
		}
		editor.readPhoto(data.getData());
	}

	private void readPhoto(Uri source) {
		busy = true;
		display("正在读取图片…");
		refresh();
		IO.execute(() -> {
			LauncherIconCropPhoto loaded;
			try {
				// Any read failure, including runtime errors from decoding, becomes null and is
				// reported on the UI thread, not thrown.
				loaded = LauncherIconCropPhoto.read(local, source);
			} catch (IOException | RuntimeException exception) {
				loaded = null;
			}
			final var input = loaded;
			host.runOnUiThread(() -> {
				if (!alive()) return;
				busy = false;
				// A fresh pick opens the cropper with no initial selection, anchored at the album
				// button.
				if (input != null) openCrop(album, input, null);
				else {
					display("无法读取此图片，请另选一张。原图标未改变。");
					refresh();
				}
			});
		});
	}

	private void recrop() {
		if (locked() || choice != -1 || photo == null) return;
		// Prefers the full source input kept from the last crop; after a reload only the stored
		// bitmap exists, so it is wrapped as the input.
		openCrop(recrop, photoInput == null
				? LauncherIconCropPhoto.stored(photo) : photoInput, photoCrop);
	}

	private void openCrop(View source, LauncherIconCropPhoto input,
			LauncherIconCropGeometry.Selection initial) {
		// Set before open, since the callback may clear it. If open returns false, the flag is
		// reset here, and the refresh below shows whichever lock state is left.
		cropping = true;
		if (!LauncherIconCropScreen.open(source, input, initial, selection -> {
			if (!alive()) return;
			cropping = false;
			if (selection == null) {
				display("已取消裁剪，保留原来的图标预览。");
				refresh();
			} else renderCrop(input, selection);
		})) {
			cropping = false;
			display("暂时无法打开裁剪，请重试。");
		}
		refresh();
	}

	private void renderCrop(LauncherIconCropPhoto input,
			LauncherIconCropGeometry.Selection selection) {
		busy = true;
		display("正在生成桌面预览…");
		refresh();
		IO.execute(() -> {
			Bitmap result;
			try {
				result = input.export(selection);
			} catch (RuntimeException exception) {
				result = null;
			}
			final var prepared = result;
			host.runOnUiThread(() -> {
				if (!alive()) return;
				busy = false;
				if (prepared == null) display("无法生成预览，请重试。原图标未改变。");
				else {
					// photo, photoInput and photoCrop are set together, so a later recrop matches
					// what the preview shows. Nothing is written to storage until save.
					photo = prepared;
					photoInput = input;
					photoCrop = selection;
					choice = -1;
					display(widgetAdded ? "仅预览 · 点「保存图标」才会更新桌面。"
						: "仅预览 · 点「保存图标」后可添加到桌面。");
					if (page.body.getParent() instanceof ScrollView) {
						// Scrolls the preview panel into view so the user sees the result of the
						// crop.
						page.body.getParent().requestChildFocus(page.body, previewPanel);
					}
				}
				refresh();
			});
		});
	}

	private void save() {
		if (locked()) return;
		// A built-in selection takes the applyBuiltIn path; only choice -1 saves the photo.
		if (choice != -1) {
			applyBuiltIn(choice);
			return;
		}
		var prepared = photo;
		if (prepared == null) return;
		busy = true;
		display("正在保存图片…");
		refresh();
		IO.execute(() -> {
			int outcome;
			try {
				NativeLauncherIcons.savePhoto(local, prepared);
				NativeLauncherIcons.useAlbum(local, true);
				// Default outcome, kept if the widget refresh throws after the file was already
				// written, and reported by the final retry message.
				outcome = 4;
			} catch (IOException | RuntimeException exception) {
				// A failed write posts its own UI update and returns, so storedPhoto and the album
				// flag keep their old meaning in the UI.
				host.runOnUiThread(() -> {
					if (!alive()) return;
					busy = false;
					display("图片未保存，请重试。");
					refresh();
				});
				return;
			}
			try {
				outcome = LauncherPhotoWidget.refresh(local);
			} catch (RuntimeException ignored) {
			}
			final var refreshed = outcome;
			host.runOnUiThread(() -> {
				if (!alive()) return;
				busy = false;
				// The file is on disk at this point whatever the widget outcome, so the
				// saved-photo preview becomes available.
				storedPhoto = prepared;
				var next = refreshed;
				// Outcome 5 makes the editor ask the launcher to add the widget, and the result of
				// requestAdd goes through the same branches below; if it throws, the retry message
				// is shown.
				if (next == 5) {
					try {
						next = LauncherPhotoWidget.requestAdd(host);
					} catch (RuntimeException ignored) {
						next = 4;
					}
				}
				if (next == 1) {
					widgetAdded = true;
					display("桌面图标已更新。");
				} else if (next == 2) {
					// The pin dialog answers asynchronously, so the editor locks and polls from
					// 250 ms on, for up to 4500 ms.
					waitingForPin = true;
					display("图片已保存，请在系统弹窗中确认添加。");
					pinCheckUntil = SystemClock.uptimeMillis() + 4500L;
					status.postDelayed(pinRefresh, 250L);
				} else if (next == 3) {
					display(MANUAL_NOTE);
				} else display("图片已保存，桌面暂未更新，可再次保存重试。");
				refresh();
			});
		});
	}

	private void refreshPin() {
		if (!alive() || !waitingForPin) return;
		widgetAdded = LauncherPhotoWidget.added(local);
		// Without window focus the system dialog is probably still open, so polling pauses. The
		// focus listener restarts it with a 2000 ms window once focus returns.
		if (!widgetAdded && !status.hasWindowFocus()) return;
		// For example, after focus returns the checks run at about 200, 450, … 1950 ms. The check
		// at about 2200 ms is past the deadline, so an unadded widget is then reported as not
		// added.
		if (!widgetAdded && SystemClock.uptimeMillis() < pinCheckUntil) {
			status.postDelayed(pinRefresh, 250L);
			return;
		}
		waitingForPin = false;
		display(widgetAdded ? "已添加桌面图标。" : "图片已保存，未添加到桌面，可再次保存重试。");
		refresh();
	}

	private void applyBuiltIn(int option) {
		if (locked()) return;
		busy = true;
		display("正在更新应用图标…");
		refresh();
		IO.execute(() -> {
			var applied = false;
			var refreshed = false;
			try {
				NativeLauncherIcons.apply(local, option);
				// The album flag is cleared only after apply succeeds, so a failed switch leaves
				// the photo icon in use.
				NativeLauncherIcons.useAlbum(local, false);
				applied = true;
			} catch (RuntimeException ignored) {
			}
			if (applied) {
				try {
					LauncherPhotoWidget.refresh(local);
					refreshed = true;
				} catch (RuntimeException ignored) {
				}
			} else refreshed = true;
			final var applied_ = applied;
			final var refreshed_ = refreshed;
			host.runOnUiThread(() -> {
				if (!alive()) return;
				busy = false;
				// current is re-read even on failure so the cards show what the system actually
				// has. On success choice follows it, which clears a previewed photo.
				current = NativeLauncherIcons.active(local);
				if (applied_) {
					widgetRefreshFailed = !refreshed_;
					choice = current;
					var text = option == 0
							? "已恢复默认应用图标。" : "已保存「" + NativeLauncherIcons.NAMES[option] + "」。";
					display(text + (refreshed_ ? "" : "桌面图标未刷新，可再次保存。"));
				} else display("未能切换应用图标，请重试。");
				refresh();
			});
		});
	}
}
