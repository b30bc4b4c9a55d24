/*
 * Builds and shows a modal dialog in which the player enters a story name, picks a gender and,
 * when the worldbook JSON offers any, a starting identity; the dialog then hands a JSON request
 * body to the screen to start the story. Glass derives one colour palette from CreatorTheme for a
 * given Context. It pushes surfaces toward white or black until they contrast with the theme's
 * opposite colour, then builds buttons, radios and state drawables from those colours. open checks
 * screen state and session, builds the view tree and wires the start button. configureWindow then
 * styles, sizes and shows the dialog, and on Android 12 and later switches its background with
 * cross-window blur.
 */
package cn.ka587.xingling;

import static cn.ka587.xingling.WorldbookNativeUi.dp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.Normalizer;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holder for static members only; the private constructor keeps it from being instantiated.
 */
final class WorldbookStoryEntry {
    /**
     * Out of 255, used for the translucent window; overBackdrop's factor .92156863 is this value
     * divided by 255.
     */
    private static final int GLASS_ALPHA = 235;
    /**
     * Corner radius in dp for buttons, radios and fields, while OUTER is the radius for the dialog
     * window itself.
     */
    private static final int INNER = 16;
    private static final int OUTER = 28;
    /**
     * Accent hues in degrees, picked by radio seed modulo 6: seed 4 gives 329, seed 7 wraps to
     * index 1 and gives 269.
     */
    private static final float[] HUES = { 224f, 269f, 171f, 36f, 329f, 196f };

    /**
     * Palette and widget factory bound to one Context; every colour field is fixed in the
     * constructor, and the per-radio colours are computed on each call.
     */
    static final class Glass {
        final CreatorTheme t = new CreatorTheme();
        final Context context;
        final int top, bottom, ink, muted, field, fieldEnd, fieldInk, fieldHint;

        Glass(Context value) {
            context = value;
            int baseTop = CreatorTheme.mix(t.strong, t.selectedTop, .20f);
            int baseBottom = CreatorTheme.mix(t.strong, t.selectedBottom, .35f);
            top = readableSurface(baseTop, true);
            bottom = readableSurface(baseBottom, true);
            // Text colour is checked against six surfaces, top and bottom both plain and
            // composited over black and over white, so it stays readable whatever shows through
            // the translucent window.
            ink = inkOn(t.ink, top, bottom, overBackdrop(top, Color.BLACK), overBackdrop(top, Color.WHITE),
                    overBackdrop(bottom, Color.BLACK), overBackdrop(bottom, Color.WHITE));
            muted = inkOn(t.muted, top, bottom, overBackdrop(top, Color.BLACK), overBackdrop(top, Color.WHITE),
                    overBackdrop(bottom, Color.BLACK), overBackdrop(bottom, Color.WHITE));
            // Field surfaces are blended with the control colour and judged as opaque, without
            // compositing over a backdrop.
            field = readableSurface(CreatorTheme.mix(top, t.control, .38f), false);
            fieldEnd = readableSurface(CreatorTheme.mix(bottom, t.control, .47f), false);
            // Field text and hint only need to read against the two field gradient ends.
            fieldInk = inkOn(t.ink, field, fieldEnd);
            fieldHint = inkOn(t.muted, field, fieldEnd);
        }

        // Colour as it appears at GLASS_ALPHA opacity over the given backdrop.
        private static int overBackdrop(int color, int backdrop) {
            // Worked number: 235 / 255 = 0.92156863, so the result keeps about 92% of the colour
            // and 8% of the backdrop.
            return CreatorTheme.mix(backdrop, color, .92156863f);
        }

        // Moves the colour toward white or black until it contrasts enough with the theme's opposite colour.
        private int readableSurface(int color, boolean transparent) {
            // A light theme brightens surfaces toward white and a dark theme darkens them toward
            // black.
            int target = t.light ? Color.WHITE : Color.BLACK;
            // Step 0 tests the unchanged colour, and each later step moves 5% further toward the
            // target, up to 95%; if step 3 is the first to reach 6.25:1, the result is 15% toward
            // the target, and if none does, the pure target is returned.
            for (int step = 0; step < 20; step++) {
                int candidate = CreatorTheme.mix(color, target, step / 20f);
                // Surfaces drawn translucently are judged as they look at glass alpha over the
                // opposite colour, not as raw colours.
                int compared = transparent ? overBackdrop(candidate, t.opposite) : candidate;
                if (CreatorTheme.ratio(t.opposite, compared) >= 6.25) return candidate;
            }
            return target;
        }

