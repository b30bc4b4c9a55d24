/*
 * Rebuilds an existing voice-cloning settings screen in place, reaching its private fields and
 * methods by reflection and replacing its old entry row with a workbench of three method cards.
 * install checks the host layout, then a Studio builds the card panel, hides the old controls and
 * moves the host form under a new operations card. Until applyPolicy passes a server policy to the
 * panel found by TAG, the cards stay disabled and choose does nothing. The host screen also calls
 * the static helpers here to choose the public or private upload category, map the extra
 * role-filter scopes, and drop stale voice-list responses.
 */
package cn.ka587.xingling;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.WeakHashMap;

import org.json.JSONObject;

/** Installs the voice-creation workbench inside the supported native settings screen. */
public final class NativeVoiceStudio {
    /**
     * Tag on the StudioPanel. install uses it to refuse a second install, and applyPolicy uses it
     * to find the panel again.
     */
    private static final String TAG = "voice-studio-321";
    /**
     * Category that uploadCategory returns in place of the default when the public radio is
     * checked; publicUpload tests for exactly this value.
     */
    private static final String PUBLIC_CATEGORY = "__studio_confirmed_public_clone__";
    /**
     * Tag on the public radio button, which uploadCategory, policy and choose use to find it
     * without keeping a reference.
     */
    private static final String PUBLIC_TAG = "voice-clone-public-confirmed";

    /**
     * TITLES, SUB, ICONS and METHOD_HUES are indexed by mode: 0 is text design, 1 is online
     * recording, 2 is picking a file. They must keep three entries to match the cards and
     * shortcuts arrays.
     */
    private static final String[] TITLES = {"文字描述设计", "在线录制克隆", "选择文件克隆"};
    private static final String[] SUB = {"不用录音 · 生成 3 个候选试听", "用麦克风录制 5–30 秒", "使用已有录音 · 最大 10 MB"};
    private static final String[] ICONS = {"design", "mic", "audio-file"};
    private static final int[] METHOD_HUES = {0xffb497e9, 0xff71cfe6, 0xffe2b478};
    /**
     * Keeps 85% of the mode's hue and takes 15% from the theme accent, so the three modes stay
     * distinct but share the theme tint.
     */
    private static int methodTone(Context context, int mode) {
        return mix(METHOD_HUES[mode], NativeVoiceControls.accent(context), 0.15f);
    }

    /**
     * OTHER_SCOPES and OTHER_GENDERS are paired by index, so choice w in the picker sets scope
     * OTHER_SCOPES[w].
     */
    private static final String[] OTHER_SCOPES = {"other_clones", "other_male", "other_female", "other_neutral"};
    private static final String[] OTHER_GENDERS = {"全部", "男声", "女声", "中性／未知"};
    private static final String OTHER_ROLE_TAG = "other-clone-filter";

    /**
     * Request counter per screen object. Weak keys let a discarded screen drop its entry.
     */
    private static final WeakHashMap<Object, Integer> PROFILE_REQUESTS = new WeakHashMap<>();

    private NativeVoiceStudio() {}

    /**
     * Walks up from the display-name field through form, body, scroll view and root. Any missing
     * field or failed cast throws and is caught, which leaves the original controls untouched.
     */
    public static void install(Object screen) {
        try {
            TextView file = (TextView) field(screen, "fileButton");
            LinearLayout form = (LinearLayout) ((View) field(screen, "displayName")).getParent();
            LinearLayout body = (LinearLayout) form.getParent();
            ScrollView scroll = (ScrollView) body.getParent();
            LinearLayout root = (LinearLayout) scroll.getParent();
            if (root.findViewWithTag(TAG) != null) return;
            LinearLayout row = (LinearLayout) file.getParent();
            View designer = form.findViewWithTag("voice-design-entry");
            View recorder = row.getChildAt(0);
            // Requires a two-child row with the recorder first and all three host entry points
            // clickable, because Studio later drives them through performClick.
            if (designer == null || row.getChildCount() != 2 || recorder == file || !recorder.hasOnClickListeners()
                    || !designer.hasOnClickListeners() || !file.hasOnClickListeners()) return;
            // onAudioPicked is kept so Studio can clear a prepared sample by invoking it with a
            // null Uri.
            Method picked = screen.getClass().getDeclaredMethod("onAudioPicked", Uri.class);
            picked.setAccessible(true);
            new Studio(screen, root, body, scroll, form, row, file, recorder, designer, picked, (CheckBox) field(screen, "confirmation")).attach();
        } catch (Exception e) {
            Log.w("NativeVoiceStudio", "Keeping legacy voice controls: " + e.getClass().getSimpleName());
        }
    }

    private static RadioButton visibilityChoice(Context c, String text, int ink) {
        RadioButton b = new RadioButton(c);
        b.setId(View.generateViewId());
        b.setText(text);
        b.setTextColor(ink);
        b.setMinHeight(dp(c, 48));
        b.setMinimumWidth(dp(c, 48));
        b.setPadding(dp(c, 5), 0, dp(c, 5), 0);
        b.setButtonTintList(ColorStateList.valueOf(NativeVoiceControls.readable(
                NativeVoiceControls.accent(c), NativeVoiceControls.bg(c))));
        return b;
    }