        private int inkOn(int preferred, int... surfaces) {
            // Passes the theme's opposite colour, a 4.65 contrast target and the given surfaces on
            // to CreatorTheme.readableOn.
            return CreatorTheme.readableOn(preferred, t.opposite, 4.65, surfaces);
        }

        /**
         * With false the window is fully opaque, and with true it uses GLASS_ALPHA; the border is
         * ink at alpha 54.
         */
        GradientDrawable window(boolean translucent) {
            int alpha = translucent ? GLASS_ALPHA : 255;
            return grad(CreatorTheme.alpha(top, alpha), CreatorTheme.alpha(bottom, alpha), OUTER,
                    CreatorTheme.alpha(ink, 54), 1);
        }

        GradientDrawable grad(int start, int end, int radiusDp, int stroke, int strokeDp) {
            GradientDrawable drawable = CreatorGlass.gradient(context, start, end, radiusDp, 0);
            // A stroke colour of 0 means no border is set at all.
            if (stroke != 0) drawable.setStroke(dp(context, strokeDp), stroke);
            return drawable;
        }

        /**
         * A StateListDrawable uses the first entry whose states match, so the order is needed:
         * focused plus checked, then checked alone, then focused, then disabled, and last the
         * empty set that matches everything. When selectable is false, the checked entries are
         * left out.
         */
        StateListDrawable states(int normalStart, int normalEnd, int selectedStart, int selectedEnd, int accent,
                                 boolean selectable) {
            StateListDrawable drawable = new StateListDrawable();
            if (selectable) {
                drawable.addState(new int[] { android.R.attr.state_focused, android.R.attr.state_checked },
                        grad(selectedStart, selectedEnd, INNER, accent, 2));
                drawable.addState(new int[] { android.R.attr.state_checked, -android.R.attr.state_focused },
                        grad(selectedStart, selectedEnd, INNER, CreatorTheme.alpha(accent, 155), 1));
            }
            drawable.addState(new int[] { android.R.attr.state_focused },
                    grad(normalStart, normalEnd, INNER, accent, 2));
            // Disabled controls always fall back to the plain field colours with no border,
            // whatever colours were passed in.
            drawable.addState(new int[] { -android.R.attr.state_enabled },
                    grad(field, fieldEnd, INNER, 0, 1));
            drawable.addState(new int[0], grad(normalStart, normalEnd, INNER,
                    CreatorTheme.alpha(accent, 48), 1));
            return drawable;
        }

        Button button(String label, boolean primary) {
            Button button = new Button(context);
            button.setAllCaps(false);
            button.setText(label);
            button.setTextSize(15f);
            // Both minimum setters get 48dp so the button keeps a full touch-target height and
            // width.
            button.setMinWidth(dp(context, 48));
            button.setMinHeight(dp(context, 48));
            button.setMinimumHeight(dp(context, 48));
            // Removing the state animator and the background tint keeps the platform's elevation
            // and tint from altering the custom gradient background.
            button.setStateListAnimator(null);
            button.setBackgroundTintList(null);
            // Primary buttons use the theme's selected colours, and secondary ones reuse the field
            // colours.
            int start = primary ? readableSurface(t.selectedTop, false) : field;
            int end = primary ? readableSurface(t.selectedBottom, false) : fieldEnd;
            int buttonInk = inkOn(t.ink, start, end);
            // The disabled entry comes first because ColorStateList also takes the first match;
            // disabled text uses the field hint colour.
            button.setTextColor(new ColorStateList(
                    new int[][] { new int[] { -android.R.attr.state_enabled }, new int[0] },
                    new int[] { fieldHint, buttonInk }));
            ColorStateList ripple = ColorStateList.valueOf(CreatorTheme.alpha(buttonInk, 44));
            // The normal colours are passed again as the selected pair because buttons are not
            // selectable, so no checked states are added.
            StateListDrawable states = states(start, end, start, end, buttonInk, false);
            // The white mask shape limits the ripple to the same rounded corners as the
            // background.
            GradientDrawable mask = WorldbookNativeUi.shape(context, Color.WHITE, 0, INNER);
            button.setBackground(new RippleDrawable(ripple, states, mask));
            button.setPaddingRelative(dp(context, 12), dp(context, 5), dp(context, 12), dp(context, 5));
            return button;
        }

        RadioButton radio(String label, String overview, String value, int seed) {
            RadioButton radio = new RadioButton(context);
            radio.setId(View.generateViewId());
            // The tag carries the value that the start handler later sends, such as "male" or an
            // identity id.
            radio.setTag(value);
            // Worked example: label "A" and overview "bc" give "A\nbc" of length 4, so the bold
            // span covers 0 to 1 and the smaller overview span covers 2 to 4, skipping the
            // newline.
            String all = overview.isEmpty() ? label : label + '\n' + overview;
            SpannableString text = new SpannableString(all);
            if (!label.isEmpty()) text.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, label.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (!overview.isEmpty()) text.setSpan(new RelativeSizeSpan(.90f), label.length() + 1, all.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            radio.setText(text);
            radio.setTextSize(15f);
            radio.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            radio.setMinHeight(dp(context, 48));
            radio.setMinimumHeight(dp(context, 48));
            // The seed must not be negative, or the modulo gives a negative array index.
            float hue = HUES[seed % HUES.length];
            // Light themes get a more saturated, darker accent, and dark themes a paler, brighter
            // one.
            int accent = Color.HSVToColor(new float[] { hue, t.light ? .76f : .42f, t.light ? .53f : .96f });
            int normalStart = readableSurface(CreatorTheme.mix(top, accent, t.light ? .064f : .16f), false);
            int normalEnd = readableSurface(CreatorTheme.mix(bottom, accent, t.light ? .12f : .24f), false);
            int selectedStart = readableSurface(CreatorTheme.mix(top, accent, t.light ? .13f : .24f), false);
            int selectedEnd = readableSurface(CreatorTheme.mix(bottom, accent, t.light ? .20f : .32f), false);
            // Option text starts as theme ink blended toward the accent, then is checked against
            // all four gradient ends so it reads when checked and when unchecked.
            int optionInk = inkOn(CreatorTheme.mix(t.ink, accent, t.light ? .64f : .56f), normalStart, normalEnd,
                    selectedStart, selectedEnd);
            radio.setTextColor(optionInk);
            radio.setButtonTintList(ColorStateList.valueOf(optionInk));
            radio.setBackgroundTintList(null);
            radio.setBackground(new RippleDrawable(ColorStateList.valueOf(CreatorTheme.alpha(optionInk, 43)),
                    states(normalStart, normalEnd, selectedStart, selectedEnd, optionInk, true),
                    WorldbookNativeUi.shape(context, Color.WHITE, 0, INNER)));
            radio.setPaddingRelative(dp(context, 9), dp(context, 7), dp(context, 10), dp(context, 7));
            return radio;
        }
    }

    private WorldbookStoryEntry() {
    }

    /**
     * Does nothing when the screen is busy or its stamp is no longer current; a missing book or
     * session shows an error instead of the dialog.
     */
    static void open(NativeStoryWorld.Screen screen, String owner, JSONObject data, Runnable started) {
        if (screen.busy || !screen.current(screen.stamp)) return;
        final JSONObject book = data == null ? null : data.optJSONObject("book");
        if (book == null) {
            screen.error("未找到世界书，请返回后重试。");
            return;
        }
        // The session key is captured here and compared again on tap, so logging out or switching
        // account while the dialog is open dismisses it instead of starting.
        final String session = screen.api.worldbookSessionKey();
        if (session.isEmpty()) {
            screen.error("请重新登录后再开启剧情。");
            return;
        }
        // The stamp is captured for the same reason; a newer stamp by tap time means this dialog
        // belongs to an outdated screen state.
        final int stamp = screen.stamp;
        AlertDialog.Builder builder = screen.alert();
        Context context = builder.getContext();
        Glass glass = new Glass(context);
        LinearLayout root = WorldbookNativeUi.col(context);
        root.setTag("worldbook-identity-panel");
        // Letting the root take focus before its descendants lets configureWindow's requestFocus
        // land on the root, so the name field is not focused automatically.
        root.setFocusableInTouchMode(true);
        root.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        ScrollView scroll = new ScrollView(context);
        scroll.setTag("worldbook-identity-scroll");
        scroll.setClipToPadding(false);
        // The scroll view only wraps its content, because the window height is WRAP_CONTENT.
        scroll.setFillViewport(false);
        LinearLayout panel = WorldbookNativeUi.col(context);
        panel.setPadding(dp(context, 16), dp(context, 8), dp(context, 16), dp(context, 16));
        scroll.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout header = WorldbookNativeUi.row(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = WorldbookNativeUi.text(context, "选择主角身份", 21, glass.ink, true);
        title.setAccessibilityHeading(true);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button close = glass.button("关闭", false);
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        closeParams.setMarginStart(dp(context, 8));
        header.addView(close, closeParams);
        WorldbookNativeUi.add(panel, header, 0);
        TextView bookTitle = WorldbookNativeUi.text(context, book.optString("title", "世界书"), 16, glass.ink, true);
        bookTitle.setBreakStrategy(Layout.BREAK_STRATEGY_BALANCED);
        WorldbookNativeUi.add(panel, bookTitle, 2);
        TextView privacy = WorldbookNativeUi.text(context, "仅为当前剧情创建存档，不会修改账号或聊天角色。",
                13, glass.muted, false);
        privacy.setLineSpacing(dp(context, 2), 1f);
        WorldbookNativeUi.add(panel, privacy, 4);
        TextView nameLabel = section(panel, glass, "剧情称呼", 14);
        EditText name = new EditText(context);
        name.setTag("worldbook-identity-name");
        name.setId(View.generateViewId());
        // The id is generated first because setLabelFor needs it to tie the section label to the
        // field for accessibility.
        nameLabel.setLabelFor(name.getId());
        name.setSingleLine(true);
        name.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        name.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        name.setTextSize(16f);
        name.setTextColor(glass.fieldInk);
        name.setHintTextColor(glass.fieldHint);
        name.setHint("输入你在剧情中的名字");
        // Caps the name at 32 UTF-16 chars while typing.
        name.setFilters(new InputFilter[] { new InputFilter.LengthFilter(32) });
        name.setMinimumHeight(dp(context, 48));
        name.setBackgroundTintList(null);
        name.setBackground(glass.states(glass.field, glass.fieldEnd, glass.field, glass.fieldEnd, glass.fieldInk, false));
        name.setPaddingRelative(dp(context, 12), dp(context, 7), dp(context, 12), dp(context, 7));
        // The Done action hides the keyboard and drops focus; other actions return false so
        // default handling still runs.
        name.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_DONE) return false;
            WorldbookNativeUi.hide(screen.a, name);
            name.clearFocus();
            return true;
        });
        WorldbookNativeUi.add(panel, name, 6);