    /**
     * Builds the scope chooser. It starts on private, and each option takes an equal half of the
     * row width.
     */
    private static View visibilityControl(Context c, int ink, int muted) {
        LinearLayout box = column(c);
        TextView heading = label(c, "音色使用范围", 14, ink, true);
        heading.setAccessibilityHeading(true);
        box.addView(heading);
        RadioGroup group = new RadioGroup(c);
        group.setOrientation(LinearLayout.HORIZONTAL);
        box.addView(group);
        RadioButton privateChoice = visibilityChoice(c, "私有", ink);
        RadioButton publicChoice = visibilityChoice(c, "公开", ink);
        privateChoice.setTag("voice-clone-private");
        publicChoice.setTag(PUBLIC_TAG);
        group.addView(privateChoice, new RadioGroup.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        group.addView(publicChoice, new RadioGroup.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        group.check(privateChoice.getId());
        TextView notice = label(c, "私有：仅自己可用。连续十个月未使用，音色将自动删除。"
                + "\n公开：所有人可使用。公开后不可撤销；连续十个月无人使用，音色将自动删除。", 13, muted, false);
        box.addView(notice);
        notice.setTag("voice-clone-visibility-notice");
        // Any switch to public that does not carry the group's selected flag is reverted to
        // private at once and a confirmation dialog opens instead. The positive button sets the
        // flag around its own check so this listener lets the second call through, then clears it.
        // If public has been disabled in the meantime, the choice stays private.
        group.setOnCheckedChangeListener((changed, id) -> {
            if (id != publicChoice.getId() || changed.isSelected()) return;
            changed.check(privateChoice.getId());
            NativeVoiceControls.dialog(c).setTitle("确认公开音色？")
                    .setMessage("公开：所有人可使用。公开后不可撤销；连续十个月无人使用，音色将自动删除。\n请确认你已取得声音权利人的克隆和公开授权。")
                    .setNegativeButton("保持私有", null)
                    .setPositiveButton("我已获授权，公开", (d, w) -> {
                        if (publicChoice.isEnabled()) { changed.setSelected(true); changed.check(publicChoice.getId()); changed.setSelected(false); }
                    }).show();
        });
        return box;
    }

    /**
     * Reads the radio from the screen's root view. It returns def when public is unchecked, when
     * the control was never installed, or when reflection fails.
     */
    public static String uploadCategory(Object screen, String def) {
        try {
            RadioButton publicChoice = (RadioButton) ((View) field(screen, "root")).findViewWithTag(PUBLIC_TAG);
            return publicChoice != null && publicChoice.isChecked() ? PUBLIC_CATEGORY : def;
        } catch (ReflectiveOperationException ignored) { return def; }
    }

    public static boolean publicUpload(String category) { return PUBLIC_CATEGORY.equals(category); }

    /**
     * Inserts the filter button right after the tabs container, found through the first tab's
     * parent. It gives up unless that container sits in a LinearLayout.
     */
    public static void installRoleFilter(Object screen) {
        try {
            ViewGroup tabs = (ViewGroup) ((TextView[]) field(screen, "tabs"))[0].getParent();
            if (!(tabs.getParent() instanceof LinearLayout)) return;
            LinearLayout column = (LinearLayout) tabs.getParent();
            Context c = column.getContext();
            Method setScope = screen.getClass().getDeclaredMethod("setScope", String.class);
            setScope.setAccessible(true);
            Button filter = NativeVoiceControls.button(c, "其他克隆音色");
            filter.setTag(OTHER_ROLE_TAG); filter.setOnClickListener(v -> {
                int current = -1;
                // current stays -1 when the screen's scope is not one of OTHER_SCOPES or cannot be
                // read, and is passed to the chooser as the current index.
                try { current = Arrays.asList(OTHER_SCOPES).indexOf(field(screen, "scope")); } catch (ReflectiveOperationException ignored) {}
                NativeVoiceControls.choose(c, "其他克隆音色 · 筛选", OTHER_GENDERS, current, (d, w) -> {
                    // w indexes OTHER_SCOPES directly. A reflective failure only shows a toast,
                    // and the scope is left unchanged.
                    try { setScope.invoke(screen, OTHER_SCOPES[w]); }
                    catch (ReflectiveOperationException e) { Toast.makeText(c, "暂时无法切换音色，请重试", Toast.LENGTH_SHORT).show(); }
                });
            });
            column.addView(filter, column.indexOfChild(tabs) + 1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } catch (Exception e) { Log.w("NativeVoiceStudio", "Role filter unavailable", e); }
    }

    /**
     * Highlights the filter and appends the chosen gender label when scope is one of OTHER_SCOPES.
     * For example, "other_female" gives index 2 and the suffix OTHER_GENDERS[2]. Any other scope
     * gives index -1, no highlight and the bare label.
     */
    public static void syncRoleFilter(Object screen, String scope) {
        try {
            TextView filter = (TextView) ((View) field(screen, "root")).findViewWithTag(OTHER_ROLE_TAG);
            if (filter == null) return;
            int index = Arrays.asList(OTHER_SCOPES).indexOf(scope); if (filter instanceof Button)
                NativeVoiceControls.paint((Button) filter, NativeVoiceControls.bg(filter.getContext()),
                        NativeVoiceControls.accent(filter.getContext()), index >= 0, false);
            filter.setText(index >= 0 ? "其他克隆音色 · " + OTHER_GENDERS[index] : "其他克隆音色");
        } catch (ReflectiveOperationException ignored) {}
    }

    /**
     * roleOwner maps all four extra scopes to "other_clones". roleGender gives a gender only for
     * the three gendered scopes, so "other_clones" falls through to def.
     */
    public static String roleOwner(String scope, String def) { return Arrays.asList(OTHER_SCOPES).contains(scope) ? "other_clones" : def; }
    public static String roleGender(String scope, String def) { switch (scope) { case "other_male": return "male";
        case "other_female": return "female"; case "other_neutral": return "neutral"; default: return def; } }

    /** Only the newest asynchronous voice-list request may apply its result to the UI. */
    public static NativeApiClient.JsonCallback latestRoleRequest(Object screen, NativeApiClient.JsonCallback callback) {
        // Each call bumps the screen's counter and captures the new value. After two calls the
        // stored id is 2, so the callback made with id 1 finds a mismatch and drops its result.
        int id = PROFILE_REQUESTS.getOrDefault(screen, 0) + 1; PROFILE_REQUESTS.put(screen, id);
        return result -> { if (Integer.valueOf(id).equals(PROFILE_REQUESTS.get(screen))) callback.onResult(result); };
    }

    /**
     * Forwards the JSON "policy" object to the installed Studio. It does nothing when the panel is
     * absent or the key is missing.
     */
    public static void applyPolicy(Object screen, JSONObject root) {
        try {
            View existing = ((View) field(screen, "root")).findViewWithTag(TAG); JSONObject policy = root.optJSONObject("policy");
            if (existing == null || policy == null) return;
            if (existing instanceof StudioPanel) ((StudioPanel) existing).owner.policy(policy);
        } catch (Exception e) { Log.w("NativeVoiceStudio", "Policy display not available"); }
    }

    /**
     * getDeclaredField looks only at the runtime class itself, not its superclasses. setAccessible
     * lets it read private fields.
     */
    private static Object field(Object target, String name) throws ReflectiveOperationException {
        Field f = target.getClass().getDeclaredField(name); f.setAccessible(true); return f.get(target);
    }

    /**
     * Reads a static int field of NativeUi by name and forces full alpha. Any failure returns
     * fallback.
     */
    private static int palette(String name, int fallback) {
        try { Field f = Class.forName("cn.ka587.xingling.NativeUi").getDeclaredField(name); f.setAccessible(true); return f.getInt(null) | 0xff000000; }
        catch (Exception ignored) { return fallback; }
    }

    private static int dp(Context c, float dp) {
        return Math.round(dp * c.getResources().getDisplayMetrics().density);
    }

    /**
     * Interpolates each RGB channel linearly and always returns an opaque color. For example,
     * black and white at 0.5 give round(127.5) = 128 per channel, which is 0xff808080.
     */
    private static int mix(int from, int to, float amount) {
        return Color.rgb(Math.round(Color.red(from) * (1 - amount) + Color.red(to) * amount), Math.round(Color.green(from) * (1 - amount) + Color.green(to) * amount), Math.round(Color.blue(from) * (1 - amount) + Color.blue(to) * amount));
    }

    /**
     * Replaces only the alpha byte. For example, 154 makes the color about 60% opaque while
     * keeping its RGB.
     */
    private static int alpha(int color, int alpha) { return (color & 0x00ffffff) | (alpha << 24); }

    /**
     * sRGB channel to linear light, as in the WCAG relative luminance formula.
     */
    private static double channel(int value) {
        double c = value / 255.0; return c <= 0.04045 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }

    /**
     * WCAG relative luminance, which weights the linear red, green and blue channels.
     */
    private static double light(int color) {
        return 0.2126 * channel(Color.red(color)) + 0.7152 * channel(Color.green(color)) + 0.0722 * channel(Color.blue(color));
    }

    /**
     * Picks black over light backgrounds (luminance above 0.179) and white otherwise. It then
     * moves color toward that target in tenths until the contrast ratio reaches 4.55, just above
     * the 4.5:1 AA threshold. Step 10 is the target itself, and the target is also returned if
     * nothing earlier passes.
     */
    private static int readable(int color, int bg) {
        int target = light(bg) > 0.179 ? 0xff000000 : 0xffffffff; double bLight = light(bg);
        for (int i = 0; i <= 10; i++) {
            int candidate = mix(color, target, i / 10f); double l = light(candidate);
            if ((Math.max(l, bLight) + 0.05) / (Math.min(l, bLight) + 0.05) >= 4.55) return candidate;
        }
        return target;
    }

    /**
     * Diagonal two-stop gradient from top-left to bottom-right, with a 1dp stroke and a corner
     * radius given in dp.
     */
    private static GradientDrawable glass(Context c, int top, int bottom, int stroke, int radius) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] {top, bottom});
        drawable.setCornerRadius(dp(c, radius)); drawable.setStroke(dp(c, 1), stroke); return drawable;
    }