        RadioGroup identities = new RadioGroup(context);
        identities.setTag("worldbook-identity-options");
        identities.setOrientation(LinearLayout.VERTICAL);
        JSONArray options = WorldbookNativeUi.list(book, "identity_options");
        // Options without an id are skipped, but the loop index is still the colour seed, so each
        // option's hue follows its position in the JSON array.
        for (int i = 0; i < options.length(); i++) {
            JSONObject option = options.optJSONObject(i);
            String id = WorldbookNativeUi.getText(option, "id");
            if (id.isEmpty()) continue;
            RadioButton radio = glass.radio(option.optString("name", id),
                    WorldbookNativeUi.getText(option, "overview"), id, i);
            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The top margin is added only before the second and later radios, so the first sits
            // flush.
            if (identities.getChildCount() > 0) params.topMargin = dp(context, 7);
            identities.addView(radio, params);
        }
        // The identity heading and group appear only when at least one option had an id; otherwise
        // no identity is required to start.
        boolean hasIdentities = identities.getChildCount() > 0;
        if (hasIdentities) {
            section(panel, glass, "开局身份", 14);
            WorldbookNativeUi.add(panel, identities, 6);
        }

        section(panel, glass, "你的性别", 14);
        RadioGroup genders = new RadioGroup(context);
        genders.setTag("worldbook-identity-gender");
        genders.setOrientation(LinearLayout.HORIZONTAL);
        RadioGroup.LayoutParams male = new RadioGroup.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        RadioGroup.LayoutParams female = new RadioGroup.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        female.setMarginStart(dp(context, 7));
        // Seeds 4 and 5 give the two gender radios hues 329 and 196.
        genders.addView(glass.radio("男", "", "male", 4), male);
        genders.addView(glass.radio("女", "", "female", 5), female);
        WorldbookNativeUi.add(panel, genders, 6);

        Button start = glass.button("开始剧情", true);
        start.setTag("worldbook-identity-start");
        start.setEnabled(false);
        // One listener serves both groups: start is enabled only when a gender is checked and, if
        // identities exist, one of them is checked too; the name is checked only on tap.
        RadioGroup.OnCheckedChangeListener changed = (group, checked) -> start.setEnabled(
                genders.getCheckedRadioButtonId() != View.NO_ID
                        && (!hasIdentities || identities.getCheckedRadioButtonId() != View.NO_ID));
        genders.setOnCheckedChangeListener(changed);
        identities.setOnCheckedChangeListener(changed);
        WorldbookNativeUi.add(panel, start, 12);