    private static TextView label(Context c, String text, int sp, int color, boolean bold) {
        TextView v = new TextView(c); v.setText(text); v.setTextSize(sp); v.setTextColor(color); if (bold) v.setTypeface(null, Typeface.BOLD); return v;
    }

    private static LinearLayout column(Context c) {
        LinearLayout item = new LinearLayout(c); item.setOrientation(LinearLayout.VERTICAL); return item;
    }

    /** Back-button row with a centered title. */
    public static LinearLayout toolbar(Context c, String title, Runnable back) {
        // The back button is a fixed 48dp square. The title takes the remaining width with weight
        // 1 and is centered within it.
        LinearLayout row = new LinearLayout(c); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(c, 16), dp(c, 10), dp(c, 16), dp(c, 8));
        int size = dp(c, 48); ImageButton button = NativeVoiceControls.toolbarButton(c, "返回", "back"); button.setOnClickListener(v -> back.run());
        row.addView(button, new LinearLayout.LayoutParams(size, size));
        TextView text = label(c, title, 19, NativeVoiceControls.readable(NativeVoiceControls.ink(c), NativeVoiceControls.bg(c)), true);
        text.setGravity(Gravity.CENTER); text.setAccessibilityHeading(true); text.setPadding(dp(c, 10), 0, dp(c, 10), 0);
        row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)); return row;
    }

    public static ImageButton refreshButton(Context c) {
        return NativeVoiceControls.toolbarButton(c, "刷新语音克隆", "refresh");
    }
    public static Spinner sampleGender(Context c, TextView name) {
        return NativeVoiceControls.genderPicker(c, name, new String[] {"女声", "男声", "中性"});
    }

    /**
     * Styling depends on the exact button text: the upload label gets action level 2, the listen
     * label gets level 1 plus a play glyph, and any other text stays a plain button.
     */
    public static TextView nativeButton(Context c, String text, int tone) {
        Button button = NativeVoiceControls.button(c, text);
        if ("上传并开始克隆".equals(text)) NativeVoiceControls.action(button, 2);
        else if ("试听".equals(text)) {
            NativeVoiceControls.action(button, 1);
            NativeVoiceControls.smallGlyph(button, "play", 1);
        }
        return button;
    }

    public static TextView recorderButton(Context c, String text) {
        return NativeVoiceControls.button(c, text);
    }

    /**
     * Follows the system animator setting. Every animation below checks it and jumps straight to
     * the end state when it is off.
     */
    private static boolean motion() { return ValueAnimator.areAnimatorsEnabled(); }

    /**
     * Carries TAG and a back reference, so applyPolicy can reach the owning Studio from the view
     * tree alone.
     */
    private static final class StudioPanel extends LinearLayout {
        final Studio owner; StudioPanel(Context c, Studio owner) { super(c); this.owner = owner; setOrientation(VERTICAL); setTag(TAG); }
    }

    /**
     * Ties the reflected host views to the new workbench views. selection is -1 until a card is
     * chosen. lastSampleMode remembers the last recording or file mode so a switch between them
     * can reset the sample. enabled stays false until a policy arrives.
     */
    static final class Studio {
        final Object screen; final LinearLayout root, body, form, oldRow; final TextView file; final View recorder, designer; final Method picked; final CheckBox confirmation;
        final Context context; final int panel, ink, muted;
        final LinearLayout hero, choices, operations, dock; final FrameLayout stack; final Halo halo; final TextView notice, source, status;
        final Card[] cards = new Card[3]; final ImageButton[] shortcuts = new ImageButton[3]; final ScrollView scroll; final Button action, close;
        int selection = -1, lastSampleMode = -1;
        boolean enabled = false;

        Studio(Object s, LinearLayout r, LinearLayout b, ScrollView sc, LinearLayout f, LinearLayout row, TextView fileView, View rec, View d, Method m, CheckBox conf) {
            screen = s; root = r; body = b; scroll = sc; form = f; oldRow = row; file = fileView; recorder = rec; designer = d; picked = m; confirmation = conf;
            // Text color is run through readable against the panel background so body text keeps
            // AA contrast.
            context = r.getContext(); panel = NativeVoiceControls.bg(context); ink = readable(NativeVoiceControls.ink(context), panel); muted = NativeVoiceControls.muted(context, panel);
            // The halo starts invisible and is hidden from accessibility because it is only
            // decoration over the cards.
            hero = new StudioPanel(context, this); choices = column(context); stack = new FrameLayout(context); halo = new Halo(context); halo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            operations = column(context); dock = new LinearLayout(context); dock.setGravity(Gravity.CENTER);
            notice = label(context, "正在读取克隆配置，如长时间未加载可点右上角刷新。", 12, muted, false);
            source = label(context, "", 14, ink, true); status = label(context, "", 12, muted, false); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            action = NativeVoiceControls.button(context, ""); close = NativeVoiceControls.button(context, "收起");
        }

        int tone() { return NativeVoiceControls.accent(context); }

        /**
         * Builds the header, the card stack with its halo overlay, the notice and the manage
         * button. It then hides the host list and old controls, puts the panel above the form,
         * injects the operations card and scope chooser into the form, and wires the listeners.
         */
        void attach() {
            LinearLayout top = new LinearLayout(context); top.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout text = column(context); TextView title = label(context, "音色工坊", 27, ink, true); title.setAccessibilityHeading(true); text.addView(title);
            TextView sub = label(context, "用文字、录音或文件创建音色，再到音色库试听和管理。", 13, muted, false); sub.setPadding(0, dp(context, 4), 0, 0); text.addView(sub);
            top.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)); top.addView(new WaveBadge(context), new LinearLayout.LayoutParams(dp(context, 45), dp(context, 45)));
            top.setPadding(dp(context, 3), dp(context, 4), dp(context, 3), dp(context, 16)); hero.addView(top);

            // The halo is added after choices so the FrameLayout draws it above the cards. It
            // stays a 1x1 placeholder until positionHalo sizes it.
            stack.addView(choices, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); stack.addView(halo, new FrameLayout.LayoutParams(1, 1));
            for (int i = 0; i < 3; i++) {
                Card card = cards[i] = new Card(this, i); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Cards start disabled and unselected. policy enables them.
                if (i > 0) p.topMargin = dp(context, 8); choices.addView(card, p); card.setEnabled(false); card.select(false);
                // Card taps pass reveal=false. Dock shortcuts pass true because the form may be
                // off screen when the dock is showing.
                int mode = i; card.setOnClickListener(v -> choose(mode, false));
                ImageButton short_ = shortcuts[i] = new ImageButton(context); int edge = dp(context, 48);
                NativeVoiceControls.icon(short_, TITLES[i], ICONS[i]);
                short_.setOnClickListener(v -> choose(mode, true));
                LinearLayout.LayoutParams q = new LinearLayout.LayoutParams(edge, edge); q.leftMargin = q.rightMargin = dp(context, 3); dock.addView(short_, q);
            }
            hero.addView(stack, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            notice.setPadding(dp(context, 6), dp(context, 10), dp(context, 6), dp(context, 3)); hero.addView(notice);
            Button manage = NativeVoiceControls.button(context, "管理我的克隆音色");
            NativeVoiceControls.action(manage, 1);
            NativeVoiceControls.smallGlyph(manage, "wave", 1);
            // Tries openMyClones on the workbench designer class first and falls back to the other
            // designer class only when the first is missing. Any other failure shows a toast.
            manage.setOnClickListener(v -> { try { try { Class.forName("cn.ka587.xingling.NativeVoiceWorkbenchDesigner").getMethod("openMyClones", Object.class).invoke(null, screen); }
                catch (ClassNotFoundException ignored) { Class.forName("cn.ka587.xingling.NativeVoiceDesigner").getMethod("openMyClones", Object.class).invoke(null, screen); } }
                catch (Exception e) { Toast.makeText(context, "音色管理暂不可用", Toast.LENGTH_SHORT).show(); } });
            LinearLayout.LayoutParams managed = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            managed.topMargin = dp(context, 7);
            hero.addView(manage, managed);
            LinearLayout.LayoutParams heroParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            heroParams.bottomMargin = dp(context, 14);
            try {
                // The list is hidden only when it is in body after at least one sibling. Its
                // heading is hidden only when that sibling's first child shows exactly the
                // my-clones title.
                View list = (View) field(screen, "list"); int listIndex = body.indexOfChild(list);
                if (listIndex > 0) {
                    View heading = body.getChildAt(listIndex - 1);
                    if (heading instanceof LinearLayout) {
                        View headingText = ((LinearLayout) heading).getChildAt(0);
                        if (headingText instanceof TextView && "我的克隆音色".contentEquals(((TextView) headingText).getText())) heading.setVisibility(View.GONE);
                    }
                    list.setVisibility(View.GONE);
                }
            } catch (ReflectiveOperationException ignored) {}
            // The panel takes the form's old index, so it sits directly above the form. Designer,
            // old row and form are hidden, and the form comes back only through choose.
            body.addView(hero, body.indexOfChild(form), heroParams); designer.setVisibility(View.GONE); oldRow.setVisibility(View.GONE); form.setVisibility(View.GONE);

            LinearLayout formTop = new LinearLayout(context); formTop.setGravity(Gravity.CENTER_VERTICAL); formTop.addView(source, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)); formTop.addView(close);
            close.setOnClickListener(v -> hideForm()); operations.addView(formTop);
            operations.addView(action, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); status.setPadding(0, dp(context, 8), 0, 0); operations.addView(status); operations.setPadding(dp(context, 12), dp(context, 2), dp(context, 12), dp(context, 10));
            LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            actionParams.bottomMargin = dp(context, 12);
            form.addView(operations, 0, actionParams);
            // Math.max(1, …) keeps the scope chooser after the operations card at index 0, even
            // when the checkbox is missing (-1) or first.
            form.addView(visibilityControl(context, ink, muted), Math.max(1, form.indexOfChild(confirmation)));
            file.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence text, int position, int count, int after) {}
                // Any change to the file label unchecks the consent checkbox, so a new sample must
                // be confirmed again, and refreshes the action and status text.
                @Override public void onTextChanged(CharSequence text, int position, int before, int count) { confirmation.setChecked(false); updateSample(); }
                @Override public void afterTextChanged(Editable editable) {}
            });
            // Forwards to the hidden host recorder or file picker. Mode 0 never reaches here
            // because choosing it closes the form.
            action.setOnClickListener(v -> { if (selection == 1) recorder.performClick(); else if (selection == 2) file.performClick(); });

            dock.setPadding(dp(context, 6), dp(context, 2), dp(context, 6), dp(context, 2)); dock.setBackground(glass(context, mix(panel, ink, 0.10f), panel, mix(panel, ink, 0.30f), 24));
            LinearLayout.LayoutParams dockParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dockParams.gravity = Gravity.CENTER_HORIZONTAL; dockParams.bottomMargin = dp(context, 4);
            // The dock goes into root, outside the scroll view, so it stays put while content
            // scrolls. syncDock decides when it shows.
            root.addView(dock, dockParams); dock.setVisibility(View.GONE);
            scroll.setOnScrollChangeListener((v, sx, sy, ox, oy) -> syncDock());
            // Re-anchors the halo without animation whenever the cards are laid out again, for
            // example after a width change.
            choices.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> { if (selection >= 0) positionHalo(false); });
        }

        /**
         * Reads "enabled", "clone_account_notice" and "custom_voice_available". An empty account
         * notice is replaced by one of two built-in texts chosen by custom_voice_available.
         */
        void policy(JSONObject config) {
            enabled = config.optBoolean("enabled", false);
            String cloneNotice = config.optString("clone_account_notice", "");
            if (cloneNotice.isEmpty()) cloneNotice = config.optBoolean("custom_voice_available")
                    ? "新音色将创建在您自己的自定义 API 账号内；平台克隆服务费仍按页面价格收取。"
                    : "当前使用平台语音 API：新音色默认私有；获得声音权利人授权后，可选择公开。";
            View accountNotice = form.findViewWithTag("clone-account-notice");
            if (accountNotice != null) accountNotice.setVisibility(View.GONE);
            notice.setText(!enabled ? "音色克隆暂未开放。已有的个人音色仍可试听和使用。" : cloneNotice);
            RadioButton publicChoice = (RadioButton) form.findViewWithTag(PUBLIC_TAG);
            RadioButton privateChoice = (RadioButton) form.findViewWithTag("voice-clone-private");
            boolean customVoice = config.optBoolean("custom_voice_available");
            // Custom-voice accounts cannot publish: public is disabled and the group is forced
            // back to private.
            if (publicChoice != null) { publicChoice.setEnabled(!customVoice); if (customVoice && privateChoice != null) ((RadioGroup) publicChoice.getParent()).check(privateChoice.getId()); }
            TextView visibilityNotice = (TextView) form.findViewWithTag("voice-clone-visibility-notice");
            if (visibilityNotice != null) visibilityNotice.setText(customVoice
                    ? "私有：仅自己可用。连续十个月未使用，音色将自动删除。\n自定义语音 API 音色不支持公开。"
                    : "私有：仅自己可用。连续十个月未使用，音色将自动删除。\n公开：所有人可使用。公开后不可撤销；连续十个月无人使用，音色将自动删除。");
            // Re-renders every card. A selection stays highlighted only while cloning is enabled.
            for (Card card : cards) { card.setEnabled(enabled); card.select(enabled && card.mode == selection); }
            // When cloning is turned off, the selection is cleared, the halo is hidden and an open
            // form is closed.
            if (!enabled) { selection = -1; halo.setVisibility(View.INVISIBLE); for (Card card : cards) card.select(false); if (form.getVisibility() == View.VISIBLE) hideForm(); }
        }

        /**
         * Moving between recording (1) and file (2) after a sample mode was used clears the sample
         * through onAudioPicked(null), unchecks consent and resets to private. If that reflective
         * call fails, the switch is abandoned. Mode 0 neither triggers the reset nor updates
         * lastSampleMode.
         */
        void choose(int mode, boolean reveal) {
            if (!enabled) return;
            if (mode > 0 && lastSampleMode > 0 && lastSampleMode != mode) {
                try {
                    picked.invoke(screen, new Object[] {null});
                    confirmation.setChecked(false);
                    RadioButton publicChoice = (RadioButton) form.findViewWithTag(PUBLIC_TAG);
                    RadioButton privateChoice = (RadioButton) form.findViewWithTag("voice-clone-private");
                    if (publicChoice != null && privateChoice != null) ((RadioGroup) publicChoice.getParent()).check(privateChoice.getId());
                } catch (Exception e) { return; }
            }
            // first is true for a new mode or a hidden form. It drives both the halo slide and the
            // form's entry animation.
            boolean first = selection != mode || form.getVisibility() != View.VISIBLE;
            selection = mode;
            for (int i = 0; i < 3; i++) {
                cards[i].select(i == mode);
                shortcuts[i].setSelected(i == mode);
                shortcuts[i].setBackground(NativeVoiceControls.feedback(context, mix(panel, tone(), i == mode ? 0.21f : 0.095f), panel, tone(), i == mode, false));
            }
            positionHalo(first);
            // Design mode opens the host designer and keeps the sample form closed.
            if (mode == 0) { hideForm(); designer.performClick(); return; }

            // Sets the source label for the mode, recolors label and status against the elevated
            // panel fill, styles the action, refreshes the sample text and shows the form.
            lastSampleMode = mode; source.setText(mode == 1 ? "在线录制 · 人声样本" : "导入文件 · 人声样本"); int elevated = NativeVoiceControls.panelFill(context, panel); source.setTextColor(readable(ink, elevated)); status.setTextColor(NativeVoiceControls.muted(context, elevated)); operations.setBackground(NativeVoiceControls.panel(context, panel, 14)); NativeVoiceControls.action(action, 1); updateSample(); form.setVisibility(View.VISIBLE);
            if (first && motion()) {
                // The form grows from its top edge, scale 0.972 to 1 and alpha 0.62 to 1, over 210
                // ms.
                form.animate().cancel(); form.setPivotY(0); form.setScaleY(0.972f); form.setAlpha(.62f); form.animate().scaleY(1).alpha(1).setInterpolator(new DecelerateInterpolator()).setDuration(210).start();
            }
            // Posted so form.getTop() reflects the layout after the form becomes visible. The form
            // is scrolled to 10dp below the top of the view.
            if (reveal) scroll.post(() -> { int y = Math.max(0, form.getTop() - dp(context, 10)); if (motion()) scroll.smoothScrollTo(0, y); else scroll.scrollTo(0, y); });
            syncDock();
        }

        /**
         * Sizes the halo to the selected card and skips cards not yet laid out. p.height > 1 tells
         * a real earlier placement from the 1x1 placeholder. Only then does the halo start at its
         * old offset and overshoot into place.
         */
        void positionHalo(boolean shift) {
            Card target = cards[selection]; FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) halo.getLayoutParams();
            if (target.getWidth() == 0 || target.getHeight() == 0) return;
            float oldY = halo.getY(); boolean hasOldLayout = halo.getVisibility() == View.VISIBLE && p.height > 1;
            halo.animate().cancel(); p.width = target.getWidth(); p.height = target.getHeight(); p.topMargin = target.getTop(); halo.setLayoutParams(p);
            halo.setVisibility(View.VISIBLE); halo.setTranslationY(0); halo.setScaleY(1); halo.color = tone(); halo.invalidate();
            if (!shift || !motion()) return;
            if (hasOldLayout) {
                halo.setTranslationY(oldY - target.getTop()); halo.setScaleY(1.045f);
                halo.animate().translationY(0).scaleY(1).setInterpolator(new OvershootInterpolator(0.65f)).setDuration(265).start();
            }
            // The running beam is shown only for the design card.
            if (selection == 0) halo.beam(); else halo.stopBeam();
        }

        void hideForm() {
            // Clears any half-finished entry animation so the next open starts from a clean scale
            // and alpha. The dock also hides with the form.
            form.animate().cancel(); form.setAlpha(1); form.setScaleY(1); form.setVisibility(View.GONE); dock.setVisibility(View.GONE);
            scroll.post(() -> { if (motion()) scroll.smoothScrollTo(0, 0); else scroll.scrollTo(0, 0); });
        }

        /**
         * The dock shows only while cloning is enabled, the form is open and the scroll has passed
         * the bottom of the card stack, measured as hero.getTop() plus stack.getBottom().
         */
        void syncDock() { boolean show = enabled && form.getVisibility() == View.VISIBLE && scroll.getScrollY() >= hero.getTop() + stack.getBottom(); dock.setVisibility(show ? View.VISIBLE : View.GONE); }

        void updateSample() {
            // A sample counts as chosen when the host label starts with 已. The status line then
            // shows that label itself.
            CharSequence raw = file.getText(); boolean chosen = raw != null && raw.toString().startsWith("已");
            if (selection == 1) { action.setText(chosen ? "重新录音" : "打开录音器"); status.setText(chosen ? raw : "打开录音器后，可调整 5–30 秒时长。不会立即开启麦克风。"); }
            else if (selection == 2) { action.setText(chosen ? "重新选择录音文件" : "选择录音文件"); status.setText(chosen ? raw : "支持 WAV、MP3 或 M4A · 5–30 秒 · 最大 10 MB"); }
        }
    }

    /** A small rounded badge with a five-bar wave glyph. */
    static final class WaveBadge extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Three bar colors serve five bars. The edge color is 58% of the way from the shadow to
         * bars[0].
         */
        final Shader fill; final int edge; final int[] bars = new int[3];
        WaveBadge(Context c) {
            super(c); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            int bg = NativeVoiceControls.bg(c), cloneAccent = methodTone(c, 0), card = NativeVoiceControls.panelFill(c, bg);
            int highlight = mix(card, cloneAccent, .24f), shadow = mix(card, cloneAccent, .085f);
            for (int i = 0; i < bars.length; i++) bars[i] = NativeVoiceControls.acrossTheme(methodTone(c, i), highlight, shadow); edge = mix(shadow, bars[0], .58f);
            fill = new LinearGradient(1, 1, 44, 44, highlight, shadow, Shader.TileMode.CLAMP);
        }
        @Override protected void onDraw(Canvas c) {
            // Everything is drawn in a 45x45 unit space scaled to the view, so the badge keeps its
            // shape at any size.
            c.save(); c.scale(getWidth() / 45f, getHeight() / 45f); paint.setStyle(Paint.Style.FILL); paint.setShader(fill);
            c.drawRoundRect(1, 1, 44, 44, 14, 14, paint); paint.setShader(null); paint.setStyle(Paint.Style.STROKE); paint.setColor(edge); paint.setStrokeWidth(1f);
            c.drawRoundRect(1, 1, 44, 44, 14, 14, paint); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeWidth(1.9f);
            for (int i = 0; i < 5; i++) {
                // Half-heights go 4, 7, 10, 7, 4 from left to right, at x = 12.5 to 32.5 in steps
                // of 5. Colors follow bars[0], bars[1], bars[2], bars[1], bars[0].
                float half = 10 - Math.abs(2 - i) * 3, x = 12.5f + i * 5; paint.setColor(bars[i == 2 ? 2 : i % 2]);
                c.drawLine(x, 22.5f - half, x, 22.5f + half, paint);
            }
            c.restore();
        }
    }

    /** Outline that follows the selected card, with a short beam running around it. */
    static final class Halo extends View {
        /**
         * color 0 means nothing has been placed yet, so onDraw draws nothing. progress -1 means no
         * beam.
         */
        int color; final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); final RectF rect = new RectF();
        final Path frame = new Path(), slice = new Path(); final PathMeasure measure = new PathMeasure();
        ValueAnimator flow; float progress = -1;
        Halo(Context c) { super(c); setVisibility(View.INVISIBLE); setClickable(false); setFocusable(false); }
        void stopBeam() {
            if (flow != null) { flow.cancel(); flow = null; }
            progress = -1; invalidate();
        }
        void beam() {
            stopBeam();
            // No beam starts without window focus, with animations off, or when no part of the
            // view is on screen.
            if (!hasWindowFocus() || !motion() || !getLocalVisibleRect(new Rect())) return;
            // Runs one 3.4 s pass from 0 to 1. progress then stays at 1, and onDraw stops drawing
            // the beam.
            flow = ValueAnimator.ofFloat(0, 1); flow.setDuration(3400);
            flow.addUpdateListener(a -> { progress = (float) a.getAnimatedValue(); invalidate(); }); flow.start();
        }
        @Override protected void onDetachedFromWindow() { stopBeam(); super.onDetachedFromWindow(); }
        /**
         * Losing window focus stops the beam so it does not animate in the background.
         */
        @Override public void onWindowFocusChanged(boolean focused) { super.onWindowFocusChanged(focused); if (!focused) stopBeam(); }
        @Override protected void onDraw(Canvas c) {
            if (color == 0) return;
            float radius = dp(getContext(), 13), inset = dp(getContext(), 1); rect.set(inset, inset, getWidth() - inset, getHeight() - inset);
            if (rect.isEmpty()) return;
            // A faint outline is drawn only while the halo is still translated or scaled, that is,
            // during its slide into place.
            if (motion() && (Math.abs(getTranslationY()) > .25f || Math.abs(getScaleY() - 1f) > .005f)) {
                p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(getContext(), 1)); p.setColor(alpha(color, 154)); c.drawRoundRect(rect, radius, radius, p);
            }
            if (progress < 0 || progress >= 1) return;
            frame.rewind(); slice.rewind(); frame.addRoundRect(rect, radius, radius, Path.Direction.CW); measure.setPath(frame, true);
            // The beam is 17% of the perimeter starting at progress × length. It is clipped at the
            // path end, so near the finish it shortens instead of wrapping.
            float len = measure.getLength(), head = progress * len; measure.getSegment(head, Math.min(len, head + len * .17f), slice, true);
            p.setColor(alpha(mix(color, NativeVoiceControls.ink(getContext()), .42f), 190)); p.setStrokeWidth(dp(getContext(), 2)); p.setStrokeCap(Paint.Cap.ROUND); p.setStyle(Paint.Style.STROKE);
            c.drawPath(slice, p);
        }
    }

    /** Selectable method tile that tilts and shows a spotlight under the pointer. */
    static final class Card extends Button {
        /**
         * hot is true while a pointer is being tracked. spot is the radial highlight centered on
         * it.
         */
        final Studio owner; final int mode; boolean hot; final RectF rect = new RectF();
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); RadialGradient spot;
        /**
         * A large camera distance keeps the small 3D tilt from distorting the tile.
         */
        Card(Studio owner, int mode) { super(owner.context); this.owner = owner; this.mode = mode; setCameraDistance(dp(owner.context, 1500)); NativeVoiceControls.configure(this, ""); setGravity(Gravity.CENTER_VERTICAL | Gravity.START); setMinimumHeight(dp(owner.context, 70)); setPadding(dp(owner.context, 13), dp(owner.context, 10), dp(owner.context, 13), dp(owner.context, 10)); }
        void select(boolean on) {
            // Restyles the tile with its mode's texts, icon and tone. The combined title and
            // subtitle are read as one description.
            NativeVoiceControls.methodTile(this, TITLES[mode], SUB[mode], ICONS[mode], methodTone(getContext(), mode), owner.panel, on);
            setContentDescription(TITLES[mode] + "，" + SUB[mode]);
        }
        @Override protected void onDraw(Canvas c) {
            if (hot && spot != null && motion()) {
                float radius = dp(getContext(), 16); rect.set(1, 1, getWidth() - 1, getHeight() - 1);
                p.setShader(spot); p.setStyle(Paint.Style.FILL); c.drawRoundRect(rect, radius, radius, p);
                p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(getContext(), 2)); c.drawRoundRect(rect, radius, radius, p); p.setShader(null);
            }
            super.onDraw(c);
        }
        /**
         * Tilt runs from +2.8° at the top edge to -2.8° at the bottom for rotationX, and from
         * -2.8° at the left to +2.8° at the right for rotationY. The center gives 0°. Fractions
         * are clamped to [0,1], so a pointer outside the card does not over-tilt. The spot fades
         * from alpha 16 to 0 over 104dp.
         */
        private void follow(MotionEvent e) { if (!motion() || !isEnabled() || getWidth() == 0 || getHeight() == 0) return; hot = true; float x = e.getX(), y = e.getY(); animate().cancel(); setRotationX(2.8f - Math.max(0, Math.min(1, y / getHeight())) * 5.6f); setRotationY(-2.8f + Math.max(0, Math.min(1, x / getWidth())) * 5.6f); int tone = methodTone(getContext(), mode); spot = new RadialGradient(x, y, dp(getContext(), 104), alpha(tone, 16), alpha(tone, 0), Shader.TileMode.CLAMP); invalidate(); }
        private void reset() { if (!hot) return; hot = false; spot = null; if (motion()) animate().rotationX(0).rotationY(0).setDuration(155).start(); else { setRotationX(0); setRotationY(0); } invalidate(); }
        /**
         * Always defers to the Button handling, so clicks and press states still work during the
         * tilt.
         */
        @Override public boolean onTouchEvent(MotionEvent e) { int a = e.getActionMasked(); if (a == MotionEvent.ACTION_DOWN || a == MotionEvent.ACTION_MOVE) follow(e); if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) reset(); return super.onTouchEvent(e); }
        /**
         * Hover tracking is skipped while touch exploration is on, because hover events then move
         * accessibility focus.
         */
        @Override public boolean onHoverEvent(MotionEvent e) { AccessibilityManager am = getContext().getSystemService(AccessibilityManager.class); if (am == null || !am.isTouchExplorationEnabled()) { if (e.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT) reset(); else follow(e); } return super.onHoverEvent(e); }
        /**
         * Clears the tilt and spotlight when detached, so a reattached card does not come back
         * tilted.
         */
        @Override protected void onDetachedFromWindow() { animate().cancel(); hot = false; spot = null; setRotationX(0); setRotationY(0); super.onDetachedFromWindow(); }
    }
}