        AlertDialog dialog = builder.setView(root).create();
        // Outside taps do nothing, so the dialog closes only through the close button, a cancel,
        // or a start.
        dialog.setCanceledOnTouchOutside(false);
        close.setOnClickListener(view -> dialog.cancel());
        start.setOnClickListener(view -> {
            // Ignores taps that arrive after the dialog has closed or while start is disabled.
            if (!dialog.isShowing() || !start.isEnabled()) return;
            // If the screen became busy, moved to a newer stamp or changed session, the dialog
            // just closes without starting.
            if (screen.busy || !screen.current(stamp) || !WorldbookNativeUi.sameSession(screen.api, session)) {
                dialog.dismiss();
                return;
            }
            View gender = genders.findViewById(genders.getCheckedRadioButtonId());
            View identity = identities.findViewById(identities.getCheckedRadioButtonId());
            if (gender == null || (hasIdentities && identity == null)) return;
            // The name is trimmed and NFC-normalized, so whitespace-only input counts as empty and
            // shows a field error instead of starting.
            String entry = Normalizer.normalize(name.getText().toString().trim(), Normalizer.Form.NFC);
            if (entry.isEmpty()) {
                name.setError("请填写剧情称呼");
                name.requestFocus();
                return;
            }
            // Disabling start before dismissing blocks a second submit from a quick double tap.
            start.setEnabled(false);
            // The revision comes from data with optInt, so a missing revision is sent as 0;
            // identity_id is added only when an identity was chosen.
            JSONObject body = NativeStoryWorld.json("revision", data.optInt("revision"),
                    "player_gender", gender.getTag(), "player_name", entry);
            if (identity != null) NativeStoryWorld.put(body, "identity_id", identity.getTag());
            WorldbookNativeUi.hide(screen.a, name);
            dialog.dismiss();
            screen.worldbookStart(owner, body, started);
        });
        // Listeners are all set by now because configureWindow is what shows the dialog.
        configureWindow(dialog, root, glass);
    }

    private static TextView section(LinearLayout parent, Glass glass, String text, int top) {
        TextView label = WorldbookNativeUi.text(glass.context, text, 15, glass.ink, true);
        label.setAccessibilityHeading(true);
        WorldbookNativeUi.add(parent, label, top);
        return label;
    }

    /**
     * Must be called after create, since it styles the window, shows the dialog and only then
     * sizes the window.
     */
    private static void configureWindow(AlertDialog dialog, View content, Glass glass) {
        Window window = dialog.getWindow();
        if (window == null) return;
        // Starts with the opaque background; the blur listener may switch it to the translucent
        // one.
        window.setBackgroundDrawable(glass.window(false));
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setDimAmount(.47f);
        // Window animations are turned off when RoleCardEffects.motion reports false.
        if (!RoleCardEffects.motion(glass.context)) window.setWindowAnimations(0);
        dialog.show();
        // Clearing this flag after show lets the window bring up the soft keyboard for the name
        // field.
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        int screenWidth = glass.context.getResources().getDisplayMetrics().widthPixels;
        WindowMetrics metrics = window.getWindowManager().getCurrentWindowMetrics();
        Insets insets = metrics.getWindowInsets().getInsetsIgnoringVisibility(
                WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        // Usable width is the smaller of the display width and the window bounds minus system bars
        // and cutout. Example at density 2 with 800 px usable: min(940, 800 - 56) gives 744 px,
        // and Math.max keeps the width at least 1.
        int width = Math.min(screenWidth, metrics.getBounds().width() - insets.left - insets.right);
        window.setLayout(Math.max(1, Math.min(dp(glass.context, 470), width - dp(glass.context, 28))),
                WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        content.requestFocus();
        // Cross-window blur APIs exist only from Android 12 (API 31) onward.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;
        WindowManager manager = window.getWindowManager();
        // A translucent pixel format is needed for the background to show the blurred content
        // behind the window.
        window.setFormat(PixelFormat.TRANSLUCENT);
        // Switches to a translucent, blurred background while cross-window blur is available.
        Consumer<Boolean> listener = enabled -> {
            // Calls that arrive after the dialog has closed are ignored.
            if (!dialog.isShowing()) return;
            window.setBackgroundDrawable(glass.window(enabled));
            window.setBackgroundBlurRadius(enabled ? dp(glass.context, 22) : 0);
            // The dim is lighter while blur is active, because the blur already separates the
            // dialog from what is behind it.
            window.setDimAmount(enabled ? .36f : .47f);
        };
        // The listener is unregistered on dismiss so the window manager no longer holds the
        // dialog's window and palette.
        dialog.setOnDismissListener(done -> manager.removeCrossWindowBlurEnabledListener(listener));
        manager.addCrossWindowBlurEnabledListener(glass.context.getMainExecutor(), listener);
    }
}
